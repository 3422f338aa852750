/*
 * Runs the chosen import off the event dispatch thread and reports back to its ImportDialog.
 * doInBackground delegates to runImport, which either migrates a whole database or imports the
 * selected domains, then refreshes the preloaded catalog. Status strings go through publish to
 * process, which shows them in the dialog's statusLabel. done runs on the event thread; it closes
 * the dialog, reports success, an empty result or a failure, and queues onFinish on both the
 * success and the failure paths.
 */
package vista.dbsearch;

import api.AppUtils;
import api.ProductCache;

import conexion.DatabaseMigrator;

import app.MainTabbedPane;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

// ── Worker que ejecuta la importación en un hilo aparte para no bloquear la UI ──
final class ImportWorker
extends SwingWorker<Void, String> {
    /**
     * Flags copied from the dialog's checkboxes at launch; this class never reads the UI for them
     * again.
     */
    private boolean fullRestore;
    private PosModels.FoundSystem pos;
    private boolean products;
    private boolean customers;
    private boolean suppliers;
    private boolean purchases;
    private boolean sales;
    private boolean cashMoves;
    private boolean shifts;
    private boolean users;
    private boolean lots;
    private boolean quotes;
    private ImportDialog dialog;

    ImportWorker(ImportDialog dialog, boolean doFullRestore, PosModels.FoundSystem pos, boolean doProducts, boolean doCustomers, boolean doSuppliers, boolean doPurchases, boolean doSales, boolean doCashMoves, boolean doShifts, boolean doUsers, boolean doLots, boolean doQuotes) {
        this.dialog = dialog;
        this.fullRestore = doFullRestore;
        this.pos = pos;
        this.products = doProducts;
        this.customers = doCustomers;
        this.suppliers = doSuppliers;
        this.purchases = doPurchases;
        this.sales = doSales;
        this.cashMoves = doCashMoves;
        this.shifts = doShifts;
        this.users = doUsers;
        this.lots = doLots;
        this.quotes = doQuotes;
    }

    /**
     * Full restore ignores every per-domain flag and copies the database through DatabaseMigrator
     * with the system's host, port and credentials, publishing each table with its percentage.
     * Otherwise importData receives the ten flags and forwards each progress string to publish.
     */
    private Void runImport() throws Exception {
        if (fullRestore) {
            publish(new String[]{"Iniciando migración completa desde MySQL / MariaDB..."});
            DatabaseMigrator.migrate(pos.host, pos.databaseName, pos.port, pos.user, pos.password, (tableName, pct) -> {
                publish(new String[]{"Migrando tabla: " + tableName + " (" + pct + "%)..."});
            });
        } else {
            pos.importData(products, customers, suppliers, purchases, sales, cashMoves, shifts, users, lots, quotes, s -> publish(new String[]{s}));
        }
        
        // Precarga del catálogo tras la importación
        publish(new String[]{"Preparando catálogo en el punto de venta..."});
        // A preload failure is only logged, so it cannot turn an import that already succeeded
        // into a failure in done.
        try {
            MainTabbedPane.resetPreload();
            MainTabbedPane.preloadData();
        } catch (Throwable t) {
            ImportDialog.logger.log(Level.WARNING, "Error precargando datos tras importación", t);
        }
        return null;
    }

    @Override
    protected final void process(List<String> messages) {
        // publish can coalesce several messages into one call, so only the newest of each batch is
        // shown.
        if (!messages.isEmpty()) {
            this.dialog.statusLabel.setText(messages.get(messages.size() - 1));
        }
    }

    @Override
    protected final void done() {
        // The bar is filled before the outcome is checked, so it ends at 100 on both paths.
        this.dialog.progressBar.setIndeterminate(false);
        this.dialog.progressBar.setValue(100);
        
        try {
            // get rethrows a background failure wrapped in ExecutionException, which sends control
            // to the catch block below.
            this.get(); // propaga excepción si hubo error
            this.dialog.setVisible(false);
            this.dialog.dispose();

            int numProdImported = 0;
            try {
                // A failure while reading the cache counts as zero products.
                numProdImported = ProductCache.getProducts().size();
            } catch (Throwable ignored) {}

            // Success is reported if the cache holds any product or any non-product domain was
            // requested; with only products checked and an empty cache, the empty-result warning
            // appears instead.
            if (numProdImported > 0 || sales || customers || this.suppliers || purchases || cashMoves || shifts || users || lots || quotes) {
                AppUtils.showSuccess("MIGRACIÓN EXITOSA", "Tus datos e información fueron importados correctamente.", 5);
            } else {
                AppUtils.showWarning("SIN REGISTROS", "No se encontraron datos registrados para importar en " + pos.type.displayName() + ".", 5);
            }

            if (this.dialog.onFinish != null) {
                // onFinish is queued with invokeLater and its exceptions are logged, so a failing
                // callback cannot escape done.
                SwingUtilities.invokeLater(() -> {
                    try {
                        dialog.onFinish.run();
                    } catch (Throwable t) {
                        ImportDialog.logger.log(Level.WARNING, "Error ejecutando callback post-importación", t);
                    }
                });
            }

            // Image download starts only when products were requested and the cache is non-empty.
            if (this.products && numProdImported > 0) {
                ProductCache.startImageDownload((ArrayList) null);
            }

        } catch (Exception e) {
            // On failure the dialog still closes and onFinish still runs, so the caller continues
            // the same way as after a success.
            ImportDialog.logger.log(Level.WARNING, "Detalle al importar datos del POS detectado", e);
            this.dialog.setVisible(false);
            this.dialog.dispose();
            AppUtils.showWarning("AVISO", "Ocurrió un detalle al procesar la importación de " + this.pos.type.displayName() + ".", 5);
            if (this.dialog.onFinish != null) {
                SwingUtilities.invokeLater(() -> {
                    try {
                        dialog.onFinish.run();
                    } catch (Throwable t) {
                        ImportDialog.logger.log(Level.WARNING, "Error ejecutando callback post-importación", t);
                    }
                });
            }
        }
    }

    @Override
    protected final Void doInBackground() throws Exception {
        return this.runImport();
    }
}
