/*
 * Shows lot rows in an AutoWidthTable over a LoteTableModel, with a message line under it, and
 * passes add, update and lookup calls on to the model. Single selection, with no sorting and no
 * column reordering, keeps view rows and columns in model order, which getSelectedItem relies on
 * when it reads the code from column 0. LoteEntryPanel, in the same package, reads the table field
 * directly.
 */
package vista.compras_proveedor.lotes;

import api.AppFonts;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import modelo.compra.DetalleCompraLoteCaducidad;

// ── Panel principal ───────────────────────────────────────────────────────────
public final class LoteTablePanel extends JPanel {

    private LoteTableModel model;
    protected JTable table;
    private JLabel messageLabel;

    public LoteTablePanel() {
        super(new BorderLayout());
        messageLabel = new JLabel();
        messageLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

        ArrayList<DetalleCompraLoteCaducidad> data = new ArrayList<>();
        model = new LoteTableModel(data);
        // The second model wraps the list returned by the first one, so a single backing list is
        // used.
        model = new LoteTableModel(model.getItems());
        table = new AutoWidthTable(this,model); // ajusta el ancho de columnas al contenido

        table.getTableHeader().setReorderingAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoCreateRowSorter(false);
        table.setFont(AppFonts.getFont());
        table.setRowHeight(20);

        super.add(new JScrollPane(table));

        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottomPanel.add(messageLabel);
        super.add(bottomPanel, BorderLayout.SOUTH);
    }

    public void updateItem(DetalleCompraLoteCaducidad item) { model.updateItem(item); }
    public void addItem(DetalleCompraLoteCaducidad item)    { model.addItem(item);    }
    public void setItems(ArrayList<DetalleCompraLoteCaducidad> items) { model.setItems(items); }

    public DetalleCompraLoteCaducidad getSelectedItem() {
        int row = table.getSelectedRow();
        // The code shown in the selected row is read and the row is looked up by that code. Any
        // failure, such as a code that is not found giving index -1 and an out-of-bounds get,
        // returns null.
        if (row < 0 || row >= table.getRowCount()) return null;
        try {
            String loteName = (String) table.getValueAt(row, 0);
            int index = model.indexOfLote(loteName);
            return model.getItem(index);
        } catch (Exception e) { return null; }
    }

    public int getSelectedRow() { return table.getSelectedRow(); }

    public boolean containsLote(String name) { return model.indexOfLote(name) >= 0; }

    /**
     * This is the live list, not a copy.
     */
    public ArrayList<DetalleCompraLoteCaducidad> getItems() { return model.getItems(); }

    public boolean hasSelection() {
        // The row index and the selection model must both report a selection.
        return table.getSelectedRow() >= 0 && !table.getSelectionModel().isSelectionEmpty();
    }

    public void setMessage(String msg) { messageLabel.setText(msg); }
}
