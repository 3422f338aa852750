/*
 * Shows a modal dialog for bulk database maintenance, with one checkbox per entry of fixOptions
 * and three buttons: apply the checked corrections, view a code-protected schema status report,
 * and request a database reset. All three buttons share the single actionPerformed handler, which
 * tells them apart by event source. Each correction, and the reset, is handed to
 * DataCorrections.correct with its action key. The result of
 * CatalogoClient.isCajaAdicionalActiva() only changes the titles and messages so they refer to the
 * server; the calls made are the same either way.
 */
package vista.mi_negocio.configuracion;

import api.AppUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telrotia.ConfirmDialog;
import telrotia.IconButton;
import telrotia.OptionDialog;
import conexion.SchemaUpdater;
import javalin.client.CatalogoClient;
import javalin.service.DataCorrections;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

/**
 * Panel masivo de correcciones e informes sobre la base de datos.
 *
 * <p>Cada opci&oacute;n llama {@code DataCorrections.correct(accion)}. Cuando la caja
 * adicional est&aacute; activa, los t&iacute;tulos y mensajes se refieren al servidor.</p>
 */
public final class JDialogFixes extends JDialog implements ActionListener {

    /**
     * Define cada correcci&oacute;n disponible: clave que se pasa a DataCorrections,
     * etiqueta para el checkbox y si &eacute;sta debe venir marcada por defecto.
     */
    private record FixOption(String accion, String label, boolean defaultSelected) {}

    // Correcciones de mantenimiento e integridad disponibles.
    private static final List<FixOption> fixOptions = List.of(
            new FixOption("descripciones", "Mayúsculas a productos, marcas y categorías", true),
            new FixOption("clientes-proveedores", "Mayúsculas a clientes y proveedores", true),
            new FixOption("categorias", "Depurar y fusionar categorías duplicadas", true),
            new FixOption("marcas", "Depurar y fusionar marcas duplicadas", true),
            new FixOption("codigos", "Limpiar comillas y espacios en códigos de barras", true),
            new FixOption("huerfanos", "Reparar productos sin marca o categoría", true),
            new FixOption("cantidades", "Corregir presentaciones con cantidad 0 (a 1)", true),
            new FixOption("existencias", "Reiniciar existencias negativas a 0", false),
            new FixOption("ganancias", "Corregir ganancias de ventas negativas", false),
            new FixOption("optimizar", "Compactar y optimizar base de datos (VACUUM)", true));

    /**
     * Mapa que relaciona la clave (acci&oacute;n) de cada correcci&oacute;n con su
     * checkbox en pantalla. Se conserva el orden de {@link #fixOptions}.
     */
    private final Map<String, JCheckBox> checkBoxes = new LinkedHashMap<>();

    // Referencias a los botones para poder habilitarlos/deshabilitarlos segun su funcion.
    private IconButton applyButton;
    private IconButton statusButton;
    private IconButton resetButton;

    /**
     * The modal argument is not read; the dialog is always created modal. Because setVisible(true)
     * is the last step, the constructor blocks until the user closes the dialog.
     */
    public JDialogFixes(JFrame parent, boolean modal) {
        // The server flag is read once here for the title. actionPerformed reads it again on each
        // click, so its messages can differ from the title if the flag changes while the dialog is
        // open.
        super(parent, CatalogoClient.isCajaAdicionalActiva() ? "CORRECCIONES MASIVAS DE BASE DE DATOS (SERVIDOR)"
                : "CORRECCIONES MASIVAS DE BASE DE DATOS", true);
        initComponent();
        setLocationRelativeTo(parent);
        setResizable(false);
        setVisible(true);
    }

    /**
     * Habilita {@code APLICAR CORRECCIONES} unicamente cuando hay al menos una
     * opcion marcada. Los botones de informe y de reinicio son independientes y
     * siempre quedan habilitados.
     */
    private void updateApplyEnabled() {
        // anyMatch returns false on an empty map, so with no checkboxes the apply button would
        // stay disabled.
        boolean anySelected = checkBoxes.values().stream().anyMatch(AbstractButton::isSelected);
        applyButton.setEnabled(anySelected);
    }

