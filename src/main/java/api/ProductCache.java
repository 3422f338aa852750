package api;

import api.licences_ml.LicenceService;

import app.core.ProductData;

import conexion.DatabaseConnectionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.OptionalInt;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import modelo.producto.Producto;
import modelo.producto.ProductoCodigo;
import modelo.producto.ProductoPresentacion;

/**
 * Centralized in-memory product list cache with helpers for lookups,
 * merges, product images and utility (margin) calculations.
 */
public class ProductCache {
    private static ArrayList<Producto> products;

    /** Synchronization lock for all cache mutation methods */
    private static final Object lock = new Object();

    /**
     * Sets the full product list.
     */
    public static void setProducts(ArrayList<Producto> newProducts) {
        synchronized(lock) {
            products = newProducts;
        }
    }

    /**
     * Returns the current in-memory product list. If the cache is null,
     * returns an empty list.
     */
    public static ArrayList<Producto> getProducts() {
        synchronized(lock) {
            // When the cache is set, this is the cached list instance itself. When it is null,
            // each call returns a new empty list, and adding to that list does not populate the
            // cache.
            return (products != null) ? products : new ArrayList<>();
        }
    }

    /**
     * Adds a single product to the in-memory list.
     */
    public static void addProduct(ArrayList<Producto> list, Producto producto) {
        // No lock is taken; the caller is responsible for synchronizing the list passed in.
        list.add(producto);
    }

    /**
     * Checks whether a product with the given key (barcode, code, or alternate
     * code) already exists in the in-memory list. If not found in the list,
     * falls back to a database query.
     */
    public static boolean isRegistered(ArrayList<Producto> list, String key) {
        if (key == null || key.isEmpty()) {
            return false;
        }

        // Matching is case-insensitive. Any in-memory hit skips the database, and a null list
        // always goes to the database.
        if (list != null && list.stream()
                .anyMatch(producto -> matchesKey(producto, key)
                        || matchesCode(producto, key)
                        || matchesAlternateCodes(producto, key))) {
            return true;
        }

        // Fallback: query database if not found in memory
        return new Producto().existeCodigo(key);
    }

    private static boolean matchesKey(Producto producto, String key) {
        return key.equalsIgnoreCase(producto.getCodigoBarras());
    }

    private static boolean matchesCode(Producto producto, String key) {
        return key.equalsIgnoreCase(producto.getClave());
    }

    private static boolean matchesAlternateCodes(Producto producto, String key) {
        return producto.getListaProductoCodigo() != null
                && producto.getListaProductoCodigo().size() > 0
                && producto.getListaProductoCodigo().stream()
                        .anyMatch(codigo -> codigo.getCodigo().equalsIgnoreCase(key));
    }

    /**
     * Retrieves a product from the in-memory list by barcode or code.
     * If not found in the list, queries the database and adds the result
     * to the list for future lookups.
     */
    public static Producto getOrCreate(ArrayList<Producto> list, String key) {
        int productIndex;
        if (list != null && list.size() > 0) {
            // Returns the first match in list order across barcode, clave and alternate codes.
            productIndex = indexOfKey(list, key);
            if (productIndex >= 0) {
                return list.get(productIndex);
            }
        }

        // Not found in memory — query database
        Producto producto = new Producto().buscarPorCodigo(key);
        if (producto != null && list != null) {
            // An upsert rather than an add, so a database row whose id is already cached replaces
            // that entry instead of duplicating it.
            upsertProduct(list, producto);
        }
        return producto;
    }

    /**
     * Finds a product index in the list by matching barcode, code, or
     * alternate codes.
     */
    private static int indexOfKey(ArrayList<Producto> list, String key) {
        if (key == null || key.isEmpty()) {
            return -1;
        }
        OptionalInt result = IntStream.range(0, list.size())
                .filter(i -> matchesKey(list.get(i), key)
                        || matchesCode(list.get(i), key)
                        || matchesAlternateCodes(list.get(i), key))
                .findFirst();
        return result.orElse(-1);
    }

