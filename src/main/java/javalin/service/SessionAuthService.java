/*
 * Handles sign-in, supervisor authorization and sign-out, plus employee reads and writes, on top
 * of EntityRepository. Login and authorize find an employee by user name among the active records,
 * compare the access key, and return an ApiResponse holding an HTTP-style status and a body map.
 * Login and logout write a row to historial_sesion. Employee views are rebuilt through the
 * Employee model, and the permisosApp flags are derived from the modulo10 string in the record's
 * permisos map.
 */
package javalin.service;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import modelo.cliente.Employee;
import modelo.reportes.ConnectionSource;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SessionAuthService {
  private final EntityRepository catalog;
  private final ConnectionSource connections;

  public SessionAuthService() {
    this(new EntityRepository(), () -> DatabaseConnectionManager.getInstance().getConnection());
  }

  private SessionAuthService(EntityRepository catalog, ConnectionSource connections) {
    this.catalog = catalog;
    this.connections = connections;
  }

  /**
   * Returns 404 for an unknown user, 401 for a wrong key (with idEmpleado in the body), and 200
   * with the employee minus key and permisos fields. Each outcome is logged first, and a failed
   * log write throws instead of returning.
   */
  public final ApiResponse login(Map<String, Object> params) {
    String usuario = getText(params, "usuario"), clave = getText(params, "claveAcceso"), comentario = getText(params,
        "comentario");
    int idCaja = getIntValue(params, "idCaja");
    if (comentario.isEmpty())
      comentario = "USUARIO : " + usuario;
    Map<String, Object> employee = findEmployeeByUser(usuario);
    if (employee == null) {
      // No employee id exists for an unknown user, so the failure is logged under id 1.
      logSession(1, idCaja, "FALLO AL INICIAR SESION", "USUARIO NO ENCONTRADO [" + usuario + "]");
      return new ApiResponse(404, errorBody("USUARIO_NO_ENCONTRADO"));
    }
    int empleadoId = getIntValue(employee, "id");
    if (!getText(employee, "claveAcceso").equals(clave)) {
      logSession(empleadoId, idCaja, "FALLO AL INICIAR SESION", "CONTRASEÑA INVÁLIDA [USUARIO : " + usuario + "]");
      Map<String, Object> body = errorBody("CONTRASENA_INVALIDA");
      body.put("idEmpleado", empleadoId);
      return new ApiResponse(401, body);
    }
    logSession(empleadoId, idCaja, "SESION INICIADA", comentario);
    return new ApiResponse(200, sanitizeEmployee(employee));
  }

  /**
   * Logs nothing. A blank role passes, and otherwise only ADMINISTRADOR or SUPERVISOR, in any
   * case, get 200.
   */
  public final ApiResponse authorize(Map<String, Object> params) {
    Map<String, Object> employee = findEmployeeByUser(getText(params, "usuario"));
    if (employee == null || !getText(employee, "claveAcceso").equals(getText(params, "claveAcceso")))
      return new ApiResponse(401, errorBody("CREDENCIALES_INVALIDAS"));
    String rol = getText(employee, "rol");
    if (!rol.isEmpty() && !"ADMINISTRADOR".equalsIgnoreCase(rol) && !"SUPERVISOR".equalsIgnoreCase(rol))
      return new ApiResponse(403, errorBody("ROL_NO_AUTORIZADO"));
    return new ApiResponse(200, sanitizeEmployee(employee));
  }

  public final ApiResponse logout(Map<String, Object> params) {
    // Missing idEmpleado, idCaja or comentario become 0, 0 and "" through the helpers.
    logSession(getIntValue(params, "idEmpleado"), getIntValue(params, "idCaja"), "SESION FINALIZADA",
        getText(params, "comentario"));
    return new ApiResponse(200, Map.of("ok", true));
  }

  private Map<String, Object> findEmployeeByUser(String usuario) {
    // Scans only active employees (Boolean.TRUE), matching the user name exactly and
    // case-sensitively. The first match wins, and null is returned when none matches.
    for (Map<String, Object> employee : catalog.listar("empleado", Boolean.TRUE, false))
      if (getText(employee, "usuario").equals(usuario))
        return employee;
    return null;
  }

  /**
   * Opens its own connection per entry, always records "localhost" as the address, and wraps
   * SQLException in IllegalStateException.
   */
  private void logSession(int empleadoId, int idCaja, String status, String comentario) {
    String sql = "INSERT INTO historial_sesion (id_empleado, fecha, status, id_caja, ip_address, comentario) VALUES (?,?,?,?,?,?)";
    try (Connection c = connections.open();
        PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setInt(1, empleadoId);
      ps.setString(2, AppUtils.currentDateTime());
      ps.setString(3, status);
      ps.setInt(4, idCaja);
      ps.setString(5, "localhost");
      ps.setString(6, comentario);
      ps.executeUpdate();
    } catch (SQLException ex) {
      throw new IllegalStateException("No se pudo registrar la sesión", ex);
    }
  }

  /**
   * Copies the map, then strips the key under both spellings and permisos.
   */
  private static Map<String, Object> sanitizeEmployee(Map<String, Object> employee) {
    Map<String, Object> result = new LinkedHashMap<>(employee);
    result.remove("claveAcceso");
    result.remove("clave_acceso");
    result.remove("permisos");
    return result;
  }

  private static Map<String, Object> errorBody(String code) {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("error", code);
    body.put("message", code);
    return body;
  }

  /**
   * Returns "" for a null map, a missing key or a null value.
   */
  private static String getText(Map<String, Object> map, String key) {
    Object value = map == null ? null : map.get(key);
    return value == null ? "" : String.valueOf(value);
  }

  /**
   * Numbers are truncated, numeric text is trimmed and parsed, and anything else gives 0. For
   * example, " 7 " gives 7, "abc" gives 0 and 3.9 gives 3.
   */
  private static int getIntValue(Map<String, Object> map, String key) {
    Object value = map == null ? null : map.get(key);
    if (value instanceof Number number)
      return number.intValue();
    try {
      return value == null || String.valueOf(value).isBlank() ? 0 : Integer.parseInt(String.valueOf(value).trim());
    } catch (NumberFormatException ex) {
      return 0;
    }
  }

  public final List<Map<String, Object>> listEmployees(Boolean active, boolean includePermisos) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (Map<String, Object> employee : catalog.listar("empleado", active, true))
      result.add(toEmployeeView(employee, includePermisos));
    return result;
  }

  public final Map<String, Object> getEmployee(int id, boolean includeInactive, boolean includePermisos) {
    Map<String, Object> employee = catalog.buscarPorId("empleado", id, true);
    // Only a Boolean TRUE in activo counts as active.
    if (!includeInactive && !Boolean.TRUE.equals(employee.get("activo")))
      return null;
    return toEmployeeView(employee, includePermisos);
  }

  public final Map<String, Object> createEmployee(Map<String, Object> data) {
    // The permisos map is returned only when the input carried one.
    return toEmployeeView(catalog.guardar("empleado", null, data), data.containsKey("permisos"));
  }

  public final Map<String, Object> updateEmployee(int id, Map<String, Object> data) {
    return toEmployeeView(catalog.guardar("empleado", Integer.valueOf(id), data), data.containsKey("permisos"));
  }

  /**
   * The record's id must be a Number. The access key passes through Employee but is never copied
   * into the output map.
   */
  private Map<String, Object> toEmployeeView(Map<String, Object> employee, boolean includePermisos) {
    Map<String, Object> permisos = (Map<String, Object>) employee.get("permisos");
    Employee modelo = new Employee(((Number) employee.get("id")).intValue(), EntityMapper.getString(employee, "nombre"),
        EntityMapper.getString(employee, "apellidoPaterno"), EntityMapper.getString(employee, "telefono"),
        EntityMapper.getString(employee, "email"),
        EntityMapper.getString(employee, "usuario"), EntityMapper.getString(employee, "claveAcceso"),
        Boolean.TRUE.equals(employee.get("activo")), EntityMapper.getString(employee, "rol"));
    Map<String, Object> details = toEmployeeMap(modelo, EntityMapper.getString(permisos, "modulo10"));
    if (includePermisos)
      details.put("permisos", permisos);
    return details;
  }

  private Map<String, Object> toEmployeeMap(Employee e, String modulo10) {
    Map<String, Object> map = new HashMap<>();
    map.put("id", e.getId());
    map.put("nombre", e.getNombre());
    // apellidoPaterno is filled from the model's getApellidos.
    map.put("apellidoPaterno", e.getApellidos());
    map.put("telefono", e.getTelefono());
    map.put("email", e.getEmail());
    map.put("usuario", e.getUsuario());
    map.put("activo", e.getActivo());
    map.put("rol", e.getRol());
    map.put("modulo10", modulo10);
    // Each position of modulo10 is a '1'/'0' flag for one app permission.
    Map<String, Object> permisos = new HashMap<>();
    // Flag index follows position in modulo10. For example, "110" gives tieneAccesoApp and
    // puedeVender true and every other flag false.
    permisos.put("tieneAccesoApp", hasPermission(modulo10, 0));
    permisos.put("puedeVender", hasPermission(modulo10, 1));
    permisos.put("puedeComprar", hasPermission(modulo10, 2));
    permisos.put("verClientes", hasPermission(modulo10, 3));
    permisos.put("verVentas", hasPermission(modulo10, 4));
    permisos.put("verProveedores", hasPermission(modulo10, 5));
    permisos.put("verCompras", hasPermission(modulo10, 6));
    permisos.put("verZonas", hasPermission(modulo10, 7));
    permisos.put("verEmpleados", hasPermission(modulo10, 8));
    permisos.put("verReportes", hasPermission(modulo10, 9));
    permisos.put("verVerificador", hasPermission(modulo10, 10));
    permisos.put("verLector", hasPermission(modulo10, 11));
    permisos.put("verConfiguracion", hasPermission(modulo10, 12));
    permisos.put("verProductos", hasPermission(modulo10, 13));
    map.put("permisosApp", permisos);
    return map;
  }

  private static boolean hasPermission(String modulo10, int index) {
    // A null or short string yields false for positions past its end.
    return modulo10 != null && modulo10.length() > index && modulo10.charAt(index) == '1';
  }

  /**
   * Pairs an HTTP-style status code with the response body map.
   */
  public static final class ApiResponse {
    public final int status;
    public final Map<String, Object> body;

    public ApiResponse(int status, Map<String, Object> body) {
      this.status = status;
      this.body = body;
    }
  }
}
