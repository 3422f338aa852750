/*
 * Shows transfer records in a filterable, sortable table that ReportesPaginador fills page by
 * page, with footer labels for the transfer count and the piece count. loadReport cancels any
 * running load, points the paginator at the TRASPASOS report and returns a supplier for the first
 * page; showHistorial then stores the summary and pushes that page, and the paginator delivers it
 * and later pages through showRows. With a summary present, the footer shows the period-wide
 * figures from it instead of counts of the loaded rows, so the totals stay correct while more
 * pages remain. clear resets the summary, paginator, pending load, table and labels together.
 */
package vista.reportes.traspasos.generales;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.reportes.FiltroReporte;
import modelo.reportes.HistorialReporte;
import modelo.reportes.ReporteTabla;
import modelo.reportes.ReportesCargaService;
import modelo.reportes.ReportesSql;
import modelo.traspaso.DetalleTraspaso;

import vista.reportes.carga.LatestRequestLoader;
import vista.reportes.carga.ReportesPaginador;

/**
 * <b>Panel para generar un reporte de traspasos realizados entre dos
 * fechas</b>
 *
 */
public final class TraspasosGeneralesPanel extends JPanel {
    /**
     * The type parameter is the row-list type; bindScrollPane below supplies the function that
     * joins a new page onto the rows already held.
     */
    private final ReportesPaginador<ArrayList<String[]>> paginador
            = new ReportesPaginador<>();
    
    private JTable tabla;
    private TraspasosTableModel modelo;
    private RestrictedTextField filtro;
    private IconLabel etiquetaFiltro;
    private IconLabel etiquetaTraspasos;
    private IconLabel etiquetaPiezas;
    private JPanel panelNorte;
    private JPanel panelSur;

    /**
     * <b>Crea un nuevo objeto
     * {@code TraspasosGeneralesPanel}</b>
     * <p>Asigna el modelo de datos a la tabla, con todas las
     * configuraciones necesarias</p>
     */
    public TraspasosGeneralesPanel() {
        super(new BorderLayout());
        DetalleTraspaso.asegurarTabla();
        modelo = new TraspasosTableModel(new ArrayList<>());
        // establecer propiedades de la tabla
        tabla = new JTable(modelo) {
            @Override
            public final Component prepareRenderer(TableCellRenderer tcr,
                    int r, int c) {
                // A negative row index gets no renderer component, so the column sizing below is
                // skipped for it.
                if (r < 0) {
                    return null;
                }
                Component cellComponent = super.prepareRenderer(tcr, r, c);
                TableColumn column = this.getColumnModel().getColumn(c);
                // Widths only grow: the column keeps the larger of its current preferred width and
                // this cell's width plus spacing.
                column.setPreferredWidth(Math
                        .max(cellComponent.getPreferredSize().width
                                + this.getIntercellSpacing().width,
                                column.getPreferredWidth()));
                return cellComponent;
            }
        };
        tabla.getTableHeader().setReorderingAllowed(false);
        tabla.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        tabla.setRowHeight(18);
        // applyFilter replaces this sorter with a new TableRowSorter each time the filter text
        // changes.
        tabla.setAutoCreateRowSorter(true);
        tabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // configurar el filtro de registros
        filtro = new RestrictedTextField("", 20, 20, 15);
        filtro.setToolTipText(
                "Filtra los registros cargados; las fechas se aplican a todo el per\u00edodo.");
        filtro.setAllowedChars(new char[]{'#', ' ', '.', '-', '/', '_'},
                false);
        // configurar etiquetas de reporte de traspasos
        etiquetaTraspasos = new IconLabel("TRASPASOS : 0",
                "mod/traspasos.png");
        etiquetaTraspasos.setHorizontalTextPosition(SwingConstants.RIGHT);
        etiquetaPiezas = new IconLabel("# PIEZAS : 0",
                "total_ventas_25x25.png");
        etiquetaPiezas.setHorizontalTextPosition(SwingConstants.RIGHT);
        // componer la cabecera y pie de página del panel
        panelNorte = new JPanel();
        panelSur = new JPanel(new GridLayout(1, 2));
        etiquetaFiltro = new IconLabel(AppStrings.FILTER_LABEL + " : ", 20);
        etiquetaFiltro.setDisplayedMnemonic(KeyEvent.VK_F);
        etiquetaFiltro.setLabelFor(filtro);
        // cargaControl is declared further down, but like every field initializer it is set before
        // the constructor body runs, so clear() can cancel it here; the labels and model it writes
        // to already exist.
        clear();
        panelNorte.add(etiquetaFiltro);
        panelNorte.add(filtro);
        panelSur.add(etiquetaTraspasos);
        panelSur.add(etiquetaPiezas);
        // colocar los componentes en el panel
        add(panelNorte, BorderLayout.NORTH);
        // crear el JScrollPane que contiene la tabla
        JScrollPane scrollPane = new JScrollPane(tabla);
        // When more rows are needed, the paginator calls this function to join the rows held with
        // the next page into a new list, leaving both input lists unchanged.
        paginador.bindScrollPane(scrollPane, (actuales, siguientes) -> {
            ArrayList<String[]> combinados = new ArrayList<>(actuales);
            combinados.addAll(siguientes);
            return combinados;
        });
        add(scrollPane);
        add(panelSur, BorderLayout.SOUTH);
        // configurar eventos en la tabla y componentes
        filtro.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(KeyEvent ke) {
                // Every key release except Enter filters again, so the table follows the text as
                // it is typed or deleted.
                if (ke.getKeyChar() != KeyEvent.VK_ENTER) {
                    applyFilter(filtro.getText());
                }
            }

            @Override
            public final void keyTyped(KeyEvent ke) {
                // Enter moves focus to the table and selects its first visible row, but only when
                // the filter left at least one row.
                if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (tabla.getRowCount() > 0) {
                        tabla.requestFocus();
                        tabla.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });
        // dar formato a la celda en que se muestra el número de
        // piezas del traspaso
        tabla.getColumnModel().getColumn(5)
                .setCellRenderer(FormattedNumberField.newIntegerField());
    }

