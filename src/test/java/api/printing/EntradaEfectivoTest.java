package api.printing;

import static api.printing.CupsQueues.TICKETS;
import static api.printing.CupsQueues.assertHolds;
import static api.printing.CupsQueues.printedText;
import static vista.Componentes.alAparecer;
import static vista.Componentes.primero;
import static vista.Componentes.todos;

import api.AppStrings;
import api.AppUtils;

import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;

import modelo.cliente.Employee;

import org.junit.jupiter.api.Test;

import telrotia.NumericTextField;
import telrotia.RestrictedTextField;

import vista.venta_productos.CashEntryDialog;

/**
 * ENTRADA DE EFECTIVO de la pantalla de venta con IMPRIMIR marcado: el comprobante sale por la
 * cola TICKETS (con pantalla: las pruebas corren con xvfb-run). Needs stubs/printing/cups.sh.
 */
class EntradaEfectivoTest {

    @Test
    void entradaConImprimirSacaElComprobante() throws Exception {
        // Set in the test before any settings call, so the printer setting goes into a fresh home.
        System.setProperty("user.home", Files.createTempDirectory("entrada-home").toString());
        CupsQueues.assertQueuesReady();
        AppUtils.setPrinterField("PRINTER_NAME", TICKETS);
        CashEntryDialog entrada = new CashEntryDialog(new Employee(1));

        String text = printedText(() -> {
            // Como el usuario: cantidad, comentario, IMPRIMIR y ACEPTAR en el diálogo abierto.
            alAparecer(w -> w instanceof JDialog && "ENTRADA DE EFECTIVO".equals(((JDialog) w).getTitle()), w -> {
                primero(w, NumericTextField.class).setText("125.50");
                primero(w, RestrictedTextField.class).setText("FONDO EXTRA");
                // Every checkbox is ticked, IMPRIMIR among them, so the receipt is printed.
                todos(w, JCheckBox.class).forEach(c -> c.setSelected(true));
                // findFirst().get() throws if no button text contains ACCEPT_LABEL.
                todos(w, AbstractButton.class).stream()
                        .filter(b -> b.getText().contains(AppStrings.ACCEPT_LABEL)).findFirst().get().doClick();
            });
            entrada.showEntryDialog(null);
        });

        // The concept line is expected even though only the amount and the comment were typed.
        assertHolds(text, "CONCEPTO : PARA PAGO A PROVEEDOR", "CANTIDAD : " + AppUtils.formatMoney(125.5f), "FONDO EXTRA");
    }
}
