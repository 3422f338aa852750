package vista.provider;

import api.FormBuilder;

import telrotia.DigitField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;
import telrotia.TitledEtchedBorder;
import telrotia.UpperCaseTextArea;

import modelo.cliente.Proveedor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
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

public final class ProviderForm extends JPanel {

    private IconLabel nameLabel;
    private IconLabel phoneLabel;
    private IconLabel emailLabel;
    private IconLabel commentLabel;

    private RestrictedTextField nameField;
    private DigitField phoneField;
    private UpperCaseTextArea commentArea;
    private RestrictedTextField emailField;

    private int providerId = 0; // SI ES 0 ENTONCES ES NUEVO PROVEEDOR.


    // Paneles de días.
    private DaysPanel pickupDays;
    private DaysPanel deliveryDays;


    /* LOGICA DE LOS CAMPOS OBLIGATORIOS. */
    // Paleta de color para borde de error (puedes ajustar el color).
    private final Border errorBorder = BorderFactory.createLineBorder(Color.RED, 1);
    private Border defaultBorder;
    // Mapa para recordar el border original de cada campo
    private final Map<JTextField, Border> originalBorders = new HashMap<>();


    // CONSTRUCTOR DE LA CLASE, DONDE SE CONFIGURA EL FORMULARIO.
    public ProviderForm() {
        // CONFIGURACION DE LA VENTANA.
        super(new BorderLayout());
        super.setBorder(new TitledEtchedBorder("DATOS DEL PROVEEDOR"));

        nameLabel = new IconLabel("NOMBRE : ");
        phoneLabel = new IconLabel("");
        emailLabel = new IconLabel("EMAIL : ");

        // AREA DE TEXTO PARA LA INFORMACION PERSONAL DE LA PERSONA.
        nameField = new RestrictedTextField("", 25, 50, "");
        phoneField = new DigitField(25, 10);
        emailField = new RestrictedTextField("", 25, 50, "");
        // CARACTERES PERMITIDOS.
        emailField.setAllowedChars(new char[]{}, false);

        // AREA DE TEXTO PARA EL COMENTARIO DEL PROVEEDOR.
        commentLabel = new IconLabel("COMENTARIO : ");
        commentArea = new UpperCaseTextArea(5, 25, "");

        // Paneles de días.
        pickupDays = new DaysPanel("DÍAS QUE RECOGE PEDIDO");
        deliveryDays = new DaysPanel("DÍAS DE ENTREGA");


        /*
         * Definimos un border por defecto (tomado del JTextField) para poder
         * restaurar los bordes originales más adelante.
         */
        {
            // Intentamos obtener el borde del componente nameField.
            Border maybeDefault = nameField.getBorder();
            // Si es nulo, forzamos crear un JTextField temporal para extraer el borde.
            defaultBorder = (maybeDefault != null) ? maybeDefault : new javax.swing.JTextField().getBorder();
        }

        // MAPEO: Guardamos el borde actual (si lo tiene) o el borde por defecto para cada campo obligatorio.
        for (JTextField tf : requiredFields()) {
            Border b = tf.getBorder();
            originalBorders.put(tf, (b != null) ? b : defaultBorder);
        }




        // ---------------- FORMULARIO ------------

        // PANEL DE CADA FORMULARIOS (USANDO FlowLayout).
        JPanel panelFields = new JPanel();
        JScrollPane commentPane = new JScrollPane(commentArea);

        // ------------ PANEL identification --------------
        FormBuilder.on(panelFields)

                // --------------- BloqueO 1 ----------------
                .row()

                // FILA 1 : Nombre.
                .add(nameLabel, nameField, FormBuilder::fillWidth)

                .row()

                // FILA 2 : Telefono.
                .add(phoneLabel, phoneField, FormBuilder::fillWidth)

                .row()

                // FILA 3 : Email.
                .add(emailLabel, emailField, FormBuilder::fillWidth)

                .row()

                // FILA 4: Comentario .
                .add(
                        commentLabel,
                        commentPane,
                        FormBuilder::fillWidth,  // Resize width
                        FormBuilder::fillHeight   // Resize height
                );

        JPanel option = new JPanel(new BorderLayout());

        JPanel daysPanel = new JPanel(new GridLayout(2, 1));
        daysPanel.add(pickupDays);
        daysPanel.add(deliveryDays);

        option.add(panelFields, BorderLayout.CENTER);
        option.add(daysPanel, BorderLayout.SOUTH);

        // ---- Agregamos el formulario al panel ----
        add(option, BorderLayout.CENTER);


        //************* EVENTOS DEL FRAME ACTUAL *********************
        // Añadimos KeyListeners a los campos obligatorios para que al empezar a escribir
        // se elimine el borde rojo y se restaure el original.
        for (JTextField tf : requiredFields()) {
            tf.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    // Si el contenido ya no está vacío, devolvemos el border original (o defaultBorder).
                    String txt = tf.getText();
                    if (!txt.trim().isEmpty()) {
                        Border br = originalBorders.getOrDefault(tf, defaultBorder);
                        tf.setBorder(br);
                    }
                }
            });
        }



        // EVENTOS PERSONALIZADOS A NIVEL DE DATOS PERSONALES.
        nameField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent event) {
                if (event.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (!nameField.getText().isEmpty()) {
                        focusPhone();
                    }
                }
            }
        });

        phoneField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent event) {
                if (event.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (!phoneField.getText().isEmpty()) {
                        focusEmail();
                    }
                }
            }
        });
    }


    // METODO requiredFields, RETORNA LOS CAMPOS OBLIGATORIOS.
    // Centralización de la lista de campos obligatorios (evita repetir arrays en distintos métodos).
    private JTextField[] requiredFields() {
        return new JTextField[] { nameField, phoneField, emailField };
    }


    // METODO fillForm, RELLENA EL FORMULARIO CON LOS DATOS DEL PROVEEDOR DADO.
    public final void fillForm(Proveedor p) {
        if (p == null) {
            return;
        }

        // SE ESPECIFICA SI ES EL PREDETERMINADO O NO.
        if (p.getId() == 1) {
            nameField.setEnabled(false);
        } else {
            nameField.setEnabled(true);
        }


        providerId = p.getId();
        nameField.setText(p.getNombre());
        phoneField.setText(p.getTelefono());
        emailField.setText(p.getEmail());
        commentArea.setText(p.getComentario());
        deliveryDays.setDays(p.getDiasEntrega());
        pickupDays.setDays(p.getDiasPedido());

        restoreBorders();
    }


    // METODO readProvider, CONSTRUYE UN OBJETO PROVEEDOR, CON LOS DATOS DEL FORMULARIO.
    public final Proveedor readProvider() {
        if (providerId > 0) {
            return new Proveedor(
                    providerId,
                    nameField.getText().trim(),
                    phoneField.getText().trim(),
                    emailField.getText().trim(),
                    commentArea.getText(),
                    pickupDays.getDays(),
                    deliveryDays.getDays(),
                    true);
        }

        // SI NO ES un proveedor existente, se crea uno NUEVO.
        return new Proveedor(
                nameField.getText(),
                phoneField.getText(),
                emailField.getText(),
                commentArea.getText(),
                pickupDays.getDays(),
                deliveryDays.getDays(),
                true
        );
    }


    // METODO clearForm, LIMPIA EL FORMULARIO.
    public final void clearForm() {
        providerId = 0;
        nameField.setText("");
        phoneField.setText("");
        emailField.setText("");
        commentArea.setText("");
        deliveryDays.clearDays();
        pickupDays.clearDays();

        // ELIMINAR EL BORDE ROJO.
        restoreBorders();
    }


    // METODO isExistingProvider, RETORNA SI EL PROVEEDOR ACTUAL YA EXISTE EN LA BASE DE DATOS.
    public final boolean isExistingProvider() {
        if (providerId > 0) {
            return true;
        }
        return false;
    }


    // METODO validateFields, VALIDA LOS CAMPOS DEL FORMULADOR, SI TODOS LOS CAMPOS ESTAN LLENOS,
    // RETORNARA TRUE.
    public final boolean validateFields() {
        boolean ok = true; // BANDERA DE VALIDACIÓN DE LOS CAMPOS.
        JTextField firstInvalid = null; // CUARDARA LA PRIMERA CASILLA INVALIDA.

        for (JTextField tf : requiredFields()) {
            String t = (tf.getText() != null) ? tf.getText().trim() : "";
            if (t.isEmpty()) {
                tf.setBorder(errorBorder);
                ok = false;
                if (firstInvalid == null) {
                    firstInvalid = tf;
                }
            } else {
                Border b = originalBorders.getOrDefault(tf, defaultBorder);
                tf.setBorder(b);
            }
        }

        if (firstInvalid != null) {
            final JTextField toFocus = firstInvalid;
            SwingUtilities.invokeLater(toFocus::requestFocus);
        }

        return ok;
    }


    // METODO restoreBorders, RECUPERA LOS BORDER ORINALES A TODOS LOS CAMPOS.
    private void restoreBorders() {
        for (JTextField tf : requiredFields()) {
            if (tf != null) {
                tf.setBorder(originalBorders.getOrDefault(tf, defaultBorder));
            }
        }
    }


    // METODO isComplete, VALIDA LOS CAMPOS Y RETORNA SI ESTAN LLENOS O NO.
    public final boolean isComplete() {
        return validateFields();
    }



    private void focusPhone() {
        phoneField.requestFocus();
    }

    private void focusEmail() {
        emailField.requestFocus();
    }
}
