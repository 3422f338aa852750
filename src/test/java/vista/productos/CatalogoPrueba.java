package vista.productos;

import java.nio.file.Files;

import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

/** Home vacío (la base en blanco se copia ahí al abrirse) y productos guardados en ella. */
final class CatalogoPrueba {

    private static String homeOriginal;

    private CatalogoPrueba() {
    }

    static void homeVacio(String nombre) throws Exception {
        homeOriginal = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory(nombre).toString());
    }

    /**
     * homeOriginal is a single static. Calling homeVacio twice without restoring in between loses
     * the real home.
     */
    static void restaurarHome() {
        System.setProperty("user.home", homeOriginal);
    }

    /** Guarda un producto visible con un precio de venta PIEZA y lo devuelve leído de la base. */
    static Producto producto(String codigo, String descripcion, float costo, float precio) {
        Producto p = new Producto();
        p.setCodigoBarras(codigo);
        p.setDescripcion(descripcion);
        p.setPrecioCompra(costo);
        p.setExistencia(5);
        p.setVisible(true);
        int id = p.insert();
        // The sale price is stored only as a separate PIEZA presentation row, after the product
        // has its id.
        new ProductoPresentacion(id, 1, "PIEZA", precio, 1f, false, false, 0f).insert();
        // The product is read back from the base, so callers see stored values and not the object
        // built above.
        return new Producto().buscarPorId(id);
    }
}
