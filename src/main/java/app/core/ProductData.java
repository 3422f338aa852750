/*
 * Looks up one product by barcode in the local product database and holds the decoded row, so it
 * can be turned into a Producto for the rest of the application. The constructor does all the
 * work: it normalises the code and tries several lookups. If a row is found it fills the fields
 * and sets found; otherwise the fields keep their defaults and isFound returns false. toProduct
 * either returns the catalog's record, when the row asks for that, or builds a Producto from the
 * local fields with one "PIEZA" presentation priced from price and cost.
 */
package app.core;

import api.AppUtils;
import api.GtinValidator;
import api.licences_ml.LicenceService;

import app.cache.BrandCache;
import app.cache.ClassificationCache;

import conexion.ProductCatalog;
import conexion.ProductDatabase;

import java.text.DecimalFormat;
import java.util.ArrayList;

import modelo.producto.Producto;
import modelo.producto.ProductoPresentacion;

public final class ProductData {
    private int productId;
    private String barcode;
    private String name;
    private String brand;
    private String category;
    private float price;
    private float cost;
    private String satCode;
    private String comment;
    private String imgUrl1;
    private String imgUrl2;

    /**
     * Stays false for null or blank codes and when every lookup misses; in those cases the name,
     * brand and category getters return null.
     */
    private boolean found = false;
    // Si true: intentar primero leer el producto desde el catálogo
    private boolean preferRemote = false;

    public ProductData(String code) {
        if (code == null || code.trim().isEmpty()) {
            return;
        }

        String original = code.trim();
        // 1) Quitar ceros a la izquierda
        String stripped = AppUtils.removeLeadingChars(original, '0');
        // Leading zeros are dropped, but a code made only of zeros keeps its original form; for
        // example "0000" stays "0000" while "00750123" becomes "750123".
        String codigo = stripped.isEmpty() ? original : stripped;
        this.barcode = codigo;

        ProductDatabase db = ProductDatabase.findDatabaseFile();
        java.util.ArrayList<String[]> productos = db.findByBarcode(codigo);
        // The stripped form is tried first, and the trimmed original only if that misses and
        // differs from it, so "00750123" queries "750123" and then "00750123".
        if ((productos == null || productos.isEmpty()) && !original.equals(codigo)) {
            productos = db.findByBarcode(original);
        }

        // 2) Fallback ITF-14 (si después del strip no se encontró el producto)
        if ((productos == null || productos.isEmpty())
                && GtinValidator.isValidItf14(original)) {
            // When both direct lookups miss and the original passes the ITF-14 check, the code
            // from extractItf14Code is searched the same way: first without leading zeros, then as
            // returned.
            String base14 = GtinValidator.extractItf14Code(original);
            if (base14 != null && !base14.isEmpty()) {
                String stripped14 = AppUtils.removeLeadingChars(base14, '0');
                String cod14 = stripped14.isEmpty() ? base14 : stripped14;
                productos = db.findByBarcode(cod14);
                if ((productos == null || productos.isEmpty()) && !base14.equals(stripped14)) {
                    productos = db.findByBarcode(base14);
                }
            }
        }

        if (productos != null && !productos.isEmpty()) {
            // Only the first matching row is used, read by position: id, stored barcode (which
            // replaces the searched one), name, brand and category stored through SpanishCipher,
            // price, cost, SAT code, comment and two image URLs; a non-numeric id, price or cost
            // makes the constructor throw.
            String[] product = productos.get(0);
            this.productId  = Integer.parseInt(product[0]);
            this.barcode    = product[1];
            this.name       = AppUtils.formatText(SpanishCipher.decrypt(product[2]));
            this.brand      = AppUtils.formatText(SpanishCipher.decrypt(product[3]));
            // Category and image columns may be null and then become empty strings.
            this.category   = product[4] != null ? AppUtils.formatText(SpanishCipher.decrypt(product[4])) : "";
            this.price      = AppUtils.roundAmount(Float.parseFloat(product[5]));
            this.cost       = AppUtils.roundAmount(Float.parseFloat(product[6]));
            this.satCode    = product[7];
            this.comment    = product[8];
            this.imgUrl1    = product[9]  != null ? SpanishCipher.decrypt(product[9])  : "";
            this.imgUrl2    = product[10] != null ? SpanishCipher.decrypt(product[10]) : "";
            // Col 11 es opcional
            if (product.length > 11 && product[11] != null) {
                // Any other value, or a missing column 11, leaves preferRemote false.
                this.preferRemote = "1".equals(product[11]) || "true".equalsIgnoreCase(product[11]);
            }
            this.found = true;
        }
    }

