/*
 * Builds SQL text and its positional parameters for sales, purchase, cash, session, invoice and
 * transfer reports, returned together as a Consulta. consultaReporte takes one report type and, in
 * a switch, sets a base SELECT ending in a WHERE clause, the date column, an optional customer or
 * supplier column, extra fixed conditions and a trailing GROUP BY/ORDER BY. After the switch it
 * appends the date range from SqlFiltro and then optional AND conditions for caja, entity, state,
 * origin and a detail id, adding each parameter in the same order as its placeholder.
 * consultaVentasPaginadas pages the sales list by id instead. Both methods are static and keep no
 * state between calls.
 */
package modelo.reportes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Every method is static and returns a new Consulta, so callers can share the class freely across
 * threads.
 */
public final class ReportesSql {
    /**
     * Each constant has a case in consultaReporte's switch. The lists further down decide which
     * types accept a caja, estado, origen or extra filter, so a new constant must be added to
     * those lists as well as to the switch.
     */
    public enum ReporteTipo { GRAFICA_MARCAS, GRAFICA_CLASIFICACIONES, PRODUCTOS_VENTAS, PRODUCTOS_LOTES_VENTAS, PRODUCTOS_COMPRAS, COMPRAS,
        MOVIMIENTOS, CORTES, DEVOLUCIONES, CAMBIOS, NOTAS, PRESENTACIONES_VENTAS, PRESENTACIONES_COMPRAS, DETALLE_COMPRAS,
        DETALLE_VENTAS, VENTAS, SESIONES, PAGOS_COMPRAS, PAGOS_VENTAS, TRASPASOS, PRODUCTOS_TRASPASOS, DESCUENTOS, SIN_VENTAS_PERIODO, SIN_COMPRAS_PERIODO,
        FACTURAS, DETALLE_PAGOS_VENTA, DETALLE_PAGOS_COMPRA, LINEAS_VENTA, PAQUETES_VENTA, LOTES_VENTA, HISTORICO_PRECIOS_COMPRA,
        RESUMEN_MOVIMIENTOS, RESUMEN_TRASPASOS, RESUMEN_SESIONES }

    /**
     * The parameters list holds one value per "?" in sql, in order of appearance. It is built with
     * List.copyOf, so it cannot be modified.
     */
    public record Consulta(String sql, List<Object> parametros) {}

    /**
     * Keyset pagination over sales, newest first. desde is an exclusive upper bound on v.id, and 0
     * or less means the first page. lote is the page size. Passing the lowest id of one page as
     * desde returns the rows that follow it, for example ids 100..51 and then, with desde=51, ids
     * 50..1 when lote=50.
     */
    public static Consulta consultaVentasPaginadas(FiltroReporte f, int desde, int lote) {
        // The filter's SQL fragment goes right after "WHERE 1=1" inside the inner subquery, so its
        // parameters must come first in p.
        SqlFiltro filtro = SqlFiltro.operacion(true, f);
        ArrayList<Object> p = new ArrayList<>(filtro.parametros());
        String cursor = "";
        // The cursor placeholder comes after the filter fragment and before LIMIT, so desde is
        // added after the filter parameters and before lote.
        if (desde > 0) { cursor = " AND v.id < ?"; p.add(desde); }
        p.add(lote);
        // The inner subquery applies the filter and the LIMIT to venta alone. The joins and the
        // per-sale subtotal subqueries then run only on the page of rows, not on every sale. The
        // outer ORDER BY repeats the descending order, because ordering from the subquery is not
        // carried through the joins.
        String sql = "SELECT v.*,COALESCE(cli.nombre,'SIN CLIENTE') AS cliente_nombre,"
                + "COALESCE(e.nombre,'SIN EMPLEADO') AS empleado_nombre,"
                + "COALESCE((SELECT SUM(dv.importe) FROM detalle_venta dv WHERE dv.id_venta=v.id),0) AS detalle_importe,"
                + "COALESCE((SELECT SUM(dv.ganancia) FROM detalle_venta dv WHERE dv.id_venta=v.id),0) AS detalle_ganancia "
                + "FROM (SELECT * FROM venta v WHERE 1=1" + filtro.sql() + cursor + " ORDER BY v.id DESC LIMIT ?) v "
                + "LEFT JOIN cliente cli ON cli.id=v.id_cliente LEFT JOIN empleado e ON e.id=v.id_empleado "
                + "ORDER BY v.id DESC";
        // The parameter order is the filter values, then desde only when it is positive, then
        // lote.
        return new Consulta(sql, List.copyOf(p));
    }

