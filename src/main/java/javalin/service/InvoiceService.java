/*
 * Lists sales not yet invoiced in a date range, issues one global invoice for a chosen set of
 * those sales through a PAC client, and cancels issued invoices. Each public method opens its own
 * connection from the injected source. Issuance and cancellation run under one static monitor in
 * manual-commit transactions. Issuance follows a fixed order: reserve a folio and claim the
 * tickets, commit, stamp with the PAC, write the stamped XML to disk, then insert the invoice and
 * its ticket links and commit again. Tax figures for each sale come from the active rows of the
 * impuesto table through TaxCalculator.
 */
package javalin.service;

import api.AppUtils;
import api.cfdi.CfdiJsonBuilder;
import api.cfdi.TaxCalculator;
import api.tax.pac.SwPacClient;
import conexion.DatabaseConnectionManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import lombok.SneakyThrows;
import modelo.impuesto.Impuesto;
import modelo.impuesto.IssuerConfig;
import modelo.reportes.ConnectionSource;

import org.json.JSONObject;

/** Emisión y cancelación de facturas en el servidor. */
public final class InvoiceService {
    /**
     * Static, so every instance in the JVM shares it; createGlobalInvoice and cancelInvoice hold
     * it for all their database and PAC work, so folio increments and ticket claims from this
     * process do not interleave.
     */
    private static final Object LOCK = new Object();
    /**
     * Opened once per public call and closed by try-with-resources there.
     */
    private final ConnectionSource connections;
    private final SwPacClient pacClient;
    /**
     * Evaluated only when an XML is saved, not at construction, so the data directory is resolved
     * at that moment.
     */
    private final Supplier<Path> xmlDirectory;

    /**
     * Wires the shared DatabaseConnectionManager connection, a new SwPacClient and the facturas
     * subfolder of the application data directory.
     */
    public InvoiceService() {
        this(() -> DatabaseConnectionManager.getInstance().getConnection(), new SwPacClient(),
                () -> Path.of(AppUtils.getDataDirectory(), "facturas"));
    }

    private InvoiceService(ConnectionSource connections, SwPacClient pacClient, Supplier<Path> xmlDirectory) {
        this.connections = connections;
        this.pacClient = pacClient;
        this.xmlDirectory = xmlDirectory;
    }

