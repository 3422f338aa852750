/*
 * Builds per-supplier purchase suggestions and keeps them in an in-memory cache keyed by supplier
 * id. buildSuggestions indexes the given products by the supplier's purchase prices and runs SQL
 * for sales, returns and the latest purchases in a lookback window. When price comparison is
 * enabled, it also loads every active supplier's net price for the sampled products. For each
 * product it works out daily consumption, days of coverage, a quantity rounded up to whole
 * presentations, and a state with a reason. shouldReorder reads the cache, building a missing
 * entry with a default configuration, so it only sees what the last build for that key stored.
 */
package modelo.compra.reposicion;

import api.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import conexion.DatabaseConnectionManager;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;

/**
 * Caché de sugerencias de compra por proveedor.
 *
 * Qué hace:
 * 1. Calcula sugerencias por proveedor usando ventas, devoluciones y última compra.
 * 2. Conserva las sugerencias calculadas para decidir la inclusión de productos en borradores.
 * 3. Expone nombre del proveedor con precio más bajo y delta para compararlo en la vista.
 */
public class SuggestionCache {

    /**
     * Lazily created single instance, guarded by the synchronized getInstance.
     */
    private static SuggestionCache instance;
    private final DatabaseConnectionManager dbManager;
    private final SimpleDateFormat dateFormat;
    /**
     * Outer key is the supplier id given to buildSuggestions; inner map goes from product id to
     * suggestion. The inner map is the same object that buildSuggestions returns. Entries stay
     * until a new build for the same key replaces them.
     */
    private final Map<Integer, Map<Integer, SugerenciaCompra>> cacheSugerenciasPorProveedor;

    /**
     * Constructor privado (Singleton).
     */
    private SuggestionCache() {
        this.dbManager = DatabaseConnectionManager.getInstance();
        // Used both to format the window start date for SQL and to parse the date part of purchase
        // dates.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.cacheSugerenciasPorProveedor = new ConcurrentHashMap<>();
    }

    /**
     * Obtiene instancia única.
     */
    public static synchronized SuggestionCache getInstance() {
        if (instance == null) {
            instance = new SuggestionCache();
        }
        return instance;
    }

