/*
 * Builds a modal dialog of one-click router security actions for a hotspot, plus a read-only log
 * of their results. `openDialog` builds the button grid, the log and the dialog on its first call,
 * then reuses them on every later call. Each button starts a background thread that calls the
 * shared `InternetService`, then posts log lines and result dialogs back through
 * `SwingUtilities.invokeLater`. Buttons that can be undone go through `confirmKit`, which chooses
 * between a kit id and its "-off" form before calling `runKit`. Backup, rule listing and blacklist
 * viewing call other router methods directly.
 */
package mikrotik.api;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import telrotia.IconButton;
import mikrotik.api.internet.InternetFacade;
import mikrotik.api.internet.InternetService;

/**
 * The panel itself gets no children; it serves as the parent component passed to
 * `SwingHelper.showMessage`, while the real UI lives in `contentPanel` inside `dialog`.
 */
final class HotspotSecurityPanel extends JPanel {
    /**
     * The one router connection that every button thread uses, possibly several threads at once if
     * buttons are pressed quickly.
     */
    private final InternetService router;
    /**
     * Stays null until the first `openDialog` call. The null check there makes sure buttons and
     * listeners are built only once.
     */
    private JPanel contentPanel;
    /**
     * Shared log written by every action. Each append happens on the EDT through `invokeLater`,
     * but "Ver reglas HS" replaces its whole text.
     */
    private JTextArea logArea;
    /**
     * Created on first open and then only hidden, so its size, position and parent stay as set on
     * that first call.
     */
    private JDialog dialog;

    /**
     * Only stores the router; no Swing components are created until `openDialog` runs.
     */
    HotspotSecurityPanel(final InternetService router) {
        this.router = router;
    }

