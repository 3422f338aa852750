/*
 * Lets the user split a purchased product's pending quantity into lots, each with a code, an
 * expiry date and a quantity, held as rows of the embedded LoteTablePanel. Pressing Enter in the
 * quantity field checks the entry against stockLimit, then either appends a new row or rewrites
 * the row with the same code. Selecting a row copies its values back into the inputs for editing.
 * loadProducto resets the rows, the limit and the image for the next product, and callers read the
 * result through getTotalQuantity and getItemsWithStock. Row objects are shared with the table
 * model, so setting fields on them changes the table directly.
 */
package vista.compras_proveedor.lotes;

import api.AppStrings;
import api.AppUtils;

import com.toedter.calendar.JDateChooser;

import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.NumericTextField;
import telrotia.ProductImagePanel;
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

import modelo.compra.DetalleCompraLoteCaducidad;
import modelo.producto.Producto;

public final class LoteEntryPanel extends JPanel implements ActionListener, FocusListener, KeyListener {

    // ── Componentes ───────────────────────────────────────────────────────────
    private LoteTablePanel       lotesTable;
    private JPanel               fieldsPanel;
    private JPanel               centerPanel;
    private ProductImagePanel    imagePanel;
    private IconLabel            loteLabel;
    private IconLabel            caducidadLabel;
    private IconLabel            existenciaLabel;
    private RestrictedTextField  loteInput;
    private NumericTextField     cantidadInput;
    private JDateChooser         caducidadChooser;
    private IconButton           updateButton;

    // ── Estado ────────────────────────────────────────────────────────────────
    private final Border invalidBorder;  // borde rojo para campos inválidos
    private final Border defaultBorder;
    /**
     * keyTyped rejects any entry that would push the table's total above this value.
     */
    private int stockLimit; // cantidad máxima de unidades pendientes de lotear

