/*
 * Shows a cash-movement report: a search field filters a sortable table, a label shows the
 * quantity total, and a read-only area shows the selected row's comment. cargar cancels any
 * pending load and configures the paginator with the service, filter and reemplazarFilas as the
 * row sink, returning a Supplier for the first history page. mostrarHistorial takes that page,
 * sums the summary into per-movement, per-description and overall totals, then shows the first
 * page. Those totals feed the getters and the total label, and limpiar resets them along with the
 * table.
 */
package vista.reportes.movimientos;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;
import telrotia.TitledEtchedBorder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.reportes.FiltroReporte;
import modelo.reportes.HistorialReporte;
import modelo.reportes.ReporteTabla;
import modelo.reportes.ReportesCargaService;
import modelo.reportes.ReportesSql;

import vista.reportes.carga.LatestRequestLoader;
import vista.reportes.carga.ReportesPaginador;

// Panel de movimientos de caja: filtro de búsqueda, tabla, total y comentario de la fila seleccionada.
public final class MovimientosPanel extends JPanel {

    private MovimientosModel modelo;
    private MovimientosTable tabla;

    private JPanel panelFiltro;
    private JPanel panelTotales;
    private IconLabel etiquetaFiltro;
    private IconLabel etiquetaTotal;
    private IconLabel etiquetaComentario;
    private RestrictedTextField campoBusqueda;
    private JTextArea areaComentario;
    /**
     * Merges pages with the lambda bound in the constructor and delivers rows to reemplazarFilas
     * once cargar has configured it.
     */
    private final ReportesPaginador<ArrayList<String[]>> paginador = new ReportesPaginador<>();
    private final LatestRequestLoader cargador = new LatestRequestLoader();
    /**
     * Keyed by the exact MOVIMIENTO text; stays an empty map until mostrarHistorial runs, so every
     * getter returns 0 before a load.
     */
    private Map<String, Float> totalesMovimiento = Map.of();
    private Map<String, Float> totalesDescripcion = Map.of();
    /**
     * Sum of quantity over the whole summary, not just the rows loaded so far.
     */
    private float totalGeneral;
    /**
     * True after mostrarHistorial and false after limpiar; it decides whether the label shows
     * totalGeneral or a sum of the visible rows.
     */
    private boolean cargado;

