package telrotia;

import api.AppFonts;
import api.AppStrings;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

import modelo.producto.Classification;

/**
 * Items come from ClassificationCache and fall back to the database. With addEmpty, a placeholder
 * with id 0 and ALL_LABEL comes first.
 */
public final class ClassificationComboBox extends JComboBoxSeguro<Classification> {

    private boolean addEmpty;

    // Nombre por defecto del componente
    @Override
    protected final String defaultComponentName() {
        return "clasificaciones";
    }

    public ClassificationComboBox() {
        this(false, 0);
    }

    public ClassificationComboBox(boolean empty) {
        this(empty, 0);
    }

    public ClassificationComboBox(int fontSize) {
        this(false, fontSize);
    }

    public ClassificationComboBox(boolean fetchFlag, int fontSize) {
        // Fuente base
        if (fontSize > 0) {
            super.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, fontSize));
        } else {
            super.setFont(AppFonts.getFont());
        }

        // Prototipo estable y ancho fijo
        super.setPrototypeDisplayValue(new Classification(1, "XXXXXXXX"));

        // Must be set before reload(), which reads it to decide whether to add the placeholder.
        this.addEmpty = fetchFlag;

        // Carga desde cache o BD
        this.reload(false);
    }

    // --- Datos desde Cache/BD ---
    private static List<Classification> loadItems(boolean refresh) {
        // A non-empty cache is used unless refresh is true. Otherwise the cache is cleared and
        // refilled from findAllDistinct, so removed entries do not linger.
        if (!refresh && app.cache.ClassificationCache.hasEntries()) {
            return app.cache.ClassificationCache.listSorted(); // ← devuelve List<Classification>
        }
        ArrayList<Classification> fresh = new Classification().findAllDistinct(); // consulta completa
        app.cache.ClassificationCache.clear();
        app.cache.ClassificationCache.addAll(fresh);
        return fresh;
    }

    /**
     * Unified reload for classification combo.
     *
     * @param fresh true forces BD round‑trip refreshing cache; false uses cached list when available.
     */
    public final void reload(boolean fresh) {
        List<Classification> data = loadItems(fresh);
        // A fresh model replaces the old one, so the selection resets to its first element.
        DefaultComboBoxModel<Classification> model = new DefaultComboBoxModel<>();
        if (addEmpty) {
            model.addElement(new Classification(0, AppStrings.ALL_LABEL));
        }
        if (data != null) {
            data.forEach(model::addElement);
        }
        setModel(model);
    }

    /**
     * Verificación rápida de cambios.
     */
    public final void refreshIfChanged(boolean force) {
        // Only item counts are compared. A renamed entry with the same count does not trigger a
        // reload.
        if (!app.cache.ClassificationCache.hasEntries()) {
            reload(false);
            return;
        }
        var cached = app.cache.ClassificationCache.listSorted();
        // Example: 5 cached entries with addEmpty gives 6 expected items.
        int expected = cached.size() + (addEmpty ? 1 : 0);
        if (getItemCount() != expected) {
            reload(false);
        }
    }

    // --- API pública mínima ---
    public static Object[] fetchAll() {
        // Reads the cache only and never queries the database.
        var loaded = app.cache.ClassificationCache.listSorted();
        return loaded.toArray();
    }

    // Búsqueda básica por nombre (ignora mayúsc/minúsc y espacios en los extremos)
    public final Classification findByName(String name) {
        if (name == null) {
            return null;
        }
        final String target = name.trim();
        for (int i = 0; i < getItemCount(); i++) {
            Classification c = getItemAt(i);
            if (c != null && c.getDescripcion() != null && c.getDescripcion().trim().equalsIgnoreCase(target)) {
                return c;
            }
        }
        return null;
    }

}
