/*
 * Builds the transfers report screen: a date filter bar with quick-range buttons on top, a general
 * transfers tab in the centre and sent and requested product tabs on the right. Each button sets
 * the date choosers and calls consultar, which starts a ConsultaWorker. The worker prepares the
 * general report supplier up front. When it finishes, it hands that supplier to cargarDatos, which
 * registers all three panels on a fresh TabLazyLoader. The shared secuencia counter tags every
 * request, so only the newest one that has not been replaced by a newer query or by LIMPIAR
 * updates the panels or shows messages.
 */
package vista.reportes.traspasos;

import api.AppStrings;
import api.AppUtils;
import api.LoadingPanel;

import com.toedter.calendar.JDateChooser;

import telrotia.IconButton;
import telrotia.IconLabel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import modelo.reportes.FabricaReportes;
import modelo.reportes.FiltroReporte;
import modelo.reportes.HistorialReporte;
import modelo.reportes.RangoReporte;
import modelo.reportes.ReportesCargaService;
import modelo.reportes.ReportesSql;

import vista.reportes.carga.TabLazyLoader;
import vista.reportes.traspasos.generales.TraspasosGeneralesPanel;
import vista.reportes.traspasos.productos.ProductosPanel;

/**
 * Vista de reporte de traspasos con pestañas de enviados y solicitados.
 */
public final class TraspasosPanel extends JPanel implements ActionListener {

    private JDateChooser fechaInicio;
    private JDateChooser fechaFin;
    private IconLabel lblFechaInicio, lblFechaFin;
    private IconButton btnConsultar;
    private IconButton btnLimpiar;
    private IconButton btnHistorico;
    private IconButton btnHoy;
    private IconButton btnAyer;
    private IconButton btnSemana;
    private IconButton btnQuincena;
    private IconButton btnMes;
    private IconButton btnAnio;
    private JPanel panelFiltros;
    private TraspasosGeneralesPanel panelTraspasos;
    private ProductosPanel panelEnvios;
    private ProductosPanel panelSolicitados;

/**
 * Owner frame for the modal wait dialog that each ConsultaWorker opens.
 */
private final JFrame ventana;
    /**
     * Loader of the last accepted query; it is closed before being replaced, whenever a newer
     * worker is built and on LIMPIAR.
     */
    private TabLazyLoader cargaActual;
    /**
     * Request counter. Each worker takes ++secuencia as its generation, and LIMPIAR bumps it too;
     * a worker's results are applied only while its generation still equals this value. Example:
     * HOY creates worker 1, then AYER creates worker 2 before worker 1 ends, so worker 1's done
     * sees 1 != 2 and discards its result.
     */
    private long secuencia;

    public TraspasosPanel(JFrame ventana) {
        super(new BorderLayout());
        this.ventana = ventana;
        init();
    }


