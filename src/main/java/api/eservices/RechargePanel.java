/*
 * Builds a modal recharge form in which cascading operator, type and product combos are filled
 * from provider JSON, with a fixed commission, a computed total and two phone fields that must
 * match. The constructor parses the providers and wires listeners: choosing an operator refills
 * the types and loads its logo, choosing a type refills the products, and choosing a product
 * recomputes the total and description. show() puts the panel into the shared dialog with accept,
 * cancel and balance buttons. Accept validates the input, buys the recharge on a SwingWorker,
 * prints two tickets and passes a sale code to registered observers. Balance queries the service
 * on a separate thread and stores the returned figures through AppUtils.
 */
package api.eservices;

import api.AppStrings;
import api.AppUtils;

import telrotia.DigitField;
import telrotia.NumericTextField;
import telrotia.OptionDialog;
import telrotia.ProductoLabelRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import modelo.audit.HistorialEServicios;
import modelo.cliente.Cliente;
import modelo.cliente.Employee;

import org.json.JSONObject;

import vista.venta_productos.JPanelVentaProductos;

public final class RechargePanel extends JPanel {

    /**
     * Logo on the west side; updateTypes replaces its icon each time the operator changes.
     */
    private RoundedIconLabel   logoLabel;
    private JLabel             descriptionLabel;
    private JComboBox<String>  operatorCombo;
    private JComboBox<String>  typeCombo;
    private JComboBox<PinOffer> productCombo;
    /**
     * Index-aligned with operatorCombo: combo item i is carriers.get(i).getName(), so updateTypes
     * and updateProducts find the provider by combo index, and the combo must only ever be filled
     * from this list in this order.
     */
    private List<Provider>     carriers;
    private JPanel             formPanel;
    private DigitField         phoneField;
    private DigitField         confirmPhoneField;
    private Properties         settings;
    private NumericTextField   commissionField;
    private NumericTextField   totalField;
    /**
     * Parsed once from property C in the constructor and added to every total and ticket charge;
     * the reload in show() does not refresh it.
     */
    private float              commission;
    /**
     * Listeners that receive the sale code string after each successful purchase.
     */
    private List<Observer> observers = new ArrayList();
    Employee session;
    /**
     * Single modal dialog with no owner frame; the Escape key handlers dispose it, and show()
     * fills and displays it.
     */
    JDialog dialog = new JDialog((Frame) null, "", true);

