/*
 * Shows a modal window listing the branches returned by Sucursal.findAllSucursales and lets the
 * user create or edit a branch through a small form, or open the policy dialog. The constructor
 * builds the list and buttons, registers itself as listener on all four buttons, and ends by
 * making the modal dialog visible, so construction blocks until the window is disposed. Each
 * button press reaches actionPerformed, which calls showBranchForm to collect values, persists the
 * result and then refreshes branchPanel.
 */
package vista.mi_negocio.configuracion.sucursales;

import api.AppStrings;
import api.AppUtils;

import telrotia.RestrictedTextField;
import telrotia.OptionDialog;
import telrotia.IconButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelo.EntidadBase;

public final class BranchManagerDialog extends JDialog implements ActionListener {

    private final BranchPanel branchPanel;
    private final IconButton newButton;
    private final IconButton editButton;
    private final IconButton policiesButton;
    private final IconButton closeButton;

    public BranchManagerDialog() {
        super.setLayout(new BorderLayout());

        branchPanel = new BranchPanel(new modelo.sucursal.Sucursal().findAllSucursales());
        newButton = new IconButton(AppStrings.ADD_LABEL + " NUEVO", "/i/pc_25x25.png", 12);
        editButton = new IconButton(AppStrings.UPDATE_LABEL, "/i/update_25x25.png", 12);
        policiesButton = new IconButton("POLÍTICAS Y OPCIONES", "/i/config_25x25.png", 12);
        closeButton = new IconButton(AppStrings.CLOSE_LABEL, "/i/cancel_red_25x25.png", 12);

        super.add(branchPanel, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout());

        buttons.add(newButton);
        buttons.add(editButton);
        buttons.add(policiesButton);
        buttons.add(closeButton);
        super.add(buttons, BorderLayout.SOUTH);

        newButton.addActionListener(this);
        editButton.addActionListener(this);
        policiesButton.addActionListener(this);
        closeButton.addActionListener(this);

        // Modality has to be set before the setVisible call at the end; without it that call would
        // return at once instead of blocking the code that created the dialog.
        super.setModal(true);
        super.setSize(760, 420);
        super.setLocationRelativeTo(null);
        super.setAlwaysOnTop(true);
        super.setResizable(false);
        super.setVisible(true);
    }

    /**
     * Builds a four-field form, prefilled from branch or, when branch is null, with empty values
     * and port 8080, and shows it in an OptionDialog. Only an option of 0 with a non-blank
     * description yields a result: a new active Sucursal when branch is null, or the same branch
     * instance with its fields overwritten and marked active. Any other outcome returns null and
     * leaves the passed branch untouched.
     */
    private modelo.sucursal.Sucursal showBranchForm(modelo.sucursal.Sucursal branch) {
        telrotia.RestrictedTextField description = new telrotia.RestrictedTextField((branch == null) ? "" : branch.getDescripcion(), 20, 100, "");
        JTextField urlApi = new JTextField((branch == null) ? "" : branch.getUrlApi(), 20);
        telrotia.RestrictedTextField apiPort = new telrotia.RestrictedTextField((branch == null) ? "8080" : ("" + branch.getPuertoApi()), 20, 5, "");
        telrotia.RestrictedTextField token = new telrotia.RestrictedTextField((branch == null) ? "" : branch.getToken(), 20, 250, "");

        urlApi.setToolTipText("Ejemplo: 192.168.1.86");
        apiPort.setToolTipText("Puerto de la API Javalin. Por defecto: 8080");

        IconButton addLocalButton = new IconButton("", "/i/pc_25x25.png", 12);
        addLocalButton.setToolTipText("Usar IP y puerto de esta PC (Servidor/Mobile)");
        // Fills the URL and port from this machine's local IP and the port reported by
        // javalin.ApiServer; when no IP comes back, both fields keep their current text and a
        // message is shown.
        addLocalButton.addActionListener(e -> {
            String ip = api.BarcodeGenerator.getLocalIpAddress();
            if (ip != null && !ip.trim().isEmpty()) {
                urlApi.setText(ip.trim());
                apiPort.setText(String.valueOf(javalin.ApiServer.port()));
            } else {
                AppUtils.showMessage("SUCURSAL", "NO SE PUDO OBTENER LA IP LOCAL", 4);
            }
        });

        JPanel urlPanel = new JPanel(new BorderLayout(4, 0));
        urlPanel.add(urlApi, BorderLayout.CENTER);
        urlPanel.add(addLocalButton, BorderLayout.EAST);

        JPanel fieldsPanel = new JPanel(new GridLayout(4, 2));
        fieldsPanel.add(new JLabel("DESCRIPCION : "));
        fieldsPanel.add(description);
        fieldsPanel.add(new JLabel("URL API : "));
        fieldsPanel.add(urlPanel);
        fieldsPanel.add(new JLabel("PUERTO API : "));
        fieldsPanel.add(apiPort);
        fieldsPanel.add(new JLabel("TOKEN : "));
        fieldsPanel.add(token);

        int option = OptionDialog.showDialog(this, fieldsPanel, "SUCURSAL", 2);

        if (option == 0 && !description.getText().trim().isEmpty()) {
            // The port text goes through AppUtils.parseInt and then Sucursal.validPort before it
            // is stored, so the branch never receives the raw field text.
            int port = modelo.sucursal.Sucursal.validPort(AppUtils.parseInt(apiPort.getText()));
            if (branch == null) {
                return new modelo.sucursal.Sucursal(description.getText(), urlApi.getText(), port, token.getText(), true, false);
            } else {
                branch.setDescripcion(description.getText());
                branch.setUrlApi(urlApi.getText());
                branch.setPuertoApi(port);
                branch.setToken(token.getText());
                branch.setActiva(true);
                return branch;
            }
        }
        return null;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        try {
            // When branchPanel.containsName reports the description, only a message is shown and
            // nothing is stored; otherwise the value returned by insert is set as the id before
            // the branch is appended, so the panel holds the object carrying that id.
            if (ae.getSource() == newButton) {
                modelo.sucursal.Sucursal b;
                if ((b = showBranchForm(null)) != null) {
                    if (branchPanel.containsName(b.getDescripcion())) {
                        AppUtils.showMessage("SUCURSAL", "LA SUCURSAL YA EXISTE", 4);
                    } else {
                        b.setId(b.insert());
                        branchPanel.addBranch(b);
                    }
                }
            }
            if (ae.getSource() == editButton) {
                if (!branchPanel.hasSelection()) {
                    AppUtils.showMessage("SUCURSAL", "SELECCIONE UNA SUCURSAL", 4);
                } else {
                    EntidadBase b;
                    // The selected branch is changed in place by showBranchForm, saved through its
                    // EntidadBase update, and the whole panel is then rebuilt from
                    // findAllSucursales rather than patched.
                    if ((b = showBranchForm(branchPanel.getSelected())) != null) {
                        b.update();
                        branchPanel.setBranches(new modelo.sucursal.Sucursal().findAllSucursales());
                    }
                }
            }
            if (ae.getSource() == policiesButton) {
                new BranchPolicyDialog(this).setVisible(true);
            }
            if (ae.getSource() == closeButton) {
                dispose();
            }
        } catch (Exception ex) {
            // Any exception from the form, insert, update or the policy dialog ends here and is
            // shown as a message instead of propagating to the event thread.
            AppUtils.showMessage("CONFIGURACIÓN", ex.getMessage(), 5);
        }
    }
}
