/*
 * Maps one product row, with its sale prices, purchase prices, lots, extra codes and package
 * contents, to a single object. It reads and writes that object either in the local database or,
 * for most operations when CatalogoClient reports the additional register as active, through
 * ProductClient. Local reads go through consultarProductos, which rebuilds the SELECT from
 * COLUMNAS_SELECT_PRODUCTO, parses each row with the index constants in cargarDesdeCampos, then
 * loads the related rows in batches and attaches them by product id. Writes range from update()
 * and insert to single-column guardar*, registrar* and ajustarExistencia methods, and bulk changes
 * through actualizarMasivo and setCampoBooleano. Brand and classification are transient objects
 * resolved by id, with id 1 as the fallback.
 */
package modelo.producto;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.ProductCache;
import app.cache.BrandCache;
import app.cache.ClassificationCache;
import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import javalin.client.ProductClient;
import modelo.EntidadBase;
import modelo.cliente.Sesion;
import modelo.ventaonline.SincronizadorEcommerce;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The dbManager field assigned before each local query is inherited from EntidadBase, since this
 * class never declares it. Cloneable is honoured by clone(), which deep-copies three of the five
 * related lists and leaves the other two shared with the original.
 */
public final class Producto extends EntidadBase implements Serializable, Cloneable {

    private static final long serialVersionUID = 1;
    /**
     * Concatenated into every SQL string built here, including the subqueries in
     * consultarProductos, the ranked code lookups and the DELETE statements in eliminarProductos,
     * so renaming the table means changing only this value.
     */
    private static String TABLE_NAME = "producto";

    /**
     * Positions of the product columns in a row read with COLUMNAS_SELECT_PRODUCTO, from 0 to 47.
     * cargarDesdeCampos reads each position with its constant, so adding a column means appending
     * it to that list and giving it the next index here, in the same order.
     */
    public static final int ID = 0;
    public static final int CODIGO_BARRAS = 1;
    public static final int CLAVE_ALTERNA = 2;
    public static final int ID_MARCA = 3;
    public static final int ID_CLASIFICACION = 4;
    public static final int DESCRIPCION = 5;
    public static final int EXISTENCIA = 6;
    public static final int PRECIO_COMPRA = 7;
    public static final int EXISTENCIA_MINIMA = 8;
    public static final int VISIBLE = 9;
    public static final int PRELOADED_PRODUCT = 10;
    public static final int ACCESO_RAPIDO = 11;
    public static final int RUTA_IMG = 12;
    public static final int GRANEL = 13;
    public static final int EXISTENCIA_MAXIMA = 14;
    public static final int FECHA_CREADO = 15;
    public static final int FECHA_ACTUALIZADO = 16;
    public static final int IS_ONLINE = 17;
    public static final int ID_ONLINE_EXTERNO = 18;
    public static final int IS_PAQUETE = 19;
    public static final int IS_SERVICIO = 20;
    public static final int IS_DESCUENTO = 21;
    public static final int IS_LOTE_CADUCIDAD = 22;
    public static final int IS_VARIANTE = 23;
    public static final int ID_VARIANTE = 24;
    public static final int FECHA_VENTA = 25;
    public static final int FECHA_COMPRA = 26;
    public static final int IS_RECETA = 27;
    public static final int HAS_CODIGO = 28;
    public static final int PESO = 29;
    public static final int CLAVE_SAT = 30;
    public static final int UBICACION = 31;
    public static final int PUNTOS = 32;
    public static final int CARACTERISTICAS = 33;
    public static final int IS_ENVASE = 34;
    public static final int CANTIDAD_ENVASE = 35;
    public static final int NUMERO_VENTAS = 36;
    public static final int NUMERO_COMPRAS = 37;
    public static final int NUMERO_DEVOLUCIONES = 38;
    public static final int NUMERO_CAMBIOS_FISICOS = 39;
    public static final int NUMERO_VENTAS_CANCELADOS = 40;
    public static final int NUMERO_COMPRAS_CANCELADOS = 41;
    public static final int NOTIFICAR = 42;
    public static final int PLATAFORMA = 43;
    public static final int URL_ONLINE = 44;
    public static final int IS_FACTURABLE = 45;
    public static final int OBJETO_IMPUESTO = 46;
    /** Posición en el resultado SELECT (debe coincidir con el orden de columnas de la consulta). */
    public static final int IS_METRO = 47;

    /**
     * Numbering continues after IS_METRO for precio_venta (PV_), precio_compra (PC_),
     * lote_caducidad (LC_), producto_codigos (C_) and producto_paquete (P_). Within each group the
     * names follow the column order of the matching related-table SELECT in consultarProductos,
     * for example id, id_producto, orden, tipo and so on for sale prices.
     */
    public static final int PV_ID = 48;
    public static final int PV_ID_PRODUCTO = 49;
    public static final int PV_ORDEN = 50;
    public static final int PV_TIPO = 51;
    public static final int PV_PRECIO = 52;
    public static final int PV_CANTIDAD = 53;
    public static final int PV_IS_ONLINE = 54;
    public static final int PV_IS_ONLINE_SYNC = 55;
    public static final int PV_UTILIDAD = 56;
    public static final int PC_ID = 57;
    public static final int PC_ID_PRODUCTO = 58;
    public static final int PC_ID_PROVEEDOR = 59;
    public static final int PC_TIPO = 60;
    public static final int PC_PRECIO = 61;
    public static final int PC_CANTIDAD = 62;
    public static final int PC_IVA = 63;
    public static final int PC_DESCUENTO = 64;
    public static final int PC_IEPS = 65;
    public static final int LC_ID = 66;
    public static final int LC_ID_PRODUCTO = 67;
    public static final int LC_LOTE = 68;
    public static final int LC_FECHA_CADUCIDAD = 69;
    public static final int LC_FECHA_AGREGADO = 70;
    public static final int LC_EXISTENCIA_FINAL = 71;
    public static final int LC_FECHA_AGOTADO = 72;
    public static final int LC_PRESENTACION = 73;
    public static final int C_ID_PRODUCTO = 74;
    public static final int C_CODIGO = 75;
    public static final int C_CANTIDAD = 76;
    public static final int C_READ_BY_CANTIDAD = 77;
    public static final int P_ID_PRODUCTO_PAQUETE = 78;
    public static final int P_ID_PRODUCTO = 79;
    public static final int P_CANTIDAD = 80;

    /**
     * Columnas para cargar un Producto desde la tabla producto.
     */
    private static final String COLUMNAS_SELECT_PRODUCTO
            = "id, codigo_barras, clave_alterna, id_marca, id_clasificacion, descripcion, "
            + "existencia, precio_compra, existencia_minima, visible, preloaded_product, "
            + "acceso_directo, ruta_img, granel, existencia_maxima, fecha_creado, fecha_actualizado, "
            + "is_online, id_online_externo, is_paquete, is_servicio, is_descuento, "
            + "is_lote_caducidad, is_variante, id_variante, fecha_venta, fecha_compra, "
            + "is_receta, has_codigo, peso, clave_sat, ubicacion, puntos, caracteristicas, "
            + "is_envase, cantidad_envase, numero_ventas, numero_compras, numero_devoluciones, "
            + "numero_cambios_fisicos, numero_ventas_canceladas, numero_compras_canceladas, "
            + "notificar, plataforma, url_online, is_facturable, objeto_impuesto, is_metro";

    /**
     * clave holds the alternate key. Both strings can be null until loaded, which is why
     * getCodigoBarras turns null into an empty string while getClave returns the raw value.
     */
    private String clave, codigo_barras;
    /**
     * An id of 0 means not saved or not found: cargar, copiarDe, buscarPorId and the lazy price
     * getters all test id > 0. id_marca and id_clasificacion mirror the transient brand and
     * classification objects, and they are the values insert, update and actualizarLote write to
     * the row.
     */
    private int id,
            id_marca,
            id_clasificacion,
            idVariante,
            cantidadEnvase,
            numVentas,
            numCompras,
            numDevoluciones,
            numCambiosFisicos,
            numVentasCancelados,
            numComprasCancelados;
    /**
     * Stock, limits, weight and points are floats, so stock can hold fractions such as 2.75.
     * cargarDesdeCampos loads an empty or null maximum stock, weight or points column as 0 instead
     * of failing.
     */
    private float existencia,
            precio_compra,
            existenciaMinima,
            existenciaMaxima,
            peso,
            puntos;
    /**
     * Dates are kept as the text read from the database. fechaVenta and fechaCompra are turned
     * from null into "" by the constructors and by cargarDesdeCampos, and insert writes an empty
     * one as SQL NULL.
     */
    private String fechaCreado, fechaActualizado, fechaVenta, fechaCompra;
    /**
     * Only isFacturable has an initializer, so a new product is invoiceable by default while every
     * other flag here starts false.
     */
    private boolean isVisible, isPreloadedProducts, accesoDirecto, granel, isPaquete, isServicio,
            isDescuento, isLoteCaducidad, isVariante, isReceta, hasCodigo, isEnvase, notificar, isFacturable = true;
    /**
     * objetoImpuesto starts as "02", and the getter, the setter and insert fall back to the same
     * value. The other strings start null.
     */
    private String claveSat, ubicacion, caracteristicas, descripcion, ruta_img, objetoImpuesto = "02";
    /** Indica si el producto se vende por metros. */
    private boolean isMetro;

    /**
     * Both are transient, so they are null after deserialisation until readObject or the lazy
     * getters resolve them from id_marca and id_clasificacion.
     */
    private transient Marca marca;
    private transient Classification clasificacion;

    /**
     * A null list means not loaded. The price list getters load on demand and keep the result. The
     * package, code and lot getters return a fresh empty list without storing it, so items added
     * to that returned list are not kept on the product.
     */
    private ArrayList<ProductoPresentacion> listaPrecioVenta;
    private ArrayList<PrecioCompra> listaPrecioCompra;
    private ArrayList<ProductoPaquete> listaProductoPaquete;
    private ArrayList<ProductoCodigo> listaProductoCodigo;
    private ArrayList<LoteCaducidad> listaLoteCaducidads;

    /**
     * The online id, platform and URL start as "" rather than null. limpiarId and the trimming
     * setters keep them non-null when values come in through this class.
     */
    private boolean isOnline;
    private String idOnlineExterno = "";
    private String plataforma = "";
    private String urlOnline = "";

    /**
     * Método que crea un objeto Producto
     */
    public Producto() {
        // The default brand and classification with id 1 go through the setters, so id_marca and
        // id_clasificacion are 1 from the start. crearDesdeCampos relies on this constructor and
        // then overwrites every field from the row.
        super(TABLE_NAME);
        this.setMarca(new Marca(1, AppStrings.NO_BRAND_LABEL));
        this.setClasificacion(new Classification(1, AppStrings.NO_CLASSIFICATION_LABEL));
    }

    /**
     * Método que crea un objeto Producto
     *
     * @param data Arreglo con la información para asignar al objeto Producto
     */
    public Producto(String[] data) {
        super(TABLE_NAME);
        // A null or empty array yields an unsaved product with id 0 and the default brand and
        // classification, instead of failing on data[ID].
        if (data == null || data.length == 0) {
            id = 0;
            this.setMarca(new Marca(1, AppStrings.NO_BRAND_LABEL));
            this.setClasificacion(new Classification(1, AppStrings.NO_CLASSIFICATION_LABEL));
            return;
        }
        // With a positive id the stored product is reloaded through buscarPorId, so the copy also
        // gets its price, lot, code and package lists, and the rest of the array is ignored. Only
        // when that lookup fails or the id is not positive are the fields parsed from the array
        // itself, and then the related lists stay null until their getters run.
        int req = AppUtils.toInt(data[Producto.ID]);
        if (req > 0) {
            Producto p = buscarPorId(req);
            if (p != null && p.getId() > 0) {
                copiarDe(p);
                return;
            }
        }
        cargarDesdeCampos(data, true);
    }

    /**
     * Método que crea un objeto Producto
     *
     * @param id Identificador del producto para encontrar y seleccionar la información local
     */
    public Producto(int id) {
        // The id is stored first because cargar() chooses the lookup by id > 0. When no row has
        // that id, cargar resets it to 0 and leaves an empty product.
        super(TABLE_NAME);
        this.id = id;
        cargar();
    }

    /**
     * Método que crea un objeto Producto.
     *
     * Busca el producto visible por código de barras, clave alterna o códigos adicionales.
     *
     * @param codigoBarras Código de barras para encontrar y seleccionar la información local.
     */
    public Producto(String codigoBarras) {
        // The id is forced to 0 so cargar() takes the code path. That path matches barcode,
        // alternate key or extra code, and only among visible products.
        super(TABLE_NAME);
        this.id = 0;
        this.codigo_barras = codigoBarras;
        cargar();
    }

    /**
     * Método que crea un objeto Producto
     *
     * @param id                 Identificador del Producto
     * @param codigoBarras       Código de barras del producto
     * @param clave              Clave alterna del producto
     * @param marca              Objeto con la información de la marca
     * @param clasificacion      Objeto con la información de la clasificación
     * @param descripcion        Descripción del producto
     * @param existencia         Existencia actual del producto
     * @param precioCompra       Precio de compra del producto
     * @param existenciaMinima   Límite de existencia para notificar
     * @param accesoDirecto      Indica si el producto tiene acceso directo
     * @param rutaImg            URL donde se aloja la imagen
     * @param granel             Especifica si el producto le será aplicado la cantidad decimal
     * @param existenciaMaxima   Define el máximo de existencia del stock de productos
     * @param fechaCreado        Fecha generada en el momento en el que se crea el producto
     * @param fechaActualizado   Fecha generada cada que el producto es actualizado
     * @param isOnline           Indica si el producto está o necesita estar en la tienda en línea
     * @param isPreloadedProduct Indica si el producto es parte de los productos iniciales
     * @param isPaquete          Indica si el producto es un paquete de otros productos
     * @param isServicio         Indica si el producto es considerado como servicio
     * @param isDescuento        Indica si el producto es considerado como descuento
     * @param isLoteCaducidad    Indica si el producto tiene lotes de caducidad
     * @param isVariante         Indica si el producto es considerado como variante
     */
    public Producto(
            int id,
            String codigoBarras,
            String clave,
            Marca marca,
            Classification clasificacion,
            String descripcion,
            float existencia,
            float precioCompra,
            float existenciaMinima,
            boolean accesoDirecto,
            String rutaImg,
            boolean granel,
            float existenciaMaxima,
            String fechaCreado,
            String fechaActualizado,
            boolean isPreloadedProduct,
            boolean isVisible,
            boolean isOnline,
            Object idOnlineExterno,
            boolean isPaquete,
            boolean isServicio,
            boolean isDescuento,
            boolean isLoteCaducidad,
            boolean isVariante,
            int idVariante,
            String fechaVenta,
            String fechaCompra,
            boolean isReceta,
            boolean hasCodigo,
            float peso,
            String claveSat,
            String ubicacion,
            float puntos,
            String caracteristicas,
            boolean isEnvase,
            int cantidadEnvase,
            int numVentas,
            int numCompras,
            int numDevoluciones,
            int numCambiosFisicos,
            int numVentasCancelados,
            int numComprasCancelados,
            boolean notificar
    ) {
        super(TABLE_NAME);
        this.id = id;
        this.codigo_barras = codigoBarras;
        this.clave = clave;
        // Going through the setters means a null brand or classification falls back to id 1, and
        // the id fields are taken from whichever object ends up stored.
        this.setMarca(marca);
        this.setClasificacion(clasificacion);
        this.descripcion = descripcion;
        this.existencia = existencia;
        this.precio_compra = precioCompra;
        this.existenciaMinima = existenciaMinima;
        this.accesoDirecto = accesoDirecto;
        this.ruta_img = rutaImg;
        this.granel = granel;
        this.existenciaMaxima = existenciaMaxima;
        this.fechaCreado = fechaCreado;
        this.fechaActualizado = fechaActualizado;
        this.isVisible = isVisible;
        this.isPreloadedProducts = isPreloadedProduct;
        this.isOnline = isOnline;
        // Any object is accepted here. limpiarId turns null, "0" or a numeric 0 into "" and trims
        // everything else.
        this.idOnlineExterno = limpiarId(idOnlineExterno);
        this.isPaquete = isPaquete;
        this.isServicio = isServicio;
        this.isDescuento = isDescuento;
        this.isLoteCaducidad = isLoteCaducidad;
        this.isVariante = isVariante;
        this.idVariante = idVariante;
        // Null sale and purchase dates become "", matching what cargarDesdeCampos produces for the
        // same columns.
        this.fechaVenta = fechaVenta == null ? "" : fechaVenta;
        this.fechaCompra = fechaCompra == null ? "" : fechaCompra;
        this.isReceta = isReceta;
        this.hasCodigo = hasCodigo;
        this.peso = peso;
        this.claveSat = claveSat;
        this.ubicacion = ubicacion;
        this.puntos = puntos;
        this.caracteristicas = caracteristicas;
        this.isEnvase = isEnvase;
        this.cantidadEnvase = cantidadEnvase;
        this.numVentas = numVentas;
        this.numCompras = numCompras;
        this.numDevoluciones = numDevoluciones;
        this.numCambiosFisicos = numCambiosFisicos;
        this.numVentasCancelados = numVentasCancelados;
        this.numComprasCancelados = numComprasCancelados;
        this.notificar = notificar;
    }

