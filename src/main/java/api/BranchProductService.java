package api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import telrotia.ConfirmDialog;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import javalin.service.EntityMapper;
import javalin.service.ProductoService;
import modelo.cliente.Sesion;
import modelo.producto.Producto;
import modelo.sucursal.BranchSyncSettings;
import modelo.sucursal.Sucursal;
import modelo.sucursal.SucursalSyncQueue;

import vista.productos.ProductCatalogPanel;

/**
 * Servicio de sucursales.
 *
 * - Si no se encuentra el producto localmente, lo busca en las otras sucursales.
 * - Puede guardar/actualizar el catalogo completo del producto en las demas
 *   sucursales con existencia en 0, para mantener la misma informacion.
 */
public final class BranchProductService {

    // Una sola instancia de Gson compartida por todo el servicio.
    private static final Gson gson = new Gson();
    /**
     * Gson reads JSON into Map<String, Object> with this type. Numbers arrive as Double, which is
     * why saved ids are read through Number below.
     */
    private static final Type mapType = new TypeToken<Map<String, Object>>() {}.getType();

    /**
     * Resultado de búsqueda de un producto en una sucursal.
     * Contiene información de precio y stock.
     */
    public static final class BranchStockResult {
        /**
         * reachable=false means the query itself failed, with status "Error" or "Sin conexión" and
         * errorMessage set. reachable=true with "No registrado" means the branch answered but
         * lacks the product.
         */
        private final Sucursal branch;
        private final boolean reachable;      // true si se pudo contactar la sucursal
        private final float stock;
        private final double price;
        private final String status;          // Descripción del producto o estado (No registrado, Error, Sin conexión)
        private final long elapsedMillis;
        private final String errorMessage;

        public BranchStockResult(Sucursal branch, boolean reachable, float stock, double price,
                                 String status, long elapsedMillis, String errorMessage) {
            this.branch = branch;
            this.reachable = reachable;
            this.stock = stock;
            this.price = price;
            this.status = status;
            this.elapsedMillis = elapsedMillis;
            this.errorMessage = errorMessage;
        }

        public Sucursal getBranch() { return branch; }
        public boolean isReachable() { return reachable; }
        public float getStock() { return stock; }
        public double getPrice() { return price; }
        public String getStatus() { return status; }
        public long getElapsedMillis() { return elapsedMillis; }
        public String getErrorMessage() { return errorMessage; }
    }

