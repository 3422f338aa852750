package vista.reportes.sales;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

// Comportamiento especial de la tabla detalle de ventas por producto:
// se ajusta el ancho de cada columna conforme al contenido mas ancho
final class DetailTable extends JTable {

    private ProductDetailPanel parent;

    DetailTable(ProductDetailPanel parent, SaleTableModel model) {
        super(model);
        this.parent = parent;
    }

    @Override
    // Ajusta el ancho de las columnas acorde al ancho de los elementos mas grandes
    public Component prepareRenderer(TableCellRenderer renderer, int fila, int columna) {
        Component component = super.prepareRenderer(renderer, fila, columna);
        try {
            int rendererWidth = component.getPreferredSize().width;
            TableColumn column = getColumnModel().getColumn(columna);
            column.setPreferredWidth(Math.max(rendererWidth + getIntercellSpacing().width, column.getPreferredWidth()));
        } catch (ArrayIndexOutOfBoundsException ex) {
            // La columna ya no existe; se ignora
        }
        return component;
    }

}
