/*
 * Models a tax in the impuesto table, such as a rate, a fixed amount or an exemption, tied to a
 * country code. Instances come from three constructors: an empty one used as a query handle, a
 * full one that queues quoted values for the EntidadBase insert, and one that rebuilds a tax from
 * a row array. The static finders fetch rows through EntidadBase and turn each into an Impuesto.
 * update and toMap expose the same seven writable columns, with update going either to the
 * CatalogoClient or to a direct SQL UPDATE.
 */
package modelo.impuesto;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import modelo.EntidadBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Representa la entidad {@code impuesto}.
 *
 */
public final class Impuesto extends EntidadBase implements Cloneable {

    /** Identificador de serialización explícito para la entidad. */
    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "impuesto";
    /**
     * Positions of each column in a row array read by the String[] constructor, following the
     * order of the SELECT in ProductoImpuesto.findByProducto.
     */
    public static final int ID = 0;
    public static final int PAIS_CODIGO = 1;
    public static final int NOMBRE = 2;
    public static final int TIPO = 3;
    public static final int TIPO_FACTOR = 4; // TASA, CUOTA, EXENTO
    public static final int TASA_O_CUOTA = 5;
    public static final int CODIGO_TRIBUTARIO = 6; // e.g., 002 for IVA
    public static final int IS_ACTIVO = 7;


    /**
     * Stays 0 unless the object is built from a row, and update uses it in its WHERE clause.
     */
    private int id;
    /**
     * These defaults make a new Impuesto() a 16% IVA transfer tax with code "002" that is active.
     */
    private String paisCodigo = "MX";
    private String nombre = "IVA 16%";
    private String tipo = "TRASLADO";
    private String tipoFactor = "TASA";
    private float tasaOCuota = 0.16f;
    private String codigoTributario = "002";
    private boolean isActivo = true;



    private static final String[] INSERT_INTO = {
            "pais_codigo", "nombre", "tipo", "tipo_factor", "tasa_o_cuota", "codigo_tributario", "is_activo"
    };


    /**
     * Construye una instancia vacía de {@code Impuesto}.
     */
    public Impuesto() {
        super(TABLE_NAME);
    }

    /**
     * Construye una nueva instancia completa de {@code Impuesto}.
     */
    public Impuesto(String paisCodigo, String nombre, String tipo, String tipoFactor, float tasaOCuota, String codigoTributario, boolean isActivo) {
        // nombre is escaped inline, so it must not be null; the other text goes through escape(),
        // and isActivo is stored as 1 or 0.
        super(TABLE_NAME, INSERT_INTO, new Object[]{
                "'" + escape(paisCodigo) + "'",
                "'" + nombre.replace("'", "''") + "'",
                "'" + escape(tipo) + "'",
                "'" + escape(tipoFactor) + "'",
                tasaOCuota,
                "'" + escape(codigoTributario) + "'",
                isActivo ? 1 : 0
        });
        this.paisCodigo = paisCodigo;
        this.nombre = nombre;
        this.tipo = tipo;
        this.tipoFactor = tipoFactor;
        this.tasaOCuota = tasaOCuota;
        this.codigoTributario = codigoTributario;
        this.isActivo = isActivo;

    }

    /**
     * Construye un {@code Impuesto} a partir de una fila; las columnas que
     * falten toman valores por defecto.
     *
     * @param text valores de la fila.
     */
    public Impuesto(String[] text) {
        super(TABLE_NAME);
        this.id = AppUtils.toInt(text[ID]);
        // Missing trailing columns fall back to defaults that differ in part from the field
        // defaults: nombre becomes "" and tasaOCuota 0. For example, {"5","MX","IVA"} yields
        // TRASLADO, TASA, 0, "002" and inactive.
        this.paisCodigo = text.length > PAIS_CODIGO ? text[PAIS_CODIGO] : "MX";
        this.nombre = text.length > NOMBRE ? text[NOMBRE] : "";
        this.tipo = text.length > TIPO ? text[TIPO] : "TRASLADO";
        this.tipoFactor = text.length > TIPO_FACTOR ? text[TIPO_FACTOR] : "TASA";
        this.tasaOCuota = text.length > TASA_O_CUOTA ? AppUtils.toFloat(text[TASA_O_CUOTA]) : 0f;
        this.codigoTributario = text.length > CODIGO_TRIBUTARIO ? text[CODIGO_TRIBUTARIO] : "002";
        // Active only for "1" or a case-insensitive "true"; any other value, or a row too short to
        // hold the column, gives false.
        this.isActivo = text.length > IS_ACTIVO && (text[IS_ACTIVO].equals("1") || text[IS_ACTIVO].equalsIgnoreCase("true"));

    }