    public MovimientosPanel() {
        super(new BorderLayout());
        super.setBorder(new TitledEtchedBorder("LISTA DE MOVIMIENTOS: "));

        ArrayList<String[]> movimientoFilas = new ArrayList<>();
        modelo = new MovimientosModel(movimientoFilas);
        tabla = new MovimientosTable(this, modelo);
        // This sorter is replaced by a new one each time filtrar runs.
        tabla.setAutoCreateRowSorter(true);
        tabla.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        tabla.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        tabla.setRowHeight(18);

        // --- Listener para actualizar el comentario según la fila seleccionada ---
        tabla.getSelectionModel().addListSelectionListener(evt -> {
            // Skips intermediate events while a selection is still being dragged, so the area
            // updates once.
            if (evt.getValueIsAdjusting()) return;
            int vista = tabla.getSelectedRow();
            if (vista < 0) { areaComentario.setText("-"); return; }
            // Sorting and filtering reorder rows, so the view index is mapped to the model before
            // reading column 9.
            int modelRow = tabla.convertRowIndexToModel(vista);
            Object col9 = tabla.getModel().getValueAt(modelRow, 9); // columna 9 = COMENTARIO (en modelo)
            String comentario = col9 == null ? "" : col9.toString().trim();
            areaComentario.setText(comentario.isEmpty() ? "-" : comentario);
            // Scroll al inicio por si el texto es largo
            areaComentario.setCaretPosition(0);
        });

        // --- Crear panel con filtro ---
        panelFiltro = new JPanel();
        etiquetaFiltro = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        etiquetaFiltro.setDisplayedMnemonic(KeyEvent.VK_B); // B = búsqueda
        campoBusqueda = new RestrictedTextField("", 30, 60, 15);
        campoBusqueda.setToolTipText("Filtra los registros cargados; las fechas se aplican a todo el período.");
        etiquetaFiltro.setLabelFor(campoBusqueda);

        this.etiquetaTotal = new IconLabel("CANTIDAD TOTAL : " + "$0.00", 16);
        etiquetaComentario = new IconLabel("COMENTARIO:", 14);
        areaComentario = new JTextArea(3, 20);
        areaComentario.setEditable(false);
        areaComentario.setLineWrap(true);
        areaComentario.setWrapStyleWord(true);
        areaComentario.setText("-");

        this.campoBusqueda.setAllowedChars(new char[]{'#', ' ', '.', '@', '-', '/', '&'}, false);

        this.panelFiltro.add(etiquetaFiltro);
        this.panelFiltro.add(this.campoBusqueda);
        this.add(this.panelFiltro, BorderLayout.NORTH);

        var scrollTabla = new JScrollPane(tabla);
        // Builds a new list so neither page list is changed; 50 current rows plus 50 next rows
        // give a 100-row list.
        paginador.bindScrollPane(scrollTabla, (actual, siguiente) -> {
            var combinadas = new ArrayList<String[]>(actual);
            combinadas.addAll(siguiente);
            return combinadas;
        });

        this.add(scrollTabla, BorderLayout.CENTER);

        // --- Crear panel con total y el área de comentario en layout vertical ---
        this.panelTotales = new JPanel(new BorderLayout(0, 4));
        panelTotales.add(etiquetaTotal, BorderLayout.NORTH);

        JPanel comentarioPanel = new JPanel(new BorderLayout(0, 2));
        JScrollPane comentarioScroll = new JScrollPane(areaComentario);
        comentarioScroll.setPreferredSize(new Dimension(100, 70)); // ancho libre por el Border/Center, alto controlado
        comentarioPanel.add(comentarioScroll, BorderLayout.CENTER);

        panelTotales.add(comentarioPanel, BorderLayout.CENTER);
        this.add(this.panelTotales, BorderLayout.SOUTH);

        // --- Filtra la tabla al escribir; Enter pasa el foco a la primera fila ---
        this.campoBusqueda.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(KeyEvent evt) {
                // evita que se active al presionar enter
                int c = evt.getKeyChar(); // obtener el caracter escrito
                // Enter is handled in keyTyped; every other key release, arrows included,
                // refilters the table.
                if (c == '\n') {
                    return;
                }
                filtrar(campoBusqueda.getText());
            }

            @Override
            public final void keyTyped(KeyEvent evt) {
                int c = evt.getKeyChar();
                if (c == '\n') {
                    // Only when rows remain visible; row 0 is the first row in the filtered,
                    // sorted view.
                    if (tabla.getRowCount() > 0) {
                        tabla.requestFocus();
                        tabla.setRowSelectionInterval(0, 0);
                    }
                    return;
                }
            }
        });

        // formato moneda para las columnas saldo inicial, cantidad y saldo final
        var fmtCurrency = FormattedNumberField.newCurrencyField();
        // One shared currency renderer for the three Float columns.
        tabla.getColumnModel().getColumn(4).setCellRenderer(fmtCurrency); // saldo inicial
        tabla.getColumnModel().getColumn(7).setCellRenderer(fmtCurrency); // cantidad
        tabla.getColumnModel().getColumn(8).setCellRenderer(fmtCurrency); // saldo final

        // Ajuste inicial de anchos (en px).
        tabla.getColumnModel().getColumn(0).setPreferredWidth(50);  // id
        tabla.getColumnModel().getColumn(1).setPreferredWidth(90);  // CAJA
        tabla.getColumnModel().getColumn(2).setPreferredWidth(110);  // USUARIO
        tabla.getColumnModel().getColumn(3).setPreferredWidth(135);  // FECHA
        tabla.getColumnModel().getColumn(4).setPreferredWidth(105);  // SALDO INICIAL
        tabla.getColumnModel().getColumn(5).setPreferredWidth(130);  // MOVIMIENTO
        tabla.getColumnModel().getColumn(6).setPreferredWidth(170);  // DESCRIPCION
        tabla.getColumnModel().getColumn(7).setPreferredWidth(95);  // CANTIDAD
        tabla.getColumnModel().getColumn(8).setPreferredWidth(105);  // SALDO FINAL
        tabla.getColumnModel().getColumn(9).setPreferredWidth(150);  // COMENTARIO
        tabla.getColumnModel().getColumn(9).setMaxWidth(190);        // limita el ancho del comentario
        tabla.getColumnModel().getColumn(10).setPreferredWidth(95);  // TICKET
    }

    /**
     * Each call builds a new sorter, so any column sort the user chose is dropped. The text is
     * matched literally over every column, and empty text keeps every row. The total is
     * then recomputed for the rows left visible.
     */
    public final void filtrar(String texto) {
        var filtro = new TableRowSorter<TableModel>(tabla.getModel());
        filtro.setRowFilter(RowFilter.regexFilter(Pattern.quote(texto)));
        tabla.setRowSorter(filtro);
        // When data is loaded and the filter is empty, the label shows the whole-period total
        // instead of the visible-row sum.
        actualizarTotal();
    }

    private void actualizarTotal() {
        // Treats a missing field as an empty filter.
        var filtro = campoBusqueda != null ? campoBusqueda.getText() : "";
        // For example, with a summary totalling 500 but only 200 worth of rows loaded, an empty
        // filter shows 500.
        if (cargado && (filtro == null || filtro.isEmpty())) {
            etiquetaTotal.setText("CANTIDAD TOTAL : " + AppUtils.formatCurrency(totalGeneral));
            return;
        }
        float total = 0.0f;
        // Counts and reads view rows, so only rows passing the filter are summed; column 7 comes
        // back as a Float whose text is parsed again.
        int registros = tabla.getRowCount();
        for (int fila = 0; fila < registros; fila++) {
            String valorCelda = tabla.getValueAt(fila, 7).toString(); // cantidad en la columna 7
            total += Float.parseFloat(valorCelda);
        }
        this.etiquetaTotal.setText("CANTIDAD TOTAL : " + AppUtils.formatCurrency(total));
    }

    final void limpiar() {
        // Resets totals and flags first, cancels any pending load, then clears the filter before
        // emptying the model.
        cargado = false;
        totalGeneral = 0.0f;
        totalesMovimiento = Map.of();
        totalesDescripcion = Map.of();
        paginador.reset();
        cargador.cancel();
        campoBusqueda.setText("");
        filtrar("");
        modelo.limpiar();
        this.etiquetaTotal.setText("CANTIDAD TOTAL : " + AppUtils.formatCurrency(0f));
        areaComentario.setText("-");
    }

    /**
     * Cancelling first keeps an earlier request from filling the table after the new filter is
     * set.
     */
    public final Supplier cargar(ReportesCargaService servicio, FiltroReporte filtro) {
        cargador.cancel();
        paginador.configure(
                servicio,
                ReportesSql.ReporteTipo.MOVIMIENTOS,
                filtro,
                ReporteTabla::legacy,
                this::reemplazarFilas
        );
        // Calling the Supplier fetches the first history page, which is the type mostrarHistorial
        // takes.
        return () -> HistorialReporte.primera(servicio, ReportesSql.ReporteTipo.MOVIMIENTOS, filtro);
    }

    public final void mostrarHistorial(HistorialReporte reporte) {
        // Totals come from the summary, not the table rows; for example (VENTA DE CONTADO, 100),
        // (VENTA DE CONTADO, 50), (DEVOLUCION, 20) give 150 and 20 per movement and 170 overall.
        var resumen = reporte.resumen();
        var totalesPorMovimiento = new HashMap<String, Float>();
        var totalesPorDescripcion = new HashMap<String, Float>();
        var total = 0.0f;
        for (var fila : resumen.filas()) {
            // A non-numeric quantity throws NumberFormatException and leaves the previous totals
            // in place.
            var cantidad = Float.parseFloat(resumen.valor(fila, "cantidad"));
            total += cantidad;
            totalesPorMovimiento.merge(resumen.valor(fila, "movimiento"), cantidad, Float::sum);
            totalesPorDescripcion.merge(resumen.valor(fila, "descripcion"), cantidad, Float::sum);
        }
        // Replaces the previous load's totals only after every summary row is summed.
        totalesMovimiento = totalesPorMovimiento;
        totalesDescripcion = totalesPorDescripcion;
        totalGeneral = total;
        // Set before the first page is shown, so actualizarTotal uses totalGeneral from this
        // point.
        cargado = true;
        paginador.showFirstPage(new ReportesPaginador.Datos(
                reporte.pagina(),
                reporte.pagina().datos().legacy()
        ));
    }

    public final void reemplazarFilas(ArrayList<String[]> nuevasFilas) {
        modelo.reemplazarFilas(nuevasFilas);
        // Refreshes the label because the set of rows changed.
        actualizarTotal();
    }

    /**
     * Each key must match the MOVIMIENTO text exactly, accents included; a missing key yields 0.
     */
    public final float ventaContado() {
        return totalesMovimiento.getOrDefault("VENTA DE CONTADO", 0f);
    }

    public final float ventaCredito() {
        return totalesMovimiento.getOrDefault("VENTA A CRÉDITO", 0f);
    }

    public final float ventaCancelada() {
        return totalesMovimiento.getOrDefault("VENTA CANCELADA", 0f);
    }

    public final float devolucion() {
        return totalesMovimiento.getOrDefault("DEVOLUCION", 0f);
    }

    public final float entradaEfectivo() {
        return totalesMovimiento.getOrDefault("ENTRADA DE EFECTIVO", 0f);
    }   
    
    public final float creditoPagado() {
        return totalesMovimiento.getOrDefault("CRÉDITO PAGADO", 0f);
    }
    
    public final float creditoCobrado() {
        return totalesMovimiento.getOrDefault("CRÉDITO COBRADO", 0f);
    }  

    public final float salidaEfectivo() {
        return totalesMovimiento.getOrDefault("SALIDA DE EFECTIVO", 0f);
    }

    public final float tarjetaDebito() {
        return totalesMovimiento.getOrDefault("TARJETA DE DÉBITO", 0f);
    }

    public final float tarjetaCredito() {
        return totalesMovimiento.getOrDefault("TARJETA DE CRÉDITO", 0f);
    }

    /**
     * For example, 300 under one name and 200 under the other give 500.
     */
    public final float transferencia() {
        // Suma ambas variantes del movimiento
        return totalesMovimiento.getOrDefault("TRANSFERENCIA", 0f)
                + totalesMovimiento.getOrDefault("TRANSFERENCIA ELECTRÓNICA", 0f);
    }

    public final float compraContado() {
        return totalesMovimiento.getOrDefault("COMPRA DE CONTADO", 0f);
    }

    public final float compraCredito() {
        return totalesMovimiento.getOrDefault("COMPRA A CRÉDITO", 0f);
    }

    public final float compraCancelada() {
        return totalesMovimiento.getOrDefault("COMPRA CANCELADA", 0f);
    }

    final float ventaAnticipo() {
        return totalesMovimiento.getOrDefault("VENTA CON ANTICIPO", 0f);
    }

    /**
     * Reads the per-description totals rather than the per-movement ones.
     */
    final float saldoFavor() {
        return totalesDescripcion.getOrDefault("SALDO A FAVOR", 0f);
    }

    final float saldoContra() {
        return totalesDescripcion.getOrDefault("SALDO EN CONTRA", 0f);

    }
}
