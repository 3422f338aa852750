/*
 * Represents one row of the compra table: a purchase with its caja, supplier, employee, amounts
 * and flags for physical change, credit note and app origin. A stored purchase is loaded by id
 * through findByColumn, with its supplier taken from DetailCache or created and cached there. A
 * new one is built with its column values handed to the base class. update writes the fields back
 * by id, recalcularSaldo derives pendiente from the totals, and cargarCompleto attaches the ticket
 * lines on demand.
 */
package modelo.compra;

import app.cache.DetailCache;
import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;
import modelo.cliente.Employee;
import modelo.cliente.Proveedor;
import modelo.notacredito.CreditNoteLine;
import modelo.notacredito.PhysicalChangeDetail;
import modelo.notacredito.TicketDetail;

import java.util.ArrayList;

public class Compra extends EntidadBase {
	private static String TABLE_NAME = "compra";
	
	private Proveedor proveedor;
	private Employee empleado;	
	/**
	 * Positions of the columns in a row returned by findByColumn, starting with id; TABLE_COLUMNS
	 * lists the same columns from id_caja onward.
	 */
	public static int ID = 0;
	public static int ID_CAJA = 1;
	public static int ID_PROVEEDOR = 2;
	public static int ID_EMPLEADO = 3;
	public static int FECHA = 4;
	public static int MONTO_PAGADO = 5;
	public static int TOTAL_PAGAR = 6;
	public static int ESTADO = 7;
	public static int TIPO = 8;
	public static int COMENTARIO = 9;
	public static int PENDIENTE = 10;
	public static int FORMA_PAGO = 11;
	public static int DESCUENTO = 12;
	public static int IS_CAMBIO_FISICO = 13;
	public static int IS_NOTA_CREDITO = 14;	
	public static int IS_APP = 15;
	private int id, id_caja, idProveedor, idEmpleado;
	private String fecha, estado, tipo, comentario, forma_pago;
	private float montoPagado, totalPagar, pendiente, descuento;
	private boolean isCambioFisico, isNotaCredito, isApp;	
	private static String[] TABLE_COLUMNS = { "id_caja", "id_proveedor", "id_empleado", "fecha", "monto_pagado", "total_pagar",
			"estado", "tipo", "comentario", "pendiente", "forma_pago", "descuento", "is_cambio_fisico", "is_nota_credito","is_app" };

	/**
	 * Loads a stored purchase. Only idEmpleado is read, and the empleado object stays null. A
	 * numeric column that does not hold a number makes the parse throw.
	 */
	public Compra(int id) {
		super(TABLE_NAME);
		var filas = super.findByColumn("id", id+"");
		if (filas.isEmpty()) return; // sin fila: id queda en 0 (compra no encontrada)
		this.id = id;
		var resultSet=filas.get(0);
		this.id_caja = Integer.parseInt(resultSet[ID_CAJA]);
		this.idProveedor = Integer.parseInt(resultSet[ID_PROVEEDOR]);
		// On a cache miss a Proveedor is built from the id and put in DetailCache, so later loads
		// of the same supplier reuse it.
		this.proveedor = DetailCache.getById(this.idProveedor);
		if (this.proveedor == null) {
			this.proveedor =new Proveedor(this.idProveedor);
			DetailCache.put(this.proveedor);
		}
		this.idEmpleado = Integer.parseInt(resultSet[ID_EMPLEADO]);
		this.fecha = resultSet[FECHA];
		this.montoPagado = Float.parseFloat(resultSet[MONTO_PAGADO]);
		this.totalPagar = Float.parseFloat(resultSet[TOTAL_PAGAR]);
		this.estado = resultSet[ESTADO];
		this.tipo = resultSet[TIPO];
		this.comentario = resultSet[COMENTARIO];
		this.pendiente = Float.parseFloat(resultSet[PENDIENTE]);
		this.forma_pago = resultSet[FORMA_PAGO];
		this.descuento = Float.parseFloat(resultSet[DESCUENTO]);
		this.isCambioFisico = resultSet[IS_CAMBIO_FISICO].equals("1");
		this.isNotaCredito = resultSet[IS_NOTA_CREDITO].equals("1");
		// A row with fewer than 16 columns or a null is_app reads as false, so rows lacking that
		// column still load.
		this.isApp=resultSet.length>IS_APP && resultSet[IS_APP]!=null?resultSet[IS_APP].equals("1"):false;
	}

