/*
 * Represents a supplier record of the proveedor table and moves it between database rows and Java
 * fields. Rows come back from the inherited findByColumn as string arrays whose positions are
 * given by the index constants, and the id constructor and the two finders turn such arrays into
 * objects, filling gaps with empty strings. New suppliers are built by passing quoted column
 * values to the base class, while changes to existing ones and to the active flag go through
 * Sincronizador keyed by id.
 */
package modelo.cliente;

import api.AppUtils;

import modelo.EntidadBase;
import modelo.catalogo.Sincronizador;

import java.util.ArrayList;
import java.util.Comparator;

public class Proveedor extends EntidadBase {
	/**
	 * Positions of each column in a row array from findByColumn: the id comes first at 0, then the
	 * columns follow in TABLE_COLUMNS order, so activo sits at VISIBLE, 7.
	 */
	public static int ID            = 0;
    public static int NOMBRE        = 1;
    public static int TELEFONO      = 2;
    public static int EMAIL         = 3;
    public static int COMENTARIO    = 4;
    public static int DIAS_PEDIDO   = 5;
    public static int DIAS_ENTREGA  = 6;
    public static int VISIBLE       = 7;
	
    private int    id;
    private String nombre;
    private String telefono;
    private String email;
    private String comentario;
    private String dias_pedido;
    private String dias_entrega;
    private boolean activo;

    
    private static String TABLE_NAME = "proveedor";
	/**
	 * Insert columns without the id; their order must match the value array in the insert
	 * constructor and the array built by getFilaTabla.
	 */
	private static String[] TABLE_COLUMNS = {
            "nombre", "telefono", "email", "comentario", "dias_pedido", "dias_entrega", "activo"
    };
	
	/**
	 * Carries only the table name, which is enough to call findActive or findInactive.
	 */
	public Proveedor() {
        super(TABLE_NAME);
    }
	
	/**
	 * Loads one supplier by id from the first row found, and any column missing from that row or
	 * null becomes an empty string. If no row matches, every text field is empty and activo is
	 * true.
	 */
	public Proveedor(int id) {
        super(TABLE_NAME);

        this.id = id;
        
        ArrayList<String[]> resultado = this.findByColumn("id", "" + this.id);
    	
    	if(resultado != null && !resultado.isEmpty()) {
    		String[] datos = resultado.get(0);
    		
    		this.nombre        = datos.length > NOMBRE && datos[NOMBRE] != null ? datos[NOMBRE] : "";
            this.telefono      = datos.length > TELEFONO && datos[TELEFONO] != null ? datos[TELEFONO] : "";
            this.email         = datos.length > EMAIL && datos[EMAIL] != null ? datos[EMAIL] : "";
            this.comentario    = datos.length > COMENTARIO && datos[COMENTARIO] != null ? datos[COMENTARIO] : "";
            this.dias_pedido   = datos.length > DIAS_PEDIDO && datos[DIAS_PEDIDO] != null ? datos[DIAS_PEDIDO] : "";
            this.dias_entrega  = datos.length > DIAS_ENTREGA && datos[DIAS_ENTREGA] != null ? datos[DIAS_ENTREGA] : "";
            // The flag counts as active when the column is absent, null, "1" or "true" in any
            // case, so "0" or "false" give false.
            this.activo        = datos.length > VISIBLE ? (datos[VISIBLE] == null || "1".equals(datos[VISIBLE]) || "true".equalsIgnoreCase(datos[VISIBLE])) : true;
    	}else {
    		this.nombre        = "";
        	this.telefono      = "";
            this.email         = "";
            this.comentario    = "";
            this.dias_pedido   = "";
            this.dias_entrega  = "";
            this.activo        = true;
    	}
    	
    }

    /**
     * Sets every field from the given values; the finders use it once per row.
     */
    public Proveedor(
            int id, String nombre, String telefono, String email, String comentario,
            String pedidos, String entregas, boolean visible) {
        super(TABLE_NAME);
        this.id            = id;
        this.nombre        = nombre;
        this.telefono      = telefono;
        this.email         = email;
        this.comentario    = comentario;
        this.dias_pedido   = pedidos;
        this.dias_entrega  = entregas;
        this.activo        = visible;
    }
	
    /**
     * Prepares a new supplier from six text values quoted with literal. activo is sent and stored
     * as true regardless of the visible argument.
     */
    public Proveedor(String nombre, String telefono, String email,
                     String comentario, String pedidos, String entregas, boolean visible) {
        super(
            TABLE_NAME,
            TABLE_COLUMNS,
            new Object[]{
                literal(nombre),
                literal(telefono),
                literal(email),
                literal(comentario),
                literal(pedidos),
                literal(entregas),
                Boolean.TRUE
            }
        );
        this.nombre       = nombre;
        this.telefono     = telefono;
        this.email        = email;
        this.comentario   = comentario;
        this.dias_pedido  = pedidos;
        this.dias_entrega = entregas;
        this.activo       = true;
    }

    /**
     * Wraps a value in single quotes and doubles any embedded quote, so it's becomes 'it''s'; a
     * null argument becomes the text 'null' through String.valueOf.
     */
    private static String literal(String valor) {
        return "'" + String.valueOf(valor).replace("'", "''") + "'";
    }
    
