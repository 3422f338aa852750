/*
 * Shows the purchase report by presentation for the one product given to the constructor. The
 * constructor builds an empty table over a SummaryTableModel, a search box that re-filters the
 * visible rows on each key, and a total label. loadReport passes a query for the product and
 * period to the LatestRequestLoader. With the result it shows the product image, fills the model
 * and writes the model's total into the label.
 */
package vista.reportes.compras5;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.GridLayout;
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
import javax.swing.table.TableRowSorter;

import modelo.producto.Producto;
import modelo.reportes.FabricaReportes;
import modelo.reportes.FiltroReporte;
import modelo.reportes.ReportesSql;

import vista.reportes.carga.LatestRequestLoader;

/**
 * Panel con el reporte de compras por presentacion de un producto.
 */
public final class PresentationReportPanel extends JPanel {
    
    private JTable table;
    
    private SummaryTableModel model;
    
    private RestrictedTextField searchField;
    
    private JPanel topPanel;
    
    private IconLabel searchLabel;

    private ProductImagePanel photoLabel;
    
    private IconLabel totalLabel;
    
    /**
     * Set once by the constructor. loadReport uses its id in the query and passes the product
     * itself for the image.
     */
    private Producto product;
    
    public PresentationReportPanel(Producto product) {
        super(new BorderLayout());
        this.product = product;
        // inicia la tabla
        model = new SummaryTableModel(new ArrayList<>());
        table = new PresentationReportTable(this, model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With reordering off, the view column indices used for the renderers below keep matching
        // the model's columns.
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoCreateRowSorter(true);
        photoLabel = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"), 150);
        topPanel = new JPanel();
        searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        searchField = new RestrictedTextField("", 25, 25, 14);
        searchField.setAllowedChars(new char[]{},false);
        searchLabel.setLabelFor(searchField);
        // Shows $0.0 until a loadReport result writes the model total.
        totalLabel = new IconLabel("IMPORTE : $0.0");
        totalLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        topPanel.add(photoLabel); // poner imagen en el norte del panel
        topPanel.add(searchLabel); // poner etiqueta en el norte del panel
        topPanel.add(searchField);// poner el campo de busqueda en el norte del panel
        // inferior
        JPanel infoPanel = new JPanel(new GridLayout(2, 1));
        infoPanel.add(totalLabel);
        add(topPanel, BorderLayout.NORTH);
        // setup de la tabla
        add(new JScrollPane(table));
        add(infoPanel, BorderLayout.SOUTH);
        // key listeners
        searchField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent ke) {
                // Enter is skipped here so it only moves focus in keyTyped. Every other key,
                // including Backspace or arrows, re-filters with the whole field text.
                if (ke.getKeyChar() != KeyEvent.VK_ENTER) {
                    filter(searchField.getText()); 
                }
            }

            @Override
            public void keyTyped(KeyEvent ke) {
                if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
                    // getRowCount counts only rows that passed the filter, so Enter selects the
                    // first visible row and does nothing when none are shown.
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });
        // Actualiza formato de campos
        table.getColumnModel().getColumn(0).setCellRenderer(FormattedNumberField.newIntegerField());
        // Column 0 is drawn as an integer, columns 1 and 3 as currency.
        table.getColumnModel().getColumn(3).setCellRenderer(FormattedNumberField.newCurrencyField());
        table.getColumnModel().getColumn(1).setCellRenderer(FormattedNumberField.newCurrencyField());
    }
    
    /**
     * Filtra las filas de la tabla con el texto dado, tomado literalmente.
     *
     * @param text texto del filtro
     */
    public void filter(String text) {
        // A new sorter replaces the current one on every call, so any order chosen by clicking a
        // header is lost while typing.
        TableRowSorter sorter = new TableRowSorter(table.getModel());
        // Pattern.quote makes characters such as '.' or '(' match literally. A row is kept when
        // any of its cells contains the text, with case counted, and an empty text keeps every
        // row.
        sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
        table.setRowSorter(sorter);
    }
    /**
     * A single loader per panel, so every loadReport call goes through the same instance.
     */
    private final LatestRequestLoader loader = new LatestRequestLoader();

    /**
     * Consulta el reporte del producto en el periodo dado y actualiza la tabla.
     */
    public void loadReport(Date startDate, Date endDate, int sucursal, FiltroReporte.OrigenFiltro origen) {
        // The lambdas below capture these values instead of the caller's Date arguments.
        final Date startCopy = LatestRequestLoader.copyDate(startDate);
        final Date endCopy = LatestRequestLoader.copyDate(endDate);
        loader.load(
                () -> {
                    // ejecutar la consulta
                    return FabricaReportes.generarReporte(
                            ReportesSql.ReporteTipo.PRESENTACIONES_COMPRAS,
                            startCopy,
                            endCopy,
                            sucursal,
                            "TODOS",
                            product.getId(), origen);
                },
                result -> {
                    // mostrar el resultado de la consulta compras 
                    photoLabel.loadImage(product, 150, "");
                    model.setRows(result);
                    // The total is read after setRows so it reflects the rows just loaded.
                    totalLabel.setText("IMPORTE : " + AppUtils.formatCurrency(model.getTotal()));
                }
        );
    }
}
