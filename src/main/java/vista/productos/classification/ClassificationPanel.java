package vista.productos.classification;

import api.AppFonts;
import api.AppStrings;
import api.AppUtils;
import api.HighlightCellRenderer;

import telrotia.ConfirmDialog;
import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;
import telrotia.TextInputDialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import modelo.producto.Classification;

/**
 * Holds the search field, the table and a right-click menu. Delete and update can be reached both
 * from the dialog buttons and from the menu.
 */
public final class ClassificationPanel extends JPanel {

    protected JTable table;
    private ClassificationTableModel model;
    private ArrayList<Classification> classifications;
    private IconLabel label;
    private RestrictedTextField filterField;
    private JPanel topPanel;

    public ClassificationPanel(ArrayList<Classification> classifications) {
        super(new BorderLayout());
        this.classifications = classifications;
        topPanel = new JPanel(new BorderLayout());

        // The model stores the same list the dialog received, so adds and removes change the
        // caller's list.
        model = new ClassificationTableModel(this.classifications);
        table = new ClassificationTable(this, model);

        // Configurar la tabla    
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        // No automatic sorter; applyFilter installs a new one each time the text changes.
        table.setAutoCreateRowSorter(false);
        table.setFont(AppFonts.getFont());
        table.setRowHeight(20);

        // Configurar el filtro de la busqueda
        label = new IconLabel(AppStrings.SEARCH_LABEL + " : ");
        label.setDisplayedMnemonic(KeyEvent.VK_B);
        filterField = new RestrictedTextField("", 6, 20, 14);//SOLO PARA BUSQUEDA
        label.setLabelFor(filterField);
        filterField.setAllowedChars(new char[]{'#', ' ', '.', '@', '-', '/', '&'}, false);
        // Registered for String.class, so it applies to the name column. The ID column gets its
        // own renderer further down.
        table.setDefaultRenderer(String.class, new HighlightCellRenderer(filterField, 1));

        topPanel.add(label, BorderLayout.WEST);
        topPanel.add(filterField);
        super.add(topPanel, BorderLayout.NORTH);

        // Configurar la tabla dentro de un JScrollPane
        super.add(new JScrollPane(table), BorderLayout.CENTER);

        // Configurar el filtro para la búsqueda
        final ClassificationPanel panel = this;
        
        filterField.addKeyListener(new KeyAdapter() {

            /**
             * defino el filtro de la busqueda
             *
             * @param e
             */
            @Override
            public void keyReleased(final KeyEvent e) {
                // Enter is left out so it does not filter again; keyTyped uses it to jump to the
                // first visible row.
                if (e.getKeyChar() != KeyEvent.VK_ENTER) {
                    applyFilter(filterField.getText());
                }

            }

            /**
             * si se presiona enter, selecciono la primera fila del resultado
             * del filtro
             *
             * @param e
             */
            @Override
            public void keyTyped(KeyEvent e) {
                // Verifica si la tecla presionada es "Enter"
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    // Verifica si hay filas en la tabla después de aplicar el filtro
                    if (table.getRowCount() > 0) {
                        // Solicita el foco en la tabla y selecciona la primera fila
                        table.requestFocus();
                        // Index 0 is a view index, so it selects the first row left after
                        // filtering.
                        table.setRowSelectionInterval(0, 0); // Selecciona la primera fila (índice 0)       
                    }
                }
            }
        }
        );
 
        // Column 0 holds the Integer id and is rendered as a formatted integer.
        table.getColumnModel().getColumn(0).setCellRenderer(FormattedNumberField.newIntegerField());
        
        
        // Menu contextual de click derecho sobre la tabla
        final JPopupMenu popupMenu = new JPopupMenu();
        // Crear las opciones del menú
        final JMenuItem deleteItem = new JMenuItem(AppStrings.DELETE_LABEL, AppUtils.loadIcon("delete_25x25.png"));
        final JMenuItem updateItem = new JMenuItem(AppStrings.UPDATE_LABEL, AppUtils.loadIcon("update_25x25.png"));

        // Agregar acciones a las opciones del menú
        deleteItem.addActionListener((ActionEvent e) -> {
            panel.deleteSelected(); 
        });

        updateItem.addActionListener((ActionEvent e) -> {
            panel.updateSelected();
        });

