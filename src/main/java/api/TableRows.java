/*
 * Maps a JTable view row to its model row, returning -1 whenever the index is negative, outside
 * the sorted or filtered view, or outside the model.
 */
package api;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.table.TableModel;

public final class TableRows {

    public static int convertToModelRow(JTable table, int viewRow) {
        if (viewRow < 0) {
            return -1;
        }

        RowSorter<?> sorter = table.getRowSorter();
        // Rejects view rows hidden by the sorter's filter before conversion.
        if (sorter != null && viewRow >= sorter.getViewRowCount()) {
            return -1;
        }

        int modelRow = table.convertRowIndexToModel(viewRow);
        TableModel model = table.getModel();
        if (modelRow < 0 || modelRow >= model.getRowCount()) {
            return -1;
        }

        return modelRow;
    }
}
