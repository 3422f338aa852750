/*
 * A modal Swing dialog that turns a serial scale on or off, picks its port and protocol, shows
 * live readings, and saves the choice through AppUtils. The constructor builds the UI and fills it
 * from AppUtils.getScaleSettings(). It then starts a reading session and shows itself. A session
 * is a SerialScale opened at 9600 baud, a listener that pushes each reading into the weight label,
 * and a daemon thread that sends a request every 400 ms and reports when replies stop.
 * stopReading() ends the session before any restart, on Close, on Save and when the window closes,
 * so old threads and listeners do not keep running against a port that is being replaced.
 */
package vista.mi_negocio.configuracion;

import api.AppStrings;
import api.AppUtils;
import api.SerialScale;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import telrotia.IconButton;

/**
 * Panel sencillo para configurar el puerto serial de la báscula.
 *
 * <p>Permite:
 * <ul>
 *   <li>Seleccionar el puerto COM/USB conectado a la báscula</li>
 *   <li>Detectar automáticamente el puerto donde está la báscula</li>
 *   <li>Leer en vivo el peso que emite la báscula</li>
 * </ul>
 *
 * <p>Las variables se guardan mediante {@link AppUtils}:
 * <ul>
 *   <li><b>SERIAL_PORT</b> → puerto elegido (COM3, /dev/ttyUSB0, ...)</li>
 *   <li><b>BAUD_RATE</b> → 9600</li>
 *   <li><b>DATABIT</b> → 8</li>
 *   <li><b>SECUENCIA</b> → "P"</li>
 *   <li><b>NAME</b>   → etiqueta del modelo</li>
 *   <li><b>CONFIG</b> → "1" para báscula habilitada, "0" para deshabilitada</li>
 * </ul>
 *
 * @see SerialScale
 */
public final class BasculaConfigDialog extends JDialog implements ActionListener {

    // ── Componentes ──────────────────────────────────────────────────────────
    private JCheckBox   scaleEnabledBox;
    /**
     * The port combo holds system port names, or a single placeholder containing "SIN PUERTOS"
     * when nothing is found; several methods reject that placeholder by substring.
     */
    private JComboBox<String> portCombo, modelCombo;
    private IconButton  autoDetectButton, refreshButton;
    private JLabel      statusLabel, weightLabel;
    private IconButton  readButton, saveButton, cancelButton;

    // ── Estado de la báscula serial ─────────────────────────────────────────
    private volatile boolean polling = false;
    /**
     * The polling thread of the current session; stopReading() interrupts it and sets this to
     * null.
     */
    private Thread pollThread;
    /**
     * The scale of the last session; stopReading() closes it but keeps the reference, so
     * requestWeight() relies on isConnected() rather than on null.
     */
    private SerialScale serialPort;
    
    /** Última vez (ms) que se recibió un peso del puerto serie. */
    private long lastReadTime = 0L;

    /**
     * Uses no owner and the default title; the full constructor does the rest.
     */
    public BasculaConfigDialog() {
        this(null, "Configuraci\u00f3n de B\u00e1scula", true);
    }

    public BasculaConfigDialog(JFrame owner, String title, boolean modal) {
        // A null or empty title falls back to the same default title.
        super(owner, (title == null || title.isEmpty()) ? "Configuraci\u00f3n de B\u00e1scula" : title, true);
        this.setLayout(new BorderLayout());
        this.setIconImage(AppUtils.loadImage("icon.png"));
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setResizable(false);

        Font bold   = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13);

