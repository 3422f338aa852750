/*
 * Builds the brand browser: a search field above a single-selection table, backed by a
 * BrandTableModel over the caller's brand list, plus a right-click menu. Typing in the search
 * field refilters the rows, and Enter jumps to the first visible row. Edit and delete follow one
 * path: a selection check, then getSelectedBrand maps the view row back to a model row, then a
 * guard refuses the default brand. Changes go to the model, which fires table events so the view
 * repaints.
 */
package vista.productos.brand;

import api.AppFonts;
import api.AppStrings;
import api.AppUtils;
import api.HighlightCellRenderer;

import telrotia.ConfirmDialog;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;
import telrotia.TextInputDialog;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.producto.Marca;

public final class BrandPanel extends JPanel
{
    protected JTable table;
    private BrandTableModel model;
    private List<Marca> brands;
    private IconLabel searchLabel;
    private RestrictedTextField searchField;
    private JPanel topPanel;

    public BrandPanel(List<Marca> brands )
    {
        super(new BorderLayout());     
        this.brands = brands;
        this.topPanel=new JPanel(new BorderLayout());
       
        model = new BrandTableModel(this.brands);
        table = new BrandTable(this,model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        // No sorter exists until filter installs one, so until then view and model row indexes are
        // the same.
        table.setAutoCreateRowSorter(false);  
        table.setFont(AppFonts.getFont());
        table.setRowHeight(20);    
            
        searchLabel=new IconLabel(AppStrings.SEARCH_LABEL+" : ");
        // Because of setLabelFor, the B mnemonic moves focus to the search field.
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        searchField=new RestrictedTextField("", 6, 20, 14);
        searchLabel.setLabelFor(searchField);
        char[] allowed={'#',' ','.','@','-','/','&'};
        searchField.setAllowedChars(allowed, false);
        // Only column 1 reports String.class, so this renderer applies to the brand column; the
        // Integer id column keeps the default renderer.
        table.setDefaultRenderer(String.class, new HighlightCellRenderer(searchField,1));
        topPanel.add(searchLabel, BorderLayout.WEST);
        topPanel.add(searchField);
        super.add(this.topPanel,BorderLayout.NORTH);

        JScrollPane scrollPane = new JScrollPane(table);
        super.add(scrollPane, BorderLayout.CENTER);       

        searchField.addKeyListener(new KeyAdapter(){
            @Override
            public final void keyReleased(KeyEvent ev){
                // Refilters after every key except Enter, which keyTyped handles.
                if(ev.getKeyChar()!= KeyEvent.VK_ENTER){
                    String text=searchField.getText();
                    filter(text);
                }
            }
            @Override
            public final void keyTyped(KeyEvent ev){
                if(ev.getKeyChar()== KeyEvent.VK_ENTER){
                    // Selects view row 0, the first row that passes the current filter; this is
                    // skipped when the filter left no rows, because JTable.setRowSelectionInterval
                    // throws on an out-of-range row.
                    if(table.getRowCount()>0){
                        table.requestFocus();
                        table.setRowSelectionInterval(0,0);
                    }
                }
            }
        });

        //**menu popup */
        JPopupMenu menu=new JPopupMenu();
        JMenuItem deleteItem = new JMenuItem(AppStrings.DELETE_LABEL, AppUtils.loadIcon("delete_25x25.png"));
        deleteItem.addActionListener(ev->deleteSelected());
        JMenuItem updateItem = new JMenuItem(AppStrings.UPDATE_LABEL, AppUtils.loadIcon("update_25x25.png"));
        updateItem.addActionListener(ev -> editSelected());

        menu.add(deleteItem);
        menu.add(updateItem);

        table.addMouseListener(new MouseAdapter(){

            @Override
            public final void mouseReleased(MouseEvent ev){
                showPopup(ev, menu);
            }
            @Override
            public final void mousePressed(MouseEvent ev){
                showPopup(ev, menu);
            }

            // The trigger is checked on both press and release because platforms differ on which
            // event reports isPopupTrigger.
            private void showPopup(MouseEvent ev, JPopupMenu menu){
                if(ev.isPopupTrigger()){
                    int row=table.rowAtPoint(ev.getPoint());
                    //si se hace clic fuera de los registros
                    if(row < 0|| row >= table.getRowCount()){
                        table.clearSelection();
                    }else{
                        table.setRowSelectionInterval(row, row);
                    }

                    if(hasSelection()){
                        menu.show(ev.getComponent(), ev.getX(), ev.getY());
                    }
                }
            }
        });
    }

    /**
     * The text is matched literally and case-sensitively anywhere in any column, including the
     * id. Empty text shows every row. Each call replaces the sorter.
     */
    public final void filter(String textFilter){
        TableRowSorter<TableModel> trs=new TableRowSorter<>(table.getModel());
        // Pattern.quote makes characters from the allowed set, such as '.', match only themselves;
        // for example "3.5" matches only cells that contain that exact text.
        trs.setRowFilter(RowFilter.regexFilter(Pattern.quote(textFilter)));
        table.setRowSorter(trs);
    }
    
    private void updateBrand(Marca brand)
    {
        model.updateBrand(brand);
    }

    public final void addBrand(Marca brand)
    { 
        model.addBrand(brand);
    }

    private Marca getSelectedBrand()
    {
        // Returns null when nothing is selected. The view index must be converted because a filter
        // hides rows: with brands A, B and C filtered down to C, view row 0 is model row 2.
        int viewRow = table.getSelectedRow();
        if (viewRow != -1) 
        {
            // Convertir índice de vista → modelo
            int modelRow = table.convertRowIndexToModel(viewRow);
            BrandTableModel model = (BrandTableModel) table.getModel();     
            return model.brandAt(modelRow);
        }
        return null;
    }

    public final void editSelected()
    {
        
        if (this.hasSelection())
        {         
            Marca report = this.getSelectedBrand();
            if(report==null){return;}
            
            // Refuses the default brand: any id of 1 or less, or a description equal to
            // NO_BRAND_LABEL ignoring case.
            if(report.getId()<=1 ||(report.getDescripcion()!=null && report.getDescripcion().equalsIgnoreCase(AppStrings.NO_BRAND_LABEL))){
                AppUtils.showWarning(AppStrings.BRAND_LABEL, "NO SE PUEDE MODIFICAR LA MARCA POR DEFECTO",3);
                return;
            }  
            TextInputDialog tInput=new TextInputDialog(AppStrings.BRAND_LABEL, "marca_35x35.png");
            // The current description is the starting text; an empty result leaves the brand
            // unchanged.
            tInput.askText(AppUtils.ownerWindow(this), report.getDescripcion());
            String input=tInput.getInput();
            if(!input.isEmpty()){
                // The duplicate check is exact and case-sensitive, so a name that differs from an
                // existing one only in case passes.
                if(!brandExists(input)){
                    // The Marca object changes first; updateBrand then finds it in the list and
                    // fires a row update so the table repaints.
                    report.actualizarDescripcion(input);
                    this.updateBrand(report);
                    AppUtils.showInfo(AppStrings.BRAND_LABEL, "MARCA ACTUALIZADA", 3);
                }else{
                    AppUtils.showWarning(AppStrings.BRAND_LABEL, "YA EXISTE LA MARCA, VERIFIQUE",3);
                }
            }            
        } 
        else
        {
            AppUtils.showWarning(AppStrings.BRAND_LABEL, "SELECCIONE LA MARCA A ACTUALIZAR",3);
        }
    }

    public final void deleteSelected()
    {
        if(!this.hasSelection())
        {
            AppUtils.showWarning(AppStrings.BRAND_LABEL, "SELECCIONE LA MARCA A ELIMINAR",3);
            return;
        }   
        Marca report = this.getSelectedBrand();
        if(report==null){return;}
        
        if(report.getId()<=1 ||(report.getDescripcion()!=null && report.getDescripcion().equalsIgnoreCase(AppStrings.NO_BRAND_LABEL))){
            AppUtils.showWarning(AppStrings.BRAND_LABEL, "NO SE PUEDE ELIMINAR LA MARCA POR DEFECTO",3);
            return;
        } 
        
        ConfirmDialog cDialog = new ConfirmDialog(
                AppUtils.ownerWindow(this),
                AppStrings.DELETE_LABEL + " " + AppStrings.BRAND_LABEL,
                "¿DESEA ELIMINAR LA MARCA \"" + report.getDescripcion() + "\"?\n" +
                "LOS PRODUCTOS ASOCIADOS SE OCULTARÁN.",
                AppUtils.loadIcon("delete_50x50.png")
        );
        int result = cDialog.getResult();  
        // Any result other than YES_OPTION stops here, before anything is removed.
        if(result!=JOptionPane.YES_OPTION){return;}
        
        // The row is removed from the model by id only when eliminar reports success, so a failure
        // leaves the table as it was.
        boolean isOK=report.eliminar();
        if(isOK)
        { 
            this.model.removeBrand(report.getId());
           AppUtils.showInfo(AppStrings.BRAND_LABEL, "MARCA ELIMINADA",3);
        }
        else
        {
           AppUtils.showWarning(AppStrings.BRAND_LABEL, "NO SE PUDO ELIMINAR LA MARCA",3);
        }          
    } 

    public final boolean brandExists(String brand){
       return model.containsName(brand);
    }

    public final boolean hasSelection(){
        if(!table.getSelectionModel().isSelectionEmpty()){
            return true;
        }
        return false;
    }
}
