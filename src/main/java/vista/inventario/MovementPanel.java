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

import modelo.producto.HistorialProducto;
import modelo.producto.Producto;

/**
 * MovementPanel se utiliza para mostrar el historial de los movimientos realizados a un producto.<br>
 *information:<br>
 * MovementPanel is used to display the history of the movements made to a product.<br>
 *
 */
public final class MovementPanel extends JPanel{
   private static final int IMAGE_SIZE = 150;
   private static final int GAP = 15;
   private static final int BIG_ICON_SIZE = 20;

   private MovementTableModel movementModel;
   public JTable table;
   private RestrictedTextField searchField;
   private ProductImagePanel productImage;
   private JPanel buttonPanel;
   private IconLabel dateLabel;
   private IconButton exportButton;
   private Producto product;//producto al que se le mostrará el historial/information: product to which the history will be displayed
   
 
    public MovementPanel(){
        super(new BorderLayout());
        movementModel = new MovementTableModel(new ArrayList<>());
        table = new JTable(movementModel){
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
        table.setRowHeight(18);

        searchField = new RestrictedTextField("", 14, 25, 14);
        searchField.setRestrictedChars(new char[]{}, false);
        productImage = new ProductImagePanel(AppUtils.getImage("unknow_150x150.png"), IMAGE_SIZE);
        buttonPanel = new JPanel(new FlowLayout());
        dateLabel = new IconLabel("", "a/date_selled_25x25.png");
        exportButton = new IconButton("EXPORTAR A CSV", "/i/import_csv_25x25.png", "Exportar a CSV");
        
        addComponentsToMainPanel();
        addListeners();
        addColumnRenders();
    }//constructor
    
    
    public void setProduct(Producto p){
        product = p;
        if(product!=null)productImage.loadImage(product,IMAGE_SIZE,"");
        else productImage.loadImage(null, IMAGE_SIZE, ""); 
    }//
    
    
    public void setMovements(ArrayList<HistorialProducto> movements){
        if(movements == null)return;
        movementModel.setMovements(movements);
        if(product==null && !movements.isEmpty()){
            int idProduct = movements.get(0).getIdProducto();//obteniendo el id del producto
            if(idProduct>0){
                productImage.loadImageById(idProduct,IMAGE_SIZE,"");//carga la imagen del producto sin su precio
            }
        }
    }//


    /**
     * Método para filtrar la tabla de acuerdo al texto dado.<br>
     * information:<br>
     * Method for filtering the table according to the given text.<br>
     */
    private void filter(String text) {
        TableRowSorter rowSorter = new TableRowSorter<>(table.getModel());
        rowSorter.setSortKeys(new ArrayList<>());
        rowSorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
        table.setRowSorter(rowSorter);
    }//


    /**
     * Obtiene el movimiento de la fila seleccionada en la tabla.<br>
     * information:<br>
     * Gets the movement of the selected row in the table.<br>
     *
     * @return el movimiento seleccionado o null si no se ha seleccionado nada.<br>
     * information: the selected movement or null if nothing has been selected.<br>
     */
    private HistorialProducto getSelectedMovement(){
        int rowSelected = table.getSelectedRow();
        HistorialProducto movement = null;

        if(rowSelected >= 0){
            rowSelected = table.convertRowIndexToModel(rowSelected);
            movement = movementModel.getMovement(rowSelected);
        }

        return movement;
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

        add(new JScrollPane(table));

        buttonPanel.add(dateLabel);
        buttonPanel.add(exportButton);
        add(buttonPanel,BorderLayout.SOUTH);
    }//


    private void addColumnRenders(){
        ColorExistenciaRenderer quantityRenderer = new ColorExistenciaRenderer();

        table.getColumnModel().getColumn(5).setCellRenderer(quantityRenderer);
        table.getColumnModel().getColumn(8).setCellRenderer(FormattedNumberField.newNumberField());
        table.getColumnModel().getColumn(3).setCellRenderer(FormattedNumberField.newNumberField());
        table.getColumnModel().getColumn(7).setCellRenderer(FormattedNumberField.newNumberField());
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
                boolean selectionIsEmpty = table.getSelectionModel().isSelectionEmpty();
                if(!selectionIsEmpty){

                    HistorialProducto movement = getSelectedMovement();

                    if(movement!=null){
                        //-----------------------------------------------muestra la fecha del movimiento
                        dateLabel.setText(AppUtils.formatDate(movement.getFecha()));

                        // -----------------------------muestra la imagen del producto/information: shows the image of the product
                        if(product == null){
                            int productId = movement.getIdProducto();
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
    }//
   

    /**
     * Método que exportará a un archivo CSV la lista de movimientos cargada en el panel.<br>
     * information:<br>
     * Method that will export to a CSV file the movement list loaded in the panel.<br>
     */
    private void exportCsv(){
        if(table.getRowCount() == 0){
            JOptionPane.showMessageDialog(this,"No hay datos para exportar.","Advertencia",JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Guardar como CSV");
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
