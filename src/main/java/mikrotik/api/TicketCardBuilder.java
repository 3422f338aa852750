package mikrotik.api;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import mikrotik.api.internet.InternetFacade;
import mikrotik.api.internet.InternetService;

/**
 * Generador de fichas WiFi como imágenes en memoria, con el QR de acceso al portal.
 */
final class TicketCardBuilder {

    private static final Logger logger = LogManager.getLogger(TicketCardBuilder.class);

    /** Clase estática no instanciable. */
    private TicketCardBuilder() {
    }

    /**
     * Construye una imagen por ficha. Las fichas cuya imagen no se puede armar se omiten.
     *
     * @param service        servicio para consultar el estado del hotspot (URL de login).
     * @param data           filas con {@code nombre}, {@code password} y
     *                       {@code perfil} (una por ficha a generar).
     * @param batchNumber    valor que se pasa al renderizador de la ficha.
     * @param saveBatchJpg   opción que se pasa al renderizador de la ficha.
     * @return lista de imágenes de las fichas.
     */
    static List<BufferedImage> buildTicketImages(final InternetService service,
                                                 final List<Map<String, Object>> data,
                                                 final double batchNumber,
                                                 final boolean saveBatchJpg) {
        final List<BufferedImage> images = new ArrayList<>();

        // This default is kept when getStatus, getString or normalizeBaseUrl throws. In that case
        // every QR code in the batch points at it.
        String baseUrl = "http://10.5.50.1";
        try {
            final java.util.Map<String, Object> status = service.getStatus();
            final String fetched = InternetFacade.getString(status, "hotspotLoginUrl");
            baseUrl = TicketGenerator.normalizeBaseUrl(fetched);
        } catch (Exception e) {
            logger.warn("No se pudo obtener la URL del portal: {}", e.getMessage());
        }

        // One renderer serves the whole batch and is shared by every ficha.
        final mikrotik.api.voucher.VoucherRenderer renderer = new mikrotik.api.voucher.VoucherRenderer("template_ficha.png");

        for (final Map<String, Object> item : data) {
            final String user = InternetFacade.getString(item, "nombre");
            final String pass = InternetFacade.getString(item, "password");
            final String profile = InternetFacade.getString(item, "perfil");

            // A failing item is only logged and skipped. The result can then be shorter than data,
            // and its positions stop matching the input rows.
            try {
                final String loginUrl = TicketGenerator.buildLoginUrl(baseUrl, user, pass);
                final BufferedImage qr = mikrotik.api.qrcode.QrImageGenerator.generate(loginUrl);
                // batchNumber is narrowed to float, which keeps only about 7 significant digits.
                // Above 16,777,216 not every whole number can be represented.
                final BufferedImage card = renderer.renderImage(qr, user, pass, profile, (float) batchNumber, saveBatchJpg);
                images.add(card);
            } catch (Exception e) {
                logger.warn("No se pudo armar imagen de ficha {}: {}", user, e.getMessage());
            }
        }

        return images;
    }
}