	public Compra() {
		super(TABLE_NAME);
	}

	/**
	 * Rebuilds a purchase from known values; a null supplier or employee leaves its id at 0
	 * instead of throwing.
	 */
	public Compra(int id, int id_caja, Proveedor proveedorNuevo, Employee empleadoNuevo, String fecha, float montoPagado, float totalPagar, String estado,
			String tipo, String comentario, float pendiente, String forma_pago, float descuento, boolean is_cambio_fisico, boolean is_nota_credito,boolean is_app) {
		super(TABLE_NAME);
		this.id = id;
		this.id_caja = id_caja;
		if (proveedorNuevo != null) {
			setProveedor(proveedorNuevo);
		} else {
			this.idProveedor = 0;
			this.proveedor = null;
		}
		if (empleadoNuevo != null) {
			setEmpleado(empleadoNuevo);
		} else {
			this.idEmpleado = 0;
			this.empleado = null;
		}

		this.fecha = fecha;
		this.montoPagado = montoPagado;
		this.totalPagar = totalPagar;
		this.estado = estado;
		this.tipo = tipo;
		this.comentario = comentario;
		this.pendiente = pendiente;
		this.forma_pago = forma_pago;
		this.descuento = descuento;
		this.isCambioFisico = is_cambio_fisico;
		this.isNotaCredito = is_nota_credito;
		this.isApp =is_app;
	}

	/**
	 * Builds a new purchase without id; proveedorNuevo and empleadoNuevo must be non-null, since
	 * their ids are read for the base-class values. Text is escaped and quoted, and the flags go
	 * in as 1 or 0.
	 */
	public Compra(int id_caja, Proveedor proveedorNuevo, Employee empleadoNuevo, String fecha, float montoPagado, float totalPagar, String estado, String tipo,
			String comentario, float pendiente, String forma_pago, float descuento, boolean is_cambio_fisico, boolean is_nota_credito,boolean is_app) 
	{
		super(TABLE_NAME, TABLE_COLUMNS, new Object[] { id_caja, proveedorNuevo.getId(), empleadoNuevo.getId(), "'" + esc(fecha) + "'", montoPagado, totalPagar, "'" + esc(estado) + "'",
				 "'" + esc(tipo) + "'", "'" + esc(comentario) + "'", pendiente, "'" + esc(forma_pago) + "'", descuento, is_cambio_fisico?1:0, is_nota_credito?1:0,is_app?1:0 } );
		this.fecha = fecha;
		this.id_caja = id_caja;

		setProveedor(proveedorNuevo);	
		setEmpleado(empleadoNuevo);
		this.montoPagado = montoPagado;
		this.totalPagar = totalPagar;
		this.pendiente = pendiente;
		this.estado = estado;
		this.tipo = tipo;
		this.comentario = comentario;
		this.forma_pago = forma_pago;
		this.descuento = descuento;
		this.isCambioFisico = is_cambio_fisico;
		this.isNotaCredito = is_nota_credito;
		this.isApp =is_app;
	}

	public int getId() {
		return this.id;
	}

	/**
	 * Values in TABLE_COLUMNS order, text unquoted, flags as booleans, no id.
	 */
	@Override
	public Object[] getFilaTabla() {
		return new Object[] { id_caja, idProveedor,idEmpleado, fecha, montoPagado, totalPagar, estado, tipo, comentario, pendiente, forma_pago, descuento,isCambioFisico,isNotaCredito,isApp };
	}

	public Proveedor getProveedor() {
		return proveedor;
	}

	public String getFecha() {
		return this.fecha;
	}

	public String getEstado() {
		return this.estado;
	}
	public void setEstado(String estado) {
		this.estado = estado;
	}


	public String getTipo() {
		return this.tipo;
	}

	public String getComentario() {
		return this.comentario;
	}

	public float getMontoPagado() {
		return this.montoPagado;
	}

