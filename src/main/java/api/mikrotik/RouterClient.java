package api.mikrotik;

import java.util.List;
import java.util.Map;

/**
 * Contrato comun de los clientes contra el router: consulta,
 * ejecucion de comandos y alta, cambio y baja de registros
 * dentro de un recurso indicado por su ruta.
 */
public interface RouterClient {

    /** Consulta uno o varios registros del recurso indicado por {@code path}. */
    List<Map<String, String>> query(String path, Map<String, String> filters);

    /** Ejecuta un comando de accion sobre el recurso indicado. */
    String execute(String path, Map<String, String> params);

    /** Actualiza el registro identificado por {@code id} dentro del recurso. */
    void update(String path, String id, Map<String, String> params);

    /** Elimina el registro identificado por {@code id} dentro del recurso. */
    void remove(String path, String id);

    /** Crea un registro nuevo dentro del recurso indicado. */
    void add(String path, Map<String, String> params);
}
