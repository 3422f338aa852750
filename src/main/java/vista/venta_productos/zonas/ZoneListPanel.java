/*
 * Shows zones in a searchable single-selection table. A toolbar adds new zones and reloads the
 * list, and a popup menu deactivates the selected zone or changes its status. Rows live in a
 * ZoneTableModel. After adding or refreshing, the whole list is queried again, and it is also
 * pushed into ConfigCache. getSelectedZone maps the selected view row to the model's Zona through
 * the id in column 0, so it keeps working after sorting or filtering. ZonesPanel reads the table
 * field directly to react to selection changes.
 */
package vista.venta_productos.zonas;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import app.cache.ConfigCache;

import modelo.zona.Zona;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public final class ZoneListPanel extends JPanel implements ActionListener {

    private ZoneTableModel model;
    /**
     * Package-private so ZonesPanel can attach its selection listener to this table.
     */
    JTable table;
    private RestrictedTextField searchField;
    private JPanel toolbar;
    private IconLabel searchLabel;
    private IconButton newButton, refreshButton;

    public ZoneListPanel() {
        super(new BorderLayout());
        // The same query with an empty status is used by both toolbar buttons, so startup, refresh
        // and post-add all show the same list.
        ArrayList<Zona> zones = new Zona().findByStatus("");
        model = new ZoneTableModel(zones);
        table = new ZoneTable(this, model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        // This sorter is replaced by a new filtering sorter on each search key release.
        table.setAutoCreateRowSorter(true);
        table.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 15));
        table.setRowHeight(27);

        toolbar = new JPanel();
        searchField = new RestrictedTextField("", 10, 10, 14);
        searchField.setAllowedChars(new char[]{'#',' ','.','@','-','/','&'},false);
        searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        // With the label bound to the field, Alt+B moves focus to the search field.
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        searchLabel.setLabelFor(searchField);
        newButton = new IconButton(AppStrings.ADD_LABEL + " ZONA", "/i/supplier_25x25.png", "");
        refreshButton = new IconButton("", "/i/sync_20x20.png", "");

        toolbar.add(searchLabel);
        toolbar.add(searchField);
        toolbar.add(refreshButton);
        toolbar.add(newButton);

        super.add(toolbar, BorderLayout.NORTH);
        super.add(new JScrollPane(table));
        searchField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                // Each key release replaces the row sorter with a new one that filters all columns
                // on the field text, matched literally. Enter is skipped here because
                // keyTyped uses it to jump into the table.
                if (e.getKeyChar() != KeyEvent.VK_ENTER) {
                    String txt = searchField.getText();
                    TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
                    // Pattern.quote makes characters such as '.' or '-' match literally, and the
                    // filter matches a row if any column contains the text. For example, "1.5"
                    // matches only rows containing "1.5", not "125". Empty text keeps every row.
                    RowFilter<TableModel, Object> rf = RowFilter.regexFilter(Pattern.quote(txt));
                    sorter.setRowFilter(rf);
                    table.setRowSorter(sorter);
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
                // Enter moves focus into the table and selects the first visible row. That
                // selection change lets ZonesPanel load the details.
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }

                }

            }
        });
        newButton.addActionListener(this);
        refreshButton.addActionListener(this);

        JPopupMenu menu = new JPopupMenu();
        JMenuItem itemDelete = new JMenuItem(AppStrings.DELETE_LABEL + " ZONA", AppUtils.loadIcon("deleteNote_25x25.png"));
        itemDelete.addActionListener(e -> {
            // The zone is deactivated and then dropped from the model only. The list isn't queried
            // again, so the row disappears locally.
            if (hasSelection()) {
                Zona n = getSelectedZone();
                if (n != null) {
                    /* eliminar la nota */
                    n.deactivate(false);
                    model.removeZone(n);
                }
            } else {
                AppUtils.showMessage("NOTA", "FAVOR DE SELECCIONAR LA NOTA A ELIMINAR", 3);
            }

        });
        JMenuItem itemStatus = new JMenuItem(AppStrings.UPDATE_LABEL + " ZONA", AppUtils.loadIcon("editNote_25x25.png"));
        itemStatus.addActionListener(e -> {
            if (hasSelection()) {
                StatusDialog statusDialog = new StatusDialog();
                String selection = statusDialog.chooseStatus(this);
                // chooseStatus returns "" on cancel, so nothing is written in that case.
                if (!selection.isEmpty()) {
                    Zona zone = getSelectedZone();
                    if (zone != null) {
                        zone.updateStatus(selection);
                        // updateName sets the status of the model's zone with this id and redraws
                        // the table.
                        model.updateName(zone.getId(), selection);
                    }
                }
            } else {
                AppUtils.showMessage("NOTA", "FAVOR DE SELECCIONAR LA NOTA A ACTUALIZAR", 3);
            }
        });

        menu.add(itemDelete);
        menu.add(itemStatus);
        table.setComponentPopupMenu(menu);
    }

    /**
     * The selected row is a view index. getValueAt on the table also takes view indices, so the id
     * read from column 0 is right even when sorted or filtered. The zone is then looked up by that
     * id in the model. Returns null when there is no selection, the id can't be read, or no zone
     * has that id.
     */
    final Zona getSelectedZone(){
        int row = table.getSelectedRow();
        if (row >= 0 && row < table.getRowCount()) {
            try {
                Object val = table.getValueAt(row, 0);
                // Column 0 holds the model's id, normally a Number; any other value is parsed from
                // its text.
                int id = (val instanceof Number) ? ((Number) val).intValue() : Integer.parseInt(val.toString());
                return model.findById(id);
            } catch (Exception ignored) { return null; }
        }
        return null;
    }

    public final boolean hasSelection() {
        // Both the selected row index and the selection model must show a selection for this to be
        // true.
        boolean isSelected = table.getSelectedRow() >= 0;
        return isSelected && !table.getSelectionModel().isSelectionEmpty();
    }

    private void setZones(ArrayList<Zona> zones) {
        model.setZones(zones);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == newButton) {
            // The dialog is modal, so the list is reloaded only after it closes, whether or not a
            // zone was added.
            new NewZoneDialog().showDialog(this);
            ArrayList<Zona> zones = new Zona().findByStatus("");
            setZones(zones);
            ConfigCache.putAll(zones);
        }
        if (e.getSource() == refreshButton) {
            ArrayList<Zona> zones = new Zona().findByStatus("");
            setZones(zones);
            ConfigCache.putAll(zones);
        }
    }

}
