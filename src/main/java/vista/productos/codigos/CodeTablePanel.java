/*
 * Shows a CodeTable inside a scroll pane, set to single-row selection with a header that cannot be
 * reordered. Row lookups and removal are delegated to its CodeTableModel. When the table gains
 * focus with a row selected, it opens a borderless window to the left of the table showing a PNG
 * named after the selected code. That window is hidden and disposed when focus leaves.
 */
package vista.productos.codigos;

import api.AppFonts;
import api.AppStrings;
import api.AppUtils;

import telrotia.ImageScaler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;

import modelo.producto.ProductoCodigo;

public final class CodeTablePanel extends JPanel {

    /**
     * Read directly by ProductCodesPanel to attach selection, mouse and Delete-key handlers.
     */
    protected JTable table;
    /**
     * Package-visible so ProductCodesPanel can call replaceCodes, addCode, containsCode and
     * clearCodes on it.
     */
    CodeTableModel model;
    private ArrayList<ProductoCodigo> codes;

    public CodeTablePanel(ArrayList<ProductoCodigo> codes) {
        super(new BorderLayout());
        this.codes = codes;

        model = new CodeTableModel(new ArrayList<>());
        // The model ends up backed by a fresh empty list rather than the constructor argument, so
        // rows only arrive through the model's own methods.
        model = new CodeTableModel(model.getCodes());
        table = new CodeTable(this, model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setForeground(Color.BLACK);
        table.getTableHeader().setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));
        table.setAutoCreateRowSorter(false);
        table.setFont(AppFonts.getFont());
        table.setForeground(Color.BLACK);
        table.setRowHeight(22);
        add(new JScrollPane(table));

        table.addFocusListener(new FocusListener() {
            // Holds the window opened on the last focus gain so focusLost can dispose it; it is
            // null when no row was selected.
            private JWindow preview;

            @Override
            public void focusGained(FocusEvent fe) {
                // Sin fila seleccionada no hay imagen que mostrar
                if (getSelectedCode() == null) {
                    preview = null;
                    return;
                }
                preview = createPreview();
                positionWindow(preview, table);
                preview.setVisible(true);
            }

            @Override
            public void focusLost(FocusEvent fe) {
                if (preview != null) {
                    preview.setVisible(false);
                    preview.dispose();
                }
            }
        });
    }

    public ProductoCodigo getSelectedCode() {
        int iRow = table.getSelectedRow();
        // Returns null both for no selection (-1) and for an index past the end of the list.
        if ((iRow < 0) || (iRow >= model.getCodes().size())) {
            return null;
        } else {
            return model.getCodes().get(iRow);
        }
    }

    public int getSelectedRow() {
        return table.getSelectedRow();
    }

    public ArrayList<ProductoCodigo> getCodes() {
        return model.getCodes();
    }

    public void removeCode(int row) {
        model.removeRow(row);
    }

    public boolean hasSelection() {
        return !table.getSelectionModel().isSelectionEmpty();
    }

    private JWindow createPreview() {
        JWindow preview = new JWindow();
        JLabel imageLabel = new JLabel();

        // The path is the images folder, then the code text, then ".png", so code "ABC" loads
        // ABC.png. The focus handler has already checked that a row is selected.
        String imagePath = AppUtils.getImagesPath() + getSelectedCode().getCodigo() + ".png";

        ImageIcon imageIcon = new ImageIcon(imagePath);
        imageIcon = ImageScaler.scaleIcon(imageIcon, 150);
        imageLabel.setIcon(imageIcon);
        preview.getContentPane().add(imageLabel);
        // Packing sizes the window to the scaled image, which positionWindow needs in order to
        // read its width.
        preview.pack();

        return preview;
    }

    private static void positionWindow(JWindow preview, JTable table) {
        Point positionInScreen = table.getLocationOnScreen();
        // The window's right edge meets the table's left edge, top-aligned. With the table at
        // screen x 500 and a 150 px preview, the window sits at x 350.
        preview.setLocation(positionInScreen.x - preview.getWidth(), positionInScreen.y);
    }

}
