/*
 * Maps rows of the ticket_nota_credito table to credit-note lines and back. findByTicket reads
 * every line of one ticket, loads the referenced products in a single batch and rebuilds each line
 * through the private constructor, while insertAll writes a list of lines in one multi-row INSERT.
 * toSaleItem recomputes the total from price, quantity, discount, IEPS and IVA and turns the line
 * into a DetalleNotaCredito. Column order is shared by COLUMN_NAMES, getFilaTabla, the insertAll
 * statement and the index constants, so all four must change together.
 */
package modelo.notacredito;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;
import modelo.compra.DetalleNotaCredito;
import modelo.producto.Producto;

public final class CreditNoteLine extends EntidadBase {

    /**
     * Positions of each column in a row returned by SELECT * on this table: the id comes first,
     * then the columns in COLUMN_NAMES order, so each value here is one more than that column's
     * place in the array.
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

    private Producto producto;
    private int id_producto, id_ticket;
    
    private float existencia, cantidad, precio_compra, sub_importe, iva;
    /**
     * cantidad_presentacion starts at 1, and presentacion and estado at PIEZA and PENDIENTE, so an
     * instance made with the no-argument constructor holds these defaults.
     */
    private float descuento, importe, ieps, cantidad_presentacion = 1f;
    private String presentacion = "PIEZA", estado = "PENDIENTE";
    private boolean esPaquete, esLoteCaducidad;
    private int id;

    private static final String TABLE_NAME = "ticket_nota_credito";
    /**
     * Column list for inserts, without the id; it matches the value order in the public
     * constructor's array and in getFilaTabla.
     */
    private static final String[] COLUMN_NAMES = {"id_producto", "id_ticket", "existencia", "cantidad", "precio_compra", "sub_importe", "iva", "descuento", "ieps", "presentacion", "importe", "estado","cantidad_presentacion", "is_paquete", "is_lote_caducidad"};
    
    public CreditNoteLine() {
        super(TABLE_NAME);
    }

    // Los indicadores de paquete y lote de caducidad siempre se guardan en false
    public CreditNoteLine(Producto producto, int id_ticket, float existencia, float cantidad, float precio_compra, float sub_importe, float iva, float descuento, float ieps, String presentacion, float importe, String estado,float cantidad_presentacion, boolean esPaquete, boolean esLoteCaducidad) {
        // Text values are escaped and wrapped in single quotes because they go into the array as
        // SQL literals, while numbers go in bare.
        super(TABLE_NAME, COLUMN_NAMES, new Object[]{producto.getId(), id_ticket, existencia, cantidad, precio_compra, sub_importe, iva, descuento, ieps, "'" + AppUtils.escaparSql(presentacion) + "'", importe, "'" + AppUtils.escaparSql(estado) + "'", cantidad_presentacion, false, false});
        this.id_producto = producto.getId();
        this.producto = producto;
        this.id_ticket = id_ticket;
        this.existencia = existencia;
        this.cantidad = cantidad;
        this.precio_compra = precio_compra;
        this.sub_importe = sub_importe;
        this.iva = iva;
        this.descuento = descuento;
        this.ieps = ieps;
        this.presentacion = presentacion;
        this.importe = importe;
        this.estado = estado;
        this.cantidad_presentacion = cantidad_presentacion;
        this.esPaquete=false;
        this.esLoteCaducidad = false;
    }

    /**
     * Rebuilds a stored line: unlike the public constructor it keeps the id and the stored package
     * and expiry-lot flags, and gives the base class only the table name. findByTicket is its only
     * caller.
     */
    private CreditNoteLine(int id, Producto producto, int id_ticket, float existencia, float cantidad, float precio_compra, float sub_importe, float iva, float descuento, float ieps, String presentacion, float importe, String estado,float cantidad_presentacion, boolean esPaquete, boolean esLoteCaducidad) {
        super(TABLE_NAME);
        this.id = id;
        this.id_producto = producto.getId();
        this.producto = producto;
        this.id_ticket = id_ticket;
        this.existencia = existencia;
        this.cantidad = cantidad;
        this.precio_compra = precio_compra;
        this.sub_importe = sub_importe;
        this.iva = iva;
        this.descuento = descuento;
        this.ieps = ieps;
        this.presentacion = presentacion;
        this.importe = importe;
        this.estado = estado;
        this.cantidad_presentacion = cantidad_presentacion;
        this.esPaquete=esPaquete;
        this.esLoteCaducidad = esLoteCaducidad;
    }

    @Override
    public Object[] getFilaTabla() {
        // Same order and quoting as the constructor's array, but both flags come from the fields,
        // so a line loaded by findByTicket reports its stored values.
        return new Object[]{id_producto, id_ticket, existencia, cantidad, precio_compra, sub_importe, iva, descuento, ieps, "'" + AppUtils.escaparSql(presentacion) + "'", importe, "'" + AppUtils.escaparSql(estado) + "'", cantidad_presentacion,esPaquete, esLoteCaducidad};
    }

