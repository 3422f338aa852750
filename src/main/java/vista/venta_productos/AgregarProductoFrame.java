/*
 * Registers a product entered in an embedded product form. On save it decides whether to import
 * the product from another branch, offer to restore a hidden copy, or store it as new. The
 * constructor places the form and the save button in a content panel and sends button events to
 * actionPerformed. That method reads the barcode from the form and checks it against the list
 * passed in by the caller. Each successful path adds or restores the product, clears the form,
 * disposes the window, and asks the sales panel to sync that product when one was given. Closing
 * the window first asks for confirmation.
 */
package vista.venta_productos;

import api.BranchProductService;
import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.GtinValidator;
import api.ProductApiClient;
import api.ProductCache;

import telrotia.ConfirmDialog;
import telrotia.IconButton;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import modelo.cliente.Employee;
import modelo.producto.Producto;

/**
 * Ventana para agregar productos al inventario.
 * Usa {@link vista.productos.ProductFormPanel} como componente principal.
 */
public final class AgregarProductoFrame extends JFrame implements ActionListener, FocusListener {

    private vista.productos.ProductFormPanel productForm;
    private JPanel contentPanel;
    private IconButton saveButton;
    private IconButton priceButton;
    private IconButton clearButton;
    private ImageIcon infoIcon;
    /**
     * List passed in by the caller and shared with the form by reference; the save path checks it
     * for the barcode and adds imported or newly saved products to it.
     */
    private final ArrayList<Producto> products;
    /**
     * Optional sales panel; it may be null, so every sync call below is guarded by a null check.
     */
    private final vista.venta_productos.JPanelVentaProductos ventaPanel;

