/*
 * Builds the sales screen: filter controls, a sales table beside a tabbed detail area, and a
 * context menu on the table. The menu registers payments, shows payment details and comments, and
 * reassigns client or route status. Searches run on BusquedaVentasWorker, which calls buscarVentas
 * in the background and fills the table on the event thread. Selecting exactly one row starts a
 * CargaDetalleWorker, which loads returnable-container lines and fills the detail and container
 * tabs. Menu actions go through SaleClient when CatalogoClient.isCajaAdicionalActiva is true and
 * through VentaService otherwise, and each reloads the list afterwards.
 */
package vista.pagos;

import api.AppStrings;
import api.AppSetting;
import api.AppUtils;
import api.LoadingPanel;

import com.toedter.calendar.JDateChooser;

import telrotia.ConfirmDialog;
import telrotia.CopiesDialog;
import telrotia.DigitField;
import telrotia.GenericComboBox;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.OptionDialog;
import telrotia.ProductoSearchPanel;
import telrotia.TitledEtchedBorder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javalin.client.CatalogoClient;
import javalin.client.SaleClient;
import javalin.service.VentaService;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import app.cache.RecordCache;

import modelo.cliente.Employee;
import modelo.producto.Producto;
import modelo.reportes.RangoReporte;
import modelo.ventas.DetalleVentaEnvase;
import modelo.ventas.Sale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import vista.PaymentsPanel;
import vista.mi_negocio.configuracion.CashDrawerDialog;
import vista.venta_productos.tabla.EnvasesRetornablesPanel;
import vista.reportes.detalle.DetalleVentaPanel;
import vista.venta_productos.pago_terminal.PaymentMethod;

/**
 * The panel is its own listener. actionPerformed dispatches on the event source for the filter
 * buttons. itemStateChanged is registered on both toggles but reads only botonOcultar, so toggling
 * botonRetornables just re-applies the current hide state.
 */
public class VentasPanel extends JPanel implements ActionListener, ItemListener {

    /**
     * Package-visible so PagoVentasWorker logs through the same logger.
     */
    static final Logger logger = LogManager.getLogger(VentasPanel.class);
    /**
     * Package-visible: PagoVentasWorker reads its last from/to dates to rerun the search after a
     * payment.
     */
    final SalesPanel tablaVentas;
    private DigitField campoCodigo;
    private GenericComboBox comboEstado;
    private ProductoSearchPanel selectorVendedor;
    private IconButton botonConsultar,
            botonLimpiar, botonTodos, botonHoy, botonAyer, botonSemana, botonMes, botonAnio;
    private JPanel panelFiltros;
    private IconLabel etiquetaVentas,
            etiquetaFechaInicio, etiquetaFechaFin, etiquetaCodigo;
    private JDateChooser fechaInicio, fechaFin;
    /**
     * The logged-in employee. Its id goes into payment requests, and PagoVentasWorker passes it to
     * the print service.
     */
    final Employee sesion;
    private final DetalleVentaPanel tablaDetalle;
    private JToggleButton botonOcultar, botonRetornables,
            botonApp;
    /**
     * Parent window for the modal loading dialogs of both workers.
     */
    JFrame ventana;
    private Properties configuracion;
    private JTabbedPane pestanas;
    private JSplitPane divisor;
    private EnvasesRetornablesPanel panelEnvases;
    private ImageIcon iconoRetornable;

