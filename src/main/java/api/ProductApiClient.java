/*
 * Looks up products by barcode on a remote barcode API and turns the JSON answer into a Producto
 * with brand, classification, extra codes, presentations and purchase prices. It understands both
 * a wrapped {error, data} response and an older flat root object. Each lookup tries several
 * barcode variants in turn. Lookups that update price state record the last barcode fetched and
 * whether the API reported it missing in two static fields. publishNewProduct reads those fields,
 * so it only posts a product after a lookup for that same barcode ended as not found. Image
 * downloads and the POST run on daemon threads so callers are not blocked.
 */
package api;

import api.licences_ml.LicenceService;
import api.licences_ml.ProductKeyReader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import modelo.producto.Classification;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;
import modelo.producto.ProductoCodigo;
import modelo.producto.ProductoPresentacion;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fetches product catalog data from the barcode API and builds
 * {@link Producto} objects from the responses.
 */
public class ProductApiClient {

    private static final Logger logger = LogManager.getLogger(ProductApiClient.class);
    /**
     * Set to true only when a fetch with downloadPriceCall gets HTTP 404, an error flag, or no
     * product object; every such fetch first resets it to false. Network or parse failures leave
     * it false, so publication never follows them.
     */
    private static boolean lastLookupMissing = false;

    /**
     * URL base del API de códigos de barras. Si lo configurado está vacío o
     * apunta al host anterior, se usa el host por defecto.
     */
    private static String getApiBaseUrl() {
        // Fallback used when the configured value is unusable; the connection-failure handler in
        // fetchProductFromApi also writes this same value back into the configuration.
        String defaultUrl =  "https://api-licences.pos.example/api/barcode/";
        String url = LicenceService.getVariableValue("api_products_url", defaultUrl);
        // A blank value, or one still pointing at the replaced host, falls back to the default
        // instead of building request URLs from it.
        if (url == null || url.trim().isEmpty() || url.contains("api-products.pos.example")) {
            return defaultUrl;
        }
        url = url.trim();
        // Callers append the barcode directly, so the base must end with a slash; a value ending
        // in "barcode" becomes "barcode/".
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Publica en la nube un producto nuevo cuyo código no se encontró en la
     * última búsqueda. Con el filtro activo no se publican descripciones
     * vacías, solo de dígitos o de una sola palabra.
     */
    public final void publishNewProduct(final Producto producto) {
        // When AppUtils.cloudSyncEnabled is set, weak descriptions are not published: "COCA" (one
        // word after splitting on single spaces) or "7501" (all digits) return here, while "LECHE
        // ENTERA 1L" passes.
        if (AppUtils.cloudSyncEnabled && (producto.getDescription().isEmpty()
                || AppUtils.isAllDigits(producto.getDescription())
                || producto.getDescription().trim().split(" ").length == 1)) return;
        // Publication needs a preceding lookup in this process that ended in "not found";
        // otherwise the product is assumed to exist remotely already.
        if (!lastLookupMissing) return;

        // lastBarcode holds the barcode of the most recent fetch, which is normalized; an input of
        // "1234567" matches a stored "01234567" through normalizeBarcode. After lookupProduct
        // falls back to variants, the stored value is the last variant tried.
        if (!producto.getBarcode().equals(lastBarcode) && !normalizeBarcode(producto.getBarcode()).equals(lastBarcode)) {
            return;
        }

        // The POST is only attempted with a stored device token, sent as a Bearer credential;
        // lookups, by contrast, also run without one.
        final String token = getDeviceCredential();
        if (token == null || token.trim().isEmpty()) {
            logger.debug("postNewProductToCloud: device_credential no configurado");
            return;
        }

        // The request runs on its own thread so the caller returns at once. Its outcome is only
        // logged and never reported back.
        Thread thread = new Thread(() -> {
            try {
                String endpoint = getApiBaseUrl();
                final URL url;
                // Derives the products endpoint from the barcode base, for example
                // ".../api/barcode/" becomes ".../api/products". A base without a barcode segment
                // just gets "products" appended, with a slash if needed.
                if (endpoint.contains("/barcode/")) {
                    endpoint = endpoint.replace("/barcode/", "/products");
                } else if (endpoint.contains("/barcode")) {
                    endpoint = endpoint.replace("/barcode", "/products");
                } else if (endpoint.endsWith("/")) {
                    endpoint = endpoint + "products";
                } else {
                    endpoint = endpoint + "/products";
                }
                url = new URL(endpoint);
                final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + token.trim());
                connection.setDoOutput(true);
                connection.setConnectTimeout(8000);

                // The posted barcode is normalized the same way as in lookups, so a 7- or 11-digit
                // code is sent with its leading zero.
                final String barcode = normalizeBarcode(producto.getBarcode());

                final String name = producto.getDescription();

                // The brand defaults to "MI MARCA" when the product has no Marca, an empty
                // description, or the "SIN MARCA" placeholder.
                String brand = "MI MARCA";
                if (producto.getMarca() != null) brand = producto.getMarca().getDescripcion();
                if (brand.isEmpty() || brand.equalsIgnoreCase("SIN MARCA")) brand = "MI MARCA";

                final double cost = producto.getCost();

                // Price and unit come from the first presentation only; with no presentations the
                // price stays 0.0 and the unit stays "pieza".
                double price = 0.0;
                if (producto.getPresentations() != null && !producto.getPresentations().isEmpty()) {
                    price = producto.getPresentations().get(0).getPrice();
                }

                String unit = "pieza";
                if (producto.getPresentations() != null && !producto.getPresentations().isEmpty()) {
                    unit = producto.getPresentations().get(0).getUnit();
                }
                if (unit.isEmpty()) unit = "pieza";

                // The category is replaced by "ABARROTES" when it is missing, empty or the "SIN
                // CLASIFICACION" placeholder.
                String category = "ABARROTES";
                if (producto.getClassification() != null) category = producto.getClassification().getDescripcion();
                if (category.isEmpty() || category.equalsIgnoreCase("SIN CLASIFICACION")) category = "ABARROTES";

                final JsonObject payload = new JsonObject();
                payload.addProperty("barcode", barcode);
                payload.addProperty("name", name);
                payload.addProperty("brand", brand);
                payload.addProperty("cost", cost);
                payload.addProperty("price", price);
                // Currency and country come from the current region settings; only the currency
                // has a fallback, "MXN", when the region returns null.
                String curISO = RegionSettings.getInstance().getRegion().getCurrency();
                payload.addProperty("currency", (curISO != null) ? curISO : "MXN");
                payload.addProperty("country", RegionSettings.getInstance().getRegion().getCountry());
                payload.addProperty("category", category);
                payload.addProperty("unit", unit.toLowerCase());

                final String jsonBody = payload.toString();
                logger.debug("postNewProductToCloud: enviando POST a api-licences {}", jsonBody);

                // The body must be written and its stream closed before getResponseCode, which
                // sends the request and waits for the status.
                try (OutputStream os = connection.getOutputStream()) {
                    byte[] input = jsonBody.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }

                // Both 200 and 201 count as success; the response body is read only to be logged.
                final int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_CREATED || status == HttpURLConnection.HTTP_OK) {
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    final StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    logger.info("postNewProductToCloud: Producto publicado en la nube exitosamente: {}", sb);
                } else {
                    logger.warn("postNewProductToCloud: Error al publicar en la nube. Código: {}", status);
                }
                // Disconnect is reached only when no exception was thrown earlier in the try
                // block.
                connection.disconnect();
            } catch (final Exception e) {
                // Any failure, including URL building, I/O or region lookup, ends in this log line
                // with only the message; no retry is made.
                logger.error("postNewProductToCloud: Error en hilo POST: {}", e.getMessage());
            }
        });
        // As a daemon thread it does not keep the JVM alive, so a POST still running at shutdown
        // is dropped.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Written by fetchProductFromApi and lookupProduct only when downloadPriceCall is true, and
     * read by publishNewProduct. It is a static field, so it is shared by all instances and all
     * threads.
     */
    private static String lastBarcode = "";

