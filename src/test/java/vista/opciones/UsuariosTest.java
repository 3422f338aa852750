package vista.opciones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vista.Componentes.boton;
import static vista.Componentes.primero;
import static vista.Componentes.todos;

import api.AppStrings;

import java.nio.file.Files;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import modelo.cliente.Employee;
import modelo.cliente.EmployeePermissions;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telrotia.checkbox.CheckableItem;

/** Pestaña USUARIOS sobre una base nueva: alta con permisos del árbol, edición, papelera y restaurar. */
class UsuariosTest {

    @BeforeAll
    static void baseNueva() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("usuarios-home").toString());
    }

    private static boolean contiene(List<Employee> lista, int id) {
        return lista.stream().anyMatch(e -> e.getId() == id);
    }

    /** Marca en el árbol de permisos los hijos dados del módulo con ese título. */
    private static void marcar(UserFormPanel form, String modulo, int... hijos) {
        DefaultMutableTreeNode raiz = (DefaultMutableTreeNode) primero(form, JTree.class).getModel().getRoot();
        for (int i = 0; i < raiz.getChildCount(); i++) {
            DefaultMutableTreeNode nodo = (DefaultMutableTreeNode) raiz.getChildAt(i);
            if (nodo.getUserObject().toString().equals(modulo)) {
                for (int h : hijos) {
                    ((CheckableItem) ((DefaultMutableTreeNode) nodo.getChildAt(h)).getUserObject()).setChecked(true);
                }
            }
        }
    }

    @Test
    void altaConPermisosEdicionPapeleraYRestaurar() throws Exception {
        // Sin usuario ni contraseña no se guarda nada.
        assertNull(new UserFormPanel().getUserIfValid());

        // AGREGAR USUARIO (UserFrame): datos y permisos de CLIENTES y USUARIOS en MIS CATALOGOS.
        UserFormPanel alta = new UserFormPanel();
        String[] datos = {"LUIS", "1234", "LUIS", "PEREZ", "5511112222", "luis@correo.mx"};
        List<JTextField> campos = todos(alta, JTextField.class); // usuario, contraseña, nombre, apellidos, teléfono, email
        for (int i = 0; i < datos.length; i++) campos.get(i).setText(datos[i]);
        marcar(alta, "MIS CATALOGOS", 0, 2);
        Employee nuevo = alta.getUserIfValid();
        assertNotNull(nuevo);
        assertTrue(nuevo.getId() > 0);
        assertEquals("101", new EmployeePermissions(nuevo.getId()).getModulo6());

        // Editar: se elige en la lista, se cambia el teléfono y se agrega PROVEEDORES, GUARDAR.
        UserPanel pantalla = new UserPanel();
        UserListPanel lista = primero(pantalla, UserListPanel.class);
        UserFormPanel form = primero(pantalla, UserFormPanel.class);
        lista.addUser(nuevo);
        int fila = -1;
        for (int i = 0; i < lista.table.getRowCount(); i++) {
            if (((Number) lista.table.getValueAt(i, 0)).intValue() == nuevo.getId()) fila = i;
        }
        final int elegida = fila;
        SwingUtilities.invokeAndWait(() -> lista.table.setRowSelectionInterval(elegida, elegida));
        assertTrue(form.hasUserSelected());
        form.fillForm(new Employee(nuevo.getId(), "LUIS", "PEREZ", "5533334444", "luis@correo.mx", "LUIS", "1234", true, "CAJERO"));
        marcar(form, "MIS CATALOGOS", 1);
        boton(pantalla, AppStrings.SAVE_DATA_LABEL).doClick();
        assertEquals("5533334444", new Employee(nuevo.getId()).getTelefono());
        assertEquals("111", new EmployeePermissions(nuevo.getId()).getModulo6());

        // ELIMINAR lo desactiva (papelera); RESTAURAR lo activa de nuevo.
        nuevo.setActivo(false);
        assertFalse(contiene(new Employee().findActive(), nuevo.getId()));
        assertTrue(contiene(new Employee().findInactive(), nuevo.getId()));
        nuevo.setActivo(true);
        assertTrue(contiene(new Employee().findActive(), nuevo.getId()));
    }

    /** Modelo de la tabla creado vacío: setUsers y addUser lo llenan. */
    @Test
    void modeloVacioSeLlena() {
        UserTableModel model = new UserTableModel();
        model.setUsers(List.of(new Employee(1, "ANA", "LOPEZ", "5511112222", "ana@correo.mx", "ANA", "1", true)));
        model.addUser(new Employee(2, "LUIS", "PEREZ", "5533334444", "luis@correo.mx", "LUIS", "2", true));
        assertEquals(2, model.getRowCount());
        assertEquals("LUIS", model.getValueAt(1, 1));
    }
}
