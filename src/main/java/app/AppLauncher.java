/*
 * Starts the desktop application and applies any pending database restore or reset before the rest
 * of the app opens the database. A static block runs first and publishes a log directory under the
 * user's home and a log level as system properties. main then takes the single-instance lock. Only
 * the process holding it swaps database files, each step triggered by a flag file or a config
 * property and cleared once done. A second copy shows a notice and exits. The first starts the
 * remaining services and, unless an additional register is active, a daemon thread for the branch
 * sync queue.
 */
package app;

import api.AppStrings;
import api.AppUtils;
import javalin.client.CatalogoClient;
import modelo.sucursal.SucursalSyncQueue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class AppLauncher {

    /**
     * Defaults to true when the property is absent. Any value other than "true" (case-insensitive)
     * gives false, which selects INFO instead of ERROR below.
     */
    private static final boolean onlyErrors = Boolean.parseBoolean(System.getProperty("isypos.onlyErrors", "true"));

    static {
        // Runs at class load, so these properties are set before any code in main runs. Any
        // failure is swallowed, for example an unwritable home directory, and the properties then
        // stay unset.
        try {
            // With user.home set to /home/x this is /home/x/.isypos/log. Without it the path is
            // relative to the working directory, made absolute when published.
            Path logDir = Paths.get(System.getProperty("user.home", "."), ".isypos", "log");
            Files.createDirectories(logDir);
            System.setProperty("isypos.log.dir", logDir.toAbsolutePath().normalize().toString());
            System.setProperty("isypos.log.level", onlyErrors ? "ERROR" : "INFO");
        } catch (Throwable ignored) {
        }
    }

    public static void main(String[] args) {
        ErrorLog.initialize(args);
        // Preparing the shared root frame used by JOptionPane is best-effort; any error is ignored
        // and startup continues.
        try {
            AppUtils.prepareFrame(JOptionPane.getRootFrame());
        } catch (Throwable ignored) {
        }
        try {
            AppUtils.initialize();

            // The single-instance lock is taken before the database maintenance, so a second copy
            // never moves or replaces the database the running copy has open.
            boolean unicaInstancia = AppLauncher3.acquireSingleInstance();
            try {
                // A restore needs all three of: this being the single instance, restore_pending.db
                // present, and either restore_db.flag or RESTORE_DB_PENDIENTE=true. The pending
                // file alone does nothing.
                java.io.File restorePendiente = new java.io.File(AppUtils.getDataDir(), "restore_pending.db");
                java.io.File restoreFlag = new java.io.File(AppUtils.getDataDir(), "restore_db.flag");
                boolean flagPropPendiente = "true".equalsIgnoreCase(
                        AppUtils.getConfig().getProperty("RESTORE_DB_PENDIENTE", "false"));
                if (unicaInstancia && restorePendiente.exists() && (restoreFlag.exists() || flagPropPendiente)) {
                    // An invalid backup is deleted together with its flag, and the property is
                    // reset, so the request is not retried on the next start. The current database
                    // is left untouched.
                    boolean esValido = vista.mi_negocio.configuracion.BackupConfigDialog.isValidBackup(restorePendiente);
                    if (!esValido) {
                        if (restoreFlag.exists()) {
                            restoreFlag.delete();
                        }
                        if (restorePendiente.exists()) {
                            restorePendiente.delete();
                        }
                        AppUtils.saveProperty("RESTORE_DB_PENDIENTE", "false");
                        JOptionPane.showMessageDialog(null, "El archivo de respaldo no es válido o está dañado.\nSe canceló la restauración para proteger su información actual.",
                                "RESPALDO NO VÁLIDO", JOptionPane.ERROR_MESSAGE);
                    } else {
                        // The current database is kept as db_previo_ plus a yyyyMMdd_HHmmss
                        // timestamp. If renaming fails, it is copied and then deleted instead.
                        java.io.File activeDb = new java.io.File(AppUtils.getDataDir(), AppStrings.DATABASE_FILE);
                        if (activeDb.exists()) {
                            String fecha = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());
                            java.io.File backupPrevious = new java.io.File(AppUtils.getDataDir(), "db_previo_" + fecha + ".db");
                            boolean reemplazado = activeDb.renameTo(backupPrevious);
                            if (!reemplazado) {
                                // Si no se puede renombrar, copia y borra el original.
                                AppUtils.copyFile(activeDb.getAbsolutePath(), backupPrevious.getAbsolutePath());
                                activeDb.delete();
                            }
                        }
                        // The -wal and -shm side files belong to the old database; deleting them
                        // keeps them from being paired with the restored file under the same name.
                        java.io.File activeWal = new java.io.File(AppUtils.getDataDir(), AppStrings.DATABASE_FILE + "-wal");
                        if (activeWal.exists()) activeWal.delete();
                        java.io.File activeShm = new java.io.File(AppUtils.getDataDir(), AppStrings.DATABASE_FILE + "-shm");
                        if (activeShm.exists()) activeShm.delete();

                        // The flag and property are cleared only after the move. A failure before
                        // this point is caught below and leaves the request pending for the next
                        // start.
                        boolean sobreEscrito = restorePendiente.renameTo(activeDb);
                        if (!sobreEscrito) {
                            // Si no se puede renombrar, mueve copiando y borrando.
                            AppUtils.copyFile(restorePendiente.getAbsolutePath(), activeDb.getAbsolutePath());
                            restorePendiente.delete();
                        }

                        if (restoreFlag.exists()) {
                            restoreFlag.delete();
                        }
                        AppUtils.saveProperty("RESTORE_DB_PENDIENTE", "false");
                    }
                }

                // Reinicio pendiente: respalda la base actual y la reemplaza por una vacía.
                java.io.File flagArchivo = new java.io.File(AppUtils.getDataDir(), "reset_db.flag");
                // Reset follows the same flag-file-or-property rule and runs after restore. If
                // both are pending, the just-restored database is itself backed up as
                // db_<timestamp>.db and replaced.
                boolean resetPropPendiente = "true".equalsIgnoreCase(
                        AppUtils.getConfig().getProperty("RESET_DB_PENDIENTE", "false"));
                if (unicaInstancia && (flagArchivo.exists() || resetPropPendiente)) {
                    java.io.File dbCorrupta = new java.io.File(AppUtils.getDataDir(), AppStrings.DATABASE_FILE);
                    if (dbCorrupta.exists()) {
                        String fecha = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss")
                                .format(new java.util.Date());
                        java.io.File backup = new java.io.File(AppUtils.getDataDir(), "db_" + fecha + ".db");
                        boolean renombrado = dbCorrupta.renameTo(backup);
                        if (!renombrado) {
                            // Si no se puede renombrar, copia y borra el original.
                            AppUtils.copyFile(dbCorrupta.getAbsolutePath(), backup.getAbsolutePath());
                            dbCorrupta.delete();
                        }
                    }
                    java.io.File walCorrupto = new java.io.File(AppUtils.getDataDir(), AppStrings.DATABASE_FILE + "-wal");
                    if (walCorrupto.exists()) walCorrupto.delete();
                    java.io.File shmCorrupto = new java.io.File(AppUtils.getDataDir(), AppStrings.DATABASE_FILE + "-shm");
                    if (shmCorrupto.exists()) shmCorrupto.delete();
                    // The blank database is written to the same path the old one had. The flag and
                    // property are cleared after this call whatever it returns.
                    copyBlankDatabase(dbCorrupta);
                    if (flagArchivo.exists()) flagArchivo.delete();
                    AppUtils.saveProperty("RESET_DB_PENDIENTE", "false");
                }
            } catch (Throwable e) {
                // Any failure during restore or reset is reported and startup continues with
                // whatever files are in place.
                ErrorLog.report("RESET_DB", e);
            }

            // A second instance skipped all file maintenance above. The sleep keeps the process
            // alive for four seconds so the notice can be seen before exiting.
            if (!unicaInstancia) {
                AppUtils.showNotification("ERROR", "SOLO PUEDES ABRIR 1 VENTANA, SE PACIENTE", 4);
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException ignored) {
                }
                AppUtils.exit(0);
                return;
            }
            // The mobile server starts only outside client mode, and before the general
            // initialization.
            if (!AppUtils.clientMode) {
                AppLauncher3.startMobileServer();
            }
            AppLauncher3.initialize();
            if (!CatalogoClient.isCajaAdicionalActiva()) {
                // Schema setup and worker scheduling run off the main thread. The thread is a
                // daemon, so it does not keep the JVM alive, and its errors are only logged as a
                // warning.
                Thread hiloCola = new Thread(() -> {
                    try {
                        SucursalSyncQueue.ensureSchema();
                        SucursalSyncQueue.scheduleWorker();
                    } catch (Exception colaError) {
                        Logger.getLogger(AppLauncher.class.getName()).log(Level.WARNING, "No se pudo iniciar la cola de sincronización de sucursales", colaError);
                    }
                }, "iniciar-sincronizacion-sucursales");
                hiloCola.setDaemon(true);
                hiloCola.start();
            }
        } catch (Throwable t) {
            // Failures outside the inner block are reported and rethrown, so main ends with the
            // same exception.
            ErrorLog.report("MAIN", t);
            throw t;
        }
    }

    /**
     * Tries the bundled resource /b/b, then /b/b_empty, and copies the first one found over
     * destino, replacing any existing file. Returns false when neither resource exists or the copy
     * fails, in which case the error is reported; otherwise it returns true.
     */
    public static boolean copyBlankDatabase(java.io.File destino) {
        try {
            InputStream is = AppUtils.class.getResourceAsStream("/b/b");
            if (is == null) {
                is = AppUtils.class.getResourceAsStream("/b/b_empty");
            }
            if (is == null) {
                return false;
            }
            try (InputStream inputStream = is) {
                java.nio.file.Files.copy(inputStream, destino.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Throwable t) {
            ErrorLog.report("COPIAR_DB_LIMPIA", t);
            return false;
        }
    }
}
