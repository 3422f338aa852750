/*
 * Exposes one route that lists quotations, passing the inicio and fin query parameters to the
 * report service as raw strings, or null when absent.
 */
package javalin.controller;

import io.javalin.Javalin;

import javalin.service.QuotationReportService;

/** @file Cotizaciones HTTP. */
public final class CotizacionController {

    /** Exporto los endpoints de cotizaciones. */
    public static void registerCotizaciones(Javalin app, QuotationReportService quotationReportService) {
        app.get("/api/cotizaciones", ctx -> ctx.json(
                quotationReportService.listQuotations(ctx.queryParam("inicio"), ctx.queryParam("fin"))));
    }
}
