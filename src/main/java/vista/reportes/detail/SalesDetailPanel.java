package vista.reportes.detail;

import api.AppStrings;
import api.HighlightCellRenderer;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RowFilter;
import javax.swing.table.TableRowSorter;

/**
 * Vista que muestra informacion de ventas (marca, cantidad, importe y ganancia)
 * en una tabla.
 */
public final class SalesDetailPanel extends JPanel {

    /**
     * JTable que muestra la informacion de reportes de ventas
     */
    private SalesDetailTable table;
    /**
     * TableModel que almacena informacion de ventas
     */
    private SalesTableModel model;
    /**
     * Campo de texto para ingresar texto de filtrado
     */
    private RestrictedTextField filterField;
    /**
     * Panel del filtro
     */
    private JPanel topPanel;
    /**
     * Etiqueta "Buscar" asociada al campo de texto
     */
    private IconLabel filterLabel;

    /**
     * Construye una instancia de la vista/panel
     */
    public SalesDetailPanel() {
        super(new BorderLayout());
        this.model = new SalesTableModel(new ArrayList<String[]>());
        this.topPanel = new JPanel();
        this.filterLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        this.filterLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        this.filterField = new RestrictedTextField("", 27, 25, 14);
        this.filterLabel.setLabelFor(this.filterField);

        // Configurar los caracteres permitidos del campo de filtro
        this.filterField.setAllowedChars(new char[]{}, false);
        // Crear la tabla
        this.table = new SalesDetailTable(this, this.model);
        // Renderizador para las celdas de la columna marca
        this.table.setDefaultRenderer(String.class, new HighlightCellRenderer(this.filterField, 0));
        this.table.setAutoCreateRowSorter(true);
        this.topPanel.add(this.filterLabel);
        this.topPanel.add(this.filterField);
        super.add(this.topPanel, BorderLayout.NORTH);
        super.add(new JScrollPane(this.table));
        // Agregar listener al campo de texto para leer texto y filtrar
        // tabla
        this.filterField.addKeyListener(new KeyAdapter() {

            /**
             * {@inheritDoc}
             */
            @Override
            public final void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    // Se dio enter en el campo, solo seleccionar primer elemento
                    // si hay alguno.
                    if (table.getRowCount() > 0) {
                        table.requestFocus();
                        table.setRowSelectionInterval(0, 0);
                    }
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public final void keyReleased(KeyEvent e) {
                if (e.getKeyChar() != KeyEvent.VK_ENTER) {
                    // Obtener texto actual y aplicar filtro a la tabla
                    applyFilter(filterField.getText());
                }
            }
        });

        // Establecer los renderizadores de las columnas cantidad, importe y ganancia
        this.table.getColumnModel().getColumn(1).setCellRenderer(FormattedNumberField.newIntegerField());
        this.table.getColumnModel().getColumn(2).setCellRenderer(FormattedNumberField.newCurrencyField());
        this.table.getColumnModel().getColumn(3).setCellRenderer(FormattedNumberField.newCurrencyField());
    }

    /**
     * Filtra la informacion de la tabla en base al texto especificado
     *
     * @param text el texto con el que se filtrara la tabla
     */
    public final void applyFilter(String text) {
        TableRowSorter sorter = new TableRowSorter(this.table.getModel());
        sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
        this.table.setRowSorter(sorter);
    }

    /**
     * Establece nuevos datos para la vista/panel
     *
     * @param rows los nuevos datos a mostrar
     */
    public final void setData(ArrayList<String[]> rows) {
        this.model.setRows(rows);
    }

    /**
     * Restablece el estado de la vista/panel
     */
    public final void reset() {
        applyFilter("");
        this.filterField.setText("");
        this.model.clear();
    }
}
