/*
 * Registers reporting routes in five groups, each with its own registration method and dependency:
 * period summaries, SQL-backed report queries, sales and purchase dashboards, sales operations,
 * and invoicing. Handlers bind JSON bodies to request records, forward their fields, and return
 * the service result as JSON. The dashboard routes share isDashboardVentas, which both restricts
 * the request and picks sales or purchase data. They also turn the request's exclusive end date
 * into the inclusive date the summary classes receive.
 */
package javalin.controller;

import io.javalin.Javalin;

import java.util.List;

import javalin.service.InvoiceService;
import javalin.service.ReportesService;
import javalin.service.ReportesVentaService;

import modelo.compra.ReporteCompras;
import modelo.reportes.AnalisisProductoSolicitud;
import modelo.reportes.ConnectionSource;
import modelo.reportes.FiltroReporte;
import modelo.reportes.ReporteRepositorioSql;
import modelo.reportes.ReportesDashboardAccess;
import modelo.reportes.ReportesSolicitud;
import modelo.reportes.ReportesSolicitudPagina;
import modelo.reportes.ReportesSql;
import modelo.ventas.DashboardVentas;

/** @file Reportes, dashboard, ventas y facturación HTTP. */
public final class ReportesController {

    /** Exporto los endpoints de reportes. */
    public static void registerReportes(Javalin app, ReportesService service) {
        app.get("/api/reportes", ctx -> {
            // A missing or blank period falls back to HOY before buildReport is called.
            String tipo = ctx.queryParam("period");
            if (tipo == null || tipo.isBlank()) {
                tipo = "HOY";
            }
            ctx.json(service.buildReport(tipo));
        });
    }

    /** Exporto los endpoints de consultas de reportes. */
    public static void registerReportesConsultas(Javalin app, ReporteRepositorioSql repositorio) {
        app.post("/api/reportes/analisis-productos", ctx -> {
            AnalisisProductoSolicitud solicitud;
            // Any failure while binding the body is rethrown as IllegalArgumentException with the
            // original as its cause. A body that binds to null is rejected separately below.
            try {
                solicitud = ctx.bodyAsClass(AnalisisProductoSolicitud.class);
            } catch (Exception ex) {
                throw new IllegalArgumentException(
                        "Solicitud de análisis inválida: revise productos y fechas.",
                        ex);
            }
            if (solicitud == null) {
                throw new IllegalArgumentException("Se requiere una solicitud de análisis.");
            }
            ctx.json(repositorio.analizarProducto(solicitud));
        });
        app.get("/api/reportes/ventas/{id}", ctx -> {
            int id = Integer.parseInt(ctx.pathParam("id"));
            ctx.json(repositorio.cargarVenta(id));
        });
        app.post("/api/reportes/catalogo/codigos", ctx -> ctx.json(repositorio.fetchCatalog()));
        app.post("/api/reportes/pagina", ctx -> {
            // Paging takes section and filter from the nested reporte request and passes antesDeId
            // and limite to fetchPage unchanged.
            var solicitud = ctx.bodyAsClass(ReportesSolicitudPagina.class);
            var base = solicitud.reporte();
            ctx.json(repositorio.fetchPage(
                    base.section(),
                    base.filtro(),
                    solicitud.antesDeId(),
                    solicitud.limite()));
        });
        app.post("/api/reportes/tabla", ctx -> {
            var solicitud = ctx.bodyAsClass(ReportesSolicitud.class);
            ctx.json(repositorio.fetchTable(
                    solicitud.section(),
                    solicitud.filtro(),
                    solicitud.productoId()));
        });
    }

    /** Exporto los endpoints del dashboard. */
    public static void registerDashboard(Javalin app, ConnectionSource connectionSource) {
        app.post("/api/reportes/dashboard", ctx -> {
            var solicitud = ctx.bodyAsClass(ReportesSolicitud.class);
            // isDashboardVentas runs first, so an unsupported section or filter throws before any
            // date conversion or query.
            boolean ventas = isDashboardVentas(solicitud);
            var filtro = solicitud.filtro();
            var rango = filtro.rango();
            var desde = rango.inicio() == null ? null : java.sql.Date.valueOf(rango.inicio());
            // finExclusivo is moved back one day so that hasta is the last included date; an
            // exclusive end on the first day of a month gives the last day of the previous month.
            // A null bound is passed on as null.
            var hasta = rango.finExclusivo() == null ? null
                    : java.sql.Date.valueOf(rango.finExclusivo().minusDays(1));
            ctx.json(ventas
                    ? new DashboardVentas(connectionSource).getResumen(desde, hasta, filtro.entidadId())
                    : new ReporteCompras(connectionSource).resumenCompras(desde, hasta, filtro.entidadId()));
        });
        app.post("/api/reportes/serie", ctx -> {
            var solicitud = ctx.bodyAsClass(ReportesDashboardAccess.SerieRequest.class);
            boolean ventas = isDashboardVentas(solicitud.filtro());
            // The series request wraps a full ReportesSolicitud, so the section check uses the
            // outer filtro() and the date filter sits one level deeper.
            var filtro = solicitud.filtro().filtro();
            var rango = filtro.rango();
            var desde = rango.inicio() == null ? null : java.sql.Date.valueOf(rango.inicio());
            var hasta = rango.finExclusivo() == null ? null
                    : java.sql.Date.valueOf(rango.finExclusivo().minusDays(1));
            // Both data sources are built on each call and passed to agrupar along with the ventas
            // flag and agrupacion.
            ctx.json(ReportesDashboardAccess.agrupar(ventas, solicitud.agrupacion(), desde, hasta, filtro.entidadId(),
                    new DashboardVentas(connectionSource), new ReporteCompras(connectionSource)));
        });
    }

