/*
 * Generic table access driven by the catalog, which supplies for each table the map from field
 * keys to column names, the boolean fields and the default values; every statement here is built
 * from it. listar and buscarPorId read rows through mapRow. guardar inserts or updates inside one
 * transaction or savepoint, then re-reads the row through queryOne. Employee rows also read and
 * write their empleado_permisos row. SQLExceptions are rethrown as IllegalStateException.
 */
package javalin.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import conexion.DatabaseConnectionManager;
import modelo.reportes.ConnectionSource;

public class EntityRepository {
    private final ConnectionSource connections = () -> DatabaseConnectionManager.getInstance().getConnection();
    private final boolean bootstrapEnabled;
    /**
     * Volatile and set only inside the synchronized ensureLoaded, so the employee bootstrap runs
     * once per repository instance.
     */
    private volatile boolean bootstrapped;
    public EntityRepository() { this.bootstrapEnabled = true; }
    /**
     * Loads the table's catalog fields before any SQL is built. The first time empleado is used,
     * it ensures the role column and constructs EmployeePermissions.
     */
    private synchronized void ensureLoaded(String tabla) {
        modelo.catalogo.Catalogo.obtenerCampos(tabla);
        if (bootstrapEnabled && tabla.equals("empleado") && !bootstrapped) {
            modelo.cliente.Employee.ensureRolColumn();
            new modelo.cliente.EmployeePermissions();
            bootstrapped = true;
        }
    }
    public final List<Map<String, Object>> listar(String _tabla, Boolean _activo, boolean permisos) {
        ensureLoaded(_tabla);
        var _campos = modelo.catalogo.Catalogo.obtenerCampos(_tabla);
        var _sql = "SELECT id," + String.join(",", _campos.values()) + " FROM " + _tabla;
        // A filter compares the table's active column with a placeholder; a null filter returns
        // every row.
        if (_activo != null) _sql += " WHERE " + _campos.get(modelo.catalogo.Catalogo.campoActivo(_tabla)) + "=?";
        try (var _cn = openConnection();
             var _ps = _cn.prepareStatement(_sql)) {
            // The flag is bound as 1 or 0, the same encoding setParam uses for booleans.
            if (_activo != null) _ps.setInt(1, _activo ? 1 : 0);
            var _lista = new java.util.ArrayList<Map<String, Object>>();
            try (var _rs = _ps.executeQuery()) {
                while (_rs.next()) _lista.add(mapRow(_rs, _tabla, _campos));
            }
            // Permissions are added only on request and only for empleado, with one extra query
            // per row on the open connection.
            if (permisos && _tabla.equals("empleado")) {
                for (var _fila : _lista) _fila.put("permisos", cargarPermisos(_cn, ((Number) _fila.get("id")).intValue()));
            }
            return _lista;
        } catch (SQLException _ex) { throw new IllegalStateException("No se pudo consultar " + _tabla, _ex); }
    }
    public final Map<String, Object> buscarPorId(String _tabla, int _id, boolean permisos) {
        ensureLoaded(_tabla);
        try (var _cn = openConnection()) { return queryOne(_cn, _tabla, _id, permisos); }
        catch (SQLException _ex) { throw new IllegalStateException("No se pudo consultar " + _tabla, _ex); }
    }private Connection openConnection() throws SQLException {
        var _cn = connections.open();
        // A null connection becomes an SQLException, so callers wrap it like any other database
        // failure.
        if (_cn == null) throw new SQLException("Base no disponible");
        return _cn;
    }
    /**
     * A missing id throws NotFoundException rather than returning null; guardar relies on this to
     * reject updates of absent rows.
     */
    private Map<String, Object> queryOne(Connection _cn, String _tabla, int _id, boolean permisos) throws SQLException {
        var _campos = modelo.catalogo.Catalogo.obtenerCampos(_tabla);
        Map<String, Object> _fila;
        try (var _ps = _cn.prepareStatement("SELECT id," + String.join(",", _campos.values()) + " FROM " + _tabla + " WHERE id=?")) {
            _ps.setInt(1, _id);
            try (var _rs = _ps.executeQuery()) {
                if (!_rs.next()) throw new javalin.error.NotFoundException(_tabla, (long) _id);
                _fila = mapRow(_rs, _tabla, _campos);
            }
        }
        if (permisos && _tabla.equals("empleado")) _fila.put("permisos", cargarPermisos(_cn, _id));
        return _fila;
    }
    /**
     * Keys are catalog field names, not column names, and they keep the catalog's iteration order.
     */
    private static Map<String, Object> mapRow(ResultSet _rs, String _tabla, Map<String, String> _campos) throws SQLException {
        var _fila = new java.util.LinkedHashMap<String, Object>();
        _fila.put("id", _rs.getInt("id"));
        var _defaults = modelo.catalogo.Catalogo.valoresPorDefecto(_tabla);
        for (var _entrada : _campos.entrySet()) {
            // Boolean fields are read with getBoolean so they come back as Boolean rather than as
            // the driver's raw value.
            Object _valor = modelo.catalogo.Catalogo.esCampoBooleano(_entrada.getKey())
                ? Boolean.valueOf(_rs.getBoolean(_entrada.getValue()))
                : _rs.getObject(_entrada.getValue());
            // A SQL NULL is replaced by the catalog default for that field.
            if (_rs.wasNull()) _valor = _defaults.get(_entrada.getKey());
            _fila.put(_entrada.getKey(), _valor);
        }
        return _fila;
    }
    public final Map<String, Object> guardar(String _tabla, Integer _id, Map<String, Object> _datos) {
        ensureLoaded(_tabla);
        var _campos = modelo.catalogo.Catalogo.obtenerCampos(_tabla);
        // Inserts start from the catalog defaults, so omitted fields still get a value; updates
        // start empty, so only the supplied fields are written.
        var _payload = _id == null ? modelo.catalogo.Catalogo.valoresPorDefecto(_tabla) : new LinkedHashMap<String, Object>();
        // Keys unknown to the catalog are dropped. A known key with a null value rejects the
        // request before any connection is opened.
        _datos.forEach((_clave, _valor) -> { if (_campos.containsKey(_clave)) { if (_valor == null) throw new IllegalArgumentException("Campo nulo: " + _clave); _payload.put(_clave, _valor); } });
        if (_id == null && String.valueOf(_payload.get("nombre")).isBlank()) throw new IllegalArgumentException("Nombre requerido");
        // For empleado, permissions are validated before the transaction starts; null means none
        // were sent.
        var _permisos = _tabla.equals("empleado") ? permisosValidados(_datos) : null;
        boolean _transaccional;
        Map<String, Object> _resultado;
        try (var _cn = openConnection()) {
            // In auto-commit mode this method owns the transaction and commits it. Otherwise a
            // caller's transaction is already open, so only a savepoint is set and later released.
            _transaccional = _cn.getAutoCommit();
            Savepoint _punto = null;
            if (_transaccional) _cn.setAutoCommit(false);
            else _punto = _cn.setSavepoint();
            try {
                var _idFinal = _id;
                if (_id == null) _idFinal = insertar(_cn, _tabla, _campos, _payload);
                else { queryOne(_cn, _tabla, _id, false); if (!_payload.isEmpty()) try (var _ps = _cn.prepareStatement("UPDATE " + _tabla + " SET " + String.join(",", _payload.keySet().stream().map(_clave -> _campos.get(_clave) + "=?").toList()) + " WHERE id=?")) { int _i = 1; for (var _valor : _payload.values()) setParam(_ps, _i++, _valor); _ps.setInt(_i, _id); _ps.executeUpdate(); } }
                // A permission row is written whenever an employee is created, even with no
                // permissions sent, or when permissions are sent on an update.
                if (_tabla.equals("empleado") && (_id == null || _permisos != null)) {
                    var _nuevos = _permisos == null ? Map.<String, Object>of() : _permisos; var _idEmpleado = _idFinal; boolean _existe;
                    try (var _ps = _cn.prepareStatement("SELECT id_empleado FROM empleado_permisos WHERE id_empleado=?")) { _ps.setInt(1, _idEmpleado); try (var _rs = _ps.executeQuery()) { _existe = _rs.next(); } }
                    // A new permission row takes all twelve defaults overlaid with the sent
                    // values; an existing row is updated only with the sent values.
                    var _completo = _existe ? new LinkedHashMap<String, Object>() : defaultPermisos(); _completo.putAll(_nuevos);
                    var _camposPermisos = new LinkedHashMap<String, String>();
                    // Field keys map to columns by inserting an underscore, so modulo10 becomes
                    // modulo_10.
                    for (var _moduloOrigen : _completo.keySet()) {String _moduloDestino = _moduloOrigen.replace("modulo","modulo_"); _camposPermisos.put(_moduloOrigen, _moduloDestino);}
                    if (!_existe) {_completo.put("idEmpleado", _idEmpleado);  _camposPermisos.put("idEmpleado", "id_empleado");insertar(_cn, "empleado_permisos", _camposPermisos, _completo);}
                    else if (!_completo.isEmpty()) {try (var _ps = _cn.prepareStatement("UPDATE empleado_permisos SET " + String.join(",", _completo.keySet().stream().map(_clave -> _camposPermisos.get(_clave) + "=?").toList()) + " WHERE id_empleado=?")) { int _i = 1; for (var _valor : _completo.values()) setParam(_ps, _i++, _valor); _ps.setInt(_i, _idEmpleado); _ps.executeUpdate(); } } }
                // The row is re-read on the same connection so the result shows defaults and
                // generated ids.
                _resultado = queryOne(_cn, _tabla, _idFinal, _tabla.equals("empleado"));
                if (_transaccional) _cn.commit();
                else _cn.releaseSavepoint(_punto);
            } catch (Exception _ex) {
                // Any failure, validation and NotFoundException included, undoes this method's
                // writes. An SQLException is then wrapped by the outer catch; other exceptions
                // propagate unchanged.
                if (_transaccional) _cn.rollback();
                else _cn.rollback(_punto);
                throw _ex; }
        } catch (SQLException _ex) { throw new IllegalStateException("No se pudo guardar " + _tabla, _ex); }
        // Runs only when this method committed its own transaction, and only after the connection
        // has closed.
        if (_transaccional) modelo.catalogo.Persistidor.guardar(_tabla, _resultado);
        return _resultado;
    }
    public final void eliminar(int _id) {
        // Always targets the cliente table; an id with no row is not reported.
        try (var _cn = openConnection(); var _ps = _cn.prepareStatement("DELETE FROM cliente WHERE id=?")) { _ps.setInt(1, _id); _ps.executeUpdate(); }
        catch (SQLException _ex) { throw new IllegalStateException("No se pudo eliminar el cliente", _ex); }
        // Reached only after the DELETE succeeds, because a failure throws first.
        app.cache.RecordCache.removeById(_id);
    }private static void setParam(PreparedStatement _ps, int _pos, Object _valor) throws SQLException { _ps.setObject(_pos, _valor instanceof Boolean _b ? (_b ? 1 : 0) : _valor); }
    /**
     * Column names and bound values follow the same key order. The first generated key is
     * returned; if there is none, an SQLException is thrown.
     */
    private static int insertar(Connection _cn, String _tabla, Map<String,String> _campos, Map<String,Object> _datos) throws SQLException {
        var _nombres = String.join(",", _datos.keySet().stream().map(_campos::get).toList());
        var _mascara = String.join(",", java.util.Collections.nCopies(_datos.size(), "?"));
        try (var _ps = _cn.prepareStatement("INSERT INTO " + _tabla + " (" + _nombres + ") VALUES (" + _mascara + ")", Statement.RETURN_GENERATED_KEYS)) {
            int _i = 1; for (var _v : _datos.values()) setParam(_ps,_i++,_v); _ps.executeUpdate();
            try (var _keys=_ps.getGeneratedKeys()) { if(_keys.next()) return _keys.getInt(1); } throw new SQLException("Sin ID generado"); } }
    private static Map<String,Object> permisosValidados(Map<String,Object> _datos) {
        Map<String,Object> _permisos = null;
        // The map is copied, so the modulo10 padding below does not alter the caller's map.
        if (_datos.containsKey("permisos")) { if (!(_datos.get("permisos") instanceof Map)) throw new IllegalArgumentException("Permisos inválidos"); _permisos = new LinkedHashMap<>((Map<String,Object>)_datos.get("permisos")); }
        // A top-level modulo10 is merged in and must equal any modulo10 given inside permisos.
        if (_datos.containsKey("modulo10")) {var _principal=_datos.get("modulo10"); if(_permisos==null)_permisos=new LinkedHashMap<>(); if(_permisos.containsKey("modulo10")&&!Objects.equals(_permisos.get("modulo10"),_principal)) throw new IllegalArgumentException("modulo10 no coincide");
            // Shorter values are right-padded with zeros to 14 characters, so "101" becomes
            // "10100000000000".
            if(!(_principal instanceof String _texto)) throw new IllegalArgumentException("modulo10 inválido"); _permisos.put("modulo10",(_texto.length()<14? (_texto+"00000000000000").substring(0,14):_texto)); }
        // Each key must be modulo1 to modulo12, and each value a string of 1 to 15 zeros and ones.
        if (_permisos != null) for (var _entrada : _permisos.entrySet()) if (!defaultPermisos().containsKey(_entrada.getKey()) || !(_entrada.getValue() instanceof String _texto && _texto.matches("[01]{1,15}"))) throw new IllegalArgumentException("Permiso inválido: " + _entrada.getKey());
        return _permisos; }
    /**
     * Every default is all zeros: modulo7 has 8 characters, modulo10 has 14, modulo11 has 2,
     * modulo12 has 1, and the rest have 5.
     */
    private static Map<String,Object> defaultPermisos() {var _m=new LinkedHashMap<String,Object>(); String[] _p={"00000","00000","00000","00000","00000","00000","00000000","00000","00000","00000000000000","00","0"}; for(int _i=1;_i<=12;_i++) _m.put("modulo"+_i,_p[_i-1]); return _m; }
    /**
     * Columns are read by position in default key order. A default stays wherever there is no row
     * or a column is NULL, and modulo10 is padded to 14 characters as on save.
     */
    private static Map<String,Object> cargarPermisos(Connection _cn,int _id) throws SQLException { var _m=defaultPermisos(); try(var _ps=_cn.prepareStatement("SELECT "+String.join(",",_m.keySet().stream().map(_s->_s.replace("modulo","modulo_")).toList())+" FROM empleado_permisos WHERE id_empleado=?")){_ps.setInt(1,_id);try(var _rs=_ps.executeQuery()){ if(_rs.next()){int _i=1;for(var _k:_m.keySet()){String _v=_rs.getString(_i++); if(_v!=null)_m.put(_k,_v);}}}} String _principal=String.valueOf(_m.get("modulo10")); if(_principal.length()<14)_m.put("modulo10",(_principal+"00000000000000").substring(0,14)); return _m; }
}
