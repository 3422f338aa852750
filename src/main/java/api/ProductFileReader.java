/*
 * Loads product and inventory rows from spreadsheet and text files into lists of Object arrays,
 * and writes a sold-products log back out as an .xlsx file. Each reader picks a layout: fixed cell
 * positions, header-name lookup, generic cell-by-cell copy, or a fixed 23-column product sheet
 * that falls back to CSV parsing when the file looks like text. Small helpers turn POI cells or
 * CSV fields into trimmed strings and floats, using empty text or zero when a value is absent.
 * Most I/O failures are logged and the rows gathered so far are returned. The readers share no
 * state, and each call opens and reads its file on its own.
 */
package api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The inventory and product-file readers are instance methods, so callers need an instance for
 * those two; all other entry points are static.
 */
public class ProductFileReader {

    private int counter = 0;

    /**
     * Expects a fixed layout on the first sheet, with data in eight columns from the eighth row
     * on; each returned array has ten entries in the order listed below.
     */
    public static ArrayList<Object[]> readFixedLayoutXlsx(String filepath) {
        /*
        Lee los datos de un archivo Excel (.xlsx) con la biblioteca Apache POI,
        a partir de la fila con índice 7 (omitiendo las primeras 7 filas).
         */
        FileInputStream fis = null;
        ArrayList<Object[]> data = new ArrayList<Object[]>();
        try {
            File file = new File(filepath);
            fis = new FileInputStream(file);

            XSSFWorkbook workbook = new XSSFWorkbook(fis); //Abrir el libro
            XSSFSheet sheet = workbook.getSheetAt(0); //Abrir una hoja especificada
            // getLastRowNum is a zero-based index, which is why the loop runs up to and including
            // it.
            int rowCount = sheet.getLastRowNum(); //obtener el índice de la última fila.

            for (int i = 7; i <= rowCount; i++) {
                XSSFRow row = workbook.getSheetAt(0).getRow(i);
                // Every row from index 7 to the last must exist and have cells 0 to 7; a missing
                // row or cell throws here, and because only I/O exceptions are caught, that
                // exception leaves the method.
                XSSFCell cell0 = row.getCell(0);
                XSSFCell cell1 = row.getCell(1);
                XSSFCell cell2 = row.getCell(2);
                XSSFCell cell3 = row.getCell(3);
                XSSFCell cell4 = row.getCell(4);
                XSSFCell cell5 = row.getCell(5);
                XSSFCell cell6 = row.getCell(6);
                XSSFCell cell7 = row.getCell(7);

                String productCode = AppUtils.normalizeCode(cell0.getStringCellValue());
                String productName = cell1.getStringCellValue().toUpperCase().replaceAll("'", " ");
                String productType = cell2.getStringCellValue().toUpperCase();
                // getRawValue gives the cell's stored text, so numeric cells parse directly, for
                // example a stored "12.5" becomes 12.5f.
                float productCost = Float.parseFloat(cell3.getRawValue());
                float productPrice = Float.parseFloat(cell4.getRawValue());
                float productWholesalePrice = Float.parseFloat(cell5.getRawValue());
                // The two stock columns are read as string cells, so here a numeric cell throws
                // instead of parsing.
                float productAmount = Float.parseFloat(cell6.getStringCellValue());
                float productMinAmount = Float.parseFloat(cell7.getStringCellValue());
                // Cost divided by minimum amount; cost 10 and minimum 4 give 2.5. A zero minimum
                // gives Infinity or NaN in float arithmetic rather than an exception. The last
                // entry of each array is always the constant 5f.
                float productMultiple = (productCost / productMinAmount);

                // productCode, productName, productType, productCost, productPrice, productWholesalePrice, productAmount, productMinAmount, productMultiple, productMaxAmount
                data.add(new Object[]{productCode, productName, productType, productCost, productPrice, productWholesalePrice, productAmount, productMinAmount, productMultiple, 5f});
            }

        } catch (FileNotFoundException e) {
            // On a read failure the method returns whatever rows were added before the failure,
            // possibly none.
            Logger.getLogger(ProductFileReader.class.getName()).log(Level.SEVERE, null, e);
        } catch (IOException e) {
            Logger.getLogger(ProductFileReader.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(ProductFileReader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return data;
    }

    // Índice de cada campo en cada fila leída del archivo Excel
    public static int IDX_0 = 0;
    /**
     * These indexes match positions 0 to 8 of the arrays built by readInventoryXlsx; position 9,
     * the sale type, has no constant.
     */
    public static int IDX_1 = 1;
    public static int IDX_2 = 2;
    public static int IDX_3 = 3;
    public static int IDX_4 = 4;
    public static int IDX_5 = 5;
    public static int IDX_6 = 6;
    public static int IDX_7 = 7;
    public static int IDX_8 = 8;

    /**
     * Lee un archivo de inventario Excel (.xlsx) desde la ruta especificada.
     * <p>
     * La primera fila debe contener los encabezados y las siguientes los datos.
     * Cada fila retornada representa un producto con las siguientes columnas:
     * <ul>
     *   <li>IDX_0: Código de producto (String)</li>
     *   <li>IDX_1: Nombre del producto (String)</li>
     *   <li>IDX_2: Costo del producto (Float)</li>
     *   <li>IDX_3: Precio de venta (Float)</li>
     *   <li>IDX_4: Precio de mayoreo (Float)</li>
     *   <li>IDX_5: Departamento o categoría (String)</li>
     *   <li>IDX_6: Existencia actual (Float)</li>
     *   <li>IDX_7: Inventario mínimo (Float)</li>
     *   <li>IDX_8: Inventario máximo (Float)</li>
     * </ul>
     *
     * Se utiliza un bloque try-with-resources para cerrar automáticamente el flujo
     * de entrada.
     *
     * @param filepath Ruta del archivo Excel a leer.
     * @return Lista de arreglos de objetos con los datos del inventario.
     */
    public final List<Object[]> readInventoryXlsx(String filepath) {
        // Finds each column by its header text rather than its position, so the columns can be in
        // any order; rows are then read from index 1 down to the last row.
        List<Object[]> data = new ArrayList<>();
        try (FileInputStream fis = new FileInputStream(new File(filepath))) {
            XSSFWorkbook workbook = new XSSFWorkbook(fis);
            XSSFSheet sheet = workbook.getSheetAt(0);
            int rowCount = sheet.getLastRowNum();

            XSSFRow headerRow = sheet.getRow(0); // Primera fila = encabezados
            if (headerRow == null) {
                // This exception is not an IOException, so the catch below does not handle it and
                // it reaches the caller.
                throw new IllegalArgumentException("La primera fila del archivo Excel está vacía.");
            }

            // A header that is absent yields -1, and cellText and cellNumber then return "" and 0f
            // for every row, so a missing column quietly produces blank values.
            int codeIndex = findColumnIndex(headerRow, "Código");
            int nameIndex = findColumnIndex(headerRow, "Producto");
            int costIndex = findColumnIndex(headerRow, "P. Costo");
            int priceIndex = findColumnIndex(headerRow, "P. Venta");
            int wholesaleIndex = findColumnIndex(headerRow, "P. Mayoreo");
            int deptIndex = findColumnIndex(headerRow, "Departamento");
            int stockIndex = findColumnIndex(headerRow, "Existencia");
            int minStockIndex = findColumnIndex(headerRow, "Inv. Mínimo");
            int maxStockIndex = findColumnIndex(headerRow, "Inv. Máximo");
            // These two lookups only scan the header; their results are not kept and neither
            // column is read.
            findColumnIndex(headerRow, "Tipo de Venta");
            findColumnIndex(headerRow, "Proveedor");

            for (int i = 1; i <= rowCount; i++) {
                XSSFRow row = sheet.getRow(i);
                // Rows that were never written come back as null from POI; they are reported
                // through AppUtils and skipped, so they add no entry.
                if (row == null) {
                    String msgFilaVacia = "Fila vacía encontrada en el índice: " + i;
                    AppUtils.notifyEmptyRow();
                    continue;
                }

                // Codes pass through cellText, so a numeric code cell such as 7501234567890.0
                // becomes "7501234567890" before normalization.
                String code = AppUtils.normalizeCode(cellText(row, codeIndex));
                String name = cellText(row, nameIndex).toUpperCase().replaceAll("'", " ");
                float cost = cellNumber(row, costIndex);
                float price = cellNumber(row, priceIndex);
                float wholesale = cellNumber(row, wholesaleIndex);
                String dept = cellText(row, deptIndex).toUpperCase();
                // The source file's placeholder department is swapped for the application's own
                // no-classification label.
                if (dept.equalsIgnoreCase("- SIN DEPARTAMENTO -")) {
                    dept = AppStrings.NO_CLASSIFICATION_LABEL;
                }
                float stock = cellNumber(row, stockIndex);
                float minStock = cellNumber(row, minStockIndex);
                float maxStock = cellNumber(row, maxStockIndex);
                // Every imported product gets the sale type "PIEZA"; the file's sale type column
                // is not consulted.
                String tipo = "PIEZA";

                // Ten entries in the order of the IDX constants plus the sale type; a negative
                // wholesale price is stored as 0f.
                data.add(new Object[]{
                        code,
                        name,
                        cost,
                        price,
                        wholesale > 0 ? wholesale : 0f,
                        dept,
                        stock,
                        minStock,
                        maxStock,
                        tipo
                });
            }

        } catch (IOException e) {
            // Only I/O failures land here; rows read before the failure are still returned.
            Logger.getLogger(ProductFileReader.class.getName()).log(Level.SEVERE, null, e);
        }
        return data;
    }

    /**
     * Lee una hoja de cálculo (Excel .xls/.xlsx o texto tabulado) de productos.
     *
     * @param filepath Ruta del archivo.
     * @return Lista de filas con las columnas del archivo (primera fila = encabezados se omite).
     */
    public static List<Object[]> readSpreadsheet(String filepath) {
        // Sniffs the first bytes to choose between a workbook parser and a plain tab-separated
        // reader.
        File file = new File(filepath);
        try {
            if (!isZipBasedFile(file)) {
                return readTabSeparated(file);
            }
        } catch (IOException e) {
            // If sniffing fails, the method does not return; it goes on to try the file as a
            // workbook.
            Logger.getLogger(ProductFileReader.class.getName()).log(Level.WARNING, "readExcelFile: tipo de archivo", e);
        }

        List<Object[]> data = new ArrayList<>();
        // WorkbookFactory opens both the older binary and the zipped formats, and both the stream
        // and the workbook are closed on exit.
        try (FileInputStream fis = new FileInputStream(file); Workbook workbook = WorkbookFactory.create(fis)) {
            Sheet sheet = workbook.getSheetAt(0);
            // The evaluator lets formula cells be returned as their computed values instead of
            // formula text.
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            // Row 0 is treated as the header and skipped.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                // getLastCellNum is one past the last used cell index, so it is directly the array
                // length; a row using cells 0 to 4 gives 5. Rows can therefore differ in length.
                short lastCell = row.getLastCellNum();
                if (lastCell <= 0) {
                    continue;
                }
                // Cells never written stay null in the array, so gaps keep their column positions.
                Object[] values = new Object[lastCell];
                for (int j = 0; j < lastCell; j++) {
                    Cell cell = row.getCell(j);
                    Object value = null;
                    if (cell != null) {
                        CellType type = cell.getCellType();
                        // After evaluation the switch sees the result type, so a formula that
                        // yields text is returned as a String.
                        if (type == CellType.FORMULA) {
                            type = evaluator.evaluateFormulaCell(cell);
                        }
                        switch (type) {
                            case STRING -> value = cell.getStringCellValue();
                            case NUMERIC -> {
                                // Date-formatted numbers are returned as the Date's toString text,
                                // not as a number.
                                if (DateUtil.isCellDateFormatted(cell)) {
                                    value = cell.getDateCellValue().toString();
                                } else {
                                    // Plain numbers are returned as Double, even when they hold
                                    // whole values such as product codes.
                                    value = cell.getNumericCellValue();
                                }
                            }
                            case BOOLEAN -> value = cell.getBooleanCellValue();
                            case BLANK -> value = null;
                            // Error results and any other types are stored as null.
                            default -> value = null;
                        }
                    }
                    values[j] = value;
                }
                data.add(values);
            }
        } catch (IOException e) {
            // On failure the rows gathered so far are returned.
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Detecta si el archivo es un Excel binario (OLE2 o ZIP) y no un texto tabulado.
     */
    private static boolean isZipBasedFile(File file) throws IOException {
        // Returns true for the older binary Excel signature or a ZIP signature, which covers
        // .xlsx; any other content, including a file shorter than four bytes, is treated as
        // tab-separated text.
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] header = new byte[4];
            int read = fis.read(header);
            if (read < 4) {
                return false;
            }
            if (header[0] == (byte) 0xD0 && header[1] == (byte) 0xCF && header[2] == (byte) 0x11 && header[3] == (byte) 0xE0) {
                return true; // OLE2 Excel 97-2003
            }
            // "PK" is the start of every ZIP archive, which is how .xlsx files are stored.
            return header[0] == 'P' && header[1] == 'K';
        }
    }

    private static List<Object[]> readTabSeparated(File file) throws IOException {
        List<Object[]> data = new ArrayList<>();
        // The file is decoded as UTF-8 regardless of the bytes found.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String headerLine = reader.readLine();
            // A first line without a tab means the file is not treated as tab-separated, so an
            // empty list is returned.
            if (headerLine == null || !headerLine.contains("\t")) {
                return data;
            }
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so "a\tb\t" gives three parts, "a",
                // "b" and "".
                String[] parts = line.split("\t", -1);
                Object[] row = new Object[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    // All values stay strings after trimming; no numeric conversion is done here.
                    row[i] = parts[i].trim();
                }
                data.add(row);
            }
        }
        return data;
    }

