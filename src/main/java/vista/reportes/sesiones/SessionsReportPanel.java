/*
 * Shows a Swing panel listing login session history for a chosen date range, with a text filter,
 * color-coded rows and a summary line. Each quick-range button creates a LoadReportTask, which
 * copies the dates, claims a new request id from requestCounter, configures the shared paginator
 * through buildReportSupplier and fetches the first report page on a SwingWorker thread behind a
 * modal wait dialog. The sync button takes a second path, through loadSessions and the
 * LatestRequestLoader. Both paths end in showReport, which stores the period total and hands the
 * page to the paginator, whose callback fills SessionTableModel and refreshes the summary. A task
 * whose request id no longer matches requestCounter drops its result.
 */
package vista.reportes.sesiones;

import api.AppStrings;
import api.AppUtils;
import api.LoadingPanel;

import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.audit.HistorialSesion;
import modelo.reportes.FabricaReportes;
import modelo.reportes.FiltroReporte;
import modelo.reportes.HistorialReporte;
import modelo.reportes.ReportesCargaService;
import modelo.reportes.ReportesSql;

import vista.reportes.carga.LatestRequestLoader;
import vista.reportes.carga.ReportesPaginador;

@SuppressWarnings("serial")
public final class SessionsReportPanel extends JPanel implements ActionListener
{
    
    /**
     * Runs the sync button's loads; buildReportSupplier and the clear button cancel its pending
     * work.
     */
    private final LatestRequestLoader loader = new LatestRequestLoader();
    /**
     * Bound to the table's scroll pane in the constructor; each new request reconfigures it, and
     * the clear button resets it.
     */
    private final ReportesPaginador<List<HistorialSesion>> paginator = new ReportesPaginador<>();
    // Incremented on every new request so stale results can be discarded
    private long requestCounter;
    
    // ----------------- Resumen -----------------
    private String totalLogins = "0";
    
    // ----------------- Tabla ----------------------------
    private JTable table;
    /**
     * Model rows keep load order, so code working from view rows must translate them with
     * convertRowIndexToModel once a filter is applied.
     */
    private SessionTableModel tableModel;
    
    // ----------------- Campo de busqueda ----------------
    private RestrictedTextField searchField;
    // ----------------- Etiquetas -----------------
    private IconLabel searchLabel;
    /**
     * Rewritten by updateSummary with the period total and the number of rows still visible after
     * filtering.
     */
    private IconLabel summaryLabel;
    
    // ----------------- Botones --------------------------
    private JButton syncButton;
    private JButton clearButton;
    
