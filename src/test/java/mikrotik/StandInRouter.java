package mikrotik;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

/**
 * The router stand-in of stubs/mikrotik, compiled and started inside the test's JVM (it is a
 * single JDK-only source file kept outside the build).
 */
public final class StandInRouter {

    /**
     * The router's class comes from a private loader, so every call goes through reflection on its
     * Class.
     */
    private final Object router;
    private final Class<?> type;

    private StandInRouter(Object router) {
        this.router = router;
        this.type = router.getClass();
    }

    /** Starts it on free ports of 127.0.0.1 with the given API user. */
    public static StandInRouter start(String user, String password) throws Exception {
        Path out = Files.createTempDirectory("mikrotik-standin");
        String source = new File("stubs/mikrotik/MikrotikStandIn.java").getAbsolutePath();
        // Compiles anew on each start into a new temp folder. This needs a JDK, since a JRE has no
        // system compiler. A nonzero result means compile errors, which go to System.err.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), source) != 0) {
            throw new IllegalStateException("no compila " + source);
        }
        // The test's loader is the parent, so the compiled class resolves the same JDK classes.
        URLClassLoader loader = new URLClassLoader(new URL[] {out.toUri().toURL()}, StandInRouter.class.getClassLoader());
        Class<?> type = loader.loadClass("MikrotikStandIn");
        Method start = type.getMethod("start", int.class, int.class, String.class, String.class);
        // Ports 0 and 0 let the router pick free ports, read back with restPort and apiPort.
        return new StandInRouter(start.invoke(null, 0, 0, user, password));
    }

    public int restPort() throws Exception {
        return (int) type.getMethod("restPort").invoke(router);
    }

    public int apiPort() throws Exception {
        return (int) type.getMethod("apiPort").invoke(router);
    }

    /** Items of a router menu, e.g. "ip/hotspot/user". */
    @SuppressWarnings("unchecked")
    public List<Map<String, String>> rows(String path) throws Exception {
        return (List<Map<String, String>>) type.getMethod("rows", String.class).invoke(router, path);
    }

    /** The item of the menu with that name, or null. */
    public Map<String, String> item(String path, String name) throws Exception {
        // Rows without a name never match, because name.equals(null) is false.
        return rows(path).stream().filter(r -> name.equals(r.get("name"))).findFirst().orElse(null);
    }

    /** Sets a value the router keeps by itself (e.g. the uptime a voucher has used). */
    public void put(String path, String name, String key, String value) throws Exception {
        type.getMethod("put", String.class, String.class, String.class, String.class).invoke(router, path, name, key, value);
    }

    public void close() throws Exception {
        type.getMethod("close").invoke(router);
    }
}
