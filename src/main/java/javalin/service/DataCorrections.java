/*
 * Runs one named data repair from a fixed set, either remotely or against the local database.
 * correct delegates to the catalog client when an additional cashier is active and otherwise calls
 * applyCorrection. applyCorrection rejects unknown names and handles four corrections through
 * model methods or a reset marker. It maps the rest to fixed SQL statements run on one connection.
 */
package javalin.service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

import api.AppUtils;
import api.ProductCache;
import app.cache.BrandCache;
import app.cache.ClassificationCache;
import conexion.DatabaseConnectionManager;
import javalin.client.CatalogoClient;
import lombok.SneakyThrows;
import modelo.producto.Classification;
import modelo.producto.Marca;
import modelo.producto.Producto;
import vista.productos.importacion.ImportadorEleventa;

public final class DataCorrections {

  public static int correct( String correction ) {
    // With an additional cashier active the correction runs remotely and its count is passed
    // through. Both caches are then cleared so no stale category or brand entries remain locally.
    if ( CatalogoClient.isCajaAdicionalActiva() ) {
      int updated = CatalogoClient.INSTANCE.ejecutarFix( correction );
      ClassificationCache.clear();
      BrandCache.clear();
      return updated;
    }

    new DataCorrections();
    return applyCorrection( correction );
  }

  @SneakyThrows
  public static int applyCorrection( String correction ) {
    // The whitelist is checked first, so an unknown name fails before touching the database or the
    // file system.
    Set<String> allowed = Set.of(
        "categorias",
        "marcas",
        "existencias",
        "reiniciar",
        "descripciones",
        "clientes-proveedores",
        "ganancias",
        "codigos",
        "huerfanos",
        "cantidades",
        "optimizar"
                                );
    if ( !allowed.contains( correction ) ) {
      throw new IllegalArgumentException( "Corrección desconocida" );
    }

    DatabaseConnectionManager manager = DatabaseConnectionManager.getInstance();
    switch ( correction ) {
      case "categorias" -> {
        Classification.removeDuplicates();
        ClassificationCache.clear();
        return 0;
      }
      case "marcas" -> {
        Marca.depurarMarcasDuplicadas();
        BrandCache.clear();
        return 0;
      }
      case "existencias" -> {
        // Only this correction returns a count from its model method; the SQL-based ones below all
        // return 0.
        return Producto.reiniciarExistenciaNegativa();
      }
      case "reiniciar" -> {
        // Refused on MariaDB. On SQLite no rows change here: it prepares, writes an empty marker
        // file in the data directory and sets a pending property.
        if ( manager.isMariaDb() ) {
          throw new IllegalArgumentException( "El reinicio con base limpia requiere SQLite en el servidor" );
        }
        AppUtils.prepareReset();
        Path reset = Path.of( AppUtils.getDataDirectory(), "reset_db.flag" );
        Files.write( reset, new byte[0] );
        AppUtils.setProperty( "RESET_DB_PENDIENTE", "true" );
        return 0;
      }
      default -> {
        // Continue with the specialized statements below.
      }
    }

    String[] sql = switch ( correction ) {
      case "descripciones" -> new String[] {
        "UPDATE producto SET descripcion = UPPER(TRIM(descripcion)), fecha_actualizado = CURRENT_TIMESTAMP",
        "UPDATE marca SET descripcion = UPPER(TRIM(descripcion))",
        "UPDATE clasificacion SET descripcion = UPPER(TRIM(descripcion)), fecha_actualizado = CURRENT_TIMESTAMP"
      };
      case "clientes-proveedores" -> new String[] {
        "UPDATE cliente SET nombre = UPPER(TRIM(nombre)), direccion = UPPER(TRIM(direccion))",
        "UPDATE proveedor SET nombre = UPPER(TRIM(nombre)), comentario = UPPER(TRIM(comentario))"
      };
      case "ganancias" -> new String[] {
        "UPDATE detalle_venta SET ganancia = 0 WHERE ganancia < 0"
      };
      // Removes single and double quotes and surrounding spaces from barcodes, touching only rows
      // that contain a quote or start or end with a space. For example, a leading space followed
      // by AB'C becomes ABC.
      case "codigos" -> new String[] {
        "UPDATE producto SET codigo_barras = TRIM(REPLACE(REPLACE(codigo_barras, '''', ''), '\"', '')) WHERE codigo_barras LIKE '%''%' OR codigo_barras LIKE '%\"%' OR codigo_barras LIKE ' %' OR codigo_barras LIKE '% '",
        "UPDATE producto_codigos SET codigo = TRIM(REPLACE(REPLACE(codigo, '''', ''), '\"', '')) WHERE codigo LIKE '%''%' OR codigo LIKE '%\"%' OR codigo LIKE ' %' OR codigo LIKE '% '"
      };
      // Products pointing at a missing or non-positive brand or classification are reassigned to
      // id 1.
      case "huerfanos" -> new String[] {
        "UPDATE producto SET id_marca = 1 WHERE id_marca NOT IN (SELECT id FROM marca) OR id_marca <= 0",
        "UPDATE producto SET id_clasificacion = 1 WHERE id_clasificacion NOT IN (SELECT id FROM clasificacion) OR id_clasificacion <= 0"
      };
      case "cantidades" -> new String[] {
        "UPDATE precio_venta SET cantidad = 1 WHERE cantidad <= 0 OR cantidad IS NULL",
        "UPDATE precio_compra SET cantidad = 1 WHERE cantidad <= 0 OR cantidad IS NULL",
        ProductCache.utilityUpdateSql()
      };
      case "optimizar" -> {
        if ( manager.isMariaDb() ) {
          throw new IllegalArgumentException( "VACUUM y REINDEX requieren SQLite en el servidor" );
        }
        yield new String[] { "VACUUM", "REINDEX" };
      }
      // Never reached for whitelisted names, but the switch expression must cover every string.
      default -> throw new IllegalArgumentException( "Corrección desconocida" );
    };

    try ( Connection connection = manager.getConnection();
          Statement statement = connection.createStatement() ) {
      // SQLite does not allow VACUUM inside a transaction, so optimizar runs in auto-commit. Every
      // other correction applies its statements all-or-nothing.
      boolean transactional = !"optimizar".equals( correction );
      if ( transactional ) {
        connection.setAutoCommit( false );
      }

      try {
        for ( String query : sql ) {
          statement.executeUpdate( query );
        }
        if ( transactional ) {
          connection.commit();
        }
      } catch ( SQLException e ) {
        if ( transactional ) {
          connection.rollback();
        }
        throw e;
      }
    }

    // Runs after the commit, so it works on the already cleaned barcodes.
    if ( "codigos".equals( correction ) ) {
      ImportadorEleventa.aplicarCodigosBarrasValidos( manager );
    }
    return 0;
  }
}
