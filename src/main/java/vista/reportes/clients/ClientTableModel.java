/*
 * Holds client report rows as string arrays of name, total amount and sales count, and serves them
 * to a JTable. Numeric columns are parsed to Float on every read, and getColumnClass reports Float
 * for them so sorting treats them as numbers. replaceRows and clear change the list in place and
 * fire a full data change; salesCount and totalAmount sum the raw strings for the panel's total
 * label.
 */
package vista.reportes.clients;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

 public final class ClientTableModel extends AbstractTableModel {
    
    private String[] columnNames;
    /**
     * Null only after the no-argument constructor, in which case getRowCount reports 0.
     */
    private ArrayList<String[]> rows;

    public ClientTableModel() {
        columnNames = new String[]{
            "CLIENTE",
            AppStrings.TOTAL_LABEL,
            "# VENTAS"
        };
        
        this.rows = null;
    }

    public ClientTableModel(ArrayList<String[]> rows) {
        columnNames = new String[]{
            "CLIENTE",
            AppStrings.TOTAL_LABEL,
            "# VENTAS"
        };
        
        this.rows = rows;
    }
    
    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        if(this.rows == null)
            return 0;
        
        return rows.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if(this.getRowCount() == 0)
            return null;
        
        // Values are parsed on each call, e.g. {"ANA", "150.5", "3"} reads as "ANA", 150.5f and
        // 3.0f; an unparsable number throws NumberFormatException.
        Object[] row = rows.get(rowIndex);
        String value = "";
        switch (columnIndex) {
            case 0: // CLIENT
                return row[0];
            case 1: // AMOUNT
                value = row[1].toString();
                return Float.parseFloat(value);
            case 2:
                value = row[2].toString();
                return Float.parseFloat(value);

        }
        
        // Column indices past 2 yield null.
        return null;
    }
    
    @Override
    public void setValueAt(Object val, int rowIndex, int columnIndex) {
        Object[] row = rows.get(rowIndex);
        
        switch (columnIndex) {
            case 0: // CLIENT
                row[columnIndex] = val;
                break;
            case 1: // AMOUNT
                row[columnIndex] = ((Float) val).floatValue();
                break;
            case 2:
                row[columnIndex] = ((Float) val).floatValue();
                break;

        }
        
        // Tells listeners that only this cell changed, so the view repaints just it.
        this.fireTableCellUpdated(rowIndex, columnIndex);
        
    }
    
    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        if(columnIndex == 1 || columnIndex == 2)
            return Float.class;
        else
            return String.class;
    }
    
    public void replaceRows(ArrayList<String[]> rows){
        // The incoming rows are appended to the model's own list, so later changes to the argument
        // list do not reach the table, though the row arrays are shared.
        this.rows.clear();
        this.rows.addAll(rows);
        this.fireTableDataChanged();
    }
    
    final void clear(){
        if(this.getRowCount() > 0) {
            this.rows.clear();
            this.fireTableDataChanged();
        }
    }
    
    final float salesCount(){
        // Sums column 2 as doubles and narrows to float; an empty list gives 0.0.
        float count = (float) rows
                        .stream()
                        .mapToDouble(e -> Double.parseDouble(e[2]))
                        .sum();
        
        return count;
    }
    
    final float totalAmount(){
        float total = (float) rows
                        .stream()
                        .mapToDouble(e -> Double.parseDouble(e[1]))
                        .sum();
        
        return total;
    }
}
