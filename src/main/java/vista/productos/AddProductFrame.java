/*
 * Runs the window for registering a new product: the employee fills a ProductFormPanel bound to
 * the ProductView's product table, and the save button runs a chain of checks before anything is
 * stored. A barcode the local catalog lacks is first looked up in other branches and imported if
 * found. Next, a hidden product with that code is offered for restore. Otherwise the form is
 * validated, duplicates and unconfirmed sale prices are rejected, and the product is saved, handed
 * to the ProductView, possibly published to a cloud catalog and offered to branches. Every
 * successful path clears the form and disposes the frame.
 */
package vista.productos;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.BranchProductService;
import api.GtinValidator;
import api.ProductApiClient;

import app.cache.ProductCache;

import telrotia.ConfirmDialog;
import telrotia.IconButton;

import java.awt.BorderLayout;
import java.awt.Frame;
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

public final class AddProductFrame extends JFrame implements ActionListener, FocusListener 
{
	private ProductFormPanel productPanel;
	private IconButton saveButton, clearButton;
	/**
	 * Catalog view used both for barcode lookups and for receiving every product this frame adds,
	 * imports or restores.
	 */
	private final ProductView productStore;
	private JPanel contentPanel;
	private ImageIcon infoIcon;

	public AddProductFrame(Employee user, ProductView productStore) {
		super("Agregar Producto by CodeSmith");		
		this.productStore = productStore;
		
		contentPanel = new JPanel(new BorderLayout());
		productPanel = new ProductFormPanel(user,productStore.getTableProducts());
		saveButton = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_50x50.png", 71, 18);
		clearButton = new IconButton(AppStrings.CLEAR_LABEL, "/i/clear_50x50.png", 76, 18);
		infoIcon =  AppUtils.loadIcon("info.png");
		
		AppUtils.setHelpText(saveButton,"Presione el botón GUARDAR para registrar el producto");
		
		contentPanel.add(productPanel, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
		
		buttonPanel.add(saveButton);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		add(contentPanel);

		// Listeners
		saveButton.addActionListener(this);
		clearButton.addActionListener(this);
		saveButton.addFocusListener(this);

		super.setSize(700, 620);
		setLocationRelativeTo(null);
		setResizable(true);
		setIconImage(infoIcon.getImage());		
		
		// The window button must not close the frame directly; the closing listener below asks
		// first and disposes only on YES.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				ConfirmDialog confirm
						= new ConfirmDialog(AddProductFrame.this, "By CodeSmith", "¿Está seguro de cerrar?\nSe perderán todos los cambios",
								AppUtils.loadIcon("alert_50x50.png"));
				int result = confirm.getResult();
				if(result == JOptionPane.YES_OPTION) {
					dispose();
					AppUtils.logEvent(67);
				}
				else {
					// Any answer but YES keeps the form and its unsaved input, and brings the
					// frame back in front of the dialog.
					toFront();
				}
			}
		});
	}	

	/**
	 * Restores a minimized frame before showing it, so toFront and the focus request act on a
	 * visible window, then puts the caret in the description field.
	 */
	public void showAndFocus() {	
		if(getExtendedState() == Frame.ICONIFIED)
			setExtendedState(Frame.NORMAL);
		
		setVisible(true);
		toFront();		
		requestFocus();
		productPanel.focusDescription();
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if(evt.getSource() == saveButton) {
			// Branch lookup happens only when the local catalog does not know the barcode; a match
			// is imported as is (the notice reports stock 0) and returns early, skipping form
			// validation entirely.
			if(!productStore.hasBarcode(productPanel.getBarcode())) {
				BranchProductService.BranchProduct branchMatch = BranchProductService.findProductInBranch(productPanel.getBarcode());
				if(branchMatch != null) {
					Producto branchProduct = branchMatch.getProduct();
					productStore.updateProduct(branchProduct);
					ProductCache.addAsync(branchProduct);
					productPanel.clearForm();
					dispose();					
					AppUtils.showNotification("SUCURSAL - " + branchMatch.getBranch().getNombre(), "PRODUCTO IMPORTADO CON EXISTENCIA 0", 4, 
						AppUtils.scaleImage(branchProduct, 150).getImage());
					return;
				}
			}

			// 1. Verificar si es un producto borrado (no visible):
			String barcode = productPanel.getBarcode();
			// The lookup matches any of the product's codes and also finds products that are no
			// longer visible.
			Producto deletedProduct = new Producto().buscarPorAlgunCodigo(barcode);
			
			// A hidden product with a real id always ends the save here, whether or not the user
			// restores it, so its code is never registered again as a new product.
			if(deletedProduct != null && deletedProduct.getId() > 0 && !deletedProduct.isVisible()) {
				ImageIcon icon;
				// Uses the product's own image, stored as <id>.png in the images folder, when
				// present; otherwise a red cancel icon.
				if(!AppUtils.fileExists(AppUtils.getImagesPath() + deletedProduct.getId() + ".png")) {
					icon = AppUtils.loadIcon("cancel_red_50x50.png");
				}
				else {
					icon = AppUtils.loadIcon(AppUtils.getImagesPath() + deletedProduct.getId() + ".png");
				}
				
				ConfirmDialog confirm = new ConfirmDialog(this, deletedProduct.getDescripcion(), "¿RECUPERAR PRODUCTO ELIMINADO?", icon);
				if(confirm.getResult() == JOptionPane.YES_OPTION) {
					deletedProduct.guardarVisible(true);
					productStore.updateProduct(deletedProduct);
					ProductCache.addAsync(deletedProduct);
					productPanel.clearForm();
					dispose();
					AppUtils.showMessage(deletedProduct.getDescripcion(), "Producto restaurado", 3);
				}
				return; // Salir después de manejar producto borrado
			}

			// 2. Verificar si es un producto válido para agregar:
			if(!productPanel.isValidForSave()) {
				productPanel.showMissingFieldWarning();
				return;
			}

			// 3. Verificar si el código existe en el catálogo:
			if(productStore.hasBarcode(productPanel.getBarcode())) {
				JOptionPane.showMessageDialog(this, "El producto que intenta agregar, ya existe. Actualicelo");
				return;
			}

			ArrayList<?> prices = productPanel.getSalePrices();
			// When there is exactly one sale price and it has errors, the prices are refreshed and
			// the user must confirm them before saving can go on.
			if(prices.size() == 1 && productPanel.hasSalePriceErrors()) {
				productPanel.refreshSalePrices(); 
				AppUtils.showStatusMessage(AppStrings.SALE_PRICE_LABEL, "PRESIONE ENTER O AGREGAR PARA CONFIRMAR EL PRECIO DE VENTA", 4);
				return;
			}

			if(!productPanel.saveProduct()) {
				AppUtils.showAlert(AppStrings.INVALID_LABEL, AppStrings.ERROR_LABEL + " AL AGREGAR PRODUCTO, VERIFIQUE", null, 5);
				return;
			}
			else {
				Producto product = productPanel.getCurrentProduct();
				productStore.updateProduct(product);

				// Only products not marked preloaded are published; it also needs the cloud
				// setting on, online mode, a code that passes GTIN validation and does not start
				// with 123 or 50123, so a code such as 50123… stays local.
				if(!product.isPreloaded()) {
					boolean cloudSearchEnabled = AppSetting.CLOUD_SEARCH.getBoolean() && !AppUtils.offlineMode;
					String productCode = product.getCodigoBarras();
					if(cloudSearchEnabled && GtinValidator.isValidCode(productCode) && !productCode.startsWith("123") && !productCode.startsWith("50123")) {
						ProductApiClient apiClient = new ProductApiClient();
						apiClient.publishNewProduct(product);
					}
				}

				// Branch distribution is offered after the local save, so a failure or refusal
				// there does not undo the catalog entry.
				BranchProductService.promptSaveToBranches(this, product);

				productPanel.clearForm();
				dispose();
				AppUtils.showMessage("CATALOGO DE PRODUCTOS", "PRODUCTO AGREGADO EXITOSAMENTE", 3);
			}
		}

		if(evt.getSource() == clearButton) {
			productPanel.clearForm();
		}
	}

	/**
	 * Uses an existing product as a template: its data fills the form, but purchase and sale
	 * prices are wiped so they must be entered anew.
	 */
	public void fillProduct(Producto p) {
		productPanel.clearForm();
		productPanel.loadProduct(p);
		productPanel.clearPurchasePrices();
		productPanel.clearSalePrices();
		productPanel.focusDescription();
	}

	void setInputEditable(boolean editable) {
		productPanel.setBarcodeEditable(editable);
	}

	void focusInput() {
		productPanel.focusDescription();
	}

	@Override
	public void focusGained(FocusEvent e) {
		Object source = e.getSource();
		if(source == saveButton) {
			
		}		
	}

	@Override
	public void focusLost(FocusEvent e) {
		Object source = e.getSource();
		if(source == saveButton) {
			
		}		
	}
}
