/*
 * Shows an inventory report: raw String[] rows go into InventarioTableModel, a TableRowSorter
 * filters them by the search field, and two labels show the importe and ganancia totals of the
 * rows still visible. Typing reapplies the filter and recomputes the totals; selecting a row loads
 * that product's image and sold date. cargarDatos and limpiar fill and clear the view, and the
 * export writes every loaded row regardless of the filter.
 */
package vista.reportes.inventario;

import api.AppStrings;
import api.AppUtils;
import api.HighlightCellRenderer;
import api.ProductFileReader;

import telrotia.FormattedNumberField;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.table.TableRowSorter;

import vista.reportes.detalle.DecimalCellRenderer;

public final class InventarioReportPanel extends JPanel implements ActionListener, FocusListener {
    
    private InventarioTable tabla;
    private InventarioTableModel modeloTabla;
    private TableRowSorter<InventarioTableModel> sorter;
    private RestrictedTextField campoBusqueda;
    private JPanel panelSuperior;
    private IconLabel etiquetaBuscar;
    private IconLabel etiquetaImporte;
    private IconLabel etiquetaGanancia;
    private IconLabel etiquetaVendido;
    private ProductImagePanel imagenProducto;
    private IconButton botonExportar;
    
    
    public InventarioReportPanel() {
        super(new BorderLayout());
        inicializarComponentes();
    }
    