    public RechargePanel(Employee session, String json, Properties settings){
        this.session = session;
        this.settings = settings;
        // A missing or non-numeric C property makes the constructor throw, so no panel is built.
        this.commission = Float.parseFloat(this.settings.getProperty("C"));
        setLayout(new BorderLayout());
        
        this.logoLabel = new RoundedIconLabel(14);
        this.logoLabel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        
        // An empty JSON string yields an empty carrier list instead of being parsed; a null string
        // throws at isEmpty.
        if(json.isEmpty())
             carriers = new ArrayList();
        else 
             carriers = Provider.parseProviders(json);
        
        // Eight rows by two columns; seven label/field pairs are added below, so the last row
        // stays empty.
        formPanel        = new JPanel(new GridLayout(8, 2));
        
        operatorCombo    = new JComboBox();
        // The prototype value fixes the combo width, so operator names of different lengths do not
        // resize the form.
        operatorCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXX");
        operatorCombo.setRenderer(new ProductoLabelRenderer(0));
        // The windowOpened listener in show() requests this focus again once the dialog is on
        // screen.
        operatorCombo.requestFocusInWindow();
        
        typeCombo        = new JComboBox();
        typeCombo.setRenderer(new ProductoLabelRenderer(0));
        
        productCombo     = new JComboBox();
        productCombo.setRenderer(new ProductoLabelRenderer(0));
        
        // Start of the cascade: a change of operator rebuilds the types, and updateTypes then
        // rebuilds the products.
        operatorCombo.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent actionEvent) {
                RechargePanel.this.updateTypes();
            }
        });
        
        typeCombo.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent actionEvent) {
                RechargePanel.this.updateProducts();
            }
        });
        
        productCombo.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent actionEvent) {
                 RechargePanel.this.updateTotal();
            }
        });
        
        // Placeholder also restored by updateTotal when a product has no description.
        this.descriptionLabel = new JLabel("...");
        
        this.commissionField           = new NumericTextField(10, "");
        this.commissionField.setEditable(false);
        this.commissionField.setHorizontalAlignment(JTextField.CENTER);
        // Shown as plain float text, e.g. "10.0", while the total goes through
        // AppUtils.formatCurrency.
        this.commissionField.setText(this.commission+"");
        
        this.totalField                = new NumericTextField(10, "");
        this.totalField.setEditable(false);
        this.totalField.setHorizontalAlignment(JTextField.CENTER);
        
        // Both phone fields are checked later for exactly 10 characters.
        this.phoneField                = new DigitField(10, 10);
        this.confirmPhoneField         = new DigitField(10, 10);
        
        this.formPanel.add(new JLabel("RECARGA : "));
        this.formPanel.add(this.operatorCombo);
        
        this.formPanel.add(new JLabel("TIPO : "));
        this.formPanel.add(this.typeCombo);
        
        this.formPanel.add(new JLabel("DESCRIPCION : "));
        this.formPanel.add(this.productCombo);
        
        this.formPanel.add(new JLabel("COMISIÓN : "));
        this.formPanel.add(this.commissionField);
        
        this.formPanel.add(new JLabel("TOTAL : "));
        this.formPanel.add(this.totalField);
        
        this.formPanel.add(new JLabel("TELEFONO : "));
        this.formPanel.add(this.phoneField);
        
        // The second TELEFONO row is the confirmation field; accept requires it to equal the
        // first.
        this.formPanel.add(new JLabel("TELEFONO : "));
        this.formPanel.add(this.confirmPhoneField);
        
        add(this.logoLabel, "West");
        add(this.formPanel, "Center");
        add(this.descriptionLabel, "South");
        
        // Adding names in list order keeps the combo index equal to the carriers index.
        for (Provider prov : this.carriers) {
            this.operatorCombo.addItem(prov.getName());
        }
        
        // Explicit call so the type and product combos match whichever operator is selected after
        // loading; with no carriers the index is -1 and nothing is filled.
        this.updateTypes();
        
        // Captured because inside the anonymous adapters below, this refers to the adapter rather
        // than the panel.
        RechargePanel self = this;
        
        // Enter moves focus to the next combo and Escape closes the dialog; keyTyped compares the
        // typed character with the VK_ENTER and VK_ESCAPE codes.
        this.operatorCombo.addKeyListener(new KeyAdapter() { 
            public final void keyTyped(KeyEvent keyEvent) {
                if(keyEvent.getKeyChar() == KeyEvent.VK_ENTER)
                   self.typeCombo.requestFocus();
                if(keyEvent.getKeyChar() == KeyEvent.VK_ESCAPE)
                   self.dialog.dispose();
            }
        });
        
        this.typeCombo.addKeyListener(new KeyAdapter() { 
            public final void keyTyped(KeyEvent keyEvent) {
                if(keyEvent.getKeyChar() == KeyEvent.VK_ENTER)
                   self.productCombo.requestFocus();
                if(keyEvent.getKeyChar() == KeyEvent.VK_ESCAPE)
                   self.dialog.dispose();
            }
        });
        
        this.productCombo.addKeyListener(new KeyAdapter() { 
            public final void keyTyped(KeyEvent keyEvent) {
                if(keyEvent.getKeyChar() == KeyEvent.VK_ENTER)
                   self.phoneField.requestFocus();
                if(keyEvent.getKeyChar() == KeyEvent.VK_ESCAPE)
                   self.dialog.dispose();
            }
        });
        
        // Enter advances only when exactly 10 characters are typed; this field has no Escape
        // handling.
        this.phoneField.addKeyListener(new KeyAdapter() { 
            public final void keyTyped(KeyEvent keyEvent) {
                if (keyEvent.getKeyChar() == KeyEvent.VK_ENTER && self.phoneField.getText().length() == 10) {
                    self.confirmPhoneField.requestFocus();
                }
            }
        });
        
        this.confirmPhoneField.addKeyListener(new KeyAdapter() { 
            public final void keyTyped(KeyEvent keyEvent) {
                // Plays a sound only when the confirmation is complete and matches; it does not
                // submit, so the accept button is still needed.
                if (keyEvent.getKeyChar() == KeyEvent.VK_ENTER && self.confirmPhoneField.getText().length() == 10 && self.phoneField.getText().equals(self.confirmPhoneField.getText())) {
                    AppUtils.playSound(9, 1);
                }
            }
        });
    }

    /**
     * Runs on product selection; an index of -1 (empty combo) leaves the previous total and
     * description on screen.
     */
    private void updateTotal() {
        int selectedProduct = this.productCombo.getSelectedIndex();

        if (selectedProduct != -1) {
            
            PinOffer selectedItem = (PinOffer) this.productCombo.getSelectedItem();
            
            if(!selectedItem.getDescription().isEmpty())
                this.descriptionLabel.setText(selectedItem.getDescription());
            else
                this.descriptionLabel.setText("...");
            
            // Total is the product amount plus the fixed commission, e.g. amount 50 and commission
            // 10.0 give 60.0 before currency formatting.
            float total = (float) selectedItem.getAmount() + this.commission;

            this.totalField.setText(AppUtils.formatCurrency(total));
        }
    }

    /**
     * Refills the type combo for the selected operator, sets its logo, and then cascades to the
     * products.
     */
    private void updateTypes(){
        this.typeCombo.removeAllItems();
        
        int indice = this.operatorCombo.getSelectedIndex();
        
        if (indice != -1) {
            
            Provider prov = this.carriers.get(indice);
            
            StringBuilder logoPath = new StringBuilder();
            
            logoPath.append("logos/recargas/");
            // Spaces become underscores before normalizeText and lower-casing, e.g. "Mi Red" is
            // turned into "Mi_Red" first, then normalized and lowered, with ".png" appended.
            logoPath.append(AppUtils.normalizeText(prov.getName().replaceAll(" ", "_")).toLowerCase());
            logoPath.append(".png");
            
            this.logoLabel.setIcon(AppUtils.loadIcon(logoPath.toString()));
            
            for (ServiceType type : prov.getProducts()) {
                this.typeCombo.addItem(type.getName());
            }
            
            // Called explicitly so the product list follows the freshly filled type list.
            this.updateProducts();
        }
    }

    /**
     * Clears the products first, so an invalid selection leaves the product combo empty rather
     * than stale.
     */
    private void updateProducts() {
        this.productCombo.removeAllItems();

        int selectedOperator = this.operatorCombo.getSelectedIndex();
        int selectedType = this.typeCombo.getSelectedIndex();

        // Both indexes are needed because the type is located by position inside the provider's
        // product list, mirroring the combo order.
        if (selectedOperator == -1 || selectedType == -1) return;

        Provider prov = this.carriers.get(selectedOperator);
        ServiceType type = prov.getProducts().get(selectedType);
        
        // A type with no offers leaves the product combo empty.
        if(type.getProducts().isEmpty()) return;
        
        for (PinOffer product : type.getProducts()) {
            this.productCombo.addItem(product);
        }
    }

    /**
     * Reloads settings, selects the first operator, builds the dialog and its buttons, and blocks
     * in setVisible until the modal dialog closes; the return value is always 0.
     */
    public final int show(Component component) {
        settings = AppUtils.loadServicesConfig();
        
        dialog.setIconImage(AppUtils.loadImage("icon.png"));
        this.operatorCombo.setSelectedIndex(0);
        
        // The title shows the stored STA figure, which the balance button updates after each
        // query.
        dialog.setTitle("Recargas App "+AppUtils.formatCurrency(AppUtils.parseAmount(settings.getProperty("STA"))));
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setLayout(new BorderLayout());

        dialog.add(this, "Center");

        JPanel buttonPanel = new JPanel();
        
        JButton acceptButton  = new JButton(AppStrings.ACCEPT_LABEL, OptionDialog.acceptIcon());
        JButton cancelButton  = new JButton(AppStrings.CANCEL_LABEL, OptionDialog.cancelIcon());
        JButton balanceButton = new JButton(AppStrings.BALANCE_LABEL, AppUtils.loadIcon("cash_25x25.png"));

        buttonPanel.add(acceptButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(balanceButton);        
        
        dialog.add(buttonPanel, "South");
        // pack runs before centering so setLocationRelativeTo uses the final size.
        dialog.pack();
        
        dialog.setLocationRelativeTo(null); 
        
        acceptButton.addActionListener(tf -> { 
            // 1 when test mode is on and both fields hold "1111111111", or when the first field
            // has exactly 10 characters and equals the confirmation; otherwise 0 and focus returns
            // to the phone field.
            int validPhone = (AppUtils.testMode
                && this.phoneField.getText().equals("1111111111")
                && this.confirmPhoneField.getText().equals("1111111111")) ? 1 : 
                ((!this.phoneField.getText().isEmpty()
                && this.phoneField.getText().length() == 10
                && this.phoneField.getText().equals(this.confirmPhoneField.getText())) ? 1 : 0);
            
            if(validPhone == 0){
                this.phoneField.requestFocus();
                 return;
            }
            
            boolean isTest = false;
            
            // In test mode with the test number, a history record with fixed values is saved and
            // no purchase request is sent.
            if(AppUtils.testMode
                && this.phoneField.getText().equals("1111111111")
                && this.confirmPhoneField.getText().equals("1111111111")){
                
                new HistorialEServicios(
                                this.session,
                                new Cliente(1),
                                 "RECARGAS",
                                this.operatorCombo.getSelectedItem().toString(),
                                this.typeCombo.getSelectedItem().toString(),
                                 "TEST",
                                 100.0F,
                                 "1111111111", 
                                 true,
                                 "SIVETEL","",0.0F,0.0F,""
                        ).save();
                
                isTest = true;
            }
            
            if(isTest){
               clearPhoneFields();
               dialog.dispose();
            }else{
                boolean validate = true;
                
                int selectedOperator = this.operatorCombo.getSelectedIndex();
                int selectedType     = this.typeCombo.getSelectedIndex();
                int selectedProduct  = this.productCombo.getSelectedIndex();
                
            
                // Any unselected combo aborts with a verification error before the credentials are
                // read.
                if(selectedOperator == -1 || selectedType == -1 || selectedProduct == -1){
                    AppUtils.showError(AppStrings.ERROR_LABEL, AppStrings.VERIFY_MESSAGE, 5);
                    validate = false;
                }else{
                    // Defaults of "" mean a missing T or K counts as empty credentials.
                    String token = settings.getProperty("T", "");
                    String key = settings.getProperty("K", "");
                    
                    if(token.isEmpty() || key.isEmpty()){
                        AppUtils.showError(AppStrings.ERROR_LABEL, AppStrings.INVALID_CREDENTIALS_MESSAGE, 15);
                        validate = false;
                    }
                }
                
                if(!validate)
                    return;
                
                PinOffer selectedItem = (PinOffer) this.productCombo.getSelectedItem();
                 
                String telephone      = this.phoneField.getText();
                String brand          = this.operatorCombo.getSelectedItem().toString();
                String recharge       = this.typeCombo.getSelectedItem().toString();
                float amount          = (float) selectedItem.getAmount();
                String clavecarrier   = selectedItem.getCarrierKey();
                String clavesucursal  = selectedItem.getBranchKey();       
                
                // Read again without defaults; the check above already ensured both are present
                // and non-empty.
                String token = settings.getProperty("T");
                String key   = settings.getProperty("K");
                
                JButton[] buttons = {acceptButton, cancelButton, balanceButton};
                
                // All three buttons stay disabled while the worker runs, preventing a second
                // purchase or balance query; done() re-enables them.
                for (JButton button : buttons) {
                    button.setEnabled(false);
                }

                dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                
                // doInBackground performs the network purchase off the event thread; done() then
                // updates the UI on it.
                new SwingWorker<Void, Void>() {
                    // Filled by PinService.processPinResponse in the background and read by done()
                    // for the tickets.
                    private List<String> pins = new ArrayList();
                    private String msgSuccess = null;
                    // Set to 1 only after a response without the error flag has been processed; an
                    // error flag or an exception leaves it at 0.
                    private int status = 0;
                    
                    public Void doInBackground() {

                        try {
                         
                              // The purchase uses the phone number, the branch key of the chosen
                              // offer, and the K and T credentials.
                              JSONObject response = BuyPinClient.buyRecharge(telephone, clavesucursal, key, token);
                              boolean hasErrors = response.getBoolean("error");
                              String msg = response.getString("message");
                              
                              if(hasErrors){
                                  AppUtils.showError(AppStrings.ERROR_LABEL, msg, 5);
                              }else{
                                  PinService.processPinResponse(
                                           pins,
                                           response,
                                           dialog,
                                           session,
                                           "RECARGA",
                                           clavecarrier,
                                           brand,
                                           recharge,
                                           amount,
                                           commission,
                                           clavesucursal,
                                           amount,
                                           AppStrings.RECHARGE_VALIDATION_MESSAGE
                                   ); 

                                  // Kept for done(), which reads the status set alongside it.
                                  msgSuccess = msg;
                                  status = 1;
                              }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            AppUtils.showError(AppStrings.ERROR_LABEL,
                                   ex.getMessage(), 5);
                        }
                        return null;
                    }
                    
                     // Restores the cursor and buttons first, so they come back whether or not the
                     // purchase succeeded.
                     public void done()
                     {
                         dialog.setCursor(Cursor.getDefaultCursor());
                         
                         JButton[] buttons = {acceptButton, cancelButton, balanceButton};
                         
                          for (JButton button : buttons) {
                             button.setEnabled(true);
                         }
                    
                         if(status == 1){
                            // Two tickets are built from the same data, differing only in the
                            // heading ("CONTROL DE PINES" or "(ORIGINAL) CLIENTE") and the "QR" or
                            // "QR-v" argument; both charge amount plus commission, e.g. 50 + 10.0
                            // = 60.0.
                            new PrintPinDialog(
                                        session,
                                        "RECARGA",
                                        pins,
                                        "OPERADORA : "+brand+"\nDESCRIPCION : "+recharge,
                                        PDFGenerator.generateTicket(
                                              session,
                                              "",
                                              brand.toUpperCase(),
                                              recharge.toUpperCase(),
                                              amount,
                                              amount+commission,
                                              "PIN DIGITAL CELULAR TELCEL "+telephone,
                                              SpellNumbers.getFullNumberText(amount),
                                              pins,
                                              "CONTROL DE PINES",
                                              "RECARGA",
                                              "", "QR", "TK"
                                       ),
                                       PDFGenerator.generateTicket(
                                              session,
                                              "",
                                              brand.toUpperCase(),
                                              recharge.toUpperCase(),
                                              amount,
                                              amount+commission,
                                              "PIN DIGITAL CELULAR TELCEL "+telephone,
                                              SpellNumbers.getFullNumberText(amount),
                                              pins,
                                              "(ORIGINAL) CLIENTE",
                                              "RECARGA",
                                              "", "QR-v", "TK"
                                       )
                            ).show(dialog);
                            
                            // Rebuilds the type and product combos for the current operator, so
                            // the next sale starts from the first type.
                            updateTypes();
                            AudioStreamer.play(AudioStreamer.confirmationSound);
                            // Observers receive the code PinService.saleCode builds from the
                            // literal and the amount.
                            notifyObservers(PinService.saleCode("1122334455666", amount));
                            clearPhoneFields();
                        }else{
                            AudioStreamer.play(AudioStreamer.cancelSound);
                            AppUtils.showError(AppStrings.ERROR_LABEL, msgSuccess, 5);
                            msgSuccess = null;
                        }
                     }                 
                }.execute();
                
            }
        });
        
        // Cancel only disposes the dialog; no field is cleared.
        cancelButton.addActionListener(tf -> { dialog.dispose(); });
        
        dialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                operatorCombo.requestFocusInWindow();
            }
        });
        
        // The query runs on a plain Thread so the network call does not block the event thread
        // while the dialog is open.
        balanceButton.addActionListener(tf -> {
            String token = settings.get("T").toString();
            String key   = settings.get("K").toString();
            
             if (!token.isEmpty() && !key.isEmpty()) {
                  Thread balanceThread;

                (balanceThread = new Thread(() -> {
                    try {
                        JSONObject response = ServicesClient.getBalance(token, key);

                        // A missing error flag defaults to true, so such a response is reported as
                        // a failure.
                        if (response != null && !response.optBoolean("error", true)) {
                            JSONObject saldos = response.optJSONObject("data");
                            
                            if (saldos != null) {
                                // Missing balance fields read as 0.
                                float saldoRecargas = saldos.optFloat("saldo_tiempoaire", 0);
                                float saldoPagos    = saldos.optFloat("saldo_pagoservicios", 0);
                                
                                AppUtils.showInfo("E-SERVICIOS",
                                        "SALDO RECARGAS " + AppUtils.formatCurrency(saldoRecargas)
                                        + "| PINES Y SERVICIOS " + AppUtils.formatCurrency(saldoPagos), 5);

                                dialog.setTitle("Recargas App " + AppUtils.formatCurrency(saldoRecargas));
                                
                                 // Stores the balances, and show() reads STA for the dialog title
                                 // on its next run.
                                 AppUtils.saveEsProperty("STA", ""+saldoRecargas);
                                 AppUtils.saveEsProperty("SPS", ""+saldoPagos);
                                
                            } else {
                                AppUtils.showError(AppStrings.ERROR_LABEL, AppStrings.VERIFY_MESSAGE, 5);
                            }
                        } else {
                             // A null response gets a fixed connection message; otherwise the
                             // server message is used, falling back to VERIFY_MESSAGE.
                             String message = response != null ? response.optString("message", AppStrings.VERIFY_MESSAGE) : "No se pudo conectar con el servidor de servicios";
                            AppUtils.showError(AppStrings.ERROR_LABEL, message, 5);
                        }
                    } catch (Exception ex) {
                        AppUtils.showError(AppStrings.ERROR_LABEL, "Error al consultar saldo: " + ex.getMessage(), 5);
                    }
                })).start();
            } else 
                AppUtils.showError(AppStrings.ERROR_LABEL, AppStrings.INVALID_CREDENTIALS_MESSAGE, 5);
             // Runs right after the thread starts, before the balance arrives, so typing can
             // continue meanwhile.
             this.phoneField.requestFocus();
        });

        dialog.setVisible(true);        
        return 0;
    }

    /**
     * Called after a test record and after a successful sale so the next number starts empty.
     */
    final void clearPhoneFields() {
        this.phoneField.setText("");
        this.confirmPhoneField.setText("");
    }
    
    /**
     * Takes a JPanelVentaProductos but stores it as a java.util.Observer.
     */
    public final void addObserver(JPanelVentaProductos observer){
            this.observers.add(observer);
    }
    
    private void notifyObservers(String str){
        // Each observer gets update with a null Observable and the code string as the argument.
        observers.forEach((observer) -> observer.update(null, str));
    }
    
    /**
     * Value holder for one option; note is never null, and only amount and title are mutable
     * fields.
     */
    static final class ServiceOption {
        final boolean enabled;
        final String  code;
        private int amount;
        private String title;
        final String note;
        final String data;

        ServiceOption(boolean enabled, String code, int amount, String title, String note) {
            this(enabled, code, amount, title, note, null);
        }

        /**
         * Builds a disabled option with amount 0, the fixed title literal and an empty note,
         * carrying clave as the code.
         */
        static ServiceOption create(String clave, String data) {
            return new ServiceOption(false, clave, 0, "1122334455666", "", data);
        }
        
        ServiceOption(boolean enabled, String code, int amount, String title, String note, String data) {
            this.enabled = enabled;
            this.code    = code;
            this.amount  = amount;
            this.title   = title;
            // A null note becomes "", so label users and readers of note never see null.
            this.note    = (note != null) ? note : "";
            this.data    = data;
        }

        /**
         * Joins title and amount with a space, e.g. title "X" and amount 20 give "X 20".
         */
        final String label() {
            return this.title + " " + this.amount;
        }
    }
    
    /**
     * Paints its ImageIcon clipped to a rounded rectangle with a gray border; a missing icon or
     * one of another type falls back to normal JLabel painting.
     */
    private static final class RoundedIconLabel extends JLabel {
        private final int arc;

        RoundedIconLabel(int arc) {
            // The corner arc is 14 pixels.
            this.arc = 14;
            
            // Non-opaque so the parent background shows outside the rounded corners.
            setOpaque(false);
        }

        @Override
        protected final void paintComponent(Graphics g) {
            if(getIcon() == null || !(getIcon() instanceof ImageIcon) ) {
                super.paintComponent(g);
                return;
            }
            
            int w = getWidth();
            int h = getHeight();
            // A zero-sized label or one whose insets leave no inner area paints nothing.
            if (w <= 0 || h <= 0) return;

            Insets ins = getInsets();
            int innerW = w - ins.left - ins.right;
            int innerH = h - ins.top - ins.bottom;
            if (innerW <= 0 || innerH <= 0) return;
            
            ImageIcon icon = (ImageIcon) getIcon();
            Image img = icon.getImage();
            
            int origW = icon.getIconWidth();
            int origH = icon.getIconHeight();
            
            // Images are never enlarged, and larger ones are squeezed to the inner area without
            // keeping the aspect ratio, e.g. a 200x100 icon in a 120x80 area is drawn at 120x80.
            int drawW = Math.min(origW, innerW);
            int drawH = Math.min(origH, innerH);
            
            // Centers the image in the inner area, e.g. inner width 120 and draw width 64 give an
            // offset of insets.left + 28.
            int ix = ins.left + (innerW - drawW) / 2;
            int iy = ins.top + (innerH - drawH) / 2;
            
            // Works on a copy so the hints and clip do not leak into later painting, and the
            // finally block disposes it.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                
                // Clip redondeado
                RoundRectangle2D clip = new RoundRectangle2D.Float(ix, iy, drawW, drawH, arc, arc);
                g2.setClip(clip);
                
                // The background colour fills any transparent pixels of the image inside the clip.
                g2.drawImage(img, ix, iy, drawW, drawH, getBackground(), this);
            } finally {
                g2.dispose();
            }
            
            // Borde redondeado
            Graphics2D g3 = (Graphics2D) g.create();
            try {
                g3.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g3.setColor(Color.GRAY);
                // Width and height minus 1 keep the one-pixel stroke inside the image area.
                g3.drawRoundRect(ix, iy, drawW - 1, drawH - 1, arc, arc);
            } finally {
                g3.dispose();
            }
        }
    }

}
