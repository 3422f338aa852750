/*
 * Collects a payment against a fixed total inside a modal option dialog. The user picks a method
 * in the combo box, types an amount, and key handlers on the amount field keep the change label
 * current. Enter and F1/F2 drive printing and the two check boxes from the keyboard. Choosing a
 * method in the combo resets the total and sets up the amount field. showPaymentDialog repeats the
 * dialog until the input is acceptable and then prints. The ticketPrintet flag is shared by the
 * Enter handler and the dialog, so the printer is sent its code at most once per panel instance.
 */
package vista.compra;

import api.AppStrings;
import api.AppUtils;

import telrotia.GridPosition;
import telrotia.IconLabel;
import telrotia.NumericTextField;
import telrotia.PaymentMethodComboBox;
import telrotia.UpperCaseTextArea;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import vista.mi_negocio.configuracion.CashDrawerDialog;

/**
 * Payment panel
 */
public class PaymentPanel extends JPanel implements ActionListener {
    // Constructor and destructor -----------------------------------------------
    /**
     * Panel for capture payment method data
     */
    public PaymentPanel(float total, String comment) {
        // total is what every amount check compares against; initialTotal keeps the constructor
        // value so that a method change can restore it.
        this.total = total;
        this.initialComment = comment;
        this.change = 0;
        this.initialTotal = total;
        // Settings are read once here; printTicket later needs the CONFIG, PRINTER and CODE keys
        // to be present.
        this.config = AppUtils.getDrawerSettings();
        /* Laoyout components */
        this.amountPanel = new JPanel();
        this.paymentRowPanel    = new JPanel();
        this.commentPanel   = new JPanel(new BorderLayout());
        this.buttonPanel    = new JPanel(new FlowLayout());
        this.formPanel      = new JPanel(new GridBagLayout());
        this.statusLabel    = new IconLabel("Pendiente", 50);
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.totalLabel     = new IconLabel(AppUtils.formatMoney(total), 45);
        totalLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.paymentLabel   = new IconLabel("Forma de pago : ");
        this.paymentCombo   = new PaymentMethodComboBox();
        // Both card entries are dropped from the combo, so the methods handled in actionPerformed
        // are the ones left to choose.
        paymentCombo.removeItem("TARJETA DE D\u00c9BITO");
        paymentCombo.removeItem("TARJETA DE CR\u00c9DITO");
        this.amountLabel    = new IconLabel("Monto abonar : ");
        this.amountField    = new NumericTextField(9, 18);
        this.changeLabel    = new IconLabel("Cambio : " + AppUtils.formatMoney(change), 35);
        this.commentArea    = new UpperCaseTextArea(4, 26, "COMENTARIO ... ");
        // The text area starts with the caller's comment, and getComment returns whatever is there
        // when the dialog closes.
        this.commentArea.setText(initialComment);
        this.creditCheckBox = new JCheckBox("PERMITIR CR\u00c9DITO");
        this.ticketCheckBox = new JCheckBox(AppStrings.PRINT_LABEL + " TICKET");
        /* Add components to subpanels */
        this.amountPanel.add(amountLabel);
        this.amountPanel.add(amountField);
        this.paymentRowPanel.add(paymentLabel);
        this.paymentRowPanel.add(paymentCombo);
        JScrollPane scroll  = new JScrollPane(commentArea);
        this.commentPanel.add(scroll, BorderLayout.CENTER);
        this.buttonPanel.add(ticketCheckBox);
        this.buttonPanel.add(creditCheckBox);
        /* Add subpanels to form panel */
        this.formPanel.add(statusLabel,     new GridPosition(0, 0));
        this.formPanel.add(totalLabel,      new GridPosition(0, 1));
        this.formPanel.add(amountPanel,     new GridPosition(0, 2));
        this.formPanel.add(changeLabel,     new GridPosition(0, 3));
        this.formPanel.add(paymentRowPanel,     new GridPosition(0, 4));
        this.formPanel.add(commentPanel,    new GridPosition(0, 5, 2, 2));
        this.formPanel.add(buttonPanel,     new GridPosition(0, 8));
        /* Add subpanels to panel */
        super.add(formPanel);
        /* Key listener for auto transaction */
        this.amountField.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(KeyEvent event) {
                // An empty field is skipped, so clearing the amount leaves the previous change on
                // the label.
                if(!amountField.getText().isEmpty()) {
                    float amount;
                    // For a total of 150, typing 200 gives change 50; typing 100 falls below the
                    // total and shows change 0.
                    if((amount = getAmount()) >= PaymentPanel.this.total) {
                        change = amount - PaymentPanel.this.total;
                        changeLabel.setText("Cambio : " + AppUtils.formatMoney(change));
                    } else {
                        change = 0;
                        changeLabel.setText("Cambio : " + AppUtils.formatMoney(change));
                    }
                }
            }
            
            @Override
            public final void keyTyped(KeyEvent event) {
                /* When press enter key */
                if(event.getKeyChar() == KeyEvent.VK_ENTER) {
                    // printTicket runs on every Enter, even with no amount, but its flag stops it
                    // from printing more than once.
                    printTicket();
                    // Focus moves to the credit box and a simulated Tab then moves it past that
                    // box. This happens only when the amount covers the total.
                    if(!amountField.getText().isEmpty() && isPaymentComplete()) {
                        /* Move focus */
                        creditCheckBox.requestFocus();
                        /* Press tab key */
                        AppUtils.pressKey(KeyEvent.VK_TAB, 1);                        
                    }
                }
            }
        });
        // The panel is the listener for all three controls, but actionPerformed acts only on combo
        // events; check box clicks do nothing there.
        this.creditCheckBox.addActionListener(this);
        this.ticketCheckBox.addActionListener(this);
        this.paymentCombo.addActionListener(this);
        /* Enable shortcuts */
        InputMap textFieldInputMap      = amountField.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap textFieldActionMap    = amountField.getActionMap();
        /* F1 key */
        KeyStroke f1 = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
        textFieldInputMap.put(f1, "F1_pressed");
        textFieldActionMap.put("F1_pressed", new AbstractAction() {            
            @Override public final void actionPerformed(ActionEvent event) {
                // F1 flips the ticket box, which isTicketRequested later reports to the caller.
                ticketCheckBox.setSelected(!ticketCheckBox.isSelected());
            }
        });
        /* F2 key */
        KeyStroke f2 = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
        textFieldInputMap.put(f2, "F2_pressed");
        textFieldActionMap.put("F2_pressed", new AbstractAction() {            
            @Override public final void actionPerformed(ActionEvent event) {
                creditCheckBox.setSelected(!creditCheckBox.isSelected());
            }
        });
    }
    // Instance variables (attributes) ------------------------------------------
    /* Layout components */
    private IconLabel                   statusLabel, totalLabel, amountLabel, paymentLabel, changeLabel;
    private PaymentMethodComboBox       paymentCombo;
    private JPanel                      amountPanel, buttonPanel, formPanel, paymentRowPanel, commentPanel;
    /* User entries */
    private NumericTextField    amountField;
    private JCheckBox           creditCheckBox, ticketCheckBox;
    private UpperCaseTextArea   commentArea;
    /* Data */
    private float total, change;
    private final float initialTotal;
    private final String initialComment;
    private java.util.Properties config;
    // Instance methods (behaviours) --------------------------------------------
    /**
     * Get selected payment method
     * @return String value with the payment method
     */
    public final String getPaymentMethod() {
        return (String) paymentCombo.getSelectedItem();
    }
    /* Print ticket flag */
    private boolean ticketPrintet = false;
    /**
     * Print ticket method
     */
    private void printTicket() {
        // The flag is set only after a send, so while the CONFIG switch is off each call checks
        // again.
        if(!ticketPrintet) {
            // Printing depends on the CONFIG character at CashDrawerDialog.purchaseIndex being
            // '1', not on the ticket check box.
            if(config.getProperty("CONFIG").charAt(CashDrawerDialog.purchaseIndex) == '1') {
                AppUtils.sendToPrinter(config.getProperty("PRINTER"), config.getProperty("CODE"));
                ticketPrintet = true;
            }
        }
    }
    /**
     * Get cash amount entered in the amount field
     * @return float value containing the amount
     */
    public final float getAmount() {
        // Every amount getter parses the current field text, so results follow the user's latest
        // typing.
        return AppUtils.parseAmount(amountField.getText());
    }
    /**
     * Check if the entered amount covers the total
     * @return true if the amount is equal or greater than the total
     */
    public final boolean isPaymentComplete() {
        if(getAmount() >= total) {
            return true;
        }
        return false;
    }
    /**
     * Get final total paid. If the amount value is higher than the total,
     * returns total value to register the movement.
     * @return float value containing the amount
     */
    public final float getAppliedAmount() {
        // This caps the recorded amount at the total; an entry of 200 on a total of 150 records
        // 150, and an entry of 120 records 120.
        return Math.min(getAmount(), total);
    }
    /**
     * Get comment about the operation
     * @return String with the comment
     */
    public final String getComment() {
        return commentArea.getText();
    }
    /**
     * Get ticket flag
     * @return true if the ticket button is selected
     */
    public final boolean isTicketRequested() {
        return ticketCheckBox.isSelected();
    }
    /**
     * Get string title
     * @return String value with the title
     */
    public static String getTitle() {
        return AppStrings.NONE_LABEL;
    }
    /* Check for comand receipt */
    @Override
    public void actionPerformed (ActionEvent event) {
        if (event.getSource() == paymentCombo) { 
            /* Check the selected item */
            if(paymentCombo.getSelectedItem().toString().equals("EFECTIVO")) {
                total = initialTotal;
                totalLabel.setText(AppUtils.formatMoney(total));
                creditCheckBox.setEnabled(true);
                amountField.setText("");
            }
            
            // Transfer-like methods restore the total and prefill the field with it, so the
            // payment counts as exactly complete with zero change.
            if(paymentCombo.getSelectedItem().toString().equals("TRANSFERENCIA") 
                    || paymentCombo.getSelectedItem().toString().equals("TRANSFERENCIA ELECTR\u00d3NICA")
                    || paymentCombo.getSelectedItem().toString().equals("CODI")
                    || paymentCombo.getSelectedItem().toString().equals("DIMO")
                    ) {
                total = initialTotal;
                totalLabel.setText(AppUtils.formatMoney(total));
                changeLabel.setText("Cambio : " + AppUtils.formatMoney(0));
                creditCheckBox.setEnabled(true);
                // The text is set from code, which fires no key event. That is why the change
                // label is zeroed directly just above.
                amountField.setText("" + total);
            }
            /* Set cursor to amount field */
            paymentCombo.getSelectedItem();
            // Focus goes back to the amount field after any method change so that typing can
            // continue.
            amountField.requestFocus();
        }
    }
    
    /**
     * Show confirm dialog
     * @param rows list of selected 
     * @return integer response
     */
    final int showPaymentDialog(Object[] rows) {
        /* Check for paid or cancelled */
        if(rows[7].toString().equals("PAGADO") || rows[7].toString().equals(AppStrings.CANCELLED_LABEL)) {
            // Column 7 of the row holds its status. A paid or cancelled row returns NO_OPTION
            // without showing the dialog, and the array must have at least eight non-null entries.
            return JOptionPane.NO_OPTION;
        }
        /* Start */
        ImageIcon icon = AppUtils.loadIcon("sell.png");
        // showDialog decides whether the loop shows the form again after the user accepts.
        boolean showDialog;
        do {
            /* Buttons */
            String accept   = "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr><td valign=\"middle\"><img src=\"" + PaymentPanel.class.getResource("/i/ok_25x25.png") + "\"></td><td valign=\"middle\">&nbsp;" + AppStrings.ACCEPT_LABEL + "</td></tr></table></html>";
            // Each button is an HTML table that pairs an icon resource URL with its label.
            String cancel   = "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr><td valign=\"middle\"><img src=\"" + PaymentPanel.class.getResource("/i/cancel_red_25x25.png") + "\"></td><td valign=\"middle\">&nbsp;" + AppStrings.CANCEL_LABEL + "</td></tr></table></html>";
            Object[] options    = new Object[] {accept, cancel};
            /* Show panel */
            int option;
            // OK_OPTION is 0, the index of the accept button. Cancel (index 1) and closing the
            // window (-1) both end the method with NO_OPTION.
            if((option = JOptionPane.showOptionDialog(this, formPanel, "Procesar Pago by SampleDev", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon, options, null)) == JOptionPane.OK_OPTION) {
                /* Check for data */
                if(amountField.getText().isEmpty()) {
                    AppUtils.showMessage(AppStrings.INVALID_LABEL, "FAVOR DE INGRESAR UN MONTO", JOptionPane.QUESTION_MESSAGE);
                    // An empty amount always brings the form back after the warning. Otherwise the
                    // form closes when credit is checked or the amount reaches the total: with a
                    // total of 150, an amount of 100 and credit unchecked, it reappears.
                    showDialog = true;
                } else {
                    /* Show again unless credit is allowed or the amount covers the total */
                    showDialog = !(creditCheckBox.isSelected() && !amountField.getText().isEmpty() || !(getAmount() < total));
                }
            } else {
                return JOptionPane.NO_OPTION;
            }
        } while(showDialog);
        // The ticket prints here only if the Enter key has not already printed it.
        printTicket();
        // YES_OPTION has the same value as OK_OPTION, so callers can compare against either.
        return JOptionPane.YES_OPTION;
    }
    // Optional Inner Class -----------------------------------------------------
}
