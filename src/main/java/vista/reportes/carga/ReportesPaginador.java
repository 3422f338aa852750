/*
 * A Swing panel that pages through a report 100 rows at a time, with previous/next buttons,
 * loading on scroll once bound to a scroll pane, and a background CSV export of the whole period.
 * Callers call configure, run the work from firstPageSupplier off the event thread, and pass its
 * result to showFirstPage. Later pages go through goToPage, the ReportesAsyncLoader and applyPage.
 * The loading flag blocks overlapping requests, and pageIds lets moving back reuse known start
 * ids. With a merger bound, pages are folded into one accumulated value instead of replacing each
 * other.
 */
package vista.reportes.carga;

import api.AppUtils;

import java.awt.FlowLayout;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import modelo.reportes.ExportadorCsv;
import modelo.reportes.FiltroReporte;
import modelo.reportes.PaginaReporte;
import modelo.reportes.ReportExporter;
import modelo.reportes.ReportRepository;
import modelo.reportes.ReporteTabla;
import modelo.reportes.ReportesAsyncLoader;
import modelo.reportes.ReportesSql;

public final class ReportesPaginador<T> extends JPanel {

    /**
     * Pairs the repository page, which carries hayMas, siguienteId and the raw table, with the
     * mapper's result for that table.
     */
    public record Datos<T>(PaginaReporte pagina, T filas) {
    }

    private final JButton prevButton = new JButton("Anterior");
    private final JButton nextButton = new JButton("Siguiente");
    final JButton exportButton = new JButton("Exportar período");
    private final JLabel summaryLabel = new JLabel("Resumen de esta página · 100 registros por página");
    private final ReportesAsyncLoader loader;
    // Starting id of every page visited so far, indexed by page number.
    private final List<Integer> pageIds = new ArrayList<>(List.of(0));

    private ReportRepository source;
    private ReportesSql.ReporteTipo query;
    private FiltroReporte filtro;
    private Function<ReporteTabla, T> mapper;
    private Consumer<T> consumer;
    /**
     * Zero-based index of the page now shown; the label adds one.
     */
    private int pageIndex;
    Datos<T> currentPage;
    private JScrollPane scrollPane;
    private BinaryOperator<T> merger;
    private T accumulated;
    /**
     * Set by goToPage and cleared by applyPage or the error callback; while true, button and
     * scroll navigation do nothing.
     */
    private boolean loading;

