/*
 * Edits card-terminal commission settings held in the commission properties and, when the terminal
 * type is MERCADO PAGO, manages the link to a Mercado Pago Point device. The constructor loads
 * stored values, builds the layout, starts an event listener thread and calls refreshMpStatus.
 * That method queries the connection on a SwingWorker and, for a linked account, chains into
 * loadTerminals to fill the terminal combo. Linking and unlinking go to AuthorizeWorker and
 * UnlinkWorker, which use the package-private linkButton, pointAutoSendCheckBox and terminalId.
 * Saving stores the local settings first and then, for Mercado Pago, assigns the selected terminal
 * on the server.
 */
package vista.mi_negocio.configuracion;

import api.AppStrings;
import api.AppUtils;
import api.FormBuilder;
import api.licences_ml.ApiV3Client;
import api.licences_ml.MercadoPagoService;
import api.licences_ml.MercadoPagoService.PosTerminal;
import api.licences_ml.ProductKeyReader;

import telrotia.GenericComboBox;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.NumericTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

public final class PaymentTerminalDialog extends JDialog implements ActionListener
{
    /**
     * Terminal type: the text MERCADO PAGO switches the Point section on, and the selected text is
     * stored under TERMINAL.
     */
    private GenericComboBox terminalCombo;
    private NumericTextField commissionField;
    private NumericTextField ivaField;
    private IconButton saveButton;
    private IconButton buyTerminalButton;

    private JCheckBox commissionCheckBox ;
    private JCheckBox roundCheckBox ;

    /**
     * Package-private so UnlinkWorker can clear it after a successful unlink.
     */
    JCheckBox pointAutoSendCheckBox;
    private JPanel topPanel;
    private JPanel centerPanel;
    private IconLabel statusLabel;
    /**
     * Package-private so AuthorizeWorker can re-enable it when its request finishes.
     */
    JButton linkButton;
    private JButton unlinkButton;
    private JButton searchTerminalsButton;
    /**
     * Holds the PosTerminal entries from loadTerminals, and its selected item decides which
     * terminal save assigns.
     */
    private JComboBox<PosTerminal> terminalIdCombo;
    /** Hilo de escucha de eventos (mp_oauth_connected). Se interrumpe al cerrar el diálogo. */
    private Thread pollingThread;
    /**
     * Terminal id in use: read from TERMINAL_ID, replaced in refreshMpStatus by the server's id
     * when that is non-empty, set after a successful assignment on save and cleared by
     * UnlinkWorker. loadTerminals uses it to choose the combo selection.
     */
    String terminalId;

