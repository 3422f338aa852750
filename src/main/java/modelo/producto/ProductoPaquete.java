/*
 * Maps one row of the producto_paquete table: a pair of ids plus a float cantidad, with the
 * referenced Producto object held alongside. update, insert and getFilaTabla read producto.getId()
 * at call time. insertAll and toString instead use the id_producto value copied when the object
 * was built, so changing the product's id afterwards makes the two disagree.
 */
package modelo.producto;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;

import java.util.ArrayList;

public final class ProductoPaquete extends EntidadBase implements Cloneable {

    public static int ID_PRODUCTO_PAQUETE = 0;
    public static int ID_PRODUCTO = 1;
    public static int CANTIDAD = 2;

    private static final long serialVersionUID = 1;

    private Producto producto;
    /**
     * Holds the id_producto_paquete column value; update matches rows on it.
     */
    private int id_producto_producto;
    private int id_producto;
    private float cantidad;

    private static String TABLE_NAME = "producto_paquete";
    private static String[] COLUMNS = {"id_producto_paquete", "id_producto", "cantidad"};


    public ProductoPaquete() {
        super(TABLE_NAME);
    }

    public ProductoPaquete(int id_producto_producto, Producto producto, float cantidad) {
        super(TABLE_NAME, COLUMNS, new Object[]{id_producto_producto, producto.getId(), cantidad});
        this.id_producto_producto = id_producto_producto;
        this.id_producto = producto.getId();
        this.producto = producto;
        this.cantidad = cantidad;
    }

    /**
     * The row's own id_producto entry is ignored; the id is taken from the product passed in,
     * which must not be null.
     */
    ProductoPaquete(final String[] filaRS, final Producto producto) {
        super(TABLE_NAME);
        this.id_producto_producto = AppUtils.toInt(filaRS[ID_PRODUCTO_PAQUETE]);
        this.producto = producto;
        this.id_producto = producto.getId();
        this.cantidad = AppUtils.toFloat(filaRS[CANTIDAD]);
    }

    public int getIdProductoProducto() {
        return id_producto_producto;
    }

    public Producto getProducto() {
        return producto;
    }

    public float getCantidad() {
        return cantidad;
    }

    @Override
    public Object[] getFilaTabla() {
        return new Object[]{id_producto_producto, producto.getId(), cantidad};
    }

    /**
     * Takes an int, so fractional quantities cannot be set through this method even though the
     * field is a float.
     */
    public void setCantidad(int cantidad) {
        this.cantidad = cantidad;
    }

    @Override
    public void update() {
        conexion = DatabaseConnectionManager.getInstance();
        // Sets both id_producto and cantidad on the row whose id_producto_paquete equals
        // id_producto_producto. The float is written in Java's default text form, for example 2.5.
        conexion.executeStatement("UPDATE "
                + TABLE_NAME +
                " SET id_producto = " + producto.getId() +
                ",cantidad = " + cantidad +
                "  WHERE id_producto_paquete = " + id_producto_producto
        );
    }

    @Override
    public int insert() {
        conexion = DatabaseConnectionManager.getInstance();
        conexion.executeStatement("INSERT INTO " + TABLE_NAME + "\n" +
                "( id_producto_paquete, id_producto , cantidad) " +
                "VALUES \n( " + id_producto_producto + ", " + producto.getId() + "," + cantidad + " )"
        );
        // Always returns 0.
        return 0;
    }

    @Override
    public Object clone() {
        Object clonado = null;
        try {
            // Returns null when super.clone throws CloneNotSupportedException.
            clonado = super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return clonado;
    }

    @Override
    public String toString() {
        return "ProductoPaquete{" +
                "id_producto_paquete='" + id_producto_producto + "', " +
                "id_producto = " + id_producto +
                ", cantidad=" + cantidad +
                '}';
    }

    public void insertAll(final ArrayList<ProductoPaquete> productosPaquetes) {
        conexion = DatabaseConnectionManager.getInstance();
        StringBuilder query = new StringBuilder("INSERT INTO "
                + TABLE_NAME +
                " ( id_producto_paquete, id_producto, cantidad) " +
                "VALUES \n"
        );
        // Each row is written as (paquete id, product id, cantidad) followed by ", ", and the last
        // two characters are cut after the loop. For example, two entries give (7, 3, 1.0), (7, 4,
        // 2.0).
        productosPaquetes.forEach((proPaq) -> {
            query.append("(")
                    .append(proPaq.id_producto_producto)
                    .append(", ").append(proPaq.id_producto)
                    .append(", ").append(proPaq.cantidad)
                    .append("), ");
        });
        query.setLength(query.length() - 2);
        conexion.executeStatement(query.toString());
    }
}
