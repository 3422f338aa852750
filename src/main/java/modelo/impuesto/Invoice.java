/*
 * Maps one row of the factura table to an object and writes it back. An instance is filled either
 * by looking up an id with selectWhere or from a row array the caller already has; both paths go
 * through fillFromRow, which reads the cells by the index constants. save inserts every column
 * except id and the two cancellation fields, then keeps the returned value as id. update later
 * rewrites only the status, cancellation and PDF columns of the row with that id, so save or a
 * loaded row must supply a real id first.
 */
package modelo.impuesto;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;

import java.util.ArrayList;

public final class Invoice extends EntidadBase implements Cloneable {
    private static final long serialVersionUID = 1L;
    
    public static final String TABLE_NAME = "factura";
    
    /**
     * Positions of each column in a SELECT * row, in table order; fillFromRow depends on them, so
     * adding or reordering table columns means shifting these numbers too.
     */
    public static final int ID = 0;
    public static final int ID_EMISOR = 1;
    public static final int ID_CLIENTE = 2;
    public static final int ID_VENTA = 3;
    public static final int UUID = 4;
    public static final int SERIE = 5;
    public static final int FOLIO = 6;
    public static final int FECHA_EMISION = 7;
    public static final int FECHA_TIMBRADO = 8;
    public static final int TIPO_COMPROBANTE = 9;
    public static final int ES_GLOBAL = 10;
    public static final int PERIODICIDAD_GLOBAL = 11;
    public static final int MES_GLOBAL = 12;
    public static final int ANIO_GLOBAL = 13;
    public static final int FORMA_PAGO_SAT = 14;
    public static final int METODO_PAGO_SAT = 15;
    public static final int SUBTOTAL = 16;
    public static final int DESCUENTO = 17;
    public static final int TOTAL_IVA = 18;
    public static final int TOTAL_IEPS = 19;
    public static final int TOTAL = 20;
    public static final int ESTADO = 21;
    public static final int SELLO_EMISOR = 22;
    public static final int SELLO_SAT = 23;
    public static final int CADENA_ORIGINAL = 24;
    public static final int NO_CERTIFICADO_SAT = 25;
    public static final int XML_TIMBRADO = 26;
    public static final int PDF_RUTA = 27;
    public static final int QR_CADENA = 28;
    public static final int MOTIVO_CANCELACION = 29;
    public static final int UUID_SUSTITUCION = 30;

    /**
     * Stays 0 until a row is loaded or save stores the value returned by the insert; update uses
     * it in its WHERE clause.
     */
    private int id;
    private int idEmisor;
    private int idCliente;
    /**
     * Boxed so a missing sale can be held as null, which save writes as an unquoted SQL NULL.
     */
    private Integer idVenta;
    private String uuid = "";
    private String serie = "A";
    private int folio = 1;
    private String fechaEmision = "";
    private String fechaTimbrado = "";
    private String tipoComprobante = "I";
    
    // Datos para Ventas Globales
    private boolean esGlobal = false;
    private String periodicidadGlobal = "";
    private String mesGlobal = "";
    private String anioGlobal = "";
    
    private String formaPagoSat = "01";
    private String metodoPagoSat = "PUE";
    
    private float subtotal = 0.0f;
    private float descuento = 0.0f;
    private float totalIva = 0.0f;
    private float totalIeps = 0.0f;
    private float total = 0.0f;
    
    private String estado = "TIMBRADA";
    
    // Datos del timbrado CFDI
    private String selloEmisor = "";
    private String selloSat = "";
    private String cadenaOriginal = "";
    private String noCertificadoSat = "";
    private String xmlTimbrado = "";
    private String pdfRuta = "";
    private String qrCadena = "";

    // Sustitución / Cancelación
    private String motivoCancelacion = "";
    private String uuidSustitucion = "";

    public Invoice() {
        super(TABLE_NAME);
    }

    public Invoice(int id) {
        super(TABLE_NAME);
        // The int id is concatenated straight into the condition. When no row matches, fillFromRow
        // is never called and every field keeps its declared default, including id 0.
        ArrayList<String[]> data = DatabaseConnectionManager.getInstance().selectWhere(TABLE_NAME, "*", "id = " + id);
        if (data != null && !data.isEmpty()) {
            fillFromRow(data.get(0));
        }
    }

    public Invoice(String[] row) {
        super(TABLE_NAME);
        fillFromRow(row);
    }

