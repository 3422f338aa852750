/*
 * Represents one line of a purchase credit note kept in the compra_nota_credito table. Each line
 * holds a product, quantities, price, tax and discount rates, a presentation, and flags for
 * package and lot/expiry tracking. The first constructor hands column values to EntidadBase for a
 * line not yet stored. The second rebuilds a stored line from its id and, when flagged, loads its
 * package and lot lists. listarPorCompra turns each row of a purchase into an object through the
 * second constructor, and insert writes one row with concatenated SQL. Both constructors end in
 * calcularImportes, which derives the peso amounts and importe.
 */
package modelo.compra;

import java.util.ArrayList;

import app.cache.ProductCache;
import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;
import modelo.producto.Producto;

public class DetalleNotaCredito extends EntidadBase {

    /**
     * Positions inside a String[] row read by listarPorCompra's SELECT *. The id sits at 0,
     * followed by the fifteen columns in COLUMN_NAMES order, so the parsing depends on the table
     * returning its columns in that order.
     */
    public static int ID = 0;
    public static int ID_PRODUCTO = 1;
    public static int ID_COMPRA = 2;
    public static int EXISTENCIA_ACTUAL = 3;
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
    private String presentacion;
    private String estado;
    private String comentario = "";
    private int id, id_producto, id_compra;
    private float cantidad, existencia, precio_compra, sub_importe,
            iva, descuento, importe, ieps, cantidad_presentacion;
    private boolean esPaquete, esLoteCaducidad;
    private ArrayList<DetalleCompraPaquete> listaDetalleCompraPaquete;
    private ArrayList<DetalleCompraLoteCaducidad> listaDetalleCompraLoteCaducidad;

    private static String TABLE_NAME = "compra_nota_credito";
    /**
     * Same order as the value array passed to the base class in the first constructor and as
     * getFilaTabla; the id column is not among them.
     */
    private static String[] COLUMN_NAMES = new String[]{"id_producto",
        "id_compra", "existencia", "cantidad", "precio_compra", "sub_importe", "iva", "descuento", "ieps", "presentacion", "importe", "estado", "cantidad_presentacion", "is_paquete", "is_lote_caducidad"};

    /**
     * Peso amounts filled by calcularImportes from the rates; their setters overwrite them without
     * touching the rates or importe.
     */
    float descuentoPesos, ivaPesos, iepsPesos;

    public DetalleNotaCredito() {
        super(TABLE_NAME);
    }

    /**
     * Builds a line not yet saved, so the id stays 0. presentacion and estado reach the base class
     * escaped and wrapped in single quotes, while numbers and booleans go as they are.
     * calcularImportes runs last and replaces the importe argument in the field with the derived
     * amount.
     */
    public DetalleNotaCredito(Producto producto, int id_compra, float existencia, float cantidad, float precio_compra, float sub_importe, float iva, float descuento, float ieps, String presentacion, float importe, String estado,
            float cantidad_presentacion, boolean esPaquete, boolean esLoteCaducidad) {
        super(TABLE_NAME, COLUMN_NAMES,
                new Object[]{producto.getId(), id_compra, existencia, cantidad,
                    precio_compra, sub_importe, iva, descuento, ieps, "'" + escaparSql(presentacion) + "'", importe, "'" + escaparSql(estado) + "'", cantidad_presentacion, esPaquete, esLoteCaducidad});
        this.id_producto = producto.getId();
        this.producto = producto;
        this.id_compra = id_compra;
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
        this.esPaquete = esPaquete;
        this.esLoteCaducidad = esLoteCaducidad;

        this.calcularImportes();
    }

