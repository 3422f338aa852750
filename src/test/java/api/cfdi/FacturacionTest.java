package api.cfdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import api.AppUtils;
import api.tax.pac.SwPacClient;

import conexion.DatabaseConnectionManager;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

import javalin.service.VentaService;

import modelo.impuesto.Impuesto;
import modelo.impuesto.Invoice;
import modelo.impuesto.IssuerConfig;
import modelo.impuesto.ProductoImpuesto;
import modelo.reportes.FabricaReportes;
import modelo.reportes.FacturacionClient;
import modelo.reportes.FiltroReporte;
import modelo.reportes.ReportesSql;
import modelo.ventas.Sale;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Facturación CFDI con el código del programa contra el stand-in del PAC (stubs/pac, compilado y
 * arrancado aquí), sobre una base nueva: emisor e impuestos, timbrar una venta hecha con
 * VentaService (saldo -1), exportar su XML, cancelarla y la factura global.
 */
public class FacturacionTest {

    /**
     * Typed as Object and called by reflection because its class is compiled at run time and is
     * not on the test classpath.
     */
    static Object pac;
    static IssuerConfig emisor;
    static int idProducto;

    @BeforeAll
    public static void baseYPac() throws Exception {
        // Set before any settings or database access, so the whole class works on a fresh home.
        System.setProperty("user.home", Files.createTempDirectory("cfdi-home").toString());
        Path clases = Files.createTempDirectory("pac-stub");
        // The path is relative, so the tests must run from the project root. The JSON library is
        // put on the compile classpath.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
                Path.of(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                "-d", clases.toString(), "stubs/pac/PacStandIn.java");
        Class<?> stub = new URLClassLoader(new URL[]{clases.toUri().toURL()}, FacturacionTest.class.getClassLoader())
                .loadClass("pac.PacStandIn");
        pac = stub.getConstructor(int.class, int.class).newInstance(0, 10);
        // start returns the port; saving it as PAC_URL_PRUEBAS points the PAC client at the local
        // server before any call is made.
        AppUtils.saveProperty("PAC_URL_PRUEBAS", "http://127.0.0.1:" + stub.getMethod("start").invoke(pac));

        // El emisor como lo guarda EmpresaConfigDialog (ambiente SANDBOX).
        IssuerConfig nuevo = new IssuerConfig();
        nuevo.setRfc("EKU9003173C9");
        nuevo.setRazonSocial("ESCUELA KEMPER URGATE");
        nuevo.setCodigoPostalFiscal("42501");
        nuevo.setSerieDefault("A");
        nuevo.setPacToken("token-prueba");
        nuevo.setPredeterminado(true);
        nuevo.insert();
        // Read back after insert so the emisor carries its database id, which facturar sends.
        emisor = IssuerConfig.findDefault();

        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String ahora = AppUtils.currentDateTime();
        db.executePrepared("INSERT INTO producto (codigo_barras, descripcion, existencia, precio_compra, fecha_creado, fecha_actualizado) VALUES (?, ?, ?, ?, ?, ?)",
                "7503000000010", "PRUEBA CFDI", 100, 30, ahora, ahora);
        // maxId is taken as the id of the row just inserted.
        idProducto = db.maxId("producto");
        // One piece at 58, the price that ventaAlCliente sells at.
        db.executePrepared("INSERT INTO precio_venta (id_producto, orden, tipo, precio, cantidad) VALUES (?, 1, 'PIEZA', 58, 1)", idProducto);
    }

    @AfterAll
    public static void fin() throws Exception {
        pac.getClass().getMethod("stop").invoke(pac);
    }

    private static int venta(Object... idYPrecio) {
        return ventaAlCliente(1, idYPrecio);
    }

