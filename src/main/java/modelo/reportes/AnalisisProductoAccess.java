package modelo.reportes;

/**
 * Fachada mínima del panel de análisis.
 */
public final class AnalisisProductoAccess {

    /**
     * Ejecuta el análisis con el repositorio local o mediante el servidor de reportes.
     *
     * @param solicitud productos, período y filtros de la consulta
     * @return datos del análisis de productos
     */
    public static AnalisisProductoData analisisProducto(AnalisisProductoSolicitud solicitud) {
    ReportRepository servicio = FabricaReportes.crearServicio();
    // The local SQL repository answers directly. Any other implementation is cast to
    // HttpReportRepository, so a different type throws ClassCastException.
    if (servicio instanceof ReporteRepositorioSql local)
        return local.analizarProducto(solicitud);
    return ((HttpReportRepository) servicio).postJson(
        "analisis-productos", solicitud, AnalisisProductoData.class);
    }
}
