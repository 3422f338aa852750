/*
 * Maps one employee note (employee, date, comment, visibility) to the "nota" table. The public
 * constructor prepares a new row for insertion through EntidadBase. findAllVisible loads visible
 * notes, either from the catalog client when the additional register is active or straight from
 * the database, and rebuilds each row with the private constructor. hide and updateComentario
 * change the local field first and then persist it through the same two routes. Employees are
 * shared between notes of one load through the listaEmpleados cache, which each load empties
 * first.
 */
package modelo.nota;

import java.util.ArrayList;
import java.util.Map;

import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import modelo.EntidadBase;
import modelo.cliente.Employee;

public final class Nota extends EntidadBase {

    private Employee empleado;
    /**
     * Positions of the columns in a row read by findAllVisible: id, id_empleado, fecha,
     * comentario, visible.
     */
    public static int ID = 0, ID_EMPLEADO = 1, FECHA = 2, COMENTARIO = 3, VISIBLE = 4;

    private int id, id_empleado;
    private String fecha, comentario;
    private boolean visible;

    private static String TABLE_NAME = "nota";
    /**
     * Column names paired by position with the value array built in the public constructor; id is
     * not listed.
     */
    private static String[] INSERT_INTO
            = new String[]{
                "id_empleado",
                "fecha",
                "comentario",
                "visible"
            };

    public Nota() {
        super(TABLE_NAME);
    }

    /**
     * Rebuilds an already stored note with its id; it passes no insert values to EntidadBase.
     */
    private Nota(int id, Employee empleado, String fecha, String comentario, boolean visible) {
        super(TABLE_NAME);
        this.id = id;
        setEmpleado(empleado);
        this.fecha = fecha;
        this.comentario = comentario;
        this.visible = visible;
    }

    /**
     * Text values are wrapped in quotes with inner quotes doubled, so O'Hara becomes 'O''Hara' and
     * a null date becomes 'null'. A new note is always stored and held as visible.
     */
    public Nota(Employee empleado, String fecha, String comentario, boolean visible) {
        super(TABLE_NAME, INSERT_INTO,
                new Object[]{
                    empleado.getId(),
                    "'" + String.valueOf(fecha).replace("'", "''") + "'",
                    "'" + String.valueOf(comentario).replace("'", "''") + "'",
                    true
                }
        );
        setEmpleado(empleado);
        this.fecha = fecha;
        this.comentario = comentario;
        this.visible = true;
    }

    public final int getId() {
        return id;
    }

    @Override
    public final Object[] getFilaTabla() {
        // Row for table display, in the INSERT_INTO order, with the employee id and no note id.
        return new Object[]{id_empleado, fecha, comentario, visible};
    }

    public final String getFecha() {
        return fecha;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final String getComentario() {
        return comentario;
    }

    /**
     * Keeps id_empleado in step with empleado; a null employee throws NullPointerException.
     */
    private void setEmpleado(Employee empleado) {
        this.id_empleado = empleado.getId();
        this.empleado = empleado;
    }

    public final Employee getEmpleado() {
        return empleado;
    }

    public final ArrayList<Nota> findAllVisible() {
        // Empties the cache so employees are only shared within this one load.
        listaEmpleados.removeAll(listaEmpleados);
        ArrayList<Nota> list = new ArrayList();

        ArrayList<String[]> rows;
        // With the additional register active, rows come from findAll() with no visibility filter,
        // so the lambda filters them; otherwise the SQL keeps only visible=true rows.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            rows = findAll();
        } else {
            db = DatabaseConnectionManager.getInstance();
            rows = db.queryRows("SELECT id, id_empleado, fecha, comentario, visible FROM " + TABLE_NAME + " WHERE visible=true");
        }
        // No rows gives an empty list, not null.
        if(rows == null){
            return list;
        }

        rows.forEach(
                (r) -> {
                    // The visible column counts as true for "1" or any casing of "true": "1" and
                    // "TRUE" give true, "0" gives false.
                    boolean visibleRow = "1".equals(r[4]) || Boolean.parseBoolean(r[4]);
                    // In the database branch every row is kept, since the query already filtered.
                    if (!CatalogoClient.isCajaAdicionalActiva() || visibleRow) {
                        list.add(new Nota(
                                Integer.parseInt(r[0]),
                                getEmpleadoById(Integer.parseInt(r[1])),
                                r[2],
                                r[3],
                                visibleRow));
                    }
                });
        return list;
    }

    /**
     * Per-instance cache of Employee objects, filled by getEmpleadoById during findAllVisible.
     */
    private ArrayList<Employee> listaEmpleados = new ArrayList<>();

    // Reutiliza los empleados ya creados durante esta carga
    private Employee getEmpleadoById(int id) {
        // Linear search, so each distinct employee id builds only one Employee per load.
        for (int i = 0; i < listaEmpleados.size(); i++) {
            if (listaEmpleados.get(i).getId() == id) {
                return listaEmpleados.get(i);
            }
        }
        Employee emp = new Employee(id);
        listaEmpleados.add(emp);
        return emp;
    }

    @Override
    public final String toString() {
        // Needs empleado set, which only the constructors with arguments do.
        return this.id + " | " + this.empleado.getNombre() + " | " + this.fecha + " | " + this.visible;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public final void setComentario(String comentario) {
        this.comentario = comentario;
    }

    public final void hide(boolean visible) {
        // The argument is not read; the note always becomes hidden.
        this.visible = false;
        // Through the catalog client the flag is sent as 0 and the database is not touched.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            CatalogoClient.INSTANCE.actualizarCatalogo(TABLE_NAME, id, Map.of("visible", 0));
            return;
        }
        db = DatabaseConnectionManager.getInstance();
        db.executeStatement("UPDATE " + table + " \n SET "
                + "\nvisible = " + false
                + "\nWHERE id = " + this.id);
    }

    public final void updateComentario(String comentario) {
        this.comentario = comentario;
        if (CatalogoClient.isCajaAdicionalActiva()) {
            // A null comment is sent to the catalog as an empty string, while the SQL branch
            // writes it as 'null'.
            CatalogoClient.INSTANCE.actualizarCatalogo(TABLE_NAME, id, Map.of("comentario", comentario == null ? "" : comentario));
            return;
        }
        db = DatabaseConnectionManager.getInstance();
        db.executeStatement("UPDATE " + table + " \n SET "
                + "\ncomentario = '" + String.valueOf(comentario).replace("'", "''") + "'"
                + "\nWHERE id = " + this.id);
    }
}
