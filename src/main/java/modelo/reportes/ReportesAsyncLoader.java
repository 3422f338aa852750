package modelo.reportes;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Coordina operaciones asíncronas con resultados en memoria, invalidación y entrega single-flight. */
public final class ReportesAsyncLoader {
    private final Executor datos;
    private final Executor vista;
    private final Consumer<Throwable> error;
    /**
     * Guarded by this. Keys need consistent equals and hashCode for requests to share one
     * operation.
     */
    private final Map<Object, CompletableFuture<?>> resultados = new HashMap<>();
    private long generacion;

    public ReportesAsyncLoader(Executor datos, Executor vista, Consumer<Throwable> error) {
        this.datos = datos;
        this.vista = vista;
        this.error = error;
    }

    /** Cancela la entrega de resultados de peticiones anteriores y elimina su caché. */
    public synchronized void invalidar() {
        // Bumping the generation makes the check in the delivery callback discard every result
        // requested before this call.
        generacion++;
        resultados.clear();
    }

    /**
     * Resuelve una operación en el ejecutor de datos y la entrega en el de vista.
     * Las peticiones con una misma clave comparten la misma operación.
     */
    public <T> void cargar(Object clave, Supplier<T> operacion, Consumer<T> alCompletar) {
        long generacionActual;
        CompletableFuture<T> resultado;
        synchronized (this) {
            generacionActual = generacion;
            @SuppressWarnings("unchecked")
            var existente = (CompletableFuture<T>) resultados.get(clave);
            // A repeated key reuses the existing future, so the operation runs once. Successful
            // results stay cached until invalidar and are delivered again to later callers.
            resultado = existente != null ? existente : new CompletableFuture<>();
            if (existente == null) {
                resultados.put(clave, resultado);
                datos.execute(() -> {
                    try {
                        resultado.complete(operacion.get());
                    } catch (Throwable e) {
                        resultado.completeExceptionally(e);
                    }
                });
            }
        }
        // The callback may run on the data thread, or immediately if already complete. Delivery is
        // always handed to the view executor.
        resultado.whenComplete((valor, e) -> vista.execute(() -> {
            synchronized (this) {
                if (generacionActual != generacion) return;
                if (e != null) {
                    // A failed result is dropped so the next load retries. The two-argument remove
                    // leaves a newer future under the same key untouched.
                    resultados.remove(clave, resultado);
                    error.accept(e);
                } else {
                    alCompletar.accept(valor);
                }
            }
        }));
    }
}
