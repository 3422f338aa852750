/*
 * Lists products in the supplier-purchase view with their stock, last purchase field, minimum and
 * a suggested quantity to buy. Product data comes from the list given to the constructor or to
 * setProductos. Suggestions come from a separate map keyed by product id, which setDetalles swaps
 * in. Products are located by id or by code, and code lookup also tries the alternate key and any
 * additional codes, ignoring case. Each change to the list or the suggestion map fires a table
 * event.
 */
package vista.compras_proveedor;

import api.ProductCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import javax.swing.table.AbstractTableModel;

import modelo.compra.reposicion.SugerenciaCompra;
import modelo.producto.Producto;

public final class ProductoTableModel extends AbstractTableModel {

    /**
     * These six headers and the six column classes below line up by position and set the column
     * count.
     */
    private final String[] columnNames = {"CÓDIGO DE BARRAS", "DESCRIPCIÓN", "EXISTENCIA", "COMPRADO", "MÍNIMO", "SUGERIDO"};
    private final Class[] columnClasses = new Class[]{
        String.class,
        String.class,
        Float.class,
        String.class,
        Float.class,
        Float.class
    };
    private ArrayList<Producto> productos;
    /**
     * Starts empty and never becomes null through setDetalles, so a product without an entry shows
     * a suggestion of 0.
     */
    private Map<Integer, SugerenciaCompra> detallesById = new HashMap<>();

    public ProductoTableModel() {
        // With this constructor the list stays null until setProductos, so getRowCount gives 0 but
        // addProducto and getProductoAt would throw.
        this.productos = null;
    }

    public ProductoTableModel(ArrayList<Producto> productos) {
        this.productos = productos;
    }

    @Override
    public final int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public final int getRowCount() {
        if (productos == null) {
            return 0;
        } else {
            return productos.size();
        }
    }

    @Override
    public final Object getValueAt(int row, int col) {
        // An empty model answers null for any cell.
        if (getRowCount() == 0) {
            return null;
        }

        Producto p = getProductoAt(row);

        switch (col) {
            case 0:
                return p.getCodigoBarras();
            case 1:
                return p.getDescripcion();
            case 2:
                return p.getExistencia();
            case 3:
                String fecha = p.getFechaCompra();
                // Only the part before the first space is shown, so a value like "A B" displays as
                // "A"; null, empty or space-free values pass through unchanged.
                if (fecha != null && !fecha.isEmpty() && p.getFechaCompra().contains(" ")) {
                    fecha = fecha.split(" ")[0];
                }
                return fecha;
            case 4:
                return p.getMinimo();
            case 5:
                // The suggested quantity is looked up by product id in the suggestion map, and a
                // missing or null entry shows 0.
                if (detallesById == null || !detallesById.containsKey(p.getId())) {
                    return 0.00f;
                }

                SugerenciaCompra det;
                return (det = detallesById.get(p.getId())) != null ? det.getCantidadSugerida() : 0.00f;
            case 6:
                return p.getMaximo();
            default:
                return null;
        }
    }

    @Override
    public final void setValueAt(Object value, int row, int col) {
        // Column 5 has no case, so edits to the suggested quantity are ignored here.
        Producto product = getProductoAt(row);
        switch (col) {
            case 0:
                product.setCodigoBarras((String) value);
                break;
            case 1:
                product.setDescripcion((String) value);
                break;
            case 2:
                product.setExistencia((Float) value);
                break;
            case 3:
                product.setFechaCompra((String) value);
                break;
            case 4:
                product.setMinimo((Float) value);
                break;
            case 6:
                product.setMaximo((Float) value);
                break;
            default:
                break;
        }
        // The whole row is announced as updated, not just the edited cell.
        fireTableRowsUpdated(row, row);
    }

    public final void setDetalles(Map<Integer, SugerenciaCompra> detalles) {
        // A null argument is replaced by an empty map, so later lookups need no null check.
        this.detallesById = detalles != null ? detalles : new HashMap<>();
        fireTableDataChanged();
    }

