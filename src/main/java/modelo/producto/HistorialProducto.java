/*
 * Records and reads the stock movements of products in the historial_movimientos_producto table.
 * The public twelve-value constructor hands quoted, escaped values to EntidadBase for a single
 * insert, and the private constructor rebuilds rows read back by listarPorProductoYPeriodo. That
 * method turns a period label into an inclusive date range and queries with SQL. When
 * CatalogoClient reports the additional register as active, it instead fetches all of the
 * product's rows through findByColumn and filters them in memory. guardarLote saves many records
 * at once: one insert per record in that mode, otherwise a JDBC batch that joins any transaction
 * DatabaseConnectionManager already has open.
 */
package modelo.producto;

import api.AppStrings;
import api.AppUtils;
import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import modelo.EntidadBase;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

public final class HistorialProducto extends EntidadBase implements Serializable, Cloneable {

	/**
	 * Period labels compared against opcion in listarPorProductoYPeriodo; any other label except
	 * AppStrings.ALL_LABEL adds no date filter.
	 */
	public static final String HISTORIAL_OPCION_HOY = "HOY";
	public static final String HISTORIAL_ESTA_SEMANA = "ESTA SEMANA";
	public static final String HISTORIAL_ESTA_QUINCENA = "ESTA QUINCENA";
	public static final String HISTORIAL_ESTE_MES = "ESTE MES";
	public static final String HISTORIAL_ESTE_ANIO = "ESTE AÑO";
	private int id, idCaja, idProducto, idEmpleado;
	private String movimiento;
	private float cantidadInicial;
	private float cantidad, cantidadPresentacion;
	private float cantidadFinal;
	private String presentacion;
	private String comentario;
	private String fecha;
	private String lote;

	/**
	 * Column positions in a row read from the table, matching the r[0]..r[12] parsing in
	 * listarPorProductoYPeriodo; FECHA (11) is also the index the in-memory date filter reads.
	 */
	public static final int ID = 0;

	public static final int ID_CAJA = 1;

	public static final int ID_PRODUCTO = 2;

	public static final int ID_EMPLEADO = 3;

	public static final int CANTIDAD_INICIAL = 4;

	public static final int MOVIMIENTO = 5;

	public static final int CANTIDAD = 6;

	public static final int PRESENTACION = 7;
	public static final int CANTIDAD_PRESENTACION = 8;

	public static final int CANTIDAD_FINAL = 9;

	public static final int COMENTARIO = 10;

	public static final int FECHA = 11;

	public static final int LOTE = 12;
	private static String TABLE_NAME = "historial_movimientos_producto";
	/**
	 * Column order for EntidadBase inserts; the value array built in the public constructor must
	 * follow this same order.
	 */
	private static String[] INSERT_INTO = {"id_caja", "id_producto", "id_empleado", "cantidad_inicial", "movimiento",
			"cantidad", "presentacion", "cantidad_presentacion", "cantidad_final", "comentario", "fecha", "lote"};

	public HistorialProducto(int idCaja, int idProducto, int idEmpleado, float cantidadInicial, String movimiento,
			float cantidad, String presentacion, float cantidadPresentacion, float cantidadFinal, String comentario,
			String fecha, String lote) {
		// Strings are wrapped in single quotes because the values go into SQL text. movimiento has
		// its quotes replaced by spaces, while the other strings have them doubled by escapar. A
		// null movimiento throws NullPointerException, and a null in any other string becomes the
		// quoted text null.
		super(TABLE_NAME, INSERT_INTO,
				new Object[]{idCaja, idProducto, idEmpleado, cantidadInicial, "'" + movimiento.replace("'", " ") + "'",
						cantidad, "'" + escapar(presentacion) + "'", cantidadPresentacion, cantidadFinal,
						"'" + escapar(comentario) + "'", "'" + escapar(fecha) + "'", "'" + escapar(lote) + "'"});

		this.idCaja = idCaja;
		this.idProducto = idProducto;
		this.idEmpleado = idEmpleado;
		this.cantidadInicial = cantidadInicial;
		this.movimiento = movimiento;
		this.cantidad = cantidad;
		this.presentacion = presentacion;
		this.cantidadPresentacion = cantidadPresentacion;
		this.cantidadFinal = cantidadFinal;
		this.comentario = comentario;
		this.fecha = fecha;
		this.lote = lote;

	}