    public VentasPanel(Employee sesion, ArrayList<Producto> listaProductos, JFrame ventana) {
        super(new BorderLayout());
        this.ventana = ventana;
        this.sesion = sesion;
        tablaVentas = new SalesPanel();
        tablaVentas.setBorder(new TitledEtchedBorder("LISTA DE VENTAS"));
        pestanas = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        panelEnvases = new EnvasesRetornablesPanel(sesion);
        ImageIcon iconoPestanaDetalle25x25 = AppUtils.loadIcon("a/detalle_productos_25x25.png");
        iconoRetornable = AppUtils.loadIcon("retornable_25x25.png");
        // The detail panel receives the sales table so it can work with the current selection.
        tablaDetalle = new DetalleVentaPanel(sesion, null, listaProductos, tablaVentas);
        pestanas.addTab("DETALLE/VENTA", iconoPestanaDetalle25x25, tablaDetalle);
        // A short named reference to this panel for the anonymous listener classes further down.
        VentasPanel ventasPanel = this;
        configuracion = AppUtils.getDrawerSettings();
        ventasPanel.etiquetaCodigo = new IconLabel("", "a/barcode_25x25.png");
        ventasPanel.campoCodigo = new DigitField(11, 15);
        ventasPanel.etiquetaCodigo.setLabelFor(ventasPanel.campoCodigo);
        ventasPanel.etiquetaCodigo.setDisplayedMnemonic(KeyEvent.VK_C);
        ventasPanel.comboEstado = new GenericComboBox();
        // The order of items matters. buscarVentas maps index 1, 2 and 3 to PENDIENTE, PAGADO and
        // CANCELADO, and any other index to the all label.
        ventasPanel.comboEstado.addItem(AppStrings.ALL_LABEL);
        ventasPanel.comboEstado.addItem(AppStrings.PENDING_LABEL);
        ventasPanel.comboEstado.addItem("PAGADO");
        ventasPanel.comboEstado.addItem(AppStrings.CANCELLED_LABEL);
        ventasPanel.selectorVendedor = new ProductoSearchPanel(RecordCache.listAll(), true, true);
        ventasPanel.etiquetaFechaInicio = new IconLabel("FECHA INICIO : ");
        // The start date defaults to today and the end date starts empty. An empty end date shows
        // the mask placeholder, which is what the tooltip describes.
        ventasPanel.fechaInicio = new JDateChooser("yyyy-MM-dd", "####-##-##", 'X');
        ventasPanel.fechaInicio.setLocale(AppUtils.locale);
        ventasPanel.fechaInicio.setDate(new Date());
        ventasPanel.etiquetaFechaFin = new IconLabel("FECHA FIN : ");
        ventasPanel.fechaFin = new JDateChooser("yyyy-MM-dd", "####-##-##", 'X');
        ventasPanel.fechaFin.setLocale(AppUtils.locale);
        // Guarded because a date editor may not expose a UI component. The clear button is a
        // look-and-feel client property and has no effect where it is unsupported.
        if (ventasPanel.fechaFin.getDateEditor() != null && ventasPanel.fechaFin.getDateEditor().getUiComponent() != null) {
            ventasPanel.fechaFin.getDateEditor().getUiComponent().putClientProperty("JTextField.showClearButton", Boolean.TRUE);
        }
        AppUtils.setTooltip(ventasPanel.fechaInicio, "Fecha de inicio (o d\u00eda \u00fanico si Fecha Fin est\u00e1 vac\u00eda).");
        AppUtils.setTooltip(ventasPanel.fechaFin, "Fecha fin (opcional). Dejar vac\u00eda (XXXX-XX-XX) para consultar solo 1 d\u00eda.");
        ventasPanel.etiquetaVentas = new IconLabel("VENTAS : ", 20);
        ventasPanel.botonConsultar = new IconButton(
                "", "/i/search_25x25.png", KeyEvent.VK_R, "CONSULTAR (ALT+R)", 12);
        ventasPanel.botonLimpiar = new IconButton(
                "", "/i/clear_25x25.png", KeyEvent.VK_L, "LIMPIAR (ALT+L)", 12);
        ventasPanel.botonTodos = new IconButton(AppStrings.ALL_LABEL, "/i/search_25x25.png", KeyEvent.VK_T, 12);
        ventasPanel.botonHoy = new IconButton("HOY", "/i/search_25x25.png", KeyEvent.VK_H, 12);
        ventasPanel.botonAyer = new IconButton("AYER", "/i/search_25x25.png", KeyEvent.VK_A, 12);
        ventasPanel.botonSemana = new IconButton("ESTA SEMANA", "/i/search_25x25.png", KeyEvent.VK_S, 12);
        ventasPanel.botonMes = new IconButton("ESTE MES", "/i/search_25x25.png", KeyEvent.VK_M, 12);
        ventasPanel.botonAnio = new IconButton(
                "ESTE A\u00d1O", "/i/search_25x25.png", 12);
        ventasPanel.panelFiltros = new JPanel(new BorderLayout());
        AppUtils.setTooltip(ventasPanel.botonHoy, "Presione el bot\u00f3n para ver las ventas del d\u00eda");
        ventasPanel.botonOcultar = new JToggleButton("");
        ventasPanel.botonOcultar.setIcon(AppUtils.loadIcon("hide_25x25.png"));
        ventasPanel.botonRetornables = new JToggleButton("");
        ventasPanel.botonRetornables.setIcon(AppUtils.loadIcon("retornable_25x25.png"));
        ventasPanel.botonApp = new JToggleButton("");
        ventasPanel.botonApp.setIcon(AppUtils.loadIcon("app_25x25.png"));
        JPanel panelFechas = new JPanel(new FlowLayout());
        JPanel panelRangos = new JPanel(new FlowLayout());
        JPanel panelCombo = new JPanel(new FlowLayout());
        panelFechas.add(ventasPanel.etiquetaFechaInicio);
        panelFechas.add(ventasPanel.fechaInicio);
        panelFechas.add(ventasPanel.etiquetaFechaFin);
        panelFechas.add(ventasPanel.fechaFin);
        // The barcode field appears unless the app is in terminal mode with a terminal type other
        // than 2. The same condition decides whether the range and filter rows are added below.
        if (!AppUtils.terminalMode || AppUtils.terminalMode && AppUtils.terminalType == 2) {
            panelFechas.add(ventasPanel.etiquetaCodigo);
            panelFechas.add(ventasPanel.campoCodigo);
        }
        panelFechas.add(ventasPanel.botonConsultar);
        panelFechas.add(ventasPanel.botonLimpiar);
        panelRangos.add(ventasPanel.botonHoy);
        panelRangos.add(ventasPanel.botonAyer);
        panelRangos.add(ventasPanel.botonSemana);
        panelRangos.add(ventasPanel.botonMes);
        panelRangos.add(ventasPanel.botonAnio);
        panelRangos.add(ventasPanel.botonTodos);
        String giro = AppSetting.GIRO.getValue().toUpperCase();
        // The returnables toggle appears only outside terminal mode, and only when the business
        // type, uppercased, contains ABARROTES or FRUTAS.
        if (!AppUtils.terminalMode && (giro.contains("ABARROTES") || giro.contains("FRUTAS"))) {
            panelRangos.add(ventasPanel.botonRetornables);
        }
        panelRangos.add(ventasPanel.botonApp);
        panelCombo.add(ventasPanel.etiquetaVentas);
        panelCombo.add(ventasPanel.comboEstado);
        panelCombo.add(ventasPanel.selectorVendedor);
        panelCombo.add(ventasPanel.botonOcultar);
        ventasPanel.panelFiltros.add(panelFechas, "North");
        if (!AppUtils.terminalMode || AppUtils.terminalMode && AppUtils.terminalType == 2) {
            ventasPanel.panelFiltros.add(panelRangos, "Center");
            ventasPanel.panelFiltros.add(panelCombo, "South");
        }
        super.add(ventasPanel.panelFiltros, "North");
        ventasPanel.tablaVentas.setMinimumSize(new Dimension(520, 0));
        ventasPanel.tablaVentas.setMinimumSize(new Dimension(360, 0));
        ventasPanel.tablaVentas.setPreferredSize(new Dimension(550, 0));
        ventasPanel.pestanas.setMinimumSize(new Dimension(360, 0));
        ventasPanel.pestanas.setPreferredSize(new Dimension(550, 0));
        // A resize weight of 1.0 gives all extra width to the sales table, so the detail tabs keep
        // their size when the window grows.
        ventasPanel.divisor = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, ventasPanel.tablaVentas, ventasPanel.pestanas);
        ventasPanel.divisor.setResizeWeight(1.0);
        ventasPanel.divisor.setOneTouchExpandable(true);
        ventasPanel.divisor.setContinuousLayout(true);
        ventasPanel.divisor.setDividerSize(8);
        super.add(ventasPanel.divisor, "Center");
        botonConsultar.addActionListener(ventasPanel);
        ventasPanel.botonLimpiar.addActionListener(ventasPanel);
        ventasPanel.botonTodos.addActionListener(ventasPanel);
        ventasPanel.botonHoy.addActionListener(ventasPanel);
        ventasPanel.botonAyer.addActionListener(ventasPanel);
        ventasPanel.botonSemana.addActionListener(ventasPanel);
        ventasPanel.botonMes.addActionListener(ventasPanel);
        ventasPanel.botonAnio.addActionListener(ventasPanel);
        JPopupMenu menuContextual = new JPopupMenu();
        Font fuenteMenu = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
        String etiquetaPago = AppStrings.ADD_LABEL + " PAGO";
        JMenuItem itemPago = new JMenuItem(etiquetaPago, AppUtils.loadIcon("pagos2_25x25.png"));
        // Registers one payment against the selected rows. The actual work happens in
        // PagoVentasWorker.
        itemPago.addActionListener(eventoPago -> {
            ArrayList ventasSeleccionadas = tablaVentas.selectedVentas();
            if (ventasSeleccionadas.isEmpty()) {
                AppUtils.showNotification("VENTAS", "VENTA NO SELECCIONADA", 3);
                return;
            }
            ArrayList<Sale> listaVentasPendientes = new ArrayList<>();
            float totalPendiente = 0.0f;
            for (Sale venta : (ArrayList<Sale>) ventasSeleccionadas) {
                // Only sales whose status matches the pending label and whose balance is above
                // zero are paid. For example, selecting pending sales owing 100 and 50 plus one
                // paid sale keeps two sales, with 150 due.
                if (!AppStrings.PENDING_LABEL.equalsIgnoreCase(venta.getEstado()) || venta.getPendiente() <= 0.0f) {
                    continue;
                }
                listaVentasPendientes.add(venta);
                totalPendiente += venta.getPendiente();
            }
            if (listaVentasPendientes.isEmpty()) {
                AppUtils.showNotification("VENTAS", "LAS VENTAS SELECCIONADAS NO TIENEN PENDIENTE", 3);
                return;
            }
            // The payment dialog is opened with the summed balance. The single primary selected
            // sale is passed to pay.
            PaymentPanel panelPago = new PaymentPanel(totalPendiente, "");
            int resultadoPago = panelPago.pay(tablaVentas.selectedVenta());
            // Continues only if the dialog returned 0 and an amount above zero was applied.
            if (resultadoPago != 0 || !(panelPago.getAmountApplied() > 0.0f)) {
                return;
            }
            int idCaja = AppSetting.getCajaCount();
            // The amount sent is capped at the summed balance: entering 200 against 150 due sends
            // 150.
            float montoAplicado = Math.min(panelPago.getAmountApplied(), totalPendiente);
            String formaPago = panelPago.selectedMethod();
            PaymentMethod metodoPago = PaymentMethod.fromLabel(formaPago);
            boolean esMixto = metodoPago == PaymentMethod.MIXTO;
            // The split amounts are read only for MIXTO and are zero for every other method.
            float mixtoEfectivo = esMixto ? panelPago.cashAmount() : 0.0f;
            float mixtoTarjeta = esMixto ? panelPago.cardAmount() : 0.0f;
            float mixtoTransfer = esMixto ? panelPago.transferAmount() : 0.0f;
            // The request map read by the background payment call. Its keys must match what
            // SaleClient.processPayments and VentaService.aplicarPagoVentas expect.
            HashMap<String, Object> datos = new HashMap<>();
            datos.put("idCaja", idCaja);
            datos.put("idEmpleado", sesion.getId());
            datos.put("totalPagado", montoAplicado);
            datos.put("formaPago", formaPago);
            datos.put("esMixto", esMixto);
            datos.put("mixtoEf", mixtoEfectivo);
            datos.put("mixtoTj", mixtoTarjeta);
            datos.put("mixtoTr", mixtoTransfer);
            datos.put("comentario", panelPago.getComment());
            datos.put("comprobante", PaymentPanel.getDefaultMethod());
            // Only the ids of the pending sales kept above, in selection order. Paid or
            // zero-balance selected rows are left out.
            datos.put("ventasIds", listaVentasPendientes.stream().map(Sale::getId).toList());
            boolean esCliente = CatalogoClient.isCajaAdicionalActiva();
            // Stays disabled until PagoVentasWorker.done, so a second payment cannot start while
            // one is running.
            itemPago.setEnabled(false);
            // The worker keeps listaVentasPendientes to update balances and status, and keeps
            // panelPago to read the ticket, receipt and comment options once the result arrives.
            new PagoVentasWorker(this, esCliente, datos, itemPago, metodoPago, esMixto, mixtoEfectivo, listaVentasPendientes, panelPago, formaPago, mixtoTarjeta, mixtoTransfer).execute();
        });
        JMenuItem itemDetallePagos = new JMenuItem("DETALLE DE PAGOS", AppUtils.loadIcon("detalle_pagos_25x25.png"));
        itemDetallePagos.addActionListener(eventoDetalle -> {
            // Shows the payments for the primary selected row only, in a separate window.
            if (tablaVentas.selectedRowIndex() >= 0) {
                JFrame ventanaDetalle = new JFrame("Detalle de pagos By SampleDev");
                ventanaDetalle.setSize(645, 320);
                ventanaDetalle.setLocationRelativeTo(null);
                String id_venta = "" + tablaVentas.selectedId();
                PaymentsPanel panel_pago_detalle = new PaymentsPanel();
                panel_pago_detalle.loadSaleDetails(id_venta);
                ventanaDetalle.add(panel_pago_detalle);
                ventanaDetalle.setVisible(true);
                ventanaDetalle.setIconImage(AppUtils.loadIcon("info.png").getImage());
            } else {
                AppUtils.showNotification("DETALLE DE PAGOS", "VENTA NO SELECCIONADA", 3);
            }
        });
        JMenuItem itemComentario = new JMenuItem("VER COMENTARIO", AppUtils.loadIcon("comment_25x25.png"));
        itemComentario.addActionListener(eventoComentario -> {
            if (tablaVentas.hasSelection()) {
                Sale ventaComentario = tablaVentas.selectedVenta();
                String comentario = ventaComentario.getComentario();
                if (comentario.isEmpty()) {
                    AppUtils.showNotification("COMENTARIO", "SIN COMENTARIOS", 3);
                    return;
                }
                JOptionPane.showMessageDialog(null, comentario);
            } else {
                AppUtils.showNotification("COMENTARIO", "VENTA NO SELECCIONADA", 3);
            }
        });
        String etiquetaCliente = AppStrings.UPDATE_LABEL + " CLIENTE";
        JMenuItem itemCliente = new JMenuItem(etiquetaCliente, AppUtils.loadIcon("customer_25x25.png"));
        itemCliente.addActionListener(eventoCliente -> {
            if (tablaVentas.hasSelection()) {
                ArrayList ventasSeleccionadas = tablaVentas.selectedVentas();
                if (ventasSeleccionadas.isEmpty()) {
                    return;
                }
                CopiesDialog dialogoCliente = new CopiesDialog();
                // A negative id aborts before any confirmation.
                int idCliente = dialogoCliente.selectCliente();
                if (idCliente < 0) {
                    return;
                }
                ConfirmDialog confirmacion = new ConfirmDialog(
                        AppUtils.getParentFrame(this), AppStrings.UPDATE_LABEL + " CLIENTE", "\u00bfEst\u00e1 seguro continuar?", AppUtils.loadIcon("customer_50x50.png"));
                if (confirmacion.getResult() != JOptionPane.YES_OPTION) {
                    return;
                }
                // The ids are collected on the event thread, so the background action never reads
                // the table selection.
                List<Integer> ventaIds = new ArrayList<>();
                for (Sale venta : (ArrayList<Sale>) ventasSeleccionadas) {
                    ventaIds.add(venta.getId());
                }
                // Read once here, so the branch taken in the background matches the setting when
                // the user confirmed.
                boolean esCliente = CatalogoClient.isCajaAdicionalActiva();
                ejecutarConActualizacion(itemCliente, () -> {
                    if (esCliente) {
                        SaleClient.INSTANCE.assignSalesToClient(ventaIds, idCliente);
                    } else {
                        new VentaService();
                        VentaService.actualizarClienteVentas(ventaIds, idCliente);
                    }
                }, "CLIENTE ACTUALIZADO");
            }
        });
        JMenuItem itemEstadoRuta = new JMenuItem("ACTUALIZAR ESTADO", AppUtils.loadIcon("supplier_25x25.png"));
        itemEstadoRuta.addActionListener(eventoEstado -> {
            if (tablaVentas.hasSelection()) {
                ArrayList ventasSeleccionadas = tablaVentas.selectedVentas();
                if (ventasSeleccionadas.isEmpty()) {
                    return;
                }
                CopiesDialog dialogoEstado = new CopiesDialog();
                String nuevoEstado = dialogoEstado.selectEstado();
                // An empty selection from the dialog aborts without changes.
                if (nuevoEstado.isEmpty()) {
                    return;
                }
                ConfirmDialog confirmacion = new ConfirmDialog(
                        AppUtils.getParentFrame(this), AppStrings.UPDATE_LABEL + " ESTADO (ZONA)", "\u00bfEst\u00e1 seguro continuar?", AppUtils.loadIcon("customer_50x50.png"));
                if (confirmacion.getResult() != JOptionPane.YES_OPTION) {
                    return;
                }
                List<Integer> ventaIds = new ArrayList<>();
                for (Sale venta : (ArrayList<Sale>) ventasSeleccionadas) {
                    ventaIds.add(venta.getId());
                }
                boolean esCliente = CatalogoClient.isCajaAdicionalActiva();
                ejecutarConActualizacion(itemEstadoRuta, () -> {
                    if (esCliente) {
                        SaleClient.INSTANCE.setRouteStatus(ventaIds, nuevoEstado);
                    } else {
                        new VentaService();
                        VentaService.actualizarEstadoRuta(ventaIds, nuevoEstado);
                    }
                }, "ACTUALIZADO");
            }
        });
        itemPago.setFont(fuenteMenu);
        itemDetallePagos.setFont(fuenteMenu);
        itemComentario.setFont(fuenteMenu);
        itemCliente.setFont(fuenteMenu);
        itemEstadoRuta.setFont(fuenteMenu);
        menuContextual.add(itemPago);
        menuContextual.add(itemDetallePagos);
        menuContextual.add(itemComentario);
        // Client reassignment and route status are offered only outside terminal mode.
        if (!AppUtils.terminalMode) {
            menuContextual.add(itemCliente);
            menuContextual.add(itemEstadoRuta);
        }
        // Handles both press and release, because platforms differ on which one is the popup
        // trigger.
        ventasPanel.tablaVentas.table.addMouseListener(new MouseAdapter() {
            @Override
            public final void mousePressed(MouseEvent evento) {
                seleccionarFilaBajoCursor(evento);
            }

            @Override
            public final void mouseReleased(MouseEvent evento) {
                seleccionarFilaBajoCursor(evento);
            }

            private void seleccionarFilaBajoCursor(MouseEvent evento) {
                // Only right clicks or popup triggers change the selection. Left clicks keep the
                // table's normal behavior.
                if (!SwingUtilities.isRightMouseButton(evento) && !evento.isPopupTrigger()) {
                    return;
                }
                // A row already in the selection is left alone, so a right click keeps a multi-row
                // selection for the menu actions. A click outside any row clears the selection, so
                // those actions report nothing selected.
                int fila = ventasPanel.tablaVentas.table.rowAtPoint(evento.getPoint());
                if (fila >= 0 && fila < ventasPanel.tablaVentas.table.getRowCount()) {
                    if (!ventasPanel.tablaVentas.table.isRowSelected(fila)) {
                        ventasPanel.tablaVentas.table.setRowSelectionInterval(fila, fila);
                    }
                } else {
                    ventasPanel.tablaVentas.table.clearSelection();
                }
            }
        });
        menuContextual.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public final void popupMenuWillBecomeVisible(PopupMenuEvent evento) {
                // getMousePosition is null when the pointer is not over the table, for example
                // when the menu opens from the keyboard. In that case the current selection is
                // used as is.
                Point posicion = ventasPanel.tablaVentas.table.getMousePosition();
                if (posicion == null) {
                    return;
                }
                int fila = ventasPanel.tablaVentas.table.rowAtPoint(posicion);
                if (fila >= 0 && fila < ventasPanel.tablaVentas.table.getRowCount()
                        && !ventasPanel.tablaVentas.table.isRowSelected(fila)) {
                    ventasPanel.tablaVentas.table.setRowSelectionInterval(fila, fila);
                }
            }

