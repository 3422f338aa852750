/*
 * Lays out the product tab: a barcode row, the edit form and its buttons on the left of a split
 * pane, and the catalog list on the right. A code that the list finds is loaded into the form. Any
 * other code is resolved on a worker thread into a product (cloud data or just the code) and
 * handed to AddProductFrame. Saving writes the form back through ProductClient when the additional
 * register is active, or into the local tables otherwise. It then refreshes the cache and list,
 * and can spread price changes to variants and branches.
 */
package vista.productos;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.BranchProductService;
import api.ProductApiClient;

import telrotia.ConfirmDialog;
import telrotia.DigitField;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.OptionDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javalin.client.CatalogoClient;
import javalin.client.ProductClient;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import modelo.cliente.Employee;
import modelo.producto.Classification;
import modelo.producto.HistorialProducto;
import modelo.producto.LoteCaducidad;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.PriceHistory;
import modelo.producto.Producto;
import modelo.producto.ProductoCodigo;
import modelo.producto.ProductoCodigoSincronizador;
import modelo.producto.ProductoPaquete;
import modelo.producto.ProductoPresentacion;
import modelo.sucursal.Sucursal;
import modelo.variante.Variant;
import modelo.variante.VariantDetail;

import vista.productos.brand.BrandDialog;
import vista.productos.buscador.PapeleraFrame;
import vista.productos.classification.ClassificationDialog;
import vista.productos.variantes.VariantDialog;

/**
 * Pestaña de productos: el formulario del producto (ProductFormPanel) junto a la lista del catálogo
 * (ProductListPanel). Un código escaneado que ya está en el catálogo se carga para editarlo; uno
 * nuevo abre la ventana de alta (AddProductFrame). Desde aquí se abren la papelera y los catálogos
 * de marcas, clasificaciones y variantes.
 */
public final class ProductCatalogPanel extends JPanel implements ActionListener {

    /** Campo del código; SaveProductoRemoteWorker le regresa el foco al terminar. */
    final DigitField barcodeField;

    /**
     * Employee whose id is recorded on price history, stock movements and remote saves.
     */
    private final Employee user;
    /**
     * Window passed to PriceUpdateDialog as its owner.
     */
    private final JFrame owner;

    private final ProductListPanel listPanel;
    private final ProductFormPanel formPanel;
    /** Mientras está presionado, seleccionar en la lista no reemplaza el producto del formulario. */
    private final JToggleButton lockToggle;

    private final IconButton newButton;
    private final IconButton saveButton;
    private final IconButton clearButton;
    private final IconButton branchButton;
    private final IconButton trashButton;
    private final IconButton brandButton;
    private final IconButton classificationButton;
    private final IconButton variantButton;

    /**
     * Add window that is reused between lookups. It is recreated only after being disposed, so
     * successive new codes share one frame.
     */
    private AddProductFrame addFrame;

