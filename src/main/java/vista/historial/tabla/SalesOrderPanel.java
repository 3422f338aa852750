package vista.historial.tabla;

import api.AppStrings;
import api.AppUtils;
import api.http.JsonHttpClient;

import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;
import telrotia.FormattedNumberField;
import telrotia.IconLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.producto.Producto;
import modelo.ventaonline.DetalleVentaOnline;
import modelo.ventaonline.VentaOnline;
import modelo.ventaonline.VentaOnlineApi;

/**
 * Panel de detalles de PEDIDOS EN LÍNEA: imagen del producto, búsqueda/filtro, tabla de
 * detalles y datos de contacto y ubicación del pedido.
 */
public final class SalesOrderPanel extends JPanel {

  protected JTable orderTable;
  // modelo de las líneas de la venta en línea.
  private OnlineSalesTableModel orderModel;
  private IconLabel countLabel;
  private IconLabel phoneLabel;
  private IconLabel addressLabel;
  private IconLabel customerLabel;
  private IconLabel commentLabel; // comentario del pedido
  private JButton mapButton; // abre la ubicación del pedido en el mapa
  private VentaOnline selectedOrder; // venta actualmente mostrada (trae latitud/longitud)

  private JPanel searchPanel;
  private ProductImagePanel productImage;
  private IconLabel searchLabel;
  private RestrictedTextField searchField;

  /**
   * Item "Devolver producto" del menú contextual, habilitado solo con una línea seleccionada con
   * cantidad y no cancelada; oculto cuando las devoluciones están deshabilitadas.
   */
  private JMenuItem returnItem;
  private Runnable onReturn;
  private boolean returnEnabled = true;

  /** Construye el panel de detalles de pedidos en línea. */
  public SalesOrderPanel() {
    super(new BorderLayout());

    // ensambla componentes y ajusta su aspecto.
    assembleComponent();
    styleComponent();

    // agrega componentes.
    addComponent();

    // añade lógica a los componentes.
    addLogic();
  }

