/*
 * Builds the cash-movements report panel: two date choosers, range shortcut buttons, a movements
 * table and a grid of per-category totals. Every button goes through actionPerformed, which fills
 * the date choosers and starts a ConsultaWorker. The worker's constructor gets a supplier from
 * MovimientosPanel.cargar on the EDT, calls that supplier off the EDT in doInBackground, and in
 * done() passes the result to mostrarResumen. The generacion counter is shared by limpiar and
 * every worker, and only the worker whose id still matches it may write results or errors. A modal
 * dialog covers each query from the moment the worker starts until done() disposes it.
 */
package vista.reportes.movimientos;

import api.AppStrings;
import api.AppUtils;
import api.LoadingPanel;

import com.toedter.calendar.JDateChooser;

import telrotia.IconButton;
import telrotia.IconLabel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import modelo.reportes.FabricaReportes;
import modelo.reportes.FiltroReporte;
import modelo.reportes.HistorialReporte;
import modelo.reportes.RangoReporte;
import modelo.reportes.ReportesCargaService;

/**
 * Panel de movimientos de caja del modulo de reportes: filtros por rango de fechas, atajos de rango,
 * tabla de movimientos ({@link MovimientosPanel}) y totales por categoria. Cada consulta se ejecuta en un
 * worker que muestra un {@link LoadingPanel} en un dialogo modal mientras obtiene el historial fuera del EDT.
 */
public final class MovimientosCajaPanel extends JPanel implements ActionListener {

    // componentes swing
    private JPanel panelBusqueda, panelDetalle, panelTotales;
    /**
     * Labels set up in the constructor; the date labels keep their text, and the total labels are
     * rewritten by limpiar and mostrarResumen.
     */
    private IconLabel lblFechaInicio, lblFechaFin;
    /**
     * Sales column of the totals grid; lblVentas is the column header and the rest show one amount
     * each.
     */
    private IconLabel lblVentas, lblVentasContado, lblVentasAnticipo, lblVentasCredito, lblVentasCanceladas, lblVentasTarjeta, lblVentasTransferencias;
    private IconLabel lblCompras, lblComprasContado, lblComprasCredito, lblComprasCanceladas;
    private IconLabel lblOtros, lblOtrosDevoluciones, lblOtrosCreditosPagados;
    private IconLabel lblEfectivo, lblEfectivoEntradas, lblEfectivoSalidas, lblEfectivoCreditosCobrados;
    private IconLabel lblAnticipos, lblSaldoFavor, lblSaldoContra;
    /**
     * All eight buttons have this panel as their ActionListener and are told apart in
     * actionPerformed by comparing the event source.
     */
    private IconButton btnConsultar, btnLimpiar, btnTodos, btnHoy, btnAyer, btnSemana, btnMes, btnAnio;
    private JDateChooser fechaInicio, fechaFin;

    // vista de la tabla de movimientos
    private MovimientosPanel panelMovimientos;
    /**
     * Owner frame of each query's modal dialog; the dialog is centred on it.
     */
    private JFrame ventana;

    // numero de la consulta vigente: los resultados de consultas anteriores que lleguen tarde
    // (al limpiar o volver a consultar) se descartan.
    private long generacion;

