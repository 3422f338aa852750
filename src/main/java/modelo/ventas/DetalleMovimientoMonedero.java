/*
 * Models one line of a points wallet (monedero) movement, both as a row to insert and as data read
 * back. The public seven-argument constructor hands the base entity an insert row, with the expiry
 * date set to SQL NULL and the state quoted. The private constructor only fills fields, for
 * objects rebuilt by the two static finders. Each finder asks a remote client when
 * CatalogoClient.isCajaAdicionalActiva() is true and a local RawQueryRunner otherwise. It then
 * parses the string rows by position and drops any row that fails to parse.
 */
package modelo.ventas;

import java.util.ArrayList;

public final class DetalleMovimientoMonedero  extends modelo.EntidadBase {


    private int id;
    private int idMovimientoMonedero;
    private int idProducto;
    private float cantidad;
    private float puntosUnitarios;
    private float subtotalPuntos;
    private String fechaCaducidadPuntos;
    private String estado;
    /**
     * Product code and description are assigned only by the finders, which turn null into "", so
     * both getters return "" rather than null for objects built any other way.
     */
    private String codigoProducto = "";
    private String descripcionProducto = "";

    private static final String TABLE_NAME = "detalle_movimiento_monedero";

    /**
     * The order of these column names must match the values array passed to super in the public
     * constructor, position by position.
     */
    private static final String[] INSERT_INTO = {"id_movimiento_monedero", "id_producto", "cantidad",
        "puntos_unitarios", "subtotal_puntos", "fecha_caducidad_puntos", "estado"};

    public DetalleMovimientoMonedero() {
        super(TABLE_NAME);
    }

    /**
     * Used only by the finders: it takes the stored id but passes no insert columns to the base
     * entity, so these objects describe existing rows rather than pending inserts.
     */
    private DetalleMovimientoMonedero(int id, int idMovimientoMonedero, int idProducto, float cantidad,
            float puntosUnitarios, float subtotalPuntos, String fechaCaducidadPuntos, String estado) {

        super(TABLE_NAME);

        this.id = id;
        this.idMovimientoMonedero = idMovimientoMonedero;
        this.idProducto = idProducto;
        this.cantidad = cantidad;
        this.puntosUnitarios = puntosUnitarios;
        this.subtotalPuntos = subtotalPuntos;
        this.fechaCaducidadPuntos = fechaCaducidadPuntos;
        this.estado = estado;

    }

    /**
     * Builds a new line whose id stays 0. estado must be non-null because replace is called on it.
     * It is wrapped in single quotes with inner quotes doubled, so O'K becomes 'O''K'. The expiry
     * column receives the literal NULL text instead of a value.
     */
    public DetalleMovimientoMonedero(int idMovimientoMonedero, int idProducto, float cantidad, float puntosUnitarios, float subtotalPuntos, String fechaCaducidadPuntos, String estado) {

        super(TABLE_NAME, INSERT_INTO, new Object[]{
            idMovimientoMonedero, idProducto, cantidad, puntosUnitarios, subtotalPuntos, "NULL", "'" + estado.replace("'", "''") + "'"});

        this.idMovimientoMonedero = idMovimientoMonedero;
        this.idProducto = idProducto;
        this.cantidad = cantidad;
        this.puntosUnitarios = puntosUnitarios;
        this.subtotalPuntos = subtotalPuntos;
        // Kept null to match the NULL that the insert row sends for this column.
        this.fechaCaducidadPuntos = null;
        this.estado = estado;
    }

    public final float getCantidad() {
        return cantidad;
    }

    public final float getPuntosUnitarios() {
        return puntosUnitarios;
    }

    public final float getSubtotalPuntos() {
        return subtotalPuntos;
    }

    public final String getFechaCaducidadPuntos() {
        return fechaCaducidadPuntos;
    }

    public final String getEstado() {
        return estado;
    }

    public final String getCodigoProducto() {
        return codigoProducto;
    }

    public final String getDescripcionProducto() {
        return descripcionProducto;
    }

