/*
 * Holds one payment made on an online sale, mapped to a row of venta_online_pagos. The full
 * constructor hands EntidadBase the column names and a matching value array in which strings are
 * already SQL-quoted. The fields keep the raw values that getFilaTabla returns.
 */
package modelo.ventaonline;

import modelo.EntidadBase;

public final class VentaOnlinePago extends EntidadBase {
  private int id_caja, id_venta_online, id_empleado;
  private float monto_abonado;
  private String fecha, comprobante, comentario, movimiento;

  /**
   * The column order here must match the order of the value array built in the constructor.
   */
  private static final String
      TABLE_NAME = "venta_online_pagos",
      INSERT_INTO[] =
          {
            "id_caja",
            "id_venta_online",
            "id_empleado",
            "fecha",
            "monto_abonado",
            "comprobante",
            "comentario",
            "movimiento"
          };

  public VentaOnlinePago() {
    super(TABLE_NAME);
  }

  public VentaOnlinePago(
      int id_caja,
      int id_venta_online,
      int id_empleado,
      String fecha,
      float monto_abonado,
      String comprobante,
      String comentario,
      String movimiento) {
    // For example, the comment O'Brien is passed as 'O''Brien'.
    super(
        TABLE_NAME,
        INSERT_INTO,
        new Object[] {
          id_caja,
          id_venta_online,
          id_empleado,
          literal(fecha),
          monto_abonado,
          literal(comprobante),
          literal(comentario),
          literal(movimiento)
        });

    this.id_caja = id_caja;
    this.id_venta_online = id_venta_online;
    this.id_empleado = id_empleado;
    this.fecha = fecha;
    this.monto_abonado = monto_abonado;
    this.comprobante = comprobante;
    this.comentario = comentario;
    this.movimiento = movimiento;
  }

  // Texto entre comillas simples para la sentencia SQL, con las comillas internas duplicadas.
  private static String literal(String valor) {
    // String.valueOf turns a null argument into the text null, so it is stored as 'null' and not
    // as SQL NULL.
    return "'" + String.valueOf(valor).replace("'", "''") + "'";
  }

  @Override
  public final Object[] getFilaTabla() {
    // Raw, unquoted values in the same column order as INSERT_INTO.
    return new Object[] {
      id_caja,
      id_venta_online,
      id_empleado,
      fecha,
      monto_abonado,
      comprobante,
      comentario,
      movimiento
    };
  }
}
