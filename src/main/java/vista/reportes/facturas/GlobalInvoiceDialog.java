/*
 * Builds a modal dialog for a global invoice. The date pickers and search button start a ticket
 * search task, and the ticket list and totals, held in package-visible fields, feed a read-only
 * table and a totals label. The issue button sends every held ticket id, with the chosen
 * periodicity, month and year, to an issue task. Both tasks start only after
 * setControlsEnabled(true) has disabled the three buttons. showError displays a failure's message
 * after unwrapping one level of cause.
 */
package vista.reportes.facturas;

import api.AppUtils;

import com.toedter.calendar.JDateChooser;

import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.OptionDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import modelo.reportes.RangoReporte;

/**
 * Dialogo de Factura Global (CFDI 4.0): selecciona el periodo, busca los
 * tickets pendientes y emite la factura global con ellos.
 */
public final class GlobalInvoiceDialog extends JDialog {

    /**
     * Both choosers start on the current date, so a search with no changes covers a single day.
     */
    private JDateChooser fromDateChooser;
    private JDateChooser toDateChooser;
    /**
     * Each item begins with a two-character code, and that code is all the issue action sends.
     */
    private JComboBox<String> periodicityCombo;
    private JComboBox<String> monthCombo;
    private JTable ticketTable;
    TicketTableModel tableModel;
    IconLabel totalsLabel;
    private IconButton searchButton;
    private IconButton issueButton;
    private IconButton closeButton;

    /**
     * The issue action works from this list, not from the table rows or their selection; while the
     * list is empty, issuing stops at a warning.
     */
    List<TicketRow> tickets = new ArrayList<>();
    /**
     * Running sums for the listed tickets; total is the amount quoted in the issue confirmation.
     */
    float subtotal = 0f;
    float taxes = 0f;
    float total = 0f;

