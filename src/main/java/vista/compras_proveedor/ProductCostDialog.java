/*
 * Builds a panel showing one product's image, trimmed description, unit, stock and average cost,
 * and stock profit, above two tabs for sale and purchase prices. It then presents that panel
 * through a modal option dialog. The constructor only lays out empty widgets. loadProduct must run
 * before showCostDialog, because it supplies the product whose cost appears in the dialog title.
 * It also hands a clone of that product, the checkboxes and the cost labels to the two price
 * panels. After the dialog closes, callers read the chosen button, price lists and cost through
 * getters that mostly delegate to those panels.
 */
package vista.compras_proveedor;

import api.AppStrings;
import api.AppUtils;

import telrotia.DigitField;
import telrotia.IconLabel;
import telrotia.ProductImagePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

import vista.productos.compra2.ProductFormPanel;
import vista.productos.grid.ProductPricingPanel;

/**
 * A dialog that shows a product's purchase and sale prices against its current cost.
 */
public class ProductCostDialog extends JOptionPane {

    /**
     * Result of showCostDialog: 0 for accept, 1 for cancel or a closed window; it stays 0 until
     * the dialog has been shown.
     */
    private int selectedOption;
    private ProductImagePanel productImage;
    private JPanel contentPanel;
    private JPanel headerPanel;
    private IconLabel productNameLabel;
    private IconLabel unitCostLabel;
    private IconLabel stockCostLabel;
    private IconLabel profitCaption;
    private IconLabel profitValue;
    private IconLabel averageCostValue;
    private ProductFormPanel purchasePricePanel;
    private ProductPricingPanel salePricePanel;
    private JTabbedPane priceTabs;
    private boolean useTextInput = false;
    /**
     * Fixed at construction; when false, variantsCheck is never created and loadProduct skips it.
     */
    private boolean variantsEnabled;
    private DigitField codeField;
    private JCheckBox salePriceCheck;
    private JCheckBox variantsCheck;
    private JCheckBox averageCostCheck;
    private Producto product;

    /**
     * enableVariants alone decides whether variantsCheck is created and placed in the checkbox
     * row.
     */
    public ProductCostDialog(boolean useVariants, boolean enableVariants) {
        this.variantsEnabled = enableVariants;

        // Scroll layout keeps the tabs on one row; the preferred size sets the space the option
        // dialog reserves for the price tabs.
        priceTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        priceTabs.setPreferredSize(new Dimension(590, 360));

        headerPanel = new JPanel(new FlowLayout());
        contentPanel = new JPanel(new BorderLayout());

        productNameLabel = new IconLabel("");
        unitCostLabel = new IconLabel("");
        unitCostLabel.setForeground(Color.red);
        stockCostLabel = new IconLabel("");
        stockCostLabel.setForeground(Color.red);
        profitCaption = new IconLabel("GANANCIA : ", 17);
        // Cost and profit values start at a formatted zero and are rewritten by loadProduct and,
        // through setLabels, by purchasePricePanel.
        profitValue = new IconLabel(AppUtils.formatMoney(0.0F));
        profitValue.setForeground(Color.red);
        averageCostValue = new IconLabel(AppUtils.formatMoney(0.0F));
        averageCostValue.setForeground(Color.red);
        purchasePricePanel = new ProductFormPanel();
        salePricePanel = new ProductPricingPanel();

        // Sale prices are added first, so that tab is the one selected when the dialog opens.
        priceTabs.addTab("PRECIO DE VENTA", AppUtils.getIcon("precio_venta_25x25.png"),
                salePricePanel);

        priceTabs.addTab("PRECIO DE COMPRA", AppUtils.getIcon("precio_compra_25x25.png"),
                purchasePricePanel);

        productImage = new ProductImagePanel(AppUtils.getIcon("unknow_150x150.png"), 128);

        if (useTextInput) {
            this.codeField = new DigitField(13, 15);
        }

        salePriceCheck = new JCheckBox(AppStrings.UPDATE_LABEL + " PRECIO/VENTA", false);
        if (enableVariants) {
            variantsCheck = new JCheckBox(AppStrings.UPDATE_LABEL + " VARIANTES", false);
        }
        averageCostCheck = new JCheckBox("COSTO/PROMEDIO", false);

        headerPanel.add(productImage);
        // Four rows: name, cost line, profit line and the checkbox row.
        JPanel stockPanel = new JPanel(new GridLayout(4, 1));
        stockPanel.add(productNameLabel);
        JPanel costRow = new JPanel(new FlowLayout());
        costRow.add(new IconLabel("COSTO > UNITARIO : ", 17));
        costRow.add(unitCostLabel);
        costRow.add(new IconLabel("PROMEDIO : ", 17));
        costRow.add(averageCostValue);
        JPanel profitRow = new JPanel(new FlowLayout());
        profitRow.add(profitCaption);
        profitRow.add(profitValue);
        stockPanel.add(costRow);
        stockPanel.add(profitRow);
        JPanel flagsRow = new JPanel(new FlowLayout());
        flagsRow.add(salePriceCheck);
        if (variantsEnabled) {
            flagsRow.add(variantsCheck);
        }
        // Average cost is not offered in basic mode, yet the checkbox still exists, is passed to
        // purchasePricePanel and is still read by getSelectedCost.
        if (!AppUtils.basicMode) {
            flagsRow.add(averageCostCheck);
        }
        stockPanel.add(flagsRow);
        headerPanel.add(stockPanel);
        contentPanel.add(headerPanel, BorderLayout.NORTH);
        contentPanel.add(priceTabs, BorderLayout.CENTER);

        if (codeField != null) {
            codeField.addKeyListener(new KeyAdapter() {
                @Override
                public final void keyTyped(KeyEvent e) {
                    char keyChar;
                    keyChar = e.getKeyChar();
                }
            });
        }
    }

