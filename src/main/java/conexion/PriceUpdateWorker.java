/*
 * Applies the prices from a freshly downloaded catalog to the given products on a background
 * thread, then cleans up on the Swing event thread. doInBackground reads the temporary file's rows
 * and passes them, with the HARDWARE_STORE setting, to ProductCatalog.applyCatalogPrices. done
 * deletes the file and closes the waiting dialog before it reads the result, so both happen
 * whether the update worked or not. On success it clears the product cache, runs the refresh
 * callback if one is set and reports how many products changed.
 */
package conexion;

import api.AppUtils;
import api.ProductFileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.SwingWorker;

import modelo.producto.Producto;

/**
 * Pasa los precios del catálogo recién descargado (archivo temporal) a los productos de db.db con
 * ProductCatalog.applyCatalogPrices. Al terminar borra el archivo, cierra el diálogo de espera que
 * le entregó CatalogImportWorker y refresca las tablas.
 */
final class PriceUpdateWorker extends SwingWorker<ProductCatalog.ImportResult, Void> {

    private final ArrayList<Producto> products;
    private final String tempPath;
    private final JDialog dialog;
    private final String edition;

    PriceUpdateWorker(ProductCatalog catalog, ArrayList<Producto> products, String tempPath, JDialog dialog, String edition) {
        this.products = products;
        this.tempPath = tempPath;
        this.dialog = dialog;
        this.edition = edition;
    }

    @Override
    protected ProductCatalog.ImportResult doInBackground() {
        ArrayList<Object[]> rows = new ProductFileReader().readProductsFile(tempPath);
        Properties props = AppUtils.loadProperties();
        // If the properties cannot be loaded, null is passed as the HARDWARE_STORE value.
        return ProductCatalog.applyCatalogPrices(rows, products, props != null ? props.getProperty("HARDWARE_STORE") : null);
    }

    @Override
    protected void done() {
        new File(tempPath).delete();
        dialog.dispose();
        try {
            // get() rethrows a failure from doInBackground wrapped in an ExecutionException, which
            // the catch below reports with its message.
            ProductCatalog.ImportResult result = get();
            // The cache is cleared before the callback runs, so the refresh reloads products
            // instead of reusing cached entries.
            app.cache.ProductCache.clear();
            if (ProductCatalog.refreshCallback != null) {
                ProductCatalog.refreshCallback.run();
            }
            AppUtils.showInfo("PRECIOS ACTUALIZADOS", "Catálogo " + edition + ": se actualizaron " + result.count + " productos.", 5);
        } catch (Exception e) {
            ProductCatalog.logger.error("Error al actualizar precios del catálogo", e);
            AppUtils.showError("ERROR ACTUALIZAR PRECIOS", String.valueOf(e.getMessage()), 5);
        }
    }
}
