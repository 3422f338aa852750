/*
 * Row filter for one universal-search token, which arrives already normalized and lowercased. A
 * row passes when any displayed cell, normalized the same way, contains the token, or failing that
 * when ProductCache.matchesSearch accepts the whole product.
 */
package vista.productos.buscador;

import api.AppUtils;
import api.ProductCache;

import javax.swing.RowFilter;

import modelo.producto.Producto;

import vista.productos.ProductTableModel;

final class ProductTextFilter extends RowFilter<ProductTableModel, Integer> {
    private String filterParam;
    private ProductSearchPanel owner;
    ProductTextFilter(ProductSearchPanel owner, String filterParam) {
        super();
        this.owner = owner;
        this.filterParam = filterParam;
    }

    @Override
    public final boolean include(Entry<? extends ProductTableModel, ? extends Integer> entry) {
        // Primero: filtrar por los datos mostrados en la tabla (rápido).
        for (int i = 0; i < entry.getValueCount(); i++) {
            // Null cells are skipped; the first cell containing the token ends the check without
            // reading the product.
            String val = entry.getStringValue(i);
            if (val != null) {
                val = AppUtils.normalizeText(val).toLowerCase();
                if (val.contains(filterParam)) {
                    return true;
                }
            }
        }
        // Segundo: buscar en los atributos del producto completo.
        ProductTableModel tableModel = (ProductTableModel) entry.getModel();
        // Reached only when no visible cell matched, so the per-product lookup runs just for rows
        // the cell text cannot settle.
        Producto p = tableModel.getProduct(entry.getIdentifier());
        return ProductCache.matchesSearch(p, filterParam);
    }
}
