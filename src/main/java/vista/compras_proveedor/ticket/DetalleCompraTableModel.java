/*
 * Adapts a list of TicketDetail lines to an eleven-column Swing table for a supplier purchase
 * ticket or credit note: ordinal, barcode, description, presentation, price, quantity, subtotal,
 * discount, IEPS and VAT percentages, and line amount. getValueAt reads each cell from its line on
 * demand, so the model keeps nothing but the list it was given. A line judged free shows zero in
 * every price, money and percentage column.
 */
package vista.compras_proveedor.ticket;

import api.AppStrings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.notacredito.TicketDetail;
import modelo.producto.Producto;

/**
 * Modelo de tabla para el reporte de detalle de un ticket de compra o nota de
 * crédito. Muestra las columnas relevantes para una factura de proveedor.
 */
public final class DetalleCompraTableModel extends AbstractTableModel {

    /**
     * Header order must match the case numbers in getValueAt: index 0 is the ordinal and index 10
     * is the amount.
     */
    private final String[] columnNames = {
        "#",
        AppStrings.BARCODE_LABEL,
        "DESCRIPCIÓN",
        AppStrings.PRESENTATION_LABEL,
        AppStrings.PURCHASE_PRICE_LABEL,
        AppStrings.QUANTITY_LABEL,
        "SUBTOTAL",
        "% DESC",
        "% IEPS",
        "% IVA",
        "IMPORTE"
    };

    /**
     * The caller's list is held by reference and no change events are fired, so edits to it appear
     * only when the table repaints.
     */
    private final List<TicketDetail> rows;

    /**
     * Crea el modelo de tabla.
     *
     * @param rows lista de detalles de la nota de crédito.
     */
    public DetalleCompraTableModel(List<TicketDetail> rows) {
        // A null argument becomes an empty list, so the other methods can call rows.size() without
        // a null check.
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
        // A row index outside the list yields null instead of an exception.
        if (row < 0 || row >= rows.size()) {
            return null;
        }
        TicketDetail detail = rows.get(row);
        Producto producto = detail.getProducto();
        // A line counts as free when its presentation is GRATIS in any letter case or its price is
        // at most 0.0001. That covers zero, negative and near-zero prices, so a price of 0.00005
        // is treated as free.
        boolean isGratis = "GRATIS".equalsIgnoreCase(detail.getPresentacion()) || detail.getPrecio() <= 0.0001f;
        switch (column) {
            case 0:
                // The ordinal is 1-based and taken from the model index, so model row 0 shows 1.
                return row + 1;
            case 1:
                return (producto != null && producto.getCodigoBarras() != null) ? producto.getCodigoBarras() : "";
            case 2:
                return (producto != null && producto.getDescripcion() != null) ? producto.getDescripcion() : "";
            case 3:
                // A null or empty presentation falls back to PIEZA.
                return (detail.getPresentacion() != null && !detail.getPresentacion().isEmpty()) ? detail.getPresentacion() : "PIEZA";
            case 4:
                return isGratis ? 0.0f : detail.getPrecio();
            case 5:
                return detail.getCantidad();
            case 6:
                // Subtotal uses the stored sub-amount when it is positive, otherwise quantity
                // times price. For example, quantity 3 at 10.5 with no sub-amount gives 31.5.
                return isGratis ? 0.0f : (detail.getSubImporte() > 0 ? detail.getSubImporte() : detail.getCantidad() * detail.getPrecio());
            case 7:
                return isGratis ? 0.0f : detail.getDescuento();
            case 8:
                return isGratis ? 0.0f : detail.getIeps();
            case 9:
                return isGratis ? 0.0f : detail.getIva();
            case 10:
                // Amount takes the first positive value among the stored amount, the stored
                // sub-amount and quantity times price. With an amount of 0 and a sub-amount of 40,
                // it shows 40.
                return isGratis ? 0.0f : (detail.getImporte() > 0 ? detail.getImporte() : detail.getSubImporte() > 0 ? detail.getSubImporte() : detail.getCantidad() * detail.getPrecio());
            default:
                return null;
        }
    }
}
