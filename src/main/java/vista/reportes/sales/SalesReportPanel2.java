/*
 * Lists aggregated product sales rows handed in through loadRows, lets the user narrow them with a
 * literal text search, and keeps the IMPORTE and GANANCIA labels summed over the rows left
 * visible. The period and filter type recorded by setPeriod or loadRows are reused when the
 * context menu opens a per-product window: a SalesReportPanel by presentation or a
 * ProductDetailPanel with detailed sales. Selecting a row loads the product image and its sold
 * value, and the export and tree buttons pass on the full model rows. A static cache shared by
 * every instance keeps Producto objects by code for the detailed-sales window.
 */
package vista.reportes.sales;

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
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.table.TableRowSorter;

import modelo.producto.Producto;
import modelo.reportes.FiltroReporte;
import modelo.reportes.ProductoDesdeFila;

import vista.reportes.carga.LatestRequestLoader;
import vista.reportes.detalle.DecimalCellRenderer;
import vista.reportes.ventas.tabla.SalesTableModel;

public class SalesReportPanel2 extends JPanel implements ActionListener, FocusListener {

    private final LatestRequestLoader reportLoader = new LatestRequestLoader();

    private DetailSalesTable table;
    private SalesTableModel model;
    /**
     * Kept in a field so applyFilter swaps only the filter on this one sorter, and a column sort
     * chosen by the user survives each search.
     */
    private TableRowSorter<SalesTableModel> sorter;

    private RestrictedTextField searchField;

    // Panel superior con la imagen del producto y el buscador
    private javax.swing.JPanel filterPanel;

    private IconLabel searchLabel;
    private IconLabel importeLabel;
    private IconLabel gananciaLabel;
    private IconLabel soldLabel;

    private ProductImagePanel productImage;

    // Rango del ultimo reporte cargado: lo usa el detalle de ventas
    private Date fromDate;
    private Date toDate;
    private IconButton exportButton;
    private IconButton treeButton;

    // Tipo de filtro del ultimo reporte cargado: lo usa el detalle de ventas
    private int filterType;

    // Cache de productos consultados por codigo: evita repetir la consulta al abrir el detalle
    // del mismo producto mas de una vez
    private static final Map<String, Producto> productCache = new HashMap<>();

    // Recibe el periodo y el tipo de filtro del reporte consultado; el detalle de ventas los usa
    public final void setPeriod(Date from, Date to, int type) {
        // Non-null dates are stored as copies, so later changes to the caller's Date objects do
        // not alter the period the detail windows use; null means no bound.
        this.fromDate = from == null ? null : new Date(from.getTime());
        this.toDate = to == null ? null : new Date(to.getTime());
        this.filterType = type;
    }