    private static String cellText(XSSFRow row, int index) {
        // A negative index, as returned by findColumnIndex for a missing header, is handled the
        // same way as an absent cell.
        XSSFCell cell = index < 0 ? null : row.getCell(index);
        if (cell != null) {
            switch (cell.getCellType()) {
                case STRING:
                    return cell.getStringCellValue().trim();
                case NUMERIC:
                    // Casting to long drops the fraction, so 12.7 gives "12" and large codes print
                    // without exponent notation.
                    return String.valueOf((long) cell.getNumericCellValue());
                case BOOLEAN:
                    return String.valueOf(cell.getBooleanCellValue());
                case FORMULA:
                    // For formula cells the formula text itself is returned, not its computed
                    // value.
                    return cell.getCellFormula();
                default:
                    return "";
            }
        }
        return "";
    }

    private static float cellNumber(XSSFRow row, int index) {
        // Missing columns and absent cells both give 0f.
        XSSFCell cell = index < 0 ? null : row.getCell(index);
        if (cell != null) {
            try {
                // getNumericCellValue throws IllegalStateException on a text cell; the fallback
                // strips commas and dollar signs first, so "$1,234.50" is passed to parseAmount as
                // "1234.50".
                return (float) cell.getNumericCellValue();
            } catch (IllegalStateException e) {
                // Celda de texto: quitar separadores de miles y símbolo de moneda
                return AppUtils.parseAmount(cell.getStringCellValue().replace(",", "").replace("$", "").trim());
            }
        }
        return 0f;
    }

