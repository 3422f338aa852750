/*
 * Holds the business's identity and country details as one shared record, with every accessor
 * synchronized on the single instance. Each setter trims its input and turns null into an empty
 * string, so the fields never hold null. Setting the country name also resolves a Region.Country,
 * copies its code and currency code, and hands it to RegionSettings, which saves the region
 * configuration. Until a country is set, the record starts with the Mexico name, code and
 * currency.
 */
package api;

public final class CountryData {

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final CountryData instance = new CountryData();

    private String companyName = "";
    private String address = "";
    private String phone = "";
    private String taxId = "";
    private String countryName = "México";
    private String countryCode = "MX";
    private String currencyCode = "MXN";
    private String taxName = "";
    private String tax2Name = "";
    private String taxIdLabel = "";
    private String email = "";

    private CountryData() {
    }

    public static CountryData getInstance() {
        return instance;
    }

    public final synchronized String getAddress() {
        return address;
    }

    public final synchronized String getPhone() {
        return phone;
    }

    public final synchronized String getTaxId() {
        return taxId;
    }

    public final synchronized String getCountryCode() {
        return countryCode;
    }

    public final synchronized String getTaxName() {
        return taxName;
    }

    public final synchronized String getTax2Name() {
        return tax2Name;
    }

    public final synchronized String getTaxIdLabel() {
        return taxIdLabel;
    }

    public final synchronized void setCompanyName(String companyName) {
        this.companyName = trimOrEmpty(companyName);
    }

    public final synchronized void setAddress(String address) {
        this.address = trimOrEmpty(address);
    }

    public final synchronized void setPhone(String phone) {
        this.phone = trimOrEmpty(phone);
    }

    public final synchronized void setTaxId(String taxId) {
        this.taxId = trimOrEmpty(taxId);
    }

    /**
     * The trimmed name is stored first because findCountry searches with it. The code and currency
     * fields then follow the resolved country, not the typed text. RegionSettings takes its own
     * lock and writes settings while this object's lock is still held.
     */
    public final synchronized void setCountryName(String countryName) {
        this.countryName = trimOrEmpty(countryName);

        Region.Country country = Region.findCountry(this.countryName);

        this.countryCode = country.getCode();
        this.currencyCode = country.getCurrencyCode();

        RegionSettings.getInstance().setCountry(country);
    }

    public final synchronized void setTaxName(String taxName) {
        this.taxName = trimOrEmpty(taxName);
    }

    public final synchronized void setTax2Name(String tax2Name) {
        this.tax2Name = trimOrEmpty(tax2Name);
    }

    public final synchronized void setTaxIdLabel(String taxIdLabel) {
        this.taxIdLabel = trimOrEmpty(taxIdLabel);
    }

    /**
     * Shared by every setter: null becomes "", and any other value loses surrounding whitespace,
     * e.g. "  MX " becomes "MX".
     */
    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Correo electrónico del negocio.
     */
    public final synchronized String getEmail() {
        return email;
    }

    /**
     * Establece el correo electrónico del negocio.
     */
    public final synchronized void setEmail(String email) {
        this.email = trimOrEmpty(email);
    }
}
