/*
 * Places the zone list beside a product detail panel and loads the products of the selected zone
 * in the background. Each settled selection change starts a DetailLoader. The loader records the
 * zone id and shows a modal "BUSCANDO" dialog with a cancel button while it runs. It queries
 * DetalleVenta.buscarPorZona off the event thread, and in done it fills the detail panel only if
 * the same zone is still selected. refresh clears both sides.
 */
package vista.venta_productos.zonas;

import api.AppUtils;
import api.LoadingPanel;

import telrotia.OptionDialog;

import modelo.ventas.DetalleVenta;

import vista.reportes.detalle.ProductSearchPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ZonesPanel extends JPanel {
    private static final Logger LOGGER = LogManager.getLogger(ZonesPanel.class);

    private ZoneListPanel zonePanel;
    private ProductSearchPanel detailPanel;

    public ZonesPanel() {
        super(new BorderLayout());
        zonePanel = new ZoneListPanel();
        detailPanel = new ProductSearchPanel(25, true);

        super.add(zonePanel, BorderLayout.CENTER);
        super.add(detailPanel, BorderLayout.EAST);

        zonePanel.table.getSelectionModel().addListSelectionListener(e -> {
            // Adjusting events during a drag are skipped, and a cleared selection, as after
            // refresh, starts no load.
            if (!e.getValueIsAdjusting() && zonePanel.hasSelection()) {
                // A SwingWorker runs only once, so each selection change gets a new loader.
                DetailLoader loader = new DetailLoader(null);
                loader.execute();
            }
        });
    }

    final void refresh() {
        zonePanel.table.clearSelection();
        detailPanel.clear();
    }

    public final class DetailLoader extends SwingWorker {
        private final LoadingPanel loadingPanel;
        private final int zoneId;
        private JDialog dialog;
        private JButton cancelButton;
        private ZonesPanel page;

        public DetailLoader(Frame frame) {
            super();
            this.page = ZonesPanel.this;
            // The id is captured on the event thread when the loader is built, so done can tell
            // whether its result still belongs to the selected zone.
            this.zoneId = zonePanel.getSelectedZone().getId();
            // The old details are cleared at once so they aren't shown next to a new selection.
            detailPanel.clear();

            loadingPanel = new LoadingPanel();
            loadingPanel.setBorder(new EmptyBorder(5,5,5,5));
            dialog = new JDialog((Frame)null, "BUSCANDO",true);
            dialog.setLayout(new BorderLayout());
            dialog.add(loadingPanel);

            ImageIcon icon = AppUtils.loadIcon("info.png");
            if (icon != null) {
                dialog.setIconImage(icon.getImage());
            }

            cancelButton = new JButton("Cancelar", OptionDialog.cancelIcon());
            // cancel(true) interrupts the background thread; get() in done then throws
            // CancellationException, which is only logged.
            cancelButton.addActionListener(e -> cancel(true));
            dialog.add(cancelButton, BorderLayout.SOUTH);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            // Closing the window does nothing; only the cancel button or done ends the dialog.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            addPropertyChangeListener(evt -> {
                // The dialog is modal, and setVisible would block, so it is opened later through
                // invokeLater. The state is checked again there, so a load that has already
                // finished and disposed the dialog does not reopen it.
                if ("state".equals(evt.getPropertyName()) && getState() == SwingWorker.StateValue.STARTED) {
                    SwingUtilities.invokeLater(() -> {
                        if (getState() == SwingWorker.StateValue.STARTED) {
                            dialog.setVisible(true);
                        }
                    });
                }
            });
        }

        @Override
        protected final void done() {
            super.done();
            // The dialog is disposed first so it closes on success, cancel or failure alike.
            dialog.dispose();
            try {
                @SuppressWarnings("unchecked")
                ArrayList<DetalleVenta> vent = (ArrayList<DetalleVenta>) this.get();
                // Results are dropped if the selection moved on. For example, a loader for zone 4
                // that ends after zone 7 was picked shows nothing, and zone 7's own loader fills
                // the panel instead.
                if (page.zonePanel.hasSelection() && page.zonePanel.getSelectedZone().getId() == zoneId) {
                    page.detailPanel.loadProducts(vent);
                }
            } catch (CancellationException cex) {
                LOGGER.info("El trabajo fue cancelado.");
            } catch (InterruptedException | ExecutionException ex) {
                LOGGER.error("Error en la ejecución del SwingWorker: {}", ex.getMessage(), ex);
                // The panel is cleared and the error message shown only while the failed zone is
                // still selected.
                if (page.zonePanel.hasSelection() && page.zonePanel.getSelectedZone().getId() == zoneId) {
                    page.detailPanel.clear();
                    AppUtils.showMessage("ZONAS", "NO SE PUDO CONSULTAR EL DETALLE", 5);
                }
            }
        }

        @Override
        protected final Object doInBackground() {
            DetalleVenta dv = new DetalleVenta();
            return dv.buscarPorZona(zoneId);
        }
    }
}
