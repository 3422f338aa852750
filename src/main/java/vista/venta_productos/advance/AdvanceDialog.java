/*
 * Collects a customer advance or debit through an option dialog and, once it is accepted with a
 * valid amount, records it. The customer's balance and the current cash register's balance both
 * move by the amount, and an advance record and a cash movement are stored. showDialog loops and
 * shows the form again until it is cancelled, closed or accepted with valid input. isFormValid and
 * isAmountValid decide whether an accept counts, and updateBalance copies the selected customer's
 * balance into the read-only field. The employee passed in is stamped on both the movement and the
 * advance.
 */
package vista.venta_productos.advance;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.printing.TicketPrintService;

import telrotia.ClientComboBox;
import telrotia.GenericComboBox;
import telrotia.IconLabel;
import telrotia.NumericTextField;
import telrotia.RestrictedTextField;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import modelo.EntidadBase;
import modelo.caja.Caja;
import modelo.caja.CajaMovimiento;
import modelo.anticipo.Anticipo;
import modelo.cliente.Cliente;
import modelo.cliente.Employee;

import vista.venta_productos.CashEntryDialog;

public class AdvanceDialog extends JOptionPane implements ActionListener {

    private JPanel panel;
    private ClientComboBox balanceButton;
    private GenericComboBox typeCombo;
    private String title;
    private IconLabel balanceLabel;
    private IconLabel currentBalanceLabel;
    private IconLabel movementLabel;
    private IconLabel amountLabel;
    private IconLabel commentLabel;
    private NumericTextField balanceField;
    private NumericTextField amountField;
    private RestrictedTextField commentField;

    private JCheckBox printCheckBox;

    private final Employee employee;

    public AdvanceDialog(Employee employee) {
        this.employee = employee;
        title = "ANTICIPO DE CLIENTE";
        // Six rows of two cells hold the eleven components added below, so the last cell stays
        // empty.
        panel = new JPanel(new GridLayout(6, 2));
        balanceButton = new ClientComboBox(false);
        typeCombo = new GenericComboBox();
        typeCombo.addItem("SALDO A FAVOR");
        typeCombo.addItem("SALDO EN CONTRA");
        balanceLabel = new IconLabel(AppStrings.CUSTOMER_LABEL + " : ", "");
        currentBalanceLabel = new IconLabel("SALDO ACTUAL : ", "");
        movementLabel = new IconLabel("MOVIMIENTO : ", "");
        amountLabel = new IconLabel("MONTO : ", "");

        balanceField = new NumericTextField(4, "");
        balanceField.setEditable(false);
        amountField = new NumericTextField(4, "");
        commentLabel = new IconLabel("COMENTARIO: ", "");
        commentField = new RestrictedTextField(
                "", 15, 50, ""
        );

        printCheckBox = new JCheckBox(AppStrings.PRINT_LABEL + " COMPROBANTE");

        Properties properties = AppUtils.getSaleProperties();
        // The print option defaults to the sale setting IMPRIMIR_PROCESAR_COMPRA, read with
        // Boolean.parseBoolean, so any value other than "true" (in any letter case) leaves the box
        // unchecked.
        printCheckBox.setSelected(Boolean.parseBoolean(properties.get("IMPRIMIR_PROCESAR_COMPRA").toString()));
        
        panel.add(balanceLabel);
        panel.add(balanceButton);
        panel.add(currentBalanceLabel);
        panel.add(balanceField);
        panel.add(movementLabel);
        panel.add(typeCombo);
        panel.add(amountLabel);
        panel.add(amountField);
        panel.add(commentLabel);
        panel.add(commentField);
        panel.add(printCheckBox);
        
        // Choosing a customer refreshes the shown balance, and pressing Enter in the amount moves
        // focus to the comment.
        balanceButton.addActionListener(this);
        amountField.addActionListener(this);
    }

