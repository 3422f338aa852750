/*
 * Downloads a catalog file to a temporary path next to the local database, parses it with
 * ProductFileReader and upserts its rows through ProductCatalog.importCatalogRows, away from the
 * Swing event thread. importCatalog runs inside doInBackground and leaves its outcome in the
 * fields success, errorMessage, recordCount and tempPath. done() reads those fields afterwards to
 * store the edition and ask whether to reprice existing products. It then either hands the
 * temporary file and loading dialog to PriceUpdateWorker, or deletes the file and disposes the
 * dialog. The owner's shared connection is used under a lock when it is open; otherwise a
 * short-lived connection is opened just for the import.
 */
package conexion;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.LoadingPanel;
import api.ProductCache;
import api.ProductFileReader;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import modelo.producto.Producto;

final class CatalogImportWorker extends SwingWorker<Void, Void> {
    private ProductCatalog owner;
    /**
     * Path of the downloaded catalog. It is assigned before the try block, so done() can delete it
     * or pass it on even when the download or parsing fails.
     */
    private String tempPath;
    /**
     * Number of rows that importCatalogRows batched; it stays 0 when the import fails.
     */
    private int recordCount = 0;
    private boolean success;
    private String errorMessage;
    private String catalogFile;
    /**
     * Edition text shown to the user; it is preferred over version when the CDT_V property is
     * saved.
     */
    private String edition;
    /**
     * Parsed numeric version; it is stored only when edition is blank.
     */
    private float version;
    private LoadingPanel progressPanel;
    private JDialog dialog;

    CatalogImportWorker(ProductCatalog owner, String catalogFile, String edition, float version, LoadingPanel progressPanel, JDialog dialog) {
        this.owner = owner;
        this.catalogFile = catalogFile;
        this.edition = edition;
        this.version = version;
        this.progressPanel = progressPanel;
        this.dialog = dialog;
    }

    private Void importCatalog() {
        String dbName = AppUtils.databasePath("a1");
        File dbDir = new File(dbName).getParentFile();
        // The temporary file sits in the same directory as the database file named by
        // AppUtils.databasePath.
        this.tempPath = dbDir.getAbsolutePath() + File.separator + "catalogo_truper_temp";
        try {
            // Ensure SQLite JDBC driver is loaded
            Class.forName(AppStrings.SQLITE_DRIVER_CLASS);
            
            // Descargar catálogo temporal
            AppUtils.downloadFile(this.catalogFile, this.tempPath);
            
            // Procesar catálogo temporal
            ProductFileReader reader = new ProductFileReader();
            ArrayList<Object[]> catalogData = reader.readProductsFile(this.tempPath);
            
            // A null or empty parse result becomes an exception, so it takes the same failure path
            // as a download or SQL error and done() shows this message.
            if (catalogData == null || catalogData.isEmpty()) {
                throw new Exception("No se pudieron procesar productos del catálogo. El archivo puede estar vacío o tener formato incorrecto.");
            }
            
            ProductCatalog.logger.info("Total de productos procesados del catálogo: {}", catalogData.size());
            
            // Insertar en la base del catálogo, con la conexión compartida si está abierta
            Connection sharedConn = owner.getConnection();
            // With no usable shared connection, a dedicated one is opened on the same database
            // path. Try-with-resources closes it once importCatalogRows has committed or rolled
            // back.
            if (sharedConn == null || sharedConn.isClosed()) {
                try (Connection conn = DriverManager.getConnection(SqliteConnection.buildUrl(dbName))) {
                    this.recordCount = ProductCatalog.importCatalogRows(conn, catalogData);
                }
            } else {
                // Locking on the shared connection keeps other code that synchronizes on it, such
                // as ProductCatalog.loadTruperRows, from interleaving statements with this
                // transaction.
                synchronized (sharedConn) {
                    this.recordCount = ProductCatalog.importCatalogRows(sharedConn, catalogData);
                }
            }
            this.success = true;
        } catch (Exception e) {
            this.success = false;
            // Kept for done(), which shows it, or a generic text when the exception carried no
            // message.
            this.errorMessage = e.getMessage();
            ProductCatalog.logger.error("Error al procesar catálogo: {}", e.getMessage(), e);
        }
        return null;
    }

