/*
 * Holds one product line of a supplier order (product, quantities, price, taxes, discount,
 * presentation) for the "detalle_pedido" table. findByPedido reads every line of one order, loads
 * all their products in one batch, and rebuilds each line with the private constructor; a product
 * missing from the batch gets a new Producto built from its id. insert writes one line and
 * insertAll writes a whole list in a single multi-row INSERT. Both build the SQL text from the
 * fields, quoting the presentation.
 */
package modelo.pedido;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;
import modelo.producto.Producto;

public final class DetallePedido extends EntidadBase {

    private static final long serialVersionUID = 1L;

    /**
     * Indexes into a SELECT * row: id at 0, then the COLUMN_NAMES order shifted by one.
     * findByPedido relies on the table's columns being in this order.
     */
    public static int ID = 0, ID_PRODUCTO = 1, ID_PEDIDO = 2,
            CANTIDAD = 3, PRECIO = 4, SUB_IMPORTE = 5, IVA = 6,
            DESCUENTO = 7, IEPS = 8, PRESENTACION = 9, IMPORTE = 10,
            CANTIDAD_PRESENTACION = 11;

    private Producto producto;
    private String presentacion, comentario = "";
    private int id, id_producto, id_pedido;
    private float cantidad, precio, sub_importe, iva, descuento, importe, ieps, cantidad_presentacion;

    private static String TABLE_NAME = "detalle_pedido";
    /**
     * Column names paired by position with the value array the public constructor passes to
     * EntidadBase.
     */
    private static String[] COLUMN_NAMES
            = new String[]{
                "id_producto", "id_pedido", "cantidad",
                "precio", "sub_importe", "iva",
                "descuento", "ieps", "presentacion", "importe", "cantidad_presentacion"
            };

    public DetallePedido() {
        super(TABLE_NAME);
    }

    /**
     * Builds a new line for insertion; producto must be non-null, and id stays 0.
     */
    public DetallePedido(Producto producto, int id_pedido, float cantidad,
            float precio, float sub_importe, float iva,
            float descuento, float ieps, String presentacion, float importe,
            float cantidad_presentacion) {

        super(TABLE_NAME, COLUMN_NAMES,
                new Object[]{
                    producto.getId(), id_pedido, cantidad, precio,
                    sub_importe, iva, descuento, ieps,
                    "'" + String.valueOf(presentacion).replace("'", "''") + "'", importe, cantidad_presentacion
                });
        this.id_producto = producto.getId();
        this.producto = producto;
        this.id_pedido = id_pedido;
        this.cantidad = cantidad;
        this.precio = precio;
        this.sub_importe = sub_importe;
        this.iva = iva;
        this.descuento = descuento;
        this.ieps = ieps;
        this.presentacion = presentacion;
        this.importe = importe;
        this.cantidad_presentacion = cantidad_presentacion;
    }

    /**
     * Rebuilds a stored line with its id; it passes no insert values to EntidadBase.
     */
    private DetallePedido(int id, Producto producto, int id_pedido, float cantidad,
            float precio, float sub_importe, float iva,
            float descuento, float ieps, String presentacion, float importe,
            float cantidad_presentacion) {
        super(TABLE_NAME);
        this.id = id;
        this.id_producto = producto.getId();
        this.producto = producto;
        this.id_pedido = id_pedido;
        this.cantidad = cantidad;
        this.precio = precio;
        this.sub_importe = sub_importe;
        this.iva = iva;
        this.descuento = descuento;
        this.ieps = ieps;
        this.presentacion = presentacion;
        this.importe = importe;
        this.cantidad_presentacion = cantidad_presentacion;
    }

    @Override
    public final Object[] getFilaTabla() {
        // Same order as COLUMN_NAMES, without the line id.
        return new Object[]{
            id_producto, id_pedido, cantidad, precio,
            sub_importe, iva, descuento, ieps,
            presentacion, importe, cantidad_presentacion};
    }

    public final Producto getProducto() {
        return producto;
    }

    public final String getPresentacion() {
        return presentacion;
    }

    public final float getCantidad() {
        return cantidad;
    }

    public final void setCantidad(float cantidad) {
        this.cantidad = cantidad;
    }

    public final float getPrecio() {
        return precio;
    }

    public final void setSubImporte(float sub_importe) {
        this.sub_importe = sub_importe;
    }

    public final float getIva() {
        return iva;
    }

    public final float getImporte() {
        return importe;
    }

    public final float getDescuento() {
        return descuento;
    }

    public final float getIeps() {
        return ieps;
    }

    public final float getCantidadPresentacion() {
        return cantidad_presentacion;
    }

