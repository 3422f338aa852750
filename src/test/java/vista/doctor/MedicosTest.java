/*
 * Checks that the MÉDICOS catalog tab appears only when the business type is FARMACIA, then takes
 * one doctor through form validation, insertion, selection in the list and an edit saved with the
 * screen's save button. The edit is read back by id, so the check sees what was stored, not what
 * the form holds. A second test inserts a name with an apostrophe and reads it back unchanged.
 */
package vista.doctor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vista.Componentes.boton;
import static vista.Componentes.primero;

import api.AppSetting;
import api.AppStrings;

import app.PermissionTabs;

import java.nio.file.Files;

import javax.swing.SwingUtilities;

import modelo.cliente.Doctor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Pestaña MÉDICOS: solo con giro FARMACIA; alta, lista y edición sobre una base nueva. */
class MedicosTest {

    @BeforeAll
    static void baseNueva() throws Exception {
        // Runs once before every test in the class, so whatever the tests write goes under a fresh
        // temporary home directory.
        System.setProperty("user.home", Files.createTempDirectory("medicos-home").toString());
    }

    @Test
    void pestanaDeFarmaciaAltaYEdicion() throws Exception {
        AppSetting.GIRO.setValue("FERRETERIA / TLAPALERIA / CONSTRUCCION");
        // With a non-pharmacy business type, PermissionTabs built with "1111" has three tabs;
        // switching to FARMACIA must add a fourth.
        assertEquals(3, new PermissionTabs("1111").getTabCount());
        AppSetting.GIRO.setValue("FARMACIA");
        PermissionTabs catalogos = new PermissionTabs("1111");
        assertEquals(4, catalogos.getTabCount());
        // The cast fails with ClassCastException if the doctor panel is not the tab at index 3.
        MedicoPanel pantalla = (MedicoPanel) catalogos.getComponentAt(3);
        DoctorPanel lista = primero(pantalla, DoctorPanel.class);
        MedicoFormPanel form = primero(pantalla, MedicoFormPanel.class);

        // Formulario vacío: no pasa.
        assertFalse(form.validarCampos());

        // AGREGAR MEDICO: lo que guarda MedicoFrame con el formulario lleno.
        MedicoFormPanel alta = new MedicoFormPanel();
        alta.setMedico(new Doctor(0, "DRA. SOFIA RUIZ", "5544443333", "sofia@clinica.mx", "1234567", "AV. JUAREZ 10", ""));
        assertTrue(alta.esValido());
        Doctor nueva = alta.getMedico();
        nueva.setId(nueva.insert());
        lista.addDoctor(nueva);
        assertTrue(new Doctor().findVisible().stream().anyMatch(d -> d.getId() == nueva.getId()));

        // Editar: se elige en la lista, se cambia la cédula, GUARDAR.
        int fila = -1;
        for (int i = 0; i < lista.table.getRowCount(); i++) {
            // Reads the id through Number so the match works whatever integer type the table model
            // stores; if no row matches, fila stays -1 and the selection call below throws
            // IllegalArgumentException.
            if (((Number) lista.table.getValueAt(i, 0)).intValue() == nueva.getId()) fila = i;
        }
        final int elegida = fila;
        // The selection is made on the event thread and waited for, so the list's selection
        // handling has filled the form before tieneMedico is checked.
        SwingUtilities.invokeAndWait(() -> lista.table.setRowSelectionInterval(elegida, elegida));
        assertTrue(form.tieneMedico());
        form.setMedico(new Doctor(nueva.getId(), "DRA. SOFIA RUIZ", "5544443333", "sofia@clinica.mx", "7654321", "AV. JUAREZ 10", ""));
        boton(pantalla, AppStrings.SAVE_DATA_LABEL).doClick();
        assertEquals("7654321", new Doctor(nueva.getId()).getCedula());
    }

    /** Un apellido con apóstrofo se guarda tal cual. */
    @Test
    void altaConApostrofo() {
        int id = new Doctor("DR. JUAN O'FARRILL", "5511112222", "juan@clinica.mx", "7777777", "CALLE 5", "").insert();
        // A positive id returned by insert is taken as a successful insert.
        assertTrue(id > 0);
        assertEquals("DR. JUAN O'FARRILL", new Doctor(id).getNombre());
    }
}
