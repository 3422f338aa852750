/*
 * Single entry point for saving catalog records. Entities are converted to API field maps and sent
 * to ApiCatalogo when the additional register is active, or to a local EntityRepository otherwise.
 * Employees also carry a permissions map with twelve module entries. puedeGestionar combines the
 * catalog check with the same register flag.
 */
package modelo.catalogo;

import java.util.LinkedHashMap;
import java.util.Map;

import javalin.client.CatalogoClient;
import javalin.service.EntityMapper;
import javalin.service.EntityRepository;
import modelo.EntidadBase;
import modelo.cliente.Cliente;
import modelo.cliente.Doctor;
import modelo.cliente.Employee;
import modelo.cliente.EmployeePermissions;
import modelo.cliente.Proveedor;
import modelo.zona.Zona;

public final class Sincronizador {

  private static boolean esSincronizable(String catalogo) {
    // "empleado_permisos" counts as syncable even though it has no REST route of its own.
    return Catalogo.RUTAS.containsKey(catalogo) || catalogo.equals("empleado_permisos");
  }

  public static boolean puedeGestionar(String catalogo) {
    return esSincronizable(catalogo) && CatalogoClient.isCajaAdicionalActiva();
  }

  private static final class ServiceHolder {
    /**
     * Holder idiom: the JVM creates the repository once, on the first local save, when this class
     * is initialised.
     */
    static final EntityRepository SERVICE = new EntityRepository();
  }

  /**
   * A null id means create; on the remote path the returned map always has a positive id.
   */
  public static Map<String, Object> enviarRegistro(String catalogo, Integer id, Map<String, Object> datos) {
    if (CatalogoClient.isCajaAdicionalActiva()) {
      return modelo.catalogo.ApiCatalogo.INSTANCE.guardarRegistro(catalogo, id, datos);
    }
    return ServiceHolder.SERVICE.guardar(catalogo, id, datos);
  }

  public static void guardarRegistro(EntidadBase entidad, int id) {
    // The entity's table name is used as the catalog key, so it must equal one such as "cliente"
    // or "zona".
    enviarRegistro(entidad.getTable(), id, registroMap(entidad));
  }

  public static void setActivo(String catalogo, int id, boolean activo) {
    // Sends only the active flag, e.g. setActivo("zona", 3, false) sends {isActive=false} for zona
    // 3.
    enviarRegistro(catalogo, id, Map.of(Catalogo.campoActivo(catalogo), activo));
  }

  // Un empleado nuevo se envía sin id para que el servidor lo asigne
  public static void guardarEmpleado(Employee empleado, EmployeePermissions permisos, boolean nuevo) {
    Map<String, Object> datos = registroMap(empleado);
    datos.put("permisos", permisosMap(permisos));
    // The returned id is written back, so a new employee takes the id assigned by the server; the
    // reply must contain a numeric id.
    empleado.setId(((Number) enviarRegistro("empleado", nuevo ? null : empleado.getId(), datos).get("id")).intValue());
  }

  public static Map<String, Object> permisosMap(EmployeePermissions permisos) {
    Map<String, Object> datos = new LinkedHashMap<>();
    Object[] fila = permisos.getFilaTabla();
    // Positions 1 to 12 of the permissions row become modulo1 to modulo12, and position 0 is not
    // sent, matching the row that ApiCatalogo.buscarFilas rebuilds.
    for (int i = 1; i <= 12; i++) {
      datos.put("modulo" + i, fila[i]);
    }
    return datos;
  }

  public static Map<String, Object> registroMap(EntidadBase entidad) {
    Map<String, Object> datos = new LinkedHashMap<>();
    if (entidad instanceof Cliente cliente) {
      datos.putAll(EntityMapper.customerToMap(cliente));
      // The id travels as the separate enviarRegistro argument, not inside the body.
      datos.remove("id");
    } else if (entidad instanceof Proveedor proveedor) {
      datos.putAll(EntityMapper.supplierToMap(proveedor));
      datos.remove("id");
    } else if (entidad instanceof Employee empleado) {
      datos.put("nombre", empleado.getNombre());
      datos.put("apellidoPaterno", empleado.getApellidos());
      datos.put("telefono", empleado.getTelefono());
      datos.put("email", empleado.getEmail());
      datos.put("usuario", empleado.getUsuario());
      datos.put("claveAcceso", empleado.getClaveAcceso());
      datos.put("activo", empleado.getActivo());
      datos.put("rol", empleado.getRol());
    } else if (entidad instanceof Doctor doctor) {
      datos.put("nombre", doctor.getNombre());
      datos.put("telefono", doctor.getTelefono());
      datos.put("email", doctor.getEmail());
      datos.put("cedula", doctor.getCedula());
      datos.put("direccion", doctor.getDireccion());
      datos.put("comentario", doctor.getComentario());
    } else if (entidad instanceof Zona zona) {
      datos.put("nombre", zona.getNombre());
      datos.put("fechaEntrega", zona.getFechaEntrega());
      datos.put("status", zona.getStatus());
      datos.put("isActive", zona.isActive());
    } else {
      // Any other entity type is rejected before anything is sent.
      throw new IllegalArgumentException("Modelo no soportado: " + entidad.getTable());
    }
    return datos;
  }
}
