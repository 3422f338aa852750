/*
 * Builds and runs the one embedded Javalin server. start creates it with a Gson mapper that writes
 * LocalDate as ISO text. It then registers exception handlers that turn failures into a JSON body
 * of status and message, and registers each controller's routes with a new service instance plus
 * an image route. Only after all that does it start listening. The server is stored in a volatile
 * static only after it starts, so isRunning and port see either no server or a listening one, and
 * the synchronized start cannot create two.
 */
package javalin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.HttpResponseException;
import io.javalin.json.JavalinGson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

import api.AppSetting;
import api.AppUtils;
import conexion.DatabaseConnectionManager;
import javalin.controller.CajaController;
import javalin.controller.ClienteController;
import javalin.controller.CompraController;
import javalin.controller.ConfiguracionController;
import javalin.controller.CotizacionController;
import javalin.controller.EmpleadoController;
import javalin.controller.InternetController;
import javalin.controller.MedicoController;
import javalin.controller.MonederoController;
import javalin.controller.ProductoController;
import javalin.controller.ProveedorController;
import javalin.controller.ReportesController;
import javalin.controller.ShareController;
import javalin.controller.SucursalController;
import javalin.controller.TicketController;
import javalin.controller.TraspasoController;
import javalin.controller.VentaController;
import javalin.controller.VentaOnlineController;
import javalin.controller.ZonaController;
import javalin.error.NotFoundException;
import javalin.service.CajaService;
import javalin.service.ClienteService;
import javalin.service.EntityRepository;
import javalin.service.InvoiceService;
import javalin.service.PointsConfig;
import javalin.service.ProductoService;
import javalin.service.PurchaseService;
import javalin.service.QuotationReportService;
import javalin.service.RawQueryRunner;
import javalin.service.ReportesService;
import javalin.service.ReportesVentaService;
import javalin.service.RutaZonaService;
import javalin.service.SessionAuthService;
import javalin.service.SupplierService;
import javalin.service.TicketImportService;
import javalin.service.TraspasoService;
import javalin.service.VentaOnlineService;
import javalin.service.VentaPagosService;
import javalin.service.VentaService;
import javalin.service.ZonaService;
import mikrotik.api.internet.InternetFacade;
import modelo.reportes.ConnectionSource;
import modelo.reportes.ReporteRepositorioSql;
import modelo.sucursal.Sucursal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servidor REST (Javalin) del equipo SERVIDOR: cajas adicionales, teléfonos, otras sucursales y
 * archivos compartidos. Escucha en todas las interfaces, en el puerto de URL_SERVIDOR (8080 si
 * no lo indica).
 */
public final class ApiServer {

    private static final Logger log = LoggerFactory.getLogger(ApiServer.class);

    /**
     * Volatile so that isRunning and port, which take no lock, see the server that start stored on
     * another thread.
     */
    private static volatile Javalin app;

    private ApiServer() {
    }

    /** Arranca el servidor; una segunda llamada no hace nada. */
    public static synchronized void start() {
        if (app != null) {
            return;
        }
        Javalin server = Javalin.create(config -> {
            config.showJavalinBanner = false;
            config.jsonMapper(new JavalinGson(gson(), false));
            // Catálogos de ferretería y subidas de archivos superan el límite de 1 MB.
            config.http.maxRequestSize = 64L * 1024 * 1024;
        });
        // Handlers and routes are all in place before start, so the first request already finds
        // its route and error mapping.
        registerErrors(server);
        registerRoutes(server);
        // If this throws, for example because the port is taken, app stays null, isRunning reports
        // false and a later call to start tries again.
        server.start(configuredPort());
        app = server;
        log.info("Servidor API escuchando en el puerto {}", server.port());
    }

    public static boolean isRunning() {
        return app != null;
    }

    /** Puerto en uso, o el configurado si el servidor no corre. */
    public static int port() {
        // Read once into a local so the null check and the port() call use the same reference.
        Javalin server = app;
        return server != null ? server.port() : configuredPort();
    }

    private static int configuredPort() {
        return Sucursal.portFromUrl(AppSetting.URL_SERVIDOR.getValue());
    }

    /** Gson con LocalDate en ISO (los filtros de reportes llevan fechas). */
    private static Gson gson() {
        return new GsonBuilder().registerTypeAdapter(LocalDate.class, new TypeAdapter<LocalDate>() {
            @Override
            public void write(JsonWriter out, LocalDate value) throws IOException {
                if (value == null) out.nullValue();
                else out.value(value.toString());
            }

            @Override
            public LocalDate read(JsonReader in) throws IOException {
                // An explicit JSON null gives a null LocalDate; any other value must be a
                // yyyy-MM-dd string for LocalDate.parse.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                return LocalDate.parse(in.nextString());
            }
        }).create();
    }

