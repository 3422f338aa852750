/*
 * Drives LocalInternetService against a StandInRouter started in routerYCasaNuevos, then reads the
 * router's own rows back to see what each call wrote. Each test first calls connect. connect saves
 * host, port, user, password, method and TLS into the service and returns the result of
 * testConfig, so no test relies on settings left by another. The home folder, the database and the
 * router are shared by every test. For that reason the assertions find items by name, or compare
 * against row counts read from the router at that moment.
 */
package mikrotik.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import api.AppSetting;
import conexion.DatabaseConnectionManager;
import javalin.ApiServer;
import mikrotik.StandInRouter;
import mikrotik.api.internet.InternetFacade;
import mikrotik.api.internet.LocalInternetService;
import mikrotik.api.internet.RouterInternetClient;
import mikrotik.api.store.LocalDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import vista.Componentes;

/**
 * Internet vouchers (MikroTik hotspot and PPPoE) through the program's own services, against the
 * router stand-in of stubs/mikrotik started in this JVM, with a fresh home folder. These reach the
 * database layer, the REST server and the tab, so they run once those are in the build.
 */
class FichasInternetTest {

    /**
     * The hidden popup input here is true and the page has no doSubmit; portalDeAccesoEnElRouter
     * expects both to differ in the page stored on the router.
     */
    private static final String PORTAL = "<html><body><form name='sendin'>"
            + "<input type='hidden' name='popup' value='true'></form>Bienvenido</body></html>";

    private static Path home;
    private static StandInRouter router;
    private static LocalInternetService internet;

    @BeforeAll
    static void routerYCasaNuevos() throws Exception {
        // No window may open; the panel test builds its Swing table without showing it.
        System.setProperty("java.awt.headless", "true");
        home = Files.createTempDirectory("fichas");
        System.setProperty("user.home", home.toString());
        // Set before the singletons are cleared, so the next objects built see this value.
        AppSetting.TIPO_EQUIPO.setValue("SERVIDOR");
        // Drops any database objects a test class that ran earlier in this JVM left behind, so the
        // ones used here belong to the new home.
        reset(DatabaseConnectionManager.class);
        reset(LocalDatabase.class);
        // Ports are picked free by the router; only this user and password pass testConfig.
        router = StandInRouter.start("admin", "secreto");
        internet = new LocalInternetService();
    }

    @AfterAll
    static void apagar() throws Exception {
        router.close();
    }

