package vista.doctor;

import api.AppStrings;
import api.AppUtils;

import telrotia.ConfirmDialog;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;
import telrotia.TitledEtchedBorder;

import modelo.cliente.Doctor;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.regex.Pattern;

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

/***
 *
 * @class DoctorPanel JPanel que lista los doctores (medicos) registrados.
 */
public final class DoctorPanel extends JPanel implements ActionListener {

    /**************************************************************************************************************************************
     *          						ATRIBUTOS.
     *********************************************************************************************************************************/

    private Doctor model;
    private DoctorTableModel tableModel;
    protected JTable table;

    private RestrictedTextField searchField; // BUSCADOR.
    private IconButton syncButton;
    private IconLabel statusLabel;

    /**************************************************************************************************************************************
     *          		                            CONSTRUCTOR.
     *********************************************************************************************************************************/
    public DoctorPanel() {
        super(new BorderLayout());
        super.setBorder(new TitledEtchedBorder("LISTA DE MÉDICOS: "));


        //***************************************

        model = new Doctor();
        tableModel = new DoctorTableModel(model.findVisible());
        table = new JTable(tableModel);
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoCreateRowSorter(true);
        searchField = new RestrictedTextField("", 30, 60, 15);
        searchField.setAllowedChars( new char[]{}, false);
        statusLabel = new IconLabel("", 14);

        // CONFIGURACION DE LA TABLA DE LA LISTA DE MEDICOS.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFont( new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));

        syncButton = new IconButton("", "/i/sync_20x20.png");

        updateStatus();


        // PANEL DE BUSQUEDA : ARRIBA (NORTH).
        JPanel panelSearch = new JPanel();
        IconLabel labelSearch = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        labelSearch.setDisplayedMnemonic(KeyEvent.VK_B);
        labelSearch.setLabelFor(searchField);

        panelSearch.add(labelSearch);
        panelSearch.add(searchField);
        panelSearch.add(syncButton);

        // SE AGREGAN LOS ELEMENTOS A LA LISTA.
        super.add(panelSearch, BorderLayout.NORTH);
        super.add(new JScrollPane(table));
        super.add(statusLabel, BorderLayout.SOUTH);


        //******************************************
        // EVENTOS
        searchField.addKeyListener( new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyChar() != KeyEvent.VK_ENTER) { // FILTRADO DE TABLA - CAMBIO SOLO POR LA BUSQUEDA.
                    applyFilter(searchField.getText());
                }
            }

            @Override
            public void keyTyped(java.awt.event.KeyEvent evt) {
                if (evt.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });


        syncButton.addActionListener(this); // EVENTOS DE LOS BOTONES.



        // CONFIGURACION DEL MENU DE OPCIONES.
        if (!AppUtils.readOnly) {
            // PROGRAMAR EL BOTON DERECHO DEL MOUSE.
            // CONFIGURACION DEL POP UP.
            JPopupMenu popMenu = new JPopupMenu();

            // BOTON DE ELIMINAR CLIENTE.
            JMenuItem menuItemDeleteCustomer = new JMenuItem( AppStrings.DELETE_CUSTOMER_LABEL, AppUtils.icon("delete_file_25x25.png"));
            menuItemDeleteCustomer.addActionListener( event -> {
                if (hasSelection()) {
                    Doctor doctor = getSelectedDoctor(); // OBTENEMOS EL ROW (CLIENTE).

                    if (doctor.getId() == 1) { // BUSCAMOS EL CLIENTE PREDETERMINADO.
                        AppUtils.showWarning(AppStrings.DELETE_CUSTOMER_LABEL,
                                "NO ES POSIBLE ELIMINAR A CLIENTE : " + doctor.getNombre(), 3);
                        return;
                    }

                    // DIALOGO DE CONFIRMACION.
                    ConfirmDialog dialog = new ConfirmDialog(AppUtils.findWindow(this), "Eliminar producto by DevUser",
                            "¿Está seguro de eliminar al medico?\n" + doctor.getNombre(),
                            AppUtils.icon("delete_file_50x50.png"));


                    // SI SE ACEPTO LA OPERACION (CASO CONTRARIO SE ANULA).
                    if (dialog.getResult() == JOptionPane.YES_OPTION) {

                        // SE MARCA COMO INVISIBLE.
                        doctor.hide(false);

                        tableModel.removeDoctor(doctor); // SE ELIMINA EN LA LISTA DE CLIENTES.

                        AppUtils.fireEvent(KeyEvent.VK_L);

                        // MENSAJE DE CONFIRMACION.
                        AppUtils.showMessage(AppStrings.CUSTOMER_LABEL + " ELIMINADO",
                                AppStrings.CUSTOMER_LABEL + " ELIMINADO CORRECTAMENTE",
                                5);
                    }
                }
            });
            popMenu.add(menuItemDeleteCustomer); // LA OPCION DE ELIMINAR CLIENTE.

            table.setComponentPopupMenu(popMenu);
        }
    }









    /**************************************************************************************************************************************
     *          		                            METODOS.
     *********************************************************************************************************************************/
    // METODO applyFilter, FILTRA LA TABLA DE MEDICOS SEGUN EL TEXTO digitado.
    public final void applyFilter(String text) {
        // FILTRO DE LA TABLA DE MEDICOS.
        TableRowSorter<TableModel> sorter = new TableRowSorter<> (table.getModel());

        // FILTRO DE BUSQUEDA (EL TEXTO SE BUSCA LITERALMENTE).
        sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
        table.setRowSorter(sorter);
    }

    public final void updateDoctor(Doctor doctor) {
        tableModel.updateDoctor(doctor);
    }

    public final void addDoctor(Doctor doctor) {
        tableModel.addDoctor(doctor);
        updateStatus();
    }

    // METODO getSelectedDoctor, OBTIENE LOS DATOS DEL MEDICO SELECCIONADO.
    public final Doctor getSelectedDoctor() {
        int i = table.getSelectedRow();

        if (i >= 0 && i < table.getRowCount()) {
            try {
                Object value = table.getValueAt(i, 0);
                int id = (value instanceof Number) ? ((Number) value).intValue() : Integer.parseInt(value.toString());
                return tableModel.getDoctorById(id);
            } catch (Exception ex) {
                return null;
            }
        }

        return null;
    }


    // METODO buildStatusText, CONSTRUYE EL TEXTO A MOSTRAR AL PIE DE LA LISTA.
    private String buildStatusText() {
        String total = AppUtils.formatNumber( (float) tableModel.doctors.size());
        return "[MÉDICOS REGISTRADOS : " + total + "]";
    }

    private void updateStatus() {
        statusLabel.setText(buildStatusText());
    }


    // METODO hasSelection, RETORNA SI SE HA SELECCIONADO UNA FILA O NO.
    public final boolean hasSelection() {
        if (table.getSelectedRow() >= 0
                && !table.getSelectionModel().isSelectionEmpty()) {
            return true;
        }
        return false;
    }



    /**************************************************************************************************************************************
     *          		                            EVENTOS.
     *********************************************************************************************************************************/
    @Override
    public final void actionPerformed(ActionEvent event) {
        // BOTON DE SINCRONIZAR LA LISTA.
        if (event.getSource() == syncButton) {
            tableModel.setDoctors(model.findVisible());
            AppUtils.fireEvent(KeyEvent.VK_B);
        }
    }
}
