/*
 * Models one row of the historial_e_servicios table, which pairs an employee and a client with a
 * product, provider, amount, status and balances. The public full constructor queues the fourteen
 * writable columns as SQL-ready values for the EntidadBase insert, quoting text through quote().
 * findBetween reads rows either from the CatalogoClient catalog, when the additional cash register
 * is active, or from the database. In both cases it passes them to fromRows, which rebuilds
 * instances by fixed column positions. Employees and clients on read rows come from two static
 * caches shared by every instance.
 */
package modelo.audit;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import modelo.EntidadBase;
import modelo.cliente.Cliente;
import modelo.cliente.Employee;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Representa un registro de {@code historial_e_servicios}.
 *
 */
public final class HistorialEServicios extends EntidadBase {

    private static final String TABLE_NAME = "historial_e_servicios";

    /**
     * Holds every column except id and fecha, so the database fills those in; the values array in
     * the full constructor and getFilaTabla must list their values in this same order.
     */
    private static final String[] INSERT_COLUMNS = {
        "id_empleado", "id_cliente", "producto", "proveedor",
        "tipo", "descripcion", "monto", "numero", "estado", "plataforma",
            "request_id", "saldo_tiempo_aire", "saldo_servicios_pines", "comentario"
    };

    private int id;
    private int idEmpleado;
    private int idCliente;
    private String producto;
    /**
     * Set only by the read constructor; instances built for insertion keep it null.
     */
    private String fecha;
    private String proveedor;
    private String tipo;
    private String descripcion;
    private float montoAbonado;
    private String numero;
    private boolean estado;
    private String plataforma;
    private String requestId;
    private float saldoTiempoAire;
    private float saldoServiciosPines;
    private String comentario;
    private Cliente cliente;
    private Employee empleado;
    /**
     * Positions of each field inside a row array, from id at 0 to comentario at 15; fromRows and
     * the date filter in findBetween read both row sources by these positions, so those rows must
     * follow this order.
     */
    private enum Columna {
        ID(0),
        ID_EMPLEADO(1),
        ID_CLIENTE(2),
        PRODUCTO(3),
        FECHA(4),
        PROVEEDOR(5),
        TIPO(6),
        DESCRIPCION(7),
        MONTO(8),
        NUMERO(9),
        ESTADO(10),
        PLATAFORMA(11),
        REQUEST_ID(12),
        SALDO_TIEMPO_AIRE(13),
        SALDO_SERVICIOS(14),
        COMENTARIO(15);

        private final int index;

