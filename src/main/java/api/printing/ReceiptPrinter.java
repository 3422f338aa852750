/*
 * Builds and prints text tickets for sales, credit and fiscal sales, quotations, purchases, online
 * deliveries, stock transfers, payment receipts, customer balances, cash cuts and sales reports.
 * Each ticket is written line by line to a ReceiptPrinter2 held by a TicketRenderer. The renderer
 * comes from PrinterFactory or is built directly from a settings Properties object. Sale tickets
 * share printSaleItems for the header and item lines, then add their own totals, comment and
 * footer. Multi-copy methods loop over key suffixes ("" and "_2") that select suffixed property
 * keys. Most tickets end with feedPaper, and some call it twice when DOBLE_IMPRESION_CREDITO is
 * set and the ticket is not settled.
 */
package api.printing;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import api.ticket.layout.CashSaleRequest;
import api.ticket.layout.CreditSaleRequest;
import api.ticket.layout.PosSaleRequest;
import api.ticket.layout.PrintSettings;
import api.ticket.layout.TicketLayout;

import javalin.client.CatalogoClient;
import javalin.client.SaleClient;
import javalin.service.VentaPagosService;

import modelo.CategoriaImpresora;
import modelo.cliente.Cliente;
import modelo.cliente.Employee;
import modelo.compra.Compra;
import modelo.compra.DetalleCompra;
import modelo.impuesto.Invoice;
import modelo.producto.Classification;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;
import modelo.quotation.Quotation;
import modelo.quotation.QuotationDetail;
import modelo.sucursal.Sucursal;
import modelo.traspaso.DetalleTraspaso;
import modelo.traspaso.Traspaso;
import modelo.ventaonline.DetalleVentaOnline;
import modelo.ventaonline.VentaOnline;
import modelo.ventas.DetalleVenta;
import modelo.ventas.Sale;

/**
 * Has no fields. The instance methods read no instance state, so any instance can serve them. The
 * static methods cover balance slips, the cash cut and the sales report.
 */
public class ReceiptPrinter {

    // A single default copy may be redirected to the second printer format.
    private static String[] withPrinterSuffix(String[] keySuffixes) {
        // Only an array holding exactly one entry equal to the empty string can be rewritten. A
        // duplicate request {"", "_2"} and a lone "_2" are returned unchanged, so both copies of a
        // duplicate keep their own formats.
        if (keySuffixes.length != 1) return keySuffixes;
        String suffix = keySuffixes[0];
        if (suffix != null && suffix.isEmpty()) {
            Properties ticketSettings = AppUtils.ticketSettings();
            // A missing key defaults to false. When the value is true, {""} becomes {"_2"}, so the
            // only copy is printed with the _2 property keys and printer.
            if (Boolean.parseBoolean(ticketSettings.getProperty("USAR_FORMATO_IMPRESORA_2_SI_UNA_COPIA", "false"))) {
                return new String[]{"_2"};
            }
        }
        return keySuffixes;
    }

    /**
     * Credit slip on the default printer, framed by the configured header and footer lines. seller
     * and customer must be non-null because getNombre is called on both. The comment block is
     * added only for a non-null, non-empty comment.
     */
    public static void printCreditBalance(Employee seller, Cliente customer, float creditAmount, String comments) {
        TicketRenderer renderer = PrinterFactory.forDefaultPrinter();
        renderer.printHeaderLines();
        renderer.getPrinter().addSeparator();
        renderer.getPrinter().addText(AppStrings.RECEIPT_LABEL);
        renderer.getPrinter().addText("SALDO DE CLIENTE");
        renderer.getPrinter().addText("FECHA : ");
        renderer.getPrinter().addText(AppUtils.formatDate(new Date()));
        renderer.getPrinter().addText("LE ATENDIO : " + seller.getNombre());
        renderer.getPrinter().addSeparator();
        renderer.getPrinter().addText(AppStrings.CUSTOMER_LABEL + " : " + customer.getNombre());
        renderer.getPrinter().addText("CONCEPTO : SALDO A FAVOR");
        renderer.getPrinter().addText("CANTIDAD : " + AppUtils.formatMoney(creditAmount));
        if (comments != null && !comments.isEmpty()) {
            renderer.getPrinter().addText("COMENTARIO :");
            renderer.getPrinter().addRawText(comments);
        }
        renderer.getPrinter().addSeparator();
        renderer.printFooterLines();
        renderer.feedPaper();
    }

    /**
     * Unlike printCreditBalance, this slip skips printHeaderLines and printFooterLines and writes
     * the title, address, phone and RFC straight from the renderer's properties. The type argument
     * is printed verbatim as the concept. The COMENTARIO label is printed even when notes is null,
     * followed by an empty raw line in that case.
     */
    public static void printClientBalance(Employee employee, String type, float amount, String notes) {
        TicketRenderer renderer = PrinterFactory.forDefaultPrinter();
        Properties settings = renderer.getProperties();
        renderer.getPrinter().addText(AppStrings.RECEIPT_LABEL);
        renderer.getPrinter().addText("SALDO DE CLIENTE");
        renderer.getPrinter().addPositionedText(settings.getProperty("TITULO"), 0, ReceiptPrinter2.CENTER);
        renderer.getPrinter().addPositionedText(settings.getProperty("DIRECCION"), 0, ReceiptPrinter2.CENTER);
        renderer.getPrinter().addText("TELEFONO : " + settings.getProperty("TELEFONO"));
        renderer.getPrinter().addText("RFC: " + settings.getProperty("RFC"));
        renderer.getPrinter().addSeparator();
        renderer.getPrinter().addText("FECHA : ");
        renderer.getPrinter().addText(AppUtils.formatDate(new Date()));
        renderer.getPrinter().addText("USUARIO : " + employee.getNombre());
        renderer.getPrinter().addSeparator();
        renderer.getPrinter().addText("CONCEPTO : " + type);
        renderer.getPrinter().addText("CANTIDAD : " + AppUtils.formatMoney(amount));
        renderer.getPrinter().addText("COMENTARIO : ");
        renderer.getPrinter().addRawText(notes != null ? notes : "");
        renderer.feedPaper();
    }

    /**
     * Uses the cash-cut settings and their own PRINTER_NAME rather than PrinterFactory.
     * PRINTER_NAME must be present, since get(...).toString() on a missing key throws
     * NullPointerException. denominationCounts needs at least 11 entries, ordered from the 1,000
     * note down to the 50-cent coin. Each entry is printed as given, and no sum is computed here.
     * The expected, counted and final balances are supplied by the caller.
     */
    public static void printCashCut(Employee employee, float expected, float counted, String notes, float finalBalance, List<String> denominationCounts) {
        Properties settings = AppUtils.cashCutSettings();
        String printerName = settings.get("PRINTER_NAME").toString();
        ReceiptPrinter2 printer = ReceiptPrinter2.create(settings, printerName);
        // The empty suffix makes the renderer read the unsuffixed keys of the cash-cut settings.
        TicketRenderer renderer = new TicketRenderer(settings, "", printer);
        ReceiptPrinter2 p = renderer.getPrinter();
        p.addText("CORTE DE CAJA");
        p.addSeparator();
        p.addText(AppUtils.formatDate(new Date()));
        p.addText("USUARIO : " + employee.getNombre());
        p.addSeparator();
        // Index 0 pairs with the largest denomination. Reordering the caller's list shifts every
        // count onto the wrong label.
        p.addText(denominationCounts.get(0) + " - $1,000.00");
        p.addText(denominationCounts.get(1) + " - $500.00");
        p.addText(denominationCounts.get(2) + " - $200.00");
        p.addText(denominationCounts.get(3) + " - $100.00");
        p.addText(denominationCounts.get(4) + " - $50.00");
        p.addText(denominationCounts.get(5) + " - $20.00");
        p.addText(denominationCounts.get(6) + " - $10.00");
        p.addText(denominationCounts.get(7) + " - $5.00");
        p.addText(denominationCounts.get(8) + " - $2.00");
        p.addText(denominationCounts.get(9) + " - $1.00");
        p.addText(denominationCounts.get(10) + " - \u00a250.00");
        p.addSeparator();
        p.addText("SALDO ESPERADO : " + AppUtils.formatMoney(expected));
        p.addText("SALDO CONTADO : " + AppUtils.formatMoney(counted));
        p.addText(notes);
        p.addSeparator();
        p.addText("SALDO FINAL : " + AppUtils.formatMoney(finalBalance));
        renderer.feedPaper();
    }

    /**
     * Counts and totals arrive preformatted as strings and are printed as-is. With both dates set,
     * the range prints as from, "A", to. With only from, one date prints. With neither, the date
     * block is omitted.
     */
    public static void printSalesReport(Employee employee, Date from, Date to, String salesCount, String totalAmount) {
        // The empty suffix selects the base ticket configuration, the same one the sale methods
        // use for their first copy.
        TicketRenderer renderer = PrinterFactory.forPrinterName("");
        renderer.printHeaderLines();
        ReceiptPrinter2 p = renderer.getPrinter();
        p.addSeparator();
        p.addText("REPORTE DE VENTAS");
        p.addRawText("USUARIO : " + employee.toString());
        if (to != null) {
            p.addText("FECHA : ");
            p.addText(AppUtils.formatDate(from));
            p.addText("A");
            p.addText(AppUtils.formatDate(to));
        } else if (from != null) {
            p.addText("FECHA : ");
            p.addText(AppUtils.formatDate(from));
        }
        p.addSeparator();
        p.addText("VENTAS REALIZADAS : " + salesCount);
        p.addText("TOTAL : " + totalAmount);
        renderer.feedPaper();
    }

