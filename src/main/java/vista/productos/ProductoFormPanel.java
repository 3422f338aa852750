/*
 * Form panel for a product's secondary details: minimum and maximum stock, weight, SAT key,
 * location, points, a Marca, a Classification and a free-text description. loadProducto fills the
 * fields from a Producto, the getters read them back, with the numeric getters returning 0 for an
 * empty field, and clearForm empties everything and resets both selectors. Six text fields form
 * one keyboard chain, minimum, maximum, weight, key, location, points: ENTER on a non-empty field
 * or the down arrow moves forward, the up arrow moves back. Focusing any of them selects its whole
 * text.
 */
package vista.productos;

import telrotia.DigitField;
import telrotia.GridPosition;
import telrotia.IconLabel;
import telrotia.NumericTextField;
import telrotia.ProductPanel;
import telrotia.ProductoSelectorPanel;
import telrotia.RestrictedTextField;
import telrotia.UpperCaseTextArea;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

import modelo.producto.Classification;
import modelo.producto.Marca;
import modelo.producto.Producto;

public final class ProductoFormPanel extends JPanel implements ActionListener, FocusListener {
    private IconLabel claveLabel;
    private IconLabel puntosLabel;
    private IconLabel pesoLabel;
    private IconLabel ubicacionLabel;
    private IconLabel minimoLabel;
    private IconLabel maximoLabel;
    private DigitField fieldClave;
    private NumericTextField fieldPuntos;
    private NumericTextField fieldPeso;
    private RestrictedTextField fieldUbicacion;
    private DigitField fieldMinimo;
    private DigitField fieldMaximo;
    private RestrictedTextField unusedField;
    private UpperCaseTextArea descripcion;
    private JTabbedPane tabs;
    private ProductPanel categoriaSelector;
    private ProductoSelectorPanel marcaSelector;
    private JPanel mainPanel;
    private JPanel stockPanel;

    public ProductoFormPanel() {
        super(new BorderLayout());
        // Captured by the anonymous key listeners below so they can reach this panel's fields.
        final ProductoFormPanel self = this;
        this.claveLabel = new IconLabel("CLAVE/SAT", "a/note_25x25.png");
        this.fieldClave = new DigitField(5, 10);
        this.puntosLabel = new IconLabel("PUNTOS", "a/points_25x25.png");
        this.fieldPuntos = new NumericTextField(4, "PUNTOS");
        this.puntosLabel.setLabelFor(this.fieldPuntos);
        api.AppUtils.setTooltip(
            this.fieldPuntos,
            "Puntos que otorga cada pieza. Cuántos puntos valen $1 se define en el monedero. 0 = este producto no da puntos."
        );
        api.AppUtils.setTooltip(
            this.puntosLabel,
            "Puntos que otorga cada pieza. Cuántos puntos valen $1 se define en el monedero. 0 = este producto no da puntos."
        );
        this.categoriaSelector = new ProductPanel();
        this.marcaSelector = new ProductoSelectorPanel(false);
        this.descripcion = new UpperCaseTextArea(2, 35, "CARACTERISTICAS ... ");
        this.pesoLabel = new IconLabel("PESO", "a/peso_25x25.png");
        this.fieldPeso = new NumericTextField(5, "");
        this.pesoLabel.setDisplayedMnemonic(KeyEvent.VK_I);
        this.pesoLabel.setLabelFor(this.fieldPeso);
        this.ubicacionLabel = new IconLabel("UBICACIÓN", "stock_25x25.png");
        this.fieldUbicacion = new RestrictedTextField("", 5, 10, "");
        this.ubicacionLabel.setDisplayedMnemonic(KeyEvent.VK_E);
        this.ubicacionLabel.setLabelFor(this.fieldUbicacion);
        this.stockPanel = new JPanel(new FlowLayout());
        this.minimoLabel = new IconLabel("MÍNIMO", "minimo_25x25.png");
        this.fieldMinimo = new DigitField(5, 5);
        this.minimoLabel.setDisplayedMnemonic(KeyEvent.VK_M);
        this.minimoLabel.setLabelFor(this.fieldMinimo);
        this.maximoLabel = new IconLabel("MÁXIMO", "maximo_25x25.png");
        this.fieldMaximo = new DigitField(5, 5);
        this.unusedField = new RestrictedTextField("", 13, 35, "");
        this.mainPanel = new JPanel(new GridBagLayout());
        this.tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);

