package vista.productos.precios;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Tabla de precios por tienda. Como las demás tablas del catálogo, cada columna se ensancha hasta
 * la celda más ancha que se haya pintado.
 */
final class PreciosTable extends JTable
{
    private PreciosTiendasPanel owner;

    PreciosTable(PreciosTiendasPanel owner, PreciosTableModel model)
    {
        super(model);
        this.owner = owner;
    }

    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int row, int column)
    {
        Component c = super.prepareRenderer(renderer, row, column);
        try{
            int rendererWidth = c.getPreferredSize().width;
            TableColumn tableColumn = getColumnModel().getColumn(column);
            tableColumn.setPreferredWidth(Math.max(rendererWidth + getIntercellSpacing().width, tableColumn.getPreferredWidth()));
        }catch(ArrayIndexOutOfBoundsException e){
            // columna oculta: se deja su ancho
        }
        return c;
    }
}
