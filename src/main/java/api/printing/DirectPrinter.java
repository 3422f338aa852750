package api.printing;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Properties;

import javax.print.PrintService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Imprime un texto simple (p. ej. una bandera) a través de un {@link PrintPreviewPanel},
 * que lo dibuja con o sin rotación, o lo exporta a PDF.
 */
public class DirectPrinter {

    private static final Logger LOGGER = LogManager.getLogger(DirectPrinter.class);

    private String text = "";
    private Properties objeto;
    private PrintPreviewPanel panel;

    /**
     * No panel exists until getPanel or print runs.
     */
    public DirectPrinter(Properties objeto) { this.objeto = objeto; }

    /** Fija el texto a imprimir. Se limpia con {@link #clearText()}. */
    public final void setText(String text) { this.text = text; }

    /** @return el panel de miniatura (se crea una sola vez). */
    public final PrintPreviewPanel getPanel() {
        if (panel == null) {
            panel = new PrintPreviewPanel(text, objeto);
        }
        return panel;
    }

    /** Re-carga las propiedades de impresión y rehace la miniatura. */
    public final void update(Properties objeto) {
        this.objeto = objeto;
        // Requires the panel from getPanel or print, otherwise panel is null.
        panel.configure(this.objeto, this.text); 
    }

    /** Re-valida/re-pinta la miniatura existente. */
    public final void refresh() {
        panel.revalidate();
        panel.addNotify();
        panel.repaint();
    }

    /** Imprime directo, o exporta a PDF si el destino es la impresora de PDF. */
    public final void print() {
        panel = getPanel();
        // PRINTER_NAME must exist in the properties.
        String printerName = objeto.get("PRINTER_NAME").toString();
        if (PrinterLookup.isDefaultPrinterName(printerName)) {
            // Exporta la miniatura a un PDF
            panel.clearPageBreaks();
            int totalPages = panel.getPageCount();
            Window owner = null;
            try { owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow(); } catch (Exception ignore) {}
            PdfExporter.exportPdf(owner, panel, totalPages, "bandera");
            return;
        }

        try {
            PrintService impresora = PrinterLookup.findPrinter(printerName);
            PrinterJob printerJob = PrinterJob.getPrinterJob();
            printerJob.setPrintService(impresora);
            Book book = new Book();
            PageFormat pageFormat = printerJob.defaultPage();
            Paper paper = pageFormat.getPaper();
            // Full-sheet imageable area, so print() draws from the sheet's corner.
            paper.setImageableArea(0, 0, pageFormat.getWidth(), pageFormat.getHeight());
            pageFormat.setPaper(paper);
            pageFormat.setOrientation(PageFormat.PORTRAIT);
            int totalPages = panel.getPageCount();
            book.append(panel, pageFormat, totalPages);
            printerJob.setPageable(book);
            printerJob.print();
        } catch (PrinterException ex) {
            LOGGER.error("Printing error: {}", ex.getMessage(), ex);
        }
    }

    public final void clearText() { this.text = ""; }
}