    /**
     * Routes a sale's items to kitchen-style tickets, one per printer configured for product
     * classifications. Each ticket lists only the items whose classification maps to that printer.
     * Configs are loaded and grouped on the caller's thread; the printing itself runs on a new
     * thread, so the method returns before anything is printed. That thread reads items, customer,
     * sale and settings after the return.
     */
    public final void printTicketsByCategory(Cliente customer, Sale sale, Properties settings, ArrayList<DetalleVenta> items, String notes) {
        // A null or empty item list returns before any configuration lookup.
        if (items == null || items.isEmpty()) return;

        CategoriaImpresora ci = new CategoriaImpresora();
        // Loads every classification-to-printer link. With no links, nothing is printed.
        ArrayList<CategoriaImpresora> configs = ci.listAll();
        if (configs.isEmpty()) return;

        // Maps a printer name to the classification ids it serves, so one printer can take several
        // classifications and one classification can go to several printers. For example, rows
        // (A,3), (A,5), (B,3) give A→[3,5] and B→[3]. An item of classification 3 then appears on
        // both A's and B's ticket.
        Map<String, List<Integer>> configMap = new HashMap<>();
        configs.forEach(config -> {
            if (config == null) return;
            String printer = config.getImpresora();
            int clasId = config.getIdClasificacion();
            // Rows with a blank printer name are dropped, so their classifications are not printed
            // anywhere.
            if (printer == null || printer.trim().isEmpty()) return;
            if (!configMap.containsKey(printer)) {
                configMap.put(printer, new ArrayList<>());
            }
            configMap.get(printer).add(clasId);
        });

        // Returns here when every row was null or blank, so no thread is started.
        if (configMap.isEmpty()) return;

        Thread printThread = new Thread(() -> {
            try {
                configMap.forEach((printerName, clasIds) -> {
                    if (printerName == null || clasIds == null || clasIds.isEmpty()) return;
                    // The Set collects distinct classification names for the ticket's heading.
                    // itemsToPrint keeps every matching item.
                    Set<String> clasificaciones = new HashSet<>();
                    ArrayList<DetalleVenta> itemsToPrint = new ArrayList<>();

                    // Items are gathered one classification id at a time. A ticket therefore lists
                    // all items of the first configured id, then the next, rather than following
                    // sale order.
                    clasIds.forEach(clasId -> {
                        items.stream()
                                .filter(item -> item != null && item.getProducto() != null
                                        && item.getProducto().getClasificacion() != null
                                        && item.getProducto().getClasificacion().getId() == clasId)
                                .forEach(item -> {
                                    Classification clasificacion = item.getProducto().getClasificacion();
                                    // Blank or missing descriptions fall back to
                                    // NO_CLASSIFICATION_LABEL, so the heading never shows an empty
                                    // name.
                                    String desc = (clasificacion != null && clasificacion.getDescripcion() != null
                                            && !clasificacion.getDescripcion().trim().isEmpty())
                                            ? clasificacion.getDescripcion().trim() : AppStrings.NO_CLASSIFICATION_LABEL;
                                    clasificaciones.add(desc);
                                    itemsToPrint.add(item);
                                });
                    });

                    // A printer with no matching items gets neither a ticket nor a log entry,
                    // because this returns before logEvent.
                    if (itemsToPrint.isEmpty()) return;

                    // HashSet iteration order is unspecified, so the order of the names in the
                    // heading can vary between runs.
                    String clasDescripcions = String.join(", ", clasificaciones);

                    if (!itemsToPrint.isEmpty()) {
                        // Each printer gets its own ReceiptPrinter2 built from the passed settings
                        // with the empty suffix.
                        ReceiptPrinter2 printer = ReceiptPrinter2.create(settings, printerName);
                        TicketRenderer renderer = new TicketRenderer(settings, "", printer);
                        ReceiptPrinter2 pdfPrinter = renderer.getPrinter();
                        renderer.printHeaderLines();

                        String clientName = (customer != null && customer.getNombre() != null)
                                ? customer.getNombre()
                                : "";
                        pdfPrinter.addText(AppStrings.CUSTOMER_LABEL + " : " + clientName);
                        pdfPrinter.addSeparator();
                        pdfPrinter.addRawText(AppStrings.PRODUCTS_LABEL + " A ENTREGAR : "
                                + (clasDescripcions != null ? clasDescripcions : ""));
                        pdfPrinter.addSeparator();

                        int itemCount = 0;
                        int piecesTotal = 0;
                        // A null settings object is treated as false, so half quantities print
                        // normally.
                        boolean omitirMedioDetalle = Boolean.parseBoolean(settings != null
                                ? settings.getProperty("DETALLE_OMITIR_CANTIDAD_MEDIO", "false")
                                : "false");
                        for (int j = 0; j < itemsToPrint.size(); j++) {
                            DetalleVenta detalleItem = itemsToPrint.get(j);
                            if (detalleItem == null) continue;
                            Producto producto = detalleItem.getProducto();
                            // Bulk (granel) or metre products count as one piece whatever their
                            // quantity; other products add their quantity. For example, three
                            // units of a packaged product plus 2.5 kg of a bulk product total 4.
                            if (producto != null && (producto.isGranel() || producto.isMetro())) {
                                piecesTotal += 1;
                            } else {
                                piecesTotal += detalleItem.getCantidad();
                            }
                            itemCount++;

                            pdfPrinter.addText((producto != null) ? producto.getDescripcion() : "");
                            // Halves are never collapsed to "--" here. They print as "-" only when
                            // DETALLE_OMITIR_CANTIDAD_MEDIO is true.
                            String qty = formatQuantity(detalleItem.getCantidad(), detalleItem.getPresentacion(), false, omitirMedioDetalle);
                            String presentacionDetalle = (detalleItem.getPresentacion() != null) ? detalleItem.getPresentacion() : "";
                            pdfPrinter.addCenteredText("    " + qty + "   " + presentacionDetalle, true);
                        }

                        pdfPrinter.addSeparator();
                        pdfPrinter.addText(AppStrings.PRODUCTS_LABEL + " : " + piecesTotal);
                        pdfPrinter.addSeparator();

                        // The block appears only when the sale has its own comment, yet the text
                        // printed under it is the notes argument.
                        if (sale != null && sale.getComentario() != null && !sale.getComentario().isEmpty()) {
                            pdfPrinter.addText("COMENTARIO : ");
                            pdfPrinter.addRawText((notes != null) ? notes : "");
                            pdfPrinter.addSeparator();
                        }

                        renderer.printFooterLines();
                        // itemCount counts non-null items actually listed. It is positive whenever
                        // itemsToPrint was non-empty, because the filter already dropped null
                        // items.
                        if (itemCount > 0) {
                            renderer.feedPaper();
                        }
                    }

                    // Logs one entry per printer that received a ticket, giving the number of
                    // distinct classification names and the printer name.
                    AppUtils.logEvent("IMPRESION POR CATEGORIA", "[" + clasificaciones.size() + "] IMPRESORA [" + printerName + "]", 5);
                });
            } catch (Throwable ex) {
                // Any Throwable ends the forEach, so printers after the failing one get no ticket.
                // The error is only logged and never reaches the caller, who has already returned.
                Logger.getLogger(ReceiptPrinter.class.getName()).log(Level.SEVERE, "Error al imprimir ticket por categoria", ex);
            }
        });
        printThread.start();
    }

