package javalin.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import conexion.DatabaseConnectionManager;
import lombok.SneakyThrows;
import modelo.reportes.ConnectionSource;

public final class VentaPagosService {
    private final ConnectionSource provider;

    /**
     * Crea el servicio usando el gestor de conexiones compartido.
     */
    public VentaPagosService() {
        this(() -> DatabaseConnectionManager.getInstance().getConnection());
    }

    /**
     * Crea el servicio con el proveedor de conexiones indicado.
     *
     * @param provider Proveedor de conexiones.
     */
    private VentaPagosService(ConnectionSource provider) { this.provider = provider; }

    /**
     * Calcula totales cobrados por método de pago a partir de la tabla
     * {@code venta_pagos}.
     *
     * @param idVenta Identificador de la venta.
     * @return Arreglo con total efectivo, tarjeta y transferencia.
     */
    @SneakyThrows
    public float[] sumarPagosPorMetodo(int idVenta) {
        // Ids of zero or below are rejected before any connection is opened.
        if (idVenta <= 0) {
            throw new IllegalArgumentException("Venta inválida");
        }
        // Index 0 is cash, 1 card and 2 transfer. A sale with no payment rows returns all zeros.
        var totales = new float[3];
        try (Connection cn = provider.open()) {
            if (cn == null) {
                throw new SQLException("Conexión no disponible");
            }
            try (PreparedStatement ps = cn.prepareStatement(
                    "SELECT comprobante,movimiento,monto_abonado FROM venta_pagos WHERE id_venta=?")) {
                ps.setInt(1, idVenta);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Receipt and movement are joined and uppercased with ROOT so matching
                        // does not depend on the default locale. A null column becomes the text
                        // "NULL".
                        var clave = (rs.getString(1) + " " + rs.getString(2)).toUpperCase(Locale.ROOT);
                        var monto = rs.getFloat(3);
                        // Order matters: a row naming both TRANSFERENCIA and TARJETA counts only
                        // as transfer, and a row matching none of the three is ignored.
                        if (clave.contains("TRANSFERENCIA")) {
                            totales[2] += monto;
                        } else if (clave.contains("TARJETA")) {
                            totales[1] += monto;
                        } else if (clave.contains("EFECTIVO")) {
                            totales[0] += monto;
                        }
                    }
                }
            }
        }
        return totales;
    }

}
