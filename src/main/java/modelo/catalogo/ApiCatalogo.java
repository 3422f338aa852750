/*
 * HTTP client for the remote catalogs, built on ApiClient. Each request is run through
 * ConsultaServidor.consultarConDialogo around the inherited sendRequest. guardarRegistro creates
 * or updates a record, requires a positive id in the reply, and then mirrors the reply into the
 * local caches through Persistidor. buscarFilas fetches records and reshapes them into String[]
 * rows in Catalogo.camposConsulta order. Values in those rows are rendered as text by
 * valorComoTexto.
 */
package modelo.catalogo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javalin.client.ApiClient;

public class ApiCatalogo extends ApiClient {
  /**
   * Shared instance.
   */
  public static final ApiCatalogo INSTANCE = new ApiCatalogo();

  @Override
  protected final String sendRequest(String method, String endpoint, Map<String, Object> payload) {
    return ConsultaServidor.consultarConDialogo(() -> super.sendRequest(
        method,
        endpoint,
        payload
    ));
  }

  public final Map<String, Object> guardarRegistro(String catalogo, Integer id, Map<String, Object> datos) {
    String ruta = rutaCatalogo(catalogo);
    // A null id POSTs to the catalog route; otherwise it PUTs to route/id.
    Map<String, Object> respuesta = id == null
        ? postMap(ruta, datos)
        : putMap(ruta + "/" + id, datos);
    // A reply whose id is 0 or less throws before any cache is touched.
    if (getInt(respuesta, "id") <= 0) {
      throw new IllegalStateException("El servidor no confirmó el registro");
    }
    Persistidor.guardar(catalogo, respuesta);
    return respuesta;
  }

  private static String rutaCatalogo(String catalogo) {
    // Only the keys of Catalogo.RUTAS resolve, which is why "empleado_permisos" is handled before
    // any call here.
    String ruta = Catalogo.RUTAS.get(catalogo);
    if (ruta == null) {
      throw new IllegalArgumentException("Catálogo desconocido: " + catalogo);
    }
    return ruta;
  }

  public final ArrayList<String[]> buscarFilas(String catalogo, String campo, String valor) {
    // Permissions can only be looked up by id_empleado. A non-numeric valor throws
    // NumberFormatException, and the reply must carry a permisos map.
    if (catalogo.equals("empleado_permisos")) {
      if (!"id_empleado".equals(campo)) {
        throw new IllegalArgumentException("Se requiere el empleado");
      }
      Map<String, Object> empleado = getMap("/api/empleados/" + Integer.parseInt(valor) + "?incluirInactivos=true&incluirPermisos=true");
      Map<String, Object> permisos = (Map<String, Object>) empleado.get("permisos");
      if (permisos == null) {
        throw new IllegalStateException("El servidor no devolvió permisos completos");
      }
      // Fila con el formato de la tabla de permisos: id, id_empleado y los 12 módulos
      String[] permisosFila = new String[14];
      // The id column is always "0" and id_empleado echoes the requested value; positions 2 to 13
      // hold modulo1 to modulo12.
      permisosFila[0] = "0";
      permisosFila[1] = valor;
      for (int i = 1; i <= 12; i++) {
        permisosFila[i + 1] = getString(permisos, "modulo" + i);
      }
      ArrayList<String[]> resultado = new ArrayList<>();
      resultado.add(permisosFila);
      return resultado;
    }

    // Employee queries also return inactive ones.
    String llaveEstado = catalogo.equals("empleado") ? "?incluirInactivos=true" : "";
    List<Map<String, Object>> registros;
    if ("id".equals(campo)) {
      registros = List.of(getMap(rutaCatalogo(catalogo) + "/" + Integer.parseInt(valor) + llaveEstado));
    } else {
      String activo = Catalogo.campoActivo(catalogo);
      boolean todos = Catalogo.obtenerCampos(catalogo).get(activo).equals(campo);
      registros = getMapList(rutaCatalogo(catalogo) + "?" + activo + "=" + (todos ? encode(valor) : "todos"));
    }
    ArrayList<String[]> resultado = new ArrayList<>();
    String[] campos = Catalogo.camposConsulta(catalogo);
    // Maps a column name back to its API key, e.g. "limite_credito" to "limiteCredito"; an unknown
    // column stays as given, and a null campo disables filtering.
    String llaveFiltro = campo == null ? null : Catalogo.obtenerCampos(catalogo).entrySet().stream()
        .filter(entry -> entry.getValue().equals(campo))
        .map(Map.Entry::getKey)
        .findFirst()
        .orElse(campo);
    String valorFiltro = valor;
    // Turns true and false into 1 and 0 so they compare with what valorComoTexto produces.
    if (llaveFiltro != null && Catalogo.esCampoBooleano(llaveFiltro)) {
      if ("true".equalsIgnoreCase(valor)) valorFiltro = "1";
      if ("false".equalsIgnoreCase(valor)) valorFiltro = "0";
    }
    for (Map<String, Object> registro : registros) {
      // Records whose field text differs are skipped; lookups by id are not filtered.
      if (llaveFiltro != null && !"id".equals(llaveFiltro) && !valorComoTexto(registro.get(llaveFiltro)).equals(valorFiltro)) continue;
      String[] fila = new String[campos.length];
      for (int i = 0; i < campos.length; i++) fila[i] = valorComoTexto(registro.get(campos[i]));
      resultado.add(fila);
    }
    return resultado;
  }

  // Convierte el valor al texto que daría la base de datos local (booleanos como 1/0, enteros sin decimales)
  private static String valorComoTexto(Object valor) {
    // true gives "1", 5.0 gives "5", 5.5 gives "5.5" and null gives "".
    if (valor instanceof Boolean b) return b ? "1" : "0";
    if (valor instanceof Number n && n.doubleValue() == n.longValue()) return String.valueOf(n.longValue());
    return valor == null ? "" : String.valueOf(valor);
  }

}