    /**
     * Método que crea un objeto Producto
     *
     * @param codigoBarras       Código de barras del producto
     * @param clave              Clave alterna del producto
     * @param marca              Objeto con la información de la marca
     * @param clasificacion      Objeto con la información de la clasificación
     * @param descripcion        Descripción del producto
     * @param existencia         Existencia actual del producto
     * @param precioCompra       Precio de compra del producto
     * @param existenciaMinima   Límite de existencia para notificar
     * @param accesoDirecto      Indica si el producto tiene acceso directo
     * @param rutaImg            URL donde se aloja la imagen
     * @param granel             Especifica si el producto le será aplicado la cantidad decimal
     * @param existenciaMaxima   Define el máximo de existencia del stock de productos
     * @param fechaCreado        Fecha que se asigna como fecha de actualización
     * @param isPreloadedProduct Indica si el producto es parte de los productos iniciales
     * @param isPaquete          Indica si el producto es un paquete de otros productos
     * @param isServicio         Indica si el producto es considerado como servicio
     * @param isDescuento        Indica si el producto es considerado como descuento
     * @param isLoteCaducidad    Indica si el producto tiene lotes de caducidad
     * @param isVariante         Indica si el producto es considerado como variante
     */
    public Producto(
            String codigoBarras,
            String clave,
            Marca marca,
            Classification clasificacion,
            String descripcion,
            float existencia,
            float precioCompra,
            float existenciaMinima,
            boolean accesoDirecto,
            String rutaImg,
            boolean granel,
            float existenciaMaxima,
            String fechaCreado,
            boolean isPreloadedProduct,
            boolean isVisible,
            boolean isOnline,
            Object idOnlineExterno,
            boolean isPaquete,
            boolean isServicio,
            boolean isDescuento,
            boolean isLoteCaducidad,
            boolean isVariante,
            int idVariante,
            String fechaVenta,
            String fechaCompra,
            boolean isReceta,
            boolean hasCodigo,
            float peso,
            String claveSat,
            String ubicacion,
            float puntos,
            String caracteristicas,
            boolean isEnvase,
            int cantidadEnvase,
            int numVentas,
            int numCompras,
            int numDevoluciones,
            int numCambiosFisicos,
            int numVentasCancelados,
            int numComprasCancelados,
            boolean notificar
    ) {
        // Delegates with id 0 and an empty creation date, and puts fechaCreado into the
        // fechaActualizado slot. insertarInterno later fills an empty creation date with the
        // insert time and replaces the update date with the same time. numVentas and the return
        // and cancellation counters start at 0, while numCompras is passed through.
        this(
                0,
                codigoBarras,
                clave,
                marca,
                clasificacion,
                descripcion,
                existencia,
                precioCompra,
                existenciaMinima,
                accesoDirecto,
                rutaImg,
                granel,
                existenciaMaxima,
                "",
                fechaCreado,
                isPreloadedProduct,
                isVisible,
                isOnline,
                idOnlineExterno,
                isPaquete,
                isServicio,
                isDescuento,
                isLoteCaducidad,
                isVariante,
                idVariante,
                fechaVenta,
                fechaCompra,
                isReceta,
                hasCodigo,
                peso,
                claveSat,
                ubicacion,
                puntos,
                caracteristicas,
                isEnvase,
                cantidadEnvase,
                0,
                numCompras,
                0,
                0,
                0,
                0,
                notificar
        );
    }

    /**
     * Método que obtiene el identificador del producto
     *
     * @return Identificador del producto
     */
    public int getId() {
        return id;
    }

    /**
     * Método que asigna el identificador del producto
     *
     * @param id Identificador del producto
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Método que obtiene el código de barras del producto
     *
     * @return Código de barras del producto
     */
    public String getCodigoBarras() {
        // Never returns null, so the aliases getBarcode, getCodigo and the code comparisons in
        // buscarPorAlgunCodigo can call string methods on the result directly.
        if (this.codigo_barras != null) {
            return codigo_barras;
        }
        return "";
    }

    public void setExistencia(float existencia) {
        this.existencia = existencia;
    }

    public float getExistencia() {
        return existencia;
    }

    /**
     * Método que obtiene la información del producto en base a un arreglo
     *
     * @param data   Arreglo con la información
     */
    private void cargarDesdeCampos(String[] data, boolean basico) {
        // The row must follow COLUMNAS_SELECT_PRODUCTO order. ID, ID_MARCA and ID_CLASIFICACION go
        // through Integer.parseInt, and EXISTENCIA, PRECIO_COMPRA and EXISTENCIA_MINIMA through
        // Float.parseFloat. Those six columns must therefore hold numbers: text throws
        // NumberFormatException and a null throws before any later field is set. The counters and
        // idVariante go through AppUtils.toInt instead.
        this.id = Integer.parseInt(data[ID]);
        this.codigo_barras = data[CODIGO_BARRAS];
        this.clave = data[CLAVE_ALTERNA] == null ? "" : data[CLAVE_ALTERNA];
        // Brand and classification come from the caches by id. If a cache yields null, setMarca
        // and setClasificacion fall back to cache entry 1 or a new default, and the stored id then
        // becomes that fallback's id rather than the row's.
        this.setMarca(BrandCache.getById(Integer.parseInt(data[ID_MARCA])));
        this.setClasificacion(ClassificationCache.getById(Integer.parseInt(data[ID_CLASIFICACION])));
        this.descripcion = data[DESCRIPCION];
        this.existencia = Float.parseFloat(data[EXISTENCIA]);
        this.precio_compra = Float.parseFloat(data[PRECIO_COMPRA]);
        this.existenciaMinima = Float.parseFloat(data[EXISTENCIA_MINIMA]);
        // A flag is true only for the exact string "1". "0", null, "true" or any other text give
        // false here, unlike isFacturable and isMetro further down.
        this.isVisible = "1".equals(data[VISIBLE]);
        this.isPreloadedProducts = "1".equals(data[PRELOADED_PRODUCT]);
        this.accesoDirecto = "1".equals(data[ACCESO_RAPIDO]);
        this.ruta_img = data[RUTA_IMG] == null ? "" : data[RUTA_IMG];
        this.granel = "1".equals(data[GRANEL]);
        // An empty or null maximum stock is parsed as "0", so a row without a maximum gives 0
        // rather than an exception. PESO and PUNTOS below use the same rule.
        this.existenciaMaxima = Float.parseFloat((data[EXISTENCIA_MAXIMA] == null || data[EXISTENCIA_MAXIMA].isEmpty()) ? "0" : data[EXISTENCIA_MAXIMA]);
        this.fechaCreado = data[FECHA_CREADO] == null ? "" : data[FECHA_CREADO];
        this.fechaActualizado = data[FECHA_ACTUALIZADO] == null ? "" : data[FECHA_ACTUALIZADO];
        this.isOnline = "1".equals(data[IS_ONLINE]);
        // limpiarId turns a stored "0" or null external id into "", so getIdOnlineExterno never
        // shows "0".
        this.idOnlineExterno = limpiarId(data[ID_ONLINE_EXTERNO]);
        this.isPaquete = "1".equals(data[IS_PAQUETE]);
        this.isServicio = "1".equals(data[IS_SERVICIO]);
        this.isDescuento = "1".equals(data[IS_DESCUENTO]);
        this.isLoteCaducidad = "1".equals(data[IS_LOTE_CADUCIDAD]);
        this.isVariante = "1".equals(data[IS_VARIANTE]);
        this.idVariante = AppUtils.toInt(data[ID_VARIANTE]);
        this.fechaVenta = data[FECHA_VENTA] == null ? "" : data[FECHA_VENTA];
        this.fechaCompra = data[FECHA_COMPRA] == null ? "" : data[FECHA_COMPRA];
        this.isReceta = "1".equals(data[IS_RECETA]);
        this.hasCodigo = "1".equals(data[HAS_CODIGO]);
        this.peso = Float.parseFloat((data[PESO] == null || data[PESO].isEmpty()) ? "0" : data[PESO]);
        this.claveSat = data[CLAVE_SAT] == null ? "" : data[CLAVE_SAT];
        this.ubicacion = data[UBICACION] == null ? "" : data[UBICACION];
        this.puntos = Float.parseFloat((data[PUNTOS] == null || data[PUNTOS].isEmpty()) ? "0" : data[PUNTOS]);
        this.caracteristicas = data[CARACTERISTICAS] == null ? "" : data[CARACTERISTICAS];
        this.isEnvase = "1".equals(data[IS_ENVASE]);
        this.cantidadEnvase = AppUtils.toInt(data[CANTIDAD_ENVASE]);
        this.numVentas = AppUtils.toInt(data[NUMERO_VENTAS]);
        this.numCompras = AppUtils.toInt(data[NUMERO_COMPRAS]);
        this.numDevoluciones = AppUtils.toInt(data[NUMERO_DEVOLUCIONES]);
        this.numCambiosFisicos = AppUtils.toInt(data[NUMERO_CAMBIOS_FISICOS]);
        this.numVentasCancelados = AppUtils.toInt(data[NUMERO_VENTAS_CANCELADOS]);
        this.numComprasCancelados = AppUtils.toInt(data[NUMERO_COMPRAS_CANCELADOS]);
        // From NOTIFICAR on, each column is read only if the array is long enough, so rows shorter
        // than the full column list still load. In that case notificar and isMetro default to
        // false, plataforma and urlOnline to "", isFacturable to true and objetoImpuesto to "02".
        // isFacturable and isMetro accept "1" or "true" in any case.
        this.notificar = data.length > NOTIFICAR && "1".equals(data[NOTIFICAR]);
        this.plataforma = data.length > PLATAFORMA && data[PLATAFORMA] != null ? data[PLATAFORMA] : "";
        this.urlOnline = data.length > URL_ONLINE && data[URL_ONLINE] != null ? data[URL_ONLINE].trim() : "";
        this.isFacturable = data.length > IS_FACTURABLE && data[IS_FACTURABLE] != null
                ? ("1".equals(data[IS_FACTURABLE]) || data[IS_FACTURABLE].equalsIgnoreCase("true"))
                : true;
        this.objetoImpuesto = data.length > OBJETO_IMPUESTO && data[OBJETO_IMPUESTO] != null ? data[OBJETO_IMPUESTO] : "02";
        this.isMetro = data.length > IS_METRO && data[IS_METRO] != null
                ? ("1".equals(data[IS_METRO]) || data[IS_METRO].equalsIgnoreCase("true"))
                : false;
    }

    /**
     * Builds the object straight from the row, skipping the id lookup that the array constructor
     * does. This lets consultarProductos turn many rows into objects without one extra query each.
     * The defaults from the no-arg constructor are replaced right away.
     */
    private static Producto crearDesdeCampos(String[] data) {
        Producto p = new Producto();
        p.cargarDesdeCampos(data, true);
        return p;
    }

    public boolean isPreloaded() {
        return isPreloadedProducts;
    }

    /**
     * Método que obtiene la descripción del producto
     *
     * @return Descripción del producto
     */
    public String getDescripcion() {
        // consultarProductos sorts with this getter, so a product with a null description sorts as
        // "" instead of throwing inside the comparator.
        if (this.descripcion != null) {
            return this.descripcion;
        }
        return "";
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getRutaImg() {
        return ruta_img;
    }

    public void setRutaImg(String rutaImg) {
        this.ruta_img = rutaImg;
    }

    public int getCantidadEnvase() {
        return cantidadEnvase;
    }

    public void setCantidadEnvase(int cantidadEnvase) {
        this.cantidadEnvase = cantidadEnvase;
    }

    public int getIdMarca() {
        return id_marca;
    }

    public int getIdClasificacion() {
        return id_clasificacion;
    }

    /**
     * Método que obtiene el precio de compra del producto
     *
     * @return Precio de compra del producto
     */
    public float getPrecioCompra() {
        // A stored cost of 0 is reported as 0.01: a new product with precio_compra 0 returns 0.01,
        // while 12.5 returns 12.5. The field itself keeps 0, and insert, update,
        // guardarPrecioCompra and copiarDe use the field, not this getter. The aliases getCost,
        // getCosto and getPrecioCosto report the same 0.01.
        return precio_compra == 0 ? 0.01f : precio_compra;
    }

    public void setPrecioCompra(float precioCompra) {
        this.precio_compra = precioCompra;
    }

    public float getExistenciaMinima() {
        return existenciaMinima;
    }

    public boolean isAccesoDirecto() {
        return accesoDirecto;
    }

    /**
     * Método que obtiene el objeto Marca del producto
     *
     * @return Objeto con la información sobre la marca
     */
    public Marca getMarca() {
        // Resolved lazily because the field is transient and can be null after deserialisation.
        // The order is the cache entry for id_marca if it is positive, then cache entry 1, then a
        // new default brand with id 1. The result is kept for later calls.
        if (marca == null) {
            if (id_marca > 0) {
                marca = BrandCache.getById(id_marca);
            }
            if (marca == null) {
                marca = BrandCache.getById(1);
            }
            if (marca == null) {
                marca = new Marca(1, AppStrings.NO_BRAND_LABEL);
            }
        }
        return marca;
    }

    /**
     * Same three-step fallback as getMarca, using id_clasificacion and ClassificationCache.
     */
    public Classification getClasificacion() {
        if (clasificacion == null) {
            if (id_clasificacion > 0) {
                clasificacion = ClassificationCache.getById(id_clasificacion);
            }
            if (clasificacion == null) {
                clasificacion = ClassificationCache.getById(1);
            }
            if (clasificacion == null) {
                clasificacion = new Classification(1, AppStrings.NO_CLASSIFICATION_LABEL);
            }
        }
        return clasificacion;
    }

    /**
     * A null argument becomes cache entry 1, or a new default if the cache has none.
     * id_clasificacion is then copied from the object, which keeps the id written by insert,
     * update and actualizarLote in step with the object held here.
     */
    public void setClasificacion(Classification clasificacion) {
        if (clasificacion == null) {
            clasificacion = ClassificationCache.getById(1);
            if (clasificacion == null) {
                clasificacion = new Classification(1, AppStrings.NO_CLASSIFICATION_LABEL);
            }
        }
        this.id_clasificacion = clasificacion.getId();
        this.clasificacion = clasificacion;
    }

    /**
     * Método que obtiene el objeto ProductoPresentacion de acuerdo al tipo solicitado
     *
     * @param tipo Tipo de presentación a buscar
     * @return Objeto con la presentación correspondiente
     */
    public ProductoPresentacion buscarPrecioVenta(String tipo) {
        // The first entry in list order whose tipo matches ignoring case wins, and entries with a
        // null tipo are skipped. getListaPrecioVenta can load the list from the database on the
        // first call.
        if (tipo == null) {
            return null;
        }
        ProductoPresentacion productoPresentacion;
        ArrayList<ProductoPresentacion> listaPresentaciones = getListaPrecioVenta();
        for (int i = 0; i < listaPresentaciones.size(); i++) {
            productoPresentacion = listaPresentaciones.get(i);
            if (productoPresentacion != null && productoPresentacion.getTipo() != null && productoPresentacion.getTipo().equalsIgnoreCase(tipo)) {
                return productoPresentacion;
            }
        }
        return null;
    }

    /**
     * Busca precio de venta por tipo y monto exactos; si no hay coincidencia,
     * busca solo por tipo.
     */
    public ProductoPresentacion buscarPrecioVentaExacto(String tipo, float utilidad) {
        // Matches tipo ignoring case and compares the utilidad argument with each entry's
        // getPrecioVenta() within 0.001. For example, 12.5 matches a stored 12.5004 but not
        // 12.502. Without such an entry it returns the first entry of that tipo, or null. A null
        // tipo never matches in this loop and then gets null from buscarPrecioVenta.
        for (ProductoPresentacion pp : getListaPrecioVenta()) {
            if (pp != null && pp.getTipo() != null && pp.getTipo().equalsIgnoreCase(tipo)
                    && Math.abs(pp.getPrecioVenta() - utilidad) < 0.001f) {
                return pp;
            }
        }
        return buscarPrecioVenta(tipo);
    }

    /**
     * Método que obtiene el objeto PrecioCompra de acuerdo al tipo solicitado
     *
     * @param tipo Tipo de compra a buscar
     * @return Objeto con la información sobre el precio de compra
     */
    public PrecioCompra buscarPrecioCompra(String tipo) {
        // Unlike buscarPrecioVenta, tipo is compared with equals, so the case must match: "pieza"
        // does not find "PIEZA".
        if (tipo == null) {
            return null;
        }
        PrecioCompra precioCompra;
        ArrayList<PrecioCompra> listaPrecios = getListaPrecioCompra();
        for (int i = 0; i < listaPrecios.size(); i++) {
            precioCompra = listaPrecios.get(i);
            if (precioCompra != null && precioCompra.getTipo() != null && precioCompra.getTipo().equals(tipo)) {
                return precioCompra;
            }
        }
        return null;
    }

    /**
     * Método que obtiene el objeto ProductoPresentacion de acuerdo al valor asignado para su ordenación
     *
     * @param orden Define el orden para la consulta
     * @return Objeto con la información sobre el precio de venta
     */
    public ProductoPresentacion buscarPrecioVentaPorOrden(int orden) {
        // A level of 0 or less is treated as 1. If no entry has the requested orden, the first
        // entry in list order is returned rather than null. For example, asking for orden 5 on a
        // list holding orden 2 then 1 returns the orden-2 entry. Null comes back only for an empty
        // list.
        if (orden <= 0) {
            orden = 1;
        }
        ArrayList<ProductoPresentacion> listaPresentaciones = getListaPrecioVenta();
        if (listaPresentaciones == null || listaPresentaciones.isEmpty()) {
            return null;
        }
        for (ProductoPresentacion precio : listaPresentaciones) {
            if (precio != null && precio.getOrden() == orden) {
                return precio;
            }
        }
        return listaPresentaciones.get(0);
    }

    /**
     * tipo is compared with each entry's getCantidad(), and the first entry whose quantity equals
     * it is returned, or null. A null entry is skipped.
     */
    public ProductoPresentacion buscarPrecioVentaPorTipo(int tipo) {
        for (ProductoPresentacion precio : getListaPrecioVenta()) {
            if (precio != null && precio.getCantidad() == tipo) {
                return precio;
            }
        }
        return null;
    }

    /**
     * Método que obtiene el objeto PrecioCompra de acuerdo al tipo solicitado o el que se encuentre primero si no se encuentra de acuerdo con lo requerido
     *
     * @param tipo Tipo de compra a buscar
     * @return Objeto con la información sobre el precio de compra
     */
    public PrecioCompra buscarPrecioCompraOPrimero(String tipo) {
        // Falls back to the first purchase price in list order when tipo is null or matches
        // nothing exactly. It returns null only when the product has no purchase prices.
        PrecioCompra precioCompra = buscarPrecioCompra(tipo);
        if (precioCompra != null) {
            return precioCompra;
        }
        ArrayList<PrecioCompra> listaPrecioCompra = getListaPrecioCompra();
        if (listaPrecioCompra == null || listaPrecioCompra.isEmpty()) {
            return null;
        }
        return listaPrecioCompra.get(0);
    }

    /**
     * Método que obtiene el valor booleano de visibilidad de producto
     *
     * @return Especifica si es visible el producto
     */
    public boolean isVisible() {
        return isVisible;
    }

    public void setCodigoBarras(String codigoBarras) {
        this.codigo_barras = codigoBarras;
    }

    public void setVisible(boolean visible) {
        this.isVisible = visible;
    }

    public void setExistenciaMinima(float existenciaMinima) {
        this.existenciaMinima = existenciaMinima;
    }

    /**
     * The empty list returned when nothing is loaded is not stored. setListaProductoPaquete or
     * consultarProductos must fill the field for items to persist on the object.
     */
    public ArrayList<ProductoPaquete> getListaProductoPaquete() {
        return listaProductoPaquete != null ? listaProductoPaquete : new ArrayList<>();
    }

    /**
     * Same rule as the package list: a fresh empty list is returned, not stored, when no codes are
     * loaded.
     */
    public ArrayList<ProductoCodigo> getListaProductoCodigo() {
        return listaProductoCodigo != null ? listaProductoCodigo : new ArrayList<>();
    }

    /**
     * Método que obtiene los productos que fueron marcados como no visibles
     *
     * @return Lista de productos que fueron marcados con invisbles
     */
    public ArrayList<Producto> getProductosOcultos() {
        return cargarOcultos();
    }

    /**
     * Carga la lista de productos marcados como no visibles.
     */
    private ArrayList<Producto> cargarOcultos() {
        // Remote mode asks ProductClient for deleted products. Locally the visible=0 query goes
        // through consultarProductos, so hidden products arrive with their related lists and
        // sorted like any other list.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return ProductClient.INSTANCE.getDeletedProducts();
        }
        return consultarProductos(consultaOcultos(), null);
    }

