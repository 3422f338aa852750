package vista.venta_productos;

import api.AppStrings;
import api.AppUtils;
import api.ProductCache;

import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.TableRowSorter;

import modelo.producto.Producto;

/**
 * Lista de productos de la venta (pestaña LISTA PRODUCTOS): tabla filtrable por descripción y por
 * código, con búsqueda en vivo o al presionar Enter (F10 alterna).
 */
public class SalesParentPanel extends JPanel {

    /**
     * Only a serialization version; nothing in this class reads it.
     */
    private static final long serialVersionUID = 1L;

    /** Tabla de productos; el panel de venta registra en ella sus teclas Enter/Tab/F12. */
    public final JTable table;
    /** Campo al que regresa el foco con ESC (el código de barras de la venta); puede ser null. */
    JTextField focusTarget;
    /** Búsqueda por descripción (o cualquier dato del producto). */
    JTextField mainInput;
    /** Búsqueda por código de barras, clave o código alterno. */
    JTextField secondaryInput;
    /** Dígitos tecleados sobre la tabla (lector de código de barras con la tabla enfocada). */
    String digitBuffer = "";

    /**
     * The sorter wraps this model, so table row numbers are view indices and must be converted
     * before they are used with the model.
     */
    private final ProductTableModel model;
    private final TableRowSorter<ProductTableModel> sorter;
    /**
     * Starts as true because the constructor attaches the live listeners; toggleSearchMode relies
     * on this flag always matching the listeners that are attached.
     */
    private boolean liveSearch = true;
    private int priceLevel;

    /**
     * The four listeners are kept in fields so toggleSearchMode can remove the exact instances it
     * added earlier; a new instance would not be removed.
     */
    private final KeyListener liveMainListener = new KeyReleaseApplyIListener(this);
    private final KeyListener liveSecondaryListener = new KeyReleaseApplyAltIListener(this);
    private final KeyListener enterMainListener = new EnterKeyApplyQListener(this);
    private final KeyListener enterSecondaryListener = new EnterKeyApplyIListener(this);

