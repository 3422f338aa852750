/*
 * Models one row of detalle_venta_envase: for a sale and a product, a total count of containers,
 * how many were received and how many are pending, plus two timestamps. The insert-time
 * constructor hands column names and pre-quoted SQL literals to EntidadBase. insert() and update()
 * build their own statements through DatabaseConnectionManager and quote text with escapeSql.
 * findByIdVenta reads rows through the inherited findByColumn, resolves each product through
 * ProductCache and rebuilds each object with the full constructor, using the static position
 * constants to index the row.
 */
package modelo.ventas;

import api.AppUtils;

import app.cache.ProductCache;
import conexion.DatabaseConnectionManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import modelo.EntidadBase;
import modelo.producto.Producto;

public final class DetalleVentaEnvase extends EntidadBase implements Serializable{
    
    /**
     * Positions of each column in a row returned by findByColumn, read by findByIdVenta; they are
     * mutable statics, so changing one changes how every later row is parsed.
     */
    public static int ID = 0;
    public static int ID_VENTA = 1;
    public static int ID_PRODUCTO = 2;
    public static int PRESENTACION = 3;
    public static int TOTAL = 4;
    public static int RECIBIDO = 5;
    public static int PENDIENTE = 6;
    public static int FECHA_ACTUALIZADO = 7;
    public static int FECHA_CREADO = 8;
    
    
    private int id;
    private int id_venta;
    private int id_producto;
    private String presentacion;
    private int total;
    private int recibido;
    private int pendiente;
    private String fecha_actualizado;
    private String fecha_creado;
    private ArrayList<DetalleVentaEnvase> listaDetalleVentaEnvases = new ArrayList<>();
    private Producto producto;
    
    private static String TABLE_NAME = "detalle_venta_envase";
    /**
     * Omits id, so its eight entries line up with the eight values the insert-time constructor
     * passes to the base class.
     */
    private static String COLUMN_NAMES[] = {"id_venta","id_producto",
    "presentacion","total","recibido","pendiente" ,"fecha_actualizado",
    "fecha_creado"};
    
    
    /**
     * Builds a row that is not yet stored: text values are escaped and wrapped in single quotes
     * here, and both timestamps take the current time from AppUtils.getFechaActual. producto must
     * be non-null because its id is read at once; id stays 0 until setId is called.
     */
    public DetalleVentaEnvase(int id_venta, Producto producto, String presentacion, int total,int recibido,int pendiente){
        super(TABLE_NAME,COLUMN_NAMES,new Object[]{
         id_venta,producto.getId(), "'"+escapeSql(presentacion)+"'",total,recibido,pendiente, "'"+AppUtils.getFechaActual()+"'", "'"+AppUtils.getFechaActual()+"'"});
        
        this.id_venta = id_venta;
        this.producto = producto;
        this.id_producto = producto.getId();
        this.presentacion = presentacion;
        this.total = total;
        this.recibido = recibido;
        this.pendiente = pendiente;
        this.fecha_actualizado = AppUtils.getFechaActual();
        this.fecha_creado = AppUtils.getFechaActual();
    }
    /**
     * Rebuilds a stored row, as findByIdVenta does, keeping the given id and timestamps; only the
     * table name reaches the base class.
     */
    public DetalleVentaEnvase(int id,int id_venta, Producto producto, String presentacion, int total,int recibido,int pendiente,String fecha_actualizado,String fecha_creado){
        super(TABLE_NAME);
        this.id = id;
        this.id_venta = id_venta;
        this.producto = producto;
        this.id_producto = producto.getId();
        this.presentacion = presentacion;
        this.total = total;
        this.recibido = recibido;
        this.pendiente = pendiente;
        this.fecha_actualizado = fecha_actualizado;
        this.fecha_creado = fecha_creado;
       
    }
    public DetalleVentaEnvase(){
        super(TABLE_NAME);
    }
    
    
    
    @Override
    public Object[] getFilaTabla(){
            return new Object[]{this.id_venta,this.id_producto, 
            this.presentacion, this.total, this.recibido, this.pendiente, this.fecha_actualizado, 
            this.fecha_creado};
    }

