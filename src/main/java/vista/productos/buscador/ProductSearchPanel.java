/*
 * Builds a Swing panel that lists products in a table, narrows them by text, state, an
 * amount-based category and supplier, and restores products or deletes them permanently; its
 * refresh loads Producto.getProductosOcultos. Every filter control leads to applyFilters, which
 * joins the active row filters with AND in a new TableRowSorter and then recomputes totals over
 * the visible rows. CategoryValueFilter defers to matchesFilter, which reads the category combo by
 * index, while matchesState reads the state combo by item text. Restores run through
 * restoreProducts, which updates caches and notifies listeners, and every restore or delete ends
 * in reloadProducts.
 */
package vista.productos.buscador;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.FormBuilder;
import api.GtinValidator;
import api.ProductCache;

import telrotia.ConfirmDialog;
import telrotia.FormattedNumberField;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.NumericTextField;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;
import telrotia.SupplierComboBox;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.RowFilter;
import javax.swing.table.TableRowSorter;

import modelo.cliente.Proveedor;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;
import modelo.ventaonline.SincronizadorEcommerce;

import vista.productos.ProductStockRenderer;
import vista.productos.ProductTableModel;

/**
 * Panel reutilizable de búsqueda de productos.
 * Muestra tabla de productos, filtros, imagen, totales y botones de papelera.
 */
public class ProductSearchPanel extends JPanel implements ActionListener, FocusListener, ItemListener {

    // Registro estático de listeners notificados cuando se restauran productos.
    private static final List<Consumer<List<Producto>>> globalListeners = new CopyOnWriteArrayList<>();
    // Listener local para notificaciones de este panel.
    private Consumer<List<Producto>> localListener;
    /**
     * Public so other code can reach the table. Its selection model feeds the thumbnail and date
     * summary, and its row indices are view indices that must go through convertRowIndexToModel
     * before model.getProduct.
     */
    public ProductSearchTable table;
    private ProductTableModel model;
    private RestrictedTextField txtSearch;
    private IconLabel labelCampo, labelMostrar, labelListaProductos, labelListaKilos, labelInversion, labelFiltro, labelBuscar;
    private JLabel lblResumen;
    private IconButton btnRestaurarSeleccionados, btnRestaurarTodos, btnEliminarSeleccionados, btnVaciarPapelera;
    private NumericTextField txtCantidad;
    private JComboBox<String> cbCategoria, cbMostrar;
    private SupplierComboBox cbProveedor;
    /**
     * List passed to the constructor, with null replaced by an empty list, and handed to
     * ProductTableModel; setProducts later swaps the model's contents and does not touch this
     * field.
     */
    private final ArrayList<Producto> productos;
    private JCheckBox chkBusquedaUniversal;

    // Controles del panel principal de búsqueda.
    private JPanel panelEtiquetas;
    private ProductImagePanel panelImagen;
    private JPanel panelPaginador;
    private JToggleButton togglePreciosTabla;
    private JButton btnRefrescar;
    private JPanel panelBarraBusqueda;

