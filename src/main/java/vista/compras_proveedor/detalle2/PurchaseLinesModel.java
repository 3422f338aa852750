/*
 * Presents a shared list of purchase lines as a thirteen-column Swing table and keeps list and
 * view in step by firing table events after each change. Column order is fixed by the header list
 * built in the constructor, and the same indexes drive the switches in getValueAt, setValueAt and
 * getColumnClass. Lines are looked up by barcode, alone or paired with presentation, and the total
 * getters sum one stored field per row. addQuantity is the only place that recomputes a line's
 * derived money fields, in the order subtotal, discount, first tax, second tax, importe.
 */
package vista.compras_proveedor.detalle2;

import api.AppStrings;
import api.RegionSettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.compra.DetalleNotaCredito;

public final class PurchaseLinesModel extends AbstractTableModel {

    /**
     * Header texts in model-column order; a position here must match the case numbers below and
     * the fixed indexes the panel uses for renderers and hidden columns.
     */
    private final List<String> columnNames = new ArrayList<>(14);
    /**
     * Public and kept by reference: the panel appends to it and iterates it directly, so any
     * change made from outside has to be followed by a table event.
     */
    public final ArrayList<DetalleNotaCredito> lines;

    public PurchaseLinesModel(ArrayList<DetalleNotaCredito> purchaseDetails) {
        this.lines = purchaseDetails;

        columnNames.clear();
        columnNames.add(AppStrings.BARCODE_LABEL);
        columnNames.add("DESCRIPCION");
        columnNames.add(AppStrings.PURCHASE_PRICE_LABEL);
        columnNames.add(AppStrings.QUANTITY_LABEL);
        columnNames.add("SUBTOTAL");
        columnNames.add("% DESC");
        columnNames.add("$ DESC");

        // Tax names come from the region settings once, at construction, so the four tax headers
        // keep these names for the life of the model.
        String firstTax = RegionSettings.getInstance().getRegion().getFirstTaxName();
        String secondTax = RegionSettings.getInstance().getRegion().getSecondTaxName();

        columnNames.add("% " + firstTax);
        columnNames.add("$ " + firstTax);
        columnNames.add("% " + secondTax);
        columnNames.add("$ " + secondTax);

        columnNames.add("IMPORTE");
        columnNames.add(AppStrings.PRESENTATION_LABEL);
    }

    @Override
    public final int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public final int getRowCount() {
        // A null list counts as zero rows, which makes every loop over getRowCount do nothing.
        if (this.lines == null) {
            return 0;
        } else {
            return this.lines.size();
        }
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // With no rows, null is returned before any line is fetched.
        if (getRowCount() == 0) {
            return null;
        }
        var line = getLine(rowIndex);
        switch (columnIndex) {
            case 0:
                return line.getProducto().getCodigoBarras();
            case 1:
                return line.getProducto().getDescripcion();
            case 2:
                return line.getPrecioCompra();
            case 3:
                return line.getCantidad();
            case 4:
                return line.getSubImporte();
            case 5:
                return line.getDescuento();
            case 6:
                return line.getDescuentoPesos();
            case 7:
                return line.getIeps();
            case 8:
                float primerImpuestoPesos = line.getIepsPesos();
                return line.getIepsPesos();
            case 9:
                return line.getIva();
            case 10:
                float segundoImpuestoPesos = line.getIvaPesos();
                return line.getIvaPesos();
            case 11:
                return line.getImporte();
            case 12:
                return line.getPresentacion();
            default:
                return "";
        }
    }

