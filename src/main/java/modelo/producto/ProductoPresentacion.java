/*
 * Maps one price level of a product: a row of precio_venta with an order number, a type label, a
 * price, a quantity, two flags and a margin (utilidad). Objects are built from raw rows, by
 * cargarPresentaciones, or by constructors that trim the label and force a non-finite margin to 0.
 * cargarPresentaciones loads and orders all levels of a product, or supplies a default when none
 * exist. update, insert, insertAll and updateOnline write SQL text through the shared
 * DatabaseConnectionManager, while the id_online mapping uses prepared statements after
 * VentaOnlineSchema.ensureSchema. When id is 0, a row is identified by id_producto plus tipo.
 */
package modelo.producto;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ProductoPresentacion extends EntidadBase implements Cloneable {

    /**
     * Positions of each column inside a raw String[] row; the first nine follow the order of
     * COLUMNS_GET.
     */
    public static int ID = 0;
    public static int ID_PRODUCTO = 1;
    public static int ORDEN = 2;
    public static int PRESENTACION = 3;
    public static int PRECIO_VENTA = 4;
    public static int CANTIDAD = 5;
    public static int IS_ONLINE = 6;
    public static int IS_ONLINE_SYNC = 7;
    public static int UTILIDAD = 8;
    public static int UNIDAD_SAT = 9;

    private static final long serialVersionUID = 1;

    private int id;
    private int id_producto;
    private int orden;
    private String tipo;
    private String comentario;
    private String unidadSat = "H87";
    private float precioVenta;
    private float cantidad;
    private boolean isOnline;
    private boolean isOnlineSync;
    private float utilidad;

    private static String TABLE_NAME = "precio_venta";

    /**
     * Column order for reading, with id first. COLUMNS_ADD below is the same list without id, and
     * pairs with the values the constructor without id gives to EntidadBase.
     */
    public static String[] COLUMNS_GET = {
            "id",
            "id_producto",
            "orden",
            "tipo",
            "precio",
            "cantidad",
            "is_online",
            "is_online_sync",
            "utilidad"
    };

    private static String[] COLUMNS_ADD = {
            "id_producto",
            "orden",
            "tipo",
            "precio",
            "cantidad",
            "is_online",
            "is_online_sync",
            "utilidad"
    };


    public ProductoPresentacion() {
        super(TABLE_NAME);
    }

    /**
     * Used when the id is known; unlike the next constructor, it hands only the table name to
     * EntidadBase.
     */
    public ProductoPresentacion(int id, int id_producto, int orden, String tipo, float precioVenta, float cantidad, boolean isOnline, boolean isOnlineSync, float utilidad) {
        super(TABLE_NAME);
        this.id = id;
        this.id_producto = id_producto;
        this.orden = orden;
        // A null label becomes an empty string.
        this.tipo = (tipo != null) ? tipo.trim() : "";
        this.precioVenta = precioVenta;
        this.cantidad = cantidad;
        this.isOnline = isOnline;
        this.isOnlineSync = isOnlineSync;
        this.utilidad = Float.isFinite(utilidad) ? utilidad : 0f;

    }

    public ProductoPresentacion(int id_producto, int orden, String tipo, float precioVenta, float cantidad, boolean isOnline, boolean isOnlineSync, float utilidad) {
        // The values sent to EntidadBase are already SQL text: id_producto and tipo are wrapped in
        // single quotes, and tipo has its quotes doubled. The fields keep the plain values, and id
        // stays 0.
        super(TABLE_NAME, COLUMNS_ADD, new Object[]{"'" + id_producto + "'", orden, "'" + (tipo != null ? tipo.trim().replace("'", "''") : "") + "'", precioVenta, cantidad, isOnline, isOnlineSync, (Float.isFinite(utilidad) ? utilidad : 0f)});
        this.id_producto = id_producto;
        this.orden = orden;
        this.tipo = (tipo != null) ? tipo.trim() : "";
        this.precioVenta = precioVenta;
        this.cantidad = cantidad;
        this.isOnline = isOnline;
        this.isOnlineSync = isOnlineSync;
        this.utilidad = Float.isFinite(utilidad) ? utilidad : 0f;

    }

    /**
     * Reads a raw row as stored: tipo is not trimmed, and only the exact text "1" turns either
     * flag on. A non-finite margin becomes 0.
     */
    public ProductoPresentacion(final String[] filaRegistro) {
        super(TABLE_NAME);
        this.id = AppUtils.toInt(filaRegistro[ID]);
        this.id_producto = AppUtils.toInt(filaRegistro[ID_PRODUCTO]);
        this.orden = AppUtils.toInt(filaRegistro[ORDEN]);
        this.tipo = filaRegistro[PRESENTACION];
        this.precioVenta = AppUtils.toFloat(filaRegistro[PRECIO_VENTA]);
        this.cantidad = AppUtils.toFloat(filaRegistro[CANTIDAD]);
        this.isOnline = filaRegistro[IS_ONLINE].equals("1");
        this.isOnlineSync = filaRegistro[IS_ONLINE_SYNC].equals("1");
        final float u = AppUtils.toFloat(filaRegistro[UTILIDAD]);
        this.utilidad = Float.isFinite(u) ? u : 0f;
    }

    public int getId() {
        return this.id;
    }

    public void setId(final int i) {
        this.id = i;
    }

    public int getIdProducto() {
        return this.id_producto;
    }

    public final String getTipo() {
        return this.tipo;
    }

    public float getPrecioVenta() {
        return this.precioVenta;
    }

    public float getCantidad() {
        return cantidad;
    }

    public final boolean isOnline() {
        return isOnline;
    }

    public final void setOnline(boolean online) {
        isOnline = online;
    }

    public final boolean isOnlineSync() {
        return isOnlineSync;
    }

    public final void setOnlineSync(boolean onlineSync) {
        isOnlineSync = onlineSync;
    }

    public final float getUtilidad() {
        return Float.isFinite(utilidad) ? utilidad : 0f;
    }

    public final void setUtilidad(float utilidad) {
        this.utilidad = Float.isFinite(utilidad) ? utilidad : 0f;
    }

    @Override
    public Object[] getFilaTabla() {
        return new Object[]{id_producto, orden, tipo, precioVenta, cantidad, isOnline, isOnlineSync, Float.isFinite(utilidad) ? utilidad : 0f};
    }

    /**
     * Sorts by orden ascending. For example, with orden 3 and 1 the difference is 2, so the level
     * with 1 comes first.
     */
    public static Comparator<ProductoPresentacion> ordenComparator = (p1, p2) -> p1.orden - p2.orden;

    /**
     * Ids and stored orden go through Integer.parseInt, and price and margin through
     * Float.parseFloat, so those entries must hold numeric text; cantidad uses AppUtils.toFloat
     * instead.
     */
    public ArrayList<ProductoPresentacion> cargarPresentaciones(Producto producto) {
        int idProducto = producto.getId();
        ArrayList<ProductoPresentacion> productoPresentacions = new ArrayList<>();
        ArrayList<String[]> productoPresentacionsString = new ArrayList<>();
        // A product id of 0 skips the query and falls to the default branch.
        if (idProducto != 0) {
            productoPresentacionsString = findByColumn("id_producto", "" + idProducto);
        }
        if (productoPresentacionsString.size() > 1) {
            // Stored order is kept only when the first two rows differ in orden and the first is
            // above 0. Rows 2,1 are kept and sorted to 1,2, and rows 1,2,2 are kept with the
            // duplicate. Rows 0,0,0 or 3,3,1 fail the test and are renumbered 1,2,3 in the order
            // returned.
            if (!productoPresentacionsString.get(0)[ORDEN].equals(productoPresentacionsString.get(1)[ORDEN]) && Integer.parseInt(productoPresentacionsString.get(0)[ORDEN]) > 0) {
                // Flags are passed as false here and in the other branches, so stored is_online
                // and is_online_sync values are not carried into the loaded objects.
                productoPresentacionsString.forEach((ar -> productoPresentacions.add(new ProductoPresentacion(Integer.parseInt(ar[ID]), idProducto, Integer.parseInt(ar[ORDEN]), ar[PRESENTACION].trim(), Float.parseFloat(ar[PRECIO_VENTA]), AppUtils.toFloat(ar[CANTIDAD]), false, false, Float.parseFloat(ar[UTILIDAD])))));
                Collections.sort(productoPresentacions, ordenComparator);
            } else {
                int ultimoOrden = 1;
                for (int i = 0; i < productoPresentacionsString.size(); i++) {
                    productoPresentacions.add(new ProductoPresentacion(Integer.parseInt(productoPresentacionsString.get(i)[ID]), idProducto, ultimoOrden++, productoPresentacionsString.get(i)[PRESENTACION].trim(), Float.parseFloat(productoPresentacionsString.get(i)[PRECIO_VENTA]), AppUtils.toFloat(productoPresentacionsString.get(i)[CANTIDAD]), false, false, Float.parseFloat(productoPresentacionsString.get(i)[UTILIDAD])));
                }
            }
        } else if (productoPresentacionsString.size() == 1) {
            // A single row always gets orden 1, whatever is stored.
            productoPresentacions.add(new ProductoPresentacion(Integer.parseInt(productoPresentacionsString.get(0)[ID]), idProducto, 1, productoPresentacionsString.get(0)[PRESENTACION].trim(), Float.parseFloat(productoPresentacionsString.get(0)[PRECIO_VENTA]), AppUtils.toFloat(productoPresentacionsString.get(0)[CANTIDAD]), false, false, Float.parseFloat(productoPresentacionsString.get(0)[UTILIDAD])));
        } else {
            // With no rows, returns one unsaved level labelled PIEZA, with orden, price, quantity
            // and margin of 1, flags false and id 0.
            productoPresentacions.add(new ProductoPresentacion(idProducto, 1, "PIEZA", 1, 1, false, false, 1));
        }
        return productoPresentacions;
    }

    public void setTipo(String tipo) {
        // Unlike the constructors, stores the label untrimmed and accepts null; update and insert
        // then write an empty string for null.
        this.tipo = tipo;
    }

    public void setCantidad(float cantidad) {
        this.cantidad = cantidad;
    }

    public void setPrecioVenta(float precioVenta) {
        this.precioVenta = precioVenta;
    }

    public void setIdProducto(int id_producto) {
        this.id_producto = id_producto;
    }

    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }

    @Override
    public String toString() {
        // Returns the label alone, so string conversion shows only the tipo.
        return tipo;
    }

    @Override
    public void update() {
        conexion = DatabaseConnectionManager.getInstance();
        // The margin is forced to 0 when non-finite, and quotes in tipo are doubled before both go
        // into the SQL text; a null tipo is written as an empty string.
        float util = Float.isFinite(utilidad) ? utilidad : 0f;
        String tipoSql = (tipo != null) ? tipo.replace("'", "''") : "";
        // With a positive id, the row is found by id. Otherwise it is found by id_producto and
        // tipo, so every stored row of the product with that label gets the values, and a label
        // changed through setTipo makes this branch look for the new label. Booleans are written
        // as the words true and false.
        if (id > 0) {
            conexion.executeStatement("UPDATE "
                    + table +
                    " SET orden = " + orden +
                    ",tipo = '" + tipoSql +
                    "',precio = " + precioVenta +
                    ",cantidad = " + cantidad +
                    ",is_online = " + isOnline +
                    ",is_online_sync = " + isOnlineSync +
                    ",utilidad = " + util +
                    " WHERE id = " + id);
        } else {
            conexion.executeStatement("UPDATE "
                    + table +
                    " SET orden = " + orden +
                    ",tipo = '" + tipoSql +
                    "',precio = " + precioVenta +
                    ",cantidad = " + cantidad +
                    ",is_online = " + isOnline +
                    ",is_online_sync = " + isOnlineSync +
                    ",utilidad = " + util +
                    " WHERE id_producto = '" + id_producto + "'\n" +
                    " AND tipo='" + tipoSql + "'");
        }

    }

    @Override
    public int insert() {
        conexion = DatabaseConnectionManager.getInstance();
        // Writes every column except id. The id the database gives the new row is not read back,
        // so a later update on this object with id 0 takes the id_producto and tipo branch. Always
        // returns 0.
        float util = Float.isFinite(utilidad) ? utilidad : 0f;
        String tipoSql = (tipo != null) ? tipo.replace("'", "''") : "";
        conexion.executeStatement("INSERT INTO " + table + "\n" +
                "( id_producto,orden, tipo, precio, cantidad, is_online, is_online_sync, utilidad ) " +
                "VALUES \n( " + id_producto + "," + orden + ", '" + tipoSql + "', " + precioVenta + ", " + cantidad + "," + isOnline + "," + isOnlineSync + "," + util + " )"
        );
        return 0;
    }

    /**
     * Local copy of the online id; it is never null, since both setters turn null into an empty
     * string.
     */
    private String idOnline = "";

    public String getIdOnline() {
        return idOnline;
    }

    public void setIdOnline(String idOnline) {
        this.idOnline = idOnline == null ? "" : idOnline;
    }

    /**
     * Mapa interno id LOCAL -> id_online de las presentaciones de un producto (solo con mapeo).
     */
    public static Map<Integer, String> getIdOnlineMap(int idProducto) {
        // The schema check runs before the query that reads id_online. Only rows with a non-empty
        // id_online enter the map, keyed by the local id parsed with AppUtils.toInt.
        modelo.ventaonline.VentaOnlineSchema.ensureSchema();
        Map<Integer, String> map = new HashMap<>();
        for (String[] row : DatabaseConnectionManager.getInstance()
                .queryRows("SELECT id, id_online FROM " + TABLE_NAME + " WHERE id_producto = " + idProducto)) {
            if (row.length > 1 && row[1] != null && !row[1].isEmpty()) {
                map.put(AppUtils.toInt(row[0]), row[1]);
            }
        }
        return map;
    }

    /**
     * Guarda SOLO el id_online en la presentación LOCAL actual.
     */
    public void saveIdOnline(String idOnline) {
        // The field is set before the write, so it changes even if the update fails. Values are
        // bound as parameters, so tipo is passed as is, without doubled quotes. With id 0, every
        // row of the product with the same tipo gets the value.
        this.idOnline = idOnline == null ? "" : idOnline;
        modelo.ventaonline.VentaOnlineSchema.ensureSchema();
        conexion = DatabaseConnectionManager.getInstance();
        if (id > 0) {
            conexion.executePrepared("UPDATE " + table + " SET id_online = ? WHERE id = ?", this.idOnline, id);
        } else {
            conexion.executePrepared("UPDATE " + table + " SET id_online = ? WHERE id_producto = ? AND tipo = ?",
                this.idOnline, id_producto, tipo);
        }
    }

    public void updateOnline(boolean isOnline) {
        this.isOnline = isOnline;
        conexion = DatabaseConnectionManager.getInstance();
        // Writes only is_online and always matches by id, even when id is 0, unlike update, which
        // falls back to id_producto and tipo.
        conexion.executeStatement("UPDATE " + TABLE_NAME +
                " \n SET \n" +
                "is_online= " + isOnline +
                " WHERE id = " + id);

    }

    @Override
    public Object clone() {
        Object clonado = null;
        try {
            clonado = super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return clonado;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProductoPresentacion that = (ProductoPresentacion) o;
        // Compares every field except id and idOnline, so two levels with the same data but
        // different ids are equal. Floats are compared with Float.equals, where NaN equals NaN and
        // 0.0 differs from -0.0; hashCode uses the same fields.
        return Objects.equals(id_producto, that.id_producto) && Objects.equals(orden, that.orden) && Objects.equals(tipo, that.tipo) && Objects.equals(precioVenta, that.precioVenta) && Objects.equals(cantidad, that.cantidad) && Objects.equals(isOnline, that.isOnline) && Objects.equals(isOnlineSync, that.isOnlineSync) && Objects.equals(utilidad, that.utilidad);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id_producto, orden, tipo, precioVenta, cantidad, isOnline, isOnlineSync, utilidad);
    }

    /**
     * Writes all given levels in one statement, using the idProducto argument as id_producto for
     * each and not each object's own id_producto. An empty list returns before any SQL is built.
     */
    public void insertAll(int idProducto, List<ProductoPresentacion> newPresentacions) {
        if (newPresentacions.isEmpty()) {
            return;
        }
        conexion = DatabaseConnectionManager.getInstance();
        StringBuilder query = new StringBuilder("INSERT INTO " + table + "\n( id_producto,orden, tipo, precio, cantidad, is_online, is_online_sync, utilidad ) " + "VALUES \n");
        newPresentacions.forEach((presentacion) -> {
            float u = Float.isFinite(presentacion.getUtilidad()) ? presentacion.getUtilidad() : 0f;
            String tipoSql = (presentacion.tipo != null) ? presentacion.tipo.replace("'", "''") : "";
            // cantidad is written inside quotes as text, while precio and utilidad are bare
            // numbers. Each row ends with ", " and the last two characters are cut after the loop,
            // so two levels give (4, 1, 'PIEZA', 10.0, '1.0', false, false, 0.0), (4, 2, 'CAJA',
            // 90.0, '10.0', false, false, 0.0).
            query.append("(")
                    .append(idProducto)
                    .append(", ").append(presentacion.orden)
                    .append(", '").append(tipoSql)
                    .append("', ").append(presentacion.precioVenta)
                    .append(", '").append(presentacion.cantidad)
                    .append("', ").append(presentacion.isOnline)
                    .append(", ").append(presentacion.isOnlineSync)
                    .append(", ").append(u)
                    .append("), ");
        });
        query.setLength(query.length() - 2);
        conexion.executeStatement(query.toString());
    }

    // ---- Other names the callers use for the members above ----
    public final String getNombre() { return getTipo(); }
    public final String getName() { return getTipo(); }
    public final void setNombre(String tipo) { setTipo(tipo); }
    public final float getPrecio() { return getPrecioVenta(); }
    public final float getPrice() { return getPrecioVenta(); }
    public final void setPrecio(float precio) { setPrecioVenta(precio); }
    public final float getQuantity() { return getCantidad(); }
    public final float getMargin() { return getUtilidad(); }
    public final void setMargin(float utilidad) { setUtilidad(utilidad); }
    /**
     * getNivel and setPriceNumber read and write orden.
     */
    public final int getNivel() { return getOrden(); }
    public final void setPriceNumber(int orden) { setOrden(orden); }
    public final int getProductoId() { return getIdProducto(); }
    public final void setProductoId(int idProducto) { setIdProducto(idProducto); }
    /** The two flags of the row: the main (online) price and its sync mark. */
    public final boolean isPrincipal() { return isOnline(); }
    /**
     * Returns the same is_online flag as isPrincipal.
     */
    public final boolean isDefault() { return isOnline(); }
    public final void setPrincipal(boolean online) { setOnline(online); }
    /**
     * isActiva and isLocked both return the is_online_sync flag; setActiva writes it.
     */
    public final boolean isActiva() { return isOnlineSync(); }
    public final boolean isLocked() { return isOnlineSync(); }
    public final void setActiva(boolean onlineSync) { setOnlineSync(onlineSync); }
    public final String getUnit() { return getTipo(); }
}
