/*
 * Issues a stamped CFDI for a sale. emitInvoice resolves the issuer and customer, builds the JSON
 * with CfdiJsonBuilder and sends it to the PAC through the single SwPacClient. On success it
 * advances the folio, writes the returned CFDI to disk and saves the invoice, its detail rows and
 * the link to the sale. Every outcome comes back as an EmitResult rather than as a thrown
 * exception. The class has one eagerly created instance, so all callers share the same PAC client.
 */
package api.cfdi;

import api.AppUtils;
import api.tax.pac.SwPacClient;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import modelo.cliente.Cliente;
import modelo.impuesto.Invoice;
import modelo.impuesto.InvoiceDetail;
import modelo.impuesto.IssuerConfig;
import modelo.ventas.DetalleVenta;
import modelo.ventas.Sale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Orquesta la emisión de facturas (CFDI 4.0): construye el JSON, lo timbra con
 * el PAC y guarda la factura y sus detalles.
 */
public class InvoiceService {

	private static final Logger logger = LogManager.getLogger(InvoiceService.class);
	private static final InvoiceService instance = new InvoiceService();

	private final SwPacClient pacClient;

	private InvoiceService() {
		this.pacClient = new SwPacClient();
	}

	public static InvoiceService getInstance() {
		return instance;
	}

	/**
	 * Outcome of emitInvoice: a success flag, a message for the user, and the saved invoice on
	 * success or null on failure.
	 */
	public static final class EmitResult {
		private final boolean success;
		private final String message;
		private final Invoice invoice;

		public EmitResult(boolean success, String message, Invoice invoice) {
			this.success = success;
			this.message = message;
			this.invoice = invoice;
		}

		public final boolean getSuccess() {
			return success;
		}

		public final String getMessage() {
			return message;
		}
	}

