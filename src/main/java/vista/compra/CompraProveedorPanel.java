package vista.compra;

import api.AppStrings;
import api.AppUtils;
import api.NormalizedHighlightRenderer;

import telrotia.ProductImagePanel;
import telrotia.RestrictedTextField;
import telrotia.IconLabel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import javalin.client.CatalogoClient;
import javalin.client.ComprasClient;
import modelo.compra.DetalleNotaCredito;
import vista.compras_proveedor.detalle2.PurchaseLinesPanel;

/**
 * Panel para visualizar y seleccionar compras de un proveedor. Muestra una tabla con los detalles de las compras,
 * la imagen del producto seleccionado y una barra de búsqueda.
 */
public final class CompraProveedorPanel extends JPanel implements FocusListener {

    // ------ COMPONENTES ------.
    private PurchaseLinesPanel comprasPanel;
    private ProductImagePanel imageLabel;
    private IconLabel searchLabel;
    private RestrictedTextField searchField;
    private JPanel searchPanel;

    // ------- CONSTRUCTOR ------.
    public CompraProveedorPanel() {
        super(new BorderLayout());
        comprasPanel = new PurchaseLinesPanel();
        searchPanel = new JPanel();
        searchField = new RestrictedTextField("", 15, 15, 15);
        searchLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        searchLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        searchLabel.setLabelFor(searchField);
        this.searchField.setAllowedChars(new char[]{}, false);
        this.imageLabel = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"), 150);

        // CUSTOM RENDERERS --------
        comprasPanel.table.setDefaultRenderer(String.class, new NormalizedHighlightRenderer(searchField, null, 1));

        // AGREGAR COMPONENTES --------
        searchPanel.add(imageLabel);
        searchPanel.add(searchLabel);
        searchPanel.add(searchField);
        this.add(searchPanel, BorderLayout.NORTH);
        this.add(comprasPanel);

        // ADD ACTION LISTENERS ------------
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyChar() != KeyEvent.VK_ENTER) {
                    filterRows(searchField.getText());
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    JTable table = comprasPanel.table;

                    if (table.getRowCount() > 0) {
                        table.requestFocus();// Set focus to the table
                        table.setRowSelectionInterval(0, 0);// Select the first row
                    }
                }
            }

        });
        searchField.addFocusListener(this);
        // ---------------------------------//

        comprasPanel.table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                final boolean isSelected=!comprasPanel.table.getSelectionModel().isSelectionEmpty();
                if(isSelected) {
                    this.imageLabel.loadImage(comprasPanel.getSelectedLine().getProducto(), 150, "");
                }
            }
        });


        //CONTEXT MENU------------
        final JPopupMenu menu = new JPopupMenu();
        final Font menuFont = new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14);

        final JMenuItem mi_copiarCodigo = new JMenuItem("COPIAR " + AppStrings.BARCODE_LABEL, AppUtils.loadIcon("copy_25x25.png"));
        mi_copiarCodigo.addActionListener(e -> {
            final StringSelection selection = new StringSelection(comprasPanel.getSelectedLine().getProducto().getBarcode());
            final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(selection, null);
        });
        mi_copiarCodigo.setFont(menuFont);
        menu.add(mi_copiarCodigo);
        comprasPanel.table.setComponentPopupMenu(menu);
    }

    // ------ PUBLIC METHODS -------

    /**
     * Filtra las filas de la tabla de compras basándose en el texto proporcionado
     * en el cuadro de búsqueda. Utiliza un {@link TableRowSorter} para aplicar
     * filtros de texto completo en las columnas. Si el texto de búsqueda está vacío
     * o es nulo, se aceptan todas las filas sin aplicar ningún filtro.
     * El texto de búsqueda se normaliza y se pasa a minúsculas para una comparación más flexible.
     *
     * @param text El texto a buscar en la tabla.
     */
    public void filterRows(String text) {
        final TableRowSorter<TableModel> sorter = new TableRowSorter<>(comprasPanel.table.getModel());
        final RowFilter<TableModel, Integer> filter;

        if (text == null || text.trim().isEmpty()) {
            filter = new AcceptAllRowFilter(this);
        } else {
            final String normalizedSearchText = AppUtils.normalize(text).toLowerCase();
            filter = new SearchTextRowFilter(this, normalizedSearchText);
        }
        sorter.setRowFilter(filter);
        comprasPanel.table.setRowSorter(sorter);
    }

    public void loadProveedor(int id) {
        clear();
        final ArrayList<DetalleNotaCredito> notasCredito =  CatalogoClient.isCajaAdicionalActiva()?ComprasClient.INSTANCE.getNotasCredito(id):new DetalleNotaCredito().listarPorCompra(id);
        comprasPanel.addLines(notasCredito);
    }

    public void setPurchases(ArrayList<DetalleNotaCredito> purchasesData) {
        clear();
        comprasPanel.addLines(purchasesData);
    }

    public void clear() {
        filterRows("");
        this.imageLabel.loadImage(null, 150, "");// borrar imagen
        searchField.setText("");
        comprasPanel.clear();
    }

    public float getTotal() {
        return comprasPanel.model.getAmountTotal();
    }

    // ------ IMPLEMENTACIÓN DE MÉTODOS ABSTRACTOS ------
    @Override
    public void focusGained(FocusEvent e) {
        searchField.selectAll();
    }

    @Override
    public void focusLost(FocusEvent e) {
    }

    // ------ PACKAGE-PRIVATE METHODS ------
    final JTable getTable() {
        return comprasPanel.table;
    }
}
