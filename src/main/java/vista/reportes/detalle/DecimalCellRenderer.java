/*
 * Table cell renderer that right-aligns cells and shows numbers with at most three decimals and no
 * trailing zeros. Values that aren't numbers keep the text the default renderer gives them.
 */
package vista.reportes.detalle;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public final class DecimalCellRenderer extends DefaultTableCellRenderer {
    private static final NumberFormat FORMATO = new DecimalFormat("#0.###");

    public DecimalCellRenderer() {
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof Number number) {
            // For example, 3.0 shows as 3, 2.5 as 2.5 and 1.23456 as 1.235.
            setText(FORMATO.format(number));
        }
        return component;
    }
}
