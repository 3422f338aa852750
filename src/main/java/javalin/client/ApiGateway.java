package javalin.client;

import java.util.List;
import java.util.Map;

/**
 * Contrato de operaciones sobre compras: valores por defecto, listado de registros,
 * cancelación, alta de compra y alta de detalle.
 */
public interface ApiGateway {

    /** Valores por defecto. */
    Map<String, Object> getDefaults();

    /** Lista de registros. */
    List<Map<String, Object>> listarRegistros();

    /** Cancela un registro de compra. */
    Map<String, Object> cancelar(int idCompra, int idCaja, int idEmpleado);

    /** Registra una compra a partir de la solicitud dada. */
    Map<String, Object> registrarCompra(Map<String, Object> request);

    /** Inserta el detalle de una compra. */
    int registrarDetalle(int idCompra, int idProveedor, modelo.producto.Producto producto,
                         float importe, String comentario, float cantidad, String presentacion);
}
