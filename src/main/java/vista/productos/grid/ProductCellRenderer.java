/*
 * Draws a cell through a percent-formatted number field and tints it from the value in view column
 * 4 of the same row, always with black text.
 */
package vista.productos.grid;

import api.AppUtils;

import telrotia.FormattedNumberField;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public final class ProductCellRenderer extends DefaultTableCellRenderer {

    private FormattedNumberField renderer;

    public ProductCellRenderer() {
        renderer = FormattedNumberField.newPercentField();
    }

    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Component component;
        component = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Colour the cell by the utility value: red when not positive, green otherwise
        Object utilidadValue;
        // Column 4 is a view index; it lines up with the model column because the panel turns off
        // column reordering.
        utilidadValue = table.getValueAt(row, 4);
        float utilidad;
        // A null cell keeps 0 and so gets the red background; for example 12.5 gives green, while
        // 0 or -3 gives red.
        utilidad = 0;
        if (utilidadValue != null) {
            utilidad = AppUtils.toFloat(utilidadValue.toString());
        }
        if (utilidad <= 0) {
            component.setBackground(Color.RED);
        } else {
            component.setBackground(Color.GREEN);
        }
        component.setForeground(Color.BLACK);
        return component;
    }
}
