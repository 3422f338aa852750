package vista.venta_productos.imagenes;

import api.AppUtils;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class ThumbnailGenerator {

    static {
        // Image folders with size data; built here but not used further.
        Object[][] sources = {{110872, 1849, 1847, "D:\\images\\storeone"},
                {16231, 143, 200, "D:\\images\\storetwo"}, {16693, 1300, 1000, "D:\\images\\STORETHREE"},
                {12734, 667, 1000, "D:\\images\\STORETHREE"}, {10500, 667, 1000, "D:\\images\\STORETHREE"},
                {2767, 195, 259, "D:\\images\\storefour.example"},
                {3095, 240, 320, "D:\\images\\storefour.example"},
                {52479, 1500, 1500, "D:\\images\\storefour.example"},
                {52446, 1500, 1500, "D:\\images\\storefour.example"}};
    }

    /**
     * Writes a 150x150 PNG thumbnail with a faint overlay image drawn on top unless skipWatermark
     * is true. Does nothing when
     * the input file is missing or the output file already exists, so an existing thumbnail is
     * never overwritten.
     */
    public static void createThumbnail(String inputFileName, String outputFileName, boolean skipWatermark){
        File imgFile = new File(inputFileName);
        try {
            if (imgFile.exists() && !AppUtils.fileExists(outputFileName)) {

                BufferedImage inputImage = ImageIO.read(imgFile);
                BufferedImage thumbnail = AppUtils.scaleImage(inputImage, 150);

                    BufferedImage img = AppUtils.loadImage("isypos_150x150.png");
                    // A new ARGB canvas starts fully transparent, so any area the scaled image
                    // does not cover stays transparent in the PNG.
                    BufferedImage ret = new BufferedImage(150, 150, BufferedImage.TYPE_INT_ARGB);
                    Graphics g = ret.getGraphics();
                    g.drawImage(thumbnail, 0, 0, null);

                    if (!skipWatermark) {
                    ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.10f));
                    // The overlay is blended at 10% opacity because the SRC_OVER composite was set
                    // just before this draw.
                    g.drawImage(img, 0, 0, null);
                    }
                    g.dispose();
                    ImageIO.write(ret, "png", new File(outputFileName));
            }
        } catch(IOException | IllegalArgumentException | NullPointerException e){
            // IO, argument and null-pointer failures are only logged, and the caller gets no
            // signal that no file was written.
            Logger.getLogger(ThumbnailGenerator.class.getName()).log(Level.SEVERE, null, e);
        }
    }

}
