/*
 * Exposes a list of Sale objects as ten fixed columns for display and in-place editing. The
 * constructor keeps the caller's list itself, and every access here locks on it, so any other code
 * touching that list needs the same lock to stay consistent. Reads and writes look a row up under
 * the lock, then work on the Sale outside it. Each mutator fires the matching table event so
 * attached views repaint. Sales can also be found, cancelled or updated by id.
 */
package vista.pagos;

import api.AppStrings;

import java.util.List;
import java.util.Objects;

import javax.swing.table.AbstractTableModel;

import modelo.cliente.Cliente;
import modelo.cliente.Employee;
import modelo.ventas.Sale;

public final class SalesTableModel extends AbstractTableModel {

    // --------- Columnas
    private static final String
            ID = "# VENTA",
            USUARIO = "USUARIO",
            CLIENTE = "CLIENTE",
            FECHA = "FECHA",
            MONTO_PAGADO = "MONTO PAGADO",
            TOTAL = AppStrings.TOTAL_LABEL,
            PENDIENTE = AppStrings.PENDING_LABEL,
            ESTADO = "ESTADO",
            FORMA_PAGO = "FORMA DE PAGO",
            COMENTARIO = "COMENTARIO";


    /**
     * The order here fixes the column indexes that getValueAt, setValueAt and getColumnClass
     * switch on, so a reorder must be mirrored in all three.
     */
    private static final String[] columnNames = {
            ID, USUARIO, CLIENTE, FECHA, MONTO_PAGADO, TOTAL, PENDIENTE, ESTADO, FORMA_PAGO, COMENTARIO
    };
    private static final int COLUMN_COUNT = columnNames.length;

    /**
     * setVentas and clear mutate this list in place, so it must be modifiable; it also serves as
     * the lock object.
     */
    private final List<Sale> ventas;

    public SalesTableModel(List<Sale> initial) {
        this.ventas = Objects.requireNonNull(initial, "ventas");
    }

    @Override
    public final int getColumnCount() {
        return COLUMN_COUNT;
    }

    @Override
    public final int getRowCount() {
        synchronized (ventas) {
            return ventas.size();
        }
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // The row is checked again under the lock because the list can shrink between the first
        // check and the fetch. Null entries, and a missing employee or client, show as null or an
        // empty string.
        if (!isValidRow(rowIndex) || !isValidColumn(columnIndex)) return null;
        final Sale v;
        synchronized (ventas) {
            if (!isValidRow(rowIndex)) return null;
            v = ventas.get(rowIndex);
        }
        if (v == null) return null;

        switch (columnIndex) {
            case 0: return v.getId();
            case 1: return v.getEmpleado() != null ? v.getEmpleado().getNombre() : "";
            case 2: return v.getCliente() != null ? v.getCliente().getNombre() : "";
            case 3: return v.getFecha();
            case 4: return v.getMontoPagado();
            case 5: return v.getTotalPagar();
            case 6: return v.getPendiente();
            case 7: return v.getEstado();
            case 8: return v.getFormaPago();
            case 9: return v.getComentario();
            default: return null;
        }
    }

    @Override
    public final void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (!isValidRow(rowIndex) || !isValidColumn(columnIndex)) return;
        final Sale v;
        synchronized (ventas) {
            if (!isValidRow(rowIndex)) return;
            v = ventas.get(rowIndex);
        }
        if (v == null) return;

