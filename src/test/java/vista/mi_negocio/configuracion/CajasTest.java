/*
 * Inserts a cash register, builds the CAJAS panel from the stored list, and checks the
 * duplicate-description lookup. It then selects the new register's row and fires the first item of
 * the table's popup menu, expecting this machine's register setting to become that id.
 */
package vista.mi_negocio.configuracion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vista.Componentes.primero;

import api.AppSetting;

import java.nio.file.Files;

import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import modelo.caja.Caja;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vista.mi_negocio.configuracion.cajas.CajaPanel;

/** MI NEGOCIO / CAJAS: alta de una caja y ESTABLECER CAJA para este equipo. */
class CajasTest {

    @BeforeAll
    static void baseNueva() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("cajas-home").toString());
    }

    @Test
    void cajaNuevaQuedaComoLaDeEsteEquipo() throws Exception {
        Caja nueva = new Caja(0f, "CAJA MOSTRADOR");
        nueva.setId(nueva.insert());
        // The list is read after the insert, so the new register is among the rows.
        CajaPanel cajas = new CajaPanel(new Caja().listarCajas());
        // AGREGAR NUEVO rechaza una descripción que ya está en la lista.
        assertTrue(cajas.hasDescripcion("CAJA MOSTRADOR"));
        assertFalse(cajas.hasDescripcion("CAJA TERRAZA"));

        JTable tabla = primero(cajas, JTable.class);
        int fila = -1;
        for (int i = 0; i < tabla.getRowCount(); i++) {
            if (((Number) tabla.getValueAt(i, 0)).intValue() == nueva.getId()) fila = i;
        }
        final int elegida = fila;
        // The popup item acts on the selected row, so the selection must be in place first; a
        // missing row leaves -1 and the call throws.
        SwingUtilities.invokeAndWait(() -> tabla.setRowSelectionInterval(elegida, elegida));
        ((JMenuItem) tabla.getComponentPopupMenu().getComponent(0)).doClick();
        assertEquals(nueva.getId(), AppSetting.getIdCaja());
    }
}