    /**
     * Compara dos códigos de barras tolerando los ceros a la izquierda
     * ("07441..." ≡ "7441...").
     */
    public static boolean sameBarcode(String a, String b) {
        // Null or blank inputs never match, not even two blank strings, so an absent code is never
        // treated as the same barcode.
        if (a == null || b == null) {
            return false;
        }
        a = a.trim();
        b = b.trim();
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        if (a.equalsIgnoreCase(b)) {
            return true;
        }
        // Comparison ignores case and leading zeros: "07441" against "7441" strips to "7441" on
        // both sides and returns true.
        return AppUtils.stripLeading(a, '0').equalsIgnoreCase(AppUtils.stripLeading(b, '0'));
}

    /**
     * Shorthand for buildProduct without an image URL; used to build the empty placeholder
     * products returned when a lookup fails.
     */
    private Producto createProduct(String barcode, String name, String code, String brand, String category, boolean found) {
        return buildProduct(barcode, name, code, brand, category, "", found);
    }

    private static Producto buildProduct(String barcode, String name, String code, String brand, String category, String imageUrl, boolean found) {
        // An alternate code that is only the barcode again, possibly with leading zeros, is
        // dropped so it is not stored as a second code.
        if (sameBarcode(barcode, code)) {
            code = "";
        }
        // An empty brand or the no-brand label maps to the placeholder Marca with id 1; any other
        // text creates a new Marca by name. Classification follows the same rule just below.
        Marca marca = !brand.equalsIgnoreCase(AppStrings.NO_BRAND_LABEL) && !brand.isEmpty()
                ? new Marca(brand) : new Marca(1, AppStrings.NO_BRAND_LABEL);
        Classification classification = !category.equalsIgnoreCase(AppStrings.NO_CLASSIFICATION_LABEL) && !category.isEmpty()
                ? new Classification(category) : new Classification(1, AppStrings.NO_CLASSIFICATION_LABEL);
        // The name is stored uppercased. The found flag tells callers whether the API actually
        // returned the product; all other constructor arguments are fixed defaults.
        Producto producto = new Producto(barcode, code, marca, classification, name.toUpperCase(), 0.0F, 1.0F, 5.0F, false, imageUrl, false, 10.0F, AppUtils.currentDate(), found, true, false, Integer.valueOf(0), false, false, false, false, false, 0, "", "", false, false, 0.0F, "", "", 0.0F, "", false, 0, 0, 0, 0, 0, 0, 0, false);
        // Lists start empty and non-null because applyPriceEntry adds to getPresentations()
        // without a null check.
        producto.setPresentations(new ArrayList<>());
        producto.setPurchasePrices(new ArrayList<>());
        producto.setCodes(new ArrayList<>());
        return producto;
    }