    public final int getId()                      { return this.id; }
    public final void setId(int id)               { this.id = id; }
    public final String getNombre()               { return this.nombre; }
    public final void setNombre(String n)         { this.nombre = n; }
    public final void setTelefono(String tel)     { this.telefono = tel; }
    public final void setEmail(String e)          { this.email = e; }
    public final String getTelefono()             { return this.telefono; }
    public final String getEmail()                { return this.email; }
    public final String getComentario()           { return this.comentario; }
    public final String getDiasPedido()           { return this.dias_pedido; }
    public final String getDiasEntrega()          {return this.dias_entrega; }
    public final boolean isActivo()               { return this.activo; }
    /**
     * Sends the new flag to Sincronizador for this table and id first, then updates the field, so
     * the local value changes only if that call returns normally.
     */
    public final void setActivo(boolean visible)  {
    	Sincronizador.setActivo(TABLE_NAME, this.id, visible);
        this.activo = visible; 
    }
    
    
    /**
     * Display row in TABLE_COLUMNS order; the id is left out.
     */
    @Override
    public final Object[] getFilaTabla() {
   		return new Object[] {this.nombre, this.telefono, this.email, this.comentario, this.dias_pedido, this.dias_entrega, this.activo};
    }
    
    /**
     * Returns suppliers whose activo column matches "1", in the order the rows arrive. Null or
     * empty rows are skipped, and an absent result yields an empty list. The flag follows the id
     * constructor's rule, so an absent column still gives true.
     */
    public final ArrayList<Proveedor> findActive() {
        ArrayList<Proveedor> out = new ArrayList<>();
        ArrayList<String[]> raw = this.findByColumn("activo", "1");
        if (raw != null) {
            raw.forEach(datos -> {
                if (datos == null || datos.length == 0) return;
                boolean vis = datos.length > VISIBLE
                    ? datos[VISIBLE] == null || "1".equals(datos[VISIBLE]) || "true".equalsIgnoreCase(datos[VISIBLE])
                    : true;
                out.add(new Proveedor(
                    AppUtils.toInt(datos[ID]),
                    datos.length > NOMBRE       && datos[NOMBRE]       != null ? datos[NOMBRE]       : "",
                    datos.length > TELEFONO     && datos[TELEFONO]     != null ? datos[TELEFONO]     : "",
                    datos.length > EMAIL        && datos[EMAIL]        != null ? datos[EMAIL]        : "",
                    datos.length > COMENTARIO   && datos[COMENTARIO]   != null ? datos[COMENTARIO]   : "",
                    datos.length > DIAS_PEDIDO  && datos[DIAS_PEDIDO]  != null ? datos[DIAS_PEDIDO]  : "",
                    datos.length > DIAS_ENTREGA && datos[DIAS_ENTREGA] != null ? datos[DIAS_ENTREGA] : "",
                    vis));
            });
        }
        return out;
    }
    
    /**
     * Same mapping as findActive for rows with activo "0", except that only "1" or "true" give
     * true, and a null or absent column gives false.
     */
    public final ArrayList<Proveedor> findInactive() {
        ArrayList<Proveedor> out = new ArrayList<>();
        ArrayList<String[]> raw = this.findByColumn("activo", "0");
        if (raw != null) {
            raw.forEach(datos -> {
                if (datos == null || datos.length == 0) return;
                boolean vis = datos.length > VISIBLE
                    ? "1".equals(datos[VISIBLE]) || "true".equalsIgnoreCase(datos[VISIBLE])
                    : false;
                out.add(new Proveedor(
                    AppUtils.toInt(datos[ID]),
                    datos.length > NOMBRE       && datos[NOMBRE]       != null ? datos[NOMBRE]       : "",
                    datos.length > TELEFONO     && datos[TELEFONO]     != null ? datos[TELEFONO]     : "",
                    datos.length > EMAIL        && datos[EMAIL]        != null ? datos[EMAIL]        : "",
                    datos.length > COMENTARIO   && datos[COMENTARIO]   != null ? datos[COMENTARIO]   : "",
                    datos.length > DIAS_PEDIDO  && datos[DIAS_PEDIDO]  != null ? datos[DIAS_PEDIDO]  : "",
                    datos.length > DIAS_ENTREGA && datos[DIAS_ENTREGA] != null ? datos[DIAS_ENTREGA] : "",
                    vis));
            });
        }
        return out;
    }
    
    /**
     * Orders by name ignoring case by comparing upper-cased copies, so "beta" comes before
     * "Gamma". Both names must be non-null, since toUpperCase is called on them directly.
     */
    public static Comparator<Proveedor> nombreComparator = new Comparator<Proveedor>() {    
    	@Override
    	public int compare(Proveedor p1, Proveedor p2) {
	        String nombre1 = p1.nombre.toUpperCase();
	        String nombre2 = p2.nombre.toUpperCase();
	        return nombre1.compareTo(nombre2);
    	}
	};
    
	/**
	 * Saves the current fields through Sincronizador, keyed by this id.
	 */
	@Override
	public void update() {
		Sincronizador.guardarRegistro(this, this.id);
	}
	
	/**
	 * Returns only the name, so code that prints a supplier shows its name.
	 */
	@Override
	public String toString() {
		return this.nombre;
	}

}
