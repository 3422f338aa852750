/*
 * Modal sale-payment dialog that wraps a SalePaymentPanel and returns OK_OPTION or NO_OPTION from
 * showDialog. Accept validates the panel and works out the card share of the payment. When that
 * share is positive and a Mercado Pago Point terminal is configured, it requires
 * PointTerminalDialog approval before printing the ticket and closing. Cancel, Escape on a focused
 * footer button and the window close button all reset the client and close with NO_OPTION. After
 * the dialog closes, callers read the sale details through getters that delegate to the panel.
 */
package vista.venta_productos.pago_terminal;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import modelo.impuesto.IssuerConfig;
import modelo.cliente.Cliente;
import modelo.cliente.Doctor;
import modelo.zona.Zona;

import vista.mi_negocio.configuracion.PaymentTerminalDialog;

public final class ProcessSaleDialog extends JDialog {
    //**dialogo para procesar la vnata de producto */
    private final SalePaymentPanel salePanel;
    /**
     * Frame the dialog is centred on; distinct from the Window passed to showDialog, which is only
     * brought to the front.
     */
    private final Frame owner;

    private IconButton acceptButton;
    private IconButton cancelButton;

    /**
     * Value showDialog returns; it stays NO_OPTION unless the accept path finishes.
     */
    private int result = JOptionPane.NO_OPTION;
    public ProcessSaleDialog(Frame owner, SaleContext saleContext) {
        super(owner, "Procesar Pago de Venta", true);
        this.owner       = owner;
        this.salePanel   = new SalePaymentPanel(saleContext);

        // HIDE_ON_CLOSE keeps the dialog and its panel for reuse with setSale and showDialog; the
        // window listener below still routes closing through onCancel.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setLayout(new BorderLayout());
        add(salePanel, BorderLayout.CENTER);

        JPanel footer = new JPanel(new GridLayout(1, 2, 10, 0));
        acceptButton  = new IconButton(AppStrings.ACCEPT_LABEL, "/i/ok_25x25.png");
        cancelButton  = new IconButton(AppStrings.CANCEL_LABEL, "/i/cancel_red_25x25.png");
        acceptButton.addActionListener(e -> {
            // The sale proceeds only when validatePayment() returns false.
            if (!salePanel.validatePayment()) {
                PaymentMethod method = PaymentMethod.fromLabel(salePanel.getPaymentMethod());
                // Card share of the payment: the whole total for a card method, the card part of a
                // mixed payment, otherwise 0. Example: a mixed payment of 300 cash and 200 card
                // gives 200; a card part of 0.004 counts as 0.
                float cardAmount = 0f;
                if (method.isCard()) {
                    cardAmount = salePanel.getTotal();
                } else if (method.isMixed() && salePanel.getCardAmount() > 0.005f) {
                    cardAmount = salePanel.getCardAmount();
                }
                // The 0.005 threshold treats sub-half-cent float leftovers as no card charge;
                // without a configured terminal the sale continues with no terminal step.
                if (cardAmount > 0.005f && PaymentTerminalDialog.isMpPointConfigured()) {
                    // A mixed payment is sent as TARJETA_CREDITO, so its terminal charge uses
                    // credit_card.
                    PointTerminalDialog terminal = new PointTerminalDialog(
                            ProcessSaleDialog.this,
                            cardAmount,
                            method.isCard() ? method : PaymentMethod.TARJETA_CREDITO,
                            salePanel.getComment());
                    // A failed, cancelled or closed terminal charge returns here, leaving this
                    // dialog open with result unchanged.
                    if (!terminal.showAndAwaitApproval()) {
                        return;
                    }
                }
                // The ticket is printed only once the payment is validated and any terminal charge
                // is approved, before result is set.
                salePanel.printTicket();
                result = JOptionPane.OK_OPTION;
                setVisible(false);
            }
        });
        cancelButton.addActionListener(e -> onCancel());
        bindEscapeKey(acceptButton);
        bindEscapeKey(cancelButton);

        footer.add(acceptButton);
        footer.add(cancelButton);
        add(footer, BorderLayout.SOUTH);

        salePanel.setConfirmAction(acceptButton, this::onCancel);

        addWindowListener(new WindowAdapter() {
            @Override public final void windowClosing(WindowEvent e) { onCancel(); }
        });
        setIconImage(AppUtils.loadImage("sell.png"));
    }

