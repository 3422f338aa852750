package vista.venta_productos.label;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import vista.mi_negocio.ticket.TicketSettingsPanel;

/**
 * Dialogo para imprimir un texto en etiquetas.
 * Se crea la instancia del dialogo.
 */
public final class PrintLabelDialog extends JDialog implements ActionListener, ItemListener {

    private IconLabel textLabel;

    private RestrictedTextField textField;

    private JCheckBox rotateCheckBox;

    private IconButton printButton, cancelButton;

    private Properties settings;

    /**
     * Because the dialog is modal and made visible at the end of this constructor, the constructor
     * does not return until the dialog is disposed.
     */
    public PrintLabelDialog(JFrame parent, String title, boolean modal) {
        // llamar al constructor padre (siempre modal)
        super(parent, title, true);
        // poner el icono de la aplicacion
        super.setIconImage(AppUtils.loadImage("icon.png"));
        // para ingresar los componentes al dialogo
        super.setLayout(new BorderLayout());
        // atajo para inicializar propiedades sin crear otro objeto
        PrintLabelDialog o = this;
        o.settings = AppUtils.loadTicketSettings();
        // para mostrar que el campo es para el texto a imprimir
        o.textLabel = new IconLabel("TEXTO : ");
        // para ingresar el texto a imprimir
        o.textField = new RestrictedTextField("", 20, 200, "");
        // para girar o no el texto en 90 grados
        o.rotateCheckBox = new JCheckBox("GIRAR 90 GRADOS");
        // The stored GIRAR value is the inverse of the check box. "true" or a missing key leaves
        // it unchecked, and "false" checks it. Any text other than "true" (in any case) also
        // counts as false and checks it.
        o.rotateCheckBox.setSelected(!Boolean.parseBoolean(o.settings.getProperty("GIRAR", "true")));
        // para enviar el texto a imprimir
        o.printButton = new IconButton(AppStrings.PRINT_LABEL, "/i/a/print_25x25.png", ""); //NOI18N

        // para cerrar el dialogo
        o.cancelButton = new IconButton(AppStrings.CANCEL_LABEL, "/i/cancel_red_25x25.png", ""); //NOI18N

        // para crear un panel donde ubicar cada control del dialogo
        JPanel panel = new JPanel();
        // un layout vertical para que de arriba abajo ponga los controles
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // un panel para ubicar el control para el texto a imprimir
        JPanel textPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        // etiqueta
        textPanel.add(o.textLabel);
        // el campo del texto
        textPanel.add(o.textField);
        // panel para el check de girar
        JPanel checkPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        checkPanel.add(o.rotateCheckBox);
        // el panel de los botones
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        // boton imprimir
        buttonPanel.add(o.printButton);
        // boton cancel
        buttonPanel.add(o.cancelButton);
        // ubicar los campos del dialogo en su panel
        // la etiqueta con su campo de texto
        panel.add(textPanel);
        // el check para girar
        panel.add(checkPanel);
        // el panel para los botones
        panel.add(buttonPanel);
        // panel del dialogo
        super.add(panel, BorderLayout.CENTER);
        // acciones para los controles
        // click imprimir
        printButton.addActionListener(this);
        // click cancel
        o.cancelButton.addActionListener(this);
        // enter en el campo de texto para imprimir
        o.textField.addActionListener(this);
        // cambio de estado
        o.rotateCheckBox.addItemListener(this);
        // ajustar el dialogo segun los controles
        super.pack();
        // establecer tamano minimo del dialogo
        super.setSize(Math.max(425, super.getWidth()), Math.max(150, super.getHeight()));
        // que no se pueda cambiar el tamano del dialogo
        super.setResizable(false);
        // que siempre quede al frente
        super.setModal(true);
        // centrar el dialogo en la pantalla
        super.setLocationRelativeTo(null);
        // volverlo visible
        super.setVisible(true);
    }

    /**
     * Writes the same inversion that the constructor reads, so the check box comes back in the
     * state it was left in. RADIANES is always written as "90".
     */
    private void saveSettings() {
        AppUtils.saveTicketSetting("RADIANES", "90");
        AppUtils.saveTicketSetting("GIRAR", String.valueOf(!this.rotateCheckBox.isSelected()));
    }

    /**
     * Clicking print and pressing Enter in the text field do the same thing. Settings are saved
     * before each print, and focus goes back to the field so another label can be printed without
     * closing the dialog.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        // al hacer click en imprimir o presionar ENTER mientras
        // esta dentro del campo de texto a imprimir
        if (e.getSource() == printButton || e.getSource() == textField) {
            // guardar preferencias
            this.saveSettings();
            // crear instancia del papel
            TicketSettingsPanel ticket = new TicketSettingsPanel(textField.getText());
            // enviar a imprimir
            ticket.print();
            // regresar el foco al campo de texto
            textField.requestFocus();
        }
        // al hacer click en cancelar se debe cerrar el dialogo
        if (e.getSource() == cancelButton) {
            // adios
            this.dispose();
        }
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        // Each toggle is saved right away, so the choice is kept even if the dialog is then
        // cancelled without printing.
        if (e.getSource() == this.rotateCheckBox) {
            this.saveSettings();
        }
    }
}
