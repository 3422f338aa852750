/*
 * Shows the prices of one or more products across stores, with a header holding the product image,
 * search field and labels above a sortable table backed by PreciosTableModel. setData loads rows
 * and assigns a colour per barcode. Selecting a row looks up the matching Producto in the shared
 * product list to fill the image and labels. refreshAveragePrice recomputes the average price
 * label after each load, selection or deletion. Typing in the search field filters rows through
 * filterRows, and a right-click menu removes the row under the pointer. clear resets the filter,
 * rows and labels and is called before each new load.
 */
package vista.productos.precios;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.RowFilter;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.producto.Producto;

public final class PreciosTiendasPanel extends javax.swing.JPanel
{
    private PreciosTable table;
    private PreciosTableModel tableModel;
    private RestrictedTextField searchField;
    private ProductImagePanel productImage;
    private JPanel topPanel;
    private IconLabel searchLabel;
    private IconLabel barcodeLabel;
    private IconLabel productLabel;
    private IconLabel averagePriceLabel;
    private JLabel storeLabel;
    
    /**
     * Same list object as the one passed in; setProductos edits it in place rather than replacing
     * it.
     */
    private final ArrayList<Producto> productos;
    
        public PreciosTiendasPanel( ArrayList<Producto> productos )
        {
            super( new BorderLayout() );
            
            this.productos = productos;

            // Empty list owned by the model from now on; setData fills it through addRows.
            ArrayList<String[]> datosCotizacion = new ArrayList<>();

            // Inicializar JTable
            tableModel = new PreciosTableModel(datosCotizacion);
            table = new PreciosTable(this, tableModel);
            table.setAutoCreateRowSorter( true );
            // Font size and row height are both doubled so the larger text fits each row.
            table.setFont( new Font( "Arial", Font.PLAIN, table.getFont().getSize() * 2 ) );
            table.setRowHeight( table.getRowHeight() * 2 );
            topPanel = new JPanel();
            searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
            searchLabel.setDisplayedMnemonic( KeyEvent.VK_B );
            searchField = new RestrictedTextField("", 27, 25, 14);
            searchLabel.setLabelFor(searchField);
            searchField.setAllowedChars(new char[]{'#',' ', '.', '@', '-', '/', '&'}, false);
            productImage = new ProductImagePanel( AppUtils.loadIcon("unknow_150x150.png"), 150);
            barcodeLabel = new IconLabel("CÓDIGO DE BARRAS: ", 16);
            productLabel = new IconLabel("PRODUCTO: ", 16);
            averagePriceLabel = new IconLabel("PRECIO PROMEDIO: $0.00", 20);
            averagePriceLabel.setForeground(Color.BLUE);
            storeLabel = new JLabel();
            storeLabel.setFont(new Font("Arial", Font.BOLD, 14));

            topPanel.setLayout(new BorderLayout());
            topPanel.add( productImage, BorderLayout.WEST );
            JPanel datosProductoPanel = new JPanel();
            datosProductoPanel.setLayout(new BoxLayout(datosProductoPanel, BoxLayout.Y_AXIS));
            datosProductoPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
            JPanel buscarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            buscarPanel.add(searchLabel);
            buscarPanel.add(searchField);
            buscarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            barcodeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            productLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            averagePriceLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            storeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            datosProductoPanel.add(buscarPanel);
            datosProductoPanel.add(Box.createVerticalStrut(10));
            datosProductoPanel.add(barcodeLabel);
            datosProductoPanel.add(productLabel);
            datosProductoPanel.add(averagePriceLabel);
            datosProductoPanel.add(storeLabel);
            JPanel contenedorCentral = new JPanel(new BorderLayout());
            contenedorCentral.add(datosProductoPanel, BorderLayout.NORTH);
            topPanel.add(contenedorCentral, BorderLayout.CENTER);
            this.add( topPanel, BorderLayout.NORTH);
            this.add( new JScrollPane( table ) );
            searchField.addKeyListener(new KeyAdapter( )
            {
                @Override
                public final void keyReleased( KeyEvent e )
                {
                    // Filtering runs after every released key except Enter, so the table narrows
                    // as the user types.
                    if (e.getKeyChar() != KeyEvent.VK_ENTER)
                    {
                        filterRows(searchField.getText());
                    }
                }

                @Override
                public final void keyTyped(KeyEvent e)
                {
                    // Enter moves focus to the table and selects the first visible row, which also
                    // triggers the selection listener below.
                    if (e.getKeyChar() == KeyEvent.VK_ENTER)
                    {
                        if( table.getRowCount() > 0 )
                        {
                            table.requestFocus();
                            table.setRowSelectionInterval(0, 0);
                        }
                    }
                }
            } );
            table.getSelectionModel().addListSelectionListener(e ->
        {
            // Ignoring adjusting events avoids reloading the image repeatedly during a drag
            // selection.
            if (!e.getValueIsAdjusting() && hasSelection())
            {
                Producto producto = null;
                // Linear search for the first product whose barcode equals the selected row's
                // model column 0. The selected view row is converted to a model row because
                // sorting and filtering reorder the view.
                for( int index = 0; index < productos.size(); index++ )
                {
                    String codigo = productos.get(index).getCodigoBarras();
                    int vi = table.getSelectedRow();
                    codigo = codigo.equals(vi < 0 ? "" : (String) tableModel.getValueAt(table.convertRowIndexToModel(vi), 0)) ? codigo : null;
                    if( codigo != null )
                    {
                        producto = productos.get(index);
                        break;
                    }
                }
                if( producto != null )
                {
                    // The image caption combines the type of the sale price at order 0 with the
                    // formatted price at order 1.
                    productImage.loadImage(producto, 150, producto.buscarPrecioVentaPorOrden(0).getTipo() + "/" + AppUtils.formatCurrency(producto.buscarPrecioVentaPorOrden(1).getPrecio())  );
                    barcodeLabel.setText("CÓDIGO DE BARRAS: " + producto.getCodigoBarras());
                    productLabel.setText("PRODUCTO: " + producto.getDescripcion());
                } else {
                    // When no product matches, the barcode and product labels keep their previous
                    // text and the image is loaded with a null product.
                    productImage.loadImage(producto, 150, "");
                }

                int selectedRow = table.getSelectedRow();
                if (selectedRow >= 0) {
                    int modelRow = table.convertRowIndexToModel(selectedRow);
                    // Model column 3 is the FECHA column; its text is formatted as a date and
                    // shown in brackets.
                    String nombrePrecio = (String) tableModel.getValueAt(modelRow, 3);
                    String tiendaSeleccionada = "[" + AppUtils.formatDate(nombrePrecio) + "]";
                    storeLabel.setText(tiendaSeleccionada);
                }
                else {
                    storeLabel.setText("");
                }
                refreshAveragePrice();
            }
        });

            // Lookups go by model index, so removing view column 0 first does not change which
            // view column maps to model 1. The model still holds both values, which the selection
            // code and the filter use.
            removeModelColumn( 0 ); // CODIGO
            removeModelColumn( 1 ); // PRODUCTO

            // Finds the view column showing model column 4, the price, and gives it a currency
            // renderer.
            for( int index = 0; index < table.getColumnCount(); index++ )
            {
                if( table.convertColumnIndexToModel(index) == 4 )
                {
                    table.getColumnModel().getColumn(index).setCellRenderer( FormattedNumberField.newCurrencyField() );
                    break;
                }
            }

            final JPopupMenu menu = new JPopupMenu();
            JMenuItem item = new JMenuItem("Eliminar tienda" );
            item.addActionListener((ActionEvent ae) ->
            {
                // The selected view row is converted before deleting because the model and view
                // orders differ under sorting.
                int selectedRow = table.getSelectedRow();
                if (selectedRow >= 0)
                {
                    int modelRow = table.convertRowIndexToModel(selectedRow);
                    tableModel.removeRow(modelRow);
                    refreshAveragePrice();
                    // If the deletion left nothing selected, the date label no longer matches a
                    // row and is cleared.
                    if (!hasSelection())
                    {
                        storeLabel.setText("");
                    }
                }
            });
            menu.add( item );
            table.addMouseListener(new MouseAdapter( )
            {
                // The popup is checked on both press and release because platforms differ in which
                // event reports isPopupTrigger.
                @Override
                public void mouseReleased( MouseEvent e )
                {
                    showPopupMenu(e, menu);
                }
                @Override
                public final void mousePressed( MouseEvent e )
                {
                    showPopupMenu(e, menu);
                }
            } );
    }
    /**
     * Each call replaces the table's sorter with a new one, which drops any sort order the user
     * chose. The text is matched literally over all model columns, hidden ones included, and ""
     * shows every row.
     */
    final public void filterRows( String text )
    {
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
        sorter.setRowFilter(RowFilter.regexFilter( Pattern.quote(text) ));
        (table).setRowSorter( sorter );
    }
    private boolean hasSelection()
    {
        if( !table.getSelectionModel().isSelectionEmpty() ) return true;
        else return false;
    }
    