    /**
     * Builds every component, sets the labels to their empty texts through limpiar, lays the panel
     * out and only then registers the listeners.
     */
    public MovimientosCajaPanel(JFrame ventana) {
        super(new BorderLayout());
        this.ventana = ventana;

        // instanciar componentes swing
        panelBusqueda = new JPanel(new BorderLayout());
        panelDetalle = new JPanel(new BorderLayout());
        // Seven rows by three columns gives exactly the 21 labels added further down, filled row
        // by row from left to right.
        panelTotales = new JPanel(new GridLayout(7, 3));
        lblFechaInicio = new IconLabel("FECHA INICIO : ");
        lblFechaFin = new IconLabel("FECHA FIN : ");
        // The mask and the 'X' placeholder make an empty date show as XXXX-XX-XX, which the Fecha
        // Fin tooltip refers to.
        fechaInicio = new JDateChooser("yyyy-MM-dd", "####-##-##", 'X');
        fechaInicio.setDate(new Date());
        // la Fecha Fin puede quedar vacia; su editor muestra un boton para vaciarla.
        fechaFin = new JDateChooser("yyyy-MM-dd", "####-##-##", 'X');
        // Both the editor and its UI component are checked before use, so the clear-button
        // property is set only when they exist.
        if (fechaFin.getDateEditor() != null && fechaFin.getDateEditor().getUiComponent() != null) {
            fechaFin.getDateEditor().getUiComponent()
                    .putClientProperty("JTextField.showClearButton", Boolean.TRUE);
        }
        // The tooltips describe the range rule applied on consult: with no end date only the start
        // day is queried.
        AppUtils.asignarTooltip(fechaInicio, "Fecha de inicio (o d\u00eda \u00fanico si Fecha Fin est\u00e1 vac\u00eda).");
        AppUtils.asignarTooltip(fechaFin, "Fecha fin (opcional). Dejar vac\u00eda (XXXX-XX-XX) para consultar solo 1 d\u00eda.");
        btnConsultar = new IconButton("", "/i/search_25x25.png", KeyEvent.VK_R, "CONSULTAR (ALT+R)", 12);
        btnLimpiar = new IconButton("", "/i/clear_25x25.png", KeyEvent.VK_L, "LIMPIAR (ALT+L)", 12);
        btnTodos = new IconButton(AppStrings.ALL_LABEL, "/i/search_25x25.png", KeyEvent.VK_T, 12);
        btnHoy = new IconButton("HOY", "/i/search_25x25.png", KeyEvent.VK_H, 12);
        btnAyer = new IconButton("AYER", "/i/search_25x25.png", KeyEvent.VK_A, 12);
        btnSemana = new IconButton("ESTA SEMANA", "/i/search_25x25.png", KeyEvent.VK_S, 12);
        btnMes = new IconButton("ESTE MES", "/i/search_25x25.png", KeyEvent.VK_M, 12);
        // Unlike the other shortcuts, this button is built without a KeyEvent mnemonic.
        btnAnio = new IconButton("ESTE A\u00d1O", "/i/search_25x25.png", 12);

        // vista de la tabla de movimientos
        panelMovimientos = new MovimientosPanel();

        // totales
        this.lblVentas = new IconLabel("VENTAS", "ventas_realizadas_25x25.png");
        this.lblVentas.setHorizontalTextPosition(SwingConstants.RIGHT);
        this.lblVentasContado = new IconLabel("", 17);
        this.lblVentasAnticipo = new IconLabel("", 17);
        this.lblVentasCredito = new IconLabel("", 17);
        this.lblVentasCanceladas = new IconLabel("", 17);
        this.lblVentasTarjeta = new IconLabel("", 17);
        this.lblVentasTransferencias = new IconLabel("", 17);
        this.lblCompras = new IconLabel("", "compras_realizadas2_25x25.png");
        this.lblCompras.setHorizontalTextPosition(SwingConstants.RIGHT);
        this.lblComprasContado = new IconLabel("", 17);
        this.lblComprasCanceladas = new IconLabel("", 17);
        this.lblComprasCredito = new IconLabel("", 17);
        this.lblOtros = new IconLabel("", "total_ventas_25x25.png");
        this.lblOtros.setHorizontalTextPosition(SwingConstants.RIGHT);
        this.lblOtrosDevoluciones = new IconLabel("", 17);
        this.lblOtrosCreditosPagados = new IconLabel("", 17);
        this.lblEfectivo = new IconLabel("", "cuentas_pagar_25x25.png");
        this.lblEfectivo.setHorizontalTextPosition(SwingConstants.RIGHT);
        this.lblEfectivoEntradas = new IconLabel("", 17);
        this.lblEfectivoSalidas = new IconLabel("", 17);
        this.lblEfectivoCreditosCobrados = new IconLabel("", 17);
        this.lblAnticipos = new IconLabel("", "anticipo_25x25.png");
        this.lblAnticipos.setHorizontalTextPosition(SwingConstants.RIGHT);
        this.lblSaldoFavor = new IconLabel("", 17);
        this.lblSaldoContra = new IconLabel("", 17);

        // Must run after panelMovimientos and every total label exist, since limpiar writes to all
        // of them; it also raises generacion from 0 to 1.
        limpiar();
        AppUtils.asignarTooltip(this.btnHoy, "Presione el bot\u00f3n para ver los movimientos realizados");

        // agregar componentes
        JPanel panelCalendarios = new JPanel(new FlowLayout());
        JPanel panelAtajos = new JPanel(new FlowLayout());
        panelCalendarios.add(this.lblFechaInicio);
        panelCalendarios.add(this.fechaInicio);
        panelCalendarios.add(this.lblFechaFin);
        panelCalendarios.add(this.fechaFin);
        panelCalendarios.add(this.btnConsultar);
        panelCalendarios.add(this.btnLimpiar);
        this.panelBusqueda.add(panelCalendarios, BorderLayout.CENTER);
        panelAtajos.add(this.btnHoy);
        panelAtajos.add(this.btnAyer);
        panelAtajos.add(this.btnSemana);
        panelAtajos.add(this.btnMes);
        panelAtajos.add(this.btnAnio);
        panelAtajos.add(this.btnTodos);
        // los atajos de rango se muestran fuera de DEMO, o en DEMO con el perfil 2.
        if (!AppUtils.esDemo || (AppUtils.esDemo && AppUtils.perfil == 2)) {
            this.panelBusqueda.add(panelAtajos, BorderLayout.SOUTH);
        }
        super.add(this.panelBusqueda, BorderLayout.NORTH);
        this.panelDetalle.add(this.panelMovimientos);
        // totales en 3 columnas: Ventas / Compras y Otros / Efectivo y Anticipos.
        this.panelTotales.add(this.lblVentas);
        this.panelTotales.add(this.lblCompras);
        this.panelTotales.add(this.lblEfectivo);
        this.panelTotales.add(this.lblVentasContado);
        this.panelTotales.add(this.lblComprasContado);
        this.panelTotales.add(this.lblEfectivoEntradas);
        this.panelTotales.add(this.lblVentasAnticipo);
        this.panelTotales.add(this.lblComprasCredito);
        this.panelTotales.add(this.lblEfectivoSalidas);
        this.panelTotales.add(this.lblVentasCredito);
        this.panelTotales.add(this.lblComprasCanceladas);
        this.panelTotales.add(this.lblEfectivoCreditosCobrados);
        this.panelTotales.add(this.lblVentasCanceladas);
        this.panelTotales.add(this.lblOtros);
        this.panelTotales.add(this.lblAnticipos);
        this.panelTotales.add(this.lblVentasTarjeta);
        this.panelTotales.add(this.lblOtrosDevoluciones);
        this.panelTotales.add(this.lblSaldoFavor);
        this.panelTotales.add(this.lblVentasTransferencias);
        this.panelTotales.add(this.lblOtrosCreditosPagados);
        this.panelTotales.add(this.lblSaldoContra);
        super.add(this.panelDetalle, BorderLayout.CENTER);
        super.add(this.panelTotales, BorderLayout.SOUTH);

        // agregar escuchadores
        this.btnConsultar.addActionListener(this);
        this.btnLimpiar.addActionListener(this);
        this.btnHoy.addActionListener(this);
        this.btnAyer.addActionListener(this);
        this.btnSemana.addActionListener(this);
        this.btnMes.addActionListener(this);
        this.btnAnio.addActionListener(this);
        this.btnTodos.addActionListener(this);
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        // The checks are separate ifs rather than else-if, but each compares against a different
        // button, so one event runs at most one branch.
        if (evt.getSource() == this.btnConsultar) {
            AppUtils.efectoBoton(this.btnConsultar, 2);
            // el rango se valida en el modelo; Fecha Fin vacia consulta un solo dia.
            Date desde = this.fechaInicio.getDate();
            Date hasta = this.fechaFin.getDate();
            // Only this button validates the range; validar returns an error message, or null when
            // the range is valid, and on error no worker is started.
            String error = RangoReporte.validar(desde, hasta);
            if (error != null) {
                AppUtils.notificarAdvertencia("REPORTES", error, 4);
            } else {
                // The worker gets the dates as read here; its constructor copies them, so later
                // edits in the choosers do not change this query.
                ConsultaWorker worker = new ConsultaWorker(this.ventana, desde, hasta);
                worker.execute();
            }
        }
        if (evt.getSource() == this.btnLimpiar) limpiar();

        // Clears both choosers and queries with no limits; done() labels this case "Histórico".
        if (evt.getSource() == this.btnTodos) {
            AppUtils.efectoBoton(this.btnTodos, 5);
            this.fechaInicio.setDate(null);
            this.fechaFin.setDate(null);
            ConsultaWorker worker = new ConsultaWorker(this.ventana, null, null);
            worker.execute();
        }

        if (evt.getSource() == this.btnHoy) {
            AppUtils.efectoBoton(this.btnHoy, 5);
            // A start date with no end date is a one-day query, shown in done() as "Día" plus the
            // start date.
            Date desde = new Date();
            this.fechaInicio.setDate(desde);
            // consulta de un solo dia: Fecha Fin vacia.
            this.fechaFin.setDate(null);
            ConsultaWorker worker = new ConsultaWorker(this.ventana, desde, null);
            worker.execute();
        }

        if (evt.getSource() == this.btnAyer) {
            AppUtils.efectoBoton(this.btnAyer, 5);
            // One day back from the current moment; the end date is cleared as for HOY, so this is
            // also a one-day query.
            Date desde = AppUtils.sumarDias(new Date(), -1);
            this.fechaInicio.setDate(desde);
            // consulta de un solo dia: Fecha Fin vacia.
            this.fechaFin.setDate(null);
            ConsultaWorker worker = new ConsultaWorker(this.ventana, desde, null);
            worker.execute();
        }

        if (evt.getSource() == this.btnSemana) {
            AppUtils.efectoBoton(this.btnSemana, 5);
            // Runs from seven days before the current moment up to now, and both ends are written
            // to the choosers so the user sees the range.
            Date desde = AppUtils.sumarDias(new Date(), -7);
            Date hasta = new Date();
            this.fechaInicio.setDate(desde);
            this.fechaFin.setDate(hasta);
            ConsultaWorker worker = new ConsultaWorker(this.ventana, desde, hasta);
            worker.execute();
        }

        if (evt.getSource() == this.btnMes) {
            AppUtils.efectoBoton(this.btnMes, 5);
            // From the start of the month returned by AppUtils.inicioMes up to now.
            Date desde = AppUtils.inicioMes();
            Date hasta = new Date();
            this.fechaInicio.setDate(desde);
            this.fechaFin.setDate(hasta);
            ConsultaWorker worker = new ConsultaWorker(this.ventana, desde, hasta);
            worker.execute();
        }

        if (evt.getSource() == this.btnAnio) {
            AppUtils.efectoBoton(this.btnAnio, 5);
            // From the start of the year returned by AppUtils.inicioAnio up to now.
            Date desde = AppUtils.inicioAnio();
            Date hasta = new Date();
            this.fechaInicio.setDate(desde);
            this.fechaFin.setDate(hasta);
            ConsultaWorker worker = new ConsultaWorker(this.ventana, desde, hasta);
            worker.execute();
        }
    }

