/*
 * Draws a hotspot voucher by layering an advertising image over a template and writing the
 * profile, price and credentials as text on top. It then delivers the result as a PDF, a PNG file
 * or a print job. renderImage does the composing; loadTemplate finds the template in file
 * locations, then on the classpath, and otherwise draws a placeholder. export routes the image by
 * OutputFormat to PDFBox, ImageIO or ImagePrinter, saving files in a Documents/ImagenesPublicidad
 * folder in the user's home, named by timestamp.
 */
package mikrotik.api.voucher;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Composes voucher images from a template and an advertising image.
 */
public class VoucherRenderer {

    private final int dpi = 300;

    /**
     * File name that loadTemplate looks for under the templates folders and on the classpath.
     */
    private final String templateName;

    public VoucherRenderer(String templateName) {
        this.templateName = templateName;
    }

    /**
     * Composes and retrieves a bufferedImage with user and password placed
     * on top of advertising images.
     */
    public final BufferedImage renderImage(BufferedImage adImage, String username, String password, String profileName, float price, boolean isPinMode) throws IOException {
        BufferedImage base = loadTemplate();
        // Without an ad, a transparent 130x130 image is used, matching the x=130 column where the
        // text starts.
        BufferedImage ad = adImage != null ? adImage : new BufferedImage(130, 130, BufferedImage.TYPE_INT_ARGB);

        // The canvas takes the larger size of the two images in each dimension; with the 360x180
        // placeholder and a 130x130 ad it stays 360x180. Both images are drawn at the origin, so
        // the ad covers the template's top-left corner.
        final int altoImagenfinal = Math.max(base.getHeight(), ad.getHeight());
        final int anchoImagenfinal = Math.max(base.getWidth(), ad.getWidth());

        final BufferedImage voucher = new BufferedImage(anchoImagenfinal, altoImagenfinal, BufferedImage.TYPE_INT_ARGB);
        Graphics g = voucher.getGraphics();
        g.drawImage(base, 0, 0, null);
        g.drawImage(ad, 0, 0, null);

        Graphics2D g2d = (Graphics2D) g;
        g2d.setColor(Color.BLACK);
        g2d.setFont(new Font("Arial", Font.BOLD, 12));
        NumberFormat n = NumberFormat.getCurrencyInstance();

        g2d.drawString(profileName + " - " + n.format(price), 130, 25);
        
        // PIN mode draws only the password under a PIN label, and the username is not printed.
        if (isPinMode) {
            g2d.drawString("PIN : ", 130, 55);
            g2d.setFont(new Font("Arial", Font.PLAIN, 12));
            g2d.drawString(password, 160, 75);
        } else {
            g2d.drawString("USUARIO : ", 130, 45);
            g2d.drawString("CLAVE : ", 130, 75);
            g2d.setFont(new Font("Arial", Font.PLAIN, 12));
            g2d.drawString(username, 160, 60);
            g2d.drawString(password, 160, 90);
        }
        g2d.setFont(new Font("Arial", Font.BOLD, 13));
        // g and g2d are the same object, so the bold 13-point font set just above applies to this
        // footer.
        g.drawString("http://hotspot.example", 5, 130);

        g.dispose();
        return voucher;
    }

    /**
     * Renders the voucher and outputs it as a PDF, an image file or a printer job.
     */
    public final BufferedImage export(BufferedImage adImage, String username, String password, String plan, float price, OutputFormat outputFormat, boolean isPinMode) {
        try {
            BufferedImage voucher = renderImage(adImage, username, password, plan, price, isPinMode);
            // File names have one-second resolution; exports within the same second get a numeric
            // suffix so they do not overwrite each other.
            String pattern = "yyyy_MM_dd HH_mm_ss";
            String date = DateTimeFormatter.ofPattern(pattern).format(LocalDateTime.now());
            String directory = System.getProperty("user.home") + File.separator + "Documents" + File.separator + "ImagenesPublicidad";
            if (!new File(directory).exists()) new File(directory).mkdirs();

            // Printing writes no file; only the PDF and PNG branches use the timestamp and the
            // folder.
            if (outputFormat == OutputFormat.IMPRESORA) {
                ImagePrinter printer = new ImagePrinter(voucher);
                printer.printImage();
            } else if (outputFormat == OutputFormat.PDF) {
                String targetPdf = uniquePath(directory, date, ".pdf");
                try (PDDocument documento = new PDDocument()) {
                    // The page is sized in PDF points equal to the image's pixel dimensions, so
                    // each pixel maps to one point with no scaling.
                    PDPage pagina = new PDPage(new PDRectangle(voucher.getWidth(), voucher.getHeight()));
                    documento.addPage(pagina);
                    PDImageXObject imagenPdf = LosslessFactory.createFromImage(documento, voucher);
                    try (PDPageContentStream contentStream = new PDPageContentStream(documento, pagina)) {
                        contentStream.drawImage(imagenPdf, 0f, 0f, voucher.getWidth(), voucher.getHeight());
                    }
                    documento.save(targetPdf);
                }
            } else {
                File targetFile = new File(uniquePath(directory, date, ".png"));
                ImageIO.write(voucher, "PNG", targetFile);
            }
            return voucher;
        } catch (Throwable ex) {
            // Any checked exception is rethrown unchanged without being declared, so callers see
            // IOException and similar failures directly.
            throw lombok.Lombok.sneakyThrow(ex);
        }
    }

    /**
     * Returns the first free name: date.ext, then date_1.ext, date_2.ext and so on. For example,
     * with date.pdf and date_1.pdf already present it returns date_2.pdf.
     */
    private static String uniquePath(String directory, String date, String ext) {
        String base = directory + File.separator + date;
        String path = base + ext;
        for (int i = 1; new File(path).exists(); i++) {
            path = base + "_" + i + ext;
        }
        return path;
    }

    /**
     * Searches a templates folder relative to the working directory, then under user.dir, then
     * under user.home, then /templates/ on the classpath; the first file found is read. If none
     * exists, a 360x180 white rounded card with a dark outline is drawn so that rendering still
     * goes ahead.
     */
    private BufferedImage loadTemplate() throws IOException {
        java.io.File[] possible = {
                new java.io.File("templates" + File.separator + templateName),
                new java.io.File(System.getProperty("user.dir") + File.separator + "templates" + File.separator + templateName),
                new java.io.File(System.getProperty("user.home") + File.separator + "templates" + File.separator + templateName)
        };
        for (var f : possible) {
            if (f.isFile()) {
                return ImageIO.read(f);
            }
        }
        try (InputStream is = VoucherRenderer.class.getResourceAsStream("/templates/" + templateName)) {
            if (is != null) return ImageIO.read(is);
        }
        BufferedImage snap = new BufferedImage(360, 180, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = snap.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRoundRect(0, 0, 359, 179, 12, 12);
        g.setColor(new java.awt.Color(30, 41, 59));
        g.drawRoundRect(1, 1, 357, 177, 12, 12);
        g.dispose();
        return snap;
    }
}
