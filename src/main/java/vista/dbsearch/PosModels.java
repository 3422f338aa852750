/*
 * Maps each supported source point-of-sale system to three things: where its data is found on this
 * machine, how its database is opened, and which import steps run for it. A candidate table is
 * filled once at class load. Each entry pairs a label with a detector that checks fixed file
 * paths, tries fixed MySQL database names, or lists SQL Server databases, and turns what it finds
 * into FoundSystem entries. A caller walks the numbers from firstCandidate() to the last, using
 * candidateName and detectSystems, then calls importData on a chosen FoundSystem. importData opens
 * a connection through the type's opener and runs the type's steps through Opciones, skipping
 * unchecked ones. showImportDialog is a separate manual path that opens a type's own dialog
 * instead.
 */
package vista.dbsearch;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import api.AppDefaults;
import api.AppStrings;
import api.AppUtils;
import vista.productos.importacion.*;

/**
 * Los puntos de venta de los que se importan datos: la búsqueda del primer arranque
 * (DatabaseSearchDialog) revisa los candidatos 1 a 61, cada uno un sistema con los archivos o
 * servidores donde guarda su base, y cada sistema encontrado (FoundSystem) abre esa base y corre los
 * pasos de su importador de vista.productos.importacion que el usuario marcó en ImportDialog. El
 * candidato 61 es la base propia en MySQL / MariaDB (restauración completa o catálogos); fuera del
 * modo de búsqueda de puntos de venta solo se revisa ese.
 */
public final class PosModels {

    /**
     * Unit name passed as the second argument to every products step in the enum below, so
     * changing it changes what all importers receive.
     */
    private static final String PIEZA = "PIEZA";
    /**
     * Last candidate slot, reserved for the own-server backup search. CANDIDATOS has ULTIMO + 1
     * slots, so index 61 is valid and slot 0 is never filled.
     */
    private static final int ULTIMO = 61;
    /**
     * Read once when the class loads. Per-user file paths built with ruta in the static block use
     * this value, so a later change to the property does not reach them.
     */
    private static final String HOME = System.getProperty("user.home");

    /**
     * All members are static and the constructor is private, so the class is never instantiated.
     */
    private PosModels() {
    }

    /** Un paso de importación sobre la conexión abierta. */
    @FunctionalInterface
    interface Paso {
        /**
         * May throw anything. Opciones.paso lets the exception propagate, so the remaining steps
         * of that import do not run.
         */
        void run() throws Exception;
    }

    /** Abre la base del sistema encontrado. */
    @FunctionalInterface
    interface Abridor {
        /**
         * Receives the whole FoundSystem, and each opener picks the fields it needs. Some
         * file-based openers read only database (the path); server openers also use host, user and
         * password, and some also use port.
         */
        Connection open(FoundSystem f) throws Exception;
    }

    /** Corre, sobre la conexión abierta, los pasos que el importador del sistema tiene para lo marcado. */
    @FunctionalInterface
    interface Importacion {
        /**
         * Implementations call o.paso once per possible step in a fixed order, and the flags in o
         * decide which of those calls actually run.
         */
        void run(Connection c, Opciones o) throws Exception;
    }

