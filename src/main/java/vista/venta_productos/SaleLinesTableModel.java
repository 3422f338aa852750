/*
 * Holds the lines of a sale in a Swing table, reading and writing each cell through the
 * DetalleVenta at that row and its Producto. The list passed to the constructor is used directly,
 * so it is shared with whoever else holds it. Two discount columns are appended by updateColumns
 * only while some line has a discount, which is why getValueAt and getColumnClass already handle
 * indexes 7 and 8. The totals and the profit helper read the same lines, and addQuantity
 * recalculates a line before refreshing the columns.
 */
package vista.venta_productos;

import api.AppStrings;
import api.AppUtils;

import modelo.ventas.DetalleVenta;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 *
 * Administra las lineas agregadas a la venta.
 */
public final class SaleLinesTableModel extends AbstractTableModel {
    /**
     * Starts with seven headers; updateColumns grows it to nine while a discount exists, and
     * getColumnCount follows its size.
     */
    private final List<String> columnNames = new ArrayList<>(7);
    public ArrayList<DetalleVenta> items;

    public SaleLinesTableModel(ArrayList<DetalleVenta> items) {
        super();
        columnNames.add("#");
        columnNames.add(AppStrings.BARCODE_LABEL);
        columnNames.add("DESCRIPCIÓN");
        columnNames.add("PRECIO");
        columnNames.add(AppStrings.QUANTITY_LABEL);
        columnNames.add("IMPORTE");
        columnNames.add(AppStrings.PRESENTATION_LABEL);
        this.items = items;
    }

    @Override
    public final int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public final int getRowCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public final Object getValueAt(int row, int col) {
        // The row number is returned before the empty check, so column 0 shows row + 1 without
        // touching the list.
        if (col == 0) {
            return row + 1;
        }
        if (getRowCount() == 0) {
            return null;
        }
        var venta = items.get(row);
        switch (col) {
            case 1: return venta.getProducto().getCodigoBarras();
            case 2: return venta.getProducto().getDescripcion();
            case 3: return venta.getPrecioVenta();
            case 4: return venta.getCantidad();
            case 5: return venta.getImporte();
            case 6: return venta.getPresentacion();
            case 7: return venta.getDescuento();
            // Discount amount is the list price for the line's presentation minus the price
            // actually charged, times quantity; e.g. list 50, charged 45, quantity 2 gives 10. It
            // returns 0 when there is no discount or the presentation has no price.
            case 8:
                if (venta.getDescuento() <= 0) {
                    return 0f;
                }
                var presentacion = venta.getProducto().buscarPrecioVenta(venta.getPresentacion());
                if (presentacion == null) {
                    return 0f;
                }
                return AppUtils.roundAmount(
                        (presentacion.getPrecioVenta() - venta.getPrecioVenta()) * venta.getCantidad());
            default:
                break;
        }
        return "";
    }

