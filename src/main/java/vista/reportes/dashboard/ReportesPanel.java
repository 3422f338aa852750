/*
 * Swing panel where a user picks a date range, by hand or with quick-period buttons, plus a
 * product filter, and then loads a sales dashboard. The summary is fetched in a background
 * SwingWorker behind a modal waiting dialog. When the worker finishes, cargarDatos hands the
 * summary and the period to the report panels and registers per-tab data suppliers with a fresh
 * TabLazyLoader. A shared counter, versionConsulta, numbers each query; the clear button also
 * bumps it, and a worker whose number no longer matches drops its result. Which tabs and filter
 * rows exist is decided once in the constructor from the restricted-mode flags and application
 * settings.
 */
package vista.reportes.dashboard;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.LoadingPanel;

import com.toedter.calendar.JDateChooser;

import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.ProductoSearchPanel;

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

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import modelo.cliente.Employee;
import modelo.producto.Producto;
import modelo.reportes.FabricaReportes;
import modelo.reportes.FiltroReporte;
import modelo.reportes.RangoReporte;
import modelo.reportes.ReporteTabla;
import modelo.reportes.ReportesCargaService;
import modelo.reportes.ReportesDashboardAccess;
import modelo.reportes.ReportesResumen;
import modelo.reportes.ReportesSql;
import modelo.ventas.ResumenVentas;
import modelo.ventaonline.VentaOnlineApi;

import vista.reportes.carga.TabLazyLoader;
import vista.reportes.analisis2.SalesAnalysisPanel;
import vista.reportes.productos.busqueda.ProductSearchPanel;
import vista.reportes.ventasdetalle.SoldProductsPanel;
import vista.reportes.clients.ClientPanel;
import vista.reportes.cobranza.CobranzaPanel;
import vista.reportes.descuentos.SalesDiscountPanel;
import vista.reportes.detail.SalesDetailPanel;
import vista.reportes.facturas.FacturasReportPanel;
import vista.reportes.ganancias.GananciaPorUsuarioPanel;
import vista.reportes.ventas.historial.SalesHistoryPanel;
import vista.reportes.inventario.InventarioReportPanel;
import vista.reportes.summary.PaymentSummaryPanel;
import vista.reportes.profit.ProfitPanel;
import vista.reportes.resumen.ventas.SalesSummaryPanel;
import vista.reportes.sales.SalesReportPanel2;
import vista.reportes.ventas.VentasReportePanel;
import vista.reportes.ventas.tabla.SalesReportPanel;
import vista.reportes.movimientos2.MovementsPanel;

/**
 * Acts as the single ActionListener for every button and as the ItemListener for the hide toggle,
 * so each handler dispatches on the event source.
 */
public final class ReportesPanel extends JPanel implements ActionListener, ItemListener {

	/**
	 * fechaFin may be null; the worker and the finish notice then treat the query as the single
	 * day starting at fechaInicio.
	 */
	private JDateChooser fechaInicio;
	private JDateChooser fechaFin;
	private IconLabel fechaInicioLabel;
	private IconLabel fechaFinLabel;

	private IconButton consultarButton;
	private IconButton limpiarButton;
	private IconButton todoPeriodoButton;
	private IconButton hoyButton;
	private IconButton ayerButton;
	private IconButton semanaButton;
	private IconButton quincenaButton;
	private IconButton mesButton;
	private IconButton anioButton;
	private IconButton imprimirButton;
	private JPanel filtrosPanel;

	private SalesSummaryPanel resumenPanel;
	private VentasReportePanel historialPanel;
	private SalesReportPanel2 vendidosPanel;
	/**
	 * Stays null unless the GIRO setting mentions ABARROTES or FARMACIA, so every use of this
	 * field checks for null first.
	 */
	private InventarioReportPanel lotesPanel;
	private SalesReportPanel vendidosAppPanel;
	private SoldProductsPanel canceladosPanel;
	private SalesDiscountPanel descuentosPanel;
	private ProductSearchPanel sinVentasPanel;
	private SalesHistoryPanel devueltosPanel;
	private SalesDetailPanel marcasPanel;
	private ProfitPanel clasificacionPanel;
	private MovementsPanel pagosPanel;
	private PaymentSummaryPanel pagosOnlinePanel;
	private FacturasReportPanel facturasPanel;
	/**
	 * The id of its selected product becomes the filter of each query; the worker constructor
	 * calls getSelectedProducto().getId() with no null check.
	 */
	private ProductoSearchPanel productoSearch;