    /**
     * Replaces a product in the in-memory list (matched by barcode).
     * If the product is not found, does nothing (call
     * {@link #getOrCreate(ArrayList, String)} first or use
     * {@link #mergeInto(ArrayList, Producto)} to ensure the entry exists).
     */
    public static void replaceProduct(ArrayList<Producto> list, Producto producto) {
        if (list == null) {
            return;
        }
        // Matching uses the barcode via indexOfKey, so a null or empty barcode never matches and
        // the call does nothing.
        int index = indexOfKey(list, producto.getCodigoBarras());
        if (index >= 0) {
            list.set(index, producto);
        }
        // Note: no fallback here — if the product isn't in the list,
        // the caller should use getOrCreate or mergeInto instead to get
        // fresh data from the DB.
    }

    // ── Refresh caches from a background-loaded product list ────────────

    /**
     * Merges a batch of products loaded in the background into the
     * in-memory product cache. For each product, the cache entry is
     * replaced if it exists (by id or barcode), or added if new.
     *
     * @param products the batch of products loaded from the background thread
     */
    public static void mergeProducts(Collection<Producto> products) {
        if (products == null || products.isEmpty()) {
            return;
        }
        synchronized (lock) {
            // If the cache was never set, the batch is dropped rather than starting a new list, so
            // setProducts must run first.
            if (ProductCache.products == null) {
                return;
            }
            for (Producto producto : products) {
                if (producto != null) {
                    upsertProduct(ProductCache.products, producto);
                }
            }
        }
    }

    /**
     * Inserts or replaces a product in a shared cache list. Looks up by ID
     * first (stable), then by barcode.
     */
    private static void upsertProduct(ArrayList<Producto> list, Producto producto) {
        if (list == null || producto == null) {
            return;
        }
        int index = -1;
        // Only a positive id is used for lookup, so entries with an id of 0 or below fall through
        // to the barcode lookup.
        if (producto.getId() > 0) {
            index = indexOfId(list, producto.getId());
        }
        if (index < 0 && producto.getCodigoBarras() != null
                && !producto.getCodigoBarras().isEmpty()) {
            // indexOfKey also compares clave and alternate codes, so the entry replaced can be one
            // whose clave or alternate code equals this barcode.
            index = indexOfKey(list, producto.getCodigoBarras());
        }
        if (index >= 0) {
            // This replaces the reference itself. Holders of the previous object keep their copy,
            // unlike mergeInto, which updates the entry in place.
            list.set(index, producto);
        } else {
            list.add(producto);
        }
    }