    public final void showDialog(AdvancePanel parent) {
        Object[] options = {"<html>"
            + "<table cellspacing=\"0\" cellpadding=\"0\"><tr><td valign=\"middle\"><img src=\""
            + AdvanceDialog.class.getResource("/i/ok_25x25.png")
            + "\"></td><td valign=\"middle\">&nbsp;" + AppStrings.ACCEPT_LABEL + "</td></tr></table>"
            + "</html>",
            "<html>"
            + "<table cellspacing=\"0\" cellpadding=\"0\"><tr><td valign=\"middle\"><img src=\""
            + AdvanceDialog.class.getResource("/i/cancel_red_25x25.png")
            + "\"></td><td valign=\"middle\">&nbsp;" + AppStrings.CANCEL_LABEL + "</td></tr></table>"
            + "</html>"};

        // The amount field starts empty, so the form is invalid and the loop runs at least once.
        // It ends on cancel or close, or after an accepted valid entry is recorded, because valid
        // is then true.
        boolean valid = isFormValid();
        int option;
        while (!valid) {
            // Refreshing before each showing makes a reshown form reflect the currently selected
            // customer.
            updateBalance();
            option = CashEntryDialog.showOptionDialog(parent, panel,
                    title,
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    AppUtils.loadIcon("saldo_cliente_50x50.png"),
                    options, null);

            valid = isFormValid();
            // With the two custom options, the accept button's index 0 equals YES_OPTION and
            // cancel's index 1 equals NO_OPTION. An accept with an invalid form matches neither
            // branch, so the loop shows the form again.
            if (option == JOptionPane.NO_OPTION || option == JOptionPane.CLOSED_OPTION) {
                break;
            }
            if (option == JOptionPane.YES_OPTION && valid) {
                String type = "SALDO A FAVOR";
                if (typeCombo.getSelectedItem().toString().equals("SALDO EN CONTRA")) {
                    title = "ANTICIPO DE CLIENTE";
                    type = "SALDO EN CONTRA";
                }
                float newBalance = 0f, newCashBalance = 0f;
                String balanceType = "";
                Cliente cliente = balanceButton.getCliente();
                // The register is loaded by the id returned from the register count setting.
                int id = AppSetting.getCajaCount();
                final Caja caja = new Caja(id);
                // The text has already passed isFormValid's checks by this point.
                float adelanto = Float.parseFloat(amountField.getText());

                // Worked example: with a customer balance of 100, a register balance of 500 and an
                // amount of 30, SALDO A FAVOR gives 130 and 530, and SALDO EN CONTRA gives 70 and
                // 470.
                if (typeCombo.getSelectedItem().toString().equals("SALDO A FAVOR")) {
                    newBalance = cliente.getSaldo() + adelanto;
                    newCashBalance = caja.getSaldo() + adelanto;
                    balanceType = "SALDO A FAVOR";
                } else {                                                          // es en contra
                    newBalance = cliente.getSaldo() - adelanto;
                    newCashBalance = caja.getSaldo() - adelanto;
                    balanceType = "SALDO EN CONTRA";
                }

                cliente.setSaldo(newBalance);

                String ticket = AppStrings.NONE_LABEL;
                if (printCheckBox.isSelected()) {
                    ticket = "TICKET";
                }
                // crear movimiento y actualizar caja
                EntidadBase movimiento = new CajaMovimiento(
                        caja.getId(),
                        employee.getId(),
                        AppUtils.getCurrentDate(),
                        caja.getSaldo(),
                        title,
                        adelanto,
                        AppStrings.CUSTOMER_LABEL + " #" + cliente.getId() + "/" + balanceType,
                        newCashBalance,
                        commentField.getText(),
                        ticket
                );

                Anticipo anticipo = new Anticipo(caja.getId(), employee, cliente, adelanto, commentField.getText(),
                        typeCombo.getSelectedItem().toString());
                // The advance and movement are stored first, then the customer's new balance, and
                // last the register's new balance.
                anticipo.insert();
                movimiento.insert();
                cliente.update();
                caja.setSaldo(newCashBalance);
                caja.update();

                if (printCheckBox.isSelected()) {
                    TicketPrintService.getInstance().printAmount(employee, balanceButton.getCliente(), type, Float.parseFloat(amountField.getText()), commentField.getText());
                }
            }
        }
    }

    /**
     * An accept counts only with non-empty text that the field accepts as a number, a value above
     * zero, and an amount that passes isAmountValid.
     */
    private boolean isFormValid() {
        if (amountField.getText().trim().isEmpty()) {
            return false;
        }

        if (amountField instanceof NumericTextField) {
            if (!amountField.isValidNumber()) {
                return false;
            }
        }
        NumericTextField ntf;
        // A zero or negative value, such as 0 or -5, is rejected here.
        if (!((ntf = amountField).getValue(0f) > 0)) {
            return false;
        }
        if (!this.isAmountValid()) {
            return false;
        }
        return true;
    }

    private boolean isAmountValid() {
        float amount = 0;
        if (amountField instanceof NumericTextField) {
            amount = amountField.getValue(0f);
        }
        if (amount <= 0) {
            return false;
        }
        // A debit may not exceed the selected customer's current balance: with a balance of 40, an
        // amount of 40 passes and 40.5 fails.
        if (typeCombo.getSelectedItem().toString().equals("SALDO EN CONTRA")) {
            if (!(amount <= balanceButton.getCliente().getSaldo())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == balanceButton) {
            updateBalance();
        }
        if (ae.getSource() == amountField) {
            commentField.requestFocus();
        }
    }

    /**
     * Called before each showing and whenever a customer is chosen.
     */
    private void updateBalance() {
        balanceField.setText(AppUtils.formatAmount(balanceButton.getCliente().getSaldo()));
    }
}
