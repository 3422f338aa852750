/*
 * Lists visible customers in a sortable single-selection table, with a live search box, a sync
 * button and a count label. The table is backed by a CustomerTableModel filled from
 * Cliente.listVisibles(true). Other panels push changes through addCustomer and updateCustomer. A
 * selection is turned back into a Cliente by reading the id in view column 0 and looking it up in
 * the model, which keeps it correct after sorting or filtering. Outside restricted mode a
 * right-click menu hides a customer after confirmation, except id 1. Sync reloads the list and
 * raises an AppUtils event.
 */
package vista.cliente;

import api.AppStrings;
import api.AppUtils;

import telrotia.ConfirmDialog;
import telrotia.FormattedNumberField;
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
import java.util.regex.Pattern;

import modelo.cliente.Cliente;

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

public final class CustomerListPanel extends JPanel implements ActionListener {

    // Variables de negocio:
    private Cliente customer;
    /**
     * Owns the list shown by the table. buildCountText reads its customers field directly.
     */
    private CustomerTableModel tableModel;

    // Variables de control:
    protected JTable customerTable;
    private RestrictedTextField searchField;
    private IconButton syncButton;
    private IconLabel statusLabel;

    public CustomerListPanel() {
        super(new BorderLayout());

        super.setBorder(new TitledEtchedBorder("LISTA DE CLIENTES: "));
        // This Cliente instance serves only as the source of listVisibles, both here and on sync.
        customer = new Cliente();
        tableModel = new CustomerTableModel(customer.listVisibles(true));

        // Crear tabla y bloquear reordenamiento de columnas
        customerTable = new JTable(tableModel);
        // Column reordering is locked so view column 0 stays the ID column that
        // getSelectedCustomer reads.
        customerTable.getTableHeader().setReorderingAllowed(false);
        customerTable.setAutoCreateRowSorter(true);

        // Columna "Saldo" (indice 4) alineada y formateada como dinero
        if (customerTable.getColumnModel().getColumnCount() > 4) {
            customerTable.getColumnModel().getColumn(4)
                    .setCellRenderer(FormattedNumberField.newCurrencyField());
        }

        // Campo de busqueda
        searchField = new RestrictedTextField("", 20, 60, 15);
        searchField.setAllowedChars(new char[]{}, false);

        // Etiqueta de estado (cantidad registros)
        statusLabel = new IconLabel("", 14);

        customerTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        customerTable.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        syncButton = new IconButton("", "/i/sync_20x20.png");

        // Texto inicial de "[CLIENTES REGISTRADOS : X]"
        refreshCountLabel();

        // Ordenando componentes
        JPanel topPanel = new JPanel();
        JLabel lblSearch = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        // Alt+B moves focus to the search field, through setLabelFor.
        lblSearch.setDisplayedMnemonic(KeyEvent.VK_B);
        lblSearch.setLabelFor(searchField);
        topPanel.add(lblSearch);
        topPanel.add(searchField);
        topPanel.add(syncButton);

        add(topPanel, BorderLayout.NORTH);
        add(new JScrollPane(customerTable));
        add(statusLabel, BorderLayout.SOUTH);

        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Refilters on every key release except Enter, so the table follows the text as it
                // is typed.
                if (e.getKeyChar() != KeyEvent.VK_ENTER) {
                    filterRows(searchField.getText());
                }
            }

