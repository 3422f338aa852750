/*
 * Adapts movement records, each an array of strings, to a ten-column table and computes payment
 * totals from the same records. getValueAt turns the sale number into an Integer and the three
 * amount columns into Float. The paid column uses the same capping rule as amountOf, so the table
 * and the totals agree. Each total walks every record and classifies it by the text of field 9 and
 * of a field at index 10 that is not displayed. fieldUpper reads these two fields so that short
 * rows and nulls give an empty string instead of throwing.
 */
package vista.reportes.movimientos2;

import api.AppStrings;

import java.util.ArrayList;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

public class MovementsTableModel extends AbstractTableModel {

    private final String[] columnNames = {"# VENTA", "CAJA", "USUARIO", "CLIENTE", "FECHA", "MONTO ABONADO",
        AppStrings.PENDING_LABEL, AppStrings.TOTAL_LABEL,
        "COMENTARIO", "MOVIMIENTO"
    };
    /**
     * The model owns this list. setRows and clearRows change its contents rather than replacing
     * it.
     */
    private ArrayList<String[]> rows;

    public MovementsTableModel(ArrayList<String[]> rows) {
        super();
        this.rows = rows;
    }

    // returns the number of columns on the table
    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    // returns the number of rows on the table
    @Override
    public int getRowCount() {
        if (rows == null) {
            return 0;
        }
        return rows.size();
    }

    // returns the value for a specific position on the table
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Validación de índices fuera de rango
        if (rowIndex < 0 || rowIndex >= getRowCount() || columnIndex < 0 || columnIndex >= getColumnCount()) {
            return null;
        }

        Object[] row = rows.get(rowIndex);

