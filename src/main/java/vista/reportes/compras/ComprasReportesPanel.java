/*
 * Builds a purchases reporting screen with three parts: a date filter bar with quick-range
 * buttons, a main tab set, and a side tab set that can be hidden. Each query runs through
 * ConsultaWorker, which shows a modal loading dialog, fetches a purchase summary in the
 * background, and passes it to loadReport only if no newer request or clear has happened since.
 * loadReport replaces the TabLazyLoader, registers a data supplier and a consumer for each tab,
 * and then calls runVisible. The shared requestCounter is what lets late results be discarded.
 * Edition flags and the business-type setting decide which filter rows and tabs are added to the
 * layout.
 */
package vista.reportes.compras;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.LoadingPanel;

import com.toedter.calendar.JDateChooser;

import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.ProductSelectorPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import modelo.cliente.Employee;
import modelo.compra.PurchaseSummary;
import modelo.producto.Producto;
import modelo.reportes.FabricaReportes;
import modelo.reportes.FiltroReporte;
import modelo.reportes.RangoReporte;
import modelo.reportes.ReporteTabla;
import modelo.reportes.ReportesCargaService;
import modelo.reportes.ReportesDashboardAccess;
import modelo.reportes.ReportesResumen;
import modelo.reportes.ReportesSql;
import modelo.reportes.VentasPorTiempo;

import vista.reportes.carga.TabLazyLoader;
import vista.reportes.analisis.AnalisisComprasPanel;
import vista.reportes.busqueda.ProductSearchPanel;
import vista.reportes.compras5.PurchaseDetailPanel2;
import vista.reportes.cuentas.CuentasPanel;
import vista.reportes.pagos2.PaymentsPanel;
import vista.reportes.historial.PurchaseHistoryPanel;
import vista.reportes.cobranza.CobranzaPanel;
import vista.reportes.compras3.PurchaseReportPanel;
import vista.reportes.resumen.ResumenPanel;

//PANEL PRINCIPAL DE REPORTES DE COMPRAS
public final class ComprasReportesPanel extends JPanel implements ActionListener, ItemListener {

    //COMPONENTES DEL FILTRO
    private JDateChooser startDateChooser, endDateChooser;
    private IconLabel startLabel, endLabel;
    private IconButton searchButton, clearButton;
    private IconButton allButton, todayButton, yesterdayButton, thisWeekButton, thisFortnightButton, thisMonthButton, thisYearButton;
    private JToggleButton hideToggle;
    private JPanel filterPanel;
    /**
     * The id of the item selected here is read as the page size for every query, even in limited
     * edition, where the pager row is never added to the layout.
     */
    private ProductSelectorPanel pager;

    //PESTANAS DE REPORTES
    private ResumenPanel dashboardTab;
    private PurchaseReportPanel historyTab;
    private CuentasPanel clientPurchasesTab;
    private CobranzaPanel payablesTab;
    /**
     * Built in every edition, but added to the side tabs only outside limited edition and when the
     * business-type setting contains ABARROTES or FRUTAS; clear and loadReport still use it either
     * way.
     */
    private vista.reportes.compras.cambios.ComprasPanel physicalChangesTab;
    private vista.reportes.compras.notas.ComprasPanel creditNotesTab;
    private AnalisisComprasPanel analysisTab;
    private PaymentsPanel paymentsTab;

    //PESTANAS DEL PANEL LATERAL
    private PurchaseDetailPanel2 boughtTab;
    private PurchaseHistoryPanel appPurchasesTab;
    private ProductSearchPanel noPurchasesTab;

    /**
     * Added to the layout only when the quick-range row is also shown; itemStateChanged toggles
     * its visibility.
     */
    private JTabbedPane sideTabs;

    private final JFrame ownerFrame;
    /**
     * Kept by reference; loadReport takes a copy at each load so the no-purchases tab filters a
     * fixed list.
     */
    private ArrayList<Producto> products;
    /**
     * At most one loader is live; it is closed before being replaced, by the clear button, by each
     * new worker and again in loadReport.
     */
    private TabLazyLoader loader;
    /**
     * Incremented by the clear button and by each ConsultaWorker constructor; a worker whose id no
     * longer matches in done() discards its result.
     */
    private long requestCounter;

