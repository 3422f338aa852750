/*
 * Builds the main window's module tabs for one employee and shows only the modules that employee's
 * permission strings allow. The constructor reads the header icon size and loads the shared
 * catalogue data once into static fields and caches. It then adds the tabs and starts online store
 * sync. Most tabs are lazy: a placeholder panel is shown, and a factory kept in lazyTabs builds
 * the real panel when the tab is first selected, or earlier from a Swing Timer that builds one
 * pending tab every 600 ms. Factories also store the panels they build in fields, so
 * refreshSelectedTab can call each panel's own refresh. The static data is guarded by the class
 * lock, and lazyTabs by the instance lock.
 */
package app;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.OnlineStoreSync;

import app.cache.BrandCache;
import app.cache.ClassificationCache;
import app.cache.DetailCache;
import app.cache.ProductCache;
import app.cache.ProfileCache;
import app.cache.RecordCache;
import app.cache.UserCache;

import telrotia.PrinterComboBox;

import conexion.SqlLogger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import modelo.caja.Caja;
import modelo.cliente.Cliente;
import modelo.cliente.Doctor;
import modelo.cliente.Employee;
import modelo.cliente.EmployeePermissions;
import modelo.cliente.Proveedor;
import modelo.producto.Classification;
import modelo.producto.Marca;
import modelo.producto.Producto;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import vista.AccessDeniedPanel;
import vista.compra.PurchasesPanel;
import vista.mi_negocio.MiNegocioTabs;
import vista.productos.ProductCatalogPanel;
import vista.traspasos.TransferDetailPanel;
import vista.venta_productos.SalesParentPanel;
import vista.pagos.VentasPanel;

public final class MainTabbedPane extends JTabbedPane {

    /**
     * Only posPanel is built while the tabs are added; the other panel fields stay null until
     * their lazy factory runs, which is why refreshSelectedTab checks each one for null.
     */
    private SalesTabs posPanel;
    private PurchaseTabs supplierPurchasesPanel;
    private PermissionTabs catalogsPanel;
    private ReportsTabs reportsPanel;
    private ProductCatalogPanel productsPanel;
    private TransferTabs transfersPanel;
    /** 0-based tab index of the transfers tab, or -1 if not set up yet. */
    private int transfersTabIndex = -1;
    private TransferDetailPanel transferDetailPanel;
    private vista.venta_productos.SalesParentPanel salesParentPanel;

    /**
     * Built once from the current user's id in the constructor; each getModuloN string decides
     * whether one tab is added.
     */
    private final EmployeePermissions tabPermissions;
    private final Employee currentUser;
    /**
     * Set from cachedProducts in initComponents and passed as the same list reference to every
     * panel that takes products.
     */
    private ArrayList<Producto> products;
    private ArrayList<Classification> classifications;
    private List<Marca> brands;
    private ArrayList<Proveedor> suppliers;

    /**
     * Shared by all instances; written only inside the synchronized preloadData and read by
     * initComponents after preloadData returns.
     */
    private static volatile ArrayList<Classification> cachedClassifications;
    private static volatile List<Marca> cachedBrands;
    private static volatile ArrayList<Proveedor> cachedSuppliers;
    private static volatile ArrayList<Producto> cachedProducts;
    /**
     * Set to true only after every load step succeeded; an exception leaves it false, so the next
     * call runs the whole load again.
     */
    private static volatile boolean dataPreloaded;

    /** Duración en milisegundos de la última operación de carga de productos. */
    public static volatile long productsLoadMillis = 0;
    /** Número de productos cargados en la última carga de productos. */
    public static volatile int productCount = 0;

    /** Tiempo total en milisegundos de la última precargarDatos. */
    public static volatile long preloadMillis = 0;

    /** Reinicia la bandera de precarga para forzar una recarga completa de datos. */
    public static synchronized void resetPreload() {
        // Clears only the flag; the static lists keep their values until the next preloadData
        // assigns new ones.
        dataPreloaded = false;
    }

    /** Logger compartido con el canal SQL. */
    private static final Logger log = LogManager.getLogger("SQL");

