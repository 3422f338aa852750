package telrotia;

import api.AppStrings;
import api.AppUtils;
import modelo.producto.ProductoPresentacion;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Asks for a discount on one presentation, as a percentage or as an exact amount of money. The
 * discount may not exceed the given maximum percentage (the margin). {@link #getDiscountRate()}
 * gives the discount as a fraction of the price, or -1 when cancelled.
 */
public final class DiscountDialog {

    private final ProductoPresentacion presentation;
    private final String title;
    private final String iconFile;
    private final int maxPercent;
    private final NumericTextField valueField;
    private final JRadioButton percentButton = new JRadioButton("PORCENTAJE (%)", true);
    private final JRadioButton amountButton = new JRadioButton("MONTO ($)");

    /**
     * -1 means no discount accepted, either not yet or cancelled.
     */
    private float rate = -1f;
    private float amount;

    public DiscountDialog(ProductoPresentacion presentation, String title, String placeholder, String iconFile, int maxPercent) {
        this.presentation = presentation;
        this.title = title;
        this.iconFile = iconFile;
        this.maxPercent = maxPercent;
        this.valueField = new NumericTextField(6, placeholder);
        // The group makes the two modes exclusive; percentage starts selected.
        ButtonGroup group = new ButtonGroup();
        group.add(percentButton);
        group.add(amountButton);
    }

    /** Shows the dialog until a valid discount is accepted or the dialog is cancelled or closed. */
    public void showDialog(Component parent) {
        // The panel is built once, outside the loop, so the typed value and the chosen mode
        // survive each retry.
        JPanel panel = new JPanel(new GridLayout(3, 1, 4, 4));
        JPanel modes = new JPanel(new GridLayout(1, 2));
        modes.add(percentButton);
        modes.add(amountButton);
        panel.add(new JLabel(title));
        panel.add(modes);
        panel.add(valueField);
        while (true) {
            int option = JOptionPane.showOptionDialog(parent, panel, "DESCUENTO", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, AppUtils.loadIcon(iconFile), OptionDialog.acceptCancelOptions(), valueField);
            // Cancel or close (-1) resets the rate to -1, even after an earlier accepted discount.
            if (option != 0) {
                rate = -1f;
                return;
            }
            if (accept(valueField.getText(), amountButton.isSelected())) {
                return;
            }
            AppUtils.showMessage(AppStrings.INVALID_LABEL, "EL DESCUENTO DEBE IR DE 0 A " + maxPercent + "%", 3);
        }
    }

    /**
     * Takes the typed value as a percentage or, when exactAmount, as money off the presentation
     * price. Returns false, leaving the rate unchanged, for a value that is not a number, is
     * negative or exceeds the maximum percentage.
     */
    boolean accept(String text, boolean exactAmount) {
        float value;
        try {
            value = Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        float price = presentation.getPrecioVenta();
        // Percentage 25 gives 0.25; an amount of 15 off a price of 60 also gives 0.25. A price of
        // zero or less gives -1, which is rejected below.
        float newRate = exactAmount ? (price > 0f ? value / price : -1f) : value / 100f;
        // With maxPercent 30, a rate of 0.25 (25 %) passes and 0.35 (35 %) fails.
        if (value < 0f || newRate < 0f || newRate * 100f > maxPercent) {
            return false;
        }
        this.rate = newRate;
        // The amount is always money: in percentage mode 20 % of a price of 50 stores 10.
        this.amount = exactAmount ? value : price * newRate;
        return true;
    }

    public float getDiscountRate() {
        return rate;
    }

    public boolean isExactAmount() {
        // Reads the radio button now, not the mode used when the value was accepted.
        return amountButton.isSelected();
    }

    public float getAmount() {
        return amount;
    }
}
