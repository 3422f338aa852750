/*
 * Seeds and reads the active tax rates for the country set in RegionSettings, using "MX" when that
 * country is missing or empty. The single instance is built in a static field, so the first use of
 * the class runs the constructor and the seeding before anything else. That first use includes a
 * call to the static getRates. Seeding inserts a fixed list of Impuesto rows only when the lookup
 * finds no active row for the country. getRates repeats the same lookup and returns its list.
 */
package api.cfdi;

import api.RegionSettings;
import modelo.impuesto.Impuesto;

import java.util.ArrayList;
import java.util.List;

/**
 * Catálogo global de tipos de impuesto.
 *
 * <p>Si no hay impuestos para el país activo, se siembran
 * automáticamente los defaults fiscales de ese país.
 */
public final class TaxCatalog {

    /**
     * Eager creation ties seeding to class initialization, which the JVM runs once per class load.
     */
    private static final TaxCatalog instance = new TaxCatalog();

    private TaxCatalog() {
        seedDefaultRates();
    }

    /** Punto de acceso al singleton. */
    public static TaxCatalog getInstance() {
        return instance;
    }

    /**
     * The check is all-or-nothing: if even one active row exists for the country, none of the
     * defaults below are inserted, so a country with only some of its rows stored stays that way.
     */
    private synchronized void seedDefaultRates() {
        // Verificar si ya existen impuestos activos para el país actual
        String paisCodigo = RegionSettings.getInstance().getRegion().getCountry();
        if (paisCodigo == null || paisCodigo.isEmpty()) {
            paisCodigo = "MX"; // fallback
        }
        // The lookup builds a throwaway Impuesto only to reach its query method; an empty list is
        // the sole trigger for seeding.
        List<Impuesto> existentes = new Impuesto().findActivosByPaisCodigo(paisCodigo);
        if (!existentes.isEmpty()) {
            return; // ya hay datos semilla
        }

        // Sembrar defaults según el país
        List<Impuesto> defaults = new ArrayList<>();
        // The switch compares the upper-cased code. In each list exactly one row, the first,
        // passes true as the last argument. For TASA rows the float is the fraction behind the
        // percent in the name (0.16 for "IVA 16%"). CUOTA rows hold the figure shown in the name,
        // 60.00 or 0.50.
        switch (paisCodigo.toUpperCase()) {
            case "MX":
                defaults.add(new Impuesto("MX", "IVA 16%", "TRASLADO", "TASA", 0.16f, "002", true));
                defaults.add(new Impuesto("MX", "IVA 8% Frontera", "TRASLADO", "TASA", 0.08f, "002", false));
                defaults.add(new Impuesto("MX", "IVA 0%", "TRASLADO", "TASA", 0.00f, "002", false));
                defaults.add(new Impuesto("MX", "IVA Exento", "TRASLADO", "EXENTO", 0.00f, "002", false));
                defaults.add(new Impuesto("MX", "IEPS 8%", "TRASLADO", "TASA", 0.08f, "003", false));
                defaults.add(new Impuesto("MX", "IEPS Vinos 26.5%", "TRASLADO", "TASA", 0.265f, "003", false));
                defaults.add(new Impuesto("MX", "Retención IVA 6%", "RETENCION", "TASA", 0.06f, "002", false));
                defaults.add(new Impuesto("MX", "Retención ISR 1.25%", "RETENCION", "TASA", 0.0125f, "001", false));
                break;
            case "CO":
                defaults.add(new Impuesto("CO", "IVA 19%", "TRASLADO", "TASA", 0.19f, "01", true));
                defaults.add(new Impuesto("CO", "IVA 5%", "TRASLADO", "TASA", 0.05f, "01", false));
                defaults.add(new Impuesto("CO", "INC 8%", "TRASLADO", "TASA", 0.08f, "04", false));
                defaults.add(new Impuesto("CO", "Bolsa Plástica ($60)", "TRASLADO", "CUOTA", 60.00f, "22", false));
                break;
            case "ES":
                defaults.add(new Impuesto("ES", "IVA 21%", "TRASLADO", "TASA", 0.21f, "01", true));
                defaults.add(new Impuesto("ES", "IVA 10% Reducido", "TRASLADO", "TASA", 0.10f, "01", false));
                defaults.add(new Impuesto("ES", "IVA 4% Superreducido", "TRASLADO", "TASA", 0.04f, "01", false));
                defaults.add(new Impuesto("ES", "Recargo Equivalencia 5.2%", "TRASLADO", "TASA", 0.052f, "02", false));
                break;
            case "PE":
                defaults.add(new Impuesto("PE", "IGV 18%", "TRASLADO", "TASA", 0.18f, "1000", true));
                defaults.add(new Impuesto("PE", "ISC", "TRASLADO", "TASA", 0.10f, "2000", false));
                defaults.add(new Impuesto("PE", "ICBPER Bolsa ($0.50)", "TRASLADO", "CUOTA", 0.50f, "7152", false));
                break;
            case "EC":
                defaults.add(new Impuesto("EC", "IVA 15%", "TRASLADO", "TASA", 0.15f, "2", true));
                defaults.add(new Impuesto("EC", "IVA 8% Turístico", "TRASLADO", "TASA", 0.08f, "2", false));
                defaults.add(new Impuesto("EC", "IVA 0%", "TRASLADO", "TASA", 0.00f, "2", false));
                defaults.add(new Impuesto("EC", "ICE", "TRASLADO", "TASA", 0.10f, "3", false));
                break;
            default:
                // Any other country gets a single row under its own code, with the same 0.16 rate
                // and "002" code as the first MX row.
                defaults.add(new Impuesto(paisCodigo, "IVA General", "TRASLADO", "TASA", 0.16f, "002", true));
                break;
        }

        for (Impuesto imp : defaults) {
            imp.insert();
        }
    }

    /**
     * Devuelve las tasas de impuesto activas del país configurado
     * en RegionSettings.
     */
    public static List<Impuesto> getRates() {
        // A missing or empty country gets the same "MX" fallback applied when seeding.
        String paisCodigo = RegionSettings.getInstance().getRegion().getCountry();
        if (paisCodigo == null || paisCodigo.isEmpty()) {
            paisCodigo = "MX"; // fallback
        }
        // Each call queries again, so rows added after startup are returned. Seeding is not
        // retried here when the list comes back empty.
        return new Impuesto().findActivosByPaisCodigo(paisCodigo);
    }
}