    /**
     * Prints one copy per key suffix: the base keys, plus _2 when the request asks for a
     * duplicate, after withPrinterSuffix. Each copy renders the full ticket again through
     * printSaleItems. Any alphabetical sort happens in place on the caller's items list.
     */
    public final void printCreditSale(Employee employee, Sale sale, CreditSaleRequest totals, ArrayList<DetalleVenta> items, String notes) {
        String[] keySuffixes = totals.isDuplicateCopy() ? new String[]{"", "_2"} : new String[]{""};
        keySuffixes = withPrinterSuffix(keySuffixes);
        for (String keySuffix : keySuffixes) {
            TicketRenderer renderer = PrinterFactory.forPrinterName(keySuffix);
            printSaleItems(items, renderer, sale.getFecha(), sale, employee);
            TicketRenderer.TicketLabels labels = renderer.getLabels();

            renderer.getPrinter().addText("FORMA DE PAGO : " + totals.getPaymentMethod());
            // Adds per-method amounts only for mixed payments. Otherwise the method line above
            // stands alone.
            printPaymentBreakdown(renderer.getPrinter(), totals.getPaymentMethod(), totals.getCashAmount(), totals.getCardAmount(), totals.getTransferAmount(), sale.getId());

            // When a customer balance is applied, the printed total is the subtotal minus the
            // balance used. For example, subtotal 500 and balance 120 print a total of 380.
            if (totals.usesBalance()) {
                renderer.getPrinter().addText("SUBTOTAL : " + AppUtils.formatMoney(totals.getSubtotal()));
                renderer.getPrinter().addText("SALDO USADO : " + AppUtils.formatMoney(totals.getBalanceUsed()));
                renderer.getPrinter().addIndentedText(labels.total + " : " + AppUtils.formatMoney(totals.getSubtotal() - totals.getBalanceUsed()), 1);
            } else {
                renderer.getPrinter().addIndentedText(labels.total + " : " + AppUtils.formatMoney(totals.getSubtotal()), 1);
            }
            renderer.getPrinter().addText(labels.received + " : " + AppUtils.formatMoney(totals.getReceived()));
            if (totals.usesBalance()) {
                // Worked example with subtotal 500 and balance used 120. Received 400 gives -20,
                // printed as change 20. Received 300 gives 80, printed as pending. The explicit
                // zero case stops a float -0.0 from reaching formatMoney.
                float effectiveFinal = totals.getSubtotal() - totals.getBalanceUsed() - totals.getReceived();
                if (effectiveFinal <= 0) {
                    renderer.getPrinter().addText(labels.change + " : " + AppUtils.formatMoney(effectiveFinal == 0 ? 0 : -effectiveFinal));
                } else {
                    renderer.getPrinter().addText(labels.pending + " : " + AppUtils.formatMoney(effectiveFinal));
                }
            } else {
                // Without a balance, change and pending both come precomputed from the request,
                // and both lines are printed.
                renderer.getPrinter().addText(labels.change + " : " + AppUtils.formatMoney(totals.getChange()));
                renderer.getPrinter().addText(labels.pending + " : " + AppUtils.formatMoney(totals.getPending()));
            }
            renderer.printSeparator();
            if (totals.getPeso() > 0) {
                renderer.getPrinter().addText("PESO : " + totals.getPeso() + " KG");
            }
            if (totals.getPuntos() > 0) {
                renderer.getPrinter().addText("PUNTOS : " + totals.getPuntos());
            }
            if (notes != null && !notes.trim().isEmpty()) {
                renderer.getPrinter().addText("COMENTARIO : ");
                renderer.getPrinter().addRawText(notes);
                renderer.printSeparator();
            }
            // getEstado must be non-null. A cancelled sale gets a marker in place of the footer
            // lines.
            if (sale.getEstado().equals(AppStrings.CANCELLED_LABEL)) {
                renderer.getPrinter().addText(">>> VENTA CANCELADA");
            } else {
                renderer.printFooterLines();
            }
            // Read from each copy's own properties; a missing key parses as false. An unpaid
            // credit sale with the flag set calls feedPaper twice.
            boolean printageDouble = Boolean.parseBoolean(renderer.getProperties().getProperty("DOBLE_IMPRESION_CREDITO"));
            if (!totals.isFullyPaid() && printageDouble) {
                renderer.feedPaper();
            }
            renderer.feedPaper();
        }
    }

    /**
     * Same copy loop as printCreditSale, but the totals block comes from printTotals(total,
     * subTotal, tax). An invoiced sale can also append its fiscal stamp data.
     */
    public final void printFiscalSale(Employee employee, Sale sale, ArrayList<DetalleVenta> items, float subTotal, float tax, float total, String notes, boolean doubleImpression) {
        String[] keySuffixes = doubleImpression ? new String[]{"", "_2"} : new String[]{""};
        keySuffixes = withPrinterSuffix(keySuffixes);
        for (String keySuffix : keySuffixes) {
            TicketRenderer renderer = PrinterFactory.forPrinterName(keySuffix);
            printSaleItems(items, renderer, sale.getFecha(), sale, employee);
            renderer.printTotals(total, subTotal, tax);

            // Weight is the sum of unit weight × quantity × units per presentation. For example,
            // 0.5 kg × 3 boxes × 12 gives 18 kg. The line is printed only when the sum is
            // positive.
            float totalWeight = 0;
            if (items != null) {
                for (DetalleVenta itemVenta : items) {
                    if (itemVenta != null && itemVenta.getProducto() != null) {
                        totalWeight += itemVenta.getProducto().getPeso() * itemVenta.getCantidad() * itemVenta.getCantidadPresentacion();
                    }
                }
            }
            if (totalWeight > 0) {
                renderer.getPrinter().addText("PESO : " + totalWeight + " KG");
            }

            if (sale.getComentario() != null && !sale.getComentario().isEmpty()) {
                renderer.getPrinter().addText("COMENTARIO : ");
                // The block is gated on the sale's comment but prints the notes argument.
                renderer.getPrinter().addRawText(notes);
                renderer.printSeparator();
            }

            // The fiscal block needs an invoice id above zero and
            // CatalogoClient.isCajaAdicionalActiva() to be false.
            if (sale.getIdFactura() != null && sale.getIdFactura() > 0 && !CatalogoClient.isCajaAdicionalActiva()) {
                // The flag is read per copy with that copy's suffix and defaults to true, so each
                // copy can show or hide the fiscal data on its own.
                boolean imprimirSat = Boolean.parseBoolean(renderer.getProperties().getProperty("IMPRIMIR_DATOS_FISCALES_SAT" + keySuffix, "true"));
                if (imprimirSat) {
                    Invoice factura = new Invoice(sale.getIdFactura());
                    // The block is printed only when the invoice carries a non-empty UUID. Stamp
                    // date and certificate lines are skipped when those values are empty.
                    if (factura.getUuid() != null && !factura.getUuid().isEmpty()) {
                        renderer.getPrinter().addSeparator();
                        renderer.getPrinter().addPositionedText("COMPROBANTE FISCAL (CFDI 4.0)", 1, ReceiptPrinter2.CENTER);
                        renderer.getPrinter().addPositionedText("FOLIO FISCAL (UUID):", 0, ReceiptPrinter2.CENTER);
                        renderer.getPrinter().addPositionedText(factura.getUuid(), 1, ReceiptPrinter2.CENTER);
                        renderer.getPrinter().addText("SERIE / FOLIO: " + factura.getSerie() + "-" + factura.getFolio());
                        if (factura.getFechaTimbrado() != null && !factura.getFechaTimbrado().isEmpty()) {
                            renderer.getPrinter().addText("FECHA TIMBRADO: " + factura.getFechaTimbrado());
                        }
                        if (factura.getNoCertificadoSat() != null && !factura.getNoCertificadoSat().isEmpty()) {
                            renderer.getPrinter().addText("CERTIFICADO SAT: " + factura.getNoCertificadoSat());
                        }
                        renderer.getPrinter().addSeparator();
                    }
                }
            }

            if (sale.getEstado().equals(AppStrings.CANCELLED_LABEL)) {
                renderer.getPrinter().addText(">>> VENTA CANCELADA");
                // In the free edition, a cancelled ticket gets one extra text line after the
                // cancellation marker.
                if (AppUtils.isFreeVersion) {
                    renderer.getPrinter().addText(" https://software.example/");
                }
            } else {
                renderer.printFooterLines();
            }
            renderer.feedPaper();
        }
    }

