/*
 * Shows a modal table of ticket lines whose prices, presentations or taxes differ from the
 * catalog, and records which of three outcomes the user chose. The constructor scans the shared
 * ProductoComparacion list once to decide whether the catalog and variant options are offered. It
 * then builds the table over TicketTableModel, the checkboxes, the bulk-selection combo and the
 * buttons. Row checkboxes, the header checkbox and the combo all write each item's activo flag
 * through the model, so the caller reads the selection from the same list after showAndGetResult
 * returns. shouldUpdateCatalog and shouldUpdateVariants report the option checkboxes after the
 * dialog closes.
 */
package vista.compras_proveedor.ticket;

import api.AppStrings;
import api.AppUtils;

import telrotia.IconButton;
import telrotia.ProductImagePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultRowSorter;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.border.MatteBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import modelo.producto.Producto;

public final class TicketPriceDialog extends JDialog implements ActionListener {

    // Resultado: 1 = cargar precios actuales, 2 = cancelar, 3 = cargar precios del ticket
    private int result;
    /**
     * Rows are shown through a sorter, so view indexes must be converted with
     * convertRowIndexToModel before indexing items.
     */
    private JTable productTable;
    /**
     * The model wraps the same items list as the dialog, so checkbox edits change the caller's
     * ProductoComparacion objects directly.
     */
    private TicketTableModel tableModel;
    /**
     * Side preview refreshed by updatePreview whenever the selected row changes.
     */
    private ProductImagePanel imagePanel;
    
    /**
     * Shared by reference with the model and the caller; the activo flag of each element is the
     * selection the dialog produces.
     */
    final List<ProductoComparacion> items;
    
    /**
     * Master switch for catalog updates; it also gates the header checkbox, the bulk combo and the
     * variants checkbox.
     */
    private JCheckBox updateCatalogBox;
    /**
     * True when at least one item reports isEditable; when false, the catalog checkbox and the
     * combo start disabled.
     */
    private final boolean hasPurchasePresentation;
    /**
     * True when at least one item reports isVisible; only then is the variants checkbox created.
     */
    private final boolean hasVariantPrices;
    
    /**
     * Stays null when no item has variants, which makes shouldUpdateVariants return false.
     */
    private JCheckBox updateVariantsBox;
    
    // Control de selección masiva
    private JComboBox<String> sortCombo;

    /**
     * Sets result 1 and closes; the other two buttons set 3 and 2.
     */
    private IconButton loadCurrentButton;
    private IconButton loadTicketButton;
    private IconButton cancelButton;

