/*
 * Keeps the variant catalog, where each row holds an id, a description and an active flag. The
 * two-argument public constructor works as find-or-create, reusing the stored row whose
 * description matches and inserting a new active one otherwise. findAllActive lists active
 * variants, and updateDescripcion writes a new description through CatalogoClient when
 * CatalogoClient.isCajaAdicionalActiva() is true, or with a local UPDATE otherwise.
 */
package modelo.variante;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import modelo.EntidadBase;

/**
 * Modelo de datos para la variante de un producto
 *
 */
public final class Variant extends EntidadBase implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Positions of id, descripcion and activo in rows read from the variante table.
     */
    private static int ID = 0, DESCRIPCION = 1, ACTIVO = 2;
    private int id;
    private String descripcion;
    private boolean activo;
    private static String TABLE_NAME = "variante", INSERT_INTO[] = {"descripcion", "activo"};

    public Variant() {
        super(TABLE_NAME);
    }

    private Variant(int id, String descripcion, boolean activo) {
        super(TABLE_NAME);
        this.id = id;
        this.descripcion = descripcion;
        this.activo = activo;
    }

    public Variant(String pDescripcion, boolean pActivo) {
        // Quotes in the description become spaces in the insert values, and the active flag is
        // true whatever pActivo holds.
        super(TABLE_NAME, INSERT_INTO, new Object[]{"'" + pDescripcion.replace("'", " ") + "'", true});
        this.descripcion = pDescripcion;
        this.activo = true;
        ArrayList<String[]> filas = findByColumn("descripcion", pDescripcion);
        // When a row with this description exists, its id, stored text and flag replace the given
        // ones and nothing is inserted; otherwise the id comes from insert().
        if (filas.size() > 0) {
            this.id = Integer.parseInt(filas.get(0)[ID]);
            this.descripcion = filas.get(0)[DESCRIPCION];
            this.activo = filas.get(0)[ACTIVO].equals("1");
        } else {
            this.descripcion = pDescripcion;
            this.activo = true;
            this.id = this.insert();
        }
    }

    /**
     *
     * @return el identificador de la variante
     */
    public int getId() {
        return this.id;
    }

    /**
     *
     * @return true si la variante está activo
     */
    public boolean isActivo() {
        return this.activo;
    }

    /**
     * Obtiene el nombre de la variante
     *
     * @return el nombre de la variante
     */
    public String getDescripcion() {
        return this.descripcion;
    }

    /**
     * Modifica el nombre de la variante.
     *
     * @param pDescripcion el nuevo nombre de la variante
     */
    public void setDescripcion(String pDescripcion) {
        this.descripcion = pDescripcion;
    }

    @Override
    public Object[] getFilaTabla() {
        // Returns only the id and description, without the active flag.
        return new Object[]{id, descripcion};
    }

    public ArrayList<Variant> findAllActive() {
        var variantes = new ArrayList<Variant>();
        // Only rows whose activo column equals "1" are kept.
        ArrayList<String[]> filas = findByColumn("activo", "1");
        filas.forEach((String[] fila) -> {
            variantes.add(new Variant(Integer.parseInt(fila[ID]), fila[DESCRIPCION], fila[ACTIVO].equals("1")));
        });
        return variantes;
    }

    public String toString() {
        return this.descripcion;
    }

    public void setId(int pId) {
        this.id = pId;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public void updateDescripcion(String descripcion) {
        this.descripcion = descripcion;
        // The in-memory description changes first, so it is updated on both paths; when the check
        // is true the change goes only through CatalogoClient and the local table is not written.
        if (CatalogoClient.isCajaAdicionalActiva()) {
            Map<String, Object> campos = Map.of("descripcion", AppUtils.escaparSql(descripcion));
            CatalogoClient.INSTANCE.actualizarCatalogo(TABLE_NAME, id, campos);
            return;
        }
        // Relies on id being set by the lookup, the insert or setId; the row is matched by id
        // alone.
        var sql = "UPDATE " + TABLE_NAME + " \n"
                + " SET \n"
                + "descripcion = '" + AppUtils.escaparSql(descripcion) + "'\n"
                + "WHERE id = " + id;
        dbConexion = DatabaseConnectionManager.getInstance();
        dbConexion.executeStatement(sql);
    }
}