    public final void loadProduct(Producto producto) {
        // Everything below works on the object returned by producto.clone() instead of the
        // argument; only the code field reads the original.
        this.product = (Producto) producto.clone();
        if (variantsEnabled) {
            variantsCheck.setEnabled(product.isVariante());
            variantsCheck.setSelected(product.isVariante());
        }

        // purchasePricePanel gets references to the sale panel, the auto-update checkbox and the
        // header labels, so it can update them itself; for packages, purchase editing and sale
        // quantities are disabled.
        purchasePricePanel.setProduct(product);
        purchasePricePanel.setPurchaseEnabled(!product.isPaquete());
        purchasePricePanel.setPriceList(salePricePanel);
        purchasePricePanel.setAutoUpdateBox(salePriceCheck);
        purchasePricePanel.setLabels(
                unitCostLabel, stockCostLabel,
                profitCaption, profitValue,
                averageCostValue, averageCostCheck
        );
        salePricePanel.setProduct(product);
        salePricePanel.setQuantityEnabled(!product.isPaquete());

        if (useTextInput) {
            codeField.setText(producto.getClave());
        }

        productImage.loadImage(product, 128, "");

        String label;
        label = product.getDescripcion();
        // recorta descripciones largas o rellena con puntos las cortas
        if (label.length() > 43) {
            label = label.substring(0, 43) + "...";
        } else {
            for (int i = label.length(); i <= 57; i++) {
                label += '.';
            }
        }
        productNameLabel.setText(label);

        // Bulk products show the unit cost and that cost times 1000, e.g. 0.05 is also shown as
        // 50.00 after formatting.
        if (product.isGranel()) {
            this.unitCostLabel.setText(AppUtils.formatMoney(product.getPrecioCompra()) + " > "
                    + AppUtils.formatMoney(product.getPrecioCompra() * 1000));
        } else {
            this.unitCostLabel.setText(AppUtils.formatMoney(product.getPrecioCompra()));
        }

        // The average starts as the current purchase price; purchasePricePanel may change it later
        // through setLabels.
        this.averageCostValue.setText(AppUtils.formatMoney(product.getPrecioCompra()));

        // extrae solo la primera presentacion del producto
        final PrecioCompra pc;
        // Only the first purchase presentation is used; an empty list falls back to an entry built
        // from the product id and current cost, so the totals below still have a quantity to use.
        if (!product.getListaPrecioCompra().isEmpty()) {
            pc = this.product.getListaPrecioCompra().get(0);
        } else { // si no existe mandar una por defecto sin beneficio para calcular total
            pc = new PrecioCompra(
                    product.getId(), 1, "PIEZA", product.getPrecioCompra(), 1f, 0, 0, 0
            );
        }
        // Stock cost is the presentation quantity times the unit purchase price.
        this.stockCostLabel.setText(AppUtils.formatMoney(pc.getCantidad() * product.getPrecioCompra()));

        // extrae solo la primera lista de precios de venta para calcular ganancia stock
        if (!product.getListaPrecioVenta().isEmpty()) {
            final ProductoPresentacion pp = this.product.getListaPrecioVenta().get(0);
            final float presentacionDivisible;
            float ganancia;
            // A non-positive presentation quantity is treated as 1, which avoids dividing by zero.
            presentacionDivisible = pp.getCantidad() > 0 ? pp.getCantidad() : 1;
            // Profit is the per-unit sale price minus the unit cost, times the purchase quantity;
            // e.g. 120 for 12 units is 10 each, minus cost 8, times quantity 6 gives 12.
            ganancia = ((pp.getPrecioVenta() / presentacionDivisible) - product.getPrecioCompra()) * pc.getCantidad();

            profitValue.setText(AppUtils.formatMoney(ganancia));
            profitCaption.setText("GANANCIA [" + pc.getTipo() + "] : ");
        } else {
            // With no sale prices the profit shows zero and the caption keeps its previous text.
            profitValue.setText(AppUtils.formatMoney(0.0F));
        }
    }