        boolean updated = true;
        switch (columnIndex) {
            // Columns 0 to 2 cast directly, so a value of the wrong type throws
            // ClassCastException, and a null in column 0 throws NullPointerException on unboxing.
            // The text columns store "" for null.
            case 0: v.setId((int) aValue); break;
            case 1: v.setEmpleado((Employee) aValue); break;
            case 2: v.setCliente((Cliente) aValue); break;
            case 3: v.setFecha(aValue != null ? aValue.toString() : ""); break;
            case 4: v.setMontoPagado(toFloat(aValue)); break;
            case 5: v.setTotalPagar(toFloat(aValue)); break;
            case 6: v.setPendiente(toFloat(aValue)); break;
            case 7: v.setEstado(aValue != null ? aValue.toString() : ""); break;
            case 8: v.setFormaPago(aValue != null ? aValue.toString() : ""); break;
            case 9: v.setComentario(aValue != null ? aValue.toString() : ""); break;
            default: updated = false; break;
        }
        // Only the edited cell is announced, so views repaint just that cell.
        if (updated) fireTableCellUpdated(rowIndex, columnIndex);
    }

    @Override
    public final String getColumnName(int column) {
        return isValidColumn(column) ? columnNames[column] : "";
    }

    @Override
    public final Class<?> getColumnClass(int columnIndex) {
        // Column 0 reports Integer and columns 4 to 6 report Float, which lets JTable choose its
        // number renderer for them; every other column, FECHA included, reports String.
        switch (columnIndex) {
            case 0:
                return Integer.class;
            default:
                return (columnIndex == 4 || columnIndex == 6 || columnIndex == 5) ? Float.class : String.class;
        }
    }

    /**
     * Contents are replaced in place rather than by swapping the field, so the lock object never
     * changes. The event is fired after the lock is released.
     */
    public final void setVentas(List<Sale> nuevasVentas) {
        Objects.requireNonNull(nuevasVentas, "nuevasVentas");
        synchronized (ventas) {
            ventas.clear();
            ventas.addAll(nuevasVentas);
        }
        fireTableDataChanged();
    }

    public final void clear() {
        synchronized (ventas) {
            // Returning early on an empty list avoids announcing a change that did not happen.
            if (ventas.isEmpty()) return;
            ventas.clear();
        }
        fireTableDataChanged();
    }

    /**
     * Scans linearly and returns the first sale with a matching id, or null when none matches.
     */
    public final Sale findVenta(int id) {
        synchronized (ventas) {
            for (int i = 0; i < ventas.size(); i++) {
                try {
                    var venta = ventas.get(i);
                    if (venta != null && venta.getId() == id) {
                        return venta;
                    }
                } catch (IndexOutOfBoundsException ex) {
                    break;
                }
            }
            return null;
        }
    }

    /**
     * Returns -1 when no sale matches, which callers reject through isValidRow.
     */
    private int indexOfVenta(int id) {
        synchronized (ventas) {
            for (int i = 0; i < ventas.size(); i++) {
                try {
                    var venta = ventas.get(i);
                    if (venta != null && venta.getId() == id) return i;
                } catch (IndexOutOfBoundsException ex) {
                    break;
                }
            }
            return -1;
        }
    }

    /**
     * Marks the sale cancelled and zeroes a positive pending amount; a negative pending amount is
     * left as it is. An unknown id does nothing, and the repaint uses the index found under the
     * lock.
     */
    public final void cancelVenta(int id) {
        final int idx;
        final Sale v;
        synchronized (ventas) {
            idx = indexOfVenta(id);
            if (!isValidRow(idx)) return;
            v = ventas.get(idx);
        }
        if (v == null) return;
        v.setEstado(AppStrings.CANCELLED_LABEL);
        if (v.getPendiente() > 0.0f) v.setPendiente(0.0f);
        fireTableRowsUpdated(idx, idx);
    }

    /**
     * Sets the paid amount, status and pending amount exactly as given, then repaints that row; an
     * unknown id changes nothing.
     */
    public final void updateVenta(int id, float totalPagado, String status, float pendiente) {
        final int idx;
        final Sale v;
        synchronized (ventas) {
            idx = indexOfVenta(id);
            if (!isValidRow(idx)) return;
            v = ventas.get(idx);
        }
        if (v == null) return;
        v.setMontoPagado(totalPagado);
        v.setEstado(status);
        v.setPendiente(pendiente);
        fireTableRowsUpdated(idx, idx);
    }

    // ================== Utils ==================
    private boolean isValidRow(int rowIndex) {
        // Takes the lock itself so it is correct when called without it. Calling it from inside an
        // existing block is fine because Java monitors are reentrant.
        synchronized (ventas) {
            return rowIndex >= 0 && rowIndex < ventas.size();
        }
    }

    private static boolean isValidColumn(int columnIndex) {
        return columnIndex >= 0 && columnIndex < COLUMN_COUNT;
    }

    /**
     * Null gives 0, any Number gives its float value, and a String is trimmed and then parsed, so
     * " 12.5 " gives 12.5f and non-numeric text throws NumberFormatException. Any other type
     * throws IllegalArgumentException.
     */
    private static float toFloat(Object value) {
        if (value == null) return 0.0f;
        if (value instanceof Number) return ((Number) value).floatValue();
        if (value instanceof String) return Float.parseFloat(((String) value).trim());
        throw new IllegalArgumentException("No se puede convertir a float: " + value.getClass());
    }
}
