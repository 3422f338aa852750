/*
 * Swing panel for managing PPPoE clients and speed plans on the router through an InternetService.
 * The form creates a client secret, a dialog builds a plan's rate limit, and a read-only table
 * lists clients merged with their live sessions, with a right-click menu to suspend or reactivate
 * the selected client. Every router call runs on a new background thread, and results come back to
 * the event thread through SwingUtilities.invokeLater. refresh() is the shared reload path. The
 * buttons, the five-second timer and each successful action call it, and the refreshing and
 * refreshQueued fields keep client loads from overlapping.
 */
package mikrotik.api;

import api.AppUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import telrotia.IconButton;

import mikrotik.api.internet.InternetFacade;
import mikrotik.api.internet.InternetService;
import mikrotik.api.network.RouterValueUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class PppoePanel extends JPanel {

    private static final Logger log = LogManager.getLogger(PppoePanel.class);

    /**
     * Service behind every router call; the panel only reads its results and checks them with
     * InternetFacade.isSuccess.
     */
    private final InternetService api;
    /**
     * Checked at the start of each refresh; while it is false the table is emptied and no router
     * call is made.
     */
    private final java.util.function.BooleanSupplier configured;
    private final java.util.function.Supplier<String> hostSupplier;
    /**
     * Turns the "telemetria" entry of the PPPoE data into text for the status bar; it is applied
     * on the background thread, and a null or blank result is left out of the status text.
     */
    private final java.util.function.Function<Object, String> telemetryFormatter;
    /**
     * True from the moment a client load is claimed until its cleanup runs on the event thread, so
     * at most one load runs at a time.
     */
    private final java.util.concurrent.atomic.AtomicBoolean refreshing = new java.util.concurrent.atomic.AtomicBoolean();
    /**
     * Plain field, set when refresh is called during a load; it is only touched from the event
     * thread, so it needs no atomic type.
     */
    private boolean refreshQueued;

    private JPanel contentPanel;
    private JTextField userField;
    private JTextField passwordField;
    private JTextField remoteIpField;
    private JComboBox<String> profileBox;
    private JTable clientTable;
    private DefaultTableModel tableModel;
    private JLabel statusLabel;
    private javax.swing.Timer refreshTimer;
    private JCheckBox autoRefreshBox;

    PppoePanel(InternetService api, java.util.function.BooleanSupplier configured,
               java.util.function.Supplier<String> hostSupplier,
               java.util.function.Function<Object, String> telemetryFormatter) {
        super(new BorderLayout());
        this.api = api;
        this.configured = configured;
        this.hostSupplier = hostSupplier;
        this.telemetryFormatter = telemetryFormatter;

        contentPanel = new JPanel(new BorderLayout(10, 10));

        JPanel formPanel = new JPanel(new GridLayout(4, 2, 5, 5));
        formPanel.setBorder(BorderFactory.createTitledBorder("Gestión de Clientes y Planes PPPoE"));

        userField = new JTextField();
        passwordField = new JTextField();
        // Starting plans only; a refresh that returns a non-empty profile list replaces them with
        // the router's names.
        profileBox = new JComboBox<>(new String[]{"default", "10_MEGAS", "20_MEGAS", "50_MEGAS"});
        remoteIpField = new JTextField("192.168.10.50");

        formPanel.add(new JLabel("Usuario PPPoE:"));
        formPanel.add(userField);
        formPanel.add(new JLabel("Contraseña:"));
        formPanel.add(passwordField);
        formPanel.add(new JLabel("Perfil / Plan de Velocidad:"));
        formPanel.add(profileBox);
        formPanel.add(new JLabel("IP Remota Fija (Opcional):"));
        formPanel.add(remoteIpField);

        JPanel btnPanel = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 6, 6));
        btnPanel.setBorder(BorderFactory.createEmptyBorder(6, 4, 6, 4));
        IconButton addBtn = new telrotia.IconButton("Agregar Cliente", "/i/a/add_user_25x25.png", 12);
        IconButton addPlanBtn = new telrotia.IconButton("Crear Plan", "/i/add_25x25.png", 12);
        IconButton viewPlansBtn = new telrotia.IconButton("Ver Planes", "/i/search_25x25.png", 12);
        IconButton refreshBtn = new telrotia.IconButton("Cargar Lista", "/i/sync_20x20.png", 12);
        autoRefreshBox = new JCheckBox("Auto-refrescar");
        autoRefreshBox.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 12));
        
        SwingHelper.styleButton(addBtn);
        SwingHelper.styleButton(addPlanBtn);
        SwingHelper.styleButton(viewPlansBtn);
        SwingHelper.styleButton(refreshBtn);

        btnPanel.add(addBtn);
        btnPanel.add(addPlanBtn);
        btnPanel.add(viewPlansBtn);
        btnPanel.add(refreshBtn);
        btnPanel.add(autoRefreshBox);

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(formPanel, BorderLayout.CENTER);
        topPanel.add(btnPanel, BorderLayout.SOUTH);

        String[] cols = {"ID", "Usuario", "Contraseña", "Perfil", "IP", "MAC", "Sesión", "Estado"};
        // Cells are never editable; the table only displays router data, and changes go through
        // the buttons and popup menu.
        tableModel = new DefaultTableModel(cols, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        clientTable = new JTable(tableModel);
        TableStyler.styleTable(clientTable);
        int[] pppoeColW = {50, 90, 90, 110, 110, 130, 110, 110};
        // Bounded by both the width array and the column count, so a mismatch in length cannot
        // index past either one.
        for (int i = 0; i < pppoeColW.length && i < clientTable.getColumnCount(); i++) {
            clientTable.getColumnModel().getColumn(i).setPreferredWidth(pppoeColW[i]);
        }

        JPopupMenu pppoePopup = new JPopupMenu();
        JMenuItem miSuspend = new JMenuItem("Suspender (Corte)", AppUtils.loadIcon("cancel_red_25x25.png"));
        miSuspend.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        miSuspend.addActionListener(e -> {
            int row = clientTable.getSelectedRow();
            if (row < 0) {
                SwingHelper.showMessage(this, "Selecciona un cliente PPPoE de la tabla para suspenderlo.", "Aviso", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Converts the view row to the model row, so the right client is read even if the
            // table view is sorted or filtered.
            int modelRow = clientTable.convertRowIndexToModel(row);
            String user = String.valueOf(tableModel.getValueAt(modelRow, 1));
            String profNameAct = String.valueOf(tableModel.getValueAt(modelRow, 4));
            // The router call runs off the event thread so the UI stays responsive; only a
            // successful result triggers a table reload.
            new Thread(() -> {
                try {
                    boolean ok = InternetFacade.isSuccess(api.suspendPppoe(user, profNameAct));
                    SwingUtilities.invokeLater(() -> {
                        SwingHelper.showMessage(this, ok ? "Cliente " + user + " suspendido (Redirigido a pantalla de corte)." : "No se pudo suspender el cliente.", ok ? "MikroTik" : "Error", ok ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
                        if (ok) refresh();
                    });
                } catch (Exception ex) {
                    SwingUtilities.invokeLater(() -> SwingHelper.showMessage(this, "Error suspendiendo: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                }
            }).start();
        });

        JMenuItem miReactivate = new JMenuItem("Reactivar", AppUtils.loadIcon("ok_25x25.png"));
        miReactivate.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        miReactivate.addActionListener(e -> {
            int row = clientTable.getSelectedRow();
            if (row < 0) {
                SwingHelper.showMessage(this, "Selecciona un cliente PPPoE de la tabla para reactivarlo.", "Aviso", JOptionPane.WARNING_MESSAGE);
                return;
            }
            int modelRow = clientTable.convertRowIndexToModel(row);
            String user = String.valueOf(tableModel.getValueAt(modelRow, 1));
            String profNameAct = String.valueOf(tableModel.getValueAt(modelRow, 4));
            new Thread(() -> {
                try {
                    boolean ok = InternetFacade.isSuccess(api.reactivatePppoe(user, profNameAct));
                    SwingUtilities.invokeLater(() -> {
                        SwingHelper.showMessage(this, ok ? "Cliente " + user + " reactivado." : "No se pudo reactivar el cliente.", ok ? "MikroTik" : "Error", ok ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
                        if (ok) refresh();
                    });
                } catch (Exception ex) {
                    SwingUtilities.invokeLater(() -> SwingHelper.showMessage(this, "Error reactivando: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                }
            }).start();
        });
        pppoePopup.add(miSuspend);
        pppoePopup.add(miReactivate);
        SwingHelper.addPopupMenu(clientTable, pppoePopup);

        statusLabel = new JLabel("Clientes: 0  |  En línea: 0  |  Listo para administrar PPPoE");
        statusLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        statusLabel.setForeground(new java.awt.Color(100, 116, 139));
        JPanel statusBar = new JPanel(new BorderLayout());
        statusBar.setOpaque(false);
        statusBar.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        statusBar.add(statusLabel, BorderLayout.WEST);

        contentPanel.add(topPanel, BorderLayout.NORTH);
        contentPanel.add(new JScrollPane(clientTable), BorderLayout.CENTER);
        contentPanel.add(statusBar, BorderLayout.SOUTH);

        // ── Eventos ───────────────────────────────────────────────────────────
        addBtn.addActionListener(e -> {
            String user = userField.getText();
            String pass = passwordField.getText();
            String prof = (String) profileBox.getSelectedItem();
            String ip = remoteIpField.getText();
            // A client is created only when both user and password are non-empty; otherwise the
            // click does nothing and shows no message. The remote IP is passed as typed, even if
            // empty.
            if (!user.isEmpty() && !pass.isEmpty()) {
                new Thread(() -> {
                    try {
                        boolean success = InternetFacade.isSuccess(api.createPppoeSecret(user, pass, prof, ip));
                        SwingUtilities.invokeLater(() -> {
                            if (success) {
                                SwingHelper.showMessage(this, "Cliente PPPoE agregado exitosamente.", "MikroTik", JOptionPane.INFORMATION_MESSAGE);
                                refresh();
                            } else {
                                SwingHelper.showMessage(this, "No se pudo agregar cliente PPPoE.", "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    } catch (Exception ex) {
                        SwingUtilities.invokeLater(() -> SwingHelper.showMessage(this, "Error agregando PPPoE: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                    }
                }).start();
            }
        });

        addPlanBtn.addActionListener(e -> {
            JPanel validationPanel = new JPanel(new GridLayout(3, 2, 10, 10));
            validationPanel.setBorder(BorderFactory.createTitledBorder("Configurar Nuevo Plan PPPoE (Velocidades Subida / Bajada)"));

            // Download speed spinner: starts at 30, range 1 to 10000, step 5; the upload spinner
            // below uses step 1.
            JSpinner downSpinner = new JSpinner(new SpinnerNumberModel(30, 1, 10000, 5));
            JComboBox<String> downUnitBox = new JComboBox<>(new String[]{"MEGAS (M)", "KILOBITS (k)"});
            JPanel downP = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));
            downP.add(downSpinner);
            downP.add(downUnitBox);

            JSpinner upSpinner = new JSpinner(new SpinnerNumberModel(5, 1, 10000, 1));
            JComboBox<String> upUnitBox = new JComboBox<>(new String[]{"MEGAS (M)", "KILOBITS (k)"});
            JPanel upP = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));
            upP.add(upSpinner);
            upP.add(upUnitBox);

            JTextField profNameField = new JTextField("30_MEGAS");

            validationPanel.add(new JLabel("Velocidad de Bajada (Download):"));
            validationPanel.add(downP);
            validationPanel.add(new JLabel("Velocidad de Subida (Upload):"));
            validationPanel.add(upP);
            validationPanel.add(new JLabel("Nombre del Plan PPPoE:"));
            validationPanel.add(profNameField);

            // Keeps the plan name in step with the download speed only. For example, 30 with MEGAS
            // gives "30_MEGAS", and 512 with KILOBITS gives "512_K". Changing either download
            // control overwrites any name the user typed; the upload controls never change it.
            javax.swing.event.ChangeListener updateNameListener = ev -> {
                int down = (Integer) downSpinner.getValue();
                String unit = downUnitBox.getSelectedIndex() == 0 ? "MEGAS" : "K";
                profNameField.setText(down + "_" + unit);
            };
            downSpinner.addChangeListener(updateNameListener);
            // The combo box fires an ActionEvent rather than a ChangeEvent, so the listener is
            // reused with a null event, which it never reads.
            downUnitBox.addActionListener(ev -> updateNameListener.stateChanged(null));

            int confirm = JOptionPane.showConfirmDialog(this, validationPanel,
                    "Crear Nuevo Plan PPPoE en RouterOS",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

            if (confirm == JOptionPane.OK_OPTION) {
                int downVal = (Integer) downSpinner.getValue();
                String downUnit = downUnitBox.getSelectedIndex() == 0 ? "M" : "k";
                int upVal = (Integer) upSpinner.getValue();
                String upUnit = upUnitBox.getSelectedIndex() == 0 ? "M" : "k";

                // Upload comes first, then download. For example, upload 5 in MEGAS and download
                // 30 in MEGAS give "5M/30M", and upload 512 in KILOBITS gives "512k/30M".
                String rateLimit = upVal + upUnit + "/" + downVal + downUnit;
                // Normalises the typed name, so " plan  rapido " becomes "PLAN_RAPIDO". A name
                // that is blank after trimming creates nothing, with no message shown.
                String profileName = profNameField.getText().trim().toUpperCase().replaceAll("\\s+", "_");

                if (!profileName.isEmpty()) {
                    new Thread(() -> {
                        try {
                            boolean created = InternetFacade.isSuccess(api.createPppoeProfile(profileName, rateLimit));
                            SwingUtilities.invokeLater(() -> {
                                if (created) {
                                    // The new plan is added and selected at once; the next refresh
                                    // rebuilds the list from the router anyway.
                                    profileBox.addItem(profileName);
                                    profileBox.setSelectedItem(profileName);
                                    SwingHelper.showMessage(this, "¡Plan PPPoE '" + profileName + "' (" + rateLimit + ") creado exitosamente en RouterOS!", "Éxito", JOptionPane.INFORMATION_MESSAGE);
                                } else {
                                    SwingHelper.showMessage(this, "No se pudo crear el plan PPPoE en el router.", "Error", JOptionPane.ERROR_MESSAGE);
                                }
                            });
                        } catch (Exception ex) {
                            SwingUtilities.invokeLater(() -> SwingHelper.showMessage(this, "Error creando plan PPPoE: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                        }
                    }).start();
                }
            }
        });

        viewPlansBtn.addActionListener(e -> {
            new Thread(() -> {
                try {
                    List<Map<String, String>> profs = api.getPppoeProfiles();
                    StringBuilder sb = new StringBuilder("Planes PPPoE Registrados en MikroTik:\n\n");
                    for (Map<String, String> p : profs) {
                        // Missing keys fall back to "N/A" for the name and "Sin límite" for the
                        // rate limit, so a profile with no rate-limit entry shows as unlimited.
                        sb.append("• Plan: ").append(p.getOrDefault("name", "N/A"))
                                .append(" | Velocidad (Subida/Bajada): ").append(p.getOrDefault("rate-limit", "Sin límite"))
                                .append("\n");
                    }
                    SwingUtilities.invokeLater(() -> SwingHelper.showMessage(this, sb.toString(), "Planes PPPoE en RouterOS", JOptionPane.INFORMATION_MESSAGE));
                } catch (Exception ex) {
                    SwingUtilities.invokeLater(() -> SwingHelper.showMessage(this, "Error consultando planes: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                }
            }).start();
        });

        refreshBtn.addActionListener(e -> refresh());
        // A Swing timer fires on the event thread every 5000 ms; it is only started by
        // updateRefreshTimer, so it stays idle until auto-refresh is ticked while the panel is
        // visible.
        refreshTimer = new javax.swing.Timer(5000, e -> refresh());
        // Ticking the box also loads at once if the panel is visible, instead of waiting for the
        // first tick; unticking it stops the timer.
        autoRefreshBox.addActionListener(e -> {
            updateRefreshTimer();
            if (autoRefreshBox.isSelected() && contentPanel.isShowing()) refresh();
        });
        // Showing or hiding the panel, for example by switching tabs, starts or stops the timer,
        // so a hidden panel stops polling the router.
        contentPanel.addHierarchyListener(e -> {
            if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0) {
                updateRefreshTimer();
            }
        });

        add(contentPanel, BorderLayout.CENTER);
        
    }

    /**
     * The timer runs only while both conditions hold; start and stop are called on every change,
     * so this works whether the timer is running or not.
     */
    private void updateRefreshTimer() {
        if (contentPanel.isShowing() && autoRefreshBox.isSelected()) {
            refreshTimer.start();
        } else {
            refreshTimer.stop();
        }
    }

    /**
     * Reloads the client table and the plan list. Each call in this class happens on the event
     * thread, which the unguarded table model and refreshQueued rely on. An unconfigured router
     * only clears the table and resets the status text.
     */
    final void refresh() {
        InternetFacade.isAvailable();
        if (!configured.getAsBoolean()) {
            tableModel.setRowCount(0);
            if (statusLabel != null) {
                InternetFacade.isAvailable();
                String host = (configured.getAsBoolean() && hostSupplier.get() != null && !hostSupplier.get().isEmpty()) ? hostSupplier.get() : "No configurado";
                statusLabel.setText("Clientes: 0  |  En línea: 0  |  MikroTik: " + host);
            }
            return;
        }

        // Only one load at a time; a request during a load is replayed when it ends
        if (!refreshing.compareAndSet(false, true)) {
            // The call is not lost: the load already running replays it from its cleanup step.
            refreshQueued = true;
            return;
        }
        new Thread(() -> {
            try {
                // Runs on the background thread; clients, active sessions and telemetry are all
                // taken from this one result, and a null result gives null telemetry.
                var data = api.getPppoe();
                var clients = InternetFacade.getClients(data);
                var activeRows = InternetFacade.getActiveEntries(data);
                var telemetry = data == null ? null : data.get("telemetria");

                String telemetryText = telemetryFormatter.apply(telemetry);
                // Active sessions are keyed by lower-cased name using Locale.ROOT, so matching
                // ignores case and is not changed by the default locale. Rows with a null or empty
                // name are skipped, and for duplicate names the last row wins.
                Map<String, Map<String, String>> activeByUser = new HashMap<>();
                if (activeRows != null) {
                    for (var row : activeRows) {
                        String user = row.get("name");
                        if (user != null && !user.isEmpty()) {
                            activeByUser.put(user.toLowerCase(java.util.Locale.ROOT), row);
                        }
                    }
                }
                SwingUtilities.invokeLater(() -> {
                    // A refresh requested during this load makes this result stale, so painting is
                    // skipped. The cleanup runnable, posted after this one, then starts the
                    // replayed load.
                    if (refreshQueued) return;
                    tableModel.setRowCount(0);
                    int online = 0;
                    for (var client : clients) {
                        // A client with no username is matched as "", which is never a key in
                        // activeByUser, so it always shows as offline.
                        String user = client.getOrDefault("username", "");
                        var activeRow = activeByUser.get(user.toLowerCase(java.util.Locale.ROOT));
                        boolean connected = activeRow != null;
                        if (connected) {
                            online++;
                        }
                        // An online client shows its session address, falling back to the stored
                        // remote_ip; an offline client shows the stored remote_ip, or "" if none.
                        String ip = connected
                                ? activeRow.getOrDefault("address", client.getOrDefault("remote_ip", ""))
                                : client.getOrDefault("remote_ip", "");
                        String mac = connected ? activeRow.getOrDefault("caller-id", "") : "";
                        // The session uptime is parsed and reformatted; a missing uptime is read
                        // as "0s". Offline clients get empty MAC and session cells.
                        String uptime = connected ? RouterValueUtils.formatUptime(RouterValueUtils.parseUptime(activeRow.getOrDefault("uptime", "0s"))) : "";
                        // Live sessions always show "EN VIVO"; otherwise the client's own status
                        // is shown, or "MikroTik" if it has none.
                        String status = connected ? "EN VIVO" : client.getOrDefault("status", "MikroTik");
                        tableModel.addRow(new Object[]{
                                client.get("id"),
                                user,
                                client.get("password"),
                                client.get("profile"),
                                ip,
                                mac,
                                uptime,
                                status
                        });
                    }
                        // The host is shown only when the router is configured and the supplier
                        // gives a non-empty value; otherwise "No configurado" appears.
                        String host = (configured.getAsBoolean() && hostSupplier.get() != null && !hostSupplier.get().isEmpty()) ? hostSupplier.get() : "No configurado";
                        String statusStr = "Clientes: " + clients.size() + "  |  En línea: " + online + "  |  MikroTik: " + host;
                        if (telemetryText != null && !telemetryText.isBlank()) {
                            statusStr += "  |  " + telemetryText;
                        }
                        statusLabel.setText(statusStr);
                });
            } catch (Exception ex) {
                // A failed load only logs the message; the table keeps its previous rows, and the
                // finally block still releases the guard.
                log.warn("No se pudo cargar PPPoE: {}", ex.getMessage());
            } finally {
                // Cleanup is posted to the event thread after the table update, so the stale check
                // above runs before refreshQueued is cleared here. The flag is released before the
                // replay, so that refresh can claim it again.
                SwingUtilities.invokeLater(() -> {
                    refreshing.set(false);
                    if (refreshQueued) {
                        refreshQueued = false;
                        refresh();
                    }
                });
            }
        }).start();

        // Plans load on their own thread, outside the refreshing guard, so this runs for each
        // refresh that gets past the guard, even while a client load is pending.
        new Thread(() -> {
            try {
                var profiles = api.getPppoeProfiles();
                // An empty or null profile list leaves the combo box as it is, so a router with no
                // profiles keeps the current entries; on an exception the combo box is not touched
                // either.
                if (profiles != null && !profiles.isEmpty()) {
                    SwingUtilities.invokeLater(() -> {
                        // The list is rebuilt from the router, so plans added locally survive only
                        // if the router returns them; entries with a null or empty name are
                        // skipped.
                        profileBox.removeAllItems();
                        for (var p : profiles) {
                            String pName = p.get("name");
                            if (pName != null && !pName.isEmpty()) {
                                profileBox.addItem(pName);
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                log.warn("No se pudieron cargar perfiles PPPoE: {}", ex.getMessage());
            }
        }).start();
    }
}