    private static int findColumnIndex(XSSFRow headerRow, String columnName) {
        // Returns the first header cell that matches after trimming, ignoring case, or -1 when
        // none matches.
        for (int i = 0; i < headerRow.getLastCellNum(); i++) {
            XSSFCell cell = headerRow.getCell(i);
            // getStringCellValue throws on a numeric header cell, and that exception is not caught
            // in this class.
            if (cell != null && cell.getStringCellValue().trim().equalsIgnoreCase(columnName)) {
                return i;
            }
        }
        return -1; // Si no se encuentra
    }

    /**
     * Lee un archivo de productos (.xlsx) desde la ruta especificada.
     * Cada fila, a partir de la segunda, debe contener los siguientes datos:
     * <ul>
     * <li>idx00: Clave del producto</li>
     * <li>idx01: Descripción del producto</li>
     * <li>idx02: Nombre del producto</li>
     * <li>idx03: Cantidad en existencia</li>
     * <li>idx04: Costo del producto</li>
     * <li>idx05: Precio de menudeo</li>
     * <li>idx06: Departamento</li>
     * <li>idx07: Código del producto (UPC)</li>
     * <li>idx08: Inventario mínimo</li>
     * <li>idx09: Inventario máximo</li>
     * <li>idx10: Precio de mayoreo</li>
     * <li>idx11: Precio extra 1</li>
     * <li>idx12: Precio extra 2</li>
     * <li>idx13: Precio extra 3</li>
     * <li>idx14: Precio extra 4</li>
     * <li>idx15: Precio extra 5</li>
     * <li>idx16: Unidad de medida</li>
     * <li>idx17: Compra mínima</li>
     * <li>idx18: Compra máxima</li>
     * <li>idx19: Sección</li>
     * <li>idx20: Catálogo de marcas</li>
     * <li>idx21: Grupo de promociones</li>
     * <li>idx22: Catálogo de modelos</li>
     * </ul>
     *
     * @param filepath El path del archivo desde la raíz
     * @return una colección de productos
     */

