/*
 * Renders each cell through a currency formatter created by newCurrencyField and returns that
 * formatter's component. When the cell's value, run through AppUtils.parseAmount, gives more than
 * zero, the component is painted yellow with black text.
 */
package vista.pagos;

import api.AppUtils;

import telrotia.FormattedNumberField;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public final class CellHighlightRenderer extends DefaultTableCellRenderer {
    private FormattedNumberField formatter;

    public CellHighlightRenderer() {
        formatter = FormattedNumberField.newCurrencyField();
    }

    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Component c = formatter.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Null values and amounts of zero or below keep the formatter's own colours. For example,
        // a value that parses to 150 turns the cell yellow, and one that parses to 0 does not.
        if (value != null && AppUtils.parseAmount(value.toString()) > 0) {
            c.setBackground(Color.YELLOW);
            c.setForeground(Color.BLACK);
        }
        return c;
    }
}
