/*
 * Builds a product lookup screen: a search field above a product table, with an image and a
 * last-updated line for the selected row. Each key release other than Enter rebuilds the table's
 * row filter from the field text, and Enter moves focus to the first visible row. Selecting a row
 * looks the product up in the model by the barcode shown in view column 0, then loads its image
 * and update date. Callers fill the table through setProducts and empty it with reset.
 */
package vista.reportes.productos.busqueda;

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
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableRowSorter;

import modelo.producto.Producto;

@SuppressWarnings("rawtypes")
public final class ProductSearchPanel extends JPanel {

    private ProductTable table;
    private ProductTableModel model;
    private RestrictedTextField barcodeField;
    private ProductImagePanel imageLabel;
    private JPanel northPanel;
    private IconLabel barcodeLabel, statusLabel;

    public ProductSearchPanel() {
        super(new BorderLayout());
        // The model wraps this empty list, and its setProducts clears and refills this same list
        // rather than replacing it.
        this.model = new ProductTableModel(new ArrayList<>());
        this.northPanel = new JPanel();

        int iconSize = 20;
        this.barcodeLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", iconSize);
        this.barcodeLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        int columns = 27, tipoFuente = 14, rows = 25;
        this.barcodeField = new RestrictedTextField("", columns, rows, tipoFuente);
        this.barcodeLabel.setLabelFor(this.barcodeField);
        this.barcodeField.setAllowedChars(new char[]{}, false);

        this.imageLabel = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"), 150);

        this.table = new ProductTable(this, this.model);
        // All String columns share one renderer built from the search field; column 4 reports
        // Integer in the model, so it gets its own renderer further down.
        this.table.setDefaultRenderer(String.class, new HighlightCellRenderer(this.barcodeField, 3));
        this.table.setAutoCreateRowSorter(true);

        this.statusLabel = new IconLabel("", "a/date_selled_25x25.png");
        this.statusLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        this.statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        northPanel.add(this.imageLabel);
        JPanel newPanel = new JPanel(new GridLayout(2, 1));
        JPanel labelPanel = new JPanel(new FlowLayout());
        labelPanel.add(this.barcodeLabel);
        labelPanel.add(this.barcodeField);
        newPanel.add(labelPanel);
        // In basic mode the status label is never added, although row selection still sets its
        // text.
        if (!AppUtils.basicMode) {
            newPanel.add(this.statusLabel);
        }
        northPanel.add(newPanel);
        super.add(northPanel, BorderLayout.NORTH);

        super.add(new JScrollPane(this.table));

        barcodeField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent evt) {
                // Enter is left to keyTyped below; every other release, including arrows or Shift,
                // re-filters with the whole field text.
                if (evt.getKeyChar() != '\n') {
                    applyFilter(barcodeField.getText());
                }
            }

            @Override
            public void keyTyped(KeyEvent evt) {
                // Enter selects view row 0, which is the first row left by the current filter and
                // sort; with no visible rows nothing happens.
                if (evt.getKeyChar() == '\n' && table.getRowCount() > 0) {
                    table.requestFocus();
                    table.setRowSelectionInterval(0, 0);
                }
            }
        });

        table.getSelectionModel().addListSelectionListener((ListSelectionEvent lse) -> {
            // Acting only once selection stops adjusting gives one lookup per change; a cleared
            // selection leaves the image and status as they were.
            if (!lse.getValueIsAdjusting()) {
                boolean selected = !table.getSelectionModel().isSelectionEmpty();
                if (selected) {
                    // getSelectedBarcode reads view coordinates, so the product is found by
                    // barcode text rather than by row index, which stops matching the model once
                    // the table is sorted or filtered.
                    Producto p = model.findByBarcode(getSelectedBarcode());
                    String fecha = "";
                    // A null update date is replaced by an empty string before formatting.
                    if (p.getFechaActualizado() != null) {
                        fecha = p.getFechaActualizado();
                    }
                    imageLabel.loadImageById(p.getId(), 150, "");
                    String s = "ACTUALIZADO : " + AppUtils.formatDate(fecha);
                    statusLabel.setText(s);
                }
            }
        });

        // Column 4 holds the Integer stock value, which the String renderer set above does not
        // cover.
        this.table.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newIntegerField());

        JPopupMenu popupMenu = new JPopupMenu();
        Font f = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
        JMenuItem copyItem = new JMenuItem("COPIAR " + AppStrings.BARCODE_LABEL,
                AppUtils.loadIcon("copy_25x25.png"));
        copyItem.addActionListener((e) -> {
            // With no row selected the copy is skipped, since getSelectedBarcode would read row
            // -1.
            if (this.table.getSelectedRow() < 0)
                return;
            StringSelection selection = new StringSelection(getSelectedBarcode());
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            cb.setContents(selection, null);
            AppUtils.showMessage(AppStrings.BARCODE_LABEL, "CÓDIGO DE BARRAS COPIADO", 3);
        });
        copyItem.setFont(f);
        popupMenu.add(copyItem);
        this.table.setComponentPopupMenu(popupMenu);
    }

    /**
     * Every term is passed through Pattern.quote, so characters such as '.' or '(' match
     * themselves, and the regex filter checks all columns. In basic mode the whole text must
     * appear as one substring; otherwise it is split on single spaces and every word must appear
     * in some column, so "coca 600" keeps a row with "coca" in one column and "600" in another. An
     * empty pattern matches every row. Each call installs a new sorter, which drops any sort order
     * the user picked.
     */
    public void applyFilter(String pattern) {
        RowFilter rf;
        List<RowFilter<Object, Object>> filters = new ArrayList<>();
        if (AppUtils.basicMode) {
            filters.add(RowFilter.regexFilter(Pattern.quote(pattern)));
        } else {
            // every word of the pattern has to match
            String[] words = pattern.split(" ");
            for (String word : words) {
                filters.add(RowFilter.regexFilter(Pattern.quote(word)));
            }
        }
        rf = RowFilter.andFilter(filters);
        ProductTableModel sm = (ProductTableModel) this.table.getModel();
        TableRowSorter trs = new TableRowSorter(sm);
        trs.setRowFilter(rf);
        this.table.setRowSorter(trs);
    }

    /**
     * Reads column 0 of the selected view row, so the result follows the current sort and filter;
     * a row must be selected.
     */
    private String getSelectedBarcode() {
        return (String) this.table.getValueAt(
                this.table.getSelectedRow(),
                0
        );
    }

    public void setProducts(List<Producto> products) {
        this.model.setProducts(products);
    }

    /**
     * The filter and field are cleared first, then the image is reset to no product and the model
     * is emptied.
     */
    public void reset() {
        applyFilter("");
        barcodeField.setText("");
        imageLabel.loadImage(null, 150, "");
        model.clear();
    }

}
