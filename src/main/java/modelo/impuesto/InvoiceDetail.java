/*
 * Holds one line of a factura_detalle entry. It is built only through its setters and written only
 * by save. save derives the tax base and tax amount from the amount and discount at insert time,
 * so those two values always reflect the fields as they stand when save runs.
 */
package modelo.impuesto;

import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;

public final class InvoiceDetail extends EntidadBase implements Cloneable {
    private static final long serialVersionUID = 1L;
    
    public static final String TABLE_NAME = "factura_detalle";
    
    public static final int ID = 0;
    public static final int ID_FACTURA = 1;
    public static final int ID_PRODUCTO = 2;
    public static final int CLAVE_SAT = 3;
    public static final int CLAVE_UNIDAD = 4;
    public static final int DESCRIPCION = 5;
    public static final int CANTIDAD = 6;
    public static final int VALOR_UNITARIO = 7;
    public static final int IMPORTE = 8;
    public static final int DESCUENTO = 9;
    public static final int OBJETO_IMP = 10;
    public static final int BASE_IVA = 11;
    public static final int TASA_IVA = 12;
    public static final int IMPORTE_IVA = 13;

    private int id;
    private int idFactura;
    /**
     * Boxed so a line with no product is written as SQL NULL.
     */
    private Integer idProducto;
    
    private String claveSat = "01010101";
    private String claveUnidad = "H87";
    
    private String descripcion = "";
    private float cantidad = 1.0f;
    private float valorUnitario = 0.0f;
    private float importe = 0.0f;
    private float descuento = 0.0f;
    private String objetoImp = "02";
    
    private float baseIva = 0.0f;
    /**
     * Has no setter, so every saved line uses this rate unless the code changes.
     */
    private float tasaIva = 0.16f;
    private float importeIva = 0.0f;

    public InvoiceDetail() {
        super(TABLE_NAME);
    }

    public void setIdFactura(int idFactura) { this.idFactura = idFactura; }
    public void setIdProducto(Integer idProducto) { this.idProducto = idProducto; }
    public void setDescripcion(String descripcion) { this.descripcion = descripcion; }
    public void setCantidad(float cantidad) { this.cantidad = cantidad; }
    public void setValorUnitario(float valorUnitario) { this.valorUnitario = valorUnitario; }
    public void setImporte(float importe) { this.importe = importe; }
    public void setDescuento(float descuento) { this.descuento = descuento; }

    public int save() {
        this.conexion = DatabaseConnectionManager.getInstance();
        // Recomputed on each save from the current fields. For example, importe 100 and descuento
        // 10 give a base of 90 and a tax of about 14.4, subject to float rounding.
        baseIva = importe - descuento;
        importeIva = baseIva * tasaIva;
        // Omitimos ID para autoincremento
        String sql = "INSERT INTO " + TABLE_NAME + " (id_factura, id_producto, clave_sat, clave_unidad, descripcion, " +
                     "cantidad, valor_unitario, importe, descuento, objeto_imp, base_iva, tasa_iva, importe_iva) " +
                     "VALUES (" + idFactura + ", " + (idProducto != null ? idProducto : "NULL") + ", " +
                     "'" + sqlText(claveSat) + "', '" + sqlText(claveUnidad) + "', '" + descripcion.replace("'", "''") + "', " +
                     cantidad + ", " + valorUnitario + ", " + importe + ", " + descuento + ", '" + sqlText(objetoImp) + "', " +
                     baseIva + ", " + tasaIva + ", " + importeIva + ")";
        // id takes the value returned by executeStatement.
        id = conexion.executeStatement(sql);
        return id;
    }

    /**
     * A null value is stored as the text null; single quotes are doubled.
     */
    private static String sqlText(String value) {
        return String.valueOf(value).replace("'", "''");
    }
}
