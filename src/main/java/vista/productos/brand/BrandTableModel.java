/*
 * Presents a list of Marca as a two-column table, id then description, and edits that same list in
 * place. After each change it fires a table event so attached tables refresh.
 */
package vista.productos.brand;

import api.AppStrings;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.producto.Marca;

public final class  BrandTableModel extends AbstractTableModel 
{
   
    private String[] columnNames = 
    {
        AppStrings.ID_LABEL, 
        AppStrings.BRAND_LABEL
    };
    private List<Marca> brands;   
    
    public BrandTableModel(List<Marca> brands)
    {
        this.brands = brands;
    }
        
    @Override
    public final int getColumnCount()
    {
        return this.columnNames.length;
    }
    @Override
    public final int getRowCount()
    {
        // A null list counts as empty, and getValueAt then returns null.
        if(this.brands == null) return 0;
        return this.brands.size();
    } 

    @Override
    public final Object getValueAt(int row, int column)
    {
        if(this.getRowCount() == 0) return null;
        Marca r = this.brands.get(row);
        switch (column) 
        {
            case 0: return r.getId(); 
            case 1: return r.getDescripcion(); 
            default: return "";
        }
    }
      
    @Override
    public final void setValueAt(Object val, int row, int column)
    {
        Marca r = this.brands.get(row);
        switch (column) 
        {
            // Casts without checks, so val must be an Integer for column 0 and a String for column
            // 1; any other column changes nothing but still fires a row update.
            case 0: r.setId((int)val); break; 
            case 1: r.setDescripcion((String)val); break;
        }
        this.fireTableRowsUpdated(row, row);
    } 
   
    @Override
    public final String getColumnName(int column)
    {
        return this.columnNames[column];
    }
    
    @Override
    public final Class getColumnClass(int columnIndex)
    {
       if(columnIndex==0){
           return Integer.class;
       } 
       return String.class;
    }
   
    public final void addBrand(Marca brand)
    {
        this.brands.add(brand);
        this.fireTableDataChanged();
    }  

    public final void updateBrand(Marca brand)
    {
        // The lookup goes through List.indexOf and so through Marca.equals; a brand that is not
        // found is ignored.
        int index = this.brands.indexOf(brand);
        if (index != -1) 
        {
            this.brands.set(index, brand);
            this.fireTableRowsUpdated(index, index);
        }
    }

    public final void removeBrand(int id)
    {
        int index = -1;
        // Linear scan by id; only the first brand with that id is removed.
        for (int i = 0; i < this.getRowCount(); i++) 
        {
            if (this.brands.get(i).getId() == id) 
            {
                index = i;
                break;
            }
        }
        if (index != -1) 
        {
            this.brands.remove(index);
            this.fireTableDataChanged();
        }
    }
   
    final Marca brandAt(int row) 
    {
        // Expects a model index, not a view index; an out-of-range row throws instead of returning
        // null.
        if (row >= 0 && row < this.brands.size()) 
        {
            return this.brands.get(row);
        }
        throw new IndexOutOfBoundsException("Índice de fila fuera de rango: " + row);
    }

    final boolean containsName(String name)
    {
      // Exact, case-sensitive match on the description.
      return this.brands.stream().anyMatch(b->b.getDescripcion().equals(name));
    }
}
