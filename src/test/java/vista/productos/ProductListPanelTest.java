/*
 * Checks a product list panel and two history panels, always building Swing components inside
 * SwingUtilities.invokeAndWait. Values come back to the test thread through a one-element array or
 * a list, and the assertions run there. The tests cover four things: a search narrows the product
 * table, the context menu opens a price-history window, a "(" or "+" in history filters does not
 * throw, and movement rows are replaced and sorted. CatalogoPrueba prepares a shared home before
 * the first test and restores it after the last one, so any products and price changes that tests
 * create share one store.
 */
package vista.productos;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import modelo.producto.HistorialProducto;
import modelo.producto.PriceHistory;
import modelo.producto.Producto;
import vista.inventario.MovementPanel;
import vista.inventario.PriceHistoryPanel;

/** Búsqueda de la lista y el historial de precios de su menú contextual. */
class ProductListPanelTest {

    /**
     * Runs once, before any test in the class; every test depends on the home it prepares.
     */
    @BeforeAll
    static void home() throws Exception {
        CatalogoPrueba.homeVacio("lista-home");
    }

    /**
     * Runs after the last test so the home set up in home() does not leak into other test classes.
     */
    @AfterAll
    static void restaurar() {
        CatalogoPrueba.restaurarHome();
    }

    @Test
    void buscarFiltraPorDescripcion() throws Exception {
        // Only the first description contains "cola", so one row should survive the filter; the
        // search text is lower case and the descriptions are upper case, so a count of 1 also
        // requires a case-insensitive match.
        ArrayList<Producto> productos = new ArrayList<>(List.of(
                CatalogoPrueba.producto("7500000000101", "REFRESCO COLA 600ML", 10f, 15f),
                CatalogoPrueba.producto("7500000000102", "PAN BLANCO GRANDE", 20f, 30f)));
        // A captured local must be effectively final, so the row count leaves the lambda through
        // this one-element array.
        int[] filas = new int[1];
        SwingUtilities.invokeAndWait(() -> {
            ProductListPanel lista = new ProductListPanel(productos);
            try {
                // searchField is private, so its text is set through reflection.
                Field f = ProductListPanel.class.getDeclaredField("searchField");
                f.setAccessible(true);
                ((JTextComponent) f.get(lista)).setText("cola");
            } catch (ReflectiveOperationException e) {
                // Wrapping in an unchecked exception lets the failure escape the Runnable, and
                // invokeAndWait then rethrows it to the test.
                throw new IllegalStateException(e);
            }
            // Applies the filter explicitly, so the row count is read after filtering and does not
            // depend on a text listener firing.
            lista.refreshFilters();
            filas[0] = lista.productTable.getRowCount();
        });
        assertEquals(1, filas[0]);
    }

    /** HISTORIAL/PRECIOS > TODOS abre la ventana con los cambios de precio del producto elegido. */
    @Test
    void historialDePreciosAbreConLosCambios() throws Exception {
        // The price-change entry below is recorded before the panel exists, so the history window
        // should list exactly this one change.
        Producto p = CatalogoPrueba.producto("7500000000103", "ARROZ 1KG", 10f, 15f);
        PriceHistory.recordPriceChanges(p, 12f, null, null, 1, 1, PriceHistory.MOV_EDICION_MANUAL, "");
        // Starts at -1 so the assertion fails if no history window is found, instead of passing on
        // a default 0.
        int[] filas = {-1};
        SwingUtilities.invokeAndWait(() -> {
            ProductListPanel lista = new ProductListPanel(new ArrayList<>(List.of(p)));
            // Selects the only row so the menu item acts on this product.
            lista.productTable.setRowSelectionInterval(0, 0);
            for (java.awt.Component c : lista.productTable.getComponentPopupMenu().getComponents()) {
                if (c instanceof JMenu m && m.getText().equals("HISTORIAL/PRECIOS")) m.getItem(0).doClick();
            }
            // The window is found by its title prefix among all frames; its PriceHistoryPanel is
            // read as child 0 of the content pane, and dispose closes the frame so it does not
            // linger.
            for (Frame f : Frame.getFrames()) {
                if (f.isVisible() && f.getTitle().startsWith("Historial de Precios")) {
                    filas[0] = ((PriceHistoryPanel) ((JFrame) f).getContentPane().getComponent(0)).table.getRowCount();
                    f.dispose();
                }
            }
        });
        assertEquals(1, filas[0]);
    }

    /** Un "(" o "+" en la búsqueda de los historiales se busca como texto, no rompe el filtro. */
    @Test
    void busquedaDeHistorialesConParentesis() throws Exception {
        // filter is private in MovementPanel, so reflection is needed; PriceHistoryPanel.filter is
        // called directly.
        Method filtrar = MovementPanel.class.getDeclaredMethod("filter", String.class);
        filtrar.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            // "COLA (600" leaves a parenthesis open; the test only requires that no exception
            // comes out of the call.
            assertDoesNotThrow(() -> filtrar.invoke(new MovementPanel(), "COLA (600"));
            assertDoesNotThrow(() -> new PriceHistoryPanel().filter("+1"));
        });
    }

    /** Un producto sin movimientos no sigue mostrando los movimientos del producto anterior. */
    @Test
    void historialVacioLimpiaLosMovimientosAnteriores() throws Exception {
        int[] filas = new int[1];
        SwingUtilities.invokeAndWait(() -> {
            MovementPanel panel = new MovementPanel();
            // One blank movement fills a row first, so the empty list that follows must actually
            // clear the table to reach a count of 0.
            panel.setMovements(new ArrayList<>(List.of(new HistorialProducto())));
            panel.setMovements(new ArrayList<>());
            filas[0] = panel.table.getRowCount();
        });
        assertEquals(0, filas[0]);
    }

    /** Tras buscar, ordenar por CANTIDAD con entradas y salidas las ordena por su cantidad. */
    @Test
    void ordenarPorCantidadConEntradasYSalidas() throws Exception {
        Method filtrar = MovementPanel.class.getDeclaredMethod("filter", String.class);
        filtrar.setAccessible(true);
        List<Float> vistas = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            MovementPanel panel = new MovementPanel();
            ArrayList<HistorialProducto> movimientos = new ArrayList<>();
            // Quantities of mixed sign: a numeric ascending sort gives -3, 5, 10, while a text
            // sort of the same values would put 10 before 5.
            for (float cantidad : new float[] {5f, -3f, 10f}) {
                HistorialProducto h = new HistorialProducto();
                h.setCantidad(cantidad);
                movimientos.add(h);
            }
            panel.setMovements(movimientos);
            try {
                // Runs a search with empty text first, so sorting happens after a filter has been
                // applied.
                filtrar.invoke(panel, "");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // Column 5 is taken as CANTIDAD; a single toggle on a column with no sort yet sorts it
            // ascending.
            panel.table.getRowSorter().toggleSortOrder(5);
            for (int fila = 0; fila < panel.table.getRowCount(); fila++) {
                // Maps each view row back to its model index so the quantity is read from the list
                // that was given to the panel.
                vistas.add(movimientos.get(panel.table.convertRowIndexToModel(fila)).getCantidad());
            }
        });
        assertEquals(List.of(-3f, 5f, 10f), vistas);
    }
}
