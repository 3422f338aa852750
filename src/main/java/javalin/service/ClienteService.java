package javalin.service;

import java.util.List;
import java.util.Map;

/**
 * Ids arrive as Long and are narrowed with intValue, so a value above Integer.MAX_VALUE wraps to
 * another id, and a null id throws NullPointerException. Deletion removes the row physically and
 * evicts it from the record cache.
 */
public final class ClienteService {
    private final EntityRepository repository;
    /**
     * Crea el servicio de clientes con su repositorio.
     */
    public ClienteService() { this(new EntityRepository()); }
    /**
     * Crea el servicio con el repositorio indicado.
     *
     * @param repository Repositorio genérico para gestionar entidades.
     */
    private ClienteService(EntityRepository repository) { this.repository = repository; }
    /**
     * Lista clientes, filtrando opcionalmente por estado.
     *
     * @param activo Estado solicitado.
     */
    public List<Map<String, Object>> listar(Boolean activo) { return repository.listar("cliente", activo, false); }
    /**
     * Devuelve el cliente cruzando las columnas reales de su tabla con el catálogo del proyecto.
     *
     * @param id Identificador positivo.
     * @return Campos del cliente.
     */
    public Map<String, Object> buscar(Long id) { return repository.buscarPorId("cliente", id.intValue(), false); }
    /**
     * Crea un cliente a partir de los datos recibidos.
     *
     * @param datos Campos del cliente.
     * @return Datos persistidos.
     */
    public Map<String, Object> crear(Map<String, Object> datos) { return repository.guardar("cliente", null, datos); }
    /**
     * @param id Identificador positivo.
     * @param datos Campos reales del catálogo.
     * @return Cliente actualizado.
     */
    public Map<String, Object> actualizar(Long id, Map<String, Object> datos) { return repository.guardar("cliente", id.intValue(), datos); }
    /**
     * Elimina físicamente el cliente.
     */
    public void eliminar(Long id) { repository.eliminar(id.intValue()); }
}