    /**
     * Ejecuta un paso de inicialización midiendo su duración.
     * Al FALLAR, imprime el stack trace y las causas antes de re-lanzar.
     */
    private void runTimedStep(String name, Runnable step) {
        // Wall-clock timing of the step; the start time is taken before the try so the elapsed
        // time covers only step.run().
        long t0 = System.currentTimeMillis();
        String startMsg = "START " + name;
        try {
            step.run();
            long elapsed = System.currentTimeMillis() - t0;
            String doneMsg = "DONE  " + name + " (" + elapsed + "ms)";
            // With a 30 ms threshold, a 45 ms step is logged even when verbose is off, while a 20
            // ms step is not.
            if (api.AppUtils.verbose || elapsed > 30) {
                // Solo se emite en modo detallado, o si el paso fue notoriamente lento.
                log.info("  [UI Step] {} en {} ms", name, Long.valueOf(elapsed));
            }
        } catch (Throwable t) {
            String failMsg = "FAIL  " + name + " -> " + t.getClass().getSimpleName() + ": " + t.getMessage();
            try {
                // The full trace goes to standard output, and the cause chain below follows it.
                t.printStackTrace(System.out);
                Throwable cause = t.getCause();
                int depth = 0;
                // The post-increment lets depth values 0 to 9 pass, so at most 10 causes are
                // printed, and a very long or cyclic cause chain cannot keep this loop running.
                while (cause != null && depth++ < 10) {
                    String causeMsg = "CAUSE[" + depth + "] " + cause.getClass().getName() + ": " + cause.getMessage();
                    cause.printStackTrace(System.out);
                    cause = cause.getCause();
                }
            } catch (Throwable ignore) {}
            try { ErrorLog.logError("JTabbedPaneVentanaPrincipal:" + name, t); } catch (Throwable ignore) {}
            // The same throwable is rethrown, so a failing step in the constructor aborts building
            // the pane.
            throw t;
        }
    }

    /** Suma los valores numéricos de los caracteres de una cadena de permisos. */
    private static int digitSum(String s) {
        // A missing permission string counts as zero, so the tab that depends on it is not added.
        if (s == null) {
            return 0;
        }
        int sum = 0;
        for (char ch : s.toCharArray()) {
            // Character.getNumericValue maps '1' to 1, so "0101" sums to 2 and the tab is shown,
            // while "0000" sums to 0 and it is hidden; letters give values of 10 or more, and
            // characters without a numeric value give negative results.
            sum += Character.getNumericValue(ch);
        }
        return sum;
    }

    /** Devuelve el carácter de mnemónico para el tab de índice dado (1-9 para los primeros 9 tabs, 0 para el resto). */
    private static int mnemonicFor(int tabIndex) {
        // Index 0 maps to VK_1 and index 8 to VK_9; index 9 and every later index get VK_0, so
        // those tabs share the same mnemonic.
        if (tabIndex >= 0 && tabIndex <= 8) {
            return KeyEvent.VK_1 + tabIndex;
        }
        return KeyEvent.VK_0;
    }

    /** Indica si el módulo de sucursales está habilitado en la configuración. */
    private static boolean isBranchesEnabled() {
        // Limited mode turns branches off whatever the configuration says.
        if (api.AppUtils.isLimited) {
            return false;
        }
        // A missing property defaults to "false", so branches are off unless the key is set to
        // true.
        return Boolean.parseBoolean(
                api.AppUtils.getConfig().getProperty("HABILITAR_SUCURSALES", "false"));
    }

    // -- Nombres de íconos por tamaño de encabezado (fila 0 = 85 px, 1 = 61 px, 2 = 30 px) ----
    private String[][] tabIconNames = {
        {"punto_de_venta_85x.png", "ventas_85x.png", "compra_proveedores_85x.png",
        "compras_85x.png", "traspasos_85x.png", "detalle_traspasos_85x.png",
        "productos_85x.png", "mis_catalogos_85x.png", "reportes_85x.png",
        "mi_negocio_85x.png", "tienda_online_85x.png", "fichas_internet_85x.png"},
        {"punto_de_venta_61x.png", "detalle_ventas_61x.png", "compra_proveedores_61x.png",
        "detalle_compras_61x.png", "traspasos_61x.png", "detalle_traspasos_61x.png",
        "productos_61x.png", "mis_catalogos_61x.png", "reportes_61x.png",
            "mi_negocio_61x.png", "tienda_online_61x.png", "fichas_internet_61x.png"},
        {"punto_de_venta_30x.png", "detalle_ventas_30x.png", "compra_proveedores_30x.png",
        "detalle_compras_30x.png", "traspasos_30x.png", "detalle_traspasos_30x.png",
        "productos_30x.png", "mis_catalogos_30x.png", "reportes_30x.png",
            "mi_negocio_30x.png", "tienda_online_30x.png", "fichas_internet_30x.png"}
    };

