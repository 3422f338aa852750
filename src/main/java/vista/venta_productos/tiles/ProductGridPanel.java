/*
 * Shows products marked for direct access as a grid of image tiles, with a search field above it.
 * rebuildGrid takes either every such product, sorted by stock and last sale, or those whose
 * description contains the search text, and builds one tile per product with its name and a
 * stock-coloured overlay. Typing, Enter and the refresh button all reach rebuildGrid through
 * refresh. Clicking a tile passes that product's barcode to each registered observer through
 * update(null, barCode). The product list is kept by reference and read again on each rebuild.
 */
package vista.venta_productos.tiles;

import api.AppStrings;
import api.AppUtils;

import telrotia.GenericComboBox;
import telrotia.ImageTextOverlay;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Observer;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;

import modelo.producto.Producto;

import vista.venta_productos.JPanelVentaProductos;

/**
 * Panel para mostrar productos de acceso directo en una rejilla de 4 columnas.
 */
public final class ProductGridPanel extends JPanel implements ActionListener, KeyListener {

    private IconLabel lblBusqueda;
    private RestrictedTextField buscador;
    private GenericComboBox comboFilterBy;
    private JPanel pnlTiles;
    private JPanel pnlBusqueda;
    /**
     * Shared with the caller; each rebuild reads its current contents.
     */
    private final ArrayList<Producto> products;
    private IconButton btnRefresh;
    /**
     * Receives the barcode of each clicked tile.
     */
    private List<Observer> listeners = new ArrayList<>();

    private final float gap = 4F;
    private final int tileSize = 112;

    /**
     * Crea el panel con la lista de productos proporcionada.
     *
     * @param products lista de productos.
     */
    public ProductGridPanel(final ArrayList<Producto> products) {
        super(new BorderLayout());
        this.products = products;

        // The 4 x 3 layout is temporary; rebuildGrid replaces it with one sized to the products
        // shown.
        pnlTiles = new JPanel(new GridLayout(4, 3));
        comboFilterBy = new GenericComboBox();
        comboFilterBy.addItem("DESCRIPCIÓN");
        comboFilterBy.addItem(AppStrings.BRAND_LABEL);
        comboFilterBy.addItem(AppStrings.CLASSIFICATION_LABEL);
        comboFilterBy.addItem("3");
        comboFilterBy.addItem("4");
        comboFilterBy.addItem("5");
        lblBusqueda = new IconLabel(AppStrings.SEARCH_LABEL + " : ");
        lblBusqueda.setDisplayedMnemonic(KeyEvent.VK_B);
        buscador = new RestrictedTextField("", 10, 10, 15);
        lblBusqueda.setLabelFor(buscador);
        buscador.setAllowedChars(new char[]{'#', ' '}, false);
        btnRefresh = new IconButton("", "/i/sync_20x20.png");
        pnlBusqueda = new JPanel(new FlowLayout());
        pnlBusqueda.add(lblBusqueda);
        pnlBusqueda.add(buscador);
        pnlBusqueda.add(btnRefresh);
        super.add(pnlBusqueda, BorderLayout.NORTH);

        // Called here so the grid is filled before the scroll pane wraps it.
        rebuildGrid();

        JScrollPane scroll = new JScrollPane(pnlTiles);
        // The unit increment is 15 pixels per wheel or arrow step; SIMPLE_SCROLL_MODE repaints the
        // whole viewport on each scroll instead of copying pixels.
        scroll.getVerticalScrollBar().setUnitIncrement(15); // mejora scroll
        scroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        super.add(scroll);

        // Acciones del toolbar del panel de búsqueda
        btnRefresh.addActionListener(this);
        buscador.addKeyListener(this);
        buscador.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // Selecting all on focus lets a new query replace the old one as soon as the user
                // types.
                buscador.selectAll();
            }

