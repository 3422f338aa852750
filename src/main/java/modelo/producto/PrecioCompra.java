/*
 * Holds one purchase-price presentation of a product (supplier, presentation name, line price,
 * quantity and tax and discount rates) and persists it to the precio_compra table with hand-built
 * SQL statements. Rows read through findByColumn come back as String arrays that listarPorProducto
 * turns into instances by position, using the index constants. calcularTotal and the static
 * calcularCostoUnitario turn a stored line price into a per-unit cost, applying taxes and
 * discounts only when the matching AppSetting flags are on. The remaining members are alternate
 * names that forward to the core getters, setters and queries.
 */
package modelo.producto;

import api.AppSetting;
import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;

import java.util.ArrayList;
import java.util.Objects;

public final class PrecioCompra extends EntidadBase implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Positions of each column inside a row array returned by findByColumn; listarPorProducto
     * reads rows through them, and the String[] constructor relies on the same order.
     */
    public static final int ID = 0, ID_PRODUCTO = 1, ID_PROVEEDOR = 2, PRESENTACION = 3,
            PRECIO_COMPRA = 4, CANTIDAD = 5, IVA = 6, DESCUENTO = 7, IEPS = 8;

    private int id, idProducto, idProveedor;
    private String tipo;
    /**
     * The rates are fractions, not percentages: calcularCostoUnitario multiplies by them directly,
     * so 16% IVA is stored as 0.16.
     */
    private float precio, iva, descuento, ieps, cantidad;

    private static String TABLE_NAME = "precio_compra";
    /**
     * Column names given to the base class by the eight-argument constructor, in the same order as
     * the values array built there.
     */
    private static String INSERT_INTO[] = {"id_producto", "id_proveedor", "tipo",
            "precio", "cantidad",
            "iva", "descuento", "ieps"
    };

    /**
     * Constructor vacío.
     */
    public PrecioCompra() {
        super(TABLE_NAME);
    }

    /**
     * Constructor.
     *
     * @param idProducto, Id del producto
     * @param idProveedor, Id del proveedor
     * @param tipo, Nombre del tipo
     * @param precio, Precio del producto
     * @param cantidad, Cantidad en flotante
     * @param iva, IVA del producto en flotante
     * @param descuento, Descuento sobre el producto en flotante
     * @param ieps, IEPS del producto en flotante
     */
    public PrecioCompra(int idProducto, int idProveedor, String tipo, float precio,
                        float cantidad, float iva, float descuento, float ieps) {
        // The tipo value is trimmed, wrapped in single quotes and has its inner quotes doubled,
        // because the base class receives it as a ready SQL literal; the id field stays 0 here.
        super(TABLE_NAME, INSERT_INTO, new Object[]{idProducto, idProveedor, "'" + tipo.trim().replace("'", "''") + "'",
                precio, cantidad, iva, descuento, ieps});

        this.idProducto = idProducto;
        this.idProveedor = idProveedor;
        this.tipo = tipo.trim();
        this.precio = precio;
        this.cantidad = cantidad;
        this.iva = iva;
        this.descuento = descuento;
        this.ieps = ieps;

    }

    /**
     * Constructor.
     *
     * @param idPrecioCompra Id del precio de compra
     * @param idProducto, Id del producto
     * @param idProveedor, Id del proveedor
     * @param tipo, Nombre del tipo
     * @param precio, Precio del producto
     * @param cantidad, Cantidad en flotante
     * @param iva, IVA del producto en flotante
     * @param descuento, Descuento sobre el producto en flotante
     * @param ieps, IEPS del producto en flotante
     */
    public PrecioCompra(int idPrecioCompra, int idProducto, int idProveedor, String tipo, float precio,
                        float cantidad, float iva, float descuento, float ieps) {
        // Used for rows already stored, so it only keeps the id and values and gives the base
        // class no column list.
        super(TABLE_NAME);

        this.id = idPrecioCompra;

        this.idProducto = idProducto;
        this.idProveedor = idProveedor;
        this.tipo = tipo.trim();
        this.precio = precio;
        this.cantidad = cantidad;
        this.iva = iva;
        this.descuento = descuento;
        this.ieps = ieps;

    }

    /**
     * Maps a raw row by fixed position (id, product, supplier, tipo, then the five numbers),
     * unlike the public constructors, which take named arguments and trim tipo.
     */
    PrecioCompra(String[] values) {
        super(TABLE_NAME);

        this.id = AppUtils.toInt(values[0]);
        this.idProducto = AppUtils.toInt(values[1]);
        this.idProveedor = AppUtils.toInt(values[2]);
        this.tipo = values[3];
        this.precio = AppUtils.toFloat(values[4]);
        this.cantidad = AppUtils.toFloat(values[5]);
        this.iva = AppUtils.toFloat(values[6]);
        this.descuento = AppUtils.toFloat(values[7]);
        this.ieps = AppUtils.toFloat(values[8]);
    }

    public final void setIdProducto(int idProducto) {
        this.idProducto = idProducto;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final int getIdProducto() {
        return idProducto;
    }

    public final void setIdProveedor(int idProveedor) {
        this.idProveedor = idProveedor;
    }

    public final int getIdProveedor() {
        return idProveedor;
    }

    public final String getTipo() {
        return tipo;
    }

    public final float getPrecio() {
        return precio;
    }

    public final float getCantidad() {
        return cantidad;
    }

    public final float getIva() {
        return iva;
    }

    public final float getDescuento() {
        return descuento;
    }

    public final void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public final void setPrecio(float precio) {
        this.precio = precio;
    }

    public final void setCantidad(float cantidad) {
        this.cantidad = cantidad;
    }

    public final void setIva(float iva) {
        this.iva = iva;
    }

    public final void setDescuento(float descuento) {
        this.descuento = descuento;
    }

    public final float getIeps() {
        return ieps;
    }

    public final void setIeps(float ieps) {
        this.ieps = ieps;
    }

    /**
     * Each setting is read on every call, so the same object can give different totals as the
     * settings change; with both flags off this is just precio / cantidad.
     */
    public final float calcularTotal() {
        float ivaAplicado = AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean() ? this.iva : 0f;
        float iepsAplicado = AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean() ? this.ieps : 0f;
        float descuentoAplicado = AppSetting.HABILITAR_DESCUENTOS_COMPRA.getBoolean() ? this.descuento : 0f;

        return calcularCostoUnitario(this.precio, this.cantidad, ivaAplicado, descuentoAplicado, iepsAplicado);
    }

    /**
     * Takes the price of the whole purchase line and returns the cost of one unit; a zero or
     * negative quantity returns 0 instead of dividing by it. Example: price 100, quantity 10,
     * discount 0.1, IEPS 0.08, IVA 0.16 gives subtotal 90, IEPS 7.2, IVA (90 + 7.2) * 0.16 =
     * 15.552, and (90 + 7.2 + 15.552) / 10 = 11.2752.
     */
    public static float calcularCostoUnitario(float precioTotalLinea, float cantidadCompra, float iva,
                                              float descuento, float ieps) {

        if (cantidadCompra <= 0) {
            return 0f;
        }

        // Primero el descuento, luego el IEPS y al final el IVA sobre la suma.

        float subTotal = precioTotalLinea - (precioTotalLinea * descuento);

        float montoIeps = (subTotal * ieps);

        float montoIva = (subTotal + montoIeps) * iva;

        return (subTotal + montoIeps + montoIva) / cantidadCompra;
    }

    @Override
    public final Object[] getValores() {

        return new Object[]{idProducto, idProveedor, tipo, precio, cantidad, iva, descuento, ieps};
    }

    /**
     * An idProducto of 0 skips the query entirely. The product id of each result comes from the
     * argument, not from the row.
     */
    public final ArrayList<PrecioCompra> listarPorProducto(int idProducto) {

        ArrayList<PrecioCompra> productos = new ArrayList<>();
        ArrayList<String[]> valores = new ArrayList<>();

        if (idProducto != 0) {

            valores = this.findByColumn("id_producto", idProducto + "");
        }

        valores.forEach((value) -> {

            // Integer.parseInt and Float.parseFloat throw NumberFormatException on empty or
            // non-numeric text; only the quantity column goes through AppUtils.toFloat instead.
            productos.add(new PrecioCompra(Integer.parseInt(value[PrecioCompra.ID]), idProducto, Integer.parseInt(value[PrecioCompra.ID_PROVEEDOR]),
                    value[PrecioCompra.PRESENTACION].trim(), Float.parseFloat(value[PrecioCompra.PRECIO_COMPRA]), AppUtils.toFloat(value[PrecioCompra.CANTIDAD]),
                    Float.parseFloat(value[PrecioCompra.IVA]), Float.parseFloat(value[PrecioCompra.DESCUENTO]),
                    Float.parseFloat(value[PrecioCompra.IEPS])));
        });

        if (productos.isEmpty()) {

            // When nothing is stored, a single default "PIEZA" entry is returned (supplier 1,
            // price 1, quantity 1, zero rates). Its id is 0, so update and actualizarTipo will
            // match it by product and tipo.
            productos.add(new PrecioCompra(idProducto, 1, "PIEZA", 1, 1, 0, 0, 0));
        }

        return productos;
    }

    @Override
    public final void update() {

        dbConnection = DatabaseConnectionManager.getInstance();

        // With a known id the row is matched by id and every column, tipo included, is rewritten.
        // Without one, the row is matched by product and tipo, so tipo acts as the key and cannot
        // be changed through this branch.
        if (this.id > 0) dbConnection.executeStatement("UPDATE  " + TABLE_NAME + " SET " + "id_producto" + " = " + idProducto + ",tipo = '" + tipo.replace("'", "''") + "',"
                + "precio = " + precio + ",iva = " + iva + "," + "ieps = " + ieps + ",descuento = " + descuento
                + ",cantidad = " + cantidad + ",id_proveedor = " + idProveedor
                + " WHERE id = " + this.id);
        else dbConnection.executeStatement("UPDATE  " + TABLE_NAME + " SET " + "precio = " + precio + ",iva = " + iva + "," + "ieps = " + ieps
                + ",descuento = " + descuento
                + ",cantidad = " + cantidad + ",id_proveedor = " + idProveedor
                + " WHERE id_producto = '" + idProducto + "'\n"
                + " AND tipo='" + this.tipo.replace("'", "''") + "'");
    }

    /**
     * Writes the new tipo together with the other values. The field is assigned only after the
     * statement because the id-less branch still needs the old tipo in its WHERE clause to find
     * the row.
     */
    public final void actualizarTipo(String tipo) {

        dbConnection = DatabaseConnectionManager.getInstance();

        if (this.id > 0) {

            dbConnection.executeStatement("UPDATE  " + TABLE_NAME + " SET " + "precio" + " = " + precio +  ",tipo = '" + tipo.replace("'", "''") + "'," + "iva = " + iva + "," + "ieps = " + ieps
                    + ",descuento = " + descuento
                    + ",cantidad = " + cantidad + ",id_proveedor = " + idProveedor
                    + " WHERE id = " + this.id);

            this.tipo = tipo;
        } else {
            dbConnection.executeStatement("UPDATE  " + TABLE_NAME + " SET " + "precio" + " = " + precio +  ",tipo = '" + tipo.replace("'", "''") + "'," + "iva = " + iva + "," + "ieps = " + ieps
                    + ",descuento = " + descuento
                    + ",cantidad = " + cantidad + ",id_proveedor = " + idProveedor
                    + " WHERE id_producto = '" + idProducto + "'\n"
                    + " AND tipo='" + this.tipo.replace("'", "''") + "'");

            this.tipo = tipo;
        }
    }

    @Override
    public final int insert() {

        dbConnection = DatabaseConnectionManager.getInstance();

        // The column list puts ieps before descuento, and the values follow that same order. The
        // return value is whatever executeStatement reports.
        return dbConnection.executeStatement("INSERT INTO " + TABLE_NAME + " ( id_producto, id_proveedor, tipo, precio, cantidad, iva, ieps, descuento ) VALUES \n"
                + "(" + this.idProducto + " , " + idProveedor + " , '" + tipo.replace("'", "''") + "' , " + precio + ", " + cantidad + "," + iva + ","+ieps+"," + descuento + ")");
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        PrecioCompra that = (PrecioCompra) o;

        // The id is not compared, so two rows with the same values but different ids are equal;
        // hashCode uses the same eight fields.
        if (idProducto == that.idProducto && idProveedor == that.idProveedor && Double.compare(that.precio, precio) == 0 &&
                cantidad == that.cantidad && Double.compare(that.iva, iva) == 0 &&
                Double.compare(that.descuento, descuento) == 0 && Double.compare(that.ieps, ieps) == 0 && Objects.equals(tipo, that.tipo)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return Objects.hash(idProducto, idProveedor, tipo, precio, cantidad, iva, descuento, ieps);
    }

    @Override
    public final String toString() {
        // Returns just the presentation name, so anywhere the object is turned into text it shows
        // as its tipo.
        return tipo;
    }

    /**
     * Every row is written with the idProducto argument, whatever product id each element holds.
     * Expects a non-empty list, since the trailing trim assumes at least one appended tuple.
     */
    public final void insertarVarios(int idProducto, ArrayList<PrecioCompra> lista) {

        dbConnection = DatabaseConnectionManager.getInstance();

        StringBuilder values = new StringBuilder("INSERT INTO " + TABLE_NAME + " ( id_producto, id_proveedor, tipo, precio, cantidad, iva, ieps, descuento ) VALUES \n");

        lista.forEach((precio) -> {

            values.append("(").append(idProducto).append(", ").
                    append(precio.idProveedor).append(", '").append(precio.tipo.replace("'", "''")).
                    append("', ").append(precio.precio).append(", ").append(precio.cantidad).
                    append(", ").append(precio.iva).append(", ").append(precio.ieps).append(", ").append(precio.descuento).append("), ");
        });

        // Drops the ", " left after the last tuple.
        values.setLength(values.length() - 2); // Elimina la ultima coma

        dbConnection.executeStatement(values.toString());
    }

    /**
     * Sets one supplier on every row whose id is listed; an empty list sends no statement.
     */
    public final void actualizarProveedorEn(int idProveedor, ArrayList<Integer> lista) {

        if (lista.size() > 0) {

            dbConnection = DatabaseConnectionManager.getInstance();

            StringBuilder values = new StringBuilder("UPDATE " + TABLE_NAME + " SET id_proveedor = " + idProveedor + " WHERE id IN (");

            for (int i = 0; i < lista.size(); i++) {

                values.append(lista.get(i));

                if (i < lista.size() - 1) {
                    values.append(", ");
                }
            }

            values.append(")");

            dbConnection.executeStatement(values.toString());
        }
    }

    public final int getIdInterno() {
        return id;
    }

    @Override
    public final Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    // ---- Other names the callers use for the members above ----
    public final ArrayList<PrecioCompra> findByProducto(int idProducto) { return listarPorProducto(idProducto); }
    /**
     * getId and getRemoteId both return the same internal row id.
     */
    public final int getId() { return getIdInterno(); }
    public final int getRemoteId() { return getIdInterno(); }
    public final int getProductoId() { return getIdProducto(); }
    public final void setProductoId(int idProducto) { setIdProducto(idProducto); }
    /** The purchase screens call the supplier slot (second constructor argument) the coefficient. */
    public final int getCoeficiente() { return getIdProveedor(); }
    public final void setCoeficiente(int idProveedor) { setIdProveedor(idProveedor); }
    public final String getNombre() { return getTipo(); }
    public final String getName() { return getTipo(); }
    public final String getPresentacion() { return getTipo(); }
    public final void setNombre(String tipo) { setTipo(tipo); }
    public final void setName(String tipo) { setTipo(tipo); }
    public final float getPrice() { return getPrecio(); }
    public final void setPrice(float precio) { setPrecio(precio); }
    public final float getQuantity() { return getCantidad(); }
    public final float getFactor() { return getCantidad(); }
    public final float getCantidadPresentacion() { return getCantidad(); }
    public final void setQuantity(float cantidad) { setCantidad(cantidad); }
    /**
     * Both cost aliases recompute through calcularTotal on every call, so they follow the current
     * tax and discount settings.
     */
    public final float getCostoUnitario() { return calcularTotal(); }
    public final float getCostoPieza() { return calcularTotal(); }
}
