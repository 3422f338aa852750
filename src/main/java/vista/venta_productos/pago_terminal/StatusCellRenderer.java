/*
 * Renders a numeric status cell through a formatted number field and colors it by value: zero or
 * less turns green, anything greater turns yellow, with black text. Coloring is skipped for null
 * values and whenever AppUtils.disableStatusColors is set.
 */
package vista.venta_productos.pago_terminal;

import api.AppUtils;

import telrotia.FormattedNumberField;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public final class StatusCellRenderer extends DefaultTableCellRenderer {

    private FormattedNumberField delegate;

    public StatusCellRenderer() {
        super();
        this.delegate = FormattedNumberField.newNumberField();
    }


    @Override
    public final Component  getTableCellRendererComponent(JTable table, Object value,
                                                          boolean isSelected, boolean hasFocus,
                                                           int row, int column) {
         super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
        // The delegate's component, not this label, is what gets returned and colored.
        Component c =  delegate.getTableCellRendererComponent(table,value,isSelected,hasFocus,
                 row,column);

        if(value != null)
        {

            if(!AppUtils.disableStatusColors)
            {
                // Example: a value of "0" or "-2" gives green, and "3" gives yellow.
                int resultado = AppUtils.toInt(value.toString());
                if(resultado <= 0)
                {
                    c.setBackground(Color.GREEN);
                }
                else
                {
                    c.setBackground(Color.YELLOW);
                }
                c.setForeground(Color.BLACK);
            }

        }
        return c;
    }


}
