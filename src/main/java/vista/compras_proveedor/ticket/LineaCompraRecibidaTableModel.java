/*
 * Lists the lines of a credit note, one CreditNoteLine per row, in an eight-column Swing table
 * with the same headers and cell rules as the pending-lines model. The columns are ordinal,
 * barcode, description, presentation, purchase price, quantity, amount and status, each read on
 * demand from its line.
 */
package vista.compras_proveedor.ticket;

import api.AppStrings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.notacredito.CreditNoteLine;
import modelo.producto.Producto;

/**
 * Modelo de tabla para referencia del detalle de una nota de crédito.
 */
public final class LineaCompraRecibidaTableModel extends AbstractTableModel {

    /**
     * getValueAt maps its case numbers 0 through 7 onto this header order.
     */
    private final String[] columnNames = { "#", AppStrings.BARCODE_LABEL, "DESCRIPCIÓN",
            AppStrings.PRESENTATION_LABEL,
            AppStrings.PURCHASE_PRICE_LABEL, AppStrings.QUANTITY_LABEL, "IMPORTE", "ESTADO" };

    /**
     * The list passed in is held by reference. Changes made to it outside fire no table events.
     */
    private final List<CreditNoteLine> rows;

    public LineaCompraRecibidaTableModel(List<CreditNoteLine> rows) {
        // A null list is replaced by an empty one, so the row count is 0 rather than an exception.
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
        // Out-of-range rows return null.
        if (row < 0 || row >= rows.size()) {
            return null;
        }

        CreditNoteLine detail = rows.get(row);
        Producto producto = detail.getProducto();

        switch (column) {
            case 0:
                // The ordinal is the model index plus one.
                return row + 1;
            case 1:
                // A missing product or a null barcode or description shows as an empty string.
                return producto != null && producto.getCodigoBarras() != null ? producto.getCodigoBarras() : "";
            case 2:
                return producto != null && producto.getDescripcion() != null ? producto.getDescripcion() : "";
            case 3:
                // PIEZA replaces a null or empty presentation.
                return detail.getPresentacion() != null && !detail.getPresentacion().isEmpty()
                        ? detail.getPresentacion() : "PIEZA";
            case 4:
                // Purchase price and amount come straight from the line, with no derived values.
                return detail.getPrecioCompra();
            case 5:
                return detail.getCantidad();
            case 6:
                return detail.getImporte();
            case 7:
                // An unset status shows as PENDIENTE.
                return detail.getEstado() != null ? detail.getEstado() : "PENDIENTE";
            default:
                return null;
        }
    }
}
