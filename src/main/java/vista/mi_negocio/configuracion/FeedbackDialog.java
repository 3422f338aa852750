/*
 * Modal dialog that collects a free-text suggestion of up to 1500 characters and submits it
 * through LicenceService.checkLicence on a background thread. Key releases in the text area keep
 * the length capped and the counter label current. The send button validates the trimmed text,
 * locks both buttons and shows a wait cursor. The result is handled back on the event thread,
 * which closes the dialog on success or unlocks the buttons for a retry on failure. The dialog is
 * application-modal and shown at the end of the constructor, so the constructor returns only after
 * the dialog closes.
 */
package vista.mi_negocio.configuracion;

import api.AppStrings;
import api.AppUtils;
import api.licences_ml.LicenceService;

import telrotia.IconButton;
import telrotia.TitledEtchedBorder;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Diálogo para que el usuario escriba una sugerencia/feedback y lo envíe
 * al equipo de desarrollo mediante {@link LicenceService#checkLicence(String)}.
 */
public final class FeedbackDialog extends JDialog implements ActionListener
{
    /**
     * Upper bound enforced by updateCharCount and shown in the counter label.
     */
    private static final int MAX_CHARS = 1500;

    private JTextArea messageArea;
    private JLabel charCountLabel;
    private IconButton sendButton;
    private IconButton cancelButton;

    public FeedbackDialog(final Window owner)
    {
        super(owner, "ENVIAR SUGERENCIA / FEEDBACK", Dialog.ModalityType.APPLICATION_MODAL);

        super.setIconImage(AppUtils.loadImage("icon.png"));
        super.setLayout(new BorderLayout(10, 10));
        super.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        this.messageArea = new JTextArea();
        this.messageArea.setLineWrap(true);
        this.messageArea.setWrapStyleWord(true);
        this.messageArea.setFont(new Font("SansSerif", Font.PLAIN, 14));
        this.messageArea.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        this.charCountLabel = new JLabel("0 / " + MAX_CHARS + " caracteres");
        this.charCountLabel.setFont(new Font("SansSerif", Font.ITALIC, 11));

        this.sendButton   = new IconButton("ENVIAR", "/i/email_notify_25x25.png", "ENVIAR SUGERENCIA AL EQUIPO DE DESARROLLO");
        this.cancelButton = new IconButton(AppStrings.CANCEL_LABEL, "/i/cancel_red_25x25.png", "");

        // pregunta + área de texto
        JPanel north = new JPanel(new BorderLayout(5, 5));
        north.setBorder(BorderFactory.createEmptyBorder(10, 15, 0, 15));
        JLabel ask = new JLabel("¿Tienes una idea, sugerencia o comentario para mejorar iSypos?");
        ask.setFont(new Font("SansSerif", Font.BOLD, 13));
        north.add(ask, BorderLayout.CENTER);

        JPanel center = new JPanel(new BorderLayout(5, 5));
        center.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));
        JScrollPane scroll = new JScrollPane(messageArea);
        scroll.setBorder(new TitledEtchedBorder("MENSAJE"));
        scroll.setPreferredSize(new Dimension(480, 190));
        center.add(scroll, BorderLayout.CENTER);
        center.add(charCountLabel, BorderLayout.SOUTH);

        // botones
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        south.add(cancelButton);
        south.add(sendButton);

        super.add(north, BorderLayout.NORTH);
        super.add(center, BorderLayout.CENTER);
        super.add(south, BorderLayout.SOUTH);

        // listeners
        this.sendButton.addActionListener(this);
        this.cancelButton.addActionListener(this);
        // Counting runs on key release, when the typed character is already in the document.
        this.messageArea.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyReleased(final KeyEvent e)
            {
                updateCharCount();
            }
        });

        super.setSize(520, 360);
        super.setResizable(false);
        super.setLocationRelativeTo(owner);
        // Application-modal, so this call blocks until the dialog is disposed, and everything the
        // dialog needs must be wired up before it.
        super.setVisible(true);
    }

    /**
     * Truncates the text to MAX_CHARS when it is longer and refreshes the counter. For example,
     * 1520 characters become the first 1500 and the label reads 1500 / 1500 caracteres.
     */
    private void updateCharCount()
    {
        String t = this.messageArea.getText();
        if (t.length() > MAX_CHARS)
        {
            t = t.substring(0, MAX_CHARS);
            this.messageArea.setText(t);
        }
        this.charCountLabel.setText(t.length() + " / " + MAX_CHARS + " caracteres");
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        if (e.getSource() == this.cancelButton)
        {
            dispose();
            return;
        }
        if (e.getSource() == this.sendButton)
        {
            // Trimmed so that input made only of spaces or line breaks counts as empty. The
            // trimmed text is what gets sent.
            final String text = this.messageArea.getText().trim();
            if (text.isEmpty())
            {
                AppUtils.showError("CAMPO VACÍO", "Por favor ingresa un mensaje antes de enviar.", 4);
                this.messageArea.requestFocus();
                return;
            }

            // Both buttons stay disabled until the background send reports back, so a second send
            // cannot start in the meantime.
            this.sendButton.setEnabled(false);
            this.cancelButton.setEnabled(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // The network call runs off the event thread, and every UI change after it is posted
            // back with invokeLater.
            Thread th = new Thread(() ->
            {
                final boolean sent = LicenceService.checkLicence(text);
                SwingUtilities.invokeLater(() ->
                {
                    setCursor(Cursor.getDefaultCursor());
                    if (sent)
                    {
                        AppUtils.showSuccess("SUGERENCIA ENVIADA", "¡Gracias por tus comentarios y sugerencias!", 5);
                        dispose();
                    }
                    else
                    {
                        // On failure the dialog stays open with the text intact so the user can
                        // try again.
                        this.sendButton.setEnabled(true);
                        this.cancelButton.setEnabled(true);
                        AppUtils.showError("NO ENVIADO", "No se pudo enviar la sugerencia. Verifica tu conexión a internet o licencia activa.", 5);
                    }
                });
            });
            // Daemon, so a pending send does not keep the JVM alive on exit.
            th.setDaemon(true);
            th.start();
        }
    }
}