    /**
     * Construye sugerencias para un proveedor.
     *
     * Qué hace:
     * 1. Carga ventas del periodo de la ventana de análisis.
     * 2. Carga devoluciones restadas a demanda real.
     * 3. Carga última compra por producto, excluyendo canceladas.
     * 4. Lee costo y precios por proveedor desde productos ya cargados en memoria.
     * 5. Calcula SugerenciaCompra con columnas labels de precio para la UI.
     *
     * @param idProveedor Clave con la que se guardan las sugerencias en caché
     * @param config Configuración por proveedor
     * @param productos Productos ya resueltos en memoria
     * @return Map: idProducto -> SugerenciaCompra
     */
    public final Map<Integer, SugerenciaCompra> buildSuggestions(int idProveedor, ConfiguracionProveedor config, List<Producto> productos) {
        Map<Integer, SugerenciaCompra> resultado = new HashMap<>();

        // A config supplier id of zero or less means no supplier filter for prices, last purchases
        // and the current-supplier price comparison.
        int proveedorConfig = config.getIdProveedor();
        // Both values are clamped to at least 1 so the per-day division and the cycle multiplier
        // never use zero or negative days.
        int ventanaDias = Math.max(1, config.getDiasVentana());
        int topRequest = Math.max(1, config.getDiasCiclo());

        // The window starts at midnight ventanaDias days ago; with 30 days, sales from the start
        // of the day 30 days back are counted.
        Date fechaInicio = AppUtils.addDays(new Date(), -ventanaDias);
        String fechaInicioStr = dateFormat.format(fechaInicio);

        // Cargar índice de productos y costos de compra por id.
        Map<Integer, Producto> productoPorId = new HashMap<>();
        Map<Integer, PrecioCompra> precioCompraPorId = new HashMap<>();
        if (productos != null) {
            for (Producto producto : productos) {
                if (producto == null || producto.isInactivo()) {
                    continue;
                }
                for (PrecioCompra precio : producto.getPreciosCompra()) {
                    // A product enters the index only if at least one of its purchase prices
                    // matches the configured supplier, or has any price when no supplier is set.
                    // Products with no purchase prices never get a suggestion.
                    if (proveedorConfig > 0 && precio.getIdProveedor() != proveedorConfig) {
                        continue;
                    }
                    productoPorId.put(producto.getId(), producto);
                    // Only the first matching price per product is kept, so list order decides
                    // which presentation and cost are used.
                    if (!precioCompraPorId.containsKey(producto.getId())) {
                        precioCompraPorId.put(producto.getId(), precio);
                    }
                }
            }
        }

        // An empty result is still cached, so shouldReorder does not rebuild for this key on every
        // call.
        if (productoPorId.isEmpty()) {
            cacheSugerenciasPorProveedor.put(idProveedor, resultado);
            return resultado;
        }

        // Cargar ventas de los últimos ventanaDias
        String sqlVentas = "SELECT dv.id_producto, SUM(dv.cantidad * dv.cantidad_presentacion) AS total_vendido\n"
            + "FROM detalle_venta AS dv\n"
            + "INNER JOIN venta AS v ON v.id = dv.id_venta\n"
            + "WHERE v.estado != 'CANCELADO' AND dv.cantidad > 0\n"
            + "  AND v.fecha >= '" + fechaInicioStr + " 00:00:00'\n"
            + "GROUP BY dv.id_producto";

        Map<Integer, Float> ventasPorProducto = new HashMap<>();
        // Sales are summed in pieces (units times presentation size), skipping cancelled sales and
        // non-positive line quantities.
        ArrayList<String[]> ventasRows = dbManager.queryRows(sqlVentas);
        for (String[] fila : ventasRows) {
            // Rows with fewer than two columns or a null id or total are skipped.
            if (fila.length >= 2 && fila[0] != null && fila[1] != null) {
                int idProducto = AppUtils.parseIntSafe(fila[0]);
                float totalVendido = AppUtils.parseFloatSafe(fila[1]);
                ventasPorProducto.put(idProducto, totalVendido);
            }
        }

        // Cargar devoluciones
        String sqlDevol = "SELECT d.id_producto, SUM(d.cantidad_devuelta * d.cantidad_presentacion) AS total_devuelto\n"
            + "FROM devolucion AS d\n"
            + "WHERE d.fecha >= '" + fechaInicioStr + " 00:00:00'\n"
            + "GROUP BY d.id_producto";

        Map<Integer, Float> devolucionesPorProducto = new HashMap<>();
        // Returns are counted in pieces from the same start date, with no status filter, and are
        // later subtracted from sales.
        ArrayList<String[]> devolRows = dbManager.queryRows(sqlDevol);
        for (String[] fila : devolRows) {
            if (fila.length >= 2 && fila[0] != null && fila[1] != null) {
                int idProducto = AppUtils.parseIntSafe(fila[0]);
                float totalDevuelto = AppUtils.parseFloatSafe(fila[1]);
                devolucionesPorProducto.put(idProducto, totalDevuelto);
            }
        }

        // Cargar última compra por producto
        Map<Integer, LastPurchase> ultimasCompras = loadLastPurchases(proveedorConfig);

        // Cargar mejor precio disponible entre proveedores para los productos de la muestra.
        Map<Integer, BestPriceInfo> mejorPrecioPorProducto = config.isCompararPrecios()
            ? loadBestPriceMap(productoPorId.keySet(), proveedorConfig)
            : Collections.emptyMap();

        // Calcular cobertura agregada por categoría si aplica
        Map<Integer, Float> stockPorId = new HashMap<>();
        // Only filled when grouping by category. It sums over every active product in the list,
        // including those without a matching supplier price. stockPorId is keyed by category id,
        // not product id.
        Map<Integer, Float> ventasNetasPorCategoria = new HashMap<>();
        if (config.isAgruparPorCategoria() && productos != null) {
            for (Producto producto : productos) {
                if (producto == null || producto.isInactivo()) {
                    continue;
                }
                int idCategoria = producto.getIdCategoria();
                float stockActual = producto.getExistencia();
                stockPorId.put(idCategoria, stockPorId.getOrDefault(idCategoria, 0f) + stockActual);
                float ventasHoy = ventasPorProducto.getOrDefault(producto.getId(), 0f);
                float devolucionesHoy = devolucionesPorProducto.getOrDefault(producto.getId(), 0f);
                float ventasNetas = Math.max(0f, ventasHoy - devolucionesHoy);
                float consumoDiario = ventasNetas / (float) ventanaDias;
                // Category consumption is the sum of each product's net daily consumption; for
                // example, 60 and 30 net pieces over 30 days give 3 pieces per day.
                ventasNetasPorCategoria.put(idCategoria, ventasNetasPorCategoria.getOrDefault(idCategoria, 0f) + consumoDiario);
            }
        }

        // Generar sugerencias por producto
        for (Map.Entry<Integer, Producto> entry : productoPorId.entrySet()) {
            int idProducto = entry.getKey();
            Producto producto = entry.getValue();

            SugerenciaCompra sugerencia = new SugerenciaCompra(producto);

            float existenciaActual = producto.getExistencia();
            float existenciaMinima = producto.getExistenciaMinima();
            float existenciaMaxima = producto.getExistenciaMaxima();

            // Inicializar demanda
            float tamanioVentas = ventasPorProducto.getOrDefault(idProducto, 0f);
            float devolucionesHoy = devolucionesPorProducto.getOrDefault(idProducto, 0f);
            // Net sales never go below zero, even when returns exceed sales in the window.
            float ventasNetasHoy = Math.max(0f, tamanioVentas - devolucionesHoy);
            float consumoDiario = ventasNetasHoy / (float) ventanaDias;

            sugerencia.setVentasNetas(ventasNetasHoy);
            sugerencia.setDevoluciones(devolucionesHoy);
            sugerencia.setConsumoDiarioVentas(consumoDiario);

            // Procesar última compra
            LastPurchase ultimaCompra = ultimasCompras.get(idProducto);
            float consumoMuestra = 0f;
            if (ultimaCompra != null) {
                sugerencia.setFechaUltimaCompra(ultimaCompra.fecha);
                sugerencia.setCantidadUltimaCompra(ultimaCompra.cantidad);
                sugerencia.setDiasDesdeUltimaCompra(ultimaCompra.diasTranscurridos);

                // A purchase with an unparsed date has zero elapsed days and is skipped here, so
                // only sales drive consumption for it.
                if (ultimaCompra.diasTranscurridos > 0 && ultimaCompra.cantidad > 0) {
                    // Consumo de muestra: lo que se compró, dividido por los días transcurridos desde la compra
                    consumoMuestra = ultimaCompra.cantidad / (float) ultimaCompra.diasTranscurridos;
                    sugerencia.setConsumoDiarioCompra(consumoMuestra);
                }
            }

            // Usar el MAYOR entre consumo ventas y consumo muestra
            float consumoFinal = Math.max(consumoDiario, consumoMuestra);
            sugerencia.setConsumoDiario(consumoFinal);

            // Calcular cobertura de producto
            float diasProducto = consumoFinal <= 0.0001f ? (existenciaActual > 0 ? 999f : 0f) : existenciaActual / consumoFinal;
            sugerencia.setDiasCobertura(diasProducto);

            // Calcular cobertura de categoría
            int idCategoria = producto.getIdCategoria();
            float stockCat = stockPorId.getOrDefault(idCategoria, 0f);
            float consumoCat = ventasNetasPorCategoria.getOrDefault(idCategoria, 0f);
            // With no category consumption, including whenever grouping is off, category coverage
            // is 999 days, whatever the stock.
            float diasCategoria = consumoCat <= 0.0001f ? 999f : stockCat / consumoCat;
            sugerencia.setDiasCoberturaCategoria(diasCategoria);

            // Cargar precios por proveedor
            PrecioCompra precio = precioCompraPorId.get(idProducto);
            // Without a matching price, a presentation of one piece named PIEZA is used, with the
            // product's own cost.
            float presentacion = 1f;
            String nombrePresentacion = "PIEZA";
            float costoPieza = producto.getCosto();

            if (precio != null) {
                // The presentation size is clamped to at least 1 so the rounding below never
                // divides by zero.
                presentacion = Math.max(1f, precio.getCantidadPresentacion());
                nombrePresentacion = precio.getPresentacion() == null || precio.getPresentacion().trim().isEmpty() ? "PIEZA" : precio.getPresentacion().trim();
                costoPieza = precio.getCostoPieza();
            }

            sugerencia.setPresentacion(nombrePresentacion);
            sugerencia.setCantidadPresentacion(presentacion);
            sugerencia.setCostoPieza(costoPieza);

            // Cargar mejor precio disponible (si se solicita)
            BestPriceInfo mejorPrecio = mejorPrecioPorProducto.get(idProducto);
            // Best-price fields are only set when a comparison row exists for the product.
            // Otherwise the suggestion keeps its own defaults.
            if (mejorPrecio != null) {
                sugerencia.setMejorProveedor(mejorPrecio.mejorProveedorNombre);
                sugerencia.setMenorPrecioNeto(mejorPrecio.menorPrecioNeto);
                sugerencia.setDeltaPrecioPct(mejorPrecio.deltaPrecioPct);
                sugerencia.setMejorPrecio(mejorPrecio.esMejorPrecio);
            }

            // Calcular sugerencia de cantidad:
            // cantidad = (consumo_dia * topRequest) + existencia_minima - existencia_actual.
            float cantidadPiezas = (consumoFinal * (float) topRequest) + existenciaMinima - existenciaActual;
            // The target is cycle days of consumption plus minimum stock minus current stock. With
            // 2 per day, a 15-day cycle, minimum 10 and stock 12, the target is 28.
            cantidadPiezas = Math.max(0f, cantidadPiezas);

            // Respetar stock máximo si está configurado.
            if (existenciaMaxima > 0) {
                // With a maximum of 35, the example above is capped to 23, the room left up to the
                // maximum.
                cantidadPiezas = Math.min(cantidadPiezas, Math.max(0f, existenciaMaxima - existenciaActual));
            }

            float cantidadPresentaciones = 0f;
            if (cantidadPiezas > 0) {
                if (presentacion > 1f) {
                    // Pieces are rounded up to whole presentations; 23 pieces with a presentation
                    // of 12 give 2 presentations, that is 24 pieces.
                    cantidadPresentaciones = (float) Math.ceil(cantidadPiezas / presentacion);
                    cantidadPiezas = cantidadPresentaciones * presentacion;
                } else {
                    cantidadPresentaciones = (float) Math.ceil(cantidadPiezas);
                    cantidadPiezas = cantidadPresentaciones;
                }
            }

            sugerencia.setCantidadSugerida(cantidadPiezas);
            sugerencia.setPresentacionesSugeridas(cantidadPresentaciones);
            // The cost uses the rounded piece count times the per-piece cost.
            sugerencia.setCostoTotal(cantidadPiezas * costoPieza);

            // Determinar estado sugerido
            ConfiguracionProveedor configActual = config;
            int topRequestStatus = topRequest;
            
            // The state rules below read the values back from the suggestion, so they see the
            // rounded quantity and the stored coverage.
            existenciaActual = sugerencia.getExistencia();
            existenciaMinima = sugerencia.getExistenciaMinima();
            diasProducto = sugerencia.getDiasCobertura();
            diasCategoria = sugerencia.getDiasCoberturaCategoria();
            consumoDiario = sugerencia.getConsumoDiario();
            cantidadPiezas = sugerencia.getCantidadSugerida();

            // A supplier counts as fixed when it has the best price or its price gap is within the
            // configured tolerance percentage. The gap is only computed when its offer is more
            // expensive than the best one.
            boolean esProveedorFijo = sugerencia.isMejorPrecio() || sugerencia.getDeltaPrecioPct() <= configActual.getToleranciaPrecioPct();
            // The thresholds are fractions of the cycle: with a 15-day cycle, coverage up to 7.5
            // days is critical and under 18 days is preventive.
            float ratioMuestra = 0.5f;
            float ratioObjetivo = 1.2f;

            // Branches are checked in order and only the first match sets the state; stock-out
            // always wins over price considerations.
            if (existenciaActual <= 0) {
                sugerencia.setEstado(SugerenciaCompra.EstadoSugerencia.SI_VERDE);
                if (cantidadPiezas <= 0) {
                    // An out-of-stock product with no computed need still gets max(1, minimum)
                    // pieces. Its presentations are rounded up from that count without turning the
                    // pieces into whole presentations; a minimum of 5 with a presentation of 12
                    // gives 5 pieces and 1 presentation.
                    sugerencia.setCantidadSugerida(Math.max(1f, existenciaMinima));
                    sugerencia.setPresentacionesSugeridas((float) Math.ceil(sugerencia.getCantidadSugerida() / sugerencia.getCantidadPresentacion()));
                    sugerencia.setCostoTotal(sugerencia.getCantidadSugerida() * costoPieza);
                }
                sugerencia.setMotivo("AGOTADO. Stock en 0.");
            } else if (existenciaActual <= existenciaMinima) {
                if (esProveedorFijo) {
                    sugerencia.setEstado(SugerenciaCompra.EstadoSugerencia.SI_VERDE);
                    sugerencia.setMotivo("Stock bajo mínimo (" + AppUtils.formatFloat(existenciaActual) + " <= " + AppUtils.formatFloat(existenciaMinima) + " pzas).");
                } else {
                    sugerencia.setEstado(SugerenciaCompra.EstadoSugerencia.POSIBLE_AMARILLO);
                    sugerencia.setMotivo("Stock bajo mínimo, pero Proveedor " + sugerencia.getMejorProveedor() + " es " + 
                        AppUtils.formatFloat(sugerencia.getDeltaPrecioPct()) + "% más barato.");
                }
            } else if (diasProducto <= topRequestStatus * ratioMuestra && consumoDiario > 0) {
                if (esProveedorFijo) {
                    sugerencia.setEstado(SugerenciaCompra.EstadoSugerencia.SI_VERDE);
                    sugerencia.setMotivo("Cobertura crítica (" + AppUtils.formatFloat(diasProducto) + " días < ciclo " + topRequestStatus + " d).");
                } else {
                    sugerencia.setEstado(SugerenciaCompra.EstadoSugerencia.POSIBLE_AMARILLO);
                    sugerencia.setMotivo("Cobertura " + AppUtils.formatFloat(diasProducto) + " días. Proveedor " + sugerencia.getMejorProveedor() + " más barato.");
                }
            } else if (diasProducto < topRequestStatus * ratioObjetivo && consumoDiario > 0 && cantidadPiezas > 0) {
                sugerencia.setEstado(SugerenciaCompra.EstadoSugerencia.POSIBLE_AMARILLO);
                sugerencia.setMotivo("Cobertura preventiva (" + AppUtils.formatFloat(diasProducto) + " días de stock).");
            } else if (configActual.isAgruparPorCategoria() && diasCategoria >= (topRequestStatus * configActual.getFactorCoberturaCategoria()) && existenciaActual > existenciaMinima) {
                sugerencia.setEstado(SugerenciaCompra.EstadoSugerencia.NO_ROJO);
                sugerencia.setCantidadSugerida(0f);
                sugerencia.setPresentacionesSugeridas(0f);
                sugerencia.setCostoTotal(0f);
                sugerencia.setMotivo("Categoría con stock suficiente (" + AppUtils.formatFloat(diasCategoria) + " días).");
            } else if (diasProducto >= topRequestStatus || cantidadPiezas <= 0) {
                sugerencia.setEstado(SugerenciaCompra.EstadoSugerencia.NO_ROJO);
                sugerencia.setCantidadSugerida(0f);
                sugerencia.setPresentacionesSugeridas(0f);
                sugerencia.setCostoTotal(0f);
                // Zero consumption here means neither sales nor the last purchase produced a daily
                // rate.
                if (consumoDiario <= 0) {
                    sugerencia.setMotivo("Sin ventas en ventana de análisis.");
                } else {
                    sugerencia.setMotivo("Stock suficiente (" + AppUtils.formatFloat(diasProducto) + " días de cobertura).");
                }
            } else {
                sugerencia.setEstado(SugerenciaCompra.EstadoSugerencia.POSIBLE_AMARILLO);
                sugerencia.setMotivo("Revisar existencias.");
            }

            resultado.put(idProducto, sugerencia);
        }

        // The cache is keyed by the idProveedor argument, which can differ from the supplier id in
        // the configuration.
        cacheSugerenciasPorProveedor.put(idProveedor, resultado);
        return resultado;
    }

