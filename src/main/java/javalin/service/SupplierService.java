package javalin.service;

import java.util.List;
import java.util.Map;

/** Servicio para gestionar proveedores. */
public final class SupplierService {

  private final EntityRepository repository;

  public SupplierService() {
    // The default constructor uses a new EntityRepository for each service.
    this(new EntityRepository());
  }

  private SupplierService(EntityRepository repository) {
    this.repository = repository;
  }

  /**
   * Lista los proveedores filtrando por activo.
   *
   * @param isActivo Filtro de activo
   * @return Lista de proveedores
   */
  public final List<Map<String, Object>> listByActive(Boolean isActivo) {
    return repository.listar("proveedor", isActivo, false);
  }

  /**
   * Obtiene un proveedor por ID.
   *
   * @param id ID del proveedor
   * @return Proveedor
   */
  public final Map<String, Object> findById(Long id) {
    // id must be non-null; intValue keeps only the low 32 bits of larger values.
    return repository.buscarPorId("proveedor", id.intValue(), false);
  }

  /**
   * Crea un nuevo proveedor.
   *
   * @param data Datos del proveedor
   * @return Resultado de guardar
   */
  public final Map<String, Object> save(Map<String, Object> data) {
    // A null id means create; update passes the existing id instead.
    return repository.guardar("proveedor", null, data);
  }

  /**
   * Actualiza un proveedor existente.
   *
   * @param id ID del proveedor
   * @param data Datos a actualizar
   * @return Resultado de guardar
   */
  public final Map<String, Object> update(Long id, Map<String, Object> data) {
    return repository.guardar("proveedor", id.intValue(), data);
  }
}
