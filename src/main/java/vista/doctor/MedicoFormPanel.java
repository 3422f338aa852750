/*
 * Form for creating or editing a Doctor. The four main text fields are checked for blanks and
 * outlined in red when empty. setMedico() fills the fields and stores the record id; getMedico()
 * reads them back as a Doctor. A stored id above zero marks an update, while zero, set by
 * limpiar(), marks a new record. Key listeners restore a field's border once it has text. Enter
 * moves focus onward, and on the email and address fields Enter first runs validation.
 */
package vista.doctor;

import api.AppUtils;
import api.FormBuilder;

import telrotia.DigitField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;
import telrotia.UpperCaseTextArea;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import modelo.cliente.Doctor;

public final class MedicoFormPanel extends JPanel {

    private IconLabel labelNombre;
    /**
     * Unlabelled spacer placed beside the phone field in the layout.
     */
    private IconLabel espacioNombre;

    private IconLabel labelEmail;
    private IconLabel labelCedula;
    private IconLabel espacioTelefono;
    private IconLabel labelComentario;

    private RestrictedTextField campoNombre;
    private DigitField campoTelefono;

    private RestrictedTextField campoCedula;
    private RestrictedTextField campoDireccion;

    private UpperCaseTextArea areaComentario;
    private RestrictedTextField campoEmail;

    /**
     * 0 means a new doctor; a positive value is the id of the record loaded by setMedico().
     */
    private int medicoId = 0;
    private JPanel panelForm;
    private final Border bordeError = BorderFactory.createLineBorder(Color.RED, 1);
    /**
     * Fallback border for fields that had none; taken from the name field, or from a plain
     * JTextField if that is null too.
     */
    private Border bordeOriginal;
    /**
     * Border each validated field had before any red error border, used to put it back.
     */
    private final Map<JTextField, Border> bordesOriginales = new HashMap<>();

