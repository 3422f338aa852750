/*
 * Shows a short-lived notice in the bottom-right corner of the usable screen area. show builds a
 * panel whose left stripe and title take the colour of the given Type, sizes the window with pack,
 * places it, and starts a one-shot Swing timer that disposes it.
 */
package api;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * Aviso temporal en la esquina inferior derecha de la pantalla; se cierra solo tras la duración
 * indicada. Lo usa api.Toast (siempre en el hilo de eventos).
 */
public final class ToastNotification {

    /**
     * Each constant holds the colour used for both the left stripe and the title text.
     */
    public enum Type {
        SUCCESS(new Color(46, 125, 50)), ERROR(new Color(198, 40, 40)), WARNING(new Color(239, 108, 0)), INFO(new Color(21, 101, 192));

        private final Color color;

        Type(Color color) {
            this.color = color;
        }
    }

    private ToastNotification() {
    }

    /**
     * A null title or message shows as empty text, and a null icon leaves the west side empty;
     * type must not be null, because its colour is read directly.
     */
    public static void show(String title, String message, Type type, int durationMs, Image icon) {
        JWindow window = new JWindow();
        window.setAlwaysOnTop(true);
        window.setFocusableWindowState(false);

        JPanel panel = new JPanel(new BorderLayout(10, 4));
        panel.setBackground(Color.WHITE);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 6, 0, 0, type.color),
                BorderFactory.createEmptyBorder(10, 12, 10, 14)));
        JLabel titleLabel = new JLabel(title != null ? title : "");
        titleLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14));
        titleLabel.setForeground(type.color);
        // The fixed-width HTML div makes long messages wrap at 280 pixels instead of widening the
        // window.
        JLabel messageLabel = new JLabel("<html><div style='width:280px'>" + (message != null ? message : "") + "</div></html>");
        messageLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        panel.add(titleLabel, BorderLayout.NORTH);
        panel.add(messageLabel, BorderLayout.CENTER);
        if (icon != null) {
            panel.add(new JLabel(new ImageIcon(icon.getScaledInstance(48, 48, Image.SCALE_SMOOTH))), BorderLayout.WEST);
        }
        window.add(panel);
        window.pack();

        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // pack has already set the size, so the window sits 20 pixels in from the bottom-right
        // corner of the maximum window bounds, which leave out areas such as a taskbar.
        window.setLocation(screen.x + screen.width - window.getWidth() - 20, screen.y + screen.height - window.getHeight() - 20);
        window.setVisible(true);

        // Durations below one second are raised to 1000 ms; for example, 300 becomes 1000.
        Timer timer = new Timer(Math.max(durationMs, 1000), e -> window.dispose());
        timer.setRepeats(false);
        timer.start();
    }
}
