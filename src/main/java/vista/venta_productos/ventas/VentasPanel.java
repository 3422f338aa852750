package vista.venta_productos.ventas;

import api.AppStrings;
import api.AppUtils;

import api.eservices.ServicesClient;

import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.audit.HistorialEServicios;
import modelo.cliente.Employee;

import org.json.JSONObject;

public final class VentasPanel extends JPanel implements ActionListener {

    private final Employee sesion;
    private JTable tabla;
    private VentasTableModel modeloTabla;
    private RestrictedTextField campoBusqueda;
    private IconLabel etiquetaBusqueda;
    private IconLabel etiquetaTotal;
    private IconLabel etiquetaComentario;
    private IconButton botonSaldo, botonHoy, botonAyer, botonTodo, botonLimpiar;
    /**
     * Date range passed to findBetween by cargarVentas. Both start null and are set together by
     * the date buttons; LIMPIAR leaves them unchanged.
     */
    private Date fechaDesde, fechaHasta;

    public VentasPanel(final Employee sesion) {
        super(new BorderLayout());
        this.sesion = sesion;
        // -----------------------------------------------------------------
        // INICIALIZAR MODELO
        // -----------------------------------------------------------------
        modeloTabla = new VentasTableModel(new ArrayList<>());
        tabla = new AutoFitTable(this, modeloTabla);
        // Column order stays fixed, so view column indexes match the model indexes used by the row
        // filters in filtrar.
        tabla.getTableHeader().setReorderingAllowed(false);
        tabla.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        tabla.setRowHeight(18);
        // No automatic sorter is created, because filtrar builds and installs a new TableRowSorter
        // each time the filter changes.
        tabla.setAutoCreateRowSorter(false);
        tabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // -----------------------------------------------------------------
        // INICIALIZAR CAMPOS DE BUSQUEDA
        // -----------------------------------------------------------------
        etiquetaBusqueda = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        etiquetaBusqueda.setDisplayedMnemonic(KeyEvent.VK_B);
        campoBusqueda = new RestrictedTextField("", 15, 15, 15);
        etiquetaBusqueda.setLabelFor(campoBusqueda);
        campoBusqueda.setAllowedChars(new char[]{'#', ' ', '.'}, false);
        etiquetaTotal = new IconLabel("EXITOSAS : $0.00", "compras_realizadas2_25x25.png");
        etiquetaTotal.setHorizontalTextPosition(SwingConstants.RIGHT);
        etiquetaComentario = new IconLabel("", "comentario_25x25.png");
        etiquetaComentario.setHorizontalTextPosition(SwingConstants.RIGHT);
        botonSaldo = new IconButton("SALDO", "/i/precio_25x25.png", KeyEvent.VK_S, 12);
        botonTodo = new IconButton(AppStrings.ALL_LABEL, "/i/search_25x25.png", KeyEvent.VK_T, 12);
        botonHoy = new IconButton("HOY", "/i/search_25x25.png", KeyEvent.VK_H, 12);
        botonAyer = new IconButton("AYER", "/i/search_25x25.png", KeyEvent.VK_A, 12);
        botonLimpiar = new IconButton(AppStrings.CLEAR_LABEL, "/i/clear_25x25.png", 12);
        AppUtils.asignarTooltip(botonHoy, "Ver movimientos del día");
        AppUtils.asignarTooltip(botonAyer, "Ver movimientos de ayer");
        AppUtils.asignarTooltip(botonTodo, "Ver todo el historial");
        // -----------------------------------------------------------------
        // CREANDO PANEL DE BUSQUEDA
        // -----------------------------------------------------------------
        final JPanel pnlSearch = new JPanel(new BorderLayout());
        JPanel pnlSearch1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pnlSearch1.add(etiquetaBusqueda);
        pnlSearch1.add(campoBusqueda);
        pnlSearch1.add(botonSaldo);
        JPanel pnlSearch2 = new JPanel(new FlowLayout(FlowLayout.CENTER));
        pnlSearch2.add(botonHoy);
        pnlSearch2.add(botonAyer);
        pnlSearch2.add(botonTodo);
        pnlSearch2.add(botonLimpiar);
        pnlSearch.add(pnlSearch1, BorderLayout.NORTH);
        pnlSearch.add(pnlSearch2, BorderLayout.SOUTH);
        // TOTAL
        final JPanel pnlTotal = new JPanel(new GridLayout(2, 1));
        pnlTotal.add(etiquetaTotal);
        pnlTotal.add(etiquetaComentario);
//se  AGRIGA PANEL DE BUSQUEDA
        add(pnlSearch, BorderLayout.NORTH);
        add(new JScrollPane(tabla), BorderLayout.CENTER);
        add(pnlTotal, BorderLayout.SOUTH);
        // -----------------------------------------------------------------
        // CONFIGURACION DE RENDERIZADO DE COLUMNA ESTADO
        // -----------------------------------------------------------------
        final EstadoCellRenderer estadoRenderer = new EstadoCellRenderer();
        // The colored status renderer goes on the column at VentasTableModel.contador, which
        // starts at 0, the ID column.
        tabla.getColumnModel().getColumn(VentasTableModel.contador).setCellRenderer(estadoRenderer);
        // -----------------------------------------------------------------
        // CONFIGURACION DE KEYLISTENER PARA EL TEXTFIELD DE BUSQUEDA
        // -----------------------------------------------------------------
        final VentasPanel view = this;
        campoBusqueda.addKeyListener(new KeyAdapter() {

            @Override
            public final void keyTyped(final KeyEvent event) {
                final char key = event.getKeyChar();
                // Enter moves focus to the table and selects its first visible row. getRowCount
                // counts only the rows left after filtering, so nothing happens when the filter
                // hides all of them.
                if ((key == (char) KeyEvent.VK_ENTER)) {
                    if (view.tabla.getRowCount() > 0) {
                        view.tabla.requestFocus();
                        view.tabla.setRowSelectionInterval(0, 0);
                    }
                }
            }

            @Override
            public final void keyReleased(final KeyEvent e) {
                // Every other released key, including arrows and modifiers, re-runs the filter
                // with the field's current text.
                if (e.getKeyChar() != '\n') {
                    view.filtrar(view.campoBusqueda.getText());
                }
            }

        });
        // -----------------------------------------------------------------
        // CONFIGURACION DE LISTENER PARA CUANDO SE SELECCIONA UN REGISTRO EN LA TABLA
        // -----------------------------------------------------------------
        view.tabla.getSelectionModel().addListSelectionListener(event -> {
            view.alCambiarSeleccion(event);
        });
        // -----------------------------------------------------------------
        // AGREGAR LISTENERS A LOS BOTONES
        // -----------------------------------------------------------------
        botonSaldo.addActionListener(this);
        botonHoy.addActionListener(this);
        botonAyer.addActionListener(this);
        botonTodo.addActionListener(this);
        botonLimpiar.addActionListener(this);
    }

