/*
 * Turns printable content or ready-made images into a PDF file chosen through a save dialog, using
 * PDFBox. exportPdf picks a sheet size from the operating system's printers and hands it to
 * exportPdfWithFormat, which rasterizes each page by calling the Printable and embeds the images
 * losslessly. exportImagesToPdf instead embeds a list of images, one per page. Both propose a
 * timestamped file name, force a .pdf extension, show I/O failures in an error dialog and announce
 * the saved path in a notification.
 */
package api.printing;

import api.AppStrings;
import api.AppUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import mikrotik.api.HotspotPanel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public final class PdfExporter {

    /** Hoja física definida por la impresora predeterminada del SO (si se detecta). */
    private static PageFormat defaultPageFormat() {
        // Prefers the system default service; when none is set, takes the first installed service,
        // and only with no services at all uses the fixed sheet below.
        PrintService def = PrintServiceLookup.lookupDefaultPrintService();
        if (def == null) {
            PrintService[] all = PrintServiceLookup.lookupPrintServices(null, null);
            if (all.length > 0) def = all[0];
        }
        if (def != null) {
            try {
                PrinterJob pj = PrinterJob.getPrinterJob();
                pj.setPrintService(def);
                return pj.defaultPage();
            } catch (Exception ignore) {}
        }
        // Respaldo: hoja vertical de 3 x 11 pulgadas
        PageFormat pf = new PageFormat();
        Paper paper = new Paper();
        // Paper sizes are in points (72 per inch), so 3 x 11 inches gives 216 x 792.
        paper.setSize(3.0 * 72.0, 11.0 * 72.0);
        paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
        pf.setPaper(paper);
        pf.setOrientation(PageFormat.PORTRAIT);
        return pf;
    }

    public static boolean exportPdf(Component parent, Printable printable, int paginas, String prefijoArchivo) {
        return exportPdfWithFormat(parent, printable, paginas, prefijoArchivo, defaultPageFormat());
    }

    public static boolean exportPdfWithFormat(Component parent, Printable printable, int paginas, String prefijoArchivo, PageFormat pf) {
        // A zero or negative count still renders page 0; surplus pages are cut off later when the
        // Printable answers NO_SUCH_PAGE.
        if (paginas <= 0) paginas = 1;
        final JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("PDF (*.pdf)", "pdf"));
        String base = (prefijoArchivo == null || prefijoArchivo.isBlank()) ? "ticket" : prefijoArchivo;
        // Colons and spaces are replaced so the timestamp can sit in a file name, e.g. a time
        // written 10:30 becomes 10-30.
        String pref = AppUtils.currentDateTime().replace(":", "-").replace(" ", "_");
        chooser.setSelectedFile(new java.io.File(chooser.getCurrentDirectory(), base + "_" + pref + ".pdf"));
        // Cancelling or closing the dialog returns false without creating any file.
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return false;
        java.io.File archivo = chooser.getSelectedFile();
        // The check ignores case, so report.PDF is kept while report becomes report.pdf.
        if (!archivo.getName().toLowerCase().endsWith(".pdf")) {
            archivo = new java.io.File(archivo.getParentFile(), archivo.getName() + ".pdf");
        }
        float anchoPag = (float) pf.getWidth();
        float altoPag = (float) pf.getHeight();
        // A format whose width or height is not positive falls back to the raw paper size.
        if (anchoPag <= 0 || altoPag <= 0) {
            anchoPag = (float) pf.getPaper().getWidth();
            altoPag = (float) pf.getPaper().getHeight();
        }
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < paginas; i++) {
                // One pixel per point: a 216 x 792 sheet gives a 216 x 792 image, later stretched
                // over a page of the same size; Math.max keeps the image at least 1 x 1.
                BufferedImage img = new BufferedImage(Math.max(1, (int) anchoPag), Math.max(1, (int) altoPag), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                g.setColor(Color.BLACK);
                // Filling white and setting a black pen first gives the Printable a blank page to
                // draw on, since a new TYPE_INT_RGB image starts all black.
                int resultado = printable.print(g, pf, i);
                g.dispose();
                // The result is checked before the page is added, so NO_SUCH_PAGE leaves no blank
                // page in the document.
                if (resultado == Printable.NO_SUCH_PAGE) break;
                PDRectangle mediaBox = new PDRectangle(anchoPag, altoPag);
                PDPage page = new PDPage(mediaBox);
                doc.addPage(page);
                PDImageXObject pdImage = LosslessFactory.createFromImage(doc, img);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.drawImage(pdImage, 0, 0, mediaBox.getWidth(), mediaBox.getHeight());
                }
            }
            doc.save(archivo);
        } catch (IOException | PrinterException ex) {
            // The message text falls back to the exception's toString when it has none.
            JOptionPane.showMessageDialog(parent, ex.getMessage() != null ? ex.getMessage() : ex.toString(), AppStrings.PRINTER_LABEL, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        AppUtils.showNotification("PDF", "Guardado: " + archivo.getAbsolutePath(), 6);
        return true;
    }

    /** Guarda una lista de imágenes como PDF, una imagen por página. */
    public static boolean exportImagesToPdf(HotspotPanel parent, List fotos, String prefijoArchivo) {
        // A null or empty list returns false before any dialog is shown.
        if (fotos == null || fotos.isEmpty()) return false;
        final JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("PDF (*.pdf)", "pdf"));
        String base = !prefijoArchivo.isBlank() ? prefijoArchivo : "ficha";
        String pref = AppUtils.currentDateTime().replace(":", "-").replace(" ", "_");
        chooser.setSelectedFile(new java.io.File(chooser.getCurrentDirectory(), base + "_" + pref + ".pdf"));
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return false;
        java.io.File archivo = chooser.getSelectedFile();
        if (!archivo.getName().toLowerCase().endsWith(".pdf")) {
            archivo = new java.io.File(archivo.getParentFile(), archivo.getName() + ".pdf");
        }
        try (PDDocument doc = new PDDocument()) {
            // The raw list is cast unchecked, so each element must be a BufferedImage or the loop
            // fails with a ClassCastException.
            for (BufferedImage img : (List<BufferedImage>) fotos) {
                if (img == null) continue;
                // Images of other types are copied onto a white RGB canvas, so transparent areas
                // come out white in the PDF.
                BufferedImage rgb = img.getType() == BufferedImage.TYPE_INT_RGB ? img : new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
                if (rgb != img) {
                    Graphics2D g = rgb.createGraphics();
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
                    g.drawImage(img, 0, 0, null);
                    g.dispose();
                }
                // Page size equals the image size in pixels taken as points, e.g. a 600 x 400
                // image gives a 600 x 400 point page.
                PDRectangle mediaBox = new PDRectangle(rgb.getWidth(), rgb.getHeight());
                PDPage page = new PDPage(mediaBox);
                doc.addPage(page);
                PDImageXObject pdImage = LosslessFactory.createFromImage(doc, rgb);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.drawImage(pdImage, 0, 0, mediaBox.getWidth(), mediaBox.getHeight());
                }
            }
            // When every element was null no page exists, so nothing is saved and false is
            // returned even though a file was chosen.
            if (doc.getNumberOfPages() == 0) return false;
            doc.save(archivo);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(parent, ex.getMessage() != null ? ex.getMessage() : ex.toString(), AppStrings.PRINTER_LABEL, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        AppUtils.showNotification("PDF", "Guardado: " + archivo.getAbsolutePath(), 6);
        return true;
    }

    private PdfExporter() {}
}
