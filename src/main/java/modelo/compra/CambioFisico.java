/*
 * Represents one purchase line in cambios_fisicos, holding product, quantity, unit cost, tax and
 * discount rates, and the amounts derived from them. A new line passes its column values to
 * EntidadBase and is written by insert. A stored line is rebuilt by buscarPorCompra, which reads
 * each row by column position and uses the constructor that takes an id. Both constructors that
 * take values end by calling calcularTotales, so importe and the three peso amounts follow from
 * price, quantity and rates; the setters change one field and recompute nothing.
 */
package modelo.compra;

import java.util.ArrayList;

import app.cache.ProductCache;
import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;
import modelo.producto.Producto;

public class CambioFisico extends EntidadBase {
	/**
	 * Positions of the columns in a row returned for SELECT * on cambios_fisicos, starting with
	 * id; buscarPorCompra reads the string array with them.
	 */
	public static int ID = 0;
	public static int ID_PRODUCTO= 1;
	public static int ID_COMPRA = 2;
	public static int EXISTENCIA_ACTUAL = 3;
	public static int CANTIDAD = 4;
	public static int PRECIO_COMPRA = 5;
	public static int SUB_IMPORTE = 6;
	public static int IVA = 7;
	public static int DESCUENTO = 8;
	public static int IEPS = 9;
	public static int PRESENTACION = 10;
	public static int IMPORTE = 11;
	public static int ESTADO = 12;
	public static int CANTIDAD_PRESENTACION = 13;
	public static int IS_PAQUETE = 14;
	public static int IS_LOTE_CADUCIDAD = 15;

	private Producto producto;
	private String presentacion;
	private String estado;
	private String comentario = "";

	private int id;
	private int id_producto;
	private int id_compra;

	private float cantidad;
	private float existencia;
	private float precio_compra;
	private float sub_importe;
	private float iva;
	private float descuento;
	private float importe;
	private float ieps;
	private float cantidad_presentacion;
	private boolean esPaquete;
    private boolean esLoteCaducidad;
    private ArrayList<DetalleCompraPaquete> listaDetalleCompraPaquete;
    private ArrayList<DetalleCompraLoteCaducidad> listaDetalleCompraLoteCaducidad;

	private static String TABLE_NAME = "cambios_fisicos";
	/**
	 * Same order as the value array in the first constructor and as getFilaTabla; id is not
	 * listed.
	 */
	private static String[] COLUMN_NAMES = { "id_producto", "id_compra", "existencia", "cantidad", "precio_compra",
			"sub_importe", "iva", "descuento", "ieps", "presentacion", "importe", "estado",
			"cantidad_presentacion","is_paquete","is_lote_caducidad" };
	/**
	 * Discount, IVA and IEPS as money rather than rates; only calcularTotales and their setters
	 * assign them.
	 */
	float descuentoPesos, ivaPesos, iepsPesos;

	public CambioFisico() {
		super(TABLE_NAME);
	}

	/**
	 * Builds a line with no id yet; producto must not be null because its id is read first. Text
	 * values reach the base class wrapped in single quotes, and the base class receives the
	 * caller's importe, while the importe field is then replaced by calcularTotales.
	 */
	public CambioFisico(Producto producto, int id_compra, float existencia, float cantidad, float precio_compra,
			float sub_importe, float iva, float descuento, float ieps, String presentacion, float importe,
			String estado, float cantidad_presentacion, boolean esPaquete, boolean esLoteCaducidad) {
		super(TABLE_NAME, COLUMN_NAMES, new Object[] { producto.getId(), id_compra, existencia, cantidad, precio_compra,
				sub_importe, iva, descuento, ieps, "'" + presentacion + "'", importe, "'" + estado + "'",
				cantidad_presentacion,esPaquete,esLoteCaducidad });
		this.id_producto = producto.getId();
		this.producto = producto;
		this.id_compra = id_compra;
		this.existencia = existencia;
		this.cantidad = cantidad;
		this.precio_compra = precio_compra;
		this.sub_importe = sub_importe;
		this.iva = iva;
		this.descuento = descuento;
		this.ieps = ieps;
		this.presentacion = presentacion;
		this.importe = importe;
		this.estado = estado;
		this.cantidad_presentacion = cantidad_presentacion;
		this.esPaquete = esPaquete;
		this.esLoteCaducidad = esLoteCaducidad;
		calcularTotales();
	}

