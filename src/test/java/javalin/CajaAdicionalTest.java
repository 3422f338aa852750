/*
 * Starts BranchServerMain in a child JVM with its own temporary home and a free port. It then
 * configures this JVM as a CAJA ADICIONAL pointing at that port and drives the HTTP clients
 * (SessionClient, ProductClient, SaleClient) against it. @BeforeAll returns only once the child
 * answers a request, and @AfterAll stops the child. All tests share that one server and its
 * database, so each uses its own barcode.
 */
package javalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import api.AppSetting;
import api.AppUtils;
import javalin.client.CatalogoClient;
import javalin.client.ProductClient;
import javalin.client.SaleClient;
import javalin.client.SessionClient;
import javalin.service.EntityMapper;
import modelo.cliente.Employee;
import modelo.producto.Producto;
import modelo.sucursal.BranchServerMain;

/**
 * La caja principal corre en otro proceso con su carpeta, su base y su ApiServer (BranchServerMain);
 * este proceso es una CAJA ADICIONAL que apunta URL_SERVIDOR a ella, inicia sesión y vende por HTTP.
 */
class CajaAdicionalTest {

    private static Process principal;

    @BeforeAll
    static void cajaPrincipalYAdicional() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", Files.createTempDirectory("caja-adicional").toString());
        Path homePrincipal = Files.createTempDirectory("caja-principal");
        int port;
        // Port 0 asks the operating system for a free port. The socket is closed right away so the
        // child can bind the same port, which is passed to it as both arguments.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        principal = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-Djava.awt.headless=true", "-Duser.home=" + homePrincipal, "-cp", classPath(),
                BranchServerMain.class.getName(), String.valueOf(port), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(homePrincipal.resolve("principal.log").toFile()).start();
        // The two properties are saved under this JVM's temporary home. AppSetting.reload makes
        // the settings pick them up before any client call.
        AppUtils.saveProperty("TIPO_EQUIPO", "CAJA ADICIONAL");
        AppUtils.saveProperty("URL_SERVIDOR", "http://127.0.0.1:" + port);
        AppSetting.reload();
        // Fails early if the saved TIPO_EQUIPO does not make this JVM an additional register.
        assertTrue(CatalogoClient.isCajaAdicionalActiva());
        // Polls up to 100 times, 300 ms apart, for roughly 30 seconds plus request time.
        // getLastSaleId throws IllegalStateException while the server is not answering. If the
        // child has exited, the test fails at once with its home path, where principal.log is
        // found.
        for (int i = 0; i < 100; i++) {
            if (!principal.isAlive()) fail("la caja principal terminó (" + homePrincipal + ")");
            try {
                SaleClient.INSTANCE.getLastSaleId();
                return;
            } catch (IllegalStateException notYet) {
                Thread.sleep(300);
            }
        }
        fail("la caja principal no arrancó (" + homePrincipal + ")");
    }

    /** java.class.path, plus the launcher's class loader entries when the tests run under one (console launcher). */
    private static String classPath() throws Exception {
        // Starts from java.class.path. Then, when the test's class loader is a URLClassLoader, its
        // entries are appended as file paths, so the child can load the same classes.
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        if (CajaAdicionalTest.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) cp.append(File.pathSeparator).append(Path.of(url.toURI()));
        }
        return cp.toString();
    }

    @AfterAll
    static void cerrar() {
        // principal stays null if @BeforeAll failed before the start, so there is nothing to stop.
        if (principal != null) principal.destroy();
    }

    /** ISYPOS inicia sesión en la principal; la venta de 2 piezas queda en su base y baja su existencia. */
    @Test
    void loginYVentaQuedanEnLaCajaPrincipal() {
        // Logs in on the main register with this register's id. The returned Employee's id is used
        // as the seller in the calls below.
        Employee sesion = SessionClient.INSTANCE.login("ISYPOS", "12345", AppSetting.getIdCaja(), "USUARIO : ISYPOS");
        assertEquals("ISYPOS", sesion.getUsuario());

        Producto nuevo = new Producto();
        nuevo.setCodigoBarras("CA-001");
        nuevo.setDescripcion("PRUEBA CAJA ADICIONAL");
        nuevo.setExistencia(10);
        // The product is saved on the main register. The returned copy carries the id the main
        // register assigned, which the sale detail needs.
        Producto producto = ProductClient.INSTANCE.saveProduct(nuevo, sesion.getId(), AppSetting.getIdCaja());

        Map<String, Object> venta = new HashMap<>();
        venta.put("idCaja", AppSetting.getIdCaja());
        venta.put("idCliente", 1);
        venta.put("idEmpleado", sesion.getId());
        venta.put("totalVenta", 50f);
        venta.put("totalAPagar", 50f);
        venta.put("pagoRecibido", 50f);
        venta.put("esVentaPagada", true);
        venta.put("formaPago", "EFECTIVO");
        // One line of 2 at 25 gives an importe of 50, which matches totalVenta, totalAPagar and
        // pagoRecibido.
        venta.put("detalles", List.of(Map.of("idProducto", producto.getId(), "cantidad", 2f, "precioVenta", 25f,
                "importe", 50f, "presentacion", "PIEZA", "cantidadPresentacion", 1f, "estado", "VENDIDO")));
        // getInt falls back to 0 when idVenta is missing, so a bad response fails the next
        // assertion instead of throwing.
        int idVenta = EntityMapper.getInt(SaleClient.INSTANCE.procesarVenta(venta), "idVenta", 0);
        assertTrue(idVenta > 0);

        assertEquals(idVenta, SaleClient.INSTANCE.getLastSaleId());
        assertEquals(50f, EntityMapper.getFloat(SaleClient.INSTANCE.getSale(idVenta), "totalPagar", -1));
        // Stock on the main register drops from 10 to 8 after selling 2 pieces.
        assertEquals(8f, ProductClient.INSTANCE.getProductByBarcode("CA-001").getExistencia());
    }

    /** A product linked to the online store keeps its remote id when read back from the main register. */
    @Test
    void productoEnLineaConservaSuIdRemoto() {
        Producto nuevo = new Producto();
        nuevo.setCodigoBarras("CA-002");
        nuevo.setDescripcion("PRUEBA EN LINEA");
        nuevo.setIdOnlineExterno("8123456789");
        // The product is saved with employee id 1, without a session.
        ProductClient.INSTANCE.saveProduct(nuevo, 1, AppSetting.getIdCaja());
        assertEquals("8123456789", ProductClient.INSTANCE.getProductByBarcode("CA-002").getIdOnlineExterno());
    }

    /** The bulk update by ids keeps a plain text value with a comma and refuses an SQL expression. */
    @Test
    void actualizacionMasivaSoloAceptaValores() {
        Producto nuevo = new Producto();
        nuevo.setCodigoBarras("CA-003");
        nuevo.setDescripcion("PRUEBA MASIVA");
        nuevo.setExistencia(10);
        Producto producto = ProductClient.INSTANCE.saveProduct(nuevo, 1, AppSetting.getIdCaja());
        // The description contains a comma and must be stored as exactly this text.
        producto.guardarDescripcion("AGUA, 1 L");
        // Passing an expression as the value must throw IllegalStateException. The checks that
        // follow show stock still at 10, so nothing from the expression was applied.
        assertThrows(IllegalStateException.class,
                () -> ProductClient.INSTANCE.bulkUpdateByIds("existencia = existencia + 5", List.of(producto.getId())));
        Producto leido = ProductClient.INSTANCE.getProductByBarcode("CA-003");
        assertEquals("AGUA, 1 L", leido.getDescripcion());
        assertEquals(10f, leido.getExistencia());
    }
}
