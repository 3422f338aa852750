/*
 * Models a package component sold as part of a sale detail line: a product and its quantity.
 * Objects are built in one of two ways: for insertion, where column names and values go to
 * EntidadBase, or by findByIdDetalleVenta from findByColumn rows. insert and insertBatch write
 * them through DatabaseConnectionManager.
 */
package modelo.ventas;

import api.AppUtils;

import conexion.DatabaseConnectionManager;

import java.util.ArrayList;
import java.util.List;

import modelo.EntidadBase;
import modelo.producto.Producto;

public final class DetalleVentaPaquete extends EntidadBase implements Cloneable{

     /**
      * Row positions read by findByIdDetalleVenta; position 0 is not read because the detail id
      * comes from the argument.
      */
     public static int ID_DETALLE_VENTA = 0;
     public static int ID_PRODUCTO = 1;
     public static int CANTIDAD = 2;

    private static final long serialVersionUID = 1L;
   
    private int id_detalle_venta;
    private float cantidad;
    private Producto producto;
    
    private static String TABLE_NAME = "detalle_venta_paquete";
    private static String COLUMNS[] = {"id_detalle_venta" ,"id_producto",
    "cantidad"};
  
     /**
      * producto must be non-null; its id is read here and again by getFilaTabla, insert,
      * insertBatch and toString.
      */
     public DetalleVentaPaquete(int id_detalle_venta, Producto producto,float cantidad){
     
         super(TABLE_NAME,COLUMNS,new Object[]{id_detalle_venta,producto.getId(),cantidad});
         this.id_detalle_venta = id_detalle_venta;
         this.producto = producto;
         this.cantidad = cantidad;
     
     
     }
     public DetalleVentaPaquete(){
         super(TABLE_NAME);
     }
    @Override
    public Object[] getFilaTabla(){
         
        return new Object[]{this.id_detalle_venta,this.producto.getId(),this.cantidad};
     }

    /* METODOS PROPIOS DE LA CLASE */

    public ArrayList<DetalleVentaPaquete> findByIdDetalleVenta(int idDetalleVenta){
        
        ArrayList<DetalleVentaPaquete> result  = new ArrayList<>();
        ArrayList<String[]> lista = new ArrayList<>();
        
        lista = findByColumn("id_detalle_venta",""+idDetalleVenta);
        
        for (int i = 0; i < lista.size(); i++) {
        
            // Each product is created from its id alone rather than taken from ProductCache, so
            // fields such as the name hold whatever Producto(int) leaves there.
            result.add(new DetalleVentaPaquete(idDetalleVenta,new Producto(Integer.parseInt(lista.get(i)[ID_PRODUCTO])),
            AppUtils.toFloat(lista.get(i)[CANTIDAD])));
        }
        
        return result;
        
        
    }
    
    /* metodos */
    @Override
    public int insert() {
        connection  = DatabaseConnectionManager.getInstance();
        connection.executeStatement("INSERT INTO "+TABLE_NAME+"\n( id_detalle_venta, id_producto "
                + ", cantidad) VALUES "
                + "\n( "+this.id_detalle_venta+", "+this.producto.getId()+","+ this.cantidad+" )");
        // Always returns 0.
        return 0;
    }

    public void insertBatch(List<DetalleVentaPaquete> detalles) {
        // The early return keeps setLength below from cutting into the statement header when the
        // list is empty.
        if (detalles.isEmpty()) {
            return;
        }

        connection = DatabaseConnectionManager.getInstance();
        StringBuilder sql = new StringBuilder(
                "INSERT INTO " + TABLE_NAME
                + " (id_detalle_venta, id_producto, cantidad) VALUES "
        );

        for (DetalleVentaPaquete detalle : detalles) {
            sql.append("(")
               .append(detalle.id_detalle_venta).append(", ")
               .append(detalle.producto.getId()).append(", ")
               .append(detalle.cantidad).append("), ");
        }

        // Removes the trailing ", "; two details give (7, 3, 1.0), (7, 4, 2.5).
        sql.setLength(sql.length() - 2);
        connection.executeStatement(sql.toString());
    }
    
     /*clonar objetos*/
    @Override
    public Object clone(){
        // The copy is shallow, so the clone shares the same Producto; returns null if cloning is
        // refused.
        Object obj=null;
        try{
            obj=super.clone();
        }catch(CloneNotSupportedException ex){
            return null;
        }
        return obj;
    }
    @Override
    public String toString(){
        return this.id_detalle_venta+" , "+this.cantidad+" , "+this.producto.getNombre();
    }
}
