package api.eservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import api.AesCipher;
import api.AppStrings;
import api.AppUtils;

import conexion.DatabaseConnectionManager;

import java.awt.Window;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import javalin.service.CommissionService;

import modelo.audit.HistorialEServicios;
import modelo.cliente.Employee;
import modelo.producto.Producto;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vista.Componentes;
import vista.mi_negocio.configuracion.RecargasDialog;
import vista.venta_productos.JPanelVentaProductos;
import vista.venta_productos.pago_terminal.ProcessSaleDialog;

/**
 * Recarga y venta de pin con el código del programa contra el stand-in del servicio
 * (stubs/eservices, compilado y arrancado aquí), sobre una base nueva; un pin rechazado por
 * falta de saldo; y una recarga cobrada en la pantalla de venta.
 */
class EServiciosTest {

    /**
     * Object and reflection because the class is compiled at run time.
     */
    static Object gateway;

    @BeforeAll
    static void servicio() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("eservicios-home").toString());
        Path clases = Files.createTempDirectory("eservicios-stub");
        // The gateway is compiled against the program's own classes and the JSON library.
        String cp = Path.of(AesCipher.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + java.io.File.pathSeparator
                + Path.of(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", clases.toString(),
                "stubs/eservices/EServicesGateway.java");
        Class<?> stub = new URLClassLoader(new URL[]{clases.toUri().toURL()}, EServiciosTest.class.getClassLoader())
                .loadClass("eservices.EServicesGateway");
        // Saldos: tiempo aire 1000, pines y servicios 150.
        gateway = stub.getConstructor(int.class, String.class, String.class, float.class, float.class)
                .newInstance(0, "src/main/resources/psr.isy", "src/main/resources/psp.isy", 1000f, 150f);
        // start returns the port; the services client is pointed at it before any test runs.
        AppUtils.saveEsProperty("URL_E_SERVICIOS", "http://127.0.0.1:" + stub.getMethod("start").invoke(gateway));
    }

    @AfterAll
    static void fin() throws Exception {
        gateway.getClass().getMethod("stop").invoke(gateway);
    }

    private static float saldo(String campo) {
        return ServicesClient.getBalance("TOKEN", "KEY").getJSONObject("data").getFloat(campo);
    }

    @Test
    void recargaRegistradaImpresaYPasadaALaVenta() {
        // La comisión guardada crea el producto RECARGAS con un precio por monto del catálogo.
        new CommissionService().saveCommissionPrices(false, 5f, new float[]{50f, 100f});

        // Oferta 102 de psr.isy: 100 de tiempo aire.
        JSONObject respuesta = BuyPinClient.buyRecharge("5512345678", "102", "KEY", "TOKEN");
        assertFalse(respuesta.getBoolean("error"));
        List<String> folios = new ArrayList<>();
        PinService.processPinResponse(folios, respuesta, null, new Employee(1), "RECARGA", "TA100", "TELEFONIA",
                "TIEMPO AIRE", 100f, 5f, "102", 100f, "OK");

        // 1000 − 100 = 900, both at the gateway and in the value saved locally under STA.
        assertEquals(900f, saldo("saldo_tiempoaire"));
        assertEquals(900f, AppUtils.parseFloat(AppUtils.loadServicesConfig().getProperty("STA")));
        assertTrue(new HistorialEServicios().findBetween(null, null).stream()
                .anyMatch(h -> h.getProducto().equals("RECARGA") && h.getNumero().equals("5512345678")));
        assertTrue(PDFGenerator.generateTicket(new Employee(1), "", "TELEFONIA", "TIEMPO AIRE", 100f, 105f,
                "5512345678", SpellNumbers.getFullNumberText(100f), folios, "(ORIGINAL) CLIENTE", "RECARGA", "", "QR-v", "TK")
                .length() > 0);

        // La pantalla de venta recibe "código presentación" del precio de 100 (105 con comisión).
        String[] venta = PinService.saleCode("1122334455666", 100f).split(" ");
        assertEquals(105f, new Producto(venta[0]).getPresentacionPorId(Integer.parseInt(venta[1])).getPrecioVenta());
    }

    @Test
    void pinVendidoYRegistrado() {
        // Oferta 201 de psp.isy: pin de 100.
        JSONObject respuesta = BuyPinClient.buyPin("5587654321", "201", "KEY", "TOKEN");
        assertFalse(respuesta.getBoolean("error"));
        List<String> pines = new ArrayList<>();
        PinService.processPinResponse(pines, respuesta, null, new Employee(1), "PIN", "PIN 100", "TARJETAS",
                "PIN DIGITAL", 100f, 5f, "201", 100f, "PIN VENDIDO");

        // 150 − 100 = 50 left in the pin balance.
        assertEquals(16, pines.get(0).length());
        assertEquals(50f, saldo("saldo_pagoservicios"));
        assertTrue(new HistorialEServicios().findBetween(null, null).stream()
                .anyMatch(h -> h.getProducto().equals("PIN") && h.getNumero().equals("5587654321")));
    }

    @Test
    void pinRechazadoSinSaldo() {
        // Oferta 202: pin de 200, más que el saldo de pines (150, o 50 tras la otra venta).
        float antes = saldo("saldo_pagoservicios");
        JSONObject respuesta = BuyPinClient.buyPin("5587654321", "202", "KEY", "TOKEN");
        assertTrue(respuesta.getBoolean("error"));
        assertEquals("SALDO INSUFICIENTE", respuesta.getString("message"));
        // A rejected purchase leaves the balance unchanged.
        assertEquals(antes, saldo("saldo_pagoservicios"));
    }

    /**
     * Mi negocio > E-SERVICIOS > GUARDAR y enseguida una recarga de 50 en la pantalla de venta:
     * PROCESAR VENTA cobra el monto más la comisión, con la regla de existencia por omisión.
     */
    @Test
    void recargaCobradaEnLaVenta() throws Exception {
        Files.createDirectories(Path.of(AppUtils.getDataDirectory()));
        // The catalogs are copied into the data directory before the dialog is opened.
        for (String catalogo : new String[]{"psr.isy", "psp.isy"}) {
            Files.copy(Path.of("src/main/resources", catalogo), Path.of(AppUtils.resolveDataPath(catalogo)),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        AppUtils.saveEsProperty("C", "5");
        ArrayList<Producto> productos = new ArrayList<>();
        // Registered before the dialog is created so its button is clicked as soon as it shows;
        // true also closes the dialog.
        pulsarAlAparecer(RecargasDialog.class, AppStrings.SAVE_LABEL, true);
        SwingUtilities.invokeAndWait(() -> new RecargasDialog(null, productos, "RECARGAS", true));

        JPanelVentaProductos venta = new JPanelVentaProductos(productos, new Employee(1), 7);
        SwingUtilities.invokeAndWait(() -> venta.update(null, PinService.saleCode("1122334455666", 50f)));
        pulsarAlAparecer(ProcessSaleDialog.class, AppStrings.ACCEPT_LABEL, false);
        // invokeLater keeps the test thread free to reach the polling loop even if the click waits
        // on a dialog.
        SwingUtilities.invokeLater(Componentes.boton(venta, "PROCESAR VENTA")::doClick);

        // Polls up to 100 × 100 ms = 10 s for the sale row. If none appears, get(0) below throws.
        for (int i = 0; i < 100 && DatabaseConnectionManager.getInstance().queryRows("SELECT id FROM venta").isEmpty(); i++) {
            Thread.sleep(100);
        }
        // 50 + the commission of 5 = 55.
        assertEquals(55f, AppUtils.parseFloat(DatabaseConnectionManager.getInstance()
                .queryRows("SELECT total_pagar FROM venta").get(0)[0]));
    }

    /** Pulsa el botón de la ventana de esa clase en cuanto se muestre; y la cierra, si se pide. */
    private static void pulsarAlAparecer(Class<? extends Window> ventana, String boton, boolean cerrar) {
        Componentes.alAparecer(ventana::isInstance, w -> {
            Componentes.boton(w, boton).doClick();
            // Dispose is queued so the click finishes before the window closes.
            if (cerrar) SwingUtilities.invokeLater(w::dispose);
        });
    }
}
