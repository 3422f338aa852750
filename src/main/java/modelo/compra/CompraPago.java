/*
 * Records one payment made against a purchase in compra_pagos. The constructor hands the escaped,
 * quoted values to EntidadBase for storage, and getFilaTabla returns the same fields raw. There is
 * no id field and no getters.
 */
package modelo.compra;

import modelo.EntidadBase;

public final class CompraPago extends EntidadBase {

	private int id_caja;
	private int id_compra;
	private int id_empleado;
	private float monto_abonado;
	private String fecha;
	private String comprobante;
	private String comentario;
	private String movimiento;
	public static String TABLE_NAME = "compra_pagos";
	public static String[] TABLE_COLUMNS = { "id_caja", "id_compra", "id_empleado", "fecha", "monto_abonado",
			"comprobante", "comentario", "movimiento" };

	public CompraPago() {
		super(TABLE_NAME);
	}

	/**
	 * Text values have their single quotes doubled and are wrapped in single quotes; a null one
	 * turns into the text null between them.
	 */
	public CompraPago(int id_caja, int id_compra, int id_empleado, String fecha, float monto_abonado, String comprobante, String comentario, String movimiento) 
	{
		super(TABLE_NAME, TABLE_COLUMNS, new Object[] { id_caja, id_compra, id_empleado, "'" + escapar(fecha) + "'", monto_abonado, "'" + escapar(comprobante) + "'", "'" + escapar(comentario) + "'", "'" + escapar(movimiento) + "'" });
		this.id_caja = id_caja;
		this.id_compra = id_compra;
		this.id_empleado = id_empleado;
		this.fecha = fecha;
		this.monto_abonado = monto_abonado;
		this.comprobante = comprobante;
		this.comentario = comentario;
		this.movimiento = movimiento;
	}

	private static String escapar(String s) {
		return s == null ? null : s.replace("'", "''");
	}

	@Override
	public Object[] getFilaTabla() {
		return new Object[] { this.id_caja, this.id_compra, this.id_empleado, this.fecha, this.monto_abonado, this.comprobante, this.comentario, this.movimiento };
	}
}
