/*
 * Turns orders from the configured online store into local online sales with their detail lines,
 * stock deductions and stock history. importOrders lists every order with a given status and
 * imports each one, while importOrder fetches a single order by remote id. Both run under the
 * shared IMPORT_LOCK, clear ultimoError, and stop early when the store is not enabled or
 * configured. importSale does the database work inside one transaction that is rolled back on any
 * exception. Only after the commit does it queue the order status, print a ticket and show a
 * message, each depending on the store configuration.
 */
package modelo.ventaonline;

import api.AppStrings;
import api.AppUtils;
import api.http.StoreConfig;
import api.http.StoreGateway;
import api.http.StoreGatewayFactory;
import api.http.StorePlatform;
import api.printing.TicketPrintService;
import api.ticket.layout.PrintSettings;

import conexion.DatabaseConnectionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import modelo.caja.Caja;
import modelo.cliente.Cliente;
import modelo.cliente.Employee;
import modelo.ecommerce.pedido.RemoteOrder;
import modelo.ecommerce.pedido.RemoteOrderItem;
import modelo.ecommerce.pedido.RemoteOrderStatus;
import modelo.producto.HistorialProducto;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

public final class VentaOnlineImporter {

  /**
   * Set only when the store is disabled or the order listing fails; a failure inside importSale is
   * shown as a notification and leaves this empty.
   */
  private String ultimoError = "";

  public final String getUltimoError() {
    return ultimoError;
  }

  /** Serializa las importaciones de pedidos. */
  public static final Object IMPORT_LOCK = new Object();

  // Recorre los pedidos con el estado indicado e inserta unicamente los que aun no existen.
  public final int importOrders(
      Caja cashbox,
      Employee employee,
      RemoteOrderStatus status,
      ArrayList<Producto> products) {
    // The lock is static, so imports from any instance run one at a time, and the check for an
    // already stored order cannot interleave with another insert of the same order.
    synchronized (IMPORT_LOCK) {
    ultimoError = "";
    StoreGateway gateway = StoreGatewayFactory.current();
    StoreConfig config = StoreConfig.create();
    // Both the first flag and a complete configuration are required; otherwise nothing is
    // contacted and 0 is returned.
    if (!config.isFirstFlagSet() || !config.isConfigured()) {
      ultimoError = "LA TIENDA EN LÍNEA NO ESTÁ HABILITADA O SU CONFIGURACIÓN ESTÁ INCOMPLETA";
      return 0;
    }
    List<RemoteOrder> orders = gateway.listOrders(status);
    // The listOrders result is used only after isLastRequestOk confirms the call. When the call failed,
    // getLastError supplies the message.
    if (!gateway.isLastRequestOk()) {
      ultimoError =
          gateway.getLastError().isEmpty()
              ? "NO FUE POSIBLE CONSULTAR LOS PEDIDOS EN EL SERVIDOR"
              : gateway.getLastError();
      return 0;
    }
    String resumen = "PEDIDOS : " + orders.size();
    AppUtils.refrescar();
    int imported = 0;
    // Orders already stored for this platform, or ones that fail, do not count. For example, with
    // 5 listed orders of which 2 already exist and none fail, the method returns 3.
    for (RemoteOrder order : orders) {
      if (importSale(cashbox, employee, order, gateway, config, products)) imported++;
    }
    return imported;
    }
  }

  // Importa un pedido especifico por su id remoto; devuelve false si ya existia o no se encontro.
  public final boolean importOrder(
      Caja cashbox, Employee employee, String orderId, ArrayList<Producto> products) {
    // A blank id returns false before the lock is taken, and ultimoError keeps its previous value.
    if (orderId == null || orderId.trim().isEmpty()) return false;
    synchronized (IMPORT_LOCK) {
    ultimoError = "";
    StoreGateway gateway = StoreGatewayFactory.current();
    StoreConfig config = StoreConfig.create();
    if (!config.isFirstFlagSet() || !config.isConfigured()) {
      ultimoError = "LA TIENDA EN LÍNEA NO ESTÁ HABILITADA O SU CONFIGURACIÓN ESTÁ INCOMPLETA";
      return false;
    }
    String platform = gateway.platform().name();
    // An order that is already stored is skipped before any request to the store; importSale
    // checks again.
    if (VentaOnline.existeVentaOnline(orderId.trim(), platform)) return false;
    RemoteOrder order = gateway.findOrder(orderId.trim());
    // An order the store does not return gives false, and ultimoError stays empty.
    if (order == null) return false;
    return importSale(cashbox, employee, order, gateway, config, products);
    }
  }