    /**
     * Builds every control for both layouts, wires the listeners and finally calls updateTotals so
     * the counters match the unfiltered table. In compact mode the category, state and supplier
     * combos are still created but not placed; applyFilters reads them anyway, so their default
     * selections apply.
     */
    public ProductSearchPanel(ArrayList<Producto> listaProductos) {
        super(new BorderLayout());
        this.productos = listaProductos != null ? listaProductos : new ArrayList<>();
        
        // Setup search option panel and initialize other UI parts
        boolean flagUniversal = AppSetting.BUSQUEDA_UNIVERSAL.getBoolean();
        // The checkbox starts from the BUSQUEDA_UNIVERSAL setting; toggling it reaches
        // applyFilters through actionPerformed, switching between token-wise and whole-text
        // matching.
        chkBusquedaUniversal = new JCheckBox("BUSQUEDA UNIVERSAL", flagUniversal);
        chkBusquedaUniversal.setToolTipText("Búsqueda Universal: busca en todos los atributos del producto (características, ubicación, clave SAT, códigos alternos, marca, categoría)");
        panelBarraBusqueda = new JPanel(new GridLayout(1, 1));
        
        panelPaginador = new JPanel(new BorderLayout());
        btnRestaurarSeleccionados = new IconButton("RESTAURAR SELECCIÓN", "/i/open_link_25x25.png", 14);
        btnRestaurarTodos = new IconButton("RESTAURAR TODOS", "/i/addProduct_25x25.png", 14);
        btnEliminarSeleccionados = new IconButton("ELIMINAR SELECCIÓN", "/i/delete_25x25.png", 14);
        btnVaciarPapelera = new IconButton("VACIAR PAPELERA", "/i/a/papelera_25x25.png", 14);

        // Panel principal: información del producto + filtros.
        panelEtiquetas = new JPanel();
        labelBuscar = new IconLabel(AppStrings.SEARCH_LABEL + " : ");
        // The B mnemonic on this label moves focus to the search field through setLabelFor.
        labelBuscar.setDisplayedMnemonic(KeyEvent.VK_B);
        if (AppUtils.compactMode) {
            txtSearch = new RestrictedTextField("", 15, 20, 14);
        } else {
            txtSearch = new RestrictedTextField("", 6, 20, 14);
        }
        labelBuscar.setLabelFor(txtSearch);
        labelCampo = new IconLabel(AppStrings.FILTER_LABEL + " : ");
        labelMostrar = new IconLabel("MOSTRAR : ");
        txtSearch.setAllowedChars(new char[]{'#', ' ', '.','@','-','/','&'}, false);

        // Tabla de productos.
        model = new ProductTableModel(productos);
        table = new ProductSearchTable(this, model);
        table.getTableHeader().setReorderingAllowed(false);
        // Installs a default sorter for now; every applyFilters call replaces it with a
        // TableRowSorter carrying the combined filter.
        table.setAutoCreateRowSorter(true);
        table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));

        // Panel de imagen del producto preseleccionado.
        panelImagen = new ProductImagePanel(
                AppUtils.loadIcon("unknow_150x150.png"), 150
        );

        txtCantidad = new NumericTextField(3, "");
        // Item positions matter: matchesFilter switches on the selected index, with 0 meaning no
        // category and 1 to 10 the entries below in this order, so inserting or reordering items
        // changes which test runs.
        cbCategoria = new JComboBox<>();
        cbCategoria.addItem(AppStrings.NONE_LABEL);
        cbCategoria.addItem("PRECIO/VENTA IGUAL A : ");
        cbCategoria.addItem("PRECIO/VENTA MAYOR A : ");
        cbCategoria.addItem("PRECIO/VENTA MENOR A : ");
        cbCategoria.addItem("PRECIO/COMPRA IGUAL A : ");
        cbCategoria.addItem("PRECIO/COMPRA MAYOR A : ");
        cbCategoria.addItem("PRECIO/COMPRA MENOR A : ");
        cbCategoria.addItem("DÍAS TRANSCURRIDOS EN VENTA : ");
        cbCategoria.addItem("DÍAS TRANSCURRIDOS EN COMPRA : ");
        cbCategoria.addItem("% UTILIDAD : ");
        cbCategoria.addItem("% UTILIDAD MAYOR A : ");

        // Unlike the category combo, matchesState compares the selected item's text to its case
        // labels, so items can be reordered freely, but a new item needs a matching case or it
        // excludes every row.
        cbMostrar = new JComboBox<>();
        cbMostrar.addItem(AppStrings.ALL_LABEL);
        cbMostrar.addItem("DISPONIBLES");
        cbMostrar.addItem("AGOTADOS");
        cbMostrar.addItem("EXISTENCIA MÍNIMA");
        cbMostrar.addItem("PAQUETES");
        cbMostrar.addItem("ACCESO RÁPIDO");
        cbMostrar.addItem("A GRANEL");
        cbMostrar.addItem("ONLINE");
        cbMostrar.addItem("SERVICIOS");
        cbMostrar.addItem("DESCUENTOS");
        cbMostrar.addItem("VARIANTES");
        cbMostrar.addItem("SIN VARIANTES");
        cbMostrar.addItem("VENDIDOS");
        cbMostrar.addItem("SIN VENTAS");
        cbMostrar.addItem("SIN VENTAS EN 1 AÑO");
        cbMostrar.addItem("SIN VENTAS EN 2 AÑOS");
        cbMostrar.addItem("SIN VENTAS EN 3 AÑOS");
        cbMostrar.addItem("SIN VENTAS EN 4 AÑOS");
        cbMostrar.addItem("COMPRADOS");
        cbMostrar.addItem("SIN COMPRAS");
        cbMostrar.addItem("SIN COMPRAS EN 1 AÑO");
        cbMostrar.addItem("SIN COMPRAS EN 2 AÑOS");
        cbMostrar.addItem("SIN COMPRAS EN 3 AÑOS");
        cbMostrar.addItem("SIN COMPRAS EN 4 AÑOS");
        cbMostrar.addItem("UTILIDAD SUPERIOR AL 50%");
        cbMostrar.addItem("UTILIDAD SUPERIOR AL 100%");
        cbMostrar.addItem("SIN UTILIDAD 0%");
        cbMostrar.addItem("CÓDIGO DE BARRAS INVÁLIDO");
        cbMostrar.addItem("SIN IMÁGEN");
        // Filtros específicos por giro.
        String giro = AppSetting.GIRO.getValue().toUpperCase();
        // The business type setting is uppercased and searched by substring, so one value can name
        // several types; lot/expiry is added for any of the three and the prescription item only
        // for pharmacy, both after the fixed items.
        if (giro.contains("ABARROTES") || giro.contains("FRUTAS") || giro.contains("FARMACIA")) {
            cbMostrar.addItem("LOTE/CADUCIDAD");
            if (giro.contains("FARMACIA")) {
                cbMostrar.addItem("RECETA");
            }
        }

        cbProveedor = new SupplierComboBox(true, true);

        // Labels de resumen debajo de la tabla.
        labelListaProductos = new IconLabel(AppStrings.PRODUCTS_LABEL + " : 0", "scanned_25x25.png");
        labelListaKilos = new IconLabel("EXISTENCIA : 0", "productosVendidos_25x25.png");
        labelInversion = new IconLabel("INVERSIÓN : $0.00", "anticipo_25x25.png");
        lblResumen = new JLabel();
        labelFiltro = new IconLabel(AppStrings.SUPPLIER_LABEL + " : ");

        AppUtils.setPlaceholder(this.txtSearch, "Ingresa la descripción del producto");
        togglePreciosTabla = new JToggleButton("");
        togglePreciosTabla.setIcon(AppUtils.loadIcon("precio_compra_18x18.png"));
        togglePreciosTabla.setToolTipText("PRESIONA PARA MOSTRAR PRECIO DE VENTA");
        
        btnRefrescar = new JButton(AppUtils.loadIcon("sync_18x18.png"));
        btnRefrescar.setToolTipText("Actualizar y recargar productos eliminados");

        // Panel principal con información del producto seleccionado.
        panelEtiquetas.add(panelImagen);
        JPanel pnlDatos = new JPanel(new GridBagLayout());

        // Campo de búsqueda y barra con checkbox, alternador de precios y refrescar.
        panelBarraBusqueda.add(txtSearch);
        JPanel contenedorSearch = new JPanel(new FlowLayout());
        contenedorSearch.add(chkBusquedaUniversal);
        contenedorSearch.add(togglePreciosTabla);
        contenedorSearch.add(btnRefrescar);

        // Compact mode places only the search label and field; the full layout adds the category
        // with its amount field, the state and supplier combos, and the container with the
        // checkbox, price toggle and refresh button.
        if (AppUtils.compactMode) {
            FormBuilder.of(pnlDatos).row()
                    .add(labelBuscar, txtSearch, FormBuilder::stretch);
            panelEtiquetas.add(pnlDatos, BorderLayout.EAST);
        } else {
            FormBuilder.of(pnlDatos)
                    .row().add(labelBuscar, panelBarraBusqueda, FormBuilder::stretch)
                    .row().add(labelCampo, cbCategoria).add("", txtCantidad).row()
                    .add(labelMostrar, cbMostrar, FormBuilder::stretch)
                    .row().add(labelFiltro, cbProveedor, FormBuilder::stretch)
                    .add("", contenedorSearch, FormBuilder::stretch);

            JPanel pnlDatosWrapper = new JPanel(new BorderLayout());
            pnlDatosWrapper.add(pnlDatos, BorderLayout.CENTER);
            pnlDatosWrapper.add(contenedorSearch, BorderLayout.SOUTH);
            panelEtiquetas.add(pnlDatosWrapper, BorderLayout.EAST);
        }

        // Panel inferior con totales y botones de papelera.
        JPanel pnlReg = new JPanel(new FlowLayout());
        pnlReg.add(labelListaProductos);
        pnlReg.add(labelListaKilos);
        pnlReg.add(labelInversion);

        JPanel pnlInf = new JPanel(new FlowLayout());
        pnlInf.add(lblResumen);

        JPanel pnlControles = new JPanel(new FlowLayout());
        pnlControles.add(btnRestaurarSeleccionados);
        pnlControles.add(btnRestaurarTodos);
        pnlControles.add(btnEliminarSeleccionados);
        pnlControles.add(btnVaciarPapelera);

        // The date summary label filled by the selection listener is shown only outside compact
        // mode; totals and trash buttons appear in both layouts.
        if (!AppUtils.compactMode) {
            panelPaginador.add(pnlInf, BorderLayout.NORTH);
        }
        panelPaginador.add(pnlReg, BorderLayout.CENTER);
        panelPaginador.add(pnlControles, BorderLayout.SOUTH);

        super.add(panelEtiquetas, BorderLayout.NORTH);
        super.add(new JScrollPane(table), BorderLayout.CENTER);
        super.add(panelPaginador, BorderLayout.SOUTH);

        // Listeners principales.
        txtSearch.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Enter in keyTyped, and Enter or Down in keyPressed, move focus to the table and
                // select the first view row, but only when the filtered table has at least one
                // row.
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER
                        || e.getKeyCode() == KeyEvent.VK_DOWN) {
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Enter is excluded so it only moves focus; any other released key, including
                // edits and deletions, re-runs applyFilters, so results follow each keystroke.
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    return;
                }
                applyFilters();
            }

        });
        txtCantidad.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Typing an amount does not filter by itself; Enter applies it and returns focus
                // to the search field.
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    applyFilters();
                    txtSearch.requestFocus();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

        });
        // The state and supplier combos re-filter on every key release, so arrowing through the
        // items filters live. A selection listener also re-filters when an item is chosen with the
        // mouse.
        cbMostrar.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                applyFilters();
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    txtSearch.requestFocus();
                }
            }
        });
        cbProveedor.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                applyFilters();
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    txtSearch.requestFocus();
                }
            }
        });
        // The category combo also filters on Enter and then moves to the amount field, since a
        // category without a positive amount adds no filter.
        cbCategoria.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    applyFilters();
                    txtCantidad.requestFocus();
                }
            }
        });

        // Combos fire a DESELECTED and a SELECTED event on each change; reacting only to SELECTED
        // runs applyFilters once per new choice.
        ItemListener filtroCombo = e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                applyFilters();
            }
        };
        cbMostrar.addItemListener(filtroCombo);
        cbProveedor.addItemListener(filtroCombo);
        cbCategoria.addItemListener(filtroCombo);

        // Listener de selección de fila: muestra imagen y fechas.
        table.getSelectionModel().addListSelectionListener(e -> {
            // Skips intermediate events while a selection is being dragged and does nothing once
            // the selection is empty, so the last thumbnail and summary stay shown.
            if (!e.getValueIsAdjusting() && hasSelection()) {
                Producto selected = getSelectedProduct();
                if (selected == null) {
                    return;
                }
                showThumbnail(selected);
                // Fechas de venta, compra y alta del producto.
                String resumen = "";
                // Joins the sale, purchase and creation dates that are present, with " | " only
                // between present parts: a product with just purchase and creation dates shows
                // "COMPRADO : x | AGREGADO : y", and one with none clears the label.
                String fechaVenta = (selected.getFechaVenta());
                if (fechaVenta != null && !fechaVenta.isEmpty()) {
                    resumen = "VENDIDO : " + AppUtils.formatDate(fechaVenta);
                }
                String fechaCompra = (selected.getFechaCompra());
                if (fechaCompra != null && !fechaCompra.isEmpty()) {
                    if (!resumen.isEmpty()) {
                        resumen += " | ";
                    }
                    resumen += "COMPRADO : " + AppUtils.formatDate(fechaCompra);
                }
                String creado = (selected.getFechaCreado());
                if (creado != null && !creado.isEmpty()) {
                    if (!resumen.isEmpty()) {
                        resumen += " | ";
                    }
                    resumen += "AGREGADO : " + AppUtils.formatDate(creado);
                }
                lblResumen.setText(resumen);
            }
        });

        // Renderizadores de columnas numéricas.
        ProductStockRenderer boldRight = new ProductStockRenderer();
        // Column indices 4 to 7 must exist in ProductTableModel; a model with fewer than eight
        // columns makes getColumn throw here.
        table.getColumnModel().getColumn(4).setCellRenderer(boldRight);
        table.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newCurrencyField());
        table.getColumnModel().getColumn(6).setCellRenderer(FormattedNumberField.newIntegerField());
        table.getColumnModel().getColumn(7).setCellRenderer(FormattedNumberField.newIntegerField());
        txtSearch.addFocusListener(this);
        txtCantidad.addFocusListener(this);

        // Menú contextual de la tabla: restaurar, eliminar, seleccionar, copiar.
        JPopupMenu pMenu = new JPopupMenu();
        // The context menu repeats the four trash buttons' actions and adds copy, select-all and
        // deselect; restore and delete act on the whole selection, while copy uses only the
        // product in the first selected row.
        Font fontMenu = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);

        JMenuItem jmRestaurarSel = new JMenuItem("RESTAURAR SELECCIÓN", AppUtils.loadIcon("open_link_25x25.png"));
        jmRestaurarSel.setFont(fontMenu);
        jmRestaurarSel.addActionListener(e -> restoreSelected());

        JMenuItem jmRestaurarTodos = new JMenuItem("RESTAURAR TODOS", AppUtils.loadIcon("addProduct_25x25.png"));
        jmRestaurarTodos.setFont(fontMenu);
        jmRestaurarTodos.addActionListener(e -> restoreAll());

        JMenuItem jmEliminar = new JMenuItem("ELIMINAR DEFINITIVAMENTE", AppUtils.loadIcon("delete_25x25.png"));
        jmEliminar.setFont(fontMenu);
        jmEliminar.addActionListener(e -> deleteSelected());

        JMenuItem jmVaciarPapelera = new JMenuItem("VACIAR PAPELERA", AppUtils.loadIcon("a/papelera_25x25.png"));
        jmVaciarPapelera.setFont(fontMenu);
        jmVaciarPapelera.addActionListener(e -> emptyTrash());

        JMenuItem jmCopiarCodigo = new JMenuItem("COPIAR " + AppStrings.BARCODE_LABEL, AppUtils.loadIcon("copy_25x25.png"));
        jmCopiarCodigo.addActionListener(e -> {
            Producto sel = getSelectedProduct();
            if (sel != null) {
                // Copies that one product's barcode text to the system clipboard and shows a
                // confirmation; with no selection nothing happens.
                StringSelection stringSelection = new StringSelection(sel.getCodigoBarras());
                Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
                clpbrd.setContents(stringSelection, null);
                AppUtils.showSuccess(AppStrings.BARCODE_LABEL, "CÓDIGO DE BARRAS COPIADO", 3);
            }
        });
        jmCopiarCodigo.setFont(fontMenu);

        JMenuItem jmSeleccionarTodos = new JMenuItem("SELECCIONAR TODOS", AppUtils.loadIcon("select_25x25.png"));
        jmSeleccionarTodos.setFont(fontMenu);
        jmSeleccionarTodos.addActionListener(e -> table.selectAll());

        JMenuItem jmDeseleccionar = new JMenuItem("DESELECCIONAR", AppUtils.loadIcon("cancel_red_25x25.png"));
        jmDeseleccionar.setFont(fontMenu);
        jmDeseleccionar.addActionListener(e -> table.clearSelection());

        pMenu.add(jmRestaurarSel);
        pMenu.add(jmRestaurarTodos);
        pMenu.add(jmEliminar);
        pMenu.add(jmVaciarPapelera);
        pMenu.addSeparator();
        pMenu.add(jmCopiarCodigo);
        pMenu.add(jmSeleccionarTodos);
        pMenu.add(jmDeseleccionar);
        table.setComponentPopupMenu(pMenu);
        // Buttons and the universal-search checkbox share actionPerformed, which dispatches on the
        // event source; the price toggle goes to itemStateChanged instead.
        btnRestaurarSeleccionados.addActionListener(this);
        btnRestaurarTodos.addActionListener(this);
        btnEliminarSeleccionados.addActionListener(this);
        btnVaciarPapelera.addActionListener(this);
        btnRefrescar.addActionListener(this);
        chkBusquedaUniversal.addActionListener(this);
        togglePreciosTabla.addItemListener(this);
        updateTotals();
    }

    /**
     * Aplica los filtros de la interfaz usando TableRowSorter.
     */
    private void applyFilters() {
        // Reads every control fresh on each call, so the full filter is rebuilt from scratch
        // rather than adjusted. The category filter later requires the parsed amount to be above
        // zero.
        float value = AppUtils.parseFloat(txtCantidad.getText());
        String searchText = txtSearch.getText();
        int stateIdx = cbMostrar.getSelectedIndex();
        int categoryIdx = cbCategoria.getSelectedIndex();
        // Casts the supplier combo's selection to Proveedor; an id of zero or below adds no
        // supplier filter.
        int proveedorId = ((Proveedor) cbProveedor.getSelectedItem()).getId();

        List<RowFilter<ProductTableModel, Integer>> filters = new ArrayList<>(2 + (stateIdx > 0 ? 1 : 0) + (categoryIdx > 0 && value > 0 ? 1 : 0));

        // Filtro de texto libre.
        if (searchText != null && !searchText.trim().isEmpty()) {
            if (chkBusquedaUniversal.isSelected()) {
                // Búsqueda universal: descompone tokens y aplica filtros de texto a cada uno.
                String[] tokens = searchText.trim().split("\\s+");
                // Splitting on runs of whitespace yields one filter per word, all joined by AND,
                // so "cable usb" keeps only rows where both "cable" and "usb" match somewhere in
                // the cells or the product's attributes, in any order.
                for (String token : tokens) {
                    if (token.isEmpty()) {
                        continue;
                    }
                    RowFilter<ProductTableModel, Integer> tokenFilter;
                    if (token != null && !token.trim().isEmpty()) {
                        // Each token is normalized and lowercased because ProductTextFilter
                        // compares it against cell text treated the same way; both sides must go
                        // through the same normalization or equal text could fail to match.
                        String f = AppUtils.normalizeText(token).toLowerCase().trim();
                        tokenFilter = new ProductTextFilter(this, f);
                    } else {
                        tokenFilter = new BlankTokenFilter(this);
                    }
                    filters.add(tokenFilter);
                }
            } else {
                // Búsqueda normal: toda la descripción sin separar en palabras.
                String f = searchText.trim();
                // Plain search keeps the trimmed text as one phrase, so "cable usb" needs that
                // exact sequence inside a single displayed cell, and product attributes outside
                // the table are not searched.
                RowFilter<ProductTableModel, Integer> textFilter;
                if (f != null && !f.trim().isEmpty()) {
                    String filterParam = AppUtils.normalizeText(f).toLowerCase().trim();
                    textFilter = new TextSearchFilter(this, filterParam);
                } else {
                    textFilter = new BlankSearchFilter(this);
                }
                filters.add(textFilter);
            }
        }

        // Filtro por estado: disponibles, agotados, variantes, etc.
        if (stateIdx > 0) {
            // Index 0 of the state combo means all products; any other index becomes a
            // StateFilter.
            filters.add(new StateFilter(this, stateIdx));
        }

        // Filtro por precio, días transcurridos o utilidad.
        if (categoryIdx > 0 && value > 0) {
            // Adds nothing when the amount is zero or negative, so choosing a category alone
            // leaves the rows unchanged.
            filters.add(new CategoryValueFilter(this, categoryIdx, value));
        }

        // Filtro por proveedor.
        if (proveedorId > 0) {
            filters.add(new SupplierFilter(this, proveedorId));
        }

        // RowFilter.andFilter excludes a row as soon as one filter rejects it; with an empty list
        // it includes every row, which is how a blank search with default combos shows the whole
        // list.
        RowFilter<ProductTableModel, Integer> finalFilter = RowFilter.andFilter(filters);

        ProductTableModel tableModel = (ProductTableModel) table.getModel();
        // The sorter is built over the table's current model and installed before updateTotals,
        // since updateTotals counts the rows the filtered view now exposes.
        TableRowSorter<ProductTableModel> sorter = new TableRowSorter<>(tableModel);
        sorter.setRowFilter(finalFilter);
        table.setRowSorter(sorter);

        // Update totals
        updateTotals();
    }

    /**
     * Verifica si el producto tiene algún PrecioCompra para el
     * proveedor indicado.
     */
    static boolean hasAttributeValue(int proveedorId, Producto p) {
        // Returns true on the first purchase price whose supplier id equals proveedorId; an empty
        // purchase price list gives false.
        ArrayList<PrecioCompra> lista = p.getListaPrecioCompra();
        for (int i = 0; i < lista.size(); i++) {
            if (lista.get(i).getIdProveedor() == proveedorId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if the given product matches the filtering condition defined
     * by the category index and value.
     *
     * @param categoryIndex the selected index in the category combo box
     * @param p the product to check
     * @param value the filter value
     * @return true if the product matches the filter condition
     */
    static boolean matchesFilter(int categoryIndex, Producto p, float value) {
        // Indices follow the category combo: 1 to 3 test sale prices, 4 to 6 purchase prices, 7
        // and 8 days since the last sale or purchase, and 9 and 10 utility. For price tests one
        // matching entry is enough, so with value 20 a product priced 15 and 25 passes both
        // "greater than" and "less than".
        if (categoryIndex == 1) {
            ArrayList<ProductoPresentacion> ps = p.getListaPrecioVenta();
            for (int i = 0; i < ps.size(); i++) {
                // Equality compares floats exactly, so the typed amount must equal the stored
                // price bit for bit; a price computed to 19.990001 does not match a typed 19.99.
                if (ps.get(i).getPrecioVenta() == value) {
                    return true;
                }
            }
        }
        if (categoryIndex == 2) {
            ArrayList<ProductoPresentacion> ps = p.getListaPrecioVenta();
            for (int i = 0; i < ps.size(); i++) {
                if (ps.get(i).getPrecioVenta() > value) {
                    return true;
                }
            }
        }
        if (categoryIndex == 3) {
            ArrayList<ProductoPresentacion> ps = p.getListaPrecioVenta();
            for (int i = 0; i < ps.size(); i++) {
                if (ps.get(i).getPrecioVenta() < value) {
                    return true;
                }
            }
        }
        if (categoryIndex == 4) {
            ArrayList<PrecioCompra> pcs = p.getListaPrecioCompra();
            for (int i = 0; i < pcs.size(); i++) {
                if (pcs.get(i).getPrecio() == value) {
                    return true;
                }
            }
        }
        if (categoryIndex == 5) {
            ArrayList<PrecioCompra> pcs = p.getListaPrecioCompra();
            for (int i = 0; i < pcs.size(); i++) {
                if (pcs.get(i).getPrecio() > value) {
                    return true;
                }
            }
        }
        if (categoryIndex == 6) {
            ArrayList<PrecioCompra> pcs = p.getListaPrecioCompra();
            for (int i = 0; i < pcs.size(); i++) {
                if (pcs.get(i).getPrecio() < value) {
                    return true;
                }
            }
        }
        // The float amount is truncated to whole days, so 30.9 checks 30 and 0.5 checks 0; a
        // missing or unparseable date never matches.
        if (categoryIndex == 7) {
            // Días transcurridos en venta.
            return isOlderThanDays(p.getFechaVenta(), (int) value);
        }
        if (categoryIndex == 8) {
            // Días transcurridos en compra.
            return isOlderThanDays(p.getFechaCompra(), (int) value);
        }
        if (categoryIndex == 9) { // % UTILIDAD (igual a)
            if (p == null) {
                return false;
            }
            ArrayList<ProductoPresentacion> plist = p.getListaPrecioVenta();
            if (plist == null || plist.isEmpty()) {
                return false;
            }
            for (int j = 0; j < plist.size(); j++) {
                float prc = ProductCache.calculateProductUtility(p, plist.get(j));
                // prc is the utility as a fraction. Two roundings let the user type either form:
                // for prc 0.3456, percent2 is 34.56 and percent4 is 0.35, so 35 passes through the
                // 0.5 tolerance on percent2 and 0.35 through the 0.01 tolerance on percent4; the
                // last test compares the raw fraction.
                float percent2 = (float) (Math.round(prc * 10000.0) / 100.0);
                float percent4 = (float) (Math.round(prc * 100.0) / 100.0);
                if (Math.abs(percent2 - value) < 0.5f || Math.abs(percent4 - value) < 0.01f || Math.abs(prc - value) < 0.005f) {
                    return true;
                }
            }
            return false;
        }
        if (categoryIndex == 10) { // % UTILIDAD MAYOR A
            if (p == null) {
                return false;
            }
            ArrayList<ProductoPresentacion> plist = p.getListaPrecioVenta();
            if (plist == null || plist.isEmpty()) {
                return false;
            }
            // Amounts above 1 are read as percentages and divided by 100, others as fractions: 50
            // and 0.5 both mean at least 50%, while 1 itself means 100%. The comparison is
            // inclusive, so a utility exactly at the threshold passes.
            float filterVal = value > 1f ? value / 100f : value;
            for (int j = 0; j < plist.size(); j++) {
                float prc = ProductCache.calculateProductUtility(p, plist.get(j));
                if (prc >= filterVal) {
                    return true;
                }
            }
            return false;
        }
        // Index 0 or any index above 10 matches nothing, and a price test with no passing entry
        // falls through to here.
        return false;
    }

    // --- Date helpers ---
    /**
     * Checks whether at least the specified number of days have passed since
     * the given date string.
     *
     * @param dateStr the date string (yyyy-MM-dd or yyyy-MM-dd hh:mm:ss)
     * @param days the number of days to check
     * @return true if the date is at least the given number of days old
     */
    private static boolean isOlderThanDays(String dateStr, int days) {
        // Accepts "yyyy-MM-dd" optionally followed by a space and a time; the text before the
        // first space is cut to ten characters and parsed as an ISO date, and any parse failure
        // gives false.
        if (dateStr == null || dateStr.trim().isEmpty()) {
            return false;
        }
        String datePart = dateStr.trim();
        if (datePart.contains(" ")) {
            datePart = datePart.split(" ")[0];
        }
        if (datePart.length() >= 10) {
            datePart = datePart.substring(0, 10);
        }
        try {
            LocalDate d = LocalDate.parse(datePart);
            // The threshold is inclusive: a date exactly 30 days back passes for 30 but not for
            // 31, and a future date gives a negative count that passes only for a day value of
            // zero or less.
            long daysBetween = ChronoUnit.DAYS.between(d, LocalDate.now());
            return daysBetween >= days;
        } catch (DateTimeParseException ex) {
            return false;
        }
    }

    /**
     * Resolves the index to the item text and matches on that. Alternate spellings with or without
     * accents, and a few labels not in the combo, are accepted; an index outside the combo yields
     * empty text, which falls to default and excludes the row.
     */
    boolean matchesState(int stateIdx, Producto p) {
        String sel = stateIdx >= 0 && stateIdx < cbMostrar.getItemCount() ? cbMostrar.getItemAt(stateIdx) : "";
        if (sel == null) {
            return false;
        }
        switch (sel.toUpperCase().trim()) {
            case "DISPONIBLES":
            case "CON EXISTENCIA":
                return p.getExistencia() > 0;
            case "AGOTADOS":
                return p.getExistencia() <= 0;
            case "EXISTENCIA MÍNIMA":
            case "EXISTENCIA MINIMA":
                return p.getExistencia() <= p.getExistenciaMinima();
            case "PAQUETES":
                return p.isPaquete();
            case "ACCESO RÁPIDO":
            case "ACCESO RAPIDO":
                return p.isAccesoRapido();
            case "A GRANEL":
                return p.isGranel();
            case "ONLINE":
                return p.isOnline();
            case "SERVICIOS":
                return p.isServicio();
            case "DESCUENTOS":
                return p.tieneDescuentos();
            case "VARIANTES":
                return p.tieneVariantes();
            case "SIN VARIANTES":
                return !p.tieneVariantes();
            case "VENDIDOS":
                return p.getFechaVenta() != null && !p.getFechaVenta().isEmpty();
            case "SIN VENTAS":
                return p.getFechaVenta() == null || p.getFechaVenta().isEmpty();
            case "SIN VENTAS EN 1 AÑO":
                // These cases need a recorded sale date older than N years, so never-sold products
                // are excluded here and appear under SIN VENTAS instead; a sale 18 months ago
                // passes for 1 year but not for 2.
                return p.getFechaVenta() != null && !p.getFechaVenta().isEmpty() && isOlderThanYears(p.getFechaVenta(), 1);
            case "SIN VENTAS EN 2 AÑOS":
                return p.getFechaVenta() != null && !p.getFechaVenta().isEmpty() && isOlderThanYears(p.getFechaVenta(), 2);
            case "SIN VENTAS EN 3 AÑOS":
                return p.getFechaVenta() != null && !p.getFechaVenta().isEmpty() && isOlderThanYears(p.getFechaVenta(), 3);
            case "SIN VENTAS EN 4 AÑOS":
                return p.getFechaVenta() != null && !p.getFechaVenta().isEmpty() && isOlderThanYears(p.getFechaVenta(), 4);
            case "COMPRADOS":
                return p.getFechaCompra() != null && !p.getFechaCompra().isEmpty();
            case "SIN COMPRAS":
                return p.getFechaCompra() == null || p.getFechaCompra().isEmpty();
            case "SIN COMPRAS EN 1 AÑO":
                return p.getFechaCompra() != null && !p.getFechaCompra().isEmpty() && isOlderThanYears(p.getFechaCompra(), 1);
            case "SIN COMPRAS EN 2 AÑOS":
                return p.getFechaCompra() != null && !p.getFechaCompra().isEmpty() && isOlderThanYears(p.getFechaCompra(), 2);
            case "SIN COMPRAS EN 3 AÑOS":
                return p.getFechaCompra() != null && !p.getFechaCompra().isEmpty() && isOlderThanYears(p.getFechaCompra(), 3);
            case "SIN COMPRAS EN 4 AÑOS":
                return p.getFechaCompra() != null && !p.getFechaCompra().isEmpty() && isOlderThanYears(p.getFechaCompra(), 4);
            case "UTILIDAD SUPERIOR AL 50%":
                // Thresholds are fractions as hasProfitAbove expects: 0.5 for 50% and 1.0 for
                // 100%, each inclusive.
                return hasProfitAbove(p, 0.5);
            case "UTILIDAD SUPERIOR AL 100%":
                return hasProfitAbove(p, 1.0);
            case "SIN UTILIDAD 0%":
                // A product with no sale prices, or with a purchase price of zero or below, counts
                // as having no utility. Otherwise only the first presentation is checked, and
                // anything up to 0.0001 (for example 0.00005) still counts as none.
                if (p == null) {
                    return false;
                }
                ArrayList<ProductoPresentacion> plist = p.getListaPrecioVenta();
                if (plist == null || plist.isEmpty()) {
                    return true;
                }
                if (p.getPrecioCompra() <= 0) {
                    return true;
                }
                float prc = ProductCache.calculateProductUtility(p, plist.get(0));
                // Consider no utility if profit percentage is 0 or negative
                return prc <= 0.0001f;
            case "CÓDIGO DE BARRAS INVÁLIDO":
            case "CODIGO DE BARRAS INVALIDO":
            case "INVALIDO":
                // Any barcode that GtinValidator.isValidCode rejects is listed.
                return !GtinValidator.isValidCode(p.getCodigoBarras());
            case "SIN IMÁGEN":
            case "SIN IMAGEN":
            case "SIN IMÁGENES":
                return !hasImage(p);
            case "CON IMÁGEN":
            case "CON IMAGEN":
                return hasImage(p);
            case "LOTE CADUCIDAD":
            case "LOTE/CADUCIDAD":
                return p.tieneLoteCaducidad();
            case "RECETA":
                return p.requiereReceta();
            default:
                return false;
        }
    }

    /**
     * Uses the same date normalization as isOlderThanDays, returning null for missing or
     * unparseable text so callers treat it as no date.
     */
    private static LocalDate parseDate(String dateStr) {
        if (dateStr == null || dateStr.trim().isEmpty()) {
            return null;
        }
        String datePart = dateStr.trim();
        if (datePart.contains(" ")) {
            datePart = datePart.split(" ")[0];
        }
        if (datePart.length() >= 10) {
            datePart = datePart.substring(0, 10);
        }
        try {
            return LocalDate.parse(datePart);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    /**
     * Verifica si un producto tiene imagen (PNG, JPG o JPEG) en la carpeta de imágenes.
     */
    private static boolean hasImage(Producto p) {
        // Looks for a file named by the product id with a .png, .jpg or .jpeg extension directly
        // under the images path; other extensions or names are not seen.
        if (p == null) return false;
        String folder = AppUtils.getImagesPath() + p.getId();
        return AppUtils.fileExists(folder + ".png")
            || AppUtils.fileExists(folder + ".jpg")
            || AppUtils.fileExists(folder + ".jpeg");
    }

    private boolean isOlderThanYears(String dateStr, int years) {
        LocalDate d = parseDate(dateStr);
        if (d == null) {
            return false;
        }
        // Strictly before the date N years back from today, so a date exactly N years ago does not
        // yet count.
        return d.isBefore(LocalDate.now().minusYears(years));
    }

    /**
     * Walks the visible rows in view order and maps each to its model row, so the totals follow
     * the current filter. Only positive stock is summed: stock 3 at purchase price 10.5 adds 3 to
     * stock and 31.5 to investment, while stock -2 adds nothing. The row count includes every
     * visible row, and the stock sum is cast to int for display, so 3.75 shows as 3.
     */
    private void updateTotals() {
        float totalExistencia = 0f;
        float totalInversion = 0f;
        int registros = table.getRowCount();
        for (int viewRow = 0; viewRow < registros; viewRow++) {
            int modelRow = table.convertRowIndexToModel(viewRow);
            Producto p = model.getProduct(modelRow);
            if (p != null) {
                float existencia = p.getExistencia();
                float precioCompra = p.getPrecioCompra();
                if (existencia > 0) {
                    totalExistencia += existencia;
                    totalInversion += (existencia * precioCompra);
                }
            }
        }
        labelListaProductos.setText(AppStrings.PRODUCTS_LABEL + " : " + AppUtils.formatNumber(registros));
        labelListaKilos.setText("EXISTENCIA : " + AppUtils.formatNumber((int) totalExistencia));
        labelInversion.setText("INVERSIÓN : " + AppUtils.formatCurrency(totalInversion));
    }

    /**
     * Uses the first selected view row, so with several rows selected only the topmost is
     * returned; null when nothing is selected.
     */
    private Producto getSelectedProduct() {
        int i = table.getSelectedRow();
        if (i < 0 || i >= table.getRowCount()) {
            return null;
        }
        int modelIndex = table.convertRowIndexToModel(i);
        return model.getProduct(modelIndex);
    }

    /**
     * Loads the product and its barcode into the image panel; null is ignored.
     */
    private void showThumbnail(Producto p) {
        if (p == null) {
            return;
        }
        panelImagen.loadImage(p, 150, p.getCodigoBarras());
    }

    /**
     * Returns true if at least one row is selected (supports multi-select).
     */
    private boolean hasSelection() {
        return !table.getSelectionModel().isSelectionEmpty();
    }

    /**
     * Only the price toggle is registered with this listener. It swaps icon and tooltip to
     * describe the opposite state, redraws the selected product's thumbnail and returns focus to
     * the search field.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (togglePreciosTabla.isSelected()) {
            togglePreciosTabla.setIcon(AppUtils.loadIcon("precio_venta_18x18.png"));
            togglePreciosTabla.setToolTipText("PRESIONA PARA MOSTRAR PRECIO DE COMPRA");
        } else {
            togglePreciosTabla.setIcon(AppUtils.loadIcon("precio_compra_18x18.png"));
            togglePreciosTabla.setToolTipText("PRESIONA PARA MOSTRAR PRECIO DE VENTA");
        }
        if (hasSelection()) {
            showThumbnail(getSelectedProduct());
        }
        txtSearch.requestFocus();
    }

    /**
     * Returns an array of model row indices for all currently selected rows.
     */
    private int[] getSelectedModelRows() {
        // Converts every selected view row to its model row and sorts the result ascending, so
        // batch actions see products in model order regardless of the current sort.
        int[] viewRows = table.getSelectedRows();
        int[] modelRows = new int[viewRows.length];
        for (int i = 0; i < viewRows.length; i++) {
            modelRows[i] = table.convertRowIndexToModel(viewRows[i]);
        }
        Arrays.sort(modelRows);
        return modelRows;
    }

    /**
     * Selecting all text on entry lets the next keystroke replace the previous search or amount;
     * leaving the search field clears its selection, while the amount field keeps it.
     */
    @Override
    public void focusGained(FocusEvent e) {
        if (e.getSource().equals(txtSearch)) {
            txtSearch.selectAll();
        }
        if (e.getSource().equals(txtCantidad)) {
            txtCantidad.selectAll();
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (e.getSource().equals(txtSearch)) {
            txtSearch.select(0, 0);
        }
    }

    /**
     * Replaces the table contents with Producto.getProductosOcultos, then reloads the supplier
     * combo and reselects the same position when still in range, which gives the previous supplier
     * only if the list order is unchanged. applyFilters then runs again so the filter uses the
     * reselected supplier.
     */
    private void reloadProducts() {
        // Recargar en la tabla los productos de la papelera
        setProducts(new Producto().getProductosOcultos());

        // Recargar la lista de proveedores conservando el proveedor seleccionado
        int selIndex = cbProveedor.getSelectedIndex();
        cbProveedor.reload();
        if (selIndex >= 0 && selIndex < cbProveedor.getItemCount()) {
            cbProveedor.setSelectedIndex(selIndex);
        }
        applyFilters();
        txtSearch.requestFocus();
    }

    /**
     * Registra un listener global que será notificado cuando se restauren
     * productos desde la papelera.
     */
    public static void addGlobalListener(Consumer<List<Producto>> l) {
        // Listeners are held statically and so are shared by every panel; null is ignored, and a
        // listener already registered (by equals) is not added twice. The copy-on-write list lets
        // registration happen while restoreProducts iterates.
        if (l == null) {
            return;
        }
        if (!globalListeners.contains(l)) {
            globalListeners.add(l);
        }
    }

    /**
     * Establece un listener local para notificar restauraciones desde este
     * panel.
     */
    public final void setLocalListener(Consumer<List<Producto>> l) {
        // Only one local listener is kept; a later call replaces the earlier one and null removes
        // it.
        this.localListener = l;
    }

    /**
     * Marca como visibles los productos, actualiza la caché con merge y notifica
     * listeners locales y globales.
     */
    private void restoreProducts(List<Producto> products) {
        // Each non-null product is marked visible and passed to app.cache.ProductCache.addAsync.
        // When it is online and e-commerce is enabled, it is also queued for an upsert through
        // SincronizadorEcommerce. The whole list is then merged into api.ProductCache.
        if (products.isEmpty()) {
            return;
        }
        for (Producto p : products) {
            if (p != null) {
                p.setVisible(true);
                app.cache.ProductCache.addAsync(p);
                if (p.isOnline() && AppUtils.isEcommerceEnabled()) {
                    SincronizadorEcommerce.encolarUpsert(p);
                }
            }
        }
        ProductCache.mergeProducts(products);
        // The local listener is notified first, then each global one; an exception from one
        // listener is logged so the rest still run.
        if (localListener != null) {
            try {
                localListener.accept(products);
            } catch (Exception ex) {
                Logger.getLogger(ProductSearchPanel.class.getName()).log(Level.SEVERE, "Error notificando restauracion a listener local", ex);
            }
        }
        for (Consumer<List<Producto>> l : globalListeners) {
            try {
                l.accept(products);
            } catch (Exception ex) {
                Logger.getLogger(ProductSearchPanel.class.getName()).log(Level.SEVERE, "Error notificando restauracion a listener global", ex);
            }
        }
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // Each trash button maps to the same method its context-menu item calls; the checkbox
        // re-filters and returns focus to the search field.
        if (e.getSource() == btnRefrescar) {
            reloadProducts();
        } else if (e.getSource().equals(btnRestaurarSeleccionados)) {
            restoreSelected();
        } else if (e.getSource().equals(btnRestaurarTodos)) {
            restoreAll();
        } else if (e.getSource().equals(btnEliminarSeleccionados)) {
            deleteSelected();
        } else if (e.getSource().equals(btnVaciarPapelera)) {
            emptyTrash();
        } else if (e.getSource() == chkBusquedaUniversal) {
            applyFilters();
            txtSearch.requestFocus();
        }
    }

    /**
     * Works on the model rows of the whole selection and warns when nothing is selected. It calls
     * setVisibleMasivo for the batch before updating the in-memory objects and notifying through
     * restoreProducts; reloadProducts then refreshes the list.
     */
    private void restoreSelected() {
        int[] selected = getSelectedModelRows();
        if (selected.length == 0) {
            AppUtils.showWarning("PAPELERA", "SELECCIONA UNO O MÁS PRODUCTOS PARA RESTAURAR", 3);
            return;
        }
        ArrayList<Producto> toRestore = new ArrayList<>();
        for (int row : selected) {
            Producto p = model.getProduct(row);
            if (p != null) {
                toRestore.add(p);
            }
        }
        if (toRestore.isEmpty()) {
            return;
        }
        new Producto().setVisibleMasivo(true, toRestore);
        for (Producto p : toRestore) {
            p.setVisible(true);
        }
        // Merge en caché y notificar listeners (globales y locales)
        restoreProducts(toRestore);
        AppUtils.showSuccess("PAPELERA", toRestore.size() + " PRODUCTO(S) RESTAURADO(S) SATISFACTORIAMENTE", 3);
        reloadProducts();
    }

    /**
     * Restores every product in the model, including rows hidden by the current filters, after a
     * confirmation; any answer other than YES_OPTION cancels.
     */
    private void restoreAll() {
        ArrayList<Producto> deleted = model.getProducts();
        if (deleted == null || deleted.isEmpty()) {
            AppUtils.showWarning("PAPELERA", "NO HAY PRODUCTOS EN LA PAPELERA", 3);
            return;
        }
        ConfirmDialog confirm = new ConfirmDialog(AppUtils.getParentWindow(this),
                "RESTAURAR PAPELERA",
                "¿Deseas restaurar todos los (" + deleted.size() + ") productos eliminados?",
                AppUtils.loadIcon("info.png"));
        if (confirm.getResult() != JOptionPane.YES_OPTION) {
            return;
        }
        ArrayList<Producto> toRestore = new ArrayList<>(deleted);
        new Producto().setVisibleMasivo(true, toRestore);
        for (Producto p : toRestore) {
            p.setVisible(true);
        }
        // Merge en caché y notificar listeners (globales y locales)
        restoreProducts(toRestore);
        AppUtils.showSuccess("PAPELERA", "TODOS LOS PRODUCTOS FUERON RESTAURADOS", 3);
        reloadProducts();
    }

    /**
     * Collects the model rows of the whole selection and asks for confirmation before anything is
     * deleted; any answer other than YES_OPTION cancels.
     */
    private void deleteSelected() {
        int[] selected = getSelectedModelRows();
        if (selected.length == 0) {
            AppUtils.showWarning("PAPELERA", "SELECCIONA UNO O MÁS PRODUCTOS PARA ELIMINAR", 3);
            return;
        }
        ArrayList<Producto> toDelete = new ArrayList<>();
        for (int row : selected) {
            Producto p = model.getProduct(row);
            if (p != null) {
                toDelete.add(p);
            }
        }
        if (toDelete.isEmpty()) {
            return;
        }
        ConfirmDialog confirm = new ConfirmDialog(AppUtils.getParentWindow(this),
                "ELIMINAR DEFINITIVAMENTE",
                "¿Eliminar definitivamente " + toDelete.size() + " producto(s)?\n(Los productos con historial comercial se conservarán archivados).",
                AppUtils.loadIcon("delete_25x25.png"));
        if (confirm.getResult() != JOptionPane.YES_OPTION) {
            return;
        }
        // eliminarProductos reports how many products were deleted and how many were kept as
        // protected; the message follows those counts, and when both are zero no message appears
        // before the list reloads.
        Producto.ResultadoEliminarPapelera res = new Producto().eliminarProductos(toDelete);
        if (res.eliminados() > 0 && res.protegidos() == 0) {
            AppUtils.showSuccess("PAPELERA", res.eliminados() + " PRODUCTO(S) ELIMINADO(S) PERMANENTEMENTE", 4);
        } else if (res.eliminados() > 0 && res.protegidos() > 0) {
            AppUtils.showSuccess("PAPELERA", res.eliminados() + " ELIMINADO(S). " + res.protegidos() + " CONSERVADO(S) POR HISTORIAL", 5);
        } else if (res.eliminados() == 0 && res.protegidos() > 0) {
            AppUtils.showError("PAPELERA", "NO SE ELIMINARON: " + res.protegidos() + " PRODUCTO(S) TIENEN HISTORIAL COMERCIAL (VENTAS/COMPRAS)", 5);
        }
        reloadProducts();
    }

    /**
     * Same flow as deleteSelected, but over every product in the model regardless of the active
     * filters, passed as a copy of the model's list.
     */
    private void emptyTrash() {
        ArrayList<Producto> deleted = model.getProducts();
        if (deleted == null || deleted.isEmpty()) {
            AppUtils.showWarning("PAPELERA", "LA PAPELERA YA ESTÁ VACÍA", 3);
            return;
        }
        ConfirmDialog confirm = new ConfirmDialog(AppUtils.getParentWindow(this),
                "VACIAR PAPELERA",
                "¿Estás seguro de vaciar la papelera? (" + deleted.size() + " productos)\nSolo se eliminarán definitivamente los productos sin historial comercial.",
                AppUtils.loadIcon("delete_25x25.png"));
        if (confirm.getResult() != JOptionPane.YES_OPTION) {
            return;
        }
        Producto.ResultadoEliminarPapelera res = new Producto().eliminarProductos(new ArrayList<>(deleted));
        if (res.eliminados() > 0 && res.protegidos() == 0) {
            AppUtils.showSuccess("PAPELERA", "PAPELERA VACIADA: " + res.eliminados() + " PRODUCTO(S) ELIMINADO(S)", 4);
        } else if (res.eliminados() > 0 && res.protegidos() > 0) {
            AppUtils.showSuccess("PAPELERA", "PAPELERA VACIADA: " + res.eliminados() + " ELIMINADO(S), " + res.protegidos() + " CONSERVADO(S) POR HISTORIAL", 5);
        } else if (res.eliminados() == 0 && res.protegidos() > 0) {
            AppUtils.showError("PAPELERA", "NO SE ELIMINÓ NINGÚN PRODUCTO: TODOS TIENEN HISTORIAL COMERCIAL (VENTAS/COMPRAS)", 5);
        }
        reloadProducts();
    }

    /**
     * Verifica si un producto tiene al menos un precio de venta con utilidad
     * igual o mayor al umbral dado (decimal, ej: 0.5 = 50%).
     */
    private static boolean hasProfitAbove(Producto p, double threshold) {
        // The threshold is a fraction and inclusive: with 0.5, a product with one presentation at
        // exactly 50% utility passes, and any single presentation reaching it is enough.
        if (p == null) {
            return false;
        }
        ArrayList<ProductoPresentacion> plist = p.getListaPrecioVenta();
        if (plist == null || plist.isEmpty()) {
            return false;
        }
        for (int i = 0; i < plist.size(); i++) {
            float utilidad = ProductCache.calculateProductUtility(p, plist.get(i));
            if (utilidad >= threshold) {
                return true;
            }
        }
        return false;
    }


    /**
     * Reemplaza los productos de la tabla y refresca totales.
     */
    final void setProducts(ArrayList<Producto> prods) {
        // Null becomes an empty list; the current control values are reapplied to the new rows and
        // the totals are recomputed.
        this.model.replaceProducts(prods != null ? prods : new ArrayList<>());
        applyFilters();
        updateTotals();
    }

}
