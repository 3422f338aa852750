/*
 * Models one line of an online sale: product, quantity, price, amount, profit, presentation and
 * status. The same values are mirrored into the column and value arrays passed to the EntidadBase
 * constructor. Loading goes through listarPorVentaOnline, which reads every row of
 * detalle_venta_online for a sale by column position and rebuilds each line with its product taken
 * from ProductCache. Later changes to quantity, amount and profit go through actualizarCantidades,
 * which updates the fields and writes them back by id, switching the status to CANCELADO when the
 * quantity is zero or below.
 */
package modelo.ventaonline;

import java.io.Serializable;
import java.util.ArrayList;

import app.cache.ProductCache;
import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;
import modelo.producto.Producto;

/**
 * Representa un renglón dentro de los detalles de una venta online.
 */
public final class DetalleVentaOnline extends EntidadBase implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Column positions inside a row returned by queryRows for SELECT *, used by
     * listarPorVentaOnline; position 0 is the id, which COLUMN_NAMES leaves out, so the rest are
     * shifted by one against that array.
     */
    public static int ID = 0;
    public static int ID_PRODUCTO = 1;
    public static int ID_VENTA_ONLINE = 2;
    public static int CANTIDAD = 3;
    public static int PRECIO_VENTA = 4;
    public static int IMPORTE = 5;
    public static int GANANCIA = 6;
    public static int PRESENTACION = 7;
    public static int ESTADO = 8;
    public static int CANTIDAD_PRESENTACION = 9;

    private Producto producto;
    private String presentacion;
    private String estado;
    /**
     * Kept apart from producto so getIdProducto can fall back to producto.getId() while this is
     * still 0.
     */
    private int id_producto;
    private int id;
    private int id_venta_online;
    private float cantidad;
    private float precio_venta;
    private float importe;
    private float ganancia;
    private float cantidad_presentacion;

    private String comentario = "";

    private static String TABLE_NAME = "detalle_venta_online";
    /**
     * Same order as the value arrays built in both constructors and in getFilaTabla; the id column
     * is not included.
     */
    private static String[] COLUMN_NAMES = {"id_producto", "id_venta_online", "cantidad", "precio_venta", "importe", "ganancia", "presentacion", "estado", "cantidad_presentacion"};

    /**
     * Instance bound only to the table name, used as the receiver for listarPorVentaOnline.
     */
    public DetalleVentaOnline() {
        super(DetalleVentaOnline.TABLE_NAME);
    }

    /**
     * Constructor for a line without a stored id; producto.getId() is called while building the
     * value array, so producto must be non-null. The two text values go through literalSql, so the
     * array holds them already quoted.
     */
    public DetalleVentaOnline(Producto producto, int id_venta_online, float cantidad, float precio_venta, float importe, float ganancia, String presentacion, String estado, float cantidad_presentacion) {
        super(DetalleVentaOnline.TABLE_NAME, DetalleVentaOnline.COLUMN_NAMES, new Object[]{producto.getId(), id_venta_online, cantidad, precio_venta, importe, ganancia, literalSql(presentacion), literalSql(estado), cantidad_presentacion});
        id_producto = producto.getId();
        this.producto = producto;
        this.id_venta_online = id_venta_online;
        this.cantidad = cantidad;
        this.precio_venta = precio_venta;
        this.importe = importe;
        this.ganancia = ganancia;
        this.presentacion = presentacion;
        this.estado = estado;
        this.cantidad_presentacion = cantidad_presentacion;
    }

    /**
     * Variant that also carries the stored row id, used when rebuilding lines read from the table.
     */
    public DetalleVentaOnline(int id, Producto producto, int id_venta_online, float cantidad, float precio_venta, float importe, float ganancia, String presentacion, String estado, float cantidad_presentacion) {
        super(
            DetalleVentaOnline.TABLE_NAME,
            DetalleVentaOnline.COLUMN_NAMES,
            new Object[]{
                producto.getId(),
                id_venta_online,
                cantidad,
                precio_venta,
                importe,
                ganancia,
                literalSql(presentacion),
                literalSql(estado),
                cantidad_presentacion
            }
        );

        this.id = id;
        this.producto = producto;

        // A non-positive product id leaves id_producto at 0, so getIdProducto then asks producto
        // directly.
        if (producto != null && producto.getId() > 0) {
            id_producto = producto.getId();
        }

        this.id_venta_online = id_venta_online;
        this.cantidad = cantidad;
        this.precio_venta = precio_venta;
        this.importe = importe;
        this.ganancia = ganancia;
        this.presentacion = presentacion;
        this.estado = estado;
        this.cantidad_presentacion = cantidad_presentacion;
    }

    /**
     * Builds a quoted SQL literal: single quotes are doubled, and on MariaDB backslashes are
     * doubled as well because there they act as escape characters. Example: O'Brien becomes
     * 'O''Brien'. A null argument becomes the text null inside quotes, through String.valueOf.
     */
    private static String literalSql(String valor) {
        String texto = String.valueOf(valor).replace("'", "''");
        if (DatabaseConnectionManager.getInstance().isMariaDb()) {
            texto = texto.replace("\\", "\\\\");
        }
        return "'" + texto + "'";
    }

    @Override
    public Object[] getFilaTabla() {
        return new Object[]{this.id_producto, this.id_venta_online, this.cantidad, this.precio_venta, this.importe, this.ganancia, this.presentacion, this.estado, cantidad_presentacion};
    }

    public Producto getProducto() {
        return producto;
    }

    /**
     * Prefers the stored id when positive, otherwise reads it from producto, and returns 0 when
     * there is no product.
     */
    public int getIdProducto() {
        if (id_producto > 0) {
            return id_producto;
        }

        return producto == null ? 0 : producto.getId();
    }

    public String getPresentacion() {
        return presentacion;
    }

    public void setPresentacion(String presentacion) {
        this.presentacion = presentacion;
    }

    public String getEstado() {
        return estado;
    }

    public int getIdVentaOnline() {
        return id_venta_online;
    }

    public float getCantidad() {
        return cantidad;
    }

    public void setCantidad(float cantidad) {
        this.cantidad = cantidad;
    }

    public float getPrecioVenta() {
        return precio_venta;
    }

    public void setPrecioVenta(float precio_venta) {
        this.precio_venta = precio_venta;
    }

    public float getImporte() {
        return importe;
    }

    public float getGanancia() {
        return ganancia;
    }

    public int getId() {
        return id;
    }

    public float getCantidadPresentacion() {
        return cantidad_presentacion;
    }

    /**
     * Each row is parsed with the positional constants, so the table's column order must match
     * them. A null cantidad_presentacion defaults to 1. No matching rows give an empty list.
     */
    public ArrayList<DetalleVentaOnline> listarPorVentaOnline(int idVentaOnline) {
        String query = "SELECT * FROM " + DetalleVentaOnline.TABLE_NAME + " WHERE id_venta_online = '" + idVentaOnline + "'";
        conexion = DatabaseConnectionManager.getInstance();
        ArrayList<DetalleVentaOnline> lista = new ArrayList<>();
        ArrayList<String[]> detalles = conexion.queryRows(query);
        detalles.forEach(row -> {
            int idProducto = Integer.parseInt(row[DetalleVentaOnline.ID_PRODUCTO]);
            DetalleVentaOnline detalleVentaOnline = new DetalleVentaOnline(Integer.parseInt(row[DetalleVentaOnline.ID]), ProductCache.getOrLoad(idProducto, true), Integer.parseInt(row[DetalleVentaOnline.ID_VENTA_ONLINE]), Float.parseFloat(row[DetalleVentaOnline.CANTIDAD]), Float.parseFloat(row[DetalleVentaOnline.PRECIO_VENTA]), Float.parseFloat(row[DetalleVentaOnline.IMPORTE]), Float.parseFloat(row[DetalleVentaOnline.GANANCIA]), row[DetalleVentaOnline.PRESENTACION], row[DetalleVentaOnline.ESTADO], row[DetalleVentaOnline.CANTIDAD_PRESENTACION] != null ? Float.parseFloat(row[DetalleVentaOnline.CANTIDAD_PRESENTACION]) : 1f);
            // Sets the id straight from the row, so getIdProducto keeps it even if the cached
            // product reports a different or non-positive id.
            if (idProducto > 0) {
                detalleVentaOnline.id_producto = idProducto;
            }

            lista.add(detalleVentaOnline);
        });

        return lista;
    }

    /**
     * Updates the three fields and persists them in one UPDATE keyed by id. A quantity of 0 or
     * less also sets estado to CANCELADO, locally and in the statement; a positive quantity leaves
     * estado as it was and never restores it. Example: actualizarCantidades(0, 0, 0) writes
     * cantidad = 0, importe = 0, ganancia = 0, estado = 'CANCELADO'.
     */
    public void actualizarCantidades(float cantidad, float importe, float ganancia) {
        this.cantidad = cantidad;
        this.importe = importe;
        this.ganancia = ganancia;
        String estadoAct = "";

        if (cantidad <= 0) {
            estado = "CANCELADO";
            estadoAct = ",\nestado = 'CANCELADO'\n";
        }

        conexion = DatabaseConnectionManager.getInstance();
        String sql = "UPDATE " + table + " \n SET \ncantidad = "
                + this.cantidad + ",\nimporte = "
                + this.importe + ",\nganancia = "
                + this.ganancia + estadoAct
                + "\nWHERE id = " + this.id;
        conexion.executeStatement(sql);
    }

}
