/*
 * Presents purchase rows, each a String array, as a seven-column Swing table, reading elements 1
 * to 7 and parsing elements 5 and 6 as floats. The list passed to the constructor is kept by
 * reference, so setRows and clearRows change that same list before notifying listeners.
 */
package vista.reportes.compras.notas;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public final class PurchaseTableModel extends AbstractTableModel {   
    private final String[] columnNames = new String[]{
    	AppStrings.BARCODE_LABEL,
    	AppStrings.BRAND_LABEL,
    	AppStrings.CLASSIFICATION_LABEL, 
    	AppStrings.PRODUCT_LABEL,
    	"CANTIDAD COMPRADA",
    	"IMPORTE",
    	"COMPRADO"
    };
    
    /**
     * Null after the no-argument constructor; getRowCount then reports 0 and getValueAt returns
     * null.
     */
    private ArrayList<String[]> rows = null;
    
    public PurchaseTableModel() {}
    
    public PurchaseTableModel(final ArrayList<String[]> rows) {
        this.rows = rows;
    }

    @Override
    public final int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public final int getRowCount() {
        return rows == null ? 0 : rows.size();
    }

    @Override
    public final Object getValueAt(final int row, final int column) {
        if (getRowCount() == 0)
            return null;

    	final var rowData = this.rows.get(row);
        Object value;
        // Model column c reads element c+1 for columns 0 to 3, so element 0 is never shown; column
        // 0 shows element 1, the same element findRowByKey matches.
        switch (column) {
        case 0: value = rowData[1]; 
        		break;
        case 1: value = rowData[2];
        		break;
        case 2: value = rowData[3];
        		break;
        case 3: value = rowData[4];
        		break;
        // Parsed on every call, so a non-numeric string here throws NumberFormatException during
        // rendering.
        case 4: value = Float.parseFloat(rowData[5].toString());
        		break;
        case 5: value = Float.parseFloat(rowData[6].toString());
        		break;
        case 6: value = rowData[7].toString();
        		break;
        default: value = null;
        		 break;
        }
        
        return value;        
    }

    @Override
    public final void setValueAt(final Object value, final int row, final int column) {
    	final Object[] rowData = this.rows.get(row);
        switch (column) {
        case 0: rowData[column] = value;
        		break;
        case 1: rowData[column] = value;
        		break;
        case 2: rowData[column] = value;
        		break;
        case 3: rowData[column] = value;
        		break;
        case 4: rowData[column] = value;
				break;
        case 5: rowData[column] = value;
				break;
        case 6: rowData[column] = value;
				break;
        default:
                break;
        }        
        fireTableRowsUpdated(row, row);
    }

    @Override
    public final String getColumnName(final int column) {
        return columnNames[column];
    }

    @Override
    public final Class getColumnClass(final int column) {
        switch (column) {
        case 4: return Integer.class;
        case 5: return Integer.class;
        default: break;
        }

        return String.class;
    }
    
    /**
     * Returns the first row, in list order, whose element 1 equals keyValue; the array returned is
     * the stored row, so editing it changes the model without any notification.
     */
    public final Object[] findRowByKey(final String keyValue) {
    	int indexRow = -1; 
        for (int row = 0; row < getRowCount(); ++row) {
            if (rows.get(row)[1].equals(keyValue)) {
                indexRow = row;
                break;
            }
        }
        return rows.get(indexRow);
    }

    public final void setRows(final ArrayList<String[]> rowsList) {
        // Clearing then copying keeps the model's own list instance while replacing its contents.
        rows.clear();
        rows.addAll(rowsList);
        fireTableDataChanged();        
    }
    
    final void clearRows() {
    	// Fires only when rows existed, so clearing an empty model causes no refresh.
    	if (getRowCount() > 0) {
            rows.clear();
            fireTableDataChanged();
    	}
    }

}