    /**
     * Each constant bundles a display name, an optional manual-import dialog factory, a connection
     * opener and an ordered step list. In this class the opener is used by FoundSystem.open, the
     * steps by importData, and the dialog by showImportDialog.
     */
    public enum PosType {
        /**
         * Built only by respaldos, for databases on the configured own server. Its dialog is null,
         * so showImportDialog does not offer it. Its opener uses host and port, unlike the
         * file-based types.
         */
        ISYPOS_MULTICAJA("Respaldo en MySQL / MariaDB", null,
                f -> ISyposImporter.connect(f.host, f.port, f.database, f.user, f.password), (c, o) -> {
                    // Both the catalogs step and the products step are gated by the products flag,
                    // so unchecking products skips both; suppliers and customers run between them.
                    o.paso(o.products, "catálogos", () -> ISyposImporter.importCatalogs(c));
                    o.paso(o.suppliers, "proveedores", () -> ISyposImporter.importProveedores(c));
                    o.paso(o.customers, "clientes", () -> ISyposImporter.importClientes(c));
                    o.paso(o.products, "productos", () -> ISyposImporter.importProductos(c, PIEZA));
                }),
        /**
         * The opener takes the file path plus user and password; another constant below reuses
         * this same opener with its own importer steps.
         */
        ELEVENTA("Eleventa", EleventaImportDialog::new,
                f -> TasvenImporter.openConnection(f.database, f.user, f.password), (c, o) -> {
                    // Purchases, sales, cash moves, shifts and users each have their own flag
                    // here. No step uses lots or quotes, so those flags have no effect for this
                    // type.
                    o.paso(o.products, "departamentos", () -> ImportadorEleventa.importarDepartamentos(c));
                    o.paso(o.suppliers, "proveedores", () -> ImportadorEleventa.importarProveedores(c));
                    o.paso(o.customers, "clientes", () -> ImportadorEleventa.importarClientes(c));
                    o.paso(o.products, "productos", () -> ImportadorEleventa.importarProductos(c, PIEZA));
                    o.paso(o.purchases, "compras", () -> ImportadorEleventa.importarCompras(c));
                    o.paso(o.sales, "ventas", () -> ImportadorEleventa.importarVentas(c));
                    o.paso(o.cashMoves, "movimientos de caja", () -> ImportadorEleventa.importarMovimientosCaja(c));
                    o.paso(o.shifts, "cortes de caja", () -> ImportadorEleventa.importarCortesCaja(c));
                    o.paso(o.users, "usuarios", () -> ImportadorEleventa.importarUsuarios(c));
                }),
        SICAR("SICAR", ImportarSicar::new,
                f -> SicarImporter.openConnection(f.host, f.port, f.database, f.user, f.password), (c, o) -> {
                    o.paso(o.products, "departamentos", () -> SicarImporter.importDepartments(c));
                    // The only products step that passes a third argument (true) after the unit.
                    // Here products runs right after departments, before customers and suppliers.
                    o.paso(o.products, "productos", () -> SicarImporter.importProducts(c, PIEZA, true));
                    o.paso(o.customers, "clientes", () -> SicarImporter.importClients(c));
                    o.paso(o.suppliers, "proveedores", () -> SicarImporter.importSuppliers(c));
                    o.paso(o.purchases, "compras", () -> SicarImporter.importPurchases(c));
                    o.paso(o.sales, "ventas", () -> SicarImporter.importSales(c));
                    o.paso(o.cashMoves, "movimientos de caja", () -> SicarImporter.importCashMovements(c));
                    o.paso(o.shifts, "cortes de caja", () -> SicarImporter.importCashCuts(c));
                    o.paso(o.users, "usuarios", () -> SicarImporter.importUsers(c));
                    // Lots and quotes are honoured only by types whose list calls paso with those
                    // flags; this type has a step for both.
                    o.paso(o.lots, "lotes", () -> SicarImporter.importLots(c));
                    o.paso(o.quotes, "cotizaciones", () -> SicarImporter.importQuotes(c));
                }),
        /**
         * The opener gets host, which the SQL Server detector fills with an instance name, but no
         * port; FoundSystem.port is null for such entries.
         */
        MYBUSINESS_POS("MyBusiness POS", ImportMyBusinessDialog::new,
                f -> ImportadorMyBusiness.crearConexion(f.host, f.database, f.user, f.password), (c, o) -> {
                    o.paso(o.products, "marcas", () -> ImportadorMyBusiness.importarMarcas(c));
                    // The text passed to paso is only the log label, so this classifications
                    // import is reported as "líneas".
                    o.paso(o.products, "líneas", () -> ImportadorMyBusiness.importarClasificaciones(c));
                    o.paso(o.suppliers, "proveedores", () -> ImportadorMyBusiness.importarProveedores(c));
                    o.paso(o.customers, "clientes", () -> ImportadorMyBusiness.importarClientes(c));
                    o.paso(o.products, "productos", () -> ImportadorMyBusiness.importarProductos(c, PIEZA));
                    o.paso(o.purchases, "compras", () -> ImportadorMyBusiness.importarCompras(c));
                    o.paso(o.sales, "ventas", () -> ImportadorMyBusiness.importarVentas(c));
                    o.paso(o.cashMoves, "movimientos de caja", () -> ImportadorMyBusiness.importarMovimientosCaja(c));
                    o.paso(o.shifts, "cortes de caja", () -> ImportadorMyBusiness.importarCortesCaja(c));
                    o.paso(o.users, "usuarios", () -> ImportadorMyBusiness.importarUsuarios(c));
                    o.paso(o.lots, "lotes", () -> ImportadorMyBusiness.importarLotes(c));
                    o.paso(o.quotes, "cotizaciones", () -> ImportadorMyBusiness.importarCotizaciones(c));
                }),
        /**
         * With a null dialog, this type is not offered by showImportDialog. Its steps have no
         * shifts, lots or quotes entries.
         */
        TASVEN("Tasven", null,
                f -> TasvenImporter.openConnection(f.database, f.user, f.password), (c, o) -> {
                    o.paso(o.products, "departamentos", () -> TasvenImporter.importDepartments(c));
                    o.paso(o.suppliers, "proveedores", () -> TasvenImporter.importSuppliers(c));
                    o.paso(o.customers, "clientes", () -> TasvenImporter.importClients(c));
                    o.paso(o.products, "productos", () -> TasvenImporter.importProducts(c, PIEZA));
                    o.paso(o.purchases, "compras", () -> TasvenImporter.importPurchases(c));
                    o.paso(o.sales, "ventas", () -> TasvenImporter.importSales(c));
                    o.paso(o.cashMoves, "movimientos de caja", () -> TasvenImporter.importCashMovements(c));
                    o.paso(o.users, "usuarios", () -> TasvenImporter.importUsers(c));
                }),
        /**
         * Shares its opener (path plus user and password) with three other types below, while its
         * steps come from a separate importer.
         */
        ASPEL_CAJA("Aspel CAJA", ImportarAspelCajaDialog::new,
                f -> MicrosipImporter.openMicrosipConnection(f.database, f.user, f.password), (c, o) -> {
                    o.paso(o.products, "departamentos", () -> AspelCajaImporter.importClassifications(c));
                    o.paso(o.products, "productos", () -> AspelCajaImporter.importProducts(c, PIEZA));
                    o.paso(o.customers, "clientes", () -> AspelCajaImporter.importClients(c));
                    o.paso(o.suppliers, "proveedores", () -> AspelCajaImporter.importSuppliers(c));
                    o.paso(o.purchases, "compras", () -> AspelCajaImporter.importPurchases(c));
                    o.paso(o.sales, "ventas", () -> AspelCajaImporter.importSales(c));
                    o.paso(o.cashMoves, "movimientos de caja", () -> AspelCajaImporter.importCashMovements(c));
                    o.paso(o.users, "usuarios", () -> AspelCajaImporter.importUsers(c));
                }),
        /**
         * The opener takes only the path, so the empty user and password stored by the detector
         * are not used.
         */
        MACPOS("MACPOS", ImportMacposDialog::new,
                f -> MacposImporter.abrirConexion(f.database), (c, o) -> {
                    o.paso(o.products, "departamentos", () -> MacposImporter.importarDepartamentos(c));
                    o.paso(o.products, "productos", () -> MacposImporter.importarProductos(c, PIEZA));
                    o.paso(o.customers, "clientes", () -> MacposImporter.importarClientes(c));
                    o.paso(o.suppliers, "proveedores", () -> MacposImporter.importarProveedores(c));
                    o.paso(o.purchases, "compras", () -> MacposImporter.importarCompras(c));
                    o.paso(o.sales, "ventas", () -> MacposImporter.importarVentas(c));
                    o.paso(o.cashMoves, "movimientos de caja", () -> MacposImporter.importarMovimientosCaja(c));
                    o.paso(o.shifts, "cortes de caja", () -> MacposImporter.importarCortesCaja(c));
                    o.paso(o.users, "usuarios", () -> MacposImporter.importarUsuarios(c));
                    o.paso(o.quotes, "cotizaciones", () -> MacposImporter.importarCotizaciones(c));
                }),
        /**
         * The opener takes the path and the password only.
         */
        DESS_POS("DESS Punto de Venta", DessImportDialog::new,
                f -> DessImporter.openDatabase(f.database, f.password), (c, o) -> {
                    o.paso(o.products, "departamentos", () -> DessImporter.importDepartments(c));
                    o.paso(o.suppliers, "proveedores", () -> DessImporter.importSuppliers(c));
                    o.paso(o.customers, "clientes", () -> DessImporter.importClients(c));
                    o.paso(o.products, "productos", () -> DessImporter.importProducts(c, PIEZA));
                    o.paso(o.purchases, "compras", () -> DessImporter.importPurchases(c));
                    o.paso(o.sales, "ventas", () -> DessImporter.importSales(c));
                    o.paso(o.cashMoves, "movimientos de caja", () -> DessImporter.importCashMovements(c));
                    o.paso(o.users, "usuarios", () -> DessImporter.importUsers(c));
                }),
        MERXIA("Merxia", MerxiaImportDialog::new,
                f -> MicrosipImporter.openMicrosipConnection(f.database, f.user, f.password), (c, o) -> {
                    o.paso(o.products, "departamentos", () -> LegacyImporter.importDepartments(c));
                    // The lots flag goes into the products step instead of gating a step of its
                    // own. For example, lots checked with products unchecked imports nothing,
                    // because paso returns before the products step runs.
                    o.paso(o.products, "productos", () -> LegacyImporter.importProducts(c, PIEZA, o.lots));
                    o.paso(o.customers, "clientes", () -> LegacyImporter.importClients(c));
                    o.paso(o.suppliers, "proveedores", () -> LegacyImporter.importSuppliers(c));
                }),
        INVEWIN("Invewin", ImportadorInvewin::new,
                f -> MicrosipImporter.openMicrosipConnection(f.database, f.user, f.password), (c, o) -> {
                    o.paso(o.products, "departamentos", () -> ImportadorInvewin2.importarClasificaciones(c));
                    o.paso(o.products, "productos", () -> ImportadorInvewin2.importarProductos(c, PIEZA));
                    o.paso(o.customers, "clientes", () -> ImportadorInvewin2.importarClientes(c));
                    o.paso(o.suppliers, "proveedores", () -> ImportadorInvewin2.importarProveedores(c));
                }),
        MICROSIP("Microsip", ImportarMicrosip::new,
                f -> MicrosipImporter.openMicrosipConnection(f.database, f.user, f.password), (c, o) -> {
                    o.paso(o.products, "líneas", () -> MicrosipImporter.importLines(c));
                    o.paso(o.suppliers, "proveedores", () -> MicrosipImporter.importSuppliers(c));
                    o.paso(o.customers, "clientes", () -> MicrosipImporter.importCustomers(c));
                    o.paso(o.products, "productos", () -> MicrosipImporter.importProducts(c, PIEZA));
                }),
        SIFO("SIFO", ImportSifoDialog::new,
                f -> SifoImporter.openConnection(f.host, f.port, f.database, f.user, f.password), (c, o) -> {
                    o.paso(o.products, "clasificaciones", () -> SifoImporter.importClasificacion(c));
                    o.paso(o.customers, "clientes", () -> SifoImporter.importClientes(c));
                    o.paso(o.suppliers, "proveedores", () -> SifoImporter.importProveedores(c));
                    o.paso(o.products, "productos", () -> SifoImporter.importProductos(c, PIEZA));
                }),
        SYSME("Sysme TPV", ImportSysmeDialog::new,
                f -> SysmeImporter.connect(f.host, f.port, f.database, f.user, f.password), (c, o) -> {
                    o.paso(o.products, "categorías", () -> SysmeImporter.importCategories(c));
                    o.paso(o.suppliers, "proveedores", () -> SysmeImporter.importSuppliers(c));
                    o.paso(o.customers, "clientes", () -> SysmeImporter.importCustomers(c));
                    o.paso(o.products, "productos", () -> SysmeImporter.importProducts(c, PIEZA));
                }),
        /**
         * The opener receives the localhost fields the mysql detector fills. There is no suppliers
         * step, so that flag has no effect here.
         */
        UNICENTA("uniCenta / Chromis", UniCentaImportDialog::new,
                f -> UnicentaImporter.openMariaDb(f.host, f.port, f.database, f.user, f.password), (c, o) -> {
                    o.paso(o.products, "categorías", () -> UnicentaImporter.importUnicentaCategories(c));
                    o.paso(o.customers, "clientes", () -> UnicentaImporter.importUnicentaClients(c));
                    o.paso(o.products, "productos", () -> UnicentaImporter.importUnicentaProducts(c, PIEZA));
                }),
        ZINDEY("Zindey", ZindeyImportDialog::new,
                f -> DatabaseImporter2.connectMariaDb(f.host, f.port, f.database, f.user, f.password), (c, o) -> {
                    o.paso(o.products, "categorías", () -> DatabaseImporter2.importCategorias(c));
                    o.paso(o.suppliers, "proveedores", () -> DatabaseImporter2.importProveedores(c));
                    o.paso(o.customers, "clientes", () -> DatabaseImporter2.importClientes(c));
                    o.paso(o.products, "productos", () -> DatabaseImporter2.importProductos(c, PIEZA));
                }),
        ITPV("iTPV", ImportadorITPV::new,
                f -> DatabaseImporter.openMariaDbConnection(f.host, f.port, f.database, f.user, f.password), (c, o) -> {
                    o.paso(o.products, "categorías", () -> DatabaseImporter.importClassifications(c));
                    o.paso(o.suppliers, "proveedores", () -> DatabaseImporter.importSuppliers(c));
                    o.paso(o.customers, "clientes", () -> DatabaseImporter.importCustomers(c));
                    o.paso(o.products, "productos", () -> DatabaseImporter.importProducts(c, PIEZA));
                }),
        /**
         * The opener takes only the file path that the file detector stored in database.
         */
        POINT_POS("Point POS", ImportarPointPos::new,
                f -> PointPosImporter.openSqliteConnection(f.database), (c, o) -> {
                    o.paso(o.products, "categorías", () -> PointPosImporter.importCategories(c));
                    o.paso(o.suppliers, "proveedores", () -> PointPosImporter.importSuppliers(c));
                    o.paso(o.customers, "clientes", () -> PointPosImporter.importCustomers(c));
                    o.paso(o.products, "productos", () -> PointPosImporter.importProducts(c, PIEZA));
                }),
        ARONIUM("Aronium", ImportarAroniumDialog::new,
                f -> AroniumImporter.openConnection(f.database), (c, o) -> {
                    o.paso(o.products, "categorías", () -> AroniumImporter.importCategories(c));
                    o.paso(o.customers, "clientes", () -> AroniumImporter.importCustomers(c));
                    o.paso(o.suppliers, "proveedores", () -> AroniumImporter.importSuppliers(c));
                    o.paso(o.products, "productos", () -> AroniumImporter.importProducts(c, PIEZA));
                }),
        /**
         * The manual dialog and the import steps come from two different importer classes. There
         * is no suppliers step for this type.
         */
        LOYVERSE("Loyverse", ImportadorLoyverse::new,
                f -> ImportadorLoyverse2.abrirConexion(f.database), (c, o) -> {
                    o.paso(o.products, "categorías", () -> ImportadorLoyverse2.importarCategorias(c));
                    o.paso(o.customers, "clientes", () -> ImportadorLoyverse2.importarClientes(c));
                    o.paso(o.products, "productos", () -> ImportadorLoyverse2.importarProductos(c, PIEZA));
                }),
        /**
         * With a null dialog, this type is reached only through the file search, never through
         * showImportDialog.
         */
        TIENDATEK("Tiendatek", null,
                f -> TiendatekImporter.openSqlite(f.database), (c, o) -> {
                    o.paso(o.products, "categorías", () -> TiendatekImporter.importCategories(c));
                    o.paso(o.suppliers, "proveedores", () -> TiendatekImporter.importSuppliers(c));
                    o.paso(o.customers, "clientes", () -> TiendatekImporter.importClients(c));
                    o.paso(o.products, "productos", () -> TiendatekImporter.importProducts(c, PIEZA));
                }),
        /**
         * Like the other SQL Server types, the opener gets host and database but no port. Brands
         * and categories both sit under the products flag.
         */
        CONTPAQI("CONTPAQi Comercial", ContpaqImportDialog::new,
                f -> ContpaqImporter.openConnection(f.host, f.database, f.user, f.password), (c, o) -> {
                    o.paso(o.products, "marcas", () -> ContpaqImporter.importBrands(c));
                    o.paso(o.products, "categorías", () -> ContpaqImporter.importCategories(c));
                    o.paso(o.suppliers, "proveedores", () -> ContpaqImporter.importSuppliers(c));
                    o.paso(o.customers, "clientes", () -> ContpaqImporter.importClients(c));
                    o.paso(o.products, "productos", () -> ContpaqImporter.importProducts(c, PIEZA));
                }),
        CONTROL_2000("Control 2000", Control2000ImportDialog::new,
                f -> Control2000Importer.openConnection(f.host, f.database, f.user, f.password), (c, o) -> {
                    o.paso(o.products, "marcas", () -> Control2000Importer.importBrands(c));
                    o.paso(o.products, "líneas", () -> Control2000Importer.importLines(c));
                    o.paso(o.suppliers, "proveedores", () -> Control2000Importer.importSuppliers(c));
                    o.paso(o.customers, "clientes", () -> Control2000Importer.importClients(c));
                    o.paso(o.products, "productos", () -> Control2000Importer.importProducts(c, PIEZA));
                }),
        MAXICOMERCIO("MaxiComercio", MaxiComercioImportDialog::new,
                f -> MaxiComercioImporter.openConnection(f.host, f.database, f.user, f.password), (c, o) -> {
                    o.paso(o.products, "marcas", () -> MaxiComercioImporter.importBrands(c));
                    o.paso(o.products, "líneas", () -> MaxiComercioImporter.importLinesAndFamilies(c));
                    o.paso(o.suppliers, "proveedores", () -> MaxiComercioImporter.importSuppliers(c));
                    o.paso(o.customers, "clientes", () -> MaxiComercioImporter.importCustomers(c));
                    o.paso(o.products, "productos", () -> MaxiComercioImporter.importProducts(c, PIEZA));
                }),
        /**
         * Groups are imported under the products flag, ahead of suppliers and customers.
         */
        SOFT_RESTAURANT("Soft Restaurant", ImportSoftRestaurantDialog::new,
                f -> SoftRestaurantImporter.connect(f.host, f.database, f.user, f.password), (c, o) -> {
                    o.paso(o.products, "grupos", () -> SoftRestaurantImporter.importGroups(c));
                    o.paso(o.suppliers, "proveedores", () -> SoftRestaurantImporter.importSuppliers(c));
                    o.paso(o.customers, "clientes", () -> SoftRestaurantImporter.importCustomers(c));
                    o.paso(o.products, "productos", () -> SoftRestaurantImporter.importProducts(c, PIEZA));
                }),
        DOLLAR_CONTROL("Dollar Control", DollarControlImportDialog::new,
                f -> ImportadorDollarControl.abrirConexion(f.database), (c, o) -> {
                    o.paso(o.products, "clasificaciones", () -> ImportadorDollarControl.importarClasificaciones(c));
                    o.paso(o.suppliers, "proveedores", () -> ImportadorDollarControl.importarProveedores(c));
                    o.paso(o.customers, "clientes", () -> ImportadorDollarControl.importarClientes(c));
                    o.paso(o.products, "productos", () -> ImportadorDollarControl.importarProductos(c, PIEZA));
                }),
        DSCOTO("Dscoto", DscotoImportDialog::new,
                f -> ImportadorDscoto.abrirConexion(f.database), (c, o) -> {
                    o.paso(o.products, "clasificaciones", () -> ImportadorDscoto.importarClasificaciones(c));
                    o.paso(o.suppliers, "proveedores", () -> ImportadorDscoto.importarProveedores(c));
                    o.paso(o.customers, "clientes", () -> ImportadorDscoto.importarClientes(c));
                    o.paso(o.products, "productos", () -> ImportadorDscoto.importarProductos(c, PIEZA));
                });