	/**
	 * Passes only the table name to the base, so nothing is queued for insert, and keeps the
	 * database id; listarPorProductoYPeriodo uses it to rebuild read rows.
	 */
	private HistorialProducto(int id, int idCaja, int idProducto, int idEmpleado, float cantidadInicial,
			String movimiento, float cantidad, String presentacion, float cantidadPresentacion, float cantidadFinal,
			String comentario, String fecha, String lote) {

		super(TABLE_NAME);
		this.id = id;
		this.idCaja = idCaja;
		this.idProducto = idProducto;
		this.idEmpleado = idEmpleado;
		this.cantidadInicial = cantidadInicial;
		this.movimiento = movimiento;
		this.cantidad = cantidad;
		this.presentacion = presentacion;
		this.cantidadPresentacion = cantidadPresentacion;
		this.cantidadFinal = cantidadFinal;
		this.comentario = comentario;
		this.fecha = fecha;
		this.lote = lote;

	}

	public HistorialProducto() {
		super(TABLE_NAME);
	}

	/**
	 * Escapa comillas simples para SQL.
	 */
	private static String escapar(String str) {
		// Doubles each single quote, so it's becomes it''s; null is returned unchanged.
		return str == null ? null : str.replace("'", "''");
	}

	@Override
	public final Object[] getFilaTabla() {
		// Holds the same twelve values in INSERT_INTO order, without the id and with the raw
		// unescaped strings.
		return new Object[]{idCaja, idProducto, idEmpleado, cantidadInicial, movimiento, cantidad, presentacion,
				cantidadPresentacion, cantidadFinal, comentario, fecha, lote};

	}

