/*
 * Modal dialog for editing a product's alternate key and its additional codes. The constructor
 * loads missing codes and shows the product image with a stock label, the description, the main
 * barcode and an editable key field. It also shows a ProductCodesPanel holding cloned codes, plus
 * Cancel and Save buttons. Save first adds any code still typed in the field, then rejects a key
 * that belongs to another product. Next it stamps every code with the product id and persists
 * through ProductClient when CatalogoClient.isCajaAdicionalActiva() is true, or through the
 * model's own save calls otherwise. Finally it queues the product to ProductCache and records
 * success for isSaved.
 */
package vista.productos.codigos;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import app.cache.ProductCache;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javalin.client.CatalogoClient;
import javalin.client.ProductClient;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import modelo.cliente.Sesion;
import modelo.producto.Producto;
import modelo.producto.ProductoCodigo;

public final class ProductCodesDialog extends JDialog implements ActionListener {

    /**
     * May be null; the labels are then blank and Save only closes the dialog.
     */
    private final Producto product;
    /**
     * Searched for a fresher stock figure and passed to the codes panel, which checks new codes
     * against other products.
     */
    private final ArrayList<Producto> products;
    private ProductCodesPanel codesPanel;
    private RestrictedTextField aliasField;
    private IconButton saveButton, cancelButton;
    /**
     * Set only at the end of a completed save; Cancel, Escape and a rejected key leave it false.
     */
    private boolean saved = false;