        api.AppUtils.setTooltip(this.descripcion, "Ingrese la descripci\u00f3n del producto y presione la tecla ENTER");
        api.AppUtils.setTooltip(this.fieldPeso, "Ingrese el peso en kilogramos y presione la tecla ENTER");
        api.AppUtils.setTooltip(this.fieldMinimo, "Ingrese la cantidad m\u00ednima a tener en el inventario y presione la tecla ENTER");
        api.AppUtils.setTooltip(this.fieldMaximo, "Ingrese la cantidad m\u00e1xima a tener en el inventario y presione la tecla ENTER");
        // The stock row shows minimum, maximum and weight left to right, the same order the
        // keyboard chain starts with.
        stockPanel.add(this.minimoLabel);
        this.stockPanel.add(this.fieldMinimo);
        this.stockPanel.add(this.maximoLabel);
        this.stockPanel.add(this.fieldMaximo);
        this.stockPanel.add(this.pesoLabel);
        this.stockPanel.add(this.fieldPeso);
        this.mainPanel.add(this.stockPanel, new GridPosition(0, 0, 2, 1));
        // The second row holds key, location and points, which continue the keyboard chain after
        // weight.
        final JPanel firstRowPanel = new JPanel(new FlowLayout());
        firstRowPanel.add(this.claveLabel);
        firstRowPanel.add(this.fieldClave);
        firstRowPanel.add(this.ubicacionLabel);
        firstRowPanel.add(this.fieldUbicacion);
        firstRowPanel.add(this.puntosLabel);
        firstRowPanel.add(this.fieldPuntos);
        this.mainPanel.add(firstRowPanel, new GridPosition(0, 1, 2, 1));
        final JPanel categoryPanel = new JPanel(new FlowLayout());
        categoryPanel.add(this.categoriaSelector);
        categoryPanel.add(this.marcaSelector);
        this.mainPanel.add(categoryPanel, new GridPosition(1, 2));
        final JPanel descriptionPanel = new JPanel(new FlowLayout());
        // The description area sits in a scroll pane so text longer than its visible area can
        // still be reached.
        descriptionPanel.add(new JScrollPane(this.descripcion), new GridPosition(1, 3, 1, 2));
        this.mainPanel.add(descriptionPanel, new GridPosition(0, 4, 2, 1));
        // The grid panel takes the BorderLayout center, so it fills the whole form.
        this.add(this.mainPanel, "Center");
        // focusGained casts the event source to JTextComponent, so only text components may be
        // registered with this listener; the description area and the two selectors are not
        // registered.
        this.fieldMaximo.addFocusListener(this);
        this.fieldMinimo.addFocusListener(this);
        this.fieldClave.addFocusListener(this);
        this.fieldPeso.addFocusListener(this);
        this.fieldUbicacion.addFocusListener(this);
        this.fieldPuntos.addFocusListener(this);
        // ENTER and the down arrow move to the next field, the up arrow to the previous one
        this.fieldMinimo.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyTyped(final KeyEvent keyEvent) {
                // keyTyped delivers ENTER as '\n'; the empty check keeps focus on a blank field,
                // so a value must be typed before ENTER advances.
                if (keyEvent.getKeyChar() == '\n' && !self.fieldMinimo.getText().isEmpty()) {
                    self.fieldMaximo.requestFocus();
                }
            }

