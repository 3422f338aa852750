/*
 * Resolves the paper size for a printer in a fixed order: papers saved in this session, then
 * per-printer entries in the properties given at construction, then a size reported by the driver
 * in millimetres, and last the caller's fallback. Printer names are matched case-insensitively.
 * toProperties writes out only the papers saved through savePaper, under the same key scheme that
 * resolvePaper reads.
 */
package vista.venta_productos.etiquetador;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

final class PrinterPaperCache {
    private final Properties properties = new Properties();
    private final Map<String,ConfiguracionEtiqueta.Papel> papers = new HashMap<>();

    PrinterPaperCache(Properties properties) {
        // The entries are copied, so later changes to the caller's Properties do not affect
        // lookups.
        this.properties.putAll(properties);
    }

    final void savePaper(String printerName, ConfiguracionEtiqueta.Papel paper) {
        papers.put(normalizeKey(printerName), paper);
    }

    final ConfiguracionEtiqueta.Papel resolvePaper(String printerName, ConfiguracionEtiqueta.Papel fallback, double[] driverSizeToMm) {
        String key = normalizeKey(printerName);
        ConfiguracionEtiqueta.Papel cached = papers.get(key);
        if (cached != null) return cached;
        String prefix = propertyPrefix(key);
        // Stored entries count only when both width and height are present; landscape is optional.
        if (properties.containsKey(prefix + "PAPER_WIDTH_MM") && properties.containsKey(prefix + "PAPER_HEIGHT_MM")) {
            Properties scoped = new Properties();
            // The printer prefix is removed so desdeProperties reads the plain PAPER_* names it
            // would get from a single-paper file.
            for (String name : new String[]{"PAPER_WIDTH_MM","PAPER_HEIGHT_MM","PAPER_LANDSCAPE"}) {
                String value = properties.getProperty(prefix + name);
                if (value != null) scoped.setProperty(name, value);
            }
            return ConfiguracionEtiqueta.Papel.desdeProperties(scoped);
        }
        if (driverSizeToMm != null && driverSizeToMm.length >= 2 && Double.isFinite(driverSizeToMm[0]) && Double.isFinite(driverSizeToMm[1])) {
            // Driver sizes are made portrait: [100.4, 49.6] gives width 50 and height 100 after
            // rounding, with orientation taken from the fallback.
            double width = Math.min(driverSizeToMm[0], driverSizeToMm[1]);
            double height = Math.max(driverSizeToMm[0], driverSizeToMm[1]);
            // Sizes with a side under 10 mm or over 120 mm are rejected in favour of the fallback.
            if (width < 10.0 || height > 120.0) return fallback;
            return new ConfiguracionEtiqueta.Papel((int) Math.round(width), (int) Math.round(height), fallback.horizontal());
        }
        return fallback;
    }

    final Properties toProperties() {
        Properties result = new Properties();
        papers.forEach((key,paper) -> {
            String prefix = propertyPrefix(key);
            result.setProperty(prefix + "PAPER_WIDTH_MM", String.valueOf(paper.anchoMm()));
            result.setProperty(prefix + "PAPER_HEIGHT_MM", String.valueOf(paper.altoMm()));
            result.setProperty(prefix + "PAPER_LANDSCAPE", String.valueOf(paper.horizontal()));
        });
        return result;
    }

    private static String normalizeKey(String printerName) {
        // Null names share the empty-string key, and lower-casing with Locale.ROOT makes "Zebra"
        // and "ZEBRA" the same entry.
        return printerName == null ? "" : printerName.toLowerCase(Locale.ROOT);
    }

    private static String propertyPrefix(String normalizedKey) {
        // URL-safe Base64 without padding turns any printer name into letters, digits, '-' and
        // '_', so it can sit inside a property key.
        return "PAPER_PRINTER_" + Base64.getUrlEncoder().withoutPadding().encodeToString(normalizedKey.getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
