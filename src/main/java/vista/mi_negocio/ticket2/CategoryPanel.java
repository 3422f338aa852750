/*
 * Lists printer categories in a single-selection table with a search field and a right-click test
 * print. Each key release except Enter rebuilds the row filter from the field text, and Enter
 * moves focus to the first visible row. Selection lookups convert the view row to a model index,
 * so they return the right entry while rows are filtered. The test print runs on a new thread and
 * sends one line naming the printer and category to that category's printer.
 */
package vista.mi_negocio.ticket2;

import static api.AppStrings.PRINT_LABEL;
import static api.AppStrings.SEARCH_LABEL;

import api.AppFonts;
import api.AppUtils;
import api.HighlightCellRenderer;

import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import api.printing.ReceiptPrinter2;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.TableRowSorter;

import modelo.CategoriaImpresora;

public final class CategoryPanel extends JPanel {

	protected JTable table;
	private CategoryTableModel tableModel;

	private ArrayList<CategoriaImpresora> items;

	private IconLabel searchLabel;
	private RestrictedTextField searchField;

	private JPanel searchPanel;

	public CategoryPanel(ArrayList<CategoriaImpresora> items) {
		super(new BorderLayout());
		this.items = items;

		searchPanel = new JPanel(new BorderLayout());

		tableModel = new CategoryTableModel(items);
		table = new CategoryTable(this, tableModel);

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getTableHeader().setReorderingAllowed(false);
		// No automatic sorter: filter installs its own on every key release.
		table.setAutoCreateRowSorter(false);
		table.setFont(AppFonts.getFont());
		table.setRowHeight(20);

		searchLabel = new IconLabel(SEARCH_LABEL + " : ");
		searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);

		searchField = new RestrictedTextField("", 6, 20, 14);
		searchLabel.setLabelFor(searchField);

		searchField.setAllowedChars(new char[] { '#', ' ', '.', '@', '-', '/', '&' }, false);

		// String columns use HighlightCellRenderer tied to the search field; the id column is
		// Integer and keeps the default renderer.
		table.setDefaultRenderer(java.lang.String.class, new HighlightCellRenderer(searchField, 1));

		searchPanel.add(searchLabel, BorderLayout.WEST);
		searchPanel.add(searchField);

		super.add(new JScrollPane(table), BorderLayout.CENTER);

		searchField.addKeyListener(new KeyAdapter() {
			@Override
			public final void keyReleased(final KeyEvent event) {
				// Enter is left to keyTyped so it does not refilter.
				if (event.getKeyChar() != KeyEvent.VK_ENTER) {
					filter(searchField.getText());
				}
			}

			@Override
			public final void keyTyped(final KeyEvent event) {
				if (event.getKeyChar() == KeyEvent.VK_ENTER) {
					// Selects view row 0, the first row that passes the current filter.
					if (table.getRowCount() > 0) {
						table.requestFocus();
						table.setRowSelectionInterval(0, 0);
					}
				}
			}
		});
		JPopupMenu popup = new JPopupMenu();
		JMenuItem printTestItem = new JMenuItem(PRINT_LABEL, AppUtils.loadIcon("a/print_25x25.png"));
		printTestItem.addActionListener(event -> {
			if (hasSelection()) {
				// The selected item is read inside the thread, after hasSelection was checked on
				// the event thread.
				Thread thread = new Thread(() -> {

					final CategoriaImpresora category = this.getSelectedItem();
					Properties ajustes = AppUtils.loadPrintSettings();
					// Print settings come from loadPrintSettings, not the ticket settings, and the
					// target printer is the category's own.
					ReceiptPrinter2 printer2 = ReceiptPrinter2.create(ajustes, category.getImpresora());

					printer2.addRawText(" > PRUEBA DE IMPRESION : " + category.getImpresora() + " > "
							+ category.getClasificacion().getDescripcion());
					printer2.print();

					AppUtils.showNotification("PRUEBA DE IMPRESION",
							category.getImpresora() + " > " + category.getClasificacion().getDescripcion(), 5);
				});
				thread.start();
			}
		});

		popup.add(printTestItem);
		table.setComponentPopupMenu(popup);
	}

	/**
	 * The text is matched literally over all columns. Each call replaces the previous sorter.
	 */
	public final void filter(String filterStr) {
		TableRowSorter rowSorter = new TableRowSorter<>(table.getModel());
		// regexFilter uses find, so the quoted text matches anywhere in any cell,
		// case-sensitively: "12" keeps ids 12 and 112, and an empty field keeps every row.
		rowSorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(filterStr)));
		table.setRowSorter(rowSorter);
	}

	public final void addItem(CategoriaImpresora cat) {
		tableModel.addItem(cat);
	}

	/**
	 * Requires a selection: with none, the index is -1 and the lookup throws.
	 */
	public final CategoriaImpresora getSelectedItem() {
		final ArrayList<CategoriaImpresora> items = tableModel.getItems();
		// Maps the filtered view row to the list index: if the filter leaves only list entry 3
		// visible, view row 0 returns items.get(3).
		final int index = this.table.convertRowIndexToModel(this.table.getSelectedRow());
		return items.get(index);
	}

	public final void removeItem(int id) {
		tableModel.removeItem(id);
	}

	public final boolean hasSelection() {
		if (!table.getSelectionModel().isSelectionEmpty()) {
			return true;
		}
		return false;
	}
}