    private void inicializarComponentes() {
        //-----------PANEL SUPERIOR--------------------
        panelSuperior = new JPanel();
        imagenProducto = new ProductImagePanel(AppUtils.cargarImagen("unknow_150x150.png"), 150);
        //-------CAMPO DE BUSQUEDA--------------------
        campoBusqueda = new RestrictedTextField("", 27, 35, 14);
        campoBusqueda.setAllowedChars(new char[]{'#', ' ', '.', '@', '-', '/', '&'}, false);
        //---------ETIQUETA BUSCAR------------------
        etiquetaBuscar = new IconLabel(AppStrings.SEARCH_LABEL+" : ", 20);
        etiquetaBuscar.setDisplayedMnemonic('B');
        etiquetaBuscar.setLabelFor(campoBusqueda);
        //--------ETIQUETA GANANCIA------------
        etiquetaGanancia=new IconLabel("", "entrada_25x25.png");
        etiquetaGanancia.setHorizontalTextPosition(SwingConstants.RIGHT);
        etiquetaGanancia.setHorizontalAlignment(SwingConstants.RIGHT);
        //-------ETIQUETA IMPORTE------------
        etiquetaImporte=new IconLabel("", "ventas_realizadas_25x25.png");
        etiquetaImporte.setHorizontalTextPosition(SwingConstants.RIGHT);
        etiquetaImporte.setHorizontalAlignment(SwingConstants.RIGHT);
        
        modeloTabla = new InventarioTableModel();
        tabla = new InventarioTable(this, modeloTabla);
        // String columns are drawn by HighlightCellRenderer, which is given the search field;
        // columns 5–8 report Float and get their own renderers further down.
        tabla.setDefaultRenderer(String.class, new HighlightCellRenderer(campoBusqueda, SwingConstants.LEFT));
        tabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With reordering off, view column indexes stay equal to model indexes, which the fixed
        // column numbers here and in InventarioTable rely on.
        tabla.getTableHeader().setReorderingAllowed(false);
        sorter = new TableRowSorter<>(modeloTabla);
        // With a sorter installed, view and model row indexes differ, so each row lookup below
        // converts with convertRowIndexToModel.
        tabla.setRowSorter(sorter);
        
        actualizarGanancia();
        actualizarImporte();
        //-----ETIQUETA VENDIDO-------
        etiquetaVendido = new IconLabel("", "a/date_selled_25x25.png");
        etiquetaVendido.setHorizontalTextPosition(SwingConstants.RIGHT);
        etiquetaVendido.setHorizontalAlignment(SwingConstants.RIGHT);
        //--------BOTON EXPORTAR---------------------
        botonExportar = new IconButton("EXPORTAR", "/i/excel_25x25.png", "PRESIONA EL BOTÓN PARA EXPORTAR LA LISTA");
        
        // Must come after etiquetaVendido and imagenProducto exist, since limpiar writes to both.
        limpiar();
        //--------------AGREGANDO A PANEL SUPERIOR--------------------
        panelSuperior.add(imagenProducto);
        
        JPanel panel = new JPanel(new GridLayout(2, 1));
        // PANEL BUSQUEDA
        JPanel filaBusqueda = new JPanel(new FlowLayout());
        filaBusqueda.add(etiquetaBuscar);
        filaBusqueda.add(campoBusqueda);
        panel.add(filaBusqueda);
        // In basic mode the sold-date label is never added to the panel.
        if(!AppUtils.modoBasico){
                panel.add(etiquetaVendido);
        }
        panelSuperior.add(panel);
        //-------------------AGREGANDO A LA INTERFAZ-----------------
        JPanel panelInferior = new JPanel(new GridLayout(2, 1));
        JPanel filaTotales = new JPanel(new FlowLayout());
        filaTotales.add(etiquetaImporte);
        filaTotales.add(etiquetaGanancia);
        panelInferior.add(filaTotales);
        
        JPanel filaExportar = new JPanel(new FlowLayout());
        filaExportar.add(botonExportar);
        panelInferior.add(filaExportar);
        
        super.add(panelSuperior, BorderLayout.NORTH);
        super.add(new JScrollPane(tabla), BorderLayout.CENTER);
        super.add(panelInferior, BorderLayout.SOUTH);
        campoBusqueda.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Every released key except Enter re-filters, so the table follows the text as it
                // is typed.
                if (e.getKeyChar() != KeyEvent.VK_ENTER) {
                    aplicarFiltro();
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
                // Enter moves focus to the table and selects its first visible row, when there is
                // one.
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    if(tabla.getRowCount()>0 ){
                        tabla.requestFocus();
                        tabla.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });
        
        //------AGREGANDO ESCUCHA A LA SELECCION DE LA TABLA--------------
        tabla.getSelectionModel().addListSelectionListener(e ->{
            // Skips intermediate adjusting events and a cleared selection (-1).
            if (!e.getValueIsAdjusting() && tabla.getSelectedRow() != -1) {
                int filaModelo = tabla.convertRowIndexToModel(tabla.getSelectedRow());
                String[] fila = modeloTabla.getFila(filaModelo);
                if (fila != null && fila.length > 0 && fila[0] != null) {
                   // Raw index 0 holds the product id, which the model never displays; model
                   // columns start at raw index 1.
                   int id = AppUtils.parsearEntero(fila[0]);
                   // Raw index 10 is the sold date (model column 9); rows with fewer than 11
                   // entries show an empty date.
                   String vendido = fila.length > 10 && fila[10] != null ? fila[10] : "";
                   imagenProducto.loadImageById(id, 150, "");
                   etiquetaVendido.setText("VENDIDO : " + AppUtils.formatearFecha(vendido));
                }
            }

        });
        //------ACCIONES FOCO-------
        campoBusqueda.addFocusListener(this);
        //---------ACCIONES DE BOTONES------
        botonExportar.addActionListener(this);
        // Agregar renderizadores a los campos numéricos
        tabla.getColumnModel().getColumn(5).setCellRenderer(new DecimalCellRenderer());
        // Indexes 5–8 are the numeric model columns: quantity, stock, importe and ganancia.
        tabla.getColumnModel().getColumn(6).setCellRenderer(new DecimalCellRenderer());
        tabla.getColumnModel().getColumn(7).setCellRenderer(FormattedNumberField.newCurrencyField());
        tabla.getColumnModel().getColumn(8).setCellRenderer(FormattedNumberField.newCurrencyField());
    }

