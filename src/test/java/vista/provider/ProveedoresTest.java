package vista.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vista.Componentes.boton;
import static vista.Componentes.primero;

import api.AppStrings;

import java.nio.file.Files;
import java.util.List;

import javax.swing.SwingUtilities;

import modelo.cliente.Proveedor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Pestaña PROVEEDORES sobre una base nueva: alta, días de pedido y entrega, papelera y restaurar. */
class ProveedoresTest {

    @BeforeAll
    static void baseNueva() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("proveedores-home").toString());
    }

    private static boolean contiene(List<Proveedor> lista, int id) {
        return lista.stream().anyMatch(p -> p.getId() == id);
    }

    @Test
    void altaDiasPapeleraYRestaurar() throws Exception {
        ProviderPanel pantalla = new ProviderPanel();
        ProviderListPanel lista = primero(pantalla, ProviderListPanel.class);
        ProviderForm form = primero(pantalla, ProviderForm.class);

        // GUARDAR sin elegir proveedor no actualiza nada; el formulario vacío no pasa.
        boton(pantalla, AppStrings.SAVE_DATA_LABEL).doClick();
        assertFalse(form.isComplete());

        // AGREGAR: lo que guarda ProviderFrame con el formulario lleno.
        ProviderForm alta = new ProviderForm();
        alta.fillForm(new Proveedor(0, "DULCES DEL NORTE", "8112345678", "ventas@dulces.mx", "", "1000000", "0010000", true));
        assertTrue(alta.isComplete());
        Proveedor nuevo = alta.readProvider();
        nuevo.setId(nuevo.insert());
        lista.addProvider(nuevo);

        // Editar los días: se elige en la lista, se marcan lunes y jueves de entrega, GUARDAR.
        int fila = -1;
        for (int i = 0; i < lista.table.getRowCount(); i++) {
            if (((Number) lista.table.getValueAt(i, 0)).intValue() == nuevo.getId()) fila = i;
        }
        final int elegida = fila;
        SwingUtilities.invokeAndWait(() -> lista.table.setRowSelectionInterval(elegida, elegida));
        assertTrue(form.isExistingProvider());
        form.fillForm(new Proveedor(nuevo.getId(), "DULCES DEL NORTE", "8112345678", "ventas@dulces.mx", "",
                "1000000", "1001000", true));
        boton(pantalla, AppStrings.SAVE_DATA_LABEL).doClick();
        Proveedor guardado = new Proveedor(nuevo.getId());
        assertEquals("1000000", guardado.getDiasPedido());
        assertEquals("1001000", guardado.getDiasEntrega());

        // ELIMINAR lo desactiva (papelera); RESTAURAR lo activa de nuevo.
        guardado.setActivo(false);
        assertFalse(contiene(new Proveedor().findActive(), nuevo.getId()));
        assertTrue(contiene(new Proveedor().findInactive(), nuevo.getId()));
        guardado.setActivo(true);
        assertTrue(contiene(new Proveedor().findActive(), nuevo.getId()));
    }

    /** Modelo de la tabla creado vacío: setProviders y addProvider lo llenan. */
    @Test
    void modeloVacioSeLlena() {
        ProviderTableModel model = new ProviderTableModel();
        model.setProviders(new java.util.ArrayList<>(List.of(new Proveedor(1, "DULCES DEL NORTE", "8112345678", "", "", "", "", true))));
        model.addProvider(new Proveedor(2, "ABARROTES SUR", "8187654321", "", "", "", "", true));
        assertEquals(2, model.getRowCount());
        assertEquals("ABARROTES SUR", model.getValueAt(1, 1));
    }
}
