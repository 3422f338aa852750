/*
 * Shows a filterable, sortable table of purchase rows with a product image, the purchase date of
 * the selected row and a running amount total. Each key released in the search field rebuilds the
 * row filter, and Enter moves focus to the first visible row. Selecting a row looks up its full
 * record in the model by the key in column 0, then loads the image and sets the date label.
 * setData and clear replace or empty the model and recompute the total.
 */
package vista.reportes.compras.notas;

import api.AppStrings;
import api.AppUtils;
import api.HighlightCellRenderer;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import vista.reportes.carga.LatestRequestLoader;

public final class ComprasPanel extends JPanel {

    private JTable table;

    private PurchaseTableModel model;

    private RestrictedTextField searchField;

    private ProductImagePanel imageLabel;

    private IconLabel lastBoughtLabel;

    private IconLabel totalLabel;

    private JPanel northPanel;

    private IconLabel searchLabel;

    private Date fromDate;

    private Date toDate;
    
    /**
     * In basicMode the whole text is one literal pattern; otherwise it is split on single spaces
     * and every piece must occur in some column of the row, e.g. "caja 12" keeps only rows
     * containing both "caja" and "12". Matching is by substring, so empty text, or an empty piece
     * from doubled spaces, matches every row.
     */
    public final void filterRows(final String text) {
        final var filters = new ArrayList<RowFilter<Object, Object>>();
        if (AppUtils.basicMode) {
            filters.add(RowFilter.regexFilter(Pattern.quote(text)));
        } else {
            final var textPieces = text.split(" ");
            for (final String pieces : textPieces) {
                filters.add(RowFilter.regexFilter(Pattern.quote(pieces)));
            }
        }
        final var filter = RowFilter.andFilter(filters);
        // A new sorter replaces the current one, so sort keys chosen by clicking the header are
        // not carried over.
        final var sorter = new TableRowSorter<>((PurchaseTableModel) table.getModel());
        sorter.setRowFilter(filter);
        table.setRowSorter(sorter);
        updateTotalLabel();
    }

    public ComprasPanel() {
        super(new BorderLayout());
        // Panel superior
        northPanel = new JPanel();
        searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        searchField = new RestrictedTextField("", 25, 25, 14);
        searchLabel.setLabelFor(searchField);
        searchField.setAllowedChars(new char[]{}, false);

        // The model is assigned inline so the model field and the table share one instance.
        table = new JTable(model = new PurchaseTableModel(new ArrayList<>())) {

            @Override
            public final Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                final Component component = super.prepareRenderer(renderer, row, column);
                // An ArrayIndexOutOfBoundsException from the column lookup is swallowed and the
                // column keeps its width.
                try {
                    // Columns 4 and 5 get fixed widths of 80 and 115; every other column only
                    // widens, to the widest cell painted so far plus the intercell spacing, e.g. a
                    // 90-pixel cell with 1-pixel spacing raises a 60-wide column to 91.
                    if (column != 4 && column != 5) {
                        final int rendererWidth = component.getPreferredSize().width;
                        final TableColumn tableColumn = getColumnModel().getColumn(column);
                        tableColumn.setPreferredWidth(Math.max(rendererWidth + getIntercellSpacing().width, tableColumn.getPreferredWidth()));
                    } else {
                        final TableColumn tableColumn = getColumnModel().getColumn(column);
                        tableColumn.setPreferredWidth(column == 4 ? 80 : 115);
                    }
                } catch (final ArrayIndexOutOfBoundsException exc) {
                }
                return component;
            }
        };
        table.setDefaultRenderer(String.class, new HighlightCellRenderer(searchField, 3));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoCreateRowSorter(true);
        lastBoughtLabel = new IconLabel("", "a/date_selled_25x25.png");
        lastBoughtLabel.setHorizontalTextPosition(JLabel.RIGHT);
        lastBoughtLabel.setHorizontalAlignment(JLabel.RIGHT);
        totalLabel = new IconLabel("", "compras_realizadas2_25x25.png");
        totalLabel.setHorizontalTextPosition(JLabel.RIGHT);
        totalLabel.setHorizontalAlignment(JLabel.RIGHT);
        // Called only after totalLabel exists, since updateTotalLabel writes into it; with the
        // empty model the label shows a zero amount.
        updateTotalLabel();
        imageLabel = new ProductImagePanel(AppUtils.getIcon("unknow_150x150.png"), 150);
        northPanel.add(imageLabel);
        final var searchPanel = new JPanel(new GridLayout(2, 1));
        final var searchRow = new JPanel(new FlowLayout());
        searchRow.add(searchLabel);
        searchRow.add(searchField);
        searchPanel.add(searchRow);
        // The purchase date label is laid out only outside basicMode, though the selection
        // listener still sets its text.
        if (!AppUtils.basicMode) {
            searchPanel.add(lastBoughtLabel);
        }
        northPanel.add(searchPanel);
        add(northPanel, BorderLayout.NORTH);
        add(new JScrollPane(table));
        add(totalLabel, BorderLayout.SOUTH);

