/*
 * Panel that lists deleted clients in a sortable, filterable table with a search field, a sync
 * button and a count label. The clientes list passed in is handed to ClientesEliminadosTableModel
 * by reference. The model's remove and replace operations therefore change the same list that
 * actualizarEstado() counts. Typing filters the rows. Enter jumps to the first visible row. The
 * table's right-click menu restores the selected client, and the sync button re-queries the list.
 */
package vista.clientes.eliminados;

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

import modelo.cliente.Cliente;

public final class ClientesEliminadosPanel extends JPanel implements ActionListener {

    private ClientesEliminadosTableModel model;

    private JTable table;
    private RestrictedTextField searchField;

    private IconButton syncButton;
    private IconLabel statusLabel;

    /**
     * Same list instance the model holds; every change made through the model is visible here,
     * which keeps the status count in step with the table.
     */
    private final ArrayList<Cliente> clientes;

    public ClientesEliminadosPanel(ArrayList<Cliente> clientes) {
        super(new BorderLayout());

        this.clientes = clientes;

        setBorder(new TitledEtchedBorder("CLIENTES ELIMINADOS"));

        model = new ClientesEliminadosTableModel(clientes);
        table = new JTable(model);
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoCreateRowSorter(true);
        table.setSelectionMode(
                ListSelectionModel.SINGLE_SELECTION
        );
        table.setFont(new Font(
                AppStrings.FONT_FAMILY,
                Font.PLAIN,
                14
        ));
        table.setRowHeight(18);

        searchField = new RestrictedTextField(
                "",
                25,
                30,
                15
        );
        searchField.setAllowedChars(new char[]{}, false);

        syncButton = new IconButton(
                "",
                "/i/sync_20x20.png"
        );

        statusLabel = new IconLabel("", 14);
        // statusLabel must exist before this call, because actualizarEstado() writes into it.
        actualizarEstado();

        JPanel northPanel = new JPanel();

        JLabel searchLabel = new IconLabel(
                AppStrings.SEARCH_LABEL + " : ",
                20
        );
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        searchLabel.setLabelFor(searchField);

        northPanel.add(searchLabel);
        northPanel.add(searchField);
        northPanel.add(syncButton);

        add(northPanel, BorderLayout.NORTH);

        JScrollPane scrollPane = new JScrollPane(table);
        add(scrollPane, BorderLayout.CENTER);

        add(statusLabel, BorderLayout.SOUTH);

        // Filtering runs on key release, so the field text already includes the typed character;
        // Enter is left out here and handled in keyTyped instead.
        searchField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyChar() != '\n') {
                    filtrar(searchField.getText());
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {

                if (e.getKeyChar() == '\n') {

                    // Selects view row 0, the first row left after filtering and sorting; when the
                    // filter hides every row, focus stays in the search field.
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });

        syncButton.addActionListener(this);

        JPopupMenu popup = new JPopupMenu();

        JMenuItem restore = new JMenuItem(
                "RESTAURAR CLIENTE",
                AppUtils.getIcon("sync_20x20.png")
        );

        // Acts only on a selected row, so opening the menu with nothing selected does nothing.
        restore.addActionListener(e -> {

            if (!table.getSelectionModel().isSelectionEmpty()) {
                // The selected index is in view order. Sorting and filtering can reorder it, so it
                // is mapped back to the model. For example, if the filter leaves only model row 3
                // visible, view row 0 becomes model index 3.
                int row
                        = table.convertRowIndexToModel(table.getSelectedRow());

                Cliente c
                        = model.getClienteAt(row);

                ConfirmDialog confirmacion
                        = new ConfirmDialog(
                                AppUtils.getParentFrame(this), "Restaurar cliente",
                                "¿Desea restaurar al cliente?\n"
                                + c.getNombre(),
                                AppUtils.getIcon("info.png")
                        );

                if (confirmacion.getResult() == JOptionPane.YES_OPTION) {

                    // Marks the client visible, then drops it from the shared list so the table
                    // and the count both shrink by one.
                    c.setVisible(true);
                    model.removeCliente(c);
                    actualizarEstado();
                    AppUtils.showNotification(
                            "CLIENTE RESTAURADO",
                            "CLIENTE RESTAURADO CORRECTAMENTE",
                            5
                    );
                }
            }
        });

        popup.add(restore);

        table.setComponentPopupMenu(popup);
    }

    /**
     * Builds a new sorter on every keystroke, replacing the one setAutoCreateRowSorter made, so
     * any column sort the user chose is reset. Pattern.quote makes the text literal, so "a.b"
     * matches only "a.b" and not "axb". The filter checks every column, and empty text shows all
     * rows.
     */
    private void filtrar(String texto) {

        TableRowSorter<TableModel> sorter
                = new TableRowSorter<>(table.getModel());

        sorter.setRowFilter(
                RowFilter.regexFilter(Pattern.quote(texto))
        );

        table.setRowSorter(sorter);
    }

    /**
     * Counts the shared list, so it reflects restores and reloads done through the model.
     */
    private void actualizarEstado() {
        statusLabel.setText(
                "[CLIENTES ELIMINADOS : "
                + AppUtils.formatNumber(clientes.size()) + "]"
        );

    }

    /**
     * Copies the given rows into the model's existing list rather than swapping the list, so the
     * panel's reference stays valid.
     */
    public void setClientes(ArrayList<Cliente> clientes) {
        model.reemplazarClientes(clientes);
        actualizarEstado();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Re-queries the clients that are not visible and replaces the table contents. This picks
        // up changes made elsewhere since the window was opened.
        if (e.getSource() == syncButton) {

            ArrayList<Cliente> clientes
                    = new Cliente().listNoVisibles();

            setClientes(clientes);

            AppUtils.showNotification(
                    "PAPELERA",
                    "DATOS SINCRONIZADOS",
                    3
            );
        }
    }
}
