/*
 * Turns text into a 130 by 130 QR code with QRGen, writes it to a byte stream and decodes those
 * bytes with ImageIO into a BufferedImage.
 */
package mikrotik.api.qrcode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;
import net.glxn.qrgen.javase.QRCode;

public final class QrImageGenerator {

    /**
     * Lombok's SneakyThrows lets an IOException from ImageIO.read escape unchecked.
     */
    @SneakyThrows
    public static BufferedImage generate(String text) {
        ByteArrayOutputStream stream = QRCode.from(text).withSize(130, 130).stream();
        var input = new ByteArrayInputStream(stream.toByteArray());
        return ImageIO.read(input);
    }
}