            // Empty because PopupMenuListener requires all three methods. Only the before-show
            // hook is needed.
            @Override
            public final void popupMenuWillBecomeInvisible(PopupMenuEvent evento) {
            }

            @Override
            public final void popupMenuCanceled(PopupMenuEvent evento) {
            }
        });
        ventasPanel.tablaVentas.table.setComponentPopupMenu(menuContextual);
        JPopupMenu menuCodigo = new JPopupMenu();
        Font fuenteMenuCodigo = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
        String etiquetaPegar = "PEGAR " + AppStrings.BARCODE_LABEL;
        JMenuItem itemPegar = new JMenuItem(etiquetaPegar, AppUtils.loadIcon("paste_25x25.png"));
        // Pastes clipboard text into the barcode field only when it is numeric. Non-text content
        // raises UnsupportedFlavorException and shows a notification.
        itemPegar.addActionListener(eventoPegar -> {
            Clipboard portapapeles = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable transferible = portapapeles.getContents(this);
            if (transferible == null) {
                return;
            }
            try {
                String texto = (String) transferible.getTransferData(DataFlavor.stringFlavor);
                if (AppUtils.isNumeric(texto)) {
                    campoCodigo.setText(texto);
                }
            } catch (UnsupportedFlavorException | IOException ex) {
                AppUtils.showNotification(AppStrings.ERROR_LABEL, "VERIFIQUE", 3);
            }
        });
        itemPegar.setFont(fuenteMenuCodigo);
        menuCodigo.add(itemPegar);
        ventasPanel.campoCodigo.setComponentPopupMenu(menuCodigo);
        // Skips intermediate events while a selection is still being dragged.
        ventasPanel.tablaVentas.table.getSelectionModel().addListSelectionListener(eventoSeleccion -> {
            if (eventoSeleccion.getValueIsAdjusting()) {
                return;
            }
            // With zero or several rows selected, the detail, message and icons are cleared,
            // because the detail shows only one sale at a time.
            if (tablaVentas.selectedRowCount() != 1) {
                tablaDetalle.limpiar();
                tablaVentas.setMessage("");
                tablaVentas.setSupplierIconVisible(false);
                tablaVentas.setAppIconVisible(false);
                return;
            }
            Sale ventaActual = tablaVentas.selectedVenta();
            // The supplier icon marks route sales whose route status is PENDIENTE. The detail
            // loads on a worker, which checks again on completion that this sale is still the only
            // one selected.
            if (ventaActual != null) {
                tablaVentas.setMessage(ventaActual.getComentario());
                tablaVentas.setSupplierIconVisible(ventaActual.isRuta() && ventaActual.getStatusRuta().equalsIgnoreCase("PENDIENTE"));
                tablaVentas.setAppIconVisible(ventaActual.isApp());
                CargaDetalleWorker worker = new CargaDetalleWorker(ventana);
                worker.execute();
                return;
            }
            // Reached only when the table reports one selected row but returns no sale.
            tablaVentas.setSupplierIconVisible(false);
            tablaVentas.setAppIconVisible(false);
        });
        botonOcultar.addItemListener(ventasPanel);
        ventasPanel.botonRetornables.addItemListener(ventasPanel);
    }

    /**
     * Each source check is independent. Whichever branch ran, the total is recomputed and focus
     * returns to the barcode field.
     */
    @Override
    public void actionPerformed(ActionEvent evento) {
        if (evento.getSource() == botonConsultar) {
            AppUtils.disableFor(botonConsultar, 2);
            VentasPanel ventasPanel = this;
            Date fechaInicio = ventasPanel.fechaInicio.getDate();
            Date fechaFin = ventasPanel.fechaFin.getDate();
            // validar returns null for an acceptable range. Otherwise its message is shown and no
            // search starts.
            String error = RangoReporte.validar(fechaInicio, fechaFin);
            if (error != null) {
                AppUtils.showDialog("VENTAS", error, 4);
            } else {
                new BusquedaVentasWorker(ventasPanel.ventana, fechaInicio, fechaFin).execute();
            }
        }
        if (evento.getSource() == botonLimpiar) {
            VentasPanel ventasPanel = this;
            campoCodigo.setText("");
            ventasPanel.fechaInicio.setDate(new Date());
            // Clears the end date, so the next manual query covers only the start date, as the
            // tooltip describes.
            ventasPanel.fechaFin.setDate(null);
            ventasPanel.tablaVentas.clear(true);
            ventasPanel.tablaDetalle.limpiar();
            ventasPanel.tablaVentas.clear(true);
            ventasPanel.panelEnvases.refresh();
            ventasPanel.comboEstado.setSelectedIndex(0);
            ventasPanel.selectorVendedor.getCombo().setSelectedIndex(0);
            ventasPanel.botonRetornables.setSelected(false);
        }
        if (evento.getSource() == botonTodos) {
            AppUtils.disableFor(botonTodos, 3);
            VentasPanel ventasPanel = this;
            // Clears both pickers and passes null for both dates to the search.
            ventasPanel.fechaInicio.setDate(null);
            ventasPanel.fechaFin.setDate(null);
            new BusquedaVentasWorker(ventasPanel.ventana, null, null).execute();
        }
        if (evento.getSource() == botonHoy) {
            AppUtils.disableFor(botonHoy, 3);
            VentasPanel ventasPanel = this;
            Date hoy = new Date();
            ventasPanel.fechaInicio.setDate(hoy);
            ventasPanel.fechaFin.setDate(null);
            new BusquedaVentasWorker(ventasPanel.ventana, hoy, null).execute();
        }
        if (evento.getSource() == botonAyer) {
            AppUtils.disableFor(botonAyer, 3);
            VentasPanel ventasPanel = this;
            // AYER leaves the end date empty, which makes it a single-day query just like HOY.
            Date ayer = AppUtils.addDays(new Date(), -1);
            ventasPanel.fechaInicio.setDate(ayer);
            ventasPanel.fechaFin.setDate(null);
            new BusquedaVentasWorker(ventasPanel.ventana, ayer, null).execute();
        }
        if (evento.getSource() == botonSemana) {
            AppUtils.disableFor(botonSemana, 3);
            VentasPanel ventasPanel = this;
            // Seven days back through today. For example, on the 10th the range is the 3rd to the
            // 10th.
            Date inicio = AppUtils.addDays(new Date(), -7);
            Date fin = new Date();
            ventasPanel.fechaInicio.setDate(inicio);
            ventasPanel.fechaFin.setDate(fin);
            new BusquedaVentasWorker(ventasPanel.ventana, inicio, fin).execute();
        }
        if (evento.getSource() == botonMes) {
            AppUtils.disableFor(botonMes, 3);
            VentasPanel ventasPanel = this;
            // From AppUtils.startOfMonth through the current moment.
            Date inicioMes = AppUtils.startOfMonth();
            Date hoy = new Date();
            ventasPanel.fechaInicio.setDate(inicioMes);
            ventasPanel.fechaFin.setDate(hoy);
            new BusquedaVentasWorker(ventasPanel.ventana, inicioMes, hoy).execute();
        }
        if (evento.getSource() == botonAnio) {
            AppUtils.disableFor(botonAnio, 3);
            VentasPanel ventasPanel = this;
            Date inicioAnio = AppUtils.startOfYear();
            Date hoy = new Date();
            ventasPanel.fechaInicio.setDate(inicioAnio);
            ventasPanel.fechaFin.setDate(hoy);
            new BusquedaVentasWorker(ventasPanel.ventana, inicioAnio, hoy).execute();
        }
        tablaVentas.updateTotal();
        campoCodigo.requestFocus();
    }

    /**
     * Runs accion in the background with the menu item disabled. The item is re-enabled in done
     * before the outcome is checked, so it returns after failures too.
     */
    private void ejecutarConActualizacion(JMenuItem boton, Runnable accion, String mensajeExito) {
        boton.setEnabled(false);
        new SwingWorker() {
            @Override
            protected final Object doInBackground() {
                accion.run();
                return null;
            }

            @Override
            protected final void done() {
                boton.setEnabled(true);
                try {
                    get();
                    // On success the list is reloaded with the table's last dates, and the message
                    // is shown as mensajeExito followed by CORRECTAMENTE.
                    new BusquedaVentasWorker(ventana, tablaVentas.getFromDate(), tablaVentas.getToDate()).execute();
                    AppUtils.showSuccess(mensajeExito, mensajeExito + " " + "CORRECTAMENTE", 5);
                } catch (Exception ex) {
                    // Unwraps the ExecutionException, so the log and the notification show the
                    // error thrown by accion.
                    Throwable exception = ex;
                    if (ex.getCause() != null) {
                        exception = ex.getCause();
                    }
                    logger.error("Error al actualizar ventas", exception);
                    AppUtils.showNotification(AppStrings.ERROR_LABEL, "NO SE PUDO ACTUALIZAR: " + exception.getMessage(), 4);
                }
            }
        }.execute();
    }

    /**
     * Reloads the properties file on each call. CONFIG is a flag string, and a '1' at
     * receivableIndex (open on collections) opens the cash drawer. The length check keeps a short string from
     * throwing.
     */
    final void cargarConfiguracion() {
        // Called from PagoVentasWorker.done after cash or mixed payments. It also replaces the
        // configuracion value loaded in the constructor.
        configuracion = AppUtils.getDrawerSettings();
        String cfg = configuracion.getProperty("CONFIG");
        if (cfg.length() > CashDrawerDialog.receivableIndex && cfg.charAt(CashDrawerDialog.receivableIndex) == '1') {
            AppUtils.openCashDrawer(configuracion.getProperty("PRINTER"), configuracion.getProperty("CODE"));
        }
    }

    /**
     * Called from BusquedaVentasWorker.doInBackground. The query runs off the event thread but
     * reads the current filter values: status, code, returnables, app toggle and seller.
     */
    private void buscarVentas(Date fechaInicio, Date fechaFin, boolean buscarPorFecha) {
        VentasPanel ventasPanel = this;
        // The status index becomes a literal status, the empty barcode goes through
        // AppUtils.defaultIfEmpty with '0', and no selected seller sends id 0.
        List resultadosBusqueda = tablaVentas.queryVentas(
                ventasPanel.comboEstado.getSelectedIndex() == 1 ? "PENDIENTE"
                : ventasPanel.comboEstado.getSelectedIndex() == 2 ? "PAGADO"
                : ventasPanel.comboEstado.getSelectedIndex() == 3 ? "CANCELADO" : AppStrings.ALL_LABEL,
                fechaInicio, fechaFin,
                AppUtils.defaultIfEmpty(campoCodigo.getText(), '0'), botonRetornables.isSelected(), botonApp.isSelected(),
                selectorVendedor.getSelectedProducto() != null ? selectorVendedor.getSelectedProducto().getId() : 0);
        // Clears the table, detail and container panel before loading, so no rows from an earlier
        // search remain.
        Runnable tarea = () -> {
            tablaVentas.clear(true);
            tablaDetalle.limpiar();
            panelEnvases.refresh();
            tablaVentas.setVentas(resultadosBusqueda);
            if (tablaVentas.table.getRowCount() == 0) {
                AppUtils.showNotification("VENTAS REALIZADAS", "NO SE HAN ENCONTRADO VENTAS", 4);
            }
        };
        // Table changes must happen on the event thread. The task runs directly when already there
        // and is queued otherwise, which is the case when called from the worker.
        if (SwingUtilities.isEventDispatchThread()) {
            tarea.run();
        } else {
            SwingUtilities.invokeLater(tarea);
        }
    }

    /**
     * resetToPreferredSizes puts the divider back once the detail tabs are visible again.
     */
    @Override
    public void itemStateChanged(ItemEvent evento) {
        if (botonOcultar.isSelected()) {
            botonOcultar.setIcon(AppUtils.loadIcon("show_25x25.png"));
            botonOcultar.setText("");
            pestanas.setVisible(false);
        } else {
            botonOcultar.setText("");
            botonOcultar.setIcon(AppUtils.loadIcon("hide_25x25.png"));
            pestanas.setVisible(true);
            divisor.resetToPreferredSizes();
        }
    }

    /**
     * Each instance runs one search. The modal loading dialog is shown only after the worker
     * reaches STARTED, and done disposes it.
     */
    public final class BusquedaVentasWorker extends SwingWorker {
        private final LoadingPanel panelCarga;
        private JDialog dialogo;
        private final Date fechaInicio, fechaFin;
        private VentasPanel ventasPanel;

        /**
         * In a headless environment no dialog is built, and the search runs with no visible
         * progress.
         */
        public BusquedaVentasWorker(Frame ventanaPadre, Date fechaInicio, Date fechaFin) {
            super();
            ventasPanel = VentasPanel.this;
            panelCarga = new LoadingPanel();
            panelCarga.setBorder(new EmptyBorder(5, 5, 5, 5));
            if (!GraphicsEnvironment.isHeadless()) {
                dialogo = new JDialog(ventanaPadre, "DETALLE DE VENTAS ...", true);
                dialogo.add(panelCarga);
                dialogo.pack();
                dialogo.setLocationRelativeTo(ventanaPadre);
                dialogo.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                // The state is checked again inside invokeLater, so a search that already finished
                // does not open a dialog that nothing would close.
                addPropertyChangeListener(cambioEstado -> {
                    if ("state".equals(cambioEstado.getPropertyName()) && getState() == SwingWorker.StateValue.STARTED) {
                        SwingUtilities.invokeLater(() -> {
                            if (getState() == SwingWorker.StateValue.STARTED && dialogo != null) {
                                dialogo.setVisible(true);
                            }
                        });
                    }
                });
            }
            this.fechaInicio = fechaInicio;
            this.fechaFin = fechaFin;
        }

        @Override
        protected final void done() {
            // Because the dialog is modal, its setVisible call stays blocked until this dispose
            // releases it.
            if (dialogo != null) {
                dialogo.dispose();
            }
            // Failures inside buscarVentas arrive here wrapped in an ExecutionException. The cause
            // is logged and shown.
            try {
                get();
            } catch (InterruptedException | ExecutionException ex) {
                Throwable causa = ex.getCause() != null ? ex.getCause() : ex;
                logger.error("Error al consultar ventas", causa);
                AppUtils.showNotification(AppStrings.ERROR_LABEL, "NO SE PUDO CONSULTAR: " + causa.getMessage(), 4);
            }
        }

        @Override
        protected final Object doInBackground() {
            ventasPanel.buscarVentas(fechaInicio, fechaFin, true);
            return null;
        }
    }

    /**
     * Loads the returnable-container lines for the selected sale, then fills the detail and
     * container tabs in done.
     */
    public final class CargaDetalleWorker extends SwingWorker {
        private final LoadingPanel panelCarga;
        private JDialog dialogoBusqueda;
        private JButton botonCancelar;
        private final Sale ventaSeleccionada;
        private final boolean cargaLocal;
        private List<DetalleVentaEnvase> detalles;
        private VentasPanel ventasPanel;

        public CargaDetalleWorker(Frame ventanaPadre) {
            super();
            ventasPanel = VentasPanel.this;
            // The sale is captured at construction. When the detail is hidden it is null, and
            // nothing is loaded or shown.
            ventaSeleccionada = !botonOcultar.isSelected() ? tablaVentas.selectedVenta() : null;
            // True when the additional-register flag is on, which selects SaleClient in
            // doInBackground.
            cargaLocal = CatalogoClient.isCajaAdicionalActiva();
            panelCarga = new LoadingPanel();
            panelCarga.setBorder(new EmptyBorder(5, 5, 5, 5));
            if (!GraphicsEnvironment.isHeadless()) {
                dialogoBusqueda = new JDialog(ventanaPadre, "BUSCANDO", true);
                dialogoBusqueda.setLayout(new BorderLayout());
                dialogoBusqueda.add(panelCarga);
                botonCancelar = new JButton("Cancelar", OptionDialog.cancelIcon());
                // Cancels with interruption. done then receives CancellationException from get.
                botonCancelar.addActionListener(eventoCancelar -> cancel(true));
                dialogoBusqueda.add(botonCancelar, "South");
                dialogoBusqueda.pack();
                dialogoBusqueda.setLocationRelativeTo(ventanaPadre);
                dialogoBusqueda.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                addPropertyChangeListener(cambioEstado -> {
                    // Shows the dialog on STARTED and hides it on DONE. Both are queued to the
                    // event thread because property changes can arrive from the worker thread.
                    if ("state".equals(cambioEstado.getPropertyName())) {
                        if (getState() == SwingWorker.StateValue.STARTED) {
                            try {
                                SwingUtilities.invokeLater(() -> {
                                    try {
                                        if (getState() == SwingWorker.StateValue.STARTED && dialogoBusqueda != null) {
                                            try {
                                                dialogoBusqueda.setVisible(true);
                                            } catch (IndexOutOfBoundsException ex) {
                                                logger.error("Error al mostrar el di\u00e1logo: {}", ex.getMessage(), ex);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        logger.error("Error general en invokeLater: {}", ex.getMessage(), ex);
                                    }
                                });
                            } catch (Exception ex) {
                                logger.error("Excepci\u00f3n general atrapada: {}", ex.getMessage(), ex);
                            }
                        } else if (getState() == SwingWorker.StateValue.DONE && dialogoBusqueda != null) {
                            // Hides the dialog here too, in addition to the dispose in done.
                            SwingUtilities.invokeLater(() -> dialogoBusqueda.setVisible(false));
                        }
                    }
                });
            }
        }

        @Override
        protected final void done() {
            // SwingWorker's own done does nothing, so this call has no effect on the result.
            super.done();
            if (dialogoBusqueda != null) {
                dialogoBusqueda.dispose();
            }
            try {
                get();
                Sale ventaActual = ventasPanel.tablaVentas.selectedVenta();
                // Discards the result if, during the load, the selection moved to another sale,
                // became multi-row, or the detail was hidden. This way a slow load cannot
                // overwrite a newer selection.
                if (ventaSeleccionada == null || ventaActual == null || ventaActual.getId() != ventaSeleccionada.getId()
                        || ventasPanel.tablaVentas.selectedRowCount() != 1 || ventasPanel.botonOcultar.isSelected()) {
                    return;
                }
                ventasPanel.tablaDetalle.actualizarVenta(ventaSeleccionada);
                // Sales without pending containers lose the container tab. Removing a tab that is
                // not present does nothing.
                if (!ventaSeleccionada.isEnvasePendiente()) {
                    ventasPanel.pestanas.remove(ventasPanel.panelEnvases);
                    return;
                }
                // The tab is added only if it is missing, so repeated selections do not create
                // duplicates.
                if (ventasPanel.pestanas.indexOfComponent(ventasPanel.panelEnvases) < 0) {
                    ventasPanel.pestanas.addTab("DETALLE/ENVASE", ventasPanel.iconoRetornable, ventasPanel.panelEnvases);
                }
                ventasPanel.panelEnvases.setData(detalles, ventaSeleccionada);
            } catch (CancellationException ignored) {
                // A cancel from the button ends up here. The detail is left as it was.
                logger.info("El trabajo fue cancelado.");
            } catch (InterruptedException | ExecutionException ex) {
                // Other failures clear the detail, so it does not show the previous sale.
                logger.error("Error en la ejecuci\u00f3n del SwingWorker: {}", ex.getMessage(), ex);
                ex.printStackTrace();
                ventasPanel.tablaDetalle.limpiar();
            }
        }

        @Override
        protected final Object doInBackground() {
            // Lines are fetched only for sales with pending containers. Otherwise detalles stays
            // null, and done never reads it because it returns after removing the tab.
            if (ventaSeleccionada != null && ventaSeleccionada.isEnvasePendiente()) {
                detalles = cargaLocal
                        ? SaleClient.INSTANCE.getEnvaseLines(ventaSeleccionada.getId())
                        : new DetalleVentaEnvase().findByIdVenta(ventaSeleccionada.getId());
            }
            return null;
        }
    }

}