	/**
	 * Para la tabla de historial
	 *
	 * @param idProducto producto cuyo historial se consulta
	 * @param opcion periodo a filtrar
	 * @return ArrayList con registros de historial de movimientos de productos
	 */
	public final ArrayList<HistorialProducto> listarPorProductoYPeriodo(int idProducto, String opcion) {

		ArrayList<HistorialProducto> result = new ArrayList<>();
		ArrayList<String[]> rows;
		boolean cajaAdicional = CatalogoClient.isCajaAdicionalActiva();
		// In additional-register mode with no period chosen, every row of the product is returned
		// with no date filter, in the order findByColumn gives.
		if (cajaAdicional && (opcion == null || AppStrings.ALL_LABEL.equals(opcion))) {
			rows = findByColumn("id_producto", String.valueOf(idProducto));
		} else {
			String rangoFecha = "";
			// The same bounds are kept as text so the in-memory filter below can compare them with
			// the fecha column.
			String[] limites = new String[2];

			if (opcion != null && !AppStrings.ALL_LABEL.equals(opcion)) {
				LocalDate hoy = LocalDate.now();
				LocalDate inicio;
				LocalDate fin;

				if (HISTORIAL_OPCION_HOY.equals(opcion)) {
					inicio = hoy;
					fin = hoy;
				} else if (HISTORIAL_ESTA_SEMANA.equals(opcion)) {
					// Spans Monday to Sunday of the current week; on a Wednesday this gives the
					// Monday two days earlier and the Sunday four days later.
					inicio = hoy.with(DayOfWeek.MONDAY);
					fin = hoy.with(DayOfWeek.SUNDAY);
				} else if (HISTORIAL_ESTA_QUINCENA.equals(opcion)) {
					// Days 1 to 15 form the first half and day 16 to month end the second; in a
					// 28-day month the second half runs 16 to 28.
					if (hoy.getDayOfMonth() <= 15) {
						inicio = hoy.withDayOfMonth(1);
						fin = hoy.withDayOfMonth(15);
					} else {
						inicio = hoy.withDayOfMonth(16);
						fin = YearMonth.from(hoy).atEndOfMonth();
					}
				} else if (HISTORIAL_ESTE_MES.equals(opcion)) {
					inicio = hoy.withDayOfMonth(1);
					fin = YearMonth.from(hoy).atEndOfMonth();
				} else if (HISTORIAL_ESTE_ANIO.equals(opcion)) {
					inicio = LocalDate.of(hoy.getYear(), 1, 1);
					fin = LocalDate.of(hoy.getYear(), 12, 31);
				} else {
					// An unrecognised label leaves both bounds null, so no range is applied and
					// all of the product's rows come back.
					inicio = null;
					fin = null;
				}

				if (inicio != null && fin != null) {
					// The bounds cover whole days, and both the SQL and the string comparison rely
					// on fecha sorting as text in yyyy-MM-dd HH:mm:ss form.
					limites[0] = inicio + " 00:00:00";
					limites[1] = fin + " 23:59:59";
					rangoFecha = " AND fecha >= '" + inicio + " 00:00:00'"
							+ " AND fecha <= '" + fin + " 23:59:59'";
				}
			}

			// Lists the newest first and breaks ties on equal fecha by descending id.
			String sql = "SELECT * FROM " + TABLE_NAME + " WHERE id_producto = " + idProducto + rangoFecha
					+ " ORDER BY fecha DESC, id DESC";
			if (cajaAdicional) {
				rows = findByColumn("id_producto", String.valueOf(idProducto));
				if (limites[0] != null) {
					// Drops rows whose fecha (index 11) is null or falls outside the inclusive
					// bounds; the remaining rows keep the order findByColumn returned.
					rows.removeIf(r -> r[11] == null || r[11].compareTo(limites[0]) < 0
							|| r[11].compareTo(limites[1]) > 0);
				}
			} else {
				db = DatabaseConnectionManager.getInstance();
				rows = db.queryRows(sql);
			}
		}
		rows.forEach(r -> {
			// Parses by column position; a non-numeric id column throws NumberFormatException and
			// aborts the whole listing.
			result.add(new HistorialProducto(Integer.parseInt(r[0]), Integer.parseInt(r[1]), Integer.parseInt(r[2]),
					Integer.parseInt(r[3]), AppUtils.toFloat(r[4]), r[5], AppUtils.toFloat(r[6]), r[7],
					AppUtils.toFloat(r[8]), AppUtils.toFloat(r[9]), r[10], r[11], r[12]));
		});

		return result;
	}

	@SuppressWarnings("unused")
	public final int getId() {
		return id;
	}

	public final int getIdCaja() {
		return idCaja;
	}

	@SuppressWarnings("unused")
	public final void setIdCaja(int idCaja) {
		this.idCaja = idCaja;
	}

	@SuppressWarnings("unused")
	public final int getIdProducto() {
		return idProducto;
	}

	@SuppressWarnings("unused")
	public final int getIdEmpleado() {
		return idEmpleado;
	}

	@SuppressWarnings("unused")
	public final void setIdEmpleado(int idEmpleado) {
		this.idEmpleado = idEmpleado;
	}

	public final float getCantidadInicial() {
		return cantidadInicial;
	}

	@SuppressWarnings("unused")
	public final void setCantidadInicial(float cantidadInicial) {
		this.cantidadInicial = cantidadInicial;
	}

	public final String getMovimiento() {
		return movimiento;
	}

	@SuppressWarnings("unused")
	public final void setMovimiento(String movimiento) {
		this.movimiento = movimiento;
	}

	public final float getCantidad() {
		return cantidad;
	}

	@SuppressWarnings("unused")
	public final void setCantidad(float cantidad) {
		this.cantidad = cantidad;
	}

	public final float getCantidadFinal() {
		return cantidadFinal;
	}

	public final String getPresentacion() {
		return presentacion;
	}

	@SuppressWarnings("unused")
	public final void setPresentacion(String presentacion) {
		this.presentacion = presentacion;
	}

	public final String getComentario() {
		return comentario;
	}

	@SuppressWarnings("unused")
	public final void setComentario(String comentario) {
		this.comentario = comentario;
	}

	public final String getFecha() {
		return fecha;
	}

	public final String getLote() {
		return lote;
	}

