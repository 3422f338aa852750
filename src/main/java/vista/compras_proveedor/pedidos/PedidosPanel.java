package vista.compras_proveedor.pedidos;

import api.AppStrings;
import api.AppUtils;

import telrotia.ConfirmDialog;
import telrotia.FormattedNumberField;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import conexion.DatabaseConnectionManager;

import modelo.cliente.Employee;
import modelo.pedido.Pedido;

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

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public final class PedidosPanel
        extends JPanel implements ActionListener {

    protected JTable tabla;
    private PedidosTableModel modelo;
    private RestrictedTextField campoBusqueda;
    private IconLabel etiquetaBusqueda;
    private IconLabel etiquetaTotal;
    private JPanel panelFiltros;
    /**
     * Reassigned from DatabaseConnectionManager.getInstance() on each query.
     */
    private DatabaseConnectionManager conexion;
    /**
     * Day range for the query, read by getPedidos. The buttons set both fields together, so they
     * are either both set or both null, and null means no date clause.
     */
    private Date fechaDesde, fechaHasta;
    private IconButton botonHoy;
    private IconButton botonAyer;
    private IconButton botonTodos;
    private IconButton botonLimpiar;
    private Employee empleado;

    /**
     * The model starts empty, so nothing is shown until a button calls cargarPedidos.
     */
    public PedidosPanel(Employee empleado) {
        super(new BorderLayout());

        this.empleado = empleado;

        this.modelo = new PedidosTableModel(new ArrayList<>());

        // Each time a cell is rendered, its column's preferred width grows to fit that cell plus
        // the intercell spacing. Math.max means columns only widen and never shrink. If rendering
        // throws an index or null exception, it is swallowed and comp may be returned as null.
        this.tabla = new JTable(this.modelo) {

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
                Component comp = null;
                try {
                    comp = super.prepareRenderer(renderer, row, col);
                    int rendererWidth = comp.getPreferredSize().width;
                    TableColumn tableColumn = getColumnModel().getColumn(col);
                    tableColumn.setPreferredWidth(Math.max(rendererWidth + getIntercellSpacing().width, tableColumn.getPreferredWidth()));
                } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                }
                return comp;
            }
        };

        this.tabla.getTableHeader().setReorderingAllowed(false);
        this.tabla.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        this.tabla.setRowHeight(18);
        this.tabla.setAutoCreateRowSorter(true);
        this.tabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        this.panelFiltros = new JPanel();

        this.etiquetaBusqueda = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        this.etiquetaBusqueda.setDisplayedMnemonic(KeyEvent.VK_B);
        this.campoBusqueda = new RestrictedTextField("", 20, 20, 15);
        this.etiquetaBusqueda.setLabelFor(this.campoBusqueda);

        this.etiquetaTotal = new IconLabel("CUENTAS POR COBRAR : $0.00", "loss_money_25x25.png");
        this.etiquetaTotal.setHorizontalTextPosition(IconLabel.RIGHT);

        this.campoBusqueda.setAllowedChars(new char[]{'#', ' ', '.'}, false);

        this.botonTodos = new IconButton(AppStrings.ALL_LABEL, "/i/search_25x25.png", 84, 12);
        this.botonHoy = new IconButton("HOY", "/i/search_25x25.png", 72, 12);
        this.botonAyer = new IconButton("AYER", "/i/search_25x25.png", 65, 12);
        this.botonLimpiar = new IconButton(AppStrings.CLEAR_LABEL, "/i/clear_25x25.png", 12);

        AppUtils.setToolTip(this.botonHoy, "Ver pedidos del dia");
        AppUtils.setToolTip(this.botonAyer, "Ver pedidos de ayer");
        AppUtils.setToolTip(this.botonTodos, "Ver todos los pedidos");

        this.panelFiltros.setLayout(new BorderLayout());

        JPanel panelNorte = new JPanel(new FlowLayout(FlowLayout.LEFT));

        panelNorte.add(this.etiquetaBusqueda);
        panelNorte.add(this.campoBusqueda);

        JPanel panelSur = new JPanel(new FlowLayout(FlowLayout.CENTER));

        panelSur.add(this.botonHoy);
        panelSur.add(this.botonAyer);
        panelSur.add(this.botonTodos);
        panelSur.add(this.botonLimpiar);

        this.panelFiltros.add(panelNorte, BorderLayout.NORTH);
        this.panelFiltros.add(panelSur, BorderLayout.SOUTH);

        add(this.panelFiltros, BorderLayout.NORTH);
        add(new JScrollPane(this.tabla), BorderLayout.CENTER);

        // keyReleased refilters on every key except Enter, so the view follows the text as it is
        // typed. Enter moves focus to the table and selects view row 0, the first row that passed
        // the filter, when any rows are shown.
        this.campoBusqueda.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent evt) {
                if (evt.getKeyChar() != KeyEvent.VK_ENTER) {
                    filtrar(campoBusqueda.getText());
                }
            }

            @Override
            public void keyTyped(KeyEvent evt) {
                if (evt.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (tabla.getRowCount() > 0) {
                        tabla.requestFocus();
                        tabla.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });

        // Column 4 is the order total. getColumnClass reports Float for it, so this renderer and
        // the sorter both treat it as a number.
        this.tabla.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newCurrencyField());

        this.botonHoy.addActionListener(this);
        this.botonAyer.addActionListener(this);
        this.botonTodos.addActionListener(this);
        this.botonLimpiar.addActionListener(this);

        JPopupMenu popup = new JPopupMenu();

        String eliminar = AppStrings.DELETE_LABEL + " PEDIDO";
        JMenuItem itemEliminar = new JMenuItem(eliminar, AppUtils.loadIcon("delete_file_25x25.png"));

        // Runs only with a selected row whose id is positive and after the user answers YES. It
        // calls hide(false) on a Pedido carrying just that id. It then removes the row from the
        // model by id, without reloading from the database.
        itemEliminar.addActionListener((ActionEvent ae) -> {
            if (this.haySeleccion()) {
                int idPedido;
                if ((idPedido = getIdSeleccionado()) > 0) {

                    ConfirmDialog confirmDialog
                            = new ConfirmDialog(
                                    AppUtils.getParentFrame(this), "Eliminar Cotización",
                                    "¿Está seguro de eliminar la pedido?\n #" + idPedido, AppUtils.loadIcon("delete_file_50x50.png"));

                    if (confirmDialog.getResult() == JOptionPane.YES_OPTION) {

                        Pedido c = new Pedido();

                        c.setId(idPedido);
                        c.hide(false);

                        this.modelo.eliminarFila(idPedido);

                        AppUtils.showNotification("PEDIDO ELIMINADA", "ELIMINADO CORRECTAMENTE", 5);
                    }
                }
            }
        });

        popup.add(itemEliminar);

        this.tabla.setComponentPopupMenu(popup);
    }

    /**
     * The text is matched literally as a substring against every column. An empty string
     * matches all rows.
     */
    public void filtrar(String filter) {
        // Each call installs a new sorter in place of the old one. Any column sort the user chose
        // by clicking a header is therefore dropped whenever the filter is applied.
        TableRowSorter<TableModel> tr = new TableRowSorter<>(this.tabla.getModel());
        tr.setRowFilter(RowFilter.regexFilter(Pattern.quote(filter)));
        this.tabla.setRowSorter(tr);
    }

    /**
     * Precondition: a row is selected, as the popup checks through haySeleccion. JTable.getValueAt
     * converts the view row to the model row, so the id is correct while the table is sorted or
     * filtered.
     */
    public int getIdSeleccionado() {
        int fila = this.tabla.getSelectedRow();
        return ((Integer) this.tabla.getValueAt(fila, 0));
    }

    /**
     * Looks up the backing String[] by id, so it holds all eight query columns, not only the five
     * that are displayed.
     */
    public Object[] getFilaSeleccionada() {
        return this.modelo.getFilaPorId(getIdSeleccionado());
    }

    /**
     * Reapplies the current search text after the reload, so an active search stays in effect.
     */
    public void cargarPedidos() {
        this.modelo.cargarFilas(getPedidos());
        this.
                filtrar(this.campoBusqueda.getText());
    }

    private ArrayList<String[]> getPedidos() {

        String rango = "";

        // The upper bound is the day after fechaHasta at 00:00:00 and is compared with <. For HOY,
        // where both dates are today, this matches every order from the start of today up to
        // midnight tonight.
        if (this.fechaDesde != null && this.fechaHasta != null) {
            String fd = AppUtils.formatDate(this.fechaDesde);
            String fh = AppUtils.formatDate(AppUtils.addDays(this.fechaHasta, 1)) + " 00:00:00";
            rango = " AND v.fecha >= '" + fd + "' AND v.fecha < '" + fh + "'\n";
        }

        // The LEFT JOINs keep orders that have no matching supplier or employee, and COALESCE
        // fills in the default names for them. Rows come back newest id first, until the user
        // sorts a column.
        String consulta
                = "SELECT v.id,\n"
                + "COALESCE(c.nombre, 'PROVEEDOR GENERAL') as cliente,\n"
                + "COALESCE(e.nombre, 'ADMIN') as empledo,\n"
                + "v.fecha, v.total_pagar, v.comentario, v.fecha_entrega, v.visible \n"
                + "FROM pedido as v \n"
                + "LEFT JOIN proveedor as c on c.id=v.id_proveedor\n"
                + "LEFT JOIN empleado as e on v.id_empleado=e.id\n"
                + "WHERE v.visible=1\n"
                + rango
                + "ORDER BY v.id DESC ";

        if (consulta.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Favor de seleccionar una fecha válida.");
            return null;
        }

        // mandar ejecutar el sql
        this.conexion = DatabaseConnectionManager.getInstance();

        return this.conexion.queryRows(consulta);
    }

    public boolean haySeleccion() {
        if (!this.tabla.getSelectionModel().isSelectionEmpty()) {
            return true;
        }

        return false;
    }

    public JTable getTabla() {
        return this.tabla;
    }

    /**
     * invokeLater defers the focus request until the current event, such as the button click, has
     * finished being handled.
     */
    private void enfocarBusqueda() {
        SwingUtilities.invokeLater(() -> {
            this.campoBusqueda.requestFocusInWindow();
        });
    }

    @Override
    public void actionPerformed(ActionEvent ae) {

        if (ae.getSource() == this.botonHoy) {
            AppUtils.highlightButton(this.botonHoy, 3);

            // Both bounds point to the same Date. getPedidos formats it down to a day, so the
            // query covers exactly that one day.
            this.fechaDesde = new Date();
            this.fechaHasta = this.fechaDesde;

            this.cargarPedidos();
            this.enfocarBusqueda();
        }

        if (ae.getSource() == this.botonAyer) {
            AppUtils.highlightButton(this.botonAyer, 3);

            this.fechaDesde = AppUtils.addDays(new Date(), -1);
            this.fechaHasta = this.fechaDesde;

            this.cargarPedidos();
            this.enfocarBusqueda();
        }

        if (ae.getSource() == this.botonTodos) {
            AppUtils.highlightButton(this.botonTodos, 3);

            // Both dates null means getPedidos adds no range clause, so every visible order is
            // loaded.
            this.fechaDesde = null;
            this.fechaHasta = this.fechaDesde;

            this.cargarPedidos();
            this.enfocarBusqueda();
        }

        if (ae.getSource() == this.botonLimpiar) {
            // Only the text and the rows are cleared. fechaDesde and fechaHasta keep their last
            // values, and nothing is queried.
            this.campoBusqueda.setText("");
            this.modelo.limpiar();
            this.filtrar("");
            this.enfocarBusqueda();
        }
    }
}