    /**
     * Busca un producto por código de barras en TODAS las sucursales (incluyendo local).
     * Retorna información de cada sucursal con precio, stock y estado de conexión.
     *
     * Para la sucursal local: consulta en BD local directamente.
     * Para sucursales remotas: hace petición HTTP con timeout.
     *
     * @param barcode Código de barras a buscar.
     * @return Lista de resultados por sucursal. Vacía si barcode es null/vacío.
     */
    public static List<BranchStockResult> searchAcrossBranches(String barcode) {
        // Worker threads add to this list concurrently, so it must tolerate concurrent writes.
        CopyOnWriteArrayList<BranchStockResult> results = new CopyOnWriteArrayList<>();

        if (barcode == null || barcode.trim().isEmpty()) return results;
        String normalizedBarcode = barcode.trim();

        ArrayList<Sucursal> branches = new Sucursal().findActive();
        // findActive includes the local branch. The pool size is min(branches, 8): 3 branches use
        // 3 threads, and 20 use 8 with the rest queued.
        if (branches.isEmpty()) return results;

        // Pool acotado a un máximo de 8 hilos.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(branches.size(), 8));

        List<Future<?>> futures = new ArrayList<>();
        for (Sucursal branch : branches) {
            futures.add(executor.submit(() -> {
                long startTime = System.currentTimeMillis();

                if (branch.isLocal()) {
                    // SUCURSAL LOCAL: consultar en BD local
                    try {
                        Producto localProduct = new Producto().buscarPorCodigo(normalizedBarcode);
                        long elapsed = System.currentTimeMillis() - startTime;

                        // A missing product and an id of 0 or less are both reported as "No
                        // registrado".
                        if (localProduct == null || localProduct.getId() <= 0) {
                            results.add(new BranchStockResult(branch, true, 0f, 0.0, "No registrado", elapsed, null));
                        } else {
                            float stock = localProduct.getExistencia();
                            // Price rule: use the order-1 sale price if it is positive, otherwise
                            // the first listed price, otherwise 0.0.
                            double price = localProduct.buscarPrecioVentaPorOrden(1) != null && localProduct.buscarPrecioVentaPorOrden(1).getPrecioVenta() > 0
                                    ? localProduct.buscarPrecioVentaPorOrden(1).getPrecioVenta()
                                    : !localProduct.getListaPrecioVenta().isEmpty() ? localProduct.getListaPrecioVenta().get(0).getPrecioVenta() : 0.0;
                            String status = localProduct.getDescripcion();
                            results.add(new BranchStockResult(branch, true, stock, price, status, elapsed, null));
                        }
                    } catch (Exception ex) {
                        long elapsed = System.currentTimeMillis() - startTime;
                        results.add(new BranchStockResult(branch, false, 0f, 0.0, "Error", elapsed, ex.getMessage()));
                    }
                } else {
                    // SUCURSAL REMOTA: consultar en API con timeout
                    try {
                        JsonObject product = fetchProductByBarcode(branch, normalizedBarcode);
                        long elapsed = System.currentTimeMillis() - startTime;

                        // null here means the remote branch answered 404.
                        if (product == null) {
                            results.add(new BranchStockResult(branch, true, 0f, 0.0, "No registrado", elapsed, null));
                        } else if (product.has("id") && !product.get("id").isJsonNull()) {
                            // Producto encontrado en respuesta
                            float stock = product.has("existencia") && !product.get("existencia").isJsonNull()
                                    ? product.get("existencia").getAsFloat() : 0f;

                            // Buscar precio
                            double price = 0.0;
                            // Fallback when "precioVenta" is missing or not positive. An order-1
                            // positive price wins; otherwise the first positive one is kept.
                            // Example: [{orden:2,precio:10},{orden:1,precio:12}] gives 12, and
                            // [{orden:2,precio:10},{orden:3,precio:8}] gives 10.
                            if (product.has("precioVenta") && !product.get("precioVenta").isJsonNull()) {
                                price = product.get("precioVenta").getAsDouble();
                            }
                            // O buscar en preciosVenta array si existe
                            if (price <= 0 && product.has("preciosVenta") && product.get("preciosVenta").isJsonArray()) {
                                JsonArray arr = product.getAsJsonArray("preciosVenta");
                                for (JsonElement el : arr) {
                                    if (el.isJsonObject()) {
                                        JsonObject pObj = el.getAsJsonObject();
                                        int ord = pObj.has("orden") && !pObj.get("orden").isJsonNull()
                                                ? pObj.get("orden").getAsInt() : 0;
                                        double val = pObj.has("precio") && !pObj.get("precio").isJsonNull()
                                                ? pObj.get("precio").getAsDouble() : 0;
                                        if (ord == 1 && val > 0) {
                                            price = val;
                                            break;
                                        }
                                        if (price <= 0 && val > 0) price = val;
                                    }
                                }
                            }

                            String description = product.has("descripcion") && !product.get("descripcion").isJsonNull()
                                    ? product.get("descripcion").getAsString() : "Producto";
                            results.add(new BranchStockResult(branch, true, stock, price, description, elapsed, null));
                        } else {
                            results.add(new BranchStockResult(branch, true, 0f, 0.0, "No registrado", elapsed, null));
                        }
                    } catch (Exception ex) {
                        long elapsed = System.currentTimeMillis() - startTime;
                        results.add(new BranchStockResult(branch, false, 0f, 0.0, "Sin conexión", elapsed, ex.getMessage()));
                    }
                }
            }));
        }

        // Esperar a que terminen todas (máximo 5 segundos por tarea)
        for (Future<?> f : futures) {
            try {
                // Waits run one after another, up to 5 s each. A remote call can take up to 15 s
                // (5 s connect plus 10 s read). A branch still running when its wait ends is
                // missing from the copy made below, and its task is not cancelled.
                f.get(5, TimeUnit.SECONDS);
            } catch (Exception ex) {
                // Timeout o error: se ignora y se sigue con la siguiente tarea
            }
        }
        // shutdown() only stops new submissions. Tasks still running finish in the background and
        // add to the original list, not to the sorted copy.
        executor.shutdown();

        // Ordenar: local primero, luego por nombre de sucursal
        ArrayList<BranchStockResult> sorted = new ArrayList<>(results);
        // Local branch first, then the others by description, ignoring case.
        sorted.sort((a, b) -> {
            if (a.getBranch().isLocal() && !b.getBranch().isLocal()) return -1;
            if (!a.getBranch().isLocal() && b.getBranch().isLocal()) return 1;
            return a.getBranch().getDescripcion().compareToIgnoreCase(b.getBranch().getDescripcion());
        });

        return sorted;
    }

