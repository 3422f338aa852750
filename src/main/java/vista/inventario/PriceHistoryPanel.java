package vista.inventario;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.event.ListSelectionEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import modelo.producto.PriceHistory;
import modelo.producto.Producto;

/**
 * PriceHistoryPanel se utiliza para mostrar el historial de precio de un producto.<br>
 * information:<br>
 * PriceHistoryPanel is used to display the price history of a product.<br>
 *
 */
public final class PriceHistoryPanel extends JPanel{
    private static final int IMAGE_SIZE = 150;
    private static final int GAP = 15;
    private static final int BIG_ICON_SIZE = 20;
   
    private PriceChangeTableModel historyModel;
    public JTable table;
    private RestrictedTextField searchField;
    private ProductImagePanel productImage;
    private JPanel buttonPanel;
    private IconLabel dateLabel;
    private IconLabel commentLabel;
    private IconButton exportButton;
    private Producto product;//producto al que se le mostrara el historial/information: product to which the history will be presented

 
    public PriceHistoryPanel(){
        super(new BorderLayout());
        historyModel = new PriceChangeTableModel(new ArrayList<>());
        table = new JTable(historyModel){
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component component = super.prepareRenderer(renderer, row, column);
                // ajusta el ancho de la columna al contenido/information: fits the column width to its content
                try {
                    int width = component.getPreferredSize().width;
                    TableColumn tableColumn = getColumnModel().getColumn(column);
                    tableColumn.setPreferredWidth(Math.max(width + getIntercellSpacing().width, tableColumn.getPreferredWidth()));
                } catch (ArrayIndexOutOfBoundsException e) {}
                return component;
            }
        };
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoCreateRowSorter(false);
        table.setFont(new Font(AppStrings.FONT_NAME, Font.PLAIN, 14));
        table.setRowHeight(20);

        searchField = new RestrictedTextField("", 14, 25, 14);
        searchField.setRestrictedChars(new char[]{}, false);
        productImage = new ProductImagePanel(AppUtils.getImage("unknow_150x150.png"), IMAGE_SIZE);
        buttonPanel = new JPanel(new GridLayout(2, 1));
        commentLabel = new IconLabel("", "comentario_25x25.png");
        dateLabel = new IconLabel("", "a/date_selled_25x25.png");
        exportButton = new IconButton("EXPORTAR A CSV", "/i/import_csv_25x25.png", "Exportar a CSV");
        
