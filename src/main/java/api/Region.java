/*
 * Describes a country's money and tax conventions and formats amounts with them. The nested
 * Country enum holds fixed data for each supported country. A Region copies one country's values
 * into its own fields through setCountry, so later setters can change the symbol, tax labels and
 * rate of this instance without touching the enum. findCountry maps free text to a Country,
 * createCountryCombo builds a selector on top of it, and formatAmount uses the copied separators,
 * decimals and symbol.
 */
package api;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Configuración regional: país, moneda, impuestos y formato de importes.
 */
public final class Region {

	/**
	 * Each constant lists, in order: country code, display name, currency code, currency symbol,
	 * decimal places, decimal separator, grouping separator, primary tax label, secondary tax
	 * label, primary tax rate as a fraction (0.16f is 16%), phone prefix, tax ID label, then
	 * banknote and coin denominations, largest first.
	 */
	public enum Country {
		MEXICO("MX", "M\u00e9xico", "MXN", "$", 2, '.', ',', "IVA", "IEPS", 0.16f, "+52", "RFC", Arrays.asList(1000f, 500f, 200f, 100f, 50f, 20f), Arrays.asList(20f, 10f, 5f, 2f, 1f, .50f)),
		PERU("PE", "Per\u00fa", "PEN", "S/", 2, '.', ',', "IGV", "ISC", 0.18f, "+51", "RUC", Arrays.asList(200f, 100f, 50f, 20f, 10f), Arrays.asList(5f, 2f, 1f, .50f, .20f, .10f)),
		URUGUAY("UY", "Uruguay", "UYU", "$U", 2, ',', '.', "IVA", "IMESI", 0.22f, "+598", "RUT", Arrays.asList(2000f, 1000f, 500f, 200f, 100f, 50f, 20f), Arrays.asList(50f, 10f, 5f, 2f, 1f)),
		VENEZUELA("VE", "Venezuela", "VES", "Bs.", 2, ',', '.', "IVA", "Imp. Adic.", 0.16f, "+58", "RIF", Arrays.asList(500f, 200f, 100f, 50f, 20f, 10f, 5f), Arrays.asList(1f, .50f, .25f, .10f)),
		COLOMBIA("CO", "Colombia", "COP", "$", 0, ',', '.', "IVA", "INC", 0.19f, "+57", "NIT", Arrays.asList(100000f, 50000f, 20000f, 10000f, 5000f, 2000f), Arrays.asList(1000f, 500f, 200f, 100f, 50f)),
		CHILE("CL", "Chile", "CLP", "$", 0, ',', '.', "IVA", "ILA", 0.19f, "+56", "RUT", Arrays.asList(20000f, 10000f, 5000f, 2000f, 1000f), Arrays.asList(500f, 100f, 50f, 10f)),
		ARGENTINA("AR", "Argentina", "ARS", "$", 2, ',', '.', "IVA", "Imp. Int.", 0.21f, "+54", "CUIT", Arrays.asList(20000f, 10000f, 2000f, 1000f, 500f, 200f, 100f), Arrays.asList(10f, 5f, 2f, 1f)),
		ECUADOR("EC", "Ecuador", "USD", "$", 2, '.', ',', "IVA", "ICE", 0.15f, "+593", "RUC", Arrays.asList(100f, 50f, 20f, 10f, 5f, 1f), Arrays.asList(1f, .50f, .25f, .10f, .05f, .01f)),
		ESPANA("ES", "Espa\u00f1a", "EUR", "\u20ac", 2, ',', '.', "IVA", "Rec. Eq.", 0.21f, "+34", "NIF", Arrays.asList(500f, 200f, 100f, 50f, 20f, 10f, 5f), Arrays.asList(2f, 1f, .50f, .20f, .10f, .05f, .02f, .01f)),
		ESTADOS_UNIDOS("US", "Estados Unidos", "USD", "$", 2, '.', ',', "TAX", "", 0.0f, "+1", "EIN", Arrays.asList(100f, 50f, 20f, 10f, 5f, 1f), Arrays.asList(.25f, .10f, .05f, .01f)),
		PARAGUAY("PY", "Paraguay", "PYG", "\u20b2", 0, ',', '.', "IVA", "", 0.10f, "+595", "RUC", Arrays.asList(100000f, 50000f, 20000f, 10000f, 5000f, 2000f), Arrays.asList(1000f, 500f, 100f, 50f));

