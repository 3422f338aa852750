/*
 * Presents summary rows, each a string array of quantity, price, presentation and amount, as a
 * four-column Swing table model. Table column c maps to array element c for both reads and writes,
 * and the three numeric columns are parsed to Float on every read. getTotal adds up the amount
 * element of every row.
 */
package vista.reportes.compras5;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public final class SummaryTableModel extends AbstractTableModel
{
    private final String[] columnNames = {AppStrings.QUANTITY_LABEL, AppStrings.SALE_PRICE_LABEL, AppStrings.PRESENTATION_LABEL, "IMPORTE"};
    private ArrayList<String[]> rows;
    
    public SummaryTableModel()
    {
        // With a null list the model reports zero rows, but setRows cannot be used because there
        // is nothing to clear and refill.
        rows = null;
    }

    public SummaryTableModel(ArrayList<String[]> rows)
    {
        this.rows = rows;
    }
    
    @Override
    public final int getColumnCount()
    {
        return columnNames.length;
    }    
        
    @Override
    public final int getRowCount()
    {
        if (rows == null)
            return 0;
        
        return rows.size();
    }
    
    @Override
    public final Object getValueAt(int row, int col)
    {
        // An empty model returns null for every cell before any array index is read.
        if (getRowCount() == 0)
            return null;
        
        Object [] r = rows.get(row);
        
        switch(col)
        {
            case 0 : //CANTIDAD
                // Parsed on every read; text that is not a number throws NumberFormatException.
                return Float.parseFloat(r[0].toString());
            case 1 : //PRECIO
                return Float.parseFloat(r[1].toString());
            case 2 : //PRESENTACION
                return r[2].toString();                   
            case 3 : //IMPORTE
                return Float.parseFloat(r[3].toString());                  
        }
        
        return null;
    }

    @Override
    public final void setValueAt(Object value, int row, int col)
    {
        Object [] r = rows.get(row);
        
        switch (col) {
            case 0: //CANTIDAD
                	// The array is really a String[], so a value that is not a String or null
                	// throws ArrayStoreException.
                	r[col] = value;
                break;
            case 1: //PRECIO
                	r[col] = value;
                break;              
            case 2: //PRESENTACION
                    r[col] = value;
                break;        
            case 3: //IMPORTE
                    r[col] = value;
                break; 
		}

        fireTableRowsUpdated(row, row);
    }
    
    @Override
    public final String getColumnName(int col)
    {
        return columnNames[col];
    }
    
    @Override
    public final Class getColumnClass(int col)
    {
		// Quantity, price and amount report Float, and presentation reports String.
		if((col == 0) || (col == 3) || (col == 1))
			return Float.class;
		
        return String.class;        
    }
    
	public final void setRows(ArrayList<String[]> rows)
    {
        // The held list is emptied and refilled in place, and one change event makes the table
        // reload all rows.
        this.rows.clear();
        this.rows.addAll(rows);
        fireTableDataChanged();
    }
	
	/**
	 * The total sums the text in element 3 of every row. For example, "100" and "25.5" give 125.5,
	 * returned as a float; an empty model gives 0, and a non-numeric amount throws
	 * NumberFormatException.
	 */
	public final float getTotal()
    {
        double total = 0;
		
        if (getRowCount()>0)
        {
            for (int i=0; i< getRowCount(); i++)
            {
                String [] r = rows.get(i);
                String totalStr = r[3];  
                total += Double.parseDouble(totalStr);
            }
		}
        return (float) total;
    }
}