    /**
     * Selects the row of tabIconNames; the constructor replaces this default with a value derived
     * from the header size setting.
     */
    private int iconSizeIndex = 1;
    private final JFrame owner;
    /**
     * Cash register context that startOnlineStore passes to OnlineStoreSync.
     */
    private Caja context;

    /** Pestañas diferidas cuyo contenido se construye recién al entrar en ellas. */
    private final Map<Integer, Supplier<Component>> lazyTabs = new HashMap<>();

    /**
     * Agrega una pestaña con un panel provisional; el panel real se construye
     * la primera vez que el usuario entra en ella o en segundo plano mediante
     * el Timer de pre-carga.
     */
    private void addLazyTab(String iconName, Supplier<Component> factory) {
        // The placeholder is an empty panel, so an unbuilt tab shows nothing until loadLazyTab or
        // the prewarm timer swaps in the real panel.
        JPanel placeholder = new JPanel(new BorderLayout());
        addTab("", AppUtils.loadIcon("mod/" + iconName), placeholder);
        // The index is looked up after adding because it depends on how many earlier tabs the
        // permissions allowed.
        int idx = indexOfComponent(placeholder);
        setMnemonicAt(idx, mnemonicFor(idx));
        // The map is keyed by tab index, so it relies on indices not shifting after construction;
        // all tabs here are added at the end.
        lazyTabs.put(idx, factory);
    }

    /** Construye e inserta el panel real de la pestaña si aún no se cargó. */
    private synchronized void loadLazyTab(int index) {
        // Removing the factory before building means a second call for the same index, or a call
        // for an eager or already built tab, returns at once.
        Supplier<Component> factory = lazyTabs.remove(index);
        if (factory == null) return;
        // If the factory throws, runTimedStep rethrows, and because the entry was already removed
        // the placeholder stays and no later call tries again.
        runTimedStep("LAZY_LOAD TAB#" + index, () -> {
            Component real = factory.get();
            // A null result leaves the placeholder in place.
            if (real != null) {
                // Only the page content is replaced; the icon header set by addTab stays on the
                // tab.
                setComponentAt(index, real);
                revalidate();
                repaint();
            }
        });
    }

