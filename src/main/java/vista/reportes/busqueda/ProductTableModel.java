package vista.reportes.busqueda;

import api.AppStrings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.producto.Producto;

/**
 * Modelo de tabla para la lista de productos.
 */
public final class ProductTableModel extends AbstractTableModel {
    
    private String[] columnNames = {AppStrings.BARCODE_LABEL,
            AppStrings.BRAND_LABEL, 
            AppStrings.CLASSIFICATION_LABEL,
            "",
            "EXISTENCIA"};
    
    private ArrayList<Producto> products;

    public ProductTableModel() {
        products = null;
    }

    public ProductTableModel(ArrayList<Producto> data) {
        products = data;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }
    
    @Override
    public int getRowCount() {
        if(products == null){
            return 0;
        }
        return products.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if(getRowCount() == 0) return null;
        // obtiene el producto de la fila 
        Producto producto = products.get(rowIndex);
        // devuelve el atributo por la columna
        switch(columnIndex){
            case 0 : return producto.getCodigoBarras();
            case 1 : return producto.getMarca().getNombre();
            case 2 : return producto.getClasificacion().getNombre();
            case 3 : return producto.getDescripcion();
            case 4 : return producto.getExistencia();
            default : return null;
        }
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        if(columnIndex == 4) return Integer.class;
        return String.class;
    }

    /**
     * Busca el producto con el codigo de barras dado; lanza
     * IndexOutOfBoundsException si no existe.
     *
     * @param barcode codigo de barras buscado
     * @return producto encontrado
     */
    public Producto findProduct(String barcode) {
        //  busca por cada fila de productos un codigo de barras
        int index = -1;
        for (int i = 0; i < getRowCount(); i++) {
            // si el codigo de barras de la fila coincide con el buscado
            if (products.get(i).getCodigoBarras().equals(barcode)) {
                // entonces define el indice de la fila
                index = i;
                break;
            }
        }
        return products.get(index);
    }
    
    public void setProducts(List<Producto> nProducts){
        products.clear();
        products.addAll(nProducts);
        this.fireTableDataChanged();
    }
    
    void clear(){
        if(getRowCount() > 0){
            products.clear();
            fireTableDataChanged();
        }
    }
}
