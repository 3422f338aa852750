/*
 * Holds payment rows as String arrays for a nine-column Swing table, parsing the purchase number
 * as an integer and the paid and total amounts as floats. setRows replaces the contents while
 * dropping duplicate rows, and the three total methods sum the same capped amount that column 5
 * shows, split by keywords in elements 8 and 9. Totals cover every stored row, whatever filter a
 * view applies.
 */
package vista.reportes.pagos2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public final class PaymentTableModel extends AbstractTableModel {
    private final String[] columnNames = new String[]{
            "# COMPRA", "CAJA", "USUARIO", "PROVEEDOR", "FECHA", "MONTO ABONADO", "TOTAL", "COMENTARIO", "MOVIMIENTO"
    };

    private final ArrayList<String[]> rows;

    public PaymentTableModel(final ArrayList<String[]> rows) {
        this.rows = rows;
    }

    @Override
    public final int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public final int getRowCount() {
        return rows == null ? 0 : rows.size();
    }

    @Override
    public final Object getValueAt(final int row, final int column) {
        if (getRowCount() == 0) {
            return null;
        }
        final String[] current = rows.get(row);
        switch (column) {
            case 0:
                return Integer.parseInt(current[0]);
            // Paid is capped at a positive total: paid 150 with total 100 shows 100, while paid
            // 150 with total 0 shows 150.
            case 5: {
                final float paid = Float.parseFloat(current[5]);
                final float total = Float.parseFloat(current[6]);
                return total > 0 && paid > total ? total : paid;
            }
            case 6:
                return Float.parseFloat(current[column]);
            default:
                return current[column];
        }
    }

    @Override
    public final String getColumnName(final int column) {
        return columnNames[column];
    }

    @Override
    public final Class getColumnClass(final int column) {
        if (column == 0) {
            return Integer.class;
        }
        if (column == 5 || column == 6) {
            return Float.class;
        }
        return String.class;
    }

    public final void setRows(final ArrayList<String[]> rowsList) {
        rows.clear();
        if (rowsList != null) {
            // Descarta filas duplicadas
            final Set<String> uniqueRows = new HashSet<>();
            for (final String[] row : rowsList) {
                // Rows whose elements joined with "||" give the same text count as duplicates;
                // only the first is kept.
                if (uniqueRows.add(String.join("||", row))) {
                    rows.add(row);
                }
            }
        }
        fireTableDataChanged();
    }

    public final void clearRows() {
        if (getRowCount() > 0) {
            rows.clear();
            fireTableDataChanged();
        }
    }

    public final float totalAmount() {
        float total = 0;
        for (final String[] row : rows) {
            total += amountOf(row);
        }
        return total;
    }

    public final float cashTotal() {
        float total = 0;
        for (final String[] row : rows) {
            final String mov = cellText(row, 9);
            final String comment = cellText(row, 8);
            final boolean transfer = isTransfer(row);
            // Cash means element 9 reads EFECTIVO, or element 9 is blank and the row is neither a
            // transfer nor marked in element 8 with TARJETA, CODI or DIMO, so a blank element 9
            // with "pago tarjeta" is excluded; the first branch ignores isTransfer, so a row can
            // count in both the cash and transfer totals.
            final boolean cashMov = mov.equals("EFECTIVO")
                    || (mov.isEmpty() && !transfer && !comment.contains("TARJETA") && !comment.contains("CODI") && !comment.contains("DIMO"));
            if (cashMov) {
                total += amountOf(row);
            }
        }
        return total;
    }

    public final float transferTotal() {
        float total = 0;
        for (final String[] row : rows) {
            if (isTransfer(row)) {
                total += amountOf(row);
            }
        }
        return total;
    }

    /**
     * Shares the cap used by getValueAt column 5, so the totals match the displayed amounts.
     */
    private static float amountOf(final String[] row) {
        final float paid = Float.parseFloat(row[5]);
        final float total = Float.parseFloat(row[6]);
        return total > 0 && paid > total ? total : paid;
    }

    private boolean isTransfer(final String[] row) {
        final String mov = cellText(row, 9);
        final String comment = cellText(row, 8);
        return mov.contains("TRANSFERENCIA") || comment.contains("TRANSFERENCIA");
    }

    private static String cellText(final String[] row, final int column) {
        // Missing indexes and null cells yield an empty string, so a nine-element row reads
        // element 9 as blank; trimming and upper-casing with Locale.ROOT make keyword matches
        // case-insensitive under any default locale.
        if (row == null || row.length <= column || row[column] == null) {
            return "";
        }
        return row[column].trim().toUpperCase(Locale.ROOT);
    }
}