		private final String code;
		private final String name;
		private final String currencyCode;
		private final String currencySymbol;
		private final int decimalPlaces;
		private final char decimalSeparator;
		private final char groupingSeparator;
		private final String tax;
		private final String secondaryTax;
		private final float taxRate;
		private final String phoneCode;
		private final String taxIdLabel;
		/**
		 * Wrapped as unmodifiable lists in the constructor, so callers cannot change the
		 * denominations through these fields.
		 */
		private final List<Float> banknotes;
		private final List<Float> coins;

		Country(String code, String name, String currencyCode, String currencySymbol, int decimalPlaces, char decimalSeparator, char groupingSeparator, String tax, String secondaryTax, float taxRate, String phoneCode, String taxIdLabel, List<Float> banknotes, List<Float> coins) {
			this.code = code;
			this.name = name;
			this.currencyCode = currencyCode;
			this.currencySymbol = currencySymbol;
			this.decimalPlaces = decimalPlaces;
			this.decimalSeparator = decimalSeparator;
			this.groupingSeparator = groupingSeparator;
			this.tax = tax;
			this.secondaryTax = secondaryTax;
			this.taxRate = taxRate;
			this.phoneCode = phoneCode;
			this.taxIdLabel = taxIdLabel;
			this.banknotes = Collections.unmodifiableList(banknotes);
			this.coins = Collections.unmodifiableList(coins);
		}

		public final String getCode() { return code; }
		public final String getName() { return name; }
		public final String getCurrencyCode() { return currencyCode; }
		public final String getCurrencySymbol() { return currencySymbol; }
		public final int getDecimalPlaces() { return decimalPlaces; }
		public final char getDecimalSeparator() { return decimalSeparator; }
		public final char getGroupingSeparator() { return groupingSeparator; }
		public final String getTax() { return tax; }
		public final String getSecondaryTax() { return secondaryTax; }
		public final float getTaxRate() { return taxRate; }
		public final String getPhoneCode() { return phoneCode; }
		public final String getTaxIdLabel() { return taxIdLabel; }
	}

	private String code;
	private String name;
	private String currencyCode;
	private String currencySymbol;
	private int decimalPlaces;
	private char decimalSeparator;
	private char groupingSeparator;
	private String tax;
	private String secondaryTax;
	private float taxRate;
	private String phoneCode;
	private String taxIdLabel;
	/**
	 * Set by the constructors but never changed by setCountry, so switching country keeps the
	 * earlier rounding and multiplier values.
	 */
	private boolean roundCash;
	private float multiplier;

	/**
	 * Defaults to Mexico, with cash rounding off and a multiplier of 1.
	 */
	public Region() {
		setCountry(Country.MEXICO);
		this.roundCash = false;
		this.multiplier = 1f;
	}

	public Region(Country country) {
		setCountry(country != null ? country : Country.MEXICO);
		// Cash rounding starts on only for Venezuela; a null argument gives Mexico with rounding
		// off.
		this.roundCash = country == Country.VENEZUELA;
		this.multiplier = 1f;
	}