    /**
     * The identity check matters: when the argument is this same list, clearing it would empty
     * both before the copy. A null argument leaves the list empty.
     */
    public final void setProductos( ArrayList<Producto> productos )
    {
        if( productos == this.productos ) return;
        this.productos.clear();
        if( productos != null )
        {
            this.productos.addAll(productos);
        }
    }
    /**
     * Ten background colours handed out to barcodes in order of first appearance, wrapping after
     * the tenth.
     */
    private static final Color[] palette = {
        new Color( 241, 245, 249 ), // azul gris
        new Color( 224, 242, 254 ), // celeste claro
        new Color( 254, 243, 199 ), // ámbar claro
        new Color( 236, 253, 245 ), // verde claro
        new Color( 243, 232, 255 ), // lila rosa
        new Color( 255, 237, 213 ), // marron claro
        new Color( 252, 231, 243 ), // rosa pastel
        new Color( 207, 250, 254 ), // cian claro
        new Color( 254, 249, 195 ), // amarillo
        new Color( 245, 245, 244 ), // gris
    };
    static final Color colorPositive = new Color( 187,247,208 );
    static final Color colorDarkGreen = new Color( 20,83,45 );
    static final Color colorNegative = new Color( 254,202,202 );
    static final Color colorDarkRed = new Color( 153, 27, 27 );
    static final Color colorYellow = new Color( 254,240,138 );
    static final Color colorBrown = new Color(133, 77, 14 );
    private final Map<String, Color> colorsByCode = new HashMap<>();
    /**
     * With at most one barcode mapped, rows alternate between white and a pale grey by index
     * parity. Otherwise each barcode gets its mapped colour, and unknown codes get white.
     */
    private Color colorFor( String code, int index )
    {
        if( colorsByCode.size() <= 1 )
        {
            return index % 2 == 0 ? Color.WHITE : new Color( 248, 250, 252 );
        }
        return colorsByCode.getOrDefault( code, Color.WHITE );
    }
    public final void setData( ArrayList<String[]> filas )
    {
        {
            // Rows replace the previous ones before colours and labels are recomputed.
            tableModel.addRows(filas);

            // Asignar colores diferentes por cada código de producto
            colorsByCode.clear();
            // With no rows, colours stay cleared and the labels are not updated.
            if( filas == null || filas.isEmpty() ) return;
            int codeIndex = 0;
            for( String[] fila : filas )
            {
                String codigo = fila[0];
                if( !colorsByCode.containsKey( codigo ) )
                {
                    // Example: barcodes A, B, A, C get palette entries 0, 1, 0, 2, and an eleventh
                    // distinct barcode wraps back to entry 0.
                    colorsByCode.put(codigo, palette[ codeIndex++ % palette.length] );
                }
            }
            String codigo = filas.get(0)[0];
            String producto = filas.get(0)[1];
            // Checks whether every row shares the first row's barcode. If so, the labels show that
            // barcode and the first row's product name; otherwise they show a generic text for
            // several products.
            boolean igualesPara = true;
            for( String[] fila : filas )
            {
                if( !fila[0].equals( codigo ) )
                {
                    igualesPara = false;
                    break;
                }
            }
            if( igualesPara )
            {
                barcodeLabel.setText("CÓDIGO DE BARRAS: " + codigo);
                productLabel.setText("PRODUCTO: " + producto);
            } else {
                barcodeLabel.setText("CÓDIGO DE BARRAS: VARIOS");
                productLabel.setText("PRODUCTO: VARIOS PRODUCTOS SELECCIONADOS");
            }
            refreshAveragePrice();
        }
    }
    private void refreshAveragePrice()
    {
        // With a selected row, only rows sharing its barcode are averaged; with no selection,
        // every row counts.
        String codigoSeleccionado = null;
        if( hasSelection() )
        {
            int vi = table.getSelectedRow();
            if( vi >= 0 )
            {
                codigoSeleccionado = (String) tableModel.getValueAt(table.convertRowIndexToModel(vi), 0);
            }
        }

        float suma = 0f;
        int conteo = 0;
        for( int mi = 0; mi < tableModel.getRowCount(); mi++ )
        {
            try {
                // A row whose price fails to parse throws inside getValueAt and is skipped by the
                // catch, so it adds to neither the sum nor the count.
                if( codigoSeleccionado == null || codigoSeleccionado.equals((String) tableModel.getValueAt(mi, 0)) )
                {
                    Object val = tableModel.getValueAt(mi, 4);
                    if( val != null )
                    {
                        suma += Float.parseFloat(val.toString());
                        conteo++;
                    }
                }
            } catch( Exception ignored )
            {
            }
        }

        if( conteo > 0 )
        {
            // Example: prices 10 and 20 for barcode A and 30 for B give 15 when an A row is
            // selected and 20 with no selection. With no counted rows the label shows $0.00.
            float promedio = suma / conteo;
            averagePriceLabel.setText("PRECIO PROMEDIO: " + AppUtils.formatCurrency(promedio));
        } else {
            averagePriceLabel.setText("PRECIO PROMEDIO: $0.00");
        }
    }

