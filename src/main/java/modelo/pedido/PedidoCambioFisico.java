/*
 * Maps rows of the pedido_cambio_fisico table to order lines and back. findByPedido reads the rows
 * for one order id, resolves their products in one batch lookup and rebuilds each line through the
 * private id-taking constructor, while saveAll writes a whole list as a single multi-row INSERT.
 * String columns pass through texto both for the values handed to the base class and for the SQL
 * text. toLinea turns a line into a CambioFisico, recomputing its amounts from price, quantity and
 * rates rather than using the stored totals.
 */
package modelo.pedido;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;
import modelo.compra.CambioFisico;
import modelo.producto.Producto;

public final class PedidoCambioFisico extends EntidadBase {
  /**
   * Positions of each column in a row from queryRows over SELECT *, which findByPedido relies on,
   * so they must follow the table's column order; ID takes 0, so each other constant is one more
   * than its column's index in COLUMN_NAMES.
   */
  public static int ID = 0;
  public static int ID_PRODUCTO = 1;
  public static int ID_PEDIDO = 2;
  public static int EXISTENCIA = 3;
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
  /**
   * These three defaults hold only for the no-argument constructor; both other constructors
   * overwrite them from their arguments.
   */
  private String presentacion = "PIEZA";
  private String estado = "PENDIENTE";
  private int id;
  private int id_producto;
  private int id_pedido;
  private float cantidad;
  private float existencia;
  private float precio_compra;
  private float sub_importe;
  private float iva;
  private float descuento;
  private float importe;
  private float ieps;
  private float cantidad_presentacion = 1;
  private boolean esPaquete;
  private boolean esLoteCaducidad;
  
  private static final String TABLE_NAME = "pedido_cambio_fisico";
  /**
   * Same order as getFilaTabla and the INSERT in saveAll; the id column is left out, so this class
   * never writes it.
   */
  private static final String[] COLUMN_NAMES = new String[] {
      "id_producto", "id_pedido", "existencia", "cantidad", "precio_compra", "sub_importe", "iva", "descuento",
      "ieps", "presentacion", "importe", "estado", "cantidad_presentacion", "is_paquete", "is_lote_caducidad"
  };

  public PedidoCambioFisico() {
    super(TABLE_NAME);
  }

  public PedidoCambioFisico(Producto producto, int id_pedido, float existencia, float cantidad, float precio_compra, float sub_importe,
      float iva, float descuento, float ieps, String presentacion, float importe, String estado, float cantidad_presentacion,
      boolean esPaquete, boolean esLoteCaducidad) {

    // Hands the base class column names with matching values, strings already quoted by texto;
    // producto must not be null because getId is called on it here.
    super(TABLE_NAME, COLUMN_NAMES, new Object[] {
        producto.getId(), id_pedido, existencia, cantidad, precio_compra, sub_importe,
        iva, descuento, ieps, texto(presentacion), importe, texto(estado),  cantidad_presentacion,
        esPaquete, esLoteCaducidad
    });

    id_producto = producto.getId();
    this.producto = producto;
    this.id_pedido = id_pedido;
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
  }

  /**
   * Used by findByPedido to rebuild a stored row with its database id; unlike the public
   * constructor it gives the base class no column values.
   */
  private PedidoCambioFisico(int id, Producto producto, int id_pedido, float existencia, float cantidad, float precio_compra, float sub_importe,
      float iva, float descuento, float ieps, String presentacion, float importe, String estado,
      float cantidad_presentacion, boolean esPaquete, boolean esLoteCaducidad) {
    super(TABLE_NAME);
    this.id = id;
    this.id_producto = producto.getId();
    this.producto = producto;
    this.id_pedido = id_pedido;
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
  }

  /**
   * Rebuilds the value array from the current fields in COLUMN_NAMES order, so the string columns
   * come back quoted.
   */
  @Override
  public final Object[] getFilaTabla() {
    return new Object[] {
        id_producto, id_pedido, existencia, cantidad, precio_compra, sub_importe, iva, descuento,
        ieps, texto(presentacion), importe, texto(estado), cantidad_presentacion,
        esPaquete, esLoteCaducidad
    };
  }

  /**
   * Wraps a value in single quotes after doubling backslashes and single quotes, e.g. O'Neil
   * becomes 'O''Neil'; through String.valueOf a null argument becomes the quoted word null.
   */
  private static String texto(String valor) {
    return "'" + String.valueOf(valor).replace("\\", "\\\\").replace("'", "''") + "'";
  }

