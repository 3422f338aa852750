/*
 * Models one row of the venta table and loads, inserts and updates it. The id constructor reads
 * the row through the remote sale client when the additional cash register is active, and
 * otherwise reads it straight from the database. Customer and employee come from caches, and the
 * doctor is built according to the business type setting. The insert constructor hands pre-quoted
 * values to the base class, while update, clearEnvasePendiente and setFactura write changes back
 * by id. getTransferAmount derives the amount paid by bank transfer from the payment method,
 * consulting venta_pagos for mixed or credit sales.
 */
package modelo.ventas;

import api.AppSetting;
import api.AppStrings;
import app.cache.RecordCache;
import app.cache.UserCache;
import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import javalin.client.SaleClient;
import javalin.service.EntityMapper;
import modelo.EntidadBase;
import modelo.cliente.Cliente;
import modelo.cliente.Doctor;
import modelo.cliente.Employee;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Clase que contiene los atributos de una venta
 */
public class Sale extends EntidadBase {

    /**
     * Column positions with id at 0; the rest follow the INSERT_INTO order shifted by one, ending
     * with is_app at 16.
     */
    public static int ID = 0;
    public static int ID_CAJA = 1;
    public static int ID_CLIENTE = 2;
    public static int ID_EMPLEADO = 3;
    public static int ID_MEDICO = 4;
    public static int FECHA = 5;
    public static int MONTO_PAGADO = 6;
    public static int TOTAL_PAGAR = 7;
    public static int ESTADO = 8;
    public static int TIPO = 9;
    public static int COMENTARIO = 10;
    public static int PENDIENTE = 11;
    public static int FORMA_DE_PAGO = 12;
    public static int IS_ENVASE_PENDIENTE = 13;
    public static int IS_RUTA = 14;
    public static int STATUS_RUTA = 15;
    public static int IS_APP = 16;

    //atributos
    protected int id;
    protected int id_caja;
    /**
     * Kept equal to cliente.getId() by setCliente; update writes this id, not the object.
     */
    protected int idCliente;
    private Cliente cliente;
    protected int idEmpleado;
    private Employee empleado;
    protected int idMedico;
    private Doctor medico;
    private String fecha;
    private String estado;
    private String tipo;
    private String comentario;
    private String forma_pago;
    private String statusRuta;
    private float montoPagado;
    private float totalPagar;
    private float pendiente;
    private boolean isEnvasePendiente;
    private boolean isRuta;
    private boolean isApp;
    private static String TABLE_NAME = "venta";
    /**
     * Column names in the same order as the values array built by the insert constructor; id is
     * left out.
     */
    private static String[] INSERT_INTO
            = {
                "id_caja", "id_cliente", "id_empleado", "id_medico",
                "fecha", "monto_pagado", "total_pagar", "estado", "tipo", "comentario", "pendiente", "forma_pago", "is_envase_pendiente",
                "is_ruta", "status_ruta", "is_app"
            };

