/*
 * Adapts a list of DetalleVenta sale lines to a table with six fixed columns (barcode,
 * description, price, quantity, amount, presentation). A seventh discount column exists only while
 * some row has a discount above zero. The list passed to the constructor is stored and changed in
 * place, so the caller shares it. Row lookups go through getProduct, which returns null for any
 * index outside the list instead of throwing.
 */
package vista.reportes.detalle;

import api.AppStrings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.ventas.DetalleVenta;

public final class ProductTableModel extends AbstractTableModel{
    
    /**
     * Its size defines getColumnCount, so adding or removing the discount name changes the table's
     * shape.
     */
    private final List<String> columnNames = new ArrayList<>(7);
    protected final ArrayList<DetalleVenta> rows;
    
    public ProductTableModel(ArrayList<DetalleVenta> data){
        columnNames.add(AppStrings.BARCODE_LABEL);
        columnNames.add("DESCRIPCIÓN");
        columnNames.add("PRECIO");
        columnNames.add(AppStrings.QUANTITY_LABEL);
        columnNames.add("IMPORTE");
        columnNames.add(AppStrings.PRESENTATION_LABEL);
        rows = data;
    }

    @Override
    public final int getColumnCount(){
        return columnNames.size();
    }
    
    @Override
    public final int getRowCount(){
        if (rows == null) return 0;
        return rows.size();
    }
    
    /**
     * Returns null when there are no rows and for any column outside 0 to 6.
     */
    @Override
    public final Object getValueAt(int row, int col){
        if (this.getRowCount() == 0) 
            return null;
        DetalleVenta detail;
        detail = this.getProduct(row);
        switch (col) {
            case 0: {
                return detail.getProducto().getCodigoBarras();
            }
            case 1: {
                return detail.getProducto().getDescripcion();
            }
            case 2: {
                return detail.getPrecioVenta();
            }
            case 3: {
                return detail.getCantidad();
            }
            case 4: {
                return detail.getImporte();
            }
            case 5: {
                return detail.getPresentacion();
            }
            case 6: {
                return detail.getDescuento();
            }
        }
        return null;
    }
    
    @Override
    public final void setValueAt(Object val, int row, int col){
        DetalleVenta detail = this.getProduct(row);
        switch (col) {
            case 0: {
                detail.getProducto().setCodigoBarras((String)val);
                break;
            }
            case 1: {
                detail.getProducto().setDescripcion((String)val);
                break;
            }
            case 2: {
                detail.setPrecioVenta(((Float)val).floatValue());
                break;
            }
            case 3: {
                detail.setCantidad(((Float)val).floatValue());
                break;
            }
            case 4: {
                detail.setImporte(((Float)val).floatValue());
                break;
            }
            case 5: {
                detail.setPresentacion((String)val);
                break;
            }
            case 6: {
                detail.setPresentacion((String)val);
                break;
            }
        }
        this.fireTableCellUpdated(row, col);
    }
    
    @Override
    public final String getColumnName(int columnIndex){
        return columnNames.get(columnIndex);
    }
    
    /**
     * Price, quantity, amount and discount report Float, so sorters compare them as numbers; the
     * other columns are String and use the table's String renderer.
     */
    @Override
    public final Class getColumnClass(int columnIndex){
        if (columnIndex == 2 || columnIndex == 4 || columnIndex == 3 || columnIndex == 6) 
            return Float.class;
        return String.class;
    }
    
    /**
     * Appends the new lines, then decides the discount column from all rows, not just the new
     * ones: a discount of 0.5 on any row adds the column, and no discount above zero removes it.
     * The structure change fires before the data change, so the columns are rebuilt before the
     * rows refresh.
     */
    public final void addProducts(ArrayList<DetalleVenta> input){
        rows.addAll(input);
        boolean hasDiscount = this.rows.stream().anyMatch((t) -> t.getDescuento() > 0.0f);
        boolean hasDiscountColumn = columnNames.contains("DESCUENTO");
        if (hasDiscount && !hasDiscountColumn) {
            columnNames.add("DESCUENTO");
            fireTableStructureChanged();
        } else if (!hasDiscount && hasDiscountColumn) {
            columnNames.remove("DESCUENTO");
            fireTableStructureChanged();
        }
        this.fireTableDataChanged();
    }
    
    /**
     * Returns null instead of throwing for out-of-range indices, including the -1 that findProduct
     * passes when nothing matches.
     */
    public final DetalleVenta getProduct(int idx){
        if (idx < 0 || idx >= rows.size() || rows.isEmpty()) return null;
        return rows.get(idx);
    }
    
    /**
     * Fires no event when the list is already empty.
     */
    public final void clear(){
        if (this.getRowCount() > 0) {
            rows.clear();
            this.fireTableDataChanged();
        }
    }
    
    /**
     * Returns the first row whose barcode and presentation both equal the arguments exactly. Null
     * or empty arguments match nothing, which leaves response at -1, so getProduct returns null.
     */
    public final DetalleVenta findProduct(String barcode, String presentation){
        int response = -1;
        for (int i = 0; i < getRowCount(); ++i) {
            DetalleVenta current = this.getProduct(i);
            if (current == null) continue;
            if (barcode == null || presentation == null || barcode.isEmpty() || presentation.isEmpty() || !barcode.equals(current.getProducto().getCodigoBarras()) || !presentation.equals(current.getPresentacion())) continue;
            response = i;
            break;
        }
        return this.getProduct(response);
    }
}