    public MedicoFormPanel() {
        super(new GridBagLayout());

        panelForm = new JPanel();

        labelNombre = new IconLabel("NOMBRE: ");
        espacioNombre = new IconLabel("");
        labelEmail = new IconLabel("EMAIL: ");
        labelCedula = new IconLabel("CÉDULA :  ");
        espacioTelefono = new IconLabel("");
        labelComentario = new IconLabel("COMENTARIO : ");

        campoNombre = new RestrictedTextField("", 25, 30, "");
        campoTelefono = new DigitField(25, 10);
        campoEmail = new RestrictedTextField("", 25, 39, "");
        campoEmail.setAllowedChars(new char[]{}, false);
        campoCedula = new RestrictedTextField("", 25, 30, "");
        campoDireccion = new RestrictedTextField("", 25, 30, "");
        areaComentario = new UpperCaseTextArea(5, 1, "");

        bordeOriginal = campoNombre.getBorder();

        if (bordeOriginal == null) {
            bordeOriginal = new JTextField().getBorder();
        }

        // Only the four fields from getCampos() are recorded; address and comment are never
        // validated or outlined.
        for (JTextField campo : getCampos()) {
            bordesOriginales.put(
                    campo,
                    campo.getBorder() != null
                    ? campo.getBorder()
                    : bordeOriginal
            );
        }

        JScrollPane spComentario = new JScrollPane(areaComentario);

        FormBuilder.of(panelForm)
                .row()
                .add(labelNombre, campoNombre)
                .row()
                .add(espacioNombre, campoTelefono)
                .row()
                .add(labelEmail, campoEmail)
                .row()
                .add(labelCedula, campoCedula)
                .row()
                .add(espacioTelefono, campoDireccion)
                .row()
                .add(labelComentario, spComentario);

        add(panelForm);

        for (JTextField campo : getCampos()) {

            campo.addKeyListener(new KeyAdapter() {

                @Override
                public void keyReleased(KeyEvent e) {

                    // Clears the red outline as soon as a field has non-blank text, without
                    // waiting for the next validation.
                    if (!campo.getText().trim().isEmpty()) {
                        campo.setBorder(
                                bordesOriginales.getOrDefault(
                                        campo,
                                        bordeOriginal
                                )
                        );
                    }
                }
            });
        }

        campoNombre.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {

                // Enter advances from name to phone only when the name is not empty.
                if (e.getKeyChar() == '\n'
                        && !campoNombre.getText().isEmpty()) {

                    campoTelefono.requestFocus();
                }
            }
        });

        campoTelefono.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {

                if (e.getKeyChar() == '\n'
                        && !campoTelefono.getText().isEmpty()) {

                    campoEmail.requestFocus();
                }
            }
        });

        campoEmail.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {

                if (e.getKeyChar() == '\n') {

                    // Validation runs on all four fields, not just email; only when every one has
                    // text are two TAB presses sent to move focus on.
                    if (esValido()) {
                        // Avanza el foco con pulsaciones de TAB
                        AppUtils.pressKey(KeyEvent.VK_TAB, 2);
                    }
                }
            }
        });

        campoDireccion.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {

                if (e.getKeyChar() == '\n') {

                    if (esValido()) {
                        AppUtils.pressKey(KeyEvent.VK_TAB, 1);
                    }
                }
            }
        });
    }

    private JTextField[] getCampos() {
        return new JTextField[]{
            campoNombre, campoTelefono,
            campoEmail, campoCedula
        };
    }

    public void setMedico(Doctor m) {
        if (m != null) {
            // The doctor with id 1 gets a read-only name; any other id re-enables the field.
            if (m.getId() == 1) {
                campoNombre.setEnabled(false);
            } else {
                campoNombre.setEnabled(true);
            }

            medicoId = m.getId();
            campoNombre.setText(m.getNombre());
            campoTelefono.setText(m.getTelefono());
            campoEmail.setText(m.getEmail());
            campoCedula.setText(m.getCedula());
            campoDireccion.setText(m.getDireccion()
            );
            areaComentario.setText(m.getComentario());
            // Clears red outlines left over from an earlier validation.
            restaurarBordes();
        }
    }

    /**
     * Existing records get trimmed field values and keep their id; a new record takes the text as
     * typed. The comment area is never trimmed.
     */
    public Doctor getMedico() {
        if (medicoId > 0) {
            return new Doctor(
                    medicoId,
                    campoNombre.getText().trim(),
                    campoTelefono.getText().trim(),
                    campoEmail.getText().trim(),
                    campoCedula.getText().trim(),
                    campoDireccion.getText().trim(),
                    areaComentario.getText()
            );
        }

        return new Doctor(
                campoNombre.getText(),
                campoTelefono.getText(),
                campoEmail.getText(),
                campoCedula.getText(),
                campoDireccion.getText(),
                areaComentario.getText()
        );
    }

    public boolean tieneMedico() {
        return medicoId > 0;
    }

    /**
     * Checks each of the four required fields and collects the first blank one. For example, with
     * the name filled and both phone and email blank, phone and email turn red, focus goes to
     * phone, and the method returns false. Whitespace-only text counts as blank.
     */
    public boolean validarCampos() {
        boolean valido = true;
        JTextField primerError = null;

        for (JTextField campo : getCampos()) {
            String texto = campo.getText() != null
                    ? campo.getText().trim() : "";

            if (texto.isEmpty()) {
                campo.setBorder(bordeError);
                valido = false;

                if (primerError == null) {
                    primerError = campo;
                }
            } else {
                campo.setBorder(
                        bordesOriginales.getOrDefault(campo, bordeOriginal)
                );
            }
        }

        if (primerError != null) {
            JTextField focoFinal = primerError;

            // Focus is requested later on the event thread so it lands after the current key or
            // button event has finished.
            SwingUtilities.invokeLater(() -> {
                focoFinal.requestFocus();
            });
        }

        return valido;
    }

    private void restaurarBordes() {
        for (JTextField campo : getCampos()) {
            if (campo != null) {
                campo.setBorder(
                        bordesOriginales.getOrDefault(campo, bordeOriginal)
                );
            }
        }
    }

    /**
     * Same as validarCampos(), including its border and focus side effects.
     */
    public boolean esValido() {
        return validarCampos();
    }

    public void limpiar() {
        // Resetting the id makes getMedico() build a new Doctor and tieneMedico() return false.
        medicoId = 0;
        campoNombre.setText("");
        campoTelefono.setText("");
        campoEmail.setText("");
        campoCedula.setText("");
        campoDireccion.setText("");
        areaComentario.setText("");
        restaurarBordes();
    }

    /**
     * Runs later on the event thread. It re-enables the name field, which setMedico() disables for
     * id 1, then tries requestFocusInWindow and falls back to requestFocus. Finally it selects the
     * text so typing replaces it.
     */
    final void enfocarNombre() {
        SwingUtilities.invokeLater(() -> {
            campoNombre.setEnabled(true);
            campoNombre.setEditable(true);

            if (!campoNombre.requestFocusInWindow()) {
                campoNombre.requestFocus();
            }

            campoNombre.selectAll();
        });
    }
}