    /**
     * Prints a quotation in the sale ticket layout. It uses PrinterFactory.forTicketPrinter and
     * does not pass through withPrinterSuffix, so a single copy always uses the base keys. Unlike
     * printSaleItems, it writes its own header and item loop. quotation.getCliente() must be
     * non-null.
     */
    public final void printDetailedTicket(Employee employee, Quotation quotation, ArrayList<QuotationDetail> items, float subTotal, float discount, float total, String notes, boolean doubleImpression) {
        String[] keySuffixes = doubleImpression ? new String[]{"", "_2"} : new String[]{""};
        for (String keySuffix : keySuffixes) {
            TicketRenderer renderer = PrinterFactory.forTicketPrinter(keySuffix);
            String dateStr = quotation.getFecha();
            // The sort runs inside the copy loop and reorders the caller's list in place, so both
            // copies share one order.
            if (!AppUtils.isFreeVersion && AppSetting.ORDENAR_TICKET_ALFABETICAMENTE.getBoolean()) {
                Collections.sort(items, QuotationDetail.nombreProductoComparator);
            }
            ReceiptPrinter2 printer = renderer.getPrinter();
            Properties properties = renderer.getProperties();
            String suffix = renderer.getKeySuffix();
            float cantidad;
            float precio;
            float importe;
            String presentacionProducto;
            String desc;
            String product;
            String cantFormatted;
            String presentacion;
            String precioString;
            String importeString;
            int articulos = 0;

            renderer.printHeaderLines();
            printer.addSeparator();
            printer.addText("TICKET : #" + quotation.getId());

            if (Boolean.parseBoolean(properties.getProperty("SHOW_FULLNAME"))) {
                printer.addRawText("LE ATENDIO: " + employee.toString());
            } else {
                printer.addText("LE ATENDIO: " + employee.getNombre());
            }

            printer.addText(AppUtils.formatDate(AppUtils.parseDate(dateStr)));
            printer.addText(AppStrings.CUSTOMER_LABEL + " : " + quotation.getCliente().getNombre());

            printer.addSeparator();
            // DETAIL_FORMAT plus suffix has no default here, so the key must exist or equals
            // throws NullPointerException.
            if (properties.getProperty("DETAIL_FORMAT" + suffix).equals("FORMATO 1")) {
                printer.addText("CANT. DESCRIPCION");
                printer.addText(" PRESENTACION PRECIO IMPORTE");
            } else {
                printer.addText("DESCRIPCION");
                printer.addText("   CANT.   UNIDAD   PRECIO IMPORTE");
            }

            Boolean bfNombre = Boolean.parseBoolean(properties.getProperty("DETALLE_NOMBRE_NEGRITA" + suffix, "true"));
            Boolean igNombre = Boolean.parseBoolean(properties.getProperty("DETALLE_NOMBRE_SUBRAYADO" + suffix, "false"));
            Boolean tfNombre = Boolean.parseBoolean(properties.getProperty("DETALLE_NOMBRE_COMPLETO" + suffix, "false"));

            Boolean bfLinea = Boolean.parseBoolean(properties.getProperty("DETALLE_LINEA_NEGRITA" + suffix, "false"));
            Boolean igLinea = Boolean.parseBoolean(properties.getProperty("DETALLE_LINEA_SUBRAYADO" + suffix, "false"));
            Boolean tfLinea = Boolean.parseBoolean(properties.getProperty("DETALLE_LINEA_COMPLETO" + suffix, "false"));

            // Each bold flag becomes the int 1 or 0 passed as the second argument of the
            // formatted-text calls.
            int tamNombre = bfNombre ? 1 : 0;
            int tamLinea = bfLinea ? 1 : 0;

            for (int row = 0; row < items.size(); row++) {
                desc = items.get(row).getProducto().getDescripcion();
                cantidad = items.get(row).getCantidad();
                precio = items.get(row).getPrecio();
                importe = items.get(row).getImporte();
                presentacionProducto = items.get(row).getPresentacion();

                // Lines with zero or negative quantity are neither printed nor counted.
                if (cantidad > 0) {
                    if (items.get(row).getProducto().isGranel() || items.get(row).getProducto().isMetro()) {
                        articulos += 1;
                    } else {
                        articulos += items.get(row).getCantidad();
                    }
                    String format = properties.getProperty("DETAIL_FORMAT" + suffix);
                    // Under FORMATO 2, presentations starting with "1/2" show "--" instead of a
                    // number.
                    cantFormatted = formatQuantity(cantidad, presentacionProducto, format.equals("FORMATO 2"), false);
                    presentacion = AppUtils.removeWords(presentacionProducto, properties.getProperty("PALABRAS_OMITIR" + suffix, ""));
                    precioString = AppUtils.formatMoney(precio);
                    importeString = AppUtils.formatMoney(importe);

                    // product uses single spaces and product2 uses wider gaps. FORMATO 1 prints
                    // product and FORMATO 2 prints product2. Any other format value prints no item
                    // lines, although the articulos count above still grows.
                    product = "   " + cantFormatted + " " + presentacion + " " + precioString + " " + importeString;
                    String product2 = "   " + cantFormatted + "      " + presentacion + "      " + precioString + "      " + importeString;

                    switch (format) {
                        case "FORMATO 1":
                            // The full-name flag selects addRawFormattedText over
                            // addFormattedText. The underline flag is passed through to both.
                            if (tfNombre) {
                                printer.addRawFormattedText(desc, tamNombre, igNombre, false);
                            } else {
                                printer.addFormattedText(desc, tamNombre, igNombre, true);
                            }
                            if (tfLinea) {
                                printer.addRawFormattedText(product, tamLinea, igLinea, igLinea);
                            } else {
                                printer.addFlaggedText(product, tamLinea, igLinea, false, igLinea);
                            }
                            break;
                        case "FORMATO 2":
                            if (tfNombre) {
                                printer.addRawFormattedText(desc, tamNombre, igNombre, false);
                            } else {
                                printer.addFormattedText(desc, tamNombre, igNombre, true);
                            }
                            if (tfLinea) {
                                printer.addRawFormattedText(product2, tamLinea, igLinea, igLinea);
                            } else {
                                printer.addFlaggedText(product2, tamLinea, igLinea, false, igLinea);
                            }
                            break;
                    }
                }
            }

            printer.addSeparator();
            printer.addText(AppStrings.PRODUCTS_LABEL + " : " + articulos);

            // The discount goes in the third argument, the slot where printFiscalSale passes tax.
            renderer.printTotals(total, subTotal, discount);
            if (quotation.getComentario() != null && !quotation.getComentario().isEmpty()) {
                renderer.getPrinter().addText("COMENTARIO : ");
                renderer.getPrinter().addRawText(notes);
                renderer.printSeparator();
            }
            if (quotation.getEstado().equals(AppStrings.CANCELLED_LABEL)) {
                renderer.getPrinter().addText(">>> VENTA CANCELADA");
            } else {
                renderer.printFooterLines();
            }
            renderer.feedPaper();
        }
    }

    /**
     * Prints a discount line only for a positive discount stored as a fraction, and only when the
     * product's price for this presentation can be found. The amount is list price minus sold
     * price, times quantity, rounded. For example, list 50, sold 45, qty 3 and discount 0.1 print
     * 10 as the percent and 15.00 as the amount.
     */
    private static void printDiscountLine(ReceiptPrinter2 pdfPrinter, DetalleVenta item) {
        if (item.getDescuento() <= 0) return;
        ProductoPresentacion presentacion = item.getProducto().buscarPrecioVenta(item.getPresentacion());
        if (presentacion == null) return;
        float percentage = item.getDescuento() * 100f;
        float amount = presentacion.getPrecioVenta() - item.getPrecioVenta();
        float roundedAmount = AppUtils.roundMoney(amount * item.getCantidad());
        pdfPrinter.addText("   DESC. " + AppUtils.formatPercent(percentage) + "% / " + AppUtils.formatMoney(roundedAmount));
    }

    /**
     * Check order matters: with both flags set, omitirMedio wins and the result is "-". A null
     * presentation is treated as empty, so it never matches "1/2". When AppUtils.hasDecimals
     * reports a fraction, 2.5 prints as "2.5"; otherwise the int cast prints 3.0 as "3".
     */
    private static String formatQuantity(float cantidad, String presentacion, boolean collapseHalf, boolean omitirMedio) {
        String pres = presentacion == null ? "" : presentacion.trim();
        if (omitirMedio && pres.startsWith("1/2")) return "-";
        if (collapseHalf && pres.startsWith("1/2")) return "--";
        if (AppUtils.hasDecimals(cantidad)) return String.valueOf(cantidad);
        return String.valueOf((int) cantidad);
    }

