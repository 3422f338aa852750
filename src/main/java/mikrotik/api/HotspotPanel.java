/*
 * Drives hotspot voucher management and a PPPoE view from a two-tab Swing panel, doing every
 * router call on a new background thread and applying results on the Swing event thread through
 * invokeLater. The ticket tab's callback interface routes its buttons to the panel's private
 * methods. loadRouterState sets the shared configured flag and router host, and the profile,
 * ticket and generation paths all check that flag before contacting the router. refreshTickets
 * lets only one sync run at a time through syncRunning; a call that arrives during a sync is
 * queued as a single follow-up run. The status bar is rebuilt from table counts, host and
 * telemetry after each change.
 */
package mikrotik.api;

import api.AppUtils;
import api.printing.PdfExporter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import mikrotik.api.voucher.OutputFormat;
import mikrotik.api.internet.InternetFacade;
import mikrotik.api.internet.InternetService;
import mikrotik.api.network.RouterValueUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HotspotPanel extends javax.swing.JPanel {

    private static final Logger log = LogManager.getLogger(HotspotPanel.class);

    private javax.swing.JTabbedPane tabs;
    private HotspotTicketPanel ticketsPanel;
    private HotspotTicketPanel tablePanel;
    private HotspotProfileManager profilesPanel;
    private PppoePanel pppoePanel;
    /**
     * Created lazily on the first security request and then reused, so the dialog keeps its state
     * between openings.
     */
    private HotspotSecurityPanel configDialog;

    private final InternetService routerApi;
    /**
     * Starts false, so anything that runs before the first router status arrives sees an
     * unconfigured router; both volatile fields are read by the PPPoE panel through suppliers.
     */
    private volatile boolean configured = false;
    private volatile String routerHost = "";
    /**
     * Telemetry text from the most recent ticket sync; it is written and read only inside
     * event-thread callbacks.
     */
    private String telemetrySummary = "";
    /**
     * Each loadRouterState call takes the next number, and only the response carrying the latest
     * number is applied.
     */
    private final AtomicLong refreshCounter = new AtomicLong();
    private final AtomicBoolean syncRunning = new AtomicBoolean(false);
    /**
     * These two flags record a refresh request that arrived during a running sync; showMessages
     * values are OR-combined, so a queued run shows messages if any merged request asked for them.
     */
    private boolean pendingRefresh = false;
    private boolean pendingForce = false;

    public HotspotPanel() {
        this(new InternetFacade());
    }

    private HotspotPanel(InternetFacade routerApi) {
        this.routerApi = Objects.requireNonNull(routerApi);
        setLayout(new java.awt.BorderLayout());
        tabs = new javax.swing.JTabbedPane(javax.swing.SwingConstants.TOP, javax.swing.JTabbedPane.SCROLL_TAB_LAYOUT);

        // Each action forwards to a method of this panel, so the ticket tab holds no router logic;
        // both config dialog callbacks reload router state through refresh.
        tablePanel = new HotspotTicketPanel(new HotspotTicketPanel.TickerActions() {
            @Override public void reloadProfiles() { HotspotPanel.this.loadProfiles(); }
            @Override public void reconnect() { HotspotPanel.this.refresh(); }
            @Override public void openConfig() {
                RouterConfigDialog dlg = new RouterConfigDialog(HotspotPanel.this, HotspotPanel.this.routerApi, 
                    () -> HotspotPanel.this.refresh(), 
                    () -> HotspotPanel.this.refresh());
                new RouterConfigDialog.Worker(dlg).execute();
            }
            @Override public void createProfile() { HotspotPanel.this.getProfilesPanel().showCreateDialog(); }
            @Override public void deleteTicket() { HotspotPanel.this.deleteSelectedTicket(); }
            @Override public void deleteExpired() { HotspotPanel.this.deleteExpiredTickets(); }
            @Override public void generateTickets() { HotspotPanel.this.generateTickets(); }
            @Override public void clearTickets() { HotspotPanel.this.tablePanel.clearRows(); HotspotPanel.this.updateStatusBar(); }
            @Override public void loadTickets(boolean showMessages) { HotspotPanel.this.refreshTickets(showMessages); }
            @Override public void openProfiles() { HotspotPanel.this.getProfilesPanel().show(); }
            @Override public void openSecurity() {
                if (HotspotPanel.this.configDialog == null) {
                    HotspotPanel.this.configDialog = new HotspotSecurityPanel(HotspotPanel.this.routerApi);
                }
                HotspotPanel.this.configDialog.openDialog(HotspotPanel.this);
            }
        });
        // Both fields point to the same panel object.
        ticketsPanel = tablePanel;
        
        // Cargar perfiles iniciales
        loadProfiles();

        // The PPPoE tab reads configured and routerHost live through suppliers, so it sees updates
        // made later by loadRouterState.
        pppoePanel = new PppoePanel(
                this.routerApi,
                () -> configured,
                () -> routerHost,
                status -> formatRouterStatus(status)
        );

        // Añadir pestañas con textos e iconos
        tabs.addTab("<html><div style='padding: 4px 8px; font-size: 12px; font-weight: bold;'>Generar Fichas</div></html>", AppUtils.loadIcon("mod/fichas_internet_30x.png"), ticketsPanel);
        tabs.addTab("<html><div style='padding: 4px 8px; font-size: 12px; font-weight: bold;'>PPPoE</div></html>", AppUtils.loadIcon("nodo_25x25.png"), pppoePanel);

        add(tabs, java.awt.BorderLayout.CENTER);
        // The constructor returns before the status arrives; the PPPoE tab is refreshed only after
        // configured and routerHost have been set.
        loadRouterState(pppoePanel::refresh);
    }

    /**
     * Created on first use; populateProfiles is passed as its callback, so profile changes made
     * there reach the ticket tab's selector.
     */
    private HotspotProfileManager getProfilesPanel() {
        if (profilesPanel == null) {
            profilesPanel = new HotspotProfileManager(
                    this,
                    routerApi,
                    () -> configured,
                    this::populateProfiles
            );
        }
        return profilesPanel;
    }

    private void deleteSelectedTicket() {
        String user = tablePanel.selectedTicketUser();
        // A null user means no row is selected and a warning is shown, while a blank user makes
        // the method return without any message.
        if (user == null) {
            SwingHelper.showMessage(this, "Selecciona una ficha de la tabla para eliminarla.",
                    "Aviso", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (user.trim().isEmpty()) return;

        int confirm = JOptionPane.showConfirmDialog(this,
                "¿Estás seguro de eliminar la ficha '" + user + "' de MikroTik?",
                "Confirmar Eliminación", JOptionPane.YES_NO_OPTION);
        if (confirm != JOptionPane.YES_OPTION) return;

        // The delete runs off the event thread; on success the table is reloaded without messages
        // before the confirmation dialog appears.
        new Thread(() -> {
            try {
                boolean success = InternetFacade.isSuccess(routerApi.deleteVoucher(user));
                
                SwingUtilities.invokeLater(() -> {
                    if (success) {
                        refreshTickets(false);
                        SwingHelper.showMessage(HotspotPanel.this, 
                                "¡Ficha '" + user + "' eliminada exitosamente de MikroTik!", 
                                "Éxito", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        SwingHelper.showMessage(HotspotPanel.this, 
                                "No se pudo encontrar o eliminar la ficha de MikroTik.", 
                                "Error", JOptionPane.ERROR_MESSAGE);
                    }
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> SwingHelper.showMessage(HotspotPanel.this, 
                        "Error eliminando ficha: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
            }
        }).start();
    }

    private void deleteExpiredTickets() {
        int confirm = JOptionPane.showConfirmDialog(this,
                "¿Deseas buscar y eliminar todas las fichas cuyo tiempo ha expirado en MikroTik?",
                "Eliminar Fichas Vencidas", JOptionPane.YES_NO_OPTION);
        if (confirm != JOptionPane.YES_OPTION) return;

        new Thread(() -> {
            try {
                Map<String, Object> result = routerApi.clearExpiredVouchers();
                // The count of deleted vouchers is read from the "eliminadas" key of the result
                // map.
                int deleted = InternetFacade.getInt(result, "eliminadas");
                SwingUtilities.invokeLater(() -> {
                    SwingHelper.showMessage(HotspotPanel.this, 
                            "¡Se eliminaron " + deleted + " ficha(s) vencida(s) de MikroTik!", 
                            "Limpieza Finalizada", JOptionPane.INFORMATION_MESSAGE);
                    refreshTickets(false);
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> SwingHelper.showMessage(HotspotPanel.this, 
                        "Error al eliminar fichas vencidas: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
            }
        }).start();
    }

    /**
     * Builds a line such as "Fichas: 12 | En línea: 3 | MikroTik: host". The host is shown only
     * when configured is true and the host is non-empty, and the telemetry part is added only when
     * it is non-blank.
     */
    private void updateStatusBar() {
        int rowCount = tablePanel.rowCount();
        int liveCount = tablePanel.liveCount();
        InternetFacade.isAvailable();
        String status = "Fichas: " + rowCount
                + "  |  En línea: " + liveCount
                + "  |  MikroTik: " + (configured && routerHost != null && !routerHost.isEmpty() ? routerHost : "No configurado");
        if (telemetrySummary != null && !telemetrySummary.isBlank()) {
            status += "  |  " + telemetrySummary;
        }

        tablePanel.setStatus(status);
    }

    /** Rellena el selector de perfiles desde el router. */
    public final void loadProfiles() {
        InternetFacade.isAvailable();
        // Before the first status load, or when the router is unconfigured, the built-in list is
        // used and no thread starts.
        if (!configured) {
            showDefaultProfiles();
            return;
        }
        new Thread(() -> {
            try {
                List<Map<String, String>> profiles = routerApi.getProfiles();
                SwingUtilities.invokeLater(() -> populateProfiles(profiles));
            } catch (Exception e) {
                log.warn("No se pudieron cargar perfiles Hotspot: {}", e.getMessage());
                // A failed fetch falls back to the default list, so the selector always ends up
                // filled.
                SwingUtilities.invokeLater(this::showDefaultProfiles);
            }
        }).start();
    }

    /**
     * Each profile becomes "name (rate-limit)". A missing or blank rate limit shows as "Sin
     * límite", and entries without a name are skipped, so {name=1 HORA, rate-limit=2M/3M} gives "1
     * HORA (2M/3M)". If nothing usable remains, the defaults are used.
     */
    private void populateProfiles(List<Map<String, String>> profiles) {
        List<String> profileNames = new ArrayList<>();
        if (profiles != null) {
            for (Map<String, String> p : profiles) {
                String name = p.get("name");
                String rateLimit = p.getOrDefault("rate-limit", "Sin límite");
                if (rateLimit == null || rateLimit.trim().isEmpty()) rateLimit = "Sin límite";
                if (name != null && !name.isEmpty()) {
                    profileNames.add(name + " (" + rateLimit + ")");
                }
            }
        }
        if (profileNames.isEmpty()) {
            showDefaultProfiles();
            return;
        }
        tablePanel.setProfiles(profileNames);
    }

    /** Carga los perfiles por defecto en el selector. */
    private void showDefaultProfiles() {
        // The defaults follow the same "name (limit)" form, so generateTickets can strip the
        // suffix from them as well.
        tablePanel.setProfiles(java.util.List.of("30 MINUTOS (2M/3M)", "1 HORA (2M/3M)", "2 HORAS (2M/3M)", "1 DIA (2M/3M)", "default (Sin límite)"));
    }

    /** Carga y renderiza usuarios hotspot desde el host configurado. */
    public final void refreshTickets(boolean showMessages) {
        InternetFacade.isAvailable();
        if (!configured) {
            if (showMessages) {
                SwingHelper.showMessage(this,
                        "MikroTik no está configurado. Ingrese a Configuración para ingresar la IP y credenciales.",
                        "Configuración Requerida", JOptionPane.WARNING_MESSAGE);
            }
            return;
        }
        // If a sync is already running, the request is only recorded and runs once the current
        // sync ends.
        if (!syncRunning.compareAndSet(false, true)) {
            pendingRefresh = true;
            pendingForce |= showMessages;
            return;
        }
        new Thread(() -> {
            try {
                Map<String, Object> status = routerApi.getVouchers();
                List<Map<String, String>> users = InternetFacade.getUsers(status);
                List<Map<String, String>> activeSessions = InternetFacade.getActiveSessions(status);
                String router = formatRouterStatus(status == null ? null : status.get("telemetria"));
                // Sessions are indexed by FichaHotspot.clave of their user so each voucher row can
                // find its live session; users without a session get null.
                Map<String, Map<String, String>> sessionsByUser = new HashMap<>();
                if (activeSessions != null) {
                    for (Map<String, String> session : activeSessions) {
                        String sessionUser = session.get("user");
                        if (sessionUser != null) {
                            sessionsByUser.put(FichaHotspot.clave(sessionUser), session);
                        }
                    }
                }

                // This callback is posted before the one in finally, so it always runs first on
                // the event thread. When a newer request is pending, the now stale results are
                // dropped and the follow-up run refills the table.
                SwingUtilities.invokeLater(() -> {
                    if (pendingRefresh) {
                        pendingForce |= showMessages;
                        return;
                    }
                    tablePanel.clearRows();
                    if (users == null || users.isEmpty()) {
                        if (showMessages) {
                            SwingHelper.showMessage(HotspotPanel.this, "No se encontraron fichas registradas en MikroTik.", "Fichas en MikroTik", JOptionPane.INFORMATION_MESSAGE);
                        }
                    } else {
                        for (Map<String, String> u : users) {
                            Map<String, String> session = sessionsByUser.get(FichaHotspot.clave(u.getOrDefault("name", "N/A")));
                            FichaHotspot ficha = FichaHotspot.desde(u, session);
                            tablePanel.addRow(ficha.fila());
                        }
                        if (showMessages) {
                            SwingHelper.showMessage(HotspotPanel.this,
                                    "Se actualizaron " + users.size() + " fichas/usuarios con telemetría en vivo.",
                                    "Fichas en MikroTik",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                    // The summary is stored only after a successful sync, so a failed sync leaves
                    // the previous summary in place.
                    telemetrySummary = router;
                    updateStatusBar();
                });
            } catch (Exception e) {
                if (showMessages) {
                    SwingUtilities.invokeLater(() -> SwingHelper.showMessage(HotspotPanel.this,
                            "Error al consultar fichas en MikroTik: " + e.getMessage(),
                            "Error", JOptionPane.ERROR_MESSAGE));
                }
            } finally {
                // Clearing the flag on the event thread, after the results callback, keeps the
                // pending flags and the restart in one thread; the queued run starts with the
                // merged force value.
                SwingUtilities.invokeLater(() -> {
                    syncRunning.set(false);
                    if (pendingRefresh) {
                        boolean force = pendingForce;
                        pendingRefresh = false;
                        pendingForce = false;
                        refreshTickets(force);
                    }
                });
            }
        }).start();
    }

    private void generateTickets() {
        if (!configured) {
            SwingHelper.showMessage(this,
                    "MikroTik no está configurado.\n\nPor favor, ingresa a 'Configuración' para colocar la IP / Host y las credenciales de RouterOS.",
                    "Configuración Requerida", JOptionPane.WARNING_MESSAGE);
            return;
        }
        String profileSelected = tablePanel.selectedProfile();
        // An empty selection falls back to the "default" profile.
        if (profileSelected == null || profileSelected.isEmpty()) profileSelected = "default";

        // Strips the display suffix: "1 HORA (2M/3M)" becomes "1 HORA", which is passed as the
        // profile name and also converted to a time limit.
        final String rawProfile = profileSelected.contains(" (")
                ? profileSelected.substring(0, profileSelected.indexOf(" (")).trim()
                : profileSelected;
        final String timeLimit = RouterValueUtils.toTimeLimit(rawProfile);

        double price;
        int qty;
        try {
            price = Double.parseDouble(tablePanel.priceText());
            qty = Integer.parseInt(tablePanel.quantityText());
        } catch (Exception e) {
            SwingHelper.showMessage(this, "Precio o Cantidad inválidos.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // isFinite rejects NaN and infinity, which parseDouble accepts; zero price is allowed, but
        // the quantity must be at least one.
        if (!Double.isFinite(price) || price < 0 || qty <= 0) {
            SwingHelper.showMessage(this, "La cantidad debe ser mayor que cero y el precio debe ser un número no negativo.", "Datos inválidos", JOptionPane.WARNING_MESSAGE);
            return;
        }

        OutputFormat outFmt = tablePanel.selectedFormat();
        boolean pinOnly = tablePanel.isPinMode();

        new Thread(() -> {
            try {
                List<Map<String, Object>> created = routerApi.createVouchers(rawProfile, timeLimit, qty, price, outFmt.getLabel(), pinOnly);

                if (created == null) {
                    throw new IllegalStateException("El servicio no devolvió el resultado de la generación.");
                }

                List<BufferedImage> generatedImages = new ArrayList<>();
                // PDF card images are built on the worker thread, and only when at least one
                // voucher was created.
                if (outFmt == OutputFormat.PDF && !created.isEmpty()) {
                    generatedImages.addAll(TicketCardBuilder.buildTicketImages(routerApi, created, price, pinOnly));
                }

                SwingUtilities.invokeLater(() -> {
                    // Adds one new row per voucher with empty session columns and zero usage; the
                    // remaining time is the profile's full limit, parsed and reformatted
                    // identically for every row.
                    for (Map<String, Object> v : created) {
                        long uptimeSeconds = RouterValueUtils.parseUptime(timeLimit);
                        String uptimeFormatted = RouterValueUtils.formatUptime(uptimeSeconds);
                        tablePanel.addRow(new Object[]{
                                InternetFacade.getString(v, "nombre"),
                                InternetFacade.getString(v, "password"),
                                InternetFacade.getString(v, "perfil"),
                                "",
                                "",
                                "0s (NUEVO)",
                                uptimeFormatted,
                                "0 MB",
                                InternetFacade.getString(v, "fecha")
                        });
                    }
                    updateStatusBar();
                    SwingHelper.showMessage(HotspotPanel.this, "¡" + created.size() + " fichas generadas exitosamente!", "Éxito", JOptionPane.INFORMATION_MESSAGE);
                    
                    if (!generatedImages.isEmpty()) {
                        // Export is offered only after the rows and the success message, and only
                        // for the PDF format.
                        PdfExporter.exportImagesToPdf(HotspotPanel.this, generatedImages, "ficha_wifi");
                    }
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> SwingHelper.showMessage(HotspotPanel.this, "Error generando fichas: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
            }
        }).start();
    }

    /**
     * Returns an empty string for anything that is not a non-empty Map. Keys are copied as
     * strings, null keys are dropped and null values become empty. A non-blank "error" entry
     * replaces the summary; otherwise missing fields show as "---".
     */
    private String formatRouterStatus(Object telemetryObj) {
        if (!(telemetryObj instanceof Map) || ((Map<?, ?>) telemetryObj).isEmpty()) return "";
        Map<?, ?> source = (Map<?, ?>) telemetryObj;
        Map<String, String> telemetry = new java.util.LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            if (entry.getKey() == null) continue;
            telemetry.put(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
        }
        String error = telemetry.get("error");
        if (error != null && !error.isBlank()) {
            return "Router: " + error;
        }

        return "CPU " + valueOrDash(telemetry.get("cpu-load"))
                + "  |  RAM libre " + RouterValueUtils.formatTrafficBytes(telemetry.get("free-memory"), "0")
                + "  |  Uptime " + valueOrDash(telemetry.get("uptime"))
                + "  |  " + valueOrDash(telemetry.get("board-name"));
    }

    private static String valueOrDash(String value) {
        return value == null || value.isBlank() ? "---" : value;
    }

    /**
     * Reloads the router state first, so the ticket sync checks the configured flag it just set;
     * the PPPoE tab is refreshed even when unconfigured.
     */
    public void refresh() {
        loadRouterState(() -> {
            if (configured) {
                refreshTickets(false);
            }
            pppoePanel.refresh();
        });
    }

    private void loadRouterState(Runnable afterLoad) {
        // The id is taken on the calling thread before the fetch; if a later call increments the
        // counter first, this result and its afterLoad are discarded.
        long requestId = refreshCounter.incrementAndGet();
        new Thread(() -> {
            // A failed or null fetch leaves an empty map, so configured reads as false and the
            // default profiles are shown.
            Map<String, Object> status = Map.of();
            InternetFacade.isAvailable();
            try {
                Map<String, Object> fetched = routerApi.getStatus();
                if (fetched != null) status = fetched;
            } catch (Exception e) {
                log.warn("No se pudo leer estado Internet: {}", e.getMessage());
            }
            final Map<String, Object> finalStatus = status;
            SwingUtilities.invokeLater(() -> {
                if (requestId != refreshCounter.get()) return;
                configured = InternetFacade.getBoolean(finalStatus, "configurado");
                routerHost = InternetFacade.getString(finalStatus, "host");
                updateStatusBar();
                if (configured) {
                    loadProfiles();
                } else {
                    showDefaultProfiles();
                }
                if (afterLoad != null) afterLoad.run();
            });
        }).start();
    }
}
