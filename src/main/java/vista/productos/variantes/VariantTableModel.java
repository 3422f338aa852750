package vista.productos.variantes;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import modelo.variante.Variant;

public final class VariantTableModel extends AbstractTableModel {

    private String[] columnNames = {AppStrings.ID_LABEL, "VARIANTE"};
    private ArrayList<Variant> variants;

    public VariantTableModel(ArrayList<Variant> variants) {
        super();
        this.variants = variants;
    }

    // returns the number of columns on the table
    @Override
    public final int getColumnCount() {
        return columnNames.length;
    }

    // returns the number of rows on the table
    @Override
    public final int getRowCount() {
        if (variants == null) {
            return 0;
        }
        return variants.size();
    }

    // returns the value for a specific position on the table
    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // no row
        if (getRowCount() == 0) {
            return null;
        }

        Variant variant = variants.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return variant.getId();
            case 1:
                return variant.getDescripcion();
            default:
                return "";
        }
    }

    // set a new value for a specific position in the table
    @Override
    public final void setValueAt(Object newValue, int rowIndex, int columnIndex) {
        Variant variant = variants.get(rowIndex);
        switch (columnIndex) {
            case 0:
                variant.setId((int) newValue);
                break;
            case 1:
                variant.setDescripcion((String) newValue);
                break;
            default:
                break;
        }

        // notify the table always that a value have changed
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    // return the name of the column according to the value specified
    @Override
    public final String getColumnName(int column) {
        return columnNames[column];
    }

    // returns the class of the column
    @Override
    public final Class getColumnClass(int columnIndex) {
        // id has a integer field
        if (columnIndex == 0) {
            return Integer.class;
        }
        return String.class;
    }

    public void addVariant(Variant variant) {
        variants.add(variant);
        fireTableDataChanged();
    }
    
    public void updateVariant(Variant variant) {
        int index = variants.indexOf(variant); // Busca la posición de la variante
        if (index != -1) { // Si se encuentra en la lista
            variants.set(index, variant); // Reemplaza el objeto con el actualizado
            fireTableRowsUpdated(index, index); // Notifica que la fila fue actualizada
        }
    }

    boolean containsName(String name) {
        return variants.stream().anyMatch(variant -> variant.getDescripcion().equals(name));
    }

    public Variant getVariantAt(int rowIndex) {
        if (rowIndex < 0 || rowIndex >= variants.size()) {
            throw new IndexOutOfBoundsException("Índice de fila fuera de rango: " + rowIndex);
        }
        return variants.get(rowIndex);
    }
    
}