    /**
     * Worker: obtiene el historial fuera del EDT mientras muestra un {@link LoadingPanel} en un dialogo
     * modal, y al terminar llena la tabla y los totales.
     */
    public final class ConsultaWorker extends SwingWorker {
        /**
         * Value of generacion taken when this worker was built; done() compares it with the
         * current value to detect a stale query.
         */
        private final long idConsulta;
        /**
         * Supplier returned by MovimientosPanel.cargar; it stays null when cargar throws.
         */
        private final Supplier<HistorialReporte> proveedor;
        /**
         * Message of the exception thrown while setting up the load; doInBackground throws it
         * again so it reaches done() through get().
         */
        private final String errorCarga;
        private final LoadingPanel panelContenido = new LoadingPanel();
        private final Date desde;
        private final Date hasta;
        /**
         * Modal progress dialog; opened by the state listener and disposed only in done().
         */
        private JDialog dialogo;
        private MovimientosCajaPanel panelPadre;

        /**
         * Runs on the EDT, because actionPerformed builds the worker, so the call to cargar here
         * also runs on the EDT; only the supplier call runs in the background.
         */
        public ConsultaWorker(Frame ventana, Date desde, Date hasta) {
            super();
            this.panelPadre = MovimientosCajaPanel.this;
            this.panelContenido.setBorder(new EmptyBorder(5, 5, 5, 5));
            this.dialogo = new JDialog(ventana, "MOVIMIENTOS EN CAJA ...", true);
            this.dialogo.add(this.panelContenido);
            this.dialogo.pack();
            this.dialogo.setLocationRelativeTo(ventana);
            // With closing disabled the user cannot dismiss the dialog; it goes away only through
            // dispose in done().
            this.dialogo.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            // copia del rango para que un cambio posterior en el calendario no afecte esta consulta.
            this.desde = (desde == null) ? null : new Date(desde.getTime());
            this.hasta = (hasta == null) ? null : new Date(hasta.getTime());

            // descarta los resultados de consultas previas que lleguen tarde.
            this.idConsulta = ++MovimientosCajaPanel.this.generacion;

            // la carga se configura aqui; el historial se obtiene en doInBackground. Si la
            // configuracion falla, el mensaje se guarda y el error se reporta en done().
            Supplier<HistorialReporte> proveedorLocal = null;
            String errorLocal = null;
            try {
                proveedorLocal = MovimientosCajaPanel.this.panelMovimientos.cargar(
                        new ReportesCargaService(FabricaReportes.crearServicio()),
                        FabricaReportes.crearFiltro(this.desde, this.hasta, 0, "TODOS",
                                FiltroReporte.OrigenFiltro.TODOS));
            } catch (Exception ex) {
                errorLocal = ex.getMessage();
            }
            this.proveedor = proveedorLocal;
            this.errorCarga = errorLocal;

            // muestra el dialogo modal cuando el worker arranca, si aun no ha terminado.
            this.addPropertyChangeListener(evt -> {
                if ("state".equals(evt.getPropertyName()) && this.getState() == SwingWorker.StateValue.STARTED) {
                    SwingUtilities.invokeLater(() -> {
                        // State is checked again because the worker may already be DONE when the
                        // deferred task runs, and opening the dialog after done() had disposed it
                        // would leave it on screen.
                        if (this.getState() == SwingWorker.StateValue.STARTED && this.dialogo != null)
                            this.dialogo.setVisible(true);
                    });
                }
            });
        }