    /**
     * Prints an online delivery order on the printer named by the delivery settings, using
     * unsuffixed keys only. The purchase date falls back to the current date text when missing.
     * Delivery charge, total, phone, recipient and address come straight from the purchase.
     * purchase.getCliente() and DETAIL_FORMAT must be non-null.
     */
    public final void printDeliveryOrder(Employee employee, VentaOnline purchase,
                                    PrintSettings printSettings,
                                    ArrayList<DetalleVentaOnline> products) {
        Properties settings = AppUtils.deliverySettings();
        String printerName = settings.get("PRINTER_NAME").toString();
        ReceiptPrinter2 pdfPrinter = ReceiptPrinter2.create(settings, printerName);
        TicketRenderer renderer = new TicketRenderer(settings, "", pdfPrinter);
        String fecha = (purchase.getFecha() != null) ? purchase.getFecha() : AppUtils.currentDateText();
        ReceiptPrinter2 printer = renderer.getPrinter();
        Properties properties = renderer.getProperties();
        String desc;
        float cantidad;
        float precio;
        float importe;
        String presentacionProducto;
        String product;
        String cantFormatted;
        String presentacion;
        String precioString;
        String importeString;

        renderer.printHeaderLines();
        printer.addSeparator();
        printer.addText("TICKET : #" + purchase.getId());
        if (Boolean.parseBoolean(properties.getProperty("SHOW_FULLNAME"))) {
            printer.addRawText("LE ATENDIO: " + employee.toString());
        } else {
            printer.addText("LE ATENDIO: " + employee.getNombre());
        }
        printer.addText(fecha);
        printer.addText(AppStrings.CUSTOMER_LABEL + " : " + purchase.getCliente().getNombre());
        printer.addText("FORMA DE PAGO : " + purchase.getFormaDePago());

        printer.addSeparator();
        // DETAIL_FORMAT has no default and must be present.
        if (properties.getProperty("DETAIL_FORMAT").equals("FORMATO 1")) {
            printer.addText("CANT.  DESCRIPCION");
            printer.addText("  UNIDAD  PRECIO  IMPORTE");
        } else {
            printer.addText("DESCRIPCION");
            printer.addText("   CANT.   UNIDAD   PRECIO IMPORTE");
        }

        Boolean bfNombre = Boolean.parseBoolean(properties.getProperty("DETALLE_NOMBRE_NEGRITA", "true"));
        Boolean igNombre = Boolean.parseBoolean(properties.getProperty("DETALLE_NOMBRE_SUBRAYADO", "false"));
        Boolean tfNombre = Boolean.parseBoolean(properties.getProperty("DETALLE_NOMBRE_COMPLETO", "false"));

        Boolean bfLinea = Boolean.parseBoolean(properties.getProperty("DETALLE_LINEA_NEGRITA", "false"));
        Boolean igLinea = Boolean.parseBoolean(properties.getProperty("DETALLE_LINEA_SUBRAYADO", "false"));
        Boolean tfLinea = Boolean.parseBoolean(properties.getProperty("DETALLE_LINEA_COMPLETO", "false"));

        int tamNombre = bfNombre ? 1 : 0;
        int tamLinea = bfLinea ? 1 : 0;

        String palabrasBorras = properties.getProperty("PALABRAS_OMITIR", "");
        String format = properties.getProperty("DETAIL_FORMAT");

        for (int row = 0; row < products.size(); row++) {
            desc = products.get(row).getProducto().getDescripcion();
            cantidad = products.get(row).getCantidad();
            precio = products.get(row).getPrecioVenta();
            presentacionProducto = products.get(row).getPresentacion();
            importe = products.get(row).getImporte();

            if (cantidad > 0) {
                cantFormatted = formatQuantity(cantidad, presentacionProducto, false, false);
                presentacion = AppUtils.removeWords(presentacionProducto, palabrasBorras);
                precioString = AppUtils.formatMoney(precio);
                importeString = AppUtils.formatMoney(importe);

                // product (FORMATO 1) and product2 (FORMATO 2) differ only in spacing. Any other
                // format prints no item lines, and this ticket has no article count.
                product = "    " + cantFormatted + "   " + presentacion + "   " + precioString + "   " + importeString;
                String product2 = "    " + cantFormatted + "      " + presentacion + "      " + precioString + "      " + importeString;

                if (format.equals("FORMATO 1")) {
                    if (tfNombre) {
                        printer.addRawFormattedText(desc, tamNombre, igNombre, false);
                    } else {
                        printer.addFormattedText(desc, tamNombre, igNombre, true);
                    }
                    if (tfLinea) {
                        printer.addRawFormattedText(product, tamLinea, igLinea, igLinea);
                    } else {
                        printer.addFlaggedText(product, tamLinea, igLinea, false, igLinea);
                    }
                }
                if (format.equals("FORMATO 2")) {
                    if (tfNombre) {
                        printer.addRawFormattedText(desc, tamNombre, igNombre, false);
                    } else {
                        printer.addFormattedText(desc, tamNombre, igNombre, true);
                    }
                    if (tfLinea) {
                        printer.addRawFormattedText(product2, tamLinea, igLinea, igLinea);
                    } else {
                        printer.addFlaggedText(product2, tamLinea, igLinea, false, igLinea);
                    }
                }
            }
        }
        printer.addSeparator();
        printer.addText("ENVIO : " + AppUtils.formatMoney(purchase.getCostoEnvio()));
        printer.addIndentedText("TOTAL : " + AppUtils.formatMoney(purchase.getTotalPagar()), 1);
        printer.addSeparator();
        printer.addText("TELEFONO : " + purchase.getTelefono());
        printer.addText("RECIBE : " + purchase.getRecibe());
        printer.addText("DIRECCION : " + purchase.getDireccion());
        if (purchase.getComentario() != null && !purchase.getComentario().isEmpty()) {
            printer.addRawText("COMENTARIO : " + purchase.getComentario());
            printer.addSeparator();
        }
        printer.addSeparator();

        renderer.printFooterLines();
        boolean printageDouble = Boolean.parseBoolean(renderer.getProperties().getProperty("DOBLE_IMPRESION_CREDITO"));
        // The second feed happens only when the print settings do not cut paper and
        // DOBLE_IMPRESION_CREDITO is true.
        if (!printSettings.isCutPaper() && printageDouble) {
            renderer.feedPaper();
        }
        renderer.feedPaper();
    }

    /**
     * Same copy loop as printCreditSale. The ticket date is the current date text, not the sale's
     * stored date. Comments come from the request rather than from the sale.
     */
    public final void printCashSale(Employee employee, Sale sale, CashSaleRequest totals, ArrayList<DetalleVenta> items) {
        String[] keySuffixes = totals.isDuplicateCopy() ? new String[]{"", "_2"} : new String[]{""};
        keySuffixes = withPrinterSuffix(keySuffixes);
        for (String keySuffix : keySuffixes) {
            TicketRenderer renderer = PrinterFactory.forPrinterName(keySuffix);
            printSaleItems(items, renderer, AppUtils.currentDateText(), sale, employee);
            TicketRenderer.TicketLabels labels = renderer.getLabels();

            renderer.getPrinter().addText("FORMA DE PAGO : " + totals.getPaymentMethod());
            printPaymentBreakdown(renderer.getPrinter(), totals.getPaymentMethod(), totals.getCashAmount(), totals.getCardAmount(), totals.getTransferAmount(), sale.getId());

            // When the total exceeds the subtotal, the total is printed first, followed by the
            // subtotal. Otherwise the subtotal alone is printed under the total label.
            if (totals.getSubtotal() < totals.getTotal()) {
                renderer.getPrinter().addIndentedText(labels.total + " : " + AppUtils.formatMoney(totals.getTotal()), 1);
                renderer.getPrinter().addText("SUBTOTAL : " + AppUtils.formatMoney(totals.getSubtotal()));
            } else {
                renderer.getPrinter().addIndentedText(labels.total + " : " + AppUtils.formatMoney(totals.getSubtotal()), 1);
            }
            renderer.getPrinter().addText(labels.received + " : " + AppUtils.formatMoney(totals.getReceived()));
            if (totals.hasChange()) {
                renderer.getPrinter().addText(labels.change + " : " + AppUtils.formatMoney(totals.getChange()));
            } else {
                // Pending is computed here as subtotal minus received. For example, 300 − 200
                // prints 100.
                renderer.getPrinter().addText(labels.pending + " : " + AppUtils.formatMoney(totals.getSubtotal() - totals.getReceived()));
            }
            renderer.printSeparator();
            if (totals.getComentario() != null && !totals.getComentario().isEmpty()) {
                renderer.getPrinter().addRawText(totals.getComentario());
                renderer.printSeparator();
            }
            if (totals.getComentarioAdicional() != null && !totals.getComentarioAdicional().isEmpty()) {
                renderer.getPrinter().addRawText(totals.getComentarioAdicional());
                renderer.printSeparator();
            }
            renderer.printFooterLines();
            boolean printageDouble = Boolean.parseBoolean(renderer.getProperties().getProperty("DOBLE_IMPRESION_CREDITO"));
            // A sale that returned no change gets a second feed when DOBLE_IMPRESION_CREDITO is
            // true.
            if (!totals.hasChange() && printageDouble) {
                renderer.feedPaper();
            }
            renderer.feedPaper();
        }
    }

