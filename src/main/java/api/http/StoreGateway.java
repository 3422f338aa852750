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

    /** Publica el producto; devuelve su id remoto o null si falló. */
    String publishProduct(RemoteProduct remote);

    /** Actualiza el producto publicado con ese id remoto. */
    void updateProduct(String externalId, RemoteProduct remote);

    void updateStock(String externalId, double price, int newQty);

    void updateVariantStock(String externalId, String skuId, double price, int newQty);

    /** Borra el producto remoto; true si la tienda lo confirmó. */
    boolean deleteProduct(String externalId);

    /**
     * Sube el archivo local dado y devuelve su URL; null/"" si no se pudo.
     * The default returns an empty string, meaning nothing was uploaded.
     */
    default String uploadImage(String imagePath) {
        return "";
    }

    /** URL pública de la tienda. */
    default String getStoreUrl() {
        return "";
    }

    List<RemoteOrder> listOrders(RemoteOrderStatus status);

    default RemoteOrder findOrder(String externalId) {
        return null;
    }

    boolean updateOrderState(String externalId, RemoteOrderStatus state);

    /** URL pública del producto remoto; "" si la plataforma no la da. */
    default String getProductUrl(String externalId) {
        return "";
    }

    /**
     * Sube la imagen local (imagePath = ruta) al producto remoto (externalId = id remoto): uploadImage sube el
     * archivo y da su URL, setProductImage la pone como imagen del producto e isLastRequestOk dice si
     * la última petición se hizo.
     */
    default boolean uploadProductImage(String externalId, String imagePath) {
        String imageUrl;
        // A null or empty image URL means nothing was uploaded. Nothing is stored and false is returned.
        if ((imageUrl = uploadImage(imagePath)) != null && !imageUrl.isEmpty()) {
            setProductImage(externalId, imageUrl);
            // The result comes from isLastRequestOk. With both defaults kept, an uploaded URL returns
            // true without anything being saved.
            return isLastRequestOk();
        }
        return false;
    }

    default void setProductImage(String externalId, String imageUrl) {}

    /** Si la última petición a la tienda se completó. */
    default boolean isLastRequestOk() {
        return true;
    }

    default String getLastError() {
        return "";
    }
}