    @Override
    protected final void done() {
        String finalEdition = this.edition;
        float finalVersion = this.version;
        LoadingPanel finalLoadingPanel = this.progressPanel;
        JDialog finalLoadingDialog = this.dialog;
        SwingUtilities.invokeLater(() -> {
            if (this.success) {
                // Guardar la edición del catálogo cargado
                String cdtVersionStored = (finalEdition != null && !finalEdition.trim().isEmpty())
                        ? finalEdition.trim()
                        : String.valueOf(finalVersion);
                AppUtils.saveProperty("CDT_V", cdtVersionStored);
                
                // Recargar configuración
                AppSetting.reload();
                
                AppUtils.showInfo("CATÁLOGO DTC ACTUALIZADO", 
                        "Edición: " + finalEdition + ". Registros: " + recordCount, 5);
                
                // Preguntar si se desean actualizar productos existentes
                int confirm = JOptionPane.showConfirmDialog(ProductCatalog.findVisibleFrame(),
                        "¿Desea actualizar los precio de Truper al catalogo de " + finalEdition + "?", "Catálogo nuevo.",
                        JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,AppUtils.loadIcon("excel_50x50.png"));
                
                // On this branch the temporary file is not deleted and the modal dialog is not
                // disposed here, because both are passed to PriceUpdateWorker below.
                if (confirm == JOptionPane.YES_OPTION && this.tempPath != null) {
                    // Actualizar productos en db.db usando archivo temporal
                    finalLoadingPanel.setMessage("Actualizando precios en db.db...");
                    // Only products already held in ProductCache are repriced; products not loaded
                    // there are left as they are.
                    ArrayList<Producto> listaActual = ProductCache.getProducts();
                    if (listaActual != null && !listaActual.isEmpty()) {
                        ProductCatalog.logger.info("Iniciando actualización de precios en db.db con {} productos visibles", listaActual.size());
                        
                        // Iniciar actualización de precios
                        PriceUpdateWorker priceWorker = new PriceUpdateWorker(ProductCatalog.getInstance(), listaActual, this.tempPath, finalLoadingDialog, finalEdition);
                        priceWorker.execute();
                    } else {
                        // Without cached products there is nothing to reprice, so the file is
                        // removed and the dialog closed, just as in the other branches that do not
                        // start the price worker.
                        AppUtils.showError("ERROR", "No hay productos visibles para actualizar. La lista está vacía.",5);
                        // Eliminar archivo temporal si existe
                        if (this.tempPath != null) {
                            File tempFile = new File(this.tempPath);
                            tempFile.delete();
                        }
                        finalLoadingDialog.dispose();
                    }
                } else {
                    // Declining keeps the imported catalog rows; only the repricing of existing
                    // products is skipped.
                    ProductCatalog.logger.info("Usuario canceló la actualización de precios en db.db");
                    AppUtils.showInfo("ACTUALIZACIÓN CANCELADA", 
                            "El catálogo DTC se actualizó correctamente (" + recordCount + " registros), " +
                            "pero los precios en db.db no se actualizaron.",5);
                    // Eliminar archivo temporal
                    if (this.tempPath != null) {
                        File tempFile = new File(this.tempPath);
                        tempFile.delete();
                    }
                    finalLoadingDialog.dispose();
                }
            } else {
                // On failure no property is saved and no repricing is offered.
                AppUtils.showError("ERROR ACTUALIZAR CATÁLOGO", 
                        (this.errorMessage != null ? this.errorMessage : "Error al actualizar dtc"),5);
                // Eliminar archivo temporal si existe
                if (this.tempPath != null) {
                    File tempFile = new File(this.tempPath);
                    tempFile.delete();
                }
                finalLoadingDialog.dispose();
            }
        });
    }

    @Override
    protected final Void doInBackground() {
        // The whole import runs here on the worker thread; done() then reacts to the fields it
        // set.
        return importCatalog();
    }
}
