/*
 * Imports the Truper hardware catalog into the SQLite productos table, reprices existing store
 * products from it and looks catalog items up. checkForCatalogUpdates compares a remote version
 * with the local setting and launches CatalogImportWorker, which upserts parsed rows through
 * importCatalogRows. applyCatalogPrices matches cached products to catalog rows, confirms each
 * match with esProductoTruperGenuino, and rewrites brand, codes, cost and presentations in one
 * transaction that also records price history. Catalog rows are Object[] arrays with fixed column
 * positions that loadTruperRows produces and both importers read. Lookups query rows with
 * is_ferreteria = 1, build Producto objects through rowToProduct, and filter price tiers by store
 * settings.
 */
package conexion;

import api.AesCipher;
import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.GtinValidator;
import api.LoadingPanel;
import api.ProductCache;

import app.cache.BrandCache;
import app.cache.ClassificationCache;
import app.core.SpanishCipher;

import api.licences_ml.LicenceService;
import api.licences_ml.LicenceService.ConfigVariable;

import java.awt.Frame;
import java.awt.Image;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import modelo.producto.Classification;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.PriceHistory;
import modelo.producto.Producto;
import modelo.producto.ProductoCodigo;
import modelo.producto.ProductoPresentacion;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Operaciones del catálogo Truper: comprobación de versión, importación,
 * actualización de precios de productos existentes y búsqueda de productos.
 */
public class ProductCatalog extends SqliteConnection {
    
    // ── Campos de instancia ────────────────────────────────────────────────
    private List<Marca> brands;
    /**
     * Working copy of the sorted classifications from ClassificationCache; findOrCreateUnit
     * appends names it did not find.
     */
    private List<Classification> units;
    /**
     * Package-visible so CatalogImportWorker logs through the same logger.
     */
    static final Logger logger = LogManager.getLogger(ProductCatalog.class);
    static Runnable refreshCallback;
    /**
     * Created on the first getInstance call and reused afterwards; the constructor fills the brand
     * and classification lists once.
     */
    private static ProductCatalog instance;
    
    public static void setRefreshCallback(Runnable callback) {
        refreshCallback = callback;
    }
    
    // ── Construcción ───────────────────────────────────────────────────────
    private ProductCatalog() {
        // Both lists are loaded once per instance. Later additions from findOrCreateBrand and
        // findOrCreateUnit go only into these lists.
        this.units  = ClassificationCache.listSorted();
        this.brands = BrandCache.listSorted();
    }

    public static ProductCatalog getInstance() {
        if (instance == null) {
            instance = new ProductCatalog();
        }
        return instance;
    }

    // ── Caché local ────────────────────────────────────────────────────────

    /** Busca o crea una marca por nombre y la agrega al caché local. */
    private Marca findOrCreateBrand(String nombre) {
        // Case-insensitive linear scan. An unknown name is appended, so later rows with the same
        // brand in this instance reuse that Marca object.
        for (Marca b : brands)
            if (b.getDescripcion().equalsIgnoreCase(nombre)) return b;
        Marca m = new Marca(nombre);
        brands.add(m);
        return m;
    }

    /** Busca o crea una clasificación por nombre y la agrega al caché local. */
    private Classification findOrCreateUnit(String nombre) {
        // Same rule as for brands: a case-insensitive match first, otherwise a new Classification
        // is added to the local list.
        for (Classification u : units)
            if (u.getDescripcion().equalsIgnoreCase(nombre)) return u;
        Classification u = new Classification(nombre);
        units.add(u);
        return u;
    }

    // ── Actualización de catálogo ──────────────────────────────────────────

