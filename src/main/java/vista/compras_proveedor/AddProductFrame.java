/*
 * Window for entering a new product from the supplier-purchase screen, built around a
 * ProductFormPanel and a single save button. Pressing save runs actionPerformed, which tries three
 * paths in order. First, when the controller's list lacks the barcode, it imports that product
 * from another branch. Next, it offers to restore a hidden product with that code. Last, it
 * validates and saves the form as a new product. Each successful path adds the product to the
 * controller, clears the form, disposes the window and, when opened from a JPanelCompraProveedor,
 * passes the product to that panel's saveProduct.
 */
package vista.compras_proveedor;

import api.AppStrings;
import api.AppUtils;
import api.BranchProductService;
import api.GtinValidator;
import api.ProductApiClient;

import app.cache.ProductCache;

import telrotia.ConfirmDialog;
import telrotia.IconButton;

import java.awt.BorderLayout;
import java.awt.Component;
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
import modelo.producto.ProductoPresentacion;

import vista.productos.ProductFormPanel;

public final class AddProductFrame
        extends JFrame
        implements ActionListener,
        FocusListener {
    private ImageIcon infoIcon;
    /**
     * Null when the component given to the constructor is not a JPanelCompraProveedor; every
     * callback to it is guarded by a null check.
     */
    private final JPanelCompraProveedor parent;
    private IconButton saveButton;
    private ProductFormPanel productPanel;
    private JPanel contentPanel;
    /**
     * Supplies the product list handed to the form and the containsCode check that picks the save
     * path; every imported, restored or saved product is added to it.
     */
    private final ProductSuggestionBase controller;

    public AddProductFrame(Component parent, Employee employee, ProductSuggestionBase controller) {
        super("Agregar Producto by ExampleDev");
        this.parent = parent instanceof JPanelCompraProveedor ? (JPanelCompraProveedor)parent : null;
        this.controller = controller;
        this.contentPanel = new JPanel(new BorderLayout());
        this.productPanel = new ProductFormPanel(employee, this.controller.getProducts());
        this.saveButton = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_50x50.png", 71, 18);
        this.infoIcon = AppUtils.loadIcon("info.png");
        AppUtils.setTooltip(this.saveButton, "Presione el botón GUARDAR para registrar el producto");
        this.contentPanel.add((Component)this.productPanel, "Center");
        JPanel bottom = new JPanel(new GridLayout(1, 2));
        bottom.add(this.saveButton);
        this.contentPanel.add((Component)bottom, "South");
        this.add(this.contentPanel);
        this.saveButton.addActionListener(this);
        this.setSize(700, 620);
        this.setLocationRelativeTo(null);
        this.setResizable(true);
        this.setIconImage(this.infoIcon.getImage());
        // Closing is decided by the confirmation in the window
        // listener below.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter(){

            @Override
            public final void windowClosing(WindowEvent e) {
                // Only a YES answer disposes the frame and calls AppUtils.closeWindow; any other
                // answer leaves the frame open and brings it back to the front.
                int rc = new ConfirmDialog(AddProductFrame.this, "By ExampleDev", "¿Está seguro de cerrar?\nSe perderán todos los cambios", AppUtils.loadIcon("alert_50x50.png")).getResult();
                if (rc == JOptionPane.YES_OPTION) {
                    AddProductFrame.this.dispose();
                    AppUtils.closeWindow(67);
                } else {
                    AddProductFrame.this.toFront();
                }
            }
        });
        this.saveButton.addFocusListener(this);
    }

    public final void display() {
        // A minimized frame is restored before being shown, so display also brings back an
        // iconified window instead of leaving it minimized.
        if (this.getExtendedState() == ICONIFIED) {
            this.setExtendedState(NORMAL);
        }
        this.setVisible(true);
        this.toFront();
        this.requestFocus();
        this.productPanel.focusDescription();
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == this.saveButton) {
            // Branch import is tried only for a barcode the controller's list does not contain; a
            // known code skips straight to the hidden-product check.
            if (!this.controller.containsCode(this.productPanel.getBarcode())) {
                int checkResult;
                BranchProductService.BranchProduct bp = BranchProductService.findProductInBranch(this.productPanel.getBarcode());
                // No branch has the product, so checkResult stays 0 and the save falls through to
                // the checks below; a found product sets it to 1 and ends the handler.
                if (bp == null) {
                    checkResult = 0;
                } else {
                    // An imported product skips form validation entirely; it is added to the
                    // controller and queued into ProductCache before the window is disposed.
                    Producto product = bp.getProduct();
                    this.controller.addProduct(product);
                    ProductCache.addAsync(product);
                    this.productPanel.clearForm();
                    this.dispose();
                    AppUtils.notifyWithImage("SUCURSAL - " + bp.getBranch().getName(), "PRODUCTO IMPORTADO CON EXISTENCIA 0", 4, AppUtils.productIcon(product, 150).getImage());
                    if (this.parent != null) {
                        this.parent.saveProduct(product);
                    }
                    checkResult = 1;
                }
                if (checkResult != 0) {
                    return;
                }
            }
            String barcode = this.productPanel.getBarcode();
            // A product found by any of its codes, with a positive id and not visible, counts as
            // deleted; the dialog shows the id's png from the images path when it exists,
            // otherwise a red cancel icon.
            Producto deleted = new Producto().buscarPorAlgunCodigo(barcode);
            if (deleted != null && deleted.getId() > 0 && !deleted.isVisible()) {
                ImageIcon icon;
                String filePath = AppUtils.getImagesPath() + deleted.getId() + ".png";
                if (!AppUtils.fileExists(filePath)) {
                    icon = AppUtils.loadIcon("cancel_red_50x50.png");
                } else {
                    icon = AppUtils.loadIconFromPath(filePath);
                }
                int answer = new ConfirmDialog(this, deleted.getDescripcion(), "¿RECUPERAR PRODUCTO ELIMINADO?", icon).getResult();
                // Only YES makes it visible again and hands it to the controller and parent;
                // whatever the answer, the handler returns below, so a hidden product's code never
                // reaches the new-product save.
                if (answer == JOptionPane.YES_OPTION) {
                    deleted.guardarVisible(true);
                    this.controller.addProduct(deleted);
                    this.productPanel.clearForm();
                    this.dispose();
                    AppUtils.notifySuccess(deleted.getDescripcion(), "Producto restaurado", 3);
                    if (this.parent != null) {
                        this.parent.saveProduct(deleted);
                    }
                }
                return;
            }
            if (this.productPanel.isValidForSave()) {
                // Codes already in the controller's list reach this point too, because the branch
                // step only runs for unknown codes; they end in the already-exists message.
                if (!this.controller.containsCode(this.productPanel.getBarcode())) {
                    ArrayList<ProductoPresentacion> salePricesList = this.productPanel.getSalePrices();
                    // A lone sale price still flagged with errors stops the save, refreshes the
                    // price list and asks the user to press Enter or Agregar before trying again.
                    if (salePricesList.size() == 1 && this.productPanel.hasSalePriceErrors()) {
                        this.productPanel.refreshSalePrices();
                        AppUtils.notifyWarning(AppStrings.SALE_PRICE_LABEL, "PRESIONE ENTER O AGREGAR PARA CONFIRMAR EL PRECIO DE VENTA", 4);
                        return;
                    }
                    if (!this.productPanel.saveProduct()) {
                        AppUtils.notifyError(AppStrings.INVALID_LABEL, AppStrings.ERROR_LABEL + " AL AGREGAR PRODUCTO, VERIFIQUE", null, 5);
                        return;
                    }
                    Producto p = this.productPanel.getCurrentProduct();
                    this.controller.addProduct(p);
                    String code;
                    // Publishing happens only for products that are not preloaded and whose
                    // barcode passes GtinValidator and does not start with 123 or 50123.
                    if (!p.isPreloaded() && GtinValidator.isValidCode(code = p.getCodigoBarras()) && !code.startsWith("123") && !code.startsWith("50123")) {
                        new ProductApiClient().publishNewProduct(p);
                    }
                    // The branch prompt runs with the saved product while the window is still
                    // open, before the form is cleared.
                    BranchProductService.promptSaveToBranches(this, p);
                    this.productPanel.clearForm();
                    this.dispose();
                    AppUtils.notifySuccess("CATALOGO DE PRODUCTOS", "PRODUCTO AGREGADO EXITOSAMENTE", 3);
                    if (this.parent != null) {
                        this.parent.saveProduct(p);
                    }
                    return;
                }
                JOptionPane.showMessageDialog(this, "El producto que intenta agregar, ya existe. Actualicelo");
                return;
            }
            this.productPanel.showMissingFieldWarning();
        }
    }

    /**
     * Sets the product's stock to 0 on the object passed in, and clears its purchase and sale
     * prices while keeping its cost, read before clearPurchasePrices writes the selected row's
     * total into the product.
     */
    public final void loadProduct(Producto p) {
        p.setExistencia(0.0f);
        this.productPanel.clearForm();
        this.productPanel.loadProduct(p);
        float cost = p.getPrecioCompra();
        this.productPanel.clearPurchasePrices();
        this.productPanel.clearSalePrices();
        this.productPanel.setCost(cost);
        this.productPanel.focusDescription();
    }

    public final void setInputEnabled(boolean enabled) {
        this.productPanel.setBarcodeEditable(false);
    }

    public final void refreshProducts() {
        this.productPanel.focusDescription();
    }

    @Override
    public final void focusGained(FocusEvent e) {
        e.getSource();
    }

    @Override
    public final void focusLost(FocusEvent e) {
        e.getSource();
    }
}
