/*
 * Drives the product catalog panel, the batch panels and the product model against an empty home
 * that CatalogoPrueba prepares once and restores after the class. Products are inserted through
 * CatalogoPrueba.producto, Swing work runs inside SwingUtilities.invokeAndWait with results passed
 * out through one-element arrays or lists, and assertions then reread the database through new
 * Producto objects. The lot tests type a code and quantity into the first RestrictedTextField and
 * NumericTextField found by Componentes and send an Enter key to keyTyped, recording what the
 * field and the lot list hold afterwards. The layout test walks the component tree of a full-size
 * window looking for text fields with no visible area.
 */
package vista.productos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import modelo.cliente.Employee;
import modelo.producto.LoteCaducidad;
import modelo.producto.PriceHistory;
import modelo.producto.Producto;
import modelo.producto.ProductoPaquete;
import modelo.producto.ProductoPresentacion;
import modelo.variante.Variant;
import modelo.variante.VariantDetail;
import telrotia.NumericTextField;
import telrotia.RestrictedTextField;
import vista.Componentes;
import vista.productos.lote.BatchPanel;
import vista.productos.lote.BatchTablePanel;

/** Alta/edición desde la pestaña de productos y el precio de las variantes. */
class ProductCatalogPanelTest {

    @BeforeAll
    static void home() throws Exception {
        // Gives this class an empty home; restaurarHome is called once all tests have run.
        CatalogoPrueba.homeVacio("catalogo-home");
    }

    @AfterAll
    static void restaurar() {
        CatalogoPrueba.restaurarHome();
    }

    /** Un código que ya existe no abre un alta: se edita el mismo producto y el costo nuevo queda. */
    @Test
    void codigoExistenteSeEditaYGuardaElCosto() throws Exception {
        Producto p = CatalogoPrueba.producto("7500000000201", "LECHE ENTERA 1L", 10f, 15f);
        ArrayList<Producto> productos = new ArrayList<>(List.of(p));
        boolean[] guardado = new boolean[1];
        Producto[] encontrado = new Producto[1];
        SwingUtilities.invokeAndWait(() -> {
            ProductCatalogPanel catalogo = new ProductCatalogPanel(new Employee(1), productos, null);
            // Looking up an existing barcode is expected to return that same product, so the cost
            // set next applies to it.
            encontrado[0] = catalogo.lookupBarcode("7500000000201");
            catalogo.getFormPanel().setCost(12.5f);
            guardado[0] = catalogo.saveChanges();
        });
        assertNotNull(encontrado[0]);
        assertEquals(p.getId(), encontrado[0].getId());
        // Still one product in the list: the lookup added no entry.
        assertEquals(1, productos.size());
        assertTrue(guardado[0]);
        // Reread from the database rather than taken from the panel, the cost must be 12.5, and
        // the change must have left at least one price history entry.
        assertEquals(12.5f, new Producto().buscarPorId(p.getId()).getPrecioCompra(), 0.001f);
        assertFalse(new PriceHistory().listByProductAndPeriod(p.getId(), null).isEmpty());
    }

    /** Los demás productos de la variante toman los precios de venta del producto editado. */
    @Test
    void variantesTomanLosPreciosDeVenta() throws Exception {
        Producto chica = CatalogoPrueba.producto("7500000000301", "PLAYERA CHICA", 50f, 100f);
        Producto grande = CatalogoPrueba.producto("7500000000302", "PLAYERA GRANDE", 50f, 90f);
        Variant talla = new Variant("TALLAS PRUEBA", true);
        ArrayList<VariantDetail> detalles = new ArrayList<>(List.of(
                new VariantDetail(talla.getId(), chica), new VariantDetail(talla.getId(), grande)));
        new VariantDetail().insertAll(detalles);
        ArrayList<Producto> productos = new ArrayList<>(List.of(chica, grande));
        // Marks both products as members of the variant in the database; the next line gives the
        // in-memory chica the same variant id.
        new Producto().setVarianteMasivo(productos, true, talla.getId());
        chica.setIdVariante(talla.getId());
        int[] actualizados = new int[1];
        SwingUtilities.invokeAndWait(() -> {
            ProductCatalogPanel catalogo = new ProductCatalogPanel(new Employee(1), productos, null);
            // One product, grande, is expected to be updated from chica's prices.
            actualizados[0] = catalogo.updateVariants(chica, true, false);
        });
        assertEquals(1, actualizados[0]);
        ArrayList<ProductoPresentacion> precios = new Producto().buscarPorId(grande.getId()).getListaPrecioVenta();
        assertEquals(1, precios.size());
        // grande now has a single sale price of 100, the value chica was created with, in place of
        // its own 90.
        assertEquals(100f, precios.get(0).getPrecioVenta(), 0.001f);
    }

    /** Un paquete con medio kilo de contenido se vuelve a leer con 0.5, no con 0. */
    @Test
    void paqueteConservaCantidadFraccionaria() {
        Producto queso = CatalogoPrueba.producto("7500000000401", "QUESO A GRANEL", 50f, 90f);
        Producto paquete = CatalogoPrueba.producto("7500000000402", "PAQUETE QUESO", 30f, 60f);
        // The column assignment is passed as text; here it marks the second product as a package
        // before its content of 0.5 of the cheese is added.
        new Producto().actualizarMasivo("is_paquete = 1", List.of(paquete));
        new ProductoPaquete(paquete.getId(), queso, 0.5f).insert();

        // Read back from the database, the quantity must be 0.5 within 0.001.
        assertEquals(0.5f, new Producto().buscarPorId(paquete.getId()).getListaProductoPaquete().get(0).getCantidad(), 0.001f);
    }