    @Override
    public final String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public final Class getColumnClass(int column) {
        return columnClasses[column];
    }

    /**
     * Obtiene el modelo de un producto a partir de un indice dado
     *
     * @param index
     * @return
     */
    public final Producto getProductoAt(int index) {
        return productos.get(index);
    }

    /**
     * Busca un producto por su codigo de barras
     *
     * @param barCode
     * @return
     */
    public final Producto findProductoByCodigo(String barCode) {
        Producto p;

        int rowCount = getRowCount();

        // The row count is taken before and after the ProductCache call, and the table is
        // refreshed only when a product came back and the list size changed.
        p = ProductCache.getOrCreate(productos, barCode);
        if (p != null && getRowCount() != rowCount) {
            fireTableDataChanged();
        }
        return p;
    }

    /**
     * Obtiene un producto el cual contenga el id dado
     *
     * @param id
     * @return
     */
    public final Producto getProductoById(int id) {
        // Returns the first product with this id, or null when none has it.
        int indice = indexOfId(id);
        if (indice >= 0) {
            return getProductoAt(indice);
        }
        return null;
    }

    public final void addProducto(Producto p) {
        // Appends to the current list, which must already exist.
        this.productos.add(p);
        fireTableDataChanged();
    }

    public final void setProductos(ArrayList<Producto> productos) {
        // Existing rows are cleared and announced first, then the list is created if missing and
        // refilled from the argument, with a second refresh at the end.
        if (getRowCount() > 0) {
            this.productos.clear();
            fireTableDataChanged();
        }
        if (this.productos == null) {
            this.productos = new ArrayList<>();
        }
        this.productos.addAll(productos);
        fireTableDataChanged();
    }

    public final void updateProducto(Producto p) {
        // The product is replaced in place only if its barcode already matches a row by the rules
        // of indexOfCodigo; otherwise the list is left unchanged.
        int indice = indexOfCodigo(p.getCodigoBarras());
        if (indice >= 0) {
            productos.set(indice, p);
            if (getRowCount() != 0) {
                fireTableDataChanged();
            }
        }
        fireTableDataChanged();
    }

    private int indexOfCodigo(String barCode) {
        // A null or empty code never matches. Otherwise the first product whose barcode, alternate
        // key or any additional code equals it, ignoring case, wins.
        if (barCode == null || barCode.isEmpty()) {
            return -1;
        }
        return IntStream.range(0, productos.size())
                .filter(index -> barCode.equalsIgnoreCase(productos.get(index).getCodigoBarras())
                || barCode.equalsIgnoreCase(productos.get(index).getClaveAlterna())
                || (productos.get(index).getCodigosAdicionales() != null
                && !productos.get(index).getCodigosAdicionales().isEmpty()
                && productos.get(index).getCodigosAdicionales().stream().anyMatch((t) -> t.getCodigo().equalsIgnoreCase(barCode))))
                .findFirst()
                .orElse(-1);
    }

    private int indexOfId(int id) {
        // Linear scan by id; the first match wins.
        for (int i = 0; i < getRowCount(); i++) {
            if (getProductoAt(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public final boolean containsCodigo(String codigoBarras) {
        // Answered by ProductCache against the current list, not by indexOfCodigo.
        return ProductCache.isRegistered(productos, codigoBarras);
    }

    public final boolean containsId(int productId) {
        return (indexOfId(productId) >= 0);
    }

    public final void removeProductoByCodigo(String barCode) {
        int indexOf;
        // Removes only the first product matching the code by the rules of indexOfCodigo.
        if ((indexOf = indexOfCodigo(barCode)) >= 0) {
            productos.remove(indexOf);
            fireTableDataChanged();
        }
    }

    public final Producto getProducto(int index) {
        return productos.get(index);
    }

}
