/*
 * Implements the transfer client contract over HTTP, mapping each operation to a /api/traspasos
 * endpoint through the inherited getMap, getMapList and postMap helpers. Beyond the interface, it
 * adds calls to read one transfer, its reception differences and the full list, and to run
 * operations and status updates on a transfer. A single shared INSTANCE is exposed.
 */
package javalin.client;

import java.util.List;
import java.util.Map;

import modelo.producto.Producto;

/**
 * API HTTP de traspasos para clientes remoto y móvil.
 */
public final class RemoteTransferClient extends ApiClient implements TransferClient {

    public static final RemoteTransferClient INSTANCE = new RemoteTransferClient();

    @Override
    public int registrarDetalle(int idSucursalOrigen, int idSucursalDestino, Producto producto, float cantidad, String presentacion, float cantidadPresentacion, String claveOperacion) {
        // A null barcode, description or operation key is sent as an empty string because Map.of
        // rejects nulls. presentacion has no such guard, so it must be non-null. producto must
        // also be non-null, since its getters are called.
        Map<String, Object> response = postMap(
                "/api/traspasos/solicitud-panel",
                Map.of(
                        "idSucursalOrigen", idSucursalOrigen,
                        "idSucursalDestino", idSucursalDestino,
                        "idProducto", producto.getId(),
                        "codigoBarras", producto.getCodigoBarras() == null ? "" : producto.getCodigoBarras(),
                        "descripcion", producto.getDescripcion() == null ? "" : producto.getDescripcion(),
                        "cantidad", cantidad,
                        "presentacion", presentacion,
                        "cantidadPresentacion", cantidadPresentacion,
                        "claveOperacion", claveOperacion == null ? "" : claveOperacion
                )
        );
        // A non-positive "id" in the reply counts as the server not confirming the request. In
        // that case an IllegalStateException is thrown instead of returning the id.
        int id = getInt(response, "id");
        if (id <= 0) {
            throw new IllegalStateException("El servidor no confirmó la solicitud");
        }
        return id;
    }

    @Override
    public Map<String, Object> registrarCompra(Map<String, Object> payload) {
        return postMap("/api/traspasos/procesar", payload);
    }

    @Override
    public Map<String, Object> cancelar(int idSolicitudOrigen, int idSucursalOrigen, int idSucursalDestino) {
        // Posts the three ids to the progreso-solicitud endpoint and returns the server's reply
        // map as it is.
        return postMap(
                "/api/traspasos/progreso-solicitud",
                Map.of(
                        "idSolicitudOrigen", idSolicitudOrigen,
                        "idSucursalOrigen", idSucursalOrigen,
                        "idSucursalDestino", idSucursalDestino
                )
        );
    }

    @Override
    public Map<String, Object> getDefaults() {
        return getMap("/api/traspasos/ultimo");
    }

    public Map<String, Object> getTransfer(int id) {
        // The id goes into the path as given, with no positive-value check here.
        return getMap("/api/traspasos/" + id);
    }

    /** Líneas con diferencia de recepción del traspaso (GET /api/traspasos/{id}/diferencia). */
    public List<Map<String, Object>> consultarDiferencia(int id) {
        return getMapList("/api/traspasos/" + id + "/diferencia");
    }

    @Override
    public List<Map<String, Object>> listarRegistros() {
        return getMapList("/api/traspasos/pendientes");
    }

    /** Todos los traspasos del servidor (GET /api/traspasos). */
    public List<Map<String, Object>> listTransfers() {
        return getMapList("/api/traspasos");
    }

    /** aceptar, rechazar, cancelar o sincronizar (POST /api/traspasos/{id}/operacion). */
    public Map<String, Object> operar(int id, String accion, int idEmpleado) {
        return postMap("/api/traspasos/" + id + "/operacion", Map.of("accion", accion, "idEmpleado", idEmpleado));
    }

    /** Recepción con diferencia {lineas, comentario, idEmpleado} (POST /api/traspasos/{id}/recibir-diferencia). */
    public Map<String, Object> recibirDiferencia(int id, Map<String, Object> body) {
        return postMap("/api/traspasos/" + id + "/recibir-diferencia", body);
    }

    public Map<String, Object> updateTransferStatus(int id, String status) {
        // The status string is URL-encoded into the path and posted with an empty body.
        return postMap("/api/traspasos/" + id + "/estado/" + encode(status), Map.of());
    }
}
