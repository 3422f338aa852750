/*
 * Holds the purchase-order lines (DetalleCompra) shown in the supplier-purchase table, mapping
 * each line to 13 columns: product code and description, price, quantity, subtotal, discount, two
 * region-named taxes, total and presentation. A row is identified by product barcode plus
 * presentation, and most lookups scan the list linearly and return the first match. setCantidad
 * recomputes a row's amounts in a fixed chain: subtotal, discount, first tax, second tax, total.
 * The getTotal* methods sum those stored amounts. Each method that changes the list or its rows
 * fires a table event so attached views repaint.
 */
package vista.compras_proveedor;

import api.AppStrings;
import api.RegionSettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.compra.DetalleCompra;
import modelo.producto.Producto;

public final class CompraTableModel extends AbstractTableModel {

    /**
     * This is the list passed to the constructor, not a copy, so adding, replacing or removing
     * rows here changes the caller's list too.
     */
    public final ArrayList<DetalleCompra> rows;
    /**
     * The names are built once in the constructor, and their order must match the case numbers in
     * getValueAt and setValueAt.
     */
    private final List<String> columnNames = new ArrayList<>(14);

    public CompraTableModel(ArrayList<DetalleCompra> rows) {
        this.rows = rows;
        columnNames.clear();
        columnNames.add(AppStrings.BARCODE_LABEL);
        columnNames.add("DESCRIPCION");
        columnNames.add(AppStrings.PURCHASE_PRICE_LABEL);
        columnNames.add(AppStrings.QUANTITY_LABEL);
        columnNames.add("SUBTOTAL");
        columnNames.add("% DESC");
        columnNames.add("$ DESC");
        // The two tax column headers take their names from the active region, so the same columns
        // get different labels per region.
        String iepsName = RegionSettings.getInstance().getRegion().getNombreIeps();
        String ivaName = RegionSettings.getInstance().getRegion().getNombreIva();
        columnNames.add("% " + iepsName);
        columnNames.add("$ " + iepsName);
        columnNames.add("% " + ivaName);
        columnNames.add("$ " + ivaName);
        columnNames.add("IMPORTE");
        columnNames.add(AppStrings.PRESENTATION_LABEL);
    }

    @Override
    public final int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public final int getRowCount() {
        if (rows == null) {
            return 0;
        } else {
            return rows.size();
        }
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // An empty model answers null for any cell rather than indexing into the list.
        if (getRowCount() == 0) {
            return null;
        }
        DetalleCompra row = getRow(rowIndex);
        // Percent columns (5, 7, 9) return the stored rate, while the "$" columns (6, 8, 10)
        // return the stored amount; nothing is recomputed here.
        switch (columnIndex) {
            case 0:
                return row.getProducto().getCodigoBarras();
            case 1:
                return row.getProducto().getDescripcion();
            case 2:
                return row.getPrecioCompra();
            case 3:
                return row.getCantidad();
            case 4:
                return row.getSubImporte();
            case 5:
                return row.getDescuento();
            case 6:
                return row.getDescuentoPesos();
            case 7:
                return row.getIeps();
            case 8:
                row.getIepsPesos();
                return row.getIepsPesos();
            case 9:
                return row.getIva();
            case 10:
                row.getIvaPesos();
                return row.getIvaPesos();
            case 11:
                return row.getImporte();
            case 12:
                return row.getPresentacion();
            // Any column past 12 shows as an empty string.
            default:
                return "";
        }
    }