	private CobranzaPanel cuentasPorCobrarPanel;
	private ClientPanel clientesPanel;

	private GananciaPorUsuarioPanel empleadosPanel;
	private SalesAnalysisPanel resumenAnalisisPanel;
	private JToggleButton ocultarToggle;
	private JTabbedPane tabsLaterales;
	private JFrame ventanaPadre;

	/**
	 * The same list is handed to the history and returned-sales panels; cargarDatos copies it
	 * before building the no-sales report.
	 */
	private ArrayList<Producto> productos;
	private Employee contexto;

	/** Cargador por pestaña de los reportes de la consulta actual. */
	private TabLazyLoader cargaActual;

	/** Versión monótona de la consulta en vuelo; invalida las respuestas de workers viejos. */
	private long versionConsulta;

	/**
	 * The report panels are created before the tab panes, because the tabs take those instances
	 * and later handlers reuse them across queries.
	 */
	public ReportesPanel(ArrayList<Producto> productos, Employee employee, JFrame frame) {
		super(new BorderLayout());
		this.contexto = employee;
		this.productos = productos;
		this.ventanaPadre = frame;

		this.fechaInicioLabel = new IconLabel("FECHA INICIO: ");
		this.fechaInicio = new JDateChooser("yyyy-MM-dd", "####-##-##", 'X');
		// Start defaults to today and end stays empty, so a first query without edits covers only
		// today.
		this.fechaInicio.setDate(new java.util.Date());

		this.fechaFinLabel = new IconLabel("FECHA FIN: ");
		this.fechaFin = new JDateChooser("yyyy-MM-dd", "####-##-##", 'X');
		// Both getters are checked before setting a client property, which only look-and-feels
		// that support it act on.
		if (this.fechaFin.getDateEditor() != null && this.fechaFin.getDateEditor().getUiComponent() != null) {
			this.fechaFin.getDateEditor().getUiComponent().putClientProperty("JTextField.showClearButton", Boolean.TRUE);
		}
		AppUtils.setToolTip(this.fechaInicio, "Fecha de inicio (o día único si Fecha Fin está vacía).");
		AppUtils.setToolTip(this.fechaFin, "Fecha fin (opcional). Dejar vacía (XXXX-XX-XX) para consultar solo 1 día.");

		this.consultarButton = new IconButton("", "/i/search_25x25.png", KeyEvent.VK_R, "CONSULTAR (ALT+R)", 12);
		this.limpiarButton = new IconButton("", "/i/clear_25x25.png", KeyEvent.VK_L, "LIMPIAR (ALT+L)", 12);
		this.todoPeriodoButton = new IconButton(AppStrings.ALL_LABEL, "/i/search_25x25.png", KeyEvent.VK_T, 12);

		this.hoyButton = new IconButton("HOY", "/i/search_25x25.png", KeyEvent.VK_H, 12);
		this.ayerButton = new IconButton("AYER", "/i/search_25x25.png", KeyEvent.VK_A, 12);
		this.semanaButton = new IconButton("ESTA SEMANA", "/i/search_25x25.png", KeyEvent.VK_S, 12);
		this.quincenaButton = new IconButton("ESTA QUINCENA", "/i/search_25x25.png", KeyEvent.VK_N, 12);
		this.mesButton = new IconButton("ESTE MES", "/i/search_25x25.png", KeyEvent.VK_M, 12);
		this.anioButton = new IconButton("ESTE AÑO", "/i/search_25x25.png", 12);

		this.imprimirButton = new IconButton("REPORTE", "/i/print_25x25.png", KeyEvent.VK_P, 12);

		this.filtrosPanel = new JPanel(new BorderLayout());
		this.productoSearch = new ProductoSearchPanel(true, true, 18, true);
		this.ocultarToggle = new JToggleButton("");
		ocultarToggle.setIcon(AppUtils.loadIcon("hide_25x25.png"));

		this.resumenPanel = new SalesSummaryPanel(this.contexto);
		boolean habilitarLotes = false;
		String giro = AppSetting.GIRO.getValue();
		if (giro != null) {
			// Trimming and uppercasing makes the match case-insensitive; for example "farmacia
			// centro" becomes "FARMACIA CENTRO", which contains FARMACIA and enables the lots tab.
			// A null setting leaves it disabled.
			String giroMayusculas = giro.trim().toUpperCase();
			habilitarLotes = giroMayusculas.contains("ABARROTES") || giroMayusculas.contains("FARMACIA");
		}
		if (habilitarLotes) {
			this.lotesPanel = new InventarioReportPanel();
		}
		this.historialPanel = new VentasReportePanel(this.contexto, this.productos);
		this.cuentasPorCobrarPanel = new CobranzaPanel();
		this.clientesPanel = new ClientPanel();
		this.empleadosPanel = new GananciaPorUsuarioPanel();
		this.resumenAnalisisPanel = new SalesAnalysisPanel();
		this.pagosPanel = new MovementsPanel();
		this.pagosOnlinePanel = new PaymentSummaryPanel();
		this.facturasPanel = new FacturasReportPanel();
		this.vendidosPanel = new SalesReportPanel2();
		this.vendidosAppPanel = new SalesReportPanel();
		this.canceladosPanel = new SoldProductsPanel();
		this.descuentosPanel = new SalesDiscountPanel();
		this.sinVentasPanel = new ProductSearchPanel();
		this.devueltosPanel = new SalesHistoryPanel(this.contexto, this.productos);
		this.marcasPanel = new SalesDetailPanel();
		this.clasificacionPanel = new ProfitPanel();

		AppUtils.setToolTip(hoyButton, "Presione el botón para ver las ventas del día");
		AppUtils.setToolTip(imprimirButton, "Imprimir reporte de ventas (" + "Alt+P" + ")");

		JPanel panelFechas = new JPanel(new FlowLayout());
		JPanel panelRapido = new JPanel(new FlowLayout());
		JPanel panelBotones = new JPanel(new FlowLayout());

		panelFechas.add(this.fechaInicioLabel);
		panelFechas.add(this.fechaInicio);
		panelFechas.add(this.fechaFinLabel);
		panelFechas.add(this.fechaFin);
		panelFechas.add(consultarButton);
		panelFechas.add(this.limpiarButton);
		filtrosPanel.add(panelFechas, BorderLayout.NORTH);

		panelRapido.add(this.hoyButton);
		panelRapido.add(this.ayerButton);
		panelRapido.add(this.semanaButton);
		panelRapido.add(this.quincenaButton);
		panelRapido.add(this.mesButton);
		panelRapido.add(this.anioButton);
		panelRapido.add(this.todoPeriodoButton);

		// Quick-period buttons are hidden only when restricted mode is on with a level other than
		// 2.
		if (!AppUtils.restrictedMode || (AppUtils.restrictedMode && AppUtils.restrictedLevel == 2)) {
			filtrosPanel.add(panelRapido, BorderLayout.CENTER);
		}

		// In restricted mode the product search is never shown, yet each worker still reads its
		// selected product for the filter id.
		if (!AppUtils.restrictedMode) {
			panelBotones.add(productoSearch);
			panelBotones.add(ocultarToggle);
			panelBotones.add(imprimirButton);
			filtrosPanel.add(panelBotones, BorderLayout.SOUTH);
		}

		this.add(filtrosPanel, BorderLayout.NORTH);

		tabsLaterales = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		tabsLaterales.addTab("VENDIDOS", AppUtils.loadIcon("productosVendidos_25x25.png"), vendidosPanel);
		// This tab needs both the mobile-server setting and unrestricted mode.
		if (AppSetting.HABILITAR_SERVIDOR_MOBILE.getBoolean() && !AppUtils.restrictedMode)
			tabsLaterales.addTab("VENDIDOS/APP", AppUtils.loadIcon("app_25x25.png"), vendidosAppPanel);
		if (lotesPanel != null)
			tabsLaterales.addTab("LOTES VENDIDOS", AppUtils.loadIcon("productosVendidos_25x25.png"), lotesPanel);

		if (!AppUtils.restrictedMode || (AppUtils.restrictedMode && AppUtils.restrictedLevel == 2))
			tabsLaterales.addTab("SIN/VENTAS", AppUtils.loadIcon("no_ventas_25x25.png"), sinVentasPanel);

		if (!AppUtils.restrictedMode) {
			tabsLaterales.addTab("DEVUELTOS", AppUtils.loadIcon("devolucion_25x25.png"), devueltosPanel);
			tabsLaterales.addTab("CANCELADOS", AppUtils.loadIcon("cancel_red_25x25.png"), canceladosPanel);
			tabsLaterales.addTab("DESCUENTOS", AppUtils.loadIcon("entrada_25x25.png"), descuentosPanel);
		}

		if (!AppUtils.restrictedMode || (AppUtils.restrictedMode && AppUtils.restrictedLevel == 2)) {
			tabsLaterales.addTab(AppStrings.BRAND_LABEL, AppUtils.loadIcon("marca_25x25.png"), marcasPanel);
			tabsLaterales.addTab(AppStrings.CLASSIFICATION_LABEL, AppUtils.loadIcon("clasificacion_25x25.png"),
					clasificacionPanel);
		}

		JTabbedPane tabsPrincipales = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		tabsPrincipales.addTab("DASHBOARD", AppUtils.loadIcon("ventas_realizadas_25x25.png"), resumenPanel);
		tabsPrincipales.addTab("HISTORIAL / BÚSQUEDA", AppUtils.loadIcon("search_25x25.png"), historialPanel);

		if (!AppUtils.restrictedMode) {
			tabsPrincipales.addTab(AppStrings.USERS_LABEL, AppUtils.loadIcon("ventas_por_cliente_25x25.png"), empleadosPanel);
			tabsPrincipales.addTab(AppStrings.CUSTOMERS_LABEL, AppUtils.loadIcon("ventas_por_cliente_25x25.png"), clientesPanel);
			tabsPrincipales.addTab("CUENTAS POR COBRAR", AppUtils.loadIcon("loss_money_25x25.png"),
					cuentasPorCobrarPanel);
			tabsPrincipales.addTab("ANALISIS", AppUtils.loadIcon("chart_25x25.png"), resumenAnalisisPanel);
			tabsPrincipales.addTab("PAGOS", AppUtils.loadIcon("detalle_pagos_25x25.png"), pagosPanel);
			tabsPrincipales.addTab("PAGOS/ONLINE", AppUtils.loadIcon("detalle_pagos_25x25.png"), pagosOnlinePanel);
		}

		this.add(tabsPrincipales, BorderLayout.CENTER);
		if (!AppUtils.restrictedMode || (AppUtils.restrictedMode && AppUtils.restrictedLevel == 2)) {
			// The side tabs follow the same visibility rule as the quick-period buttons; when they
			// are left out, their panels are still filled by cargarDatos.
			this.add(tabsLaterales, BorderLayout.EAST);
		}

		// Every button routes through actionPerformed, and only the toggle uses itemStateChanged.
		consultarButton.addActionListener(this);
		this.limpiarButton.addActionListener(this);
		this.todoPeriodoButton.addActionListener(this);
		this.hoyButton.addActionListener(this);
		this.ayerButton.addActionListener(this);
		this.semanaButton.addActionListener(this);
		this.quincenaButton.addActionListener(this);
		this.mesButton.addActionListener(this);
		this.anioButton.addActionListener(this);
		this.imprimirButton.addActionListener(this);
		ocultarToggle.addItemListener(this);
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		// The handler runs independent if blocks rather than an else chain, so any source that
		// matches no block still reaches trackAction at the end.
		if (evt.getSource() == consultarButton) {
			// The button is disabled briefly so repeated clicks cannot start overlapping workers.
			AppUtils.disableTemporarily(consultarButton, 2);
			Date fechaI = fechaInicio.getDate();
			Date fechaF = fechaFin.getDate();
			// validar returns a message for a bad range or null for a good one; only null starts a
			// worker.
			String errorRango = RangoReporte.validar(fechaI, fechaF);
			if (errorRango != null) {
				AppUtils.notifyWarning("REPORTES", errorRango, 4);
			} else {
				// A new worker is built for each query, and its constructor takes the next version
				// number.
				ReportLoadWorker worker = new ReportLoadWorker(ventanaPadre, fechaI, fechaF);
				worker.execute();
			}
		}

		// Printing uses only the dashboard summary panel.
		if (evt.getSource() == imprimirButton && resumenPanel != null) {
			resumenPanel.printReport();
		}

		if (evt.getSource() == this.limpiarButton) {
			// Invalida workers en vuelo y cierra la carga actual.
			versionConsulta++;
			if (cargaActual != null)
				cargaActual.close();
			// Restores the same defaults as the constructor: today as start, no end date.
			fechaInicio.setDate(new Date());
			fechaFin.setDate(null);
			// Each panel is cleared one by one, so a panel added to the tabs also needs a line
			// here.
			vendidosPanel.reset();
			if (lotesPanel != null)
				lotesPanel.limpiar();
			vendidosAppPanel.clear();
			canceladosPanel.reset();
			descuentosPanel.clear();
			sinVentasPanel.reset();
			devueltosPanel.clear();
			marcasPanel.reset();
			resumenPanel.clear();
			historialPanel.limpiarVista();
			resumenAnalisisPanel.clear();
			cuentasPorCobrarPanel.clear();
			clientesPanel.clear();
			empleadosPanel.limpiar();
			pagosPanel.clearAll();
			pagosOnlinePanel.reset();
			facturasPanel.limpiar();
		}

		if (evt.getSource() == todoPeriodoButton) {
			AppUtils.disableTemporarily(todoPeriodoButton, 3);
			// Both dates null means the whole history; done() labels this range "Histórico".
			fechaInicio.setDate(null);
			fechaFin.setDate(null);
			ReportLoadWorker worker = new ReportLoadWorker(ventanaPadre, null, null);
			worker.execute();
		}

		if (evt.getSource() == hoyButton) {
			AppUtils.disableTemporarily(hoyButton, 3);
			Date fecha = new Date();
			fechaInicio.setDate(fecha);
			fechaFin.setDate(null);
			ReportLoadWorker worker = new ReportLoadWorker(ventanaPadre, fecha, null);
			worker.execute();
		}

		if (evt.getSource() == ayerButton) {
			AppUtils.disableTemporarily(ayerButton, 3);
			// Yesterday as a single day: start is one day back and the end is cleared.
			Date fecha = AppUtils.addDays(new Date(), -1);
			fechaInicio.setDate(fecha);
			fechaFin.setDate(null);
			ReportLoadWorker worker = new ReportLoadWorker(ventanaPadre, fecha, null);
			worker.execute();
		}

		if (evt.getSource() == semanaButton) {
			AppUtils.disableTemporarily(semanaButton, 3);
			// From seven days before now up to now; for example, a click at noon on the 10th sends
			// noon on the 3rd through noon on the 10th.
			Date inicio = AppUtils.addDays(new Date(), -7), fin = new Date();
			fechaInicio.setDate(inicio);
			fechaFin.setDate(fin);
			ReportLoadWorker worker = new ReportLoadWorker(ventanaPadre, inicio, fin);
			worker.execute();
		}

		if (evt.getSource() == quincenaButton) {
			AppUtils.disableTemporarily(quincenaButton, 3);
			// Same as the week button but fifteen days back.
			Date inicio = AppUtils.addDays(new Date(), -15), fin = new Date();
			fechaInicio.setDate(inicio);
			fechaFin.setDate(fin);
			ReportLoadWorker worker = new ReportLoadWorker(ventanaPadre, inicio, fin);
			worker.execute();
		}

		if (evt.getSource() == mesButton) {
			AppUtils.disableTemporarily(mesButton, 3);
			// From the first day of the current month up to now.
			Date inicio = AppUtils.firstDayOfMonth(), fin = new java.util.Date();
			// The computed dates are written into the choosers before the worker starts, so the
			// screen shows the range actually queried.
			fechaInicio.setDate(inicio);
			fechaFin.setDate(fin);
			ReportLoadWorker worker = new ReportLoadWorker(ventanaPadre, inicio, fin);
			worker.execute();
		}

		if (evt.getSource() == anioButton) {
			AppUtils.disableTemporarily(anioButton, 3);
			Date inicio = AppUtils.firstDayOfYear(), fin = new Date();
			fechaInicio.setDate(inicio);
			fechaFin.setDate(fin);
			ReportLoadWorker worker = new ReportLoadWorker(ventanaPadre, inicio, fin);
			worker.execute();
		}
		// Runs on every action event, including clear and print.
		AppUtils.trackAction(KeyEvent.VK_B);
	}