    /**
     * Order matters: the rows are replaced first, then the current search text is reapplied to the
     * new rows, then the total is recomputed with no date suffix.
     */
    private void cargarVentas() {
        final List<HistorialEServicios> ventas = new HistorialEServicios().findBetween(fechaDesde, fechaHasta);
        modeloTabla.reemplazarFilas(ventas);
        filtrar(campoBusqueda.getText());
        actualizarTotal("");
    }

    private void alCambiarSeleccion(final ListSelectionEvent event) {
        // Skips intermediate events while the selection is still changing. When the selection
        // becomes empty, for example after a reload, the labels keep their previous text.
        if (!event.getValueIsAdjusting()) {
            final boolean seSeleccionoProducto = !tabla.getSelectionModel().isSelectionEmpty();
            if (seSeleccionoProducto) {
                final int selectedRow = tabla.getSelectedRow();
                // The view index is converted to a model index because the sorter may hide rows.
                // getItemOrNull gives null for an out-of-range index instead of throwing.
                final HistorialEServicios seleccionado = selectedRow >= 0 ? modeloTabla.getItemOrNull(tabla.convertRowIndexToModel(selectedRow)) : null; //obtenemos el objeto seleccionado
                if (seleccionado != null) {
                    actualizarTotal(AppUtils.formatearFecha(seleccionado.getFecha()));
                    final String comentario = seleccionado.getComentario();
                    etiquetaComentario.setText(comentario != null ? comentario.toUpperCase() : "");
                }
            }
        }
    }

    private void filtrar(final String texto) {
        // A fresh sorter replaces the previous one on every call, so any column sort the user
        // chose is reset.
        final TableRowSorter<TableModel> sorter = new TableRowSorter<>(tabla.getModel());

        // Null or blank text removes the filter and shows every row.
        if ((texto == null) || texto.trim().isEmpty()) {
            sorter.setRowFilter(null);
        } else {
            final List<RowFilter<Object, Object>> filtros = new ArrayList<>();
            for (int i = 0; i < tabla.getColumnCount(); i++) {
                // The text is matched literally, case-insensitive because of "(?i)". A row is
                // kept if any column matches.
                filtros.add(RowFilter.regexFilter("(?i)" + Pattern.quote(texto), i));
            }
            // For example, typing 55 keeps every row in which any column contains 55.
            sorter.setRowFilter(RowFilter.orFilter(filtros));
        }

        tabla.setRowSorter(sorter);
        // The total does not depend on the filter: it is summed over all model rows, so hidden
        // rows still count.
        actualizarTotal("");
    }

