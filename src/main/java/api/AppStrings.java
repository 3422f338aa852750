/*
 * Holds the application's shared text: Spanish UI labels and messages, HTTP header names and
 * values, SQLite connection pieces, AES cipher names and the relative paths of the properties
 * files. Every field is public, static and non-final, so callers read them directly and any class
 * can reassign one at runtime. The decryptA–decryptJ methods each pass one fixed literal to
 * StringDecoder.decode and return the result. The small accessor methods near the end return
 * literals, alias other constants or delegate to AppSetting.
 */
package api;

/**
 * Declared final so it cannot be subclassed. It declares no constructor, so Java supplies a public
 * no-arg one, but an instance would carry no state because every member is static.
 */
public final class AppStrings {
    /**
     * Base UI font. FONT_NAME and RECEIPT_FONT_NAME copy this value once, when the class
     * initializes, so reassigning FONT_FAMILY later does not change them.
     */
    public static String FONT_FAMILY = "Arial";
    public static String QUANTITY_LABEL = "CANTIDAD";
    public static String SCALE_LABEL = "BASCULA";
    public static String PURCHASE_PRICE_LABEL = "PRECIO/COMPRA";
    public static String SALE_PRICE_LABEL = "PRECIO/VENTA";
    public static String NONE_LABEL = "NINGUNO";
    public static String PDF_LABEL = "PDF";
    public static String CONTACT_ADMIN_MESSAGE = "COMUNIQUESE CON EL ADMINISTRADOR";
    public static String RECHARGE_VALIDATION_MESSAGE = "VERIFIQUE QUE LA RECARGA LLEGÓ AL TELÉFONO DEL CLIENTE";
    public static String PRINTER_LABEL = "IMPRESORA";
    public static String DEFAULT_PRINTER_LABEL = "IMPRESORA PREDETERMINADA";
    public static String OPENING_BALANCE_LABEL = "SALDO INICIAL";
    public static String BRAND_LABEL = "MARCA";
    public static String TOTAL_LABEL = "TOTAL";
    public static String ID_LABEL = "ID";
    public static String CLASSIFICATION_LABEL = "CLASIFICACIÓN";
    public static String PRODUCT_LABEL = "PRODUCTO";
    public static String PRODUCTS_LABEL = "PRODUCTOS";
    public static String PRESENTATION_LABEL = "PRESENTACION";
    public static String BARCODE_LABEL = "CÓDIGO DE BARRAS";
    public static String ENABLE_LABEL = "HABILITAR";
    public static String PENDING_LABEL = "PENDIENTE";
    public static String CLEAR_LABEL = "LIMPIAR";
    public static String DELETE_CUSTOMER_LABEL = "ELIMINAR CLIENTE";
    public static String CUSTOMER_LABEL = "CLIENTE";
    public static String CUSTOMERS_LABEL = "CLIENTES";
    public static String DELETE_LABEL = "ELIMINAR";
    public static String CLOSE_LABEL = "CERRAR";
    public static String UPDATE_LABEL = "ACTUALIZAR";
    public static String UPDATE_NOUN_LABEL = "ACTUALIZACION";
    public static String UPDATING_LABEL = "ACTUALIZANDO";
    public static String PRINT_LABEL = "IMPRIMIR";
    public static String FILTER_LABEL = "FILTRAR";
    public static String ADD_LABEL = "AGREGAR";
    public static String SAVE_LABEL = "GUARDAR";
    public static String SEARCH_LABEL = "BUSCAR";
    public static String CLEAR_DATA_LABEL = "LIMPIAR DATOS";
    public static String SAVE_DATA_LABEL = "GUARDAR DATOS";
    public static String USER_LABEL = "USUARIO";
    public static String USERS_LABEL = "USUARIOS";
    public static String ACTIVATE_LABEL = "ACTIVAR";
    public static String DATABASE_LABEL = "BASE DE DATOS";
    public static String ACTIVATE_CODE_LABEL = "ACTIVAR CÓDIGO";
    public static String SEND_ACTIVATION_CODE_LABEL = "ENVIAR CÓDIGO DE ACTIVACIÓN";
    public static String PHONE_LABEL = "TELÉFONO";
    public static String CODE_LABEL = "CÓDIGO";
    public static String ERROR_LABEL = "ERROR";
    public static String ACCEPT_LABEL = "ACEPTAR";
    public static String RECEIPT_LABEL = "COMPROBANTE";
    public static String CANCEL_LABEL = "CANCELAR";
    public static String SUPPLIER_LABEL = "PROVEEDOR";
    public static String SUPPLIERS_LABEL = "PROVEEDORES";
    public static String INVALID_LABEL = "INVÁLIDO";
    public static String PASSWORD_LABEL = "CONTRASEÑA";
    public static String ACCESS_DENIED_LABEL = "ACCESO DENEGADO";
    public static String LICENSE_LABEL = "LICENCIA";
    public static String NOT_FOUND_LABEL = "NO ENCONTRADA";
    public static String CANCELLED_LABEL = "CANCELADO";
    public static String PAID_LABEL = "PAGADO";
    public static String SYNC_LABEL = "SINCRONIZAR";
    public static String RECHARGE_ERROR_MESSAGE = "ERROR AL REALIZAR RECARGA";
    public static String INVALID_CREDENTIALS_MESSAGE = "CREDENCIALES INVÁLIDAS";
    public static String ALL_LABEL = "TODOS";
    public static String BALANCE_LABEL = "SALDO";
    /**
     * HTTP method and header pieces. BEARER_PREFIX has no trailing space, so an Authorization
     * value built from it needs the separator added before the token.
     */
    public static String HTTP_GET = "GET";
    public static String BEARER_PREFIX = "Bearer";
    public static String CONTENT_TYPE_HEADER = "Content-Type";
    public static String JSON_CONTENT_TYPE = "application/json";
    public static String API_KEY_PARAM = "key";
    public static String AUTHORIZATION_HEADER = "Authorization";
    /**
     * JDBC scheme without its trailing colon. Joined with a colon and DATABASE_FILE it gives
     * jdbc:sqlite:db.db, a relative path that the SQLite driver resolves against the process
     * working directory.
     */
    public static String SQLITE_URL_PREFIX = "jdbc:sqlite";
    public static String NAME_LABEL = "NOMBRE";
    public static String ADDRESS_LABEL = "DIRECCION";
    public static String BUSINESS_TYPE_LABEL = "GIRO";
    public static String EMAIL_LABEL = "EMAIL";
    public static String GOOGLE_URL = "https://www.google.com";
    public static String DATABASE_FILE = "db.db";
    /**
     * Fully qualified driver class name, in the form Class.forName expects when the SQLite JDBC
     * driver is loaded explicitly.
     */
    public static String SQLITE_DRIVER_CLASS = "org.sqlite.JDBC";
    public static String VERIFY_MESSAGE = "VERIFIQUE";
    public static String NO_BRAND_LABEL = "SIN MARCA";
    public static String NO_CLASSIFICATION_LABEL = "SIN CLASIFICACION";
    /**
     * Every path from here to DBC_PROPERTIES_PATH is relative and sits under properties/. Where
     * the file is found therefore depends on how the reading code opens it, for example the
     * working directory for a FileInputStream.
     */
    public static String EMAIL_PROPERTIES_PATH = "properties/email.properties";
    public static String FLAG_PROPERTIES_PATH = "properties/flag.properties";
    public static String CARD_PROPERTIES_PATH = "properties/card.properties";
    public static String ME_PROPERTIES_PATH = "properties/me.properties";
    public static String PVC_PROPERTIES_PATH = "properties/pvc.properties";
    public static String CONFIG_PROPERTIES_PATH = "properties/config.properties";
    public static String LABELER_PROPERTIES_PATH = "properties/labeler.properties";
    public static String TV_PROPERTIES_PATH = "properties/tv.properties";
    public static String TA_PROPERTIES_PATH = "properties/ta.properties";
    public static String TV_EXT_PROPERTIES_PATH = "properties/tv_ext.properties";
    public static String DB_PROPERTIES_PATH = "properties/db.properties";
    public static String SCALE_PROPERTIES_PATH = "properties/bascula.properties";
    public static String CD_PROPERTIES_PATH = "properties/cd.properties";
    public static String TVO_PROPERTIES_PATH = "properties/tvo.properties";
    public static String TC_PROPERTIES_PATH = "properties/tc.properties";
    public static String TCC_PROPERTIES_PATH = "properties/tcc.properties";
    public static String TCO_PROPERTIES_PATH = "properties/tco.properties";
    public static String TP_PROPERTIES_PATH = "properties/tp.properties";
    public static String TT_PROPERTIES_PATH = "properties/tt.properties";
    public static String ONLINE_PROPERTIES_PATH = "properties/online.properties";
    public static String MIKROTIK_PROPERTIES_PATH = "properties/mikrotik.properties";
    public static String ES_PROPERTIES_PATH = "properties/es.properties";
    public static String DBC_PROPERTIES_PATH = "properties/dbc.properties";
    /**
     * Transformation string in the algorithm/mode/padding form that
     * javax.crypto.Cipher.getInstance takes. ECB mode uses no IV, and PKCS5Padding pads input up
     * to the 16-byte AES block. AES_ALGORITHM is the separate name a SecretKeySpec needs.
     */
    public static String AES_CIPHER_TRANSFORMATION = "AES/ECB/PKCS5Padding";
    public static String AES_ALGORITHM = "AES";
    /**
     * WooCommerceClient.buildRequest sends this header on every request, together with the
     * browser-style value below.
     */
    public static String USER_AGENT_HEADER = "User-Agent";
    public static String USER_AGENT_VALUE = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36";

