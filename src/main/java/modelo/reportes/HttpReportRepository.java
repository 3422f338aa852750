/*
 * Sends report queries as JSON POST requests to a report server and turns the replies into report
 * objects. Each repository method builds a request body and passes it to postJson with an endpoint
 * name under /api/reportes/. postJson serializes the body with Gson, sends it through one shared
 * client, and turns every failure into an ErrorReporte that carries a category and a status code,
 * where 0 means no HTTP response arrived. The shared client limits how long connecting may take,
 * and each request also carries this instance's overall timeout.
 */
package modelo.reportes;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class HttpReportRepository implements ReportRepository {

    /**
     * Shared by every instance; its 10-second limit covers only opening the connection, separate
     * from the per-request timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private final String baseUrl;
    private final Duration timeout;
    private final Gson gson = new Gson();

    public HttpReportRepository(String baseUrl) {
        this(baseUrl, Duration.ofSeconds(45));
    }

    private HttpReportRepository(String baseUrl, Duration timeout) {
        this.baseUrl = Objects.requireNonNull(baseUrl).replaceAll("/+$", "");
        this.timeout = Objects.requireNonNull(timeout);
        // The timeout must be strictly positive; the public constructor always passes 45 seconds.
        if (timeout.isNegative() || timeout.isZero()) {
            throw new IllegalArgumentException("Tiempo de espera inválido");
        }
    }

    @Override
    public ReporteTabla fetchTable(ReportesSql.ReporteTipo reporte, FiltroReporte filtro, int ventaId) {
        return postJson("tabla", ReportesSolicitud.desde(reporte, filtro, ventaId), ReporteTabla.class);
    }

    @Override
    public Set<String> fetchCatalog() {
        // Expects a JSON array of strings; Set.copyOf gives an unmodifiable set, merges duplicate
        // codes, and throws NullPointerException on a null element.
        return Set.copyOf(Arrays.asList(postJson("catalogo/codigos", Map.of(), String[].class)));
    }

    @Override
    public PaginaReporte fetchPage(ReportesSql.ReporteTipo reporte,
                                   FiltroReporte filtro,
                                   int cursor,
                                   int limite) {
        // The request inside the page body always carries ventaId 0, and the cursor and limit
        // travel beside it.
        return postJson("pagina",
                new ReportesSolicitudPagina(ReportesSolicitud.desde(reporte, filtro, 0), cursor, limite),
                PaginaReporte.class);
    }

    <T> T postJson(String endpoint, Object body, Class<T> tipo) {
        // URI.create runs before the try, so a base URL that does not form a valid URI throws
        // IllegalArgumentException instead of ErrorReporte.
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/api/reportes/" + endpoint))
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
        try {
            HttpResponse<String> respuesta = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 is a failure, including other 2xx codes; 401 and 403
            // become PERMISO and all other codes become HTTP.
            if (respuesta.statusCode() != 200) {
                ErrorReporte.TipoErrorReporte tipoError = respuesta.statusCode() == 401 || respuesta.statusCode() == 403
                        ? ErrorReporte.TipoErrorReporte.PERMISO : ErrorReporte.TipoErrorReporte.HTTP;
                throw new ErrorReporte(tipoError, respuesta.statusCode(),
                        "No se pudo cargar el reporte (HTTP " + respuesta.statusCode() + ")", null);
            }
            try {
                T valor = gson.fromJson(respuesta.body(), tipo);
                // Gson returns null for an empty body, so this check keeps callers from ever
                // receiving null.
                if (valor == null) {
                    throw new IllegalArgumentException("Respuesta vacía");
                }
                return valor;
            } catch (RuntimeException e) {
                throw new ErrorReporte(ErrorReporte.TipoErrorReporte.RESPUESTA_INVALIDA, 200,
                        "Respuesta de reporte inválida", e);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so code further up
            // can still see it.
            Thread.currentThread().interrupt();
            throw new ErrorReporte(ErrorReporte.TipoErrorReporte.INTERRUMPIDA, 0, "Consulta interrumpida", e);
        } catch (HttpTimeoutException e) {
            throw new ErrorReporte(ErrorReporte.TipoErrorReporte.TIEMPO_AGOTADO, 0,
                    "Tiempo de espera agotado al consultar el reporte", e);
        } catch (IOException e) {
            throw new ErrorReporte(ErrorReporte.TipoErrorReporte.SERVIDOR_NO_DISPONIBLE, 0,
                    "Servidor de reportes no disponible", e);
        }
    }
}
