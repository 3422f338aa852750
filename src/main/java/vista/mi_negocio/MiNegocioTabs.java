/*
 * Builds the business area's tab strip from a permission flag string: character 0 adds a
 * configuration tab and character 1 adds a printer tab. If neither flag is set, a single
 * access-denied tab is shown instead. The printer tab may start as an empty placeholder whose real
 * panel is built on first selection through the change listener. Any failure during construction
 * is printed, logged and rethrown.
 */
package vista.mi_negocio;

import api.AppStrings;
import api.AppUtils;

import app.ErrorLog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;

import modelo.cliente.Employee;
import modelo.producto.Producto;

import vista.AccessDeniedPanel;
import vista.mi_negocio.configuracion.ConfigPanel;
import vista.mi_negocio.ticket.TicketTabbedPane;

public final class MiNegocioTabs extends JTabbedPane {

    /**
     * Flag string read by position, where '1' enables a tab. An empty string makes charAt(0)
     * throw, which the catch block logs and rethrows.
     */
    private final String permisos;
    private final Employee usuario;
    private final ArrayList<Producto> productos;
    private ConfigPanel configPanel;
    /** Panel del ticket, creado bajo demanda. */
    private TicketTabbedPane printPanel;
    /**
     * Maps a tab index to the producer of its real component. Entries are removed on first load,
     * so each producer runs at most once.
     */
    private final Map<Integer, Supplier<Component>> lazyTabs = new HashMap<>();

    public MiNegocioTabs(final String permissions, final Employee user,
                         final ArrayList<Producto> products) {
        super(javax.swing.JTabbedPane.TOP, javax.swing.JTabbedPane.SCROLL_TAB_LAYOUT);
        this.permisos = permissions;
        this.usuario = user;
        this.productos = products;

        try {
            int index = 0;
            // With flags "10", only configuration is added and index ends at 1.
            if (this.permisos.charAt(0) == '1') {
                this.configPanel = new ConfigPanel("11111111",
                        this.productos);
                this.addTab("CONFIGURACI\u00d3N",
                            AppUtils.loadIcon("config2_35x35.png"), this.configPanel);
                this.setMnemonicAt(index++, KeyEvent.VK_Q);
            }

            // The length check keeps a one-character string such as "1" from failing on charAt(1).
            if (this.permisos.length() > 1 && this.permisos.charAt(1) == '1') {
                if (this.configPanel == null) {
                    // Built eagerly because it becomes tab 0, which is selected on insertion
                    // before the change listener exists, so a placeholder there would never be
                    // swapped.
                    this.addTab(AppStrings.PRINTER_LABEL + " (Q)",
                            AppUtils.loadIcon("a/print_35x35.png"), getPrintPanel());
                    this.setMnemonicAt(index, KeyEvent.VK_W);
                } else {
                    // The configuration tab already exists, so the printer tab is deferred.
                    // getPrintPanel still links it to configPanel once it is built.
                    addLazyTab(
                            AppStrings.PRINTER_LABEL + " (Q)",
                            () -> getPrintPanel(),
                            "a/print_35x35.png",
                            KeyEvent.VK_W);
                }
                // Counted in both branches so the access-denied check below sees the printer tab.
                index++;
            }

            if (index == 0) {
                this.addTab(AppStrings.ACCESS_DENIED_LABEL,
                        AppUtils.loadIcon("cancel_red_50x50.png"), new AccessDeniedPanel());
            }

            // Delegación de carga (Lazy Loading vía indexed placeholder)
            this.addChangeListener((ChangeEvent e) -> {
                int selectedIndex = getSelectedIndex();
                // getSelectedIndex returns -1 when no tab is selected.
                if (selectedIndex >= 0) {
                    loadLazyTab(selectedIndex);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            // A logging failure is swallowed so the original error is the one rethrown.
            try {
                ErrorLog.log("JPanelMiNegocio", e);
            } catch (Throwable ignored) {
            }
            throw e;
        }
    }

    private void addLazyTab(String title, Supplier<Component> producer, String iconPath, int mnemonic) {
        JPanel placeholder = new JPanel(new BorderLayout());
        this.addTab(title, AppUtils.loadIcon(iconPath), placeholder);
        // The index is looked up after insertion, so the map key matches the tab's actual
        // position.
        int newIndex = this.indexOfComponent(placeholder);
        this.setMnemonicAt(newIndex, mnemonic);
        lazyTabs.put(newIndex, producer);
    }

    private synchronized void loadLazyTab(int index) {
        // Removing before building makes the load one-shot. A null component leaves the
        // placeholder in place and is not retried.
        Supplier<Component> producer = lazyTabs.remove(index);
        if (producer != null) {
            Component freshComponent = producer.get();
            if (freshComponent != null) {
                this.setComponentAt(index, freshComponent);
                this.revalidate();
                this.repaint();
            }
        }
    }

    /**
     * Crea el panel del ticket bajo demanda y lo registra en ConfigPanel si
     * ya existe.
     */
    private TicketTabbedPane getPrintPanel() {
        // Memoised, so the eager and lazy paths share one panel and one observer registration.
        if (printPanel == null) {
            printPanel = new TicketTabbedPane(usuario);
            if (configPanel != null) {
                configPanel.addObserver(printPanel);
            }
        }
        return printPanel;
    }
}