    /**
     * Each field is guarded by the row length, so a short row fills the leading fields and leaves
     * the rest at their declared defaults. A null or empty array returns at once and changes
     * nothing. Cells are copied as they are, so a null cell becomes a null String field.
     */
    private void fillFromRow(String[] row) {
        if (row == null || row.length <= 0) return;
        this.id = AppUtils.toInt(row[ID]);
        this.idEmisor = row.length > ID_EMISOR ? AppUtils.toInt(row[ID_EMISOR]) : 0;
        this.idCliente = row.length > ID_CLIENTE ? AppUtils.toInt(row[ID_CLIENTE]) : 0;
        // A missing column, a null cell, an empty cell or the text "null" in any letter case all
        // give a null sale id. Any other text goes through AppUtils.toInt, so "15" becomes 15.
        this.idVenta = row.length > ID_VENTA && row[ID_VENTA] != null && !row[ID_VENTA].isEmpty() && !row[ID_VENTA].equalsIgnoreCase("null") ? AppUtils.toInt(row[ID_VENTA]) : null;
        this.uuid = row.length > UUID ? row[UUID] : "";
        this.serie = row.length > SERIE ? row[SERIE] : "A";
        this.folio = row.length > FOLIO ? AppUtils.toInt(row[FOLIO]) : 1;
        this.fechaEmision = row.length > FECHA_EMISION ? row[FECHA_EMISION] : "";
        this.fechaTimbrado = row.length > FECHA_TIMBRADO ? row[FECHA_TIMBRADO] : "";
        this.tipoComprobante = row.length > TIPO_COMPROBANTE ? row[TIPO_COMPROBANTE] : "I";
        // Only "1" or "true" (any case) count as global. "0", "yes" or a missing column all give
        // false.
        this.esGlobal = row.length > ES_GLOBAL && (row[ES_GLOBAL].equals("1") || row[ES_GLOBAL].equalsIgnoreCase("true"));
        this.periodicidadGlobal = row.length > PERIODICIDAD_GLOBAL ? row[PERIODICIDAD_GLOBAL] : "";
        this.mesGlobal = row.length > MES_GLOBAL ? row[MES_GLOBAL] : "";
        this.anioGlobal = row.length > ANIO_GLOBAL ? row[ANIO_GLOBAL] : "";
        this.formaPagoSat = row.length > FORMA_PAGO_SAT ? row[FORMA_PAGO_SAT] : "01";
        this.metodoPagoSat = row.length > METODO_PAGO_SAT ? row[METODO_PAGO_SAT] : "PUE";
        this.subtotal = row.length > SUBTOTAL ? AppUtils.toFloat(row[SUBTOTAL]) : 0.0f;
        this.descuento = row.length > DESCUENTO ? AppUtils.toFloat(row[DESCUENTO]) : 0.0f;
        this.totalIva = row.length > TOTAL_IVA ? AppUtils.toFloat(row[TOTAL_IVA]) : 0.0f;
        this.totalIeps = row.length > TOTAL_IEPS ? AppUtils.toFloat(row[TOTAL_IEPS]) : 0.0f;
        this.total = row.length > TOTAL ? AppUtils.toFloat(row[TOTAL]) : 0.0f;
        // A row too short to hold the status column is treated as "TIMBRADA", the same value as
        // the field default.
        this.estado = row.length > ESTADO ? row[ESTADO] : "TIMBRADA";
        this.selloEmisor = row.length > SELLO_EMISOR ? row[SELLO_EMISOR] : "";
        this.selloSat = row.length > SELLO_SAT ? row[SELLO_SAT] : "";
        this.cadenaOriginal = row.length > CADENA_ORIGINAL ? row[CADENA_ORIGINAL] : "";
        this.noCertificadoSat = row.length > NO_CERTIFICADO_SAT ? row[NO_CERTIFICADO_SAT] : "";
        this.xmlTimbrado = row.length > XML_TIMBRADO ? row[XML_TIMBRADO] : "";
        this.pdfRuta = row.length > PDF_RUTA ? row[PDF_RUTA] : "";
        this.qrCadena = row.length > QR_CADENA ? row[QR_CADENA] : "";
        this.motivoCancelacion = row.length > MOTIVO_CANCELACION ? row[MOTIVO_CANCELACION] : "";
        this.uuidSustitucion = row.length > UUID_SUSTITUCION ? row[UUID_SUSTITUCION] : "";
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    
    public void setIdEmisor(int idEmisor) { this.idEmisor = idEmisor; }
    public void setIdCliente(int idCliente) { this.idCliente = idCliente; }
    public void setIdVenta(Integer idVenta) { this.idVenta = idVenta; }
    
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    
    public String getSerie() { return serie; }
    public void setSerie(String serie) { this.serie = serie; }
    
    public int getFolio() { return folio; }
    public void setFolio(int folio) { this.folio = folio; }
    
    public String getFechaEmision() { return fechaEmision; }
    public void setFechaEmision(String fechaEmision) { this.fechaEmision = fechaEmision; }
    
    public String getFechaTimbrado() { return fechaTimbrado; }
    public void setFechaTimbrado(String fechaTimbrado) { this.fechaTimbrado = fechaTimbrado; }
    
    public void setTipoComprobante(String tipoComprobante) { this.tipoComprobante = tipoComprobante; }
    
    public boolean isGlobal() { return esGlobal; }
    public void setGlobal(boolean esGlobal) { this.esGlobal = esGlobal; }
    
    public String getPeriodicidadGlobal() { return periodicidadGlobal; }
    public String getMesGlobal() { return mesGlobal; }
    public String getAnioGlobal() { return anioGlobal; }
    
    public void setFormaPagoSat(String formaPagoSat) { this.formaPagoSat = formaPagoSat; }
    public void setMetodoPagoSat(String metodoPagoSat) { this.metodoPagoSat = metodoPagoSat; }
    
    public float getSubtotal() { return subtotal; }
    public void setSubtotal(float subtotal) { this.subtotal = subtotal; }
    public void setDescuento(float descuento) { this.descuento = descuento; }
    
    public float getTotal() { return total; }
    public void setTotal(float total) { this.total = total; }
    
    public String getEstado() { return estado; }
    public void setEstado(String estado) { this.estado = estado; }
    
    public void setSelloEmisor(String selloEmisor) { this.selloEmisor = selloEmisor; }
    public void setSelloSat(String selloSat) { this.selloSat = selloSat; }
    public void setCadenaOriginal(String cadenaOriginal) { this.cadenaOriginal = cadenaOriginal; }
    public String getNoCertificadoSat() { return noCertificadoSat; }
    public void setNoCertificadoSat(String noCertificadoSat) { this.noCertificadoSat = noCertificadoSat; }
    public String getXmlTimbrado() { return xmlTimbrado; }
    public void setXmlTimbrado(String xmlTimbrado) { this.xmlTimbrado = xmlTimbrado; }
    public void setPdfRuta(String pdfRuta) { this.pdfRuta = pdfRuta; }
    public void setQrCadena(String qrCadena) { this.qrCadena = qrCadena; }

    // Métodos de persistencia básicos
    public int save() {
        // Values are concatenated into the statement rather than bound. Text passes through
        // sqlText or an inline replace that doubles single quotes. Floats use Java's own text
        // form, so 116.0f is written as 116.0. esGlobal is written as 1 or 0, and a null idVenta
        // as NULL. motivo_cancelacion and uuid_sustitucion are not part of the insert.
        this.conexion = DatabaseConnectionManager.getInstance();
        // Omitimos ID para autoincremento
        String sql = "INSERT INTO " + TABLE_NAME + " (id_emisor, id_cliente, id_venta, uuid, serie, folio, fecha_emision, fecha_timbrado, " +
                     "tipo_comprobante, es_global, periodicidad_global, mes_global, anio_global, forma_pago_sat, metodo_pago_sat, " +
                     "subtotal, descuento, total_iva, total_ieps, total, estado, sello_emisor, sello_sat, cadena_original, " +
                     "no_certificado_sat, xml_timbrado, pdf_ruta, qr_cadena) VALUES (" +
                     idEmisor + ", " + idCliente + ", " + (idVenta != null ? idVenta : "NULL") + ", " +
                     "'" + sqlText(uuid) + "', '" + sqlText(serie) + "', " + folio + ", '" + sqlText(fechaEmision) + "', '" + sqlText(fechaTimbrado) + "', " +
                     "'" + sqlText(tipoComprobante) + "', " + (esGlobal ? 1 : 0) + ", '" + sqlText(periodicidadGlobal) + "', " +
                     "'" + sqlText(mesGlobal) + "', '" + sqlText(anioGlobal) + "', '" + sqlText(formaPagoSat) + "', '" + sqlText(metodoPagoSat) + "', " +
                     subtotal + ", " + descuento + ", " + totalIva + ", " + totalIeps + ", " + total + ", " +
                     "'" + sqlText(estado) + "', '" + (selloEmisor != null ? selloEmisor.replace("'", "''") : "") + "', '" + (selloSat != null ? selloSat.replace("'", "''") : "") + "', " +
                     "'" + (cadenaOriginal != null ? cadenaOriginal.replace("'", "''") : "") + "', '" + sqlText(noCertificadoSat) + "', " +
                     "'" + (xmlTimbrado != null ? xmlTimbrado.replace("'", "''") : "") + "', '" + (pdfRuta != null ? pdfRuta.replace("'", "''") : "") + "', " +
                     "'" + (qrCadena != null ? qrCadena.replace("'", "''") : "") + "')";
        // Whatever executeStatement returns overwrites id, and update then targets that value.
        id = conexion.executeStatement(sql);
        return id;
    }

    @Override
    public void update() {
        this.conexion = DatabaseConnectionManager.getInstance();
        // Only these four columns change. Edits to amounts, seals or dates made through the other
        // setters after the insert never reach the table through this method.
        String sql = "UPDATE " + TABLE_NAME + " SET estado = '" + sqlText(estado) + "', motivo_cancelacion = '" + sqlText(motivoCancelacion) + "', " +
                     "uuid_sustitucion = '" + sqlText(uuidSustitucion) + "', pdf_ruta = '" + (pdfRuta != null ? pdfRuta.replace("'", "''") : "") + "' WHERE id = " + id;
        conexion.executeStatement(sql);
    }

    /**
     * String.valueOf turns a null field into the literal text null, which is then stored as those
     * four letters. The inline replace used for the seal, XML, PDF and QR fields writes an empty
     * string for null instead. Quotes are doubled, so it's becomes it''s.
     */
    private static String sqlText(String value) {
        return String.valueOf(value).replace("'", "''");
    }
}