    private IconButton todayButton;
    private IconButton yesterdayButton;
    private IconButton weekButton;
    private IconButton monthButton;
    private IconButton yearButton;
    private IconButton allButton;
    /**
     * Builds the table, search row, quick-range buttons and summary, then wires every button to
     * actionPerformed; no data is loaded until a button is pressed.
     */
    public SessionsReportPanel()
    {
        
        super(new BorderLayout());
        
        // Modelo de la tabla
        tableModel = new SessionTableModel();
        
        // Cargar tabla
        table = new JTable(tableModel)
        {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
            {
                // Widen the column so the rendered cell fits
                Component comp = super.prepareRenderer(renderer, row, column);
                try
                {
                    int rendererWidth = comp.getPreferredSize().width;
                    TableColumn tableColumn = getColumnModel().getColumn(column);
                    
                    // Grows the column to fit this cell but never shrinks it: a 120-pixel cell
                    // with 1-pixel spacing in a 75-pixel column sets 121, and a later 40-pixel
                    // cell leaves it at 121.
                    tableColumn.setPreferredWidth(Math.max(rendererWidth + getIntercellSpacing().width, tableColumn.getPreferredWidth()));
                }
                catch (Exception ignored)
                {
                }
                return comp;
            }
        };
        
        table.getTableHeader().setReorderingAllowed(false);
        table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        table.setRowHeight(18);
        // The row sorter is installed by applyFilter instead, so the table starts unsorted and
        // unfiltered.
        table.setAutoCreateRowSorter(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // Label y campo de busqueda
        searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        searchField = new RestrictedTextField("", 15, 15, 15);
        searchLabel.setLabelFor(searchField);
        searchField.setAllowedChars(new char[] { 35, 32, 46 }, false);
        // --------------- Resumen -----------------------------
        summaryLabel = new IconLabel("LOGINS TOTALES: 0", "login_25x25.png");
        summaryLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        
        // --------------- Boton para sincronizar datos -------
        syncButton = new JButton(AppUtils.loadIcon("sync_18x18.png"));
        clearButton = new JButton(AppUtils.loadIcon("clear_18x18.png"));
        
        todayButton = new IconButton("HOY", "/i/search_25x25.png", KeyEvent.VK_H, 12);
        yesterdayButton = new IconButton("AYER", "/i/search_25x25.png", KeyEvent.VK_A, 12);
        weekButton = new IconButton("ESTA SEMANA", "/i/search_25x25.png", KeyEvent.VK_S, 12);
        monthButton = new IconButton("ESTE MES", "/i/search_25x25.png", KeyEvent.VK_M, 12);
        yearButton = new IconButton("ESTE A\u00d1O", "/i/search_25x25.png", 12);
        allButton = new IconButton(AppStrings.ALL_LABEL, "/i/search_25x25.png", KeyEvent.VK_T, 12);
        
        // Create panels
        JPanel layoutNorte = new JPanel(new GridLayout(2, 1));
        JPanel querySearchPanel = new JPanel(new FlowLayout());
        querySearchPanel.add(searchLabel);
        querySearchPanel.add(searchField);
        querySearchPanel.add(syncButton);
        querySearchPanel.add(clearButton);
        
        JPanel layoutQuickLoads = new JPanel(new FlowLayout());
        layoutQuickLoads.add(todayButton);
        layoutQuickLoads.add(yesterdayButton);
        layoutQuickLoads.add(weekButton);
        layoutQuickLoads.add(monthButton);
        layoutQuickLoads.add(yearButton);
        layoutQuickLoads.add(allButton);
        
        layoutNorte.add(querySearchPanel);
        layoutNorte.add(layoutQuickLoads);
        
        JPanel layoutSur = new JPanel(new GridLayout(1, 1));
        layoutSur.add(summaryLabel);
        
        // Add panels to layout
        add(layoutNorte, BorderLayout.NORTH);
        
        JScrollPane scroll = new JScrollPane(table);
        // Each further page is appended to a copy of the rows already loaded, so 50 loaded and 50
        // new rows give one list of 100 without altering either input.
        paginator.bindScrollPane(scroll, (cargadas, nuevas) ->
        {
            List<HistorialSesion> todas = new ArrayList<>(cargadas);
            todas.addAll(nuevas);
            return todas;
        });
        add(scroll, BorderLayout.CENTER);
        add(layoutSur, BorderLayout.SOUTH);
        
        // Cargar renderer
        RowColorRenderer renderer = new RowColorRenderer();
        // One renderer instance serves every column, so all cells of a row get the same status
        // color.
        for (int i = 0; i < table.getColumnCount(); i++)
        {
            table.getColumnModel().getColumn(i).setCellRenderer(renderer);
        }
        
        searchField.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyTyped(KeyEvent e)
            {
                // Enter moves focus from the search box to the table and selects the first visible
                // row, if there is one, so results can be browsed by keyboard.
                if (e.getKeyChar() == KeyEvent.VK_ENTER)
                {
                    if (table.getRowCount() > 0)
                    {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }
            
            @Override
            public void keyReleased(KeyEvent e)
            {
                // Every other released key re-runs the filter on the current text, so the table
                // narrows as the user types; Enter is excluded because it only moves focus.
                if (e.getKeyChar() != KeyEvent.VK_ENTER)
                {
                    applyFilter(searchField.getText());
                }
            }
        });
        
        table.getSelectionModel().addListSelectionListener(this::onSelectionChanged);
        
        syncButton.addActionListener(this);
        clearButton.addActionListener(this);
        todayButton.addActionListener(this);
        yesterdayButton.addActionListener(this);
        weekButton.addActionListener(this);
        monthButton.addActionListener(this);
        yearButton.addActionListener(this);
        allButton.addActionListener(this);
    }
    
    private void loadSessions(java.util.Date start, java.util.Date end)
    {
        // Calls from another thread are re-posted to the event thread with copies of the dates,
        // because the table, paginator and counter are only touched there.
        if (!SwingUtilities.isEventDispatchThread())
        {
            java.util.Date startCopy = start == null ? null : new java.util.Date(start.getTime());
            java.util.Date endCopy = end == null ? null : new java.util.Date(end.getTime());
            SwingUtilities.invokeLater(() -> loadSessions(startCopy, endCopy));
            return;
        }
        
        // Bumping the counter makes any LoadReportTask still running see a mismatched id in done()
        // and drop its result.
        ++requestCounter;
        loader.load(buildReportSupplier(start, end), this::showReport);
    }
    
    private Supplier<HistorialReporte> buildReportSupplier(java.util.Date start, java.util.Date end)
    {
        // Any load still pending in the loader is cancelled before the paginator is pointed at the
        // new query.
        loader.cancel();
        ReportesCargaService servicio = new ReportesCargaService(FabricaReportes.crearServicio());
        // Start and end may be null, as the sync and all buttons pass; the remaining arguments are
        // the same for every session query.
        FiltroReporte filtro = FabricaReportes.crearFiltro(start, end, 0, "TODOS", FiltroReporte.OrigenFiltro.TODOS);
        // This runs on the event thread when the supplier is built, before any background fetch,
        // so the paginator already holds this query when the first page arrives.
        paginator.configure(servicio, ReportesSql.ReporteTipo.SESIONES, filtro, HistorialSesion::fromReporte, rows ->
        {
            tableModel.setRows(rows);
            updateSummary();
        });
        // The returned supplier fetches only the first page; the caller decides on which thread it
        // runs.
        return () -> HistorialReporte.primera(servicio, ReportesSql.ReporteTipo.SESIONES, filtro);
    }
    
    private void showReport(HistorialReporte reporte)
    {
        // The period total is the registros value from the first summary row; with no report, no
        // summary or no summary rows it falls back to 0.
        totalLogins = reporte != null && reporte.resumen() != null && reporte.resumen().filas() != null && !reporte.resumen().filas().isEmpty() ? reporte.resumen().valor(reporte.resumen().filas().get(0), "registros") : "0";
        // The page is converted to HistorialSesion rows and given to the paginator, which
        // buildReportSupplier set up with a callback that fills tableModel and refreshes the
        // summary.
        paginator.showFirstPage(new ReportesPaginador.Datos<>(reporte.pagina(), HistorialSesion.fromReporte(reporte.pagina().datos())));
    }
    
    // ---------------------- Renderizador de filas -------------------------------------
    private final class RowColorRenderer extends DefaultTableCellRenderer
    {
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
        {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
            
            // View and model rows differ once applyFilter installs a sorter, so the record is
            // looked up by model index.
            int modelRow = table.convertRowIndexToModel(row);
            HistorialSesion s = tableModel.rowAt(modelRow);
            String status = s.getStatus();
            
            // Logged-in rows are green, failed logins yellow, and any other status, null included,
            // red; the foreground is forced to black so text stays readable on each color.
            if ("sesion iniciada".equalsIgnoreCase(status))
            {
                c.setBackground(Color.GREEN);
            }
            else if ("FALLO AL INICIAR SESION".equalsIgnoreCase(status))
            {
                c.setBackground(Color.YELLOW);
            }
            else
            {
                c.setBackground(Color.RED);
            }
            c.setForeground(Color.BLACK);
            
            return c;
        }
    }
    
    private void onSelectionChanged(ListSelectionEvent e)
    {
        // Intermediate events fired while a selection is still changing are ignored.
        if (e.getValueIsAdjusting())
        {
            return;
        }
        boolean hasSelection = !table.getSelectionModel().isSelectionEmpty();
        // Clearing the selection leaves the summary untouched.
        if (hasSelection)
        {
            updateSummary();
        }
    }
    
    @SuppressWarnings("unchecked")
    private void applyFilter(String text)
    {
        // A new sorter replaces the previous one on every call, discarding any earlier filter.
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
        if (text == null || text.trim().isEmpty())
        {
            sorter.setRowFilter(null);
        }
        else
        {
            // A row is kept when any column matches. The text is matched literally, ignoring
            // case.
            java.util.List<RowFilter<Object, Object>> filters = new java.util.ArrayList<>();
            for (int i = 0; i < table.getColumnCount(); i++)
            {
                // Quoting makes regex characters literal, so typing a.b matches only a.b and not
                // axb; each cell is matched by its string form.
                filters.add(RowFilter.regexFilter("(?i)" + Pattern.quote(text), i));
            }
            sorter.setRowFilter(RowFilter.orFilter(filters));
        }
        table.setRowSorter(sorter);
        // The visible row count changes with the filter, so the summary is refreshed.
        updateSummary();
    }
    
    private void updateSummary()
    {
        // With a period total of 240 and a filter that leaves 12 rows, the label reads SESIONES
        // DEL PERÍODO: 240 · MOSTRADAS: 12.
        summaryLabel.setText("SESIONES DEL PER\u00cdODO: " + totalLogins + " \u00b7 MOSTRADAS: " + table.getRowCount());
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == syncButton)
        {
            // Sync reloads sessions with no date bounds through the loader path rather than
            // LoadReportTask.
            loadSessions(null, null);
            AppUtils.disableTemporarily(syncButton, 5);
            searchField.requestFocus();
        }
        else if (e.getSource() == clearButton)
        {
            // Paging and pending loads are stopped before the search text, filter, rows and
            // selection are cleared.
            paginator.reset();
            loader.cancel();
            totalLogins = "0";
            searchField.setText("");
            applyFilter("");
            tableModel.clear();
            table.clearSelection();
            summaryLabel.setText("LOGINS TOTALES: 0");
            
            AppUtils.disableTemporarily(clearButton, 5);
        }
        else if (e.getSource() == todayButton)
        {
            AppUtils.disableTemporarily(todayButton, 5);
            
            // Today passes the current moment as start and no end date; how a null end is read is
            // up to FabricaReportes.crearFiltro.
            LoadReportTask task = new LoadReportTask(findParentFrame(), new java.util.Date(), null);
            task.execute();
        }
        else if (e.getSource() == yesterdayButton)
        {
            AppUtils.disableTemporarily(yesterdayButton, 5);
            
            // Yesterday starts one day before now and also has no end date.
            java.util.Date start = AppUtils.addDays(new java.util.Date(), -1);
            
            LoadReportTask task = new LoadReportTask(findParentFrame(), start, null);
            task.execute();
        }
        else if (e.getSource() == weekButton)
        {
            AppUtils.disableTemporarily(weekButton, 5);
            
            // The week range covers the seven days ending now.
            java.util.Date start = AppUtils.addDays(new java.util.Date(), -7);
            
            LoadReportTask task = new LoadReportTask(findParentFrame(), start, new java.util.Date());
            task.execute();
        }
        else if (e.getSource() == monthButton)
        {
            AppUtils.disableTemporarily(monthButton, 5);
            
            // The month and year ranges run from the start returned by AppUtils up to now.
            java.util.Date start = AppUtils.startOfMonth();
            
            LoadReportTask task = new LoadReportTask(findParentFrame(), start, new java.util.Date());
            task.execute();
        }
        else if (e.getSource() == yearButton)
        {
            AppUtils.disableTemporarily(yearButton, 5);
            
            java.util.Date start = AppUtils.startOfYear();
            
            LoadReportTask task = new LoadReportTask(findParentFrame(), start, new java.util.Date());
            task.execute();
        }
        else if (e.getSource() == allButton)
        {
            AppUtils.disableTemporarily(allButton, 5);
            
            // All passes no bounds at all.
            LoadReportTask task = new LoadReportTask(findParentFrame(), null, null);
            task.execute();
        }
    }
    
