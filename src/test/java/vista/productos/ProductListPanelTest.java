package vista.productos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import modelo.producto.Producto;

/** La búsqueda de la lista deja solo los productos cuya descripción contiene el texto. */
class ProductListPanelTest {

    @BeforeAll
    static void home() throws Exception {
        CatalogoPrueba.homeVacio("lista-home");
    }

    @AfterAll
    static void restaurar() {
        CatalogoPrueba.restaurarHome();
    }

    @Test
    void buscarFiltraPorDescripcion() throws Exception {
        ArrayList<Producto> productos = new ArrayList<>(List.of(
                CatalogoPrueba.producto("7500000000101", "REFRESCO COLA 600ML", 10f, 15f),
                CatalogoPrueba.producto("7500000000102", "PAN BLANCO GRANDE", 20f, 30f)));
        int[] filas = new int[1];
        SwingUtilities.invokeAndWait(() -> {
            ProductListPanel lista = new ProductListPanel(productos);
            try {
                Field f = ProductListPanel.class.getDeclaredField("searchField");
                f.setAccessible(true);
                ((JTextComponent) f.get(lista)).setText("cola");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            lista.refreshFilters();
            filas[0] = lista.productTable.getRowCount();
        });
        assertEquals(1, filas[0]);
    }
}
