/*
 * Stores and reads the lot and expiry quantities attached to a transfer detail, in table
 * detalle_traspaso_lote_caducidad. The four-argument constructor hands column names and pre-quoted
 * SQL literals to EntidadBase for insertion. findByIdTraspaso reads rows back by
 * id_detalle_traspaso and turns each one into a DetalleCompraLoteCaducidad. Every constructor and
 * the lookup call ensureTable first, so the table exists before EntidadBase touches it. When
 * CatalogoClient.isCajaAdicionalActiva() is true, no DDL runs.
 */
package modelo.traspaso;

import api.AppUtils;

import java.util.ArrayList;

import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import modelo.EntidadBase;
import modelo.compra.DetalleCompraLoteCaducidad;

public final class DetalleTraspasoLote extends EntidadBase {

    /**
     * Positions in the String[] rows returned by findByColumn. They match COLUMNS and the CREATE
     * TABLE column order, all three listing id_detalle_traspaso, lote, fecha_caducidad, cantidad
     * in that order.
     */
    public static final int ID_DETALLE_TRASPASO = 0;
    public static final int LOTE = 1;
    public static final int FECHA_CADUCIDAD = 2;
    public static final int CANTIDAD = 3;

    private static final String TABLE_NAME = "detalle_traspaso_lote_caducidad";
    private static final String[] COLUMNS = {
        "id_detalle_traspaso",
        "lote",
        "fecha_caducidad",
        "cantidad"
    };

    private int idDetalleTraspaso;
    private String lote;
    private String fechaCaducidad;
    private float cantidad;

    public DetalleTraspasoLote() {
        super(TABLE_NAME);
        ensureTable();
    }

    public DetalleTraspasoLote(int idDetalleTraspaso, String lote, String fechaCaducidad, float cantidad) {
        // The values array is used as SQL literals, so text values are wrapped in single quotes
        // here and numbers are left bare. A null lote or fecha becomes '' through escapeSql.
        super(TABLE_NAME, COLUMNS, new Object[]{
            idDetalleTraspaso,
            "'" + escapeSql(lote) + "'",
            "'" + escapeSql(fechaCaducidad) + "'",
            cantidad
        });
        ensureTable();
        this.idDetalleTraspaso = idDetalleTraspaso;
        this.lote = lote;
        this.fechaCaducidad = fechaCaducidad;
        this.cantidad = cantidad;
    }

    /**
     * MariaDB gets int/varchar/float types and any other engine gets INTEGER/TEXT/REAL. Both
     * statements create the table only if it is absent, and nothing caches the result, so every
     * construction repeats the statement.
     */
    public static void ensureTable() {
        if (CatalogoClient.isCajaAdicionalActiva()) {
            return;
        }
        DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
        if (db.isMariaDb()) {
            db.executeStatement("CREATE TABLE IF NOT EXISTS detalle_traspaso_lote_caducidad ("
                    + "id_detalle_traspaso int(11) NOT NULL,"
                    + "lote varchar(100) NOT NULL,"
                    + "fecha_caducidad varchar(20) NOT NULL DEFAULT '',"
                    + "cantidad float NOT NULL DEFAULT 0"
                    + ")");
        } else {
            db.executeStatement("CREATE TABLE IF NOT EXISTS detalle_traspaso_lote_caducidad ("
                    + "id_detalle_traspaso INTEGER NOT NULL,"
                    + "lote TEXT NOT NULL,"
                    + "fecha_caducidad TEXT NOT NULL DEFAULT '',"
                    + "cantidad REAL NOT NULL DEFAULT 0"
                    + ")");
        }
    }

    /**
     * Replaces each single quote with a space, so "L'01" becomes "L 01". Null maps to an empty
     * string.
     */
    private static String escapeSql(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("'", " ");
    }

    public ArrayList<DetalleCompraLoteCaducidad> findByIdTraspaso(int idTraspaso) {
        ensureTable();
        ArrayList<DetalleCompraLoteCaducidad> lotes = new ArrayList<>();
        // The argument is matched against id_detalle_traspaso and is also passed as the first
        // constructor argument of every result. An id with no rows gives an empty list.
        findByColumn("id_detalle_traspaso", idTraspaso + "").forEach(row -> {
            lotes.add(new DetalleCompraLoteCaducidad(
                    idTraspaso,
                    row[LOTE],
                    row[FECHA_CADUCIDAD],
                    AppUtils.toFloat(row[CANTIDAD])));
        });
        return lotes;
    }

    @Override
    public Object[] getFilaTabla() {
        return new Object[]{idDetalleTraspaso, lote, fechaCaducidad, cantidad};
    }
}
