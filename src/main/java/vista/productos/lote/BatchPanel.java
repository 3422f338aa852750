/*
 * Edits the expiry lots of one product against a stock figure read from an outside text field.
 * loadProducto must run first, because it stores the product and that field and fills the table
 * with clones of the product's lots. The user types a lot name, an expiry date and a quantity into
 * the top fields. Enter or the buttons then add, update or delete rows in the BatchTablePanel
 * below, and each add or update is checked so the lots' quantities sum to no more than the stock.
 * Clicking a row copies it back into the fields, while getBatches and getTotal expose the edited
 * list and its sum.
 */
package vista.productos.lote;

import api.AppStrings;
import api.AppUtils;

import com.toedter.calendar.JDateChooser;

import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.NumericTextField;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import modelo.producto.LoteCaducidad;
import modelo.producto.Producto;

/**
 * Combina la tabla de lotes, y  los campos para agregar un lote.
 **/
public final class BatchPanel extends JPanel implements ActionListener, FocusListener, KeyListener {

    /**
     * Holds the model with the edited lots; every add, update and delete in this panel goes
     * through it.
     */
    private BatchTablePanel batchTable = new BatchTablePanel();
    private JPanel fieldsPanel = new JPanel(new GridLayout(2, 4));
    private IconLabel loteLabel = new IconLabel("LOTE", 16);
    private IconLabel caducidadLabel = new IconLabel("CADUCIDAD", 16);
    private IconLabel productoLabel = new IconLabel(AppStrings.QUANTITY_LABEL, 16);
    private RestrictedTextField loteField = new RestrictedTextField("", 10, 25, "123ABC");
    private NumericTextField cantidadField = new NumericTextField(4, "");
    private JDateChooser caducidadChooser = new JDateChooser("yyyy-MM-dd", "####-##-##", 'X');
    private IconButton addButton;
    private IconButton deleteButton;
    private IconButton updateButton;

    /**
     * defaultBorder comes from a fresh JTextField so that clearBorder can restore the normal look
     * after markInvalid has painted the red one.
     */
    private final Border redBorder = BorderFactory.createLineBorder(Color.RED, 1);
    private final Border defaultBorder = new JTextField().getBorder();

    /**
     * Set by loadProducto and read by addBatch for the id of each new lot.
     */
    private Producto producto;
    /**
     * Stock field supplied by loadProducto; its text is the upper limit for the summed lot
     * quantities, so every method that reads it needs loadProducto called first.
     */
    private JTextField existenciaField;

