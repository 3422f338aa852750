package modelo.ventaonline;

import conexion.DatabaseConnectionManager;
import java.util.logging.Level;
import java.util.logging.Logger;
import javalin.client.CatalogoClient;

/** Crea las columnas e indices que usa la sincronizacion con la tienda en linea. */
public final class VentaOnlineSchema {

  private static final Logger logger = Logger.getLogger(VentaOnlineSchema.class.getName());
  private static volatile boolean hecho = false;

  private VentaOnlineSchema() {}

  /** Idempotente: se ejecuta una sola vez. */
  public static void ensureSchema() {
    // The volatile flag lets later calls return without taking the lock. While the additional
    // cashbox is active, nothing runs and the flag stays false, so a later call tries again.
    if (hecho || CatalogoClient.isCajaAdicionalActiva()) return;
    synchronized (VentaOnlineSchema.class) {
      if (hecho) return;
      DatabaseConnectionManager db = DatabaseConnectionManager.getInstance();
      // Todas con DEFAULT '' para los registros existentes.
      ensureColumn(db, "precio_venta", "id_online", 128);
      ensureColumn(db, "venta_online", "id_online_externo", 128);
      ensureColumn(db, "venta_online", "plataforma", 30);
      // Indice para buscar un pedido por su ID externo y plataforma.
      try {
        db.executeStatement(
            "CREATE INDEX IF NOT EXISTS idx_vo_externo_plat "
                + "ON venta_online(id_online_externo, plataforma)");
      } catch (Exception ignoredIndex) {
        // El indice es opcional; un fallo se ignora.
      }
      // The flag is set even if a column failed, because ensureColumn logs the failure and
      // swallows it. That column is not retried while this class stays loaded.
      hecho = true;
    }
  }

  private static void ensureColumn(
      DatabaseConnectionManager db, String tabla, String columna, int longitud) {
    try {
      // Checking first keeps repeated runs from altering a column that already exists.
      if (db.columnExists(tabla, columna)) return;
      db.executeStatement(
          "ALTER TABLE "
              + tabla
              + " ADD COLUMN "
              + columna
              + " VARCHAR("
              + longitud
              + ") NOT NULL DEFAULT ''");
      logger.log(Level.INFO, "Columna creada: {0}.{1}", new Object[] {tabla, columna});
    } catch (RuntimeException ex) {
      logger.log(Level.WARNING, "No se pudo asegurar la columna " + tabla + "." + columna, ex);
    }
  }
}