    /**
     * Decide si un producto debe incluirse en sugerencia de compra.
     *
     * @param idProveedor Proveedor para calcular sugerencias si faltan en caché
     * @param producto Producto objetivo
     * @param productos Catálogo ya resuelto en memoria
     * @return true si entra en borrador
     */
    public final boolean shouldReorder(int idProveedor, Producto producto, List<Producto> productos) {
        // A null product is never reordered, and this check runs before any cache lookup or build.
        if (producto == null) {
            return false;
        }

        Map<Integer, SugerenciaCompra> sugerencias = cacheSugerenciasPorProveedor.get(idProveedor);
        if (sugerencias == null) {
            // On a cache miss, suggestions are built with a configuration created from only the
            // supplier id. The result is then cached for later calls.
            sugerencias = buildSuggestions(idProveedor, new ConfiguracionProveedor(idProveedor), productos);
        }

        // Products filtered out of the build, such as inactive products or those without a
        // matching price, have no suggestion and return false.
        SugerenciaCompra sugerencia = sugerencias.get(producto.getId());
        if (sugerencia == null) {
            return false;
        }

        // A product is included when it has a positive quantity or a SI_VERDE state, so an
        // out-of-stock product is always included if it was built.
        return sugerencia.getCantidadSugerida() > 0 || sugerencia.getEstado() == SugerenciaCompra.EstadoSugerencia.SI_VERDE;
    }

