/*
 * JTable whose columns widen as cells are rendered, so each column's preferred width grows to fit
 * its widest rendered cell; this code never shrinks it.
 */
package vista.reportes.traspasos.productos;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class ProductosTable extends JTable{
    private ProductosPanel panel;

    ProductosTable(ProductosPanel panel,ProductosTableModel modelo){
        super(modelo);
        this.panel=panel;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer,int row,int column){
        if (row<0) {
            return null;
        }
        Component componente=super.prepareRenderer(renderer,row,column);
        TableColumn tableColumn=getColumnModel().getColumn(column);
        // Example: a 90-pixel cell with 1 pixel of spacing lifts a 75-pixel column to 91, while a
        // narrower cell leaves the width unchanged.
        tableColumn.setPreferredWidth(Math.max(componente.getPreferredSize().width+getIntercellSpacing().width, tableColumn.getPreferredWidth()));
        return componente;
    }
}
