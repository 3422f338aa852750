/*
 * Shows sale-history rows in a sortable table under a header with a product image, a search field
 * and a returned-amount label. setData stores the range and total and hands the raw rows to the
 * model. Each keystroke in the search field rebuilds the row filter through filterRows. Selecting
 * a row looks up its raw data by barcode to load the product image and update the label. A popup
 * menu opens the sale detail or copies the barcode, and clear resets all of this.
 */
package vista.reportes.ventas.historial;

import api.AppStrings;
import api.AppUtils;
import api.HighlightCellRenderer;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.table.TableRowSorter;

import modelo.cliente.Employee;
import modelo.producto.Producto;
import modelo.reportes.VentaReportClient;

import vista.reportes.carga.LatestRequestLoader;
import vista.reportes.detalle.DetalleVentaFrame;

public final class SalesHistoryPanel extends JPanel {

    private SalesTable table;
    private SalesTableModel model;
    private RestrictedTextField searchField;
    private Date fromDate, toDate;
    private int total;
    private ProductImagePanel imageLabel;
    private JPanel headerPanel;
    private IconLabel searchLabel, totalLabel;

    private ArrayList<Producto> productos;
    private Employee sucursal;

    /**
     * Indicador de carga del panel; se cancela al limpiar la vista.
     */
    private final LatestRequestLoader loadingIndicator = new LatestRequestLoader();

    /**
     * Builds the header, table, listeners and popup menu; the model starts on a fresh empty list
     * because setRows clears and refills the list it holds.
     */
    public SalesHistoryPanel(Employee empleado, ArrayList<Producto> products) {
        super(new BorderLayout());
        
        this.sucursal = empleado;
        this.productos = products;

        // INIT MODEL
        model = new SalesTableModel(new ArrayList<>());

        // INIT COMPONENTS
        headerPanel = new JPanel();
        searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        searchField = new RestrictedTextField("", 27, 25, 14);
        searchLabel.setLabelFor(searchField);
        // These characters are accepted in addition to the field's normal ones. '.' and '-' then
        // reach filterRows, where they are matched literally.
        searchField.setAllowedChars(new char[]{'#', ' ', '.', '@', '-', '/', '&'}, false);
        imageLabel = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"), 150);
        table = new SalesTable(this, model);
        table.setDefaultRenderer(String.class, new HighlightCellRenderer(searchField, 3));
        // The auto-created sorter lasts only until the first filterRows call, which installs its
        // own.
        table.setAutoCreateRowSorter(true);
        totalLabel = new IconLabel("", "a/date_selled_25x25.png");
        totalLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        totalLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        // -- HEADER COMPONENT --
        headerPanel.add(imageLabel);
        JPanel searchPanel = new JPanel(new GridLayout(2, 1));
        JPanel searchBoxes = new JPanel(new FlowLayout());
        searchBoxes.add(searchLabel);
        searchBoxes.add(searchField);
        searchPanel.add(searchBoxes);
        // In limited mode the label is never added, although the selection listener still sets its
        // text.
        if (!AppUtils.limitedMode) {
            searchPanel.add(totalLabel);
        }
        headerPanel.add(searchPanel);

        // ADD HEADER AND OTHER COMPONENTS
        add(headerPanel, BorderLayout.NORTH);
        add(new JScrollPane(table));

        // LISTENERS
        // -- SEARCH FIELD LISTENER --
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                // Refilters after every released key except Enter, so the filter follows each
                // edit.
                if (evt.getKeyChar() != '\n') {
                    filterRows(searchField.getText());
                }
            }

