/*
 * Converts a DetalleTraspaso into an insertion-ordered map, with nested lists of purchase prices,
 * sale presentations, product codes and lots. It also converts a map back into a Traspaso. toMap
 * replaces null strings with defaults ("" mostly, "PIEZA" for presentacion, "SOLICITADO" for
 * estado) and skips null list entries. fromMap reads keys through EntityMapper, defaulting ints to
 * 0, and calls the eleven-argument constructor. It sets idTraspasoOrigen afterwards because that
 * constructor does not take it.
 */
package modelo.traspaso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javalin.service.EntityMapper;

import modelo.compra.DetalleCompraLoteCaducidad;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoCodigo;
import modelo.producto.ProductoPresentacion;

/**
 * Convierte {@link DetalleTraspaso} a Map&lt;String,Object&gt;
 * y Map&lt;String,Object&gt; a {@link Traspaso}.
 */
public final class TraspasoMapper {

    // =========================================================================
    // DetalleTraspaso → Map
    // =========================================================================

    public static Map<String, Object> toMap(DetalleTraspaso dt) {
        // Null input gives Collections.emptyMap(), which rejects put, so callers must not add to
        // the result.
        if (dt == null) return Collections.emptyMap();

        // LinkedHashMap keeps insertion order, so the keys come out in the order written here.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id",                    dt.getId());
        m.put("idTraspaso",            dt.getIdTraspaso());
        m.put("idProducto",            dt.getIdProducto());
        m.put("codigoBarras",          dt.getCodigoBarras()          != null ? dt.getCodigoBarras()          : "");
        m.put("descripcionProducto",   dt.getDescripcionProducto()   != null ? dt.getDescripcionProducto()   : "");
        m.put("cantidadSolicitada",    dt.getCantidadSolicitada());
        m.put("cantidadAplicada",      dt.getCantidadAplicada());
        m.put("presentacion",          dt.getPresentacion()          != null ? dt.getPresentacion()          : "PIEZA");
        m.put("cantidadPresentacion",  dt.getCantidadPresentacion());
        m.put("cantidadTotalSolicitada", dt.getCantidadTotalSolicitada());
        m.put("cantidadTotalAplicada",   dt.getCantidadTotalAplicada());
        m.put("estado",                dt.getEstado()                != null ? dt.getEstado()                : "SOLICITADO");
        m.put("comentario",            dt.getComentario()            != null ? dt.getComentario()            : "");
        m.put("isLoteCaducidad",       dt.isEsLoteCaducidad());

        // ── Producto ──────
        Producto p = dt.getProducto();
        // Without a Producto, none of precioCompra, preciosCompra, preciosVenta or productoCodigos
        // appear. Each list key is also omitted when its source list is null or empty, rather than
        // written as an empty list.
        if (p != null) {
            m.put("precioCompra", p.getPrecioCompra());

            // Precios de compra
            if (p.getListaPrecioCompra() != null && !p.getListaPrecioCompra().isEmpty()) {
                List<Map<String,Object>> pcs = new ArrayList<>();
                for (PrecioCompra pc : p.getListaPrecioCompra()) {
                    if (pc == null) continue;
                    Map<String,Object> pcm = new LinkedHashMap<>();
                    pcm.put("idProveedor",  pc.getIdProveedor());
                    pcm.put("tipo",         pc.getTipo()         != null ? pc.getTipo()         : "");
                    pcm.put("precio",       pc.getPrecio());
                    pcm.put("cantidad",     pc.getCantidad());
                    pcm.put("iva",          pc.getIva());
                    pcm.put("descuento",    pc.getDescuento());
                    pcm.put("ieps",         pc.getIeps());
                    pcs.add(pcm);
                }
                m.put("preciosCompra", pcs);
            }

            // Presentaciones de venta
            if (p.getListaPrecioVenta() != null && !p.getListaPrecioVenta().isEmpty()) {
                List<Map<String,Object>> pvs = new ArrayList<>();
                for (ProductoPresentacion pp : p.getListaPrecioVenta()) {
                    if (pp == null) continue;
                    Map<String,Object> pvm = new LinkedHashMap<>();
                    pvm.put("orden",           pp.getOrden());
                    pvm.put("tipo",            pp.getTipo()            != null ? pp.getTipo() : "");
                    // The "precio" key carries getPrecioVenta, and these ProductoPresentacion
                    // entries go under preciosVenta.
                    pvm.put("precio",          pp.getPrecioVenta());
                    pvm.put("cantidad",        pp.getCantidad());
                    pvm.put("isOnline",        pp.isOnline());
                    pvm.put("isOnlineSync",    pp.isOnlineSync());
                    pvm.put("utilidad",        pp.getUtilidad());
                    pvs.add(pvm);
                }
                m.put("preciosVenta", pvs);
            }

            // Códigos del producto
            if (p.getListaProductoCodigo() != null && !p.getListaProductoCodigo().isEmpty()) {
                List<Map<String,Object>> codigos = new ArrayList<>();
                for (ProductoCodigo pc : p.getListaProductoCodigo()) {
                    if (pc == null) continue;
                    Map<String,Object> cm = new LinkedHashMap<>();
                    cm.put("idProducto",   pc.getIdProducto());
                    cm.put("codigo",       pc.getCodigo()     != null ? pc.getCodigo()     : "");
                    cm.put("cantidad",     pc.getCantidad());
                    cm.put("readByCantidad", pc.isReadByCantidad());
                    codigos.add(cm);
                }
                m.put("productoCodigos", codigos);
            }
        }

        // Lotes (si es lote-caducidad)
        if (dt.isEsLoteCaducidad() && dt.getListaDetalleTraspasoLoteCaducidad() != null) {
            List<Map<String, Object>> lotes = new ArrayList<>();
            for (DetalleCompraLoteCaducidad lote : dt.getListaDetalleTraspasoLoteCaducidad()) {
                if (lote == null) continue;
                Map<String, Object> lm = new LinkedHashMap<>();
                lm.put("lote",             lote.getLote()             != null ? lote.getLote()             : "");
                lm.put("fechaCaducidad",   lote.getFechaCaducidad()   != null ? lote.getFechaCaducidad()   : "");
                lm.put("cantidad",         lote.getCantidad());
                lotes.add(lm);
            }
            m.put("lotes", lotes);
        }

        return m;
    }

    // =========================================================================
    // Map → Traspaso
    // =========================================================================

    public static Traspaso fromMap(Map<String, Object> map) {
        // A null or empty map returns null rather than a blank Traspaso. Missing int keys become
        // 0; for example, no "id" key gives id 0.
        if (map == null || map.isEmpty()) return null;

        Traspaso t = new Traspaso(
            EntityMapper.getInt(map, "id", 0),
            EntityMapper.getInt(map, "idSucursalOrigen", 0),
            EntityMapper.getInt(map, "idSucursalDestino", 0),
            EntityMapper.getInt(map, "idEmpleadoCrea", 0),
            EntityMapper.getString(map, "estado"),
            EntityMapper.getString(map, "tipo"),
            EntityMapper.getString(map, "fechaCreado"),
            EntityMapper.getString(map, "fechaSolicitado"),
            EntityMapper.getString(map, "fechaEnviado"),
            EntityMapper.getString(map, "fechaRecibido"),
            EntityMapper.getString(map, "comentario")
        );
        // idTraspasoOrigen is set after construction because the eleven-argument constructor does
        // not accept it; this touches only the field, not the database.
        t.setIdTraspasoOrigen(EntityMapper.getInt(map, "idTraspasoOrigen", 0));
        return t;
    }

}
