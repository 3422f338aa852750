/*
 * Mirrors a record the server has saved into the in-memory cache for its catalog. cliente goes to
 * RecordCache, proveedor to DetailCache, empleado to UserCache, medico to ProfileCache and zona to
 * ConfigCache. For medico and zona an inactive record is removed from its cache rather than
 * stored.
 */
package modelo.catalogo;

import app.cache.ConfigCache;
import app.cache.DetailCache;
import app.cache.ProfileCache;
import app.cache.RecordCache;
import app.cache.UserCache;

import java.util.Map;

import javalin.service.EntityMapper;
import modelo.cliente.Cliente;
import modelo.cliente.Doctor;
import modelo.cliente.Employee;
import modelo.cliente.Proveedor;
import modelo.zona.Zona;

public final class Persistidor {

  public static void guardar(String catalogo, Map<String, Object> datos) {
    // datos must hold a numeric id: a missing one throws NullPointerException and a non-number
    // throws ClassCastException.
    int id = ((Number) datos.get("id")).intValue();
    switch (catalogo) {
      case "cliente" -> {
        Cliente cliente = EntityMapper.customerFromMap(datos);
        // The id read above overrides whatever EntityMapper set.
        cliente.setId(id);
        RecordCache.put(cliente);
      }
      case "proveedor" -> DetailCache.put(new Proveedor(
          id,
          EntityMapper.getString(datos, "nombre"),
          EntityMapper.getString(datos, "telefono"),
          EntityMapper.getString(datos, "email"),
          EntityMapper.getString(datos, "comentario"),
          EntityMapper.getString(datos, "diasPedido"),
          EntityMapper.getString(datos, "diasEntrega"),
          EntityMapper.getBoolean(datos, "activo")
      ));
      case "empleado" -> UserCache.put(new Employee(
          id,
          EntityMapper.getString(datos, "nombre"),
          EntityMapper.getString(datos, "apellidoPaterno"),
          EntityMapper.getString(datos, "telefono"),
          EntityMapper.getString(datos, "email"),
          EntityMapper.getString(datos, "usuario"),
          EntityMapper.getString(datos, "claveAcceso"),
          EntityMapper.getBoolean(datos, "activo"),
          EntityMapper.getString(datos, "rol")
      ));
      case "medico" -> {
        // Only visible doctors stay cached; hiding one evicts it by id.
        if (EntityMapper.getBoolean(datos, "visible")) {
          ProfileCache.put(new Doctor(
              id,
              EntityMapper.getString(datos, "nombre"),
              EntityMapper.getString(datos, "telefono"),
              EntityMapper.getString(datos, "email"),
              EntityMapper.getString(datos, "cedula"),
              EntityMapper.getString(datos, "direccion"),
              EntityMapper.getString(datos, "comentario")
          ));
        } else {
          ProfileCache.removeById(id);
        }
      }
      case "zona" -> {
        if (EntityMapper.getBoolean(datos, "isActive")) {
          // Stored entries always carry active true, since inactive zones take the removal branch.
          ConfigCache.put(new Zona(
              id,
              EntityMapper.getString(datos, "nombre"),
              EntityMapper.getString(datos, "fechaEntrega"),
              EntityMapper.getString(datos, "status"),
              true
          ));
        } else {
          ConfigCache.removeById(id);
        }
      }
      // guardarRegistro in ApiCatalogo resolves the route first, so unknown catalogs from that
      // path throw there before reaching this point.
      default -> throw new IllegalArgumentException("Catálogo desconocido");
    }
  }
}
