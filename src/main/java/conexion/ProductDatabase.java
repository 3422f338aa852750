package conexion;

import java.sql.Connection;
import java.util.ArrayList;

public final class ProductDatabase extends CatalogSqliteConnection {

    private static ProductDatabase instance;

    private ProductDatabase() {
    }

    /**
     * Lazily creates and then always returns the same instance.
     */
    public static ProductDatabase findDatabaseFile() {
        if (instance == null) {
            instance = new ProductDatabase();
        }
        return instance;
    }

    @Override
    public final Connection getConnection() {
        // Overridden so every caller of getConnection receives getSharedConnection's connection.
        return getSharedConnection();
    }

    /**
     * Búsqueda exacta por código de barras en la tabla {@code productos},
     * con marca y categoría; devuelve a lo sumo una fila.
     */
    public final ArrayList<String[]> findByBarcode(String barcode) {
        // A null or blank barcode returns an empty list without querying. Otherwise the barcode is
        // trimmed before the exact match.
        if (barcode == null || barcode.trim().isEmpty()) {
            return new ArrayList<>();
        }
        // Always returns 12 columns. Missing brand, category and SAT key come back as empty
        // strings rather than null, and the comment and image columns are always empty.
        String sql = "SELECT p.id, p.barcode, p.nombre, "
                + "COALESCE(m.nombre, '') AS brand, "
                + "COALESCE(c.nombre, '') AS category, "
                + "p.precio, p.costo, "
                + "COALESCE(p.codigo_sat, '') AS clave_sat, "
                + "'' AS comment, '' AS img_url_1, '' AS img_url_2, "
                + "COALESCE(p.is_ferreteria, 0) AS is_ferreteria "
                + "FROM productos p "
                + "LEFT JOIN marca m ON p.id_marca = m.id "
                + "LEFT JOIN categoria c ON p.id_categoria = c.id "
                + "WHERE p.barcode = ? LIMIT 1";
        return query(sql, barcode.trim());
    }
}
