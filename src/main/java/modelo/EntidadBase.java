/*
 * Keeps one table row as two parallel arrays, column names and values, and sends each read or
 * write to one of three backends: the remote catalog through Sincronizador and ApiCatalogo when
 * Sincronizador.puedeGestionar(table) holds, CatalogoClient when it reports the table as a catalog
 * table, and otherwise the local DatabaseConnectionManager. The local paths fetch the singleton
 * connection right before each statement, because the connection fields are transient and stay
 * null after deserialization. The methods at the end only forward to insert, update and
 * insertField.
 */
package modelo;

import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import modelo.catalogo.ApiCatalogo;
import modelo.catalogo.Sincronizador;
import modelo.cliente.EmployeePermissions;

public class EntidadBase implements Serializable {

    private static final long serialVersionUID = -862544450L;
    protected final String table;
    /**
     * Index i of nombreColumnasTabla and of filaTabla describe the same column, and index 0 must
     * hold the row id: update puts filaTabla[0] in its WHERE clause and leaves index 0 out of the
     * SET list.
     */
    protected String[] nombreColumnasTabla;
    protected Object[] filaTabla;
    protected transient DatabaseConnectionManager connection;
    // other names the subclasses give the same handle (each is set to DatabaseConnectionManager.getInstance() before use)
    protected transient DatabaseConnectionManager conexion, db, dbConexion, dbConnection, conexionManager, connectionManager, dbManager;

    public EntidadBase(String table) {
        this.table = table;
    }

    public EntidadBase(String table, String[] nombreColumnaTable, Object[] filaTable) {
        this.table = table;
        this.nombreColumnasTabla = nombreColumnaTable;
        this.filaTabla = filaTable;
    }

    public final String getTable() {
        return table;
    }

    public final String[] getNombreColumnasTabla() {
        return nombreColumnasTabla;
    }

    public Object[] getFilaTabla() {
        return filaTabla;
    }

    /**
     * Arrays.toString gives "[a, b]" and both brackets become spaces, so columns {id, nombre} with
     * values {1, 'A'} give "INSERT INTO t( id, nombre )\nVALUES ( 1, 'A' )"; values are written as
     * their toString, so text needs its own quotes.
     */
    public String toInsertSql() {
        return "INSERT INTO "
                + this.table
                + "(" + Arrays.toString(this.nombreColumnasTabla).replace('[', ' ').replace(']', ' ') + ")"
                + "\nVALUES "
                + "(" + Arrays.toString(this.filaTabla).replace('[', ' ').replace(']', ' ') + ")";
    }

    public int insert() {
        if (Sincronizador.puedeGestionar(this.table)) {
            // EmployeePermissions rows are sent as an "empleado" record keyed by the number in
            // filaTabla[0] and carry only the permisos map; that same number is returned, not
            // anything from the response.
            if (this instanceof EmployeePermissions c) {
                Sincronizador.enviarRegistro("empleado", Integer.valueOf(((Number) c.getFilaTabla()[0]).intValue()), java.util.Map.of(
                        "permisos", Sincronizador.permisosMap(c)));
                return ((Number) c.getFilaTabla()[0]).intValue();
            }
            // Other managed tables are sent with a null id, and the new id is read from the "id"
            // entry of the response, which must be a Number.
            return ((Number) Sincronizador.enviarRegistro(
                this.table, null, Sincronizador.registroMap(this)).get("id")).intValue();
        }
        if (CatalogoClient.isCajaAdicionalActiva() && CatalogoClient.isCoreTable(this.table)) {
            return CatalogoClient.INSTANCE.guardarCatalogo(this, null, false);
        }
        // Reached only when neither remote check applies; the result is whatever executeOperation
        // returns for this entity.
        this.connection = DatabaseConnectionManager.getInstance();
        return this.connection.executeOperation(this);
    }

