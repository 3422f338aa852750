package vista.historial.tabla;

import api.AppStrings;
import api.AppUtils;

import telrotia.RestrictedTextField;
import telrotia.FormattedNumberField;
import telrotia.IconLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.ventaonline.VentaOnline;
import vista.pagos.StatusCellRenderer;

/**
 * Panel de CUENTAS POR COBRAR del historial de ventas: la tabla con las ventas pendientes de
 * pago y su total.
 */
public final class ReceivablesPanel extends JPanel {

  protected JTable table;

  private RegistroTableModel model;
  private RestrictedTextField searchField;
  private IconLabel searchLabel;
  private IconLabel totalLabel;
  private JPanel searchPanel;
  private Date fromDate;
  private Date toDate;

  /** Construye el panel de cuentas por cobrar con su filtro, tabla y total. */
  public ReceivablesPanel() {
    super(new BorderLayout());

    // ensambla componentes y ajusta su aspecto.
    assembleComponent();
    styleComponent();

    // agrega componentes.
    addComponent();

    // agrega logica a los componentes.
    addLogic();
  }

  /** Crea los componentes internos del panel. */
  private void assembleComponent() {
    // inicia el componente de la tabla de datos con datos vacios.
    model = new RegistroTableModel(new ArrayList<>());
    table = new ReceivablesTable(this, model); // envia esta clase a la tabla para referencias.
    table.getTableHeader().setReorderingAllowed(false);
    table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
    table.setRowHeight(18);
    table.setAutoCreateRowSorter(true);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // asigna los componentes de la busqueda.
    searchPanel = new JPanel();
    searchLabel = new IconLabel(AppStrings.FILTER_LABEL + " : ", 20);
    searchLabel.setDisplayedMnemonic(KeyEvent.VK_F);
    searchField = new RestrictedTextField("", 20, 20, 15);
    searchField.setAllowedChars(new char[] {}, false);
    searchLabel.setLabelFor(searchField);

    // inicia el total de cuentas por cobrar en cero.
    totalLabel = new IconLabel("CUENTAS POR COBRAR : $0.00", "loss_money_25x25.png");
    totalLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
  }

  /** Estiliza y personaliza el aspecto de cada componente. */
  private void styleComponent() {
    // no hay estilos para este panel.
  }

  /** Agrega los componentes al panel. */
  private void addComponent() {
    // agrega los componentes de la búsqueda.
    searchPanel.add(searchLabel);
    searchPanel.add(searchField);
    super.add(searchPanel, BorderLayout.NORTH);

    // agrega la tabla de datos y el total de cuentas por cobrar.
    super.add(new JScrollPane(table), BorderLayout.CENTER);
    super.add(totalLabel, BorderLayout.SOUTH);
  }

  /** Añade la lógica interactiva de la tabla, los eventos y la búsqueda. */
  private void addLogic() {
    // añade un filtro de busqueda al teclear en el cuadro de texto.
    this.searchField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        if (e.getKeyChar() != KeyEvent.VK_ENTER) {
          filterRows(searchField.getText());
        }
      }

      // en caso de presionar la tecla enter, se enfoca en el primer item de la tabla
      // si hay datos.
      @Override
      public void keyTyped(KeyEvent e) {
        if(e.getKeyChar() == KeyEvent.VK_ENTER) {
          if (table.getRowCount() > 0) {
            table.requestFocus();
            table.setRowSelectionInterval(0, 0);
          }
        }
      }
    });

    // renderer del estado de la venta.
    StatusCellRenderer statusRenderer = new StatusCellRenderer();
    table.getColumnModel().getColumn(7).setCellRenderer(statusRenderer);

    table.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newCurrencyField());
    table.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newCurrencyField());

    // el importe por cobrar se resalta en amarillo.
    FormattedNumberField toBePaidRenderer = FormattedNumberField.newCurrencyField();
    toBePaidRenderer.setBackground(Color.yellow);
    table.getColumnModel().getColumn(6).setCellRenderer(toBePaidRenderer);
  }

  /**
   * Filtra las filas de la tabla con la cadena indicada, tomada literalmente, y recalcula el
   * total.
   */
  public void filterRows(String filterText) {
    TableRowSorter<TableModel> tableSorter = new TableRowSorter<>(table.getModel());
    tableSorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(filterText)));
    table.setRowSorter(tableSorter);
    updateTotal();
  }

  /** Suma el total de cuentas por cobrar sobre las filas visibles tras el filtrado. */
  private void updateTotal() {
    float totalReceivables = 0f;
    for (int i = 0; i < table.getRowCount(); i++) {
      Object cellValue = table.getValueAt(i, 6);
      totalReceivables += Float.parseFloat(cellValue.toString());
    }
    totalLabel.setText("CUENTAS POR COBRAR : " + AppUtils.formatCurrency(totalReceivables));
  }

  /** Regresa el id de la fila seleccionada, o -1 si no hay ninguna. */
  public int getSelectedId() {
    int selectedRow = table.getSelectedRow();
    if (selectedRow < 0 || selectedRow >= table.getRowCount())
      return -1;

    try {
      Object idObj = table.getValueAt(selectedRow, 0);
      if (idObj instanceof Number n) {
        return n.intValue();
      }
      return Integer.parseInt(idObj.toString());
    } catch (Exception e) {
      return -1;
    }
  }

  /** Regresa la venta seleccionada en la tabla o {@code null} si no hay seleccion. */
  public VentaOnline getSelectedSale() {
    return model.getRowById(getSelectedId());
  }

  /** Regresa el indice de la fila seleccionada en la tabla. */
  public int getSelectedRow() {
    return table.getSelectedRow();
  }

  /** Asigna las ventas del rango {@code from}-{@code to} y recalcula su total. */
  public void setData(ArrayList<VentaOnline> sales, Date from, Date to) {
    this.fromDate = from;
    this.toDate = to;
    model.replaceRows(sales == null ? new ArrayList<>() : sales);
    updateTotal();
  }

  /** Vacía la tabla; si se fuerza, también limpia el filtro de búsqueda. */
  public void resetView(boolean force) {
    if (force) {
      searchField.setText("");   // limpia el filtro al dejar la vista.
      filterRows("");
    }
    model.clearRows();
  }

  /** Indica si hay una fila seleccionada en la tabla. */
  public boolean hasSelection() {
    return table.getSelectedRow() >= 0 && !table.getSelectionModel().isSelectionEmpty();
  }

  /** Cancela logicamente la fila con el identificador indicado. */
  public void removeRow(int saleId) {
    model.cancelRowById(saleId);
  }

  /** Inserta o actualiza la venta recibida y refresca la tabla. */
  public void addSale(VentaOnline sale) {
    model.updateRow(sale);
  }

  public Date getFromDate() {
    return this.fromDate;
  }

  public Date getToDate() {
    return this.toDate;
  }
}
