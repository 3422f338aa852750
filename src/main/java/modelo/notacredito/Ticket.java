/*
 * Represents one row of the ticket table: it loads a row by id, inserts a new one through the
 * parent's column and value lists, and writes changes back with UPDATE statements keyed on the id.
 * Each statement runs on the shared connection from DatabaseConnectionManager, with text values
 * escaped before being quoted. The id must be in place, from the loading constructor or setId,
 * before update or hide is called.
 */
package modelo.notacredito;

import java.util.ArrayList;

import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;
import modelo.cliente.Employee;
import modelo.cliente.Proveedor;

public final class Ticket
extends EntidadBase {
    private static final String TABLE_NAME = "ticket";
    private Proveedor proveedor;
    private Employee empleado;
    /**
     * Positions in a row returned by the parent's findByColumn; the loading constructor reads
     * every field through them, so they must match the table's column order.
     */
    public static int ID = 0;
    public static int ID_PROVEEDOR = 1;
    public static int ID_EMPLEADO = 2;
    public static int FECHA = 3;
    public static int TOTAL_PAGAR = 4;
    public static int COMENTARIO = 5;
    public static int FECHA_ENTREGA = 6;
    public static int VISIBLE = 7;
    public static int IS_CAMBIO_FISICO = 8;
    public static int IS_NOTA_CREDITO = 9;
    private int id;
    private int idProveedor;
    private int idEmpleado;
    private String fecha;
    private String comentario;
    private String fecha_entrega;
    private float totalPagar;
    private boolean visible;
    private boolean isCambioFisico;
    private boolean isNotaCredito;
    /**
     * Every column except id, in the order of the value array that the private constructor passes
     * to the parent.
     */
    private static final String[] TABLE_COLUMNS = new String[]{"id_proveedor", "id_empleado", "fecha", "total_pagar", "comentario", "fecha_entrega", "visible", "is_cambio_fisico", "is_nota_credito"};

    public Ticket(int id) {
        super(TABLE_NAME);
        this.id = id;
        ArrayList<String[]> results;
        // Only the first matching row is used; when none is found, every field except id keeps its
        // default.
        if ((results = super.findByColumn("id", ""+id)) != null && !results.isEmpty()) {
            String[] row = results.get(0);
            this.idProveedor = Integer.parseInt(row[ID_PROVEEDOR]);
            // The supplier is built from its id, while the employee is kept only as its id and
            // empleado stays null.
            this.proveedor = new Proveedor(this.idProveedor);
            this.idEmpleado = Integer.parseInt(row[ID_EMPLEADO]);
            this.fecha = row[FECHA];
            this.totalPagar = Float.parseFloat(row[TOTAL_PAGAR]);
            this.comentario = row[COMENTARIO];
            this.fecha_entrega = row[FECHA_ENTREGA];
            // Visible only when the column text is exactly "1".
            this.visible = row[VISIBLE].equals("1");
            // Each flag column is read only when the row reaches it and its value is not null;
            // otherwise that flag stays false.
            if (row.length > IS_CAMBIO_FISICO && row[IS_CAMBIO_FISICO] != null) {
                this.isCambioFisico = "1".equals(row[IS_CAMBIO_FISICO]);
            }
            if (row.length > IS_NOTA_CREDITO && row[IS_NOTA_CREDITO] != null) {
                this.isNotaCredito = "1".equals(row[IS_NOTA_CREDITO]);
            }
            return;
        }
    }

    public Ticket() {
        super(TABLE_NAME);
    }

    public Ticket(Proveedor proveedor, Employee empleado, String fecha, float totalPagar, String comentario, String fecha_entrega, boolean visible) {
        // New tickets start with both flags false; setCambioFisico or setNotaCredito change them
        // ahead of an update.
        this(proveedor, empleado, fecha, totalPagar, comentario, fecha_entrega, visible, false, false);
    }

    private Ticket(Proveedor proveedor, Employee empleado, String fecha, float totalPagar, String comentario, String fecha_entrega, boolean visible, boolean esCambioFisico, boolean esNotaCredito) {
        // proveedor and empleado must not be null because their ids are read; fecha, comentario
        // and fecha_entrega are escaped and quoted for the insert values.
        super(TABLE_NAME, TABLE_COLUMNS, new Object[]{proveedor.getId(), empleado.getId(), "'" + escapeSql(fecha) + "'", Float.valueOf(totalPagar), "'" + escapeSql(comentario) + "'", "'" + escapeSql(fecha_entrega) + "'", visible, false, false});
        this.fecha = fecha;
        this.idProveedor = proveedor.getId();
        this.proveedor = proveedor;
        this.idEmpleado = empleado.getId();
        this.empleado = empleado;
        this.totalPagar = totalPagar;
        this.comentario = comentario;
        this.fecha_entrega = fecha_entrega;
        this.visible = visible;
        this.isCambioFisico = false;
        this.isNotaCredito = false;
    }

    @Override
    public final Object[] getFilaTabla() {
        return new Object[]{this.idProveedor, this.idEmpleado, this.fecha, Float.valueOf(this.totalPagar), this.comentario, this.fecha_entrega, this.visible, this.isCambioFisico, this.isNotaCredito};
    }

    public final Proveedor getProveedor() {
        return this.proveedor;
    }

    public final String getFecha() {
        return this.fecha;
    }

    public final String getComentario() {
        return this.comentario;
    }

    public final float getTotalPagar() {
        return this.totalPagar;
    }

    public final void setTotalPagar(float totalPagar) {
        this.totalPagar = totalPagar;
    }

    /**
     * Gives a newly built ticket the row id that update and hide put in their WHERE clause; until
     * it is set they target id 0.
     */
    public final void setId(int id) {
        this.id = id;
    }

    public final boolean isCambioFisico() {
        return this.isCambioFisico;
    }

    public final void setCambioFisico(boolean esCambioFisico) {
        this.isCambioFisico = esCambioFisico;
    }

    public final boolean isNotaCredito() {
        return this.isNotaCredito;
    }

    public final void setNotaCredito(boolean esNotaCredito) {
        this.isNotaCredito = esNotaCredito;
    }

    @Override
    public final void update() {
        this.connection = DatabaseConnectionManager.getInstance();
        // Rewrites every column except fecha; visible goes in as Java's true or false text, while
        // the two flags are written as 1 or 0.
        this.connection.executeStatement("UPDATE ticket \n SET \nid_proveedor = " + this.idProveedor + ",id_empleado= " + this.idEmpleado + ",total_pagar = " + this.totalPagar + ",comentario = '" + escapeSql(this.comentario) + "',fecha_entrega = '" + escapeSql(this.fecha_entrega) + "',visible = " + this.visible + ",is_cambio_fisico = " + (this.isCambioFisico ? 1 : 0) + ",is_nota_credito = " + (this.isNotaCredito ? 1 : 0) + "\nWHERE id='" + this.id + "'");
    }

    public final void hide(boolean visible) {
        // Clears visibility in memory and on the row with this id; the row itself stays in the
        // table.
        this.visible = false;
        this.connection = DatabaseConnectionManager.getInstance();
        this.connection.executeStatement("UPDATE ticket \n SET \nvisible = " + this.visible + "\nWHERE id = " + this.id);
    }

    // Doubles single quotes so the value stays inside its SQL string literal.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