    /**
     * Prepends a leading zero to all-digit barcodes of 11 or 7 digits.
     * Any other input is returned unchanged.
     */
    private static String normalizeBarcode(String barcode) {
        // Only all-digit codes of length 7 or 11 get a leading zero: "12345678901" becomes
        // "012345678901". A 13-digit code is unchanged.
        if (barcode != null) {
            String trimmed = barcode.trim();
            if (AppUtils.isAllDigits(trimmed)) {
                int len = trimmed.length();
                if (len == 11 || len == 7) {
                    return "0" + trimmed;
                }
            }
        }
        // The original string is returned, untrimmed, for null, non-digit or other-length input;
        // only the 7- and 11-digit case returns a trimmed value.
        return barcode;
    }

    /**
     * Both public overloads pass downloadPriceCall = true, so each call resets and updates the
     * static state read by publishNewProduct.
     */
    public final Producto findProduct(String barcode) {
        return lookupProduct(barcode, true, true);
    }

    /**
     * Busca en Internet con la opción de descargar la imagen del producto en segundo plano.
     * @param barcode código de barras
     * @param downloadImageCall true → descarga la imagen; false → no la descarga
     */
    public final Producto findProduct(String barcode, boolean downloadImageCall) {
        return lookupProduct(barcode, downloadImageCall, true);
    }

    private Producto lookupProduct(String barcode, boolean downloadImageCall, boolean downloadPriceCall) {
        // A null or blank barcode skips all network calls and yields an empty, not-found product.
        if (barcode != null && !barcode.trim().isEmpty()) {
            String originalBarcode = barcode;
            barcode = normalizeBarcode(barcode);
            // The state is reset before the first request so a "missing" result from an earlier
            // barcode cannot leak into this lookup.
            if (downloadPriceCall) {
                lastLookupMissing = false;
                lastBarcode = barcode;
            }

            // 1) Intento principal con el código normalizado
            Producto product = fetchProductFromApi(barcode, downloadImageCall, downloadPriceCall);
            // A result counts as found only when it has a non-empty description; the fallbacks
            // below run in order until one does.
            if (product != null && !product.getDescription().isEmpty()) {
                return product;
            }

            // 2) Fallback: si se normalizó, reintentar con el original sin normalizar
            if (!barcode.equals(originalBarcode.trim())) {
                // Runs only when normalization changed the code: for an input of "1234567",
                // "01234567" is tried first and "1234567" second.
                Producto altProduct = fetchProductFromApi(originalBarcode.trim(), downloadImageCall, downloadPriceCall);
                if (altProduct != null && !altProduct.getDescription().isEmpty()) {
                    return altProduct;
                }
            }

            // 3) Fallback variante: código normalizado por GtinValidator
            String altBarcode = GtinValidator.normalizeCode(barcode);
            // The GtinValidator variant is fetched only when it differs from both the normalized
            // and the original code, which avoids repeating the same request.
            if (altBarcode != null && !altBarcode.isEmpty() && !altBarcode.equals(barcode) && !altBarcode.equals(originalBarcode.trim())) {
                Producto altProduct = fetchProductFromApi(altBarcode, downloadImageCall, downloadPriceCall);
                if (altProduct != null && !altProduct.getDescription().isEmpty()) {
                    return altProduct;
                }
            }

            // 4) Fallback inverso: código sin ceros a la izquierda
            String strippedBarcode = AppUtils.stripLeading(barcode, '0');
            // The last variant drops leading zeros from the normalized code, so "07501" is retried
            // as "7501" unless that equals a code already tried.
            if (strippedBarcode != null && !strippedBarcode.isEmpty() && !strippedBarcode.equals(barcode)
                    && !strippedBarcode.equals(originalBarcode.trim())) {
                Producto strippedProduct = fetchProductFromApi(strippedBarcode, downloadImageCall, downloadPriceCall);
                if (strippedProduct != null && !strippedProduct.getDescription().isEmpty()) {
                    return strippedProduct;
                }
            }

            // 5) Si todos los intentos remotos fallan, regresar resultado del primer intento (aún sin nombre)
            if (product != null) {
                // Returns the first attempt's product, which carries the normalized barcode and
                // that attempt's found flag even without a name.
                return product;
            }
            return createProduct(barcode, "", "", "", "", false);
        } else {
            // Blank input yields a product with an empty barcode and found = false.
            return createProduct("", "", "", "", "", false);
        }
    }