    /**
     * Returns StringDecoder.decode applied to a fixed literal. The text is decoded again on every
     * call and is not cached. What it yields depends entirely on StringDecoder. decryptB through
     * decryptJ follow the same pattern, each with its own literal.
     */
    public static String decryptA() {
        return StringDecoder.decode("Vtv@sjpC\u00f1pCf\u00f1dp\u00f1u@ep");
    }

    public static String decryptB() {
        return StringDecoder.decode("(\u00f1uf\u00f1ufmpCefC\u00f1vfwp");
    }

    public static String decryptC() {
        return StringDecoder.decode("vtfsE\u00f1@nf");
    }

    public static String decryptD() {
        return StringDecoder.decode("fsjlEfmmjtp\u00f1Ekjnf\u00f1fAEn@suj\u00f1fAbhn@jmEdpn");
    }

    public static String decryptE() {
        return StringDecoder.decode("W-,(_(\\V-C=VC%?#-Y(\u00da#C\u00aeC(#U-,#-U");
    }

    public static String decryptF() {
        return StringDecoder.decode(",-::-#-C:?=C%\u00ae!\u00bf?=C? :(H\u00aeU?,(?=");
    }

    public static String decryptG() {
        return StringDecoder.decode(",-\u00bf?,U-=");
    }

