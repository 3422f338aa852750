package vista.pagos;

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
import java.awt.GridLayout;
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

import modelo.ventas.Sale;

/**
 * Payment form shown as the message of the dialog in pay(). In MIXTO mode the single amount field
 * is hidden, and cash, card and transfer fields take its place. total is what entered amounts are
 * compared against.
 */
public class PaymentPanel extends JPanel implements ActionListener{

    /*DATA COMPONENTES*/
    private IconLabel dueLabel, totalLabel, amountLabel, methodLabel;
    private PaymentMethodComboBox methodCombo;
    private JPanel amountPanel, mixedPanel, checkPanel, mainPanel, methodPanel, commentPanel;
    private NumericTextField amountField, cashField, cardField, transferField;
    private IconLabel changeLabel, statusLabel;
    private JCheckBox creditCheck, receiptCheck, ticketCheck;
    private UpperCaseTextArea commentArea;
    
    /*DATOS*/
    private float total, change, baseTotal;
    private final String comment;
    
    /**
    * VARIABLE UTILIZADA PARA VERIFICAR SI SE PERMITEN LAS COMISIONES.
    * VARIABLE UTILIZADA PARA VERIFICAR SI SE PERMITE EL REDONDEO.
    * VARIABLE UTILIZADA PARA DATOS DE COMISIONES.
    */
    private boolean commissionEnabled, roundAmounts;
    private float commissionRate;
    private Properties config;

