/*
 * Builds the modal router configuration dialog, with a connection tab and a gift-WiFi tab, and
 * wires its buttons to background workers. The nested Worker loads the saved configuration away
 * from the event thread, then calls showConfigDialog with it. The Test and Save buttons both
 * collect the form through readForm into a settings map and pass it to ConnectionTestWorker or
 * SaveConfigWorker, disabling both buttons until the worker finishes. The Search button opens a
 * second modal dialog whose scan and row actions write a chosen IP or MAC back into the host
 * field.
 */
package mikrotik.api;

import api.AppUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;

import telrotia.IconButton;
import mikrotik.api.internet.InternetFacade;
import mikrotik.api.internet.InternetService;

final class RouterConfigDialog {

    /**
     * Parent component used to position dialogs and for every message this class and its workers
     * show.
     */
    private final Component owner;
    /**
     * Package-private so the workers can reach the client, and the callbacks below, through their
     * owner reference. ConnectionTestWorker runs onConnected after a successful test.
     */
    final InternetService client;
    final Runnable onSaved;
    final Runnable onConnected;

    RouterConfigDialog(HotspotPanel owner,
            InternetService client, Runnable onSaved, Runnable onConnected) {
        this.owner = owner;
        this.client = client;
        this.onSaved = onSaved;
        this.onConnected = onConnected;
    }

    /**
     * Package-private so the workers report through the same parent component as the dialog.
     */
    void showMessage(Object message, String title, int type) {
        SwingHelper.showMessage(owner, message, title, type);
    }

