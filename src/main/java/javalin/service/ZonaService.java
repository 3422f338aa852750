package javalin.service;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ZonaService {
    private final EntityRepository repository;

    /**
     * Crea el servicio con el repositorio genérico de entidades.
     */
    public ZonaService() {
        this(new EntityRepository());
    }

    /**
     * Crea el servicio con el repositorio indicado.
     *
     * @param repository Repositorio genérico usado para la tabla {@code zona}.
     */
    private ZonaService(EntityRepository repository) {
        this.repository = repository;
    }

    /**
     * Obtiene zonas mapeando la tabla {@code zona} usando
     * {@link modelo.catalogo.Catalogo#obtenerCampos(String)}.
     *
     * @param activo Criterio opcional de estado. Si es {@code null}, no filtra
     * por estado.
     * @return Lista de campos registrados por el catálogo.
     */
    public List<Map<String, Object>> listar(Boolean activo) {
        // A null filter lists every zone. Otherwise only rows whose active column is 1 or 0 are
        // returned.
        return repository.listar("zona", activo, false);
    }

    /**
     * Busca una zona mapeando sus columnas con {@link modelo.catalogo.Catalogo}.
     *
     * @param id Identificador positivo.
     * @return Campos de la zona.
     */
    public Optional<Map<String, Object>> buscar(int id) {
        // The repository throws NotFoundException for a missing id instead of returning null, so
        // this Optional is never empty.
        return Optional.of(repository.buscarPorId("zona", id, false));
    }

    /**
     * Crea una zona con los datos recibidos.
     *
     * @param datos Campos de la zona.
     * @return Registro creado.
     */
    public Map<String, Object> crear(Map<String, Object> datos) {
        // A null id means insert. Catalog defaults fill the missing fields, and a blank nombre is
        // rejected.
        return repository.guardar("zona", null, datos);
    }

    /**
     * Actualiza una zona existente usando el mapeo de {@link modelo.catalogo.Catalogo}.
     *
     * @param id Identificador positivo.
     * @param datos Campos de la tabla {@code zona}.
     * @return Registro actualizado mapeado.
     */
    public Map<String, Object> actualizar(int id, Map<String, Object> datos) {
        return repository.guardar("zona", id, datos);
    }

    /**
     * Implementa eliminación lógica marcando {@code isActive=false}.
     *
     * @param id Identificador positivo.
     */
    public void desactivar(int id) {
        // Goes through an update, so the zone must exist. It takes effect only if the zona catalog
        // maps isActive, because unmapped keys are dropped.
        repository.guardar("zona", id, Map.of("isActive", Boolean.FALSE));
    }
}