	/**
	 * Copies every country value except the denomination lists, overwriting any earlier
	 * setCurrencySymbol, setTax, setSecondaryTax or setTaxRate; null selects Mexico.
	 */
	public final void setCountry(Country country) {
		if (country == null) country = Country.MEXICO;
		this.code = country.getCode();
		this.name = country.getName();
		this.currencyCode = country.getCurrencyCode();
		this.currencySymbol = country.getCurrencySymbol();
		this.decimalPlaces = country.getDecimalPlaces();
		this.decimalSeparator = country.getDecimalSeparator();
		this.groupingSeparator = country.getGroupingSeparator();
		this.tax = country.getTax();
		this.secondaryTax = country.getSecondaryTax();
		this.taxRate = country.getTaxRate();
		this.phoneCode = country.getPhoneCode();
		this.taxIdLabel = country.getTaxIdLabel();
	}

	/**
	 * Compares the trimmed text with each country's code, name and currency code, ignoring case
	 * and in declaration order, then tries partial spellings, and falls back to Mexico for null,
	 * blank or unknown text. Because Ecuador is declared before Estados Unidos, USD returns
	 * ECUADOR, while US matches the Estados Unidos code. Peru without the accent misses the exact
	 * name and is caught by the PERU substring check.
	 */
	public static Country findCountry(String value) {
		if (value == null || value.trim().isEmpty()) return Country.MEXICO;
		String normalized = value.trim().toUpperCase(Locale.ROOT);
		for (Country c : Country.values()) {
			if (c.getCode().equalsIgnoreCase(normalized)
					|| c.getName().equalsIgnoreCase(normalized)
					|| c.getCurrencyCode().equalsIgnoreCase(normalized)) {
				return c;
			}
		}
		// Substring checks catch longer or unaccented names, such as REPUBLICA ARGENTINA, that the
		// exact comparison misses.
		if (normalized.contains("PERU") || normalized.contains("PER\u00da")) return Country.PERU;
		if (normalized.contains("URUGUAY")) return Country.URUGUAY;
		if (normalized.contains("VENEZ")) return Country.VENEZUELA;
		if (normalized.contains("COLOMB")) return Country.COLOMBIA;
		if (normalized.contains("CHIL")) return Country.CHILE;
		if (normalized.contains("ARGENT")) return Country.ARGENTINA;
		if (normalized.contains("ECUAD")) return Country.ECUADOR;
		if (normalized.contains("ESPA") || normalized.contains("SPAIN")) return Country.ESPANA;
		if (normalized.contains("ESTADOS UNIDOS")
				|| normalized.equals("USA")
				|| normalized.equals("US")) return Country.ESTADOS_UNIDOS;
		if (normalized.contains("PARAG")) return Country.PARAGUAY;
		return Country.MEXICO;
	}

	/**
	 * Maps a country code, trimmed and ignoring case, to a fixed digit count: AR gives 4, CO and
	 * EC give 6, CL gives 7, and null or any other code gives 5.
	 */
	public static int roundingDigits(String countryCode) {
		if (countryCode == null) return 5;
		switch (countryCode.trim().toUpperCase(Locale.ROOT)) {
			case "AR": return 4;
			case "CO":
			case "EC": return 6;
			case "CL": return 7;
			default: return 5;
		}
	}

