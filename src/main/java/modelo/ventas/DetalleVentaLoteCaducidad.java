/*
 * Models how a sale detail line is split across lots and expiry dates, with the quantity taken
 * from each lot and the stock left after it. Rows have no id of their own: update() locates a row
 * by the sale detail id plus lote and fecha_caducidad, and findByIdDetalleVenta rebuilds objects
 * from findByColumn results. insert() writes one row and insertBatch writes a whole list in a
 * single statement; both quote text with escapeSql.
 */
package modelo.ventas;

import conexion.DatabaseConnectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import modelo.EntidadBase;

public final class DetalleVentaLoteCaducidad extends EntidadBase implements Cloneable{    
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Positions of each column in a row read through findByColumn; findByIdDetalleVenta uses the
     * same positions as literal numbers.
     */
    public static final int ID_DETALLE_VENTA = 0;
    public static final int LOTE = 1;
    public static final int FECHA_CADUCIDAD = 2;
    public static final int EXISTENCIA_FINAL = 3;
    public static final int CANTIDAD = 4;
    public DetalleVentaLoteCaducidad() {
        
        super(TABLE_NAME);
    }
    
    
    /* atributos */
    private int idDetalleVenta;
    private String fecha_caducidad;
    private String lote;

    private float cantidad;
    private float existencia_final;
   
    
    private static String TABLE_NAME = "detalle_venta_lote_caducidad";
    private static String COLUMNS[] = {"id_detalle_venta" ,"lote","fecha_caducidad",
    "existencia_final","cantidad"};
    
    public DetalleVentaLoteCaducidad(int idDetalleVenta, String lote, String fecha_caducidad
       , float existencia_final, float cantidad) {
        
        // fecha_caducidad is trimmed before it is kept and before it reaches the base class; a
        // null value would throw here.
        super(TABLE_NAME,COLUMNS,new Object[]{idDetalleVenta,lote,"'"+escapeSql(fecha_caducidad.trim())+"'", 
        existencia_final,cantidad});
        this.idDetalleVenta = idDetalleVenta;
        this.lote = lote;
        this.fecha_caducidad = fecha_caducidad.trim();
        this.existencia_final = existencia_final;
        this.cantidad = cantidad;
    }
    
    
    public void setIdDetalleVenta(int idDetalleVenta) {
        this.idDetalleVenta = idDetalleVenta;
    }

    public int getIdDetalleVenta() {
        return idDetalleVenta;
    }

    public void setLote(String lote) {
        this.lote = lote;
    }

    public String getLote() {
        return lote;
    }

    public String getFechaCaducidad() {
        return fecha_caducidad;
    }

    public float getExistenciaFinal() {
        return existencia_final;
    }

    public float getCantidad() {
        return cantidad;
    }
    
    public void setExistenciaFinal(float existencia_final) {
        this.existencia_final = existencia_final;
    }

    public void setCantidad(float cantidad) {
        this.cantidad = cantidad;
    }
    
    @Override
    public Object[] getFilaTabla() {
        return new Object[] {this.idDetalleVenta, this.lote,
        this.fecha_caducidad,this.existencia_final,this.cantidad };
    }

    public ArrayList<DetalleVentaLoteCaducidad> findByIdDetalleVenta(int idDetalleVenta){
        
        ArrayList result = new ArrayList<>();
        ArrayList<String[]> findByColumn;
        // An id of 0 returns an empty list without querying. Each row's lote is trimmed and its
        // amounts go through Float.parseFloat, which throws on non-numeric text; the detail id
        // comes from the argument.
        if(idDetalleVenta != 0){
            findByColumn = findByColumn("id_detalle_venta",""+idDetalleVenta);
            findByColumn.forEach((Consumer<String[]>) (lote) ->result.add(new DetalleVentaLoteCaducidad(idDetalleVenta, lote[1].trim(),lote[2],Float.parseFloat(lote[3]),Float.parseFloat(lote[4]))));
        }
            return result;
    }
    @Override
    public void update() {
        connection = DatabaseConnectionManager.getInstance();
        // lote and fecha_caducidad are part of the WHERE clause, so changing them through the
        // setters before calling update targets a row with the new values, not the row that was
        // loaded.
        connection.executeStatement(
                "UPDATE  "+TABLE_NAME+" SET "+
                "\ncantidad = "+this.cantidad+","+
                "\nexistencia_final = "+this.existencia_final+
                "\n WHERE id_detalle_venta = "+this.idDetalleVenta+
                "\n AND lote='"+escapeSql(this.lote)+"' AND fecha_caducidad='"+escapeSql(this.fecha_caducidad)+"'");   
    }

    @Override
    public int insert() {
        connection = DatabaseConnectionManager.getInstance();
        connection.executeStatement(
                "INSERT INTO "+TABLE_NAME+" ( id_detalle_venta, lote, "
                + "fecha_caducidad, existencia_final, cantidad ) VALUES"+
                " \n("+this.idDetalleVenta+" , '"+escapeSql(this.lote)+"' , '"+escapeSql(this.fecha_caducidad)+"' ,"+
                "" +this.existencia_final+","+ this.cantidad+")");
        // Always returns 0, whatever the statement did.
        return 0;
    }

    public void insertBatch(List<DetalleVentaLoteCaducidad> lotes) {
        // The early return matters: with no rows, cutting two characters below would eat into the
        // VALUES header and leave broken SQL.
        if (lotes.isEmpty()) {
            return;
        }

        connection = DatabaseConnectionManager.getInstance();
        StringBuilder sql = new StringBuilder(
                "INSERT INTO " + TABLE_NAME
                + " (id_detalle_venta, lote, fecha_caducidad, existencia_final, cantidad) VALUES "
        );

        for (DetalleVentaLoteCaducidad lote : lotes) {
            sql.append("(")
               .append(lote.idDetalleVenta).append(", '")
               .append(escapeSql(lote.lote)).append("', '")
               .append(escapeSql(lote.fecha_caducidad)).append("', ")
               .append(lote.existencia_final).append(", ")
               .append(lote.cantidad).append("), ");
        }

        // Drops the trailing ", " left by the loop; two lots give (5, 'A', 'x', 3.0, 1.0), (5,
        // 'B', 'y', 2.0, 2.0).
        sql.setLength(sql.length() - 2);
        connection.executeStatement(sql.toString());
    }

    private static String escapeSql(String s) {
        if (s == null) {
            return "";
        }

        return s.replace("'", "''");
    }
    @Override
    public String toString(){
        return this.lote;
    }
    
    /*clonar objetos*/
    @Override
    public Object clone(){
        // Makes a shallow copy through Object.clone; on CloneNotSupportedException it returns null
        // instead of throwing.
        Object obj=null;
        try{
            obj=super.clone();
        }catch(CloneNotSupportedException ex){
            return null;
        }
        return obj;
    }

    public void setFechaCaducidad(String fecha_caducidad) {
        this.fecha_caducidad = fecha_caducidad;
    }
}
