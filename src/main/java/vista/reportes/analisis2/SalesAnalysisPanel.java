/*
 * Shows sales for a date range as a bar chart, grouped by hour, weekday, month or year as picked
 * in the combo box. update() stores the range and interval and caches the rows it receives under
 * that range's default grouping key. runAnalysis() turns the selected label into a key and gives
 * chartLoader a supplier that returns the cached rows or queries ReportesDashboardAccess.serie.
 * Until update() runs, the range is null and the interval is 0.
 */
package vista.reportes.analisis2;

import api.AppStrings;
import api.AppUtils;

import telrotia.GenericComboBox;
import telrotia.IconButton;
import telrotia.IconLabel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import modelo.reportes.RangoReporte;
import modelo.reportes.ReportesAsyncLoader;
import modelo.reportes.ReportesDashboardAccess;

import vista.grafica.GraficaBarrasPanel;

/**
 * Panel de análisis de ventas con gráfica por periodo.
 */
public final class SalesAnalysisPanel extends JPanel implements ActionListener {

    private JPanel topPanel;
    private GenericComboBox groupingCombo;
    private IconButton analyzeButton;
    private IconLabel groupingLabel;
    private GraficaBarrasPanel chartPanel;
    /**
     * Built with the common fork-join pool, SwingUtilities::invokeLater and an error handler that
     * shows the exception message in a dialog. invalidar() is called on every update() and
     * clear().
     */
    private final ReportesAsyncLoader chartLoader = new ReportesAsyncLoader(
        ForkJoinPool.commonPool(),
        SwingUtilities::invokeLater,
        error -> AppUtils.showError(
                "ANÁLISIS",
                "No se pudo consultar la gráfica: " + error.getMessage(),
                5));
    /**
     * Keyed by grouping key (HORA, DIA, MES, ANO). Only update() puts into it, so a series fetched
     * by runAnalysis() is not kept, and asking for a non-default grouping again queries again.
     */
    private final Map<String, ArrayList<String[]>> cache = new HashMap<>();
    private Date fromDate;
    private Date toDate;
    private int interval;

    public SalesAnalysisPanel() {
        super(new BorderLayout(8, 8));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));

        groupingLabel = new IconLabel("ANALIZAR VENTAS POR : ", "");
        groupingCombo = new GenericComboBox();
        analyzeButton = new IconButton(AppStrings.SEARCH_LABEL, "/i/analyze_25x25.png", "");
        groupingCombo.addItem("HORA");
        groupingCombo.addItem("DÍA DE LA SEMANA");
        groupingCombo.addItem("MESES");
        groupingCombo.addItem("AÑO");
        chartPanel = new GraficaBarrasPanel("VENTAS POR PERIODO");

        topPanel.add(groupingLabel);
        topPanel.add(groupingCombo);
        topPanel.add(analyzeButton);

        add(topPanel, BorderLayout.NORTH);
        add(chartPanel, BorderLayout.CENTER);

        analyzeButton.addActionListener(this);
    }

    /**
     * clear() must run before the put below because it empties the cache too; reversing them would
     * drop the rows just received.
     */
    public final void update(Date fromDate, Date toDate, int interval,
            ArrayList<String[]> data) {
        chartLoader.invalidar();
        cache.clear();
        this.fromDate = fromDate == null ? null : new Date(fromDate.getTime());
        this.toDate = toDate == null ? null : new Date(toDate.getTime());
        this.interval = interval;
        clear();
        // A one-day range, normalised in the system time zone, maps to HORA and any other range to
        // DIA, the same keys runAnalysis() derives from the HORA and DÍA DE LA SEMANA items.
        var range = RangoReporte.desdeNormalizado(
                fromDate,
                toDate,
                ZoneId.systemDefault());
        // los datos recibidos ya corresponden a la agrupacion por defecto del rango
        String granularity = range.unDia() ? "HORA" : "DIA";
        // The list is copied, so the caller may clear or reuse its own list; the String[] rows
        // themselves are shared.
        cache.put(granularity, new ArrayList<>(data));
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == analyzeButton) {
            runAnalysis();
        }
    }

    public final void runAnalysis() {
        String selected;
        if ((selected = (String) groupingCombo.getSelectedItem()) == null) {
            return;
        }
        // For example, DÍA DE LA SEMANA becomes DIA; after update() on a multi-day range that key
        // is already cached and no query runs.
        String grouping = switch (selected) {
            case "HORA" -> "HORA";
            case "DÍA DE LA SEMANA" -> "DIA";
            case "MESES" -> "MES";
            case "AÑO" -> "ANO";
            default ->
                throw new IllegalArgumentException("Agrupación desconocida");
        };
        // The supplier may run later, so it reads copies taken now; a later update() cannot change
        // the range of a request already made.
        var fromSnapshot = fromDate == null ? null : new Date(fromDate.getTime());
        var toSnapshot = toDate == null ? null : new Date(toDate.getTime());
        int intervalSnapshot = interval;
        ArrayList<String[]> cached = cache.get(grouping);
        chartLoader.cargar(grouping,
                () -> cached != null
                        ? cached
                        : ReportesDashboardAccess.serie(
                                true,
                                grouping,
                                fromSnapshot,
                                toSnapshot,
                                intervalSnapshot),
                result -> {
                    // ignorar resultados de una agrupacion que ya no esta seleccionada
                    if (selected.equals(groupingCombo.getSelectedItem())) {
                        chartPanel.setData(result);
                    }
                });
    }

    public final void clear() {
        chartLoader.invalidar();
        cache.clear();
        chartPanel.clear();
    }
}
