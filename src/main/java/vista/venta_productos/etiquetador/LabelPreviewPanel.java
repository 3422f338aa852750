/*
 * Holds a label layout taken from a ConfiguracionEtiqueta: three text lines, a barcode, their
 * positions and sizes, and an optional second copy. The same drawing routine, drawLabel, serves
 * both the Swing preview in paintComponent and the printer job in print. Each element is placed
 * below the last one that was drawn. printLabel picks a destination from the configured printer
 * name. Depending on the name it does nothing, exports a PDF, or runs a PrinterJob with this panel
 * as its Printable and the configured number of copies.
 */
package vista.venta_productos.etiquetador;

import api.AppStrings;
import api.AppUtils;
import api.BarcodeGenerator;
import api.GtinValidator;
import api.printing.PdfExporter;
import api.printing.PrinterLookup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class LabelPreviewPanel extends JPanel implements Printable {
    private final PageFormat pageFormat;
    private String headerText;
    private String centerText;
    private String footerText;
    /**
     * Positional flags where a '1' enables an element: index 0 is the header, 1 the center, 2 the
     * footer and 5 the barcode. drawLabel reads index 5, so the string needs at least six
     * characters.
     */
    private String printFlags;
    private String barcode;
    private int headerSize;
    private int centerSize;
    private int footerSize;
    private int barcodeSize;
    private int headerX;
    private int headerY;
    private int centerX;
    private int centerY;
    private int footerX;
    private int footerY;
    private int barcodeX;
    private int barcodeY;
    /**
     * When true, drawLabel draws every element a second time, shifted by duplicateX and
     * duplicateY.
     */
    private boolean duplicate;
    private int duplicateX;
    private int duplicateY;
    private String printer;
    private final ConfiguracionEtiqueta config;

    public LabelPreviewPanel(ConfiguracionEtiqueta cfg) {
        this.config = cfg;
        ConfiguracionEtiqueta.Elemento encabezado = cfg.encabezado();
        ConfiguracionEtiqueta.Elemento centro = cfg.centro();
        ConfiguracionEtiqueta.Elemento piePagina = cfg.piePagina();
        ConfiguracionEtiqueta.Elemento barra = cfg.codigoBarras();
        this.headerX = encabezado.x();
        this.headerY = encabezado.y();
        // Accent replacement runs once here and only on the three texts; the barcode text is kept
        // as configured.
        this.headerText = replaceAccents(encabezado.texto());
        this.headerSize = encabezado.tamano();
        this.centerX = centro.x();
        this.centerY = centro.y();
        this.centerText = replaceAccents(centro.texto());
        this.centerSize = centro.tamano();
        this.footerX = piePagina.x();
        this.footerY = piePagina.y();
        this.footerText = replaceAccents(piePagina.texto());
        this.footerSize = piePagina.tamano();
        this.barcodeX = barra.x();
        this.barcodeY = barra.y();
        this.barcode = barra.texto();
        this.barcodeSize = barra.tamano();
        this.printFlags = cfg.valoresImprimir();
        this.printer = cfg.impresora();
        this.duplicate = cfg.duplicarContenido();
        this.duplicateX = cfg.xDuplicado();
        this.duplicateY = cfg.yDuplicado();
        // The single page format sizes the preview, gives the limits painted around it and is
        // passed to the PrinterJob, so screen and paper share one coordinate space.
        this.pageFormat = cfg.papel().pageFormat();
        this.setBackground(Color.WHITE);
    }

    public final void printLabel() {
        try {
            // A null name or a name PrinterLookup treats as "no printer" ends silently, with no
            // job and no message.
            if (this.printer == null || PrinterLookup.isNoPrinterName(this.printer)) return;
            if (PrinterLookup.isDefaultPrinterName(this.printer)) {
                // A name PrinterLookup treats as the default printer produces a PDF of this panel
                // with the label page format rather than a print job.
                PdfExporter.exportPdfWithFormat(null, this, 1, "etiqueta", this.pageFormat);
                return;
            }
            // An empty name means the system default print service; any other name is looked up,
            // and either route can give null.
            PrintService service = this.printer.isEmpty() ? PrintServiceLookup.lookupDefaultPrintService() : PrinterLookup.findPrinter(this.printer);
            if (service == null) {
                showMessage("SELECCIONE UNA IMPRESORA VALIDA");
                return;
            }
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPrintService(service);
            job.setPrintable(this, this.pageFormat);
            // The copy count is asked of the printer job rather than drawn repeatedly, so print
            // only ever renders page 0.
            job.setCopies(this.config.copias());
            job.print();
        } catch (PrinterException exception) {
            showMessage("NO SE HA PODIDO IMPRIMIR, VERIFIQUE");
        }
    }

    private static void showMessage(String message) {
        // Messages must appear on the Swing event thread, so calls from elsewhere, such as a print
        // thread, are queued with invokeLater.
        if (SwingUtilities.isEventDispatchThread()) {
            AppUtils.showMessage(AppStrings.PRINTER_LABEL, message, 3);
        } else {
            SwingUtilities.invokeLater(() -> AppUtils.showMessage(AppStrings.PRINTER_LABEL, message, 3));
        }
    }

    @Override
    public Dimension getPreferredSize() {
        double scale = this.computeScale();
        return new Dimension((int)(this.pageFormat.getWidth() * scale), (int)(this.pageFormat.getHeight() * scale));
    }

    /**
     * Small labels are doubled on screen: a 200 x 280 point page fits both limits, gets scale 2.0
     * and a preferred size of 400 x 560 pixels, while a 240-point-wide page stays at 1.0.
     */
    private double computeScale() {
        return (this.pageFormat.getWidth() <= 230.0 && this.pageFormat.getHeight() <= 300.0) ? 2.0 : 1.0;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D graphics2D = (Graphics2D)graphics.create();
        try {
            // Scaling the copied Graphics lets drawLabel work in page points whatever the preview
            // zoom; disposing the copy keeps the scale off the panel's own Graphics.
            graphics2D.scale(this.computeScale(), this.computeScale());
            this.drawLabel(graphics2D);
            // Limits are painted after the label and only here, so the solid page border and the
            // dashed imageable area never reach the printer.
            this.paintLimits(graphics2D);
        }
        finally {
            graphics2D.dispose();
        }
    }

    private void paintLimits(Graphics2D graphics2D) {
        Color previousColor = graphics2D.getColor();
        Stroke previousStroke = graphics2D.getStroke();
        int width = (int)this.pageFormat.getWidth();
        int height = (int)this.pageFormat.getHeight();
        int x = (int)this.pageFormat.getImageableX();
        int y = (int)this.pageFormat.getImageableY();
        double usefulWidth = this.pageFormat.getImageableWidth();
        double usefulHeight = this.pageFormat.getImageableHeight();
        graphics2D.setColor(new Color(120, 120, 120));
        graphics2D.setStroke(new BasicStroke(1.0f));
        graphics2D.drawRect(0, 0, width, height);
        if (usefulWidth > 0.0 && usefulHeight > 0.0) {
            graphics2D.setColor(new Color(180, 180, 180));
            graphics2D.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[]{4.0f, 4.0f}, 0.0f));
            graphics2D.drawRect(x, y, (int)usefulWidth, (int)usefulHeight);
        }
        graphics2D.setColor(previousColor);
        graphics2D.setStroke(previousStroke);
    }

    private void drawLabel(Graphics2D graphics2D) {
        // Each drawText returns the baseline it used, or its input offset when skipped, so each
        // element's y is relative to the last element actually drawn.
        int bottomHeader = LabelPreviewPanel.drawText(graphics2D, this.headerText, this.headerX, this.headerY, 0, this.headerSize, this.printFlags.charAt(0) == '1');
        int bottomCenter = LabelPreviewPanel.drawText(graphics2D, this.centerText, this.centerX, this.centerY, bottomHeader, this.centerSize, this.printFlags.charAt(1) == '1');
        int bottomFooter = LabelPreviewPanel.drawText(graphics2D, this.footerText, this.footerX, this.footerY, bottomCenter, this.footerSize, this.printFlags.charAt(2) == '1');
        if (this.printFlags.charAt(5) == '1') {
            this.drawBarcode(graphics2D, bottomFooter);
        }
        if (this.duplicate) {
            // The transform is saved before the translation and restored after the copy, so the
            // duplicate offset does not leak into later painting.
            AffineTransform identity = graphics2D.getTransform();
            graphics2D.translate(this.duplicateX, this.duplicateY);
            int duplicateHeader = LabelPreviewPanel.drawText(graphics2D, this.headerText, this.headerX, this.headerY, 0, this.headerSize, this.printFlags.charAt(0) == '1');
            int duplicateCenter = LabelPreviewPanel.drawText(graphics2D, this.centerText, this.centerX, this.centerY, duplicateHeader, this.centerSize, this.printFlags.charAt(1) == '1');
            int duplicateFooter = LabelPreviewPanel.drawText(graphics2D, this.footerText, this.footerX, this.footerY, duplicateCenter, this.footerSize, this.printFlags.charAt(2) == '1');
            if (this.printFlags.charAt(5) == '1') {
                this.drawBarcode(graphics2D, duplicateFooter);
            }
            graphics2D.setTransform(identity);
        }
    }

    @Override
    public final int print(Graphics graphics, PageFormat pageFormat, int page) {
        // Only page 0 exists; 1 is Printable.NO_SUCH_PAGE and 0 is PAGE_EXISTS.
        if (page > 0) {
            return 1;
        }
        Graphics2D graphics2D = (Graphics2D)graphics.create();
        try {
            // No scaling here, since the printer Graphics already maps page points to paper.
            this.drawLabel(graphics2D);
        }
        finally {
            graphics2D.dispose();
        }
        return 0;
    }

    private static int drawText(Graphics2D graphics2D, String text, int x, int y, int offset, int size, boolean enabled) {
        // Skipping returns the incoming offset, so a hidden element leaves no gap.
        if (text.isEmpty() || !enabled) {
            return offset;
        }
        Font font = new Font(AppStrings.FONT_FAMILY, Font.PLAIN, size);
        graphics2D.setFont(font);
        FontMetrics metrics = graphics2D.getFontMetrics(font);
        // The baseline is the offset plus y plus the font height minus 2. Example: offset 0, y 5
        // and height 14 give 17; a next line with y 3 and height 12 then lands at 17 + 3 + 12 - 2
        // = 30.
        int baseline = offset + y + metrics.getHeight() - 2;
        graphics2D.drawString(text, x, baseline);
        return baseline;
    }

    private void drawBarcode(Graphics2D graphics2D, int offset) {
        String normalized = GtinValidator.normalizeCode(this.barcode);
        // The empty test uses the normalized code, but the length limit is checked on the stored
        // text before it is normalized.
        if (normalized.isEmpty() || this.barcode.length() > 14) {
            return;
        }
        // The barcode is rendered at 96 dpi, with barcodeSize as its size, and then drawn as an
        // image.
        BufferedImage image = this.createBarcodeImage(this.barcodeSize, 96);
        // The image's top edge sits 2 points plus barcodeY below the previous baseline.
        int y = offset + this.barcodeY + 2;
        graphics2D.drawImage(image, this.barcodeX, y, null);
    }

    private BufferedImage createBarcodeImage(int size, int dpi) {
        // The field itself is replaced by its normalized form, so later paints and prints work on
        // the normalized code.
        this.barcode = GtinValidator.normalizeCode(this.barcode);
        // A 14-digit code becomes ITF-14, and the size argument is not used for it.
        if (this.barcode.length() == 14) {
            return BarcodeGenerator.createItf14Image(this.barcode, dpi);
        }
        if (this.barcode.length() == 13) {
            String dataBody = this.barcode.substring(0, this.barcode.length() - 1);
            char verifier = this.barcode.charAt(this.barcode.length() - 1);
            // Only a 13-digit code whose last digit matches the GS1 check digit of the first
            // twelve is drawn as EAN-13.
            if (GtinValidator.computeGs1CheckDigit(dataBody) == GtinValidator.digitValue(verifier)) {
                return BarcodeGenerator.createEan13Image(this.barcode, size, dpi);
            }
        }
        // A 12-digit code becomes UPC-A. Every other length, including a 13-digit code that fails
        // the check, goes to the EAN-8 generator.
        return this.barcode.length() == 12 ? BarcodeGenerator.createUpcAImage(this.barcode, size, dpi) : BarcodeGenerator.createEan8Image(this.barcode, size, dpi);
    }

    private static String replaceAccents(String text) {
        String result = text;
        char[][] replacements = AppUtils.accentReplacements();
        // Only the first six pairs of the replacement table are applied, each replacing every
        // occurrence of its first character with its second.
        for (int i = 0; i < 6; i++) {
            char[] replacement = replacements[i];
            result = result.replace(replacement[0], replacement[1]);
        }
        return result;
    }
}
