/*
 * Runs a network neighbor scan away from the event thread and fills the discovery table with the
 * results. doInBackground first asks the owning dialog's router client for its neighbors, and
 * falls back to a local ArpScanner scan when that call throws. done runs on the event thread: it
 * re-enables the scan button, appends one row per result and selects the first row. The caller
 * clears the model and disables the buttons before execute.
 */
package mikrotik.api;

import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import telrotia.IconButton;
import mikrotik.api.network.ArpScanner;

final class ArpScanWorker extends SwingWorker<List<Map<String, String>>, Void> {
    private IconButton scanButton;
    private DefaultTableModel tableModel;
    private JLabel statusLabel;
    private JTable table;
    private JButton useIpButton;
    private JButton useMacButton;
    private RouterConfigDialog owner;

    ArpScanWorker(RouterConfigDialog owner, IconButton scanButton, DefaultTableModel tableModel, JLabel statusLabel,
            JTable table, JButton useIpButton, JButton useMacButton) {
        this.owner = owner;
        this.scanButton = scanButton;
        this.tableModel = tableModel;
        this.statusLabel = statusLabel;
        this.table = table;
        this.useIpButton = useIpButton;
        this.useMacButton = useMacButton;
    }

    // Consulta al router; si falla, recurre al escaneo local de la red
    private List<Map<String, String>> scanNetwork() {
        try {
            return owner.client.getNeighbors();
        } catch (Exception ignored) {
            return ArpScanner.scanNetwork();
        }
    }

    protected List<Map<String, String>> doInBackground() {
        return this.scanNetwork();
    }

    protected void done() {
        // Runs before reading the result, so an empty or failed scan still lets the user retry.
        this.scanButton.setEnabled(true);
        List<Map<String, String>> results;
        try {
            results = this.get();
            if (results == null || results.isEmpty()) {
                this.statusLabel.setText("No se detectaron MikroTiks en la tabla ARP.");
                return;
            }
            for (Map<String, String> res : results) {
                // The third column takes "vendor", then "tipo", then a fixed label. For example, a
                // map holding only ip and tipo shows its tipo value.
                this.tableModel.addRow(new Object[] { res.getOrDefault("ip", ""), res.getOrDefault("mac", ""),
                        res.getOrDefault("vendor", res.getOrDefault("tipo", "Dispositivo LAN")) });
            }
            this.statusLabel.setText("Se encontraron " + results.size() + " dispositivo(s).");
            if (this.table.getRowCount() > 0) {
                this.table.setRowSelectionInterval(0, 0);
                this.useIpButton.setEnabled(true);
                this.useMacButton.setEnabled(true);
            }
        } catch (Exception e) {
            // get wraps a background failure in an ExecutionException, so this message is the
            // wrapper's, built from the cause.
            this.statusLabel.setText("Error al escanear: " + e.getMessage());
        }
    }
}