    /**
     * Busca un producto en las demás sucursales activas.
     *
     * Primero consulta al API remoto y luego guarda localmente el producto
     * encontrado con existencia en 0.
     *
     * @param barcode Codigo de barras a buscar.
     * @return Producto local y sucursal origen; o null si no existe.
     */
    public static BranchProduct findProductInBranch(String barcode) {
        // Si el switch general de sucursales esta apagado, no se intenta consultar otras sucursales.
        if (!AppSetting.HABILITAR_SUCURSALES.getBoolean()) return null;

        String normalizedBarcode = barcode == null ? "" : barcode.trim();
        if (normalizedBarcode.isEmpty()) return null;

        // The first branch that yields a locally saved product wins, and later branches are not
        // queried. A 404, a parse error or a failed save lands in the catch and moves on to the
        // next branch.
        for (Sucursal branch : getOtherBranches()) {
            try {
                // Stock is zeroed before saving, including each lot's final stock, so the remote
                // branch's quantities never become local stock.
                Map<String, Object> remoteProduct = gson.fromJson(fetchProductByBarcode(branch, normalizedBarcode), mapType);
                // Forzar existencia en 0 (incluidos los lotes) antes de guardarlo local.
                prepareStockMap(remoteProduct);

                // Guarda localmente el producto traido de la otra sucursal y luego lo vuelve a cargar.
                Map<String, Object> savedProduct = new ProductoService().guardarProducto(remoteProduct);
                // The saved product is reloaded by id. If that fails, it is looked up by barcode.
                Producto local = null;
                Object savedId = savedProduct == null ? null : savedProduct.get("id");
                // The id may come back as a Number or as text, so both forms are accepted.
                int id = savedId instanceof Number ? ((Number) savedId).intValue() : AppUtils.parseInt(savedId == null ? "" : savedId.toString());
                if (id > 0) {
                    local = new Producto().buscarPorId(id);
                    if (local == null) local = new Producto(id);
                }
                if (local == null || local.getId() <= 0) {
                    local = normalizedBarcode.isEmpty() ? null : new Producto(normalizedBarcode);
                }
                // A branch that produced no local product with a positive id is skipped.
                if (local == null || local.getId() <= 0) continue;
                return new BranchProduct(local, branch);
            } catch (Exception ex) {
                String msg = "PRODUCTO NO ENCONTRADO EN SUCURSAL: " + branch.getDescripcion() + " - " + normalizedBarcode + " - " + ex.getMessage();
                AppUtils.logError();
            }
        }
        return null;
    }

    /**
     * Pregunta al usuario si guarda el producto en las otras sucursales, y si confirma,
     * lo envia con toda su informacion y existencia en 0.
     *
     * @param parent  Componente Swing para posicionar el dialogo.
     * @param product Producto ya creado/actualizado localmente.
     */
    public static void promptSaveToBranches(Component parent, Producto product) {
        // Nothing is offered when branches are disabled or the product has not been saved locally.
        if (!AppSetting.HABILITAR_SUCURSALES.getBoolean() || product == null || product.getId() <= 0) return;
        if (BranchSyncSettings.isRemoteCreationBlocked()) return;
        // LOCAL price-sync mode also blocks product replication.
        if ("LOCAL".equals(BranchSyncSettings.getPriceSyncMode())) return;

        ArrayList<Sucursal> otherBranches = getOtherBranches();
        if (otherBranches.isEmpty()) return;

        // Automático: replica sin preguntar (usa la cola de reintento si alguna sucursal falla).
        if (BranchSyncSettings.isAutoCreateProducts()) {
            // Automatic mode sends without asking. Failures go to the retry queue inside
            // pushProductToBranches.
            Thread worker = new Thread(() -> pushProductToBranches(product, otherBranches));
            worker.setName("guardar-producto-sucursales-auto");
            worker.start();
            return;
        }

        ConfirmDialog dialog = new ConfirmDialog(
                parent,
                "SUCURSALES",
                "¿GUARDAR ESTE PRODUCTO EN LAS DEMÁS SUCURSALES CON EXISTENCIA 0?",
                AppUtils.loadIcon("pc_50x50.png")
        );

        // Any result other than 0 counts as not confirmed.
        if (dialog.getResult() != JOptionPane.YES_OPTION) return;

        // Se genera un hilo separado para no congelar la pantalla mientras se envian los datos.
        Thread worker = new Thread(() -> pushProductToBranches(product, otherBranches));
        // Sending runs off the Swing thread so the dialog's caller is not blocked. The result
        // notice is posted back with invokeLater.
        worker.setName("guardar-producto-sucursales");
        worker.start();
    }

