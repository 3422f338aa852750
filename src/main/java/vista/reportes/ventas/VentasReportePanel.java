/*
 * Shows a sales report as a single-selection table whose rows cannot be reordered by header
 * clicks. Rows come in through a ReportesPaginador, with a literal text filter above the table and
 * nine total labels below it. cargarReporte stores an optional ResumenVentas and configures the
 * paginator, giving it MapeadorVentas::mapearVentas and actualizarVistaDatos as callbacks.
 * actualizarVistaDatos puts the rows in the model and fills the labels, either from the summary or
 * from sums over the loaded rows. A popup menu opens payment or sale details using the id in
 * column 0 of the selected row. limpiarVista sets everything back to zero and is also run once by
 * the constructor.
 */
package vista.reportes.ventas;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.cliente.Employee;
import modelo.producto.Producto;
import modelo.reportes.FiltroReporte;
import modelo.reportes.MapeadorVentas;
import modelo.reportes.ReportesCargaService;
import modelo.reportes.ReportesSql;
import modelo.reportes.VentaReportClient;
import modelo.ventas.ResumenVentas;
import modelo.ventas.Sale;

import vista.PaymentsPanel;
import vista.pagos.StatusCellRenderer;
import vista.reportes.carga.LatestRequestLoader;
import vista.reportes.carga.ReportesPaginador;
import vista.reportes.detalle.DetalleVentaFrame;

public final class VentasReportePanel extends JPanel implements FocusListener {

    protected JTable tabla;
    
    private VentasTableModel modelo;
    private RestrictedTextField campoBusqueda;
    private IconLabel etiquetaTotal,  
            etiquetaVentas, 
            etiquetaPendiente,
            etiquetaTotalNeto, 
            etiquetaCanceladas,
            etiquetaCancelado, 
            etiquetaDesktop, 
            etiquetaApp, 
            etiquetaTransferencia;
    /**
     * This Employee is passed to DetalleVentaFrame.mostrar by the sale-detail menu item.
     */
    private final Employee contexto;
    /**
     * This product list is handed, as received, to DetalleVentaFrame.mostrar.
     */
    private ArrayList<Producto> productos;
    private final ReportesPaginador<ArrayList<Sale>> paginador = new ReportesPaginador<>();
    /**
     * When this is set, the labels come from this summary instead of the loaded rows. reiniciar
     * and limpiarVista clear it.
     */
    private ResumenVentas resumen;
    private JPanel panelBusqueda;
    private JPanel panelTotales;
    private IconLabel etiquetaBusqueda;
    /**
     * Only limpiarVista uses this field, and it cancels it when the view is cleared.
     */
    private final LatestRequestLoader estadoPaginador = new LatestRequestLoader();