    public MainTabbedPane(int tabPlacement, Caja context, Employee currentUser, JFrame owner) {
        // SCROLL_TAB_LAYOUT keeps the tabs in one row with scroll arrows instead of wrapping.
        super(tabPlacement, JTabbedPane.SCROLL_TAB_LAYOUT);
        int headerSizeProp = AppSetting.TABBED_HEADER_SIZE.getInt();
        // Setting 1 gives row 0 (85 px icons), 2 gives row 1 (61 px) and 3 gives row 2 (30 px);
        // any other value, such as 0 or 4, falls back to row 0.
        iconSizeIndex = (headerSizeProp > 0 && headerSizeProp <=3 ) ? headerSizeProp - 1 : 0;
        this.context        = context;
        this.currentUser    = currentUser;
        // Permissions are read once, so a permission change only shows after a new pane is built.
        this.tabPermissions = new EmployeePermissions(currentUser.getId());
        this.owner          = owner;
        // Order matters: initComponents fills products, which addTabs hands to the panels, and
        // startOnlineStore runs last because it uses products and productsPanel.
        runTimedStep("inicializarComponentes()", this::initComponents);
        runTimedStep("agregarComponentes()",     this::addTabs);
        runTimedStep("initOnlineStore()",        this::startOnlineStore);

        // Carga bajo demanda de la pestaña a la que el usuario acaba de entrar.
        addChangeListener(e -> {
            // JTabbedPane selects the first tab while tabs are being added, which happens before
            // this listener is registered; a lazy first tab therefore gets its panel from the
            // prewarm timer or a later selection.
            int sel = getSelectedIndex();
            if (sel >= 0) {
                // refreshSelectedTab also calls loadLazyTab; that second call finds no factory and
                // does nothing.
                loadLazyTab(sel);
                refreshSelectedTab();
            }
        });

        // Pre-carga en segundo plano: cada 600 ms construye una pestaña diferida
        // pendiente, para que las entradas siguientes ya estén listas.
        Timer prewarm = new Timer(600, null);
        // A javax.swing.Timer fires on the event dispatch thread, so the panel construction and
        // setComponentAt below run there.
        prewarm.addActionListener(e -> {
            Integer next = null;
            Supplier<Component> factory = null;
            synchronized (MainTabbedPane.this) {
                // The timer stops itself once nothing is pending, including when the user has
                // already opened every lazy tab.
                if (lazyTabs.isEmpty()) {
                    prewarm.stop();
                    return;
                }
                Iterator<Map.Entry<Integer, Supplier<Component>>> it =
                        lazyTabs.entrySet().iterator();
                if (it.hasNext()) {
                    // Takes the first entry in HashMap iteration order, which is not guaranteed to
                    // match tab order.
                    Map.Entry<Integer, Supplier<Component>> first = it.next();
                    next = first.getKey();
                    factory = first.getValue();
                }
                if (next != null) {
                    // The entry is removed while holding the lock that loadLazyTab uses, so the
                    // two paths never build the same tab twice.
                    lazyTabs.remove(next);
                }
            }
            if (next != null && factory != null) {
                final int idx = next;
                final Supplier<Component> f = factory;
                // The build runs outside the lock, so a slow factory does not block loadLazyTab
                // for other tabs.
                runTimedStep("PREWARM TAB#" + idx, () -> {
                    Component real = f.get();
                    if (real != null) {
                        setComponentAt(idx, real);
                        revalidate();
                        repaint();
                    }
                });
            }
        });
        // First build after 1500 ms, then one every 600 ms; with five lazy tabs and no user
        // clicks, the last one is built at about 3900 ms and the timer stops on the next tick at
        // about 4500 ms.
        prewarm.setInitialDelay(1500);
        prewarm.start();
    }

    // ══ CARGA DE DATOS ═══════════════════════════════════════════════════════

    /** Precarga los datos desde la base de datos si aún no se cargaron. */
    public static synchronized void preloadData() {
        // Same load without progress reporting.
        preloadData(null);
    }

