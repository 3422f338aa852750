package vista;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Tabla  : Muestra los pagos realizados de una compra o venta. Cada fila es un
 * Pago.
 */
final class PaymentsTable extends JTable{
    // Atributos
    private PaymentsPanel owner;
    
    // Constructor
    PaymentsTable(PaymentsPanel owner, PaymentsTableModel model) {
        super(model);
        this.owner = owner;
    }
    
    // Métodos
   /**
    * Ensancha la columna hasta el ancho preferido del contenido renderizado.
    */
    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        // Each render widens the column to fit the widest cell drawn so far. The width never
        // shrinks. A column index missing from the column model leaves the width unchanged.
        Component component = super.prepareRenderer(renderer, row, column);
        try{
            int rendererWidth = component.getPreferredSize().width;
            TableColumn tableColumn = getColumnModel().getColumn(column);
            tableColumn.setPreferredWidth(
            Math.max (rendererWidth + getIntercellSpacing().width,tableColumn.getPreferredWidth()));
        }catch(ArrayIndexOutOfBoundsException ex){}
        return component;
    }
}
