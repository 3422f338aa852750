/*
 * Runs the application's start-up against a temporary home that holds a live database, a pending
 * restore file copied from the /b/b resource, and the restore flag, and then checks what start-up
 * leaves on disk. The first test calls AppLauncher.main in this JVM with headless AWT. Start-up
 * then ends in ActivationDialog with a HeadlessException, by which point the restore step has
 * already run. The second test holds the data folder's lock file from this JVM and starts the
 * launcher in a child JVM, to show that a copy that cannot take the lock leaves the pending file
 * and the live database untouched.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import api.AppStrings;
import api.AppUtils;

import java.awt.HeadlessException;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import vista.mi_negocio.configuracion.BackupConfigDialog;

/**
 * Un respaldo pendiente (restore_pending.db + restore_db.flag) reemplaza la base al arrancar y la
 * base anterior queda como db_previo_*.db. Sin pantalla y sin licencia, el arranque se detiene
 * después, en el diálogo de activación.
 */
class AppLauncherRestoreTest {

    @Test
    void pendingBackupReplacesDatabaseAtStart() throws Exception {
        // AWT reads java.awt.headless when it first initialises graphics. Setting it here, before
        // main runs, makes the dialog throw instead of opening a window.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", Files.createTempDirectory("restore-home").toString());
        // The data folder is resolved under the new user.home, so the database and the restore
        // files all live in the temporary folder.
        File db = new File(AppUtils.getDataDir(), AppStrings.DATABASE_FILE);
        File dir = db.getParentFile();
        dir.mkdirs();
        Files.writeString(db.toPath(), "base anterior");
        File pending = new File(dir, "restore_pending.db");
        // The pending file is a real database, because after the swap the live file must pass
        // BackupConfigDialog.isValidBackup.
        try (InputStream blank = AppLauncher.class.getResourceAsStream("/b/b")) {
            Files.copy(blank, pending.toPath());
        }
        File flag = new File(dir, "restore_db.flag");
        assertTrue(flag.createNewFile());

        // main must throw HeadlessException, and a frame of ActivationDialog must be in its stack
        // trace. This shows start-up got past the restore and only stopped at activation.
        HeadlessException stop = assertThrows(HeadlessException.class, () -> AppLauncher.main(new String[0]));
        assertTrue(Arrays.stream(stop.getStackTrace())
                .anyMatch(frame -> frame.getClassName().equals(ActivationDialog.class.getName())));

        // After the restore, both restore files are gone and the live database is the restored
        // copy.
        assertFalse(pending.exists());
        assertFalse(flag.exists());
        assertTrue(BackupConfigDialog.isValidBackup(db));
        // Exactly one db_previo_ file must exist, and it must hold the text the old live database
        // had.
        File[] previous = dir.listFiles((d, name) -> name.startsWith("db_previo_"));
        assertEquals(1, previous.length);
        assertEquals("base anterior", Files.readString(previous[0].toPath()));
    }

    @Test
    void secondCopyLeavesPendingBackupAndLiveDatabaseAlone() throws Exception {
        // La primera copia tiene el candado de la carpeta de datos; la segunda arranca en otro proceso.
        Path home = Files.createTempDirectory("restore-second");
        System.setProperty("user.home", home.toString());
        File db = new File(AppUtils.getDataDir(), AppStrings.DATABASE_FILE);
        File dir = db.getParentFile();
        dir.mkdirs();
        Files.writeString(db.toPath(), "base en uso");
        File pending = new File(dir, "restore_pending.db");
        try (InputStream blank = AppLauncher.class.getResourceAsStream("/b/b")) {
            Files.copy(blank, pending.toPath());
        }
        assertTrue(new File(dir, "restore_db.flag").createNewFile());

        // The exclusive lock is held by this JVM for the whole life of the child. The
        // try-with-resources closes the channel, which releases the lock only after the child has
        // exited or timed out.
        try (FileChannel lock = new RandomAccessFile(new File(dir, "isypos.lock"), "rw").getChannel()) {
            lock.lock();
            // The child runs the same java executable (or "java" from the PATH if the current
            // command is unknown), with the same class path and this home. Its output goes to
            // segunda.log in the home, so a failure can be inspected.
            Process second = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                    "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                    AppLauncher.class.getName())
                    .redirectErrorStream(true).redirectOutput(home.resolve("segunda.log").toFile()).start();
            // waitFor returns false on timeout, so the child must exit on its own within 60
            // seconds.
            assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        }

        // The live database keeps its text and the pending file is still there, so the restore
        // stays queued for a start that can take the lock.
        assertEquals("base en uso", Files.readString(db.toPath()));
        assertTrue(pending.exists());
    }
}
