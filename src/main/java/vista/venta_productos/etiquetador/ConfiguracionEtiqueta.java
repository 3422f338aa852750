/*
 * Holds a label's layout and print options and converts them to java.util.Properties for saving.
 * The nested Papel record reads the paper size back from such Properties and turns it into a
 * java.awt.print PageFormat. preferencias writes each Elemento as X_, Y_ and SIZE_ keys, plus the
 * paper and duplication keys. desdeProperties reads the PAPER_ keys by the same names, so the two
 * must stay in step. The text of each Elemento, tacharPiePagina, tipoBarcode and copias are not
 * written.
 */
package vista.venta_productos.etiquetador;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.Properties;

public record ConfiguracionEtiqueta(Elemento encabezado, Elemento centro, Elemento piePagina, Elemento codigoBarras, Papel papel, boolean tacharPiePagina, String valoresImprimir, String tipoBarcode, String impresora, int copias, boolean duplicarContenido, int xDuplicado, int yDuplicado) {

    /**
     * Properties rejects null values, so valoresImprimir and impresora must be non-null or
     * setProperty throws NullPointerException. Every Elemento and papel must be non-null too.
     */
    public final Properties preferencias() {
        final Properties properties = new Properties();
        guardarElemento(properties, "ENCABEZADO", encabezado);
        guardarElemento(properties, "CENTRO", centro);
        guardarElemento(properties, "PIE_PAGINA", piePagina);
        guardarElemento(properties, "BARCODE", codigoBarras);
        properties.setProperty("IMPRIMIR", valoresImprimir);
        properties.setProperty("PRINTER_NAME", impresora);
        properties.setProperty("DUPLICAR_CONTENIDO", String.valueOf(duplicarContenido));
        properties.setProperty("X_DUPLICADO", String.valueOf(xDuplicado));
        properties.setProperty("Y_DUPLICADO", String.valueOf(yDuplicado));
        properties.setProperty("PAPER_WIDTH_MM", String.valueOf(papel.anchoMm()));
        properties.setProperty("PAPER_HEIGHT_MM", String.valueOf(papel.altoMm()));
        properties.setProperty("PAPER_LANDSCAPE", String.valueOf(papel.horizontal()));
        return properties;
    }

    /**
     * Keys are the prefix plus the element name, for example X_CENTRO, Y_CENTRO and SIZE_CENTRO.
     */
    private static void guardarElemento(final Properties properties, final String nombre, final Elemento elemento) {
        properties.setProperty("X_" + nombre, String.valueOf(elemento.x()));
        properties.setProperty("Y_" + nombre, String.valueOf(elemento.y()));
        properties.setProperty("SIZE_" + nombre, String.valueOf(elemento.tamano()));
    }

    public record Elemento(String texto, int x, int y, int tamano) {
    }

    public record Papel(int anchoMm, int altoMm, boolean horizontal) {

        private static int ANCHO_DEFAULT = 29;
        private static int ALTO_DEFAULT = 90;
        private static boolean HORIZONTAL_DEFAULT = false;
        /**
         * 72 points per inch divided by 25.4 mm per inch.
         */
        private static final double MM_TO_POINTS = 2.834645669291339;
        private static final double HOLGURA_MM = 0.8;
        private static final int MARGEN = 1;

        /**
         * Width and height fall back to 29 and 90 mm when they are missing, unparseable or outside
         * 10 to 120. The landscape flag is true only for the text true in any letter case; any
         * other value reads as false.
         */
        public static Papel desdeProperties(final Properties properties) {
            return new Papel(leerDimension(properties, "PAPER_WIDTH_MM", ANCHO_DEFAULT), leerDimension(properties, "PAPER_HEIGHT_MM", ALTO_DEFAULT), Boolean.parseBoolean(properties.getProperty("PAPER_LANDSCAPE", String.valueOf(HORIZONTAL_DEFAULT)).trim()));
        }

        private static int leerDimension(final Properties properties, final String clave, final int porDefecto) {
            try {
                final int valor = Integer.parseInt(properties.getProperty(clave, String.valueOf(porDefecto)).trim());
                // The range is inclusive: "120" is kept, while "150" or "abc" give porDefecto.
                return ((valor >= 10) && (valor <= 120)) ? valor : porDefecto;
            } catch (final NumberFormatException e) {
                return porDefecto;
            }
        }

        public final PageFormat pageFormat() {
            // Each side is shrunk by HOLGURA_MM and floored at 5 mm before conversion, so 29 mm
            // gives (29 - 0.8) * 2.8346 ≈ 79.9 points. The floor only matters for a Papel built
            // directly, since desdeProperties keeps at least 10 mm.
            final double anchoPuntos = Math.max(5.0, anchoMm - HOLGURA_MM) * MM_TO_POINTS;
            final double altoPuntos = Math.max(5.0, altoMm - HOLGURA_MM) * MM_TO_POINTS;
            final Paper paper = new Paper();
            paper.setSize(anchoPuntos, altoPuntos);
            // This leaves a 1-point margin on each side: for a paper 79.9 points wide, the
            // printable area starts at x=1 and is 77.9 wide.
            paper.setImageableArea(MARGEN, MARGEN, Math.max(MARGEN, anchoPuntos - 2.0), Math.max(MARGEN, altoPuntos - 2.0));
            final PageFormat pageFormat = new PageFormat();
            pageFormat.setPaper(paper);
            // Orientation is set after setPaper, so in landscape the PageFormat reports width and
            // height swapped relative to the paper.
            pageFormat.setOrientation(horizontal ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
            return pageFormat;
        }
    }
}
