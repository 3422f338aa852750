package conexion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registro diagnóstico de SQL: cada sentencia que sale de la app se registra junto
 * con su origen y se cuenta cuántas veces se ejecutó.
 *
 * Activación: propiedad del sistema "isypos.debugSql" = "true" al cargar la clase,
 * o SqlLogger.setDebugEnabled(true) en caliente. Con el flag apagado el
 * logger no envuelve nada.
 *
 * Primera ejecución de una sentencia: INFO. Repetidas: WARN.
 */
public final class SqlLogger {

    private static final Logger logger = LogManager.getLogger("SQL");
    /**
     * Read once with Boolean.getBoolean when the class loads, so the property must be set before
     * this class is first used. Only setDebugEnabled changes it afterwards.
     */
    private static volatile boolean debugEnabled = Boolean.getBoolean("isypos.debugSql");
    /**
     * Keyed by the SQL text after whitespace is collapsed. Entries are removed only by
     * resetCounts, so the map grows with each distinct statement text.
     */
    private static final Map<String, AtomicInteger> executionCounts = new ConcurrentHashMap<>();

    private SqlLogger() {
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /** Reinicia los contadores de ejecución. */
    public static void resetCounts() {
        executionCounts.clear();
    }

    /**
     * Envuelve la conexión SOLO si el logging está activo. Si está apagado devuelve
     * la conexión original (sin proxy).
     */
    public static Connection wrapConnection(Connection real) {
        // The flag is checked only here. Connections wrapped earlier keep logging after it is
        // turned off, and connections returned bare stay unlogged after it is turned on.
        if (!debugEnabled || real == null) {
            return real;
        }
        return (Connection) Proxy.newProxyInstance(
                Connection.class.getClassLoader(),
                new Class<?>[]{Connection.class},
                new ConnectionHandler(real));
    }

    /**
     * Registra una sentencia. Las diferencias de espacios no crean una entrada
     * nueva: el SQL se normaliza antes de contarlo.
     */
    static void recordStatement(String rawSql) {
        if (rawSql == null || rawSql.isBlank()) {
            return; // nunca fallar el logging por una sentencia vacía
        }
        // Example: "SELECT  *\n FROM t" and " SELECT * FROM t" both count under "SELECT * FROM t".
        // Whitespace inside string literals is collapsed too.
        String sql = rawSql.trim().replaceAll("\\s+", " ");
        // computeIfAbsent followed by incrementAndGet lets exactly one call see 1 per key, so the
        // INFO line is written once even with concurrent callers.
        AtomicInteger count = executionCounts.computeIfAbsent(sql, ignored -> new AtomicInteger());
        int executions = count.incrementAndGet();
        String origin = callerChain();

        if (executions == 1) {
            // Primera vez: INFO.
            logger.info("[SQL] ({}) {}", origin, sql);
            return;
        }

        // Repetida: WARN.
        logger.warn("[SQL x{}] (REPETIDA) ({}) {}", executions, origin, sql);
    }

    private static final StackWalker stackWalker =
            StackWalker.getInstance();

    /**
     * Devuelve hasta tres marcos del llamador, unidos por " <- ".
     * Nunca lanza excepción.
     */
    private static String callerChain() {
        try {
            return stackWalker.walk(frames ->
            {
                // The filter runs before the limit, so only the first 25 frames that pass the
                // filter are searched for callers.
                List<StackWalker.StackFrame> stack = frames
                        .filter(frame -> !frame.getClassName().startsWith("conexion.m")
                        && !frame.getClassName().startsWith("com.sun.proxy.")
                        && !frame.getClassName().startsWith("jdk.")
                        && !frame.getClassName().startsWith("java.")
                        && !frame.getClassName().startsWith("javax.")
                        && !frame.getClassName().startsWith("sun.")
                        && !frame.getClassName().startsWith("com.zaxxer.")
                        && !frame.getClassName().startsWith("org.sqlite."))
                        .limit(25)
                        .collect(Collectors.toList());

                List<String> trail = new ArrayList<>();
                for (StackWalker.StackFrame frame : stack) {
                    String caller = frame.getClassName();
                    if (caller.equals("conexion.c")
                            || caller.equals("conexion.b")
                            || caller.equals("mikrotik.api.j")
                            || caller.equals("mikrotik.api.c.a")
                            || caller.equals("modelo.b")) {
                        continue; // se omiten estas clases intermedias
                    }
                    trail.add(formatFrame(frame));
                    if (trail.size() == 3) {
                        break; // como máximo tres marcos
                    }
                }

                if (!trail.isEmpty()) {
                    return String.join(" <- ", trail);
                }
                // If every kept frame belongs to a skipped class, the nearest filtered frame is
                // shown instead. The result is "?" when no frame passed the filter.
                return stack.isEmpty() ? "?" : formatFrame(stack.get(0));
            });
        } catch (Exception e) {
            // Any failure while walking the stack gives "?", so logging never breaks the statement
            // being run.
            return "?";
        }
    }

    private static String formatFrame(StackWalker.StackFrame frame) {
        String cls = frame.getClassName();
        int dot = cls.lastIndexOf('.');
        String name = dot >= 0 ? cls.substring(dot + 1) : cls;
        // Example: class a.b.Caja, method cobrar, line 87 gives "Caja.cobrar:87". The number is
        // negative when the line is unavailable.
        return name + "." + frame.getMethodName() + ":" + frame.getLineNumber();
    }

    /**
     * Registra un resumen con el número de consultas distintas y de ejecuciones totales,
     * y cada consulta ordenada de más a menos ejecuciones; las repetidas van a WARN.
     */
    public static void logSummary(String app) {

        int unique = executionCounts.size();
        // Counts are read live. While statements are running, the total and the per-line counts
        // may not match exactly.
        int total = executionCounts.values().stream().mapToInt(AtomicInteger::get).sum();

        logger.info("===== RESUMEN SQL [{}]: {} consultas distintas, {} ejecuciones totales =====",
                app, unique, total);

        executionCounts.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue().get(), a.getValue().get()))
                .forEach(e ->
        {
            int c = e.getValue().get();
            if (c > 1) {
                logger.warn("  x{}  {}", c, e.getKey()); // repetidas: WARN
            } else {
                logger.info("  x{}  {}", c, e.getKey()); // una sola vez: INFO
            }
        });

