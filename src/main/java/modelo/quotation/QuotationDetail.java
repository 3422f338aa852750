/*
 * Holds the line items of a quotation in the "detalle_cotizacion" table: product, quotation id,
 * quantity, price, amount, profit, presentation and discount. findByCotizacion reads a quotation's
 * rows, through findByColumn when CatalogoClient reports an additional register, or by direct SQL
 * otherwise. It resolves their products in one batch lookup, falls back to per-id lookups, and
 * rebuilds each row with the private constructor. Rows whose product cannot be found are dropped
 * and counted into a user notification. insertAll writes many details in a single multi-row
 * INSERT, or with one insert per item on the remote path; getProducto resolves a missing product
 * lazily through ProductCache.
 */
package modelo.quotation;

import api.AppUtils;

import app.cache.ProductCache;

import conexion.DatabaseConnectionManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javalin.client.CatalogoClient;

import modelo.EntidadBase;
import modelo.producto.Producto;

public final class QuotationDetail extends EntidadBase implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Positions of each column in a row array; findByCotizacion reads registro[...] with these, so
     * they must follow the table's column order.
     */
    public static int ID = 0;
    public static int ID_PRODUCTO = 1;
    public static int ID_COTIZACION = 2;
    public static int CANTIDAD = 3;
    public static int PRECIO = 4;
    public static int IMPORTE = 5;
    public static int GANANCIA = 6;
    public static int PRESENTACION = 7;
    public static int CANTIDAD_PRESENTACION = 8;
    public static int DESCUENTO = 9;

    private Producto producto;
    private int id_producto;
    private int idDetalleCotizacion;
    private int id_cotizacion;
    private float cantidad;
    private float precio;
    private float importe;
    private float ganancia;
    private float cantidad_presentacion;
    private float descuento;
    private String presentacion;
    private String comentario = "";
    private static String TABLE_NAME = "detalle_cotizacion";
    /**
     * Paired by position with the values array built in both constructors.
     */
    private static String[] COLUMN_NAMES = new String[]{"id_producto", "id_cotizacion", "cantidad",
        "precio", "importe", "ganancia", "presentacion", "cantidad_presentacion", "descuento"};

    public QuotationDetail() {
        super(TABLE_NAME);
    }

    /**
     * Supplies a preloaded product list so findByCotizacion skips its batch lookup; that method
     * uses this same list and appends any products it finds later.
     */
    public QuotationDetail(ArrayList<Producto> listaProductos) {
        super(TABLE_NAME);
        this.listaProductos = listaProductos;

    }

    /**
     * Builds a new detail without a row id; presentacion is quoted and its embedded quotes are
     * doubled, as SQL text needs.
     */
    public QuotationDetail(Producto producto, int id_cotizacion, float cantidad, float precio, float importe, float ganancia,
                           String presentacion, float cantidad_presentacion, float descuento) {

        super(TABLE_NAME, COLUMN_NAMES, new Object[]{producto.getId(), id_cotizacion, cantidad, precio, importe, ganancia,
            "'" + String.valueOf(presentacion).replace("'", "''") + "'", cantidad_presentacion, descuento});
        setProducto(producto);
        this.id_cotizacion = id_cotizacion;
        this.cantidad = cantidad;
        this.precio = precio;
        this.importe = importe;
        this.ganancia = ganancia;
        this.presentacion = presentacion;
        this.cantidad_presentacion = cantidad_presentacion;
        this.descuento = descuento;
    }

    /**
     * Used only by findByCotizacion to rebuild a stored row together with its id.
     */
    private QuotationDetail(int idDetalleCotizacion, Producto producto, int id_cotizacion, float cantidad, float precio, float importe, float ganancia,
                            String presentacion, float cantidad_presentacion, float descuento) {
        super(TABLE_NAME, COLUMN_NAMES, new Object[]{producto.getId(), id_cotizacion, cantidad, precio, importe, ganancia,
            "'" + String.valueOf(presentacion).replace("'", "''") + "'", cantidad_presentacion, descuento});
        this.idDetalleCotizacion = idDetalleCotizacion;
        setProducto(producto);
        this.id_cotizacion = id_cotizacion;
        this.cantidad = cantidad;
        this.precio = precio;
        this.importe = importe;
        this.ganancia = ganancia;
        this.presentacion = presentacion;
        this.cantidad_presentacion = cantidad_presentacion;
        this.descuento = descuento;
    }

    @Override
    public final Object[] getFilaTabla() {
        return new Object[]{
            id_producto, id_cotizacion, cantidad, precio, importe, ganancia, presentacion, cantidad_presentacion, descuento
        };
    }

    private ArrayList<Producto> listaProductos;

    /**
     * Resolves the product on first use: it loads from ProductCache only when id_producto is
     * positive. Otherwise, or when nothing is found, it falls back to an empty Producto, so the
     * result is never null, and the result is kept for later calls.
     */
    public final Producto getProducto() {
        if (producto == null) {
            if (id_producto > 0) {
                producto = ProductCache.getOrLoad(id_producto, false);
            }
            if (producto == null) {
                producto = new Producto();
            }
        }
        return producto;
    }

    /**
     * A null product is replaced by an empty Producto first, so id_producto is always read from a
     * real object.
     */
    private void setProducto(Producto producto) {
        if (producto == null) {
            producto = new Producto();
        }
        this.producto = producto;
        id_producto = producto.getId();
    }

    public final String getPresentacion() {
        return presentacion;
    }

    public final int getIdCotizacion() {
        return id_cotizacion;
    }

    public final float getCantidad() {
        return cantidad;
    }

    public final float getPrecio() {
        return precio;
    }

    public final float getImporte() {
        return importe;
    }

    public final float getGanancia() {
        return ganancia;
    }

    public final float getCantidadPresentacion() {
        return cantidad_presentacion;
    }

    public final float getDescuento() {
        return descuento;
    }

    public final ArrayList<QuotationDetail> findByCotizacion(int idCotizacion) {
        final ArrayList<QuotationDetail> list = new ArrayList<>();

        ArrayList<String[]> listaFilas = null;

        // Both branches yield raw String[] rows in table column order, which the code below reads
        // by the index constants.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            listaFilas = findByColumn("id_cotizacion", String.valueOf(idCotizacion));
        } else {

            String query = "SELECT * FROM " + TABLE_NAME + " WHERE id_cotizacion = '" + idCotizacion + "'";

            conexion = DatabaseConnectionManager.getInstance();
            listaFilas = conexion.queryRows(query);
        }

        // No rows means an empty list, with no product lookup and no notification.
        if (listaFilas == null || listaFilas.isEmpty()) {
            return list;
        }

        // Ids are collected from every row, duplicates included, for a single batch call. The
        // result is stored in the field, so later calls on the same object reuse it and rely on
        // the fallback below for any product missing from it.
        if (listaProductos == null) {
            int[] ids = new int[listaFilas.size()];

            for (int i = 0; i < listaFilas.size(); i++) {
                String[] item = listaFilas.get(i);
                ids[i] = Integer.parseInt(item[ID_PRODUCTO]);
            }

            listaProductos = new Producto().buscarPorIdsLista(ids);
        }

        // Keyed by product id, so a product appearing twice in the list keeps its last entry.
        Map<Integer, Producto> listaProductosMap = new HashMap<>();

        for (Producto p : listaProductos) {
            listaProductosMap.put(p.getId(), p);
        }

        int productosNoEncontrados = 0;

        for (int i = 0; i < listaFilas.size(); i++) {
            String[] registro = listaFilas.get(i);
            int idProducto = Integer.parseInt(registro[ID_PRODUCTO]);
            Producto producto = listaProductosMap.get(idProducto);

            // Per-id fallback for products the batch missed. A found product is put in the map so
            // later rows with the same id need no new query, appended to the shared list, and
            // handed to ProductCache.addAsync.
            if (producto == null) {
                ArrayList<Producto> fallbackProductos = new Producto().buscarPorIdsLista(new int[]{idProducto});
                if (fallbackProductos != null && !fallbackProductos.isEmpty()) {
                    producto = fallbackProductos.get(0);
                    listaProductosMap.put(idProducto, producto);
                    if (listaProductos != null) {
                        listaProductos.add(producto);
                    }
                    ProductCache.addAsync(producto);
                }
            }

            if (producto != null) {
                list.add(new QuotationDetail(
                    Integer.parseInt(registro[ID]),
                    producto,
                    Integer.parseInt(registro[ID_COTIZACION]),
                    Float.parseFloat(registro[CANTIDAD]),
                    Float.parseFloat(registro[PRECIO]),
                    Float.parseFloat(registro[IMPORTE]),
                    Float.parseFloat(registro[GANANCIA]),
                    registro[PRESENTACION],
                    Float.parseFloat(registro[CANTIDAD_PRESENTACION]),
                    Float.parseFloat(registro[DESCUENTO])
                ));
            } else {
                // The row is skipped rather than built with an empty product: for example, five
                // rows with two missing products give three details and the message "2 PRODUCTOS
                // YA NO SE ENCUENTRAN DISPONIBLES".
                productosNoEncontrados++;
            }
        }
        if (productosNoEncontrados > 0) {
            AppUtils.mostrarNotificacion("PRODUCTOS ELIMINADOS", productosNoEncontrados + " PRODUCTOS YA NO SE ENCUENTRAN DISPONIBLES", 5);
        }
        return list;
    }

    /**
     * On the remote path each item inserts itself through the base class insert. Locally, one
     * statement carries one value tuple per item, in the same column order as COLUMN_NAMES.
     */
    public final void insertAll(List<QuotationDetail> lista) {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            for (QuotationDetail qd : lista) {
                qd.insert();
            }
            return;
        }

        conexion = DatabaseConnectionManager.getInstance();
        StringBuilder query = new StringBuilder("INSERT INTO " + TABLE_NAME
            + " (id_producto, id_cotizacion, cantidad, precio, importe, ganancia, presentacion, cantidad_presentacion, descuento)\n"
            + "VALUES ");

        lista.forEach((qd) -> {
            query.append("(")
                .append(qd.getProducto().getId()).append(", ")
                .append(qd.getIdCotizacion()).append(", ")
                .append(qd.getCantidad()).append(", ")
                .append(qd.getPrecio()).append(", ")
                .append(qd.getImporte()).append(", ")
                .append(qd.getGanancia()).append(", '")
                .append(String.valueOf(qd.getPresentacion()).replace("'", "''")).append("', '")
                .append(qd.getCantidadPresentacion()).append("', ")
                .append(qd.getDescuento()).append("), ");
        });

        // Eliminar la última coma y espacio
        if (query.length() > 0) {
            // Each tuple ends with "), ", so cutting two characters leaves the statement ending in
            // ")" instead of a dangling comma that would make the SQL invalid.
            query.setLength(query.length() - 2);
        }

        if (query.length() > 0) {
            conexion.executeStatement(query.toString());
        }

    }

    /**
     * Orders details by product description, ignoring case through upper-casing; getProducto loads
     * products lazily, so sorting can trigger cache lookups.
     */
    public static Comparator<QuotationDetail> nombreProductoComparator
        = (QuotationDetail detalle1, QuotationDetail detalle2) -> {
            String nombreProducto1 = detalle1.getProducto().getDescripcion().toUpperCase();
            String nombreProducto2 = detalle2.getProducto().getDescripcion().toUpperCase();

            return nombreProducto1.compareTo(nombreProducto2);
        };

    // ---- Other names the callers use ----
    public final float getPrecioVenta() { return getPrecio(); }
    /**
     * Alias for findByCotizacion, kept for callers that use this name.
     */
    public final ArrayList<QuotationDetail> listarPorCotizacion(int idCotizacion) { return findByCotizacion(idCotizacion); }
}
