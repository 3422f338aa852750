package vista.mi_negocio.ticket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static vista.Componentes.boton;
import static vista.Componentes.todos;

import api.AppStrings;
import api.AppUtils;

import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import modelo.CategoriaImpresora;
import modelo.cliente.Employee;
import modelo.producto.Classification;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telrotia.RestrictedTextField;
import vista.mi_negocio.configuracion.BusinessSettingsPanel;

/** MI NEGOCIO / IMPRESORA: pestañas de tickets, encabezado guardado y pestaña de categorías. */
class TicketTabbedPaneTest {

    @BeforeAll
    static void homeNuevo() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("tickets-home").toString());
    }

    @Test
    void encabezadoDelTicketDeVentaYPestanaDeCategorias() throws Exception {
        // Una máscara MOSTRAR incompleta toma la de omisión en vez de romper la vista previa.
        AppUtils.setTicketField("MOSTRAR", "1");
        TicketTabbedPane tickets = new TicketTabbedPane(new Employee(1));
        TicketConfigPanel5 venta = (TicketConfigPanel5) tickets.getComponentAt(0);

        // ACTUALIZAR/TICKETS de CONFIGURACIÓN manda los datos del negocio; GUARDAR los deja en el archivo.
        BusinessSettingsPanel negocio = new BusinessSettingsPanel();
        todos(negocio, RestrictedTextField.class).get(0).setText("ABARROTES LUPITA");
        tickets.update(null, negocio);
        boton(venta, AppStrings.SAVE_LABEL).doClick();
        assertEquals("ABARROTES LUPITA", AppUtils.getPrinterProperties().getProperty("TITULO"));

        // La pestaña CATEGORÍA se construye al elegirla: editor de impresión por categoría.
        int categoria = tickets.indexOfTab("TICKET/CATEGORÍA");
        SwingUtilities.invokeAndWait(() -> tickets.setSelectedIndex(categoria));
        assertInstanceOf(vista.mi_negocio.ticket2.TicketSettingsPanel.class, tickets.getComponentAt(categoria));
    }

    @Test
    void cambiarAImpresora2GuardaSusPropiosDatos() {
        // Impresora 1 con letra y separador distintos de los de la impresora 2 ("_" por omisión).
        AppUtils.setTicketField("FONT_NAME", "Monospaced");
        AppUtils.setTicketField("FONT_NAME_2", "Serif");
        AppUtils.setTicketField("LINE_CHARACTER", "=====");
        TicketConfigPanel5 venta = new TicketConfigPanel5();
        boton(venta, AppStrings.PRINTER_LABEL + " 1").doClick();
        assertEquals("Serif", AppUtils.getPrinterProperties().getProperty("FONT_NAME_2"));
        assertEquals('_', AppUtils.getPrinterProperties().getProperty("LINE_CHARACTER_2").charAt(0));
    }

    @Test
    void categoriaElegidaTrasBuscarEsLaDeLaFilaVisible() throws Exception {
        // BUSCAR deja visible solo la segunda categoría; ELIMINAR/IMPRIMIR deben tomar esa, no la primera.
        ArrayList<CategoriaImpresora> lista = new ArrayList<>();
        lista.add(new CategoriaImpresora(new Classification(7, "BEBIDAS"), "COCINA"));
        lista.add(new CategoriaImpresora(new Classification(8, "POSTRES"), "BARRA"));
        vista.mi_negocio.ticket2.CategoryPanel panel = new vista.mi_negocio.ticket2.CategoryPanel(lista);
        SwingUtilities.invokeAndWait(() -> {
            panel.filter("BARRA");
            todos(panel, javax.swing.JTable.class).get(0).setRowSelectionInterval(0, 0);
        });
        assertEquals("BARRA", panel.getSelectedItem().getImpresora());
    }

    @Test
    void cambiarLaImpresoraDeUnaCategoriaGuardadaCambiaSoloEsaFila() {
        int bebidas = new CategoriaImpresora(new Classification(7, "BEBIDAS"), "COCINA").insert();
        int postres = new CategoriaImpresora(new Classification(8, "POSTRES"), "BARRA").insert();
        CategoriaImpresora cambiada = new CategoriaImpresora().listAll().stream().filter(c -> c.getId() == postres).findFirst().get();
        cambiada.setImpresora("CAJA");
        cambiada.update();
        for (CategoriaImpresora c : new CategoriaImpresora().listAll()) {
            if (c.getId() == bebidas || c.getId() == postres) {
                assertEquals(c.getId() == postres ? "CAJA" : "COCINA", c.getImpresora());
                assertEquals(c.getId() == postres ? 8 : 7, c.getIdClasificacion());
            }
        }
    }
}
