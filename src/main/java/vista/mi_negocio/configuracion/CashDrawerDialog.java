/*
 * A modal Swing dialog that edits the cash-drawer settings: printer, a comma-separated code
 * string, a CUT value and a set of trigger options. All four are read from
 * AppUtils.getDrawerSettings() in the constructor and written back with setDrawerSetting on Save.
 * The open button sends the current code to the chosen printer through AppUtils.openCashDrawer, so
 * the setup can be tested without saving. The public static indices name positions in
 * triggerLabels, so the array order and those numbers must stay aligned.
 */
package vista.mi_negocio.configuracion;

import api.AppStrings;
import api.AppUtils;
import api.FormBuilder;
import api.printing.PrinterLookup;

import telrotia.IconButton;
import telrotia.PrinterPanel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import vista.opciones.PermissionsPanel;

/** Dialogo para la configuracion de cajon de dinero */
public final class CashDrawerDialog extends JDialog implements ActionListener{
    private PermissionsPanel optionSelector;
    /**
     * The order of these labels is the index contract used by the static index fields below, and
     * PermissionsPanel receives them in this order.
     */
    private String[] triggerLabels = {
        "ABRIR AL PROCESAR VENTA", "ABRIR AL PROCESAR VENTA > PAGO CON (ENTER)","ABRIR AL PROCESAR COMPRA",
        "ABRIR AL PROCESAR COMPRA > PAGO CON (ENTER)", "ABRIR AL REALIZAR SALIDAS DE EFECTIVO", "ABRIR AL REALIZAR ENTRADAS DE EFECTIVO",
        "ABRIR AL REALIZAR CORTE DE CAJA",
        "ABRIR AL REALIZAR CUENTAS POR PAGAR", "ABRIR AL REALIZAR CUENTAS POR COBRAR", "ABRIR AL REALIZAR ANTICIPO DE CLIENTE"
    };
    /*Modificadores*/
    public static int saleIndex  = 0;
    public static int saleEnterIndex  = 1;
    public static int purchaseIndex  = 2;
    public static int purchaseEnterIndex  = 3;
    public static int cashOutIndex = 4;
    public static int cashInIndex = 5;
    public static int cashCutIndex = 6;

    /**
     * Indices 7 to 9 continue the same array order.
     */
    public static int payableIndex = 7;
    public static int receivableIndex = 8;
    public static int advanceIndex = 9;
    /** Cobro de una venta en línea (historial/OnlineSalesPanel): la bandera de venta. */
    public static int drawerFlagIndex = saleIndex;
    /** Reembolso en efectivo de una venta en línea (historial/SalePanel): salida de efectivo. */
    public static int shoppingIndex = cashOutIndex;
    /*Modificadores*/
    private IconButton openDrawerButton, saveButton, defaultCodeButton, cancelButton;
    /**
     * The text fields show strings exactly as stored: the code as comma-separated numbers, and CUT
     * as entered.
     */
    private JTextField cutField, codeField, placeholderField;
    private JPanel contentPanel;
    private PrinterPanel printerSelector;
    private Properties settings;
    
    /*Banderas*/
    private boolean dirty = false;

