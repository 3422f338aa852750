/*
 * Writes a receipt for a recharge or pin sale as a one-page PDF. generateTicket first turns every
 * non-empty field into wrapped text lines, then sizes the page height from the line count plus
 * room for the QR. It writes the lines in Courier, draws the QR centred below them, and saves the
 * result under a unique name in the tickets folder.
 */
package api.eservices;

import api.AppUtils;
import api.BarcodeGenerator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import modelo.cliente.Employee;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Ticket en PDF (80 mm de ancho) de una recarga o de un pin, guardado en la carpeta de datos,
 * tickets/. Cada copia lleva su leyenda (copia) y un QR con la etiqueta qr y los pines.
 */
final class PDFGenerator {

    /**
     * Converts 80 mm to PDF points: 80 / 25.4 * 72 ≈ 226.8 pt.
     */
    private static final float WIDTH = 80f / 25.4f * 72f;
    private static final float MARGIN = 10f;
    private static final float LEADING = 11f;
    private static final float FONT_SIZE = 8f;
    /**
     * Courier glyphs are all 0.6 em wide, so 40 characters at 8 pt take 192 pt, which fits inside
     * the page width after the left margin.
     */
    private static final int COLUMNS = 40;
    private static final float QR_SIZE = 110f;

    private PDFGenerator() {
    }

    static File generateTicket(Employee session, String encabezado, String proveedor, String descripcion,
            float monto, float total, String concepto, String montoLetra, List<String> pins, String copia,
            String servicio, String pie, String qr, String prefijo) {
        List<String> lines = new ArrayList<>();
        add(lines, encabezado);
        add(lines, copia);
        add(lines, servicio);
        add(lines, AppUtils.currentDateTime());
        add(lines, "ATENDIÓ : " + (session != null ? session.getNombre() : ""));
        add(lines, proveedor);
        add(lines, descripcion);
        add(lines, concepto);
        add(lines, "MONTO : " + AppUtils.formatMoney(monto));
        add(lines, "TOTAL : " + AppUtils.formatMoney(total));
        add(lines, montoLetra);
        for (String pin : pins) {
            add(lines, "PIN / FOLIO : " + pin);
        }
        add(lines, pie);

        File dir = new File(AppUtils.getDataDirectory(), "tickets");
        dir.mkdirs();
        // One margin above the text, one between the text and the QR, and one below the QR; for
        // example, 12 lines give 30 + 132 + 110 = 272 pt.
        float height = MARGIN * 3 + lines.size() * LEADING + QR_SIZE;
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(WIDTH, height));
            document.addPage(page);
            // The QR encodes the qr label, the service and the pins joined by commas, for example
            // "QR PIN 111,222".
            BufferedImage qrImage = BarcodeGenerator.createQrImage(qr + " " + servicio + " " + String.join(",", pins));
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                // The start is the first baseline, one margin plus the font size below the top
                // edge.
                float y = height - MARGIN - FONT_SIZE;
                content.beginText();
                content.setFont(PDType1Font.COURIER, FONT_SIZE);
                content.newLineAtOffset(MARGIN, y);
                for (String line : lines) {
                    content.showText(line);
                    content.newLineAtOffset(0, -LEADING);
                }
                content.endText();
                // Moves past all the text lines and the QR height; in the 272 pt example, y
                // becomes 272 − 18 − 132 − 110 = 12, so the QR's bottom edge lies just above the
                // lower margin.
                y -= lines.size() * LEADING + QR_SIZE;
                if (qrImage != null) {
                    PDImageXObject image = LosslessFactory.createFromImage(document, qrImage);
                    content.drawImage(image, (WIDTH - QR_SIZE) / 2, y, QR_SIZE, QR_SIZE);
                }
            }
            // createTempFile keeps names unique in the folder, for example TK_PIN_<random>.pdf, so
            // earlier tickets are never overwritten.
            File file = File.createTempFile(prefijo + "_" + servicio + "_", ".pdf", dir);
            document.save(file);
            return file;
        } catch (IOException ex) {
            // Write failures reach the caller unchecked, so the method signature stays free of
            // IOException.
            throw new UncheckedIOException(ex);
        }
    }

    /** Texto largo en renglones de COLUMNS caracteres; los vacíos no se imprimen. */
    private static void add(List<String> lines, String text) {
        // Skipped text adds no lines, so it also adds no height to the page.
        if (text == null || text.isEmpty()) {
            return;
        }
        // Each newline-separated part is cut into 40-character pieces; for example, a 95-character
        // part gives 40, 40 and 15, and an empty part between two newlines gives none.
        for (String part : text.split("\n")) {
            for (int i = 0; i < part.length(); i += COLUMNS) {
                lines.add(part.substring(i, Math.min(part.length(), i + COLUMNS)));
            }
        }
    }
}
