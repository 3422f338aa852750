package api.http;

import api.AppUtils;
import api.licences_ml.LicenceService;

import java.util.Properties;

/** Configuración de la tienda en línea, discriminada por plataforma mediante 'PLATFORM'. */
public final class StoreConfig {

    /** Propiedades de configuración de las que se lee. */
    private final Properties props;

    public StoreConfig(Properties props) {
        this.props = props;
    }

    public static StoreConfig create() {
        return new StoreConfig(AppUtils.getStoreSettings());
    }

    public final StorePlatform platform() {
        return StorePlatform.parse(readProperty("PLATFORM"));
    }

    public final String url() {
        String url = readProperty("URL");
        // Sin URL configurada, la tienda propia toma la URL de las variables de licencia.
        if (url.isEmpty() && platform() == StorePlatform.ISYPOS_STORE) {
            url = LicenceService.getVariableValue("api_store_url", "https://shop.acme.example/api/v1");
        }
        return url;
    }

    /** Clave de acceso, con 'C_KEY' como alternativa. */
    public final String authKey() {
        // AUTH_KEY present but blank counts as missing, because readProperty trims before
        // firstNonEmpty checks it.
        return firstNonEmpty(readProperty("AUTH_KEY"), readProperty("C_KEY"));
    }

    /** Secreto de acceso, con 'C_SECRET' como alternativa. */
    public final String authSecret() {
        return firstNonEmpty(readProperty("AUTH_SECRET"), readProperty("C_SECRET"));
    }

    /** Token Bearer; en la tienda propia toma por defecto 'STORE_TOKEN'. */
    public final String authToken() {
        String token = readProperty("AUTH_TOKEN");
        // The token file is read only for ISYPOS_STORE and only when AUTH_TOKEN is blank. Other
        // platforms get an empty string.
        if (token.isEmpty() && platform() == StorePlatform.ISYPOS_STORE) {
            token = AppUtils.loadTokenConfig().getProperty("STORE_TOKEN", "").trim();
        }
        return token;
    }

    public final String refreshToken() {
        return readProperty("REFRESH_TOKEN");
    }

    /** Vencimiento del token en milisegundos; 0 si no es un número válido. */
    public final long tokenExpiry() {
        try {
            // A missing value parses as 0, so an unset expiry always reads as already past.
            return Long.parseLong(firstNonEmpty(readProperty("TOKEN_EXPIRA"), "0"));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public final String storeId() {
        return readProperty("STORE_ID");
    }

    public final String username() {
        return readProperty("USERNAME");
    }

    public final String password() {
        return readProperty("PASSWORD");
    }

    public final String apiVersion() {
        return readProperty("API_VERSION");
    }

    /** Base de la API en las plataformas de host fijo ('API_URL'); sin ella, el host dado. */
    public final String apiUrl(String porDefecto) {
        return firstNonEmpty(readProperty("API_URL"), porDefecto);
    }

    /** Cadena de indicadores de configuración; por defecto "0000". */
    private String config() {
        return firstNonEmpty(readProperty("CONFIG"), "0000");
    }

    /** Indica si el primer indicador de configuración está activo. */
    public final boolean isFirstFlagSet() {
        String config = config();
        return config.length() > 0 && config.charAt(0) == '1';
    }

    /** Indica si el indicador en la posición dada está activo. */
    public final boolean isFlagSet(int index) {
        String config = config();
        // Positions past the end read as unset. A negative index throws
        // StringIndexOutOfBoundsException.
        return config.length() > index && config.charAt(index) == '1';
    }

    /** Indica si hay URL y las credenciales que pide la plataforma. */
    public final boolean isConfigured() {
        if (url().isEmpty()) return false;

        if (platform() == StorePlatform.ISYPOS_STORE) {
            // ISYPOS_STORE accepts either a token or a key; no secret is required.
            return !firstNonEmpty(authToken(), authKey()).isEmpty();
        }

        if (platform() == StorePlatform.WOOCOMMERCE) {
            return !authKey().isEmpty() && !authSecret().isEmpty();
        }

        // Any other platform counts as configured with a token, a key, or both a username and a
        // password.
        if (!authToken().isEmpty() || !authKey().isEmpty()) return true;
        return !readProperty("USERNAME").isEmpty() && !readProperty("PASSWORD").isEmpty();
    }

    /** Lee una propiedad recortada; vacía si no existe. */
    private String readProperty(String key) {
        String value = props.getProperty(key);
        // Never returns null, so callers can test isEmpty directly.
        return value == null ? "" : value.trim();
    }

    /** Devuelve el primer valor no vacío, o "" si ninguno lo es. */
    private static String firstNonEmpty(String a, String b) {
        return a == null || a.isEmpty() ? (b == null ? "" : b) : a;
    }
}
