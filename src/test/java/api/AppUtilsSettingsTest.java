/*
 * Checks that AppUtils settings written to files under user.home are read back, including after
 * AppSetting.reload(), and that missing files yield defaults. Before each test user.home points to
 * a fresh JUnit temporary directory, and it is restored afterwards, so no test reads or writes the
 * real home.
 */
package api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Los ajustes se guardan bajo user.home/.isypos/properties, cada uno en su archivo. */
class AppUtilsSettingsTest {

    @TempDir
    Path home;

    private String previousHome;

    @BeforeEach
    void useTemporaryHome() {
        previousHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        // Restoring the property keeps later tests in the same JVM off this test's temporary
        // directory.
        System.setProperty("user.home", previousHome);
    }

    @Test
    void savedSettingIsReadBackAlsoAfterReload() {
        AppUtils.saveProperty("NOMBRE", "FERRETERIA PRUEBA");
        AppUtils.saveEmailSetting("CONFIG", "111111111");

        assertEquals("FERRETERIA PRUEBA", AppUtils.loadProperties().getProperty("NOMBRE"));
        // El CONFIG de los avisos por correo no toca el CONFIG de la configuración principal.
        assertEquals("111111111", AppUtils.loadNotificationConfig().getProperty("CONFIG"));
        // Shows that saving the email CONFIG left the main file's CONFIG at its own value.
        assertEquals("1111111111111000", AppUtils.loadProperties().getProperty("CONFIG"));

        // AppSetting is re-read from the saved files, so the value must survive a reload, not only
        // a direct read.
        AppSetting.reload();
        assertEquals("FERRETERIA PRUEBA", AppSetting.NOMBRE.getValue());
    }

    @Test
    void missingFileGivesItsDefaults() {
        // The temporary home starts empty, so the values checked below can only come from built-in
        // defaults.
        assertFalse(new File(AppUtils.resolvePath(AppStrings.CD_PROPERTIES_PATH)).exists());

        assertEquals("27, 112, 0, 60, 120", AppUtils.getDrawerSettings().getProperty("CODE"));
        assertEquals("587", AppUtils.getEmailProperties().getProperty("SMTP_PORT"));
    }
}
