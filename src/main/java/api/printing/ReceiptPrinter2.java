package api.printing;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Properties;

import javax.print.PrintService;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Arma un ticket ítem a ítem a partir de las Properties de impresión, lo muestra
 * en un {@link ReceiptPanel} y lo imprime ({@link #print()}) o lo exporta a PDF.
 */

public class ReceiptPrinter2 {

    private static final Logger LOGGER = LogManager.getLogger(ReceiptPrinter2.class);

    public static int scale = 1;

    /** Alineación centrada (0 izquierda, 1 centro, 2 derecha, como ALINEACION). */
    public static final int CENTER = 1;

    private ReceiptPanel preview;
    private ArrayList<Object[]> items;
    private String fontName;
    private String printerName;
    private int fontSize;
    private int xPosition;
    private int logoSize;
    private int logoMargin;
    private char lineCharacter;
    private boolean show, separadorDoble, qrMostrar;
    private String qrUrl;
    private int qrMargen;

    /** N° de copias a imprimir (COPIAS, entre 1 y 10). Por defecto 1. */
    private int copias = 1;

    /** Crea el impresor con las claves de propiedades sin sufijo. */
    public static ReceiptPrinter2 create(Properties objeto, String name) {
        return new ReceiptPrinter2(objeto, name, "");
    }

    /** Carga el objeto como {@link #configure} (sufijo null equivale a vacío) y arma el preview. */
    public ReceiptPrinter2(Properties objeto, String name, String suffix) {   
        configure(objeto, name, suffix != null ? suffix : "");
    }

    /** Carga los ajustes desde {@code objeto} usando el sufijo dado en las claves. */
    private void loadSettings(Properties objeto, String name, String suffix) {
        // Only the first character of MOSTRAR counts, and '1' turns the flag on. The default
        // string gives false.
        this.show = objeto.getProperty("MOSTRAR" + suffix, "000111100").length() > 0 && objeto.getProperty("MOSTRAR" + suffix, "000111100").charAt(0) == '1';
        this.logoSize = Integer.parseInt(objeto.getProperty("LOGO_SIZE" + suffix, "150"));
        this.logoMargin = Integer.parseInt(objeto.getProperty("LOGO_MARGEN" + suffix, "17"));
        this.fontName = objeto.getProperty("FONT_NAME" + suffix, "TimesRoman");
        this.fontSize = Integer.parseInt(objeto.getProperty("FONT_SIZE" + suffix, "10"));
        String sep = objeto.getProperty("LINE_CHARACTER" + suffix, "_");
        this.lineCharacter = (sep != null && !sep.isEmpty()) ? sep.charAt(0) : '_';
        this.xPosition = Integer.parseInt(objeto.getProperty("X_POSITION" + suffix, "6"));
        this.separadorDoble = Boolean.parseBoolean(objeto.getProperty("SEPARADOR_DOBLE" + suffix, "false"));
        this.qrMostrar = Boolean.parseBoolean(objeto.getProperty("QR_MOSTRAR" + suffix, "false"));
        this.qrUrl = objeto.getProperty("QR_URL" + suffix, "");
        // An invalid QR_MARGEN falls back to 0. The other integer keys throw instead.
        try { this.qrMargen = Integer.parseInt(objeto.getProperty("QR_MARGEN" + suffix, "0")); }
        catch (NumberFormatException e) { this.qrMargen = 0; }
        // COPIAS ignores the suffix, so all suffixes share one count. It is clamped to 1..10, e.g.
        // 0 gives 1 and 25 gives 10, and any parse error gives 1.
        try { this.copias = Math.max(1, Math.min(10, Integer.parseInt(objeto.getProperty("COPIAS", "1")))); }
        catch (Exception e) { this.copias = 1; }
        // Reloading starts a new list, so items added earlier are dropped. configure hands the new
        // list to the preview.
        this.items = new ArrayList<>();
        this.printerName = name;
    }

    public final void addText(String text) { addItem(text, 0, 0, false, false, null, false, false); }

    public final void addCenteredText(String text, boolean negrita) { addItem(text, 0, 0, false, true, null, false, false); }

    public final void addIndentedText(String text, int leftIndentPx) { addItem(text, leftIndentPx, 0, false, false, null, false, false); }

    public final void addPositionedText(String text, int x, int y) { addItem(text, x, y, false, false, null, false, false); }

    public final void addStyledText(String text, int x, int y, Integer icon) { addItem(text, x, y, false, false, icon, false, false); }

    public final void addFormattedText(String text, int canBeBigger, boolean isA, boolean cBold) { addItem(text, canBeBigger, 0, false, true, null, isA, false); }

    public final void addFlaggedText(String text, int canBeBigger, boolean isA, boolean isC, boolean cBold) { addItem(text, canBeBigger, 0, false, false, null, isA, cBold); }

    // Cada ítem guarda texto, x, y, modo crudo, centrado y, según el caso, el estilo y una o dos marcas.
    private void addItem(String text, int x, int y, boolean raw, boolean centered, Integer style, boolean flagged, boolean compact) {
        // Null text is stored as "". Array length tells which extras are present: 5 is base, 6
        // adds style, 7 adds the flag, 8 adds the compact mark. Compact always stores both marks.
        if (text == null) {
            text = "";
        }
        if (flagged || compact) {
            if (compact) {
                items.add(new Object[]{text, x, y, raw, centered, style, Boolean.TRUE, Boolean.TRUE});
            } else {
                items.add(new Object[]{text, x, y, raw, centered, style, Boolean.TRUE});
            }
        } else if (style != null) {
            items.add(new Object[]{text, x, y, raw, centered, style});
        } else {
            items.add(new Object[]{text, x, y, raw, centered});
        }
    }

    /** Agrega texto en modo crudo. */
    public final void addRawText(String text) { addItem(text, 0, 0, true, false, null, false, false); }

    /** Agrega texto en modo crudo con posición x y marcas. */
    public final void addRawFormattedText(String text, int canBeBigger, boolean isA, boolean isCompact) { addItem(text, canBeBigger, 0, true, false, null, isA, isCompact); }

    public final void addSeparator() { addText("SEPARADOR"); }
    public final void addDoubleSeparator() { addText("SEPARADOR_DOBLE"); }

    /** Panel de vista previa del ticket (se crea una sola vez). */
    public final ReceiptPanel getPreview() {
        if (preview == null) {
            preview = new ReceiptPanel(items, show, logoSize, logoMargin,
                    fontName, fontSize, lineCharacter, printerName, xPosition);
        }
        return preview;
    }

    /** Re-carga los campos desde el objeto (sin sufijo) y re-configura el preview existente. */
    public final void setup(Properties objeto, String name) { configure(objeto, name, ""); }

    /** Versión con sufijo para las claves de las propiedades. */
    public final void configure(Properties objeto, String name, String suffix) {
        loadSettings(objeto, name, suffix);
        // The constructor runs configure, so the preview always exists afterwards.
        preview = getPreview();
        preview.configure(show, logoSize, logoMargin, items, fontName, fontSize, lineCharacter, name, xPosition, separadorDoble, qrMostrar, qrUrl, qrMargen);       
    }

    /** Fuerza re-layout + re-pintado de la miniatura. */
    public final void refresh() {
        preview.renderPage();
        preview.revalidate();
        preview.addNotify();
        preview.repaint();
    }

    /** Imprime el ticket en la impresora configurada; con la impresora de PDF exporta la vista previa a un PDF. */
    public final void print() {

        preview = getPreview();

        // A "no printer" name prints nothing, and does so silently.
        if (PrinterLookup.isNoPrinterName(printerName)) {
            return;
        }

        // The default printer name means PDF export. Breaks are reset because the export uses
        // another page format.
        if (PrinterLookup.isDefaultPrinterName(printerName)) {
            // Exporta la vista previa a un PDF
            preview.resetPageBreaks();
            int totalPages = preview.countPages();
            Window owner = null;
            try { owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow(); } catch (Exception ignore) {}
            PdfExporter.exportPdf(owner, preview, totalPages, "ticket");
            return;
        }

        // An unknown printer is skipped without a message.
        PrintService service = PrinterLookup.findPrinter(printerName);
        if (service == null) {
            return;
        }

        // Reset so the page count reflects the current items.
        preview.resetPageBreaks();

        Runnable doPrint = () -> {        
            try {
                PrinterJob printerJob = PrinterJob.getPrinterJob();
                printerJob.setPrintService(service);
                Book book = new Book();
                PageFormat pageFormat = printerJob.defaultPage();
                Paper paper = pageFormat.getPaper();
                // An imageable area covering the full sheet means no margins, with the origin at
                // the sheet's top-left corner.
                paper.setImageableArea(0, 0, pageFormat.getWidth(), pageFormat.getHeight());
                pageFormat.setPaper(paper);
                pageFormat.setOrientation(PageFormat.PORTRAIT);
                int totalPages = preview.countPages();
                book.append(preview, pageFormat, totalPages);
                printerJob.setPageable(book);
                // Each copy is a separate job submission. An abort leaves the loop, so the
                // remaining copies are skipped.
                for (int i = 0; i < copias; i++) {
                    printerJob.print();
                }
            } catch (PrinterAbortException ex) {
                // Cancelado por el usuario / spool abortado
            } catch (PrinterException ex) {
                LOGGER.error("Printing error: {}", ex.getMessage(), ex);
            }
        };
        try {
            // Printing runs on the event thread because the preview is a Swing component.
            // invokeAndWait blocks the caller until printing ends.
            if (SwingUtilities.isEventDispatchThread()) {
                doPrint.run();
            } else {
                SwingUtilities.invokeAndWait(doPrint);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag. The print may not have run.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ex) {
            // Rethrows the original failure so callers do not see the wrapper.
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause != null ? cause : ex);
        }
    }

    public final void clearItems() {
        items.clear();
    }
}
