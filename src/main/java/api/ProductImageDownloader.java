package api;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import modelo.producto.Producto;

/**
 * Downloads product images, scales them to 150 pixels, overlays a translucent watermark and stores
 * the result as PNG files in the image directory.
 */
public class ProductImageDownloader {

    /**
     * Writes the watermarked thumbnail as the image directory plus the product id plus ".png".
     * When AppUtils.saveFullImages is set, it also writes the unmodified original under "full/"
     * named by barcode. Returns true only after the thumbnail is written. An existing thumbnail, a
     * failed download or resize, or an I/O error all give false.
     */
    public static boolean saveProductImage(String imageUrl, Producto product, boolean downloadRealImage) {

        // Only strings starting with "http" pass this check, so data:image URLs that downloadImage
        // can decode are rejected here. saveImageForCode does not apply this filter.
        if (imageUrl == null || imageUrl.isEmpty() || imageUrl.startsWith("http") == false) {
            return false;
        }

        try {

            String imageDirectoryPath = AppUtils.getImageDirectory();

            String id = String.valueOf(product.getId());
            // The id is appended directly to the directory string, so that string must end with a
            // path separator for the file to land inside the directory.
            String outputFile = imageDirectoryPath + id + ".png";

            if (imageUrl == null || imageUrl.isEmpty()) {
                return false;
            }

            // Open a connection to the URL
            URL url = new URL(imageUrl);
            String userAgent = AppStrings.USER_AGENT_VALUE;

            URLConnection connection = null;
            connection = url.openConnection();
            connection.setRequestProperty(AppStrings.USER_AGENT_HEADER, userAgent);

            // An existing thumbnail is never overwritten. This returns false, the same value as a
            // failure, so callers cannot tell "already saved" from "not saved".
            if (AppUtils.fileExists(outputFile)) {
                return false;
            }

            AppUtils.ensureImageDirectory();

            // Obtiene la imagen del producto
            BufferedImage originalImage = downloadImage(imageUrl);
            if (originalImage == null) {
                return false;
            }

            BufferedImage resizedImage = AppUtils.resizeImage(originalImage, 150);
            if (resizedImage == null) {
                return false;
            }

            BufferedImage watermarkImage = AppUtils.loadResourceImage("isypos_150x150.png");
            // The canvas is fixed at 150x150 and drawn from the top-left corner. Any part of the
            // resized image beyond 150 pixels is cropped, and any uncovered area stays
            // transparent.
            BufferedImage combinedImage = new BufferedImage(150, 150, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D) combinedImage.getGraphics();

            g2d.drawImage(resizedImage, 0, 0, null);

            float alpha = 0.6f; // 60% de opacidad para la marca de agua
            // With SRC_OVER at alpha 0.6, an opaque watermark pixel contributes 60% and the
            // thumbnail beneath keeps 40%.
            AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
            g2d.setComposite(ac);

            // The watermark must be drawn after the product image so it ends up on top. It is
            // drawn unscaled at its own size from the corner.
            g2d.drawImage(watermarkImage, 0, 0, null);
            g2d.dispose();

            ImageIO.write(combinedImage, "png", new File(outputFile));

            // The full-size copy has no resize or watermark and is keyed by barcode rather than
            // id. Products sharing a barcode share one file, and the first one written is kept.
            if (AppUtils.saveFullImages == true) {

                if (AppUtils.fileExists(AppUtils.getImageDirectory() + "full") == false) {
                    AppUtils.createDirectory(AppUtils.getImageDirectory() + "full");
                }

                String codigo_barras = product.getCodigoBarras();
                outputFile = AppUtils.getImageDirectory() + "full/" + codigo_barras + ".png";
                if (AppUtils.fileExists(outputFile) == false) {
                    ImageIO.write(originalImage, "png", new File(outputFile));
                }
            }

            return true;

        } catch (MalformedURLException e) {

            // MalformedURLException and IIOException both extend IOException. These specific
            // catches must stay ahead of the general IOException one, or they become unreachable.
            Logger.getLogger(ProductImageDownloader.class.getName()).log(Level.SEVERE, null, e);
            String _msg = "MalformedURLException : " + imageUrl;
            AppUtils.logError();
            return false;
        } catch (IIOException e) {
            String _msg = "IIOException : " + imageUrl;
            AppUtils.logError();
            return false;
        } catch (IOException ex) {
            String _msg = "IOException : " + imageUrl;
            AppUtils.logError();
            return false;
        }

    }