    // CONSTRUCTOR
    public ComprasReportesPanel(JFrame frame, ArrayList<Producto> prods, Employee user) {
        super(new BorderLayout());
        this.ownerFrame = frame;
        this.products = prods;
        // Only the dashboard and history tabs receive the employee.
        Employee employeeActual = user;

        //INICIALIZAMOS LOS MENSAJES DEL FILTRO
        this.startLabel = new IconLabel("FECHA INICIO: ");
        // The placeholder character 'X' makes an empty field read XXXX-XX-XX. Start defaults to
        // today and end stays empty, so a plain search covers a single day.
        this.startDateChooser = new JDateChooser("yyyy-MM-dd", "####-##-##", 'X');
        this.startDateChooser.setDate(new Date());

        this.endLabel = new IconLabel("FECHA FIN: ");
        this.endDateChooser = new JDateChooser("yyyy-MM-dd", "####-##-##", 'X');
        // The client property is set only when the editor and its UI component both exist, so a
        // chooser without a text editor is left untouched.
        if (endDateChooser.getDateEditor() != null && endDateChooser.getDateEditor().getUiComponent() != null) {
            endDateChooser.getDateEditor().getUiComponent().putClientProperty("JTextField.showClearButton", Boolean.TRUE);
        }
        AppUtils.setToolTip(startDateChooser, "Fecha de inicio (o día único si Fecha Fin está vacía)."
        );
        AppUtils.setToolTip(endDateChooser, "Fecha fin (opcional). Dejar vacía (XXXX-XX-XX) para consultar solo 1 día."
        );

        this.searchButton = new IconButton("", "/i/search_25x25.png", KeyEvent.VK_R, "CONSULTAR (ALT+R)", 12);
        this.clearButton = new IconButton("", "/i/clear_25x25.png", KeyEvent.VK_L, "LIMPIAR (ALT+L)", 12);

        this.allButton = new IconButton(AppStrings.ALL_LABEL, "/i/search_25x25.png", KeyEvent.VK_T, 12);
        this.todayButton = new IconButton("HOY", "/i/search_25x25.png", KeyEvent.VK_H, 12);
        this.yesterdayButton = new IconButton("AYER", "/i/search_25x25.png", KeyEvent.VK_A, 12);
        this.thisWeekButton = new IconButton("ESTA SEMANA", "/i/search_25x25.png", KeyEvent.VK_S, 12);
        this.thisFortnightButton = new IconButton("ESTA QUINCENA", "/i/search_25x25.png", KeyEvent.VK_N, 12);
        this.thisMonthButton = new IconButton("ESTE MES", "/i/search_25x25.png", KeyEvent.VK_M, 12);
        // Unlike the other quick-range buttons, this one is built without a mnemonic key.
        this.thisYearButton = new IconButton("ESTE AÑO", "/i/search_25x25.png", 12);

        this.hideToggle = new JToggleButton("");
        hideToggle.setIcon(AppUtils.loadIcon("hide_25x25.png"));
        this.filterPanel = new JPanel(new BorderLayout());
        this.pager = new ProductSelectorPanel(true, true, 17, true, true);

        //PESTANAS ACTIVAS /TABS
        //DASHBOARD
        dashboardTab = new ResumenPanel(employeeActual);

        //HISTORIAL-BUSQUEDA
        historyTab = new PurchaseReportPanel(employeeActual, this.products);
        TitledBorder borderHist = BorderFactory.createTitledBorder("COMPRAS REALIZADAS");
        this.historyTab.setBorder(borderHist);

        physicalChangesTab = new vista.reportes.compras.cambios.ComprasPanel();
        creditNotesTab = new vista.reportes.compras.notas.ComprasPanel();
        clientPurchasesTab = new CuentasPanel();
        payablesTab = new CobranzaPanel();
        analysisTab = new AnalisisComprasPanel();
        paymentsTab = new PaymentsPanel();

        //PESTANAS DEL PANEL LATERAL
        boughtTab = new PurchaseDetailPanel2();
        appPurchasesTab = new PurchaseHistoryPanel();
        noPurchasesTab = new ProductSearchPanel();

        AppUtils.setToolTip(todayButton, "Presione el botón para ver las compras del día");

        //CREAMOS PANELES DE FILTROS
        JPanel datesPanel = new JPanel(new FlowLayout());
        JPanel quickRangePanel = new JPanel(new FlowLayout());
        JPanel pagerPanel = new JPanel(new FlowLayout());

        datesPanel.add(startLabel);
        datesPanel.add(startDateChooser);
        datesPanel.add(endLabel);
        datesPanel.add(endDateChooser);
        datesPanel.add(searchButton);
        datesPanel.add(clearButton);
        this.filterPanel.add(datesPanel, BorderLayout.NORTH);

        quickRangePanel.add(todayButton);
        quickRangePanel.add(yesterdayButton);
        quickRangePanel.add(thisWeekButton);
        quickRangePanel.add(thisFortnightButton);
        quickRangePanel.add(thisMonthButton);
        quickRangePanel.add(thisYearButton);
        quickRangePanel.add(allButton);

        // True in full edition, or in limited edition at level 2; only then is the quick-range row
        // shown.
        if (!AppUtils.limitedEdition || (AppUtils.limitedEdition && AppUtils.editionLevel == 2)) {
            this.filterPanel.add(quickRangePanel, BorderLayout.CENTER);
        }

        // The pager and hide toggle appear only in full edition.
        if (AppUtils.limitedEdition == false) {
            pagerPanel.add(pager);
            pagerPanel.add(hideToggle);
            this.filterPanel.add(pagerPanel, BorderLayout.SOUTH);
        }
        //AGREGAMOS AL PANEL PRINCIPAL
        super.add(filterPanel, BorderLayout.NORTH);

        //PANEL DERECHO (COMPRAS, APP COMPRAS, SIN COMPRAS)
        this.sideTabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        this.sideTabs.addTab("COMPRADOS", AppUtils.loadIcon("productosVendidos_25x25.png"), boughtTab);
        this.sideTabs.addTab("COMPRADOS/APP", AppUtils.loadIcon("app_25x25.png"), appPurchasesTab);
        this.sideTabs.addTab("SIN COMPRAS", AppUtils.loadIcon("no_ventas_25x25.png"), noPurchasesTab);

        if (AppUtils.limitedEdition == false) {
            // The value is upper-cased first, so the two words match in any letter case.
            String giro = AppSetting.GIRO.getValue().toUpperCase();
            if (giro.contains("ABARROTES") || giro.contains("FRUTAS")) {
                this.sideTabs.addTab("CAMBIOS FISICOS", AppUtils.loadIcon("a/cambio_fisico_25x25.png"), physicalChangesTab);
                this.sideTabs.addTab("NOTAS DE CRÉDITO", AppUtils.loadIcon("a/nota_credito_25x25.png"), creditNotesTab);
            }
        }

        //PANEL(PESTANAS)
        JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        tabs.addTab("DASHBOARD", AppUtils.loadIcon("compras_realizadas2_25x25.png"), dashboardTab);
        tabs.addTab("HISTORIAL / BÚSQUEDA", AppUtils.loadIcon("search_25x25.png"), historyTab);
        // Limited edition shows only the dashboard and history here, yet loadReport still
        // registers the other four tabs with the loader.
        if (!AppUtils.limitedEdition) {
            tabs.addTab("COMPRAS A " + AppStrings.SUPPLIER_LABEL, AppUtils.loadIcon("ventas_por_cliente_25x25.png"), clientPurchasesTab);
            tabs.addTab("CUENTAS POR PAGAR", AppUtils.loadIcon("loss_money_25x25.png"), payablesTab);
            tabs.addTab("ANALISIS", AppUtils.loadIcon("chart_25x25.png"), analysisTab);
            tabs.addTab("PAGOS", AppUtils.loadIcon("detalle_pagos_25x25.png"), paymentsTab);
        }
        super.add(tabs, BorderLayout.CENTER);

        //PANEL DE PESTAÑAS
        if (!AppUtils.limitedEdition || (AppUtils.limitedEdition && AppUtils.editionLevel == 2)) {
            // Shares its condition with the quick-range row, so the hide toggle, which exists only
            // in full edition, always has a side panel to act on.
            super.add(sideTabs, BorderLayout.EAST);
        }

        //ACTION LISTENERS
        this.searchButton.addActionListener(this);
        this.clearButton.addActionListener(this);
        this.allButton.addActionListener(this);
        this.todayButton.addActionListener(this);
        this.yesterdayButton.addActionListener(this);
        this.thisFortnightButton.addActionListener(this);
        this.thisWeekButton.addActionListener(this);
        this.thisMonthButton.addActionListener(this);
        this.thisYearButton.addActionListener(this);

        // The toggle's action event only reaches the registerAction call at the end of
        // actionPerformed; the visibility change is done by the item listener.
        this.hideToggle.addActionListener(this);
        this.hideToggle.addItemListener(this);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Each block tests the event source, so at most one runs, and every event, the toggle's
        // included, then falls through to registerAction.
        if (e.getSource() == searchButton) {
            AppUtils.disableTemporarily(searchButton, 2);
            Date inicio = startDateChooser.getDate();
            Date fin = endDateChooser.getDate();

            String error;
            // validar returns null for an accepted range; otherwise its message is shown as a
            // warning and no worker starts.
            if ((error = RangoReporte.validar(inicio, fin)) != null) {
                AppUtils.notifyWarning("REPORTES", error, 4);
            } else {
                new ConsultaWorker(ownerFrame, inicio, fin).execute();
            }
        }

        if (e.getSource() == clearButton) {
            // Incrementing first makes any worker still running drop its result in done(), so a
            // late query cannot refill the tabs cleared below.
            requestCounter++;
            if (loader != null) {
                loader.close();
            }
            startDateChooser.setDate(new Date());
            endDateChooser.setDate(null);
            dashboardTab.reiniciar();
            boughtTab.clear();
            appPurchasesTab.clearAll();
            noPurchasesTab.clear();
            historyTab.clear();
            analysisTab.limpiar();
            payablesTab.clear();
            clientPurchasesTab.limpiar();
            physicalChangesTab.limpiar();
            creditNotesTab.clear();
            paymentsTab.clear();
        }

        if (e.getSource() == allButton) {
            AppUtils.disableTemporarily(allButton, 3);

            // With both bounds null the query has no date limits, and done() labels it
            // "Histórico".
            startDateChooser.setDate(null);
            endDateChooser.setDate(null);
            new ConsultaWorker(ownerFrame, null, null).execute();;
        }

        if (e.getSource() == todayButton) {
            AppUtils.disableTemporarily(todayButton, 3);

            // End is left null, so this is a single-day query that done() labels "Día " plus the
            // date.
            Date hoy = new Date();
            startDateChooser.setDate(hoy);
            endDateChooser.setDate(null);
            new ConsultaWorker(ownerFrame, hoy, null).execute();;
        }

        if (e.getSource() == yesterdayButton) {
            AppUtils.disableTemporarily(yesterdayButton, 3);

            Date ayer = AppUtils.addDays(new Date(), -1);
            startDateChooser.setDate(ayer);
            endDateChooser.setDate(null);
            new ConsultaWorker(ownerFrame, ayer, null).execute();;
        }

        if (e.getSource() == thisFortnightButton) {
            AppUtils.disableTemporarily(thisFortnightButton, 3);

            // A rolling window of the last 15 days ending now, not a calendar fortnight; the week
            // button below does the same with 7 days.
            Date dias15 = AppUtils.addDays(new Date(), -15);
            Date ahora = new Date();
            startDateChooser.setDate(dias15);
            endDateChooser.setDate(ahora);
            new ConsultaWorker(ownerFrame, dias15, ahora).execute();;
        }

        if (e.getSource() == thisWeekButton) {
            AppUtils.disableTemporarily(thisWeekButton, 3);

            Date dias7 = AppUtils.addDays(new Date(), -7);
            Date ahora = new Date();
            startDateChooser.setDate(dias7);
            endDateChooser.setDate(ahora);
            new ConsultaWorker(ownerFrame, dias7, ahora).execute();;
        }

        if (e.getSource() == thisMonthButton) {
            AppUtils.disableTemporarily(thisMonthButton, 3);

            // Only month and year use calendar boundaries; their end is the current moment.
            Date primerDia = AppUtils.firstDayOfMonth();
            Date ahora = new Date();
            startDateChooser.setDate(primerDia);
            endDateChooser.setDate(ahora);
            new ConsultaWorker(ownerFrame, primerDia, ahora).execute();;
        }

        if (e.getSource() == thisYearButton) {
            AppUtils.disableTemporarily(thisYearButton, 3);

            Date primerDia = AppUtils.firstDayOfYear();
            Date ahora = new Date();
            startDateChooser.setDate(primerDia);
            endDateChooser.setDate(ahora);
            new ConsultaWorker(ownerFrame, primerDia, ahora).execute();;
        }

        // Runs after every handled event, whichever button fired it.
        AppUtils.registerAction(KeyEvent.VK_B);
    }