    /**
     * Variante con progreso: invoca {@code onProgress(pct, detalle)} antes de cada bloque
     * pesado de carga para informar el avance de la carga inicial.
     * Si los datos ya estaban precargados solo notifica el 80%.
     */
    public static synchronized void preloadData(BiConsumer<Integer, String> onProgress) {
        // When the data is already loaded, nothing is queried and only the 80 percent step is
        // reported.
        if (dataPreloaded) {
            if (onProgress != null) onProgress.accept(80, "Datos precargados");
            return;
        }

        // The debug flag is read once, so every step of this run logs or stays silent together.
        final boolean dbg = SqlLogger.isDebugEnabled();
        long tPreload = System.currentTimeMillis();
        if (dbg) log.info(">>> precargarDatos: INICIO");

        // The finally block records the total time even when a step throws; the exception still
        // reaches the caller and dataPreloaded stays false.
        try {
            // ── Impresoras del sistema ──
            PrinterComboBox.preloadPrinters();

            // ── Clasificaciones ──────────────────────────────────────────
            if (onProgress != null) onProgress.accept(10, "Cargando clasificaciones...");
            long tStep = System.currentTimeMillis();
            // Each finder is called on a new, empty entity instance, and each step is timed on its
            // own for the debug log.
            ArrayList<Classification> clss = new Classification().findAllDistinct();
            if (dbg) log.info("  paso clasificaciones: {} filas en {} ms", clss.size(), System.currentTimeMillis() - tStep);

            // ── Marcas ──────────────────────────────────────────────────────────
            if (onProgress != null) onProgress.accept(20, "Cargando marcas...");
            tStep = System.currentTimeMillis();
            List<Marca> brs = new Marca().listar();
            if (dbg) log.info("  paso marcas: {} filas en {} ms", brs.size(), System.currentTimeMillis() - tStep);

            // ── Proveedores ────────────────────────────────────────────────
            if (onProgress != null) onProgress.accept(30, "Cargando proveedores...");
            tStep = System.currentTimeMillis();
            ArrayList<Proveedor> sups = new Proveedor().findActive();
            if (dbg) log.info("  paso proveedores: {} filas en {} ms", sups.size(), System.currentTimeMillis() - tStep);

            // Cargar en los caches compartidos
            ClassificationCache.addAll(clss);
            // Suppliers go to DetailCache here.
            BrandCache.putAll(brs);
            DetailCache.putAll(sups);

            // ── Clientes ────────────────────────────────────────────────────────
            if (onProgress != null) onProgress.accept(40, "Cargando clientes y médicos...");
            tStep = System.currentTimeMillis();
            // Clients and doctors below share the 40 percent progress step and are stored only in
            // their caches, not in static fields.
            ArrayList<Cliente> clfs = new Cliente().listVisibles(false);
            RecordCache.putAll(clfs);
            if (dbg) log.info("  paso clientes: {} filas en {} ms", clfs.size(), System.currentTimeMillis() - tStep);

            // ── Médicos ────────────────────────────────────────────────────────────────
            tStep = System.currentTimeMillis();
            ArrayList<Doctor> docs = new Doctor().findVisible();
            ProfileCache.putAll(docs);
            if (dbg) log.info("  paso medicos: {} filas en {} ms", docs.size(), System.currentTimeMillis() - tStep);

            // ── Productos ─────────────────────────────────────────────────────
            if (onProgress != null) onProgress.accept(55, "Cargando catálogo de productos...");
            tStep = System.currentTimeMillis();
            ArrayList<Producto> prodList = new Producto().getProductosVisibles();
            // Measures only the product query, not the cache filling that follows.
            productsLoadMillis = System.currentTimeMillis() - tStep;
            // A null product list counts as zero products.
            productCount = prodList != null ? prodList.size() : 0;
            if (dbg) log.info("  paso productos: {} filas en {} ms", productCount, productsLoadMillis);
            // The same product list is handed to both the api and the app.cache product caches.
            api.ProductCache.setProducts(prodList);
            ProductCache.addAll(prodList);

            // ── Empleados ──────────────────────────────────────────────────────────────
            if (onProgress != null) onProgress.accept(75, "Cargando usuarios y permisos...");
            tStep = System.currentTimeMillis();
            // Active employees fill UserCache at the 75 percent step.
            ArrayList<Employee> empl = new Employee().findActive();
            UserCache.putAll(empl);
            if (dbg) log.info("  paso empleados: {} filas en {} ms", empl.size(), System.currentTimeMillis() - tStep);

            // The static fields are assigned only after every query succeeded, so this call never
            // publishes a partial set.
            cachedClassifications = clss;
            cachedBrands          = brs;
            cachedSuppliers       = sups;
            cachedProducts        = prodList;
            // The flag is set last, after the lists it guards.
            dataPreloaded         = true;

            if (onProgress != null) onProgress.accept(80, "Datos precargados con éxito");

        } finally {
            // Total time of the last run, including a run that failed partway.
            preloadMillis = System.currentTimeMillis() - tPreload;
            if (dbg) {
                log.info(">>> precargarDatos: FIN en {} ms", preloadMillis);
            }
        }
    }

    private void initComponents() {
        // Returns at once if an earlier call already loaded the data, and then the instance fields
        // below take the shared lists.
        preloadData();
        classifications   = cachedClassifications;
        brands            = cachedBrands;
        suppliers         = cachedSuppliers;
        products          = cachedProducts;
        // Creates the backup folder under the base directory if it does not exist yet.
        if (!api.AppUtils.exists(api.AppUtils.getBaseDir() + "backup")) {
            api.AppUtils.createDirectory(api.AppUtils.getBaseDir() + "backup");
        }

        // Conecta el catálogo de productos con el refresco de todas las tablas de la ventana.
        conexion.ProductCatalog.setRefreshCallback(this::refreshTables);
    }

    /** Refresca todos los modelos de tablas abiertas para reflejar los cambios de productos. */
    private void refreshTables() {
        // Starts the walk at this pane, so only tables inside this window are refreshed.
        refreshTableModels(this);
    }

