/*
 * Table model backed by a list of String[] rows as returned by the order query. It displays the
 * first five values of each row and converts the id to Integer and the total to Float so that
 * sorting is numeric. Dates are cut to the part before the first space. The panel drives it
 * through cargarFilas, limpiar and eliminarFila, and looks rows up by id with getFilaPorId.
 */
package vista.compras_proveedor.pedidos;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public final class PedidosTableModel
        extends AbstractTableModel {

    /**
     * The column count comes from this array. Columns 5 and 6 in getValueAt and setValueAt are
     * never requested through the table.
     */
    private final String[] columnas
            = {
                "#", AppStrings.SUPPLIER_LABEL, "USUARIO",
                "FECHA", AppStrings.TOTAL_LABEL
            };

    private ArrayList<String[]> filas;

    /**
     * The list passed in is kept and later mutated by cargarFilas and limpiar. The panel passes a
     * new empty ArrayList.
     */
    public PedidosTableModel(ArrayList<String[]> filas) {
        this.filas = filas;
    }

    @Override
    public int getColumnCount() {
        return this.columnas.length;
    }

    @Override
    public int getRowCount() {
        
        if (this.filas == null) {
            return 0;
        }
        
        return this.filas.size();
    }

    /**
     * Cells are parsed on every read. A non-numeric id or total throws NumberFormatException.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        if (this.getRowCount() == 0) {
            return null;
        }

        String[] fila = this.filas.get(rowIndex);

        switch (columnIndex) {
            case 0:
                return Integer.parseInt(fila[0]);

            case 1:
                return fila[1];

            case 2:
                return fila[2];

            case 3:

                // Keeps only the text before the first space, so a value of the form "D T" is
                // shown as "D". An empty string is returned unchanged.
                String fecha = fila[3];

                if (!fecha.isEmpty()) {
                    fecha = fecha.split(" ")[0];
                }

                return fecha;

            case 4:
                return Float.parseFloat(fila[4]);

             case 5:
                return fila[5];
                
            case 6:
                String fechaEnt = fila[6];

                if(!fechaEnt.isEmpty()) fechaEnt = fechaEnt.split(" ")[0];

                return fechaEnt; 
        }

        return null;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // The backing arrays are String[] seen through an Object[] reference, so storing a
        // non-String value throws ArrayStoreException.
        Object[] fila = this.filas.get(rowIndex);

        switch (columnIndex) {

            case 0:
                fila[0] = value;
                break;

            case 1:
                fila[1] = value;
                break;

            case 2:
                fila[2] = value;
                break;

            case 3:
                fila[3] = value;
                break;

            case 4:
                fila[4] = value;
                break;
        
            case 5:
                fila[5] = value;
                break;        

            case 6:
                fila[6] = value;
                break;        
    }

        this.fireTableCellUpdated(rowIndex, columnIndex);
    }

    @Override
    public String getColumnName(int column) {
        return this.columnas[column];
    }

    @Override
    public Class getColumnClass(int columnIndex) {
     
        if(columnIndex == 0) return Integer.class;

        if(columnIndex == 4) return Float.class;

        return String.class;
    }
    
    /**
     * Clears the list and then appends the new rows into the same list instance. Because limpiar
     * fires only when rows existed, the final fireTableDataChanged is needed when loading into an
     * empty model.
     */
    public void cargarFilas(ArrayList<String[]> filas) {
        this.limpiar();

        this.filas.addAll(filas);
        this.fireTableDataChanged();
    }
    public void limpiar() {
        if (this.getRowCount() > 0) {
            this.filas.clear();
            this.fireTableDataChanged();
        }
    }

 
    /**
     * Parses the id of each row and removes every row that matches, firing a full data change
     * after each removal.
     */
    public void eliminarFila(int idRow) {
        
        for (int a = 0; a < this.filas.size(); a++) {
            
            int id = Integer.parseInt(this.filas.get(a)[0]);
            
            if(id == idRow) {
                this.filas.remove(a);
                this.fireTableDataChanged();
            }
        }
    }
    
    /**
     * Precondition: a row with this id exists. Otherwise indiceFila stays -1 and get(-1) throws
     * IndexOutOfBoundsException.
     */
    public String[] getFilaPorId(int id) {
        
        ArrayList<String[]> filas = this.filas;
        int indiceFila = -1;
        
        for(int a=0 ; a<this.getRowCount() ; a++) {
            
            if(Integer.parseInt(filas.get(a)[0]) == id) {
              indiceFila = a;
              break;
            }
        }
        
        return this.filas.get(indiceFila);
    }
}
