/*
 * Links variants to products through rows of detalle_variante, each a pair of variant id and
 * product id. findByVariante reads the pairs of one variant and attaches each product from
 * ProductCache, while insertAll and deleteAll apply a list of pairs in a single statement. All
 * three go through CatalogoClient or ProductClient when CatalogoClient.isCajaAdicionalActiva() is
 * true, and use the local connection otherwise.
 */
package modelo.variante;

import app.cache.ProductCache;

import java.util.ArrayList;

import api.AppSetting;
import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import javalin.client.ProductClient;

import modelo.EntidadBase;
import modelo.producto.Producto;

/**
 * Modelo para obtener los productos asociados a una variante.
 *
 */
public final class VariantDetail extends EntidadBase {

    /**
     * Positions of the two columns in a row of detalle_variante.
     */
    public static int ID_VARIANTE = 0;
    public static int ID_PRODUCTO = 1;

    private int id_variante;
    private int id_producto;

    private static String TABLE_NAME = "detalle_variante";
    private static String[] INSERT_INTO = {"id_variante", "id_producto"};

    private Producto producto;

    public VariantDetail() {
        super(TABLE_NAME);
    }

    public VariantDetail(int id_variante, int id_producto) {
        super(TABLE_NAME);
        this.id_variante = id_variante;
        this.id_producto = id_producto;
    }

    /**
     * Only this constructor sets producto, which insertAll and toString read; an instance from the
     * (int, int) constructor has no product.
     */
    public VariantDetail(int id_variante, Producto producto) {
        super(TABLE_NAME, INSERT_INTO, new Object[]{id_variante, producto.getId()});
        this.id_variante = id_variante;
        this.producto = producto;
        this.id_producto = producto.getId();
    }

    public int getIdVariante() {
        return id_variante;
    }

    @Override
    public Object[] getFilaTabla() {
        return new Object[]{id_variante, id_producto};
    }

    public ArrayList<VariantDetail> findByVariante(int pId) {
        var productosVariante = new ArrayList<VariantDetail>();
        // Both branches must give rows with the variant id at index 0 and the product id at index
        // 1, since the loop reads them by position; the local query lists the two columns
        // explicitly for that reason.
        ArrayList<String[]> filas = CatalogoClient.isCajaAdicionalActiva()
                ? findByColumn("id_variante", String.valueOf(pId))
                : DatabaseConnectionManager.getInstance().queryRows("SELECT id_variante, id_producto FROM " + TABLE_NAME + " WHERE id_variante=" + pId);
        filas.forEach((String[] fila) -> {
            // Products come from ProductCache.getOrLoad with true as its second argument, so each
            // detail carries a Producto and not only an id.
            productosVariante.add(new VariantDetail(Integer.parseInt(fila[0]), ProductCache.getOrLoad(Integer.parseInt(fila[1]), true)));
        });
        return productosVariante;
    }

    public String toString() {
        return id_variante + " | " + producto.getDescripcion();
    }

    public int getIdProducto() {
        return id_producto;
    }

    public void setIdProducto(int id_producto) {
        this.id_producto = id_producto;
    }

    public Producto getProducto() {
        return producto;
    }

    public void insertAll(ArrayList<VariantDetail> pLista) {
        if (pLista.isEmpty()) {
            return;
        }
        if (CatalogoClient.isCajaAdicionalActiva()) {
            ProductClient.INSTANCE.insertarDetallesVariante(pLista);
            return;
        }
        var sb = new StringBuilder();
        // One statement covers all pairs; pairs that already exist are skipped instead of failing,
        // with the keyword chosen by IS_MULTICAJA.
        if (AppSetting.IS_MULTICAJA.getBoolean()) {
            // En MySQL la sintaxis para ignorar duplicados es: INSERT IGNORE INTO
            sb.append("INSERT IGNORE INTO ");
        } else {
            // En SQLite la sintaxis para ignorar duplicados es: INSERT OR IGNORE INTO
            sb.append("INSERT OR IGNORE INTO ");
        }
        sb.append(TABLE_NAME).append(" (id_variante, id_producto) VALUES ");

        for (int i = 0; i < pLista.size(); i++) {
            var detalle = pLista.get(i);
            sb.append("(")
                    .append(detalle.id_variante).append(", ")
                    .append(detalle.producto.getId())
                    .append(")");

            // The comma goes only between tuples, so a list of one pair (3, 7) gives VALUES (3,
            // 7).
            if (i < pLista.size() - 1) {
                sb.append(", ");
            }
        }
        var sql = sb.toString();
        dbConexion = DatabaseConnectionManager.getInstance();
        dbConexion.executeStatement(sql);
    }

    public void deleteAll(ArrayList<VariantDetail> pLista) {
        if (pLista.isEmpty()) {
            return;
        }
        if (CatalogoClient.isCajaAdicionalActiva()) {
            ProductClient.INSTANCE.eliminarDetallesVariante(pLista);
            return;
        }
        var sb = new StringBuilder();
        sb.append("DELETE FROM ").append(TABLE_NAME).append(" WHERE ");

        // Each pair becomes a parenthesised condition joined by OR: pairs (3, 7) and (3, 9) give
        // WHERE (id_variante = 3 and id_producto = 7) OR (id_variante = 3 and id_producto = 9). It
        // reads id_producto, so entries from either constructor work.
        for (int i = 0; i < pLista.size(); i++) {
            var detalle = pLista.get(i);
            sb.append("(id_variante = ").append(detalle.id_variante).append(" and id_producto = ").append(detalle.id_producto).append(")");
            if (i < pLista.size() - 1) {
                sb.append(" OR ");
            }
        }
        var sql = sb.toString();
        dbConexion = DatabaseConnectionManager.getInstance();
        dbConexion.executeStatement(sql);
    }

    // ---- Other names the callers use ----
    public ArrayList<VariantDetail> findByGrupo(int idVariante) { return findByVariante(idVariante); }
    public int getProductoId() { return getIdProducto(); }
    /**
     * Deletes exactly the pairs given; it does not compare them with stored rows.
     */
    public void removeMissing(ArrayList<VariantDetail> lista) { deleteAll(lista); }
}