	/**
	 * Registra en el cargador por pestaña los proveedores de datos de cada reporte del
	 * periodo. Las respuestas de la carga anterior se descartan.
	 */
	private void cargarDatos(Date miFechaI, Date miFechaF, int idFiltro, ResumenVentas resumen,
			ReportesCargaService service) {
		// Runs on the event thread from done(); the previous loader is closed before its
		// replacement is created.
		if (cargaActual != null)
			cargaActual.close();
		// A load error with a null message is reported with a generic text instead.
		cargaActual = new TabLazyLoader(this, e -> AppUtils.notifyError("REPORTES",
				e.getMessage() == null ? "Error al consultar" : e.getMessage(), 5));

		FiltroReporte filtro = FabricaReportes.crearFiltro(miFechaI, miFechaF, idFiltro, "TODOS",
				FiltroReporte.OrigenFiltro.TODOS);

		// Pasa el resumen y el periodo a los paneles.
		resumenPanel.setData(resumen, miFechaI, miFechaF, idFiltro);
		// These setters run right away rather than lazily, so the panels know the period before
		// their tab is ever loaded.
		vendidosPanel.setPeriod(miFechaI, miFechaF, idFiltro);
		vendidosAppPanel.setDateRange(miFechaI, miFechaF, idFiltro);
		canceladosPanel.setRange(miFechaI, miFechaF, idFiltro);

		// Ventas del periodo, usadas por los resúmenes por empleado, cliente y pendientes.
		Supplier<ReporteTabla> ventas = () -> service.fetchTable(ReportesSql.ReporteTipo.VENTAS, filtro, 0);
		// Productos vendidos en el período.
		Supplier<ArrayList<String[]>> productosVentas = () -> service
				.fetchTable(ReportesSql.ReporteTipo.PRODUCTOS_VENTAS, filtro, 0).legacy();

		// The history panel prepares its own query here and supplies both the data source and the
		// display callback.
		historialPanel.cargarReporte(service, filtro, miFechaI, miFechaF, resumen);
		cargaActual.register(historialPanel, historialPanel.obtenerProveedorDatos(), historialPanel::mostrarDatos);

		// The sold-products tab keeps only rows with a positive column 8, reshaped by
		// filtrarConVentas.
		cargaActual.register(vendidosPanel, productosVentas,
				datos -> vendidosPanel.loadRows(filtrarConVentas(datos), miFechaI, miFechaF));
		if (lotesPanel != null) {
			// Registered only when the lots panel exists.
			cargaActual.register(lotesPanel,
					() -> service.fetchTable(ReportesSql.ReporteTipo.PRODUCTOS_LOTES_VENTAS, filtro, 0).legacy(),
					datos -> lotesPanel.cargarDatos(datos));
		}

		// Vendidos por app: filas con cantidad en la columna 11.
		cargaActual.register(vendidosAppPanel, productosVentas, datos -> {
			// Keeps a row only when column 11 parses above zero and copies columns 0-4, 11-13 and
			// 17; for example, f[11]="3" is kept and f[11]="0" is dropped. Each row must have at
			// least 18 entries.
			ArrayList<String[]> filas = new ArrayList<String[]>();
			for (String[] f : datos) {
				if (AppUtils.toFloat(f[11]) > 0f) {
					filas.add(new String[] { f[0], f[1], f[2], f[3], f[4], f[11], f[12], f[13], f[17] });
				}
			}
			vendidosAppPanel.loadData(filas, miFechaI, miFechaF);
		});

		// Cancelados: filas con cantidad en la columna 14.
		cargaActual.register(canceladosPanel, productosVentas, datos -> {
			// Same reshaping as the app tab, but it keys on column 14 and copies columns 14-16.
			ArrayList<String[]> filas = new ArrayList<String[]>();
			for (String[] f : datos) {
				if (AppUtils.toFloat(f[14]) > 0f) {
					filas.add(new String[] { f[0], f[1], f[2], f[3], f[4], f[14], f[15], f[16], f[17] });
				}
			}
			canceladosPanel.setData(filas);
		});

		// Sin ventas: depende sólo de los productos en memoria, sobre una copia inmutable.
		List<Producto> productosSnapshot = List.copyOf(productos);
		// A product counts as unsold when its sale count is zero or negative.
		cargaActual.register(sinVentasPanel,
				() -> productosSnapshot.stream().filter(p -> p.getNumVentas() <= 0).collect(Collectors.toList()),
				sinVentasPanel::setProducts);

		cargaActual.register(devueltosPanel,
				() -> service.fetchTable(ReportesSql.ReporteTipo.DEVOLUCIONES, filtro, 0).legacy(),
				datos -> devueltosPanel.setData(datos, miFechaI, miFechaF, idFiltro));

		cargaActual.register(descuentosPanel,
				() -> service.fetchTable(ReportesSql.ReporteTipo.DESCUENTOS, filtro, 0).legacy(),
				datos -> descuentosPanel.setData(datos, miFechaI, miFechaF, idFiltro));

		// Each of the three summaries calls ventas.get(), and each call invokes fetchTable again,
		// since nothing in this method caches the result.
		cargaActual.register(empleadosPanel,
				() -> ReportesResumen.resumenPorEntidad(
						ReportesResumen.cabecerasDesdeTabla(ventas.get(), true), true,
						ReportesResumen.Agrupacion.EMPLEADO),
				datos -> empleadosPanel.cargar(datos));

		cargaActual.register(clientesPanel,
				() -> ReportesResumen.resumenPorEntidad(
						ReportesResumen.cabecerasDesdeTabla(ventas.get(), true), true,
						ReportesResumen.Agrupacion.CLIENTE),
				datos -> clientesPanel.setData(datos));

		cargaActual.register(cuentasPorCobrarPanel,
				() -> ReportesResumen.resumenPorEntidad(
						ReportesResumen.cabecerasDesdeTabla(ventas.get(), true), true,
						ReportesResumen.Agrupacion.PENDIENTES),
				datos -> cuentasPorCobrarPanel.setRows(datos));

		cargaActual.register(pagosPanel,
				() -> service.fetchTable(ReportesSql.ReporteTipo.PAGOS_VENTAS, filtro, 0).legacy(),
				datos -> pagosPanel.loadRows(datos));
		// Online payments come from a new VentaOnlineApi instance on each load rather than from
		// the report service.
		cargaActual.register(pagosOnlinePanel,
				() -> new VentaOnlineApi().listSalesReport(miFechaI, miFechaF, idFiltro),
				datos -> pagosOnlinePanel.setData(datos));

		// Marcas/Clasificación: se calculan con las filas de vendidos, cargándolas si aún están vacías.
		cargaActual.register(marcasPanel, productosVentas, datos -> {
			// Brand totals are computed from the sold-products panel's rows; if that tab has not
			// loaded yet, its rows are loaded here so the totals are not empty.
			if ((vendidosPanel.getRows()).isEmpty()) {
				vendidosPanel.loadRows(filtrarConVentas(datos), miFechaI, miFechaF);
			}
			marcasPanel.setData(vendidosPanel.getTotalsByColumn2());
		});
		cargaActual.register(clasificacionPanel, productosVentas, datos -> {
			// Same fallback as the brand tab, but totals are taken by the third column.
			if ((vendidosPanel.getRows()).isEmpty()) {
				vendidosPanel.loadRows(filtrarConVentas(datos), miFechaI, miFechaF);
			}
			clasificacionPanel.setData(vendidosPanel.getTotalsByColumn3());
		});

		// Análisis gráfico: actualiza la gráfica de inmediato con los datos del
		// dashboard y deja la consulta de análisis en su pestaña.
		resumenAnalisisPanel.update(miFechaI, miFechaF, idFiltro,
				resumen == null ? new ArrayList<String[]>() : resumen.getDatosGraficaTemporal());
		// The supplier returns a placeholder so that runAnalysis is triggered through the lazy
		// loader like the other tabs.
		cargaActual.register(resumenAnalisisPanel, () -> Boolean.TRUE, unused -> resumenAnalisisPanel.runAnalysis());
		// Starts loading through the loader; the tabs registered above depend on the loader for
		// when their suppliers run.
		cargaActual.runVisible();
	}