    private void initComponent() {
        Font checkFont = new Font("Arial", Font.BOLD, 13);
        // Builds the checkboxes in fixOptions order and keys them by action. The LinkedHashMap
        // keeps that order for the panel below, which lists one option per row.
        for (FixOption opt : fixOptions) {
            JCheckBox cb = new JCheckBox(opt.label(), opt.defaultSelected());
            cb.setFont(checkFont);
            checkBoxes.put(opt.accion(), cb);
        }

        applyButton = new IconButton("APLICAR CORRECCIONES", "/i/magic_25x25.png", "");
        statusButton = new IconButton("ESTADO DE LA BASE DE DATOS", "/i/info_25x25.png", "");
        resetButton = new IconButton("REINICIAR BASE DE DATOS", "/i/cancel_red_25x25.png", "");

        // Seccion de opciones con scroll.
        JPanel optionsPanel = new JPanel(new GridLayout(0, 1, 0, 6));
        optionsPanel.setBorder(BorderFactory.createEmptyBorder(12, 14, 10, 14));
        for (JCheckBox cb : checkBoxes.values()) {
            optionsPanel.add(cb);
        }
        JScrollPane scroll = new JScrollPane(optionsPanel);
        scroll.setBorder(null);
        // The JDialog content pane uses BorderLayout by default, which is why CENTER and SOUTH
        // placement works here.
        this.add(scroll, BorderLayout.CENTER);

        // Panel de botones: aplicar, informe y, tras un separador, reiniciar DB.
        JPanel buttonsPanel = new JPanel(new GridLayout(0, 1, 0, 8));
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(6, 14, 12, 14));
        buttonsPanel.add(applyButton);
        buttonsPanel.add(statusButton);
        buttonsPanel.add(new JSeparator());
        buttonsPanel.add(resetButton);
        this.add(buttonsPanel, BorderLayout.SOUTH);

        // Eventos
        for (JCheckBox cb : checkBoxes.values()) {
            // Every check or uncheck recomputes the apply button state, so it can never stay
            // enabled with nothing selected.
            cb.addItemListener(e -> updateApplyEnabled());
        }
        applyButton.addActionListener(this);
        statusButton.addActionListener(this);
        resetButton.addActionListener(this);
        // Called after the listeners are attached so the initial state matches the defaults. Eight
        // of the ten options start checked, so the button starts enabled.
        updateApplyEnabled();

        // The size is fixed and the dialog is not resizable; if options are added beyond what
        // fits, the scroll pane around the options panel takes the overflow.
        this.setSize(500, 520);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Read at click time and used only to choose titles and messages in the branches below.
        final boolean remoto = CatalogoClient.isCajaAdicionalActiva();
        // ACCION: boton de informe de estado de la base de datos (protegido por codigo).
        if (e.getSource() == statusButton) {
            // The constant is on the left, so a null result from the prompt (for example, when
            // cancelled) simply fails the comparison and shows the error instead of throwing.
            if (!"MC".equals(OptionDialog.promptInput(this, "CÓDIGO"))) {
                AppUtils.showError("Error", "verifique", 3);
                return;
            }
            // The report string is captured once; both the text area and the COPIAR button use
            // this same value.
            String status = SchemaUpdater.checkSchemaStatus();

            // Dialogo con area de texto scrollable para que el reporte no quede
            // cortado (en una sola fila) y el usuario pueda leerlo y copiarlo.
            JDialog dialog = new JDialog(this, "ESTADO DE LA BASE DE DATOS", true);
            dialog.setLayout(new BorderLayout(8, 8));

            // 18 rows by 56 columns sets the preferred size that pack() uses below. Long lines
            // wrap at word boundaries instead of widening the dialog.
            JTextArea reporte = new JTextArea(status, 18, 56);
            reporte.setEditable(false);
            reporte.setLineWrap(true);
            reporte.setWrapStyleWord(true);
            reporte.setFont(new Font("Monospaced", Font.PLAIN, 12));
            // Moves the caret to the start so the scroll pane opens at the top of the report
            // rather than at its end.
            reporte.setCaretPosition(0);
            dialog.add(new JScrollPane(reporte), BorderLayout.CENTER);

            IconButton copiar = new IconButton("COPIAR", "/i/copy_25x25.png", "");
            copiar.addActionListener(ev -> {
                // A null owner means no callback is needed when the clipboard contents are later
                // replaced.
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(status), null);
                AppUtils.showMessage("COPIADO", "REPORTE COPIADO AL PORTAPAPELES", 3);
            });
            IconButton cerrar = new IconButton("CERRAR", "/i/cancel_red_25x25.png", "");
            cerrar.addActionListener(ev -> dialog.dispose());