    @SneakyThrows
    public List<Map<String, Object>> listUninvoicedSales(String startDate, String endDate) {
        // LocalDate.parse accepts only ISO yyyy-MM-dd text and throws DateTimeParseException
        // otherwise; equal start and end dates form a valid one-day range.
        LocalDate start = LocalDate.parse(startDate), end = LocalDate.parse(endDate);
        if (end.isBefore(start)) throw new IllegalArgumentException("Rango de fechas inválido");
        try (Connection connection = connections.open();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT id,fecha,total_pagar FROM venta WHERE fecha>=? AND fecha<? AND estado<>'CANCELADO' AND (estado_factura IS NULL OR estado_factura IN ('','NO_FACTURADO')) ORDER BY id")) {
            // The end day is made inclusive by using the next midnight as an exclusive bound: an
            // end day D yields fecha < (D+1) 00:00:00, which keeps every time on D.
            statement.setString(1, start + " 00:00:00");
            statement.setString(2, end.plusDays(1) + " 00:00:00");
            // Rates are loaded once per call and reused for every row.
            List<Impuesto> taxes = loadTaxRates(connection);
            List<Map<String, Object>> result = new ArrayList<>();
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) result.add(toSaleMap(rows, taxes));
            }
            return result;
        }
    }

    /**
     * Builds an immutable map from a venta row with idVenta, fecha and total, plus subtotal and
     * impuestos derived from the total by TaxCalculator; Map.of rejects null values, so a null
     * fecha throws here. createGlobalInvoice reads these same keys back.
     */
    private static Map<String, Object> toSaleMap(ResultSet row, List<Impuesto> taxes) throws SQLException {
        float total = row.getFloat("total_pagar");
        TaxCalculator.TaxResult result = TaxCalculator.calculateTaxes(total, taxes);
        return Map.of("idVenta", row.getInt("id"), "fecha", row.getString("fecha"), "total", total,
                "subtotal", result.getSubtotal(), "impuestos", result.getTotalTransferred());
    }

    /**
     * Reads only active tax rows, turning each one into an Impuesto built from all its columns as
     * strings.
     */
    private List<Impuesto> loadTaxRates(Connection connection) throws SQLException {
        List<Impuesto> impuestos = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM impuesto WHERE is_activo=1")) {
            while (rows.next()) impuestos.add(new Impuesto(readRow(rows)));
        }
        return impuestos;
    }

    /**
     * With a null id, picks the active issuer flagged as default, or else the active one with the
     * lowest id; with an id, loads that row whether it is active or not. Either way it throws when
     * no row matches or when the issuer's PAC token is blank.
     */
    private IssuerConfig loadIssuer(Connection connection, Integer issuerId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(issuerId == null
                ? "SELECT * FROM facturacion_emisor WHERE activo=1 ORDER BY is_predeterminado DESC,id LIMIT 1"
                : "SELECT * FROM facturacion_emisor WHERE id=?")) {
            if (issuerId != null) statement.setInt(1, issuerId);
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) throw new IllegalStateException("Configure un emisor de facturación en el servidor");
                IssuerConfig issuer = new IssuerConfig(readRow(rows));
                if (issuer.getPacToken().isBlank()) throw new IllegalStateException("Configure el token PAC del emisor");
                return issuer;
            }
        }
    }

    /**
     * Returns every column of the current row as a string, in column order, shifting to JDBC's
     * 1-based indexes.
     */
    private static String[] readRow(ResultSet row) throws SQLException {
        String[] values = new String[row.getMetaData().getColumnCount()];
        for (int i = 0; i < values.length; i++) values[i] = row.getString(i + 1);
        return values;
    }

    @SneakyThrows
    public Map<String, Object> createGlobalInvoice(List<Integer> ticketIds, String periodicidad,
            String mes, String anio) {
        // Rejects a null or empty list, more than 10000 ids, duplicates (the set would be smaller
        // than the list) and null or non-positive ids; this also means the unboxing loop below
        // never meets a null.
        if (ticketIds == null || ticketIds.isEmpty() || ticketIds.size() > 10000
                || new HashSet<>(ticketIds).size() != ticketIds.size()
                || ticketIds.stream().anyMatch(id -> id == null || id <= 0)) {
            throw new IllegalArgumentException("Tickets inválidos");
        }
        // periodicidad must be one of 01 to 04, mes a two-digit month from 01 to 12, and anio
        // exactly four digits.
        if (periodicidad == null || mes == null || anio == null
                || !Set.of("01", "02", "03", "04").contains(periodicidad)
                || !mes.matches("0[1-9]|1[0-2]") || !anio.matches("[0-9]{4}")) {
            throw new IllegalArgumentException("Datos de factura global inválidos");
        }
        synchronized (LOCK) {
            try (Connection connection = connections.open()) {
                connection.setAutoCommit(false);
                try {
                    // The default issuer is found first and its counter is incremented in the
                    // database. The row is then reloaded by id, so the folio read is the one this
                    // transaction just reserved.
                    IssuerConfig template = loadIssuer(connection, null);
                    executeUpdate(connection, "UPDATE facturacion_emisor SET ultimo_folio=ultimo_folio+1 WHERE id=?", template.getId());
                    IssuerConfig issuer = loadIssuer(connection, template.getId());
                    int folio = issuer.getUltimoFolio();
                    // The reloaded counter already equals this invoice's folio; the in-memory copy
                    // is set back to the previous value before it reaches CfdiJsonBuilder.
                    issuer.setUltimoFolio(folio - 1);
                    List<Impuesto> taxes = loadTaxRates(connection);
                    List<Map<String, Object>> sales = new ArrayList<>();
                    List<CfdiJsonBuilder.ConceptLine> concepts = new ArrayList<>();
                    float subtotal = 0F, total = 0F;
                    for (int ticketId : ticketIds) {
                        // This conditional update claims the ticket. It changes one row only when
                        // the sale exists, is not cancelled and is not yet invoiced. A missing,
                        // cancelled, invoiced or already claimed ticket therefore throws, and the
                        // outer catch rolls back the folio and every claim made so far.
                        if (executeUpdate(connection, "UPDATE venta SET estado_factura='FACTURANDO_GLOBAL' WHERE id=? AND estado<>'CANCELADO' AND (estado_factura IS NULL OR estado_factura IN ('','NO_FACTURADO'))", ticketId) != 1)
                            throw new IllegalStateException("El ticket " + ticketId + " ya está facturado, cancelado o en proceso");
                        try (PreparedStatement searchSale = connection.prepareStatement("SELECT id,fecha,total_pagar FROM venta WHERE id=?")) {
                            searchSale.setInt(1, ticketId);
                            try (ResultSet sale = searchSale.executeQuery()) {
                                if (!sale.next()) throw new IllegalArgumentException("Ticket no encontrado");
                                Map<String, Object> saleData = toSaleMap(sale, taxes);
                                sales.add(saleData);
                                float saleSubtotal = ((Number) saleData.get("subtotal")).floatValue();
                                subtotal += saleSubtotal; total += ((Number) saleData.get("total")).floatValue();
                                // Each ticket becomes one concept with quantity 1 and its own
                                // subtotal as both unit value and amount, carrying the same tax
                                // list.
                                concepts.add(new CfdiJsonBuilder.ConceptLine("01010101", String.valueOf(ticketId),
                                        1F, "ACT", "ACTIVIDAD", "Venta con ticket " + ticketId,
                                        saleSubtotal, saleSubtotal, 0F, "02", taxes));
                            }
                        }
                    }
                    JSONObject cfdiJson = CfdiJsonBuilder.buildPublicInvoice(issuer, periodicidad, mes, anio, concepts);
                    // This commit makes the folio increment and the FACTURANDO_GLOBAL marks
                    // permanent before the PAC is contacted. Any failure from here on leaves those
                    // tickets in process and the folio consumed, and the outer rollback discards
                    // only work done after it.
                    connection.commit();
                    SwPacClient.StampResult stamp;
                    // An exception here is reported as an unconfirmed outcome, because the PAC
                    // call may have completed anyway.
                    try { stamp = pacClient.timbrar(issuer, cfdiJson); }
                    catch (Exception ex) { throw new IllegalStateException("No se confirmó el resultado del PAC. Los tickets quedan en proceso; consulte el PAC antes de reemitir.", ex); }
                    if (!stamp.isSuccess()) throw new IllegalStateException("Error PAC: " + stamp.getErrorMessage() + ". Los tickets quedan en proceso; consulte el PAC antes de reemitir.");
                    Path directory = xmlDirectory.get();
                    // In the serie, characters other than letters, digits, underscore and hyphen
                    // become underscores; in the UUID, characters other than letters, digits and
                    // hyphen do. Serie A B with folio 7 gives A_B_7_ followed by the cleaned UUID.
                    String name = issuer.getSerieDefault().replaceAll("[^a-zA-Z0-9_-]", "_") + "_" + folio + "_" + stamp.getUuid().replaceAll("[^a-zA-Z0-9-]", "_");
                    Path xml = directory.resolve(name + ".xml");
                    // Writes the string from getCfdiBase64 unchanged; the same string is stored in
                    // xml_timbrado below.
                    try { Files.createDirectories(directory); Files.writeString(xml, stamp.getCfdiBase64()); }
                    catch (Exception ex) { throw new IllegalStateException("PAC timbró UUID " + stamp.getUuid() + "; no se pudo guardar el XML. Los tickets quedan en proceso para recuperación.", ex); }
                    Map<String, Object> row = new LinkedHashMap<>();
                    // A global invoice is not tied to one sale, so id_venta is null and id_cliente
                    // is fixed at 1; the sales are linked through factura_global_tickets instead.
                    row.put("id_emisor", issuer.getId()); row.put("id_cliente", 1); row.put("id_venta", null);
                    row.put("uuid", stamp.getUuid()); row.put("serie", issuer.getSerieDefault()); row.put("folio", folio);
                    // Both dates come from the Fecha field of the built JSON; optString yields an
                    // empty string if that field is missing.
                    row.put("fecha_emision", cfdiJson.optString("Fecha")); row.put("fecha_timbrado", cfdiJson.optString("Fecha"));
                    row.put("tipo_comprobante", "I"); row.put("es_global", 1);
                    row.put("periodicidad_global", periodicidad); row.put("mes_global", mes); row.put("anio_global", anio);
                    row.put("forma_pago_sat", "01"); row.put("metodo_pago_sat", "PUE"); row.put("subtotal", subtotal);
                    // IVA and IEPS totals are stored as 0, while subtotal and total are the sums
                    // accumulated over the tickets.
                    row.put("descuento", 0); row.put("total_iva", 0); row.put("total_ieps", 0); row.put("total", total);
                    row.put("estado", "TIMBRADA"); row.put("sello_emisor", stamp.getSelloCfdi()); row.put("sello_sat", stamp.getSelloSat());
                    row.put("cadena_original", stamp.getCadenaOriginal()); row.put("no_certificado_sat", stamp.getNoCertificadoSat());
                    row.put("xml_timbrado", stamp.getCfdiBase64()); row.put("pdf_ruta", directory.resolve(name + ".pdf").toString());
                    row.put("qr_cadena", stamp.getQrCode());
                    int invoiceId;
                    try {
                        // The LinkedHashMap keeps insertion order, which insertRow uses for both
                        // the column list and the bound values.
                        invoiceId = insertRow(connection, "factura", row);
                        for (Map<String, Object> sale : sales) {
                            insertRow(connection, "factura_global_tickets", Map.of("id_factura", invoiceId, "id_venta", sale.get("idVenta"), "subtotal_facturable", sale.get("subtotal"), "total_impuestos", sale.get("impuestos"), "total_ticket", sale.get("total")));
                            // Each sale moves from FACTURANDO_GLOBAL to FACTURADO_GLOBAL and gets
                            // the new invoice id, all committed together with the invoice row.
                            executeUpdate(connection, "UPDATE venta SET id_factura=?,estado_factura='FACTURADO_GLOBAL' WHERE id=?", invoiceId, sale.get("idVenta"));
                        }
                        connection.commit();
                    } catch (Exception ex) { throw new IllegalStateException("PAC timbró UUID " + stamp.getUuid() + "; no se pudo guardar. Conserve " + xml + " y revise antes de volver a emitir", ex); }
                    return Map.of("idFactura", invoiceId, "uuid", stamp.getUuid(), "folio", folio, "serie", issuer.getSerieDefault(), "total", total);
                } catch (Exception ex) { connection.rollback(); throw ex; }
            }
        }
    }

    @SneakyThrows
    public Map<String, Object> cancelInvoice(int invoiceId, String motivo, String uuidSustitucion) {
        // uuidSustitucion must be non-null for every motivo; it may be empty except with motivo
        // 01, where it must also be non-blank.
        if (invoiceId <= 0 || motivo == null || uuidSustitucion == null || !Set.of("01", "02", "03", "04").contains(motivo)
                || ("01".equals(motivo) && uuidSustitucion.isBlank())) throw new IllegalArgumentException("Cancelación inválida");
        synchronized (LOCK) { try (Connection connection = connections.open()) {
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement("SELECT id_emisor,uuid,estado FROM factura WHERE id=?")) {
                statement.setInt(1, invoiceId);
                try (ResultSet row = statement.executeQuery()) {
                    if (!row.next()) throw new IllegalArgumentException("Factura no encontrada");
                    // An invoice already marked CANCELADA, in any letter case, skips the PAC call
                    // and still returns ok, so repeating a cancellation has no further effect.
                    if (!"CANCELADA".equalsIgnoreCase(row.getString("estado"))) {
                        // The issuer is loaded by the invoice's id_emisor, so an inactive issuer
                        // can still cancel its own invoices.
                        SwPacClient.CancelResult result = pacClient.cancelar(loadIssuer(connection, row.getInt("id_emisor")), row.getString("uuid"), motivo, uuidSustitucion);
                        // A rejected cancellation throws with the PAC message and the transaction
                        // rolls back, so the row keeps its state.
                        if (!result.isSuccess()) throw new IllegalStateException(result.getMessage());
                        executeUpdate(connection, "UPDATE factura SET estado='CANCELADA',motivo_cancelacion=?,uuid_sustitucion=? WHERE id=?", motivo, uuidSustitucion, invoiceId);
                    }
                }
                connection.commit();
                return Map.of("ok", true);
            } catch (Exception ex) { connection.rollback(); throw ex; }
        } }
    }

    /**
     * Binds the values in order with setObject and returns the affected row count, which callers
     * use to tell whether a conditional update matched.
     */
    private static int executeUpdate(Connection connection, String query, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            return statement.executeUpdate();
        }
    }

    /**
     * Builds INSERT INTO table (keys) VALUES (?,...) with one placeholder per entry. Table and
     * column names go into the SQL text, so callers pass only literal names, while values are
     * bound. Columns and values come from iterating the same map, so they line up even for Map.of,
     * whose order is unspecified. Returns the first generated key and throws if the driver reports
     * none.
     */
    private static int insertRow(Connection connection, String table, Map<String, Object> values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table + " ("
                + String.join(",", values.keySet()) + ") VALUES (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")", Statement.RETURN_GENERATED_KEYS)) {
            int index = 1; for (Object value : values.values()) statement.setObject(index++, value); statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) { if (!keys.next()) throw new SQLException("ID no disponible"); return keys.getInt(1); }
        }
    }
}
