/*
 * Shows a modal dialog where the user picks which business events trigger an email notification
 * and which address to notify. The constructor reads the stored EMAIL and CONFIG values from the
 * config properties and feeds CONFIG into a PermissionsPanel built from the opciones labels. It
 * then lays out the email row, the scrollable option list and a button row, and shows itself.
 * Button clicks come back to actionPerformed, which either saves both values through
 * AppUtils.saveEmailSetting or opens the SMTP settings dialog.
 */
package vista.mi_negocio.configuracion;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import vista.opciones.PermissionsPanel;

public final class NotificacionesDialog extends JDialog implements ActionListener {

    private PermissionsPanel configPanel;
    private JPanel panel;
    private IconLabel notificarLabel;
    private RestrictedTextField emailField;

    /**
     * The OPCION_ constants below match positions in this array. For example,
     * OPCION_COMPRAS_CANCELADAS = 8 is the ninth entry, NOTIFICARME COMPRAS CANCELADAS, so
     * reordering or inserting labels changes which option each constant names.
     */
    private String[] opciones = {
        "INICIEN SESIÓN",
        "SE AGOTE UN PRODUCTO",
        "UN PRODUCTO TENGA EXISTENCIA MÍNIMA",
        "SE REALICE UNA VENTA",
        "SE REALICE UNA COMPRA",
        "ACTUALICEN PRODUCTOS",
        "NOTIFICARME LOS REPORTES GENERADOS",
        "NOTIFICARME VENTAS CANCELADAS",
        "NOTIFICARME COMPRAS CANCELADAS",
        "SE REALICEN ANICIPOS DE CLIENTE",
        "SE REALICE UNA NOTA",
        "SE REALICE UNA COTIZACION",
        "SE REALICE UNA SALIDA DE EFECTIVO",
        "SE REALICE UNA ENTRADA DE EFECTIVO",
        "SE MODIFIQUE UN PRODUCTO"
    };

    public static int OPCION_INICIO_SESION = 0;
    public static int OPCION_AGOTADO = 1;
    public static int OPCION_EXISTENCIA_MINIMA = 2;
    public static int OPCION_COMPRAS_CANCELADAS = 8;

    private IconButton configurarCorreoBoton, guardarBoton, cancelarBoton;
    private boolean mostrarConfigCorreo;
    private Properties propiedades;

    public NotificacionesDialog(JFrame parent,
            String title,
            boolean modal,
            boolean mostrarConfigCorreo) {

        // Passing true makes the dialog modal, so the setVisible call at the end blocks the
        // constructor until the dialog is closed.
        super(parent, title, true);
        super.setIconImage(AppUtils.loadImage("icon.png"));
        super.setLayout(new BorderLayout());

        // The field is set to true here, so both mostrarConfigCorreo branches run and the three
        // buttons exist by the time listeners are attached below.
        this.mostrarConfigCorreo = true;
        NotificacionesDialog me = this;

        propiedades = AppUtils.loadConfigProperties();

        me.panel = new JPanel(new FlowLayout());
        me.configPanel = new PermissionsPanel(me.opciones);
        me.configPanel.setSelectionCode(me.propiedades.getProperty("CONFIG"));
        me.notificarLabel = new IconLabel("NOTIFICAR A : ");
        // The stored EMAIL is upper-cased for display. Properties.getProperty returns null when
        // the key is absent, and toUpperCase then throws.
        me.emailField = new RestrictedTextField(
                me.propiedades.getProperty("EMAIL").toUpperCase(),
                30,
                99,
                ""
        );

        if (me.mostrarConfigCorreo) {
            me.configurarCorreoBoton = new IconButton(
                    "CONFIGURAR CORREO",
                    "/i/email_notify_25x25.png",
                    "Configurar servidor SMTP y cuenta de correo remitente"
            );
            me.guardarBoton = new IconButton(AppStrings.SAVE_LABEL, "/i/save-icon_25x25.png", "");
            me.cancelarBoton = new IconButton(AppStrings.CLOSE_LABEL, "/i/cancel_red_25x25.png", "");
        }

        me.panel.add(me.notificarLabel);
        me.panel.add(me.emailField);

        super.add(me.panel, BorderLayout.NORTH);

        JScrollPane srcConfig = new JScrollPane(me.configPanel);
        srcConfig.setBorder(null);
        srcConfig.getVerticalScrollBar().setUnitIncrement(16);

        super.add(srcConfig, BorderLayout.CENTER);

        if (me.mostrarConfigCorreo) {
            JPanel buttons = new JPanel(new FlowLayout());
            buttons.add(me.configurarCorreoBoton);
            buttons.add(me.guardarBoton);
            buttons.add(me.cancelarBoton);

            super.add(buttons, BorderLayout.SOUTH);
        }

        if (me.configurarCorreoBoton != null) {
            me.configurarCorreoBoton.addActionListener(me);
        }

        me.guardarBoton.addActionListener(me);
        me.cancelarBoton.addActionListener(me);

        super.setResizable(false);
        super.setSize(560, 420);
        super.setLocationRelativeTo(null);
        // Because the dialog is modal, this call returns only after the dialog closes, so setModal
        // below runs after that.
        super.setVisible(true);
        super.setModal(true);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // The three checks are independent ifs on the event source. Saving leaves the dialog open
        // and stores the email as typed; only the loaded value is upper-cased.
        if (e.getSource().equals(cancelarBoton)) {
            dispose();
        }
        if (e.getSource().equals(configurarCorreoBoton)) {
            new EmailConfigDialog(this, "CONFIGURACIÓN SERVIDOR DE CORREO (SMTP)", true);
        }
        if (e.getSource().equals(guardarBoton)) {
            AppUtils.saveEmailSetting("EMAIL", emailField.getText());
            AppUtils.saveEmailSetting("CONFIG", configPanel.getSelectionCode());
            AppUtils.showInfo(AppStrings.UPDATE_NOUN_LABEL,
                    "DATOS ACTUALIZADOS CORRECTAMENTE", 5);
        }
    }
}
