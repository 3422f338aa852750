/*
 * Table cell renderer that draws a value through a FormattedNumberField renderer and colors the
 * cell by the row's product: red when its sales count is zero or less, green otherwise.
 */
package vista.productos;

import api.TableRows;

import telrotia.FormattedNumberField;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modelo.producto.Producto;

public final class StockColorRenderer extends DefaultTableCellRenderer {
    private FormattedNumberField rendererFactory = FormattedNumberField.newNumberField();

    @Override
    public final Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        final Component protoComp = this.rendererFactory.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value == null) {
            return protoComp;
        }
        // For a null value, or while AppUtils.busy is set, the field renderer's component is
        // returned without any color change.
        if (api.AppUtils.busy) {
            return protoComp;
        }
        final ProductTableModel model = (ProductTableModel)table.getModel();
        // The view row is converted to a model row so the color follows the right product after
        // sorting or filtering; a negative result leaves the cell uncolored.
        final int modelRow = TableRows.convertToModelRow(table, row);
        if (modelRow < 0) {
            return protoComp;
        }
        final Producto producto = model.getProduct(modelRow);
        // Example: a product with 0 sales is drawn red, one with 3 sales green.
        if (producto.getNumVentas() <= 0) {
            protoComp.setBackground(Color.RED);
        }
        else {
            protoComp.setBackground(Color.GREEN);
        }
        return protoComp;
    }
}