    /**
     * Finds the index of a product in the list by its stable database ID.
     */
    private static int indexOfId(ArrayList<Producto> list, int id) {
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces a product in the shared in-memory cache list if it is already
     * present; otherwise the call is a no-op.
     *
     * Note: does NOT add new entries.
     */
    public static void replaceInCache(Producto producto) {
        // The shared-list variants take the lock. The public methods that take a list argument do
        // no locking of their own.
        synchronized (lock) {
            replaceProduct(products, producto);
        }
    }

    /**
     * Merges a product update into the in-memory cache, creating the entry
     * if it doesn't yet exist.
     *
     * If the product is found (by id, then by barcode), its fields (stock,
     * dates, counters) are updated in-place. If not found, a fresh entry is
     * created via {@link #getOrCreate(ArrayList, String)}, which queries the DB.
     *
     * @param list     the cache list to update
     * @param producto the updated product object
     */
    public static void mergeInto(ArrayList<Producto> list, Producto producto) {
        if (list == null || producto == null) {
            return;
        }

        // ── Stage 1: Find existing entry by stable id ────────────────────
        int productId = producto.getId();
        Producto cached = null;
        if (list != null && productId > 0) {
            // The id is checked first so that an entry whose barcode has changed is still found.
            for (int i = 0; i < list.size(); i++) {
                Producto candidate = list.get(i);
                if (candidate != null && candidate.getId() == productId) {
                    cached = candidate;
                    break;
                }
            }
        }

        // ── Stage 2: Fallback — find by barcode or create entry ──────────
        if (cached == null) {
            // getOrCreate may query the database and append that row to the list. The returned
            // entry is then overwritten below with the fields from this update.
            cached = getOrCreate(list, producto.getCodigoBarras());
        }
        // When neither the list nor the database has the product, the update is discarded.
        if (cached == null) {
            String message = AppStrings.ERROR_LABEL + " PRODUCT NOT FOUND";
            AppUtils.debugLog();
            return;
        }

        // Update scalar fields
        cached.setExistencia(producto.getExistencia());
        if (producto.getFechaCompra() != null && !producto.getFechaCompra().isEmpty()) {
            cached.setFechaCompra(producto.getFechaCompra());
        }
        if (producto.getFechaVenta() != null && !producto.getFechaVenta().isEmpty()) {
            cached.setFechaVenta(producto.getFechaVenta());
        }
        if (producto.getFechaActualizado() != null && !producto.getFechaActualizado().isEmpty()) {
            cached.setFechaActualizado(producto.getFechaActualizado());
        }
        if (producto.getNumCompras() > 0) {
            cached.setNumCompras(producto.getNumCompras());
        }
        if (producto.getNumVentas() > 0) {
            cached.setNumVentas(producto.getNumVentas());
        }
    }

    /**
     * Merges a product update into the shared in-memory cache list.
     */
    public static void mergeInCache(Producto producto) {
        synchronized (lock) {
            mergeInto(products, producto);
        }
    }

    // ── Product image cache helpers ────────────────────────────────────

    /**
     * Loads a product image from the local cache or, if not cached,
     * downloads it using the standard pipeline:
     * <ol>
     *   <li>Check local file cache</li>
     *   <li>Direct URL download ({@link ProductImageDownloader#saveProductImage})</li>
     *   <li>Truper URL built from the product's clave</li>
     *   <li>{@link ProductApiClient} download for valid barcodes</li>
     *   <li>{@link BingImageDownloader} fallback</li>
     * </ol>
     *
     * @param producto the product whose image to load (returns false if null)
     * @return true if an image is available (cached or newly downloaded)
     */
    public static boolean loadImage(Producto producto) {
        if (producto == null || AppUtils.imageLoadingDisabled) {
            return false;
        }

        // 1. Local file cache
        String localPath = AppUtils.getImageDirectory() + producto.getId() + ".png";
        if (AppUtils.fileExists(localPath)) {
            return true;
        }

        // 2. Direct URL download
        if (producto.getRutaImg() != null && !producto.getRutaImg().trim().isEmpty()) {
            if (ProductImageDownloader.saveProductImage(producto.getRutaImg(), producto, true)) {
                return true;
            }
        }

        // 3. Truper special URL: selected URL base + clave
        if (producto.getClave() != null && !producto.getClave().trim().isEmpty()) {
            // Slashes become hyphens and spaces are removed. For example, clave "AB 12/3" becomes
            // "AB12-3".
            String cleanedName = producto.getClave()
                    .replaceAll("/", "-")
                    .replaceAll(" ", "");
            // The base URL can be overridden through a licence variable, with a built-in default.
            String baseUrl = LicenceService.getVariableValue(
                    "truper_images_url",
                    "https://www.truper.com/media/import/imagenes/");
            // Adds a trailing slash so the base and the file name are not run together.
            if (!baseUrl.endsWith("/")) {
                baseUrl = baseUrl + "/";
            }
            String truperUrl = baseUrl + cleanedName + ".jpg";
            if (ProductImageDownloader.saveProductImage(truperUrl, producto, true)) {
                return true;
            }
        }

        // 4. API download (only for barcodes that pass validation)
        String barcode = producto.getCodigoBarras();
        // Barcodes failing validation skip this step but still reach the final search fallback.
        if (barcode != null && !barcode.trim().isEmpty()
                && GtinValidator.isValidCodeWithoutZeroRun(barcode)) {
            ProductApiClient client = new ProductApiClient();
            if (client.downloadImage(producto)) {
                return true;
            }
        }

        // 5. Bing search scraper fallback
        return BingImageDownloader.downloadImage(producto);
    }

    /**
     * Runs the full image loading pipeline for a product again.
     *
     * @param producto the product whose image to refresh
     */
    public static void refreshImage(Producto producto) {
        // Re-run the full loadImage pipeline (step 1 still checks the local cache).
        loadImage(producto);
    }

    // ── Background image download from product cache ──────────────────

    private static volatile boolean imageDownloadRunning = false;

    /**
     * Starts a background thread that downloads missing product images
     * for products with valid GTIN check digits.
     *
     * <p>Each product that already has a cached image is skipped. The image
     * is saved under the product's id.
     *
     * <p>If a previous download is still running, the call is a no-op.
     *
     * @param productCache product list to scan (if null or empty, uses getProducts())
     */
    public static void startImageDownload(ArrayList<Producto> productCache) {
        if (imageDownloadRunning) {
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                if (!AppUtils.canDownloadImages()) {
                    return;
                }
                imageDownloadRunning = true;
                AppUtils.prepareDownload();

                // An empty list passed in falls back to the whole cache, the same as null.
                ArrayList<Producto> source = (productCache != null && !productCache.isEmpty())
                        ? productCache
                        : getProducts();
                if (source == null || source.isEmpty()) {
                    return;
                }

                // Work on a snapshot so concurrent UI writes don't cause
                // ConcurrentModificationException.
                ArrayList<Producto> snapshot = new ArrayList<>(source);
                for (int i = 0; i < snapshot.size(); i++) {
                    Producto producto = snapshot.get(i);
                    if (producto == null) {
                        continue;
                    }

                    // Step 1: Validate the check digit — skip invalid codes
                    String code = producto.getCodigoBarras();
                    // Products without a valid barcode are skipped here, before the branch below,
                    // so they are skipped even in the clave-based branch.
                    if (!GtinValidator.isValidCodeWithoutZeroRun(code)) {
                        continue;
                    }

                    // Step 2: Skip if image is already cached locally
                    String imageFile = AppUtils.getImageDirectory()
                            + producto.getId()
                            + ".png";
                    if (AppUtils.fileExists(imageFile)) {
                        continue;
                    }
                    // Hardware stores: use the clave to find the image at the Truper URL
                    if (AppSetting.GIRO.getValue().equalsIgnoreCase("FERRETERIA / TLAPALERIA / CONSTRUCCION")
                            && producto.getClave() != null && !producto.getClave().isEmpty()) {
                        loadImage(producto);
                    } else {
                        String imageUrl = "";
                        ProductData productData = new ProductData(code);
                        
                        if (productData.isFound()) {
                            imageUrl = productData.getImageUrl();
                        }
                        if (imageUrl == null || imageUrl.isEmpty()) {
                            imageUrl = ProductData.buildImageUrl(code);
                        }
                        if (imageUrl != null && !imageUrl.isEmpty()) {
                            // Saved under the id as text, matching the id-based path checked
                            // above.
                            ProductImageDownloader.saveImageForCode(imageUrl, producto.getId() + "", true);
                        }
                    }
                }
            } catch (Throwable ignored) {
                // Swallow all errors — background download is best-effort
            } finally {
                // This runs on every exit, including the early returns and swallowed errors, so a
                // later call can start a new run.
                imageDownloadRunning = false;
            }
        }, "AutoDescargaImagenes");
        // A daemon thread, so it does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    // ── Product list search matching ──────────────────────────────────────