    /**
     * Prints a receipt for payments applied to several sales, reading fields of TicketLayout as
     * the code uses them. footer is the customer, title is the payment method, and the top margin,
     * bottom margin and line spacing are the cash, card and transfer amounts. Each line is one
     * sale: position is the sale id, width is the amount paid, height is the remainder, and bold
     * marks it settled. The layout's width and height hold the totals, and subtitle holds the
     * comment. isCompact requests the duplicate copy.
     */
    public final void printPaymentReceipt(Employee employee, TicketLayout layout) {
        String[] keySuffixes = layout.isCompact() ? new String[]{"", "_2"} : new String[]{""};
        keySuffixes = withPrinterSuffix(keySuffixes);
        for (String keySuffix : keySuffixes) {
            TicketRenderer renderer = PrinterFactory.forPrinterName(keySuffix);
            ReceiptPrinter2 printer = renderer.getPrinter();
            Properties properties = renderer.getProperties();

            renderer.printHeaderLines();
            renderer.printSeparator();

            printer.addPositionedText("COMPROBANTE DE PAGO", 1, ReceiptPrinter2.CENTER);

            if (Boolean.parseBoolean(properties.getProperty("SHOW_FULLNAME", "false"))) {
                printer.addRawText("LE ATENDIO: " + employee.toString());
            } else {
                printer.addText("LE ATENDIO: " + employee.getNombre());
            }
            printer.addText(AppUtils.formatDate(new Date()));

            // An empty configured label falls back to CLIENTE. With no key at all, the default
            // argument already supplies it.
            String clienteEtiqueta = properties.getProperty("ETIQUETA_CLIENTE" + keySuffix, "CLIENTE");
            if (clienteEtiqueta == null || clienteEtiqueta.isEmpty()) {
                clienteEtiqueta = "CLIENTE";
            }
            if (layout.getFooter() != null && !layout.getFooter().isEmpty()) {
                printer.addText(clienteEtiqueta + " : " + layout.getFooter());
            }

            printer.addText("FORMA DE PAGO : " + layout.getTitle());
            // saleId 0 disables the database lookup, so a mixed payment shows only the amounts
            // carried in the layout.
            printPaymentBreakdown(printer, layout.getTitle(), layout.getTopMargin(), layout.getBottomMargin(), layout.getLineSpacing(), 0);

            renderer.printSeparator();
            printer.addPositionedText("DESGLOSE DE PAGOS", 1, ReceiptPrinter2.CENTER);
            renderer.printSeparator();

            String header = String.format("%-8s %10s %10s", "# VENTA", "ABONO", "SALDO");
            printer.addIndentedText(header, 1);
            renderer.printSeparator();

            // Counts distinct non-empty line texts. The customer is shown on each row only when
            // payments span more than one customer, such as two rows for two different names.
            // getText must be non-null.
            boolean showClienteInline = layout.getLines().stream()
                    .map(TicketLayout.TicketLine::getText)
                    .filter(t -> !t.isEmpty())
                    .distinct()
                    .count() > 1;

            for (TicketLayout.TicketLine line : layout.getLines()) {
                if (showClienteInline && !line.getText().isEmpty()) {
                    printer.addText("  " + clienteEtiqueta + ": " + line.getText());
                }
                String ventaId = "#" + line.getPosition();
                String abonado = AppUtils.formatMoney(line.getWidth());
                // A row shows as settled when marked bold or when its remainder is at most 0.0001,
                // which treats float leftovers as zero.
                String restante = line.isBold() || line.getHeight() <= 0.0001f
                        ? "$ 0.00 OK"
                        : AppUtils.formatMoney(line.getHeight());
                // Fixed-width columns: the sale id is left-aligned in 8 characters, and paid and
                // remaining are right-aligned in 10.
                String row = String.format("%-8s %10s %10s", ventaId, abonado, restante);
                printer.addText(row);
            }

            renderer.printSeparator();

            TicketRenderer.TicketLabels labels = renderer.getLabels();
            printer.addText("TOTAL VENTAS : " + layout.getLines().size());
            printer.addIndentedText(labels.total + " ABONADO : " + AppUtils.formatMoney(layout.getWidth()), 1);
            if (layout.getHeight() > 0) {
                printer.addIndentedText(labels.pending + " RESTANTE : " + AppUtils.formatMoney(layout.getHeight()), 1);
            }
            if (layout.getSubtitle() != null && !layout.getSubtitle().trim().isEmpty()) {
                renderer.printSeparator();
                printer.addText("COMENTARIO : ");
                printer.addRawText(layout.getSubtitle().trim());
            }

            renderer.printSeparator();
            renderer.printFooterLines();

            boolean printageDouble = Boolean.parseBoolean(properties.getProperty("DOBLE_IMPRESION_CREDITO"));
            // A second feed happens when a balance remains and DOBLE_IMPRESION_CREDITO is true.
            if (layout.getHeight() > 0 && printageDouble) {
                renderer.feedPaper();
            }
            renderer.feedPaper();
        }
    }

    /**
     * Prints a supplier purchase on the printer named in the purchase settings, using unsuffixed
     * keys. Items show purchase price. Totals come from posSale, while the comment and status come
     * from purchase. purchase.getProveedor() and DETAIL_FORMAT must be non-null; a switch on a
     * null String throws NullPointerException.
     */
    public final void printPosSale(Employee employee, Compra purchase, PosSaleRequest posSale, ArrayList<DetalleCompra> items) {
        Properties settings = AppUtils.purchaseSettings();
        String printerName = settings.get("PRINTER_NAME").toString();
        ReceiptPrinter2 pdfPrinter = ReceiptPrinter2.create(settings, printerName);
        TicketRenderer renderer = new TicketRenderer(settings, "", pdfPrinter);
        String desc;
        float cantidad;
        float precio;
        float importe;
        String product;
        String product2;
        String presentacion;
        String cantFormatted;

        ReceiptPrinter2 printer = renderer.getPrinter();
        Properties properties = renderer.getProperties();
        renderer.printHeaderLines();
        printer.addSeparator();
        printer.addText("TICKET : #" + purchase.getId());
        if (Boolean.parseBoolean(properties.getProperty("SHOW_FULLNAME"))) {
            printer.addRawText("LE ATENDIO: " + employee.toString());
        } else {
            printer.addText("LE ATENDIO: " + employee.getNombre());
        }
        printer.addRawText(purchase.getFecha());
        printer.addText(AppStrings.SUPPLIER_LABEL + " : " + purchase.getProveedor().getNombre());
        printer.addSeparator();
        printer.addText("DESCRIPCION");
        printer.addText("   CANT.   UNIDAD   PRECIO IMPORTE");

        Boolean bfNombre = Boolean.parseBoolean(properties.getProperty("DETALLE_NOMBRE_NEGRITA", "true"));
        Boolean igNombre = Boolean.parseBoolean(properties.getProperty("DETALLE_NOMBRE_SUBRAYADO", "false"));
        Boolean tfNombre = Boolean.parseBoolean(properties.getProperty("DETALLE_NOMBRE_COMPLETO", "false"));

        Boolean bfLinea = Boolean.parseBoolean(properties.getProperty("DETALLE_LINEA_NEGRITA", "false"));
        Boolean igLinea = Boolean.parseBoolean(properties.getProperty("DETALLE_LINEA_SUBRAYADO", "false"));
        Boolean tfLinea = Boolean.parseBoolean(properties.getProperty("DETALLE_LINEA_COMPLETO", "false"));

        int tamNombre = bfNombre ? 1 : 0;
        int tamLinea = bfLinea ? 1 : 0;

        String palabrasBorras = properties.getProperty("PALABRAS_OMITIR", "");
        String format = properties.getProperty("DETAIL_FORMAT");

        for (int row = 0; row < items.size(); row++) {
            desc = items.get(row).getProducto().getDescripcion();
            cantidad = items.get(row).getCantidad();
            presentacion = items.get(row).getPresentacion();
            precio = items.get(row).getPrecioCompra();
            importe = items.get(row).getImporte();

            if (cantidad > 0) {
                // Halves always collapse to "--" here, whatever the format.
                cantFormatted = formatQuantity(cantidad, presentacion, true, false);
                product = "   " + cantFormatted + "      " + AppUtils.removeWords(presentacion, palabrasBorras) + "      " + AppUtils.formatMoney(precio) + "      " + AppUtils.formatMoney(importe);
                product2 = "   " + cantFormatted + " " + AppUtils.removeWords(presentacion, palabrasBorras) + " " + AppUtils.formatMoney(precio) + " " + AppUtils.formatMoney(importe);
                // Here FORMATO 2 prints the wide-spaced line and every other value prints the
                // compact one, the reverse of the naming used in printDetailedTicket.
                switch (format) {
                    case "FORMATO 2":
                        if (tfNombre) {
                            printer.addRawFormattedText(desc, tamNombre, igNombre, false);
                        } else {
                            printer.addFormattedText(desc, tamNombre, igNombre, true);
                        }
                        if (tfLinea) {
                            printer.addRawFormattedText(product, tamLinea, igLinea, igLinea);
                        } else {
                            printer.addFlaggedText(product, tamLinea, igLinea, false, igLinea);
                        }
                        break;
                    default:
                        if (tfNombre) {
                            printer.addRawFormattedText(desc, tamNombre, igNombre, false);
                        } else {
                            printer.addFormattedText(desc, tamNombre, igNombre, true);
                        }
                        if (tfLinea) {
                            printer.addRawFormattedText(product2, tamLinea, igLinea, igLinea);
                        } else {
                            printer.addFlaggedText(product2, tamLinea, igLinea, false, igLinea);
                        }
                        break;
                }
            }
        }
        printer.addSeparator();
        // The breakdown lines appear only when the item count is positive. Total, received and
        // change or pending lines print regardless.
        if (posSale.getItemCount() > 0) {
            printer.addText(AppStrings.PRODUCTS_LABEL + " : " + posSale.getItemCount());
            printer.addText("FORMA DE PAGO : " + posSale.getPaymentMethod());
            if (posSale.getSubtotal() < posSale.getTotal()) {
                printer.addText("SUBTOTAL : " + AppUtils.formatMoney(posSale.getSubtotal()));
            }
            if (posSale.getIva() > 0) {
                printer.addText("IVA : " + AppUtils.formatMoney(posSale.getIva()));
            }
            if (posSale.getDescuento() > 0) {
                printer.addText("DESCUENTO : " + AppUtils.formatMoney(posSale.getDescuento()));
            }
            if (posSale.getIeps() > 0) {
                printer.addText("IEPS : " + AppUtils.formatMoney(posSale.getIeps()) + "\n");
            }
        }
        printer.addIndentedText("TOTAL : " + AppUtils.formatMoney(posSale.getTotal()), 1);
        printer.addText("RECIBIDO : " + AppUtils.formatMoney(posSale.getReceived()));
        if (posSale.hasChange()) {
            printer.addText("CAMBIO : " + AppUtils.formatMoney(posSale.getChange()));
        } else {
            printer.addText(AppStrings.PENDING_LABEL + " : " + AppUtils.formatMoney(posSale.getPending()));
        }
        if (purchase.getComentario() != null && !purchase.getComentario().isEmpty()) {
            printer.addSeparator();
            printer.addText("COMENTARIO");
            printer.addRawText(purchase.getComentario());
            printer.addSeparator();
        }
        if (purchase.getEstado().equals(AppStrings.CANCELLED_LABEL)) {
            printer.addSeparator();
            printer.addText(">>> COMPRA CANCELADA");
        } else {
            renderer.printFooterLines();
        }
        renderer.feedPaper();
    }