    public BatchPanel() {
        super(new BorderLayout());

        // Kept so the anonymous Delete-key action can call deleteSelected on this panel.
        final BatchPanel owner = this;

        caducidadChooser.setLocale(AppUtils.locale);
        // The chooser starts at today and blocks earlier dates, so an already expired date cannot
        // be picked in it.
        caducidadChooser.setDate(new java.util.Date());
        caducidadChooser.setMinSelectableDate(new java.util.Date());

        // With focus traversal keys off, Tab reaches the key listeners instead of moving focus.
        cantidadField.setFocusTraversalKeysEnabled(false);

        deleteButton = new IconButton(AppStrings.DELETE_LABEL, "/i/delete_25x25.png", 12);
        updateButton = new IconButton(AppStrings.UPDATE_LABEL, "/i/update_25x25.png", 12);
        addButton = new IconButton(AppStrings.ADD_LABEL, "/i/add_25x25.png", 12);


        fieldsPanel.add(loteLabel);
        fieldsPanel.add(caducidadLabel);
        fieldsPanel.add(productoLabel);
        fieldsPanel.add(loteField);
        fieldsPanel.add(caducidadChooser);
        fieldsPanel.add(cantidadField);

        add(fieldsPanel, BorderLayout.NORTH);
        add(batchTable, BorderLayout.CENTER);

        JPanel southPanel = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel(new FlowLayout());

        buttonPanel.add(addButton);
        buttonPanel.add(deleteButton);
        buttonPanel.add(updateButton);

        southPanel.add(buttonPanel, BorderLayout.SOUTH);

        add(southPanel, BorderLayout.SOUTH);

        addButton.addActionListener(this);
        deleteButton.addActionListener(this);
        updateButton.addActionListener(this);

        //EVENTO CLICK EN TABLE CARGOA LOS CAMPOS CON LOS DATOS
        batchTable.table.getSelectionModel().addListSelectionListener(lse -> {

            // Acts only on a finished selection change, and skips the no-selection case where the
            // row is -1.
            if (!lse.getValueIsAdjusting() && batchTable.getSelectedRow() >= 0) {

                LoteCaducidad l = batchTable.getSelectedBatch();

                // The label shows days to expiry for the clicked lot in front of the total.
                batchTable.showExpiry(AppUtils.parseDate(l.getFechaCaducidad()), AppUtils.toFloat(existenciaField.getText()));

                if (batchTable.table.getSelectedRow() >= 0) {
                    loteField.setText(l.getLote());
                    caducidadChooser.setDate(AppUtils.parseDate(l.getFechaCaducidad()));
                    cantidadField.setText("" + l.getExistenciaFinal());
                    // Selecting the quantity lets typing replace it for a quick update.
                    cantidadField.selectAll();
                }

 
            }

            // Runs even while the selection is adjusting or empty, so the quantity field takes
            // focus after any selection change.
            cantidadField.requestFocus();

        });

        // The key listeners send Enter to keyTyped, and the focus listeners select the whole text
        // on entry.
        loteField.addKeyListener(this);
        cantidadField.addKeyListener(this);
        loteField.addFocusListener(this);
        cantidadField.addFocusListener(this);

        //DELETE SELECT LOTE FROM TABLE
        InputMap tableInputMap = batchTable.table.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap tableActionMap = batchTable.table.getActionMap();
        // Delete is bound only while the table has focus, and it calls the same deleteSelected as
        // the button.
        tableInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");

        tableActionMap.put("delete", new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent evt) {
                owner.deleteSelected();
            }
        });


    }


    //CONTROLADOR DE BOTONES
    @Override
    public final void actionPerformed(ActionEvent e) {

        // These are separate checks; only the one matching the event source runs.
        if (e.getSource() == deleteButton) {
            deleteSelected();
        }

        if (e.getSource() == addButton) {
            addBatch();
        }

        if (e.getSource() == updateButton) {

            // An update needs a selected row and both text fields filled; otherwise a message says
            // which one is missing.
            if (batchTable.hasSelection()) {

                if (fieldsFilled()) {
                    updateSelected();
                } else {
                    highlightEmptyLote();
                    AppUtils.showMessage("CAMPOS FALTANTES", "Llene todos los campos faltantes", 5);
                }

            } else {
                AppUtils.showMessage(AppStrings.INVALID_LABEL, "Seleccione el Lote a actualizar", 5);
            }

        }

    }

    /**
     * A red border plus focus point the user to the field to fix.
     */
    private void markInvalid(JTextField t) {
        t.setBorder(redBorder);
        t.requestFocus();
    }

    /**
     * Only the lote field is marked; an empty quantity gets just the message.
     */
    private void highlightEmptyLote() {
        if (loteField.getText().isEmpty()) {
            markInvalid(loteField);
            return;
        }

    }

    //CARGA LOS LOTES DEL PRODUCTO A LA TABLA
    public final void loadProducto(Producto producto, JTextField existenciaField) {

        this.producto = producto;
        this.existenciaField = existenciaField;

        // The table gets a new list of clone() results, so table edits go to that list and those
        // objects, not to the product's own list.
        ArrayList<LoteCaducidad> list = new ArrayList<>();

        // A null product, a null lot list or an empty one all leave the table empty.
        if (producto != null && producto.getListaLoteCaducidads() != null && !producto.getListaLoteCaducidads().isEmpty()) {
            producto.getListaLoteCaducidads().forEach((LoteCaducidad l) -> {
                list.add((LoteCaducidad) l.clone());
            });
        }

        // existenciaField must be non-null here, because its text gives the stock limit shown in
        // the total.
        batchTable.setBatches(list, AppUtils.toFloat(this.existenciaField.getText()));
        this.producto = producto;

    }

  


    /**
     * Returns the model's live list, not a copy, so callers see later edits.
     */
    public final ArrayList<LoteCaducidad> getBatches() {
        return batchTable.getBatches();
    }

    //REMUEVE EL BORDO DEL TEXTFIELD
    private void clearBorder(JTextField t) {
        t.setBorder(defaultBorder);
    }

    //AGREGA LOTE AL TABLE SI NO EXISTE 
    private void addBatch() {

        // The default id is 1 while no product is loaded.
        int id = 1;

        if (this.producto != null) {
            id = this.producto.getId();
        }

        // Only emptiness is checked; a quantity that is not a valid float makes Float.parseFloat
        // throw NumberFormatException below.
        if (fieldsFilled()) {

            //AGREGA UN NUEVO LOTE EN CASO DE QUE NO EXISTA
            if (!batchTable.containsLote(loteField.getText())) {

                LoteCaducidad lote = new LoteCaducidad(id, loteField.getText(),
                                AppUtils.formatDate(caducidadChooser.getDate()),
                                Float.parseFloat(cantidadField.getText()), "PIEZA");
                // The table refuses the lot with a message if it would push the sum above the
                // stock; the fields are cleared either way.
                batchTable.addBatchWithinLimit(lote, AppUtils.toFloat(this.existenciaField.getText()));
                clearFields();

            } else {
                updateSelected(); //UPDATEA EL LOTE EXISTENTE
            }

            // Focus goes back to the lote field so the next lot can be typed at once.
            loteField.requestFocus();

        } else {
            highlightEmptyLote();
            AppUtils.showMessage("CAMPOS FALTANTES", "Llene todos los campos disponibles", 5);
        }

    }

    //LIMPIA LOS TEXTFIELDS
    private void clearFields() {

        clearBorder(loteField);

        loteField.setText("");
        cantidadField.setText("");

    }

    //DELETE SELECTED ROW FROM TABLE
    private void deleteSelected() {
        // Refuses when only one lot remains, so Delete never empties the table.
        if (batchTable.hasSelection() && batchTable.getBatches().size() > 1) {
            LoteCaducidad lote = batchTable.getSelectedBatch();
            // Removal is by lote name, which the model looks up again.
            batchTable.removeLote(lote.getLote(), AppUtils.toFloat(this.existenciaField.getText()));
            clearFields();
        }

    }

    private void updateSelected() {

        //checking for errors.
        if (batchTable.hasSelection()) {

            //run checks
            float total = AppUtils.toFloat(cantidadField.getText());
            LoteCaducidad l = batchTable.getSelectedBatch();

            // A lote name already in the table updates that lote, not the selected one.
            for (LoteCaducidad match : batchTable.getBatches()) {
                if (match.getLote().equals(loteField.getText())) {
                    l = match;
                }
            }

            // The sum leaves out the lot being replaced. Example: with stock 10, lots A=4 and B=3,
            // A chosen and 6 typed, total = 6 + 3 = 9, which passes; typing 8 gives 11 and is
            // refused.
            for (LoteCaducidad other : batchTable.getBatches()) {
                if (!other.getLote().equals(l.getLote())) {
                    total += other.getExistenciaFinal();
                }
            }

            // The stock text is parsed directly here, so it must be a valid float.
            if (total <= Float.parseFloat(this.existenciaField.getText())) {

                // The chosen object is changed in place; addBatch then finds it by its new name
                // and refreshes the row and the total.
                l.setLote(loteField.getText());
                l.setFechaCaducidad(AppUtils.formatDate(caducidadChooser.getDate()));
                l.setExistenciaFinal(Float.parseFloat(cantidadField.getText()));

                batchTable.addBatch(l, AppUtils.toFloat(this.existenciaField.getText()));
                clearFields();
            } else {
                AppUtils.showMessage("LOTE/CADUCIDAD", "LA CANTIDAD DEBE SER MENOR O IGUAL A LA EXISTENCIA", 5);
            }

        } else {
            AppUtils.showMessage("LOTE/CADUCIDAD", "EL LOTE YA EXISTE", 4);
        }
    }

    /**
     * Empties the fields and the table; the product and stock field stay as loadProducto left
     * them.
     */
    public final void reset() {
        clearFields();
        batchTable.clear();
    }

    private boolean fieldsFilled() {

        // Both text fields must be non-empty; their contents are not parsed here.
        if (!loteField.getText().isEmpty() && !cantidadField.getText().isEmpty()) {
            return true;
        }
        return false;

    }

    @Override
    public final void keyTyped(KeyEvent e) {

        // Enter in a non-empty lote field moves on to quantity; Enter anywhere else, including an
        // empty lote field, tries addBatch.
        if (e.getKeyChar() == KeyEvent.VK_ENTER) {

            if (e.getSource() == loteField && !loteField.getText().isEmpty()) {
                cantidadField.requestFocus();
            } else {
                addBatch();
            }

        }

    }

    @Override
    public final void keyPressed(KeyEvent e) {
    }

    @Override
    public final void keyReleased(KeyEvent e) {
    }

    /**
     * Selecting all on focus lets typing overwrite the text; the cast needs each registered source
     * to be a JTextComponent.
     */
    @Override
    public final void focusGained(FocusEvent e) {
        ((JTextComponent) e.getSource()).selectAll();

        if (e.getSource() == caducidadChooser) {
        }
    }

    @Override
    public final void focusLost(FocusEvent e) {

        if (e.getSource() == caducidadChooser) {
        }

    }

    //SUMA LA CANTIDAD DE TODAS LAS EXISTENCIAS
    public final float getTotal() {
        // total is a float, so fractional quantities are kept as they are added. Example: 2.5 + 2.5
        // gives 2.5, then 5.
        float total = 0;
        // Sums the same live list that the table shows.
        for (LoteCaducidad lote : batchTable.getBatches()) {
            total += lote.getExistenciaFinal();
        }
        String str = total + "";
        AppUtils.refresh();
        return total;

    }

   

}