    public SalesParentPanel(ArrayList<Producto> products, JTextField focusTarget) {
        super(new BorderLayout());
        this.focusTarget = focusTarget;
        // A null list becomes an empty list, so the model never holds null.
        model = new ProductTableModel(products != null ? products : new ArrayList<>());
        sorter = new TableRowSorter<>(model);
        table = new JTable(model);
        table.setRowSorter(sorter);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With reordering off, view column 2 stays the column that gets the color renderer below.
        table.getTableHeader().setReorderingAllowed(false);
        table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        table.setRowHeight(24);
        table.getColumnModel().getColumn(2).setCellRenderer(new ColorCellRenderer());
        // Digits typed while the table has focus are collected in digitBuffer, which
        // getSelectedBarcode reads first.
        table.addKeyListener(new DigitBufferKeyListener(this));

        mainInput = new RestrictedTextField("", 12, 40, "DESCRIPCI\u00d3N");
        secondaryInput = new RestrictedTextField("", 8, 20, AppStrings.BARCODE_LABEL);
        mainInput.addKeyListener(liveMainListener);
        secondaryInput.addKeyListener(liveSecondaryListener);

        // ESC regresa el foco al campo de código de barras de la venta.
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "focusZ");
        // The table and both fields bind ESC to the same action key "focusZ", but the table gets
        // FocusZAction and the fields share one FocusZAltAction.
        table.getActionMap().put("focusZ", new FocusZAction(this));
        FocusZAltAction backToBarcode = new FocusZAltAction(this);
        for (JTextField field : new JTextField[]{mainInput, secondaryInput}) {
            field.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "focusZ");
            field.getActionMap().put("focusZ", backToBarcode);
        }

        JPanel searchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        searchPanel.add(new IconLabel(AppStrings.SEARCH_LABEL + " : "));
        searchPanel.add(mainInput);
        searchPanel.add(new IconLabel(AppStrings.BARCODE_LABEL + " : "));
        searchPanel.add(secondaryInput);
        add(searchPanel, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /** Filtra la tabla con el texto de ambos campos de búsqueda. */
    final void applyInput() {
        // Only the description text goes through AppUtils.normalize; the code is just trimmed and
        // lowercased.
        String text = AppUtils.normalize(mainInput.getText().trim()).toLowerCase();
        String code = secondaryInput.getText().trim().toLowerCase();
        // When both fields are empty the filter is removed, so every row shows again.
        if (text.isEmpty() && code.isEmpty()) {
            sorter.setRowFilter(null);
            return;
        }
        // The filter captures the text as it is now; later typing has no effect until applyInput
        // runs again.
        sorter.setRowFilter(new RowFilter<ProductTableModel, Integer>() {
            @Override
            public boolean include(Entry<? extends ProductTableModel, ? extends Integer> entry) {
                // The entry identifier is a model row index, so no view conversion is needed here.
                Producto producto = entry.getModel().getProduct(entry.getIdentifier());
                // The text is always checked, even when empty; an empty code skips the code check.
                return ProductCache.matchesSearch(producto, text) && (code.isEmpty() || matchesCode(producto, code));
            }
        });
    }

    /**
     * Case-insensitive substring match against barcode, clave and each alternate code, skipping
     * nulls. For example, "750" matches the barcode "7501234".
     */
    private static boolean matchesCode(Producto producto, String code) {
        if (producto.getCodigoBarras() != null && producto.getCodigoBarras().toLowerCase().contains(code)) {
            return true;
        }
        if (producto.getClave() != null && producto.getClave().toLowerCase().contains(code)) {
            return true;
        }
        return producto.getListaProductoCodigo() != null && producto.getListaProductoCodigo().stream()
                .anyMatch(pc -> pc.getCodigo() != null && pc.getCodigo().toLowerCase().contains(code));
    }

    /**
     * Alterna entre búsqueda en vivo (filtra con cada tecla) y búsqueda al presionar Enter, y lleva
     * el foco a la búsqueda.
     */
    public final void toggleSearchMode() {
        // The old mode's listeners are removed before the new ones are added, so a field never has
        // both. Going from live to Enter removes the live listener and adds the Enter listener.
        liveSearch = !liveSearch;
        mainInput.removeKeyListener(liveSearch ? enterMainListener : liveMainListener);
        secondaryInput.removeKeyListener(liveSearch ? enterSecondaryListener : liveSecondaryListener);
        mainInput.addKeyListener(liveSearch ? liveMainListener : enterMainListener);
        secondaryInput.addKeyListener(liveSearch ? liveSecondaryListener : enterSecondaryListener);
        mainInput.setToolTipText(liveSearch ? "B\u00daSQUEDA EN VIVO (F10)" : "B\u00daSQUEDA AL PRESIONAR ENTER (F10)");
        mainInput.requestFocus();
    }

    public final boolean hasSelection() {
        return table.getSelectedRow() >= 0;
    }

    /** @return producto del renglón seleccionado, o null sin selección. */
    public final Producto getSelectedProduct() {
        int row = table.getSelectedRow();
        // -1 means no selection. Otherwise the view row is converted because sorting or filtering
        // can change the row order.
        return row < 0 ? null : model.getProduct(table.convertRowIndexToModel(row));
    }

    /**
     * @return los dígitos leídos sobre la tabla cuando los hay (lector con la tabla enfocada); si no,
     *         el código de barras del producto seleccionado.
     */
    public final String getSelectedBarcode() {
        // Scanner digits typed on the table take priority over the selected row.
        if (digitBuffer != null && !digitBuffer.isEmpty()) {
            return digitBuffer;
        }
        Producto selected = getSelectedProduct();
        // Returns an empty string, not null, when nothing is selected.
        return selected != null ? selected.getCodigoBarras() : "";
    }

    /** Busca por código de barras, clave o código alterno; si no está en la lista se consulta la base. */
    public final Producto findByCode(String code) {
        return model.findProduct(code);
    }

    public final Producto findById(int id) {
        return model.getProductById(id);
    }

    public final boolean containsId(int id) {
        return model.getProductById(id) != null;
    }

    public final void updateProduct(Producto producto) {
        model.updateProduct(producto);
    }

    public final void addProduct(Producto producto) {
        model.putProduct(producto);
    }

    public final void setProducts(ArrayList<Producto> products) {
        model.setProducts(products);
    }

    /** Nivel de la lista de precios elegido en la venta (0 = todos). */
    public final void setPriceLevel(int level) {
        this.priceLevel = level;
        // Only repaints the table; the filter and the rows stay as they are.
        table.repaint();
    }

    public final JTextField getSearchField() {
        return mainInput;
    }
}