        Columna(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * Shared by all instances and filled lazily by findEmpleadoById and findClienteById; the shown
     * code only adds to them.
     */
    private static final List<Employee> CACHED_EMPLEADOS = new ArrayList<>();
    private static final List<Cliente> CACHED_CLIENTES = new ArrayList<>();

    /**
     * Construye una instancia vacía de {@code HistorialEServicios}.
     */
    public HistorialEServicios() {
        // Used as a query handle, as in new HistorialEServicios().findBetween(...), with no
        // columns queued for insertion.
        super(TABLE_NAME);
    }

    /**
     * Construye una instancia de {@code HistorialEServicios} leída de la base
     * de datos.
     */
    private HistorialEServicios(int id, Employee empleado, Cliente cliente, String producto, String fecha,
                                String proveedor, String tipo, String descripcion, float montoAbonado,
                                String numero, boolean estado, String plataforma, String requestId,
                                float saldoTiempoAire, float saldoServiciosPines, String comentario) {
        super(TABLE_NAME);
        this.id = id;
        setEmpleado(empleado);
        setCliente(cliente);
        this.producto = producto;
        this.fecha = fecha;
        this.proveedor = proveedor;
        this.tipo = tipo;
        this.descripcion = descripcion;
        this.montoAbonado = montoAbonado;
        this.numero = numero;
        this.estado = estado;
        this.plataforma = plataforma;
        this.requestId = requestId;
        this.saldoTiempoAire = saldoTiempoAire;
        this.saldoServiciosPines = saldoServiciosPines;
        this.comentario = comentario;
    }

    /**
     * Construye una nueva instancia completa de {@code HistorialEServicios}
     * lista para insertarse.
     */
    public HistorialEServicios(Employee empleado, Cliente cliente, String producto, String proveedor, String tipo,
                               String descripcion, float montoAbonado, String numero, boolean estado,
                               String plataforma, String requestId, float saldoTiempoAire,
                               float saldoServiciosPines, String comentario) {
        // Text values are wrapped by quote(), while numbers and the boolean go in unquoted; a null
        // employee or client is written as id 1, matching the fallback in setEmpleado and
        // setCliente.
        super(TABLE_NAME,
                INSERT_COLUMNS,
                new Object[]{
                    (empleado != null) ? empleado.getId() : 1,
                    (cliente != null) ? cliente.getId() : 1,
                    quote(producto),
                    quote(proveedor),
                    quote(tipo),
                    quote(descripcion),
                    montoAbonado,
                    quote(numero),
                    estado,
                    quote(plataforma),
                    quote(requestId),
                    saldoTiempoAire,
                    saldoServiciosPines,
                    quote(comentario)
                });
        setEmpleado(empleado);
        setCliente(cliente);
        this.producto = producto;
        this.proveedor = proveedor;
        this.tipo = tipo;
        this.descripcion = descripcion;
        this.montoAbonado = montoAbonado;
        this.numero = numero;
        this.estado = estado;
        this.plataforma = plataforma;
        this.requestId = requestId;
        this.saldoTiempoAire = saldoTiempoAire;
        this.saldoServiciosPines = saldoServiciosPines;
        this.comentario = comentario;
    }

    /**
     * Doubles embedded single quotes and wraps the result, so "O'Hara" becomes 'O''Hara'; null
     * becomes the empty literal '' rather than SQL NULL.
     */
    private static String quote(String value) {
        if (value == null) {
            return "''";
        }
        return "'" + value.replace("'", "''") + "'";
    }

    public int getId() {
        return id;
    }

    public String getProducto() {
        return producto;
    }

    public String getProveedor() {
        return proveedor;
    }

    public String getFecha() {
        return fecha;
    }

    public String getTipo() {
        return tipo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public float getMontoAbonado() {
        return montoAbonado;
    }

    public String getNumero() {
        return numero;
    }

    public boolean isEstado() {
        return estado;
    }

    public String getComentario() {
        return comentario;
    }

    /**
     * Asigna el cliente y su id; sin cliente se usa el id 1.
     *
     * @param cliente cliente del servicio.
     */
    private void setCliente(Cliente cliente) {
        this.cliente = cliente;
        this.idCliente = (cliente != null) ? cliente.getId() : 1;
    }

    /**
     * Asigna el empleado y su id; sin empleado se usa el id 1.
     *
     * @param empleado empleado que registró el servicio.
     */
    private void setEmpleado(Employee empleado) {
        this.empleado = empleado;
        this.idEmpleado = (empleado != null) ? empleado.getId() : 1;
    }

    @Override
    public Object[] getFilaTabla() {
        // Same order as INSERT_COLUMNS but with raw, unquoted values and resolved ids, so a null
        // client shows as 1.
        return new Object[]{
            idEmpleado,
            idCliente,
            producto,
            proveedor,
            tipo,
            descripcion,
            montoAbonado,
            numero,
            estado,
            plataforma,
            requestId,
            saldoTiempoAire,
            saldoServiciosPines,
            comentario
        };
    }

    /**
     * Devuelve los servicios registrados entre ambas fechas (incluido todo el
     * día final), del más reciente al más antiguo. Sin fechas devuelve todos.
     *
     * @param fechaInicio fecha inicial.
     * @param fechaFin fecha final.
     * @return servicios encontrados.
     */
    public List<HistorialEServicios> findBetween(Date fechaInicio, Date fechaFin) {
        // When the additional cash register is active, rows come from the catalog client and
        // sorting and date filtering are done in memory to match the SQL branch below.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            List<String[]> rows = new ArrayList<>(CatalogoClient.INSTANCE.getCatalogo(TABLE_NAME));
            // Sorts by numeric id, b before a, giving newest first like ORDER BY id DESC; a
            // non-numeric id throws NumberFormatException.
            rows.sort((a, b) -> Integer.compare(Integer.parseInt(b[0]), Integer.parseInt(a[0])));
            if (fechaInicio != null && fechaFin != null) {
                String inicio = AppUtils.formatFecha(fechaInicio) + " 00:00:00";
                // The upper bound is midnight of the day after fechaFin and is exclusive, so for a
                // range ending on day D every record up to 23:59:59 of D is kept.
                String fin = AppUtils.formatFecha(AppUtils.addDays(fechaFin, 1)) + " 00:00:00";
                // Drops rows with no date and rows outside [inicio, fin), comparing the date text
                // against the bounds as plain strings.
                rows.removeIf(row -> row[Columna.FECHA.getIndex()] == null || row[Columna.FECHA.getIndex()].compareTo(inicio) < 0 || row[Columna.FECHA.getIndex()].compareTo(fin) >= 0);
            }
            return fromRows(rows);
        }
        // Database path: the same half-open bounds become a WHERE clause, and without both dates
        // every row is returned.
        connection = DatabaseConnectionManager.getInstance();
        StringBuilder query = new StringBuilder()
                .append("SELECT * FROM ").append(TABLE_NAME);
        if (fechaInicio != null && fechaFin != null) {
            String inicio = AppUtils.formatFecha(fechaInicio) + " 00:00:00";
            String fin = AppUtils.formatFecha(AppUtils.addDays(fechaFin, 1)) + " 00:00:00";
            query.append(" WHERE fecha >= '").append(inicio)
                    .append("' AND fecha < '").append(fin).append("'");
        }
        query.append(" ORDER BY id DESC");
        return fromRows(connection.queryRows(query.toString()));
    }

    /**
     * Convierte filas de la tabla en objetos {@code HistorialEServicios}.
     *
     * @param rows filas leídas.
     * @return registros convertidos.
     */
    private List<HistorialEServicios> fromRows(List<String[]> rows) {
        List<HistorialEServicios> serviceHistory = new ArrayList<>();
        for (String[] row : rows) {
            // Estado is true only for the text "1"; the ids, amount and both balances must parse
            // as numbers or the whole conversion throws.
            serviceHistory.add(new HistorialEServicios(
                    Integer.parseInt(row[Columna.ID.getIndex()]),
                    findEmpleadoById(Integer.parseInt(row[Columna.ID_EMPLEADO.getIndex()])),
                    findClienteById(Integer.parseInt(row[Columna.ID_CLIENTE.getIndex()])),
                    row[Columna.PRODUCTO.getIndex()],
                    row[Columna.FECHA.getIndex()],
                    row[Columna.PROVEEDOR.getIndex()],
                    row[Columna.TIPO.getIndex()],
                    row[Columna.DESCRIPCION.getIndex()],
                    Float.parseFloat(row[Columna.MONTO.getIndex()]),
                    row[Columna.NUMERO.getIndex()],
                    "1".equals(row[Columna.ESTADO.getIndex()]),
                    row[Columna.PLATAFORMA.getIndex()],
                    row[Columna.REQUEST_ID.getIndex()],
                    Float.parseFloat(row[Columna.SALDO_TIEMPO_AIRE.getIndex()]),
                    Float.parseFloat(row[Columna.SALDO_SERVICIOS.getIndex()]),
                    row[Columna.COMENTARIO.getIndex()]
            ));
        }
        return serviceHistory;
    }

    /**
     * Linear search of the shared cache; on a miss it builds an Employee from the id alone and
     * caches it, so rows with the same employee id share one instance.
     */
    private static Employee findEmpleadoById(int employeeId) {
        return CACHED_EMPLEADOS.stream()
                .filter(x -> x.getId() == employeeId)
                .findFirst()
                .orElseGet(() -> {
                    Employee newEmployee = new Employee(employeeId);
                    CACHED_EMPLEADOS.add(newEmployee);
                    return newEmployee;
                });
    }

    private static Cliente findClienteById(int clienteId) {
        return CACHED_CLIENTES.stream()
                .filter(x -> x.getId() == clienteId)
                .findFirst()
                .orElseGet(() -> {
                    Cliente newCliente = new Cliente(clienteId);
                    CACHED_CLIENTES.add(newCliente);
                    return newCliente;
                });
    }

    @Override
    public String toString() {
        // Shows the client's name, or "N/A" when there is none, with the amount to two decimals,
        // e.g. Monto: 12.50.
        return String.format(
                "ID: %d, Cliente: %s, Fecha: %s, Monto: %.2f, Estado: %b",
                id, (cliente != null) ? cliente.getNombre() : "N/A", fecha, montoAbonado, estado
        );
    }
}