    /** Venta de contado de 2 piezas a 58 (IVA incluido) con VentaService, más una pieza de cada otro producto dado a su precio. */
    public static int ventaAlCliente(int idCliente, Object... idYPrecio) {
        // The base line is 2 × 58 = 116. Each extra pair adds its price, so passing 125.28 gives a
        // total of 241.28.
        List<Map<String, Object>> detalles = new ArrayList<>(List.of(Map.of("idProducto", idProducto, "cantidad", 2f, "precioVenta", 58f,
                "importe", 116f, "presentacion", "PIEZA", "estado", "vendido", "cantidadPresentacion", 1f)));
        float total = 116f;
        for (int i = 0; i < idYPrecio.length; i += 2) {
            // Arguments come in id, price pairs. The price must be a Float because of the cast
            // below, and an odd count throws.
            detalles.add(Map.of("idProducto", idYPrecio[i], "cantidad", 1f, "precioVenta", idYPrecio[i + 1],
                    "importe", idYPrecio[i + 1], "presentacion", "PIEZA", "estado", "vendido", "cantidadPresentacion", 1f));
            total += (Float) idYPrecio[i + 1];
        }
        // Paid in cash for exactly the total, with nothing pending and no credit.
        Map<String, Object> venta = new HashMap<>(Map.of("idCaja", 1, "idCliente", idCliente, "idEmpleado", 1,
                "pagoRecibido", total, "totalVenta", total, "totalAPagar", total, "pendiente", 0f,
                "esVentaPagada", true, "permitirCredito", false, "formaPago", "EFECTIVO"));
        venta.put("detalles", detalles);
        return (Integer) new VentaService().procesarVenta(venta).get("idVenta");
    }

    /** Lo que hace la ruta POST /api/ventas/{id}/facturar (y FACTURAR del cobro); da la factura. */
    public static String[] facturar(int idVenta) {
        Map<String, Object> r = VentaService.timbrarVenta(idVenta, Map.of("idEmisor", emisor.getId()));
        assertEquals(true, r.get("exito"), String.valueOf(r.get("mensaje")));
        // The column order (id, uuid, folio, subtotal, total, estado) gives the indexes 0–5 that
        // the tests use. Only the first invoice of the sale is returned.
        return DatabaseConnectionManager.getInstance().queryRowsWithParams(
                "SELECT id, uuid, folio, subtotal, total, estado FROM factura WHERE id_venta = ?", List.of(String.valueOf(idVenta))).get(0);
    }

    private static String estadoEnPac(String uuid) throws Exception {
        return (String) pac.getClass().getMethod("estado", String.class).invoke(pac, uuid);
    }

    /** Emisor e impuestos: el botón "Probar Conexión PAC" lee el saldo; el IVA 16% del catálogo desglosa 116. */
    @Test
    void emisorEImpuestos() throws Exception {
        assertEquals("EKU9003173C9", IssuerConfig.findAllActivos().get(0).getRfc());
        assertEquals(pac.getClass().getMethod("getSaldo").invoke(pac), new SwPacClient().consultarSaldo(emisor));
        // 116 with IVA 16% included breaks down to 100 + 16.
        TaxCalculator.TaxResult desglose = TaxCalculator.calculateTaxes(116f, TaxCatalog.getRates());
        assertEquals(100f, desglose.getSubtotal());
        assertEquals(16f, desglose.getTotalTransferred());
    }

    /** Timbrar una venta: factura con el IVA calculado de la venta, venta TIMBRADA y un timbre menos. */
    @Test
    void facturarUnaVenta() throws Exception {
        // The balance is read before stamping so the test can check that exactly one stamp was
        // used.
        int saldo = new SwPacClient().consultarSaldo(emisor);
        int idVenta = venta();

        String[] factura = facturar(idVenta);

        assertEquals(100f, Float.parseFloat(factura[3]));
        assertEquals(116f, Float.parseFloat(factura[4]));
        assertEquals("TIMBRADA", factura[5]);
        assertEquals("TIMBRADA", new Sale(idVenta).getEstadoFactura());
        assertEquals("TIMBRADO", estadoEnPac(factura[1]));
        assertEquals(saldo - 1, new SwPacClient().consultarSaldo(emisor));
    }

