/*
 * Drives labels, a print preview, a cash drawer and a serial scale through local device processes.
 * Labels print to the CUPS queue TICKETS; the new PDF is read back by text extraction and by
 * rendering page 0 at 300 DPI and decoding its barcode with ZXing. The drawer codes go to CAJON,
 * and only the bytes appended to cajon.bin are compared. The scale is a bash script that creates a
 * pseudo-terminal for SerialScale to open. home() must run first: it sets headless AWT and a
 * temporary home, and fails early if the queues are missing.
 */
package api.printing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import api.AppStrings;
import api.AppUtils;
import api.SerialScale;

import app.cache.ProductCache;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import conexion.DatabaseConnectionManager;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telrotia.DigitField;

import vista.Componentes;
import vista.venta_productos.etiquetador.ConfiguracionEtiqueta;
import vista.venta_productos.etiquetador.ConfiguracionEtiqueta.Elemento;
import vista.venta_productos.etiquetador.LabelPreviewPanel;
import vista.venta_productos.etiquetador.LabelPrintPanel;

/**
 * A label with its barcode (also the one the labeler prints for a product found by its code), the
 * cash-drawer pulse and a scale reading, each through its device stand-in: the CUPS queues of
 * stubs/printing/cups.sh and the pty scale of stubs/scale/scale.sh.
 */
class DevicesTest {

    @BeforeAll
    static void home() throws Exception {
        // Headless mode is fixed when AWT first starts, so it is set before any component is
        // built.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", Files.createTempDirectory("devices-home").toString());
        CupsQueues.assertQueuesReady();
    }

    @Test
    void etiquetaConCodigoDeBarras() throws Exception {
        // The fourth element's text is the code that codigoLeido must decode back from the printed
        // page.
        ConfiguracionEtiqueta cfg = new ConfiguracionEtiqueta(new Elemento("GALLETAS", 4, 0, 8),
                new Elemento("$25.00", 4, 0, 8), new Elemento("", 0, 0, 8), new Elemento("7501031311309", 4, 0, 10),
                new ConfiguracionEtiqueta.Papel(50, 30, false), false, "110001", "EAN13", CupsQueues.TICKETS, 1,
                false, 0, 0);
        // printedPdf lists OUT before the job runs, so only a PDF that appears afterwards counts
        // as this label.
        File pdf = CupsQueues.printedPdf(() -> new LabelPreviewPanel(cfg).printLabel());
        assertEquals("7501031311309", codigoLeido(pdf));
    }

    /** BANDERA: con otro texto de muestra las páginas se cuentan de nuevo (no quedan las del texto anterior). */
    @Test
    void banderaConOtroTextoCuentaSusPaginas() {
        Properties cfg = new Properties();
        cfg.setProperty("FONT_NAME", "Dialog");
        cfg.setProperty("FONT_SIZE", "48");
        cfg.setProperty("PRINTER_NAME", CupsQueues.TICKETS);
        cfg.setProperty("X_POSITION", "10");
        // Forty repetitions at size 48 need more than one page; after configure with a short text,
        // the count must fall to exactly one.
        PrintPreviewPanel bandera = new PrintPreviewPanel("BANDERA ".repeat(40), cfg);
        assertTrue(bandera.getPageCount() > 1);
        bandera.configure(cfg, "HOLA");
        assertEquals(1, bandera.getPageCount());
    }