    /**
     * Requires loadProduct first, since the title reads the product's purchase price; blocks until
     * the user picks an option or closes the dialog.
     */
    public final void showCostDialog(ProductCostDialog parent) {
        boolean success;
        final Object[] options;
        final ImageIcon icon;
        options = new Object[2];
        // Each option is an HTML label whose image comes from a classpath resource URL, so the
        // buttons show an icon beside the accept or cancel text; JOptionPane returns the index of
        // the one clicked.
        options[0] = "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr>"
                + "<td valign=\"middle\"><img src=\"" + ProductCostDialog.class.getResource("/i/ok_25x25.png") + "\"></td>"
                + "<td valign=\"middle\">" + "&nbsp;" + (AppStrings.ACCEPT_LABEL) + "</td>"
                + "</tr></table></html>";
        options[1] = "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr>"
                + "<td valign=\"middle\"><img src=\"" + ProductCostDialog.class.getResource("/i/cancel_red_25x25.png") + "\"></td>"
                + "<td valign=\"middle\">" + "&nbsp;" + (AppStrings.CANCEL_LABEL) + "</td>"
                + "</tr></table></html>";
        icon = AppUtils.getIcon("entrada_50x50.png");
        selectedOption = showOptionDialog(
                parent, contentPanel,
                AppStrings.UPDATE_LABEL + " PRECIOS > COSTO ACTUAL " + AppUtils.formatMoney(product.getPrecioCompra()),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon, options, null
        );
        // Form validity is read after the dialog closes, whichever option was chosen.
        success = purchasePricePanel.isFormValid();

        // showOptionDialog returns -1 (CLOSED_OPTION) when the window is closed; mapping it to 1
        // leaves callers with only 0 or 1 to check.
        if (selectedOption == 1 || selectedOption == -1) { //CANCEL O CRUZ
            selectedOption = 1;
        } else if (selectedOption == 0 && success) {
            selectedOption = 0;
        }
    }

    /**
     * Only valid on dialogs built with enableVariants true; otherwise variantsCheck is null.
     */
    public final boolean isVariantsSelected() {
        return variantsCheck.isSelected();
    }

    public final int getSelectedOption() {
        return (this.selectedOption);
    }

    /**
     * Values come straight from the panels, so they reflect whatever was entered before the dialog
     * closed.
     */
    public final ArrayList<PrecioCompra> getPurchasePrices() {
        return purchasePricePanel.getProducts();
    }

    public final ArrayList<ProductoPresentacion> getSalePrices() {
        return salePricePanel.getItems();
    }

    public final float getSelectedCost() {
        // The average cost is returned only when its checkbox is ticked; otherwise the cost that
        // purchasePricePanel reports as selected is returned.
        if (averageCostCheck.isSelected()) {
            return this.purchasePricePanel.getAverageCost();
        }
        return this.purchasePricePanel.getSelectedCost();
    }
}