    /**
     * Writes the header and item detail shared by sale tickets, leaving the totals to the caller.
     * It sorts the caller's list in place when alphabetical ordering applies. Every property is
     * read with the renderer's key suffix, so a _2 copy can differ in format and styling.
     * sale.getCliente() and each item's product must be non-null.
     */
    private void printSaleItems(ArrayList<DetalleVenta> items, TicketRenderer renderer, String dateStr, Sale sale, Employee employee) {
        float cantidad, precio, importe;
        String desc, product, product2, presentacion, cantFormatted;

        if (!AppUtils.isFreeVersion && AppSetting.ORDENAR_TICKET_ALFABETICAMENTE.getBoolean()) {
            Collections.sort(items, DetalleVenta.nombreProductoComparator);
        }
        ReceiptPrinter2 printer = renderer.getPrinter();
        Properties properties = renderer.getProperties();
        String suffix = renderer.getKeySuffix();

        renderer.printHeaderLines();
        renderer.printSeparator();
        printer.addText("TICKET : #" + sale.getId());

        if (Boolean.parseBoolean(properties.getProperty("SHOW_FULLNAME", "false"))) {
            printer.addRawText("LE ATENDIO: " + employee.toString());
        } else {
            printer.addText("LE ATENDIO: " + employee.getNombre());
        }
        printer.addText(AppUtils.formatDate(AppUtils.parseDate(dateStr)));

        String clienteEtiqueta = properties.getProperty("ETIQUETA_CLIENTE" + suffix, "CLIENTE");
        // A configured but empty label falls back to CLIENTE, the same as a missing key.
        if (clienteEtiqueta.isEmpty()) clienteEtiqueta = "CLIENTE";
        printer.addText(clienteEtiqueta + " : " + sale.getCliente().getNombre());

        // With no items, neither the detail section nor the article count is printed.
        if (!items.isEmpty()) {
            renderer.printSeparator();
            // Defaults to FORMATO 1. Only FORMATO 2 is matched explicitly, so any other value
            // takes the default branch.
            String format = properties.getProperty("DETAIL_FORMAT" + suffix, "FORMATO 1");
            printer.addText("DESCRIPCION");
            printer.addText("   CANT.   UNIDAD   PRECIO IMPORTE");

            boolean bfNombre = Boolean.parseBoolean(properties.getProperty("DETALLE_NOMBRE_NEGRITA" + suffix, "true"));
            boolean igNombre = Boolean.parseBoolean(properties.getProperty("DETALLE_NOMBRE_SUBRAYADO" + suffix, "false"));
            boolean tfNombre = Boolean.parseBoolean(properties.getProperty("DETALLE_NOMBRE_COMPLETO" + suffix, "false"));
            boolean bfLinea = Boolean.parseBoolean(properties.getProperty("DETALLE_LINEA_NEGRITA" + suffix, "false"));
            boolean igLinea = Boolean.parseBoolean(properties.getProperty("DETALLE_LINEA_SUBRAYADO" + suffix, "false"));
            boolean tfLinea = Boolean.parseBoolean(properties.getProperty("DETALLE_LINEA_COMPLETO" + suffix, "false"));
            int tamNombre = bfNombre ? 1 : 0;
            int tamLinea = bfLinea ? 1 : 0;

            int articulos = 0;
            boolean omitirMedioDetalle = Boolean.parseBoolean(properties.getProperty("DETALLE_OMITIR_CANTIDAD_MEDIO" + suffix, "false"));
            for (int row = 0; row < items.size(); row++) {
                desc = items.get(row).getProducto().getDescripcion();
                cantidad = items.get(row).getCantidad();
                precio = items.get(row).getPrecioVenta();
                importe = items.get(row).getImporte();
                presentacion = items.get(row).getPresentacion();
                if (cantidad > 0) {
                    if (items.get(row).getProducto().isGranel() || items.get(row).getProducto().isMetro()) {
                        articulos += 1;
                    } else {
                        articulos += items.get(row).getCantidad();
                    }
                    switch (format) {
                        case "FORMATO 2": {
                            // FORMATO 2 prints the compact line and collapses halves to "--"
                            // unless DETALLE_OMITIR_CANTIDAD_MEDIO turns them into "-".
                            cantFormatted = formatQuantity(cantidad, presentacion, true, omitirMedioDetalle);
                            product = "   " + cantFormatted + " " + AppUtils.removeWords(presentacion, properties.getProperty("PALABRAS_OMITIR" + suffix, "")) + " " + AppUtils.formatMoney(precio) + " " + AppUtils.formatMoney(importe);
                            product2 = "   " + cantFormatted + "      " + AppUtils.removeWords(presentacion, properties.getProperty("PALABRAS_OMITIR" + suffix, "")) + "      " + AppUtils.formatMoney(precio) + "      " + AppUtils.formatMoney(importe);
                            if (tfNombre) {
                                printer.addRawFormattedText(desc, tamNombre, igNombre, false);
                            } else {
                                printer.addFormattedText(desc, tamNombre, igNombre, true);
                            }
                            if (tfLinea) {
                                printer.addRawFormattedText(product, tamLinea, igLinea, igLinea);
                            } else {
                                printer.addFlaggedText(product, tamLinea, igLinea, false, igLinea);
                            }
                            break;
                        }
                        default: {
                            // The default branch prints the wide-spaced line and leaves halves as
                            // numbers unless the omit flag is set.
                            cantFormatted = formatQuantity(cantidad, presentacion, false, omitirMedioDetalle);
                            product = "   " + cantFormatted + " " + AppUtils.removeWords(presentacion, properties.getProperty("PALABRAS_OMITIR" + suffix, "")) + " " + AppUtils.formatMoney(precio) + " " + AppUtils.formatMoney(importe);
                            product2 = "   " + cantFormatted + "      " + AppUtils.removeWords(presentacion, properties.getProperty("PALABRAS_OMITIR" + suffix, "")) + "      " + AppUtils.formatMoney(precio) + "      " + AppUtils.formatMoney(importe);
                            if (tfNombre) {
                                printer.addRawFormattedText(desc, tamNombre, igNombre, false);
                            } else {
                                printer.addFormattedText(desc, tamNombre, igNombre, true);
                            }
                            if (tfLinea) {
                                printer.addRawFormattedText(product2, tamLinea, igLinea, igLinea);
                            } else {
                                printer.addFlaggedText(product2, tamLinea, igLinea, false, igLinea);
                            }
                            break;
                        }
                    }

                    // Placed after each printed item so its discount appears directly beneath it.
                    // Skipped rows get no discount line.
                    printDiscountLine(printer, items.get(row));
                }
            }
            renderer.printSeparator();
            printer.addText(AppStrings.PRODUCTS_LABEL + " : " + articulos);
        }
    }

    /**
     * Ids of zero or below print SIN SUCURSAL. A lookup whose result has no positive id prints the
     * raw number; for example, branch 7 not found prints "7".
     */
    private static String branchName(int branchId) {
        if (branchId <= 0) {
            return "SIN SUCURSAL";
        }
        Sucursal sucursal = new Sucursal(branchId);
        return sucursal.getId() > 0 ? sucursal.getDescripcion() : String.valueOf(branchId);
    }