	/**
	 * Proceso orquestado de emisión de factura timbrada.
	 */
	public final EmitResult emitInvoice(Sale sale, List<DetalleVenta> details, Cliente customer,
			IssuerConfig issuer, String satPaymentForm, String satPaymentMethod, String satCfdiPurpose) {

		// A null issuer falls back to the configured default; if there is none, or its PAC token
		// is empty, nothing is built or sent.
		if (issuer == null) {
			issuer = IssuerConfig.findDefault();
		}

		if (issuer == null) {
			return new EmitResult(false, "No hay datos de empresa emisora configurados para facturar.", null);
		}

		if (issuer.getPacToken().isEmpty()) {
			return new EmitResult(false,
					"El emisor seleccionado no tiene configurado un Token de PAC SW sapien.", null);
		}

		// Without a customer the invoice is addressed to the general public, using the issuer's
		// postal code as the fiscal address.
		if (customer == null) {
			customer = new Cliente();
			customer.setNombre("PUBLICO EN GENERAL");
			customer.setRfc("XAXX010101000");
			customer.setCodigoPostalFiscal(issuer.getCodigoPostalFiscal());
			customer.setRegimenFiscal("616");
		}

		try {
			// 1. Construir el JSON del CFDI
			JSONObject jsonRequest = CfdiJsonBuilder.buildInvoice(issuer, customer, details,
					satPaymentForm, satPaymentMethod, satCfdiPurpose);

			// 2. Timbrar con el PAC
			SwPacClient.StampResult stampRes = pacClient.timbrar(issuer, jsonRequest);
			// A failed stamp returns before the folio is advanced and before any file or record is
			// written.
			if (!stampRes.isSuccess()) {
				logger.error("Error timbrando CFDI: {}", stampRes.getErrorMessage());
				return new EmitResult(false, "Error al timbrar con el SAT: " + stampRes.getErrorMessage(), null);
			}

			// 3. Obtener el siguiente folio
			int fNewFolio = issuer.nextFolio();

			// 4. Guardar el XML timbrado en la carpeta de facturas
			String basePathDir = AppUtils.getBasePath() + "facturas" + File.separator;
			File baseDir = new File(basePathDir);
			if (!baseDir.exists()) {
				baseDir.mkdirs();
			}

			// Files are named serie_folio_uuid; the PDF path is only recorded in the invoice, and
			// no PDF is written here.
			String fileNameBase = issuer.getSerieDefault() + "_" + fNewFolio + "_" + stampRes.getUuid();
			String xmlFilePath = basePathDir + fileNameBase + ".xml";
			String pdfFilePath = basePathDir + fileNameBase + ".pdf";

			// Guardar XML si el PAC lo devolvió
			if (!stampRes.getCfdiBase64().isEmpty()) {
				// The PAC's CFDI string is written to the file as returned, without decoding, and
				// is also stored in the record; when it is empty no XML file is created.
				Files.writeString(new File(xmlFilePath).toPath(), stampRes.getCfdiBase64());
			}

			// 5. Insertar registro de la factura
			Invoice invoice = new Invoice();
			invoice.setIdEmisor(issuer.getId());
			invoice.setIdCliente(customer.getId());
			invoice.setIdVenta(sale != null ? sale.getId() : null);
			invoice.setUuid(stampRes.getUuid());
			invoice.setSerie(issuer.getSerieDefault());
			invoice.setFolio(fNewFolio);
			// Both the emission and stamping dates come from the Fecha sent in the request, with T
			// replaced by a space.
			invoice.setFechaEmision(jsonRequest.optString("Fecha", "").replace("T", " "));
			invoice.setFechaTimbrado(jsonRequest.optString("Fecha", "").replace("T", " "));
			invoice.setTipoComprobante("I");
			invoice.setGlobal(false);
			invoice.setFormaPagoSat(satPaymentForm != null ? satPaymentForm : "01");
			invoice.setMetodoPagoSat(satPaymentMethod != null ? satPaymentMethod : "PUE");
			// Amounts are read back from the request JSON, so they match what was stamped; a
			// missing Descuento, as when no line has a discount, stores 0.
			invoice.setSubtotal((float) jsonRequest.optDouble("SubTotal", 0.0));
			invoice.setDescuento((float) jsonRequest.optDouble("Descuento", 0.0));
			invoice.setTotal((float) jsonRequest.optDouble("Total", 0.0));
			invoice.setEstado("TIMBRADA");
			invoice.setSelloEmisor(stampRes.getSelloCfdi());
			invoice.setSelloSat(stampRes.getSelloSat());
			invoice.setCadenaOriginal(stampRes.getCadenaOriginal());
			invoice.setNoCertificadoSat(stampRes.getNoCertificadoSat());
			invoice.setXmlTimbrado(stampRes.getCfdiBase64());
			invoice.setPdfRuta(pdfFilePath);
			invoice.setQrCadena(stampRes.getQrCode());

			// The generated key is what links each detail row and the sale to this invoice.
			int generatedInvoiceId = invoice.save();
			invoice.setId(generatedInvoiceId);

			// 6. Insertar los detalles de la factura
			for (DetalleVenta d : details) {
				InvoiceDetail fd = new InvoiceDetail();
				fd.setIdFactura(generatedInvoiceId);
				fd.setIdProducto(d.getIdProducto());
				fd.setDescripcion(d.getProducto().getDescripcion());
				fd.setCantidad(d.getCantidad());
				// The detail keeps the sale's tax-included unit price and importe, not the pre-tax
				// ValorUnitario sent in the CFDI.
				fd.setValorUnitario(d.getPrecioVenta());
				fd.setImporte(d.getImporte());
				fd.setDescuento(d.getDescuento());
				fd.save();
			}

			// 7. Relacionar con venta si existe
			if (sale != null && sale.getId() > 0) {
				sale.setFactura(generatedInvoiceId, "TIMBRADA");
			}

			return new EmitResult(true,
					"Factura timbrada exitosamente con Folio " + issuer.getSerieDefault() + "-" + fNewFolio, invoice);

		} catch (Exception e) {
			logger.error("Excepción durante proceso de facturación: {}", e.getMessage(), e);
			return new EmitResult(false, "Excepción al emitir factura: " + e.getMessage(), null);
		}
	}
}