    public int getIdVenta() {
        return id_venta;
    }

    public int getIdProducto() {
        return id_producto;
    }

    public String getPresentacion() {
        return presentacion;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Leaves pendiente as it was; call setRecibido afterwards to bring pendiente back in line with
     * the new total.
     */
    public void setTotal(int total) {
        this.total = total;
    }

    public int getRecibido() {
        return recibido;
    }

    /**
     * Keeps pendiente derived from the two counts: with total 10 and recibido 4, pendiente becomes
     * 6.
     */
    public void setRecibido(int recibido) {
        this.recibido = recibido;
        this.pendiente = total - recibido;
    }

    public int getPendiente() {
        return pendiente;
    }

    public void setPendiente(int pendiente) {
        this.pendiente = pendiente;
    }

    public String getFechaActualizado() {
        return fecha_actualizado;
    }

    public String getFechaCreado() {
        return fecha_creado;
    }

    public Producto getProducto() {
        return producto;
    }

    public int getId() {
        return id;
    }

    @Override
    public int insert() {
        
       connection  = DatabaseConnectionManager.getInstance();
       // Returns whatever executeStatement reports for the statement; numbers are written unquoted
       // and the three text columns go through escapeSql.
       return connection.executeStatement("INSERT INTO "+DetalleVentaEnvase.TABLE_NAME+""
                + "\n( id_venta, id_producto, presentacion, total, recibido, pendiente , fecha_actualizado, fecha_creado) VALUES "
                + "\n( "+this.id_venta+","+this.id_producto+", '"+
                escapeSql(this.presentacion)+"',"+this.total + ","+this.recibido+","+""
                        + this.pendiente+ ",'"+escapeSql(this.fecha_actualizado)+"','"+escapeSql(this.fecha_creado)+"' )");
    }

    @Override
    public void update() {
         
       connection  = DatabaseConnectionManager.getInstance();
       // Matches the row by id, so id must have been set by the loading constructor or by setId;
       // fecha_actualizado is written with the current time rather than with the field's value.
       connection.executeStatement("UPDATE "+DetalleVentaEnvase.TABLE_NAME+" SET"
                + "\nid_venta = "+this.id_venta+","
                + "\nid_producto = "+this.id_producto+","
                + "\npresentacion = '"+escapeSql(this.presentacion)+"',"
                + "\ntotal = " +this.total + ","
                + "\nrecibido = "+this.recibido+","
                + "\npendiente = "+ this.pendiente+ ","
                + "\nfecha_actualizado = '"+AppUtils.getFechaActual()+"'"
                 + "\n WHERE id="+this.id);
    }

    // doubles single quotes so the value stays inside its SQL literal
    private static String escapeSql(String s) {
        // A null value becomes an empty string, so a null presentacion is stored as an empty text
        // literal.
        if (s == null) {
            return "";
        }
        return s.replace("'", "''");
    }

    public List<DetalleVentaEnvase> findByIdVenta(int id){
        List<DetalleVentaEnvase> listResult = new ArrayList();
        for (String[] rows : findByColumn("id_venta", String.valueOf(id)) ) {
            Producto producto;
            // Asks the cache for the product and allows a load; on null, a Producto holding only
            // the id is created and registered asynchronously, so each row still gets a non-null
            // product.
            if((producto = ProductCache.getOrLoad(Integer.parseInt(rows[ID_PRODUCTO]), true))== null)
                ProductCache.addAsync(producto = new Producto(Integer.parseInt(rows[ID_PRODUCTO])));
            
            listResult.add(new DetalleVentaEnvase(AppUtils.toInt(rows[ID]), AppUtils.toInt(rows[ID_VENTA]), 
            producto, rows[PRESENTACION],AppUtils.toInt(rows[TOTAL]),AppUtils.toInt(rows[RECIBIDO]),AppUtils.toInt(rows[PENDIENTE]),rows[FECHA_ACTUALIZADO],rows[FECHA_CREADO]));
        }
        return listResult;
    }

    public void setId(int id) {
        this.id = id;
    }
    
  
    
}
