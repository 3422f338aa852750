package vista.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vista.Componentes.boton;
import static vista.Componentes.primero;
import static vista.Componentes.todos;

import api.AppStrings;
import api.AppUtils;
import api.cfdi.FacturacionTest;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import modelo.cliente.Cliente;
import modelo.zona.Zona;

import telrotia.ProductComboPanel;
import telrotia.RestrictedTextField;

import vista.clientes.eliminados.ClientesEliminadosPanel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Pestaña CLIENTES sobre una base nueva: alta, edición de crédito y facturación, papelera y restaurar;
 * datos fiscales de la pestaña FACTURACIÓN hasta el CFDI de su venta (PAC de prueba, stubs/pac).
 */
class ClientesTest {

    /** Base nueva (home temporal) con el PAC de prueba y un emisor, para facturar a un cliente. */
    @BeforeAll
    static void baseNueva() throws Exception {
        FacturacionTest.baseYPac();
    }

    @AfterAll
    static void fin() throws Exception {
        FacturacionTest.fin();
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

    /** Datos fiscales tecleados en la pestaña FACTURACIÓN (uso G01 incluido): vuelven al editar y van en el CFDI de su venta. */
    @Test
    void datosFiscalesEnLaFacturaDeSuVenta() throws Exception {
        ClientesPanel pantalla = new ClientesPanel();
        CustomerListPanel lista = primero(pantalla, CustomerListPanel.class);
        // AGREGAR CLIENTE: nombre, teléfono y email; en FACTURACIÓN, RFC y datos fiscales; GUARDAR.
        SwingUtilities.invokeAndWait(() -> {
            boton(pantalla, AppStrings.ADD_LABEL + " CLIENTE").doClick();
            ClienteFrame ventana = Arrays.stream(Window.getWindows()).filter(ClienteFrame.class::isInstance)
                    .map(ClienteFrame.class::cast).findFirst().orElseThrow();
            List<JTextField> datos = todos(ventana, JTextField.class);
            datos.get(0).setText("LUIS REYES");
            datos.get(1).setText("5598765432");
            datos.get(2).setText("luis@correo.mx");
            Container facturacion = pestanaFacturacion(ventana);
            List<JTextField> fiscales = todos(facturacion, JTextField.class);
            fiscales.get(0).setText("REGL800101AB1");
            fiscales.get(1).setText("LUIS REYES GARCIA");
            fiscales.get(2).setText("06000");
            todos(facturacion, JComboBox.class).get(0).setSelectedIndex(4); // 612 - Personas Físicas con Actividades...
            todos(facturacion, JComboBox.class).get(1).setSelectedIndex(0); // G01 - Adquisición de mercancías
            boton(ventana, AppStrings.SAVE_LABEL).doClick();
        });
        int id = new Cliente().listVisibles(true).stream().filter(c -> c.getNombre().equals("LUIS REYES"))
                .findFirst().orElseThrow().getId();

        // Editar: al elegirlo en la lista, la pestaña FACTURACIÓN del formulario muestra sus datos.
        for (int i = 0; i < lista.customerTable.getRowCount(); i++) {
            if (((Integer) lista.customerTable.getValueAt(i, 0)) == id) {
                final int fila = i;
                SwingUtilities.invokeAndWait(() -> lista.customerTable.setRowSelectionInterval(fila, fila));
            }
        }
        Container editada = pestanaFacturacion(primero(pantalla, CustomerFormPanel.class));
        assertEquals(List.of("REGL800101AB1", "LUIS REYES GARCIA", "06000"),
                todos(editada, JTextField.class).stream().limit(3).map(JTextField::getText).toList());
        assertTrue(todos(editada, JComboBox.class).get(0).getSelectedItem().toString().startsWith("612"));

        // Una venta suya, facturada con el PAC de prueba: el receptor del CFDI timbrado es él, con su uso.
        String[] factura = FacturacionTest.facturar(FacturacionTest.ventaAlCliente(id));
        String xml = Files.readString(Path.of(AppUtils.getDataDirectory(), "facturas",
                "A_" + factura[2] + "_" + factura[1] + ".xml"));
        assertTrue(xml.contains("Rfc=\"REGL800101AB1\"") && xml.contains("Nombre=\"LUIS REYES GARCIA\"")
                && xml.contains("DomicilioFiscalReceptor=\"06000\"") && xml.contains("RegimenFiscalReceptor=\"612\"")
                && xml.contains("UsoCFDI=\"G01\""), xml);
    }

    /** Uso CFDI de cuatro caracteres (CP01 - Pagos) elegido en FACTURACIÓN: se guarda completo. */
    @Test
    void usoCfdiDeCuatroCaracteres() {
        CustomerFormPanel form = new CustomerFormPanel();
        todos(pestanaFacturacion(form), JComboBox.class).get(1).setSelectedItem("CP01 - Pagos");
        assertEquals("CP01", form.getCustomer().getUsoCfdi());
    }

    /** Uso CFDI elegido (D01) y luego se corrige el último carácter del RFC: el uso elegido se queda. */
    @Test
    void usoCfdiElegidoSeQuedaAlCorregirRfc() throws Exception {
        CustomerFormPanel form = new CustomerFormPanel();
        Container facturacion = pestanaFacturacion(form);
        JTextField rfc = todos(facturacion, JTextField.class).get(0);
        rfc.setText("REGL800101AB1");
        todos(facturacion, JComboBox.class).get(1).setSelectedItem("D01 - Honorarios médicos, dentales y gastos hospitalarios");
        rfc.getDocument().remove(12, 1);
        rfc.getDocument().insertString(12, "2", null);
        assertEquals("D01", form.getCustomer().getUsoCfdi());
    }

    /** Al editar un cliente con límite de crédito, el campo LÍMITE CRÉDITO se vacía: se guarda como 0. */
    @Test
    void edicionConLimiteDeCreditoVacio() {
        CustomerFormPanel form = new CustomerFormPanel();
        form.loadCustomer(new Cliente(5, 1, "ANA LOPEZ", "5512345678", "ana@correo.mx", 0f, "CALLE 1", "",
                0f, false, 500f, false, "", "", "616", "", "S01", ""));
        todos(form, telrotia.NumericTextField.class).get(0).setText("");
        assertEquals(0f, form.getCustomer().getLimiteCredito());
    }

    /** AGREGAR CLIENTE con otra zona de envío elegida: el cliente nuevo lleva esa zona. */
    @Test
    void altaConZonaElegida() {
        new CustomerFormPanel(); // carga las zonas existentes
        int zona = new Zona("2 NORTE", "", "PENDIENTE", true).insert();
        CustomerFormPanel alta = new CustomerFormPanel();
        primero(alta, ProductComboPanel.class).selectById(zona);
        assertEquals(zona, alta.getCustomer().getIdZona());
    }

    /** Un "(" pegado en BUSCAR de la lista y de la papelera filtra como texto (ningún cliente lo lleva). */
    @Test
    void buscarConParentesis() {
        for (Container lista : List.of(new CustomerListPanel(), new ClientesEliminadosPanel(new ArrayList<>()))) {
            RestrictedTextField buscar = primero(lista, RestrictedTextField.class);
            buscar.setText("(");
            for (KeyListener l : buscar.getKeyListeners()) {
                l.keyReleased(new KeyEvent(buscar, KeyEvent.KEY_RELEASED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_V, 'V'));
            }
            assertEquals(0, primero(lista, javax.swing.JTable.class).getRowCount());
        }
    }

    private static Container pestanaFacturacion(Container formulario) {
        JTabbedPane pestanas = primero(formulario, JTabbedPane.class);
        pestanas.setSelectedIndex(pestanas.indexOfTab("FACTURACIÓN"));
        return (Container) pestanas.getSelectedComponent();
    }
}
