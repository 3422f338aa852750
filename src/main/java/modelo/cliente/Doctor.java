/*
 * Maps rows of the medico table to Doctor objects and back. The id constructor reads one row
 * through findByColumn and falls back to a placeholder doctor when nothing is found, while
 * findVisible builds one Doctor per visible row with the all-fields constructor. The six-string
 * constructor hands quoted SQL literals to EntidadBase for insertion, and insert then records the
 * generated id and caches the object in ProfileCache. Later edits and hiding go through
 * Sincronizador rather than direct SQL.
 */
package modelo.cliente;

import app.cache.ProfileCache;
import modelo.EntidadBase;
import modelo.catalogo.Sincronizador;

import java.util.ArrayList;
import java.util.Comparator;

public class Doctor extends EntidadBase {
	
		/**
		 * Positions of each column in the String[] rows returned by findByColumn, from ID at 0 to
		 * VISIBLE at 8; the id constructor and findVisible read rows through them.
		 */
		public static int ID = 0; 
                public static int NOMBRE = 1;
                public static int TELEFONO = 2;
                public static int EMAIL = 3;
                public static int CEDULA = 4;
                public static int DIRECCION = 5;
                public static int COMENTARIO = 6;
                public static int FECHA_AGREGADO = 7;
                public static int VISIBLE = 8;
		
                // Mapeo de atributos
		private int id;
                private String nombre;
		private String telefono;
                private String email;
                private String cedula;
                private String direccion;
                private String comentario;	
                private String fecha_creado;
                private String fecha_actualizado;
                
                // Sentencia inserción de un nuevo registro
                private static String TABLE_NAME="medico";        
		/**
		 * Column order must match the value array built in the six-string constructor; id is not
		 * listed, so insert() takes it from what super.insert() returns.
		 */
		private static String[] INSERT_INTO={"nombre","telefono","email","cedula","direccion","comentario"};
	
        /**
         * Keeps the given id even when no row matches; in that case the name becomes "GENÉRICO"
         * and the other text fields become empty strings, so the getters return no null for them.
         */
        public Doctor(int id)
	{
            super(TABLE_NAME);
            this.id = id;
            // The int id is turned into the text the lookup expects, e.g. 7 becomes "7"; only the
            // first matching row is used.
            ArrayList<String[]> resultados = this.findByColumn("id", ""+this.id);
            if( resultados != null && !resultados.isEmpty() ) {
                String[] resultado = resultados.get(0);
                this.nombre = resultado[NOMBRE];
                this.telefono = resultado[TELEFONO];
                this.email = resultado[EMAIL];
                this.cedula = resultado[CEDULA];
                this.direccion = resultado[DIRECCION];
                this.comentario = resultado[COMENTARIO];
            } else {
                this.nombre = "GENÉRICO";
                this.telefono = "";
                this.email = "";
                this.cedula = "";
                this.direccion = "";
                this.comentario = "";
            }
	}
	
        /**
         * Leaves id at 0 and every text field null, so it is only fit for calls that read no
         * instance fields, such as findVisible.
         */
        public Doctor()
	{
            super(TABLE_NAME);
	}

        
        /**
         * Builds a Doctor from values already in hand with no database access; findVisible uses it
         * for each row.
         */
        public Doctor(int id, String nombre, String telefono, String email, String cedula, String direccion, String comentario)
	{
            super(TABLE_NAME);
            this.id = id;
            this.nombre = nombre;
            this.telefono = telefono;
            this.email = email;
            this.cedula = cedula;
            this.direccion = direccion;
            this.comentario = comentario;
	}
        
        /**
         * Values are wrapped by textoSql in the same order as INSERT_INTO; id stays 0 until
         * insert() assigns it.
         */
        public Doctor(String nombre, String telefono, String email, String cedula, String direccion, String comentario)
	{
            super(TABLE_NAME,INSERT_INTO,new Object[]{textoSql(nombre),textoSql(telefono),textoSql(email),textoSql(cedula),textoSql(direccion),textoSql(comentario)});
            this.nombre = nombre;
            this.telefono = telefono;
            this.email = email;
            this.cedula = cedula;
            this.direccion = direccion;
            this.comentario = comentario;
	}

	public final int getId() {
		return id;
	}
        
        public final void setId(int id) {
            this.id = id;
	}
        
        public final String getNombre() {
            return nombre;
	}

        public final void setNombre(String nombre) {
            this.nombre = nombre;
	}
        
	public final void setTelefono(String telefono) 
        {
		this.telefono = telefono;
	}

	public final void setEmail(String email) 
        {
            this.email = email;
	}
        
        public final String getTelefono() 
        {
		return telefono;
	}

	public final String getEmail() 
        {
		return email;
	}
	
        public final String getCedula()
        {
            return cedula;
        }
        
        
	/**
	 * Same six values in the same order as INSERT_INTO, without the id.
	 */
	@Override
        public final Object[] getFilaTabla() 
        {
                return new Object[]{this.nombre,this.telefono,this.email,this.cedula,this.direccion,this.comentario};
        }
        
        /**
         * Each row with visible = "1" becomes one Doctor, with the id column parsed to an int;
         * list order is the order findByColumn returns.
         */
        public final ArrayList<Doctor> findVisible() {
            ArrayList<Doctor> doctores = new ArrayList<>();
            ArrayList<String[]> resultados = this.findByColumn("visible", "1");
            resultados.forEach(fila -> {
            doctores.add(new Doctor(Integer.parseInt(fila[ID]),fila[NOMBRE],fila[TELEFONO],fila[EMAIL],fila[CEDULA],fila[DIRECCION], fila[COMENTARIO]));
            });
            
            return doctores;
        }
        
        // Comparador de médicos por nombre, sin distinguir mayúsculas
	public static Comparator<Doctor> nombreComparator = (Doctor d1, Doctor d2) -> d1.nombre.toUpperCase().compareTo(d2.nombre.toUpperCase());
        
        /**
         * Any place that renders a Doctor as text shows just its name.
         */
        @Override
        public String toString() {
            return this.nombre;
        }
        
        @Override
        public int insert()
        {
            // Only a positive result counts as a new row: the id is stored and the object cached,
            // while zero or a negative value is returned unchanged and nothing is cached.
            int id_medico = super.insert();
            if( id_medico > 0) {
                this.id = id_medico;
                ProfileCache.put(this);
            }
            return id_medico;
        }
        
        @Override
        public void update()
        {
            // Needs a valid id, from the id constructor or from insert(), since the record is
            // saved under that key.
            Sincronizador.guardarRegistro(this, id);
        }
        
        public final void hide( boolean Visible ) {
            // Marks this row inactive through Sincronizador with the value false.
            Sincronizador.setActivo(TABLE_NAME, id, false);
        }

        public final String getDireccion() {
            return direccion;
        }

        public final void setDireccion(String direccion) {
            this.direccion = direccion;
        }

        public final String getComentario() {
            return comentario;
        }

        // Literal de texto SQL entre comillas, con las comillas simples duplicadas
        private static String textoSql(String valor) {
            // String.valueOf turns null into the text null before quoting; for example it's
            // becomes 'it''s'.
            return "'" + String.valueOf(valor).replace("'", "''") + "'";
        }
}