    @Override
    public final void setValueAt(Object o, int rowIndex, int columnIndex) {
        // The value is cast to the column's type: String for 0, 1 and 12, Float unboxed for the
        // rest, so a value of another type throws ClassCastException and null in a numeric column
        // throws NullPointerException.
        var line = getLine(rowIndex);

        switch (columnIndex) {
            case 0:
                line.getProducto().setCodigoBarras((String) o);
                break;
            case 1:
                line.getProducto().setDescripcion((String) o);
                break;
            case 2:
                line.setPrecioCompra((float) o);
                break;
            case 3:
                line.setCantidad((float) o);
                break;
            case 4:
                line.setSubImporte((float) o);
                break;
            case 5:
                line.setDescuento((float) o);
                break;
            case 6:
                line.setDescuentoPesos((float) o);
                break;
            case 7:
                line.setIeps((Float) o);
                break;
            case 8:
                line.setIepsPesos((float) o);
                break;
            case 9:
                line.setIva((float) o);
                break;
            case 10:
                line.setIvaPesos((float) o);
                break;
            case 11:
                line.setImporte((float) o);
                break;
            case 12:
                line.setPresentacion((String) o);
                break;
            default:
                break;
        }

        // Only this cell is reported; no derived amount such as subtotal or importe is recomputed.
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    @Override
    public final String getColumnName(int column) {
        return columnNames.get(column);
    }

    @Override
    public final Class<?> getColumnClass(int columnIndex) {
        // Model indexes 2 through 8 report Float; every other index, including the description and
        // presentation columns, reports String.
        if (columnIndex > 1 && columnIndex < 9) {
            return Float.class;
        }
        return String.class;
    }

    public final void addLines(ArrayList<DetalleNotaCredito> detalles) {
        // Appended as given, with no check for a barcode and presentation already in the list.
        this.lines.addAll(detalles);
        fireTableDataChanged();
    }

    public final void replaceLine(DetalleNotaCredito newLine, DetalleNotaCredito previousLine) {
        // The old line is found by its barcode and presentation; if no row matches, the index is
        // -1 and lines.set throws IndexOutOfBoundsException.
        int rowIndex = indexOfLine(previousLine.getProducto().getCodigoBarras(),
                previousLine.getPresentacion());
        lines.set(rowIndex, newLine);
        if (getRowCount() != 0) {
            fireTableDataChanged();
        }
    }

    public final DetalleNotaCredito getLine(int rowIndex) {
        // Any index outside the list, including the -1 the lookups return, gives null instead of
        // an exception.
        if (rowIndex >= 0 && rowIndex < lines.size()) {
            return lines.get(rowIndex);
        }
        return null;
    }

    public final void clear() {
        if (getRowCount() > 0) {
            lines.clear();
            fireTableDataChanged();
        }
    }

    public final DetalleNotaCredito findLine(String barcode, String presentation) {
        int rowIndex = indexOfLine(barcode, presentation);
        return rowIndex == -1 ? null : getLine(rowIndex);
    }

    /**
     * Returns the first row matching both barcode and presentation; the same barcode with another
     * presentation counts as a different row.
     */
    private int indexOfLine(String barcode, String presentation) {
        for (int i = 0; i < getRowCount(); i++) {
            if (getLine(i).getProducto().getCodigoBarras()
                    .equals(barcode) && getLine(i).getPresentacion()
                    .equals(presentation)) {
                return i;
            }
        }

        return -1;
    }

    public final float getAmountTotal() {
        float total = 0;
        for (int i = 0; i < getRowCount(); i++) {
            // Each line's stored importe is summed as it stands, so the total is only as current
            // as the last addQuantity or setValueAt on each line.
            total += getLine(i).getImporte();
        }

        return total;
    }

    /**
     * Package-private; the index must be a valid model row, since ArrayList.remove throws
     * otherwise.
     */
    final void removeLine(int rowIndex) {
        lines.remove(rowIndex);
        fireTableDataChanged();
    }

    /**
     * Rates are multiplied as stored, so 0.10 means ten percent; example: price 10, quantity 3,
     * discount 0.1, first tax 0.08, second tax 0.16 give subtotal 30, discount 3, first tax 27 ×
     * 0.08 = 2.16, second tax 29.16 × 0.16 = 4.6656, importe 33.8256.
     */
    final void addQuantity(int rowIndex, float cantidad) {
        var line = getLine(rowIndex);
        line.setCantidad(line.getCantidad() + cantidad);
        float subImporte = line.getPrecioCompra() * line.getCantidad();
        line.setSubImporte(subImporte);
        float descPesos = subImporte * line.getDescuento();
        line.setDescuentoPesos(descPesos);
        float iepsPesos = (subImporte - descPesos) * line.getIeps();
        line.setIepsPesos(iepsPesos);
        // The second tax is charged on the amount after discount and after the first tax, so the
        // order of these steps changes the result.
        float ivaPesos = (subImporte - descPesos + iepsPesos) * line.getIva();
        line.setIvaPesos(ivaPesos);
        float importe = subImporte - descPesos + iepsPesos + ivaPesos;
        line.setImporte(importe);

        fireTableDataChanged();
    }

    public final boolean containsProduct(String clave) {

        if (indexOfProduct(clave) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Matches on barcode alone, so any presentation of the product counts.
     */
    private int indexOfProduct(String clave) {

        int rowCount = getRowCount();
        for (int i = 0; i < rowCount; i++) {

            var line = getLine(i);
            var producto = line.getProducto();
            if (producto.getCodigoBarras().equals(clave)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same key as indexOfLine but public, used by the panel to find a row before changing or
     * selecting it.
     */
    public final int indexOfLineByKey(String codigo, String presentacion) {

        int rowCount = getRowCount();
        for (int i = 0; i < rowCount; i++) {

            var line = getLine(i);
            var producto = line.getProducto();
            if (producto.getCodigoBarras().equals(codigo)
                    && line.getPresentacion().equals(presentacion)) {
                return i;
            }
        }
        return -1;
    }

    public final void removeByProductId(int id) {
        for (int i = 0; i < getRowCount(); i++) {
            if (getLine(i).getProducto()
                    .getId() == id) {
                // Each removal fires its own table event.
                removeLine(i);
                // the next row has shifted into this index
                i--;
            }
        }
    }

    /**
     * The int total takes each float through compound assignment, which truncates after every
     * addition: quantities 1.5 and 1.5 give 1, then 2.
     */
    public final int getTotalQuantity() {
        int total = 0;
        for (int i = 0; i < getRowCount(); i++) {
            total += getLine(i).getCantidad();
        }
        return total;
    }

    /**
     * Sums the stored subtotal of every line; the discount and tax totals below work the same way
     * on their own fields.
     */
    public final float getSubtotal() {
        float total = 0f;
        for (int i = 0; i < getRowCount(); i++) {
            total += getLine(i).getSubImporte();
        }
        return total;
    }

    public final float getDiscountAmountTotal() {
        float total = 0f;
        for (int i = 0; i < getRowCount(); i++) {
            total += getLine(i).getDescuentoPesos();
        }
        return total;
    }

    public final float getFirstTaxTotal() {
        float total = 0f;
        for (int i = 0; i < getRowCount(); i++) {
            total += getLine(i).getIepsPesos();
        }
        return total;
    }

    public final float getSecondTaxTotal() {
        float total = 0f;
        for (int i = 0; i < getRowCount(); i++) {
            total += getLine(i).getIvaPesos();
        }
        return total;
    }
}