        searchField.addKeyListener(new KeyAdapter() {

            @Override
            public final void keyReleased(final KeyEvent event) {
                // Every released key except Enter reapplies the filter with the field's full
                // current text.
                if (event.getKeyChar() != KeyEvent.VK_ENTER) {
                    filterRows(searchField.getText());
                }
            }

            @Override
            public final void keyTyped(final KeyEvent event) {
                // Enter moves to the table and selects the first row in view order, only when the
                // filter left at least one row.
                if (event.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });

        final var popupMenu = new JPopupMenu();
        final var menuItemFont = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
        final var copyItem = new JMenuItem("COPIAR " + AppStrings.BARCODE_LABEL, AppUtils.getIcon("copy_25x25.png"));
        // Copies the column-0 value of the selected view row to the system clipboard and shows it
        // in a message.
        copyItem.addActionListener(event -> {
        	final var stringSelection = new StringSelection(selectedId());
			final var clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(stringSelection, null);
			AppUtils.showMessage(AppStrings.BARCODE_LABEL, "COPIADO : " + selectedId(), 3);
        });
        copyItem.setFont(menuItemFont);
        popupMenu.add(copyItem);
        table.setComponentPopupMenu(popupMenu);
        table.getSelectionModel().addListSelectionListener(event -> {
	        // Runs once the selection settles, and only for a valid view row index.
	        if (!event.getValueIsAdjusting() && table.getSelectedRow() >= 0 && !table.getSelectionModel().isSelectionEmpty()) {
	        	// The full record comes from the model by the column-0 key, so fields beyond the
	        	// visible columns, such as index 7, are available.
	        	final var row = selectedRowValues();
	            if (row != null && row[0] != null) {
	            	final var id = row[0];
	            	String bought = "";
	            	// The purchase date at index 7 is optional; without it an empty string is
	            	// formatted.
	            	if (row.length > 7) {
	            		if (row[7] != null) {
	            			bought = row[7].toString();
	            		}
	            	}
	        		final String idText = id.toString();
	        		// The id text is converted with AppUtils.toInt before the image is requested
	        		// at 150 pixels.
	        		imageLabel.loadImageById(AppUtils.toInt(idText), 150, "");
	    			final var txt = "COMPRADO : " + AppUtils.formatDate(bought);
	    			lastBoughtLabel.setText(txt);
	            }
	        }
        });
        // columnas de la tabla
        table.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newIntegerField());
        // Column 5 holds the amount that sumImporte adds up, shown as currency; column 4 is shown
        // as an integer.
        table.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newCurrencyField());
    }
    
    private void updateTotalLabel() {
        final float total = sumImporte();
        totalLabel.setText("IMPORTE : " + AppUtils.formatCurrency(total));
    }

    /**
     * Adds column 5 of every model row, parsed with AppUtils.parseAmount, so rows hidden by the
     * filter still count; e.g. amounts parsing to 10.5 and 4.5 give 15.0.
     */
    private float sumImporte() {
        float total = 0;
        if (model != null) {
            for (int i = 0; i < model.getRowCount(); i++) {
                total += AppUtils.parseAmount(String.valueOf(model.getValueAt(i, 5)));
            }
        }
        return total;
    }

    /**
     * Returns null when nothing is selected or the column-0 value cannot be read as a String;
     * JTable.getValueAt maps the view row to the model row, so sorting and filtering do not shift
     * the result.
     */
    private String selectedId() {
        String id = null;

        final int selectedRow = table.getSelectedRow();
        if (selectedRow >= 0 && selectedRow < table.getRowCount()) {
            try {
                id = (String)table.getValueAt(selectedRow, 0); // columna #1
            } catch (final Exception exc) {
            }
        }
        return id;
    }

    /**
     * Same lookup as selectedId, then resolves the key through model.findRowByKey; any exception
     * leaves the result null, which the selection listener checks.
     */
    private Object[] selectedRowValues() {
    	Object[] row = null;
        final int selectedRow = table.getSelectedRow();
        if (selectedRow >= 0 && selectedRow < table.getRowCount()) {
            try {
            	final String id = (String)table.getValueAt(selectedRow, 0); // columna #1
            	row = model.findRowByKey(id);
            } catch (final Exception exc) {
            }
        }
        return row;
    }

    /**
     * The dates are kept in fields; the rows replace the model contents and the total is
     * recomputed from them.
     */
    public final void setData(final ArrayList<String[]> rows, final Date fromDate, final Date toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
        model.setRows(rows);
        updateTotalLabel();
    }
    
    /**
     * Pending loads of the loader are cancelled first, then the image, rows and date label are
     * reset; with no rows the total shows zero.
     */
    public final void clear() {
    	loader.cancel();
    	imageLabel.loadImage(null, 150, "");
        model.clearRows();
        lastBoughtLabel.setText("");
        updateTotalLabel();
    }

	/**
	 * Declared last but initialized with the other field initializers before the constructor body
	 * runs, so clear can always use it.
	 */
	private final LatestRequestLoader loader = new LatestRequestLoader();

}
