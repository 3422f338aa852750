package vista.reportes.movimientos;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

// Tabla: ancho preferido por contenido y sombreado de filas según MOVIMIENTO
// y SALDO FINAL vs SALDO INICIAL.
// ESTA ES LA TABLA DE MOVIMIENTOS DE CAJA
final class MovimientosTable extends JTable {

    private final static Color colorCorte = new Color(255, 245, 157);   // Soft yellow
    private final static Color colorNegativo = new Color(255, 205, 210);   // Soft red
    private final static Color colorPositivo = new Color(198, 239, 206);   // Soft green
    private MovimientosPanel panel;

    MovimientosTable(MovimientosPanel panel, MovimientosModel modelo) {
        super(modelo);
        this.panel = panel;
    }

    // Redimensiona automáticamente columnas según el contenido (preferred width)
    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int fila, int columna) {
        // Column widths only grow to fit the widest cell rendered so far, plus the intercell
        // spacing, and are capped at 260 px. For example, a 300 px cell sets the width to 260.
        // COMENTARIO and DESCRIPCION keep their set widths.
        var comp = super.prepareRenderer(renderer, fila, columna);

        // Ajuste preferred width por columna
        try {
            if (columna != 9 && columna != 6) { // omite COMENTARIO y DESCRIPCIÓN
                int ancho = comp.getPreferredSize().width;
                TableColumn col = getColumnModel().getColumn(columna);
                int preferido = col.getPreferredWidth();
                int nuevo = Math.max(ancho + getIntercellSpacing().width, preferido);
                col.setPreferredWidth(Math.min(nuevo, 260)); // Tope para no desbordar
            }
        } catch (ArrayIndexOutOfBoundsException ignore) {
        }

        // Sombreado condicional
        // Color por defecto si no está seleccionada
        var colorFondo = getBackground();

        // A selected row keeps the system selection color and gets no shading.
        if (!isRowSelected(fila)) {
            // Convertir fila de la vista a la fila del modelo para leer bien los datos.
            var filaModelo = convertRowIndexToModel(fila);
            TableModel modelo = getModel();
            // Evita AIOOBE en filas transitorias o no mapeables.
            if (filaModelo >= 0 && filaModelo < modelo.getRowCount()) {
                var movObj = modelo.getValueAt(filaModelo, 5);
                var mov = movObj != null ? movObj.toString().toUpperCase() : "";
                // Uppercasing makes the match case-insensitive. The words CORTE and CAJA anywhere
                // in the text also count.
                var esCorte = mov.contains("CORTE DE CAJA")
                        || (mov.contains("CORTE") && mov.contains("CAJA"));

                if (esCorte) {
                    // 1 Corte de caja (máxima prioridad)
                    colorFondo = colorCorte;

                } else {
                    var saldoIni = modelo.getValueAt(filaModelo, 4); // SALDO INICIAL
                    var saldoFin = modelo.getValueAt(filaModelo, 8); // SALDO FINAL                    

                    // Values that are not numbers count as 0.
                    float saldoIniF = saldoIni instanceof Number ? ((Number) saldoIni).floatValue() : 0f;
                    float saldoFinF = saldoFin instanceof Number ? ((Number) saldoFin).floatValue() : 0f;

                    // For example, with saldo inicial 100.00, a saldo final of 100.01 keeps the
                    // default color, 99.97 is red and 100.03 is green.
                    float epsilon = 0.02f; // evitar micro-diferencias de redondeo.

                    colorFondo = saldoFinF < saldoIniF - epsilon
                            ? colorNegativo
                            : saldoFinF > saldoIniF + epsilon
                            ? colorPositivo
                            : getBackground();
                }
            }
        } else {
            // Color de selección del sistema
            comp.setBackground(getSelectionBackground());
            return comp;
        }
        comp.setBackground(colorFondo);
        return comp;
    }
}
