package vista.reportes.detail;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * JTable que muestra la información de ventas (marca, cantidad, importe y
 * ganancia) en una tabla.
 */
final class SalesDetailTable extends JTable {

    /**
     * El panel que posee y utiliza esta clase
     */
    private SalesDetailPanel panel;

    /**
     * Construye una instancia de la vista con el modelo especificado
     *
     * @param panel el panel que posee esta vista
     * @param model el modelo con el cual se construira la vista
     */
    SalesDetailTable(SalesDetailPanel panel, SalesTableModel model) {
        super(model);
        this.panel = panel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
        Component comp = super.prepareRenderer(renderer, row, col);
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