    /**
     * Constructor de Consulta
     * <p>
     * @param id identificador de sale que se desea encontrar</p>
     */
    public Sale(final int id) {
        super(TABLE_NAME);
        this.id = id;
        // con la caja adicional activa, la venta se lee del cliente remoto en lugar de la base de datos
        if (CatalogoClient.isCajaAdicionalActiva()) {
            // A null or empty map leaves every field at its default, and the return below still
            // skips the database read.
            Map<String, Object> sale = SaleClient.INSTANCE.getSale(this.id);
            if (sale != null && !sale.isEmpty()) {
                this.id_caja = EntityMapper.getInt(sale, "idCaja", 1);
                this.idCliente = EntityMapper.getInt(sale, "idCliente", 1);
                this.setCliente(RecordCache.getById(this.idCliente));
                this.idEmpleado = EntityMapper.getInt(sale, "idEmpleado", 1);
                this.setEmpleado(UserCache.getById(this.idEmpleado));
                this.idMedico = EntityMapper.getInt(sale, "idMedico", 1);
                // The stored doctor id is used only when the business type equals FARMACIA,
                // ignoring case. Any other type gets a fixed generic doctor with id 1, while
                // idMedico still keeps the stored value.
                if (AppSetting.GIRO.getValue().equalsIgnoreCase("FARMACIA")) {
                    this.medico = new Doctor(this.idMedico);
                } else {
                    this.medico = new Doctor(1, "1 GENERICO", "1234567890", "NA", "", "", "");
                }
                this.fecha = EntityMapper.getString(sale, "fecha");
                this.montoPagado = EntityMapper.getFloat(sale, "montoPagado", 0F);
                this.totalPagar = EntityMapper.getFloat(sale, "totalPagar", 0F);
                this.estado = EntityMapper.getString(sale, "estado");
                this.tipo = EntityMapper.getString(sale, "tipo");
                this.comentario = EntityMapper.getString(sale, "comentario");
                this.pendiente = EntityMapper.getFloat(sale, "pendiente", 0F);
                this.forma_pago = EntityMapper.getString(sale, "formaPago");
                this.isEnvasePendiente = EntityMapper.getBoolean(sale, "isEnvasePendiente");
                this.isRuta = EntityMapper.getBoolean(sale, "isRuta");
                this.statusRuta = EntityMapper.getString(sale, "statusRuta");
                this.isApp = EntityMapper.getBoolean(sale, "isApp");
                int idFac = EntityMapper.getInt(sale, "idFactura", 0);
                // Invoice ids of zero or less are kept as null, so getIdFactura returns null for a
                // sale with no invoice.
                this.idFactura = idFac > 0 ? idFac : null;
                String estadoFac = EntityMapper.getString(sale, "estadoFactura");
                // An empty invoice state falls back to NO_FACTURADO.
                this.estadoFactura = estadoFac.isEmpty() ? "NO_FACTURADO" : estadoFac;
            }
            // Returns here whether or not a sale came back, so conexion is not set on this path.
            return;
        }
        this.conexion = DatabaseConnectionManager.getInstance();

        String query = "SELECT * FROM " + TABLE_NAME + " WHERE id = ?";
        try (Connection connection = this.conexion.getConnection();
                PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setInt(1, this.id);
            try (ResultSet resultSet = statement.executeQuery()) {
                // With no matching row the object keeps only its id and the field defaults.
                if (resultSet.next()) {
                    // The read helpers turn a failing column read into 0 or an empty string, so
                    // one bad column does not abort loading the rest.
                    this.id_caja = readInt(resultSet, "id_caja");
                    this.idCliente = readInt(resultSet, "id_cliente");
                    this.setCliente(RecordCache.getById(this.idCliente));
                    this.idEmpleado = readInt(resultSet, "id_empleado");
                    this.setEmpleado(UserCache.getById(this.idEmpleado));
                    this.idMedico = readInt(resultSet, "id_medico");
                    if (AppSetting.GIRO.getValue().equalsIgnoreCase("FARMACIA")) {
                        this.medico = new Doctor(this.idMedico);
                    } else {
                        this.medico = new Doctor(1, "1 GENERICO", "1234567890", "NA", "", "", "");
                    }
                    this.fecha = readString(resultSet, "fecha");
                    this.montoPagado = readFloat(resultSet, "monto_pagado");
                    this.totalPagar = readFloat(resultSet, "total_pagar");
                    this.estado = readString(resultSet, "estado");
                    this.tipo = readString(resultSet, "tipo");
                    this.comentario = readString(resultSet, "comentario");
                    this.pendiente = readFloat(resultSet, "pendiente");
                    this.forma_pago = readString(resultSet, "forma_pago");
                    String pendienteEnvase = readString(resultSet, "is_envase_pendiente");
                    // Flag columns are read as text and count as true only for 1 or true in any
                    // case, so 1/0 and true/false storage both read correctly. NULL and other
                    // values give false.
                    this.isEnvasePendiente = "1".equals(pendienteEnvase) || "true".equalsIgnoreCase(pendienteEnvase);
                    String ruta = readString(resultSet, "is_ruta");
                    this.isRuta = "1".equals(ruta) || "true".equalsIgnoreCase(ruta);
                    this.statusRuta = readString(resultSet, "status_ruta");
                    String app = readString(resultSet, "is_app");
                    this.isApp = "1".equals(app) || "true".equalsIgnoreCase(app);

                    // Each invoice column is read in its own try block, so a table lacking them
                    // still loads the sale with no invoice. wasNull catches a SQL NULL, which
                    // getInt reports as 0.
                    try {
                        int idFac = resultSet.getInt("id_factura");
                        this.idFactura = resultSet.wasNull() || idFac <= 0 ? null : idFac;
                    } catch (SQLException ex2) {
                        this.idFactura = null;
                    }
                    try {
                        this.estadoFactura = resultSet.getString("estado_factura");
                    } catch (SQLException ex2) {
                        this.estadoFactura = "NO_FACTURADO";
                    }
                    // A NULL or empty state column ends as NO_FACTURADO.
                    if (this.estadoFactura == null || this.estadoFactura.isEmpty()) {
                        this.estadoFactura = "NO_FACTURADO";
                    }
                }
            }
        } catch (SQLException ex) {
            // Connection or query errors are only printed, leaving the object partly filled.
            ex.printStackTrace();
        }
    }

