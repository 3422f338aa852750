/*
 * Turns a parsed ticket body into database rows. The body holds header fields plus up to five
 * lists of line maps, and it becomes either a ticket header with detail, physical-change and
 * credit-note lines, or, when only charge-note lines arrive, a quotation with its own details.
 * Both public entry points validate alternate-code lines before writing anything. Each line then
 * goes through one shared sequence: normalize its fields, find or create the product, register an
 * optional alternate code, compute the amount and pick a purchase presentation. saveTicket inserts
 * the header first so its lines can carry its id, while updateTicket replaces all lines of an
 * existing visible ticket inside one transaction. After a save, a task on the Swing event thread
 * shows a notification and reloads matching panels in every open window.
 */
package javalin.service;

import api.AppUtils;
import api.GtinValidator;

import app.cache.ProductCache;

import conexion.DatabaseConnectionManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import modelo.quotation.Quotation;
import modelo.quotation.QuotationDetail;
import modelo.cliente.Cliente;
import modelo.cliente.Employee;
import modelo.cliente.Proveedor;
import modelo.producto.Classification;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.ProductoPresentacion;
import modelo.producto.Producto;
import modelo.notacredito.CreditNoteLine;
import modelo.notacredito.PhysicalChangeDetail;
import modelo.notacredito.Ticket;
import modelo.notacredito.TicketDetail;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves ticket JSON bodies as purchase tickets, or as quotations when they only
 * contain charge-note lines.
 */
public class TicketImportService {

    private static final Logger log = LoggerFactory.getLogger(TicketImportService.class);

    /**
     * Returns a response map for the new ticket, or the quotation response when the body has only
     * charge-note lines. Throws IllegalArgumentException for a null or empty body or a bad
     * alternate code, and IllegalStateException when the header insert yields no id. An exception
     * raised while lines are being built comes after the header insert, so that header row stays
     * in the database.
     */
    @SuppressWarnings("unchecked")
    public final Map<String, Object> saveTicket(Map<String, Object> body) {
        if (body == null || body.isEmpty()) throw new IllegalArgumentException("El cuerpo del ticket no puede estar vacío.");

        // ── Extracción de campos con EntityMapper (una línea por campo) ──
        String comercioRaw = EntityMapper.getString(body, "comercio").trim();
        // The source can send the word null as text. Comparing case-insensitively turns "null",
        // "NULL" or "Null" into an empty string, which every later check treats as absent; the
        // same rule is applied to fecha and tipo_documento below.
        String comercio    = comercioRaw.equalsIgnoreCase("null") ? "" : comercioRaw;

        String fechaRaw = EntityMapper.getString(body, "fecha").trim();
        String fecha    = fechaRaw.equalsIgnoreCase("null") ? "" : fechaRaw;

        String tipoDocRaw    = EntityMapper.getString(body, "tipo_documento").trim();
        String tipoDocumento = tipoDocRaw.equalsIgnoreCase("null") ? "" : tipoDocRaw;

        // Each amount defaults to 0 when its key is missing. A total of 0 or less is what triggers
        // the recomputation from line amounts further down.
        float total                = EntityMapper.getFloat(body, "total",                0);
        float subtotal             = EntityMapper.getFloat(body, "subtotal",             0);
        float subtotalPromociones  = EntityMapper.getFloat(body, "subtotal_promociones", 0);
        float iva                  = EntityMapper.getFloat(body, "iva",                  0);
        float ieps                 = EntityMapper.getFloat(body, "ieps",                 0);
        float descuento            = EntityMapper.getFloat(body, "descuento",            0);

        // A key that is absent or not a list yields an empty list, so none of the five lists is
        // ever null. Elements are cast unchecked, and any element that is not a map is skipped
        // later by the line builders.
        List<Map<String, Object>> articulos =
                body.get("articulos") instanceof List<?> a ? (List<Map<String, Object>>) a : Collections.emptyList();
        List<Map<String, Object>> gratis =
                body.get("articulos_gratis") instanceof List<?> a ? (List<Map<String, Object>>) a : Collections.emptyList();
        List<Map<String, Object>> cambioFisico =
                body.get("articulos_cambio_fisico") instanceof List<?> a ? (List<Map<String, Object>>) a : Collections.emptyList();
        List<Map<String, Object>> remplazo =
                body.get("articulos_remplazo") instanceof List<?> a ? (List<Map<String, Object>>) a : Collections.emptyList();
        List<Map<String, Object>> notaCargo =
                body.get("articulos_nota_cargo") instanceof List<?> a ? (List<Map<String, Object>>) a : Collections.emptyList();
        // Validation covers all five lists before any insert, so one bad alternate code rejects
        // the whole body without leaving a header behind.
        for (var lista : List.of(articulos, gratis, cambioFisico, remplazo, notaCargo)) {
            validateAlternateCodes(lista);
        }

        // Si no hay items de tipo producto pero SÍ hay nota de cargo → guardar como COTIZACIÓN
        boolean hasRegularItems = !articulos.isEmpty()
                || !gratis.isEmpty()
                || !cambioFisico.isEmpty()
                || !remplazo.isEmpty();
        boolean hasNotaCargo    = !notaCargo.isEmpty();

        // The body becomes a quotation only when all four product lists are empty and the
        // charge-note list is not. A body with both regular items and charge notes stays a ticket,
        // and its charge notes become credit-note lines. A body with all five lists empty also
        // continues here and yields a header with no lines.
        if (!hasRegularItems && hasNotaCargo) {
            log.info("Ticket detectado como SOLO NOTA DE CARGO / CRÉDITO. Guardando como Cotización para comercio: {}", comercio);
            return saveNotaCargoAsQuotation(comercio, fecha, total, notaCargo, tipoDocumento);
        }

        // ── Lógica normal de ticket ──
        Proveedor proveedor = findOrCreateProveedor(comercio);
        // findDefaultEmpleado falls back to an empty Employee, so the header constructor receives
        // a non-null employee.
        Employee empleado = findDefaultEmpleado();
        // createAt is also returned as "fecha" in the response; the date read from the body only
        // appears inside the display text.
        String createAt = AppUtils.now();
        // The header expires seven days after the moment of saving.
        String expiresAt = AppUtils.formatDate(AppUtils.addDays(new Date(), 7));
        // Empty parts are dropped along with their separators. For example, an empty
        // tipo_documento, comercio "TIENDA" and an empty fecha give "Ticket AI - TIENDA".
        String displayCommerce = (tipoDocumento.isEmpty() ? "Ticket AI" : tipoDocumento)
                + (comercio.isEmpty() ? "" : " - " + comercio)
                + (fecha.isEmpty() ? "" : " [Ticket: " + fecha + "]");

        // The header is inserted before any line, because every line row needs the id it returns;
        // an id of 0 or less counts as a failed insert.
        Ticket ticket = new Ticket(proveedor, empleado, createAt, total, displayCommerce, expiresAt, true);
        int idTicket = ticket.insert();
        if (idTicket <= 0) {
            log.error("Error al guardar ticket en BD para comercio: {}", comercio);
            throw new IllegalStateException("No se pudo guardar el ticket en la base de datos.");
        }
        ticket.setId(idTicket);
        log.info("Ticket creado con ID #{} para proveedor: {}", idTicket, proveedor.getNombre());

        // This set is shared by every line list of this request. It holds "productId:code" keys
        // already registered, so an alternate code repeated across several lines is inserted only
        // once.
        Set<String> noEncontrados = new HashSet<>();
        List<TicketDetail> detalles = new ArrayList<>();
        List<PhysicalChangeDetail> cambios = new ArrayList<>();
        List<CreditNoteLine> notas = new ArrayList<>();

        // Lists are processed in a fixed order: regular items, free items, physical changes,
        // replacements and charge notes. Physical changes and replacements both land in the same
        // cambios list, and charge notes become credit-note lines.
        if (!articulos.isEmpty()) {
            addTicketLines(articulos, idTicket, proveedor, detalles, false, null, noEncontrados);
        }
        if (!gratis.isEmpty()) {
            addTicketLines(gratis, idTicket, proveedor, detalles, true, null, noEncontrados);
        }
        if (!cambioFisico.isEmpty()) {
            addPhysicalChanges(cambioFisico, idTicket, proveedor, cambios, noEncontrados);
        }
        if (!remplazo.isEmpty()) {
            addPhysicalChanges(remplazo, idTicket, proveedor, cambios, noEncontrados);
        }
        if (!notaCargo.isEmpty()) {
            addCreditNotes(notaCargo, idTicket, proveedor, notas, noEncontrados);
        }

        // Each batch runs only for a non-empty list. The ticket flags follow the lines actually
        // built rather than the lists received, because lines whose product cannot be resolved are
        // dropped.
        if (!detalles.isEmpty()) {
            new TicketDetail().insertAll(detalles);
            log.info("Guardados {} detalles para el ticket #{}", detalles.size(), idTicket);
        }
        if (!cambios.isEmpty()) {
            new PhysicalChangeDetail().insertAll(cambios);
            ticket.setCambioFisico(true);
            log.info("Guardados {} cambios físicos para el ticket #{}", cambios.size(), idTicket);
        }
        if (!notas.isEmpty()) {
            new CreditNoteLine().insertAll(notas);
            ticket.setNotaCredito(true);
            log.info("Guardadas {} notas de crédito para el ticket #{}", notas.size(), idTicket);
        }

        // Calcular total si no se proporcionó
        if (total <= 0) {
            // Detail importes are summed first, and credit-note importes count only when the
            // details add up to 0 or less; physical changes never count. The result is rounded to
            // cents, so 112.752 gives round(11275.2) = 11275, which is 112.75. When the sum stays
            // at 0 the header keeps the total it was inserted with.
            float calculado = 0f;
            for (TicketDetail detalle : detalles) {
                calculado += detalle.getImporte();
            }
            if (calculado <= 0) {
                for (CreditNoteLine nota : notas) {
                    calculado += nota.getImporte();
                }
            }
            if (calculado > 0) {
                total = Math.round(calculado * 100f) / 100f;
                ticket.setTotalPagar(total);
            }
        }
        // update is called once, after the change and credit flags and any recomputed total have
        // been set on the object.
        ticket.update();

        // ── Notificación visual ──
        final int fId = idTicket;
        // total may have been reassigned above, so it is not effectively final and has to be
        // copied before the lambda can capture it.
        final float fTotal = total;
        final String fProvNom = proveedor.getNombre();
        // invokeLater queues the work on the Swing event thread, and this method returns without
        // waiting for it. Any exception inside is only logged, so a failing UI never changes the
        // saved rows or the response.
        SwingUtilities.invokeLater(() -> {
            try {
                String notifTag = "COMPRA #" + fId;
                String notifMsg = notifTag + " (" + fProvNom + ") - Total: " + AppUtils.formatMoney(fTotal);

                AppUtils.showNotification("NUEVA COMPRA", notifMsg, 6);

                // Walks every open window so that each TicketPanel found reloads and shows the new
                // ticket.
                for (Window w : Window.getWindows()) {
                    notifyComprasComponents(w);
                }
            } catch (Exception e) {
                log.warn("No se pudo mostrar la notificación en UI de Desktop: {}", e.getMessage());
            }
        });

        // id, id_ticket and id_pedido all carry the same ticket id. tipo_documento falls back to
        // TICKET, and the three counts are of lines actually built, not lines received.
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("message", (tipoDocumento.isEmpty() ? "Ticket" : tipoDocumento) + " #" + idTicket + " creado exitosamente");
        result.put("id", idTicket);
        result.put("id_ticket", idTicket);
        result.put("id_pedido", idTicket);
        result.put("tipo_documento", tipoDocumento.isEmpty() ? "TICKET" : tipoDocumento);
        result.put("proveedor", fProvNom);
        result.put("fecha", createAt);
        result.put("total", total);
        result.put("articulos_registrados", detalles.size());
        result.put("cambios_fisicos_registrados", cambios.size());
        result.put("notas_credito_registradas", notas.size());
        return result;
    }