  /** Crea los componentes internos del panel de ventas en línea. */
  private void assembleComponent() {
    // se crea la tabla de venta con su renderer de tablas.
    orderModel = new OnlineSalesTableModel(new ArrayList<>());
    orderTable = new OrderTable(this, orderModel);
    orderTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    orderTable.getTableHeader().setReorderingAllowed(false);
    orderTable.setAutoCreateRowSorter(false);
    orderTable.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
    orderTable.setRowHeight(18);

    searchPanel = new JPanel();
    searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
    searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
    searchField = new RestrictedTextField("", 20, 20, 15);
    searchLabel.setLabelFor(searchField);
    searchField.setAllowedChars(new char[] {}, false);

    // imagen del producto seleccionado.
    productImage = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"), 150);
    countLabel = new IconLabel(AppStrings.PRODUCTS_LABEL + " : ", "scanned_25x25.png", 14);
    updateCountLabel();
    this.countLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
    this.countLabel.setHorizontalAlignment(SwingConstants.RIGHT);

    this.phoneLabel = new IconLabel("", "phone_25x25.png", 14);
    this.phoneLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
    this.phoneLabel.setHorizontalAlignment(SwingConstants.RIGHT);

    this.customerLabel = new IconLabel("", "person_25x25.png", 14);
    this.customerLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
    this.customerLabel.setHorizontalAlignment(SwingConstants.RIGHT);

    // comentario del pedido mostrado como texto (puede ser muy largo, se envuelve en varias lineas).
    this.commentLabel = new IconLabel("", "comentario_25x25.png", 14);
    this.commentLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
    this.commentLabel.setHorizontalAlignment(SwingConstants.LEFT);
    this.commentLabel.setVerticalAlignment(SwingConstants.TOP);
    this.commentLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

    this.addressLabel = new IconLabel("", "location_25x25.png", 14);
    this.addressLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
    this.addressLabel.setHorizontalAlignment(SwingConstants.LEFT);
    this.addressLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
    this.addressLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        openMap();
      }
    });

    // botón de ubicación: abre el mapa; visible solo cuando hay un pedido mostrado.
    this.mapButton = new JButton("", AppUtils.loadIcon("location_25x25.png"));
    this.mapButton.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12));
    this.mapButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
    this.mapButton.setToolTipText("ABRIR UBICACI\u00d3N EN GOOGLE MAPS");
    this.mapButton.addActionListener(e -> openMap());
    this.mapButton.setVisible(false);
  }

  /** Estiliza y personaliza el aspecto de cada componente. */
  private void styleComponent() {
    // no hay estilos para este panel.
  }

  /** Agrega los componentes al layout del panel. */
  private void addComponent() {
    // agrega los componentes de la búsqueda.
    this.searchPanel.add(this.productImage);
    this.searchPanel.add(this.searchLabel);
    this.searchPanel.add(this.searchField);
    super.add(this.searchPanel, BorderLayout.NORTH);

    // etiquetas apiladas en filas, una debajo de otra.
    JPanel fields = new JPanel();
    fields.setLayout(new BoxLayout(fields, BoxLayout.Y_AXIS));

    // fila: teléfono, cliente y cantidad de productos; fila: ubicación; fila: comentario.
    JPanel contactRow = createFieldRow();
    contactRow.add(this.phoneLabel);
    contactRow.add(this.customerLabel);
    contactRow.add(this.countLabel);
    JPanel addressRow = createFieldRow();
    addressRow.add(this.addressLabel);
    addressRow.add(this.mapButton); // abre la ubicación del pedido en el mapa
    JPanel commentRow = createFieldRow();
    commentRow.add(this.commentLabel); // comentario completo envuelto en varias lineas
    fields.add(contactRow);
    fields.add(addressRow);
    fields.add(commentRow);

    // agrega la tabla de pedidos al centro y las etiquetas al sur.
    super.add(new JScrollPane(this.orderTable));
    super.add(fields, BorderLayout.SOUTH);
  }

  /** Añade la lógica interactiva de la tabla y la búsqueda. */
  private void addLogic() {
    // formato numérico de las columnas de importes y cantidad.
    this.orderTable.getColumnModel().getColumn(2).setCellRenderer(FormattedNumberField.newCurrencyField());
    this.orderTable.getColumnModel().getColumn(3).setCellRenderer(FormattedNumberField.newNumberField());
    this.orderTable.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newCurrencyField());

    // actualiza la imagen mostrada según el renglon seleccionado.
    this.orderTable.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
      if (!e.getValueIsAdjusting()) {
        if (hasSelection()) {
          DetalleVentaOnline item = getSelectedLine();
          Producto product = (item == null) ? null : item.getProducto();
          productImage.loadImage(product, 150, "");
        } else {
          productImage.loadImage(null, 150, "");
        }
        updateReturnItem();
      }
    });

    // agrega un filtro de búsqueda en vivo sobre la tabla de datos.
    this.searchField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        if (e.getKeyChar() != KeyEvent.VK_ENTER) {
          filterRows(SalesOrderPanel.this.searchField.getText());
        }
      }

      @Override
      public void keyTyped(KeyEvent e) {
        if (e.getKeyChar() == KeyEvent.VK_ENTER) {
          if (SalesOrderPanel.this.orderTable.getRowCount() > 0) {
            SalesOrderPanel.this.orderTable.requestFocus();
            SalesOrderPanel.this.orderTable.setRowSelectionInterval(0, 0);
          }
        }
      }
    });

    // menú contextual de la tabla de ventas en línea: devolver producto y copiar código de barras.
    SalesOrderPanel targetPanel = this;
    JPopupMenu menu = new JPopupMenu();
    Font menuFont = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);
    this.returnItem = new JMenuItem("DEVOLVER PRODUCTO", AppUtils.loadIcon("devolucion_25x25.png"));
    this.returnItem.addActionListener((ActionEvent e) -> {
      if (this.onReturn != null) {
        this.onReturn.run();
      }
    });
    this.returnItem.setFont(menuFont);
    JMenuItem copyItem = new JMenuItem("COPIAR " + AppStrings.BARCODE_LABEL, AppUtils.loadIcon("copy_25x25.png"));
    copyItem.addActionListener((ActionEvent e) -> {
      if (!hasSelection()) {
        AppUtils.showMessage(AppStrings.BARCODE_LABEL, "PRODUCTO NO SELECCIONADO", 3);
        return;
      }
      DetalleVentaOnline item = this.getSelectedLine();
      String barCode = (item == null || item.getProducto() == null) ? "" : item.getProducto().getCodigoBarras();
      if (barCode == null || barCode.isBlank()) {
        AppUtils.showMessage(AppStrings.BARCODE_LABEL, "SIN C\u00d3DIGO DE BARRAS", 3);
        return;
      }

      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboard.setContents(new StringSelection(barCode), null);
      AppUtils.showInfo(AppStrings.BARCODE_LABEL, "C\u00d3DIGO DE BARRAS COPIADO", 3);
    });
    copyItem.setFont(menuFont);
    menu.add(this.returnItem);
    menu.add(copyItem);
    this.orderTable.setComponentPopupMenu(menu);
    this.orderTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        handlePopup(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        handlePopup(e);
      }

      private void handlePopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
          int row = targetPanel.orderTable.rowAtPoint(e.getPoint());
          if (row >= 0 && row < targetPanel.orderTable.getRowCount())
            targetPanel.orderTable.setRowSelectionInterval(row, row);
          // sincroniza "Devolver producto" con la línea seleccionada.
          targetPanel.updateReturnItem();
        }
      }
    });
  }

  /** Crea una fila horizontal de campos. */
  private static JPanel createFieldRow() {
    JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
    row.setAlignmentX(Component.LEFT_ALIGNMENT);
    row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
    return row;
  }

  /** Filtra las filas de la tabla con el texto dado, tomado literalmente. */
  public void filterRows(String filterText) {
    TableRowSorter<TableModel> tableSorter = new TableRowSorter<>(orderTable.getModel());
    tableSorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(filterText)));
    orderTable.setRowSorter(tableSorter);
  }

  /** Regresa los detalles de la venta en línea mostrada. */
  public ArrayList<DetalleVentaOnline> getItems() {
    return this.orderModel.items;
  }

  /** Regresa la línea seleccionada de la venta en línea. */
  public DetalleVentaOnline getSelectedLine() {
    int selectedRow = this.orderTable.getSelectedRow();
    if (selectedRow < 0 || selectedRow >= this.orderTable.getRowCount())
      return null;

    // convierte la fila segun el sorter activo.
    int modelRow = selectedRow;
    if (this.orderTable.getRowSorter() != null) {
      try {
        modelRow = this.orderTable.convertRowIndexToModel(selectedRow);
      } catch (Exception ex) {
        return null;
      }
    }
    return this.orderModel.getItemAt(modelRow);
  }

  /** Regresa el total de la venta en línea, sumando el importe de cada línea. */
  public float getTotal() {
    float total = 0.0f;
    OnlineSalesTableModel rowModel = this.orderModel;
    for (int index = 0; index < rowModel.getRowCount(); index++) {
      DetalleVentaOnline row = rowModel.getItemAt(index);
      if (row == null)
        continue;
      total += row.getImporte();
    }
    return total;
  }

  /** Indica si hay una fila seleccionada en la tabla. */
  public boolean hasSelection() {
    return this.orderTable.getSelectedRow() >= 0 && !this.orderTable.getSelectionModel().isSelectionEmpty();
  }

  /** Define la acción que se ejecuta al presionar "Devolver producto". */
  public void setOnReturn(Runnable onReturn) {
    this.onReturn = onReturn;
  }

  /** Habilita o deshabilita el item "DEVOLVER PRODUCTO" del menú contextual. */
  public void setReturnEnabled(boolean enabled) {
    this.returnEnabled = enabled;
    updateReturnItem();
  }

  /** Sincroniza el item de devolución con la permisividad y la selección actual. */
  public void updateReturnItem() {
    if (this.returnItem == null)
      return;
    boolean enable = this.returnEnabled && hasSelection();
    if (enable) {
      DetalleVentaOnline item = getSelectedLine();
      enable = (item != null && item.getCantidad() > 0 && !AppStrings.CANCELLED_LABEL.equalsIgnoreCase(item.getEstado()));
    }
    this.returnItem.setEnabled(enable);
    this.returnItem.setVisible(this.returnEnabled);
  }

  /** Cuenta las unidades de los detalles de la venta en línea. */
  private int countUnits() {
    int units = 0;
    OnlineSalesTableModel rowModel = this.orderModel;
    for (int index = 0; index < rowModel.getRowCount(); index++) {
      DetalleVentaOnline row = rowModel.getItemAt(index);
      if (row == null || row.getProducto() == null)
        continue;
      if (row.getProducto().isGranel() || row.getProducto().isMetro()) {
        units++; // se cuenta un renglon; tiene cantidades mayores a uno.
      } else {
        units += row.getCantidad();
      }
    }
    return units;
  }

  /** Actualiza la etiqueta de cantidad de productos. */
  private void updateCountLabel() {
    countLabel.setText(AppStrings.PRODUCTS_LABEL + " : " + countUnits());
  }

  /** Carga una venta en línea en la tabla y muestra sus datos de contacto y ubicación. */
  public void showOrder(VentaOnline order) {
    clearDetails();
    this.selectedOrder = order; // conserva la venta actual para abrir su ubicación en el mapa

    // carga la lista de productos del pedido en la tabla.
    ArrayList<DetalleVentaOnline> items = (order == null) ? new ArrayList<>() : order.getDetalles();
    OnlineSalesTableModel rowModel = this.orderModel;
    rowModel.clearItems();
    rowModel.items.addAll(items);
    rowModel.fireTableDataChanged();

    // muestra el cliente.
    customerLabel.setText(order == null ? "" : orEmpty(order.getRecibe()));
    updateCountLabel(); // muestra la cantidad de articulos.

    // muestra el teléfono y la ubicación (coordenadas o dirección) de la venta.
    phoneLabel.setText(order == null ? "" : orEmpty(order.getTelefono()));
    String address = (order == null) ? "" : orEmpty(order.getDireccion()).trim();
    String latitude = (order == null) ? "" : orEmpty(order.getLatitud()).trim();
    String longitude = (order == null) ? "" : orEmpty(order.getLongitud()).trim();

    if (address.isEmpty() && !latitude.isEmpty() && !longitude.isEmpty()) {
      addressLabel.setText("COORDENADAS: " + latitude + ", " + longitude);
    } else {
      addressLabel.setText(address.isEmpty() ? (order == null ? "" : "") : address);
    }

    // comentario envuelto en varias lineas.
    commentLabel.setText(formatWrapped(order == null ? "" : order.getComentario(), 50));

    // el botón de ubicación se muestra siempre que haya un pedido.
    mapButton.setVisible(order != null);
    addressLabel.setToolTipText("HAGA CLIC PARA ABRIR EN GOOGLE MAPS");

    // habilita o deshabilita "Devolver producto" del menú contextual.
    updateReturnItem();
  }

  /** Envuelve el texto en HTML, en trozos de {@code width} caracteres. */
  private static String formatWrapped(String text, int width) {
    String comment = orEmpty(text).trim();
    if (comment.isEmpty())
      return "";
    StringBuilder html = new StringBuilder("<html><div style='text-align:left'>");
    for (int start = 0; start < comment.length(); start += width) {
      if (start > 0)
        html.append("");
      String chunk = comment.substring(start, Math.min(start + width, comment.length()));
      // quita los caracteres que la etiqueta interpretaría como HTML.
      html.append(chunk.replace("&", "").replace("<", "").replace(">", ""));
    }
    html.append("</div></html>");
    return html.toString();
  }

  /**
   * Abre en Google Maps la ubicación del pedido mostrado: por coordenadas o por dirección. Si el
   * pedido no trae ninguna, la consulta en segundo plano por su identificador externo.
   */
  private void openMap() {
    if (this.selectedOrder == null) {
      AppUtils.showMessage("MAPA", "SELECCIONE UNA VENTA EN L\u00cdNEA", 3);
      return;
    }
    String latitude = orEmpty(this.selectedOrder.getLatitud()).trim();
    String longitude = orEmpty(this.selectedOrder.getLongitud()).trim();
    String address = orEmpty(this.selectedOrder.getDireccion()).trim();

    if (!latitude.isEmpty() && !longitude.isEmpty()) {
      AppUtils.openUrl("https://www.google.com/maps?q=" + latitude + "," + longitude);
      return;
    }
    if (!address.isEmpty()) {
      AppUtils.openUrl("https://www.google.com/maps/search/?api=1&query="
          + JsonHttpClient.urlEncode(address));
      return;
    }

    final VentaOnline requested = this.selectedOrder;
    String externalId = requested.getIdOnlineExterno();
    if (externalId == null || externalId.trim().isEmpty()) {
      AppUtils.showMessage("MAPA", "EL PEDIDO NO TIENE COORDENADAS NI DIRECCI\u00d3N", 3);
      return;
    }
    new SwingWorker<VentaOnline, Void>() {
      @Override
      protected VentaOnline doInBackground() {
        return new VentaOnlineApi().getSaleByExternalId(requested.getId());
      }

      @Override
      protected void done() {
        try {
          VentaOnline full = get();
          if (SalesOrderPanel.this.selectedOrder != requested) {
            return; // el usuario cambió de venta mientras se consultaba la ubicación.
          }
          if (full != null) {
            String latitudeRemote = orEmpty(full.getLatitud()).trim();
            String longitudeRemote = orEmpty(full.getLongitud()).trim();
            String addressRemote = orEmpty(full.getDireccion()).trim();
            if (!latitudeRemote.isEmpty() || !longitudeRemote.isEmpty() || !addressRemote.isEmpty()) {
              SalesOrderPanel.this.selectedOrder.setLatitud(latitudeRemote);
              SalesOrderPanel.this.selectedOrder.setLongitud(longitudeRemote);
              SalesOrderPanel.this.selectedOrder.setDireccion(addressRemote);
              if (addressRemote.isEmpty() && !latitudeRemote.isEmpty() && !longitudeRemote.isEmpty()) {
                SalesOrderPanel.this.addressLabel.setText(
                    "COORDENADAS: " + latitudeRemote + ", " + longitudeRemote);
              } else if (!addressRemote.isEmpty()) {
                SalesOrderPanel.this.addressLabel.setText(addressRemote);
              }
              if (!latitudeRemote.isEmpty() && !longitudeRemote.isEmpty()) {
                AppUtils.openUrl("https://www.google.com/maps?q=" + latitudeRemote + "," + longitudeRemote);
                return;
              }
              if (!addressRemote.isEmpty()) {
                AppUtils.openUrl("https://www.google.com/maps/search/?api=1&query="
                    + JsonHttpClient.urlEncode(addressRemote));
                return;
              }
            }
          }
        } catch (Exception ex) {
          AppUtils.showMessage("", "No se pudo consultar la ubicaci\u00f3n: " + ex.getMessage(), 5);
        }
        AppUtils.showMessage("MAPA", "EL PEDIDO NO TIENE COORDENADAS NI DIRECCI\u00d3N EN LA TIENDA", 3);
      }
    }.execute();
  }

  /** Maneja un valor nulo como cadena vacía para la vista. */
  private static String orEmpty(String value) {
    return (value == null) ? "" : value;
  }

  /** Limpia el panel a su estado inicial. */
  public void clearDetails() {
    filterRows("");
    this.productImage.loadImage(null, 150, "");
    this.searchField.setText("");
    this.orderModel.clearItems();
    // sin líneas mostradas no hay nada que devolver.
    updateReturnItem();
  }
}
