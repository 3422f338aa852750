package vista;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Busca componentes dentro de una pantalla (los campos son privados: se llega a ellos como el usuario). */
public final class Componentes {

    private Componentes() {
    }

    /** Todos los descendientes del tipo dado, en el orden en que la pantalla los agregó. */
    public static <T> List<T> todos(Container raiz, Class<T> tipo) {
        List<T> lista = new ArrayList<>();
        for (Component c : raiz.getComponents()) {
            // A matching container is still searched, so its own matches of the same type follow
            // it in the list.
            if (tipo.isInstance(c)) lista.add(tipo.cast(c));
            if (c instanceof Container) lista.addAll(todos((Container) c, tipo));
        }
        return lista;
    }

    public static <T> T primero(Container raiz, Class<T> tipo) {
        // Throws IndexOutOfBoundsException when no component of that type exists.
        return todos(raiz, tipo).get(0);
    }

    /** El botón con ese texto; falla si no está en la pantalla. */
    public static AbstractButton boton(Container raiz, String texto) {
        // The text must match exactly, and the first button in add order wins.
        return todos(raiz, AbstractButton.class).stream()
                .filter(b -> texto.equals(b.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no está el botón " + texto));
    }

    /**
     * En un hilo aparte espera (hasta 10 s) a que se muestre una ventana que cumpla la condición, y
     * hace con ella la acción en el hilo de eventos: lo que haría el usuario con un diálogo modal.
     */
    public static void alAparecer(Predicate<Window> ventana, Consumer<Window> accion) {
        Thread t = new Thread(() -> {
            // 200 polls of 50 ms give the 10 s limit, not counting the 300 ms wait.
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && ventana.test(w)) {
                        // Un JOptionPane recién mostrado repone su valor en su evento COMPONENT_SHOWN,
                        // que puede llegar después del clic: se espera a que pase antes de actuar.
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            // If the thread is interrupted, it gives up without acting.
                            return;
                        }
                        SwingUtilities.invokeLater(() -> accion.accept(w));
                        // It acts only on the first matching window, once per call.
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread, so a dialog that never shows cannot keep the JVM running.
        t.setDaemon(true);
        t.start();
    }
}
