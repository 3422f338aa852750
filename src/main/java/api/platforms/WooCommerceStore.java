/*
 * Maps the store's own product, variant, category, order and order-status models onto the
 * WooCommerce REST API and back. Every call except the image upload goes through one
 * WooCommerceClient that is built from the StoreConfig. Image uploads post to the WordPress media
 * endpoint with basic auth taken from the same config. publishProduct is the main path: it
 * resolves the category, attaches an image, creates a simple or variable product and then its
 * variations, and falls back to looking up the SKU when creation returns no id. Order listing
 * turns raw JSON maps into RemoteOrder objects, using small lenient parsing helpers that default
 * to 0 or "".
 */
package api.platforms;

import api.AppStrings;
import api.AppUtils;
import api.WooCommerceClient;
import api.http.StoreConfig;
import api.http.StoreGateway;
import api.http.StorePlatform;
import modelo.ecommerce.pedido.RemoteCustomer;
import modelo.ecommerce.pedido.RemoteOrder;
import modelo.ecommerce.pedido.RemoteOrderItem;
import modelo.ecommerce.pedido.RemoteOrderStatus;
import modelo.ecommerce.pedido.RemoteProduct;
import modelo.ecommerce.pedido.RemoteVariant;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Adaptador de la API REST de WooCommerce (WordPress): mapea productos,
 * categorias, variantes, imagenes, ordenes y estados.
 */
public class WooCommerceStore implements StoreGateway {

    private static final Logger logger = Logger.getLogger(WooCommerceStore.class.getName());
    /**
     * Kept after construction because uploadImage reads url, username and password from it
     * directly instead of going through the client.
     */
    private final StoreConfig cfg;
    /**
     * Carries the url, key, secret and API version fixed at construction; all product, category,
     * variation and order calls use it.
     */
    private final WooCommerceClient client;

    public WooCommerceStore(StoreConfig config) {
        this.cfg = config;
        // An empty configured version falls back to "v3", so "" gives "v3" while "v2" stays "v2".
        String v = config.apiVersion().isEmpty() ? "v3" : config.apiVersion();
        this.client = new WooCommerceClient(config.url(), config.authKey(), config.authSecret(), v);
    }

    @Override
    public StorePlatform platform() { return StorePlatform.WOOCOMMERCE; }