        switch (columnIndex) {
            case 0:
                return Integer.parseInt(row[0].toString());

            case 1:
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
                return row[columnIndex];

            case 5:
                // Paid is capped when it exceeds a positive total: paid 150, total 100 and pending
                // 20 give 80. Only the total and pending parses are guarded, so row[5] must be
                // numeric.
                float abonado = Float.parseFloat(row[5].toString());
                try {
                    float total = Float.parseFloat(row[7].toString());
                    float pend = Float.parseFloat(row[6].toString());
                    if (total > 0 && abonado > total) {
                        return Math.max(0f, total - pend);
                    }
                } catch (Exception ignored) {
                }
                return abonado;

            case 6:
                return Float.parseFloat(row[6].toString());

            case 7:
                return Float.parseFloat(row[7].toString());

            default:
                return null;
        }

    }

    // set a new value for a specific position in the table
    @Override
    public void setValueAt(Object newValue, int rowIndex, int columnIndex) {
        // The backing arrays are String[], so storing anything but a String here raises
        // ArrayStoreException.
        Object[] row = rows.get(rowIndex);

        switch (columnIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                row[columnIndex] = newValue;
                break;
        }
        // notify the table always that a value have changed
        fireTableCellUpdated(rowIndex, columnIndex);

    }

    // return the name of the column according to the value specified
    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    // returns the class of the column
    @Override
    public Class getColumnClass(int columnIndex) {
        if (columnIndex == 0) {
            return Integer.class;
        } else if (columnIndex == 5 || columnIndex == 6 || columnIndex == 7) {
            return Float.class;
        }
        return String.class;
    }

    public final void setRows(ArrayList<String[]> rows) {
        this.rows.clear();
        // addAll copies the array references. Later changes to the caller's list don't reach the
        // model, though changes inside the arrays do.
        this.rows.addAll(rows);
        fireTableDataChanged();
    }

    final void clearRows() {
        // An empty model returns early, so no change event is fired.
        if (getRowCount() <= 0) {
            return;
        }
        rows.clear();
        fireTableDataChanged();
    }

    public final float totalAmount() {
        // monto abonado
        float total = 0;
        // Sums every record whatever its payment type, so it also counts rows that no other total
        // picks up.
        for (String[] row : rows) {
            total += amountOf(row);
        }
        return total;
    }

    public final float cashTotal() {
        // monto efectivo
        float total = 0;
        for (String[] row : rows) {
            boolean esContado = false;
            // Cash is whatever is not transfer, card or CODI and matches one of the listed texts.
            // A missing field 10 reads as empty and so counts as cash, and a row with field 10
            // "CREDITO" counts here too.
            if (!isTransfer(row) && !isCard(row) && !isCodi(row)) {
                String col = fieldUpper(row, 10);
                String mov = fieldUpper(row, 9);
                if (col.equals("EFECTIVO") || col.isEmpty() || col.equals("CONTADO") || col.equals("")
                        || col.equals("CREDITO") || mov.contains("EFECTIVO") || mov.equals("CRÉDITO PAGADO")
                        || mov.equals("CREDITO PAGADO") || mov.startsWith("VENTA PAGADA")) {
                    esContado = true;
                }
            }
            if (esContado) {
                total += amountOf(row);
            }
        }
        return total;
    }

    public final float transferTotal() {
        float total = 0;
        for (String[] row : rows) {
            if (isTransfer(row)) {
                total += amountOf(row);
            }
        }
        return total;
    }

    public final float creditTotal() {
        float total = 0;
        for (String[] row : rows) {
            String mov = fieldUpper(row, 9);
            // Matched by substring on field 9 only and independent of the other totals. A "CRÉDITO
            // PAGADO" movement not marked as transfer, card or CODI therefore adds to both cash
            // and credit.
            if (mov.contains("ABONO")
                    || mov.contains("CRÉDITO PAGADO")
                    || mov.contains("CREDITO PAGADO")
                    || mov.contains("CRÉDITO ONLINE")
                    || mov.contains("CREDITO ONLINE")) {
                total += amountOf(row);
            }
        }
        return total;
    }

    public final float cardTotal() {
        float total = 0;
        for (String[] row : rows) {
            if (isCard(row)) {
                total += amountOf(row);
            }
        }
        return total;
    }

    public final float codiTotal() {
        float total = 0;
        for (String[] row : rows) {
            if (isCodi(row)) {
                total += amountOf(row);
            }
        }
        return total;
    }

    private static float amountOf(String[] row) {
        // Unlike the field 9 and 10 checks, this reads columns 5 to 7 directly, so a row needs at
        // least eight fields and a numeric field 5.
        float paid = Float.parseFloat(row[5]);
        try {
            float total = Float.parseFloat(row[7]);
            float pend = Float.parseFloat(row[6]);
            if (total > 0 && paid > total) {
                return Math.max(0f, total - pend);
            }
        } catch (Exception ignored) {}
        return paid;
    }

    /**
     * The card, CODI and transfer checks are independent, so a row whose texts mention two of them
     * adds to both totals.
     */
    private boolean isCard(String[] row) {
        String col = fieldUpper(row, 10);
        String mov = fieldUpper(row, 9);
        return col.contains("TARJETA") || mov.contains("TARJETA");
    }

    private boolean isCodi(String[] row) {
        String col = fieldUpper(row, 10);
        String mov = fieldUpper(row, 9);
        return col.contains("CODI")
                || col.contains("DIMO")
                || mov.contains("CODI")
                || mov.contains("DIMO");
    }

    private boolean isTransfer(String[] row) {
        String col = fieldUpper(row, 10);
        String mov = fieldUpper(row, 9);
        return col.contains("TRANSFERENCIA") || mov.contains("TRANSFERENCIA");
    }

    private static String fieldUpper(String[] row, int idx) {
        // Locale.ROOT keeps the upper-casing the same whatever the default locale. Trimming lets
        // padded text like " efectivo " still match EFECTIVO.
        if (row == null || row.length <= idx || row[idx] == null) return "";
        return row[idx].trim().toUpperCase(Locale.ROOT);
    }
}
