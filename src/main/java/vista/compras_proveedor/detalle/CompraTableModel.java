/*
 * A table model over a caller-supplied ArrayList of CambioFisico with 13 columns: barcode,
 * description, price, quantity, subtotal, three percent/amount pairs (discount, tax 1, tax 2),
 * IMPORTE and presentation. The list is public and is the same object the caller passed in.
 * CompraPanel adds to it and iterates it directly, so whoever changes it must fire the table
 * event. Lines are found by linear search on barcode and presentation, with the first match
 * winning. Every total is recomputed by summing all lines on each call.
 */
package vista.compras_proveedor.detalle;

import api.AppStrings;
import api.RegionSettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.compra.CambioFisico;
import modelo.producto.Producto;

public final class CompraTableModel extends AbstractTableModel
{
    /**
     * Headers are built once in the constructor; the two tax names are read from the region
     * settings at that time, so the titles stay fixed for the model's lifetime.
     */
    private final List<String> columnas = new ArrayList<>(14);
    public final ArrayList<CambioFisico> lineas;
    public CompraTableModel(ArrayList<CambioFisico> lineas)
    {
        this.lineas = lineas;
        
        this.columnas.clear();
        this.columnas.add(AppStrings.BARCODE_LABEL);
        this.columnas.add("DESCRIPCION");
        this.columnas.add(AppStrings.PURCHASE_PRICE_LABEL);
        this.columnas.add(AppStrings.QUANTITY_LABEL);
        this.columnas.add("SUBTOTAL");
        this.columnas.add("% DESC");
        this.columnas.add("$ DESC");
        
        String nomImp1 = RegionSettings.getInstance().getRegion().getNombreImpuesto1();
        String nomImp2 = RegionSettings.getInstance().getRegion().getNombreImpuesto2();
        
        this.columnas.add("% " + nomImp1);
        this.columnas.add("$ " + nomImp1);
        this.columnas.add("% " + nomImp2);
        this.columnas.add("$ " + nomImp2);        
        this.columnas.add("IMPORTE");
        this.columnas.add(AppStrings.PRESENTATION_LABEL);
    }

    @Override
    public final int getColumnCount()
    {
        return this.columnas.size();
    }
    
    @Override
    public final int getRowCount()
    {
        if(lineas == null) return 0;
        return this.lineas.size();
    }
    
    @Override
    public final Object getValueAt(int fila, int columna)
    {
        // Column numbers here must match the header order in the constructor and the renderer
        // indexes set in CompraPanel; any other column yields an empty string.
        if(getRowCount() == 0)
            return null;
        CambioFisico linea = getLinea(fila);
        switch(columna)
        {
            case 0:                
                return linea.getProducto().getCodigoBarras();                
            case 1:                
                return linea.getProducto().getDescripcion();
            case 2:                
                return linea.getPrecioCompra();
            case 3:                
                return linea.getCantidad();
            case 4:                
                return linea.getSubImporte();
            case 5:                
                return linea.getDescuento();
            case 6:                
                return linea.getDescuentoPesos();
            case 7:                
                return linea.getIeps();
            case 8:
                linea.getIepsPesos();
                return linea.getIepsPesos();
            case 9:                
                return linea.getIva();
            case 10:
                linea.getIvaPesos();
                return linea.getIvaPesos();
            case 11:                
                return linea.getImporte();
            case 12:                
                return linea.getPresentacion();                
        }        
        return "";
    }
    
    @Override
    public final void setValueAt(Object aValue, int fila, int columna) 
    {
        // Numeric columns expect Float values and columns 0, 1 and 12 expect String; other types
        // throw ClassCastException. Since isCellEditable is not overridden, AbstractTableModel
        // makes every cell read-only, so only code reaches this method.
        CambioFisico linea = getLinea(fila);
        switch(columna)
        {
            case 0:                
                linea.getProducto().setCodigoBarras((String)aValue);
                break;
            case 1:                
                linea.getProducto().setDescripcion((String)aValue);
                break;
            case 2:                
                linea.setPrecioCompra((float)aValue);
                break;
            case 3:                
                linea.setCantidad((float)aValue);
                break;
            case 4:                
                linea.setSubImporte((float)aValue);
                break;
            case 5:                
                linea.setDescuento((float)aValue);
                break;
            case 6:                
                linea.setDescuentoPesos((float)aValue);
                break;
            case 7:                
                linea.setIeps((Float)aValue);
                break;
            case 8:
                linea.setIepsPesos((float)aValue);
                break;
            case 9:                
                linea.setIva((float)aValue);
                break;
            case 10:
                linea.setIvaPesos((float)aValue);
                break;
            case 11:                
                linea.setImporte((float)aValue);
                break;     
            case 12:                
                linea.setPresentacion((String)aValue);
                break;
        }
        fireTableCellUpdated(fila, columna);
    } 
    
    @Override
    public final String getColumnName(int column)
    {
        return this.columnas.get(column);
    }

    @Override
    public final Class getColumnClass(int column) 
    {
        // Only columns 2 through 8 report Float; every other column, including 9 to 11, reports
        // String.
        if(column > 1 && column < 9)
            return Float.class;
        return String.class;
    }
    
    public final void agregarTodos(ArrayList<CambioFisico> lineasNuevas)
    {
        this.lineas.addAll(lineasNuevas);
        this.fireTableDataChanged();
    }
    
