/*
 * Renders the expiry column of the lot table. Each cell is drawn by a FormattedNumberField
 * renderer and its background is coloured by how close the date is. Dates before today plus seven
 * days, past ones included, turn red, and later ones turn yellow. Null values or the
 * AppUtils.disableExpiryHighlight flag leave the cell as the base renderer made it.
 */
package vista.productos.lote;

import api.AppUtils;

import telrotia.FormattedNumberField;

import java.awt.Color;
import java.awt.Component;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public final class ExpiryCellRenderer extends DefaultTableCellRenderer {

    private FormattedNumberField baseRenderer = FormattedNumberField.newNumberField();

    @Override
    public final Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {

        // Its result is discarded; the component returned comes from baseRenderer.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        Component cellComponent = baseRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        if (value == null || AppUtils.disableExpiryHighlight) {
           return cellComponent;
        }
        //RESAALTA EL COLOR DEPENDIENDO DE SI ESTA CADUCADO O FALTAN 7 DIAS O MENOS
        java.util.Date expiryDate = AppUtils.parseDate(value.toString());
        java.util.Date today = new Date();
        // Example: with today plus 7 as the limit, a date 3 days ahead turns red and one 30 days
        // ahead turns yellow.
        java.util.Date limitDate = AppUtils.addDays(today, 7);
        boolean warningCaduca = expiryDate.compareTo(limitDate) < 0; // true if caduca en 7 dias o menos o ya caducado
        if (warningCaduca) {
            cellComponent.setBackground(Color.RED);
        } else {
            cellComponent.setBackground(Color.YELLOW);
        }
        cellComponent.setForeground(Color.BLACK);


        return cellComponent;
    }

}
