/*
 * Builds a TicketRenderer and its ReceiptPrinter2 from one of three property sets read through
 * AppUtils, picking the printer name by an optional key suffix.
 */
package api.printing;

import api.AppUtils;

import java.util.Properties;

public final class PrinterFactory {
    /**
     * @param keySuffix sufijo de las claves de la impresora; null equivale a vacío
     */
    public static TicketRenderer forPrinterName(String keySuffix) {
        // A null suffix becomes empty, which makes the key plain PRINTER_NAME; a blank result then
        // tries the plain key and finally a built-in default name.
        keySuffix = keySuffix == null ? "" : keySuffix;
        Properties objeto = AppUtils.getPrinterProperties();        
        String key = "PRINTER_NAME" + keySuffix;
        String printerName = objeto.getProperty(key);
        if (printerName == null || printerName.isBlank()) {
            printerName = objeto.getProperty("PRINTER_NAME", "Microsoft Print to PDF");
        }
        ReceiptPrinter2 receiptPrinter = keySuffix.isEmpty()
                ? ReceiptPrinter2.create(objeto, printerName)
                : new ReceiptPrinter2(objeto, printerName, keySuffix);
        return new TicketRenderer(objeto, keySuffix, receiptPrinter);
    }

    public static TicketRenderer forTicketPrinter(String keySuffix) {
        Properties objeto = AppUtils.getTicketPrinterProperties();
        // This method has no fallback, so the key must exist. A null suffix uses the plain
        // "PRINTER_NAME" key.
        String printerName = objeto.get("PRINTER_NAME" + (keySuffix == null ? "" : keySuffix)).toString();
        // A null or empty suffix takes the create path, but the renderer still receives the suffix
        // as given, possibly null.
        ReceiptPrinter2 receiptPrinter = keySuffix != null && !keySuffix.isEmpty() ? new ReceiptPrinter2(objeto, printerName, keySuffix) : ReceiptPrinter2.create(objeto, printerName);
        return new TicketRenderer(objeto, keySuffix, receiptPrinter);
    }

    public static TicketRenderer forDefaultPrinter() {
        Properties objeto = AppUtils.getDefaultPrinterProperties();
        // Here PRINTER_NAME must exist, and the renderer always gets the empty suffix.
        String printerName = objeto.get("PRINTER_NAME").toString();
        ReceiptPrinter2 receiptPrinter = ReceiptPrinter2.create(objeto, printerName);
        return new TicketRenderer(objeto, "", receiptPrinter);
    }
}