    public ProductCodesDialog(Frame parent, Producto product, ArrayList<Producto> products) {
        // Modal, so a caller that shows the dialog blocks until it is disposed and can then read
        // isSaved.
        super(parent, true);
        this.product = product;
        this.products = products;

        setTitle("ADMINISTRAR CÓDIGOS Y CLAVES - " + (product != null ? product.getDescripcion() : ""));
        setIconImage(AppUtils.loadIcon("sku_25x25.png").getImage());

        // Cargar códigos si el producto no viene con la lista completa
        if (product != null) {
            // Codes are fetched only when the list is null or empty and the product has a positive
            // id; a product with id 0 keeps whatever it has.
            if (product.getListaProductoCodigo() == null || product.getListaProductoCodigo().isEmpty()) {
                if (product.getId() > 0) {
                    product.setCodigos(new ProductoCodigo().cargarCodigos(product));
                }
            }
        }

        setLayout(new BorderLayout(10, 10));

        // ── Fila superior: imagen + nombre + códigos principales ──────────
        JPanel upperPanel = new JPanel(new BorderLayout(14, 0));
        upperPanel.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));

        if (product != null) {
            ProductImagePanel imgPanel = new ProductImagePanel(AppUtils.loadIcon("unknow_100x100.png"), 100);
            imgPanel.setPreferredSize(new Dimension(104, 104));

            // Stock starts as the product's own figure and is replaced by the first catalog entry
            // whose barcode matches ignoring case. For example, "7501" matching an entry with 12
            // units shows 12.
            float stock = product.getExistencia();
            if (products != null && product.getCodigoBarras() != null) {
                for (Producto p : products) {
                    if (product.getCodigoBarras().equalsIgnoreCase(p.getCodigoBarras())) {
                        stock = p.getExistencia();
                        break;
                    }
                }
            }
            String label = AppUtils.formatQuantity(stock);
            imgPanel.loadImage(product, 100, label, 3);
            upperPanel.add(imgPanel, BorderLayout.WEST);
        }

        // Campos de texto
        JPanel infoPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(4, 4, 4, 4);

        // The description spans both grid columns; the rows below are label-value pairs.
        c.gridx = 0; c.gridy = 0; c.gridwidth = 2; c.weightx = 1;
        JLabel lblName = new JLabel(product != null ? product.getDescripcion() : "");
        lblName.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 16));
        lblName.setForeground(Color.BLACK);
        infoPanel.add(lblName, c);

        c.gridx = 0; c.gridy = 1; c.gridwidth = 1; c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        JLabel lblBarCode = new JLabel("CÓDIGO PRINCIPAL:");
        lblBarCode.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));
        lblBarCode.setForeground(Color.BLACK);
        infoPanel.add(lblBarCode, c);

        c.gridx = 1; c.weightx = 1; c.fill = GridBagConstraints.HORIZONTAL;
        // A null or empty barcode shows a placeholder text instead of a blank label.
        JLabel lblBarVal = new JLabel(product != null && product.getCodigoBarras() != null && !product.getCodigoBarras().isEmpty() ? product.getCodigoBarras() : "SIN CÓDIGO DE BARRAS");
        lblBarVal.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14));
        lblBarVal.setForeground(Color.BLACK);
        infoPanel.add(lblBarVal, c);

        c.gridx = 0; c.gridy = 2; c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        JLabel lblAliasTitle = new JLabel("CLAVE ALTERNA:");
        lblAliasTitle.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));
        lblAliasTitle.setForeground(Color.BLACK);
        infoPanel.add(lblAliasTitle, c);

        c.gridx = 1; c.weightx = 1; c.fill = GridBagConstraints.HORIZONTAL;
        // A null key starts the field empty, so it later compares as the empty string.
        String aliasText = product != null && product.getClave() != null ? product.getClave() : "";
        aliasField = new RestrictedTextField(aliasText, 20, 50, 14);
        aliasField.setForeground(Color.BLACK);
        infoPanel.add(aliasField, c);

        upperPanel.add(infoPanel, BorderLayout.CENTER);
        add(upperPanel, BorderLayout.NORTH);

        // ── Panel central: tabla de códigos ──────────────────────────────
        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.GRAY, 1),
                "CÓDIGOS ADICIONALES (PROVEEDORES / PRESENTACIONES)",
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13), Color.BLACK));

        codesPanel = new ProductCodesPanel(products);
        // The panel holds clones of the product's codes, so table edits do not touch the product's
        // list until Save assigns it.
        if (product != null) codesPanel.loadProduct(product);
        centerPanel.add(codesPanel, BorderLayout.CENTER);
        add(centerPanel, BorderLayout.CENTER);

        // ── Botones ───────────────────────────────────────────────────────
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 15, 10));
        cancelButton = new IconButton(AppStrings.CANCEL_LABEL, "/i/cancel_red_25x25.png", KeyEvent.VK_C, "Cerrar sin guardar");
        saveButton   = new IconButton(AppStrings.SAVE_LABEL,   "/i/save-icon_25x25.png",    KeyEvent.VK_G, "Guardar cambios");

        cancelButton.addActionListener(this);
        saveButton.addActionListener(this);

        buttonPanel.add(cancelButton);
        buttonPanel.add(saveButton);
        add(buttonPanel, BorderLayout.SOUTH);

        // Deferred so the focus request runs after construction and packing have finished.
        SwingUtilities.invokeLater(() -> codesPanel.focusField());
        pack();
        setMinimumSize(new Dimension(640, 520));
        setLocationRelativeTo(parent);

        // Escape closes without saving, the same as Cancel.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == saveButton) {
            // With no product there is nothing to save; saved stays false.
            if (product == null) { dispose(); return; }

            // Adds whatever code is still typed in the field to the table. Any validation message
            // it shows does not stop the save.
            codesPanel.submitField();

            // The key is normalised to trimmed upper case, so " abc " becomes "ABC".
            String alias = aliasField.getText().trim().toUpperCase();
            // The lookup runs only for a non-empty key that differs, ignoring case, from the
            // current one.
            if (!alias.isEmpty() && !alias.equalsIgnoreCase(product.getClave())) {
                Producto duplicate = new Producto().buscarPorCodigo(alias);
                // A match on this same product id is not a conflict. A different product aborts
                // the save, returns focus to the key field and keeps the dialog open.
                if (duplicate != null && duplicate.getId() != product.getId()) {
                    AppUtils.showError("CLAVE DUPLICADA",
                            "La clave alterna ya pertenece a: " + duplicate.getDescripcion(),
                            5);
                    aliasField.requestFocus();
                    return;
                }
            }

            ArrayList<ProductoCodigo> codes = codesPanel.getCodes();
            // Every row, including rows created with a placeholder id, is tied to this product's
            // id before persisting.
            for (ProductoCodigo pc : codes) {
                pc.setIdProducto(product.getId());
            }

            // Con la caja adicional activa, guardar a través del cliente
            if (CatalogoClient.isCajaAdicionalActiva()) {
                // Remote path: the key, the has-codes flag and the code list are set on the
                // product first, so the client sends the finished object along with the session's
                // employee and caja ids.
                product.setClave(alias);
                product.setHasCodigo(!codes.isEmpty());
                product.setCodigos(codes);

                int empleadoId = Sesion.getEmpleadoId();
                int cajaId = Sesion.getCajaId();
                Producto remoto = ProductClient.INSTANCE.saveProduct(product, empleadoId, cajaId);
                if (remoto != null && remoto.getId() > 0) {
                    // A null result or a non-positive id leaves the locally edited product as it
                    // is.
                    product.copiarDe(remoto);
                }
            } else {
                // Guardar clave alterna si cambió
                if (!alias.equals(product.getClave())) {
                    product.guardarClave(alias);
                }

                // Guardar códigos
                ProductoCodigo pc = new ProductoCodigo();
                // The helper gets the product id before the bulk insert. An empty list inserts
                // nothing, and the has-codes flag is then stored as false.
                pc.insertField("id_producto", "" + product.getId());
                if (!codes.isEmpty()) {
                    pc.insertAll(codes);
                }
                product.guardarHasCodigo(!codes.isEmpty());
                product.setCodigos(codes);
            }
            // Both save paths end by handing the updated product to the cache.
            ProductCache.addAsync(product);

            // Set before the confirmation message and dispose, so isSaved is true once the modal
            // call returns.
            saved = true;
            AppUtils.showMessage("CÓDIGOS ACTUALIZADOS",
                    "Códigos y claves guardados correctamente",
                    4);
            dispose();

        } else if (e.getSource() == cancelButton) {
            dispose();
        }
    }

    public boolean isSaved() {
        return saved;
    }
}