    // ── Constructor ───────────────────────────────────────────────────────────
    public LoteEntryPanel(int cantidadPendiente) {
        super(new BorderLayout());
        this.stockLimit   = cantidadPendiente;
        this.invalidBorder = BorderFactory.createLineBorder(Color.RED, 1);
        // Taken from a fresh text field so that clearFields can restore the normal look after
        // markInvalid has painted the field red.
        this.defaultBorder = new JTextField().getBorder();

        lotesTable          = new LoteTablePanel();
        fieldsPanel         = new JPanel(new GridLayout(2, 4));
        centerPanel         = new JPanel(new BorderLayout());
        imagePanel          = new ProductImagePanel(AppUtils.resolveIcon("unknow_150x150.png"),150);
        loteLabel           = new IconLabel("LOTE",16);
        caducidadLabel      = new IconLabel("CADUCIDAD",16);
        existenciaLabel     = new IconLabel(AppStrings.QUANTITY_LABEL,16);
        loteInput           = new RestrictedTextField("",10,25,"L-123");

        cantidadInput       = new NumericTextField(4, "");
        caducidadChooser    = new JDateChooser("yyyy-MM-dd","####-##-##",'X');
        caducidadChooser.setLocale(AppUtils.LOCALE);
        caducidadChooser.setDate(new Date());
        caducidadChooser.setMinSelectableDate(new Date()); // no permite fechas pasadas
        // With focus traversal keys off, Tab no longer moves focus out of the quantity field and
        // arrives as a key event instead.
        cantidadInput.setFocusTraversalKeysEnabled(false);
        updateButton        = new IconButton(
                AppStrings.UPDATE_LABEL, "/i/update_25x25.png", 12);

        fieldsPanel.add(loteLabel);
        fieldsPanel.add(caducidadLabel);
        fieldsPanel.add(existenciaLabel);
        fieldsPanel.add(loteInput);
        fieldsPanel.add(caducidadChooser);
        fieldsPanel.add(cantidadInput);

        super.add(imagePanel, BorderLayout.WEST);
        centerPanel.add(fieldsPanel, BorderLayout.NORTH);
        centerPanel.add(lotesTable, BorderLayout.CENTER);
        super.add(centerPanel, BorderLayout.CENTER);

        updateButton.addActionListener(this);

        // Selección de fila → cargar datos en inputs para editar
        lotesTable.table.getSelectionModel().addListSelectionListener(e -> {
            // Acts only once the selection has settled on a real row; the inputs then take that
            // row's code, date and quantity.
            if (!e.getValueIsAdjusting() && lotesTable.getSelectedRow() >= 0) {
                var lote = lotesTable.getSelectedItem();
                if (lotesTable.table.getSelectedRow() >= 0) {

                    loteInput.setText(lote.getLote());
                    caducidadChooser.setDate(AppUtils.parseDate(lote.getFechaCaducidad()));
                    cantidadInput.setText("" + lote.getCantidad());
                }
            }

            // Runs for every selection event, including one that clears the selection, so focus
            // always returns to the quantity field.
            cantidadInput.requestFocus();
        });

        // Click en la tabla → enfocar y seleccionar cantidad
        lotesTable.table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // With all text selected, the next typed digits replace the row's quantity instead
                // of adding to it.
                cantidadInput.requestFocus();
                cantidadInput.selectAll();
            }
        });

        // Enter in the quantity field drives keyTyped, and both fields select their whole text on
        // focus through focusGained.
        cantidadInput.addKeyListener(this);
        loteInput.addFocusListener(this);
        cantidadInput.addFocusListener(this);
    }

    // ── ActionListener: updateButton ──────────────────────────────────────────
    @Override
    public void actionPerformed(ActionEvent e) {
        // With both the lote and the quantity filled, the entry goes through submitLote; otherwise
        // only the lote field can be marked red, and a message is shown.
        if (e.getSource() != updateButton) return;
        if (hasRequiredFields()) {
            submitLote();
        } else {
            highlightEmptyLote();
            AppUtils.showMessage("CAMPOS FALTANTES", "Llene todos los campos faltantes", 5);
        }
    }

    // ── Validaciones ──────────────────────────────────────────────────────────
    private void markInvalid(JTextField field) {
        // The red border stays until clearFields puts defaultBorder back.
        field.setBorder(invalidBorder);
        field.requestFocus();
    }

    private void highlightEmptyLote() {
        // Only the lote field is marked. An empty quantity leaves no field highlighted and relies
        // on the message alone.
        if (loteInput.getText().isEmpty()) { markInvalid(loteInput); return; }

    }

    // ── Carga de producto ─────────────────────────────────────────────────────
    public void loadProducto(Producto producto, int cantidadPendiente) {
        // Passing a fresh empty list leaves no rows from the previous product, and the message
        // line shows the new pending amount.
        stockLimit = cantidadPendiente;
        ArrayList<DetalleCompraLoteCaducidad> data = new ArrayList<>();
        lotesTable.setItems(data);
        imagePanel.loadImage(producto, 150, "");
        lotesTable.setMessage(AppStrings.PENDING_LABEL + " : " + cantidadPendiente);
    }

    // ── Getters ───────────────────────────────────────────────────────────────
    public ArrayList<DetalleCompraLoteCaducidad> getItemsWithStock() {
        // Returns a new list holding the same row objects, leaving out rows whose quantity is zero
        // or below.
        var result = new ArrayList<DetalleCompraLoteCaducidad>();
        for (var lote : lotesTable.getItems())
            if (lote.getCantidad() > 0) result.add(lote);
        return result;
    }

    // ── Utilidades ────────────────────────────────────────────────────────────
    private void clearFields() {
        // Only the code and the quantity are cleared; the date chooser keeps its last date, so the
        // next lot starts from it.
        loteInput.setBorder(defaultBorder);
        loteInput.setText("");
        cantidadInput.setText("");
    }

    public int getTotalQuantity() {
        int total = 0;
        for (var lote : lotesTable.getItems()) total += lote.getCantidad();
        return total;
    }

    private void submitLote() {
        // Without a selected row, nothing is changed and only a message is shown.
        if (!lotesTable.hasSelection()) {
            AppUtils.showMessage("PRECIO DE VENTA", "PRECIO NO ENCONTRADO", 4);
            return;
        }
        // This is the model's own object, so the setters below change the row even before
        // updateItem runs. A code that is already in the table edits its own row, not the selected
        // one.
        var item = lotesTable.getSelectedItem();
        for (var lote : lotesTable.getItems())
            if (lote.getLote().equals(loteInput.getText())) item = lote;
        item.setLote(loteInput.getText());
        item.setCaducidadFecha(AppUtils.formatDate(caducidadChooser.getDate()));
        // The quantity text must parse as a float here; hasRequiredFields only checks that it is
        // not empty.
        item.setCantidad(Float.parseFloat(cantidadInput.getText()));
        // updateItem finds the row by the item's new code. Because the item is already in the
        // list, a selected row that was given a new code is still found at its own position.
        lotesTable.updateItem(item);
        clearFields();
    }

    private boolean hasRequiredFields() {
        // Both texts must be non-empty; their contents are not checked here.
        return !loteInput.getText().isEmpty() && !cantidadInput.getText().isEmpty();
    }

    // ── KeyListener: Enter agrega o actualiza el lote ─────────────────────────
    @Override
    public void keyTyped(KeyEvent e) {
        // Only Enter is handled; any other typed character goes to the field unchanged.
        if (e.getKeyChar() != '\n') return;
        if (e.getSource() == loteInput && !loteInput.getText().isEmpty()) {
            caducidadChooser.requestFocus();
            return;
        }

        // A parsed quantity of zero or less is refused before any total is computed.
        int qty = AppUtils.parseQuantity(cantidadInput.getText());
        if (qty <= 0) {
            AppUtils.showMessage("CAMPOS FALTANTES", "Llene todos los campos disponibles", 5);
            return;
        }
        int currentTotal = getTotalQuantity();
        // The old quantity is subtracted only when a row is selected. With a limit of 10 and rows
        // A=3 and B=4, entering A with 5 gives 4+5=9 and is accepted if a row is selected; with no
        // selection it gives 7+5=12 and is rejected.
        if (lotesTable.containsLote(loteInput.getText()) && lotesTable.hasSelection())
            for (var lote : lotesTable.getItems())
                if (lote.getLote().equals(loteInput.getText())) currentTotal -= lote.getCantidad();
        // The new quantity is added to everything already in the table, except the old quantity
        // of the row it replaces. With a limit of 10 and 7 already loaded, 4 is rejected.
        if ((qty + currentTotal) > stockLimit || !hasRequiredFields()) {
            highlightEmptyLote();
            AppUtils.showMessage("CAMPOS FALTANTES", "Llene todos los campos disponibles", 5);
            return;
        }

        String loteCode = loteInput.getText();
        // A new code appends a row. An existing code goes through submitLote, which writes into
        // that code's row and needs a selection.
        if (!lotesTable.containsLote(loteCode)) {
            // The date comes from the chooser and the stored quantity is parsed from the text as a
            // float, while the limit check used the integer from parseQuantity.
            lotesTable.addItem(new DetalleCompraLoteCaducidad(1, loteCode,
                    AppUtils.formatDate(caducidadChooser.getDate()),
                    Float.parseFloat(cantidadInput.getText())));
            clearFields();
        } else {
            submitLote();
        }
        // Focus moves back to the lote field for the next entry, even when submitLote returned
        // early.
        loteInput.requestFocus();
    }

    @Override public void keyPressed(KeyEvent e)  {}
    @Override public void keyReleased(KeyEvent e) {}

    /**
     * Whichever registered field gains focus has its whole text selected; the cast holds because
     * only text fields register this listener.
     */
    @Override public void focusGained(FocusEvent e) { ((JTextComponent) e.getSource()).selectAll(); }
    @Override public void focusLost(FocusEvent e)   {}
}
