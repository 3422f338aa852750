package vista.productos;

import api.AppStrings;
import api.AppUtils;
import api.ProductCache;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import javax.swing.table.AbstractTableModel;

import modelo.producto.Producto;

/**
 * MODELO DE LA TAVLA PRODUCTO
 */
public final class ProductTableModel extends AbstractTableModel {

    /**
     * Built per instance: 8 fixed columns, plus VENDIDO and COMPRADO when sales and purchases are
     * not hidden, so the model has 8 or 10 columns.
     */
    private List<String> columnNames = new ArrayList<>(7);

    /**
     * Null only when built with the no-arg constructor; methods that index it without a null check
     * assume the list constructor was used.
     */
    protected final ArrayList<Producto> products;

    /**
     * Leaves the product list null, so the table shows no rows, and upsertProducts and
     * replaceProducts do nothing.
     */
    public ProductTableModel() {
        columnNames.add(AppStrings.BARCODE_LABEL);
        columnNames.add(AppStrings.MARCA_LABEL);
        columnNames.add(AppStrings.CLASSIFICATION_LABEL);
        columnNames.add("DESCRIPCION");
        columnNames.add("EXISTENCIA");
        columnNames.add("COSTO");
        columnNames.add("MINIMO");
        columnNames.add("MAXIMO"); 
        products = null;
        // The flag is read once here; changing it later does not add or remove columns on an
        // existing model.
        if (!AppUtils.hideSalesAndPurchases) {
            columnNames.add("VENDIDO");
            columnNames.add("COMPRADO");
        }
    }

    public ProductTableModel(ArrayList<Producto> products) {
        columnNames.add(AppStrings.BARCODE_LABEL);
        columnNames.add(AppStrings.MARCA_LABEL);
        columnNames.add(AppStrings.CLASSIFICATION_LABEL);
        columnNames.add("DESCRIPCION");
        columnNames.add("EXISTENCIA");
        columnNames.add("COSTO");
        columnNames.add("MINIMO");
        columnNames.add("MAXIMO");
        this.products = products;
        if (!AppUtils.hideSalesAndPurchases) {
            columnNames.add("VENDIDO");
            columnNames.add("COMPRADO");
        }
    }

    @Override
    public final int getColumnCount() {
        return columnNames.size(); // Puede variar si se ocultan compras y ventas
    }

    @Override
    public final int getRowCount() {
        if (products == null) {
            return 0;
        }
        return products.size();
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // Also covers a null product list, which reports 0 rows.
        if (getRowCount() == 0) {
            return null;
        }
        Producto p = products.get(rowIndex);
        
        // Case numbers must follow the order the columns were added in the constructor. The table
        // only asks for 8 and 9 when those two columns exist.
        switch (columnIndex) {
            case 0: return p.getBarcode();
            case 1: return p.getMarca().getDescripcion();
            case 2: return p.getClasificacion().getDescripcion();
            case 3: return p.getDescripcion();
            case 4: return p.getExistencia();
            case 5: return p.getCosto();
            case 6: return p.getMinimo();
            case 7: return p.getMaximo();
            case 8: return p.getVendidos();
            case 9: return p.getComprados();
            default: return null;
            
        }
    }

    /**
     * For columns 4 to 7 the value must be a Float, because the (float) cast unboxes it; any other
     * type throws ClassCastException. The other columns expect String. AbstractTableModel reports
     * no cell as editable, so JTable does not call this on its own.
     */
    @Override
    public final void setValueAt(Object value, int rowIndex, int columnIndex) {
        Producto producto = products.get(rowIndex);
        
        switch (columnIndex) {
            case 0: // código de barras
                String barcode = (String) value;
                producto.setBarcode(barcode); 
                break;
            case 1: // marca
                producto.getMarca().setDescripcion((String) value);
                break;
            case 2: // clasificación
                producto.getClasificacion().setDescripcion((String) value);
                break;
            case 3: // descripción
                producto.setDescripcion((String) value);
                break;
            case 4: // existencia
                producto.setExistencia((float) value);
                break;
            case 5: // costo
                producto.setCosto((float) value);
                break;
            case 6: // min
                producto.setMinimo((float) value);
                break;
            case 7: // max
                producto.setMaximo((float) value);
                break;
            case 8: // vendidos
                producto.setVendidos((String) value);
                break;
            case 9: // comprados
                producto.setComprados((String) value);
                break;
            default:
        }
        
        // Notificar la actualización de la fila al JTable
        fireTableRowsUpdated(rowIndex, rowIndex); 
    }

    @Override
    public final String getColumnName(int columnIndex) {
        return columnNames.get(columnIndex);
    }

    // Valores en las columnas de un tipo específico
    @Override
    public final Class getColumnClass(int columnIndex) {
        if (columnIndex == 4 || columnIndex == 6 || columnIndex == 7) {
            return Integer.class; // EXISTENCIA, MINIMO, MAXIMO
        } else if (columnIndex == 5) {
            return Float.class; // COSTO
        }
        return String.class; // El resto son String
    }

    /**
     * retorna el producto dado el indice de la fila
     */
    public final Producto getProduct(int rowIndex) {
        return products.get(rowIndex);
    }

