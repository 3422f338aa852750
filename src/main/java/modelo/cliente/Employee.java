/*
 * Represents a row of the empleado table and reads and writes it through EntidadBase,
 * DatabaseConnectionManager and Sincronizador. Each constructor first calls ensureRolColumn, so
 * the local table has a rol column before any row is read or written. Rows come back from
 * findByColumn as String arrays that are read by the fixed index constants, and a missing or blank
 * role always becomes "ADMINISTRADOR". Writes go through insert, which uses a prepared statement
 * locally, and through update and setActivo, which hand the work to Sincronizador.
 */
package modelo.cliente;

import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;
import modelo.catalogo.Sincronizador;

import java.util.ArrayList;

public class Employee extends EntidadBase {
    
        
        /**
         * Positions of each column in the String arrays returned by findByColumn, from ID at 0 to
         * ROL at 8. A row of length 8 or less has no role, so every reader checks length against
         * ROL before using it.
         */
        public static int ID = 0; 
        public static int NOMBRE = 1;
        public static int APELLIDOS = 2; 
        public static int TELEFONO = 3;
        public static int EMAIL = 4;
        public static int USUARIO = 5;
        public static int CLAVE_ACCESO = 6;
        public static int ACTIVO = 7;
        public static int ROL = 8;

        // Mapeo de atributos
	
    
	private int id;
        private String nombre;
	private String apellidos;	
	private String telefono;
        private String email;
	private String usuario;
	private String clave_acceso;
	private boolean activo;
        /**
         * Default role, kept when a constructor or lookup supplies no usable role.
         */
        private String rol = "ADMINISTRADOR";
        
        // Sentencia inserción de un nuevo registro
	private static String TABLE_NAME = "empleado";        
	/**
	 * Eight insert columns in the same order as getFilaTabla, without id. The apellidos value is
	 * stored in apellido_paterno.
	 */
	private static String[]  INSERT_INTO={"nombre","apellido_paterno","telefono","email","usuario","clave_acceso","activo","rol"};

        // Devuelve el texto entre comillas simples con las comillas internas duplicadas
        private static String sqlTexto(Object valor) {
            // String.valueOf turns null into the text null, and each quote is doubled, so O'Brien
            // becomes 'O''Brien'.
            return "'" + String.valueOf(valor).replace("'", "''") + "'";
        }

        // Agrega la columna rol a la tabla local si todavía no existe
        public static void ensureRolColumn() {
            // When Sincronizador.puedeGestionar reports true for this table, the local schema
            // check is skipped entirely.
            if (Sincronizador.puedeGestionar(TABLE_NAME)) return;
            DatabaseConnectionManager m = DatabaseConnectionManager.getInstance();
            if (!m.columnExists(TABLE_NAME, "rol")) {
                // Existing rows get ADMINISTRADOR through the column default, which matches the
                // fallback used when reading.
                m.executeStatement("ALTER TABLE " + TABLE_NAME +
                        " ADD COLUMN rol varchar(20) NOT NULL DEFAULT 'ADMINISTRADOR'");
            }
        }
	
        /**
         * Constructor
         * Se usa para inicializar propiedades de empleado y filas de tablas
         */
	public Employee() {
            super(TABLE_NAME);
            ensureRolColumn();
	}
        
