/*
 * Shows product presentations in a single-selection table backed by ProductTableModel. Columns get
 * per-column number renderers and widths that grow to fit their cells. A popup menu's up and down
 * items swap a row's contents with its neighbour by orden. Public methods delegate to the model,
 * which shares its product list with callers through getProducts. Rows map to products through the
 * type text in column 1, so a duplicated type resolves to its first row. Column 4 and the SAT unit
 * menu item exist only when basic mode is off.
 */
package vista.productos.grid;

import api.AppFonts;
import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import modelo.producto.ProductoPresentacion;

public final class ProductTablePanel extends JPanel {

    private ProductTableModel model;
    protected JTable table;

    public ProductTablePanel() {
        super(new BorderLayout());

        // The second model takes over the empty list created for the first, leaving the panel with
        // one model over a fresh list that getProducts returns.
        model = new ProductTableModel(new ArrayList<>());
        model = new ProductTableModel(model.getProducts());

        table = new JTable(model) {
            @Override
            public final Component prepareRenderer(TableCellRenderer renderer, int row, int columnIndex) {
                Component component;
                component = super.prepareRenderer(renderer, row, columnIndex);
                try {
                    if (columnIndex == 0) {
                        TableColumn column;
                        column = getColumnModel().getColumn(columnIndex);
                        column.setPreferredWidth(0);
                    } else {
                        int width;
                        width = component.getPreferredSize().width;
                        TableColumn column;
                        column = getColumnModel().getColumn(columnIndex);
                        column.setPreferredWidth(Math.max(width + getIntercellSpacing().width,
                            column.getPreferredWidth()));
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                }
                return component;
            }
        };

        // Fixed column positions matter, because renderers below are set by index and
        // ProductCellRenderer reads view column 4.
        table.getTableHeader().setReorderingAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoCreateRowSorter(false);
        table.setFont(AppFonts.getFont());
        table.setRowHeight(20);
        add(new JScrollPane(table));

        FormattedNumberField integerField;
        integerField = FormattedNumberField.newIntegerField();
        integerField.setBackground(new Color(200, 221, 242));
        table.getColumnModel().getColumn(0).setCellRenderer(integerField);
        table.getColumnModel().getColumn(2).setCellRenderer(FormattedNumberField.newNumberField());
        table.getColumnModel().getColumn(3).setCellRenderer(FormattedNumberField.newCurrencyField());

        ProductCellRenderer productCellRenderer;
        productCellRenderer = new ProductCellRenderer();
        // Column 4 exists only outside basic mode; asking the column model for it otherwise would
        // throw.
        if (!AppUtils.basicMode) {
            table.getColumnModel().getColumn(4).setCellRenderer(productCellRenderer);
        }

        JPopupMenu menu;
        menu = new JPopupMenu();
        Font font;
        font = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
        JMenuItem up;
        up = new JMenuItem("SUBIR", AppUtils.loadIcon("up_25x25.png"));
        // Moves the selected row's contents up one place; nothing happens without a selection, on
        // the product with orden 1, or with fewer than two products.
        up.addActionListener(event ->
        {
            if (!hasSelection()) {
                return;
            }
            ProductoPresentacion productoA;
            productoA = getSelectedProduct();
            if (productoA == null) {
                return;
            }
            int selectedRow;
            selectedRow = getSelectedRow();
            if (productoA.getOrden() == 1) {
                return;
            }
            if (model.getProducts().size() <= 1) {
                return;
            }
            int orden;
            orden = productoA.getOrden();
            ProductoPresentacion productoB;
            // productoB comes from the same lookup as productoA, so both refer to the selected
            // product.
            productoB = getSelectedProduct();
            if (productoB == null) {
                return;
            }
            // Swap the row contents with the product one position above
            for (int i = 0; i < model.getProducts().size(); i++) {
                if (model.getProducts().get(i).getOrden() == orden - 1) {
                    ProductoPresentacion productoC;
                    productoC = model.getProducts().get(i);
                    String tipo;
                    tipo = productoC.getTipo();
                    productoC.setTipo(productoB.getTipo());
                    productoB.setTipo(tipo);
                    float cantidad;
                    cantidad = productoC.getCantidad();
                    productoC.setCantidad(productoB.getCantidad());
                    productoB.setCantidad(cantidad);
                    float precioVenta;
                    precioVenta = productoC.getPrecioVenta();
                    productoC.setPrecioVenta(productoB.getPrecioVenta());
                    productoB.setPrecioVenta(precioVenta);
                    float utilidad;
                    utilidad = productoC.getUtilidad();
                    productoC.setUtilidad(productoB.getUtilidad());
                    productoB.setUtilidad(utilidad);
                    // Each lookup finds the product's own row by its new type and puts the same
                    // object back, so the effect is a fireTableDataChanged, which also clears the
                    // table's selection; that is why the row is selected again next.
                    updateProduct(productoA);
                    updateProduct(productoB);
                    table.requestFocus();
                    // In single-selection mode only the second index is kept, so this selects
                    // selectedRow - 1; for example, moving row 3 up leaves row 2 selected, which
                    // is where the contents landed if rows are listed in orden order.
                    table.setRowSelectionInterval(0, selectedRow - 1);
                    Rectangle cellRect;
                    // Scrolls to the original row, which sits next to the new selection.
                    cellRect = table.getCellRect(selectedRow, 0, true);
                    table.scrollRectToVisible(cellRect);
                }
            }
        });
        JMenuItem down;
        down = new JMenuItem("BAJAR", AppUtils.loadIcon("down_25x25.png"));
        down.addActionListener(event ->
        {
            if (!hasSelection()) {
                return;
            }
            ProductoPresentacion product;
            product = getSelectedProduct();
            if (product == null) {
                return;
            }
            int selectedRow;
            selectedRow = getSelectedRow();
            int orden;
            orden = product.getOrden();
            if (orden == model.getProducts().size()) {
                return;
            }
            if (model.getProducts().size() <= 1) {
                return;
            }
            ProductoPresentacion selected;
            selected = getSelectedProduct();
            if (selected == null) {
                return;
            }
            // Swap the row contents with the product one position below
            for (int i = 0; i < model.getProducts().size(); i++) {
                // Trades contents with the product whose orden is one higher, leaving both orden
                // values in place.
                if (model.getProducts().get(i).getOrden() == orden + 1) {
                    ProductoPresentacion next;
                    next = model.getProducts().get(i);
                    String tipo;
                    tipo = next.getTipo();
                    next.setTipo(selected.getTipo());
                    selected.setTipo(tipo);
                    float cantidad;
                    cantidad = next.getCantidad();
                    next.setCantidad(selected.getCantidad());
                    selected.setCantidad(cantidad);
                    float precioVenta;
                    precioVenta = next.getPrecioVenta();
                    next.setPrecioVenta(selected.getPrecioVenta());
                    selected.setPrecioVenta(precioVenta);
                    float utilidad;
                    utilidad = next.getUtilidad();
                    next.setUtilidad(selected.getUtilidad());
                    selected.setUtilidad(utilidad);
                    updateProduct(product);
                    updateProduct(selected);
                    table.requestFocus();
                    // Only the second index counts in single-selection mode, so the selection
                    // moves to selectedRow + 1.
                    table.setRowSelectionInterval(0, selectedRow + 1);
                    Rectangle cellRect;
                    cellRect = table.getCellRect(selectedRow, 0, true);
                    table.scrollRectToVisible(cellRect);
                }
            }
        });
        JMenuItem unit;
        unit = new JMenuItem("CLAVE UNIDAD (SAT)", AppUtils.loadIcon("key_25x25.png"));
        unit.addActionListener(event ->
        {
            if (!hasSelection()) {
                return;
            }
        });
        up.setFont(font);
        down.setFont(font);
        unit.setFont(font);
        menu.add(up);
        menu.add(down);
        menu.addSeparator();
        // The SAT unit item is offered only outside basic mode, below the separator.
        if (!AppUtils.basicMode) {
            menu.add(unit);
        }
        table.setComponentPopupMenu(menu);
    }

    public final void updateProduct(ProductoPresentacion producto) {
        model.updateProduct(producto);
    }

    public final void addProduct(ProductoPresentacion item) {
        model.addProduct(item);
    }

    public final void clear() {
        model.clear();
    }

    public final void setProducts(ArrayList<ProductoPresentacion> products) {
        model.setProducts(products);
    }

    /**
     * Resolves the selected row through the type text in its column 1 and a name lookup. It
     * returns null when nothing is selected, the row is out of range, the cell is not a String, or
     * the lookup throws.
     */
    public final ProductoPresentacion getSelectedProduct() {
        int row;
        row = getSelectedRow();
        if (row < 0 || row >= table.getRowCount()) {
            return null;
        }
        String tipoProducto;
        try {
            tipoProducto = (String) table.getValueAt(row, 1);
            return model.getProductByName(tipoProducto);
        } catch (Exception e) {
            return null;
        }
    }

    public final int getSelectedRow() {
        return table.getSelectedRow();
    }

    public final boolean containsName(String name) {
        if (model.indexOfName(name) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the model's live list; editing it directly needs refresh to repaint.
     */
    public final ArrayList<ProductoPresentacion> getProducts() {
        return model.getProducts();
    }

    /**
     * The name must be present, because indexOfName gives -1 otherwise and ArrayList.remove(-1)
     * throws IndexOutOfBoundsException.
     */
    public final void removeProduct(String name) {
        model.removeRow(model.indexOfName(name));
    }

    public final boolean hasSelection() {
        if (table.getSelectedRow() < 0 || table.getSelectionModel().isSelectionEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Sends a full data-changed event, for use after products were edited in place through
     * getProducts or getProductByName.
     */
    public final void refresh() {
        model.fireTableDataChanged();
    }

    public final ProductoPresentacion getProductByName(String name) {
        return model.getProductByName(name);
    }
}