    /**
     * Called from done() on the event thread. It replaces the loader, fills the tabs that take
     * data directly, and registers the lazily loaded ones.
     */
    private void loadReport(Date inicio, Date fin, int pageLimit, PurchaseSummary snapshot, ReportesCargaService service) {
        if (loader != null) {
            loader.close();
        }

        // Failures are reported through this handler, which falls back to a fixed text when the
        // exception has no message.
        loader = new TabLazyLoader(
                this,
                error -> AppUtils.notifyError(
                        "REPORTES",
                        error.getMessage() == null ? "Error al consultar" : error.getMessage(),
                        5
                )
        );

        FiltroReporte filtro;
        // One filter is built and captured by every supplier below, so all tabs query the same
        // range and page limit.
        filtro = FabricaReportes.crearFiltro(
                inicio,
                fin,
                pageLimit,
                "TODOS",
                FiltroReporte.OrigenFiltro.TODOS
        );
        // These three tabs get the snapshot or the period directly instead of through the loader.
        dashboardTab.mostrarResumen(snapshot, inicio, fin, pageLimit);
        boughtTab.setPeriod(inicio, fin, pageLimit);
        appPurchasesTab.setDateRange(inicio, fin, pageLimit);

        // Not cached: each get() issues its own COMPRAS fetch, and three suppliers below call it.
        // Likewise, productos fetches anew for each of its two tabs.
        Supplier<ReporteTabla> compras
                = () -> service.fetchTable(ReportesSql.ReporteTipo.COMPRAS, filtro, 0);

        Supplier<ArrayList<String[]>> productos
                = () -> service.fetchTable(ReportesSql.ReporteTipo.PRODUCTOS_COMPRAS, filtro, 0)
                        .legacy();

        // The history tab is given the service, filter and snapshot before registration, and its
        // own page supplier and showPage are then handed to the loader.
        historyTab.loadReport(service, filtro, snapshot);
        loader.register(historyTab,historyTab.getPageSupplier(),historyTab::showPage);

        //COMPRADOS: FILAS CON CANTIDAD (COLUMNA 5) DISTINTA DE CERO
        loader.register(boughtTab,productos,rows -> {
            ArrayList<String[]> comprados = new ArrayList<>();
            if (rows != null) {
                for (String[] fila : rows) {
                    if (fila != null && fila.length >= 10 && !fila[5].equals("0") && !fila[5].equals("0.0")) {
                        comprados.add(new String[]{fila[0], fila[1], fila[2], fila[3], fila[4], fila[5], fila[6], fila[9]});
                    }
                }
            }
            boughtTab.setData(comprados);
        });
        //COMPRADOS/APP: FILAS CON CANTIDAD APP (COLUMNA 7) DISTINTA DE CERO
        loader.register(appPurchasesTab,productos,rows -> {
            ArrayList<String[]> compradosApp = new ArrayList<>();
            if (rows != null) {
                for (String[] fila : rows) {
                    if (fila != null && fila.length >= 10 && !fila[7].equals("0") && !fila[7].equals("0.0")) {
                        compradosApp.add(new String[]{fila[0], fila[1], fila[2], fila[3], fila[4], fila[7], fila[8], fila[9]});
                    }
                }
            }
            appPurchasesTab.loadRows(compradosApp);
        });

        // The copy is taken now because the supplier runs later; List.copyOf throws if the list or
        // any element is null.
        List<Producto> snapshotProducts = List.copyOf(products);
        // Products with a purchase count of zero or less go to the no-purchases tab.
        loader.register( noPurchasesTab,() -> snapshotProducts.stream().filter(p -> p.getNumCompras() <= 0).collect(Collectors.toList()),
                noPurchasesTab::setProducts);

        // The query's start and end are captured so these tabs receive the range along with the
        // rows.
        loader.register(physicalChangesTab,() -> service.fetchTable(ReportesSql.ReporteTipo.CAMBIOS, filtro, 0).legacy(),
                rows -> physicalChangesTab.cargar(rows, inicio, fin));

        loader.register(creditNotesTab,() -> service.fetchTable(ReportesSql.ReporteTipo.NOTAS, filtro, 0).legacy(),
                rows -> creditNotesTab.setData(rows, inicio, fin));
        // Both tabs derive headers from a fresh COMPRAS fetch and summarize them per entity,
        // payables grouped by PENDIENTES and the next tab by CLIENTE.
        loader.register(payablesTab,() -> ReportesResumen.resumenPorEntidad(ReportesResumen.cabecerasDesdeTabla(compras.get(),false),false,ReportesResumen.Agrupacion.PENDIENTES),rows -> payablesTab.setRows(rows));
        loader.register(clientPurchasesTab,() -> ReportesResumen.resumenPorEntidad(ReportesResumen.cabecerasDesdeTabla(compras.get(),false),false,ReportesResumen.Agrupacion.CLIENTE),rows -> clientPurchasesTab.cargar(rows));
        loader.register(paymentsTab,() -> service.fetchTable(ReportesSql.ReporteTipo.PAGOS_COMPRAS, filtro, 0).legacy(),paymentsTab::setData);
        // Analysis also builds on its own COMPRAS fetch, turned into headers and bucketed by time.
        loader.register(analysisTab,() -> VentasPorTiempo.ventasPorTiempo(ReportesResumen.cabecerasDesdeTabla(compras.get(),false)),analysisTab::setDatos);

        // Called once, after every tab has been registered.
        loader.runVisible();
    }