    @Override
    public final void setValueAt(Object value, int row, int col) {
        var venta = items.get(row);
        switch (col) {
            case 1:
                venta.getProducto().setCodigoBarras((String) value);
                break;
            case 2:
                venta.getProducto().setDescripcion((String) value);
                break;
            case 3:
                venta.setPrecioVenta((float) value);
                break;
            case 4:
                venta.setCantidad((float) value);
                break;
            case 5:
                venta.getImporte();
                break;
            case 6:
                venta.setPresentacion((String) value);
                break;
            case 7:
                // Accepts either a Number or text, so a String such as "10" from an editor is
                // parsed to 10.0.
                venta.setDescuento(value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString()));
                break;
            default:
                break;
        }
        // Only this cell is notified; cells that depend on it, such as the amount, are not
        // refreshed here.
        fireTableCellUpdated(row, col);
    }

    @Override
    public final String getColumnName(int col) {
        return columnNames.get(col);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final Class getColumnClass(int col) {
        // Price, quantity, amount and both discount columns are typed as Float so the table can
        // use numeric renderers; every other column is String.
        return col == 3 || col == 5 || col == 4 || col == 7 || col == 8 ? Float.class : String.class;
    }

    public final DetalleVenta getLine(int fila) {
        return items.get(fila);
    }

    public final void clearLines() {
        // Nothing is fired when the list is already empty; otherwise updateColumns drops the
        // discount columns, since no line with a discount is left.
        if (getRowCount() > 0) {
            items.clear();
            updateColumns();
        }
    }

    /**
     * Lines of bulk or per-metre products add 1 each whatever their measured amount; other lines
     * add their quantity, and the compound assignment narrows the running total to int at each
     * step.
     */
    public final int getTotalQuantity() {
        var qty = 0;
        var rows = getRowCount();
        for (int i = 0; i < rows; i++) {
            var venta = getLine(i);
            if (venta.getProducto().isGranel() || venta.getProducto().isMetro()) {
                qty++;
            } else {
                qty += venta.getCantidad();
            }
        }
        return qty;
    }

    public final float getTotalPrice() {
        var precio = 0f;
        var rows = getRowCount();
        for (int i = 0; i < rows; i++) {
            var venta = getLine(i);
            // Sums each product's points multiplied by the line quantity.
            precio += (venta.getProducto().getPuntos() * venta.getCantidad());
        }
        return precio;
    }

    public final float getTotalTax() {
        var tax = 0f;
        var rows = getRowCount();
        for (int i = 0; i < rows; i++) {
            var venta = getLine(i);
            // Multiplies the product weight by the line quantity and by the units per
            // presentation, summed over all lines.
            tax += (venta.getProducto().getPeso() * venta.getCantidad() * venta.getCantidadPresentacion());
        }
        return tax;
    }

    public final void addQuantity(DetalleVenta vp, float quantity) {
        // Quantity is updated first because both the amount and the profit below are computed from
        // the new quantity.
        vp.setCantidad(vp.getCantidad() + quantity);
        vp.setImporte(AppUtils.roundAmount(vp.getPrecioVenta() * vp.getCantidad()));
        vp.setGanancia(computeAmount(vp.getProducto().getPrecioCompra(), vp.getPrecioVenta(),
                vp.getCantidadPresentacion(), vp.getCantidad()));
        fireTableDataChanged();
        updateColumns();
    }

    /**
     * Profit for a line is the sale price minus the purchase cost of one presentation (purchase
     * price times units in it), times quantity, rounded to two decimals; e.g. purchase 10, 3
     * units, sale 40, quantity 2 gives (40 - 30) * 2 = 20.
     */
    public static float computeAmount(float purchasePrice, float salePrice, float presentationQty, float quantity) {
        var total = (salePrice - (purchasePrice * presentationQty)) * quantity;
        return (float) (Math.round(total * 100D) / 100D);
    }

    /**
     * Returns the first line whose barcode and presentation both match exactly, case included, or
     * -1 when none does.
     */
    public final int indexOf(String barCode, String presentation) {
        var rows = getRowCount();
        for (int i = 0; i < rows; i++) {
            var venta = getLine(i);
            if (venta.getProducto().getCodigoBarras().equals(barCode) && venta.getPresentacion().equals(presentation)) {
                return i;
            }
        }
        return -1;
    }

    public final void updateColumns() {
        // Only "% DESC" is checked because the two discount headers are always added and removed
        // together.
        boolean hasDesc = hasDiscount(), hasTwoDesc = columnNames.contains("% DESC");
        if (hasDesc && !hasTwoDesc) {
            columnNames.add("% DESC");
            columnNames.add("$ DESC");
            // A structure change is fired when the column count changes; when it stays the same,
            // only the data is refreshed.
            fireTableStructureChanged();
        } else if (!hasDesc && hasTwoDesc) {
            columnNames.remove("$ DESC");
            columnNames.remove("% DESC");
            fireTableStructureChanged();
        } else {
            fireTableDataChanged();
        }
    }

    private boolean hasDiscount() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getDescuento() > 0f) {
                return true;
            }
        }
        return false;
    }
}
