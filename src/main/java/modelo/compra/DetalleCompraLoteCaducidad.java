/*
 * Holds one lot code and expiry date with its quantity for a purchase line. Rows are read in bulk
 * by loadByDetalleCompra and written by insert or update. The line id together with the lot and
 * expiry text identifies a row, and update relies on that to find the row it changes.
 */
package modelo.compra;

import java.util.ArrayList;

import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;

public final class DetalleCompraLoteCaducidad extends EntidadBase implements Cloneable{

    /**
     * Cell positions in rows returned by findByColumn; loadByDetalleCompra reads the same
     * positions through literal indexes.
     */
    public static final int ID_DETALLE_COMPRA  = 0;
    public static final int LOTE               = 1;
    public static final int FECHA_CADUCIDAD         = 2;
    public static final int CANTIDAD           = 3;
    
    private int idDetalleCompra;
    private String fecha_caducidad;
    private String lote;
    private float cantidad;
    
    private static String TABLE_NAME = "detalle_compra_lote_caducidad";
    private static String[] COLUMNS = new String[]{ "id_detalle_compra", "lote", "fecha_caducidad", "cantidad" };

    @Override
    public final Object[] getFilaTabla() {
        return new Object[]{ this.idDetalleCompra, this.lote, this.fecha_caducidad, this.cantidad };
    }
    
    public DetalleCompraLoteCaducidad()
    {
        super(TABLE_NAME);
    }
    
    /**
     * fechaCaducidad must be non-null because it is trimmed. Only the date reaches the base class
     * quoted and escaped.
     */
    public DetalleCompraLoteCaducidad(int idDetalleCompra, String lote, String fechaCaducidad, float cantidad) 
    {
        super(TABLE_NAME, COLUMNS, new Object[]{ idDetalleCompra, lote, "'"+escapeSql(fechaCaducidad.trim())+"'" ,cantidad});
        this.idDetalleCompra = idDetalleCompra;
        this.lote = lote;
        this.fecha_caducidad = fechaCaducidad.trim();
        this.cantidad = cantidad;
    }

    public final void setLote(String lote) {
        this.lote = lote;
    }

    public final String getLote() {
        return lote;
    }
    
    public final String getFechaCaducidad() {
        return fecha_caducidad;
    }

    public final float getCantidad() {
        return cantidad;
    }

    public final void setFechaCaducidad( String fechaCaducidad) {
        this.fecha_caducidad= fechaCaducidad;
    }

    public final void setCantidad(float cantidad) {
        this.cantidad = cantidad;
    }
    
    public final ArrayList<DetalleCompraLoteCaducidad> loadByDetalleCompra( int id_detalle_compra )
    {
        ArrayList<DetalleCompraLoteCaducidad> detalleCompraLoteCaducidadList = new ArrayList<>();
        
        ArrayList<String[]> listaStrings = new ArrayList<>();
        
        // An id of 0 runs no query and yields an empty list.
        if( id_detalle_compra != 0 )
        {
            listaStrings = findByColumn("id_detalle_compra", "" + id_detalle_compra);
        }
        
        listaStrings.forEach((dcs) -> {
            // The lot text is trimmed here and the date inside the constructor, so surrounding
            // spaces from the stored cells are dropped.
            detalleCompraLoteCaducidadList.add(new DetalleCompraLoteCaducidad(id_detalle_compra, dcs[1].trim(), dcs[2], Float.parseFloat( dcs[3])));
        });
        
        return detalleCompraLoteCaducidadList;
    }
        
    /**
     * Changes only cantidad. Lot and date form part of the match key, so changing them through the
     * setters first makes this look for a different row.
     */
    @Override
    public final void update() {
        db = DatabaseConnectionManager.getInstance();
        String query = "UPDATE  "+ TABLE_NAME + " SET \n" +
                "cantidad = " + this.cantidad + "\n" + 
                " WHERE id_detalle_compra = " +this.idDetalleCompra+"\n"+
                " AND fecha_caducidad='"+ escapeSql(this.fecha_caducidad) +"'\n"+
                " AND lote='"+ escapeSql(this.lote) +"'";
        
        db.executeStatement(query);
    }

    /**
     * Returns 0 whatever executeStatement reports.
     */
    @Override
    public final int insert()
    {
        db = DatabaseConnectionManager.getInstance();
        String query = "INSERT INTO "+ TABLE_NAME +" ( id_detalle_compra, lote, fecha_caducidad, cantidad ) VALUES \n"+
                "("+ this.idDetalleCompra +" , '"+ escapeSql(this.lote) +"' , '"+escapeSql(this.fecha_caducidad)+"' ,"+ this.cantidad +")";
        
        db.executeStatement(query);
        
        return 0;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }
    
    @Override
    public final String toString() {
        return this.lote;
    }
    
    /**
     * Shallow copy of the fields; the null return applies only if the superclass clone throws.
     */
    @Override
    public final Object clone()
    {
        try
        {
            return  super.clone();
        }
        catch( CloneNotSupportedException xCloneNotSupportedException)
        {
            return null;
        }
        
    }

    /**
     * Same effect as setFechaCaducidad; neither one trims, unlike the constructor.
     */
    public final void setCaducidadFecha(String caducidad_fecha)
    {
        this.fecha_caducidad = caducidad_fecha;
    }
}