    //SWINGWORKER
    public final class ConsultaWorker extends SwingWorker {

        private final Date fromDate;
        private final Date toDate;
        private final int pageSize;
        private final long requestId;
        /**
         * Each worker creates its own service and passes it to loadReport, so the tab suppliers
         * keep using the service of the query that produced them.
         */
        private final ReportesCargaService service
                = new ReportesCargaService(FabricaReportes.crearServicio());
        private final LoadingPanel loadingPanel;
        private JDialog dialog;
        private ComprasReportesPanel owner;

        /**
         * Runs on the event thread at click time. It captures the page size and a new request id,
         * resets the history tab, and closes the old loader so the previous tabs stop loading
         * before the new summary arrives.
         */
        public ConsultaWorker(Frame parent, Date inicio, Date fin) {
            super();
            this.owner = ComprasReportesPanel.this;
            this.loadingPanel = new LoadingPanel();
            this.loadingPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            // The dialog is modal, so showing it would block; it is opened later from the state
            // listener. DO_NOTHING_ON_CLOSE keeps it up until done() disposes it.
            this.dialog = new JDialog(parent, "REPORTES ...", true);
            this.dialog.add(loadingPanel);
            this.dialog.pack();
            this.dialog.setLocationRelativeTo(parent);
            this.dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            // Copies are taken so later changes to the passed Date objects cannot alter this
            // query.
            fromDate = inicio == null ? null : new Date(inicio.getTime());
            toDate = fin == null ? null : new Date(fin.getTime());
            pageSize = ComprasReportesPanel.this.pager.getSelected().getId();
            // Pre-increment makes the id equal the counter right now; a later worker or a clear
            // makes them differ.
            requestId = ++ComprasReportesPanel.this.requestCounter;
            ComprasReportesPanel.this.historyTab.reset();

            if (ComprasReportesPanel.this.loader != null) {
                ComprasReportesPanel.this.loader.close();
            }

            // When the state becomes STARTED, the dialog is shown on a later event-thread turn;
            // the state is checked again there so a worker that has already finished does not open
            // it.
            this.addPropertyChangeListener(e -> {
                if ("state".equals(e.getPropertyName()) && this.getState() == SwingWorker.StateValue.STARTED) {
                    SwingUtilities.invokeLater(() -> {
                        if (this.getState() == SwingWorker.StateValue.STARTED && this.dialog != null) {
                            this.dialog.setVisible(true);

                        }
                    });
                }
            });
        }

