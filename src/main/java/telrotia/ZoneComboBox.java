/*
 * A combo of Zona entries, optionally preceded by a new "all" entry marked PROCESANDO. Zones come
 * from the config cache; the store is queried by status, and its result cached, only when the
 * cache is empty or a refresh is asked for. ensureZones compares the item count with the cache
 * size and reloads on a mismatch.
 */
package telrotia;

import api.AppFonts;
import api.AppStrings;
import app.cache.ConfigCache;
import modelo.zona.Zona;

import java.awt.Font;
import java.util.List;

public final class ZoneComboBox extends JComboBoxSeguro<Zona>
{

    @Override
    protected final String defaultComponentName() {
        return "zonas";
    }

    private boolean includeProcessing;

    public ZoneComboBox(boolean includeProcessing)
    {
        this.includeProcessing = includeProcessing;
        super.setFont(AppFonts.getFont());
        fillZones("");
    }
    
    /**
     * Shows only the given zones, bypassing the cache; includeProcessing stays false, and a null
     * list leaves the box empty.
     */
    public ZoneComboBox(List<Zona> zones)
    {
        super.setFont(AppFonts.getFont());

        if (zones != null)
            zones.forEach((zone) -> {
                super.addItem(zone);
            });
    }
    
    public ZoneComboBox(boolean includeProcessing, int size ,String oneZone)
    {
        this.includeProcessing = includeProcessing;
        super.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, size));
        fillZones(oneZone);
    }

    /**
     * The status is used only when querying; once the cache has entries and refresh is false, the
     * cached zones are returned whatever status is passed.
     */
    private static List<Zona> loadZones(String status, boolean refresh)
    {
        if (refresh || !ConfigCache.hasEntries())
        {
            Zona zona = new Zona();
            List<Zona> zones = zona.findByStatus(status);
            ConfigCache.putAll(zones);
            return zones;
        }
        return ConfigCache.listAll();
    }

    private void fillZones(String oneZone)
    {
        final List<Zona> zones = loadZones(oneZone, false);

        // A new "all" entry is created on each fill, ahead of the zones.
        if (this.includeProcessing)
            super.addItem(new Zona(AppStrings.ALL_LABEL, "", "PROCESANDO", false));

        zones.forEach((zone) -> {
            super.addItem(zone);
        });
    }

    /**
     * Clears the box first so entries are not doubled; refresh true forces a query and overwrites
     * the cache.
     */
    public final void reloadZones(String oneZone, boolean refresh)
    {
        super.removeAllItems();

        final List<Zona> zones = loadZones(oneZone, refresh);

        if (this.includeProcessing)
            super.addItem(new Zona(AppStrings.ALL_LABEL, "", "PROCESANDO", false));

        zones.forEach((zone) -> {
            super.addItem(zone);
        });
    }

    /**
     * Example: 5 cached zones with includeProcessing gives 6 expected items; any other count
     * triggers a reload without refresh, which reads from the cache when it has entries.
     */
    public final void ensureZones(String oneZone, boolean refresh)
    {
        List<Zona> zones = ConfigCache.listAll();
        int expected     = zones.size() + (includeProcessing ? 1 : 0);
        if (super.getItemCount() != expected)
            reloadZones(oneZone, false);
    }
}
