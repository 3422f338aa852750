/*
 * Shows one list of transferred products, sent or requested depending on tipo, with a search box,
 * a product image and a pieces total. Rows arrive through cargar and are removed by limpiar, and
 * both refresh the total. Typing in the search box installs a new row filter over the model.
 * Selecting a row loads the image for its column 0 id and shows its column 6 date, labelled by
 * tipo. The total sums only the rows visible after filtering.
 */
package vista.reportes.traspasos.productos;

import api.AppStrings;
import api.AppUtils;
import api.HighlightCellRenderer;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableRowSorter;

import modelo.traspaso.DetalleTraspaso;

import vista.reportes.carga.LatestRequestLoader;

/**
 * Panel reutilizable de productos para traspasos enviados o solicitados.
 */
public final class ProductosPanel extends JPanel implements FocusListener {
    
    //COMPONENTES VISUALES
    private ProductosTable tablaPadre;
    private ProductosTableModel modelo;
    private RestrictedTextField txtBuscar;
    private ProductImagePanel panelImagen;
    private IconLabel lblTotal;
    private IconLabel lblBuscar;
    private IconLabel lblEstado;
    private JPanel panelNorte;
    private final String tipo;
    private final LatestRequestLoader cargador = new LatestRequestLoader();

    /**
     * Without an argument the panel works as the sent-products list.
     */
    public ProductosPanel() {
        this("ENVIO");
    }

    public ProductosPanel(String tipo) {
        super(new BorderLayout());
        this.tipo = tipo;
        DetalleTraspaso.asegurarTabla();

        panelNorte = new JPanel();
        lblBuscar = new IconLabel(AppStrings.SEARCH_LABEL+" : ", 20);
        lblBuscar.setDisplayedMnemonic('B');
        txtBuscar = new RestrictedTextField("", 27, 25, 14);
        lblBuscar.setLabelFor(txtBuscar);
        txtBuscar.setAllowedChars(new char[]{'#', ' ', '.', '@', '-', '/', '&'}, false);

        modelo = new ProductosTableModel(new ArrayList<>());
        tablaPadre = new ProductosTable(this, modelo);
        tablaPadre.setDefaultRenderer(String.class,
                new HighlightCellRenderer(txtBuscar, 3));
        // The auto-created sorter lets the headers sort until the first search replaces it with
        // the filtering sorter built in filtrar.
        tablaPadre.setAutoCreateRowSorter(true);
        tablaPadre.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tablaPadre.getTableHeader().setReorderingAllowed(false);

        lblEstado = new IconLabel("", "a/date_selled_25x25.png");
        lblEstado.setHorizontalTextPosition(JLabel.RIGHT);
        lblEstado.setHorizontalAlignment(JLabel.RIGHT);
        lblTotal = new IconLabel("", "total_ventas_25x25.png");
        lblTotal.setHorizontalTextPosition(JLabel.RIGHT);
        lblTotal.setHorizontalAlignment(JLabel.RIGHT);
        // Runs here on the empty model, so the label starts at zero pieces.
        actualizarTotal();

        panelImagen = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"), 150);
        panelNorte.add(panelImagen);
        JPanel derecha = new JPanel(new GridLayout(2, 1));
        JPanel filaBusqueda = new JPanel(new FlowLayout());
        filaBusqueda.add(lblBuscar);
        filaBusqueda.add(txtBuscar);
        derecha.add(filaBusqueda);
        derecha.add(lblEstado);
        panelNorte.add(derecha);

        add(panelNorte, BorderLayout.NORTH);
        add(new JScrollPane(tablaPadre));
        add(lblTotal, BorderLayout.SOUTH);

        txtBuscar.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent evt) {
                // Enter moves focus to the table and selects its first visible row, but only when
                // some row survives the filter.
                if (evt.getKeyChar() == KeyEvent.VK_ENTER && tablaPadre.getRowCount() > 0) {
                    tablaPadre.requestFocus();
                    tablaPadre.setRowSelectionInterval(0, 0);
                }
            }