    public AgregarProductoFrame(vista.venta_productos.JPanelVentaProductos ventaProductos, Employee employee,
                                ArrayList<Producto> products) {
        super("Agregar Producto by DevEjemplo");
        this.ventaPanel = ventaProductos;
        this.products = products;
        contentPanel = new JPanel(new BorderLayout());
        // The form receives the same list reference, so the form and this frame work on one
        // collection.
        productForm = new vista.productos.ProductFormPanel(employee, this.products);
        saveButton = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_50x50.png", 71, 18);
        priceButton = new IconButton(AppStrings.PRINT_LABEL, "/i/preciador_50x50.png", 76, 18);
        clearButton = new IconButton(AppStrings.CLEAR_LABEL, "/i/clear_50x50.png", 76, 18);
        infoIcon = AppUtils.loadIcon("info.png");
        AppUtils.setTooltip(saveButton, "Presione el botón GUARDAR para registrar el producto");
        // ── Content panel ───────────────────────────────────────────
        contentPanel.add(productForm, BorderLayout.CENTER);

        // ── Button bar ──────────────────────────────────────────────
        JPanel buttonBar = new JPanel(new GridLayout(1, 2));
        buttonBar.add(saveButton);
        contentPanel.add(buttonBar, BorderLayout.SOUTH);

        add(contentPanel);

        // ── Listeners ───────────────────────────────────────────────
        this.saveButton.addActionListener(this);
        this.priceButton.addActionListener(this);
        this.clearButton.addActionListener(this);

        // ── Window ──────────────────────────────────────────────────
        setSize(700, 620);
        setLocationRelativeTo(null);
        setResizable(true);
        setIconImage(this.infoIcon.getImage());
        // The title-bar close does nothing by itself; the window listener below decides whether to
        // dispose, after a confirmation dialog.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // Captured so the anonymous window listener can dispose this frame or bring it to the
        // front.
        final JFrame frame = this;
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                ConfirmDialog dialog = new ConfirmDialog(frame, "By DevEjemplo",
                        "¿Está seguro de cerrar?\nSe perderán todos los cambios",
                        AppUtils.loadIcon("alert_50x50.png"));
                int opcion = dialog.getResult();
                // YES_OPTION means the user confirmed. Any other answer keeps the window open and
                // brings it to the front.
                if (opcion == JOptionPane.YES_OPTION) {
                    frame.dispose();
                    // The event is logged only after the frame has been disposed on a YES answer.
                    AppUtils.logEvent(67);
                } else {
                    frame.toFront();
                }
            }
        });

            // ── Focus ───────────────────────────────────────────────────
            this.saveButton.addFocusListener(this);
    }

    /** Muestra la ventana y enfoca el formulario. */
    public void showWindow() {
        // A minimised frame is restored first so that setVisible and toFront actually bring it
        // onto the screen.
        if (getExtendedState() == JFrame.ICONIFIED) {
            setExtendedState(JFrame.NORMAL);
        }
        setVisible(true);
        toFront();
        requestFocus();
        // The description field gets focus last, after the frame itself has requested focus.
        productForm.focusDescription();
    }

    // ══════════════════════════════════════════════════════════════════
    // ActionListener
    // ══════════════════════════════════════════════════════════════════

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Saving runs its checks in order: the local list, then other branches, then hidden
        // products, then a new save. The branch step returns early only when a branch copy is
        // found.
        if (evt.getSource() == saveButton) {
            // 1. Check local collection
            if (!ProductCache.isRegistered(products, productForm.getBarcode())) {
                // 2. Check other branches
                BranchProductService.BranchProduct branchProduct =
                        BranchProductService.findProductInBranch(productForm.getBarcode());
                // A branch hit is imported as it is, shown with stock 0 in the notification, and
                // added to the local list. The window then closes without reaching the
                // hidden-product or new-save checks.
                if (branchProduct != null) {
                    Producto imported = branchProduct.getProduct();
                    ProductCache.addProduct(products, imported);
                    // This is a different class from the api ProductCache used on the previous
                    // line; the imported product is handed to both.
                    app.cache.ProductCache.addAsync(imported);
                    productForm.clearForm();
                    AppUtils.showNotification("SUCURSAL - " + branchProduct.getBranch().getNombre(),
                            "PRODUCTO IMPORTADO CON EXISTENCIA 0", 4,
                            AppUtils.makeThumbnail(imported, 150).getImage());
                    dispose();
                    if (ventaPanel != null) {
                        ventaPanel.syncProductFromServer(imported);
                    }
                    return;
                }
            }
            // 3. Check soft-deleted products
            Producto existing = new Producto().buscarPorAlgunCodigo(productForm.getBarcode());
            // Only a stored product (id above zero) that is hidden triggers the restore offer. A
            // visible match, or no match, goes on to the new-product validation. If the user
            // declines the restore, nothing else happens and the window stays open.
            if (existing != null && existing.getId() > 0 && !existing.isVisible()) {
                ImageIcon icon;
                // The thumbnail path is the images directory plus the id and ".png", so id 42
                // gives the directory followed by "42.png". A missing file falls back to a cancel
                // icon.
                String fileName = AppUtils.imagesDir() + existing.getId() + ".png";
                if (!AppUtils.fileExists(fileName)) icon = AppUtils.loadIcon("cancel_red_50x50.png");
                else icon = AppUtils.loadIconFromFile(fileName);
                ConfirmDialog dialog = new ConfirmDialog(this, existing.getDescripcion(), "¿RECUPERAR PRODUCTO ELIMINADO?", icon);
                if (dialog.getResult() == JOptionPane.YES_OPTION) {
                    // Restoring only sets the visible flag back to true; the product is not added
                    // to the local list here.
                    existing.guardarVisible(true);
                    productForm.clearForm();
                    dispose();
                    AppUtils.showMessage(existing.getDescripcion(), "Producto restaurado", 3);
                    if (ventaPanel != null) {
                        ventaPanel.syncProductFromServer(existing);
                    }
                }
            // 4. Save the new product
            } else if (productForm.isValidForSave()) {
                // Checked again because the branch step above ran only when the barcode was
                // absent. A barcode already in the local list arrives here and is rejected with
                // the "already exists" message.
                if (!ProductCache.isRegistered(products, productForm.getBarcode())) {
                    ArrayList visibleSalePrices = productForm.getSalePrices();
                    // With exactly one sale-price row and pending errors, the prices are refreshed
                    // and the user is asked to confirm the price instead of saving.
                    if (visibleSalePrices.size() == 1 && productForm.hasSalePriceErrors()) {
                        productForm.refreshSalePrices();
                        AppUtils.showError(AppStrings.SALE_PRICE_LABEL, "PRESIONE ENTER O AGREGAR PARA CONFIRMAR EL PRECIO DE VENTA", 4);
                    } else if (!productForm.saveProduct()) {
                        AppUtils.showAlert("NO SE HA PODIDO GUARDAR EL PRODUCTO", "ERROR AL AGREGAR PRODUCTO", null, 5);
                    } else {
                        // The saved product is read back from the form before clearForm runs
                        // below.
                        Producto current = productForm.getCurrentProduct();
                        ProductCache.addProduct(products, current);
                        // Publicar en la nube si la búsqueda en la nube está activa y el código es un GTIN válido
                        if (!current.isPreloaded()) {
                            // Publishing requires the cloud-search setting to be on and the
                            // application not to be read-only. It applies only to products not
                            // marked as preloaded.
                            boolean enviarAServidor = AppSetting.CLOUD_SEARCH.getBoolean() && !AppUtils.readOnly;
                            String barcode = current.getCodigoBarras();
                            // The description needs more than two space-separated words: "LECHE
                            // ENTERA 1L" splits into 3 and passes, while "LECHE ENTERA" splits
                            // into 2 and fails. The barcode must also pass the GTIN check and must
                            // not start with 123 or 50123.
                            if (enviarAServidor && current.getDescripcion().split(" ").length > 2
                                    && GtinValidator.isValidCode(barcode)
                                    && !barcode.startsWith("123")
                                    && !barcode.startsWith("50123")) {
                                new ProductApiClient().publishNewProduct(current);
                            }
                        }
                        // Offered after every new save, whether or not the product was published,
                        // and before the form is cleared.
                        BranchProductService.promptSaveToBranches(this, current);
                        productForm.clearForm();
                        AppUtils.showMessage("CATALOGO DE PRODUCTOS", "PRODUCTO AGREGADO EXITOSAMENTE", 3);
                        dispose();
                        if (ventaPanel != null) {
                            ventaPanel.syncProductFromServer(current);
                        }
                    }
                } else {
                    // Reached when the barcode is already in the local list and no hidden copy was
                    // found for it.
                    JOptionPane.showMessageDialog(this, "El producto que intenta agregar, ya existe. Actualicelo");
                }
            } else productForm.showMissingFieldWarning();
        }

        if (evt.getSource() == clearButton) {
            // Clearing empties the form but keeps the window open.
            productForm.clearForm();
        }

        if (evt.getSource() == priceButton) {
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // FocusListener
    // ══════════════════════════════════════════════════════════════════
    @Override
    public void focusGained(FocusEvent fevt) {
        if (fevt.getSource() == saveButton) {
        }
    }

    @Override
    public void focusLost(FocusEvent fevt) {
        if (fevt.getSource() == saveButton) {
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // Form helpers
    // ══════════════════════════════════════════════════════════════════

    /** Carga un producto existente en el formulario. */
    public void loadProduct(Producto producto) {
        // Prices loaded from the product are cleared again. Only its purchase price is kept, as
        // the cost: it is read before clearPurchasePrices, whose row selection writes that row's
        // total into the product.
        productForm.clearForm();
        productForm.loadProduct(producto);
        float cost = producto.getPrecioCompra();
        productForm.clearPurchasePrices();
        productForm.clearSalePrices();
        productForm.setCost(cost);
        productForm.focusDescription();
    }

    /** Deshabilita la edición del código de barras; el argumento no se usa. */
    public void setFormEditable(boolean editable) {
    	productForm.setBarcodeEditable(false);
    }

    /** Enfoca el formulario. */
    public void refresh() {
        productForm.focusDescription();
    }
}
