/*
 * Shows a purchases table backed by ComprasTableModel, a search box that filters the visible rows,
 * and a footer with the summed pending amount of those rows. Each key typed in the search field
 * calls filterRows, which sets a literal regex filter on the table's row sorter and then has
 * updateTotal recompute the payable label. fetchPurchases gets rows through the remote client or
 * the local service and remembers the date range. The selection helpers map the selected view row
 * back to the model through the purchase number in column 0.
 */
package vista.compra;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.RestrictedTextField;
import telrotia.IconLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import javalin.client.CatalogoClient;
import javalin.client.ComprasClient;
import javalin.service.PurchaseService;
import vista.pagos.CellHighlightRenderer;
import vista.pagos.StatusCellRenderer;

/**
 * Panel para visualizar y seleccionar compras del sistema. 
 * Contiene una barra de búsqueda para filtrar los nodos visibles de la tabla  
 * y muestra el total de cuentas por pagar.  
 */
public final class CuentasPagarPanel extends JPanel {
   
  //------ COMPONENTES ------//
  protected JTable table;
  public ComprasTableModel model;
  private IconLabel searchLabel;
  private IconLabel payableLabel;
  private JLabel statusLabel;

  private RestrictedTextField searchField;
  private JPanel searchPanel;
  /**
   * Set by fetchPurchases and returned unchanged by getStartDate and getEndDate; null until the
   * first fetch or when a null date is passed.
   */
  private Date startDate;
  private Date endDate;
  
  //------ VARIABLES ------//
  int commentWidth = 20 * getFontMetrics(getFont()).charWidth('W');
  
