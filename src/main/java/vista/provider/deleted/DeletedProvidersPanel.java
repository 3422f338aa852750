/*
 * Lists inactive providers with the same search and sync controls as the active list, plus a
 * right-click action that restores a provider. The panel and its DeletedProvidersTableModel share
 * one list, so the count updateTitle shows follows every restore and reload. The frame and the
 * sync button both fill the panel through setProviders, which refills that list in place and then
 * refreshes the count. Restoring marks the provider active and removes it from this list.
 */
package vista.provider.deleted;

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
import java.util.ArrayList;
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

public final class DeletedProvidersPanel extends JPanel implements ActionListener {

    private DeletedProvidersTableModel tableModel;
    private          JTable                      table;
    private           RestrictedTextField searchField;
    private           IconButton          syncButton;
    private           IconLabel           statusLabel;
    /**
     * The same list object the model clears, refills and removes from.
     */
    private final ArrayList<Proveedor>    providers;

    public DeletedProvidersPanel(final ArrayList<Proveedor> providers) {
        super(new BorderLayout());
        this.providers = providers;
        this.setBorder(new TitledEtchedBorder("PROVEEDORES ELIMINADOS"));
        tableModel                         = new DeletedProvidersTableModel(providers);
        this.table                         = new JTable(tableModel);
        this.table.getTableHeader().setReorderingAllowed(false);
        // This sorter lasts only until the first search, when applyFilter installs a new one.
        this.table.setAutoCreateRowSorter(true);
        
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        this.table.setRowHeight(18);
        // The numeric arguments are passed through to RestrictedTextField as given.
        searchField                        = new RestrictedTextField("", 25, 30, 15);
        searchField.setAllowedChars(new char[]{}, false);
        syncButton                         = new IconButton("", "/i/sync_20x20.png");
        statusLabel                        = new IconLabel("", 14);
        // The status label must already exist here, because updateTitle writes to it.
        this.updateTitle();
        final JPanel searchPanel = new JPanel();
        final JLabel lblBuscar;
        (lblBuscar = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20)).setDisplayedMnemonic('B');
        lblBuscar.setLabelFor(searchField);
        searchPanel.add(lblBuscar);
        searchPanel.add(searchField);
        searchPanel.add(syncButton);
        this.add(searchPanel, "North");
        this.add(new JScrollPane(this.table), "Center");
        this.add(statusLabel, "South");
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(final KeyEvent ke) {
                // Enter is handled by keyTyped, so it moves focus instead of filtering.
                if (ke.getKeyChar() != KeyEvent.VK_ENTER) {
                    applyFilter(searchField.getText());
                }
            }

            @Override
            public void keyTyped(final KeyEvent e) {
                // Selects the first row the filter leaves visible.
                if (e.getKeyChar() == KeyEvent.VK_ENTER && table.getRowCount() > 0) {
                    table.requestFocus();
                    table.setRowSelectionInterval(0, 0);
                }
            }
        });
        syncButton.addActionListener(this);
        final JPopupMenu popupMenu = new JPopupMenu();
        final JMenuItem restoreProviderItem;
        (restoreProviderItem = new JMenuItem("RESTAURAR PROVEEDOR", AppUtils.loadIcon("sync_20x20.png"))).addActionListener(e -> {
            if (!table.getSelectionModel().isSelectionEmpty()) {
                // The selected row is a view index and may differ from the model index once
                // sorting or filtering applies, so it is converted before the list lookup.
                final int modelRow = table.convertRowIndexToModel(table.getSelectedRow());
                final Proveedor proveedor = tableModel.getProvider(modelRow);
                final ConfirmDialog confirmProviderDialog = new ConfirmDialog(AppUtils.getParentFrame(this), "Restaurar proveedor", "¿Desea restaurar al proveedor?\n" + proveedor.getNombre(), AppUtils.loadIcon("info.png"));
                if (confirmProviderDialog.getResult() == JOptionPane.YES_OPTION) {
                    // The provider is flagged active before it leaves the table, so the removed
                    // object already reads as restored.
                    proveedor.setActivo(true);
                    tableModel.removeProvider(proveedor);
                    this.updateTitle();
                    AppUtils.showMessage(AppStrings.SUPPLIER_LABEL + " RESTAURADO", AppStrings.SUPPLIER_LABEL + " RESTAURADO CORRECTAMENTE", 5);
                }
            }
        });
        popupMenu.add(restoreProviderItem);
        this.table.setComponentPopupMenu(popupMenu);
    }

    /**
     * A fresh sorter replaces any column sort the user chose. The quoted pattern is matched
     * literally and case-sensitively against all columns, and a row stays visible if any column
     * contains the text.
     */
    private void applyFilter(final String text) {
        final TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
        sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
        table.setRowSorter(sorter);
    }

    private void updateTitle() {
        this.statusLabel.setText("[PROVEEDORES ELIMINADOS : " + AppUtils.formatCount(this.providers.size()) + "]");
    }

    
    /**
     * The model refills the shared list before the title is rebuilt, so the count matches the rows
     * shown.
     */
    public final void setProviders(final ArrayList<Proveedor> list) {
        tableModel.setProviders(list);
        this.updateTitle();
    }


    @Override
    public void actionPerformed(final ActionEvent e) {
        if (e.getSource() == this.syncButton) {
            // Goes through setProviders, so the count updates along with the rows.
            this.setProviders(new Proveedor().findInactive());
            AppUtils.showMessage("PAPELERA", "DATOS SINCRONIZADOS", 3);
        }
    }
}