    /**
     * busca el producto por código; si se agrega uno nuevo a la lista, repinta
     * la tabla
     *
     * @param src
     * @return producto si existe
     */
    public final Producto findProduct(final String src) {
        // Verificar si el producto ya existe en la lista
        int s = getRowCount();
        Producto p;
        // The count is taken before the lookup because getOrCreate receives the list itself; a
        // larger count afterwards is how an appended product is detected.
        if ((p = ProductCache.getOrCreate(products, src)) != null) {
            if (getRowCount() != s) {//indica que se creo un nuevo producto que no estaba en la lista
                fireTableDataChanged();
            }
            return p;
        }
        return null;
    }
    
    
    // buscar por id dentro de la lista local
    public final Producto getProductById(int productId) {
        int idx = indexOfProductId(productId);
        return idx >= 0 ? products.get(idx) : null;
    }

    // insertar o actualizar en la lista local y repintar la tabla
    public final void upsertProducts(java.util.Collection<Producto> list) {
        // Null or empty input, or a model with no list, is a no-op and fires no event.
        if (list == null || list.isEmpty() || products == null) return;

        boolean changed = false;
        for (Producto np : list) {
            if (np == null) continue;
            // Every incoming product is marked as cached before it is stored.
            np.setCached(true);

            // 1) Buscar por id si viene seteado
            int idx = -1;
            // An id of 0 or less counts as unset, and matching then falls through to the code
            // lookup.
            if (np.getId() > 0) {
                idx = indexOfProductId(np.getId());
            }
            // 2) Si no hubo id, intentar por barcode
            if (idx < 0 && np.getBarcode() != null && !np.getBarcode().isEmpty()) {
                // Matches barcode, internal code or alias, ignoring case.
                idx = indexOfProduct(np.getBarcode());
            }

            // A match replaces the object at the same position, so row order is kept; an unmatched
            // product is appended at the end.
            if (idx >= 0) {
                products.set(idx, np);
            } else {
                products.add(np);
            }
            // Set for any non-null entry, so a list holding only nulls fires no event.
            changed = true;
        }

        if (changed) {
            fireTableDataChanged(); // actualiza la vista del JTable mostrado
        }
    }
        
        
        
    /**
     * establece una nueva lista de productos y pinta la tabla
     */
    public final void replaceProducts(ArrayList<Producto> newProducts) {
        // Clears and refills the same list object, so references from getProducts stay valid. A
        // null argument just empties the table.
        if (products == null) return;
        products.clear();
        if (newProducts != null) products.addAll(newProducts);
        fireTableDataChanged();
    }


    public final void updateProduct(final Producto producto) {
        // The product must be non-null. If it is not found by barcode, internal code or alias,
        // nothing happens; unlike upsertProducts, it is never appended.
        int index = indexOfProduct(producto.getBarcode()); // busca por barcode o aliases

        if (index < 0) {
            return;
        }
        products.set(index, producto);// actualiza en memoria
        if (getRowCount() == 0) return; // ignora si no hay filas visibles
        fireTableDataChanged();
    }

    
    /**
     * retorna el indice que coincide con el valor src que puede ser cualquier
     * columna evaluada
     *
     * @param src
     * @return
     */
    private int indexOfProduct(String src) {
        // A null or empty code never matches, so no row is returned for it.
        if (src == null || src.isEmpty()) {
            return -1;
        }

        // The first row in list order wins. Barcode and internal code are checked before aliases,
        // all ignoring case, so "abc" matches a barcode "ABC".
        OptionalInt first = IntStream.range(0, products.size()).filter(index -> {
            if (src.equalsIgnoreCase(products.get(index).getBarcode()) || src.equalsIgnoreCase(products.get(index).getCodigoInterno())) {
                return true; // Coincide con barcode o código interno
            } else {
                Producto producto = products.get(index);

                String check = src;
                Producto candidate = producto;
                return candidate.getAliases() != null && !candidate.getAliases().isEmpty()
                        && candidate.getAliases().stream().anyMatch(alias -> alias.getCodigo().equalsIgnoreCase(check));
            }

        }).findFirst();

        return first.orElse(-1);
    }
    
    
     /**
      * Linear scan; returns the first row with this id, or -1.
      */
     private int indexOfProductId(int id) {
        for (int i = 0; i < getRowCount(); i++) {
            if (getProduct(i).getId() == id) return i;
        }
        return -1;
    }

    public final boolean containsProduct(String src) {
        return ProductCache.isRegistered(products, src);
    }

    /**
     * retorna la lista de productos de la tabla
     */
    public final ArrayList<Producto> getProducts() {
        return products;
    }

    /**
     * elimina una lits dle producto de la tabla si existe, requiere
     * objeto.equals
     */
    public final void removeProducts(java.util.Collection<Producto> list) {
        if (list == null || list.isEmpty()) return;
        // The HashSet makes each lookup constant time, but it relies on Producto's hashCode as
        // well as equals.
        final java.util.HashSet<Producto> set = new java.util.HashSet<>(list);
        if (products.removeIf(set::contains)) {
            fireTableDataChanged();
        }
    }

}
