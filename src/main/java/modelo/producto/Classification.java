/*
 * Represents one row of the clasificacion table and keeps each stored description unique, using
 * the trimmed, upper-cased, normalized text as the key. The constructors either load an existing
 * row by id or by description, or insert a new row. Writes go through insert, update,
 * updateDescripcion and delete, and each successful write also updates ClassificationCache. Almost
 * every path first checks CatalogoClient.isCajaAdicionalActiva(): when it is true, reads use
 * findAll and writes use CatalogoClient.INSTANCE; otherwise SQL runs on the
 * DatabaseConnectionManager singleton. In that direct-SQL mode, the first no-argument construction
 * or findAllDistinct call runs removeDuplicates once, merging same-description rows into the
 * lowest id.
 */
package modelo.producto;

import api.AppStrings;
import api.AppUtils;
import app.cache.ClassificationCache;
import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import modelo.EntidadBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Classification extends EntidadBase implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Positions in a String[] row. They match the column order of the SELECT lists used below (id,
     * descripcion, is_online, id_online, img_url, fecha_creado, fecha_actualizado).
     */
    private static final int ID = 0;
    private static final int DESCRIPCION = 1;
    private static final int IS_ONLINE = 2;
    private static final int ID_ONLINE = 3;
    private static final int IMG_URL = 4;
    private static final int FECHA_CREADO = 5;
    private static final int FECHA_ACTUALIZADO = 6;
    /**
     * Set only after removeDuplicates has run through cleanupOnce. It is volatile so that the
     * unlocked first check in cleanupOnce sees a write made by another thread.
     */
    private static volatile boolean depuracionEjecutada = false;
    private int id;
    private String descripcion;
    private boolean isOnline;
    private int idOnline;
    private String imgURL;
    private String fechaCreado;
    private String fechaActualizado;

    private static final String TABLE_NAME = "clasificacion";
    /**
     * This is the only column that insert writes. The row id comes back as the return value of
     * super.insert.
     */
    private static final String[] INSERT_INTO = {"descripcion"};

    public Classification() {
        super(TABLE_NAME);
        // Creating the first instance in direct-SQL mode is what triggers duplicate removal.
        cleanupOnce();
    }

    public Classification(int id) {
        super(TABLE_NAME);
        this.id = id;
        // Ids of zero or below collapse to the default row. For example, new Classification(-5)
        // ends with id 1 and the default label, and it makes no query.
        if(this.id <= 0){
            this.id = 1;
        }
        if (this.id == 1) {
            this.descripcion = AppStrings.NO_CLASSIFICATION_LABEL;
        } else {
            // When no row matches, the object keeps the requested id but shows the default label.
            ArrayList<String[]> resultado = super.findByColumn(
                    "id", this.id + "");
            if (!resultado.isEmpty()) {
                fillFromRow(resultado.get(0));
            } else {
                this.descripcion = AppStrings.NO_CLASSIFICATION_LABEL;
            }
        }
    }

    public Classification(int id, String descripcion) {
        super(TABLE_NAME);
        this.id = id;
        // No database access happens here. The text is trimmed, upper-cased and normalized, and
        // null becomes the default label.
        this.descripcion = descripcion != null
                ? AppUtils.normalizeText(descripcion.trim().toUpperCase())
                : AppStrings.NO_CLASSIFICATION_LABEL;
    }

    public Classification(String descripcion) {
        super(TABLE_NAME);
        // Null, blank, the default label, or the accented spelling all map to the default row (id
        // 1) without touching the database.
        if (descripcion == null || descripcion.trim().isEmpty()
                || descripcion.trim().equalsIgnoreCase(AppStrings.NO_CLASSIFICATION_LABEL)
                || descripcion.trim().equalsIgnoreCase("SIN CLASIFICACIÓN")) {
            this.id = 1;
            this.descripcion = AppStrings.NO_CLASSIFICATION_LABEL;
            return;
        }

        // Find-or-create: for example, "  bebidas " becomes "BEBIDAS" after trimming, upper-casing
        // and normalizing, and it is looked up before any insert.
        String descripcionNormalizada = AppUtils.normalizeText(
                descripcion.trim().toUpperCase());

        if (CatalogoClient.isCajaAdicionalActiva()) {
            // A linear scan over every catalog row, matching the trimmed stored description
            // case-insensitively. The first match wins and stops the constructor.
            for (String[] fila : findAll()) {
                if (fila != null && fila.length >= 2 && fila[DESCRIPCION] != null
                        && fila[DESCRIPCION].trim().equalsIgnoreCase(descripcionNormalizada)) {
                    fillFromRow(fila);
                    return;
                }
            }
            // No match was found, so a new row is built. Only descripcion reaches the table
            // through insert; the other fields are local defaults.
            this.descripcion = descripcionNormalizada;
            this.isOnline = false;
            this.idOnline = 0;
            this.imgURL = "";
            this.fechaActualizado = AppUtils.timestamp();
            this.fechaCreado = AppUtils.timestamp();
            this.id = insert();
            return;
        }

        this.connection = DatabaseConnectionManager.getInstance();
        // The stored value is upper-cased and trimmed so it compares with the normalized key, and
        // single quotes are doubled. ORDER BY id with LIMIT 1 picks the lowest id if duplicates
        // still exist.
        String sql = "SELECT id, descripcion, is_online, id_online, img_url, fecha_creado, fecha_actualizado" +
                " FROM clasificacion WHERE UPPER(TRIM(descripcion)) = '" +
                descripcionNormalizada.replace("'", "''") + "' ORDER BY id ASC LIMIT 1";
        ArrayList<String[]> resultado = this.connection.queryRows(sql);

        if (!resultado.isEmpty()) {
            fillFromRow(resultado.get(0));
        } else {
            this.descripcion = descripcionNormalizada;
            this.isOnline = false;
            this.idOnline = 0;
            this.imgURL = "";
            this.fechaActualizado = AppUtils.timestamp();
            this.fechaCreado = AppUtils.timestamp();
            // The id becomes whatever insert returns, so a failed insert leaves a non-positive id
            // on this object.
            this.id = insert();
        }
    }

    /**
     * Builds an object from values already read, with no database access. Only findAllDistinct
     * uses it, and the description is normalized again here.
     */
    private Classification(int id, String descripcion, boolean isOnline, int idOnline, String imgURL, String fechaCreado, String fechaActualizado) {
        super(TABLE_NAME);
        this.id = id;
        this.descripcion = descripcion != null
                ? AppUtils.normalizeText(descripcion.trim().toUpperCase())
                : AppStrings.NO_CLASSIFICATION_LABEL;
        this.isOnline = isOnline;
        this.idOnline = idOnline;
        this.imgURL = imgURL;
        this.fechaCreado = fechaCreado;
        this.fechaActualizado = fechaActualizado;
    }

    private static void cleanupOnce() {
        // In catalog-client mode it returns before touching the flag, so the cleanup can still run
        // later if the mode changes.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return;
        }
        // Double-checked locking: the inner test stops a second thread that waited on the lock
        // from repeating the cleanup.
        if (!depuracionEjecutada) {
            synchronized (Classification.class) {
                if (!depuracionEjecutada) {
                    removeDuplicates();
                    depuracionEjecutada = true;
                }
            }
        }
    }

    /**
     * Merges rows that share a description. Rows are read in id order, so the first id seen for
     * each key is the lowest and becomes the one kept. Example: rows 3 "FRUTA", 7 "fruta " and 9
     * "FRUTA" all key to "FRUTA"; 7 and 9 map to 3, their product and printer-category references
     * move to 3, and rows 7 and 9 are deleted.
     */
    public static synchronized void removeDuplicates() {
        try {
            DatabaseConnectionManager manager = DatabaseConnectionManager.getInstance();
            if (manager == null) {
                return;
            }

            ArrayList<String[]> todas = manager.queryRows(
                    "SELECT id, descripcion FROM " + TABLE_NAME + " ORDER BY id ASC");

            if (todas.isEmpty()) {
                return;
            }

            Map<String, Integer> primerIdPorDescripcion = new HashMap<>();
            Map<Integer, Integer> idAConservar = new HashMap<>();

            for (String[] fila : todas) {
                if (fila != null && fila.length >= 2) {
                    int idActual = AppUtils.parseIntSafe(fila[ID]);
                    String desc = fila[DESCRIPCION] != null
                            ? fila[DESCRIPCION].trim().toUpperCase() : "";
                    // Empty text and both spellings of the no-classification label fold into one
                    // key, so every such row merges into a single default row.
                    if (desc.isEmpty() || desc.equals("SIN CLASIFICACION")
                            || desc.equals("SIN CLASIFICACIÓN")) {
                        desc = "SIN CLASIFICACION";
                    }

                    if (!primerIdPorDescripcion.containsKey(desc)) {
                        primerIdPorDescripcion.put(desc, idActual);
                    } else {
                        int idPrincipal = primerIdPorDescripcion.get(desc);
                        if (idActual != idPrincipal) {
                            idAConservar.put(idActual, idPrincipal);
                        }
                    }
                }
            }

            // References are repointed before the duplicate row is deleted, so no producto or
            // categoria_impresora row is left pointing at a removed id. Each statement has its own
            // try, so one failure does not stop the remaining steps.
            if (!idAConservar.isEmpty()) {
                for (Map.Entry<Integer, Integer> entry : idAConservar.entrySet()) {
                    int idDuplicado = entry.getKey();
                    int idPrincipal = entry.getValue();

                    try {
                        manager.executeStatement(
                                "UPDATE producto"
                                        + " SET id_clasificacion = " + idPrincipal
                                        + " WHERE id_clasificacion = " + idDuplicado);
                    } catch (Exception e) {
                    }

                    try {
                        manager.executeStatement(
                                "UPDATE categoria_impresora"
                                        + " SET id_clasificacion = " + idPrincipal
                                        + " WHERE id_clasificacion = " + idDuplicado);
                    } catch (Exception e) {
                    }

                    try {
                        manager.executeStatement(
                                "DELETE FROM " + TABLE_NAME
                                        + " WHERE id = " + idDuplicado);
                    } catch (Exception e) {
                    }
                }
                // The cache is cleared only when at least one merge happened, because cached
                // objects may hold ids that were just deleted.
                ClassificationCache.clear();
            }

            // Only when the lowest id with the default key is 1 is that row's stored text
            // rewritten to the unaccented form.
            if (primerIdPorDescripcion.containsKey("SIN CLASIFICACION")) {
                int idSinClasif = primerIdPorDescripcion.get("SIN CLASIFICACION");
                if (idSinClasif == 1) {
                    try {
                        manager.executeStatement(
                                "UPDATE " + TABLE_NAME
                                        + " SET descripcion = 'SIN CLASIFICACION'"
                                        + " WHERE id = 1 AND (descripcion IS NULL"
                                        + " OR descripcion = ''"
                                        + " OR descripcion != 'SIN CLASIFICACION')");
                    } catch (Exception e) {
                    }
                }
            }

            // Rows with ids of zero or below are removed whether or not any duplicates were found.
            try {
                manager.executeStatement(
                        "DELETE FROM " + TABLE_NAME
                                + " WHERE id <= 0");
            } catch (Exception e) {
            }

        } catch (Exception e) {
            // Any other failure is only logged, and cleanupOnce still marks the cleanup as done.
            AppUtils.logError();
        }
    }

    public int getId() {
        return id;
    }

    public final String getDescripcion() {
        return descripcion;
    }

    public final void setDescripcion(String descripcion) {
        // Only the field changes here; nothing is persisted until update or insert runs.
        this.descripcion = descripcion != null
                ? AppUtils.normalizeText(descripcion.trim().toUpperCase())
                : AppStrings.NO_CLASSIFICATION_LABEL;
    }

    public final boolean isOnline() {
        return isOnline;
    }

    public final int getIdOnline() {
        return idOnline;
    }

    @Override
    public final Object[] getFilaTabla() {

        return new Object[]{
            id,
            descripcion,};

    }

    private void fillFromRow(String[] fila) {
        // fila[ID] must parse as an integer, or Integer.parseInt throws. Trailing columns missing
        // from a short row become false, 0 or "". Unlike the constructors, this does not call
        // normalizeText, and a null description becomes "".
        this.id = Integer.parseInt(fila[ID]);
        this.descripcion = fila[DESCRIPCION] != null ? fila[DESCRIPCION].trim().toUpperCase() : "";
        this.isOnline = fila.length > IS_ONLINE && fila[IS_ONLINE] != null && fila[IS_ONLINE].equals("1");
        this.idOnline = fila.length > ID_ONLINE ? AppUtils.parseIntSafe(fila[ID_ONLINE]) : 0;
        this.imgURL = fila.length > IMG_URL ? fila[IMG_URL] : "";
        this.fechaActualizado = fila.length > FECHA_ACTUALIZADO ? fila[FECHA_ACTUALIZADO] : "";
        this.fechaCreado = fila.length > FECHA_CREADO ? fila[FECHA_CREADO] : "";
    }

    /**
     * Returns one object per upper-cased description, keeping the first row seen; the
     * LinkedHashMap keeps that first-seen order. In direct-SQL mode rows come ordered by id, so
     * the lowest id wins. An empty description is shown as the default label.
     */
    public final ArrayList<Classification> findAllDistinct() {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            Map<String, Classification> vistos = new LinkedHashMap<>();
            for (String[] fila : findAll()) {
                if (fila != null && fila.length >= 2) {
                    int id = AppUtils.parseIntSafe(fila[ID]);
                    String descripcion = fila[DESCRIPCION] != null
                            ? fila[DESCRIPCION].trim().toUpperCase() : "";
                    if (descripcion.isEmpty()) {
                        descripcion = AppStrings.NO_CLASSIFICATION_LABEL;
                    }
                    String clave = descripcion.toUpperCase();
                    if (!vistos.containsKey(clave)) {
                        boolean isOnline = fila.length > IS_ONLINE && fila[IS_ONLINE] != null
                                && fila[IS_ONLINE].equals("1");
                        int idOnline = fila.length > ID_ONLINE ? AppUtils.parseIntSafe(fila[ID_ONLINE]) : 0;
                        String imgURL = fila.length > IMG_URL ? fila[IMG_URL] : "";
                        String fechaCreado = fila.length > FECHA_CREADO ? fila[FECHA_CREADO] : "";
                        String fechaActualizado = fila.length > FECHA_ACTUALIZADO ? fila[FECHA_ACTUALIZADO] : "";
                        vistos.put(clave, new Classification(id, descripcion, isOnline, idOnline, imgURL, fechaCreado, fechaActualizado));
                    }
                }
            }
            return new ArrayList<>(vistos.values());
        }
        // Running cleanup first means duplicates are usually already merged in the table before it
        // is read.
        cleanupOnce();
        Map<String, Classification> vistos = new LinkedHashMap<>();
        this.connection = DatabaseConnectionManager.getInstance();
        String sql = "SELECT id, descripcion, is_online, id_online, img_url, fecha_creado, fecha_actualizado"
                + " FROM " + TABLE_NAME + " ORDER BY id ASC";
        ArrayList<String[]> resultado = this.connection.queryRows(sql);
        for (String[] fila : resultado) {
            if (fila != null && fila.length >= 2) {
                int id = AppUtils.parseIntSafe(fila[ID]);
                String descripcion = fila[DESCRIPCION] != null
                        ? fila[DESCRIPCION].trim().toUpperCase() : "";
                if (descripcion.isEmpty()) {
                    descripcion = AppStrings.NO_CLASSIFICATION_LABEL;
                }
                String clave = descripcion.toUpperCase();
                if (!vistos.containsKey(clave)) {
                    boolean isOnline = fila.length > IS_ONLINE && fila[IS_ONLINE] != null
                            && fila[IS_ONLINE].equals("1");
                    int idOnline = fila.length > ID_ONLINE ? AppUtils.parseIntSafe(fila[ID_ONLINE]) : 0;
                    String imgURL = fila.length > IMG_URL ? fila[IMG_URL] : "";
                    String fechaCreado = fila.length > FECHA_CREADO ? fila[FECHA_CREADO] : "";
                    String fechaActualizado = fila.length > FECHA_ACTUALIZADO ? fila[FECHA_ACTUALIZADO] : "";
                    vistos.put(clave, new Classification(id, descripcion, isOnline, idOnline, imgURL, fechaCreado, fechaActualizado));
                }
            }
        }
        return new ArrayList<>(vistos.values());
    }

    @Override
    public String toString() {
        // Otherwise the description is cut or padded to exactly 20 characters, for example
        // "BEBIDAS" (7 characters) plus 13 spaces. A null description returns the default label
        // without padding.
        if (this.descripcion == null) {
            return AppStrings.NO_CLASSIFICATION_LABEL;
        }

        if (this.descripcion.length() > 20) {
            return this.descripcion.substring(0, 20);

        }
        if (this.descripcion.length() < 20) {
            String descripcion = this.descripcion;
            int numeroDeEsapaciones = Math.max(0, 20 - descripcion.length());
            StringBuilder sb = new StringBuilder(descripcion);
            for (int i = 0; i < numeroDeEsapaciones; i++) {
                sb.append(" ");
            }
            return sb.toString();
        }
        return this.descripcion;
    }

    public final void setId(int id) {
        this.id = id;
    }

    @Override
    public int insert() {
        if (descripcion != null) {
            descripcion = descripcion.trim().toUpperCase();
        } else {
            descripcion = AppStrings.NO_CLASSIFICATION_LABEL;
        }

        nombreColumnasTabla = INSERT_INTO;
        filaTabla = new Object[]{
            ("'" + descripcion.replace("'", "''") + "'")
        };

        int insertedId = super.insert();
        if (insertedId > 0) {
            this.id = insertedId;
            ClassificationCache.add(this);
        }
        return insertedId;

    }

    @Override
    public void update() {
        if (descripcion != null) {
            descripcion = descripcion.trim().toUpperCase();
        }
        if (CatalogoClient.isCajaAdicionalActiva()) {
            CatalogoClient.INSTANCE.actualizarCatalogo("clasificacion", id,
                    Map.of("descripcion", descripcion != null ? descripcion : ""));
            ClassificationCache.add(this);
            return;
        }
        // EntidadBase.update() reads the row id from position 0.
        nombreColumnasTabla = new String[]{"id", "descripcion"};
        filaTabla = new Object[]{
            id,
            ("'" + (descripcion != null ? descripcion.replace("'", "''") : "") + "'")
        };

        super.update();
        ClassificationCache.add(this);
    }

    @Override
    public Object clone() {

        try {
            return super.clone();

        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public final void updateDescripcion(String descripcion) {
        // Uses AppUtils.cleanText rather than normalizeText, and it writes to storage immediately
        // instead of waiting for update.
        this.descripcion = descripcion != null
                ? AppUtils.cleanText(descripcion.trim().toUpperCase())
                : AppStrings.NO_CLASSIFICATION_LABEL;

        if (CatalogoClient.isCajaAdicionalActiva()) {
            CatalogoClient.INSTANCE.actualizarCatalogo(TABLE_NAME, id, Map.of("descripcion", this.descripcion));
            ClassificationCache.add(this);
            return;
        }

        this.connection = DatabaseConnectionManager.getInstance();
        // Single quotes are doubled, and the row is matched by the current id.
        String senteciaSQL = "UPDATE " + TABLE_NAME + " \n"
                + " SET \n"
                + "descripcion = '"
                + this.descripcion.replace("'", "''")
                + "'\n"
                + "WHERE id = " + this.id;

        this.connection.executeStatement(senteciaSQL);
        ClassificationCache.add(this);
    }

    public final boolean hasPrinterCategories() {
        // Ids of zero or below never have categories. A missing connection or any exception also
        // gives false, the exception after being logged.
        if (this.id <= 0) return false;
        try {
            if (CatalogoClient.isCajaAdicionalActiva()) {
                ArrayList<String[]> categorias = CatalogoClient.INSTANCE.filtrarCatalogo(
                        "categoria_impresora", "id_clasificacion", String.valueOf(this.id));
                return categorias != null && !categorias.isEmpty();
            }
            DatabaseConnectionManager connection = DatabaseConnectionManager.getInstance();
            if (connection == null) {
                return false;
            }
            ArrayList<String[]> categorias = connection.selectByColumn(
                    "categoria_impresora",
                    "id_clasificacion",
                    String.valueOf(this.id));
            return !categorias.isEmpty();
        } catch (Exception e) {
            AppUtils.logError();
            return false;
        }
    }

    /**
     * Refuses to delete the default row, by id or by label, or a row that printer categories still
     * use. In direct-SQL mode, products are first moved to id 1 and hidden with visible = 0, then
     * the row is deleted; catalog-client mode only calls deleteByColumn. The cache entry is
     * removed only after success, and an exception is logged and returns false.
     */
    public final boolean delete() {
        // the default classification (id 1) can never be deleted
        if (this.id <= 1 || (this.descripcion != null
                && (this.descripcion.equalsIgnoreCase(AppStrings.NO_CLASSIFICATION_LABEL)
                || this.descripcion.equalsIgnoreCase("SIN CLASIFICACIÓN")))) {
            return false;
        }
        if (hasPrinterCategories()) {
            return false;
        }

        try {
            if (CatalogoClient.isCajaAdicionalActiva()) {
                deleteByColumn("id", String.valueOf(this.id));
            } else {
                DatabaseConnectionManager manager = DatabaseConnectionManager.getInstance();
                if (manager != null) {
                    // This runs before the DELETE so that products never point at the removed id.
                    manager.executeStatement(
                            "UPDATE producto"
                                    + " SET id_clasificacion = 1, visible = 0"
                                    + " WHERE id_clasificacion = " + this.id);
                    manager.executeStatement(
                            "DELETE FROM " + TABLE_NAME
                                    + " WHERE id = " + this.id);
                }
            }
            ClassificationCache.removeById(this.id);
            return true;
        } catch (Exception e) {
            AppUtils.logError();
            return false;
        }
    }

    // ---- Other names the callers use ----
    public final String getDescription() { return getDescripcion(); }
    public final String getName() { return getDescripcion(); }
    public final String getNombre() { return getDescripcion(); }
}