	/**
	 * Rebuilds a stored line. With a flag set, the matching detail list is loaded from the
	 * database by this id, so id must be assigned first; with a flag off, that list stays null.
	 * The importe argument is overwritten by calcularTotales.
	 */
	public CambioFisico(int id, Producto producto, int id_compra, float existencia, float cantidad,
			float precio_compra, float sub_importe, float iva, float descuento, float ieps, String presentacion,
			float importe, String estado, float cantidad_presentacion, boolean esPaquete, boolean esLoteCaducidad) {
		super(TABLE_NAME);
		this.id = id;
		this.id_producto = producto.getId();
		this.producto = producto;
		this.id_compra = id_compra;
		this.existencia = existencia;
		this.cantidad = cantidad;
		this.precio_compra = precio_compra;
		this.sub_importe = sub_importe;
		this.iva = iva;
		this.descuento = descuento;
		this.ieps = ieps;
		this.presentacion = presentacion;
		this.importe = importe;
		this.estado = estado;
		this.cantidad_presentacion = cantidad_presentacion;
		this.esPaquete = esPaquete;
		this.esLoteCaducidad = esLoteCaducidad;
		 if (this.esPaquete) {
			 this.listaDetalleCompraPaquete = new DetalleCompraPaquete().loadByDetalleCompra(this.id);
	        }
	        if (this.esLoteCaducidad) {
	            this.listaDetalleCompraLoteCaducidad = new DetalleCompraLoteCaducidad().loadByDetalleCompra(this.id);
	        }
		calcularTotales();

	}

	/**
	 * Rates are fractions applied in sequence: price 10, quantity 3, descuento 0.1, ieps 0.08 and
	 * iva 0.16 give subtotal 30, discount 3, IEPS 27*0.08=2.16, IVA 29.16*0.16=4.6656 and importe
	 * 33.8256. sub_importe plays no part.
	 */
	private void calcularTotales() {
		float subTotal = precio_compra * cantidad;
		descuentoPesos = subTotal * descuento;
		iepsPesos = (subTotal - descuentoPesos) * ieps;
		ivaPesos = (subTotal - descuentoPesos + iepsPesos) * iva;
		this.importe = subTotal - descuentoPesos + iepsPesos + ivaPesos;
	}

	/**
	 * Values in COLUMN_NAMES order, text unquoted and no id.
	 */
	@Override
	public Object[] getFilaTabla() {

		return new Object[] { id_producto, id_compra, existencia, cantidad, precio_compra, sub_importe, iva, descuento,
				ieps, presentacion, importe, estado, cantidad_presentacion,esPaquete,esLoteCaducidad };
	}

	public Producto getProducto() {
		return this.producto;
	}

	public String getPresentacion() {
		return presentacion;
	}

	public void setPresentacion(String presentacion) {
		this.presentacion = presentacion;
	}

	public String getEstado() {
		return this.estado;
	}

	public int getIdCompra() {
		return this.id_compra;
	}

	public float getCantidad() {
		return this.cantidad;
	}

	/**
	 * Like the other setters, leaves importe and the peso amounts at the values computed at
	 * construction.
	 */
	public void setCantidad(float cantidad) {
		this.cantidad = cantidad;
	}

	public float getPrecioCompra() {
		return this.precio_compra;
	}

	public void setPrecioCompra(float precioCompra) {
		this.precio_compra = precioCompra;
	}

	public float getSubImporte() {
		return this.sub_importe;
	}

	public void setSubImporte(float subImporte) {
		this.sub_importe = subImporte;
	}

	public float getIva() {
		return iva;
	}

	public void setIva(float iva) {
		this.iva = iva;
	}

	public int getId() {
		return this.id;
	}

	public float getImporte() {
		return importe;
	}

	public void setImporte(float importe) {
		this.importe = importe;
	}

	public float getDescuento() {
		return descuento;
	}

	public void setDescuento(float descuento) {
		this.descuento = descuento;
	}

	public float getIeps() {
		return ieps;
	}

	public void setIeps(Float ieps) {
		this.ieps = ieps;
	}

	public float getCantidadPresentacion() {
		return this.cantidad_presentacion;
	}

	public void setCantidadPresentacion(float cantidadPresentacion) {
		this.cantidad_presentacion = cantidadPresentacion;
	}