    public CashDrawerDialog(JFrame owner, String title, boolean modal){
        super(owner,title, true );
        this.setIconImage(AppUtils.loadImage("icon.png"));
        this.setLayout(new BorderLayout());
        // Inicializar componentes
        this.settings   = AppUtils.getDrawerSettings();
        // The printer panel is filled empty here and set from the saved PRINTER value just below.
        printerSelector = new PrinterPanel("", false, true);
        optionSelector  = new PermissionsPanel(triggerLabels);
        // Loads the saved trigger selection in the same string form that getSelectionCode() writes
        // back on Save.
        optionSelector.setSelectionCode(settings.getProperty("CONFIG"));
        contentPanel    = new JPanel();
        printerSelector.selectPrinter(settings.getProperty("PRINTER") );
        // Recuperar codigo guardado o ASCII por defecto
        String savedCode = settings.getProperty("CODE");
        // A blank or missing CODE falls back to the default string. The same default appears in
        // the save and open paths, and all three must match.
        if (savedCode == null || savedCode.trim().isEmpty()) {
            savedCode = "27, 112, 0, 60, 120";
        }
        codeField = new JTextField(savedCode, 10);
        placeholderField     = new JTextField(10);
        placeholderField.setEnabled(false);
        // A missing CUT setting gives a null text, which JTextField shows as an empty field.
        cutField = new JTextField(settings.getProperty("CUT"), 10);
        
        openDrawerButton = new IconButton("ABRIR CAJ\u00d3N", "/i/config2_35x35.png", "");
        saveButton       = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_35x35.png", "");
        // This button fills the code field with an alternate code; it does not save it.
        defaultCodeButton     = new IconButton(AppStrings.SEARCH_LABEL, "/i/search_35x35.png", "");
        cancelButton     = new IconButton(AppStrings.CLOSE_LABEL, "/i/cancel_red_35x35.png", "");
        
        // Layout
        FormBuilder.of(contentPanel)
            .addRow(AppStrings.PRINTER_LABEL+" : ", printerSelector, FormBuilder::stretch).newLine()
            .addRow("C\u00d3DIGO : ", codeField, FormBuilder::stretch).newLine()
            .addRow("CORTE : ", cutField, FormBuilder::stretch).newLine()
            .addRow("", defaultCodeButton, FormBuilder::stretch).newLine()
            .add("",optionSelector);
        this.add(contentPanel, BorderLayout.CENTER);
        // Añadir panel inferior
        JPanel bottomPanel = new JPanel(new GridLayout(1,3));
        bottomPanel.add(openDrawerButton);
        bottomPanel.add(saveButton);
        bottomPanel.add(cancelButton);
        this.add(bottomPanel, BorderLayout.SOUTH);
        //Action Listeners
        this.defaultCodeButton.addActionListener(this);
        this.openDrawerButton.addActionListener(this);
        this.saveButton.addActionListener(this);
        this.cancelButton.addActionListener(this);
        
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.pack();
        this.setLocationRelativeTo(null);
        // The dialog was created modal, so setVisible blocks here until it is closed; the
        // following line runs only after that.
        this.setVisible(true);
        this.setModal(true);
    }

    /**
     * Each button is checked with its own if, and only one can match the event source. Save and
     * open leave the dialog open so the user can test and save repeatedly.
     */
    @Override
    public void actionPerformed(ActionEvent e){
        if(e.getSource() == cancelButton) this.hide();
        if(e.getSource() == defaultCodeButton){
            // Codigo alterno ESC p (pin 0, t1=148, t2=49)
            codeField.setText("27, 112, 0, 148,49");
        }
        if(e.getSource() == saveButton){
            // A blank code is saved as the default string, so the stored CODE is never empty after
            // a save.
            String code = codeField.getText();
            // Si el campo esta vacio, usar el codigo por defecto
            if(code == null || code.trim().isEmpty()){
                code = "27, 112, 0, 60, 120";
            }
            AppUtils.setDrawerSetting("CONFIG",   optionSelector.getSelectionCode());
            AppUtils.setDrawerSetting("CUT",      cutField.getText() );
            AppUtils.setDrawerSetting("PRINTER",  printerSelector.getSelectedPrinter() );
            AppUtils.setDrawerSetting("CODE",     code );
            AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL,"DATOS ACTUALIZADOS CORRECTAMENTE",5);
        }
        if(e.getSource() == openDrawerButton){
            String mp = printerSelector.getSelectedPrinter();
            // Names are compared case-insensitively. Names of virtual writers, and anything
            // PrinterLookup classifies as the default or no-printer entry, get a warning and
            // nothing is sent.
            if(mp.equalsIgnoreCase("Microsoft Print to PDF") || PrinterLookup.isDefaultPrinterName(mp) || PrinterLookup.isNoPrinterName(mp) ||
               mp.equalsIgnoreCase("FAX") ||
               mp.equalsIgnoreCase("OneNote (Desktop)") ||
               mp.equalsIgnoreCase("Microsoft XPS Document Writer")){
                AppUtils.showWarning("CAJON DE DINERO", "SELECCIONE UNA IMPRESORA VALIDA", 3);
            } else {
                // Obtener el codigo del campo o usar ASCII por defecto si esta vacio
                String code = codeField.getText();
                // The fallback applies only to the code that is sent; the field keeps its text,
                // and a blank field is stored as the same default on Save.
                if(code == null || code.trim().isEmpty()){
                    // Codigo ESC/POS por defecto
                    code = "27, 112, 0, 60, 120";
                }
                // Enviar orden de apertura con el codigo configurado
                AppUtils.openCashDrawer(mp, code);
            }
        }
    }
}