        // ── A. Checkbox de habilitación ────────────────────────────────────
        scaleEnabledBox = new JCheckBox("Habilitar b\u00e1scula para venta a granel (por peso)");
        scaleEnabledBox.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 15));
        scaleEnabledBox.setOpaque(false);
        // Toggling the checkbox enables or disables the editing controls and starts or stops the
        // live session, so the preview always follows the checkbox.
        scaleEnabledBox.addActionListener(e -> {
            setControlsEnabled();
            if (scaleEnabledBox.isSelected()) {
                startReading();
            } else {
                stopReading();
                showStatus(false, "B\u00c1SCULA DESACTIVADA");
            }
        });

        // ── B. Combo de puertos ────────────────────────────────────────────
        portCombo = new JComboBox<>();
        portCombo.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14));
        portCombo.setPreferredSize(new Dimension(240, 34));
        // Restarts only while a session is active; while the constructor fills the combo, polling
        // is still false, so no port is opened before startReading() is called explicitly.
        portCombo.addActionListener(e -> {
            if (polling) restartReading();
        });

        autoDetectButton = new IconButton("AUTO-DETECTAR", "/i/magic_25x25.png", 12);
        autoDetectButton.setToolTipText("Detecta autom\u00e1ticamente el puerto donde est\u00e1 conectada la b\u00e1scula");
        autoDetectButton.addActionListener(this);

        refreshButton = new IconButton("REFRESCAR", "/i/search_25x25.png", 12);
        refreshButton.setToolTipText("Actualiza la lista de puertos serie disponibles");
        refreshButton.addActionListener(this);

        // ── C. Combo de modelo / protocolo ──────────────────────────────────
        modelCombo = new JComboBox<>();
        modelCombo.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));
        modelCombo.setPreferredSize(new Dimension(320, 34));
        // Item order is meaningful: requestWeight() sends "P\r" for index 0 and a bare "P" for
        // every other index. Save stores the item's full text as NAME, which is matched back by
        // substring on the next load.
        modelCombo.addItem("Torrey / Rhino / CAS (Est\u00e1ndar - Comando P)");
        modelCombo.addItem("Noval (Transmisi\u00f3n continua 000.000)");
        modelCombo.addItem("Gen\u00e9rica / Streaming continuo");

        // ── D. Indicador de estado ────────────────────────────────────────
        statusLabel = new JLabel("\u25cf BUSCANDO CONEXI\u00d3N...", SwingConstants.CENTER);
        statusLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12));
        statusLabel.setOpaque(true);
        statusLabel.setBackground(new Color(240, 243, 246));
        statusLabel.setForeground(new Color(100, 115, 130));
        statusLabel.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));

        // ── E. Display grande de peso ────────────────────────────────────
        weightLabel = new JLabel("0.000 kg", SwingConstants.CENTER);
        weightLabel.setFont(new Font("Monospaced", Font.BOLD, 42));
        weightLabel.setForeground(new Color(0, 230, 118));
        weightLabel.setBackground(new Color(15, 23, 42));
        weightLabel.setOpaque(true);
        weightLabel.setPreferredSize(new Dimension(360, 75));
        weightLabel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(30, 41, 59), 2, true),
            BorderFactory.createEmptyBorder(8, 16, 8, 16)));

        readButton = new IconButton("LEER AHORA", "/i/bascula_25x25.png", 12);
        // Sends one request immediately; the reply comes back through the serial listener like any
        // polled reading.
        readButton.addActionListener(e -> requestWeight());

        cancelButton = new IconButton(AppStrings.CLOSE_LABEL, "/i/cancel_red_25x25.png", 14);
        cancelButton.addActionListener(this);

        saveButton = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_25x25.png", 14);
        saveButton.addActionListener(this);

        // ════════════════════════════════════════════════════════════════════
        // LAYOUT
        // ════════════════════════════════════════════════════════════════════

        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBackground(Color.WHITE);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(220, 225, 230)),
                BorderFactory.createEmptyBorder(12, 18, 12, 18)));
        JLabel htitle = new JLabel("\u2696\ufe0f Configuraci\u00f3n de B\u00e1scula");
        htitle.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 19));
        htitle.setForeground(new Color(25, 35, 55));
        JLabel subtitle = new JLabel("Conecta tu b\u00e1scula para capturar el peso en kilos autom\u00e1ticamente al vender.");
        subtitle.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 12));
        subtitle.setForeground(new Color(110, 120, 135));
        header.add(htitle);
        header.add(Box.createVerticalStrut(3));
        header.add(subtitle);
        this.add(header, BorderLayout.NORTH);

        JPanel center = new JPanel();
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));

        // Sección A: Puerto y Modelo
        JPanel secA = createSection("PUERTO Y MODELO");
        JPanel secAContent = new JPanel();
        secAContent.setLayout(new BoxLayout(secAContent, BoxLayout.Y_AXIS));
        secAContent.setOpaque(false);
        secAContent.add(scaleEnabledBox);
        secAContent.add(Box.createVerticalStrut(10));

        JLabel portLabel = new JLabel("Puerto Serial / USB:");
        portLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12));
        secAContent.add(portLabel);
        secAContent.add(Box.createVerticalStrut(4));

        JPanel portRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        portRow.setOpaque(false);
        portRow.add(portCombo);
        portRow.add(autoDetectButton);
        portRow.add(refreshButton);
        secAContent.add(portRow);

        secAContent.add(Box.createVerticalStrut(10));
        JLabel modelLabel = new JLabel("Modelo o Protocolo:");
        modelLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12));
        secAContent.add(modelLabel);
        secAContent.add(Box.createVerticalStrut(4));
        secAContent.add(modelCombo);

        secA.add(secAContent, BorderLayout.CENTER);
        center.add(secA);
        center.add(Box.createVerticalStrut(12));

        // Sección B: Prueba en vivo
        JPanel secB = createSection("PRUEBA EN VIVO");
        JPanel secBContent = new JPanel();
        secBContent.setLayout(new BoxLayout(secBContent, BoxLayout.Y_AXIS));
        secBContent.setOpaque(false);

        JPanel statusRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        statusRow.setOpaque(false);
        statusRow.add(statusLabel);
        secBContent.add(statusRow);
        secBContent.add(Box.createVerticalStrut(8));

        JPanel weightRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        weightRow.setOpaque(false);
        weightRow.add(weightLabel);
        secBContent.add(weightRow);
        secBContent.add(Box.createVerticalStrut(6));

        JPanel readRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        readRow.setOpaque(false);
        JLabel hint = new JLabel("Coloca un producto sobre el plato para verificar la lectura.");
        hint.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 11));
        hint.setForeground(new Color(110, 120, 135));
        readRow.add(hint);
        readRow.add(readButton);
        secBContent.add(readRow);

        secB.add(secBContent, BorderLayout.CENTER);
        center.add(secB);

        this.add(center, BorderLayout.CENTER);

        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 10));
        south.setBackground(new Color(245, 247, 250));
        south.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(220, 225, 230)));
        south.add(cancelButton);
        south.add(saveButton);
        this.add(south, BorderLayout.SOUTH);

        // ── Cargar estado previo ──────────────────────────────────────────
        Properties prefs = AppUtils.getScaleSettings();
        // Only the exact string "1" counts as enabled; a missing or different CONFIG value leaves
        // the scale off.
        boolean enabled = "1".equals(prefs.getProperty("CONFIG", "0"));
        // setSelected does not fire the checkbox's ActionListener, so no session starts here; the
        // explicit startReading() before setVisible does that.
        scaleEnabledBox.setSelected(enabled);

        // A saved port that is no longer detected is still added and selected, so the stored
        // configuration is shown instead of silently replaced.
        refreshPorts(prefs.getProperty("SERIAL_PORT", ""));

        String modelName = prefs.getProperty("NAME", "");
        if (modelName != null && !modelName.isEmpty()) {
            for (int i = 0; i < modelCombo.getItemCount(); i++) {
                // Case-insensitive substring match, first hit wins; for example, a saved NAME
                // equal to the second item's full text selects index 1, and no match keeps index
                // 0.
                if (modelCombo.getItemAt(i).toUpperCase().contains(modelName.toUpperCase())) {
                    modelCombo.setSelectedIndex(i);
                    break;
                }
            }
        }

        setControlsEnabled();

        // Detener lectura al cerrar
        this.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { stopReading(); }
            @Override public void windowClosed(WindowEvent e)  { stopReading(); }
        });

        this.pack();
        this.setLocationRelativeTo(this.getOwner());
        // The session must start before setVisible: the dialog is modal, so setVisible blocks
        // until it closes, and anything placed after it would run only then.
        startReading();
        this.setVisible(true);
    }

    // ────────────────────────────────────────────────────────────────────────
    // HELPERS
    // ────────────────────────────────────────────────────────────────────────

    private static JPanel createSection(String title) {
        // Returns a white bordered panel with the title at NORTH; callers put their content at
        // CENTER.
        JPanel p = new JPanel(new BorderLayout(6, 6));
        p.setBackground(Color.WHITE);
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(215, 222, 230), 1, true),
                BorderFactory.createEmptyBorder(10, 14, 10, 14)));
        JLabel lbl = new JLabel(title);
        lbl.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12));
        lbl.setForeground(new Color(60, 80, 110));
        p.add(lbl, BorderLayout.NORTH);
        return p;
    }

    /**
     * Rebuilds the list from jSerialComm's system port names, such as COM3 or ttyUSB0. Any
     * Throwable, including a failure to load the native library, leaves the list empty instead of
     * breaking the dialog.
     */
    private void refreshPorts(String preselected) {
        portCombo.removeAllItems();
        try {
            SerialPort[] p = SerialPort.getCommPorts();
            if (p != null && p.length > 0) {
                for (SerialPort port : p) {
                    portCombo.addItem(port.getSystemPortName());
                }
            }
        } catch (Throwable ex) {
            // jSerialComm no disponible
        }

        // The preselected name is matched case-insensitively. For example, if the saved port is
        // COM5 and only COM3 is detected, the list becomes COM3, COM5 with COM5 selected.
        if (preselected != null && !preselected.trim().isEmpty()) {
            boolean found = false;
            for (int i = 0; i < portCombo.getItemCount(); i++) {
                if (preselected.equalsIgnoreCase(portCombo.getItemAt(i))) {
                    portCombo.setSelectedIndex(i);
                    found = true;
                    break;
                }
            }
            if (!found) {
                portCombo.addItem(preselected);
                portCombo.setSelectedItem(preselected);
            }
        } else if (portCombo.getItemCount() == 0) {
            // The placeholder appears only when nothing was detected and nothing was preselected,
            // so getSelectedPort() never returns it alongside a real port.
            portCombo.addItem("SIN PUERTOS DETECTADOS");
        }
    }

    /**
     * Driven only by the checkbox; Save and Close stay enabled so a disabled configuration can
     * still be saved.
     */
    private void setControlsEnabled() {
        boolean en = scaleEnabledBox.isSelected();
        portCombo.setEnabled(en);
        autoDetectButton.setEnabled(en);
        refreshButton.setEnabled(en);
        modelCombo.setEnabled(en);
        readButton.setEnabled(en);
        weightLabel.setEnabled(en);
    }

    /**
     * Updates are posted to the event thread, because this is called from the polling thread and
     * from the serial listener as well as from Swing handlers.
     */
    private void showStatus(boolean ok, String msg) {
        SwingUtilities.invokeLater(() -> {
            if (ok) {
                statusLabel.setText("\u25cf " + msg);
                statusLabel.setBackground(new Color(220, 252, 231));
                statusLabel.setForeground(new Color(22, 101, 52));
            } else {
                statusLabel.setText("\u25cf " + msg);
                statusLabel.setBackground(new Color(254, 226, 226));
                statusLabel.setForeground(new Color(153, 27, 27));
            }
        });
    }

    // ────────────────────────────────────────────────────────────────────────
    // LECTURA EN VIVO (polling cada 400ms)
    // ────────────────────────────────────────────────────────────────────────

    // Polling periódico para obtener la lectura (solicitando peso con el caracter "P" periódicamente)
    private synchronized void startReading() {
        // Returns before touching any port when the scale is disabled or no usable port is
        // selected; the status label then shows which case applied.
        if (!scaleEnabledBox.isSelected()) {
            showStatus(false, "B\u00c1SCULA DESACTIVADA");
            return;
        }
        String port = getSelectedPort();
        if (port.isEmpty() || port.contains("SIN PUERTOS")) {
            showStatus(false, "SIN PUERTO V\u00c1LIDO");
            return;
        }
        // Ends the previous session first, so its thread and listener do not keep running against
        // a port that is about to be replaced.
        stopReading();
        
        // Uses 9600 baud, the same fixed rate that Save writes as BAUD_RATE.
        serialPort = SerialScale.getInstance(port, 9600, null);
        // Each reading refreshes lastReadTime, which the polling thread compares against. A blank
        // reading shows 0.000 kg rather than an empty label.
        serialPort.setListener(w -> {
            lastReadTime = System.currentTimeMillis();
            SwingUtilities.invokeLater(() -> {
                if (w != null && !w.trim().isEmpty()) {
                    weightLabel.setText(w.trim() + " kg");
                } else {
                    weightLabel.setText("0.000 kg");
                }
            });
            showStatus(true, "B\u00c1SCULA CONECTADA (" + port + ")");
        });
        
        // A failed open is only reported; polling still starts, but requestWeight() writes nothing
        // while the port is not connected, so the status soon switches to the no-response message.
        if (serialPort.open()) {
            showStatus(true, "PUERTO " + port + " ABIERTO");
        } else {
            showStatus(false, "NO SE PUDO ABRIR PUERTO " + port);
        }
        
        polling = true;
        // Each cycle sends a request, sleeps 400 ms, then checks how long the scale has been
        // silent.
        pollThread = new Thread(() -> {
            while (polling) {
                try {
                    requestWeight();
                    Thread.sleep(400);
                    
                    // Verificar si hay conexión activa consultando la última lectura
                    long now = System.currentTimeMillis();
                    // Example: the last reading at 10,000 ms and a check at 13,600 ms gives 3,600
                    // > 3,500, so a warning is shown. Because lastReadTime starts at 0, the first
                    // check of the first session warns until a reply arrives. The branch separates
                    // an open but silent port from a closed one.
                    if (now - lastReadTime > 3500) {
                        // ¿El puerto sigue conectado?
                        if (serialPort != null && serialPort.isConnected()) {
                            showStatus(false, "ESPERANDO RESPUESTA DE BÁSCULA (" + port + ")");
                        } else {
                            showStatus(false, "BÁSCULA NO RESPONDE (" + port + ")");
                        }
                    }
                } catch (InterruptedException e) {
                    // The interrupt from stopReading() wakes the sleep, or makes the next sleep
                    // throw at once, and the loop ends.
                    break;
                }
            }
        }, "test-bascula-dialog");
        // As a daemon, the polling thread does not keep the JVM alive if the dialog is never
        // closed properly.
        pollThread.setDaemon(true);
        pollThread.start();
    }

    /** Detiene el polling y cierra el puerto serial de prueba. */
    private synchronized void stopReading() {
        // The flag is cleared before the interrupt, so the thread stops even if the interrupt
        // lands outside sleep. The listener is removed before closing, so late readings no longer
        // touch the labels.
        polling = false;
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
        if (serialPort != null) {
            serialPort.setListener(null);
            serialPort.close();
        }
    }

    /**
     * stopReading() is called here explicitly because startReading() may return early for a
     * disabled scale or a missing port before reaching its own stop.
     */
    private void restartReading() {
        stopReading();
        startReading();
    }

    /**
     * Runs on both the polling thread and the event thread (the read button), and does nothing
     * while the port is not connected. The terminator depends on the model index: 0 gets "P\r" and
     * the others get "P".
     */
    private void requestWeight() {
        if (serialPort == null || !serialPort.isConnected()) return;
        int idx = modelCombo.getSelectedIndex();
        if (idx == 0) {
            serialPort.write("P\r");
        } else {
            serialPort.write("P");
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // UTILIDADES
    // ────────────────────────────────────────────────────────────────────────

    private String getSelectedPort() {
        // Returns "" when nothing is selected, otherwise the trimmed item text, which may be the
        // placeholder.
        if (portCombo.getSelectedItem() == null) return "";
        return portCombo.getSelectedItem().toString().trim();
    }

    // ────────────────────────────────────────────────────────────────────────
    // ACCIONES DE BOTONES
    // ────────────────────────────────────────────────────────────────────────

    @Override
    public void actionPerformed(ActionEvent e) {
        // Stops the session before disposing, so the port is released even though windowClosed
        // will also stop it.
        if (e.getSource() == cancelButton) {
            stopReading();
            this.dispose();
            return;
        }

        if (e.getSource() == saveButton) {
            boolean enabled = scaleEnabledBox.isSelected();
            String port = getSelectedPort();

            // A port is required only when the scale is enabled; a disabled configuration can be
            // saved with no port at all.
            if (enabled && (port.isEmpty() || port.contains("SIN PUERTOS"))) {
                AppUtils.showWarning("B\u00c1SCULA",
                        "Seleccione un puerto v\u00e1lido o desactive la b\u00e1scula.", 4);
                return;
            }

            // The test session is closed before saving, which frees the port for the rest of the
            // application.
            stopReading();

            AppUtils.setScaleSetting("CONFIG", enabled ? "1" : "0");
            // SERIAL_PORT is overwritten only with a real port name, so saving without one keeps
            // the previously stored port.
            if (!port.isEmpty() && !port.contains("SIN PUERTOS")) {
                AppUtils.setScaleSetting("SERIAL_PORT", port);
            }
            // Baud rate, data bits and request sequence are always saved as fixed values, whatever
            // model is chosen.
            AppUtils.setScaleSetting("BAUD_RATE", "9600");
            AppUtils.setScaleSetting("DATABIT", "8");
            AppUtils.setScaleSetting("SECUENCIA", "P");

            // Stores the full item text, or a fallback if nothing is selected; on the next load it
            // is matched back by substring.
            String model = modelCombo.getSelectedItem() != null
                    ? modelCombo.getSelectedItem().toString() : "Torrey / Rhino";
            AppUtils.setScaleSetting("NAME", model);

            AppUtils.showInfo("B\u00c1SCULA", "Configuraci\u00f3n de b\u00e1scula guardada correctamente.", 3);
            this.dispose();
            return;
        }

        if (e.getSource() == autoDetectButton) {
            String found = SerialScale.detectPort();
            // When detection finds nothing, the current list and session are left untouched.
            if (found == null || found.isEmpty()) {
                AppUtils.showWarning("B\u00c1SCULA",
                        "No se detectaron puertos serie conectados. Verifique el cable USB.", 4);
                return;
            }
            // Selects the detected port, adding it to the list if enumeration did not report it.
            refreshPorts(found);
            AppUtils.showInfo("B\u00c1SCULA DETECTADA",
                    "Se detect\u00f3 el puerto: " + found, 3);
            restartReading();
            return;
        }

        if (e.getSource() == refreshButton) {
            // Passes the current selection back in, so a refresh keeps the chosen port selected,
            // even one that is no longer detected.
            refreshPorts(getSelectedPort());
            restartReading();
        }
    }
}
