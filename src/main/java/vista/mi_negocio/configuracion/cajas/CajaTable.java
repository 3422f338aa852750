package vista.mi_negocio.configuracion.cajas;

import api.AppSetting;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import modelo.caja.Caja;

/**
 * Paints each caja row and sizes the columns as cells render. The caja whose id equals
 * AppSetting.CAJA gets a fixed green background that takes precedence over the selection colour.
 */
final class CajaTable extends JTable {

    private CajaPanel panel;

    CajaTable(CajaPanel panel, CajaTableModel model) {
        super(model);
        this.panel = panel;
    }

    @Override
    public final Component prepareRenderer(TableCellRenderer tcr, int row, int column) {
        Component component = super.prepareRenderer(tcr, row, column);
        Caja caja;
        TableColumn tc = getColumnModel().getColumn(column);
        // getCajaAt takes a model index, so the view row is converted first.
        int modelRow = convertRowIndexToModel(row);
        // Resalta la caja configurada actualmente
        if ((caja = this.panel.model.getCajaAt(modelRow)).getId() == AppSetting.CAJA.getInt()) {
            component.setBackground(new Color(180, 230, 180));
        } else {
            if (isRowSelected(row)) {
                component.setBackground(getSelectionBackground());
            } else {
                component.setBackground(getBackground());
            }
        }
        // The id column's preferred width is forced to zero on every render. Other columns widen
        // to the widest cell drawn so far plus spacing, and because of Math.max they never shrink
        // back.
        if (column == 0) {
            tc.setPreferredWidth(0);
        } else {
            int width = component.getPreferredSize().width + getIntercellSpacing().width;
            tc.setPreferredWidth(Math.max(width, tc.getPreferredWidth()));
        }
        return component;
    }
}