    private void init() {
        // INSTANCIACIÓN DE COMPONENTES
        lblFechaInicio = new IconLabel("FECHA INICIO: ");
        // Takes a date pattern, an input mask and a placeholder character; the fechaFin tooltip
        // shows an empty date as XXXX-XX-XX. The start date defaults to today.
        fechaInicio = new JDateChooser("yyyy-MM-dd", "####-##-##", 'X');
        fechaInicio.setDate(new Date());

        lblFechaFin = new IconLabel("FECHA FIN: ");
        fechaFin = new JDateChooser("yyyy-MM-dd", "####-##-##", 'X');
        // Both getters may return null, so the clear-button client property is set only when an
        // editor component exists.
        if (fechaFin.getDateEditor() != null && fechaFin.getDateEditor().getUiComponent() != null) {
            fechaFin.getDateEditor().getUiComponent().putClientProperty("JTextField.showClearButton", Boolean.TRUE);
        }
        AppUtils.setTooltip(fechaInicio,
                "Fecha de inicio (o d\u00eda \u00fanico si Fecha Fin est\u00e1 vac\u00eda).");
        AppUtils.setTooltip(fechaFin,
                "Fecha fin (opcional). Dejar vac\u00eda (XXXX-XX-XX) para consultar solo 1 d\u00eda.");
        btnConsultar = new IconButton("",  "/i/search_25x25.png",KeyEvent.VK_R,"CONSULTAR (ALT+R)", 12);
        btnLimpiar = new IconButton("",  "/i/clear_25x25.png",KeyEvent.VK_L,"LIMPIAR (ALT+L)", 12);

        btnHistorico = new IconButton(AppStrings.ALL_LABEL,  "/i/search_25x25.png",KeyEvent.VK_T, 12);
        btnHoy = new IconButton("HOY",  "/i/search_25x25.png",KeyEvent.VK_H, 12);
        btnAyer = new IconButton("AYER",  "/i/search_25x25.png",KeyEvent.VK_A, 12);
        btnSemana = new IconButton("ESTA SEMANA",  "/i/search_25x25.png",KeyEvent.VK_S, 12);
        btnQuincena = new IconButton("ESTA QUINCENA",  "/i/search_25x25.png",KeyEvent.VK_N, 12);
        btnMes = new IconButton("ESTE MES",  "/i/search_25x25.png",KeyEvent.VK_M, 12);
        btnAnio = new IconButton("ESTE AÑO",  "/i/search_25x25.png", 12);

        // Filter bar: the date row goes at NORTH and the quick-range buttons at CENTER. The whole
        // bar goes to the panel's NORTH, the general tab to CENTER and the product tabs to EAST.
        panelFiltros = new JPanel(new BorderLayout());
        panelTraspasos = new TraspasosGeneralesPanel();

        panelEnvios = new ProductosPanel("ENVIO");
        panelSolicitados = new ProductosPanel("SOLICITUD");

        // DESCRIPTORES
        AppUtils.setTooltip(btnHoy, "Presione el bot\u00f3n para ver los traspasos del d\u00eda");

        // SE REALIZA EL EMPAQUETADO
        JPanel pnFecha = new javax.swing.JPanel(new FlowLayout());
        JPanel pnHistorico = new javax.swing.JPanel(new FlowLayout());

        pnFecha.add(lblFechaInicio);
        pnFecha.add(fechaInicio);
        pnFecha.add(lblFechaFin);
        pnFecha.add(fechaFin);
        pnFecha.add(btnConsultar);
        pnFecha.add(btnLimpiar);
        panelFiltros.add(pnFecha, BorderLayout.NORTH);

        pnHistorico.add(btnHoy);
        pnHistorico.add(btnAyer);
        pnHistorico.add(btnSemana);
        pnHistorico.add(btnQuincena);
        pnHistorico.add(btnMes);
        pnHistorico.add(btnAnio);
        pnHistorico.add(btnHistorico);
        panelFiltros.add(pnHistorico, BorderLayout.CENTER);

        add(panelFiltros, BorderLayout.NORTH);

        JTabbedPane tpReporte = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        tpReporte.addTab("TRASPASOS GENERALES",
                AppUtils.loadIcon("a/dimo_25x25.png"), panelTraspasos);
        add(tpReporte, BorderLayout.CENTER);

        JTabbedPane tpProductos = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        tpProductos.addTab("ENVIADOS",
                AppUtils.loadIcon("productosVendidos_25x25.png"), panelEnvios);
        tpProductos.addTab("SOLICITADOS",
                AppUtils.loadIcon("productosVendidos_25x25.png"), panelSolicitados);
        add(tpProductos, BorderLayout.EAST);

        // REGISTROS DE OYENTES
        btnConsultar.addActionListener(this);
        btnLimpiar.addActionListener(this);
        btnHistorico.addActionListener(this);
        btnHoy.addActionListener(this);
        btnAyer.addActionListener(this);
        btnQuincena.addActionListener(this);
        btnSemana.addActionListener(this);
        btnMes.addActionListener(this);
        btnAnio.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Manual query: the chosen dates go through RangoReporte.validar, which returns an error
        // text or null. Any text is shown as an alert, and no worker is started.
        if (e.getSource() == btnConsultar) {
            AppUtils.throttleClick(btnConsultar, 2);
            Date inicio = fechaInicio.getDate();
            Date fin = fechaFin.getDate();
            String error = modelo.reportes.RangoReporte.validar(inicio, fin);
            if (error != null) {
                AppUtils.showAlert("REPORTES", error, 4);
                return;
            }
            consultar(inicio, fin);
        }

        // Incrementing secuencia first makes any worker still running stale, so its done neither
        // loads panels nor reports. The current loader is then closed, and the dates reset to
        // today with no end date.
        if (e.getSource() == btnLimpiar) {
            secuencia++;
            if (cargaActual != null) cargaActual.close();
            fechaInicio.setDate(new Date());
            fechaFin.setDate(null);
            panelTraspasos.clear();
            panelEnvios.limpiar();
            panelSolicitados.limpiar();
        }
        // Null for both dates asks for the whole history, which done labels as Histórico.
        if (e.getSource() == btnHistorico) {
            AppUtils.throttleClick(btnHistorico, 3);
            fechaInicio.setDate(null);
            fechaFin.setDate(null);
            consultar(null, null);
        }
        // HOY and AYER send a null end date, so they query a single day, and done labels them Día.
        if (e.getSource() == btnHoy) {
            AppUtils.throttleClick(btnHoy, 3);
            Date hoy = new Date();
            fechaInicio.setDate(hoy);
            fechaFin.setDate(null);
            consultar(hoy, null);
        }
        if (e.getSource() == btnAyer) {
            AppUtils.throttleClick(btnAyer, 3);
            Date ayer = AppUtils.addDays(new Date(), -1);
            fechaInicio.setDate(ayer);
            fechaFin.setDate(null);
            consultar(ayer, null);
        }
        // QUINCENA and SEMANA count back 15 and 7 days from now, with now as the end. The choosers
        // are updated first so the bar shows the range actually queried.
        if (e.getSource() == btnQuincena) {
            AppUtils.throttleClick(btnQuincena, 3);
            Date quincena = AppUtils.addDays(new Date(), -15);
            Date hoy = new Date();
            fechaInicio.setDate(quincena);
            fechaFin.setDate(hoy);
            consultar(quincena, hoy);
        }
        if (e.getSource() == btnSemana) {
            AppUtils.throttleClick(btnSemana, 3);
            Date semana = AppUtils.addDays(new Date(), -7);
            Date hoy = new Date();
            fechaInicio.setDate(semana);
            fechaFin.setDate(hoy);
            consultar(semana, hoy);
        }
        // MES and AÑO start at the first day of the current month or year and end now.
        if (e.getSource() == btnMes) {
            AppUtils.throttleClick(btnMes, 3);
            Date mes = AppUtils.firstDayOfMonth();
            Date hoy = new Date();
            fechaInicio.setDate(mes);
            fechaFin.setDate(hoy);
            consultar(mes, hoy);
        }
        if (e.getSource() == btnAnio) {
            AppUtils.throttleClick(btnAnio, 3);
            Date anio = AppUtils.firstDayOfYear();
            Date hoy = new Date();
            fechaInicio.setDate(anio);
            fechaFin.setDate(hoy);
            consultar(anio, hoy);
        }
    }

