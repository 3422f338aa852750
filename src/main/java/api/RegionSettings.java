/*
 * Keeps the single active Region for the whole process. It is filled from the application config
 * when first created and written back each time the country changes. Loading reads the country
 * code, currency symbol, tax names, tax rate, dual-currency flag and exchange rate. It applies
 * only keys that are present and usable, so anything else keeps its default. Saving writes a full
 * snapshot of the region's fields one property at a time through AppUtils.saveProperty. Errors in
 * either direction are swallowed, leaving the in-memory region as it stands.
 */
package api;

import java.util.Properties;

public final class RegionSettings {

    /**
     * Built when the class initializes, so the config is read on first use, e.g. when
     * CountryData.setCountryName calls getInstance.
     */
    private static final RegionSettings instance = new RegionSettings();

    /**
     * The field initializer runs before the constructor body, so loadSettings always has a Mexico
     * region to adjust. Mexico remains in effect when the config is missing or unreadable.
     */
    private Region region = new Region(Region.Country.MEXICO);

    private RegionSettings() {
        loadSettings();
    }

    public static RegionSettings getInstance() {
        return instance;
    }

    public final synchronized Region getRegion() {
        return region;
    }

    /**
     * A null country falls back to Mexico. The settings are saved on every call, even when the
     * country does not change.
     */
    public final synchronized void setCountry(Region.Country country) {
        if (country == null) {
            country = Region.Country.MEXICO;
        }

        region.setCountry(country);

        // Venezuela switches cash rounding on. No country switches it off here, so other countries
        // keep whatever value was there before.
        if (country == Region.Country.VENEZUELA) {
            region.setRoundCash(true);
        }

        saveSettings();
    }

    private synchronized void loadSettings() {
        try {
            Properties properties = AppUtils.loadConfig();

            if (properties == null) {
                return;
            }

            // COUNTRY_CODE is preferred. PAIS is read only when COUNTRY_CODE is missing or blank.
            String code = properties.getProperty("COUNTRY_CODE");

            if (code == null || code.trim().isEmpty()) {
                code = properties.getProperty("PAIS");
            }

            if (code != null && !code.trim().isEmpty()) {
                Region.Country country = Region.findCountry(code);
                region.setCountry(country);
            }

            // Each optional key is applied only when it is present and not blank, and after the
            // country, so a stored value is the last one written.
            if (properties.getProperty("CURRENCY_SYMBOL") != null
                    && !properties.getProperty("CURRENCY_SYMBOL").trim().isEmpty()) {
                region.setCurrencySymbol(properties.getProperty("CURRENCY_SYMBOL").trim());
            }

            if (properties.getProperty("TAX_NAME") != null
                    && !properties.getProperty("TAX_NAME").trim().isEmpty()) {
                region.setTax(properties.getProperty("TAX_NAME").trim());
            }

            if (properties.getProperty("TAX2_NAME") != null
                    && !properties.getProperty("TAX2_NAME").trim().isEmpty()) {
                region.setSecondaryTax(properties.getProperty("TAX2_NAME").trim());
            }

            if (properties.getProperty("TAX_RATE") != null
                    && !properties.getProperty("TAX_RATE").trim().isEmpty()) {
                // An unparsable rate such as "16%" is ignored, and the previous rate stays.
                try {
                    region.setTaxRate(Float.parseFloat(
                            properties.getProperty("TAX_RATE").trim()
                    ));
                } catch (NumberFormatException ignored) {
                }
            }

            if (properties.getProperty("DUAL_CURRENCY") != null) {
                // Boolean.parseBoolean gives false for anything other than "true" in any case. A
                // present but unexpected value therefore turns rounding off.
                region.setRoundCash(Boolean.parseBoolean(
                        properties.getProperty("DUAL_CURRENCY").trim()
                ));
            }

            // There is no blank check here. An empty value makes parseFloat throw
            // NumberFormatException, which is caught.
            if (properties.getProperty("EXCHANGE_RATE") != null) {
                try {
                    region.setMultiplier(Float.parseFloat(
                            properties.getProperty("EXCHANGE_RATE").trim()
                    ));
                } catch (NumberFormatException ignored) {
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * If any region getter returns null, setProperty throws before anything is saved, and the
     * catch leaves the stored config untouched.
     */
    private synchronized void saveSettings() {
        try {
            Properties properties = new Properties();

            properties.setProperty("COUNTRY_CODE", region.getCode());
            properties.setProperty("COUNTRY_NAME", region.getName());
            properties.setProperty("CURRENCY_CODE", region.getCurrencyCode());
            properties.setProperty("CURRENCY_SYMBOL", region.getCurrencySymbol());
            properties.setProperty("DECIMAL_PLACES", String.valueOf(region.getDecimalPlaces()));
            properties.setProperty("DECIMAL_SEP", String.valueOf(region.getDecimalSeparator()));
            properties.setProperty("THOUSAND_SEP", String.valueOf(region.getGroupingSeparator()));
            properties.setProperty("TAX_NAME", region.getTax());
            properties.setProperty("TAX2_NAME", region.getSecondaryTax());
            properties.setProperty("TAX_RATE", String.valueOf(region.getTaxRate()));
            properties.setProperty("PHONE_PREFIX", region.getPhoneCode());
            properties.setProperty("TAX_ID_LABEL", region.getTaxIdLabel());
            properties.setProperty("DUAL_CURRENCY", String.valueOf(region.isRoundCash()));
            properties.setProperty("EXCHANGE_RATE", String.valueOf(region.getMultiplier()));

            // The keys are saved one call at a time in no set order. A failure partway through
            // leaves the earlier keys saved.
            for (String key : properties.stringPropertyNames()) {
                AppUtils.saveProperty(key, properties.getProperty(key));
            }

        } catch (Exception ignored) {
        }
    }
}