	public float getTotalPagar() {
		return this.totalPagar;
	}

	public float getPendiente() {
		return this.pendiente;
	}

	public String getFormaPago() {
		return this.forma_pago;
	}

	public void setMontoPagado(float pagado) {
		this.montoPagado = pagado;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Keeps idProveedor and proveedor in step; setEmpleado does the same for the employee.
	 */
	private void setProveedor(Proveedor proveedor) {
		this.idProveedor = proveedor.getId();
		this.proveedor = proveedor;
		
	}
	private void setEmpleado(Employee empleado) {
		this.idEmpleado = empleado.getId();
		this.empleado = empleado;	
	}

	public int getIdEmpleado() {
		return idEmpleado;
	}

	public int getIdProveedor() {
		return idProveedor;
	}

	public int getIdCaja() {
		return id_caja;
	}

	public boolean isCambioFisico() {
		return isCambioFisico;
	}

	public boolean isNotaCredito() {
		return isNotaCredito;
	}

	/**
	 * Overwrites every column except id in the row with this id. Text goes through esc and quotes,
	 * descuento is written inside quotes, and the flags as true or false; a null text field
	 * becomes the text null in quotes. The fields are not reloaded afterwards.
	 */
	@Override
	public void update() {
		conexionManager = DatabaseConnectionManager.getInstance();
		conexionManager.executeStatement("UPDATE " + TABLE_NAME + " \n SET \n" + 
		"id_caja = " + id_caja +
		",id_proveedor = " + idProveedor +
		",id_empleado= " + idEmpleado +		
		",monto_pagado = " + montoPagado + 
		",total_pagar = " + totalPagar +
		",estado  = '" + esc(estado) + "'" + 
		",tipo = '" + esc(tipo) + "'" + 
		",comentario = '" + esc(comentario) + "'" + 
		",pendiente = " + pendiente + 
		",forma_pago = '"	+ esc(forma_pago) + "'" + 
		",descuento = '"	+ descuento + "'" + 
		",\nis_cambio_fisico = "	+ isCambioFisico + "" + 
		",\nis_nota_credito = "	+ isNotaCredito + "" + 
		",\nis_app = "	+ isApp + "" +		
		"\nWHERE id='" + id + "'");
	}

	/**
	 * Doubles single quotes so text stays inside an SQL literal, e.g. a'b becomes a''b; null
	 * passes through.
	 */
	private static String esc(String s) {
		return s == null ? null : s.replace("'", "''");
	}

	public void setPendiente(float pendiente) {
		this.pendiente=pendiente;

	}

	public boolean isApp() {
		return isApp;
	}

	// ---- A supplier ticket loaded whole, as the purchase screen takes it over ----
	private transient ArrayList<TicketDetail> detalles;
	/**
	 * The ticket lists stay null until cargarCompleto runs; transient keeps them out of Java
	 * serialization.
	 */
	private transient ArrayList<PhysicalChangeDetail> cambiosFisicos;
	private transient ArrayList<CreditNoteLine> notasCredito;

	/** Loads the product, physical-change and credit-note lines of the ticket idTicket. */
	public Compra cargarCompleto(int idTicket) {
		// Each list is read by its own class from idTicket, not from this purchase's id; returning
		// this lets the call be chained after a constructor.
		this.detalles = new TicketDetail().findByTicketId(idTicket);
		this.cambiosFisicos = new PhysicalChangeDetail().findByTicketId(idTicket);
		this.notasCredito = new CreditNoteLine().findByTicket(idTicket);
		return this;
	}

	public ArrayList<TicketDetail> getDetalles() { return detalles; }
	public ArrayList<PhysicalChangeDetail> getCambiosFisicos() { return cambiosFisicos; }
	public ArrayList<CreditNoteLine> getNotasCredito() { return notasCredito; }

	/** Pending amount from the total and what has been paid so far. */
	public void recalcularSaldo() {
		// Clamped at zero: total 500 with 200 paid gives 300, with 650 paid gives 0. Only the
		// field changes; update must run to store it.
		this.pendiente = Math.max(0f, this.totalPagar - this.montoPagado);
	}
}
