/*
 * Models a delivery made against a sale's container detail: which employee handed over how many
 * units, and when. The insert-time constructor passes column names and formatted values to
 * EntidadBase. findByIdDetalleVentaEnvase reads rows through findByColumn and rebuilds the
 * entries, turning the stored text date back into a Date with parseFecha.
 */
package modelo.ventas;

import api.AppUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import modelo.EntidadBase;
import modelo.cliente.Employee;

public final class DetalleVentaEnvaseEntrega extends EntidadBase implements Serializable{
  
    /**
     * Row positions used by findByIdDetalleVentaEnvase; the employee id sits at position 1, ahead
     * of the detail id.
     */
    public static int ID = 0;
    public static int EMPLEADO = 1;
    public static int ID_DETALLE_VENTA_ENVASE = 2;
    public static int FECHA_ENTREGA = 3;
    public static int CANTIDAD_ENTREGADA = 4;
    
    private int id;
    private int idDetalleVentaEnvase;
    private Date fechaEntrega;
    private int cantidadEntregada;
    private int idEmpleado;
    private Employee empleado;
    
    private static String TABLE_NAME = "detalle_venta_envase_entrega";
    private static String INSERT[] = {"id_empleado","id_detalle_venta_envase",
    "fecha_entrega","cantidad_entregada"};
    
    public DetalleVentaEnvaseEntrega(){
        super(TABLE_NAME);
    }
    public DetalleVentaEnvaseEntrega(int id,Employee empleado, int idDetalleVentaEnvase, Date fechaEntrega, int cantidadEntregada){
        super(TABLE_NAME);
        this.id = id;
        this.empleado = empleado;
        this.idEmpleado = empleado.getId();
        this.idDetalleVentaEnvase = idDetalleVentaEnvase;
        this.fechaEntrega = fechaEntrega;
        this.cantidadEntregada = cantidadEntregada;
    }
    public DetalleVentaEnvaseEntrega(Employee empleado, int idDetalleVentaEnvase, Date fechaEntrega, int cantidadEntregada){
        // The date is written with the same yyyy-MM-dd HH:mm:ss pattern that parseFecha reads, so
        // stored values parse back; empleado must be non-null because its id is read here.
        super(TABLE_NAME,INSERT,new Object[]{
         empleado.getId(),idDetalleVentaEnvase, "'"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(fechaEntrega)+"'", cantidadEntregada});
        this.empleado = empleado;
        this.idEmpleado = empleado.getId();
        this.idDetalleVentaEnvase = idDetalleVentaEnvase;
        this.fechaEntrega = fechaEntrega;
        this.cantidadEntregada = cantidadEntregada;
    }
    /**
     * When the text does not match the pattern, prints the stack trace and returns null, so a
     * loaded entry can carry a null fechaEntrega.
     */
    private static Date parseFecha(String fecha)
    {
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date fechaDate = null;
        try {
        fechaDate = formato.parse(fecha);
            } 
        catch (ParseException ex) 
        {
        ex.printStackTrace();
            }
            return fechaDate;
            }

    public int getId() {
        return id;
    }

    public int getIdDetalleVentaEnvase() {
        return idDetalleVentaEnvase;
    }

    public Date getFechaEntrega() {
        return fechaEntrega;
    }

    public int getCantidadEntregada() {
        return cantidadEntregada;
    }
    public List<DetalleVentaEnvaseEntrega> findByIdDetalleVentaEnvase(int idDetalleVentaEnvase) {
        List<DetalleVentaEnvaseEntrega> listaResult = new ArrayList<>(); 
        ArrayList<String[]> filas  = new ArrayList<>();
        // Replaces the empty list created on the line above with the query result.
        filas = findByColumn("id_detalle_venta_envase",""+idDetalleVentaEnvase);
       
        for (int i = 0; i < filas.size(); i++) {
               // The detail id comes from the argument rather than from the row, and each Employee
               // is built from its id alone.
               listaResult.add(new DetalleVentaEnvaseEntrega(AppUtils.toInt(filas.get(i)[ID]),
               new Employee(AppUtils.toInt(filas.get(i)[EMPLEADO])),idDetalleVentaEnvase,
               parseFecha(filas.get(i)[FECHA_ENTREGA]),
               AppUtils.toInt(filas.get(i)[CANTIDAD_ENTREGADA])));
            
        }
        return listaResult;
    }

    public Employee getEmpleado() {
        return empleado;
    }
    
    
    
}
