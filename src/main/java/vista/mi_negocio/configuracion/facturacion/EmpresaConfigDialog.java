/*
 * Manages the issuer companies used for invoicing. A read-only table lists the configurations
 * returned by IssuerConfig.findAllActivos, a modal form creates or edits one, a check box turns
 * electronic invoicing on or off application-wide, and a button checks the selected company's PAC
 * token by asking the PAC service for its stamp balance. refreshTable keeps the issuers list and
 * the table rows in step by clearing the table and reloading both, so table row i is
 * issuers.get(i). No row sorter is installed, which keeps view and list indexes equal. The
 * constructor does not show the dialog, so the caller must.
 */
package vista.mi_negocio.configuracion.facturacion;

import api.AppSetting;
import api.AppUtils;

import telrotia.IconButton;
import telrotia.IconLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

public final class EmpresaConfigDialog extends JDialog implements ActionListener {

    // Componentes de la tabla de empresas emisoras
    private JTable table;
    /**
     * Cells are made non-editable below, so table contents change only through refreshTable.
     */
    private DefaultTableModel tableModel;

    // Botones de control de la empresa
    private IconButton addButton;
    private IconButton editButton;
    private IconButton testPacButton;
    private IconButton closeButton;

    // Switch para habilitar/deshabilitar la emisión de facturas globalmente
    private JCheckBox enabledCheckBox;

    // Datos cargados en memoria
    private List<modelo.impuesto.IssuerConfig> issuers = new ArrayList<>();

    public EmpresaConfigDialog(Frame parent) {
        super(parent, "Configuración de Datos de Facturación (Emisor)", true);
        setLayout(new BorderLayout(10, 10));

        // 1. Panel Superior: Switch de Habilitación
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setBorder(BorderFactory.createEmptyBorder(10, 15, 5, 15));

        enabledCheckBox = new JCheckBox("HABILITAR FACTURACIÓN ELECTRÓNICA (CFDI)");
        enabledCheckBox.setFont(new Font("Segoe UI", Font.BOLD, 13));
        enabledCheckBox.setForeground(new Color(0, 102, 204));
        // The box starts from the stored setting.
        enabledCheckBox.setSelected(AppSetting.HABILITAR_FACTURACION.getBoolean());
        // Each click logs the new state, writes it straight to AppSetting, and confirms it with an
        // info message or an icon alert, regardless of whether the dialog is later closed.
        enabledCheckBox.addActionListener(e -> {
            boolean isEnabled = enabledCheckBox.isSelected();
            AppUtils.logEvent("HABILITAR_FACTURACION", String.valueOf(isEnabled));
            AppSetting.HABILITAR_FACTURACION.setValue(isEnabled);
            if (isEnabled) {
                AppUtils.showInfo("FACTURACIÓN", "Módulo de facturación electrónica activado", 3);
            } else {
                AppUtils.showIconAlert("FACTURACIÓN", "Módulo de facturación electrónica desactivado", AppUtils.loadIcon("cancel_red_25x25.png"), 3);
            }
        });
        topPanel.add(enabledCheckBox, BorderLayout.WEST);
        add(topPanel, BorderLayout.NORTH);

        // 2. Tabla Central: Listado de Empresas Emisoras
        String[] columns = {"ID", "RFC", "Razón Social / Nombre", "Régimen", "C.P.", "Serie", "Ambiente", "Predet."};
        tableModel = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table = new JTable(tableModel);
        // Single selection ties Edit and Test to exactly one issuer.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowHeight(24);
        add(new JScrollPane(table), BorderLayout.CENTER);

        // 3. Panel Inferior: Botones de Acción
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        addButton = new IconButton("Agregar Empresa", "/i/pc_25x25.png", 12);
        editButton = new IconButton("Editar", "/i/update_25x25.png", 12);
        testPacButton = new IconButton("Probar Conexión PAC", "/i/connect_db_25x25.png", 12);
        closeButton = new IconButton("Cerrar", "/i/cancel_red_25x25.png", 12);

        addButton.addActionListener(this);
        editButton.addActionListener(this);
        testPacButton.addActionListener(this);
        closeButton.addActionListener(this);

        bottomPanel.add(addButton);
        bottomPanel.add(editButton);
        bottomPanel.add(testPacButton);
        bottomPanel.add(closeButton);
        add(bottomPanel, BorderLayout.SOUTH);

        // Cargar datos
        refreshTable();

        setSize(750, 440);
        setLocationRelativeTo(parent);
        setResizable(false);
    }