    public ReportesPaginador() {
        super(new FlowLayout(FlowLayout.LEFT));
        loader = new ReportesAsyncLoader(
                ForkJoinPool.commonPool(),
                SwingUtilities::invokeLater,
                error -> {
                    // Clearing loading here restores the buttons after a failed page; otherwise
                    // navigation would stay blocked for good.
                    loading = false;
                    updateButtons();
                    AppUtils.registrarError("REPORTES", error.getMessage(), 5);
                });
        add(prevButton);
        add(nextButton);
        add(exportButton);
        add(summaryLabel);
        exportButton.addActionListener(event -> {
            // Snapshots the query state at click time, so a configure call while the dialog is
            // open does not change what gets exported.
            ReportRepository currentSource = source;
            ReportesSql.ReporteTipo currentQuery = query;
            FiltroReporte currentFilter = filtro;
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Exportar todo el período");
            chooser.setSelectedFile(new java.io.File(
                    currentQuery.name().toLowerCase(Locale.ROOT) + ".csv"));
            if (chooser.showSaveDialog(ReportesPaginador.this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            Path path = chooser.getSelectedFile().toPath();
            if (Files.exists(path) && JOptionPane.showConfirmDialog(
                    ReportesPaginador.this,
                    "El archivo existe. ¿Reemplazarlo?",
                    "Exportar",
                    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            // Disabled while the export runs; done enables it again only if a page is currently
            // shown.
            exportButton.setEnabled(false);
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws IOException {
                    ReporteTabla table = new ReportExporter(currentSource)
                            .exportAll(currentQuery, currentFilter);
                    ExportadorCsv.escribirCsv(path,
                            ExportadorCsv.proyectarColumnas(currentQuery, table));
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        JOptionPane.showMessageDialog(ReportesPaginador.this,
                                "Período exportado: " + path.getFileName());
                    } catch (Exception error) {
                        AppUtils.registrarError("EXPORTAR", "No se pudo guardar: " + error.getMessage(), 5);
                    } finally {
                        exportButton.setEnabled(currentPage != null);
                    }
                }
            }.execute();
        });
        exportButton.setEnabled(false);
        prevButton.addActionListener(event -> goToPage(pageIndex - 1));
        nextButton.addActionListener(event -> goToPage(pageIndex + 1));
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
    }

    /**
     * The panel is hidden because reaching the bottom of the scroll pane now loads the next page
     * instead of the buttons.
     */
    public final void bindScrollPane(JScrollPane sp, BinaryOperator<T> merger) {
        this.scrollPane = sp;
        this.merger = merger;
        setVisible(false);
        JScrollBar vBar = sp.getVerticalScrollBar();
        // One-element array so the listener lambda can remember the previous scrollbar value
        // between events.
        int[] lastValue = { vBar.getValue() };
        vBar.addAdjustmentListener(e -> {
            // Only downward movement counts, so scrolling up or configure resetting the bar to 0
            // never starts a load.
            boolean scrollingDown = e.getValue() > lastValue[0];
            lastValue[0] = e.getValue();
            if (scrollingDown && isAtBottom()) {
                loadNextIfAtBottom();
            }
        });
        // At the very bottom the scrollbar value cannot grow, so no adjustment event fires; a
        // downward wheel turn covers that case.
        sp.addMouseWheelListener(e -> {
            if (e.getWheelRotation() > 0 && isAtBottom()) {
                loadNextIfAtBottom();
            }
        });
    }

    private boolean isAtBottom() {
        JScrollBar vBar = scrollPane.getVerticalScrollBar();
        // With value 400, visible amount 200 and maximum 600, the sum 600 reaches the maximum and
        // this counts as the bottom.
        return vBar.getValue() + vBar.getVisibleAmount() >= vBar.getMaximum();
    }

    private void loadNextIfAtBottom() {
        if (currentPage == null || loading) {
            return;
        }
        if (!currentPage.pagina().hayMas()) {
            return;
        }
        goToPage(pageIndex + 1);
    }

    /**
     * Unlike configure, this keeps the query, pageIds and pageIndex, and only clears the shown
     * data and the buttons.
     */
    public final void reset() {
        loader.invalidar();
        currentPage = null;
        accumulated = null;
        loading = false;
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
        exportButton.setEnabled(false);
    }

    public final void configure(ReportRepository source, ReportesSql.ReporteTipo query,
            FiltroReporte filtro, Function<ReporteTabla, T> mapper, Consumer<T> consumer) {
        loader.invalidar();
        this.source = source;
        this.query = query;
        this.filtro = filtro;
        this.mapper = mapper;
        this.consumer = consumer;
        pageIndex = 0;
        currentPage = null;
        accumulated = null;
        loading = false;
        if (scrollPane != null) {
            scrollPane.getVerticalScrollBar().setValue(0);
        }
        // Page 0 always starts at id 0, so the list is seeded with that single entry.
        pageIds.clear();
        pageIds.add(0);
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
        exportButton.setEnabled(false);
        summaryLabel.setText("Resumen de esta página · 100 registros por página");
    }

    /**
     * Fields are captured now so the supplier can run on a worker thread and still query with the
     * configuration current at this call.
     */
    public final java.util.function.Supplier<Datos<T>> firstPageSupplier() {
        ReportRepository currentSource = source;
        ReportesSql.ReporteTipo currentQuery = query;
        FiltroReporte currentFilter = filtro;
        Function<ReporteTabla, T> currentMapper = mapper;
        return () -> fetchPage(currentSource, currentQuery, currentFilter, currentMapper, 0);
    }

    private static <T> Datos<T> fetchPage(ReportRepository repo, ReportesSql.ReporteTipo qry,
            FiltroReporte flt, Function<ReporteTabla, T> map, int pgIdx) {
        // The int passed on is a start id taken from pageIds or siguienteId, not a page index; the
        // first page uses 0.
        PaginaReporte page = repo.fetchPage(qry, flt, pgIdx, 100);
        return new Datos<>(page, map.apply(page.datos()));
    }

    public final void showFirstPage(Datos<T> data) {
        applyPage(0, data);
    }

    private void goToPage(int target) {
        if (loading || target < 0 || currentPage == null) {
            return;
        }
        // Moving forward needs hayMas on the current page; moving back to a known page is always
        // allowed.
        if (target > pageIndex && !currentPage.pagina().hayMas()) {
            return;
        }
        // On page 0 with pageIds [0], going to page 1 uses siguienteId, say 250. On success 250 is
        // appended, so a later back-then-forward reads 0 and then 250 from the list.
        int pageNum = target < pageIds.size()
                ? pageIds.get(target)
                : currentPage.pagina().siguienteId();
        ReportRepository currentSource = source;
        ReportesSql.ReporteTipo currentQuery = query;
        FiltroReporte currentFilter = filtro;
        Function<ReporteTabla, T> currentMapper = mapper;
        loading = true;
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
        loader.cargar(pageNum,
                () -> fetchPage(currentSource, currentQuery, currentFilter, currentMapper, pageNum),
                data -> {
                    // Only a page one past the known ones adds its start id, so revisiting a page
                    // never duplicates entries.
                    if (target == pageIds.size()) {
                        pageIds.add(pageNum);
                    }
                    applyPage(target, data);
                });
    }

    private void applyPage(int pageIndex, Datos<T> data) {
        // Fails off the event thread because it updates Swing components and fields that are only
        // read there.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Aplicar página requiere EDT");
        }
        this.pageIndex = pageIndex;
        currentPage = data;
        try {
            if (merger != null) {
                // Page 0 restarts the accumulated value; any other page is merged onto what was
                // accumulated before.
                accumulated = pageIndex == 0 ? data.filas()
                        : merger.apply(accumulated, data.filas());
                consumer.accept(accumulated);
            } else {
                consumer.accept(data.filas());
            }
        } finally {
            loading = false;
            updateButtons();
        }
        // The count is the rows in this page alone, not in the accumulated total.
        summaryLabel.setText("Página " + (this.pageIndex + 1) + " · "
                + data.pagina().datos().filas().size() + " registros · Resumen de esta página");
    }

    private void updateButtons() {
        exportButton.setEnabled(currentPage != null);
        prevButton.setEnabled(currentPage != null && pageIndex > 0);
        nextButton.setEnabled(currentPage != null && currentPage.pagina().hayMas());
    }
}
