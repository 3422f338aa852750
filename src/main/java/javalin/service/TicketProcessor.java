/*
 * Stores a scanned ticket, received as a map of header fields and item lists. Usually it becomes a
 * Pedido for the supplier named by "comercio", with regular, free, physical-change and credit-note
 * lines. When only "articulos_nota_cargo" is present, it becomes a Quotation under a customer of
 * the same name instead. Every item goes through the same chain: read fields, derive IVA, IEPS and
 * discount fractions, find or create the product, match a purchase presentation, then compute the
 * line amount. The header is inserted first so its id can be stamped on each line. Lines are then
 * batch-saved, a missing total is recomputed, and open Swing panels are refreshed on the event
 * thread before a summary map is returned.
 */
package javalin.service;

import api.AppUtils;
import api.GtinValidator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import app.cache.ProductCache;
import conexion.DatabaseConnectionManager;
import modelo.cliente.Cliente;
import modelo.cliente.Employee;
import modelo.cliente.Proveedor;
import modelo.pedido.DetallePedido;
import modelo.pedido.Pedido;
import modelo.pedido.PedidoCambioFisico;
import modelo.pedido.PedidoNotaCredito;
import modelo.producto.Classification;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;
import modelo.quotation.Quotation;
import modelo.quotation.QuotationDetail;
import vista.compras_proveedor.pedidos.PedidosPanel;
import vista.venta_productos.quotation.QuotationPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registra tickets escaneados como pedidos al proveedor o, cuando el ticket
 * solo trae notas de cargo, como cotizaciones a nombre del comercio.
 */
public class TicketProcessor {

    /**
     * Static so the static helpers can log too; several of them swallow exceptions and only report
     * them here at warn or debug level.
     */
    private static final Logger log = LoggerFactory.getLogger(TicketProcessor.class);