    /**
     * Prints a stock transfer note on the transfer settings' printer, using unsuffixed keys and
     * defaulting to FORMATO 2. Lines show applied quantities when positive and requested
     * quantities otherwise. A pieces column is added when some line's unit is not single pieces.
     */
    public final void printTransferNote(Employee employee, Traspaso transfer, ArrayList<DetalleTraspaso> items) {
        Properties settings = AppUtils.transferSettings();
        // A missing PRINTER_NAME falls back to a fixed printer name rather than failing, unlike
        // the other settings-based printers.
        String printerName = settings.getProperty("PRINTER_NAME", "Microsoft Print to PDF");
        ReceiptPrinter2 pdfPrinter = ReceiptPrinter2.create(settings, printerName);
        TicketRenderer renderer = new TicketRenderer(settings, "", pdfPrinter);
        ReceiptPrinter2 printer = renderer.getPrinter();
        Properties properties = renderer.getProperties();

        renderer.printHeaderLines();
        printer.addSeparator();
        // A null transfer or an id of zero or below prints BORRADOR in place of a number.
        printer.addText("TRASPASO : " + (transfer != null && transfer.getId() > 0 ? "#" + transfer.getId() : "BORRADOR"));
        if (employee != null) {
            // SHOW_FULLNAME defaults to true here, while the sale tickets default to false.
            if (Boolean.parseBoolean(properties.getProperty("SHOW_FULLNAME", "true"))) {
                printer.addRawText("LE ATENDIO: " + employee.toString());
            } else {
                printer.addText("LE ATENDIO: " + employee.getNombre());
            }
        }
        printer.addRawText(transfer != null && transfer.getFechaCreado() != null && !transfer.getFechaCreado().isEmpty() ? transfer.getFechaCreado() : AppUtils.currentDateText());
        if (transfer != null) {
            printer.addText("TIPO : " + transfer.getTipo());
            // The status is printed only when it adds information: it must differ from the type
            // and must not be the natural pair ENVIO/ENVIADO or SOLICITUD/SOLICITADO. For example,
            // type ENVIO with status RECIBIDO is printed.
            if (transfer.getEstado() != null && !transfer.getEstado().isEmpty() && !transfer.getEstado().equalsIgnoreCase(transfer.getTipo())
                    && !("ENVIO".equalsIgnoreCase(transfer.getTipo()) && "ENVIADO".equalsIgnoreCase(transfer.getEstado()))
                    && !("SOLICITUD".equalsIgnoreCase(transfer.getTipo()) && "SOLICITADO".equalsIgnoreCase(transfer.getEstado()))) {
                printer.addText("ESTADO : " + transfer.getEstado());
            }
            printer.addRawText("ORIGEN : " + branchName(transfer.getIdSucursalOrigen()));
            printer.addRawText("DESTINO : " + branchName(transfer.getIdSucursalDestino()));
        }

        printer.addSeparator();
        // A first pass decides whether any line needs the pieces column, so the header is written
        // before the lines. It stops at the first such line.
        boolean alternateUnit = false;
        if (items != null) {
            for (DetalleTraspaso item : items) {
                float qty = item.getCantidadAplicada() > 0 ? item.getCantidadAplicada() : item.getCantidadSolicitada();
                float pieceQty = item.getCantidadTotalAplicada() > 0 ? item.getCantidadTotalAplicada() : item.getCantidadTotalSolicitada();
                // A line needs pieces when a presentation holds more than one unit, or when a
                // non-PIEZA presentation's piece total differs from its quantity. For example, 2
                // boxes totalling 24 pieces qualify.
                if (item.getCantidadPresentacion() > 1 || (item.getPresentacion() != null && !item.getPresentacion().equalsIgnoreCase("PIEZA") && pieceQty != qty)) {
                    alternateUnit = true;
                    break;
                }
            }
        }
        printer.addText("DESCRIPCION");
        if (alternateUnit) {
            printer.addText("   CANT.   UNIDAD   # PIEZAS");
        } else {
            printer.addText("   CANT.   UNIDAD");
        }
        Boolean bfNombre = Boolean.parseBoolean(properties.getProperty("DETALLE_NOMBRE_NEGRITA", "true"));
        Boolean igNombre = Boolean.parseBoolean(properties.getProperty("DETALLE_NOMBRE_SUBRAYADO", "false"));
        Boolean tfNombre = Boolean.parseBoolean(properties.getProperty("DETALLE_NOMBRE_COMPLETO", "false"));
        Boolean bfLinea = Boolean.parseBoolean(properties.getProperty("DETALLE_LINEA_NEGRITA", "false"));
        Boolean igLinea = Boolean.parseBoolean(properties.getProperty("DETALLE_LINEA_SUBRAYADO", "false"));
        Boolean tfLinea = Boolean.parseBoolean(properties.getProperty("DETALLE_LINEA_COMPLETO", "false"));
        int tamNombre = bfNombre ? 1 : 0;
        int tamLinea = bfLinea ? 1 : 0;
        String palabrasBorras = properties.getProperty("PALABRAS_OMITIR", "");
        String format = properties.getProperty("DETAIL_FORMAT", "FORMATO 2");

        if (items != null) {
            for (DetalleTraspaso item : items) {
                float qty = item.getCantidadAplicada() > 0 ? item.getCantidadAplicada() : item.getCantidadSolicitada();
                float pieceQty = item.getCantidadTotalAplicada() > 0 ? item.getCantidadTotalAplicada() : item.getCantidadTotalSolicitada();
                String presentacion = AppUtils.removeWords(item.getPresentacion(), palabrasBorras);
                String desc = item.getDescripcionProducto();
                // Recomputed per line, so only lines with an alternate unit fill the pieces column
                // and the others leave it blank.
                boolean altUnit = item.getCantidadPresentacion() > 1 || (pieceQty != qty && item.getPresentacion() != null && !item.getPresentacion().equalsIgnoreCase("PIEZA"));
                String product;
                if (alternateUnit) {
                    String presentacionCantidad = formatQuantity(qty, item.getPresentacion(), false, false);
                    String secondQty = formatQuantity(qty, item.getPresentacion(), true, false);
                    product = "   " + presentacionCantidad + " " + presentacion + (altUnit ? " " + AppUtils.formatPieces(pieceQty) : "");
                    String product2 = "   " + secondQty + "      " + presentacion + (altUnit ? "      " + AppUtils.formatPieces(pieceQty) : "");
                    // FORMATO 2 chooses the wider spacing and collapses halves to "--". Any other
                    // value keeps the compact line.
                    product = "FORMATO 2".equals(format) ? product2 : product;
                } else {
                    String presentacionCantidad = formatQuantity(qty, item.getPresentacion(), false, false);
                    String secondQty = formatQuantity(qty, item.getPresentacion(), true, false);
                    product = "   " + presentacionCantidad + " " + presentacion;
                    String product2 = "   " + secondQty + "      " + presentacion;
                    product = "FORMATO 2".equals(format) ? product2 : product;
                }

                if (tfNombre) {
                    printer.addRawFormattedText(desc, tamNombre, igNombre, false);
                } else {
                    printer.addFormattedText(desc, tamNombre, igNombre, true);
                }
                if (tfLinea) {
                    printer.addRawFormattedText(product, tamLinea, igLinea, igLinea);
                } else {
                    printer.addFlaggedText(product, tamLinea, igLinea, false, igLinea);
                }
            }
        }

        printer.addSeparator();
        // Counts transfer lines, not pieces.
        printer.addText("PRODUCTOS : " + items.size());
        if (transfer.getComentario() != null && !transfer.getComentario().isEmpty()) {
            printer.addSeparator();
            printer.addText("COMENTARIO");
            printer.addRawText(transfer.getComentario());
            printer.addSeparator();
        }
        // Matches the status case-insensitively, so "cancelado" also prints the cancellation
        // marker instead of the footer.
        if ("CANCELADO".equalsIgnoreCase(transfer.getEstado())) {
            printer.addSeparator();
            printer.addText(">>> TRASPASO CANCELADO");
        } else {
            renderer.printFooterLines();
        }
        renderer.feedPaper();
    }

    // Mixed payments list each method; amounts are looked up by sale when none were given.
    private void printPaymentBreakdown(ReceiptPrinter2 printer, String paymentMethod, float cash, float card, float transfer, int saleId) {
        // A null method prints nothing. Matching accepts "PAGO MIXTO" in any case or any method
        // whose upper-case form contains MIXTO.
        if (paymentMethod == null) {
            return;
        }
        String type = paymentMethod.toUpperCase();
        if (!(paymentMethod.equalsIgnoreCase("PAGO MIXTO") || type.contains("MIXTO"))) {
            return;
        }

        // The stored payments are fetched only when all three amounts are zero or below and a real
        // sale id is given. The array is read as cash, card, transfer.
        if (cash <= 0 && card <= 0 && transfer <= 0 && saleId > 0) {
            float[] totals = fetchPaymentBreakdown(saleId);
            cash = totals[0];
            card = totals[1];
            transfer = totals[2];
        }

        // Lines are printed in the order cash, transfer, card, and zero amounts are omitted.
        if (cash > 0) {
            printer.addText("  EFECTIVO      : " + AppUtils.formatMoney(cash));
        }
        if (transfer > 0) {
            printer.addText("  TRANSFERENCIA : " + AppUtils.formatMoney(transfer));
        }
        if (card > 0) {
            printer.addText("  TARJETA       : " + AppUtils.formatMoney(card));
        }
    }

    /**
     * Asks SaleClient when CatalogoClient.isCajaAdicionalActiva() is true and VentaPagosService
     * otherwise, and expects a three-element array.
     */
    private static float[] fetchPaymentBreakdown(int saleId) {
        try {
            if (CatalogoClient.isCajaAdicionalActiva()) {
                return SaleClient.INSTANCE.getPaymentBreakdown(saleId);
            }
            return new VentaPagosService().sumarPagosPorMetodo(saleId);
        } catch (Exception e) {
            // Any failure becomes an IllegalStateException. It propagates through
            // printPaymentBreakdown to the printing method, so the ticket being built stops at
            // that point.
            throw new IllegalStateException("No se pudo consultar el desglose de pagos", e);
        }
    }

}