    public SalesReportPanel2() {
        super(new BorderLayout());
        this.filterPanel = new javax.swing.JPanel();
        this.productImage = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"), 150);
        this.searchField = new RestrictedTextField("", 27, 35, 14);
        this.searchField.setAllowedChars(new char[]{}, false);
        this.searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        this.searchLabel.setDisplayedMnemonic('B');
        this.searchLabel.setLabelFor(searchField);
        this.gananciaLabel = new IconLabel("", "entrada_25x25.png");
        this.gananciaLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        this.gananciaLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        this.importeLabel = new IconLabel("", "ventas_realizadas_25x25.png");
        this.importeLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        this.importeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        this.model = new SalesTableModel(new ArrayList<>());
        this.table = new DetailSalesTable(SalesReportPanel2.this, model);
        // Resalta en las celdas de texto lo escrito en el buscador
        this.table.setDefaultRenderer(String.class, new HighlightCellRenderer(searchField, 3));
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With reordering off, view column 0 stays the model's first column, which getSelectedCode
        // and getSelectedRowData read as the row's code.
        this.table.getTableHeader().setReorderingAllowed(false);
        this.sorter = new TableRowSorter<>(model);
        this.table.setRowSorter(sorter);
        // The totals labels are filled now, before soldLabel exists; these two methods touch only
        // their own labels.
        this.updateGananciaLabel();
        this.updateImporteLabel();
        this.soldLabel = new IconLabel("", "a/date_selled_25x25.png");
        this.soldLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        this.soldLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        this.exportButton = new IconButton("EXPORTAR", "/i/excel_25x25.png", "PRESIONA EL BOTÓN PARA EXPORTAR LA LISTA");
        this.treeButton = new IconButton(AppStrings.PRODUCTS_LABEL + " VENDIDOS", "/i/nodo_25x25.png", "PRESIONA EL BOTÓN PARA VER LOS PRODUCTOS VENDIDOS EN FORMA DE ARBOL");

        // reset must run only after productImage, model and soldLabel are built, since it clears
        // all three.
        this.reset();

        filterPanel.add(productImage);
        JPanel searchColumn = new JPanel(new GridLayout(2, 1));
        JPanel searchRow = new JPanel(new FlowLayout());
        searchRow.add(searchLabel);
        searchRow.add(searchField);
        searchColumn.add(searchRow);
        // In simple mode the sold label is never placed in the panel, though the selection
        // listener still sets its text.
        if (!AppUtils.simpleMode) {
            searchColumn.add(this.soldLabel);
        }
        filterPanel.add(searchColumn);

        JPanel totalsPanel = new JPanel(new GridLayout(2, 1));
        JPanel totalsRow = new JPanel(new FlowLayout());
        totalsRow.add(importeLabel);
        totalsRow.add(gananciaLabel);
        totalsPanel.add(totalsRow);

        JPanel buttonRow = new JPanel(new FlowLayout());
        buttonRow.add(this.treeButton);
        buttonRow.add(this.exportButton);
        totalsPanel.add(buttonRow);

        super.add(filterPanel, BorderLayout.NORTH);
        super.add(new JScrollPane(table));
        super.add(totalsPanel, BorderLayout.SOUTH);

        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent ke) {
                // Enter moves focus to the table and selects the first visible row; with no rows
                // left by the filter nothing happens.
                if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }

