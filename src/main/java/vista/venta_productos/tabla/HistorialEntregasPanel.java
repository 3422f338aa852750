/*
 * Read-only single-selection table listing container delivery records, used as the history
 * dialog's content.
 */
package vista.venta_productos.tabla;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import modelo.ventas.DetalleVentaEnvaseEntrega;

public final class HistorialEntregasPanel extends JPanel {

    private JTable table;

    private HistorialTableModel model;

    public HistorialEntregasPanel() {
        super(new BorderLayout());
        model = new HistorialTableModel();
        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        add(new JScrollPane(table));
    }

    public final void setRecords(final List<DetalleVentaEnvaseEntrega> registros) {
        // The model refreshes its rows immediately, replacing any earlier records.
        model.setEntregas(registros);
    }
}