    /**
     * Builds a case-insensitive literal filter from the search text. Basic mode matches the whole
     * text as one substring; otherwise each space-separated word must match some column of the
     * row, e.g. "aspirina 500" keeps a row whose product holds "aspirina" and whose code holds
     * "500". Pattern.quote makes characters such as '.' literal, empty words from repeated spaces
     * are skipped, and empty text removes the filter.
     */
    private void aplicarFiltro() {
        String texto = campoBusqueda.getText();
        List<RowFilter<Object, Object>> filters = new ArrayList<>();

        if (texto != null && !texto.isEmpty()) {
            if (AppUtils.modoBasico) {
                filters.add(RowFilter.regexFilter("(?i)" + Pattern.quote(texto)));
            } else {
                String[] palabras = texto.split(" ");
                for (String palabra : palabras) {
                    if (!palabra.isEmpty()) {
                        filters.add(RowFilter.regexFilter("(?i)" + Pattern.quote(palabra)));
                    }
                }
            }
        }

        if (sorter == null) {
            sorter = new TableRowSorter<>(modeloTabla);
            tabla.setRowSorter(sorter);
        }
        sorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
        // Totals are recalculated after the filter so they cover only the rows left visible.
        actualizarGanancia();
        actualizarImporte();
    }
    
    /**
     * Reapplies the current search text, so a reload keeps the user's filter and refreshes the
     * totals.
     */
    public void cargarDatos(ArrayList<String[]> data) {
        modeloTabla.reemplazarFilas(data);
        aplicarFiltro();
    }
    
    /**
     * Clears the search text and filter before the rows, then blanks the image and sold date and
     * sets both totals to zero.
     */
    public void limpiar() {
        campoBusqueda.setText("");
        if (sorter != null) {
            sorter.setRowFilter(null);
        }
        modeloTabla.limpiarFilas();
        imagenProducto.loadImage(null, 150, "");
        etiquetaVendido.setText("");
        actualizarGanancia();
        actualizarImporte();
    }

    /**
     * Sums model column 8 over visible rows only, converting each view index to the model. The
     * model returns Float, so toString and parseFloat round-trip it, e.g. rows worth 10.5 and 4.5
     * give 15.0 before formatting; missing raw values already read as 0.
     */
    private void actualizarGanancia() {
        float ganancia=0.0f;
        for (int i = 0; i < tabla.getRowCount(); i++) {
            int indiceModelo = tabla.convertRowIndexToModel(i);
            Object valor = tabla.getModel().getValueAt(indiceModelo, 8); // Columna de ganancia
            if (valor != null) {
                String str = valor.toString();
                ganancia += Float.parseFloat(str);
            }
        }
        String gananciaStr = AppUtils.formatearMoneda(ganancia);
        etiquetaGanancia.setText("GANANCIA : " + gananciaStr);
    }
    
    /**
     * Same pattern as actualizarGanancia, summing model column 7.
     */
    private void actualizarImporte() {
        float importe = 0.0f;
        for (int i = 0; i < tabla.getRowCount(); i++) {
                int indiceModelo = tabla.convertRowIndexToModel(i);
                Object valor = tabla.getModel().getValueAt(indiceModelo, 7); // Columna de importe
                if (valor != null) {
                        String str = valor.toString();
                        importe += Float.parseFloat(str);
                }
        }
        String importeStr = AppUtils.formatearMoneda(importe);
        etiquetaImporte.setText("IMPORTE : " + importeStr);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        if(e.getSource()==botonExportar){
            // getFilas returns every loaded row, so the export ignores the current filter.
            ArrayList<String[]> filas = modeloTabla.getFilas();
            if(!filas.isEmpty()){
                ProductFileReader.exportSoldProducts(filas, List.of(modeloTabla.columnNames));
                AppUtils.mostrarMensaje("ARCHIVO", "ARCHIVO CREADO EXITOSAMENTE", 3);
            }else{
                AppUtils.mostrarAdvertencia("EXPORTAR", "CARGUE LOS DATOS A EXPORTAR", 3);
            }
        }
        
    }
    
    @Override
    public void focusGained(FocusEvent e) {
        // Entering the search field drops the selection and blanks the image and sold date, so the
        // detail area stays empty while the user searches.
        if (e.getSource() == campoBusqueda) {
            tabla.clearSelection();
            imagenProducto.loadImage(null, 150, "");
            etiquetaVendido.setText("");
        }
    }
    @Override
    public void focusLost(FocusEvent e) {
    }
}