        /**
         * Shown in the manual picker, in each step's log line and in FoundSystem.toString.
         */
        private final String nombre;
        /** Diálogo de importación manual del sistema; null si no tiene. */
        private final Function<JFrame, JDialog> dialogo;
        /**
         * Used both for detection (through abre and respaldos) and for the import itself, always
         * through FoundSystem.open.
         */
        private final Abridor abridor;
        /**
         * Run by FoundSystem.importData with a connection it has just opened.
         */
        private final Importacion importacion;

        PosType(String nombre, Function<JFrame, JDialog> dialogo, Abridor abridor, Importacion importacion) {
            this.nombre = nombre;
            this.dialogo = dialogo;
            this.abridor = abridor;
            this.importacion = importacion;
        }

        public String displayName() {
            return nombre;
        }

        @Override
        public String toString() {
            return nombre;
        }
    }

    /**
     * Un lugar donde se busca un sistema; getName() es el texto de la búsqueda.
     */
    public static final class Candidate {
        private final String name;
        /**
         * Receives its own Candidate as argument so every FoundSystem it builds can point back
         * through kind. It returns an empty list when nothing is found.
         */
        private final Function<Candidate, List<FoundSystem>> detector;

        /**
         * Package-private; in this class, instances come from archivos, mysql, sqlServer and the
         * slot-61 entry.
         */
        Candidate(String name, Function<Candidate, List<FoundSystem>> detector) {
            this.name = name;
            this.detector = detector;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Un sistema encontrado: para archivos, database es la ruta; para servidores, host, port y
     * database (databaseName también, así ImportDialog ofrece elegir entre las bases).
     */
    public static final class FoundSystem {
        /**
         * Selects the opener and the step list used by open and importData.
         */
        public final PosType type;
        /**
         * The candidate whose detector produced this entry.
         */
        public final Candidate kind;
        /**
         * Null for file entries. For SQL Server entries this is the instance name, for example
         * localhost plus an instance.
         */
        public final String host;
        /**
         * Set only for MySQL entries; null for files and SQL Server.
         */
        public final String port;
        public final String database;
        /**
         * Null for file entries, which makes toString show the type name alone.
         */
        public final String databaseName;
        public final String user;
        public final String password;
        /**
         * Human-readable location: the path for files, "host:port/db" for MySQL, or "server / db"
         * for SQL Server.
         */
        public final String detail;

        FoundSystem(PosType type, Candidate kind, String host, String port, String database, String databaseName,
                String user, String password, String detail) {
            this.type = type;
            this.kind = kind;
            this.host = host;
            this.port = port;
            this.database = database;
            this.databaseName = databaseName;
            this.user = user;
            this.password = password;
            this.detail = detail;
        }

        /**
         * Delegates to the type's opener. The caller owns the returned connection and must close
         * it, as abre, respaldos and importData do with try-with-resources.
         */
        Connection open() throws Exception {
            return type.abridor.open(this);
        }

        /**
         * Importa lo marcado con los pasos que el importador del sistema tiene; lo que no tiene se
         * omite. El avance se informa por log; el primer error detiene la importación.
         */
        public void importData(boolean products, boolean customers, boolean suppliers, boolean purchases, boolean sales,
                boolean cashMoves, boolean shifts, boolean users, boolean lots, boolean quotes, Consumer<String> log)
                throws Exception {
            // Packs the ten flags with the log and the type, so the step lambdas read flags from
            // one object.
            Opciones o = new Opciones(products, customers, suppliers, purchases, sales, cashMoves, shifts, users, lots,
                    quotes, log, type);
            // The connection is closed when the steps end, whether they finish or throw. If the
            // opener fails, nothing runs and its exception reaches the caller.
            try (Connection c = open()) {
                // Steps run in list order. The first exception skips the rest and propagates;
                // nothing here undoes steps that already finished.
                type.importacion.run(c, o);
            }
        }

        @Override
        public String toString() {
            // Example: a databaseName of "sicar" gives the display name followed by " (sicar)". A
            // null or empty databaseName gives the display name alone.
            return type.displayName() + (databaseName != null && !databaseName.isEmpty() ? " (" + databaseName + ")" : "");
        }
    }

    /** Lo marcado en ImportDialog y el aviso de cada paso. */
    static final class Opciones {
        /**
         * Package-visible so the step lambdas in PosType read them directly.
         */
        final boolean products, customers, suppliers, purchases, sales, cashMoves, shifts, users, lots, quotes;
        /**
         * May be null, in which case paso runs steps without logging.
         */
        private final Consumer<String> log;
        /**
         * Used only to put the system name into log messages.
         */
        private final PosType type;

        Opciones(boolean products, boolean customers, boolean suppliers, boolean purchases, boolean sales,
                boolean cashMoves, boolean shifts, boolean users, boolean lots, boolean quotes, Consumer<String> log,
                PosType type) {
            this.products = products;
            this.customers = customers;
            this.suppliers = suppliers;
            this.purchases = purchases;
            this.sales = sales;
            this.cashMoves = cashMoves;
            this.shifts = shifts;
            this.users = users;
            this.lots = lots;
            this.quotes = quotes;
            this.log = log;
            this.type = type;
        }

        /**
         * The boolean alone decides whether the step runs, and que is only log text. For example,
         * with products false, every step gated by products returns here without logging.
         */
        void paso(boolean marcado, String que, Paso paso) throws Exception {
            if (!marcado) return;
            // Produces, for example, "Importando clientes de " followed by the display name and
            // "...".
            if (log != null) log.accept("Importando " + que + " de " + type.displayName() + "...");
            // Exceptions are not caught here, so a failing step ends the whole list.
            paso.run();
        }
    }

    // ── candidatos ───────────────────────────────────────────────────────────

    private static final Candidate[] CANDIDATOS = new Candidate[ULTIMO + 1];

    static {
        // The order of the adds fixes the candidate numbers: the first add becomes candidate 1,
        // the second candidate 2, and so on.
        List<Candidate> l = new ArrayList<>();
        // Two candidates share this type but search different folders. Each path that exists
        // yields its own FoundSystem, so one candidate can report several.
        l.add(archivos("Eleventa (AbarrotesPDV)", PosType.ELEVENTA, "SYSDBA", "masterkey",
                "C:\\Program Files (x86)\\AbarrotesPDV\\db\\PDVDATA.FDB", "C:\\Program Files\\AbarrotesPDV\\db\\PDVDATA.FDB",
                "C:\\AbarrotesPDV\\db\\PDVDATA.FDB", "D:\\AbarrotesPDV\\db\\PDVDATA.FDB"));
        l.add(archivos("Eleventa (AbarrotesMultiCaja)", PosType.ELEVENTA, "SYSDBA", "masterkey",
                "C:\\Program Files (x86)\\AbarrotesMultiCaja\\db\\PDVDATA.FDB",
                "C:\\Program Files\\AbarrotesMultiCaja\\db\\PDVDATA.FDB", "C:\\AbarrotesMultiCaja\\db\\PDVDATA.FDB",
                "D:\\AbarrotesMultiCaja\\db\\PDVDATA.FDB"));
        // Tried on port 3307, unlike the other MySQL candidates, which use 3306.
        l.add(mysql("SICAR", PosType.SICAR, "3307", "sicar"));
        // A fixed single database name instead of a server listing; it is still kept only if a
        // connection opens.
        l.add(sqlServer("MyBusiness POS", PosType.MYBUSINESS_POS, "localhost\\MYBUSINESSPOS", "sa", "12345678",
                () -> List.of("MyBusiness20")));
        l.add(archivos("Tasven", PosType.TASVEN, "SYSDBA", "masterkey", "C:\\Tasven\\tsv.fdb",
                "C:\\Program Files (x86)\\Tasven\\tsv.fdb", "C:\\Program Files\\Tasven\\tsv.fdb"));
        l.add(archivos("Aspel CAJA", PosType.ASPEL_CAJA, "SYSDBA", "masterkey",
                "C:\\Program Files (x86)\\Common Files\\Aspel\\Sistemas Aspel\\CAJA 5.00\\Datos\\CAJA01.FDB",
                "C:\\ProgramData\\Aspel\\CAJA5.00\\Datos\\CAJA01.FDB"));
        // Mixes a per-user path built with ruta and a fixed drive path. The empty user and
        // password are stored as given.
        l.add(archivos("MACPOS", PosType.MACPOS, "", "", ruta(HOME, "AppData", "Local", "MACPOS", "data", "pos.db"),
                "C:\\MACPOS\\data\\pos.db"));
        // Every listed path is checked, and all that exist are returned in this order.
        l.add(archivos("DESS Punto de Venta", PosType.DESS_POS, "", "",
                "C:\\DESS_PuntoDeVenta_8\\Compartido\\DESS_PuntoDeVenta.mdb", "C:\\DESS_PuntoDeVenta_8\\DESS_PuntoDeVenta.mdb",
                "C:\\DESS_PuntoDeVenta_7\\Compartido\\DESS_PuntoDeVenta.mdb", "C:\\DESS_PuntoDeVenta_7\\DESS_PuntoDeVenta.mdb",
                "C:\\DESS_PuntoDeVenta_6\\Compartido\\DESS_PuntoDeVenta.mdb", "C:\\DESS_PuntoDeVenta_6\\DESS_PuntoDeVenta.mdb",
                "C:\\DESS_PuntoDeVenta\\Compartido\\DESS_PuntoDeVenta.mdb", "C:\\DESS_PuntoDeVenta\\DESS_PuntoDeVenta.mdb"));
        l.add(archivos("Merxia", PosType.MERXIA, "SYSDBA", "masterkey", "C:\\Program Files (x86)\\Merxia\\POSBD.FDB",
                "C:\\Program Files\\Merxia\\POSBD.FDB"));
        l.add(archivos("Invewin", PosType.INVEWIN, "SYSDBA", "masterkey", "C:\\Aei\\Invewin\\IBINVEWIN.FDB"));
        l.add(archivos("Microsip", PosType.MICROSIP, "SYSDBA", "masterkey", "C:\\Microsip datos\\ARTICULOS.FDB"));
        l.add(mysql("SIFO", PosType.SIFO, "3306", "sifo"));
        l.add(mysql("Sysme TPV", PosType.SYSME, "3306", "sysme"));
        // Four database names are tried on the same port, and each one that opens becomes a
        // separate entry.
        l.add(mysql("uniCenta / Chromis", PosType.UNICENTA, "3306", "unicentaopos", "chromispos", "openbravopos", "unicenta"));
        l.add(mysql("Zindey", PosType.ZINDEY, "3306", "zindey"));
        l.add(mysql("iTPV", PosType.ITPV, "3306", "itpv"));
        l.add(archivos("Point POS", PosType.POINT_POS, "", "", ruta(HOME, "AppData", "Local", "Point", "point.db")));
        l.add(archivos("Aronium", PosType.ARONIUM, "", "", ruta(HOME, "AppData", "Local", "Aronium", "Data", "pos.db"),
                ruta(HOME, "AppData", "Local", "Aronium", "pos.db"), "C:\\ProgramData\\Aronium\\Data\\pos.db"));
        l.add(archivos("Loyverse", PosType.LOYVERSE, "", "", ruta(HOME, "AppData", "Local", "Loyverse", "loyverse.db")));
        l.add(archivos("Tiendatek", PosType.TIENDATEK, "", "", ruta(HOME, "AppData", "Local", "Tiendatek", "tiendatek.db"),
                "C:\\Tiendatek\\tiendatek.db"));
        // The supplier is stored, not called, so the importer lists the server's databases only
        // when detection runs.
        l.add(sqlServer("CONTPAQi", PosType.CONTPAQI, "localhost\\COMPAC", "sa", "12345678",
                () -> ContpaqImporter.listDatabases("localhost\\COMPAC", "sa", "12345678")));
        l.add(sqlServer("Control 2000", PosType.CONTROL_2000, "localhost\\CONTROL2000", "sa", "12345678",
                () -> Control2000Importer.listDatabases("localhost\\CONTROL2000", "sa", "12345678")));
        l.add(sqlServer("MaxiComercio", PosType.MAXICOMERCIO, "localhost\\MAXICOMERCIO", "sa", "12345678",
                () -> MaxiComercioImporter.listDatabases("localhost\\MAXICOMERCIO", "sa", "12345678")));
        l.add(sqlServer("Soft Restaurant", PosType.SOFT_RESTAURANT, "localhost\\SOFTRESTAURANT", "sa", "soft123",
                () -> SoftRestaurantImporter.listDatabases("localhost\\SOFTRESTAURANT", "sa", "soft123")));
        l.add(archivos("Dollar Control", PosType.DOLLAR_CONTROL, "", "", "C:\\ControlNegocios\\CNegocios.mdb"));
        l.add(archivos("Dscoto", PosType.DSCOTO, "", "", "C:\\Dscoto\\dscoto.mdb"));
        // Copies entries to slots 1 to size. With the current 26 adds, slots 27 to 60 stay null
        // and isCandidate rejects them. The list must stay at 60 entries or fewer: a 61st would be
        // overwritten by the next assignment, and more would overrun the array while the class
        // loads.
        for (int i = 0; i < l.size(); i++) {
            CANDIDATOS[i + 1] = l.get(i);
        }
        // Assigned after the loop, so slot 61 always holds the backup search.
        CANDIDATOS[ULTIMO] = new Candidate("Base de datos MySQL / MariaDB", PosModels::respaldos);
    }

    /** 1 al buscar puntos de venta; si no, solo el último (la base propia en MySQL / MariaDB). */
    public static int firstCandidate() {
        // Example: in search mode the scan runs from 1 to 61. Otherwise it starts at 61, so
        // isCandidate rejects 1 to 60.
        return AppUtils.isPosSearchMode() ? 1 : ULTIMO;
    }

    public static boolean isCandidate(int n) {
        // The range test comes before the array read, so 0, negatives and values above 61 return
        // false without indexing; null gaps in the table also return false.
        return n >= firstCandidate() && n <= ULTIMO && CANDIDATOS[n] != null;
    }

    public static String candidateName(int n) {
        // Returns an empty string for any number isCandidate rejects, so callers can loop over a
        // range without checking first.
        return isCandidate(n) ? CANDIDATOS[n].getName() : "";
    }

    /** Los sistemas que el candidato encuentra en este equipo; vacío si ninguno. */
    public static List<FoundSystem> detectSystems(int n) {
        // Returns a new mutable list rather than null.
        if (!isCandidate(n)) return new ArrayList<>();
        try {
            // Detection happens now. File candidates only check that files exist; server
            // candidates open and close one connection per database tried.
            return CANDIDATOS[n].detector.apply(CANDIDATOS[n]);
        } catch (RuntimeException e) {
            // Only unchecked exceptions are caught; for example, a database-listing supplier that
            // throws one leads to an empty list here.
            return new ArrayList<>();
        }
    }

    /**
     * Manual import: the user picks the system and its own dialog opens.
     */
    public static void showImportDialog(JFrame owner) {
        // Types with a null dialog factory are left out. conDialogo[0] is the preselected entry,
        // so at least one type must keep a dialog.
        PosType[] conDialogo = Arrays.stream(PosType.values()).filter(t -> t.dialogo != null).toArray(PosType[]::new);
        Object elegido = JOptionPane.showInputDialog(owner, "Sistema del que se importan los datos:",
                "IMPORTAR DE OTRO PUNTO DE VENTA", JOptionPane.PLAIN_MESSAGE, null, conDialogo, conDialogo[0]);
        // null means the picker was cancelled or closed, and then nothing opens.
        if (elegido != null) {
            ((PosType) elegido).dialogo.apply(owner).setVisible(true);
        }
    }

    private static String ruta(String primero, String... resto) {
        // Example: ruta(H, "AppData", "Local", "Point", "point.db") on Windows gives
        // H\AppData\Local\Point\point.db. With no extra parts, the result would end in a
        // separator.
        return String.join(File.separator, primero, String.join(File.separator, resto));
    }

    /** Archivos de base de datos en sus rutas habituales. */
    private static Candidate archivos(String nombre, PosType tipo, String user, String password, String... rutas) {
        // Only checks that each path is an existing regular file. The database is not opened, so
        // any file at that path counts.
        return new Candidate(nombre, c -> {
            List<FoundSystem> l = new ArrayList<>();
            for (String r : rutas) {
                // host, port and databaseName are null, database holds the path, and detail
                // repeats it.
                if (new File(r).isFile()) l.add(new FoundSystem(tipo, c, null, null, r, null, user, password, r));
            }
            return l;
        });
    }

    /** Bases de un servidor MySQL / MariaDB local que abren con el usuario root sin contraseña. */
    private static Candidate mysql(String nombre, PosType tipo, String port, String... bases) {
        // Each name is tried on localhost as root with an empty password, and abre keeps it only
        // if the type's opener connects.
        return new Candidate(nombre, c -> {
            List<FoundSystem> l = new ArrayList<>();
            for (String db : bases) {
                // detail looks like "localhost:3306/sifo".
                abre(l, new FoundSystem(tipo, c, "localhost", port, db, db, "root", "", "localhost:" + port + "/" + db));
            }
            return l;
        });
    }

    /** Bases de una instancia SQL Server local con el usuario y contraseña de la instalación. */
    private static Candidate sqlServer(String nombre, PosType tipo, String server, String user, String password,
            Supplier<List<String>> bases) {
        return new Candidate(nombre, c -> {
            List<FoundSystem> l = new ArrayList<>();
            // bases.get() runs on every detection. An unchecked exception from it leaves the
            // detector and is turned into an empty list by detectSystems.
            for (String db : bases.get()) {
                // Port stays null; the instance name in server carries the location, and detail
                // reads "server / db".
                abre(l, new FoundSystem(tipo, c, server, null, db, db, user, password, server + " / " + db));
            }
            return l;
        });
    }

    /** Agrega el sistema si su base abre. */
    private static void abre(List<FoundSystem> l, FoundSystem f) {
        // Opens only as a test and closes at once; importData later opens a fresh connection.
        try (Connection c = f.open()) {
            l.add(f);
        } catch (Exception noEsta) {
            // no está instalado aquí
        }
    }

    /**
     * Bases del servidor de db.properties (o de sus valores por defecto) que tienen la tabla producto.
     */
    private static List<FoundSystem> respaldos(Candidate c) {
        // Loads defaults first, then the file's values with putAll, so any key present in the file
        // overrides its default.
        Properties p = new Properties();
        // Each row is a key and a value, at indices 0 and 1.
        for (String[] fila : AppDefaults.databaseSettings) p.setProperty(fila[0], fila[1]);
        String ruta = AppUtils.resolvePath(AppStrings.DB_PROPERTIES_PATH);
        // If the file is missing or loadProperties returns null, the defaults alone are used.
        if (AppUtils.fileExists(ruta)) {
            Properties leidas = AppUtils.loadProperties(ruta);
            if (leidas != null) p.putAll(leidas);
        }
        String host = p.getProperty("HOST"), port = p.getProperty("PORT");
        String user = p.getProperty("USER"), password = p.getProperty("PASSWORD");
        List<FoundSystem> l = new ArrayList<>();
        List<String> bases = new ArrayList<>();
        // Connects with an empty database name only to list databases. Any failure here, including
        // an unreachable server, returns the empty list.
        try (Connection con = ISyposImporter.connect(host, port, "", user, password);
                Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SHOW DATABASES")) {
            while (rs.next()) bases.add(rs.getString(1));
        } catch (Exception sinServidor) {
            return l;
        }
        for (String db : bases) {
            // Skips the server's own schemas case-insensitively; for example, "MySQL" and "mysql"
            // are both skipped.
            if (Arrays.asList("information_schema", "mysql", "performance_schema", "sys").contains(db.toLowerCase())) continue;
            // Each remaining database gets its own entry, with host and port from the properties
            // and databaseName set so the chooser can tell them apart.
            FoundSystem f = new FoundSystem(PosType.ISYPOS_MULTICAJA, c, host, port, db, db, user, password,
                    host + ":" + port + "/" + db);
            // A database that fails to open or to check is skipped, and the scan goes on with the
            // next one.
            try (Connection con = f.open()) {
                // Kept only when ISyposImporter.hasSchema accepts the open connection.
                if (ISyposImporter.hasSchema(con)) l.add(f);
            } catch (Exception ignore) {
                // base sin acceso
            }
        }
        // Entries come out in the order the server listed the databases, minus the skipped ones.
        return l;
    }
}
