/*
 * Modal dialog wrapping a PurchasePaymentPanel to collect payment details for a supplier purchase.
 * Callers fill it with setPaymentData and call showDialog, which blocks until the dialog is
 * hidden, then read the values through getters that all delegate to the panel. Closing only hides
 * the dialog, so one instance can be reused across purchases.
 */
package vista.compras_proveedor;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import modelo.cliente.Proveedor;

public final class PaymentDialog
extends JDialog {
    private final Frame owner;
    private final PurchasePaymentPanel paymentPanel;
    private final IconButton confirmButton;
    /**
     * Value returned by showDialog: 0 only after the confirm handler's branch runs, 1 for cancel,
     * Escape or closing the window.
     */
    private int result = 1;

    public PaymentDialog(Frame owner, float totalAmount, String userName, Properties userPrivileges) {
        super(owner, "Procesar Pago de Compra", true);
        this.owner = owner;
        this.paymentPanel = new PurchasePaymentPanel(totalAmount, userName, userPrivileges);
        this.confirmButton = new IconButton(AppStrings.ACCEPT_LABEL, "/i/ok_25x25.png");
        // After the panel's last input, focus moves to the confirm button; Escape inside the panel
        // closes the dialog the same way cancel does.
        this.paymentPanel.setNextFocusComponent(this.confirmButton);
        this.paymentPanel.setEscapeAction(this::close);
        this.addWindowListener(new WindowAdapter(){

            @Override
            public void windowClosing(WindowEvent e) {
                PaymentDialog.this.close();
            }
        });
        this.setDefaultCloseOperation(HIDE_ON_CLOSE);
        this.setLayout(new BorderLayout());
        this.add(this.paymentPanel, "Center");
        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 10, 0));
        JButton cancelButton = new IconButton(AppStrings.CANCEL_LABEL, "/i/cancel_red_25x25.png");
        this.confirmButton.addActionListener(e -> {
            // Printing the receipt, setting result to 0 and hiding happen together only when
            // validateForm returns false; otherwise the dialog stays open.
            if (!this.paymentPanel.validateForm()) {
                this.paymentPanel.printReceipt();
                this.result = 0;
                this.setVisible(false);
            }
        });
        cancelButton.addActionListener(e -> this.close());
        this.bindEscapeKey(this.confirmButton);
        this.bindEscapeKey(cancelButton);
        buttonPanel.add(this.confirmButton);
        buttonPanel.add(cancelButton);
        this.add(buttonPanel, "South");
        this.setIconImage(AppUtils.loadImage("sell.png"));
    }

    /**
     * Escape is bound per button with WHEN_FOCUSED, so it acts only while that button has focus;
     * the panel's own fields are covered through setEscapeAction.
     */
    private void bindEscapeKey(JButton b) {
        InputMap iMap = b.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap aMap = b.getActionMap();
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape_cerrar_dialogo");
        aMap.put("escape_cerrar_dialogo", new AbstractAction(){

            @Override
            public final void actionPerformed(ActionEvent ae) {
                PaymentDialog.this.close();
            }
        });
    }

    /**
     * Every cancel path ends here: result becomes 1 and the selected provider is cleared, so a
     * reused dialog starts without it.
     */
    private void close() {
        this.result = 1;
        this.paymentPanel.clearProvider();
        this.setVisible(false);
    }

    public final void setPaymentData(float totalAmount, String userName, Properties userPrivileges) {
        this.paymentPanel.reset(totalAmount, userName, userPrivileges);
    }

    public final int showDialog() {
        // Resetting the result keeps a previous confirmation from leaking into this call;
        // invokeLater focuses the amount input once the modal loop runs, since setVisible blocks
        // until the dialog is hidden.
        this.result = 1;
        this.pack();
        this.setLocationRelativeTo(this.owner);
        SwingUtilities.invokeLater(this.paymentPanel::focusAmountInput);
        this.setVisible(true);
        return this.result;
    }

    public final boolean isPagado() {
        return this.paymentPanel.isFullyPaid();
    }

    public final Proveedor getProveedor() {
        return this.paymentPanel.getSelectedProvider();
    }

    public final String getFecha() {
        return this.paymentPanel.getDate();
    }

    public final float getPago() {
        return this.paymentPanel.getAmountPaid();
    }

    public final float getTotalCompra() {
        return this.paymentPanel.getAmountDue();
    }

    public final String getComentario() {
        return this.paymentPanel.getComment();
    }

    public final float getPendiente() {
        return this.paymentPanel.getRemainingAmount();
    }

    public final String getFormaPago() {
        return this.paymentPanel.getPaymentMethod();
    }

    public final boolean isImprimirTicket() {
        return this.paymentPanel.isTicketRequested();
    }

    public final float getCambio() {
        return this.paymentPanel.getChange();
    }
}
