package api.printing;

import api.AppStrings;
import api.AppUtils;
import api.BarcodeGenerator;

import telrotia.ImageScaler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.swing.JPanel;

/**
 * Componente de Swing usado como base para diseñar recibos destinados a impresión.
 * Permite mostrar una cadena de "filas" (rows) con registros de texto, alinear contenido,
 * soporta texto con saltos de línea, subrayado, espaciadores y QR opcional, y puede manejar impresión multi-página.
 * <p>
 * También se encarga de renderizar el contenido a un BufferedImage para previsualizar o imprimir.
 * Funciona tanto para la vista previa en el panel como para generación en formato imagen e impresora física.
 * </p>
 */
public final class ReceiptPanel extends JPanel implements Printable {

    /**
     * Row layout read by renderPage, print and rowHeight: [0] is the text, or
     * "SEPARADOR"/"SEPARADOR_DOBLE". [1] is the font style parsed as an int. [3] (wrap) and [4]
     * (dot padding) are booleans parsed from their text. The optional [5] is a Number font size,
     * and [6] and [7] (space padding) count only when they are Boolean.TRUE. Every row needs at
     * least five elements.
     */
    private ArrayList<Object[]> rows;         // filas de datos a renderizar (cada una es Object[] con metadatos de formato)
    private BufferedImage buffer;             // buffer donde se dibuja el recibo
    private String fontName;                  // nombre de la fuente
    private int fontSize;                     // tamaño de la fuente
    private int marginLeft;                   // margen izquierdo en pixeles
    private char separatorChar;               // caracter usado para líneas divisorias
    private boolean showLogo;                 // si debe mostrarse el logo
    private int logoX;                        // posición X del logo
    private int logoSize;                     // tamaño del logo
    private String printerName;               // nombre de la impresora
    private PrintService printService;        // servicio de impresión asociado
    private int pageWidth;                    // ancho total del recibo
    private int pageHeight;                   // alto total del recibo
    /**
     * Row indices where each page after the first begins, or null to recompute. Example: [30, 61]
     * gives three pages: rows 0-29, 30-60, and 61 to the end.
     */
    private int[] pageBreaks;                 // saltos de página calculados para impresión multi-página
    private boolean doubleSeparator;          // Si es true, todos los separadores se dibujan dobles
    private boolean showImage;                // Si es true, dibuja la imagen QR al final
    private String imageKey;                  // Valor para el QR
    private int imageOffset;                  // Desplazamiento horizontal del QR

