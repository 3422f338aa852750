package vista.productos.classification;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import modelo.producto.Classification;

/**
 * modelo de la tabla de clasificaciones
 */
public final class ClassificationTableModel extends AbstractTableModel {

    // Nombre de las columnas
    private String[] columnNames = {AppStrings.ID_LABEL, AppStrings.CLASSIFICATION_LABEL};
    /**
     * The same list the panel and dialog hold; add and remove change it directly.
     */
    private ArrayList<Classification> classifications;

    /**
     * crea el modelo del table de clasificación
     * @param classifications nueva lista de clasificaciones
     */
    public ClassificationTableModel(ArrayList<Classification> classifications) {
        this.classifications = classifications;
    }

    @Override
    public final int getColumnCount() {
        return columnNames.length; // El número de columnas es 2
    }

    @Override
    public final int getRowCount() {
        if (classifications == null) {
            return 0;
        }
        return classifications.size(); // El número de filas depende del tamaño de la lista
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        // Covers a null list, which reports 0 rows.
        if (getRowCount() == 0) {
            return null;
        }
        // Obtener el objeto Classification de la fila actual
        Classification classification = classifications.get(rowIndex);

        // Devolver el valor según la columna
        switch (columnIndex) {
            case 0:
                return classification.getId(); // Columna ID
            case 1:
                return classification.getDescripcion(); // Columna Nombre
            default:
                // Unknown columns yield an empty string rather than null.
                return "";
        }
    }

    /**
     * AbstractTableModel reports no cell as editable, so only direct calls reach this. Column 0
     * needs an Integer value because of the (int) cast.
     */
    @Override
    public final void setValueAt(Object value, int rowIndex, int columnIndex) {

        Classification classification = classifications.get(rowIndex);
        switch (columnIndex) {
            case 0: // ID
                classification.setId((int) value);
                break;
            case 1: // Nombre
                classification.setDescripcion((String) value);
                break;
        }
        fireTableRowsUpdated(rowIndex, rowIndex); // Notificar la actualización de la fila      
    }

    @Override
    public final String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    @Override
    public final Class getColumnClass(int columnIndex) {
        // Devolver el tipo de dato según la columna
        if (columnIndex == 0) {
            return Integer.class; // La columna ID es de tipo entero
        }
        return String.class; // La columna Nombre es de tipo String

    }

    /**
     * Agrega una nueva clasificación a la lista de clasificaciones
     * @param classification
     */
    public final void addClassification(final Classification classification) {
        classifications.add(classification);
        fireTableDataChanged();
    }

    /**
     * @param classification clasificación a actualizar si está en la lista
     * pinta la fila
     */
    public final void updateRow(final Classification classification) {

        // indexOf relies on Classification.equals. If the same instance is passed, set only puts
        // it back, and the row is repainted.
        int index = classifications.indexOf(classification);
        if (index != -1) {
            classifications.set(index, classification);
            fireTableRowsUpdated(index, index);
        }

    }

    /**
     * elimina la clasificación con el id dado si ya esta cargada en el table
     */
    public final void removeClassification(final int id) {
        // Buscar el índice de la clasificación en la lista
        int index = -1;
        // Stops at the first row with the id; an id that is not in the table changes nothing.
        for (int i = 0; i < getRowCount(); i++) {
            if (classifications.get(i).getId() == id) {
                index = i;
                break;
            }
        }

        // Si la clasificación está en la lista, eliminarla y notificar al JTable
        if (index != -1) {
            classifications.remove(index);
            // Uses a full data change because the row count shrinks and the rows after it shift.
            fireTableDataChanged();
        }
    }

    /**
     * @param name nombre de la clasificación para referencia en la tabla
     * @return
     */
    final boolean containsName(String name) {

        // Exact, case-sensitive comparison, so "Bebidas" and "BEBIDAS" count as different names.
        return classifications.stream().anyMatch(
                t -> t.getDescripcion().equals(name));

    }

    /**
     * retorna la clasificación de la fila
     *
     * @param row
     * @return
     */
    final Classification getClassification(int row) {
        // Checked here so that the message includes the bad row index.
        if (row < 0 || row >= classifications.size()) {
            throw new IndexOutOfBoundsException("Índice de fila fuera de rango: " + row);
        }
        return classifications.get(row);
    }
    

}
