/*
 * Static tables for the five remote catalogs: the REST route of each, the mapping from API field
 * names to local columns, the boolean fields, the active flag and defaults for new records. It
 * also fixes the column order of query rows. ApiCatalogo and Sincronizador read these. An unknown
 * catalog throws IllegalArgumentException in obtenerCampos, and so also in valoresPorDefecto and
 * in the default branch of camposConsulta.
 */
package modelo.catalogo;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Catalogo {

  /**
   * These keys decide which catalogs ApiCatalogo can route and which Sincronizador treats as
   * syncable.
   */
  public static final Map<String, String> RUTAS = Map.of(
      "cliente", "/clientes",
      "proveedor", "/proveedores",
      "empleado", "/api/empleados",
      "medico", "/api/medicos",
      "zona", "/api/zonas"
  );

  // Cada entrada es "campoApi:columna"; si no hay columna se usa el mismo nombre
  public static LinkedHashMap<String, String> obtenerCampos(String catalogo) {
    // The LinkedHashMap keeps this order, which valoresPorDefecto and the default branch of
    // camposConsulta reuse; e.g. "limiteCredito:limite_credito" gives key limiteCredito with value
    // limite_credito.
    String[] valores = switch (catalogo) {
      case "cliente" -> new String[] { "idZona:id_zona", "nombre", "telefono", "email", "saldo", "direccion", "comentario", "puntos", "habilitarPuntos:habilitar_puntos", "limiteCredito:limite_credito", "limiteCreditoIlimitado:limite_credito_ilimitado", "rfc", "razonSocial:razon_social", "regimenFiscal:regimen_fiscal", "codigoPostalFiscal:codigo_postal_fiscal", "usoCfdi:uso_cfdi", "emailFacturacion:email_facturacion", "visible" };
      case "proveedor" -> new String[] { "nombre", "telefono", "email", "comentario", "diasPedido:dias_pedido", "diasEntrega:dias_entrega", "activo" };
      case "empleado" -> new String[] { "nombre", "apellidoPaterno:apellido_paterno", "telefono", "email", "usuario", "claveAcceso:clave_acceso", "activo", "rol" };
      case "medico" -> new String[] { "nombre", "telefono", "email", "cedula", "direccion", "comentario", "visible" };
      case "zona" -> new String[] { "nombre", "fechaEntrega:fecha_entrega", "status", "isActive:is_active" };
      default -> throw new IllegalArgumentException("Catálogo desconocido: " + catalogo);
    };
    LinkedHashMap<String, String> resultado = new LinkedHashMap<>();
    for (String valor : valores) {
      String[] partes = valor.split(":");
      resultado.put(partes[0], partes.length == 2 ? partes[1] : partes[0]);
    }
    return resultado;
  }

  public static boolean esCampoBooleano(String campo) {
    // One set for all catalogs; it is matched against API keys, not column names.
    return Set.of("visible", "activo", "isActive", "habilitarPuntos", "limiteCreditoIlimitado").contains(campo);
  }

  public static String campoActivo(String catalogo) {
    // The result must be an API key of obtenerCampos for that catalog, since ApiCatalogo looks it
    // up there.
    return switch (catalogo) {
      case "cliente", "medico" -> "visible";
      case "zona" -> "isActive";
      default -> "activo";
    };
  }

  public static Map<String, Object> valoresPorDefecto(String catalogo) {
    Map<String, Object> valores = new LinkedHashMap<>();
    // Boolean fields default to true except habilitarPuntos, which defaults to false; all other
    // fields start as "" before the per-catalog overrides.
    obtenerCampos(catalogo).keySet().forEach(campo -> valores.put(
        campo,
        esCampoBooleano(campo) ? !campo.equals("habilitarPuntos") : ""
    ));
    if (catalogo.equals("cliente")) {
      valores.put("idZona", 1);
      valores.put("saldo", 0);
      valores.put("puntos", 0);
      valores.put("limiteCredito", 0);
      valores.put("rfc", "XAXX010101000");
      valores.put("regimenFiscal", "616");
      valores.put("usoCfdi", "S01");
    }
    if (catalogo.equals("proveedor")) {
      valores.put("diasPedido", "0000000");
      valores.put("diasEntrega", "0000000");
    }
    if (catalogo.equals("zona")) {
      valores.put("status", "PENDIENTE");
      // ISO date of today, e.g. 2024-05-01 style yyyy-MM-dd from LocalDate.toString.
      valores.put("fechaEntrega", LocalDate.now().toString());
    }
    return valores;
  }

  public static String[] camposConsulta(String catalogo) {
    return switch (catalogo) {
      // cliente and medico use fixed lists with columns absent from obtenerCampos (is_online,
      // id_online, fecha_agregado); other catalogs get "id" followed by the API keys, e.g. zona
      // gives id, nombre, fechaEntrega, status, isActive.
      case "cliente" -> "id,idZona,nombre,telefono,email,saldo,is_online,id_online,direccion,comentario,visible,puntos,habilitarPuntos,limiteCredito,limiteCreditoIlimitado,rfc,razonSocial,regimenFiscal,codigoPostalFiscal,usoCfdi,emailFacturacion".split(",");
      case "medico" -> "id,nombre,telefono,email,cedula,direccion,comentario,fecha_agregado,visible".split(",");
      default -> {
        List<String> campos = new ArrayList<>();
        campos.add("id");
        campos.addAll(obtenerCampos(catalogo).keySet());
        yield campos.toArray(String[]::new);
      }
    };
  }
}