    /**
     * Returns an empty list without querying when idMovimiento is 0 or negative. Expected row
     * layout: 0 id, 1 movement id, 2 product id, 3 quantity, 4 unit points, 5 subtotal, 6 expiry,
     * 7 state, and optionally 8 product code and 9 description.
     */
    public static ArrayList<DetalleMovimientoMonedero> buscarPorMovimiento(int idMovimiento) {
        ArrayList<DetalleMovimientoMonedero> resultado = new ArrayList<>();

        if (idMovimiento <= 0) {
            return resultado;
        }

        java.util.ArrayList<String[]> filas;
        try {
            filas = javalin.client.CatalogoClient.isCajaAdicionalActiva()
                    ? javalin.client.WalletClient.INSTANCE.getMovementDetails(idMovimiento)
                    : new javalin.service.RawQueryRunner().findMovementDetails(idMovimiento);
        } catch (Exception e) { // the query runners pass SQLException on unchecked
            // Any failure of either source, checked or not, reaches the caller as an unchecked
            // IllegalStateException carrying the original cause.
            throw new IllegalStateException("No se pudo consultar el detalle de monedero", e);
        }

        for (String[] fila : filas) {
            try {
                // The id and movement id have no fallback, so a null or non-numeric value here
                // throws. A row with fewer than eight cells also throws. The catch below drops
                // such rows, so the result can be shorter than filas.
                int id = Integer.parseInt(fila[0]);
                int idMov = Integer.parseInt(fila[1]);
                // Null or empty numeric cells become 0, so a row with an empty product id still
                // produces a line with idProducto 0.
                int idProducto = (fila[2] != null && !fila[2].isEmpty())
                        ? Integer.parseInt(fila[2])
                        : 0;
                float cantidad = (fila[3] != null && !fila[3].isEmpty()) ? Float.parseFloat(fila[3]) : 0f;
                float puntosUnitarios = (fila[4] != null && !fila[4].isEmpty()) ? Float.parseFloat(fila[4]) : 0f;
                float subtotal = (fila[5] != null && !fila[5].isEmpty()) ? Float.parseFloat(fila[5]) : 0f;
                String fechaCaducidad = fila[6];
                String estado = fila[7];
                // Rows with only eight or nine cells get "" for the missing code or description.
                String codigoProducto = fila.length > 8 ? fila[8] : "";
                String descripcionProducto = fila.length > 9 ? fila[9] : "";

                DetalleMovimientoMonedero detalle = new DetalleMovimientoMonedero(
                        id, idMov, idProducto, cantidad, puntosUnitarios, subtotal, fechaCaducidad, estado);

                detalle.codigoProducto = (codigoProducto != null) ? codigoProducto : "";
                detalle.descripcionProducto = (descripcionProducto != null) ? descripcionProducto : "";

                resultado.add(detalle);
            } catch (Exception e) {
                // se omite la fila con formato inválido
            }
        }

        return resultado;
    }

    /**
     * Reads sale lines in the same shape as wallet lines, returning an empty list when idVenta is
     * 0 or negative. Expected row layout: 0 id, 1 product id, 2 quantity, 3 unit price, and
     * optionally 4 code and 5 description. The unit price is stored in the puntosUnitarios field.
     */
    public static ArrayList<DetalleMovimientoMonedero> buscarPorVenta(int idVenta, String estado) {
        ArrayList<DetalleMovimientoMonedero> resultado = new ArrayList<>();

        if (idVenta <= 0) {
            return resultado;
        }

        java.util.ArrayList<String[]> filas;
        try {
            filas = javalin.client.CatalogoClient.isCajaAdicionalActiva()
                    ? javalin.client.WalletClient.INSTANCE.getSaleDetails(idVenta)
                    : new javalin.service.RawQueryRunner().findSaleDetails(idVenta);
        } catch (Exception e) { // the query runners pass SQLException on unchecked
            throw new IllegalStateException("No se pudo consultar el detalle de venta", e);
        }

        for (String[] fila : filas) {
            try {
                int id = Integer.parseInt(fila[0]);
                int idProducto = (fila[1] != null && !fila[1].isEmpty())
                        ? Integer.parseInt(fila[1])
                        : 0;
                float cantidad = (fila[2] != null && !fila[2].isEmpty()) ? Float.parseFloat(fila[2]) : 0f;
                float precioUnitario = (fila[3] != null && !fila[3].isEmpty()) ? Float.parseFloat(fila[3]) : 0f;
                String codigoProducto = fila.length > 4 ? fila[4] : "";
                String descripcionProducto = fila.length > 5 ? fila[5] : "";

                // Computed here instead of read from the row; for example, quantity 3 at unit
                // price 2.5 gives a subtotal of 7.5.
                float subtotal = cantidad * precioUnitario;

                // Sale lines have no movement, so the movement id is 0 and the expiry is the
                // placeholder "-". A null estado argument becomes "CANJEADO" for every line.
                DetalleMovimientoMonedero detalle = new DetalleMovimientoMonedero(
                        id, 0, idProducto, cantidad, precioUnitario, subtotal, "-", estado != null ? estado : "CANJEADO");

                detalle.codigoProducto = (codigoProducto != null) ? codigoProducto : "";
                detalle.descripcionProducto = (descripcionProducto != null) ? descripcionProducto : "";

                resultado.add(detalle);
            } catch (Exception e) {
                // se omite la fila con formato inválido
            }
        }

        return resultado;
    }
}