    /**
     * Replaces every line of a visible ticket with the lines in the body and overwrites
     * total_pagar and both flags; provider, employee and display text stay as stored. Throws
     * IllegalArgumentException for an id of 0 or less, a null body, a quotation-only body, a bad
     * alternate code or a missing ticket, and IllegalStateException wrapping database errors.
     */
    @SuppressWarnings("unchecked")
    public final Map<String, Object> updateTicket(int idTicket, Map<String, Object> body) {
        if (idTicket <= 0 || body == null) throw new IllegalArgumentException("Ticket inválido.");

        List<Map<String, Object>> articulos =
                body.get("articulos") instanceof List<?> a ? (List<Map<String, Object>>) a : Collections.emptyList();
        List<Map<String, Object>> gratis =
                body.get("articulos_gratis") instanceof List<?> a ? (List<Map<String, Object>>) a : Collections.emptyList();
        List<Map<String, Object>> cambioFisico =
                body.get("articulos_cambio_fisico") instanceof List<?> a ? (List<Map<String, Object>>) a : Collections.emptyList();
        List<Map<String, Object>> remplazo =
                body.get("articulos_remplazo") instanceof List<?> a ? (List<Map<String, Object>>) a : Collections.emptyList();
        List<Map<String, Object>> notaCargo =
                body.get("articulos_nota_cargo") instanceof List<?> a ? (List<Map<String, Object>>) a : Collections.emptyList();
        // This is the same test saveTicket uses for routing. Such a body would have been stored as
        // a quotation, so it is refused here instead of being treated as ticket lines.
        if (articulos.isEmpty() && gratis.isEmpty() && cambioFisico.isEmpty() && remplazo.isEmpty() && !notaCargo.isEmpty()) {
            throw new IllegalArgumentException("Este documento se guardó como cotización y no puede actualizarse como ticket.");
        }
        for (var lista : List.of(articulos, gratis, cambioFisico, remplazo, notaCargo)) {
            validateAlternateCodes(lista);
        }
        // Only rows with visible = 1 count. The "not found" IllegalArgumentException is not an
        // SQLException, so it passes through the catch below unchanged.
        try (Connection connection = DatabaseConnectionManager.getInstance().getConnection()) {
            if (connection == null) throw new SQLException("Sin conexión a la base de datos");
            try (PreparedStatement exists = connection.prepareStatement(
                    "SELECT id FROM ticket WHERE id = ? AND visible = 1")) {
                exists.setInt(1, idTicket);
                try (ResultSet rs = exists.executeQuery()) {
                    if (!rs.next()) throw new IllegalArgumentException("No se encontró el ticket activo en la computadora.");
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No se pudo consultar el ticket en la computadora.", e);
        }

        // A null provider is taken to mean the ticket could not be loaded. Lines are then resolved
        // against the stored provider, not against a commerce name from the body.
        Ticket ticket = new Ticket(idTicket);
        if (ticket.getProveedor() == null) throw new IllegalArgumentException("No se encontró el ticket en la computadora.");

        List<TicketDetail> detalles = new ArrayList<>();
        List<PhysicalChangeDetail> cambios = new ArrayList<>();
        List<CreditNoteLine> notas = new ArrayList<>();
        Set<String> noEncontrados = new HashSet<>();
        // Lines are built before the transaction opens. Product creation, presentation inserts and
        // alternate-code inserts made here are therefore not undone if the transaction later rolls
        // back. Empty lists are passed as they are, and their loops simply do nothing.
        addTicketLines(articulos, idTicket, ticket.getProveedor(), detalles, false, null, noEncontrados);
        addTicketLines(gratis, idTicket, ticket.getProveedor(), detalles, true, null, noEncontrados);
        addPhysicalChanges(cambioFisico, idTicket, ticket.getProveedor(), cambios, noEncontrados);
        addPhysicalChanges(remplazo, idTicket, ticket.getProveedor(), cambios, noEncontrados);
        addCreditNotes(notaCargo, idTicket, ticket.getProveedor(), notas, noEncontrados);

        try (Connection connection = DatabaseConnectionManager.getInstance().getConnection()) {
            if (connection == null) throw new SQLException("Sin conexión a la base de datos");
            // With auto-commit off, the header update, the deletes and the reinserts commit or
            // roll back together.
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement update = connection.prepareStatement(
                        "UPDATE ticket SET total_pagar = ?, is_cambio_fisico = ?, is_nota_credito = ? " +
                        "WHERE id = ? AND visible = 1")) {
                    // The total is taken directly from the body and is 0 when the key is missing;
                    // unlike saveTicket, nothing is recomputed from the lines.
                    update.setFloat(1, EntityMapper.getFloat(body, "total", 0));
                    update.setBoolean(2, !cambios.isEmpty());
                    update.setBoolean(3, !notas.isEmpty());
                    update.setInt(4, idTicket);
                    // Zero affected rows means the ticket vanished or was hidden after the
                    // existence check. The SQLException sends control to the rollback.
                    if (update.executeUpdate() != 1) throw new SQLException("Ticket no encontrado o eliminado");
                }
                // All existing lines in the three line tables are deleted before reinsertion, so a
                // list left out of the body leaves that line type empty. Table names come only
                // from this fixed list.
                for (String tabla : List.of("detalle_ticket", "ticket_cambio_fisico", "ticket_nota_credito")) {
                    try (PreparedStatement delete = connection.prepareStatement(
                            "DELETE FROM " + tabla + " WHERE id_ticket = ?")) {
                        delete.setInt(1, idTicket);
                        delete.executeUpdate();
                    }
                }
                try (PreparedStatement detail = connection.prepareStatement(
                        "INSERT INTO detalle_ticket (id_producto,id_ticket,cantidad,precio,sub_importe,iva,descuento,ieps,presentacion,importe,cantidad_presentacion) " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?)")) {
                    for (TicketDetail d : detalles) {
                        // The array order matches the column list. Parameters are set with i + 1
                        // because JDBC indexes start at 1. The batch is executed even when no rows
                        // were added.
                        Object[] values = {d.getProducto().getId(), idTicket, d.getCantidad(), d.getPrecio(), d.getSubImporte(),
                                d.getIva(), d.getDescuento(), d.getIeps(), d.getPresentacion(), d.getImporte(),
                                d.getCantidadPresentacion()};
                        for (int i = 0; i < values.length; i++) detail.setObject(i + 1, values[i]);
                        detail.addBatch();
                    }
                    detail.executeBatch();
                }
                try (PreparedStatement change = connection.prepareStatement(
                        "INSERT INTO ticket_cambio_fisico (id_producto,id_ticket,existencia,cantidad,precio_compra,sub_importe,iva,descuento,ieps,presentacion,importe,estado,cantidad_presentacion,is_paquete,is_lote_caducidad) " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                    for (PhysicalChangeDetail d : cambios) {
                        // The fifteen values follow the column order, including the estado text
                        // and the two boolean flags.
                        Object[] values = {d.getProducto().getId(), idTicket, d.getExistencia(), d.getCantidad(),
                                d.getPrecioCompra(), d.getSubImporte(), d.getIva(), d.getDescuento(), d.getIeps(),
                                d.getPresentacion(), d.getImporte(), d.getEstado(), d.getCantidadPresentacion(),
                                d.isPaquete(), d.isLoteCaducidad()};
                        for (int i = 0; i < values.length; i++) change.setObject(i + 1, values[i]);
                        change.addBatch();
                    }
                    change.executeBatch();
                }
                try (PreparedStatement credit = connection.prepareStatement(
                        "INSERT INTO ticket_nota_credito (id_producto,id_ticket,existencia,cantidad,precio_compra,sub_importe,iva,descuento,ieps,presentacion,importe,estado,cantidad_presentacion,is_paquete,is_lote_caducidad) " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                    for (CreditNoteLine d : notas) {
                        // This uses the same fifteen-column layout as the physical-change insert,
                        // filled from the credit-note lines.
                        Object[] values = {d.getProducto().getId(), idTicket, d.getExistencia(), d.getCantidad(),
                                d.getPrecioCompra(), d.getSubImporte(), d.getIva(), d.getDescuento(), d.getIeps(),
                                d.getPresentacion(), d.getImporte(), d.getEstado(), d.getCantidadPresentacion(),
                                d.isPaquete(), d.isLoteCaducidad()};
                        for (int i = 0; i < values.length; i++) credit.setObject(i + 1, values[i]);
                        credit.addBatch();
                    }
                    credit.executeBatch();
                }
                // Commit happens only after the header update, the deletes and all three batches
                // have succeeded.
                connection.commit();
            } catch (SQLException e) {
                // After the rollback the error is rethrown, and the outer catch wraps it in
                // IllegalStateException; try-with-resources closes the connection afterwards.
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No se pudo actualizar el ticket en la computadora.", e);
        }
        // The response map is immutable and carries only the id and a message.
        return Map.of("success", true, "id_ticket", idTicket, "message", "Ticket actualizado");
    }

    // ── Helpers de inserción de líneas (un método por tipo, una línea por campo) ──

    private void addTicketLines(List<?> lines, int idTicket, Proveedor proveedor,
            List<TicketDetail> detalles, boolean esGratis, Map<Integer, Float> descuentos,
            Set<String> noEncontrados) {
        // Converts each map in lines into a TicketDetail appended to detalles. Non-map elements
        // are skipped. A line whose product cannot be found or created is skipped with a warning,
        // unless it asks for an alternate code, in which case it throws. esGratis marks every line
        // free; otherwise the line's own es_gratis flag decides.
        for (Object raw : lines) {
            if (!(raw instanceof Map<?, ?> mRaw)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> linea = (Map<String, Object>) mRaw;

            String codigo = EntityMapper.getString(linea, "codigo_barras").trim();
            if (codigo.equalsIgnoreCase("null")) codigo = "";
            String desc = EntityMapper.getString(linea, "descripcion").trim().toUpperCase();
            if (desc.equalsIgnoreCase("null")) desc = "";
            // Quantity defaults to 1, and any value of 0 or less also becomes 1.
            float cant = EntityMapper.getFloat(linea, "cantidad", 1);
            if (cant <= 0) cant = 1f;
            float precioUnitario = EntityMapper.getFloat(linea, "precio_unitario", 0);
            float subtotal = EntityMapper.getFloat(linea, "subtotal", 0);
            // A missing or non-positive subtotal is rebuilt from quantity and unit price, for
            // example 3 × 12.5 = 37.5. The rates below are derived from this final subtotal, so
            // they must come after it.
            if (subtotal <= 0) subtotal = cant * precioUnitario;
            float iva = TicketProcessor.ivaRate(linea, subtotal);
            float ieps = TicketProcessor.iepsRate(linea, subtotal);
            float descuento = TicketProcessor.discountRate(linea, subtotal);
            boolean gratis = esGratis || EntityMapper.getBoolean(linea, "es_gratis");

            // Resolving the product may insert a product, a purchase price and a sale price row,
            // and it may rewrite the product's stored rates.
            Producto producto = findOrCreateProducto(codigo, desc, precioUnitario, iva, ieps, proveedor);
            if (producto == null || producto.getId() <= 0) {
                log.warn("No se pudo obtener ni crear producto para código: {} - {}", codigo, desc);
                if (EntityMapper.getBoolean(linea, "guardar_como_codigo_alterno")) {
                    throw new IllegalStateException(
                            "No se encontró el producto para guardar el código alterno: " + desc);
                }
                continue;
            }
            // The alternate code can only be registered once the product id is known, because the
            // code row and the dedup key both use that id.
            registerAlternateCode(linea, producto, desc, noEncontrados);
            String presentacion = EntityMapper.getString(linea, "presentacion").trim();
            if (presentacion.equalsIgnoreCase("null")) presentacion = "";
            // The presentation count defaults to 1, and 0 or less also becomes 1.
            float cantPres = EntityMapper.getFloat(linea, "cantidad_presentacion", 1);
            if (cantPres <= 0) cantPres = 1f;

            // A free line keeps only quantity and ieps. Price, subtotal, iva, discount and importe
            // are 0, the presentation is "GRATIS" with count 1, and the presentation lookup is
            // skipped.
            if (gratis) {
                // Garantizar que el producto tenga presentación GRATIS en precio_compra (desde proveedor)
                ensureGratisPresentacion(producto.getId(), proveedor.getId(), ieps);
                detalles.add(new TicketDetail(producto, idTicket, cant, 0f, 0f, 0f, 0f, ieps, "GRATIS", 0f, 1f));
                continue;
            }
            if (cant <= 0) continue;

            // The discount applies to the subtotal, ieps to the discounted base, and iva to base
            // plus ieps. With subtotal 100 and rates 0.1, 0.08 and 0.16: discount 10, base 90,
            // ieps 7.2, then 90 + 7.2 + 97.2 × 0.16 = 112.752.
            float montoDescuento = descuento > 0f ? subtotal * descuento : 0f;
            float importeBase = subtotal - montoDescuento;
            float importeIeps = importeBase * ieps;
            float importeTotal = importeBase + importeIeps + (importeBase + importeIeps) * iva;

            // findPresentacion may insert a new purchase presentation when the product has none.
            // When one is returned, its tipo and cantidad replace the values the line sent.
            PrecioCompra presentacionProducto = findPresentacion(producto, precioUnitario, presentacion, cantPres, proveedor, iva, ieps);
            String presentacionFinal = presentacionProducto != null ? presentacionProducto.getTipo()
                    : (!presentacion.isEmpty() ? presentacion : "PIEZA");
            float cantPresFinal = presentacionProducto != null ? presentacionProducto.getCantidad() : cantPres;
            detalles.add(new TicketDetail(producto, idTicket, cant, precioUnitario, subtotal, iva, descuento, ieps,
                    presentacionFinal, importeTotal, cantPresFinal));
        }
    }

    /**
     * Picks the purchase presentation for a line in this order: create one when the product has
     * none, then exact name, unit count within 0.01 (only when above 1), price within 0.5, the
     * only one, the one named PIEZA, any with count 1, and finally the first. With PIEZA (1 unit,
     * 10.0) and CAJA (12 units, 115.0), a nameless line with count 12 gets CAJA. A line with count
     * 1 and price 10.3 gets PIEZA through the price step.
     */
    private static PrecioCompra findPresentacion(Producto producto, float precioUnitario, String presentacionPreferida,
                                                 float cantidadPresentacion, Proveedor proveedor, float iva, float ieps) {
        if (producto == null) return null;
        ArrayList<PrecioCompra> presentaciones = producto.getPresentaciones();
        // Any preferred name except an empty one or PIEZA is kept; otherwise PIEZA is used.
        // Provider id 1 is used when no provider is given. The new row is inserted and also added
        // to the product's list held in memory, so later lookups on the same object can find it.
        if (presentaciones == null || presentaciones.isEmpty()) {
            String presentacionFinal = (presentacionPreferida != null && !presentacionPreferida.isEmpty()
                    && !presentacionPreferida.equalsIgnoreCase("PIEZA")) ? presentacionPreferida : "PIEZA";
            float cantPresFinal = cantidadPresentacion > 0 ? cantidadPresentacion : 1f;
            PrecioCompra nuevaPresentacion = new PrecioCompra(producto.getId(),
                    proveedor != null ? proveedor.getId() : 1, presentacionFinal, precioUnitario, cantPresFinal, iva, 0f, ieps);
            nuevaPresentacion.insert();
            producto.addPresentacion(nuevaPresentacion);
            return nuevaPresentacion;
        }

        // The name match uses the product's own lookup and returns at once when it finds a
        // presentation.
        if (presentacionPreferida != null && !presentacionPreferida.isEmpty()) {
            PrecioCompra porNombre = producto.getPresentacion(presentacionPreferida);
            if (porNombre != null) return porNombre;
        }

        // Only counts above 1 are compared, because 1 is the default every line gets and would
        // match any single-unit presentation.
        if (cantidadPresentacion > 1f) {
            for (PrecioCompra pc : presentaciones) {
                if (Math.abs(pc.getCantidad() - cantidadPresentacion) < 0.01f) return pc;
            }
        }

        // The price tolerance is an absolute 0.5, and the first presentation in list order within
        // it wins.
        if (precioUnitario > 0) {
            for (PrecioCompra pc : presentaciones) {
                if (Math.abs(pc.getPrecio() - precioUnitario) <= 0.5f) return pc;
            }
        }

        // With several candidates and no match so far, the fallbacks prefer a presentation named
        // PIEZA, then any with a unit count of 1, and finally the first in the list.
        if (presentaciones.size() == 1) return presentaciones.get(0);

        PrecioCompra porPiezas = producto.getPresentacion("PIEZA");
        if (porPiezas != null) return porPiezas;

        for (PrecioCompra pc : presentaciones) {
            if (Math.abs(pc.getCantidad() - 1f) < 0.001f) return pc;
        }

        return presentaciones.get(0);
    }

    /**
     * Uses the same field normalization, product resolution, amount formula and presentation
     * lookup as addTicketLines, without free-line handling. Each line becomes a
     * PhysicalChangeDetail in state PENDIENTE with both flags false. Unresolved products are
     * skipped without a log entry unless the line asks for an alternate code.
     */
    private void addPhysicalChanges(List<?> lines, int idTicket, Proveedor proveedor,
            List<PhysicalChangeDetail> cambios, Set<String> noEncontrados) {
        for (Object raw : lines) {
            if (!(raw instanceof Map<?, ?> mRaw)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> linea = (Map<String, Object>) mRaw;

            String codigo = EntityMapper.getString(linea, "codigo_barras").trim();
            if (codigo.equalsIgnoreCase("null")) codigo = "";
            String desc = EntityMapper.getString(linea, "descripcion").trim().toUpperCase();
            if (desc.equalsIgnoreCase("null")) desc = "";
            float cant = EntityMapper.getFloat(linea, "cantidad", 1);
            if (cant <= 0) cant = 1f;
            float precioUnitario = EntityMapper.getFloat(linea, "precio_unitario", 0);
            float subtotal = EntityMapper.getFloat(linea, "subtotal", 0);
            if (subtotal <= 0) subtotal = cant * precioUnitario;
            float iva = TicketProcessor.ivaRate(linea, subtotal);
            float ieps = TicketProcessor.iepsRate(linea, subtotal);
            float descuento = TicketProcessor.discountRate(linea, subtotal);

            Producto producto = findOrCreateProducto(codigo, desc, precioUnitario, iva, ieps, proveedor);
            if (producto == null || producto.getId() <= 0) {
                if (EntityMapper.getBoolean(linea, "guardar_como_codigo_alterno")) {
                    throw new IllegalStateException(
                            "No se encontró el producto para guardar el código alterno: " + desc);
                }
                continue;
            }
            registerAlternateCode(linea, producto, desc, noEncontrados);

            float montoDescuento = descuento > 0f ? subtotal * descuento : 0f;
            float importeBase = subtotal - montoDescuento;
            float importeIeps = importeBase * ieps;
            float importeTotal = importeBase + importeIeps + (importeBase + importeIeps) * iva;
            String presentacion = EntityMapper.getString(linea, "presentacion").trim();
            if (presentacion.equalsIgnoreCase("null")) presentacion = "";
            float cantPres = EntityMapper.getFloat(linea, "cantidad_presentacion", 1);
            if (cantPres <= 0) cantPres = 1f;
            PrecioCompra presentacionProducto = findPresentacion(producto, precioUnitario, presentacion, cantPres, proveedor, iva, ieps);
            String presentacionFinal = presentacionProducto != null ? presentacionProducto.getTipo()
                    : (!presentacion.isEmpty() ? presentacion : "PIEZA");
            float cantPresFinal = presentacionProducto != null ? presentacionProducto.getCantidad() : cantPres;
            // The product's stock at this moment is stored with the line.
            cambios.add(new PhysicalChangeDetail(
                    producto, idTicket, producto.getExistencia(), cant, precioUnitario, subtotal, iva,
                    descuento, ieps, presentacionFinal, importeTotal, "PENDIENTE", cantPresFinal, false, false));
        }
    }

    /**
     * Mirrors addPhysicalChanges line by line, but builds CreditNoteLine entries for the
     * credit-note table.
     */
    private void addCreditNotes(List<?> lines, int idTicket, Proveedor proveedor,
            List<CreditNoteLine> notas, Set<String> noEncontrados) {
        for (Object raw : lines) {
            if (!(raw instanceof Map<?, ?> mRaw)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> linea = (Map<String, Object>) mRaw;

            String codigo = EntityMapper.getString(linea, "codigo_barras").trim();
            if (codigo.equalsIgnoreCase("null")) codigo = "";
            String desc = EntityMapper.getString(linea, "descripcion").trim().toUpperCase();
            if (desc.equalsIgnoreCase("null")) desc = "";
            float cant = EntityMapper.getFloat(linea, "cantidad", 1);
            if (cant <= 0) cant = 1f;
            float precioUnitario = EntityMapper.getFloat(linea, "precio_unitario", 0);
            float subtotal = EntityMapper.getFloat(linea, "subtotal", 0);
            if (subtotal <= 0) subtotal = cant * precioUnitario;
            float iva = TicketProcessor.ivaRate(linea, subtotal);
            float ieps = TicketProcessor.iepsRate(linea, subtotal);
            float descuento = TicketProcessor.discountRate(linea, subtotal);

            Producto producto = findOrCreateProducto(codigo, desc, precioUnitario, iva, ieps, proveedor);
            if (producto == null || producto.getId() <= 0) {
                if (EntityMapper.getBoolean(linea, "guardar_como_codigo_alterno")) {
                    throw new IllegalStateException(
                            "No se encontró el producto para guardar el código alterno: " + desc);
                }
                continue;
            }
            registerAlternateCode(linea, producto, desc, noEncontrados);

            float montoDescuento = descuento > 0f ? subtotal * descuento : 0f;
            float importeBase = subtotal - montoDescuento;
            float importeIeps = importeBase * ieps;
            float importeTotal = importeBase + importeIeps + (importeBase + importeIeps) * iva;
            String presentacion = EntityMapper.getString(linea, "presentacion").trim();
            if (presentacion.equalsIgnoreCase("null")) presentacion = "";
            float cantPres = EntityMapper.getFloat(linea, "cantidad_presentacion", 1);
            if (cantPres <= 0) cantPres = 1f;
            PrecioCompra presentacionProducto = findPresentacion(producto, precioUnitario, presentacion, cantPres, proveedor, iva, ieps);
            String presentacionFinal = presentacionProducto != null ? presentacionProducto.getTipo()
                    : (!presentacion.isEmpty() ? presentacion : "PIEZA");
            float cantPresFinal = presentacionProducto != null ? presentacionProducto.getCantidad() : cantPres;
            notas.add(new CreditNoteLine(
                    producto, idTicket, producto.getExistencia(), cant, precioUnitario, subtotal, iva,
                    descuento, ieps, presentacionFinal, importeTotal, "PENDIENTE", cantPresFinal, false, false));
        }
    }

    // ── Helpers de producto/proveedor/empleado ─────────────────────────────────

    private static Producto findOrCreateProducto(String codigo, String description,
            float precio, float iva, float ieps, Proveedor proveedor) {
        // Returns an existing product, a newly created one, or null when nothing matches and the
        // code is not a valid barcode or creation fails. The description is trimmed and
        // uppercased, and the rates are normalized before any of them is written.
        String desc = (description != null && !description.trim().isEmpty()) ? description.trim().toUpperCase() : "";
        float normalizedIva = TicketProcessor.normalizePercent(iva);
        float normalizedIeps = TicketProcessor.normalizePercent(ieps);

        Producto producto = null;
        // Lookup order: by code, then by exact description column, then by the description through
        // the same code search.
        if (!codigo.isEmpty()) {
            producto = findProducto(codigo);
        }
        if (producto == null && !desc.isEmpty()) {
            try {
                // Only the first matching row is used. Lookup errors are logged at debug level and
                // the next step is tried.
                ArrayList<String[]> rows = new Producto().findByColumn("descripcion", desc);
                if (rows != null && !rows.isEmpty()) producto = new Producto(rows.get(0));
            } catch (Exception e) {
                log.debug("Error buscando producto por descripcion: {}", e.getMessage());
            }
        }
        // findProducto also searches the product cache by name, so the description can match there
        // even when the column lookup found nothing.
        if (producto == null && !desc.isEmpty()) {
            producto = findProducto(desc);
        }

        // The upkeep steps below sit in one try whose exceptions are ignored, so the existing
        // product is returned even when some of them fail.
        if (producto != null && producto.getId() > 0) {
            final Producto fProducto = producto;
            final int fProveedorId = proveedor.getId();
            final String fDesc = desc;
            final float fNormIva = normalizedIva;
            final float fNormIeps = normalizedIeps;

            // A stored description is only filled in when it is blank; a non-blank one is never
            // overwritten.
            try {
                // 1. Actualizar descripción si está vacía (en BD)
                if ((fProducto.getDescripcion() == null || fProducto.getDescripcion().trim().isEmpty()) && !fDesc.isEmpty()) {
                    fProducto.setDescripcion(fDesc);
                    fProducto.update();
                }

                // 2. Ajustar tasas en precio_compra del producto.
                //    Solo se rellenan tasas vacías, y solo con valores normalizados > 0.
                final var db = DatabaseConnectionManager.getInstance();
                float fNeIeps = fNormIeps;
                float fNeIva  = fNormIva;
                int   fPid    = fProducto.getId();

                // 2a. Corregir valores existentes que estén en escala 0-100
                db.executeStatement(
                    "UPDATE precio_compra SET ieps = ieps / 100.0 WHERE id_producto = " + fPid + " AND ieps >= 1.0"
                );
                db.executeStatement(
                    "UPDATE precio_compra SET iva = iva / 100.0 WHERE id_producto = " + fPid + " AND iva >= 1.0"
                );

                // 2b. Actualizar tasas normalizadas
                if (fNeIeps > 0f) {
                    db.executeStatement(
                        "UPDATE precio_compra SET ieps = " + fNeIeps
                        + " WHERE id_producto = " + fPid
                        + " AND (ieps = 0 OR ieps IS NULL)"
                    );
                }
                if (fNeIva > 0f) {
                    db.executeStatement(
                        "UPDATE precio_compra SET iva = " + fNeIva
                        + " WHERE id_producto = " + fPid
                        + " AND (iva = 0 OR iva IS NULL)"
                    );
                }

                // 3. Crear precio_venta default (25% sobre precio_compra) si no existe ninguno
                var ventas = db.queryRows(
                    "SELECT id FROM precio_venta WHERE id_producto = " + fPid + " LIMIT 1"
                );
                // A default sale price is created only when the product has no precio_venta row.
                // It is the purchase price plus 25%, rounded to cents, so 10 gives 12.5; a
                // purchase price of 0 or less gives a sale price of 0.
                if (ventas.isEmpty()) {
                    float precioCompra = (fProducto.getPrecioCompra() > 0f) ? fProducto.getPrecioCompra() : 0f;
                    float precioVenta = precioCompra > 0f
                            ? Math.round(precioCompra * 1.25f * 100f) / 100f
                            : 0f;
                    ProductoPresentacion pv = new ProductoPresentacion(
                        fPid, 1, "PIEZA",
                        precioVenta, 1f, false, false, 25f
                    );
                    pv.insert();
                }
            } catch (Exception ignored) {}
            return producto;
        }

        // Creation requires a code that passes GtinValidator. Any other code returns null, so the
        // caller either skips the line or throws for an alternate-code request.
        if (!GtinValidator.isValidCode(codigo)) {
            log.warn("No se crea producto nuevo para '{}': el código '{}' no es un código de barras válido (posible clave alterna)", desc, codigo);
            return null;
        }

        try {
            // Without a description the name is "PRODUCTO " plus the code. The cleaned code
            // becomes the barcode when it is non-empty, and the original code is kept as the
            // alternate key when the two differ.
            String nombre = !desc.isEmpty() ? desc : "PRODUCTO " + codigo;
            String limpio = AppUtils.cleanCode(codigo);
            String barcode = !limpio.isEmpty() ? limpio : codigo;
            String alterno = !limpio.isEmpty() && !limpio.equalsIgnoreCase(codigo) ? codigo : "";

            // Apostrophes in the name become spaces and the name is uppercased. A price of 0 or
            // less is stored as 0, and brand and classification use id 1 with empty names.
            Producto nuevo = new Producto(
                    barcode, alterno, new Marca(1, ""), new Classification(1, ""),
                    nombre.replace("'", " ").toUpperCase(), 0f, precio > 0 ? precio : 0f,
                    5f, false, "", false, 10f, AppUtils.now(), false, true, false,
                    Integer.valueOf(0), false, false, false, false, false, 0, "", "", false, false,
                    0f, "", "", 0f, "", false, 0, 0, 0, 0, 0, 0, 0, false);
            // An id of 0 or less aborts the creation with null, before any price rows are written.
            int id = nuevo.insert();
            if (id <= 0) return null;
            nuevo.setId(id);
            // The new product gets a PIEZA purchase price with count 1 and the normalized rates.
            new PrecioCompra(id, proveedor.getId(), "PIEZA", precio, 1f, normalizedIva, 0f, normalizedIeps).insert();
            // BigDecimal is built from Float.toString, so the multiplication uses the decimal
            // digits shown rather than the binary float. The result is the price plus 25%, rounded
            // up to a whole unit: 10 gives 12.5, then 13, and 7.99 gives 9.9875, then 10.
            float precioVenta = precio <= 0 ? 0f
                    : new BigDecimal(Float.toString(precio)).multiply(new BigDecimal("1.25")).setScale(0, RoundingMode.CEILING).floatValue();
            new ProductoPresentacion(id, 1, "PIEZA", precioVenta, 1f, false, false, 25f).insert();
            log.info("Producto nuevo creado automáticamente para código válido: {} - {}", codigo, nombre);
            return nuevo;
        } catch (Exception e) {
            log.warn("Excepción al crear producto automático para ticket: {}", e.getMessage());
            return null;
        }
    }

    /** Asegura que el producto tenga una entrada GRATIS en precio_compra. */
    private static void ensureGratisPresentacion(int idProducto, int idProveedor, float ieps) {
        // The GRATIS check compares tipo case-insensitively. When none exists, a GRATIS row is
        // inserted with price 0, count 1 and iva 0, keeping the line's ieps. Errors are only
        // logged, so the free line is still added to the ticket.
        try {
            var db = DatabaseConnectionManager.getInstance();
            var existing = db.queryRows(
                "SELECT id FROM precio_compra WHERE id_producto = " + idProducto
                + " AND UPPER(tipo) = 'GRATIS' LIMIT 1"
            );
            if (existing.isEmpty()) {
                new PrecioCompra(idProducto, idProveedor, "GRATIS", 0f, 1f, 0f, 0f, ieps).insert();
            }
        } catch (Exception e) {
            log.warn("Error asegurando presentación GRATIS para producto {}: {}", idProducto, e.getMessage());
        }
    }

    /**
     * Rejects any line flagged guardar_como_codigo_alterno whose description is empty, the text
     * null, or longer than 30 code points. Counting code points means a character outside the
     * basic plane counts as one, so a 31-character description fails. Non-map elements are
     * skipped.
     */
    private static void validateAlternateCodes(List<?> lines) {
        for (Object raw : lines) {
            if (!(raw instanceof Map<?, ?> mRaw)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> linea = (Map<String, Object>) mRaw;
            String desc = EntityMapper.getString(linea, "descripcion").trim().toUpperCase();
            if (EntityMapper.getBoolean(linea, "guardar_como_codigo_alterno")
                    && (desc.isEmpty() || desc.equalsIgnoreCase("null")
                    || desc.codePointCount(0, desc.length()) > 30)) {
                throw new IllegalArgumentException("El código alterno debe contener entre 1 y 30 caracteres: " + desc);
            }
        }
    }

    /**
     * The uppercased description itself becomes the alternate code. A key such as "42:ABC" stops a
     * second insert within the same request. The key is added only after insertAlternateCode
     * returns, so a failed insert is never marked as done.
     */
    private static void registerAlternateCode(Map<String, Object> linea, Producto producto,
            String desc, Set<String> noEncontrados) {
        if (!EntityMapper.getBoolean(linea, "guardar_como_codigo_alterno")) return;
        String key = producto.getId() + ":" + desc;
        if (noEncontrados.contains(key)) return;
        insertAlternateCode(producto.getId(), desc);
        noEncontrados.add(key);
    }

    /**
     * Uses its own connection and transaction. A code row is inserted only when the product has no
     * code equal to it in uppercase, which matches because callers pass an uppercased description;
     * the product's has_codigo is then set to 1. A missing product row rolls back the code insert
     * as well.
     */
    private static void insertAlternateCode(int idProducto, String codigoAlterno) {
        try (Connection connection = DatabaseConnectionManager.getInstance().getConnection()) {
            if (connection == null) throw new SQLException("No hay conexión a la base de datos");
            connection.setAutoCommit(false);
            try {
                boolean exists;
                try (PreparedStatement select = connection.prepareStatement(
                        "SELECT codigo FROM producto_codigos WHERE id_producto = ? AND UPPER(codigo) = ?")) {
                    select.setInt(1, idProducto);
                    select.setString(2, codigoAlterno);
                    try (ResultSet rs = select.executeQuery()) { exists = rs.next(); }
                }
                if (!exists) {
                    try (PreparedStatement insert = connection.prepareStatement(
                            "INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) VALUES (?, ?, 1, 0)")) {
                        insert.setInt(1, idProducto);
                        insert.setString(2, codigoAlterno);
                        insert.executeUpdate();
                    }
                }
                try (PreparedStatement update = connection.prepareStatement(
                        "UPDATE producto SET has_codigo = 1 WHERE id = ?")) {
                    update.setInt(1, idProducto);
                    if (update.executeUpdate() != 1) throw new SQLException("Producto no encontrado");
                }
                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            // Database errors become IllegalStateException. When called from saveTicket the ticket
            // header already exists at this point, and the message tells the user to check it
            // before retrying.
            throw new IllegalStateException("No se pudo guardar el código alterno. El ticket podría haberse creado parcialmente; revísalo en la computadora antes de reintentar.", e);
        }
    }

    /**
     * Tries the product cache by name with the trimmed text, then buscarPorCodigo, then the
     * codigo_barras column with the cleaned code (or the trimmed text when cleaning yields
     * nothing), then the clave_alterna column with the trimmed text. Any exception ends the whole
     * search with null, so the later steps are not tried.
     */
    private static Producto findProducto(String codigo) {
        if (codigo == null || codigo.trim().isEmpty()) return null;
        String limpio = codigo.trim();
        String alterno = AppUtils.cleanCode(limpio);
        try {
            Producto cached = ProductCache.findByName(limpio);
            // A product with id 0 or less counts as not found, and the next step is tried.
            if (cached != null && cached.getId() > 0) return cached;
            Producto producto = new Producto().buscarPorCodigo(limpio);
            if (producto != null && producto.getId() > 0) return producto;
            String buscarCodigo = !alterno.isEmpty() ? alterno : limpio;
            ArrayList<String[]> rows = new Producto().findByColumn("codigo_barras", buscarCodigo);
            if (rows != null && !rows.isEmpty()) return new Producto(rows.get(0));
            ArrayList<String[]> claveRows = new Producto().findByColumn("clave_alterna", limpio);
            return (claveRows != null && !claveRows.isEmpty()) ? new Producto(claveRows.get(0)) : null;
        } catch (Exception e) {
            log.debug("Error buscando producto por barcode: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Loads all active providers and matches by stored name, trimmed and compared without case.
     * With no match it inserts a new provider. An empty name, or a failed insert, falls back to
     * the first active provider; with none, a general provider is created, and id 1 is assumed if
     * that insert fails. The result is never null.
     */
    private static Proveedor findOrCreateProveedor(String nombre) {
        ArrayList<Proveedor> proveedores = new Proveedor().findActive();
        if (!nombre.isEmpty()) {
            for (Proveedor p : proveedores) {
                if (p.getNombre().trim().equalsIgnoreCase(nombre)) return p;
            }
            try {
                Proveedor nuevo = new Proveedor(nombre, "", "", "Creado desde Ticket AI", "1000000", "0100000", true);
                int id = nuevo.insert();
                if (id > 0) {
                    nuevo.setId(id);
                    return nuevo;
                }
            } catch (Exception e) {
                log.warn("No se pudo crear proveedor {}: {}", nombre, e.getMessage());
            }
        }
        if (!proveedores.isEmpty()) return proveedores.get(0);
        Proveedor general = new Proveedor("PROVEEDOR GENERAL", "", "", "Proveedor General", "1000000", "0100000", true);
        int id = general.insert();
        general.setId(id > 0 ? id : 1);
        return general;
    }

    /**
     * Prefers employee 1, then the first active employee, then an empty Employee, so the result
     * is never null.
     */
    private static Employee findDefaultEmpleado() {
        try {
            Employee predeterminado = new Employee(1);
            // An id above 0 means employee 1 loaded. Any exception during lookup falls through to
            // the empty Employee below.
            if (predeterminado.getId() > 0) return predeterminado;
            ArrayList<Employee> empleados = new Employee().findActive();
            if (!empleados.isEmpty()) return empleados.get(0);
        } catch (Exception e) {
            log.warn("No se pudo resolver empleado 1: {}", e.getMessage());
        }
        return new Employee();
    }

    /** Recursively notify TicketPanel (compras) instances inside the given component tree. */
    private static void notifyComprasComponents(Component component) {
        // The search is depth-first, and a matching panel's own children are not searched. It runs
        // on the event thread from saveTicket's queued task.
        if (component instanceof vista.compras_proveedor.ticket.TicketPanel panel) {
            panel.reloadTickets();
        } else if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                notifyComprasComponents(child);
            }
        }
    }

    /**
     * Recursively notify QuotationPanel (venta_productos) instances inside the given component tree.
     */
    private static void notifyVentaComponents(Component component) {
        // Same walk as the purchase version, but it refreshes QuotationPanel instances; only the
        // quotation path calls it.
        if (component instanceof vista.venta_productos.quotation.QuotationPanel panel) {
            panel.refresh();
        } else if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                notifyVentaComponents(child);
            }
        }
    }

    // ── Soporte para Notas de Cargo como Cotizaciones ─────────────────────────

    /**
     * Busca o crea un cliente por nombre. Requerido para la cotización.
     * Si el nombre es vacío, busca el cliente genérico (id=1).
     */
    private static Cliente findOrCreateCliente(String nombre) {
        // The name is matched uppercased, and the first column of the first row is parsed as the
        // client id. A lookup or parse error falls through to creating a client. If the fallback
        // client 1 does not load with a positive id, an empty Cliente is returned, so the result
        // is never null.
        if (!nombre.isEmpty()) {
            // Intentar búsqueda exacta por nombre
            try {
                ArrayList<String[]> rows = new Cliente().findByColumn(
                        "nombre", nombre.trim().toUpperCase());
                if (rows != null && !rows.isEmpty()) {
                    return new Cliente(Integer.parseInt(rows.get(0)[0]));
                }
            } catch (Exception e) {
                log.debug("No se encontró cliente por nombre exacto: {}", e.getMessage());
            }
            // Crear cliente con el nombre recibido
            try {
                Cliente nuevo = new Cliente(1, nombre.trim().toUpperCase(), "", "", 0f, "",
                        "Creado desde Ticket AI (Nota de Cargo)", 0f, true);
                int id = nuevo.insert();
                if (id > 0) {
                    nuevo.setId(id);
                    return nuevo;
                }
            } catch (Exception e) {
                log.warn("No se pudo crear cliente {}: {}", nombre, e.getMessage());
            }
        }
        // Fallback: cliente genérico id=1
        try {
            Cliente generico = new Cliente(1);
            if (generico.getId() > 0) return generico;
        } catch (Exception ignored) {}
        return new Cliente();
    }

    /**
     * Guarda notas de cargo / créditos como una Cotización.
     */
    private Map<String, Object> saveNotaCargoAsQuotation(
            String comercio, String fecha, float totalGeneral,
            List<Map<String, Object>> notaCargo, String tipoDocumento) {

        // 1. Resolver cliente (el "comercio" de la nota de cargo es el nombre del cliente)
        Cliente cliente = findOrCreateCliente(comercio);

        // 2. Resolver empleado por defecto
        Employee empleado = findDefaultEmpleado();

        // 3. Fecha de creación y expiración
        String createdAt = AppUtils.now();
        // The quotation expires seven days after saving, the same window as a ticket.
        String expiresAt = AppUtils.formatDate(AppUtils.addDays(new Date(), 7));

        // 4. Descripción
        String descripcion = (tipoDocumento.isEmpty() ? "Nota de Cargo" : tipoDocumento)
                + (comercio.isEmpty() ? "" : " - " + comercio)
                + (fecha.isEmpty() ? "" : " [Ticket: " + fecha + "]");

        // 5. Crear cotización con total preliminar
        Quotation cotizacion = new Quotation(
                cliente, empleado, createdAt,
                totalGeneral, descripcion, expiresAt, true);

        // The header is inserted with the preliminary total before any detail, because every
        // detail needs its id; an id of 0 or less throws before any detail is built.
        int idQuotation = cotizacion.insert();
        if (idQuotation <= 0) {
            log.error("Error al guardar cotización en BD para comercio: {}", comercio);
            throw new IllegalStateException("No se pudo guardar la cotización en la base de datos.");
        }
        cotizacion.setId(idQuotation);

        // 6. Crear detalles de la cotización (una línea por item)
        Proveedor proveedor = findOrCreateProveedor(comercio);
        // The same commerce name that named the client also resolves a provider here, which may
        // insert a provider row. Product creation and presentation lookup need that provider.
        List<QuotationDetail> detalles = new ArrayList<>();
        Set<String> noEncontrados = new HashSet<>();

        // Each line goes through the same normalization, product resolution, alternate-code
        // registration, amount formula and presentation lookup as the ticket builders, without
        // free-line handling.
        for (Object raw : notaCargo) {
            if (!(raw instanceof Map<?, ?> mRaw)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> linea = (Map<String, Object>) mRaw;

            String codigo = EntityMapper.getString(linea, "codigo_barras").trim();
            if (codigo.equalsIgnoreCase("null")) codigo = "";
            String desc = EntityMapper.getString(linea, "descripcion").trim().toUpperCase();
            if (desc.equalsIgnoreCase("null")) desc = "";
            float cant = EntityMapper.getFloat(linea, "cantidad", 1);
            if (cant <= 0) cant = 1f;
            float precioUnitario = EntityMapper.getFloat(linea, "precio_unitario", 0);
            float subtotal = EntityMapper.getFloat(linea, "subtotal", 0);
            if (subtotal <= 0) subtotal = cant * precioUnitario;
            float iva = TicketProcessor.ivaRate(linea, subtotal);
            float ieps = TicketProcessor.iepsRate(linea, subtotal);
            float descuento = TicketProcessor.discountRate(linea, subtotal);

            // Buscar o crear producto
            Producto producto = findOrCreateProducto(codigo, desc, precioUnitario, iva, ieps, proveedor);
            if (producto == null || producto.getId() <= 0) {
                if (EntityMapper.getBoolean(linea, "guardar_como_codigo_alterno")) {
                    throw new IllegalStateException(
                            "No se encontró el producto para guardar el código alterno: " + desc);
                }
                continue;
            }
            registerAlternateCode(linea, producto, desc, noEncontrados);

            float montoDescuento = descuento > 0f ? subtotal * descuento : 0f;
            float importeBase = subtotal - montoDescuento;
            float importeIeps = importeBase * ieps;
            float importe = importeBase + importeIeps + (importeBase + importeIeps) * iva;

            String presentacion = EntityMapper.getString(linea, "presentacion").trim();
            if (presentacion.equalsIgnoreCase("null")) presentacion = "";
            float cantPres = EntityMapper.getFloat(linea, "cantidad_presentacion", 1);
            if (cantPres <= 0) cantPres = 1f;

            PrecioCompra presentacionProducto = findPresentacion(producto, precioUnitario, presentacion, cantPres, proveedor, iva, ieps);
            String presentacionFinal = presentacionProducto != null ? presentacionProducto.getTipo() : (!presentacion.isEmpty() ? presentacion : "PIEZA");
            float cantPresFinal = presentacionProducto != null ? presentacionProducto.getCantidad() : cantPres;
            // The computed importe and the line's discount rate are carried into the quotation
            // detail together with the chosen presentation.
            detalles.add(new QuotationDetail(producto, idQuotation, cant, precioUnitario, importe, 0f, presentacionFinal, cantPresFinal, descuento));
        }

        // 7. Insertar detalles en batch
        if (!detalles.isEmpty()) {
            new QuotationDetail().insertAll(detalles);
        }

        // 8. Recalcular total si se proporcionó 0 en el ticket
        if (totalGeneral <= 0) {
            // Only detail importes are summed, rounded to cents. The header is updated only when a
            // positive total was computed; otherwise it keeps the total it was inserted with.
            float calculado = 0f;
            for (QuotationDetail detalle : detalles) {
                calculado += detalle.getImporte();
            }
            if (calculado > 0) {
                totalGeneral = Math.round(calculado * 100f) / 100f;
                cotizacion.setTotalPagar(totalGeneral);
                cotizacion.update();
            }
        }

        // 9. Notificación visual
        final int fId = idQuotation;
        final float fTotal = totalGeneral;
        final String fCliente = cliente.getNombre();
        // The queued Swing task shows the notification with the final total and refreshes every
        // QuotationPanel; any failure there is only logged.
        SwingUtilities.invokeLater(() -> {
            try {
                String notifTag = "NUEVA COTIZACIÓN";
                String notifMsg = "Cotización #" + fId + " (" + fCliente + ") - Total: "
                        + AppUtils.formatMoney(fTotal);

                AppUtils.showNotification(notifTag, notifMsg, 6);

                for (Window w : Window.getWindows()) {
                    notifyVentaComponents(w);
                }
            } catch (Exception e) {
                log.warn("No se pudo mostrar la notificación de cotización: {}", e.getMessage());
            }
        });

        // 10. Construir respuesta
        Map<String, Object> result = new HashMap<>();
        // id, id_cotizacion and id_ticket all hold the quotation id, so a caller reading id_ticket
        // receives a quotation id here. tipo_documento is always COTIZACION in this response.
        result.put("success", true);
        result.put("message", "Nota de cargo guardada como Cotización #" + idQuotation);
        result.put("id", idQuotation);
        result.put("id_cotizacion", idQuotation);
        result.put("id_ticket", idQuotation);
        result.put("tipo_documento", "COTIZACION");
        result.put("cliente", fCliente);
        result.put("fecha", createdAt);
        result.put("total", totalGeneral);
        result.put("articulos_registrados", detalles.size());
        return result;
    }
}