    private void showNotice(String message) {
        SwingHelper.showMessage(owner, message, "MikroTik", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Collects every field into an insertion-ordered map with trimmed text. Unparsable numbers
     * fall back to defaults: a port of "80a" becomes 80, and a blank minimum amount becomes 80.0.
     * A parsable port of zero or less is kept as typed.
     */
    private static Map<String, Object> readForm(JTextField hostField, JTextField portField,
            JTextField userField, JTextField passwordField,
            JComboBox<String> methodBox, JCheckBox tlsBox,
            JTextField portalField, JCheckBox rewardBox,
            JTextField rewardMontoField, JTextField rewardPerfilField) {
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("host", hostField.getText().trim());
        int port = 80;
        try {
            port = Integer.parseInt(portField.getText().trim());
        } catch (NumberFormatException e) {
            // se conserva el puerto por defecto
        }
        settings.put("port", port);
        settings.put("user", userField.getText().trim());
        settings.put("password", passwordField.getText().trim());
        // String.valueOf turns a null selection into the text "null" instead of throwing.
        settings.put("metodo", String.valueOf(methodBox.getSelectedItem()));
        settings.put("tls", tlsBox.isSelected());
        settings.put("hotspotLoginUrl", portalField.getText().trim());
        settings.put("wifiRewardEnabled", rewardBox.isSelected());
        try {
            settings.put("wifiRewardMinAmount", Double.parseDouble(rewardMontoField.getText().trim()));
        } catch (Exception ex) {
            settings.put("wifiRewardMinAmount", 80.0);
        }
        settings.put("wifiRewardProfile", rewardPerfilField.getText().trim());
        return settings;
    }

    private void showConfigDialog(Map<String, Object> current) {
        // A modal dialog with no parent frame, so the setVisible call at the end blocks until it
        // closes.
        JDialog dialog = new JDialog((Frame) null, "Configuración MikroTik & Fidelización WiFi", true);
        dialog.setSize(500, 460);
        dialog.setLocationRelativeTo(owner);
        dialog.setLayout(new BorderLayout());

        JTabbedPane configTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        configTabs.setFont(new Font("Segoe UI", Font.BOLD, 13));

        // --- Pestaña 1: CONEXIÓN ROUTEROS ---
        JPanel connectivityPanel = new JPanel(new GridLayout(7, 2, 8, 8));
        connectivityPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JTextField hostField = new JTextField(InternetFacade.getString(current, "host"));
        int currentPort = InternetFacade.getInt(current, "port");
        // A stored port of zero or less is shown as 80.
        JTextField portField = new JTextField(String.valueOf(currentPort > 0 ? currentPort : 80));
        JTextField userField = new JTextField(InternetFacade.getString(current, "user"));
        JTextField passwordField = new JTextField(InternetFacade.getString(current, "password"));
        JComboBox methodBox = new JComboBox(new String[] { "REST", "SOCKET" });
        // Any stored method other than SOCKET, in any case and including empty, selects REST.
        methodBox.setSelectedItem("SOCKET".equalsIgnoreCase(InternetFacade.getString(current, "metodo"))
                ? "SOCKET"
                : "REST");
        JCheckBox tlsBox = new JCheckBox("Usar TLS (HTTPS)", InternetFacade.getBoolean(current, "tls"));
        // Swaps the port only when the field holds the other method's standard port. Switching to
        // SOCKET with 443 and TLS checked gives 8729, and a custom port such as 8080 is left
        // alone. TLS is read only at the moment of switching.
        methodBox.addActionListener(event -> {
            String mode = String.valueOf(methodBox.getSelectedItem());
            String currentPortText = portField.getText().trim();
            if ("SOCKET".equals(mode) && ("80".equals(currentPortText) || "443".equals(currentPortText))) {
                portField.setText(tlsBox.isSelected() ? "8729" : "8728");
            } else if ("REST".equals(mode) && ("8728".equals(currentPortText) || "8729".equals(currentPortText))) {
                portField.setText(tlsBox.isSelected() ? "443" : "80");
            }
        });

        String loginUrl = InternetFacade.getString(current, "hotspotLoginUrl");
        // A blank stored URL, or one that TicketGenerator.isPortalUrl accepts, is replaced with a
        // fixed default.
        if (loginUrl.isBlank() || TicketGenerator.isPortalUrl(loginUrl)) {
            loginUrl = "http://hotspot.example";
        }
        JTextField portalField = new JTextField(loginUrl);

        JPanel hostRow = new JPanel(new BorderLayout(4, 0));
        hostRow.add(hostField, BorderLayout.CENTER);
        IconButton discoverBtn = new IconButton("Buscar", "/i/search_25x25.png", 12);
        discoverBtn.setToolTipText("Descubrir MikroTiks en la red local (por IP y MAC)");
        // Each click builds a new discovery dialog, model, table and set of listeners. Nothing
        // carries over from a previous open.
        discoverBtn.addActionListener(e -> {
            // --- Cuadro de Diálogo de Descubrimiento de Red Local ---
            JDialog discoverListDialog = new JDialog(dialog, "MikroTiks Descubiertos en Red Local", true);
            discoverListDialog.setSize(650, 420);
            discoverListDialog.setMinimumSize(new Dimension(600, 380));
            discoverListDialog.setLocationRelativeTo(dialog);
            discoverListDialog.setLayout(new BorderLayout(8, 8));

            JPanel headerPanel = new JPanel(new BorderLayout(6, 6));
            headerPanel.setBorder(BorderFactory.createEmptyBorder(10, 12, 4, 12));
            JLabel discoverTitle = new JLabel("<html><b>Dispositivos MikroTik / Vecinos detectados en la red</b>" +
                    "<br><small style='color:gray;'>Selecciona un dispositivo para usar su IP o MAC Address automáticamente.</small></html>");
            headerPanel.add(discoverTitle, BorderLayout.CENTER);

            String[] columns = { "Dirección IP", "Dirección MAC", "Identidad / Fabricante" };
            NonEditableTableModel discoverModel = new NonEditableTableModel(this, columns, 0);
            JTable discoverTable = new JTable(discoverModel);
            discoverTable.setRowHeight(26);
            discoverTable.setFont(new Font("Segoe UI", Font.PLAIN, 12));
            discoverTable.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 12));
            // Single selection keeps Use IP, Use MAC and the double click acting on exactly one
            // row.
            discoverTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            JScrollPane discoverScroll = new JScrollPane(discoverTable);
            discoverScroll.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));

            JPanel footerPanel = new JPanel(new BorderLayout(8, 8));
            footerPanel.setBorder(BorderFactory.createEmptyBorder(6, 12, 10, 12));
            JLabel statusLabel = new JLabel("Escaneando red local...");
            statusLabel.setFont(new Font("Segoe UI", Font.ITALIC, 12));
            footerPanel.add(statusLabel, BorderLayout.NORTH);

            JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            IconButton scanBtn = new IconButton("Escanear", "/i/sync_20x20.png", 12);
            JButton selectBtn = new JButton("Usar IP");
            JButton selectMacBtn = new JButton("Usar MAC");
            IconButton closeBtn = new IconButton("Cerrar", "/i/cancel_red_25x25.png", 12);
            SwingHelper.styleButton(scanBtn);
            SwingHelper.styleButton(selectBtn);
            SwingHelper.styleButton(selectMacBtn);
            SwingHelper.styleButton(closeBtn);

            actionPanel.add(scanBtn);
            actionPanel.add(selectBtn);
            actionPanel.add(selectMacBtn);
            actionPanel.add(closeBtn);
            footerPanel.add(actionPanel, BorderLayout.SOUTH);

            discoverListDialog.add(headerPanel, BorderLayout.NORTH);
            discoverListDialog.add(discoverScroll, BorderLayout.CENTER);
            discoverListDialog.add(footerPanel, BorderLayout.SOUTH);

            // Funcionalidad del dialogo
            Runnable doScan = () -> {
                scanBtn.setEnabled(false);
                selectBtn.setEnabled(false);
                selectMacBtn.setEnabled(false);
                statusLabel.setText("Escaneando red local...");
                discoverModel.setRowCount(0);
                new ArpScanWorker(this, scanBtn, discoverModel, statusLabel, discoverTable, selectBtn, selectMacBtn).execute();
            };

            // The buttons stay enabled only while a row is selected. Clearing the rows in doScan
            // also turns them off.
            discoverTable.getSelectionModel().addListSelectionListener(ev -> {
                boolean hasSel = discoverTable.getSelectedRow() >= 0;
                selectBtn.setEnabled(hasSel);
                selectMacBtn.setEnabled(hasSel);
            });

            discoverTable.addMouseListener(new DoubleClickRowListener(this, discoverTable, discoverModel, hostField, discoverListDialog));

            scanBtn.addActionListener(ev -> doScan.run());

            // Leaves the dialog open when the selected row's IP cell is empty. Use MAC does the
            // same for an empty MAC cell.
            selectBtn.addActionListener(ev -> {
                int row = discoverTable.getSelectedRow();
                if (row >= 0) {
                    String ip = String.valueOf(discoverModel.getValueAt(row, 0)).trim();
                    if (!ip.isEmpty()) {
                        hostField.setText(ip);
                        discoverListDialog.dispose();
                    }
                }
            });

            selectMacBtn.addActionListener(ev -> {
                int row = discoverTable.getSelectedRow();
                if (row >= 0) {
                    String mac = String.valueOf(discoverModel.getValueAt(row, 1)).trim();
                    if (!mac.isEmpty()) {
                        hostField.setText(mac);
                        discoverListDialog.dispose();
                    }
                }
            });

            closeBtn.addActionListener(ev -> discoverListDialog.dispose());

            // Ejecutar escaneo de inmediato al abrir
            doScan.run();
            discoverListDialog.setVisible(true);
        });
        hostRow.add(discoverBtn, BorderLayout.EAST);

        connectivityPanel.add(new JLabel("IP o MAC RouterOS:"));
        connectivityPanel.add(hostRow);
        connectivityPanel.add(new JLabel("Puerto (REST 80 / SOCKET 8728):"));
        connectivityPanel.add(portField);
        connectivityPanel.add(new JLabel("Usuario API:"));
        connectivityPanel.add(userField);
        connectivityPanel.add(new JLabel("Contraseña API:"));
        connectivityPanel.add(passwordField);
        connectivityPanel.add(new JLabel("Método:"));
        connectivityPanel.add(methodBox);
        connectivityPanel.add(new JLabel("TLS:"));
        connectivityPanel.add(tlsBox);
        connectivityPanel.add(new JLabel("Portal "));
        connectivityPanel.add(portalField);

        configTabs.addTab("Conexión RouterOS",
                AppUtils.loadIcon("green_connection_25x25.png"), connectivityPanel);

        // --- Pestaña 2: WIFI DE REGALO (REWARDS) ---
        JPanel rewardsPanel = new JPanel(new GridLayout(4, 2, 8, 8));
        rewardsPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JCheckBox rewardEnabledCheck = new JCheckBox("Activar WiFi de Regalo en Ticket",
                InternetFacade.getBoolean(current, "wifiRewardEnabled"));

        // Accepts a stored Number or numeric text. Anything unparsable keeps 80.0, so "95" gives
        // 95.0 and "abc" gives 80.0.
        double minAmtVal = 80.0;
        try {
            Object rawVal = current.get("wifiRewardMinAmount");
            if (rawVal instanceof Number) minAmtVal = ((Number) rawVal).doubleValue();
            else if (rawVal != null && !String.valueOf(rawVal).isBlank()) minAmtVal = Double.parseDouble(String.valueOf(rawVal).trim());
        } catch (Exception ignored) {}
        JTextField minAmountField = new JTextField(String.valueOf(minAmtVal));

        String savedProfile = InternetFacade.getString(current, "wifiRewardProfile");
        // A blank stored profile is shown as "30-MINUTO".
        JTextField profileField = new JTextField(savedProfile.isBlank() ? "30-MINUTO" : savedProfile);

        rewardsPanel.add(new JLabel("Fidelización:"));
        rewardsPanel.add(rewardEnabledCheck);
        rewardsPanel.add(new JLabel("Monto Mínimo de Compra ($):"));
        rewardsPanel.add(minAmountField);
        rewardsPanel.add(new JLabel("Perfil de Ficha de Regalo:"));
        rewardsPanel.add(profileField);
        rewardsPanel.add(new JLabel(""));
        rewardsPanel.add(new JLabel("<html><small style='color:gray;'>Imprime PIN de cortesía al pie del ticket en compras &ge; al monto configurado.</small></html>"));

        configTabs.addTab("WiFi de Regalo (Ticket)",
                AppUtils.loadIcon("receipt_35x35.png"), rewardsPanel);

        IconButton saveBtn = new IconButton("Guardar Configuración", "/i/save-icon_25x25.png", 12);
        IconButton testBtn = new IconButton("Probar Conexión", "/i/green_connection_25x25.png", 12);
        SwingHelper.styleButton(saveBtn);
        SwingHelper.styleButton(testBtn);

        // The form is read on the event thread before the buttons are disabled. The worker
        // receives the dialog along with both buttons.
        saveBtn.addActionListener(event -> {
            Map<String, Object> settings = readForm(hostField, portField, userField,
                    passwordField, methodBox, tlsBox, portalField,
                    rewardEnabledCheck, minAmountField, profileField);
            saveBtn.setEnabled(false);
            testBtn.setEnabled(false);
            new SaveConfigWorker(this, settings, saveBtn, testBtn, dialog).execute();
        });

        testBtn.addActionListener(event -> {
            // The current label is kept so ConnectionTestWorker can restore it after showing
            // "Probando...".
            String previous = testBtn.getText();
            testBtn.setEnabled(false);
            saveBtn.setEnabled(false);
            testBtn.setText("Probando...");
            Map<String, Object> settings = readForm(hostField, portField, userField,
                    passwordField, methodBox, tlsBox, portalField,
                    rewardEnabledCheck, minAmountField, profileField);
            new ConnectionTestWorker(this, settings, testBtn, saveBtn, previous).execute();
        });

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        actions.add(testBtn);
        actions.add(saveBtn);
        dialog.add(configTabs, BorderLayout.CENTER);
        dialog.add(actions, BorderLayout.SOUTH);
        // Blocks here until the modal dialog is closed.
        dialog.setVisible(true);
    }

    /** Lee la configuración guardada fuera del hilo de eventos y luego abre el diálogo con ella. */
    static final class Worker extends SwingWorker<Map<String, Object>, Void> {
        private final RouterConfigDialog owner;

        Worker(RouterConfigDialog owner) {
            this.owner = owner;
        }

        @Override
        protected Map<String, Object> doInBackground() {
            return owner.client.getConfig();
        }

        @Override
        protected void done() {
            try {
                // The dialog opens from done on the event thread, and done does not return until
                // the modal dialog closes.
                owner.showConfigDialog(get());
            } catch (Exception e) {
                // Unwraps the ExecutionException so the message shows why getConfig failed.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                owner.showMessage("No se pudo leer la configuración de MikroTik:\n" + cause.getMessage(),
                        "MikroTik", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