  //------ CONSTRUCTOR ------//
  public CuentasPagarPanel() {
    super(new BorderLayout());
    
    //TABLA COMPRAS-----//
    final ArrayList<String[]> data = new ArrayList<>();
    // The list passed here becomes the model's backing list, so appendRows and clearRows later
    // change this same instance.
    model = new ComprasTableModel(data);
    
    final JTable myTable = new ComprasTable(this,model);
    // Column reordering is off so view column indices stay equal to model indices; the renderers
    // below, getSelectedId and updateTotal all address columns by fixed number.
    myTable.getTableHeader().setReorderingAllowed(false);  
    // This sorter turns off header-click sorting but still carries the row filter that filterRows
    // installs.
    final TableRowSorter<TableModel>sorter=new NonSortableRowSorter(this,model);
    myTable.setRowSorter(sorter);
    myTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    myTable.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
    myTable.setRowHeight(18);
    this.table = myTable;    

    //--------------------------------------------//
    searchPanel = new JPanel();
    searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
    searchField = new RestrictedTextField("", 20, 20, 15);
    searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
    this.searchLabel.setLabelFor(searchField);
    this.payableLabel=new IconLabel("CUENTAS POR PAGAR : $0.00","loss_money_25x25.png");
    payableLabel.setHorizontalTextPosition(IconLabel.RIGHT);
    this.searchField.setAllowedChars(new char[]{}, false);
    this.statusLabel=new JLabel("");
    
    searchPanel.add(searchLabel);
    searchPanel.add(searchField);

    this.add(searchPanel, BorderLayout.NORTH);
    this.add(new JScrollPane(table), BorderLayout.CENTER);
    final JPanel pane=new JPanel(new GridLayout(2,1));
    pane.add(statusLabel);
    pane.add(payableLabel);
    this.add(pane, BorderLayout.SOUTH);
    
    // ADD ACTION LISTENERS ------------//

    searchField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        // Every key release except Enter refilters, so the filter and the total follow the text as
        // it is typed or deleted.
        if (e.getKeyChar() != KeyEvent.VK_ENTER) {
          filterRows(searchField.getText());
        }
      }

      
      @Override
      public void keyTyped(KeyEvent e) {
        // Enter moves focus to the table and selects view row 0, the first row left by the current
        // filter.
        if (e.getKeyChar() == KeyEvent.VK_ENTER) {
          var myTable = CuentasPagarPanel.this.table;
          if (myTable.getRowCount() > 0) {
            myTable.requestFocus();// Set focus to the table
            myTable.setRowSelectionInterval(0, 0);// Select the first row
          }
        }
      }

    });
    //---------------------------------//
    
     //------ CELL RENDERERS -------------//
    final TableCellRenderer statusRenderer= new StatusCellRenderer();
    table.getColumnModel().getColumn(7).setCellRenderer(statusRenderer);
    table.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newCurrencyField());
    table.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newCurrencyField());
    final CellHighlightRenderer highlightRenderer=new CellHighlightRenderer();
    highlightRenderer.setBackground(Color.YELLOW);
    // Column 6 holds the pending amount, the same column that updateTotal sums.
    table.getColumnModel().getColumn(6).setCellRenderer(highlightRenderer);

  }

  
  //------------------------------------PUBLIC METHODS -------------------------------------//
  
  /**
   * Filtra las nodos de la tabla comparando el texto de busqueda con los valores
   * de cada celda.
   * @param s texto de busqueda
   */
  public void filterRows(String s) {
    final String text = s != null ? s : "";
    TableRowSorter rowSorter = (TableRowSorter) table.getRowSorter();
    // The sorter set in the constructor is normally reused; a new non-sortable sorter is created
    // only when the table has none.
    if (rowSorter == null) {
      rowSorter = new NonSortableModelRowSorter(this,table.getModel());
      table.setRowSorter(rowSorter);
    }
    
    if (text.isEmpty()) {
      rowSorter.setRowFilter(null);
    } else {
      // Pattern.quote makes the search literal, so characters such as '.' match only themselves;
      // with no column indices every cell is searched, case-sensitively, and a row is kept if any
      // cell contains the text, e.g. "12" keeps purchase 112 and a row whose total is 12.5.
      rowSorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
    }
    updateTotal();

  }
  
  public void updateTotal() {
        float total = 0.0f;
        // getRowCount and getValueAt work on view indices, so rows hidden by the filter are not
        // summed; visible pending values 100.5 and 20 give 120.5.
        int rowCount = table.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            Object value = table.getValueAt(i, 6);
            if (value != null) {
                try {
                    // A value whose text does not parse as a number is skipped and adds nothing.
                    total += Float.parseFloat(value.toString().trim());
                } catch (NumberFormatException e) {
                }
            }
        }
        payableLabel.setText("CUENTAS POR PAGAR : "+AppUtils.formatMoney(total));
    }
 /**
  * Obtiene los datos de la compra seleccionada en la tabla.
  * @return datos de la fila, o null si no hay una compra seleccionada
  */
  public Object[] getSelectedRowData() {  
    final Integer id=getSelectedId();
    // The id read from the view is looked up again in the model by purchase number, so filtering
    // cannot point it at the wrong row; ids of zero or less give null.
    if(id != null && id>0) return model.getRow(id); 
    return null;
  }
  
  public int getSelectedRow(){
    return this.table.getSelectedRow();
  }

  public ArrayList<String[]> fetchPurchases(String status, Date startDate, Date endDate,String barcode,int idProveedor,boolean isCambioFisico, boolean isNotaCredito) {
    this.startDate = startDate;
    this.endDate = endDate;
    // Dates are sent as yyyy-MM-dd strings; a null date stays null on both paths.
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    final String startCad = startDate != null ? sdf.format(startDate) : null;
    final String endCad = endDate != null ? sdf.format(endDate) : null;
    // When CatalogoClient.isCajaAdicionalActiva() is true the search goes through ComprasClient;
    // otherwise the same criteria go to PurchaseService as a parameter map.
    if(CatalogoClient.isCajaAdicionalActiva()){
        return ComprasClient.INSTANCE.searchCompras(status, startCad, endCad, barcode, idProveedor, isCambioFisico, isNotaCredito);
    }else{
        final Map<String,Object> params=new LinkedHashMap<>();
        params.put("estado", status!=null?status:"TODOS");
        params.put("fechaInicio", startCad);
        params.put("fechaFin", endCad);
        params.put("barcode", barcode != null ? barcode : "");
        params.put("idProveedor", idProveedor);
        params.put("isCambioFisico", isCambioFisico);
        params.put("isNotaCredito", isNotaCredito);
        return new ArrayList<>(new PurchaseService().searchCompras(params));
    }
    
  }
  
  public void reset(){
    filterRows("");
    searchField.setText("");
    model.clearRows();
  }
  
  public Integer getSelectedId(){
    final int row = table.getSelectedRow();
    if (row == -1) {
        return null; // Return null if no row is selected
    }
    // The cast relies on model column 0 returning an Integer parsed from the purchase number.
    return (Integer) table.getValueAt(row, 0); // Return the ID from column 0

  }
  
  public boolean hasSelection(){
    return !table.getSelectionModel().isSelectionEmpty();
  }
  
  public Date getStartDate(){
      return startDate;
  }
  
  public Date getEndDate(){
      return endDate;
  }

  //------ PACKAGE-PRIVATE METHODS ------//
  final void setStatus(String s){
      this.statusLabel.setText(s);
  } 
  
}
