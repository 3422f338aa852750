package modelo.ventaonline;

import api.AppUtils;
import api.licences_ml.LicenceService;

import modelo.ecommerce.pedido.RemoteProduct;
import modelo.ecommerce.pedido.RemoteVariant;
import modelo.producto.Classification;
import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

public final class VentaOnlineEntryBuilder {
  /**
   * URL base de las imagenes de la tienda en linea. Se lee de la licencia; si no existe o esta
   * vacia se usa el respaldo.
   */
  private static final String IMAGES_BASE_URL_FALLBACK = "https://cdn.tienda.example/500/";

  private static String getImagesBaseUrl() {
    String u = LicenceService.getVariableValue("cdn_images_url", IMAGES_BASE_URL_FALLBACK);
    if (u == null || u.trim().isEmpty()) return IMAGES_BASE_URL_FALLBACK;
    u = u.trim();
    return u.endsWith("/") ? u : u + "/";
  }

  // Construye la entrada con todas las presentaciones como variaciones, o una simple si solo
  // existe una presentacion.
  public static RemoteProduct buildEntry(Producto producto) {
    RemoteProduct e = buildBaseEntry(producto);
    // More than one presentation makes the product VARIABLE. An empty list gives a SIMPLE entry
    // with no variations.
    boolean variable = producto.getListaPrecioVenta().size() > 1;
    e.setTipo(variable ? RemoteProduct.ProductType.VARIABLE : RemoteProduct.ProductType.SIMPLE);
    for (ProductoPresentacion variant : producto.getListaPrecioVenta()) {
      // Stock per presentation is the base stock divided by the units in that presentation,
      // truncated. A quantity below 1 counts as 1. For example, 25 units sold in boxes of 12 gives
      // 2.
      int existencia = (int) (producto.getExistencia() / Math.max(1f, variant.getCantidad()));
      e.addVariante(buildVariantRow(producto, variant, existencia, variable));
    }
    return e;
  }

  // Construye una entrada simple con una sola presentacion, buscada por su tipo.
  public static RemoteProduct buildVariantEntry(Producto producto, String variantType) {
    ProductoPresentacion variant = producto.buscarPrecioVenta(variantType);
    RemoteProduct e = buildBaseEntry(producto).setTipo(RemoteProduct.ProductType.SIMPLE);
    int existencia = (int) (producto.getExistencia() / Math.max(1f, variant.getCantidad()));
    e.addVariante(buildVariantRow(producto, variant, existencia, false));
    return e;
  }

  private static RemoteProduct buildBaseEntry(Producto p) {
    RemoteProduct e = new RemoteProduct()
        .setSku(p.getCodigoBarras())
        .setNombre(p.getDescripcion())
        .setDescripcion(p.getDescripcion())
        .setExistenciaBase(p.getExistencia())
        // Un servicio se publica sin control de existencias.
        .setManejaStock(!p.isServicio())
        .setUrlImagen(getImagesBaseUrl() + p.getCodigoBarras() + ".webp")
        .setUrlPublica(p.getUrlPublica())
        .setRutaImagenLocal(AppUtils.getRutaImagenes() + p.getId() + ".png")
        .setEstadoPublicacion("publish");

    // Usa el ID remoto del producto cuando ya esta enlazado.
    String externalId = p.getIdOnlineExterno();
    // An empty external ID leaves the remote ID unset.
    if (!externalId.isEmpty()) e.setIdRemoto(externalId);

    Classification clasificacion = p.getClasificacion();
    if (clasificacion != null) {
      e.setCategoriaNombre(clasificacion.getDescripcion());
      // Solo exporta el ID remoto cuando la categoria existe en linea.
      if (clasificacion.isOnline()) {
        e.setIdCategoriaRemoto(String.valueOf(clasificacion.getIdOnline()));
      }
    }
    return e;
  }

  private static RemoteVariant buildVariantRow(
      Producto p, ProductoPresentacion variant, int existencia, boolean variable) {
    // En un producto variable el SKU de cada variacion lleva el tipo como sufijo.
    String sku = variable ? p.getCodigoBarras() + "-" + variant.getTipo().trim() : p.getCodigoBarras();
    return new RemoteVariant()
        .setSkuVariante(sku)
        .setOpcionAtributo(variant.getTipo().trim())
        .setPrecio(variant.getPrecioVenta())
        .setExistencia(Math.max(existencia, 0))
        .setCantidadBase(Math.max(1f, variant.getCantidad()))
        .setManejaStock(!p.isServicio())
        .setIdPrecioVentaLocal(variant.getId())
        .setIdRemoto(variant.getIdOnline());
  }
}
