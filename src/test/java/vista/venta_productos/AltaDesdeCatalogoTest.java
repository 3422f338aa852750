package vista.venta_productos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import api.AppStrings;

import app.core.ProductData;

import conexion.CatalogoA1Test;
import conexion.DatabaseConnectionManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import modelo.cliente.Employee;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vista.Componentes;
import vista.productos.ProductFormPanel;

/**
 * Alta desde la pantalla de venta de un código que no es producto pero está en el catálogo a1
 * (escrito por stubs/a1/MakeA1.java, como en CatalogoA1Test): el formulario se llena con
 * AgregarProductoFrame.loadProduct y GUARDAR deja el costo del catálogo.
 */
class AltaDesdeCatalogoTest {

    @BeforeAll
    static void catalogo() throws Exception {
        // Set before the catalog is written and before any window opens the base.
        System.setProperty("user.home", Files.createTempDirectory("alta-a1-home").toString());
        Path csv = Files.createTempFile("catalogo", ".csv");
        // Files.writeString writes UTF-8, which keeps CAFÉ and UÑA intact. The costo column holds
        // 61.40 and 120.50, the values asserted below.
        Files.writeString(csv, "barcode,codigo_interno,clave_alterna,nombre,marca,categoria,unidad,precio,costo,precio_mayoreo,precio_medio_mayoreo,precio_distribuidor,caja,master,codigo_sat,descripcion_sat,peso,volumen_cm3,is_ferreteria\n"
                + "7501234500012,,,CAFÉ,CAFETAL,ABARROTES,PIEZA,89.90,61.40,,,,1,12,50201706,CAFE,0.5,500,0\n"
                + "7509876001010,10101,MART-16,MARTILLO DE UÑA 16 OZ MANGO DE FIBRA,HERRAMAX,MARTILLOS,PZA,189.00,120.50,165.00,175.00,120.50,6,36,27111602,MARTILLOS,0.75,1200,1\n");
        CatalogoA1Test.escribirA1(csv.toString());
    }

    /** Sí a "¿AGREGAR PRODUCTO NUEVO?", confirmar el precio y GUARDAR; devuelve el costo del formulario. */
    private static float agregar(String codigo) throws Exception {
        // The one-element array carries the cost out of the event-thread lambda.
        float[] costo = new float[1];
        SwingUtilities.invokeAndWait(() -> {
            AgregarProductoFrame ventana = new AgregarProductoFrame(null, new Employee(1), new ArrayList<>());
            ventana.loadProduct(new ProductData(codigo).toProduct());
            // The cost is read before any button is clicked, so it is what loadProduct filled in
            // from the catalog.
            costo[0] = Componentes.primero(ventana.getContentPane(), ProductFormPanel.class).getCost();
            Componentes.boton(ventana.getContentPane(), "AGREGAR").doClick();
            Componentes.boton(ventana.getContentPane(), AppStrings.SAVE_LABEL).doClick();
        });
        return costo[0];
    }

    /** producto.precio_compra y el precio de su fila de precio_compra. */
    private static String[] costoGuardado(String codigo) {
        // get(0) takes the first joined row and throws if the product was not saved.
        return DatabaseConnectionManager.getInstance().queryRowsWithParams("SELECT p.precio_compra, c.precio FROM producto p"
                + " JOIN precio_compra c ON c.id_producto = p.id WHERE p.codigo_barras = ?", List.of(codigo)).get(0);
    }

    @Test
    void elCostoDelCatalogoQuedaAlGuardar() throws Exception {
        // The 0.001 tolerance is there because 61.40 is not exact as a float.
        assertEquals(61.4f, agregar("7501234500012"), 0.001f);
        String[] cafe = costoGuardado("7501234500012");
        assertEquals(61.4f, Float.parseFloat(cafe[0]), 0.001f);
        assertEquals(61.4f, Float.parseFloat(cafe[1]), 0.001f);

        // The hardware row fills more columns (codigo_interno, mayoreo prices), and its cost must
        // still come from costo.
        assertEquals(120.5f, agregar("7509876001010"), 0.001f);
        String[] martillo = costoGuardado("7509876001010");
        assertEquals(120.5f, Float.parseFloat(martillo[0]), 0.001f);
        assertEquals(120.5f, Float.parseFloat(martillo[1]), 0.001f);
    }
}
