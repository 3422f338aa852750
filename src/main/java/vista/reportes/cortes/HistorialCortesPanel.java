/*
 * Shows the cash-cut history as a sortable table with a text filter and paged loading.
 * cargarCortes sets up a ReportesPaginador for the CORTES report and returns a first-page fetch
 * for the caller to run off the event thread. mostrarPagina then passes that page to the
 * paginador, which fills the table through reemplazarFilas; through the bound scroll pane, later
 * pages are appended to the rows already loaded. The text filter only narrows rows already present
 * in the model.
 */
package vista.reportes.cortes;

import api.AppStrings;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;
import telrotia.TitledEtchedBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.reportes.FiltroReporte;
import modelo.reportes.HistorialReporte;
import modelo.reportes.ReporteTabla;
import modelo.reportes.ReportesCargaService;
import modelo.reportes.ReportesSql;

import vista.reportes.carga.LatestRequestLoader;
import vista.reportes.carga.ReportesPaginador;

public final class HistorialCortesPanel extends JPanel {

    /**
     * Pages arrive as lists of String[] rows that follow HistorialTableModel's eleven columns.
     */
    private final ReportesPaginador<ArrayList<String[]>> paginador
            = new ReportesPaginador<>();
    private JTable tabla;
    private HistorialTableModel modeloTabla;
    private RestrictedTextField filtro;

    public HistorialCortesPanel() {
        super(new BorderLayout());

        super.setBorder(new TitledEtchedBorder(" LISTA DE CORTES DE CAJA REALIZADOS"));

        ArrayList<String[]> corteData = new ArrayList<>();

        this.modeloTabla = new HistorialTableModel(corteData);
        this.tabla = new JTable(this.modeloTabla);
        this.tabla.setAutoCreateRowSorter(true);
        this.tabla.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        this.tabla.setRowHeight(18);

        filtro = new RestrictedTextField("", 30, 60, 15);
        filtro.setToolTipText("Filtra los registros cargados; "
                + "las fechas se aplican a todo el período.");
        filtro.setAllowedChars(new char[]{'#', ' ', '.', '@'}, false);

        JPanel filterPanel = new JPanel();

        JLabel label = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        label.setDisplayedMnemonic(KeyEvent.VK_B);
        label.setLabelFor(filtro);

        filterPanel.add(label);
        filterPanel.add(filtro);
        super.add(filterPanel, BorderLayout.NORTH);

        JScrollPane scroll = new JScrollPane(tabla);
        // Merge rule for further pages: a copy of the current rows with the new page appended, so
        // 50 loaded rows plus 50 fetched give 100.
        paginador.bindScrollPane(scroll, (actual, nueva) -> {
            var combinada = new ArrayList<>(actual);
            combinada.addAll(nueva);
            return combinada;
        });
        super.add(scroll);

        this.filtro.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Every released key except Enter refilters, so the view follows the text as it is
                // typed.
                if (e.getKeyChar() != KeyEvent.VK_ENTER) {
                    filtrarPor(filtro.getText());
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
                // Enter moves focus into the table and selects the first visible row, if there is
                // one.
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (tabla.getRowCount() > 0) {
                        tabla.requestFocus();
                        tabla.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });

        // Amount columns 4 to 8 use currency renderers; column 9, the final balance, uses one with
        // a yellow background.
        this.tabla.getColumnModel().getColumn(6).
                setCellRenderer(FormattedNumberField.newCurrencyField());
        this.tabla.getColumnModel().getColumn(7).
                setCellRenderer(FormattedNumberField.newCurrencyField());
        this.tabla.getColumnModel().getColumn(5).
                setCellRenderer(FormattedNumberField.newCurrencyField());
        this.tabla.getColumnModel().getColumn(8).
                setCellRenderer(FormattedNumberField.newCurrencyField());
        this.tabla.getColumnModel().getColumn(4).
                setCellRenderer(FormattedNumberField.newCurrencyField());

        FormattedNumberField cellEditor = FormattedNumberField.newCurrencyField();
        cellEditor.setBackground(Color.yellow);

        this.tabla.getColumnModel().getColumn(9).
                setCellRenderer(cellEditor);
    }

    public void filtrarPor(String expresionRegular) {
        // Pattern.quote makes the text match literally, so "1.5" matches only a real dot. Each
        // call installs a fresh sorter in place of the current one.
        TableRowSorter<TableModel> trs = new TableRowSorter<>(tabla.getModel());
        trs.setRowFilter(RowFilter.regexFilter(Pattern.quote(expresionRegular)));
        tabla.setRowSorter(trs);
    }

    private final LatestRequestLoader cargaControl
            = new LatestRequestLoader();

    /**
     * Must run before mostrarPagina: it cancels any pending load and rebinds the paginator to this
     * service and filter, while the returned supplier performs the actual first-page query when
     * invoked.
     */
    public Supplier<HistorialReporte> cargarCortes(
            ReportesCargaService service, FiltroReporte filtro) {
        cargaControl.cancel();
        paginador.configure(service, ReportesSql.ReporteTipo.CORTES, filtro,
                ReporteTabla::legacy, this::reemplazarFilas);
        return () -> HistorialReporte.primera(service,
                ReportesSql.ReporteTipo.CORTES, filtro);
    }

    public void mostrarPagina(HistorialReporte reporte) {
        // Hands the paginador the first page together with its rows converted to legacy String[]
        // form, and the paginador displays them.
        paginador.showFirstPage(new ReportesPaginador.Datos<>(
                reporte.pagina(), reporte.pagina().datos().legacy()));
    }

    /**
     * Callback given to the paginador; it replaces the model's rows in place.
     */
    public void reemplazarFilas(ArrayList<String[]> corteData) {
        this.modeloTabla.reemplazarFilas(corteData);
    }

    /**
     * Paging state and any pending load are dropped before the rows are emptied.
     */
    public void limpiar() {
        paginador.reset();
        cargaControl.cancel();
        this.modeloTabla.limpiar();
    }
}
