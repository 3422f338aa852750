/*
 * Tests run the program's store publishing, stock-sync queue, order import, payment and
 * event-stream code against one store process from StoreStandInProcess.shared(), and read the
 * remote side back through its product, order and get calls. Each test calls configurar to save
 * one platform's settings and rebuild the gateway, creates a local product with producto, and acts
 * on it. It then uses esperar, which drains SincronizadorEcommerce's queue while polling, until
 * the store shows the change. ventaDe links an external order id to its venta_online row. All
 * tests share the temporary home, the database and the store process, so each uses its own barcode
 * or SKU.
 */
package modelo.ventaonline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import api.AppUtils;
import api.http.StoreEventStream;
import api.http.StoreGatewayFactory;
import api.http.StorePlatform;
import api.platforms.StoreStandInProcess;
import conexion.DatabaseConnectionManager;
import modelo.caja.Caja;
import modelo.cliente.Employee;
import modelo.ecommerce.pedido.RemoteOrder;
import modelo.ecommerce.pedido.RemoteOrderStatus;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

/**
 * Los trabajos de la tienda en línea, por el código del programa contra el stand-in de
 * stubs/stores: publicar/imagen/borrar (pestaña de productos), existencias por la cola
 * ecommerce_sync_queue, importar pedidos a la pestaña de ventas en línea, cobrarlos y el flujo de
 * eventos de la tienda propia. Base en blanco en un home temporal.
 */
class TiendaEnLineaTest {

    /**
     * Holds the real user.home so restore can put it back for whatever runs after this class.
     */
    private static String oldHome;
    private static StoreStandInProcess tienda;

    @BeforeAll
    static void home() throws Exception {
        oldHome = System.getProperty("user.home");
        // The home is redirected before shared() and before any test, so everything the program
        // keeps under the home starts from an empty directory.
        System.setProperty("user.home", Files.createTempDirectory("tienda-en-linea").toString());
        tienda = StoreStandInProcess.shared();
    }

    @AfterAll
    static void restore() {
        // Stops the event stream that elFlujoDeEventos may have left running, before the home is
        // restored.
        StoreEventStream.stop();
        System.setProperty("user.home", oldHome);
    }

    /** Guarda la configuración como lo hace el diálogo de la tienda (y reinicia el gateway). */
    private static void configurar(StorePlatform platform) {
        // Each property name in the platform's settings is saved one at a time, then reset() runs
        // so the next gateway comes from these settings and not from the previous test's platform.
        Properties p = tienda.settings(platform);
        p.stringPropertyNames().forEach(k -> AppUtils.saveStoreSetting(k, p.getProperty(k)));
        StoreGatewayFactory.reset();
    }

    private static Producto producto(String codigo, float precio) {
        // Purchase price is half the sale price, for example 15 gives 7.5. Stock starts at 5,
        // which the import test relies on.
        Producto p = new Producto();
        p.setCodigoBarras(codigo);
        p.setDescripcion("PRODUCTO " + codigo);
        p.setPrecioCompra(precio / 2);
        p.setExistencia(5);
        p.setVisible(true);
        // insert() returns the new id. The single PIEZA presentation uses it and carries the sale
        // price, and the product is reloaded by that id instead of returning p.
        int id = p.insert();
        new ProductoPresentacion(id, 1, "PIEZA", precio, 1f, false, false, 0f).insert();
        return new Producto().buscarPorId(id);
    }

    /** Espera (procesando la cola mientras tanto) a que la condición se cumpla. */
    private static boolean esperar(Callable<Boolean> condicion) throws Exception {
        // At most 60 rounds with a 250 ms sleep, so about 15 seconds plus queue time. The
        // condition is checked before the queue is drained, so one that is already true returns at
        // once. A null result counts as false, and exceptions from the condition propagate.
        for (int i = 0; i < 60; i++) {
            if (Boolean.TRUE.equals(condicion.call())) {
                return true;
            }
            SincronizadorEcommerce.procesarCola();
            Thread.sleep(250);
        }
        return false;
    }

    private static int ventaDe(String idExterno) {
        ArrayList<String[]> rows = DatabaseConnectionManager.getInstance().queryRowsWithParams(
                "SELECT id FROM venta_online WHERE id_online_externo = ?", java.util.List.of(idExterno));
        // Returns 0 when no row matches, which the tests read as not imported through their > 0
        // checks.
        return rows.isEmpty() ? 0 : Integer.parseInt(rows.get(0)[0]);
    }