    /**
     * Constructor vacío
     */
    public Sale() {
        super(TABLE_NAME);
    }

    /**
     * Constructor de Captura
     * <p>
     * @param id identificador único de Sale</p>
     * <p>
     * @param id_caja identificador de la caja
     * @param cliente cliente de la venta
     * @param empleado empleado de la venta
     * @param medico medico de la venta
     * @param isAppSale indica si la venta viene de la app
     */
    public Sale(final int id, int id_caja, Cliente cliente, Employee empleado, Doctor medico, String fecha, float montoPagado, float total_pagar, String estado, String tipo, String comentario, float pendiente, String forma_pago, boolean isEnvasePendiente, boolean isRuta, String statusRuta, boolean isAppSale) {
        super(TABLE_NAME);
        this.id = id;
        this.id_caja = id_caja;
        // Builds an in-memory sale with a known id and no database access; both setters read
        // getId, so cliente and empleado must be non-null.
        this.setCliente(cliente);
        this.setEmpleado(empleado);
        this.medico = medico;
        this.fecha = fecha;
        this.montoPagado = montoPagado;
        this.totalPagar = total_pagar;
        this.pendiente = pendiente;
        this.estado = estado;
        this.tipo = tipo;
        this.comentario = comentario;
        this.forma_pago = forma_pago;
        this.isEnvasePendiente = isEnvasePendiente;
        this.isRuta = isRuta;
        this.statusRuta = statusRuta;
        this.isApp = isAppSale;
    }

    /**
     * Constructor de Insert
     * <p>
     * @param id_caja identificador de la caja
     * @param cliente cliente de la venta
     * @param empleado empleado de la venta
     * @param doctor medico de la venta
     * @param totalPagar total a pagar
     * @param isAppSale indica si la venta viene de la app
     */
    public Sale(int id_caja, Cliente cliente, Employee empleado, Doctor doctor, String fecha, float montoPagado,
            float totalPagar, String estado, String tipo, String comentario,
            float pendiente, String forma_pago, boolean isEnvasePendiente, boolean isRuta, String statusRuta,
            boolean isAppSale) {
        // The base class receives the values in INSERT_INTO order, with strings already wrapped by
        // quote and booleans turned into 1 or 0. cliente, empleado and doctor must be non-null
        // because their ids are read here, and id stays 0.
        super(TABLE_NAME, INSERT_INTO,
                new Object[]{
                    id_caja, cliente.getId(), empleado.getId(), doctor.getId(), quote(fecha),
                    montoPagado, totalPagar, quote(estado), quote(tipo), quote(comentario),
                    pendiente, quote(forma_pago), isEnvasePendiente ? 1 : 0, isRuta ? 1 : 0,
                    quote(statusRuta), isAppSale ? 1 : 0
                });
        this.id_caja = id_caja;
        this.setCliente(cliente);
        this.setEmpleado(empleado);
        this.medico = doctor;
        this.fecha = fecha;
        this.montoPagado = montoPagado;
        this.totalPagar = totalPagar;
        this.pendiente = pendiente;
        this.estado = estado;
        this.tipo = tipo;
        this.comentario = comentario;
        this.forma_pago = forma_pago;
        this.isEnvasePendiente = isEnvasePendiente;
        this.isRuta = isRuta;
        this.statusRuta = statusRuta;
        this.isApp = isAppSale;
    }