    /**
     * Al actualizar precios/costo de un producto local, pregunta (si corresponde) si la
     * actualización se replica a las demás sucursales.
     *
     * - Una sucursal secundaria no replica precios.
     * - Si el switch {@code SUCURSAL_BLOQUEAR_PRECIOS_SECUNDARIAS} está encendido, no se replica.
     * - Modo LOCAL: no se replica. Modo AUTOMATICO: replica sin preguntar. Otro: se pregunta.
     *
     * @param parent  Componente Swing para posicionar el dialogo.
     * @param product Producto ya guardado localmente.
     */
    public static void promptUpdatePricesInBranches(ProductCatalogPanel parent, Producto product) {
        if (!AppSetting.HABILITAR_SUCURSALES.getBoolean() || product == null || product.getId() <= 0) return;
        // A child branch never replicates prices, whatever the mode.
        if (BranchSyncSettings.isChildBranch()) return;

        Properties props = AppUtils.loadProperties();
        // A missing properties file or key means the lock is off.
        boolean priceLock = props != null && Boolean.parseBoolean(props.getProperty("SUCURSAL_BLOQUEAR_PRECIOS_SECUNDARIAS", "false"));
        // Candado encendido: no se replica.
        if (priceLock) return;

        String priceMode = BranchSyncSettings.getPriceSyncMode();
        // LOCAL: los precios no se replican.
        if ("LOCAL".equals(priceMode)) return;

        ArrayList<Sucursal> otherBranches = getOtherBranches();
        if (otherBranches.isEmpty()) return;

        // AUTOMATICO: replica sin preguntar.
        if ("AUTOMATICO".equals(priceMode)) {
            // AUTOMATICO replicates without a dialog. Any other mode except LOCAL asks first.
            Thread autoWorker = new Thread(() -> pushPricesToBranches(product, otherBranches));
            autoWorker.setName("actualizar-precios-sucursales-auto");
            autoWorker.start();
            return;
        }

        ConfirmDialog dialog = new ConfirmDialog(
                parent,
                "SUCURSALES - " + product.getDescripcion(),
                "¿ACTUALIZAR LOS PRECIOS Y COSTO DE ESTE PRODUCTO EN LAS DEMÁS SUCURSALES?",
                AppUtils.loadIcon("pc_50x50.png")
        );

        if (dialog.getResult() != JOptionPane.YES_OPTION) return;

        Thread worker = new Thread(() -> pushPricesToBranches(product, otherBranches));
        worker.setName("actualizar-precios-sucursales");
        worker.start();
    }

    /**
     * Replica a las sucursales los precios y el costo del producto (POST /api/productos).
     * La existencia no se envía.
     */
    private static void pushPricesToBranches(Producto product, ArrayList<Sucursal> branches) {
        int ok = 0;
        int queued = 0;

        // Cargar el producto completo antes de mapearlo.
        Producto full = new Producto().buscarPorId(product.getId());
        // The caller's instance may be partial, so the full product is reloaded by id. If it is
        // not found, only the id is sent.
        if (full == null) full = new Producto(product.getId());

        Map<String, Object> map = EntityMapper.productToMap(full);
        // Marks the payload as a price update, sends the purchase cost explicitly, and leaves out
        // stock entirely.
        map.put("actualizarPrecios", Boolean.TRUE);
        map.put("precioCompra", full.getPrecioCompra());
        map.remove("existencia");
        map.put("visible", Boolean.TRUE);
        // The JSON is serialized once and the same body is posted to every branch.
        String json = gson.toJson(map);

        for (Sucursal branch : branches) {
            try {
                postProduct(branch, json);
                ok++;
            } catch (Exception ex) {
                queued++;
                // Se deja en la cola de reintento de la sucursal.
                SucursalSyncQueue.enqueuePrecioActualizacion(branch.getId(), full);
                String msgAlias = "NO SE PUDIERON ACTUALIZAR PRECIOS EN SUCURSAL: "
                        + branch.getDescripcion() + " - " + product.getCodigoBarras() + " - " + ex.getMessage();
                AppUtils.logError();
            }
        }

        final int okCount = ok;
        final int queuedCount = queued;
        // The counts are copied to final locals for the lambda. branches is never empty here, so
        // ok and queued can't both be 0.
        SwingUtilities.invokeLater(() -> {
            if (okCount > 0 && queuedCount == 0) {
                AppUtils.showSuccess("SUCURSALES", okCount + " SUCURSAL(ES) CON PRECIOS ACTUALIZADOS", 4);
            } else if (okCount > 0) {
                AppUtils.showWarning("SUCURSALES", okCount + " ACTUALIZADAS / " + queuedCount + " EN COLA DE REINTENTO",
                        5);
            } else {
                AppUtils.showWarning("SUCURSALES", "GUARDADOS EN COLA DE REINTENTO PARA "
                        + queuedCount + " SUCURSAL(ES)", 5);
            }
        });
    }