    /**
     * Carga el menor precio neto entre proveedores activos para cada producto.
     *
     * @param idsProducto Productos a consultar
     * @param idProveedor Proveedor actual a comparar contra el mejor precio
     * @return Map: idProducto -> BestPriceInfo
     */
    private Map<Integer, BestPriceInfo> loadBestPriceMap(Set<Integer> idsProducto, int idProveedor) {
        Map<Integer, BestPriceInfo> resultado = new HashMap<>();
        // An empty set returns early so the IN clause below is never built empty.
        if (idsProducto == null || idsProducto.isEmpty()) {
            return resultado;
        }

        // The ids are joined into a comma-separated list for the IN clause; for example, ids 4, 9
        // and 12 become 4,9,12.
        StringBuilder ids = new StringBuilder();
        int contador = 0;
        for (Integer id : idsProducto) {
            if (contador > 0) {
                ids.append(",");
            }
            ids.append(id);
            contador++;
        }

        String sql = "SELECT pc.id_producto, pc.id_proveedor, p.nombre AS proveedor, pc.precio, pc.descuento, pc.iva, pc.ieps, pc.cantidad\n"
            + "FROM precio_compra AS pc\n"
            + "INNER JOIN proveedor AS p ON p.id = pc.id_proveedor\n"
            + "WHERE pc.id_producto IN (" + ids.toString() + ") AND p.activo = 1";

        ArrayList<String[]> rows = dbManager.queryRows(sql);
        if (rows.isEmpty()) {
            return resultado;
        }

        Map<Integer, List<SupplierOffer>> ofertasPorProducto = new HashMap<>();
        for (String[] fila : rows) {
            // Rows with fewer than eight columns are skipped. The net unit price is computed from
            // price, quantity clamped to at least 1, VAT, discount and IEPS.
            if (fila.length >= 8) {
                int idProducto = AppUtils.parseIntSafe(fila[0]);
                int idProveedorOferta = AppUtils.parseIntSafe(fila[1]);
                String nombreProveedor = fila[2] != null ? fila[2] : "";
                float precio = AppUtils.parseFloatSafe(fila[3]);
                float descuento = AppUtils.parseFloatSafe(fila[4]);
                float iva = AppUtils.parseFloatSafe(fila[5]);
                float ieps = AppUtils.parseFloatSafe(fila[6]);
                float precioNeto = PrecioCompra.calcularCostoUnitario(precio, Math.max(1f, AppUtils.parseFloatSafe(fila[7])), iva, descuento, ieps);
                ofertasPorProducto.computeIfAbsent(idProducto, key -> new ArrayList<>())
                    .add(new SupplierOffer(idProveedorOferta, nombreProveedor, precioNeto));
            }
        }

        for (Map.Entry<Integer, List<SupplierOffer>> entry : ofertasPorProducto.entrySet()) {
            int idProducto = entry.getKey();
            List<SupplierOffer> ofertas = entry.getValue();
            if (ofertas.isEmpty()) {
                continue;
            }

            SupplierOffer mejorOferta = null;
            SupplierOffer ofertaActual = null;
            // The lowest net price wins, and on a tie the first offer seen is kept. If the current
            // supplier has several rows, the last one is used.
            for (SupplierOffer oferta : ofertas) {
                if (mejorOferta == null || oferta.precioNeto < mejorOferta.precioNeto) {
                    mejorOferta = oferta;
                }
                // With no supplier configured, no current offer is found, and the product is
                // marked as best price below.
                if (idProveedor > 0 && oferta.idProveedor == idProveedor) {
                    ofertaActual = oferta;
                }
            }

            if (mejorOferta != null) {
                BestPriceInfo info = new BestPriceInfo();
                info.menorPrecioNeto = mejorOferta.precioNeto;
                info.mejorProveedorNombre = mejorOferta.nombreProveedor;
                if (ofertaActual != null) {
                    // Prices within 0.001 of the best are treated as a match, to absorb float
                    // rounding.
                    info.esMejorPrecio = ofertaActual.idProveedor == mejorOferta.idProveedor
                        || ofertaActual.precioNeto <= mejorOferta.precioNeto + 0.001f;
                    if (!info.esMejorPrecio && mejorOferta.precioNeto > 0f) {
                        // The gap is a percentage of the best price; a current price of 11 against
                        // a best of 10 gives 10%. It stays 0 when the best price is zero or less.
                        info.deltaPrecioPct = (ofertaActual.precioNeto - mejorOferta.precioNeto) / mejorOferta.precioNeto * 100f;
                    }
                } else {
                    // When the current supplier has no active offer for the product, it is still
                    // marked as best price, so the state rules treat it as fixed.
                    info.esMejorPrecio = true;
                }
                resultado.put(idProducto, info);
            }
        }

        return resultado;
    }

