/*
 * Gathers the application's JOptionPane dialogs behind static methods: button icons, an
 * accept/cancel button pair, text prompts, confirmations and selection from a list. Most public
 * methods are aliases that forward to one of a few implementations (acceptIcon, cancelIcon,
 * acceptCancelOptions, showInput, showTypedConfirm, showOption), so a change there reaches every
 * alias. showDialog ties the button pair to JOptionPane.showOptionDialog, which answers with the
 * index of the pressed button. No state is kept, so the methods may be called in any order.
 */
package telrotia;

import api.AppStrings;
import api.AppUtils;

import java.awt.Component;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Diálogos de opción comunes sobre {@link JOptionPane}: íconos y botones de aceptar/cancelar,
 * captura de texto, confirmación y selección de una lista.
 *
 * <p>Con los botones de {@link #acceptCancelOptions()} la respuesta es el índice del botón:
 * 0 aceptar, 1 cancelar, -1 ventana cerrada.
 */
public final class OptionDialog {

    /**
     * The private constructor prevents instances; callers use only the static methods.
     */
    private OptionDialog() {
    }

    // --- Íconos de los botones ---

    public static ImageIcon acceptIcon() {
        // Looked up through AppUtils.loadIcon by bare file name, while acceptCancelOptions finds
        // the same picture by its class-path path "/i/ok_25x25.png".
        return AppUtils.loadIcon("ok_25x25.png");
    }

    public static ImageIcon cancelIcon() {
        return AppUtils.loadIcon("cancel_red_25x25.png");
    }

    /**
     * Aliases that call acceptIcon or cancelIcon again on each use, so they show the same picture.
     */
    public static ImageIcon iconoAceptar() { return acceptIcon(); }

    public static ImageIcon okIcon() { return acceptIcon(); }

    public static ImageIcon iconoCancelar() { return cancelIcon(); }

    // --- Botones aceptar / cancelar ---

    /** Aceptar (índice 0) y cancelar (índice 1), cada uno con su ícono si existe. */
    public static Object[] acceptCancelOptions() {
        // JOptionPane reports the chosen option by its array index, so accept must stay first (0)
        // and cancel second (1) for callers that compare the answer with 0.
        return new Object[] {
            optionLabel("/i/ok_25x25.png", AppStrings.ACCEPT_LABEL),
            optionLabel("/i/cancel_red_25x25.png", AppStrings.CANCEL_LABEL)
        };
    }

    /**
     * Aliases of acceptCancelOptions; each call builds a new array.
     */
    public static Object[] opcionesAceptarCancelar() { return acceptCancelOptions(); }

    public static Object[] opciones() { return acceptCancelOptions(); }

    public static Object[] getOptions() { return acceptCancelOptions(); }

    /**
     * With no resource found the button shows plain text; otherwise an HTML table puts the image
     * left of the text, both vertically centred, and Swing renders it inside the button.
     */
    private static String optionLabel(String iconResource, String text) {
        // The leading slash makes Class.getResource search from the class-path root instead of the
        // telrotia package folder.
        URL icon = OptionDialog.class.getResource(iconResource);
        if (icon == null) {
            return text;
        }
        return "<html><table cellspacing=\"0\" cellpadding=\"0\"><tr><td valign=\"middle\"><img src=\""
                + icon + "\"></td><td valign=\"middle\">&nbsp;" + text + "</td></tr></table></html>";
    }

    // --- Captura de texto: null si se cancela ---

    public static String showInput(Component parent, String message, String initial) {
        // Returns null when the user cancels or closes the window; initial is the text already in
        // the field.
        return JOptionPane.showInputDialog(parent, message, initial);
    }

    /**
     * Takes a title and message type but no initial text.
     */
    public static String showInput(Component parent, String message, String title, int messageType) {
        return JOptionPane.showInputDialog(parent, message, title, messageType);
    }

    public static String showInputDialog(Component parent, String message, String initial) { return showInput(parent, message, initial); }

    /**
     * Both start with an empty field and, like showInput, return null on cancel.
     */
    public static String promptInput(Component parent, String message) { return showInput(parent, message, ""); }

    public static String pedirTexto(Component parent, String message) { return showInput(parent, message, ""); }

    // --- Confirmación: YES_OPTION, NO_OPTION, CANCEL_OPTION u OK_OPTION, o CLOSED_OPTION ---

    public static int showTypedConfirm(Component parent, Object message, String title, int optionType, int messageType) {
        return JOptionPane.showConfirmDialog(parent, message, title, optionType, messageType);
    }

    public static int showConfirm(Component parent, Object message, String title, int optionType) {
        // Fixes the icon to the question message type.
        return showTypedConfirm(parent, message, title, optionType, JOptionPane.QUESTION_MESSAGE);
    }

    public static int confirm(Component parent, Object message, String title, int optionType) { return showConfirm(parent, message, title, optionType); }

    /** Muestra el panel con aceptar/cancelar; 0 si se acepta. */
    public static int showDialog(Component parent, JPanel panel, String title, int optionType) {
        // Because custom options are given, JOptionPane shows these two buttons instead of those
        // of optionType; the answer is 0 for accept, 1 for cancel, -1 when the window is closed.
        return JOptionPane.showOptionDialog(parent, panel, title, optionType, JOptionPane.PLAIN_MESSAGE,
                null, acceptCancelOptions(), null);
    }

    // --- Selección de un valor (o texto libre si values es null): null si se cancela ---

    public static Object showOption(Component parent, Object message, String title, int messageType,
            Icon icon, Object[] values, Object initial) {
        // With values null JOptionPane shows a text field and returns the typed String; with
        // values it shows a choice among them and returns the chosen element.
        return JOptionPane.showInputDialog(parent, message, title, messageType, icon, values, initial);
    }

    public static Object showInputDialog(Component parent, Object message, String title, int messageType, Icon icon, Object[] values, Object initial) { return showOption(parent, message, title, messageType, icon, values, initial); }

    public static Object showOptions(Component parent, Object message, String title, int messageType, Icon icon, Object[] values, Object initial) { return showOption(parent, message, title, messageType, icon, values, initial); }

    public static Object seleccionarOpcion(Component parent, Object message, String title, int messageType, Icon icon, Object[] values, Object initial) { return showOption(parent, message, title, messageType, icon, values, initial); }

    public static Object mostrarSeleccion(Component parent, Object message, String title, int messageType, Icon icon, Object[] values, Object initial) { return showOption(parent, message, title, messageType, icon, values, initial); }

    public static Object showDialog(Component parent, Object message, String title, int messageType, Icon icon, Object[] values, Object initial) { return showOption(parent, message, title, messageType, icon, values, initial); }
}