    /**
     * Sucursales activas, excluyendo la sucursal local.
     */
    private static ArrayList<Sucursal> getOtherBranches() {
        // If no local branch is found, no branch is excluded.
        Sucursal localBranch = new Sucursal().findLocal();
        ArrayList<Sucursal> targets = new ArrayList<>();
        for (Sucursal b : new Sucursal().findActive()) {
            // Branches are compared by id, not by object identity.
            if (localBranch != null && b.getId() == localBranch.getId()) continue; // excluir el host local
            targets.add(b);
        }
        return targets;
    }

    /**
     * Consulta un producto por codigo de barras en la API de otra sucursal.
     * Devuelve null si la sucursal responde 404.
     */
    private static JsonObject fetchProductByBarcode(Sucursal branch, String barcode) throws IOException {
        String baseUrl = Sucursal.buildUrl(branch.getUrlWithPort(), branch.getPuertoApi());
        // URLEncoder uses form encoding, so a space in the barcode is sent as "+".
        String encodedBarcode = URLEncoder.encode(barcode, StandardCharsets.UTF_8.name());
        URL url = new URL(baseUrl + "/productos/barcode/" + encodedBarcode);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        // The Authorization header is sent only for a non-blank token, trimmed of spaces.
        if (branch.getToken() != null && !branch.getToken().trim().isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + branch.getToken().trim());
        }

        // Contexto de auditoría de la consulta: empleado y sucursal origen que pidieron el producto.
        Sucursal originBranch = new Sucursal().findLocal();
        if (originBranch != null) {
            conn.setRequestProperty("X-Sucursal-Origen-Id", String.valueOf(originBranch.getId()));
            // Header values are URL-encoded so names with accents or spaces stay valid header
            // text. The receiving side has to decode them.
            conn.setRequestProperty("X-Sucursal-Origen-Nombre", URLEncoder.encode(originBranch.getDescripcion(), StandardCharsets.UTF_8.name()));
        }
        conn.setRequestProperty("X-Empleado-Id", String.valueOf(Sesion.getEmpleadoId()));
        conn.setRequestProperty("X-Empleado-Nombre", URLEncoder.encode(Sesion.getNombreEmpleado(), StandardCharsets.UTF_8.name()));
        conn.setRequestProperty("X-Motivo", "CONSULTA_STOCK");