    private Producto fetchProductFromApi(String barcode, boolean downloadImageCall, boolean downloadPriceCall) {
        // Each fetch, including every fallback variant, overwrites lastBarcode and clears
        // lastLookupMissing when price state is tracked.
        if (downloadPriceCall) {
            lastLookupMissing = false;
            lastBarcode = barcode;
        }
        try {
            // The request URL is the base plus the barcode plus a trailing slash; the barcode is
            // appended without URL encoding.
            URL url = new URL(getApiBaseUrl() + barcode + "/");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            if (con != null) {
                // The connect timeout is 5 s and the read timeout is 10 s; a timeout surfaces as
                // an IOException and ends in the empty not-found product.
                con.setConnectTimeout(5000);
                con.setReadTimeout(10000);
                con.setRequestMethod(AppStrings.HTTP_GET);

                // Token del dispositivo, si hay uno guardado
                String deviceToken = getDeviceCredential();
                // The token is optional for lookups: without one the GET is sent with no
                // Authorization header.
                if (deviceToken != null && !deviceToken.trim().isEmpty()) {
                    con.setRequestProperty("Authorization", "Bearer " + deviceToken.trim());
                }

                int status = con.getResponseCode();
                switch (status) {
                    case HttpURLConnection.HTTP_OK -> {
                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String inputLine;
                        StringBuilder content = new StringBuilder();
                        while ((inputLine = in.readLine()) != null) {
                            content.append(inputLine);
                        }
                        in.close();
                        logger.debug("Producto encontrado API");
                        // Formato nuevo: { "error": false, "data": {...} }
                        // Formato viejo: producto raíz (fallback)
                        JsonObject root = JsonParser.parseString(content.toString()).getAsJsonObject();
                        // A wrapped response with error = true is treated like a 404: the missing
                        // flag is set and an empty not-found product is returned.
                        if (root.has("error") && root.get("error").getAsBoolean()) {
                            if (downloadPriceCall) {
                                lastLookupMissing = true;
                            }
                            con.disconnect();
                            return createProduct(barcode, "", "", "", "", false);
                        }
                        JsonObject data;
                        // New format: everything lives under data, and a data object without a
                        // product object is also treated as not found.
                        if (root.has("data") && root.get("data").isJsonObject()) {
                            data = root.getAsJsonObject("data");
                            // API nueva: code/sku/short_name viven dentro de data.product
                            JsonObject productObj = data.has("product") && data.get("product").isJsonObject()
                                    ? data.getAsJsonObject("product") : null;
                            if (productObj == null) {
                                if (downloadPriceCall) {
                                    lastLookupMissing = true;
                                }
                                con.disconnect();
                                return createProduct(barcode, "", "", "", "", false);
                            }
                            // Brand is optional; getStringField returns its fallback for a null
                            // object, so a missing brand yields an empty brand name.
                            JsonObject brand = data.has("brand") && data.get("brand").isJsonObject()
                                    ? data.getAsJsonObject("brand") : null;

                            // Apostrophes are turned into spaces in every text taken from the
                            // response before it is stored.
                            String rawCode = getStringField(productObj, "code", "").replace("'", " ").trim();
                            String rawSku = getStringField(productObj, "sku", "").replace("'", " ").trim();
                            String code = rawCode;
                            String sku = rawSku;
                            // Removes codes that repeat the barcode. Example: barcode "0750100",
                            // code "750100", sku "X1" gives code "X1" and an empty sku. If the sku
                            // also matches the barcode, both become empty. Otherwise a sku equal
                            // to the barcode or to the code is dropped.
                            if (sameBarcode(barcode, code)) {
                                if (sameBarcode(barcode, sku)) { code = ""; sku = ""; }
                                else { code = sku; sku = ""; }
                            } else if (sameBarcode(barcode, sku) || sameBarcode(code, sku)) {
                                sku = "";
                            }
                            // La marca viene en data.brand.name_brand.
                            String brandName = getStringField(brand, "name_brand", "").replace("'", " ");
                            // The new format never fills the category, so buildProduct always gets
                            // the placeholder classification on this path.
                            String categoryName = "";
                            // Prefer descriptions[0].name as the product name; fall back to product.short_name
                            String productName = "";
                            String imageUrl = "";
                            // The name is taken from the first source that is non-empty:
                            // descriptions[0].name, then product.short_name, then images[0].name,
                            // then the brand name.
                            if (data.has("descriptions") && data.get("descriptions").isJsonArray()) {
                                JsonArray descriptions = data.getAsJsonArray("descriptions");
                                if (!descriptions.isEmpty()) {
                                    JsonObject firstDesc = descriptions.get(0).getAsJsonObject();
                                    productName = getStringField(firstDesc, "name", "").replace("'", " ");
                                }
                            }
                            if (productName.isEmpty()) {
                                productName = getStringField(productObj, "short_name", "").replace("'", " ");
                            }

                            if (data.has("images") && data.get("images").isJsonArray()) {
                                JsonArray images = data.getAsJsonArray("images");
                                if (!images.isEmpty()) {
                                    JsonObject img = images.get(0).getAsJsonObject();
                                    imageUrl = getStringField(img, "url", "");
                                    // Toma el nombre del producto desde images[0].name cuando aún no hay nombre
                                    if (productName.isEmpty()) {
                                        productName = getStringField(img, "name", "").replace("'", " ");
                                    }
                                    // Descarga la imagen en segundo plano para que no trabe la búsqueda.
                                    if (downloadImageCall) {
                                        // The image URL stored on the product is always
                                        // images[0].url, while the background download may save a
                                        // later image if earlier ones fail.
                                        final String barcodeForDownload = barcode;
                                        final JsonArray imagesForDownload = images;
                                        if (imagesForDownload != null && !imagesForDownload.isEmpty()) {
                                            // The download tries each image with a non-empty url
                                            // in order, images[0] included, and stops at the first
                                            // one saveImageForCode reports as saved, keyed by the
                                            // barcode that was fetched.
                                            Thread t = new Thread(() -> {
                                                for (JsonElement el : imagesForDownload) {
                                                    if (el != null && el.isJsonObject()) {
                                                        JsonObject imgObj = el.getAsJsonObject();
                                                        String downloadUrl = getStringField(imgObj, "url", "");
                                                        if (!downloadUrl.isEmpty()) {
                                                            if (ProductImageDownloader.saveImageForCode(downloadUrl, barcodeForDownload, true)) {
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                            t.setDaemon(true);
                                            t.start();
                                        }
                                    }
                                }
                            }

                            // Fallback: sin nombre se usa la marca
                            if (productName.isEmpty()) {
                                // As a last resort the brand becomes the name, so a product with
                                // only a brand still counts as found in lookupProduct.
                                productName = brandName;
                            }
                            con.disconnect();
                            // The connection is closed before building; the result is marked found
                            // = true.
                            Producto product = buildProduct(barcode, productName, code, brandName, categoryName, imageUrl, true);
                            // A surviving sku is kept as an extra ProductoCodigo and flagged with
                            // setHasExtraCodes so the product has both codes.
                            if (!sku.isEmpty()) {
                                if (product.getCodes() == null) product.setCodes(new ArrayList<>());
                                product.getCodes().add(new ProductoCodigo(product.getId(), sku, 1, false));
                                product.setHasExtraCodes(true);
                            }
                            // Prices are matched against the store's currency from region
                            // settings; data is passed as the source, and applyProductData only
                            // unwraps a further nested data object.
                            applyProductData(product, data, RegionSettings.getInstance().getRegion().getCurrency());
                            return product;
                        }
                        // Formato viejo (raíz)
                        con.disconnect();
                        // Old format: fields sit on the root. A code equal to the barcode is
                        // replaced by the sku, or left empty when the sku also equals the barcode.
                        String code = getStringField(root, "code", "").replace("'", " ").trim();
                        if (sameBarcode(barcode, code)) {
                            String sku = getStringField(root, "sku", "").replace("'", " ").trim();
                            code = sameBarcode(barcode, sku) ? "" : sku;
                        }
                        // Unlike the new format, the category comes from the response here, and
                        // the name is not backfilled from the brand.
                        Producto product = createProduct(
                                barcode,
                                getStringField(root, "name", "").replace("'", " "),
                                code,
                                getStringField(root, "brand", "").replace("'", " "),
                                getStringField(root, "category", "").replace("'", " "),
                                true);
                        applyProductData(product, root, RegionSettings.getInstance().getRegion().getCurrency());
                        return product;
                    }
                    case HttpURLConnection.HTTP_NOT_FOUND -> {
                        // A 404 sets the missing flag and then falls through to the empty
                        // not-found product returned at the end.
                        if (downloadPriceCall) {
                            lastLookupMissing = true;
                        }
                        logger.debug(AppStrings.productNotFoundMessage());
                    }
                    // Other status codes are only logged; they do not set the missing flag, so
                    // publishNewProduct will not post afterwards.
                    default -> logger.warn("Error al obtener el producto. Código de respuesta: {}", status);
                }
                con.disconnect();
            } else {
                return createProduct(barcode, "", "", "", "", true);
            }
        } catch (NoRouteToHostException | ConnectException ex) {
            // A refused or unroutable connection resets the configured api_products_url to the
            // default, so later lookups build their URL from the default host.
            LicenceService.refreshVariable("api_products_url", "https://api-licences.pos.example/api/barcode/");
        } catch (IOException | JsonParseException | IllegalStateException ex) {
        }
        // Every path that does not return earlier ends here, so this method never returns null and
        // failures look like a not-found product.
        return createProduct(barcode, "", "", "", "", false);
    }

    /**
     * Token del dispositivo; cadena vacía si no hay uno guardado.
     */
    private static String getDeviceCredential() {
        // The stored code is trimmed; a null or blank value becomes "", which callers check before
        // adding the header.
        String key = ProductKeyReader.readStoredCode();
        return (key != null && !key.trim().isEmpty()) ? key.trim() : "";
    }

    private void applyProductData(Producto product, JsonObject source, String currencyCode) {
        if (source == null) return;
        // A source that still wraps its fields in data is unwrapped; otherwise the source itself
        // is read.
        JsonObject node = (source.has("data") && source.get("data").isJsonObject())
                ? source.getAsJsonObject("data")
                : source;

        // Formato nuevo: price_lists[] (niveles de precio) + costs[].
        if (applyPriceLists(product, node, currencyCode)) {
            return;
        }
        // Formato legacy: precio plano por tienda/moneda.
        applyCost(product, node);
        // Legacy path, reached only when no price list applied: cost is set first so
        // applyPriceEntry can compute the margin. At most one presentation is added, from the
        // first entry that passes, checked in this order: prices[], the node itself, then
        // node.product.
        if (node.has("prices") && node.get("prices").isJsonArray()) {
            JsonArray prices = node.getAsJsonArray("prices");
            for (JsonElement el : prices) {
                if (!el.isJsonObject()) continue;
                if (applyPriceEntry(product, el.getAsJsonObject(), currencyCode)) return;
            }
        }
        if (applyPriceEntry(product, node, currencyCode)) return;
        if (node.has("product") && node.get("product").isJsonObject()) {
            applyPriceEntry(product, node.getAsJsonObject("product"), currencyCode);
        }
    }

    // API nueva: cada objeto de price_lists trae precios por nivel
    // (PUBLICO, MEDIO_MAYOREO, MAYOREO, DISTRIBUIDOR) y quantity = unidades que
    // abarca el precio. Se mapea:
    //   - costo    -> primer costo válido de costs[]; si no existe → DISTRIBUIDOR
    //   - presentaciones → una presentación por cada nivel de la price list
    private boolean applyPriceLists(Producto product, JsonObject node, String currencyCode) {
        // Returns false when there is no non-empty price_lists array, which sends applyProductData
        // to the legacy format.
        if (node == null || !node.has("price_lists") || !node.get("price_lists").isJsonArray()) return false;
        JsonArray priceLists = node.getAsJsonArray("price_lists");
        if (priceLists.isEmpty()) return false;

        // Niveles esperados (Público/Medio Mayoreo/Mayoreo/Distribuidor)
        String[] levels = {"PUBLICO", "MEDIO_MAYOREO", "MAYOREO", "DISTRIBUIDOR"};
        // Collects the presentations of the first price list that yields any positive level price;
        // refPrice and refQty keep the DISTRIBUIDOR level for the cost fallback.
        List<ProductoPresentacion> presentations = new ArrayList<>();
        // Nivel de referencia para el costo: el DISTRIBUIDOR.
        float refPrice = 0.0f;
        float refQty = 1.0f;

        // 1) Construir presentaciones desde la price list aplicable (currency que coincida)
        for (JsonElement el : priceLists) {
            // A list with no currency defaults to the store currency and matches; a null store
            // currency accepts every list.
            if (!el.isJsonObject()) continue;
            JsonObject pl = el.getAsJsonObject();
            if (!pl.has("prices") || !pl.get("prices").isJsonObject()) continue;
            String plCurrency = getStringField(pl, "currency", currencyCode).trim();
            if (!plCurrency.isEmpty() && currencyCode != null && !plCurrency.equalsIgnoreCase(currencyCode)) continue;
            JsonObject prices = pl.getAsJsonObject("prices");
            float qty = getFloatField(pl, "quantity");
            // A missing, non-positive or non-finite quantity counts as 1 unit.
            if (qty <= 0f || !Float.isFinite(qty)) qty = 1.0f;
            int order = 1;
            // Levels are read in fixed order and only positive prices produce a presentation, so
            // order numbers stay consecutive. For example, {PUBLICO: 20, MAYOREO: 18} with
            // quantity 12 yields "PUBLICO" (order 1) and "MAYOREO" (order 2), both with quantity
            // 12.
            for (String lvl : levels) {
                float p = getFloatField(prices, lvl);
                if (p <= 0f || !Float.isFinite(p)) continue;
                String name = lvl.replace("_", " ");
                if (lvl.equalsIgnoreCase("DISTRIBUIDOR")) {
                    refPrice = p;
                    refQty = qty;
                }
                presentations.add(new ProductoPresentacion(product.getId(), order++, name, p, qty, false, false, 0f));
            }
            if (!presentations.isEmpty()) break; // price list de la moneda aplicable encontrada
        }
        if (presentations.isEmpty()) return false;

        // 2) Costo = primer elemento válido de costs[]; si no hay, usar DISTRIBUIDOR.
        float cost = 0.0f;
        // Only the first costs[] entry with a positive, finite cost is used; later entries are
        // ignored once it is applied.
        if (node.has("costs") && node.get("costs").isJsonArray()) {
            JsonArray costs = node.getAsJsonArray("costs");
            for (JsonElement el : costs) {
                if (!el.isJsonObject()) continue;
                JsonObject c = el.getAsJsonObject();
                float costValue = getFloatField(c, "cost");
                if (costValue <= 0f || !Float.isFinite(costValue)) continue;
                float costQty = getFloatField(c, "quantity");
                if (costQty <= 0f || !Float.isFinite(costQty)) costQty = 1.0f;
                String costUnit = getStringField(c, "unit", "PIEZA").trim().toUpperCase(Locale.ROOT);
                if (costUnit.isEmpty()) costUnit = "PIEZA";
                // Precio del bloque = costo × unidades que cubre.
                float blockCost = costValue * costQty;
                // The label gets the quantity only for blocks over one unit: cost 10.5, quantity
                // 12, unit "caja" gives "CAJA/12", a block cost of 126.0 and a product cost of
                // 10.5.
                String costUnitLabel = costQty > 1f ? costUnit + "/" + formatFloat(costQty) : costUnit;
                cost = costValue;
                // The purchase price list is replaced, not appended to, so it holds exactly this
                // one block.
                if (product.getPurchasePrices() == null) {
                    product.setPurchasePrices(new ArrayList<>());
                } else {
                    product.getPurchasePrices().clear();
                }
                product.getPurchasePrices().add(new PrecioCompra(product.getId(), 1, costUnitLabel,
                        blockCost, costQty, 0.0f, 0.0f, 0.0f));
                break;
            }
        }
        // Without a usable costs[] entry, the cost is the DISTRIBUIDOR price per unit: 120 for a
        // block of 12 gives a cost of 10. The purchase price keeps the full block of 120 for 12.
        if (cost <= 0f && refPrice > 0f) {
            cost = refPrice / (refQty > 0 ? refQty : 1f);
            if (product.getPurchasePrices() == null) {
                product.setPurchasePrices(new ArrayList<>());
            } else {
                product.getPurchasePrices().clear();
            }
            product.getPurchasePrices().add(new PrecioCompra(product.getId(), 1, "DISTRIBUIDOR",
                    refPrice, refQty, 0.0f, 0.0f, 0.0f));
        }
        // Fallback: costo plano (cost o product.cost).
        if (cost <= 0f) {
            // The final fallback reads a flat cost on the node or on node.product; it sets only
            // the cost, with no purchase price entry.
            float flatCost = getFloatField(node, "cost");
            if (flatCost <= 0f && node.has("product") && node.get("product").isJsonObject()) {
                flatCost = getFloatField(node.getAsJsonObject("product"), "cost");
            }
            if (flatCost > 0f) cost = flatCost;
        }
        // A zero result leaves any cost already on the product unchanged.
        if (cost > 0f) product.setCost(cost);

        // 3) Margen por presentación respecto al costo.
        float costBase = product.getCost() > 0 ? product.getCost() : 1f;
        // The margin base is the product cost, or 1 when there is none, so margins are still
        // computed without a cost.
        for (ProductoPresentacion pp : presentations) {
            float margin = ProductCache.calculateUtility(pp.getPrice(), pp.getQuantity(), costBase);
            pp.setMargin(margin);
        }

        // Presentations are appended to any already on the product, not replacing them.
        if (product.getPresentations() == null) product.setPresentations(new ArrayList<>());
        product.getPresentations().addAll(presentations);
        return true;
    }

    // Costo plano de la respuesta (cost o product.cost).
    private static void applyCost(Producto product, JsonObject node) {
        // Same lookup order as the flat-cost fallback in applyPriceLists: the node's own cost
        // first, then product.cost; non-positive values are ignored.
        if (node == null) return;
        float cost = getFloatField(node, "cost");
        if (cost <= 0f && node.has("product") && node.get("product").isJsonObject()) {
            cost = getFloatField(node.getAsJsonObject("product"), "cost");
        }
        if (cost > 0f) product.setCost(cost);
    }

    // Lee un campo numérico tolerando número JSON o string ("1.00").
    private static float getFloatField(JsonObject obj, String key) {
        // A missing key, JSON null, object or array value, or text that cannot be parsed gives 0,
        // which every caller treats as absent.
        if (obj == null || key == null || !obj.has(key)) return 0.0f;
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull()) return 0.0f;
        try {
            if (el.isJsonPrimitive()) return el.getAsFloat();
        } catch (Exception ignored) {
        }
        // Second attempt for string values with surrounding spaces, e.g. " 1.00 ", which the
        // direct conversion above rejects but a trimmed parse accepts.
        try {
            return Float.parseFloat(el.getAsString().trim());
        } catch (Exception e) {
            return 0.0f;
        }
    }

    // Cantidad sin decimales innecesarios (12.0 -> "12", 20.0 -> "20") para el sufijo de unidad.
    private static String formatFloat(float value) {
        // Whole values drop the fraction, so 12.0 gives "12"; others keep Java's float text, so
        // 2.5 gives "2.5".
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    /**
     * Applies a single flat price as one presentation with quantity 1 and order 1; returns false
     * so the caller can try the next candidate.
     */
    private boolean applyPriceEntry(Producto product, JsonObject source, String currencyCode) {
        // Se descarta el precio si su moneda no coincide con la de la tienda.
        String cur = getStringField(source, "currency", currencyCode).trim();
        // A missing currency defaults to the store currency and passes; a different non-empty
        // currency rejects the entry.
        if (!cur.isEmpty() && currencyCode != null && !cur.equalsIgnoreCase(currencyCode)) return false;
        float price;
        try {
            price = Float.parseFloat(getStringField(source, "price", "0").trim());
        } catch (NumberFormatException ex) {
            // Numeric and string JSON prices both pass through getStringField as text; text that
            // does not parse rejects the entry, as do NaN, infinity and non-positive values below.
            return false;
        }
        if (!Float.isFinite(price) || price <= 0) return false;
        // Las variantes de pieza se normalizan a "PIEZA".
        String unit = getStringField(source, "unit", "PIEZA").trim().toUpperCase(Locale.ROOT);
        // Unit spellings such as "PZA", "PZ", "PIECE", "PIEZAS" and "UNIDAD", and an empty unit,
        // are stored as "PIEZA"; other units are kept uppercased.
        if (unit.isEmpty() || Set.of("PZA", "PZ", "PIECE", "PIEZAS", "UNIDAD").contains(unit)) {
            unit = "PIEZA";
        }
        float costBase = product.getCost() > 0 ? product.getCost() : 1f;
        // The margin is a ratio over cost: cost 10 and price 13 give 0.3. Without a cost the base
        // is 1, so a price of 13 gives 12.
        float margin = (costBase > 0 && price > 0) ? price / costBase - 1f : 0f;
        if (!Float.isFinite(margin)) margin = 0f;
        product.getPresentations().add(new ProductoPresentacion(product.getId(), 1, unit, price, 1.0f, false, false, margin));
        return true;
    }

    /**
     * Returns the fallback for a null source, a missing key or JSON null, and for an object value
     * whose getAsString throws; numbers are returned as their text.
     */
    private static String getStringField(JsonObject source, String key, String fallback) {
        if (source == null || !source.has(key)) return fallback;
        JsonElement element = source.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try {
            return element.getAsString();
        } catch (UnsupportedOperationException ex) {
            return fallback;
        }
    }

    /**
     * Descarga SOLO la imagen (sin tocar los datos del producto).
     * Hace una consulta fresca a la API por el código y guarda la imagen.
     * @return true si se encontró y guardó una imagen
     */
    public final boolean downloadImage(Producto producto) {
        // Returns false without a request when the product or its barcode is missing or blank.
        if (producto == null) return false;
        String barcode = producto.getBarcode();
        if (barcode == null || barcode.trim().isEmpty()) return false;
        try {
            // Both flags are false, so this lookup starts no image thread and leaves the state
            // read by publishNewProduct untouched.
            Producto fetched = lookupProduct(barcode, false, false);
            if (fetched != null && fetched.getImageUrl() != null && !fetched.getImageUrl().trim().isEmpty()) {
                // The image found under the product's barcode is saved for the passed product, not
                // for the fetched copy.
                return ProductImageDownloader.saveProductImage(fetched.getImageUrl(), producto, true);
            }
        } catch (Exception ex) {
            // Any failure during the lookup or the save is logged with its stack trace and
            // reported as false.
            logger.warn("Error descargando imagen desde API para: " + barcode, ex);
        }
        return false;
    }

    /**
     * Obtiene los precios por tienda para un producto basado en su código de barras.
     * Consulta el endpoint de la API y descarga en segundo plano la imagen del producto.
     * @return filas con código, nombre, tienda, fecha, precio y unidad
     * */
    public final ArrayList<String[]> getStorePricesByBarcode(Producto producto){
        // Uses the normalized barcode for both the request and the barcode column of each returned
        // row.
        String barcode = normalizeBarcode(producto.getBarcode());
        String productName = producto.getDescription();
        ArrayList<String[]> data = new ArrayList<>();
        try{
            URL api = new URL(getApiBaseUrl() + barcode + "/");
            HttpURLConnection con = (HttpURLConnection) api.openConnection();
            if(con != null){
                con.setConnectTimeout(5000);
                // Only a connect timeout of 5 s is set on this request.
                con.setRequestMethod(AppStrings.HTTP_GET);
                String deviceToken = getDeviceCredential();
                if (deviceToken != null && !deviceToken.trim().isEmpty()) {
                    con.setRequestProperty("Authorization", "Bearer " + deviceToken.trim());
                }
                int status = con.getResponseCode();
                // Any status other than 200 returns an empty list.
                if(status == HttpURLConnection.HTTP_OK){
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(con.getInputStream()));
                    String inputLine;
                    StringBuilder content = new StringBuilder();
                    while((inputLine = in.readLine()) != null){
                        content.append(inputLine);
                    }
                    in.close();

                    JsonObject response = JsonParser.parseString(content.toString()).getAsJsonObject();
                    // An error response returns the still-empty list without starting any image
                    // download.
                    if (response.has("error") && response.get("error").getAsBoolean()) {
                        con.disconnect();
                        return data;
                    }
                    if (response.has("data") && response.get("data").isJsonObject()) {
                        JsonObject responseData = response.getAsJsonObject("data");
                        if (responseData.has("images") && responseData.get("images").isJsonArray()) {
                            final JsonArray galleryArray = responseData.getAsJsonArray("images");

                            final Producto product = producto;

                            if (galleryArray != null && !galleryArray.isEmpty()) {
                                // Images are saved for the passed product in the background,
                                // trying each url in turn until one save succeeds; the rows are
                                // returned without waiting for it.
                                Thread downloadThread = new Thread(() -> {
                                    // Try each image in the list; stop at the first one that is saved
                                    for (JsonElement element : galleryArray) {
                                        if (element == null || !element.isJsonObject()) continue;
                                        JsonObject addObj = element.getAsJsonObject();
                                        String imageUrl = getStringField(addObj, "url", "");
                                        if (imageUrl.isEmpty()) continue;
                                        boolean saved = ProductImageDownloader.saveProductImage(imageUrl, product, true);
                                        if (saved) {
                                            break;
                                        }
                                    }
                                });
                                downloadThread.setDaemon(true);
                                downloadThread.start();
                            }
                        }
                        if (responseData.has("prices") && responseData.get("prices").isJsonArray()){
                            JsonArray prices = responseData.getAsJsonArray("prices");
                            for(JsonElement jElement : prices){
                                if(!jElement.isJsonObject()) continue;
                                JsonObject obj = jElement.getAsJsonObject();
                                /*
                                 * Filtrar datos, solo mostrar los que están en la moneda de la tienda actual, en que no sea dada de baja la tienda
                                 * y cuya actualización sea menor a 1 año
                                 * */
                                String storeName = getStringField(obj,"store","");
                                // Rows whose store name, uppercased, is in this fixed list are
                                // skipped.
                                final List<String> HIDDEN_STORES = Arrays.asList("GARIS", "WALMART CO", "GARIS MAYOREOENLINEA", "MAYOREOTOTAL", "MAYOREO TOTAL");
                                if (HIDDEN_STORES.contains(storeName.toUpperCase())) continue;
                                String date = getStringField(obj, "date_created","");
                                String shopCurrency = RegionSettings.getInstance().getRegion().getCurrency();
                                // A missing item currency is taken as the shop currency; rows in
                                // any other currency are skipped.
                                String itemCurrency = getStringField(obj, "currency", shopCurrency);
                                if(!itemCurrency.equalsIgnoreCase(shopCurrency)) continue;
                                // A timestamp is cut at "T" so only its date part is parsed and
                                // shown in the row.
                                if(date.contains("T")){
                                    date = date.substring(0, date.indexOf("T"));
                                }
                                LocalDate storeUpdateDate;
                                try{
                                    if(!date.isEmpty()){
                                        storeUpdateDate = LocalDate.parse(date);
                                        // Rows last updated more than one year ago are skipped; a
                                        // missing or unparsable date keeps the row with the date
                                        // text as read.
                                        if(storeUpdateDate.isBefore(LocalDate.now().minusYears(1))) continue;
                                    }
                                } catch(Exception e){
                                }
                                String price = getStringField(obj,"price","0");
                                String unit = getStringField(obj,"unit","");
                                // Each row is {barcode, product name, store, date, price, unit},
                                // with price as text defaulting to "0" and unit defaulting to "".
                                data.add(new String[]{barcode,productName,storeName,date,price,unit});
                            }
                        }
                    }
                }
                con.disconnect();
            }
        }catch(Exception e){
            // Any exception is logged, and the rows collected before the failure are still
            // returned.
            logger.error("Error getStorePricesByBarcode: {}", e.getMessage());
        }
        return data;
    }
}
