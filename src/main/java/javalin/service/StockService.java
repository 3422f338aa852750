/*
 * Adjusts a product's stored stock after a sale or a purchase and reports the stock before and
 * after the change. decreaseStock and increaseStock both go through one private method. That
 * method opens a connection from DatabaseConnectionManager and applies the change in a single
 * UPDATE, which also stamps dates and bumps a sale or purchase counter; it then reads the new
 * value back and commits. applyStockChange works without the database, keeping a running total per
 * product in a map the caller supplies.
 */
package javalin.service;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public final class StockService {
    /**
     * Once a product is in the map, its map value is used instead of currentStock, so repeated
     * changes add up. With currentStock 10, a change of -3 gives 10 to 7; a second call of -2,
     * with currentStock still 10, gives 7 to 5. The map is changed in place.
     */
    public static StockChange applyStockChange(Map<Integer, Float> stockByProduct, int productId, float currentStock,
                                               float quantityChange) {
        float previousStock = stockByProduct.containsKey(productId)
                ? stockByProduct.get(productId) : currentStock;
        float newStock = previousStock + quantityChange;
        stockByProduct.put(productId, newStock);
        return new StockChange(previousStock, newStock);
    }

    /**
     * The quantity is negated here, so a positive value lowers the stock and marks the change as a
     * sale.
     */
    public StockChange decreaseStock(int productId, float quantity) throws SQLException {
        return updateStock(productId, -quantity, true);
    }

    public StockChange increaseStock(int productId, float quantity) throws SQLException {
        return updateStock(productId, quantity, false);
    }

    /**
     * Adds the change to the stored stock in one statement and reads the result in the same
     * transaction. Sales pass a negated quantity, so decreaseStock(5) subtracts 5. Only the two
     * literal column names can reach the SQL text.
     */
    private StockChange updateStock(int productId, float quantityChange, boolean saleAdjustment) throws SQLException {
        try (Connection connection = DatabaseConnectionManager.getInstance().getConnection()) {
            // The current auto-commit mode is saved so the finally block can restore it before
            // try-with-resources closes the connection.
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                String dateColumn = saleAdjustment ? "fecha_venta" : "fecha_compra";
                String countColumn = saleAdjustment ? "numero_ventas" : "numero_compras";
                String today = AppUtils.getCurrentDateTime();
                try (PreparedStatement statement = connection.prepareStatement(
                        "UPDATE producto SET existencia = existencia + ?, " + dateColumn + " = ?, fecha_actualizado = ?, "
                                + countColumn + " = " + countColumn + " + 1 WHERE id = ?")) {
                    statement.setFloat(1, quantityChange);
                    statement.setString(2, today);
                    statement.setString(3, today);
                    statement.setInt(4, productId);
                    int affectedRows = statement.executeUpdate();
                    // Exactly one row must change. Zero means the product row does not exist.
                    if (affectedRows != 1) {
                        throw new SQLException("No se pudo actualizar existencia del producto " + productId
                                + ". Filas afectadas: " + affectedRows);
                    }
                }
                // Read inside the same uncommitted transaction, so the value already includes this
                // update.
                float newStock = readStock(connection, productId);
                connection.commit();
                // The previous stock is derived, not read: a new stock of 7 after a change of -3
                // reports 10 as the previous stock.
                return new StockChange(newStock - quantityChange, newStock);
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            } finally {
                // Runs after the commit or the rollback, on success and failure alike.
                connection.setAutoCommit(autoCommit);
            }
        }
    }

    private static float readStock(Connection connection, int productId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT existencia FROM producto WHERE id = ?")) {
            statement.setInt(1, productId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) throw new SQLException("Producto no encontrado: " + productId);
                return resultSet.getFloat(1);
            }
        }
    }

    /**
     * Immutable pair of stock values from before and after one change; only classes in this
     * package can construct it.
     */
    public static final class StockChange {
        private final float previousStock;
        private final float newStock;

        StockChange(float previousStock, float newStock) {
            this.previousStock = previousStock;
            this.newStock = newStock;
        }

        public float getPreviousStock() { return previousStock; }
        public float getNewStock() { return newStock; }
    }
}
