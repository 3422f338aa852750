package javalin.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import conexion.DatabaseConnectionManager;
import lombok.SneakyThrows;
import modelo.reportes.ConnectionSource;

public final class RutaZonaService {
    private final ConnectionSource provider;

    /**
     * Crea el servicio usando el gestor de conexiones compartido.
     */
    public RutaZonaService() {
        this(() -> DatabaseConnectionManager.getInstance().getConnection());
    }

    /**
     * Crea el servicio con el proveedor de conexiones indicado.
     *
     * @param provider Proveedor de conexiones.
     */
    private RutaZonaService(ConnectionSource provider) {
        this.provider = provider;
    }

    /**
     * Lista las líneas agregadas de ventas de ruta pendientes cuya zona
     * (la de la venta o, si no tiene, la del cliente) coincide con la indicada.
     *
     * @param idZona Identificador de la zona.
     * @return Lista de vectores con producto, presentación, cantidad, precio,
     * importe y ganancia.
     */
    @SneakyThrows
    public ArrayList<String[]> listarPendientesPorZona(int idZona) {
        // Ids of zero or below are rejected before querying.
        if (idZona <= 0) {
            throw new IllegalArgumentException("Zona inválida");
        }
        // A zone set on the sale through venta_zona wins, and the client's zone is the fallback.
        // Only pending route sales count. Lines are summed per product, presentation and price, so
        // one product sold at two prices gives two rows.
        var sql = "SELECT dv.id_producto,dv.presentacion,SUM(dv.cantidad),dv.precio_venta,"
            + "SUM(dv.importe),SUM(dv.ganancia) FROM venta v "
            + "INNER JOIN detalle_venta dv ON dv.id_venta=v.id "
            + "INNER JOIN cliente c ON c.id=v.id_cliente "
            + "LEFT JOIN venta_zona vz ON vz.id_venta=v.id "
            + "WHERE COALESCE(vz.id_zona,c.id_zona)=? AND v.is_ruta=1 AND v.status_ruta='PENDIENTE' "
            + "GROUP BY dv.id_producto,dv.presentacion,dv.precio_venta";
        var lista = new ArrayList<String[]>();
        try (Connection cn = provider.open()) {
            if (cn == null) {
                throw new SQLException("No hay conexión para consultar la zona");
            }
            try (PreparedStatement ps = cn.prepareStatement(sql)) {
                ps.setInt(1, idZona);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // All six columns are read as text, sums included, so callers must parse
                        // them. A SQL NULL stays null in the array.
                        String[] fila = new String[6];
                        for (int i = 0; i < fila.length; i++) {
                            fila[i] = rs.getString(i + 1);
                        }
                        lista.add(fila);
                    }
                }
            }
        }
        return lista;
    }
}
