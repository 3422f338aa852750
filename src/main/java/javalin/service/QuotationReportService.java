/*
 * Lists visible quotations that have at least one detail line whose product exists, optionally
 * limited to a date range. Each result is a row of eight strings: id, client name, employee name,
 * date, total, comment, expiry and visible flag, ordered by id.
 */
package javalin.service;

import conexion.DatabaseConnectionManager;
import modelo.reportes.ConnectionSource;
import lombok.SneakyThrows;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

public final class QuotationReportService {
  private final ConnectionSource connections;
  public QuotationReportService() { this(() -> DatabaseConnectionManager.getInstance().getConnection()); }
  private QuotationReportService(ConnectionSource connections) { this.connections = connections; }

  @SneakyThrows
  public final ArrayList<String[]> listQuotations(String inicio, String fin) {
    boolean porFecha = inicio != null && !inicio.isBlank() && fin != null && !fin.isBlank();
    // The dates come both or neither: a single blank date throws, and two blanks list every
    // quotation.
    if ((inicio == null || inicio.isBlank()) != (fin == null || fin.isBlank())) throw new IllegalArgumentException("Se requieren ambas fechas");
    LocalDate fechaInicio = porFecha ? LocalDate.parse(inicio) : null, fechaFin = porFecha ? LocalDate.parse(fin) : null;
    // Dates must be ISO yyyy-MM-dd for LocalDate.parse, and a start after the end is rejected.
    if (porFecha && fechaFin.isBefore(fechaInicio)) throw new IllegalArgumentException("Rango de fechas inválido");
    String sql = "SELECT v.id,c.nombre,e.nombre,v.fecha,v.total_pagar,v.comentario,v.fecha_expiracion,v.visible"
        + " FROM cotizacion v INNER JOIN cliente c ON c.id=v.id_cliente INNER JOIN empleado e ON e.id=v.id_empleado"
        + " WHERE v.visible=1 AND EXISTS (SELECT 1 FROM detalle_cotizacion dv INNER JOIN producto p ON p.id=dv.id_producto WHERE dv.id_cotizacion=v.id)"
        + (porFecha ? " AND v.fecha >= ? AND v.fecha < ?" : "") + " ORDER BY v.id";
    ArrayList<String[]> datos = new ArrayList<String[]>();
    try (Connection c = connections.open()) {
      if (c == null) throw new SQLException("No hay conexión para consultar cotizaciones");
      try (PreparedStatement ps = c.prepareStatement(sql)) {
        // The inclusive day range becomes a half-open timestamp range. An end of the 10th is bound
        // as the 11th at 00:00:00, so every time on the 10th is included.
        if (porFecha) { ps.setString(1, fechaInicio + " 00:00:00"); ps.setString(2, fechaFin.plusDays(1) + " 00:00:00"); }
        try (ResultSet rs = ps.executeQuery()) {
          // The eight values are read in SELECT order as strings.
          while (rs.next()) { String[] fila = new String[8]; for (int i = 0; i < fila.length; i++) fila[i] = rs.getString(i + 1); datos.add(fila); }
        }
      }
    }
    return datos;
  }
}
