/*
 * Shows purchase lines (CambioFisico) in a table backed by CompraTableModel, with a right-aligned
 * totals label under it. The mutating methods hand the change to the model and then call
 * actualizarTotales. That method first shows or hides the discount, tax-1 and tax-2 column pairs,
 * then rebuilds the totals text. The six optional TableColumn objects are captured once, while
 * every column is still in the view. This lets them be removed and later re-inserted at the
 * position their model index calls for, keeping their renderers.
 */
package vista.compras_proveedor.detalle;

import api.AppFonts;
import api.AppSetting;
import api.AppUtils;
import api.RegionSettings;

import telrotia.FormattedNumberField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import modelo.compra.CambioFisico;
import modelo.producto.Producto;

import vista.compras_proveedor.HighlightCellRenderer;
import vista.compras_proveedor.ProductDateRenderer;

public final class CompraPanel extends JPanel
{
    private TableColumn columnaPorcDesc;
    private TableColumn columnaMontoDesc;
    private TableColumn columnaPorcImp1;
    private TableColumn columnaMontoImp1;
    private TableColumn columnaPorcImp2;
    private TableColumn columnaMontoImp2;
    /**
     * Guards inicializarColumnas so the columns are captured only once; capturing after a column
     * was removed would make getColumn(5) return a different column.
     */
    private boolean columnasInicializadas;
    /**
     * The three flags start true because the constructor puts all 13 columns in the view; they
     * must always mirror whether the pair is present, since actualizarColumnas only toggles a pair
     * when its computed value differs from its flag.
     */
    private boolean mostrarDescuento = true;
    private boolean mostrarImpuesto1 = true;
    private boolean mostrarImpuesto2 = true;
    public JTable tabla;
    public CompraTableModel modelo;
    private JLabel etiquetaTotales;
    
    public CompraPanel()
    {
        super(new BorderLayout());
        ArrayList<CambioFisico> lineas = new ArrayList<>();
        
        this.modelo = new CompraTableModel(lineas);
        
        this.tabla = new JTable(modelo)
        {
            // ajusta el ancho preferido de cada columna a su contenido
            @Override
            public final Component prepareRenderer(TableCellRenderer r, int filas, int columnas)
            {
                Component c = super.prepareRenderer(r, filas, columnas);
                try
                {
                    TableColumn columna = getColumnModel().getColumn(columnas);
                    int modeloIndex = convertColumnIndexToModel(columnas);
                    // Model column 11 (IMPORTE) is pinned at 120 pixels instead of growing with
                    // its content.
                    if(modeloIndex == 11)
                    {
                        columna.setPreferredWidth(120);
                    }
                    else 
                    {
                        int width = c.getPreferredSize().width + getIntercellSpacing().width;
                        int oldWidth = columna.getPreferredWidth();
                        // The width only grows; with an old preferred width of 80 and a cell
                        // needing 61, the column stays at 80, so each column ends up as wide as
                        // the widest cell rendered so far.
                        columna.setPreferredWidth(Math.max(width, oldWidth));
                    }
                }
                catch (ArrayIndexOutOfBoundsException aioob)
                {
                    // A failed column lookup is ignored, so the component is still returned and
                    // only the width adjustment is skipped.
                    AppUtils.ignoreException();
                }
                return c;
            }
        };
        
        this.tabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.tabla.getTableHeader().setReorderingAllowed(false);
        // With no row sorter, view and model row indexes are the same, so the convertRowIndex
        // calls below return their input.
        this.tabla.setAutoCreateRowSorter(false);
        this.tabla.setFont(AppFonts.getFont());
        this.tabla.setRowHeight(27);        
        
        this.etiquetaTotales = new JLabel();
        this.etiquetaTotales.setHorizontalAlignment(SwingConstants.RIGHT);
        
        // se agregan al panel el scroll y la etiqueta
        super.add(new JScrollPane(tabla));
        super.add(etiquetaTotales, BorderLayout.SOUTH);
        
        // se asignan los renderers de las columnas
        HighlightCellRenderer hcr = new HighlightCellRenderer();
        // Indexes are view indexes, but they equal model indexes here because no column has been
        // hidden yet. Renderers belong to the TableColumn objects, so they come back with a column
        // that is re-shown. Columns 1 and 12 keep the default renderer.
        this.tabla.getColumnModel().getColumn(0).setCellRenderer(new ProductDateRenderer());
        this.tabla.getColumnModel().getColumn(2).setCellRenderer(FormattedNumberField.newCurrencyField());
        this.tabla.getColumnModel().getColumn(3).setCellRenderer(FormattedNumberField.newIntegerField());
        this.tabla.getColumnModel().getColumn(4).setCellRenderer(hcr);
        this.tabla.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newPercentField());
        this.tabla.getColumnModel().getColumn(6).setCellRenderer(FormattedNumberField.newCurrencyField());
        this.tabla.getColumnModel().getColumn(7).setCellRenderer(FormattedNumberField.newPercentField());
        this.tabla.getColumnModel().getColumn(8).setCellRenderer(FormattedNumberField.newCurrencyField());
        this.tabla.getColumnModel().getColumn(9).setCellRenderer(FormattedNumberField.newPercentField());
        this.tabla.getColumnModel().getColumn(10).setCellRenderer(FormattedNumberField.newCurrencyField());
        this.tabla.getColumnModel().getColumn(11).setCellRenderer(hcr);
        
