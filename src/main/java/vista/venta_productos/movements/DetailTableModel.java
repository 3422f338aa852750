/*
 * Turns wallet-movement detail lines into eight display columns, with a 1-based row counter and a
 * placeholder for lines whose points do not expire. The panel refills the model through setLines
 * or empties it through clearLines. Each of these calls fires a full data-change event so attached
 * tables redraw.
 */
package vista.venta_productos.movements;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.ventas.DetalleMovimientoMonedero;

/**
 * Modelo para el panel inferior que detalla los productos de un movimiento
 * del monedero.
 */
public final class DetailTableModel extends AbstractTableModel {

    /**
     * The contents of this list are replaced in place, so the list passed to the constructor must
     * be modifiable: setLines and clearLines both clear it.
     */
    private final List<DetalleMovimientoMonedero> lines;
    private final String[] columnNames = {"#", "Código", "Producto / Descripción", "Cantidad", "Puntos Unit.", "Subtotal Puntos", "Caducidad", "Estado"};

    public DetailTableModel(List<DetalleMovimientoMonedero> lines) {
        this.lines = lines;
    }

    public final void setLines(List<DetalleMovimientoMonedero> movimientoLines) {
        this.lines.clear();
        // A null list leaves the table empty rather than failing.
        if (movimientoLines != null) {
            this.lines.addAll(movimientoLines);
        }
        this.fireTableDataChanged();
    }

    public final void clearLines() {
        this.lines.clear();
        this.fireTableDataChanged();
    }

    @Override
    public final int getRowCount() {
        return this.lines.size();
    }

    @Override
    public final int getColumnCount() {
        return this.columnNames.length;
    }

    @Override
    public final String getColumnName(int column) {
        return this.columnNames[column];
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // Out-of-range rows return null instead of throwing.
        if (rowIndex < 0 || rowIndex >= this.lines.size()) {
            return null;
        }
        final DetalleMovimientoMonedero detail = this.lines.get(rowIndex);
        switch (columnIndex) {
            case 0:
                // The counter is positional, so row 0 shows 1; it follows model order, not any
                // sort applied by the view.
                return rowIndex + 1;
            case 1:
                return detail.getCodigoProducto();
            case 2:
                return detail.getDescripcionProducto();
            case 3:
                return detail.getCantidad();
            case 4:
                return detail.getPuntosUnitarios();
            case 5:
                return detail.getSubtotalPuntos();
            case 6:
                String cad = detail.getFechaCaducidadPuntos();
                // Null, blank, or the literal text "null" in any case (for example "NULL") all
                // show as no expiry.
                if (cad == null || cad.trim().isEmpty() || cad.equalsIgnoreCase("null")) {
                    return "Sin Vencimiento";
                }
                return cad;
            case 7:
                return detail.getEstado();
            default:
                return null;
        }
    }
}
