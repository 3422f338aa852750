/*
 * Shows a product list in a sortable table with four filters above it: text matched against any
 * column or the product search, text matched against any column, stock level, and classification.
 * Every filter change calls applyFilters, which rebuilds an AND of RowFilters and gives it to the
 * TableRowSorter, so view rows and model rows differ and selections are converted before reading
 * the model. Suggested reorder quantities are computed off the event thread by loadSuggestions and
 * handed to the model when ready, at construction and again in setProducts. A key listener gathers
 * digits typed on the table so getFilterText can return a barcode scanned while the table has
 * focus, and Escape on the table or any filter returns focus to the owner's inputField.
 */
package vista.compras_proveedor;

import api.AppStrings;
import api.AppUtils;
import api.ProductCache;

import telrotia.IconLabel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingWorker;
import javax.swing.table.TableRowSorter;

import modelo.compra.reposicion.ConfiguracionProveedor;
import modelo.compra.reposicion.SugerenciaCompra;
import modelo.compra.reposicion.SuggestionCache;
import modelo.producto.Classification;
import modelo.producto.Producto;

/**
 * Lista de productos del panel derecho (compras y traspasos): tabla filtrable por descripción,
 * código, existencia y clasificación, con la cantidad sugerida de reposición en la columna SUGERIDO.
 */
public class ProductSuggestionBase extends JPanel {

    /** Tabla de productos; el panel que la contiene registra en ella sus teclas Enter/Tab. */
    public final JTable table;
    /** La misma tabla, con el nombre que usan las subclases. */
    protected final JTable resultsTable;
    /** Campo al que regresa el foco con ESC (el código de barras del panel dueño); puede ser null. */
    protected JTextField inputField;
    /** Búsqueda por descripción (o cualquier dato del producto). */
    final JTextField descriptionField;
    /** Búsqueda por código de barras, clave o cualquier columna. */
    final JTextField codeField;
    /**
     * Its item order matches the stockFilter values 0 to 3; its listener stores the selected index
     * there.
     */
    final JComboBox<String> stockCombo;
    /**
     * Filled by fillCategories; the first item is the "all" entry with id 0, which adds no filter.
     */
    final JComboBox<Classification> categoryCombo;
    /** 0 todos, 1 sin existencia, 2 existencia mínima, 3 con existencia. */
    int stockFilter;
    /** Dígitos tecleados sobre la tabla (lector de código de barras con la tabla enfocada). */
    String typedDigits = "";

    /**
     * The list as received; fillCategories, loadSuggestions and getProducts read it.
     */
    private final ArrayList<Producto> productos;
    private final ProductoTableModel model;
    /**
     * Sorts and filters the table; applyFilters replaces its row filter on each call.
     */
    private final TableRowSorter<ProductoTableModel> sorter;

