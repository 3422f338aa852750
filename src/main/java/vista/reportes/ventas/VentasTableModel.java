/*
 * Serves a list of sales to a table, one row per sale across nine columns, and computes summary
 * figures from the same list. Getters read through the sale, its employee and its client on each
 * paint. Every aggregate walks all rows held, not only those a table filter shows. All of them
 * except cancelledCount and cancelledTotal leave out sales whose state matches the cancelled
 * label.
 */
package vista.reportes.ventas;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import modelo.ventas.Sale;

public final class VentasTableModel extends AbstractTableModel {

    private final String[] columnNames = {"# VENTA", "# CAJA", "USUARIO", "CLIENTE",
        "FECHA", "MONTO PAGADO", AppStrings.TOTAL_LABEL, AppStrings.PENDING_LABEL, "ESTADO"};
    private ArrayList<Sale> rows;

    public VentasTableModel(ArrayList<Sale> rows) {
        super();
        this.rows = rows;
    }

    @Override
    public final int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public final int getRowCount() {
        // A null list counts as zero rows, and getValueAt then returns null.
        return (rows == null) ? 0 : rows.size();
    }

    @Override
    public final Object getValueAt(int row, int column) {
        if (getRowCount() == 0) {
            return null;
        }
        Sale sale = this.rows.get(row);
        switch (column) {
            case 0:
                return sale.getId();
            case 1:
                return sale.getIdCaja();
            case 2:
                return sale.getEmpleado().getNombreUsuario();
            case 3:
                return sale.getCliente().getNombre();
            case 4:
                return sale.getFecha();
            case 5:
                return sale.getMontoPagado();
            case 6:
                return sale.getTotalPagar();
            case 7:
                return sale.getPendiente();
            case 8:
                return sale.getEstado();
            default:
                return null;
        }
    }

    @Override
    public final String getColumnName(int col) {
        return this.columnNames[col];
    }

    @Override
    public final Class getColumnClass(int col) {
        // Integer and Float classes let a sorter order ids and amounts by value, so 100 sorts
        // after 20 instead of before it.
        switch (col) {
            case 0:
            case 1:
                return Integer.class;
            case 5:
            case 6:
            case 7:
                return Float.class;
            default:
                return String.class;
        }
    }

    /**
     * The list is cleared before copying, so passing the model's own list empties it. Otherwise
     * only the caller's elements are added, not the caller's list itself.
     */
    public final void replaceRows(ArrayList<Sale> rows) {
        this.rows.clear();
        this.rows.addAll(rows);
        this.fireTableDataChanged();
    }

    final void clear() {
        if (getRowCount() > 0) {
            this.rows.clear();
            this.fireTableDataChanged();
        }
    }

    /**
     * For example, totals of 100, 50 (cancelled) and 25 give 125, and an empty list gives 0.
     */
    public final float totalSold() {
        return this.rows.stream()
                .filter(s -> !s.getEstado().equalsIgnoreCase(AppStrings.CANCELLED_LABEL))
                .map(s -> s.getTotalPagar())
                .reduce((float) 0, (total, element) -> total + element);
    }

    /**
     * This method uses equals, so a state that matches the cancelled label only when case is
     * ignored is still summed here.
     */
    public final float totalPending() {
        return this.rows.stream()
                .filter(s -> !s.getEstado().equals(AppStrings.CANCELLED_LABEL))
                .map(s -> s.getPendiente())
                .reduce((float) 0, (total, element) -> total + element);
    }

    /**
     * The stream count is a long, cast to int.
     */
    public final int cancelledCount() {
        return (int) this.rows.stream()
                .filter(s -> s.getEstado().equalsIgnoreCase(AppStrings.CANCELLED_LABEL))
                .count();
    }

    /**
     * This complements totalSold, since both use the same case-insensitive test. Together they sum
     * every row's total, up to float rounding.
     */
    public final float cancelledTotal() {
        return this.rows.stream().filter(s -> s.getEstado().equalsIgnoreCase(AppStrings.CANCELLED_LABEL))
                .map(Sale::getTotalPagar)
                .reduce(0f, Float::sum);
    }

    /**
     * totalWithoutApp plus totalApp equals totalSold, since both split the same non-cancelled
     * sales by isApp.
     */
    public final float totalWithoutApp() {
        return this.rows.stream().filter(s -> !s.getEstado().equalsIgnoreCase(AppStrings.CANCELLED_LABEL))
                .filter(s -> !s.isApp())
                .map(Sale::getTotalPagar)
                .reduce(0f, Float::sum);
    }

    public final float totalApp() {
        return this.rows.stream().filter(s -> !s.getEstado().equalsIgnoreCase(AppStrings.CANCELLED_LABEL))
                .filter(Sale::isApp)
                .map(Sale::getTotalPagar)
                .reduce(0f, Float::sum);
    }

    /**
     * countWithoutApp, countApp and cancelledCount together give the row count.
     */
    public final int countWithoutApp() {
        return (int) this.rows.stream().filter(s -> !s.getEstado().equalsIgnoreCase(AppStrings.CANCELLED_LABEL))
                .filter(s -> !s.isApp()).count();
    }

    public final int countApp() {
        return (int) this.rows.stream().filter(s -> !s.getEstado().equalsIgnoreCase(AppStrings.CANCELLED_LABEL))
                .filter(Sale::isApp).count();
    }

    /**
     * Unlike the stream methods, this is a plain loop, summing each non-cancelled sale's transfer
     * amount.
     */
    public final float totalTransfers() {
        float total = 0f;
        for (Sale s : rows) {
            if (!s.getEstado().equalsIgnoreCase(AppStrings.CANCELLED_LABEL)) {
                total += s.getTransferAmount();
            }
        }
        return total;
    }

}
