/*
 * Wraps the server's product endpoints: paged listing, lookup by id, by barcode or by a batch of
 * ids, and writes that post to one shared batch endpoint. The writes are told apart by an "accion"
 * field. Response maps are turned into Producto objects through EntityMapper, and entries it maps
 * to null are dropped. The static actualizar and the Spanish-named variant methods forward to
 * instance methods.
 */
package javalin.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javalin.service.EntityMapper;

import modelo.producto.Producto;
import modelo.variante.VariantDetail;

/**
 * ApiClient para operaciones CRUD de Productos via HTTP.
 */
public final class ProductClient extends ApiClient {

    /**
     * Shared instance used by the static actualizar helper.
     */
    public static final ProductClient INSTANCE = new ProductClient();

    // ── Listado ───────────────────────────────────────────────────────────────

    public ArrayList<Producto> getProducts(boolean forceLoad) {
        ArrayList<Producto> result = new ArrayList<>();
        int totalPages = 1;
        for (int page = 1; page <= totalPages; page++) {
            Map<String, Object> response = getMap("/productos/" + page + (forceLoad ? "?todos=true" : ""));
            totalPages = getInt(response, "totalPages");
            Object productos = response.get("productos");
            if (productos instanceof List<?> list) {
                for (Object entry : list) {
                    if (entry instanceof Map<?, ?> map) {
                        @SuppressWarnings("unchecked")
                        Producto p = EntityMapper.productFromMap((Map<String, Object>) map);
                        if (p != null) result.add(p);
                    }
                }
            }
            // If the server reports zero or fewer pages, the loop stops after the page just read.
            if (totalPages <= 0) break;
        }
        return result;
    }

    public ArrayList<Producto> getDeletedProducts() {
        ArrayList<Producto> result = new ArrayList<>();
        // Unlike getProducts, this endpoint returns one plain list in a single request, with no
        // paging.
        for (Map<String, Object> map : getMapList("/api/productos/eliminados")) {
            Producto p = EntityMapper.productFromMap(map);
            if (p != null) result.add(p);
        }
        return result;
    }

    // ── Búsqueda ──────────────────────────────────────────────────────────────

    public Producto getProductById(int id) {
        // A non-positive id is never sent. Any exception from the request or the mapping is
        // swallowed and reported as null, the same as an empty response.
        if (id <= 0) return null;
        try {
            Map<String, Object> map = getMap("/productos/id/" + id);
            if (map == null || map.isEmpty()) return null;
            return EntityMapper.productFromMap(map);
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList<Producto> getProductsByIds(int[] ids) {
        ArrayList<Producto> result = new ArrayList<>();
        // Non-positive ids are filtered out locally. If none remain, no request is made and an
        // empty list is returned. Duplicate ids are sent as given.
        if (ids == null || ids.length == 0) return result;
        List<Integer> idList = new ArrayList<>(ids.length);
        for (int id : ids) {
            if (id > 0) idList.add(id);
        }
        if (idList.isEmpty()) return result;
        Map<String, Object> response = postMap("/api/productos/batch",
                Map.of("accion", "obtener_por_ids", "ids", idList));
        // A null response, or one without a "productos" list, yields an empty result rather than
        // an error.
        Object productos = response == null ? null : response.get("productos");
        if (productos instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof Map<?, ?> map) {
                    @SuppressWarnings("unchecked")
                    Producto p = EntityMapper.productFromMap((Map<String, Object>) map);
                    if (p != null) result.add(p);
                }
            }
        }
        return result;
    }

    public Producto getProductByBarcode(String barcode) {
        // A null or blank barcode returns null without a request. Otherwise the barcode is trimmed
        // and URL-encoded into the path.
        if (barcode == null || barcode.trim().isEmpty()) return null;
        try {
            Map<String, Object> map = getMap("/productos/barcode/" + encode(barcode.trim()));
            if (map == null || map.isEmpty()) return null;
            return EntityMapper.productFromMap(map);
        } catch (Exception e) {
            return null;
        }
    }

    // ── Escritura ─────────────────────────────────────────────────────────────

    public Producto saveProduct(Producto producto, int idEmpleado, int idCaja) {
        // Marks the body as a full edit and sends 1 for a non-positive employee or register id;
        // for example, idEmpleado 0 is sent as 1. The server's reply is mapped back into the
        // returned Producto.
        Map<String, Object> body = EntityMapper.productToMap(producto);
        body.put("edicionCompleta", true);
        body.put("idEmpleado", idEmpleado > 0 ? idEmpleado : 1);
        body.put("idCaja", idCaja > 0 ? idCaja : 1);
        return EntityMapper.productFromMap(postMap("/api/productos", body));
    }

    public static Producto actualizar(Producto producto, int idEmpleado, int idCaja) { return INSTANCE.saveProduct(producto, idEmpleado, idCaja); }