            public void keyTyped(KeyEvent e) {
                // Enter moves focus to the table and selects the first visible row, but only if
                // the filter left any rows.
                if (e.getKeyChar() == KeyEvent.VK_ENTER && customerTable.getRowCount() > 0) {
                    customerTable.requestFocus();
                    customerTable.setRowSelectionInterval(0, 0);
                }
            }
        });
        syncButton.addActionListener(this);

        // The delete menu is built only when the application is not in restricted mode.
        if (!AppUtils.restrictedMode) {
            // Menu contextual (clic derecho) para eliminar clientes
            JPopupMenu menu = new JPopupMenu();
            String deleteText = AppStrings.DELETE_LABEL;

            JMenuItem deleteItem = new JMenuItem(deleteText, AppUtils.loadIcon("delete_file_25x25.png"));
            deleteItem.addActionListener(e -> {
                if (hasSelection()) {
                    Cliente selectedCustumer = getSelectedCustomer();

                    // El cliente con id 1 no se puede eliminar
                    if (selectedCustumer.getId() == 1) {
                        // Customer id 1 is protected. An alert is shown instead of the
                        // confirmation dialog.
                        AppUtils.showAlert(deleteText, "NO ES POSIBLE ELIMINAR A CLIENTE : " + selectedCustumer.getNombre(), 3);
                    } else {
                        ConfirmDialog dialog = new ConfirmDialog(
                                AppUtils.getFrame(this),
                                "Eliminar producto by Jane Roe",
                                "¿Está seguro de eliminar al cliente?\n" + selectedCustumer.getNombre(),
                                AppUtils.loadIcon("delete_file_50x50.png"));

                        // On confirmation the Cliente is marked not visible and removed from the
                        // model, and then an AppUtils event and a toast are raised.
                        if (dialog.getResult() == JOptionPane.YES_OPTION) {
                            selectedCustumer.setVisible(false);
                            tableModel.removeCustomer(selectedCustumer);
                        	AppUtils.notifyEvent(KeyEvent.VK_L);
                            AppUtils.showToast(AppStrings.CUSTOMER_LABEL + " ELIMINADO",
                                    AppStrings.CUSTOMER_LABEL + " ELIMINADO CORRECTAMENTE", 5);
                        }
                    }
                }
            });

            menu.add(deleteItem);
            customerTable.setComponentPopupMenu(menu);
        }
    }

    // Filtro centralizado (texto literal)
    public void filterRows(String text) {
        // Builds a new sorter on every call. Pattern.quote makes the text literal, so "a.b"
        // matches only a real dot. The filter looks at all columns and is case-sensitive, and an
        // empty query matches every row.
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(customerTable.getModel());
        sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
        customerTable.setRowSorter(sorter);
    }

    /**
     * Actualiza un cliente en la tabla.
     *
     * @param c Cliente con datos actualizados.
     */
    public void updateCustomer(Cliente c) {
        // The model finds the row by the customer's id and replaces it.
        tableModel.updateCustomer(c);
    }

    public void addCustomer(Cliente c) {
        tableModel.addCustomer(c);
        // Adding a row changes the total, so the label is rebuilt.
        refreshCountLabel(); // se actualiza la cantidad de registros
    }

    public Cliente getSelectedCustomer() {
        // The view row is used on purpose: JTable.getValueAt converts view indexes to the model,
        // so this works after sorting or filtering.
        int viewRow = customerTable.getSelectedRow();

        if (viewRow < 0) {
            return null; // Se retorna null en vez de cliente vacio
        }

        // 1) Obtener el ID de la fila seleccionada (columna 0)
        Object idObj = customerTable.getValueAt(viewRow, 0);

        if (idObj == null) {
            return null;
        }

        // Column 0 holds the Integer returned by getId in the model.
        int customerId = (Integer) idObj;

        // 2) Buscar por ID dentro del modelo usando sus datos
        return tableModel.findCustomerById(customerId);
    }

    /**
     * Construye "[CLIENTES REGISTRADOS : X]" con X = tableModel.customers.size().
     */
    private String buildCountText() {
        // Counts every customer in the model, not only the rows left by the filter. Example: 1234
        // customers show as the count formatted by AppUtils.formatNumber.
        return "[" + "CLIENTES REGISTRADOS" + " : " + AppUtils.formatNumber((float) tableModel.customers.size()) + "]";
    }

    /**
     * Actualiza la etiqueta "[CLIENTES REGISTRADOS : X]".
     */
    private void refreshCountLabel() {
        statusLabel.setText(buildCountText());
    }

    public boolean hasSelection() {
        // True when at least one row is selected; selection is limited to a single row.
        if (customerTable.getSelectionModel().isSelectionEmpty()) {
            return false;
        }

        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Replaces the model contents with a fresh listVisibles(true) and raises an AppUtils event
        // with VK_B.
        if (e.getSource() == syncButton) {
            tableModel.setCustomers(customer.listVisibles(true));
            AppUtils.notifyEvent(KeyEvent.VK_B);
        }
    }
}
