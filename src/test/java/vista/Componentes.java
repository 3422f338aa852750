package vista;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

/** Busca componentes dentro de una pantalla (los campos son privados: se llega a ellos como el usuario). */
public final class Componentes {

    private Componentes() {
    }

    /** Todos los descendientes del tipo dado, en el orden en que la pantalla los agregó. */
    public static <T> List<T> todos(Container raiz, Class<T> tipo) {
        List<T> lista = new ArrayList<>();
        for (Component c : raiz.getComponents()) {
            if (tipo.isInstance(c)) lista.add(tipo.cast(c));
            if (c instanceof Container) lista.addAll(todos((Container) c, tipo));
        }
        return lista;
    }

    public static <T> T primero(Container raiz, Class<T> tipo) {
        return todos(raiz, tipo).get(0);
    }

    /** El botón con ese texto; falla si no está en la pantalla. */
    public static AbstractButton boton(Container raiz, String texto) {
        return todos(raiz, AbstractButton.class).stream()
                .filter(b -> texto.equals(b.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no está el botón " + texto));
    }
}