	/**
	 * Filtra las filas con ventas (columna 8) y conserva las columnas 0-4, 8-10 y 17.
	 */
	private static ArrayList<String[]> filtrarConVentas(ArrayList<String[]> datos) {
		// For example, a row with f[8]="2.5" becomes [f0..f4, f8, f9, f10, f17], while one with
		// f[8]="0" is dropped. Rows must have at least 18 entries.
		ArrayList<String[]> vendidos = new ArrayList<String[]>();
		for (String[] f : datos) {
			if (AppUtils.toFloat(f[8]) > 0f) {
				vendidos.add(new String[] {
						f[0], f[1], f[2], f[3], f[4],
						f[8], f[9], f[10], f[17]
				});
			}
		}
		return vendidos;
	}

	/**
	 * Consulta el resumen del dashboard en segundo plano mostrando un diálogo de espera.
	 */
	@SuppressWarnings({ "rawtypes" })
	public final class ReportLoadWorker extends SwingWorker {

		// The worker runs one summary query with a modal dialog that only done() closes.
		private final LoadingPanel loadingPanel;
		private final ReportesCargaService cargaService;
		private final int filtroId;
		private final long consultaId;
		private final java.util.Date fechaDesde;
		private final java.util.Date fechaHasta;
		private JDialog dialogo;

