package vista.reportes.compras.cambios;

import api.AppStrings;
import api.AppUtils;
import api.HighlightCellRenderer;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

import vista.reportes.carga.LatestRequestLoader;

/** 
  * Esta clase representa un panel que muestra información relacionada a 
  * las compras realizadas.
  */
public final class ComprasPanel extends JPanel 
{
  /* ---------------------------------------------------------------------- */
  /* ---------------------------- properties ------------------------------ */
  /* ---------------------------------------------------------------------- */
  /* Componentes principales */
  /** Tabla de valores.*/
  private ComprasTable tabla;
  /** Modelo contenedor de valores para la tabla. */
  private ComprasTableModel modelo;
  /** Lugar donde ingresar parámetros de busqueda. */
  private RestrictedTextField campoBusqueda;
  /** Muestra imagen relacionada al producto de la linea seleccionada. */
  private ProductImagePanel imagen;
  /** Contiene el importe total de la tabla. */
  private IconLabel etiquetaImporte;
  /** Fecha mínima del rango de tiempo. */
  private Date fechaDesde;
  /** Fecha maxima del rango de tiempo. */
  private Date fechaHasta;

	/** Panel superior que muestra datos de búsqueda. */
	private JPanel panelNorte;
  /** Etiqueta vinculada al campo de búsqueda. */
  private IconLabel etiquetaBusqueda;
  /** Etiqueta que muestra la fecha de compra */
  private IconLabel etiquetaCompra;

  /* Cargador de imágenes */
  private final LatestRequestLoader cargador = new LatestRequestLoader();
    
