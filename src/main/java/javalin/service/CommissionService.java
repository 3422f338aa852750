/*
 * Saves commission price tiers for one of two fixed catalog products, chosen by the pines flag.
 * The product is found by code or created with a default purchase price. Its sale prices are then
 * replaced in full, one row per amount. All of it runs in one manager transaction, which is
 * committed at the end or rolled back on any exception.
 */
package javalin.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.Function;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import lombok.SneakyThrows;
import modelo.producto.Classification;
import modelo.producto.Marca;
import modelo.producto.PrecioCompra;
import modelo.producto.Producto;

public final class CommissionService {

  @SneakyThrows
  public final synchronized int saveCommissionPrices( boolean pines, float ganancia, float[] montos ) {
    // Zero commission is accepted. A non-finite or negative commission, a null or empty array, or
    // more than 1000 amounts is rejected before any database work.
    if ( !Float.isFinite( ganancia ) || ganancia < 0 || montos == null
          || montos.length == 0 || montos.length > 1000 ) {
      throw new IllegalArgumentException( "Comisión o montos inválidos" );
    }
    for ( float monto : montos ) {
      if ( !Float.isFinite( monto ) || monto <= 0 ) {
        throw new IllegalArgumentException( "Monto inválido" );
      }
    }
    String codigo = pines ? "PINES11223344" : "1122334455666";
    Producto producto;
    DatabaseConnectionManager connections = DatabaseConnectionManager.getInstance();
    connections.beginTransaction();
    try {
      producto = new Producto( codigo );
      // A non-positive id means no product has this code yet, so it is created together with a
      // purchase price; an existing product is reused unchanged.
      if ( producto.getId() <= 0 ) {
        producto = new Producto( codigo, "", new Marca( 1 ), new Classification( 1 ),
                    pines ? "PINES" : "RECARGAS", 1, 1, 1, true, "", false, 1, AppUtils.currentDate(),
                    false, true, false, 0, false, true, false, false, false, 1, "", "",
                    false, false, 0, "", "", 0, "", false, 1, 0, 0, 0, 0, 0, 0, false );
        // The id from insert is stored back because the price rows below are keyed by it.
        producto.setId( producto.insert() );
        if ( producto.getId() <= 0 ) {
          throw new IllegalStateException( "No se pudo crear el producto" );
        }
        PrecioCompra precio = new PrecioCompra( producto.getId(), 1, "", 1, 1, 1, 1, 1 );
        if ( precio.insert() <= 0 ) {
          throw new IllegalStateException( "No se pudo crear el precio de compra" );
        }
      }
      try ( Connection connection = connections.getConnection() ) {
        replacePriceTiers( connection, producto.getId(), ganancia,
                    montos, AppUtils::formatAmount );
      }
      connections.commitTransaction();
    } catch ( Exception e ) {
      connections.rollbackTransaction();
      // Rethrown after rollback so the caller sees the original failure.
      throw e;
    }
    return producto.getId();
  }

  /**
   * Deletes every sale price of the product, then batch-inserts one row per amount in array order,
   * numbered from 1: the amount is the quantity, its formatted text the type, and amount plus
   * commission the price. For amounts {10, 20} and commission 1.5 it writes (1, 11.5, 10) and (2,
   * 21.5, 20). Duplicate amounts each get their own row.
   */
  private static void replacePriceTiers( Connection connection, int productId, float ganancia,
                  float[] unitPrices, Function<Float, String> formatAmount )
              throws SQLException {
    try ( PreparedStatement delete = connection.prepareStatement(
                    "DELETE FROM precio_venta WHERE id_producto=?" ) ) {
      delete.setInt( 1, productId );
      delete.executeUpdate();
    }
    try ( PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO precio_venta (id_producto,orden,tipo,precio,cantidad,"
                                + "is_online,is_online_sync,utilidad)"
                                + " VALUES (?,?,?,?,?,0,0,0)" ) ) {
      int order = 1;
      for ( float unitPrice : unitPrices ) {
        insert.setInt( 1, productId );
        insert.setInt( 2, order++ );
        insert.setString( 3, formatAmount.apply( unitPrice ) );
        insert.setFloat( 4, unitPrice + ganancia );
        insert.setFloat( 5, unitPrice );
        insert.addBatch();
      }
      insert.executeBatch();
    }
  }
}
