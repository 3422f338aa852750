/*
 * Records how many units of a component product a package purchase line contains. Rows are loaded
 * per line by loadByDetalleCompra and written by insert. getFilaTabla, insert and toString all
 * read the product, so it must be set.
 */
package modelo.compra;

import java.util.ArrayList;

import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;
import modelo.producto.Producto;

public final class DetalleCompraPaquete extends EntidadBase implements Cloneable
{
    /**
     * Cell positions in rows from findByColumn, with the line id first.
     */
    public static int ID_DETALLE_COMPRA = 0;
    public static int ID_PRODUCTO = 1;
    public static int CANTIDAD = 2;
    
    private static final long serialVersionUID = 1L;
    
    private int id_detalle_compra;
    private int cantidad;
    private Producto producto;
    
    private static String TABLE_NAME="detalle_compra_paquete";
    
    private static String[] COLUMNS = { "id_detalle_compra", "id_producto", "cantidad"};
    
    @Override
    public final Object[] getFilaTabla() {
        return new Object[]{ this.id_detalle_compra, this.producto.getId(), cantidad };
    }
    
    /**
     * Leaves producto null, so getFilaTabla, insert and toString throw on such an instance; it can
     * still run loadByDetalleCompra.
     */
    public DetalleCompraPaquete()
    {
        super(TABLE_NAME);
    }
    
    public DetalleCompraPaquete( int id_detalle_compra, Producto producto, int cantidad )
    {
        super(TABLE_NAME, COLUMNS, new Object[] { id_detalle_compra , producto.getId(), cantidad} );
        this.id_detalle_compra = id_detalle_compra;
        this.producto = producto;
        this.cantidad = cantidad;
    }

    public final Producto getProducto() {
        return producto;
    }

    public final int getCantidad() {
        return cantidad;
    }
    
    /**
     * The argument is the purchase line id. Unlike the lot loader, this has no zero check, so the
     * query always runs. Each product is built from its id alone, not taken from ProductCache.
     */
    public final ArrayList<DetalleCompraPaquete> loadByDetalleCompra( int id_paquete ){
        ArrayList<DetalleCompraPaquete> dcpList = new ArrayList<>();
        ArrayList<String[]> paquetesStrings = new ArrayList<>();
        
        paquetesStrings = findByColumn("id_detalle_compra", ""+id_paquete);
        
        for (int i = 0; i < paquetesStrings.size(); i++) 
        {
            dcpList.add( new DetalleCompraPaquete(id_paquete, new Producto(Integer.parseInt(paquetesStrings.get(i)[ID_PRODUCTO])), Integer.parseInt(paquetesStrings.get(i)[CANTIDAD])));
        }

        return dcpList;
    }

    /**
     * Returns 0 regardless of what executeStatement reports.
     */
    @Override
    public final int insert()
    {
        db = DatabaseConnectionManager.getInstance();
        String query = "INSERT INTO "
                + TABLE_NAME
                + "\n( id_detalle_compra, id_producto , cantidad) VALUES \n"
                + "( " + this.id_detalle_compra + ", " + this.producto.getId() + "," + this.cantidad  +" )";
        db.executeStatement(query);
        
        return 0;
    }
    
    /**
     * Shallow copy, so the clone shares the same Producto object.
     */
    @Override
    public final Object clone()
    {
        try
        {
            return super.clone();
        }
        catch( CloneNotSupportedException exCloneNotSupported )
        {
            return null;
        }
    }

    @Override
    public final String toString()
    {
        return this.id_detalle_compra +" , "+this.cantidad+" , " + this.producto.getDescripcion();
    }
}
