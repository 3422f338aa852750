/*
 * Shows the lot table with a label below it that reports the summed quantity against a stock
 * figure. The caller passes that stock to each method that changes the total, so updateTotal can
 * rewrite the label after the change, and showExpiry adds the days to expiry of a clicked lot.
 * Column widths grow to fit the widest rendered cell, and column 1 uses ExpiryCellRenderer for its
 * colours. Sorting and column reordering are off, so view rows and columns match the model's.
 */
package vista.productos.lote;

import api.AppFonts;
import api.AppUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import modelo.producto.LoteCaducidad;

/**
 * Panel con table_layout de administracion de lotes de caducidad.
 */
 public final class BatchTablePanel extends JPanel {


    private BatchTableModel batchModel;

    /**
     * Protected, so BatchPanel in the same package can reach it to listen to selection and bind
     * the Delete key.
     */
    protected JTable table;

    private JLabel totalLabel;

    //CONSTRUCTOR
    public BatchTablePanel() {

        super(new BorderLayout());

        ArrayList<LoteCaducidad> al = new ArrayList<>();

        batchModel = new BatchTableModel(al);
        // The model in use wraps the list al; the first instance only supplied it.
        batchModel = new BatchTableModel(batchModel.getBatches());
        table = new JTable(batchModel) {

            @Override
            public final Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);

                //  Calculate the new preferred width for the column
                //  Get the preferred width of the component
                //
                try {
                    int width = c.getPreferredSize().width;

                    //  Get the current width of the table column
                    //  Add the width of the intercell spacing
                    //
                    TableColumn tableColumn;
                    (tableColumn = getColumnModel().getColumn(column)).setPreferredWidth(Math.max(width + getIntercellSpacing().width, tableColumn.getPreferredWidth()));
                } catch (ArrayIndexOutOfBoundsException ignored) {
                }

                //  Return the renderer component
                return c;

            }
        };


        table.getTableHeader().setReorderingAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With no sorter, the selected view row equals the model row.
        table.setAutoCreateRowSorter(false);
        table.setFont(AppFonts.getFont());
        table.setRowHeight(20);
        // Shows 0 until the first updateTotal call.
        totalLabel = new JLabel("0");
        totalLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        add(new JScrollPane(table));
        add(totalLabel, BorderLayout.SOUTH);


        ExpiryCellRenderer x = new ExpiryCellRenderer();
        table.getColumnModel().getColumn(1).setCellRenderer(x);


    }



  
    /**
     * Replaces the row with the same lote name through updateBatch; a new name is not appended,
     * and no stock check is made.
     */
    public final void addBatch(LoteCaducidad b, float existencia) {
        batchModel.updateBatch(b);
        updateTotal(existencia);
    }

    //REVISA SI ALCANZA LA CANTIDAD DE LAS EXISTENCIAS
    public final void addBatchWithinLimit(LoteCaducidad b, float existencia) {

        // Example: with stock 10 and lots summing 7, a new lot of 2 gives 9 and is added, while
        // one of 4 gives 11 and is refused with a message.
        float total = (sumQuantities() + b.getExistenciaFinal());
        if (total <= existencia) {
            batchModel.addBatch(b);
            updateTotal(existencia);
        } else {
            AppUtils.showMessage("LOTE/CADUCIDAD", "LA CANTIDAD DEBE SER MENOR O IGUAL A LA EXISTENCIA", 5);
        }
    }

    //SUMA LAS EXISTENCIAS
    private float sumQuantities() {

        // sum is a float, so fractional quantities are kept as they accumulate. Example: 1.5 + 1.5
        // gives 1.5, then 3.
        float sum = 0;

        for (LoteCaducidad b : batchModel.getBatches()) {
            sum += b.getExistenciaFinal();
        }

        return sum;

    }

    public final void clear() {

        batchModel.clearBatches();

    }

    public final void setBatches(ArrayList<LoteCaducidad> l, float existencia) {
        batchModel.setBatches(l);
        updateTotal(existencia);
    }

    /**
     * Reads the lote name shown in column 0 and looks it up in the model; any exception, such as a
     * name not found, leaves the result null.
     */
    public final LoteCaducidad getSelectedBatch() {
        LoteCaducidad lote = null;
        int row = table.getSelectedRow();

        if (row >= 0 && row < table.getRowCount()) {
            try {
                String lo = (String) table.getValueAt(row, 0);//Lote                                         
                lote = batchModel.getBatch(batchModel.indexOfLote(lo));
            } catch (Exception ignored) {
            }
        }

        return lote;

    }

    public final int getSelectedRow() {
        return table.getSelectedRow();
    }

    public final boolean containsLote(String lote) {

        if (batchModel.indexOfLote(lote) >= 0) {
            return true;
        } else {
            return false;
        }

    }

    public final ArrayList<LoteCaducidad> getBatches() {
        return batchModel.getBatches();
    }

    /**
     * Removes lote from table and batches array and updates the total.
     */
    public final void removeLote(String lo, float existencia) {  //lo=nombre lote
        // lo must be in the model; a failed lookup passes -1 to removeBatch.
        batchModel.removeBatch(batchModel.indexOfLote(lo));
        updateTotal(existencia);
    }

    //REVISA SI TABLE TIENE SELECCION
    public final boolean hasSelection() {
        // Both the row index and the selection model must report a selection.
        if (table.getSelectedRow() >= 0 && !table.getSelectionModel().isSelectionEmpty()) {
            return true;
        } else {
            return false;
        }

    }

    private void updateTotal(float existencia) {
        String str = "";
        // The pending amount appears only while the sum is below stock. Example: stock 10 and lots
        // summing 7 give TOTAL : 7.0 - PENDIENTE : 3.0; at 10 or above only TOTAL shows.
        if (this.sumQuantities() < existencia) {
            str = " - PENDIENTE : " + (existencia - sumQuantities());
        }

        String val = "TOTAL : " + sumQuantities() + str;
        totalLabel.setText(val);
    }

    public final void showExpiry(java.util.Date exp, float existencia) {

        updateTotal(existencia);

        String str;
        // A result of 0 shows CADUCADO, and any other value is shown as a day count; the expiry
        // text is then put in front of the text updateTotal just wrote.
        int expiryDays = AppUtils.daysUntil(exp);
        if (expiryDays == 0) {
            str = "CADUCADO";
        } else {
            str = "CADUCA EN " + (expiryDays) + " DIAS";
        }

        totalLabel.setText(str + " - " + totalLabel.getText());

    }

}