    /**
     * Constructor de ReceiptPanel.
     * Inicializa los atributos y crea el buffer.
     *
     * @param rows         lista de contenido textual del recibo
     * @param showLogo     si el logo debe mostrarse
     * @param logoSize     tamaño del logo
     * @param logoX        posición horizontal del logo
     * @param fontName     fuente a usar
     * @param fontSize     tamaño de fuente
     * @param separatorChar carácter para líneas divisorias
     * @param printerName  nombre de la impresora a usar
     * @param marginLeft   margen izquierdo
     */
    public ReceiptPanel(ArrayList<Object[]> rows, boolean showLogo, int logoSize, int logoX,
                        String fontName, int fontSize, char separatorChar, String printerName,
                        int marginLeft) {
        // The constructor always starts with double separators and the QR off. configure() must be
        // called again to turn them on.
        configure(showLogo, logoSize, logoX, rows, fontName, fontSize, separatorChar,
                printerName, marginLeft, false, false, "", 0);

        // calcula dimensiones y crea buffer
        getPreferredSize();
        // getPreferredSize() just set pageWidth and pageHeight. Without that call both are 0 and
        // BufferedImage rejects the size.
        buffer = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_INT_RGB);
    }

    /**
     * Sobreescribimos getPreferredSize para calcular el tamaño
     * del componente basado en la impresora seleccionada.
     *
     * @return dimensiones deseadas del componente
     */
    @Override
    public Dimension getPreferredSize() {
        // Besides returning the size, this stores pageWidth and pageHeight, and the buffer in
        // renderPage is sized from them.
        PrinterJob pj = PrinterJob.getPrinterJob();
        try {
            pj.setPrintService(printService);
        } catch (PrinterException ex) {
            // The error is shown only for a named printer and only when error notices are enabled.
            // The default and no-printer names stay silent.
            if (!PrinterLookup.isDefaultPrinterName(printerName) && !PrinterLookup.isNoPrinterName(printerName) && AppUtils.isErrorNoticeEnabled()) {
                AppUtils.showMessage(AppStrings.PRINTER_LABEL, "ERROR AL ESTABLECER IMPRESORA : " + printerName,
                        3);
            }
        }

        PageFormat pf = pj.defaultPage();
        setBackground(new Color(208, 200, 198));

        // Con páginas estrechas o cortas se duplica el tamaño para la vista previa
        pageWidth = (int) pf.getWidth() <= 350
                ? ((int) pf.getWidth() * 2)
                : (int) pf.getWidth();

        // Example: a 226 x 800 point page gives a 452 x 1600 size. Width and height are tested
        // separately, so a wide page can still have its height doubled.
        pageHeight = (int) pf.getHeight() <= 2500
                ? ((int) pf.getHeight() * 2)
                : (int) pf.getHeight();

        return new Dimension(pageWidth, pageHeight);
    }

    /**
     * Método de pintado del componente.
     * Dibuja el contenido almacenado en el buffer.
     *
     * @param g contexto de gráficos de Swing
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.drawImage(buffer, 0, 0, this);

        setOpaque(true);
    }

    /**
     * Método principal de renderizado en el buffer.
     * Dibuja todas las filas de datos con formato sobre un BufferedImage.
     */
    public void renderPage() {
        getPreferredSize(); // recalcula tamaño por si cambió la impresora
        // The buffer is reused while the size is unchanged. The fill below erases the previous
        // render.
        if (buffer == null || buffer.getWidth() != pageWidth || buffer.getHeight() != pageHeight) {
            buffer = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_INT_RGB);
        }

        Graphics2D g2d = buffer.createGraphics();
        g2d.setColor(new Color(208, 200, 198));
        g2d.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

        Font font = new Font(fontName, Font.BOLD, fontSize);
        g2d.setFont(font);
        g2d.getFontMetrics(font);

        // The printer is resolved again from its name. If no printer matches, the job keeps its
        // default service.
        PrintService printerSelected = PrinterLookup.resolvePrinter(printerName);
        PrinterJob job = PrinterJob.getPrinterJob();
        if (printerSelected != null) {
            try {
                job.setPrintService(printerSelected);
            } catch (PrinterException ex) {
                Logger.getLogger(ReceiptPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        PageFormat pf = job.defaultPage();

        // Duplicar escala en páginas estrechas para mayor legibilidad
        if (pf.getWidth() <= 350) {
            // This matches the doubled pageWidth: drawing in page points then fills the doubled
            // buffer.
            g2d.scale(2, 2);
        }

        int pageW = (int) pf.getWidth();
        int iw = (int) pf.getImageableWidth();
        int ix = (int) pf.getImageableX();
        int iy = 0;
        int rowCount = rows.size();

        // líneas guía: bordes de la página y del área imprimible
        g2d.setColor(new Color(240, 196, 25));
        // Guides appear only in the preview, and print() never draws them. The bottom line marks
        // where a printed page ends, since the preview draws every row with no page breaks.
        g2d.drawLine(0, 0, 0, (int) pf.getHeight()); // left
        g2d.drawLine(pageW, 0, pageW, (int) pf.getHeight()); // right
        g2d.drawLine(ix, 0, ix, (int) pf.getHeight());
        g2d.drawLine(ix + iw, 0, ix + iw, (int) pf.getHeight());
        g2d.drawLine(0, (int) pf.getHeight(), pageW, (int) pf.getHeight());
        g2d.setColor(Color.BLACK);

        // Dibujar logo opcionalmente
        if (AppUtils.isValidImage(AppUtils.getLogo()) && showLogo) {
            ImageScaler scaler = new ImageScaler(AppUtils.getLogo());
            BufferedImage logoScaled = scaler.resizeWithQuality(logoSize, "HIGH");
            if (null != logoScaled) {
                g2d.drawImage(logoScaled, logoX, 0, null);
                // Text starts below the logo. logoX only moves the logo sideways.
                iy += logoScaled.getHeight();
            }
        }

        // dibujar cada fila de datos con formato
        for (int r = 0; r < rowCount; r++) {
            // drawString takes a baseline, so iy grows by the line height before each draw. The
            // first line therefore sits one line height below the top, or below the logo.
            Object[] args = rows.get(r);
            String value = args[0].toString();
            int type = Integer.parseInt(args[1].toString());
            boolean autoJump = Boolean.parseBoolean(args[3].toString());
            boolean espacio = Boolean.parseBoolean(args[4].toString());

            int currentFontSize = fontSize;
            // A non-Number in [5] is ignored, and sizes below 1 are raised to 1.
            if (args.length > 5 && args[5] != null && args[5] instanceof Number) {
                currentFontSize = Math.max(1, ((Number) args[5]).intValue());
            }
            Font rowFont = new Font(fontName, type, currentFontSize);
            if (args.length >= 7 && Boolean.TRUE.equals(args[6])) {
                Map<TextAttribute, Object> ta = Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                rowFont = rowFont.deriveFont(ta);
            }
            FontMetrics rowFm = g2d.getFontMetrics(rowFont);
            g2d.setFont(rowFont);
            
            boolean centered = (args.length >= 8 && Boolean.TRUE.equals(args[7]));
            // Flagged rows get trailing spaces up to the content width, and the text is still
            // drawn from marginLeft.
            if (centered && !value.equals("SEPARADOR") && !value.equals("SEPARADOR_DOBLE")) {
                value = padText(pf, g2d, value, ' ');
            }

            // linea separadora
            if (value.equals("SEPARADOR") || value.equals("SEPARADOR_DOBLE")) {
                // Separators use the current row font, so a row with a larger size gets fewer,
                // wider characters.
                String line = buildSeparatorLine(pf, g2d, separatorChar);
                // linea separadora
                g2d.drawString(line, marginLeft, iy += rowFm.getHeight());
                
                // Si es SEPARADOR_DOBLE O hay doubleSeparator global activado
                if (value.equals("SEPARADOR_DOBLE") || doubleSeparator) {
                    g2d.drawString(line, marginLeft, iy += rowFm.getHeight());
                }

            } else {
                // autoadaptación de texto largo
                if (!autoJump) {
                    if (espacio && !centered) {
                        // Dots fill the rest of the line. Rows already space-padded by [7] are
                        // skipped.
                        value = padText(pf, g2d, value, '.');
                        g2d.drawString(value, marginLeft, iy += rowFm.getHeight());
                    } else {
                        g2d.drawString(value, marginLeft, iy += rowFm.getHeight());
                    }
                } else {
                    // reparte el texto en trozos del ancho disponible
                    int space = contentWidth(pf);
                    // Columns are the content width over the width of 'A', plus one. Example: 206
                    // px with a 9 px 'A' gives 23 columns once truncated.
                    float charUnit = rowFm.charWidth('A');
                    float columns = charUnit > 0 ? space / charUnit + 1 : space;

                    // si hay saltos de línea explícitos los corta
                    String[] saltos = value.split("\n");
                    for (String parte : saltos) {
                        // Empty pieces, which come from consecutive line breaks, take no vertical
                        // space. rowHeight counts them as zero lines too.
                        if (parte.isEmpty()) {
                            continue;
                        }

                        float acc = (parte.length() / (float) (int) columns);
                        // A piece exactly one line long is drawn once and may be dot-padded.
                        // Shorter or longer pieces go through the chunk loop with no padding.
                        if (acc == 1) {
                            if (espacio) {
                                value = padText(pf, g2d, parte, '.');
                                g2d.drawString(value, marginLeft, iy += rowFm.getHeight());
                            } else {
                                g2d.drawString(parte, marginLeft, iy += rowFm.getHeight());
                            }
                        } else {
                            // Example with 23 columns and 50 characters: acc is about 2.17, so
                            // this draws three lines of 23, 23 and 4 characters.
                            for (int i = 0; i < acc; i++) {
                                if (columns > parte.length()) {
                                    g2d.drawString(parte, marginLeft, iy += rowFm.getHeight());
                                } else {
                                    String part = parte.substring(0, (int) columns);
                                    parte = parte.substring((int) columns, parte.length());
                                    g2d.drawString(part, marginLeft, iy += rowFm.getHeight());
                                }
                            }
                        }
                    }
                }
            }

        }

        // Dibujar código QR antes del finalizar el recibo (si está configurado)
        if (showImage && imageKey != null && !imageKey.isEmpty()) {
            // Any failure while making the QR is ignored, so the receipt still renders without it.
            try {
                BufferedImage qr = BarcodeGenerator.createQrImage(imageKey);
                if (null != qr) {
                    // The side is capped at 120 px and shrinks with the margins and the offset.
                    // Example: width 226, margin 10 and offset 8 give min(198, 120) = 120; width
                    // 100 gives 72.
                    int maxSide = Math.min((int) pf.getWidth() - (marginLeft * 2) - Math.abs(imageOffset), 120); // Mínimo dejando los márgenes
                    if (maxSide > 0) {
                        // A negative offset can move the QR left of the margin but never past x =
                        // 0. The QR sits 5 px below the last baseline.
                        int finalX = Math.max(0, marginLeft + imageOffset);
                        g2d.drawImage(qr.getScaledInstance(maxSide, maxSide, BufferedImage.SCALE_SMOOTH), finalX, iy + 5, null);
                    }
                }
            } catch (Exception ignored) {}
        }

        g2d.dispose();

    }

    // Asegura que se recalculen los saltos de página en la siguiente llamada de print()
    public void resetPageBreaks() {
        // Call this after changing rows, fonts, margins or the printer. configure() does not clear
        // the cached breaks.
        this.pageBreaks = null;
    }

    public int countPages() {
        Font font = new Font(fontName, Font.BOLD, fontSize);
        setFont(font);
        FontMetrics fm = getFontMetrics(font);
        int fontHeight = fm.getHeight();

        PrintService printerSelected = PrinterLookup.resolvePrinter(printerName);
        PrinterJob job = PrinterJob.getPrinterJob();
        try {
            // A failure is logged, and the job keeps its current service and default page.
            job.setPrintService(printerSelected);
        } catch (PrinterException ex) {
            Logger.getLogger(ReceiptPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        PageFormat pf = job.defaultPage();
        // Whichever of countPages() or print() runs first fixes the breaks with its own page
        // format, until resetPageBreaks() is called.
        if (pageBreaks == null) {
            pageBreaks = computePageBreaks(pf);
        }
        // n breaks mean n + 1 pages. No breaks means one page, even with no rows.
        return pageBreaks.length + 1;
    }

    /**
     * Método dado por la interfaz Printable, define cómo se imprimen las páginas.
     * Parte el contenido por líneas y páginas, para soportar impresión multi-página.
     *
     * @param g          contexto gráfico
     * @param pf         formato de la página a imprimir
     * @param pageIndex  índice de la página
     * @return constante indicando fin o éxito
     */
    @Override
    public int print(Graphics g, PageFormat pf, int pageIndex) {
        Font font = new Font(fontName, Font.BOLD, fontSize);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics(font);
        int fontHeight = fm.getHeight();

        // print() may be called more than once for the same page, so the breaks are computed once
        // and reused.
        if (pageBreaks == null) {
            pageBreaks = computePageBreaks(pf);
        }

        // Valid indices run from 0 to pageBreaks.length.
        if (pageIndex > pageBreaks.length) {
            return Printable.NO_SUCH_PAGE;
        }

        Graphics2D g2d = (Graphics2D) g;
        // Printing happens inside the imageable area, so x and y here are offsets from its corner.
        g2d.translate(pf.getImageableX(), pf.getImageableY());
        // dejamos la posición inicial en 0 para que el primer texto se dibuje correctamente
        int iy = 0;
        // start is inclusive and end is exclusive.
        int start = (pageIndex == 0) ? 0 : pageBreaks[pageIndex - 1];
        int end = (pageIndex == pageBreaks.length) ? rows.size() : pageBreaks[pageIndex];

        // Dibujar logo opcionalmente
        if (AppUtils.isValidImage(AppUtils.getLogo()) && start == 0 && showLogo) {
            ImageScaler scaler = new ImageScaler(AppUtils.getLogo());
            BufferedImage logoScaled = scaler.resizeWithQuality(logoSize, "HIGH");
            if (null != logoScaled) {
                g2d.drawImage(logoScaled, logoX, 0, null);
                // la primera línea de texto debe empezar justo debajo del logo (no dejar hueco)
                iy += logoScaled.getHeight();
            }
        }

        // ahora dibujamos cada fila seleccionada desde iy (con renglones acumulados del logo si existieron)
        for (int r = start; r < end; r++) {
            Object[] args = rows.get(r);
            String value = args[0].toString();
            int type = Integer.parseInt(args[1].toString());
            boolean autoJump = Boolean.parseBoolean(args[3].toString());
            boolean espacio = Boolean.parseBoolean(args[4].toString());

            int currentFontSize = fontSize;
            if (args.length > 5 && args[5] != null && args[5] instanceof Number) {
                currentFontSize = Math.max(1, ((Number) args[5]).intValue());
            }
            Font rowFont = new Font(fontName, type, currentFontSize);
            if (args.length >= 7 && Boolean.TRUE.equals(args[6])) {
                Map<TextAttribute, Object> ta = Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                rowFont = rowFont.deriveFont(ta);
            }
            FontMetrics rowFm = g2d.getFontMetrics(rowFont);
            g2d.setFont(rowFont);

            boolean centered = (args.length >= 8 && Boolean.TRUE.equals(args[7]));
            if (centered && !value.equals("SEPARADOR") && !value.equals("SEPARADOR_DOBLE")) {
                value = padText(pf, g2d, value, ' ');
            }

            if (value.equals("SEPARADOR") || value.equals("SEPARADOR_DOBLE")) {
                String line = buildSeparatorLine(pf, g2d, separatorChar);
                g2d.drawString(line, marginLeft, iy += rowFm.getHeight());
                
                if (value.equals("SEPARADOR_DOBLE") || doubleSeparator) {
                    g2d.drawString(line, marginLeft, iy += rowFm.getHeight());
                }
            } else if (!autoJump) {
                if (espacio && !centered) {
                    value = padText(pf, g2d, value, '.');
                    g2d.drawString(value, marginLeft, iy += rowFm.getHeight());
                } else {
                    g2d.drawString(value, marginLeft, iy += rowFm.getHeight());
                }
            } else {
                // reparte el texto en trozos del ancho disponible
                int space = contentWidth(pf);
                float charUnit = rowFm.charWidth('A');
                float columns = charUnit > 0 ? space / charUnit + 1 : space;

                String[] saltos = value.split("\n");
                for (String parte : saltos) {
                    if (parte.isEmpty()) {
                        continue;
                    }

                    float acc = (parte.length() / (float) (int) columns);
                    if (acc == 1) {
                        if (espacio) {
                            value = padText(pf, g2d, parte, '.');
                            g2d.drawString(value, marginLeft, iy += rowFm.getHeight());
                        } else {
                            g2d.drawString(parte, marginLeft, iy += rowFm.getHeight());
                        }
                    } else {
                        for (int i = 0; i < acc; i++) {
                            if (columns > parte.length()) {
                                g2d.drawString(parte, marginLeft, iy += rowFm.getHeight());
                            } else {
                                String part = parte.substring(0, (int) columns);
                                parte = parte.substring((int) columns, parte.length());
                                g2d.drawString(part, marginLeft, iy += rowFm.getHeight());
                            }
                        }
                    }
                }
            }
        }

        // Dibujar código QR antes del finalizar el recibo (si está configurado y es la última página)
        if (pageIndex == pageBreaks.length && showImage && imageKey != null && !imageKey.isEmpty()) {
            // The QR goes only on the last page, below its last row. Its height is not counted in
            // computePageBreaks.
            try {
                BufferedImage qr = BarcodeGenerator.createQrImage(imageKey);
                if (null != qr) {
                    // Here the cap uses the imageable width, while renderPage uses the full page
                    // width.
                    int maxSide = Math.min((int) pf.getImageableWidth() - (marginLeft * 2) - Math.abs(imageOffset), 120); // Mínimo dejando los márgenes
                    if (maxSide > 0) {
                        int finalX = Math.max(0, marginLeft + imageOffset);
                        g2d.drawImage(qr.getScaledInstance(maxSide, maxSide, BufferedImage.SCALE_SMOOTH), finalX, iy + 5, null);
                    }
                }
            } catch (Exception ignored) {}
        }

        return Printable.PAGE_EXISTS;
    }

    /**
     * Ancho útil de texto: ancho de la página menos los márgenes laterales (mínimo 1).
     */
    private int contentWidth(PageFormat pf) {
        // Se usa el ancho real de la página, no pageWidth (que puede estar duplicado)
        return Math.max(1, (int) pf.getWidth() - 2 * marginLeft);
    }

    /**
     * Calcula los saltos de página acumulando la altura real de cada fila
     * (logo, filas con salto automático, separadores dobles y tamaños de fuente por fila).
     */
    private int[] computePageBreaks(PageFormat pf) {
        // A row that does not fit starts a new page. The first row of a page always stays, even if
        // it is taller than the page, so the loop always advances. Example: imageable height 700,
        // logo 100 and rows 20 high give 30 rows on page one and 35 on each later page.
        ArrayList<Integer> breaks = new ArrayList<>();
        int iy = 0;
        int pageStart = 0;
        // The logo height counts on the first page only, because print() draws the logo only
        // there.
        if (AppUtils.isValidImage(AppUtils.getLogo()) && showLogo) {
            BufferedImage logoScaled = new ImageScaler(AppUtils.getLogo()).resizeWithQuality(logoSize, "HIGH");
            if (null != logoScaled) {
                iy += logoScaled.getHeight();
            }
        }
        for (int r = 0; r < rows.size(); r++) {
            int h = rowHeight(pf, rows.get(r));
            if (iy + h > pf.getImageableHeight() && r > pageStart) {
                breaks.add(r);
                pageStart = r;
                iy = 0;
            }
            iy += h;
        }
        int[] result = new int[breaks.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = breaks.get(i);
        }
        return result;
    }

    /**
     * Altura que ocupa una fila al dibujarse, contando todas sus líneas.
     */
    private int rowHeight(PageFormat pf, Object[] args) {
        String value = args[0].toString();
        int type = Integer.parseInt(args[1].toString());
        boolean autoJump = Boolean.parseBoolean(args[3].toString());
        int currentFontSize = fontSize;
        if (args.length > 5 && args[5] instanceof Number) {
            currentFontSize = Math.max(1, ((Number) args[5]).intValue());
        }
        Font rowFont = new Font(fontName, type, currentFontSize);
        // Metrics come from the component, not the printer graphics, and ignore underline.
        FontMetrics rowFm = getFontMetrics(rowFont);
        if (value.equals("SEPARADOR") || value.equals("SEPARADOR_DOBLE")) {
            // The height doubles for SEPARADOR_DOBLE or when doubleSeparator is on, the same rule
            // used when drawing.
            return rowFm.getHeight() * ((value.equals("SEPARADOR_DOBLE") || doubleSeparator) ? 2 : 1);
        }
        if (!autoJump) {
            return rowFm.getHeight();
        }
        int space = contentWidth(pf);
        if (args.length >= 8 && Boolean.TRUE.equals(args[7])) {
            // Igual que padText(' ') al dibujar: se rellena con espacios hasta el ancho útil.
            int count = rowFm.charWidth(' ') > 0 ? space / rowFm.charWidth(' ') : space;
            while (value.length() < count) {
                value += ' ';
            }
        }
        float charUnit = rowFm.charWidth('A');
        // Same column rule as drawing, truncated to a whole number.
        int columns = (int) (charUnit > 0 ? space / charUnit + 1 : space);
        int lines = 0;
        for (String parte : value.split("\n")) {
            // Ceiling division: 50 characters at 23 columns give 3 lines, and an empty piece gives
            // 0.
            lines += (parte.length() + columns - 1) / columns;
        }
        return lines * rowFm.getHeight();
    }

    /**
     * Genera una línea de separador basada en el ancho útil real.
     */
    private String buildSeparatorLine(PageFormat pf, Graphics2D g2d, char sep) {
        FontMetrics fm = getFontMetrics(g2d.getFont());
        int space = contentWidth(pf);
        // The count is the whole number of characters that fit. Example: 206 px and a 7 px
        // character give 29. A zero-width character falls back to one per pixel.
        int count = fm.charWidth(sep) > 0 ? space / fm.charWidth(sep) : space;
        String line = "";
        for (int i = 0; i < count; i++) {
            line += sep;
        }
        return line;
    }

    /**
     * Método helper para rellenar el texto con el carácter dado hasta el ancho útil.
     */
    private String padText(PageFormat pf, Graphics2D g2d, String value, char pad) {
        FontMetrics fm = getFontMetrics(g2d.getFont());
        int space = contentWidth(pf);
        // This pads by character count, not by measured text width. Example: 206 px and a 4 px dot
        // give 51, so a 12-character value gets 39 dots. Longer values come back unchanged.
        int count = fm.charWidth(pad) > 0 ? space / fm.charWidth(pad) : space;
        int lg = value.length();
        for (int i = lg; i < count; i++) {
            value += pad;
        }   
        return value;
    }

    /**
     * Método para reconfigurar el panel con nuevos datos.
     * También vuelve a resolver el servicio de impresión a partir del nombre de la impresora.
     */
    public void configure(boolean showLogo, int logoSize, int logoX, ArrayList<Object[]> rows, String fontName,
                          int fontSize, char separatorChar, String printerName, int marginLeft,
                          boolean doubleSeparator, boolean showImage, String imageKey, int imageOffset) {
        this.showLogo = showLogo;
        // The global hide flag overrides the argument.
        if (AppUtils.hideLogo) {
            this.showLogo = false;
        }
        this.logoSize = logoSize;
        this.logoX = logoX;
        this.rows = rows;
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.separatorChar = separatorChar;
        this.printerName = printerName;
        this.marginLeft = marginLeft;
        this.doubleSeparator = doubleSeparator;
        this.showImage = showImage;
        // A null key is stored as empty, which turns the QR off.
        this.imageKey = imageKey != null ? imageKey : "";
        this.imageOffset = imageOffset;
        // getPreferredSize() uses this service. renderPage() and countPages() resolve the printer
        // again from its name.
        this.printService = PrinterLookup.resolvePrinter(printerName);
    }

    /**
     * Retorna una copia independiente del buffer actual del recibo, o null si no hay buffer.
     */
    public BufferedImage copyBuffer() {
        if (buffer == null) {
            return null;
        }

        // copyData(null) makes a new raster, so later renders do not change the returned image.
        return new BufferedImage(
                buffer.getColorModel(),
                buffer.copyData(null),
                buffer.isAlphaPremultiplied(),
                null);
    }
}
