/*
 * Represents one line of a purchase: a product, its quantity, unit cost and tax and discount
 * rates, plus the money amounts derived from them and, when flagged, its package contents and
 * expiry lots. Both constructors end in calculateTotals, which overwrites the importe argument
 * with a figure computed from price, quantity and rates. Stored lines come back through
 * loadByCompra, which resolves each product via ProductCache and uses the id constructor; that
 * constructor then queries the package and lot tables for flagged rows. Writes go through insert
 * for one row or insertAll for a single multi-row statement, and neither writes the package or lot
 * children.
 */
package modelo.compra;

import java.util.ArrayList;

import app.cache.ProductCache;
import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;
import modelo.producto.Producto;

public class DetalleCompra extends EntidadBase
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Positions of each column in a row read by loadByCompra's SELECT *, starting with id at 0, so
     * they depend on the table's column order. They run one ahead of the COLUMN_NAMES and
     * getFilaTabla positions, which leave out id.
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
    private int id;                 //id
    private int id_producto;        //id_producto
    private int id_compra;          //id_compra
    private float cantidad;         //cantidad
    private float existencia;       //existencia
    private float precio_compra;    //precio_compra
    private float sub_importe;      //sub_importe
    private float iva;              //iva
    private float descuento;        //descuento
    private float importe;          //importe
    private float ieps;             //ieps
    private float cantidad_presentacion;    //cantidad_presentacion;
    /**
     * When a flag is true, the id constructor fills the matching child list from the database.
     */
    private boolean esPaquete;      //is_paquete;
    private boolean esLoteCaducidad; // is_lote_caducidad
    /**
     * Stays null unless the id constructor loads it for a package row, and getDetallesPaquete
     * returns it as is.
     */
    private ArrayList<DetalleCompraPaquete> listaDetalleCompraPaquete;
    private ArrayList<DetalleCompraLoteCaducidad> listaDetalleCompraLoteCaducidad;
    private static String TABLE_NAME = "detalle_compra";

    /**
     * Returns the 15 stored values in COLUMN_NAMES order without id, with text left unquoted,
     * unlike the array the constructor passes to the base class.
     */
    @Override
    public final Object[] getFilaTabla()
    {
        return new Object[] { this.id_producto, this.id_compra, this.existencia, this.cantidad, this.precio_compra, this.sub_importe, this.iva,
                this.descuento, this.ieps, this.presentacion, this.importe, this.estado, this.cantidad_presentacion, this.esPaquete, this.esLoteCaducidad };
    }

    /**
     * Column list handed to the base class by the id-less constructor; its order must match the
     * value array built there.
     */
    private static String[] COLUMN_NAMES = new String[]
    { "id_producto", "id_compra", "existencia", "cantidad", 
      "precio_compra", "sub_importe", "iva", 
      "descuento", "ieps", "presentacion",
      "importe","estado", 
      "cantidad_presentacion",
      "is_paquete", "is_lote_caducidad"  };

    /**
     * Leaves producto, the package list and every number at their defaults; such an instance can
     * still run loadByCompra.
     */
    public DetalleCompra()
    {
        super( TABLE_NAME );
        this.listaDetalleCompraLoteCaducidad = new ArrayList<DetalleCompraLoteCaducidad>();
    }

    /**
     * Builds a line that is not yet stored. p must be non-null because its id is read first. Text
     * values reach the base class wrapped in quotes with single quotes doubled, while numbers and
     * booleans go as is.
     */
    public DetalleCompra(Producto p, int id_compra, float existencia, float cantidad, float precio_compra, float sub_importe,
            float iva, float descuento, float ieps, String presentacion, float importe, String estado, float cantidad_presentacion, boolean esPaquete, boolean esLoteCaducidad )
    {
        super( TABLE_NAME, COLUMN_NAMES,
                new Object[]
                { p.getId(), id_compra, existencia, cantidad, precio_compra,    //numeric
                        sub_importe, iva, descuento, ieps, "'" + escapeSql(presentacion) + "'", //varchar
                        importe,"'" + escapeSql(estado) + "'",       //numeric  varchar
                        cantidad_presentacion,
                        esPaquete,
                        esLoteCaducidad });
        this.id_producto = p.getId();
        this.producto = p;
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
        this.listaDetalleCompraLoteCaducidad = new ArrayList<DetalleCompraLoteCaducidad>();
        // Discards the importe argument in favour of the computed value and fills the three peso
        // amounts.
        calculateTotals();
    }

    /**
     * Builds a line for a row already in the database; each set flag costs one extra query, keyed
     * on id, against its child table.
     */
    public DetalleCompra(int id, Producto p, int id_compra, float existencia, float cantidad, float precio_compra, float sub_importe,
            float iva, float descuento, float ieps, String presentacion, float importe, String estado, float cantidad_presentacion, boolean esPaquete, boolean esLoteCaducidad )
    {
        super( TABLE_NAME );
        this.id = id;
        this.id_producto = p.getId();
        this.producto = p;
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
        this.listaDetalleCompraLoteCaducidad = new ArrayList<DetalleCompraLoteCaducidad>();
        // Package contents load only for package rows, so otherwise the list stays null; the lot
        // list starts empty either way, and the lot loader skips its query when id is 0.
        if( this.esPaquete )
            this.listaDetalleCompraPaquete = new DetalleCompraPaquete().loadByDetalleCompra( this.id );
        if( this.esLoteCaducidad )
            this.listaDetalleCompraLoteCaducidad = new DetalleCompraLoteCaducidad().loadByDetalleCompra( this.id );

        calculateTotals();
    }

    public final String getPresentacion()
    {
        return presentacion;
    }

    public final void setPresentacion( String presentacion )
    {
        this.presentacion = presentacion;
    }

    public final String getEstado()
    {
        return estado;
    }

    public final int getIdCompra()
    {
        return this.id_compra;
    }

    public final float getCantidad()
    {
        return cantidad;
    }

    /**
     * This and the setters below change only their own field; none calls calculateTotals, so
     * importe and the peso amounts keep their earlier values until set by hand.
     */
    public final void setCantidad(float cantidad)
    {
        this.cantidad = cantidad;
    }

    public final float getPrecioCompra()
    {
        return precio_compra;
    }

    public final void setPrecioCompra(float new_value)
    {
        this.precio_compra = new_value;
    }

    public final float getSubImporte()
    {
        return sub_importe;
    }

    public final void setSubImporte(float new_value)
    {
        this.sub_importe = new_value;
    }

    public final float getIva()
    {
        return iva;
    }

    public final void setIva(float new_value)
    {
        this.iva = new_value;
    }

    public final int getId()
    {
        return this.id;
    }

    public final float getImporte()
    {
        return importe;
    }

    public final void setImporte(float new_value)
    {
        this.importe = new_value;
    }

    public final float getDescuento()
    {
        return this.descuento;
    }

    public final void setDescuento(float new_value)
    {
        this.descuento = new_value;
    }

    public final float getIeps()
    {
        return this.ieps;
    }

    /**
     * Takes a boxed Float, so passing null throws NullPointerException on unboxing.
     */
    public final void setIeps(Float ieps)
    {
        this.ieps = ieps;
    }

    public final float getCantidadPresentacion()
    {
        return this.cantidad_presentacion;
    }

    public final void setCantidadPresentacion(float new_value)
    {
        this.cantidad_presentacion = new_value;
    }

    public final String getComentario() {
        return comentario;
    }

    public final void setComentario(String comentario) {
        this.comentario = comentario;
    }

    /**
     * Reads none of this object's line fields, so an instance from the no-argument constructor can
     * run it. A purchase with no lines gives an empty list, and a malformed numeric cell throws
     * NumberFormatException.
     */
    public final ArrayList<DetalleCompra> loadByCompra( int id_compra )
    {
        ArrayList<DetalleCompra> detalleCompraList = new ArrayList<DetalleCompra>();

        String query = ("SELECT * FROM detalle_compra WHERE id_compra = '" + id_compra + "'");

        db = DatabaseConnectionManager.getInstance();
        ArrayList<String[]> detalleCompraStrings = db.queryRows(query);
        
        detalleCompraStrings.forEach((dc) -> 
        {
            // Asks the cache first; when it yields null, a Producto built from the id alone is
            // used and handed to the cache asynchronously, so every line gets a non-null product.
            Producto producto = ProductCache.getOrLoad(Integer.parseInt(dc[ID_PRODUCTO]), true);
            if( producto == null )
            {
                ProductCache.addAsync(producto=new Producto( Integer.parseInt(dc[ID_PRODUCTO]) ));
            }
            // The id constructor runs once per row, so package and lot lines each add queries. A
            // flag column counts as true only when its text is exactly 1.
            detalleCompraList.add(new DetalleCompra(Integer.parseInt(dc[ID]), producto,
                    Integer.parseInt(dc[ID_COMPRA]), Float.parseFloat(dc[EXISTENCIA_ACTUAL]), Float.parseFloat(dc[CANTIDAD]),
                    Float.parseFloat(dc[PRECIO_COMPRA]), Float.parseFloat(dc[SUB_IMPORTE]), Float.parseFloat(dc[IVA]),
                    Float.parseFloat(dc[DESCUENTO]), Float.parseFloat(dc[IEPS]), dc[PRESENTACION], Float.parseFloat(dc[IMPORTE]),
                    dc[ESTADO], Float.parseFloat(dc[CANTIDAD_PRESENTACION]), dc[IS_PAQUETE].equals("1"), dc[IS_LOTE_CADUCIDAD].equals("1") ));
        });
        
        return detalleCompraList;
    }

    public final boolean isPaquete()
    {
        return this.esPaquete;
    }

    public final ArrayList<DetalleCompraPaquete> getDetallesPaquete()
    {
        return this.listaDetalleCompraPaquete;
    }

    public final void setId(int new_id)
    {
        this.id = new_id;
    }

    public final void setEsPaquete(boolean new_value)
    {
        this.esPaquete = new_value;
    }

    /**
     * Writes one row without id and returns whatever executeStatement returns; this object's id
     * field is not updated. Booleans are written as the words true and false.
     */
    @Override
    public int insert()
    {
        db = DatabaseConnectionManager.getInstance();
        String query = "INSERT INTO "
                + TABLE_NAME
                + "\n( id_producto, id_compra, existencia, cantidad, precio_compra, sub_importe, iva, descuento, ieps, presentacion, importe, estado, cantidad_presentacion, is_paquete, is_lote_caducidad ) VALUES \n"
                + "( " + this.id_producto + "," + this.id_compra + ", " + this.existencia + ", " + this.cantidad + ", " + this.precio_compra + ","
                + this.sub_importe + "," + this.iva + "," + this.descuento + "," + this.ieps + "," + "'" + escapeSql(this.presentacion) + "'," + this.importe
                + "," + "'" + escapeSql(this.estado) + "'," + cantidad_presentacion
                + "," + esPaquete
                + "," + esLoteCaducidad 
                + " )";

        return db.executeStatement( query );
    }

    /**
     * Sends every line in a single INSERT, one parenthesised tuple per element in list order. An
     * empty list sends nothing and a null list throws NullPointerException. Ids are not read back.
     */
    public static void insertAll(ArrayList<DetalleCompra> detalleCompraList)
    {
        if (!detalleCompraList.isEmpty())
        {
            DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
            
            StringBuilder query = new StringBuilder();
            
            query.append("INSERT INTO ").append(TABLE_NAME)
                 .append("\n( id_producto, id_compra, existencia, cantidad, precio_compra, ")
                 .append("sub_importe, iva, descuento, ieps, presentacion, importe, estado, cantidad_presentacion, is_paquete, is_lote_caducidad ) VALUES \n");

            for (int i = 0; i < detalleCompraList.size(); i++)
            {
                DetalleCompra dc = detalleCompraList.get(i);
                query.append("( ").append(dc.id_producto).append(",").append(dc.id_compra).append(", ").append(dc.existencia).append(", ")
                     .append(dc.cantidad).append(", ").append(dc.precio_compra).append(",").append(dc.sub_importe).append(",").append(dc.iva)
                     .append(",").append(dc.descuento).append(",").append(dc.ieps).append(",'").append(escapeSql(dc.presentacion)).append("',")
                     .append(dc.importe).append(",'").append(escapeSql(dc.estado)).append("',").append(dc.cantidad_presentacion)
                     .append(",").append(dc.esPaquete)
                     .append(",").append(dc.esLoteCaducidad)
                     .append(" )");

                // Separates tuples with commas but puts none after the last, so three lines get
                // two separators.
                if (i < detalleCompraList.size() - 1)
                {
                    query.append(",\n");
                }
            }
            db.executeStatement(query.toString());
        }
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value)
    {
        // A null value stays null, and concatenating it between quotes writes the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * A null argument becomes an empty list, so the lot list stays non-null.
     */
    public final void setLotesCaducidad(ArrayList<DetalleCompraLoteCaducidad> lotecaducidad )
    {
        this.listaDetalleCompraLoteCaducidad = (lotecaducidad==null?new ArrayList<DetalleCompraLoteCaducidad>():lotecaducidad);
    }
    
    public final ArrayList<DetalleCompraLoteCaducidad> getLotesCaducidad()
    {
        if( this.listaDetalleCompraLoteCaducidad == null )
            this.listaDetalleCompraLoteCaducidad = new ArrayList<DetalleCompraLoteCaducidad>();
        return this.listaDetalleCompraLoteCaducidad;
    }

    /**
     * Peso amounts filled by calculateTotals. They are package-visible and have setters, so a
     * later assignment replaces the computed figure.
     */
    float descuentoPesos;
    float ivaPesos;
    float iepsPesos;

    public final float getDescuentoPesos()
    {
        return descuentoPesos;
    }

    public final void setDescuentoPesos(float descuentoPesos)
    {
        this.descuentoPesos = descuentoPesos;
    }

    public final float getIvaPesos()
    {
        return ivaPesos;
    }

    public final void setIvaPesos(float ivaPesos)
    {
        this.ivaPesos = ivaPesos;
    }

    public final float getIepsPesos()
    {
        return iepsPesos;
    }

    public final void setIepsPesos(float iepsPesos)
    {
        this.iepsPesos = iepsPesos;
    }
    
    /**
     * Applies the rates as fractions in a fixed order: the discount on the gross subtotal, IEPS on
     * the discounted amount, then IVA on the discounted amount plus IEPS. For example, price 10,
     * quantity 3, descuento 0.1, ieps 0.08 and iva 0.16 give subtotal 30, discount 3, IEPS 2.16,
     * IVA 4.6656 and importe 33.8256. sub_importe is left untouched.
     */
    private void calculateTotals()
    {
        float subTotal = this.precio_compra * this.cantidad;
        this.descuentoPesos = subTotal * this.descuento;
        this.iepsPesos = (subTotal - this.descuentoPesos ) * this.ieps;
        this.ivaPesos = (subTotal - this.descuentoPesos + this.iepsPesos) * this.iva;
        
        this.importe = (subTotal - this.descuentoPesos) + this.iepsPesos + this.ivaPesos ;
    }

    // ---- Other names the callers use ----
    public final Producto getProducto() { return producto; }
    /**
     * These alternate names delegate to the methods above and keep their null handling: getLotes
     * never returns null, while getPaquetes can.
     */
    public final ArrayList<DetalleCompraLoteCaducidad> getLotes() { return getLotesCaducidad(); }
    public final void setLotes(ArrayList<DetalleCompraLoteCaducidad> lotes) { setLotesCaducidad(lotes); }
    public final void setPaquete(boolean paquete) { setEsPaquete(paquete); }
    public final ArrayList<DetalleCompraPaquete> getPaquetes() { return getDetallesPaquete(); }
}
