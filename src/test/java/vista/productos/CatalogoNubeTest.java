package vista.productos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import api.AesCipher;
import api.AppUtils;
import api.BingImageDownloader;
import api.ProductApiClient;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import modelo.producto.Producto;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * La pestaña de productos contra el stand-in del catálogo en la nube y del buscador de imágenes
 * (stubs/catalog, compilado y arrancado aquí): un código de barras se busca en la API configurada y
 * la imagen del producto se descarga del buscador.
 */
class CatalogoNubeTest {

    static Object servidor;
    static String base;

    @BeforeAll
    static void servidor() throws Exception {
        // user.home is moved to an empty temp directory before anything is saved. This way the
        // encrypted URL and the downloaded image land there and not in the real home.
        System.setProperty("user.home", Files.createTempDirectory("catalogo-home").toString());
        Path clases = Files.createTempDirectory("catalogo-stub");
        // The server source path is relative, so the test must run from the project root. The
        // compiled classes go to their own temp directory.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", clases.toString(),
                "stubs/catalog/CatalogStandIn.java");
        // The loader's parent is the test's own loader. The server class is never linked at
        // compile time and is reached only by reflection.
        Class<?> stub = new URLClassLoader(new URL[]{clases.toUri().toURL()}, CatalogoNubeTest.class.getClassLoader())
                .loadClass("catalog.CatalogStandIn");
        // Port 0 lets the system pick a free port. start() returns what becomes the port in base.
        servidor = stub.getConstructor(int.class).newInstance(0);
        base = "http://127.0.0.1:" + stub.getMethod("start").invoke(servidor);
        // Guardada como la guarda LicenceService (encryptNonEmpty, que es lo que lee decryptQuietly).
        AppUtils.saveProperty("VAR_API_PRODUCTS_URL", AesCipher.encryptNonEmpty(base + "/api/barcode/"));
        System.setProperty("isypos.imageSearchUrl", base + "/images/search?q=");
    }

    @AfterAll
    static void fin() throws Exception {
        System.clearProperty("isypos.imageSearchUrl");
        // user.home is not put back here.
        servidor.getClass().getMethod("stop").invoke(servidor);
    }

    @Test
    void codigoDeBarrasEImagenDesdeLaNube() {
        Producto producto = new ProductApiClient().findProduct("7501000111206", false);
        assertEquals("REFRESCO COLA 600 ML", producto.getDescripcion());

        assertTrue(BingImageDownloader.downloadImage(producto));
        assertTrue(new File(AppUtils.getImageDirectory() + producto.getId() + ".png").isFile());
    }
}