        @Override
        protected final Object doInBackground() {
            // Runs off the event thread and fetches only the summary; tab data is fetched later
            // through the loader.
            return ReportesDashboardAccess.comprasDashboard(fromDate, toDate, pageSize);
        }

        @Override
        protected final void done() {
            try {
                // A failure in doInBackground comes back from get() as an exception and lands in
                // the catch block below.
                PurchaseSummary snapshot = (PurchaseSummary) get();
                //SE DESCARTAN LOS RESULTADOS DE CONSULTAS YA REEMPLAZADAS
                if (requestId != owner.requestCounter) {
                    return;
                }
                // Tabs are loaded before the notification is built.
                owner.loadReport(fromDate, toDate, pageSize, snapshot, service);

                String rango = "Período";
                Date inicio = fromDate;
                Date fin = toDate;

                // Labels: no bounds gives "Histórico"; a start with no end, or an end equal to it,
                // gives "Día" plus the start; two bounds give "start al end"; an end without a
                // start keeps "Período". equals compares milliseconds, so two times on the same
                // day use the range form.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                if (inicio == null && fin == null) {
                    rango = "Histórico";
                } else if (inicio != null && (fin == null || inicio.equals(fin))) {
                    rango = "Día " + sdf.format(inicio);
                } else if (inicio != null && fin != null) {
                    rango = sdf.format(inicio) + " al " + sdf.format(fin);
                }

                // A null snapshot is reported the same way as zero purchases.
                if (snapshot == null || snapshot.getNumCompras() == 0) {
                    AppUtils.notifyInfo("REPORTES",
                            "Consulta (" + rango + ") finalizada: No se encontraron compras",
                            3
                    );

                } else {
                    AppUtils.notifySuccess("REPORTES",
                            "Consulta (" + rango + ") finalizada: "
                            + AppUtils.formatNumber((float) snapshot.getNumCompras()) + " compra(s) · "
                            + AppUtils.formatCurrency(snapshot.getTotalCompras()),
                            3
                    );

                }
            } catch (Exception exception) {
                // Failures of superseded requests are dropped without a message.
                if (requestId != owner.requestCounter) {
                    return;
                }
                AppUtils.notifyError("REPORTES", "No se pudo cargar el reporte: " + exception.getMessage(), 5);
            } finally {
                // Disposed on every path, including the early returns for stale requests.
                dialog.dispose();
            }
        }
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        if (hideToggle.isSelected()) {
            hideToggle.setIcon(AppUtils.loadIcon("show_25x25.png"));
            hideToggle.setText("");
            sideTabs.setVisible(false);
        } else {
            hideToggle.setText("");
            hideToggle.setIcon(AppUtils.loadIcon("hide_25x25.png"));
            sideTabs.setVisible(true);
        }
    }
}
