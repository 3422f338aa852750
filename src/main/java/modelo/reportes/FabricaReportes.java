/*
 * Builds the report reader and filter that callers use. crearServicio returns an HTTP-backed
 * repository when CatalogoClient reports an active caja adicional and a SQL repository otherwise,
 * and generarReporte chains both to return rows in the legacy String[] form.
 */
package modelo.reportes;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import javalin.client.CatalogoClient;

/** Selecciona el adaptador de lectura según el rol del puesto. */
public final class FabricaReportes {

    public static ReportRepository crearServicio() {
        if (CatalogoClient.isCajaAdicionalActiva())
            return new HttpReportRepository(AppUtils.clienteApi());
        // The lambda asks the manager for a connection each time the source is opened, not when
        // the repository is built.
        ConnectionSource origen = () -> DatabaseConnectionManager.getInstance().getConnection();
        return new ReporteRepositorioSql(origen);
    }

    public static FiltroReporte crearFiltro(Date inicio, Date fin,
                                            int idFinanciera, String status,
                                            FiltroReporte.OrigenFiltro origen) {
        // Dates are normalized into a range using the system default time zone, and the last
        // argument is always 0 here.
        return new FiltroReporte(RangoReporte.desdeNormalizado(inicio, fin, ZoneId.systemDefault()),
                idFinanciera, status, origen, 0);
    }

    public static ArrayList<String[]> generarReporte(ReportesSql.ReporteTipo tipo,
                                                     Date inicio,
                                                     Date fin,
                                                     int idFinanciera,
                                                     String status,
                                                     int idEmpleado,
                                                     FiltroReporte.OrigenFiltro origen) {
        // A new repository is created on every call, so the caja adicional check is repeated each
        // time.
        return crearServicio().fetchTable(tipo,
                crearFiltro(inicio, fin, idFinanciera, status, origen), idEmpleado).legacy();
    }

}