    /**
     * Carga la última compra no cancelada por producto.
     *
     * @param idProveedor Proveedor a filtrar (0 o menor: todos)
     * @return Map: idProducto -> LastPurchase con fecha, cantidad, días transcurridos
     */
    private Map<Integer, LastPurchase> loadLastPurchases(int idProveedor) {
        Map<Integer, LastPurchase> resultado = new HashMap<>();
        
        // A supplier id of zero or less loads purchases from every supplier.
        String filtroProveedor = idProveedor > 0 ? " AND c.id_proveedor = " + idProveedor : "";
        String sql = "SELECT dc.id_producto, c.fecha, (dc.cantidad * dc.cantidad_presentacion) AS cantidad_comprada\n"
            + "FROM detalle_compra AS dc\n"
            + "INNER JOIN compra AS c ON c.id = dc.id_compra\n"
            + "WHERE c.estado != 'CANCELADO'" + filtroProveedor + "\n"
            + "ORDER BY c.fecha DESC";

        ArrayList<String[]> rows = dbManager.queryRows(sql);
        Date hoy = new Date();

        for (String[] fila : rows) {
            if (fila.length >= 3 && fila[0] != null) {
                int idProducto = AppUtils.parseIntSafe(fila[0]);
                if (resultado.containsKey(idProducto)) {
                    continue; // Ya tenemos la última compra
                }

                String fechaStr = fila[1];
                float cantidad = AppUtils.parseFloatSafe(fila[2]);
                Date fechaCompra = null;

                try {
                    if (fechaStr != null) {
                        // Only the date part before the first space is parsed. A parse failure
                        // leaves the date null instead of aborting the load.
                        fechaCompra = dateFormat.parse(fechaStr.split(" ")[0]);
                    }
                } catch (Exception ignored) {
                }

                int diasTranscurridos = 0;
                if (fechaCompra != null) {
                    long diferenciaMs = hoy.getTime() - fechaCompra.getTime();
                    // Elapsed time is truncated to whole days and floored at 1, so a purchase made
                    // 10 hours ago counts as 1 day. Without a date the value stays 0.
                    diasTranscurridos = Math.max(1, (int) (diferenciaMs / (1000 * 60 * 60 * 24)));
                }

                resultado.put(idProducto, new LastPurchase(fechaCompra, cantidad, diasTranscurridos));
            }
        }

        return resultado;
    }

