/*
 * Brings the stored expiry batches of a product in line with a list held in memory, matching
 * entries by their lote value. When producto.isLoteCaducidad() is false, it calls insertField on
 * id_producto and returns an empty list. Otherwise each in-memory batch is either inserted or
 * copied onto its stored match, and stored batches absent from memory get insertField on their id.
 * The resulting list is also set on the product.
 */
package modelo.producto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ProductoCodigoSincronizador {

    public ArrayList<LoteCaducidad> sincronizar(final Producto producto, final List<LoteCaducidad> caducidadesEnMemoria) {
        if (!producto.isLoteCaducidad()) {
            new LoteCaducidad().insertField("id_producto", "" + producto.getId());
            producto.setListaLoteCaducidads(new ArrayList<>());
            return new ArrayList<>();
        }
        final LoteCaducidad lc = new LoteCaducidad();
        // Loaded before any insert, so batches inserted below never reach the pass over stored
        // records.
        ArrayList<LoteCaducidad> caducidadesEnBaseDatos = lc.listarPorProducto(producto.getId());
        ArrayList<LoteCaducidad> actualizadas = new ArrayList<>();
        for (LoteCaducidad modLC : caducidadesEnMemoria) {
            // If two in-memory entries share a lote, both resolve to the same stored record, which
            // is then updated twice and appears twice in the result.
            LoteCaducidad original = buscarPorCodigo(caducidadesEnBaseDatos, modLC.getLote());
            if (original == null) {
                LoteCaducidad nuevo = new LoteCaducidad(producto.getId(), modLC.getLote(), modLC.getFechaCaducidad(), modLC.getExistenciaFinal(), modLC.getPresentacion());
                nuevo.insert();
                actualizadas.add(nuevo);
                continue;
            }
            original.setFechaCaducidad(modLC.getFechaCaducidad());
            original.setExistenciaFinal(modLC.getExistenciaFinal());
            original.setPresentacion(modLC.getPresentacion());
            original.update();
            actualizadas.add(original);
        }
        // registros de la base de datos que ya no están en memoria
        caducidadesEnBaseDatos.stream().
                filter((viejoLC) -> buscarPorCodigo(caducidadesEnMemoria, viejoLC.getLote()) == null).
                forEach((elemento) -> {
                    elemento.insertField("id", "" + elemento.getId());
                });
        producto.setListaLoteCaducidads(actualizadas);
        return actualizadas;
    }

    /**
     * Busca en la lista la caducidad cuyo lote coincide.
     */
    private static LoteCaducidad buscarPorCodigo(final List<LoteCaducidad> caducidades, final String lote) {
        // Returns the first entry whose lote equals the given one, with null matching null. A null
        // list yields null.
        if (caducidades == null) {
            return null;
        }
        for (LoteCaducidad caducidade : caducidades) {
            if (Objects.equals(caducidade.getLote(), lote)) {
                return caducidade;
            }
        }
        return null;
    }
}