    public ArrayList<CreditNoteLine> findByTicket(int idTicket) {
        // Lines come back in the order of the query rows; an empty result returns an empty list
        // before any product lookup.
        var sql = "SELECT * FROM " + TABLE_NAME + " WHERE id_ticket = '" + idTicket + "'";
        dbConexion = DatabaseConnectionManager.getInstance();
        ArrayList<CreditNoteLine> detalleNota = new ArrayList<>();
        ArrayList<String[]> filasDetalle = dbConexion.queryRows(sql);
        if (filasDetalle.isEmpty()) {
            return detalleNota;
        }
        Map<Integer, Float> mapProductosId = new HashMap<>();
        // Using product ids as map keys collapses repeats, so a product on three lines is
        // requested once; every key is paired with 1f.
        filasDetalle.forEach(fila -> mapProductosId.put(Integer.parseInt(fila[ID_PRODUCTO]), 1f));
        List<Producto> productos = new Producto().buscarPorIds(mapProductosId);
        Map<Integer, Producto> mapProductos = new HashMap<>();
        productos.forEach(producto -> mapProductos.put(producto.getId(), producto));
        filasDetalle.forEach((String[] fila) -> {
            var id_producto = Integer.parseInt(fila[ID_PRODUCTO]);
            Producto producto = mapProductos.get(id_producto);
            // A product missing from the batch result still yields a line, built with a Producto
            // made from the id alone.
            if (producto == null) {
                producto = new Producto(id_producto);
            }
            // Only the text "1" counts as true for the two flags; any other stored value reads as
            // false.
            detalleNota.add(new CreditNoteLine(
                    Integer.parseInt(fila[ID]),
                    producto,
                    Integer.parseInt(fila[ID_TICKET]),
                    Float.parseFloat(fila[EXISTENCIA]),
                    Float.parseFloat(fila[CANTIDAD]),
                    Float.parseFloat(fila[PRECIO_COMPRA]),
                    Float.parseFloat(fila[SUB_IMPORTE]),
                    Float.parseFloat(fila[IVA]),
                    Float.parseFloat(fila[DESCUENTO]),
                    Float.parseFloat(fila[IEPS]),
                    fila[PRESENTACION],
                    Float.parseFloat(fila[IMPORTE]),
                    fila[ESTADO],
                    Float.parseFloat(fila[CANTIDAD_PRESENTACION]),
                    "1".equals(fila[IS_PAQUETE]),
                    "1".equals(fila[IS_LOTE_CADUCIDAD])
            ));
        });
        return detalleNota;
    }

    /**
     * Writes every given line in one INSERT; an empty list returns before a connection is taken.
     * Each entry must carry a Producto, since the product id is read from it and not from
     * id_producto.
     */
    public void insertAll(List<CreditNoteLine> detalles) {
        if (detalles.isEmpty()) {
            return;
        }
        dbConexion = DatabaseConnectionManager.getInstance();
        StringBuilder b = new StringBuilder();
        b.append("INSERT INTO ").append(TABLE_NAME).append("(id_producto, id_ticket, existencia, cantidad, precio_compra, sub_importe, iva, descuento, ieps, presentacion, importe, estado, cantidad_presentacion, is_paquete, is_lote_caducidad)\nVALUES ");
        detalles.forEach((detalle) -> {
            // Each tuple ends in "), ", so two lines give VALUES (...), (...), with a trailing
            // comma and space.
            b.append("(")
                    .append(detalle.producto.getId()).append(", ")
                    .append(detalle.id_ticket).append(", ")
                    .append(detalle.existencia).append(", ")
                    .append(detalle.cantidad).append(", ")
                    .append(detalle.precio_compra).append(", ")
                    .append(detalle.sub_importe).append(", ")
                    .append(detalle.iva).append(", ")
                    .append(detalle.descuento).append(", ")
                    .append(detalle.ieps).append(", '")
                    .append(AppUtils.escaparSql(detalle.presentacion)).append("', ")
                    .append(detalle.importe).append(", '")
                    .append(AppUtils.escaparSql(detalle.estado)).append("', ")
                    .append(detalle.cantidad_presentacion).append(", ")
                    .append(detalle.esPaquete? 1:0).append(", ")
                    .append(detalle.esLoteCaducidad ? 1 : 0).append(" ")
                    .append("), ");
        });

        // Dropping two characters removes the comma and space after the last tuple; the flags were
        // written as 1 or 0, which findByTicket reads back by comparing with "1".
        if (b.length() > 0) {
            b.setLength(b.length() - 2); // Remover última coma
            dbConexion.executeStatement(b.toString());
        }
    }

    public DetalleNotaCredito toSaleItem() {
        // Rates are applied in turn as fractions: discount on the base, then IEPS on the
        // discounted amount, then IVA on that. For price 10, quantity 2, discount 0.1, IEPS 0.08
        // and IVA 0.16: 20, then 18, then 19.44, then 22.5504.
        var importeSinIeps = (precio_compra * cantidad);
        var importeSinDescuento = importeSinIeps - (importeSinIeps * descuento);
        var importeConIeps = importeSinDescuento + (importeSinDescuento * ieps);        
        var importeTot = importeConIeps + (importeConIeps * iva);
        // The new detail gets ticket id 0 and the pre-discount base as its sub-amount; this line's
        // stored sub_importe and importe are not used.
        return new DetalleNotaCredito(producto, 0, existencia, cantidad, precio_compra, importeSinIeps, iva, descuento, ieps, presentacion, importeTot, estado, cantidad_presentacion,esPaquete, esLoteCaducidad);
    }

    public Producto getProducto() {
        return producto;        
    }

    public float getExistencia() {
        return existencia;
    }

    public float getCantidad() {
        return cantidad;
    }

    public float getPrecioCompra() {
        return precio_compra;
    }

    public float getSubImporte() {
        return sub_importe;
    }

    public float getIva() {
        return iva;
    }

    public float getDescuento() {
        return descuento;
    }

    public float getIeps() {
        return ieps;
    }

    public String getPresentacion() {
        return presentacion;
    }

    public float getImporte() {
        return importe;
    }

    public String getEstado() {
        return estado;
    }

    public float getCantidadPresentacion() {
        return cantidad_presentacion;
    }

    public boolean isPaquete() {
        return esPaquete;
    }
    public boolean isLoteCaducidad() {
        return esLoteCaducidad;
    }
    
    

    /**
     * Same result as toSaleItem.
     */
    public DetalleNotaCredito convertDetalle() { return toSaleItem(); }
}