    @Test
    void publicarSubirImagenYBorrarDeLaTienda() throws Exception {
        configurar(StorePlatform.ISYPOS_STORE);
        Producto p = producto("7501000100011", 15f);

        // Besides succeeding, publish must store the remote id on p itself, since the next
        // assertion compares it with the store's id.
        assertTrue(VentaOnlinePublisher.publish(p));
        JsonObject remoto = tienda.product(StorePlatform.ISYPOS_STORE, "7501000100011");
        assertNotNull(remoto);
        assertEquals(remoto.get("id").getAsString(), p.getIdOnlineExterno());

        // The file name is the product id plus .png under the images folder, which is created
        // because a fresh home may not have it.
        Path imagen = Path.of(AppUtils.getRutaImagenes(), p.getId() + ".png");
        Files.createDirectories(imagen.getParent());
        Files.write(imagen, new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        assertTrue(VentaOnlinePublisher.uploadImage(p));
        assertEquals(1, tienda.product(StorePlatform.ISYPOS_STORE, "7501000100011").getAsJsonArray("images").size());

        // Deletion is only queued, so esperar drains the queue until the store no longer has the
        // SKU, and then until the local product stops being online.
        SincronizadorEcommerce.encolarBorrado(p);
        assertTrue(esperar(() -> tienda.product(StorePlatform.ISYPOS_STORE, "7501000100011") == null));
        assertTrue(esperar(() -> !new Producto().buscarPorId(p.getId()).isOnline()));
    }

    @Test
    void unCambioDeExistenciaLlegaPorLaCola() throws Exception {
        configurar(StorePlatform.SHOPIFY);
        Producto p = producto("7501000100028", 20f);
        assertTrue(VentaOnlinePublisher.publish(p));

        // The new stock reaches the store only through the queue. Shopify keeps it in the first
        // variant's inventory_quantity.
        p.guardarExistencia(12f);
        assertTrue(esperar(() -> tienda.product(StorePlatform.SHOPIFY, "7501000100028")
                .getAsJsonArray("variants").get(0).getAsJsonObject().get("inventory_quantity").getAsInt() == 12));
    }

    @Test
    void losPedidosSeImportanALaPestanaDeVentasEnLinea() throws Exception {
        configurar(StorePlatform.ISYPOS_STORE);
        Producto p = producto("7501000100035", 15f);
        // The order asks for 2 of a product that has 5 in stock.
        JsonObject pedido = tienda.placeOrder(StorePlatform.ISYPOS_STORE, "{\"folio\":\"A-1\",\"status\":\"PENDING\",\"total\":30,"
                + "\"shipping\":0,\"customer\":{\"name\":\"ANA\",\"phone\":\"5550001\"},"
                + "\"items\":[{\"sku\":\"7501000100035\",\"product_name\":\"X\",\"quantity\":2,\"unit_price\":15}]}");
        String id = pedido.get("id").getAsString();

        Map<String, Object> resultado = new VentaOnlineApi().importOrders(1);
        // An empty error string means the import reported no failure.
        assertEquals("", resultado.get("error"));
        assertTrue(ventaDe(id) > 0);
        // 5 in stock minus 2 ordered leaves 3 after the import.
        assertEquals(3f, new Producto().buscarPorId(p.getId()).getExistencia());
        // La venta importada confirma el pedido en la tienda por la cola.
        assertTrue(esperar(() -> "CONFIRMED".equals(tienda.order(StorePlatform.ISYPOS_STORE, id).get("status").getAsString())));
    }

    @Test
    void cobrarUnPedidoLoCompletaEnLaTienda() throws Exception {
        configurar(StorePlatform.WOOCOMMERCE);
        producto("7501000100042", 15f);
        JsonObject pedido = tienda.placeOrder(StorePlatform.WOOCOMMERCE, "{\"status\":\"processing\",\"total\":\"30\","
                + "\"shipping_total\":\"0\",\"shipping\":{\"first_name\":\"ANA\",\"last_name\":\"P\",\"phone\":\"555\",\"address_1\":\"CALLE 1\"},"
                + "\"line_items\":[{\"sku\":\"7501000100042\",\"name\":\"X\",\"quantity\":2,\"price\":15}]}");
        String id = pedido.get("id").getAsString();
        new VentaOnlineApi().importOrders(1);
        int venta = ventaDe(id);
        assertTrue(venta > 0);

        // Pays the full 30 in cash. The sale must turn PAGADO at once, while the store's completed
        // status only arrives after the queue is drained.
        new VentaOnlineApi().registerPayment(venta, 1, 1, 30f, "EFECTIVO", "", false, 30f, true, "EFECTIVO", null, null);
        assertEquals("PAGADO", new VentaOnline(venta).getEstado());
        assertTrue(esperar(() -> "completed".equals(tienda.order(StorePlatform.WOOCOMMERCE, id).get("status").getAsString())));
    }

    @Test
    void elPrecioConCentavosDeUnPedidoWooNoSeTrunca() throws Exception {
        configurar(StorePlatform.WOOCOMMERCE);
        // No local product is created. Only the gateway's parsing is exercised: an on-hold order
        // with a 15.50 line must list under EN_ESPERA with price 15.5, not 15.
        String id = tienda.placeOrder(StorePlatform.WOOCOMMERCE, "{\"status\":\"on-hold\",\"total\":\"15.50\","
                + "\"line_items\":[{\"sku\":\"7501000100073\",\"name\":\"X\",\"quantity\":1,\"price\":15.5}]}").get("id").getAsString();
        RemoteOrder r = StoreGatewayFactory.current().listOrders(RemoteOrderStatus.EN_ESPERA).stream()
                .filter(o -> id.equals(o.getIdRemoto())).findFirst().orElseThrow();
        assertEquals(15.5f, r.getLineas().get(0).getPrecio());
    }

    @Test
    void elFlujoDeEventosDeLaTiendaPropiaImportaElPedidoNuevo() throws Exception {
        configurar(StorePlatform.ISYPOS_STORE);
        producto("7501000100059", 15f);
        // The test waits until the store counts at least one listener before placing the order, so
        // the new-order event is not sent while nobody is connected.
        StoreEventStream.configureAndStart(new Caja(1), new Employee(1), new Producto().getProductosVisibles());
        assertTrue(esperar(() -> tienda.get("/_control/isypos/listeners").getAsJsonObject().get("count").getAsInt() > 0));

        JsonObject pedido = tienda.placeOrder(StorePlatform.ISYPOS_STORE, "{\"folio\":\"A-2\",\"status\":\"PENDING\",\"total\":15,"
                + "\"items\":[{\"sku\":\"7501000100059\",\"product_name\":\"X\",\"quantity\":1,\"unit_price\":15}]}");
        String id = pedido.get("id").getAsString();
        // The sale appears through the event stream. This test never calls importOrders.
        assertTrue(esperar(() -> VentaOnline.existeVentaOnline(id, StorePlatform.ISYPOS_STORE.name())));
    }

    /** Campo de existencia (con cualquier nombre de plataforma) igual a 37 en el producto remoto. */
    private static final Pattern EXISTENCIA_37 = Pattern.compile("\"\\w*(stock|quantity|qty|inventory_level)\\w*\":\"?37(\\.0)?[,\"}]");

    /** El producto remoto con ese id ("id", "Id" o, en Magento, el sku), o null. */
    private static JsonObject remoto(StorePlatform platform, String id) throws Exception {
        // Lists the platform's products under its control prefix and returns the first whose id,
        // Id or sku, checked in that order, equals the given id.
        for (JsonElement e : tienda.get("/_control/" + StoreStandInProcess.prefix(platform) + "/products").getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            for (String k : new String[] {"id", "Id", "sku"}) {
                if (o.has(k) && id.equals(o.get(k).getAsString())) {
                    return o;
                }
            }
        }
        return null;
    }

    /** Un pedido de una pieza de ese sku en el JSON de cada plataforma. */
    private static String pedido(StorePlatform platform, String sku) {
        // PrestaShop and VTEX orders carry no lines. Any platform without a case throws
        // IllegalArgumentException, so a new enum constant fails the parameterized test until it
        // gets one.
        return switch (platform) {
            case ISYPOS_STORE -> "{\"folio\":\"B-1\",\"status\":\"PENDING\",\"total\":15,\"items\":[{\"sku\":\"" + sku + "\",\"product_name\":\"X\",\"quantity\":1,\"unit_price\":15}]}";
            case WOOCOMMERCE -> "{\"status\":\"processing\",\"total\":\"15\",\"line_items\":[{\"sku\":\"" + sku + "\",\"name\":\"X\",\"quantity\":1,\"price\":15}]}";
            case SHOPIFY -> "{\"financial_status\":\"pending\",\"total_price\":\"15\",\"line_items\":[{\"sku\":\"" + sku + "\",\"name\":\"X\",\"quantity\":1,\"price\":\"15\"}]}";
            case TIENDANUBE -> "{\"payment_status\":\"pending\",\"total\":\"15\",\"products\":[{\"sku\":\"" + sku + "\",\"name\":\"X\",\"quantity\":1,\"price\":\"15\"}]}";
            case MAGENTO -> "{\"status\":\"pending\",\"grand_total\":15,\"items\":[{\"sku\":\"" + sku + "\",\"name\":\"X\",\"qty_ordered\":1,\"price\":15}]}";
            case PRESTASHOP -> "{\"current_state\":\"1\",\"total_paid\":\"15\"}";
            case VTEX -> "{\"status\":\"ready-for-handling\",\"totalValue\":1500}";
            case BIGCOMMERCE -> "{\"status_id\":11,\"status\":\"Awaiting Fulfillment\",\"total_inc_tax\":\"15\",\"products\":[{\"sku\":\"" + sku + "\",\"name\":\"X\",\"quantity\":1,\"price_inc_tax\":\"15\"}]}";
            case ECWID -> "{\"paymentStatus\":\"AWAITING_PAYMENT\",\"total\":15,\"items\":[{\"sku\":\"" + sku + "\",\"name\":\"X\",\"quantity\":1,\"price\":15}]}";
            case JUMPSELLER -> "{\"status\":\"Pending Payment\",\"total\":15,\"products\":[{\"sku\":\"" + sku + "\",\"name\":\"X\",\"qty\":1,\"price\":15}]}";
            // Wix y Square nombran la línea por el id de su catálogo (producto en Wix, variación en Square).
            case WIX -> "{\"paymentStatus\":\"NOT_PAID\",\"priceSummary\":{\"total\":{\"amount\":15}},\"lineItems\":[{\"catalogItemId\":\"" + sku + "\",\"productName\":{\"original\":\"X\"},\"quantity\":1,\"price\":{\"amount\":15}}]}";
            case SQUARE_ONLINE -> "{\"state\":\"OPEN\",\"total_money\":{\"amount\":1500},\"line_items\":[{\"catalog_object_id\":\"" + sku + "\",\"name\":\"X\",\"quantity\":\"1\"}]}";
            default -> throw new IllegalArgumentException(platform.name());
        };
    }

    /**
     * Cada plataforma: el producto publicado aparece en la tienda, su existencia llega por la cola y
     * un pedido de la tienda se importa. Sin publicar en PrestaShop (pide XML) ni existencias en
     * PrestaShop, VTEX, Square (sin implementar) y Wix (solo envía el precio).
     */
    @ParameterizedTest
    @EnumSource(StorePlatform.class)
    void publicarExistenciasYPedidosEnCadaPlataforma(StorePlatform platform) throws Exception {
        configurar(platform);
        // Ordinal 0 gives 75020000100, so every platform gets its own SKU in the shared database.
        String sku = "75020000" + (100 + platform.ordinal());
        Producto p = producto(sku, 15f);
        if (platform != StorePlatform.PRESTASHOP) {
            assertTrue(VentaOnlinePublisher.publish(p), platform.name());
            assertNotNull(remoto(platform, p.getIdOnlineExterno()), platform.name());
        }
        // For each platform outside this set, the stock write of 37 must reach the remote product,
        // which EXISTENCIA_37 detects whatever the platform calls the field.
        if (!java.util.EnumSet.of(StorePlatform.PRESTASHOP, StorePlatform.VTEX, StorePlatform.SQUARE_ONLINE, StorePlatform.WIX).contains(platform)) {
            p.guardarExistencia(37f);
            assertTrue(esperar(() -> EXISTENCIA_37.matcher(remoto(platform, p.getIdOnlineExterno()).toString()).find()), platform.name());
        }
        // Wix lines use the product's external id, and Square lines use the first value of the
        // presentation's online-id map. The rest use the SKU.
        String linea = platform == StorePlatform.WIX ? p.getIdOnlineExterno()
                : platform == StorePlatform.SQUARE_ONLINE ? ProductoPresentacion.getIdOnlineMap(p.getId()).values().iterator().next() : sku;
        // The order's id key differs by platform: orderId for VTEX, entity_id for Magento, id
        // otherwise. ventaDe must then find a sale under that id.
        String id = tienda.placeOrder(platform, pedido(platform, linea))
                .get(platform == StorePlatform.VTEX ? "orderId" : platform == StorePlatform.MAGENTO ? "entity_id" : "id").getAsString();
        assertEquals("", new VentaOnlineApi().importOrders(1).get("error"), platform.name());
        assertTrue(ventaDe(id) > 0, platform.name());
    }
}
