/*
 * Exposes a list of six-element String arrays as a table with barcode, product, store, date, price
 * and presentation columns. The price is kept as text in each array but read back as a Float and
 * declared Float.class, so a row sorter orders it numerically. Writes turn the price back into
 * text. The row list is the one passed in, shared by reference, and addRows, clearRows and
 * removeRow change it in place.
 */
package vista.productos.precios;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public final class PreciosTableModel extends AbstractTableModel
{
    private String[] columnNames = {
        AppStrings.BARCODE_LABEL,
        AppStrings.PRODUCT_LABEL,
        "TIENDA",
        "FECHA",
        "PRECIO",
        AppStrings.PRESENTATION_LABEL
    };
    private ArrayList<String[]> rows;

    public PreciosTableModel( ArrayList<String[]> filas )
    {
        this.rows = filas;
    }

    public final int getColumnCount()
    {
        return columnNames.length;
    }

    public final int getRowCount()
    {
        return rows == null ? 0 : rows.size();
    }

    public final Object getValueAt( int row, int column )
    {
        if( getRowCount() == 0 ) return null;
        Object[] rowData = rows.get(row);
        switch( column )
        {
            case 0: return rowData[0];
            case 1: return rowData[1].toString();
            case 2: return rowData[2].toString();
            case 3: return rowData[3].toString();
            // Text such as "12.50" yields 12.5f, while text that is not a number throws
            // NumberFormatException.
            case 4: return Float.parseFloat(rowData[4].toString());
            case 5: return rowData[5].toString();
            default: return null;
        }
    }

    @Override
    public final void setValueAt( Object value, int row, int column )
    {
        Object[] rowData = rows.get(row);
        switch( column )
        {
            case 0: rowData[column] = value; break;
            case 1: rowData[column] = value; break;
            case 2: rowData[column] = value; break;
            case 3: rowData[column] = value; break;
            // Stored as text so getValueAt can parse it again; for example 12.5f becomes "12.5".
            case 4: rowData[column] = String.valueOf(value); break;
            case 5: rowData[column] = value; break;
        }
        fireTableRowsUpdated( row, row );
    }

    @Override
    public final String getColumnName( int column )
    {
        return columnNames[column];
    }
    
    @Override
    public final Class getColumnClass( int column )
    {
        switch( column )
        {
            case 0:
                return String.class;
            case 4:
                return Float.class;
            default:
                return String.class;
        }
    }

    /**
     * Replaces rather than appends: existing rows are cleared first.
     */
    public final void addRows( ArrayList<String[]> rows )
    {
        clearRows();
        this.rows.addAll(rows);
        fireTableDataChanged();
    }
    
    final void clearRows()
    {
        if( getRowCount() > 0 )
        {
            rows.clear();
            fireTableDataChanged();
        }
    }

    public final void removeRow( int modelRow )
    {
        if( modelRow >= 0 && modelRow < getRowCount() )
        {
            rows.remove(modelRow);
            // Reporting the deletion of just this index lets an attached sorter update its mapping
            // without a full rebuild.
            fireTableRowsDeleted(modelRow, modelRow);
        }
    }
}
