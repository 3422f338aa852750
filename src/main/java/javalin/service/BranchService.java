package javalin.service;

import java.util.HashMap;
import java.util.Map;

import modelo.sucursal.Sucursal;

/** Expone la información de la sucursal local. */
public final class BranchService {

  /**
   * @return una vista serializable de la sucursal local, o map vacío si no hay ninguna.
   */
  public final Map<String, Object> getCurrentBranch() {
    var branch = new Sucursal().findLocal();
    if (branch == null) {
      // Map.of() is immutable, unlike the HashMap from branchToMap, so callers must not modify the
      // result.
      return Map.of();
    }
    return branchToMap(branch);
  }

  public static Map<String, Object> branchToMap(Sucursal branch) {
    Map<String, Object> map;
    (map = new HashMap<>()).put("id", branch.getId());
    map.put("descripcion", branch.getDescripcion());
    // urlApi holds the URL including the port.
    map.put("urlApi", branch.getUrlWithPort());
    map.put("activa", branch.isActiva());
    map.put("isLocal", branch.isLocal());
    return map;
  }
}
