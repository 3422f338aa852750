package vista.reportes.summary;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * JTable que muestra la información de las ventas en linea.
 */
final class PaymentSummaryTable extends JTable {

    /**
     * El panel que posee y utiliza esta clase
     */
    private PaymentSummaryPanel panel;

    /**
     * Construye una instancia de la vista con el modelo especificado
     *
     * @param panel el panel que posee esta vista
     * @param model el modelo con el cual se construira la vista
     */
    PaymentSummaryTable(PaymentSummaryPanel panel, OnlineSalesTableModel model) {
        super(model);
        this.panel = panel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
        if (row < 0 || row >= getRowCount() || col < 0 || col >= getColumnCount()) {
            return new JLabel();
        }
        Component comp;
        // Obtener componente a renderizar
        try {
            comp = super.prepareRenderer(renderer, row, col);
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
            return new JLabel();
        }
        try {
            // Ajustar el ancho
            int rendererWidth = comp.getPreferredSize().width;
            TableColumn tableColumn = getColumnModel().getColumn(col);
            tableColumn.setPreferredWidth(Math.max(rendererWidth
                    + this.getIntercellSpacing().width,
                    tableColumn.getPreferredWidth()));
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
        }
        return (comp);
    }
}
