package vista.productos;

import java.util.ArrayList;

import modelo.producto.Producto;

/**
 * Lo que la ventana de alta de producto (AddProductFrame) necesita de la lista del catálogo: los
 * productos mostrados, saber si un código ya está y agregar o refrescar el producto guardado.
 * ProductListPanel la implementa.
 */
public interface ProductView {

    ArrayList<Producto> getTableProducts();

    /**
     * Lets the add-product window reject a barcode already in the catalogue list.
     */
    boolean hasBarcode(String barcode);

    void updateProduct(Producto product);
}
