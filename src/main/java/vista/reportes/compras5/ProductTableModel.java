/*
 * Adapts a list of string arrays into a seven-column Swing table model of purchased products. Each
 * row is read with an offset of one: table column c shows array element c+1, so element 0 is never
 * shown as a column, and the panel reads it directly as a product id. Columns 4 and 5 are parsed
 * to Float on every read, and column 6 turns a null element into an empty string. setRows and
 * clear change the held list in place and then fire a data-changed event, and findRow finds a row
 * by the code stored in element 1.
 */
package vista.reportes.compras5;

import api.AppStrings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public final class ProductTableModel extends AbstractTableModel
{
    private List<String> columnNames;
    private ArrayList<String[]> rows;

    public ProductTableModel(ArrayList<String[]> rows)
    {
        // The initial capacity of seven matches the seven headers added below, and the order in
        // which they are added fixes the column indexes that getValueAt and setValueAt switch on.
        columnNames = new ArrayList<>((8-1));          
        
        columnNames.add(AppStrings.BARCODE_LABEL);
        columnNames.add(AppStrings.BRAND_LABEL);
        columnNames.add(AppStrings.CLASSIFICATION_LABEL);
        columnNames.add(AppStrings.PRODUCT_LABEL);        
        columnNames.add("CANTIDAD/COMPRADA");
		columnNames.add("IMPORTE");
		columnNames.add("COMPRADO");    
		
		// The list is stored, not copied, so later setRows and clear calls empty and refill this
		// same list object.
		this.rows = rows;	
    }
    
    @Override
    public final int getColumnCount()
    {
        return columnNames.size();
    }    
    
    @Override
    public final int getRowCount()
    {
        // A null list counts as zero rows, which keeps getValueAt and the table from reading it.
        if (rows == null)
                return 0;
        
        return rows.size();
    }
    
    @Override
    public final Object getValueAt(int row, int col)
    {
        // For an empty model every column reads as null, before any index is used.
        if (getRowCount() == 0)
            return null;
        
        Object [] r = rows.get(row);
        
        switch(col)
        {
            case 0 : //CODIGO
                // This is the offset at work: column 0 reads r[1], column 3 reads r[4], and column
                // 6 reads r[7].
                return r[1];
            case 1 : //MARCA
                return r[2];                   
            case 2 : //CLASIFICACION
                return r[3];
			case 3 : //PRODUCTO
                return r[4];				
			case 4 : //CANTIDAD
                // The string is parsed on every call, so a value that is not a number throws
                // NumberFormatException from inside the table's rendering or sorting.
                return Float.parseFloat(r[5].toString());
	        case 5: //IMPORTE
                return Float.parseFloat(r[6].toString());
	        case 6: //ÚLTIMA COMPRA
                // A row with no purchase date shows an empty cell instead of the text "null".
                if(r[7] != null)
					return r[7].toString();
				else
					return "";
        }        
        
        return null;
    }

    @Override
    public final void setValueAt(Object value, int row, int col)
    {
        Object [] r = rows.get(row);
        
        switch(col)
		{
            case 0: //CODIGO
                // Writes use the same offset as reads (column 3 writes r[4]) and store text, so
                // columns 4 and 5 are parsed back to Float on the next read.
                r[col + 1] = value == null ? null : value.toString();
                break;
            case 1: //MARCA
                r[col + 1] = value == null ? null : value.toString();
                break;
            case 2: //CLASIFICACION
                r[col + 1] = value == null ? null : value.toString();
                break;            
	        case 3: //PRODUCTO
                r[col + 1] = value == null ? null : value.toString();
                break;
			case 4: //CANTIDAD
                r[col + 1] = value == null ? null : value.toString();
                break;
            case 5: //IMPORTE
                r[col + 1] = value == null ? null : value.toString();
                break;
            case 6: //ÚLTIMA COMPRA
                r[col + 1] = value == null ? null : value.toString();
                break;
		}
		
        // Only the edited row is reported as changed, which repaints that row alone.
        fireTableRowsUpdated(row, row);
    }
    
    @Override
    public final String getColumnName(int col)
    {
        return columnNames.get(col);
    }
    
    @Override
    public final Class getColumnClass(int col)
    {
       // Only columns 4 and 5 report Integer; every other column reports String, and JTable uses
       // this class to pick the default renderer and the sorter's comparator.
       if ((col == 4) || (col == 5) )
           return Integer.class;   
       
       return String.class;        
    }
    
    public final Object [] findRow(String code)
    {
        // The scan compares element 1 of each row with the code, and the first match wins. If
        // nothing matches, row stays -1 and rows.get(-1) throws IndexOutOfBoundsException, so
        // callers pass a code read from the table itself.
        int row = -1;
        
        for (int i = 0; i < getRowCount() ; i++) {
       
            if (rows.get(i)[1].equals(code) )
            {                            
                row = i;
                break;
            }
        }

        return rows.get(row);
    }
	
    public final void setRows(ArrayList<String[]> rows)
    {
        // The held list is emptied and refilled, not replaced, so the model keeps the same list
        // object it was given.
        this.rows.clear();
        this.rows.addAll(rows);
        fireTableDataChanged();
    }
	
    public final void clear()
	{
        // The change event fires only when rows were actually removed.
        if (this.getRowCount() > 0)
		{ 
			this.rows.clear();
            fireTableDataChanged();
		}
    }
}
