/*
 * Holds one cash movement: register, employee, date, balance before and after, amount, type,
 * description, comment and receipt. The full constructor passes all ten values to EntidadBase in
 * INSERT_INTO order, quoting the text columns with literal. The fields keep the raw text, and
 * getFilaTabla returns it in the same order. The no-argument constructor leaves every field at its
 * default.
 */
package modelo.caja;

import modelo.EntidadBase;

public final class CajaMovimiento extends EntidadBase {
  /**
   * Package-private, so other classes in modelo.caja can read these fields directly.
   */
  int id_caja,
      id_empleado;
  float saldo_inicial,
        saldo_final,
        cantidad;
  String fecha,
        movimiento,
        descripcion,
        comentario,
        comprobante;
  private static String TABLE_NAME = "caja_movimiento";
  /**
   * This order must match both the value array in the full constructor and getFilaTabla.
   */
  private static String[] INSERT_INTO = { "id_caja", "id_empleado", "fecha", "saldo_inicial", "movimiento", "cantidad", "descripcion", "saldo_final", "comentario", "comprobante" };
  public CajaMovimiento(int id_caja, int id_empleado, String fecha, float saldo_inicial, String movimiento, float cantidad, String descripcion, float saldo_final, String comentario, String comprobante) {
    super(TABLE_NAME, INSERT_INTO, new Object[] { id_caja, id_empleado, literal(fecha), saldo_inicial, literal(movimiento), cantidad, literal(descripcion), saldo_final, literal(comentario), literal(comprobante) });
    this.id_caja = id_caja;
    this.id_empleado = id_empleado;
    this.fecha = fecha;
    this.saldo_inicial = saldo_inicial;
    this.movimiento = movimiento;
    this.cantidad = cantidad;
    this.descripcion = descripcion;
    this.saldo_final = saldo_final;
    this.comentario = comentario;
    this.comprobante = comprobante;
  }

  public CajaMovimiento() {
    super(TABLE_NAME);
  }

  /**
   * Quotes a value and doubles inner single quotes, e.g. it's becomes 'it''s'; null turns into
   * 'null'.
   */
  private static String literal(String valor) {
    return "'" + (valor == null ? null : valor.replace("'", "''")) + "'";
  }

  @Override
  public final Object[] getFilaTabla() {
    // Raw strings, unlike the quoted insert values.
    return new Object[] { id_caja, id_empleado, fecha, saldo_inicial, movimiento, cantidad, descripcion, saldo_final, comentario, comprobante };
  }

  public final int getIdCaja() {
    return this.id_caja;
  }

  public final int getIdEmpleado() {
    return this.id_empleado;
  }

  public final float getSaldoInicial() {
    return this.saldo_inicial;
  }

  public final float getSaldoFinal() {
    return this.saldo_final;
  }

  public final float getCantidad() {
    return this.cantidad;
  }

  public final String getFecha() {
    return this.fecha;
  }
  
  public final String getMovimiento() {
    return this.movimiento;
  }

  public final String getDescripcion() {
    return this.descripcion;
  }
  
  public final String getComentario() {
    return this.comentario;
  }

  public final String getComprobante() {
    return this.comprobante;
  }
}