  /* ---------------------------------------------------------------------- */
  /* ---------------------------- constructor ----------------------------- */
  /* ---------------------------------------------------------------------- */
  /** 
    * Constructor vacío.
    */
  public ComprasPanel(){
    super(new BorderLayout());
   
		/* Creo el panel superior */
		this.panelNorte = new JPanel();

    /* Creo la etiqueta de búsquedas */
    this.etiquetaBusqueda = new IconLabel(AppStrings.SEARCH_LABEL+" : ",20);
    // Through setLabelFor, the B mnemonic moves focus to the search field.
    this.etiquetaBusqueda.setDisplayedMnemonic(KeyEvent.VK_B);
    /* Creo el campo de búsqueda */
    this.campoBusqueda = new RestrictedTextField("",27,25,14);
    /* Agrego el campoBusqueda a la etiqueta */
    this.etiquetaBusqueda.setLabelFor(this.campoBusqueda);
     /* Agrego los caracteres permitidos */
    this.campoBusqueda.setAllowedChars(new char[]{'#',' ','.','@','-','/','&'},false);
   
    /* Creo el modelo */
    this.modelo = new ComprasTableModel(new ArrayList<String[]>());
    /* Creo la tabla */
    this.tabla = new ComprasTable(this,this.modelo);
    /* Agrego el renderer */
    this.tabla.setDefaultRenderer(String.class,new HighlightCellRenderer(this.campoBusqueda,3));
    /* Unica selección */
    this.tabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    /* Cabecera no re-ubicarle */
    this.tabla.getTableHeader().setReorderingAllowed(false);
    /* Agrego el ordenamiento */
    this.tabla.setAutoCreateRowSorter(true);

    /* Creo la etiqueta referente al ultima compra */
    this.etiquetaCompra = new IconLabel("","a/date_selled_25x25.png");
    this.etiquetaCompra.setHorizontalTextPosition(SwingConstants.RIGHT);
    this.etiquetaCompra.setHorizontalAlignment(SwingConstants.RIGHT);
    
    /* Creo la etiqueta importe */
    this.etiquetaImporte = new IconLabel("","compras_realizadas2_25x25.png");
    this.etiquetaImporte.setHorizontalTextPosition(SwingConstants.RIGHT);
    this.etiquetaImporte.setHorizontalAlignment(SwingConstants.RIGHT);
    /* Actualizo el importe */
    this.actualizarImporte();

    /* Creo el panel de imagen */
    this.imagen = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"),150);
  
    /* Agrego las imagenes */
    this.panelNorte.add(this.imagen);
    JPanel panelBusqueda = new JPanel(new GridLayout(2,1));
    JPanel filaBusqueda = new JPanel(new FlowLayout());
    filaBusqueda.add(this.etiquetaBusqueda); 
    filaBusqueda.add(this.campoBusqueda);
    panelBusqueda.add(filaBusqueda);
    /* La fecha de compra solo se muestra si la búsqueda no es por término único */
    if (!AppUtils.singleTermSearch)
		  panelBusqueda.add(this.etiquetaCompra);
    this.panelNorte.add(panelBusqueda);
		this.add(this.panelNorte,BorderLayout.NORTH);
		this.add(new JScrollPane(this.tabla));
		this.add(this.etiquetaImporte,BorderLayout.SOUTH );

    /* Creo un listener para enfocar la tabla */
    this.campoBusqueda.addKeyListener(
      new KeyAdapter()
      {
        // Filters after every key except Enter. Enter's key char is '\n', which equals VK_ENTER
        // (10), so comparing key chars works.
        @Override
        public void keyReleased(KeyEvent ke)
        {
          /* Si no presionó enter */
          if (ke.getKeyChar() != KeyEvent.VK_ENTER)
            filtrar(ComprasPanel.this.campoBusqueda.getText());
        }

        // Enter is handled here to move into the results instead of filtering again.
        @Override
        public void keyTyped(KeyEvent ke)
        {
          /* Si presionó enter */
          if (ke.getKeyChar() == KeyEvent.VK_ENTER)
          {
            /* Si hay algún elemento en la tabla */
            if (ComprasPanel.this.tabla.getRowCount() > 0)
            {
              /* Enfoco la tabla y selecciono la primera linea */
              ComprasPanel.this.tabla.requestFocus();
              // Row 0 is in view order, so this is the first row left after filtering and sorting.
              ComprasPanel.this.tabla.setRowSelectionInterval(0,0);
            }
          }
        }
      }
    ); 
    
    /** POPUP */
    /* Creo el popup */
		JPopupMenu popup = new JPopupMenu();

    Font font = new Font(AppStrings.FONT_FAMILY,Font.BOLD,14);

    /* Opción copiar */
		JMenuItem copiarItem = new JMenuItem("COPIAR "+AppStrings.BARCODE_LABEL,AppUtils.loadIcon("copy_25x25.png"));
    copiarItem.addActionListener((accion) -> {
      if (this.tabla.getSelectedRow() < 0)
        return;
      StringSelection copiado = new StringSelection(
          this.getCodigoSeleccionado());
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboard.setContents(copiado,null);
      AppUtils.showMessage(AppStrings.BARCODE_LABEL,
          "COPIADO : "+this.getCodigoSeleccionado(),
          3); 
    });
    copiarItem.setFont(font);
    popup.add(copiarItem);

    /* Genero el menu */
		this.tabla.setComponentPopupMenu(popup);

    /* Listener de selección */
		this.tabla.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			// Acting only once the selection settles loads the image and the date once per change.
			@Override
			public void valueChanged(ListSelectionEvent lse) 
      {
				/* Veo si aún se están realizando cambios */
				if (!lse.getValueIsAdjusting())
				{
					/* Veo si existe algún elemento seleccionado */
					if (!tabla.getSelectionModel().isSelectionEmpty())
					{
						/*
             * Recupero datos de la mercadería seleccionada 
             * actualmente
             */
            int id = AppUtils.parseId(getFilaSeleccionada()[0].toString());
            // Element 0 of the raw row is the id and element 7 the purchase date. No table column
            // shows them, so the row is fetched from the model by barcode.
            String fechaCompra = getFilaSeleccionada()[7].toString();
						/* Cargo la imagen en otro hilo */
            imagen.loadImageById(id,150,"");

            String etiquetaCompraStr = "COMPRADO : "+
              AppUtils.formatDate(fechaCompra);
            etiquetaCompra.setText(etiquetaCompraStr);
          }
				}
			}
		});	

    // These view indices equal model indices because header reordering is disabled. Column 4 is
    // the quantity and column 5 the amount.
    this.tabla.getColumnModel().getColumn(4).setCellRenderer( 
        FormattedNumberField.newIntegerField());
    this.tabla.getColumnModel().getColumn(5).setCellRenderer( 
        FormattedNumberField.newCurrencyField());
  }

  /* ---------------------------------------------------------------------- */
  /* ------------------------ Controladores --------------------------- */
  /* ---------------------------------------------------------------------- */
  /** 
    * Filtra los datos de la tabla en base al patron de búsqueda.
    * @param text patron de búsqueda.
    */
  public final void filtrar(String text)
  {
    /* Creo un filtro */
    List<RowFilter<Object, Object>> filters = new ArrayList<RowFilter<Object, Object>>(); 

    /* Agrego los terminos a buscar */
    if (AppUtils.singleTermSearch)
    {
      // The text is matched literally against every column, so a '.' typed in the field matches
      // only a '.'.
      filters.add(RowFilter.regexFilter(Pattern.quote(text)));
    }
    else
    {
      /* Declaro un array de valores de busqueda */
      final String[] valoresBusqueda = text.split(" ");
      // Every term must match somewhere in the same row, each in any column: "coca 2" keeps rows
      // containing "coca" and "2". Two spaces in a row give an empty term, which matches every
      // row.
      for (String valor : valoresBusqueda)
        filters.add(RowFilter.regexFilter(Pattern.quote(valor)));
    }

    /* Combinación de filtros */
    RowFilter filter = RowFilter.andFilter(filters);

    /* Aplico el filtro a la tabla */
    TableRowSorter sorter = new TableRowSorter<ComprasTableModel>((
          ComprasTableModel)this.tabla.getModel());
    sorter.setRowFilter(filter);
    // A new sorter replaces the previous one, so any column order chosen by clicking the header is
    // dropped on each keystroke.
    this.tabla.setRowSorter(sorter);

    /* Actualizo el importe total */
    this.actualizarImporte();
  }

  /* ********************************************************************** */
  /* *************************** Métodos privados ************************* */
  /* ********************************************************************** */
  /** 
    * Actualiza los datos del importe según la lista existente.
    * @see #calcularImporte()
    */
  private void actualizarImporte(){
    /* Calculo los importes */
    float importe                   = this.calcularImporte();
    /* Actualizo el importe */
    String importeStr = "IMPORTE : "+AppUtils.formatAmount(importe);
    this.etiquetaImporte.setText(importeStr);
  }
  /** 
    * Calcula el importe total de la lista de mercaderías.
    * @return Importe total calculado.
    */
  private float calcularImporte(){
    // The total covers every model row, including rows hidden by the current filter.
    float importe = 0;
    /* Si hay algo cargado en la lista */
    if (this.modelo != null)
    {
      /* Recorro toda la tabla y sumo todos los importes */
      for (int i = 0; i<this.modelo.getRowCount(); i++)
        importe += AppUtils.parseAmount(String.valueOf(this.modelo.getValueAt(i,5)));
    }
    return importe;
  }

  /** 
    * Captura el número de la mercadería seleccionada.
    * @return Número capturado.
    */
  private String getCodigoSeleccionado()
  {
			// Needs a selected row. The table's getValueAt takes the view index and maps it
			// through the sorter, and column 0 holds the barcode.
			return (String)this.tabla.getValueAt(this.tabla.getSelectedRow(),0);
  }
  /** 
    * Captura la mercadería seleccionada.
    * @return Mercadería capturada.
    */
  private Object[] getFilaSeleccionada()
  {
    // If two rows share a barcode, the first one in the model is returned.
    return this.modelo.buscarFila((String)this.tabla.getValueAt(this.tabla.getSelectedRow(),0));
  }
  
  /* ********************************************************************** */
  /* *************************** Métodos públicos ************************* */
  /* ********************************************************************** */
  /** 
    * Carga los datos en la tabla.
    * @param lista Lista de datos.
    * @param desde Fecha inicial.
    * @param hasta Fecha final.
    */
  public final void cargar(ArrayList<String[]> lista,Date desde, Date hasta)
  {
    /* Guardo las fechas */
    this.fechaDesde = desde;
    this.fechaHasta = hasta;
    /* Cargo la lista en el modelo */
    this.modelo.setFilas(lista);
    /* Actualizo el importe */
    this.actualizarImporte();
  }
  /** 
    * Borra el contenido de la tabla.
    */
  public final void limpiar(){
    /* Cancelo cualquier operación */
    this.cargador.cancel();
    /* Limpio el panel de la imagen */
    this.imagen.loadImage(null,150,"");
    /* Vacio la tabla*/
    this.modelo.vaciar();
    /* Limpio la última fecha de compra */
    this.etiquetaCompra.setText("");
    /* Actualizo el nuevo importe */
    this.actualizarImporte();
  }
}
