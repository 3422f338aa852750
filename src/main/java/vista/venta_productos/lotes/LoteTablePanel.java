/*
 * Wraps a JTable over a LotTableModel, with a right-aligned label below it for the pending total.
 * Rows are looked up by the lot code in column 0. The two totals add each row's float quantity and
 * truncate to int after every addition.
 */
package vista.venta_productos.lotes;

import api.AppFonts;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import modelo.ventas.DetalleVentaLoteCaducidad;

public final class LoteTablePanel extends JPanel {
    private LotTableModel lotesModel;
    protected JTable table;
    private JLabel totalLabel;

    public LoteTablePanel() {
        super(new BorderLayout());
        this.totalLabel = new JLabel();
        this.totalLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        ArrayList data = new ArrayList();
        this.lotesModel = new LotTableModel(data);
        this.lotesModel = new LotTableModel(this.lotesModel.getBatches());
        this.table = new JTable(this.lotesModel){
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
                // Each rendered cell can widen its column to fit its preferred width plus
                // intercell spacing. Columns only grow, since the larger of the old and new widths
                // is kept.
                Component comp = super.prepareRenderer(renderer, row, col);
                try {
                    int rendererWidth = comp.getPreferredSize().width;
                    TableColumn tableColumn = this.getColumnModel().getColumn(col);
                    tableColumn.setPreferredWidth(Math.max(rendererWidth + this.getIntercellSpacing().width, tableColumn.getPreferredWidth()));
                }
                catch (ArrayIndexOutOfBoundsException ignored) {
                }
                return comp;
            }
        };
        this.table.getTableHeader().setReorderingAllowed(false);
        // Single selection, so at most one lot is edited at a time.
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Without a row sorter, view rows equal model rows, so column 0 of the selected view row
        // is the lot code of the matching model entry.
        this.table.setAutoCreateRowSorter(false);
        this.table.setFont(AppFonts.getFont());
        this.table.setRowHeight(20);
        this.add(new JScrollPane(this.table));
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottomPanel.add(this.totalLabel);
        this.add((Component)bottomPanel, "South");
    }

    public void addLote(DetalleVentaLoteCaducidad lote) {
        this.lotesModel.updateBatch(lote);
    }

    public void setLotes(ArrayList<DetalleVentaLoteCaducidad> data) {
        this.lotesModel.setBatches(data);
    }

    public DetalleVentaLoteCaducidad getSelectedLote() {
        int row;
        if ((row = this.table.getSelectedRow()) >= 0 && row < this.table.getRowCount()) {
            try {
                String productBatch = (String)this.table.getValueAt(row, 0);
                // The row is found again by lot code, not by index. Any failure, such as a code
                // that is not found, yields null, as does having no selection.
                return this.lotesModel.getBatch(this.lotesModel.indexOfLot(productBatch));
            }
            catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public int getSelectedRow() {
        return this.table.getSelectedRow();
    }

    public ArrayList<DetalleVentaLoteCaducidad> getLotes() {
        return this.lotesModel.getBatches();
    }

    public boolean hasSelection() {
        // Checks both the selected row and the selection model, and returns true only when both
        // show a selection.
        if (this.table.getSelectedRow() >= 0 && !this.table.getSelectionModel().isSelectionEmpty()) {
            return true;
        }
        return false;
    }

    int getTotalQuantity() {
        int total = 0;
        for (int i = 0; i < this.lotesModel.getBatches().size(); ++i) {
            // Truncation happens on each step: quantities 1.5 and 1.5 give (int)1.5 = 1, then
            // (int)2.5 = 2, so the total is 2, not 3.
            total = (int)((float)total + this.lotesModel.getBatches().get(i).getCantidad());
        }
        return total;
    }

    int getQuantityExcluding(String loteCaducidad) {
        int quantity = 0;
        for (int i = 0; i < this.lotesModel.getBatches().size(); ++i) {
            // The skipped lot is matched case-insensitively, the same rule used when saving a lot,
            // and every row with that code is skipped.
            if (this.lotesModel.getBatches().get(i).getLote().equalsIgnoreCase(loteCaducidad)) continue;
            quantity = (int)((float)quantity + this.lotesModel.getBatches().get(i).getCantidad());
        }
        return quantity;
    }

    public void setTotalText(String text) {
        this.totalLabel.setText(text);
    }
}