    /**
     * Body shape for the quotation route. The sale, client and employee ids are passed
     * positionally to crearCotizacion.
     */
    public record Cotizacion(int venta, int cliente, int empleado) {
    }

    /** Exporto los endpoints de ventas. */
    public static void registerVentas(Javalin app, ReportesVentaService service) {
        app.post("/api/reportes/caja/corte", ctx -> {
            var corte = ctx.bodyAsClass(ReportesVentaService.Corte.class);
            ctx.json(service.cerrarCorte(corte));
        });
        app.post("/api/reportes/ventas/cancelar", ctx -> {
            var operacion = ctx.bodyAsClass(ReportesVentaService.Operacion.class);
            ctx.json(service.cancelarVenta(operacion));
        });
        app.post("/api/reportes/ventas/devolver", ctx -> {
            var operacion = ctx.bodyAsClass(ReportesVentaService.Operacion.class);
            ctx.json(service.devolverProducto(operacion));
        });
        app.post("/api/reportes/ventas/cotizacion", ctx -> {
            var cotizacion = ctx.bodyAsClass(Cotizacion.class);
            ctx.json(service.crearCotizacion(
                    cotizacion.venta(), cotizacion.cliente(), cotizacion.empleado()));
        });
    }

    /**
     * Body records for the invoicing routes; each handler hands these fields to InvoiceService in
     * declaration order.
     */
    public record Pendientes(String inicio, String fin) {
    }

    /**
     * periodicidad, mes and anio are forwarded as strings without parsing here.
     */
    public record Emitir(List<Integer> ids, String periodicidad, String mes, String anio) {
    }

    /**
     * sustitucion is forwarded as received, possibly null, alongside the motivo.
     */
    public record Cancelar(int id, String motivo, String sustitucion) {
    }

    /** Exporto los endpoints de facturación. */
    public static void registerFacturacion(Javalin app, InvoiceService invoiceService) {
        app.post("/api/reportes/facturacion/pendientes", ctx -> {
            var solicitud = ctx.bodyAsClass(Pendientes.class);
            ctx.json(invoiceService.listUninvoicedSales(solicitud.inicio(), solicitud.fin()));
        });
        app.post("/api/reportes/facturacion/emitir", ctx -> {
            var solicitud = ctx.bodyAsClass(Emitir.class);
            ctx.json(invoiceService.createGlobalInvoice(
                    solicitud.ids(),
                    solicitud.periodicidad(),
                    solicitud.mes(),
                    solicitud.anio()));
        });
        app.post("/api/reportes/facturacion/cancelar", ctx -> {
            var solicitud = ctx.bodyAsClass(Cancelar.class);
            ctx.json(invoiceService.cancelInvoice(
                    solicitud.id(), solicitud.motivo(), solicitud.sustitucion()));
        });
    }

    /** Solo admite ventas o compras sin filtros extra; devuelve true si es de ventas. */
    private static boolean isDashboardVentas(ReportesSolicitud solicitud) {
        // Only VENTAS and COMPRAS are accepted; any other section, including null, throws.
        if (solicitud.section() != ReportesSql.ReporteTipo.VENTAS
                && solicitud.section() != ReportesSql.ReporteTipo.COMPRAS) {
            throw new IllegalArgumentException("Tipo de dashboard no permitido");
        }
        var filtro = solicitud.filtro();
        if (!"TODOS".equals(filtro.estado())
                || filtro.origen() != FiltroReporte.OrigenFiltro.TODOS
                || filtro.cajaId() != 0) {
            throw new IllegalArgumentException("Filtro no soportado por dashboard");
        }
        // After the two-value check above, false here always means COMPRAS.
        return solicitud.section() == ReportesSql.ReporteTipo.VENTAS;
    }

}