    /**
     * <b>Aplica un filtro en la tabla de acuerdo a los caracteres
     * tecleados</b>
     *
     * @param query {@code String} de texto con el criterio para
     * aplicar el filtro
     */
    public final void applyFilter(String query) {
        RowFilter<TableModel, Object> filter;
        // A new sorter is built on every call, so sort keys chosen earlier are not carried over.
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(
                tabla.getModel());
        // The query is matched literally against every column.
        filter = RowFilter.regexFilter(Pattern.quote(query));
        sorter.setRowFilter(filter);
        tabla.setRowSorter(sorter);
    }

    private final LatestRequestLoader cargaControl = new LatestRequestLoader();
    private ReporteTabla resumen;

    /**
     * Loads nothing itself: it reconfigures the paginator with showRows as the receiver of rows,
     * then returns a supplier that fetches the first page with its history when it is called.
     */
    public final Supplier loadReport(
            ReportesCargaService servicio, FiltroReporte filtro) {
        cargaControl.cancel();
        paginador.configure(servicio, ReportesSql.ReporteTipo.TRASPASOS, filtro,
                ReporteTabla::legacy, this::showRows);
        return () -> HistorialReporte.primera(
                servicio, ReportesSql.ReporteTipo.TRASPASOS, filtro);
    }

    public final void showHistorial(HistorialReporte historial) {
        // The summary must be stored before showFirstPage, because that page reaches showRows,
        // which reads resumen for the footer.
        resumen = historial.resumen();
        paginador.showFirstPage(new ReportesPaginador.Datos(
                historial.pagina(), historial.pagina().datos().legacy()));
    }

    public final void showRows(ArrayList<String[]> rows) {
        modelo.setRows(rows);
        // With a summary, the count is the integer in the 'registros' field of its first row, and
        // text that is not an integer throws NumberFormatException; without one, the count is the
        // number of rows loaded so far.
        etiquetaTraspasos.setText("TRASPASOS DEL PER\u00cdODO : "
                + AppUtils
                        .formatNumber((resumen == null
                                ? (float) modelo.getRowCount()
                                : Integer.parseInt(resumen.valor(
                                                (List) resumen.filas().get(0),
                                                "registros")))));
        // Pieces likewise come from the summary's 'piezas' field, or from the model's sum over the
        // loaded rows when there is no summary.
        etiquetaPiezas
                .setText("# PIEZAS DEL PER\u00cdODO : " + AppUtils.formatNumber(resumen == null
                        ? modelo.sumPieces()
                        : Float.parseFloat(
                                resumen.valor((List) resumen.filas().get(0), "piezas"))));
    }

    public final void clear() {
        // The summary is dropped first so the footer falls back to loaded-row counts until a new
        // history is shown.
        resumen = null;
        paginador.reset();
        cargaControl.cancel();
        modelo.clear();
        etiquetaTraspasos.setText("TRASPASOS : 0");
        etiquetaPiezas.setText("# PIEZAS : 0");
    }
}