    public PaymentPanel(float total, String comment){
        /*INICIALIZAR TOTAL CON EL MONTO A PAGAR*/
        this.total = total;
        
        /*ASIGNAR COMENTARIO, SI EXISTE*/
        this.comment = comment;
        
        change = 0.00f;

         // baseTotal keeps the amount before any card commission. Every method branch starts from
         // it, so switching between card and other methods never adds the commission twice.
         baseTotal = this.total;

        /*INSTANCIAR TABLA DE CONFIGURACIÓN*/
        config = AppUtils.getPrinterConfig();

        /*OBTENER DATOS DE CONFIGURACIÓN*/
        Properties properties = AppUtils.getCommissionConfig();

        /*PREPARAR DATOS PARA USO DE COMISIONES*/
        this.commissionEnabled = Boolean.parseBoolean(properties.get("ACTIVAR").toString());
        // ACTIVAR, REDONDEAR and COMISION_REAL must all exist in the commission config; get
        // returns null for a missing key and toString then throws. COMISION_REAL is a fraction of
        // the total, e.g. 0.035.
        this.roundAmounts = Boolean.parseBoolean(properties.get("REDONDEAR").toString());
        this.commissionRate = Float.parseFloat(properties.get("COMISION_REAL").toString());
  
        amountPanel = new JPanel();
        methodPanel = new JPanel();
        commentPanel = new JPanel(new BorderLayout());
        checkPanel = new JPanel(new FlowLayout());
        mainPanel = new JPanel(new GridBagLayout());
        dueLabel = new IconLabel("Pendiente", 50);
        dueLabel.setHorizontalAlignment(SwingConstants.CENTER);

        totalLabel = new IconLabel(AppUtils.formatMoney(this.total), 45);
        totalLabel.setHorizontalAlignment(SwingConstants.CENTER);

        methodLabel = new IconLabel("Forma de pago : ");
        methodCombo = new PaymentMethodComboBox();        
        amountLabel = new IconLabel("Monto abonar : ");
        amountField = new NumericTextField(9, 18, 12, 5);
        changeLabel = new IconLabel("Cambio : "+ AppUtils.formatMoney(change), 35);
        commentArea = new UpperCaseTextArea(4, 26, "COMENTARIO ... ");
        commentArea.setText(this.comment);
        creditCheck = new JCheckBox("PERMITIR CRÉDITO");
        receiptCheck = new JCheckBox(AppStrings.PRINT_LABEL + " COMPROBANTE");
        ticketCheck = new JCheckBox(AppStrings.PRINT_LABEL + " TICKET");
 
        // Panel de desglose mixto — oculto por defecto
        mixedPanel = new JPanel(new GridLayout(4, 2, 8, 4));
        mixedPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(
                javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 120, 215), 1),
                "DESGLOSE DE PAGO MIXTO",
                javax.swing.border.TitledBorder.CENTER,
                javax.swing.border.TitledBorder.TOP));
        cashField     = new NumericTextField(9, 18, 12, 5);
        cardField     = new NumericTextField(9, 18, 12, 5);
        transferField = new NumericTextField(9, 18, 12, 5);
        statusLabel   = new IconLabel("Falta: " + AppUtils.formatMoney(this.total), 14);
        statusLabel.setForeground(new java.awt.Color(220, 20, 60));
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        mixedPanel.add(new IconLabel("💵 Efectivo:"));
        mixedPanel.add(cashField);
        mixedPanel.add(new IconLabel("💳 Tarjeta:"));
        mixedPanel.add(cardField);
        mixedPanel.add(new IconLabel("📲 Transferencia:"));
        mixedPanel.add(transferField);
        mixedPanel.add(new IconLabel("Estado:"));
        mixedPanel.add(statusLabel);
        // Hidden until MIXTO is chosen. actionPerformed toggles it against amountPanel so only one
        // input style is visible at a time.
        mixedPanel.setVisible(false);

        amountPanel.add(amountLabel);
        amountPanel.add(amountField);

        methodPanel.add(methodLabel);
        methodPanel.add(methodCombo);
        
        JScrollPane scrollPane = new JScrollPane(commentArea);
        commentPanel.add(scrollPane, BorderLayout.CENTER);

        checkPanel.add(ticketCheck);
        checkPanel.add(creditCheck);

        mainPanel.add(dueLabel, new GridPosition(0, 0));
        mainPanel.add(totalLabel, new GridPosition(0, 1));
        mainPanel.add(amountPanel, new GridPosition(0, 2));
        mainPanel.add(mixedPanel, new GridPosition(0, 3));
        mainPanel.add(changeLabel, new GridPosition(0, 4));
        mainPanel.add(methodPanel, new GridPosition(0,5));
        mainPanel.add(commentPanel, new GridPosition(0, 6, 2, 2));
        mainPanel.add(checkPanel, new GridPosition(0, 9));
        mainPanel.add(receiptCheck, new GridPosition(0, 10));

        super.add(mainPanel);
        /*ESCUCHA LAS ACCIONES DE LA TECLA SELECCIONADA*/
        amountField.addKeyListener(new KeyAdapter(){
            @Override
            public final void keyReleased(KeyEvent event){
                /*SI EL USUARIO INTRODUCE MONTO ENTONCES ...*/
                if(!amountField.getText().isEmpty()){
                    // getPaidAmount reads the mixed fields when MIXTO is selected and this field
                    // otherwise. Paying 250 on a total of 200 shows change 50; anything below the
                    // total shows zero.
                    float paid = getPaidAmount();
                    if(paid >= total){
                        change = (paid - total);
                        changeLabel.setText("Cambio : "+ AppUtils.formatMoney(change));
                    }else{
                        /*SETEAR CAMBIO A CERO Y MOSTRARLO EN LA ETIQUETA DE CAMBIO*/
                        change = 0.00f;
                        changeLabel.setText("Cambio : "+ AppUtils.formatMoney(getChange()));
                    }
                }
            }
            
            @Override
            public final void keyTyped(KeyEvent event){
                /*SI EL USUARIO PRESIONO LA TECLA ENTER, PROCEDER AL DE MANDA DE IMPRESION*/
                if(event.getSource() == amountField && event.getKeyChar() == '\n'){
                    // Imprimir cajón/ticket como efectivo cubre el flujo normal;
                    // en modo MIXTO, solo si la parte de efectivo fue > 0
                    printIfConfigured();
                    // Printing comes before the completeness check. The printed flag then stops
                    // pay() from opening the drawer a second time.
                    if(!amountField.getText().isEmpty() && isPaymentComplete()){
                        /*SETEAR EL FOCO*/
                        receiptCheck.requestFocus();
                        AppUtils.pressKey(KeyEvent.VK_TAB, 1);
                    }                    
                }
            }
        });

        // Recalcular totales de modo mixto cuando cambian los campos
        KeyAdapter mixedListener = new KeyAdapter() {
            @Override
            public final void keyReleased(KeyEvent e) { updateMixedTotals(); }
        };
        cashField.addKeyListener(mixedListener);
        cardField.addKeyListener(mixedListener);
        transferField.addKeyListener(mixedListener);

        /*VERIFICAR ACCIONES EJECUTADAS PARA LOS COMPONENTES*/
        amountField.addActionListener(this);
        creditCheck.addActionListener(this);
        receiptCheck.addActionListener(this);
        ticketCheck.addActionListener(this);
        methodCombo.addActionListener(this);

        /**
         * SETEAR "INPUT MAP" Y "ACTION MAP".
         */
        InputMap inputMap = amountField.getInputMap(JComponent.WHEN_FOCUSED);
        // WHEN_FOCUSED bindings: F1 and F2 toggle the checkboxes only while amountField has focus,
        // which it cannot have in MIXTO mode while hidden.
        ActionMap actionMap = amountField.getActionMap();
        
        /**
         * DETECTAR TECLA F1 Y ALTERNAR TICKET.
         * 
         * PUT KEY EN HASH MAP
         * SETEAR ACTION MAP
         */        
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "F1_pressed");
        actionMap.put("F1_pressed", new AbstractAction(){
            
            @Override
            public final void actionPerformed(ActionEvent event){                
                ticketCheck.setSelected(!ticketCheck.isSelected());
            }
        });
        
        /*PUT KEY EN HASH MAP Y EJECUTAR ACCION DE CREDITO*/
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "F2_pressed");
        actionMap.put("F2_pressed", new AbstractAction(){
            @Override
            public final void actionPerformed(ActionEvent event){
                creditCheck.setSelected(!creditCheck.isSelected());
            }
        });
        
    }
    
    public final String selectedMethod(){
        // Combo items must be Strings; this cast and PaymentMethod.fromLabel rely on it.
        return (String) methodCombo.getSelectedItem();
    }

    /**
     * Detecta si el método seleccionado es MIXTO.
     */
    private boolean isMixedMethod() {
        return vista.venta_productos.pago_terminal.PaymentMethod
               .fromLabel(selectedMethod())
               == vista.venta_productos.pago_terminal.PaymentMethod.MIXTO;
    }

    /** Parsea cada campo de forma independiente (null-safe). */
    public final float cashAmount() {
        // Empty text and a lone decimal point, which can appear while typing, count as zero
        // instead of reaching parseAmount.
        String t = (cashField != null && !cashField.getText().isEmpty() && !cashField.getText().equals("."))
                ? cashField.getText() : "0"; return AppUtils.parseAmount(t);
    }
    public final float cardAmount() {
        String t = (cardField != null && !cardField.getText().isEmpty() && !cardField.getText().equals("."))
                ? cardField.getText() : "0"; return AppUtils.parseAmount(t);
    }
    public final float transferAmount() {
        String t = (transferField != null && !transferField.getText().isEmpty() && !transferField.getText().equals("."))
                ? transferField.getText() : "0"; return AppUtils.parseAmount(t);
    }

    /** Recalcula el estado y el cambio del modo mixto. */
    private void updateMixedTotals() {
        float sum       = cashAmount() + cardAmount() + transferAmount();
        float remaining = total - sum;

        // The 0.009 margin absorbs float rounding. On a total of 100.00, cash 60 and card 40 leave
        // remaining 0 and read as complete. Cash 70 and card 40 leave remaining -10 and change 10.
        if (remaining > 0.009f) {
            statusLabel.setText("Falta: " + AppUtils.formatMoney(remaining));
            statusLabel.setForeground(new java.awt.Color(220, 20, 60));
            change = 0.00f;
            changeLabel.setText("Cambio : " + AppUtils.formatMoney(0.00f));
        } else if (remaining < -0.009f) {
            change = -remaining;
            statusLabel.setText("Cambio: " + AppUtils.formatMoney(change));
            statusLabel.setForeground(new java.awt.Color(0, 128, 0));
            changeLabel.setText("Cambio : " + AppUtils.formatMoney(change));
        } else {
            change = 0.00f;
            statusLabel.setText("¡Completo! " + AppUtils.formatMoney(sum));
            statusLabel.setForeground(new java.awt.Color(0, 128, 0));
            changeLabel.setText("Cambio : " + AppUtils.formatMoney(0.00f));
        }
        // Sincronizar amountField con la suma; vaciarlo si no es positiva.
        if (sum > 0f) {
            amountField.setText(String.valueOf(sum));
        } else {
            amountField.setText("");
        }
    }

    public final boolean isPaymentComplete(){
        // getAmountApplied is capped at total, so this is true exactly when the paid amount
        // reaches the total.
        if(getAmountApplied() >= this.total)return true;
        
        /*RETORNAR FALSE SI EL MONTO INTRODUCIDO ES INCORRECTO*/
        return false;
    }
    
    public final String getComment(){
        return this.commentArea.getText();
    }
   
    /**
     * GET IF USER ENABLED RECEIPT CHECK BOX.
     * @return 
     */
    public final boolean isReceiptRequested(){
        return this.receiptCheck.isSelected();
    }
    
    /**
     * GET IF USER ENABLED TICKET CHECK BOX.
     * @return 
     */
    public final boolean isTicketRequested(){
        return this.ticketCheck.isSelected();
    }
    
    /**
     * GET CALCULATED CHANGE.
     * @return 
     */
    public final float getChange(){
        return this.change;
    }
    
    /**
     * GET THE CLIENT PAYMENT DEFAULT METHOD.
     * @return 
     */
    public static String getDefaultMethod(){
        return AppStrings.NONE_LABEL;
    }

    /*IMPLEMENTAR OVERRIDE PARA MANEJAR ACCIONES DE COMPONENTES*/
    @Override
    public void actionPerformed(ActionEvent event){
        if(event.getSource() == methodCombo){
            String selected = methodCombo.getSelectedItem().toString();
            vista.venta_productos.pago_terminal.PaymentMethod method =
                    vista.venta_productos.pago_terminal.PaymentMethod.fromLabel(selected);

            if (method == vista.venta_productos.pago_terminal.PaymentMethod.MIXTO) {
                // MIXTO: restaurar cantidad base y mostrar panel desglose
                total = baseTotal;
                totalLabel.setText(AppUtils.formatMoney(total));
                creditCheck.setEnabled(true);
                amountPanel.setVisible(false);    // ocultar amountField de 1 campo
                mixedPanel.setVisible(true);
                updateMixedTotals();
                cashField.requestFocus();

            } else {
                // Cambio a método no-MIXTO: ocultar panel mixto
                mixedPanel.setVisible(false);
                amountPanel.setVisible(true);

                // Labels are compared exactly. A label not listed here swaps the panels but leaves
                // total, change and amountField as they were.
                if(selected.equals("EFECTIVO")){
                    total = baseTotal;
                    totalLabel.setText(AppUtils.formatMoney(total));
                    creditCheck.setEnabled(true);
                    amountField.setText("");

                }else if(selected.equals("TRANSFERENCIA")
                        || selected.equals("TRANSFERENCIA ELECTRÓNICA")
                        || selected.equals("CODI")
                        || selected.equals("DIMO")){
                    total = baseTotal;
                    totalLabel.setText(AppUtils.formatMoney(total));
                    change = 0.00f;
                    changeLabel.setText("Cambio : "+ AppUtils.formatMoney(0.00f));
                    creditCheck.setEnabled(true);
                    amountField.setText("" + total);

                }else if(selected.equals("TARJETA DE DÉBITO")
                        || selected.equals("TARJETA DE CRÉDITO")){
                    // Commission is taken on baseTotal and rounded to two decimals: 100.00 at rate
                    // 0.035 gives 3.50 and 103.50. total, the label and amountField all take this
                    // figure. The credit box is disabled for card
                    // payments.
                    float percentage = commissionEnabled ? baseTotal * commissionRate : 0f;
                    float totalWithCommission = Float.parseFloat(String.format("%.2f", (baseTotal + percentage)));
                    total = totalWithCommission;
                    totalLabel.setText(AppUtils.formatMoney(totalWithCommission));
                    creditCheck.setEnabled(false);
                    amountField.setText("" + totalWithCommission);
                    change = 0.00f;
                    changeLabel.setText("Cambio : "+ AppUtils.formatMoney(change));
                }
                amountField.requestFocus();
            }

            // Showing or hiding the mixed panel changes the preferred size, so the dialog is
            // repacked and centered on screen.
            java.awt.Window window = javax.swing.SwingUtilities.getWindowAncestor(this);
            if (window != null) {
                window.pack();
                window.setLocationRelativeTo(null);
            }
        }
    }
    
    //VALIDAR PAGO; RETORNA TRUE SI NO ES VÁLIDO
    public final boolean validatePayment(){
        // Returns true when the payment is not acceptable, which makes the loop in pay() show the
        // dialog again. With credit selected, any entered amount passes; otherwise the amount must
        // reach total. A short single-field amount without credit returns true with no message.
        if (isMixedMethod()) {
            float mixedTotal = mixedTotal();
            if (mixedTotal <= 0f) {
                AppUtils.showMessage(AppStrings.INVALID_LABEL,
                        "FAVOR DE INGRESAR LOS MONTOS DEL PAGO MIXTO", 3);
                return true;
            }
            if (!creditCheck.isSelected() && mixedTotal < total) {
                AppUtils.showMessage(AppStrings.INVALID_LABEL,
                        "EL MONTO PAGADO NO ESTÁ COMPLETO", 3);
                return true;
            }
            return false;
        }

        if(amountField.getText().isEmpty()){
            AppUtils.showMessage(AppStrings.INVALID_LABEL, "FAVOR DE INGRESAR UN MONTO", 3);
            return true;
        }else if(creditCheck.isSelected() && !amountField.getText().isEmpty()){
            return false;
        }else if(getAmountApplied() < total){
            return true;
        }
        
        return false;
    } 
    
    /**
     * MÉTODO UTILIZADO PARA PROCESAR EL PAGO
     */
    final int pay(Sale sale){
        
        /**
         * SI LA VENTA YA ESTÁ PAGADA O CANCELADA, RETORNAR 1.
         */
        if(sale.getEstado().equals("PAGADO") || sale.getEstado().equals(AppStrings.CANCELLED_LABEL))return 1;
        
        ImageIcon icon = AppUtils.loadIcon("sell.png");
        
        /**
         * GENERAR UN BUCLE "DO-WHILE".
         * DETERMINAR LAS OPCIONES QUE SE MOSTRARÁN EN LA VENTANA.
         * MOSTRAR LAS OPCIONES EN UN CUADRO DE DIÁLOGO.
         * GUARDAR LA OPCIÓN SELECCIONADA.
         */
        int option;               
        // Repeats while validatePayment reports an invalid payment. The fields keep their values
        // between rounds.
        do{
            // The panel itself is the dialog message. OK_OPTION is 0, the index of the first
            // button (accept). The cancel button and closing the window both make pay() return 1.
            if((option = JOptionPane.showOptionDialog(this, this, 
                    "Procesar Pago by DevEjemplo", 
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, 
                    icon, new Object[]{
                        "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr>"
                            + "<td valign=\"middle\"><img src=\""+ PaymentPanel.class.getResource("/i/ok_25x25.png") +"\"></td>"
                            + "<td valign=\"middle\">&nbsp;"+ AppStrings.ACCEPT_LABEL +"</td></tr></table></html>",
                        "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr>"
                            + "<td valign=\"middle\"><img src=\""+ PaymentPanel.class.getResource("/i/cancel_red_25x25.png") +"\"></td>"
                            + "<td valign=\"middle\">&nbsp;"+ AppStrings.CANCEL_LABEL +"</td></tr></table></html>"
                    }, null)) != JOptionPane.OK_OPTION)
                
                /**
                 * RETORNAR 1 EN CASO DE CANCELAR LA ACCIÓN.
                 */
                return 1;
        
        //VALIDAR VENTA
        }while(validatePayment());  

        /**
         * DETERMINAR EL MONTO A COBRAR EN EL TERMINAL.
         */
        vista.venta_productos.pago_terminal.PaymentMethod method =
                vista.venta_productos.pago_terminal.PaymentMethod.fromLabel(selectedMethod());

        float amount = 0.0f;
        // Card methods charge the applied amount on the terminal. MIXTO charges only the card
        // share, and other methods skip the terminal. Amounts at or below half a cent count as
        // nothing to charge.
        if (method.isCard()) {
            amount = getAmountApplied();
        } else if (method.isMixed() && cardAmount() > 0.005f) {
            // En flujo mixto, el terminal cobra solo la parte de tarjeta
            amount = cardAmount();
        }
        
        /**
         * VERIFICAR SI EL TERMINAL ESTÁ CONFIGURADO ANTES DE MOSTRARLO.
         * SI NO LO ESTÁ, LA VENTA SE CONFIRMA SIN INTERACCIÓN DE HARDWARE.
         */
        if (amount > 0.005f && vista.mi_negocio.configuracion.PaymentTerminalDialog.isMpPointConfigured()) {
            // MIXTO is not a card method, so the terminal is told to charge its card share as a
            // credit card.
            vista.venta_productos.pago_terminal.PaymentMethod terminalMethod =
                    method.isCard()
                    ? method
                    : vista.venta_productos.pago_terminal.PaymentMethod.TARJETA_CREDITO;
            java.awt.Window owner = javax.swing.SwingUtilities.getWindowAncestor(this);
            vista.venta_productos.pago_terminal.PointTerminalDialog termDlg =
                    new vista.venta_productos.pago_terminal.PointTerminalDialog(
                            owner, amount, terminalMethod, commentArea.getText());
            if (!termDlg.showAndAwaitApproval()) {
                return 1; // cancelado o rechazado del terminal
            }
        }

        // Reached only after the terminal approved or was not needed. A decline or cancel returns
        // before the drawer opens.
        printIfConfigured();
        
        /**
         * RETORNAR 0 AL COMPLETAR EL PAGO.
         */
        return 0;
    }

    /** Suma los campos en modo mixto, o el amountField directamente. */
    private float mixedTotal() {
        if (isMixedMethod())
            return cashAmount() + cardAmount() + transferAmount();
        return AppUtils.parseAmount(amountField.getText());
    }

    public final float getPaidAmount(){ return mixedTotal(); }

    /**
     * The applied amount is capped at total: paying 250 on 200 applies 200, and the other 50 is
     * change.
     */
    public final float getAmountApplied(){ return Math.min(getPaidAmount(), total); }

    /**
     * Set only when the drawer opens. It keeps the Enter key in amountField and pay() from opening
     * the drawer twice for one panel.
     */
    private boolean printed = false;

    /**
     * Imprime/abre cajón una sola vez, en EFECTIVO
     * o en MIXTO si el efectivo fue > 0.
     */
    private void printIfConfigured() {
        vista.venta_productos.pago_terminal.PaymentMethod method =
                vista.venta_productos.pago_terminal.PaymentMethod.fromLabel(selectedMethod());
        boolean hasCash = method == vista.venta_productos.pago_terminal.PaymentMethod.EFECTIVO
                || (method == vista.venta_productos.pago_terminal.PaymentMethod.MIXTO
                    && cashAmount() > 0f);
        if (!hasCash || printed) return;
        // The character of CONFIG at CashDrawerDialog.saleIndex must be '1' for a sale to open the
        // drawer. PRINTER and CODE are passed on as stored.
        if (config.getProperty("CONFIG").charAt(vista.mi_negocio.configuracion.CashDrawerDialog.saleIndex) == '1') {
            AppUtils.openCashDrawer(config.getProperty("PRINTER"), config.getProperty("CODE"));
            printed = true;
        }
    }
}