    /**
     * @return el id
     */
    public int getId() {
        return this.id;
    }

    /**
     * metodo para devolver los datos de esta clase
     * @return los valores de la venta
     */
    @Override
    public final Object[] getFilaTabla() {
        // Returns the stored ids rather than the linked objects and leaves out id and the invoice
        // fields.
        return new Object[]{this.id_caja, this.idCliente, this.idEmpleado, this.idMedico,
            this.fecha, this.montoPagado, this.totalPagar, this.estado, this.tipo,
            this.pendiente, this.comentario, this.forma_pago, this.isEnvasePendiente,
            this.isRuta, this.statusRuta, this.isApp
        };
    }

    /**
     * Wraps text as a SQL literal by doubling single quotes, and on MariaDB also doubling
     * backslashes. For example, O'Neil becomes 'O''Neil'. String.valueOf turns a null value into
     * the word null inside quotes.
     */
    private static String quote(String value) {
        String texto = String.valueOf(value).replace("'", "''");
        if (DatabaseConnectionManager.getInstance().isMariaDb()) {
            texto = texto.replace("\\", "\\\\");
        }
        return "'" + texto + "'";
    }

    /**
     * A SQLException, such as one for an unknown column, yields 0; getInt itself also returns 0
     * for SQL NULL.
     */
    private static int readInt(ResultSet rs, String column) {
        try {
            return rs.getInt(column);
        } catch (SQLException ex) {
            return 0;
        }
    }

    private static float readFloat(ResultSet rs, String column) {
        try {
            return rs.getFloat(column);
        } catch (SQLException ex) {
            return 0F;
        }
    }

    /**
     * Both NULL and a failing read give an empty string, so the flag and text fields never receive
     * null from here.
     */
    private static String readString(ResultSet rs, String column) {
        try {
            String value = rs.getString(column);
            return value != null ? value : "";
        } catch (SQLException ex) {
            return "";
        }
    }

    /**
     * @return el cliente
     */
    public final Cliente getCliente() {
        return this.cliente;
    }

    /**
     * @return el empleado
     */
    public final Employee getEmpleado() {
        return this.empleado;
    }

    /**
     * @param empleado el empleado a establecer
     */
    public final void setEmpleado(Employee empleado) {
        this.empleado = empleado;
        // A null employee throws NullPointerException here after the object field is already
        // assigned; otherwise idEmpleado follows the object.
        this.idEmpleado = empleado.getId();
    }

    /**
     * @return el medico
     */
    public final Doctor getMedico() {
        return this.medico;
    }

    /**
     * @return la fecha
     */
    public final String getFecha() {
        return this.fecha;
    }

    /**
     * @return el estado
     */
    public final String getEstado() {
        return this.estado;
    }

    /**
     * @return el tipo
     */
    public final String getTipo() {
        return this.tipo;
    }

    /**
     * @return el comentario
     */
    public final String getComentario() {
        return this.comentario;
    }

    /**
     * @return el montoPagado
     */
    public final float getMontoPagado() {
        return this.montoPagado;
    }

    /**
     * @return el totalPagar
     */
    public float getTotalPagar() {
        return this.totalPagar;
    }

    /**
     * @return el pendiente
     */
    public final float getPendiente() {
        return this.pendiente;
    }

    /**
     * @return el forma_pago
     */
    public final String getFormaPago() {
        return this.forma_pago;
    }

    /**
     * @param forma_pago el forma_pago a establecer
     */
    public final void setFormaPago(String forma_pago) {
        this.forma_pago = forma_pago;
    }

