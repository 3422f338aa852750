/*
 * Loads an image file once and produces resized copies of it. The constructor reads the file with
 * ImageIO, falls back to the AWT Toolkit, and keeps the result in image. resize and
 * resizeWithQuality then pick an imgscalr method by quality name, or use resizeToFit, which
 * computes the target dimensions itself and redraws through resample. When no image was loaded,
 * both resize methods return null.
 */
package telrotia;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.imgscalr.Scalr;

import api.AppUtils;

public class ImageScaler {

    private String path;
    /**
     * Target side length of the last resize call; scaleDimension and scaleOtherDimension read it,
     * so it must be set before they run.
     */
    private int size;
    private BufferedImage image;
    /**
     * Quality name used by resize; the constructor sets it to DEFAULT.
     */
    private String quality;

    /**
     * Método constructor de la clase, recibe la ruta de la imagen.
     */
    public ImageScaler(String path) {
        try {
            this.path = path;
            this.quality = "DEFAULT";
            // readImage returns null instead of throwing when neither loader succeeds, so an
            // unreadable file leaves image null.
            image = readImage(new File(path));
            if (image == null) {
                java.util.logging.Logger.getLogger(ImageScaler.class.getName()).log(Level.WARNING, "No se pudo cargar la imagen: {0}", path);
            }
        } catch (RuntimeException ex) {
            java.util.logging.Logger.getLogger(ImageScaler.class.getName()).log(Level.SEVERE, path, ex);
        }
    }

    private static BufferedImage readImage(File f) {
        // Intento principal con ImageIO
        try {
            // ImageIO.read returns null when no registered reader handles the format, and that
            // case also falls through to the Toolkit path.
            BufferedImage img = ImageIO.read(f);
            if (img != null) {
                return img;
            }
        } catch (IOException | IndexOutOfBoundsException ex) {
            // seguimos al fallback
        }
        // Fallback: Toolkit + MediaTracker + redraw para BufferedImage seguro
        return loadWithToolkit(f);
    }

    private static BufferedImage loadWithToolkit(File f) {
        String path = f.getAbsolutePath();
        // Toolkit images load asynchronously, so the MediaTracker below waits for completion
        // before width and height can be read.
        Image awt = Toolkit.getDefaultToolkit().getImage(path);
        MediaTracker mt = new MediaTracker(new JLabel());
        try {
            mt.addImage(awt, 0);
            mt.waitForID(0, 10000); // espera hasta 10s
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so callers still see it, and treats the image as
            // unreadable.
            Thread.currentThread().interrupt();
            return null;
        }
        if (mt.isErrorID(0)) {
            return null;
        }
        int w = awt.getWidth(null), h = awt.getHeight(null);
        if (w <= 0 || h <= 0) {
            return null;
        }

        // Drawing onto an ARGB buffer turns the Toolkit image into a BufferedImage that the
        // scaling code can use, keeping any transparency.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        try {
            g.drawImage(awt, 0, 0, null);
        } finally {
            g.dispose();
        }
        return bi;
    }

    public final BufferedImage resizeWithQuality(int size, String quality) {
        this.size = size;

        if (this.image == null) {
            return null;
        }

        int width = image.getWidth();
        int height = image.getHeight();

        // Only images under 1000 px on both sides are scaled; larger ones are opened with the
        // system viewer when the file exists, and null is returned.
        if (width < 1000 && height < 1000 && this.image != null) {

            // HIGH and LOW match ignoring case, DEFAULT matches only in exact case, and any other
            // name uses BALANCED. Each imgscalr call fits the image inside a size-by-size box and
            // keeps its aspect ratio.
            if (quality.equalsIgnoreCase("HIGH")) {
                return Scalr.resize(image, Scalr.Method.ULTRA_QUALITY, size);
            } else if (quality.equalsIgnoreCase("LOW")) {
                return Scalr.resize(image, Scalr.Method.SPEED, size);
            } else if (quality.equals("DEFAULT")) {
                return resizeToFit(size);
            } else {
                return Scalr.resize(image, Scalr.Method.BALANCED, size);
            }
        } else {
            // Imagen de 1000 px o más: no se escala aquí
            if (AppUtils.fileExists(path)) {
                AppUtils.openFile(path);
            }
            return null;
        }
    }

    public final BufferedImage resize(int size) {
        this.size = size;

        if (this.image != null) {
            if (this.quality.equalsIgnoreCase("HIGH")) {
                return Scalr.resize(image, Scalr.Method.ULTRA_QUALITY, size);
            } else if (this.quality.equalsIgnoreCase("LOW")) {
                return Scalr.resize(image, Scalr.Method.SPEED, size);
            } else if (this.quality.equals("DEFAULT")) {
                return resizeToFit(size);
            } else {
                return Scalr.resize(image, Scalr.Method.BALANCED, size);
            }
        }
        return null;
    }

    private BufferedImage resizeToFit(int size) {
        this.size = size;

        int width = image.getWidth();
        int height = image.getHeight();

        // If either side already equals size, the original image is returned unchanged.
        if (width == size || height == size) {
            return image;
        }

        // The longer side becomes size and the other side keeps the ratio: 800x400 with size 200
        // gives 200x100, and 300x600 gives 100x200.
        if (width > height) {
            return resample(image, size, scaleOtherDimension(width, height));
        } else {
            return resample(image, scaleDimension(width, height), size);
        }
    }

    private static BufferedImage resample(BufferedImage image, int width, int height) {
        // Validación del parámetro de entrada
        if (image == null) {
            throw new IllegalArgumentException("La imagen original no puede ser nula");
        }

        // A BufferedImage cannot be created with TYPE_CUSTOM, so such images are redrawn as ARGB.
        int imageType = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
        BufferedImage scaledImage = new BufferedImage(width, height, imageType);
        Graphics2D g2d = scaledImage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        try {
            g2d.drawImage(image, 0, 0, width, height, null);
        } finally {
            g2d.dispose();
        }

        return scaledImage;
    }

    private int scaleDimension(int w, int h) {
        // Computes size * w / h, truncated; for example size 200 with 300x600 gives 100.
        return (int) ((size * Float.parseFloat("" + w)) / Float.parseFloat("" + h));
    }

    private int scaleOtherDimension(int w, int h) {
        // Computes size / (w / h), truncated; for example size 200 with 800x400 gives 100.
        return (int) (size / (Float.parseFloat("" + w) / Float.parseFloat("" + h)));
    }

    public static ImageIcon scaleIcon(final ImageIcon icon, final int size) {
        Image iconImage = icon.getImage();

        // Si la imagen ya tiene el ancho y alto definidos, no redimensionar
        if (iconImage.getWidth(null) == 150 && iconImage.getHeight(null) == 150) {
            return icon;
        }

        // Escalar la imagen al tamaño fijo
        Image scaledImage = iconImage.getScaledInstance(150, 150, java.awt.Image.SCALE_SMOOTH);
        return new ImageIcon(scaledImage);
    }
}
