/*
 * Maps rows of the detail_ticket table to line items: a ticket's rows are read with one batch
 * product lookup, and items are written back either one at a time or as a single multi-row INSERT.
 * Each statement uses the shared connection from DatabaseConnectionManager, with presentacion
 * escaped before it is quoted. Amounts are stored exactly as given; nothing here recomputes them
 * from price, quantity or rates.
 */
package modelo.notacredito;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;
import modelo.producto.Producto;

public final class TicketDetail
extends EntidadBase {
    private static final long serialVersionUID = 1L;
    /**
     * Positions in a SELECT * row that findByTicketId parses through, valid only while the table
     * keeps this column order.
     */
    public static int ID = 0;
    public static int ID_PRODUCTO = 1;
    public static int ID_TICKET = 2;
    public static int CANTIDAD = 3;
    public static int PRECIO = 4;
    public static int SUB_IMPORTE = 5;
    public static int IVA = 6;
    public static int DESCUENTO = 7;
    public static int IEPS = 8;
    public static int PRESENTACION = 9;
    public static int IMPORTE = 10;
    public static int CANTIDAD_PRESENTACION = 11;
    private Producto producto;
    private String presentacion;
    private String comentario = "";
    private int id;
    private int id_producto;
    private int id_ticket;
    private float cantidad;
    private float precio;
    private float sub_importe;
    private float iva;
    private float descuento;
    private float importe;
    private float ieps;
    private float cantidad_presentacion;
    private static String TABLE_NAME = "detalle_ticket";
    /**
     * Columns in the order of the values the public constructor passes and getFilaTabla returns;
     * id is left out.
     */
    private static String[] COLUMN_NAMES = new String[]{"id_producto", "id_ticket", "cantidad", "precio", "sub_importe", "iva", "descuento", "ieps", "presentacion", "importe", "cantidad_presentacion"};

    /**
     * Carries only the table name and serves as the receiver for findByTicketId and insertAll,
     * which do not read its own fields.
     */
    public TicketDetail() {
        super(TABLE_NAME);
    }

    public TicketDetail(Producto producto, int idTicket, float cantidad, float precio, float subImporte, float iva, float descuento, float ieps, String presentacion, float importe, float cantidadPresentacion) {
        // producto must not be null because its id is read; presentacion is escaped and quoted in
        // the parent's value list.
        super(TABLE_NAME, COLUMN_NAMES, new Object[]{producto.getId(), idTicket, Float.valueOf(cantidad), Float.valueOf(precio), Float.valueOf(subImporte), Float.valueOf(iva), Float.valueOf(descuento), Float.valueOf(ieps), "'" + escapeSql(presentacion) + "'", Float.valueOf(importe), Float.valueOf(cantidadPresentacion)});
        this.id_producto = producto.getId();
        this.producto = producto;
        this.id_ticket = idTicket;
        this.cantidad = cantidad;
        this.precio = precio;
        this.sub_importe = subImporte;
        this.iva = iva;
        this.descuento = descuento;
        this.ieps = ieps;
        this.presentacion = presentacion;
        this.importe = importe;
        this.cantidad_presentacion = cantidadPresentacion;
    }

    /**
     * Only findByTicketId uses this to rebuild a stored row together with its id.
     */
    private TicketDetail(int id, Producto producto, int idTicket, float cantidad, float precio, float subImporte, float iva, float descuento, float ieps, String presentacion, float importe, float cantidadPresentacion) {
        super(TABLE_NAME);
        this.id = id;
        this.id_producto = producto.getId();
        this.producto = producto;
        this.id_ticket = idTicket;
        this.cantidad = cantidad;
        this.precio = precio;
        this.sub_importe = subImporte;
        this.iva = iva;
        this.descuento = descuento;
        this.ieps = ieps;
        this.presentacion = presentacion;
        this.importe = importe;
        this.cantidad_presentacion = cantidadPresentacion;
    }

    @Override
    public final Object[] getFilaTabla() {
        // Here presentacion is returned as the raw string, without the escaping and quotes used in
        // the parent's value list.
        return new Object[]{this.id_producto, this.id_ticket, Float.valueOf(this.cantidad), Float.valueOf(this.precio), Float.valueOf(this.sub_importe), Float.valueOf(this.iva), Float.valueOf(this.descuento), Float.valueOf(this.ieps), this.presentacion, Float.valueOf(this.importe), Float.valueOf(this.cantidad_presentacion)};
    }

    public final Producto getProducto() {
        return this.producto;
    }

    public final String getPresentacion() {
        return this.presentacion;
    }

    public final float getCantidad() {
        return this.cantidad;
    }

    /**
     * Only cantidad changes; sub_importe and importe keep their old values.
     */
    public final void setCantidad(float cantidad) {
        this.cantidad = cantidad;
    }

    public final float getPrecio() {
        return this.precio;
    }

    public final float getSubImporte() {
        return this.sub_importe;
    }

    public final void setSubImporte(float subImporte) {
        this.sub_importe = subImporte;
    }

    public final float getIva() {
        return this.iva;
    }

    public final float getImporte() {
        return this.importe;
    }

    public final float getDescuento() {
        return this.descuento;
    }

    public final float getIeps() {
        return this.ieps;
    }

    public final float getCantidadPresentacion() {
        return this.cantidad_presentacion;
    }

    public final ArrayList<TicketDetail> findByTicketId(int ticketId) {
        // The ticket id is compared as quoted text; when no row matches, an empty list comes back
        // without any product lookup.
        String query = "SELECT * FROM detalle_ticket WHERE id_ticket = '" + ticketId + "'";
        this.connection = DatabaseConnectionManager.getInstance();
        ArrayList<TicketDetail> results = new ArrayList<>();
        HashMap<Integer, Float> productoIdMap = new HashMap<>();
        
        ArrayList<String[]> rows = this.connection.queryRows(query);
        if (!rows.isEmpty()) {
            for (String[] row : rows) {
                // Product ids become map keys, each with the value 1.0f, so a product repeated
                // across rows is requested once.
                productoIdMap.put(Integer.parseInt(row[ID_PRODUCTO]), 1.0f);
            }
            
            Producto productoFilter = new Producto();
            // One batch query for all products; indexing the result by id lets each row find its
            // product in constant time.
            List<Producto> productos = productoFilter.buscarPorIds(productoIdMap);
            Map<Integer, Producto> productoMap = new HashMap<>();
            for (Producto producto : productos) {
                productoMap.put(producto.getId(), producto);
            }

            for (int i = 0; i < rows.size(); ++i) {
                String[] row = rows.get(i);
                int productId = Integer.parseInt(row[ID_PRODUCTO]);
                Producto producto = productoMap.get(productId);
                // A product id that the batch lookup did not return still gets a Producto built
                // from the id alone, so every row yields an item with a non-null product.
                if (producto == null) {
                    producto = new Producto(productId);
                }
                
                // Every numeric column is parsed, so a null or non-numeric value in any of them
                // throws and ends the whole read.
                results.add(new TicketDetail(
                    Integer.parseInt(row[ID]),
                    producto, 
                    Integer.parseInt(row[ID_TICKET]), 
                    Float.parseFloat(row[CANTIDAD]), 
                    Float.parseFloat(row[PRECIO]), 
                    Float.parseFloat(row[SUB_IMPORTE]), 
                    Float.parseFloat(row[IVA]), 
                    Float.parseFloat(row[DESCUENTO]), 
                    Float.parseFloat(row[IEPS]), 
                    row[PRESENTACION], 
                    Float.parseFloat(row[IMPORTE]), 
                    Float.parseFloat(row[CANTIDAD_PRESENTACION])));
            }
        }
        return results;
    }

    @Override
    public final int insert() {
        this.connection = DatabaseConnectionManager.getInstance();
        // Writes this one item from its own fields, with presentacion escaped and quoted, and
        // returns whatever executeStatement returns.
        return this.connection.executeStatement("INSERT INTO " + TABLE_NAME + 
            "\n( id_producto, id_ticket, cantidad, precio, sub_importe, iva, descuento, ieps, presentacion, importe, cantidad_presentacion ) VALUES \n" +
            "( " + this.id_producto + "," + this.id_ticket + ", " + this.cantidad + ", " + 
            (this.precio) + "," + (this.sub_importe) + "," + (this.iva) + "," + (this.descuento) + "," + (this.ieps) + 
            ",'" + escapeSql(this.presentacion) + "'," + (this.importe) + "," + (this.cantidad_presentacion) + " )");
    }

    public final void insertAll(List<TicketDetail> ventas) {
        // An empty list writes nothing, so no INSERT without VALUES tuples is ever sent.
        if (ventas.isEmpty()) {
            return;
        }
        this.connection = DatabaseConnectionManager.getInstance();
        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO detalle_ticket(id_producto, id_ticket, cantidad, precio, sub_importe, iva,descuento,ieps, presentacion, importe,cantidad_presentacion)\nVALUES ");
        ventas.forEach(venta -> {
            // Each item becomes one tuple in column order, with its own ticket id, so one call can
            // write items of several tickets; every tuple ends with ", ".
            builder.append("(").append(venta.producto.getId()).append(", ").append(venta.id_ticket).append(", ").append(venta.cantidad).append(", ").append(venta.precio).append(", ").append(venta.sub_importe).append(", ").append(venta.iva).append(", ").append(venta.descuento).append(", ").append(venta.ieps).append(", '").append(escapeSql(venta.presentacion)).append("', ").append(venta.importe).append(", ").append(venta.cantidad_presentacion).append(" ), ");
        });
        if (builder.length() > 0) {
            // Drops the ", " after the last tuple so the statement ends in " )"; with two items
            // the text ends "... ), ( ... )".
            builder.setLength(builder.length() - 2);
            this.connection.executeStatement(builder.toString());
        }
    }

    // Doubles single quotes so the value stays inside its SQL string literal.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