            @Override
            public void focusLost(FocusEvent e) {

            }

        });
    }

    private static String truncateName(String fullName) {
        // Names longer than 20 characters keep the first 20 and get "..." appended so they fit on
        // a tile.
        if (fullName.length() > 20) {
            fullName = fullName.substring(0, 20) + "...";
        }
        return fullName;
    }

    private ArrayList<Producto> getSortedProducts() {
        // Highest stock comes first, then the most recent sale date; null values go last for both
        // keys.
        return (ArrayList<Producto>) products.stream().filter(Producto::isAccesoDirecto).sorted(
                Comparator.comparing(Producto::getExistencia,
                        Comparator.nullsLast(Comparator.reverseOrder()))
                        .thenComparing(
                                Comparator.comparing(Producto::getFechaVenta,
                                        Comparator.nullsLast(Comparator.reverseOrder()))
                        )
        ).collect(Collectors.toList());
    }

    private ArrayList<Producto> filterByDescription(String descripcion) {
        ArrayList<Producto> filterList = new ArrayList<>();
        // The match is case-sensitive and keeps the list's own order, with no sorting.
        products.stream().filter(p -> p.isAccesoDirecto() && p.getDescripcion().contains(descripcion))
                .forEachOrdered(filterList::add);
        return filterList;
    }

    private void rebuildGrid() {
        pnlTiles.removeAll();

        ArrayList<Producto> filteredList;
        if (buscador.getText().isEmpty()) {
            filteredList = getSortedProducts();
        } else {
            filteredList = filterByDescription(buscador.getText()); // filterByDescription ya devuelve un ArrayList
        }

        // calcular número de filas en cuadrícula 4 col
        int columns = 4;
        float rows;
        // Rows are the product count divided by 4, rounded up: 10 products give 2.5, plus 1 is
        // 3.5, cast to 3 rows, while 8 give exactly 2. With no products the row count is 0, which
        // GridLayout accepts because the column count is nonzero.
        if (AppUtils.hasDecimals(rows = filteredList.size() / (float) columns)) {
            rows += 1;
        }
        pnlTiles.setLayout(new GridLayout((int) rows, columns));

        // Construir botones para cada producto filtrado
        for (Producto p : filteredList) {
            // Botón redondeado con la imagen del producto
            RoundedIconButton btn = new RoundedIconButton();
            btn.setPreferredSize(new Dimension(tileSize, tileSize));
            btn.setToolTipText("EXISTENCIA : " + p.getExistencia());
            btn.addActionListener(ev -> {
                // Notifica el código de barras a los observadores
                String barCode = p.getCodigoBarras();
                // Each observer gets a null observable and the barcode read from this tile's
                // product at click time.
                listeners.forEach(obs -> obs.update(null, barCode));
            });
            loadTileImage(p, btn);
            btn.setVerticalTextPosition(SwingConstants.BOTTOM);
            btn.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 10));
            btn.setVerticalAlignment(SwingConstants.BOTTOM);
            btn.setHorizontalTextPosition(SwingConstants.CENTER);
            pnlTiles.add(btn);
        }

        // revalidate lays out the new tiles; refresh also repaints the whole panel.
        pnlTiles.revalidate();
    }

    /**
     * Recarga la cuadrícula desde la lista de productos.
     */
    private void refresh() {
        rebuildGrid();
        super.revalidate();
        super.repaint();
    }

    @Override
    public final void keyTyped(KeyEvent e) {
        // Enter always rebuilds, even for a one-character query that keyReleased ignores.
        if (e.getKeyChar() == '\n') {
            // enter pressed
            this.refresh();
        }
    }

    @Override
    public final void keyPressed(KeyEvent e) {

    }

    @Override
    public final void keyReleased(KeyEvent e) {
        // A single character does not trigger a rebuild; two or more characters, or an empty
        // field, do, so clearing the field restores the full sorted list.
        if (buscador.getText().length() > 1 || buscador.getText().isEmpty()) {
            this.refresh();
        }
    }

    private void loadTileImage(Producto prod, RoundedIconButton btnTile) {
        Color color = Color.green;
        // Red marks products with zero or negative stock; anything above zero stays green.
        if (prod.getExistencia() <= 0F) {
            color = Color.RED;
        }
        // The overlay is 112 by 112, the same as the tile size.
        ImageTextOverlay overlay = new ImageTextOverlay(112, 112);
        try {
            ImageIcon icon = AppUtils.loadProductImage(prod, tileSize);
            btnTile.setIcon(new ImageIcon(overlay.overlayTextColored(icon.getImage(),
                    ProductGridPanel.truncateName(prod.getDescripcion()), color)));
        } catch (NullPointerException ex) {
            ImageIcon icon = AppUtils.loadImageIcon("unknow_112x112.png");
            btnTile.setIcon(new ImageIcon(overlay.overlayTextColored(icon.getImage(),
                    ProductGridPanel.truncateName(prod.getDescripcion()), color)));
        }
    }

    @Override
    public final void actionPerformed(ActionEvent ae) {
        // Only the refresh button is handled; events from any other source are ignored.
        if (ae.getSource() == this.btnRefresh) {
            this.refresh();
            AppUtils.pressKey(KeyEvent.VK_C);
        }
    }

    /**
     * Registra un observador para notificaciones de acción del usuario.
     *
     * @param observer observador.
     */
    public final void addObserver(JPanelVentaProductos observer) {
        // The observer is stored as an Observer, so the passed panel must implement that
        // interface.
        this.listeners.add(observer);
    }
}