    /**
     * Registra ESCAPE en el InputMap (WHEN_FOCUSED) del boton y su accion en el
     * ActionMap del boton; ESCAPE cancela el dialogo.
     */
    private void bindEscapeKey(JButton button) {
        InputMap inputMap = button.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap actionMap = button.getActionMap();
        String key = "escape_cerrar_dialogo";
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);
        actionMap.put(key, new AbstractAction() {
            @Override public final void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });
    }
    private void onCancel() {
        result = JOptionPane.NO_OPTION;
        salePanel.resetClient();
        setVisible(false);
    }
    /**
     * Loads another sale into the same panel so the dialog can be reused.
     */
    public void setSale(SaleContext saleContext) {
        salePanel.loadSale(saleContext);
    }
    /**
     * Blocks in setVisible until the dialog hides, then returns result; result is reset first so
     * an earlier accept does not carry over.
     */
    public int showDialog(boolean requireDoctor, Window owner) {
        salePanel.setDoctorVisible(requireDoctor);
        if (requireDoctor) {
            AppUtils.showNotificationWithIcon("SELECCIONE AL MÉDICO", AppStrings.PRODUCTS_LABEL+" CON RECETA", AppUtils.loadImage("a/medicamento_35x35.png"), 5);
        }
        result = JOptionPane.NO_OPTION;
        // The owner parameter shadows the field: it is only raised and focused, while positioning
        // uses the Frame given to the constructor.
        if (owner != null) { owner.toFront(); owner.requestFocus(); }
        salePanel.refresh();
        // pack() runs after refresh so the size fits the panel's current contents before centring.
        pack();
        setLocationRelativeTo(this.owner);
        // Deferred because setVisible(true) blocks; focus is requested once the modal window is
        // showing.
        SwingUtilities.invokeLater(salePanel::focusPaymentField);
        setVisible(true);
        return result;
    }
    public boolean isClientMissing() {
        return salePanel.isClientMissing();
    }

    /*getters */
    public Cliente getCliente()       { return salePanel.getClient();   }
    public Doctor getMedico()  { return salePanel.getDoctor(); }
    public String getFormaPago()      { return salePanel.getPaymentMethod();  }
    public String getFecha()      { return salePanel.getDate();  }
    public float getPagoRecibido()      { return salePanel.getPaidAmount(); }
    public float getTotalVenta()        { return salePanel.getBaseTotal();   }
    public boolean isVentaPagada()       { return salePanel.isPaid();         }
    public String getComentarioVenta()      { return salePanel.getComment();  }
    public float getPendiente()     { return salePanel.getMissingAmount(); }
    public boolean isEnvasePendiente() { return salePanel.hasPendingContainers(); }
    public boolean isRuta() {
        return salePanel.isRouteSelected();
    }
    public Zona getZonaSeleccionada() {
        return salePanel.getDeliveryZone();
    }
    public float getTotalAPagar() { return salePanel.getTotal();}
    public boolean isPermitirCredito() { return salePanel.isCreditSelected();} //CREDITO PERSONAL
    public boolean isUsarSaldo() { return salePanel.isBalanceUsed();} //USO DE SALDO A FAVOR
    public boolean isImprimirTicket() { return salePanel.isPrintSelected();} //PRINT TICKET
    public float getValorTotalInicial() { return salePanel.getOriginalTotal();} //TOTAL ORIGINAL
    public float getSaldoFinalCliente()      { return salePanel.getClientDebt(); }
    public float getCambio() { return salePanel.getChangeAmount(); }
    public float getSaldoClienteUsado() { return salePanel.getBalanceUsed(); }
    public boolean isImpresora2() { return salePanel.isSecondPrinterSelected();}
    public float getPagoMixtoEfectivo() { return salePanel.getCashAmount(); }
    public float getPagoMixtoTarjeta() { return salePanel.getCardAmount(); }
    public float getPagoMixtoTransferencia() {
        return salePanel.getTransferAmount();
    }
    public boolean isFacturarVenta()  { return salePanel.isInvoiceRequested();  }
    public IssuerConfig getEmisorSeleccionado() { return salePanel.getIssuer();               }

}
