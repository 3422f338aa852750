package javalin.client;

import java.util.List;
import java.util.Map;

import api.AppSetting;

import modelo.producto.Producto;

/**
 * Decide si los traspasos se resuelven localmente o contra el servidor
 * mediante la API HTTP.
 */
public final class TransferRouter implements TransferClient {

    /**
     * A single LocalTransferClient, and so a single TraspasoService, is shared by all calls made
     * through this class.
     */
    private static final LocalTransferClient LOCAL = new LocalTransferClient();
    private static final RemoteTransferClient REMOTE = RemoteTransferClient.INSTANCE;

    /**
     * The mode is checked on every call, so a change to TIPO_EQUIPO affects the next delegated
     * call.
     */
    public static TransferClient current() {
        return isLocalMode() ? LOCAL : REMOTE;
    }

    private static boolean isLocalMode() {
        // An unset TIPO_EQUIPO is checked as "SERVIDOR". Local mode applies unless the value names
        // a CAJA ADICIONAL, which reaches transfers through the server.
        String tipoEquipo = AppSetting.TIPO_EQUIPO.getValue() != null
                ? AppSetting.TIPO_EQUIPO.getValue().toString()
                : "SERVIDOR";
        return !CatalogoClient.isCajaAdicionalTipo(tipoEquipo);
    }

    public static boolean isServerMode() {
        return !isLocalMode();
    }

    @Override
    public int registrarDetalle(int idSucursalOrigen, int idSucursalDestino, Producto producto, float cantidad, String presentacion, float cantidadPresentacion, String claveOperacion) {
        return current().registrarDetalle(idSucursalOrigen, idSucursalDestino, producto, cantidad, presentacion, cantidadPresentacion, claveOperacion);
    }

    @Override
    public Map<String, Object> registrarCompra(Map<String, Object> payload) {
        return current().registrarCompra(payload);
    }

    @Override
    public Map<String, Object> cancelar(int idSolicitudOrigen, int idSucursalOrigen, int idSucursalDestino) {
        return current().cancelar(idSolicitudOrigen, idSucursalOrigen, idSucursalDestino);
    }

    @Override
    public Map<String, Object> getDefaults() {
        return current().getDefaults();
    }

    @Override
    public List<Map<String, Object>> listarRegistros() {
        return current().listarRegistros();
    }
}
