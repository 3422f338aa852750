/*
 * Displays the pins or folios of a completed E-SERVICIOS sale in a modal dialog and lets the user
 * print the sale's two PDF receipts. The constructor stores the control and customer files in that
 * order. The print button looks up the ticket printer from the printer settings and sends each
 * file as its own print job.
 */
package api.eservices;

import api.AppStrings;
import api.AppUtils;
import api.printing.PrinterLookup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.List;

import javax.print.PrintService;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import modelo.cliente.Employee;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * Muestra los pines (o folios) de una venta de E-SERVICIOS y manda a la impresora de tickets
 * (PRINTER_NAME) los dos tickets en PDF: la copia de control y la del cliente.
 */
final class PrintPinDialog {

    private final Employee session;
    private final String servicio;
    private final List<String> pins;
    private final String resumen;
    /**
     * Printing follows this order, so the control copy always goes out before the customer copy.
     */
    private final File[] tickets;

    PrintPinDialog(Employee session, String servicio, List<String> pins, String resumen, File control, File cliente) {
        this.session = session;
        this.servicio = servicio;
        this.pins = pins;
        this.resumen = resumen;
        this.tickets = new File[]{control, cliente};
    }

    /** Modal: regresa al cerrarse. */
    void show(Component parent) {
        // The owner is the frame that contains parent, or none when no frame is found.
        JDialog dialog = new JDialog((Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent), servicio, true);
        dialog.setIconImage(AppUtils.loadImage("icon.png"));
        dialog.setLayout(new BorderLayout());

        // One pin per line below the summary and the attendant's name.
        JTextArea text = new JTextArea(resumen + "\nATENDIÓ : " + (session != null ? session.getNombre() : "")
                + "\n\nPIN / FOLIO :\n" + String.join("\n", pins), 10, 32);
        text.setEditable(false);
        dialog.add(new JScrollPane(text), BorderLayout.CENTER);

        JButton imprimir = new JButton("IMPRIMIR", AppUtils.loadIcon("print_25x25.png"));
        JButton cerrar = new JButton(AppStrings.CLOSE_LABEL);
        imprimir.addActionListener(e -> print());
        cerrar.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel();
        buttons.add(imprimir);
        buttons.add(cerrar);
        dialog.add(buttons, BorderLayout.SOUTH);
        // Enter in the dialog triggers printing.
        dialog.getRootPane().setDefaultButton(imprimir);

        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        // Because the dialog is modal, this call blocks until the user closes it, and printing can
        // be repeated while it stays open.
        dialog.setVisible(true);
    }

    private void print() {
        String printer = AppUtils.getPrinterProperties().getProperty("PRINTER_NAME", "");
        // An empty or unknown printer name ends here with an error that names it.
        PrintService service = PrinterLookup.resolvePrinter(printer);
        if (service == null) {
            AppUtils.showError(AppStrings.ERROR_LABEL, "IMPRESORA NO ENCONTRADA : " + printer, 5);
            return;
        }
        // Each file is a separate job named after the file; the first failure shows its message
        // and stops, so a failed control copy means the customer copy is not printed.
        for (File ticket : tickets) {
            // try-with-resources closes each loaded document once its job has been sent.
            try (PDDocument document = PDDocument.load(ticket)) {
                PrinterJob job = PrinterJob.getPrinterJob();
                job.setPrintService(service);
                job.setJobName(ticket.getName());
                job.setPageable(new PDFPageable(document));
                job.print();
            } catch (Exception ex) {
                AppUtils.showError(AppStrings.ERROR_LABEL, ex.getMessage(), 5);
                return;
            }
        }
    }
}