    /**
     * Clears the private static instance field by reflection. When the field holds a
     * DatabaseConnectionManager, its pool is closed first; any other value, including null, is
     * just set to null.
     */
    private static void reset(Class<?> singleton) throws Exception {
        Field f = singleton.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) instanceof DatabaseConnectionManager) {
            ((DatabaseConnectionManager) f.get(null)).closePool();
        }
        f.set(null, null);
    }

    /** Router settings as the configuration dialog saves them. */
    private static Map<String, Object> connect(String metodo, String password) throws Exception {
        Map<String, Object> cfg = new LinkedHashMap<>();
        cfg.put("host", "127.0.0.1");
        // SOCKET talks to the API port; any other method, here REST, uses the REST port.
        cfg.put("port", "SOCKET".equals(metodo) ? router.apiPort() : router.restPort());
        cfg.put("user", "admin");
        cfg.put("password", password);
        cfg.put("metodo", metodo);
        cfg.put("tls", false);
        internet.updateConfig(cfg);
        return internet.testConfig();
    }

    @ParameterizedTest
    @ValueSource(strings = {"REST", "SOCKET"})
    void ajustesYPruebaDeConexion(String metodo) throws Exception {
        // A wrong password must fail first; the next call with the right one overwrites the
        // settings, and the stored method must match.
        assertFalse(InternetFacade.isSuccess(connect(metodo, "mala")));
        Map<String, Object> prueba = connect(metodo, "secreto");
        assertTrue(InternetFacade.isSuccess(prueba), String.valueOf(prueba));
        assertEquals("MikroTik", prueba.get("nombre"));
        assertEquals(metodo, internet.getConfig().get("metodo"));
    }

    @Test
    void perfilesHotspot() throws Exception {
        connect("REST", "secreto");
        // Created as lower case but found as 2 HORAS in the router, in getProfiles and by
        // deleteProfile, so the profile name is stored upper-cased.
        assertTrue(InternetFacade.isSuccess(internet.createProfile("2 horas", "2M/3M", 1)));
        assertEquals("2M/3M", router.item("ip/hotspot/user/profile", "2 HORAS").get("rate-limit"));
        assertTrue(internet.getProfiles().stream().anyMatch(p -> "2 HORAS".equals(p.get("name"))));
        assertTrue(InternetFacade.isSuccess(internet.deleteProfile("2 HORAS")));
        assertNull(router.item("ip/hotspot/user/profile", "2 HORAS"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"REST", "SOCKET"})
    void fichasSeCreanListanYBorran(String metodo) throws Exception {
        connect(metodo, "secreto");
        // Two vouchers are asked for, and each returned map carries the nombre and password that
        // the router must hold too.
        List<Map<String, Object>> fichas = internet.createVouchers("1 HORA", "1h", 2, 10.0, "Imagen", false);
        assertEquals(2, fichas.size());
        String usada = (String) fichas.get(0).get("nombre");
        String otra = (String) fichas.get(1).get("nombre");
        Map<String, String> enRouter = router.item("ip/hotspot/user", usada);
        assertEquals(fichas.get(0).get("password"), enRouter.get("password"));
        assertEquals("1 HORA", enRouter.get("profile"));
        assertEquals("1h", enRouter.get("limit-uptime"));
        assertTrue(InternetFacade.getUsers(internet.getVouchers()).stream().anyMatch(u -> usada.equals(u.get("name"))));

        // Giving one voucher an uptime equal to its 1h limit makes it the only expired one,
        // because no other test sets uptime; so clearExpiredVouchers reports 1 under eliminadas.
        router.put("ip/hotspot/user", usada, "uptime", "1h");
        assertEquals(1, InternetFacade.getInt(internet.clearExpiredVouchers(), "eliminadas"));
        assertNull(router.item("ip/hotspot/user", usada));

        // The second voucher is removed directly by name instead.
        assertTrue(InternetFacade.isSuccess(internet.deleteVoucher(otra)));
        assertNull(router.item("ip/hotspot/user", otra));
    }

    @Test
    void fichaEnPdfConQr() throws Exception {
        connect("REST", "secreto");
        // PDF format with a count of 1. Exactly one .pdf of one page must then appear under
        // Documents/ImagenesPublicidad in the shared home. No other test here asks for PDF, so the
        // count of 1 holds.
        List<Map<String, Object>> fichas = internet.createVouchers("30 MINUTOS", "30m", 1, 5.0, "PDF", true);
        File[] pdfs = new File(home.toFile(), "Documents/ImagenesPublicidad").listFiles((d, n) -> n.endsWith(".pdf"));
        assertNotNull(pdfs);
        assertEquals(1, pdfs.length);
        try (PDDocument pdf = PDDocument.load(pdfs[0])) {
            assertEquals(1, pdf.getNumberOfPages());
        }
        // The tab builds the printable cards of the batch from the same list.
        assertEquals(1, TicketCardBuilder.buildTicketImages(internet, fichas, 5.0, true).size());
    }

    @Test
    void pppoeAltaSuspensionYReactivacion() throws Exception {
        connect("REST", "secreto");
        // The profile name becomes PLAN10, while the secret's name cliente1 keeps its case.
        assertTrue(InternetFacade.isSuccess(internet.createPppoeProfile("plan10", "10M/10M")));
        assertEquals("10M/10M", router.item("ppp/profile", "PLAN10").get("rate-limit"));
        assertTrue(InternetFacade.isSuccess(internet.createPppoeSecret("cliente1", "clave1", "PLAN10", "10.5.50.9")));
        assertEquals("PLAN10", router.item("ppp/secret", "cliente1").get("profile"));

        // Suspending puts the IP on the PPPOE_SUSPENDIDOS address list; reactivating must leave
        // that list empty again, and the status read through estado follows.
        assertTrue(InternetFacade.isSuccess(internet.suspendPppoe("cliente1", "10.5.50.9")));
        assertTrue(router.rows("ip/firewall/address-list").stream()
                .anyMatch(r -> "PPPOE_SUSPENDIDOS".equals(r.get("list")) && "10.5.50.9".equals(r.get("address"))));
        assertEquals("SUSPENDIDO", estado("cliente1"));

        assertTrue(InternetFacade.isSuccess(internet.reactivatePppoe("cliente1", "10.5.50.9")));
        assertTrue(router.rows("ip/firewall/address-list").isEmpty());
        assertEquals("ACTIVO", estado("cliente1"));
    }

    /**
     * Finds the client by username in getPppoe; orElseThrow fails the test if that client is
     * absent.
     */
    private static String estado(String usuario) {
        return InternetFacade.getClients(internet.getPppoe()).stream()
                .filter(c -> usuario.equals(c.get("username"))).findFirst().orElseThrow().get("status");
    }

    @Test
    void portalDeAccesoEnElRouter() throws Exception {
        connect("SOCKET", "secreto");
        assertTrue(InternetFacade.isSuccess(internet.updatePortal(PORTAL)));
        // The page is written as the router file hotspot/login.html. It must keep the welcome text
        // and have value='false' and doSubmit, which PORTAL does not have, so updatePortal
        // rewrites the page instead of copying it.
        String login = router.item("file", "hotspot/login.html").get("contents");
        assertTrue(login.contains("Bienvenido") && login.contains("value='false'") && login.contains("doSubmit"), login);
    }

    @Test
    void cajaAdicionalPorApiInternet() throws Exception {
        connect("REST", "secreto");
        // Another test class may already have started the server in this JVM; if not, it is
        // started on a port chosen free.
        if (!ApiServer.isRunning()) {
            try (ServerSocket s = new ServerSocket(0)) {
                AppSetting.URL_SERVIDOR.setValue("http://127.0.0.1:" + s.getLocalPort());
            }
            ApiServer.start();
        }
        // Runs in either case, so URL_SERVIDOR always names the port the server is really on.
        AppSetting.URL_SERVIDOR.setValue("http://127.0.0.1:" + ApiServer.port());
        // Built only after URL_SERVIDOR is final; its vouchers are checked in the router itself,
        // and its portal through the server's archivo route.
        RouterInternetClient caja = new RouterInternetClient();

        String nombre = (String) caja.createVouchers("1 HORA", "1h", 1, 10.0, "Imagen", true).get(0).get("nombre");
        assertNotNull(router.item("ip/hotspot/user", nombre));
        assertTrue(InternetFacade.getUsers(caja.getVouchers()).stream().anyMatch(u -> nombre.equals(u.get("name"))));

        assertTrue(InternetFacade.isSuccess(caja.updatePortal(PORTAL)));
        HttpResponse<String> archivo = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + ApiServer.port() + "/api/internet/portal/archivo")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertTrue(archivo.body().contains("Bienvenido"));
    }

    @Test
    void pestanaMuestraLasFichasDelRouter() throws Exception {
        connect("REST", "secreto");
        internet.createVouchers("1 HORA", "1h", 1, 10.0, "Imagen", true);
        int enRouter = router.rows("ip/hotspot/user").size();
        // A one-slot array lets the lambda on the event thread hand the panel back.
        HotspotPanel[] tab = new HotspotPanel[1];
        SwingUtilities.invokeAndWait(() -> tab[0] = new HotspotPanel());
        SwingUtilities.invokeAndWait(tab[0]::refresh);
        JTable fichas = Componentes.primero(tab[0], JTable.class);
        int[] filas = new int[1];
        // Polls up to 100 times, 100 ms apart (about 10 s), until the table shows as many rows as
        // the router holds users, since the table may fill after refresh returns.
        for (int i = 0; i < 100 && filas[0] != enRouter; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> filas[0] = fichas.getRowCount());
        }
        assertEquals(enRouter, filas[0]);
    }
}
