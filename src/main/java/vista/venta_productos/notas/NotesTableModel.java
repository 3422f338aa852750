/*
 * Exposes a list of Nota objects to a JTable as three columns: id, date and comment text. The
 * model holds one list and mutates it in place. setNotes, addNote and removeNote change that list
 * and fire a full data-changed event so views and sorters refresh. findNote maps an id shown in
 * the table back to its Nota object.
 */
package vista.venta_productos.notas;

import api.AppStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import modelo.nota.Nota;

public final class NotesTableModel extends AbstractTableModel
{
    private final String[] columnNames = {

            AppStrings.ID_LABEL,
            "FECHA",
            "NOTA"
    };

    /**
     * Row order is list order; the constructor keeps the caller's list itself, not a copy.
     */
    private ArrayList<Nota> notes;

    public NotesTableModel(){this.notes = null;}

    public NotesTableModel(ArrayList<Nota> notes){this.notes = notes;}

    @Override
    public final int getColumnCount () {
        return this.columnNames.length;
    }

    @Override
    public final int getRowCount () {
       return this.notes == null ? 0 : this.notes.size();
    }

    @Override
    public final Object getValueAt (int row,int col) {

        if(this.getRowCount() == 0){return null;}

        Nota nota = this.notes.get(row);
        switch (col) {
            case 0:
                return nota.getId();
            case 1:
                return nota.getFecha();
            case 2:
                return nota.getComentario();
            default:
                return null;
        }
    }

    @Override
    public final void setValueAt (Object aValue, int row, int col) {
      Nota nota = this.notes.get(row);
        switch (col) {
            case 0:
               // Column 0 expects an Integer and the other columns a String. Since isCellEditable
               // is not overridden, the table never edits cells itself.
               nota.setId((int)aValue);
               break;

            case 1:
                nota.setFecha((String)aValue);
                break;

            case 2:
                nota.setComentario((String)aValue);
                break;

            default:
                break;
        }
        fireTableRowsUpdated(row, row);

    }

    @Override
    public final String getColumnName (int index) {
      return  this.columnNames[index];
    }

    @Override
    public final Class getColumnClass (int col) {
        // Reporting Integer for the id column makes row sorters compare ids numerically, so 10
        // sorts after 9 instead of before it as text would.
        if(col  == 0)
        {
            return  Integer.class;
        }else{
            return  String.class;
        }

    }


    public final Nota findNote(int id)
    {
        int index = -1;
        ArrayList<Nota> notes_ = this.notes;
        // Linear scan; with duplicate ids the first match wins.
        for (int i = 0; i < this.getRowCount(); i++)
                  {
                      Nota nota = this.notes.get(i);
                      if (nota.getId() == id)
                      {
                          index = i;
                          break;
                      }
                  }

        // an unknown id ends up as get(-1), which throws
        return notes_.get(index);
    }

    public final  void setNotes(ArrayList<Nota> notes)
    {

        // The list is cleared and refilled in place rather than replaced, so the caller's list is
        // not shared with the model afterwards.
        if(this.getRowCount() > 0)
        {
            this.notes.clear();
            this.fireTableDataChanged();
        }
        this.notes.addAll(notes);
        this.fireTableDataChanged();
    }

    final void addNote(Nota nota)
    {
        this.notes.add(nota);
        this.fireTableDataChanged();
    }

    final void removeNote(Nota nota)
    {
        // Removal uses Nota.equals, and only the first equal element is removed.
        this.notes.remove(nota);
        this.fireTableDataChanged();
    }

}