    /**
     * Rebuilds a stored line from its id. When esPaquete or esLoteCaducidad is true, it loads the
     * package or lot entries keyed by this id; otherwise that list stays null.
     */
    public DetalleNotaCredito(int id, Producto producto, int id_compra, float existencia, float cantidad, float precio_compra, float sub_importe, float iva, float descuento, float ieps, String presentacion, float importe, String estado,
            float cantidad_presentacion, boolean esPaquete, boolean esLoteCaducidad) {
        super(TABLE_NAME);

        this.id = id;
        this.id_producto = producto.getId();
        this.producto = producto;
        this.id_compra = id_compra;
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
        this.esPaquete = esPaquete;
        this.esLoteCaducidad = esLoteCaducidad;

        if (esPaquete) {
            listaDetalleCompraPaquete = new DetalleCompraPaquete().loadByDetalleCompra(id);
        }
        if (esLoteCaducidad) {
            listaDetalleCompraLoteCaducidad = new DetalleCompraLoteCaducidad().loadByDetalleCompra(id);
        }

        // Replaces the importe read from storage with the value derived from price, quantity and
        // rates.
        this.calcularImportes();
    }

    @Override
    public Object[] getFilaTabla() {
        // Values in COLUMN_NAMES order without the id; here presentacion and estado appear
        // unquoted.
        return new Object[]{
            id_producto, id_compra, existencia, cantidad, precio_compra, sub_importe, iva, descuento, ieps, presentacion, importe, estado, cantidad_presentacion, esPaquete, esLoteCaducidad
        };
    }