    /**
     * Runs the same thumbnail pipeline keyed by codigo, with watermark alpha 0.7 and no full-size
     * copy. Because there is no "http" check here, data:image URLs reach downloadImage.
     */
    public static boolean saveImageForCode(String imageUrl, String codigo, boolean downloadRealImage) {

        if (imageUrl == null || imageUrl.isEmpty()) {
            return false;
        }

        try {

            String imageDirectoryPath = AppUtils.getImageDirectory();

            String outputFile = imageDirectoryPath + codigo + ".png";

            if (imageUrl == null || imageUrl.isEmpty()) {
                return false;
            }

            // Existing files are left untouched and reported as false.
            if (AppUtils.fileExists(outputFile)) {
                return false;
            }

            AppUtils.ensureImageDirectory();

            BufferedImage originalImage = downloadImage(imageUrl);
            if (originalImage == null) {
                return false;
            }

            BufferedImage resizedImage = AppUtils.resizeImage(originalImage, 150);

            // Cargo la marca de agua
            BufferedImage watermarkImage = AppUtils.loadResourceImage("isypos_150x150.png");
            BufferedImage combinedImage = new BufferedImage(150, 150, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D) combinedImage.getGraphics();

            // Copio la imagen original
            g2d.drawImage(resizedImage, 0, 0, null);

            // Copio sobre la imagen, la marca de agua
            float alpha = 0.7f;
            // At alpha 0.7 an opaque watermark pixel covers 70% of the pixel below it, which is
            // stronger than the 0.6 used in saveProductImage.
            AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
            g2d.setComposite(ac);

            g2d.drawImage(watermarkImage, 0, 0, null);
            g2d.dispose();

            ImageIO.write(combinedImage, "png", new File(outputFile));

            return true;

        } catch (MalformedURLException e) {
            Logger.getLogger(ProductImageDownloader.class.getName()).log(Level.SEVERE, null, e);
            String _msg = "MalformedURLException : " + imageUrl;
            AppUtils.logError();
            return false;
        } catch (IIOException e) {
            String _msg = "IIOException : " + imageUrl;
            AppUtils.logError();
            return false;
        } catch (IOException ex) {
            String _msg = "IOException : " + imageUrl + " " + ex.getMessage();
            AppUtils.logError();
            return false;
        }

    }

