/*
 * Shows the lines of one sale in a table and runs the actions on it: printing the ticket, saving a
 * quotation, cancelling the whole sale, and returning single products from a right-click menu. An
 * asynchronous loader fetches the lines with the button actions disabled, then fills the table and
 * re-enables them. Cancellation and returns share procesarDevolucion, which gathers the lot for
 * each returned line and sends one operation in a SwingWorker. On success it reloads the sale
 * through actualizarVenta. The operando flag stops a second operation from starting while one is
 * running.
 */
package vista.reportes.detalle;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;

import telrotia.AuthorizationDialog;
import telrotia.ClientComboBox;
import telrotia.ConfirmDialog;
import telrotia.IconButton;
import telrotia.OptionDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ForkJoinPool;

import javalin.client.CatalogoClient;
import javalin.service.ReportesVentaService;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import modelo.cliente.Cliente;
import modelo.cliente.Employee;
import modelo.producto.LoteCaducidad;
import modelo.producto.Producto;
import modelo.reportes.VentaReportClient;
import modelo.ventas.DetalleVenta;
import modelo.ventas.DetalleVentaLoteCaducidad;
import modelo.ventas.Sale;
import vista.mi_negocio.configuracion.CashDrawerDialog;
import vista.mi_negocio.ticket.TicketConfigPanel5;
import vista.pagos.SalesPanel;

public final class DetalleVentaPanel extends JPanel implements ActionListener {
    private final Employee cajaActual;
    /**
     * Product cache given by the caller. cargarDetalle copies it before each load, so the
     * background task receives a fixed snapshot instead of this list.
     */
    ArrayList<Producto> productos;
    /*TABLA*/
    ProductSearchPanel tablaDetalle;
    private JPanel panelAcciones;
    private JCheckBox chkImpresora2;
    private JLabel lblTotal;
    private IconButton btnImprimir;
    private IconButton btnCotizar;
    IconButton btnCancelar;
    final SalesPanel salesPanel;
    Sale venta;
    /**
     * Read with leerConfiguracion. imprimirTicket takes the printer, the drawer code and the
     * CONFIG flags from it.
     */
    private Properties config;

    public DetalleVentaPanel(Employee cajaActual, Sale venta, ArrayList<Producto> productos, SalesPanel salesPanel) {
        super(new BorderLayout());
        this.cajaActual = cajaActual;
        // Stored before inicializar runs, because inicializar reads it to hide the cancel button
        // when the sale is already cancelled.
        this.venta = venta;
        this.productos = productos;
        this.salesPanel = salesPanel;
        this.config = AppUtils.leerConfiguracion();
        inicializar();
        installComponents();
        btnImprimir.addActionListener(this);
        btnCancelar.addActionListener(this);
        btnCotizar.addActionListener(this);
        // Returns are offered only outside restricted mode, or in restricted mode at access level
        // 2. The sale must also not be cancelled. The access part matches the rule that decides
        // whether the cancel button is added in installComponents.
        if ((!AppUtils.modoRestringido || (AppUtils.modoRestringido && AppUtils.nivelAcceso == 2))
                && venta != null && !venta.getEstado().equals(AppStrings.CANCELLED_LABEL)) {
            configurarMenuContextual(); // CONFIGURAR MENU CONTEXTUAL PARA DEVOLUCIONES
        }
        if (venta != null) {
            // With a null sale nothing loads, and the table stays empty until actualizarVenta is
            // called.
            cargarDetalle(venta);
        }
    }