    /**
     * Entry point; the body must be non-null and non-empty. Every return in this method puts
     * success TRUE. The refusals it makes itself are thrown: an empty body, or a header insert
     * returning an id of 0 or less. Items whose product cannot be resolved are skipped instead of
     * failing the ticket.
     */
    public final Map<String, Object> registerTicket(Map<String, Object> body) {
        if (body == null || body.isEmpty()) {
            throw new IllegalArgumentException("El cuerpo del pedido no puede estar vacío.");
        }

        // ── Datos del encabezado ────────────────────────────────────────────
        String comercio = EntityMapper.getString(body, "comercio").trim();
        // Text fields can arrive as the literal "null". They are blanked so the later isEmpty
        // checks pick defaults; for example, fecha "NULL" becomes "" and no " [Ticket: ...]"
        // suffix is added to the header text.
        if (comercio.equalsIgnoreCase("null")) comercio = "";
        String fecha = EntityMapper.getString(body, "fecha").trim();
        if (fecha.equalsIgnoreCase("null")) fecha = "";
        String tipoDocumento = EntityMapper.getString(body, "tipo_documento").trim();
        if (tipoDocumento.equalsIgnoreCase("null")) tipoDocumento = "";
        // Missing header amounts default to 0. A total of 0 or less later triggers recomputing it
        // from the saved lines.
        float total = EntityMapper.getFloat(body, "total", 0f);
        float subtotal = EntityMapper.getFloat(body, "subtotal", 0f);
        float subtotalPromociones = EntityMapper.getFloat(body, "subtotal_promociones", 0f);
        float iva = EntityMapper.getFloat(body, "iva", 0f);
        float ieps = EntityMapper.getFloat(body, "ieps", 0f);
        float descuentoGlobal = EntityMapper.getFloat(body, "descuento", 0f);

        // Each item key is accepted only when it holds a List. Any other type, or an absent key,
        // becomes an empty list, so the emptiness tests below need no null checks.
        Object artObj = body.get("articulos");
        List<?> articulos = artObj instanceof List<?> l ? l : Collections.emptyList();
        Object gratisObj = body.get("articulos_gratis");
        List<?> articulosGratis = gratisObj instanceof List<?> l ? l : Collections.emptyList();
        Object physicalObj = body.get("articulos_cambio_fisico");
        List<?> articulosCambioFisico = physicalObj instanceof List<?> l ? l : Collections.emptyList();
        Object replaceObj = body.get("articulos_remplazo");
        List<?> articulosRemplazo = replaceObj instanceof List<?> l ? l : Collections.emptyList();
        Object notaCargoObj = body.get("articulos_nota_cargo");
        List<?> articulosNotaCargo = notaCargoObj instanceof List<?> l ? l : Collections.emptyList();

        // Detectar si el ticket solo trae notas de cargo o de crédito.
        // En ese caso, en lugar de crear un Pedido, creamos una Cotización a nombre del comercio.
        boolean esSoloNota = articulos.isEmpty() && articulosGratis.isEmpty() &&
                             articulosCambioFisico.isEmpty() && articulosRemplazo.isEmpty() &&
                             !articulosNotaCargo.isEmpty();

        // Example: a body whose only non-empty list is articulos_nota_cargo takes this branch. If
        // even one regular, free, change or replacement item is present, the notes are instead
        // saved as PedidoNotaCredito lines of a normal order further down.
        if (esSoloNota) {
            log.info("Ticket detectado como SOLO NOTA DE CARGO / CRÉDITO. Guardando como Cotización para comercio: {}", comercio);

            // Resolver/crear el cliente a nombre del comercio (proveedor)
            Cliente cliente = findOrCreateCustomer(comercio);
            // Quotation header: today's date and a validity of seven days from now. Its text joins
            // the document type (default "Nota de Cargo"), the merchant and the ticket date; with
            // tipo and fecha empty and comercio "LA ESQUINA" it reads "Nota de Cargo - LA
            // ESQUINA".
            Employee empleado = defaultEmployee();
            String fechaHoy = AppUtils.currentDate();
            String vigencia = AppUtils.formatDate(AppUtils.addDays(new java.util.Date(), 7));
            String textoCot = (!tipoDocumento.isEmpty() ? tipoDocumento : "Nota de Cargo")
                    + (!comercio.isEmpty() ? " - " + comercio : "")
                    + (!fecha.isEmpty() ? " [Ticket: " + fecha + "]" : "");

            // The header is inserted before any detail because each QuotationDetail needs the
            // generated id. An id of 0 or less aborts with IllegalStateException before any detail
            // is built.
            Quotation quotation = new Quotation(cliente, empleado, fechaHoy, total, textoCot, vigencia, true);
            int idCot = quotation.insert();
            if (idCot <= 0) {
                log.error("Error al guardar cotización en BD para comercio: {}", comercio);
                throw new IllegalStateException("No se pudo guardar la cotización en la base de datos.");
            }
            // The generated id is stored on the Quotation object, which the later total correction
            // and update call work on.
            quotation.setId(idCot);
            log.info("Cotización creada con ID #{} para cliente/comercio: {}", idCot, cliente.getNombre());

            // Registrar líneas de la cotización desde las notas de cargo
            List<QuotationDetail> detalles = new ArrayList<>();
            // Products for the quotation lines are still resolved, and created if needed, under a
            // supplier named after the merchant. The merchant thus ends up both as customer and as
            // supplier.
            Proveedor proveedor = findOrCreateSupplier(comercio);

            for (Object nota : articulosNotaCargo) {
                // Entries that are not maps are skipped silently; the unchecked cast assumes
                // string keys.
                if (!(nota instanceof Map<?, ?> nat)) continue;
                Map<String, Object> nm = (Map<String, Object>) nat;

                String codigoBarras = EntityMapper.getString(nm, "codigo_barras").trim();
                if (codigoBarras.equalsIgnoreCase("null")) codigoBarras = "";
                String descripcion = EntityMapper.getString(nm, "descripcion").trim().toUpperCase();
                if (descripcion.equalsIgnoreCase("null")) descripcion = "";
                // A missing or non-positive quantity becomes 1, and a missing subtotal is rebuilt
                // as quantity × unit price, e.g. 3 × 12.50 = 37.50. That subtotal is also the base
                // the rate helpers use to tell amounts from percentages.
                float cantidad = EntityMapper.getFloat(nm, "cantidad", 1f);
                if (cantidad <= 0) cantidad = 1f;
                float precioUnitario = EntityMapper.getFloat(nm, "precio_unitario", 0f);
                float subtotalLinea = EntityMapper.getFloat(nm, "subtotal", 0f);
                if (subtotalLinea <= 0) subtotalLinea = cantidad * precioUnitario;
                // The three helpers return fractions; for example, an iva field of 16 on a 37.50
                // line gives 0.16. See ivaRate for how a peso amount is told apart from a
                // percentage.
                float ivaRate = ivaRate(nm, subtotalLinea);
                float iepsRate = iepsRate(nm, subtotalLinea);
                float descRate = discountRate(nm, subtotalLinea);

                // A line is dropped without a warning in this branch when its product can neither
                // be found nor created, for instance an unknown name combined with a code that
                // fails GTIN validation.
                Producto producto = resolveProduct(codigoBarras, descripcion, precioUnitario,
                        ivaRate, iepsRate, proveedor);
                if (producto == null || producto.getId() <= 0) continue;

                // Importe final de la línea con descuento e impuestos
                float subtotalConDesc = subtotalLinea - (descRate > 0 ? subtotalLinea * descRate : 0f);
                // IEPS is applied to the discounted subtotal, and IVA to subtotal plus IEPS.
                // Example: subtotal 100, discount 0.10, IEPS 0.08, IVA 0.16 gives 90, then IEPS
                // 7.20, then IVA 0.16 × 97.20 = 15.552, so importeFinal = 112.752.
                float impIeps = subtotalConDesc * iepsRate;
                float importeFinal = subtotalConDesc + impIeps + ((subtotalConDesc + impIeps) * ivaRate);

                // No PrecioCompra match is attempted in the quotation branch. An absent or "null"
                // presentation simply becomes PIEZA, and a non-positive presentation count becomes
                // 1.
                String tipoPresentacion = EntityMapper.getString(nm, "presentacion").trim();
                if (tipoPresentacion.equalsIgnoreCase("null") || tipoPresentacion.isEmpty()) {
                    tipoPresentacion = "PIEZA";
                }
                float cantidadPresentacion = EntityMapper.getFloat(nm, "cantidad_presentacion", 1f);
                if (cantidadPresentacion <= 0) cantidadPresentacion = 1f;

                // Each detail carries the quotation id and the computed importeFinal, which the
                // total fallback below sums.
                QuotationDetail qd = new QuotationDetail(
                        producto,
                        idCot,
                        cantidad,
                        precioUnitario,
                        importeFinal,
                        0f,
                        tipoPresentacion,
                        cantidadPresentacion,
                        descRate
                );
                detalles.add(qd);
            }

            // insertAll runs only when at least one line survived. A quotation whose notes all
            // failed product resolution stays as a header with no details.
            if (!detalles.isEmpty()) {
                new QuotationDetail().insertAll(detalles);
                log.info("Guardados {} detalles para la cotización #{}", detalles.size(), idCot);
            }

            // Si el total no viene en el ticket, calcular desde detalles
            if (total <= 0f) {
                // The fallback sums line amounts and rounds to cents, e.g. 112.752 + 20.00 =
                // 132.752, round(13275.2) = 13275, giving 132.75. When the sum is 0, the header
                // keeps its original total and update is not called.
                float sumaCot = 0f;
                for (QuotationDetail qd : detalles) sumaCot += qd.getImporte();
                if (sumaCot > 0f) {
                    total = Math.round(sumaCot * 100f) / 100f;
                    quotation.setTotalPagar(total);
                    quotation.update();
                }
            }

            // ── Notificación y refresco de ventanas abiertas (modo cotización) ─
            final int idCotFinal = idCot;
            // Effectively final copies are needed for the lambda, because total may have been
            // reassigned above.
            final float totalFinal = total;
            final String nombreCliente = cliente.getNombre();
            final String etiquetaDoc = !tipoDocumento.isEmpty() ? tipoDocumento : "NOTA DE CARGO";
            // invokeLater queues the notification and the panel refresh on the Swing event thread
            // and returns at once, so the response below is built without waiting for the UI.
            // Exceptions inside the task are logged, not rethrown.
            SwingUtilities.invokeLater(() -> {
                try {
                    AppUtils.showNotification(etiquetaDoc, etiquetaDoc + " (COTIZACIÓN) #" + idCotFinal + " (" + nombreCliente + ") - Total: " + AppUtils.formatCurrency(totalFinal), 6);
                    // Window.getWindows lists every window the application created, hidden ones
                    // included. refreshSalesWindows walks each component tree looking for
                    // QuotationPanel instances.
                    for (Window ventana : Window.getWindows()) refreshSalesWindows(ventana);
                } catch (Exception ex) {
                    log.warn("No se pudo mostrar la notificación en UI de Desktop: {}", ex.getMessage());
                }
            });

            // In the quotation branch, tipo_documento is always COTIZACION and the id appears
            // under both id and id_cotizacion. articulos_registrados counts saved details, not
            // received notes.
            Map<String, Object> okResponse = new HashMap<>();
            okResponse.put("success", Boolean.TRUE);
            okResponse.put("tipo_documento", "COTIZACION");
            okResponse.put("message", "Cotización #" + idCot + " creada exitosamente (Nota de cargo/crédito al proveedor)");
            okResponse.put("id", idCot);
            okResponse.put("id_cotizacion", idCot);
            okResponse.put("cliente", nombreCliente);
            okResponse.put("fecha", fechaHoy);
            okResponse.put("total", totalFinal);
            okResponse.put("articulos_registrados", detalles.size());
            return okResponse;
        }

        // ── Resolver proveedor y empleado base ──────────────────────────────
        Proveedor proveedor = findOrCreateSupplier(comercio);
        Employee empleado = defaultEmployee();
        String fechaHoy = AppUtils.currentDate();
        String vigencia = AppUtils.formatDate(AppUtils.addDays(new java.util.Date(), 7));
        // The header text defaults to "Pedido Ticket AI" when the ticket gives no document type;
        // with comercio "LA ESQUINA" and no fecha it reads "Pedido Ticket AI - LA ESQUINA".
        String textoPedido = (!tipoDocumento.isEmpty() ? tipoDocumento : "Pedido Ticket AI")
                + (!comercio.isEmpty() ? " - " + comercio : "")
                + (!fecha.isEmpty() ? " [Ticket: " + fecha + "]" : "");

        // The Pedido is first stored with the ticket total, possibly 0, and corrected once the
        // lines are known. Inserting first provides idPedido for every detail.
        Pedido pedido = new Pedido(
                proveedor,
                empleado,
                fechaHoy,
                total,
                textoPedido,
                vigencia,
                true
        );
        // An id of 0 or less stops processing before any item's product is resolved or any line is
        // built.
        int idPedido = pedido.insert();
        if (idPedido <= 0) {
            log.error("Error al guardar pedido en BD para comercio: {}", comercio);
            throw new IllegalStateException("No se pudo guardar el pedido en la base de datos.");
        }
        pedido.setId(idPedido);
        log.info("Pedido creado con ID #{} para proveedor: {}", idPedido, proveedor.getNombre());

        // ── Registrar artículos ─────────────────────────────────────────────
        List<DetallePedido> detallesNormales = new ArrayList<>();
        // Each kind of line is saved through its own class, so each has its own list. All lists
        // are filled first and saved afterwards in batches.
        List<PedidoCambioFisico> cambiosFisicos = new ArrayList<>();
        List<PedidoNotaCredito> notasCredito = new ArrayList<>();

        // Regular and free items share detallesNormales. The boolean marks a whole list as free,
        // while a single regular item can still be free through its own es_gratis flag.
        if (!articulos.isEmpty()) {
            addOrderLines(articulos, idPedido, proveedor, detallesNormales, false, null);
        }
        if (!articulosGratis.isEmpty()) {
            addOrderLines(articulosGratis, idPedido, proveedor, detallesNormales, true, null);
        }
        // Physical changes and replacements are parsed by the same method and built with the same
        // constructor arguments, so the two lists end up together in cambiosFisicos.
        if (!articulosCambioFisico.isEmpty()) {
            addPhysicalChanges(articulosCambioFisico, idPedido, proveedor, cambiosFisicos);
        }
        if (!articulosRemplazo.isEmpty()) {
            addPhysicalChanges(articulosRemplazo, idPedido, proveedor, cambiosFisicos);
        }
        // Within an order, notes become credit notes. Each starts with status PENDIENTE and
        // records the product's current existencia.
        if (!articulosNotaCargo.isEmpty()) {
            // articulos_nota_cargo (Nota de Crédito a favor)
            for (Object nota : articulosNotaCargo) {
                if (!(nota instanceof Map<?, ?> nat)) continue;
                Map<String, Object> nm = (Map<String, Object>) nat;

                String codigoBarras = EntityMapper.getString(nm, "codigo_barras").trim();
                if (codigoBarras.equalsIgnoreCase("null")) codigoBarras = "";
                String descripcion = EntityMapper.getString(nm, "descripcion").trim().toUpperCase();
                if (descripcion.equalsIgnoreCase("null")) descripcion = "";
                float cantidad = EntityMapper.getFloat(nm, "cantidad", 1f);
                if (cantidad <= 0) cantidad = 1f;
                float precioUnitario = EntityMapper.getFloat(nm, "precio_unitario", 0f);
                float subtotalLinea = EntityMapper.getFloat(nm, "subtotal", 0f);
                if (subtotalLinea <= 0) subtotalLinea = cantidad * precioUnitario;
                float ivaRate = ivaRate(nm, subtotalLinea);
                float iepsRate = iepsRate(nm, subtotalLinea);
                float descRate = discountRate(nm, subtotalLinea);

                Producto producto = resolveProduct(codigoBarras, descripcion, precioUnitario, ivaRate, iepsRate, proveedor);
                // Skipped notes are not logged here, unlike unmatched regular items in
                // addOrderLines.
                if (producto == null || producto.getId() <= 0) continue;

                float subtotalConDesc = subtotalLinea - (descRate > 0 ? subtotalLinea * descRate : 0f);
                float impIeps = subtotalConDesc * iepsRate;
                float importeFinal = subtotalConDesc + impIeps + ((subtotalConDesc + impIeps) * ivaRate);

                String tipoPresentacion = EntityMapper.getString(nm, "presentacion").trim();
                // An empty presentation stays empty so findPresentation can try the count and
                // price matches. Its chosen presentation's tipo and cantidad then override the
                // ticket values.
                if (tipoPresentacion.equalsIgnoreCase("null")) tipoPresentacion = "";
                float cantidadPresentacion = EntityMapper.getFloat(nm, "cantidad_presentacion", 1f);
                if (cantidadPresentacion <= 0) cantidadPresentacion = 1f;

                PrecioCompra pc = findPresentation(producto, precioUnitario, tipoPresentacion,
                        cantidadPresentacion, proveedor, ivaRate, iepsRate);
                String tipoPresF = pc != null ? pc.getTipo()
                        : (!tipoPresentacion.isEmpty() ? tipoPresentacion : "PIEZA");
                float cantPresF = pc != null ? pc.getCantidad() : cantidadPresentacion;

                notasCredito.add(new PedidoNotaCredito(
                        producto, idPedido, producto.getExistencia(), cantidad, precioUnitario,
                        subtotalLinea, ivaRate, descRate, iepsRate, tipoPresF,
                        importeFinal, "PENDIENTE", cantPresF, false, false
                ));
            }
        }

        // Lines are saved only after every list has been parsed, in this order: regular and free
        // details, then physical changes, then credit notes.
        if (!detallesNormales.isEmpty()) {
            new DetallePedido().insertAll(detallesNormales);
            log.info("Guardados {} detalles para el pedido #{}", detallesNormales.size(), idPedido);
        }
        if (!cambiosFisicos.isEmpty()) {
            new PedidoCambioFisico().saveAll(cambiosFisicos);
            // Each flag is set only when rows of that kind were saved, and it reaches storage
            // through the single update call below.
            pedido.setCambioFisico(true);
            log.info("Guardados {} cambios físicos para el pedido #{}", cambiosFisicos.size(), idPedido);
        }
        if (!notasCredito.isEmpty()) {
            new PedidoNotaCredito().saveAll(notasCredito);
            pedido.setNotaCredito(true);
            log.info("Guardadas {} notas de crédito para el pedido #{}", notasCredito.size(), idPedido);
        }

        // ── Si el total no viene en el ticket, calcularlo desde los detalles ─
        if (total <= 0f) {
            // The fallback total prefers regular and free details. Credit-note amounts are summed
            // only when the details add up to 0; for example, an order with only free lines (built
            // with amount 0) and one credit note of 58.00 gets total 58.00. Physical changes never
            // count toward it.
            float sumaDet = 0f;
            for (DetallePedido det : detallesNormales) sumaDet += det.getImporte();
            if (sumaDet <= 0f) {
                // Sin importe en los detalles: sumar los importes de las notas de crédito.
                for (PedidoNotaCredito nc : notasCredito) sumaDet += nc.getImporte();
            }
            if (sumaDet > 0f) {
                total = Math.round(sumaDet * 100f) / 100f;
                pedido.setTotalPagar(total);
            }
        }
        // update runs unconditionally, after the flags and any recomputed total have been set on
        // the Pedido, so one call carries all of them.
        pedido.update();

        // ── Notificación UI y refresco de ventanas de compras abiertas ──────
        final int idPedidoFinal = idPedido;
        final float totalFinal = total;
        final String nombreProveedor = proveedor.getNombre();
        // A document type containing VENTA, in any case, is not used as a label; the notification
        // then reads NUEVO PEDIDO as title and PEDIDO in the body. For example, "NOTA DE VENTA"
        // gives "PEDIDO #42 (...)". Other non-empty types are shown as given.
        final boolean esDocumentoVenta = tipoDocumento.toUpperCase().contains("VENTA");
        final String etiquetaDoc = !tipoDocumento.isEmpty() && !esDocumentoVenta
                ? tipoDocumento
                : "NUEVO PEDIDO";
        final String etiquetaDocCuerpo = !tipoDocumento.isEmpty() && !esDocumentoVenta
                ? tipoDocumento
                : "PEDIDO";
        // Same deferred pattern as the quotation branch, but refreshPurchaseWindows reloads every
        // PedidosPanel found.
        SwingUtilities.invokeLater(() -> {
            try {
                AppUtils.showNotification(etiquetaDoc, etiquetaDocCuerpo + " #" + idPedidoFinal + " (" + nombreProveedor + ") - Total: " + AppUtils.formatCurrency(totalFinal), 6);
                for (Window ventana : Window.getWindows()) refreshPurchaseWindows(ventana);
            } catch (Exception ex) {
                log.warn("No se pudo mostrar la notificación en UI de Desktop: {}", ex.getMessage());
            }
        });

        // Unlike the notification, message and tipo_documento use the raw document type even when
        // it contains VENTA. The three counts report built rows per kind.
        Map<String, Object> okResponse = new HashMap<>();
        okResponse.put("success", Boolean.TRUE);
        okResponse.put("message", (!tipoDocumento.isEmpty() ? tipoDocumento : "Pedido") + " #" + idPedido + " creado exitosamente");
        okResponse.put("id", idPedido);
        okResponse.put("id_pedido", idPedido);
        okResponse.put("tipo_documento", !tipoDocumento.isEmpty() ? tipoDocumento : "PEDIDO");
        okResponse.put("proveedor", nombreProveedor);
        okResponse.put("fecha", fechaHoy);
        okResponse.put("total", totalFinal);
        okResponse.put("articulos_registrados", detallesNormales.size());
        okResponse.put("cambios_fisicos_registrados", cambiosFisicos.size());
        okResponse.put("notas_credito_registradas", notasCredito.size());
        return okResponse;
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Artículos normales / gratis (registrados como DetallePedido)
    // ──────────────────────────────────────────────────────────────────────────

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void addOrderLines(List<?> articulos, int idPedido, Proveedor proveedor,
                               List<DetallePedido> destino, boolean esGratis,
                               Map<Integer, Float> precioReferenciaPorProducto) {
        // Appends one DetallePedido per usable map in articulos to destino without saving
        // anything; the caller batch-inserts them. Non-map entries are skipped silently, and items
        // whose product cannot be resolved are skipped with a warning.
        for (Object o : articulos) {
            if (!(o instanceof Map<?, ?> raw)) continue;
            Map<String, Object> mp = (Map<String, Object>) raw;

            String codigoBarras = EntityMapper.getString(mp, "codigo_barras").trim();
            if (codigoBarras.equalsIgnoreCase("null")) codigoBarras = "";
            String descripcion = EntityMapper.getString(mp, "descripcion").trim().toUpperCase();
            if (descripcion.equalsIgnoreCase("null")) descripcion = "";
            // A missing or non-positive cantidad becomes 1, and a missing subtotal is rebuilt as
            // quantity × unit price, e.g. 2 × 45.00 = 90.00. That subtotal then serves as the base
            // for the rate helpers.
            float cantidad = EntityMapper.getFloat(mp, "cantidad", 1f);
            if (cantidad <= 0) cantidad = 1f;
            float precioUnitario = EntityMapper.getFloat(mp, "precio_unitario", 0f);
            float subtotalLinea = EntityMapper.getFloat(mp, "subtotal", 0f);
            if (subtotalLinea <= 0) subtotalLinea = cantidad * precioUnitario;
            float ivaRate   = ivaRate(mp, subtotalLinea);
            float iepsRate  = iepsRate(mp, subtotalLinea);
            float discRate  = discountRate(mp, subtotalLinea);
            // An item is free if its list was articulos_gratis or if its own es_gratis flag is
            // set.
            boolean gratis  = esGratis || EntityMapper.getBoolean(mp, "es_gratis");

            Producto producto = resolveProduct(codigoBarras, descripcion, precioUnitario,
                    ivaRate, iepsRate, proveedor);
            if (producto == null || producto.getId() <= 0) {
                log.warn("No se pudo obtener ni crear producto para código: {} - {}", codigoBarras, descripcion);
                continue;
            }

            // Preservar tipo de presentación y cantidad_presentacion del ticket (> 0 válidos)
            String tipoPres = EntityMapper.getString(mp, "presentacion").trim();
            if (tipoPres.equalsIgnoreCase("null")) tipoPres = "";
            // A non-positive cantidad_presentacion becomes 1, so findPresentation never receives a
            // zero or negative count.
            float cantPres = EntityMapper.getFloat(mp, "cantidad_presentacion", 1f);
            if (cantPres <= 0) cantPres = 1f;

            // ── Manejo especial de GRATIS: cantidad = piezas, presentación GRATIS con $0 ──
            if (gratis) {
                // Free lines need a GRATIS purchase presentation, so one is ensured before the
                // detail is built. The detail keeps the piece count as quantity and zero for
                // price, subtotal, IVA, discount and amount. It keeps only the IEPS rate and uses
                // presentation count 1 whatever the ticket said.
                ensureFreePresentation(producto.getId(), proveedor.getId(), iepsRate);
                destino.add(new DetallePedido(
                        producto,
                        idPedido,
                        cantidad,
                        0f,
                        0f,
                        0f,
                        0f,
                        iepsRate,
                        "GRATIS",
                        0f,
                        1f
                ));
                // Free items never reach findPresentation or the amount calculation below.
                continue;
            }

            if (cantidad <= 0f) continue; // No registrar renglones sin cantidad

            // Calcular importe final con tasas (IVA + IEPS)
            // Si el ticket tiene descuento por línea, se aplica primero al subtotal de línea.
            float subtotalConDesc = subtotalLinea - (discRate > 0 ? subtotalLinea * discRate : 0f);
            // Same amount formula as the other line kinds; for example, subtotal 90, no discount,
            // IEPS 0 and IVA 0.16 give 90 + 14.40 = 104.40.
            float impIeps = subtotalConDesc * iepsRate;
            float importeFinal = subtotalConDesc + impIeps + ((subtotalConDesc + impIeps) * ivaRate);

            // The stored presentation wins over the ticket. If the ticket says CAJA with no
            // matching box count, but a PIEZA row lies within 0.50 of the price, the line is
            // recorded as PIEZA with that row's count.
            PrecioCompra pc = findPresentation(producto, precioUnitario, tipoPres, cantPres,
                    proveedor, ivaRate, iepsRate);
            String tipoPresF = pc != null ? pc.getTipo()
                    : (!tipoPres.isEmpty() ? tipoPres : "PIEZA");
            float cantPresF = pc != null ? pc.getCantidad() : cantPres;
            destino.add(new DetallePedido(
                    producto,
                    idPedido,
                    cantidad,
                    precioUnitario,
                    subtotalLinea,
                    ivaRate,
                    discRate,
                    iepsRate,
                    tipoPresF,
                    importeFinal,
                    cantPresF
            ));
        }
    }

    /**
     * Resuelve o crea la {@link PrecioCompra} que mejor coincide con la
     * presentación del ticket: por tipo, por cantidad por caja, por precio
     * unitario y, en su defecto, PIEZA o la presentación de cantidad 1.
     */
    private static PrecioCompra findPresentation(Producto producto,
                                                 float precioUnitario,
                                                 String tipoPresentacion,
                                                 float cantidadPresentacion,
                                                 Proveedor proveedor,
                                                 float ivaRate,
                                                 float iepsRate) {
        if (producto == null) return null;
        // compras is the product's in-memory list. When it is null or empty, a presentation is
        // inserted and appended to this product object, so later lookups on the same object see
        // it.
        ArrayList<PrecioCompra> compras = producto.getListaPrecioCompra();
        if (compras == null || compras.isEmpty()) {
            // El producto aún no tiene PrecioCompra: se genera una por defecto.
            String tipoAlta = tipoPresentacion != null && !tipoPresentacion.isEmpty()
                    && !tipoPresentacion.equalsIgnoreCase("PIEZA")
                    ? tipoPresentacion : "PIEZA";
            // The default presentation takes the ticket's type and count, falling back to PIEZA
            // and 1. It uses the unit price as purchase price, and supplier id 1 when no supplier
            // is given.
            float cantAlta = cantidadPresentacion > 0 ? cantidadPresentacion : 1f;
            PrecioCompra nueva = new PrecioCompra(
                    producto.getId(),
                    proveedor != null ? proveedor.getId() : 1,
                    tipoAlta,
                    precioUnitario,
                    cantAlta,
                    ivaRate,
                    0f,
                    iepsRate
            );
            nueva.insert();
            producto.agregarPrecioCompra(nueva);
            return nueva;
        }
        // 1) Match explícito por tipo de presentación del ticket
        if (tipoPresentacion != null && !tipoPresentacion.isEmpty()) {
            // Step 1 delegates the type match to buscarPrecioCompra, and any non-null result is
            // used as is.
            PrecioCompra pc = producto.buscarPrecioCompra(tipoPresentacion);
            if (pc != null) return pc;
        }
        // 2) Match por cantidad de la caja (ticket trae cantidad_presentacion > 1)
        if (cantidadPresentacion > 1f) {
            // Step 2 runs only for multi-piece counts; for example, a ticket count of 12 matches a
            // stored count of 12 within 0.01, even if the type names differ.
            for (PrecioCompra pc : compras) {
                if (Math.abs(pc.getCantidad() - cantidadPresentacion) < 0.01f) return pc;
            }
        }
        // 3) Match por precio unitario cercano (tolerancia de $0.50)
        if (precioUnitario > 0f) {
            // Step 3 returns the first presentation within 0.50 of the unit price, so list order
            // decides among several close prices. For example, ticket price 12.30 matches a stored
            // 12.00 but not 11.70.
            for (PrecioCompra pc : compras) {
                if (Math.abs(pc.getPrecio() - precioUnitario) <= 0.5f) return pc;
            }
        }
        // 4) Si hay una sola presentación, no hay ambigüedad posible
        if (compras.size() == 1) return compras.get(0);
        // 5) PIEZA explícita
        PrecioCompra piezaPc = producto.buscarPrecioCompra("PIEZA");
        if (piezaPc != null) return piezaPc;
        // 6) Fallback final: cualquier presentación con cantidad == 1
        for (PrecioCompra pc : compras) {
            if (Math.abs(pc.getCantidad() - 1f) < 0.001f) return pc;
        }
        return compras.get(0);
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Cambios físicos y reemplazos
    // ──────────────────────────────────────────────────────────────────────────

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void addPhysicalChanges(List<?> articulos, int idPedido, Proveedor proveedor,
                                    List<PedidoCambioFisico> destino) {
        // Builds one PedidoCambioFisico per usable entry into destino without saving. It uses the
        // same parsing, product resolution, amount formula and presentation matching as
        // addOrderLines, but has no free-item handling and does not log skipped items. Each row
        // starts as PENDIENTE with the product's current existencia recorded.
        for (Object o : articulos) {
            if (!(o instanceof Map<?, ?> raw)) continue;
            Map<String, Object> mp = (Map<String, Object>) raw;

            String codigoBarras = EntityMapper.getString(mp, "codigo_barras").trim();
            if (codigoBarras.equalsIgnoreCase("null")) codigoBarras = "";
            String descripcion = EntityMapper.getString(mp, "descripcion").trim().toUpperCase();
            if (descripcion.equalsIgnoreCase("null")) descripcion = "";
            float cantidad = EntityMapper.getFloat(mp, "cantidad", 1f);
            if (cantidad <= 0) cantidad = 1f;
            float precioUnitario = EntityMapper.getFloat(mp, "precio_unitario", 0f);
            float subtotalLinea = EntityMapper.getFloat(mp, "subtotal", 0f);
            if (subtotalLinea <= 0) subtotalLinea = cantidad * precioUnitario;
            float ivaRate   = ivaRate(mp, subtotalLinea);
            float iepsRate  = iepsRate(mp, subtotalLinea);
            float discRate  = discountRate(mp, subtotalLinea);

            Producto producto = resolveProduct(codigoBarras, descripcion, precioUnitario,
                    ivaRate, iepsRate, proveedor);
            if (producto == null || producto.getId() <= 0) continue;

            // Example: subtotal 50, discount 0.20, IEPS 0 and IVA 0.16 give 40 + 6.40 = 46.40.
            float subtotalConDesc = subtotalLinea - (discRate > 0 ? subtotalLinea * discRate : 0f);
            float impIeps = subtotalConDesc * iepsRate;
            float importeFinal = subtotalConDesc + impIeps + ((subtotalConDesc + impIeps) * ivaRate);

            String tipoPres = EntityMapper.getString(mp, "presentacion").trim();
            if (tipoPres.equalsIgnoreCase("null")) tipoPres = "";
            float cantPres = EntityMapper.getFloat(mp, "cantidad_presentacion", 1f);
            if (cantPres <= 0) cantPres = 1f;

            PrecioCompra pc = findPresentation(producto, precioUnitario, tipoPres, cantPres,
                    proveedor, ivaRate, iepsRate);
            String tipoPresF = pc != null ? pc.getTipo()
                    : (!tipoPres.isEmpty() ? tipoPres : "PIEZA");
            float cantPresF = pc != null ? pc.getCantidad() : cantPres;

            destino.add(new PedidoCambioFisico(
                    producto,
                    idPedido,
                    producto.getExistencia(),
                    cantidad,
                    precioUnitario,
                    subtotalLinea,
                    ivaRate,
                    discRate,
                    iepsRate,
                    tipoPresF,
                    importeFinal,
                    "PENDIENTE",
                    cantPresF,
                    false,
                    false
            ));
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Helpers privados
    // ──────────────────────────────────────────────────────────────────────────

    private static Producto resolveProduct(String codigoBarras, String descripcion, float precioUnitario,
                                           float ivaRate, float iepsRate, Proveedor proveedor) {
        // Finds a product by barcode, then by the descripcion field, then by passing the
        // description to findProduct. An existing match is patched and returned. A new product is
        // created only when the code passes GtinValidator; otherwise null is returned.
        String nombre = descripcion != null && !descripcion.trim().isEmpty() ? descripcion.trim().toUpperCase() : "";
        // The rate helpers already pass fractions, which normalizePercent leaves unchanged below
        // 1; a percentage such as 16 would become 0.16.
        float ivaFraction = normalizePercent(ivaRate);
        float iepsFraction = normalizePercent(iepsRate);
        Producto producto = null;

        // 1) Si el ticket trae un código de barras, primero buscarlo como código.
        if (!codigoBarras.isEmpty()) {
            producto = findProduct(codigoBarras);
        }

        // 2) Si no se encontró por barras, buscar por descripción del ticket. Esto evita crear
        //    productos duplicados cuando el catálogo ya conoce el artículo por nombre.
        if (producto == null && !nombre.isEmpty()) {
            try {
                // When several rows share the description, only the first is used. Lookup errors
                // are logged at debug level and the search continues.
                ArrayList<String[]> porDescr = new Producto().buscarPorCampo("descripcion", nombre);
                if (porDescr != null && !porDescr.isEmpty()) {
                    producto = new Producto(porDescr.get(0));
                }
            } catch (Exception e) {
                log.debug("Error buscando producto por descripcion: {}", e.getMessage());
            }
        }

        // 3) Último fallback por nombre.
        if (producto == null && !nombre.isEmpty()) {
            // The description is passed to findProduct, which tries it against the cache, the
            // barcode lookups and clave_alterna.
            producto = findProduct(nombre);
        }

        // 4) Producto existente encontrado: se completa la descripción si falta, se normalizan
        //    IVA/IEPS cargados como porcentaje, se completan desde el ticket y se asegura un precio de venta.
        if (producto != null && producto.getId() > 0) {
            proveedor.getId();
            // All patches below run inside one try whose failures are ignored, so a product found
            // in steps 1 to 3 is returned even if patching fails part-way.
            try {
                if ((producto.getDescripcion() == null || producto.getDescripcion().trim().isEmpty())
                        && !nombre.isEmpty()) {
                    producto.setDescripcion(nombre);
                    producto.update();
                }
                // Normalizar valores previos que se cargaron sobre porcentaje
                DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
                // Any stored IVA or IEPS of 1 or more is treated as a percentage and divided by
                // 100, e.g. 16 becomes 0.16. Values already below 1 are untouched, and this runs
                // each time the product is resolved.
                db.executeStatement(
                        "UPDATE precio_compra SET ieps = ieps / 100.0 WHERE id_producto = " + producto.getId() + " AND ieps >= 1.0");
                db.executeStatement(
                        "UPDATE precio_compra SET iva = iva / 100.0 WHERE id_producto = " + producto.getId() + " AND iva >= 1.0");
                // Ticket rates only fill gaps: rows whose IEPS or IVA is 0 or NULL receive the
                // ticket fraction, while existing non-zero rates are kept.
                if (iepsFraction > 0f) {
                    db.executeStatement(
                            "UPDATE precio_compra SET ieps = " + iepsFraction + " WHERE id_producto = " + producto.getId()
                                    + " AND (ieps = 0 OR ieps IS NULL)");
                }
                if (ivaFraction > 0f) {
                    db.executeStatement(
                            "UPDATE precio_compra SET iva = " + ivaFraction + " WHERE id_producto = " + producto.getId()
                                    + " AND (iva = 0 OR iva IS NULL)");
                }
                // If the product has no sale price row, a PIEZA sale presentation is added at 25%
                // over its purchase price, e.g. 80.00 becomes 100.00. With no purchase price it is
                // created at 0.
                ArrayList<String[]> venta = db.queryRows(
                        "SELECT id FROM precio_venta WHERE id_producto = " + producto.getId() + " LIMIT 1");
                if (venta.isEmpty()) {
                    float base = producto.getPrecioCompra() > 0 ? producto.getPrecioCompra() : 0f;
                    float precioVenta = base > 0 ? Math.round(base * 1.25f * 100f) / 100f : 0f;
                    new ProductoPresentacion(
                            producto.getId(),
                            1,
                            "PIEZA",
                            precioVenta,
                            1f,
                            false,
                            false,
                            25f
                    ).insert();
                }
            } catch (Exception e) {
                // ignorar errores de normalizacion no criticos
            }
            return producto;
        }

        // 5) Validar que el código sea realmente un código de barras válido antes de crear.
        //    Si el valor del ticket NO es una barra válida (por ejemplo es clave alterna,
        //    referencia interna o texto) y no encontramos el producto por nombre, NO se
        //    crea un producto nuevo.
        if (!GtinValidator.isValidCode(codigoBarras)) {
            log.warn("No se crea producto nuevo para '{}': el código '{}' no es un código de barras válido (posible clave alterna)",
                    nombre, codigoBarras);
            return null;
        }

        // 6) Último recurso: crear producto nuevo sólo cuando el código SÍ es un GTIN válido.
        try {
            // The fallback name is "PRODUCTO " plus the raw code. When normalizeBarcode changes
            // the code, the normalized value becomes the barcode and the raw ticket value is kept
            // as clave alterna, so findProduct's clave_alterna step can still match it.
            String nombreFinal = !nombre.isEmpty() ? nombre : "PRODUCTO " + codigoBarras;
            String codigoNormalizado = AppUtils.normalizeBarcode(codigoBarras);
            String codigoFinal = !codigoNormalizado.isEmpty() ? codigoNormalizado : codigoBarras;
            String claveAlterna = (!codigoNormalizado.isEmpty()
                    && !codigoNormalizado.equalsIgnoreCase(codigoBarras)) ? codigoBarras : "";
            // Apostrophes in the name become spaces before upper-casing. Brand and classification
            // are fixed to id 1, and the ticket unit price is used only when positive.
            Producto nuevo = new Producto(
                    codigoFinal,
                    claveAlterna,
                    new Marca(1, ""),
                    new Classification(1, ""),
                    nombreFinal.replace("'", " ").toUpperCase(),
                    0f,
                    precioUnitario > 0 ? precioUnitario : 0f,
                    5f,
                    false,
                    "",
                    false,
                    10f,
                    AppUtils.currentDate(),
                    false,
                    true,
                    false,
                    0,
                    false,
                    false,
                    false,
                    false,
                    false,
                    0,
                    "",
                    "",
                    false,
                    false,
                    0f,
                    "",
                    "",
                    0f,
                    "",
                    false,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    false
            );
            int nuevoId = nuevo.insert();
            // Companion rows are created only after a positive id. They are a PIEZA purchase
            // presentation for this supplier with the ticket price and fraction rates, and a PIEZA
            // sale presentation at 25% markup, e.g. 12.00 becomes 15.00. A non-positive id or an
            // exception falls through to return null.
            if (nuevoId > 0) {
                nuevo.setId(nuevoId);
                new PrecioCompra(nuevoId, proveedor.getId(), "PIEZA", precioUnitario, 1f, ivaFraction, 0f, iepsFraction).insert();
                float precioVenta = precioUnitario > 0 ? Math.round(precioUnitario * 1.25f * 100f) / 100f : 0f;
                new ProductoPresentacion(
                        nuevoId,
                        1,
                        "PIEZA",
                        precioVenta,
                        1f,
                        false,
                        false,
                        25f
                ).insert();
                log.info("Producto nuevo creado automáticamente para código válido: {} - {}", codigoBarras, nombreFinal);
                return nuevo;
            }
        } catch (Exception e) {
            log.warn("Excepción al crear producto automático para ticket: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Garantiza que el producto tenga una presentación de compra GRATIS (precio 0).
     * Si ya existe una presentación con tipo "GRATIS" se respeta.
     */
    private static void ensureFreePresentation(int productoId, int proveedorId, float iepsRate) {
        // Checks case-insensitively for an existing GRATIS purchase row, so repeated free lines
        // add no duplicates. A new row is priced 0 with count 1 and carries only the IEPS rate.
        // Errors are logged and not rethrown, so the free detail is still added.
        try {
            DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
            ArrayList<String[]> gratisExistente = db.queryRows(
                    "SELECT id FROM precio_compra WHERE id_producto = " + productoId +
                    " AND UPPER(tipo) = 'GRATIS' LIMIT 1");
            if (gratisExistente.isEmpty()) {
                PrecioCompra pcGratis = new PrecioCompra(
                        productoId,
                        proveedorId,
                        "GRATIS",
                        0f,
                        1f,
                        0f,
                        0f,
                        iepsRate
                );
                pcGratis.insert();
            }
        } catch (Exception e) {
            log.warn("Error asegurando presentación GRATIS para producto {}: {}", productoId, e.getMessage());
        }
    }

    /**
     * Values of 1 or more are read as percentages, and values between 0 and 1 as fractions
     * already: 16 gives 0.16, 0.16 stays 0.16, and 0 or negative gives 0. Exactly 1 is read as 1%,
     * giving 0.01.
     */
    public static float normalizePercent(float value) {
        if (value <= 0f) return 0f;
        if (value >= 1f) return value / 100f;
        return value;
    }

    /**
     * Explicit percentage keys win, porcentaje_descuento before descuento_porcentaje. -1 marks
     * their absence, so an explicit 0 returns 0 without looking at descuento.
     */
    public static float discountRate(Map<String, Object> m, float base) {
        float explicito = EntityMapper.getFloat(m, "porcentaje_descuento", -1f);
        if (explicito < 0f) explicito = EntityMapper.getFloat(m, "descuento_porcentaje", -1f);
        if (explicito >= 0f) return normalizePercent(explicito);

        // The descuento field is read three ways. Below 1 it is already a fraction. Up to the line
        // base it is an amount, so 10 off a 200 base gives 0.05. Above the base it is a
        // percentage, so 15 on a base of 10 gives 0.15.
        float raw = EntityMapper.getFloat(m, "descuento", 0f);
        if (raw <= 0f) return 0f;
        if (raw < 1f) return raw;
        if (base > 0f && raw <= base) return raw / base;
        return normalizePercent(raw);
    }

    /**
     * Same explicit-key precedence as discountRate, with porcentaje_iva checked before
     * impuesto_iva.
     */
    public static float ivaRate(Map<String, Object> m, float base) {
        float explicito = EntityMapper.getFloat(m, "porcentaje_iva", -1f);
        if (explicito < 0f) explicito = EntityMapper.getFloat(m, "impuesto_iva", -1f);
        if (explicito >= 0f) return normalizePercent(explicito);

        float raw = EntityMapper.getFloat(m, "iva", 0f);
        if (raw <= 0f) return 0f;
        if (raw < 1f) return raw;
        // A raw 16 or 8 that is under 7% of the base is read as a percentage, so 16 on a 500 base
        // gives 0.16 rather than 0.032. Otherwise a value up to the base is an amount, so 32 on a
        // 200 base gives 0.16. A value above the base is a percentage.
        if ((Math.abs(raw - 16f) < 0.01f || Math.abs(raw - 8f) < 0.01f)
                && base > 0f && (raw / base) < 0.07f) {
            return normalizePercent(raw);
        }
        if (base > 0f && raw <= base) return normalizePercent(raw / base);
        return normalizePercent(raw);
    }

    /**
     * Same explicit-key precedence, with porcentaje_ieps checked before impuesto_ieps.
     */
    public static float iepsRate(Map<String, Object> m, float base) {
        float explicito = EntityMapper.getFloat(m, "porcentaje_ieps", -1f);
        if (explicito < 0f) explicito = EntityMapper.getFloat(m, "impuesto_ieps", -1f);
        if (explicito >= 0f) return normalizePercent(explicito);

        float raw = EntityMapper.getFloat(m, "ieps", 0f);
        if (raw <= 0f) return 0f;
        if (raw < 1f) return raw;
        // Only 8 is recognised as a percentage here. For example, 8 on a 400 base gives 0.08. 8 on
        // a 100 base falls to the amount rule, 8/100, and also gives 0.08.
        if (Math.abs(raw - 8f) < 0.01f && base > 0f && (raw / base) < 0.07f) {
            return normalizePercent(raw);
        }
        if (base > 0f && raw <= base) return normalizePercent(raw / base);
        return normalizePercent(raw);
    }

    /**
     * Busca un producto por código:
     * 1) ProductCache
     * 2) búsqueda directa por código de barras
     * 3) código de barras normalizado
     * 4) búsqueda por clave alterna
     */
    private static Producto findProduct(String codigo) {
        // Blank input returns null at once. The trimmed code is tried against the cache, then
        // buscarPorCodigo, then codigo_barras with the normalized code, then clave_alterna with
        // the raw code. Cache and buscarPorCodigo hits need a positive id, while the field
        // searches take the first row.
        if (codigo == null || codigo.trim().isEmpty()) return null;
        String normalizado = codigo.trim();
        String normalizadoGs1 = AppUtils.normalizeBarcode(normalizado);
        try {
            // 1) Búsqueda en caché.
            Producto encontrado = ProductCache.findByName(normalizado);
            if (encontrado != null && encontrado.getId() > 0) return encontrado;

            // 2) Búsqueda explícita por código de barras.
            encontrado = new Producto().buscarPorCodigo(normalizado);
            if (encontrado != null && encontrado.getId() > 0) return encontrado;

            // 3) Intento contra el código normalizado.
            String dominante = !normalizadoGs1.isEmpty() ? normalizadoGs1 : normalizado;
            // If normalizeBarcode yields nothing, the trimmed raw code is searched in
            // codigo_barras instead.
            ArrayList<String[]> porBarras = new Producto().buscarPorCampo("codigo_barras", dominante);
            if (porBarras != null && !porBarras.isEmpty()) {
                return new Producto(porBarras.get(0));
            }

            // 4) Búsqueda por clave alterna con el valor crudo recibido.
            ArrayList<String[]> porClave = new Producto().buscarPorCampo("clave_alterna", normalizado);
            if (porClave != null && !porClave.isEmpty()) {
                return new Producto(porClave.get(0));
            }
        } catch (Exception e) {
            // An exception in any step ends the search, and null is returned, logged only at debug
            // level.
            log.debug("Error buscando producto por barcode: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Resuelve o crea un {@link Proveedor} a partir del nombre del comercio.
     */
    private static Proveedor findOrCreateSupplier(String comercio) {
        // Matching compares each listed supplier's trimmed name with the merchant, ignoring case.
        // With no match, a new supplier is inserted under the merchant text as received.
        List<Proveedor> suppliers = new Proveedor().findActive();
        if (!comercio.isEmpty()) {
            for (Proveedor p : suppliers) {
                if (p.getNombre().trim().equalsIgnoreCase(comercio)) return p;
            }
            // Crear proveedor automáticamente con el nombre del comercio
            try {
                // If the insert throws or yields no id, the code falls through to the first listed
                // supplier.
                Proveedor nuevo = new Proveedor(comercio, "", "", "Creado desde Ticket AI", "1000000", "0100000", true);
                int idNuevo = nuevo.insert();
                if (idNuevo > 0) {
                    nuevo.setId(idNuevo);
                    return nuevo;
                }
            } catch (Exception e) {
                log.warn("No se pudo crear proveedor {}: {}", comercio, e.getMessage());
            }
        }
        // An empty merchant name also lands here. PROVEEDOR GENERAL is inserted only when no
        // supplier is listed, and id 1 is assumed if that insert yields no id.
        if (!suppliers.isEmpty()) return suppliers.get(0);
        // Último recurso: crear proveedor "GENERAL"
        Proveedor general = new Proveedor("PROVEEDOR GENERAL", "", "", "Proveedor General", "1000000", "0100000", true);
        int id = general.insert();
        general.setId(id > 0 ? id : 1);
        return general;
    }

    /**
     * Prefers the employee with id 1, judged by a positive id after construction, then the first
     * active employee, then an empty Employee. An exception while loading goes straight to the
     * empty one.
     */
    private static Employee defaultEmployee() {
        try {
            Employee emp = new Employee(1);
            if (emp.getId() > 0) return emp;
            ArrayList<Employee> activos = new Employee().findActive();
            if (!activos.isEmpty()) return activos.get(0);
        } catch (Exception e) {
            log.warn("No se pudo resolver empleado 1: {}", e.getMessage());
        }
        return new Employee();
    }

    /**
     * Depth-first walk over the Swing hierarchy. A PedidosPanel is reloaded and its children are
     * not visited. It touches components, so it is called only from the invokeLater task.
     */
    private static void refreshPurchaseWindows(Component componente) {
        if (componente instanceof PedidosPanel pedidosPanel) {
            pedidosPanel.cargarPedidos();
            return;
        }
        if (componente instanceof Container container) {
            for (Component hijo : container.getComponents()) {
                refreshPurchaseWindows(hijo);
            }
        }
    }

    /**
     * Resuelve o crea el {@link Cliente} a nombre del comercio/proveedor cuando el ticket
     * solo contiene notas de cargo o de crédito.
     */
    private static Cliente findOrCreateCustomer(String comercio) {
        // The name is upper-cased before comparing and creating, so a new customer is stored in
        // capitals, e.g. "La Esquina" becomes "LA ESQUINA". The comparison itself ignores case.
        if (comercio != null && !comercio.trim().isEmpty()) {
            String nombreBuscar = comercio.trim().toUpperCase();
            // Buscar cliente existente por nombre exacto (case-insensitive)
            for (Cliente c : new Cliente().listVisibles(true)) {
                if (c.getNombre() != null && c.getNombre().trim().equalsIgnoreCase(nombreBuscar)) {
                    return c;
                }
            }
            // No existe, crearlo rápido a nombre del comercio
            try {
                // The customer is created with the fixed values shown and a note saying why it
                // exists. A failure, a non-positive id or a blank merchant name all end at
                // Cliente(1).
                Cliente nuevoCliente = new Cliente(
                        1,
                        nombreBuscar,
                        "", "", 0f, "",
                        "Proveedor registrado como cliente para notas de cargo/crédito",
                        0f,
                        false,
                        0f,
                        true
                );
                int nuevoId = nuevoCliente.insert();
                if (nuevoId > 0) {
                    nuevoCliente.setId(nuevoId);
                    return nuevoCliente;
                }
            } catch (Exception e) {
                log.warn("No se pudo crear cliente para comercio {}: {}", nombreBuscar, e.getMessage());
            }
        }
        // Último recurso: cliente con id 1
        return new Cliente(1);
    }

    /**
     * Same traversal as refreshPurchaseWindows, calling refresh on each QuotationPanel found
     * without descending into it.
     */
    private static void refreshSalesWindows(Component componente) {
        if (componente instanceof QuotationPanel) {
            ((QuotationPanel) componente).refresh();
            return;
        }
        if (componente instanceof Container) {
            Container container = (Container) componente;
            for (Component hijo : container.getComponents()) {
                refreshSalesWindows(hijo);
            }
        }
    }
}
