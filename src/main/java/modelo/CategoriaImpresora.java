/*
 * Maps a printer-to-classification link onto rows of the "categoria_impresora" table through the
 * EntidadBase persistence base. The public two-argument constructor hands the insert column names
 * and values to the base, with the printer name quoted as an SQL literal. The listAll method turns
 * rows from findAll into instances by column position. The update method rebuilds the column names
 * and row values right before delegating to the base.
 */
package modelo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import modelo.producto.Classification;

public final class CategoriaImpresora extends EntidadBase implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    /**
     * Column positions in each row returned by findAll: the id is at 0, the classification id at 1
     * and the printer name at 2.
     */
    private static int ID = 0, ID_CLASIFICACION = 1, IMPRESORA = 2;
    private int id;
    private int idClasificacion;
    private Classification clasificacion;
    private String impresora;
    private static String TABLE_NAME = "categoria_impresora";
    private static String[] INSERT_INTO = {
        "id_clasificacion",
        "impresora"
    };

    public CategoriaImpresora() {
        super(TABLE_NAME);
    }

    public CategoriaImpresora(Classification clasificacion, String impresora) {
        // Values line up with INSERT_INTO by position; a null classification throws here from
        // getId().
        super(TABLE_NAME, INSERT_INTO, new Object[]{
            clasificacion.getId(),
            sqlLiteral(impresora)
        });

        this.idClasificacion = clasificacion.getId();
        this.clasificacion = clasificacion;
        this.impresora = impresora;
    }

    /**
     * Doubles each single quote and wraps the result in quotes, so O'Neil becomes 'O''Neil'; a
     * null value becomes the text null inside quotes.
     */
    private static String sqlLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Used only by listAll; the Classification is built from its id alone.
     */
    private CategoriaImpresora(int id, int idClasificacion, String impresora) {
        super(TABLE_NAME);
        this.id = id;
        this.idClasificacion = idClasificacion;
        this.clasificacion = new Classification(idClasificacion);
        this.impresora = impresora;
    }

    public final int getId() {
        return id;
    }

    public final String getImpresora() {
        return impresora;
    }

    public final void setImpresora(final String impresora) {
        this.impresora = impresora;
    }

    @Override
    public final Object[] getFilaTabla() {
        // The printer name is returned unquoted here, unlike in update.
        return new Object[]{
            this.id,
            this.idClasificacion,
            this.impresora
        };
    }

    @Override
    public final void update() {
        // EntidadBase.update() reads the row id from position 0.
        nombreColumnasTabla = new String[]{"id", "id_clasificacion", "impresora"};
        // Values follow the column-name order set just above.
        filaTabla = new Object[]{this.id, this.idClasificacion, sqlLiteral(this.impresora)};
        super.update();
    }

    public final ArrayList<CategoriaImpresora> listAll() {
        var impresorasList = new ArrayList<CategoriaImpresora>();
        // Integer.parseInt throws NumberFormatException if an id column is not numeric.
        findAll().forEach(row -> impresorasList.add(
                new CategoriaImpresora(Integer.parseInt(row[ID]),
                        Integer.parseInt(row[ID_CLASIFICACION]),
                        row[IMPRESORA])
        ));
        return impresorasList;
    }

    @Override
    public final String toString() {
        return this.impresora;
    }

    public final void setId(final int id) {
        this.id = id;
    }

    @Override
    public final Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Returns null instead of a copy when cloning is refused.
            return null;
        }
    }

    public final Classification getClasificacion() {
        return this.clasificacion;
    }

    public final int getIdClasificacion() {
        return this.idClasificacion;
    }

    @Override
    public final Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, so the classification id comes before the printer
        // name; the row id is left out.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id_clasificacion", this.idClasificacion);
        map.put("impresora", this.impresora);
        return map;
    }
}