    /**
     * Calcula el monto pagado por transferencia.
     * - Si el estado coincide con la etiqueta de cancelada, retorna 0
     * - Si forma_pago contiene "TRANSFERENCIA", retorna totalPagar
     * - Si forma_pago contiene "MIXTO" o "CREDIT", suma en venta_pagos solo
     * los pagos por TRANSFERENCIA
     */
    public final float getTransferAmount() {
        // Cancelled sales count no transfer. The label comes from AppStrings and is compared
        // ignoring case, and because this check runs first it overrides the payment method.
        if (this.estado != null && this.estado.equalsIgnoreCase(AppStrings.CANCELLED_LABEL)) {
            return 0F;
        }
        // A payment method containing TRANSFERENCIA anywhere, in any case, counts the whole total.
        // It is checked before MIXTO, so a value naming both uses the total.
        if (this.forma_pago != null && this.forma_pago.toUpperCase().contains("TRANSFERENCIA")) {
            return this.totalPagar;
        }
        // Mixed or credit sales sum only the transfer payments: for example, a payment of 50
        // marked TRANSFERENCIA plus 30 in cash gives 50. Any other method gives 0.
        if (this.forma_pago != null && (this.forma_pago.toUpperCase().contains("MIXTO") || this.forma_pago.toUpperCase().contains("CREDIT"))) {
            return this.sumPaymentsByMethod("TRANSFERENCIA");
        }
        return 0F;
    }

