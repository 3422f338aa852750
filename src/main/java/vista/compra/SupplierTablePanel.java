package vista.compra;

import api.AppStrings;
import api.AppUtils;
import api.NormalizedHighlightRenderer;

import telrotia.IconLabel;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Panel for show supplier bill table
 */
public final class SupplierTablePanel extends JPanel implements FocusListener {
    // Constructor and destructor -----------------------------------------------
    /**
     * Panel for show supplier bill table
     */
    public SupplierTablePanel() {
        super(new BorderLayout());
        /* Layout components */
        this.supplierTable  = new vista.compras_proveedor.detalle.CompraPanel();
        this.northPanel     = new JPanel();
        this.searchField    = new RestrictedTextField("", 15, 15, 15);
        this.searchLabel    = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        searchLabel.setLabelFor(searchField);
        searchField.setAllowedChars(new char[] {}, false);
        this.photoLabel     = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"), 150);
        /* Apply normalize marks renderer */
        supplierTable.tabla.setDefaultRenderer(String.class, new NormalizedHighlightRenderer(searchField, null, 1));
        /* Add components */
        northPanel.add(photoLabel);
        northPanel.add(searchLabel);
        northPanel.add(searchField);
        super.add(northPanel, BorderLayout.NORTH);
        super.add(supplierTable);
        /* Search action */
        searchField.addKeyListener(new KeyAdapter() {
            @Override public final void keyReleased(KeyEvent event) {
                if(event.getKeyChar() != KeyEvent.VK_ENTER) {
                    filterRows(searchField.getText());
                }
            }

            @Override public final void keyTyped(KeyEvent event) {
                if(event.getKeyChar() == KeyEvent.VK_ENTER) {
                    JTable table;
                    if((table = supplierTable.tabla).getRowCount() > 0) {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });
        /* Focus listener */
        searchField.addFocusListener(this);
        /* Add row select listener to show product image */
        supplierTable.tabla.getSelectionModel().addListSelectionListener(event -> {
            /* Ajust only one time */
            if(!event.getValueIsAdjusting())
                if(!supplierTable.tabla.getSelectionModel().isSelectionEmpty() == true)
                    photoLabel.loadImage(supplierTable.getSeleccionada().getProducto(), 150, "");
        });
        /* Add copy barcode popup menu */
        JPopupMenu popupMenu    = new JPopupMenu();
        Font font               = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
        String title            = "COPIAR " + AppStrings.BARCODE_LABEL;
        JMenuItem copyCodeItem = new JMenuItem(title, AppUtils.loadIcon("copy_25x25.png"));
        /* Add action */
        copyCodeItem.addActionListener(event -> {
            /* Get clpboard */
            StringSelection stringSelection = new StringSelection(supplierTable.getSeleccionada().getProducto().getCodigo());
            /* Set string */
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
        });
        /* Set menu options */
        copyCodeItem.setFont(font);
        /* Add item to popup menu */
        popupMenu.add(copyCodeItem);
        /* Add menu to table */
        supplierTable.tabla.setComponentPopupMenu(popupMenu);
    }
    // Instance variables (attributes) ------------------------------------------
    /* Panels */
    private vista.compras_proveedor.detalle.CompraPanel supplierTable;
    /* Image */
    private ProductImagePanel    photoLabel;
    /* Search */
    private IconLabel            searchLabel;
    private RestrictedTextField  searchField;
    /* Layout */
    private JPanel               northPanel;
    // Instance methods (behaviours) --------------------------------------------
    /**
     * Filter table rows by search text
     * @param searchText 
     */
    public final void filterRows(String searchText) {
        /* Get sorter */
        TableRowSorter sorter = new TableRowSorter(supplierTable.tabla.getModel());
        /* Set default filter */
        RowFilter filter;
        /* Apply sort if has text */
        if(searchText == null || searchText.trim().isEmpty()) {
            filter = new ShowAllRowsFilter(this);
        } else {
            /* Normalize text to comparison */
            searchText  = api.AppUtils.normalizeText(searchText).toLowerCase();
            /* Set filter */
            filter      = new SearchTextFilter(this, searchText);
        }
        /* Set filter */
        sorter.setRowFilter(filter);
        /* Set sorter to table */
        supplierTable.tabla.setRowSorter(sorter);
    }
    /**
     * Load the rows of the given purchase
     * @param supplier
     */
    public final void loadSupplier(int supplier) {
        /* Update tables */
        clearView();
        /* Get and set items */
        supplierTable.agregarTodos((javalin.client.CatalogoClient.isCajaAdicionalActiva() 
                ? javalin.client.ComprasClient.INSTANCE.getCambiosFisicos(supplier) 
                : new modelo.compra.CambioFisico().buscarPorCompra(supplier)));
    }
    /**
     * Load supplier list table
     * @param rows ArrayList of rows to show
     */
    public final void setSuppliers(ArrayList<modelo.compra.CambioFisico> rows) {
        /* Update tables */
        clearView();
        /* Get and set items */
        supplierTable.agregarTodos(rows);
    }
    /**
     * Clear panels
     */
    public final void clearView() {
        /* Clear search field */
        filterRows("");
        /* Clear image panel */
        photoLabel.loadImage(null, 150, "");
        searchField.setText("");
        /* Clear panels */
        supplierTable.limpiar();
    }
    /**
     * Get table model balance
     * @return float value with the balance
     */
    public final float getBalance() {
        return supplierTable.modelo.getTotalImporte();
    }
    /**
     * Focus gained
     * @param event focus listener to check for focused component on search text field
     */
    @Override public final void focusGained(FocusEvent event) {
        searchField.selectAll();
    }
    /**
     * Focus lost
     * @param event focus listener to check for focused component on search text field
     */
    @Override
    public final void focusLost(FocusEvent event) {

    }
    /**
     * Get main table
     * @return table panel
     */
    final JTable getTable() {
        return supplierTable.tabla;
    }
    // Optional Inner Class -----------------------------------------------------
    /**
     * Show all rows filter class
     */
    static final class ShowAllRowsFilter extends RowFilter<TableModel, Integer> {
        private SupplierTablePanel panel;
        ShowAllRowsFilter(SupplierTablePanel finder) { this.panel = finder; }
        @Override public final boolean include(RowFilter.Entry<? extends TableModel, ? extends Integer> entry) { return true; }}
    /**
     * Include matchs on model rows
     */
    static final class SearchTextFilter extends RowFilter<TableModel, Integer> {
        private String searchText; private SupplierTablePanel panel;
        SearchTextFilter(SupplierTablePanel panel, String searchText) { this.panel = panel; this.searchText = searchText; }
        @Override public final boolean include(RowFilter.Entry<? extends TableModel, ? extends Integer> entry) {
            /* Iterate over every value of the row */
            for(int i = 0; i < entry.getValueCount(); i++) {
                /* Check for match */
                String val;
                if((val = entry.getStringValue(i)) != null && api.AppUtils.normalizeText(val).toLowerCase().contains(searchText))
                    return true;    
            }
            /* False when no value matches */
            return false;
        }
    }
}
