/*
 * Draws a text one character per vertical step on a page sized from the named printer, both as an
 * on-screen thumbnail and as a Printable. configure must run first (the constructor calls it): it
 * parses the properties, binds the PrinterJob to the resolved service to get the page format, and
 * measures the content height. paintComponent and renderImage draw the whole text, doubled on
 * narrow sheets, while getPageCount and print split the characters into pages through the cached
 * pageBreaks array, which configure and clearPageBreaks reset.
 */
package api.printing;

import api.AppStrings;
import api.AppUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.swing.JPanel;

public class PrintPreviewPanel extends JPanel implements Printable {

    /**
     * Character indices where each page after the first starts; null means not yet computed, and
     * whichever of getPageCount or print runs first fills it.
     */
    private int[] pageBreaks;
    private String text;
    private String fontName;
    private int fontSize;
    private PrinterJob printerJob;
    private String printerName;
    private PageFormat pageFormat;
    private int xPosition;
    private Font font;
    private int contentHeight;
    private boolean rotate;
    private int rotation;

    private PrintService printService;
    

    public PrintPreviewPanel(String text, Properties objeto) {        
        printerJob = PrinterJob.getPrinterJob();
        configure(objeto, text);
        
    }

    public final void configure(Properties objeto, String text) {
        this.text = text;
        this.pageBreaks = null;
        this.fontName = objeto.getProperty("FONT_NAME");
        // FONT_SIZE, PRINTER_NAME and X_POSITION are required: a missing or non-numeric value
        // throws here.
        this.fontSize = Integer.parseInt(objeto.getProperty("FONT_SIZE"));
        this.printerName = objeto.get("PRINTER_NAME").toString();
        this.xPosition = Integer.parseInt(objeto.get("X_POSITION").toString());
        // RADIANES is read as degrees, since drawing passes it through Math.toRadians, and
        // defaults to 90; GIRAR defaults to true.
        this.rotation = objeto.get("RADIANES") != null ? Integer.parseInt(objeto.get("RADIANES").toString()) : 90;
        this.rotate = Boolean.parseBoolean(objeto.getProperty("GIRAR", "true"));
        printService = PrinterLookup.resolvePrinter(this.printerName);
        this.font = new Font(fontName, Font.BOLD, fontSize);
        // pageFormat stays null when no service resolves or binding fails; the panel then paints
        // nothing and reports an empty size.
        pageFormat = null;
        contentHeight = 0;
        if (printService != null) {
            try {
                printerJob.setPrintService(printService);
                pageFormat = printerJob.defaultPage();
            } catch (PrinterException ex) {
                Logger.getLogger(PrintPreviewPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (this.text != null && font != null) {
            BufferedImage dummyEffect = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            Graphics2D measureGraphics = dummyEffect.createGraphics();
            FontMetrics fontMetrics = measureGraphics.getFontMetrics(font);
            measureGraphics.dispose();
            // With rotate set, characters are drawn upright and stacked one ascent apart, so the
            // height is length times ascent, e.g. 10 characters with ascent 20 give 200; otherwise
            // each character adds its charAdvance, plus one full line height.
            if (rotate) {
                contentHeight = this.text.length() * fontMetrics.getAscent();
            } else {
                int h = 0;
                for (int i = 0; i < this.text.length(); i++) {
                    h += charAdvance(fontMetrics, this.text.charAt(i));
                }
                contentHeight = h + fontMetrics.getHeight();
            }
        }
    }

    @Override
    public Dimension getPreferredSize() {
        if (pageFormat == null) {
            AppUtils.showMessage(AppStrings.PRINTER_LABEL,
                    AppStrings.PRINTER_LABEL + " NO ENCONTRADA, VERIFIQUE",3);
            return new Dimension();
        }
        setBackground(Color.WHITE);
        setOpaque(true);
        PageFormat pf = pageFormat;
        int width = (int) pf.getWidth();
        int height = (int) pf.getHeight();
        // Sheets 350 points wide or less are doubled, matching the scale of 2 in paintComponent;
        // e.g. a 216 x 792 sheet with contentHeight 1000 gives 432 x max(1584, 2000) = 432 x 2000.
        if (width <= 350.0) {
            width = width << 1;
            height = Math.max(height, ((int) pf.getHeight()) << 1);
            if (contentHeight > 0) {
                height = Math.max(height, contentHeight << 1);
            }
        } else {
            if (contentHeight > 0) {
                height = Math.max(height, contentHeight);
            }
        }
        return new Dimension(width, height);
    }

    private void drawText(Graphics2D g2d, FontMetrics fm, int start, int end) {
        int topOffset = 0;
        if (rotate) {
            for (int i = start; i < end; i++) {
                String ch = "" + text.charAt(i);
                if (ch.isEmpty()) continue;
                topOffset += fm.getAscent();
                g2d.drawString(ch, xPosition, topOffset);
            }
            return;
        }
        for (int i = start; i < end; i++) {
            char text_i = text.charAt(i);
            String ch = "" + text_i;
            if (ch.isEmpty()) {
                continue;
            }
            // Each character gets its own Graphics copy, translated to its point and rotated
            // there, so rotations never accumulate across characters.
            Graphics2D gCopy = (Graphics2D) g2d.create();
            topOffset += charAdvance(fm, text_i);
            gCopy.translate(xPosition, topOffset);
            gCopy.rotate(Math.toRadians(rotation), 0, 0);
            gCopy.drawString(ch, 0, 0);
            gCopy.dispose();
        }
    }

    /** Avance vertical post-rotación (espacio "siguiente carácter"). */
    private static int charAdvance(FontMetrics fm, char c) {
        int fs = fm.getFont().getSize();
        // Spacing grows by one pixel per 24 points of font size and is never below 1: size 10
        // gives 1, size 48 gives 2.
        int spacing = Math.max(1, fs / 24);
        int rotated = Math.round(fm.getAscent() * 0.72f);
        // A space takes the width of 'n' so blanks still leave a gap; the advance is the larger of
        // 72% of the ascent and the glyph width, e.g. ascent 25 and width 14 give max(18, 14) + 1
        // = 19.
        int ref = (c == ' ') ? fm.charWidth('n') : fm.charWidth(c);
        return Math.max(Math.max(1, rotated), ref) + spacing;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (pageFormat == null) {
            return;
        }
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setFont(font);
        FontMetrics metrics = g.getFontMetrics(font);
        PageFormat pf = pageFormat;
        if (pf.getWidth() <= 350.0) {
            g2d.scale(2, 2);
        }
        // Dibujar el borde derecho y las diagonales de la página
        g2d.drawLine((int) pf.getWidth(), 0, (int) pf.getWidth(), (int) pf.getHeight());
        g2d.drawLine(0, 0, (int) pf.getWidth(), (int) pf.getHeight());
        g2d.drawLine((int) pf.getWidth(), 0, 0, (int) pf.getHeight());
        drawText(g2d, metrics, 0, text.length());
        g2d.dispose();
    }

    /** Anula los cortes de página calculados para que se vuelvan a calcular. */
    public final void clearPageBreaks() {
        this.pageBreaks = null;
    }

    /** Cantidad de páginas del documento según la hoja y los cortes calculados. */
    public final int getPageCount() {
        if (pageFormat == null || font == null) {
            return 1;
        }
        setFont(font);
        FontMetrics metrics = getFontMetrics(font);
        int lineHeight = metrics.getHeight();
        PageFormat format = pageFormat;
        if (pageBreaks == null) {
            // Each character counts as one line: imageable height 792 and line height 12 give 66
            // per page, and 100 characters give 99 / 66 = 1 break at index 66, so 2 pages; empty
            // text gives -1 / 66 = 0 breaks, since integer division truncates toward zero.
            int linesPerPage = Math.max(1, (int) (format.getImageableHeight() / lineHeight));
            int numBreaks = (text.length() - 1) / linesPerPage;
            pageBreaks = new int[numBreaks];
            for (int b = 0; b < numBreaks; b++) {
                pageBreaks[b] = (b + 1) * linesPerPage;
            }
        }
        return pageBreaks.length + 1;
    }

    @Override
    public int print(Graphics g, PageFormat format, int pageIndex) {
        Font printerFont = (font != null) ? font : new Font(fontName, Font.BOLD, fontSize);
        g.setFont(printerFont);
        FontMetrics metrics = g.getFontMetrics(printerFont);
        int lineHeight = metrics.getHeight();        
        
        if (pageBreaks == null) {
            
            // Same computation as getPageCount but with the printer graphics' metrics; because the
            // array is cached, the first caller's metrics decide the breaks for both.
            int linesPerPage = Math.max(1, (int) (format.getImageableHeight() / lineHeight));
            int numBreaks = (text.length() - 1) / linesPerPage;
            pageBreaks = new int[numBreaks];
            for (int b = 0; b < numBreaks; b++) {
                pageBreaks[b] = (b + 1) * linesPerPage;
            }
        }
        // Indices past the last break end the job; PdfExporter also relies on this to stop adding
        // pages.
        if (pageIndex > pageBreaks.length) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2d = (Graphics2D) g;
        g2d.translate(format.getImageableX(), format.getImageableY());
        // Page n covers characters from break n-1 up to break n, with the last page running to the
        // end of the text.
        int startLine = (pageIndex == 0) ? 0 : pageBreaks[pageIndex - 1];
        int endLine = (pageIndex == pageBreaks.length) ? text.length() : pageBreaks[pageIndex];
        drawText(g2d, metrics, startLine, endLine);
        return PAGE_EXISTS;
    }

    public final BufferedImage renderImage() {
        Dimension imagenSize = getPreferredSize();
        // Returns null when no page format was found, since getPreferredSize then gives an empty
        // size.
        if (imagenSize == null || imagenSize.width <= 0 || imagenSize.height <= 0) {
            return null;
        }
        int w = imagenSize.width;
        int h = imagenSize.height;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = img.createGraphics();
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, w, h);
        // The panel is given its preferred size before painting so paint draws the full thumbnail
        // even when the panel is not on screen.
        setSize(w, h);
        setBounds(0, 0, w, h);
        paint(g2d);
        g2d.dispose();
        return img;
    }
    
}