    public final ArrayList<Object[]> readProductsFile(String filepath) {
        // Archivo con extensión .csv o CSV aunque se llame .xlsx
        if (filepath != null && looksLikeProductCsv(filepath)) {
            // CSV files are detected by extension or by their first line, and they use their own
            // column layout.
            return readCsvProducts(filepath);
        }

        ArrayList<Object[]> data = new ArrayList<>();
        // Row 0 is treated as the header; data rows start at index 1.
        try (FileInputStream fis = new FileInputStream(new File(filepath))) {
            XSSFWorkbook workbook = new XSSFWorkbook(fis);
            XSSFSheet sheet = workbook.getSheetAt(0);
            int rowCount = sheet.getLastRowNum();

            // Leer desde el índice 1 para saltar encabezado
            for (int rowIndex = 1; rowIndex <= rowCount; rowIndex++) {
                // getPhysicalNumberOfCells counts only cells that exist, so a row with unwritten
                // blank cells can fall below 23.
                XSSFRow row = sheet.getRow(rowIndex);

                // The first short or missing row stops the whole read after a message; rows
                // already collected are still returned and later rows are not read.
                if (row == null || row.getPhysicalNumberOfCells() < 23) {
                    if (row == null || row.getPhysicalNumberOfCells() < 23) {
                        AppUtils.showMessage(
                                "ARCHIVO INVÁLIDO",
                                "SELECCIONE UN ARCHIVO VÁLIDO",
                                4
                        );
                        break;
                    }
                }

                // Any per-row failure, such as a missing text cell making cellString return null
                // before toUpperCase, is logged and only that row is dropped.
                try {
                    // Leer cada celda y convertir según sea necesario
                    String clave = cellString(row.getCell(0));
                    String descripcion = cellString(row.getCell(1));
                    // Apostrophes in names become the text "PULG", so 3'' CABLE becomes 3PULGPULG
                    // CABLE.
                    String nombre = cellString(row.getCell(2)).toUpperCase().replaceAll("'", "PULG").trim();
                    int cantidad = row.getCell(3) != null && row.getCell(3).getCellType() == CellType.NUMERIC
                            ? (int) row.getCell(3).getNumericCellValue() : 0;
                    // Cost, prices and limits come from cellFloat, so a number typed as text
                    // counts as 0.
                    float costo = cellFloat(row.getCell(4));
                    float precioMenudeo = cellFloat(row.getCell(5));
                    String departamento = cellString(row.getCell(6)).toUpperCase();
                    String codigoUPC = cellString(row.getCell(7));
                    // Rows without a UPC are skipped rather than stopping the read.
                    if (codigoUPC == null || codigoUPC.isEmpty()) {
                        continue; // Omitir fila si no hay código UPC
                    }
                    // All non-digits are removed, so "750-123 4" becomes "7501234".
                    codigoUPC = codigoUPC.replaceAll("[^0-9]", ""); // Solo números
                    float invMinimo = cellFloat(row.getCell(8));
                    float invMaximo = cellFloat(row.getCell(9));
                    float precioMayoreo = cellFloat(row.getCell(10));
                    float precioExtra1 = cellFloat(row.getCell(11));
                    float precioExtra2 = cellFloat(row.getCell(12));
                    float precioExtra3 = cellFloat(row.getCell(13));
                    float precioExtra4 = cellFloat(row.getCell(14));
                    float precioExtra5 = cellFloat(row.getCell(15));
                    String unidadMedida = cellString(row.getCell(16)).toUpperCase();
                    float compraMinima = cellFloat(row.getCell(17));
                    float compraMaxima = cellFloat(row.getCell(18));
                    String seccion = cellString(row.getCell(19));
                    String marca = cellString(row.getCell(20)).toUpperCase();
                    String grupo = cellString(row.getCell(21)).toUpperCase();
                    String modelo = cellString(row.getCell(22)).toUpperCase();

                    // Columnas adicionales si existen
                    float tieneCaducidad = row.getPhysicalNumberOfCells() > 23 ? cellFloat(row.getCell(23)) : 0f;
                    // Columns 23 and 24 are optional flags; they are read only when the row
                    // physically has that many cells and otherwise default to 0f.
                    float aplicaPromocion = row.getPhysicalNumberOfCells() > 24 ? cellFloat(row.getCell(24)) : 0f;

                    // Normalizar precios: si alguno es 0, usar el mayor
                    float max = maxOf(precioMenudeo, invMinimo, precioMayoreo, precioExtra1, precioExtra2, precioExtra3, precioExtra4, precioExtra5, compraMinima, compraMaxima);
                    // The largest of the ten listed values fills every one of them that is zero or
                    // negative. For example, retail 0, wholesale 12 and extra price 1 at 15 with
                    // the rest at 0 give a max of 15, so retail and all the other zero fields
                    // become 15 while wholesale stays 12. Cost and maximum stock take no part in
                    // this.
                    if (max > 0) {
                        if (precioMenudeo <= 0) {
                            precioMenudeo = max;
                        }
                        if (invMinimo <= 0) {
                            invMinimo = max;
                        }
                        if (precioMayoreo <= 0) {
                            precioMayoreo = max;
                        }
                        if (precioExtra1 <= 0) {
                            precioExtra1 = max;
                        }
                        if (precioExtra2 <= 0) {
                            precioExtra2 = max;
                        }
                        if (precioExtra3 <= 0) {
                            precioExtra3 = max;
                        }
                        if (precioExtra4 <= 0) {
                            precioExtra4 = max;
                        }
                        if (precioExtra5 <= 0) {
                            precioExtra5 = max;
                        }
                        if (compraMinima <= 0) {
                            compraMinima = max;
                        }
                        if (compraMaxima <= 0) {
                            compraMaxima = max;
                        }
                    }
                    // Each product is a 25-entry array; readCsvProducts builds the same order, so
                    // callers can handle both sources alike.
                    data.add(new Object[]{
                            clave, descripcion, nombre, cantidad, costo, precioMenudeo, departamento, codigoUPC,
                            invMinimo, invMaximo, precioMayoreo, precioExtra1, precioExtra2, precioExtra3, precioExtra4,
                            precioExtra5, unidadMedida, compraMinima, compraMaxima, seccion, marca, grupo, modelo, tieneCaducidad, aplicaPromocion
                    });
                } catch (Exception ex) {
                    // Logs a one-based row number, the sheet index plus one, to match what a
                    // spreadsheet shows.
                    Logger.getLogger(ProductFileReader.class.getName()).log(Level.SEVERE, "Error en la fila " + (rowIndex + 1), ex);
                }
            }
        } catch (IOException ex) {
            // If the file cannot be opened or parsed, the list holds whatever was read, possibly
            // nothing.
            Logger.getLogger(ProductFileReader.class.getName()).log(Level.SEVERE, "Error al leer el archivo", ex);
        }
        return data;
    }

