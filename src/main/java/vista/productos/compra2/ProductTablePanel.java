/*
 * Wraps a single-selection JTable over a CompraTableModel of PrecioCompra entries.
 * ProductFormPanel uses it to add, replace and remove entries, either by the selected row or by
 * looking up a row through its tipo text with indexOfCodigo. getItems exposes the model's own
 * list, so size checks and lookups see the current rows.
 */
package vista.productos.compra2;

import api.AppFonts;

import telrotia.FormattedNumberField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import modelo.producto.PrecioCompra;

public final class ProductTablePanel extends JPanel {

    /**
     * Package-visible so ProductFormPanel can attach its selection listener, mouse listener and
     * Delete key binding directly.
     */
    protected JTable table;
    private CompraTableModel tableModel;

    public ProductTablePanel() {
        super(new BorderLayout());
        ArrayList<PrecioCompra> items = new ArrayList<>();
        tableModel = new CompraTableModel(items);

        // The table's model wraps the same items list created just above.
        tableModel = new CompraTableModel(tableModel.items);
        table = new JTable(tableModel) {

            // widens each column to fit its widest rendered cell
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                try {
                    int rendererWidth = c.getPreferredSize().width;
                    TableColumn tableColumn = getColumnModel().getColumn(column);
                    // Math.max keeps the earlier width, so columns only grow and never shrink when
                    // content gets shorter.
                    tableColumn.setPreferredWidth(Math.max(rendererWidth + getIntercellSpacing().width,
                            tableColumn.getPreferredWidth()));
                } catch (ArrayIndexOutOfBoundsException ignored) {
                }
                return c;
            }
        };

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        // With no sorter, view row indexes equal model indexes, which the selected-row methods
        // below pass straight to the model.
        table.setAutoCreateRowSorter(false);
        table.setFont(AppFonts.getFont());
        table.setRowHeight(20);
        super.add(new JScrollPane(table));

        // Renderers are chosen by the model's column code, not by position: code 2 gets a number
        // field, 3 a currency field, 4 to 6 a percent field, and other codes keep the default
        // renderer.
        for (int i = 0; i < table.getColumnCount(); i++) {
            int columnaID = tableModel.codeOfColumn(i);
            if (columnaID == 2) {
                table.getColumnModel().getColumn(i).setCellRenderer(FormattedNumberField.newNumberField());

            } else if (columnaID == 3) {
                table.getColumnModel().getColumn(i).setCellRenderer(FormattedNumberField.newCurrencyField());

            } else if (columnaID == 6
                    || columnaID == 4
                    || columnaID == 5) {
                table.getColumnModel().getColumn(i).setCellRenderer(FormattedNumberField.newPercentField());
            }
        }
    }

    /**
     * Does nothing when no row has that code.
     */
    public final void replaceProduct(final PrecioCompra nuevoProducto, final String codigo) {
        int fila = tableModel.indexOfCodigo(codigo);
        if (fila >= 0) {
            tableModel.replaceProducto(fila, nuevoProducto);
        }
    }

    public final void replaceSelected(final PrecioCompra nuevoProducto) {
        tableModel.replaceProducto(table.getSelectedRow(), nuevoProducto);
    }

    public final void addItem(final PrecioCompra producto) {
        tableModel.addProducto(producto);
    }

    public final void clearItems() {
        tableModel.clearProductos();
    }

    public final void setItems(final ArrayList<PrecioCompra> elementos) {
        tableModel.setProductos(elementos);
    }

    public final boolean containsCode(final String codigo) {
        int fila = tableModel.indexOfCodigo(codigo);
        if (fila >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Acts only when rows exist and nothing is selected; it then focuses the table and selects the
     * first row.
     */
    public final void selectRow(final int fila) {
        if (table.getRowCount() > 0) {
            if (table.getSelectedRow() < 0) {
                table.requestFocus();
                table.setRowSelectionInterval(0, 0);
            }
        }
    }

    public final PrecioCompra getSelectedProduct() {
        return tableModel.getProducto(table.getSelectedRow());
    }

    public final int getSelectedRow() {
        return table.getSelectedRow();
    }

    public final void removeSelected() {
        if (table.getSelectedRow() >= 0) {
            tableModel.removeProducto(table.getSelectedRow());
        }
    }

    public final boolean hasSelection() {
        if (!table.getSelectionModel().isSelectionEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the model's list itself, not a copy, so ProductFormPanel sees rows as they change.
     */
    public final ArrayList<PrecioCompra> getItems() {
        return tableModel.items;
    }

}