    public ProductCatalogPanel(Employee user, ArrayList<Producto> products, JFrame owner) {
        super(new BorderLayout());
        this.user = user;
        this.owner = owner;

        // Both panels are built from the same products argument.
        listPanel = new ProductListPanel(products);
        formPanel = new ProductFormPanel(user, products);

        IconLabel barcodeLabel = new IconLabel(AppStrings.BARCODE_LABEL + " : ", "a/barcode_25x25.png", 16);
        barcodeField = new DigitField(12, 35);
        barcodeLabel.setLabelFor(barcodeField);
        AppUtils.setTooltip(barcodeField, "Escanee o escriba el código del producto y presione la tecla ENTER");

        newButton = new IconButton(AppStrings.ADD_LABEL, "/i/addProduct_25x25.png", 12);
        lockToggle = new JToggleButton(AppUtils.loadIcon("candado_18x18.png"));
        lockToggle.setToolTipText("CONSERVAR EL PRODUCTO DEL FORMULARIO AL SELECCIONAR EN LA LISTA");
        lockToggle.setFocusable(false);

        saveButton = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_50x50.png", 71, 18);
        clearButton = new IconButton(AppStrings.CLEAR_LABEL, "/i/clear_50x50.png", 76, 18);
        branchButton = new IconButton("SUCURSAL", "/i/pc_25x25.png", 12);
        branchButton.setToolTipText("GUARDAR EL PRODUCTO EN OTRA SUCURSAL");
        // The branch button is visible only when HABILITAR_SUCURSALES is on; its listener is
        // attached either way.
        branchButton.setVisible(AppSetting.HABILITAR_SUCURSALES.getBoolean());

        trashButton = new IconButton("PAPELERA", "/i/a/papelera_25x25.png", 12);
        brandButton = new IconButton(AppStrings.BRAND_LABEL, "/i/marca_25x25.png", 12);
        classificationButton = new IconButton(AppStrings.CLASSIFICATION_LABEL, "/i/clasificacion_25x25.png", 12);
        variantButton = new IconButton("VARIANTES", "/i/varation_25x25.png", 12);

        JPanel barcodeRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        barcodeRow.add(barcodeLabel);
        barcodeRow.add(barcodeField);
        barcodeRow.add(newButton);
        barcodeRow.add(lockToggle);

        JPanel saveRow = new JPanel(new GridLayout(1, 3));
        saveRow.add(saveButton);
        saveRow.add(clearButton);
        saveRow.add(branchButton);

        JPanel catalogRow = new JPanel(new FlowLayout());
        catalogRow.add(trashButton);
        catalogRow.add(brandButton);
        catalogRow.add(classificationButton);
        catalogRow.add(variantButton);

        JPanel buttons = new JPanel(new BorderLayout());
        buttons.add(saveRow, BorderLayout.NORTH);
        buttons.add(catalogRow, BorderLayout.SOUTH);

        JPanel editPanel = new JPanel(new BorderLayout());
        editPanel.add(barcodeRow, BorderLayout.NORTH);
        editPanel.add(formPanel, BorderLayout.CENTER);
        editPanel.add(buttons, BorderLayout.SOUTH);

        // Más angosto que su ancho preferido, las filas (FlowLayout) del formulario se parten y sus
        // campos quedan fuera de la vista; así la división no lo deja por debajo de ese ancho.
        editPanel.setMinimumSize(new Dimension(editPanel.getPreferredSize().width, editPanel.getMinimumSize().height));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editPanel, listPanel);
        split.setOneTouchExpandable(true);
        // A resize weight of 0 sends all extra width to the list, keeping the form near its
        // preferred width.
        split.setResizeWeight(0.0);
        add(split, BorderLayout.CENTER);

        // La lista carga en el formulario el producto seleccionado, salvo con el candado puesto.
        listPanel.bindSelectionListener(formPanel, lockToggle);
        listPanel.setPriceMode(lockToggle, user);

