/*
 * Implements the transfer client contract in-process by handing each call to a TraspasoService
 * instance, with no HTTP round trip. Each method maps onto one service method, and an instance
 * keeps the same service for its whole lifetime.
 */
package javalin.client;

import java.util.List;
import java.util.Map;

import javalin.service.TraspasoService;

import modelo.producto.Producto;

/**
 * Implementación local mediante el servicio de traspasos
 * del servidor HTTP.
 */
public final class LocalTransferClient implements TransferClient {

    /**
     * The service every method delegates to; it is set once in the constructor.
     */
    private final TraspasoService service;

    /**
     * The public constructor builds a new service, so each LocalTransferClient owns a separate
     * TraspasoService.
     */
    public LocalTransferClient() {
        this(new TraspasoService());
    }

    private LocalTransferClient(TraspasoService service) {
        this.service = service;
    }

    @Override
    public int registrarDetalle(int idSucursalOrigen, int idSucursalDestino, Producto producto, float cantidad, String presentacion, float cantidadPresentacion, String claveOperacion) {
        return service.solicitarProducto(
                idSucursalOrigen,
                idSucursalDestino,
                producto,
                cantidad,
                presentacion,
                cantidadPresentacion,
                claveOperacion
        );
    }

    @Override
    public Map<String, Object> registrarCompra(Map<String, Object> payload) {
        return service.saveTraspaso(payload);
    }

    @Override
    public Map<String, Object> cancelar(int idSolicitudOrigen, int idSucursalOrigen, int idSucursalDestino) {
        // Packs the three ids into an immutable map and returns the result of
        // consultarSolicitudHistorica for them. The ints are boxed, so Map.of never sees a null.
        return service.consultarSolicitudHistorica(Map.of(
                "idSolicitudOrigen", idSolicitudOrigen,
                "idSucursalOrigen", idSucursalOrigen,
                "idSucursalDestino", idSucursalDestino
        ));
    }

    @Override
    public Map<String, Object> getDefaults() {
        return service.getTraspasoLocal();
    }

    @Override
    public List<Map<String, Object>> listarRegistros() {
        return service.listTraspasosPendientes();
    }
}
