/*
 * Subclassing Gson's TypeToken keeps Map<String, Object> as a runtime type, so Gson can read JSON
 * objects into such maps.
 */
package vista.reportes.sucursales;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class MapTypeToken extends TypeToken<Map<String, Object>> {
    final JPanelReportesSucursal owner;
    
    MapTypeToken(JPanelReportesSucursal owner) { this.owner = owner; }
}