        barcodeField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // keyTyped sees Enter as a character. The trimmed text is looked up, and
                // lookupBarcode ignores an empty code.
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    lookupBarcode(barcodeField.getText().trim());
                }
            }
        });
        newButton.addActionListener(this);
        saveButton.addActionListener(this);
        clearButton.addActionListener(this);
        branchButton.addActionListener(this);
        trashButton.addActionListener(this);
        brandButton.addActionListener(this);
        classificationButton.addActionListener(this);
        variantButton.addActionListener(this);

        listPanel.refreshTotals();
    }

    /** Da el foco al campo del código con el texto seleccionado. */
    public void focusBarcodeField() {
        // Deferred to the event queue so the focus request runs after events already pending, such
        // as a closing window.
        SwingUtilities.invokeLater(() -> {
            barcodeField.requestFocusInWindow();
            barcodeField.selectAll();
        });
    }

    /** Deja el formulario vacío y el foco en el código para el siguiente producto. */
    void resetAfterSave() {
        // The list selection is cleared before the form, so neither still points at the saved
        // product afterwards.
        listPanel.productTable.clearSelection();
        formPanel.clearForm();
        barcodeField.setText("");
        focusBarcodeField();
    }

    ProductListPanel getListPanel() {
        return listPanel;
    }

    ProductFormPanel getFormPanel() {
        return formPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == newButton) {
            String code = barcodeField.getText().trim();
            // An empty code cannot start an add; the user is warned and focus goes back to the
            // code field.
            if (code.isEmpty()) {
                AppUtils.showWarning(AppStrings.PRODUCT_LABEL, "INGRESE EL CÓDIGO DE BARRAS DEL PRODUCTO NUEVO", 3);
                focusBarcodeField();
            } else {
                // This goes through the same lookup as Enter, so an existing code is opened for
                // editing instead of in the add window.
                lookupBarcode(code);
            }
        } else if (src == saveButton) {
            saveChanges();
        } else if (src == clearButton) {
            Producto current = formPanel.getCurrentProduct();
            // Confirmation is asked only for a stored product (id above 0) with unsaved edits. Any
            // answer but YES keeps the form as it is.
            if (current != null && current.getId() > 0 && formPanel.hasUnsavedChanges()
                    && new ConfirmDialog(this, AppStrings.CLEAR_LABEL, "¿DESCARTAR LOS CAMBIOS DEL PRODUCTO?",
                            AppUtils.loadIcon("alert_50x50.png")).getResult() != JOptionPane.YES_OPTION) {
                return;
            }
            resetAfterSave();
        } else if (src == branchButton) {
            saveToBranch();
        } else if (src == trashButton) {
            // Lo que se restaura en la papelera vuelve a la lista del catálogo.
            PapeleraFrame.mostrar(restored -> listPanel.addProducts(restored));
        } else if (src == brandButton) {
            new BrandDialog(new Marca().listar());
            formPanel.prepareAdditionalInfo();
        } else if (src == classificationButton) {
            new ClassificationDialog(new Classification().findAllDistinct());
            formPanel.finishAdditionalInfo();
        } else if (src == variantButton) {
            new VariantDialog(new Variant().findAllActive());
        }
    }

    /**
     * Un código que ya está en el catálogo se carga en el formulario para editarlo; uno que no
     * está se busca en la nube (si está activa) y abre la ventana de alta con lo encontrado.
     *
     * @return el producto del catálogo, o null cuando el código es nuevo
     */
    Producto lookupBarcode(String code) {
        // A null or empty code does nothing and returns null, the same result as a new code.
        if (code == null || code.isEmpty()) {
            return null;
        }
        Producto existing = listPanel.findProductByBarcode(code);
        // Only a match with a positive id counts as existing; a match with id 0 or below goes down
        // the new-product path.
        if (existing != null && existing.getId() > 0) {
            listPanel.addSingleProduct(existing);
            // Reloading is skipped when this product is already in the form, so edits in progress
            // are not overwritten.
            if (formPanel.getCurrentProduct() != existing) {
                formPanel.loadProduct(existing);
            }
            barcodeField.setText("");
            formPanel.focusDescription();
            return existing;
        }
        // The code field stays disabled while the worker runs, so a second Enter cannot start
        // another lookup; done re-enables it even on failure.
        barcodeField.setEnabled(false);
        new SwingWorker<Producto, Void>() {
            @Override
            protected Producto doInBackground() {
                return searchNewProduct(code);
            }

            @Override
            protected void done() {
                barcodeField.setEnabled(true);
                try {
                    // get rethrows any failure from the background step, which is logged and shown
                    // as an error instead of opening the window.
                    openAddProduct(get());
                } catch (Exception ex) {
                    Logger.getLogger(ProductCatalogPanel.class.getName()).log(Level.SEVERE, "No se pudo abrir el alta de producto", ex);
                    AppUtils.showError(AppStrings.PRODUCT_LABEL, "NO SE PUDO ABRIR EL FORMULARIO", 5);
                }
            }
        }.execute();
        // Returns at once for a new code; the add window opens later, from done on the event
        // thread.
        return null;
    }

    /** Datos del código en la nube, o un producto vacío con solo el código. */
    private static Producto searchNewProduct(String code) {
        // Cloud search runs only when CLOUD_SEARCH is on and neither lite nor offline mode is set.
        boolean useApi = AppSetting.CLOUD_SEARCH.getBoolean() && !AppUtils.liteMode && !AppUtils.offlineMode;
        // Codes starting with 123 or 50123 never reach the API and always yield the empty product.
        if (useApi && !code.startsWith("123") && !code.startsWith("50123")) {
            try {
                Producto found = new ProductApiClient().findProduct(code);
                // A result without a description counts as not found. A found one gets the scanned
                // code set on it.
                if (found != null && found.getDescripcion() != null && !found.getDescripcion().isEmpty()) {
                    found.setCodigoBarras(code);
                    return found;
                }
            } catch (RuntimeException e) {
                // API failures are logged as warnings and fall through to the empty product, so
                // the add window still opens.
                Logger.getLogger(ProductCatalogPanel.class.getName()).log(Level.WARNING, "No se pudo consultar producto en API: " + code, e);
            }
        }
        Producto empty = new Producto();
        empty.setCodigoBarras(code);
        return empty;
    }

    private void openAddProduct(Producto product) {
        // A frame is made when none exists or the last one was disposed. Its close listener clears
        // the code field and refocuses it.
        if (addFrame == null || !addFrame.isDisplayable()) {
            addFrame = new AddProductFrame(user, listPanel);
            addFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    barcodeField.setText("");
                    focusBarcodeField();
                }
            });
        }
        // fillProduct runs on every call, so a reused frame shows the latest code's data.
        addFrame.fillProduct(product);
        addFrame.showAndFocus();
    }

    /**
     * Guarda sobre el producto cargado lo que tiene el formulario: datos, precios de venta y de
     * compra, códigos, lotes y contenido del combo. En caja adicional se manda completo al
     * servidor. Los cambios de costo y precios quedan en el historial de precios y uno de
     * existencia en el de movimientos.
     */
    boolean saveChanges() {
        Producto current = formPanel.getCurrentProduct();
        // The form's barcode must equal the loaded product's code, ignoring case. For example,
        // with '7501' loaded and '7502' in the form, the save is refused, so one product's data is
        // not saved over another.
        if (current == null || current.getId() <= 0 || formPanel.getBarcode().isEmpty()
                || !formPanel.getBarcode().equalsIgnoreCase(current.getCodigoBarras())) {
            AppUtils.showWarning(AppStrings.PRODUCT_LABEL, "SELECCIONE O ESCANEE EL PRODUCTO A ACTUALIZAR", 3);
            focusBarcodeField();
            return false;
        }
        if (!formPanel.isValidForSave()) {
            formPanel.showMissingFieldWarning();
            return false;
        }
        // Change detection, the stock baseline and the form values are read before fillProduct
        // copies the form into current.
        boolean pricesChanged = formPanel.hasChanges(current);
        float stockBefore = current.getExistencia();
        float cost = formPanel.getCost();
        ArrayList<ProductoPresentacion> salePrices = formPanel.getSalePrices();
        ArrayList<PrecioCompra> purchasePrices = formPanel.getPurchasePrices();
        // The getCajaCount value is passed as the register on history rows and remote saves.
        int caja = AppSetting.getCajaCount();
        // When this is true, no local price history or stock movement rows are written here.
        boolean remote = CatalogoClient.isCajaAdicionalActiva();
        if (!remote) {
            // Lo guardado es lo anterior: las tablas del formulario pueden compartir las listas
            // del producto en memoria.
            Producto stored = new Producto().buscarPorId(current.getId());
            if (stored != null && stored.getId() > 0) {
                stockBefore = stored.getExistencia();
                // History is recorded before any write, while the database still holds the old
                // prices. The stored stock also replaces the in-memory baseline.
                PriceHistory.recordPriceChanges(stored, cost, purchasePrices, salePrices, caja, user.getId(),
                        "EDICIÓN MANUAL", "ACTUALIZACIÓN EN MÓDULO DE PRODUCTOS");
            }
        }

        formPanel.fillProduct(current);
        current.setMarca(formPanel.getAdditionalInfoFirst());
        current.setClasificacion(formPanel.getAdditionalInfoSecond());
        current.setPaquete(formPanel.hasComboContents());
        // These are the same sale and purchase lists that the history step compared.
        current.setListaPrecioVenta(salePrices);
        current.setListaPrecioCompra(purchasePrices);
        if (formPanel.hasCodes()) {
            ArrayList<ProductoCodigo> codes = new ArrayList<>();
            for (ProductoCodigo c : formPanel.getCodes()) {
                // Each code is rebuilt with the product's id and the fixed values 1 and false.
                codes.add(new ProductoCodigo(current.getId(), c.getCodigo(), 1, false));
            }
            current.setListaProductoCodigo(codes);
        }
        // combo stays empty when the form has no contents. The local path still deletes the old
        // rows, so removing all contents clears them.
        ArrayList<ProductoPaquete> combo = new ArrayList<>();
        if (formPanel.hasComboContents()) {
            for (ProductoPaquete item : formPanel.getComboContents()) {
                combo.add(new ProductoPaquete(current.getId(), item.getProducto(), item.getCantidad()));
            }
            current.setListaProductoPaquete(combo);
        }
        if (formPanel.hasLotData()) {
            current.setListaLoteCaducidads(formPanel.getLotData());
        }

        if (remote) {
            Producto saved = ProductClient.INSTANCE.saveProduct(current, user.getId(), caja);
            // A null reply or id 0 means the server did not save. The method stops before the
            // cache, list and reset, leaving the form as it is.
            if (saved == null || saved.getId() == 0) {
                AppUtils.showError(AppStrings.INVALID_LABEL, AppStrings.ERROR_LABEL + " AL ACTUALIZAR PRODUCTO, VERIFIQUE", 5);
                return false;
            }
        } else {
            // Local order: the product row, then prices, codes, combo and lots, each replacing its
            // old rows by delete then insert.
            current.update();
            writePrices(current);
            // Codes are rewritten only when isHasCodigo is set, and the delete runs even when the
            // new list is empty.
            if (current.isHasCodigo()) {
                ProductoCodigo codeTable = new ProductoCodigo();
                codeTable.deleteBy("id_producto", "" + current.getId());
                if (!current.getListaProductoCodigo().isEmpty()) {
                    codeTable.insertAll(current.getListaProductoCodigo());
                }
            }
            new ProductoPaquete().deleteBy("id_producto_paquete", "" + current.getId());
            for (ProductoPaquete item : combo) {
                item.insert();
            }
            if (formPanel.hasLotData()) {
                // The synchronizer's returned lots replace the form's list on the product.
                ArrayList<LoteCaducidad> lots = new ProductoCodigoSincronizador().sincronizar(current, formPanel.getLotData());
                current.setListaLoteCaducidads(lots);
            }
            float stockAfter = current.getExistencia();
            // The 0.0001 tolerance ignores float noise. A change from 10 to 12 records an AJUSTE
            // of +2 with 12 as the resulting stock.
            if (Math.abs(stockAfter - stockBefore) > 0.0001f) {
                new HistorialProducto(caja, current.getId(), user.getId(), stockBefore, "AJUSTE",
                        stockAfter - stockBefore, "PIEZA", 1.0F, stockAfter, "EDICIÓN EN CATÁLOGO DE PRODUCTOS",
                        AppUtils.now(), "").insert();
            }
        }
        // Both save paths end here: the cache, the list row and the totals take the updated
        // product.
        app.cache.ProductCache.addAsync(current);
        listPanel.updateProduct(current);
        listPanel.refreshTotals();

        if (pricesChanged) {
            // Variant propagation is offered only for a variant product whose idVariante is above
            // 1. It runs only if the user confirms and picks sale, cost or both.
            if (current.isVariante() && current.getIdVariante() > 1) {
                PriceUpdateDialog prompt = new PriceUpdateDialog(owner);
                if (prompt.isConfirmed() && (prompt.isSaleUpdated() || prompt.isCostUpdated())) {
                    int n = updateVariants(current, prompt.isSaleUpdated(), prompt.isCostUpdated());
                    AppUtils.showInfo("VARIANTES", n + " VARIANTE(S) ACTUALIZADA(S)", 4);
                }
            }
            // The branch price prompt follows any price change, whether or not variants were
            // updated.
            BranchProductService.promptUpdatePricesInBranches(this, current);
        }
        AppUtils.showInfo("CATALOGO DE PRODUCTOS", "PRODUCTO ACTUALIZADO EXITOSAMENTE", 3);
        resetAfterSave();
        return true;
    }

    /** Reemplaza los renglones de precio de venta y de compra del producto por sus listas. */
    private static void writePrices(Producto p) {
        ProductoPresentacion saleTable = new ProductoPresentacion();
        saleTable.deleteBy("id_producto", "" + p.getId());
        // The sale insert is always called after the delete; the purchase insert runs only for a
        // non-empty list.
        saleTable.insertAll(p.getId(), p.getListaPrecioVenta());
        PrecioCompra purchaseTable = new PrecioCompra();
        purchaseTable.deleteBy("id_producto", "" + p.getId());
        if (!p.getListaPrecioCompra().isEmpty()) {
            purchaseTable.insertarVarios(p.getId(), p.getListaPrecioCompra());
        }
    }

    /**
     * Copia a los demás productos de la variante del producto sus precios de venta y/o su costo
     * con sus precios de compra.
     *
     * @return cuántos productos se actualizaron
     */
    int updateVariants(Producto source, boolean sale, boolean cost) {
        int updated = 0;
        int caja = AppSetting.getCajaCount();
        boolean remote = CatalogoClient.isCajaAdicionalActiva();
        // Every detail of the source's variant is visited, and the source product itself is
        // skipped.
        for (VariantDetail detail : new VariantDetail().findByVariante(source.getIdVariante())) {
            if (detail.getIdProducto() == source.getId()) {
                continue;
            }
            // The list panel is tried first, then the database. Ids that are not found, or are not
            // positive, are skipped and not counted.
            Producto variant = listPanel.getProductByIndex(detail.getIdProducto());
            if (variant == null) {
                variant = new Producto().buscarPorId(detail.getIdProducto());
            }
            if (variant == null || variant.getId() <= 0) {
                continue;
            }
            ArrayList<ProductoPresentacion> salePrices = variant.getListaPrecioVenta();
            // Without the sale flag the variant keeps its own sale list. With it, each source row
            // is copied under the variant's id.
            if (sale) {
                salePrices = new ArrayList<>();
                for (ProductoPresentacion pp : source.getListaPrecioVenta()) {
                    salePrices.add(new ProductoPresentacion(variant.getId(), pp.getOrden(), pp.getTipo(), pp.getPrecioVenta(),
                            pp.getCantidad(), pp.isOnline(), pp.isOnlineSync(), pp.getUtilidad()));
                }
            }
            ArrayList<PrecioCompra> purchasePrices = variant.getListaPrecioCompra();
            float variantCost = variant.getPrecioCompra();
            if (cost) {
                purchasePrices = new ArrayList<>();
                for (PrecioCompra pc : source.getListaPrecioCompra()) {
                    purchasePrices.add(new PrecioCompra(variant.getId(), pc.getIdProveedor(), pc.getTipo(), pc.getPrecio(),
                            pc.getCantidad(), pc.getIva(), pc.getDescuento(), pc.getIeps()));
                }
                // Cost and purchase rows are replaced together. With cost false, both stay as the
                // variant had them.
                variantCost = source.getPrecioCompra();
            }
            // Remote mode sends the whole variant to the server. Local mode records history first,
            // against the variant's still-unchanged lists, and then writes.
            if (remote) {
                variant.setListaPrecioVenta(salePrices);
                variant.setListaPrecioCompra(purchasePrices);
                variant.setPrecioCompra(variantCost);
                ProductClient.INSTANCE.saveProduct(variant, user.getId(), caja);
            } else {
                PriceHistory.recordPriceChanges(variant, variantCost, purchasePrices, salePrices, caja, user.getId(),
                        "EDICIÓN MANUAL", "ACTUALIZACIÓN DE VARIANTES EN MÓDULO DE PRODUCTOS");
                variant.setListaPrecioVenta(salePrices);
                variant.setListaPrecioCompra(purchasePrices);
                variant.guardarPrecioCompra(variantCost);
                writePrices(variant);
            }
            app.cache.ProductCache.addAsync(variant);
            listPanel.updateProduct(variant);
            // Each variant that was found counts as updated, in remote or local mode.
            updated++;
        }
        return updated;
    }

    /** Manda el producto del formulario a una sucursal elegida (POST /api/productos). */
    private void saveToBranch() {
        // Only form validity is checked; no loaded product is required, because the product is
        // built from the form.
        if (!formPanel.isValidForSave()) {
            formPanel.showMissingFieldWarning();
            return;
        }
        Sucursal local = new Sucursal().findLocal();
        ArrayList<Sucursal> branches = new ArrayList<>();
        for (Sucursal b : new Sucursal().findActive()) {
            // The local branch is left out of the choices. If none is marked local, every active
            // branch is offered.
            if (local == null || b.getId() != local.getId()) {
                branches.add(b);
            }
        }
        if (branches.isEmpty()) {
            AppUtils.showWarning("SUCURSALES", "NO HAY OTRAS SUCURSALES ACTIVAS", 3);
            return;
        }
        Object[] names = new Object[branches.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = branches.get(i).getDescripcion();
        }
        Object choice = OptionDialog.showOption(SwingUtilities.getWindowAncestor(this), "SELECCIONE LA SUCURSAL",
                "GUARDAR EN SUCURSAL", JOptionPane.QUESTION_MESSAGE, AppUtils.loadIcon("pc_50x50.png"), names, names[0]);
        // null means the dialog was closed without a choice.
        if (choice == null) {
            return;
        }
        for (Sucursal b : branches) {
            // The choice is matched back by description, so if two branches share one, the first
            // in the list is used.
            if (choice.toString().equals(b.getDescripcion())) {
                // The product is built from the form at click time and handed to the worker for
                // the chosen branch.
                new SaveProductoRemoteWorker(this, b, formPanel.buildProduct()).execute();
                return;
            }
        }
    }
}
