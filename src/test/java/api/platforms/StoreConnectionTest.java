/*
 * Checks that the gateway StoreGatewayFactory builds for each store platform, from a StoreConfig
 * filled with the settings that StoreStandInProcess.shared() hands out for that platform, reaches
 * the store it is pointed at. Every platform must report ready. For Ecwid, BigCommerce and
 * Jumpseller, the test places an order directly on that process, drives it through the gateway,
 * and reads the result back from the process. For the whole class, user.home points at a temporary
 * folder, so anything the code writes under the home stays there.
 */
package api.platforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import api.http.StoreConfig;
import api.http.StoreGatewayFactory;
import api.http.StorePlatform;
import modelo.ecommerce.pedido.RemoteOrder;
import modelo.ecommerce.pedido.RemoteOrderStatus;

/**
 * Configurar la tienda y "Probar" la conexión (StoreConfigDialog): el gateway de cada plataforma,
 * con los datos del formulario, llega a su API en el stand-in (Wix, Jumpseller y Square por API_URL).
 */
class StoreConnectionTest {

    private static String oldHome;

    @BeforeAll
    static void home() throws Exception {
        oldHome = System.getProperty("user.home");
        // The home changes before any gateway or StoreConfig is created, so whatever they read or
        // write under user.home starts empty.
        System.setProperty("user.home", Files.createTempDirectory("tienda-conexion").toString());
    }

    @AfterAll
    static void restore() {
        System.setProperty("user.home", oldHome);
    }

    /**
     * Runs once per StorePlatform constant, so a platform added to the enum becomes a case its
     * gateway must pass. The platform name is the failure message.
     */
    @ParameterizedTest
    @EnumSource(StorePlatform.class)
    void laPruebaDeConexionLlegaALaTienda(StorePlatform platform) throws Exception {
        // Every test asks shared() for the process. The list checks below test whether their own
        // ids are present or absent, never a count, so orders placed by other tests do not affect
        // them.
        StoreStandInProcess tienda = StoreStandInProcess.shared();
        assertTrue(StoreGatewayFactory.create(new StoreConfig(tienda.settings(platform))).isReady(), platform.name());
    }

    /** Un pedido reembolsado queda reembolsado en Ecwid, no vuelve a "por pagar". */
    @Test
    void unReembolsoLlegaAEcwid() throws Exception {
        StoreStandInProcess tienda = StoreStandInProcess.shared();
        // The order starts on the process as already PAID. The id the process assigns is read from
        // the JSON object it returns.
        String id = tienda.placeOrder(StorePlatform.ECWID, "{\"paymentStatus\":\"PAID\",\"total\":15}").get("id").getAsString();
        // updateOrderState must return true for REEMBOLSADO, or the test fails before it reads the
        // order back.
        assertTrue(StoreGatewayFactory.create(new StoreConfig(tienda.settings(StorePlatform.ECWID)))
                .updateOrderState(id, RemoteOrderStatus.REEMBOLSADO));
        // The status is read from the process rather than through the gateway, so it shows what
        // the gateway actually sent.
        assertEquals("REFUNDED", tienda.order(StorePlatform.ECWID, id).get("paymentStatus").getAsString());
    }

    /** Listing BigCommerce orders awaiting fulfillment leaves out the completed ones. */
    @Test
    void bigCommerceListaSoloLosPedidosDelEstado() throws Exception {
        StoreStandInProcess tienda = StoreStandInProcess.shared();
        // One order with status_id 11 and one with 10. Asking for PROCESANDO must return the first
        // and leave out the second.
        String porSurtir = tienda.placeOrder(StorePlatform.BIGCOMMERCE, "{\"status_id\":11,\"status\":\"Awaiting Fulfillment\"}").get("id").getAsString();
        String completado = tienda.placeOrder(StorePlatform.BIGCOMMERCE, "{\"status_id\":10,\"status\":\"Completed\"}").get("id").getAsString();
        List<String> ids = StoreGatewayFactory.create(new StoreConfig(tienda.settings(StorePlatform.BIGCOMMERCE)))
                .listOrders(RemoteOrderStatus.PROCESANDO).stream().map(RemoteOrder::getIdRemoto).toList();
        assertTrue(ids.contains(porSurtir));
        assertFalse(ids.contains(completado));
    }

    /** Listing Jumpseller orders pending payment leaves out the paid ones. */
    @Test
    void jumpsellerListaSoloLosPedidosDelEstado() throws Exception {
        StoreStandInProcess tienda = StoreStandInProcess.shared();
        // Jumpseller orders carry their status as text. PENDIENTE must match "Pending Payment" and
        // skip "Paid".
        String porPagar = tienda.placeOrder(StorePlatform.JUMPSELLER, "{\"status\":\"Pending Payment\",\"total\":12}").get("id").getAsString();
        String pagado = tienda.placeOrder(StorePlatform.JUMPSELLER, "{\"status\":\"Paid\",\"total\":20}").get("id").getAsString();
        List<String> ids = StoreGatewayFactory.create(new StoreConfig(tienda.settings(StorePlatform.JUMPSELLER)))
                .listOrders(RemoteOrderStatus.PENDIENTE).stream().map(RemoteOrder::getIdRemoto).toList();
        assertTrue(ids.contains(porPagar));
        assertFalse(ids.contains(pagado));
    }
}
