package app;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registro de errores del programa: todo va al log de log4j (ver log4j2.xml).
 */
public final class ErrorLog {

    private static final Logger LOGGER = LogManager.getLogger(ErrorLog.class);

    private ErrorLog() {
    }

    /**
     * Registra los errores no atrapados de cualquier hilo y guarda el contexto de la última
     * interacción de la interfaz para acompañarlos.
     */
    public static void initialize(String[] args) {
        // A null argument array is logged as empty.
        LOGGER.info("Inicio con argumentos: {}", String.join(" ", args == null ? new String[0] : args));
        Thread.setDefaultUncaughtExceptionHandler((hilo, error) -> report("HILO " + hilo.getName(), error));
        try {
            // If this fails, for example with no display, startup goes on. Uncaught errors are
            // still logged, just without interface context.
            ContextoErrorUi.install();
        } catch (Throwable sinPantalla) {
            LOGGER.info("Sin contexto de interfaz: {}", sinPantalla.toString());
        }
    }

    public static void report(String tag, Throwable error) {
        LOGGER.error("[{}] {}", tag, ContextoErrorUi.describeLastInteraction(), error);
    }

    /**
     * Same as report.
     */
    public static void logError(String tag, Throwable error) {
        report(tag, error);
    }

    public static void log(String tag, Throwable error) {
        report(tag, error);
    }
}
