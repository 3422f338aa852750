package app.bootstrap;

import java.util.logging.Logger;

/**
 * Estado de la ventana de arranque. Por ahora init() no realiza ninguna acción.
 */
public class StartupState {

    private static final Logger LOG = Logger.getLogger(StartupState.class.getName());
    private static String pendingMessage = "";
    private static boolean ready = false;

    /**
     * Currently empty, so calling it changes none of the static fields above.
     */
    public static void init() {
    }
}
