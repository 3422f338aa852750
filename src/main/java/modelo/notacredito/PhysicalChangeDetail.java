/*
 * Maps rows of the ticket_cambio_fisico table to in-memory line items and back. A ticket's rows
 * are read through the shared connection from DatabaseConnectionManager, with all their products
 * fetched in one batch lookup, and a list of items is written back as a single multi-row INSERT.
 * Text values are escaped and wrapped in single quotes wherever they are placed in SQL.
 * toPurchaseLine turns an item into a CambioFisico whose amount is recomputed from price, quantity
 * and the discount, IEPS and IVA rates.
 */
package modelo.notacredito;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;
import modelo.compra.CambioFisico;
import modelo.producto.Producto;

public final class PhysicalChangeDetail
extends EntidadBase {
    /**
     * Positions of each column in the String[] rows that a SELECT * returns, with id at 0;
     * findByTicketId parses every field through them, so they hold only while the table keeps this
     * column order.
     */
    public static int ID = 0;
    public static int ID_PRODUCTO = 1;
    public static int ID_TICKET = 2;
    public static int EXISTENCIA = 3;
    public static int CANTIDAD = 4;
    public static int PRECIO_COMPRA = 5;
    public static int SUB_IMPORTE = 6;
    public static int IVA = 7;
    public static int DESCUENTO = 8;
    public static int IEPS = 9;
    public static int PRESENTACION = 10;
    public static int IMPORTE = 11;
    public static int ESTADO = 12;
    public static int CANTIDAD_PRESENTACION = 13;
    public static int IS_PAQUETE = 14;
    public static int IS_LOTE_CADUCIDAD = 15;
    /**
     * insertAll reads the product id from this object rather than from id_producto, so it must not
     * be null on items being inserted.
     */
    private Producto producto;
    /**
     * Defaults for instances built with the no-argument constructor; the other constructors
     * overwrite them.
     */
    private String presentacion = "PIEZA";
    private String estado = "PENDIENTE";
    private int id;
    private int id_producto;
    private int id_ticket;
    private float cantidad;
    private float existencia;
    private float precio_compra;
    private float sub_importe;
    private float iva;
    private float descuento;
    private float importe;
    private float ieps;
    private float cantidad_presentacion = 1.0f;
    private boolean esPaquete;
    private boolean esLoteCaducidad;
    private static final String TABLE_NAME = "ticket_cambio_fisico";
    /**
     * Every column except id, in the same order as the values the public constructor passes and
     * getFilaTabla returns, so the three must be changed together.
     */
    private static final String[] COLUMN_NAMES = new String[]{"id_producto", "id_ticket", "existencia", "cantidad", "precio_compra", "sub_importe", "iva", "descuento", "ieps", "presentacion", "importe", "estado", "cantidad_presentacion", "is_paquete", "is_lote_caducidad"};

    /**
     * Carries only the table name; it serves as the receiver for findByTicketId and insertAll,
     * which do not read its own fields.
     */
    public PhysicalChangeDetail() {
        super("ticket_cambio_fisico");
    }

    public PhysicalChangeDetail(Producto producto, int idTicket, float existencia, float cantidad, float precioCompra, float subImporte, float iva, float descuento, float ieps, String presentacion, float importe, String estado, float cantidadPresentacion, boolean esPaquete, boolean esLoteCaducidad) {
        // The value array follows COLUMN_NAMES position by position, with text escaped and quoted;
        // producto must not be null because its id is read here.
        super("ticket_cambio_fisico", COLUMN_NAMES, new Object[]{producto.getId(), idTicket, Float.valueOf(existencia), Float.valueOf(cantidad), Float.valueOf(precioCompra), Float.valueOf(subImporte), Float.valueOf(iva), Float.valueOf(descuento), Float.valueOf(ieps), "'" + escapeSql(presentacion) + "'", Float.valueOf(importe), "'" + escapeSql(estado) + "'", Float.valueOf(cantidadPresentacion), false, false});
        this.id_producto = producto.getId();
        this.producto = producto;
        this.id_ticket = idTicket;
        this.existencia = existencia;
        this.cantidad = cantidad;
        this.precio_compra = precioCompra;
        this.sub_importe = subImporte;
        this.iva = iva;
        this.descuento = descuento;
        this.ieps = ieps;
        this.presentacion = presentacion;
        this.importe = importe;
        this.estado = estado;
        this.cantidad_presentacion = cantidadPresentacion;
        this.esPaquete = false;
        this.esLoteCaducidad = false;
    }

    /**
     * Only findByTicketId uses this to rebuild an item that already has a database id; only the
     * table name goes to the parent.
     */
    private PhysicalChangeDetail(int id, Producto producto, int idTicket, float existencia, float cantidad, float precioCompra, float subImporte, float iva, float descuento, float ieps, String presentacion, float importe, String estado, float cantidadPresentacion, boolean esPaquete, boolean esLoteCaducidad) {
        super("ticket_cambio_fisico");
        this.id = id;
        this.id_producto = producto.getId();
        this.producto = producto;
        this.id_ticket = idTicket;
        this.existencia = existencia;
        this.cantidad = cantidad;
        this.precio_compra = precioCompra;
        this.sub_importe = subImporte;
        this.iva = iva;
        this.descuento = descuento;
        this.ieps = ieps;
        this.presentacion = presentacion;
        this.importe = importe;
        this.estado = estado;
        this.cantidad_presentacion = cantidadPresentacion;
        this.esPaquete = esPaquete;
        this.esLoteCaducidad = esLoteCaducidad;
    }

    @Override
    public final Object[] getFilaTabla() {
        // Same order as COLUMN_NAMES, with presentacion and estado returned already escaped and
        // quoted for use in SQL.
        return new Object[]{this.id_producto, this.id_ticket, Float.valueOf(this.existencia), Float.valueOf(this.cantidad), Float.valueOf(this.precio_compra), Float.valueOf(this.sub_importe), Float.valueOf(this.iva), Float.valueOf(this.descuento), Float.valueOf(this.ieps), "'" + escapeSql(this.presentacion) + "'", Float.valueOf(this.importe), "'" + escapeSql(this.estado) + "'", Float.valueOf(this.cantidad_presentacion), this.esPaquete, this.esLoteCaducidad};
    }

    public final ArrayList<PhysicalChangeDetail> findByTicketId(int idTicket) {
        // The ticket id is compared as quoted text; when no row matches, the method returns an
        // empty list without looking up any product.
        String sql = "SELECT * FROM ticket_cambio_fisico WHERE id_ticket = '" + idTicket + "'";
        this.connection = DatabaseConnectionManager.getInstance();
        ArrayList<PhysicalChangeDetail> details = new ArrayList<>();
        HashMap<Integer, Float> productoIdMap = new HashMap<>();
        
        ArrayList<String[]> dataRows = this.connection.queryRows(sql);
        if (!dataRows.isEmpty()) {
            for (String[] row : dataRows) {
                // This first pass only collects product ids as map keys, each with the value 1.0f,
                // so a product repeated across rows is requested once.
                int productId = Integer.parseInt(row[ID_PRODUCTO]);
                productoIdMap.put(productId, 1.0f);
            }
            
            Producto productoFilter = new Producto();
            // One batch query for all products; indexing the result by id lets each row find its
            // product in constant time.
            List<Producto> productos = productoFilter.buscarPorIds(productoIdMap);
            Map<Integer, Producto> productoMap = new HashMap<>();
            for (Producto producto : productos) {
                productoMap.put(producto.getId(), producto);
            }

            for (String[] row : dataRows) {
                int productId = Integer.parseInt(row[ID_PRODUCTO]);
                Producto producto = productoMap.get(productId);
                // A product id that the batch lookup did not return still gets a Producto built
                // from the id alone, so every row yields an item with a non-null product.
                if (producto == null) {
                    producto = new Producto(productId);
                }

                // Numeric columns go through parseInt or parseFloat, so a null or non-numeric
                // value in any of them throws and ends the whole read; each flag is true only when
                // its column text is exactly "1".
                details.add(new PhysicalChangeDetail(
                    Integer.parseInt(row[ID]), 
                    producto, 
                    Integer.parseInt(row[ID_TICKET]), 
                    Float.parseFloat(row[EXISTENCIA]), 
                    Float.parseFloat(row[CANTIDAD]), 
                    Float.parseFloat(row[PRECIO_COMPRA]), 
                    Float.parseFloat(row[SUB_IMPORTE]), 
                    Float.parseFloat(row[IVA]), 
                    Float.parseFloat(row[DESCUENTO]), 
                    Float.parseFloat(row[IEPS]), 
                    row[PRESENTACION], 
                    Float.parseFloat(row[IMPORTE]), 
                    row[ESTADO], 
                    Float.parseFloat(row[CANTIDAD_PRESENTACION]), 
                    "1".equals(row[IS_PAQUETE]), 
                    "1".equals(row[IS_LOTE_CADUCIDAD])));
            }
        }
        return details;
    }

    public final void insertAll(List<PhysicalChangeDetail> changeDetails) {
        // An empty list writes nothing, so no INSERT without VALUES tuples is ever sent.
        if (changeDetails.isEmpty()) {
            return;
        }
        this.connection = DatabaseConnectionManager.getInstance();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("INSERT INTO ticket_cambio_fisico(id_producto, id_ticket, existencia, cantidad, precio_compra, sub_importe, iva, descuento, ieps, presentacion, importe, estado, cantidad_presentacion, is_paquete, is_lote_caducidad)\nVALUES ");
        changeDetails.forEach(detail -> {
            // Each item becomes one tuple in COLUMN_NAMES order, with text escaped and quoted and
            // booleans written as 1 or 0; the ticket id comes from each item, so one call can
            // write items of different tickets. Every tuple ends with ", ".
            queryBuilder.append("(").append(detail.producto.getId()).append(", ").append(detail.id_ticket).append(", ").append(detail.existencia).append(", ").append(detail.cantidad).append(", ").append(detail.precio_compra).append(", ").append(detail.sub_importe).append(", ").append(detail.iva).append(", ").append(detail.descuento).append(", ").append(detail.ieps).append(", '").append(escapeSql(detail.presentacion)).append("', ").append(detail.importe).append(", '").append(escapeSql(detail.estado)).append("', ").append(detail.cantidad_presentacion).append(", ").append(detail.esPaquete ? 1 : 0).append(", ").append(detail.esLoteCaducidad ? 1 : 0).append(" ), ");
        });
        if (queryBuilder.length() > 0) {
            // Drops the ", " after the last tuple so the statement ends in " )"; with two items
            // the text ends "... ), ( ... )".
            queryBuilder.setLength(queryBuilder.length() - 2);
            this.connection.executeStatement(queryBuilder.toString());
        }
    }

    public final CambioFisico toPurchaseLine() {
        // The stored sub_importe and importe are not used; descuento, ieps and iva act as
        // fractions applied in that order, each on the running total. Example: price 10 and
        // quantity 3 give 30; discount 0.1 removes 3, leaving 27; IEPS 0.08 adds 2.16 for 29.16;
        // IVA 0.16 adds 4.6656 for a final 33.8256.
        float totalBeforeDiscount = this.precio_compra * this.cantidad;
        float discountAmount = totalBeforeDiscount * this.descuento;
        float totalAfterDiscount = totalBeforeDiscount - discountAmount;
        float iepsAmount = totalAfterDiscount * this.ieps;
        float totalWithIeps = totalAfterDiscount + iepsAmount;
        float ivaAmount = totalWithIeps * this.iva;
        float finalImporte = totalWithIeps + ivaAmount;
        // The arguments follow this class's own constructor order, with 0 in the ticket id
        // position, the pre-discount total in the sub-amount position and the recomputed total in
        // the amount position.
        return new CambioFisico(this.producto, 0, this.existencia, this.cantidad, this.precio_compra, totalBeforeDiscount, this.iva, this.descuento, this.ieps, this.presentacion, finalImporte, this.estado, this.cantidad_presentacion, this.esPaquete, this.esLoteCaducidad);
    }

    public final Producto getProducto() {
        return this.producto;
    }

    public final float getExistencia() {
        return this.existencia;
    }

    public final float getCantidad() {
        return this.cantidad;
    }

    public final float getPrecioCompra() {
        return this.precio_compra;
    }

    public final float getSubImporte() {
        return this.sub_importe;
    }

    public final float getIva() {
        return this.iva;
    }

    public final float getDescuento() {
        return this.descuento;
    }

    public final float getIeps() {
        return this.ieps;
    }

    public final String getPresentacion() {
        return this.presentacion;
    }

    public final float getImporte() {
        return this.importe;
    }

    public final String getEstado() {
        return this.estado;
    }

    public final float getCantidadPresentacion() {
        return this.cantidad_presentacion;
    }

    public final boolean isPaquete() {
        return this.esPaquete;
    }

    public final boolean isLoteCaducidad() {
        return this.esLoteCaducidad;
    }

    // Doubles single quotes so the value stays inside its SQL string literal.
    private static String escapeSql(String value) {
        // A null value stays null, and the callers' string concatenation then writes it as the
        // text null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Gives the same result as toPurchaseLine, which does all the work.
     */
    public final CambioFisico convertDetalle() { return toPurchaseLine(); }
}