    /**
     * Checks the local Truper catalog version and starts the background import
     * workflow when a newer catalog is available.
     */
    public final void checkForCatalogUpdates() {
        // A global switch stops the whole check before any network or dialog work.
        if (AppUtils.updatesDisabled) {
            return;
        }
        // DDE holds an encrypted date. When it decrypts to a non-empty value and
        // AppUtils.isDateBefore reports the current date before it, the check is postponed until
        // that date.
        String cdtForFlag=AppSetting.DDE.getValue();
        if(cdtForFlag!=null){
            if(!cdtForFlag.isEmpty()){
                String decryptKey=AesCipher.decryptWithPrimaryKey(cdtForFlag);
                if(decryptKey!=null){
                    if(!decryptKey.isEmpty()){
                        if(AppUtils.isDateBefore(AppUtils.currentDate(), decryptKey)){
                            return;
                        }
                    }
                }
            }
        }
        // Without internet access the method returns silently, with no message.
        if (AppUtils.hasInternetConnection()) {
            SwingUtilities.invokeLater(() -> {
                AppUtils.showInfo("CATÁLOGO TRUPER", "Buscando actualizaciones...",3);
            });
            
            // Buscar con mayúsculas primero, luego minúsculas si no se encuentra
            ConfigVariable varCatalogo = LicenceService.getVariable("CDT", true);
            if (varCatalogo == null || varCatalogo.value == null || varCatalogo.value.isEmpty()) {
                // Intentar con minúsculas
                varCatalogo = LicenceService.getVariable("cdt", true);
            }
            
            if (varCatalogo != null && varCatalogo.value != null && !varCatalogo.value.isEmpty()) {
                // The variable's description carries the edition or version text, and its value
                // carries the download link.
                String versionEnDesc = (varCatalogo.description != null) ? varCatalogo.description : "";
                String linkDescarga = varCatalogo.value;
                
                // Versions are compared as floats. For example, remote "13.2" against a local 13.0
                // offers an update, while an equal or lower remote version only shows the "latest
                // version" notice.
                float versionEnVariable = AppUtils.parseFloat(versionEnDesc);
                float versionLocal = AppSetting.CATALOGO_TRUPER_VERSION.getFloat();
                
                if (versionEnVariable > versionLocal) {
                    // Dialogs and worker creation run on the event thread. The network lookup
                    // above runs on the calling thread.
                    SwingUtilities.invokeLater(() -> {
                        AppUtils.showInfo("CATÁLOGO TRUPER", "Actualización encontrada",3);
                        int choice = JOptionPane.showConfirmDialog(null,
                                "Hay una nueva versión del catálogo Truper (Edición: " + versionEnDesc + ").\n¿Actualizar precios existentes? \nADVERTENCIA: Puede llegar a demorar bastante dependiendo de tu velocidad de internet",
                                "Catálogo Truper", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        
                        if (choice == JOptionPane.YES_OPTION) {
                            // Crear y mostrar diálogo de carga
                            Frame parent = findVisibleFrame();
                            LoadingPanel loadingPanel = new LoadingPanel();
                            loadingPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
                            
                            // The dialog is modal, so setVisible(true) blocks its caller. It is
                            // therefore shown from a separate invokeLater after the worker reports
                            // STARTED, and execute() returns first.
                            JDialog loadingDialog = new JDialog(parent, "ACTUALIZACIÓN CATÁLOGO TRUPER", true);
                            loadingDialog.add(loadingPanel);
                            loadingDialog.pack();
                            loadingDialog.setLocationRelativeTo(parent);
                            // The user cannot close the dialog while the import runs;
                            // CatalogImportWorker or PriceUpdateWorker disposes it.
                            loadingDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                            
                            // Crear SwingWorker para procesar el catálogo en segundo plano
                            SwingWorker<Void, Void> worker = new CatalogImportWorker(this, linkDescarga, versionEnDesc, versionEnVariable, loadingPanel, loadingDialog);
                            
                            // Configurar callbacks
                            worker.addPropertyChangeListener(evt -> {
                                // Only the transition to STARTED is handled. Later state changes
                                // leave closing to the worker's own done logic.
                                if ("state".equals(evt.getPropertyName())) {
                                    if (worker.getState() == SwingWorker.StateValue.STARTED) {
                                        SwingUtilities.invokeLater(() -> {
                                            loadingPanel.setMessage("Actualizando catálogo dtc...");
                                            loadingDialog.setVisible(true);
                                        });
                                    }
                                }
                            });
                            
                            // Ejecutar worker
                            worker.execute();
                        } else {
                            // Declining shows a notice and leaves the local catalog and the stored
                            // version untouched, so the offer appears again on the next check.
                            AppUtils.showInfo("CATÁLOGO TRUPER NO ACTUALIZADO","No se actualizó el catálogo Truper",5);
                        }
                    });
                } else {
                    // Reached when the remote version is not greater than the local one.
                    logger.debug("SC - sin cambios");
                    SwingUtilities.invokeLater(() -> {
                        AppUtils.showInfo("CATÁLOGO TRUPER","Se cuenta con la última versión",3);
                    });
                }
            }
        }
    }

    /**
     * Returns the first visible frame from Frame.getFrames, or null. Swing dialogs accept a null
     * owner and then centre on the screen.
     */
    static Frame findVisibleFrame() {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isVisible()) {
                return frame;
            }
        }
        return null;
    }

    /** Inserta filas de Truper en SQLite con ON CONFLICT para actualizar por código de barras. */
    public static int importCatalogRows(Connection conn, ArrayList<Object[]> rows) throws SQLException {
        // Manual transaction mode. The finally block turns autocommit back on, so a shared
        // connection returns to autocommit even when the import fails.
        conn.setAutoCommit(false);
        int count = 0;
        try {
            // Name-to-id maps for the three lookup tables are loaded once; findOrInsertId extends
            // them as new names appear.
            Map<String, Integer> marcas = SqlLookups.loadIdMap(conn, "marca");
            Map<String, Integer> categorias = SqlLookups.loadIdMap(conn, "categoria");
            Map<String, Integer> unidades = SqlLookups.loadIdMap(conn, "unidad");
            // The upsert keys on barcode, so SQLite needs a unique index on productos.barcode for
            // ON CONFLICT(barcode) to work. Inserted and updated rows get is_ferreteria = 1, which
            // every lookup query filters on.
            String sqlUpsert = """
                INSERT INTO productos (
                    barcode, codigo_interno, clave_alterna, nombre, id_marca, id_categoria, id_unidad,
                    precio, costo, precio_mayoreo, precio_medio_mayoreo, precio_distribuidor,
                    caja, master, codigo_sat, peso, volumen_cm3, fecha_actualizacion, is_ferreteria
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1)
                ON CONFLICT(barcode) DO UPDATE SET
                    codigo_interno = excluded.codigo_interno,
                    clave_alterna = excluded.clave_alterna,
                    nombre = excluded.nombre,
                    id_marca = excluded.id_marca,
                    id_categoria = excluded.id_categoria,
                    id_unidad = excluded.id_unidad,
                    precio = excluded.precio,
                    costo = excluded.costo,
                    precio_mayoreo = excluded.precio_mayoreo,
                    precio_medio_mayoreo = excluded.precio_medio_mayoreo,
                    precio_distribuidor = excluded.precio_distribuidor,
                    caja = excluded.caja,
                    master = excluded.master,
                    codigo_sat = excluded.codigo_sat,
                    peso = excluded.peso,
                    volumen_cm3 = excluded.volumen_cm3,
                    fecha_actualizacion = excluded.fecha_actualizacion,
                    is_ferreteria = 1;""";
            // One timestamp in epoch seconds is shared by every row of this import and written to
            // fecha_actualizacion.
            long inicio = Instant.now().getEpochSecond();
            try (PreparedStatement ps = conn.prepareStatement(sqlUpsert);
                 PreparedStatement psSat = conn.prepareStatement("INSERT OR REPLACE INTO sat (codigo, descripcion) VALUES (?, ?)");
                 PreparedStatement psInsMarca = conn.prepareStatement("INSERT OR IGNORE INTO marca (nombre) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
                 PreparedStatement psInsCategoria = conn.prepareStatement("INSERT OR IGNORE INTO categoria (nombre) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
                 PreparedStatement psInsUnidad = conn.prepareStatement("INSERT OR IGNORE INTO unidad (nombre) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
                int paqueteCount = 0;
                for (Object[] fila : rows) {
                    // Rows shorter than 8 columns cannot carry the barcode at index 7 and are
                    // skipped.
                    if (fila == null || fila.length < 8) continue;
                    String codigo = fila[0] != null ? fila[0].toString().trim() : "";
                    // The code must be all digits. For example, "00123" passes and is stored as
                    // codigo_interno "123", because it goes through parseInt and String.valueOf.
                    if (codigo.isEmpty() || !codigo.matches("\\d+")) continue;
                    int codigoInterno = AppUtils.parseInt(codigo);
                    if (codigoInterno <= 0) continue;
                    // Barcode, normalized alternate key and description are each required; a row
                    // missing any of them is skipped without counting.
                    String barcode = fila[7] != null ? fila[7].toString().trim() : "";
                    if (barcode.isEmpty()) continue;
                    String clave = fila[1] != null ? SqlLookups.normalize(fila[1].toString()) : "";
                    if (clave.isEmpty()) continue;
                    String descripcion = fila[2] != null ? fila[2].toString().trim() : "";
                    if (descripcion.isEmpty()) continue;
                    // The stored name is the description after SqlLookups.normalizeKey, the same
                    // normalization used for brand and category names.
                    String nombre = SqlLookups.normalizeKey(descripcion);
                    // Brand is optional at index 16. An id that is not positive is written as NULL
                    // in id_marca.
                    String marcaDesc = fila.length > 16 && fila[16] != null ? fila[16].toString().trim() : "";
                    int idMarca = SqlLookups.findOrInsertId(conn, "marca", marcas, psInsMarca, SqlLookups.normalizeKey(marcaDesc));
                    // Category prefers index 22 and falls back to index 21 when 22 is empty.
                    String categoriaDesc = fila.length > 22 && fila[22] != null ? fila[22].toString().trim() : "";
                    if (categoriaDesc.isEmpty() && fila.length > 21 && fila[21] != null) {
                        categoriaDesc = fila[21].toString().trim();
                    }
                    int idCategoria = SqlLookups.findOrInsertId(conn, "categoria", categorias, psInsCategoria, SqlLookups.normalizeKey(categoriaDesc));
                    // A missing unit becomes "PIEZA". If no id results, the existing "PZA" id is
                    // used, or 1 when that is absent too.
                    String unidadDesc = fila.length > 6 && fila[6] != null ? SqlLookups.normalize(fila[6].toString()) : "";
                    if (unidadDesc.isEmpty()) {
                        unidadDesc = "PIEZA";
                    }
                    int idUnidad = SqlLookups.findOrInsertId(conn, "unidad", unidades, psInsUnidad, unidadDesc);
                    if (idUnidad <= 0) {
                        idUnidad = unidades.getOrDefault("PZA", 1);
                    }
                    // A numeric caja is used directly; text is parsed. Values of 0 or less are
                    // written as 1 further down.
                    int caja = fila[3] instanceof Number ? ((Number)fila[3]).intValue() : AppUtils.parseInt(fila[3] != null ? fila[3].toString().trim() : "1");
                    double master = fila[4] instanceof Number ? ((Number)fila[4]).doubleValue() : 0.0;
                    double precio = fila[5] instanceof Number ? ((Number)fila[5]).doubleValue() : 0.0;
                    // Sale price is column 12 when it is a positive number, otherwise column 5.
                    // For example, col12 = 0 and col5 = 99.5 gives precio 99.5.
                    double precioVenta = fila.length > 12 && (fila[12] instanceof Number) && ((Number)fila[12]).doubleValue() > 0
                            ? ((Number)fila[12]).doubleValue()
                            : precio;
                    double precioMayoreo = fila.length > 10 && fila[10] instanceof Number ? ((Number)fila[10]).doubleValue() : 0.0;
                    double precioDistribuidor = fila.length > 11 && fila[11] instanceof Number ? ((Number)fila[11]).doubleValue() : 0.0;
                    // Cost is the distributor price when positive, otherwise column 8. For
                    // example, distributor 80 gives 80; distributor 0 with col8 75 gives 75.
                    double costo = precioDistribuidor > 0 ? precioDistribuidor : (fila.length > 8 && fila[8] instanceof Number ? ((Number)fila[8]).doubleValue() : 0.0);
                    double precioMedioMayoreo = fila.length > 18 && fila[18] instanceof Number ? ((Number)fila[18]).doubleValue() : 0.0;
                    String codigoSat = fila.length > 19 && fila[19] != null ? SqlLookups.normalize(fila[19].toString()) : "";
                    String descripcionSat = fila.length > 20 && fila[20] != null ? SqlLookups.normalize(fila[20].toString()) : "";
                    // SAT codes are batched only when present. INSERT OR REPLACE makes the last
                    // description seen for a code win.
                    if (!codigoSat.isEmpty()) {
                        psSat.setString(1, codigoSat);
                        psSat.setString(2, descripcionSat);
                        psSat.addBatch();
                    }
                    double peso = fila.length > 23 && fila[23] instanceof Number ? ((Number)fila[23]).doubleValue() : 0.0;
                    double volumen = fila.length > 24 && fila[24] instanceof Number ? ((Number)fila[24]).doubleValue() : 0.0;
                    ps.setString(1, barcode);
                    ps.setString(2, String.valueOf(codigoInterno));
                    ps.setString(3, clave);
                    ps.setString(4, nombre);
                    if (idMarca > 0) ps.setInt(5, idMarca); else ps.setNull(5, Types.INTEGER);
                    if (idCategoria > 0) ps.setInt(6, idCategoria); else ps.setNull(6, Types.INTEGER);
                    ps.setInt(7, idUnidad);
                    ps.setDouble(8, precioVenta);
                    ps.setDouble(9, costo);
                    ps.setDouble(10, precioMayoreo);
                    ps.setDouble(11, precioMedioMayoreo);
                    ps.setDouble(12, precioDistribuidor);
                    ps.setInt(13, caja > 0 ? caja : 1);
                    ps.setDouble(14, master);
                    ps.setString(15, codigoSat);
                    ps.setDouble(16, peso);
                    ps.setDouble(17, volumen);
                    ps.setLong(18, inicio);
                    ps.addBatch();
                    paqueteCount++;
                    count++;
                    // Both batches are flushed together every 500 products to bound memory. They
                    // stay inside the same transaction, so a later failure still rolls them back.
                    if (paqueteCount >= 500) {
                        ps.executeBatch();
                        psSat.executeBatch();
                        paqueteCount = 0;
                    }
                }
                // Flushes the remainder smaller than 500, e.g. 1,234 valid rows give two full
                // batches and a final one of 234.
                if (paqueteCount > 0) {
                    ps.executeBatch();
                    psSat.executeBatch();
                }
            }
            // Commit happens only after every batch succeeded; the returned count is therefore
            // reported only for a committed import.
            conn.commit();
        } catch (Exception ex) {
            // Any failure, SQL or otherwise, undoes the whole import before the exception reaches
            // the caller.
            conn.rollback();
            throw ex;
        } finally {
            conn.setAutoCommit(true);
        }
        // Counts rows added to the batch, not distinct products. A barcode repeated in the file is
        // counted each time even though the upsert leaves one row.
        return count;
    }

    /**
     * Result of applyCatalogPrices: how many cached products changed, and a summary of the first
     * one changed, or null.
     */
    public static final class ImportResult {
        public final int count;
        public final PriceSummary lastSummary;

        ImportResult(int count, PriceSummary lastSummary) {
            this.count = count;
            this.lastSummary = lastSummary;
        }
    }

    /**
     * Removes apostrophes and uppercases with the root locale. Null, empty and any name
     * AppUtils.isPieceUnit accepts collapse to "PIEZA", while e.g. "kg" becomes "KG".
     */
    private static String normalizeUnit(String unidad) {
        if (unidad == null) return "PIEZA";
        String normalized = unidad.replace("'", "").trim().toUpperCase(Locale.ROOT);
        if (normalized.isEmpty() || AppUtils.isPieceUnit(normalized)) return "PIEZA";
        return normalized;
    }

    /** Calcula el margen según FORMULA_CALCULO_PRECIOS (2 = sobre costo, otro valor = sobre precio). */
    public static float calculateMargin(float lastRealPrice, float presentationQuantity, float lastRealCost) {
        // Any non-positive input yields 0. With price 120, quantity 1 and cost 100, formula 2
        // gives 120/100 − 1 = 0.2, and the other formula gives (120 − 100)/120 ≈ 0.167.
        if (lastRealPrice <= 0 || presentationQuantity <= 0 || lastRealCost <= 0) return 0.0f;
        float margin;
        if (AppSetting.FORMULA_CALCULO_PRECIOS.getInt() == 2) {
            margin = (lastRealPrice / (presentationQuantity * lastRealCost)) - 1;
        } else {
            margin = (lastRealPrice - (presentationQuantity * lastRealCost)) / lastRealPrice;
        }
        // Guards against NaN or infinity from float overflow, returning 0 instead.
        return Float.isFinite(margin) ? margin : 0.0f;
    }

    /**
     * Actualiza precios y presentaciones a partir del catálogo Truper ya cargado en memoria.
     *
     * @param catalogRows        filas del catálogo precargadas
     * @param cachedProducts     lista de productos a actualizar (in-place)
     * @param precioMayoreoTexto configuración de precios de la tienda
     */
    public static ImportResult applyCatalogPrices(
            ArrayList<Object[]> catalogRows,
            ArrayList<Producto> cachedProducts,
            String precioMayoreoTexto) {
        
        // Empty or null input returns an empty result without opening a transaction.
        if (catalogRows == null || catalogRows.isEmpty() || cachedProducts == null || cachedProducts.isEmpty()) {
            return new ImportResult(0, null);
        }

        // Configuración de precios de la tienda
        String tipoTienda = AppUtils.normalizeFlags(precioMayoreoTexto);
        
        // --- INDEXACIÓN ---
        // Mapeo por barcode (principal)
        Map<String, Producto> mapByBarcode = new HashMap<>(cachedProducts.size() << 1);
        // Mapeo por clave alterna (respaldo)
        Map<String, Producto> mapByAlterno = new HashMap<>(cachedProducts.size() << 1);
        
        for (Producto p : cachedProducts) {
            if (p == null) continue;
            
            // Indexar por barcode
            if (p.getBarcode() != null && !p.getBarcode().trim().isEmpty()) {
                String barcode = p.getBarcode().trim();
                // An exact barcode uses put, so it overrides another product's stripped barcode or
                // alternate code. Among products sharing a barcode the last one wins.
                mapByBarcode.put(barcode, p);
                
                // Indexar también por versión sin ceros a la izquierda
                String barcodeSinCeros = AppUtils.stripLeading(barcode, '0');
                if (!barcodeSinCeros.isEmpty()) {
                    mapByBarcode.putIfAbsent(barcodeSinCeros, p);
                }
            }
            
            // Indexar por clave alterna
            if (p.getAlternateKey() != null && !p.getAlternateKey().trim().isEmpty()) {
                // Alternate keys are matched in uppercase. With duplicates the first product keeps
                // the entry.
                String alterno = p.getAlternateKey().trim().toUpperCase(Locale.ROOT);
                mapByAlterno.putIfAbsent(alterno, p);
            }
            
            // También indexar por todos los códigos alternos
            if (p.getCodes() != null) {
                for (ProductoCodigo pc : p.getCodes()) {
                    if (pc != null && pc.getCode() != null && !pc.getCode().trim().isEmpty()) {
                        // Extra codes share the barcode map, so a catalog numeric code stored as
                        // an extra code is found by the lookup on codigoBuscado.
                        mapByBarcode.putIfAbsent(pc.getCode().trim(), p);
                    }
                }
            }
        }
        
        // Lista para almacenar cambios en el historial de precios
        List<PriceHistory> changes = new ArrayList<>();
        // The AppSetting.CAJA value is written into every price-history entry created below.
        int caja = AppSetting.CAJA.getInt(); 
        String fechaActual = AppUtils.currentDate();
        // --- FIN INDEXACIÓN ---

        int actualizados = 0;
        PriceSummary lastSummary = null;

        // If the transaction cannot start, the user is notified and the loop still runs, without
        // commit or rollback calls on the manager.
        DatabaseConnectionManager manager = DatabaseConnectionManager.getInstance();
        boolean routed = true;
        try {
            manager.beginTransaction();
        } catch (Exception txEx) {
            routed = false;
            String errorMsg = "No se pudo iniciar transacción: " + txEx.getMessage();
            AppUtils.notifyError();
        }

        try {
            for (Object[] fila : catalogRows) {
                // Indices up to 12 are read below without length checks, so shorter rows are
                // skipped.
                if (fila == null || fila.length < 13) continue;
                String codigo = fila[0] != null ? fila[0].toString().trim() : "";
                String clave = fila[1] != null ? fila[1].toString().trim() : "";
                int codigoNumero = AppUtils.parseInt(codigo);
                // Rows need a positive numeric code and a non-empty key, the same minimum that
                // esProductoTruperGenuino checks again.
                if (codigoNumero <= 0 || clave.isEmpty()) continue;

                // Datos de la fila del catálogo
                String unidadOriginal = fila[6] != null ? fila[6].toString().trim() : "";
                String unidad = normalizeUnit(unidadOriginal);
                int caja_compra = fila[3] instanceof Number ? ((Number)fila[3]).intValue() : AppUtils.parseInt(fila[3] != null ? fila[3].toString().trim() : "1");
                String barcode = fila[7] != null ? fila[7].toString().trim() : "";

                // Mapeo de precios
                float precio = fila[5] instanceof Number ? ((Number)fila[5]).floatValue() : AppUtils.parseFloat(fila[5] != null ? fila[5].toString().trim() : "0");
                float precioVenta = fila[12] instanceof Number ? ((Number)fila[12]).floatValue() : 
                                    AppUtils.parseFloat(fila[12] != null ? fila[12].toString().trim() : "0");
                // The catalog sale price at column 12 wins when positive; otherwise column 5
                // becomes the base retail price.
                float precioBase = precioVenta > 0 ? precioVenta : precio;
                                    
                float precioMedioMayoreo = fila.length > 18 && fila[18] != null ?
                        (fila[18] instanceof Number ? ((Number)fila[18]).floatValue() : AppUtils.parseFloat(fila[18].toString().trim())) : 0.0f;
                float precioMayoreo = fila[10] instanceof Number ? ((Number)fila[10]).floatValue() : 
                        AppUtils.parseFloat(fila[10] != null ? fila[10].toString().trim() : "0");
                float precioDistribuidor = fila[11] instanceof Number ? ((Number)fila[11]).floatValue() : 
                        AppUtils.parseFloat(fila[11] != null ? fila[11].toString().trim() : "0");

                // Marca y clasificación del catálogo
                String marcaNuevaStr = fila.length > 16 && fila[16] != null ? fila[16].toString().replace("'", "").trim().toUpperCase(Locale.ROOT) : "";
                String clasifNuevaStr = fila.length > 22 && fila[22] != null
                        ? fila[22].toString().replace("'", "").trim().toUpperCase(Locale.ROOT) : "";
                if (clasifNuevaStr.isEmpty() && fila.length > 21 && fila[21] != null) {
                    clasifNuevaStr = fila[21].toString().replace("'", "").trim().toUpperCase(Locale.ROOT);
                }

                String codigoBuscado = String.valueOf(codigoNumero);
                Producto productoEncontrado = null;
                
                // --- BÚSQUEDA DEL PRODUCTO ---
                if (!barcode.isEmpty()) productoEncontrado = mapByBarcode.get(barcode);
                if (productoEncontrado == null && !barcode.isEmpty()) productoEncontrado = mapByBarcode.get(AppUtils.stripLeading(barcode, '0'));
                if (productoEncontrado == null) productoEncontrado = mapByAlterno.get(clave.toUpperCase(Locale.ROOT));
                if (productoEncontrado == null) productoEncontrado = mapByBarcode.get(codigoBuscado);

                // The matched product is changed only if it really looks like this Truper item, so
                // a barcode or key collision with another brand is ignored.
                if (productoEncontrado != null && esProductoTruperGenuino(productoEncontrado, codigoBuscado, barcode, clave)) {
                    ArrayList<ProductoPresentacion> currentPresentations = productoEncontrado.getPresentations();
                    // When the cache holds no presentations, they are loaded from the database so
                    // comparisons and history see the real current prices.
                    if (currentPresentations == null || currentPresentations.isEmpty()) {
                        currentPresentations = new ProductoPresentacion().cargarPresentaciones(productoEncontrado);
                    }
                    
                    // Built before any change, so the summary passed to PriceSummary lists the
                    // prices the product had before this update.
                    StringBuilder nuevosPreciosSb = new StringBuilder();
                    if (currentPresentations != null) {
                        for (ProductoPresentacion p : currentPresentations) {
                            if (p != null) {
                                if (nuevosPreciosSb.length() > 0) nuevosPreciosSb.append("\n");
                                nuevosPreciosSb.append("  • ").append(p.getName()).append(": ").append(AppUtils.formatMoney(p.getPrice()));
                            }
                        }
                    }

                    boolean modified = false;

                    // With the brand flag on, the brand is replaced unless it already equals the
                    // catalog brand ignoring case. Placeholder or empty brands are therefore
                    // replaced too.
                    if (tipoTienda.charAt(AppUtils.FLAG_BRAND) == '1' && !marcaNuevaStr.isEmpty()) {
                        if (productoEncontrado.getBrand() == null || 
                            productoEncontrado.getBrand().getDescripcion().equalsIgnoreCase(AppStrings.NO_BRAND_LABEL) || 
                            productoEncontrado.getBrand().getDescripcion().equals("NO ESPECIFICADO") || 
                            productoEncontrado.getBrand().getDescripcion().isEmpty() ||
                            !productoEncontrado.getBrand().getDescripcion().equalsIgnoreCase(marcaNuevaStr)) {
                            productoEncontrado.setBrand(BrandCache.getByName(marcaNuevaStr));
                            modified = true;
                        }
                    }
                    // Same rule for classification, resolved through ClassificationCache by the
                    // catalog name.
                    if (tipoTienda.charAt(AppUtils.FLAG_CLASSIFICATION) == '1' && !clasifNuevaStr.isEmpty()) {
                        if (productoEncontrado.getClassification() == null || 
                            productoEncontrado.getClassification().getDescripcion().equals(AppStrings.NO_CLASSIFICATION_LABEL) || 
                            productoEncontrado.getClassification().getDescripcion().equals("NO ESPECIFICADO") || 
                            productoEncontrado.getClassification().getDescripcion().isEmpty() ||
                            !productoEncontrado.getClassification().getDescripcion().equalsIgnoreCase(clasifNuevaStr)) {
                            productoEncontrado.setClassification(ClassificationCache.getByName(clasifNuevaStr));
                            modified = true;
                        }
                    }
                    // With this flag, the numeric code is prefixed once. For example, code 12345
                    // and "MARTILLO" give "12345 MARTILLO", and a description already starting
                    // with "12345 " is left alone.
                    if (tipoTienda.charAt(AppUtils.FLAG_CODE_PREFIX) == '1') {
                        String prefijo = codigoNumero + " ";
                        String desc = productoEncontrado.getDescription() != null ? productoEncontrado.getDescription().trim() : "";
                        if (!desc.startsWith(prefijo)) {
                            productoEncontrado.setDescription(prefijo + desc);
                            modified = true;
                        }
                    }
                    if (tipoTienda.charAt(AppUtils.FLAG_ALTERNATE_KEY) == '1') {
                        String actual = productoEncontrado.getAlternateKey() != null ? productoEncontrado.getAlternateKey().trim() : "";
                        // The alternate key is overwritten only when it is empty or merely repeats
                        // the numeric code, so a store-defined key survives.
                        if (actual.isEmpty() || actual.equalsIgnoreCase(codigo) || actual.equalsIgnoreCase(codigoBuscado)) {
                            productoEncontrado.setAlternateKey(clave);
                            modified = true;
                        }
                    }

                    // --- Asegurar que el código Truper esté entre los códigos del producto ---
                    boolean codigoGuardado = productoEncontrado.getBarcode() != null && productoEncontrado.getBarcode().trim().equalsIgnoreCase(codigoBuscado);
                    ArrayList<ProductoCodigo> codigos = productoEncontrado.getCodes();
                    
                    if (codigos != null) {
                        for (ProductoCodigo pc : codigos) {
                            if (pc != null && pc.getCode() != null && pc.getCode().trim().equalsIgnoreCase(codigoBuscado)) {
                                codigoGuardado = true;
                                break;
                            }
                        }
                    } else {
                        // A null code list is replaced by a new list attached to the product, so
                        // the code added below is kept.
                        codigos = new ArrayList<>();
                        productoEncontrado.setCodes(codigos);
                    }

                    boolean codigoAgregado = false;
                    if (!codigoGuardado) {
                        // The new code is flagged as new and the product as having modified codes,
                        // so persistence elsewhere knows to insert it.
                        ProductoCodigo pcNuevo = new ProductoCodigo(productoEncontrado.getId(), codigoBuscado, 1, false);
                        pcNuevo.markAsNew();
                        codigos.add(pcNuevo);
                        productoEncontrado.setCodesModified(true);
                        codigoAgregado = true;
                        modified = true; 
                    }

                    if (modified) {
                        productoEncontrado.markModified(); 
                    }

                    float oldCost = productoEncontrado.getCost();
                    boolean costoActualizado = false;
                    
                    // Cost changes only with the cost flag, a positive distributor price other
                    // than 1411, and exactly one purchase price of quantity 1 in a piece unit. Any
                    // other purchase setup leaves cost untouched.
                    if (tipoTienda.charAt(AppUtils.FLAG_COST) == '1') {
                        if (precioDistribuidor > 0 && precioDistribuidor != 1411.0F) {
                            if (productoEncontrado.getPurchasePrices() != null && productoEncontrado.getPurchasePrices().size() == 1) {
                                PrecioCompra pc = productoEncontrado.getPurchasePrices().get(0);
                                if (pc.getQuantity() == 1 && AppUtils.isPieceUnit(pc.getName())) {
                                    boolean cambioPrecio = false;
                                    if (Math.abs(productoEncontrado.getCost() - precioDistribuidor) > 0.0001f) {
                                        productoEncontrado.setLastPurchaseCost(precioDistribuidor);
                                        productoEncontrado.setCost(precioDistribuidor);
                                        cambioPrecio = true;
                                    }
                                    // For caja_compra 12 and distributor 50, the purchase price
                                    // becomes 600 for 12 units, named "CAJA/12" when the unit is a
                                    // piece unit, otherwise e.g. "KG/12".
                                    if (caja_compra > 1) {
                                        String unidadPresentacion = AppUtils.isPieceUnit(unidad) ? "CAJA" : unidad;
                                        float totalCaja = caja_compra * precioDistribuidor;
                                        if (Math.abs(pc.getPrice() - totalCaja) > 0.0001f || pc.getQuantity() != caja_compra) {
                                            pc.setPrice(totalCaja);
                                            pc.setQuantity((float) caja_compra);
                                            pc.setName(unidadPresentacion + "/" + caja_compra);
                                            cambioPrecio = true;
                                        }
                                    } else {
                                        // With caja_compra of 1 or less, the single purchase price
                                        // simply tracks the distributor price.
                                        if (Math.abs(pc.getPrice() - precioDistribuidor) > 0.0001f) {
                                            pc.setPrice(precioDistribuidor);
                                            pc.markModified();
                                            cambioPrecio = true;
                                        }
                                    }
                                    costoActualizado = cambioPrecio;
                                }
                            }
                            
                            // History is written only when the product cost itself moved. A change
                            // limited to the purchase-price entry adds no history record.
                            if (costoActualizado) {
                                if (Math.abs(oldCost - productoEncontrado.getCost()) > 0.0001f) {
                                    changes.add(new PriceHistory(
                                        productoEncontrado.getId(), 
                                        caja, 
                                        1, 
                                        "COMPRA", 
                                        "COSTO BASE", 
                                        oldCost, 
                                        productoEncontrado.getCost(), 
                                        0.0f,
                                        0.0f,
                                        "ACTUALIZACIÓN MASIVA",
                                        "Actualización Catálogo Truper",
                                        fechaActual
                                    ));
                                }
                            }
                        }
                    }

                    // --- PRESENTACIONES ---
                    ArrayList<ProductoPresentacion> nuevasPresentaciones = construirPresentaciones(
                            tipoTienda, precioDistribuidor, precioMayoreo, precioMedioMayoreo, precioBase,
                            unidadOriginal, currentPresentations, productoEncontrado);
                    // The comparison is by position on name, price and quantity. A reordered list
                    // counts as changed, while margin differences alone do not.
                    boolean presentacionActualizada = presentacionesCambiaron(nuevasPresentaciones, currentPresentations);

                    // A new tier with no equivalent is logged with old price 0. Existing tiers are
                    // logged only when price or margin moved by more than 0.0001.
                    if (presentacionActualizada && !nuevasPresentaciones.isEmpty()) {
                        for (ProductoPresentacion nueva : nuevasPresentaciones) {
                            ProductoPresentacion anterior = buscarPresentacionEquivalente(currentPresentations, nueva);
                            if (anterior == null) {
                                changes.add(new PriceHistory(productoEncontrado.getId(), caja, 1, "VENTA", nueva.getName(),
                                        0.0f, nueva.getPrice(), 0.0f, nueva.getMargin(), "ACTUALIZACIÓN MASIVA",
                                        "Actualización Catálogo Truper", fechaActual));
                                continue;
                            }
                            if (Math.abs(anterior.getPrice() - nueva.getPrice()) > 0.0001f
                                    || Math.abs(anterior.getMargin() - nueva.getMargin()) > 0.0001f) {
                                changes.add(new PriceHistory(productoEncontrado.getId(), caja, 1, "VENTA", nueva.getName(),
                                        anterior.getPrice(), nueva.getPrice(), anterior.getMargin(), nueva.getMargin(),
                                        "ACTUALIZACIÓN MASIVA", "Actualización Catálogo Truper", fechaActual));
                            }
                        }
                        // The product's stored presentation rows are deleted by id_producto and
                        // the new list is marked new, so it replaces them rather than merging.
                        new ProductoPresentacion().deleteBy("id_producto", String.valueOf(productoEncontrado.getId()));
                        for (ProductoPresentacion nueva : nuevasPresentaciones) {
                            nueva.markAsNew();
                        }
                        productoEncontrado.setPresentations(nuevasPresentaciones);
                    }
                    // --- FIN PRESENTACIONES ---

                    if (modified || codigoAgregado || costoActualizado || presentacionActualizada) {
                        ProductCache.replaceProduct(cachedProducts, productoEncontrado);
                        app.cache.ProductCache.addAsync(productoEncontrado);
                        if (lastSummary == null) {
                            lastSummary = new PriceSummary(productoEncontrado.getId(), productoEncontrado.getDescription(), nuevosPreciosSb.toString(), precioBase, precioMedioMayoreo, precioMayoreo, precioDistribuidor, unidad);
                        }
                        actualizados++;
                    }
                }
            }
            // History is saved inside the same transaction, so a rollback also discards it.
            if (!changes.isEmpty()) {
                new PriceHistory();
                PriceHistory.saveBatch(changes);
            }
            if (routed) {
                manager.commitTransaction();
            }
        } catch (Exception ex) {
            if (routed) {
                // A failed rollback is ignored so that the original exception is what the caller
                // receives.
                try { manager.rollbackTransaction(); } catch (Exception rbEx) {}
            }
            throw ex;
        }

        // The count covers products changed in memory and in the caches.
        return new ImportResult(actualizados, lastSummary);
    }

    /** Verifica que el producto encontrado corresponda realmente al artículo Truper del catálogo. */
    private static boolean esProductoTruperGenuino(Producto producto, String codigo, String barcode, String clave) {
        // Returns false for a missing product, a non-positive code or an empty catalog key before
        // any brand logic runs.
        if (producto == null) return false;
        int codigoNumero = AppUtils.parseInt(codigo);
        String claveCatalogo = clave != null ? clave.trim() : "";
        if (codigoNumero <= 0 || claveCatalogo.isEmpty()) return false;

        String marca = producto.getBrand() != null && producto.getBrand().getDescripcion() != null
                ? producto.getBrand().getDescripcion().trim() : "";
        // A brand that is neither generic nor in the Truper family rejects the match outright,
        // whatever codes agree.
        boolean marcaGenerica = esMarcaGenerica(marca);
        boolean marcaTruper = !marcaGenerica && esMarcaTruper(marca);
        if (!marcaGenerica && !marcaTruper) return false;

        String codigoTexto = String.valueOf(codigoNumero);
        String barcodeProducto = producto.getBarcode() != null ? producto.getBarcode().trim() : "";
        String barcodeCatalogo = barcode != null ? barcode.trim() : "";
        String barcodeProductoSinCeros = AppUtils.stripLeading(barcodeProducto, '0');
        String barcodeCatalogoSinCeros = AppUtils.stripLeading(barcodeCatalogo, '0');
        // Barcodes match exactly or after stripping leading zeros. For example, product "07501234"
        // equals catalog "7501234".
        boolean mismoBarcode = !barcodeProducto.isEmpty() && !barcodeCatalogo.isEmpty()
                && (barcodeProducto.equalsIgnoreCase(barcodeCatalogo)
                || !barcodeProductoSinCeros.isEmpty() && barcodeProductoSinCeros.equalsIgnoreCase(barcodeCatalogoSinCeros));
        String claveProducto = producto.getAlternateKey() != null ? producto.getAlternateKey().trim() : "";
        boolean mismaClave = !claveProducto.isEmpty() && claveProducto.equalsIgnoreCase(claveCatalogo);
        String descripcion = producto.getDescription() != null ? producto.getDescription().trim() : "";
        // Codes shorter than four digits do not count as a description prefix, so "123 TORNILLO"
        // proves nothing for code 123.
        boolean descripcionConCodigo = codigoTexto.length() >= 4 && descripcion.startsWith(codigoTexto + " ");
        boolean codigoRegistrado = !barcodeProducto.isEmpty() && barcodeProducto.equalsIgnoreCase(codigoTexto);
        boolean claveEnCodigos = false;
        if (producto.getCodes() != null) {
            for (ProductoCodigo pc : producto.getCodes()) {
                if (pc != null && pc.getCode() != null) {
                    String codigoAlterno = pc.getCode().trim();
                    if (codigoAlterno.equalsIgnoreCase(codigoTexto)) {
                        codigoRegistrado = true;
                    }
                    // Only a non-numeric catalog key found among the extra codes counts, since a
                    // purely numeric key could collide with other codes.
                    if (!claveCatalogo.matches("\\d+") && codigoAlterno.equalsIgnoreCase(claveCatalogo)) {
                        claveEnCodigos = true;
                    }
                }
            }
        }
        if (marcaTruper) {
            // Truper-family brands need any single agreement: barcode, key, registered code, key
            // among codes, or description prefix.
            return mismoBarcode || mismaClave || codigoRegistrado || claveEnCodigos || descripcionConCodigo;
        }
        // Marca genérica: se exigen coincidencias más fuertes
        boolean barcodeConfiable = mismoBarcode && barcodeCatalogoSinCeros.length() >= 8;
        // Generic brands need stronger proof: a barcode with at least 8 digits after stripping
        // zeros, a matching non-numeric key, the key among codes, or the description prefix.
        boolean claveConfiable = mismaClave && !claveCatalogo.matches("\\d+") || claveEnCodigos;
        return barcodeConfiable || claveConfiable || descripcionConCodigo;
    }

    /**
     * Null, empty and the listed placeholder names count as generic, compared after trimming and
     * uppercasing.
     */
    private static boolean esMarcaGenerica(String marca) {
        if (marca == null) return true;
        String valor = marca.trim().toUpperCase(Locale.ROOT);
        return valor.isEmpty() || valor.equalsIgnoreCase(AppStrings.NO_BRAND_LABEL) || valor.equals("SIN MARCA")
                || valor.equals("NO ESPECIFICADO") || valor.equals("GENERAL") || valor.equals("GENERICO")
                || valor.equals("GENÉRICO") || valor.equals("S/M");
    }

    /**
     * Substring match on Truper-family names, except "EXPERT", which must match exactly, so e.g.
     * "PRETUL PRO" qualifies.
     */
    private static boolean esMarcaTruper(String marca) {
        if (marca == null || marca.trim().isEmpty()) return false;
        String valor = marca.trim().toUpperCase(Locale.ROOT);
        return valor.contains("TRUPER") || valor.contains("PRETUL") || valor.contains("FOSET")
                || valor.contains("VOLTECK") || valor.contains("KLINTEK") || valor.contains("FIERO")
                || valor.contains("HERMEX") || valor.equals("EXPERT") || valor.contains("TRUPER EXPERT")
                || valor.contains("ULTRACRAFT");
    }

    /** Arma la nueva lista de presentaciones a partir de los precios del catálogo y las presentaciones actuales. */
    private static ArrayList<ProductoPresentacion> construirPresentaciones(String tipoTienda, float precioDistribuidor,
            float precioMayoreo, float precioMedioMayoreo, float precioBase, String unidadOriginal,
            List<ProductoPresentacion> presentacionesActuales, Producto producto) {
        // Flags are normalized again so a raw configuration string can also be passed.
        String flags = AppUtils.normalizeFlags(tipoTienda);
        String unidad = normalizeUnit(unidadOriginal);
        int idProducto = producto != null ? producto.getId() : -1;
        float costo = producto != null ? producto.getCost() : 0.0f;
        // Weight-sold KG products use quantity 1000 for each tier; everything else uses 1.
        float factor = "KG".equalsIgnoreCase(unidad) && producto != null && producto.isSoldByWeight() ? 1000f : 1f;

        // With the keep-base flag, the existing base presentation keeps its price, and its margin
        // is recomputed against the current cost.
        boolean conservarBase = flags.charAt(AppUtils.FLAG_KEEP_BASE_PRICE) == '1';
        ProductoPresentacion base = conservarBase ? buscarPresentacionBase(presentacionesActuales, unidad, factor) : null;

        ArrayList<ProductoPresentacion> nuevas = new ArrayList<>();
        int numero = 0;
        // The base or retail entry takes number 1, and numero tracks it so the following tiers
        // continue at 2. For example, retail 100 and wholesale 90 give [1 PIEZA 100, 2 PIEZA
        // MAYOREO 90].
        if (conservarBase && base != null) {
            float margen = base.getMargin();
            if (costo > 0f && base.getPrice() > 0f) {
                margen = calculateMargin(base.getPrice(), factor, costo);
            }
            numero++;
            nuevas.add(new ProductoPresentacion(idProducto, 1, unidad, base.getPrice(), factor, base.isDefault(), base.isLocked(), margen));
        } else if (flags.charAt(AppUtils.FLAG_RETAIL) == '1' && precioBase > 0f && precioBase != 1411.0F) {
            float margen = calculateMargin(precioBase, factor, costo);
            numero++;
            nuevas.add(new ProductoPresentacion(idProducto, 1, unidad, precioBase, factor, false, false, margen));
        }
        // Each tier needs its flag, a positive price and a value other than 1411; names are the
        // unit plus the tier suffix.
        if (flags.charAt(AppUtils.FLAG_MEDIUM_WHOLESALE) == '1' && precioMedioMayoreo > 0f && precioMedioMayoreo != 1411.0F) {
            float margen = calculateMargin(precioMedioMayoreo, factor, costo);
            numero++;
            nuevas.add(new ProductoPresentacion(idProducto, numero, unidad + " MEDIO MAYOREO", precioMedioMayoreo, factor, false, false, margen));
        }
        if (flags.charAt(AppUtils.FLAG_WHOLESALE) == '1' && precioMayoreo > 0f && precioMayoreo != 1411.0F) {
            float margen = calculateMargin(precioMayoreo, factor, costo);
            numero++;
            nuevas.add(new ProductoPresentacion(idProducto, numero, unidad + " MAYOREO", precioMayoreo, factor, false, false, margen));
        }
        if (flags.charAt(AppUtils.FLAG_DISTRIBUTOR) == '1' && precioDistribuidor > 0f && precioDistribuidor != 1411.0F) {
            float margen = calculateMargin(precioDistribuidor, factor, costo);
            numero++;
            nuevas.add(new ProductoPresentacion(idProducto, numero, unidad + " DISTRIBUIDOR", precioDistribuidor, factor, false, false, margen));
        }

        // Conservar presentaciones propias que no sean niveles de precio estándar
        if (presentacionesActuales != null) {
            // Store-defined presentations such as "CAJA" with quantity 12 are appended after the
            // tiers, unless one with the same unit and quantity was just built.
            for (ProductoPresentacion actual : presentacionesActuales) {
                if (actual != null && actual.getName() != null
                        && !esPresentacionEstandar(actual.getName(), actual.getQuantity(), unidad, factor)) {
                    boolean yaExiste = false;
                    for (ProductoPresentacion nueva : nuevas) {
                        if (AppUtils.isSameUnit(nueva.getName(), actual.getName())
                                && Math.abs(nueva.getQuantity() - actual.getQuantity()) < 0.0001f) {
                            yaExiste = true;
                            break;
                        }
                    }
                    if (!yaExiste) {
                        float margen = actual.getMargin();
                        // The margin is recomputed only when cost, price and quantity are all
                        // positive; otherwise the stored margin is kept.
                        if (costo > 0f && actual.getPrice() > 0f && actual.getQuantity() > 0f) {
                            margen = calculateMargin(actual.getPrice(), actual.getQuantity(), costo);
                        }
                        numero++;
                        nuevas.add(new ProductoPresentacion(idProducto, numero, actual.getName().trim(),
                                actual.getPrice(), actual.getQuantity(), actual.isDefault(), actual.isLocked(), margen));
                    }
                }
            }
        }

        // If nothing was built, the first current presentation is copied (renamed "PIEZA" for
        // piece units), else the catalog base price is used, so the list is non-empty whenever
        // either exists.
        if (nuevas.isEmpty()) {
            if (presentacionesActuales != null && !presentacionesActuales.isEmpty() && presentacionesActuales.get(0) != null) {
                ProductoPresentacion primera = presentacionesActuales.get(0);
                String nombre = AppUtils.isPieceUnit(primera.getName()) ? "PIEZA" : primera.getName().trim();
                float margen = primera.getMargin();
                if (costo > 0f && primera.getPrice() > 0f && primera.getQuantity() > 0f) {
                    margen = calculateMargin(primera.getPrice(), primera.getQuantity(), costo);
                }
                nuevas.add(new ProductoPresentacion(idProducto, 1, nombre, primera.getPrice(), primera.getQuantity(),
                        primera.isDefault(), primera.isLocked(), margen));
            } else if (precioBase > 0f && precioBase != 1411.0F) {
                float margen = calculateMargin(precioBase, factor, costo);
                nuevas.add(new ProductoPresentacion(idProducto, 1, unidad, precioBase, factor, false, false, margen));
            }
        }
        return nuevas;
    }

    /** Busca la presentación base actual (misma unidad y factor, o pieza con cantidad 1). */
    private static ProductoPresentacion buscarPresentacionBase(List<ProductoPresentacion> presentaciones, String unidad, float factor) {
        // Returns the first element in list order that matches either test. A "PIEZA" entry of
        // quantity 1 listed before a KG entry of quantity 1000 therefore wins.
        if (presentaciones != null) {
            for (ProductoPresentacion p : presentaciones) {
                if (p != null && p.getName() != null) {
                    String nombre = p.getName().trim();
                    if ((nombre.equalsIgnoreCase(unidad) || AppUtils.isSameUnit(nombre, unidad))
                            && Math.abs(p.getQuantity() - factor) < 0.0001f) {
                        return p;
                    }
                    if (AppUtils.isPieceUnit(nombre) && Math.abs(p.getQuantity() - 1f) < 0.0001f) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /** Indica si la presentación es uno de los niveles de precio que genera el catálogo. */
    private static boolean esPresentacionEstandar(String nombre, float cantidad, String unidad, float factor) {
        // The quantity must equal the factor or 1. For example, a "CAJA" entry of quantity 12 is
        // never standard and survives construirPresentaciones.
        if (!(Math.abs(cantidad - factor) < 0.0001f) && !(Math.abs(cantidad - 1f) < 0.0001f)) {
            return false;
        }
        String valor = nombre == null ? "" : nombre.trim().toUpperCase(Locale.ROOT);
        // Empty names, piece units and the bare unit count as standard, as do names ending in a
        // tier suffix, e.g. "KG MAYOREO".
        if (valor.isEmpty() || AppUtils.isPieceUnit(valor) || valor.equalsIgnoreCase(unidad)) {
            return true;
        }
        return valor.equals("MEDIO MAYOREO") || valor.endsWith(" MEDIO MAYOREO") || valor.equals("MAYOREO")
                || valor.endsWith(" MAYOREO") || valor.equals("DISTRIBUIDOR") || valor.endsWith(" DISTRIBUIDOR");
    }

    /**
     * Requires a non-null new list; a null current list, a size difference or a positional
     * mismatch in name, price or quantity means changed.
     */
    private static boolean presentacionesCambiaron(List<ProductoPresentacion> nuevas, List<ProductoPresentacion> actuales) {
        if (actuales == null || actuales.size() != nuevas.size()) {
            return true;
        }
        for (int i = 0; i < nuevas.size(); i++) {
            ProductoPresentacion nueva = nuevas.get(i);
            ProductoPresentacion actual = actuales.get(i);
            if (actual == null || !Objects.equals(nueva.getName(), actual.getName())
                    || Math.abs(nueva.getPrice() - actual.getPrice()) > 0.0001f
                    || Math.abs(nueva.getQuantity() - actual.getQuantity()) > 0.0001f) {
                return true;
            }
        }
        return false;
    }

    /** Busca entre las presentaciones actuales la que corresponde al mismo nivel de precio. */
    private static ProductoPresentacion buscarPresentacionEquivalente(List<ProductoPresentacion> actuales, ProductoPresentacion nueva) {
        // Returns null for missing input, which applyCatalogPrices records as a brand-new tier.
        if (actuales == null || nueva == null || nueva.getName() == null) {
            return null;
        }
        String nombreNuevo = nueva.getName().trim().toUpperCase(Locale.ROOT);
        for (ProductoPresentacion actual : actuales) {
            if (actual != null && actual.getName() != null) {
                String nombreActual = actual.getName().trim().toUpperCase(Locale.ROOT);
                // An exact uppercase name match is returned at once; the looser rules below apply
                // only to entries with the same quantity.
                if (nombreNuevo.equals(nombreActual)) {
                    return actual;
                }
                if (Math.abs(actual.getQuantity() - nueva.getQuantity()) < 0.0001f) {
                    if (AppUtils.isSameUnit(nombreNuevo, nombreActual)) {
                        return actual;
                    }
                    if (nombreNuevo.endsWith(" MEDIO MAYOREO") && nombreActual.endsWith(" MEDIO MAYOREO")) {
                        return actual;
                    }
                    // The MEDIO MAYOREO exclusions are needed because " MEDIO MAYOREO" also ends
                    // with " MAYOREO".
                    if (nombreNuevo.endsWith(" MAYOREO") && !nombreNuevo.endsWith(" MEDIO MAYOREO")
                            && nombreActual.endsWith(" MAYOREO") && !nombreActual.endsWith(" MEDIO MAYOREO")) {
                        return actual;
                    }
                    if (nombreNuevo.endsWith(" DISTRIBUIDOR") && nombreActual.endsWith(" DISTRIBUIDOR")) {
                        return actual;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A missing icon leaves imageIcon null, which is passed on as is.
     */
    private static void showUpdatedMessage(int count, String sourceLabel) {
        Image imageIcon = null;
        ImageIcon icon = AppUtils.loadIcon("excel_50x50.png");
        if (icon != null) {
            imageIcon = icon.getImage();
        }
        // sourceLabel is inserted into the message text in parentheses after the count.
        AppUtils.showNotification("PRECIOS ACTUALIZADOS", "Se actualizaron "+count+" productos con éxito al catálogo ("+sourceLabel+").",5, imageIcon);
    }

    public static final class PriceSummary {
        private int productId;
        private String name;
        private String description;
        private String priceText;

        /**
         * As called from applyCatalogPrices, name receives the product description and description
         * receives the pre-update price list.
         */
        PriceSummary(int productId, String name, String description,
                float realPrice, float priceMayoreoMedio, float priceMayoreo,
                float priceDistributor, String unit) {
            this.productId = productId;
            this.name = name != null ? name : "";
            this.description = description != null ? description : "";
            // One line per positive tier price other than 1411, prefixed by the unit; the last
            // line carries no trailing newline.
            StringBuilder prices = new StringBuilder();
            if (realPrice > 0f && realPrice != 1411.0F) {
                prices.append("  • ").append(unit).append(": ").append(AppUtils.formatMoney(realPrice)).append("\n");
            }
            if (priceMayoreoMedio > 0f && priceMayoreoMedio != 1411.0F) {
                prices.append("  • ").append(unit).append(" MEDIO MAYOREO: ").append(AppUtils.formatMoney(priceMayoreoMedio)).append("\n");
            }
            if (priceMayoreo > 0f && priceMayoreo != 1411.0F) {
                prices.append("  • ").append(unit).append(" MAYOREO: ").append(AppUtils.formatMoney(priceMayoreo)).append("\n");
            }
            if (priceDistributor > 0f && priceDistributor != 1411.0F) {
                prices.append("  • ").append(unit).append(" DISTRIBUIDOR: ").append(AppUtils.formatMoney(priceDistributor));
            }
            this.priceText = prices.toString();
        }
    }

    // ── Búsqueda y conversión de productos del catálogo Truper ────────────

    /**
     * Find product by exact barcode/EAN-13.
     */
    private Producto findByEan(String barcode, boolean esPrefijoBusqueda) {
        // Blank input returns null without a query.
        if (barcode == null || barcode.trim().isEmpty()) return null;

        try {
            String barcodeProcesado = barcode.trim();
            String barcodeSinCeros = AppUtils.stripLeading(barcodeProcesado, '0');
            // An all-zero code strips to empty, so the raw text is used twice instead.
            if (barcodeSinCeros.isEmpty()) barcodeSinCeros = barcodeProcesado;

            // Returns 25 columns in the layout rowToProduct expects. Column 12 repeats precio, 17
            // and 18 both carry precio_medio_mayoreo, 21 and 22 both carry the category, and null
            // or PZA-like units become "PIEZA".
            String sql = """
                    SELECT CAST(p.codigo_interno AS INTEGER) AS codigo, COALESCE(p.clave_alterna, '') AS clave_alterna,
                           p.nombre AS descripcion, p.barcode AS ean,
                           p.caja, p.master, p.precio, CASE WHEN u.nombre IS NULL OR UPPER(TRIM(u.nombre)) IN ('PZA', 'PZA.', 'PIEZAS') THEN 'PIEZA' ELSE u.nombre END AS unidad, p.costo AS precio_minimo_venta,
                           0.0 AS alta_rotacion, p.precio_mayoreo, p.precio_distribuidor,
                           p.precio, 0.0, 0.0, 0.0,
                           COALESCE(m.nombre,'') AS marca,
                           p.precio_medio_mayoreo, p.precio_medio_mayoreo, COALESCE(p.codigo_sat,''), COALESCE(s.descripcion,''),
                           COALESCE(c.nombre,''), COALESCE(c.nombre,''), p.peso, p.volumen_cm3
                    FROM productos p
                    LEFT JOIN marca m ON p.id_marca = m.id
                    LEFT JOIN categoria c ON p.id_categoria = c.id
                    LEFT JOIN unidad u ON p.id_unidad = u.id
                    LEFT JOIN sat s ON p.codigo_sat = s.codigo
                    WHERE p.is_ferreteria = 1 AND (p.barcode = ? OR p.barcode = ?) LIMIT 1
                    """;
            // Matches either the raw or the zero-stripped barcode; with LIMIT 1 only one row is
            // converted if both exist.
            ArrayList<String[]> resultados = query(sql, new Object[]{barcodeProcesado, barcodeSinCeros});
            if (!resultados.isEmpty()) {
                return rowToProduct(resultados.get(0), esPrefijoBusqueda);
            }
        } catch (Exception e) {
            // SQL or conversion errors are logged and turn into a null result.
            logger.error("Error al consultar producto por EAN: {}", e.getMessage(), e);
        }
        return null;
    }

    public final Producto findProductByKey(String key, boolean esPrefijoBusqueda) {
        if (key == null || key.trim().isEmpty()) return null;

        String query = key.trim();
        // In exact mode the key must look like a barcode: more than six digits that validate as a
        // GTIN raw, stripped, or with a leading zero, or a 7-digit short code.
        if (!esPrefijoBusqueda) {
            String stripped = AppUtils.stripLeading(query, '0');
            boolean isEan = query.length() > 6 && query.matches("\\d+") && 
                            (GtinValidator.isValidCode(query) || !stripped.isEmpty() && GtinValidator.isValidCode(stripped) || 
                             GtinValidator.isValidCode("0" + query) || (query.length() == 7 && AppUtils.isValidShortCode(query)));
            if (!isEan) return null;
        }

        Producto product = findByEan(query, esPrefijoBusqueda);

        // Si no hay coincidencia, buscar con el código extraído
        if (product == null && GtinValidator.isValidItf14(query)) {
            String extractedGtin = GtinValidator.extractItf14Code(query);
            if (extractedGtin != null && !extractedGtin.isEmpty()) {
                product = findByEan(extractedGtin, esPrefijoBusqueda);
            }
        }

        if (product == null) return null;
        
        // Prefix mode returns a filtered copy; exact mode returns the product itself with its
        // price levels renumbered.
        if (esPrefijoBusqueda) {
            return filterByStoreSettings(product);
        } else {
            renumberPriceLevels(product);
            return product;
        }
    }

    /** Find a Truper-sourced product by its numeric code. */
    private Producto findByCode(String code) {
        if (code == null || code.trim().isEmpty()) return null;
        try {
            // codigo_interno is compared as text. importCatalogRows stores it without leading
            // zeros, which is why searchProduct retries a zero-stripped code.
            String sql = """
                    SELECT CAST(p.codigo_interno AS INTEGER) AS codigo, COALESCE(p.clave_alterna, '') AS clave_alterna,
                           p.nombre AS descripcion, p.barcode AS ean,
                           p.caja, p.master, p.precio, CASE WHEN u.nombre IS NULL OR UPPER(TRIM(u.nombre)) IN ('PZA', 'PZA.', 'PIEZAS') THEN 'PIEZA' ELSE u.nombre END AS unidad, p.costo AS precio_minimo_venta,
                           0.0 AS alta_rotacion, p.precio_mayoreo, p.precio_distribuidor,
                           p.precio, 0.0, 0.0, 0.0,
                           COALESCE(m.nombre,'') AS marca,
                           p.precio_medio_mayoreo, p.precio_medio_mayoreo, COALESCE(p.codigo_sat,''), COALESCE(s.descripcion,''),
                           COALESCE(c.nombre,''), COALESCE(c.nombre,''), p.peso, p.volumen_cm3
                    FROM productos p
                    LEFT JOIN marca m ON p.id_marca = m.id
                    LEFT JOIN categoria c ON p.id_categoria = c.id
                    LEFT JOIN unidad u ON p.id_unidad = u.id
                    LEFT JOIN sat s ON p.codigo_sat = s.codigo
                    WHERE p.is_ferreteria = 1 AND p.codigo_interno = ? LIMIT 1
                    """;
            ArrayList<String[]> resultados = query(sql, new Object[]{code.trim()});
            
            if (!resultados.isEmpty()) {
                return rowToProduct(resultados.get(0), true);
            }
        } catch (Exception e) {
            logger.error("Error al consultar producto por código: {}", e.getMessage(), e);
        }
        return null;
    }

    /** Find a Truper-sourced product by alternate key / modelo. */
    private Producto findByAlternateKey(String alternateKey) {
        if (alternateKey == null || alternateKey.trim().isEmpty()) return null;
        try {
            String clave = alternateKey.trim();
            // importCatalogRows stores keys through SqlLookups.normalize, so the normalized form
            // is what matches imported rows. The raw form is tried as well only when it differs.
            String clavePlana = SqlLookups.normalize(clave);
            
            String sql = """
                    SELECT CAST(p.codigo_interno AS INTEGER) AS codigo, COALESCE(p.clave_alterna, '') AS clave_alterna,
                           p.nombre AS descripcion, p.barcode AS ean,
                           p.caja, p.master, p.precio, CASE WHEN u.nombre IS NULL OR UPPER(TRIM(u.nombre)) IN ('PZA', 'PZA.', 'PIEZAS') THEN 'PIEZA' ELSE u.nombre END AS unidad, p.costo AS precio_minimo_venta,
                           0.0 AS alta_rotacion, p.precio_mayoreo, p.precio_distribuidor,
                           p.precio, 0.0, 0.0, 0.0,
                           COALESCE(m.nombre,'') AS marca,
                           p.precio_medio_mayoreo, p.precio_medio_mayoreo, COALESCE(p.codigo_sat,''), COALESCE(s.descripcion,''),
                           COALESCE(c.nombre,''), COALESCE(c.nombre,''), p.peso, p.volumen_cm3
                    FROM productos p
                    LEFT JOIN marca m ON p.id_marca = m.id
                    LEFT JOIN categoria c ON p.id_categoria = c.id
                    LEFT JOIN unidad u ON p.id_unidad = u.id
                    LEFT JOIN sat s ON p.codigo_sat = s.codigo
                    WHERE p.is_ferreteria = 1 AND %s LIMIT 1
                    """;
            
            ArrayList<String[]> resultados;
            if (clavePlana.equals(clave)) {
                resultados = query(String.format(sql, "p.clave_alterna = ?"), new Object[]{clavePlana});
            } else {
                resultados = query(String.format(sql, "(p.clave_alterna = ? OR p.clave_alterna = ?)"), new Object[]{clavePlana, clave});
            }

            if (!resultados.isEmpty()) {
                return rowToProduct(resultados.get(0), true);
            }
        } catch (Exception e) {
            logger.error("Error al consultar producto por clave alterna: {}", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Carga todas las filas de productos Truper de la base del catálogo.
     */
    public final ArrayList<Object[]> loadTruperRows() {
        // Problems are logged and leave an empty or partial list, never null.
        ArrayList<Object[]> result = new ArrayList<>();
        String sql = """
                SELECT CAST(p.codigo_interno AS INTEGER) AS codigo, COALESCE(p.clave_alterna, '') AS clave_alterna,
                       p.nombre AS descripcion, p.barcode AS ean,
                       p.caja, p.master, p.precio, CASE WHEN u.nombre IS NULL OR UPPER(TRIM(u.nombre)) IN ('PZA', 'PZA.', 'PIEZAS') THEN 'PIEZA' ELSE u.nombre END AS unidad, p.costo AS precio_minimo_venta,
                       0.0 AS alta_rotacion, p.precio_mayoreo, p.precio_distribuidor,
                       p.precio, 0.0, 0.0, 0.0,
                       COALESCE(m.nombre,'') AS marca,
                       p.precio_medio_mayoreo, p.precio_medio_mayoreo, COALESCE(p.codigo_sat,''), COALESCE(s.descripcion,''),
                       COALESCE(c.nombre,''), COALESCE(c.nombre,''), p.peso, p.volumen_cm3
                FROM productos p
                LEFT JOIN marca m ON p.id_marca = m.id
                LEFT JOIN categoria c ON p.id_categoria = c.id
                LEFT JOIN unidad u ON p.id_unidad = u.id
                LEFT JOIN sat s ON p.codigo_sat = s.codigo
                WHERE p.is_ferreteria = 1 AND CAST(p.codigo_interno AS INTEGER) > 0
                  AND p.clave_alterna IS NOT NULL AND TRIM(p.clave_alterna) != ''
                """;

        // The shared connection is preferred and left open. A fallback connection opened by path
        // is closed in finally.
        Connection conn = getConnection();
        boolean isFallback = false;
        if (conn == null) {
            logger.warn("Conexión compartida null, intentando abrir por ruta");
            String dbName = AppUtils.databasePath("a1");
            String url = SqliteConnection.buildUrl(dbName);
            try {
                Class.forName(AppStrings.SQLITE_DRIVER_CLASS);
                conn = DriverManager.getConnection(url);
                isFallback = true;
            } catch (Exception e) {
                logger.error("Error al conectar a data/{}: {}", "a1", e.getMessage(), e);
                return result;
            }
        }

        try {
            // Locking on the connection keeps this read from interleaving with an import that
            // holds the same lock.
            synchronized (conn) {
                try (PreparedStatement ps = conn.prepareStatement(sql);
                     ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int codeInt = rs.getInt(1);
                        String alternateKey = rs.getString(2) != null ? rs.getString(2).trim() : "";
                        
                        // Rows lacking a positive code, an alternate key or a barcode are skipped,
                        // matching the importer's minimum.
                        if (codeInt <= 0 || alternateKey.isEmpty()) continue;
                        String barcode = rs.getString(4);
                        if (barcode == null || barcode.trim().isEmpty()) continue;
                        
                        // Positions mirror the query columns, so row[k] holds column k+1. Numbers
                        // are boxed as Integer or Double so the instanceof Number branches in the
                        // importers apply.
                        Object[] row = new Object[25];
                        row[0] = codeInt;
                        row[1] = alternateKey;
                        // Description, brand and column 22 pass through normalizeText; column 21
                        // is copied as stored.
                        row[2] = rs.getString(3) != null ? normalizeText(rs.getString(3)) : "";
                        row[3] = rs.getInt(5);
                        row[4] = rs.getDouble(6);
                        row[5] = rs.getDouble(7);
                        row[6] = rs.getString(8) != null ? rs.getString(8) : "";
                        row[7] = barcode;
                        row[8] = rs.getDouble(9);
                        row[9] = rs.getDouble(10);
                        row[10] = rs.getDouble(11);
                        row[11] = rs.getDouble(12);
                        row[12] = rs.getDouble(13);
                        row[13] = rs.getDouble(14);
                        row[14] = rs.getDouble(15);
                        row[15] = rs.getDouble(16);
                        row[16] = rs.getString(17) != null ? normalizeText(rs.getString(17)) : "";
                        row[17] = rs.getDouble(18);
                        row[18] = rs.getDouble(19);
                        row[19] = rs.getString(20) != null ? rs.getString(20) : "";
                        row[20] = rs.getString(21) != null ? rs.getString(21) : "";
                        row[21] = rs.getString(22) != null ? rs.getString(22) : "";
                        row[22] = rs.getString(23) != null ? normalizeText(rs.getString(23)) : "";
                        row[23] = rs.getDouble(24);
                        row[24] = rs.getDouble(25);
                        result.add(row);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error listarProductosTruperDesdeDtc: {}", e.getMessage(), e);
        } finally {
            if (isFallback && conn != null) {
                try { conn.close(); } catch (SQLException ignored) {}
            }
        }
        return result;
    }

    /**
     * Blank input yields "" without calling the cipher; other text is decrypted with SpanishCipher
     * and then cleaned by AppUtils.cleanText.
     */
    private static String normalizeText(String val) {
        if (val == null || val.trim().isEmpty()) return "";
        String decrypted = SpanishCipher.decrypt(val.trim());
        return AppUtils.cleanText(decrypted);
    }

    /**
     * Convierte una fila de la consulta del catálogo (25 columnas) a objeto Producto.
     * Devuelve null si la fila no trae código de barras o si ocurre un error.
     */
    private Producto rowToProduct(String[] r, boolean esPrefijoBusqueda) {
        try {
            String strCodigo = r[0] != null ? r[0] : "";                               // codigo
            String strClaveAlterna = r[1] != null ? r[1] : "";                         // clave_alterna
            String strDescripcion = r[2] != null ? normalizeText(r[2]) : "";           // descripcion
            String strEan = r[3] != null ? r[3] : "";                                  // ean
            // A missing or non-positive caja is treated as 1.
            int    intCaja = (r[4] != null && !r[4].isEmpty()) ? Math.max(1, AppUtils.parseInt(r[4])) : 1;  // caja
            if (r[5] != null && !r[5].isEmpty()) AppUtils.parseFloat(r[5]);            // master (no usado)
            float fltPrecio = (r[6] != null && !r[6].isEmpty()) ? AppUtils.parseFloat(r[6]) : 0f; // precio
            String strUnidad = (r[7] != null) ? r[7].toUpperCase() : "";               // unidad
            float fltCosto = (r[8] != null && !r[8].isEmpty()) ? AppUtils.parseFloat(r[8]) : 0f; // precio_minimo_venta (costo)
            if (r[9] != null && !r[9].isEmpty()) AppUtils.parseFloat(r[9]);            // alta_rotacion (no usado)
            float fltPrecioMayoreo = (r[10] != null && !r[10].isEmpty()) ? AppUtils.parseFloat(r[10]) : 0f; // precio_mayoreo
            float fltPrecioDistribuidor = (r[11] != null && !r[11].isEmpty()) ? AppUtils.parseFloat(r[11]) : 0f; // precio_distribuidor
            float fltPrecioVenta = (r[12] != null && !r[12].isEmpty()) ? AppUtils.parseFloat(r[12]) : 0f; // precio
            if (r[13] != null && !r[13].isEmpty()) AppUtils.parseFloat(r[13]);         // no usado
            if (r[14] != null && !r[14].isEmpty()) AppUtils.parseFloat(r[14]);         // no usado
            if (r[15] != null && !r[15].isEmpty()) AppUtils.parseFloat(r[15]);         // no usado
            String strMarca = (r[16] != null) ? normalizeText(r[16]).toUpperCase() : ""; // marca
            if (r[17] != null && !r[17].isEmpty()) AppUtils.parseFloat(r[17]);         // no usado
            float fltPrecioMedioMayoreo = (r[18] != null && !r[18].isEmpty()) ? AppUtils.parseFloat(r[18]) : 0f; // precio_medio_mayoreo
            String strCodigoSat = (r[19] != null) ? r[19] : "";
            String strDescripcionSat = (r[20] != null) ? r[20].toUpperCase() : "";
            if (r[21] != null) {
                String strCategoria = r[21];                                            // categoría (no usada)
            }
            String strClasificacion = (r[22] != null) ? normalizeInches(normalizeText(r[22]).toUpperCase()) : "";
            float fltPeso = (r[23] != null && !r[23].isEmpty()) ? AppUtils.parseFloat(r[23]) : 0f;
            if (r[24] != null && !r[24].isEmpty()) AppUtils.parseFloat(r[24]);         // volumen (no usado)
            
            // A row without a barcode yields null because the product is keyed by it.
            if (strEan == null || strEan.isEmpty()) {
                return null;
            }

            if (strUnidad.isEmpty()) {
                strUnidad = "PIEZA";
            }

            String strDescripcionLimpia = normalizeInches(strDescripcion.toUpperCase());
            
            // En búsquedas con prefijo se antepone el código numérico a la descripción
            if (esPrefijoBusqueda && strCodigo != null && !strCodigo.trim().isEmpty()) {
                // In prefix mode the numeric code leads the description, e.g. "12345 MARTILLO".
                strDescripcionLimpia = strCodigo.trim() + " " + strDescripcionLimpia;
            }
            
            // Every occurrence of the brand is removed and only the ends are trimmed. For example,
            // brand "TRUPER" turns "MARTILLO TRUPER 16 OZ" into "MARTILLO  16 OZ".
            if (!strMarca.isEmpty() && strDescripcionLimpia.contains(strMarca)) {
                strDescripcionLimpia = strDescripcionLimpia.replace(strMarca, "").trim();
            }
            
            // A sale or wholesale price below the distributor price is replaced by the
            // medium-wholesale price. For example, sale 80, distributor 90 and medium 95 give sale
            // 95.
            if(fltPrecioVenta<fltPrecioDistribuidor){fltPrecioVenta=fltPrecioMedioMayoreo;}
            if(fltPrecioMayoreo<fltPrecioDistribuidor){fltPrecioMayoreo=fltPrecioMedioMayoreo;}
            
            // The alternate key and the priority flag are set only in prefix mode.
            String clave = esPrefijoBusqueda ? strClaveAlterna : "";
            boolean esPrioritario = esPrefijoBusqueda && strCodigo != null && !strCodigo.trim().isEmpty();
            
            // Cost basis: the distributor price, else the catalog cost, else 1, skipping
            // non-positive values and 1411.
            float precioBase = 1f;
            if (fltPrecioDistribuidor > 0f && fltPrecioDistribuidor != 1411.0F) {
                precioBase = fltPrecioDistribuidor;
            } else if (fltCosto > 0f && fltCosto != 1411.0F) {
                precioBase = fltCosto;
            }

            // Crear el producto base
            Producto nuevoProducto = new Producto(
                    AppUtils.stripLeading(strEan, '0'),
                    clave,
                    findOrCreateBrand(strMarca),
                    findOrCreateUnit(strClasificacion),
                    AppUtils.cleanDescription(strDescripcionLimpia),
                    0f,
                    precioBase,
                    3f,
                    false,
                    "",
                    false,
                    intCaja == 1 ? 10f : intCaja, 
                    AppUtils.currentDate(),
                    true,
                    true,
                    false,
                    0,
                    false,
                    false,
                    false,
                    false,
                    false,
                    1,
                    "",
                    "",
                    false,
                    esPrioritario,
                    fltPeso,
                    strCodigoSat,
                    "",
                    0f,
                    strDescripcionSat,
                    false,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    false
            );
            
            // Registrar el código numérico como código alterno
            if (esPrioritario) {
                // The code list gets product id -1, since the product has not been saved yet.
                ArrayList<ProductoCodigo> codigos = new ArrayList<>();
                codigos.add(new ProductoCodigo(-1, strCodigo.trim(), 1, false));
                nuevoProducto.setCodes(codigos);
            }
            
            ArrayList<ProductoPresentacion> presentaciones = new ArrayList<>();
            int priceNumber = 1;
            
            // Unidad KG: venta por peso en búsquedas con prefijo o según el giro del negocio
            float factor = 1f;
            // KG items are sold by weight in prefix mode or when the business type qualifies; all
            // tiers then use quantity 1000.
            if (strUnidad.equalsIgnoreCase("KG") && (esPrefijoBusqueda || esGiroPorPeso())) {
                nuevoProducto.setSoldByWeight(true);
                factor = 1000f;
            }
            ArrayList<PrecioCompra> preciosCompra = new ArrayList<>();
            nuevoProducto.setCost(precioBase);
            
            // Precio de compra por caja
            if (esPrefijoBusqueda && intCaja != 1) {
                String unidadCompra = strUnidad;
                float multiplicador = intCaja;
                if (strUnidad.equalsIgnoreCase("KG") && nuevoProducto.isSoldByWeight()) {
                    multiplicador = intCaja * 1000;
                }
                preciosCompra.add(new PrecioCompra(-1, 1, unidadCompra + "/" + intCaja, precioBase * intCaja, multiplicador, 0f, 0f, 0f));
            } else {
                float factorInicial = nuevoProducto.isSoldByWeight() ? 1000f : 1f;
                preciosCompra.add(new PrecioCompra(-1, 1, strUnidad, precioBase, factorInicial, 0f, 0f, 0f));
            }
            
            // priceNumber starts at 1, and the retail tier moves it to 2. Without a retail tier,
            // medium wholesale takes number 1, so numbering stays contiguous.
            if (fltPrecioVenta > 0f && fltPrecioVenta != 1411.0F) {
                float margen = calculateMargin(fltPrecioVenta, factor, nuevoProducto.getCost());
                priceNumber++;
                presentaciones.add(new ProductoPresentacion(
                        -1,
                        1,
                        strUnidad,
                        fltPrecioVenta,
                        factor,
                        false,
                        false,
                        margen
                ));
            }
            
            if (fltPrecioMedioMayoreo > 0f && fltPrecioMedioMayoreo != 1411.0F) {
                float margen = calculateMargin(fltPrecioMedioMayoreo, factor, nuevoProducto.getCost());
                presentaciones.add(new ProductoPresentacion(
                        -1,
                        priceNumber++,
                        strUnidad + " MEDIO MAYOREO",
                        fltPrecioMedioMayoreo,
                        factor,
                        false,
                        false,
                        margen
                ));
            }
            
            if (fltPrecioMayoreo > 0f && fltPrecioMayoreo != 1411.0F) {
                float margen = calculateMargin(fltPrecioMayoreo, factor, nuevoProducto.getCost());
                presentaciones.add(new ProductoPresentacion(
                        -1,
                        priceNumber++,
                        strUnidad + " MAYOREO",
                        fltPrecioMayoreo,
                        factor,
                        false,
                        false,
                        margen
                ));
            }
            
            if (fltPrecioDistribuidor > 0f && fltPrecioDistribuidor != 1411.0F) {
                float margen = calculateMargin(fltPrecioDistribuidor, factor, nuevoProducto.getCost());
                presentaciones.add(new ProductoPresentacion(
                        -1,
                        priceNumber++,
                        strUnidad + " DISTRIBUIDOR",
                        fltPrecioDistribuidor,
                        factor,
                        false,
                        false,
                        margen
                ));
            }
            
            // The plain price is used only when no tier was produced.
            if (presentaciones.isEmpty() && fltPrecio > 0f && fltPrecio != 1411.0F) {
                float margen = calculateMargin(fltPrecio, factor, nuevoProducto.getCost());
                presentaciones.add(new ProductoPresentacion(
                        -1,
                        priceNumber,
                        strUnidad,
                        fltPrecio,
                        factor,
                        false,
                        false,
                        margen
                ));
            }
            
            nuevoProducto.setPurchasePrices(preciosCompra);
            nuevoProducto.setPresentations(presentaciones);
            
            return nuevoProducto;
        } catch (Exception e) {
            logger.error("Error al convertir fila a Producto: {}", e.getMessage(), e);
            e.printStackTrace();
            // Any conversion error yields null, as the lookups expect for a missing row.
            return null;
        }
    }

    /** Indica si el giro configurado vende productos por peso. */
    private static boolean esGiroPorPeso() {
        // A blank setting means not by weight. Otherwise the uppercase, accent-free text is
        // searched for the listed business words.
        String giro = AppSetting.GIRO.getValue();
        if (giro == null || giro.trim().isEmpty()) return false;
        String giroNormalizado = AppUtils.removeAccents(giro.trim().toUpperCase(Locale.ROOT));
        return giroNormalizado.contains("ABARROTE") || giroNormalizado.contains("FERRETERIA")
                || giroNormalizado.contains("TLAPALERIA") || giroNormalizado.contains("CONSTRUCCION")
                || giroNormalizado.contains("CARNICERIA");
    }

    /**
     * Tier flags come from the HARDWARE_STORE property. When no tier is enabled, retail is shown
     * so the product keeps a price.
     */
    private Producto filterByStoreSettings(Producto product) {
        if (product == null) return null;
        Properties props = AppUtils.getHardwareStoreSettings();
        String config = (props != null) ? props.getProperty("HARDWARE_STORE") : null;
        String normalized = AppUtils.normalizeFlags(config);
        boolean showRetail = normalized.charAt(AppUtils.FLAG_RETAIL) == '1';
        boolean showWholesale = normalized.charAt(AppUtils.FLAG_WHOLESALE) == '1';
        boolean showMediumWholesale = normalized.charAt(AppUtils.FLAG_MEDIUM_WHOLESALE) == '1';
        boolean showDistributor = normalized.charAt(AppUtils.FLAG_DISTRIBUTOR) == '1';
        if (!showRetail && !showWholesale && !showMediumWholesale && !showDistributor) showRetail = true;
        Producto clone = (Producto) product.clone();
        ArrayList<ProductoPresentacion> basePres = product.getPresentations();
        // The clone gets its own list, so the removals below leave the original product's list
        // intact; the presentation objects themselves are shared.
        clone.setPresentations(basePres != null ? new ArrayList<>(basePres) : new ArrayList<>());
        if (!showRetail) clone.removeRetailPrice();
        if (!showMediumWholesale) clone.removeMediumWholesalePrice();
        if (!showWholesale) clone.removeWholesalePrice();
        if (!showDistributor) clone.removeDistributorPrice();
        // If the filters removed every tier, the original first presentation is put back.
        if (clone.getPresentations().isEmpty() && basePres != null && !basePres.isEmpty()) {
            clone.getPresentations().add(basePres.get(0));
        }
        renumberPriceLevels(clone);
        return clone;
    }

    /** Busca un producto Truper por clave alterna, código numérico o código de barras. */
    public final Producto searchProduct(String query) {
        // Search order: alternate key, numeric code (raw, then zero-stripped), barcode, then the
        // code extracted from ITF-14. The first hit wins.
        if (query == null || query.trim().isEmpty()) return null;
        try {
            String searchTerm = query.trim();
            String barcodeZeroTrimmed = AppUtils.stripLeading(searchTerm, '0');

            // 1) Alternate Key
            Producto product = findByAlternateKey(searchTerm);
            if (product != null) return filterByStoreSettings(product);

            // 2) Numeric Code
            if (searchTerm.matches("\\d+")) {
                Producto productByCode = findByCode(searchTerm);
                if (productByCode == null && !searchTerm.equals(barcodeZeroTrimmed) && !barcodeZeroTrimmed.isEmpty())
                    productByCode = findByCode(barcodeZeroTrimmed);
                if (productByCode != null) return filterByStoreSettings(productByCode);
            }

            // 3) EAN / BARCODE
            Producto prod = findByEan(searchTerm, true);
            
            // Si no hay coincidencia, buscar con el código extraído
            if (prod == null && GtinValidator.isValidItf14(searchTerm)) {
                String extractedGtin = GtinValidator.extractItf14Code(searchTerm);
                if (extractedGtin != null && !extractedGtin.isEmpty()) {
                    prod = findByEan(extractedGtin, true);
                }
            }
            
            if (prod == null) return null;

            return filterByStoreSettings(prod);

        } catch (Exception e) {
            logger.error("Error al buscar producto Truper '{}': {}", query, e.getMessage(), e);
            return null;
        }
    }

    /** Normalize inches representation from Truper to uniform system format ('PULGADAS' or 'PULGADA'). */
    private static String normalizeInches(String text) {
        // If any listed fraction appears, every apostrophe becomes " PULGADA", otherwise "
        // PULGADAS". For example, "BROCA 1/2'" gives "BROCA 1/2 PULGADA", "TUBO 2'" gives "TUBO 2
        // PULGADAS", and "TUBO 11'" matches "1'" and stays singular.
        if (text.contains("3/8'") || text.contains("3/4'") || text.contains("3/16") || text.contains("1'") || 
            text.contains("1/2'") || text.contains("1/4'") || text.contains("5/16'") || text.contains("5/32'") || text.contains("7/16'")) {
            return text.replace("'", " PULGADA");
        }
        return text.replace("'", " PULGADAS");
    }

    /** Renumera los niveles de precio del producto empezando en 1. */
    private static void renumberPriceLevels(Producto product) {
        // Numbers follow list order from 1, so tiers removed by filterByStoreSettings leave no
        // gaps. The presentation list must not be null.
        int newIndex = 1;
        for (ProductoPresentacion currentPresentation : product.getPresentations()) {
            currentPresentation.setPriceNumber(newIndex++);
        }
    }
}
