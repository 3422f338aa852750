package vista.mi_negocio.configuracion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vista.Componentes.boton;
import static vista.Componentes.primero;
import static vista.Componentes.todos;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;

import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JToggleButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telrotia.GiroComboBox;
import telrotia.RestrictedTextField;

/** MI NEGOCIO / CONFIGURACIÓN: los datos del negocio se guardan y se leen al volver a abrir. */
class ConfigPanelTest {

    @BeforeAll
    static void homeNuevo() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("config-home").toString());
    }

    @Test
    void guardaDatosDelNegocioYMuestraTodosLosBotones() {
        ConfigPanel config = new ConfigPanel("CONFIGURACIÓN", new ArrayList<>());
        // Botones que antes se creaban sin ponerse en la pantalla.
        boton(config, "IMPUESTOS");
        boton(config, "FACTURACIÓN");
        boton(config, "IMPRESORA/CATEGORÍA");
        // The exact class comparison ignores subclasses, so at least one plain JToggleButton must
        // be on the panel.
        assertTrue(todos(config, JToggleButton.class).stream().anyMatch(b -> b.getClass() == JToggleButton.class));

        BusinessSettingsPanel datos = primero(config, BusinessSettingsPanel.class);
        // The first RestrictedTextField of the business panel is the name.
        todos(datos, RestrictedTextField.class).get(0).setText("FARMACIA SAN JUAN");
        primero(datos, GiroComboBox.class).setSelectedItem("FARMACIA");
        boton(config, AppStrings.SAVE_LABEL).doClick();

        // Al siguiente inicio la configuración se lee del archivo.
        AppSetting.reload();
        assertEquals("FARMACIA SAN JUAN", AppSetting.NOMBRE.getValue());
        BusinessSettingsPanel otraVez = new BusinessSettingsPanel();
        assertEquals("FARMACIA SAN JUAN", otraVez.getNombre());
        assertEquals("FARMACIA", otraVez.getGiro());

        // Un tema guardado fuera de la lista muestra el último en lugar de fallar.
        AppUtils.saveConfig("LOOK_AND_FEEL", "12");
        AppSetting.reload();
        assertEquals(8, new BusinessSettingsPanel().getTema());

        // EDICIÓN MULTICAJA sin contraseña del servidor no se acepta.
        assertFalse(ServerConfigDialog.checkFields("MULTICAJA", "127.0.0.1", "3306", "isypos", "root", "").isEmpty());
        assertTrue(ServerConfigDialog.checkFields("MULTICAJA", "127.0.0.1", "3306", "isypos", "root", "clave").isEmpty());
    }
}