	@SuppressWarnings("unused")
	public final float getCantidadPresentacion() {
		return cantidadPresentacion;
	}

	@SuppressWarnings("unused")
	public final void setCantidadPresentacion(float cantidadPresentacion) {
		this.cantidadPresentacion = cantidadPresentacion;
	}

	/**
	 * Guarda múltiples registros de historial de movimientos de productos en
	 * lotes.
	 * 
	 * @param list Lista de HistorialProducto a guardar
	 */
	public static void guardarLote(List<HistorialProducto> list) {
		// An empty list does nothing; a null list throws NullPointerException.
		if (list.isEmpty()) {
			return;
		}

		// Saves each non-null record through its own EntidadBase insert, with no batch or
		// transaction handled here.
		if (CatalogoClient.isCajaAdicionalActiva()) {
			list.forEach(h -> {
				if (h != null) {
					h.insert();
				}
			});
			return;
		}

		Connection connection = DatabaseConnectionManager.getInstance().getConnection();
		// With no connection, inside a transaction it throws so the enclosing work fails; outside
		// one, the records are left unsaved without notice.
		if (connection == null) {
			if (DatabaseConnectionManager.getInstance().inTransaction()) {
				throw new IllegalStateException("No se pudo obtener conexión para guardar el historial de productos");
			}
			return;
		}

		boolean actualAutoCommit = true;
		// When a transaction is already open, its owner controls autocommit, commit, rollback and
		// closing, and this method touches none of them.
		boolean inTransaction = DatabaseConnectionManager.getInstance().inTransaction();
		try {
			if (!inTransaction) {
				// Remembers the current autocommit so the finally block can restore it.
				actualAutoCommit = connection.getAutoCommit();
				connection.setAutoCommit(false);
			}

			try (PreparedStatement ps = connection
					.prepareStatement("INSERT INTO " + TABLE_NAME
							+ " (id_caja, id_producto, id_empleado, cantidad_inicial, movimiento, cantidad,"
							+ " presentacion, cantidad_presentacion, cantidad_final, comentario, fecha, lote)"
							+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {

				int lote_count = 0;
				for (HistorialProducto h : list) {
					if (h == null) {
						continue;
					}
					ps.setInt(1, h.idCaja);
					ps.setInt(2, h.idProducto);
					ps.setInt(3, h.idEmpleado);
					ps.setFloat(4, h.cantidadInicial);
					// Null strings are stored as empty text, and a null fecha as the current date
					// from AppUtils.fechaActual.
					ps.setString(5, h.movimiento != null ? h.movimiento : "");
					ps.setFloat(6, h.cantidad);
					ps.setString(7, h.presentacion != null ? h.presentacion : "");
					ps.setFloat(8, h.cantidadPresentacion);
					ps.setFloat(9, h.cantidadFinal);
					ps.setString(10, h.comentario != null ? h.comentario : "");
					ps.setString(11, h.fecha != null ? h.fecha : AppUtils.fechaActual());
					ps.setString(12, h.lote != null ? h.lote : "");
					ps.addBatch();
					lote_count++;

					// Envía el lote cada 1000 registros
					if (lote_count % 1000 == 0) {
						ps.executeBatch();
					}
				}
				ps.executeBatch();
			}

			if (!inTransaction) {
				connection.commit();
			}
		} catch (SQLException ex) {
			// Because autocommit was off, the rollback also undoes chunks already flushed.
			if (!inTransaction) {
				try {
					connection.rollback();
				} catch (SQLException ignored) {
				}
			}
			String mensaje = "Error al guardar historial de movimientos de productos por lotes: "
					+ ex.getMessage();
			AppUtils.registrarError();
			// Outside a transaction the error is logged and swallowed; inside one it is rethrown
			// so the owner can roll back.
			if (inTransaction) {
				throw new IllegalStateException("No se pudo guardar el historial de productos", ex);
			}
		} finally {
			// Outside a transaction the connection is treated as owned here, so its autocommit is
			// restored and it is closed.
			if (!inTransaction) {
				try {
					connection.setAutoCommit(actualAutoCommit);
					connection.close();
				} catch (SQLException ignored) {
				}
			}
		}
	}
}
