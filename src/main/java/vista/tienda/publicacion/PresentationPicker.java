/*
 * Dialog that lets the user pick one of a product's sale presentations, showing its quantity and
 * price read-only. The combo is filled from the product's price list. Selecting an item looks it
 * up through buscarPrecioVenta and refreshes the fields and the dialog icon. askPresentation
 * builds the form and returns the chosen option, after which getSelectedPresentation gives the
 * selection.
 */
package vista.tienda.publicacion;

import api.AppFonts;
import api.AppStrings;
import api.AppUtils;

import telrotia.DigitField;
import telrotia.NumericTextField;
import telrotia.ImageTextOverlay;
import telrotia.IconLabel;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

public final class PresentationPicker extends JOptionPane implements ActionListener {

    /**
     * The list the product returns; the combo is filled from it once, in init.
     */
    private ArrayList<ProductoPresentacion> presentations;
    private IconLabel presentationLabel, quantityLabel, priceLabel;
    private JComboBox<ProductoPresentacion> presentationCombo;
    private DigitField quantityField;
    private NumericTextField priceField;
    private ImageIcon productIcon;
    private Producto product;
    private final JPanel panel;

    public PresentationPicker(Producto p) {
        product  = p;
        panel = new JPanel(new GridLayout(3, 2, 5, 5));
        init();
    }

    private void init() {
        presentations           = product.getListaPrecioVenta();

        presentationLabel       = new IconLabel("PRESENTACIÓN : ");
        presentationCombo       = new JComboBox<>();
        presentationCombo.setFont(AppFonts.getFont());
        quantityLabel           = new IconLabel("CANTIDAD/PRESENTACIÓN : ");
        quantityField           = new DigitField(10, 3);
        quantityField.setText("1");
        quantityField.setEditable(false);
        priceLabel              = new IconLabel("PRECIO DE VENTA : ");
        priceField              = new NumericTextField(10,"");
        priceField.setEditable(false);

        clearAndRepopulateCombo();
        quantityField.setText("1");

        // Enter on the combo moves focus to the quantity field.
        presentationCombo.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\n') focusQuantity();
            }
        });

        quantityField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Enter with a non-empty quantity simulates Tab presses to move focus onward.
                if (e.getKeyChar() == '\n' && !quantityField.getText().isEmpty())
                    AppUtils.simulateKeyPress(KeyEvent.VK_TAB, 2);
            }
        });

        quantityField.addFocusListener(new FocusListener() {
            @Override public void focusLost(FocusEvent e)   {}
            @Override public void focusGained(FocusEvent e) { quantityField.selectAll(); }
        });

        // Attached after the combo is filled, so the fill itself does not reach actionPerformed;
        // askPresentation shows the first selection explicitly.
        presentationCombo.addActionListener(this);
    }

    private void showPresentation(String pres) {
        // Looks the presentation up by name. The icon is rebuilt at 150 pixels with the barcode
        // drawn over it, and askPresentation reads it when opening the dialog.
        ProductoPresentacion pp = product.buscarPrecioVenta(pres);
        quantityField.setText("" + pp.getCantidad());
        priceField.setText(AppUtils.formatCurrency(pp.getPrecioVenta()));
        ImageIcon icon   = AppUtils.getProductIcon(product, 150);
        ImageTextOverlay overlay = new ImageTextOverlay(150,150);
        productIcon      = new ImageIcon(overlay.overlayText(icon.getImage(), product.getCodigoBarras()));
    }

    /**
     * Adds the six components to the 3x2 panel and opens a modal option dialog titled with the
     * given product's description. The result is an index into the options array, so 0 (ACCEPT,
     * equal to OK_OPTION) means accept, 1 means cancel, and closing the window gives
     * CLOSED_OPTION.
     */
    public int askPresentation(Component composite, Producto product) {
        String[] options = {AppStrings.ACCEPT_LABEL, AppStrings.CANCEL_LABEL};
        showPresentation(((ProductoPresentacion) presentationCombo.getSelectedItem()).getTipo());
        panel.add(presentationLabel);
        panel.add(presentationCombo);
        panel.add(quantityLabel);
        panel.add(quantityField);
        panel.add(priceLabel);
        panel.add(priceField);
        return JOptionPane.showOptionDialog(
                composite, panel, product.getDescripcion(),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, productIcon, options, null);
    }

    public ProductoPresentacion getSelectedPresentation() {
        return (ProductoPresentacion) presentationCombo.getSelectedItem();
    }

    private void focusQuantity() { quantityField.requestFocus(); }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Passes the item's toString as the lookup name, while askPresentation passes getTipo.
        if (e.getSource() == presentationCombo)
            showPresentation(presentationCombo.getSelectedItem().toString());
    }

    /**
     * Empties the combo first so a repeated fill does not duplicate presentations.
     */
    private void clearAndRepopulateCombo() {
        presentationCombo.removeAllItems();
        presentations.forEach(presentationCombo::addItem);
    }
}