        /**
         * Constructor
         * @param id int requerido para obtener información desde la base de datos
         * buscando el id proporcionado
         */
        public Employee(int id)
	{
            super(TABLE_NAME);
            ensureRolColumn();
            // Ids of zero or below skip the database and build a placeholder: 0 gives the name
            // SISTEMA, -3 gives USUARIO -3. The role keeps its field default.
            if (id <= 0) {
                this.id = id;
                this.nombre = id == 0 ? "SISTEMA" : "USUARIO " + id;
                this.apellidos = "";
                this.telefono = "";
                this.email = "";
                this.usuario = "";
                this.clave_acceso = "";
                this.activo = true;
                return;
            }
            // Only the first matching row is used; parseInt throws NumberFormatException if the
            // stored id is not numeric.
            ArrayList<String[]> resultados = super.findByColumn("id", ""+id);
            if(!resultados.isEmpty()) {
                String[] resultado = resultados.get(0);
                this.id = Integer.parseInt(resultado[ID]);
                this.nombre = resultado[NOMBRE];
                this.apellidos = resultado[APELLIDOS];
                this.telefono = resultado[TELEFONO];
                this.email = resultado[EMAIL];
                this.usuario = resultado[USUARIO];
                this.clave_acceso = resultado[CLAVE_ACCESO];
                this.activo = resultado[ACTIVO].equals("1") ? true : false;
                // The role is trimmed, so " CAJERO " is stored as CAJERO; a short row or a blank
                // value falls back to ADMINISTRADOR.
                if (resultado.length > ROL && resultado[ROL] != null && !resultado[ROL].trim().isEmpty()) {
                    this.rol = resultado[ROL].trim();
                } else {
                    this.rol = "ADMINISTRADOR";
                }
            } else {
                // A positive id with no row yields a placeholder named USUARIO followed by the id,
                // for example USUARIO 42.
                this.id = id;
                this.nombre = "USUARIO " + id;
                this.apellidos = "";
                this.telefono = "";
                this.email = "";
                this.usuario = "";
                this.clave_acceso = "";
                this.activo = true;
                this.rol = "ADMINISTRADOR";
            }
	}
        
        /**
         * 
         * @param id de tipo int 
         * @param nombre de tipo String
         * @param apellidos de tipo String
         * @param telefono de tipo String
         * @param email de tipo String
         * @param usuario de tipo String
         * @param clave_acceso de tipo String
         * @param activo indica si el usuario forma parte de los empleados activos*/
	public Employee(int id, String nombre, String apellidos, String telefono, String email, String usuario, String clave_acceso, boolean activo)
	{
            // Delegates to the nine-argument constructor with ADMINISTRADOR as the role.
            this(id, nombre, apellidos, telefono, email, usuario, clave_acceso, activo, "ADMINISTRADOR");
	}

        public Employee(int id, String nombre, String apellidos, String telefono, String email,
                        String usuario, String clave_acceso, boolean activo, String rol)
        {
            // The insert values are quoted with sqlTexto before the superclass sees them, while
            // the fields below keep the raw values; activo is passed unquoted as a boolean.
            super(TABLE_NAME, INSERT_INTO, new Object[]{
                sqlTexto(nombre),sqlTexto(apellidos),sqlTexto(telefono),sqlTexto(email),
                sqlTexto(usuario),sqlTexto(clave_acceso),activo,
                sqlTexto((rol != null && !rol.trim().isEmpty()) ? rol.trim() : "ADMINISTRADOR")
            });
            ensureRolColumn();
            this.id = id;
            this.nombre = nombre;
            this.apellidos = apellidos;
            this.telefono = telefono;
            this.email = email;
            this.usuario = usuario;
            this.clave_acceso = clave_acceso;
            this.activo = activo;
            this.rol = (rol != null && !rol.trim().isEmpty()) ? rol.trim() : "ADMINISTRADOR";
        }
        
        /**
         * Constructor usado para inserción a la base de datos de un nuevo empleado o para modificar un empleado existente
         * @param nombre tipo String
         * @param apellidos tipo String
         * @param telefono tipo String
         * @param email tipo String
         * @param usuario tipo String
         * @param clave_acceso tipo String
         * @param activo indica si el usuario está activo
         */
        public Employee(String nombre, String apellidos, String telefono, String email, 
                        String usuario, String clave_acceso, boolean activo, String rol) {
            // Used for new records, so the id is never assigned here and stays at 0.
            super(TABLE_NAME, INSERT_INTO, new Object[]{
                sqlTexto(nombre),sqlTexto(apellidos),sqlTexto(telefono),sqlTexto(email),
                sqlTexto(usuario),sqlTexto(clave_acceso),activo,
                sqlTexto((rol != null && !rol.trim().isEmpty()) ? rol.trim() : "ADMINISTRADOR")
            });
            ensureRolColumn();
            this.nombre = nombre;
            this.apellidos = apellidos;
            this.telefono = telefono;
            this.email = email;
            this.usuario = usuario;
            this.clave_acceso = clave_acceso;
            this.activo = activo;
            this.rol = (rol != null && !rol.trim().isEmpty()) ? rol.trim() : "ADMINISTRADOR";
        }
        