		// Built on the event thread from actionPerformed, so the version counter and the product
		// search are only touched there.
		public ReportLoadWorker(Frame ventanaPadre, Date miFechaI, Date miFechaF) {
			// Each worker gets its own service, which is later handed to cargarDatos for the tab
			// loads.
			this.cargaService = new ReportesCargaService(FabricaReportes.crearServicio());
			this.loadingPanel = new LoadingPanel();
			this.loadingPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			this.dialogo = new JDialog(ventanaPadre, AppStrings.loadingTitle() + " ...", true);
			this.dialogo.add(loadingPanel);
			this.dialogo.pack();
			this.dialogo.setLocationRelativeTo(ventanaPadre);
			// The user cannot close the dialog; it is disposed only in done().
			this.dialogo.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

			// Dates are copied so that later changes to the caller's Date objects cannot alter
			// this query.
			this.fechaDesde = miFechaI == null ? null : new Date(miFechaI.getTime());
			this.fechaHasta = miFechaF == null ? null : new Date(miFechaF.getTime());
			this.filtroId = productoSearch.getSelectedProducto().getId();
			// Pre-increment: the first query gets 1, and any later query or clear makes this id
			// stale.
			this.consultaId = ++versionConsulta;

			// History is reset and the old loader closed immediately, so tabs from the previous
			// query stop loading while the new summary is fetched.
			historialPanel.reiniciar();
			if (cargaActual != null)
				cargaActual.close();

			addPropertyChangeListener(event -> {
				// A modal setVisible blocks, so showing is deferred with invokeLater; the state is
				// checked again inside so the dialog is not shown once the worker has already
				// finished.
				if ("state".equals(event.getPropertyName()) && getState() == SwingWorker.StateValue.STARTED) {
					SwingUtilities.invokeLater(() -> {
						if ((getState() == SwingWorker.StateValue.STARTED) && (dialogo != null))
							dialogo.setVisible(true);
					});
				}
			});
		}