    public final ArrayList<DetallePedido> findByPedido(int pedidoId) {
        String stm_query = "SELECT * FROM detalle_pedido "
                + "WHERE id_pedido = '" + pedidoId + "'";
        db = DatabaseConnectionManager.getInstance();
        ArrayList<DetallePedido> list = new ArrayList();
        // Used as the set of distinct product ids of the order. Repeated products collapse to one
        // key, and every value is 1f.
        Map<Integer, Float> map = new HashMap<>();
        ArrayList<String[]> dbrows = db.queryRows(stm_query);
        for (String[] s : dbrows) {
            map.put(Integer.parseInt(s[ID_PRODUCTO]), 1f);
        }
        // Carga de una sola vez todos los productos del pedido
        List<Producto> productosMap = new Producto().buscarPorIds(map);
        // Indexes the loaded products by id so each row looks its product up directly.
        Map<Integer, Producto> mapProductos = new HashMap();

        for (Producto p : productosMap) {
            mapProductos.put(p.getId(), p);
        }

        for (int i = 0; i < dbrows.size(); i++) {
            String[] r = dbrows.get(i);
            int idProducto = Integer.parseInt(r[ID_PRODUCTO]);
            Producto producto = mapProductos.get(idProducto);
            // A product the batch did not return still gets a line, with a Producto built from the
            // id alone.
            if (producto == null) {
                producto = new Producto(idProducto);
            }

            // Each numeric cell goes through Float.parseFloat or Integer.parseInt, so a null or
            // non-numeric cell throws and stops the whole load.
            list.add(new DetallePedido(
                    Integer.parseInt(r[ID]),
                    producto,
                    Integer.parseInt(r[ID_PEDIDO]),
                    Float.parseFloat(r[CANTIDAD]),
                    Float.parseFloat(r[PRECIO]),
                    Float.parseFloat(r[SUB_IMPORTE]),
                    Float.parseFloat(r[IVA]),
                    Float.parseFloat(r[DESCUENTO]),
                    Float.parseFloat(r[IEPS]),
                    r[PRESENTACION],
                    Float.parseFloat(r[IMPORTE]),
                    Float.parseFloat(r[CANTIDAD_PRESENTACION])
            ));
        }
        return list;
    }

    @Override
    public final int insert() {
        db = DatabaseConnectionManager.getInstance();
        return db.executeStatement("INSERT INTO " + TABLE_NAME + "\n"
                + "( id_producto, id_pedido, cantidad, precio, sub_importe, "
                + "iva, descuento, ieps, presentacion, importe, cantidad_presentacion ) VALUES \n"
                + "( "
                + this.id_producto + ","
                + this.id_pedido + ", "
                + this.cantidad + ", "
                + this.precio + ","
                + this.sub_importe + ","
                + this.iva + ","
                + this.descuento + ","
                + this.ieps + ","
                + "'" + String.valueOf(this.presentacion).replace("'", "''") + "',"
                + this.importe + ","
                + this.cantidad_presentacion
                + " )");

    }

    public final void insertAll(List<DetallePedido> list) {
        db = DatabaseConnectionManager.getInstance();
        StringBuilder stm_query = new StringBuilder("INSERT INTO detalle_pedido"
                + "(id_producto, id_pedido, cantidad, precio, sub_importe, iva,"
                + "descuento,ieps, presentacion, importe,cantidad_presentacion)\n"
                + "VALUES ");

        // Each line appends "(...), ", so two lines give "VALUES (p1, 7, ...), (p2, 7, ...), "
        // before trimming.
        list.forEach(
                (i) -> {
                    // Reads the product id from the Producto object, so a line without a product
                    // throws NullPointerException.
                    stm_query.append("(")
                            .append(i.producto.getId()).append(", ")
                            .append(i.id_pedido).append(", ")
                            .append(i.cantidad).append(", ")
                            .append(i.precio).append(", ")
                            .append(i.sub_importe).append(", ")
                            .append(i.iva).append(", ")
                            .append(i.descuento).append(", ")
                            .append(i.ieps).append(", ")
                            .append("'").append(String.valueOf(i.presentacion).replace("'", "''")).append("', ")
                            .append(i.importe).append(", ")
                            .append(i.cantidad_presentacion).append(" ), ");
                });
        // Removes the trailing ", ". The builder always holds the INSERT prefix, so with an empty
        // list this cuts into "VALUES ", and the isEmpty check below keeps that text from running.
        if (stm_query.length() > 0) {
            stm_query.setLength(stm_query.length() - 2);
        }

        if (!list.isEmpty()) {
            db.executeStatement(stm_query.toString());
        }
    }
}
