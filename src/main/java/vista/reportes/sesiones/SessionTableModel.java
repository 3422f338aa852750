/*
 * Adapts a list of HistorialSesion records to a read-only Swing table with seven columns. setRows
 * and clear replace or empty the list and fire the matching table events so attached views
 * repaint, and getValueAt maps each column index to one getter.
 */
package vista.reportes.sesiones;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import modelo.audit.HistorialSesion;

@SuppressWarnings("serial")
public final class SessionTableModel extends AbstractTableModel
{
    
    private final List<HistorialSesion> rows = new ArrayList<>();
    /**
     * The order must match the cases in getValueAt: index 0 is the id and 6 the comment.
     */
    private final String[] columnNames = { "ID", "Usuario", "Fecha", "Status", "ID Caja", "IP", "Comentario" };
    
    public void setRows(List<HistorialSesion> loaded)
    {
        // The entries are copied into the model's own list, so later edits to the caller's list do
        // not reach the table.
        rows.clear();
        rows.addAll(loaded);
        fireTableDataChanged();
    }
    
    public HistorialSesion rowAt(int row)
    {
        return rows.get(row);
    }
    
    public void clear()
    {
        int size = rows.size();
        // Skipped when empty, since a deletion event for rows 0 to -1 would describe no valid
        // range.
        if (size > 0)
        {
            rows.clear();
            fireTableRowsDeleted(0, size - 1);
        }
    }
    
    @Override
    public int getRowCount()
    {
        return rows.size();
    }
    
    @Override
    public int getColumnCount()
    {
        return columnNames.length;
    }
    
    @Override
    public String getColumnName(int column)
    {
        return columnNames[column];
    }
    
    @Override
    public Object getValueAt(int row, int column)
    {
        HistorialSesion s = rows.get(row);
        switch (column)
        {
        case 0:
            return s.getId();
        case 1:
            return s.getIdEmpleado();
        case 2:
            return s.getFecha();
        case 3:
            return s.getStatus();
        case 4:
            return s.getIdCaja();
        case 5:
            return s.getIpAddress();
        case 6:
            // A missing comment is shown as the placeholder text instead of an empty cell.
            if (s.getComentario() != null)
            {
                return s.getComentario();
            }
            else
            {
                return "Ninguno";
            }
        // Columns outside 0 to 6 yield null.
        default:
            return null;
        }
    }
    
    @Override
    public boolean isCellEditable(int row, int column)
    {
        return false;
    }
}