    private float sumPaymentsByMethod(String method) {
        // An id of zero or less means there is no stored row to match, so no query runs.
        if (this.id <= 0) {
            return 0F;
        }
        float total = 0F;
        // A payment counts when comprobante or movimiento contains the method text in any case;
        // COALESCE turns NULL columns into empty text, which simply fails the match.
        String sql = "SELECT monto_abonado FROM venta_pagos WHERE id_venta = ? AND (UPPER(COALESCE(comprobante,'')) LIKE ? OR UPPER(COALESCE(movimiento,'')) LIKE ?)";
        try (Connection connection = DatabaseConnectionManager.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, this.id);
            statement.setString(2, "%" + method.toUpperCase() + "%");
            statement.setString(3, "%" + method.toUpperCase() + "%");
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    total += resultSet.getFloat("monto_abonado");
                }
            }
        } catch (Exception ignored) {
        }
        // Any error is swallowed, returning whatever was summed before it, possibly 0.
        return total;
    }

    /**
     * @param montoPagado el montoPagado a establecer
     */
    public final void setMontoPagado(float montoPagado) {
        this.montoPagado = montoPagado;
    }

    /**
     * @param totalPagar el totalPagar a establecer
     */
    public final void setTotalPagar(float totalPagar) {
        this.totalPagar = totalPagar;
    }

    /**
     * @param id the id to set
     */
    public final void setId(int id) {
        this.id = id;
    }

    /**
     * @param cliente el cliente a establecer
     */
    public final void setCliente(Cliente cliente) {
        this.idCliente = cliente.getId();
        this.cliente = cliente;
    }

    ArrayList<Cliente> listaCliente = new ArrayList<>();
    ArrayList<Employee> listaEmpleados = new ArrayList<>();
    ArrayList<Doctor> listaMedicos = new ArrayList<>();

    /**
     * @param fecha el fecha a establecer
     */
    public final void setFecha(String fecha) {
        this.fecha = fecha;
    }

    /**
     * @param pendiente el pendiente a establecer
     */
    public final void setPendiente(float pendiente) {
        this.pendiente = pendiente;
    }

    /**
     * @param estado el estado a establecer
     */
    public final void setEstado(String estado) {
        this.estado = estado;
    }

    /**
     * @return el id_caja
     */
    public final int getIdCaja() {
        return this.id_caja;
    }

    @Override
    public void update() {
        this.conexion = DatabaseConnectionManager.getInstance();
        // Writes every column except id_medico and fecha, keyed by id. String.valueOf stores null
        // strings as the text null, and errors are only printed.
        String sql = "UPDATE "
                + TABLE_NAME + " \n SET "
                + "\nid_caja = ?"
                + ",id_cliente = ?"
                + ",id_empleado= ?"
                + ",monto_pagado = ?"
                + ",total_pagar = ?"
                + ",pendiente = ?"
                + ",estado  = ?"
                + ",tipo = ?"
                + ",comentario = ?"
                + ",forma_pago = ?"
                + ",is_envase_pendiente = ?"
                + ",is_ruta = ?"
                + ",status_ruta = ?"
                + ",is_app = ?"
                + "\nWHERE id = ?";
        try (Connection connection = this.conexion.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, this.id_caja);
            statement.setInt(2, this.idCliente);
            statement.setInt(3, this.idEmpleado);
            statement.setFloat(4, this.montoPagado);
            statement.setFloat(5, this.totalPagar);
            statement.setFloat(6, this.pendiente);
            statement.setString(7, String.valueOf(this.estado));
            statement.setString(8, String.valueOf(this.tipo));
            statement.setString(9, String.valueOf(this.comentario));
            statement.setString(10, String.valueOf(this.forma_pago));
            // Flags go as 1 or 0, the same form the insert constructor uses and the database
            // constructor reads back.
            statement.setInt(11, this.isEnvasePendiente ? 1 : 0);
            statement.setInt(12, this.isRuta ? 1 : 0);
            statement.setString(13, String.valueOf(this.statusRuta));
            statement.setInt(14, this.isApp ? 1 : 0);
            statement.setInt(15, this.id);
            statement.executeUpdate();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Quita el pendiente de envase y lo guarda en la base de datos; el
     * parametro no se usa.
     *
     * @param isEnvasePendiente no se usa
     */
    public final void clearEnvasePendiente(boolean isEnvasePendiente) {
        // The memory flag is cleared before the write, so it stays false even if executeStatement
        // fails. Only the int id is concatenated into the SQL.
        this.isEnvasePendiente = false;
        this.conexion = DatabaseConnectionManager.getInstance();
        this.conexion.executeStatement("UPDATE "
                + TABLE_NAME + " \n SET "
                + "\nis_envase_pendiente = " + 0
                + "\nWHERE id =" + this.id);
    }

    /**
     * @return the isEnvasePendiente
     */
    public final boolean isEnvasePendiente() {
        return this.isEnvasePendiente;
    }

    /**
     * Indica si la venta dejo pendiente la devolucion del envase.
     *
     * @return true cuando existe pendiente de envase.
     */
    public final boolean hasEnvasePendiente() {
        return this.isEnvasePendiente;
    }

    /**
     * Quita el pendiente de envase solo en memoria; el parametro no se usa.
     *
     * @param cleared no se usa
     */
    public final void resetEnvasePendiente(boolean cleared) {
        // Unlike clearEnvasePendiente, nothing is written to the database.
        this.isEnvasePendiente = false;
    }

    /**
     * @param comentario el comentario a establecer
     */
    public final void setComentario(String comentario) {
        this.comentario = comentario;
    }

    /**
     * @return el statusRuta
     */
    public final String getStatusRuta() {
        return this.statusRuta;
    }

    /**
     * @return the isApp
     */
    public boolean isApp() {
        return isApp;
    }

    /**
     * @return the isRuta
     */
    public final boolean isRuta() {
        return this.isRuta;
    }

    /**
     * These initializers run before any constructor body, so the values the id constructor assigns
     * replace these defaults.
     */
    private Integer idFactura = null;
    private String estadoFactura = "NO_FACTURADO";

    /**
     * @return el ID de la factura asociada (null si no tiene).
     */
    public final Integer getIdFactura() {
        return this.idFactura;
    }

    /**
     * @return el estado de la factura asociada.
     */
    public final String getEstadoFactura() {
        // Falls back to NO_FACTURADO when setFactura was given a null state.
        return this.estadoFactura != null ? this.estadoFactura : "NO_FACTURADO";
    }

    /**
     * Guarda la referencia de la factura asociada directamente en BD.
     * @param idFac ID de la factura generada.
     * @param estado Estado de la factura.
     */
    public final void setFactura(int idFac, String estado) {
        // Memory is updated before the write, so after a failed update the object reports the new
        // invoice while the row does not.
        this.idFactura = idFac;
        this.estadoFactura = estado;
        String sql = "UPDATE " + TABLE_NAME + " SET id_factura = ?, estado_factura = ? WHERE id = ?";
        try (Connection connection = DatabaseConnectionManager.getInstance().getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, idFac);
            statement.setString(2, String.valueOf(estado));
            statement.setInt(3, this.id);
            statement.executeUpdate();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

}