    // ---------------------- Tarea de carga ----------------------------------------------
    public final class LoadReportTask extends SwingWorker<HistorialReporte, Void>
    {
        
        private final LoadingPanel waitPanel = new LoadingPanel();
        private JDialog dialog;
        private final java.util.Date from;
        private final java.util.Date to;
        private final long requestId;
        private final java.util.function.Supplier<HistorialReporte> reportSupplier;
        
        /**
         * Called on the event thread from actionPerformed; it claims the newest request id and
         * configures the paginator before execute is called.
         */
        public LoadReportTask(Frame parent, java.util.Date from, java.util.Date to)
        {
            this.waitPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            this.dialog = new JDialog(parent, "CARGANDO HISTORIAL...", true);
            this.dialog.add(waitPanel);
            this.dialog.pack();
            if (parent != null)
            {
                this.dialog.setLocationRelativeTo(parent);
            }
            // The user cannot close the wait dialog; only done() disposes it.
            this.dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            // The dates are copied so later changes to the caller's objects do not affect this
            // request.
            this.from = from == null ? null : new java.util.Date(from.getTime());
            this.to = to == null ? null : new java.util.Date(to.getTime());
            this.requestId = ++requestCounter;
            loader.cancel();
            this.reportSupplier = buildReportSupplier(this.from, this.to);
            
            this.addPropertyChangeListener(e ->
            {
                // The modal dialog opens only once the worker has started, and the inner check of
                // the state keeps a task that already finished from opening a dialog nothing would
                // dispose; while it is visible, events still run, so done() can close it.
                if ("state".equals(e.getPropertyName()) && getState() == SwingWorker.StateValue.STARTED)
                {
                    SwingUtilities.invokeLater(() ->
                    {
                        if (getState() == SwingWorker.StateValue.STARTED && dialog != null)
                        {
                            dialog.setVisible(true);
                        }
                    });
                }
            });
        }
        
