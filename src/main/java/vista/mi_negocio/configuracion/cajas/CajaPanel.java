/*
 * Builds a searchable, single-selection table of cajas over a CajaTableModel and offers selection
 * and lookup helpers to the dialog that hosts it. Each key released in the search field refilters
 * the rows through filterRows, and Enter jumps to the first visible row. A row sorter may be
 * installed, so a row read from the selection is converted from view to model index before the
 * model is asked for the Caja. A popup menu on the table logs the selected caja and reloads
 * settings, so CajaTable can repaint its highlight.
 */
package vista.mi_negocio.configuracion.cajas;

import api.AppFonts;
import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.HighlightCellRenderer;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.TableRowSorter;

import modelo.caja.Caja;

public final class CajaPanel extends JPanel {

    protected JTable table;
    CajaTableModel model;
    private List<Caja> cajas;
    private IconLabel label;
    private RestrictedTextField searchField;
    private JPanel searchPanel;

    public CajaPanel(List<Caja> cajas) {
        super(new BorderLayout());
        this.cajas = cajas;
        searchPanel = new JPanel(new BorderLayout());
        model = new CajaTableModel(this.cajas);
        table = new CajaTable(this, model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        // No sorter is created here. filterRows installs one on the first key release, and from
        // then on view and model indexes may differ.
        table.setAutoCreateRowSorter(false);
        table.setFont(AppFonts.getFont());
        table.setRowHeight(20);
        label = new IconLabel(AppStrings.SEARCH_LABEL + " : ");
        label.setDisplayedMnemonic(KeyEvent.VK_B);
        searchField = new RestrictedTextField("", 6, 20, 14);
        label.setLabelFor(searchField);
        searchField.setAllowedChars(new char[]{'#', ' ', '.', '@', '-', '/', '&'}, false);
        // String columns, which per CajaTableModel.getColumnClass means the description column,
        // use the renderer tied to the search field.
        this.table.setDefaultRenderer(String.class, new HighlightCellRenderer(this.searchField, 1));
        searchPanel.add(label, BorderLayout.WEST);
        searchPanel.add(searchField);
        add(searchPanel, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(KeyEvent ke) {
                // Enter is left out, so pressing it to jump into the table does not rerun the
                // filter.
                if (ke.getKeyChar() != '\n') {
                    filterRows(searchField.getText());
                }
            }

            @Override
            public final void keyTyped(KeyEvent ke) {
                if (ke.getKeyChar() == '\n') {
                    // Row 0 is in view order, so after filtering this selects the first matching
                    // caja.
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }

        });
        table.getColumnModel().getColumn(0).setCellRenderer(FormattedNumberField.newIntegerField());
        JPopupMenu pm = new JPopupMenu();
        JMenuItem jmi;
        (jmi = new JMenuItem("ESTABLECER CAJA",
                AppUtils.loadMenuIcon("pc_25x25.png")))
                .addActionListener((ActionEvent ae) -> {
                    // Logs a CAJA event that carries the selected id, then reloads AppSetting and
                    // repaints, so CajaTable compares rows against whatever AppSetting.CAJA now
                    // holds. With no selection nothing happens.
                    if (hasSelection()) {
                        AppUtils.logEvent("CAJA",
                                "" + getSelectedCaja().getId());
                        AppSetting.reload();
                        table.repaint();
                        AppUtils.showInfo("CAJA",
                                "CAJA ACTUALIZADO CORRECTAMENTE", 5);
                    }
                });
        pm.add(jmi);
        table.setComponentPopupMenu(pm);
    }

    /**
     * The text is matched literally over all columns, and a new sorter replaces the old
     * one on every key release. Empty text matches every row.
     */
    public final void filterRows(String text) {
        TableRowSorter trs;
        (trs = new TableRowSorter(table.getModel())).setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
        table.setRowSorter(trs);
    }

    public final void updateCaja(Caja caja) {
        model.updateCaja(caja);
    }

    public final void addCaja(Caja caja) {
        model.addCaja(caja);
    }

    public final Caja getSelectedCaja() {
        int selectedRow = -1;
        // The selected view row is mapped to its model row because a filter may hide or reorder
        // rows. With nothing selected the method returns null.
        if ((selectedRow = table.getSelectedRow()) != -1) {
            return ((CajaTableModel) table.getModel()).
                    getCajaAt(table.convertRowIndexToModel(selectedRow));
        } else {
            return null;
        }
    }

    public final boolean hasDescripcion(String description) {
        return model.containsDescripcion(description);
    }

    public final boolean hasSelection() {
        if (!table.getSelectionModel().isSelectionEmpty()) {
            return true;
        } else {
            return false;
        }
    }
}
