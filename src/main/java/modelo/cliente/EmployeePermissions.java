/*
 * Holds one employee's twelve module permission strings from the empleado_permisos table. Objects
 * come from the no-argument constructor, from the insert constructors (the eleven-module one fills
 * modulo_12 with "0"), or from a lookup by employee id. Every constructor, and update on its local
 * path, first calls ensureColumns, which adds the modulo_11 and modulo_12 columns when they are
 * missing unless Sincronizador manages the table. update either sends the permissions to
 * Sincronizador under the empleado record or runs a direct UPDATE keyed by the employee id. The
 * getters for modules 7, 11 and 12 replace blank values with zero-filled defaults.
 */
package modelo.cliente;

import conexion.DatabaseConnectionManager;
import modelo.EntidadBase;
import modelo.catalogo.Sincronizador;

import java.util.ArrayList;
import java.util.Map;

public final class EmployeePermissions extends EntidadBase {
    
    /**
     * Employee key of the row; the local update matches rows by this value, not by the row's own
     * id.
     */
    private int id_empleado;
    private String modulo_1;
    private String modulo_2;
    private String modulo_3;
    private String modulo_4;
    private String modulo_5;
    private String modulo_6;
    private String modulo_7;
    private String modulo_8;
    private String modulo_9;
    private String modulo_10;
    private String modulo_11;
    private String modulo_12;
        
    /**
     * Row positions: ID 0, ID_EMPLEADO 1, and MODULO_n at n+1, so MODULO_12 is 13 and a full row
     * has 14 entries.
     */
    public static int ID = 0;
    public static int ID_EMPLEADO = 1;
    public static int MODULO_1 = 2;
    public static int MODULO_2 = 3;
    public static int MODULO_3 = 4;
    public static int MODULO_4 = 5;
    public static int MODULO_5 = 6;
    public static int MODULO_6 = 7;
    public static int MODULO_7 = 8;
    public static int MODULO_8 = 9;
    public static int MODULO_9 = 10;
    public static int MODULO_10 = 11;
    public static int MODULO_11 = 12;
    public static int MODULO_12 = 13;
    
    // Sentencia inserción de un nuevo registro
    private static String TABLE_NAME="empleado_permisos";        
    /**
     * Order must match the value array in the thirteen-module constructor.
     */
    private static String[] INSERT_INTO={"id_empleado","modulo_1","modulo_2","modulo_3","modulo_4","modulo_5","modulo_6","modulo_7","modulo_8","modulo_9","modulo_10","modulo_11","modulo_12"};
    
    public EmployeePermissions() {
        super(TABLE_NAME);
        ensureColumns();
    }
    
    public EmployeePermissions(int id_empleado, String modulo_1, String modulo_2, String modulo_3, String modulo_4, String modulo_5, String modulo_6, String modulo_7, String modulo_8, String modulo_9, String modulo_10, String modulo_11)
    {
        // The "0" matches the default that ensureColumns gives the modulo_12 column.
        this(id_empleado, modulo_1, modulo_2, modulo_3, modulo_4, modulo_5, modulo_6, modulo_7, modulo_8, modulo_9, modulo_10, modulo_11, "0");
    }

    public EmployeePermissions(int id_empleado, String modulo_1, String modulo_2, String modulo_3, String modulo_4, String modulo_5, String modulo_6, String modulo_7, String modulo_8, String modulo_9, String modulo_10, String modulo_11, String modulo_12)
    {
        // The numeric employee id goes in as it is, while each module value is wrapped in single
        // quotes to form an SQL text literal.
        super(TABLE_NAME,INSERT_INTO,new Object[]{id_empleado,"'"+modulo_1+"'","'"+modulo_2+"'","'"+modulo_3+"'","'"+modulo_4+"'","'"+modulo_5+"'","'"+modulo_6+"'","'"+modulo_7+"'","'"+modulo_8+"'","'"+modulo_9+"'","'"+modulo_10+"'","'"+modulo_11+"'","'"+modulo_12+"'"});
        // Makes sure modulo_11 and modulo_12, which INSERT_INTO names, exist in the table.
        ensureColumns();
        this.id_empleado = id_empleado;
        this.modulo_1 = modulo_1;
        this.modulo_2 = modulo_2;
        this.modulo_3 = modulo_3;
        this.modulo_4 = modulo_4;
        this.modulo_5 = modulo_5;
        this.modulo_6 = modulo_6;
        this.modulo_7 = modulo_7;
        this.modulo_8 = modulo_8;
        this.modulo_9 = modulo_9;
        this.modulo_10 = modulo_10;
        this.modulo_11 = modulo_11;
        this.modulo_12 = modulo_12;   
    }
        