    /**
     * Clase interna: Información de última compra.
     */
    private static final class LastPurchase {
        /**
         * Holds the purchase date (possibly null), the quantity in pieces, and the elapsed days (0
         * when the date is unknown).
         */
        Date fecha;
        float cantidad;
        int diasTranscurridos;

        LastPurchase(Date fecha, float cantidad, int diasTranscurridos) {
            this.fecha = fecha;
            this.cantidad = cantidad;
            this.diasTranscurridos = diasTranscurridos;
        }
    }

    /**
     * The defaults mark a product as best price with no gap until loadBestPriceMap fills in real
     * values.
     */
    private static final class BestPriceInfo {
        String mejorProveedorNombre = "";
        float menorPrecioNeto = 0f;
        float deltaPrecioPct = 0f;
        boolean esMejorPrecio = true;
    }

    /**
     * One supplier's net unit price for a product, used to find the lowest offer and the current
     * supplier's offer.
     */
    private static final class SupplierOffer {
        int idProveedor;
        String nombreProveedor;
        float precioNeto;

        SupplierOffer(int idProveedor, String nombreProveedor, float precioNeto) {
            this.idProveedor = idProveedor;
            this.nombreProveedor = nombreProveedor;
            this.precioNeto = precioNeto;
        }
    }
}