  // Convierte un pedido en venta local y sus lineas en detalles, rebajando el stock de productos.
  private boolean importSale(
      Caja cashbox,
      Employee employee,
      RemoteOrder order,
      StoreGateway gateway,
      StoreConfig config,
      ArrayList<Producto> products) {
    String platform = gateway.platform().name();
    // Duplicates are detected by remote id together with the platform name.
    if (VentaOnline.existeVentaOnline(order.getIdRemoto(), platform)) {
      return false;
    }

    ArrayList<DetalleVentaOnline> items = new ArrayList<>();
    List<HistorialProducto> stockLog = new ArrayList<>();
    VentaOnline sale;
    DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
    try {
      // The sale, its details, every stock update and the history batch commit together. An
      // unknown SKU throws, which rolls back everything already inserted for this order.
      db.beginTransaction();
      // The customer is a fixed generic Cliente with ids 1. The remote id is parsed to an int and
      // becomes 0 when it is not numeric. The order total fills two amounts, the payment label is
      // fixed, and text fields are upper-cased after null becomes empty.
      sale =
          new VentaOnline(
                  cashbox.getId(),
                  new Cliente(1, 1, "", "", "", 0f, "", "", 0f, false, 0f, false),
                  employee,
                  parseIdOrZero(order.getIdRemoto()),
                  AppUtils.getFechaHora(),
                  0f,
                  order.getTotal(),
                  order.getCostoEnvio(),
                  order.getTotal(),
                  AppStrings.PENDING_LABEL,
                  order.getEstadoRemoto(),
                  "CONTRA REEMBOLSO",
                  nullToEmpty(order.getRecibe()).toUpperCase(),
                  order.getTelefono(),
                  nullToEmpty(order.getComentario()).toUpperCase(),
                  order.getLatitud(),
                  order.getLongitud(),
                  nullToEmpty(order.getDireccion()).toUpperCase());
      // insert returns the generated id, which the detail lines and history text below depend on.
      sale.setId(sale.insert());
      // Registra el ID externo al crear la venta para mantener la referencia por plataforma.
      if (order.getIdRemoto() != null && !order.getIdRemoto().isEmpty()) {
        sale.setIdOnlineExterno(order.getIdRemoto());
        sale.setPlataforma(StoreGatewayFactory.current().platform().name());
        sale.updateExternalReference();
      }

      for (RemoteOrderItem lineaPedido : order.getLineas()) {
        // A line matches a product when its SKU equals the barcode or starts with the barcode plus
        // "-". The first product in list order wins.
        Producto productoLinea =
            products.stream()
                .filter(
                    r -> lineaPedido.getSku() != null && r.getCodigoBarras() != null && (lineaPedido.getSku().equals(r.getCodigoBarras()) || lineaPedido.getSku().startsWith(r.getCodigoBarras() + "-")))
                .findFirst()
                .orElse(null);
        if (productoLinea == null)
          throw new IllegalStateException("Producto no encontrado: " + lineaPedido.getSku());

        // Reconstruye la presentacion vendida a partir del SKU de variacion ("codigo-tipo").
        String presentacionTipo = null;
        // For example, barcode "ABC" and SKU "ABC-CAJA" give the type "CAJA". The SKU "ABC-" fails
        // the length test and leaves the type null.
        if (lineaPedido.getSku() != null
            && productoLinea.getCodigoBarras() != null
            && lineaPedido.getSku().startsWith(productoLinea.getCodigoBarras() + "-")
            && lineaPedido.getSku().length() > productoLinea.getCodigoBarras().length() + 1) {
          presentacionTipo =
              lineaPedido
                  .getSku()
                  .substring(productoLinea.getCodigoBarras().length() + 1);
        }
        ProductoPresentacion presentacion =
            presentacionTipo != null
                ? productoLinea.buscarPrecioVenta(presentacionTipo)
                : null;
        // When the type is missing or unknown, the line falls back to the product's main
        // presentation.
        if (presentacion == null) presentacion = productoLinea.getPrecioVentaPrincipal();
        float unidadesPorPresentacion =
            presentacion != null ? Math.max(1, presentacion.getCantidad()) : 1;
        // Descripcion con la que la linea queda marcada en el historial de movimientos.
        String tipoPresentacion = presentacion != null ? presentacion.getTipo() : "";

        // Profit is (price - purchase price × pieces per presentation) × quantity. For example,
        // (40 - 5 × 6) × 2 = 20.
        DetalleVentaOnline detail =
            new DetalleVentaOnline(
                productoLinea,
                sale.getId(),
                lineaPedido.getCantidad(),
                lineaPedido.getPrecio(),
                lineaPedido.getCantidad() * lineaPedido.getPrecio(),
                Float.parseFloat(
                    AppUtils.getFormatoDecimal()
                        .format(
                            (lineaPedido.getPrecio()
                                    - (productoLinea.getPrecioCompra()
                                        * (presentacion != null ? presentacion.getCantidad() : 1)))
                                * lineaPedido.getCantidad())),
                tipoPresentacion,
                "ONLINE",
                presentacion != null ? presentacion.getCantidad() : 1);
        detail.insert();
        items.add(detail);
        // Services create a detail line but change no stock and write no history.
        if (!productoLinea.isServicio()) {
          float existenceBefore = productoLinea.getExistencia();
          // Stock is counted in base units. For example, 100 in stock minus 2 presentations of 6
          // pieces leaves 88.
          float newStock =
              existenceBefore
                  - (lineaPedido.getCantidad() * unidadesPorPresentacion);
          SincronizadorEcommerce.ejecutarSinStock(
              () -> productoLinea.registrarVenta(newStock));
          stockLog.add(
              new HistorialProducto(
                  cashbox.getId(),
                  productoLinea.getId(),
                  employee.getId(),
                  existenceBefore,
                  "VENTA ONLINE",
                  -lineaPedido.getCantidad(),
                  tipoPresentacion,
                  unidadesPorPresentacion,
                  newStock,
                  "VENTA EN LÍNEA #" + sale.getId(),
                  AppUtils.getFechaHora(),
                  ""));
        }
      }
      // History rows are saved as one batch inside the same transaction, after all lines succeed.
      if (!stockLog.isEmpty()) new HistorialProducto().guardarLote(stockLog);
      db.commitTransaction();
    } catch (Exception ex) { // beginTransaction/commitTransaction pass SQLException on unchecked
      // The notification carries the remote order id and the exception message, and ultimoError is
      // not set.
      db.rollbackTransaction();
      AppUtils.mostrarNotificacion(
          "PEDIDO NO IMPORTADO",
          order.getIdRemoto() + ": " + ex.getMessage(),
          6);
      return false;
    }

    // Encola el estado del pedido en la tienda: CONFIRMADO o PENDIENTE segun la plataforma.
    SincronizadorEcommerce.encolarEstadoPedido(
        sale,
        gateway.platform() == StorePlatform.ISYPOS_STORE
            ? RemoteOrderStatus.CONFIRMADO
            : RemoteOrderStatus.PENDIENTE);
    // Imprime el ticket cuando la configuracion lo pide.
    if (config.isFlagSet(2)) {
        // Config flag 2 controls ticket printing.
        PrintSettings ticketData = new PrintSettings(0f, 0f, false, "VENTA EN LINEA A CRÉDITO");
        TicketPrintService.getInstance().printOrder(
                employee, sale, ticketData,
                items, order.getComentario());
    }

    // Config flag 1 controls the confirmation message.
    if (config.isFlagSet(1)) {
      AppUtils.mostrarMensaje(
          "TIENDA EN LÍNEA",
          "VENTA EN LÍNEA REALIZADA, REVISE LOS DETALLES EN EL MODULO DE VENTAS EN LÍNEA",
          null,
          0);
    }
    return true;
  }

  // Actualiza el estado en linea de la venta y lo encola para la tienda.
  public static void updateSaleStatus(VentaOnline sale, RemoteOrderStatus status) {
    // The in-memory status, the stored estado_online field for this sale's id, and the queued
    // store update all receive the same enum name.
    sale.setEstadoOnline(status.name());
    sale.updateField("estado_online", "'" + status.name() + "'", "" + sale.getId());

    SincronizadorEcommerce.encolarEstadoPedido(sale, status);
  }

  private static int parseIdOrZero(String remoteId) {
    try {
      // For example, " 1052 " gives 1052, while "A-17" or null gives 0.
      return Integer.parseInt(remoteId.trim());
    } catch (NumberFormatException | NullPointerException ex) {
      return 0;
    }
  }

  private static String nullToEmpty(String value) {
    return value == null ? "" : value;
  }
}
