/*
 * Splits a tax-included price into its pre-tax base and tax amounts, with every amount rounded
 * half-up to two decimals. calculateTaxes sorts the active rates into IEPS, IVA and others, then
 * divides the price by the combined IEPS and IVA factor. It charges IEPS on that base, IVA on the
 * base plus IEPS and the others on the base, and returns them as TaxLine entries inside a
 * TaxResult. CfdiJsonBuilder reads only the resulting subtotal.
 */
package api.cfdi;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import modelo.impuesto.Impuesto;

public final class TaxCalculator {

	/**
	 * Rounds half-up at two decimal places through BigDecimal, e.g. 0.125 becomes 0.13; the float
	 * is widened to double first and the result is turned back into a float.
	 */
	public static float roundTo(float value, int places) {
		BigDecimal bd = BigDecimal.valueOf(value);
		bd = bd.setScale(2, RoundingMode.HALF_UP);
		return bd.floatValue();
	}

	/**
	 * One tax's result; its base and amount are rounded when it is constructed.
	 */
	public static final class TaxLine {
		private String name;
		private String type;
		private String factorType;
		private float rate;
		private float base;
		private float amount;
		private String code;

		public TaxLine(String name, String type, String factorType, float rate, float base, float amount, String code) {
			this.name = name;
			this.type = type;
			this.factorType = factorType;
			this.rate = rate;
			this.base = roundTo(base, 2);
			this.amount = roundTo(amount, 2);
			this.code = code;
		}
	}

	/**
	 * The constructor rounds every total; total is the input price as given and is not recomputed
	 * from the parts.
	 */
	public static final class TaxResult {
		private float subtotal;
		private float totalTransferred;
		private float totalRetained;
		private float total;
		private List<TaxLine> lines = new ArrayList<>();

		public TaxResult(float subtotal, float totalTransferred, float totalRetained, float total,
				List<TaxLine> lines) {
			this.subtotal = roundTo(subtotal, 2);
			this.totalTransferred = roundTo(totalTransferred, 2);
			this.totalRetained = roundTo(totalRetained, 2);
			this.total = roundTo(total, 2);
			this.lines = lines;
		}

		public final float getSubtotal() {
			return subtotal;
		}

		public final float getTotalTransferred() {
			return totalTransferred;
		}
	}

	/**
	 * Desglosa un precio de venta con impuestos incluidos en un subtotal base y
	 * las líneas de impuestos (IEPS, IVA y otros traslados o retenciones).
	 */
	public static TaxResult calculateTaxes(float unitPriceWithTax, List<Impuesto> rates) {
		// With no rates the whole price is the subtotal and no tax is taken out of it.
		if (rates == null || rates.isEmpty()) {
			return new TaxResult(unitPriceWithTax, 0f, 0f, unitPriceWithTax, new ArrayList<TaxLine>());
		}

		// Sumar tasas combinadas para encontrar el Subtotal desglosado
		float iepsRateSum = 0f;
		float ivaRateSum = 0f;

		Impuesto primaryIeps = null;
		Impuesto primaryIva = null;
		List<Impuesto> withholdings = new ArrayList<>();

		for (Impuesto r : rates) {
			if (!r.isActivo())
				continue;

			String code = r.getCodigoTributario();
			// A rate counts as IEPS by code 003 or by a name containing IEPS, and that test runs
			// before the IVA one; rates of one kind add up, and the last one seen is the rate
			// reported on the line.
			if ("003".equals(code) || r.getNombre().toUpperCase().contains("IEPS")) {
				iepsRateSum += r.getTasaOCuota();
				primaryIeps = r;
			} else if ("002".equals(code) || r.getNombre().toUpperCase().contains("IVA")
					|| r.getNombre().toUpperCase().contains("IGV")) {
				// IVA or IGV rates count only with factor TASA; one with any other factor joins
				// neither sum nor the list of other taxes.
				if ("TASA".equalsIgnoreCase(r.getTipoFactor())) {
					ivaRateSum += r.getTasaOCuota();
					primaryIva = r;
				}
			} else {
				withholdings.add(r);
			}
		}

		// Only IEPS and IVA are treated as included in the price, e.g. IEPS 0.08 and IVA 0.16 give
		// 1.08 times 1.16 = 1.2528, so 125.28 splits into 100.00; a non-positive factor falls back
		// to 1.
		double factor = (1.0 + iepsRateSum) * (1.0 + ivaRateSum);
		if (factor <= 0)
			factor = 1.0;

		float subtotal = roundTo((float) (unitPriceWithTax / factor), 2);

		List<TaxLine> lines = new ArrayList<>();
		float totalTransferred = 0f;
		float totalRetained = 0f;

		float remainingBase = subtotal;

		// IEPS (Aplica sobre el subtotal)
		if (iepsRateSum > 0 && primaryIeps != null) {
			float iepsAmt = roundTo(subtotal * iepsRateSum, 2);
			lines.add(new TaxLine(primaryIeps.getNombre(), primaryIeps.getTipo(), primaryIeps.getTipoFactor(),
					primaryIeps.getTasaOCuota(), subtotal, iepsAmt, primaryIeps.getCodigoTributario()));
			totalTransferred += iepsAmt;
			// IVA is charged on the base plus the IEPS amount: 100.00 + 8.00 = 108.00, and 108.00
			// times 0.16 = 17.28.
			remainingBase += iepsAmt;
		}

		// IVA / IGV (Aplica sobre Subtotal + IEPS)
		if (ivaRateSum > 0 && primaryIva != null) {
			float ivaAmt = roundTo(remainingBase * ivaRateSum, 2);
			lines.add(new TaxLine(primaryIva.getNombre(), primaryIva.getTipo(), primaryIva.getTipoFactor(),
					primaryIva.getTasaOCuota(), remainingBase, ivaAmt, primaryIva.getCodigoTributario()));
			totalTransferred += ivaAmt;
		}

		// Otros impuestos y retenciones (calculados sobre la base subtotal)
		for (Impuesto w : withholdings) {
			float amt = 0f;
			// A CUOTA rate is taken as a fixed amount, a TASA rate as a share of the subtotal, and
			// any other factor yields 0; type RETENCION adds to the retained total and any other
			// type to the transferred total.
			if ("CUOTA".equalsIgnoreCase(w.getTipoFactor())) {
				amt = roundTo(w.getTasaOCuota(), 2);
			} else if ("TASA".equalsIgnoreCase(w.getTipoFactor())) {
				amt = roundTo(subtotal * w.getTasaOCuota(), 2);
			}
			if ("RETENCION".equalsIgnoreCase(w.getTipo())) {
				totalRetained += amt;
			} else {
				totalTransferred += amt;
			}
			lines.add(new TaxLine(w.getNombre(), w.getTipo(), w.getTipoFactor(), w.getTasaOCuota(), subtotal, amt,
					w.getCodigoTributario()));
		}

		return new TaxResult(subtotal, totalTransferred, totalRetained, unitPriceWithTax, lines);
	}
}
