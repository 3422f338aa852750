/*
 * Combo box of Marca entries filled from BrandCache; the cache is read first and is filled from
 * listar when empty or on refresh. reload rebuilds the whole model, and refreshIfChanged reloads
 * only when the item count no longer matches the cache.
 */
package telrotia;

import api.AppFonts;
import api.AppStrings;

import java.awt.Font;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

import app.cache.BrandCache;
import modelo.producto.Marca;

public final class BrandComboBox extends JComboBoxSeguro<Marca> {

    /**
     * When true, reload puts an id-0 "TODAS LAS MARCAS" entry before the brands.
     */
    private boolean addAll;

    // Nombre por defecto del componente
    @Override
    protected final String defaultComponentName() {
        return "marcas";
    }

    public BrandComboBox() {
        this(false, 0);
    }

    public BrandComboBox(boolean fetchFlag) {
        this(fetchFlag, 0);
    }

    public BrandComboBox(boolean fetchFlag, int fontSize) {
        if (fontSize > 0) {
            super.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, fontSize));
        } else {
            super.setFont(AppFonts.getFont());
        }
        // A fixed prototype lets Swing size the box without measuring every brand.
        super.setPrototypeDisplayValue(new Marca(1, "XXXXXXXX"));

        this.addAll = fetchFlag;
        this.reload(false);
    }

    private static List<Marca> loadItems(boolean refresh) {
        if (!refresh && BrandCache.hasEntries()) {
            return BrandCache.listSorted();
        }
        List<Marca> fresh = new Marca().listar();
        BrandCache.putAll(fresh);
        return fresh;
    }

    public final void reload(boolean refresh) {
        List<Marca> data = loadItems(refresh);
        DefaultComboBoxModel<Marca> model = new DefaultComboBoxModel<>();
        if (addAll) {
            model.addElement(new Marca(0, "TODAS LAS MARCAS"));
        }
        if (data != null) {
            data.forEach(model::addElement);
        }
        // Replacing the model drops the previous selection, and the new model selects its first
        // element.
        setModel(model);
    }

    public final void refreshIfChanged(boolean force) {
        if (!BrandCache.hasEntries()) {
            reload(false);
            return;
        }
        // Example: 12 cached brands with addAll set give 13, and any other item count triggers a
        // reload from the cache.
        var expected = BrandCache.listSorted().size() + (addAll ? 1 : 0);
        if (this.getItemCount() != expected) {
            reload(false);
        }
    }

    public static Object[] fetchAll() {
        return BrandCache.listSorted().toArray();
    }
}
