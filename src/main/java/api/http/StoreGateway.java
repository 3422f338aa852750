package api.http;

import java.util.List;

import modelo.ecommerce.pedido.RemoteOrder;
import modelo.ecommerce.pedido.RemoteOrderStatus;
import modelo.ecommerce.pedido.RemoteProduct;

/**
 * Operaciones con una plataforma de tienda externa.
 */
public interface StoreGateway {

    /** Plataforma que implementa este objeto. */
    StorePlatform platform();

    /** Indica si el gateway tiene lo necesario para operar. */
    boolean isReady();

    String getOrderStatus(RemoteProduct remote);

    void setOrderStatus(String externalId, RemoteProduct remote);

    void updateStock(String externalId, double sku, int newQty);

    void updateVariantStock(String externalId, String skuId, double SKUX, int newQty);

    boolean existsProduct(String externalId);

    /**
     * The default returns an empty string, meaning no id was resolved.
     */
    default String resolveId(String productId) {
        return "";
    }

    default String getDescription() {
        return "";
    }

    List<RemoteOrder> listOrders(RemoteOrderStatus status);

    default RemoteOrder findOrder(String externalId) {
        return null;
    }

    boolean updateOrderState(String externalId, RemoteOrderStatus state);

    String getRemoteId(String sku);

    /** Busca el id remoto con la clave dada y, si existe, lo guarda para el sku. */
    default boolean linkRemoteId(String sku, String lookupKey) {
        String remoteId;
        // A null or empty remote id means no match. Nothing is stored and false is returned.
        if ((remoteId = getRemoteId(lookupKey)) != null && !remoteId.isEmpty()) {
            storeRemoteId(sku, remoteId);
            // The result comes from isRemoteIdStored. With both defaults kept, a found id returns
            // true without anything being saved.
            return isRemoteIdStored();
        }
        return false;
    }

    default void storeRemoteId(String sku, String externalId) {}

    default boolean isRemoteIdStored() {
        return true;
    }

    default String getLastError() {
        return "";
    }
}
