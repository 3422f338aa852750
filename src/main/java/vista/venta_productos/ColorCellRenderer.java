/*
 * Renders table cells through a formatted number field and colours each one by its parsed amount:
 * red at zero or below, green above zero, with black text.
 */
package vista.venta_productos;

import api.AppUtils;

import telrotia.FormattedNumberField;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public final class ColorCellRenderer extends DefaultTableCellRenderer {
    /**
     * A single field instance is reused as the component for every cell this renderer paints.
     */
    private FormattedNumberField delegate = FormattedNumberField.newNumberField();

    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The superclass result is discarded; the table draws the delegate's component.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Component c = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Null values and read-only mode skip the colouring. For example, "0" parses to 0 and
        // turns red, and "2.5" turns green.
        if (value != null && !AppUtils.readOnly) {
            float quantity = AppUtils.parseAmount(value.toString());
            if (quantity <= 0) {
                c.setBackground(Color.RED);
            } else {
                c.setBackground(Color.GREEN);
            }
            c.setForeground(Color.BLACK);
        }
        return c;
    }
}
