/*
 * Writes an eight-column inventory workbook with a header row and one product row into a per-test
 * temporary directory. It then reads the file back with ProductFileReader and checks the number of
 * rows and selected fields. The sheet has no wholesale column, so the test checks that reading
 * still succeeds and fills that value with 0.
 */
package api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lectura de hojas de inventario (.xlsx). */
class ProductFileReaderTest {

    @TempDir
    Path dir;

    /** Una hoja sin la columna de mayoreo se lee entera, con mayoreo en 0. */
    @Test
    void inventarioSinColumnaDeMayoreo() throws Exception {
        Path archivo = dir.resolve("inventario.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream os = Files.newOutputStream(archivo)) {
            XSSFRow encabezado = wb.createSheet().createRow(0);
            XSSFRow fila = wb.getSheetAt(0).createRow(1);
            String[] titulos = {"Código", "Producto", "P. Costo", "P. Venta", "Departamento", "Existencia", "Inv. Mínimo", "Inv. Máximo"};
            // Each value lines up by index with its title. Integers are written as numeric cells
            // and strings as text cells.
            Object[] valores = {"A1", "Jabon", 10, 15, "LIMPIEZA", 4, 1, 9};
            for (int i = 0; i < titulos.length; i++) {
                encabezado.createCell(i).setCellValue(titulos[i]);
                if (valores[i] instanceof String) fila.createCell(i).setCellValue((String) valores[i]);
                else fila.createCell(i).setCellValue((Integer) valores[i]);
            }
            wb.write(os);
        }
        List<Object[]> filas = new ProductFileReader().readInventoryXlsx(archivo.toString());
        assertEquals(1, filas.size());
        // Element 1 is the uppercased name, element 3 the sale price, element 4 the missing
        // wholesale price and element 6 the stock. All numbers come back as Float.
        assertEquals(List.of("JABON", 15f, 0f, 4f), List.of(filas.get(0)[1], filas.get(0)[3], filas.get(0)[4], filas.get(0)[6]));
    }
}
