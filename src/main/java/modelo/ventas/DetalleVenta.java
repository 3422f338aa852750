/*
 * Represents one sale line, both as an insert row for the base entity and as data read back from
 * storage. The public constructor builds the quoted insert values. The private constructor, used
 * by the finders, also loads package and lot/expiry sub-lines from their own tables when the
 * matching flag is set. Both finders first collect product ids missing from
 * app.cache.ProductCache, fetch them in one batch with Producto.buscarPorIdsLista, add them with
 * addAsync, and then read each row's product from the cache again. guardarLista writes many lines
 * with a single multi-row INSERT.
 */
package modelo.ventas;

import java.util.ArrayList;

import conexion.DatabaseConnectionManager;

import modelo.producto.Producto;

public final class DetalleVenta extends modelo.EntidadBase implements java.io.Serializable, java.lang.Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Cell positions in rows selected with COLUMNAS_LISTA_DETALLE; they must follow that column
     * order. Position 13, precio_lista_original, has no constant and is read by its literal index
     * in buscarPorVenta.
     */
    public static int ID = 0;
    public static int ID_PRODUCTO = 1;
    public static int ID_VENTA = 2;
    public static int CANTIDAD = 3;
    public static int PRECIO_VENTA = 4;
    public static int IMPORTE = 5;
    public static int GANANCIA = 6;
    public static int PRESENTACION = 7;
    public static int ESTADO = 8;
    public static int CANTIDAD_PRESENTACION = 9;
    public static int ES_PAQUETE = 10;
    public static int DESCUENTO = 11;
    public static int IS_LOTE_CADUCIDAD = 12;

    /**
     * Nullable: null is written as NULL. It is filled automatically only when a line is built with
     * a zero discount.
     */
    private Float precioListaOriginal;
   private Producto producto;
    private String presentacion;
    private String estado;
    private int id_producto;
    private int idDetalleVenta;
    private int id_venta;
    private float cantidad;
    private float precio_venta;
    private float importe;
    private float ganancia;
    private float cantidad_presentacion;
    private float descuento;
    private boolean esPaquete;
    private boolean esLoteCaducidad;
    /**
     * Stays null unless the private constructor sees esPaquete true or the setter assigns it.
     */
    private java.util.ArrayList<DetalleVentaPaquete> listaDetalleVentaPaquete;
    private String comentario = "";
    /**
     * Starts empty so the lot getter can stream it for lines that never load lots.
     */
    private java.util.ArrayList<DetalleVentaLoteCaducidad> listaDetalleVentaLoteCaducidad = new java.util.ArrayList<>();

    private static String TABLE_NAME = "detalle_venta";
    private static final String COLUMNAS_LISTA_DETALLE =
            "id, id_producto, id_venta, cantidad, precio_venta, importe, ganancia, presentacion, estado, cantidad_presentacion, is_paquete, descuento, is_lote_caducidad, precio_lista_original";
    /**
     * Same order as getFilaTabla and as the values arrays in both constructors.
     * precio_lista_original is last, at position 12, which setPrecioListaOriginal patches
     * directly.
     */
    private static String[] INSERT = {"id_producto", "id_venta", "cantidad", "precio_venta",
        "importe", "ganancia", "presentacion", "estado", "cantidad_presentacion", "is_paquete", "descuento", "is_lote_caducidad", "precio_lista_original"};

    public DetalleVenta() {
        super(TABLE_NAME);
    }

    /**
     * producto must be non-null because producto.getId() is evaluated for the insert row before
     * setProducto can replace a null. The list price is passed as null and is filled in afterwards
     * when there is no discount.
     */
    public DetalleVenta(Producto producto, int id_venta, float cantidad, float precio_venta, 
            float importe, float ganancia, String presentacion, String estado, float cantidad_presentacion, 
            boolean esPaquete, float descuento, boolean esLoteCaducidad) {

        super(TABLE_NAME, INSERT, new Object[]{producto.getId(), id_venta, cantidad, precio_venta,
            importe, ganancia, "'" + String.valueOf(presentacion).replace("'", "''") + "'",
            "'" + String.valueOf(estado).replace("'", "''") + "'", cantidad_presentacion, esPaquete, descuento,
            esLoteCaducidad, null});

        setProducto(producto);
        this.id_venta = id_venta;
        this.cantidad = cantidad;
        this.precio_venta = precio_venta;
        this.importe = importe;
        this.ganancia = ganancia;
        this.presentacion = presentacion;
        this.estado = estado;
        this.cantidad_presentacion = cantidad_presentacion;
        this.esPaquete = esPaquete;
        this.descuento = descuento;
        this.esLoteCaducidad = esLoteCaducidad;
        // With no discount, the sale price is the list price. For example, a line at 12.0 with
        // descuento 0 records 12.0, while a discounted line leaves it null unless a caller sets
        // it.
        if (descuento == 0) {
            setPrecioListaOriginal(precio_venta);
        }
    }

    /**
     * Rebuilds a stored line. When esPaquete or esLoteCaducidad is true, each flag triggers one
     * extra lookup by idDetalleVenta per line. The list price is not set here; buscarPorVenta sets
     * it afterwards from position 13.
     */
    private DetalleVenta(int idDetalleVenta, Producto producto, int id_venta, float cantidad, 
            float precio_venta, float importe, float ganancia, String presentacion, String estado, 
            float cantidad_presentacion, boolean esPaquete, float descuento, boolean esLoteCaducidad) {

        super(TABLE_NAME, INSERT, new Object[]{producto.getId(), id_venta, cantidad, precio_venta,
            importe, ganancia, "'" + String.valueOf(presentacion).replace("'", "''") + "'",
            "'" + String.valueOf(estado).replace("'", "''") + "'", cantidad_presentacion, esPaquete, descuento,
            esLoteCaducidad, null});

        this.idDetalleVenta = idDetalleVenta;
        setProducto(producto);
        this.id_venta = id_venta;
        this.cantidad = cantidad;
        this.precio_venta = precio_venta;
        this.importe = importe;
        this.ganancia = ganancia;
        this.presentacion = presentacion;
        this.estado = estado;
        this.cantidad_presentacion = cantidad_presentacion;
        this.esPaquete = esPaquete;
        this.descuento = descuento;
        this.esLoteCaducidad = esLoteCaducidad;

        if (this.esPaquete) {
            listaDetalleVentaPaquete = new DetalleVentaPaquete().findByIdDetalleVenta(this.idDetalleVenta);
        }

        if (isEsLoteCaducidad()) {
            listaDetalleVentaLoteCaducidad = new DetalleVentaLoteCaducidad().findByIdDetalleVenta(idDetalleVenta);
        }
    }

    @Override
    public final Object[] getFilaTabla() {
        return new Object[]{id_producto, id_venta, cantidad, precio_venta,
            importe, ganancia, presentacion, estado, cantidad_presentacion, esPaquete, descuento,
            esLoteCaducidad, precioListaOriginal};
    }

  /**
   * Loads the product lazily from the cache by id when none is held, and falls back to an empty
   * Producto, so it never returns null.
   */
  public final Producto getProducto() {
        if (producto == null) {

            if (id_producto > 0) {
                producto = app.cache.ProductCache.getOrLoad(id_producto, false);
            }

            if (producto == null) {
                producto = new Producto();
            }
        }

        return producto;
    }

    /**
     * A null argument is replaced by a blank Producto, and id_producto is always taken from
     * whichever product is kept.
     */
    public final void setProducto(Producto producto) {
        if (producto == null) {
            producto = new Producto();
        }

        this.producto = producto;
        this.id_producto = producto.getId();
    }

    public final String getPresentacion() {
        return presentacion;
    }

    public final void setPresentacion(String presentacion) {
        this.presentacion = presentacion;
    }

    public final String getEstado() {
        return estado;
    }

    public final float getCantidad() {
        return cantidad;
    }

    public final void setCantidad(float cantidad) {
        this.cantidad = cantidad;
    }

    public final float getPrecioVenta() {
        return precio_venta;
    }

    public final void setPrecioVenta(float precio_venta) {
        this.precio_venta = precio_venta;
    }

    public final float getImporte() {
        return importe;
    }

    public final void setImporte(float importe) {
        this.importe = importe;
    }

    public final float getGanancia() {
        return ganancia;
    }

    public final void setGanancia(float ganancia) {
        this.ganancia = ganancia;
    }

    public final int getIdDetalleVenta() {
        return idDetalleVenta;
    }

    public final float getCantidadPresentacion() {
        return cantidad_presentacion;
    }

    public final void setCantidadPresentacion(float cantidad_presentacion) {
        this.cantidad_presentacion = cantidad_presentacion;
    }

    public final Float getPrecioListaOriginal() {
        return precioListaOriginal;
    }

    /**
     * null is accepted. NaN, infinities and negatives throw IllegalArgumentException, so -1f is
     * rejected and 0f is accepted. When the base entity holds a row with at least 13 cells, the
     * value is also mirrored into its cell 12 so the pending insert row matches.
     */
    public final void setPrecioListaOriginal(Float precioListaOriginal) {
        if (precioListaOriginal != null && (!Float.isFinite(precioListaOriginal)
                || precioListaOriginal < 0f)) {
            throw new IllegalArgumentException("Precio original inválido");
        }
        this.precioListaOriginal = precioListaOriginal;
        if (filaTabla != null && filaTabla.length > 12) {
            filaTabla[12] = precioListaOriginal;
        }
    }

    public final float getDescuento() {
        return descuento;
    }

    public final void setDescuento(float descuento) {
        this.descuento = descuento;
    }

    /**
     * idVenta is concatenated directly into the SQL text. The first pass parses every product id
     * and notes whether any is missing from the cache. In that case all ids, not only the missing
     * ones, go to one batch query, and only the products still uncached are added.
     */
    public final java.util.ArrayList<DetalleVenta> buscarPorVenta(int idVenta) {

        String sql = "SELECT " + COLUMNAS_LISTA_DETALLE + " FROM " + TABLE_NAME + " WHERE id_venta = " + idVenta;
        conexion = DatabaseConnectionManager.getInstance();
        java.util.ArrayList<DetalleVenta> resultado = new java.util.ArrayList<>();
        java.util.ArrayList<String[]> filas = conexion.queryRows(sql);
        int[] iProductos = new int[filas.size()];
        boolean todosEnCache = true;
        for (int i = 0; i < filas.size(); i++) {
            // Integer.parseInt throws on a null or non-numeric product id, which ends the whole
            // call; no row is skipped.
            iProductos[i] = Integer.parseInt(filas.get(i)[DetalleVenta.ID_PRODUCTO]);
            if (app.cache.ProductCache.getOrLoad(iProductos[i],
                    false) == null) {
                todosEnCache = false;
            }
        }
        if (!todosEnCache) {
            java.util.ArrayList<Producto> listaDetalle
                    = new Producto().buscarPorIdsLista(iProductos);
            for (Producto p : listaDetalle) {
                if (app.cache.ProductCache.getOrLoad(p.getId(),
                        false) == null) {
                    app.cache.ProductCache.addAsync(p);
                }
            }
        }

        // Second pass: any product still not in the cache is replaced by a Producto built from the
        // id alone, which is also cached. Null presentation becomes "PIEZA" and null state becomes
        // PAID_LABEL. Boolean cells count as true for "1" or for "true" in any case.
        filas.forEach((fila) -> {
            Producto p;
            p = app.cache.ProductCache.getOrLoad(
                    Integer.parseInt(fila[ID_PRODUCTO]),
                    true);
            if (p == null) {
                app.cache.ProductCache.addAsync(p = new Producto(Integer.parseInt(fila[ID_PRODUCTO])));
            }

            resultado.add(new DetalleVenta(api.AppUtils.toInt(fila[ID]), p, api.AppUtils.toInt(fila[ID_VENTA]), api.AppUtils.toFloat(fila[CANTIDAD]),
                    api.AppUtils.toFloat(fila[PRECIO_VENTA]), api.AppUtils.toFloat(fila[IMPORTE]), api.AppUtils.toFloat(fila[GANANCIA]),
                    fila[PRESENTACION] != null ? fila[PRESENTACION] : "PIEZA", fila[ESTADO] != null ? fila[ESTADO] : api.AppStrings.PAID_LABEL,
                    api.AppUtils.toFloat(fila[CANTIDAD_PRESENTACION]),
                    "1".equals(fila[ES_PAQUETE]) || "true".equalsIgnoreCase(fila[ES_PAQUETE]),
                    api.AppUtils.toFloat(fila[DESCUENTO]),
                    "1".equals(fila[IS_LOTE_CADUCIDAD]) || "true".equalsIgnoreCase(fila[IS_LOTE_CADUCIDAD])
            ));
            // The list price is applied only when a 14th cell exists and is not blank. A
            // non-numeric value throws NumberFormatException, and a negative one throws from the
            // setter.
            if (fila.length > 13 && fila[13] != null && !fila[13].isBlank()) {
                resultado.get(resultado.size() - 1).setPrecioListaOriginal(Float.valueOf(fila[13]));
            }
        });

        return resultado;
    }

    /**
     * Expected row layout: 0 product id, 1 presentation, 2 quantity, 3 sale price, 4 amount, 5
     * profit. The resulting lines have id 0, sale id 0, a null state, and no package or lot flags.
     */
    public static java.util.ArrayList<DetalleVenta> buscarPorZona(int idZona) {
        java.util.ArrayList<DetalleVenta> resultado = new java.util.ArrayList<>();
        java.util.ArrayList<String[]> filas;
        try {
            filas = javalin.client.CatalogoClient.isCajaAdicionalActiva()
                    ? javalin.client.SaleClient.INSTANCE.getPendingZoneDetails(idZona)
                    : new javalin.service.RutaZonaService().listarPendientesPorZona(idZona);
        } catch (Exception e) { // the query runners pass SQLException on unchecked
            throw new IllegalStateException("No se pudo consultar el detalle de la zona", e);
        }
        // A null or empty result returns an empty list before the cache is touched.
        if (filas == null || filas.isEmpty()) {
            return resultado;
        }

        // Only ids missing from the cache are collected, and distinct removes repeats, so a
        // product on several rows is fetched once.
        int[] idsFaltantes = filas.stream()
                .mapToInt(f -> Integer.parseInt(f[0]))
                .filter(id -> app.cache.ProductCache.getOrLoad(id, false) == null)
                .distinct()
                .toArray();
        if (idsFaltantes.length > 0) {
            for (Producto p : new Producto().buscarPorIdsLista(idsFaltantes)) {
                app.cache.ProductCache.addAsync(p);
            }
        }

        filas.forEach(fila -> {
            Producto producto = app.cache.ProductCache.getOrLoad(Integer.parseInt(fila[0]), true);
            // Unlike buscarPorVenta, a product that still cannot be resolved aborts the whole call
            // instead of being replaced by a placeholder.
            if (producto == null) {
                throw new IllegalStateException("Producto no disponible para el detalle de zona: " + fila[0]);
            }
            resultado.add(new DetalleVenta(
                    0, producto, 0,
                    api.AppUtils.toFloat(fila[2]),
                    api.AppUtils.toFloat(fila[3]),
                    api.AppUtils.toFloat(fila[4]),
                    api.AppUtils.toFloat(fila[5]),
                    fila[1] != null ? fila[1] : "PIEZA",
                    null,
                    0f,
                    false,
                    0f,
                    false
            ));
        });
        return resultado;
    }

    public final String getComentario() {
        return comentario;
    }

    public final void setComentario(String comentario) {
        this.comentario = comentario;
    }

    public final boolean isEsPaquete() {
        return esPaquete;
    }

    public final java.util.ArrayList<DetalleVentaPaquete> getListaDetalleVentaPaquete() {
        return listaDetalleVentaPaquete;
    }

    public final void setListaDetalleVentaPaquete(java.util.ArrayList<DetalleVentaPaquete> listaDetalleVentaPaquete) {
        this.listaDetalleVentaPaquete = listaDetalleVentaPaquete;
    }

    public final void setIdDetalleVenta(int idDetalleVenta) {
        this.idDetalleVenta = idDetalleVenta;
    }

    public final boolean isEsLoteCaducidad() {
        return esLoteCaducidad;
    }

    /**
     * Returns a new list holding only lots with quantity above 0, so lots at 0 or below are
     * hidden. Changes to the returned list do not reach the stored one.
     */
    public final java.util.ArrayList<DetalleVentaLoteCaducidad> getListaDetalleVentaLoteCaducidad() {
        ArrayList<DetalleVentaLoteCaducidad> resultado = new ArrayList<>();

        listaDetalleVentaLoteCaducidad.stream().filter((dloteC) -> (dloteC.getCantidad() > 0)).forEachOrdered((dloteC) -> {
            resultado.add(dloteC);
        });

        return resultado;
    }

    public final void setListaDetalleVentaLoteCaducidad(ArrayList<DetalleVentaLoteCaducidad> listaDetalleVentaLoteCaducidad) {
        if (this.listaDetalleVentaLoteCaducidad == null) {
            this.listaDetalleVentaLoteCaducidad = new ArrayList<>();
        }
        this.listaDetalleVentaLoteCaducidad = listaDetalleVentaLoteCaducidad;
    }

    /**
     * An empty list executes nothing. Each line adds one tuple, with idVenta replacing the line's
     * own sale id. Text is quoted with doubled single quotes, booleans become 1/0, and a null list
     * price becomes NULL. Two lines produce VALUES (5, 10, ...), (7, 10, ...).
     */
    public final void guardarLista(int idVenta, java.util.List<DetalleVenta> detalles) {
        if (!detalles.isEmpty()) {
            conexion = DatabaseConnectionManager.getInstance();

            StringBuilder querySb = new StringBuilder("INSERT INTO " + TABLE_NAME
                    + "(id_producto, id_venta, cantidad, precio_venta, importe, ganancia, presentacion, "
                    + "estado, cantidad_presentacion, is_paquete, descuento, is_lote_caducidad, precio_lista_original) \n VALUES ");

            detalles.forEach((detalle) -> {
                querySb.append("(").append(detalle.id_producto).append(", ").append(idVenta)
                        .append(", ")
                        .append(detalle.cantidad)
                        .append(", ")
                        .append(detalle.precio_venta).append(", ").append(detalle.importe).append(", ")
                        .append(detalle.ganancia).append(", '")
                        .append(String.valueOf(detalle.presentacion).replace("'", "''")).append("', '")
                        .append(String.valueOf(detalle.estado).replace("'", "''"))
                        .append("', ")
                        .append(detalle.cantidad_presentacion).append(", ").
                        append(detalle.esPaquete ? 1 : 0).append(", ").append(detalle.descuento)
                        .append(", ").append(detalle.isEsLoteCaducidad() ? 1 : 0)
                        .append(", ")
                        .append(detalle.precioListaOriginal == null ? "NULL" : detalle.precioListaOriginal)
                        .append("), ");
            });
            // Removes the ", " left after the last tuple.
            querySb.setLength(querySb.length() - 2);

            conexion.executeStatement(querySb.toString());
        }
    }

    /**
     * Orders lines by product description compared in upper case, so "arroz" and "Arroz" tie.
     */
    public static java.util.Comparator<DetalleVenta> nombreProductoComparator = (DetalleVenta d1, DetalleVenta d2) -> d1.getProducto().getDescripcion().toUpperCase().compareTo(d2.getProducto().getDescripcion().toUpperCase());

    @Override
    public final Object clone() {
        try {
            return (DetalleVenta) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    private boolean isFacturable = true;

    public final int getIdProducto() {
        return id_producto;
    }

    /**
     * Alias of isEsLoteCaducidad.
     */
    public final boolean isLoteCaducidad() { return isEsLoteCaducidad(); }
}
