/*
 * Formats a price-history table cell as a number and tints it by whether that row's price went up
 * or down. Each call lets one shared number renderer format the value. Unless the cell is
 * selected, empty, or cell colors are switched off, it then looks up the row's PriceHistory
 * through the table's PriceChangeTableModel and compares the new price with the old one.
 */
package vista.inventario;

import api.AppUtils;

import telrotia.FormattedNumberField;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modelo.producto.PriceHistory;

public final class ProfitCellRenderer extends DefaultTableCellRenderer {

    private final FormattedNumberField moneyRenderer;
    private static final Color positiveColor = new Color(220, 245, 220); // Verde suave/information: soft green
    private static final Color negativeColor = new Color(255, 225, 225); // Rojo suave/information: soft red

    public ProfitCellRenderer() {
        super();
        this.moneyRenderer = FormattedNumberField.newNumberField();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component component = moneyRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // Selected cells keep the colors the delegate gives them for selection.
        if (isSelected) {
            return component;
        }

        if (value == null || AppUtils.disableCellColors) {
            return component;
        }

        if (table.getModel() instanceof PriceChangeTableModel) {
            PriceChangeTableModel model = (PriceChangeTableModel) table.getModel();
            // The panel installs a filtering row sorter, so the view row must be converted first;
            // for example, view row 0 may be model row 4 while a search hides rows.
            int modelRow = table.convertRowIndexToModel(row);
            PriceHistory history = model.getRow(modelRow);
            if (history != null) {
                // For example, an old price of 10.00 and a new one of 12.50 give 2.5, which is
                // green. Equal prices set white on black explicitly, because the same
                // moneyRenderer component is returned for every cell.
                float difference = history.getPrecioNuevo() - history.getPrecioAnterior();
                if (difference > 0) {
                    component.setBackground(positiveColor);
                    component.setForeground(new Color(0, 100, 0));
                } else if (difference < 0) {
                    component.setBackground(negativeColor);
                    component.setForeground(new Color(150, 0, 0));
                } else {
                    component.setBackground(Color.WHITE);
                    component.setForeground(Color.BLACK);
                }
            }
        }
        
        return component;
    }
}