    public ProductSuggestionBase(ArrayList<Producto> productos, JTextField inputField) {
        super(new BorderLayout());
        this.productos = productos;
        this.inputField = inputField;
        model = new ProductoTableModel(productos);
        sorter = new TableRowSorter<>(model);
        table = new JTable(model);
        resultsTable = table;
        table.setRowSorter(sorter);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With reordering off, view column positions stay equal to model columns, so the renderer
        // set below keeps its column.
        table.getTableHeader().setReorderingAllowed(false);
        table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        table.setRowHeight(24);
        // Column index 2 gets the stock renderer, so the column order of ProductoTableModel must
        // keep stock there.
        table.getColumnModel().getColumn(2).setCellRenderer(new StockCellRenderer());
        table.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(final KeyEvent e) {
                // Keys without a digit character, such as arrows whose key char is undefined,
                // clear the digits on release, so moving through the table discards a partial
                // scan.
                if (!Character.isDigit(e.getKeyChar())) {
                    // any non-digit key clears the collected digits
                    typedDigits = "";
                }
            }

            @Override
            public final void keyTyped(final KeyEvent e) {
                if (Character.isDigit(e.getKeyChar())) {
                    // Digits accumulate across key events; a scanner typing 7501 leaves "7501"
                    // here.
                    typedDigits += e.getKeyChar();

                }
                // keyTyped comes after keyPressed, so a binding the owner sets on the pressed
                // Enter or Tab can still read the digits through getFilterText before they are
                // cleared here.
                if (e.getKeyChar() == '\n' || e.getKeyChar() == '\t') {
                    typedDigits = "";
                }
            }
        });

        descriptionField = new JTextField(12);
        codeField = new JTextField(8);
        // Items are in index order 0 all, 1 without stock, 2 minimum stock, 3 with stock, the
        // values stockFilter uses.
        stockCombo = new JComboBox<>(new String[]{AppStrings.ALL_LABEL, "SIN EXISTENCIA", "EXISTENCIA MÍNIMA", "CON EXISTENCIA"});
        categoryCombo = new JComboBox<>();
        // Runs before categoryCombo gets its action listener, so the selection caused by adding
        // the first item does not trigger filtering.
        fillCategories();
        descriptionField.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(final KeyEvent e) {
                // Filters on every key release, so the list narrows as the user types; Enter then
                // sends focus to the table.
                applyFilters();
                if (e.getKeyChar() == '\n') {
                    table.requestFocus();
                }
            }
        });
        codeField.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(final KeyEvent e) {
                applyFilters();
                if (e.getKeyChar() == '\n') {
                    table.requestFocus();
                }
            }
        });
        stockCombo.addActionListener((ActionEvent e) -> {
            // The index is stored before filtering because the stock RowFilter reads the field
            // when rows are evaluated.
            stockFilter = stockCombo.getSelectedIndex();
            applyFilters();
        });
        categoryCombo.addActionListener((ActionEvent e) -> applyFilters());
        // Enter on the stock combo applies the filters and moves on to the category combo, which
        // in turn sends Enter to the table, giving a keyboard path through the filters.
        stockCombo.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(final KeyEvent e) {
                // Enter applies the filters and moves focus to the category. Other keys do nothing.
                if (e.getKeyChar() == '\n') {
                    applyFilters();
                    categoryCombo.requestFocus();
                }
            }

            @Override
            public final void keyTyped(final KeyEvent e) {
            }
        });
        categoryCombo.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(final KeyEvent e) {
                if (e.getKeyChar() == '\n') {
                    applyFilters();
                    table.requestFocus();
                }
            }

            @Override
            public final void keyTyped(final KeyEvent e) {
            }
        });

        // ESC regresa el foco al campo del panel dueño.
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "focusInput");
        // The table and all four filter controls map Escape to the action name "focusInput"; with
        // inputField null Escape does nothing.
        table.getActionMap().put("focusInput", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                if (inputField != null) {
                    inputField.requestFocus();
                }
            }
        });
        // One shared action for the four filter controls, doing the same as the table's action.
        AbstractAction backToInput = new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                if (inputField != null) {
                    inputField.requestFocus();
                }
            }
        };
        // Bound only WHEN_FOCUSED, so Escape acts on the control that has focus.
        for (JComponent field : new JComponent[]{descriptionField, codeField, stockCombo, categoryCombo}) {
            field.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "focusInput");
            field.getActionMap().put("focusInput", backToInput);
        }

        JPanel searchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        searchPanel.add(new IconLabel(AppStrings.SEARCH_LABEL + " : "));
        searchPanel.add(descriptionField);
        searchPanel.add(new IconLabel("CÓDIGO : "));
        searchPanel.add(codeField);
        searchPanel.add(stockCombo);
        searchPanel.add(categoryCombo);
        add(searchPanel, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        // Starts the background computation last, once the model and table exist; the table shows
        // without suggestions until it ends.
        loadSuggestions();
    }

    /** Combina los filtros de texto, código, existencia y clasificación sobre la tabla. */
    final void applyFilters() {
        // Each entry must accept a row for it to show; blank text fields add an always-true
        // filter.
        List<RowFilter<ProductoTableModel, Integer>> filters = new ArrayList<>();
        // Search text and each cell pass through the same AppUtils.normalize and lowercasing, so
        // matching ignores case.
        final String filtroNormalizado = AppUtils.normalize(descriptionField.getText().trim()).toLowerCase();
        if (filtroNormalizado.isEmpty()) {
            filters.add(new RowFilter<ProductoTableModel, Integer>() {
                @Override
                public final boolean include(final Entry<? extends ProductoTableModel, ? extends Integer> entry) {
                    return true;
                }
            });
        } else {
            // First matches column text like a plain text filter. If no column contains
            // filtroNormalizado, the row can still pass through ProductCache.matchesSearch.
            filters.add(new RowFilter<ProductoTableModel, Integer>() {
                @Override
                public final boolean include(final Entry<? extends ProductoTableModel, ? extends Integer> entry) {
                    // getStringValue gives each cell as text; null cells are skipped.
                    for (int i = 0; i < entry.getValueCount(); i++) {
                        final String valor = entry.getStringValue(i);
                        if (valor == null)
                            continue;
                        if (AppUtils.normalize(valor).toLowerCase().contains(filtroNormalizado))
                            return true;
                    }

                    // The identifier is the model row index, so the Producto of that row is looked
                    // up directly.
                    final ProductoTableModel model = entry.getModel();
                    final Producto producto = model.getProductoAt(entry.getIdentifier());
                    // A row with no matching column can still pass when ProductCache.matchesSearch
                    // accepts the product for the same text.
                    return ProductCache.matchesSearch(producto, filtroNormalizado);
                }
            });
        }
        // Despite the field's name, every column is searched, as with the description text but
        // without the ProductCache fallback.
        final String codigoNormalizado = AppUtils.normalize(codeField.getText().trim()).toLowerCase();
        if (codigoNormalizado.isEmpty()) {
            filters.add(new RowFilter<ProductoTableModel, Integer>() {
                @Override
                public final boolean include(final Entry<? extends ProductoTableModel, ? extends Integer> entry) {
                    return true;
                }
            });
        } else {
            // Keeps a row if any non-null column value, normalized and lowercased, contains it.
            filters.add(new RowFilter<ProductoTableModel, Integer>() {
                @Override
                public final boolean include(final Entry<? extends ProductoTableModel, ? extends Integer> entry) {
                    for (int i = 0; i < entry.getValueCount(); i++) {
                        final String valor = entry.getStringValue(i);
                        if (valor == null)
                            continue;
                        if (AppUtils.normalize(valor).toLowerCase().contains(codigoNormalizado))
                            return true;
                    }
                    return false;
                }
            });
        }
        // Filters by stockFilter, read on every call: 1 keeps existencia <= 0, 2 keeps
        // 0 < existencia <= existenciaMinima, 3 keeps existencia > 0, any other value keeps all.
        filters.add(new RowFilter<ProductoTableModel, Integer>() {
            @Override
            public final boolean include(final Entry<? extends ProductoTableModel, ? extends Integer> entry) {
                final ProductoTableModel model = entry.getModel();
                final Producto producto = model.getProducto(entry.getIdentifier());

                if (stockFilter == 1) {
                    if (producto.getExistencia() <= 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
                if (stockFilter == 2) {
                    // Example with minimum 5: stock 3 passes, stock 0 fails because it belongs to
                    // the without-stock choice, and stock 6 fails.
                    if (producto.getExistencia() <= producto.getExistenciaMinima() && producto.getExistencia() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
                if (stockFilter == 3) {
                    if (producto.getExistencia() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return true;
            }
        });
        // A null selection or the "all" entry with id 0 adds no classification filter.
        Classification categoria = (Classification) categoryCombo.getSelectedItem();
        if (categoria != null && categoria.getId() > 0) {
            // Copied to a final local so the filter keeps the id chosen at this call.
            final int categoriaId = categoria.getId();
            filters.add(new RowFilter<ProductoTableModel, Integer>() {
                @Override
                public final boolean include(final Entry<? extends ProductoTableModel, ? extends Integer> entry) {
                    final ProductoTableModel model = entry.getModel();
                    final Producto producto = model.getProducto(entry.getIdentifier());
                    return ProductSuggestionBase.matchesCategory(categoriaId, producto);
                }
            });
        }
        // Replacing the filter refilters at once, so view indices and the selected row can change.
        sorter.setRowFilter(RowFilter.andFilter(filters));
    }

    /**
     * A null product never matches; otherwise the product's classification id must equal the
     * chosen one.
     */
    static boolean matchesCategory(int categoriaId, Producto producto) {
        return producto != null && producto.getIdClasificacion() == categoriaId;
    }

    /** Clasificaciones presentes en la lista, precedidas de TODOS (id 0). */
    private void fillCategories() {
        // LinkedHashMap keeps first-seen order and putIfAbsent keeps one entry per id:
        // classification ids 4, 2, 4 give the items all, 4, 2.
        Map<Integer, Classification> categorias = new LinkedHashMap<>();
        for (Producto producto : productos) {
            Classification c = producto.getClasificacion();
            if (c != null && c.getId() > 0) {
                categorias.putIfAbsent(c.getId(), c);
            }
        }
        // Products with no classification or an id of 0 or less get no entry of their own.
        categoryCombo.addItem(new Classification(0, AppStrings.ALL_LABEL));
        categorias.values().forEach(categoryCombo::addItem);
    }

    /** Calcula en segundo plano la cantidad sugerida de reposición (columna SUGERIDO). */
    public final void loadSuggestions() {
        // A shallow copy, so the background thread works on its own list and later additions to
        // productos do not reach it.
        final List<Producto> copia = new ArrayList<>(productos);
        new SwingWorker<Map<Integer, SugerenciaCompra>, Void>() {
            @Override
            protected Map<Integer, SugerenciaCompra> doInBackground() {
                return SuggestionCache.getInstance().buildSuggestions(0, new ConfiguracionProveedor(0), copia);
            }

            @Override
            protected void done() {
                // done runs on the event thread, so the model is updated there; get rethrows a
                // failure of doInBackground, which is logged while the model is left unchanged.
                try {
                    model.setDetalles(get());
                } catch (Exception ex) {
                    Logger.getLogger(ProductSuggestionBase.class.getName()).log(Level.WARNING, "No se pudieron calcular las sugerencias de compra", ex);
                }
            }
        }.execute();
    }

    public final void focusField() {
        descriptionField.requestFocus();
    }

    public final boolean hasSelection() {
        // getSelectedRow gives a view index, or -1 with nothing selected.
        return table.getSelectedRow() >= 0;
    }

    /** @return producto del renglón seleccionado, o null sin selección. */
    public final Producto getSelectedProduct() {
        int row = table.getSelectedRow();
        // The view index is converted because sorting and filtering reorder the rows.
        return row < 0 ? null : model.getProductoAt(table.convertRowIndexToModel(row));
    }

    /**
     * @return los dígitos leídos sobre la tabla cuando los hay (lector con la tabla enfocada); si no,
     *         el texto de búsqueda por descripción.
     */
    public final String getFilterText() {
        // Digits read on the table take precedence over the description text until a non-digit key
        // or Enter clears them.
        if (typedDigits != null && !typedDigits.isEmpty()) {
            return typedDigits;
        }
        return descriptionField.getText().trim();
    }

    /** Busca por código de barras, clave o código alterno; si no está en la lista se consulta la base. */
    public final Producto findByCode(String code) {
        return model.findProductoByCodigo(code);
    }

    public final Producto findById(int id) {
        return model.getProductoById(id);
    }

    public final boolean containsCode(String code) {
        return model.containsCodigo(code);
    }

    public final boolean containsId(int id) {
        return model.containsId(id);
    }

    public final void addProduct(Producto producto) {
        model.addProducto(producto);
    }

    public final void replaceProduct(Producto producto) {
        model.updateProducto(producto);
    }

    public final void refreshProduct(Producto producto) {
        // Same as replaceProduct.
        replaceProduct(producto);
    }

    public final void removeByCode(String code) {
        model.removeProductoByCodigo(code);
    }

    public final ArrayList<Producto> getProducts() {
        return productos;
    }

    public final void setProducts(ArrayList<Producto> products) {
        model.setProductos(products);
        loadSuggestions();
    }
}