    public void update() {
        if (CatalogoClient.isCajaAdicionalActiva() && CatalogoClient.isCoreTable(this.table)) {
            // On the catalog path only CategoriaImpresora can be updated, keyed by its getId();
            // every other entity throws, so a new catalog type needs its own branch here.
            if (this instanceof CategoriaImpresora categoria) {
                CatalogoClient.INSTANCE.guardarCatalogo(this, categoria.getId(), true);
            } else {
                throw new IllegalStateException("El catálogo requiere su operación de actualización");
            }
        } else {
            this.connection = DatabaseConnectionManager.getInstance();
            String statement = "UPDATE "
                + this.table
                + " SET  ";

            // Starting at 1 skips the id column, and a comma follows every pair but the last:
            // columns {id, nombre, precio} with values {5, 'A', 10} give "UPDATE t SET  nombre =
            // 'A',precio = 10 WHERE id=5".
            for (int i = 1; i < this.nombreColumnasTabla.length; i++) {
                statement += this.nombreColumnasTabla[i] + " = " + this.filaTabla[i];
                statement += i != this.nombreColumnasTabla.length - 1 ? "," : "";
            }

            statement += " WHERE id=" + this.filaTabla[0];
            this.connection.executeStatement(statement);
        }
    }

    public final ArrayList<String[]> findAll() {
        if (Sincronizador.puedeGestionar(this.table)) {
            return ApiCatalogo.INSTANCE.buscarFilas(this.table, (String) null, (String) null);
        }
        // Reads use isSyncTable without the isCajaAdicionalActiva check that writes need, so a
        // sync table is always read from CatalogoClient when the remote catalog does not manage
        // it.
        if (CatalogoClient.isSyncTable(this.table)) {
            return CatalogoClient.INSTANCE.getCatalogo(this.table);
        }
        this.connection = DatabaseConnectionManager.getInstance();
        return this.connection.selectAll(this.table);
    }

    public final ArrayList<String[]> findByColumn(String columnName, String value) {
        if (Sincronizador.puedeGestionar(this.table)) {
            return ApiCatalogo.INSTANCE.buscarFilas(this.table, columnName, value);
        }
        if (CatalogoClient.isSyncTable(this.table)) {
            return CatalogoClient.INSTANCE.filtrarCatalogo(this.table, columnName, value);
        }
        this.connection = DatabaseConnectionManager.getInstance();
        return this.connection.selectByColumn(this.table, columnName, value);
    }

    /**
     * columnName, value and whereValue go into the SQL unchanged, so a text value must already
     * carry its quotes.
     */
    public final void updateField(String columnName, String value, String whereValue) {
        if (Sincronizador.puedeGestionar(this.table)) {
            throw new IllegalStateException("Utilice la operación del catálogo remoto");
        }
        if (CatalogoClient.isCajaAdicionalActiva() && CatalogoClient.isCoreTable(this.table)) {
            throw new IllegalStateException("Utilice la operación de actualización del catálogo");
        }
        this.connection = DatabaseConnectionManager.getInstance();
        String statement = "UPDATE "
                + this.table
                + " SET "
                + columnName
                + "="
                + value
                + " WHERE id="
                + whereValue;
        this.connection.executeStatement(statement);
    }

    public final void insertField(String columnName, String value) {
        if (Sincronizador.puedeGestionar(this.table)) {
            throw new IllegalStateException("Utilice la operación del catálogo remoto");
        }
        // Unlike updateField, the catalog path is not refused here: the rows are removed through
        // eliminarCatalogo, and only remote-managed tables throw.
        if (CatalogoClient.isCajaAdicionalActiva() && CatalogoClient.isCoreTable(this.table)) {
            CatalogoClient.INSTANCE.eliminarCatalogo(this.table, columnName, value);
            return;
        }
        this.connection = DatabaseConnectionManager.getInstance();
        this.connection.deleteWhere(this.table, columnName, value);
    }

    /**
     * Returns null at this level, so a caller gets a map only from a subclass that supplies one.
     */
    public java.util.Map<String, Object> toMap() {
        return null;
    }

    /**
     * Hands back the filaTabla array itself, so writing into it changes this row.
     */
    public Object[] getValores() { return getFilaTabla(); }

    // Other names the callers use for insert(), update() and insertField() (which deletes the rows
    // where the column has the value); the mark* calls save the change at once.
    public int save() { return insert(); }
    public int guardar() { return insert(); }
    public int insertar() { return insert(); }
    public void markNew() { insert(); }
    public void markAsNew() { insert(); }
    public void actualizar() { update(); }
    public void markUpdated() { update(); }
    public void markModified() { update(); }
    public void deleteBy(String columnName, String value) { insertField(columnName, value); }
    public void deleteByColumn(String columnName, String value) { insertField(columnName, value); }
    public void eliminarPor(String columnName, String value) { insertField(columnName, value); }
    public void markRemoved(String columnName, String value) { insertField(columnName, value); }
    public void delete(String columnName, String value) { insertField(columnName, value); }
}
