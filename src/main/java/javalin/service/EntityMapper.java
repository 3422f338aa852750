/*
 * Converts customer, product and supplier model objects to and from loosely typed string-keyed
 * maps for serialization. The getString, getInt, getFloat and getBoolean helpers read map values
 * tolerantly. They substitute a default for missing or unparseable entries instead of throwing,
 * and both fromMap methods rely on them. productToMap flattens a product with its sale
 * presentations, purchase prices, extra codes, expiry lots and package components into nested
 * lists of maps. productFromMap rebuilds those lists from the same key names, so a map produced by
 * one can mostly be fed to the other. All methods are static and no state is kept.
 */
package javalin.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modelo.cliente.Cliente;
import modelo.cliente.Proveedor;
import modelo.producto.Classification;
import modelo.producto.LoteCaducidad;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoCodigo;
import modelo.producto.ProductoPaquete;
import modelo.producto.ProductoPresentacion;

public final class EntityMapper {

  // ===== Helpers =====

  public static String getString(Map<String, Object> m, String key) {
    Object v;
    // A missing key and a key mapped to null both yield the empty string, so callers never receive
    // null; any other value goes through toString, e.g. 42 becomes "42".
    return (v = m.get(key)) == null ? "" : v.toString();
  }

  /**
   * Returns def when the key is missing or null. Number values are truncated via intValue, e.g.
   * 3.9 gives 3. Strings must be plain integers: "12" gives 12, while "12.5", "abc" or a value
   * beyond the int range raise NumberFormatException internally and fall back to def.
   */
  public static int getInt(Map<String, Object> m, String key, int def) {
    Object v;
    if ((v = m.get(key)) == null) return def;
    if (v instanceof Number) return ((Number) v).intValue();
    try {
      return Integer.parseInt(v.toString());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /**
   * Same rules as getInt but for floats: Numbers convert via floatValue, text such as "2.5" parses
   * to 2.5, and unparseable text returns def.
   */
  public static float getFloat(Map<String, Object> m, String key, float def) {
    Object v;
    if ((v = m.get(key)) == null) return def;
    if (v instanceof Number) return ((Number) v).floatValue();
    try {
      return Float.parseFloat(v.toString());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  public static boolean getBoolean(Map<String, Object> m, String key) {
    Object v;
    // True only when the value's text equals "true" ignoring case, so Boolean.TRUE or "TRUE"
    // count, while null, a missing key, "yes" or the number 1 all give false.
    return (v = m.get(key)) != null && Boolean.parseBoolean(v.toString());
  }

  // ===== Cliente =====

  public static Map<String, Object> customerToMap(Cliente c) {
    // c must not be null, since it is dereferenced without a check; values are copied exactly as
    // the getters return them, without empty-string normalization.
    Map<String, Object> m = new HashMap<>();
    m.put("id", c.getId());
    m.put("idZona", c.getIdZona());
    m.put("nombre", c.getNombre());
    m.put("telefono", c.getTelefono());
    m.put("email", c.getEmail());
    m.put("saldo", c.getSaldo());
    m.put("limiteCredito", c.getLimiteCredito());
    m.put("limiteCreditoIlimitado", c.getLimiteCreditoIlimitado());
    m.put("direccion", c.getDireccion());
    m.put("comentario", c.getComentario());
    m.put("puntos", c.getPuntos());
    m.put("habilitarPuntos", c.isHabilitarPuntos());
    m.put("rfc", c.getRfc());
    m.put("razonSocial", c.getRazonSocial());
    m.put("regimenFiscal", c.getRegimenFiscal());
    m.put("codigoPostalFiscal", c.getCodigoPostalFiscal());
    m.put("usoCfdi", c.getUsoCfdi());
    m.put("emailFacturacion", c.getEmailFacturacion());
    return m;
  }

  public static Cliente customerFromMap(Map<String, Object> m) {
    // The id key is not read here. A missing zone defaults to 1 and the amounts to 0. An absent
    // limiteCreditoIlimitado key means unlimited credit (true), but a key that is present with
    // null or any text other than true means false.
    return new Cliente(
        getInt(m, "idZona", 1),
        getString(m, "nombre"),
        getString(m, "telefono"),
        getString(m, "email"),
        getFloat(m, "saldo", 0),
        getString(m, "direccion"),
        getString(m, "comentario"),
        getFloat(m, "puntos", 0),
        getBoolean(m, "habilitarPuntos"),
        getFloat(m, "limiteCredito", 0),
        m.containsKey("limiteCreditoIlimitado") ? getBoolean(m, "limiteCreditoIlimitado") : true,
        getString(m, "rfc"),
        getString(m, "razonSocial"),
        getString(m, "regimenFiscal"),
        getString(m, "codigoPostalFiscal"),
        getString(m, "usoCfdi"),
        getString(m, "emailFacturacion"));
  }

  // ===== Producto =====

  public static Map<String, Object> productToMap(Producto p) {
    // A null product yields an empty, mutable map rather than null.
    if (p == null) return new HashMap<>();
    Map<String, Object> m = new HashMap<>();
    m.put("id", p.getId());
    // Nullable text fields are normalized to "" throughout, so consumers of the map see strings
    // instead of nulls; numeric and boolean getters are copied as they are.
    m.put("codigoBarras", p.getCodigoBarras() != null ? p.getCodigoBarras() : "");
    // The product's clave is exposed under the key claveAlterna, which is the name productFromMap
    // reads.
    m.put("claveAlterna", p.getClave() != null ? p.getClave() : "");
    m.put("idMarca", p.getIdMarca());
    // Brand and classification descriptions are trimmed, and become "" when either the related
    // object or its description is null.
    m.put("marca", p.getMarca() != null && p.getMarca().getDescripcion() != null ? p.getMarca().getDescripcion().trim() : "");
    m.put("idClasificacion", p.getIdClasificacion());
    m.put("clasificacion", p.getClasificacion() != null && p.getClasificacion().getDescripcion() != null ? p.getClasificacion().getDescripcion().trim() : "");
    m.put("descripcion", p.getDescripcion() != null ? p.getDescripcion() : "");
    m.put("existencia", p.getExistencia());
    m.put("visible", p.isVisible());
    m.put("precioCompra", p.getPrecioCompra());
    // precio de la primera presentación (orden 1) como precio de venta por defecto
    float precioVenta;
    // Worked case: if the orden-1 presentation has price 0 and the first listed presentation costs
    // 12.5, the lookup yields 0, the fallback below replaces it, and precioVenta ends at 12.5;
    // with no presentations at all it stays 0.
    precioVenta = p.buscarPrecioVentaPorOrden(1) != null ? p.buscarPrecioVentaPorOrden(1).getPrecioVenta() : 0f;
    // The fallback also runs when no orden-1 presentation exists, and it takes list position 0,
    // not the lowest orden.
    if (precioVenta == 0 && p.getListaPrecioVenta() != null && !p.getListaPrecioVenta().isEmpty()) {
      precioVenta = p.getListaPrecioVenta().get(0).getPrecioVenta();
    }
    m.put("precioVenta", precioVenta);
    m.put("existenciaMinima", p.getExistenciaMinima());
    m.put("preloadedProduct", p.isPreloaded());
    m.put("accesoDirecto", p.isAccesoDirecto());
    m.put("rutaImg", p.getRutaImg() != null ? p.getRutaImg() : "");
    m.put("granel", p.isGranel());
    m.put("metro", p.isMetro());
    m.put("existenciaMaxima", p.getExistenciaMaxima());
    m.put("fechaCreado", p.getFechaCreado() != null ? p.getFechaCreado() : "");
    m.put("fechaActualizado", p.getFechaActualizado() != null ? p.getFechaActualizado() : "");
    m.put("isOnline", p.isOnline());
    m.put("idOnlineExterno", p.getIdOnlineExterno());
    m.put("plataforma", p.getPlataforma());
    m.put("isPaquete", p.isPaquete());
    m.put("isServicio", p.isServicio());
    m.put("isDescuento", p.isDescuento());
    m.put("isLoteCaducidad", p.isLoteCaducidad());
    m.put("isVariante", p.isVariante());
    m.put("idVariante", p.getIdVariante());
    m.put("fechaVenta", p.getFechaVenta());
    m.put("fechaCompra", p.getFechaCompra());
    m.put("isReceta", p.isReceta());
    m.put("hasCodigo", p.isHasCodigo());
    m.put("peso", p.getPeso());
    m.put("claveSat", p.getClaveSat() != null ? p.getClaveSat() : "");
    m.put("ubicacion", p.getUbicacion() != null ? p.getUbicacion() : "");
    m.put("puntos", p.getPuntos());
    m.put("caracteristicas", p.getCaracteristicas() != null ? p.getCaracteristicas() : "");
    m.put("isEnvase", p.isEnvase());
    m.put("cantidadEnvase", p.getCantidadEnvase());
    m.put("urlOnline", p.getUrlOnline() != null ? p.getUrlOnline() : "");
    m.put("isFacturable", p.isFacturable());
    // A null tax-object code is written as "02", the same value productFromMap substitutes for a
    // blank one.
    m.put("objetoImpuesto", p.getObjetoImpuesto() != null ? p.getObjetoImpuesto() : "02");
    // Sale and purchase counters go out as numeroVentas and numeroCompras, the names
    // productFromMap reads back.
    m.put("numeroVentas", p.getNumVentas());
    m.put("numeroCompras", p.getNumCompras());
    m.put("notificar", p.isNotificar());

    // Presentaciones de precio de venta
    List<Map<String, Object>> precios = new ArrayList<>();
    // Each nested list below is always put in the map, left empty when the product's list is null,
    // and null elements are skipped rather than emitted.
    if (p.getListaPrecioVenta() != null) {
      for (ProductoPresentacion pp : p.getListaPrecioVenta()) {
        if (pp == null) {
          continue;
        }
        Map<String, Object> pm;
        (pm = new HashMap<>()).put("id", pp.getId());
        pm.put("idProducto", pp.getIdProducto());
        pm.put("orden", pp.getOrden());
        // The sale price is keyed precio, which productFromMap passes back as the presentation's
        // price.
        pm.put("precio", pp.getPrecioVenta());
        pm.put("tipo", pp.getTipo() != null ? pp.getTipo() : "");
        pm.put("cantidad", pp.getCantidad());
        pm.put("isOnline", pp.isOnline());
        pm.put("isOnlineSync", pp.isOnlineSync());
        pm.put("utilidad", pp.getUtilidad());
        precios.add(pm);
      }
    }
    m.put("preciosVenta", precios);

    // Precios de compra
    List<Map<String, Object>> precioCompras = new ArrayList<>();
    if (p.getListaPrecioCompra() != null) {
      for (PrecioCompra pc : p.getListaPrecioCompra()) {
        if (pc == null) {
          continue;
        }
        // The id key carries getIdInterno, and productFromMap hands it back as the first
        // PrecioCompra constructor argument.
        Map<String, Object> pm;
        (pm = new HashMap<>()).put("id", pc.getIdInterno());
        pm.put("idProducto", pc.getIdProducto());
        pm.put("idProveedor", pc.getIdProveedor());
        pm.put("tipo", pc.getTipo() != null ? pc.getTipo() : "");
        pm.put("precio", pc.getPrecio());
        pm.put("cantidad", pc.getCantidad());
        pm.put("iva", pc.getIva());
        pm.put("descuento", pc.getDescuento());
        pm.put("ieps", pc.getIeps());
        precioCompras.add(pm);
      }
    }
    m.put("preciosCompra", precioCompras);

    // Códigos del producto
    List<Map<String, Object>> prodCodigos = new ArrayList<>();
    if (p.getListaProductoCodigo() != null) {
      for (ProductoCodigo pc : p.getListaProductoCodigo()) {
        if (pc == null) {
          continue;
        }
        Map<String, Object> pm;
        (pm = new HashMap<>()).put("idProducto", pc.getIdProducto());
        pm.put("codigo", pc.getCodigo() != null ? pc.getCodigo() : "");
        pm.put("cantidad", pc.getCantidad());
        pm.put("readByCantidad", pc.isReadByCantidad());
        prodCodigos.add(pm);
      }
    }
    m.put("productoCodigos", prodCodigos);

    // Lotes de caducidad
    List<Map<String, Object>> lotes = new ArrayList<>();
    if (p.getListaLoteCaducidads() != null) {
      for (LoteCaducidad lc : p.getListaLoteCaducidads()) {
        if (lc == null) {
          continue;
        }
        Map<String, Object> lm;
        (lm = new HashMap<>()).put("id", lc.getId());
        lm.put("idProducto", lc.getIdProducto());
        lm.put("lote", lc.getLote() != null ? lc.getLote() : "");
        lm.put("fechaCaducidad", lc.getFechaCaducidad() != null ? lc.getFechaCaducidad() : "");
        lm.put("fechaAgregado", lc.getFechaAgregado() != null ? lc.getFechaAgregado() : "");
        lm.put("existenciaFinal", lc.getExistenciaFinal());
        lm.put("fechaAgotado", lc.getFechaAgotado() != null ? lc.getFechaAgotado() : "");
        lm.put("presentacion", lc.getPresentacion() != null ? lc.getPresentacion() : "");
        // estado is derived, not stored: a lot with existenciaFinal 3 is ACTIVO, and one with 0 or
        // a negative value is AGOTADO; productFromMap does not read this key.
        lm.put("estado", lc.getExistenciaFinal() > 0 ? "ACTIVO" : "AGOTADO");
        lotes.add(lm);
      }
    }
    m.put("lotesCaducidad", lotes);

    // Productos de paquete
    List<Map<String, Object>> paquetes = new ArrayList<>();
    if (p.getListaProductoPaquete() != null) {
      for (ProductoPaquete pp : p.getListaProductoPaquete()) {
        // Entries are skipped when the entry or its product is null, because every field below
        // except the quantity and row id is read from that product.
        if (pp == null || pp.getProducto() == null) {
          continue;
        }
        // Only a summary of the component is emitted: the package row id from
        // getIdProductoProducto, the component's id, description, barcode and purchase price, and
        // the quantity.
        Map<String, Object> pm;
        (pm = new HashMap<>()).put("idProductoPaquete", pp.getIdProductoProducto());
        pm.put("idProducto", pp.getProducto().getId());
        pm.put("cantidad", pp.getCantidad());
        pm.put("descripcion", pp.getProducto().getDescripcion() != null ? pp.getProducto().getDescripcion() : "");
        pm.put("codigoBarras", pp.getProducto().getCodigoBarras() != null ? pp.getProducto().getCodigoBarras() : "");
        pm.put("precioCompra", pp.getProducto().getPrecioCompra());
        paquetes.add(pm);
      }
    }
    m.put("productosPaquete", paquetes);

    return m;
  }

  public static Producto productFromMap(Map<String, Object> m) {
    // A null map yields null, unlike productToMap, which never returns null.
    if (m == null) return null;

    String codigoBarras = getString(m, "codigoBarras");
    String claveAlterna = getString(m, "claveAlterna");
    // Missing or unparseable brand and classification ids default to 1; further down, minimum
    // stock defaults to 5 and maximum stock to 10.
    int idMarca = getInt(m, "idMarca", 1);
    int idClasificacion = getInt(m, "idClasificacion", 1);
    String descripcion = getString(m, "descripcion");
    float existencia = getFloat(m, "existencia", 0);
    float precioCompra = getFloat(m, "precioCompra", 0);
    float existenciaMinima = getFloat(m, "existenciaMinima", 5);
    boolean accesoDirecto = getBoolean(m, "accesoDirecto");
    String rutaImg = getString(m, "rutaImg");
    boolean granel = getBoolean(m, "granel");
    float existenciaMaxima = getFloat(m, "existenciaMaxima", 10);
    String fechaCreado = getString(m, "fechaCreado");
    String fechaActualizado = getString(m, "fechaActualizado");
    // An absent visible key means visible, but a present key is parsed, so null or "false" hides
    // the product; isFacturable below follows the same rule.
    boolean visible = !m.containsKey("visible") || getBoolean(m, "visible");
    boolean isOnline = getBoolean(m, "isOnline");
    String idOnline = getString(m, "idOnlineExterno");
    boolean isPaquete = getBoolean(m, "isPaquete");
    boolean isServicio = getBoolean(m, "isServicio");
    boolean isDescuento = getBoolean(m, "isDescuento");
    boolean isLoteCaducidad = getBoolean(m, "isLoteCaducidad");
    boolean isVariante = getBoolean(m, "isVariante");
    int idVariante = getInt(m, "idVariante", 0);
    String fechaVenta = getString(m, "fechaVenta");
    String fechaCompra = getString(m, "fechaCompra");
    boolean isReceta = getBoolean(m, "isReceta");
    boolean hasCodigo = getBoolean(m, "hasCodigo");
    float peso = getFloat(m, "peso", 0);
    String claveSat = getString(m, "claveSat");
    String ubicacion = getString(m, "ubicacion");
    float puntos = getFloat(m, "puntos", 0);
    String caracteristicas = getString(m, "caracteristicas");
    boolean isEnvase = getBoolean(m, "isEnvase");
    int cantidadEnvase = getInt(m, "cantidadEnvase", 0);
    boolean notificar = getBoolean(m, "notificar");

    // Passes the parsed values in the constructor's positional order, with several positions fixed
    // to literals. The id, numeroVentas and numeroCompras are read inline, with 0 when missing.
    // metro is then applied through setMetroAlterno on the new product.
    Producto p;
    (p = new Producto(
            getInt(m, "id", 0),
            codigoBarras,
            claveAlterna,
            new Marca(idMarca, getString(m, "marca")),
            new Classification(idClasificacion, getString(m, "clasificacion")),
            descripcion,
            existencia,
            precioCompra,
            existenciaMinima,
            accesoDirecto,
            rutaImg,
            granel,
            existenciaMaxima,
            fechaCreado,
            fechaActualizado,
            false,
            visible,
            isOnline,
            idOnline,
            isPaquete,
            isServicio,
            isDescuento,
            isLoteCaducidad,
            isVariante,
            idVariante,
            fechaVenta,
            fechaCompra,
            isReceta,
            hasCodigo,
            peso,
            claveSat,
            ubicacion,
            puntos,
            caracteristicas,
            isEnvase,
            cantidadEnvase,
            getInt(m, "numeroVentas", 0),
            getInt(m, "numeroCompras", 0),
            0,
            0,
            0,
            0,
            notificar))
        .setMetroAlterno(getBoolean(m, "metro"));
    p.setUrlOnline(getString(m, "urlOnline"));
    p.setFacturable(!m.containsKey("isFacturable") || getBoolean(m, "isFacturable"));
    // A missing, empty or whitespace-only objetoImpuesto falls back to "02", because isBlank
    // treats all three alike.
    p.setObjetoImpuesto(getString(m, "objetoImpuesto").isBlank() ? "02" : getString(m, "objetoImpuesto"));

    // vRaw is reused for each nested list. A list is replaced only when its key holds a List, so
    // an absent or non-list value leaves that list untouched by this method.
    Object vRaw;
    // Presentaciones de precio de venta
    if ((vRaw = m.get("preciosVenta")) instanceof List) {
      ArrayList<ProductoPresentacion> presentaciones = new ArrayList<>();
      // Non-map elements are skipped silently. Child rows default their product id to the parent's
      // id, e.g. parent id 7 with no idProducto gives 7. A blank tipo becomes PIEZA, a missing
      // orden becomes 1 and a missing cantidad becomes 1.
      for (Object obj : (List<?>) vRaw) {
        if (obj instanceof Map) {
          // The unchecked cast accepts any Map; keys are only looked up as strings, so entries
          // under non-string keys are simply never found.
          Map<String, Object> vm = (Map<String, Object>) obj;
          presentaciones.add(
              new ProductoPresentacion(
                  getInt(vm, "id", 0),
                  getInt(vm, "idProducto", p.getId()),
                  getInt(vm, "orden", 1),
                  getString(vm, "tipo").isBlank() ? "PIEZA" : getString(vm, "tipo"),
                  getFloat(vm, "precio", 0),
                  getFloat(vm, "cantidad", 1),
                  getBoolean(vm, "isOnline"),
                  getBoolean(vm, "isOnlineSync"),
                  getFloat(vm, "utilidad", 0)));
        }
      }
      p.setListaPrecioVenta(presentaciones);
    }

    // Precios de compra
    if ((vRaw = m.get("preciosCompra")) instanceof List) {
      // Purchase rows follow the same defaults, with supplier id 1 and tax and discount amounts 0
      // when missing.
      ArrayList<PrecioCompra> precios = new ArrayList<>();
      for (Object obj : (List<?>) vRaw) {
        if (obj instanceof Map) {
          Map<String, Object> vm = (Map<String, Object>) obj;
          precios.add(
              new PrecioCompra(
                  getInt(vm, "id", 0),
                  getInt(vm, "idProducto", p.getId()),
                  getInt(vm, "idProveedor", 1),
                  getString(vm, "tipo").isBlank() ? "PIEZA" : getString(vm, "tipo"),
                  getFloat(vm, "precio", 0),
                  getFloat(vm, "cantidad", 1),
                  getFloat(vm, "iva", 0),
                  getFloat(vm, "descuento", 0),
                  getFloat(vm, "ieps", 0)));
        }
      }
      p.setListaPrecioCompra(precios);
    }

    // Códigos adicionales
    if ((vRaw = m.get("productoCodigos")) instanceof List) {
      // Extra codes default to quantity 1, and a missing codigo becomes "".
      ArrayList<ProductoCodigo> codigos = new ArrayList<>();
      for (Object obj : (List<?>) vRaw) {
        if (obj instanceof Map) {
          Map<String, Object> vm = (Map<String, Object>) obj;
          codigos.add(
              new ProductoCodigo(
                  getInt(vm, "idProducto", p.getId()),
                  getString(vm, "codigo"),
                  getInt(vm, "cantidad", 1),
                  getBoolean(vm, "readByCantidad")));
        }
      }
      p.setListaProductoCodigo(codigos);
    }

    // Lotes de caducidad
    if ((vRaw = m.get("lotesCaducidad")) instanceof List) {
      // Lot fields map back one to one; the derived estado key written by productToMap is ignored.
      ArrayList<LoteCaducidad> lotes = new ArrayList<>();
      for (Object obj : (List<?>) vRaw) {
        if (obj instanceof Map) {
          Map<String, Object> vm = (Map<String, Object>) obj;
          lotes.add(
              new LoteCaducidad(
                  getInt(vm, "id", 0),
                  getInt(vm, "idProducto", p.getId()),
                  getString(vm, "lote"),
                  getString(vm, "fechaCaducidad"),
                  getString(vm, "fechaAgregado"),
                  getFloat(vm, "existenciaFinal", 0),
                  getString(vm, "fechaAgotado"),
                  getString(vm, "presentacion")));
        }
      }
      p.setListaLoteCaducidads(lotes);
    }

    // Components are rebuilt as minimal products carrying only id, barcode, description and
    // purchase price; every other constructor argument is a fixed literal, so no other component
    // detail is restored.
    if ((vRaw = m.get("productosPaquete")) instanceof List) {
      ArrayList<ProductoPaquete> items = new ArrayList<>();
      for (Object obj : (List<?>) vRaw) {
        if (!(obj instanceof Map)) {
          continue;
        }
        Map<String, Object> vm = (Map<String, Object>) obj;
        // A missing or unparseable component id gives 0.
        int idComponente = getInt(vm, "idProducto", 0);
        Producto producto =
            new Producto(
                idComponente,
                getString(vm, "codigoBarras"),
                "",
                new Marca(1, ""),
                new Classification(1, ""),
                getString(vm, "descripcion"),
                0,
                getFloat(vm, "precioCompra", 0),
                0,
                false,
                "",
                false,
                0,
                "",
                "",
                false,
                true,
                false,
                Integer.valueOf(0),
                false,
                false,
                false,
                false,
                false,
                0,
                "",
                "",
                false,
                false,
                0,
                "",
                "",
                0,
                "",
                false,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                false);
        // The package row id defaults to the parent product's id when idProductoPaquete is
        // missing, and the quantity defaults to 1.
        items.add(
            new ProductoPaquete(getInt(vm, "idProductoPaquete", p.getId()), producto, getFloat(vm, "cantidad", 1)));
      }
      p.setListaProductoPaquete(items);
    }
    return p;
  }

  /**
   * Maps each non-null product in list order; a null list yields an empty list, never null.
   */
  public static List<Map<String, Object>> productsToMaps(ArrayList<Producto> productos) {
    List<Map<String, Object>> result = new ArrayList<>();
    if (productos == null) return result;
    for (Producto p : productos) {
      if (p != null) result.add(productToMap(p));
    }
    return result;
  }

  // ===== Proveedor =====

  public static Map<String, Object> supplierToMap(Proveedor proveedor) {
    // proveedor must not be null; fields are copied as returned, without the empty-string
    // normalization used for products.
    Map<String, Object> result;
    (result = new HashMap<>()).put("id", proveedor.getId());
    result.put("nombre", proveedor.getNombre());
    result.put("telefono", proveedor.getTelefono());
    result.put("email", proveedor.getEmail());
    result.put("comentario", proveedor.getComentario());
    result.put("diasPedido", proveedor.getDiasPedido());
    result.put("diasEntrega", proveedor.getDiasEntrega());
    result.put("activo", proveedor.isActivo());
    return result;
  }
}
