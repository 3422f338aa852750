package telrotia;

import api.AppUtils;
import modelo.producto.Producto;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Product picture from the image folder (file {@code <id>.png}), scaled to the requested size, with
 * an optional caption drawn over its bottom edge. A product without a picture shows the
 * placeholder (a blank square when the placeholder image itself is missing), captioned too.
 */
public final class ProductImagePanel extends JLabel {

    private final Icon placeholder;

    public ProductImagePanel(Icon placeholder, int size) {
        super();
        // A placeholder with no width is replaced by a transparent size by size square, so the
        // label keeps its space.
        this.placeholder = placeholder != null && placeholder.getIconWidth() > 0
                ? placeholder : new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
        super.setHorizontalAlignment(SwingConstants.CENTER);
        super.setIcon(this.placeholder);
    }

    public ProductImagePanel(Image placeholder, int size) {
        this(placeholder == null ? null : new ImageIcon(placeholder), size);
    }

    /** The picture file of a product id, whether it exists or not. */
    static File imageFile(int id) {
        // Joined without a separator, so getImageDirectory must end with one. Id 42 gives
        // <dir>42.png.
        return new File(AppUtils.getImageDirectory() + id + ".png");
    }

    public void loadImage(Producto producto, int size, String caption) {
        loadImage(producto, size, caption, 1.0f);
    }

    /** A null product shows the placeholder. scale enlarges the caption font when above 1. */
    public void loadImage(Producto producto, int size, String caption, float scale) {
        display(producto == null ? null : imageFile(producto.getId()), size, caption, scale);
    }

    public void loadImageById(int id, int size, String caption) {
        display(imageFile(id), size, caption, 1.0f);
    }

    private void display(File file, int size, String caption, float scale) {
        // A missing file, or one that ImageScaler returns null for, falls back to the placeholder
        // image.
        Image picture = file != null && file.isFile() ? new ImageScaler(file.getPath()).resize(size) : null;
        if (picture == null && placeholder instanceof ImageIcon) {
            picture = ((ImageIcon) placeholder).getImage();
        }
        // Reached only when the placeholder is an Icon but not an ImageIcon. It is shown as is,
        // without the caption.
        if (picture == null) {
            super.setIcon(placeholder);
            return;
        }
        if (caption != null && !caption.isEmpty()) {
            // The caption goes onto a size by size canvas, both for product pictures and for the
            // placeholder image.
            picture = new ImageTextOverlay(size, size).overlayTextScaled(picture, caption, scale);
        }
        super.setIcon(new ImageIcon(picture));
    }
}