        logger.info("=====================================================================");
    }

    /**
     * Handler genérico sobre Connection. Para prepareStatement(sql) registra el SQL
     * y devuelve el statement tal cual. Para createStatement() devuelve el statement envuelto.
     */
    private static final class ConnectionHandler implements InvocationHandler {

        private final Connection target;

        ConnectionHandler(Connection target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result;
            try {
                // The real connection is called first, so SQL is recorded only when preparing
                // succeeded.
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Unwrapping lets callers receive the driver's own SQLException instead of an
                // UndeclaredThrowableException from the proxy.
                throw e.getCause();
            }
            String name = method.getName();
            // Any call that returns a PreparedStatement and has a String first argument is
            // counted, including prepareCall. Prepared SQL is counted once when prepared, not on
            // each execution.
            if (result instanceof PreparedStatement && args != null && args.length > 0
                    && args[0] instanceof String) {
                recordStatement((String) args[0]);
            } else if (result instanceof Statement && "createStatement".equals(name)) {
                return Proxy.newProxyInstance(
                        Statement.class.getClassLoader(),
                        new Class<?>[]{Statement.class},
                        new StatementHandler((Statement) result));
            }
            return result;
        }
    }

    /**
     * Handler genérico sobre Statement. Registra el SQL pasado a los métodos
     * execute* y reenvía la llamada.
     */
    private static final class StatementHandler implements InvocationHandler {

        private final Statement statement;

        StatementHandler(Statement statement) {
            this.statement = statement;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            // SQL is recorded before the call, so failing executions still count. executeBatch
            // takes no argument and addBatch does not match, so batched SQL is never recorded.
            if (name.startsWith("execute") && args != null && args.length > 0 && args[0] instanceof String) {
                recordStatement((String) args[0]);
            }
            try {
                return method.invoke(statement, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
