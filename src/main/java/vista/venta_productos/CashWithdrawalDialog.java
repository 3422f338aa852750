/*
 * Collects a cash withdrawal (amount, reason, comment and receipt type) in a JOptionPane form and
 * records it against the cash register. showCashWithdrawalDialog shows the form again until the
 * user cancels, closes it, or accepts with a complete form. An accepted complete form inserts a
 * CajaMovimiento holding the old and new balance, then lowers the register's saved balance by the
 * amount. Pressing Enter moves focus from amount to reason, comment and receipt, but only once the
 * fields so far pass their checks.
 */
package vista.venta_productos;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;

import telrotia.GenericComboBox;
import telrotia.IconLabel;
import telrotia.NumericTextField;
import telrotia.RestrictedTextField;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import modelo.caja.Caja;
import modelo.caja.CajaMovimiento;
import modelo.cliente.Employee;

public class CashWithdrawalDialog extends JOptionPane {

    private final String title = "SALIDA DE EFECTIVO";
    /**
     * Button index returned by the last showOptionDialog call: 0 for the accept option, 1 for
     * cancel, CLOSED_OPTION when the window is closed.
     */
    private int result;
    private JPanel panel;
    private IconLabel cantidadLabel;
    private IconLabel descripcionLabel;
    private IconLabel comentarioLabel;
    private IconLabel comprobanteLabel;
    private NumericTextField cantidadField;
    private RestrictedTextField comentarioField;
    private GenericComboBox descripcionComboBox;
    private GenericComboBox comprobante;
    /**
     * Employee whose id is stored on each recorded movement.
     */
    private final Employee session;