            @Override
            public void keyTyped(KeyEvent evt) {
                // Enter moves focus into the table and selects view row 0, the first row that
                // passed the filter; when no rows are visible, nothing happens.
                if (evt.getKeyChar() == '\n' && table.getRowCount() > 0) {
                    table.requestFocus();
                    table.setRowSelectionInterval(0, 0);
                }
            }
        });

        table.getSelectionModel().addListSelectionListener(listener -> {
            if (!listener.getValueIsAdjusting() && hasSelection()) {
                // These indexes point into the raw row array, not table columns. Element 0, which
                // the model never displays, is parsed as the product id for the image. Element 8
                // is formatted as currency, with null treated as empty text.
                int idProducto = AppUtils.toInt(getSelectedRowData()[0].toString());
                String currency = "";
                if (getSelectedRowData()[8] != null) {
                    currency = getSelectedRowData()[8].toString();
                }
                imageLabel.loadImageById(idProducto, 150, "");
                String labelText = "DEVUELTO : " + AppUtils.formatCurrencyText(currency);
                totalLabel.setText(labelText);
            }
        });

        // CONFIG
        table.getColumnModel().getColumn(6).setCellRenderer(FormattedNumberField.newCurrencyField());

        // INIT CONTEXT MENUS
        final JPopupMenu popup = new JPopupMenu();
        Font menuFont = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
        JMenuItem details = new JMenuItem("DETALLE VENTA", AppUtils.loadIcon("a/detalle_productos_25x25.png"));
        details.addActionListener(listener -> {
            if (table.getSelectedRow() >= 0) {
                VentaReportClient c = new VentaReportClient();

                // Table column 1 holds the sale number. Integer.parseInt throws if that text is
                // not an integer. The found sale is passed to DetalleVentaFrame.mostrar together
                // with the panel's employee and product list.
                DetalleVentaFrame.mostrar(c.findSale(Integer.parseInt(table.getValueAt(table.getSelectedRow(),1).toString())),sucursal,productos);
             
            } else {
                AppUtils.showWarning("DETALLE DE VENTA", "VENTA NO SELECCIONADA", 3);
            }
            
        });

        JMenuItem copyId = new JMenuItem("COPIAR " + AppStrings.BARCODE_LABEL, AppUtils.loadIcon("copy_25x25.png"));
        copyId.addActionListener(listener -> {
            if (hasSelection()) {
                // Copies the value in table column 0, the barcode, of the selected row.
                StringSelection selection = new StringSelection(getSelectedSaleId());
                Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
                clpbrd.setContents(selection, null);
                AppUtils.showMessage(AppStrings.BARCODE_LABEL, "COPIADO : " + getSelectedSaleId(), 3);
            }
            
        });

        details.setFont(menuFont);
        copyId.setFont(menuFont);
        
        // In limited mode only the copy item appears.
        if(!AppUtils.limitedMode) {
            popup.add(details);
        }
        popup.add(copyId);
        
        // ADD MENUS TO LIST AND TABLE
        table.setComponentPopupMenu(popup);

    }

    /**
     * FILTER ROWS BY WORD
     */
    public void filterRows(String word) {
        // Outside limited mode the text is split on single spaces and one literal filter per word
        // is ANDed, each free to match any column. "ana 12" keeps rows that contain "ana" in some
        // cell and "12" in some cell. Limited mode uses the whole text as one literal. An empty
        // word matches every row, so filterRows("") shows all rows.
        List<RowFilter<Object, Object>> rfList = new ArrayList<>();

        if (AppUtils.limitedMode) {
            rfList.add(RowFilter.regexFilter(Pattern.quote(word)));
        } else {
            String[] validWords = word.split(" ");

            for (String w : validWords) {
                rfList.add(RowFilter.regexFilter(Pattern.quote(w)));
            }
        }

        RowFilter<Object, Object> rf = RowFilter.andFilter(rfList);
        var t = (SalesTableModel) table.getModel();
        // A new sorter is built on every call, so any column sort the user chose is dropped when
        // the filter changes.
        TableRowSorter<SalesTableModel> sorter = new TableRowSorter<>(t);
        sorter.setRowFilter(rf);
        table.setRowSorter(sorter);
    }
    
    private String getSelectedSaleId(){
        // JTable.getValueAt takes a view row and maps it to the model, so this works while the
        // table is sorted or filtered. Callers must check for a selection first, because
        // getSelectedRow returns -1 when nothing is selected.
        return (String) table.getValueAt(table.getSelectedRow(), 0);
    }
    
    private Object[] getSelectedRowData() {
        // The lookup is by barcode: if several rows share one, the first row in model order is
        // returned, and null is returned if none matches.
        return model.findRow(getSelectedSaleId());
    }

    private boolean hasSelection() {
        if (table.getSelectionModel().isSelectionEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    public void setData(ArrayList<String[]> data, Date from, Date to, int total) {
        this.fromDate = from;
        this.toDate = to;
        this.total = total;
        model.setRows(data);
    }

    public void clear() {
        // Cancels any pending load first, then resets the filter, the search text, the image, the
        // rows and the label.
        loadingIndicator.cancel();
        filterRows("");
        searchField.setText("");
        imageLabel.loadImage(null, 150, "");
        model.clearRows();
        totalLabel.setText("");
    }

}
