/*
 * Checks that ProductImagePanel loads the image named after a product id from the image directory,
 * scaled to the requested width, and shows a placeholder when no file exists. user.home points to
 * an empty temporary folder during the tests, so the image directory holds only what the test
 * writes.
 */
package telrotia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import api.AppUtils;

/** La imagen del producto se busca como <id>.png en la carpeta de imágenes. */
class ProductImagePanelTest {

    /**
     * The home before the tests, put back in restaurarHome.
     */
    private static String homeOriginal;

    @BeforeAll
    static void homeVacio() throws Exception {
        homeOriginal = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("imagenes-home").toString());
    }

    @AfterAll
    static void restaurarHome() {
        System.setProperty("user.home", homeOriginal);
    }

    @Test
    void muestraLaImagenDelIdOElMarcadorEnBlanco() throws Exception {
        // getImageDirectory is read after user.home changed, so the image lands in the temporary
        // folder.
        File archivo = new File(AppUtils.getImageDirectory() + "7.png");
        archivo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB), "png", archivo);

        ProductImagePanel panel = new ProductImagePanel(new ImageIcon(), 150);
        panel.loadImageById(7, 150, "");
        // The 300 by 200 image scaled to width 150 keeps its 3:2 ratio, so its height is 100.
        assertEquals(150, panel.getIcon().getIconWidth());
        assertEquals(100, panel.getIcon().getIconHeight());

        // No 8.png exists, so the placeholder is 150 high instead of the 100 of the scaled image.
        panel.loadImageById(8, 150, "");
        assertEquals(150, panel.getIcon().getIconHeight());
    }
}
