/*
 * Shows the active providers in a sortable, searchable table with a live count underneath, and
 * lets the user remove one from a right-click menu. The panel and its ProviderTableModel hold the
 * same list object, so rows removed, added or reloaded through the model change the list that
 * buildTitle counts. Typing in the search field rebuilds a literal-text row filter, and Enter
 * moves focus to the first matching row. The sync button reloads the list from findActive. A
 * delete marks the provider inactive and then drops it from the shared list.
 */
package vista.provider;

import api.AppStrings;
import api.AppUtils;

import telrotia.ConfirmDialog;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;
import telrotia.TitledEtchedBorder;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.cliente.Proveedor;

public final class ProviderListPanel extends JPanel implements ActionListener {

    /**
     * Wraps the same list as the providers field, so the model and the count never disagree.
     */
    private ProviderTableModel tableModel;
    protected          JTable            table;
    private           RestrictedTextField searchField;
    private           IconButton          syncButton;
    private           IconLabel           statusLabel;
    /**
     * Same object the model mutates; read only by buildTitle.
     */
    private List<Proveedor> providers;
  
    public ProviderListPanel(List<Proveedor> providers) {
        super(new BorderLayout());
        this.providers  = providers;
        super.setBorder(new TitledEtchedBorder("LISTA DE PROVEEDORES: "));
        tableModel                    = new ProviderTableModel(providers);
        table                         = new JTable(tableModel);
        // Column 0 must stay the id column, because getSelectedProvider reads the id from view
        // column 0.
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoCreateRowSorter(true);
        // The numeric arguments are passed through to RestrictedTextField as given.
        searchField                   = new RestrictedTextField("", 20, 60, 15);
        searchField.setAllowedChars(new char[]{}, false);
        statusLabel                   = new IconLabel("", 14);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        table.setRowHeight(18);
        syncButton = new IconButton("", "/i/sync_20x20.png");
        // The status label exists by now, so the title can be set before the layout is built.
        updateTitle();
        JPanel searchPanel = new JPanel();
        JLabel lblBuscar;
        (lblBuscar = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20)).setDisplayedMnemonic('B');
        lblBuscar.setLabelFor(searchField);
        searchPanel.add(lblBuscar);
        searchPanel.add(searchField);
        searchPanel.add(syncButton);
        add(searchPanel, "North");
        add(new JScrollPane(table));
        add(statusLabel, "South");
        // Filtering runs on key release, so getText already includes the key just typed.
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(KeyEvent ke) {
                // Enter is left to keyTyped, so it moves focus instead of re-filtering.
                if (ke.getKeyChar() != KeyEvent.VK_ENTER) {
                    applyFilter(searchField.getText());
                }
            }

            @Override
			public final void keyTyped(KeyEvent e) {
                // Row 0 is a view index: the first row still visible after filtering and sorting.
                if (e.getKeyChar() == KeyEvent.VK_ENTER && table.getRowCount() > 0) {
                    table.requestFocus();
                    table.setRowSelectionInterval(0, 0);
                }
            }
        });
        syncButton.addActionListener(this);
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem deleteProviderItem;
        (deleteProviderItem = new JMenuItem("ELIMINAR PROVEEDOR", AppUtils.loadIcon("delete_file_25x25.png"))).addActionListener(e -> {
            // Without a selected row the menu item does nothing.
            if (hasSelection()) {
                Proveedor proveedor;
                // the provider with id 1 cannot be deleted
                if ((proveedor = getSelectedProvider()).getId() == 1) {
                    AppUtils.showWarning("ELIMINAR PROVEEDOR", "NO ES POSIBLE ELIMINAR AL PROVEEDOR : " + proveedor.getNombre(), 3);
                }
                else {
                    final ConfirmDialog confirmProviderDialog = new ConfirmDialog(AppUtils.getParentFrame(this), "Eliminar proveedor", "¿Está seguro de eliminar al proveedor?\n" + proveedor.getNombre(), AppUtils.loadIcon("delete_file_50x50.png"));
                    if (confirmProviderDialog.getResult() == JOptionPane.YES_OPTION) {
                        // The flag is set before the row is removed, so the object leaving the
                        // table already reads as inactive.
                        proveedor.setActivo(false);
                        tableModel.removeProvider(proveedor);
                        updateTitle();
                        AppUtils.playSound(KeyEvent.VK_B);
                        AppUtils.showMessage(AppStrings.SUPPLIER_LABEL + " ELIMINADO", AppStrings.SUPPLIER_LABEL + " ELIMINADO CORRECTAMENTE", 5);
                    }
                }
            }
        });
        popupMenu.add(deleteProviderItem);
        table.setComponentPopupMenu(popupMenu);
    }

    /**
     * Each call installs a new TableRowSorter, which replaces the one setAutoCreateRowSorter made
     * along with any column sort the user chose. Pattern.quote makes the text match literally, so
     * characters such as '.' or '(' are searched as typed. With no column indices given,
     * regexFilter keeps a row if any column contains the text, and the match is case-sensitive.
     */
    public final void applyFilter(final String text) {
        final TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
        sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
        table.setRowSorter(sorter);
    }

    final void updateProvider(final Proveedor proveedor) {
        tableModel.updateProvider(proveedor);
    }

    /**
     * The title is refreshed because adding grows the shared list; updateProvider leaves the size
     * unchanged, so it does not refresh the title.
     */
    final void addProvider(final Proveedor proveedor) {
        tableModel.addProvider(proveedor);
        updateTitle();
    }

    /**
     * Returns null when nothing is selected, when the row is out of range, when the id cell holds
     * no Number, or when the lookup throws. JTable.getValueAt turns the view row into a model row
     * itself, so the id read is correct under sorting and filtering. The provider is then found by
     * id in the model rather than by row index.
     */
    public final Proveedor getSelectedProvider() {
        final int selectedRow;
        if ((selectedRow = table.getSelectedRow()) < 0 || selectedRow >= table.getRowCount()) {
            return null;
        }
        try {
            final Object value;
            if (!((value = table.getValueAt(selectedRow, 0)) instanceof Number)) {
                return null;
            }
            final int id = ((Number) value).intValue();
            return tableModel.findById(id);
        }
        catch (Exception ex) {
            return null;
        }
    }

    private String buildTitle() {
        return "[PROVEEDORES REGISTRADOS : " + AppUtils.formatCount(providers.size()) + "]";
    }

    private void updateTitle() {
        statusLabel.setText(buildTitle());
    }

    /**
     * Reads the selection model directly, so a selection in a row the filter later hides still
     * counts.
     */
    public final boolean hasSelection() {
        if (!table.getSelectionModel().isSelectionEmpty()) {
            return true;
        }
        return false;
    }

 

    @Override
	public final void actionPerformed(final ActionEvent e) {
        // Only the sync button is registered with this listener, but the source check keeps other
        // sources from triggering a reload.
        if (e.getSource() == syncButton) {
            // The model refills the shared list in place, so the title computed next shows the new
            // count.
            tableModel.setProviders(new Proveedor().findActive());
            updateTitle();
            AppUtils.playSound(KeyEvent.VK_B);
        }
    }
}