        // se actualizan los labels del inferior de la tabla
        actualizarTotales();
    }
    
    /**
     * Returns the model index of the selected row, or -1 when nothing is selected.
     */
    private int getFilaSeleccionadaModelo()
    {
        int filaSeleccionada = this.tabla.getSelectedRow();
        if(filaSeleccionada < 0)
            return -1;
        return this.tabla.convertRowIndexToModel(filaSeleccionada); 
    }
    
    public final void limpiar()
    {
        this.modelo.limpiar();
        actualizarTotales();
    }
    
    public final void agregar(CambioFisico linea)
    {
        // Adds straight to the model's shared list with no duplicate check, so the event must be
        // fired here; a repeated barcode and presentation pair becomes a second row, and lookups
        // find only the first.
        this.modelo.lineas.add(linea);
        this.modelo.fireTableDataChanged();       
        actualizarTotales();
    }
    
    public final void reemplazar(CambioFisico nueva, CambioFisico anterior)
    {
        this.modelo.reemplazar(nueva, anterior);
        actualizarTotales();
    }
    
    public final void eliminarSeleccion()
    {
        int fs = getFilaSeleccionadaModelo();
        if(fs >= 0)
        {
            // Does nothing when no row is selected.
            this.modelo.eliminarFila(fs);
            actualizarTotales();
        }
    }
    
    public final void sumarCantidadSeleccionada(int cantidad)
    {
        CambioFisico linea = getSeleccionada();
        if(linea == null)
            return;
        // Looks the selected line up again by barcode and presentation, so the quantity goes to
        // the first row with that pair.
        this.sumarCantidad(linea.getProducto(), linea.getPresentacion(), cantidad);
    }
    
    public final void sumarCantidad(Producto producto, String presentacion, float cantidad)
    {
        // The pair must already be in the table. Products with lot and expiry tracking are left
        // untouched, and the totals are not refreshed.
        int indice = this.modelo.indiceDeProductoPresentacion(producto.getCodigoBarras(), presentacion);
        if(!producto.isLoteCaducidad())
        {
            this.modelo.sumarCantidad(indice, cantidad);
            this.seleccionarFila(indice);
            actualizarTotales();
        }
    }
    
    public final void quitar(Producto producto, String presentacion)
    {
        int indice = this.modelo.indiceDeProductoPresentacion(producto.getCodigoBarras(), presentacion);
        // As in sumarCantidad, the pair must be present and lot-tracked products are skipped.
        // Afterwards the first row is selected, which seleccionarFila ignores if the table is now
        // empty.
        if(!producto.isLoteCaducidad())
        {
            this.modelo.eliminarFila(indice);
            this.seleccionarFila(0);
            actualizarTotales();
        }
    }
    
    private void seleccionarFila(int indice)
    {
        // Indexes outside the model are silently ignored; otherwise the row is selected alone and
        // scrolled into view.
        if(indice < 0 || indice >= this.modelo.getRowCount())
            return;
        int fila = this.tabla.convertRowIndexToView(indice);
        if(fila < 0)
            return;
        this.tabla.getSelectionModel().setSelectionInterval(fila, fila);
        Rectangle cellRect = tabla.getCellRect(fila, 0, true);
        this.tabla.scrollRectToVisible(cellRect);
    }
    
    public final boolean contieneProducto(String codigoBarras)
    {
        return this.modelo.contieneProducto(codigoBarras);
    }
    
    public final boolean contieneProductoPresentacion(String codigoBarras, String prsentacion)
    {
        // Matches barcode and presentation together, unlike contieneProducto, which matches on
        // barcode alone.
        int indice = this.modelo.indiceDeProductoPresentacion(codigoBarras, prsentacion);
        return indice >= 0;
    }
    
    public final CambioFisico getSeleccionada()
    {
        int filaSeleccionada = getFilaSeleccionadaModelo();
        if(filaSeleccionada < 0)
            return null;
        return this.modelo.getLinea(filaSeleccionada);
    }
    
    public final CambioFisico buscarLinea(String codigoBarras, String presentacion)
    {
        return modelo.buscarLinea(codigoBarras, presentacion);
    }
    
    public final void agregarTodos(ArrayList<CambioFisico> lineas)
    {
        this.modelo.agregarTodos(lineas);
        actualizarTotales();
    }
    
    public final void seleccionarHasta(int fila)
    {
        if(this.tabla.getRowCount() <= 0)
            return;
        // Acts only when nothing is selected. Because the table uses single selection, the
        // selection model keeps only the row fila, not the whole range starting at 0.
        if(this.tabla.getSelectedRow() < 0)
        {
            // no hay selección actual
            this.tabla.requestFocus();
            this.tabla.setRowSelectionInterval(0, fila);
        }
    }
    
    public final void seleccionarProducto(String codigo, String presentacion)
    {
        seleccionarFila(modelo.indiceDeProductoPresentacion(codigo, presentacion));
    } 
    
    public final void eliminarPorProducto(int idProducto)
    {
        this.modelo.eliminarPorProducto(idProducto);
        actualizarTotales();
    }
    
    public final boolean haySeleccion()
    {
        return !this.tabla.getSelectionModel().isSelectionEmpty();
    }
    
    public final void actualizarTotales()
    {
        // Columns are updated before the text, so the label and the visible columns reflect the
        // same lines.
        actualizarColumnas();
        
        StringBuilder sb = new StringBuilder();
        sb.append("[PRODUCTOS : ").append(this.modelo.getTotalProductos()).append("]");
        sb.append("   [SUBTOTAL : ").append(AppUtils.formatCurrency(this.modelo.getTotalSubtotal())).append("]");
        if(AppSetting.HABILITAR_DESCUENTOS_COMPRA.getBoolean())
            sb.append("   [DESCUENTO : ").append(AppUtils.formatCurrency(this.modelo.getTotalDescuento())).append("]");
        // The two tax amounts appear whenever taxes are enabled in the settings, even when they
        // are zero, whereas their columns are hidden until some line has a non-zero value.
        if(AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean())
        {
            String nomImp1 = RegionSettings.getInstance().getRegion().getNombreImpuesto1();
            String nomImp2 = RegionSettings.getInstance().getRegion().getNombreImpuesto2();
            sb.append("   [").append(nomImp1).append(": ").append(AppUtils.formatCurrency(this.modelo.getTotalImpuesto1())).append("]");
            sb.append("   [").append(nomImp2).append(": ").append(AppUtils.formatCurrency(this.modelo.getTotalImpuesto2())).append("]");
        }
        sb.append("   [IMPORTE: ").append(AppUtils.formatCurrency(this.modelo.getTotalImporte())).append("]");
        etiquetaTotales.setText(sb.toString()); 
    }
    
    private void inicializarColumnas()
    {
        if(columnasInicializadas)
            return;
        final TableColumnModel columnModel = tabla.getColumnModel();
        // These are the discount, tax-1 and tax-2 percent/amount pairs, at model indexes 5 to 10.
        columnaPorcDesc = columnModel.getColumn(5);
        columnaMontoDesc = columnModel.getColumn(6);
        columnaPorcImp1 = columnModel.getColumn(7);
        columnaMontoImp1 = columnModel.getColumn(8);
        columnaPorcImp2 = columnModel.getColumn(9);
        columnaMontoImp2 = columnModel.getColumn(10);
        columnasInicializadas = true;
    }
    
    private static boolean esCero(float valor)
    {
       // Absolute tolerance, so a float such as 0.00005 left over from rounding counts as zero.
       return Math.abs(valor) <= 0.0001f;
    }
    
    private boolean tieneDescuento()
    {
        if(modelo.getRowCount() == 0) return false;
        for(CambioFisico l : modelo.lineas) 
        {
            // A pair is needed if any line has a non-zero percentage or amount.
            if(!esCero(l.getDescuento()) || !esCero(l.getDescuentoPesos()))
                return true;
        }
        return false;
    }
    
    private boolean tieneImpuesto1()
    {
        if(modelo.getRowCount() == 0) return false;
        for(CambioFisico l : modelo.lineas) 
        {
            if(!esCero(l.getIeps()) || !esCero(l.getIepsPesos()))
                return true;
        }
        return false;
    }
    
    private boolean tieneImpuesto2()
    {
        if(modelo.getRowCount() == 0) return false;
        for(CambioFisico l : modelo.lineas) 
        {
            if(!esCero(l.getIva()) || !esCero(l.getIvaPesos()))
                return true;
        }
        return false;
    }

    private static boolean contieneColumna(JTable table, TableColumn column) 
    {
        final TableColumnModel columnModel = table.getColumnModel();
        final int columnCount = columnModel.getColumnCount();
        for(int i=0; i < columnCount; i++) 
        {
            final TableColumn tableColumn = columnModel.getColumn(i);
            // Compares by identity, since the captured TableColumn objects are the ones removed
            // and re-added.
            if(tableColumn == column) return true;
        }
        return false;
    }
    
    private void ocultarColumna(TableColumn tc) 
    {
        if(!contieneColumna(this.tabla, tc)) return;
        this.tabla.removeColumn(tc);
    }   
    
    private void mostrarColumna(TableColumn columnToShow) 
    {
        if(contieneColumna(this.tabla, columnToShow)) return;
        int modelColumn = columnToShow.getModelIndex();
        int viewColumn = 0;
        TableColumnModel columnModel = this.tabla.getColumnModel();
        for(int i = 0; i < columnModel.getColumnCount(); i++) 
        {
            // The insertion point is the number of visible columns with a smaller model index.
            // Example: with model columns 0–4, 11 and 12 visible, showing 7 gives 5. The column is
            // appended at view index 7 and moved to 5.
            if(columnModel.getColumn(i).getModelIndex() < modelColumn) 
                viewColumn++;
        }
        int lastIndex = viewColumn;
        // The cast assumes the table still uses the default column model that JTable creates.
        DefaultTableColumnModel rtcm = (DefaultTableColumnModel) this.tabla.getColumnModel();
        rtcm.addColumn(columnToShow);
        int columnCount = rtcm.getColumnCount() - 1;
        if(columnCount != lastIndex) 
        {
            rtcm.moveColumn(columnCount, lastIndex);
        }
    }
    
    private void alternarColumnas(TableColumn porc, TableColumn monto, boolean newVisibility)
    {
        // The pair is treated as one unit, and only the percent column's presence is checked.
        boolean currVisibility = contieneColumna(this.tabla, porc);
        if(newVisibility)
        {
            if(currVisibility) return;
            // se quiere mostrar
            mostrarColumna(porc);
            mostrarColumna(monto);
        }
        else
        {
            if(!currVisibility) return;
            // se quieren ocultar
            ocultarColumna(porc);
            ocultarColumna(monto);            
        }
    }
    
    private void actualizarColumnas()
    {
        inicializarColumnas();
        
        boolean habilitadoConfiguracionDescuento = AppSetting.HABILITAR_DESCUENTOS_COMPRA.getBoolean();
        boolean habilitadoConfiguracionImpuesto = AppSetting.HABILITAR_IMPUESTOS_COMPRA.getBoolean();
        // A pair is visible only when its setting is on and at least one line has a non-zero value
        // for it.
        boolean nuevoValorMostrarDescuento = habilitadoConfiguracionDescuento && tieneDescuento();
        boolean nuevoValorMostrarImpuesto1 = habilitadoConfiguracionImpuesto && tieneImpuesto1();
        boolean nuevoValorMostrarImpuesto2 = habilitadoConfiguracionImpuesto && tieneImpuesto2();
        
        if(nuevoValorMostrarDescuento != mostrarDescuento)
        {
            // cambió la visibilidad
            alternarColumnas(columnaPorcDesc, columnaMontoDesc,nuevoValorMostrarDescuento);
            this.mostrarDescuento = nuevoValorMostrarDescuento;
        }
        if(nuevoValorMostrarImpuesto1 != mostrarImpuesto1)
        {
            // cambió la visibilidad
            alternarColumnas(columnaPorcImp1, columnaMontoImp1, nuevoValorMostrarImpuesto1);
            this.mostrarImpuesto1 = nuevoValorMostrarImpuesto1;
        }
        if(nuevoValorMostrarImpuesto2 != mostrarImpuesto2)
        {
            // cambió la visibilidad
            alternarColumnas(columnaPorcImp2, columnaMontoImp2, nuevoValorMostrarImpuesto2);
            this.mostrarImpuesto2 = nuevoValorMostrarImpuesto2;
        }
    }
    
    public final float getTotalImpuesto2()
    {
        return this.modelo.getTotalImpuesto2();
    }
    
    public final float getTotalImpuesto1()
    {
        return this.modelo.getTotalImpuesto1();
    }
}