    public final String getName()     { return name; }
    public final String getBrand()    { return brand; }
    public final String getCategory() { return category; }

    /** Construye la URL de la imagen en el CDN a partir del código de barras. */
    public static String buildImageUrl(final String barcode) {
        if (barcode == null || barcode.trim().isEmpty()) return "";
        // The base comes from the licence variable cdn_images_url, with a built-in default, and
        // gets a trailing slash if it lacks one; barcode "750123" then gives base + "750123.webp".
        String base = LicenceService.getVariableValue(
                "cdn_images_url", "https://cdn.example/500/");
        if (!base.endsWith("/")) base += "/";
        return base + barcode.trim() + ".webp";
    }

    /** Devuelve la URL de imagen: campo BD si existe, sino la construye del barcode. */
    public final String getImageUrl() {
        // A non-blank stored first image URL wins; otherwise a URL is built from the barcode, and
        // with no barcode the null or blank stored value is returned as is.
        if (imgUrl1 != null && !imgUrl1.trim().isEmpty()) return imgUrl1;
        if (barcode != null && !barcode.trim().isEmpty()) return buildImageUrl(barcode);
        return imgUrl1;
    }

    @Override
    public final String toString() {
        return "Product{\n" +
                "id=" + productId + "\n" +
                ", barcode='" + barcode + "'\n" +
                ", name='" + name + "'\n" +
                ", brand='" + brand + "'\n" +
                ", category='" + category + "'\n" +
                ", price=" + price + "\n" +
                ", cost=" + cost + "\n" +
                ", claveSat='" + satCode + "'\n" +
                ", comment='" + comment + "'\n" +
                ", imgUrl1='" + imgUrl1 + "'\n" +
                ", imgUrl2='" + imgUrl2 + "'\n" +
                '}';
    }

    public final boolean isFound() {
        return found;
    }

    public final Producto toProduct() {
        // Intentar primero el producto del catálogo; si no aparece,
        // usar los datos locales.
        if (preferRemote) {
            // A null result or any exception from the catalog lookup falls through to building the
            // product from local data.
            try {
                Producto fromRemote = ProductCatalog.getInstance()
                        .findProductByKey(barcode, false);
                if (fromRemote != null) return fromRemote;
            } catch (Exception ignored) { /* seguir con datos locales */ }
        }

        final String urlCodigoImagen = this.getImageUrl();

        final DecimalFormat df = new DecimalFormat("#.####");
        // Cost is used only when both cost and price are positive; otherwise 1 is used, so the
        // gain division below never divides by zero.
        float costo = !(cost <= 0) && !(price <= 0) ? this.cost : 1;
        // Most arguments are fixed values; only the barcode, the brand looked up by name, the "SIN
        // CLASIFICACION" classification, the name, the cost, the image URL and the current date
        // vary.
        Producto product = new Producto(barcode, "", BrandCache.getByName(brand),
                ClassificationCache.getByName("SIN CLASIFICACION"), name, 0, costo,
                5, false, urlCodigoImagen, false, 10.0f, AppUtils.getCurrentDate(), true,
                true, false, 0, false, false, false, false, false, 1, "", "",
                false, false, 0, "", "", 0, "", false,
                0, 0, 0,
                0, 0, 0,
                0, false
        );

        ArrayList<ProductoPresentacion> presentaciones = new ArrayList<>();

        float gain = 0;
        // With a price of zero or less, no presentation is added and the product gets an empty
        // price list.
        if (this.price > 0) {
            // Gain is price over cost, minus one, as a fraction: price 15 and cost 10 give 0.5,
            // while price 15 with the cost replaced by 1 gives 14.
            gain = ( (this.price) / ((costo) * (1 )) ) - (1);
            // A very small positive cost can push the ratio to infinity; non-finite results are
            // stored as 0.
            if (!Float.isFinite(gain)) {
                gain = 0;
            }

            presentaciones.add(new ProductoPresentacion(1, 1, "PIEZA", this.price, (1), false, false, gain));
        }

        product.setListaPrecioVenta(presentaciones);

        return product;
    }
}
