/*
 * Records a cash deposit into the register. A small form collects a positive amount, a concept and
 * a comment, and showEntryDialog repeats a JOptionPane until the user cancels or accepts valid
 * input. On acceptance it reads the balance of the register chosen by AppSetting.getCajaCount(),
 * inserts a CajaMovimiento holding the old and new balances, saves the new balance, and can print
 * a ticket. Enter-key listeners move focus from the amount to the concept and then to the comment,
 * and each step needs usable input in its field.
 */
package vista.venta_productos;

import api.AppStrings;
import api.AppSetting;
import api.AppUtils;
import api.printing.TicketPrintService;

import telrotia.NumericTextField;
import telrotia.RestrictedTextField;
import telrotia.GenericComboBox;
import telrotia.IconLabel;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import modelo.caja.Caja;
import modelo.caja.CajaMovimiento;
import modelo.cliente.Employee;

public class CashEntryDialog extends JOptionPane {

    /**
     * Serves both as the dialog title and as the movement type text stored with each
     * CajaMovimiento.
     */
    private final String title;
    private JPanel panel;
    private IconLabel quantityLabel;
    private IconLabel descriptionLabel;
    private IconLabel commentLabel;
    private NumericTextField amountField;
    private RestrictedTextField commentField;
    private GenericComboBox conceptCombo;

    /**
     * Employee whose id is stored on the movement and passed to the ticket printer.
     */
    private final Employee session;
    private JCheckBox confirmCheckBox;

    public CashEntryDialog(Employee employee) {
        this.title = "ENTRADA DE EFECTIVO";
        this.session = employee;
        // Seven components fill the four label/field rows, so the print checkbox sits alone in the
        // left cell of the last row.
        this.panel = new JPanel(new GridLayout(4, 2));

        this.quantityLabel = new IconLabel("Cantidad:");
        this.descriptionLabel = new IconLabel("Descripcion:");
        this.commentLabel = new IconLabel("Comentario:");

        this.amountField = new NumericTextField(5, "");
        this.conceptCombo = new GenericComboBox();
        this.commentField = new RestrictedTextField("", 15, 50, "");
        this.confirmCheckBox = new JCheckBox(AppStrings.PRINT_LABEL);

        this.panel.add(quantityLabel);
        this.panel.add(amountField);
        this.panel.add(descriptionLabel);
        this.panel.add(conceptCombo);
        this.panel.add(commentLabel);
        this.panel.add(commentField);
        this.panel.add(confirmCheckBox);

        // Alias that lets the anonymous listeners below reach this instance's private fields and
        // validation.
        final CashEntryDialog dial = this;
        // Manejador de eventos
        this.amountField.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent ke) {
                if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (!dial.amountField.getText().isEmpty()) {
                        focusConcept();
                    }
                }
            }
        });
        // Manejador de eventos
        dial.conceptCombo.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent ke) {
                if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
                    // Focus only moves on once the whole form validates, so Enter on the combo
                    // does nothing while the amount is blank, zero or negative.
                    if (dial.isValidAmount()) {
                        focusComment();
                    }
                }
            }
        });
        this.commentField.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent ke) {
                if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (!dial.commentField.getText().isEmpty()) {
                        // Once a comment has been typed, this calls AppUtils.pressKey with a Tab
                        // key instead of naming the next component.
                        AppUtils.pressKey(KeyEvent.VK_TAB, 1);
                    }
                }
            }
        });
        // The first item becomes the default selection, so the concept does not start empty.
        conceptCombo.addItem("PARA PAGO A " + AppStrings.SUPPLIER_LABEL);
        conceptCombo.addItem("OTROS");
    }

    public final void showEntryDialog(Component parentComponent) {
        // HTML button labels with embedded icons. showOptionDialog returns the index of the chosen
        // entry, so Accept comes back as 0 (YES_OPTION) and Cancel as 1 (NO_OPTION).
        Object[] options = new Object[] {
                "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr>" +
                        "<td valign=\"middle\"><img src=\""
                        + CashEntryDialog.class.getResource("/i/ok_25x25.png")
                        + "\"></td>" +
                        "<td valign=\"middle\">&nbsp;" + AppStrings.ACCEPT_LABEL + "</td>" +
                        "</tr></table></html>",
                "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr>" +
                        "<td valign=\"middle\"><img src=\""
                        + CashEntryDialog.class.getResource("/i/cancel_red_25x25.png")
                        + "\"></td>" +
                        "<td valign=\"middle\">&nbsp;" + AppStrings.CANCEL_LABEL + "</td>" +
                        "</tr></table></html>"
        };

        boolean canExit = isValidAmount();
        ImageIcon icon = AppUtils.loadIcon("entrada_50x50.png");
        // Each pass shows the dialog again with the field values left as the user last set them.
        while (!canExit) {
            int option = JOptionPane.showOptionDialog(parentComponent,
                    this.panel, this.title, JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, icon, options,
                    this.amountField);

            canExit = isValidAmount();
            // Cancel or the window's close button ends the loop without recording anything, even
            // when the amount is valid.
            if (option == JOptionPane.NO_OPTION || option == JOptionPane.CLOSED_OPTION) {
                break;
            } else if (option == JOptionPane.YES_OPTION && canExit) {
                // Reached only for Accept with valid input. An Accept with invalid input skips
                // this branch, and the loop shows the dialog again.
                int id = AppSetting.getCajaCount();
                Caja cash = new Caja(id);
                // Obtenemos el saldo actual de la caja
                float balance = cash.getSaldo();
                // Obtenemos el valor ingresado
                float amount = Float.parseFloat(amountField.getText());
                // Example: a balance of 100.0 plus an amount of 25.5 gives 125.5, which is stored
                // as the movement's closing balance and as the register's new saldo.
                float balan = balance + amount;
                CajaMovimiento mov = new CajaMovimiento(
                        cash.getId(),
                        session.getId(), AppUtils.currentDateTime(),
                        balance,
                        this.title, amount,
                        conceptCombo.getSelectedItem().toString(), balan,
                        commentField.getText(), AppStrings.NONE_LABEL);

                // The movement is inserted first, and then the register's balance is updated, both
                // with the figures computed above.
                mov.insert();
                cash.setSaldo(balan);
                cash.update();
                if (confirmCheckBox.isSelected()) {
                    // The amount is parsed again from the same field text, so the ticket shows the
                    // value that was recorded.
                    TicketPrintService.getInstance().printValue(session,
                            conceptCombo.getSelectedItem().toString(),
                            Float.parseFloat(amountField.getText()),
                            commentField.getText());
                }
            }
        }
    }

    private void focusConcept() {
        conceptCombo.requestFocus();
    }

    private void focusComment() {
        commentField.requestFocus();
    }

    /**
     * Valid means the amount field holds a number above zero, read through getValue with 0.0f as
     * the fallback, and the selected concept's text is not empty. Example: "0" or "abc" fail,
     * while "12.5" with OTROS passes.
     */
    private boolean isValidAmount() {
        NumericTextField nf;
        boolean flag = false;
        if (amountField instanceof NumericTextField) {
            nf = amountField;
            if (nf.isValidNumber()) {
                if (nf.getValue(0.0f) > 0.0f)
                    flag = true;
                else
                    flag = false;
            } else {
                flag = false;
            }
        } else {
            flag = !amountField.getText().trim().isEmpty();
        }
        // Validación de concepto vacio
        if (flag && !conceptCombo.getSelectedItem().toString().isEmpty())
            flag = true;
        else
            flag = false;

        return flag;
    }
}