    public EmployeePermissions(int id_empleado)
    {
        super(TABLE_NAME);
        ensureColumns();
        ArrayList<String[]> resultados = super.findByColumn("id_empleado", ""+id_empleado);
        // With no matching row, a blank array of MODULO_12 + 1 = 14 nulls stands in, so every
        // module field becomes null and the padded getters supply their defaults.
        String[] resultado = resultados.isEmpty() ? new String[MODULO_12 + 1] : resultados.get(0);
        this.id_empleado = id_empleado;
        this.modulo_1 = resultado[MODULO_1];
        this.modulo_2 = resultado[MODULO_2];
        this.modulo_3 = resultado[MODULO_3];
        this.modulo_4 = resultado[MODULO_4];
        this.modulo_5 = resultado[MODULO_5];
        this.modulo_6 = resultado[MODULO_6];
        this.modulo_7 = resultado[MODULO_7];
        this.modulo_8 = resultado[MODULO_8];
        this.modulo_9 = resultado[MODULO_9];
        this.modulo_10 = resultado[MODULO_10];
        // The length checks cover rows read before the last two columns existed: a 12-entry row,
        // ending at MODULO_10, gives "00" for modulo_11 and "0" for modulo_12.
        this.modulo_11 = resultado.length > MODULO_11 ? resultado[MODULO_11] : "00";
        this.modulo_12 = resultado.length > MODULO_12 ? resultado[MODULO_12] : "0";
                
    }
    
    @Override
    public final Object[] getFilaTabla() 
    {
         // Returns the raw stored fields in INSERT_INTO order, not the padded getter values.
         return new Object[]{id_empleado,modulo_1,modulo_2,modulo_3,modulo_4,modulo_5,modulo_6,modulo_7,modulo_8,modulo_9,modulo_10,modulo_11,modulo_12};
    }

    /**
     * Skipped entirely when Sincronizador can manage the table. Otherwise each column is checked
     * on its own and added with the same default the constructors and getters use, so once both
     * exist, later calls only run the two columnExists checks.
     */
    private static void ensureColumns() {
        if (Sincronizador.puedeGestionar(TABLE_NAME)) return;
        DatabaseConnectionManager m = DatabaseConnectionManager.getInstance();
        if (!m.columnExists(TABLE_NAME, "modulo_11")) {
            m.executeStatement("ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN modulo_11 varchar(15) NOT NULL DEFAULT '00'");
        }
        if (!m.columnExists(TABLE_NAME, "modulo_12")) {
            m.executeStatement("ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN modulo_12 varchar(15) NOT NULL DEFAULT '0'");
        }
    }
    
    public final String getModulo1() {
        return modulo_1;
    }
    
    public final String getModulo2() {
        return modulo_2;
    }
    
    public final String getModulo3() {
        return modulo_3;
    }
    
    public final String getModulo4() {
        return modulo_4;
    }
    
    public final String getModulo5() {
        return modulo_5;
    }
    
    public final String getModulo6() {
        return modulo_6;
    }
    
    public final String getModulo7() {
        // Null or blank gives eight zeros, and shorter values are padded with '0' on the right,
        // e.g. "101" becomes "10100000". Values of eight or more characters come back unchanged,
        // and non-blank text is not trimmed.
        if (this.modulo_7 == null || this.modulo_7.trim().isEmpty()) return "00000000";
        String r = modulo_7;
        if (r.length() < 8) {
            StringBuilder sb = new StringBuilder(r);
            while (sb.length() < 8) sb.append('0');
            r = sb.toString();
        }
        return r;
    }
    
    public final String getModulo8() {
        return modulo_8;
    }
    
    public final String getModulo9() {
        return modulo_9;
    }
    
    public final String getModulo10() {
        return modulo_10;
    }

    public final String getModulo11() {
        // Same rule at width 2: null or blank gives "00", and "1" becomes "10".
        if (this.modulo_11 == null || this.modulo_11.trim().isEmpty()) return "00";
        String r = modulo_11;
        if (r.length() < 2) {
            StringBuilder sb = new StringBuilder(r);
            while (sb.length() < 2) sb.append('0');
            r = sb.toString();
        }
        return r;
    }

    public final String getModulo12() {
        // Null or blank gives "0"; any other value is returned as stored, without padding.
        if (this.modulo_12 == null || this.modulo_12.trim().isEmpty()) return "0";
        return modulo_12;
    }
    
    @Override
    public final void update()
    {
        // When Sincronizador manages the table, the whole permission map is sent as the "permisos"
        // field of this employee's empleado record, and the local table is left untouched.
        if (Sincronizador.puedeGestionar(TABLE_NAME)) {
            Sincronizador.enviarRegistro("empleado", id_empleado, Map.of("permisos", Sincronizador.permisosMap(this)));
            return;
        }
        // The UPDATE below sets modulo_11 and modulo_12, so those columns must exist first.
        ensureColumns();
        conexion=DatabaseConnectionManager.getInstance();
        // conexion and table come from EntidadBase. A null field becomes the quoted text 'null'
        // through string concatenation, and every row with this id_empleado is updated.
        conexion.executeStatement("UPDATE "+table+" \n"
                                         + " SET \n"
                                         + "modulo_1 = '"+this.modulo_1+"',"
                                         + "modulo_2 = '"+this.modulo_2+"',"
                                         + "modulo_3 = '"+this.modulo_3+"',"
                                         + "modulo_4 = '"+this.modulo_4+"',"
                                         + "modulo_5 = '"+this.modulo_5+"',"
                                         + "modulo_6 = '"+this.modulo_6+"',"
                                         + "modulo_7 = '"+this.modulo_7+"',"
                                         + "modulo_8 = '"+this.modulo_8+"',"
                                         + "modulo_9 = '"+this.modulo_9+"',"
                                         + "modulo_10 = '"+this.modulo_10+"',"
                                         + "modulo_11 = '"+this.modulo_11+"',"
                                         + "modulo_12 = '"+this.modulo_12+"'"
                                         + " WHERE id_empleado="+id_empleado);
            
    }
    
}
