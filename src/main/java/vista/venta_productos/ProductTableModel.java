package vista.venta_productos;

import api.AppStrings;
import api.ProductCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.IntStream;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import modelo.producto.Producto;

/**
 * Modelo para la tabla de productos.
 */
public final class ProductTableModel extends AbstractTableModel {

    private String[] columnNames = {
        AppStrings.BARCODE_LABEL, "DESCRIPCIÓN", "EXISTENCIA"};

    /**
     * Mantiene referencia a todas las instancias activas para poder refrescarlas desde otros componentes.
     */
    private static final Set<ProductTableModel> instances = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private ArrayList<Producto> products = null;

    public ProductTableModel() {
    }

    /**
     * Only this constructor registers the model for refreshAll. The no-argument one is never
     * registered and keeps a null list. The weak set lets registered models be collected once
     * unreferenced.
     */
    public ProductTableModel(ArrayList<Producto> productos) {
        this.products = productos;
        ProductTableModel.instances.add(this);
    }

    /**
     * Fuerza la actualización de todas las instancias registradas.
     */
    public static void refreshAll() {
        // Runs on the event thread. Iterating a synchronized set requires holding its lock, or a
        // concurrent add could break the iteration.
        SwingUtilities.invokeLater(() -> {
            synchronized (instances) {
                instances.forEach(ProductTableModel::fireTableDataChanged);
            }
        });
    }

    @Override
    public final int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public final int getRowCount() {
        return products == null ? 0 : products.size();
    }

    @Override
    public final Object getValueAt(int row, int col) {
        if (getRowCount() == 0) {
            return null;
        }
        // A row past the end returns null instead of throwing.
        if (row < products.size()) {
            var prod = getProduct(row);
            switch (col) {
                case 0:
                    return prod.getCodigoBarras();
                case 1:
                    return prod.getDescripcion();
                case 2:
                    return prod.getExistencia();
                case 3:
                    return prod.getExistenciaMinima();
                default:
                    break;
            }
        }
        return null;
    }

    @Override
    public final void setValueAt(Object aValue, int row, int col) {
        var prod = getProduct(row);
        switch (col) {
            case 0:
                prod.setCodigoBarras((String) aValue);
                break;
            case 1:
                prod.setDescripcion((String) aValue);
                break;
            case 2:
                prod.setExistencia((float) aValue);
                break;
            case 3:
                prod.setExistenciaMinima((float) aValue);
                break;
            default:
                break;
        }
        fireTableRowsUpdated(row, row);
    }

    @Override
    public final String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final Class getColumnClass(int col) {
        return col == 2 || col == 3 ? Integer.class : String.class;
    }

    public final Producto getProduct(int fila) {
        return products.get(fila);
    }

    public final Producto findProduct(String productKey) {
        var rows = getRowCount();
        // getOrCreate may append to the list. Comparing row counts detects that and skips the
        // event when nothing was added.
        var prod = ProductCache.getOrCreate(products, productKey);
        // Notifica solo si la lista cambió de tamaño
        if (prod != null && getRowCount() != rows) {
            fireTableDataChanged();
        }
        return prod;
    }

    /**
     * Agrega el producto o reemplaza el que tenga la misma clave.
     *
     * @param prod producto a poner en la lista; si es null no se hace nada.
     */
    public final void putProduct(Producto prod) {
        if (prod == null) {
            return;
        }
        // With no backing list the product is dropped silently. An existing product with the same
        // key is replaced in place, keeping its row.
        if (products != null) {
            int index = indexOfProduct(prod.getCodigoBarras());
            if (index >= 0) {
                products.set(index, prod);
            } else {
                products.add(prod);
            }
            fireTableDataChanged();
        }
    }

    /**
     * Reemplaza el contenido de la lista con los productos dados.
     *
     * @param listaProductos productos nuevos; si es null la lista queda vacía.
     */
    public final void setProducts(ArrayList<Producto> listaProductos) {
        // Refills the same list instance instead of assigning a new one, so other holders of that
        // list see the change.
        if (products != null) {
            products.clear();
            if (listaProductos != null) {
                products.addAll(listaProductos);
            }
            fireTableDataChanged();
        }
    }

    /**
     * Reemplaza un producto existente en la lista con la misma clave de producto.
     * Si el producto no se encuentra en la lista, no se realiza ninguna acción.
     * Notifica a los listeners sobre el cambio en la tabla.
     *
     * @param producto el producto que se desea actualizar en la lista.
     */
    public final void updateProduct(Producto producto) {
        // Only replaces an existing product. An unknown key leaves the list untouched.
        final int index = indexOfProduct(producto.getCodigoBarras());
        if (index >= 0) {
            products.set(index, producto);
            if (getRowCount() > 0) {
                fireTableDataChanged();
            }
        }
    }

    /**
     * Case-insensitive match on barcode, clave or any alternate code, returning the first matching
     * row. A null or empty key gives -1.
     */
    private int indexOfProduct(String productKey) {
        if (productKey != null && !productKey.isEmpty()) {
            return IntStream.range(0, products.size()).filter(i -> {
                if (productKey.equalsIgnoreCase(products.get(i).getCodigoBarras())
                        || productKey.equalsIgnoreCase(products.get(i).getClave())) {
                    return true;
                }
                var prod = products.get(i);
                if (prod.getListaProductoCodigo() != null && !prod.getListaProductoCodigo().isEmpty()) {
                    return prod.getListaProductoCodigo().stream()
                            .anyMatch(pc -> pc.getCodigo().equalsIgnoreCase(productKey));
                }
                return false;
            }).findFirst().orElse(-1);
        }
        return -1;
    }

    /**
     * Linear scan. Returns null when no product has this id.
     */
    public final Producto getProductById(int productId) {
        for (int i = 0; i < products.size(); i++) {
            Producto product;
            if ((product = getProduct(i)).getId() == productId) {
                return product;
            }
        }
        return null;
    }
}