        /**
         * Llena la tabla y los totales con el {@link HistorialReporte} e informa el resultado, salvo que
         * la consulta ya no sea la vigente.
         */
        @Override protected final void done() {
            // Runs on the EDT after doInBackground ends. Successful, failed and stale queries all
            // end up in the finally block.
            try {
                // The worker is a raw SwingWorker, so get() returns Object; any exception from
                // doInBackground comes back wrapped in an ExecutionException.
                HistorialReporte historial = (HistorialReporte) get();
                // Stale results are dropped without updating the view; only the dialog is
                // disposed.
                if (this.idConsulta == this.panelPadre.generacion) {
                    this.panelPadre.mostrarResumen(historial);

                    Date desde = this.desde;
                    Date hasta = this.hasta;
                    SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy-MM-dd");
                    String rango;
                    // Builds the range text for the notice. For example, start set with no end
                    // gives "Día yyyy-MM-dd", two different dates give "start al end", and the
                    // last branch is reached only with no start but an end date.
                    if (desde == null && hasta == null) {
                        rango = "Hist\u00f3rico";
                    } else if (desde != null && (hasta == null || desde.equals(hasta))) {
                        rango = "D\u00eda " + formatoFecha.format(desde);
                    } else if (desde != null && hasta != null) {
                        rango = formatoFecha.format(desde) + " al " + formatoFecha.format(hasta);
                    } else {
                        rango = "Per\u00edodo";
                    }
                    // A null historial or a null row list counts as zero movements, which gives
                    // the "No se encontraron movimientos" notice.
                    int cantidadMovimientos = (historial != null && historial.filas() != null)
                            ? historial.filas().size() : 0;
                    if (cantidadMovimientos == 0)
                        AppUtils.notificarInfo("REPORTES", "Consulta (" + rango + ") finalizada: No se encontraron movimientos", 3);
                    else
                        AppUtils.notificarExito("REPORTES", "Consulta (" + rango + ") finalizada: " + cantidadMovimientos + " movimiento(s) de caja", 3);
                }
            } catch (Exception ex) {
                // Errors from a stale query are also ignored, so a query replaced by a newer one
                // never shows a failure message.
                if (this.idConsulta == this.panelPadre.generacion)
                    AppUtils.notificarError("REPORTES", "No se pudo consultar: " + ex.getMessage(), 5);
            } finally {
                // Runs in finally so the modal dialog closes whatever the outcome, which returns
                // input to the owner frame.
                this.dialogo.dispose();
            }
        }

