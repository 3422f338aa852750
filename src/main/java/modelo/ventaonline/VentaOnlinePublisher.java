package modelo.ventaonline;

import api.AppUtils;
import api.http.StoreGateway;
import api.http.StoreGatewayFactory;

import java.io.File;
import java.util.Map;

import modelo.ecommerce.pedido.RemoteProduct;
import modelo.ecommerce.pedido.RemoteVariant;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

public final class VentaOnlinePublisher {
  /**
   * Publica el producto completo en la tienda en linea. Devuelve true cuando la tienda devuelve
   * su ID.
   */
  public static boolean publish(Producto producto) {
    StoreGateway gateway = StoreGatewayFactory.current();
    RemoteProduct entry = VentaOnlineEntryBuilder.buildEntry(producto);
    // The value returned here is stored as the product's remote ID. Null means publishing failed.
    String remoteId = gateway.publishProduct(entry);
    if (remoteId == null) {
      reportPublishError(gateway);
      return false;
    }
    // Enlaza el producto con el ID devuelto, la plataforma y la URL publica.
    producto.marcarOnline(
        remoteId, gateway.platform().name(), entry.getUrlPublica());
    // The remote ID of each returned variation is saved. Types that came back without an ID are
    // listed for the notice.
    StringBuilder pendientes = collectVariantNames(producto, entry);
    if (pendientes.length() > 0) {
      AppUtils.mostrarNotificacion(
          "TIENDA EN LÍNEA",
          "LA TIENDA NO DEVOLVIÓ EL ID DE LAS VARIACIONES: "
              + pendientes
              + "; ESAS PRESENTACIONES NO SE SINCRONIZARÁN",
          5);
    }
    return true;
  }

  public static boolean publishVariant(Producto producto, String variantType) {
    StoreGateway gateway = StoreGatewayFactory.current();
    RemoteProduct entry = VentaOnlineEntryBuilder.buildVariantEntry(producto, variantType);
    String remoteId = gateway.publishProduct(entry);
    if (remoteId == null) {
      reportPublishError(gateway);
      return false;
    }
    producto.marcarOnline(
        remoteId, gateway.platform().name(), entry.getUrlPublica());
    // Here the pending list is ignored, so no notice is shown for a missing ID.
    collectVariantNames(producto, entry);
    return true;
  }

  /** Si el producto esta enlazado a la tienda en linea, encola la actualizacion de su existencia. */
  public static void publishIfNeeded(Producto producto) {
    // The global switch is checked first. Products that are not linked are never queued.
    if (AppUtils.sincronizacionDesactivada) return;
    if (!producto.isOnline()) return;
    SincronizadorEcommerce.encolarStock(producto);
  }

  /**
   * Sube la imagen local del producto a la tienda. Devuelve false si no esta enlazado o el archivo
   * no existe.
   */
  public static boolean uploadImage(Producto producto) {
    // Both the linked flag and a non-empty external ID are required.
    if (!producto.isOnline() || producto.getIdOnlineExterno().isEmpty()) return false;
    String imagePath = AppUtils.getRutaImagenes() + producto.getId() + ".png";
    if (!new File(imagePath).exists()) return false;
    StoreGateway gateway = StoreGatewayFactory.current();
    return gateway.uploadProductImage(producto.getIdOnlineExterno(), imagePath);
  }

  private static ProductoPresentacion findVariantById(Producto producto, int variantId) {
    for (ProductoPresentacion variant : producto.getListaPrecioVenta()) {
      if (variant.getId() == variantId) return variant;
    }
    // Null means no presentation has that ID. Callers skip such variations.
    return null;
  }

  /**
   * Completa el id remoto de las variaciones que no lo traen con el guardado localmente para su
   * presentacion.
   */
  static void applyRemoteIds(Producto producto, RemoteProduct entry) {
    Map<Integer, String> ids = ProductoPresentacion.getIdOnlineMap(producto.getId());
    for (RemoteVariant variant : entry.getVariantes()) {
      // IDs the variation already carries are kept, and only missing ones are filled from the
      // local map.
      if (variant.getIdRemoto() != null && !variant.getIdRemoto().isEmpty()) continue;
      String stored = ids.get(variant.getIdPrecioVentaLocal());
      if (stored != null) variant.setIdRemoto(stored);
    }
  }

  /**
   * Guarda el id remoto de cada variacion en su presentacion local; devuelve los tipos que no
   * obtuvieron id.
   */
  static StringBuilder collectVariantNames(Producto producto, RemoteProduct entry) {
    StringBuilder pendientes = new StringBuilder();
    for (RemoteVariant variant : entry.getVariantes()) {
      ProductoPresentacion local = findVariantById(producto, variant.getIdPrecioVentaLocal());
      if (local == null) continue;
      if (variant.getIdRemoto() != null && !variant.getIdRemoto().isEmpty()) {
        local.saveIdOnline(variant.getIdRemoto());
        local.updateOnline(true);
      } else {
        // Pending types are separated by commas, for example "CAJA, PAQUETE".
        pendientes.append(pendientes.length() == 0 ? "" : ", ").append(local.getTipo());
      }
    }
    return pendientes;
  }

  private static void reportPublishError(StoreGateway gateway) {
    // The gateway's getLastError text is shown as the error. When it is null or empty, a generic
    // message is used.
    String error = gateway.getLastError();
    AppUtils.mostrarNotificacion(
        "TIENDA EN LÍNEA",
        error == null || error.isEmpty() ? "NO FUE POSIBLE PUBLICAR EL PRODUCTO" : error,
        8);
  }
}
