/*
 * Adapts a caller-supplied list of PrecioCompra purchase prices to a Swing table. The constructor
 * fixes the column set once: four base columns, plus an optional discount column and two optional
 * tax columns depending on settings. For each visible column it records a fixed code from 0 to 6.
 * getValueAt, setValueAt and getColumnClass switch on that code rather than on the column
 * position, so disabling one column does not shift the field mapping of the others. Mutators edit
 * the shared list in place and fire table events so attached views refresh.
 */
package vista.productos.compra2;

import api.AppSetting;
import api.AppStrings;
import api.RegionSettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.producto.PrecioCompra;

public final class CompraTableModel extends AbstractTableModel
{
    /**
     * Parallel lists: entry i of headers is the title and entry i of columnCodes is the field code
     * of visible column i, so both must grow together.
     */
    private final List<String> headers = new ArrayList<>(7);
    private final List<Integer> columnCodes = new ArrayList<>(7);
    
    protected final ArrayList<PrecioCompra> items;

    public CompraTableModel( ArrayList<PrecioCompra> items )
    {
        headers.add("#PROV");
        columnCodes.add( 0 );
        headers.add(AppStrings.PRESENTATION_LABEL);
        columnCodes.add( 1 );
        headers.add(AppStrings.QUANTITY_LABEL);
        columnCodes.add( 2 );
        headers.add("PRECIO");
        columnCodes.add( 3 );
        
        // Settings are read only here, so toggling them later does not change an existing model.
        // Example: with discounts off and taxes on, view column 4 gets code 5 and view column 5
        // gets code 6.
        if( AppSetting.HABILITAR_DESCUENTOS_COMPRA.getBoolean() )
        {
            headers.add("% DESC");
            columnCodes.add( 4 );
        }
        if( AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean() )
        {
            String etiqueta1 = RegionSettings.getInstance().getRegion().getFirstTaxLabel();
            String etiqueta2 = RegionSettings.getInstance().getRegion().getSecondTaxLabel();
            headers.add("% " + etiqueta1);
            columnCodes.add( 5 );
            headers.add("% " + etiqueta2);
            columnCodes.add( 6 );
        }
        // The list is kept by reference, so the caller and this model see the same added or
        // removed rows.
        this.items = items;
    }

    public final int codeOfColumn( int column )
    {
        // Out-of-range columns map to -1, which lands in the default branches of the switches.
        if( column < 0 || column >= columnCodes.size() ) return -1;
        return columnCodes.get( column );
    }

    public final int getColumnCount()
    {
        return headers.size();
    }
    
    public final int getRowCount()
    {
        return items == null ? 0 : items.size();
    }
    
    public final Object getValueAt( int row, int column )
    {
        if( getRowCount() == 0 ) return null;
        PrecioCompra precio = items.get( row );
        switch( codeOfColumn( column ) )
        {
            case 0: return precio.getIdProveedor();
            case 1: return precio.getTipo();
            case 2: return precio.getCantidad();
            case 3: return precio.getPrecio();
            case 4: return precio.getDescuento();
            case 5: return precio.getIeps();
            case 6: return precio.getIva();
            default: return "";
        }
    }

    @Override
    public final void setValueAt( Object value, int row, int column )
    {
        PrecioCompra precio = items.get( row );
        switch( codeOfColumn( column ) )
        {
            // Each cast needs the matching boxed type (Integer for codes 0 and 2, String for 1,
            // Float for 3 to 6), otherwise a ClassCastException is thrown.
            case 0: precio.setIdProveedor( (int) value ); break;
            case 1: precio.setTipo( (String) value ); break;
            case 2: precio.setCantidad( (int) value ); break;
            case 3: precio.setPrecio( (float) value ); break;
            case 4: precio.setDescuento( (float) value ); break;
            case 5: precio.setIeps( (float) value ); break;
            case 6: precio.setIva( (float) value ); break;
        }
        // Fired even when the code matched no case, so the row is repainted unchanged.
        fireTableRowsUpdated( row, row );
    }
    
    @Override
    public final String getColumnName( int column )
    {
        return headers.get(column);
    }
    
    public final Class getColumnClass( int column )
    {
        switch( codeOfColumn( column ) )
        {
            case 0: return Integer.class;
            case 1: return String.class;
            case 2: return Float.class;
            case 3: return Float.class;
            case 4: return Float.class;
            case 5: return Float.class;
            case 6: return Float.class;
            default: return String.class;
        }
    }

    public final PrecioCompra getProducto( int row )
    {
        return items.get(row);
    }

    public final void addProducto( PrecioCompra precio )
    {
        items.add(precio);
        fireTableDataChanged();
    }
    
    public final void setProductos( ArrayList<PrecioCompra> prods )
    {
        clearProductos();
        items.addAll(prods);
        fireTableDataChanged();
    }
    
    public final void replaceProducto( int row, PrecioCompra precio )
    {
        // An out-of-range row is ignored with no event and no error.
        if( row >= 0 && row < getRowCount() )
        {
            items.set(row, precio);
            fireTableDataChanged();
        }
    }

    /**
     * Compares against getTipo, the presentation column, and returns the first matching row or -1.
     */
    public final int indexOfCodigo( String codigo )
    {
        for( int index = 0; index < getRowCount(); index++ )
        {
            if( getProducto(index).getTipo().equals(codigo) )
            {
                return index;
            }
        }
        return -1;
    }
    
    final void removeProducto( int row )
    {
        items.remove(row);
        fireTableDataChanged();
    }
    
    public final void clearProductos()
    {
        // Fires only when rows existed, so clearing an empty model stays silent.
        if( getRowCount() > 0 )
        {
            items.clear();
            fireTableDataChanged();
        }
    }
}