		@Override
		protected final Object doInBackground() {
			// Runs off the event thread and fetches only the dashboard summary; the per-tab
			// reports are loaded afterwards through cargarDatos.
			return ReportesDashboardAccess.resumenDashboard(
					fechaDesde,
					fechaHasta,
					filtroId);
		}

		@Override
		protected final void done() {
			try {
				// get() rethrows a failure from doInBackground wrapped in an ExecutionException,
				// which the catch below reports.
				ResumenVentas resumenDash = (ResumenVentas) get();
				// A newer query or a clear has replaced this one, so its result is dropped;
				// finally still disposes the dialog.
				if (consultaId != versionConsulta)
					return;
				// done() runs on the event thread, so cargarDatos can update the panels directly.
				cargarDatos(fechaDesde, fechaHasta, filtroId, resumenDash, cargaService);

				Date miFechaI = fechaDesde, miFechaF = fechaHasta;
				SimpleDateFormat sdfLog = new SimpleDateFormat("yyyy-MM-dd");
				String rangoTexto;
				// Examples: both dates null gives "Histórico"; only a start of 2024-03-05, or
				// equal start and end, gives "Día 2024-03-05"; distinct dates give "2024-03-01 al
				// 2024-03-05".
				if (miFechaI == null && miFechaF == null)
					rangoTexto = "Histórico";
				else if (miFechaI != null && (miFechaF == null || miFechaI.equals(miFechaF)))
					rangoTexto = "Día " + sdfLog.format(miFechaI);
				else if (miFechaI != null && miFechaF != null)
					rangoTexto = sdfLog.format(miFechaI) + " al " + sdfLog.format(miFechaF);
				else
					rangoTexto = "Período";

				// A null summary or zero sales produces an info notice instead of a success
				// notice.
				if (resumenDash == null || resumenDash.getNumVentas() == 0)
					AppUtils.notifyInfo("REPORTES", "Consulta (" + rangoTexto + ") finalizada: No se encontraron ventas", 3);
				else
					AppUtils.notifySuccess("REPORTES",
							"Consulta (" + rangoTexto + ") finalizada: "
									+ AppUtils.formatNumber((float) resumenDash.getNumVentas()) + " venta(s) · "
									+ AppUtils.formatCurrency(resumenDash.getTotalVentas()),
							3);
			} catch (Exception e) {
				// Errors from stale queries are not shown.
				if (consultaId == versionConsulta)
					AppUtils.notifyError("REPORTES", "No se pudo cargar el reporte: " + e.getMessage(), 5);
			} finally {
				// Disposed on every path, including the stale-result return and failures.
				dialogo.dispose();
			}
		}

	}

	/*
	 * Muestra u oculta las pestañas laterales
	 */
	@Override
	public final void itemStateChanged(ItemEvent evt) {
		// When selected, the side tabs are hidden and the icon changes to a show icon; both
		// branches clear the text so only the icon appears.
		if (ocultarToggle.isSelected()) {
			ocultarToggle.setIcon(AppUtils.loadIcon("show_25x25.png"));
			ocultarToggle.setText("");
			tabsLaterales.setVisible(false);
		} else {
			ocultarToggle.setText("");
			ocultarToggle.setIcon(AppUtils.loadIcon("hide_25x25.png"));
			tabsLaterales.setVisible(true);
		}
	}
}
