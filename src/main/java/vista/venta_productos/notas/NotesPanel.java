/*
 * Lets the user list, search, add, edit and remove notes in a table backed by a NotesTableModel.
 * The search field rebuilds a row filter on each key release, and Enter jumps to the first
 * matching row. The add button asks for a text, inserts a new Nota for the panel's employee and
 * appends it to the model. The sync button replaces all rows with the notes returned by
 * findAllVisible. A right-click menu on the table edits or removes the selected note, which is
 * looked up by the id shown in column 0.
 */
package vista.venta_productos.notas;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.OptionDialog;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.cliente.Employee;
import modelo.nota.Nota;

public final class NotesPanel extends JPanel implements ActionListener
{
    private JTable table;
    private NotesTableModel model;
    private RestrictedTextField searchField;
    private JPanel topPanel;
    private IconLabel searchLabel;
    private IconButton addButton;
    private IconButton syncButton;

    /**
     * Recorded as the owner of each note created through the add button.
     */
    private Employee employee;

    public NotesPanel(Employee employee)
    {
        super ( new BorderLayout() );

        this.employee = employee;
        // The model starts with this empty list, so the table is blank until setNotes or the sync
        // button fills it.
        ArrayList<Nota> notes = new ArrayList<>();
        this.model = new NotesTableModel(notes);

        this.table = new JTable(this.model)
        {
            // widens each column to fit its widest rendered cell
            @Override
            public final Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);

                try {
                    int rendererWidth = c.getPreferredSize().width;
                    TableColumn tableColumn = this.getColumnModel().getColumn(column);
                    // The width only ever grows: Math.max keeps the larger of the current
                    // preferred width and the cell's width plus intercell spacing, so a long note
                    // widens its column for good.
                    tableColumn.setPreferredWidth(
                            Math.max(rendererWidth + this.getIntercellSpacing().width,
                                    tableColumn.getPreferredWidth()));

                } catch (ArrayIndexOutOfBoundsException e) {
                }

                return c;
            }
        };
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Column 0 must stay the id column, because getSelectedNote reads the id from view column
        // 0.
        this.table.getTableHeader().setReorderingAllowed(false);
        this.table.setAutoCreateRowSorter(true);
        this.table.setFont(new Font( AppStrings.FONT_FAMILY , Font.BOLD,15));
        this.table.setRowHeight(27);

        this.topPanel = new JPanel();
        this.searchField = new RestrictedTextField("", 27, 25, 14);
        this.searchField.setAllowedChars(new char[]{'#', ' ', '.', '@', '-', '/', '&'}, false);
        this.searchLabel =
                new IconLabel(AppStrings.SEARCH_LABEL + " : "
                                        , 20);
        // With setLabelFor, the mnemonic B (Alt+B in most look and feels) moves focus to the
        // search field.
        this.searchLabel.setDisplayedMnemonic ( KeyEvent.VK_B );
        this.searchLabel.setLabelFor ( this.searchField );
        this.addButton = new IconButton( AppStrings.ADD_LABEL + " NOTA", "/i/addNote_25x25.png", "");
        this.syncButton = new IconButton("","/i/sync_20x20.png","");

        this.topPanel.add(this.searchLabel);
        this.topPanel.add(this.searchField);
        this.topPanel.add(this.syncButton);
        this.topPanel.add(this.addButton);
        this.add(this.topPanel,BorderLayout.NORTH);
        this.add(new JScrollPane(this.table));

        //-- LISTENERS AREA
        this.searchField.addKeyListener(new KeyAdapter(){

            @Override
            public final void keyReleased(KeyEvent e) {

                // Enter does not re-filter; every other released key, including Backspace,
                // re-filters on the whole current text.
                if (e.getKeyChar() != KeyEvent.VK_ENTER) {
                    filter(searchField.getText());
                }
            }

            @Override
            public final void keyTyped(KeyEvent e) {

                // Enter hands focus to the table and selects view row 0, the first row left after
                // filtering and sorting; with no rows nothing happens.
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }


            }

        });

        this.addButton.addActionListener(this);
        this.syncButton.addActionListener(this);

        final JPopupMenu menu = new JPopupMenu();
        JMenuItem remove = new JMenuItem( AppStrings.DELETE_LABEL + " NOTA" , AppUtils.loadIcon("deleteNote_25x25.png"));
        remove .addActionListener ( l -> {

            if(this.hasSelection())
                {
                    // hide(false) is called on the note before it leaves the model; when
                    // getSelectedNote returns null, nothing happens.
                    Nota nota = this.getSelectedNote();
                    if(nota != null) {
                        nota.hide(false);
                        this.model.removeNote(nota);
                    }
                }else
                {
                    AppUtils.showMessage("NOTA", "FAVOR DE SELECCIONAR LA NOTA A ELIMINAR",3);
                }

            } );

        JMenuItem update = new JMenuItem( AppStrings.UPDATE_LABEL + " NOTA" , AppUtils.loadIcon("editNote_25x25.png"));
        update .addActionListener ( l -> {

            if(this.hasSelection())
            {
                Nota nota = this.getSelectedNote();
                if(nota != null) {
                    // The dialog starts with the current text. Cancelling (null) or clearing the
                    // text leaves the note unchanged; otherwise the text is stored in upper case
                    // and the whole table is repainted.
                    String comentario = OptionDialog.showInputDialog(this,"NUEVA NOTA",nota.getComentario());
                    if(comentario != null)
                    {
                        if( !comentario.isEmpty())
                        {
                            nota.updateComentario(comentario.toUpperCase());
                            this.model.fireTableDataChanged();
                        }
                    }
                }
            }else
            {
                AppUtils.showMessage("NOTA", "FAVOR DE SELECCIONAR LA NOTA A ACTUALIZAR",3);
            }

        } );

        menu.add ( remove );
        menu.add ( update );

        table.setComponentPopupMenu(menu);


    }

    /**
     * Replaces the auto-created sorter on every call, so any sort order the user chose is reset.
     * The text is matched literally as a substring in any column and is case-sensitive; empty
     * text shows all rows.
     */
    public final void filter ( String filter )
    {
        TableRowSorter<TableModel> tr =
                new TableRowSorter<> ( this.table.getModel() );
        tr.setRowFilter ( RowFilter.regexFilter ( Pattern.quote ( filter ) ) );
        this.table.setRowSorter(tr);
    }


    private Nota getSelectedNote()
    {
       // The row is a view index; table.getValueAt converts it to the model row, so the right note
       // is found even when the table is sorted or filtered.
       int row = this.table.getSelectedRow();
       if(row >= 0  && row < this.table.getRowCount())
        {
            try
            {
                int id = Integer.parseInt(this.table.getValueAt(row,0).toString());
                return this.model.findNote(id);
            }catch (Exception e)
            {
                return null;
            }
        }else
        {
            return null;
        }

    }

    private boolean hasSelection ()
    {
        if ( this.table.getSelectedRow () < 0 || this.table.getSelectionModel ().isSelectionEmpty () )
        {
            return false;
        }
        return true;
    }

    /**
     * Delegates to the model, which copies the given notes into its own list.
     */
    public final void setNotes(ArrayList<Nota> notes){ this.model.setNotes(notes); }

    @Override
    public final void actionPerformed ( ActionEvent evnt )
    {
        if(evnt.getSource() == this.addButton) {
           String str =  (String)OptionDialog.showInputDialog(this
                    , "NOTA"
                    , "INGRESE LA NOTA"
                    ,3
                    , AppUtils.loadIcon("notas_35x35.png")
                    , null
                    , "COMRAR MAS ...");
           // Cancelling (null) or entering nothing adds no note.
           if(str != null) {
               if(!str.isEmpty())
               {
                   // The note is stamped with the employee and the current date formatted by
                   // AppUtils, and its text is stored in upper case.
                   Nota nota = new Nota(this.employee, AppUtils.formatDate(new Date()),str.toUpperCase(),true);
                   // insert's return value becomes the id before the note reaches the model, so
                   // getSelectedNote can later find it by that id.
                   nota.setId(nota.insert());
                   this.model.addNote(nota);
               }
           }
        }

        if(evnt.getSource() == this.syncButton)
        {
            // Replaces every row, since setNotes clears the model's list before adding the fetched
            // notes.
            this.setNotes(new Nota().findAllVisible());
        }
    }
}