    private static void registerErrors(Javalin server) {
        // Javalin uses the handler registered for the closest class in the thrown exception's
        // hierarchy, so the Exception handler at the end only takes what the more specific ones do
        // not match.
        server.exception(NotFoundException.class, (e, ctx) -> error(ctx, 404, e));
        // NumberFormatException es IllegalArgumentException: ids no numéricos dan 400.
        server.exception(IllegalArgumentException.class, (e, ctx) -> error(ctx, 400, e));
        // Un cuerpo que no es JSON válido también es error del cliente.
        server.exception(JsonParseException.class, (e, ctx) -> error(ctx, 400, e));
        // IllegalStateException marks an operation the current data does not allow; it answers 409
        // and is logged as a warning.
        server.exception(IllegalStateException.class, (e, ctx) -> {
            log.warn("Operación rechazada: {}", e.getMessage(), e);
            error(ctx, 409, e);
        });
        // Keeps whatever status the exception carries instead of forcing one.
        server.exception(HttpResponseException.class, (e, ctx) -> error(ctx, e.getStatus(), e));
        // Anything else is a 500, logged with the request method and path so the failing route can
        // be found.
        server.exception(Exception.class, (e, ctx) -> {
            log.error("Error en {} {}", ctx.method(), ctx.path(), e);
            error(ctx, 500, e);
        });
    }

    /**
     * LinkedHashMap keeps status before message in the JSON, e.g. {"status":404,"message":...}.
     * ApiClient reads this "message" field to build its IllegalStateException.
     */
    private static void error(Context ctx, int status, Exception e) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status);
        // An exception without a message falls back to its class name, e.g.
        // "NullPointerException".
        body.put("message", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        ctx.status(status).json(body);
    }

    private static void registerRoutes(Javalin server) {
        // The lambda asks the connection manager for a connection on every call rather than
        // holding a single one.
        ConnectionSource connections = () -> DatabaseConnectionManager.getInstance().getConnection();
        CajaController.registerCajas(server, new CajaService());
        ClienteController.registerClientes(server, new ClienteService());
        CompraController.registerCompras(server, new PurchaseService());
        ConfiguracionController.registerConfiguracion(server);
        CotizacionController.registerCotizaciones(server, new QuotationReportService());
        ReportesController.registerReportes(server, new ReportesService());
        ReportesController.registerReportesConsultas(server, new ReporteRepositorioSql(connections));
        ReportesController.registerDashboard(server, connections);
        ReportesController.registerVentas(server, new ReportesVentaService());
        ReportesController.registerFacturacion(server, new InvoiceService());
        ShareController.registerRoutes(server);
        TicketController.registerTicketRoutes(server, new TicketImportService());
        TraspasoController.registerTraspasoRoutes(server, new TraspasoService());
        VentaController.registerVentaRoutes(server, new VentaService(), new VentaPagosService());
        VentaOnlineController.registerVentaOnlineRoutes(server, new VentaOnlineService());
        ZonaController.registerZonaRoutes(server, new ZonaService(), new RutaZonaService());
        ProductoController.registerProductos(server, new ProductoService());
        EmpleadoController.registerEmpleados(server, new SessionAuthService());
        ProveedorController.registerProveedores(server, new SupplierService());
        MedicoController.registerMedicos(server, new EntityRepository());
        MonederoController.registerMonedero(server, new PointsConfig(), new RawQueryRunner());
        SucursalController.registerSucursales(server);
        // La fachada resuelve el servicio local de Internet al primer uso, no al arrancar.
        InternetController.registerInternet(server, new InternetFacade());
        // Imágenes de productos por nombre de archivo (p. ej. /images/42.png).
        server.get("/images/{file}", ctx -> {
            // Only the last name element of the path parameter is kept, so the file is looked up
            // directly inside the image directory.
            File image = new File(String.valueOf(AppUtils.getImageDirectory()), new File(ctx.pathParam("file")).getName());
            // A missing name or a directory becomes a 404 through the NotFoundException handler.
            if (!image.isFile()) {
                throw new NotFoundException("Imagen", ctx.pathParam("file"));
            }
            // probeContentType can return null when the type is unknown; the route then answers
            // application/octet-stream.
            String type = Files.probeContentType(image.toPath());
            ctx.contentType(type != null ? type : "application/octet-stream");
            // The whole image is read into memory and sent as the response body.
            ctx.result(Files.readAllBytes(image.toPath()));
        });
    }
}
