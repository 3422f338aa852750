/*
 * Shows container sale lines in a table under a bar with a numeric field and an update button, and
 * lets the user set the received count of the selected line. Selecting a row copies its received
 * count into the field and focuses it. Pressing Enter there or clicking the button writes the
 * field back to the line only when it does not exceed the line's total; otherwise a message is
 * shown. Up and Down in the field move the table selection, and focusing the table pops up the
 * selected product's image beside it.
 */
package vista.venta_productos.pago_terminal;

import api.AppStrings;
import api.AppUtils;

import telrotia.DigitField;
import telrotia.IconButton;
import telrotia.IconLabel;
import telrotia.ImageScaler;

import modelo.cliente.Employee;
import modelo.ventas.DetalleVentaEnvase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public final class ReceivedItemsPanel extends JPanel implements ActionListener {

    private JTable table;
    private ItemTableModel model;
    private DigitField quantityField;
    private JPanel topPanel;
    private IconLabel receivedLabel;
    private IconButton updateButton;
    private final Employee employee;
    private List<DetalleVentaEnvase> items;

    public ReceivedItemsPanel(Employee employee) {
        super(new BorderLayout());
        this.employee = employee;
        final ArrayList<DetalleVentaEnvase> list = new ArrayList<>();
        this.model = new ItemTableModel(list);
        // Each rendered cell can only widen its column: the preferred width becomes the larger of
        // the cell's width plus intercell spacing and the current preference, so columns grow to
        // the widest content seen so far and never shrink.
        this.table = new JTable(model) {
            @Override
            public final Component prepareRenderer(TableCellRenderer tcr, int row, int colunm) {
                Component comp = super.prepareRenderer(tcr, row, colunm);
                try {
                    int width = comp.getPreferredSize().width;
                    TableColumn tc = getColumnModel().getColumn(colunm);
                    tc.setPreferredWidth(Math.max(width + getIntercellSpacing().width, tc.getPreferredWidth()));
                } catch (ArrayIndexOutOfBoundsException ex) {

                }
                return comp;
            }
        };
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        table.setAutoCreateRowSorter(false);
        table.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 15));
        table.setRowHeight(27);
        topPanel = new JPanel();
        quantityField = new DigitField(5, 5);
        receivedLabel = new IconLabel("RECIBIDO :", 20);
        // Together with setLabelFor, this mnemonic lets Alt+B move focus to the quantity field.
        receivedLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        receivedLabel.setLabelFor(quantityField);
        updateButton = new IconButton("", "/i/update_18x18.png", "");
        topPanel.add(receivedLabel);
        topPanel.add(quantityField);
        topPanel.add(updateButton);
        super.add(topPanel, BorderLayout.NORTH);
        super.add(new JScrollPane(table));
        quantityField.addKeyListener(new KeyAdapter() {
            @Override
            public final void keyReleased(KeyEvent e) {

            }

            @Override
            public final void keyTyped(KeyEvent e) {
                // Acts only on Enter, with a row selected and text present; the parsed amount is
                // accepted only if it is no more than the line's total, so a total of 6 accepts 6
                // and rejects 7.
                if (e.getKeyChar() == '\n' && hasSelection() && !quantityField.getText().isEmpty()) {
                    int total, row;
                    total = AppUtils.toInt(quantityField.getText());
                    row = getSelectedRow();
                    if (total <= getSelectedItem().getTotal()) {
                        getSelectedItem().setRecibido(total);
                        // fireTableDataChanged makes JTable clear its selection, so the row is
                        // saved beforehand and selected again, which also reloads the field
                        // through the selection listener.
                        model.fireTableDataChanged();
                        selectRow(row);
                        return;
                    }
                    AppUtils.showMessage("ENVASES", "CANTIDAD INVALIDA, VERIFIQUE", 3);
                }
            }
        });
        updateButton.addActionListener(this);
        // Runs once per finished selection change, overwriting the field with the new line's
        // received count and selecting the text so typing replaces it.
        table.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
            DetalleVentaEnvase c;
            if (!e.getValueIsAdjusting()) {
                if (hasSelection() && (c = getSelectedItem()) != null) {
                    quantityField.setText("" + c.getRecibido());
                    quantityField.requestFocus();
                    quantityField.selectAll();
                }
            }
        });
        table.addFocusListener(new FocusListener() {
            // Holds the popup from the last focus gain so focusLost can hide and dispose it; a new
            // window is built on every gain that has a selection.
            private JWindow window;

            @Override
            public final void focusGained(FocusEvent fe) {

                if (hasSelection()) {
                    window = createImagePopup();
                    positionPopup(window, table);
                    window.setVisible(true);
                    window.toFront();
                    window.setAlwaysOnTop(true);
                }
            }

            @Override
            public final void focusLost(FocusEvent fe) {
                if (window != null) {
                    window.setVisible(false);
                    window.dispose();
                }
            }
        });
        InputMap inputMap = quantityField.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap actionMap = quantityField.getActionMap();
        // Moves the selection one row up, doing nothing on the first row or when there are fewer
        // than two rows.
        bindKey(inputMap, actionMap, KeyEvent.VK_UP, "up", () -> {
            int lastrow = table.getSelectedRow(), rows = table.getRowCount();
            if (lastrow > 0 && rows > 1) {
                table.requestFocus();
                table.setRowSelectionInterval(0, lastrow - 1);
                Rectangle cell = table.getCellRect(lastrow - 1, 0, true);
                table.scrollRectToVisible(cell);
            }
        });
        // Moves the selection one row down unless nothing is selected or the last row is already
        // selected, then scrolls the new row into view.
        bindKey(inputMap, actionMap, KeyEvent.VK_DOWN, "down", () -> {
            int row = table.getSelectedRow(), rowCount = table.getRowCount();
            if (row >= 0 && row < rowCount - 1) {
                table.requestFocus();
                table.setRowSelectionInterval(row + 1, row + 1);
                Rectangle cell = table.getCellRect(row + 1, 0, true);
                table.scrollRectToVisible(cell);
            }
        });
        StatusCellRenderer renderer = new StatusCellRenderer();
        // Le decimos a la jtable que use este renderer para pintar la columna 3
        table.getColumnModel().getColumn(3).setCellRenderer(renderer);
    }

    /**
     * In SINGLE_SELECTION mode the interval from 0 to row collapses to row alone, so only that row
     * ends up selected; the up-key action relies on the same effect.
     */
    public final void selectRow(int row) {
        this.table.requestFocus();
        this.table.setRowSelectionInterval(0, row);
    }

    private void bindKey(InputMap inputMap, ActionMap actionMap, int keyCode, String actionName, Runnable action) {
        inputMap.put(KeyStroke.getKeyStroke(keyCode, 0), actionName);
        actionMap.put(actionName, createKeyAction(action));
    }

    /**
     * The wrapped action runs first and the field is cleared afterward, so after an arrow-key move
     * the field is empty even though the selection listener has just filled it.
     */
    private AbstractAction createKeyAction(Runnable action) {
        return new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                action.run();
                quantityField.setText("");
                quantityField.requestFocus();
            }
        };
    }

    final int getSelectedRow() {
        return this.table.getSelectedRow();
    }

    public final boolean hasSelection() {
        return (this.table.getSelectedRow() >= 0 && !table.getSelectionModel().isSelectionEmpty());

    }

    /**
     * The model clears its own internal list and copies this one in, so the table does not share
     * the caller's list.
     */
    public final void setItems(List<DetalleVentaEnvase> list) {
        items = list;
        model.replaceItems(list);
    }

    /**
     * Converts the view row to a model row; if conversion throws, the view index is kept, which
     * matches the model here because no row sorter is created. Returns null when nothing is
     * selected or the row is out of range.
     */
    public final DetalleVentaEnvase getSelectedItem() {
        int row;
        if ((row = table.getSelectedRow()) >= 0 && row < table.getRowCount()) {
            int idx = row;
            try {
                idx = table.convertRowIndexToModel(idx);
            } catch (Exception ex) {
            }
            return model.itemAt(idx);
        }
        return null;
    }

    @Override
    public final void actionPerformed(ActionEvent ae) {
        // Applies the same rule as Enter in the field: the parsed amount is stored only if it does
        // not exceed the line's total.
        if (ae.getSource() == updateButton) {
            if (hasSelection() && !quantityField.getText().isEmpty()) {
                int total;
                DetalleVentaEnvase dv;
                if ((dv = getSelectedItem()) != null) {
                    if ((total = AppUtils.toInt(quantityField.getText())) <= dv.getTotal()) {
                        dv.setRecibido(total);
                        model.fireTableDataChanged();
                    } else {
                        AppUtils.showMessage("ENVASES", "CANTIDAD INVALIDA, VERIFIQUE", 3);
                    }
                }
            }
        }
    }

    /**
     * Builds an undecorated window holding the selected product's image, loaded from the images
     * path plus the product name and ".png" and scaled to 150; with no selected item or product
     * the label stays empty.
     */
    private JWindow createImagePopup() {
        JWindow window = new JWindow();
        JLabel label = new JLabel();
        DetalleVentaEnvase dv;
        if ((dv = getSelectedItem()) != null) {
            if (dv.getProducto() != null) {
                String url = AppUtils.getImagesPath() + dv.getProducto().getName() + ".png";
                ImageIcon iconx = new ImageIcon(url);
                label.setIcon(ImageScaler.scaleIcon(iconx, 150));
            }
        }
        window.getContentPane().add(label);
        window.pack();
        return window;
    }

    /**
     * Puts the window's right edge against the table's left edge at the same height;
     * getLocationOnScreen throws if the table is not showing.
     */
    private static void positionPopup(JWindow window, JTable table) {
        Point tablePos = table.getLocationOnScreen();
        window.setLocation(tablePos.x - window.getWidth(), tablePos.y);
    }

    final float getTotalRequested() {
        return this.model.totalRequested();
    }

    final float getTotalReceived() {
        return this.model.totalReceived();
    }

    /**
     * True when the model's pending counts add up to more than zero.
     */
    final boolean hasTotalAmount() {
        return (this.model.totalAmount() > 0f);
    }
}