    /**
     * Each call builds a new worker, so each query gets its own generation, wait dialog and
     * service instance.
     */
    private void consultar(Date inicio, Date fin) {
        ConsultaWorker worker = new ConsultaWorker(ventana, inicio, fin);
        worker.execute();
    }

    /**
     * Called from done only for the newest worker. It replaces the loader, then derives the sent
     * and requested filters from the same RangoReporte as the general one, so all three tabs cover
     * identical dates. Only the type text changes, between ENVIO and SOLICITUD.
     */
    private void cargarDatos(Date inicio, Date fin, Supplier<HistorialReporte> traspasos,
            ReportesCargaService servicio) {
        if (cargaActual != null) cargaActual.close();
        // Load errors from any registered tab are shown as a message with the exception text.
        cargaActual = new TabLazyLoader(this,
                error -> AppUtils.showMessage("REPORTES", error.getMessage(), 5));
        FiltroReporte base = FabricaReportes
                .crearFiltro(inicio, fin, 0, "TODOS", FiltroReporte.OrigenFiltro.TODOS);
        RangoReporte rango = base.rango();
        FiltroReporte envios = new FiltroReporte(rango, 0, "ENVIO",
                FiltroReporte.OrigenFiltro.TODOS, 0);
        FiltroReporte solicitados = new FiltroReporte(rango, 0, "SOLICITUD",
                FiltroReporte.OrigenFiltro.TODOS, 0);
        // The general tab uses the supplier the worker prepared. After the page is shown, empty
        // rows trigger the no-results message.
        cargaActual.register(panelTraspasos, traspasos, pagina -> {
            panelTraspasos.showHistorial(pagina);
            if (pagina.pagina().datos().filas().isEmpty()) {
                AppUtils.showMessage("TRASPASOS", "NO SE HAN ENCONTRADO TRASPASOS", 4);
            }
        });
        // Both product tabs query PRODUCTOS_TRASPASOS with their own filter and pass the legacy
        // result to that panel's cargar.
        cargaActual.register(panelEnvios,
                () -> servicio.fetchTable(ReportesSql.ReporteTipo.PRODUCTOS_TRASPASOS, envios, 0).legacy(),
                panelEnvios::cargar);
        cargaActual.register(panelSolicitados,
                () -> servicio.fetchTable(ReportesSql.ReporteTipo.PRODUCTOS_TRASPASOS, solicitados, 0).legacy(),
                panelSolicitados::cargar);
        cargaActual.runVisible();
    }