    @Override
    public final void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        DetalleCompra row = getRow(rowIndex);
        switch (columnIndex) {
            case 0:
                row.getProducto().setCodigoBarras((String) aValue);
                break;
            case 1:
                row.getProducto().setDescripcion((String) aValue);
                break;
            case 2:
                row.setPrecioCompra((Float) aValue);
                break;
            case 3:
                row.setCantidad((Float) aValue);
                break;
            case 4:
                row.setSubImporte((Float) aValue);
                break;
            case 5:
                row.setDescuento((Float) aValue);
                break;
            case 6:
                row.setDescuentoPesos((Float) aValue);
                break;
            case 7:
                row.setIeps((Float) aValue);
                break;
            case 8:
                row.setIepsPesos((Float) aValue);
                break;
            case 9:
                row.setIva((Float) aValue);
                break;
            case 10:
                row.setIvaPesos((Float) aValue);
                break;
            case 11:
                row.setImporte((Float) aValue);
                break;
            case 12:
                row.setPresentacion((String) aValue);
                break;
            default:
                break;
        }
        // Only the edited cell is announced, so derived amounts changed elsewhere are not
        // repainted by this call.
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    @Override
    public final String getColumnName(int columnIndex) {
        return columnNames.get(columnIndex);
    }

    @Override
    public final Class getColumnClass(int columnIndex) {
        // Columns 2 through 8 report Float so the table picks numeric rendering for them; every
        // other column reports String.
        if (columnIndex > 1 && columnIndex < 9) {
            return Float.class;
        } else {
            return String.class;
        }
    }

    /**
     * The new details are appended after the existing rows and keep their order.
     */
    public final void addRows(ArrayList<DetalleCompra> details) {
        rows.addAll(details);
        fireTableDataChanged();
    }

    /**
     *
     *
     * @param newDetail New details
     * @param oldDetail Old details
     */
    public final void replaceRow(DetalleCompra newDetail, DetalleCompra oldDetail) {
        // oldDetail must still be in the table under its barcode and presentation; the new detail
        // takes over that same position.
        int rowIndex = indexOfRow(oldDetail.getProducto().getCodigoBarras(), oldDetail.getPresentacion());
        rows.set(rowIndex, newDetail);
        fireTableDataChanged();
    }

