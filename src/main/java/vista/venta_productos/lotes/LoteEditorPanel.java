/*
 * Editor for assigning a sale quantity across a product's lots. loadProduct fills the table with
 * every lot at zero, and selecting a row copies its code, expiry date and quantity into the
 * fields. The user enters a quantity and presses Enter or the update button, and saveLote checks
 * it and writes it back to the row. totalQuantity holds the amount to place, and the "pending"
 * label always shows it minus the sum in the table.
 */
package vista.venta_productos.lotes;

import api.AppStrings;
import api.AppUtils;

import com.toedter.calendar.JDateChooser;

import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.NumericTextField;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import modelo.producto.Producto;
import modelo.ventas.DetalleVentaLoteCaducidad;

public final class LoteEditorPanel extends JPanel implements ActionListener, FocusListener, KeyListener {
    private LoteTablePanel lotesTable;
    private JPanel fieldsPanel;
    private IconLabel loteLabel;
    private IconLabel caducidadLabel;
    private IconLabel quantityLabel;
    private RestrictedTextField codigoField;
    private NumericTextField quantityField;
    private JDateChooser expiryChooser;
    private IconButton updateButton;
    private final Border redBorder = BorderFactory.createLineBorder(Color.RED, 1);
    /**
     * The default border is taken from a fresh text field so clearFields can undo the red error
     * border.
     */
    private final Border defaultBorder = new JTextField().getBorder();
    private int totalQuantity;