    @Override
    public boolean isReady() {
        // A one-item product listing serves as a cheap probe; any RuntimeException from the client
        // means not ready, and it is logged rather than rethrown.
        try {
            Map<String, String> qp = new HashMap<>();
            qp.put("per_page", "1");
            client.list("products", qp);
            return true;
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "probarConexion WooCommerce", e);
            return false;
        }
    }

    @Override
    public String publishProduct(RemoteProduct p) {
        try {
            // Resolver categoria por nombre (o crearla) y asignarla al producto
            if (p.getCategoryId().isEmpty() && !p.getCategoryName().isEmpty()) {
                // creaCategoria only reads the name, so the category name is wrapped in a
                // RemoteCustomer with a null id. The id it returns is written back into p, so
                // later steps and the caller see the resolved category.
                RemoteCustomer c = new RemoteCustomer(null, p.getCategoryName());
                String idCategoria = creaCategoria(c);
                if (idCategoria != null) {
                    p.setCategoryId(idCategoria);
                }
            }

            Map<String, Object> data = new HashMap<>();
            data.put("sku", p.getSku());
            data.put("status", p.getStatus());

            List<Map<String, Object>> imagenes = new ArrayList<>();
            Map<String, Object> im = new HashMap<>();
            // A remote URL is used only if it answers HTTP 200; otherwise a local path is
            // uploaded. If that upload returns null, no "images" key is sent and the product is
            // created without an image.
            if (!p.getImageUrl().isEmpty() && AppUtils.getHttpStatus(p.getImageUrl()) == 200) {
                im.put("src", p.getImageUrl());
                imagenes.add(im);
                data.put("images", imagenes);
            } else if (!p.getImagePath().isEmpty()) {
                String urlImagen = uploadImage(p.getImagePath());
                if (urlImagen != null) {
                    im.put("src", urlImagen);
                    imagenes.add(im);
                    data.put("images", imagenes);
                }
            }

            // The category id is sent as an int; a non-numeric id parses to 0 rather than failing.
            if (!p.getCategoryId().isEmpty()) {
                List<Map<String, Object>> categorias = new ArrayList<>();
                Map<String, Object> idc = new HashMap<>();
                idc.put("id", parseId(p.getCategoryId()));
                categorias.add(idc);
                data.put("categories", categorias);
            }

            // The parent of a variable product carries one attribute whose options are the
            // variants' options in list order. Prices and stock go on the variations created
            // afterwards, not on the parent.
            if (p.isVariable()) {
                data.put("type", "variable");
                List<String> valores = new ArrayList<>();
                for (RemoteVariant v : p.getVariants()) {
                    valores.add(v.getOption());
                }
                Map<String, Object> attr = new HashMap<>();
                attr.put("name", p.getAttributeName());
                attr.put("visible", Boolean.TRUE);
                attr.put("variation", Boolean.TRUE);
                attr.put("options", valores);
                List<Map<String, Object>> attrs = new ArrayList<>();
                attrs.add(attr);
                data.put("attributes", attrs);
                data.put("name", formatName(p.getName()));
            } else {
                // stock_quantity is sent only when manage_stock is true, so an unmanaged product
                // gets no quantity field at all.
                data.put("type", "simple");
                RemoteVariant v = p.getMainVariant();
                data.put("name", formatName(p.getName()));
                data.put("regular_price", String.valueOf(v.getPrice()));
                data.put("manage_stock", v.isManageStock());
                if (v.isManageStock()) {
                    data.put("stock_quantity", v.getStock());
                }
            }

            // extractId also accepts the resource_id that an error body reports, so a create
            // rejected for an existing resource can still yield that resource's id here.
            Map<String, Object> res = client.create("products", data);
            String id = extractId(res);
            // No id at all sends the product down the SKU lookup path. There the existing product
            // is updated instead of created, and its variations are matched by SKU.
            if (id == null) {
                // Fallback por SKU: buscar el producto ya existente (en cualquier estado) por su SKU
                String bySku = findBySku(p.getSku());
                if (bySku == null) {
                    return null;
                }
                updateProduct(bySku, p);
                if (p.isVariable()) {
                    int matched = 0;
                    // Only one page of up to 100 variations is read. Each local variant whose SKU
                    // equals a remote variation's sku gets that variation's id.
                    HashMap<String, String> qp = new HashMap<>();
                    qp.put("per_page", "100");
                    for (Map<String, Object> vv : client.list("products/" + parseId(bySku) + "/variations", qp)) {
                        String s = String.valueOf(vv.get("sku"));
                        for (RemoteVariant v : p.getVariants()) {
                            if (v.getSku().equals(s) && vv.get("id") != null) {
                                v.setRemoteId(vv.get("id").toString());
                                matched++;
                            }
                        }
                    }
                    // New variations are created only when no variant matched at all. If some
                    // matched, the unmatched ones keep whatever remote id they already had.
                    if (matched == 0) {
                        updateVariations(bySku, p);
                    }
                }
                return bySku;
            }

            // Crear variaciones si es producto variable
            if (p.isVariable()) {
                updateVariations(id, p);
            }
            return id;
        } catch (RuntimeException e) {
            // Any runtime failure, including one from the client inside this method, shows a
            // user-facing message and returns null. Callers therefore cannot tell a lookup miss
            // from an error.
            AppUtils.showMessage("TIENDA EN LINEA", "TIENDA ONLINE NO ENCONTRADA", 5);
            logger.log(Level.WARNING, "crearProducto WooCommerce", e);
            return null;
        }
    }

    /**
     * POSTs the name alone. A numeric "id" is returned as is; otherwise the "data" value's text is
     * searched for resource_id, so text containing "resource_id=57" gives "57". Anything else
     * gives null.
     */
    private String creaCategoria(RemoteCustomer categoria) {
        Map<String, Object> data = new HashMap<>();
        data.put("name", categoria.getName());
        Map<String, Object> res = client.create("products/categories", data);
        if (res == null) {
            return null;
        }
        if (res.get("id") != null && AppUtils.isNumeric(res.get("id").toString())) {
            return res.get("id").toString();
        }
        // La categoria ya existe: su id viene como resource_id en "data"
        if (res.get("data") != null) {
            int rid = parseResourceId(res.get("data").toString());
            if (rid > 0) {
                return String.valueOf(rid);
            }
        }
        return null;
    }

    /**
     * Searches "any" status first, then "trash", and takes the first hit of the first search that
     * finds one. A trashed product is switched back to "publish" before its id is returned. A null
     * or empty SKU returns null without any request.
     */
    private String findBySku(String sku) {
        if (sku == null || sku.isEmpty()) {
            return null;
        }
        String[] estados = new String[]{"any", "trash"};
        for (String estado : estados) {
            Map<String, String> qp = new HashMap<>();
            qp.put("sku", sku);
            qp.put("status", estado);
            List<Map<String, Object>> encontrados = client.list("products", qp);
            if (!encontrados.isEmpty() && encontrados.get(0).get("id") != null) {
                Map<String, Object> producto = encontrados.get(0);
                String id = producto.get("id").toString();
                // Un producto en la papelera se vuelve a publicar
                if ("trash".equals(String.valueOf(producto.get("status")))) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("status", "publish");
                    client.update("products", parseId(id), data);
                }
                return id;
            }
        }
        return null;
    }

    /**
     * Creates one variation per variant, each with a single attribute (the product's attribute
     * name plus the variant's option). A variant whose response yields no id keeps its previous
     * remote id. A non-numeric pid becomes 0 in the path.
     */
    private void updateVariations(String pid, RemoteProduct p) {
        int id = parseId(pid);
        for (RemoteVariant v : p.getVariants()) {
            Map<String, Object> vp = new HashMap<>();
            vp.put("regular_price", String.valueOf(v.getPrice()));
            vp.put("sku", v.getSku());
            vp.put("manage_stock", v.isManageStock());
            if (v.isManageStock()) {
                vp.put("stock_quantity", v.getStock());
            }
            Map<String, Object> attr = new HashMap<>();
            attr.put("name", p.getAttributeName());
            attr.put("option", v.getOption());
            List<Map<String, Object>> attrs = new ArrayList<>();
            attrs.add(attr);
            vp.put("attributes", attrs);
            Map<String, Object> res = client.create("products/" + id + "/variations", vp);
            String vid = extractId(res);
            if (vid != null) {
                v.setRemoteId(vid);
            }
        }
    }

    @Override
    public void updateProduct(String pid, RemoteProduct p) {
        // Always sends the formatted name. Only simple products also send price, and stock when
        // managed. The manage_stock flag itself is not sent, so the remote setting is left as it
        // was.
        Map<String, Object> data = new HashMap<>();
        data.put("name", formatName(p.getName()));
        if (!p.isVariable()) {
            RemoteVariant v = p.getMainVariant();
            if (v != null) {
                data.put("regular_price", String.valueOf(v.getPrice()));
                if (v.isManageStock()) {
                    data.put("stock_quantity", v.getStock());
                }
            }
        }
        client.update("products", parseId(pid), data);
    }

    @Override
    public void updateStock(String pid, double precio, int stock) {
        Map<String, Object> data = new HashMap<>();
        // The price is narrowed to float before formatting, so 12.5 gives "12.5" and 0.1 gives
        // "0.1" rather than a long double expansion. Negative stock is clamped, so -3 gives 0.
        data.put("regular_price", String.valueOf((float) precio));
        data.put("stock_quantity", Math.max(stock, 0));
        client.update("products", parseId(pid), data);
    }

    @Override
    public void updateVariantStock(String pid, String vid, double precio, int stock) {
        Map<String, Object> data = new HashMap<>();
        data.put("regular_price", String.valueOf((float) precio));
        data.put("stock_quantity", Math.max(stock, 0));
        // Same price and stock rules as updateStock, but aimed at one variation under its parent
        // product.
        client.update("products/" + parseId(pid) + "/variations", parseId(vid), data);
    }

    @Override
    public boolean deleteProduct(String pid) {
        // force=true asks for permanent deletion rather than trash. Success requires the response
        // id to equal the parsed pid, so " 42 " parses to 42 and matches a response id of 42.
        try {
            Map<String, String> qp = new HashMap<>();
            qp.put("force", "true");
            Map<String, Object> res = client.delete("products", parseId(pid), qp);
            if (res != null && res.containsKey("id") && res.get("id").toString().equals(String.valueOf(parseId(pid)))) {
                return true;
            }
            return false;
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "eliminarProducto WooCommerce", e);
            return false;
        }
    }

    @Override
    public List<RemoteOrder> listOrders(RemoteOrderStatus filtro) {
        // A single request with a single status filter, so only orders in that state are returned.
        // Each JSON order becomes one RemoteOrder.
        List<RemoteOrder> res = new ArrayList<>();
        Map<String, String> qp = new HashMap<>();
        qp.put("status", toWooStatus(filtro));
        for (Map<String, Object> o : client.list("orders", qp)) {
            RemoteOrder r = new RemoteOrder();
            r.setId(toText(o.get("id")));
            r.setTotal(toFloat(o.get("total")));
            r.setShippingTotal(toFloat(o.get("shipping_total")));
            r.setStatusText(toText(o.get("status")));
            // Status text is trimmed and lowercased before matching, so " Completed" maps to
            // COMPLETADO; any unlisted value stays DESCONOCIDO.
            RemoteOrderStatus st = RemoteOrderStatus.DESCONOCIDO;
            String rs = toText(o.get("status"));
            if (rs != null) {
                switch (rs.trim().toLowerCase()) {
                    case "pending": st = RemoteOrderStatus.PENDIENTE; break;
                    case "processing": st = RemoteOrderStatus.PROCESANDO; break;
                    case "completed": st = RemoteOrderStatus.COMPLETADO; break;
                    case "cancelled": st = RemoteOrderStatus.CANCELADO; break;
                    case "failed": st = RemoteOrderStatus.FALLIDO; break;
                    case "on-hold": st = RemoteOrderStatus.EN_ESPERA; break;
                    case "refunded": st = RemoteOrderStatus.REEMBOLSADO; break;
                    default: break;
                }
            }
            r.setStatus(st);
            r.setCustomerNote(toText(o.get("customer_note")));

            Map<String, Object> shipping = (Map<String, Object>) o.get("shipping");
            if (shipping != null) {
                // Missing name parts become "" and the join is trimmed, so first_name "A" with no
                // last_name gives "A".
                r.setCustomerName((toText(shipping.get("first_name")) + " " + toText(shipping.get("last_name"))).trim());
                r.setPhone(toText(shipping.get("phone")));
                r.setAddress(toText(shipping.get("address_1")));
            }

            // Coordinates come from the billing_lat and billing_long meta keys; if a key repeats,
            // the last entry wins.
            List<Map<String, Object>> meta = (List<Map<String, Object>>) o.get("meta_data");
            if (meta != null) {
                for (Map<String, Object> m : meta) {
                    if ("billing_lat".equals(m.get("key"))) {
                        r.setLatitude(toText(m.get("value")));
                    } else if ("billing_long".equals(m.get("key"))) {
                        r.setLongitude(toText(m.get("value")));
                    }
                }
            }

            // Line items without a sku key are skipped. Quantity is parsed as a float and
            // truncated, so "2" gives 2, and an unparseable price becomes 0.
            List<Map<String, Object>> items = (List<Map<String, Object>>) o.get("line_items");
            if (items != null) {
                for (Map<String, Object> i : items) {
                    if (i.get("sku") != null) {
                        r.addItem(new RemoteOrderItem(
                                toText(i.get("sku")),
                                toText(i.get("name")),
                                (int) toFloat(i.get("quantity")),
                                toFloat(i.get("price"))));
                    }
                }
            }
            res.add(r);
        }
        return res;
    }

    @Override
    public boolean updateOrderState(String oid, RemoteOrderStatus estado) {
        Map<String, Object> data = new HashMap<>();
        data.put("status", toWooStatus(estado));
        // Success means only that the client returned a non-null response; the status in that
        // response is not checked.
        Map<String, Object> res = client.update("orders", parseId(oid), data);
        return res != null;
    }

    /**
     * PENDIENTE, DESCONOCIDO and any other unlisted constant all map to "pending", so
     * listOrders(DESCONOCIDO) queries pending orders.
     */
    private static String toWooStatus(RemoteOrderStatus st) {
        switch (st) {
            case PROCESANDO: return "processing";
            case COMPLETADO: return "completed";
            case CANCELADO: return "cancelled";
            case FALLIDO: return "failed";
            case EN_ESPERA: return "on-hold";
            case REEMBOLSADO: return "refunded";
            default: return "pending";
        }
    }

    @Override
    public String uploadImage(String ruta) {
        // Uses the WordPress username and password, not the REST key and secret. Missing
        // credentials or a missing file return null before any request is made.
        String user = cfg.username();
        String pass = cfg.password();
        if (user.isEmpty() || pass.isEmpty()) {
            return null;
        }
        File file = new File(ruta);
        if (!file.exists()) {
            return null;
        }
        try {
            String requestUrl = cfg.url() + "/wp-json/wp/v2/media";
            HttpClient httpclient = HttpClientBuilder.create().build();
            HttpPost httppost = new HttpPost(requestUrl);
            String authString = user + ":" + pass;
            // The basic auth header value is the Base64 of "user:pass". String.getBytes() here
            // uses the platform default charset.
            String authStringEnc = Base64.getEncoder().encodeToString(authString.getBytes());
            httppost.setHeader(AppStrings.AUTHORIZATION_HEADER, "Basic " + authStringEnc);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // The multipart field is named "file", keeps the local file name, and is always
            // labelled image/png.
            builder.addBinaryBody("file", file, ContentType.create("image/png"), file.getName());
            httppost.setEntity(builder.build());

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity respuestaEntity = response.getEntity();
            String resultado = EntityUtils.toString(respuestaEntity);
            // Lenient parsing tolerates slightly malformed JSON. The body must still be a JSON
            // object, or the getAsJsonObject call throws and the catch below returns null.
            com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new java.io.StringReader(resultado));
            reader.setLenient(true);
            com.google.gson.JsonObject jsonObject = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
            if (jsonObject.has("source_url")) {
                // Double quotes are stripped from the returned URL string before it is handed
                // back.
                return jsonObject.get("source_url").getAsString().replaceAll("\"", "");
            }
            // A body without source_url, such as an error reply, is logged with its status line
            // and body, and the method then returns null.
            logger.log(Level.WARNING, "subirImagen WooCommerce status={0} body={1}",
                    new Object[]{response.getStatusLine(), resultado});
        } catch (Exception e) {
            logger.log(Level.SEVERE, "subirImagen WooCommerce", e);
        }
        return null;
    }

    @Override
    public void setProductImage(String pid, String urlImagen) {
        // A null or empty URL is a no-op. Otherwise the product's images list is replaced by a
        // list holding only this one src.
        if (urlImagen == null || urlImagen.isEmpty()) {
            return;
        }
        List<Map<String, Object>> imagenes = new ArrayList<>();
        Map<String, Object> im = new HashMap<>();
        im.put("src", urlImagen);
        imagenes.add(im);
        Map<String, Object> data = new HashMap<>();
        data.put("images", imagenes);
        client.update("products", parseId(pid), data);
    }

    /* ---------------- Helpers ---------------- */

    private static String extractId(Map<String, Object> res) {
        // A null response gives null. Otherwise a numeric "id" wins, and only then is an error
        // body with both "message" and "data" searched for resource_id.
        if (res == null) {
            return null;
        }
        if (res.get("id") != null && AppUtils.isNumeric(res.get("id").toString())) {
            return res.get("id").toString();
        }
        // Respuesta de error con resource_id ya existente en "data"
        if (res.get("message") != null && res.get("data") != null) {
            // For example, data text "{status=400, resource_id=123}" yields 123, which is returned
            // as "123". A result of 0 means no match, so null is returned.
            int rid = parseResourceId(res.get("data").toString());
            if (rid > 0) {
                return String.valueOf(rid);
            }
        }
        return null;
    }

    private static int parseResourceId(String data) {
        if (data == null) {
            return 0;
        }
        // Only the first "resource_id=" followed by digits is used; the number after "=" is
        // parsed. Null input or no match gives 0.
        Matcher matcher = Pattern.compile("resource_id=[0-9]+").matcher(data);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(0).split("=")[1].trim());
        }
        return 0;
    }

    private static int parseId(String sid) {
        try {
            // Surrounding spaces are trimmed, so " 15 " gives 15. Null, "" or "15.0" give 0, which
            // callers then send as an id or path segment.
            return Integer.parseInt(sid.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    private static String toText(Object o) {
        // Null becomes "", so callers can concatenate and trim without null checks.
        if (o == null) {
            return "";
        }
        return o.toString();
    }

    private static float toFloat(Object o) {
        try {
            // Null or unparseable values give 0, so "19.90" gives 19.9f and "abc" gives 0f.
            return Float.parseFloat(o.toString());
        } catch (NumberFormatException | NullPointerException e) {
            return 0f;
        }
    }

    private static String formatName(String nombre) {
        // Accents must be fixed before addEmojis, because its checks look for accented words such
        // as "JABÓN" and "MELÓN". A null name throws here.
        return AppUtils.formatText(addEmojis(fixAccents(nombre.trim())));
    }

    private static String fixAccents(String nombre) {
        // Case-sensitive, uppercase-only substring replacements applied in order, so "JABON
        // LIQUIDO" becomes "JABÓN LÍQUIDO". " TE " needs a space on both sides, so a name ending
        // in "TE" is left unchanged.
        return nombre
                .replaceAll("AZUCAR", "AZÚCAR")
                .replaceAll("ATUN", "ATÚN")
                .replaceAll("ALGODON", "ALGODÓN")
                .replaceAll("BEBE", "BEBÉ")
                .replaceAll("CLASICO", "CLÁSICO")
                .replaceAll("SABILA", "SÁBILA")
                .replaceAll("LAVANDERIA", "LAVANDERÍA")
                .replaceAll("FERRETERIA", "FERRETERÍA")
                .replaceAll("JABON", "JABÓN")
                .replaceAll("TENTACION", "TENTACIÓN")
                .replaceAll("RESTAURACION", "RESTAURACIÓN")
                .replaceAll("AJONJOLI", "AJONJOLÍ")
                .replaceAll("AGUSTIN", "AGUSTÍN")
                .replaceAll("HUMECTACION", "HUMECTACIÓN")
                .replaceAll("CAMARON", "CAMARÓN")
                .replaceAll("LIMON", "LIMÓN")
                .replaceAll("PASION", "PASIÓN")
                .replaceAll("FUSION", "FUSIÓN")
                .replaceAll("DISTRIBUCION", "DISTRIBUCIÓN")
                .replaceAll("MEDICION", "MEDICIÓN")
                .replaceAll("LEON", "LEÓN")
                .replaceAll("PEON", "PEÓN")
                .replaceAll("REDUCCION", "REDUCCIÓN")
                .replaceAll("CONDON", "CONDÓN")
                .replaceAll("TELEVISION", "TELEVISIÓN")
                .replaceAll("MAIZ", "MAÍZ")
                .replaceAll("PROTECCION", "PROTECCIÓN")
                .replaceAll("INSPIRACION", "INSPIRACIÓN")
                .replaceAll("LATON", "LATÓN")
                .replaceAll(" TE ", " TÉ ")
                .replaceAll("CHICHARON", "CHICHARÓN")
                .replaceAll("BOMBON", "BOMBÓN")
                .replaceAll("SANDIA", "SANDÍA")
                .replaceAll("HIDRATACION", "HIDRATACIÓN")
                .replaceAll("PALETON", "PALETÓN")
                .replaceAll("JAMON", "JAMÓN")
                .replaceAll("PAKETON", "PAKETÓN")
                .replaceAll("MELON", "MELÓN")
                .replaceAll("SAVILE", "SAVILÉ")
                .replaceAll("ACCION", "ACCIÓN")
                .replaceAll("FREGON", "FREGÓN")
                .replaceAll("LIQUIDO", "LÍQUIDO")
                .replaceAll("BIBERON", "BIBERÓN")
                .replaceAll("SULTAN", "SULTÁN")
                .replaceAll("CAFEINA", "CAFEÍNA")
                .replaceAll("EXFOLIACION", "EXFOLIACIÓN")
                .replaceAll("SESACION", "SENSACIÓN")
                .replaceAll("NUTRICION", "NUTRICIÓN")
                .replaceAll("RECONSTRUCCION", "RECONSTRUCCIÓN")
                .replaceAll("PANZON", "PANZÓN")
                .replaceAll("FOSFORO", "FÓSFORO")
                .replaceAll("TUBERIA", "TUBERÍA")
                .replaceAll("CARPINTERIA", "CARPINTERÍA")
                .replaceAll("JARDIN", "JARDÍN")
                .replaceAll("PURIFICACION", "PURIFICACIÓN")
                .replaceAll("BACARDI", "BACARDÍ")
                .replaceAll("VALVULA", "VÁLVULA")
                .replaceAll("HIGIENICO", "HIGIÉNICO");
    }

    private static String addEmojis(String nombre) {
        // Each check is independent, so a name can gain several HTML numeric character references.
        // Many checks need a leading space, so "JUGO PIÑA" matches but a name that starts with
        // "PIÑA" does not.
        if (nombre.contains("PAPEL HIGIÉNICO")) nombre += " &#129531;";
        if (nombre.contains("BARRA DE JABÓN")) nombre += " &#129532;";
        if (nombre.contains("ESCOBA")) nombre += " &#129529;";
        if (nombre.contains(" PIÑA")) nombre += " &#127821;";
        if (nombre.contains("HELADO")) nombre += " &#127848;";
        if (nombre.contains(" FRESA")) nombre += " &#x1f353;";
        if (nombre.contains(" COCO")) nombre += " &#129381;";
        if (nombre.contains(" KIWI")) nombre += " &#129373;";
        if (nombre.contains(" MANGO")) nombre += " &#129389;";
        if (nombre.contains(" MANDARINA") || nombre.contains(" NARANJA")) nombre += " &#127818;";
        if (nombre.contains(" CERVEZA")) nombre += " &#127866;";
        if (nombre.contains(" MELÓN")) nombre += " &#127816;";
        if (nombre.contains(" LIMÓN")) nombre += " &#127819;";
        if (nombre.contains(" UVA")) nombre += " &#127815;";
        if (nombre.contains(" MANZANA")) nombre += " &#127822;";
        if (nombre.contains("REFRESCO")) nombre += " &#129380;";
        if (nombre.contains(" LECHE")) nombre += " &#129371;";
        if (nombre.contains(" TOMATE")) nombre += " &#x1f345;";
        if (nombre.contains(" POLLO")) nombre += " &#128020;";
        if (nombre.contains(" ATÚN")) nombre += " &#128031;";
        if (nombre.contains(" CAMARÓN")) nombre += " &#129424;";
        if (nombre.contains(" CHILE")) nombre += " &#127798;";
        if (nombre.contains(" TETRAPAK")) nombre += " &#129475;";
        // Whole words are removed but their spaces remain. "JUGO PIÑA MAYOREO" first gains "
        // &#127821;", then loses MAYOREO, which leaves a double space before the appended
        // reference.
        return nombre.replaceAll("\\b(MAYOREO|MEDIO|ESPECIAL|DISTRIBUIDOR)\\b", "");
    }
}
