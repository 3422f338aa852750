/*
 * Table model over a list of ProductoCodigo supplied by the caller. Each row shows a 1-based row
 * number and the code's text. Every mutating method edits that same list in place, then fires a
 * table event so attached views repaint. getCodes returns the live list itself, so callers read
 * and change the same rows the table shows.
 */
package vista.productos.codigos;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import modelo.producto.ProductoCodigo;

public final class CodeTableModel extends AbstractTableModel {

    private String[] columnNames = {"#", "CÓDIGOS ASIGNADOS"};
    protected final ArrayList<ProductoCodigo> codes;

    public CodeTableModel(ArrayList<ProductoCodigo> codes) {
        this.codes = codes;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        // A null list is reported as zero rows rather than failing.
        return codes == null ? 0 : codes.size();
    }

    @Override
    public Object getValueAt(int row, int col) {
        if (getRowCount() == 0) {
            return null;
        }
        ProductoCodigo p = codes.get(row);
        switch (col) {
            case 0:
                // The number column is derived from the index, so row 0 shows 1 and numbers shift
                // after a removal.
                return row + 1;
            case 1:
                return p.getCodigo();

            default:
                return "";
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        ProductoCodigo p = codes.get(row);
        switch (col) {
            // Only column 1 writes back into the ProductoCodigo; other columns still fire a row
            // update.
            case 1:
                p.setCodigo((String) value);
                break;
        }
        fireTableRowsUpdated(row, row);
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Class getColumnClass(int c) {
        if (c == 0) {
            return Integer.class;
        } else {
            return String.class;
        }
    }

    public void addCode(ProductoCodigo product) {
        codes.add(product);
        fireTableDataChanged();
    }

    public void replaceCodes(ArrayList<ProductoCodigo> list) {
        // The list is cleared first, so afterwards it holds exactly the given entries, in their
        // order.
        clearCodes();
        codes.addAll(list);
        fireTableDataChanged();
    }

    void removeRow(int i) {
        codes.remove(i);
        fireTableDataChanged();
    }

    public void clearCodes() {
        codes.clear();
        fireTableDataChanged();
    }

    public ArrayList<ProductoCodigo> getCodes() {
        return codes;
    }

    boolean containsCode(String code) {
        return codes.stream().anyMatch((p) -> {
            // The match is exact and case-sensitive, so "abc" and "ABC" count as different codes;
            // the shown callers pass upper-cased text.
            return p.getCodigo().equals(code);
        });
    }

}