        // Agregar las opciones al menú
        popupMenu.add(deleteItem);
        popupMenu.add(updateItem);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                showMenu(e, popupMenu);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                showMenu(e, popupMenu);
            }

            private void showMenu(MouseEvent e, JPopupMenu popupMenu) {
                // Both pressed and released are checked because platforms differ on which event
                // reports the popup trigger.
                if (e.isPopupTrigger()) { // Detecta si es un clic derecho
                    // Obtiene la fila bajo el cursor
                    int row = table.rowAtPoint(e.getPoint());

                    // Selecciona la fila si no está seleccionada
                    if (row >= 0 && row < table.getRowCount()) {
                        // Right-clicking a row selects it so that delete and update act on it.
                        // Clicking empty space clears the selection, and then no menu is shown.
                        table.setRowSelectionInterval(row, row);
                    } else {
                        table.clearSelection();
                    }

                    // Muestra el menú contextual
                    if (panel.hasSelection()) {
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }
        });
    }

    /**
     * filtro de busqueda por parte del user
     */
    public final void applyFilter(String text) {
        // The text is matched literally in every column, and it is case-sensitive. Digits can
        // match ids, and empty text shows all rows.
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
        sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
        table.setRowSorter(sorter);
    }

    /**
     * actualizar una fila de la tabla
     */
    private void updateRow(final Classification classification) {
        model.updateRow(classification);
    }

    /**
     * agregar una clasificación a la tabla
     */
    public final void addClassification(final Classification classification) {
        model.addClassification(classification);
    }

    /**
     * Returns null when no row is selected; the view index is converted because a filter may be
     * active.
     */
    private Classification getSelected() {

        // Obtenemos el índice de la fila seleccionada en la vista (puede no coincidir con el modelo)
        int selectedRow = table.getSelectedRow();

        // Si no hay fila seleccionada, no hacemos nada
        if (selectedRow != -1) {
            // Convertimos el índice de la vista al índice correspondiente en el modelo
            // porque podemos tener un ordenamiento aplicado (sorter) en JTable
            int modelRow = table.convertRowIndexToModel(selectedRow);

            // Obtenemos el modelo de la tabla
            ClassificationTableModel model = (ClassificationTableModel) table.getModel();

            // Recuperamos la clasificación seleccionada desde el modelo
            return model.getClassification(modelRow);
        }
        return null;
    }

    public final void updateSelected() {

        if (!hasSelection()) {
            AppUtils.showWarning(AppStrings.CLASSIFICATION_LABEL, "SELECCIONE LA CLASIFICACIÓN A ACTUALIZAR", 3);
            return;
        }

        final Classification selectedClassification = getSelected();

        if (selectedClassification == null) {
            return;
        }

        // Protected rows are id 1 or lower, or a name equal to the default label in either
        // spelling. For example, id 1 is blocked whatever its name, and id 5 named "SIN
        // CLASIFICACIÓN" is blocked too. A null name passes.
        if (selectedClassification.getId() > 1
                && (selectedClassification.getDescripcion() == null
                || (!selectedClassification.getDescripcion().equalsIgnoreCase(AppStrings.NO_CLASSIFICATION_LABEL)
                && !selectedClassification.getDescripcion().equalsIgnoreCase("SIN CLASIFICACIÓN")))) {

            TextInputDialog textInputDialog = new TextInputDialog(AppStrings.CLASSIFICATION_LABEL, "clasificacion_35x35.png");
            textInputDialog.askText(AppUtils.getParentWindow(this), selectedClassification.getDescripcion());
            final String result = textInputDialog.getInput();

            if (!result.isEmpty()) {
                // The check includes the selected row itself, so re-entering its current name is
                // reported as a duplicate.
                if (!classificationExists(result)) {
                    // Changes the object in place; the model then finds it with indexOf, which
                    // uses equals, and repaints that row.
                    selectedClassification.updateDescripcion(result);
                    updateRow(selectedClassification);
                    AppUtils.showInfo(AppStrings.CLASSIFICATION_LABEL, "CLASIFICACIÓN ACTUALIZADA", 3);
                } else {
                    AppUtils.showWarning(AppStrings.CLASSIFICATION_LABEL, "YA EXISTE LA CLASIFICACIÓN, VERIFIQUE", 3);
                }
            }
        } else {
            AppUtils.showWarning(AppStrings.CLASSIFICATION_LABEL, "NO SE PUEDE MODIFICAR LA CLASIFICACIÓN POR DEFECTO", 3);
        }

    }

    public final void deleteSelected() {

        if (!hasSelection()) {
            AppUtils.showWarning(AppStrings.CLASSIFICATION_LABEL, "SELECCIONE LA CLASIFICACIÓN A ELIMINAR", 3);
            return;
        }

        final Classification selectedClassification = getSelected();
        if (selectedClassification == null) {
            return;
        }

        if (selectedClassification.getId() > 1
                && (selectedClassification.getDescripcion() == null
                || (!selectedClassification.getDescripcion().equalsIgnoreCase(AppStrings.NO_CLASSIFICATION_LABEL)
                && !selectedClassification.getDescripcion().equalsIgnoreCase("SIN CLASIFICACIÓN")))) {// el id 1 es la clasificación por defecto, sin clasificación

            // Checked before asking for confirmation, so no dialog appears for a classification
            // that has printer categories.
            if (selectedClassification.hasPrinterCategories()) {
                AppUtils.showWarning(AppStrings.CLASSIFICATION_LABEL, "NO SE PUEDE ELIMINAR: TIENE UNA IMPRESORA ASIGNADA", 3);
                return;
            }

            final int result = new ConfirmDialog(AppUtils.getParentWindow(this), AppStrings.DELETE_LABEL + " " + AppStrings.CLASSIFICATION_LABEL,
                    "¿DESEA ELIMINAR LA CLASIFICACIÓN \"" + selectedClassification.getDescripcion() + "\"?\n"
                    + "LOS PRODUCTOS ASOCIADOS SE OCULTARÁN.", AppUtils.loadIcon("delete_50x50.png")).getResult();

            // A result of 0 is treated as the confirmation.
            if (result == JOptionPane.YES_OPTION) {
                // The row is removed from the table only when delete() reports success, and it is
                // removed by id.
                final boolean deleted = selectedClassification.delete();
                if (deleted) { //elimino la clasificacion y no sus productos
                    model.removeClassification(selectedClassification.getId());
                    AppUtils.showInfo(AppStrings.CLASSIFICATION_LABEL, "CLASIFICACIÓN ELIMINADA", 3);
                } else {
                    AppUtils.showWarning(AppStrings.CLASSIFICATION_LABEL, "NO SE PUDO ELIMINAR LA CLASIFICACIÓN", 3);
                }
            }
        } else {
            AppUtils.showWarning(AppStrings.CLASSIFICATION_LABEL, "NO SE PUEDE ELIMINAR LA CLASIFICACIÓN POR DEFECTO", 3);
        }
    }

    public final boolean classificationExists(final String nombre) {
        return model.containsName(nombre);
    }

    public final boolean hasSelection() {
        if (!table.getSelectionModel().isSelectionEmpty()) {
            return true;
        }
        return false;
    }

}
