/*
 * Decides how a product is published to the online store. A product with one presentation or none
 * is published as is; with several, the user chooses all prices or one, picking the single one
 * through PresentationPicker. A null result means the user cancelled.
 */
package vista.tienda.publicacion;

import api.AppUtils;

import javax.swing.JOptionPane;

import modelo.producto.Producto;

import vista.productos.ProductListPanel;

public final class StorePublisher {

    /**
     * published true means all presentations; otherwise description names the one presentation to
     * use, or is empty when the product has none.
     */
    public static final class PublishResult {
        public final boolean published;
        public final String description;
        PublishResult(boolean published, String description) {
            this.published = published; this.description = description;
        }
    }

    public static PublishResult resolvePublishChoice(ProductListPanel parent, Producto producto) {

        // With zero or one presentation no dialog is shown.
        if (producto.getListaPrecioVenta().size() <= 1) {
            String desc = producto.getListaPrecioVenta().isEmpty()
                    ? "" : producto.getListaPrecioVenta().get(0).getTipo();
            return new PublishResult(false, desc);
        }

        Object[] opciones   = {"MULTIPRECIO (TODAS)", "UN SOLO PRECIO", "CANCELAR"};
        // The product icon appears only when its image file exists in the images folder.
        int choice = JOptionPane.showOptionDialog(
                parent,
                "Este producto tiene varias presentaciones.\n"
                        + "¿Cómo deseas publicarlo en la tienda?",
                "PUBLICAR EN TIENDA ONLINE",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                AppUtils.fileExists(AppUtils.getImagesPath() + producto.getId() + ".png")
                        ? AppUtils.getProductIcon(producto, 100) : null,
                opciones, opciones[0]);

        if (choice == 0) return new PublishResult(true, null);

        if (choice == 1) {
            PresentationPicker picker = new PresentationPicker(producto);
            if (picker.askPresentation(parent, producto) == JOptionPane.OK_OPTION
                    && picker.getSelectedPresentation() != null) {
                return new PublishResult(false, picker.getSelectedPresentation().getTipo());
            }
            // Picker cancelled or closed, or nothing selected.
            return null;
        }

        // CANCELAR or a closed dialog.
        return null;
    }
}
