package telrotia;

import api.AppStrings;
import api.AppUtils;
import modelo.cliente.Cliente;
import modelo.cliente.Proveedor;
import vista.venta_productos.zonas.StatusDialog;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Small choice dialogs of the lists: a number of copies or units, a supplier, a client or a
 * delivery state. Each shows aceptar/cancelar; {@link #getResult()} keeps the button index of the
 * last one (0 aceptar, 1 cancelar, -1 closed).
 */
public final class CopiesDialog {

    /**
     * One instance keeps only the last button index; it stays -1 until a dialog is shown.
     */
    private int result = JOptionPane.CLOSED_OPTION;

    private int show(String title, String message, ImageIcon icon, JComponent field) {
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.add(new JLabel(message), BorderLayout.NORTH);
        panel.add(field, BorderLayout.CENTER);
        result = JOptionPane.showOptionDialog(null, panel, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, icon, OptionDialog.acceptCancelOptions(), field);
        return result;
    }

    /** Asks for a whole number from 1; returns the number shown when the dialog closes. */
    public int askCopies(String title, String message, ImageIcon icon) {
        // Starts at 1 and ranges from 1 to 500 in steps of 1.
        IntegerSpinner spinner = new IntegerSpinner(1, 1, 500, 1);
        show(title, message, icon, spinner);
        // The value is returned even after cancel or close; callers tell them apart by
        // getResult().
        return (Integer) spinner.getValue();
    }

    public int showOptions(String title, String message, ImageIcon icon) { return askCopies(title, message, icon); }

    public int getResult() {
        return result;
    }

    /** Id of the chosen supplier, or -1 if none was accepted. */
    public int getSelection() {
        SupplierComboBox combo = new SupplierComboBox(false, true);
        // The combo is read only when aceptar (index 0) was pressed; getSelectedSupplier may still
        // give null.
        Proveedor chosen = show(AppStrings.SUPPLIER_LABEL, "SELECCIONE AL " + AppStrings.SUPPLIER_LABEL,
                AppUtils.loadIcon("supplier_50x50.png"), combo) == 0 ? combo.getSelectedSupplier() : null;
        // -1 for cancel, close, or no supplier selected.
        return chosen == null ? -1 : chosen.getId();
    }

    /** Id of the chosen client, or -1 if none was accepted. */
    public int selectCliente() {
        ClientComboBox combo = new ClientComboBox(false, true);
        // The combo is editable, so getSelectedClient may fall back to the first shown entry when
        // the typed text matches nothing.
        Cliente chosen = show(AppStrings.CUSTOMER_LABEL, "SELECCIONE AL " + AppStrings.CUSTOMER_LABEL,
                AppUtils.loadIcon("customer_50x50.png"), combo) == 0 ? combo.getSelectedClient() : null;
        return chosen == null ? -1 : chosen.getId();
    }

    /** Delivery (route) state chosen in the zones state dialog, or "" if none. */
    public String selectEstado() {
        // Does not touch result, so getResult() still refers to the previous dialog.
        return new StatusDialog().chooseStatus(null);
    }
}
