/*
 * Creates, rewrites or merges product records and their child rows (sale presentations, purchase
 * prices, alternate codes, expiry lots and package members) from loosely typed request maps.
 * guardarProducto picks a path from the id, the edicionCompleta flag and a barcode lookup:
 * actualizarProducto for a full rewrite, sincronizarPrecios for a light merge, or a fresh insert.
 * ejecutarAccionMasiva runs bulk actions chosen by name, and the per-row endpoints check one price
 * or code, write it, reload the product and can copy its price lists onto other products in the
 * same variant group. Results go back as maps built by EntityMapper, and the parsing helpers at
 * the end accept numbers, strings or nulls.
 */
package javalin.service;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import api.AppUtils;
import app.cache.ProductCache;
import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;
import modelo.producto.Classification;
import modelo.producto.HistorialProducto;
import modelo.producto.LoteCaducidad;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.PriceHistory;
import modelo.producto.Producto;
import modelo.producto.ProductoCodigo;
import modelo.producto.ProductoPaquete;
import modelo.producto.ProductoPresentacion;
import modelo.variante.VariantDetail;

/**
 * Guardar / actualizar. Soporta edición completa y upsert simple.
 */
public final class ProductoService
{
/**
 * Requires a non-blank trimmed barcode, then tries three paths in order. First, when
 * edicionCompleta is set and the id loads, the product is fully rewritten. Second, when the
 * barcode matches a product, soloSiNoExiste returns that product untouched, edicionCompleta
 * rewrites it, and otherwise a few fields are merged. Third, a new product is inserted. Example:
 * id 7, no edicionCompleta, and a barcode that belongs to product 12 go to the merge path on
 * product 12, and id 7 is ignored.
 */
public final Map<String, Object> guardarProducto(Map<String, Object> datos)
{
// The trimmed barcode is the key for every later branch, including the fallback lookup in the
// insert's error handler.
String codigoBarras = EntityMapper.getString(datos, "codigoBarras").trim();
if (codigoBarras.isBlank()) { throw new IllegalArgumentException("Código de barras requerido."); }

int id = EntityMapper.getInt(datos, "id", 0);
boolean edicionCompleta = EntityMapper.getBoolean(datos, "edicionCompleta");

if (edicionCompleta && id > 0)
{
var existente = new Producto(id);
// A Producto built from an id that reports getId() of 0 counts as missing, so a stale id falls
// through to the barcode lookup instead of failing.
if (existente.getId() > 0) { return actualizarProducto(existente, datos); }
}

var existentePorCodigo = buscarProductoPorCodigo(codigoBarras);
if (existentePorCodigo != null && existentePorCodigo.getId() > 0)
{
// With soloSiNoExiste, sending an existing barcode is a read: the current product map comes back
// and nothing is written.
if (EntityMapper.getBoolean(datos, "soloSiNoExiste")) { return obtenerPorId(existentePorCodigo.getId()); }
if (edicionCompleta) { return actualizarProducto(existentePorCodigo, datos); }

int idExistente = existentePorCodigo.getId();
// In this light merge only keys present in datos are applied, and absent keys keep their stored
// values. actualizarProducto, by contrast, overwrites most fields.
if (datos.containsKey("visible")) { existentePorCodigo.actualizarVisible(EntityMapper.getBoolean(datos, "visible")); }
if (datos.containsKey("descripcion") && !EntityMapper.getString(datos, "descripcion").isBlank())
{
// Normalised the same way as on insert (quotes become spaces, trimmed, upper-cased), so a write
// happens only when the text really differs from the stored one.
String desc = EntityMapper.getString(datos, "descripcion").replace("'", " ").trim().toUpperCase();
if (!desc.equalsIgnoreCase(existentePorCodigo.getDescripcion())) { existentePorCodigo.actualizarDescripcion(desc); }
}
if (datos.containsKey("claveAlterna"))
{
String clave = EntityMapper.getString(datos, "claveAlterna").replace("'", " ");
if (!clave.equalsIgnoreCase(existentePorCodigo.getClaveAlterna())) { existentePorCodigo.actualizarClaveAlterna(clave); }
}
if (datos.containsKey("precioCompra"))
{
// Falls back to the stored price when the value can't be read. The 0.001 tolerance skips writes
// for float noise, for example 10.0004 against 10.0.
float pc = EntityMapper.getFloat(datos, "precioCompra", existentePorCodigo.getPrecioCompra());
if (Math.abs(pc - existentePorCodigo.getPrecioCompra()) > 0.001f) { existentePorCodigo.actualizarPrecioCompra(pc); }
}
// Price lists and codes are merged without deleting anything, then the product is reloaded by id
// so the response shows the stored state.
sincronizarPrecios(idExistente, datos, existentePorCodigo);
return obtenerPorId(idExistente);
}

// Resolved before construction so that the product points at group 1 unless the given variant row
// exists.
int idVariante = resolverIdVariante(datos);

// Positional constructor, so argument order matters. Defaults: idMarca and idClasificacion 1,
// precioCompra 1, existenciaMinima 5, existenciaMaxima 10. visible is true when the key is absent,
// idOnlineExterno wins over idOnline, and isVariante holds only when the resolved group id is
// above 1.
var producto = new Producto(
        codigoBarras,
        EntityMapper.getString(datos, "claveAlterna").replace("'", " "),
        new Marca(EntityMapper.getInt(datos, "idMarca", 1), ""),
        new Classification(EntityMapper.getInt(datos, "idClasificacion", 1), ""),
        EntityMapper.getString(datos, "descripcion").replace("'", " ").trim().toUpperCase(),
        EntityMapper.getFloat(datos, "existencia", 0f),
        EntityMapper.getFloat(datos, "precioCompra", 1f),
        EntityMapper.getFloat(datos, "existenciaMinima", 5f),
        EntityMapper.getBoolean(datos, "accesoDirecto"),
        EntityMapper.getString(datos, "rutaImg").replace("'", " "),
        EntityMapper.getBoolean(datos, "granel"),
        EntityMapper.getFloat(datos, "existenciaMaxima", 10f),
        "", false,
        !datos.containsKey("visible") || EntityMapper.getBoolean(datos, "visible"),
        EntityMapper.getBoolean(datos, "isOnline"),
        EntityMapper.getString(datos, datos.containsKey("idOnlineExterno") ? "idOnlineExterno" : "idOnline"),
        EntityMapper.getBoolean(datos, "isPaquete"),
        EntityMapper.getBoolean(datos, "isServicio"),
        EntityMapper.getBoolean(datos, "isDescuento"),
        EntityMapper.getBoolean(datos, "isLoteCaducidad"),
        idVariante > 1 && EntityMapper.getBoolean(datos, "isVariante"),
        idVariante,
        "", "",
        EntityMapper.getBoolean(datos, "isReceta"),
        EntityMapper.getBoolean(datos, "hasCodigo"),
        EntityMapper.getFloat(datos, "peso", 0f),
        EntityMapper.getString(datos, "claveSat").replace("'", " "),
        EntityMapper.getString(datos, "ubicacion").replace("'", " "),
        EntityMapper.getFloat(datos, "puntos", 0f),
        EntityMapper.getString(datos, "caracteristicas").replace("'", " "),
        EntityMapper.getBoolean(datos, "isEnvase"),
        EntityMapper.getInt(datos, "cantidadEnvase", 0),
        0, 0, 0, 0, 0, 0,
        EntityMapper.getBoolean(datos, "notificar"));
producto.setMetro(EntityMapper.getBoolean(datos, "metro"));
producto.setUrlOnline(EntityMapper.getString(datos, "urlOnline"));
// isFacturable defaults to true when the key is absent, and a blank objetoImpuesto falls back to
// the literal "02".
producto.setFacturable(!datos.containsKey("isFacturable") || EntityMapper.getBoolean(datos, "isFacturable"));
producto.setObjetoImpuesto(EntityMapper.getString(datos, "objetoImpuesto").isBlank() ? "02" : EntityMapper.getString(datos, "objetoImpuesto"));

int idGuardado = 0;
try
{
// When the caller sends id > 0 and neither that id nor the barcode (compared upper-case) exists,
// the insert keeps the caller's id. The stored id is then read back by barcode.
if (id > 0
        && DatabaseConnectionManager.getInstance()
                .queryRows("SELECT id FROM producto WHERE id = " + id + " LIMIT 1").isEmpty()
        && DatabaseConnectionManager.getInstance()
                .queryRowsWithParams("SELECT id FROM producto WHERE UPPER(codigo_barras) = ? LIMIT 1",
                        List.of(codigoBarras.toUpperCase()))
                .isEmpty())
{
producto.insertarConId(id);
var fila = obtenerPorCodigo(codigoBarras);
idGuardado = fila == null ? 0 : EntityMapper.getInt(fila, "id", 0);
}
// The normal path when no id was given, and also the fallback when inserting with a fixed id
// yielded no readable row.
if (idGuardado <= 0) { idGuardado = producto.insert(); }
}
catch (Exception ex)
{
// On any failure during insert, the barcode is looked up again. If a product with it exists by
// now, prices are merged into it and it is returned; otherwise the original exception is rethrown.
var porCodigo = buscarProductoPorCodigo(codigoBarras);
if (porCodigo != null && porCodigo.getId() > 0)
{
sincronizarPrecios(porCodigo.getId(), datos, porCodigo);
return obtenerPorId(porCodigo.getId());
}
throw ex;
}
// A non-positive id after both insert attempts is a hard failure.
if (idGuardado <= 0) { throw new IllegalStateException("No se pudo guardar el producto " + codigoBarras); }
// The id is set so the history row below and later writes refer to the stored product.
producto.setId(idGuardado);

// extraerMapas ignores non-map entries and gives an empty list when the key is absent. Sale rows
// default to orden 1, tipo PIEZA, precio 1 and cantidad 1.
for (var pv : extraerMapas(datos.get("preciosVenta")))
{
new ProductoPresentacion(idGuardado,
        EntityMapper.getInt(pv, "orden", 1),
        EntityMapper.getString(pv, "tipo").isBlank() ? "PIEZA" : EntityMapper.getString(pv, "tipo"),
        EntityMapper.getFloat(pv, "precio", 1f),
        EntityMapper.getFloat(pv, "cantidad", 1f),
        EntityMapper.getBoolean(pv, "isOnline"),
        EntityMapper.getBoolean(pv, "isOnlineSync"),
        EntityMapper.getFloat(pv, "utilidad", 0f)).insert();
}
// Purchase rows default to proveedor 1 and precio 1. iva, descuento and ieps are converted by
// normalizarPorcentaje, so 16 is stored as 0.16.
for (var pc : extraerMapas(datos.get("preciosCompra")))
{
new PrecioCompra(idGuardado,
        EntityMapper.getInt(pc, "idProveedor", 1),
        EntityMapper.getString(pc, "tipo").isBlank() ? "PIEZA" : EntityMapper.getString(pc, "tipo"),
        EntityMapper.getFloat(pc, "precio", 1f),
        EntityMapper.getFloat(pc, "cantidad", 1f),
        normalizarPorcentaje(EntityMapper.getFloat(pc, "iva", 0f)),
        normalizarPorcentaje(EntityMapper.getFloat(pc, "descuento", 0f)),
        normalizarPorcentaje(EntityMapper.getFloat(pc, "ieps", 0f))).insert();
}
// Blank codes are skipped, and the cantidad for each code defaults to 1.
for (var code : extraerMapas(datos.get("productoCodigos")))
{
String codigo = EntityMapper.getString(code, "codigo");
if (!codigo.isBlank())
{
new ProductoCodigo(idGuardado, codigo,
        EntityMapper.getInt(code, "cantidad", 1),
        EntityMapper.getBoolean(code, "readByCantidad")).insert();
}
}
// Lots with a blank lot number are skipped. Expiry date and presentation pass through as given.
for (var lote : extraerMapas(datos.get("lotesCaducidad")))
{
String loteNo = EntityMapper.getString(lote, "lote");
if (!loteNo.isBlank())
{
new LoteCaducidad(idGuardado, loteNo,
        EntityMapper.getString(lote, "fechaCaducidad"),
        EntityMapper.getFloat(lote, "existenciaFinal", 0f),
        EntityMapper.getString(lote, "presentacion")).insert();
}
}
// Members with a non-positive idProducto are skipped. The package row links the new product to the
// member with a default quantity of 1.
for (var det : extraerMapas(datos.get("productosPaquete")))
{
int idProdHijo = EntityMapper.getInt(det, "idProducto", 0);
if (idProdHijo > 0)
{
new ProductoPaquete(idGuardado, new Producto(idProdHijo),
        EntityMapper.getFloat(det, "cantidad", 1f)).insert();
}
}
// Only on full edition is an AGREGADO history row written, recording the starting stock as both
// the movement and the final amount. Caja and empleado default to 1.
if (edicionCompleta)
{
new HistorialProducto(EntityMapper.getInt(datos, "idCaja", 1), idGuardado,
        EntityMapper.getInt(datos, "idEmpleado", 1), 0f, "AGREGADO",
        producto.getExistencia(), "PIEZA", 1, producto.getExistencia(), "", AppUtils.obtenerFechaActual(), "").insert();
}

// Evicts any cache entry under the new id before the product is reloaded for the response.
ProductCache.removeById(idGuardado);
return obtenerPorId(idGuardado);
}

/**
 * Full rewrite of an existing product. New price rows are built in memory first, and price history
 * is recorded while producto still holds the old values. Then the fields are overwritten and
 * saved, any stock change is logged, and child tables are replaced. Numeric fields fall back to
 * current values. Flags and most texts are taken from whatever EntityMapper returns for the key.
 * Only existencia, rutaImg, visible, idOnline, urlOnline, isFacturable and objetoImpuesto are
 * guarded by containsKey.
 */
private Map<String, Object> actualizarProducto(Producto producto, Map<String, Object> datos)
{
int id = producto.getId();
// Captured before any setter so that the stock delta for the history row can be computed after
// saving.
float existenciaAnterior = producto.getExistencia();
int idEmpleado = EntityMapper.getInt(datos, "idEmpleado", 1);
int idCaja = EntityMapper.getInt(datos, "idCaja", 1);

// Recolectar presentaciones para comparar precios ANTES de machacar la BD
List<ProductoPresentacion> presentacionesVenta = new java.util.ArrayList<>();
// Here a missing sale price defaults to 0, unlike the insert path where it defaults to 1.
for (var pv : extraerMapas(datos.get("preciosVenta")))
{
String tipo = EntityMapper.getString(pv, "tipo").isBlank() ? "PIEZA" : EntityMapper.getString(pv, "tipo");
presentacionesVenta.add(new ProductoPresentacion(id, EntityMapper.getInt(pv, "orden", 1), tipo,
        EntityMapper.getFloat(pv, "precio", 0f), EntityMapper.getFloat(pv, "cantidad", 1f),
        EntityMapper.getBoolean(pv, "isOnline"), EntityMapper.getBoolean(pv, "isOnlineSync"),
        EntityMapper.getFloat(pv, "utilidad", 0f)));
}

List<modelo.producto.PrecioCompra> presentacionesCompra = new java.util.ArrayList<>();
for (var pc : extraerMapas(datos.get("preciosCompra")))
{
String tipo = EntityMapper.getString(pc, "tipo").isBlank() ? "PIEZA" : EntityMapper.getString(pc, "tipo");
presentacionesCompra.add(new modelo.producto.PrecioCompra(id, EntityMapper.getInt(pc, "idProveedor", 1), tipo,
        EntityMapper.getFloat(pc, "precio", 0f), EntityMapper.getFloat(pc, "cantidad", 1f),
        normalizarPorcentaje(EntityMapper.getFloat(pc, "iva", 0f)),
        normalizarPorcentaje(EntityMapper.getFloat(pc, "descuento", 0f)),
        normalizarPorcentaje(EntityMapper.getFloat(pc, "ieps", 0f))));
}

// Defaults to the current cost, so an absent key leaves the master cost and its history unchanged.
float costoNuevoMaestro = EntityMapper.getFloat(datos, "precioCompra", producto.getPrecioCompra());

// Registrar cambios de precio
modelo.producto.PriceHistory.recordPriceChanges(producto, costoNuevoMaestro, presentacionesCompra, presentacionesVenta, idCaja, idEmpleado, "EDICIÓN MANUAL", "ACTUALIZACIÓN EN MÓDULO DE PRODUCTOS");

int idVariante = resolverIdVariante(datos);
// The barcode is overwritten with the trimmed input; guardarProducto already rejected a blank one.
producto.setCodigoBarras(EntityMapper.getString(datos, "codigoBarras").trim());
producto.setClaveAlterna(EntityMapper.getString(datos, "claveAlterna").replace("'", " "));
// Brand and classification keep their current ids when the keys are missing.
producto.setMarca(new Marca(EntityMapper.getInt(datos, "idMarca", producto.getIdMarca()), ""));
producto.setClasificacion(new Classification(EntityMapper.getInt(datos, "idClasificacion", producto.getIdClasificacion()), ""));
producto.setDescripcion(EntityMapper.getString(datos, "descripcion").replace("'", " ").trim().toUpperCase());
// Stock changes only when the caller sends existencia, which is also the only way the AJUSTE
// history below can fire.
if (datos.containsKey("existencia")) { producto.setExistencia(EntityMapper.getFloat(datos, "existencia", producto.getExistencia())); }
producto.setPrecioCompra(costoNuevoMaestro);
producto.setExistenciaMinima(EntityMapper.getFloat(datos, "existenciaMinima", producto.getExistenciaMinima()));
producto.setAccesoDirecto(EntityMapper.getBoolean(datos, "accesoDirecto"));
if (datos.containsKey("rutaImg")) { producto.setRutaImg(EntityMapper.getString(datos, "rutaImg").replace("'", " ")); }
producto.setGranel(EntityMapper.getBoolean(datos, "granel"));
producto.setMetro(EntityMapper.getBoolean(datos, "metro"));
producto.setExistenciaMaxima(EntityMapper.getFloat(datos, "existenciaMaxima", producto.getExistenciaMaxima()));
if (datos.containsKey("visible")) { producto.setVisible(EntityMapper.getBoolean(datos, "visible")); }
producto.setOnline(EntityMapper.getBoolean(datos, "isOnline"));
if (datos.containsKey("idOnlineExterno") || datos.containsKey("idOnline"))
{
producto.setIdOnline(EntityMapper.getString(datos, datos.containsKey("idOnlineExterno") ? "idOnlineExterno" : "idOnline"));
}
if (datos.containsKey("urlOnline")) { producto.setUrlOnline(EntityMapper.getString(datos, "urlOnline")); }
producto.setPaquete(EntityMapper.getBoolean(datos, "isPaquete"));
producto.setServicio(EntityMapper.getBoolean(datos, "isServicio"));
producto.setDescuento(EntityMapper.getBoolean(datos, "isDescuento"));
producto.setLoteCaducidad(EntityMapper.getBoolean(datos, "isLoteCaducidad"));
// Same rule as on insert: the variant flag needs a real group id above 1.
producto.setVariante(idVariante > 1 && EntityMapper.getBoolean(datos, "isVariante"));
producto.setIdVariante(idVariante);
producto.setReceta(EntityMapper.getBoolean(datos, "isReceta"));
// Sending any code maps forces hasCodigo true, even if the flag itself is false.
producto.setHasCodigo(EntityMapper.getBoolean(datos, "hasCodigo") || !extraerMapas(datos.get("productoCodigos")).isEmpty());
producto.setPeso(EntityMapper.getFloat(datos, "peso", producto.getPeso()));
producto.setClaveSat(EntityMapper.getString(datos, "claveSat").replace("'", " "));
producto.setUbicacion(EntityMapper.getString(datos, "ubicacion").replace("'", " "));
producto.setPuntos(EntityMapper.getFloat(datos, "puntos", producto.getPuntos()));
producto.setCaracteristicas(EntityMapper.getString(datos, "caracteristicas").replace("'", " "));
producto.setEnvase(EntityMapper.getBoolean(datos, "isEnvase"));
producto.setCantidadEnvase(EntityMapper.getInt(datos, "cantidadEnvase", producto.getCantidadEnvase()));
producto.setNotificar(EntityMapper.getBoolean(datos, "notificar"));
if (datos.containsKey("isFacturable")) { producto.setFacturable(EntityMapper.getBoolean(datos, "isFacturable")); }
if (datos.containsKey("objetoImpuesto") && !EntityMapper.getString(datos, "objetoImpuesto").isBlank())
{
producto.setObjetoImpuesto(EntityMapper.getString(datos, "objetoImpuesto"));
}
// The parent row is persisted before the child tables are rewritten.
producto.actualizar();

// Example: stock going from 10 to 14 writes an AJUSTE row with movement 4 and final 14.
// Differences under 0.0001 write nothing.
if (Math.abs(producto.getExistencia() - existenciaAnterior) > 0.0001f)
{
new HistorialProducto(idCaja, id, idEmpleado, existenciaAnterior, "AJUSTE",
        producto.getExistencia() - existenciaAnterior, "PIEZA", 1, producto.getExistencia(), "AJUSTE DESDE CAJA ADICIONAL",
        AppUtils.obtenerFechaActual(), "").insert();
}

DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
// Each child table is replaced wholesale only when its key is present. A present but empty list
// clears the rows, and an absent key leaves them alone.
if (datos.containsKey("preciosVenta"))
{
db.executeStatement("DELETE FROM precio_venta WHERE id_producto = " + id);
for (var pv : presentacionesVenta) { pv.insert(); }
}
if (datos.containsKey("preciosCompra"))
{
db.executeStatement("DELETE FROM precio_compra WHERE id_producto = " + id);
for (var pc : presentacionesCompra) { pc.insert(); }
}
if (datos.containsKey("productoCodigos"))
{
db.executeStatement("DELETE FROM producto_codigos WHERE id_producto = " + id);
for (var code : extraerMapas(datos.get("productoCodigos")))
{
String codigo = EntityMapper.getString(code, "codigo").trim();
if (!codigo.isBlank())
{
new ProductoCodigo(id, codigo, EntityMapper.getInt(code, "cantidad", 1),
        EntityMapper.getBoolean(code, "readByCantidad")).insert();
}
}
}
if (datos.containsKey("lotesCaducidad"))
{
db.executeStatement("DELETE FROM lote_caducidad WHERE id_producto = " + id);
for (var lote : extraerMapas(datos.get("lotesCaducidad")))
{
String loteNo = EntityMapper.getString(lote, "lote").trim();
if (!loteNo.isBlank())
{
new LoteCaducidad(id, loteNo,
        EntityMapper.getString(lote, "fechaCaducidad"),
        EntityMapper.getFloat(lote, "existenciaFinal", 0f),
        EntityMapper.getString(lote, "presentacion")).insert();
}
}
}
if (datos.containsKey("productosPaquete"))
{
// Package rows are keyed by id_producto_paquete, the column for the parent package.
db.executeStatement("DELETE FROM producto_paquete WHERE id_producto_paquete = " + id);
for (var det : extraerMapas(datos.get("productosPaquete")))
{
int idProdHijo = EntityMapper.getInt(det, "idProducto", 0);
if (idProdHijo > 0)
{
new ProductoPaquete(id, new Producto(idProdHijo), EntityMapper.getFloat(det, "cantidad", 1f)).insert();
}
}
}
ProductCache.removeById(id);
return obtenerPorId(id);
}

/** Si idVariante existe y es >1, lo conserva; si no existe, lo degrada a 1. */
private static int resolverIdVariante(Map<String, Object> datos)
{
// Zero, negative and 1 all collapse to 1, the group id that both callers pair with isVariante
// false. Example: 5 with no variante row 5 also becomes 1.
int idVariante = EntityMapper.getInt(datos, "idVariante", 0);
if (idVariante <= 1) { return 1; }
var rows = DatabaseConnectionManager.getInstance()
        .queryRows("SELECT id FROM variante WHERE id = " + idVariante + " LIMIT 1");
return rows.isEmpty() ? 1 : idVariante;
}

/**
 * Merge used when a product already exists and no full edit is requested. Incoming sale and
 * purchase rows are matched to stored ones by tipo, ignoring case. A matched row is rewritten only
 * when actualizarPrecios is set, or when its stored price is 0 or less and the incoming one is
 * positive. Unmatched rows are inserted, and nothing is deleted. Example: stored PIEZA at 0 and
 * incoming PIEZA at 12 becomes 12 without the flag, while stored CAJA at 100 with incoming 120
 * stays 100.
 */
private void sincronizarPrecios(int idProducto, Map<String, Object> datos, Producto productoExistente)
{
boolean forzarActualizacion = EntityMapper.getBoolean(datos, "actualizarPrecios");

List<Map<String, Object>> pvData = extraerMapas(datos.get("preciosVenta"));
List<Map<String, Object>> pcData = extraerMapas(datos.get("preciosCompra"));

// Registrar cambios de precio
if (forzarActualizacion && productoExistente != null)
{
// History is recorded only when updates are forced, and before any write so the old prices are
// still visible. The caja is fixed at 1.
List<ProductoPresentacion> nuevasPresentaciones = new java.util.ArrayList<>();
for (var pv : pvData)
{
String tipo = EntityMapper.getString(pv, "tipo").isBlank() ? "PIEZA" : EntityMapper.getString(pv, "tipo");
nuevasPresentaciones.add(new ProductoPresentacion(idProducto, EntityMapper.getInt(pv, "orden", 1), tipo,
        EntityMapper.getFloat(pv, "precio", 0f), EntityMapper.getFloat(pv, "cantidad", 1f),
        EntityMapper.getBoolean(pv, "isOnline"), EntityMapper.getBoolean(pv, "isOnlineSync"),
        EntityMapper.getFloat(pv, "utilidad", 0f)));
}

List<modelo.producto.PrecioCompra> nuevasPresentacionesCompra = new java.util.ArrayList<>();
for (var pc : pcData)
{
String tipo = EntityMapper.getString(pc, "tipo").isBlank() ? "PIEZA" : EntityMapper.getString(pc, "tipo");
nuevasPresentacionesCompra.add(new modelo.producto.PrecioCompra(idProducto, EntityMapper.getInt(pc, "idProveedor", 1), tipo,
        EntityMapper.getFloat(pc, "precio", 0f), EntityMapper.getFloat(pc, "cantidad", 1f),
        normalizarPorcentaje(EntityMapper.getFloat(pc, "iva", 0f)),
        normalizarPorcentaje(EntityMapper.getFloat(pc, "descuento", 0f)),
        normalizarPorcentaje(EntityMapper.getFloat(pc, "ieps", 0f))));
}

// The cost is taken from precioCompra first, then costo, then the stored cost.
float costoNuevo = datos.containsKey("precioCompra") ? EntityMapper.getFloat(datos, "precioCompra", productoExistente.getPrecioCompra())
                 : (datos.containsKey("costo") ? EntityMapper.getFloat(datos, "costo", productoExistente.getPrecioCompra()) : productoExistente.getPrecioCompra());

modelo.producto.PriceHistory.recordPriceChanges(productoExistente, costoNuevo, nuevasPresentacionesCompra, nuevasPresentaciones, 1, EntityMapper.getInt(datos, "idEmpleado", 1), "EDICIÓN MANUAL", "EDICIÓN REMOTA DESDE SUCURSAL");
}

// Sincronizar presentaciones de venta
if (!pvData.isEmpty())
{
// Stored rows are read once, so two incoming rows of the same tipo hit the same stored row. When
// forced, the later one's values are the ones kept.
var existentes = productoExistente.getPreciosVenta();
for (var pv : pvData)
{
String tipo = EntityMapper.getString(pv, "tipo").isBlank() ? "PIEZA" : EntityMapper.getString(pv, "tipo");
boolean encontrado = false;
for (var ex : existentes)
{
if (ex.getTipo().equalsIgnoreCase(tipo))
{
encontrado = true;
// Without the force flag this only fills prices that are missing or zero, so prices already set
// locally are kept.
if (forzarActualizacion || (ex.getPrecio() <= 0f && EntityMapper.getFloat(pv, "precio", 0f) > 0f))
{
ex.setPrecio(EntityMapper.getFloat(pv, "precio", 0f));
ex.setCantidad(EntityMapper.getFloat(pv, "cantidad", 1f));
ex.actualizar();
}
break;
}
}
if (!encontrado)
{
new ProductoPresentacion(idProducto, EntityMapper.getInt(pv, "orden", 1), tipo,
        EntityMapper.getFloat(pv, "precio", 0f), EntityMapper.getFloat(pv, "cantidad", 1f),
        EntityMapper.getBoolean(pv, "isOnline"), EntityMapper.getBoolean(pv, "isOnlineSync"),
        EntityMapper.getFloat(pv, "utilidad", 0f)).insert();
}
}
}

// Sincronizar precios de compra
if (!pcData.isEmpty())
{
var existentesC = productoExistente.getPreciosCompra();
for (var pc : pcData)
{
String tipo = EntityMapper.getString(pc, "tipo").isBlank() ? "PIEZA" : EntityMapper.getString(pc, "tipo");
boolean encontrado = false;
for (var ex : existentesC)
{
if (ex.getTipo().equalsIgnoreCase(tipo))
{
encontrado = true;
if (forzarActualizacion || (ex.getPrecio() <= 0f && EntityMapper.getFloat(pc, "precio", 0f) > 0f))
{
ex.setPrecio(EntityMapper.getFloat(pc, "precio", 0f));
ex.setCantidad(EntityMapper.getFloat(pc, "cantidad", 1f));
ex.actualizar();
}
break;
}
}
if (!encontrado)
{
new PrecioCompra(idProducto, EntityMapper.getInt(pc, "idProveedor", 1), tipo,
        EntityMapper.getFloat(pc, "precio", 0f), EntityMapper.getFloat(pc, "cantidad", 1f),
        normalizarPorcentaje(EntityMapper.getFloat(pc, "iva", 0f)),
        normalizarPorcentaje(EntityMapper.getFloat(pc, "descuento", 0f)),
        normalizarPorcentaje(EntityMapper.getFloat(pc, "ieps", 0f))).insert();
}
}
}

// Separate from history: here a missing cost defaults to 0, and only a positive cost is written,
// so zero or absent values leave the master cost alone.
if (forzarActualizacion)
{
float costoNuevo = datos.containsKey("precioCompra") ? EntityMapper.getFloat(datos, "precioCompra", 0f)
                 : (datos.containsKey("costo") ? EntityMapper.getFloat(datos, "costo", 0f) : 0f);
if (costoNuevo > 0f)
{
productoExistente.actualizarPrecioCompra(costoNuevo);
}
}

// Sincronizar códigos alternos
List<Map<String, Object>> codesData = extraerMapas(datos.get("productoCodigos"));
if (!codesData.isEmpty())
{
var existentesCode = productoExistente.getCodigos();
boolean agregoNuevo = false;
for (var code : codesData)
{
String codigo = EntityMapper.getString(code, "codigo").trim();
if (!codigo.isBlank())
{
boolean encontrado = false;
// Stored codes are compared trimmed and ignoring case, and null entries or codes are skipped.
if (existentesCode != null)
{
for (var ex : existentesCode)
{
if (ex != null && ex.getCodigo() != null && ex.getCodigo().trim().equalsIgnoreCase(codigo))
{
encontrado = true;
break;
}
}
}
if (!encontrado)
{
new ProductoCodigo(idProducto, codigo, EntityMapper.getInt(code, "cantidad", 1), EntityMapper.getBoolean(code, "readByCantidad")).insert();
agregoNuevo = true;
}
}
}
// The hasCodigo flag is only ever switched on, and only when a code was actually inserted.
if (agregoNuevo && !productoExistente.isHasCodigo())
{
productoExistente.actualizarHasCodigo(true);
}
}
}

// ── Acciones masivas (por IDs, campo único, papelera, DetalleVariante) ──
public final Map<String, Object> ejecutarAccionMasiva(Map<String, Object> datos)
{
// The action name is trimmed and lower-cased. modelo is a blank Producto used only as the handle
// for bulk methods. Each case returns a small result map, and an unknown action throws.
String accion = EntityMapper.getString(datos, "accion").trim().toLowerCase();
var modelo = new Producto();
switch (accion)
{
case "update_por_ids" ->
{
// Each match must start exactly where the previous one ended (region plus lookingAt), and its
// column must exist in producto. Example: "granel = 1, ubicacion = 'A2'" becomes "granel = ?,
// ubicacion = ?" with values [1, "A2"]. Quoted values stay strings and numbers become BigDecimal.
// An empty clause never enters the loop and is rejected below.
String clausula = EntityMapper.getString(datos, "setClausula").trim();
// Only "columna = valor" pairs split by commas: a number or a text in single quotes, bound as a parameter.
var par = java.util.regex.Pattern.compile("\\s*(\\w+)\\s*=\\s*(?:'([^']*)'|([-+]?[\\d.]+(?:[eE][-+]?\\d+)?))\\s*(?:,|$)").matcher(clausula);
StringBuilder asignaciones = new StringBuilder();
List<Object> valores = new java.util.ArrayList<>();
for (int fin = 0; fin < clausula.length(); fin = par.end())
{
if (!par.region(fin, clausula.length()).lookingAt() || !DatabaseConnectionManager.getInstance().columnExists("producto", par.group(1)))
{
throw new IllegalArgumentException("Cláusula de actualización inválida");
}
asignaciones.append(asignaciones.length() > 0 ? ", " : "").append(par.group(1)).append(" = ?");
valores.add(par.group(2) != null ? par.group(2) : new java.math.BigDecimal(par.group(3)));
}
if (valores.isEmpty())
{
throw new IllegalArgumentException("Cláusula de actualización inválida");
}
// Non-positive or unparseable ids are dropped, and each remaining id is wrapped in a Producto with
// only its id set.
List<Integer> ids = extraerIds(datos.get("ids"));
List<Producto> productos = new java.util.ArrayList<>();
for (int id : ids)
{
var m = new Producto();
m.setId(id);
productos.add(m);
}
modelo.actualizarMasivo(asignaciones.toString(), productos, valores.toArray());
for (int id : ids) { ProductCache.removeById(id); }
return Map.of("ok", true, "actualizados", ids.size());
}
case "update_todos" ->
{
// Only these four field names are accepted. The whole cache is cleared because every row may have
// changed.
String campo = EntityMapper.getString(datos, "campo").trim().toLowerCase();
boolean valor = EntityMapper.getBoolean(datos, "valor");
switch (campo)
{
case "granel" -> modelo.actualizarGranelTodos(valor);
case "metro" -> modelo.actualizarMetroTodos(valor);
case "is_descuento", "notificar" -> modelo.actualizarCampoTodos(campo, valor);
default -> throw new IllegalArgumentException("Campo masivo no soportado: " + campo);
}
ProductCache.clear();
return Map.of("ok", true);
}
case "actualizar_lista_basica" ->
{
// Items without a positive id are skipped. The description is passed as given, without the quote
// replacement or upper-casing used by guardarProducto. Brand and classification default to 1.
List<Producto> productos = new java.util.ArrayList<>();
for (var item : extraerMapas(datos.get("productos")))
{
int id = EntityMapper.getInt(item, "id", 0);
if (id <= 0) { continue; }
var m = new Producto();
m.setId(id);
m.setDescripcion(EntityMapper.getString(item, "descripcion"));
m.setMarca(new Marca(EntityMapper.getInt(item, "idMarca", 1), ""));
m.setClasificacion(new Classification(EntityMapper.getInt(item, "idClasificacion", 1), ""));
productos.add(m);
}
modelo.actualizarListaBasica(productos);
for (var m : productos) { ProductCache.removeById(m.getId()); }
return Map.of("ok", true, "actualizados", productos.size());
}
case "eliminar_definitivo" ->
{
List<Integer> ids = extraerIds(datos.get("ids"));
List<Producto> productos = new java.util.ArrayList<>();
for (int id : ids) { var m = new Producto(); m.setId(id); productos.add(m); }
// The bulk delete reports which products were removed and which were kept, and only the removed
// ids are evicted from the cache.
var resultado = modelo.eliminarDefinitivo(productos);
List<Integer> eliminados = new java.util.ArrayList<>();
for (var m : resultado.listaEliminados()) { eliminados.add(m.getId()); ProductCache.removeById(m.getId()); }
List<Integer> protegidos = new java.util.ArrayList<>();
for (var m : resultado.listaProtegidos()) { protegidos.add(m.getId()); }
return Map.of("ok", true, "idsEliminados", eliminados, "idsProtegidos", protegidos);
}
case "detalle_variante_guardar", "detalle_variante_eliminar" ->
{
java.util.ArrayList<VariantDetail> detalles = new java.util.ArrayList<>();
// Pairs with a non-positive variant or product id are dropped, and the same list feeds either the
// save or the delete.
for (var item : extraerMapas(datos.get("detalles")))
{
int idVariante = EntityMapper.getInt(item, "idVariante", 0);
int idProducto = EntityMapper.getInt(item, "idProducto", 0);
if (idVariante <= 0 || idProducto <= 0) { continue; }
var producto = new Producto();
producto.setId(idProducto);
var detalle = new VariantDetail(idVariante, producto);
detalle.setIdProducto(idProducto);
detalles.add(detalle);
}
if ("detalle_variante_guardar".equals(accion)) { new VariantDetail().insertAll(detalles); }
else { new VariantDetail().deleteAll(detalles); }
return Map.of("ok", true, "procesados", detalles.size());
}
case "obtener_por_ids" ->
{
List<Integer> ids = extraerIds(datos.get("ids"));
// An empty id list returns an empty product list without querying.
if (ids.isEmpty()) { return Map.of("productos", List.of()); }
var lista = modelo.buscarPorIdsLista(ids.stream().mapToInt(Integer::intValue).toArray());
return Map.of("productos", EntityMapper.productsToMaps(lista));
}
default -> throw new IllegalArgumentException("Acción masiva desconocida: " + accion);
}
}

/**
 * Accepts only a List, whose entries may be numbers or numeric strings. Unparseable and
 * non-positive entries are dropped and duplicates are kept. Example: [3, "4", "x", 0] gives [3,
 * 4].
 */
private List<Integer> extraerIds(Object raw)
{
if (!(raw instanceof List<?> lista)) { return List.of(); }
List<Integer> result = new java.util.ArrayList<>();
for (Object o : lista)
{
Integer v = parseEntero(o);
if (v != null && v > 0) { result.add(v); }
}
return result;
}

// ── Helpers internos ──
private static List<Map<String, Object>> extraerMapas(Object raw)
{
// Anything that isn't a List yields an empty list, so callers can loop without null checks. Map
// entries are cast unchecked.
if (!(raw instanceof List<?> lista)) { return List.of(); }
List<Map<String, Object>> resultado = new java.util.ArrayList<>();
for (Object o : lista) { if (o instanceof Map) { resultado.add((Map<String, Object>) o); } }
return resultado;
}

public static Map<String, Object> obtenerPorCodigo(String codigoBarras)
{
// Returns null when no product matches the barcode.
var producto = buscarProductoPorCodigo(codigoBarras);
return producto == null ? null : EntityMapper.productToMap(producto);
}

public static Map<String, Object> obtenerPorId(int id)
{
var producto = new Producto(id);
// Returns null when the id does not load a product.
return producto.getId() == 0 ? null : EntityMapper.productToMap(producto);
}

/**
 * Needs a parseable idEmpleado, an existing product and a sale row belonging to it. tipo is
 * trimmed and upper-cased, cantidad must be above 0, precio at least 0, and no other row may share
 * the tipo ignoring case. Price history is written before the update, then the product is reloaded
 * and can be propagated to its variant siblings.
 */
public final Map<String, Object> actualizarPrecioVenta(int idProducto, int idPrecioVenta,
        Map<String, Object> body)
{
var producto = obtenerProductoExistente(idProducto, body);
var actual = buscarPrecioVentaPorId(producto, idPrecioVenta);
String tipo = normalizarTipo(requerirTexto(body.get("tipo"), "tipo"));
float cantidad = (float) requerirDecimal(body.get("cantidad"), "cantidad");
float precio = (float) requerirDecimal(body.get("precio"), "precio");
if (cantidad <= 0f) { throw new IllegalArgumentException("La cantidad de precio de venta debe ser mayor a 0."); }
if (precio < 0f) { throw new IllegalArgumentException("El precio de venta no puede ser negativo."); }
for (var item : producto.getPreciosVenta())
{
  if (item.getId() != actual.getId() && item.getTipo().equalsIgnoreCase(tipo))
  {
    throw new IllegalArgumentException("Ya existe un precio de venta con esa presentación.");
  }
}
// Only the edited row goes in as the new sale list, and the current purchase cost and rows are
// passed unchanged.
modelo.producto.PriceHistory.recordPriceChanges(producto, producto.getPrecioCompra(), producto.getPreciosCompra(), java.util.List.of(new ProductoPresentacion(idProducto, actual.getOrden(), tipo, precio, cantidad, actual.isOnline(), actual.isOnlineSync(), actual.getUtilidad())), 1, EntityMapper.getInt(body, "idEmpleado", 1), "EDICIÓN MANUAL", "ACTUALIZACIÓN PRECIO VENTA DESDE APP");
actual.setTipo(tipo);
actual.setCantidad(cantidad);
actual.setPrecio(precio);
actual.actualizar();
// Reloaded so that the response and the propagation both see the stored values.
producto = new Producto(idProducto);
var resultado = EntityMapper.productToMap(producto);
if (esVerdadero(body.get("propagarVariantes")))
{
resultado.put("updatedVariants", sincronizarVariantesPrecioVenta(producto));
}
return resultado;
}

public final Map<String, Object> agregarPrecioVenta(int idProducto, Map<String, Object> body)
{
var producto = obtenerProductoExistente(idProducto, body);
String tipo = normalizarTipo(requerirTexto(body.get("tipo"), "tipo"));
float cantidad = (float) requerirDecimal(body.get("cantidad"), "cantidad");
float precio = (float) requerirDecimal(body.get("precio"), "precio");
if (cantidad <= 0f) { throw new IllegalArgumentException("La cantidad de precio de venta debe ser mayor a 0."); }
if (precio < 0f) { throw new IllegalArgumentException("El precio de venta no puede ser negativo."); }
if (producto.existePrecioVenta(tipo)) { throw new IllegalArgumentException("Ya existe un precio de venta con esa presentación."); }
// The new row goes after the existing ones: with 3 rows its orden is 4. Online flags start false
// and utilidad at 0, and no price history is written.
int orden = producto.getPreciosVenta() == null ? 1 : producto.getPreciosVenta().size() + 1;
new ProductoPresentacion(idProducto, orden, tipo, precio, cantidad, false, false, 0f).insert();
producto = new Producto(idProducto);
var resultado = EntityMapper.productToMap(producto);
if (esVerdadero(body.get("propagarVariantes")))
{
resultado.put("updatedVariants", sincronizarVariantesPrecioVenta(producto));
}
return resultado;
}

public final Map<String, Object> eliminarPrecioVenta(int idProducto, int idPrecioVenta,
        Map<String, Object> body)
{
var producto = obtenerProductoExistente(idProducto, body);
// Refuses when fewer than two rows exist, so the product always keeps at least one sale price.
if (producto.getPreciosVenta() == null || producto.getPreciosVenta().size() <= 1)
{
throw new IllegalArgumentException("El producto debe conservar al menos un precio de venta.");
}
// The row must belong to this product, otherwise buscarPrecioVentaPorId throws. Its id is then
// handed to insertField, and the reloaded product is returned without propagation.
var precio = buscarPrecioVentaPorId(producto, idPrecioVenta);
precio.insertField("id", String.valueOf(idPrecioVenta));
return EntityMapper.productToMap(new Producto(idProducto));
}

/**
 * Optional fields (idProveedor, iva, descuento, ieps) default to the current row's values. When
 * actualizarCosto is set, the master cost becomes the unit price: 240 for 12 units gives 20. The
 * cantidad > 0 check comes first, so that division never divides by zero. No price history is
 * written here.
 */
public final Map<String, Object> actualizarPrecioCompra(int idProducto, int idPrecioCompra,
        Map<String, Object> body)
{
var producto = obtenerProductoExistente(idProducto, body);
var actual = buscarPrecioCompraPorId(producto, idPrecioCompra);
String tipo = normalizarTipo(requerirTexto(body.get("tipo"), "tipo"));
int idProveedor = enteroOpcional(body.get("idProveedor"), actual.getIdProveedor());
float cantidad = (float) requerirDecimal(body.get("cantidad"), "cantidad");
float precio = (float) requerirDecimal(body.get("precio"), "precio");
// The stored fallback also goes through normalizarPorcentaje; a stored 0.16 stays 0.16 because it
// is below 1.
float iva = normalizarPorcentaje((float) decimalOpcional(body.get("iva"), actual.getIva()));
float descuento = normalizarPorcentaje((float) decimalOpcional(body.get("descuento"), actual.getDescuento()));
float ieps = normalizarPorcentaje((float) decimalOpcional(body.get("ieps"), actual.getIeps()));
boolean actualizarCosto = esVerdadero(body.get("actualizarCosto"));
if (cantidad <= 0f) { throw new IllegalArgumentException("La cantidad de precio de compra debe ser mayor a 0."); }
if (precio < 0f) { throw new IllegalArgumentException("El precio de compra no puede ser negativo."); }
for (var item : producto.getPreciosCompra())
{
  if (item.getId() != actual.getId() && item.getTipo().equalsIgnoreCase(tipo))
  {
    throw new IllegalArgumentException("Ya existe un precio de compra con esa presentación.");
  }
}
actual.setIdProveedor(idProveedor);
actual.setPrecio(precio);
actual.setCantidad(cantidad);
actual.setIva(iva);
actual.setDescuento(descuento);
actual.setIeps(ieps);
// An unchanged tipo uses a plain update, while a changed tipo goes through actualizarTipo.
if (tipo.equalsIgnoreCase(actual.getTipo()))
{
actual.actualizar();
}
else
{
actual.actualizarTipo(tipo);
}
if (actualizarCosto)
{
producto.actualizarPrecioCompra(precio / cantidad);
}
producto = new Producto(idProducto);
var resultado = EntityMapper.productToMap(producto);
if (esVerdadero(body.get("propagarVariantes")))
{
resultado.put("updatedVariants", sincronizarVariantesPrecioCompra(producto, actualizarCosto));
}
return resultado;
}

public final Map<String, Object> agregarPrecioCompra(int idProducto, Map<String, Object> body)
{
var producto = obtenerProductoExistente(idProducto, body);
String tipo = normalizarTipo(requerirTexto(body.get("tipo"), "tipo"));
// Defaults: proveedor 1 and all percentages 0. The duplicate-tipo check covers every existing
// purchase row.
int idProveedor = enteroOpcional(body.get("idProveedor"), 1);
float cantidad = (float) requerirDecimal(body.get("cantidad"), "cantidad");
float precio = (float) requerirDecimal(body.get("precio"), "precio");
float iva = normalizarPorcentaje((float) decimalOpcional(body.get("iva"), 0.0));
float descuento = normalizarPorcentaje((float) decimalOpcional(body.get("descuento"), 0.0));
float ieps = normalizarPorcentaje((float) decimalOpcional(body.get("ieps"), 0.0));
if (cantidad <= 0f) { throw new IllegalArgumentException("La cantidad de precio de compra debe ser mayor a 0."); }
if (precio < 0f) { throw new IllegalArgumentException("El precio de compra no puede ser negativo."); }
for (var item : producto.getPreciosCompra())
{
  if (item.getTipo().equalsIgnoreCase(tipo))
  {
    throw new IllegalArgumentException("Ya existe un precio de compra con esa presentación.");
  }
}
new PrecioCompra(idProducto, idProveedor, tipo, precio, cantidad, iva, descuento, ieps).insert();
producto = new Producto(idProducto);
var resultado = EntityMapper.productToMap(producto);
if (esVerdadero(body.get("propagarVariantes")))
{
// Propagation from an added row never changes the siblings' master cost.
resultado.put("updatedVariants", sincronizarVariantesPrecioCompra(producto, false));
}
return resultado;
}

public final Map<String, Object> eliminarPrecioCompra(int idProducto, int idPrecioCompra,
        Map<String, Object> body)
{
var producto = obtenerProductoExistente(idProducto, body);
// At least one purchase row must remain after the removal.
if (producto.getPreciosCompra() == null || producto.getPreciosCompra().size() <= 1)
{
throw new IllegalArgumentException("El producto debe conservar al menos un precio de compra.");
}
var precio = buscarPrecioCompraPorId(producto, idPrecioCompra);
precio.insertField("id", String.valueOf(idPrecioCompra));
// After the removal the product is reloaded, and the first remaining row sets the master cost to
// its unit price: 50 for 10 units gives 5. A zero cantidad skips this step.
var actualizado = new Producto(idProducto);
if (actualizado.getPreciosCompra() != null && !actualizado.getPreciosCompra().isEmpty())
{
var restante = actualizado.getPreciosCompra().get(0);
if (restante.getCantidad() > 0f)
{
actualizado.actualizarPrecioCompra(restante.getPrecio() / restante.getCantidad());
actualizado = new Producto(idProducto);
}
}
return EntityMapper.productToMap(actualizado);
}

/**
 * The code is trimmed and upper-cased. It must differ from the product's own barcode, from its
 * clave alterna when one is set, and from its existing codes. It also must not be a barcode, clave
 * or code of any other product (compared with UPPER). After inserting, has_codigo is set to 1.
 */
public final Map<String, Object> agregarCodigoAlterno(int idProducto, Map<String, Object> body)
{
var producto = obtenerProductoExistente(idProducto, body);
String codigo = normalizarCodigo(requerirTexto(body.get("codigo"), "codigo"));
int cantidad = enteroOpcional(body.get("cantidad"), 1);
boolean readByCantidad = esVerdadero(body.get("readByCantidad"));
if (cantidad <= 0) { throw new IllegalArgumentException("La cantidad de un código alterno debe ser mayor a 0."); }
if (codigo.equals(normalizarCodigo(producto.getCodigoBarras()))) { throw new IllegalArgumentException("El código alterno no puede ser igual al código principal."); }
if (!textoOpcional(producto.getClaveAlterna()).isEmpty() && codigo.equals(normalizarCodigo(producto.getClaveAlterna()))) { throw new IllegalArgumentException("El código alterno no puede ser igual a la clave alterna."); }
for (var item : producto.getCodigos())
{
  if (codigo.equals(normalizarCodigo(item.getCodigo())))
  {
    throw new IllegalArgumentException("Ese código alterno ya existe para el producto.");
  }
}
var db = DatabaseConnectionManager.getInstance();
// Acts as a 0/1 conflict flag rather than an id. The code table is queried only when the first
// query finds nothing.
int idProductoExistente = !db.queryRowsWithParams(
  "SELECT id FROM producto WHERE id <> ? AND (UPPER(codigo_barras) = ? OR UPPER(clave_alterna) = ?) LIMIT 1",
  java.util.List.of(String.valueOf(idProducto), codigo, codigo)).isEmpty() ? 1 :
  !db.queryRowsWithParams("SELECT id_producto FROM producto_codigos WHERE id_producto <> ? AND UPPER(codigo) = ? LIMIT 1",
    java.util.List.of(String.valueOf(idProducto), codigo)).isEmpty() ? 1 : 0;
if (idProductoExistente != 0) { throw new IllegalArgumentException("Ese código alterno ya pertenece a otro producto."); }
// Single quotes in the code are doubled inside the SQL literal, and the flag is written as 1 or 0.
db.executeStatement(
  "INSERT INTO producto_codigos (id_producto, codigo, cantidad, read_by_cantidad) VALUES (" +
  idProducto + ", '" + (codigo == null ? "" : codigo.replace("'", "''")) + "', " +
  cantidad + ", " + (readByCantidad ? 1 : 0) + ")");
db.executeStatement("UPDATE producto SET has_codigo = 1 WHERE id = " + idProducto);
return EntityMapper.productToMap(new Producto(idProducto));
}

public final Map<String, Object> actualizarDescripcion(int idProducto, Map<String, Object> body)
{
var producto = obtenerProductoExistente(idProducto, body);
// Normalised like guardarProducto; requerirTexto rejects a blank or missing description.
String descripcion = requerirTexto(body.get("descripcion"), "descripcion").replace("'", " ").trim().toUpperCase();
producto.actualizarDescripcion(descripcion);
return EntityMapper.productToMap(new Producto(idProducto));
}

public final Map<String, Object> ajustarExistencia(int idProducto, Map<String, Object> body)
{
// idEmpleado is required here and checked again in obtenerProductoExistente.
int idEmpleado = requerirEntero(body.get("idEmpleado"), "idEmpleado");
var producto = obtenerProductoExistente(idProducto, body);
float nuevaExistencia = (float) requerirDecimal(body.get("existencia"), "existencia");
// Negative stock is rejected. The history row uses caja 0 and records the movement: 8 to 5 logs -3
// with final 5.
if (nuevaExistencia < 0f) { throw new IllegalArgumentException("La existencia no puede ser negativa."); }
float existenciaAnterior = producto.getExistencia();
producto.actualizarExistencia(nuevaExistencia);
new HistorialProducto(0, producto.getId(), idEmpleado, existenciaAnterior, "INVENTARIO APP",
  nuevaExistencia - existenciaAnterior, "PIEZA", 1, nuevaExistencia,
  "AJUSTE DE EXISTENCIA DESDE APP", AppUtils.obtenerFechaActual(), "").insert();
return EntityMapper.productToMap(new Producto(idProducto));
}

/**
 * Runs only when the parent is a variant in a group above 1. For each other product in the group
 * that loads, every parent sale row is matched to a sibling row and overwritten, or inserted when
 * no match is found. The sibling's unclaimed rows are then passed to eliminarPreciosVentaNoUsados.
 * Returns the reloaded siblings as maps.
 */
private java.util.List<Map<String, Object>> sincronizarVariantesPrecioVenta(Producto productoPadre)
{
if (!productoPadre.isVariante() || productoPadre.getIdVariante() <= 1) { return java.util.List.of(); }
var variantes = new VariantDetail().findByVariante(productoPadre.getIdVariante());
if (variantes.isEmpty()) { return java.util.List.of(); }
java.util.List<Map<String, Object>> updated = new java.util.ArrayList<>();
for (var variant : variantes)
{
int idProductoVariante = variant.getIdProducto();
if (idProductoVariante == productoPadre.getId()) { continue; }
var productoVariante = new Producto(idProductoVariante);
if (productoVariante.getId() == 0) { continue; }

// Ids of sibling rows already claimed in this pass, so two parent rows can't overwrite the same
// sibling row.
java.util.Set<Integer> ids = new java.util.HashSet<>();
var existentes = productoVariante.getPreciosVenta();
var origen = productoPadre.getPreciosVenta();
for (int i = 0; i < origen.size(); i++)
{
var presentacionPadre = origen.get(i);
var objetivo = buscarPrecioVentaCoincidente(existentes, presentacionPadre, i, ids);
if (objetivo == null)
{
new ProductoPresentacion(productoVariante.getId(), presentacionPadre.getOrden(), presentacionPadre.getTipo(),
        presentacionPadre.getPrecio(), presentacionPadre.getCantidad(), presentacionPadre.isOnline(), presentacionPadre.isOnlineSync(),
        presentacionPadre.getUtilidad()).insert();
continue;
}
ids.add(objetivo.getId());
objetivo.setIdProducto(productoVariante.getId());
objetivo.setOrden(presentacionPadre.getOrden());
objetivo.setTipo(presentacionPadre.getTipo());
objetivo.setPrecio(presentacionPadre.getPrecio());
objetivo.setCantidad(presentacionPadre.getCantidad());
objetivo.setOnline(presentacionPadre.isOnline());
objetivo.setOnlineSync(presentacionPadre.isOnlineSync());
objetivo.setUtilidad(presentacionPadre.getUtilidad());
objetivo.actualizar();
}

eliminarPreciosVentaNoUsados(existentes, ids);
updated.add(EntityMapper.productToMap(new Producto(productoVariante.getId())));
}
return updated;
}

/**
 * Three passes in priority order: same tipo (Objects.equals, so case-sensitive), then same orden,
 * then the same list position. Claimed rows are skipped throughout. Example: parent [CAJA orden 2]
 * against sibling [PIEZA orden 1, CAJA orden 3] matches the sibling's CAJA by tipo, even though
 * the orden differs.
 */
private ProductoPresentacion buscarPrecioVentaCoincidente(
  java.util.ArrayList<ProductoPresentacion> existentes,
  ProductoPresentacion origen,
  int index,
  java.util.Set<Integer> ids)
{
for (var actual : existentes)
{
  if (!yaUsado(actual.getId(), ids) && Objects.equals(actual.getTipo(), origen.getTipo()))
  {
    return actual;
  }
}
for (var actual : existentes)
{
  if (!yaUsado(actual.getId(), ids) && actual.getOrden() == origen.getOrden())
  {
    return actual;
  }
}
if (index >= 0 && index < existentes.size() && !yaUsado(existentes.get(index).getId(), ids))
{
  return existentes.get(index);
}
return null;
}

/**
 * Every sibling row with a positive id that no parent row claimed has its id passed to insertField
 * on a blank ProductoPresentacion.
 */
private void eliminarPreciosVentaNoUsados(java.util.ArrayList<ProductoPresentacion> existentes,
                                          java.util.Set<Integer> ids)
{
EntidadBase limpiador = new ProductoPresentacion();
for (var existente : existentes)
{
  if (!yaUsado(existente.getId(), ids) && existente.getId() > 0)
  {
    limpiador.insertField("id", "" + existente.getId());
  }
}
}

/**
 * Same alignment as the sale-price version, applied to purchase rows. When actualizarCosto is set,
 * each sibling's master cost is also set to the parent's, before the unclaimed rows are handed
 * off.
 */
private java.util.List<Map<String, Object>> sincronizarVariantesPrecioCompra(Producto productoPadre,
                                                                             boolean actualizarCosto)
{
if (!productoPadre.isVariante() || productoPadre.getIdVariante() <= 1) { return java.util.List.of(); }
var variantes = new VariantDetail().findByVariante(productoPadre.getIdVariante());
if (variantes.isEmpty()) { return java.util.List.of(); }
java.util.List<Map<String, Object>> updated = new java.util.ArrayList<>();
for (var variant : variantes)
{
int idProductoVariante = variant.getIdProducto();
if (idProductoVariante == productoPadre.getId()) { continue; }
var productoVariante = new Producto(idProductoVariante);
if (productoVariante.getId() == 0) { continue; }

java.util.Set<Integer> ids = new java.util.HashSet<>();
var existentes = productoVariante.getPreciosCompra();
var origen = productoPadre.getPreciosCompra();
for (int i = 0; i < origen.size(); i++)
{
var compraPadre = origen.get(i);
var objetivo = buscarPrecioCompraCoincidente(existentes, productoPadre, compraPadre, i, ids);
if (objetivo == null)
{
new PrecioCompra(productoVariante.getId(), compraPadre.getIdProveedor(), compraPadre.getTipo(), compraPadre.getPrecio(),
        compraPadre.getCantidad(), compraPadre.getIva(), compraPadre.getDescuento(), compraPadre.getIeps()).insert();
continue;
}
ids.add(objetivo.getId());
objetivo.setIdProducto(productoVariante.getId());
objetivo.setIdProveedor(compraPadre.getIdProveedor());
objetivo.setTipo(compraPadre.getTipo());
objetivo.setPrecio(compraPadre.getPrecio());
objetivo.setCantidad(compraPadre.getCantidad());
objetivo.setIva(compraPadre.getIva());
objetivo.setDescuento(compraPadre.getDescuento());
objetivo.setIeps(compraPadre.getIeps());
objetivo.actualizar();
}

if (actualizarCosto) { productoVariante.actualizarPrecioCompra(productoPadre.getPrecioCompra()); }
eliminarPreciosCompraNoUsados(existentes, ids);
updated.add(EntityMapper.productToMap(new Producto(productoVariante.getId())));
}
return updated;
}

/**
 * Tries tipo first (case-sensitive). Supplier matching is used only when parent and sibling have
 * the same number of rows. The last fallback is the same list position.
 */
private PrecioCompra buscarPrecioCompraCoincidente(
  java.util.ArrayList<PrecioCompra> existentes,
  Producto productoPadre,
  PrecioCompra origen,
  int index,
  java.util.Set<Integer> ids)
{
for (var actual : existentes)
{
  if (!yaUsado(actual.getId(), ids) && Objects.equals(actual.getTipo(), origen.getTipo()))
  {
    return actual;
  }
}
if (productoPadre.getPreciosCompra().size() == existentes.size())
{
for (var actual : existentes)
{
  if (!yaUsado(actual.getId(), ids) && actual.getIdProveedor() == origen.getIdProveedor())
  {
    return actual;
  }
}
}
if (index >= 0 && index < existentes.size() && !yaUsado(existentes.get(index).getId(), ids))
{
  return existentes.get(index);
}
return null;
}

private void eliminarPreciosCompraNoUsados(java.util.ArrayList<PrecioCompra> existentes,
                                           java.util.Set<Integer> ids)
{
EntidadBase limpiador = new PrecioCompra();
for (var existente : existentes)
{
  if (!yaUsado(existente.getId(), ids) && existente.getId() > 0)
  {
    limpiador.insertField("id", "" + existente.getId());
  }
}
}

/**
 * Ids of zero or less never count as claimed, and the cleanup helpers skip them as well.
 */
private static boolean yaUsado(int id, java.util.Set<Integer> ids)
{
return id > 0 && ids.contains(id);
}

/**
 * Null or blank input gives null. buscarPorCodigo is tried first, then a column lookup on
 * codigo_barras that takes the first row found.
 */
private static Producto buscarProductoPorCodigo(String codigoBarras)
{
if (codigoBarras == null || codigoBarras.trim().isEmpty()) { return null; }
String codigo = codigoBarras.trim();

var producto = new Producto().buscarPorCodigo(codigo);
if (producto != null && producto.getId() > 0)
{
return producto;
}

var porBusqueda = new Producto().findByColumn("codigo_barras", codigo);
if (porBusqueda != null && !porBusqueda.isEmpty())
{
return new Producto(porBusqueda.get(0));
}
return null;
}

/**
 * Every per-row endpoint must send a parseable idEmpleado, even where it is not otherwise used,
 * and fails with "Campo inválido" before the product lookup. A product whose id comes back 0 is
 * reported as not found.
 */
private Producto obtenerProductoExistente(int idProducto, Map<String, Object> body)
{
requerirEntero(body.get("idEmpleado"), "idEmpleado");
var producto = new Producto(idProducto);
if (producto.getId() == 0) { throw new IllegalArgumentException("Producto no encontrado."); }
return producto;
}

/**
 * Searches only this product's rows, so an id that belongs to another product is also rejected as
 * not found.
 */
private static ProductoPresentacion buscarPrecioVentaPorId(Producto producto, int idPrecioVenta)
{
for (var item : producto.getPreciosVenta())
{
  if (item.getId() == idPrecioVenta)
  {
    return item;
  }
}
throw new IllegalArgumentException("Precio de venta no encontrado.");
}

private static PrecioCompra buscarPrecioCompraPorId(Producto producto, int idPrecioCompra)
{
for (var item : producto.getPreciosCompra())
{
  if (item.getId() == idPrecioCompra)
  {
    return item;
  }
}
throw new IllegalArgumentException("Precio de compra no encontrado.");
}

private String requerirTexto(Object raw, String campo)
{
// Both null and whitespace-only values are rejected, and the trimmed text is returned.
String valor = textoOpcional(raw).trim();
if (valor.isEmpty()) { throw new IllegalArgumentException("Campo obligatorio: " + campo); }
return valor;
}

private static String textoOpcional(Object raw)
{
// Null becomes an empty string; anything else is rendered with String.valueOf and trimmed.
return raw == null ? "" : String.valueOf(raw).trim();
}

private int requerirEntero(Object raw, String campo)
{
Integer valor = parseEntero(raw);
if (valor == null) { throw new IllegalArgumentException("Campo inválido: " + campo); }
return valor;
}

private int enteroOpcional(Object raw, int defecto)
{
// The default applies only to missing or unparseable values, not to zero. A 0 comes back as 0 and
// is left to the caller's own checks.
Integer valor = parseEntero(raw);
return valor == null ? defecto : valor;
}

private static Integer parseEntero(Object raw)
{
// Numbers are truncated by intValue, so 3.9 gives 3. The string "3.9" gives null because parseInt
// rejects it.
if (raw instanceof Number number) { return number.intValue(); }
if (raw == null) { return null; }
try { return Integer.parseInt(String.valueOf(raw).trim()); }
catch (Exception ex) { return null; }
}

private double requerirDecimal(Object raw, String campo)
{
Double valor = parseDecimal(raw);
if (valor == null) { throw new IllegalArgumentException("Campo inválido: " + campo); }
return valor;
}

private double decimalOpcional(Object raw, double defecto)
{
Double valor = parseDecimal(raw);
return valor == null ? defecto : valor;
}

private static Double parseDecimal(Object raw)
{
// Numbers are widened directly and strings are trimmed and parsed. Null or text such as "12,5"
// yields null.
if (raw instanceof Number number) { return number.doubleValue(); }
if (raw == null) { return null; }
try { return Double.parseDouble(String.valueOf(raw).trim()); }
catch (Exception ex) { return null; }
}

private static boolean esVerdadero(Object raw)
{
// Accepts a Boolean, a non-zero number, or the strings "true" (any case) and "1". Null becomes the
// text "null" and so reads as false.
if (raw instanceof Boolean b) { return b; }
if (raw instanceof Number n) { return n.intValue() != 0; }
return "true".equalsIgnoreCase(String.valueOf(raw).trim()) || "1".equals(String.valueOf(raw).trim());
}

private static String normalizarCodigo(String valor)
{
// Null becomes an empty string, which can never equal a non-blank normalised code.
return valor == null ? "" : valor.trim().toUpperCase();
}

private static String normalizarTipo(String valor)
{
// Same normalisation as codes, so tipo comparisons elsewhere work on upper-case text.
return valor == null ? "" : valor.trim().toUpperCase();
}

/** Convierte porcentajes enteros (p. ej. 16) a fracción (0.16); valores no positivos quedan en 0. */
private static float normalizarPorcentaje(float valor)
{
if (valor <= 0f) { return 0f; }
// Values between 0 and 1 are taken as fractions already, for example 0.08 stays 0.08. Exactly 1
// becomes 0.01.
return valor >= 1f ? valor / 100f : valor;
}
}