    /**
     * Recorre el árbol de componentes y llama fireTableDataChanged() en cada
     * JTable que encuentre, para que refleje los datos actualizados del catálogo.
     */
    private static void refreshTableModels(java.awt.Component comp) {
        // Only models that extend AbstractTableModel are notified; other TableModel types are
        // skipped.
        if (comp instanceof JTable) {
            javax.swing.table.TableModel model = ((JTable) comp).getModel();
            if (model instanceof javax.swing.table.AbstractTableModel) {
                ((javax.swing.table.AbstractTableModel) model).fireTableDataChanged();
            }
        }
        // A JTable is also a Container, so the walk continues into its children; placeholders of
        // unbuilt tabs hold no tables and are passed over.
        if (comp instanceof java.awt.Container) {
            for (java.awt.Component child : ((java.awt.Container) comp).getComponents()) {
                refreshTableModels(child);
            }
        }
    }

    // ══ GESTIÓN DE PESTAÑAS ══════════════════════════════════════════════════

    private void addPosTab() {
        // The POS tab needs a first character of '1', while most other modules need only a
        // non-zero digit sum.
        if (tabPermissions.getModulo1() != null && !tabPermissions.getModulo1().isEmpty()
                && tabPermissions.getModulo1().charAt(0) == '1') {
            // Built at once, not lazily; when permitted it is always the first tab, at index 0
            // with mnemonic VK_1.
            posPanel = new SalesTabs(currentUser, tabPermissions, products);
            addTab("", AppUtils.loadIcon("mod/" + tabIconNames[iconSizeIndex][0]), posPanel);
            int idx = indexOfComponent(posPanel);
            setMnemonicAt(idx, mnemonicFor(idx));
        }
    }

    private void addSalesTab() {
        // Any digit above zero in the module 2 string adds the sales tab.
        if (digitSum(tabPermissions.getModulo2()) > 0) {
            // Se construye recién al entrar o en la pre-carga (addLazyTab).
            addLazyTab(tabIconNames[iconSizeIndex][1], () -> new VentasPanel(currentUser, products, owner));
        }
    }

    private void addSupplierPurchasesTab() {
        if (digitSum(tabPermissions.getModulo3()) > 0) {
            addLazyTab(tabIconNames[iconSizeIndex][2], () -> {
                // Stored in the field when built, so refreshSelectedTab can recognise and refresh
                // this tab.
                supplierPurchasesPanel = new PurchaseTabs(currentUser, tabPermissions, products);
                return supplierPurchasesPanel;
            });
        }
    }

    private void addPurchasesTab() {
        if (digitSum(tabPermissions.getModulo4()) > 0) {
            // Row position 3 of tabIconNames is the purchases icon.
            addLazyTab(tabIconNames[iconSizeIndex][3], () -> new PurchasesPanel(currentUser, products, owner));
        }
    }

    private void addProductsTab() {
        if (digitSum(tabPermissions.getModulo5()) > 0) {
            // The icon is taken from position 6 even though this tab comes after the transfer tabs
            // in tab order.
            addLazyTab(tabIconNames[iconSizeIndex][6], () -> {
                productsPanel = new ProductCatalogPanel(currentUser, products, owner);
                return productsPanel;
            });
        }
    }

    private void addTransfersTab() {
        boolean branchesEnabled = isBranchesEnabled();
        // Needs branches enabled and a first character of '1' in the module 11 string; a null or
        // empty string hides the tab.
        if (!branchesEnabled
                || tabPermissions.getModulo11() == null
                || tabPermissions.getModulo11().isEmpty()
                || tabPermissions.getModulo11().charAt(0) != '1') {
            return;
        }
        addLazyTab(tabIconNames[iconSizeIndex][4], () -> {
            transfersPanel = new TransferTabs(products, currentUser, owner);
            return transfersPanel;
        });
        // addLazyTab always appends, so the last index is this tab's index.
        transfersTabIndex = getTabCount() - 1;
    }