    public LoteEditorPanel() {
        super(new BorderLayout());
        this.lotesTable = new LoteTablePanel();
        this.fieldsPanel = new JPanel(new GridLayout(2, 4));
        this.loteLabel = new IconLabel("LOTE", 16);
        this.caducidadLabel = new IconLabel("CADUCIDAD", 16);
        this.quantityLabel = new IconLabel(AppStrings.QUANTITY_LABEL, 16);
        this.codigoField = new RestrictedTextField("", 10, 25, "L-123");
        // The lot code cannot be typed; it is only filled from the selected table row, so a blank
        // code means no row was picked.
        this.codigoField.setEditable(false);
        this.quantityField = new NumericTextField(4, "");
        this.expiryChooser = new JDateChooser("yyyy-MM-dd", "####-##-##", 'X');
        this.expiryChooser.setLocale(AppUtils.LOCALE);
        this.expiryChooser.setDate(new Date());
        this.expiryChooser.setEnabled(false);
        // Focus traversal keys are turned off on the quantity field, so Tab keys reach its
        // listeners instead of moving focus.
        this.quantityField.setFocusTraversalKeysEnabled(false);
        this.updateButton = new IconButton(AppStrings.UPDATE_LABEL, "/i/update_25x25.png", 12);
        this.fieldsPanel.add(this.loteLabel);
        this.fieldsPanel.add(this.caducidadLabel);
        this.fieldsPanel.add(this.quantityLabel);
        this.fieldsPanel.add(this.codigoField);
        this.fieldsPanel.add(this.expiryChooser);
        this.fieldsPanel.add(this.quantityField);
        this.add(this.fieldsPanel, "North");
        this.add(this.lotesTable, "Center");
        this.add(this.updateButton, "South");
        this.updateButton.addActionListener(this);
        this.lotesTable.table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && this.lotesTable.getSelectedRow() >= 0) {
                DetalleVentaLoteCaducidad lote = this.lotesTable.getSelectedLote();
                if (this.lotesTable.table.getSelectedRow() >= 0) {
                    this.codigoField.setText(lote.getLote());
                    this.expiryChooser.setDate(AppUtils.parseDate(lote.getFechaCaducidad()));
                    this.quantityField.setText("" + lote.getCantidad());
                }
            }
            // Focus moves to the quantity field on every selection event, including while the
            // selection is still adjusting.
            this.quantityField.requestFocus();
        });
        this.lotesTable.table.addMouseListener(new MouseAdapter(){

            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                LoteEditorPanel.this.quantityField.requestFocus();
                // Selecting all lets a typed number replace the old quantity at once.
                LoteEditorPanel.this.quantityField.selectAll();
            }
        });
        this.quantityField.addKeyListener(this);
        this.codigoField.addFocusListener(this);
        this.quantityField.addFocusListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == this.updateButton) {
            if (this.lotesTable.hasSelection()) {
                // isFormValid is checked here so the red border and message can be shown; saveLote
                // checks it again because Enter calls it directly.
                if (this.isFormValid()) {
                    this.saveLote();
                } else {
                    if (this.codigoField.getText().isEmpty()) {
                        // Only a blank lot code is marked in red; an invalid quantity gets just
                        // the message.
                        this.codigoField.setBorder(this.redBorder);
                        this.codigoField.requestFocus();
                    }
                    AppUtils.showMessage("CAMPOS FALTANTES", "Llene todos los campos faltantes", 5);
                }
            } else {
                AppUtils.showMessage(AppStrings.INVALID_LABEL, "Seleccione el LOTE a actualizar", 5);
            }
        }
    }

    public void loadProduct(Producto product, int totalQuantity) {
        this.totalQuantity = totalQuantity;
        ArrayList<DetalleVentaLoteCaducidad> existingLotes = new ArrayList<DetalleVentaLoteCaducidad>();
        if (product.getListaLoteCaducidads() != null && product.getListaLoteCaducidads().size() > 0) {
            // Each lot of the product becomes a new row built from its lot code, expiry date and
            // stock, with 0.0f as the last argument, so no lot starts with a quantity.
            product.getListaLoteCaducidads().forEach(l -> existingLotes.add(new DetalleVentaLoteCaducidad(1, l.getLote(), l.getFechaCaducidad(), l.getExistencia(), 0.0f)));
        }
        this.lotesTable.setLotes(existingLotes);
        String pendingText = AppStrings.PENDING_LABEL + " : " + totalQuantity;
        this.lotesTable.setTotalText(pendingText);
    }

    public ArrayList<DetalleVentaLoteCaducidad> getSelectedLotes() {
        ArrayList<DetalleVentaLoteCaducidad> result = new ArrayList<DetalleVentaLoteCaducidad>();
        ArrayList<DetalleVentaLoteCaducidad> allLotes = this.lotesTable.getLotes();
        for (int i = 0; i < allLotes.size(); ++i) {
            // Rows with a quantity of zero or less are left out, so only lots actually used are
            // returned.
            if (!((double)allLotes.get(i).getCantidad() > 0.0)) continue;
            result.add(allLotes.get(i));
        }
        return result;
    }

    private void clearFields() {
        this.codigoField.setBorder(this.defaultBorder);
        this.codigoField.setText("");
        this.quantityField.setText("");
    }

    public int getTotalQuantity() {
        return this.lotesTable.getTotalQuantity();
    }

    private int getQuantityExcluding(String loteCaducidad) {
        return this.lotesTable.getQuantityExcluding(loteCaducidad);
    }

    /**
     * A quantity is accepted only when it is above zero, within the lot's existenciaFinal plus the
     * quantity it already holds, and fits the rest of the total. Example: total 10 with 6 on other
     * lots leaves 4, so entering 5 is refused.
     */
    private void saveLote() {
        if (!this.isFormValid()) {
            return;
        }
        if (!this.lotesTable.hasSelection()) {
            AppUtils.showMessage("LOTE/CADUCIDAD", "SELECCIONE EL LOTE", 3);
            return;
        }
        DetalleVentaLoteCaducidad lote = this.lotesTable.getSelectedLote();
        float quantity = this.quantityField.getValue(0.0f);
        // A zero or negative quantity is dropped without a message.
        if (quantity <= 0.0f) {
            return;
        }
        // Available is the total minus what all other lots hold, matched case-insensitively on lot
        // code. With total 10, others 6 and an entry of 3, pending is 1 and the entry is kept. The
        // quantity is truncated to int for this test, so 4.9 counts as 4.
        int available = this.totalQuantity - this.getQuantityExcluding(lote.getLote());
        int pending = available - (int)quantity;
        if ((double)quantity <= (double)(lote.getExistenciaFinal() + lote.getCantidad()) && pending >= 0) {
            // existenciaFinal gets back the previous quantity of this lot before the new one is taken.
            lote.setExistenciaFinal(lote.getExistenciaFinal() + lote.getCantidad() - quantity);
            lote.setCantidad(quantity);
            // The edited object is passed to the table model's updateBatch so the row shows the
            // new values.
            this.lotesTable.addLote(lote);
            this.clearFields();
            // Pending is recomputed from the table sum, not from available, so it stays correct
            // after any mix of edits.
            String pendingText = AppStrings.PENDING_LABEL + " : " + (this.totalQuantity - this.lotesTable.getTotalQuantity());
            this.lotesTable.setTotalText(pendingText);
        }
    }

    private boolean isFormValid() {
        NumericTextField numField;
        // Requires a non-blank lot code and a quantity that parses as a number above zero.
        return !this.codigoField.getText().trim().isEmpty() && (this.quantityField instanceof NumericTextField ? (numField = this.quantityField).isValidNumber() && numField.getValue(0.0f) > 0.0f : !this.quantityField.getText().trim().isEmpty());
    }

    @Override
    public void keyTyped(KeyEvent evt) {
        switch (evt.getKeyChar()) {
            // Enter in the quantity field saves just like the update button.
            case '\n': {
                this.saveLote();
                break;
            }
        }
    }

    @Override
    public void keyPressed(KeyEvent keyEvent) {
    }

    @Override
    public void keyReleased(KeyEvent keyEvent) {
    }

    @Override
    public void focusGained(FocusEvent evt) {
        ((JTextComponent)evt.getSource()).selectAll();
        evt.getSource();
        JDateChooser jDateChooser = this.expiryChooser;
    }

    @Override
    public void focusLost(FocusEvent evt) {
        evt.getSource();
        JDateChooser jDateChooser = this.expiryChooser;
    }
}