    private void actualizarTotal(final String texto) {
        // The label reads RECARGAS, then the amount, then the given text after a bar. The text is
        // empty after reloads and filtering, and after a selection it is the selected record's
        // formatted date.
        etiquetaTotal.setText("RECARGAS : " + AppUtils.formatearMoneda(modeloTabla.calcularTotalCobrado()) + " | " + texto);
    }

    @Override
    public final void actionPerformed(final ActionEvent event) {
        if (event.getSource() == botonSaldo) {
            AppUtils.deshabilitarTemporalmente(botonSaldo, 5);
            final Properties properties = AppUtils.cargarPropiedades();
            // Credentials come from the stored properties under keys T and K. A missing key yields
            // an empty string, which stops here with an error message.
            final String apiToken = properties.getProperty("T", "");
            final String secretKey = properties.getProperty("K", "");
            if (apiToken.isEmpty() || secretKey.isEmpty()) {
                AppUtils.mostrarError(AppStrings.ERROR_LABEL, AppStrings.INVALID_CREDENTIALS_MESSAGE, 5);
            } else {
                final JSONObject respuesta = ServicesClient.getBalance(apiToken, secretKey);
                // Success needs a response whose error flag is explicitly false; a missing error
                // key counts as failure because optBoolean defaults to true here.
                if ((respuesta != null) && !respuesta.optBoolean("error", true)) { //si lo obtubio sin error
                    final JSONObject datos = respuesta.optJSONObject("data");
                    if (datos != null) {
                        // Missing balance fields read as 0. Both values are shown, then stored
                        // under STA and SPS.
                        final float saldoRecargas = datos.optFloat("saldo_tiempoaire", 0.0F);
                        final float saldoServicios = datos.optFloat("saldo_pagoservicios", 0.0F);
                        AppUtils.mostrarMensaje("E-SERVICIOS", "SALDO RECARGAS " + AppUtils.formatearMoneda(saldoRecargas) + "| PINES Y SERVICIOS " + AppUtils.formatearMoneda(saldoServicios), 5);
                        AppUtils.guardarPropiedad("STA", String.valueOf(saldoRecargas));
                        AppUtils.guardarPropiedad("SPS", String.valueOf(saldoServicios));
                    } else {
                        AppUtils.mostrarError(AppStrings.ERROR_LABEL, AppStrings.VERIFY_MESSAGE, 5);
                    }
                } else {
                    // A null response is reported as a connection failure; otherwise the server's
                    // message is shown, or VERIFY_MESSAGE if it has none.
                    final String mensaje = respuesta != null
                            ? respuesta.optString("message", AppStrings.VERIFY_MESSAGE)
                            : "No se pudo conectar con el servidor de servicios";
                    AppUtils.mostrarError(AppStrings.ERROR_LABEL, mensaje, 5);
                }
                // Focus returns to the search field after the current event finishes. This does
                // not happen when the credentials were missing.
                SwingUtilities.invokeLater(() -> campoBusqueda.requestFocusInWindow());
            }
        } else if (event.getSource() == botonHoy) {
            AppUtils.deshabilitarTemporalmente(botonHoy, 3);
            // Both bounds refer to the same Date object for the current moment; findBetween
            // decides how that range is matched.
            fechaDesde = new Date();
            fechaHasta = fechaDesde;
            cargarVentas();
            SwingUtilities.invokeLater(() -> campoBusqueda.requestFocusInWindow());
        } else if (event.getSource() == botonAyer) {
            AppUtils.deshabilitarTemporalmente(botonAyer, 3);
            // Same as HOY, but for the moment one day earlier.
            fechaDesde = AppUtils.sumarDias(new Date(), -1);
            fechaHasta = fechaDesde;
            cargarVentas();
            SwingUtilities.invokeLater(() -> campoBusqueda.requestFocusInWindow());
        } else if (event.getSource() == botonTodo) {
            AppUtils.deshabilitarTemporalmente(botonTodo, 3);
            // Null bounds are passed to findBetween for the full history, as the tooltip for this
            // button describes.
            fechaDesde = null;
            fechaHasta = null;
            cargarVentas();
            SwingUtilities.invokeLater(() -> campoBusqueda.requestFocusInWindow());
        } else if (event.getSource() == botonLimpiar) {
            // Limpiar búsqueda y tabla de ventas
            campoBusqueda.setText("");
            // Empties the model; filtrar then clears the filter and recomputes the total, which
            // sums to zero.
            modeloTabla.limpiar();
            filtrar("");
            SwingUtilities.invokeLater(() -> campoBusqueda.requestFocusInWindow());
        }
    }
}
