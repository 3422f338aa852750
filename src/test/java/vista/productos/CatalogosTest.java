/*
 * Checks product catalog pieces against an empty home that CatalogoPrueba prepares once per class:
 * brand rows created, renamed and deleted through Marca, the private replacement routine of
 * FindReplaceDialog called by reflection, and the filter methods of four catalog panels fed a
 * single parenthesis.
 */
package vista.productos;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import modelo.producto.Marca;
import modelo.producto.Producto;
import vista.productos.brand.BrandPanel;
import vista.productos.classification.ClassificationPanel;
import vista.productos.precios.PreciosTiendasPanel;
import vista.productos.variantes.VariantPanel;

/** Marcas (alta, cambio de nombre, baja) y el buscar/reemplazar de descripciones. */
class CatalogosTest {

    @BeforeAll
    static void home() throws Exception {
        // Gives this class an empty home; restaurarHome is called once all tests have run.
        CatalogoPrueba.homeVacio("catalogos-home");
    }

    @AfterAll
    static void restaurar() {
        CatalogoPrueba.restaurarHome();
    }

    private static boolean existe(String nombre) {
        // Reads the whole brand list on each call and compares descriptions exactly, so case
        // matters.
        List<Marca> marcas = new Marca().listar();
        return marcas.stream().anyMatch(m -> nombre.equals(m.getDescripcion()));
    }

    @Test
    void marcaSeAgregaRenombraYElimina() {
        // Created in lowercase and looked up in uppercase, so the stored description is expected
        // upper-cased; the rename below is checked the same way.
        Marca marca = new Marca("marca prueba");
        assertTrue(marca.getId() > 1);
        assertTrue(existe("MARCA PRUEBA"));

        marca.actualizarDescripcion("marca renombrada");
        assertTrue(existe("MARCA RENOMBRADA"));
        assertFalse(existe("MARCA PRUEBA"));

        assertTrue(marca.eliminar());
        assertFalse(existe("MARCA RENOMBRADA"));
    }

    /** Con palabras completas, "CAJA" no cambia dentro de "CAJAS". */
    @Test
    void reemplazoPorPalabraCompleta() throws Exception {
        // computeReplacement is private and static, so it is fetched by its full parameter list
        // and invoked with a null target.
        Method m = FindReplaceDialog.class.getDeclaredMethod("computeReplacement", String.class, String.class,
                String.class, boolean.class, boolean.class, boolean.class, FindReplaceDialog.MatchMode.class);
        m.setAccessible(true);
        // Only the standalone CAJA becomes PAQUETE; the CAJA inside CAJAS stays.
        assertEquals("PAQUETE CAJAS 10",
                m.invoke(null, "CAJA CAJAS 10", "CAJA", "PAQUETE", true, true, false,
                        FindReplaceDialog.MatchMode.CONTENGA));
    }

    /** Con MAYÚSCULAS marcado, una descripción que no contiene lo buscado queda igual. */
    @Test
    void mayusculasSoloDondeSeReemplaza() throws Exception {
        Method m = FindReplaceDialog.class.getDeclaredMethod("computeReplacement", String.class, String.class,
                String.class, boolean.class, boolean.class, boolean.class, FindReplaceDialog.MatchMode.class);
        m.setAccessible(true);
        assertEquals("Pan blanco", m.invoke(null, "Pan blanco", "COLA", "SODA", true, false, true,
                FindReplaceDialog.MatchMode.CONTENGA));
    }

    /** Un "(" en el buscador de marcas, variantes, clasificaciones o precios se busca como texto. */
    @Test
    void busquedaDeCatalogosConParentesis() throws Exception {
        // The assertion runs inside invokeAndWait; a failure there comes back wrapped in an
        // InvocationTargetException that the test method rethrows, so it still fails the test.
        SwingUtilities.invokeAndWait(() -> assertDoesNotThrow(() -> {
            new BrandPanel(new ArrayList<>()).filter("(");
            new VariantPanel(new ArrayList<>()).applyFilter("(");
            new ClassificationPanel(new ArrayList<>()).applyFilter("(");
            new PreciosTiendasPanel(new ArrayList<>()).filterRows("(");
        }));
    }

    /** Una segunda consulta de precios en tiendas no vacía la lista de productos del catálogo. */
    @Test
    void preciosTiendasConservaLaListaDeProductos() throws Exception {
        ArrayList<Producto> productos = new ArrayList<>(List.of(new Producto()));
        // The same list is given to the constructor and to setProductos, and must still hold its
        // one product afterwards.
        SwingUtilities.invokeAndWait(() -> new PreciosTiendasPanel(productos).setProductos(productos));
        assertEquals(1, productos.size());
    }
}
