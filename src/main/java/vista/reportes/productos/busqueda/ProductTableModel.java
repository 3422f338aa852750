/*
 * Presents a list of products as six columns: barcode, brand name, classification name,
 * description, stock and update date. Column 4 reports Integer so it sorts and renders as a
 * number, and all other columns report String. The list is held by reference and refilled in place
 * by setProducts, with a full data-changed event after each change.
 */
package vista.reportes.productos.busqueda;

import api.AppStrings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.producto.Producto;

@SuppressWarnings({"unchecked", "serial"})
public final class ProductTableModel extends AbstractTableModel {

    // Column 3 has an empty header; its cells hold the description.
    private String[] columnNames = {
        AppStrings.BARCODE_LABEL,
        AppStrings.BRAND_LABEL,
        AppStrings.CLASSIFICATION_LABEL,
        "",
        "EXISTENCIA",
        "FECHA ACTUALIZADO"
    };
    // Stays null with the no-argument constructor; getRowCount treats that as zero rows, while
    // setProducts needs a list to be present.
    private ArrayList<Producto> products = null;

    public ProductTableModel() {

    }

    public ProductTableModel(ArrayList<Producto> products) {
        this.products = products;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        if (this.products == null) {
            return 0;
        }
        return this.products.size();
    }

    @Override
    public Object getValueAt(int row, int col) {
        // An empty model answers null for any cell instead of indexing into the list.
        if (this.getRowCount() == 0) {
            return null;
        }
        Producto producto = products.get(row);
        switch (col) {
            case 0:
                return producto.getCodigoBarras();
            case 1:
                return producto.getMarca().getNombre();
            case 2:
                return producto.getClasificacion().getNombre();
            case 3:
                return producto.getDescripcion();
            case 4:
                return producto.getExistencia();
            case 5:
                return producto.getFechaActualizado();
            default:
                return null;
        }
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Class getColumnClass(int col) {
        if (col == 4) {
            return Integer.class;
        }
        return String.class;
    }

    // Scans in list order and returns the first product whose barcode equals the argument exactly,
    // so later duplicates are never returned; the barcode has to be present in the list.
    public Producto findByBarcode(String barcode) {
        int index = -1;
        for (int i = 0; i < this.getRowCount(); i++) {
            if (this.products.get(i).getCodigoBarras().equals(barcode)) {
                index = i;
                break;
            }
        }
        return products.get(index);
    }

    // Copies the given products into the held list, so later changes to the caller's list do not
    // reach the table.
    public void setProducts(List<Producto> p) {
        this.products.clear();
        this.products.addAll(p);
        this.fireTableDataChanged();
    }

    public void clear() {
        // A change event fires only when there were rows to remove.
        if (this.getRowCount() > 0) {
            this.products.clear();
            this.fireTableDataChanged();
        }
    }
}
