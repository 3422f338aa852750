/*
 * Shows per-user totals and earnings in a table, with a text filter above it and a totals line
 * below it. Rows arrive as string arrays through cargar, which passes them to a GananciaTableModel
 * and then reads that model's two sums for the footer. limpiar resets the filter, the search text,
 * the rows and the footer. Each key released in the search field except Enter filters the table
 * again, and Enter moves focus to the first visible row.
 */
package vista.reportes.ganancias;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public final class GananciaPorUsuarioPanel extends JPanel {

    private JTable tabla;
    private GananciaTableModel modelo;
    private RestrictedTextField campoBusqueda;
    private JPanel panelSuperior;
    private IconLabel etiquetaBusqueda;
    private JLabel etiquetaTotales;

    public GananciaPorUsuarioPanel() {
        super(new BorderLayout());
        
        modelo = new GananciaTableModel(new ArrayList<>());
        
        tabla = new JTable(modelo){
            // Ensancha la columna para que quepa el contenido de la celda.
            @Override
            public Component prepareRenderer(
                    TableCellRenderer renderer, int row, int columnIndex) {
                Component componente = super.prepareRenderer(renderer, row, columnIndex);
                try {
                    int rendererWidth = componente.getPreferredSize().width;
                    TableColumn tableColumn = getColumnModel().getColumn(columnIndex);
                    // Column widths only grow: the new preferred width is the larger of the
                    // rendered cell plus the intercell gap and the current width. For example, a
                    // 120-pixel cell with a 1-pixel gap raises a 75-pixel column to 121, and a
                    // later 40-pixel cell leaves it at 121.
                    tableColumn.setPreferredWidth(Math.max(rendererWidth + 
                            getIntercellSpacing().width,tableColumn.getPreferredWidth()));
                } catch (ArrayIndexOutOfBoundsException ex) {}
                return componente;
            }
        };
        // Header clicks sort through this automatic sorter until the first call to filtrar
        // replaces it.
        tabla.setAutoCreateRowSorter(true);
        
        panelSuperior = new JPanel();
        etiquetaBusqueda = new IconLabel(AppStrings.FILTER_LABEL + " : ", 20);
        etiquetaBusqueda.setDisplayedMnemonic(KeyEvent.VK_F);
        campoBusqueda = new RestrictedTextField("", 27, 25, 14);
        etiquetaBusqueda.setLabelFor(campoBusqueda);
        campoBusqueda.setAllowedChars(new char[]{}, false);
        etiquetaTotales = new JLabel("");
        etiquetaTotales.setHorizontalTextPosition(JLabel.RIGHT);
        
        panelSuperior.add(etiquetaBusqueda);
        panelSuperior.add(campoBusqueda);
        
        add(panelSuperior, BorderLayout.NORTH);
        add(new JScrollPane(tabla));
        add(etiquetaTotales , BorderLayout.SOUTH);
        
        campoBusqueda.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if(e.getKeyChar() != KeyEvent.VK_ENTER) {
                    filtrar(campoBusqueda.getText());
                }
            }
            @Override
            public void keyTyped(KeyEvent e) {
                // getRowCount counts the rows left visible by the filter, so this guard keeps
                // setRowSelectionInterval from running on an empty view.
                if (e.getKeyChar() == KeyEvent.VK_ENTER && tabla.getRowCount() > 0) {
                    tabla.requestFocus();
                    tabla.setRowSelectionInterval(0,0);
                }
            }
        });
        
        // Columns 1 and 2 hold the model's Float amounts and are shown as currency.
        tabla.getColumnModel().getColumn(1).setCellRenderer(FormattedNumberField.newCurrencyField());
        tabla.getColumnModel().getColumn(2).setCellRenderer(FormattedNumberField.newCurrencyField());
    }
    
    public void filtrar(String busqueda) {
        // Each call installs a new sorter, so the latest text is the only filter in force.
        // Pattern.quote makes the text match literally as a substring of any column, and an empty
        // string matches every row.
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(tabla.getModel());
        sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(busqueda)));
        tabla.setRowSorter(sorter);
    }
    
    public void limpiar() {
        filtrar("");
        campoBusqueda.setText("");
        modelo.limpiar();
        etiquetaTotales.setText("");
    }
    
    /**
     * The footer sums every row in the model, not only the rows the filter shows. A non-numeric
     * amount string makes the sum throw NumberFormatException.
     */
    public void cargar(ArrayList<String[]> filas) {
        modelo.reemplazarFilas(filas);
        etiquetaTotales.setText("TOTAL : " + AppUtils.formatCurrency(modelo.sumarTotal()) + "\t | " + "GANANCIA : "+ AppUtils.formatCurrency(modelo.sumarGanancia()));
    }
}