    /*
     * ACTUALIZA LA VENTA Y RECARGA DESDE SERVIDOR.
     */
    public void actualizarVenta(Sale venta) {
        // Calls from other threads are re-posted to the Swing event thread, because this method
        // changes components. The SwingWorker's done already runs on that thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> actualizarVenta(venta));
            return;
        }
        this.venta = venta;
        boolean cancelada = venta.getEstado().equals(AppStrings.CANCELLED_LABEL);
        btnImprimir.setVisible(true);
        btnCotizar.setVisible(true);
        // A cancelled sale keeps print and quotation but loses the cancel button and the
        // right-click menu. A sale that isn't cancelled gets a new menu on each call.
        btnCancelar.setVisible(!cancelada);
        btnCancelar.setEnabled(!cancelada);
        if (!cancelada) {
            if (!AppUtils.modoRestringido || (AppUtils.modoRestringido && AppUtils.nivelAcceso == 2)) {
                configurarMenuContextual();
            }
        } else if (cancelada) {
            tablaDetalle.table.setComponentPopupMenu(null);
        }
        cargarDetalle(venta);
    }

    /**
     * Built with the common pool for the work, invokeLater to hand results back to Swing, and an
     * error callback that shows the failure message in a notification.
     */
    private final modelo.reportes.ReportesAsyncLoader ejecutor
            = new modelo.reportes.ReportesAsyncLoader(
            ForkJoinPool.commonPool(),
            SwingUtilities::invokeLater,
            ex -> AppUtils.notificarError("DETALLE", "No se pudo consultar: " + ex.getMessage(), 5));

    /**
     * Empties the table and disables the three action buttons, then asks the loader to fetch the
     * lines for the sale's id. When the lines arrive they fill the table and total and the buttons
     * come back. Cancel is re-enabled only if the sale isn't cancelled.
     */
    private void cargarDetalle(Sale venta) {
        // Invalida tareas anteriores.
        ejecutor.invalidar();

        // Copia materializada del cache para el hilo background (snapshot estable).
        java.util.List<modelo.producto.Producto> snapshotProductos
                = (productos == null) ? java.util.List.of() : java.util.List.copyOf(productos);

        // Estado inicial.
        btnCancelar.setEnabled(false);
        btnCotizar.setEnabled(false);
        btnImprimir.setEnabled(false);
        tablaDetalle.loadProducts(new ArrayList<>());

        int idVenta = venta.getId();

        // Each load builds its own report service inside the background task and passes it the
        // snapshot rather than the live cache.
        ejecutor.cargar(idVenta, () -> {
            var servicio = modelo.reportes.FabricaReportes.crearServicio();
            modelo.reportes.ReporteDetalleVentaService reportes
                    = new modelo.reportes.ReporteDetalleVentaService(servicio);
            return reportes.cargarDetallesVenta(idVenta, snapshotProductos);
        }, detalles -> {
            tablaDetalle.loadProducts(detalles);
            // The total is read from the table, so it matches the lines just loaded.
            lblTotal.setText("Total: " + AppUtils.formatoMoneda(tablaDetalle.getTotal()));

            // Restaurar control de acciones.
            btnCancelar.setEnabled(!AppStrings.CANCELLED_LABEL.equals(venta.getEstado()));
            btnCotizar.setEnabled(true);
            btnImprimir.setEnabled(true);
        });
    }

    @Override
    public void actionPerformed(ActionEvent evento) {
        if (evento.getSource() == btnImprimir) {
            imprimirVenta();
        }
        if (evento.getSource() == btnCotizar) {
            // A quotation needs at least one line in the table, and this is checked before any
            // dialog opens.
            if (tablaDetalle.getProducts().isEmpty()) {
                AppUtils.notificarError("SIN PRODUCTOS", "AÑADE PRODUCTOS", 5);
                return;
            }
            var confirmChoice = new ConfirmDialog(AppUtils.obtenerVentana(this), "COTIZACIÓN", "¿Guardar cotización?", AppUtils.cargarIcono("a/nota_credito_50x50.png"));
            int opcionDialogo = confirmChoice.getResult();
            if (opcionDialogo == JOptionPane.YES_OPTION) {
                ArrayList<DetalleVenta> listaDetalles = new ArrayList(tablaDetalle.getProducts());
                float totalRecalculado = tablaDetalle.getTotal();
                if (!listaDetalles.isEmpty()) {
                    ClientComboBox comboBox = new ClientComboBox(false);
                    // The client is chosen by its text from the combo box's options and then
                    // looked up by that text. Closing the picker, or a name with no match, ends
                    // the flow without saving.
                    Object seleccion = OptionDialog.mostrarSeleccion(SwingUtilities.getWindowAncestor(this), "SELECCIONE AL CLIENTE", "SELECCIÓN DE CLIENTE", JOptionPane.QUESTION_MESSAGE, AppUtils.cargarIcono("acercaDe_50x50.png"), comboBox.getOpciones(), AppStrings.NO_BRAND_LABEL);
                    if (seleccion != null) {
                        Cliente cliente = comboBox.buscarCliente(seleccion.toString());
                        if (cliente != null) {
                            try {
                                // The server is given the sale's id, the chosen client's id and
                                // the current cashier's id. The id it returns in the JSON is shown
                                // to the user, and any exception's message is shown instead.
                                var json = new VentaReportClient().quotationReport(venta.getId(), cliente.getId(), this.cajaActual.getId());
                                var idGenerado = json.get("id");
                                AppUtils.notificarExito("COTIZACIÓN GUARDADA", "#" + idGenerado, 5);
                            } catch (Exception ex) {
                                AppUtils.notificarError("COTIZACIÓN", ex.getMessage(), 5);
                            }
                        }
                    }
                }
            }
        }
        if (evento.getSource() == btnCancelar) {
            // With no sale, or while a return or cancellation is running, the button does nothing.
            if (venta == null || operando) {
                return;
            }
            if (AppSetting.AUTORIZAR_CANCELAR_VENTA.getBoolean()) {
                /* GERENTE: AUTORIZA UNA VEZ PARA CANCELAR LA VENTA */
                if (!AuthorizationDialog.requestAuthorization(this, "Cancelar Venta #" + venta.getId())) {
                    return;
                }
            }
            // EL MONTO A DEVOLVER ES TOTAL SI ESTA PAGADA O LO PAGADO SI ES FIADO
            float montoDevolucion = "PAGADO".equals(venta.getEstado())
                    ? venta.getTotalPagar()
                    : venta.getMontoPagado();
            // Example: a paid sale of 500 shows 500 to give back; a credit sale of 500 with 200
            // paid shows 200.
            var confirmChoice = new ConfirmDialog(
                    AppUtils.obtenerVentana(this), "CANCELAR VENTA",
                    "¿Cancelar la venta #" + venta.getId() + "?\nSe devolverá "
                    + AppUtils.formatoMoneda(montoDevolucion) + " al cliente.",
                    AppUtils.cargarIcono("cancel_red_50x50.png"));
            // Only a YES answer goes on. A null detail with quantity 0 tells procesarDevolucion to
            // take every line from the table.
            if (confirmChoice.getResult() == JOptionPane.YES_OPTION) {
                // null = todos los productos de la venta
                procesarDevolucion(null, 0f, true);
            }
        }
    }

    /*
     * OBTIENE EL LOTE AL QUE SE DEVUELVE UN DETALLE CUANDO SE PUEDE DETERMINAR
     * SIN PREGUNTAR: UN SOLO LOTE REGISTRADO EN LA VENTA O UN SOLO LOTE DEL
     * PRODUCTO. SI NO, DEVUELVE null.
     */
    private static ReportesVentaService.Lote crearLote(DetalleVenta detalle, int cantidad) {
        // Non-lot lines and packages have no lot to resolve.
        if (detalle == null || !detalle.isEsLoteCaducidad() || detalle.isEsPaquete()) {
            return null;
        }
        ArrayList<DetalleVentaLoteCaducidad> lotes = detalle.getListaDetalleVentaLoteCaducidad();
        // The lots saved with the sale line are tried first. When none are loaded they are fetched
        // by the line's id and kept on the detail, unless the additional register is active.
        if (lotes.isEmpty() && !CatalogoClient.isCajaAdicionalActiva()) {
            // SIN LOTES EN EL DETALLE: SE CONSULTAN POR ID DE DETALLE
            // (SALVO CON LA CAJA ADICIONAL ACTIVA)
            try {
                lotes = new DetalleVentaLoteCaducidad().findByIdDetalleVenta(detalle.getIdDetalleVenta());
                if (!lotes.isEmpty()) {
                    detalle.setListaDetalleVentaLoteCaducidad(lotes);
                }
            } catch (Exception e) {
                // SI FALLA LA CONSULTA SE SIGUE CON LA LISTA VACIA
            }
        }
        // Exactly one recorded lot takes the whole quantity. Two or more recorded lots skip the
        // product checks below and end in null.
        if (lotes.size() == 1) {
            // SOLO UN LOTE: SE DEVUELVE COMPLETO EN EL LOTE YA REGISTRADO
            DetalleVentaLoteCaducidad lote = lotes.get(0);
            return new ReportesVentaService.Lote(detalle.getIdDetalleVenta(),
                    lote.getLote(), lote.getFechaCaducidad(), cantidad);
        }
        if (lotes.isEmpty() && detalle.getProducto() != null) {
            // SIN REGISTRO YA CARGADO: SI EL PRODUCTO TIENE EXISTENCIA EN UN SOLO
            // LOTE, SE DEVUELVE A ESE LOTE AUTOMATICAMENTE
            ArrayList<LoteCaducidad> lotesExistencia = detalle.getProducto().getLotesConExistencia();
            if (lotesExistencia.size() == 1) {
                LoteCaducidad unico = lotesExistencia.get(0);
                return new ReportesVentaService.Lote(detalle.getIdDetalleVenta(),
                        unico.getLote(), unico.getFechaCaducidad(), cantidad);
            }
            // SI NO, SE IDENTIFICA EL LOTE POR LA LISTA DE LOTES DEL PRODUCTO
            // (getListaLoteCaducidads). SI SOLO HAY UNO, SE DEVUELVE A ESE.
            ArrayList<LoteCaducidad> catalogoLotes = detalle.getProducto().getListaLoteCaducidads();
            if (catalogoLotes != null && catalogoLotes.size() == 1) {
                LoteCaducidad unico = catalogoLotes.get(0);
                return new ReportesVentaService.Lote(detalle.getIdDetalleVenta(),
                        unico.getLote(), unico.getFechaCaducidad(), cantidad);
            }
        }
        // SIN UN LOTE UNICO: EL LLAMADOR PIDE LOS LOTES AL USUARIO
        return null;
    }

    /*
     * DEVOLUCION Y CANCELACION COMPARTEN EL MISMO PROCESO: SE ARMAN LOS LOTES
     * DEVUELTOS Y SE ENVIA UNA SOLA OPERACION. EN CANCELACION
     * (cancelacion = true) SE DEVUELVEN TODOS LOS PRODUCTOS DE LA VENTA.
     */
    boolean operando = false;

    /**
     * Builds the lot list for the lines being returned, asking the user wherever no single lot is
     * known, then sends one operation with those lots in the background. For a single return,
     * detalle must be non-null, because List.of rejects null.
     */
    private void procesarDevolucion(DetalleVenta detalle, float cantidadDevolver, boolean cancelacion) {
        if (operando) {
            return;
        }
        // The sale is captured now, so the worker's completion updates the sale this operation was
        // built for even if venta is replaced in the meantime.
        final Sale ventaActual = venta;

        // 1) LOTES QUE SE DEVUELVEN (SI APLICAN)
        ArrayList<ReportesVentaService.Lote> lotes = new ArrayList<>();
        for (DetalleVenta prod : (cancelacion ? tablaDetalle.getProducts() : List.of(detalle))) {
            // Lines with no quantity, non-lot lines and packages add no lots, but a single return
            // still sends its quantity in the operation.
            if (prod.getCantidad() <= 0 || !prod.isEsLoteCaducidad() || prod.isEsPaquete()) {
                continue;
            }
            float cantidad = cancelacion ? prod.getCantidad() : cantidadDevolver;
            // Lot amounts are in base units: 2.5 presentations of 12 units gives 30. Fractions are
            // truncated, so 1.5 of 3 gives 4.
            int cantidadUnidades = (int) (cantidad * prod.getCantidadPresentacion());
            ReportesVentaService.Lote lote = crearLote(prod, cantidadUnidades);
            if (lote != null) {
                // LOTE DETERMINADO SIN PREGUNTAR
                lotes.add(lote);
                continue;
            }
            // SIN DATO DE CUAL LOTE SE DEVUELVE: SE PIDE AL USUARIO (LoteDevolucionDialog)
            LoteDevolucionDialog capturaLotes = new LoteDevolucionDialog(prod, cantidadUnidades, cancelacion);
            // Backing out of the lot dialog for any line drops the whole operation, including lots
            // already gathered for earlier lines.
            if (!capturaLotes.isConfirmado()) {
                return; // NO SE DEVUELVE NADA
            }
            for (DetalleVentaLoteCaducidad asignado : capturaLotes.getLotesADevolver()) {
                // Rows left at zero add nothing.
                if (asignado.getCantidad() > 0) {
                    lotes.add(new ReportesVentaService.Lote(prod.getIdDetalleVenta(),
                            asignado.getLote(), asignado.getFechaCaducidad(), asignado.getCantidad()));
                }
            }
        }

        // 2) OPERACION UNICA CON LOS LOTES
        int idCajaAdicional = AppSetting.getCajaCount();
        int idCajero = cajaActual.getId();
        // In a cancellation the detail id and the quantity are both 0. A single return sends the
        // chosen line's id and quantity.
        ReportesVentaService.Operacion operacion
                = new ReportesVentaService.Operacion(ventaActual.getId(),
                cancelacion ? 0 : detalle.getIdDetalleVenta(), cantidadDevolver,
                idCajaAdicional, idCajero, lotes);

        // 3) SE BLOQUEAN CANCELAR Y LA TABLA MIENTRAS SE EJECUTA EN SEGUNDO PLANO
        operando = true;
        // operando and the disabled table keep another return or cancellation from starting until
        // done runs.
        btnCancelar.setEnabled(false);
        tablaDetalle.table.setEnabled(false);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                new ReportesVentaService().ejecutar(operacion);
                return null;
            }

            @Override
            protected void done() {
                // done runs on the Swing thread, so the flag and the table are restored there,
                // whether the operation succeeded or failed.
                operando = false;
                tablaDetalle.table.setEnabled(true);
                try {
                    get();
                } catch (Exception ex) {
                    // get rethrows a background failure wrapped in another exception, and its
                    // cause carries the service's message.
                    Throwable causa = ex.getCause() != null ? ex.getCause() : ex;
                    AppUtils.notificarError("DEVOLUCION", "No se pudo procesar: " + causa.getMessage(), 5);
                    // On failure the sale isn't reloaded, so the cancel button is restored here
                    // directly.
                    btnCancelar.setEnabled(!AppStrings.CANCELLED_LABEL.equals(ventaActual.getEstado()));
                    return;
                }
                if (cancelacion) {
                    // The local sale is marked cancelled before reloading, so actualizarVenta
                    // hides the cancel button and removes the menu.
                    ventaActual.setEstado(AppStrings.CANCELLED_LABEL);
                    imprimirTicket();
                }
                // SE RECARGA EL DETALLE DE LA VENTA
                actualizarVenta(ventaActual);
            }
        }.execute();
    }

    public void imprimirVenta() {
        AppUtils.bloquearTemporalmente(btnImprimir, 5);
        if (this.venta != null) {
            // The second printer is used only when its checkbox is both shown, through
            // HABILITAR_IMPRESORA_2, and ticked.
            boolean imprimir = chkImpresora2.isSelected()
                    && chkImpresora2.isVisible();
            // Lines and total come from the table, while the amount paid, the pending amount and
            // the comment come from the sale.
            TicketConfigPanel5.printTicket(cajaActual, this.venta, this.tablaDetalle.getProducts(),
                    this.venta.getMontoPagado(), this.venta.getPendiente(), true, this.tablaDetalle.getTotal(),
                    this.venta.getComentario(), imprimir);
        }
    }

    private void inicializar() {
        tablaDetalle = new ProductSearchPanel(14, false);
        Properties config = AppUtils.leerPropiedades();
        // The second-printer checkbox stays hidden when the property is missing.
        boolean habilitarImpresora2 = Boolean.parseBoolean(config.getProperty("HABILITAR_IMPRESORA_2", "false"));
        chkImpresora2 = new JCheckBox(AppStrings.PRINTER_LABEL + " 2");
        chkImpresora2.setVisible(habilitarImpresora2);
        // The table is still empty here, so the label starts at the formatted zero total.
        lblTotal = new JLabel("Total: " + AppUtils.formatoMoneda(tablaDetalle.getTotal()));
        /*FONT*/
        lblTotal.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 35));
        /*PANEL ACCIONES*/
        panelAcciones = new JPanel(new GridLayout(2, 1)); // 2 filas, 1 columna
        /*BOTONES*/
        btnImprimir = new IconButton(AppStrings.PRINT_LABEL, "/i/print2_35x35.png", AppStrings.PRINT_LABEL + " TICKET", KeyEvent.VK_I);
        btnCotizar = new IconButton("COTIZACIÓN", "/i/a/nota_credito_35x35.png",
                "Presiona para guardarlo como cotización");
        btnCancelar = new IconButton(AppStrings.CANCEL_LABEL, "/i/cancel_red_35x35.png", AppStrings.CANCEL_LABEL + " VENTA");
        if (venta != null) {
            btnCancelar.setVisible(!venta.getEstado().equals(AppStrings.CANCELLED_LABEL));
        }
    }

    private void installComponents() {
        super.add(tablaDetalle, BorderLayout.CENTER);
        JPanel panelBotones = new JPanel(new FlowLayout());
        JPanel panelLabel = new JPanel(new FlowLayout());
        /*AGREGAR BOTONES*/
        panelBotones.add(btnImprimir);
        // The quotation button is added only outside restricted mode. Cancel is also added in
        // restricted mode at access level 2.
        if (!AppUtils.modoRestringido) {
            panelBotones.add(btnCotizar);
        }
        if (AppUtils.modoRestringido == false || (AppUtils.modoRestringido && AppUtils.nivelAcceso == 2)) {
            panelBotones.add(btnCancelar);
        }
        panelLabel.add(chkImpresora2);
        panelLabel.add(lblTotal);
        panelAcciones.add(panelBotones);
        panelAcciones.add(panelLabel);
        super.add(panelAcciones, BorderLayout.SOUTH);
    }

    private void configurarMenuContextual() {
        // Each call replaces the table's previous menu with a new one, and only the return and
        // copy items are added to it.
        JPopupMenu menu = new JPopupMenu();
        Font font = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
        /*ITEMS*/
        JMenuItem itemDevolver = crearDevolverItem("DEVOLVER PRODUCTO");
        JMenuItem itemAumentar = crearAumentarItem("AUMENTAR PRODUCTO");
        JMenuItem itemCopy = crearCopiarItem("COPIAR " + AppStrings.BARCODE_LABEL);
        /*FONTS*/
        itemDevolver.setFont(font);
        itemAumentar.setFont(font);
        itemCopy.setFont(font);
        menu.add(itemDevolver);
        menu.add(itemCopy);
        tablaDetalle.table.setComponentPopupMenu(menu);
    }

    private static JMenuItem crearAumentarItem(String titulo) {
        JMenuItem itemAgregar = new JMenuItem(titulo, AppUtils.cargarIcono("addProduct_25x25.png"));
        itemAgregar.addActionListener((ActionEvent evento) -> {
        });
        return itemAgregar;
    }

    private JMenuItem crearDevolverItem(String titulo) {
        JMenuItem itemDevolver = new JMenuItem(titulo, AppUtils.cargarIcono("devolucion_25x25.png"));
        itemDevolver.addActionListener((ActionEvent evento) -> {
            if (this.operando || this.venta == null) {
                return;
            }
            // When this setting is on, a manager approves each returned product separately.
            if (AppSetting.AUTORIZAR_DEVOLUCIONES.getBoolean()) {
                /* GERENTE: AUTORIZA UNA VEZ POR PRODUCTO DEVUELTO */
                if (!AuthorizationDialog.requestAuthorization(this, "Devolución de Producto")) {
                    return;
                }
            }
            /*PRODUCTO*/
            DetalleVenta detalle = tablaDetalle.getSelectedProduct();
            // A line with no quantity left can't be returned.
            if (detalle == null || detalle.getCantidad() <= 0) {
                AppUtils.notificarError("SELECCIÓN", "Seleccione un producto a devolver", 3);
                return;
            }
            /*DIALOGO MODO DEVOLUCION DIRECTA*/
            CantidadDevolucionDialog cantidadDialog = new CantidadDevolucionDialog(this.venta, detalle);
            // The dialog's maximum is the line's quantity. Cancel, closing the dialog or an amount
            // of zero end the flow here.
            if (cantidadDialog.mostrar(tablaDetalle) != JOptionPane.OK_OPTION) {
                return;
            }
            float cantidadDevolver = cantidadDialog.getCantidad();
            if (cantidadDevolver <= 0) {
                return;
            }
            // AVISO: LO QUE EL CLIENTE NO PAGO AUN NO SE DESCONTO.
            float credito = AppUtils.redondear(detalle.getPrecioVenta() * cantidadDevolver);
            // The unpaid balance is covered first. Price 50 with 3 returned gives 150; with 100
            // pending the client gets 50 back, and with 200 pending gets 0.
            float abonoAlSaldo = Math.max(0f, credito - this.venta.getPendiente());
            var confirmChoice = new ConfirmDialog(
                    AppUtils.obtenerVentana(this), "DEVOLVER PRODUCTO",
                    "¿Devolver " + cantidadDevolver + " " + detalle.getProducto().getDescripcion()
                    + " al inventario?\nSe devolverá " + AppUtils.formatoMoneda(abonoAlSaldo) + " al cliente.",
                    AppUtils.cargarIcono("devolucion_25x25.png"));
            if (confirmChoice.getResult() != JOptionPane.YES_OPTION) {
                return;
            }
            procesarDevolucion(detalle, cantidadDevolver, false);
        });
        return itemDevolver;
    }

    private JMenuItem crearCopiarItem(String titulo) {
        JMenuItem itemCopy = new JMenuItem(titulo, AppUtils.cargarIcono("copy_25x25.png"));
        itemCopy.addActionListener((ActionEvent evento) -> {
            DetalleVenta detalle = tablaDetalle.getSelectedProduct();
            if (detalle == null || detalle.getProducto() == null || detalle.getProducto().getCodigoBarras() == null) {
                AppUtils.notificarError("SELECCIÓN", "Seleccione un producto", 3);
                return;
            }
            // Puts the selected product's barcode on the system clipboard as plain text.
            String codigo = detalle.getProducto().getCodigoBarras();
            StringSelection stringSelection = new StringSelection(codigo);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(stringSelection, null);
        });
        return itemCopy;
    }

    private static boolean esEfectivo(Sale venta) {
        if (venta == null || venta.getFormaPago() == null) {
            return true;
        }
        String formaPago = venta.getFormaPago().trim();
        if (formaPago.isEmpty()) {
            return true;
        }
        String efectivo = formaPago.toUpperCase(Locale.ROOT);
        return efectivo.equals("EFECTIVO");
    }

    public void limpiar() {
        tablaDetalle.clear();
        // Empties the table and total and hides all three buttons; actualizarVenta shows them
        // again.
        lblTotal.setText("$0.00");
        btnCancelar.setVisible(false);
        btnImprimir.setVisible(false);
        btnCotizar.setVisible(false);
    }

    private boolean bloqueado = false;

    void imprimirTicket() {
        // Opens the cash drawer when the CONFIG flag at the sale position is '1'. It is called
        // after a successful cancellation.
        if (config.getProperty("CONFIG").charAt(CashDrawerDialog.saleIndex) == '1') {
            AppUtils.abrirCajon(config.getProperty("PRINTER"), config.getProperty("CODE"));
        }
    }
}
