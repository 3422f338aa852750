/*
 * Renders a stock cell through a FormattedNumberField and colors it against the row's minimum,
 * read from view column index 4. Stock at or below the minimum is red when it is also zero or
 * less, yellow otherwise, and anything above the minimum is green. For example, stock 3 with
 * minimum 5 is yellow, while stock 0 with minimum -1 is green. Null values, or
 * AppUtils.disableCellColors set, skip coloring.
 */
package vista.compras_proveedor;

import api.AppUtils;

import telrotia.FormattedNumberField;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Coloca el stock de un producto en un color diferente dependiendo de su cantidad.
 */
public final class StockCellRenderer
extends DefaultTableCellRenderer {
    private FormattedNumberField baseRenderer = FormattedNumberField.newNumberField();

    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Component c = this.baseRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value != null && !AppUtils.disableCellColors) {
            float stock = AppUtils.toFloat(value.toString());
            float min = AppUtils.toFloat(table.getValueAt(row, 4).toString());
            if (stock <= min) {
                c.setBackground(stock <= 0.0f ? Color.RED : Color.YELLOW);
            }
            if (stock > min) {
                c.setBackground(Color.GREEN);
            }
            c.setForeground(Color.BLACK);
        }
        return c;
    }
}