    public static String decryptH() {
        return StringDecoder.decode("U-:-_?#?");
    }

    public static String decryptI() {
        return StringDecoder.decode("(#(%(?C.-C=-=(?#");
    }

    public static String decryptJ() {
        return StringDecoder.decode("\u00bf,?.V%U?C#?C-#%?#U,\u00ae.?");
    }

    // Textos que piden otras clases. decryptA–J guardan textos ocultos que no se decodifican; estos
    // métodos solo usan textos que el programa ya muestra en claro en otros lugares.
    public static String API_KEY_HEADER = "X-API-KEY";
    /**
     * Alias set from FONT_FAMILY during class initialization. It is a separate field, so later
     * changes to either one are not mirrored in the other.
     */
    public static String FONT_NAME = FONT_FAMILY;
    public static String RECEIPT_FONT_NAME = FONT_FAMILY;
    /**
     * Snapshot of BRAND_LABEL taken when the class loads. After that, the two fields can diverge
     * if either is reassigned.
     */
    public static String MARCA_LABEL = BRAND_LABEL;

    /**
     * Unlike the fields above, these messages come from methods that return literals, so no other
     * class can replace their text at runtime.
     */
    public static String noConnectionMessage() { return "SIN CONEXIÓN"; }
    public static String emptyFieldsMessage() { return "FAVOR DE LLENAR TODOS LOS CAMPOS"; }
    /**
     * Reads CONTACT_ADMIN_MESSAGE at call time, so a runtime reassignment of that field shows up
     * here.
     */
    public static String loginErrorHint() { return CONTACT_ADMIN_MESSAGE; }
    public static String userNotFoundMessage() { return "USUARIO NO ENCONTRADO"; }
    public static String loginEmailSubject() { return "SESION INICIADA"; }
    public static String productNotFoundMessage() { return "PRODUCTO NO ENCONTRADO"; }
    /**
     * Delegates to productNotFoundMessage, so the barcode lookup message and the product-not-found
     * message are always the same text.
     */
    public static String barcodeMessage() { return productNotFoundMessage(); }
    /**
     * Reads NOT_FOUND_LABEL each time it is called, so it follows any reassignment of that field.
     */
    public static String notFoundLabel() { return NOT_FOUND_LABEL; }
    public static String newProductTitle() { return "PRODUCTO NUEVO"; }
    public static String loadingTitle() { return "CARGANDO"; }

    /** Propiedad del sistema con el nombre del equipo que se guarda en LK y se comprueba al iniciar. */
    public static String systemPropertyKey() { return "user.name"; }
    /**
     * Alias of systemPropertyKey. Both return user.name, and System.getProperty with that key
     * gives the operating-system account name of the running process.
     */
    public static String machinePropertyKey() { return systemPropertyKey(); }

    /** Los errores de los e-servicios se envían al correo registrado del negocio. */
    public static String getErrorReportAddress() { return AppSetting.EMAIL.getValue(); }

    /** Tras activar la licencia: vuelve a leer la configuración recién guardada. */
    public static void reload() { AppSetting.reload(); }
}