    /**
     * Out-of-range indexes give null instead of throwing, so callers that dereference the result
     * must pass a valid index.
     */
    public final DetalleCompra getRow(int rowIndex) {
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return null;
        }
        return rows.get(rowIndex);
    }

    /**
     * Nothing is fired when the table is already empty.
     */
    public final void clearRows() {
        if (getRowCount() > 0) {
            rows.clear();
            fireTableDataChanged();
        }
    }

    /**
     * Returns the first row whose barcode and presentation both match, or null when there is none.
     */
    public final DetalleCompra findRow(String codigoBarras, String presentacion) {
        int rowIndex;
        if ((rowIndex = indexOfRow(codigoBarras, presentacion)) == -1) {
            return null;
        }
        return getRow(rowIndex);
    }

    /**
     * Uses equals on both keys, so the match is case-sensitive and the row's barcode and
     * presentation must not be null.
     */
    private int indexOfRow(String codigoBarras, String presentacion) {
        for (int i = 0, rowCount = getRowCount(); i < rowCount; i++) {
            DetalleCompra row;
            if ((row = getRow(i)).getProducto().getCodigoBarras().equals(codigoBarras)
                    && row.getPresentacion().equals(presentacion)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds up each row's stored importe; rows are not recomputed first.
     */
    public final float getTotal() {
        float total = 0;
        for (int i = 0; i < getRowCount(); i++) {
            total += getRow(i).getImporte();
        }
        return total;
    }

    /**
     * The index goes straight to ArrayList.remove, so an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    final void removeRow(int rowIndex) {
        rows.remove(rowIndex);
        fireTableDataChanged();
    }

    /**
     * Suma la cantidad dada al detalle de la fila indicada y recalcula sus
     * importes
     *
     * @param rowIndex
     * @param cantidad
     *
     */
    final void setCantidad(int rowIndex, float cantidad) {
        DetalleCompra row = getRow(rowIndex);
        // The argument is added to the current quantity, not stored in its place; passing -1
        // lowers the quantity by one.
        row.setCantidad(row.getCantidad() + cantidad);
        {
            // Rates are applied as fractions. With price 10, quantity 3, discount 0.1, first tax
            // 0.08 and second tax 0.16, the subtotal is 30 and the discount 3. The first tax is 27
            // × 0.08 = 2.16, the second tax is 29.16 × 0.16 = 4.6656, and the total is 33.8256.
            float subImporte = row.getPrecioCompra() * row.getCantidad();
            row.setSubImporte(subImporte);
            float descuentoPesos = subImporte * row.getDescuento();
            row.setDescuentoPesos(descuentoPesos);
            float iepsPesos = (subImporte - descuentoPesos) * row.getIeps();
            row.setIepsPesos(iepsPesos);
            float ivaPesos = (subImporte - descuentoPesos + iepsPesos) * row.getIva();
            row.setIvaPesos(ivaPesos);
            row.setImporte(subImporte - descuentoPesos
                    + iepsPesos + ivaPesos);
        }
        fireTableDataChanged();
    }

    /**
     * Looks at the barcode only, so any presentation of that product counts.
     */
    public final boolean containsCodigo(String barcode) {
        return (indexOfCodigo(barcode) >= 0);
    }

    final boolean containsRow(String codigo, String desc) {
        return (indexOfCodigoAndDescripcion(codigo, desc) >= 0);
    }

    /**
     * Returns the first row with this barcode, whatever its presentation.
     */
    final int indexOfCodigo(String codigoBarras) {
        DetalleCompra row;
        int rowCount = getRowCount();
        Producto p;
        for (int i = 0; i < rowCount; i++) {
            if ((p = (row = getRow(i)).getProducto()).getCodigoBarras().equals(codigoBarras)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Obtiene el indice de la fila dada por su codigo de barras y su
     * presentación, o -1 si no existe
     *
     * @param codigoBarras
     * @param presentacion
     * @return
     */
    public final int indexOfCodigoAndDescripcion(String codigoBarras, String presentacion) {
        // Compares the barcode and the presentation with the same rule as indexOfRow.
        int rowCount = getRowCount();
        DetalleCompra row;
        Producto p;
        for (int i = 0; i < rowCount; i++) {
            if ((p = (row = getRow(i)).getProducto()).getCodigoBarras().equals(codigoBarras)
                    && row.getPresentacion().equals(presentacion)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Elimina los detalles de compra a partir de la id de un producto
     *
     * @param productoId
     */
    public final void removeByProductoId(int productoId) {
        // Decrementing i after a removal makes the loop look again at the row that shifted into
        // the freed index, so adjacent rows for the same product are all removed.
        for (int i = 0; i < getRowCount(); i++) {
            if (getRow(i).getProducto().getId() == productoId) {
                removeRow(i);
                i--;
            }
        }
    }

    public final int getTotalCantidad() {
        // total is an int, so each += casts the sum back to int and drops fractions at every step;
        // quantities 1.5 and 1.5 add up to 2.
        int total = 0;
        for (int i = 0; i < getRowCount(); i++) {
            total += getRow(i).getCantidad();
        }
        return total;
    }

    /**
     * This and the following sums add the stored per-row amounts for subtotal, discount and the
     * two taxes.
     */
    public final float getTotalSubtotal() {
        float total = 0;
        for (int i = 0; i < getRowCount(); i++) {
            total += getRow(i).getSubImporte();
        }
        return total;
    }

    public final float getTotalDescuento() {
        float total = 0;
        for (int i = 0; i < getRowCount(); i++) {
            total += getRow(i).getDescuentoPesos();
        }
        return total;
    }

    public final float getTotalIeps() {
        float total = 0;
        for (int i = 0; i < getRowCount(); i++) {
            total += getRow(i).getIepsPesos();
        }
        return total;
    }

    public final float getTotalIva() {
        float total = 0;
        for (int i = 0; i < getRowCount(); i++) {
            total += getRow(i).getIvaPesos();
        }
        return total;
    }

    /**
     * Gives the first row with the given barcode, ignoring presentation, or null when no row has
     * it.
     */
    final DetalleCompra findByCodigo(String codigo) {
        int rowIndex = -1;
        DetalleCompra detalle;
        for (int i = 0; i < getRowCount(); i++) {
            if ((detalle = getRow(i)).getProducto().getCodigoBarras().equals(codigo)) {
                rowIndex = i;
                break;
            }
        }
        if (rowIndex == -1) {
            return null;
        }
        return getRow(rowIndex);
    }

}
