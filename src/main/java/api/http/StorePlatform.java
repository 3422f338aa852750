package api.http;

/**
 * Plataformas de tienda en línea con las que se puede sincronizar.
 */
public enum StorePlatform {

    ISYPOS_STORE("ACME STORE"),
    WOOCOMMERCE("WooCommerce / WordPress"),
    SHOPIFY("Shopify"),
    WIX("Wix"),
    TIENDANUBE("Tiendanube"),
    MAGENTO("Magento"),
    PRESTASHOP("PrestaShop"),
    VTEX("VTEX"),
    JUMPSELLER("Jumpseller"),
    BIGCOMMERCE("BigCommerce"),
    ECWID("Ecwid"),
    SQUARE_ONLINE("Square Online");

    private final String label;

    StorePlatform(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    /**
     * Interpreta un valor almacenado. Nulo, vacío y valores desconocidos
     * dan {@link #ISYPOS_STORE}.
     */
    public static StorePlatform parse(String raw) {
        // Blank or whitespace-only input also falls back to ISYPOS_STORE instead of failing.
        if (raw == null || raw.trim().isEmpty()) return ISYPOS_STORE;
        try {
            // Matches the constant name, never the label, ignoring case and surrounding spaces.
            return StorePlatform.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return ISYPOS_STORE;
        }
    }
}