    public CashWithdrawalDialog(Employee employee) {
        super();
        session = employee;
        // Four rows of label plus input, in the same order the Enter-key chain walks them.
        panel = new JPanel(new GridLayout(4, 2));
        cantidadLabel = new IconLabel("Cantidad:");
        descripcionLabel = new IconLabel("Descripcion:");
        comentarioLabel = new IconLabel("Comentario:");
        comprobanteLabel = new IconLabel("Comprobante:");

        cantidadField = new NumericTextField(5, "");
        descripcionComboBox = new GenericComboBox();
        comentarioField = new RestrictedTextField("", 15, 35, "");
        comprobante = new GenericComboBox();

        panel.add(cantidadLabel);
        panel.add(cantidadField);
        panel.add(descripcionLabel);
        panel.add(descripcionComboBox);
        panel.add(comentarioLabel);
        panel.add(comentarioField);
        panel.add(comprobanteLabel);
        panel.add(comprobante);

        cantidadField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\n' && !cantidadField.getText().isEmpty()) {
                    focusType();
                }
            }
        });

        descripcionComboBox.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\n' && isAmountAndTypeFilled()) {
                    focusComment();
                }
            }
        });

        comentarioField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // The comment must be non-empty for Enter to move on, though isFormComplete does
                // not require it.
                if (e.getKeyChar() == '\n' && isAmountAndTypeFilled() && !comentarioField.getText().isEmpty()) {
                    focusReceipt();
                }
            }
        });

        comprobante.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\n' && !comprobante.getSelectedItem().toString().isEmpty()) {
                    AppUtils.pressKey(9, 1);
                }
            }
        });

        this.descripcionComboBox.addItem("PAGO A " + AppStrings.SUPPLIER_LABEL);
        this.descripcionComboBox.addItem("GASTO");
        this.descripcionComboBox.addItem("RETIRO DE EFECTIVO");
        this.descripcionComboBox.addItem("OTROS");
        this.comprobante.addItem(AppStrings.NONE_LABEL);
        this.comprobante.addItem("TICKET");
        this.comprobante.addItem("NOTA DE VENTA");
        this.comprobante.addItem("NOTA DE REMISI\u00d3N");
        this.comprobante.addItem("FACTURA");
        this.comprobante.addItem("OTROS");
    }

    public final void showCashWithdrawalDialog(Component c) {
        // With a custom options array showOptionDialog returns the chosen index, so accept maps to
        // YES_OPTION (0) and cancel to NO_OPTION (1).
        Object[] options = {
            "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr><td valign=\"middle\"><img src=\""
            + CashWithdrawalDialog.class.getResource("/i/ok_25x25.png") + "\"></td><td valign=\"middle\">&nbsp;" + AppStrings.ACCEPT_LABEL + "</td></tr></table></html>",
            "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr><td valign=\"middle\"><img src=\""
            + CashWithdrawalDialog.class.getResource("/i/cancel_red_25x25.png") + "\"></td><td valign=\"middle\">&nbsp;" + AppStrings.CANCEL_LABEL + "</td></tr></table></html>"};

        // Checked before the first display, so a form already complete when this is called skips
        // the dialog entirely.
        boolean formComplete = isFormComplete();
        ImageIcon icon = AppUtils.loadIcon("salida_50x50.png");

        while (true) {

            // After an accepted and recorded withdrawal the form is still complete, so this check
            // ends the loop on the next pass. An accept with an incomplete form reopens the dialog
            // with the entered values kept.
            if (formComplete) {
                break;
            }

            result = showOptionDialog(c, panel, title,
                    JOptionPane.OK_CANCEL_OPTION, QUESTION_MESSAGE,
                    icon, options, cantidadField);
            formComplete = isFormComplete();

            if (result == JOptionPane.NO_OPTION || result == JOptionPane.CLOSED_OPTION) {
                break;
            }

            if (result == JOptionPane.YES_OPTION && formComplete) {

                // The register id comes from AppSetting.getCajaCount(). The new balance is the old
                // one minus the amount, e.g. 500.00 − 120.00 = 380.00, and both figures go into
                // the movement.
                int cajaID = AppSetting.getCajaCount();
                Caja caja = new Caja(cajaID);
                float saldoAnterior = caja.getSaldo();
                // formComplete is true here only if isValidNumber accepted the field and its value
                // is above zero.
                float amount = Float.parseFloat(cantidadField.getText());
                float saldoNuevo = saldoAnterior - amount;

                CajaMovimiento movimientoCaja = new CajaMovimiento(caja.getId(), session.getId(), AppUtils.getCurrentDate(), saldoAnterior,
                        title, amount, descripcionComboBox.getSelectedItem().toString(),
                        saldoNuevo, comentarioField.getText(), comprobante.getSelectedItem().toString());
                // The movement is inserted before the register balance is changed and saved.
                movimientoCaja.insert();
                caja.setSaldo(saldoNuevo);
                caja.update();

            }
        }

        // Runs however the loop ended: cancel, close or a recorded withdrawal.
        AppUtils.handleAction(67);
    }

    // Helper method to focus the type combo box
    private void focusType() {
        descripcionComboBox.requestFocus();
    }

    // Helper method to focus the comment field
    private void focusComment() {
        comentarioField.requestFocus();
    }

    // Helper method to focus the receipt combo box
    private void focusReceipt() {
        comprobante.requestFocus();
    }

    /**
     * Blank, "0" or negative amounts fail, and the reason selection must have non-empty text.
     */
    private boolean isAmountAndTypeFilled() {
        return (cantidadField instanceof NumericTextField
                ? cantidadField.isValidNumber()
                && cantidadField.getValue(0f) > 0f
                : !cantidadField.getText().trim().isEmpty())
                && !descripcionComboBox.getSelectedItem().toString().isEmpty();
    }

    /**
     * Complete means amount and reason pass and the receipt selection text is non-empty; the
     * comment is not checked.
     */
    private boolean isFormComplete() {

        boolean result = isAmountAndTypeFilled();

        if (result) {
            return !comprobante.getSelectedItem().toString().isEmpty();
        }

        return result;
    }

}