    /**
     * Finds anterior's position by barcode and presentation and puts nueva there. anterior must be in
     * the list: an index of -1 makes ArrayList.set throw IndexOutOfBoundsException.
     */
    public final void reemplazar(CambioFisico nueva, CambioFisico anterior)
    {
        this.lineas.set(buscarIndice(anterior.getProducto().getCodigoBarras(), anterior.getPresentacion()), nueva);
        if(getRowCount() != 0)
            this.fireTableDataChanged();
    }
    
    public final CambioFisico getLinea(int fila)
    {
        // Returns null for an out-of-range row instead of throwing.
        if(fila < 0 || fila >= lineas.size())
            return null;
        return lineas.get(fila);
    }
    
    public final void limpiar()
    {
        // No event is fired when the list is already empty.
        if(getRowCount() > 0)
        {
            this.lineas.clear();
            this.fireTableDataChanged();
        }
    }
    
    public final CambioFisico buscarLinea(String codigoBarras, String presentacion)
    {
        int indice = buscarIndice(codigoBarras, presentacion);
        if(indice == -1)
            return null;
        else
            return getLinea(indice);
    } 
    
    /**
     * Same search as indiceDeProductoPresentacion; each line's barcode and presentation must be
     * non-null for equals to be called on them.
     */
    private int buscarIndice(String codigoBarras, String presentacion)
    {
        for(int i=0;i<this.getRowCount();i++) 
            if(this.getLinea(i).getProducto().getCodigoBarras().equals(codigoBarras) && this.getLinea(i).getPresentacion().equals(presentacion))
                return i;
        return -1;
    }   
    
    public final float getTotalImporte()
    {
        float total=0;
        for(int i=0;i<getRowCount();i++)
        {
            total += getLinea(i).getImporte();
        }
        return total;
    }
    
    final void eliminarFila(int fila)
    {
        // An index outside the list throws IndexOutOfBoundsException from ArrayList.remove.
        this.lineas.remove(fila);
        this.fireTableDataChanged();
    }
    
    final void sumarCantidad(int fila, float cantidad)
    {
        CambioFisico linea = getLinea(fila);
        linea.setCantidad(linea.getCantidad()+cantidad);
        // The chain uses the rates as fractions: price 10 and quantity 2 give a subtotal of 20. A
        // discount of 0.1 takes off 2, tax 1 at 0.08 on 18 adds 1.44, and tax 2 at 0.16 on 19.44
        // adds 3.1104. The importe is 22.5504.
        float subimporte = linea.getPrecioCompra()*linea.getCantidad();
        linea.setSubImporte(subimporte);
        float descuento = subimporte*linea.getDescuento();
        linea.setDescuentoPesos(descuento);
        float ieps = (subimporte-descuento)*linea.getIeps();
        linea.setIepsPesos(ieps);
        float iva = (subimporte-descuento+ieps)*linea.getIva();
        linea.setIvaPesos(iva);
        float importe = subimporte-descuento+ieps+iva;
        linea.setImporte(importe);
        this.fireTableDataChanged();
    }
    
    public final boolean contieneProducto(String codigoBarras)
    {
        int indice = indiceDeProducto(codigoBarras);
        return indice >= 0;
    }
    
    private int indiceDeProducto(String codigoBarras)
    {
        int rowCount = this.getRowCount();
        for(int i=0; i < rowCount; i++)
        {
            CambioFisico l = this.getLinea(i);
            Producto p = l.getProducto();
            if(p.getCodigoBarras().equals(codigoBarras))
                return i;
        }
        return -1;
    }
    
    public final int indiceDeProductoPresentacion(String codigo, String presentacion)
    {
        int rowCount = this.getRowCount();
        for(int i=0; i < rowCount; i++)
        {
            CambioFisico l = this.getLinea(i);
            Producto p = l.getProducto();
            if(p.getCodigoBarras().equals(codigo)) 
            {
                if(l.getPresentacion().equals(presentacion))
                    return i;
            }
        }
        return -1;
    }
    
    public final void eliminarPorProducto(int idProducto)
    {
        // Matches on product id, so every presentation of that product is removed, with one
        // data-changed event per removal.
        for(int i=0;i < this.getRowCount();i++)
        {
            CambioFisico linea = getLinea(i);
            if(linea.getProducto().getId() == idProducto)
            {
                eliminarFila(i);
                // la siguiente fila ocupa ahora el índice eliminado
                i--;
            }
        }
    }
    
    public final int getTotalProductos()
    {
        int productos = 0;
        for(int i=0;i<getRowCount();i++)
        {
            // The compound assignment narrows to int after each addition, so quantities 1.5 and
            // 1.5 give 1 and then 2.
            productos+=getLinea(i).getCantidad();
        }
        return productos;
    }
    
    public final float getTotalSubtotal()
    {
        float subtotal=0;
        for(int i=0;i<getRowCount();i++)
        {
            subtotal+=getLinea(i).getSubImporte();
        }
        return subtotal;
    }
    
    public final float getTotalDescuento()
    {
        float descuento=0;
        for(int i=0;i<getRowCount();i++)
        {
            descuento+=getLinea(i).getDescuentoPesos();
        }
        return descuento;
    }
    
    public final float getTotalImpuesto1()
    {
        float impuesto1=0;
        for(int i=0;i<getRowCount();i++)
        {
            // Tax 1 sums each line's IEPS amount and tax 2 sums its IVA amount, matching the
            // columns whose titles come from the region settings.
            impuesto1+=getLinea(i).getIepsPesos();
        }
        return impuesto1;
    }
    
    public final float getTotalImpuesto2()
    {
        float impuesto2=0;
        for(int i=0;i<getRowCount();i++)
        {
            impuesto2+=getLinea(i).getIvaPesos();
        }
        return impuesto2;
    }
}
