/*
 * Runs background work through a ReportesAsyncLoader and delivers only the result of the most
 * recent load call, on the Swing event thread. A generation counter is raised by every load and
 * cancel. The start step and the success callback each compare their captured token with it, so a
 * newer request or a cancel drops older work.
 */
package vista.reportes.carga;

import api.AppUtils;

import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import modelo.reportes.ReportesAsyncLoader;

public final class LatestRequestLoader {

    /**
     * Returns a separate Date via clone, so a caller changing the copy leaves the source
     * unchanged; null passes through as null.
     */
    public static Date copyDate(Date source) {
        return source == null ? null : (Date) source.clone();
    }

    private final ReportesAsyncLoader loader;
    // Only results of the most recent request are delivered.
    private final AtomicLong generation = new AtomicLong();

    public LatestRequestLoader() {
        this(ForkJoinPool.commonPool(), error -> AppUtils.registrarError("REPORTES",
                error.getMessage() == null ? "No se pudo consultar" : error.getMessage(), 5));
    }

    private LatestRequestLoader(Executor executor, Consumer<Throwable> errorConsumer) {
        loader = new ReportesAsyncLoader(executor, SwingUtilities::invokeLater, errorConsumer);
    }

    public void cancel() {
        generation.incrementAndGet();
        loader.invalidar();
    }

    public <T> void load(Supplier<T> work, Consumer<T> onSuccess) {
        // The token captured here is checked twice: before the request starts and again when its
        // result arrives.
        long token = generation.incrementAndGet();
        Runnable start = () -> {
            if (token != generation.get()) {
                return;
            }
            loader.invalidar();
            loader.cargar("datos", work, data -> {
                if (token == generation.get()) {
                    onSuccess.accept(data);
                }
            });
        };
        // On the event thread the request starts at once; from another thread it is posted, and
        // the token check skips it if a newer load came first.
        if (SwingUtilities.isEventDispatchThread()) {
            start.run();
        } else {
            SwingUtilities.invokeLater(start);
        }
    }

}
