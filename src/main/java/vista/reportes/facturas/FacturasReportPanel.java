/*
 * Lists issued invoices in a paged table and offers viewing, exporting and SAT cancellation of the
 * selected one, plus a global-invoice dialog. cargar builds a filter, configures the paginator
 * with mostrarTabla as its display callback and hands the first-page request to the async loader,
 * which runs it on the common pool and returns results on the event thread. mostrarTabla rebuilds
 * the table model and facturas in the same order, so each button maps the selected row straight to
 * an Invoice. Cancellation disables its button and runs CancelacionWorker, which re-enables it and
 * reloads the panel.
 */
package vista.reportes.facturas;

import api.AppUtils;

import telrotia.IconButton;
import telrotia.OptionDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import modelo.impuesto.Invoice;
import modelo.reportes.FabricaReportes;
import modelo.reportes.FiltroReporte;
import modelo.reportes.ReporteTabla;
import modelo.reportes.ReportesAsyncLoader;
import modelo.reportes.ReportesCargaService;
import modelo.reportes.ReportesSql;

import vista.reportes.carga.ReportesPaginador;

public final class FacturasReportPanel extends JPanel {
    private final ReportesPaginador<ReporteTabla> paginador = new ReportesPaginador<>();
    /**
     * Set by cargar and never cleared in this class, so the hierarchy listener starts an automatic
     * load only the first time the panel is shown.
     */
    private boolean cargando;
    private JTable tabla;
    private DefaultTableModel tableModel;
    private IconButton botonVerXml, botonExportarXml;
    /**
     * Package-private so CancelacionWorker can re-enable it when a cancellation attempt ends.
     */
    IconButton botonCancelar;
    private IconButton botonFacturaGlobal;  
    /**
     * Parallel to the table rows: index i holds the invoice shown in row i. The table has no row
     * sorter, so a selected view row is also an index here.
     */
    private List<Invoice> facturas = new ArrayList<>();
    /**
     * Loads run on the common pool and their results come back through invokeLater; a failure
     * becomes a warning carrying the exception message.
     */
    private final ReportesAsyncLoader cargador =
            new ReportesAsyncLoader(
                    ForkJoinPool.commonPool(),
                    SwingUtilities::invokeLater,
                    e -> AppUtils.mostrarAdvertencia(
                            "FACTURAS",
                            "No se pudieron consultar: " + e.getMessage(),
                            5));

    public FacturasReportPanel() {
        super(new BorderLayout(5, 5));
        String[] columnas = {"ID", "Folio", "Fecha Emisión", "Receptor / Razón Social", "Subtotal", "Total", "Estado", "UUID"};
        tableModel = new DefaultTableModel(columnas, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        tabla = new JTable(tableModel);
        tabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabla.setRowHeight(22);
        
        JScrollPane scroll = new JScrollPane(tabla);
        // Merges a page with the next by concatenating their rows under the first page's columns,
        // e.g. 50 rows followed by 50 more give one 100-row table.
        paginador.bindScrollPane(scroll, (pagina, siguiente) -> {
            List filas = new ArrayList<>(pagina.filas());
            filas.addAll(siguiente.filas());
            return new ReporteTabla(pagina.columnas(), filas);
        });
        add(scroll, BorderLayout.CENTER);
        JPanel panelBotones = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 5));
        botonVerXml = new IconButton("Ver XML", "/i/detail_product_50x50.png", 12);
        botonExportarXml = new IconButton("Exportar XML", "/i/save-icon_50x50.png", 12);
        botonCancelar = new IconButton("Cancelar ante SAT", "/i/cancel_red_50x50.png", 12);
        botonFacturaGlobal = new IconButton("Factura Global", "/i/receipt_50x50.png", 12);
   
