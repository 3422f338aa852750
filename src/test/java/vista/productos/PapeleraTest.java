package vista.productos;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import modelo.producto.Producto;

/** Eliminar desde la lista manda a la papelera (no borra) y restaurar lo regresa al catálogo. */
class PapeleraTest {

    @BeforeAll
    static void home() throws Exception {
        CatalogoPrueba.homeVacio("papelera-home");
    }

    @AfterAll
    static void restaurar() {
        CatalogoPrueba.restaurarHome();
    }

    private static boolean contiene(ArrayList<Producto> lista, int id) {
        return lista.stream().anyMatch(p -> p.getId() == id);
    }

    @Test
    void eliminarVaALaPapeleraYRestaurarLoRegresa() throws Exception {
        Producto p = CatalogoPrueba.producto("7500000000401", "GALLETAS SURTIDAS", 8f, 12f);
        ArrayList<Producto> productos = new ArrayList<>(List.of(p));
        // A one-slot array lets the lambda on the event thread hand the panel back to the test
        // thread.
        ProductListPanel[] lista = new ProductListPanel[1];
        SwingUtilities.invokeAndWait(() -> lista[0] = new ProductListPanel(productos));
        // DeleteProductsWorker is an inner class, so it is created through the panel instance.
        ProductListPanel.DeleteProductsWorker worker =
                lista[0].new DeleteProductsWorker(null, new ArrayList<>(List.of(p)), false);
        worker.execute();
        // get() returns once the background work ends. done() may still be queued.
        worker.get();
        // done() (que quita los productos de la tabla) corre después en el hilo de eventos.
        for (int i = 0; i < 40 && !lista[0].getTableProducts().isEmpty(); i++) {
            // An empty invokeAndWait drains queued events. There are at most 40 rounds of 50 ms,
            // about 2 s, and then the assertions run anyway.
            SwingUtilities.invokeAndWait(() -> { });
            Thread.sleep(50);
        }

        // Hidden, not deleted: the product is still in the base, listed only among the hidden
        // ones.
        assertTrue(contiene(new Producto().getProductosOcultos(), p.getId()));
        assertFalse(contiene(new Producto().getProductosVisibles(), p.getId()));
        assertTrue(lista[0].getTableProducts().isEmpty());

        // Lo mismo que hace el botón RESTAURAR de la papelera con los seleccionados.
        new Producto().setVisibleMasivo(true, new Producto().getProductosOcultos());
        // This restores every hidden product in the base, not just the one deleted above.
        assertTrue(contiene(new Producto().getProductosVisibles(), p.getId()));
    }
}
