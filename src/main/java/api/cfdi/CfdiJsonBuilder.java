/*
 * Builds the CFDI 4.0 invoice as a JSON object ready to be sent to a PAC for stamping.
 * buildInvoice turns each sale detail into a ConceptLine. It takes the product's tax rates, or the
 * catalog's, or a default IVA, splits the tax-included price into a pre-tax unit value with
 * TaxCalculator and maps the presentation text to a SAT unit code. buildPublicInvoice takes
 * ready-made lines for a global invoice to the general public. Both return buildCfdi, which writes
 * the header, issuer, receptor and each concept with its transferred taxes in one pass, collecting
 * the totals and tax summary as it goes. The class's one static field is the date formatter, used
 * under a lock.
 */
package api.cfdi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modelo.cliente.Cliente;
import modelo.impuesto.Impuesto;
import modelo.impuesto.IssuerConfig;
import modelo.impuesto.ProductoImpuesto;
import modelo.producto.Producto;
import modelo.ventas.DetalleVenta;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CfdiJsonBuilder {

	/**
	 * Maps an Impuesto factor type to the CFDI TipoFactor spelling, ignoring case: CUOTA gives
	 * Cuota, EXENTO gives Exento, and null or any other value, such as TASA, gives Tasa. The
	 * result is also part of the tax summary key in buildCfdi.
	 */
	private static String mapFactorType(String factorType) {
		if (factorType == null)
			return "Tasa";
		if (factorType.equalsIgnoreCase("CUOTA"))
			return "Cuota";
		if (factorType.equalsIgnoreCase("EXENTO"))
			return "Exento";
		return "Tasa";
	}

	/**
	 * Shared by every buildCfdi call; SimpleDateFormat keeps mutable state and is not thread-safe,
	 * so its use is wrapped in a synchronized block. It formats in the JVM's default time zone and
	 * writes no zone suffix.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Representa un concepto / producto en la factura para agrupación general de
	 * salida.
	 */
	public static final class ConceptLine {
		private String claveProdServ = "01010101";
		private String noIdentificacion = "";
		private float quantity = 1f;
		private String claveUnidad = "H87";
		private String unit = "PIEZA";
		private String description = "";
		private float unitValue = 0f; // Precio unitario antes de impuestos
		private float amount = 0f; // Importe total de los conceptos antes de impuestos
		private float discount = 0f;
		private String taxObject = "02"; // 01 no objeto, 02 sí objeto, 03 especial
		private List<Impuesto> taxes = new ArrayList<>();

		/**
		 * Normalizes its inputs: a null or empty product key becomes 01010101, a null identifier
		 * or description becomes empty, an empty unit key becomes H87, a null or empty unit name
		 * becomes PIEZA, and null taxes become an empty list. Quantity, unit value, amount,
		 * discount and the tax object code are stored as given; buildCfdi rounds the amounts only
		 * when writing them.
		 */
		public ConceptLine(String claveProdServ, String noIdentificacion, float quantity, String claveUnidad,
				String unit, String description, float unitValue, float amount, float discount, String taxObject,
				List<Impuesto> taxes) {
			this.claveProdServ = (claveProdServ == null || claveProdServ.isEmpty()) ? "01010101" : claveProdServ;
			this.noIdentificacion = (noIdentificacion != null) ? noIdentificacion : "";
			this.quantity = quantity;
			this.claveUnidad = (!claveUnidad.isEmpty()) ? claveUnidad : "H87";
			this.unit = (unit != null && !unit.isEmpty()) ? unit : "PIEZA";
			this.description = (description != null) ? description : "";
			this.unitValue = unitValue;
			this.amount = amount;
			this.discount = discount;
			this.taxObject = taxObject;
			this.taxes = (taxes != null) ? taxes : new ArrayList<>();
		}

		public final String getClaveProdServ() {
			return claveProdServ;
		}

		public final String getNoIdentificacion() {
			return noIdentificacion;
		}

		public final float getQuantity() {
			return quantity;
		}

		public final String getClaveUnidad() {
			return claveUnidad;
		}

		public final String getUnit() {
			return unit;
		}

		public final String getDescription() {
			return description;
		}

		public final float getUnitValue() {
			return unitValue;
		}

		public final float getAmount() {
			return amount;
		}

		public final float getDiscount() {
			return discount;
		}

		public final String getTaxObject() {
			return taxObject;
		}

		public final List<Impuesto> getTaxes() {
			return taxes;
		}
	}

	/**
	 * Construye el objeto JSON de la factura de acuerdo a los catálogos configurados, 
	 * incluyendo el listado de DetalleVenta del punto de venta, el cliente y el emisor.
	 */
	public static JSONObject buildInvoice(IssuerConfig issuer, Cliente cliente, List<DetalleVenta> detalles,
			String formaPago, String metodoPago, String usoCfdi) {

		// Each sale detail becomes one concept line, in the order of the detail list; an empty
		// list yields a CFDI with no concepts, zero totals and no Impuestos summary.
		List<ConceptLine> conceptLines = new ArrayList<>();
		for (DetalleVenta detalle : detalles) {
			// A detail without a loaded product gets a Producto built from its product id, and
			// that object supplies the rate lookup, SAT key, barcode and description.
			Producto productoObj = detalle.getProducto() != null ? detalle.getProducto()
					: new Producto(detalle.getIdProducto());
			List<Impuesto> productRates = ProductoImpuesto.findByProducto(productoObj.getId());

			// Inyectar impuestos de catálogo si el producto no tiene configuraciones especiales
			if (productRates.isEmpty()) {
				productRates = TaxCatalog.getInstance().getRates();
			}

			// Fallback de tasas default grabadas si está vacío
			if (productRates == null || productRates.isEmpty()) {
				productRates = new ArrayList<>();
				// The same default rate is built again in buildCfdi for a taxed line whose rate
				// list is empty.
				productRates.add(new Impuesto("MX", "IVA 16%", "TRASLADO", "TASA", 0.16f, "002", true));
			}

			// Clave SAT del producto
			String claveSat = productoObj.getClaveSatAlias();
			// A key of only spaces counts as blank and also falls back to the generic 01010101
			// key.
			if (claveSat == null || claveSat.trim().isEmpty()) {
				claveSat = "01010101";
			}

			// The sale price is taken as tax-included, so TaxCalculator divides it by the combined
			// IEPS and IVA factor to get the pre-tax unit value; e.g. 125.28 with IEPS 0.08 and
			// IVA 0.16 gives 125.28 / 1.2528 = 100.00. Only that subtotal is used here, because
			// buildCfdi recomputes each tax from the line amount.
			TaxCalculator.TaxResult taxDesglose = TaxCalculator.calculateTaxes(detalle.getPrecioVenta(), productRates);
			float subtotalBase = taxDesglose.getSubtotal();

			String unitSat = "H87"; // PIEZA
			String unitName = detalle.getPresentacion();
			
			// Mapear unidades a códigos SAT oficiales
			if (unitName != null && !unitName.isEmpty()) {
				// The upper-cased presentation is tested by substring in this order and the first
				// match wins, so CAJA 12 KG maps to XBX, not KGM; a presentation matching none of
				// the tests, or an empty one, keeps H87.
				if (unitName.toUpperCase().contains("CAJA")) {
					unitSat = "XBX"; // Caja
				} else if (unitName.toUpperCase().contains("PAQUETE") || unitName.toUpperCase().contains("PAQ")) {
					unitSat = "XPK"; // Paquete
				} else if (unitName.toUpperCase().contains("KG") || unitName.toUpperCase().contains("KILO")) {
					unitSat = "KGM"; // Kilogramo
				} else if (unitName.toUpperCase().contains("LITRO") || unitName.toUpperCase().contains("LT")) {
					unitSat = "LTR"; // Litro
				}
			}

			// The line Importe is the rounded pre-tax unit value times the quantity, e.g. 100.00
			// times 3 = 300.00; the discount stays separate and is subtracted only when taxes and
			// the total are computed.
			float importeCalculado = TaxCalculator.roundTo(subtotalBase * detalle.getCantidad(), 2);

			// Every line from a sale is marked tax object 02, so buildCfdi writes an Impuestos
			// node for each of them; the presentation text, not the SAT code, becomes the Unidad
			// name.
			conceptLines.add(new ConceptLine(claveSat, productoObj.getCodigoBarras(), detalle.getCantidad(), unitSat,
					detalle.getPresentacion(), productoObj.getDescripcion(), subtotalBase, importeCalculado, detalle.getDescuento(),
					"02", productRates));
		}

		// Not a global invoice, so the period arguments are null and the receptor is taken from
		// the customer.
		return buildCfdi(issuer, cliente, formaPago, metodoPago, usoCfdi, conceptLines, false, null, null, null);
	}

	/**
	 * Construye CFDI de Global para público general.
	 */
	public static JSONObject buildPublicInvoice(IssuerConfig issuer, String periodicidad, String meses, String anio,
			List<ConceptLine> concepts) {
		// This customer only carries a name, because with the global flag set buildCfdi writes the
		// fixed general-public receptor and ignores the customer's fields.
		Cliente publico = new Cliente();
		publico.setNombre("PUBLICO EN GENERAL");
		// Payment form 01, method PUE and use S01 are fixed here; the caller supplies already
		// built concept lines, so no rate lookup or price split happens on this path.
		return buildCfdi(issuer, publico, "01", "PUE", "S01", concepts, true, periodicidad, meses, anio);
	}

	/**
	 * Writes the header, the optional InformacionGlobal, Emisor and Receptor first, then each
	 * concept with its Traslados while running sums are kept. SubTotal, Descuento, Total and the
	 * Impuestos summary are written after the loop because they depend on every line.
	 */
	private static JSONObject buildCfdi(IssuerConfig issuer, Cliente cliente, String formaPago, String metodoPago,
			String usoCfdi, List<ConceptLine> concepts, boolean global, String periodicidad, String meses,
			String anio) {

		JSONObject cfdi = new JSONObject();
		cfdi.put("Version", "4.0");
		cfdi.put("Serie", issuer.getSerieDefault());
		// The folio is the issuer's last folio plus one, read without advancing it; InvoiceService
		// advances the counter only after a successful stamp.
		cfdi.put("Folio", String.valueOf(issuer.getUltimoFolio() + 1));

		// Formato obligatorio Date Timestamp Y-m-dTH:i:s
		String fechaStr;
		synchronized (dateFormat) {
			fechaStr = dateFormat.format(new Date());
		}
		cfdi.put("Fecha", fechaStr);
		// Only null payment form or method fall back to 01 and PUE; an empty string is written as
		// it is.
		cfdi.put("FormaPago", (formaPago != null) ? formaPago : "01"); // Efectivo
		cfdi.put("MetodoPago", (metodoPago != null) ? metodoPago : "PUE"); // Pago en una sola exhibición
		cfdi.put("TipoDeComprobante", "I"); // Ingreso por defecto
		cfdi.put("Moneda", "MXN");
		cfdi.put("TipoCambio", "1");
		cfdi.put("LugarExpedicion", issuer.getCodigoPostalFiscal());
		cfdi.put("Exportacion", "01"); // No aplica

		// Datos globales si aplica factura global de periodo
		if (global) {
			JSONObject globalInfo = new JSONObject();
			globalInfo.put("Periodicidad", (periodicidad != null) ? periodicidad : "01"); // Diario
			globalInfo.put("Meses", (meses != null) ? meses : "01"); // Enero
			// A null year defaults to the current one, formatted by a local formatter that needs
			// no lock; a null period or month defaults to 01.
			globalInfo.put("Año", (anio != null) ? anio : new SimpleDateFormat("yyyy").format(new Date()));
			cfdi.put("InformacionGlobal", globalInfo);
		}

		// Emisor
		JSONObject emisor = new JSONObject();
		emisor.put("Rfc", issuer.getRfc());
		// An empty legal name falls back to the trade name.
		emisor.put("Nombre", issuer.getRazonSocial().isEmpty() ? issuer.getNombreComercial() : issuer.getRazonSocial());
		emisor.put("RegimenFiscal", issuer.getRegimenFiscal());
		cfdi.put("Emisor", emisor);

		// Receptor
		JSONObject receptor = new JSONObject();
		if (global) {
			// For a global invoice the receptor is fixed: generic RFC, general-public name, the
			// issuer's own postal code, regime 616 and use S01, whatever the customer object
			// holds.
			receptor.put("Rfc", "XAXX010101000");
			receptor.put("Nombre", "PUBLICO EN GENERAL");
			receptor.put("DomicilioFiscalReceptor", issuer.getCodigoPostalFiscal());
			receptor.put("RegimenFiscalReceptor", "616"); // Sin obligaciones fiscales
			receptor.put("UsoCFDI", "S01"); // Sin efectos fiscales
		} else {
			String rfc = cliente.getRfc();
			// The customer's RFC is upper-cased and trimmed; a null or empty one becomes the
			// generic XAXX010101000.
			receptor.put("Rfc", (rfc != null && !rfc.isEmpty()) ? rfc.toUpperCase().trim() : "XAXX010101000");
			String nombre = cliente.getRazonSocial();
			// The legal name is preferred over the plain name; if the fallback name is null the
			// receptor becomes PUBLICO EN GENERAL.
			if (nombre == null || nombre.isEmpty())
				nombre = cliente.getNombre();
			receptor.put("Nombre", (nombre != null) ? nombre.toUpperCase().trim() : "PUBLICO EN GENERAL");
			String dom = cliente.getCodigoPostalFiscal();
			// A customer without a fiscal postal code gets the issuer's; the regime defaults to
			// 616 and the use to G03 when null or empty.
			receptor.put("DomicilioFiscalReceptor",
					(dom != null && !dom.isEmpty()) ? dom : issuer.getCodigoPostalFiscal());
			String regimen = cliente.getRegimenFiscal();
			receptor.put("RegimenFiscalReceptor", (regimen != null && !regimen.isEmpty()) ? regimen : "616");
			receptor.put("UsoCFDI", (usoCfdi != null && !usoCfdi.isEmpty()) ? usoCfdi : "G03");
		}
		cfdi.put("Receptor", receptor);

		// Conceptos / Productos
		JSONArray conceptsArray = new JSONArray();
		// These sums stay unrounded across lines; each is rounded once when the header totals are
		// written.
		float totalSubtotalProductos = 0f;
		float totalDescuentosGlobales = 0f;
		float totalImpuestosTrasladadosGlobal = 0f;

		// Totales globales para el bloque general Impuestos
		Map<String, JSONObject> globalTaxesAgr = new HashMap<>();

		for (ConceptLine line : concepts) {
			JSONObject conceptObj = new JSONObject();
			conceptObj.put("ClaveProdServ", line.getClaveProdServ());
			// NoIdentificacion is left out when empty, as with a product that has no barcode.
			if (!line.getNoIdentificacion().isEmpty()) {
				conceptObj.put("NoIdentificacion", line.getNoIdentificacion());
			}
			conceptObj.put("Cantidad", line.getQuantity());
			conceptObj.put("ClaveUnidad", line.getClaveUnidad());
			conceptObj.put("Unidad", line.getUnit());
			conceptObj.put("Descripcion", line.getDescription());
			conceptObj.put("ValorUnitario", TaxCalculator.roundTo(line.getUnitValue(), 2));
			conceptObj.put("Importe", TaxCalculator.roundTo(line.getAmount(), 2));
			// Descuento appears only for a positive discount; a zero or negative one is neither
			// written nor added to the header sum.
			if (line.getDiscount() > 0) {
				conceptObj.put("Descuento", TaxCalculator.roundTo(line.getDiscount(), 2));
				totalDescuentosGlobales += line.getDiscount();
			}
			conceptObj.put("ObjetoImp", line.getTaxObject());

			// SubTotal adds the line amounts before any discount.
			totalSubtotalProductos += line.getAmount();

			// Only tax object 02 gets a per-concept Impuestos node and feeds the tax totals; lines
			// with 01 or 03 count only toward SubTotal and Descuento.
			if ("02".equals(line.getTaxObject())) {
				JSONObject impuestosNodo = new JSONObject();
				JSONArray trasladosNodo = new JSONArray();

				List<Impuesto> rates = line.getTaxes();
				// Null or empty rates fall back to a single default IVA, so a taxed line with no
				// rates still gets one traslado.
				if (rates == null || rates.isEmpty()) {
					rates = new ArrayList<>();
					rates.add(new Impuesto("MX", "IVA 16%", "TRASLADO", "TASA", 0.16f, "002", true));
				}

				// The concept's IEPS (003) as emitted below, which the IVA (002) base includes.
				float iepsConcepto = 0f;
				// Each active transferred IEPS adds its own rounded amount on the discounted line
				// amount, e.g. (300.00 - 0) times 0.08 = 24.00; here the match is by code 003
				// only.
				for (Impuesto r : rates)
					if (r.isActivo() && "TRASLADO".equalsIgnoreCase(r.getTipo()) && "003".equals(r.getCodigoTributario()))
						iepsConcepto += TaxCalculator.roundTo((line.getAmount() - line.getDiscount()) * r.getTasaOCuota(), 2);

				// Inactive rates and any type other than TRASLADO are skipped, so withholdings do
				// not appear in the CFDI built here.
				for (Impuesto r : rates) {
					if (!r.isActivo())
						continue;
					if ("TRASLADO".equalsIgnoreCase(r.getTipo())) {
						// La base es el Importe del concepto antes de impuestos (amount inputted)
						// menos el descuento específico del concepto; la del IVA suma además el
						// IEPS del concepto, como lo cobra la venta (TaxCalculator)
						float baseImpuesto = line.getAmount() - line.getDiscount();
						if ("002".equals(r.getCodigoTributario()) && iepsConcepto > 0)
							baseImpuesto = TaxCalculator.roundTo(baseImpuesto + iepsConcepto, 2);
						// Example: Importe 300.00, no discount, rate 0.16 gives base 300.00 and
						// Importe 48.00; with IEPS 0.08 (24.00) the IVA base is 324.00 and its
						// Importe 51.84.
						float importeImpuesto = baseImpuesto * r.getTasaOCuota();
						importeImpuesto = TaxCalculator.roundTo(importeImpuesto, 2);
						// The header tax total adds the rounded per-concept amounts, so it equals
						// the sum of every Traslado Importe written.
						totalImpuestosTrasladadosGlobal += importeImpuesto;

						JSONObject trasl = new JSONObject();
						trasl.put("Base", TaxCalculator.roundTo(baseImpuesto, 2));
						trasl.put("Impuesto", r.getCodigoTributario());
						trasl.put("TipoFactor", mapFactorType(r.getTipoFactor()));
						// TasaOCuota is written as a six-decimal string, e.g. 0.16 becomes
						// 0.160000.
						trasl.put("TasaOCuota", String.format("%.6f", r.getTasaOCuota()));
						trasl.put("Importe", importeImpuesto);
						trasladosNodo.put(trasl);

						// Agregar a los agregados de impuestos globales
						String key = r.getCodigoTributario() + "_" + mapFactorType(r.getTipoFactor()) + "_" + String.format("%.6f", r.getTasaOCuota());
						// The first line with a key stores its base and amount as they are; later
						// lines add to them and round, e.g. IVA 0.16 on bases 300.00 and 100.00
						// merges into Base 400.00 and Importe 64.00 under key 002_Tasa_0.160000.
						if (!globalTaxesAgr.containsKey(key)) {
							JSONObject agr = new JSONObject();
							agr.put("Base", baseImpuesto);
							agr.put("Impuesto", r.getCodigoTributario());
							agr.put("TipoFactor", mapFactorType(r.getTipoFactor()));
							agr.put("TasaOCuota", String.format("%.6f", r.getTasaOCuota()));
							agr.put("Importe", importeImpuesto);
							globalTaxesAgr.put(key, agr);
						} else {
							JSONObject agr = globalTaxesAgr.get(key);
							agr.put("Base", TaxCalculator.roundTo((float) agr.getDouble("Base") + baseImpuesto, 2));
							agr.put("Importe", TaxCalculator
									.roundTo((float) agr.getDouble("Importe") + importeImpuesto, 2));
						}
					}
				}
				impuestosNodo.put("Traslados", trasladosNodo);
				conceptObj.put("Impuestos", impuestosNodo);
			}
			conceptsArray.put(conceptObj);
		}
		cfdi.put("Conceptos", conceptsArray);

		// Totales de cabecera
		float subtotal = TaxCalculator.roundTo(totalSubtotalProductos, 2);
		float totalImpuestosGlobal = TaxCalculator.roundTo(totalImpuestosTrasladadosGlobal, 2);
		float descuento = TaxCalculator.roundTo(totalDescuentosGlobales, 2);
		// Total subtracts the unrounded discount sum and adds the rounded tax total, e.g. SubTotal
		// 300.00, no discount, IEPS 24.00 and IVA 51.84 give 375.84.
		float totalCfdi = TaxCalculator.roundTo(subtotal - totalDescuentosGlobales + totalImpuestosGlobal, 2);

		cfdi.put("SubTotal", subtotal);
		if (totalDescuentosGlobales > 0) {
			cfdi.put("Descuento", descuento);
		}
		cfdi.put("Total", totalCfdi);

		// The summary node is written only when at least one concept produced a traslado; since
		// the entries come from a HashMap, their order in Traslados does not follow line order.
		if (!globalTaxesAgr.isEmpty()) {
			JSONObject impuestosGlobal = new JSONObject();
			impuestosGlobal.put("TotalImpuestosTrasladados", totalImpuestosGlobal);
			JSONArray trasladosGlobal = new JSONArray();
			for (JSONObject agr : globalTaxesAgr.values()) {
				trasladosGlobal.put(agr);
			}
			impuestosGlobal.put("Traslados", trasladosGlobal);
			cfdi.put("Impuestos", impuestosGlobal);
		}

		return cfdi;
	}
}