    public Producto getProducto() {
        return producto;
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

    public int getIdCompra() {
        return id_compra;
    }

    public float getCantidad() {
        return cantidad;
    }

    /**
     * Setting quantity, price or any rate does not rerun calcularImportes, so the peso amounts and
     * importe keep their earlier values.
     */
    public void setCantidad(float cantidad) {
        this.cantidad = cantidad;
    }

    public float getPrecioCompra() {
        return precio_compra;
    }

    public void setPrecioCompra(float precio_compra) {
        this.precio_compra = precio_compra;
    }

    public float getSubImporte() {
        return sub_importe;
    }

    public void setSubImporte(float sub_importe) {
        this.sub_importe = sub_importe;
    }

    public float getIva() {
        return iva;
    }

    public void setIva(float iva) {
        this.iva = iva;
    }

    public int getId() {
        return id;
    }

    public float getImporte() {
        return importe;
    }

    public void setImporte(float importe) {
        this.importe = importe;
    }

    public float getDescuento() {
        return descuento;
    }

    public void setDescuento(float descuento) {
        this.descuento = descuento;
    }

    public float getIeps() {
        return ieps;
    }

    /**
     * Takes a boxed Float; a null argument throws NullPointerException when unboxed into the float
     * field.
     */
    public void setIeps(Float valor) {
        this.ieps = valor;
    }

    public float getCantidadPresentacion() {
        return cantidad_presentacion;
    }

    public void setCantidadPresentacion(float cantidad_presentacion) {
        this.cantidad_presentacion = cantidad_presentacion;
    }

    /**
     * The id goes into the SQL inside quotes. Each product comes from ProductCache; when that
     * yields null, a Producto built from the id alone is used and queued into the cache. A
     * malformed numeric field throws while parsing and ends the whole listing.
     */
    public final ArrayList<DetalleNotaCredito> listarPorCompra(int idCompra) {
        final String sql = "SELECT * FROM " + TABLE_NAME + " WHERE id_compra = '" + idCompra + "'";
        conexion = DatabaseConnectionManager.getInstance();
        final ArrayList<DetalleNotaCredito> lista = new ArrayList<>();
        final ArrayList<String[]> filas = conexion.queryRows(sql);
        filas.forEach((fila) -> {
            Producto productoActual = ProductCache.getOrLoad(Integer.parseInt(fila[ID_PRODUCTO]), true);
            if (productoActual == null) {
                productoActual = new Producto(Integer.parseInt(fila[ID_PRODUCTO]));
                ProductCache.addAsync(productoActual);
            }
            // A flag counts as true only when its text is exactly "1", so "0", "true" or anything
            // else reads as false.
            lista.add(new DetalleNotaCredito(
                    Integer.parseInt(fila[ID]),
                    productoActual,
                    Integer.parseInt(fila[ID_COMPRA]),
                    Float.parseFloat(fila[EXISTENCIA_ACTUAL]),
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
                    fila[IS_PAQUETE].equals("1"),
                    fila[IS_LOTE_CADUCIDAD].equals("1")));
        });
        return lista;
    }

    public boolean esPaquete() {
        return esPaquete;
    }

    @Override
    public int insert() {
        // Text goes through escaparSql inside single quotes, floats use Java's string form, and
        // booleans become the words true or false. importe is the value calcularImportes derived
        // unless setImporte changed it. The id column is not written, and the method returns
        // whatever executeStatement returns.
        conexion = DatabaseConnectionManager.getInstance();
        return conexion.executeStatement("INSERT INTO " + this.TABLE_NAME + "\n( id_producto, id_compra, existencia, cantidad, precio_compra, sub_importe, iva, descuento, ieps, presentacion, importe, estado, cantidad_presentacion, is_paquete, is_lote_caducidad ) VALUES \n( "
                + id_producto + "," + id_compra + ", " + existencia + ", " + cantidad + ", " + precio_compra + ","
                + sub_importe + "," + iva + "," + descuento
                + "," + ieps + ",'" + escaparSql(presentacion) + "',"
                + importe + ",'" + escaparSql(estado) + "'," + cantidad_presentacion + "," + esPaquete + "," + esLoteCaducidad + " )");
    }

    // Duplica las comillas simples para que el texto no cierre el literal SQL
    private static String escaparSql(String valor) {
        // A null value passes through as null.
        return valor == null ? null : valor.replace("'", "''");
    }

    public void setListaDetalleCompraLoteCaducidad(ArrayList<DetalleCompraLoteCaducidad> listaDetalleCompraLoteCaducidad) {
        this.listaDetalleCompraLoteCaducidad = listaDetalleCompraLoteCaducidad;
    }

    public ArrayList<DetalleCompraLoteCaducidad> getListaDetalleCompraLoteCaducidad() {
        return listaDetalleCompraLoteCaducidad;
    }

    public float getDescuentoPesos() {
        return descuentoPesos;
    }

    public void setDescuentoPesos(float descuentoPesos) {
        this.descuentoPesos = descuentoPesos;
    }

    public float getIvaPesos() {
        return ivaPesos;
    }

    public void setIvaPesos(float ivaPesos) {
        this.ivaPesos = ivaPesos;
    }

    public float getIepsPesos() {
        return iepsPesos;
    }

    public void setIepsPesos(float iepsPesos) {
        this.iepsPesos = iepsPesos;
    }

    /**
     * Rates are fractions. The discount comes off the subtotal first, IEPS applies to the
     * discounted amount, and IVA applies to the discounted amount plus IEPS. Example: price 10 and
     * quantity 3 give subtotal 30. A discount of 0.1 gives 3. IEPS of 0.08 on 27 gives 2.16. IVA
     * of 0.16 on 29.16 gives 4.6656. importe is 27 + 2.16 + 4.6656 = 33.8256.
     */
    private void calcularImportes() {
        float subtotal = this.precio_compra * this.cantidad;
        this.descuentoPesos = subtotal * this.descuento;
        this.iepsPesos = (subtotal - this.descuentoPesos) * this.ieps;
        this.ivaPesos = (subtotal - this.descuentoPesos + this.iepsPesos) * this.iva;
        this.importe = subtotal - this.descuentoPesos + this.iepsPesos + this.ivaPesos;
    }

    // ---- Members the callers use ----
    public void setId(int id) { this.id = id; }
    /**
     * isPaquete returns the same flag as esPaquete(). setLotes replaces the same list as
     * setListaDetalleCompraLoteCaducidad.
     */
    public boolean isPaquete() { return esPaquete; }
    public void setLotes(ArrayList<DetalleCompraLoteCaducidad> lotes) { this.listaDetalleCompraLoteCaducidad = lotes; }
}