        /**
         * Trabajo fuera del EDT: lanza el error de configuracion, si lo hubo, o bien obtiene el
         * {@link HistorialReporte}.
         */
        @Override protected final Object doInBackground() {
            // Throwing here, instead of in the constructor, lets a setup failure reach done() like
            // any other query error.
            if (this.errorCarga != null) {
                throw new IllegalArgumentException(this.errorCarga);
            }
            // Does the actual history fetch off the EDT; its return value is what get() returns in
            // done().
            return this.proveedor.get();
        }
    }

    /** Llena la tabla de movimientos y los totales con el historial consultado. */
    private void mostrarResumen(HistorialReporte historial) {
        // tabla de movimientos
        this.panelMovimientos.mostrarHistorial(historial);

        // The table is filled first, and then each detail label reads its amount from
        // panelMovimientos and formats it with AppUtils.formatoMoneda; the header labels are not
        // touched here.
        this.lblVentasContado.setText(" - DE CONTADO : " + AppUtils.formatoMoneda(this.panelMovimientos.ventaContado()));
        this.lblVentasAnticipo.setText(" - CON ANTICIPO DE CLIENTE : " + AppUtils.formatoMoneda(this.panelMovimientos.ventaAnticipo()));
        this.lblVentasCredito.setText(" - A CR\u00c9DITO : " + AppUtils.formatoMoneda(this.panelMovimientos.ventaCredito()));
        this.lblVentasCanceladas.setText(" - CANCELADAS : " + AppUtils.formatoMoneda(this.panelMovimientos.ventaCancelada()));
        // Débito and crédito amounts share one label, in a different text layout from the one
        // limpiar sets.
        this.lblVentasTarjeta.setText(" - TARJETA [D\u00c9BITO: " + AppUtils.formatoMoneda(this.panelMovimientos.tarjetaDebito()) + "] CR\u00c9DITO: [" + AppUtils.formatoMoneda(this.panelMovimientos.tarjetaCredito()) + "]");
        this.lblVentasTransferencias.setText(" - TRANSFERENCIAS : " + AppUtils.formatoMoneda(this.panelMovimientos.transferencia()));

        this.lblComprasContado.setText(" - DE CONTADO : " + AppUtils.formatoMoneda(this.panelMovimientos.compraContado()));
        this.lblComprasCredito.setText(" - A CR\u00c9DITO : " + AppUtils.formatoMoneda(this.panelMovimientos.compraCredito()));
        this.lblComprasCanceladas.setText(" - CANCELADAS : " + AppUtils.formatoMoneda(this.panelMovimientos.compraCancelada()));

        this.lblOtrosDevoluciones.setText(" - DEVOLUCIONES : " + AppUtils.formatoMoneda(this.panelMovimientos.devolucion()));
        this.lblOtrosCreditosPagados.setText(" - CR\u00c9DITOS PAGADOS : " + AppUtils.formatoMoneda(this.panelMovimientos.creditoPagado()));

        this.lblEfectivoEntradas.setText(" - ENTRADAS : " + AppUtils.formatoMoneda(this.panelMovimientos.entradaEfectivo()));
        this.lblEfectivoSalidas.setText(" - SALIDAS : " + AppUtils.formatoMoneda(this.panelMovimientos.salidaEfectivo()));
        this.lblEfectivoCreditosCobrados.setText(" - CR\u00c9DITOS COBRADOS : " + AppUtils.formatoMoneda(this.panelMovimientos.creditoCobrado()));

        this.lblSaldoFavor.setText(" - SALDO A FAVOR : " + AppUtils.formatoMoneda(this.panelMovimientos.saldoFavor()));
        this.lblSaldoContra.setText(" - SALDO EN CONTRA : " + AppUtils.formatoMoneda(this.panelMovimientos.saldoContra()));
    }