    /**
     * Rows are cleared before reloading so that repeated calls after a save do not duplicate
     * entries, and the issuers list is replaced rather than appended to.
     */
    private void refreshTable() {
        tableModel.setRowCount(0);
        issuers = modelo.impuesto.IssuerConfig.findAllActivos();
        for (modelo.impuesto.IssuerConfig config : issuers) {
            // The name column falls back to the commercial name when the legal name is empty, and
            // the default flag is shown as a star marker or NO.
            tableModel.addRow(new Object[]{
                config.getId(),
                config.getRfc(),
                config.getRazonSocial().isEmpty() ? config.getNombreComercial() : config.getRazonSocial(),
                config.getRegimenFiscal(),
                config.getCodigoPostalFiscal(),
                config.getSerieDefault(),
                config.getPacAmbiente(),
                config.isPredeterminado() ? "★ SÍ" : "NO"
            });
        }
    }

    /**
     * A null argument opens the form to register a new issuer. Otherwise the given object fills
     * the form and, on save, is modified in place and updated. The form is modal, so this call
     * returns after it closes.
     */
    private void openIssuerDialog(modelo.impuesto.IssuerConfig existingIssuer) {
        JDialog formDialog = new JDialog(this, existingIssuer == null ? "Registrar Empresa Emisora" : "Editar Empresa Emisora", true);
        formDialog.setLayout(new BorderLayout(10, 10));
        formDialog.setSize(480, 420);
        formDialog.setLocationRelativeTo(this);

        // Ten rows of label and field pairs, in the order they are added below.
        JPanel formPanel = new JPanel(new GridLayout(10, 2, 6, 6));

        JTextField txtNombre = new JTextField(existingIssuer != null ? existingIssuer.getNombreComercial() : "");
        JTextField txtRfc = new JTextField(existingIssuer != null ? existingIssuer.getRfc() : "");
        JTextField txtRazonSocial = new JTextField(existingIssuer != null ? existingIssuer.getRazonSocial() : "");

        String[] regimenes = {"601 - General de Ley Personas Morales", "603 - Personas Morales con Fines no Lucrativos", "605 - Sueldos y Salarios", "606 - Arrendamiento", "612 - Personas Físicas con Actividades Empresariales", "621 - Incorporación Fiscal (RIF)", "625 - Régimen de las Actividades Empresariales con Plataformas", "626 - Régimen Simplificado de Confianza (RESICO)", "616 - Sin obligaciones fiscales"};
        JComboBox<String> comboRegimen = new JComboBox<>(regimenes);
        if (existingIssuer != null) {
            for (int i = 0; i < regimenes.length; i++) {
                // Preselects the entry whose text begins with the stored code, so a stored 626
                // selects the '626 - Régimen Simplificado de Confianza (RESICO)' entry. With no
                // match the first entry stays selected, and saving would then store 601.
                if (regimenes[i].startsWith(existingIssuer.getRegimenFiscal())) {
                    comboRegimen.setSelectedIndex(i);
                    break;
                }
            }
        }

        JTextField txtCp = new JTextField(existingIssuer != null ? existingIssuer.getCodigoPostalFiscal() : "");
        // New issuers start with series A and last folio 0.
        JTextField txtSerie = new JTextField(existingIssuer != null ? existingIssuer.getSerieDefault() : "A");
        JTextField txtFolio = new JTextField(existingIssuer != null ? String.valueOf(existingIssuer.getUltimoFolio()) : "0");
        JTextField txtToken = new JTextField(existingIssuer != null ? existingIssuer.getPacToken() : "");
        JComboBox<String> comboAmbiente = new JComboBox<>(new String[]{"SANDBOX", "PRODUCCION"});
        if (existingIssuer != null) {
            // A non-editable JComboBox ignores an item that is not in its list, so a stored
            // environment other than SANDBOX or PRODUCCION leaves SANDBOX selected.
            comboAmbiente.setSelectedItem(existingIssuer.getPacAmbiente());
        }
        // The default box starts checked only when editing an issuer already marked as default.
        JCheckBox chkPredeterminada = new JCheckBox("Empresa Predeterminada", existingIssuer != null && existingIssuer.isPredeterminado());

        formPanel.add(new IconLabel("Nombre Comercial:", 12));
        formPanel.add(txtNombre);
        formPanel.add(new IconLabel("RFC Emisor:", 12));
        formPanel.add(txtRfc);
        formPanel.add(new IconLabel("Razón Social:", 12));
        formPanel.add(txtRazonSocial);
        formPanel.add(new IconLabel("Régimen Fiscal:", 12));
        formPanel.add(comboRegimen);
        formPanel.add(new IconLabel("Código Postal Fiscal:", 12));
        formPanel.add(txtCp);
        formPanel.add(new IconLabel("Serie Default:", 12));
        formPanel.add(txtSerie);
        formPanel.add(new IconLabel("Último Folio Emitido:", 12));
        formPanel.add(txtFolio);
        formPanel.add(new IconLabel("Token SW sapien:", 12));
        formPanel.add(txtToken);
        formPanel.add(new IconLabel("Ambiente PAC:", 12));
        formPanel.add(comboAmbiente);
        formPanel.add(new IconLabel("Predeterminada:", 12));
        formPanel.add(chkPredeterminada);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        IconButton btnSave = new IconButton("Guardar", "/i/update_25x25.png", 12);
        IconButton btnCancel = new IconButton("Cancelar", "/i/cancel_red_25x25.png", 12);

        btnSave.addActionListener(e -> {
            try {
                String rfc = txtRfc.getText().trim().toUpperCase();
                String razonSocial = txtRazonSocial.getText().trim().toUpperCase();
                String cp = txtCp.getText().trim();

                // Only RFC, legal name and postal code are required. They are trimmed first, so a
                // field holding only spaces fails the check, and the RFC and legal name are
                // uppercased before saving.
                if (rfc.isEmpty() || razonSocial.isEmpty() || cp.isEmpty()) {
                    AppUtils.showAlert("VALIDACIÓN", "RFC, Razón Social y Código Postal son obligatorios", 3);
                    return;
                }

                // Extraer clave del régimen fiscal
                String regimenSeleccionado = (String) comboRegimen.getSelectedItem();
                // The code is the text before ' - ', so '612 - Personas Físicas con Actividades
                // Empresariales' gives '612'.
                String regimenCode = regimenSeleccionado.split(" - ")[0];

                // Both branches copy the same form values; only the target object and the choice
                // of insert or update differ.
                if (existingIssuer == null) {
                    modelo.impuesto.IssuerConfig newIssuer = new modelo.impuesto.IssuerConfig();
                    newIssuer.setNombreComercial(txtNombre.getText().trim());
                    newIssuer.setRfc(rfc);
                    newIssuer.setRazonSocial(razonSocial);
                    newIssuer.setRegimenFiscal(regimenCode);
                    newIssuer.setCodigoPostalFiscal(cp);
                    newIssuer.setSerieDefault(txtSerie.getText().trim().toUpperCase());
                    // The folio text is converted with AppUtils.parseInt before being stored as
                    // the last emitted folio.
                    newIssuer.setUltimoFolio(AppUtils.parseInt(txtFolio.getText().trim()));
                    newIssuer.setPacToken(txtToken.getText().trim());
                    newIssuer.setPacAmbiente((String) comboAmbiente.getSelectedItem());
                    newIssuer.setPredeterminado(chkPredeterminada.isSelected());
                    newIssuer.insert();
                } else {
                    existingIssuer.setNombreComercial(txtNombre.getText().trim());
                    existingIssuer.setRfc(rfc);
                    existingIssuer.setRazonSocial(razonSocial);
                    existingIssuer.setRegimenFiscal(regimenCode);
                    existingIssuer.setCodigoPostalFiscal(cp);
                    existingIssuer.setSerieDefault(txtSerie.getText().trim().toUpperCase());
                    existingIssuer.setUltimoFolio(AppUtils.parseInt(txtFolio.getText().trim()));
                    existingIssuer.setPacToken(txtToken.getText().trim());
                    existingIssuer.setPacAmbiente((String) comboAmbiente.getSelectedItem());
                    existingIssuer.setPredeterminado(chkPredeterminada.isSelected());
                    existingIssuer.update();
                }

                // The form closes before the reload. refreshTable then re-reads the issuers, so
                // both the table and the list used by Edit and Test show the saved data.
                formDialog.dispose();
                refreshTable();
            } catch (Exception ex) {
                // A failure from insert or update leaves the form open and shows the exception
                // message.
                AppUtils.showAlert("CONFIGURACIÓN", ex.getMessage(), 5);
            }
        });

        btnCancel.addActionListener(e -> formDialog.dispose());

        buttonPanel.add(btnSave);
        buttonPanel.add(btnCancel);

        formDialog.add(formPanel, BorderLayout.CENTER);
        formDialog.add(buttonPanel, BorderLayout.SOUTH);
        formDialog.setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        try {
            if (ae.getSource() == closeButton) {
                dispose();
            } else if (ae.getSource() == addButton) {
                openIssuerDialog(null);
            } else if (ae.getSource() == editButton) {
                // getSelectedRow returns -1 when nothing is selected, and the range check below
                // turns that into the alert.
                int selectedRow = table.getSelectedRow();
                if (selectedRow < 0 || selectedRow >= issuers.size()) {
                    AppUtils.showAlert("SELECCIÓN", "Seleccione una empresa emisora para editar", 3);
                    return;
                }
                openIssuerDialog(issuers.get(selectedRow));
            } else if (ae.getSource() == testPacButton) {
                int selectedRow = table.getSelectedRow();
                if (selectedRow >= 0 && selectedRow < issuers.size()) {
                    modelo.impuesto.IssuerConfig selectedIssuer = issuers.get(selectedRow);
                    // An empty token is refused before any call to the PAC client is made.
                    if (selectedIssuer.getPacToken().isEmpty()) {
                        AppUtils.showAlert("PAC", "Esta empresa no tiene token de PAC configurado", 4);
                        return;
                    }
                    // A new client is built for each test, and the whole selected issuer is
                    // passed, carrying its token and environment.
                    api.tax.pac.SwPacClient swClient = new api.tax.pac.SwPacClient();
                    // A negative result is treated as a failed token or environment check. Zero or
                    // more is shown as the number of stamps available.
                    int saldo = swClient.consultarSaldo(selectedIssuer);
                    if (saldo < 0) {
                        JOptionPane.showMessageDialog(this,
                                "No se pudo validar el Token con SW sapien.\n"
                                + "Verifique el Token y que el ambiente (" + selectedIssuer.getPacAmbiente() + ") sea el correcto.",
                                "ERROR PAC", JOptionPane.ERROR_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(this,
                                "¡Conexión exitosa con SW sapien!\n\nAmbiente: " + selectedIssuer.getPacAmbiente() + "\nTimbres Disponibles: " + saldo,
                                "PROBAR PAC", JOptionPane.INFORMATION_MESSAGE);
                    }
                } else {
                    AppUtils.showAlert("SELECCIÓN", "Seleccione una empresa emisora", 3);
                }
            }
        } catch (Exception e) {
            // An exception from opening the form, from reading the selection or from the PAC
            // client is shown as an alert with its message.
            AppUtils.showAlert("CONFIGURACIÓN", e.getMessage(), 5);
        }
    }
}