        int code = conn.getResponseCode();
        // 404 means "not registered" and returns null. Every other status outside 2xx throws.
        if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            return null;
        }

        if (code < 200 || code >= 300) {
            throw new IOException("Servidor no respondio: " + code);
        }

        // The body must be a JSON object, otherwise getAsJsonObject throws.
        return JsonParser.parseString(readResponseBody(conn)).getAsJsonObject();
    }

    /** Lee cuerpo de respuesta JSON/String desde HttpURLConnection. */
    private static String readResponseBody(HttpURLConnection conn) throws IOException {
        StringBuilder body = new StringBuilder();
        // readLine drops line breaks. That is harmless for JSON but joins lines of plain text.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) body.append(line);
        }
        return body.toString();
    }

    /**
     * Convierte el mapa del producto a existencia 0 (incluidos los lotes).
     * Tambien deja la visibilidad en true.
     */
    private static Map<String, Object> prepareStockMap(Map<String, Object> map) {
        // Mutates the given map in place and returns it, so a null map throws here.
        map.put("existencia", 0f);
        map.put("visible", true);
        Object rawLotes = map.get("lotesCaducidad");
        // Only lots that are maps are zeroed; other entries are left as they are.
        if (rawLotes instanceof Iterable) {
            for (Object loteObj : (Iterable<?>) rawLotes) {
                if (loteObj instanceof Map) {
                    Map<?, ?> loteMap = (Map<?, ?>) loteObj;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> mutableLote = (Map<String, Object>) loteMap;
                    // This put requires the lot maps to be mutable.
                    mutableLote.put("existenciaFinal", 0f);
                }
            }
        }
        return map;
    }

    /**
     * Envia el producto con existencia 0 a las sucursales indicadas.
     * Las que fallan quedan en la cola de reintento.
     */
    private static void pushProductToBranches(Producto product, ArrayList<Sucursal> branches) {
        int ok = 0;
        int queued = 0;

        // Cargar el producto completo antes de mapearlo.
        Producto full = new Producto().buscarPorId(product.getId());
        if (full == null) full = new Producto(product.getId());

        // The product payload is the full product with stock and lots zeroed and visible set true.
        Map<String, Object> productMap = prepareStockMap(EntityMapper.productToMap(full));
        // En sucursal secundaria solo se crea si no existe en el destino.
        if (BranchSyncSettings.isChildBranch()) productMap.put("soloSiNoExiste", Boolean.TRUE);

        // The JSON is serialized once and reused for every branch.
        String json = gson.toJson(productMap);

        for (Sucursal branch : branches) {
            try {
                postProduct(branch, json);
                ok++;
            } catch (Exception ex) {
                queued++;
                // Se deja el alta en la cola de reintento de la sucursal.
                SucursalSyncQueue.enqueueProductoAlta(branch.getId(), full);
                String msgAlias = "NO SE PUDO GUARDAR PRODUCTO EN SUCURSAL: "
                        + branch.getDescripcion() + " - " + product.getCodigoBarras() + " - " + ex.getMessage();
                AppUtils.logError();
            }
        }

        // Mostrar un aviso al final, cuando ya terminamos de mandar a todas las sucursales.
        final int okCount = ok;
        // branches is never empty here, so at least one counter is positive.
        final int queuedCount = queued;
        // Los avisos Swing deben salir desde el hilo visual.
        SwingUtilities.invokeLater(() -> {
            if (okCount > 0 && queuedCount == 0) {
                AppUtils.showSuccess("SUCURSALES", okCount + " SUCURSAL(ES) ACTUALIZADAS", 4);
            } else if (okCount > 0) {
                AppUtils.showWarning("SUCURSALES", okCount + " GUARDADAS / " + queuedCount + " EN COLA DE REINTENTO", 5);
            } else {
                AppUtils.showWarning("SUCURSALES", "GUARDADOS EN COLA DE REINTENTO PARA " + queuedCount + " SUCURSAL(ES)", 5);
            }
        });
    }

    /**
     * Hace la peticion POST para crear/actualizar un producto en una sucursal.
     * Lanza IOException si la respuesta no es 2xx.
     */
    private static void postProduct(Sucursal branch, String json) throws IOException {
        String baseUrl = Sucursal.buildUrl(branch.getUrlWithPort(), branch.getPuertoApi());
        // The POST goes to "/api/productos", while the barcode lookup uses "/productos/barcode/".
        URL url = new URL(baseUrl + "/api/productos");

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(5000);
        // The read timeout is 15 s, longer than the 10 s used for lookups.
        conn.setReadTimeout(15000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        if (branch.getToken() != null && !branch.getToken().trim().isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + branch.getToken().trim());
        }

        // Escribir el JSON del producto en el cuerpo de la peticion.
        try (OutputStream os = conn.getOutputStream()) {
            // The body must be fully written before getResponseCode, which completes the request.
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }

        // Any status outside 2xx throws, so the caller counts the branch as queued.
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new IOException("Servidor no respondio: " + code);
        }

    }

    /**
     * Resultado de buscar un producto en otra sucursal.
     */
    public static final class BranchProduct {
        private final Producto product;
        private final Sucursal branch;

        private BranchProduct(Producto product, Sucursal branch) {
            this.product = product;
            this.branch = branch;
        }

        public Producto getProduct() {
            return product;
        }

        public Sucursal getBranch() {
            return branch;
        }
    }

}
