/*
 * A JTable that widens each column as its cells are rendered, so columns grow to fit the widest
 * content seen so far and never shrink. Render requests with a row or column index outside the
 * current range return null and log an error instead of throwing. An IndexOutOfBoundsException
 * raised during the base preparation is handled the same way.
 */
package vista.reportes.detalle;

import api.AppUtils;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class ProductTable extends JTable {
    
    private ProductSearchPanel panel;
    
    ProductTable(final ProductSearchPanel panel, final ProductTableModel tm){
        super(tm);
        this.panel= panel;
    }

    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex){
        Component c = null;
        try {
            // Verificar si los índices están dentro de los límites válidos
            if (rowIndex >= 0 && rowIndex < getRowCount() && 
                vColIndex >= 0 && vColIndex < getColumnCount()) {
                
                c = super.prepareRenderer(renderer, rowIndex, vColIndex);
                if (c != null) {
                    int rendererWidth = c.getPreferredSize().width;
                    TableColumn tableColumn = getColumnModel().getColumn(vColIndex);
                    // Example: a 90-pixel cell with a 1-pixel gap sets the width to the larger of
                    // 91 and the current preferred width.
                    tableColumn.setPreferredWidth(Math.max(rendererWidth + this.getIntercellSpacing().width, tableColumn.getPreferredWidth()));
                }
            } else {
                // Log el error pero no interrumpir la ejecución
                String msg = "JPTDV: Índice de fila o columna no válido. Fila: " + rowIndex + ", Columna: " + vColIndex;
                AppUtils.logError();
            }
        } catch (IndexOutOfBoundsException e) {
            String msg = "JPTDV: Error al preparar el renderizador. Fila: " + rowIndex + 
                        ", Columna: " + vColIndex + ". " + e.getMessage();
            AppUtils.logError();
        }
        return c;
    }
    
}