    public int getId() {
        return id;
    }



    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getTipoFactor() {
        return tipoFactor;
    }

    public void setTipoFactor(String tipoFactor) {
        this.tipoFactor = tipoFactor;
    }


    public float getTasaOCuota() {
        return tasaOCuota;
    }

    public void setTasaOCuota(float tasaOCuota) {
        this.tasaOCuota = tasaOCuota;
    }


    public String getCodigoTributario() {
        return codigoTributario;
    }

    public void setCodigoTributario(String codigoTributario) {
        this.codigoTributario = codigoTributario;
    }

    public boolean isActivo() {
        return isActivo;
    }

    public void setIsActivo(boolean isActivo) {
        this.isActivo = isActivo;
    }

    /**
     * Convierte {@code Impuesto} a su representación textual.
     *
     * @return texto resultante de la conversión.
     */
    @Override
    public String toString() {
        // EXENTO gives "Name (Exento)", CUOTA shows the fixed amount as "Name ($3.5)", and any
        // other factor shows a percentage, so 0.16 becomes "IVA 16% (16.00%)".
        if ("EXENTO".equalsIgnoreCase(tipoFactor)) {
            return nombre + " (Exento)";
        }
        if ("CUOTA".equalsIgnoreCase(tipoFactor)) {
            return nombre + " ($" + tasaOCuota + ")";
        }
        return nombre + " (" + String.format("%.2f", tasaOCuota * 100) + "%)";
    }

    /**
     * Devuelve los impuestos activos del país indicado.
     *
     * @param paisCodigo código del país.
     * @return impuestos activos encontrados.
     */
    public static List<Impuesto> findActivosByPaisCodigo(String paisCodigo) {
        List<Impuesto> list = new ArrayList<>();
        // Filters by country in the query and by the active flag in memory; a null result gives an
        // empty list.
        ArrayList<String[]> rows = new Impuesto().findByColumn("pais_codigo", paisCodigo);
        if (rows != null) {
            for (String[] row : rows) {
                Impuesto imp = new Impuesto(row);
                if (imp.isActivo()) {
                    list.add(imp);
                }
            }
        }
        return list;
    }

    /**
     * Devuelve todos los impuestos, activos o no.
     *
     * @return impuestos encontrados.
     */
    public static List<Impuesto> findAllImpuestos() {
        List<Impuesto> list = new ArrayList<>();
        ArrayList<String[]> rows = new Impuesto().findAll();
        if (rows != null) {
            for (String[] row : rows) {
                list.add(new Impuesto(row));
            }
        }
        return list;
    }

    @Override
    public void update() {
        // With the additional cash register active, the change goes to the catalog client keyed by
        // id and no SQL is run.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            CatalogoClient.INSTANCE.guardarCatalogo(this, id, true);
            return;
        }
        connection = DatabaseConnectionManager.getInstance();
        // Rewrites all seven writable columns for the row matching id; nombre must not be null
        // because it is escaped inline.
        String query = "UPDATE " + table + " SET "
                + "pais_codigo = '" + escape(paisCodigo) + "', "
                + "nombre = '" + nombre.replace("'", "''") + "', "
                + "tipo = '" + escape(tipo) + "', "
                + "tipo_factor = '" + escape(tipoFactor) + "', "
                + "tasa_o_cuota = " + tasaOCuota + ", "
                + "codigo_tributario = '" + escape(codigoTributario) + "', "
                + "is_activo = " + (isActivo ? 1 : 0)
                + " WHERE id = " + id;
        connection.executeStatement(query);
    }

    private static String escape(String value) {
        return (value == null) ? null : value.replace("'", "''");
    }

    @Override
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps the INSERT_INTO column order; id is left out, and is_activo is a
        // boolean here while SQL uses 1 or 0.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("pais_codigo", paisCodigo);
        map.put("nombre", nombre);
        map.put("tipo", tipo);
        map.put("tipo_factor", tipoFactor);
        map.put("tasa_o_cuota", tasaOCuota);
        map.put("codigo_tributario", codigoTributario);
        map.put("is_activo", isActivo);
        return map;
    }

    public void setActivo(boolean activo) { setIsActivo(activo); }
}
