/*
 * Shows a modal table of every tax definition and lets the user add one, edit one, or flip its
 * active state. loadTaxes refetches every Impuesto and rebuilds the rows in the same order,
 * keeping the taxes list index-aligned with the table so a selected row index can be used directly
 * on the list. openTaxEditor opens a nested modal form that inserts or updates a tax and then
 * reloads, while the toggle button updates the selected tax directly. The constructor does not
 * show the dialog, so the caller must call setVisible.
 */
package vista.mi_negocio.configuracion.taxes;

import api.AppUtils;
import api.RegionSettings;

import telrotia.IconButton;
import telrotia.IconLabel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import modelo.impuesto.Impuesto;

public final class TaxCatalogDialog extends JDialog implements ActionListener {
    
    private JTable table;
    private DefaultTableModel tableModel;
    private IconButton addButton;
    private IconButton editButton;
    private IconButton toggleButton;
    private IconButton closeButton;
    /**
     * Holds the entities behind the table rows; it is replaced on every loadTaxes call, so
     * references taken before a reload point to the old objects.
     */
    private List<Impuesto> taxes = new ArrayList<>();
    
    public TaxCatalogDialog(Frame parent) {
        super(parent, "Catálogo de Impuestos Fiscales", true);
        setLayout(new BorderLayout(10, 10));
        
        // --- TABLA --- opcion de listar todo, todos los impuestos
        String[] columns = {"ID", "Nombre", "Tipo", "Factor", "Tasa / Cuota", "Cód. Fiscal", "Activo"};
        // No cell is editable; every change goes through the editor form or the toggle button.
        tableModel = new DefaultTableModel(columns, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        table = new JTable(tableModel);
        // Single selection makes getSelectedRow name one row that the edit and toggle actions look
        // up in taxes.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowHeight(24);
        add(new JScrollPane(table), BorderLayout.CENTER);
        
        // --- PANEL DE BOTONES ---
        JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        addButton = new IconButton("Agregar", "/i/pc_25x25.png", 12);
        editButton = new IconButton("Editar", "/i/update_25x25.png", 12);
        toggleButton = new IconButton("Activar / Desactivar", "/i/update_25x25.png", 12);
        closeButton = new IconButton("Cerrar", "/i/cancel_red_25x25.png", 12);
        
        addButton.addActionListener(this);
        editButton.addActionListener(this);
        toggleButton.addActionListener(this);
        closeButton.addActionListener(this);
        
        southPanel.add(addButton);
        southPanel.add(editButton);
        southPanel.add(toggleButton);
        southPanel.add(closeButton);
        add(southPanel, BorderLayout.SOUTH);
        
        loadTaxes();
        
        setSize(650, 400);
        setLocationRelativeTo(parent);
        setResizable(false);
    }
    
    private void loadTaxes() {
        // Clearing the model before refetching keeps the row count equal to the size of taxes
        // after every reload.
        tableModel.setRowCount(0);
        taxes = Impuesto.findAllImpuestos();
        for (Impuesto t : taxes) {
            String displayRate = "";
            // The shown rate depends on the factor: EXENTO shows a label, CUOTA shows the amount
            // behind a dollar sign, and any other factor treats the value as a fraction, so 0.16
            // shows as 16.00%.
            if ("EXENTO".equalsIgnoreCase(t.getTipoFactor())) {
                displayRate = "Exento";
            } else if ("CUOTA".equalsIgnoreCase(t.getTipoFactor())) {
                displayRate = "$" + t.getTasaOCuota();
            } else {
                displayRate = String.format("%.2f%%", t.getTasaOCuota() * 100);
            }
            
            Object[] row = {
                t.getId(),
                t.getNombre(),
                t.getTipo(),
                t.getTipoFactor(),
                displayRate,
                t.getCodigoTributario(),
                t.isActivo() ? "SÍ" : "NO"
            };
            tableModel.addRow(row);
        }
    }
    
    /**
     * Builds a modal form, blank for a new tax when existing is null and otherwise prefilled from
     * existing; the setVisible call at the end blocks until save or cancel disposes it. A new form
     * starts active with rate 0.16 and code 002.
     */
    private void openTaxEditor(Impuesto existing) {
        JDialog dialog = new JDialog(this, existing == null ? "Nuevo Impuesto" : "Editar Impuesto", true);
        dialog.setLayout(new BorderLayout(10, 10));
        dialog.setSize(380, 320);
        dialog.setLocationRelativeTo(this);
        
        JPanel formPanel = new JPanel(new GridLayout(6, 2, 8, 8));
        
        JTextField txtNombre = new JTextField(existing != null ? existing.getNombre() : "");
        JComboBox<String> cbTipo = new JComboBox<>(new String[]{"TRASLADO", "RETENCION"});
        JComboBox<String> cbFactor = new JComboBox<>(new String[]{"TASA", "CUOTA", "EXENTO"});
        JTextField txtTasa = new JTextField(existing != null ? String.valueOf(existing.getTasaOCuota()) : "0.16");
        JTextField txtCod = new JTextField(existing != null ? existing.getCodigoTributario() : "002");
        JCheckBox chkActivo = new JCheckBox("Activo", existing == null || existing.isActivo());
        
        // For a non-editable combo box, setSelectedItem ignores a value that is not in its list,
        // so an unknown stored type or factor leaves the first option selected.
        if (existing != null) {
            cbTipo.setSelectedItem(existing.getTipo());
            cbFactor.setSelectedItem(existing.getTipoFactor());
        }
        
        formPanel.add(new IconLabel("Nombre:", 12)); formPanel.add(txtNombre);
        formPanel.add(new IconLabel("Tipo:", 12)); formPanel.add(cbTipo);
        formPanel.add(new IconLabel("Tipo Factor:", 12)); formPanel.add(cbFactor);
        formPanel.add(new IconLabel("Tasa / Cuota (0.16 o $):", 12)); formPanel.add(txtTasa);
        formPanel.add(new IconLabel("Código Tributario:", 12)); formPanel.add(txtCod);
        formPanel.add(new IconLabel("Estado:", 12)); formPanel.add(chkActivo);
        
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnSave = new IconButton("Guardar", "/i/update_25x25.png", 12);
        JButton btnCancel = new IconButton("Cancelar", "/i/cancel_red_25x25.png", 12);
        
        // A blank name only shows a message and keeps the form open. Otherwise the rate is parsed
        // from the field, and either a new tax is built with the current region's country code and
        // inserted, or existing is changed in place and updated. The form closes and the table
        // reloads only after the write returns; an exception leaves the form open with the error
        // shown.
        btnSave.addActionListener(e -> {
            try {
                String name = txtNombre.getText().trim();
                if (name.isEmpty()) {
                    AppUtils.showMessage("VALIDACIÓN", "Ingrese el nombre del impuesto", 3);
                    return;
                }
                float rate = AppUtils.parseFloat(txtTasa.getText().trim());
                String pais = RegionSettings.getInstance().getRegion().getCountryCode();
                
                if (existing == null) {
                    Impuesto nuevo = new Impuesto(pais, name, (String) cbTipo.getSelectedItem(), (String) cbFactor.getSelectedItem(), rate, txtCod.getText().trim(), chkActivo.isSelected());
                    nuevo.insert();
                } else {
                    existing.setNombre(name);
                    existing.setTipo((String) cbTipo.getSelectedItem());
                    existing.setTipoFactor((String) cbFactor.getSelectedItem());
                    existing.setTasaOCuota(rate);
                    existing.setCodigoTributario(txtCod.getText().trim());
                    existing.setActivo(chkActivo.isSelected());
                    existing.update();
                }
                dialog.dispose();
                loadTaxes();
            } catch (Exception ex) {
                AppUtils.showMessage("CONFIGURACIÓN", ex.getMessage(), 5);
            }
        });
        
        btnCancel.addActionListener(e -> dialog.dispose());
        
        btnPanel.add(btnSave);
        btnPanel.add(btnCancel);
        
        dialog.add(formPanel, BorderLayout.CENTER);
        dialog.add(btnPanel, BorderLayout.SOUTH);
        dialog.setVisible(true);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == closeButton) {
                dispose();
            } else if (e.getSource() == addButton) {
                openTaxEditor(null);
            } else if (e.getSource() == editButton) {
                int row = table.getSelectedRow();
                // The bounds check covers no selection, where getSelectedRow returns -1, and any
                // row index past the end of the list.
                if (row >= 0 && row < taxes.size()) {
                    openTaxEditor(taxes.get(row));
                } else {
                    AppUtils.showMessage("SELECCIÓN", "Seleccione un impuesto para editar", 3);
                }
            } else if (e.getSource() == toggleButton) {
                int row = table.getSelectedRow();
                if (row >= 0 && row < taxes.size()) {
                    // Toggling flips and saves the active flag on the listed object, then reloads
                    // so the SÍ/NO column shows the stored value.
                    Impuesto t = taxes.get(row);
                    t.setActivo(!t.isActivo());
                    t.update();
                    loadTaxes();
                } else {
                    AppUtils.showMessage("SELECCIÓN", "Seleccione un impuesto", 3);
                }
            }
        } catch (Exception ex) {
            // Exceptions from the editor or from update are reported here rather than reaching the
            // event thread.
            AppUtils.showMessage("CONFIGURACIÓN", ex.getMessage(), 5);
        }
    }
}