    public void bulkUpdateByIds(String setClausula, List<Integer> ids) {
        // Does nothing when there are no ids or the clause is blank. Otherwise the clause text
        // goes to the server unchanged with the action update_por_ids.
        if (ids == null || ids.isEmpty() || setClausula == null || setClausula.isBlank()) return;
        postMap("/api/productos/batch",
                Map.of("accion", "update_por_ids", "setClausula", setClausula, "ids", ids));
    }

    public void bulkUpdateAll(String campo, boolean valor) {
        // Sets one boolean field to the same value on every product; campo is not checked here,
        // and Map.of throws NullPointerException if it is null.
        postMap("/api/productos/batch",
                Map.of("accion", "update_todos", "campo", campo, "valor", valor));
    }

    public void updateBasicInfo(List<Producto> productos) {
        if (productos == null || productos.isEmpty()) return;
        List<Map<String, Object>> lista = new ArrayList<>();
        for (Producto producto : productos) {
            // Skips products that are null or lack a positive id. A null description is sent as an
            // empty string because Map.of rejects null values.
            if (producto == null || producto.getId() <= 0) continue;
            lista.add(Map.of(
                    "id", producto.getId(),
                    "descripcion", producto.getDescripcion() != null ? producto.getDescripcion() : "",
                    "idMarca", producto.getIdMarca(),
                    "idClasificacion", producto.getIdClasificacion()
            ));
        }
        if (lista.isEmpty()) return;
        postMap("/api/productos/batch",
                Map.of("accion", "actualizar_lista_basica", "productos", lista));
    }

    public Producto.ResultadoEliminarPapelera purgeProducts(ArrayList<Producto> productos) {
        ArrayList<Producto> eliminados = new ArrayList<>();
        ArrayList<Producto> protegidos = new ArrayList<>();
        // Null or empty input returns a zero-count result without calling the server.
        if (productos == null || productos.isEmpty()) {
            return new Producto.ResultadoEliminarPapelera(0, 0, eliminados, protegidos);
        }

        List<Integer> ids = new ArrayList<>();
        // The LinkedHashMap keeps input order for the result lists. It also collapses duplicate
        // ids to the last product seen with that id, while the ids list sent to the server still
        // holds the duplicates.
        Map<Integer, Producto> productosPorId = new LinkedHashMap<>();
        for (Producto producto : productos) {
            if (producto == null || producto.getId() <= 0) continue;
            ids.add(producto.getId());
            productosPorId.put(producto.getId(), producto);
        }
        if (ids.isEmpty()) {
            return new Producto.ResultadoEliminarPapelera(0, 0, eliminados, protegidos);
        }

        Map<String, Object> response = postMap("/api/productos/batch",
                Map.of("accion", "eliminar_definitivo", "ids", ids));
        Set<Integer> idsProtegidos = new HashSet<>();
        // The server reports the ids it refused to delete, and non-numeric entries are ignored.
        // Every other submitted product counts as deleted. Example: sending 4, 7 and 9 with
        // idsProtegidos [7] gives 2 eliminados (4 and 9) and 1 protegido.
        Object protegidosRaw = response.get("idsProtegidos");
        if (protegidosRaw instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Number number) {
                    idsProtegidos.add(number.intValue());
                }
            }
        }

        for (Map.Entry<Integer, Producto> entry : productosPorId.entrySet()) {
            if (idsProtegidos.contains(entry.getKey())) {
                protegidos.add(entry.getValue());
            } else {
                eliminados.add(entry.getValue());
            }
        }
        return new Producto.ResultadoEliminarPapelera(eliminados.size(), protegidos.size(), eliminados, protegidos);
    }

    public void saveVariantDetails(List<VariantDetail> detalles) {
        sendVariantDetails("detalle_variante_guardar", detalles);
    }

    public void deleteVariantDetails(List<VariantDetail> detalles) {
        sendVariantDetails("detalle_variante_eliminar", detalles);
    }

    public void insertarDetallesVariante(List<VariantDetail> detalles) { saveVariantDetails(detalles); }

    public void eliminarDetallesVariante(List<VariantDetail> detalles) { deleteVariantDetails(detalles); }

    private void sendVariantDetails(String accion, List<VariantDetail> detalles) {
        if (detalles == null || detalles.isEmpty()) return;

        List<Map<String, Integer>> payload = new ArrayList<>();
        for (VariantDetail detalle : detalles) {
            if (detalle == null) continue;
            // The product id comes from the detail itself, or else from its attached Producto.
            // Details without a positive variant id and product id are dropped, and if none remain
            // no request is sent.
            int idProducto = detalle.getIdProducto() > 0
                    ? detalle.getIdProducto()
                    : detalle.getProducto() != null ? detalle.getProducto().getId() : 0;
            if (detalle.getIdVariante() <= 0 || idProducto <= 0) continue;
            payload.add(Map.of(
                    "idVariante", detalle.getIdVariante(),
                    "idProducto", idProducto
            ));
        }
        if (payload.isEmpty()) return;

        postMap("/api/productos/batch", Map.of("accion", accion, "detalles", payload));
    }
}