    /**
     * Checks whether a product matches a search query. Matches against:
     * description, barcode, clave, characteristics, location, SAT clave code,
     * brand name, classification name, and alternate codes.
     *
     * <p>Description, clave, characteristics, location, brand and
     * classification are compared after diacritic removal; all fields are
     * lower-cased before matching.
     *
     * @param producto     the product to check
     * @param searchString the search string (expected in lower case)
     * @return {@code true} if the product matches the search string, or if
     *         the product or search string is null or empty
     */
    public static boolean matchesSearch(Producto producto, String searchString) {
        // A null or empty query matches everything, so an empty search lists all products. The
        // query is not lower-cased or stripped of diacritics here, so the caller must pass it
        // already normalized. Otherwise, upper-case or accented queries never match the normalized
        // fields.
        if (producto == null
                || searchString == null
                || searchString.isEmpty()) {
            return true;
        }

        String val;

        if ((val = producto.getDescripcion()) != null
                && !val.isEmpty()
                && AppUtils.removeDiacritics(val).toLowerCase().contains(searchString)) {
            return true;
        }

        // Barcode, SAT alias and alternate codes are only lower-cased and not stripped of
        // diacritics.
        if ((val = producto.getCodigoBarras()) != null
                && !val.isEmpty()
                && val.toLowerCase().contains(searchString)) {
            return true;
        }

        if ((val = producto.getClave()) != null
                && !val.isEmpty()
                && AppUtils.removeDiacritics(val).toLowerCase().contains(searchString)) {
            return true;
        }

        if ((val = producto.getCaracteristicas()) != null
                && !val.isEmpty()
                && AppUtils.removeDiacritics(val).toLowerCase().contains(searchString)) {
            return true;
        }

        if ((val = producto.getUbicacion()) != null
                && !val.isEmpty()
                && AppUtils.removeDiacritics(val).toLowerCase().contains(searchString)) {
            return true;
        }

        if ((val = producto.getClaveSatAlias()) != null
                && !val.isEmpty()
                && val.toLowerCase().contains(searchString)) {
            return true;
        }

        if (producto.getMarca() != null
                && producto.getMarca().getDescripcion() != null
                && !(val = producto.getMarca().getDescripcion()).isEmpty()
                && AppUtils.removeDiacritics(val).toLowerCase().contains(searchString)) {
            return true;
        }

        if (producto.getClasificacion() != null
                && producto.getClasificacion().getDescripcion() != null
                && !(val = producto.getClasificacion().getDescripcion()).isEmpty()
                && AppUtils.removeDiacritics(val).toLowerCase().contains(searchString)) {
            return true;
        }

        // Alternate product codes
        if (producto.isHasCodigo()
                && producto.getListaProductoCodigo() != null) {
            for (int j = 0; j < producto.getListaProductoCodigo().size(); j++) {
                ProductoCodigo pc = producto.getListaProductoCodigo().get(j);
                if (pc != null
                        && pc.getCodigo() != null
                        && pc.getCodigo().toLowerCase().contains(searchString)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Calculates the utility (margin) percentage for a product presentation
     * using the global price-formula setting.
     *
     * <p>Formula 1 (default): {@code (venta - (cantidad × compra)) / venta}
     * <br>Formula 2: {@code (venta / (cantidad × compra)) - 1}
     *
     * <p>Returns 0.0 for zero/negative inputs. Non-finite results
     * (NaN, Infinity) are also replaced with 0.0.
     *
     * @param precioVenta   sale price (must be > 0)
     * @param cantidad      product presentation quantity (must be > 0)
     * @param precioCompra  purchase price (must be > 0)
     * @return utility as a decimal fraction (e.g. 0.25 = 25%), or 0.0 on invalid input
     */
    public static float calculateUtility(float precioVenta, float cantidad, float precioCompra) {
        // All three inputs must be positive. Zero would divide by zero, and negative prices give
        // no usable margin.
        if (cantidad <= 0 || precioCompra <= 0 || precioVenta <= 0) {
            return 0.0f;
        }
        float utilidad;
        if (AppSetting.FORMULA_CALCULO_PRECIOS.getInt() == 2) {
            // Formula 2 gives markup on cost, while formula 1 gives margin on sale price. For
            // venta 125, cantidad 1 and compra 100, formula 2 gives 125 / 100 - 1 = 0.25 and
            // formula 1 gives (125 - 100) / 125 = 0.20.
            utilidad = (precioVenta / (cantidad * precioCompra)) - 1;
        } else {
            utilidad = (precioVenta - (cantidad * precioCompra)) / precioVenta;
        }
        // Guard: if any input was NaN, result is NaN
        if (!Float.isFinite(utilidad)) {
            return 0.0f;
        }
        return utilidad;
    }

    /**
     * Calculates the utility (margin) percentage for a {@link ProductoPresentacion},
     * using the product's purchase price and the presentation's quantity/price.
     * Convenience wrapper around {@link #calculateUtility(float, float, float)}.
     *
     * @param producto    the product (used for precioCompra)
     * @param presentacion the presentation (used for cantidad and precioVenta)
     * @return utility as a float, or the presentation's stored utilidad on invalid input
     */
    public static float calculateProductUtility(Producto producto,
            ProductoPresentacion presentacion) {
        if (presentacion == null) {
            return 0.0f;
        }
        float precioCompra = (producto != null) ? producto.getPrecioCompra() : 0.0f;
        // A non-positive presentation quantity is treated as 1, whereas calculateUtility itself
        // would return 0 for it.
        float cantidad = (presentacion.getCantidad() > 0)
                ? presentacion.getCantidad() : 1.0f;
        float precioVenta = presentacion.getPrecioVenta();
        if (precioCompra > 0 && precioVenta > 0) {
            return calculateUtility(precioVenta, cantidad, precioCompra);
        }
        // Without positive purchase and sale prices, the stored utilidad is returned unchanged
        // rather than recalculated.
        return presentacion.getUtilidad();
    }

    /**
     * Generates a SQL UPDATE string that recalculates the utility column
     * for every product in precio_venta, using the global price formula setting.
     *
     * <p>The utility formula depends on the value of
     * {@code AppSetting.FORMULA_CALCULO_PRECIOS}:
     * <ul>
     *   <li>Formula 1 (default): {@code ROUND((precio - (cantidad * precio_compra)) / precio, 4)}</li>
     *   <li>Formula 2:           {@code ROUND((precio / (cantidad * precio_compra)) - 1, 4)}</li>
     * </ul>
     *
     * <p>Products with zero purchase price or zero sale price are left unchanged.
     *
     * @return SQL UPDATE statement string
     */
    public static String utilityUpdateSql() {
        // The SQL branches mirror calculateUtility and read the same setting, so stored and
        // on-screen utilities agree. ROUND(..., 4) keeps four decimals, for example 0.2 is stored
        // as 0.2000. Rows with a non-positive purchase price, a non-positive price or a zero
        // quantity are excluded to avoid division by zero, and they keep their previous utilidad.
        if (AppSetting.FORMULA_CALCULO_PRECIOS.getInt() == 2) {
            return "UPDATE precio_venta SET utilidad = ROUND((precio / (cantidad"
                    + " * (SELECT precio_compra FROM producto WHERE producto.id"
                    + " = precio_venta.id_producto))) - 1, 4) WHERE id_producto"
                    + " IN (SELECT id FROM producto WHERE precio_compra > 0)"
                    + " AND precio > 0 AND cantidad > 0";
        } else {
            return "UPDATE precio_venta SET utilidad"
                    + " = ROUND((precio - (cantidad"
                    + " * (SELECT precio_compra FROM producto"
                    + " WHERE producto.id = precio_venta.id_producto)))"
                    + " / precio, 4)"
                    + " WHERE id_producto"
                    + " IN (SELECT id FROM producto WHERE precio_compra > 0)"
                    + " AND precio > 0 AND cantidad > 0";
        }
    }

    /**
     * Recalculates the utility column for all products in precio_venta
     * via direct DB query.
     *
     * @param connection database connection manager
     */
    public static void recalculateUtilities(DatabaseConnectionManager connection) {
        if (connection == null) {
            return;
        }
        try {
            // Failures are logged and not rethrown, so the caller gets no signal that the update
            // failed.
            connection.executeStatement(utilityUpdateSql());
        } catch (Exception e) {
            Logger.getLogger(ProductCache.class.getName())
                    .log(Level.WARNING, "Error al recalcular utilidades en BD", e);
        }
    }
}
