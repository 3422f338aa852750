/*
 * Remembers the user's last mouse press, key press or action so an error report can say where in
 * the interface it happened. install registers one global AWT listener, and each accepted event
 * goes through capturar. capturar builds a text description of the component's window, tabs, combo
 * box and container path and stores it in a single volatile field, so each capture replaces the
 * previous one. describeLastInteraction reads that field from any thread. It tells whether the
 * error is being reported while the captured event itself is still being dispatched.
 */
package app;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Conserva el contexto de la última interacción de interfaz (ratón, teclado
 * o acción) para relacionarlo con un error.
 */
public final class ContextoErrorUi {

    /**
     * The weak reference keeps the captured event from being held in memory; it is used only for
     * an identity comparison.
     */
    private record Captura(WeakReference<AWTEvent> evento, String detalle) {

    }

    /**
     * Volatile so that a capture written on the event thread is seen by a reporter on another
     * thread.
     */
    private static volatile Captura ultimaCaptura;
    /**
     * Read and written only inside the synchronized install, so repeated calls never add a second
     * listener.
     */
    private static boolean instalado;

    public static synchronized void install() {
        if (instalado) {
            return;
        }
        Toolkit.getDefaultToolkit().addAWTEventListener(ContextoErrorUi::capturar,
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK);
        instalado = true;
    }

    static void capturar(AWTEvent evento) {
        // Only presses are kept for mouse and key events, so the release, click or typed event
        // that follows does not overwrite the capture. Action events pass unfiltered.
        if (evento instanceof MouseEvent mouseEvent
                && mouseEvent.getID() != java.awt.event.MouseEvent.MOUSE_PRESSED) {
            return;
        }
        if (evento instanceof KeyEvent keyEvent
                && keyEvent.getID() != java.awt.event.KeyEvent.KEY_PRESSED) {
            return;
        }
        Object origen = evento.getSource();
        // Events whose source is not a Component are ignored.
        if (!(origen instanceof Component componente)) {
            return;
        }
        try {
            // On the event thread, the event being dispatched can differ from the one delivered
            // here, for example a mouse press that fires an action. The dispatched event is stored
            // so the identity test in describeLastInteraction matches it.
            AWTEvent eventoActual = SwingUtilities.isEventDispatchThread()
                    ? EventQueue.getCurrentEvent() : null;
            AWTEvent eventoOriginal = eventoActual != null ? eventoActual : evento;
            ultimaCaptura = new Captura(new WeakReference<>(eventoOriginal),
                    construirContexto(componente, evento.getClass().getSimpleName()));
        } catch (RuntimeException ignorado) {
            // Un fallo en el diagnóstico nunca debe alterar la interacción del usuario.
        }
    }

    public static String describeLastInteraction() {
        Captura captura = ultimaCaptura;
        if (captura == null) {
            return "ui.contexto=sin interacción capturada\n";
        }
        // Off the event thread, or once another event is being dispatched, the capture is reported
        // only as the last interaction.
        boolean mismoEventoActual = SwingUtilities.isEventDispatchThread()
                && captura.evento().get() == EventQueue.getCurrentEvent();
        return "ui.asociacion=" + (mismoEventoActual
                ? "evento actual"
                : "última interacción; puede no ser el origen del fallo")
                + '\n' + captura.detalle();
    }

    /**
     * Walks getParent from the component up to the top, recording each class with its z-order
     * index in the parent. It keeps the nearest JComboBox, and a tab title wherever the parent is
     * a JTabbedPane. Both lists are then reversed so the outermost comes first. For a field in tab
     * B [2] nested inside tab A [0], the tabs read "A [0] > B [2]" and the module is "A [0]".
     */
    private static String construirContexto(Component componente, String tipoEvento) {
        List<String> ruta = new ArrayList<>();
        List<String> pestanas = new ArrayList<>();
        JComboBox<?> desplegable = null;
        Component actual = componente;
        while (actual != null) {
            Container padre = actual.getParent();
            ruta.add(actual.getClass().getName()
                    + (padre == null ? "" : " [" + padre.getComponentZOrder(actual) + "]"));
            if (desplegable == null && actual instanceof JComboBox<?> combo) {
                desplegable = combo;
            }
            if (padre instanceof JTabbedPane tabs) {
                int indice = tabs.indexOfComponent(actual);
                if (indice >= 0) {
                    pestanas.add(sanitize(tabs.getTitleAt(indice)) + " [" + indice + "]");
                }
            }
            actual = padre;
        }
        Collections.reverse(ruta);
        Collections.reverse(pestanas);

        Window ventana = SwingUtilities.getWindowAncestor(componente);
        String ventanaClase = ventana == null ? "sin ventana" : ventana.getClass().getName();
        // Only Frame and Dialog titles are read; any other window gives an empty title.
        String ventanaTitulo = ventana instanceof Frame frame ? frame.getTitle()
                : ventana instanceof Dialog dialog ? dialog.getTitle() : "";

        StringBuilder sb = new StringBuilder();
        sb.append("ui.capturado=").append(LocalDateTime.now()).append('\n');
        sb.append("ui.evento=").append(sanitize(tipoEvento)).append('\n');
        sb.append("ui.ventana=").append(ventanaClase).append('\n');
        sb.append("ui.ventana.titulo=").append(sanitize(ventanaTitulo)).append('\n');
        sb.append("ui.modulo=").append(pestanas.isEmpty() ? "sin módulo identificable" : pestanas.get(0)).append('\n');
        sb.append("ui.pestanas=")
                .append(pestanas.isEmpty() ? "sin pestaña identificable" : String.join(" > ", pestanas)).append('\n');
        sb.append("ui.componente=").append(componente.getClass().getName()).append('\n');
        sb.append("ui.nombre=").append(sanitize(componente.getName())).append('\n');
        sb.append("ui.desplegable=")
                .append(desplegable == null ? "no identificado" : desplegable.getClass().getName()).append('\n');
        sb.append("ui.desplegable.nombre=").append(desplegable == null ? "" : sanitize(desplegable.getName()))
                .append('\n');
        sb.append("ui.ruta=").append(String.join(" > ", ruta)).append('\n');
        return sb.toString();
    }

    private static String sanitize(String valor) {
        if (valor == null) {
            return "";
        }
        // Null becomes empty. Line breaks become spaces so each value stays on its own key line.
        // The result is cut to 200 characters, and since replace keeps the length, the bound taken
        // from the original value is valid.
        return valor.replace('\n', ' ').replace('\r', ' ').substring(0, Math.min(valor.length(), 200));
    }
}