    /**
     * Selecciona la pestaña de traspasos, construyendo su panel si aún no se
     * cargó, y devuelve ese panel.
     */
    public final TransferTabs getTransfersPanel() {
        // Stays -1 when the tab was not added, and then the method returns the field directly.
        if (transfersTabIndex >= 0 && transfersTabIndex < getTabCount()) {
            loadLazyTab(transfersTabIndex); // no-op si ya se cargó
            // Selecting fires the change listener, which also refreshes the tab.
            this.setSelectedIndex(transfersTabIndex);
            Component selected = getComponentAt(transfersTabIndex);
            // If the factory returned null, the placeholder is still there, the check fails, and
            // the field is returned, which may then be null.
            if (selected instanceof TransferTabs) {
                return (TransferTabs) selected;
            }
        }
        return transfersPanel;
    }

    private void addTransferDetailTab() {
        // The detail tab uses the second character of the module 11 string, so a string of length
        // 0 or 1 hides it.
        if (!isBranchesEnabled()
                || tabPermissions.getModulo11() == null
                || tabPermissions.getModulo11().length() <= 1
                || tabPermissions.getModulo11().charAt(1) != '1') {
            return;
        }
        addLazyTab(tabIconNames[iconSizeIndex][5], () -> {
            transferDetailPanel = new TransferDetailPanel(currentUser, products);
            return transferDetailPanel;
        });
    }

    private void addCatalogsTab() {
        if (digitSum(tabPermissions.getModulo6()) > 0) {
            addLazyTab(tabIconNames[iconSizeIndex][7], () -> {
                // The catalogs panel receives the raw module 6 string.
                catalogsPanel = new PermissionTabs(tabPermissions.getModulo6());
                return catalogsPanel;
            });
        }
    }

    private void addReportsTab() {
        if (digitSum(tabPermissions.getModulo7()) > 0) {
            addLazyTab(tabIconNames[iconSizeIndex][8], () -> {
                reportsPanel = new ReportsTabs(owner, currentUser, tabPermissions, products);
                return reportsPanel;
            });
        }
    }

    private void addBusinessTab() {
        if (digitSum(tabPermissions.getModulo8()) > 0) {
            // The business panel receives the raw module 8 string together with the user and
            // products.
            addLazyTab(tabIconNames[iconSizeIndex][9], () -> new MiNegocioTabs(
                    tabPermissions.getModulo8(),
                    currentUser,
                    products
            ));
        }
    }

    private void addOnlineStoreTab() {
        boolean featureFlag = api.AppUtils.featureFlag;
        // Hidden in limited mode; otherwise it needs a first character of '1' in the module 9
        // string.
        if (!api.AppUtils.isLimited
                && tabPermissions.getModulo9() != null
                && !tabPermissions.getModulo9().isEmpty()
                && tabPermissions.getModulo9().charAt(0) == '1') {
            addLazyTab(tabIconNames[iconSizeIndex][10], () -> {
                // salesParentPanel se crea una sola vez y se reutiliza.
                if (salesParentPanel == null) {
                    salesParentPanel = new SalesParentPanel(products, null);
                }
                return new vista.historial.tabla.OnlineSalesPanel(currentUser, salesParentPanel, owner);
            });
        }
    }

    private void addFichasTab() {
        boolean featureFlag = api.AppUtils.featureFlag;
        if (!api.AppUtils.isLimited
                && tabPermissions.getModulo12() != null
                && !tabPermissions.getModulo12().isEmpty()
                && tabPermissions.getModulo12().charAt(0) == '1') {
            // Module 12 gates this tab the same way module 9 gates the online store tab.
            addLazyTab(tabIconNames[iconSizeIndex][11], () -> new vista.mikrotik.PanelMikrotik());
        }
    }