    public VentasReportePanel(Employee usuario, ArrayList<Producto> productos) {
        super(new BorderLayout());
        this.contexto = usuario;
        this.productos = productos;
        modelo = new VentasTableModel(new ArrayList<>());

        tabla = new JTable(modelo) {
            // Ensancha la columna para que quepa el contenido de la celda.
            @Override
            public Component prepareRenderer(
                    TableCellRenderer renderer, int row, int columnIndex) {
                Component componente = null;
                try {
                    // super.prepareRenderer runs inside the try, so a failure there is caught as
                    // well. In that case componente stays null and null is returned.
                    componente = super.prepareRenderer(renderer, row, columnIndex);
                    int rendererWidth = componente.getPreferredSize().width;
                    TableColumn tableColumn = getColumnModel().getColumn(columnIndex);
                    // Widths only grow. For example, a 130-pixel cell with a 1-pixel gap raises a
                    // 90-pixel column to 131, and narrower cells never shrink it again.
                    tableColumn.setPreferredWidth(Math.max(rendererWidth
                            + getIntercellSpacing().width, tableColumn.getPreferredWidth()));
                } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                    String error = "JPTVG ArrayIndexOutOfBoundsException: " + e;
                    AppUtils.logError();
                    String errorNulo = "JPTVG NullPointerException: " + e;
                    AppUtils.logError();
                }
                return componente;
            }
        };
        tabla.getTableHeader().setReorderingAllowed(false);
        tabla.setFont(new Font(AppStrings.FONT_FAMILY,Font.PLAIN,14));
        tabla.setRowHeight(18);
        // A sorter is still installed so that filtrar can set a row filter on it, but isSortable
        // returning false keeps header clicks from reordering the rows.
        tabla.setRowSorter(new TableRowSorter<TableModel>(modelo) {
            @Override
            public boolean isSortable(int column) {
                return false;
            }
        });
        tabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        campoBusqueda = new RestrictedTextField("", 20, 20, 15);
        campoBusqueda.setToolTipText("Filtra los registros de esta página; las fechas y la entidad seleccionada se aplican a todo el período.");
        campoBusqueda.setAllowedChars(new char[]{}, false);
        etiquetaTotal = new IconLabel("TOTAL : $0.00", "ventas_realizadas_25x25.png");
        etiquetaTotal.setHorizontalTextPosition(JLabel.RIGHT);
        etiquetaVentas = new IconLabel("# VENTAS : 0", "payment_25x25.png");
        etiquetaVentas.setHorizontalTextPosition(JLabel.RIGHT);
        etiquetaTotalNeto = new IconLabel("TOTAL NETO : $0.00", "total_ventas_25x25.png");
        etiquetaTotalNeto.setHorizontalTextPosition(JLabel.RIGHT);
        etiquetaPendiente = new IconLabel("PENDIENTE : $0.00", "loss_money_25x25.png");
        etiquetaPendiente.setHorizontalTextPosition(JLabel.RIGHT);
        etiquetaCanceladas = new IconLabel("VENTAS CANCELADAS : 0", "cancel_red_25x25.png");
        etiquetaCanceladas.setHorizontalTextPosition(JLabel.RIGHT);
        etiquetaCancelado = new IconLabel("CANCELADO : $0.00", "cancel_red_25x25.png");
        etiquetaCancelado.setHorizontalTextPosition(JLabel.RIGHT);
        etiquetaDesktop = new IconLabel("DESKTOP : $0.00", "payment_25x25.png");
        etiquetaDesktop.setHorizontalTextPosition(JLabel.RIGHT);
        etiquetaApp = new IconLabel("APP : $0.00", "app_25x25.png");
        etiquetaApp.setHorizontalTextPosition(JLabel.RIGHT);
        etiquetaTransferencia = new IconLabel("TRANSFERENCIA : $0.00", "payment_25x25.png");
        etiquetaTransferencia.setHorizontalTextPosition(JLabel.RIGHT);
        panelTotales = new JPanel(new GridLayout(3, 3));
        panelBusqueda = new JPanel();
        etiquetaBusqueda = new IconLabel(AppStrings.FILTER_LABEL + " : ", 20);
        etiquetaBusqueda.setDisplayedMnemonic(KeyEvent.VK_F);
        etiquetaBusqueda.setLabelFor(campoBusqueda);
        // This call must come after the labels, the search field and the model exist, because it
        // writes to all of them. It also overwrites the label texts set just above, so the zero
        // texts written there are the ones first shown.
        limpiarVista();
    
        panelBusqueda.add(etiquetaBusqueda);
        panelBusqueda.add(campoBusqueda);
        panelTotales.add(etiquetaTotal);
        panelTotales.add(etiquetaTotalNeto);
        panelTotales.add(etiquetaVentas);
        panelTotales.add(etiquetaPendiente);
        panelTotales.add(etiquetaCancelado);
        panelTotales.add(etiquetaCanceladas);
        panelTotales.add(etiquetaDesktop);
        panelTotales.add(etiquetaApp);
        panelTotales.add(etiquetaTransferencia);