            @Override
            public void keyReleased(KeyEvent ke) {
                // Every other released key refilters with the full field text.
                if (ke.getKeyChar() != KeyEvent.VK_ENTER) {
                    applyFilter();
                }
            }
        });

        JPopupMenu popup = new JPopupMenu();
        Font font = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);

        JMenuItem mostrarProductos;
        (mostrarProductos = new JMenuItem("", AppUtils.loadIcon("a/detalle_productos_25x25.png"))).addActionListener(event -> {
            // Mostrar las presentaciones del producto que se selecciono
            if (!hasSelection()) return;
            // Builds the Producto from the selected model row and shows a presentation breakdown
            // for the stored period and filterType with the ESCRITORIO origin; with no selection
            // nothing opens.
            Producto producto = ProductoDesdeFila.productoDesdeFila(this.getSelectedRowData());
            JFrame frame = new JFrame("VENTAS > CANTIDAD POR PRESENTACION : " + producto.getDescripcion());
            frame.setSize(720, 500);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            SalesReportPanel detail = new SalesReportPanel(producto);
            detail.loadReport(fromDate, toDate, filterType, FiltroReporte.OrigenFiltro.ESCRITORIO);
            frame.add(detail);
            frame.setIconImage(AppUtils.loadIcon("info.png").getImage());
        });

        JMenuItem mostrarVentas;
        (mostrarVentas = new JMenuItem("VENTAS DETALLADAS", AppUtils.loadIcon("a/detalle_productos_25x25.png"))).addActionListener(event -> {
            try {

                // Products are cached by the code in view column 0: the first open for a code
                // builds the Producto from the row and later opens reuse it; nothing in this class
                // removes entries, and the static map is shared by all panels.
                String code = getSelectedCode();
                Producto producto = productCache.get(code);
                if (producto == null) {
                    producto = ProductoDesdeFila.productoDesdeFila(this.getSelectedRowData());
                    productCache.put(code, producto);
                }
                String title = "VENTAS > DETALLADA : " + producto.getDescripcion();
                // The title states the period: both dates give a range, a start date alone gives
                // one date, and no start date gives TODAS LAS VENTAS even when an end date is set.
                if (fromDate != null) {
                    DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                    if (toDate != null) {
                        title += " [FILTRADO: " + df.format(fromDate) + " - " + df.format(toDate) + "]";
                    } else {
                        title += " [FILTRADO: " + df.format(fromDate) + "]";
                    }
                } else {
                    title += " [TODAS LAS VENTAS]";
                }
                JFrame frame = new JFrame(title);  // Title with filter
                frame.setSize(720, 500);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
                ProductDetailPanel detailPanel = new ProductDetailPanel(producto);
                // false selects the ESCRITORIO origin for the detailed query; revalidate is needed
                // because the panel is added after the frame is already visible.
                detailPanel.loadDetail(fromDate, toDate, filterType, false);
                frame.add(detailPanel);
                frame.revalidate();
                frame.setIconImage(AppUtils.loadIcon("info.png").getImage());
            } catch (RuntimeException ex) {
                Logger.getLogger(SalesReportPanel2.class.getName()).log(Level.SEVERE, null, ex);
            }

        });

        String text = "COPIAR " + AppStrings.BARCODE_LABEL;
        JMenuItem copiarCodigo;
        (copiarCodigo = new JMenuItem(text, AppUtils.loadIcon("copy_25x25.png"))).addActionListener(event -> {
            if (hasSelection()) {
                // Puts the selected row's code, read from view column 0, on the system clipboard.
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(SalesReportPanel2.this.getSelectedCode()), null);
                AppUtils.showMessage(AppStrings.BARCODE_LABEL, "CÓDIGO DE BARRAS COPIADO", 3);
            }
        });

        JMenuItem eliminarRegistro;
        (eliminarRegistro = new JMenuItem(AppStrings.DELETE_LABEL, AppUtils.loadIcon("cancel_red_25x25.png"))).addActionListener(event -> {
            if (hasSelection()) {
                // Removes the row from the model by code, then re-sums both totals so they no
                // longer include it.
                SalesReportPanel2.this.model.removeByCode(SalesReportPanel2.this.getSelectedCode());
                SalesReportPanel2.this.updateGananciaLabel();
                SalesReportPanel2.this.updateImporteLabel();
            }
        });

        eliminarRegistro.setFont(font);
        mostrarVentas.setFont(font);
        mostrarProductos.setFont(font);
        copiarCodigo.setFont(font);
        popup.add(mostrarProductos);
        popup.add(mostrarVentas);
        // The delete item is offered only outside simple mode.
        if (!AppUtils.simpleMode) {
            popup.add(eliminarRegistro);
        }
        popup.add(copiarCodigo);
        table.setComponentPopupMenu(popup);

        // Al seleccionar una fila se muestra la imagen y el dato de venta del producto
        table.getSelectionModel().addListSelectionListener(event -> {
            Object[] selected = null;
            // Acts only on the final selection event and skips empty selections; the sold text
            // comes from the ninth element only when the row has one, otherwise formatSold
            // receives an empty string.
            if (!event.getValueIsAdjusting() && hasSelection()) {
                selected = getSelectedRowData();
                if (selected != null && selected[0] != null) {
                    // The first element of the model row, converted with AppUtils.toInt, is the id
                    // passed to loadImageById.
                    int id = AppUtils.toInt(selected[0].toString());
                    String sold = "";
                    if (selected.length > 8 && selected[8] != null) {
                        sold = selected[8].toString();
                    }
                    productImage.loadImageById(id, 150, "");
                    String texto = "VENDIDO : " + AppUtils.formatSold(sold);
                    soldLabel.setText(texto);
                }
            }
        });

        searchField.addFocusListener(this);
        exportButton.addActionListener(this);
        treeButton.addActionListener(this);
        // Formato de las columnas numericas
        this.table.getColumnModel().getColumn(4).setCellRenderer(new DecimalCellRenderer());
        // Columns 5 and 6, the ones the totals labels sum, are shown as currency, and column 4
        // uses the decimal renderer.
        this.table.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newCurrencyField());
        this.table.getColumnModel().getColumn(6).setCellRenderer(FormattedNumberField.newCurrencyField());

    }

    private void applyFilter() {
        String regex = searchField.getText();
        RowFilter<SalesTableModel, Integer> rf;
        List<RowFilter<SalesTableModel, Integer>> filters = new ArrayList<>();
        if (AppUtils.simpleMode) {
            // Simple mode treats the whole text, spaces included, as one literal substring.
            filters.add(RowFilter.regexFilter(Pattern.quote(regex)));
        } else {
            // Outside simple mode each word becomes its own literal filter and andFilter requires
            // all of them, each possibly in a different column; doubled spaces give empty words,
            // whose quoted pattern matches every row, so they do not narrow the list, and an empty
            // field shows all rows.
            String[] words = regex.split(" ");
            for (String word : words) {
                filters.add(RowFilter.regexFilter(Pattern.quote(word)));
            }
        }
        rf = RowFilter.andFilter(filters);
        if (sorter == null) {
            sorter = new TableRowSorter<>(model);
            table.setRowSorter(sorter);
        }
        sorter.setRowFilter(rf);
        // Totals are recomputed after the filter so they cover only the rows left visible.
        updateGananciaLabel();
        updateImporteLabel();
    }

    private Object[] getSelectedRowData() {
        Object[] selected = null;
        int selectedRow = table.getSelectedRow();
        // The bounds check and catch-all turn a missing, out-of-range or unreadable selection into
        // null; the row is looked up in the model by its code, so callers get the full model row
        // rather than the view's cells.
        if (selectedRow >= 0 && selectedRow < table.getRowCount()) {
            try {
                String code = (String) table.getValueAt(selectedRow, 0);
                selected = model.getRowByCode(code);
            } catch (Exception e) {
            }
        }
        return selected;
    }

    private boolean hasSelection() {
        return table.getSelectedRow() >= 0 && !table.getSelectionModel().isSelectionEmpty();
    }

    // Agrupa las filas por el valor de la columna dada (sin distinguir mayusculas)
    // y suma las columnas 5, 6 y 7 de cada grupo
    private ArrayList<String[]> groupByColumn(int col) {
        // Works on all model rows, ignoring the search filter; a null cell is grouped under an
        // empty label.
        ArrayList<String[]> rows = model.rows;
        // Keys are upper-cased while labels keeps the first spelling seen, and LinkedHashMap keeps
        // groups in first-appearance order.
        Map<String, float[]> groups = new LinkedHashMap<>();
        Map<String, String> labels = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            String label = row[col] == null ? "" : row[col];
            String key = label.toUpperCase();
            labels.putIfAbsent(key, label);
            float[] totals = groups.computeIfAbsent(key, k -> new float[3]);
            // Example: rows Refrescos with 10, 2.5, 1 and REFRESCOS with 5, 0.5, 2 in columns 5 to
            // 7 give one row Refrescos, 15.0, 3.0, 3.0; a null or non-numeric amount makes
            // parseFloat throw.
            totals[0] += Float.parseFloat(row[5]);
            totals[1] += Float.parseFloat(row[6]);
            totals[2] += Float.parseFloat(row[7]);
        }
        ArrayList<String[]> result = new ArrayList<>(groups.size());
        for (Map.Entry<String, float[]> entry : groups.entrySet()) {
            float[] totals = entry.getValue();
            result.add(new String[]{labels.get(entry.getKey()),
                String.valueOf(totals[0]),
                String.valueOf(totals[1]),
                String.valueOf(totals[2])});
        }
        return result;
    }

    /**
     * Totales agrupados por la columna 2.
     */
    public final ArrayList<String[]> getTotalsByColumn2() {
        return groupByColumn(2);
    }

    /**
     * Totales agrupados por la columna 3.
     */
    public final ArrayList<String[]> getTotalsByColumn3() {
        return groupByColumn(3);
    }

    /**
     * Carga las filas consultadas junto con el rango de fechas del reporte.
     *
     * @param rows filas del reporte compuesto.
     * @param from desde del reporte, o null si no se aplico filtro de fecha.
     * @param to hasta del reporte, o null si no se aplico filtro de fecha.
     */
    public final void loadRows(ArrayList<String[]> rows, Date from, Date to) {
        // The dates are stored as given, while setPeriod stores copies, and filterType is left as
        // setPeriod last set it; a null from makes the detailed-sales title read TODAS LAS VENTAS.
        this.fromDate = from;
        this.toDate = to;
        model.setRows(rows);
        // Totals are refreshed after setRows so they reflect the new rows.
        this.updateGananciaLabel();
        this.updateImporteLabel();
    }

    public final void reset() {
        // Cancels any load still pending on reportLoader, then clears the image, rows and sold
        // text and zeroes both totals.
        this.reportLoader.cancel();
        this.productImage.loadImage(null, 150, "");
        this.model.clearRows();
        this.soldLabel.setText("");
        this.updateGananciaLabel();
        this.updateImporteLabel();
    }

    private String getSelectedCode() {
        // Reads view column 0 of the selected row; with no selection the index is -1 and the table
        // throws, so the other menu actions check hasSelection first, and the detailed-sales
        // action catches the exception.
        return (String) table.getValueAt(table.getSelectedRow(), 0);
    }

    private void updateGananciaLabel() {
        float total = 0;
        int i;
        for (i = 0; i < table.getRowCount(); i++) {
            int vrow = table.convertRowIndexToModel(i);
            // Sums model column 6 over the visible rows only, mapping each view index to its model
            // row; visible values 2.5 and 1 give 3.5 before formatCurrency, and a null or
            // non-numeric cell throws.
            total += Float.parseFloat(table.getModel().getValueAt(vrow, 6).toString());
        }
        gananciaLabel.setText("GANANCIA : " + AppUtils.formatCurrency(total));
    }

    private void updateImporteLabel() {
        float total = 0;
        int i;
        for (i = 0; i < table.getRowCount(); i++) {
            int vrow = table.convertRowIndexToModel(i);
            // Same walk over the visible rows as updateGananciaLabel, summing model column 5.
            total += Float.parseFloat(table.getModel().getValueAt(vrow, 5).toString());
        }
        importeLabel.setText("IMPORTE : " + AppUtils.formatCurrency(total));
    }

    @Override
    public void focusGained(FocusEvent fe) {
        if (fe.getSource().equals(searchField)) {
            // Selecting all the text on focus lets new typing replace the previous search.
            searchField.selectAll();
        }
    }

    @Override
    public void focusLost(FocusEvent fe) {
    }

    public final ArrayList<String[]> getRows() {
        // Returns the model's own list rather than a copy, so changes the caller makes to it reach
        // the table data.
        return this.model.rows;
    }

    // Listener
    @Override
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == exportButton) {
            // Exports every model row, including rows hidden by the search filter, with the
            // model's column names; an empty model only produces a warning.
            if (this.model.rows.size() > 0) {
                ProductFileReader.exportSoldProducts(this.model.rows, model.columnNames);
                AppUtils.showMessage("ARCHIVO", "ARCHIVO CREADO EXITOSAMENTE", 3);
            } else {
                AppUtils.showWarning("EXPORTAR", "CARGUE LOS DATOS A EXPORTAR", 3);
            }
        }
        if (ae.getSource() == treeButton) {
            // The tree view also receives all model rows, unfiltered.
            SalesDetailFrame.show(this.model.rows);
        }

    }

}
