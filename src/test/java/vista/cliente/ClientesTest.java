package vista.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vista.Componentes.boton;
import static vista.Componentes.primero;

import api.AppStrings;

import java.nio.file.Files;

import javax.swing.SwingUtilities;

import modelo.cliente.Cliente;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Pestaña CLIENTES sobre una base nueva: alta, edición de crédito y facturación, papelera y restaurar. */
class ClientesTest {

    @BeforeAll
    static void baseNueva() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("clientes-home").toString());
    }

    private static boolean contiene(java.util.List<Cliente> lista, int id) {
        return lista.stream().anyMatch(c -> c.getId() == id);
    }

    @Test
    void altaEdicionPapeleraYRestaurar() throws Exception {
        ClientesPanel pantalla = new ClientesPanel();
        CustomerListPanel lista = primero(pantalla, CustomerListPanel.class);
        CustomerFormPanel form = primero(pantalla, CustomerFormPanel.class);

        // Nombre, teléfono y email vacíos: el formulario no pasa.
        assertFalse(form.isFormValid());

        // AGREGAR CLIENTE: lo que hace ClienteFrame al guardar el formulario lleno.
        CustomerFormPanel alta = new CustomerFormPanel();
        alta.loadCustomer(new Cliente(0, 1, "ANA LOPEZ", "5512345678", "ana@correo.mx", 0f, "CALLE 1", "",
                0f, false, 0f, true, "", "", "616", "", "S01", ""));
        assertTrue(alta.isFormValid());
        Cliente nueva = alta.getCustomer();
        nueva.setId(nueva.insert());
        lista.addCustomer(nueva);
        assertTrue(contiene(new Cliente().listVisibles(true), nueva.getId()));

        // Editar: se elige en la lista, se cambia el límite de crédito y los datos fiscales, GUARDAR.
        int fila = -1;
        for (int i = 0; i < lista.customerTable.getRowCount(); i++) {
            if (((Integer) lista.customerTable.getValueAt(i, 0)) == nueva.getId()) fila = i;
        }
        final int elegida = fila;
        SwingUtilities.invokeAndWait(() -> lista.customerTable.setRowSelectionInterval(elegida, elegida));
        form.loadCustomer(new Cliente(nueva.getId(), 1, "ANA LOPEZ", "5512345678", "ana@correo.mx", 0f, "CALLE 1", "",
                0f, true, 500f, false, "LOAA800101AB1", "ANA LOPEZ", "612", "06000", "G03", "ana@correo.mx"));
        boton(pantalla, AppStrings.SAVE_DATA_LABEL).doClick();
        Cliente guardada = new Cliente(nueva.getId());
        assertEquals(500f, guardada.getLimiteCredito());
        assertFalse(guardada.getLimiteCreditoIlimitado());
        assertEquals("LOAA800101AB1", guardada.getRfc());

        // ELIMINAR manda a la papelera (visible = false); RESTAURAR la regresa.
        guardada.setVisible(false);
        assertFalse(contiene(new Cliente().listVisibles(true), nueva.getId()));
        assertTrue(contiene(new Cliente().listNoVisibles(), nueva.getId()));
        guardada.setVisible(true);
        assertTrue(contiene(new Cliente().listVisibles(true), nueva.getId()));
    }
}