            @Override
            public void keyReleased(KeyEvent evt) {
                // Any other key refilters on release; Enter is skipped here so it only moves
                // focus.
                if (evt.getKeyChar() != KeyEvent.VK_ENTER) {
                    filtrar();
                }
            }
        });

        tablaPadre.getSelectionModel().addListSelectionListener(this::seleccionCambiada);
        txtBuscar.addFocusListener(this);
        tablaPadre.getColumnModel().getColumn(4).setCellRenderer(FormattedNumberField.newIntegerField());
    }

    private void filtrar() {
        String entrada = txtBuscar.getText();
        TableRowSorter sorter;
        List<RowFilter<Object, Object>> filters = new ArrayList<>();
        // Each space-separated token is literal text that must match some column of the row, and
        // all tokens must match. An empty input or a doubled space yields an empty token, which
        // matches every row.
        for (String tokens : entrada.split(" ")) {
            // Pattern.quote makes characters such as '.' or '&' match literally. A row passes when
            // every token appears in one of its columns, and different tokens may match the same
            // column.
            filters.add(RowFilter.regexFilter(Pattern.quote(tokens)));
        }
        // The new filter is applied to every row of the model, not only to those the previous
        // filter kept, so deleting text brings rows back.
        sorter = new TableRowSorter<>(modelo);
        sorter.setRowFilter(RowFilter.andFilter(filters));
        tablaPadre.setRowSorter(sorter);
        // Runs after the sorter is set, so the total counts only the rows the new filter shows.
        actualizarTotal();
    }

    /**
     * Carga los datos de un tipo de producto para traspasos.
     */
    public void cargar(ArrayList<String[]> datos) {
        // The model clears and refills its list, so earlier rows never mix with new ones, and the
        // current row filter then applies to the new rows.
        modelo.reemplazarFilas(datos);
        actualizarTotal();
    }

    /**
     * Invalida cargas previas y limpia la vista.
     */
    public void limpiar() {
        // The pending request is cancelled first; then the image, rows, date label and total are
        // reset.
        cargador.cancel();
        panelImagen.loadImage(null, 150, "");
        modelo.vaciar();
        lblEstado.setText("");
        actualizarTotal();
    }
    
    private void actualizarTotal() {
        float total = 0f;
        // Walks view rows, so rows hidden by the filter are left out; column 4 comes from the
        // model as a Float. Example: visible pieces of 3 and 2.5 give 5.5.
        for (int index = 0; index < tablaPadre.getRowCount(); index++) {
             total +=  Float.parseFloat(tablaPadre.getValueAt(index, 4).toString());
        }
        lblTotal.setText("# PIEZAS : "+AppUtils.formatNumber(total));
    }

    @Override
    public void focusGained(FocusEvent evt) {
        if (evt.getSource().equals(txtBuscar)) {
            txtBuscar.selectAll();
        }
    }

    @Override
    public void focusLost(FocusEvent evt) {
    }

    private void seleccionCambiada(ListSelectionEvent e) {
        // Ignores intermediate events while the selection is still changing, so the image loads
        // once for each final selection.
        if(e.getValueIsAdjusting())return;
        boolean filaValida = tablaPadre.getSelectedRow() >= 0 && !tablaPadre.getSelectionModel().isSelectionEmpty();
        if (filaValida) {
            int viewRow=tablaPadre.getSelectedRow();
            // Guards the index against the current view row count before any cell is read.
            if(viewRow<0||viewRow>=tablaPadre.getRowCount())return;

            try {
                // Both reads use the view row, which JTable maps to the model row through the
                // sorter; column 0 holds the Integer product id.
                var idObj=tablaPadre.getValueAt(viewRow,0);
                if(idObj!=null){
                    int id= Integer.parseInt(idObj.toString());
                    panelImagen.loadImageById(id, 150, "");
                }

                Object errObj=tablaPadre.getValueAt(viewRow,6);
                String err=(errObj!=null)?errObj.toString():"";
                // The prefix is SOLICITADO when tipo is SOLICITUD in any letter case, otherwise
                // ENVIADO. A null column 6 is passed on as an empty string.
                lblEstado.setText(("SOLICITUD".equalsIgnoreCase(tipo)?"SOLICITADO":"ENVIADO")+" : "+AppUtils.formatDate(err));
            } catch (Exception t) {

            }
        }
    }
}
