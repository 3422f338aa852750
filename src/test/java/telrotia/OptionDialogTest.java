package telrotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

import api.AppStrings;
import vista.Componentes;

/** Respuestas de los diálogos de opción (con pantalla: las pruebas corren con xvfb-run). */
class OptionDialogTest {

    @Test
    void aceptarEsCeroYCancelarNoEligeNada() throws Exception {
        // The click is scheduled first because showDialog blocks until the modal dialog closes.
        pulsarAlAparecer(AppStrings.ACCEPT_LABEL);
        // Accept answers 0, the value of JOptionPane.OK_OPTION.
        assertEquals(0, OptionDialog.showDialog(null, new JPanel(), "SUCURSAL", JOptionPane.OK_CANCEL_OPTION));

        // La selección usa los botones propios de JOptionPane.
        pulsarAlAparecer(UIManager.getString("OptionPane.cancelButtonText"));
        // Cancelling returns null, not the initial value B.
        assertNull(OptionDialog.showOption(null, "SELECCIONE", "SELECCIÓN", JOptionPane.QUESTION_MESSAGE,
                null, new Object[] {"A", "B"}, "B"));
    }

    /** Pulsa el botón cuyo texto contiene la etiqueta en cuanto se muestre un diálogo. */
    private static void pulsarAlAparecer(String etiqueta) {
        // The search runs again inside the action, so the click only happens once the condition
        // has found the button.
        Componentes.alAparecer(w -> boton(w, etiqueta) != null, w -> boton(w, etiqueta).doClick());
    }

    private static AbstractButton boton(Container c, String etiqueta) {
        for (Component hijo : c.getComponents()) {
            // The label only has to be part of the button text.
            if (hijo instanceof AbstractButton && ((AbstractButton) hijo).getText().contains(etiqueta)) {
                return (AbstractButton) hijo;
            }
            // The search is depth-first through nested containers, and the first match in
            // component order wins.
            if (hijo instanceof Container) {
                AbstractButton b = boton((Container) hijo, etiqueta);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
