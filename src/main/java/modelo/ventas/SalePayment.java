package modelo.ventas;

import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;

/**
 * Clase que contiene los atributos del abono de la venta
 */
public final class SalePayment extends EntidadBase {

    private int id_caja;
    private int id_venta;
    private int id_empleado;
    private float monto_abonado;
    private float pendiente;
    private String fecha;
    /**
     * Sale.getTransferAmount searches both comprobante and movimiento for the payment method text,
     * so either field can mark a transfer.
     */
    private String comprobante;
    private String comentario;
    private String movimiento;
    /**
     * This column order must match the value array in the insert constructor, position by
     * position.
     */
    private static final String[] INSERT_INTO = {
        "id_caja",
        "id_venta",
        "id_empleado",
        "fecha",
        "monto_abonado",
        "pendiente",
        "comprobante",
        "comentario",
        "movimiento"
    };
    /**
     * Sale.sumPaymentsByMethod reads this table by id_venta, summing monto_abonado.
     */
    public static final String TABLE_NAME = "venta_pagos";

    /**
     * Constructor vacio
     */
    public SalePayment() {
        super(TABLE_NAME);
    }

    /**
     * constructor de insert
     *
     * @param id_caja identificador de la caja
     * @param id_venta identificador de la venta
     * @param id_empleado identificador del empleado
     * @param fecha fecha en que se realiza el abono
     * @param monto_abonado monto abonado
     * @param pendiente monto por pagar
     * @param comprobante el metodo de cobro
     * @param comentario comentario
     * @param movimiento el tipo de movimiento
     */
    public SalePayment(int id_caja, int id_venta, int id_empleado, String fecha, float monto_abonado, float pendiente, String comprobante, String comentario, String movimiento) {
        // Text values are wrapped by literal, while numbers are passed as they are. A null text
        // value becomes the literal 'null'.
        super(TABLE_NAME,
                INSERT_INTO,
                new Object[]{
                    id_caja,
                    id_venta,
                    id_empleado,
                    literal(fecha),
                    monto_abonado,
                    pendiente,
                    literal(comprobante),
                    literal(comentario),
                    literal(movimiento)
                });
        this.id_caja = id_caja;
        this.id_venta = id_venta;
        this.id_empleado = id_empleado;
        this.fecha = fecha;
        this.monto_abonado = monto_abonado;
        this.pendiente = pendiente;
        this.comprobante = comprobante;
        this.comentario = comentario;
        this.movimiento = movimiento;

    }

    /**
     * Devuelve el texto como literal SQL entre comillas simples
     * @param valor el texto
     * @return el literal con las comillas internas duplicadas (y en MariaDB las diagonales invertidas)
     */
    private static String literal(String valor) {
        // This is the same escaping as in Sale: single quotes are doubled, and on MariaDB
        // backslashes are doubled too. For example, a\b becomes 'a\\b' there.
        String texto = String.valueOf(valor).replace("'", "''");
        if (DatabaseConnectionManager.getInstance().isMariaDb()) {
            texto = texto.replace("\\", "\\\\");
        }
        return "'" + texto + "'";
    }

    /**
     * metodo para devolver los datos de esta clase
     * @return los valores del abono
     */
    @Override
    public final Object[] getFilaTabla() {
        return new Object[]{this.id_caja, this.id_venta, this.id_empleado, this.fecha, this.monto_abonado, this.pendiente, this.comprobante, this.comentario, this.movimiento};
    }

}
