package seleccion.marca;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import modelo.producto.Marca;

/**
 * Avisa a quien escucha cada vez que se elige una marca en un selector.
 */
public final class BrandSelection {

    /**
     * CopyOnWriteArrayList lets listeners be added during a notification; the loop walks a
     * snapshot, so a listener added meanwhile misses the current marca.
     */
    private static final List<Consumer<Marca>> listeners = new CopyOnWriteArrayList<>();

    private BrandSelection() {
    }

    public static void addListener(Consumer<Marca> listener) {
        listeners.add(listener);
    }

    /**
     * Listeners run in registration order on the caller's thread; an exception stops the rest.
     */
    public static void notifySelected(Marca marca) {
        for (Consumer<Marca> listener : listeners) {
            listener.accept(marca);
        }
    }
}
