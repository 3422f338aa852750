/*
 * Shows purchase lines awaiting receipt, one PhysicalChangeDetail per row, as an eight-column
 * Swing table: ordinal, barcode, description, presentation, purchase price, quantity, amount and
 * status. Each getValueAt call reads from the line, with blanks or defaults replacing missing
 * product data, presentation and status.
 */
package vista.compras_proveedor.ticket;

import api.AppStrings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.notacredito.PhysicalChangeDetail;
import modelo.producto.Producto;

/**
 * Modelo de tabla para mostrar las líneas de compra pendientes de recibir.
 */
public final class LineaCompraPendienteTableModel extends AbstractTableModel {

    /**
     * The case numbers in getValueAt, 0 to 7, follow this header order.
     */
    private final String[] columnNames = { "#", AppStrings.BARCODE_LABEL, "DESCRIPCIÓN",
            AppStrings.PRESENTATION_LABEL,
            AppStrings.PURCHASE_PRICE_LABEL, AppStrings.QUANTITY_LABEL, "IMPORTE", "ESTADO" };

    /**
     * The caller's list is kept by reference, and no events are fired when it changes.
     */
    private final List<PhysicalChangeDetail> rows;

    public LineaCompraPendienteTableModel(List<PhysicalChangeDetail> rows) {
        // A null input becomes an empty list, so the size-based methods never need a null check.
        this.rows = rows != null ? rows : new ArrayList<>();
    }

    @Override
    public final int getRowCount() {
        return rows.size();
    }

    @Override
    public final int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public final String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public final Object getValueAt(int row, int column) {
        // A row outside the list gives null.
        if (row < 0 || row >= rows.size()) {
            return null;
        }

        PhysicalChangeDetail detail = rows.get(row);
        Producto producto = detail.getProducto();

        switch (column) {
            case 0:
                // The ordinal is 1-based, counted from the model row.
                return row + 1;
            case 1:
                // Barcode and description become an empty string when the product or that field is
                // missing.
                return producto != null && producto.getCodigoBarras() != null ? producto.getCodigoBarras() : "";
            case 2:
                return producto != null && producto.getDescripcion() != null ? producto.getDescripcion() : "";
            case 3:
                // The presentation defaults to PIEZA when it is null or empty.
                return detail.getPresentacion() != null && !detail.getPresentacion().isEmpty()
                        ? detail.getPresentacion() : "PIEZA";
            case 4:
                // Price and amount are returned as stored. There is no free-item zeroing and no
                // recomputation from quantity.
                return detail.getPrecioCompra();
            case 5:
                return detail.getCantidad();
            case 6:
                return detail.getImporte();
            case 7:
                // Status defaults to PENDIENTE when it is unset.
                return detail.getEstado() != null ? detail.getEstado() : "PENDIENTE";
            default:
                return null;
        }
    }
}
