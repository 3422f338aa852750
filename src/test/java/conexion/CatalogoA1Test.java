package conexion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import api.AppUtils;

import app.core.ProductData;

import java.nio.file.Files;
import java.nio.file.Path;

import modelo.producto.Producto;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * El catálogo precargado data/a1 escrito por su stand-in (stubs/a1/MakeA1.java, corrido aquí con el
 * lanzador java sobre el CSV de ejemplo): un código de barras se lee por ProductDatabase (como lo
 * hacen CORREGIR DESCRIPCION y la venta) y por ProductCatalog (como el botón de precios del
 * formulario de productos).
 */
public class CatalogoA1Test {

    @BeforeAll
    static void catalogo() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", Files.createTempDirectory("a1-home").toString());
        // The path is relative, so tests must run with the project root as the working directory.
        escribirA1("stubs/a1/catalogo.csv");
    }

    /** Escribe el data/a1 de la carpeta de usuario actual desde un CSV, con el stand-in. */
    public static void escribirA1(String csv) throws Exception {
        // Runs the current JDK's java launcher in source-file mode on MakeA1.java, with the test
        // class path. Its output goes to the a1 data file of the current user.home.
        Process maker = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "stubs/a1/MakeA1.java", csv, AppUtils.getDataFilePath("a1"))
                .inheritIO().start();
        // The maker must exit with 0. waitFor has no timeout, so a hung maker hangs the test.
        assertEquals(0, maker.waitFor());
    }

    @Test
    void productoDelCatalogoPrecargado() {
        ProductData datos = new ProductData("7509876001041");
        assertTrue(datos.isFound());
        assertEquals("PINTURA VINILICA BLANCA 4 L", datos.getName());
        assertEquals("COLORES DEL VALLE", datos.getBrand());
        assertEquals("PINTURAS", datos.getCategory());

        Producto martillo = ProductCatalog.getInstance().findProductByKey("7509876001010", true);
        assertEquals("MART-16", martillo.getClave());
        assertEquals("10101 MARTILLO DE UNA 16 OZ MANGO DE FIBRA", martillo.getDescripcion());
        // Float values are compared with a 0.001 tolerance.
        assertEquals(120.5f, martillo.getCost(), 0.001f);
        assertEquals(189f, martillo.getPresentations().get(0).getPrice(), 0.001f);
    }
}
