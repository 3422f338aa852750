/*
 * Presents a list of purchase rows, each a string array, as a seven-column Swing table model.
 * Table column c reads and writes array element c directly, and the price, quantity and amount
 * columns are parsed to Float on each read. getTotal adds up element 6 of every row, and setRows
 * refills the held list in place.
 */
package vista.reportes.compras5;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public final class PurchaseTableModel extends AbstractTableModel
{
    private final String[] columnNames = {"# COMPRA", "FECHA", AppStrings.SUPPLIER_LABEL, AppStrings.PURCHASE_PRICE_LABEL, AppStrings.QUANTITY_LABEL, AppStrings.PRESENTATION_LABEL, "IMPORTE"}; 
   
    /**
     * The list comes from the constructor and is used as given; setRows changes it in place but
     * never replaces it.
     */
    protected final ArrayList<String[]> rows;
    
    public PurchaseTableModel()
    {
        // This constructor leaves the model with zero rows, and setRows cannot be used on it
        // because there is no list to clear and refill.
        rows = null;
    }

    public PurchaseTableModel(ArrayList<String[]> rows)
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
            case 0 : //CLAVE
                return r[0];
            case 1 : //FECHA
                return r[1];                   
            case 2 : //LEGAL_NAME
                return r[2].toString(); 
            case 3: //PRECIO
                // Parsed on every read; text that is not a number throws NumberFormatException.
                return Float.parseFloat(r[3].toString());
            case 4: //CANTIDAD
                return Float.parseFloat(r[4].toString());
            case 5: //PRESENTACION
                return r[5].toString();
            case 6: //IMPORTE
                return Float.parseFloat(r[6].toString());
        }        
        
        return null;
    }

    @Override
    public final void setValueAt(Object value, int row, int col)
    {
        Object [] r = rows.get(row);
        
        switch (col)
        {
            case 0: //CLAVE
                // Each array is really a String[], so value must be a String or null; any other
                // type throws ArrayStoreException.
                r[0] = value;
                break;
            case 1: //FECHA
                r[1] = value;
                break;
            case 2: //LEGAL_NAME
                r[2] = value;
                break;              
            case 3: //PRECIO
                r[3] = value;
                break;        
            case 4: //CANTIDAD
                r[4] = value;
                break;   
            case 5: //PRESENTACION
                r[5] = value;
                break;    
            case 6: //IMPORTE
                r[6] = value;
                break;    
        }
        
        fireTableRowsUpdated(row, row);
    }
    
    @Override
    public final String getColumnName(int col)
    {
        return columnNames[col]; 
    }
    
    /**
     * Columns 3, 4 and 6 report Float, column 0 reports Integer, and the rest report String;
     * JTable uses these classes to choose the renderer and the sort comparator.
     */
    @Override
    public final Class getColumnClass(int col)
    {
       if (col == 0)
           return Integer.class;
       
       if (col == 3 || col == 4 || col == 6)
           return Float.class;
       
       return String.class;        
    }
    
	public final void setRows(ArrayList<String[]> rows)
    {
        // The list passed to the list-taking constructor is emptied and refilled, and one change
        // event tells the table to reload everything.
        this.rows.clear();
        this.rows.addAll(rows);
        fireTableDataChanged();
    }
    
    /**
     * The total sums the raw text in element 6 of every row, with no filter applied. For example,
     * "12.50" and "7.5" give 20.0, which is returned as a float; an empty model gives 0.
     */
    public final float getTotal()
    {
        double total = 0;
		
        if (getRowCount()>0)
        {
            for (int i=0; i< getRowCount(); i++)
            {
                String [] r = rows.get(i);
                String totalStr = r[6];  
                total += Double.parseDouble(totalStr);
            }
        
		}
        return (float) total;
    }
}
