/*
 * Shows a toast notification on the Swing event thread, mapping ToastType to
 * ToastNotification.Type by constant name.
 */
package api;

import java.awt.Image;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class Toast {

    public enum ToastType {
        SUCCESS, ERROR, WARNING, INFO
    }

    /**
     * Passes a null icon, leaving the icon choice to ToastNotification.
     */
    public static void show(String title, String message, ToastType type, int durationMs) {
        show(title, message, type, durationMs, null);
    }

    public static void show(String title, String message, ToastType type, int durationMs, Image iconOverride) {
        SwingUtilities.invokeLater(() -> {
            try {
                // valueOf needs a constant with the same name; a missing name or a null type
                // throws here and is only logged.
                ToastNotification.Type notificationType = ToastNotification.Type.valueOf(type.name());

                ToastNotification.show(title, message, notificationType, durationMs, iconOverride);
            } catch (Exception e) {
                Logger.getLogger(Toast.class.getName()).log(Level.WARNING, "Error mostrando toast: " + (title != null ? title + " - " : "") + message, e);
            }
        });
    }
}