    /** Dos lotes de 1.5 cubren una existencia de 3: el total es 3.0 y no queda nada pendiente. */
    @Test
    void lotesFraccionariosSumanCompletos() throws Exception {
        String[] total = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            BatchTablePanel lotes = new BatchTablePanel();
            // Two lots of 1.5 against an existence of 3, the second argument.
            lotes.setBatches(new ArrayList<>(List.of(
                    new LoteCaducidad(0, 1, "L1", "2030-01-01", "", 1.5f, "", "PIEZA"),
                    new LoteCaducidad(0, 1, "L2", "2030-01-01", "", 1.5f, "", "PIEZA"))), 3f);
            // Picks the first label whose text starts with TOTAL, or null if there is none, which
            // then fails the assertion.
            total[0] = Componentes.todos(lotes, JLabel.class).stream().map(JLabel::getText)
                    .filter(t -> t.startsWith("TOTAL")).findFirst().orElse(null);
        });
        assertEquals("TOTAL : 3.0", total[0]);
    }

    /**
     * Con L1 seleccionado, agregar L2 otra vez actualiza la fila de L2; si la cantidad no cabe en
     * la existencia, los campos quedan escritos.
     */
    @Test
    void loteExistenteSeActualizaEnSuFila() throws Exception {
        List<String> vistos = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            Producto p = new Producto();
            p.setListaLoteCaducidads(new ArrayList<>(List.of(
                    new LoteCaducidad(0, 1, "L1", "2030-01-01", "", 3f, "", "PIEZA"),
                    new LoteCaducidad(0, 1, "L2", "2030-01-01", "", 4f, "", "PIEZA"))));
            BatchPanel lotes = new BatchPanel();
            // The text field holds 10, the limit the lot quantities are checked against: L1's 3
            // plus a new 8 for L2 makes 11 and is rejected, while 3 + 5 = 8 fits.
            lotes.loadProducto(p, new JTextField("10"));
            JTextField lote = Componentes.primero(lotes, RestrictedTextField.class);
            JTextField cantidad = Componentes.primero(lotes, NumericTextField.class);
            for (String cuantos : List.of("8", "5")) {
                // L1 is reselected before each entry, so both attempts run with the other lot's
                // row selected.
                Componentes.primero(lotes, JTable.class).setRowSelectionInterval(0, 0);
                lote.setText("L2");
                cantidad.setText(cuantos);
                lotes.keyTyped(new KeyEvent(cantidad, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
                vistos.add(lote.getText() + " " + lotes.getBatches().stream().map(l -> l.getLote() + "=" + l.getExistenciaFinal()).toList());
            }
        });
        // The rejected 8 keeps L2 in the field with both lots unchanged; the accepted 5 clears the
        // field and replaces L2's 4.
        assertEquals(List.of("L2 [L1=3.0, L2=4.0]", " [L1=3.0, L2=5.0]"), vistos);
    }

    /** Un producto nuevo (aún sin cargar) con LOTE/CADUCIDAD muestra la pestaña y acepta su primer lote. */
    @Test
    void productoNuevoAgregaSuPrimerLote() throws Exception {
        List<String> vistos = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            BatchPanel lotes = new BatchPanel();
            // A null product is passed, as for one not yet saved; the existence field still holds
            // 10.
            lotes.loadProducto(null, new JTextField("10"));
            Componentes.primero(lotes, RestrictedTextField.class).setText("A1");
            JTextField cantidad = Componentes.primero(lotes, NumericTextField.class);
            cantidad.setText("4");
            lotes.keyTyped(new KeyEvent(cantidad, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
            lotes.getBatches().forEach(l -> vistos.add(l.getLote() + "=" + l.getExistenciaFinal()));
        });
        // The first lot is added with its typed quantity of 4.
        assertEquals(List.of("A1=4.0"), vistos);
    }

    /** En la pantalla de 1366x768 todos los campos del formulario se ven junto a la lista. */
    @Test
    void camposVisiblesA1366x768() throws Exception {
        List<String> ocultos = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            JFrame ventana = new JFrame();
            ventana.add(new ProductCatalogPanel(new Employee(1), new ArrayList<>(), ventana));
            // The window is sized, shown and validated before the walk so every component has its
            // final bounds.
            ventana.setBounds(0, 0, 1366, 768);
            ventana.setVisible(true);
            ventana.validate();
            ocultos(ventana.getContentPane(), ocultos);
            // Disposed inside the same event-thread task, before the assertion runs.
            ventana.dispose();
        });
        assertEquals(List.of(), ocultos);
    }

    /** Campos de texto mostrados cuya parte visible no tiene alto (quedaron fuera de su fila). */
    private static void ocultos(Container padre, List<String> ocultos) {
        for (Component c : padre.getComponents()) {
            // A field counts as hidden only if it is showing yet its visible rectangle is empty,
            // as when the layout pushes it out of its row.
            if (c instanceof JTextComponent campo && campo.isShowing() && campo.getVisibleRect().isEmpty()) {
                ocultos.add(campo.getClass().getSimpleName() + " " + campo.getBounds());
            }
            // Every container is searched, text components included, since they extend Container.
            if (c instanceof Container hijo) {
                ocultos(hijo, ocultos);
            }
        }
    }
}
