/*
 * Defers each registered load until its component sits on the selected tab of every enclosing
 * JTabbedPane. The constructor walks the container tree once and attaches a change listener to
 * each tabbed pane, so tab switches call runVisible. register only queues a runnable, which starts
 * the work through ReportesAsyncLoader keyed by the component. runVisible starts and dequeues the
 * visible ones, a failed load is queued again, and close detaches the listeners and drops queued
 * work.
 */
package vista.reportes.carga;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import modelo.reportes.ReportesAsyncLoader;

public final class TabLazyLoader implements AutoCloseable {

    private final ReportesAsyncLoader loader;
    /**
     * pending holds loads not yet started; registered keeps every load so a failure can queue the
     * same runnable again.
     */
    private final Map<Component, Runnable> pending = new LinkedHashMap<>();
    private final Map<Component, Runnable> registered = new LinkedHashMap<>();
    /**
     * Checked by the retry path, so a failure that arrives after close does not refill pending.
     */
    private boolean closed;
    private final List<JTabbedPane> tabPanes = new ArrayList<>();
    private final ChangeListener changeListener = e -> runVisible();

    public TabLazyLoader(Container root, Consumer<Throwable> errorConsumer) {
        loader = new ReportesAsyncLoader(
                ForkJoinPool.commonPool(),
                SwingUtilities::invokeLater,
                errorConsumer);
        registerTabs(root);
    }

    private void registerTabs(Container container) {
        if (container instanceof JTabbedPane tabbedPane) {
            tabPanes.add(tabbedPane);
            tabbedPane.addChangeListener(changeListener);
        }
        for (Component child : container.getComponents()) {
            if (child instanceof Container) {
                registerTabs((Container) child);
            }
        }
    }

    public <T> void register(Component component, Supplier<T> work, Consumer<T> onSuccess) {
        // Nothing runs at registration; a tab change or an explicit runVisible call starts loads
        // for components already visible.
        Runnable load = () -> loader.cargar(component, () -> {
            try {
                return work.get();
            } catch (RuntimeException e) {
                // A failed load is queued again so the next visit retries it.
                SwingUtilities.invokeLater(() -> {
                    if (!closed) {
                        pending.put(component, registered.get(component));
                    }
                });
                throw e;
            }
        }, onSuccess);
        registered.put(component, load);
        pending.put(component, load);
    }

    public void runVisible() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("La navegación requiere EDT");
        }
        // Iterates over a copy because visible entries are removed from pending during the loop.
        for (Map.Entry<Component, Runnable> entry : new ArrayList<>(pending.entrySet())) {
            boolean visible = true;
            Component current = entry.getKey();
            // For example, a component inside tab B while tab A is selected meets a parent whose
            // selected component differs, so it stays pending.
            while (current.getParent() != null) {
                Component parent = current.getParent();
                if (parent instanceof JTabbedPane pane
                        && pane.getSelectedComponent() != current) {
                    visible = false;
                    break;
                }
                current = parent;
            }
            if (visible) {
                // Removed before running, so a runVisible call triggered during the load cannot
                // start it a second time.
                pending.remove(entry.getKey());
                entry.getValue().run();
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        registered.clear();
        loader.invalidar();
        for (JTabbedPane tabPane : tabPanes) {
            tabPane.removeChangeListener(changeListener);
        }
        pending.clear();
    }
}
