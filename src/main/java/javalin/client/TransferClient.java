package javalin.client;

import java.util.Map;

/**
 * Contrato de traspasos: el de {@link ApiGateway} con los nombres que usa la pantalla de traspasos.
 */
public interface TransferClient extends ApiGateway {

    /** Envía el traspaso (POST /api/traspasos/procesar). */
    default Map<String, Object> submitTransfer(Map<String, Object> payload) {
        // The same call as ApiGateway.registrarCompra, with the payload unchanged.
        return registrarCompra(payload);
    }

    /** Líneas de una solicitud histórica ({idSolicitudOrigen, lineas}). */
    default Map<String, Object> getRequestLines(int idSolicitudOrigen, int idSucursalOrigen, int idSucursalDestino) {
        // The same call as ApiGateway.cancelar, with the three ids passed in the same order.
        return cancelar(idSolicitudOrigen, idSucursalOrigen, idSucursalDestino);
    }
}
