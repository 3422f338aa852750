package modelo.impuesto;

import conexion.DatabaseConnectionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilidades de persistencia para la relación {@code producto_impuesto} entre
 * productos e impuestos.
 *
 * <p>
 * Centraliza las consultas que recuperan los impuestos activos asociados a un
 * producto y que reemplazan la composición completa de sus relaciones.</p>
 *
 */
public final class ProductoImpuesto {

    private static final String TABLE_NAME = "producto_impuesto";

    /**
     * Devuelve los impuestos activos asociados al producto.
     *
     * @param idProducto identificador usado para la consulta.
     * @return impuestos activos del producto.
     */
    public static List<Impuesto> findByProducto(int idProducto) {
        List<Impuesto> impuestos = new ArrayList<>();
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // The selected column order matches the Impuesto index constants, so Impuesto(String[])
        // maps each value. Links to inactive taxes stay in the table but are not returned.
        String query = "SELECT i.id, i.pais_codigo, i.nombre, i.tipo, i.tipo_factor, i.tasa_o_cuota, i.codigo_tributario, i.is_activo "
                + "FROM impuesto i "
                + "INNER JOIN producto_impuesto pi ON i.id = pi.id_impuesto "
                + "WHERE pi.id_producto = " + idProducto + " AND i.is_activo = 1";
        ArrayList<String[]> rows = db.queryRows(query);
        for (String[] row : rows) {
            impuestos.add(new Impuesto(row));
        }
        return impuestos;
    }

    /**
     * Reemplaza los impuestos asociados al producto por los indicados.
     *
     * @param idProducto identificador usado para la consulta.
     * @param idsImpuesto identificadores de los impuestos a asociar.
     */
    public static void replaceImpuestos(int idProducto, List<Integer> idsImpuesto) {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // Existing links are deleted before inserting. An empty list therefore leaves the product
        // with no taxes. Duplicate ids in the list are inserted as given.
        db.executeStatement("DELETE FROM " + TABLE_NAME + " WHERE id_producto = " + idProducto);
        if (idsImpuesto.isEmpty()) {
            return;
        }
        for (int id : idsImpuesto) {
            db.executeStatement("INSERT INTO " + TABLE_NAME + " (id_producto, id_impuesto) VALUES (" + idProducto + ", " + id + ")");
        }
    }
}
