/*
 * Edits a product's additional codes, with a text field above a CodeTablePanel and a delete button
 * below. Pressing Enter in the field, or calling submitField, upper-cases the text and passes it
 * to addCode. addCode rejects a code equal to the product's barcode or key, one used by another
 * catalog product, or one already in the table. Selecting a row copies its code into the field;
 * the Delete key on the table or the button removes the selected row. loadProduct sets the product
 * and fills the table with clones of its codes, and getCodes returns the table's live list.
 */
package vista.productos.codigos;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import modelo.producto.Producto;
import modelo.producto.ProductoCodigo;

public final class ProductCodesPanel extends JPanel implements ActionListener, FocusListener, KeyListener {

    private CodeTablePanel table;

    private JPanel inputPanel;
    private JPanel bottomPanel;

    private JLabel codeLabel;

    private RestrictedTextField codeField;

    private IconButton deleteButton;

    /**
     * Shown around an empty code field; the next key release restores the default border.
     */
    private final Border errorBorder = BorderFactory.createLineBorder(Color.RED, 1);
    /**
     * Taken from a plain JTextField so the red error border can be undone.
     */
    private final Border defaultBorder = new JTextField().getBorder();

    private Producto product;
    /**
     * Handed to CodeTablePanel, whose model keeps its own list; rows are read through getCodes.
     */
    private ArrayList<ProductoCodigo> codes;
    /**
     * Catalog searched for codes owned by other products; when null, that check is skipped.
     */
    private final ArrayList<Producto> products;