        addComponentsToMainPanel();
        addColumnRenders();
        addListeners();
    }//constructor

   

    
    /**
     * Obtiene el historial de precio de la fila seleccionada en la tabla.<br>
     * information:<br>
     * Gets the price history of the selected row in the table.<br>
     *
     * @return el historial de la fila seleccionada o null si no se ha seleccionado nada.<br>
     * information: the history of the selected row or null if nothing has been selected.<br>
     * 
     */
    private PriceHistory getSelectedPriceHistory(){

        int rowSelected   = table.getSelectedRow();
        PriceHistory p = null;

        if(rowSelected >= 0){
            
          rowSelected    = table.convertRowIndexToModel(rowSelected);
          p = historyModel.getRow(rowSelected);
         
        }

        return p;
    }//

    
    /**
     * Método para filtrar la tabla de acuerdo al texto dado.<br>
     * information:<br>
     * Method for filtering the table according to the given text.<br>
     * 
     */
    public void filter(String text) {
        TableRowSorter rowSorter=new TableRowSorter(table.getModel());
        rowSorter.setSortKeys(new ArrayList());
        rowSorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
        table.setRowSorter(rowSorter);
    }//

    
    public void setProduct(Producto p){
        product = p;
        if(product!=null)productImage.loadImage(product,IMAGE_SIZE,"");
        else productImage.loadImage(null, IMAGE_SIZE, "");
        
    }//
    
    
    public void setHistory(ArrayList<PriceHistory> history){
        if(history ==null)return;
       
          historyModel.replaceRows(history);
          if(product==null && !history.isEmpty()){
              int idProduct = history.get(0).getIdProducto();//obteniendo el id del producto
              if(idProduct>0){
                    productImage.loadImageById(idProduct,IMAGE_SIZE,"");//carga la imagen del producto sin su precio
              }
          }
       
       
    }//
    
    
    private void addComponentsToMainPanel(){
        JPanel internalPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,GAP,5));
        JLabel label = new IconLabel(AppStrings.SEARCH_LABEL + " : ",BIG_ICON_SIZE);
        label.setDisplayedMnemonic('B');
        label.setLabelFor(searchField);
        internalPanel.add(productImage);
        internalPanel.add(label);
        internalPanel.add(searchField);
        add(internalPanel, BorderLayout.NORTH);
        
        add(new JScrollPane(table), BorderLayout.CENTER);
        
     
      
       internalPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
       internalPanel.add(commentLabel);
       JPanel datePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
       datePanel.add(dateLabel);
       datePanel.add(exportButton);
       buttonPanel.add(internalPanel); 
       buttonPanel.add(datePanel);
       add(buttonPanel,BorderLayout.SOUTH);
   
    }//
    
    
    private void addColumnRenders(){
      
        TableCellRenderer profitRenderer = new ProfitCellRenderer();

        table.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newMoneyField());//precio anterior        
        table.getColumnModel().getColumn(6).setCellRenderer(FormattedNumberField.newMoneyField());//precio nuevo        
        table.getColumnModel().getColumn(7).setCellRenderer(profitRenderer);//utilidad nueva

        // Oculta columnas de la vista/information: hides columns from the view
        table.removeColumn(table.getColumn("ID"));
        table.removeColumn(table.getColumn("UTILIDAD ANT."));
        table.removeColumn(table.getColumn("UTILIDAD NVA."));
        table.removeColumn(table.getColumn("COMENTARIO"));
    
    }//

    
    private void addListeners(){
        searchField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {

                if(e.getKeyChar() != KeyEvent.VK_ENTER){
                   filter(searchField.getText());
                }

            }

            @Override
            public void keyTyped(KeyEvent e) {
             if(e.getKeyChar() == KeyEvent.VK_ENTER && table.getRowCount()>0){
                 table.requestFocus();
                 table.setRowSelectionInterval(0, 0);
             }
            }
            
        });
        
      table.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
          if(!e.getValueIsAdjusting()){
                
                //--------------------------------------actualiza el historial cuando el usuario selecciona un producto 
                boolean selectionIsEmpty = table.getSelectionModel().isSelectionEmpty();
                if(!selectionIsEmpty){

                    PriceHistory p = getSelectedPriceHistory();

                    if(p!=null){
                        //-----------------------------------------------muestra la fecha del movimiento
                        dateLabel.setText(AppUtils.formatDate(p.getFecha()));
                        
                            //--------------para mostrar el comentario con el icono si existe uno disponible
                            String comment = p.getComentario();
                            commentLabel.setText((comment!=null && !comment.trim().isEmpty())?comment:"");
                           
                       // -----------------------------muestra la imagen del producto
                        if(product == null){ 
                            int productId = p.getIdProducto();
                            if(productId > 0){
                                productImage.loadImageById(productId, IMAGE_SIZE, "");//carga la imagen del producto sin su precio
                            }
                        }
                        
                    }
                    
                  
                }


            }
          
      });//
     
      searchField.addFocusListener(new FocusListener() {
          @Override
          public void focusGained(FocusEvent e) {
              searchField.selectAll();
          }

          @Override
          public void focusLost(FocusEvent e) {

          }

      });
     
        //-----------------------------EVENTO DEL BOTON EXPORTAR A CSV    
        exportButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                exportCsv();
            }
            
        });

    } //



    /**
     * Método que exportará a un archivo CSV el historial de precios cargado en el panel.<br>
     * information:<br>
     * Method that will export to a CSV file the price history loaded in the panel.<br>
     */
    private void exportCsv(){
        if(table.getRowCount() == 0){
            JOptionPane.showMessageDialog(this,"No hay datos para exportar.","Advertencia",JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Guardar Historial de Precios como CSV");
        fileChooser.setFileFilter(new FileNameExtensionFilter("Archivos CSV (*.csv)", "csv"));
        
        int userSelection = fileChooser.showSaveDialog(this);
        
        if (userSelection == JFileChooser.APPROVE_OPTION) {
            File fileToSave = fileChooser.getSelectedFile();
            String path = fileToSave.getAbsolutePath();
            if (!path.toLowerCase().endsWith(".csv")) {
                path += ".csv";
            }
            
            try (FileWriter fw = new FileWriter(path)) {
                // 1. Escribir encabezados / information: write headers
                int colCount = table.getColumnCount();
                int rowCount = table.getRowCount();
                for (int i = 0; i < colCount; i++) {
                    fw.write(table.getColumnName(i) + (i < colCount - 1 ? "," : ""));
                }
                fw.write("\n");
                
                // 2. Escribir filas / information: write rows
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < colCount; col++) {
                        Object value = table.getValueAt(row, col);
                        String cellValue = value == null ? "" : value.toString();
                        
                        // Manejar comas y dobles comillas (Escape de datos). Handle commas and double quotes (data escaping).
                       if (cellValue.contains(",") || cellValue.contains("\"") || cellValue.contains("\n")) {
                            cellValue = "\"" + cellValue.replace("\"", "\"\"") + "\"";
                        }
                        
                        fw.write(cellValue + (col < colCount - 1 ? "," : ""));
                    }
                    fw.write("\n");
                }
                
                JOptionPane.showMessageDialog(this,"Exportación exitosa:\n" + path,"Éxito",JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this,"Error al guardar el archivo:\n" + ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
            }
        }
    }//
    
}//class
