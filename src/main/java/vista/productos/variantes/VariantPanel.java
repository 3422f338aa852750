package vista.productos.variantes;

import api.AppFonts;
import api.AppStrings;
import api.HighlightCellRenderer;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import modelo.variante.Variant;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Panel to manage variants
 *
 */
public final class VariantPanel extends JPanel {

    protected JTable table; // table to show variants
    private VariantTableModel model; // model to show variants in the table  
    private ArrayList<Variant> variants; // list of variants
    private IconLabel filterLabel; // label to search
    private RestrictedTextField filterField; // text field to search
    private JPanel northPanel;

    public VariantPanel(ArrayList<Variant> variants) {
        super(new BorderLayout());

        // set the arraylist of variants
        this.variants = variants;

        // panel to filter and configure table
        northPanel = new JPanel(new BorderLayout());

        // table model
        model = new VariantTableModel(variants);

        // simple table
        table = new VariantTable(this, model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoCreateRowSorter(false);
        table.setFont(AppFonts.getFont());
        table.setRowHeight(20);

        // filter label and field
        filterLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ");

        // filter properties
        filterLabel.setDisplayedMnemonic(KeyEvent.VK_B); // buscar
        filterField = new RestrictedTextField("", 6, 20, 14);
        filterLabel.setLabelFor(filterField);
        filterField.setAllowedChars(new char[]{}, false);
        table.setDefaultRenderer(String.class, new HighlightCellRenderer(filterField, 1));

        // add label and filter field        
        northPanel.add(filterLabel, BorderLayout.WEST);
        northPanel.add(filterField);

        // add panel to filter
        super.add(northPanel, BorderLayout.NORTH);

        // scroll panel for the table
        JScrollPane scrollPane = new JScrollPane(table);
        super.add(scrollPane, BorderLayout.CENTER);

        // add listener to filter the table each time the user types
        filterField.addKeyListener(new KeyAdapter() {

            // after release the key
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyChar() != KeyEvent.VK_ENTER) {
                    applyFilter(filterField.getText());
                }
            }

            // when key TYPED
            @Override
            public void keyTyped(KeyEvent e) {
                // try to select the first row on the table
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    // if table not empty
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }
        });

        // id column renderer
        table.getColumnModel().getColumn(0).setCellRenderer(FormattedNumberField.newIntegerField());
    }

    /**
     * Filter the table rows by the given text
     *
     * @param text
     */
    public void applyFilter(String text) {
        // create a new sorter and set the desired filter
        TableRowSorter<TableModel> rowSorter = new TableRowSorter(table.getModel());
        rowSorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
        table.setRowSorter(rowSorter);
    }

    public void updateVariant(Variant variant) {
        model.updateVariant(variant);
    }

    public void addVariant(Variant variant) {
        model.addVariant(variant);
    }

    /**
     * Get the selected variant
     *
     * @return variant
     */
    public Variant getSelectedVariant() {
        int selectedRow = table.getSelectedRow();
        if (selectedRow != -1) { // there is selection
            // get the model row of the selected row
            int rowIndex = table.convertRowIndexToModel(selectedRow);

            // find the variant and return
            VariantTableModel model = (VariantTableModel) table.getModel();
            return model.getVariantAt(rowIndex);
        }

        return null;
    }

    /**
     * Verify if the table contains a specified variant name
     *
     * @param name
     * @return true if exists
     */
    public boolean containsVariant(String name) {
        return model.containsName(name);
    }

    /**
     * True if has selection in the table
     *
     * @return true if exist
     */
    public boolean hasSelection() {
        if (!table.getSelectionModel().isSelectionEmpty()) {
            return true;
        } else {
            return false;
        }
    }
}