        panelBotones.add(botonFacturaGlobal);
        panelBotones.add(botonVerXml);
        panelBotones.add(botonExportarXml);
        panelBotones.add(botonCancelar);
        add(panelBotones, BorderLayout.SOUTH);
        botonVerXml.addActionListener(e -> {
            int fila = tabla.getSelectedRow();
            if (fila >= 0 && fila < facturas.size()) {
                Invoice inv = facturas.get(fila);
                // Null and empty XML both lead to the warning instead of an empty viewer.
                if (inv.getXmlTimbrado() != null && !inv.getXmlTimbrado().isEmpty()) {
                    JDialog dialogoXml = new JDialog(AppUtils.obtenerVentana(this), "XML Timbrado: " + inv.getSerie() + "-" + inv.getFolio(), true);
                    dialogoXml.setLayout(new BorderLayout());
                    JTextArea areaXml = new JTextArea(inv.getXmlTimbrado());
                    areaXml.setEditable(false);
                    areaXml.setCaretPosition(0);
                    dialogoXml.add(new JScrollPane(areaXml), BorderLayout.CENTER);
                    dialogoXml.setSize(700, 500);
                    dialogoXml.setLocationRelativeTo(this);
                    dialogoXml.setVisible(true);
                } else {
                    AppUtils.mostrarAdvertencia("XML", "No se encontró el XML de esta factura", 3);
                }
            } else {
                AppUtils.mostrarAdvertencia("SELECCIÓN", "Seleccione una factura de la lista", 3);
            }
        });
        botonExportarXml.addActionListener(e -> {
            int fila = tabla.getSelectedRow();
            if (fila >= 0 && fila < facturas.size()) {
                Invoice inv = facturas.get(fila);
                JFileChooser chooser = new JFileChooser();
                // Suggested name joins series, folio and UUID, e.g. series A and folio 12 give
                // Factura_A_12_<uuid>.xml.
                chooser.setSelectedFile(new File("Factura_" + inv.getSerie() + "_" + inv.getFolio() + "_" + inv.getUuid() + ".xml"));
                if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                    try {
                        File file = chooser.getSelectedFile();
                        // Files.writeString writes UTF-8 and replaces an existing file; an I/O
                        // error lands in the catch and is shown as a warning.
                        Files.writeString(file.toPath(), inv.getXmlTimbrado());
                        AppUtils.mostrarMensaje("EXPORTACIÓN", "XML guardado correctamente", 3);
                    } catch (Exception ex) {
                        AppUtils.mostrarAdvertencia("ERROR", "No se pudo guardar el archivo: " + ex.getMessage(), 3);
                    }
                }
            } else {
                AppUtils.mostrarAdvertencia("SELECCIÓN", "Seleccione una factura de la lista", 3);
            }
        });
        botonCancelar.addActionListener(e -> {
            int fila = tabla.getSelectedRow();
            if (fila >= 0 && fila < facturas.size()) {
                Invoice inv = facturas.get(fila);
                // Case-insensitive, so a CANCELADA state in any letter case stops a second
                // request.
                if ("CANCELADA".equalsIgnoreCase(inv.getEstado())) {
                    AppUtils.mostrarAdvertencia("CANCELACIÓN", "Esta factura ya fue cancelada previamente",
                            3);
                    return;
                }
                String[] motivos = {
                    "02 - Comprobante emitido con errores sin relación",
                    "01 - Comprobante emitido con errores con relación",
                    "03 - No se llevó a cabo la operación",
                    "04 - Operación nominativa relacionada en una factura global"
                };
                // The first motive is preselected; a null result means the dialog was dismissed
                // and nothing is sent.
                String seleccion = (String) OptionDialog.seleccionarOpcion(this,
                        "Seleccione el motivo de cancelación ante el SAT para el Folio "
                        + inv.getSerie() + "-" + inv.getFolio() + ":",
                        "CANCELAR FACTURA ANTE SAT",
                        JOptionPane.QUESTION_MESSAGE, null, motivos, motivos[0]);
                if (seleccion == null) {
                    return;
                }
                // Los dos primeros caracteres son la clave del motivo ante el SAT
                String motivo = seleccion.substring(0, 2);
                String uuidSustitucion = "";
                // Only motive 01 needs the UUID of the replacing invoice; every other motive sends
                // the empty string set above.
                if ("01".equals(motivo)) {
                    String entrada = OptionDialog.pedirTexto(this,
                            "Ingrese el UUID del comprobante que sustituye a esta factura:");
                    // Whitespace-only input counts as missing, but an accepted entry is kept as
                    // typed, without trimming.
                    if (entrada == null || entrada.trim().isEmpty()) {
                        AppUtils.mostrarAdvertencia("CANCELACIÓN", "Para el motivo 01 es obligatorio indicar el UUID de sustitución",
                                4);
                        return;
                    }
                    uuidSustitucion = entrada;
                }

                // Disabled before the worker starts so no further click can launch another
                // cancellation while one is running.
                botonCancelar.setEnabled(false);
                new CancelacionWorker(this, inv, motivo, uuidSustitucion).execute();
            } else {
                AppUtils.mostrarAdvertencia("SELECCIÓN", "Seleccione una factura para cancelar",
                        3);
            }
        });
        botonFacturaGlobal.addActionListener(e -> {
            GlobalInvoiceDialog dialog = new GlobalInvoiceDialog(AppUtils.obtenerVentana(this));
            dialog.setVisible(true);
        });

        addHierarchyListener(event -> {
            // Reacts only to visibility changes that leave the panel showing; other hierarchy
            // events are ignored.
            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing() && !cargando) {
                cargar(null, null);
            }
        });
    } 

    /**
     * Null dates are passed straight to the filter, as the automatic load and the worker do. Off
     * the event thread the call re-posts itself, copying the dates first so later changes to the
     * caller's Date objects cannot alter the pending request.
     */
    public void cargar(Date fechaInicio, Date fechaFin) {
        if (!SwingUtilities.isEventDispatchThread()) {
            Date inicio = fechaInicio == null ? null : new Date(fechaInicio.getTime());
            Date fin = fechaFin == null ? null : new Date(fechaFin.getTime());
            SwingUtilities.invokeLater(() -> cargar(inicio, fin));
            return;
        }

        // Marks a load as started, which stops the hierarchy listener from starting another, and
        // invalidates the loader before the new request is configured.
        cargando = true;
        cargador.invalidar();
        FiltroReporte filtro = FabricaReportes.crearFiltro(fechaInicio, fechaFin, 0, "TODOS", FiltroReporte.OrigenFiltro.TODOS);

        ReportesCargaService servicio = new ReportesCargaService(
                FabricaReportes.crearServicio());
        // mostrarTabla is the callback handed to the paginator, and it is the only method here
        // that rebuilds facturas.
        paginador.configure(
                servicio,
                ReportesSql.ReporteTipo.FACTURAS,
                filtro,
                Function.identity(),
                this::mostrarTabla);
        cargador.cargar(
                filtro,
                paginador.firstPageSupplier(),
                paginador::showFirstPage);
    }

    /**
     * The parameter shadows the JTable field of the same name. Rows and facturas are rebuilt
     * together in legacy() order, keeping row and invoice indexes aligned for the buttons.
     */
    public void mostrarTabla(ReporteTabla tabla) {
        facturas = new ArrayList<>();
        
        // Sized from filas() with eight columns to match the header built in the constructor, then
        // filled from legacy() one row per entry.
        Object[][] data = new Object[tabla.filas().size()][8];
        int row = 0;
        for (String[] p : tabla.legacy()) {
            Invoice inv = new Invoice(p);
            facturas.add(inv);
            
            // Columna 31 de la fila: razón social del receptor
            String razonSocial = p[31];
            // Global invoices show their periodicity and month/year in place of the receiver name.
            if (inv.isGlobal()) {
                razonSocial = "FACTURA GLOBAL (" + inv.getPeriodicidadGlobal() + " " + inv.getMesGlobal() + "/" + inv.getAnioGlobal() + ")";
            }
            
            data[row++] = new Object[] {
                inv.getId(), 
                inv.getSerie() + "-" + inv.getFolio(), 
                inv.getFechaEmision(), 
                razonSocial, 
                AppUtils.formatearMoneda(inv.getSubtotal()), 
                AppUtils.formatearMoneda(inv.getTotal()), 
                inv.getEstado(),
                inv.getUuid()
            };
        }
        // setDataVector replaces headers as well as data, so the current eight names are copied
        // and passed back.
        Object[] columnNames = new Object[tableModel.getColumnCount()];
        for (int index = 0; index < columnNames.length; index++) {
            columnNames[index] = tableModel.getColumnName(index);
        }
        tableModel.setDataVector(data, columnNames);
    }

    /**
     * Resets loader, paginator, table and facturas together, so no stale invoice stays selectable
     * behind an empty table.
     */
    public void limpiar() {
        cargador.invalidar();
        paginador.reset();
        tableModel.setRowCount(0);
        facturas.clear();
    }
}