    /**
     * Venta con un producto con IEPS 8% e IVA 16% (125.28 = 100 + 8 + 17.28) y otro solo con IVA
     * (2 x 58): el IVA del CFDI se calcula sobre importe más IEPS y la factura totaliza lo cobrado.
     */
    @Test
    void facturarConIeps() throws Exception {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        // Impuesto nuevo y activo, como lo guarda el catálogo de impuestos de Mi Negocio.
        new Impuesto("MX", "IEPS 8% BEBIDAS", "TRASLADO", "TASA", 0.08f, "003", true).insert();
        int idIeps = db.maxId("impuesto");
        // orElseThrow fails the test if the catalog has no tax named "IVA 16%".
        int idIva = TaxCatalog.getRates().stream().filter(i -> "IVA 16%".equals(i.getNombre())).findFirst().orElseThrow().getId();
        String ahora = AppUtils.currentDateTime();
        db.executePrepared("INSERT INTO producto (codigo_barras, descripcion, existencia, precio_compra, fecha_creado, fecha_actualizado) VALUES (?, ?, ?, ?, ?, ?)",
                "7503000000027", "REFRESCO CFDI", 100, 60, ahora, ahora);
        int idRefresco = db.maxId("producto");
        // Refresco: 100 + 8 IEPS = 108, and 16% of 108 = 17.28, so 125.28. The other product gives
        // 116 / 1.16 = 100, so the subtotal is 200.
        ProductoImpuesto.replaceImpuestos(idRefresco, List.of(idIva, idIeps));
        try {
            ProductoImpuesto.replaceImpuestos(idProducto, List.of(idIva));
            int idVenta = venta(idRefresco, 125.28f);

            String[] factura = facturar(idVenta);

            assertEquals(241.28f, new Sale(idVenta).getTotalPagar());
            assertEquals(200f, Float.parseFloat(factura[3]));
            assertEquals(new Sale(idVenta).getTotalPagar(), Float.parseFloat(factura[4]));
        } finally {
            // Las demás pruebas venden con el catálogo de siempre (solo IVA 16%).
            ProductoImpuesto.replaceImpuestos(idProducto, List.of());
            // The IEPS tax is deactivated, not deleted, so later catalog reads skip it.
            db.executePrepared("UPDATE impuesto SET is_activo = 0 WHERE id = ?", idIeps);
        }
    }

    /** Exportar XML: el CFDI timbrado queda en facturas/ y es lo que el reporte FACTURAS exporta. */
    @Test
    void exportarXml() throws Exception {
        String[] factura = facturar(venta());
        // The file name is serie_folio_uuid.xml; the serie "A" is the default set when the emisor
        // was created.
        String xml = Files.readString(Path.of(AppUtils.getDataDirectory(), "facturas",
                "A_" + factura[2] + "_" + factura[1] + ".xml"));
        // The rate is written with six decimals.
        assertTrue(xml.contains("UUID=\"" + factura[1] + "\"") && xml.contains("TasaOCuota=\"0.160000\""), xml);

        // Filtered by uuid because the report also lists invoices from the other tests.
        Invoice enReporte = FabricaReportes.generarReporte(ReportesSql.ReporteTipo.FACTURAS, null, null, 0, "TODOS", 0,
                FiltroReporte.OrigenFiltro.TODOS).stream().map(Invoice::new).filter(f -> f.getUuid().equals(factura[1]))
                .findFirst().orElseThrow();
        assertEquals(xml, enReporte.getXmlTimbrado());
    }

    /** Cancelar ante el SAT (motivo 02) desde el reporte: CANCELADA aquí y en el PAC. */
    @Test
    void cancelarUnaFactura() throws Exception {
        String[] factura = facturar(venta());

        new FacturacionClient().cancelar(Integer.parseInt(factura[0]), "02", "");

        assertEquals("CANCELADA", DatabaseConnectionManager.getInstance().queryRowsWithParams(
                "SELECT estado FROM factura WHERE id = ?", List.of(factura[0])).get(0)[0]);
        assertEquals("CANCELADO", estadoEnPac(factura[1]));
    }

    /** Factura global: el ticket sin facturar aparece en la búsqueda y queda FACTURADO_GLOBAL. */
    @Test
    void facturaGlobal() throws Exception {
        int idVenta = venta();
        // Today is both ends of the range. The substrings of yyyy-MM-dd give the month (5–7) and
        // the year (0–4).
        String hoy = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        FacturacionClient cliente = new FacturacionClient();
        // Read as Number because the numeric type of idVenta in the map is not fixed.
        assertTrue(cliente.pendientes(hoy, hoy).stream().anyMatch(t -> ((Number) t.get("idVenta")).intValue() == idVenta));

        Map<String, Object> global = cliente.emitir(List.of(idVenta), "01", hoy.substring(5, 7), hoy.substring(0, 4));

        assertEquals("TIMBRADO", estadoEnPac((String) global.get("uuid")));
        assertEquals("FACTURADO_GLOBAL", new Sale(idVenta).getEstadoFactura());
    }
}
