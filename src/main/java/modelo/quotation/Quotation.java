/*
 * Represents one quotation row of the "cotizacion" table, linked to a Cliente and an Employee that
 * are each built from their stored ids. The loading constructor reads a row through findByColumn,
 * which comes from EntidadBase, and picks out the columns by the index constants. The inserting
 * constructor passes column names and SQL-ready values to the base class. update and hide either
 * send the change through CatalogoClient, when it reports an additional register active, or build
 * an UPDATE and run it through DatabaseConnectionManager.
 */
package modelo.quotation;

import java.util.ArrayList;
import java.util.Map;

import conexion.DatabaseConnectionManager;

import modelo.EntidadBase;
import modelo.cliente.Cliente;
import modelo.cliente.Employee;

public final class Quotation extends EntidadBase {

    @Override
    public final String toString() {
        // Only objects built by the loading or inserting constructor have empleado and cliente
        // set, so this needs one of those two.
        return id + ", " + empleado.getNombre() + ", " + cliente.getNombre() + ", " + fecha + ", " + fechaExpiracion;
    }

    private Cliente cliente;
    private Employee empleado;

    /**
     * Positions of each column in a row array returned by findByColumn; the loading constructor
     * reads info[ID_CLIENTE] and the others by these.
     */
    public static int ID = 0;
    public static int ID_CLIENTE = 1;
    public static int ID_EMPLEADO = 2;
    public static int FECHA = 3;
    public static int TOTAL_PAGAR = 4;
    public static int COMENTARIO = 5;
    public static int FECHA_EXPIRACION = 6;
    public static int VISIBLE = 7;

    protected int id;
    protected int idCliente;
    protected int idEmpleado;
    private String fecha;
    private String fechaExpiracion;
    private String comentario;
    private boolean visible;
    private float totalPagar;
    private static String TABLE_NAME = "cotizacion";
    /**
     * Paired by position with the values array in the inserting constructor, so the two must keep
     * the same order.
     */
    private static String[] INSERT_INTO = new String[]{"id_cliente", "id_empleado", "fecha", "total_pagar", "comentario", "fecha_expiracion", "visible"};

    /**
     * Takes the first row that matches the id. Cliente and Employee are each loaded through their
     * own id constructors. visible is true only when the stored text is exactly "1", so "0" or
     * "true" both give false.
     */
    public Quotation(int id) {
        super(TABLE_NAME);
        this.id = id;
        String[] info = findByColumn("id", id + "").get(0);
        setCliente(new Cliente(Integer.parseInt(info[ID_CLIENTE])));
        setEmpleado(new Employee(Integer.parseInt(info[ID_EMPLEADO])));
        fecha = info[FECHA];
        totalPagar = Float.parseFloat(info[TOTAL_PAGAR]);
        fechaExpiracion = info[FECHA_EXPIRACION];
        this.comentario = info[COMENTARIO];
        visible = info[VISIBLE].equals("1");
    }

    /**
     * Holds only the table name; every field keeps its default, with cliente and empleado null.
     */
    public Quotation() {
        super(TABLE_NAME);
    }

    /**
     * Text values are wrapped in single quotes and every embedded quote is doubled, so O'Brien
     * becomes 'O''Brien' and can sit inside SQL; numbers go in unquoted. Fields are assigned only
     * after super, so the base constructor works from the array alone.
     */
    public Quotation(Cliente cliente, Employee empleado, String fecha, float totalPagar, String comentario, String fechaExpiracion, boolean visible) {
        super(TABLE_NAME, INSERT_INTO, new Object[]{cliente.getId(), empleado.getId(),
            "'" + String.valueOf(fecha).replace("'", "''") + "'", totalPagar,
            "'" + String.valueOf(comentario).replace("'", "''") + "'",
            "'" + String.valueOf(fechaExpiracion).replace("'", "''") + "'", true});

        this.setCliente(cliente);
        this.setEmpleado(empleado);
        this.fecha = fecha;
        this.totalPagar = totalPagar;
        this.fechaExpiracion = fechaExpiracion;
        this.visible = true;
        this.comentario = comentario;
        this.visible = true;
    }

    public final int getId() {
        return id;
    }

    @Override
    public final Object[] getFilaTabla() {
        return new Object[]{
            idCliente, idEmpleado, fecha, totalPagar, fechaExpiracion, this.comentario, visible
        };
    }

    public final Cliente getCliente() {
        return cliente;
    }

    public final Employee getEmpleado() {
        return empleado;
    }

    /**
     * Keeps idEmpleado in step with the object, because update writes idEmpleado rather than
     * reading the object.
     */
    private void setEmpleado(Employee empleado) {
        this.empleado = empleado;
        this.idEmpleado = empleado.getId();
    }

    public final String getFecha() {
        return fecha;
    }

    public final String getFechaExpiracion() {
        return fechaExpiracion;
    }

    public final String getFechaExpiracionAlias() {
        return fechaExpiracion;
    }

    public final String getComentario() {
        return comentario;
    }

    public final float getTotalPagar() {
        return totalPagar;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setTotalPagar(float totalPagar) {
        this.totalPagar = totalPagar;
    }

    public final void setId(int id) {
        this.id = id;
    }

    private void setCliente(Cliente cliente) {
        idCliente = cliente.getId();
        this.cliente = cliente;
    }

    ArrayList<Cliente> listaCliente = new ArrayList<>();
    ArrayList<Employee> listaEmpleados = new ArrayList<>();

    @Override
    public final void update() {
        if (javalin.client.CatalogoClient.isCajaAdicionalActiva()) {
            javalin.client.CatalogoClient.INSTANCE.guardarCatalogo(this, this.id, true);
            return;
        }
        conexion = DatabaseConnectionManager.getInstance();
        String updateQuery = "UPDATE " + TABLE_NAME
                + " \n SET \n"
                + "id_cliente = " + idCliente + ","
                + "id_empleado= " + idEmpleado + ","
                + "total_pagar = " + totalPagar + ","
                + "comentario = '" + String.valueOf(comentario).replace("'", "''") + "',"
                + "fecha_expiracion = '" + String.valueOf(fechaExpiracion).replace("'", "''") + "',"
                + "visible = " + (visible ? 1 : 0) + " \n"
                + "WHERE id='" + id + "'";

        conexion.executeStatement(updateQuery);
    }

    /**
     * The field is cleared before the branch, so the in-memory object reads as hidden on both
     * paths; the remote path sends visible 0 for this id.
     */
    public final void hide(boolean justInSQLite) {
        this.visible = false;
        if (javalin.client.CatalogoClient.isCajaAdicionalActiva()) {
            javalin.client.CatalogoClient.INSTANCE.actualizarCatalogo(TABLE_NAME, id, Map.of("visible", 0));
            return;
        }
        conexion = DatabaseConnectionManager.getInstance();
        String updateQuery = "UPDATE " + table
                + " \n SET \n"
                + "visible = " + this.visible + "\n"
                + "WHERE id = " + id;
        conexion.executeStatement(updateQuery);
    }

    /** A quotation has no status column: a hidden one reads as cancelled. */
    public final String getEstado() {
        return visible ? "" : api.AppStrings.CANCELLED_LABEL;
    }
}