        @Override
        protected HistorialReporte doInBackground()
        {
            // Runs off the event thread; only the query happens here, and every Swing update waits
            // for done().
            return reportSupplier.get();
        }
        
        @Override
        protected void done()
        {
            try
            {
                // get() rethrows any failure from doInBackground, which then lands in the catch
                // below.
                HistorialReporte reporte = get();
                // Results of a superseded request are dropped
                if (requestId == requestCounter)
                {
                    showReport(reporte);
                }
            }
            catch (Exception ex)
            {
                // Errors from superseded requests are suppressed the same way.
                if (requestId == requestCounter)
                {
                    AppUtils.showError("REPORTES", "No se pudo consultar: " + ex.getMessage(), 5);
                }
            }
            finally
            {
                // Disposing in finally closes the wait dialog after success, failure and stale
                // results alike.
                if (dialog != null)
                {
                    dialog.dispose();
                }
            }
        }
    }
    
    /**
     * Walks up the container chain to the enclosing Frame and returns null when there is none, in
     * which case the wait dialog is not centred on a parent.
     */
    private Frame findParentFrame()
    {
        java.awt.Component current = this;
        while (current != null)
        {
            if (current instanceof Frame)
            {
                return (Frame) current;
            }
            current = current.getParent();
        }
        return null;
    }
}