            @Override
            public final void keyPressed(final KeyEvent keyEvent) {
                // Arrow keys produce no keyTyped event, so they are handled in keyPressed; minimum
                // is the first field in the chain and reacts only to the down arrow.
                if (keyEvent.getKeyCode() == KeyEvent.VK_DOWN) {
                    self.fieldMaximo.requestFocus();
                }
            }
        });
        this.fieldMaximo.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyTyped(final KeyEvent keyEvent) {
                if (keyEvent.getKeyChar() == '\n' && !self.fieldMaximo.getText().isEmpty()) {
                    self.fieldPeso.requestFocus();
                }
            }

            @Override
            public final void keyPressed(final KeyEvent keyEvent) {
                if (keyEvent.getKeyCode() == KeyEvent.VK_UP) {
                    self.fieldMinimo.requestFocus();
                }
                if (keyEvent.getKeyCode() == KeyEvent.VK_DOWN) {
                    self.fieldPeso.requestFocus();
                }
            }
        });
        this.fieldPeso.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyTyped(final KeyEvent keyEvent) {
                // From weight the chain leaves the stock row and jumps to the key field on the
                // second row.
                if (keyEvent.getKeyChar() == '\n' && !self.fieldPeso.getText().isEmpty()) {
                    self.fieldClave.requestFocus();
                }
            }

            @Override
            public final void keyPressed(final KeyEvent keyEvent) {
                if (keyEvent.getKeyCode() == KeyEvent.VK_UP) {
                    self.fieldMaximo.requestFocus();
                }
                if (keyEvent.getKeyCode() == KeyEvent.VK_DOWN) {
                    self.fieldClave.requestFocus();
                }
            }
        });
        this.fieldClave.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyTyped(final KeyEvent keyEvent) {
                if (keyEvent.getKeyChar() == '\n' && !self.fieldClave.getText().isEmpty()) {
                    self.fieldUbicacion.requestFocus();
                }
            }

            @Override
            public final void keyPressed(final KeyEvent keyEvent) {
                if (keyEvent.getKeyCode() == KeyEvent.VK_UP) {
                    self.fieldPeso.requestFocus();
                }
                if (keyEvent.getKeyCode() == KeyEvent.VK_DOWN) {
                    self.fieldUbicacion.requestFocus();
                }
            }
        });
        this.fieldUbicacion.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyTyped(final KeyEvent keyEvent) {
                if (keyEvent.getKeyChar() == '\n' && !self.fieldUbicacion.getText().isEmpty()) {
                    self.fieldPuntos.requestFocus();
                }
            }

            @Override
            public final void keyPressed(final KeyEvent keyEvent) {
                if (keyEvent.getKeyCode() == KeyEvent.VK_UP) {
                    self.fieldClave.requestFocus();
                }
                if (keyEvent.getKeyCode() == KeyEvent.VK_DOWN) {
                    self.fieldPuntos.requestFocus();
                }
            }
        });
        // Points is the last field in the chain: it has no keyTyped handler, so ENTER and the down
        // arrow leave focus on it, while the up arrow goes back to location.
        this.fieldPuntos.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyPressed(final KeyEvent keyEvent) {
                if (keyEvent.getKeyCode() == KeyEvent.VK_UP) {
                    self.fieldUbicacion.requestFocus();
                }
            }
        });
    }

    /**
     * Only this getter trims before the empty test, so a maximum made only of spaces reads as 0;
     * the other numeric getters pass any non-empty text to AppUtils.parseFloat.
     */
    public final float getMaximo() {
        if (this.fieldMaximo.getText().trim().isEmpty()) {
            return 0.0f;
        }
        return api.AppUtils.parseFloat(this.fieldMaximo.getText());
    }

    /**
     * An empty field reads as 0, the same value clearForm leaves behind after it empties the
     * field.
     */
    public final float getMinimo() {
        if (this.fieldMinimo.getText().isEmpty()) {
            return 0.0f;
        }
        return api.AppUtils.parseFloat(this.fieldMinimo.getText());
    }

    public final float getPeso() {
        if (this.fieldPeso.getText().isEmpty()) {
            return 0.0f;
        }
        return api.AppUtils.parseFloat(this.fieldPeso.getText());
    }

    /**
     * An empty points field reads as 0, which the tooltip describes as a product that gives no
     * points.
     */
    public final float getPuntos() {
        if (this.fieldPuntos.getText().isEmpty()) {
            return 0.0f;
        }
        return api.AppUtils.parseFloat(this.fieldPuntos.getText());
    }

    /**
     * Returned exactly as typed, without trimming, and empty when nothing was entered.
     */
    public final String getClave() {
        return this.fieldClave.getText();
    }

    public final String getUbicacion() {
        return this.fieldUbicacion.getText();
    }

    public final String getDescripcion() {
        return this.descripcion.getText();
    }

    @Override
    public final void actionPerformed(final ActionEvent actionEvent) {
    }

    /**
     * Selecting the whole text on focus lets the first keystroke replace the old value, which
     * makes stepping through the chain with ENTER or the arrows quick.
     */
    @Override
    public final void focusGained(final FocusEvent focusEvent) {
        ((JTextComponent) focusEvent.getSource()).selectAll();
    }

    @Override
    public final void focusLost(final FocusEvent focusEvent) {
    }

    /**
     * producto must not be null, because its methods are called right away; numeric values become
     * text by concatenation with an empty string and are read back by the numeric getters.
     */
    final void loadProducto(final Producto producto) {
        producto.isServicio();
        this.fieldMinimo.setText(producto.getExistenciaMinima() + "");
        this.fieldMaximo.setText(producto.getExistenciaMaxima() + "");
        // The Marca goes to categoriaSelector and the Classification to marcaSelector, matching
        // what getSelectedMarca and getSelectedClassification read back.
        this.categoriaSelector.selectProduct(producto.getMarca());
        this.marcaSelector.setSelectedProducto(producto.getClasificacion());
        this.descripcion.setText(producto.getCaracteristicas());
        this.fieldPeso.setText(producto.getPeso() + "");
        this.fieldClave.setText(producto.getClaveSat());
        this.fieldPuntos.setText(producto.getPuntos() + "");
        this.fieldUbicacion.setText(producto.getUbicacion());
    }

    public final Marca getSelectedMarca() {
        return this.categoriaSelector.getSelectedProduct();
    }

    public final Classification getSelectedClassification() {
        return this.marcaSelector.getSelectedProducto();
    }

    // ---- Other names ProductFormPanel uses ----
    public final Marca getMarca() { return getSelectedMarca(); }
    public final Classification getClasificacion() { return getSelectedClassification(); }
    public final String getCaracteristicas() { return getDescripcion(); }

    /**
     * After clearing, the numeric getters return 0 and the text getters return empty strings; both
     * selectors are reset with selectFirstItem(0).
     */
    public final void clearForm() {
        this.fieldPeso.setText("");
        this.fieldPuntos.setText("");
        this.fieldUbicacion.setText("");
        this.fieldMaximo.setText("");
        this.fieldMinimo.setText("");
        this.fieldClave.setText("");
        this.descripcion.setText("");
        this.marcaSelector.selectFirstItem(0);
        this.categoriaSelector.selectFirstItem(0);
    }

    public final void refreshCategoriaSelector() {
        if (this.categoriaSelector != null) {
            this.categoriaSelector.refresh();
        }
    }

    public final void refreshMarcaSelector() {
        if (this.marcaSelector != null) {
            this.marcaSelector.refresh();
        }
    }
}
