/*
 * Static helpers on the traspaso table that link request-type transfers to the shipments made for
 * them, using the branch pair to scope each query. A request can be marked for tracking, and a
 * shipment can be tied to its request through id_solicitud_origen. resumirLineas then totals
 * shipped, received and missing quantities per product line across all live shipments of that
 * request. The totals are keyed by claveLinea so that callers can match them against their own
 * lines.
 */
package modelo.traspaso;

import conexion.DatabaseConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reglas de persistencia que vinculan un traspaso con la solicitud que lo originó.
 */
public final class VinculosSolicitud {

    /**
     * Per-line totals: quantity sent, quantity counted as received, and the shortfall reported on
     * shipments marked as having a difference.
     */
    public record ResumenLinea(float enviada, float recibida, float diferencia) {
    }

    /**
     * Matches the request row itself or rows whose id_traspaso_origen points to it. This happens
     * only when both branches match and the type is SOLICITUD, compared case-insensitively.
     */
    public static void activarSeguimiento(int id, int idSucursalOrigen, int idSucursalDestino) {
        DatabaseConnectionManager.getInstance().executePrepared(
                "UPDATE traspaso SET seguimiento_activo = 1 "
                        + "WHERE (id = ? OR id_traspaso_origen = ?) "
                        + "AND id_sucursal_origen = ? AND id_sucursal_destino = ? "
                        + "AND UPPER(tipo) = 'SOLICITUD'",
                id,
                id,
                idSucursalOrigen,
                idSucursalDestino);
    }

    /**
     * True if at least one matching request row has tracking active, using the same row selection
     * as activarSeguimiento.
     */
    public static boolean existeSeguimiento(int id, int idSucursalOrigen, int idSucursalDestino) {
        String consulta = "SELECT 1 FROM traspaso WHERE (id = ? OR id_traspaso_origen = ?) "
                + "AND id_sucursal_origen = ? AND id_sucursal_destino = ? "
                + "AND UPPER(tipo) = 'SOLICITUD' AND seguimiento_activo = 1";
        try (Connection con = DatabaseConnectionManager.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(consulta)) {
            ps.setInt(1, id);
            ps.setInt(2, id);
            ps.setInt(3, idSucursalOrigen);
            ps.setInt(4, idSucursalDestino);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No se pudo consultar el seguimiento", e);
        }
    }

    /**
     * Rejects any non-positive id before writing. The update applies only when the transfer
     * belongs to the given origin and destination branches.
     */
    public static void vincularSolicitud(int id, int idSolicitud, int idSucursalOrigen,
                                         int idSucursalDestino) {
        if (id <= 0 || idSolicitud <= 0 || idSucursalOrigen <= 0 || idSucursalDestino <= 0) {
            throw new IllegalArgumentException("Identidad de solicitud inválida");
        }
        DatabaseConnectionManager.getInstance().executePrepared(
                "UPDATE traspaso SET id_solicitud_origen = ? WHERE id = ? "
                        + "AND id_sucursal_origen = ? AND id_sucursal_destino = ?",
                idSolicitud,
                id,
                idSucursalOrigen,
                idSucursalDestino);
    }

    /**
     * Returns 0 both when the transfer does not exist and when its link column is NULL, since
     * getInt reads NULL as 0.
     */
    public static int obtenerSolicitudVinculada(int id) {
        try (Connection con = DatabaseConnectionManager.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT id_solicitud_origen FROM traspaso WHERE id = ?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No se pudo consultar la solicitud vinculada", e);
        }
    }

    /**
     * Only ENVIO transfers that are neither cancelled nor rejected are counted. For a line with 10
     * sent: RECIBIDO gives (10, 10, 0), CON DIFERENCIA with 8 recorded gives (10, 8, 2), and any
     * other state gives (10, 0, 0). Insertion order follows the result set.
     */
    public static Map<String, ResumenLinea> resumirLineas(int idSolicitud, int idSucursalOrigen,
                                                          int idSucursalDestino) {
        Map<String, ResumenLinea> resumen = new LinkedHashMap<>();
        String consulta = "SELECT d.codigo_barras, d.presentacion, "
                + "SUM(d.cantidad_total_aplicada), "
                + "SUM(CASE WHEN UPPER(t.estado)='RECIBIDO' THEN d.cantidad_total_aplicada "
                + "WHEN UPPER(t.estado)='CON DIFERENCIA' THEN COALESCE(d.cantidad_recibida,0) "
                + "ELSE 0 END), "
                + "SUM(CASE WHEN UPPER(t.estado)='CON DIFERENCIA' "
                + "THEN d.cantidad_total_aplicada-COALESCE(d.cantidad_recibida,0) "
                + "ELSE 0 END) "
                + "FROM traspaso t JOIN detalle_traspaso d ON d.id_traspaso = t.id "
                + "WHERE t.id_solicitud_origen = ? AND t.id_sucursal_origen = ? "
                + "AND t.id_sucursal_destino = ? AND UPPER(t.tipo) = 'ENVIO' "
                + "AND UPPER(t.estado) NOT IN ('CANCELADO','RECHAZADO') "
                + "GROUP BY d.codigo_barras, d.presentacion";
        try (Connection con = DatabaseConnectionManager.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(consulta)) {
            ps.setInt(1, idSolicitud);
            ps.setInt(2, idSucursalOrigen);
            ps.setInt(3, idSucursalDestino);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The database groups on raw values while the key trims and upper-cases the
                    // presentation. If two groups map to the same key, the later one replaces the
                    // earlier.
                    resumen.put(claveLinea(rs.getString(1), rs.getString(2)),
                            new ResumenLinea(rs.getFloat(3), rs.getFloat(4), rs.getFloat(5)));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No se pudo consultar el resumen de la solicitud", e);
        }
        return resumen;
    }

    /**
     * Joins trimmed barcode and upper-cased presentation with a NUL character, so " 750 " with
     * "pieza" becomes "750", NUL, "PIEZA". Null parts count as empty.
     */
    public static String claveLinea(String codigoBarras, String presentacion) {
        return (codigoBarras == null ? "" : codigoBarras.trim())
                + "\0"
                + (presentacion == null ? "" : presentacion.trim().toUpperCase(Locale.ROOT));
    }
}