  public final ArrayList<PedidoCambioFisico> findByPedido(int idPedido) {
    String query = "SELECT * FROM pedido_cambio_fisico WHERE id_pedido = '" + idPedido + "'";
    connection = DatabaseConnectionManager.getInstance();
    ArrayList<PedidoCambioFisico> pedidoCambioFisicos = new ArrayList<>();
    // Keys remove duplicate product ids across rows so buscarPorIds receives each once; every
    // value put here is 1f.
    Map<Integer, Float> mapIdsProductos = new HashMap<> ();
    ArrayList<String[]> rows;
    // An order with no rows returns an empty list without any product lookup.
    if (!(rows = connection.queryRows(query)).isEmpty()) {
      for (String[] row : rows) mapIdsProductos.put(Integer.valueOf(row[ID_PRODUCTO]), 1f);
      List<Producto> productos = new Producto().buscarPorIds(mapIdsProductos);
      Map<Integer, Producto> mapProductos = new HashMap<> ();
      for (Producto producto : productos) mapProductos.put(producto.getId(), producto);
      for (String[] row : rows) {
        int idProductoFila = Integer.parseInt(row[ID_PRODUCTO]);
        Producto producto;
        // A product missing from the batch result is replaced by one built from the id alone, so
        // every row still yields a line.
        if ((producto = mapProductos.get(idProductoFila)) == null) producto = new Producto(idProductoFila);
        // Boolean columns count as true only when their text is exactly "1"; any unparsable number
        // throws NumberFormatException and ends the whole read.
        pedidoCambioFisicos.add(new PedidoCambioFisico(
            Integer.parseInt(row[ID]), producto, Integer.parseInt(row[ID_PEDIDO]), 
            Float.parseFloat(row[EXISTENCIA]), Float.parseFloat(row[CANTIDAD]), Float.parseFloat(row[PRECIO_COMPRA]), Float.parseFloat(row[SUB_IMPORTE]),
            Float.parseFloat(row[IVA]), Float.parseFloat(row[DESCUENTO]), Float.parseFloat(row[IEPS]), row[PRESENTACION], Float.parseFloat(row[IMPORTE]),
            row[ESTADO], Float.parseFloat(row[CANTIDAD_PRESENTACION]), "1".equals(row[IS_PAQUETE]), "1".equals(row[IS_LOTE_CADUCIDAD])
        ));
      }
    }
    return pedidoCambioFisicos;
  }

  public final void saveAll(List<PedidoCambioFisico> pedidoCambioFisicos) {
    // An empty list returns before the connection is fetched, so no statement is sent.
    if (pedidoCambioFisicos.isEmpty()) return;
    connection = DatabaseConnectionManager.getInstance();
    StringBuilder builder = new StringBuilder("INSERT INTO pedido_cambio_fisico(id_producto, id_pedido, existencia, cantidad, precio_compra, sub_importe, iva, descuento, ieps, presentacion, importe, estado, cantidad_presentacion, is_paquete, is_lote_caducidad)\n");
    builder.append("VALUES ");
    // Each element appends one tuple ending in " ), ", with values in COLUMN_NAMES order, the
    // product id taken from producto and both booleans written as 1 or 0.
    pedidoCambioFisicos.forEach(pedidoCambioFisico -> 
    builder.append("(").append(pedidoCambioFisico.producto.getId()).append(", ").append(pedidoCambioFisico.id_pedido).append(", ").append(pedidoCambioFisico.existencia).append(", ").append(pedidoCambioFisico.cantidad).append(", ")
           .append(pedidoCambioFisico.precio_compra).append(", ").append(pedidoCambioFisico.sub_importe).append(", ").append(pedidoCambioFisico.iva).append(", ").append(pedidoCambioFisico.descuento).append(", ")
           .append(pedidoCambioFisico.ieps).append(", ").append(texto(pedidoCambioFisico.presentacion)).append(", ").append(pedidoCambioFisico.importe).append(", ").append(texto(pedidoCambioFisico.estado))
           .append(", ").append(pedidoCambioFisico.cantidad_presentacion).append(", ").append(pedidoCambioFisico.esPaquete ? 1 : 0).append(", ").append(pedidoCambioFisico.esLoteCaducidad ? 1 : 0).append(" ), ")

    );
    // Cutting the last two characters removes the separator after the final tuple, e.g. "... 0 ),
    // " ends as "... 0 )".
    if (builder.length() > 0) {
      builder.setLength(builder.length() - 2);
      connection.executeStatement(builder.toString());
    }
  }

  /**
   * Discount applies to price times quantity, IEPS to the discounted amount, and IVA to that
   * amount plus IEPS. With price 10, quantity 2, descuento 0.1, ieps 0.08, iva 0.16: 20, minus 2
   * gives 18, plus 1.44 gives 19.44, plus 3.1104 gives 22.5504, so rates are fractions.
   */
  public final CambioFisico toLinea() {
    float subTotal = (precio_compra * cantidad);
    float totalDescuento = (subTotal * descuento);
    float subTotalTemp = (subTotal - totalDescuento);
    float totalIeps = (subTotalTemp * ieps);
    subTotalTemp = (subTotalTemp + totalIeps);
    float totalIva = (subTotalTemp * iva);
    float total = (subTotalTemp + totalIva);
    return new CambioFisico(
      producto, 0, existencia, cantidad, precio_compra, subTotal, iva, descuento, ieps, presentacion, total, estado, 
      cantidad_presentacion, esPaquete, esLoteCaducidad
    );
  }

  public final CambioFisico convertDetalle() { return toLinea(); }
}
