package api;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modelo.producto.Producto;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Último recurso para la imagen de un producto: busca la descripción en el buscador de imágenes y
 * guarda el primer resultado que se pueda descargar con ProductImageDownloader.
 * <p>
 * La dirección del buscador se toma de la propiedad del sistema {@code isypos.imageSearchUrl}
 * (se le añade el texto buscado, codificado). De la página de resultados se leen las direcciones
 * de las imágenes en la forma {@code murl&quot;:&quot;<url>&quot;}.
 */
public final class BingImageDownloader {

    private static final Logger LOGGER = LogManager.getLogger(BingImageDownloader.class);
    /**
     * Non-greedy, so each URL ends at the first closing &quot; after it rather than at the last
     * one on the page. Only http and https addresses match.
     */
    private static final Pattern IMAGE_URL = Pattern.compile("murl&quot;:&quot;(https?://.+?)&quot;");
    private static final int MAX_TRIES = 3;

    private BingImageDownloader() {
    }

    public static boolean downloadImage(Producto producto) {
        // A missing or blank description returns false before any request is made.
        if (producto == null || producto.getDescripcion() == null || producto.getDescripcion().isBlank()) {
            return false;
        }
        // The property replaces only the base URL. The encoded, trimmed description is always
        // appended to it.
        String searchUrl = System.getProperty("isypos.imageSearchUrl", "https://www.bing.com/images/search?q=")
                + URLEncoder.encode(producto.getDescripcion().trim(), StandardCharsets.UTF_8);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(searchUrl).openConnection();
            connection.setRequestProperty(AppStrings.USER_AGENT_HEADER, AppStrings.USER_AGENT_VALUE);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            String page;
            try (InputStream in = connection.getInputStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                // Disconnects even when reading the page throws.
                connection.disconnect();
            }
            Matcher matcher = IMAGE_URL.matcher(page);
            // Tries at most MAX_TRIES matches in page order. A failed save moves on to the next
            // match, and fewer matches end the loop early.
            for (int tries = 0; tries < MAX_TRIES && matcher.find(); tries++) {
                if (ProductImageDownloader.saveProductImage(matcher.group(1), producto, true)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // Timeouts and HTTP error statuses reach this point as IOException. They are logged
            // and the method returns false.
            LOGGER.warn("Búsqueda de imagen fallida para {}: {}", producto.getId(), e.getMessage());
        }
        return false;
    }

    public static boolean downloadFor(Producto producto) {
        return downloadImage(producto);
    }
}