        add(panelBusqueda, BorderLayout.NORTH);
        JScrollPane scrollTabla = new JScrollPane(tabla);
        // Une las filas ya cargadas con las de la siguiente página.
        paginador.bindScrollPane(scrollTabla, (a, b) -> { ArrayList<Sale> u = new ArrayList<>(a); u.addAll(b); return u; });
        add(scrollTabla);
        add(panelTotales, BorderLayout.SOUTH);

        campoBusqueda.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyChar() != KeyEvent.VK_ENTER) {
                    filtrar(campoBusqueda.getText());
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
                // The row count is that of the filtered view, so Enter only moves focus when at
                // least one row is visible, and row 0 is the first visible row.
                if (e.getKeyChar() == KeyEvent.VK_ENTER && tabla.getRowCount() > 0) {
                    tabla.requestFocus();
                    tabla.setRowSelectionInterval(0, 0);
                }
            }
        });

        StatusCellRenderer statusCellRenderer = new StatusCellRenderer();
        // Column 8 uses the status renderer, and columns 5 and 6 show currency. Column 7 shows
        // currency through a renderer given a yellow background.
        tabla.getColumnModel().getColumn(8).setCellRenderer(statusCellRenderer);
        tabla.getColumnModel().getColumn(6).setCellRenderer(FormattedNumberField.newCurrencyField());
        tabla.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newCurrencyField());
        FormattedNumberField renderer = FormattedNumberField.newCurrencyField();
        renderer.setBackground(Color.yellow);
        tabla.getColumnModel().getColumn(7).setCellRenderer(renderer);
        
        JPopupMenu popupMenu = new JPopupMenu();
        Font fuente = new Font(AppStrings.FONT_FAMILY,Font.BOLD,14);
        
        JMenuItem itemPagos = new JMenuItem("DETALLE DE PAGOS", AppUtils.loadIcon("detalle_pagos_25x25.png"));
        itemPagos.addActionListener(e -> {
            // getSelectedRow returns -1 when no row is selected, which leads to the warning
            // message instead of a new window.
            int fila = tabla.getSelectedRow();
            if (fila >= 0){
                JFrame frame = new JFrame("Detalle de pagos By DevEjemplo");
                frame.setSize(645, 320);
                frame.setLocationRelativeTo(null);
                // The id is read from column 0 of the selected view row and turned into a string
                // for PaymentsPanel.loadSaleDetails.
                String id = "" + obtenerIdSeleccionado(0);
                PaymentsPanel panelDetallesPagos = new PaymentsPanel();
                panelDetallesPagos.loadSaleDetails(id);
                frame.add(panelDetallesPagos);
                frame.setVisible(true);
                frame.setIconImage(AppUtils.loadIcon("info.png").getImage());
            }else{
                AppUtils.showMessage("DETALLE DE PAGOS", "VENTA NO SELECCIONADA", 3);
            }
        });
        itemPagos.setFont(fuente);
        
        JMenuItem itemDetalleVenta = new JMenuItem("DETALLE DE VENTA", AppUtils.loadIcon("a/detalle_productos_25x25.png"));
        itemDetalleVenta.addActionListener(e -> {
            int fila = tabla.getSelectedRow();
            if (fila >= 0) {
                VentaReportClient clientes = new VentaReportClient();
                // The sale is fetched by id through a new VentaReportClient each time this item is
                // chosen. It is then shown with this panel's employee and product list.
                DetalleVentaFrame.mostrar(clientes.findSale(obtenerIdSeleccionado(0)), contexto, productos);
            }else{
                AppUtils.showMessage("DETALLE DE VENTA", "VENTA NO SELECCIONADA", 3);
            }
        });
        itemDetalleVenta.setFont(fuente);
        popupMenu.add(itemPagos);
        popupMenu.add(itemDetalleVenta);
        // The popup opens on the platform's popup trigger and acts on whatever row is selected at
        // that moment.
        tabla.setComponentPopupMenu(popupMenu);
    }

    public final void filtrar(String busqueda) {
        // A null search text is treated as empty.
        String b = busqueda != null ? busqueda : "";
        // The installed sorter is reused so its non-sortable setting is kept. A new one is built
        // only when the table has none.
        TableRowSorter<TableModel> sorter = (TableRowSorter<TableModel>) tabla.getRowSorter();
        if (sorter == null) {
            sorter = new TableRowSorter<TableModel>(tabla.getModel()){
                @Override
                public boolean isSortable(int column) {
                    return false;
                }
            };
            tabla.setRowSorter(sorter);
        }
        // Empty text removes the filter. Otherwise Pattern.quote turns the text into a literal,
        // case-sensitive substring matched against the string form of every column.
        if (b.isEmpty()) {
            sorter.setRowFilter(null);
        } else {
            sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(b)));
        }
    }

    /**
     * Returns -1 when no row is selected, when the column is past the last one, when the value is
     * not a Number, or when reading it throws. Otherwise the Number is truncated with intValue.
     * tabla.getValueAt takes view indices, so the lookup follows the filtered row the user sees.
     */
    private int obtenerIdSeleccionado(int columna) {
        int fila = tabla.getSelectedRow();
        if (fila < 0 || fila >= tabla.getRowCount() || columna >= tabla.getColumnCount()) {
            return -1;
        }
        try {
            Object id = tabla.getValueAt(fila, columna);
            return id instanceof Number ? ((Number) id).intValue() : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Olvida el resumen y la paginación de una carga anterior. */
    public final void reiniciar() {
        // Unlike limpiarVista, this leaves the table rows, the search text and the labels as they
        // are.
        resumen = null;
        paginador.reset();
    }

    /**
     * Carga el reporte de ventas. Si se recibe un resumen, los totales se toman
     * de él; si no, se calculan sobre las filas cargadas.
     */
    public final void cargarReporte(ReportesCargaService carga, FiltroReporte fr, Date desde, Date hasta, ResumenVentas resumen) {
        // A given summary is shown at once, before any page arrives, and kept so that every later
        // page shows it as well. A null summary leaves the labels unchanged until a page computes
        // them.
        this.resumen = resumen;
        if (resumen != null) {
            mostrarResumen(resumen);
        }
        // actualizarVistaDatos is passed as the callback, so every list the paginator delivers
        // goes through it.
        paginador.configure(carga, ReportesSql.ReporteTipo.VENTAS, fr,
                MapeadorVentas::mapearVentas,
                this::actualizarVistaDatos);
    }

    /** Pinta las filas cargadas y los totales. */
    private void actualizarVistaDatos(ArrayList<Sale> lstVentas) {
        modelo.replaceRows(lstVentas);
        if (resumen != null) {
            mostrarResumen(resumen);
        } else {
            // Sin resumen: totales calculados sobre las filas cargadas.
            float total = modelo.totalSold();
            float aCobrar = modelo.totalPending();
            String totalFormateado = AppUtils.formatCurrency(total);
            String aCobrarFormateado = AppUtils.formatCurrency(aCobrar);
            etiquetaTotal.setText("TOTAL : " + totalFormateado);
            etiquetaPendiente.setText("POR COBRAR : " + aCobrarFormateado);
            // This is the model's count, meaning all loaded sales and not only those the search
            // filter leaves visible, so typing a filter never changes the totals.
            int numVentas = modelo.getRowCount();
            // For example, 1500.00 sold with 300.00 pending shows a net total of 1200.00.
            float totalNeto = total - aCobrar;
            String numVentasFormateado = AppUtils.formatNumber((float) numVentas);
            String totalNetoFormateado = AppUtils.formatCurrency(totalNeto);
            etiquetaVentas.setText("# VENTAS : " + numVentasFormateado);
            etiquetaTotalNeto.setText("TOTAL NETO : " + totalNetoFormateado);
            etiquetaCanceladas.setText("# CANCELADAS : " + AppUtils.formatNumber((float) modelo.cancelledCount()));
            etiquetaCancelado.setText("CANCELADO : " + AppUtils.formatCurrency(modelo.cancelledTotal()));
            etiquetaDesktop.setText("DESKTOP : " + AppUtils.formatCurrency(modelo.totalWithoutApp()) + " (" + AppUtils.formatNumber((float) modelo.countWithoutApp()) + ")");
            etiquetaApp.setText("APP : " + AppUtils.formatCurrency(modelo.totalApp()) + " (" + AppUtils.formatNumber((float) modelo.countApp()) + ")");
            etiquetaTransferencia.setText("TRANSFERENCIA : " + AppUtils.formatCurrency(modelo.totalTransfers()));
        }
    }

    /**
     * Proveedor de los datos de la primera página cargada.
     *
     * @return Supplier que entrega los datos de la primera página.
     */
    public final Supplier<ReportesPaginador.Datos<ArrayList<Sale>>> obtenerProveedorDatos() {
        return paginador.firstPageSupplier();
    }

    /**
     * Pinta los datos suministrados previamente por
     * {@link #obtenerProveedorDatos}.
     *
     * @param datos Datos entregados por el supplier.
     */
    public final void mostrarDatos(ReportesPaginador.Datos<ArrayList<Sale>> datos) {
        paginador.showFirstPage(datos);
    }

    /**
     * Writes the same label wording as the computed branch of actualizarVistaDatos, but takes
     * every figure from the summary. The net total is again the total minus the pending amount.
     */
    private void mostrarResumen(ResumenVentas r) {
        float total = r.getTotalVentas();
        float aCobrar = r.getTotalPendiente();
        float totalNeto = total - aCobrar;
        int numVentas = r.getNumVentas();
        etiquetaTotal.setText("TOTAL : " + AppUtils.formatCurrency(total));
        etiquetaPendiente.setText("POR COBRAR : " + AppUtils.formatCurrency(aCobrar));
        etiquetaVentas.setText("# VENTAS : " + AppUtils.formatNumber((float) numVentas));
        etiquetaTotalNeto.setText("TOTAL NETO : " + AppUtils.formatCurrency(totalNeto));
        etiquetaCanceladas.setText("# CANCELADAS : " + AppUtils.formatNumber((float) r.getNumCanceladas()));
        etiquetaCancelado.setText("CANCELADO : " + AppUtils.formatCurrency(r.getTotalCanceladas()));
        etiquetaDesktop.setText("DESKTOP : " + AppUtils.formatCurrency(r.getTotalDesktop()) + " (" + AppUtils.formatNumber((float) r.getNumDesktop()) + ")");
        etiquetaApp.setText("APP : " + AppUtils.formatCurrency(r.getTotalApp()) + " (" + AppUtils.formatNumber((float) r.getNumApp()) + ")");
        etiquetaTransferencia.setText("TRANSFERENCIA : " + AppUtils.formatCurrency(r.getTotalTransferencia()));
    }

    /**
     * Resets the summary and the paging, and cancels estadoPaginador. It empties the search field
     * and removes the filter so the two match, then clears the rows and writes zero texts in the
     * same wording the loaders use.
     */
    public final void limpiarVista() {
        resumen = null;
        paginador.reset();
        estadoPaginador.cancel();
        campoBusqueda.setText("");
        filtrar("");
        modelo.clear();
        etiquetaVentas.setText("# VENTAS : 0");
        etiquetaTotal.setText("TOTAL : $0.00");
        etiquetaTotalNeto.setText("TOTAL NETO : $0.00");
        etiquetaPendiente.setText("POR COBRAR : $0.00");
        etiquetaCanceladas.setText("# CANCELADAS : 0");
        etiquetaCancelado.setText("CANCELADO : $0.00");
        etiquetaDesktop.setText("DESKTOP : $0.00 (0)");
        etiquetaApp.setText("APP : $0.00 (0)");
        etiquetaTransferencia.setText("TRANSFERENCIA : $0.00");
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Selecting the whole search text lets the next typed characters replace the old filter in
        // one step.
        campoBusqueda.selectAll();
    }

    @Override
    public void focusLost(FocusEvent e) {
    }
}
