/*
 * Modal dialog for splitting a product's purchase quantity among lots, using a LoteEntryPanel
 * loaded with the product and quantity. The constructor itself shows the dialog and, being modal,
 * returns only after it closes. Callers therefore read isAccepted, getQuantity and
 * getSelectedItems right after constructing it.
 */
package vista.compras_proveedor;

import api.AppStrings;

import telrotia.OptionDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import modelo.compra.DetalleCompraLoteCaducidad;
import modelo.producto.Producto;

import vista.compras_proveedor.lotes.LoteEntryPanel;

public final class ProductSelectionDialog
extends JDialog
implements ActionListener {
    private JButton cancelButton;
    private JButton acceptButton;
    private Producto p;
    private LoteEntryPanel table;
    private boolean accepted = false;
    /**
     * Stays null unless the accept button was pressed, and then holds the panel's items with stock
     * at that moment.
     */
    private ArrayList<DetalleCompraLoteCaducidad> selectedItems;

    public ProductSelectionDialog(Producto product, int quantity) {
        this.p = product;
        this.table = new LoteEntryPanel(quantity);
        this.table.loadProducto(product, quantity);
        this.setLayout(new BorderLayout());
        this.cancelButton = new JButton(AppStrings.CANCEL_LABEL, OptionDialog.cancelIcon());
        this.acceptButton = new JButton(AppStrings.ACCEPT_LABEL, OptionDialog.acceptIcon());
        this.add((Component)this.table);
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(this.acceptButton);
        buttonPanel.add(this.cancelButton);
        this.add((Component)buttonPanel, "South");
        this.cancelButton.addActionListener(this);
        this.acceptButton.addActionListener(this);
        this.setModal(true);
        this.setSize(620, 320);
        this.setLocationRelativeTo(null);
        this.setAlwaysOnTop(true);
        this.setResizable(false);
        this.setVisible(true);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Cancel only disposes, leaving accepted false and selectedItems null.
        if (e.getSource() == this.cancelButton) {
            this.dispose();
        }
        if (e.getSource() == this.acceptButton) {
            this.accepted = true;
            this.selectedItems = this.table.getItemsWithStock();
            this.dispose();
        }
    }

    public final boolean isAccepted() {
        return this.accepted;
    }

    public final int getQuantity() {
        // Read from the panel on each call, so it reflects the entered lots even after a cancel.
        return this.table.getTotalQuantity();
    }

    public final ArrayList<DetalleCompraLoteCaducidad> getSelectedItems() {
        return this.selectedItems;
    }
}
