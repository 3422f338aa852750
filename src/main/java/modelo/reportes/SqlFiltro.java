/*
 * Pairs an SQL fragment with its positional parameters. rango and operacion build " AND ..."
 * clauses from report filters for appending to a query. prepare binds the parameters in order on a
 * new PreparedStatement that the caller closes.
 */
package modelo.reportes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public record SqlFiltro(String sql, List<Object> parametros) {
    /**
     * The parameters are copied into an immutable list; toString returns only the SQL.
     */
    public SqlFiltro { parametros = List.copyOf(parametros); }
    @Override public String toString() { return sql; }

    /**
     * If binding fails, the statement is closed before the exception propagates, so nothing leaks.
     */
    public PreparedStatement prepare(Connection conexion, String consulta) throws SQLException {
        PreparedStatement stmt = conexion.prepareStatement(consulta);
        try {
            for (int i = 0; i < parametros.size(); i++) stmt.setObject(i + 1, parametros.get(i));
            return stmt;
        } catch (SQLException ex) {
            stmt.close();
            throw ex;
        }
    }

    /** Construye un rango semiabierto sobre una columna de fecha permitida. */
    public static SqlFiltro rango(String columna, RangoReporte rango) {
        // The column is concatenated into SQL, so only these names are allowed; any other throws
        // IllegalArgumentException.
        if (!Set.of("v.fecha", "cm.fecha", "fecha", "t.fecha_creado", "cp.fecha", "dvp.fecha", "dv.fecha", "cc.fecha", "f.fecha_emision").contains(columna))
            throw new IllegalArgumentException("Columna no permitida");
        // A null start yields an empty fragment, meaning no date restriction.
        if (rango.inicio() == null) return new SqlFiltro("", List.of());
        return new SqlFiltro(" AND " + columna + " >= ? AND " + columna + " < ?",
                List.of(rango.inicio().toString(), rango.finExclusivo().toString()));
    }

    /** Construye los filtros de operación sobre el alias v. */
    public static SqlFiltro operacion(boolean ventas, FiltroReporte filtro) {
        SqlFiltro base = rango("v.fecha", filtro.rango());
        StringBuilder sql = new StringBuilder(base.sql);
        List<Object> parametros = new ArrayList<>(base.parametros);
        if (filtro.entidadId() > 0) {
            sql.append(ventas ? " AND v.id_cliente = ?" : " AND v.id_proveedor = ?");
            parametros.add(filtro.entidadId());
        }
        if (!"TODOS".equals(filtro.estado())) { sql.append(" AND v.estado = ?"); parametros.add(filtro.estado()); }
        if (filtro.cajaId() > 0) { sql.append(" AND v.id_caja = ?"); parametros.add(filtro.cajaId()); }
        if (filtro.origen() == FiltroReporte.OrigenFiltro.APP) sql.append(" AND v.is_app = 1");
        // A null is_app counts as a desktop sale.
        if (filtro.origen() == FiltroReporte.OrigenFiltro.ESCRITORIO) sql.append(" AND COALESCE(v.is_app,0) = 0");
        return new SqlFiltro(sql.toString(), parametros);
    }
}