    /**
     * Builds one report query. extra is a sale id for LINEAS_VENTA, PAQUETES_VENTA and
     * LOTES_VENTA, a sale or purchase id for the DETALLE_PAGOS types, and a product id for the
     * other PRESENTACIONES_/DETALLE_ types and HISTORICO_PRECIOS_COMPRA. It is ignored for the
     * rest. Unsupported filter combinations throw IllegalArgumentException instead of being
     * silently dropped.
     */
    public static Consulta consultaReporte(ReporteTipo tipo, FiltroReporte f, int extra) {
        // Each case must leave sql ending in an open WHERE clause so that later " AND ..."
        // fragments attach to it. fecha is set in every case. entidad stays null for types that
        // have no customer or supplier column.
        String sql = "", fecha = null, entidad = null, extraSql = "", orden = "";
        switch (tipo) {
            // Counts sold units per brand or classification for a chart. Cancelled sales are
            // excluded in the base WHERE.
            case GRAFICA_MARCAS, GRAFICA_CLASIFICACIONES -> {
                // The joined table and its foreign key column are both taken from one of two
                // literal names chosen by tipo.
                String maestro = tipo == ReporteTipo.GRAFICA_MARCAS ? "marca" : "clasificacion";
                sql = "SELECT m.descripcion,SUM(dv.cantidad) AS total FROM detalle_venta dv "
                        + "JOIN venta v ON v.id=dv.id_venta JOIN producto p ON p.id=dv.id_producto "
                        + "JOIN " + maestro + " m ON m.id=p.id_" + maestro + " WHERE v.estado!='CANCELADO'";
                fecha = "v.fecha";
                // This type groups without an ORDER BY, so row order is left to the database.
                orden = " GROUP BY m.id,m.descripcion";
                }
            // Per-product sales totals. The plain totals include every state, and the CASE sums
            // split them into non-cancelled desktop sales, non-cancelled app sales and cancelled
            // sales. Units are cantidad × cantidad_presentacion: 2 packs of 6 count as 12.
            case PRODUCTOS_VENTAS -> {
                // The LEFT JOINs keep lines whose product row no longer exists. Those lines are
                // grouped under dv.id_producto with placeholder text.
                sql = "SELECT \n"
                    + "COALESCE(p.id, dv.id_producto) AS id,\n"
                    + "COALESCE(p.codigo_barras, '') AS codigo_barras,\n"
                    + "COALESCE(m.descripcion, 'SIN MARCA') AS marca,\n"
                    + "COALESCE(c.descripcion, 'SIN CLASIFICACIÓN') AS clasificacion,\n"
                    + "COALESCE(p.descripcion, 'PRODUCTO NO DISPONIBLE') AS producto,\n"
                    + "SUM(dv.cantidad * dv.cantidad_presentacion) AS cantidad_total,\n"
                    + "SUM(dv.importe) AS importe_total,\n"
                    + "SUM(dv.ganancia) AS ganancia_total,\n"
                    + "SUM(CASE WHEN v.estado != 'CANCELADO' AND (v.is_app IS NULL OR v.is_app = 0) THEN dv.cantidad * dv.cantidad_presentacion ELSE 0 END) AS cantidad_no_canceladas,\n"
                    + "SUM(CASE WHEN v.estado != 'CANCELADO' AND (v.is_app IS NULL OR v.is_app = 0) THEN dv.importe ELSE 0 END) AS importe_no_canceladas,\n"
                    + "SUM(CASE WHEN v.estado != 'CANCELADO' AND (v.is_app IS NULL OR v.is_app = 0) THEN dv.ganancia ELSE 0 END) AS ganancia_no_canceladas,\n"
                    + "SUM(CASE WHEN v.is_app = 1 AND v.estado != 'CANCELADO' THEN dv.cantidad * dv.cantidad_presentacion ELSE 0 END) AS cantidad_app,\n"
                    + "SUM(CASE WHEN v.is_app = 1 AND v.estado != 'CANCELADO' THEN dv.importe ELSE 0 END) AS importe_app,\n"
                    + "SUM(CASE WHEN v.is_app = 1 AND v.estado != 'CANCELADO' THEN dv.ganancia ELSE 0 END) AS ganancia_app,\n"
                    + "SUM(CASE WHEN v.estado = 'CANCELADO' THEN dv.cantidad * dv.cantidad_presentacion ELSE 0 END) AS cantidad_canceladas,\n"
                    + "SUM(CASE WHEN v.estado = 'CANCELADO' THEN dv.importe ELSE 0 END) AS importe_canceladas,\n"
                    + "SUM(CASE WHEN v.estado = 'CANCELADO' THEN dv.ganancia ELSE 0 END) AS ganancia_canceladas,\n"
                    + "MAX(v.fecha) AS fecha_venta\n"
                    + "FROM detalle_venta AS dv\n"
                    + "INNER JOIN venta AS v ON v.id = dv.id_venta\n"
                    + "LEFT JOIN producto AS p ON p.id = dv.id_producto\n"
                    + "LEFT JOIN marca AS m ON m.id = p.id_marca\n"
                    + "LEFT JOIN clasificacion AS c ON c.id = p.id_clasificacion\n"
                    + " WHERE 1=1 ";
                fecha = "v.fecha";
                entidad = "v.id_cliente";
                // Lines with zero or negative quantity are left out of every total.
                extraSql = " AND dv.cantidad > 0";
                orden = " GROUP BY COALESCE(p.id, dv.id_producto), p.codigo_barras, m.descripcion, c.descripcion, p.descripcion ORDER BY cantidad_total DESC";
                }
            // Per-product, per-lot sales. Line money is shared out by the lot's share of the
            // line's units. For a line of 2×6 = 12 units with importe 120, a lot row with cantidad
            // 4 gets 120·4/12 = 40.
            case PRODUCTOS_LOTES_VENTAS -> {
                sql = "SELECT COALESCE(p.id, dv.id_producto) AS id, COALESCE(p.codigo_barras, '') AS codigo_barras, "
                    + "COALESCE(m.descripcion, 'SIN MARCA') AS marca, COALESCE(p.descripcion, 'PRODUCTO NO DISPONIBLE') AS producto, "
                    + "d.lote, COALESCE(d.fecha_caducidad, '') AS fecha_caducidad, SUM(d.cantidad) AS cantidad_vendida, "
                    + "COALESCE(MIN(d.existencia_final), 0) AS existencia_final, "
                    + "SUM(dv.importe * d.cantidad / CASE WHEN (dv.cantidad * dv.cantidad_presentacion) > 0 THEN (dv.cantidad * dv.cantidad_presentacion) ELSE 1 END) AS importe_total, "
                    + "SUM(dv.ganancia * d.cantidad / CASE WHEN (dv.cantidad * dv.cantidad_presentacion) > 0 THEN (dv.cantidad * dv.cantidad_presentacion) ELSE 1 END) AS ganancia_total, "
                    + "MAX(v.fecha) AS ultima_venta "
                    + "FROM detalle_venta_lote_caducidad d "
                    + "INNER JOIN detalle_venta dv ON dv.id = d.id_detalle_venta "
                    + "INNER JOIN venta v ON v.id = dv.id_venta "
                    + "LEFT JOIN producto p ON p.id = dv.id_producto "
                    + "LEFT JOIN marca m ON m.id = p.id_marca WHERE 1=1";
                fecha = "v.fecha";
                entidad = "v.id_cliente";
                extraSql = " AND v.estado != 'CANCELADO' AND d.cantidad > 0";
                orden = " GROUP BY COALESCE(p.id, dv.id_producto), p.codigo_barras, m.descripcion, p.descripcion, d.lote, d.fecha_caducidad ORDER BY cantidad_vendida DESC, ultima_venta DESC";
                }
            // Per-product purchase totals. The aliases dv and v point to detalle_compra and
            // compra, so the later v.* filters apply to purchases here.
            case PRODUCTOS_COMPRAS -> {
                sql = "SELECT \n"
                    + "COALESCE(p.id, dv.id_producto) AS id,\n"
                    + "COALESCE(p.codigo_barras, '') AS codigo_barras,\n"
                    + "COALESCE(m.descripcion, 'SIN MARCA') AS marca,\n"
                    + "COALESCE(c.descripcion, 'SIN CLASIFICACIÓN') AS clasificacion,\n"
                    + "COALESCE(p.descripcion, 'PRODUCTO NO DISPONIBLE') AS producto,\n"
                    + "SUM(dv.cantidad) AS cantidad_total,\n"
                    + "SUM(dv.importe) AS importe_total,\n"
                    + "SUM(CASE WHEN v.is_app = 1 THEN dv.cantidad ELSE 0 END) AS cantidad_app,\n"
                    + "SUM(CASE WHEN v.is_app = 1 THEN dv.importe ELSE 0 END) AS importe_app,\n"
                    + "MAX(v.fecha) AS fecha_compra\n"
                    + "FROM detalle_compra AS dv\n"
                    + "INNER JOIN compra AS v ON v.id = dv.id_compra\n"
                    + "LEFT JOIN producto AS p ON p.id = dv.id_producto\n"
                    + "LEFT JOIN marca AS m ON m.id = p.id_marca\n"
                    + "LEFT JOIN clasificacion AS c ON c.id = p.id_clasificacion\n"
                    + " WHERE 1=1 ";
                fecha = "v.fecha";
                entidad = "v.id_proveedor";
                // Unlike PRODUCTOS_VENTAS, cancelled purchases are excluded before summing, so
                // there are no cancelled columns.
                extraSql = " AND v.estado != 'CANCELADO' AND dv.cantidad > 0";
                orden = " GROUP BY COALESCE(p.id, dv.id_producto), p.codigo_barras, m.descripcion, c.descripcion, p.descripcion ORDER BY cantidad_total DESC";
                }
            // Has the same columns as consultaVentasPaginadas but no paging. Each row gets its
            // line-item import and profit totals through correlated subqueries.
            case VENTAS -> {
                sql = "SELECT v.*, COALESCE(cli.nombre, 'SIN CLIENTE') AS cliente_nombre, COALESCE(e.nombre, 'SIN EMPLEADO') AS empleado_nombre, "
                    + "COALESCE((SELECT SUM(dv.importe) FROM detalle_venta dv WHERE dv.id_venta=v.id),0) AS detalle_importe, "
                    + "COALESCE((SELECT SUM(dv.ganancia) FROM detalle_venta dv WHERE dv.id_venta=v.id),0) AS detalle_ganancia "
                    + "FROM venta v LEFT JOIN cliente cli ON cli.id=v.id_cliente LEFT JOIN empleado e ON e.id=v.id_empleado WHERE 1=1";
                fecha = "v.fecha";
                entidad = "v.id_cliente";
                orden = " ORDER BY v.id DESC";
                }
            case COMPRAS -> {
                // When a positive total is exceeded by the paid amount, the query reports total
                // minus pending instead. For example, total 100, paid 120 and pending 0 give 100.
                // Other rows keep monto_pagado as stored.
                sql = "SELECT v.id, COALESCE(e.nombre, 'SIN EMPLEADO') AS empleado, COALESCE(c.nombre, 'SIN PROVEEDOR') AS proveedor, "
                    + "v.fecha, CASE WHEN v.total_pagar > 0 AND v.monto_pagado > v.total_pagar THEN (v.total_pagar - COALESCE(v.pendiente, 0)) ELSE v.monto_pagado END AS monto_pagado, v.total_pagar, "
                    + "v.pendiente, v.estado, v.forma_pago, v.comentario, v.id_proveedor, v.id_empleado, v.is_app \n"
                    + "FROM compra AS v \nLEFT JOIN proveedor AS c ON c.id = v.id_proveedor\n"
                    + "LEFT JOIN empleado AS e ON v.id_empleado = e.id\nWHERE 1=1 ";
                fecha = "v.fecha";
                entidad = "v.id_proveedor";
                orden = " ORDER BY v.id DESC";
                }
            // Lists cash movements. There is no entidad column, so an entity filter throws later,
            // while a caja filter maps to cm.id_caja.
            case MOVIMIENTOS -> {
                sql = "SELECT \n"
                    + "cm.id, COALESCE(ca.descripcion, 'SIN CAJA') AS caja, COALESCE(e.nombre, 'SIN EMPLEADO') AS empleado, cm.fecha, cm.saldo_inicial, cm.movimiento, "
                    + "cm.descripcion, cm.cantidad, cm.saldo_final, cm.comentario, cm.comprobante\n"
                    + "FROM \n"
                    + " caja_movimiento AS cm \n"
                    + " LEFT JOIN empleado AS e ON e.id = cm.id_empleado\n"
                    + " LEFT JOIN caja AS ca ON ca.id = cm.id_caja\n"
                    + " WHERE 1=1 ";
                fecha = "cm.fecha";
                orden = " ORDER BY cm.id DESC";}
            // Lists cash cuts, newest first. The caja filter maps to cc.id_caja.
            case CORTES -> {sql = "SELECT\n"
                    + "cc.id, COALESCE(c.descripcion, 'SIN CAJA') AS caja, cc.fecha, COALESCE(e.nombre, 'SIN EMPLEADO') AS empleado, "
                    + "cc.saldo_inicial, cc.saldo_esperado, cc.saldo_contado, cc.saldo_diferencia, cc.saldo_retirado, cc.saldo_final, cc.comentario\n"
                    + "FROM caja_corte AS cc \n"
                    + "LEFT JOIN empleado AS e ON cc.id_empleado = e.id"
                    + "\nLEFT JOIN caja AS c ON c.id = cc.id_caja"
                    + "\n WHERE 1=1 ";
                fecha = "cc.fecha";
                orden = " ORDER BY cc.id DESC";}
            // Returns are read from devolucion. The customer filter goes through the LEFT JOINed
            // sale, so a non-zero entidadId keeps only returns whose sale row exists.
            case DEVOLUCIONES -> {sql = "SELECT COALESCE(p.id, dv.id_producto) AS id, COALESCE(p.codigo_barras, '') AS codigo_barras, dv.id_venta AS id_venta, COALESCE(e.nombre, 'SIN EMPLEADO') AS empleado, "
                    + "COALESCE(p.descripcion, 'PRODUCTO NO DISPONIBLE') AS producto, dv.cantidad_devuelta, dv.presentacion, dv.dinero_devuelto_caja, dv.fecha "
                    + "FROM devolucion AS dv "
                    + "LEFT JOIN venta AS v ON v.id = dv.id_venta LEFT JOIN cliente AS cli ON cli.id = v.id_cliente "
                    + "LEFT JOIN empleado AS e ON e.id = dv.id_empleado LEFT JOIN producto AS p ON p.id = dv.id_producto WHERE 1=1 ";
                fecha = "dv.fecha";
                entidad = "v.id_cliente";
                orden = " ORDER BY dv.id DESC";}
            // Sums physical exchanges per product for non-cancelled purchases. The date and
            // supplier filters apply to the purchase, not to the exchange row.
            case CAMBIOS -> {
                sql = "SELECT \n"
                    + "COALESCE(p.id, dv.id_producto) AS id, COALESCE(p.codigo_barras, '') AS codigo_barras,\n"
                    + "COALESCE(m.descripcion, 'SIN MARCA') AS marca,\n"
                    + "COALESCE(c.descripcion, 'SIN CLASIFICACIÓN') AS clasificacion,\n"
                    + "COALESCE(p.descripcion, 'PRODUCTO NO DISPONIBLE') AS producto, SUM(dv.cantidad) AS cantidad,\n"
                    + "SUM(dv.importe) AS importe,\n"
                    + "p.fecha_compra\n"
                    + "FROM cambios_fisicos AS dv \n"
                    + "INNER JOIN compra AS v ON v.id = dv.id_compra\n"
                    + "LEFT JOIN producto AS p ON p.id = dv.id_producto\n"
                    + "LEFT JOIN marca AS m ON m.id = p.id_marca\n"
                    + "LEFT JOIN clasificacion AS c ON c.id = p.id_clasificacion\n"
                    + "WHERE v.estado != 'CANCELADO' AND dv.cantidad > 0 ";
                fecha = "v.fecha";
                entidad = "v.id_proveedor";
                orden = " GROUP BY COALESCE(p.id,dv.id_producto),p.codigo_barras,m.descripcion,c.descripcion,p.descripcion,p.fecha_compra ORDER BY cantidad DESC";
            }
            // Has the same shape as CAMBIOS but reads credit-note lines. p.fecha_compra is a
            // grouped column, so it appears once per product group.
            case NOTAS -> {
                sql = "SELECT \n"
                    + "COALESCE(p.id, dv.id_producto) AS id, COALESCE(p.codigo_barras, '') AS codigo_barras,\n"
                    + "COALESCE(m.descripcion, 'SIN MARCA') AS marca,\n"
                    + "COALESCE(c.descripcion, 'SIN CLASIFICACIÓN') AS clasificacion,\n"
                    + "COALESCE(p.descripcion, 'PRODUCTO NO DISPONIBLE') AS producto, SUM(dv.cantidad) AS cantidad,\n"
                    + "SUM(dv.importe) AS importe,\n"
                    + "p.fecha_compra\n"
                    + "FROM compra_nota_credito AS dv \n"
                    + "INNER JOIN compra AS v ON v.id = dv.id_compra\n"
                    + "LEFT JOIN producto AS p ON p.id = dv.id_producto\n"
                    + "LEFT JOIN marca AS m ON m.id = p.id_marca\n"
                    + "LEFT JOIN clasificacion AS c ON c.id = p.id_clasificacion\n"
                    + "WHERE v.estado != 'CANCELADO' AND dv.cantidad > 0 ";
                fecha = "v.fecha";
                entidad = "v.id_proveedor";
                orden = " GROUP BY COALESCE(p.id,dv.id_producto),p.codigo_barras,m.descripcion,c.descripcion,p.descripcion,p.fecha_compra ORDER BY cantidad DESC";
                }
            // The columns are unnamed aggregates, so callers must read them by position. Rows are
            // grouped by presentation and price. Because of the name prefix, this type also
            // requires a product id in extra.
            case PRESENTACIONES_VENTAS -> {
                sql = "SELECT SUM(dv.cantidad), dv.precio_venta, dv.presentacion, SUM(dv.importe), SUM(dv.ganancia), SUM(dv.cantidad * dv.cantidad_presentacion) \n"
                        + "FROM detalle_venta AS dv \n"
                        + "INNER JOIN venta AS v ON v.id = dv.id_venta \n"
                        + "WHERE v.estado != 'CANCELADO' ";
                fecha = "v.fecha";
                entidad = "v.id_cliente";
                orden = " GROUP BY dv.presentacion,dv.precio_venta";}
            // Purchase counterpart of PRESENTACIONES_VENTAS. It also requires a product id in
            // extra.
            case PRESENTACIONES_COMPRAS -> {
                sql = "SELECT SUM(dv.cantidad), dv.precio_compra, dv.presentacion, SUM(dv.importe) \n"
                    + "FROM detalle_compra AS dv \n"
                    + "INNER JOIN compra AS v ON v.id = dv.id_compra \n"
                    + "WHERE v.estado != 'CANCELADO' ";
                    fecha = "v.fecha";
                entidad = "v.id_proveedor";
                orden = " GROUP BY dv.precio_compra,dv.presentacion";}
            // Purchase lines for one product, taken from extra through the DETALLE_ prefix check
            // below. Cancelled purchases are excluded in the base WHERE.
            case DETALLE_COMPRAS -> {
                sql = "SELECT v.id, v.fecha, COALESCE(pr.nombre, 'SIN PROVEEDOR') AS nombre, dv.precio_compra, dv.cantidad, dv.presentacion, dv.importe \n"
                    + "FROM detalle_compra AS dv \n"
                    + "INNER JOIN compra AS v ON v.id = dv.id_compra \n"
                    + "LEFT JOIN proveedor AS pr ON pr.id = v.id_proveedor \n"
                    + "WHERE v.estado != 'CANCELADO' ";
                fecha = "v.fecha";
                entidad = "v.id_proveedor";
                orden = " ORDER BY v.id DESC";
                }
            // Sale lines for one product. The base WHERE has no state condition, and cancelled
            // sales are excluded further down unless estado is "CANCELADO".
            case DETALLE_VENTAS -> {
                sql = "SELECT v.id, v.fecha, COALESCE(pr.nombre, 'PUBLICO GENERAL') AS nombre, dv.precio_venta, dv.cantidad AS cantidad, dv.presentacion, dv.importe, dv.ganancia \n"
                    + "FROM detalle_venta AS dv \n"
                    + "INNER JOIN venta AS v ON v.id = dv.id_venta \n"
                    + "LEFT JOIN cliente AS pr ON pr.id = v.id_cliente \n"
                    + "WHERE 1=1 ";
                fecha = "v.fecha";
                entidad = "v.id_cliente";
                orden = " ORDER BY v.id DESC";
                }
            // The columns are unqualified, so fecha and the caja column below are also written
            // without an alias.
            case SESIONES -> {
                sql = "SELECT id,id_empleado,fecha,status,id_caja,ip_address,comentario FROM historial_sesion WHERE 1=1";
                fecha = "fecha";
                orden = " ORDER BY id DESC";
            }
            // Purchase payments with a positive amount on non-cancelled purchases. An over-payment
            // is capped the same way as in COMPRAS. Rows are sorted by purchase id ascending.
            case PAGOS_COMPRAS -> {
                sql = "SELECT \n"
                    + "cp.id_compra, COALESCE(ca.descripcion, 'SIN CAJA') AS caja, COALESCE(e.nombre, 'SIN EMPLEADO') AS empleado, COALESCE(p.nombre, 'SIN PROVEEDOR') AS proveedor, "
                    + "cp.fecha, CASE WHEN c.total_pagar > 0 AND cp.monto_abonado > c.total_pagar THEN (c.total_pagar - COALESCE(c.pendiente, 0)) ELSE cp.monto_abonado END AS monto_abonado, c.total_pagar, cp.comentario, cp.movimiento, c.forma_pago\n"
                    + "FROM compra_pagos AS cp\n"
                    + "INNER JOIN compra AS c ON c.id = cp.id_compra\n"
                    + "LEFT JOIN caja AS ca ON ca.id = cp.id_caja\n"
                    + "LEFT JOIN proveedor AS p ON p.id = c.id_proveedor\n"
                    + "LEFT JOIN empleado AS e ON e.id = cp.id_empleado\n"
                    + "WHERE c.estado != 'CANCELADO' AND cp.monto_abonado > 0 ";
                    fecha = "cp.fecha";
                entidad = "c.id_proveedor";
                orden = " ORDER BY cp.id_compra";
                }
            // Sale payments. The payment's own pendiente is used in the overpayment cap and in the
            // pendiente column, both defaulting to 0. The caja name comes from the sale, not from
            // the payment.
            case PAGOS_VENTAS -> {
                sql = "SELECT \n"
                    + "dvp.id_venta, COALESCE(ca.descripcion, 'SIN CAJA') AS caja, COALESCE(e.nombre, 'SIN EMPLEADO') AS empleado, COALESCE(c.nombre, 'SIN CLIENTE') AS cliente, "
                    + "dvp.fecha, CASE WHEN v.total_pagar > 0 AND dvp.monto_abonado > v.total_pagar THEN (v.total_pagar - COALESCE(dvp.pendiente, 0)) ELSE dvp.monto_abonado END AS monto_abonado, "
                    + "COALESCE(dvp.pendiente, 0) AS pendiente, COALESCE(v.total_pagar, 0) AS total_pagar, dvp.comentario, dvp.movimiento, v.forma_pago\n"
                    + "FROM venta_pagos AS dvp\n"
                    + "LEFT JOIN venta AS v ON v.id = dvp.id_venta\n"
                    + "LEFT JOIN caja AS ca ON ca.id = v.id_caja\n"
                    + "LEFT JOIN cliente AS c ON c.id = v.id_cliente\n"
                    + "LEFT JOIN empleado AS e ON e.id = dvp.id_empleado\n"
                    + " WHERE v.estado != 'CANCELADO' AND dvp.monto_abonado > 0";
                fecha = "dvp.fecha";
                entidad = "v.id_cliente";
                orden = " ORDER BY dvp.id_venta DESC";
            }
            // receptor prefers razon_social, and NULLIF turns an empty razon_social into NULL so
            // the query falls back to the name and then to a placeholder.
            case FACTURAS -> {
                sql = "SELECT f.id,f.id_emisor,f.id_cliente,f.id_venta,f.uuid,f.serie,f.folio,f.fecha_emision,f.fecha_timbrado,"
                        + "f.tipo_comprobante,f.es_global,f.periodicidad_global,f.mes_global,f.anio_global,f.forma_pago_sat,"
                        + "f.metodo_pago_sat,f.subtotal,f.descuento,f.total_iva,f.total_ieps,f.total,f.estado,f.sello_emisor,"
                        + "f.sello_sat,f.cadena_original,f.no_certificado_sat,f.xml_timbrado,f.pdf_ruta,f.qr_cadena,"
                        + "f.motivo_cancelacion,f.uuid_sustitucion,COALESCE(NULLIF(cli.razon_social,''),cli.nombre,'SIN CLIENTE') AS receptor "
                        + "FROM factura f LEFT JOIN cliente cli ON cli.id=f.id_cliente WHERE 1=1";
                fecha = "f.fecha_emision";
                entidad = "f.id_cliente";
                orden = " ORDER BY f.id DESC";
            }
            // Payments of one sale or one purchase. The matching id column is appended from extra
            // near the end, through the DETALLE_ prefix check.
            case DETALLE_PAGOS_VENTA, DETALLE_PAGOS_COMPRA -> {
                        boolean venta = tipo == ReporteTipo.DETALLE_PAGOS_VENTA;
                        sql = "SELECT " + (venta ? "id_venta" : "id_compra")
                                + ",fecha,monto_abonado,comprobante,comentario FROM "
                                + (venta ? "venta_pagos" : "compra_pagos") + " WHERE 1=1";
                        fecha = "fecha";
                        orden = " ORDER BY fecha,monto_abonado,comprobante,comentario";
                    }
            // Lines of one sale. The "dv.id_venta = ?" condition and the requirement that extra is
            // positive are added after the switch.
            case LINEAS_VENTA -> {
                sql = "SELECT dv.id,dv.id_producto,dv.id_venta,dv.cantidad,dv.precio_venta,dv.importe,dv.ganancia,dv.presentacion,"
                        + "dv.estado,dv.cantidad_presentacion,dv.is_paquete,dv.descuento,dv.is_lote_caducidad,"
                        + "dv.precio_lista_original,COALESCE(p.codigo_barras,'') AS codigo_barras,"
                        + "COALESCE(p.descripcion,'PRODUCTO NO DISPONIBLE') AS descripcion,"
                        + "COALESCE(p.precio_compra,0) AS precio_compra,"
                        + "COALESCE(p.is_servicio,0) AS is_servicio "
                        + "FROM detalle_venta dv JOIN venta v ON v.id=dv.id_venta "
                        + "LEFT JOIN producto p ON p.id=dv.id_producto WHERE 1=1";
                fecha = "v.fecha";
                entidad = "v.id_cliente";
                orden = " ORDER BY dv.id";
            }
            // Components of package lines within one sale, joined back through detalle_venta so
            // the sale-id filter can use dv.id_venta.
            case PAQUETES_VENTA -> {
                sql = "SELECT d.id_detalle_venta,d.id_producto,d.cantidad,"
                        + "COALESCE(p.codigo_barras,'') AS codigo_barras,"
                        + "COALESCE(p.descripcion,'PRODUCTO NO DISPONIBLE') AS descripcion,"
                        + "COALESCE(p.precio_compra,0) AS precio_compra,"
                        + "COALESCE(p.is_servicio,0) AS is_servicio "
                        + "FROM detalle_venta_paquete d JOIN detalle_venta dv ON dv.id=d.id_detalle_venta "
                        + "JOIN venta v ON v.id=dv.id_venta LEFT JOIN producto p ON p.id=d.id_producto WHERE 1=1";
                fecha = "v.fecha";
                entidad = "v.id_cliente";
                orden = " ORDER BY d.id_detalle_venta,d.id_producto";
            }
            // Lot and expiry rows for one sale's lines, ordered by line and then by lot.
            case LOTES_VENTA -> {
                sql = "SELECT d.id_detalle_venta,d.lote,d.fecha_caducidad,d.existencia_final,d.cantidad "
                        + "FROM detalle_venta_lote_caducidad d JOIN detalle_venta dv ON dv.id=d.id_detalle_venta "
                        + "JOIN venta v ON v.id=dv.id_venta WHERE 1=1";
                fecha = "v.fecha";
                entidad = "v.id_cliente";
                orden = " ORDER BY d.id_detalle_venta,d.lote,d.fecha_caducidad";
            }
            // Purchase price history for one product, ordered by date. The product filter comes
            // from the DETALLE-style block below.
            case HISTORICO_PRECIOS_COMPRA -> {
                sql = "SELECT v.fecha,dv.precio_compra,COALESCE(pr.nombre,'SIN PROVEEDOR') AS proveedor,"
                        + "dv.cantidad_presentacion,dv.presentacion "
                        + "FROM detalle_compra dv JOIN compra v ON v.id=dv.id_compra "
                        + "LEFT JOIN proveedor pr ON pr.id=v.id_proveedor WHERE v.estado!='CANCELADO'";
                fecha = "v.fecha";
                entidad = "v.id_proveedor";
                orden = " ORDER BY v.fecha,dv.id";
            }
            // One row per movement kind and description, with the summed amount and the row count.
            case RESUMEN_MOVIMIENTOS -> {
                sql = "SELECT cm.movimiento,cm.descripcion,SUM(cm.cantidad) AS cantidad,COUNT(*) AS registros "
                        + "FROM caja_movimiento cm WHERE 1=1";
                fecha = "cm.fecha";
                orden = " GROUP BY cm.movimiento,cm.descripcion ORDER BY cm.movimiento,cm.descripcion";
            }
            // The LEFT JOIN repeats each transfer once per detail row, so COUNT(DISTINCT t.id) is
            // needed to count transfers. Pieces are summed only for non-cancelled transfers, and
            // COALESCE gives 0 when no rows match.
            case RESUMEN_TRASPASOS -> {
                sql = "SELECT COUNT(DISTINCT t.id) AS registros,COALESCE(SUM(CASE WHEN t.estado != 'CANCELADO' THEN dt.cantidad_total_aplicada ELSE 0 END),0) AS piezas "
                        + "FROM traspaso t LEFT JOIN detalle_traspaso dt ON dt.id_traspaso=t.id WHERE 1=1";
                fecha = "t.fecha_creado";
                // This type has no trailing clause, so the query returns a single aggregate row.
                orden = "";
            }
            case RESUMEN_SESIONES -> {
                sql = "SELECT COUNT(*) AS registros FROM historial_sesion WHERE 1=1";
                fecha = "fecha";
                orden = "";
            }
            // When the branch row is missing, origin and destination fall back to their ids as
            // text. The GROUP BY repeats every non-aggregated column because piezas is a SUM over
            // the detail rows.
            case TRASPASOS -> {
                sql = "SELECT t.id,t.tipo,COALESCE(so.descripcion,CAST(t.id_sucursal_origen AS CHAR)) AS origen,"
                        + "COALESCE(sd.descripcion,CAST(t.id_sucursal_destino AS CHAR)) AS destino,t.fecha_creado,"
                        + "COALESCE(SUM(dt.cantidad_total_aplicada),0) AS piezas,t.estado,t.sincronizado,t.comentario "
                        + "FROM traspaso t LEFT JOIN sucursal so ON so.id=t.id_sucursal_origen "
                        + "LEFT JOIN sucursal sd ON sd.id=t.id_sucursal_destino "
                        + "LEFT JOIN detalle_traspaso dt ON dt.id_traspaso=t.id WHERE 1=1";
                fecha = "t.fecha_creado";
                orden = " GROUP BY t.id,t.tipo,so.descripcion,t.id_sucursal_origen,sd.descripcion,"
                        + "t.id_sucursal_destino,t.fecha_creado,t.estado,t.sincronizado,t.comentario ORDER BY t.id DESC";
            }
            // For this type, f.estado() holds the transfer kind. "SOLICITUD" sums requested
            // quantities and "ENVIO" sums applied ones. Any other value throws before any SQL is
            // built.
            case PRODUCTOS_TRASPASOS -> {
                String campo = "SOLICITUD".equals(f.estado()) ? "dt.cantidad_total_solicitada" : "dt.cantidad_total_aplicada";
                if (!Set.of("SOLICITUD", "ENVIO").contains(f.estado())) throw new IllegalArgumentException("Tipo de traspaso inválido");
                // The chosen quantity column is both summed and required to be positive, so
                // products with only zero quantities do not appear.
                sql = "SELECT dt.id_producto,dt.codigo_barras,dt.descripcion_producto,dt.presentacion,"
                        + "SUM(" + campo + ") AS piezas,COUNT(DISTINCT t.id) AS traspasos,"
                        + "MAX(t.fecha_creado) AS ultimo_traspaso "
                        + "FROM detalle_traspaso dt JOIN traspaso t ON t.id=dt.id_traspaso "
                        + "WHERE t.estado != 'CANCELADO' AND " + campo + " > 0";
                fecha = "t.fecha_creado";
                orden = " GROUP BY dt.id_producto,dt.codigo_barras,dt.descripcion_producto,dt.presentacion "
                        + "ORDER BY piezas DESC,dt.id_producto";
            }
            // Discount report for non-cancelled desktop sales. descuento_pesos adds (list − sale)
            // × cantidad only when the list price is higher: list 50, sale 40 and quantity 3 give
            // 30. descuento_pct is weighted by quantity: 10% on 1 unit and 20% on 3 units give (10
            // + 60) / 4 = 17.5.
            case DESCUENTOS -> {
                sql = "SELECT COALESCE(p.id,dv.id_producto) AS id,COALESCE(p.codigo_barras,'') AS codigo_barras,"
                        + "COALESCE(m.descripcion,'SIN MARCA') AS marca,COALESCE(c.descripcion,'SIN CLASIFICACIÓN') AS clasificacion,"
                        + "COALESCE(p.descripcion,'PRODUCTO NO DISPONIBLE') AS producto,SUM(dv.cantidad*dv.cantidad_presentacion) AS cantidad,"
                        + "SUM(CASE WHEN dv.precio_lista_original IS NOT NULL AND dv.precio_lista_original>dv.precio_venta "
                        + "THEN (dv.precio_lista_original-dv.precio_venta)*dv.cantidad ELSE 0 END) AS descuento_pesos,"
                        + "SUM(dv.descuento*dv.cantidad)/SUM(dv.cantidad) AS descuento_pct,MAX(v.fecha) AS fecha,"
                        + "SUM(CASE WHEN dv.precio_lista_original IS NULL THEN 1 ELSE 0 END) AS lineas_sin_precio_historico "
                        + "FROM detalle_venta dv JOIN venta v ON v.id=dv.id_venta "
                        + "LEFT JOIN producto p ON p.id=dv.id_producto LEFT JOIN marca m ON m.id=p.id_marca "
                        + "LEFT JOIN clasificacion c ON c.id=p.id_clasificacion "
                        + "WHERE dv.cantidad>0 AND dv.descuento>0 AND v.estado!='CANCELADO' AND COALESCE(v.is_app,0)=0";
                fecha = "v.fecha";
                entidad = "v.id_cliente";
                orden = " GROUP BY COALESCE(p.id,dv.id_producto),p.codigo_barras,m.descripcion,c.descripcion,p.descripcion "
                        + "ORDER BY descuento_pesos DESC,COALESCE(p.id,dv.id_producto)";
            }
            // Products that have no positive, non-cancelled sale (or purchase) line. The NOT
            // EXISTS subquery is left open here.
            case SIN_VENTAS_PERIODO, SIN_COMPRAS_PERIODO -> {
                boolean venta = tipo == ReporteTipo.SIN_VENTAS_PERIODO;
                sql = "SELECT p.id FROM producto p WHERE NOT EXISTS (SELECT 1 FROM "
                        + (venta ? "venta v JOIN detalle_venta dv ON dv.id_venta=v.id" : "compra v JOIN detalle_compra dv ON dv.id_compra=v.id")
                        + " WHERE dv.id_producto=p.id AND dv.cantidad>0 AND v.estado!='CANCELADO'";
                fecha = "v.fecha";
                entidad = venta ? "v.id_cliente" : "v.id_proveedor";
                // The leading ")" closes the NOT EXISTS. Every filter appended before orden
                // therefore lands inside the subquery and narrows which sales or purchases count,
                // not which products appear.
                orden = ") ORDER BY p.id";
            }
            default -> throw new IllegalArgumentException("Sección desconocida");
        }
        // Every case sets fecha, so the range fragment always targets that type's own date column.
        // Its parameters go first, because its fragment comes right after the base SQL and
        // extraSql.
        SqlFiltro filtroRango = SqlFiltro.rango(fecha, f.rango());
        StringBuilder out = new StringBuilder(sql).append(extraSql).append(filtroRango.sql());
        List<Object> p = new ArrayList<>(filtroRango.parametros());
        // The per-sale detail types must name a sale. extra ≤ 0 is rejected instead of returning
        // every line.
        if (Set.of(ReporteTipo.LINEAS_VENTA, ReporteTipo.PAQUETES_VENTA, ReporteTipo.LOTES_VENTA).contains(tipo)) {
            if (extra <= 0) throw new IllegalArgumentException("Se requiere una venta para el detalle");
            out.append(" AND dv.id_venta = ?");
            p.add(extra);
        }
        // The same estado value that chose the quantity column becomes the t.tipo filter, so
        // summed quantities and transfer kind always agree.
        if (tipo == ReporteTipo.PRODUCTOS_TRASPASOS) { out.append(" AND t.tipo = ?"); p.add(f.estado()); }
        // A positive cajaId is applied only where the query exposes a caja column. Any other type
        // throws rather than ignoring the filter.
        if (f.cajaId() > 0) {
            String campoCaja = switch (tipo) {
                case PRODUCTOS_VENTAS, PRODUCTOS_LOTES_VENTAS, PRODUCTOS_COMPRAS, COMPRAS,
                     PRESENTACIONES_VENTAS, PRESENTACIONES_COMPRAS, DETALLE_COMPRAS, DETALLE_VENTAS, VENTAS -> "v.id_caja";
                case MOVIMIENTOS, RESUMEN_MOVIMIENTOS -> "cm.id_caja";
                case CORTES -> "cc.id_caja";
                case SESIONES, RESUMEN_SESIONES -> "id_caja";
                default -> throw new IllegalArgumentException("Filtro de caja no soportado en esta sección");
            };
            out.append(" AND ").append(campoCaja).append(" = ?"); p.add(f.cajaId());
        }
        // A positive entidadId on a type without a customer or supplier column is rejected. When
        // entidad is set, the filter uses that type's own column: v.id_cliente for sales,
        // v.id_proveedor for purchases, f.id_cliente for invoices.
        if (entidad == null && f.entidadId() > 0) throw new IllegalArgumentException("Filtro de entidad no soportado");
        if (entidad != null && f.entidadId() > 0) { out.append(" AND ").append(entidad).append(" = ?"); p.add(f.entidadId()); }
        // These types all alias a sale or purchase as v, so the state and origin filters can use
        // v.estado and v.is_app.
        if (tipo == ReporteTipo.VENTAS || tipo == ReporteTipo.COMPRAS
                || tipo == ReporteTipo.PRODUCTOS_VENTAS
                || tipo == ReporteTipo.PRODUCTOS_LOTES_VENTAS
                || tipo == ReporteTipo.PRODUCTOS_COMPRAS
                || tipo == ReporteTipo.DETALLE_VENTAS
                || tipo == ReporteTipo.SIN_VENTAS_PERIODO
                || tipo == ReporteTipo.SIN_COMPRAS_PERIODO
                || tipo == ReporteTipo.PRESENTACIONES_VENTAS
                || tipo == ReporteTipo.PRESENTACIONES_COMPRAS
                || tipo == ReporteTipo.DETALLE_COMPRAS
                || tipo == ReporteTipo.HISTORICO_PRECIOS_COMPRA) {
            if (!"TODOS".equals(f.estado())) { out.append(" AND v.estado = ?"); p.add(f.estado()); }
            // Detail sale lines hide cancelled sales unless cancelled ones were asked for. With
            // estado "PAGADO", for example, both "v.estado = ?" and "v.estado != 'CANCELADO'" are
            // appended.
            if (tipo == ReporteTipo.DETALLE_VENTAS && !"CANCELADO".equals(f.estado())) out.append(" AND v.estado != 'CANCELADO'");
            if (f.origen() == FiltroReporte.OrigenFiltro.APP) out.append(" AND v.is_app = 1");
            // Desktop origin treats NULL is_app as 0, matching how PRODUCTOS_VENTAS splits its
            // columns.
            if (f.origen() == FiltroReporte.OrigenFiltro.ESCRITORIO) out.append(" AND COALESCE(v.is_app,0) = 0");
        } else if (tipo != ReporteTipo.PRODUCTOS_TRASPASOS && !"TODOS".equals(f.estado())) {
            // En PRODUCTOS_TRASPASOS el estado llega como SOLICITUD o ENVIO y ya se usó como tipo de traspaso.
            if (tipo != ReporteTipo.TRASPASOS && tipo != ReporteTipo.RESUMEN_TRASPASOS) {
                // Outside the v-based types, only TRASPASOS and RESUMEN_TRASPASOS accept a state,
                // which they apply to t.estado.
                throw new IllegalArgumentException("Filtro de estado no soportado");
            }
            out.append(" AND t.estado = ?");
            p.add(f.estado());
        }
        // Origin is checked separately from state. The set must stay the same as the type list in
        // the state block above, otherwise a chosen origin could be silently skipped or wrongly
        // rejected.
        if (f.origen() != FiltroReporte.OrigenFiltro.TODOS && !Set.of(
                ReporteTipo.VENTAS, ReporteTipo.COMPRAS, ReporteTipo.PRODUCTOS_VENTAS,
                ReporteTipo.PRODUCTOS_LOTES_VENTAS, ReporteTipo.PRODUCTOS_COMPRAS,
                ReporteTipo.DETALLE_VENTAS, ReporteTipo.SIN_VENTAS_PERIODO,
                ReporteTipo.SIN_COMPRAS_PERIODO,
                ReporteTipo.PRESENTACIONES_VENTAS, ReporteTipo.PRESENTACIONES_COMPRAS,
                ReporteTipo.DETALLE_COMPRAS, ReporteTipo.HISTORICO_PRECIOS_COMPRA
                ).contains(tipo)) {
            throw new IllegalArgumentException("Filtro de origen no soportado");
        }
        // The prefix match covers PRESENTACIONES_VENTAS, PRESENTACIONES_COMPRAS, DETALLE_COMPRAS,
        // DETALLE_VENTAS and both DETALLE_PAGOS types. Together with HISTORICO_PRECIOS_COMPRA,
        // each of them needs a positive extra.
        if (tipo.name().startsWith("PRESENTACIONES_") || tipo.name().startsWith("DETALLE_")
                || tipo == ReporteTipo.HISTORICO_PRECIOS_COMPRA) {
            if (extra <= 0) throw new IllegalArgumentException("Se requiere un producto para el detalle");
            // Payment details filter on the sale or purchase id column of their unaliased table.
            // The other types filter lines by product.
            String columna = switch (tipo) {
                case DETALLE_PAGOS_VENTA -> "id_venta";
                case DETALLE_PAGOS_COMPRA -> "id_compra";
                default -> "dv.id_producto";
            };
            out.append(" AND ").append(columna).append(" = ?");
            p.add(extra);
        }
        // orden is appended last because it holds the GROUP BY, ORDER BY or the closing
        // parenthesis, all of which must follow every WHERE condition. The parameter list is then
        // in the same order as the placeholders.
        return new Consulta(out.append(orden).toString(), List.copyOf(p));
    }
}