    /**
     * Resets the view to its empty state; it is called from the constructor and from the LIMPIAR
     * button.
     */
    private void limpiar() {
        // descarta cualquier consulta pendiente al vaciar la vista.
        this.generacion++;
        // tabla de movimientos
        this.panelMovimientos.limpiar();

        // Puts the choosers back to the default one-day query for today.
        this.fechaInicio.setDate(new Date());
        // la Fecha Fin queda vacia por defecto.
        this.fechaFin.setDate(null);

        // Zero amounts are written as fixed text rather than through formatoMoneda.
        this.lblVentasContado.setText(" - DE CONTADO : $0.00");
        this.lblVentasAnticipo.setText(" - CON ANTICIPO DE CLIENTE : $0.00");
        this.lblVentasCredito.setText(" - A CR\u00c9DITO : $0.00");
        this.lblVentasCanceladas.setText(" - CANCELADAS : $0.00");
        this.lblVentasTarjeta.setText(" - CON TARJETA/CR\u00c9DITO/D\u00c9BITO: $0.00");
        this.lblVentasTransferencias.setText(" - TRANSFERENCIAS : $0.00");
        // Header texts for four of the five columns are set here; lblVentas keeps the text given
        // in the constructor.
        this.lblCompras.setText("COMPRAS");
        this.lblComprasContado.setText(" - DE CONTADO : $0.00");
        this.lblComprasCredito.setText(" - A CR\u00c9DITO : $0.00");
        this.lblComprasCanceladas.setText(" - CANCELADAS : $0.00");
        this.lblOtros.setText("OTROS");
        this.lblOtrosDevoluciones.setText(" - DEVOLUCIONES : $0.00");
        this.lblOtrosCreditosPagados.setText(" - CR\u00c9DITOS PAGADOS : $0.00");
        this.lblEfectivo.setText("EFECTIVO");
        this.lblEfectivoEntradas.setText(" - ENTRADAS : $0.00");
        this.lblEfectivoSalidas.setText(" - SALIDA : $0.00");
        this.lblEfectivoCreditosCobrados.setText(" - CR\u00c9DITOS COBRADOS : $0.00");
        this.lblAnticipos.setText("ANTICIPOS");
        this.lblSaldoFavor.setText(" - SALDO A FAVOR : $0.00");
        this.lblSaldoContra.setText(" - SALDO EN CONTRA: $0.00");
        // Leaves the keyboard focus on HOY, the usual next action after clearing.
        this.btnHoy.requestFocus();
    }
}