    public GlobalInvoiceDialog(Frame parent) {
        // The third argument makes the dialog modal, so it blocks input to the parent frame until
        // it is closed.
        super(parent, "Generación de Factura Global (CFDI 4.0)", true);
        setLayout(new BorderLayout(10, 10));

        // PANEL SUPERIOR DE CONFIGURACIÓN
        
        JPanel topPanel = new JPanel(new GridLayout(2, 1, 5, 5));
        
        // 1. Fila de fechas
        JPanel datePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        fromDateChooser = new JDateChooser(new java.util.Date());
        toDateChooser = new JDateChooser(new java.util.Date());
        
        datePanel.add(new IconLabel("Desde:"));
        datePanel.add(fromDateChooser);
        datePanel.add(new IconLabel("Hasta:"));
        datePanel.add(toDateChooser);
        
        searchButton = new IconButton("Buscar Tickets", "/i/search_25x25.png", 12);
        // Validates the range, formats both ends as yyyy-MM-dd text, disables the buttons and only
        // then starts the search task.
        searchButton.addActionListener(e -> {
            java.util.Date from = fromDateChooser.getDate();
            java.util.Date to = toDateChooser.getDate();

            // Validación del rango de fechas
            String invalidRange = modelo.reportes.RangoReporte.validar(from, to);
            // validar returns null for an acceptable range and otherwise a message, which is shown
            // as info instead of searching.
            if (invalidRange != null) {
                AppUtils.showInfo("FACTURACIÓN", invalidRange, 4);
                return;
            }

            // Formato para el reporte (yyyy-MM-dd)
            SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");
            // A null date that passed validation is replaced by today, so an empty field means the
            // current day.
            String dateFrom = dbFormat.format(from != null ? from : new java.util.Date());
            String dateTo = dbFormat.format(to != null ? to : new java.util.Date());

            // Passing true disables all three buttons, so no second search, issue or close can
            // start while the task runs; they stay disabled until setControlsEnabled(false) is
            // called.
            setControlsEnabled(true);
            new TicketSearchTask(this, dateFrom, dateTo).execute();
        });
        datePanel.add(searchButton);
        
        // 2. Fila de periodicidad y mes (SAT)
        JPanel periodPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        
        String[] periods = {"01 - Diario", "02 - Semanal", "03 - Quincenal", "04 - Mensual"};
        periodicityCombo = new JComboBox<>(periods);
        
        String[] months = {"01 - Enero", "02 - Febrero", "03 - Marzo", "04 - Abril", "05 - Mayo", "06 - Junio", 
                           "07 - Julio", "08 - Agosto", "09 - Septiembre", "10 - Octubre", "11 - Noviembre", "12 - Diciembre"};
        monthCombo = new JComboBox<>(months);
        
        // Seleccionar el mes actual por defecto
        int currentMonth = Integer.parseInt(new SimpleDateFormat("MM").format(new java.util.Date())) - 1;
        monthCombo.setSelectedIndex(Math.max(0, currentMonth));
        
        periodPanel.add(new IconLabel("Periodicidad:"));
        periodPanel.add(periodicityCombo);
        periodPanel.add(new IconLabel("Mes:"));
        periodPanel.add(monthCombo);
        
        topPanel.add(datePanel);
        topPanel.add(periodPanel);
        
        add(topPanel, BorderLayout.NORTH);

        // PANEL CENTRAL - TABLA DE TICKETS
        
        String[] columns = {"Folio Ticket", "Fecha", "Subtotal Facturable", "Impuestos", "Total Ticket"};
        tableModel = new TicketTableModel(this, columns, 0);
        ticketTable = new JTable(tableModel);
        // Several rows can be selected, but the issue action ignores the selection and sends every
        // ticket in tickets.
        ticketTable.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        ticketTable.setRowHeight(22);
        JScrollPane scrollPane = new JScrollPane(ticketTable);
        add(scrollPane, BorderLayout.CENTER);

        // PANEL INFERIOR - TOTALES Y BOTONES DE ACCIÓN
        
        JPanel bottomPanel = new JPanel(new BorderLayout(5, 5));
        
        totalsLabel = new IconLabel("Tickets: 0  |  Subtotal: $0.00  |  Impuestos: $0.00  |  Total Global: $0.00", 14);
        
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 5));
        
        issueButton = new IconButton("Emitir Factura Global SAT", "/i/receipt_50x50.png", 12);
        closeButton = new IconButton("Cerrar", "/i/cancel_red_25x25.png", 12);
        
        issueButton.addActionListener(e -> {
            if (tickets.isEmpty()) {
                AppUtils.showWarning("FACTURA GLOBAL", "Busque tickets pendientes primero", 3);
                return;
            }

            // Only YES_OPTION proceeds; with total 1500 and 4 listed tickets, the question quotes
            // the formatted 1500 and 4 tickets.
            int confirm = OptionDialog.confirm(this,
                    "¿Generar la factura global por " + AppUtils.formatCurrency(total) +
                            " para " + tickets.size() + " tickets?",
                    "CONFIRMAR FACTURA GLOBAL", JOptionPane.YES_NO_OPTION);

            if (confirm == JOptionPane.YES_OPTION) {
                List<Integer> ticketIds = tickets.stream().map(t -> t.ticketId).toList();
                // Only the two-character code is sent: "04 - Mensual" gives "04", and "12 -
                // Diciembre" gives "12".
                String periodicity = ((String) this.periodicityCombo.getSelectedItem()).substring(0, 2);
                String month = ((String) monthCombo.getSelectedItem()).substring(0, 2);
                // The year comes from the start date, or today if that is empty, while the month
                // comes from the combo; the code does not check the two against each other.
                String year = new SimpleDateFormat("yyyy").format(
                        fromDateChooser.getDate() != null ? fromDateChooser.getDate() : new java.util.Date());

                setControlsEnabled(true);
                new IssueInvoiceTask(this, ticketIds, periodicity, month, year).execute();
            }
        });
        
        closeButton.addActionListener(e -> dispose());
        
        buttonsPanel.add(issueButton);
        buttonsPanel.add(closeButton);
        
        bottomPanel.add(totalsLabel, BorderLayout.NORTH);
        bottomPanel.add(buttonsPanel, BorderLayout.SOUTH);
        
        add(bottomPanel, BorderLayout.SOUTH);

        setSize(800, 520);
        setLocationRelativeTo(parent);
    }

    /**
     * The flag is inverted onto the buttons: true disables search, issue and close, and false
     * enables them.
     */
    void setControlsEnabled(boolean b) {
        searchButton.setEnabled(!b);
        issueButton.setEnabled(!b);
        closeButton.setEnabled(!b);
    }

    /**
     * One pending ticket held as plain values; the constructor copies each argument into the
     * matching field.
     */
    static final class TicketRow {
        int ticketId;
        String date;
        float subtotal;
        float taxes;
        float total;

        TicketRow(int ticketId, String date, float subtotal, float taxes, float total) {
            this.ticketId = ticketId;
            this.date = date;
            this.subtotal = subtotal;
            this.taxes = taxes;
            this.total = total;
        }
    }

    /**
     * Shows the message of the exception's direct cause when there is one, and otherwise the
     * exception's own message. Only one level is unwrapped: an exception wrapping another with
     * message X displays X.
     */
    void showError(Exception e) {
        final Throwable raiz = (e.getCause() == null) ? e : e.getCause();
        JOptionPane.showMessageDialog(this, raiz.getMessage(), "FACTURACIÓN", JOptionPane.ERROR_MESSAGE);
    }
}