    /**
     * CLASE ASINCRONA QUE SE ENCARGA DE CONSULTAR EL REPORTE DE TRASPASOS Y
     * DESPUES LLENAR LA TABLA CON DICHOS DATOS
     */
    public final class ConsultaWorker extends SwingWorker {

        private final LoadingPanel panelEspera;
        private final JDialog dialogo;
        private final Date fechaInicio;
        private final Date fechaFin;
        private final ReportesCargaService servicio;
        /**
         * Value of secuencia taken at construction; done compares it with the panel's current
         * secuencia.
         */
        private final long generacion;
        /**
         * Prepared in the constructor; null when preparation failed, in which case errorMensaje
         * holds the reason.
         */
        private final Supplier<HistorialReporte> datosSupplier;
        private final String errorMensaje;
        /**
         * The enclosing panel; the constructor parameter with the same name is only the dialog's
         * owner frame.
         */
        private TraspasosPanel padre;

        /**
         * All preparation happens here, on the caller's thread: the service, the modal wait
         * dialog, copies of the dates, the generation and the general report supplier. A failure
         * while preparing is not thrown here. It is kept in errorMensaje for doInBackground to
         * rethrow, so it reaches done like any other failure.
         */
        public ConsultaWorker(Frame padre, Date inicio, Date fin) {
            this.padre = TraspasosPanel.this;
            this.servicio = new ReportesCargaService(FabricaReportes.crearServicio());
            this.panelEspera = new LoadingPanel();
            panelEspera.setBorder(new EmptyBorder(5, 5, 5, 5));
            this.dialogo = new JDialog(padre, "REPORTES ...", true);
            dialogo.add(panelEspera);
            dialogo.pack();
            dialogo.setLocationRelativeTo(padre);
            // The user cannot close the dialog; only done disposes it.
            dialogo.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            // The dates are copied, so later changes to the Date objects passed in cannot alter
            // this query's range or label.
            fechaInicio = inicio == null ? null : new Date(inicio.getTime());
            fechaFin = fin == null ? null : new Date(fin.getTime());
            // Pre-increment: the first worker gets 1, and each later worker or LIMPIAR makes
            // earlier generations stale.
            generacion = ++secuencia;
            Supplier<HistorialReporte> datosSupplierLocal = null;
            String errorMensajeLocal = null;
            try {
                datosSupplierLocal = panelTraspasos.loadReport(servicio,
                        FabricaReportes.crearFiltro(fechaInicio, fechaFin, 0, "TODOS",
                                FiltroReporte.OrigenFiltro.TODOS));
            } catch (Exception ex) {
                errorMensajeLocal = ex.getMessage();
            }
            datosSupplier = datosSupplierLocal;
            errorMensaje = errorMensajeLocal;
            // The previous loader is closed as soon as a new query is built, before its result
            // arrives.
            if (cargaActual != null) cargaActual.close();
            // The modal dialog is opened in a later event once the worker reports STARTED. The
            // state is rechecked inside that event, so a worker that has already reached DONE,
            // whose dialog done has disposed, does not reopen it.
            addPropertyChangeListener(evento -> {
                if ("state".equals(evento.getPropertyName())
                        && getState() == SwingWorker.StateValue.STARTED) {
                    SwingUtilities.invokeLater(() -> {
                        if (getState() == SwingWorker.StateValue.STARTED) dialogo.setVisible(true);
                    });
                }
            });
        }