    public final void clear()
    {
        colorsByCode.clear();
        // Resetting the filter first makes the empty search field and the visible rows agree
        // again.
        filterRows("");
        searchField.setText("");
        productImage.loadImage(null, 150, "");
        tableModel.clearRows();
        if( barcodeLabel != null )
        {
            barcodeLabel.setText("CÓDIGO DE BARRAS: ");
            productLabel.setText("PRODUCTO: ");
            averagePriceLabel.setText("PRECIO PROMEDIO: $0.00");
            storeLabel.setText("");
        }
    }

    private void removeModelColumn( int columnIndex )
    {
        // Searches the view columns for the one mapped to the given model index and removes only
        // the first match; the model keeps the data.
        for( int index = 0; index < table.getColumnCount(); index++ )
        {
            if( table.convertColumnIndexToModel(index) == columnIndex )
            {
                TableColumn column = table.getColumnModel().getColumn( index );
                table.getColumnModel().removeColumn( column );
                break;
            }
        }
    }

    private void showPopupMenu( MouseEvent e, JPopupMenu menu )
    {
        if( e.isPopupTrigger() )
        {
            // Right-clicking selects the row under the pointer, and clicking outside any row
            // clears the selection. The menu therefore shows only when a row is selected, and the
            // delete action acts on that row.
            int vi = table.rowAtPoint(e.getPoint());
            if( vi >= 0 && vi < table.getRowCount() )
            {
                table.setRowSelectionInterval(vi, vi);
            } else {
                table.clearSelection();
            }
            if( hasSelection() )
            {
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
