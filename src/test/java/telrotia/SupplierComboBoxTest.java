/*
 * Checks that typing several words into the editable SupplierComboBox keeps only suppliers whose
 * name contains every word, in any order and regardless of case. The test inserts three suppliers
 * into the database under a temporary user.home and builds the combo on the event thread. It
 * simulates typing by setting the editor text and firing a key release, then waits for the delayed
 * filter and reads the remaining items.
 */
package telrotia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import modelo.cliente.Proveedor;

/** Al escribir en el combo editable quedan los proveedores que contienen todas las palabras. */
class SupplierComboBoxTest {

    private static String homeOriginal;

    @BeforeAll
    static void homeVacio() throws Exception {
        // La base en blanco se copia a este home al abrirse.
        homeOriginal = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("proveedores-home").toString());
    }

    @AfterAll
    static void restaurarHome() {
        System.setProperty("user.home", homeOriginal);
    }

    @Test
    void escribirFiltraPorTodasLasPalabrasEnCualquierOrden() throws Exception {
        // Only ACME SA DE CV holds both SA and ACME; ABARROTES SA lacks ACME and ACME lacks SA.
        new Proveedor("ACME SA DE CV", "", "", "", "", "", true).insert();
        new Proveedor("ABARROTES SA", "", "", "", "", "", true).insert();
        new Proveedor("ACME", "", "", "", "", "", true).insert();

        // A one-element array lets the lambda run on the event thread hand the combo back.
        SupplierComboBox[] combo = new SupplierComboBox[1];
        SwingUtilities.invokeAndWait(() -> combo[0] = new SupplierComboBox(false, false, 17, true));
        SwingUtilities.invokeAndWait(() -> {
            JTextField editor = (JTextField) combo[0].getEditor().getEditorComponent();
            // Lower case and the reverse word order of the stored name, to test both at once.
            editor.setText("sa acme");
            // A synthetic KEY_RELEASED for E; calling the listeners directly starts the filter
            // inside this invokeAndWait without going through the event queue.
            KeyEvent tecla = new KeyEvent(editor, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_E, 'e');
            for (KeyListener escucha : editor.getKeyListeners()) {
                escucha.keyReleased(tecla);
            }
        });
        // The sleep runs off the event thread, so the delayed filter can run on it meanwhile.
        Thread.sleep(600); // el filtro corre 180 ms después de la última tecla

        List<String> visibles = new ArrayList<>();
        // Items are read on the event thread after the filter has replaced them.
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < combo[0].getItemCount(); i++) {
                visibles.add(combo[0].getItemAt(i).getNombre());
            }
        });
        assertEquals(List.of("ACME SA DE CV"), visibles);
    }
}
