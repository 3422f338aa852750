/*
 * Table for the presentation report that widens each column to fit the widest cell drawn so far.
 */
package vista.reportes.compras5;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

final class PresentationReportTable extends JTable{
    private PresentationReportPanel owner;
    PresentationReportTable(PresentationReportPanel owner, SummaryTableModel model) {
        super(model);
        this.owner = owner;
    }
    
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
        Component comp = super.prepareRenderer(renderer, row, col);
        // If getColumn is given an out-of-range index, the exception is ignored and the rendered
        // component is still returned.
        try{
            int width = comp.getPreferredSize().width;
            TableColumn column = getColumnModel().getColumn(col);
            // Preferred width becomes the larger of cell width plus spacing and the current width,
            // so columns never shrink.
            column.setPreferredWidth(Math.max(width + getIntercellSpacing().width, column.getPreferredWidth()));
        } catch(ArrayIndexOutOfBoundsException e){}
        return comp;
    }
    
}