    /** ETIQUETADOR: Enter en Buscar con el código de un producto imprime su etiqueta con su código. */
    @Test
    void etiquetaDelProductoBuscado() throws Exception {
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        String ahora = AppUtils.currentDateTime();
        db.executePrepared("INSERT INTO producto (codigo_barras, descripcion, existencia, precio_compra, fecha_creado, fecha_actualizado) VALUES (?, ?, ?, ?, ?, ?)",
                "7501055300075", "GALLETAS MARIAS", 20, 12, ahora, ahora);
        // maxId takes the newest product id, which is the row just inserted, as long as nothing
        // else inserts at the same time.
        int id = db.maxId("producto");
        db.executePrepared("INSERT INTO precio_venta (id_producto, orden, tipo, precio, cantidad) VALUES (?, 1, 'PIEZA', 18.5, 1)", id);
        ProductCache.getOrLoad(id, true); // lo que hace el arranque con el catálogo
        // The cache may fill in the background, so the loop waits up to 100 × 50 ms = 5 s for the
        // code to be findable. A timeout does not fail the test here; the print assertions below
        // do.
        for (int i = 0; i < 100 && ProductCache.findByName("7501055300075") == null; i++) Thread.sleep(50);
        AppUtils.saveToSettings("PRINTER_NAME", CupsQueues.TICKETS);
        AppUtils.saveToSettings(AppStrings.PRINT_LABEL, "110001"); // descripción, precio y código
        AppUtils.saveToSettings("PAPER_WIDTH_MM", "60");
        AppUtils.saveToSettings("PAPER_HEIGHT_MM", "30");
        LabelPrintPanel etiquetador = new LabelPrintPanel();
        DigitField buscar = Componentes.primero(etiquetador, DigitField.class);

        File pdf = CupsQueues.printedPdf(() -> {
            buscar.setText("7501055300075");
            // A synthetic Enter release is handed to every key listener directly on the test
            // thread; no keyPressed or keyTyped event is sent.
            KeyEvent enter = new KeyEvent(buscar, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n');
            for (KeyListener l : buscar.getKeyListeners()) l.keyReleased(enter); // sin pantalla no hay foco
        });

        try (PDDocument doc = PDDocument.load(pdf)) {
            // assertHolds strips white space from the expected lines too, so "GALLETAS MARIAS"
            // matches the joined text; the 18.5 price must print as 18.50.
            CupsQueues.assertHolds(new PDFTextStripper().getText(doc).replaceAll("\\s", ""), "GALLETAS MARIAS", "18.50");
        }
        assertEquals("7501055300075", codigoLeido(pdf));
    }

    private static String codigoLeido(File pdf) throws Exception {
        BufferedImage page;
        try (PDDocument doc = PDDocument.load(pdf)) {
            // Page 0 is rasterized at 300 DPI. decode throws when it finds no code, which fails
            // the calling test.
            page = new PDFRenderer(doc).renderImageWithDPI(0, 300);
        }
        return new MultiFormatReader().decode(
                new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(page))),
                Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }

    @Test
    void abrirCajon() throws Exception {
        File cajon = new File(CupsQueues.OUT, "cajon.bin");
        // length() is 0 when cajon.bin does not exist yet, so the first run compares from the
        // start of the file.
        long before = cajon.length();
        AppUtils.openCashDrawer(CupsQueues.CAJON, "27, 112, 0, 60, 120");
        long end = System.currentTimeMillis() + 30_000;
        // Waits up to 30 s for at least five new bytes, one for each value in the code string
        // sent.
        while (cajon.length() < before + 5 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        byte[] all = Files.readAllBytes(cajon.toPath());
        assertArrayEquals(new byte[] {27, 112, 0, 60, 120}, Arrays.copyOfRange(all, (int) before, all.length));
    }

    @Test
    void pesoDeLaBascula() throws Exception {
        File tty = new File(Files.createTempDirectory("bascula").toFile(), "ttyBASCULA");
        // The script is given the pty path and the reading "001.250", which the listener is
        // expected to deliver as "1.250".
        Process stub = new ProcessBuilder("bash", "stubs/scale/scale.sh", tty.getPath(), "001.250")
                .redirectErrorStream(true).start();
        try {
            // Waits up to 50 × 100 ms = 5 s for the script to create the device node before the
            // scale opens it.
            for (int i = 0; i < 50 && !tty.exists(); i++) {
                Thread.sleep(100);
            }
            LinkedBlockingQueue<String> pesos = new LinkedBlockingQueue<>();
            SerialScale scale = SerialScale.getInstance(tty.getPath(), 9600, null);
            scale.setListener(pesos::offer);
            assertTrue(scale.open(), "no se abrió " + tty);
            scale.write("P");
            // poll returns null after 10 s with no reading, and the null fails assertEquals.
            assertEquals("1.250", pesos.poll(10, TimeUnit.SECONDS));
            scale.close();
        } finally {
            // The script process is destroyed even when an assertion fails, so it does not outlive
            // the test.
            stub.destroy();
        }
    }
}