            JPanel boton = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 6));
            boton.add(copiar);
            boton.add(cerrar);
            dialog.add(boton, BorderLayout.SOUTH);

            dialog.pack();
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
            return;
        }

        // ACCION: reiniciar la base de datos (del servidor si la caja adicional esta activa).
        if (e.getSource() == resetButton) {
            String titulo = remoto ? "REINICIAR BASE DEL SERVIDOR" : "REINICIAR BASE DE DATOS";
            String mensaje = remoto
                    ? "¿REINICIAR LA BASE DEL SERVIDOR CON UNA BASE LIMPIA?\nSe respaldará al reiniciar el servidor."
                    : "¿ESTÁ SEGURO DE RESTABLECER LA BASE DE DATOS?\n\n"
                            + "• REQUIERE REINICIAR LA APLICACIÓN.\n"
                            + "• AL INICIAR, SE CREARÁ UN RESPALDO AUTOMÁTICO DE LA BASE ACTUAL.\n"
                            + "• SE CREARÁ UNA NUEVA BASE DE DATOS LIMPIA.";
            ConfirmDialog confirm = new ConfirmDialog(this, titulo, mensaje,
                    AppUtils.loadIcon("delete_50x50.png"));

            // Any result other than YES, including closing the confirm window, cancels the reset.
            if (confirm.getResult() != JOptionPane.YES_OPTION) {
                return;
            }

            try {
                // The reset goes through the same entry point as the corrections, using the key
                // "reiniciar". Its return value is ignored, and the messages tell the user a
                // restart is needed before it takes effect.
                DataCorrections.correct("reiniciar");
                if (remoto) {
                    AppUtils.showMessage("CORRECCIÓN EN EL SERVIDOR",
                            "REINICIE EL SERVIDOR PARA APLICAR EL CAMBIO.", 8);
                } else {
                    AppUtils.showMessage("BANDERA ACTIVADA",
                            "POR FAVOR REINICIE EL PROGRAMA PARA APLICAR LOS CAMBIOS.", 8);
                }
            } catch (Exception ex) {
                // Falls back to a fixed text when the exception carries no message, so the error
                // dialog is never blank.
                String msg = ex.getMessage() != null ? ex.getMessage() : "OCURRIÓ UN PROBLEMA AL REINICIAR";
                AppUtils.showError(remoto ? "ERROR DEL SERVIDOR" : "ERROR", msg, 5);
            }
            return;
        }

        // ACCION: aplicar las correcciones marcadas, una por una.
        if (e.getSource() == applyButton) {
            List<String> aplicadas = new ArrayList<>();
            // -1 means the stock correction did not run, which keeps it distinct from a run that
            // reset 0 rows (shown as "reiniciadas: 0").
            int negativasReiniciadas = -1;
            try {
                // Walks fixOptions rather than the map, so corrections run in the declared order,
                // for example optimizar (VACUUM) last after the data fixes.
                for (FixOption opt : fixOptions) {
                    JCheckBox cb = checkBoxes.get(opt.accion());
                    if (cb == null || !cb.isSelected()) {
                        continue;
                    }
                    // Runs synchronously on the event thread, so the dialog does not respond until
                    // each call returns. An exception stops the loop: corrections already run are
                    // not undone, and no summary is shown.
                    int resultado = DataCorrections.correct(opt.accion());
                    if ("existencias".equals(opt.accion())) {
                        negativasReiniciadas = resultado;
                    }
                    aplicadas.add(opt.label());
                }

                // With nothing selected the button is disabled, but this check also prevents an
                // empty summary.
                if (!aplicadas.isEmpty()) {
                    String resumen = aplicadas.size() + " corrección(es) aplicada(s).";
                    // Example: three corrections including existencias, where that call returns 4,
                    // gives "3 corrección(es) aplicada(s). Existencias negativas reiniciadas: 4."
                    if (negativasReiniciadas >= 0) {
                        resumen += " Existencias negativas reiniciadas: " + negativasReiniciadas + ".";
                    }
                    AppUtils.showMessage(remoto ? "CORRECCIONES EN EL SERVIDOR" : "CORRECCIONES APLICADAS", resumen, 6);
                }
            } catch (Exception ex) {
                String msg = ex.getMessage() != null ? ex.getMessage() : "OCURRIÓ UN PROBLEMA AL APLICAR LA CORRECCIÓN";
                AppUtils.showError(remoto ? "ERROR DEL SERVIDOR" : "ERROR", msg, 5);
            }
        }
    }
}
