package modelo.audit;

import api.AppUtils;
import conexion.DatabaseConnectionManager;

import java.util.ArrayList;
import java.util.List;

import modelo.EntidadBase;
import modelo.reportes.ReporteTabla;

/**
 * Representa un registro de historial de sesiones.
 */
public final class HistorialSesion extends EntidadBase {

    private static final String TABLE_NAME = "historial_sesion";

    // Columnas que se insertan al registrar una sesión.
    private static final String[] INSERT_COLUMNS = {
        "id_empleado", "fecha", "status", "id_caja", "ip_address", "comentario"
    };
    /**
     * id is only set by the private constructor used by fromReporte. Records created for insertion
     * keep 0.
     */
    private int id;
    private int idEmpleado;
    private String fecha;
    private String status;
    private int idCaja;
    private String ipAddress;
    private String comentario;

    /**
     * Constructor por defecto.
     */
    public HistorialSesion() {
        super(TABLE_NAME);
    }

    /**
     * Constructor para leer registros desde la base de datos.
     * Incluye todos los campos incluido el ID.
     */
    private HistorialSesion(int id, int idEmpleado, String fecha, String status,
            int idCaja, String ipAddress, String comentario) {
        super(TABLE_NAME);
        this.id = id;
        this.idEmpleado = idEmpleado;
        this.fecha = fecha;
        this.status = status;
        this.idCaja = idCaja;
        this.ipAddress = ipAddress;
        this.comentario = comentario;
    }

    /**
     * Constructor para crear un nuevo registro de sesión.
     *
     * @param idEmpleado ID del empleado
     * @param status Estado de la sesión
     * @param idCaja ID de la caja
     * @param ipAddress Dirección IP
     * @param comentario Comentario opcional
     */
    public HistorialSesion(int idEmpleado, String status, int idCaja, String ipAddress, String comentario) {
        // Values are passed as SQL literals with quotes doubled. A null comment is passed as null
        // instead of a quoted string. fechaHoraActual() is called again below for the field, so
        // the stored time and the in-memory time come from separate calls.
        super(TABLE_NAME,
                INSERT_COLUMNS,
                new Object[]{
                    idEmpleado,
                    "'" + AppUtils.fechaHoraActual() + "'",
                    "'" + escape(status) + "'",
                    idCaja,
                    "'" + escape(ipAddress) + "'",
                    (comentario == null) ? null : ("'" + comentario.replace("'", "''") + "'")
                });
        this.idEmpleado = idEmpleado;
        this.fecha = AppUtils.fechaHoraActual();
        this.status = status;
        this.idCaja = idCaja;
        this.ipAddress = ipAddress;
        this.comentario = comentario;
    }

    private static String escape(String value) {
        return (value == null) ? null : value.replace("'", "''");
    }

    // --- Getters ---
    public int getId() {
        return id;
    }

    public int getIdEmpleado() {
        return idEmpleado;
    }

    public String getFecha() {
        return fecha;
    }

    public String getStatus() {
        return status;
    }

    public int getIdCaja() {
        return idCaja;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getComentario() {
        return comentario;
    }

    @Override
    public Object[] getFilaTabla() {
        // This is the insert column order without fecha. The id is never shown.
        return new Object[]{
            idEmpleado,
            status,
            idCaja,
            ipAddress,
            comentario
        };
    }

    // --- Métodos Helper ---
    /**
     * Convierte el reporte tabular en una lista de HistorialSesion.
     *
     * @param reporte El reporte con los datos de historial de sesión
     * @return Lista de objetos HistorialSesion
     */
    public static List<HistorialSesion> fromReporte(ReporteTabla reporte) {
        List<HistorialSesion> historial = new ArrayList<>();
        // Values are read by column name, so the column order in the report does not matter. id,
        // id_empleado and id_caja must parse as int, or NumberFormatException is thrown.
        for (List<String> fila : reporte.filas()) {
            historial.add(new HistorialSesion(
                    Integer.parseInt(reporte.valor(fila, "id")),
                    Integer.parseInt(reporte.valor(fila, "id_empleado")),
                    reporte.valor(fila, "fecha"),
                    reporte.valor(fila, "status"),
                    Integer.parseInt(reporte.valor(fila, "id_caja")),
                    reporte.valor(fila, "ip_address"),
                    reporte.valor(fila, "comentario")
            ));
        }
        return historial;
    }

    /**
     * Sobrescribe el método insert de la clase base usando la conexión
     * compartida.
     */
    @Override
    public int insert() {
        // The shared DatabaseConnectionManager instance is assigned to the inherited connection
        // field before the insert runs.
        connection = DatabaseConnectionManager.getInstance();
        return connection.executeOperation(this);
    }

    @Override
    public String toString() {
        // A null comment is printed as "Ninguno".
        return String.format(
                "ID: %d, Usuario: %d, Fecha: %s, Status: %s, Caja: %d, IP: %s, Comentario: %s",
                id, idEmpleado, fecha, status, idCaja, ipAddress,
                (comentario != null) ? comentario : "Ninguno"
        );
    }
}