    public PaymentTerminalDialog(final JFrame parent, String title, final boolean modal)
    {
        // The title must be non-null, and an empty title selects the default heading.
        super (parent, title.isEmpty()? "CONFIGURACIÓN DE TERMINAL BANCARIA" : title, true);
        super.setIconImage(AppUtils.loadImage("icon.png"));
        final Properties terminal = AppUtils.getCommissionConfig();

        commissionField = new NumericTextField(6, "");
        // Missing commission values default to 0.0.
        commissionField.setText(terminal.getProperty("COMISION_TRANSACCION", "0.0"));

        ivaField = new NumericTextField(6, "");
        ivaField.setText(terminal.getProperty("IVA_COMISION_TRANSACCION", "0.0"));

        terminalCombo = new GenericComboBox();
        terminalCombo.addItem("MERCADO PAGO");
        terminalCombo.addItem("CLIP");
        terminalCombo.addItem("ACEPTA PAGO");
        terminalCombo.addItem("OTROS");
        // Selected before the combo gets its action listener, so restoring the stored value does
        // not trigger updateMpPanelVisibility early.
        terminalCombo.setSelectedItem(terminal.getProperty("TERMINAL", "MERCADO PAGO"));

        saveButton = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_35x35.png", "");
        buyTerminalButton = new IconButton("COMPRAR TERMINAL", "/i/pointBlue_35x35.png", "");

        commissionCheckBox = new JCheckBox(AppStrings.ENABLE_LABEL + " COMISIÓN");
        roundCheckBox = new JCheckBox("REDONDEAR RESULTADO");
        // Checkboxes default to unticked when their keys are missing.
        commissionCheckBox.setSelected(Boolean.parseBoolean(terminal.getProperty("ACTIVAR", "false")));
        roundCheckBox.setSelected(Boolean.parseBoolean(terminal.getProperty("REDONDEAR", "false")));

        terminalId = terminal.getProperty("TERMINAL_ID", "").trim();
        // When MP_POINT_INTEGRADO is absent, the default follows TERMINAL_ID: any non-blank stored
        // id makes it true, and a blank one makes it false.
        final boolean mpPointConfigured = Boolean.parseBoolean(terminal.getProperty("MP_POINT_INTEGRADO",
                terminalId.isEmpty() ? "false" : "true"));
        pointAutoSendCheckBox = new JCheckBox("ENVIAR COBRO AUTOMÁTICO A LA TERMINAL FÍSICA AL VENDER");
        pointAutoSendCheckBox.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12));
        pointAutoSendCheckBox.setSelected(mpPointConfigured);

        statusLabel = new IconLabel("Consultando estado de Mercado Pago...");
        statusLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12));

        linkButton = new JButton("Vincular Cuenta Mercado Pago");
        linkButton.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12));
        linkButton.setBackground(new Color(0, 158, 227));
        linkButton.setForeground(Color.WHITE);
        linkButton.setFocusPainted(false);

        unlinkButton = new JButton("Desvincular");
        unlinkButton.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 11));
        // Hidden until refreshMpStatus confirms a linked account.
        unlinkButton.setVisible(false);

        terminalIdCombo = new JComboBox<>();
        // The combo and the search button start disabled and are enabled only once the OAuth link
        // is confirmed.
        terminalIdCombo.setEnabled(false);

        searchTerminalsButton = new JButton("Buscar Terminales");
        searchTerminalsButton.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 12));
        searchTerminalsButton.setEnabled(false);

        topPanel = new JPanel();
        FormBuilder.forPanel(topPanel)
            .addCustomField("TERMINAL : ", terminalCombo, FormBuilder::fillWidth).newLine()
            .addField("COMISIÓN (%) : ", commissionField)
            .addField("IVA (%) : ", ivaField).newLine()
            .addCustomField("", commissionCheckBox, FormBuilder::fillWidth).newLine()
            .addCustomField("", roundCheckBox, FormBuilder::fillWidth);

        // Sección Mercado Pago Point
        JPanel mpPanel = new JPanel(new GridBagLayout());
        mpPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(new Color(0, 158, 227), 1), "CONEXIÓN CON TERMINAL FÍSICA MERCADO PAGO POINT",
            TitledBorder.LEFT, TitledBorder.TOP,
            new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12), new Color(0, 120, 180)));

        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(5, 8, 5, 8);
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;

        // Fila 0: estado + botones vincular/desvincular
        JPanel linkRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        linkRow.add(statusLabel);
        linkRow.add(linkButton);
        linkRow.add(unlinkButton);
        gc.gridx = 0; gc.gridy = 0; gc.gridwidth = 2;
        mpPanel.add(linkRow, gc);

        // Fila 1: terminal activa en esta caja
        JPanel terminalRow = new JPanel(new BorderLayout(8, 0));
        terminalRow.add(new IconLabel("Terminal de esta caja : "), BorderLayout.WEST);
        terminalRow.add(terminalIdCombo, BorderLayout.CENTER);
        terminalRow.add(searchTerminalsButton, BorderLayout.EAST);
        gc.gridx = 0; gc.gridy = 1; gc.gridwidth = 2;
        mpPanel.add(terminalRow, gc);

        // Fila 2: enviar cobro automático a la terminal seleccionada al vender
        gc.gridx = 0; gc.gridy = 2; gc.gridwidth = 2;
        mpPanel.add(pointAutoSendCheckBox, gc);

        // centerPanel must be set before updateMpPanelVisibility runs below, because that method's
        // null check would otherwise skip hiding the section.
        centerPanel = mpPanel;

        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        panel.add(topPanel, BorderLayout.NORTH);
        panel.add(centerPanel, BorderLayout.CENTER);

        super.add(panel, BorderLayout.CENTER);

        JPanel footPanel = new JPanel(new FlowLayout());
        footPanel.add(saveButton);
        footPanel.add(buyTerminalButton);
        super.add(footPanel, BorderLayout.SOUTH);

        // Mostrar panel de Mercado Pago solo si corresponde
        updateMpPanelVisibility();

        saveButton.addActionListener(this);
        buyTerminalButton.addActionListener(this);
        terminalCombo.addActionListener(this);

        // Acciones de Mercado Pago
        linkButton.addActionListener(this);
        unlinkButton.addActionListener(this);
        searchTerminalsButton.addActionListener(this);

        // Both the closing and the closed events stop the listener, and stopPolling tolerates the
        // second call because it clears the field.
        super.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Detener el hilo de eventos al cerrar el diálogo para no dejarlo corriendo.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(final WindowEvent e) { stopPolling(); }
            @Override
            public void windowClosing(final WindowEvent e) { stopPolling(); }
        });
        // UI work from the callback is posted to the event thread with invokeLater. Only
        // mp_oauth_connected is acted on, matched case-insensitively, and it triggers a fresh
        // status query.
        pollingThread = MercadoPagoService.startEventListener((eventType, data) ->
        {
            if ("mp_oauth_connected".equalsIgnoreCase(eventType))
            {
                SwingUtilities.invokeLater(() ->
                {
                    AppUtils.showSuccess("MERCADO PAGO", "¡Cuenta de Mercado Pago vinculada con éxito!", 5);
                    refreshMpStatus();
                });
            }
        });

        // Initial query: the label shows a waiting text until the worker's done() replaces it.
        refreshMpStatus();

        super.pack();
        super.setLocationRelativeTo(null);
        super.setResizable(false);
        super.setModal(true);
        // The dialog is modal, so this call blocks until it closes, while the listener and the
        // workers keep updating it through the event thread.
        super.setVisible(true);
    }

    /** Detiene el hilo de escucha de eventos. Idempotente. */
    private void stopPolling()
    {
        // Clearing the reference makes repeat calls no-ops.
        if (pollingThread != null)
        {
            pollingThread.interrupt();
            pollingThread = null;
        }
    }

    /**
     * El panel "Conexión con terminal Mercado Pago Point" solo tiene sentido
     * cuando el tipo de terminal es MERCADO PAGO. Para CLIP/Aceptapago/Otros
     * ocultamos el panel entero (incluidos estado, botones y el indicador
     * "Enviar cobro automático a la terminal física al vender").
     */
    private void updateMpPanelVisibility()
    {
        final Object sel = terminalCombo.getSelectedItem();
        final boolean isMp = sel != null && "MERCADO PAGO".equalsIgnoreCase(sel.toString().trim());
        // Guards against a call made before the Point panel exists.
        if (centerPanel != null)
        {
            centerPanel.setVisible(isMp);
            // Repacked so the window shrinks or grows with the hidden or shown section.
            pack();
        }
    }

    /** Consulta el estado OAuth/Point del servidor y actualiza el panel. */
    final void refreshMpStatus()
    {
        // Set synchronously on the event thread so the user sees progress before the background
        // query returns.
        statusLabel.setText("Consultando cuenta de Mercado Pago...");
        statusLabel.setForeground(new Color(100, 116, 139));

        new SwingWorker<MercadoPagoService.MercadoPagoConnectionStatus, Void>()
        {
            @Override
            protected MercadoPagoService.MercadoPagoConnectionStatus doInBackground()
            {
                // Runs off the event thread, so all widget changes wait for done().
                return MercadoPagoService.getConnectionStatus();
            }

            @Override
            protected void done()
            {
                try
                {
                    final MercadoPagoService.MercadoPagoConnectionStatus st = get();
                    // A failed query resets the section to its unlinked state, but leaves
                    // linkButton's text as it was and does not repack.
                    if (!st.ok)
                    {
                        statusLabel.setText("No conectado (" + (st.error != null ? st.error : "verifique licencia") + ")");
                        statusLabel.setForeground(new Color(220, 38, 38));
                        linkButton.setEnabled(true);
                        unlinkButton.setVisible(false);
                        searchTerminalsButton.setEnabled(false);
                        terminalIdCombo.setEnabled(false);
                        return;
                    }
                    // A blank server id keeps the locally stored one.
                    if (st.terminalId != null && !st.terminalId.isEmpty()) terminalId = st.terminalId;

                    if (st.oauthConnected)
                    {
                        statusLabel.setText("✓ Cuenta MP vinculada (ID: " + (st.mpUserId != null ? st.mpUserId : "OK") + ")");
                        statusLabel.setForeground(new Color(22, 163, 74));
                        linkButton.setText("Cambiar Cuenta MP");
                        unlinkButton.setVisible(true);
                        searchTerminalsButton.setEnabled(true);
                        terminalIdCombo.setEnabled(true);
                        // A linked account fetches its terminals right away, so the combo reflects
                        // the server after every status refresh.
                        loadTerminals();
                    }
                    else
                    {
                        statusLabel.setText("Cuenta de Mercado Pago no vinculada");
                        statusLabel.setForeground(new Color(217, 119, 6));
                        linkButton.setText("Vincular Cuenta Mercado Pago");
                        unlinkButton.setVisible(false);
                        searchTerminalsButton.setEnabled(false);
                        // Emptying the combo leaves no selected item, so save skips the server
                        // assignment while the account is unlinked.
                        terminalIdCombo.removeAllItems();
                        terminalIdCombo.setEnabled(false);
                    }
                    pack();
                }
                catch (final Exception ex)
                {
                    // Also reached when get() returns null, because st.ok is then dereferenced.
                    statusLabel.setText("Error consultando Mercado Pago");
                    statusLabel.setForeground(new Color(220, 38, 38));
                }
            }
        }.execute();
    }

    /** Carga la lista de terminales Point desde el servidor y coloca la asignada en el combo. */
    private void loadTerminals()
    {
        // The button doubles as a progress indicator until done() restores it.
        searchTerminalsButton.setEnabled(false);
        searchTerminalsButton.setText("Buscando...");

        new SwingWorker<List<PosTerminal>, Void>()
        {
            // Carries the failure text from the worker thread to done(), which reads it only after
            // doInBackground has finished.
            private String errorMessage = null;

            @Override
            protected List<PosTerminal> doInBackground()
            {
                try
                {
                    // Exceptions are caught here rather than surfacing through get(), so their
                    // message can be shown in the error toast.
                    return MercadoPagoService.listTerminals();
                }
                catch (final Exception ex)
                {
                    errorMessage = ex.getMessage();
                    // Null marks a failure, as distinct from an empty list of terminals.
                    return null;
                }
            }

            @Override
            protected void done()
            {
                // Restored before the try, so the button works again even when processing throws.
                // Those exceptions are swallowed and the user can retry.
                searchTerminalsButton.setEnabled(true);
                searchTerminalsButton.setText("Buscar Terminales");
                try
                {
                    final List<PosTerminal> terminals = get();
                    // Cleared before every branch, so the combo never mixes old and new results.
                    terminalIdCombo.removeAllItems();
                    if (terminals == null)
                    {
                        AppUtils.showError("MERCADO PAGO",
                            errorMessage != null ? errorMessage : "No se pudieron obtener las terminales.", 5);
                        return;
                    }
                    // An empty list is not an error when an id is already known.
                    if (terminals.isEmpty())
                    {
                        // Lista vacía → mostrar el terminal_id asignado si lo tenemos,
                        // para que el usuario pueda guardar la configuración tal cual.
                        if (terminalId != null && !terminalId.isEmpty())
                        {
                            // Placeholder entry built from the stored id, so the combo still has a
                            // selection to resend on save.
                            final PosTerminal fake = new PosTerminal(terminalId, "", "", "", "PDV", true);
                            terminalIdCombo.addItem(fake);
                            terminalIdCombo.setSelectedItem(fake);
                        }
                        else
                        {
                            AppUtils.showError("SIN TERMINALES",
                                "No se encontraron terminales Point asociadas a esta cuenta de Mercado Pago.", 5);
                        }
                        return;
                    }

                    PosTerminal selectThis = null;
                    for (final PosTerminal t : terminals)
                    {
                        terminalIdCombo.addItem(t);
                        // If several terminals match, the last one in list order wins.
                        if (t.assignedToThisDevice || (terminalId != null && terminalId.equals(t.id)))
                            selectThis = t;
                    }
                    // Without a match the first terminal is preselected, so saving would assign
                    // it.
                    if (selectThis != null)
                        terminalIdCombo.setSelectedItem(selectThis);
                    else if (terminalIdCombo.getItemCount() > 0)
                        terminalIdCombo.setSelectedIndex(0);
                    pack();
                }
                catch (final Exception ex)
                {
                    // silencioso — el usuario puede reintentar con el botón Buscar
                }
            }
        }.execute();
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        if (e.getSource() == terminalCombo)
        {
            updateMpPanelVisibility();
            return;
        }

        if (e.getSource() == linkButton)
        {
            // Solicita al backend la URL de autorización y la abre en el navegador.
            // El hilo de eventos actualizará el estado al recibir mp_oauth_connected.
            linkButton.setEnabled(false);
            // The button stays disabled until AuthorizeWorker finishes, and the account status
            // changes only when the listener receives mp_oauth_connected.
            new AuthorizeWorker(this).execute();
            return;
        }

        if (e.getSource() == unlinkButton)
        {
            final int confirm = JOptionPane.showConfirmDialog(
                this,
                "¿Deseas desvincular la cuenta de Mercado Pago de esta licencia?",
                "Desvincular Mercado Pago",
                JOptionPane.YES_NO_OPTION
            );
            if (confirm == JOptionPane.YES_OPTION)
            {
                // Runs only after an explicit yes. When the server accepts, UnlinkWorker clears
                // the local terminal settings and refreshes the status.
                new UnlinkWorker(this).execute();
            }
            return;
        }

        if (e.getSource() == searchTerminalsButton)
        {
            // Searching re-queries the account status first, and loadTerminals follows only if the
            // account is still linked.
            refreshMpStatus();
            return;
        }

        // Save does nothing at all, and shows no message, when either percentage field is empty.
        if (e.getSource() == saveButton && !commissionField.getText().isEmpty() && !ivaField.getText().isEmpty())
        {
            // Guarda sus datos en las propiedades
            AppUtils.storeValue("COMISION_TRANSACCION", commissionField.getText());
            // Both raw field texts are stored before parsing, so they are kept even if a later
            // step throws.
            AppUtils.storeValue("IVA_COMISION_TRANSACCION", ivaField.getText());

            // Calcula la comision real
            final float c = commissionField.getText().isEmpty() ? 0f : Float.parseFloat(commissionField.getText());
            final float i = ivaField.getText().isEmpty() ? 0f : Float.parseFloat(ivaField.getText());

            // Calcula con IVA
            float com = (c * i) + c;
            // COMISION_REAL equals p/(1−p) with p = c·(1+i), computed through a percent round
            // trip. For c = 0.035 and i = 0.16: p = 0.0406, 100·4.06/95.94 = 4.2318, and 0.042318
            // is stored. A price raised by that factor nets the original amount after a fee of p.
            com = com * 100;
            com = 100 * com / (100 - com);
            com = com / 100;
            AppUtils.storeValue("COMISION_REAL", com + "");

            // Guarda los demás detalles
            final String terminal = this.terminalCombo.getSelectedItem().toString();
            AppUtils.storeValue("TERMINAL", terminal);
            AppUtils.storeValue("ACTIVAR", commissionCheckBox.isSelected() + "");
            AppUtils.storeValue("REDONDEAR", roundCheckBox.isSelected() + "");
            final boolean isMp = "MERCADO PAGO".equalsIgnoreCase(terminal.trim());
            // Auto-send is stored as enabled only for a Mercado Pago terminal with the checkbox
            // ticked.
            AppUtils.storeValue("MP_POINT_INTEGRADO", (isMp && pointAutoSendCheckBox.isSelected()) + "");

            // Si el combo de terminales tiene una seleccionada y el usuario guarda con MERCADO PAGO,
            // se asigna la terminal en el servidor en modo "PDV"
            // → si tiene éxito, guardamos el terminal_id localmente (TERMINAL_ID).
            final PosTerminal selected = (PosTerminal) terminalIdCombo.getSelectedItem();
            // The server assignment runs only for Mercado Pago with a terminal of non-empty id
            // selected. Otherwise only the local save is reported.
            if (isMp && selected != null && selected.id != null && !selected.id.isEmpty())
            {
                final String newTerminalId = selected.id;
                // Disabled while the assignment is in flight, and re-enabled in done() whatever
                // the result.
                saveButton.setEnabled(false);
                new SwingWorker<Boolean, Void>()
                {
                    @Override
                    protected Boolean doInBackground()
                    {
                        final String key = ProductKeyReader.readStoredCode();
                        // Without a stored product key the request is skipped and the failure
                        // message is shown.
                        if (key == null || key.isEmpty()) return false;
                        final ApiV3Client.ApiResponse resp = ApiV3Client.setMpPointTerminal(key, newTerminalId, "PDV");
                        if (resp.isSuccess())
                        {
                            // TERMINAL_ID is written from the worker thread, and only after the
                            // server accepts the assignment.
                            AppUtils.storeValue("TERMINAL_ID", newTerminalId != null ? newTerminalId.trim() : "");
                            return true;
                        }
                        return false;
                    }

                    @Override
                    protected void done()
                    {
                        saveButton.setEnabled(true);
                        try
                        {
                            final Boolean ok = get();
                            // Boolean.TRUE.equals also treats a null result as a failure.
                            if (Boolean.TRUE.equals(ok))
                            {
                                // The in-memory id is updated on the event thread once the
                                // assignment has succeeded.
                                terminalId = newTerminalId;
                                AppUtils.showSuccess(AppStrings.UPDATE_NOUN_LABEL, "TERMINAL " + newTerminalId + " ASIGNADA EN MODO PDV", 5);
                            }
                            else
                            {
                                AppUtils.showError("TERMINAL POINT", "Se guardó la configuración local, pero no se pudo asignar la terminal en el servidor.", 5);
                            }
                        }
                        catch (final Exception ex)
                        {
                            // Reached when the background assignment threw.
                            AppUtils.showError("TERMINAL POINT", "Error asignando terminal.", 5);
                        }
                    }
                }.execute();
            }
            else
            {
                AppUtils.showSuccess(AppStrings.UPDATE_NOUN_LABEL, "DATOS ACTUALIZADOS CORRECTAMENTE", 5);
            }
        }

        // This is not an else branch, but a single event has only one source, so at most one
        // branch acts.
        if (e.getSource() == buyTerminalButton)
        {
            AppUtils.openUrl("http://mpago.li/2Cye82e");
            AppUtils.openUrl("http://mpago.li/1xoAehz");
            AppUtils.openUrl("http://mpago.li/1zRFzJf");
        }
    }

    /**
     * True only when TERMINAL is MERCADO PAGO, MP_POINT_INTEGRADO is true and TERMINAL_ID is
     * non-blank. A null properties object or any exception yields false.
     */
    public static boolean isMpPointConfigured()
    {
        try
        {
            final Properties props = AppUtils.getCommissionConfig();
            if (props == null) return false;
            if (!"MERCADO PAGO".equalsIgnoreCase(props.getProperty("TERMINAL", "").trim())) return false;
            final boolean enabled = Boolean.parseBoolean(props.getProperty("MP_POINT_INTEGRADO", "false"));
            final String terminalId = props.getProperty("TERMINAL_ID", "").trim();
            return enabled && !terminalId.isEmpty();
        }
        catch (final Exception ignored)
        {
            return false;
        }
    }
}
