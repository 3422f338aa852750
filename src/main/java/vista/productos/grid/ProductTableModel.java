/*
 * Adapts a list of product presentations to a Swing table, one row per item, showing order, type,
 * quantity, sale price and, outside basic mode, a utility percentage. The constructor keeps the
 * list it is given and getProducts hands that same list back without copying, so callers and the
 * table share it. Every mutator edits that list and then fires a table event so views repaint.
 * Rows are found by their type string, and the first match wins.
 */
package vista.productos.grid;

import api.AppStrings;
import api.AppUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.producto.ProductoPresentacion;

public final class ProductTableModel extends AbstractTableModel {

    /**
     * Four headers are always present and a fifth only when basic mode is off; getColumnCount
     * follows this size, so the table never asks for column 4 in basic mode.
     */
    private final List<String> columnNames;
    private final ArrayList<ProductoPresentacion> products;

    public ProductTableModel(ArrayList<ProductoPresentacion> products) {
        columnNames = new ArrayList<>(5);
        columnNames.add("#");
        columnNames.add(AppStrings.PRESENTATION_LABEL);
        columnNames.add(AppStrings.QUANTITY_LABEL);
        columnNames.add(AppStrings.SALE_PRICE_LABEL);
        
        this.products = products;
        if(!AppUtils.basicMode){
          columnNames.add("UTILIDAD %");
        }
    }

    @Override
    public final int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public final int getRowCount() {
        if (products == null) {
            return 0;
        }
        return products.size();
    }

    /**
     * An empty list yields null for any cell; otherwise the row index must be in range or
     * ArrayList throws.
     */
    @Override
    public final Object getValueAt(int row, int column) {
        if (getRowCount() == 0) {
            return null;
        }
        ProductoPresentacion producto = getProduct(row);
        switch (column) {
            case 0:
                return producto.getOrden();
            case 1:
                return producto.getTipo();
            case 2:
                return producto.getCantidad();
            case 3:
                return producto.getPrecioVenta();
            case 4:
                return producto.getUtilidad();
            default:
                return "";
        }
    }

    /**
     * Values must arrive as the boxed types cast below, or the cast throws ClassCastException;
     * quantity comes in as an Integer and is widened to float, so an edited 3 is stored as 3.0.
     */
    @Override
    public final void setValueAt(Object value, int row, int column) {
        ProductoPresentacion producto = getProduct(row);
        switch (column) {
            case 0:
                producto.setOrden((Integer) value);
                break;
            case 1:
                producto.setTipo((String) value);
                break;
            case 2:
                producto.setCantidad((float) (Integer) value);
                break;
            case 3:
                producto.setPrecioVenta((Float) value);
                break;
            case 4:
                producto.setUtilidad((Float) value);
                break;
            default:
                break;
        }
        fireTableRowsUpdated(row, row);
    }

    @Override
    public final String getColumnName(int column) {
        return columnNames.get(column);
    }

    /**
     * Column 4 falls through to String; its display comes from the column renderer the panel
     * installs.
     */
    @Override
    public final Class getColumnClass(int column) {
        if (column == 0) {
            return Integer.class;
        }
        if (column == 2 || column == 3) {
            return Float.class;
        }
        return String.class;
    }

    private ProductoPresentacion getProduct(int index) {
        return products.get(index);
    }

    public final ProductoPresentacion getProductByName(String tipo) {
        int index = indexOfName(tipo);
        if (index >= 0) {
            return getProduct(index);
        }
        return null;
    }

    public final void addProduct(ProductoPresentacion item) {
        products.add(item);
        fireTableDataChanged();
    }

    /**
     * Empties the shared list and then copies the given items into it, so the table and callers
     * keep holding the same list object.
     */
    public final void setProducts(ArrayList<ProductoPresentacion> presentations) {
        clear();
        products.addAll(presentations);
        fireTableDataChanged();
    }

    /**
     * Replaces the first row whose type equals the new item's type; an item with an unknown type
     * is ignored and fires no event.
     */
    public final void updateProduct(ProductoPresentacion producto) {
        int index;
        index = indexOfName(producto.getTipo());
        if (index >= 0) {
            products.set(index, producto);
            if (getRowCount() > 0) {
                fireTableDataChanged();
            }
        }
    }

    /**
     * Scans the rows in order and returns the first one whose type equals name, or -1 when none
     * does.
     */
    public final int indexOfName(String name) {
        for (int i = 0; i < getRowCount(); i++) {
            if (getProduct(i).getTipo().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    final void removeRow(int index) {
        products.remove(index);
        fireTableDataChanged();
    }

    /**
     * Fires only when something was removed, so clearing an empty model sends no event.
     */
    public final void clear() {
        if (getRowCount() > 0) {
            products.clear();
            fireTableDataChanged();
        }
    }

    public final ArrayList<ProductoPresentacion> getProducts() {
        return products;
    }
}
