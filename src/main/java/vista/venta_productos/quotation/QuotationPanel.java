package vista.venta_productos.quotation;

import api.AppStrings;
import api.AppUtils;
import api.printing.TicketPrintService;

import telrotia.ConfirmDialog;
import telrotia.FormattedNumberField;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import javalin.client.CatalogoClient;
import javalin.client.CotizacionClient;
import javalin.service.QuotationReportService;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import modelo.cliente.Employee;
import modelo.quotation.Quotation;
import modelo.quotation.QuotationDetail;

/**
 * Panel para seleccionar, imprimir o eliminar cotizaciones.
 */
public final class QuotationPanel extends JPanel implements ActionListener {

    protected JTable table;

    private QuotationTableModel model;

    // para contener los controles de busqueda encima de la tabla
    private JPanel headerPanel;

    // para escribir el texto a buscar
    private RestrictedTextField searchField;

    // para indicar que aqui se escribe el texto a buscar
    private IconLabel searchLabel, totalLabel;

    // filtro de fechas (sin fechas se muestran todas)
    private Date fromDate, toDate;

    private IconButton todayButton, yesterdayButton, allButton, clearButton;

    // datos de la tienda necesarios para la impresión
    private Employee employee;

    /**
     * The table starts empty. Rows only appear after a date button calls refresh().
     */
    @SuppressWarnings("serial")
    public QuotationPanel(Employee employee) {
        super(new BorderLayout());
        this.employee = employee;
        ArrayList<String[]> rows = new ArrayList<>();
        // The model keeps this same list, and replaceRows() and clearRows() change it in place.
        this.model = new QuotationTableModel(rows);
        // 1) crear la tabla con el modelo
        table = new JTable(model) {
            // A column's preferred width only ever grows, to the widest cell drawn so far or the
            // width the user dragged it to. For example, a cell 80 px wide with 1 px spacing and a
            // current preferred width of 75 gives 81.
            @Override
            public final Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
                Component c = null;
                try {
                    // Obtener el componente que dibuja la celda
                    c = super.prepareRenderer(renderer, row, col);
                    // Ajustar el ancho, el alto queda igual
                    int width = c.getPreferredSize().width;
                    // Obtener la columna de esta celda
                    TableColumn column = getColumnModel().getColumn(col);
                    // Lo establecido por el usuario al arrastrar el borde, en caso de hacerlo
                    int savedPreferredWidth = column.getPreferredWidth();
                    // Que lo mas grande quede siempre (propio ancho o minimo o lo establecido por el usuario)
                    column.setPreferredWidth(Math.max(width + getIntercellSpacing().width, savedPreferredWidth));
                } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                }
                // Retornar el componente ya configurado para ser dibujado
                return c;
            }
        };
        // que no se pueda reordenar las columnas
        this.table.getTableHeader().setReorderingAllowed(false);
        // darle un tipo de letra
        this.table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        // tamaño de celda
        this.table.setRowHeight(18);
        // Habilitar los eventos por columnas, para ordenar los datos ascendentemente o descendentemente
        this.table.setAutoCreateRowSorter(true);
        // Para seleccionar un elemento a la vez
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // 2) crear un panel para mostrar los controles a lo largo (encima de la tabla)
        this.headerPanel = new JPanel();
        this.searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        this.searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        this.searchField = new RestrictedTextField("", 20, 20, 15);
        this.searchLabel.setLabelFor(this.searchField);
        this.totalLabel = new IconLabel("CUENTAS POR COBRAR : $0.00", "loss_money_25x25.png");
        this.totalLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        this.searchField.setCharacterFilter(new char[]{'#', ' ', '.'}, false);
        // filtros de fecha en el dialogo
        this.allButton = new IconButton(AppStrings.ALL_LABEL, "/i/search_25x25.png", 84, 12);
        this.todayButton = new IconButton("HOY", "/i/search_25x25.png", 72, 12);
        this.yesterdayButton = new IconButton("AYER", "/i/search_25x25.png", 65, 12);
        this.clearButton = new IconButton(AppStrings.CLEAR_LABEL, "/i/clear_25x25.png", 12);
        AppUtils.setToolTip(this.todayButton, "Ver cotizaciones del día");
        AppUtils.setToolTip(this.yesterdayButton, "Ver cotizaciones de ayer");
        AppUtils.setToolTip(this.allButton, "Ver todas las cotizaciones");
        // layout
        this.headerPanel.setLayout(new BorderLayout());
        // panel superior para el campo de texto (label + buscador)
        JPanel headerTopPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        headerTopPanel.add(this.searchLabel);
        headerTopPanel.add(this.searchField);
        // panel inferior para los botones
        JPanel headerBottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        headerBottomPanel.add(this.todayButton);
        headerBottomPanel.add(this.yesterdayButton);
        headerBottomPanel.add(this.allButton);
        headerBottomPanel.add(this.clearButton);
        // encima
        this.headerPanel.add(headerTopPanel, BorderLayout.NORTH);
        this.headerPanel.add(headerBottomPanel, BorderLayout.SOUTH);
        // ubicar el header panel arriba de la tabla
        this.add(headerPanel, BorderLayout.NORTH);
        // ubicar la tabla al centro
        this.add(new JScrollPane(this.table), BorderLayout.CENTER);
        // para escuchar las letras que se teclean en el buscador
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(KeyEvent evt) {
                // si no es enter
                if (evt.getKeyChar() != '\n') {
                    // aplicar cada tecla al teclear
                    applyFilter(searchField.getText());
                }
            }

            // Row 0 is a view index, so after sorting or filtering this selects the first visible
            // row.
            @Override
            public final void keyTyped(KeyEvent e) {
                // y si solo se ha presionado una tecla
                // enter e hay productos en la tabla
                if (e.getKeyChar() == '\n' && table.getRowCount() > 0) {
                    // seleccionar la tabla
                    table.requestFocus();
                    // seleccionar la primera fila
                    table.setRowSelectionInterval(0, 0);
                }
            }
        });
        // Index 4 is the total column, which the model returns as a Float.
        this.table.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newCurrencyField());
        todayButton.addActionListener(this);
        yesterdayButton.addActionListener(this);
        allButton.addActionListener(this);
        clearButton.addActionListener(this);
        // crear el popup menu
        JPopupMenu tablePopupMenu = new JPopupMenu();
        // texto para el menu eliminar
        String deleteText = AppStrings.DELETE_LABEL + " COTIZACIÓN"; //NOI18N
        // menu eliminar
        JMenuItem deleteItem = new JMenuItem(deleteText, AppUtils.getIcon("delete_file_25x25.png"));
        // eliminar el registro de la cotizacion
        deleteItem.addActionListener((evt) -> {
            // si hay una fila seleccionada
            if (this.hasSelection()) {
                // obtener la clave seleccionada
                int id = this.getSelectedId();
                // si hay un registro disponible para eliminar
                if (id > 0) {
                    // para confirmar la eliminacion
                    ConfirmDialog confirm = new ConfirmDialog(
                    // para saber cual dialogo está al frente
                    AppUtils.getParentFrame(QuotationPanel.this),
                            // titulo
                            AppStrings.DELETE_LABEL + " COTIZACIÓN",
                            // mensaje
                            "¿Está seguro de eliminar la cotización?\n #" + id,
                            // icono
                            AppUtils.getIcon("delete_file_50x50.png")); //NOI18N
                    // si confirma la eliminacion
                    if (confirm.getResult() == JOptionPane.YES_OPTION) {
                        // obtener la cotizacion
                        Quotation q = new Quotation();
                        q.setId(id);
                        // eliminar el registro
                        q.hide(false);
                        // y quitar la fila de la tabla
                        this.model.removeById(id);
                        // mostrar estado
                        AppUtils.showSuccess("COTIZACIÓN ELIMINADA", //NOI18N
                                "ELIMINADO CORRECTAMENTE",
                                // 5 segundos
                                5);
                    }
                }
            }
        });
        // texto para el menu imprimir
        String printText = AppStrings.PRINT_LABEL + " COTIZACIÓN"; //NOI18N
        // menu imprimir
        JMenuItem printItem = new JMenuItem(printText, AppUtils.getIcon("preciador_25x25.png"));
        // imprimir la cotizacion seleccionada
        printItem.addActionListener((evt) -> {
            // With no selected row, a warning is shown and nothing is printed.
            if (this.hasSelection()) {
                // obtener la cotizacion seleccionada
                Quotation quotation = new Quotation(getSelectedId());
                // enviar a imprimir junto con sus entradas
                TicketPrintService.getInstance().printEntries(
                        this.employee,
                        quotation,
                        new QuotationDetail().findByCotizacion(quotation.getId()),
                        0.0F,
                        0.0F,
                        false,
                        quotation.getTotalPagar(),
                        quotation.getComentario(),
                        false
                );
                AppUtils.pressKey(KeyEvent.VK_C);
            } else {
                AppUtils.showWarning("ETIQUETADOR", "SELECCIONA EL PRODUCTO A IMPRIMIR", 1);
            }
        });
        // para eliminar
        tablePopupMenu.add(deleteItem);
        // para imprimir
        tablePopupMenu.add(printItem);
        // que se muestre en la tabla
        this.table.setComponentPopupMenu(tablePopupMenu);
    }

    /**
     * Filtra las filas según el texto recibido
     */
    public final void applyFilter(String filterText) {
        // Crear un nuevo sorter
        TableRowSorter sorter = new TableRowSorter(table.getModel());
        // Aplicar el filtro
        sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(filterText)));
        // Aplicar el sorter
        table.setRowSorter(sorter);
    }

    /**
     * Recibir la clave del elemento seleccionado en la tabla
     */
    public final int getSelectedId() {
        // JTable.getValueAt converts the view row to the model row, so the key is correct under
        // sorting and filtering. Column 0 is only ever the key because column reordering is
        // disabled. Any failure, or no selection, returns -1.
        int row = this.table.getSelectedRow();
        if (row >= 0 && row < this.table.getRowCount()) {
            try {
                Object key = this.table.getValueAt(row, 0);
                if (key instanceof Number) {
                    return ((Number) key).intValue();
                }
                return Integer.parseInt(key.toString());
            } catch (Exception e) {
                // Si hay error al convertir, devolver -1 (no hay selección válida)
                return -1;
            }
        }
        return -1;
    }

    /**
     * A null date means no bound on that side, so both null lists every quotation. Any failure is
     * rethrown as IllegalStateException so that refresh() can handle a single exception type.
     */
    private ArrayList<String[]> fetchQuotations() {
        String from = (this.fromDate == null) ? null : AppUtils.formatDate(this.fromDate);
        String to = (this.toDate == null) ? null : AppUtils.formatDate(this.toDate);
        try {
            // con la caja adicional activa se consultan con el cliente,
            // si no, se leen localmente
            if (CatalogoClient.isCajaAdicionalActiva()) {
                return CotizacionClient.INSTANCE.getCotizaciones(from, to);
            }
            return new QuotationReportService().listQuotations(from, to);
        } catch (Exception ex) {
            throw new IllegalStateException("No se pudieron consultar las cotizaciones", ex);
        }
    }

    /**
     * Vuelve a buscar las cotizaciones y refresca las celdas de la tabla
     */
    public final void refresh() {
        // The model is only replaced after the fetch succeeds, so a failed query leaves the
        // previous rows on screen.
        try {
            ArrayList<String[]> rows = this.fetchQuotations();
            // rellenar el modelo con los resultados de la consulta
            this.model.replaceRows(rows);
            // reaplicar el texto de búsqueda actual por si hay filtro escrito
            applyFilter(searchField.getText());
        } catch (IllegalStateException e) {
            AppUtils.showWarning("COTIZACIONES", "NO SE PUDO ACTUALIZAR LA LISTA", 5); //NOI18N
        }
    }

    /**
     * Verifica si hay alguna fila seleccionada en la tabla
     */
    public final boolean hasSelection() {
        if (this.table.getSelectedRow() >= 0 && !this.table.getSelectionModel().isSelectionEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Enviar el foco al buscador de texto
     */
    private void focusSearch() {
        // Focus is requested after the current event has finished, so the clicked button does not
        // end up keeping focus.
        SwingUtilities.invokeLater(() -> {
            searchField.requestFocusInWindow();
        });
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == todayButton) {
            AppUtils.blockButton(todayButton, 3);
            // The start and end of the range are the same date, which limits the query to a single
            // day.
            this.fromDate = new Date();
            this.toDate = this.fromDate;
            this.refresh();
            this.focusSearch();
        }
        if (e.getSource() == yesterdayButton) {
            AppUtils.blockButton(yesterdayButton, 3);
            this.fromDate = AppUtils.addDays(new Date(), -1);
            this.toDate = this.fromDate;
            this.refresh();
            this.focusSearch();
        }
        if (e.getSource() == this.allButton) {
            AppUtils.blockButton(this.allButton, 3);
            // quitar filtros de fecha (todas las cotizaciones)
            this.fromDate = null;
            this.toDate = null;
            this.refresh();
            this.focusSearch();
        }
        // This empties the table locally without a query and keeps the current date range. The
        // next date button fetches the rows again.
        if (e.getSource() == this.clearButton) {
            this.searchField.setText("");
            // borrar los resultados actuales y resettear el filtro
            this.model.clearRows();
            applyFilter("");
            // enviar al text field
            this.focusSearch();
        }
    }
}