    private void addTabs() {
        String msg = "agregarComponentes: IS_LIMITED=" + api.AppUtils.isLimited;
        // The call order fixes tab indices and mnemonics: a user allowed only POS, sales and
        // products gets them at indices 0, 1 and 2, with Alt+1, Alt+2 and Alt+3.
        runTimedStep("MOD1 PUNTO_DE_VENTA",         this::addPosTab);
        runTimedStep("MOD2 VENTAS",                 this::addSalesTab);
        runTimedStep("MOD3 COMPRAS_PROVEEDOR",      this::addSupplierPurchasesTab);
        runTimedStep("MOD4 COMPRAS",                this::addPurchasesTab);
        // Tabs de sucursales solo si las sucursales están habilitadas
        if (isBranchesEnabled()) {
            // Both methods check isBranchesEnabled again and then test their own character of
            // module 11.
            runTimedStep("MOD_TRASPASOS",           this::addTransfersTab);
            runTimedStep("MOD_DETALLE_TRASPASOS",   this::addTransferDetailTab);
        }
        runTimedStep("MOD5 PRODUCTOS",              this::addProductsTab);
        runTimedStep("MOD6 MIS_CATALOGOS",          this::addCatalogsTab);
        runTimedStep("MOD7 REPORTES",               this::addReportsTab);
        runTimedStep("MOD8 MI_NEGOCIO",             this::addBusinessTab);

        boolean featureFlag = api.AppUtils.featureFlag;
        // Limited mode skips both internet tabs before their own checks run.
        if (!api.AppUtils.isLimited) {
            runTimedStep("MOD9 TIENDA_ONLINE",      this::addOnlineStoreTab);
            runTimedStep("MOD10 FICHAS_INTERNET",   this::addFichasTab);
        }

        // Cuenta sin permisos para ninguna pestaña: mostrar aviso en lugar de pestañas vacías
        if (getTabCount() == 0) {
            // Added only when no module tab was allowed, so the window never shows an empty tab
            // strip.
            addTab(AppStrings.ACCESS_DENIED_LABEL, AppUtils.loadIcon("cancel_red_50x50.png"), new AccessDeniedPanel());
        }
    }

    @Override
    public final void addTab(String title, Icon icon, Component component) {
        // Every tab in this class, lazy or eager, goes through this override and gets the custom
        // header.
        super.addTab(title, icon, component);
        // The header puts the icon in the centre and the title below it; module tabs pass an empty
        // title, so only the icon shows.
        JPanel tabHeader = new JPanel(new BorderLayout());
        JLabel lblIcon   = new JLabel("", JLabel.CENTER);
        lblIcon.setIcon(icon);
        tabHeader.setOpaque(false);
        tabHeader.add(lblIcon);
        tabHeader.add(new JLabel(title, JLabel.CENTER), BorderLayout.SOUTH);
        // The index is looked up right after super.addTab, so it points at the tab just added.
        setTabComponentAt(indexOfComponent(component), tabHeader);
    }

    public final void refreshSelectedTab() {
        int selectedIdx = getSelectedIndex();
        // Makes sure the real panel replaced the placeholder before the panel fields are compared
        // below.
        if (selectedIdx >= 0) loadLazyTab(selectedIdx); // aseguro el panel real antes de refrescar
        // A panel field that is still null never matches, so only built panels are refreshed.
        if (posPanel != null && selectedIdx == indexOfComponent(posPanel)) {
            posPanel.refreshCurrent();
        } else if (supplierPurchasesPanel != null && selectedIdx == indexOfComponent(supplierPurchasesPanel)) {
            supplierPurchasesPanel.refreshCurrent();
        } else if (transfersPanel != null && selectedIdx == indexOfComponent(transfersPanel)) {
            transfersPanel.refreshCurrent();
        } else if (productsPanel != null && selectedIdx == indexOfComponent(productsPanel)) {
            // The products tab moves focus to its barcode field instead of reloading data.
            productsPanel.focusBarcodeField();
        }
    }

    // ══ MODO TIENDA EN LÍNEA ═════════════════════════════════════════════════

    /**
     * Inicia la sincronización con la tienda en línea si está habilitada y configurada.
     */
    private void startOnlineStore() {
        api.http.StoreConfig storeConfig = api.http.StoreConfig.create();
        // Sync starts only when the first flag is set and the store is configured.
        if (storeConfig.isFirstFlagSet() && storeConfig.isConfigured()) {
            try {
                // The sync object is created and its reference is not kept.
                new OnlineStoreSync(context, currentUser,
                                    60,
                        products);
                // invokeLater runs the focus request after pending UI events; productsPanel is
                // still null at this point unless the products tab has already been built.
                SwingUtilities.invokeLater(() -> {
                    if (productsPanel != null) {
                        productsPanel.focusBarcodeField();
                    }
                });
            } catch (Exception ignored) {
                // No debe bloquear el inicio de la app
            }
        }
    }

}