        /**
         * Construye un empleado a partir de una fila de la tabla empleado
         * @param resultado valores de la fila
         */
        public Employee(String[] resultado) { 
            // Row values are wrapped in single quotes directly, without the doubling that sqlTexto
            // performs, and the id is passed as the first value.
            super(TABLE_NAME, INSERT_INTO, new Object[]{
                resultado[ID],
                "'"+resultado[NOMBRE]+"'",
                "'"+resultado[APELLIDOS]+"'",
                "'"+resultado[TELEFONO]+"'",
                "'"+resultado[EMAIL]+"'",
                "'"+resultado[USUARIO]+"'",
                "'"+resultado[CLAVE_ACCESO]+"'",
                resultado[ACTIVO],
                "'"+((resultado.length > ROL && resultado[ROL] != null && !resultado[ROL].trim().isEmpty()) ? resultado[ROL].trim() : "ADMINISTRADOR")+"'"
            });
            ensureRolColumn();
            // The id must parse as an integer or construction fails with NumberFormatException.
            this.id = Integer.parseInt(resultado[ID]);
            this.nombre = resultado[NOMBRE];
            this.apellidos = resultado[APELLIDOS];
            this.telefono = resultado[TELEFONO];
            this.email = resultado[EMAIL];
            this.usuario = resultado[USUARIO];
            this.clave_acceso = resultado[CLAVE_ACCESO];
            // Comparing from the literal side makes a null activo value read as false instead of
            // throwing.
            this.activo = "1".equals(resultado[ACTIVO]);
            if (resultado.length > ROL && resultado[ROL] != null && !resultado[ROL].trim().isEmpty()) {
                this.rol = resultado[ROL].trim();
            } else {
                this.rol = "ADMINISTRADOR";
            }
        }
        
        /**
         * Devuelve el arreglo de objetos que representan la fila de la tabla empleados
         * @return Object[]
         */
	@Override
        public final Object[] getFilaTabla() {
            
            // Column order must match INSERT_INTO exactly, because insert binds these values to
            // its eight placeholders by position.
            return new Object[]{nombre,apellidos,telefono,email,usuario,clave_acceso,activo,rol};
        }
        
        public final int getId() {
            return id;
        }
	
        public final String getNombre() {
            return nombre;
        }
        
	public final void setId(int id) {
            this.id = id;
	}

        public final void setNombre(String nombre) {
            this.nombre = nombre;
        }
        

	public final String getApellidos() 
        {
            return apellidos;
	}

	public final void setApellidos(String apellidos)
        {            
            this.apellidos = apellidos;
	}	
        
        /**
         * Obtiene la clave de acceso al sistema requerida para el login
         * @return String 
         */
        public final String getClaveAcceso(){
            return clave_acceso;
        }

	public final String getTelefono() 
        {
            return telefono;
	}

	public final void setTelefono(String telefono)
        {
            this.telefono = telefono;
	}

	public final String getEmail() 
        {
            return email;
	}
        
        public final String getUsuario() 
        {
            return usuario;
	}
        
        public final boolean getActivo() 
        {
            return activo;
	}

	public final void setActivo(boolean activo)
        {
            // The change is passed to Sincronizador with the current id before the field is
            // updated, so the in-memory value only changes once that call returns normally.
            Sincronizador.setActivo(TABLE_NAME, id, activo);
            this.activo = activo;
	}