    /**
     * Opens the security dialog, building the UI lazily. `owner` only matters on the first call,
     * when it picks the parent frame and the position.
     */
    void openDialog(final HotspotPanel owner) {
        // Guarding on `contentPanel` means listeners are attached once; without it every reopen
        // would add duplicate handlers and fire each action several times.
        if (this.contentPanel == null) {
            this.contentPanel = new JPanel(new BorderLayout(10, 10));

            // A `GridLayout` with 4 rows and 13 buttons works out to (13+3)/4 = 4 columns, so
            // three full rows and a last row holding only "Respaldo".
            final JPanel buttons = new JPanel(new GridLayout(4, 4, 10, 10));
            buttons.setBorder(BorderFactory.createTitledBorder(
                    "Seguridad del hotspot (seguro para Groove). Sin FastTrack ni Anti-Brute."));

            final IconButton btnIsolate = new IconButton("Aislar clientes", "/i/a/lock_25x25.png", 12);
            final IconButton btnNoAdmin = new IconButton("Bloquear LAN/Winbox", "/i/cancel_red_25x25.png", 12);
            final IconButton btnDns = new IconButton("Forzar DNS", "/i/nodo_25x25.png", 12);
            final IconButton btnAdult = new IconButton("Filtro familiar", "/i/users_35x35.png", 12);
            final IconButton btnHeavy = new IconButton("Anti-acaparador", "/i/loss_money_25x25.png", 12);
            final IconButton btnServices = new IconButton("Cerrar servicios", "/i/a/lock_25x25.png", 12);
            final IconButton btnIpv6 = new IconButton("Apagar IPv6", "/i/a/offline_25x25.png", 12);
            final IconButton btnIdle = new IconButton("Echar idle 15m", "/i/date_25x25.png", 12);
            final IconButton btnWalled = new IconButton("Walled garden", "/i/open_link_25x25.png", 12);
            final IconButton btnSmtp = new IconButton("Cortar SMTP", "/i/email_notify_25x25.png", 12);
            final IconButton btnViewRules = new IconButton("Ver reglas HS", "/i/detail_product_25x25.png", 12);
            final IconButton btnBlacklist = new IconButton("IPs bloqueadas", "/i/cancel_red_25x25.png", 12);
            final IconButton btnBackup = new IconButton("Respaldo", "/i/backup_25x25.png", 12);

            SwingHelper.styleButton(btnIsolate);
            SwingHelper.styleButton(btnNoAdmin);
            SwingHelper.styleButton(btnDns);
            SwingHelper.styleButton(btnAdult);
            SwingHelper.styleButton(btnHeavy);
            SwingHelper.styleButton(btnServices);
            SwingHelper.styleButton(btnIpv6);
            SwingHelper.styleButton(btnIdle);
            SwingHelper.styleButton(btnWalled);
            SwingHelper.styleButton(btnSmtp);
            SwingHelper.styleButton(btnViewRules);
            SwingHelper.styleButton(btnBlacklist);
            SwingHelper.styleButton(btnBackup);

            buttons.add(btnIsolate);
            buttons.add(btnNoAdmin);
            buttons.add(btnDns);
            buttons.add(btnAdult);
            buttons.add(btnHeavy);
            buttons.add(btnServices);
            buttons.add(btnIpv6);
            buttons.add(btnIdle);
            buttons.add(btnWalled);
            buttons.add(btnSmtp);
            buttons.add(btnViewRules);
            buttons.add(btnBlacklist);
            buttons.add(btnBackup);

            // Not editable; it only shows the intro text, appended results or the listed rules.
            this.logArea = new JTextArea();
            this.logArea.setEditable(false);
            this.logArea.setText(
                    "Kits seguros para fichas Wi\u2011Fi.\n"
                    + "Los botones nuevos (servicios, IPv6, idle, walled garden, SMTP) preguntan Aplicar o Quitar.\n"
                    + "No se ofrecen FastTrack, QoS, torrents ni Anti-Brute (pueden cortar internet o bloquear iSypos).\n");

            this.contentPanel.add(buttons, BorderLayout.NORTH);
            this.contentPanel.add(new JScrollPane(this.logArea), BorderLayout.CENTER);

            // `showResultDialog` is true, so a popup with `successMessage` follows the log line.
            btnIsolate.addActionListener(e -> this.runKit("isolate", "Aislar clientes (default-forwarding=no): ",
                    true, "Aislar clientes", "Los clientes del Wi\u2011Fi ya no se ven entre ellos."));
            btnNoAdmin.addActionListener(e -> this.runKit("noadmin", "Bloquear LAN/Winbox desde el hotspot: ",
                    true, "LAN protegida", "El hotspot no puede entrar a 192.168.1.x ni a Winbox/API."));
            // `showResultDialog` is false, so only a log line is written; the null title and
            // message are never read.
            btnDns.addActionListener(e -> this.runKit("dns", "Forzar DNS al router: ", false, null, null));
            btnAdult.addActionListener(e -> this.runKit("adult", "Filtro familiar (Cloudflare 1.1.1.3): ",
                    true, "Filtro familiar", "DNS familiar activado. No es un bloqueo total de contenido adulto."));
            btnHeavy.addActionListener(e -> this.runKit("heavy", "Anti-acaparador (máx. 40 conexiones): ",
                    true, "Anti-acaparador", "Límite de 40 conexiones TCP por cliente."));
            // Goes through `confirmKit`, so the user can apply the kit or revert it with the
            // "-off" id.
            btnServices.addActionListener(e -> this.confirmKit("services", "Cerrar servicios (Telnet/FTP/WebFig; API/Winbox solo 192.168.1.x): ",
                    "Cerrar servicios",
                    "Telnet, FTP y WebFig quedan apagados. API y Winbox solo desde 192.168.1.0/24.",
                    "Servicios restaurados (Telnet/FTP/www y API/Winbox abiertos)."));
            btnIpv6.addActionListener(e -> this.confirmKit("ipv6", "Apagar IPv6: ",
                    "IPv6", "IPv6 apagado. El celular no puede saltarse el portal.",
                    "IPv6 vuelto a encender."));
            btnIdle.addActionListener(e -> this.confirmKit("idle", "Echar clientes idle (15 min): ",
                    "Idle timeout", "Si el celular no navega 15 minutos, se libera la ficha.",
                    "Ya no se echa a los clientes por inactividad."));
            btnWalled.addActionListener(e -> this.confirmKit("walled", "Walled garden (captive check): ",
                    "Walled garden", "Apple/Google/Microsoft pueden detectar el portal. No abre Google sin ficha.",
                    "Walled garden de captive-check eliminado."));
            btnSmtp.addActionListener(e -> this.confirmKit("smtp", "Cortar SMTP (puerto 25): ",
                    "SMTP", "El hotspot no puede mandar correo por el puerto 25. WhatsApp y Gmail no se tocan.",
                    "Puerto 25 vuelto a permitir."));

            // The router call runs off the Event Dispatch Thread (EDT). Every Swing update goes
            // back through invokeLater.
            btnBackup.addActionListener(e2 -> new Thread(() -> {
                try {
                    // `ok` is computed on the worker thread and captured as final by the EDT
                    // lambda.
                    final boolean ok = InternetFacade.isSuccess(this.router.createBackup());
                    SwingUtilities.invokeLater(() -> {
                        this.logArea.append("Respaldo: " + (ok ? "ÉXITO" : "FALLÓ") + "\n");
                        // For a String message, `SwingHelper.showMessage` routes to `AppUtils` and
                        // ignores the parent component passed here.
                        SwingHelper.showMessage(this, ok ? "Backup creado en el MikroTik (Files)." : "No se pudo crear el backup.", ok ? "Respaldo" : "Error", ok ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
                    });
                } catch (Exception ex) {
                    SwingUtilities.invokeLater(() -> SwingHelper.showMessage(this, "Error al crear backup: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                }
            }).start());

            btnViewRules.addActionListener(e2 -> new Thread(() -> {
                try {
                    // The router read runs on the worker thread; only the finished text is sent to
                    // the EDT.
                    final java.util.List<java.util.Map<String, String>> rules = this.router.getFirewallRules();
                    final StringBuilder sb = new StringBuilder();
                    // An empty list shows a hint instead of leaving the log blank.
                    if (rules.isEmpty()) {
                        sb.append("No hay reglas HS-/IN- aún. Usa Aislar o Bloquear LAN.\n");
                    } else {
                        for (final java.util.Map<String, String> r : rules) {
                            // Writes one line per rule as "comment | chain | action"; a rule
                            // without a comment shows "?", and a missing chain or action shows as
                            // empty.
                            sb.append(r.getOrDefault("comment", "?")).append("  |  ")
                                    .append(r.getOrDefault("chain", "")).append("  |  ")
                                    .append(r.getOrDefault("action", "")).append("\n");
                        }
                    }
                    // `setText` replaces the whole log, so earlier action results are lost from
                    // view.
                    SwingUtilities.invokeLater(() -> this.logArea.setText(sb.toString()));
                } catch (Exception ex) {
                    SwingUtilities.invokeLater(() -> SwingHelper.showMessage(this, "Error al leer reglas: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                }
            }).start());

            btnBlacklist.addActionListener(e2 -> new Thread(() -> {
                try {
                    // Fetched off the EDT; the empty check, the listing and the confirm prompt all
                    // run later on the EDT.
                    final java.util.List<java.util.Map<String, String>> groups = this.router.getBlacklist();
                    SwingUtilities.invokeLater(() -> {
                        if (groups.isEmpty()) {
                            SwingHelper.showMessage(this, "No hay ninguna IP bloqueada en la lista negra actualmente.", "Lista Negra Vacía", JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            final StringBuilder sb = new StringBuilder();
                            sb.append("IPs Bloqueadas en Lista Negra (black_list):\n\n");
                            for (final java.util.Map<String, String> g : groups) {
                                // `g.get` is used for address and id, so a missing key is appended
                                // as the text "null".
                                sb.append("• IP: ").append(g.get("address"))
                                        .append(" | ID: ").append(g.get(".id"))
                                        .append(" | Tiempo Restante: ").append(g.getOrDefault("dynamic", "false").equals("true") ? g.getOrDefault("creation-time", "1d") : "Permanente").append("\n");
                            }

                            // A modal confirm shown from inside the `invokeLater` task, so the EDT
                            // waits here until the user answers.
                            final int choice = JOptionPane.showConfirmDialog(this.dialog, sb.toString() + "\n¿Deseas desbloquear a todas las IPs de la lista negra ahora?", "Desbloquear IPs", JOptionPane.YES_NO_OPTION);
                            if (choice == JOptionPane.YES_OPTION) {
                                // This code runs on the EDT, so the unblock call gets its own
                                // thread to keep the router request off the UI thread.
                                new Thread(() -> {
                                    try {
                                        this.router.unblockBlacklist();
                                        SwingUtilities.invokeLater(() -> SwingHelper.showMessage(this, "Todas las IPs han sido desbloqueadas con éxito.", "MikroTik", JOptionPane.INFORMATION_MESSAGE));
                                    } catch (Exception ex) {
                                        SwingUtilities.invokeLater(() -> SwingHelper.showMessage(this, "Error al desbloquear: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                                    }
                                }).start();
                            }
                        }
                    });
                } catch (Exception ex) {
                    SwingUtilities.invokeLater(() -> SwingHelper.showMessage(this, "Error al consultar la lista negra: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
                }
            }).start());
        }

        // Built separately from `contentPanel` so the dialog is created once. The parent is a
        // `Frame` only when the owner's window is one; otherwise it is null (ownerless).
        if (this.dialog == null) {
            final Window parent = SwingUtilities.getWindowAncestor(owner);
            this.dialog = new JDialog(parent instanceof Frame ? (Frame) parent : null, "Seguridad Hotspot", true);
            this.dialog.setSize(900, 620);
            this.dialog.setMinimumSize(new Dimension(640, 400));
            this.dialog.setLocationRelativeTo(owner);
            this.dialog.setLayout(new BorderLayout(8, 8));
            // The empty border pads the content 12 px from the dialog edges; the footer is added
            // below it in SOUTH.
            this.contentPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            this.dialog.add(this.contentPanel, BorderLayout.CENTER);

            final IconButton btnClose = new IconButton("Cerrar", "/i/cancel_red_25x25.png", 12);
            SwingHelper.styleButton(btnClose);
            // Hides rather than disposes, so the next `openDialog` shows the same dialog with its
            // log intact.
            btnClose.addActionListener(e -> this.dialog.setVisible(false));
            final JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
            footer.add(btnClose);
            this.dialog.add(footer, BorderLayout.SOUTH);
        }

        // The dialog is modal, so this call does not return until the user hides the dialog.
        this.dialog.setVisible(true);
    }

    /**
     * Asks whether to apply or revert a reversible kit. `aplicarMsg` and `quitarMsg` become the
     * success text for the chosen direction.
     */
    private void confirmKit(final String kitId,
                              final String label,
                              final String title,
                              final String aplicarMsg,
                              final String quitarMsg) {
        // The order matters because `showOptionDialog` returns the index: 0 Aplicar, 1 Quitar, 2
        // Cancelar, and -1 when the window is closed.
        final Object[] opts = {"Aplicar", "Quitar", "Cancelar"};
        final int choice = JOptionPane.showOptionDialog(
                this.dialog,
                "¿Aplicar o quitar «" + title + "» en el Groove?",
                title,
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                opts,
                opts[0]);
        // Only 0 and 1 act; Cancelar and closing do nothing. Example: choosing Quitar on "ipv6"
        // calls `runKit` with "ipv6-off" and the label "Revertir Apagar IPv6: ".
        if (choice == 0) {
            this.runKit(kitId, label, true, title, aplicarMsg);
        } else if (choice == 1) {
            // El sufijo "-off" revierte el kit.
            this.runKit(kitId + "-off", "Revertir " + label, true, title, quitarMsg);
        }
    }

    /**
     * Passes `id` to `router.deleteFirewallKit` on a new thread and reports the result on the EDT.
     * Callers give a label ending in ": " so the outcome word is appended directly.
     */
    private void runKit(final String id,
                          final String label,
                          final boolean showResultDialog,
                          final String title,
                          final String successMessage) {
        new Thread(() -> {
            try {
                // A false `isSuccess` is not an error: it logs "FALLÓ / EXISTE" and shows an info
                // popup, whereas an exception takes the catch branch below.
                final boolean ok = InternetFacade.isSuccess(this.router.deleteFirewallKit(id));
                SwingUtilities.invokeLater(() -> {
                    this.logArea.append(label + (ok ? "ÉXITO" : "FALLÓ / EXISTE") + "\n");
                    if (showResultDialog) {
                        SwingHelper.showMessage(this, ok
                                ? successMessage
                                : "El kit ya existía o se aplicó parcialmente.", title, JOptionPane.INFORMATION_MESSAGE);
                    }
                });
            } catch (Exception ex) {
                // Errors always get a popup, even when `showResultDialog` is false, plus a log
                // line tagged with the label.
                SwingUtilities.invokeLater(() -> {
                    this.logArea.append(label + "ERROR: " + ex.getMessage() + "\n");
                    SwingHelper.showMessage(this, "Error aplicando kit: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                });
            }
        }).start();
    }
}
