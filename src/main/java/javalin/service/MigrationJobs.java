/*
 * Runs one database migration at a time on a background daemon thread and lets callers poll its
 * result. startMigration validates the connection data, records an in-progress status under a
 * fresh job id and starts the worker. The worker later replaces that status with a finished or
 * error map. getMigrationStatus answers only for the most recent job id.
 */
package javalin.service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import api.AppUtils;
import conexion.DatabaseConnectionManager;
import conexion.DatabaseMigrator2;
import conexion.DatabaseSetup;

public final class MigrationJobs {

  private String jobId;
  /**
   * Volatile because the worker writes it while request threads read it; each value is an
   * immutable map replaced whole.
   */
  private volatile Map<String, Object> jobStatus;

  public final synchronized Map<String, Object> startMigration( Map<String, Object> body ) {
    // Only an in-progress job blocks a new start. A finished or failed job is replaced, and its id
    // is no longer found afterwards.
    if ( jobStatus != null && "EN_PROCESO".equals( jobStatus.get( "estado" ) ) ) {
      throw new IllegalStateException( "Ya hay una migración en proceso en el servidor" );
    }
    String host = EntityMapper.getString( body, "host" );
    String database = EntityMapper.getString( body, "database" );
    String port = EntityMapper.getString( body, "port" );
    String usuario = EntityMapper.getString( body, "usuario" );
    String password = EntityMapper.getString( body, "password" );
    boolean toSqlite = Boolean.TRUE.equals( body.get( "monocaja" ) );
    if ( !database.matches( "[a-zA-Z0-9_]+" ) || host.isBlank() || !port.matches( "[0-9]{1,5}" ) ) {
      throw new IllegalArgumentException( "Conexión de migración inválida" );
    }
    jobId = UUID.randomUUID().toString();
    // The local copy lets the worker tag its status with its own id even if jobId changes.
    String id = jobId;
    jobStatus = Map.of( "job", id, "estado", "EN_PROCESO" );
    // The caller always gets the in-progress map, even if the worker has already finished.
    Map<String, Object> started = jobStatus;
    Thread thread = new Thread( () -> {
      DatabaseConnectionManager.setQuiet( true );
      try {
        String destination;
        if ( toSqlite ) {
          destination = DatabaseMigrator2.migrateMariaDbToSqlite(
                      host, database, port, usuario, password ).toString();
        } else {
          Path source = Path.of( AppUtils.getDataDirectory(), "db.db" );
          if ( !Files.isRegularFile( source ) ) {
            throw new IllegalStateException( "No existe la base SQLite del servidor" );
          }
          if ( DatabaseSetup.databaseExists( host, database, port, usuario, password ) ) {
            throw new IllegalArgumentException( "Ya existe la base de destino" );
          }
          DatabaseSetup.migrateSqliteToMariaDb( host, database, port, usuario, password );
          destination = database;
        }
        jobStatus = Map.of( "job", id, "estado", "FINALIZADA", "destino", destination );
      } catch ( Exception e ) {
        // Map.of rejects null values, hence the fallback text for an exception with no message.
        jobStatus = Map.of( "job", id, "estado", "ERROR",
                "message", e.getMessage() == null ? "Error de migración" : e.getMessage() );
      } finally {
        DatabaseConnectionManager.clearQuiet();
      }
    }, "migracion-configuracion" );
    thread.setDaemon( true );
    thread.start();
    return started;
  }

  public final synchronized Map<String, Object> getMigrationStatus( String job ) {
    // Before any start jobId is null, so every non-null id is reported as not found.
    if ( !job.equals( jobId ) ) {
      throw new IllegalArgumentException( "Migración no encontrada" );
    }
    return jobStatus;
  }
}