        public final String getRol() {
            // Normalizes on read as well, so a role set through any path comes back trimmed and
            // never blank.
            return (rol != null && !rol.trim().isEmpty()) ? rol.trim() : "ADMINISTRADOR";
        }

        public final void setRol(String rol) {
            // Null, empty or whitespace-only input stores ADMINISTRADOR; otherwise the trimmed
            // text is stored.
            this.rol = (rol != null && !rol.trim().isEmpty()) ? rol.trim() : "ADMINISTRADOR";
        }

        public final ArrayList<Employee> findActive() {
            ArrayList<Employee> employees = new ArrayList<>();
            // Queries rows where activo is 1; each row is rebuilt through the nine-argument
            // constructor, which runs ensureRolColumn again for every employee.
            ArrayList<String[]> resultados = this.findByColumn("activo", "1");
            resultados.forEach(fila -> {
            String rolFila = fila.length > ROL && fila[ROL] != null && !fila[ROL].trim().isEmpty()
                    ? fila[ROL].trim()
                    : "ADMINISTRADOR";
            // Activo is parsed from the row rather than assumed, so the flag reflects the stored
            // value.
            employees.add(new Employee(
                    Integer.parseInt(fila[ID]),
                    fila[NOMBRE],
                    fila[APELLIDOS],
                    fila[TELEFONO],
                    fila[EMAIL],
                    fila[USUARIO],
                    fila[CLAVE_ACCESO],
                    "1".equals(fila[ACTIVO]),
                    rolFila));
            });
            return employees;
        }
        
        public final ArrayList<Employee> findInactive() {
            ArrayList<Employee> employees = new ArrayList<>();
            // Same construction as findActive but for rows where activo is 0, so every returned
            // employee has activo false.
            ArrayList<String[]> resultados = this.findByColumn("activo", "0");
            resultados.forEach(fila -> {
            String rolFila = fila.length > ROL && fila[ROL] != null && !fila[ROL].trim().isEmpty()
                    ? fila[ROL].trim()
                    : "ADMINISTRADOR";
            employees.add(new Employee(
                    Integer.parseInt(fila[ID]),
                    fila[NOMBRE],
                    fila[APELLIDOS],
                    fila[TELEFONO],
                    fila[EMAIL],
                    fila[USUARIO],
                    fila[CLAVE_ACCESO],
                    "1".equals(fila[ACTIVO]),
                    rolFila));
            });
            return employees;
        }

        // En la base local los valores van como parámetros de la sentencia
        @Override
        public int insert() {
            // When Sincronizador.puedeGestionar reports true, insertion goes through the
            // superclass with the sqlTexto-quoted values.
            if (Sincronizador.puedeGestionar(TABLE_NAME)) return super.insert();
            // Locally, the raw field values from getFilaTabla are bound as parameters, so quotes
            // need no doubling; the result of executePrepared is returned unchanged.
            return DatabaseConnectionManager.getInstance().executePrepared("INSERT INTO " + TABLE_NAME
                    + " (" + String.join(",", INSERT_INTO) + ") VALUES (?,?,?,?,?,?,?,?)", getFilaTabla());
        }

        @Override
        public void update() {
            // Saving is handed to Sincronizador together with the current id, so a record built
            // without an id is passed with 0.
            Sincronizador.guardarRegistro(this, id);
        }

        @Override
        public String toString() {
            // Joins name and surname with a space; an empty surname leaves a trailing space, as in
            // "Ana ".
            return this.nombre+" "+this.apellidos;
        }

        // ---- Other names the callers use ----
        public final String getName() { return getNombre(); }
        /**
         * Aliases that forward to the existing accessors, so the two names return or set the same
         * field.
         */
        public final String getNombreUsuario() { return getUsuario(); }
        public final void setIdEmpleado(int id) { setId(id); }
}