	/**
	 * Loads every line of a purchase; idCompra is an int, so only its digits enter the query. Each
	 * product comes from ProductCache, and on a miss a Producto built from the id alone is queued
	 * for the cache. Every row then goes through the id constructor, which may query package and
	 * lot details. Flags are true only for the text "1"; a non-numeric column makes the parse
	 * throw. The instance it is called on is not read.
	 */
	public ArrayList<CambioFisico> buscarPorCompra(int idCompra) {
		String query = "SELECT * FROM cambios_fisicos WHERE id_compra = '" + idCompra + "'";
		conexionManager = DatabaseConnectionManager.getInstance();

		ArrayList<String[]> result = conexionManager.queryRows(query);
		var productos = new ArrayList<CambioFisico>();

		result.forEach(p -> {			
			var prod = ProductCache.getOrLoad(Integer.parseInt(p[ID_PRODUCTO]), true);
			if (prod == null) {
				prod = new Producto(Integer.parseInt(p[ID_PRODUCTO]));
				ProductCache.addAsync(prod);
			}

			productos.add(new CambioFisico(
				Integer.parseInt(p[ID]), prod, Integer.parseInt(p[ID_COMPRA]),
				Float.parseFloat(p[EXISTENCIA_ACTUAL]), Float.parseFloat(p[CANTIDAD]),
				Float.parseFloat(p[PRECIO_COMPRA]), Float.parseFloat(p[SUB_IMPORTE]),
				Float.parseFloat(p[IVA]), Float.parseFloat(p[DESCUENTO]),
				Float.parseFloat(p[IEPS]), p[PRESENTACION], Float.parseFloat(p[IMPORTE]),
				p[ESTADO], Float.parseFloat(p[CANTIDAD_PRESENTACION]),
				p[IS_PAQUETE].equals("1"), p[IS_LOTE_CADUCIDAD].equals("1")
			));
		});
		return productos;
	}

	public boolean isPaquete() {
		return esPaquete;
	}
	/**
	 * Writes the current field values, not those given to the base class. Text is escaped and
	 * quoted, the flags go in as true or false, and executeStatement's result is returned
	 * unchanged; this object's id is not set here.
	 */
	@Override
	public int insert() {
		conexionManager = DatabaseConnectionManager.getInstance();
		return conexionManager.executeStatement("INSERT INTO " + TABLE_NAME + "\n" 
		 + "( id_producto, id_compra, existencia, cantidad, precio_compra, sub_importe, iva, descuento, ieps, presentacion, importe, estado, cantidad_presentacion, is_paquete, is_lote_caducidad ) VALUES \n" 
		 + "( " + id_producto + "," + id_compra + ", " + existencia + ", " + cantidad + ", "+ precio_compra + ","+ sub_importe + "," + iva + ","
		 + descuento + "," + ieps + ",'" + escaparTexto(presentacion) + "'," + importe + ",'" + escaparTexto(estado) + "'," + cantidad_presentacion + ","+ esPaquete + "," + esLoteCaducidad + " )");
	}	

	/**
	 * Doubles single quotes so text stays inside an SQL literal, e.g. caja 'A' becomes caja ''A'';
	 * null passes through and concatenation then writes it as the text null.
	 */
	private static String escaparTexto(String texto) {
		return texto == null ? null : texto.replace("'", "''");
	}

	public void setListaDetalleCompraLoteCaducidad(ArrayList<DetalleCompraLoteCaducidad> listaDetalleCompraLoteCaducidad) {
		this.listaDetalleCompraLoteCaducidad = listaDetalleCompraLoteCaducidad;
	}
	public ArrayList<DetalleCompraLoteCaducidad> getListaDetalleCompraLoteCaducidad() {
		return this.listaDetalleCompraLoteCaducidad;
	}

	public float getDescuentoPesos() {
		return this.descuentoPesos;
	}
	public void setDescuentoPesos(float descuentoPesos) {
		this.descuentoPesos=descuentoPesos;
	}
	public float getIvaPesos() {
		return this.ivaPesos;
	}
	public void setIvaPesos(float ivaPesos) {
		this.ivaPesos=ivaPesos;
	}
	public float getIepsPesos() {
		return this.iepsPesos;
	}
	public void setIepsPesos(float iepsPesos) {
		this.iepsPesos=iepsPesos;
	}

	// ---- Other names the callers use ----
	public void setId(int id) { this.id = id; }
	/**
	 * Alias of setListaDetalleCompraLoteCaducidad; esLoteCaducidad is left unchanged.
	 */
	public void setLotes(ArrayList<DetalleCompraLoteCaducidad> lotes) { setListaDetalleCompraLoteCaducidad(lotes); }
}
