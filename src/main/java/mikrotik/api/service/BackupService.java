/*
 * Asks the connected router to write a binary backup and a text configuration export, both named
 * from the current local time, and reports success through the Telegram notifier. The router
 * connection is obtained once in the constructor through RouterCommandService.ensureConnected and
 * reused by every call.
 */
package mikrotik.api.service;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import mikrotik.api.notification.TelegramNotifier;
import mikrotik.api.network.RouterCommandService;

/**
 * Creates backup and export files on the router.
 */
public class BackupService {
    private static final Logger LOG = LogManager.getLogger(BackupService.class);
    private final RouterCommandService api;
    private final TelegramNotifier telegram;

    public BackupService() {
        this.api = RouterCommandService.ensureConnected();
        this.telegram = TelegramNotifier.getInstance();
    }

    /**
     * Saves a timestamped backup and configuration export on the MikroTik device.
     */
    public final boolean createBackup(String customName) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String filename = "Backup_" + sdf.format(new Date());
        String backupCmd = "/system/backup/save name=\"" + filename + "\"";
        String exportCmd = "/export file=\"" + filename + "_export\"";

        // Both commands always run; a failed backup does not stop the export from being attempted.
        boolean backupOk = api.executeQuietly(backupCmd);
        boolean exportOk = api.executeQuietly(exportCmd);

        // One successful command is enough to send the notification and return true, and the
        // Telegram result does not change the return value.
        if (backupOk || exportOk) {
            telegram.sendMessage("\ud83d\udcbe Backup procesado en RouterBoard: " + filename);
            return true;
        }
        LOG.error("Error de permisos en RouterOS: El usuario de la API en MikroTik requiere permisos de 'write', 'ftp' y 'policy' para generar backups.");
        return false;
    }
}
