package vista.reportes.busqueda;

import api.AppStrings;
import api.AppUtils;
import api.HighlightCellRenderer;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.RowFilter;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableRowSorter;

import modelo.producto.Producto;

/**
 * Panel de busqueda de productos con imagen del producto seleccionado.
 */
public final class ProductSearchPanel extends JPanel {

    private ProductSearchTable panel;
    
    private ProductTableModel table;
    
    private RestrictedTextField searchField;
    
    private ProductImagePanel photoLabel;
    
    private JPanel topPanel;
    
    private IconLabel searchLabel;

    @SuppressWarnings("empty-statement")
    public ProductSearchPanel() {
        super(new BorderLayout());
        topPanel = new JPanel();
        searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        searchField = new RestrictedTextField("", 27, 25, 14);
        searchLabel.setLabelFor(searchField);
        searchField.setAllowedChars(new char[]{}, false);
        photoLabel = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"), 150);
        //  inicia el modelo para la lista de productos
        table = new ProductTableModel(new ArrayList<>());
        panel = new ProductSearchTable(this, table);
        panel.setDefaultRenderer(String.class, new HighlightCellRenderer(searchField, 3));
        panel.setAutoCreateRowSorter(true);
        topPanel.add(photoLabel); // poner imagen en el norte del panel
        topPanel.add(searchLabel); // poner etiqueta en el norte del panel
        topPanel.add(searchField);// poner el campo de busqueda en el norte del panel
        add(topPanel, BorderLayout.NORTH);
        // setup de la tabla
        add(new JScrollPane(panel));
        // Key Listeners
        searchField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent ke) {
                if (ke.getKeyChar() != KeyEvent.VK_ENTER) {
                    filterRows(searchField.getText()); 
                }
            }

            @Override
            public void keyTyped(KeyEvent ke) {
                if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (panel.getRowCount() > 0) {
                        panel.requestFocus();
                        panel.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });
        // muestra la imagen del producto seleccionado
        panel.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
            if (!e.getValueIsAdjusting()) {
                boolean hasSelection
                        = panel.getSelectedRow() >= 0 && !panel.getSelectionModel().isSelectionEmpty();
                if (hasSelection) {
                    Producto p = getSelectedProduct();
                    if (p != null) {
                        photoLabel.loadImageById(p.getId(), 150, "");
                    }
                }
            }
        });
        // Actualiza formato de campos
        panel.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newIntegerField());
        // Agrega menu contextual con opcion para copiar el codigo de barras al portapapeles
        JPopupMenu contextPopUp = new JPopupMenu();
        Font MENU_ITEM_FONT = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
        JMenuItem copyItem = new JMenuItem("COPIAR " + AppStrings.BARCODE_LABEL, AppUtils.loadIcon("copy_25x25.png"));
        copyItem.addActionListener((ActionEvent e) -> {
            StringSelection stringSelection = new StringSelection(getSelectedCode());
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(stringSelection, null);
            // Mostrar mensaje
            AppUtils.showNotification(AppStrings.BARCODE_LABEL,
                    "COPIADO : " + getSelectedCode(), 3);
        });
        copyItem.setFont(MENU_ITEM_FONT);
        // add item
        contextPopUp.add(copyItem);
        panel.setComponentPopupMenu(contextPopUp);
    }

    /**
     * Realiza filtro de datos por el texto ingresado en la caja
     * {@code searchField}
     *
     * @param filter texto ingresado por el usuario
     */
    public void filterRows(String filter) {
        // define el filtro a aplcar al modelo de donde se obtienen los datos
        List<RowFilter<Object, Object>> filters = new ArrayList<>();
        if (AppUtils.filterWholeText) {
            filters.add(RowFilter.regexFilter(Pattern.quote(filter)));
        } else {
            String[] words = filter.split(" ");
            for (String word : words) {
                filters.add(RowFilter.regexFilter(Pattern.quote(word)));
            }
        }
        RowFilter<Object, Object> rowFilter = RowFilter.andFilter(filters);
        ProductTableModel modelo = (ProductTableModel) panel.getModel();
        TableRowSorter sorter = new TableRowSorter(modelo);
        sorter.setRowFilter(rowFilter);
        panel.setRowSorter(sorter);
    }

    /**
     * @return codigo de barras de la fila seleccionada, o null si no hay
     */
    private String getSelectedCode() {
        int row = panel.getSelectedRow();
        if (row >= 0 && row < panel.getRowCount()) {
            try {
                // definir columna del codigo de barras
                int col = 0;
                // obtener valor del codigo de barras en el modelo
                return (String) panel.getValueAt(row, col);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * @return producto de la fila seleccionada, o null si no hay
     */
    private Producto getSelectedProduct() {
        int row = panel.getSelectedRow();
        if (row >= 0 && row < panel.getRowCount()) {
            try {
                // definir columna del codigo de barras
                int col = 0;
                // obtener valor del codigo de barras en el modelo
                String barcode = (String) panel.getValueAt(row, col);
                // obtener producto relacionado
                return table.findProduct(barcode);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
    
    public void setProducts(List<Producto> products) {
        table.setProducts(products);
    }
    
    public void clear() {
        filterRows("");
        searchField.setText("");
        photoLabel.loadImage(null, 150, "");
        table.clear();
    }
}
