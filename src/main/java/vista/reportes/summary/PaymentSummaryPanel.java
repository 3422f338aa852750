package vista.reportes.summary;

import api.AppStrings;
import api.AppUtils;

import telrotia.FormattedNumberField;
import telrotia.IconLabel;
import telrotia.RestrictedTextField;
import telrotia.TitledEtchedBorder;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * JPanel del resumen de pagos que muestra la informacion de las ventas en linea
 * en una tabla con etiquetas de totales por formas de pago en el ultimo panel.
 */
public final class PaymentSummaryPanel extends JPanel {

    /**
     * JTable que muestra la informacion de reportes de ventas en linea
     */
    private PaymentSummaryTable table;
    /**
     * TableModel que almacena informacion de las ventas en linea
     */
    private OnlineSalesTableModel model;
    /**
     * Campo de texto para ingresar texto de filtrado
     */
    private RestrictedTextField filterField;
    /**
     * Etiqueta "Buscar" asociada al campo de texto de busqueda
     */
    private IconLabel filterLabel;
    /**
     * Etiqueta que muestra el total de la ventas
     */
    private IconLabel totalLabel;
    /**
     * Etiqueta que muestra el total de las ventas en efectivo
     */
    private IconLabel cashLabel;
    /**
     * Etiqueta que muestra el total de las ventas por transferencia
     */
    private IconLabel transferLabel;
    /**
     * Etiqueta que muestra el total de las ventas a credito
     */
    private IconLabel creditLabel;
    /**
     * Etiqueta que muestra el total de las ventas con tarjeta
     */
    private IconLabel cardLabel;
    /**
     * Etiqueta que muestra el total de las ventas con transferencia CODI / DIMO
     */
    private IconLabel codiLabel;
    /**
     * Panel que alberga etiquetas de totales de ventas por tipos de pagos
     */
    private JPanel totalsPanel;
    /**
     * Panel que alberga campos de texto de busqueda/filtro
     */
    private JPanel topPanel;
    /**
     * {@link TableRowSorter} que gestiona el filtro
     */
    private TableRowSorter<TableModel> sorter;

    /**
     * Construye una instancia de la vista/panel del resumen de pago
     */
    public PaymentSummaryPanel() {
        super(new BorderLayout());
        // Poner borde del panel
        super.setBorder(new TitledEtchedBorder(""));
        this.model = new OnlineSalesTableModel(new ArrayList<String[]>());
        this.table = new PaymentSummaryTable(this, this.model);
        this.table.setAutoCreateRowSorter(true);
        this.sorter = new TableRowSorter<>(this.model);
        this.table.setRowSorter(this.sorter);
        this.table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 14));
        this.table.setRowHeight(18);
        this.topPanel = new JPanel();
        this.filterLabel = new IconLabel(AppStrings.SEARCH_LABEL + " : ", 20);
        this.filterLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        this.filterField = new RestrictedTextField("", 30, 60, 15);
        this.filterLabel.setLabelFor(this.filterField);
        this.totalsPanel = new JPanel(new GridLayout(2, 3, 10, 5));
        this.totalLabel = new IconLabel("TOTAL : $0.00", "total_ventas_25x25.png");

        this.cashLabel = new IconLabel("EFECTIVO : $0.00", "payment_25x25.png");
        this.transferLabel = new IconLabel("TRANSFERENCIA : $0.00", "payment_25x25.png");
        this.creditLabel = new IconLabel("CRÉDITO PAGADO : $0.00", "payment_25x25.png");
        this.cardLabel = new IconLabel("TARJETAS : $0.00", "payment_25x25.png");
        this.codiLabel = new IconLabel("CODI / DIMO : $0.00", "payment_25x25.png");

        // Configurar los caracteres permitidos del campo de filtro
        this.filterField.setAllowedChars(new char[]{}, false);

        this.topPanel.add(this.filterLabel);
        this.topPanel.add(this.filterField);
        super.add(this.topPanel, BorderLayout.NORTH);
        super.add(new JScrollPane(this.table), BorderLayout.CENTER);
        this.totalsPanel.add(this.totalLabel);
        this.totalsPanel.add(this.cashLabel);
        this.totalsPanel.add(this.transferLabel);
        this.totalsPanel.add(this.cardLabel);
        this.totalsPanel.add(this.creditLabel);
        this.totalsPanel.add(this.codiLabel);
        super.add(this.totalsPanel, BorderLayout.SOUTH);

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
        // Establecer los renderizadores de las columnas numericas
        this.table.getColumnModel().getColumn(0).setCellRenderer(FormattedNumberField.newNumberField());
        this.table.getColumnModel().getColumn(6).setCellRenderer(FormattedNumberField.newCurrencyField());
        this.table.getColumnModel().getColumn(5).setCellRenderer(FormattedNumberField.newCurrencyField());
        this.table.getColumnModel().getColumn(7).setCellRenderer(FormattedNumberField.newCurrencyField());
    }

    /**
     * Filtra la informacion de la tabla en base al texto especificado
     *
     * @param text el texto con el que se filtrara la tabla
     */
    public final void applyFilter(String text) {
        if (this.sorter == null) {
            this.sorter = new TableRowSorter<>(this.table.getModel());
            this.table.setRowSorter(this.sorter);
        }
        this.sorter.setRowFilter(RowFilter.regexFilter(Pattern.quote(text)));
    }

    /**
     * Restablece el estado visual de la vista/panel
     */
    public final void reset() {
        this.filterField.setText("");
        if (this.sorter != null) {
            this.sorter.setRowFilter(null);
        }
        // Deseleccionar toda tabla
        this.table.clearSelection();
        // Limpiar el modelo
        this.model.setRows(new ArrayList<String[]>());
        // Poner totales a cero
        updateTotals();
    }

    /**
     * Establece la información de la tabla
     *
     * @param rows los datos a mostrar
     */
    public final void setData(ArrayList<String[]> rows) {
        this.model.setRows(rows);
        updateTotals();
    }

    /**
     * Actualiza etiquetas de totales de ventas por tipo de pago
     */
    private void updateTotals() {
        // Poner totales de ventas en linea en las etiquetas
        this.totalLabel.setText("TOTAL : " + AppUtils.formatCurrency(this.model.totalAmount()));
        this.cashLabel.setText("EFECTIVO : " + AppUtils.formatCurrency(this.model.cashTotal()));
        this.transferLabel.setText("TRANSFERENCIA : " + AppUtils.formatCurrency(this.model.transferTotal()));
        this.cardLabel.setText("TARJETAS : " + AppUtils.formatCurrency(this.model.cardTotal()));
        this.creditLabel.setText("CRÉDITO PAGADO : " + AppUtils.formatCurrency(this.model.creditTotal()));
        this.codiLabel.setText("CODI / DIMO : " + AppUtils.formatCurrency(this.model.codiTotal()));
    }
}
