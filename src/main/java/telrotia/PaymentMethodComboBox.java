/*
 * Combo box of fixed payment-method labels whose cells show a 25x25 icon beside the text. The
 * constructor adds the labels in display order and installs PaymentIconRenderer. The renderer
 * looks up each cell's text in a map that is filled once, when the renderer is built.
 */
package telrotia;

import api.AppUtils;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * JComboBoxSeguro que muestra los métodos de pago especificados con íconos
 * personalizados.
 */
public final class PaymentMethodComboBox extends JComboBoxSeguro {

    // Nombre por defecto del componente
    @Override
    protected final String defaultComponentName() {
        return "forma de pago";
    }

    public PaymentMethodComboBox() {
        super();
        // Item text doubles as the icon lookup key, so a label changed here needs the same change
        // in the renderer's map, accents included.
        this.addItem("EFECTIVO");
        this.addItem("TRANSFERENCIA ELECTRÓNICA");
        this.addItem("TARJETA DE DÉBITO");
        this.addItem("TARJETA DE CRÉDITO");
        this.addItem("DIMO");
        this.addItem("CODI");
        this.addItem("PAGO MIXTO");
        this.setRenderer(new PaymentIconRenderer());
    }

    /**
     * Inner class, so each renderer is tied to the combo box that created it.
     */
    public final class PaymentIconRenderer extends DefaultListCellRenderer {

        private Map<String, ImageIcon> icons;
        private Color highlightColor;
        private PaymentMethodComboBox owner;

        public PaymentIconRenderer() {
            super();
            this.owner = PaymentMethodComboBox.this;
            this.icons = new HashMap<>();

            // Color sutil de fondo
            this.highlightColor = new Color(0, 100, 255, 15); // Azul con transparencia

            // Configurar íconos para cada método de pago
            int w = 25;
            int h = 25;
            // Builds the file-name suffix, for example "efectivo_25x25.png"; changing w or h needs
            // matching image files.
            String imageSize = w + "x" + h;

            this.icons.put("EFECTIVO", AppUtils.getImageIcon("efectivo_" + imageSize + ".png"));
            // These two icons are looked up under an "a/" prefix, unlike the others.
            this.icons.put("CODI", AppUtils.getImageIcon("a/" + "qr_" + imageSize + ".png"));
            this.icons.put("DIMO", AppUtils.getImageIcon("a/" + "dimo_" + imageSize + ".png"));
            // Several keys share one image, and some keys are labels that this combo box does not
            // add itself.
            this.icons.put("TARJETA DE CRÉDITO/DÉBITO", AppUtils.getImageIcon("credit_card_" + imageSize + ".png"));
            this.icons.put("TARJETA DE CRÉDITO", AppUtils.getImageIcon("credit_card_" + imageSize + ".png"));
            this.icons.put("TARJETA DE DÉBITO", AppUtils.getImageIcon("credit_card_" + imageSize + ".png"));
            this.icons.put("TRANSFERENCIA", AppUtils.getImageIcon("transfer_payment_" + imageSize + ".png"));
            this.icons.put("TRANSFERENCIA ELECTRÓNICA", AppUtils.getImageIcon("transfer_payment_" + imageSize + ".png"));
            this.icons.put("PAGO MIXTO", AppUtils.getImageIcon("transfer_payment_" + imageSize + ".png"));
            this.icons.put("DOLARES", AppUtils.getImageIcon("efectivo_" + imageSize + ".png"));
        }

        @Override
        public final Component getListCellRendererComponent(
                JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            // The superclass sets the text and colours for the selection state and clears any
            // icon; the icon for this value is set afterwards.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // Asignar ícono según el valor
            String paymentMethod = value.toString();
            // Text without a map entry gets a null icon, so a reused renderer does not keep the
            // previous cell's icon.
            setIcon(icons.get(paymentMethod));

            return this;

        }
    }
}
