/*
 * Loads the active variants once at construction and adds each to the combo in query order. The
 * same list serves getItems and the description lookup, and the list is never reloaded.
 */
package telrotia;

import api.AppFonts;
import modelo.variante.Variant;

import java.util.ArrayList;

public final class VariantComboBox extends JComboBoxSeguro<Variant>
{

    @Override
    protected final String defaultComponentName() {
        return "variantes";
    }

    private final Variant source;

    private ArrayList<Variant> variants;

    public VariantComboBox()
    {
        super.setFont(AppFonts.getFont()); // añadir la fuente
        source  = new Variant();

        // Simple lectura -> caché global NO
        variants = source.findAllActive();

        variants.forEach(variant -> addItem(variant));
    }
    
    public final Object[] getItems()
    {
        return this.variants.toArray();
    }
    
    /**
     * Exact, case-sensitive match on the description, scanning in list order; the first match is
     * returned and null when none matches.
     */
    public final Variant findByKey(String key)
    {
        for (int i = 0; i < variants.size(); ++i)
        {
            Variant v = variants.get(i);

            if(v.getDescripcion().equals(key))
                return v;
        }

        return null; // not found
    }
}