    /** Detecta UTF-8 para preservar acentos; si no es UTF-8 válido, windows-1252. */
    private static Charset detectCharset(String filepath) {
        // A path that does not exist or is not a regular file defaults to UTF-8 without reading
        // anything.
        File file = new File(filepath);
        if (!file.exists() || !file.isFile()) {
            return StandardCharsets.UTF_8;
        }
        // Only the first read, at most 8192 bytes, is checked; the rest of the file is assumed to
        // match.
        byte[] sample = new byte[8192];
        int read;
        try (FileInputStream fis = new FileInputStream(file)) {
            read = fis.read(sample);
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
        if (read <= 0) {
            return StandardCharsets.UTF_8;
        }
        // A strict decoder is needed because the default decoder replaces bad bytes silently and
        // would never fail.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        decoder.onMalformedInput(CodingErrorAction.REPORT);
        decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            decoder.decode(ByteBuffer.wrap(sample, 0, read));
            return StandardCharsets.UTF_8;
        } catch (CharacterCodingException e) {
            // Any byte sequence that is not valid UTF-8 selects windows-1252.
            return Charset.forName("windows-1252");
        }
    }

    private static boolean looksLikeProductCsv(String filepath) {
        // A ".csv" extension is enough, checked without regard to case; otherwise the first line
        // of text decides.
        if (filepath == null) {
            return false;
        }
        if (filepath.toLowerCase().endsWith(".csv")) {
            return true;
        }
        // Reading the first line with the detected charset keeps accented headers intact for the
        // keyword checks.
        Charset charset = detectCharset(filepath);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(filepath), charset))) {
            String firstLine = reader.readLine();
            if (firstLine == null) {
                return false;
            }
            String line = firstLine.trim();
            // A first line counts as CSV if it starts with a quote, or if it is longer than two
            // characters and starts with "c" or contains "codigo" or "clave" in any case; for
            // example "Clave,Descripcion" qualifies.
            return line.startsWith("\"") || (line.length() > 2 && (line.toLowerCase().startsWith("c") || line.toLowerCase().contains("codigo") || line.toLowerCase().contains("clave")));
        } catch (IOException e) {
            return false;
        }
    }

    private static ArrayList<Object[]> readCsvProducts(String filepath) {
        // Produces the same 25-entry arrays as readProductsFile, reading standard comma-separated
        // records with quoted fields.
        ArrayList<Object[]> data = new ArrayList<>();
        Charset charset = detectCharset(filepath);
        // Reader and parser are both closed when the block ends.
        try (Reader reader = new InputStreamReader(new FileInputStream(filepath), charset);
             CSVParser parser = CSVFormat.RFC4180.builder()
                     .setSkipHeaderRecord(true)
                     .setIgnoreEmptyLines(true)
                     .build()
                     .parse(reader)) {
            for (CSVRecord csvRecord : parser) {
                // Records with fewer than 24 fields are skipped without a message, unlike the
                // short-row stop in the spreadsheet path.
                if (csvRecord.size() < 24) {
                    continue;
                }
                try {
                    String clave = csvText(csvRecord, 0);
                    // Only all-digit keys pass, which also drops the header line, since a key such
                    // as "Clave" is not numeric.
                    if (clave == null || clave.isEmpty() || !clave.matches("\\d+")) {
                        continue;
                    }
                    // The CSV layout has one extra column at index 3, which is never read, so from
                    // there on every field sits one position later than in the spreadsheet: the
                    // UPC is at 8 here and at 7 there.
                    String codigoUPC = csvText(csvRecord, 8);
                    if (codigoUPC == null || codigoUPC.isEmpty()) {
                        continue;
                    }
                    codigoUPC = codigoUPC.replaceAll("[^0-9]", "");
                    String descripcion = csvText(csvRecord, 1);
                    String nombre = csvText(csvRecord, 2).toUpperCase().replaceAll("'", "PULG").trim();
                    int cantidad = csvInt(csvRecord, 4);
                    float costo = csvFloat(csvRecord, 5);
                    float precioMenudeo = csvFloat(csvRecord, 6);
                    String departamento = csvText(csvRecord, 7).toUpperCase();
                    float invMinimo = csvFloat(csvRecord, 9);
                    float invMaximo = csvFloat(csvRecord, 10);
                    float precioMayoreo = csvFloat(csvRecord, 11);
                    float precioExtra1 = csvFloat(csvRecord, 12);
                    float precioExtra2 = csvFloat(csvRecord, 13);
                    float precioExtra3 = csvFloat(csvRecord, 14);
                    float precioExtra4 = csvFloat(csvRecord, 15);
                    float precioExtra5 = csvFloat(csvRecord, 16);
                    String unidadMedida = csvText(csvRecord, 17).toUpperCase();
                    float compraMinima = csvFloat(csvRecord, 18);
                    float compraMaxima = csvFloat(csvRecord, 19);
                    String seccion = csvText(csvRecord, 20);
                    String marca = csvText(csvRecord, 21).toUpperCase();
                    String grupo = csvText(csvRecord, 22).toUpperCase();
                    String modelo = csvText(csvRecord, 23).toUpperCase();
                    float tieneCaducidad = csvRecord.size() > 24 ? csvFloat(csvRecord, 24) : 0f;
                    // Expiry and promotion flags at 24 and 25 are optional and default to 0f.
                    float aplicaPromocion = csvRecord.size() > 25 ? csvFloat(csvRecord, 25) : 0f;

                    // Uses the same fill-from-max rule as the spreadsheet reader, so both sources
                    // yield comparable values.
                    float max = maxOf(precioMenudeo, invMinimo, precioMayoreo, precioExtra1, precioExtra2, precioExtra3, precioExtra4, precioExtra5, compraMinima, compraMaxima);
                    if (max > 0) {
                        if (precioMenudeo <= 0) precioMenudeo = max;
                        if (invMinimo <= 0) invMinimo = max;
                        if (precioMayoreo <= 0) precioMayoreo = max;
                        if (precioExtra1 <= 0) precioExtra1 = max;
                        if (precioExtra2 <= 0) precioExtra2 = max;
                        if (precioExtra3 <= 0) precioExtra3 = max;
                        if (precioExtra4 <= 0) precioExtra4 = max;
                        if (precioExtra5 <= 0) precioExtra5 = max;
                        if (compraMinima <= 0) compraMinima = max;
                        if (compraMaxima <= 0) compraMaxima = max;
                    }
                    data.add(new Object[]{
                            clave, descripcion, nombre, cantidad, costo, precioMenudeo, departamento, codigoUPC,
                            invMinimo, invMaximo, precioMayoreo, precioExtra1, precioExtra2, precioExtra3, precioExtra4,
                            precioExtra5, unidadMedida, compraMinima, compraMaxima, seccion, marca, grupo, modelo, tieneCaducidad, aplicaPromocion
                    });
                } catch (Exception ex) {
                    // getRecordNumber counts from 1 and includes the header line; the logged
                    // number adds one more.
                    Logger.getLogger(ProductFileReader.class.getName()).log(Level.SEVERE, "Error en la fila " + (csvRecord.getRecordNumber() + 1), ex);
                }
            }
        } catch (IOException ex) {
            // A failure to open or parse the file logs an error and returns the rows gathered so
            // far.
            Logger.getLogger(ProductFileReader.class.getName()).log(Level.SEVERE, "Error al leer el archivo CSV", ex);
        }
        return data;
    }

    private static String csvText(CSVRecord record, int index) {
        // Out-of-range indexes give "" instead of the exception that CSVRecord.get would throw.
        if (index >= record.size()) {
            return "";
        }
        String value = record.get(index);
        return value != null ? value.trim() : "";
    }

    private static int csvInt(CSVRecord record, int index) {
        // Parses as a float and truncates toward zero, so "3.9" gives 3 and "2,5" gives 2;
        // unparsable text gives 0.
        String value = csvText(record, 4);
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            // Commas are treated as decimal points before parsing.
            return (int) Float.parseFloat(value.replace(",", "."));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static float csvFloat(CSVRecord record, int index) {
        String value = csvText(record, index);
        if (value == null || value.isEmpty()) {
            return 0f;
        }
        try {
            // "12,5" parses as 12.5, but a value with both separators such as "1,234.50" becomes
            // "1.234.50", fails to parse and yields 0f.
            return Float.parseFloat(value.replace(",", "."));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    private static float maxOf(float... values) {
        // Starts from 0, so a call where every value is zero or negative returns 0, and the
        // callers then skip their fill-in step.
        float max = 0f;
        for (float v : values) {
            if (v > max) {
                max = v;
            }
        }
        return max;
    }

    private static String cellString(Cell cell) {
        // Returns null for an absent cell, so callers that chain toUpperCase throw for that row.
        if (cell == null) {
            return null;
        }
        if (cell.getCellType() == CellType.NUMERIC) {
            // Numbers are rounded with no decimals, so 12.6 gives "13", which differs from
            // cellText's truncation.
            return String.format("%.0f", cell.getNumericCellValue());
        }
        // Other types use the cell's toString text, trimmed.
        return cell.toString().trim();
    }

    private static float cellFloat(XSSFCell cell) {
        // Only numeric cells count; text, blank or absent cells give 0f.
        if (cell != null && cell.getCellType() == CellType.NUMERIC) {
            return (float) cell.getNumericCellValue();
        }
        return 0f;
    }


    /**
     * Asks the user for a save location and, if confirmed, writes one header row followed by one
     * row per entry. The first element of each array is not exported.
     */
    public static void exportSoldProducts(ArrayList<String[]> soldProductsList, List<String> headers) {
        /*
        El método export se encarga de exportar a Excel los datos de la bitácora de ventas.
         */
        JFileChooser jFileChooser = new JFileChooser();
        // The suggested name only fills the dialog; the chosen path is used as given, with no
        // extension added.
        jFileChooser.setSelectedFile(new File("productosVendidos.xlsx"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter("Archivo Excel", "xlsx"));
        // Passing null centres the dialog with no parent window; cancelling writes nothing.
        int result = jFileChooser.showSaveDialog(null);
        if (result == JFileChooser.APPROVE_OPTION) {
            String path = jFileChooser.getSelectedFile().getAbsolutePath();
            XSSFWorkbook workBook = new XSSFWorkbook();
            XSSFSheet sheet = workBook.createSheet("Productos Vendidos");
            org.apache.poi.ss.usermodel.Row row;
            org.apache.poi.ss.usermodel.Cell cell;
            int rowIndex = 0;
            // Header cells go into row 0 in list order, and data rows start at 1.
            row = sheet.createRow(rowIndex);
            for (int i = 0; i < headers.size(); i++) {
                cell = row.createCell(i);
                cell.setCellValue(headers.get(i));
            }
            rowIndex++;
            // Each array needs at least eight elements, since the cell at position 6 reads element
            // 7. Cells at position 7 and beyond are created but left empty.
            for (Object[] trans : soldProductsList) {
                row = sheet.createRow(rowIndex++);
                int iterator = 0;
                for (iterator = 0; iterator < trans.length; iterator++) {
                    cell = row.createCell(iterator);
                    // Output column n holds element n + 1, shifting every value one place left.
                    if (iterator == 0) {
                        cell.setCellValue(trans[1].toString());
                    }
                    if (iterator == 1) {
                        cell.setCellValue(trans[2].toString());
                    }
                    if (iterator == 2) {
                        cell.setCellValue(trans[3].toString());
                    }
                    if (iterator == 3) {
                        cell.setCellValue(trans[4].toString());
                    }
                    if (iterator == 4) {
                        // Column 4 goes through AppUtils.parseAmount, while columns 5 and 6 must
                        // be plain decimal text for Float.parseFloat, or a NumberFormatException
                        // leaves the method.
                        cell.setCellValue(AppUtils.parseAmount(trans[5].toString()));
                    }
                    if (iterator == 5) {
                        cell.setCellValue(Float.parseFloat(trans[6].toString()));
                    }
                    if (iterator == 6) {
                        cell.setCellValue(Float.parseFloat(trans[7].toString()));
                    }
                }
            }
            // Write failures are logged and the user is not told.
            try (FileOutputStream fos = new FileOutputStream(path)) {
                workBook.write(fos);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(ProductFileReader.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(ProductFileReader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