    public ProductCodesPanel(ArrayList<Producto> products) {
        super(new BorderLayout());
        this.products = products;
        codes = new ArrayList<>();
        table = new CodeTablePanel(codes);

        inputPanel = new JPanel(new BorderLayout(8, 0));
        inputPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        codeLabel = new JLabel("CÓDIGO : ");
        codeLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14));
        codeLabel.setForeground(Color.BLACK);

        codeField = new RestrictedTextField("", 20, 50, 14);
        codeField.setForeground(Color.BLACK);

        bottomPanel = new JPanel(new BorderLayout());

        deleteButton = new IconButton(AppStrings.DELETE_LABEL + " CÓDIGO", "/i/delete_25x25.png", 12);

        AppUtils.setHint(codeField, "Ingrese el código y presione la tecla ENTER.");

        inputPanel.add(codeLabel, BorderLayout.WEST);
        inputPanel.add(codeField, BorderLayout.CENTER);

        add(inputPanel, BorderLayout.NORTH);
        add(table, BorderLayout.CENTER);

        JPanel panelAux = new JPanel(new FlowLayout());
        panelAux.add(deleteButton);
        bottomPanel.add(panelAux, BorderLayout.SOUTH);
        add(bottomPanel, BorderLayout.SOUTH);

        deleteButton.addActionListener(this);
        // Waits until the selection settles, then copies the selected row's code into the field.
        table.table.getSelectionModel().addListSelectionListener((ee) -> {
            if (!ee.getValueIsAdjusting() && table.getSelectedRow() >= 0) {
                ProductoCodigo pc = table.getSelectedCode();
                if (table.table.getSelectedRow() >= 0) {
                    codeField.setText(pc.getCodigo());
                }
            }
        });

        // Clicking a row moves focus to the field with its text selected, ready to be overwritten.
        table.table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                codeField.requestFocus();
                codeField.selectAll();
            }
        });
        codeField.addKeyListener(this);
        codeField.addFocusListener(this);
        // Delete is bound only while the table itself has focus, so Delete inside the text field
        // still edits text.
        InputMap im = table.table.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap am = table.table.getActionMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        am.put("delete", new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                deleteSelected();
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == deleteButton) {
            deleteSelected();
        }
    }

    public void loadProduct(Producto p) {
        ArrayList<ProductoCodigo> auxList = new ArrayList<>();
        if (p.getListaProductoCodigo() != null && p.getListaProductoCodigo().size() > 0) {
            // Each code is cloned, so table edits never touch the product's own list; a null or
            // empty list gives an empty table.
            p.getListaProductoCodigo().forEach(co -> auxList.add((ProductoCodigo) co.clone()));
        }
        table.model.replaceCodes(auxList);
        // Set after the rows are replaced; addCode compares new codes against this product's
        // barcode, key and id.
        product = p;
    }

    public ArrayList<ProductoCodigo> getCodes() {
        return table.getCodes();
    }

    private void applyDefaultBorder(JTextField txt) {
        txt.setBorder(defaultBorder);
    }

    private void addCode(String txt) {
        if (!codeField.getText().isEmpty()) {
            if (product != null) {
                // Barcode and key are compared ignoring case; a match shows an error and empties
                // the field.
                if (txt.equalsIgnoreCase(product.getCodigoBarras())) {
                    AppUtils.showError("CÓDIGO REPETIDO", "El código ya es el código de barras principal del producto", 5);
                    codeField.setText("");
                    return;
                }
                if (product.getClave() != null && txt.equalsIgnoreCase(product.getClave())) {
                    AppUtils.showError("CÓDIGO REPETIDO", "El código ya es la clave alterna del producto", 5);
                    codeField.setText("");
                    return;
                }
            }
            String dato = txt;
            // Skips catalog entries with this product's id, or id 0 when there is no product. It
            // then matches ignoring case on barcode, key or any additional code. For example,
            // "ABC" collides with another product whose key is "abc".
            boolean encontrado = products != null && products.stream()
                    .filter((p) -> (p.getId() != (product != null ? product.getId() : 0)))
                    .anyMatch((p)
                            -> (dato.equalsIgnoreCase(p.getCodigoBarras())
                            || dato.equalsIgnoreCase(p.getClave())
                            || (p.getListaProductoCodigo() != null
                            && p.getListaProductoCodigo().size() > 0
                            && p.getListaProductoCodigo().stream().anyMatch((i) -> (i.getCodigo().equalsIgnoreCase(dato)))
                    )));

            if (!encontrado) {
                if (!table.model.containsCode(txt)) {
                    // Without a product the code gets id 1; the dialog overwrites every row's id
                    // with the real one on save.
                    int prodId = (product != null ? product.getId() : 1);
                    ProductoCodigo p = new ProductoCodigo(prodId, txt, 1, false);
                    table.model.addCode(p);
                    codeField.setText("");
                } else {
                    // The text is not cleared here, but both shown callers clear the field right
                    // after addCode returns.
                    AppUtils.showError("PRODUCTO INVALIDO", "Código de barras repetido en la lista", 5);
                }
            } else {
                AppUtils.showError("PRODUCTO INVALIDO", "El código ya pertenece a otro producto, verifique", 5);
                codeField.setText("");
            }
        } else {
            if (codeField.getText().isEmpty()) {
                // Marks the empty field red and focuses it; keyReleased restores the border on the
                // next key.
                codeField.setBorder(errorBorder);
                codeField.requestFocus();
            }
            AppUtils.showError("CAMPOS FALTANTES", "Llene todos los campos disponibles", 5);
        }
    }

    public void submitField() {
        if (codeField != null) {
            String txt = codeField.getText().trim().toUpperCase();
            if (!txt.isEmpty()) {
                addCode(txt);
                // Cleared even when addCode rejected the code, so a rejected entry is not kept.
                codeField.setText("");
            }
        }
    }

    private void clearField() {
        applyDefaultBorder(codeField);
        codeField.setText("");
    }

    private void deleteSelected() {
        // Acts only when a row is selected and rows exist, then resets the field and its border.
        if (table.hasSelection() && table.getCodes().size() > 0) {
            table.removeCode(table.getSelectedRow());
            table.model.fireTableDataChanged();
            clearField();
        }
    }

    public void resetPanel() {
        clearField();
        table.model.clearCodes();
    }

    public void focusField() {
        // Deferred so focus and selection apply after pending events, such as the dialog being
        // shown.
        SwingUtilities.invokeLater(() -> {
            codeField.requestFocusInWindow();
            codeField.selectAll();
        });
    }

    @Override
    public void keyTyped(KeyEvent ke) {

        // keyTyped carries the character, and Enter arrives as the same value as VK_ENTER. The
        // field is cleared whether or not a code was added.
        if (ke.getKeyChar() == KeyEvent.VK_ENTER && ke.getSource() == codeField) {
            String txt = codeField.getText().trim().toUpperCase();
            if (!txt.isEmpty()) {
                addCode(txt);
            }
            codeField.setText("");
        }
    }

    @Override
    public void keyPressed(KeyEvent ke) {
    }

    @Override
    public void keyReleased(KeyEvent ke) {
        // The cast holds because this listener is attached only to codeField; any key release
        // resets the border.
        applyDefaultBorder((JTextField) ke.getSource());
    }

    @Override
    public void focusGained(FocusEvent fe) {
        if (fe.getSource().equals(codeField)) {
            // Selecting everything on focus lets the next typed code replace the old text.
            codeField.selectAll();
        }
    }

    @Override
    public void focusLost(FocusEvent fe) {
    }

}