	public static JComboBox<Country> createCountryCombo(String currentCode) {
		// Lists Mexico first, then the others alphabetically by name, unlike the enum's
		// declaration order.
		JComboBox<Country> cb = new JComboBox<>(new Country[] {
				Country.MEXICO,
				Country.ARGENTINA,
				Country.CHILE,
				Country.COLOMBIA,
				Country.ECUADOR,
				Country.ESPANA,
				Country.ESTADOS_UNIDOS,
				Country.PARAGUAY,
				Country.PERU,
				Country.URUGUAY,
				Country.VENEZUELA
		});
		cb.setRenderer(new DefaultListCellRenderer() {
			@Override
			public final Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// The superclass call keeps the standard selection colors and borders; only the
				// text is replaced by the upper-cased country name.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof Country) {
					setText(((Country) value).getName().toUpperCase(Locale.ROOT));
				}
				return this;
			}
		});
		// Selection goes through findCountry, so a null or unrecognized code preselects Mexico.
		cb.setSelectedItem(findCountry(currentCode));
		return cb;
	}

	/**
	 * Builds the pattern #,##0 plus a point and one zero per decimal place, then applies the
	 * region's separators through the symbols object, so the pattern's comma and point stand for
	 * grouping and decimal. Argentina formats 1234.5f as $ 1.234,50, and Colombia, with no
	 * decimals, formats 1234567f as $ 1.234.567. Euro or Spain puts the symbol after the amount,
	 * as in 1.234,50 €. Neither roundCash nor the multiplier is applied here.
	 */
	public final String formatAmount(float value) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(decimalSeparator);
		symbols.setGroupingSeparator(groupingSeparator);

		StringBuilder pattern = new StringBuilder("#,##0");
		if (decimalPlaces > 0) {
			pattern.append(".");
			for (int i = 0; i < decimalPlaces; i++) pattern.append("0");
		}
		DecimalFormat df = new DecimalFormat(pattern.toString(), symbols);
		String amount = df.format(value);
		if ("EUR".equalsIgnoreCase(currencyCode) || "ES".equalsIgnoreCase(code)) {
			return amount + " " + currencySymbol;
		}
		return currencySymbol + " " + amount;
	}

	public final String getCode() { return code; }
	public final String getName() { return name; }
	public final String getCurrencyCode() { return currencyCode; }
	public final String getCurrencySymbol() { return currencySymbol; }
	/**
	 * Overrides only this instance; the next setCountry call restores the country's symbol.
	 */
	public final void setCurrencySymbol(String currencySymbol) { this.currencySymbol = currencySymbol; }
	public final int getDecimalPlaces() { return decimalPlaces; }
	public final char getDecimalSeparator() { return decimalSeparator; }
	public final char getGroupingSeparator() { return groupingSeparator; }
	public final String getTax() { return tax; }
	public final void setTax(String tax) { this.tax = tax; }
	/**
	 * An empty or null secondary label reads as IEPS, so Estados Unidos and Paraguay, whose label
	 * is empty, report IEPS.
	 */
	public final String getSecondaryTax() { return secondaryTax == null || secondaryTax.isEmpty() ? "IEPS" : secondaryTax; }
	public final void setSecondaryTax(String secondaryTax) { this.secondaryTax = secondaryTax; }
	public final float getTaxRate() { return taxRate; }
	public final void setTaxRate(float taxRate) { this.taxRate = taxRate; }
	public final String getPhoneCode() { return phoneCode; }
	public final String getTaxIdLabel() { return taxIdLabel; }
	public final boolean isRoundCash() { return roundCash; }
	public final void setRoundCash(boolean roundCash) { this.roundCash = roundCash; }
	public final float getMultiplier() { return multiplier; }
	public final void setMultiplier(float multiplier) { this.multiplier = multiplier; }

	// Nombres con que otras partes llaman a los mismos datos.
	public final String getCurrency() { return getCurrencyCode(); }
	public final String getCountry() { return getCode(); }
	public final String getCountryCode() { return getCode(); }
	public final String getPrimaryTaxLabel() { return getTax(); }
	public final String getFirstTaxLabel() { return getTax(); }
	public final String getFirstTaxName() { return getTax(); }
	public final String getNombreImpuesto1() { return getTax(); }
	public final String getNombreIva() { return getTax(); }
	/**
	 * These secondary aliases go through getSecondaryTax, so they also give IEPS for an empty
	 * label.
	 */
	public final String getSecondaryTaxLabel() { return getSecondaryTax(); }
	public final String getSecondTaxLabel() { return getSecondaryTax(); }
	public final String getSecondTaxName() { return getSecondaryTax(); }
	public final String getNombreImpuesto2() { return getSecondaryTax(); }
	public final String getNombreIeps() { return getSecondaryTax(); }
}