    /**
     * The result starts at 2, so closing the dialog by any path other than the two load buttons
     * reports a cancel.
     */
    public TicketPriceDialog(Window parent, List<ProductoComparacion> items) {
        super(parent, "CARGAR PRECIOS TICKET", ModalityType.APPLICATION_MODAL);
        this.result = 2;
        this.items = items;
        boolean purch = false;
        boolean vars = false;
        // A single pass sets each flag if any item qualifies; an empty list leaves both false and
        // disables the catalog options.
        for (ProductoComparacion it : this.items) {
            if (it.isEditable()) {
                purch = true;
            }
            if (it.isVisible()) {
                vars = true;
            }
        }
        this.hasPurchasePresentation = purch;
        this.hasVariantPrices = vars;

        // UI Setup
        ImageIcon technicalIcon = AppUtils.loadIcon("precio_compra_50x50.png");
        // loadIcon may return null, and in that case the window keeps its default icon.
        if (technicalIcon != null) {
            this.setIconImage(technicalIcon.getImage());
        }

        imagePanel = new ProductImagePanel(AppUtils.loadIcon("unknow_150x150.png"), 150);

        // Table setup
        tableModel = new TicketTableModel(items);
        // The anonymous JTable stripes rows and sets tooltips in prepareRenderer, so the look
        // holds whatever cell renderer a column uses.
        productTable = new JTable(tableModel) {
            @Override
            public java.awt.Component prepareRenderer(javax.swing.table.TableCellRenderer renderer, int row, int column) {
                java.awt.Component c = super.prepareRenderer(renderer, row, column);
                // Only unselected rows are striped, by view row: even rows are white and odd rows
                // light gray. For example, view row 3 gets the gray, so the stripes stay in order
                // after sorting.
                if (!isRowSelected(row)) {
                    if ((row % 2) == 0) c.setBackground(Color.WHITE);
                    else c.setBackground(new Color(248, 250, 252));
                }
                // Opaque is forced so the stripe background is actually painted by renderers that
                // would otherwise be transparent, such as the Boolean checkbox.
                if (c instanceof JComponent) {
                    JComponent jc = (JComponent) c;
                    jc.setOpaque(true);
                    // Tooltip por columna y por celda según motivo
                    int modelCol = convertColumnIndexToModel(column);
                    // The check is made on the model column, so the ACT. tooltip stays correct
                    // however the columns are displayed.
                    if (modelCol == 0) {
                        jc.setToolTipText("Marcar para actualizar precios de este producto en el catálogo");
                    } else {
                        // resto de columnas: tooltip con el motivo de la fila
                        int modelRow = convertRowIndexToModel(row);
                        if (modelRow >= 0 && modelRow < items.size()) {
                            ProductoComparacion it = items.get(modelRow);
                            if (it != null && it.getEtiqueta() != null && !it.getEtiqueta().isEmpty()) {
                                jc.setToolTipText("Motivo: " + it.getEtiqueta());
                            }
                        }
                    }
                }
                return c;
            }
        };
        // Row height 26 gives the checkbox and bold price text room, and single selection keeps
        // the preview tied to one product.
        productTable.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        productTable.setRowHeight(26);
        productTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The auto-created sorter makes every column sortable by header click. Column 0 is
        // excluded so that a click there toggles the selection instead of sorting.
        productTable.setAutoCreateRowSorter(true);
        RowSorter<?> sorter = productTable.getRowSorter();
        if (sorter instanceof DefaultRowSorter<?, ?>) {
            ((DefaultRowSorter<?, ?>) sorter).setSortable(0, false);
        }
        productTable.getTableHeader().setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12));
        productTable.getTableHeader().setReorderingAllowed(false);
        productTable.setGridColor(new Color(226, 232, 240));
        // Commits a pending checkbox edit when focus leaves the table, so the value is written to
        // the model before the caller reads activo.
        productTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // Cuando cambia el modelo (checkboxes), repintar el header para reflejar estado S/N
        tableModel.addTableModelListener(ev -> {
            // Every model change repaints the header, because the header checkbox reads
            // tableModel.allSelected at paint time and would otherwise show a stale state.
            if (productTable != null && productTable.getTableHeader() != null) {
                productTable.getTableHeader().repaint();
            }
        });

        // Toggle select-all al hacer click en el header de la columna 0
        productTable.getTableHeader().addMouseListener(new MouseAdapter() {
            // A click on the ACT. header flips the whole selection. With three rows and two
            // marked, allSelected is false, so all three become marked; a second click unmarks all
            // three.
            @Override
            public void mouseClicked(MouseEvent e) {
                int col = productTable.columnAtPoint(e.getPoint());
                if (col < 0) return;
                int modelCol = productTable.convertColumnIndexToModel(col);
                if (modelCol == 0) { // columna ACT.
                    // si checkbox de catálogo está deshabilitado / no seleccionado, ignorar
                    if (updateCatalogBox != null && !updateCatalogBox.isSelected()) return;
                    // Stops an open cell edit first, so a half-finished edit cannot write its
                    // value back over the bulk change.
                    if (productTable.isEditing()) productTable.getCellEditor().stopCellEditing();
                    boolean allSelected = tableModel.allSelected();
                    tableModel.setAllSelected(!allSelected);
                    productTable.getTableHeader().repaint();
                }
            }
        });

        // Renderizadores
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);

        // Used for model columns 4, 6 and 7. The ticket price (4) is bold blue and the current
        // price and difference are plain gray. Selected rows keep the same font weight but take
        // the table's selection colors.
        DefaultTableCellRenderer priceColumnRenderer = new DefaultTableCellRenderer() {
            @Override
            public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                java.awt.Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                int modelCol = table.convertColumnIndexToModel(column);
                if (!isSelected) {
                    if (modelCol == 4) {
                        setForeground(new Color(37, 99, 235));
                        setFont(table.getFont().deriveFont(Font.BOLD));
                    } else {
                        setForeground(new Color(75, 85, 99));
                        setFont(table.getFont().deriveFont(Font.PLAIN));
                    }
                } else {
                    setFont(table.getFont().deriveFont(modelCol == 4 ? Font.BOLD : Font.PLAIN));
                }
                return c;
            }
        };
        priceColumnRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

        // Colors the PRES. COMPRA status: green for ENCONTRADA or SÍ, amber for SUGERIDA, and red
        // for any other text, such as NO ENCONTRADA. The text is always bold and centered.
        DefaultTableCellRenderer compraRenderer = new DefaultTableCellRenderer() {
            @Override
            public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                java.awt.Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                setHorizontalAlignment(SwingConstants.CENTER);
                setFont(table.getFont().deriveFont(Font.BOLD));
                if (!isSelected && value != null) {
                    String s = value.toString();
                    if ("ENCONTRADA".equalsIgnoreCase(s) || "SÍ".equalsIgnoreCase(s)) {
                        setForeground(new Color(22, 101, 52));
                    } else if ("SUGERIDA".equalsIgnoreCase(s)) {
                        setForeground(new Color(180, 83, 9));
                    } else {
                        setForeground(new Color(185, 28, 28));
                    }
                }
                return c;
            }
        };

        // Used for the VARIANTE column: SÍ is bold purple and anything else is plain gray, unless
        // the row is selected.
        DefaultTableCellRenderer centeredBoldRenderer = new DefaultTableCellRenderer() {
            @Override
            public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                java.awt.Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                setHorizontalAlignment(SwingConstants.CENTER);
                boolean yes = value != null && "SÍ".equalsIgnoreCase(value.toString());
                setFont(table.getFont().deriveFont(yes ? Font.BOLD : Font.PLAIN));
                if (!isSelected) setForeground(yes ? new Color(109, 40, 217) : new Color(156, 163, 175));
                return c;
            }
        };

        // The order of the tests sets the color when a reason names several changes. A value
        // holding both IVA and Precio is orange, because the tax and discount test runs before the
        // price test.
        DefaultTableCellRenderer motiveRenderer = new DefaultTableCellRenderer() {
            @Override
            public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                java.awt.Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                setHorizontalAlignment(SwingConstants.CENTER);
                setFont(table.getFont().deriveFont(Font.BOLD, 12f));
                if (!isSelected && value != null) {
                    String s = value.toString();
                    // Paleta de colores según tipo de cambio
                    if (s.contains("IVA") || s.contains("IEPS") || s.contains("Impuestos") || s.contains("Descuento")) {
                        setForeground(new Color(194, 65, 12)); // naranja oscuro
                    } else if (s.contains("Precio")) {
                        setForeground(new Color(220, 38, 38)); // rojo
                    } else if (s.contains("Cant")) {
                        setForeground(new Color(2, 132, 199)); // azulado
                    } else {
                        setForeground(new Color(75, 85, 99)); // gris por defecto
                    }
                }
                // The full reason is also the tooltip, because the 160-pixel column can cut long
                // text.
                if (value != null) setToolTipText(value.toString());
                return c;
            }
        };

        // Anchos preferidos de columnas por índice de modelo
        int[] preferred = {50, 105, 210, 90, 90, 90, 90, 85, 160, 95, 75};
        // There are 11 preferred widths, one per model column. Widths and renderers are looked up
        // by model index, so they follow the column and not its position.
        for (int i = 0; i < productTable.getColumnCount(); i++) {
            TableColumn col = productTable.getColumnModel().getColumn(i);
            int modelIdx = col.getModelIndex();
            // Ajustar anchos según columna visual pero por índice de modelo
            if (modelIdx >= 0 && modelIdx < preferred.length) col.setPreferredWidth(preferred[modelIdx]);
            
            // Asignación de renderizadores por tipo
            if (modelIdx == 0) { // ACT.
                // The ACT. column is kept narrow (40 to 60 pixels) and cannot be resized; its
                // header is drawn by HeaderCheckBoxRenderer instead of text.
                col.setMinWidth(40); col.setMaxWidth(60); col.setResizable(false);
                col.setHeaderRenderer(new HeaderCheckBoxRenderer());
            } else if (modelIdx == 1 || modelIdx == 3 || modelIdx == 5) {
                col.setCellRenderer(centerRenderer);
            } else if (modelIdx == 4 || modelIdx == 6 || modelIdx == 7) {
                col.setCellRenderer(priceColumnRenderer);
            } else if (modelIdx == 8) { // MOTIVO
                col.setCellRenderer(motiveRenderer);
            } else if (modelIdx == 9) { // PRES. COMPRA
                col.setCellRenderer(compraRenderer);
            } else if (modelIdx == 10) { // VARIANTE
                col.setCellRenderer(centeredBoldRenderer);
            }
        }

        // Listener para preview en el panel lateral (selección de fila)
        productTable.getSelectionModel().addListSelectionListener(e -> {
            // Waits for the final event of a selection change so the image is loaded once per
            // change and not for each intermediate event.
            if (!e.getValueIsAdjusting()) updatePreview();
        });

        // Checkbox de actualización de catálogo
        updateCatalogBox = new JCheckBox("Actualizar precios en catálogo (si se encuentra la presentación de compra)", this.hasPurchasePresentation);
        // The checkbox starts checked only when some purchase presentation was found. Otherwise it
        // is unchecked and disabled, so catalog updates cannot be requested.
        updateCatalogBox.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));
        if (!this.hasPurchasePresentation) {
            updateCatalogBox.setEnabled(false);
            updateCatalogBox.setToolTipText("No se encontró la presentación de compra en el catálogo para los productos del ticket");
        } else {
            updateCatalogBox.setToolTipText("Actualiza el precio de compra en el catálogo al cargar el ticket");
        }

        // Checkbox de variantes solo si hay productos con variantes
        if (this.hasVariantPrices) {
            // Starts with the same checked and enabled state as the catalog option; the catalog
            // item listener keeps the two in step afterwards.
            updateVariantsBox = new JCheckBox("Actualizar precios de compra en variantes", this.hasPurchasePresentation);
            updateVariantsBox.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
            updateVariantsBox.setEnabled(this.hasPurchasePresentation);
        }

        // Combo de selección masiva en la tabla (controla qué filas se marcarán)
        sortCombo = new JComboBox<>(new String[]{
            "Seleccionar todos",
            "Precios ticket mayores al actual",
            "Precios ticket menores al actual",
            "Deseleccionar todos"
        });
        // The combo index maps directly to the preset numbers of applySelectionPreset (0 to 3), so
        // the items must stay in that order.
        sortCombo.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 12));
        sortCombo.setPreferredSize(new Dimension(245, 26));
        sortCombo.setEnabled(this.hasPurchasePresentation);
        sortCombo.setToolTipText("Seleccionar productos a los que se aplicará la actualización de precios");
        sortCombo.addActionListener(e -> {
            // Ends any open checkbox edit before applying the preset, so the editor's value cannot
            // overwrite the preset for that row.
            if (productTable != null && productTable.isEditing()) productTable.getCellEditor().stopCellEditing();
            int sel = sortCombo.getSelectedIndex();
            if (tableModel != null && sel >= 0) {
                tableModel.applySelectionPreset(sel);
                if (productTable != null && productTable.getTableHeader() != null) productTable.getTableHeader().repaint();
            }
        });

        // Conectar checkbox de catálogo para actualizar UI y header
        updateCatalogBox.addItemListener(new java.awt.event.ItemListener() {
            // Checking or unchecking the catalog option enables and checks, or disables and
            // unchecks, the variants box in step with it, and turns the combo on or off. Row marks
            // are left unchanged.
            @Override public void itemStateChanged(java.awt.event.ItemEvent e) {
                // Only SELECTED counts as on; a DESELECTED event turns the dependent controls off.
                boolean sel = e.getStateChange() == java.awt.event.ItemEvent.SELECTED;
                // actualizar variantes y combo en función de la selección del catálogo
                if (updateVariantsBox != null) {
                    updateVariantsBox.setEnabled(sel);
                    updateVariantsBox.setSelected(sel);
                }
                if (sortCombo != null) sortCombo.setEnabled(sel);
                // refrescar tabla y header para mostrar S/N correctos
                if (tableModel != null) tableModel.fireTableDataChanged();
                // The header repaint is needed because the header checkbox is disabled while the
                // catalog option is off.
                if (productTable != null && productTable.getTableHeader() != null) productTable.getTableHeader().repaint();
            }
        });

        // The load buttons report results 3 and 1 and the cancel button reports 2, through
        // actionPerformed.
        loadCurrentButton = new IconButton("CARGAR PRECIOS ACTUALES", "/i/save-icon_25x25.png", 71, 13);
        loadTicketButton = new IconButton("CARGAR PRECIOS TICKET", "/i/ok_25x25.png", 84, 13);
        cancelButton = new IconButton(AppStrings.CANCEL_LABEL, "/i/cancel_red_25x25.png", 67, 13);
        AppUtils.setToolTip(loadCurrentButton, "Carga el detalle con las presentaciones y precios guardados en el catálogo (sin actualizar catálogo)");
        AppUtils.setToolTip(loadTicketButton, "Carga el detalle con los precios del ticket (actualiza el catálogo si la opción está seleccionada)");
        AppUtils.setToolTip(cancelButton, "Cancela la carga del ticket");
        loadCurrentButton.addActionListener(this);
        loadTicketButton.addActionListener(this);
        cancelButton.addActionListener(this);

        // The header holds the image preview and title, the table fills the center, and the
        // options and buttons sit at the bottom.
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));

        // Header con icono de precio de compra + título
        JPanel headerPanel = new JPanel(new BorderLayout(12, 0));
        headerPanel.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 0, 1, 0, new Color(226, 232, 240)),
                BorderFactory.createEmptyBorder(0, 0, 6, 0)));
        JLabel headerIcon = new JLabel(AppUtils.loadIcon("precio_compra_50x50.png"));
        JPanel titleBox = new JPanel();
        titleBox.setLayout(new BoxLayout(titleBox, BoxLayout.Y_AXIS));
        JLabel headerTitle = new JLabel("Se encontraron diferencias en el ticket:");
        headerTitle.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 16));
        headerTitle.setForeground(new Color(15, 23, 42));
        // The count comes from the list size, so it includes every row passed in.
        JLabel headerSubtitle = new JLabel(this.items.size() + " producto(s) presentan diferencias de precio, presentación o impuestos.");
        headerSubtitle.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        headerSubtitle.setForeground(new Color(100, 116, 139));
        titleBox.add(headerTitle);
        titleBox.add(Box.createVerticalStrut(4));
        titleBox.add(headerSubtitle);
        JPanel titleRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 10));
        titleRow.add(headerIcon);
        titleRow.add(titleBox);
        headerPanel.add(this.imagePanel, BorderLayout.WEST);
        headerPanel.add(titleRow, BorderLayout.CENTER);

        JScrollPane tableScroll = new JScrollPane(this.productTable);
        tableScroll.setBorder(BorderFactory.createLineBorder(new Color(203, 213, 225), 1));

        // Panel inferior: opciones (checkboxes) arriba de los botones
        JPanel southPanel = new JPanel();
        southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.Y_AXIS));

        // Panel de checkboxes con fondo suave y borde.
        JPanel checkBoxPanel = new JPanel();
        checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.Y_AXIS));
        checkBoxPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(226, 232, 240), 1),
                BorderFactory.createEmptyBorder(8, 12, 8, 12)));
        checkBoxPanel.setBackground(new Color(248, 250, 252));

        // Fila de actualización de catálogo + selector de selección masiva alineado a la derecha
        JPanel catRow = new JPanel(new BorderLayout(10, 0));
        catRow.setOpaque(false);
        catRow.add(this.updateCatalogBox, BorderLayout.WEST);
        JPanel selectRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        selectRow.setOpaque(false);
        JLabel selectLabel = new JLabel("Seleccionar:");
        selectLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12));
        selectLabel.setForeground(new Color(51, 65, 85));
        selectRow.add(selectLabel);
        selectRow.add(this.sortCombo);
        catRow.add(selectRow, BorderLayout.EAST);
        checkBoxPanel.add(catRow);
        // The variants row is added only when updateVariantsBox was created; skipping the check
        // would add a null component.
        if (this.hasVariantPrices) {
            checkBoxPanel.add(Box.createVerticalStrut(6));
            JPanel varRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 16, 0));
            varRow.setOpaque(false);
            varRow.add(this.updateVariantsBox);
            checkBoxPanel.add(varRow);
        }

        // Panel de botones debajo de los checkboxes
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        buttonPanel.add(this.loadCurrentButton);
        buttonPanel.add(this.loadTicketButton);
        buttonPanel.add(this.cancelButton);

        // añadir checkboxes y botones a la parte SUR
        southPanel.add(checkBoxPanel);
        southPanel.add(buttonPanel);

        mainPanel.add(headerPanel, BorderLayout.NORTH);
        mainPanel.add(tableScroll, BorderLayout.CENTER);
        mainPanel.add(southPanel, BorderLayout.SOUTH);

        setContentPane(mainPanel);

        // Enter triggers the ticket-price load, the same as clicking that button.
        this.getRootPane().setDefaultButton(loadTicketButton);
        TicketPriceDialog thisDialog = this;
        // Escape closes as a cancel through the root pane, so it works whatever component has
        // focus.
        getRootPane().registerKeyboardAction(e -> {
            thisDialog.result = 2;
            thisDialog.dispose();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // The window close button also reports a cancel; disposal follows the dialog's default
        // close operation.
        thisDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                thisDialog.result = 2;
            }
        });

        // Selección inicial
        if (productTable.getRowCount() > 0) {
            // Selects the first view row so the preview shows a product when the dialog opens; an
            // empty list leaves the default image.
            productTable.setRowSelectionInterval(0, 0);
            updatePreview();
        }

        // The default size fits the 11 preferred column widths; below the minimum the table and
        // buttons would be crowded.
        setSize(1160, 580);
        setMinimumSize(new Dimension(940, 460));
        setLocationRelativeTo(parent);
    }

    /**
     * The dialog is application-modal, so setVisible blocks until dispose. Result is 1 for current
     * prices, 3 for ticket prices, and 2 for cancel, Escape or window close.
     */
    public int showAndGetResult() {
        setVisible(true);
        return result;
    }

    /**
     * Ignores the call when no row is selected or the row has no product, keeping the previous
     * image.
     */
    private void updatePreview() {
        int selectedRow = productTable.getSelectedRow();
        if (selectedRow < 0) {
            return;
        }
        // The selected index is a view index and must be converted to a model index before it
        // indexes items.
        int modelRow = productTable.convertRowIndexToModel(selectedRow);
        if (modelRow < 0 || modelRow >= items.size())
            return;

        ProductoComparacion item = items.get(modelRow);

        if (item == null || item.getProducto() == null)
            return;

        Producto p = item.getProducto();
        // The price and unit come from the first source that exists: current price, then base
        // price, then the ticket line. If none exists, the label falls back to PIEZA and a price
        // of 0.
        float price = 0f;
        String um = "PIEZA";
        if (item.getPrecioActual() != null) {
            price = item.getPrecioActual().getPrecio();
            um = item.getPrecioActual().getPresentacion();
        } else if (item.getPrecioBase() != null) {
            price = item.getPrecioBase().getPrecio();
            um = item.getPrecioBase().getPresentacion();
        } else if (item.getLinea() != null) {
            price = item.getLinea().getPrecio();
            um = item.getLinea().getPresentacion();
        }

        // The caption joins unit and formatted price with a slash, for example a CAJA presentation
        // gives CAJA/ followed by the formatted price.
        imagePanel.loadImage(p, 150, um + "/" + AppUtils.formatPrice(price));
    }

    /**
     * Commits any open checkbox edit before setting the result, so the activo flags the caller
     * reads after closing include the last click.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (productTable.isEditing()) {
            productTable.getCellEditor().stopCellEditing();
        }

        Object source = e.getSource();
        if (source == loadTicketButton) {
            this.result = 3;
            dispose();
        } else if (source == loadCurrentButton) {
            this.result = 1;
            dispose();
        } else if (source == cancelButton) {
            this.result = 2;
            dispose();
        }
    }

    /**
     * Needs both the checked option and at least one marked row. For example, with the box checked
     * but every row unmarked it returns false.
     */
    public boolean shouldUpdateCatalog() {
        return updateCatalogBox != null
                && updateCatalogBox.isSelected()
                && items != null
                && items.stream().anyMatch(ProductoComparacion::getActivo);
    }

    /**
     * False when the variants box was never created or is unchecked; it does not look at row
     * marks.
     */
    public boolean shouldUpdateVariants() {
        return updateVariantsBox != null &&
                updateVariantsBox.isSelected();
    }

    /**
     * Presents each ProductoComparacion as one row of 11 read-only text columns plus an editable
     * Boolean column 0. All writes go to the elements' activo flag, and every change fires an
     * event so the dialog repaints the header.
     */
    static final class TicketTableModel extends AbstractTableModel {
        /**
         * The order of these names sets the model indexes that the dialog's width array and
         * renderer switch rely on.
         */
        private final String[] columnNames = { "ACT.", "CÓDIGO", "DESCRIPCIÓN", "PRES. TICKET", "PRECIO TICKET",
                "PRES. ACTUAL", "PRECIO ACTUAL", "DIFERENCIA", "MOTIVO", "PRES. COMPRA", "VARIANTE" };
        /**
         * A null list is tolerated: the row count is 0 and the selection methods return early.
         */
        private final List<ProductoComparacion> items;

        public TicketTableModel(List<ProductoComparacion> items) {
            this.items = items;
        }

        @Override
        public int getRowCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        /**
         * Declaring column 0 as Boolean makes JTable use its built-in checkbox renderer and
         * editor; every other column is plain text.
         */
        @Override
        public Class<?> getColumnClass(int col) {
            return col == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return col == 0;
        }

        @Override
        public void setValueAt(Object aValue, int row, int col) {
            // Accepts only Boolean values for column 0 within range; other writes are ignored and
            // fire no event. The row is a model index.
            if (col == 0 && aValue instanceof Boolean && items != null && row >= 0 && row < items.size()) {
                items.get(row).setActivo((Boolean) aValue);
                fireTableCellUpdated(row, col);
            }
        }

        /**
         * An empty list returns false, so with no rows the header checkbox shows unchecked.
         */
        public boolean allSelected() {
            if (items == null || items.isEmpty()) return false;
            for (ProductoComparacion it : items) if (!it.getActivo()) return false;
            return true;
        }

        /**
         * Fires a full data change, which redraws every row checkbox and, through the dialog's
         * listener, the header.
         */
        public void setAllSelected(boolean sel) {
            if (items == null) return;
            for (ProductoComparacion it : items) it.setActivo(sel);
            fireTableDataChanged();
        }

        // Aplica selección según preset del combo:
        // 0 = Seleccionar todos, 1 = Ticket > Actual, 2 = Ticket < Actual, 3 = Deseleccionar todos
        public void applySelectionPreset(int preset) {
            // Presets 1 and 2 replace the whole selection: an item whose ticket price did not rise
            // (or fall) is unmarked, not left as it was. An unknown preset changes nothing but
            // still fires a refresh.
            if (items == null) return;
            for (ProductoComparacion it : items) {
                switch (preset) {
                    case 0: // Seleccionar todos
                        it.setActivo(true);
                        break;
                    case 1: // Precios ticket mayores al actual
                        it.setActivo(it.isPrecioAumentado());
                        break;
                    case 2: // Precios ticket menores al actual
                        it.setActivo(it.isPrecioDisminuido());
                        break;
                    case 3: // Deseleccionar todos
                        it.setActivo(false);
                        break;
                }
            }
            fireTableDataChanged();
        }

        /**
         * Builds every cell from the row's linea (ticket line), precioActual (catalog price) and
         * precioBase, and uses placeholders such as - when a part is null.
         */
        @Override
        public Object getValueAt(int row, int col) {
            if (items == null || row < 0 || row >= items.size())
                return null;
            ProductoComparacion it = items.get(row);
            // Columns 4, 6 and 7 return formatted strings, not numbers, so sorting on them
            // compares text.
            switch (col) {
                case 0:
                    return it.getActivo();
                case 1:
                    return it.getProducto() != null ? it.getProducto().getCodigoBarras() : "-";
                case 2:
                    return it.getProducto() != null ? it.getProducto().getDescripcion() : "Producto no encontrado";
                case 3:
                    return it.getLinea() != null ? it.getLinea().getPresentacion() : "-";
                case 4:
                    return it.getLinea() != null ? AppUtils.formatPrice(it.getLinea().getPrecio()) : "-";
                case 5:
                    return it.getPrecioActual() != null ? it.getPrecioActual().getPresentacion() : "NO ENCONTRADA";
                case 6:
                    return it.getPrecioActual() != null ? AppUtils.formatPrice(it.getPrecioActual().getPrecio()) : "-";
                case 7:
                    if (it.getLinea() != null && it.getPrecioActual() != null) {
                        // The difference is ticket price minus current price. For example, 12.50
                        // on the ticket against 10.00 in the catalog gives 2.50, and a cheaper
                        // ticket gives a negative value.
                        float diff = it.getLinea().getPrecio() - it.getPrecioActual().getPrecio();
                        return AppUtils.formatPrice(diff);
                    }
                    return "-";
                case 8: // MOTIVO
                    String tag = it.getEtiqueta();
                    return (tag == null || tag.trim().isEmpty()) ? "-" : tag;
                case 9: // PRES. COMPRA
                    // An item that is not editable is NO ENCONTRADA. A missing base price, ticket
                    // line or presentation is SUGERIDA.
                    if (!it.isEditable())
                        return "NO ENCONTRADA";
                    if (it.getPrecioBase() == null || it.getLinea() == null)
                        return "SUGERIDA";
                    if (it.getLinea().getPresentacion() == null || it.getPrecioBase().getPresentacion() == null)
                        return "SUGERIDA";
                    // Presentations are compared after trimming and ignoring case, so " caja" and
                    // "CAJA" count as ENCONTRADA.
                    return it.getPrecioBase().getPresentacion().trim().equalsIgnoreCase(it.getLinea().getPresentacion().trim()) ? "ENCONTRADA" : "SUGERIDA";
                case 10:
                    // Returns the same SÍ text that the VARIANTE renderer and the PRES. COMPRA
                    // colors test for.
                    return it.isVisible() ? "SÍ" : "NO";
                default:
                    return null;
            }
        }
    }

    // Renderer para el header: Centrado de la casilla S/N para la columna 0
    
        private final class HeaderCheckBoxRenderer implements TableCellRenderer {
                /**
                 * A single panel and checkbox are reused for every header paint, so each call must
                 * set all of their state again.
                 */
                private final JPanel panel = new JPanel(new BorderLayout());
                private final JCheckBox cb = new JCheckBox();
            /**
             * The checkbox is centered and transparent so the panel's copied header background
             * shows through.
             */
            public HeaderCheckBoxRenderer() {
                cb.setHorizontalAlignment(SwingConstants.CENTER);
                cb.setOpaque(false);
                panel.setOpaque(true);
                panel.add(cb, BorderLayout.CENTER);
            }
            /**
             * Borrows the border and background of the table's default header renderer so the ACT.
             * header matches the other headers. Only the checkbox is shown, not the column name.
             * Because this is an inner class, it reads the dialog's current model and catalog
             * checkbox on every paint.
             */
            @Override
            public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                javax.swing.table.TableCellRenderer defaultRenderer = null;
                if (table != null && table.getTableHeader() != null) {
                    defaultRenderer = table.getTableHeader().getDefaultRenderer();
                }
                if (defaultRenderer != null) {
                    java.awt.Component comp = defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    if (comp instanceof JComponent) {
                        JComponent jc = (JComponent) comp;
                        panel.setBorder(jc.getBorder());
                        panel.setBackground(jc.getBackground());
                    }
                }
                // Deshabilitar si el catálogo no está seleccionado para actualizar
                cb.setSelected(tableModel != null && tableModel.allSelected());
                // With no catalog checkbox the header counts as enabled; otherwise it follows the
                // checkbox, so bulk toggling looks disabled while catalog updates are off.
                boolean catalogEnabled = updateCatalogBox == null || updateCatalogBox.isSelected();
                cb.setEnabled(catalogEnabled);
                cb.setToolTipText("Marcar / desmarcar todos para actualizar");
                return panel;
            }
        }
}
