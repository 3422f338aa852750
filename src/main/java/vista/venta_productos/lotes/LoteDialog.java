/*
 * Modal dialog that shows a product's image beside a LoteEditorPanel for spreading a quantity
 * across lots. The constructor loads the panel and then calls setVisible(true) last. Because the
 * dialog is modal, that call blocks until Accept or Cancel disposes it, and callers read
 * isAccepted and getSelectedLotes only after construction returns.
 */
package vista.venta_productos.lotes;

import api.AppStrings;
import api.AppUtils;

import telrotia.OptionDialog;
import telrotia.ProductImagePanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import modelo.producto.Producto;
import modelo.ventas.DetalleVentaLoteCaducidad;

public final class LoteDialog extends JDialog implements ActionListener {
    private JButton cancelButton;
    private JButton acceptButton;
    private ProductImagePanel imageLabel;
    private Producto product;
    private LoteEditorPanel lotesPanel;
    private ArrayList<DetalleVentaLoteCaducidad> selectedLotes;
    private boolean accepted = false;

    public LoteDialog(Producto product, int quantity) {
        this.product = product;
        this.lotesPanel = new LoteEditorPanel();
        this.lotesPanel.loadProduct(product, quantity);
        this.setIconImage(AppUtils.loadImage("icon.png"));
        this.setLayout(new BorderLayout());
        this.imageLabel = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"), 150);
        this.imageLabel.loadImage(this.product, 150, "");
        this.cancelButton = new JButton(AppStrings.CANCEL_LABEL, OptionDialog.cancelIcon());
        this.acceptButton = new JButton(AppStrings.ACCEPT_LABEL, OptionDialog.acceptIcon());
        this.add(this.imageLabel, "West");
        this.add(this.lotesPanel, "Center");
        JPanel bp = new JPanel(new FlowLayout());
        bp.add(this.acceptButton);
        bp.add(this.cancelButton);
        this.add(bp, "South");
        this.cancelButton.addActionListener(this);
        this.acceptButton.addActionListener(this);
        // Modality is set before setVisible, so the constructor does not return until the dialog
        // closes.
        this.setModal(true);
        this.setSize(620, 320);
        this.setLocationRelativeTo(null);
        this.setAlwaysOnTop(true);
        this.setResizable(false);
        this.setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Cancel leaves accepted false and selectedLotes null.
        if (e.getSource() == this.cancelButton) {
            this.dispose();
        }
        if (e.getSource() == this.acceptButton) {
            this.accepted = true;
            // The lots with a quantity above zero are captured at Accept time.
            this.selectedLotes = this.lotesPanel.getSelectedLotes();
            this.dispose();
        }
    }

    public boolean isAccepted() {
        return this.accepted;
    }

    /**
     * Read live from the panel, so it also returns the total after a cancel.
     */
    public int getTotalQuantity() {
        return this.lotesPanel.getTotalQuantity();
    }

    public ArrayList<DetalleVentaLoteCaducidad> getSelectedLotes() {
        return this.selectedLotes;
    }
}
