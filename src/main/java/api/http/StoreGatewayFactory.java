/*
 * Builds the StoreGateway for the configured platform and keeps one instance cached across calls.
 * Each call to current reads the config again and creates a new gateway only when the platform or
 * the first CONFIG flag has changed since the last build. When the store is disabled, a
 * no-connection client is returned instead. create builds an uncached gateway from a given config,
 * and reset clears the cache.
 */
package api.http;

import api.platforms.BigCommerceStoreApi;
import api.platforms.EcwidStoreApi;
import api.platforms.IsyposStoreConnector;
import api.platforms.JumpsellerClient;
import api.platforms.MagentoClient;
import api.platforms.NullStoreClient;
import api.platforms.PrestashopClient;
import api.platforms.ShopifyClient;
import api.platforms.SquareOnlineChannel;
import api.platforms.TiendanubeChannel;
import api.platforms.VtexChannel;
import api.platforms.WixChannel;
import api.platforms.WooCommerceStore;

    /**
     * Crea y guarda en caché el gateway de la plataforma configurada.
     */
    public final class StoreGatewayFactory {

        /**
         * The cached gateway and the platform and flag it was built for. All three are written
         * together inside current or reset.
         */
        private static volatile StoreGateway gateway;
        private static volatile StorePlatform platform;
        private static volatile boolean cachedFirstFlag;

        /**
         * Devuelve el gateway en caché, o crea uno nuevo si cambió la plataforma
         * o el primer indicador de configuración.
         */
        public static synchronized StoreGateway current() {
            // The config is reread on every call; other changes, such as a new URL or new
            // credentials, do not rebuild the gateway until reset is called.
            StoreConfig c = StoreConfig.create();
            StorePlatform plat = c.platform();
            boolean firstFlag = c.isFirstFlagSet();
            StoreGateway gw = StoreGatewayFactory.gateway;
            // A rebuild happens on first use, after reset, or when the platform or the first flag
            // differs from the cached values.
            if (gw == null || plat != StoreGatewayFactory.platform || firstFlag != StoreGatewayFactory.cachedFirstFlag) {
                gw = createFor(c, plat, firstFlag);
                StoreGatewayFactory.gateway = gw;
                StoreGatewayFactory.platform = plat;
                StoreGatewayFactory.cachedFirstFlag = firstFlag;
            }
            return gw;
        }

        /**
         * Crea un gateway nuevo con la configuración dada, sin usar la caché.
         */
        public static StoreGateway create(StoreConfig config) {
            // Used to get a gateway for a config other than the stored one; the result is not
            // cached and does not replace the cached one.
            return createFor(config, config.platform(), config.isFirstFlagSet());
        }

        private static StoreGateway createFor(StoreConfig c, StorePlatform plat, boolean firstFlag) {
            // A disabled store still returns a gateway, tagged with the configured platform, so
            // callers never get null.
            if (!firstFlag) {
                // Con la tienda deshabilitada se usa un gateway sin conexión.
                return new NullStoreClient(plat);
            }
            return switch (plat) {
                case WOOCOMMERCE -> new WooCommerceStore(c);
                case SHOPIFY -> new ShopifyClient(c);
                case WIX -> new WixChannel(c);
                case TIENDANUBE -> new TiendanubeChannel(c);
                case MAGENTO -> new MagentoClient(c);
                case PRESTASHOP -> new PrestashopClient(c);
                case VTEX -> new VtexChannel(c);
                case JUMPSELLER -> new JumpsellerClient(c);
                case BIGCOMMERCE -> new BigCommerceStoreApi(c);
                case ECWID -> new EcwidStoreApi(c);
                case SQUARE_ONLINE -> new SquareOnlineChannel(c);
                case ISYPOS_STORE -> new IsyposStoreConnector(c);
                default -> new NullStoreClient(plat);
            };
        }

        /**
         * After this call, the next call to current always builds a new gateway from the config.
         */
        public static synchronized void reset() {
            gateway = null;
            platform = null;
            cachedFirstFlag = false;
        }

}
