/*
 * Prints one BufferedImage as a single page through Java's printing API. printImage builds a
 * portrait page format from the job's default page, registers this object as the Printable, picks
 * a print service and starts the job; the print framework then calls print, which draws the image
 * for page 0. Problems are shown to the user in Swing message dialogs rather than returned to the
 * caller.
 */
package mikrotik.api.voucher;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JOptionPane;

public final class ImagePrinter implements Printable {

    private PrinterJob printerJob;
    private PageFormat pageFormat;
    private Paper paper;
    private final int pageCount = 1;
    private BufferedImage image;

    public ImagePrinter(BufferedImage image) {
        this.image = image;
    }

    public final void printImage() {
        printerJob = PrinterJob.getPrinterJob();
        pageFormat = printerJob.defaultPage();

        paper = new Paper();
        double margin = 1;
        // The printable area starts one unit in from the top-left corner of the page.
        paper.setImageableArea(margin, margin, pageFormat.getWidth(), pageFormat.getHeight());

        pageFormat.setPaper(paper);
        pageFormat.setOrientation(PageFormat.PORTRAIT);
        printerJob.setPrintable(this, pageFormat);
        PrintService printService = null;

        String printerName = "";
        // With an empty printer name the system default service is used; a non-empty name is
        // matched case-insensitively against the installed services.
        if (!printerName.isEmpty()) {
            PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
            for (PrintService service : printServices) {
                if (service.getName().equalsIgnoreCase(printerName)) {
                    printService = service;
                    break;
                }
            }
        } else {
            printService = PrintServiceLookup.lookupDefaultPrintService();
        }

        try {
            if (printService != null) {
                printerJob.setPrintService(printService);
                printerJob.print();
            } else {
                // When no service is found, the job is never started and only the dialog appears.
                JOptionPane.showMessageDialog(null, "IMPRESORA NO DISPONIBLE");
            }

        } catch (PrinterException ex) {
            JOptionPane.showMessageDialog(null, "Printing Failed, Error: " + ex.toString());
        }
    }

    @Override
    public final int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        // Only index 0 exists; the framework may call print more than once for that page, so
        // drawing must be repeatable.
        if (pageIndex > 0) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2d = (Graphics2D) graphics;
        // The image is drawn unscaled at the graphics origin.
        g2d.drawImage(image, 0, 0, null);
        return PAGE_EXISTS;
    }
}
