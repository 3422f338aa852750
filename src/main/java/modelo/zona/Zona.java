/*
 * Models a delivery zone of the zona table with its name, delivery date, status and active flag.
 * New zones pass quoted values to the base class, and insert stores the returned id and caches the
 * zone in ConfigCache. findByStatus reads active zones either from ApiCatalogo or by direct SQL,
 * depending on Sincronizador.puedeGestionar, and turns each row into a Zona. Updates, deactivation
 * and status changes go through Sincronizador, keyed by idZona.
 */
package modelo.zona;

import conexion.DatabaseConnectionManager;

import app.cache.ConfigCache;

import modelo.EntidadBase;
import modelo.catalogo.ApiCatalogo;
import modelo.catalogo.Sincronizador;

import java.util.ArrayList;
import java.util.Map;

public class Zona extends EntidadBase {
    private int idZona;
    private String nombre;
    private String fechaEntrega;
    private String status;
    private boolean isActive;

    private static final String TABLE_NAME = "zona";
    private static final String[] INSERT_INTO = {
        "nombre",
        "fecha_entrega",
        "status",
        "is_active"
    };

    /**
     * For a new zone: the three strings are quoted with literal and the flag is passed as a
     * Boolean, in INSERT_INTO order.
     */
    public Zona(String nombre, String fechaEntrega, String status, boolean isActive) {
        super("zona",
            INSERT_INTO,
            new Object[] {literal(nombre), literal(fechaEntrega), literal(status), isActive });
        this.nombre = nombre;
        this.fechaEntrega = fechaEntrega;
        this.status = status;
        this.isActive = isActive;
    }

    /**
     * For a zone that is already stored, as built by findByStatus; only the table name reaches the
     * base class.
     */
    public Zona(int idZona, String nombre, String fechaEntrega, String status, boolean isActive) {
        super("zona");
        this.idZona = idZona;
        this.nombre = nombre;
        this.fechaEntrega = fechaEntrega;
        this.status = status;
        this.isActive = isActive;
    }

    public Zona() {
        super("zona");
    }

    private static String literal(String valor) {
        return "'" + String.valueOf(valor).replace("'", "''") + "'";
    }

    @Override
    public final Object[] getFilaTabla() {
        return new Object[] { this.nombre, this.fechaEntrega, this.status, this.isActive };
    }

    public final int getId()              { return this.idZona; }
    public final void setId(int idZona)   { this.idZona = idZona; }
    public final String getNombre()        { return this.nombre; }
    public final String getFechaEntrega()  { return this.fechaEntrega; }
    public final String getStatus()        { return this.status; }
    public final void setStatus(String s)  { this.status = s; }
    public final boolean isActive()        { return this.isActive; }

    @Override
    public String toString() {
        return this.nombre;
    }

    /**
     * status must be non-null, and an empty string means no status filter. Rows are read by
     * position: 0 id, 1 nombre, 2 fecha_entrega, 3 status and 4 is_active, which counts as true
     * for "1" or "true".
     */
    public final ArrayList<Zona> findByStatus(String status) {
        ArrayList<Zona> zonas = new ArrayList<>();

        ArrayList<String[]> consulta = null;

        if(Sincronizador.puedeGestionar("zona")){
            consulta = ApiCatalogo.INSTANCE.buscarFilas("zona", "is_active", "1");

            if(!status.isEmpty()){
                // Remote rows are filtered in memory, keeping only those whose status column
                // equals the argument exactly.
                consulta.removeIf(sr -> { if(!status.equals(sr[3])){ return true; } return false;} );
            }

        }else{
            final DatabaseConnectionManager conexion = DatabaseConnectionManager.getInstance();
            // Se duplican las comillas simples para que el valor no rompa la consulta
            final String sqlQuery = status.isEmpty() ? "SELECT * FROM zona WHERE is_active = 1 " : "SELECT * FROM zona WHERE is_active = 1 and status = '" + status.replace("'", "''") + "'";
            consulta = conexion.queryRows(sqlQuery);
        }

        consulta.forEach(
            sr -> zonas.add(new Zona(
                Integer.parseInt(sr[0]),
                sr[1],
                sr[2],
                sr[3],
                "1".equals(sr[4]) || Boolean.parseBoolean(sr[4])
            )));

        return zonas;
    }

    @Override
    public int insert() {

        // A positive id means the base insert succeeded, and only then is the id kept and the zone
        // cached. A zero or negative result leaves the object unchanged.
        int id = super.insert();

        if(id > 0){
            this.idZona = id;
            ConfigCache.put(this);
        }
        return id;

    }
    
    @Override
    public void update() {
    	Sincronizador.guardarRegistro(this, this.idZona);
    }

    public final void deactivate(boolean visibility) {
        Sincronizador.setActivo(TABLE_NAME, this.idZona, false);
        this.isActive = false;
        
    }
    /**
     * Sends only the status column to Sincronizador, then updates the local field.
     */
    public final void updateStatus(String newStatus) {
    	Sincronizador.enviarRegistro(TABLE_NAME, Integer.valueOf(this.idZona), Map.of("status", (Object) newStatus));
    	this.status = newStatus;
    }
}
