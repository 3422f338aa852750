package api.platforms;

import api.http.StoreGateway;
import api.http.StorePlatform;
import modelo.ecommerce.pedido.RemoteOrder;
import modelo.ecommerce.pedido.RemoteOrderStatus;
import modelo.ecommerce.pedido.RemoteProduct;

import java.util.Collections;
import java.util.List;

/**
 * Implementación vacía de {@link StoreGateway}.
 *
 *   • NO lanza al invocar métodos.
 *   • No realiza ninguna operación y devuelve valores neutros.
 */
public final class NullStoreClient implements StoreGateway {

    private final StorePlatform platform;

    /**
     * The platform is kept only so platform() can report it. Every other method does nothing.
     */
    public NullStoreClient(StorePlatform platform) {
        this.platform = platform;
    }

    @Override public StorePlatform platform() { return platform; }
    /**
     * Always false, so a connection check through this client never passes.
     */
    @Override public boolean                       isReady() { return false; }
    @Override public String                        publishProduct(RemoteProduct p) { return null; }
    @Override public void                          updateProduct(String externalId, RemoteProduct p) { /* noop */ }
    @Override public void                          updateStock(String externalId, double price, int stock) { /* noop */ }
    @Override public void                          updateVariantStock(String externalId, String skuId, double price, int stock) { /* noop */ }
    @Override public boolean                       deleteProduct(String externalId) { return false; }
    /**
     * The returned list is immutable, so callers must not add to it.
     */
    @Override public List<RemoteOrder> listOrders(RemoteOrderStatus status) { return Collections.emptyList(); }
    /**
     * Always false, meaning the order was not updated.
     */
    @Override public boolean                       updateOrderState(String remoteId, RemoteOrderStatus estado) { return false; }
    @Override public String                        uploadImage(String imagePath) { return null; }
}