        /*
         * METODO QUE SE DEBE COLOCAR DENTRO DE UN BLOQUE TRY CATCH PARA PODER CAPTURAR
         * LAS EXCEPCIONES Y TAMBIEN PARA QUE SE EJECUTE EL MENSAJE FINAL
         */
        @Override
        protected void done() {
            // get() rethrows any failure from doInBackground, which sends control to the catch.
            // Results and messages are applied only while this worker is still the newest, and the
            // dialog is disposed in every case.
            try {
                get();
                if (generacion == padre.secuencia) {
                    padre.cargarDatos(fechaInicio, fechaFin, datosSupplier, servicio);
                    // Label cases: no dates gives Histórico; a start with no end, or an equal end,
                    // gives Día plus the start as yyyy-MM-dd. Two different dates are joined by '
                    // al ', and an end date with no start falls through to Período.
                    String etiqueta;
                    if (fechaInicio == null && fechaFin == null) {
                        etiqueta = "Hist\u00f3rico";
                    } else if (fechaInicio != null && (fechaFin == null || fechaInicio.equals(fechaFin))) {
                        etiqueta = "D\u00eda " + new SimpleDateFormat("yyyy-MM-dd")
                                .format(fechaInicio);
                    } else if (fechaInicio != null && fechaFin != null) {
                        SimpleDateFormat df =
                                new SimpleDateFormat("yyyy-MM-dd");
                        etiqueta = df.format(fechaInicio) + " al " + df.format(fechaFin);
                    } else {
                        etiqueta = "Per\u00edodo";
                    }
                    AppUtils.showNotification("REPORTES",
                            "Consulta de traspasos (" + etiqueta + ") finalizada",
                            3);
                }
            } catch (Exception e) {
                // A stale worker's failure is dropped without a message, since a newer query
                // replaced it.
                if (generacion == padre.secuencia)
                    AppUtils.showMessage("REPORTES",
                            "No se pudo consultar: " + e.getMessage(),
                            5);
            } finally {
                dialogo.dispose();
            }
        }

        /*
         * SOLO PROPAGA EL ERROR OCURRIDO AL PREPARAR LA CONSULTA
         */
        @Override
        protected Object doInBackground() {
            // No work runs here because preparation happened in the constructor. This only turns a
            // recorded preparation error into a failure that get() reports in done.
            if (errorMensaje != null) throw new IllegalArgumentException(errorMensaje);
            return null;
        }

    }

}