    /**
     * Descarga una imagen desde una URL o base64 y la convierte en un objeto
     * BufferedImage.
     *
     * Soporta:
     * - Base64 simple: data:image/png;base64,...
     * - Base64 URL-encoded: data%3Aimage%2Fpng%3Bbase64%2C...
     * - Data URLs con caracteres URL-encoded (%2B, %3D, etc.)
     * - URLs HTTP/HTTPS
     *
     * Características: - Conexión con timeout para evitar bloqueos
     * prolongados - Manejo de errores específicos (404, host
     * desconocido, tiempo agotado) - Lectura directa del stream -
     * Headers apropiados para evitar bloqueo de servidores
     *
     * @param url URL de la imagen o data URL (base64) a descargar
     * @return BufferedImage con la imagen descargada, o null si ocurre algún
     * error
     */
    private static BufferedImage downloadImage(String url) {

        if (url == null || url.trim().isEmpty()) {
            return null;
        }

        try {

            // Detectar si es una data URL en base64
            if (url.startsWith("data:image") || url.startsWith("data%3Aimage")) {

                // Paso 1: Decodificar URL si viene URL-encoded (data%3Aimage%2F...)
                String processedUrl = url;
                // Only the fully encoded form is decoded as a whole at this point. The plain
                // "data:image" form keeps its header as is.
                if (url.startsWith("data%3Aimage")) {
                    try {
                        processedUrl = URLDecoder.decode(processedUrl, StandardCharsets.UTF_8);
                    } catch (Exception e) {
                        // Si falla la decodificación, continuamos con el valor original
                    }
                }

                // Paso 2: Extraer la parte después de la primera coma
                int base64Index = processedUrl.indexOf(',');
                // For "data:image/png;base64,iVBOR..." the header contains no comma, so the first
                // comma marks where the payload starts. Input with no comma at all returns null.
                if (base64Index == -1) {
                    return null;
                }

                String base64Data = processedUrl.substring(base64Index + 1).trim();

                // Paso 3: Decodificar caracteres URL-encoded restantes (%2B, %3D, etc.)
                if (base64Data.contains("%")) {
                    try {
                        base64Data = URLDecoder.decode(base64Data, StandardCharsets.UTF_8);
                    } catch (Exception e) {
                        // Si falla, continuamos con el valor parcialmente decodificado
                    }
                }

                // Paso 4: Remover espacios en blanco y saltos de línea
                base64Data = base64Data.replaceAll("\\s+", "");

                // Paso 5: Decodificar Base64
                // Intentar con Base64 estándar primero
                byte[] imageBytes = null;
                try {
                    // The basic decoder rejects any character outside the base64 alphabet. The
                    // MIME decoder skips such characters, so the fallback accepts payloads with
                    // stray characters.
                    imageBytes = Base64.getDecoder().decode(base64Data);
                } catch (IllegalArgumentException e) {
                    // Si falla, intentar con Mime decoder (más tolerante)
                    try {
                        imageBytes = Base64.getMimeDecoder().decode(base64Data);
                    } catch (IllegalArgumentException ex) {
                        String _msg = "Error decodificando base64 data:image: " + ex.getMessage();
                        AppUtils.logError();
                        return null;
                    }
                }

                // An empty payload such as "data:image/png;base64," decodes to zero bytes and ends
                // here with null.
                if (imageBytes == null || imageBytes.length == 0) {
                    return null;
                }

                // Paso 6: Convertir bytes a BufferedImage
                try (ByteArrayInputStream byteStream = new ByteArrayInputStream(imageBytes)) {
                    // ImageIO.read returns null when no installed reader recognises the bytes, so
                    // undecodable data yields null rather than an exception.
                    return ImageIO.read(byteStream);
                }

            } else {
                // Es una URL HTTP/HTTPS normal
                URL urlObj = new URL(url);
                URLConnection conn = null;

                conn = urlObj.openConnection();
                conn.setRequestProperty(AppStrings.USER_AGENT_HEADER, AppStrings.USER_AGENT_VALUE);
                conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

                // Tiempos de espera
                conn.setConnectTimeout(5000);   // 5 seg para conectar
                conn.setReadTimeout(10000);     // 10 seg para leer la respuesta
                conn.setDoOutput(true);

                // Usar streaming directo en vez de cargar todo en memoria
                try (InputStream is = conn.getInputStream()) {
                    // getInputStream is where the connection is actually made. For HTTP, a 404
                    // response surfaces as the FileNotFoundException caught next.
                    return ImageIO.read(is);
                } catch (FileNotFoundException fnf) {
                    // Imagen no encontrada (404)
                    Logger.getLogger(ProductImageDownloader.class.getName())
                            .log(Level.WARNING, "Error al descargar imagen: " + fnf.getMessage());
                    return null;
                } catch (UnknownHostException | SocketTimeoutException fnf) {
                    // Host desconocido o tiempo de espera agotado
                    Logger.getLogger(ProductImageDownloader.class.getName())
                            .log(Level.WARNING, "Error al descargar imagen: " + fnf.getMessage());
                    return null;
                }

            }

        } catch (IllegalArgumentException e) {
            String _msg = "IllegalArgumentException en downloadAsBufferedImage: " + e.getMessage();
            AppUtils.logError();
            return null;

        } catch (MalformedURLException e) {
            // URL mal formada
            return null;

        } catch (IOException e) {
            // Error al conectar o leer la imagen
            return null;

        } catch (Exception e) {
            // Every failure ends in null and nothing escapes this method, so both callers only
            // need a null check.
            Logger.getLogger(ProductImageDownloader.class
                    .getName()).log(Level.SEVERE, null, e);
            return null;

        }

    }

}
