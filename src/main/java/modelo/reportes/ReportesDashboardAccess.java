package modelo.reportes;

import api.AppUtils;
import javalin.client.CatalogoClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Puente de UI hacia los DTO de reportes.
 */
public final class ReportesDashboardAccess {

    public static modelo.ventas.ResumenVentas resumenDashboard(
            Date desde, Date hasta, int clienteId) {
        if (!CatalogoClient.isCajaAdicionalActiva())
            return new modelo.ventas.DashboardVentas()
                    .getResumen(desde, hasta, clienteId);
        // Both summaries use the "dashboard" operation; the VENTAS or COMPRAS section inside the
        // request tells them apart.
        return llamarApi("dashboard", solicitud(true, desde, hasta, clienteId),
                modelo.ventas.ResumenVentas.class);
    }

    public static modelo.compra.PurchaseSummary comprasDashboard(Date desde, Date hasta, int proveedorId) {
        if (!CatalogoClient.isCajaAdicionalActiva())
            return new modelo.compra.ReporteCompras()
                    .resumenCompras(desde, hasta, proveedorId);
        return llamarApi("dashboard", solicitud(false, desde, hasta, proveedorId),
                modelo.compra.PurchaseSummary.class);
    }

    public static ArrayList<String[]> serie(boolean isVenta, String tipo,
                                            Date desde, Date hasta, int entidadId) {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            // The grouping name travels next to the filter in SerieRequest; the server answers
            // with an array of rows, copied into a mutable ArrayList.
            var filas = llamarApi("serie", new SerieRequest(
                    solicitud(isVenta, desde, hasta, entidadId), tipo), String[][].class);
            return new ArrayList<>(Arrays.asList(filas));
        }
        // The local path creates both reporters, but agrupar uses only the one matching isVenta.
        return agrupar(isVenta, tipo, desde, hasta, entidadId,
                new modelo.ventas.DashboardVentas(), new modelo.compra.ReporteCompras());
    }

    /**
     * Sales accept HORA, DIA, MES, ANO, CLIENTE, USUARIO and PENDIENTES. Purchases accept HORA,
     * DIA, PROVEEDOR, USUARIO and PENDIENTES, where DIA maps to the weekday grouping and
     * PENDIENTES to debt per supplier. Any other name throws IllegalArgumentException, and a null
     * tipo fails in the string switch with NullPointerException.
     */
    public static ArrayList<String[]> agrupar(boolean isVenta, String tipo,
                                              Date desde, Date hasta, int entidadId,
                                              modelo.ventas.DashboardVentas ventas,
                                              modelo.compra.ReporteCompras compras) {
        if (isVenta) {
            return switch (tipo) {
                case "HORA" -> ventas.porHora(desde, hasta, entidadId);
                case "DIA" -> ventas.porDia(desde, hasta, entidadId);
                case "MES" -> ventas.porMes(desde, hasta, entidadId);
                case "ANO" -> ventas.porAno(desde, hasta, entidadId);
                case "CLIENTE" -> ventas.porCliente(desde, hasta, entidadId);
                case "USUARIO" -> ventas.porUsuario(desde, hasta, entidadId);
                case "PENDIENTES" -> ventas.pendientes(desde, hasta, entidadId);
                default -> throw new IllegalArgumentException("Agrupación no permitida");
            };
        }
        return switch (tipo) {
            case "HORA" -> compras.ventasPorHora(desde, hasta, entidadId);
            case "DIA" -> compras.ventasPorDiaSemana(desde, hasta, entidadId);
            case "PROVEEDOR" -> compras.ventasPorProveedor(desde, hasta, entidadId);
            case "USUARIO" -> compras.ventasPorEmpleado(desde, hasta, entidadId);
            case "PENDIENTES" -> compras.deudaPorProveedor(desde, hasta, entidadId);
            default -> throw new IllegalArgumentException("Agrupación no permitida");
        };
    }

    private static ReportesSolicitud solicitud(boolean ventas, Date desde, Date hasta, int id) {
        FiltroReporte filtro = FabricaReportes.crearFiltro(desde, hasta, id, "TODOS",
                FiltroReporte.OrigenFiltro.TODOS);
        // ReportesSolicitud.desde turns the filter's exclusive end back into an inclusive last
        // day; later, in SqlFiltro.operacion, the id applies to id_cliente for sales and
        // id_proveedor for purchases.
        return ReportesSolicitud.desde(ventas ? ReportesSql.ReporteTipo.VENTAS : ReportesSql.ReporteTipo.COMPRAS, filtro, 0);
    }

    private static <T> T llamarApi(String operacion, Object body, Class<T> tipo) {
        return new HttpReportRepository(AppUtils.servidor()).postJson(operacion, body, tipo);
    }

    public record SerieRequest(ReportesSolicitud filtro, String agrupacion) {}
}