    /**
     * Método que obtiene los productos que están marcados como visibles
     *
     * @return Lista de productos visibles
     */
    public ArrayList<Producto> getProductosVisibles() {
        // The remote call passes false, while getTodosProductos passes true. Locally the
        // difference is the visible=1 condition, which consultarProductos also reuses to narrow
        // the related-table queries.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return ProductClient.INSTANCE.getProducts(false);
        }
        return consultarProductos(
                "SELECT " + COLUMNAS_SELECT_PRODUCTO + " FROM " + TABLE_NAME + " WHERE visible=1",
                null);
    }

    /**
     * Método que obtiene todos los productos que se han registrado
     *
     * @return Lista con los productos que se encuentran en la base de datos
     */
    public ArrayList<Producto> getTodosProductos() {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return ProductClient.INSTANCE.getProducts(true);
        }
        // With no WHERE clause and more than one product, consultarProductos reads precio_venta
        // and precio_compra whole and filters lots, codes and packages by the product flags
        // instead of by id.
        return consultarProductos(
                "SELECT " + COLUMNAS_SELECT_PRODUCTO + " FROM " + TABLE_NAME,
                null);
    }

    /**
     * Método que obtiene la información de varios productos en base a su identificador
     *
     * @param idsMap Mapa con la lista de identificadores
     * @return Lista de productos coincidentes
     */
    public ArrayList<Producto> buscarPorIds(Map<Integer, Float> idsMap) {
        // Only the map keys are read. Remote mode returns an empty list for an empty map without
        // calling the client.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            if (idsMap.isEmpty()) {
                return new ArrayList<>();
            }
            int[] ids = idsMap.keySet().stream()
                    .mapToInt(Integer::intValue)
                    .toArray();
            return ProductClient.INSTANCE.getProductsByIds(ids);
        }
        // Keys are joined as "3, 8, 12" and placed in an IN list. That condition is then reused by
        // consultarProductos as a subquery for the related tables.
        String ids = idsMap.keySet().stream()
                .map(String::valueOf)
                .collect(Collectors.joining(", "));
        return consultarProductos(
                "SELECT " + COLUMNAS_SELECT_PRODUCTO + " FROM " + TABLE_NAME + " WHERE id IN (" + ids + ")",
                null);
    }

    /**
     * Obtiene productos por una lista de identificadores.
     *
     * @param ids IDs de producto
     * @return Productos encontrados
     */
    public ArrayList<Producto> buscarPorIdsLista(int[] ids) {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return ProductClient.INSTANCE.getProductsByIds(ids);
        }
        String idsString = Arrays.stream(ids)
                .mapToObj(String::valueOf)
                .collect(Collectors.joining(", "));
        return consultarProductos(
                "SELECT " + COLUMNAS_SELECT_PRODUCTO + " FROM " + TABLE_NAME + " WHERE id IN (" + idsString + ")",
                null);
    }

    /**
     * Método que obtiene los productos que han sido modificados en una fecha específica
     *
     * @param fecha Fecha en la cuál se ha hecho alguna modificación a los productos
     * @return Lista de productos que han sido actualizados en una fecha
     */
    public ArrayList<Producto> buscarModificadosEn(Date fecha) {
        // Remote mode does not use the date and returns every visible product.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return ProductClient.INSTANCE.getProducts(false);
        }
        // The date is formatted as yyyy-MM-dd and matched with LIKE anywhere in fecha_actualizado,
        // so only the day is compared, never the time, and only visible products come back.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String date = simpleDateFormat.format(fecha);
        return consultarProductos(
                "SELECT " + COLUMNAS_SELECT_PRODUCTO + " FROM " + TABLE_NAME + " WHERE fecha_actualizado LIKE '%" + date + "%' AND visible=1",
                null);
    }

    /**
     * Método que obtiene la información del producto en base a su identificador.
     *
     * @param id Identificador del producto
     * @return El producto si se encuentra con el identificador ó null
     */
    public Producto buscarPorId(int id) {
        // Ids of 0 or less return null without a query, which is what makes the array constructor
        // fall back to parsing its own row.
        if (id <= 0) {
            return null;
        }
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return ProductClient.INSTANCE.getProductById(id);
        }
        // A single id takes the single-product path in consultarProductos, so every related list
        // is filtered by this id. If several rows came back, the first would win.
        ArrayList<Producto> productos = consultarProductos(consultaPorId(id), null);
        return productos.isEmpty() ? null : productos.get(0);
    }

    /**
     * Busca el mejor producto visible empleando una sola consulta.
     *
     * Orden de coincidencia:
     * 1) {@code codigo_barras}
     * 2) {@code clave_alterna}
     * 3) {@code producto_codigos}
     */
    private Producto buscarPorCodigoCualquiera(String valor) {
        if (valor == null || valor.trim().isEmpty()) {
            return null;
        }
        // Remote mode sends the value exactly as given, without trimming or changing case.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return ProductClient.INSTANCE.getProductByBarcode(valor);
        }
        // Locally the value is trimmed and upper-cased, then bound three times, once for each
        // branch of the UNION.
        String codigo = valor.trim().toUpperCase();
        // The subquery ranks barcode, alternate key and extra code matches as 1, 2 and 3, and
        // LIMIT 1 keeps the lowest. A value that is one product's barcode and another's alternate
        // key therefore resolves to the barcode owner.
        ArrayList<Producto> productos = consultarProductos(
                "SELECT " + COLUMNAS_SELECT_PRODUCTO + " FROM " + TABLE_NAME
                + "\nWHERE id = (\n"
                + "    SELECT coincidencias.id FROM (\n"
                + "        SELECT p.id, 1 AS prioridad FROM " + TABLE_NAME + " AS p WHERE p.visible = 1 AND p.codigo_barras = ?\n"
                + "        UNION ALL\n"
                + "        SELECT p.id, 2 AS prioridad FROM " + TABLE_NAME + " AS p WHERE p.visible = 1 AND p.clave_alterna = ?\n"
                + "        UNION ALL\n"
                + "        SELECT pc.id_producto AS id, 3 AS prioridad FROM producto_codigos AS pc "
                + "INNER JOIN " + TABLE_NAME + " AS p2 ON pc.id_producto = p2.id "
                + "WHERE p2.visible = 1 AND pc.codigo = ?\n"
                + "    ) AS coincidencias\n"
                + "    ORDER BY coincidencias.prioridad\n"
                + "    LIMIT 1\n"
                + ")",
                Arrays.asList(codigo, codigo, codigo)
        );
        return productos.isEmpty() ? null : productos.get(0);
    }

    /**
     * Reinicia a cero las existencias de productos con existencia negativa.
     * Cada corrección se registra en el historial como un movimiento de inventario
     * con motivo "CORRECCIÓN: REINICIO DE EXISTENCIA NEGATIVA A 0".
     *
     * @return Número de productos actualizados
     */
    public static int reiniciarExistenciaNegativa() {
        // This method has no branch for the additional register mode and always works on the local
        // database. It first collects the id and current stock of every row below zero.
        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        ArrayList<String[]> rows = dbManager.queryRows(
                "SELECT id, existencia FROM " + TABLE_NAME + " WHERE existencia < 0");
        if (rows.isEmpty()) {
            return 0;
        }

        // Register, employee and timestamp are read once, so every movement in the batch shares
        // them.
        int idCaja = Sesion.getCajaId();
        int idUsuario = Sesion.getEmpleadoId();
        String fechaImportacion = AppUtils.fechaActual();

        List<HistorialProducto> movimientos = new ArrayList<>(rows.size());
        for (String[] data : rows) {
            int idProducto = AppUtils.toInt(data[0]);
            float existenciaAnterior = AppUtils.toFloat(data[1]);
            // The movement is the amount needed to reach zero. A stock of -3.5 is recorded with
            // previous stock -3.5 and an increase of 3.5.
            float cantidadMovida = Math.abs(existenciaAnterior);
            movimientos.add(new HistorialProducto(
                    idCaja,
                    idProducto,
                    idUsuario,
                    existenciaAnterior,
                    "INVENTARIO/AUMENTAR",
                    cantidadMovida,
                    "PIEZA",
                    1f,
                    0f,
                    "CORRECCIÓN: REINICIO DE EXISTENCIA NEGATIVA A 0",
                    fechaImportacion,
                    "")
            );
        }
        // The whole history batch is saved before any stock changes.
        new HistorialProducto().guardarLote(movimientos);

        // One UPDATE zeroes every negative row and stamps fecha_actualizado with the database's
        // CURRENT_TIMESTAMP, not with AppUtils.fechaActual().
        dbManager.executeStatement(
                "UPDATE " + TABLE_NAME + " SET existencia = 0, fecha_actualizado = CURRENT_TIMESTAMP WHERE existencia < 0");

        // Cached products are corrected in place so screens reading ProductCache show 0 without
        // reloading. Only the existencia field changes on those objects.
        for (Producto producto : ProductCache.getProducts()) {
            if (producto != null && producto.existencia < 0) {
                producto.existencia = 0;
            }
        }

        // The count is the number of rows read at the start. For example, three negative products
        // give 3.
        return rows.size();
    }

    /**
     * Carga la información del producto por su identificador o, si no lo tiene,
     * por su código de barras.
     */
    public void cargar() {
        Producto producto = null;
        if (id > 0) {
            producto = buscarPorId(id);
        } else if (codigo_barras != null && !codigo_barras.trim().isEmpty()) {
            producto = buscarPorCodigoCualquiera(codigo_barras);
        }
        if (producto != null && producto.getId() > 0) {
            copiarDe(producto);
            return;
        }
        // A lookup miss resets id to 0 even if one was given, so new Producto(999) for an absent
        // row ends with id 0. Other fields keep what they held. Brand and classification get
        // defaults only if still null, as they are after the id or code constructors, while
        // id_marca and id_clasificacion stay as they were.
        id = 0;
        if (clasificacion == null) {
            clasificacion = new Classification(1, AppStrings.NO_CLASSIFICATION_LABEL);
        }
        if (marca == null) {
            marca = new Marca(1, AppStrings.NO_BRAND_LABEL);
        }
    }

    /**
     * Copia toda la información de otro producto, incluyendo copias de sus listas.
     *
     * @param producto Producto de origen
     */
    public void copiarDe(Producto producto) {
        // A null source clears only the id and makes sure brand and classification are not null.
        // Every other field is left untouched.
        if (producto == null) {
            id = 0;
            if (clasificacion == null) {
                clasificacion = new Classification(1, AppStrings.NO_CLASSIFICATION_LABEL);
            }
            if (marca == null) {
                marca = new Marca(1, AppStrings.NO_BRAND_LABEL);
            }
            return;
        }
        id = producto.id;
        codigo_barras = producto.codigo_barras;
        clave = producto.clave;
        descripcion = producto.descripcion;
        ruta_img = producto.ruta_img;
        fechaCreado = producto.fechaCreado;
        fechaActualizado = producto.fechaActualizado;
        fechaVenta = producto.fechaVenta;
        fechaCompra = producto.fechaCompra;
        claveSat = producto.claveSat;
        ubicacion = producto.ubicacion;
        caracteristicas = producto.caracteristicas;
        id_marca = producto.id_marca;
        // The source's getters are used so a transient null on the source is resolved before
        // copying, and this object never receives a null brand or classification.
        marca = producto.getMarca();
        id_clasificacion = producto.id_clasificacion;
        clasificacion = producto.getClasificacion();
        idVariante = producto.idVariante;
        cantidadEnvase = producto.cantidadEnvase;
        numVentas = producto.numVentas;
        numCompras = producto.numCompras;
        numDevoluciones = producto.numDevoluciones;
        numCambiosFisicos = producto.numCambiosFisicos;
        numVentasCancelados = producto.numVentasCancelados;
        numComprasCancelados = producto.numComprasCancelados;
        existencia = producto.existencia;
        precio_compra = producto.precio_compra;
        existenciaMinima = producto.existenciaMinima;
        existenciaMaxima = producto.existenciaMaxima;
        peso = producto.peso;
        puntos = producto.puntos;
        isVisible = producto.isVisible;
        isPreloadedProducts = producto.isPreloadedProducts;
        accesoDirecto = producto.accesoDirecto;
        granel = producto.granel;
        isPaquete = producto.isPaquete;
        isServicio = producto.isServicio;
        isDescuento = producto.isDescuento;
        isLoteCaducidad = producto.isLoteCaducidad;
        isVariante = producto.isVariante;
        isReceta = producto.isReceta;
        hasCodigo = producto.hasCodigo;
        isEnvase = producto.isEnvase;
        notificar = producto.notificar;
        isFacturable = producto.isFacturable;
        objetoImpuesto = producto.objetoImpuesto;
        isMetro = producto.isMetro;
        isOnline = producto.isOnline;
        idOnlineExterno = producto.idOnlineExterno;
        plataforma = producto.plataforma;
        urlOnline = producto.urlOnline;
        // Each list is copied into a new ArrayList, so adding or removing items here does not
        // change the source, but the element objects are shared. A null list on the source becomes
        // an empty list here, which also keeps the lazy price getters from loading later.
        listaPrecioVenta = producto.listaPrecioVenta != null ? new ArrayList<>(producto.listaPrecioVenta)
                : new ArrayList<>();
        listaPrecioCompra = producto.listaPrecioCompra != null ? new ArrayList<>(producto.listaPrecioCompra)
                : new ArrayList<>();
        listaLoteCaducidads = producto.listaLoteCaducidads != null ? new ArrayList<>(producto.listaLoteCaducidads)
                : new ArrayList<>();
        listaProductoCodigo = producto.listaProductoCodigo != null ? new ArrayList<>(producto.listaProductoCodigo)
                : new ArrayList<>();
        listaProductoPaquete = producto.listaProductoPaquete != null ? new ArrayList<>(producto.listaProductoPaquete)
                : new ArrayList<>();
    }

    /**
     * Consulta productos con la condición WHERE de la consulta recibida y carga en lote
     * sus precios de venta, precios de compra, lotes, códigos y paquetes.
     *
     * @param consulta   Consulta de la que se toma la condición
     * @param parametros Parámetros de la consulta, o null
     * @return Lista de productos ordenada
     */
    private ArrayList<Producto> consultarProductos(String consulta, List<String> parametros) {
        ArrayList<Producto> productos = new ArrayList<>();
        ProductoSchemaUpdater.actualizarEsquema();
        dbManager = DatabaseConnectionManager.getInstance();
        if (consulta == null || consulta.trim().isEmpty()) {
            return productos;
        }
        // Only the text from the first "WHERE " on (found in any case) is kept, and the SELECT
        // part of the argument is rebuilt with COLUMNAS_SELECT_PRODUCTO. For the code lookups that
        // first WHERE is the outer one, so the whole ranked subquery becomes the condition. For
        // example, "SELECT ... FROM producto WHERE visible=1" gives " WHERE visible=1".
        String condicion = "";
        String consultaLimpia = consulta.trim();
        int indiceWhere = consultaLimpia.toUpperCase().indexOf("WHERE ");
        if (indiceWhere != -1) {
            condicion = " " + consultaLimpia.substring(indiceWhere).trim();
        }
        String sql = "SELECT " + COLUMNAS_SELECT_PRODUCTO + " FROM " + TABLE_NAME + (condicion.isEmpty() ? "" : condicion);
        // Parameters are bound only for this main query. The related-table queries below run as
        // plain text, which is why the parameterised case lists ids further down.
        List<String[]> filas = parametros != null && !parametros.isEmpty()
                ? dbManager.queryRowsWithParams(sql, parametros)
                : dbManager.queryRows(sql);
        if (filas.isEmpty()) {
            return productos;
        }
        // Products are keyed by id in row order. A duplicate id replaces the earlier object but
        // keeps the first position. Rows that are null, empty or have a null id are skipped.
        Map<Integer, Producto> productosPorId = new LinkedHashMap<>(filas.size());
        for (String[] fila : filas) {
            if (fila != null && fila.length > 0 && fila[0] != null) {
                Producto producto = crearDesdeCampos(fila);
                productosPorId.put(producto.getId(), producto);
            }
        }
        if (productosPorId.isEmpty()) {
            return productos;
        }

        // Filtros de las tablas relacionadas según el número de productos y la condición
        String filtroPrecioVenta;
        String filtroPrecioCompra;
        String filtroLotes;
        String filtroCodigos;
        String filtroPaquetes;
        // With one product, every related table is filtered by that id directly. For example, id
        // 42 gives "WHERE id_producto = 42", and "WHERE id_producto_paquete = 42" for packages.
        if (productosPorId.size() == 1) {
            int idUnico = productosPorId.keySet().iterator().next();
            filtroPrecioVenta = "WHERE id_producto = " + idUnico;
            filtroPrecioCompra = "WHERE id_producto = " + idUnico;
            filtroLotes = "WHERE id_producto = " + idUnico;
            filtroCodigos = "WHERE id_producto = " + idUnico;
            filtroPaquetes = "WHERE id_producto_paquete = " + idUnico;
        } else if (condicion.isEmpty()) {
            // Several products with no condition: both price tables are read whole, and lots,
            // codes and packages are limited to products that carry the matching flag.
            filtroPrecioVenta = "";
            filtroPrecioCompra = "";
            filtroLotes = "WHERE id_producto IN (SELECT id FROM " + TABLE_NAME + " WHERE is_lote_caducidad = 1)";
            filtroCodigos = "WHERE id_producto IN (SELECT id FROM " + TABLE_NAME + " WHERE has_codigo = 1)";
            filtroPaquetes = "WHERE id_producto_paquete IN (SELECT id FROM " + TABLE_NAME + " WHERE is_paquete = 1)";
        } else if (parametros != null && !parametros.isEmpty()) {
            String ids = productosPorId.keySet().stream().map(String::valueOf).collect(Collectors.joining(","));
            filtroPrecioVenta = "WHERE id_producto IN (" + ids + ")";
            filtroPrecioCompra = "WHERE id_producto IN (" + ids + ")";
            filtroLotes = "WHERE id_producto IN (" + ids + ")";
            filtroCodigos = "WHERE id_producto IN (" + ids + ")";
            filtroPaquetes = "WHERE id_producto_paquete IN (" + ids + ")";
        } else {
            filtroPrecioVenta = "WHERE id_producto IN (SELECT id FROM " + TABLE_NAME + " " + condicion + ")";
            filtroPrecioCompra = "WHERE id_producto IN (SELECT id FROM " + TABLE_NAME + " " + condicion + ")";
            filtroLotes = "WHERE id_producto IN (SELECT id FROM " + TABLE_NAME + " " + condicion + " AND is_lote_caducidad = 1)";
            filtroCodigos = "WHERE id_producto IN (SELECT id FROM " + TABLE_NAME + " " + condicion + " AND has_codigo = 1)";
            filtroPaquetes = "WHERE id_producto_paquete IN (SELECT id FROM " + TABLE_NAME + " " + condicion + " AND is_paquete = 1)";
        }

        Map<Integer, ArrayList<ProductoPresentacion>> preciosVenta = new HashMap<>();
        // Rows are ordered by product, then orden, then id, so each product's sale prices keep
        // their display order once grouped. Rows with fewer than 9 columns or a null id are
        // skipped.
        ArrayList<String[]> filasPrecioVenta = dbManager.queryRows(
                "SELECT id, id_producto, orden, tipo, precio, cantidad, is_online, is_online_sync, utilidad FROM precio_venta "
                + filtroPrecioVenta + " ORDER BY id_producto, orden, id");
        for (String[] fila : filasPrecioVenta) {
            if (fila != null && fila.length >= 9 && fila[0] != null) {
                ProductoPresentacion presentacion = new ProductoPresentacion(fila);
                preciosVenta.computeIfAbsent(presentacion.getIdProducto(), llave -> new ArrayList<>()).add(presentacion);
            }
        }

        Map<Integer, ArrayList<PrecioCompra>> preciosCompra = new HashMap<>();
        ArrayList<String[]> filasPrecioCompra = dbManager.queryRows(
                "SELECT id, id_producto, id_proveedor, tipo, precio, cantidad, iva, descuento, ieps FROM precio_compra "
                + filtroPrecioCompra + " ORDER BY id_producto, id");
        for (String[] fila : filasPrecioCompra) {
            if (fila != null && fila.length >= 9 && fila[0] != null) {
                PrecioCompra precioCompra = new PrecioCompra(fila);
                preciosCompra.computeIfAbsent(precioCompra.getIdProducto(), llave -> new ArrayList<>()).add(precioCompra);
            }
        }

        Map<Integer, ArrayList<LoteCaducidad>> lotes = new HashMap<>();
        // The lot, code and package queries run only if at least one loaded product has that flag.
        // Products without the flag get an empty list below even if related rows exist.
        boolean hayLotes = productosPorId.values().stream().anyMatch(Producto::isLoteCaducidad);
        if (hayLotes) {
            ArrayList<String[]> filasLotes = dbManager.queryRows(
                    "SELECT id, id_producto, lote, fecha_caducidad, fecha_agregado, existencia_final, fecha_agotado, presentacion FROM lote_caducidad "
                    + filtroLotes + " ORDER BY id_producto, id");
            for (String[] fila : filasLotes) {
                if (fila != null && fila.length >= 8 && fila[0] != null) {
                    LoteCaducidad lote = new LoteCaducidad(fila);
                    lotes.computeIfAbsent(lote.getIdProducto(), llave -> new ArrayList<>()).add(lote);
                }
            }
        }

        Map<Integer, ArrayList<ProductoCodigo>> codigos = new HashMap<>();
        boolean hayCodigos = productosPorId.values().stream().anyMatch(Producto::isHasCodigo);
        if (hayCodigos) {
            ArrayList<String[]> filasCodigos = dbManager.queryRows(
                    "SELECT id_producto, codigo, cantidad, read_by_cantidad FROM producto_codigos " + filtroCodigos
                    + " ORDER BY id_producto");
            for (String[] fila : filasCodigos) {
                if (fila != null && fila.length >= 4 && fila[0] != null) {
                    ProductoCodigo productoCodigo = new ProductoCodigo(fila);
                    codigos.computeIfAbsent(productoCodigo.getIdProducto(), llave -> new ArrayList<>()).add(productoCodigo);
                }
            }
        }

        Map<Integer, ArrayList<ProductoPaquete>> paquetes = new HashMap<>();
        boolean hayPaquetes = productosPorId.values().stream().anyMatch(Producto::isPaquete);
        if (hayPaquetes) {
            ArrayList<String[]> filasPaquetes = dbManager.queryRows(
                    "SELECT id_producto_paquete, id_producto, cantidad FROM producto_paquete " + filtroPaquetes
                    + " ORDER BY id_producto_paquete");
            for (String[] fila : filasPaquetes) {
                // Package rows need both the package id and the content id, and the grouping key
                // is the package id.
                if (fila != null && fila.length >= 3 && fila[0] != null && fila[1] != null) {
                    int idPaquete = AppUtils.toInt(fila[0]);
                    int idContenido = AppUtils.toInt(fila[1]);
                    // A content product is taken from this batch when present. Otherwise new
                    // Producto(id) loads it, which runs its own buscarPorId and consultarProductos
                    // for each content outside the batch, including that product's own package
                    // contents.
                    Producto contenido = productosPorId.get(idContenido);
                    if (contenido == null) {
                        contenido = new Producto(idContenido);
                    }
                    ProductoPaquete productoPaquete = new ProductoPaquete(fila, contenido);
                    paquetes.computeIfAbsent(idPaquete, llave -> new ArrayList<>()).add(productoPaquete);
                }
            }
        }

        // Every product leaves with non-null lists, so getListaPrecioVenta and
        // getListaPrecioCompra do not query again for these objects.
        for (Producto producto : productosPorId.values()) {
            int idProducto = producto.getId();
            producto.listaPrecioVenta = preciosVenta.getOrDefault(idProducto, new ArrayList<>());
            producto.listaPrecioCompra = preciosCompra.getOrDefault(idProducto, new ArrayList<>());
            if (producto.isLoteCaducidad()) {
                producto.listaLoteCaducidads = lotes.getOrDefault(idProducto, new ArrayList<>());
            } else {
                producto.listaLoteCaducidads = new ArrayList<>();
            }
            if (producto.isHasCodigo()) {
                producto.listaProductoCodigo = codigos.getOrDefault(idProducto, new ArrayList<>());
            } else {
                producto.listaProductoCodigo = new ArrayList<>();
            }
            if (producto.isPaquete()) {
                producto.listaProductoPaquete = paquetes.getOrDefault(idProducto, new ArrayList<>());
            } else {
                producto.listaProductoPaquete = new ArrayList<>();
            }
            productos.add(producto);
        }

        // With ORDENAR_PRODUCTOS_MAS_VENDIDOS on, products are sorted by numVentas from high to
        // low, with ties broken by description ignoring case; otherwise by description alone. For
        // example, (9,"c"), (5,"b"), (5,"A") sort as c, A, b. This sort replaces any order the
        // query produced.
        if (AppSetting.ORDENAR_PRODUCTOS_MAS_VENDIDOS.getBoolean()) {
            Collections.sort(productos,
                    Comparator.comparingInt(Producto::getNumVentas).reversed()
                            .thenComparing(Producto::getDescripcion, String.CASE_INSENSITIVE_ORDER));
        } else {
            Collections.sort(productos, Comparator.comparing(Producto::getDescripcion, String.CASE_INSENSITIVE_ORDER));
        }
        return productos;
    }

    public int getNumVentas() {
        return numVentas;
    }

    public void setNumVentas(int numVentas) {
        this.numVentas = numVentas;
    }

    public int getNumCompras() {
        return numCompras;
    }

    public void setNumCompras(int numCompras) {
        this.numCompras = numCompras;
    }

    /**
     * Same ranked lookup as in buscarPorCodigoCualquiera, with three '?' markers for barcode,
     * alternate key and extra code. The outer SELECT returns COLUMNAS_SELECT_PRODUCTO order, so
     * rows parse with the index constants.
     */
    private static String consultaPorCodigo() {
        return "SELECT " + COLUMNAS_SELECT_PRODUCTO + " FROM " + TABLE_NAME + "\n"
                + "WHERE id = (\n"
                + "    SELECT coincidencias.id FROM (\n"
                + "        SELECT p.id, 1 AS prioridad FROM " + TABLE_NAME + " AS p WHERE p.visible = 1 AND p.codigo_barras = ?\n"
                + "        UNION ALL\n"
                + "        SELECT p.id, 2 AS prioridad FROM " + TABLE_NAME + " AS p WHERE p.visible = 1 AND p.clave_alterna = ?\n"
                + "        UNION ALL\n"
                + "        SELECT pc.id_producto AS id, 3 AS prioridad FROM producto_codigos AS pc "
                + "INNER JOIN " + TABLE_NAME + " AS p2 ON pc.id_producto = p2.id "
                + "WHERE p2.visible = 1 AND pc.codigo = ?\n"
                + "    ) AS coincidencias\n"
                + "    ORDER BY coincidencias.prioridad\n"
                + "    LIMIT 1\n"
                + ")";
    }

    /**
     * Busca un producto activo por código. La búsqueda es exacta, incluye el código principal,
     * la clave alterna y los códigos adicionales, pero no utiliza coincidencias parciales.
     */
    public Producto buscarPorCodigo(String codigo) {
        // The local row is passed to the array constructor, which sees its positive id and reloads
        // the product through buscarPorId. The result therefore carries its related lists, at the
        // cost of a second query.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return ProductClient.INSTANCE.getProductByBarcode(codigo);
        }
        ArrayList<String[]> rows = consultarFilasPorCodigo(codigo);
        return rows.isEmpty() ? null : new Producto(rows.get(0));
    }

    /** Devuelve true si el código ya existe en este local, incluyendo códigos adicionales. */
    public boolean existeCodigo(String codigo) {
        // Uses the same two-pass local lookup as buscarPorCodigo, so a code that matches only
        // after AppUtils.normalizarCodigo also counts. Hidden products are not searched here.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return ProductClient.INSTANCE.getProductByBarcode(codigo) != null;
        }
        return !consultarFilasPorCodigo(codigo).isEmpty();
    }

    /**
     * A null or blank code returns an empty list without touching the database.
     */
    private ArrayList<String[]> consultarFilasPorCodigo(String codigo) {
        if (codigo == null || codigo.trim().isEmpty()) {
            return new ArrayList<>();
        }
        ProductoSchemaUpdater.actualizarEsquema();
        dbManager = DatabaseConnectionManager.getInstance();

        // First pass: the trimmed, upper-cased value is checked against barcode, alternate key and
        // extra codes of visible products, in that priority.
        String valor = codigo.trim().toUpperCase();
        ArrayList<String[]> rows = dbManager.queryRowsWithParams(
                consultaPorCodigo(),
                Arrays.asList(valor, valor, valor)
        );
        if (!rows.isEmpty()) {
            return rows;
        }
        // The second pass runs only when normalizarCodigo gives a non-empty value different from
        // the first one, and it checks codigo_barras of visible products only. When the normalized
        // text equals the first value, the first pass already covered it.
        String numerico = AppUtils.normalizarCodigo(codigo);
        if (!numerico.isEmpty() && !numerico.equalsIgnoreCase(valor)) {
            return dbManager.queryRowsWithParams(
                    "SELECT " + COLUMNAS_SELECT_PRODUCTO + " FROM " + TABLE_NAME + " WHERE visible = 1 AND codigo_barras = ? LIMIT 1",
                    Arrays.asList(numerico)
            );
        }
        return rows;
    }

    /**
     * Busca coincidencia exacta en tabla producto y producto_codigos entre los productos ocultos.
     */
    public Producto buscarPorAlgunCodigo(String codigo) {
        if (codigo == null || codigo.trim().isEmpty()) {
            return null;
        }
        // Remote mode scans the deleted-product list in memory. The first product that passes any
        // test wins, in list order rather than by match kind: barcode equal ignoring case or equal
        // after normalizarCodigo on both sides, then alternate key, then each extra code.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            // The code is trimmed but not upper-cased, because every comparison in this loop
            // ignores case.
            String codigoLocal = codigo.trim();
            String numericoLocal = AppUtils.normalizarCodigo(codigoLocal);
            for (Producto p : ProductClient.INSTANCE.getDeletedProducts()) {
                if (p == null) {
                    continue;
                }
                String probar = p.getCodigoBarras();
                String clave = p.clave;
                if (probar != null && (probar.equalsIgnoreCase(codigoLocal)
                        || (!numericoLocal.isEmpty() && AppUtils.normalizarCodigo(probar).equalsIgnoreCase(numericoLocal)))) {
                    return p;
                }
                if (clave != null && clave.equalsIgnoreCase(codigoLocal)) {
                    return p;
                }
                if (p.getListaProductoCodigo() != null) {
                    for (ProductoCodigo pc : p.getListaProductoCodigo()) {
                        if (pc != null && pc.getCodigo() != null && pc.getCodigo().equalsIgnoreCase(codigoLocal)) {
                            return p;
                        }
                    }
                }
            }
            return null;
        }
        ArrayList<String[]> rows = consultarFilasPorAlgunCodigoOculto(codigo);
        if (rows.isEmpty()) {
            return null;
        }
        // The matched row is reloaded by id to get its lists. If that returns null, the array
        // constructor is used, which tries buscarPorId again before parsing the row itself.
        Producto p = buscarPorId(AppUtils.toInt(rows.get(0)[ID]));
        return p != null ? p : new Producto(rows.get(0));
    }

    /**
     * Follows consultarFilasPorCodigo over hidden products (visible = 0) and adds a third pass for
     * scanners that drop a leading zero.
     */
    private ArrayList<String[]> consultarFilasPorAlgunCodigoOculto(String codigo) {
        if (codigo == null || codigo.trim().isEmpty()) {
            return new ArrayList<>();
        }
        ProductoSchemaUpdater.actualizarEsquema();
        dbManager = DatabaseConnectionManager.getInstance();
        String valor = codigo.trim().toUpperCase();
        ArrayList<String[]> rows = dbManager.queryRowsWithParams(
                "SELECT " + COLUMNAS_SELECT_PRODUCTO + " FROM " + TABLE_NAME
                + "\nWHERE id = (\n"
                + "    SELECT coincidencias.id FROM (\n"
                + "        SELECT p.id, 1 AS prioridad FROM " + TABLE_NAME + " AS p WHERE p.visible = 0 AND p.codigo_barras = ?\n"
                + "        UNION ALL\n"
                + "        SELECT p.id, 2 AS prioridad FROM " + TABLE_NAME + " AS p WHERE p.visible = 0 AND p.clave_alterna = ?\n"
                + "        UNION ALL\n"
                + "        SELECT pc.id_producto AS id, 3 AS prioridad FROM producto_codigos AS pc "
                + "INNER JOIN " + TABLE_NAME + " AS p2 ON pc.id_producto = p2.id "
                + "WHERE p2.visible = 0 AND pc.codigo = ?\n"
                + "    ) AS coincidencias\n"
                + "    ORDER BY coincidencias.prioridad\n"
                + "    LIMIT 1\n"
                + ")",
                Arrays.asList(valor, valor, valor));
        if (!rows.isEmpty()) {
            return rows;
        }
        String numerico = AppUtils.normalizarCodigo(codigo);
        if (!numerico.isEmpty() && !numerico.equalsIgnoreCase(valor)) {
            rows = dbManager.queryRowsWithParams(
                    "SELECT " + COLUMNAS_SELECT_PRODUCTO + " FROM " + TABLE_NAME + " WHERE visible = 0 AND codigo_barras = ? LIMIT 1",
                    Arrays.asList(numerico));
            if (!rows.isEmpty()) {
                return rows;
            }
        }
        // A value of exactly 12 digits that AppUtils.esNumerico accepts is retried with a "0" in
        // front, so "123456789012" is looked up as "0123456789012" among hidden barcodes.
        if (valor.length() == 12 && AppUtils.esNumerico(valor)) {
            return dbManager.queryRowsWithParams(
                    "SELECT " + COLUMNAS_SELECT_PRODUCTO + " FROM " + TABLE_NAME + " WHERE visible = 0 AND codigo_barras = ? LIMIT 1",
                    Arrays.asList("0" + valor));
        }
        return rows;
    }

    private static String consultaOcultos() {
        return "SELECT " + COLUMNAS_SELECT_PRODUCTO + " FROM " + TABLE_NAME + " WHERE visible=0";
    }

    /**
     * The id is an int, so only digits reach the SQL text.
     */
    private static String consultaPorId(int id) {
        return "SELECT " + COLUMNAS_SELECT_PRODUCTO + " FROM " + TABLE_NAME + " WHERE id = " + id;
    }

    public void setListaProductoPaquete(ArrayList<ProductoPaquete> productosPaquetes) {
        this.listaProductoPaquete = productosPaquetes;
    }

    public void setListaProductoCodigo(ArrayList<ProductoCodigo> productosCodigos) {
        this.listaProductoCodigo = productosCodigos;
    }

    public void setListaLoteCaducidads(ArrayList<LoteCaducidad> loteCaducidads) {
        this.listaLoteCaducidads = loteCaducidads;
    }

    /**
     * The list is stored as given. Passing null makes getListaPrecioVenta load from the database
     * again on its next call for a saved product in local mode.
     */
    public void setListaPrecioVenta(ArrayList<ProductoPresentacion> listaProductoPresentacion) {
        this.listaPrecioVenta = listaProductoPresentacion;
    }

    public void setListaPrecioCompra(ArrayList<PrecioCompra> listaPrecioCompra) {
        this.listaPrecioCompra = listaPrecioCompra;
    }

    /**
     * Same null fallback as setClasificacion, using BrandCache entry 1 or a new default brand.
     * id_marca is taken from the stored object.
     */
    public void setMarca(Marca marca) {
        if (marca == null) {
            marca = BrandCache.getById(1);
            if (marca == null) {
                marca = new Marca(1, AppStrings.NO_BRAND_LABEL);
            }
        }
        this.id_marca = marca.getId();
        this.marca = marca;
    }

    public boolean isGranel() {
        return granel;
    }

    public void setGranel(boolean granel) {
        this.granel = granel;
    }

    /**
     * Indica si el producto está marcado como vendido por metros.
     */
    public boolean isMetro() {
        return isMetro;
    }

    public void setMetro(boolean metro) {
        this.isMetro = metro;
    }

    /** Alias de {@link #setMetro(boolean)}. */
    public void setMetroAlterno(boolean metro) {
        // Writes the same field as setMetro. Nothing is saved until update() or insert runs.
        this.isMetro = metro;
    }

    public float getExistenciaMaxima() {
        return existenciaMaxima;
    }

    public void setExistenciaMaxima(float existenciaMaxima) {
        this.existenciaMaxima = existenciaMaxima;
    }

    /**
     * Remote mode hands the whole object to ProductClient with the session's employee and
     * register, and returns before the code cleanup and e-commerce queueing below.
     */
    @Override
    public void update() {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            ProductClient.INSTANCE.saveProduct(this, Sesion.getEmpleadoId(), Sesion.getCajaId());
            return;
        }
        dbManager = DatabaseConnectionManager.getInstance();
        // fechaActualizado is stamped in memory before the write, so the object and the row carry
        // the same value.
        this.fechaActualizado = AppUtils.fechaActual();
        // Barcode, creation date, online id, platform, URL, counters, is_facturable and
        // objeto_impuesto are not in this SET. Barcode, is_facturable and objeto_impuesto are
        // written only by insert, and the online columns by marcarOnline, guardarUrlOnline and
        // quitarOnline.
        String table = TABLE_NAME + " SET "
                + "clave_alterna = ?, id_marca = ?, id_clasificacion = ?, "
                + "descripcion = ?, existencia = ?, precio_compra = ?, "
                + "existencia_minima = ?, acceso_directo = ?, ruta_img = ?, granel = ?, "
                + "existencia_maxima = ?, fecha_actualizado = ?, visible = ?, "
                + "is_paquete = ?, is_online = ?, is_servicio = ?, is_descuento = ?, "
                + "is_lote_caducidad = ?, is_variante = ?, id_variante = ?, is_receta = ?, "
                + "has_codigo = ?, is_envase = ?, cantidad_envase = ?, peso = ?, clave_sat = ?, "
                + "ubicacion = ?, puntos = ?, notificar = ?, caracteristicas = ?, is_metro = ?";
        // The order must match the 31 '?' markers in the SET clause, followed by id for the WHERE.
        // Reordering either side writes values into the wrong columns.
        List<Object> parametros = Arrays.asList(
                this.clave,
                this.id_marca,
                this.id_clasificacion,
                this.descripcion,
                this.existencia,
                this.precio_compra,
                this.existenciaMinima,
                this.accesoDirecto,
                this.ruta_img,
                this.granel,
                this.existenciaMaxima,
                this.fechaActualizado,
                this.isVisible,
                this.isPaquete,
                this.isOnline,
                this.isServicio,
                this.isDescuento,
                this.isLoteCaducidad,
                this.isVariante,
                this.idVariante,
                this.isReceta,
                this.hasCodigo,
                this.isEnvase,
                this.cantidadEnvase,
                this.peso,
                this.claveSat,
                this.ubicacion,
                this.puntos,
                this.notificar,
                this.caracteristicas,
                this.isMetro,
                this.id
        );
        dbManager.executePrepared("UPDATE " + table + " WHERE id = ?", parametros.toArray());
        // This runs only for a saved product. The extra codes are removed after the row UPDATE has
        // stored has_codigo = false, and the in-memory list is replaced so it matches.
        if (id > 0 && !hasCodigo) {
            // se borran los codigos anteriores cuando este producto ya no los tiene
            dbManager.executeStatement("DELETE FROM producto_codigos WHERE id_producto=" + id);
            listaProductoCodigo = new ArrayList<>();
        }
        // The upsert is queued after the local write, so the sync reads the updated fields.
        SincronizadorEcommerce.encolarUpsert(this);
    }

    /**
     * An empty list returns at once, and a null list throws. Each product gets its own UPDATE of
     * description, brand id and classification id with one shared timestamp, plus its own upsert
     * queue entry. Remote mode sends the whole list to updateBasicInfo instead.
     */
    public void actualizarLote(ArrayList<Producto> productos) {
        if (productos.isEmpty()) {
            return;
        }
        if (CatalogoClient.isCajaAdicionalActiva()) {
            ProductClient.INSTANCE.updateBasicInfo(productos);
            return;
        }
        dbManager = DatabaseConnectionManager.getInstance();
        // The timestamp is taken once so every product in the batch gets the same
        // fecha_actualizado.
        String fecha = AppUtils.fechaActual();
        for (Producto producto : productos) {
            String table = TABLE_NAME + " SET "
                    + "descripcion = ?, "
                    + "id_marca = ?, "
                    + "id_clasificacion = ?, "
                    + "fecha_actualizado = ? WHERE id = ?";
            List<Object> parametros = new ArrayList<>();
            parametros.add(producto.getDescripcion());
            parametros.add(producto.id_marca);
            parametros.add(producto.id_clasificacion);
            parametros.add(fecha);
            parametros.add(producto.getId());
            dbManager.executePrepared("UPDATE " + table, parametros.toArray());
            SincronizadorEcommerce.encolarUpsert(producto);
        }
    }

    public void setAccesoDirecto(boolean accesoDirecto) {
        this.accesoDirecto = accesoDirecto;
    }

    /**
     * Loads at most once. A saved product in local mode asks PrecioCompra.listarPorProducto, and
     * anything else gets an empty list. The result is kept even when empty, so later calls do not
     * query again until setListaPrecioCompra(null).
     */
    public ArrayList<PrecioCompra> getListaPrecioCompra() {
        if (listaPrecioCompra == null) {
            if (id > 0 && !CatalogoClient.isCajaAdicionalActiva()) {
                listaPrecioCompra = new PrecioCompra().listarPorProducto(id);
                if (listaPrecioCompra == null) {
                    listaPrecioCompra = new ArrayList<>();
                }
            } else {
                listaPrecioCompra = new ArrayList<>();
            }
        }
        return listaPrecioCompra;
    }

    /**
     * Same load-once rule as the purchase list, through ProductoPresentacion.cargarPresentaciones
     * with this product. It is the getter every sale price lookup here goes through.
     */
    public ArrayList<ProductoPresentacion> getListaPrecioVenta() {
        if (listaPrecioVenta == null) {
            if (id > 0 && !CatalogoClient.isCajaAdicionalActiva()) {
                listaPrecioVenta = new ProductoPresentacion().cargarPresentaciones(this);
                if (listaPrecioVenta == null) {
                    listaPrecioVenta = new ArrayList<>();
                }
            } else {
                listaPrecioVenta = new ArrayList<>();
            }
        }
        return listaPrecioVenta;
    }

    /**
     * Reads the field directly, so it throws NullPointerException if the list was never loaded;
     * existePrecioVenta loads it first. The match uses equals, so case matters, unlike
     * buscarPrecioVenta.
     */
    public boolean tienePrecioVenta(String tipo) {
        boolean bandera = false;
        for (int i = 0; i < listaPrecioVenta.size(); i++) {
            if (listaPrecioVenta.get(i).getTipo().equals(tipo)) {
                bandera = true;
                break;
            }
        }
        return bandera;
    }

    /**
     * Adds to the field directly, so the list must already be loaded, for example by
     * getListaPrecioVenta. Nothing is written to the database.
     */
    public void agregarPrecioVenta(ProductoPresentacion productoPresentacion) {
        this.listaPrecioVenta.add(productoPresentacion);
    }

    /**
     * Same requirement for the purchase list. The alias addPresentacion calls getListaPrecioCompra
     * first so the list exists.
     */
    public void agregarPrecioCompra(PrecioCompra precioCompra) {
        this.listaPrecioCompra.add(precioCompra);
    }

    /**
     * The field changes first so both branches write the new value. Remote mode sends a 1/0
     * literal through actualizarMasivo. Locally the boolean is inlined as text together with
     * fecha_actualizado. No e-commerce sync is queued.
     */
    public void guardarVisible(boolean visible) {
        this.isVisible = visible;
        if (CatalogoClient.isCajaAdicionalActiva()) {
            actualizarMasivo("visible = " + (this.isVisible ? 1 : 0), List.of(this));
            return;
        }
        this.dbManager = DatabaseConnectionManager.getInstance();
        String table = TABLE_NAME + " \n SET \n"
                + "visible = " + this.isVisible + ",\n"
                + "fecha_actualizado = '" + AppUtils.fechaActual() + "'\n"
                + "WHERE id = " + this.id;
        dbManager.executeStatement("UPDATE " + table);
    }

    /**
     * An empty key is ignored and a null key throws on isEmpty. In remote mode the key is inlined
     * into the SET fragment, so each single quote becomes a space: A'B is sent as A B. The local
     * path binds it with parameter markers and keeps the quote.
     */
    public void guardarClave(String clave) {
        if (clave.isEmpty()) {
            return;
        }
        this.clave = clave;
        if (CatalogoClient.isCajaAdicionalActiva()) {
            actualizarMasivo("clave_alterna = '" + this.clave.replace("'", " ") + "'", List.of(this));
            return;
        }
        this.dbManager = DatabaseConnectionManager.getInstance();
        String table = TABLE_NAME + " \n SET \n"
                + "clave_alterna = ?,\n"
                + "fecha_actualizado = ?\n"
                + "WHERE id = ?";
        dbManager.executePrepared("UPDATE " + table, this.clave, AppUtils.fechaActual(), this.id);
    }

    /**
     * Remote mode inlines the text with quotes replaced by spaces and sends a null description as
     * an empty string. Locally the value, null included, is bound as a parameter.
     */
    public void guardarDescripcion(String descripcion) {
        this.descripcion = descripcion;
        if (CatalogoClient.isCajaAdicionalActiva()) {
            actualizarMasivo("descripcion = '" + (this.descripcion != null ? this.descripcion.replace("'", " ") : "") + "'", List.of(this));
            return;
        }
        this.dbManager = DatabaseConnectionManager.getInstance();
        String table = TABLE_NAME + " \n SET \n"
                + "descripcion = ?,\n"
                + "fecha_actualizado = ?\n"
                + "WHERE id = ?";
        dbManager.executePrepared("UPDATE " + table, this.descripcion, AppUtils.fechaActual(), this.id);
    }

    /**
     * Overwrites stock with an absolute value rather than adding to it. A stock sync is queued
     * only on the local path; the remote branch returns before it.
     */
    public void guardarExistencia(float existencia) {
        this.existencia = existencia;
        if (CatalogoClient.isCajaAdicionalActiva()) {
            actualizarMasivo("existencia = " + this.existencia, List.of(this));
            return;
        }
        this.dbManager = DatabaseConnectionManager.getInstance();
        String table = TABLE_NAME + " \n SET \n"
                + "existencia = " + this.existencia + ",\n"
                + "fecha_actualizado = '" + AppUtils.fechaActual() + "'\n"
                + "WHERE id = " + this.id;
        dbManager.executeStatement("UPDATE " + table);
        SincronizadorEcommerce.encolarStock(this);
    }

    /**
     * Sets an absolute stock, stamps fecha_venta and adds 1 to numero_ventas in the row, but not
     * to the numVentas field in memory. There is no remote branch, so it always writes the local
     * database.
     */
    public void registrarVenta(float existencia) {
        this.existencia = existencia;
        this.fechaVenta = AppUtils.formatearFecha(new Date());
        this.dbManager = DatabaseConnectionManager.getInstance();
        String table = TABLE_NAME + " \n SET \n"
                + "existencia = " + this.existencia + ",\n"
                + "fecha_venta = '" + this.fechaVenta + "',\n"
                + "fecha_actualizado = '" + AppUtils.fechaActual() + "',\n"
                + "numero_ventas = numero_ventas + 1 \n"
                + "WHERE id = " + this.id;
        dbManager.executeStatement("UPDATE " + table);
        SincronizadorEcommerce.encolarStock(this);
    }

    /**
     * Same pattern as registrarVenta for purchases: absolute stock, fecha_compra, and
     * numero_compras + 1 in the row only. It always writes locally.
     */
    public void registrarCompra(float existencia) {
        this.existencia = existencia;
        this.fechaCompra = AppUtils.formatearFecha(new Date());
        this.dbManager = DatabaseConnectionManager.getInstance();
        String table = TABLE_NAME + " \n SET \n"
                + "existencia = " + this.existencia + ",\n"
                + "fecha_compra = '" + this.fechaCompra + "',\n"
                + "fecha_actualizado = '" + AppUtils.fechaActual() + "',\n"
                + "numero_compras = numero_compras + 1 \n"
                + "WHERE id = " + this.id;
        dbManager.executeStatement("UPDATE " + table);
        SincronizadorEcommerce.encolarStock(this);
    }

    /**
     * Adds a signed amount to the stored stock and, for three specific tipo values, also bumps a
     * counter. There is no remote branch.
     */
    public void ajustarExistencia(float existenciaAgregar, String tipo) {
        String extra = "";

        // Only "devolucion", "cancelacion_venta" and "cancelacion_compra", in exact lowercase, add
        // a counter. Any other text, such as the "" from sumarExistencia, changes only stock and
        // date. A null tipo throws.
        if (tipo.equals("devolucion")) {
            extra = " , numero_devoluciones = numero_devoluciones + 1 \n";
        }
        if (tipo.equals("cancelacion_venta")) {
            extra = " , numero_ventas_canceladas = numero_ventas_canceladas + 1 \n";
        }

        if (tipo.equals("cancelacion_compra")) {
            extra = " , numero_compras_canceladas = numero_compras_canceladas + 1 \n";
        }

        this.dbManager = DatabaseConnectionManager.getInstance();
        // The amount is added in SQL, so the result builds on the stored stock rather than on this
        // object's copy. A stored 10 with -2.5 becomes 7.5 even if the field held 12.
        String table = TABLE_NAME + " \n SET \n"
                + "existencia = existencia + " + existenciaAgregar + ",\n"
                + "fecha_actualizado = '" + AppUtils.fechaActual() + "'\n"
                + (extra)
                + "WHERE id = " + this.id;
        dbManager.executeStatement("UPDATE " + table);
        // The row is read back to refresh the field from its EXISTENCIA position. This expects the
        // row to exist.
        ArrayList<String[]> datos = dbManager.selectByColumn(TABLE_NAME, "id", "" + this.id);
        this.existencia = Float.parseFloat(datos.get(0)[Producto.EXISTENCIA]);
        SincronizadorEcommerce.encolarStock(this);
    }

    /**
     * The amount is added as given, so lowering stock needs a negative value. If the row cannot be
     * read back afterwards, the method returns before refreshing existencia or queueing a sync.
     */
    public void registrarVentaIncremental(float cantidad) {
        this.fechaVenta = AppUtils.formatearFecha(new Date());
        this.dbManager = DatabaseConnectionManager.getInstance();
        String table = TABLE_NAME + " \n SET \n"
                + "existencia = existencia + " + cantidad + ",\n"
                + "fecha_venta = '" + this.fechaVenta + "',\n"
                + "fecha_actualizado = '" + AppUtils.fechaActual() + "',\n"
                + "numero_ventas = numero_ventas + 1 \n"
                + "WHERE id = " + this.id;
        dbManager.executeStatement("UPDATE " + table);
        ArrayList<String[]> string = dbManager.selectByColumn(TABLE_NAME, "id", "" + this.id);
        if (string.isEmpty()) {
            return;
        }
        this.existencia = Float.parseFloat(string.get(0)[Producto.EXISTENCIA]);
        SincronizadorEcommerce.encolarStock(this);
    }

    /**
     * Actualiza existencias de varios productos en una sola sentencia, sumando a cada uno
     * la cantidad indicada y registrando la fecha de venta.
     */
    public static void actualizarExistenciasMasivo(Map<Integer, Float> productosConCantidad, boolean esDevolucion) {
        // An empty map returns before any SQL is built. With {4=-2.0, 9=1.5} the statement becomes
        // "... existencia = existencia + CASE WHEN id = 4 THEN -2.0 WHEN id = 9 THEN 1.5 END WHERE
        // id IN (4, 9);". Every listed row also gets numero_ventas + 1 and the same fecha_venta
        // and fecha_actualizado. There is no remote branch.
        if (productosConCantidad.isEmpty()) return;
        String fecha = AppUtils.fechaActual();
        String extraVenta = " fecha_venta = '" + fecha + "', ";

        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE producto SET ").append(extraVenta).append(" fecha_actualizado = '").append(fecha).append("', numero_ventas = numero_ventas + 1, existencia = existencia + CASE ");

        // The CASE arms and the IN list both come from the same map, so they cover the same ids.
        for (java.util.Map.Entry<Integer, Float> entry : productosConCantidad.entrySet()) {
            sb.append("WHEN id = ").append(entry.getKey()).append(" THEN ").append(entry.getValue()).append(" ");
        }

        sb.append("END WHERE id IN (");
        for (Integer id : productosConCantidad.keySet()) {
            sb.append(id).append(", ");
        }
        sb.setLength(sb.length() - 2); // Remover última coma
        sb.append(");");

        DatabaseConnectionManager dbManager = DatabaseConnectionManager.getInstance();
        dbManager.executeStatement(sb.toString());

        // Encolar sincronización del stock
        for (Integer id : productosConCantidad.keySet()) {
            // Each product is reloaded with new Producto(id), one lookup per id, so the queued
            // stock reflects the updated row. A RuntimeException for one id is swallowed so the
            // remaining ids are still queued.
            try {
                Producto p = new Producto(id);
                SincronizadorEcommerce.encolarStock(p);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Adds the amount in SQL and bumps numero_compras. If the row cannot be read back, only the
     * refresh is skipped: the sync is still queued with the existencia held in memory.
     */
    public void registrarCompraIncremental(float cantidad) {
        this.dbManager = DatabaseConnectionManager.getInstance();
        this.fechaCompra = AppUtils.formatearFecha(new Date());
        String table = TABLE_NAME + " \n SET \n"
                + "existencia = existencia + " + cantidad + ",\n"
                + "fecha_compra = '" + this.fechaCompra + "',\n"
                + "fecha_actualizado = '" + AppUtils.fechaActual() + "',\n"
                + "numero_compras = numero_compras + 1 \n"
                + "WHERE id = " + this.id;
        dbManager.executeStatement("UPDATE " + table);
        ArrayList<String[]> datosNuevos = dbManager.selectByColumn(TABLE_NAME, "id", "" + this.id);
        if (!datosNuevos.isEmpty()) {
            this.existencia = Float.parseFloat(datosNuevos.get(0)[Producto.EXISTENCIA]);
        }
        SincronizadorEcommerce.encolarStock(this);
    }

    /**
     * The raw cost is stored, so 0 is written as 0 even though getPrecioCompra reports 0.01. Both
     * branches inline the float into the SQL text, and no sync is queued.
     */
    public void guardarPrecioCompra(float precioCompra) {
        this.precio_compra = precioCompra;
        if (CatalogoClient.isCajaAdicionalActiva()) {
            actualizarMasivo("precio_compra = " + this.precio_compra, List.of(this));
            return;
        }
        this.dbManager = DatabaseConnectionManager.getInstance();
        String table = TABLE_NAME + " \n SET \n"
                + "precio_compra = " + this.precio_compra + ",\n"
                + "fecha_actualizado = '" + AppUtils.fechaActual() + "'\n"
                + "WHERE id = " + this.id;
        dbManager.executeStatement("UPDATE " + table);
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getFechaCreado() {
        return this.fechaCreado;
    }

    public String getFechaActualizado() {
        return this.fechaActualizado;
    }

    public void setFechaActualizado(String fechaActualizado) {
        this.fechaActualizado = fechaActualizado;
    }

    // STORE.

    public boolean isOnline() {
        return this.isOnline;
    }

    public void setOnline(boolean online) {
        this.isOnline = online;
    }

    public String getIdOnlineExterno() {
        return idOnlineExterno;
    }

    /**
     * Goes through limpiarId, so null or "0" become "" and other values are trimmed. Memory only.
     */
    public void setIdOnlineExterno(String idOnlineExterno) {
        this.idOnlineExterno = limpiarId(idOnlineExterno);
    }

    /** Plataforma de la tienda en línea. */
    public String getPlataforma() {
        return plataforma;
    }

    /** URL del producto en tienda online. */
    public String getUrlOnline() {
        return urlOnline;
    }

    /**
     * Null becomes "" and other values are trimmed. Nothing is written; guardarUrlOnline saves it.
     */
    public void setUrlOnline(String urlOnline) {
        this.urlOnline = urlOnline == null ? "" : urlOnline.trim();
    }

    public boolean isPaquete() {
        return this.isPaquete;
    }

    public void setPaquete(boolean paquete) {
        this.isPaquete = paquete;
    }

    public boolean isServicio() {
        return this.isServicio;
    }

    public void setServicio(boolean servicio) {
        this.isServicio = servicio;
    }

    public boolean isDescuento() {
        return this.isDescuento;
    }

    public void setDescuento(boolean descuento) {
        this.isDescuento = descuento;
    }

    public boolean isLoteCaducidad() {
        return this.isLoteCaducidad;
    }

    public String getFechaVenta() {
        return this.fechaVenta;
    }

    public void setFechaVenta(String fechaVenta) {
        this.fechaVenta = fechaVenta;
    }

    public String getFechaCompra() {
        return this.fechaCompra;
    }

    public void setFechaCompra(String fechaCompra) {
        this.fechaCompra = fechaCompra;
    }

    @Override
    public String toString() {
        // Returns the raw field, which can be null, unlike getDescripcion.
        return this.descripcion;
    }

    @Override
    public int insert() {
        // The database assigns the id, since no id column is sent.
        return insertarInterno(null);
    }

    /**
     * Inserta el producto conservando el ID recibido.
     */
    public int insertarConId(int idProducto) {
        // An id of 0 or less is treated as no id, so insertarConId(0) behaves like insert().
        return insertarInterno(idProducto > 0 ? idProducto : null);
    }

    private int insertarInterno(Integer idProducto) {
        // Remote mode sends the object with the session's employee and register. The id becomes
        // the saved copy's id when that is positive; otherwise it stays the requested or previous
        // id, and that id is returned.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            if (idProducto != null && idProducto > 0) {
                this.id = idProducto;
            }
            Producto remoto = ProductClient.INSTANCE.saveProduct(this, Sesion.getEmpleadoId(), Sesion.getCajaId());
            if (remoto != null && remoto.getId() > 0) {
                this.id = remoto.getId();
            }
            return this.id;
        }
        ProductoSchemaUpdater.actualizarEsquema();
        dbManager = DatabaseConnectionManager.getInstance();
        // Valores por defecto para marca y clasificación
        if (id_clasificacion <= 0) {
            id_clasificacion = 1;
        }
        // Brand and classification ids of 0 or less are set to 1 in the fields themselves, so the
        // object matches the row it writes.
        if (id_marca <= 0) {
            id_marca = 1;
        }
        // Before the flags are written, an idVariante of 1 or less clears isVariante and one above
        // 1 sets it.
        normalizarVariante();
        // The id column and its marker are added together, so the 40 data markers always line up
        // with the 40 listed columns whether or not an id is sent.
        String campoId = idProducto == null ? "" : "id, ";
        String parametroId = idProducto == null ? "" : "?, ";
        String table = new StringBuilder()
                .append("INSERT INTO ").append(TABLE_NAME).append("\n")
                .append("( ").append(campoId)
                .append("codigo_barras, clave_alterna, id_marca, id_clasificacion,")
                .append("descripcion, existencia, precio_compra, existencia_minima,")
                .append("visible, acceso_directo, ruta_img, granel,")
                .append("existencia_maxima, fecha_creado, fecha_actualizado, is_online, ")
                .append("id_online_externo, is_paquete, is_servicio, is_descuento, ")
                .append("is_lote_caducidad, is_variante, id_variante, fecha_venta, ")
                .append("fecha_compra, is_receta, has_codigo,")
                .append("peso , clave_sat, ubicacion, puntos , caracteristicas, ")
                .append("is_envase, cantidad_envase, notificar, plataforma, url_online, ")
                .append("is_facturable, objeto_impuesto, is_metro)").append(" VALUES ")
                .append("\n( ").append(parametroId)
                .append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ")
                .append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ")
                .append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ")
                .append("?, ?, ?, ?, ?, ?, ?, ?, ?, ? )")
                .toString();
        // The id goes first when present, then values in column order. Null text fields are sent
        // as "", except fechaVenta and fechaCompra, which become SQL NULL when null or empty, and
        // objetoImpuesto, which falls back to "02".
        List<Object> parametros = new ArrayList<>();
        if (idProducto != null) {
            parametros.add(idProducto);
        }
        parametros.add(this.codigo_barras != null ? this.codigo_barras : "");
        parametros.add(this.clave != null ? this.clave : "");
        parametros.add(this.id_marca);
        parametros.add(this.id_clasificacion);
        parametros.add(this.descripcion != null ? this.descripcion : "");
        parametros.add(this.existencia);
        parametros.add(this.precio_compra);
        parametros.add(this.existenciaMinima);
        parametros.add(this.isVisible);
        parametros.add(this.accesoDirecto);
        parametros.add(this.ruta_img != null ? this.ruta_img : "");
        parametros.add(this.granel);
        parametros.add(this.existenciaMaxima);
        // An existing creation date, such as one from cargarDesdeCampos or copiarDe, is kept; an
        // empty one gets the insert time. fechaActualizado is replaced with the insert time in
        // every case.
        String fechaRegistro = AppUtils.fechaActual();
        if (this.fechaCreado == null || this.fechaCreado.trim().isEmpty()) {
            this.fechaCreado = fechaRegistro;
        }
        this.fechaActualizado = fechaRegistro;
        parametros.add(this.fechaCreado);
        parametros.add(this.fechaActualizado);
        parametros.add(this.isOnline);
        parametros.add(this.idOnlineExterno != null ? this.idOnlineExterno.toString() : "");
        parametros.add(this.isPaquete);
        parametros.add(this.isServicio);
        parametros.add(this.isDescuento);
        parametros.add(this.isLoteCaducidad);
        parametros.add(this.isVariante);
        parametros.add(this.idVariante);
        parametros.add(this.fechaVenta != null && !this.fechaVenta.isEmpty() ? this.fechaVenta : null);
        parametros.add(this.fechaCompra != null && !this.fechaCompra.isEmpty() ? this.fechaCompra : null);
        parametros.add(this.isReceta);
        parametros.add(this.hasCodigo);
        parametros.add(this.peso);
        parametros.add(this.claveSat != null ? this.claveSat : "");
        parametros.add(this.ubicacion != null ? this.ubicacion : "");
        parametros.add(this.puntos);
        parametros.add(this.caracteristicas != null ? this.caracteristicas : "");
        parametros.add(this.isEnvase);
        parametros.add(this.cantidadEnvase);
        parametros.add(this.notificar);
        parametros.add(this.plataforma != null ? this.plataforma : "");
        parametros.add(this.urlOnline != null ? this.urlOnline : "");
        parametros.add(this.isFacturable);
        parametros.add(this.objetoImpuesto != null ? this.objetoImpuesto : "02");
        parametros.add(this.isMetro);
        return dbManager.executePrepared(table, parametros.toArray());
    }

    public boolean isVariante() {
        return this.isVariante;
    }

    public void setVariante(boolean variante) {
        this.idVariante = 1;
        this.isVariante = variante;
    }

    public boolean isReceta() {
        return this.isReceta;
    }

    public void setReceta(boolean receta) {
        this.isReceta = receta;
    }

    /**
     * The fields change in memory first, then the four online columns are written for this id.
     * There is no remote branch, no fecha_actualizado change and nothing queued.
     */
    public void marcarOnline(String idOnlineExterno, String plataforma, String urlOnline) {
        this.idOnlineExterno = limpiarId(idOnlineExterno);
        this.plataforma = plataforma == null ? "" : plataforma.trim();
        this.urlOnline = urlOnline == null ? "" : urlOnline.trim();
        this.isOnline = true;
        ProductoSchemaUpdater.actualizarEsquema();
        dbManager = DatabaseConnectionManager.getInstance();
        dbManager.executePrepared(
                "UPDATE " + TABLE_NAME + " SET is_online = ?, id_online_externo = ?, plataforma = ?, url_online = ? WHERE id = ?",
                true, this.idOnlineExterno, this.plataforma, this.urlOnline, this.id);
    }

    /** Actualiza solo el enlace del producto en la tienda. */
    public void guardarUrlOnline(String urlOnline) {
        // Writes only url_online, trimmed and with null turned into "". fecha_actualizado is left
        // as it was.
        this.urlOnline = urlOnline == null ? "" : urlOnline.trim();
        ProductoSchemaUpdater.actualizarEsquema();
        dbManager = DatabaseConnectionManager.getInstance();
        dbManager.executePrepared(
                "UPDATE " + TABLE_NAME + " SET url_online = ? WHERE id = ?",
                this.urlOnline, this.id);
    }

    /**
     * Clears all four online fields in memory and in the row, again without a remote branch or a
     * date change.
     */
    public void quitarOnline() {
        this.isOnline = false;
        this.idOnlineExterno = "";
        this.plataforma = "";
        this.urlOnline = "";
        ProductoSchemaUpdater.actualizarEsquema();
        dbManager = DatabaseConnectionManager.getInstance();
        dbManager.executePrepared(
                "UPDATE " + TABLE_NAME + " SET is_online = ?, id_online_externo = '', plataforma = '', url_online = '' WHERE id = ?",
                false, this.id);
    }

    public int getIdVariante() {
        return this.idVariante;
    }

    /**
     * Values above 1 mark a variant group; 1, 0 or negative values clear the flag and reset the
     * group to 1. setIdVariante(7) gives isVariante true and idVariante 7, while setIdVariante(0)
     * gives false and 1.
     */
    public void setIdVariante(int idVariante) {
        if (idVariante > 1) {
            this.isVariante = true;
            this.idVariante = idVariante;
            return;
        }
        this.isVariante = false;
        this.idVariante = 1;
    }

    /**
     * Applies the setIdVariante rule to the current idVariante, so only a group above 1 keeps the
     * flag on.
     */
    private void normalizarVariante() {
        if (this.idVariante > 1) {
            this.isVariante = true;
            return;
        }
        this.idVariante = 1;
        this.isVariante = false;
    }

    /**
     * Prefers the first presentation flagged online, and without one returns the first in list
     * order. An empty list yields a newly built PIEZA presentation for this id, which is not added
     * to the list.
     */
    public ProductoPresentacion getPrecioVentaPrincipal() {
        ProductoPresentacion productoPresentacion;
        ArrayList<ProductoPresentacion> listaPrecios = getListaPrecioVenta();
        for (int i = 0; i < listaPrecios.size(); i++) {
            productoPresentacion = listaPrecios.get(i);
            if (productoPresentacion != null && productoPresentacion.isOnline()) {
                return productoPresentacion;
            }
        }
        if (listaPrecios.isEmpty()) {
            return new ProductoPresentacion(this.id, 1, "PIEZA", 1, 1, false, false, 1);
        }
        return listaPrecios.get(0);
    }

    /**
     * Sorts by the utilidad of each product's first sale price, highest first. A null product, an
     * empty list or a null first entry counts as 0. With utilidades 5 and 8, Float.compare(8, 5) >
     * 0, so the product with 8 comes first. Reading the lists can load them from the database.
     */
    public static Comparator<Producto> utilidadComparator = (Producto p1, Producto p2) -> {
        final ArrayList<ProductoPresentacion> preciosVenta1 = p1 != null ? p1.getListaPrecioVenta() : null;
        final ArrayList<ProductoPresentacion> preciosVenta2 = p2 != null ? p2.getListaPrecioVenta() : null;
        float u1 = preciosVenta1 != null && !preciosVenta1.isEmpty() && preciosVenta1.get(0) != null
                ? preciosVenta1.get(0).getUtilidad()
                : 0f;
        float u2 = preciosVenta2 != null && !preciosVenta2.isEmpty() && preciosVenta2.get(0) != null
                ? preciosVenta2.get(0).getUtilidad()
                : 0f;
        return Float.compare(u2, u1);
    };

    /**
     * Highest id first: ids 3 and 9 give Integer.compare(9, 3) > 0, so 9 sorts before 3. Null
     * products throw.
     */
    public static Comparator<Producto> idOrder = (Producto p1, Producto p2) -> {
        final int i1 = p1.getId();
        final int i2 = p2.getId();
        return Integer.compare(i2, i1);
    };

    /**
     * Starts from a field-by-field copy, then gives the clone its own sale price, purchase price
     * and extra code lists with each element cloned. The lot and package lists stay shared with
     * the original. The getters used here can load the price lists from the database first. If
     * cloning is refused, null is returned.
     */
    public Object clone() {
        Producto clone = null;
        try {
            clone = (Producto) super.clone();
            if (this.getListaPrecioVenta() != null) {
                ArrayList<ProductoPresentacion> temp = new ArrayList<>();
                for (ProductoPresentacion presentacion
                        : this.getListaPrecioVenta()) {
                    temp.add((ProductoPresentacion) presentacion.clone());
                }
                clone.listaPrecioVenta = temp;
            }
            if (this.getListaPrecioCompra() != null) {
                ArrayList<PrecioCompra> temp = new ArrayList<>();
                for (PrecioCompra precioCompra : this.getListaPrecioCompra()) {
                    temp.add((PrecioCompra) precioCompra.clone());
                }
                clone.listaPrecioCompra = temp;
            }
            if (this.getListaProductoCodigo() != null) {
                ArrayList<ProductoCodigo> temp = new ArrayList<>();
                for (ProductoCodigo productoCodigo : this.getListaProductoCodigo()) {
                    temp.add((ProductoCodigo) productoCodigo.clone());
                }
                clone.listaProductoCodigo = temp;
            }
        } catch (CloneNotSupportedException ex) {
        }
        return clone;
    }

    public void setLoteCaducidad(boolean loteCaducidad) {
        this.isLoteCaducidad = loteCaducidad;
    }

    // Acciones masivas
    private static String getIdsSeparados(List<Producto> productos) {
        // Skips null products and ids of 0 or less, so ids 3, 0 and 7 give "3, 7". A list with no
        // usable id gives "", which actualizarMasivo and eliminarProductos treat as nothing to do.
        return productos == null || productos.isEmpty() ? "" : productos.stream()
                .filter(producto -> producto != null && producto.getId() > 0)
                .map(producto -> String.valueOf(producto.getId()))
                .collect(Collectors.joining(", "));
    }

    /**
     * valores is a raw SET fragment placed into the SQL as it is, and sent unchanged to
     * ProductClient in remote mode. Locally, fecha_actualizado is added and parametros fill the
     * fragment's '?' in order. The Producto objects in memory are not changed, and no e-commerce
     * sync is queued.
     */
    public void actualizarMasivo(String valores, List<Producto> productos, Object... parametros) {
        // A null or empty list does nothing in either mode.
        if (productos == null || productos.isEmpty()) {
            return;
        }
        if (CatalogoClient.isCajaAdicionalActiva()) {
            // Remote mode filters ids the same way as getIdsSeparados, but sends the list even if
            // nothing remains after filtering.
            List<Integer> ids = productos.stream()
                    .filter(producto -> producto != null && producto.getId() > 0)
                    .map(Producto::getId)
                    .collect(Collectors.toList());
            ProductClient.INSTANCE.bulkUpdateByIds(valores, ids);
            return;
        }
        String ids = getIdsSeparados(productos);
        if (ids.isEmpty()) {
            return;
        }
        String fecha = AppUtils.fechaActual();
        // For valores "visible = 0" and ids 3 and 7 this yields UPDATE producto SET visible = 0,
        // fecha_actualizado = '...' WHERE id IN (3, 7). Any '?' in valores is filled from
        // parametros in order.
        String query = "UPDATE " + TABLE_NAME + " SET " + valores + ", fecha_actualizado = '" + fecha + "' WHERE id IN (" + ids + ")";
        dbManager = DatabaseConnectionManager.getInstance();
        dbManager.executePrepared(query, parametros);
    }

    /**
     * Hiding also clears the online flag. The row stays in the table; eliminarProductos is what
     * deletes it.
     */
    public void ocultar(ArrayList<Producto> productos) {
        String valores = "visible = 0,\n"
                + "is_online = 0";
        actualizarMasivo(valores, productos);
    }

    /**
     * The flag and group are written exactly as given, without the rule setIdVariante applies to
     * values of 1 or less.
     */
    public void setVarianteMasivo(ArrayList<Producto> productos, boolean variante, int idVariante) {
        String valores = "is_variante = " + (variante ? 1 : 0) + ",\n"
                + "id_variante = " + idVariante;
        actualizarMasivo(valores, productos);
    }

    /**
     * A null brand does nothing. Only the id is written, and objects in memory keep their old
     * brand.
     */
    public void setMarcaMasivo(Marca marca, ArrayList<Producto> productos) {
        if (marca == null) {
            return;
        }
        String valores = "id_marca = " + marca.getId();
        actualizarMasivo(valores, productos);
    }

    /**
     * Unlike setMarcaMasivo there is no null check here, so a null classification throws.
     */
    public void setClasificacionMasivo(Classification clasificacion, ArrayList<Producto> productos) {
        String valores = "id_clasificacion = " + clasificacion.getId();
        actualizarMasivo(valores, productos);
    }

    /**
     * Turning granel on also clears is_metro and is_envase in the same statement. Turning it off
     * clears granel only.
     */
    public void setGranelMasivo(boolean granel, ArrayList<Producto> productos) {
        String valores = "granel = " + (granel ? 1 : 0);
        if (granel) {
            valores += ",\nis_metro = 0,\nis_envase = 0";
        }
        actualizarMasivo(valores, productos);
    }

    public void setMetroMasivo(boolean metro, ArrayList<Producto> productos) {
        String valores = "is_metro = " + (metro ? 1 : 0);
        if (metro) {
            // metro excluye granel y envase
            valores += ",\ngranel = 0,\nis_envase = 0";
        }
        actualizarMasivo(valores, productos);
    }

    public ArrayList<LoteCaducidad> getListaLoteCaducidads() {
        // Same as the other list getters: a fresh empty list is returned, not stored, when nothing
        // is loaded.
        return listaLoteCaducidads != null ? listaLoteCaducidads : new ArrayList<>();
    }

    /**
     * Reads the field without loading and keeps lots whose final stock is above 0, in list order.
     * Finals 0, 4 and 2 give the lots with 4 and 2.
     */
    public ArrayList<LoteCaducidad> getLotesConExistencia() {
        ArrayList<LoteCaducidad> loteCaducidads = new ArrayList<>();
        if (listaLoteCaducidads != null) {
            listaLoteCaducidads.stream().filter(p -> {
                return p.getExistenciaFinal() > 0;
            }).forEachOrdered(p -> {
                loteCaducidads.add(p);
            });
        }
        return loteCaducidads;
    }

    /**
     * Returns the first lot whose name matches ignoring case, or null when the list is unloaded or
     * has no match.
     */
    public LoteCaducidad buscarLote(String lote) {
        if (listaLoteCaducidads == null) {
            return null;
        }
        for (int i = 0; i < listaLoteCaducidads.size(); i++) {
            if (listaLoteCaducidads.get(i).getLote().equalsIgnoreCase(lote)) {
                return listaLoteCaducidads.get(i);
            }
        }
        return null;
    }

    public boolean tieneLote(String lote) {
        if (listaLoteCaducidads == null) {
            return false;
        }
        return listaLoteCaducidads.stream().anyMatch(p -> p.getLote().equalsIgnoreCase(lote));
    }

    /**
     * Creates the list on first use. The lot is added in memory only.
     */
    public void agregarLote(LoteCaducidad loteCaducidad) {
        if (listaLoteCaducidads == null) {
            listaLoteCaducidads = new ArrayList<>();
        }
        listaLoteCaducidads.add(loteCaducidad);
    }

    public void quitarLote(LoteCaducidad loteCaducidad) {
        if (listaLoteCaducidads != null) {
            listaLoteCaducidads.remove(loteCaducidad);
        }
    }

    public boolean isHasCodigo() {
        return hasCodigo;
    }

    public void setHasCodigo(boolean hasCodigo) {
        this.hasCodigo = hasCodigo;
    }

    /**
     * Writes only has_codigo, without fecha_actualizado, and does not delete extra codes when set
     * to false; update() is the path that removes them.
     */
    public void guardarHasCodigo(boolean hasCodigo) {
        this.hasCodigo = hasCodigo;
        if (CatalogoClient.isCajaAdicionalActiva()) {
            actualizarMasivo("has_codigo = " + (this.hasCodigo ? 1 : 0), List.of(this));
            return;
        }
        this.dbManager = DatabaseConnectionManager.getInstance();
        String query = "UPDATE " + TABLE_NAME + " SET has_codigo = " + (hasCodigo ? 1 : 0) + " WHERE id = " + this.id;
        dbManager.executeStatement(query);
    }

    public void setCodigos(ArrayList<ProductoCodigo> codigos) {
        this.listaProductoCodigo = codigos;
    }

    /**
     * Works on the loaded list in memory only. It removes every presentation whose tipo has no
     * space, such as "PIEZA", and keeps multi-word types such as "MEDIO MAYOREO".
     */
    public void quitarPreciosSimples() {
        if (listaPrecioVenta != null) {
            listaPrecioVenta.removeIf(pp -> {
                String[] cantidad = pp.getTipo().split(" ");
                return cantidad.length == 1;
            });
        }
    }

    /**
     * Removes any tipo that contains "MEDIO MAYOREO" anywhere in the text.
     */
    public void quitarPreciosMedioMayoreo() {
        if (listaPrecioVenta != null) {
            listaPrecioVenta.removeIf(pp -> {
                return pp.getTipo().contains("MEDIO MAYOREO");
            });
        }
    }

    /**
     * Removes types that contain "MAYOREO" and split into exactly two words on a single space;
     * "MEDIO MAYOREO" also meets that test.
     */
    public void quitarPreciosMayoreo() {
        if (listaPrecioVenta != null) {
            listaPrecioVenta.removeIf(pp -> {
                String[] cantidad = pp.getTipo().split(" ");
                return pp.getTipo().contains("MAYOREO") && cantidad.length == 2;
            });
        }
    }

    /**
     * Removes any tipo containing "DISTRIBUIDOR", with no word-count rule.
     */
    public void quitarPreciosDistribuidor() {
        if (listaPrecioVenta != null) {
            listaPrecioVenta.removeIf(pp -> {
                return pp.getTipo().contains("DISTRIBUIDOR");
            });
        }
    }

    public String getCaracteristicas() {
        return caracteristicas;
    }

    public float getPeso() {
        return peso;
    }

    public String getClaveSat() {
        return claveSat;
    }

    /** Alias para {@link #getClaveSat()}. */
    public String getClaveSatAlias() {
        return claveSat;
    }

    public float getPuntos() {
        return puntos;
    }

    public String getUbicacion() {
        return ubicacion;
    }

    public void setPeso(float peso) {
        this.peso = peso;
    }

    public void setClaveSat(String claveSat) {
        this.claveSat = claveSat;
    }

    public void setUbicacion(String ubicacion) {
        this.ubicacion = ubicacion;
    }

    public void setPuntos(float puntos) {
        this.puntos = puntos;
    }

    public void setCaracteristicas(String caracteristicas) {
        this.caracteristicas = caracteristicas;
    }

    /**
     * Indica si el producto es facturable.
     */
    public boolean isFacturable() {
        return isFacturable;
    }

    public void setFacturable(boolean facturable) {
        this.isFacturable = facturable;
    }

    /** Objeto de impuesto del producto. Por defecto "02". */
    public String getObjetoImpuesto() {
        // Null or empty values both come back as "02".
        return (objetoImpuesto != null && !objetoImpuesto.isEmpty()) ? objetoImpuesto : "02";
    }

    public void setObjetoImpuesto(String objetoImpuesto) {
        // Null becomes "02", while "" is stored as given and reported as "02" by the getter.
        this.objetoImpuesto = objetoImpuesto != null ? objetoImpuesto : "02";
    }

    public boolean isEnvase() {
        return isEnvase;
    }

    public void setEnvase(boolean envase) {
        this.isEnvase = envase;
    }

    /**
     * Clears the variant group in memory and in the row. Remote mode sends 1/0 literals. The local
     * statement inlines the boolean as text and leaves fecha_actualizado unchanged.
     */
    public void resetVariante(boolean update) {
        this.isVariante = false;
        this.idVariante = 1;
        if (CatalogoClient.isCajaAdicionalActiva()) {
            actualizarMasivo("id_variante = " + this.idVariante + ", is_variante = " + (this.isVariante ? 1 : 0), List.of(this));
            return;
        }
        this.dbManager = DatabaseConnectionManager.getInstance();
        String query = "UPDATE " + TABLE_NAME + " \n SET \n"
                + "id_variante = " + this.idVariante + ",\n"
                + "is_variante = " + this.isVariante + "\n"
                + "WHERE id = " + this.id;
        dbManager.executeStatement(query);
    }

    public boolean isNotificar() {
        return notificar;
    }

    public void activarVisible(boolean visible) {
        this.isVisible = true;
    }

    /**
     * Actualiza el valor del campo visible de manera masiva para la lista de productos
     * especificada.
     *
     * @param valor     el nuevo valor del campo visible (true o false)
     * @param productos la lista de productos a actualizar
     */
    public void setVisibleMasivo(boolean valor, ArrayList<Producto> productos) {
        // Objects in memory keep their old isVisible value.
        actualizarMasivo("visible = " + (valor ? 1 : 0), productos);
    }

    public void setDescuentoMasivo(boolean valor, ArrayList<Producto> productos) {
        actualizarMasivo("is_descuento = " + (valor ? 1 : 0), productos);
    }

    /**
     * Applies to every product row, hidden ones included.
     */
    public void setDescuentoGlobal(boolean valor) {
        setCampoBooleano("is_descuento", valor);
    }

    /** Marca todos los productos del catálogo como granel. */
    public void setGranelGlobal(boolean valor) {
        // Locally, turning it on also clears is_metro and is_envase on every row, like
        // setGranelMasivo. Turning it off goes through setCampoBooleano and clears granel only.
        // Remote mode sends the key "granel" with the value.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            ProductClient.INSTANCE.bulkUpdateAll("granel", valor);
            return;
        }
        if (valor) {
            dbManager = DatabaseConnectionManager.getInstance();
            dbManager.executeStatement(
                    "UPDATE " + TABLE_NAME + " SET granel = 1, is_metro = 0, is_envase = 0, fecha_actualizado = '"
                    + AppUtils.fechaActual() + "'"
            );
            return;
        }
        setCampoBooleano("granel", false);
    }

    /** Marca todos los productos del catálogo como vendidos por metros. */
    public void setMetroGlobal(boolean valor) {
        // Same shape as setGranelGlobal, with is_metro on clearing granel and is_envase. Remote
        // mode sends the key "metro", not the column name.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            ProductClient.INSTANCE.bulkUpdateAll("metro", valor);
            return;
        }
        if (valor) {
            dbManager = DatabaseConnectionManager.getInstance();
            dbManager.executeStatement(
                    "UPDATE " + TABLE_NAME + " SET is_metro = 1, granel = 0, is_envase = 0, fecha_actualizado = '"
                    + AppUtils.fechaActual() + "'"
            );
            return;
        }
        setCampoBooleano("is_metro", false);
    }

    public void setNotificarGlobal(boolean valor) {
        setCampoBooleano("notificar", valor);
    }

    /**
     * campo goes into the SQL as a column name, so it must be an existing column. Every row gets
     * the 1/0 value and the current timestamp. Remote mode passes the name to bulkUpdateAll
     * unchanged.
     */
    public void setCampoBooleano(String campo, boolean valor) {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            ProductClient.INSTANCE.bulkUpdateAll(campo, valor);
            return;
        }
        dbManager = DatabaseConnectionManager.getInstance();
        dbManager.executeStatement("UPDATE " + TABLE_NAME + " SET " + campo + " = " + (valor ? 1 : 0) + ", fecha_actualizado = '" + AppUtils.fechaActual() + "'");
    }

    public void setNotificar(boolean notificar) {
        this.notificar = notificar;
    }

    public void setAccesoDirectoMasivo(boolean valor, ArrayList<Producto> productos) {
        actualizarMasivo("acceso_directo = " + (valor ? 1 : 0), productos);
    }

    public void setNotificarMasivo(boolean notificar, ArrayList<Producto> productos) {
        actualizarMasivo("notificar = " + (notificar ? 1 : 0), productos);
    }

    /**
     * Resultado de eliminar productos en la papelera: cuántos se borraron y
     * cuántos se protegieron por tener movimientos asociados.
     */
    public record ResultadoEliminarPapelera(
        int eliminados,
        int protegidos,
        ArrayList<Producto> listaEliminados,
        ArrayList<Producto> listaProtegidos
    ) {}

    /**
     * Devuelve los IDs de producto que tienen al menos un movimiento asociado
     * (venta, compra, devolución, etc.). Estos productos no se eliminan en forma
     * definitiva.
     */
    private java.util.Set<Integer> idsConMovimientos(List<Integer> ids) {
        // Null or empty input returns an empty set without queries.
        java.util.Set<Integer> result = new java.util.HashSet<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        String idsJoin = ids.stream().map(String::valueOf).collect(Collectors.joining(","));
        // Thirteen tables are checked, each expected to have an id_producto column.
        String[] tablas = {
            "detalle_venta",
            "detalle_venta_paquete",
            "detalle_venta_online",
            "detalle_venta_envase",
            "cambios_fisicos",
            "devolucion",
            "detalle_compra",
            "detalle_compra_paquete",
            "compra_nota_credito",
            "detalle_traspaso",
            "detalle_cotizacion",
            "detalle_ticket",
            "detalle_pedido"
        };
        dbManager = DatabaseConnectionManager.getInstance();
        java.util.Set<String> tablasExistentes = new java.util.HashSet<>();

        try {
            // The table list comes from information_schema when IS_MULTICAJA is set and from
            // sqlite_master otherwise. Names are lower-cased for the comparison below.
            boolean esMulticaja = AppSetting.IS_MULTICAJA.getBoolean();
            String sqlTablas = esMulticaja
                ? "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE()"
                : "SELECT name FROM sqlite_master WHERE type='table'";

            ArrayList<String[]> rowsTab = dbManager.queryRows(sqlTablas);
            for (String[] row : rowsTab) {
                if (row != null && row.length > 0 && row[0] != null) {
                    tablasExistentes.add(row[0].toLowerCase());
                }
            }
        } catch (Exception e) {
            // Ignora y tratará de consultar todas
        }

        // A table is skipped only when the listing produced at least one name and this table is
        // not among them. If the listing failed or was empty, every table is queried and errors
        // are swallowed per table.
        for (String tabla : tablas) {
            if (!tablasExistentes.isEmpty() && !tablasExistentes.contains(tabla.toLowerCase())) {
                continue; // Si ya consultamos tablas y no existe, saltar
            }
            String sqlDist = "SELECT DISTINCT id_producto FROM " + tabla + " WHERE id_producto IN (" + idsJoin + ")";
            try {
                ArrayList<String[]> rows = dbManager.queryRows(sqlDist);
                for (String[] row : rows) {
                    if (row != null && row.length > 0 && row[0] != null) {
                        try {
                            // Ids that do not parse are dropped. Product 5 found in detalle_compra
                            // and product 8 found nowhere give {5}.
                            result.add(Integer.parseInt(row[0].trim()));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            } catch (Exception ignored) {
                // Tabla no existe o no tiene columna id_producto: se ignora
            }
        }
        return result;
    }

    /**
     * Elimina definitivamente de la BD solo los productos que NO tengan ningún
     * movimiento. Los que tengan movimientos se excluyen (no se eliminan).
     * Devuelve el conteo de eliminados y de protegidos y las listas correspondientes.
     */
    public ResultadoEliminarPapelera eliminarProductos(ArrayList<Producto> productos) {
        // Null or empty input gives a zero result with two empty lists.
        if (productos == null || productos.isEmpty()) {
            return new ResultadoEliminarPapelera(0, 0, new ArrayList<>(), new ArrayList<>());
        }
        if (CatalogoClient.isCajaAdicionalActiva()) {
            // Remote mode hands the whole list to ProductClient, which builds the result itself.
            return ProductClient.INSTANCE.purgeProducts(productos);
        }
        List<Integer> idsAEliminar = productos.stream().map(Producto::getId).collect(Collectors.toList());
        java.util.Set<Integer> conMovimientos = idsConMovimientos(idsAEliminar);

        ArrayList<Producto> listaEliminados = new ArrayList<>();
        ArrayList<Producto> listaProtegidos = new ArrayList<>();
        // Each product lands in exactly one list, in input order. For [5, 8] with movements for 5,
        // protegidos is [5] and eliminados is [8].
        for (Producto p : productos) {
            if (conMovimientos.contains(p.getId())) {
                listaProtegidos.add(p);
            } else {
                listaEliminados.add(p);
            }
        }

        if (!listaEliminados.isEmpty()) {
            if (CatalogoClient.isCajaAdicionalActiva()) {
                ProductClient.INSTANCE.purgeProducts(listaEliminados);
            } else {
                String ids = getIdsSeparados(listaEliminados);
                if (!ids.isEmpty()) {
                    dbManager = DatabaseConnectionManager.getInstance();
                    // Child rows are deleted before the product rows. producto_paquete rows go
                    // whether the product is the package or a content, and detalle_variante rows
                    // go by id_producto.
                    dbManager.executeStatement("DELETE FROM precio_venta WHERE id_producto IN (" + ids + ")");
                    dbManager.executeStatement("DELETE FROM precio_compra WHERE id_producto IN (" + ids + ")");
                    dbManager.executeStatement("DELETE FROM lote_caducidad WHERE id_producto IN (" + ids + ")");
                    dbManager.executeStatement("DELETE FROM producto_codigos WHERE id_producto IN (" + ids + ")");
                    dbManager.executeStatement("DELETE FROM producto_paquete WHERE id_producto_paquete IN (" + ids + ") OR id_producto IN (" + ids + ")");
                    dbManager.executeStatement("DELETE FROM detalle_variante WHERE id_producto IN (" + ids + ")");
                    dbManager.executeStatement("DELETE FROM " + TABLE_NAME + " WHERE id IN (" + ids + ")");
                }
            }
        }

        return new ResultadoEliminarPapelera(
                listaEliminados.size(),
                listaProtegidos.size(),
                listaEliminados,
                listaProtegidos
        );
    }

    /**
     * Accepts any object through String.valueOf. Null, "0" and the number 0 become "", and other
     * values are trimmed, so " 123 " gives "123".
     */
    private static String limpiarId(Object valor) {
        if (valor == null) {
            return "";
        }
        String limpio = String.valueOf(valor).trim();
        return "0".equals(limpio) ? "" : limpio;
    }

    /**
     * Al deserializar, los campos {@code transient} marca/clasificación quedan vacíos;
     * se vuelven a cargar a partir de {@code id_marca} e {@code id_clasificacion}.
     */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        // Default fields are read first so id_marca and id_clasificacion are available before the
        // caches are consulted. The fallback order matches getMarca and getClasificacion.
        in.defaultReadObject();
        if (this.id_clasificacion > 0) {
            this.clasificacion = ClassificationCache.getById(this.id_clasificacion);
        }
        if (this.clasificacion == null) {
            this.clasificacion = ClassificationCache.getById(1);
        }
        if (this.clasificacion == null) {
            this.clasificacion = new Classification(1, AppStrings.NO_CLASSIFICATION_LABEL);
        }
        if (this.id_marca > 0) {
            this.marca = BrandCache.getById(this.id_marca);
        }
        if (this.marca == null) {
            this.marca = BrandCache.getById(1);
        }
        if (this.marca == null) {
            this.marca = new Marca(1, AppStrings.NO_BRAND_LABEL);
        }
    }

    // ---- Other names the callers use for the members above; each hands on to the member named. ----
    public String getBarcode() { return getCodigoBarras(); }
    public String getCodigo() { return getCodigoBarras(); }
    public void setBarcode(String codigo) { setCodigoBarras(codigo); }
    public void setCodigo(String codigo) { setCodigoBarras(codigo); }
    public String getAlternateKey() { return getClave(); }
    public String getClaveAlterna() { return getClave(); }
    public String getCodigoAlterno() { return getClave(); }
    public String getCodigoInterno() { return getClave(); }
    public void setAlternateKey(String clave) { setClave(clave); }
    public void setClaveAlterna(String clave) { setClave(clave); }
    public Marca getBrand() { return getMarca(); }
    public void setBrand(Marca marca) { setMarca(marca); }
    public Classification getClassification() { return getClasificacion(); }
    public void setClassification(Classification clasificacion) { setClasificacion(clasificacion); }
    public int getIdCategoria() { return getIdClasificacion(); }
    public String getDescription() { return getDescripcion(); }
    public String getNombre() { return getDescripcion(); }
    public String getName() { return getDescripcion(); }
    public void setDescription(String descripcion) { setDescripcion(descripcion); }
    /**
     * Returns getPrecioCompra, so a cost of 0 comes back as 0.01 here too.
     */
    public float getCost() { return getPrecioCompra(); }
    public float getCosto() { return getPrecioCompra(); }
    public float getPrecioCosto() { return getPrecioCompra(); }
    /**
     * setCost, setCosto and setCostoBase change memory only, while setPrecioCosto and
     * setLastPurchaseCost call guardarPrecioCompra and write the row at once.
     */
    public void setCost(float costo) { setPrecioCompra(costo); }
    public void setCosto(float costo) { setPrecioCompra(costo); }
    public void setPrecioCosto(float costo) { guardarPrecioCompra(costo); }
    public void setCostoBase(float costo) { setPrecioCompra(costo); }
    public void setLastPurchaseCost(float costo) { guardarPrecioCompra(costo); }
    public String getImageUrl() { return getRutaImg(); }
    public ArrayList<ProductoCodigo> getCodes() { return getListaProductoCodigo(); }
    public ArrayList<ProductoCodigo> getCodigos() { return getListaProductoCodigo(); }
    public ArrayList<ProductoCodigo> getCodigosAdicionales() { return getListaProductoCodigo(); }
    public ArrayList<ProductoCodigo> getAliases() { return getListaProductoCodigo(); }
    public void setCodes(ArrayList<ProductoCodigo> codigos) { setCodigos(codigos); }
    public boolean hasCodigos() { return isHasCodigo(); }
    public void setHasExtraCodes(boolean hasCodigo) { setHasCodigo(hasCodigo); }
    /** Extra codes were added: the product must keep has_codigo, or update() deletes its codes. */
    public void setCodesModified(boolean modificados) { if (modificados) setHasCodigo(true); }
    // Sale prices (ProductoPresentacion)
    public ArrayList<ProductoPresentacion> getPresentations() { return getListaPrecioVenta(); }
    public ArrayList<ProductoPresentacion> getListasPrecios() { return getListaPrecioVenta(); }
    public ArrayList<ProductoPresentacion> getPreciosVenta() { return getListaPrecioVenta(); }
    public void setPresentations(ArrayList<ProductoPresentacion> lista) { setListaPrecioVenta(lista); }
    public void setListasPrecios(ArrayList<ProductoPresentacion> lista) { setListaPrecioVenta(lista); }
    public ProductoPresentacion findPresentacion(String tipo, float precio) { return buscarPrecioVentaExacto(tipo, precio); }
    public ProductoPresentacion getPresentacionPorNivel(int nivel) { return buscarPrecioVentaPorOrden(nivel); }
    public ProductoPresentacion getPresentacionOnline() { return getPrecioVentaPrincipal(); }
    /**
     * Searches the sale price list, loading it if needed. Returns null when no entry has that id.
     */
    public ProductoPresentacion getPresentacionPorId(int idPresentacion) {
        return getListaPrecioVenta().stream().filter(p -> p != null && p.getId() == idPresentacion).findFirst().orElse(null);
    }
    /**
     * For an empty list this reads the price of the default PIEZA presentation built by
     * getPrecioVentaPrincipal.
     */
    public float getPrecioVenta() { return getPrecioVentaPrincipal().getPrecioVenta(); }
    /**
     * Loads the list before tienePrecioVenta, which would otherwise throw on an unloaded list.
     */
    public boolean existePrecioVenta(String tipo) { getListaPrecioVenta(); return tienePrecioVenta(tipo); }
    public void removeRetailPrice() { quitarPreciosSimples(); }
    public void removeMediumWholesalePrice() { quitarPreciosMedioMayoreo(); }
    public void removeWholesalePrice() { quitarPreciosMayoreo(); }
    public void removeDistributorPrice() { quitarPreciosDistribuidor(); }
    // Purchase prices (PrecioCompra): the purchase screens call them "presentaciones"
    public ArrayList<PrecioCompra> getPresentaciones() { return getListaPrecioCompra(); }
    public ArrayList<PrecioCompra> getPreciosCompra() { return getListaPrecioCompra(); }
    public ArrayList<PrecioCompra> getPurchasePrices() { return getListaPrecioCompra(); }
    public void setPresentaciones(ArrayList<PrecioCompra> lista) { setListaPrecioCompra(lista); }
    public void setPurchasePrices(ArrayList<PrecioCompra> lista) { setListaPrecioCompra(lista); }
    public PrecioCompra getPresentacion(String tipo) { return buscarPrecioCompra(tipo); }
    public PrecioCompra findPresentacion(String tipo) { return buscarPrecioCompra(tipo); }
    public PrecioCompra getPrecioCompra(String tipo) { return buscarPrecioCompra(tipo); }
    /**
     * Loads or creates the purchase list first, because agregarPrecioCompra adds to the field
     * directly.
     */
    public void addPresentacion(PrecioCompra precioCompra) { getListaPrecioCompra(); agregarPrecioCompra(precioCompra); }
    // Flags
    public boolean isSoldByWeight() { return isGranel(); }
    public void setSoldByWeight(boolean granel) { setGranel(granel); }
    /**
     * Reports the per-metre flag, not granel.
     */
    public boolean isFraccionable() { return isMetro(); }
    /**
     * isIlimitado and isSinInventario both report isServicio.
     */
    public boolean isIlimitado() { return isServicio(); }
    public boolean isSinInventario() { return isServicio(); }
    public boolean isKit() { return isPaquete(); }
    public boolean isRetornable() { return isEnvase(); }
    public boolean isVentaOnline() { return isOnline(); }
    public boolean isAccesoRapido() { return isAccesoDirecto(); }
    public void setAccesoRapido(boolean accesoRapido) { setAccesoDirecto(accesoRapido); }
    public void setAccesoRapidoMasivo(boolean valor, ArrayList<Producto> productos) { setAccesoDirectoMasivo(valor, productos); }
    public boolean requiereReceta() { return isReceta(); }
    public boolean hasDescuento() { return isDescuento(); }
    public boolean tieneDescuentos() { return isDescuento(); }
    public boolean permiteDescuento() { return isDescuento(); }
    public boolean hasLote() { return isLoteCaducidad(); }
    public boolean tieneLoteCaducidad() { return isLoteCaducidad(); }
    public boolean usaLoteCaducidad() { return isLoteCaducidad(); }
    public boolean hasVariante() { return isVariante(); }
    public boolean hasVariantes() { return isVariante(); }
    public boolean tieneVariantes() { return isVariante(); }
    public int getGrupoVariante() { return getIdVariante(); }
    public boolean notificarMinimo() { return isNotificar(); }
    public boolean isActivo() { return isVisible(); }
    public boolean isInactivo() { return !isVisible(); }
    /**
     * Both setters persist at once through guardarVisible, while isActivo and isInactivo read
     * memory only.
     */
    public void setActivo(boolean activo) { guardarVisible(activo); }
    public void setHabilitado(boolean habilitado) { guardarVisible(habilitado); }
    // Stock, lots and package contents
    public float getMinimo() { return getExistenciaMinima(); }
    public void setMinimo(float minimo) { setExistenciaMinima(minimo); }
    public float getMaximo() { return getExistenciaMaxima(); }
    public void setMaximo(float maximo) { setExistenciaMaxima(maximo); }
    public ArrayList<LoteCaducidad> getLotes() { return getListaLoteCaducidads(); }
    public ArrayList<ProductoPaquete> getComponentes() { return getListaProductoPaquete(); }
    public ArrayList<ProductoPaquete> getProductosPaquete() { return getListaProductoPaquete(); }
    // Online store
    public String getOnlineId() { return getIdOnlineExterno(); }
    public void setIdOnline(String idOnline) { setIdOnlineExterno(idOnline); }
    public String getOnlinePlataforma() { return getPlataforma(); }
    public String getOnlineUrl() { return getUrlOnline(); }
    public String getUrlPublica() { return getUrlOnline(); }
    public void setOnlineUrl(String url) { setUrlOnline(url); }
    // Dates, counters and ids
    public String getFechaAlta() { return getFechaCreado(); }
    public void setFechaActualizacion(String fecha) { setFechaActualizado(fecha); }
    public void setFechaModificacion(String fecha) { setFechaActualizado(fecha); }
    public void setFechaUltimaVenta(String fecha) { setFechaVenta(fecha); }
    public int getVendidos() { return getNumVentas(); }
    public int getComprados() { return getNumCompras(); }
    /**
     * The text is parsed with AppUtils.toInt before being stored. Memory only.
     */
    public void setVendidos(String vendidos) { setNumVentas(AppUtils.toInt(vendidos)); }
    public void setComprados(String comprados) { setNumCompras(AppUtils.toInt(comprados)); }
    public void setIdProducto(int idProducto) { setId(idProducto); }
    /** Local version of the row in memory: the sale screen raises it on each stock change it applies. */
    private transient int version;
    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
    /** Set when a table model keeps this product as its cached copy. */
    private transient boolean cached;
    public void setCached(boolean cached) { this.cached = cached; }
    // Persistence and finders (save/guardar/insertar/actualizar/mark* are in EntidadBase)
    public void actualizarDescripcion(String descripcion) { guardarDescripcion(descripcion); }
    public void actualizarExistencia(float existencia) { guardarExistencia(existencia); }
    public void actualizarPrecioCompra(float precioCompra) { guardarPrecioCompra(precioCompra); }
    public void actualizarVisible(boolean visible) { guardarVisible(visible); }
    public void actualizarHasCodigo(boolean hasCodigo) { guardarHasCodigo(hasCodigo); }
    public void actualizarClaveAlterna(String clave) { guardarClave(clave); }
    /**
     * The empty tipo means no counter changes; stock is added in SQL and read back.
     */
    public void sumarExistencia(float cantidad) { ajustarExistencia(cantidad, ""); }
    public void actualizarGranelTodos(boolean valor) { setGranelGlobal(valor); }
    public void actualizarMetroTodos(boolean valor) { setMetroGlobal(valor); }
    public void actualizarCampoTodos(String campo, boolean valor) { setCampoBooleano(campo, valor); }
    /**
     * Copied into an ArrayList because actualizarLote takes that type.
     */
    public void actualizarListaBasica(List<Producto> productos) { actualizarLote(new ArrayList<>(productos)); }
    public ResultadoEliminarPapelera eliminarDefinitivo(List<Producto> productos) { return eliminarProductos(new ArrayList<>(productos)); }
    public void eliminarLote(LoteCaducidad lote) { quitarLote(lote); }
    public void copyFrom(Producto producto) { copiarDe(producto); }
    public void inicializarValores() { cargar(); }
    public Producto findByCodigoBarras(String codigo) { return buscarPorCodigo(codigo); }
    public Producto findEliminado(String codigo) { return buscarPorAlgunCodigo(codigo); }
    /** Visible product with the code, else a hidden one. */
    public Producto findIncludingInactive(String codigo) {
        // Visible products win. The hidden search runs only when buscarPorCodigo finds nothing,
        // and each path picks its own remote or local lookup.
        Producto producto = buscarPorCodigo(codigo);
        return producto != null ? producto : buscarPorAlgunCodigo(codigo);
    }
    public ArrayList<Producto> findModifiedSince(Date fecha) { return buscarModificadosEn(fecha); }
    public ArrayList<Producto> listarTodos() { return getTodosProductos(); }
    public ArrayList<String[]> buscarPorCampo(String columna, String valor) { return findByColumn(columna, valor); }
}
