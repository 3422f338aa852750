package mikrotik.api;

import api.AppUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * Utilidades genéricas de Swing que se comparten entre múltiples paneles del proyecto,
 * para estilizar botones y menús con el mismo look-and-feel sin duplicar código.
 */
final class SwingHelper {

    /**
     * Aplica el estilo estándar a un botón: fuente 12 negrita, altura 34 y
     * margen interno. El ancho es el preferido más 12, con un mínimo de 135.
     *
     * @param button botón a estilizar.
     */
    static void styleButton(final AbstractButton button) {
        // The font must be set before getPreferredSize is read, so that the width is measured with
        // bold 12-point text.
        button.setFont(new Font("Segoe UI", Font.BOLD, 12));
        final Dimension current = button.getPreferredSize();
        final int h = 34;
        // For example, a preferred width of 100 gives max(112, 135) = 135, and 150 gives 162.
        final int w = Math.max(current.width + 12, 135);
        button.setPreferredSize(new Dimension(w, h));
        // The margin is set after measuring, so it does not change the width computed above.
        button.setMargin(new Insets(5, 10, 5, 10));
        button.setFocusPainted(false);
    }

    /**
     * Asocia un {@link JPopupMenu} a una {@link JTable}, mostrándolo cuando el
     * evento del ratón es el disparador de menú contextual de la plataforma.
     *
     * <p>Antes de mostrar el menú, la fila bajo el cursor se selecciona (si no lo
     * estaba ya), para que las acciones del menú operen sobre la fila correcta.
     *
     * @param table   tabla donde se registra el listener.
     * @param popup   menú a mostrar.
     */
    static void addPopupMenu(final JTable table, final JPopupMenu popup) {
        // Both press and release are checked because, depending on the platform, the popup trigger
        // comes on one or the other.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                handlePopup(e);
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                handlePopup(e);
            }

            private void handlePopup(final MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                // A click below the last row gives -1, and then no menu is shown.
                int row = table.rowAtPoint(e.getPoint());
                if (row >= 0) {
                    // A row that is already selected is not reselected, so an existing multi-row
                    // selection survives the right-click.
                    if (!table.isRowSelected(row)) {
                        table.setRowSelectionInterval(row, row);
                    }
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }

    /**
     * Muestra un mensaje usando los diálogos propios de {@code api.AppUtils}
     * según el tipo:
     *
     * <ul>
     *   <li>{@code ERROR_MESSAGE} → diálogo de error.</li>
     *   <li>{@code WARNING_MESSAGE} → diálogo de advertencia.</li>
     *   <li>Otros tipos ({@code INFORMATION_MESSAGE}, {@code QUESTION_MESSAGE},
     *       {@code PLAIN_MESSAGE}) → diálogo de información.</li>
     * </ul>
     *
     * <p>Si el mensaje no es una cadena (p. ej. un componente Swing arbitrario),
     * se usa el {@code JOptionPane.showMessageDialog} nativo.
     *
     * @param parentComponent componente que centra el diálogo (solo se usa con
     *                        {@code JOptionPane}).
     * @param message         mensaje a mostrar. Si es {@link String}, se usa el
     *                        diálogo propio; si no, se usa {@code JOptionPane}.
     * @param title           título del diálogo.
     * @param messageType     una de las constantes de {@link JOptionPane}
     *                        ({@code ERROR_MESSAGE}, {@code WARNING_MESSAGE},
     *                        {@code INFORMATION_MESSAGE},
     *                        {@code QUESTION_MESSAGE} o {@code PLAIN_MESSAGE}).
     */
    static void showMessage(final Component parentComponent,
                           final Object message,
                           final String title,
                           final int messageType) {
        // Si no es un String (p. ej. un JComponent arbitrario), usa JOptionPane nativo.
        if (!(message instanceof String)) {
            // This is the only path that uses parentComponent. The AppUtils dialogs below ignore
            // it.
            JOptionPane.showMessageDialog(parentComponent, message, title, messageType);
            return;
        }
        final String text = (String) message;
        switch (messageType) {
            case JOptionPane.ERROR_MESSAGE:
                AppUtils.showError(title, text, 5);
                break;
            case JOptionPane.WARNING_MESSAGE:
                AppUtils.showWarning(title, text, 4);
                break;
            case JOptionPane.QUESTION_MESSAGE:
                // Las preguntas se muestran como información.
                AppUtils.showInfo(title, text, 4);
                break;
            case JOptionPane.INFORMATION_MESSAGE:
            case JOptionPane.PLAIN_MESSAGE:
            // Any messageType that is not recognized also falls back to the information dialog.
            default:
                AppUtils.showInfo(title, text, 4);
                break;
        }
    }
}
