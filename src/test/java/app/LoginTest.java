package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import conexion.DatabaseConnectionManager;

import java.awt.Component;
import java.awt.HeadlessException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * El login con la base local (AppLauncher2.loginWithDatabase) sobre la base en blanco de /b/b, cuyo
 * primer empleado es ISYPOS / 12345. Sin pantalla, la ventana que sigue a la comprobación (aviso o
 * splash) no se abre; lo que queda es la fila de historial_sesion que la comprobación escribe.
 */
class LoginTest {

    @BeforeAll
    static void homeVacio() throws Exception {
        // This runs once for the class, so every test here shares this home folder and the
        // database created in it.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", Files.createTempDirectory("login-home").toString());
    }

    /** Escribe usuario y contraseña en el LoginPanel del login y pulsa ACEPTAR. */
    private static void login(String user, String password) throws Exception {
        AppLauncher2 launcher = AppLauncher2.getInstance();
        // The LoginPanel is the private field credentials of the launcher, read by reflection.
        Field credentials = AppLauncher2.class.getDeclaredField("credentials");
        credentials.setAccessible(true);
        LoginPanel panel = (LoginPanel) credentials.get(launcher);
        type(panel, "userField", user);
        type(panel, "passwordField", password);
        Method check = AppLauncher2.class.getDeclaredMethod("loginWithDatabase", Component.class);
        check.setAccessible(true);
        // Without a display, the window that follows the check throws HeadlessException, which
        // reflection wraps in InvocationTargetException. Any other cause fails the test, and a
        // normal return also passes.
        try {
            check.invoke(launcher, (Component) null);
        } catch (InvocationTargetException e) {
            assertInstanceOf(HeadlessException.class, e.getCause());
        }
    }

    private static void type(LoginPanel panel, String field, String text) throws Exception {
        Field f = LoginPanel.class.getDeclaredField(field);
        f.setAccessible(true);
        ((JTextComponent) f.get(panel)).setText(text);
    }

    private static String lastSessionStatus() {
        ArrayList<String[]> rows = DatabaseConnectionManager.getInstance()
                .queryRows("SELECT status FROM historial_sesion ORDER BY id DESC LIMIT 1");
        // With no session row this returns an empty string, so a check that wrote nothing fails
        // the equality instead of throwing.
        return rows.isEmpty() ? "" : rows.get(0)[0];
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        // 99999 differs from the password 12345 of ISYPOS in the blank database.
        login("ISYPOS", "99999");
        assertEquals("FALLO AL INICIAR SESION", lastSessionStatus());
    }
}
