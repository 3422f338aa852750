/*
 * Builds a report panel that shows a sales summary for a date range as nine summary cards in a 3×3
 * grid above three titled breakdown columns. The constructor creates every card and row with
 * placeholder text and tooltips, then lays them out once. setData stores the query (data, dates,
 * mode) and rewrites the visible text from a ResumenVentas; clear puts the placeholders back.
 * printReport depends on the data saved by the last setData call. Colors come from static helpers
 * that check whether the current look and feel is dark, and each card and row reads them once,
 * when it is constructed.
 */
package vista.reportes.resumen.ventas;

import api.AppSetting;
import api.AppStrings;
import api.AppUtils;
import api.printing.TicketPrintService;

import com.formdev.flatlaf.FlatLaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import modelo.cliente.Employee;
import modelo.ventas.ResumenVentas;
import vista.reportes.carga.LatestRequestLoader;

/**
 * Panel que muestra el resumen detallado de ventas
 * utilizando la paleta de colores del LaF actual.
 */
public final class SalesSummaryPanel extends JPanel {

    /**
     * Fixed at construction; printReport passes it to the print service together with the stored
     * date range.
     */
    private final Employee employee;

    // Tarjetas de resumen
    private SummaryCard totalSales;
    /**
     * Each card below shows one big value with a subtitle, both replaced by setData and clear;
     * their grid position follows the add order in the constructor, not this declaration order.
     */
    private SummaryCard totalProfit;
    private SummaryCard totalCollected;
    private SummaryCard pendingCredit;
    private SummaryCard averageTicket;
    private SummaryCard cancellations;
    private SummaryCard firstSale;
    private SummaryCard lastSale;
    private SummaryCard unitsSold;

    // Filas de desglose por tipo de movimiento
    private AmountRow cashIn;
    private AmountRow cashOut;
    private AmountRow creditPayments;
    private AmountRow returns;

    // Filas de desglose por forma de pago
    private AmountRow cashPayments;
    private AmountRow cardPayments;
    private AmountRow transferPayments;
    private AmountRow creditSales;
    private AmountRow onlinePayments;

    // Otros datos
    private AmountRow discounts;
    private AmountRow desktopSales;
    private AmountRow appSales;
    private AmountRow brandsSold;
    private AmountRow categoriesSold;

    // Datos de consulta para impresión de reportes
    private Date from, to;
    /**
     * Set only by setData; printReport sends from and to unchanged, so they describe the range of
     * the last query.
     */
    private int reportMode;
    /**
     * Last summary passed to setData; printReport uses null here as the signal that nothing has
     * been queried, and clear does not reset it.
     */
    private ResumenVentas data;

    /**
     * Creates every card and row before any layout step, so all fields are non-null by the time
     * setData or clear can be called.
     */
    public SalesSummaryPanel(Employee employee) {
        // BorderLayout with 10-pixel gaps: the card grid goes to NORTH and the row of sections to
        // CENTER.
        super(new BorderLayout(10, 10));
        this.employee = employee;
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        // ── Grid de tarjetas resumen (fila superior) ──
        totalSales = new SummaryCard("TOTAL VENTAS", "$0.00",
                "# Ventas: 0", "total_ventas_35x35.png", null);
        // The initial value and subtitle strings here are the same ones clear writes back, so a
        // cleared panel looks like a freshly built one.
        totalProfit = new SummaryCard("GANANCIA TOTAL", "$0.00",
                "Margen de utilidad", "precio_venta_35x35.png", null);
        totalCollected = new SummaryCard("TOTAL COBRADO", "$0.00",
                "Neto recibido", "payment_35x35.png", null);
        pendingCredit = new SummaryCard("PENDIENTE / CRÉDITO", "$0.00",
                "Cuentas por cobrar", "loss_money_35x35.png", null);
        averageTicket = new SummaryCard("TICKET PROMEDIO", "$0.00",
                "Promedio por transacción", "ticket_35x35.png", null);
        cancellations = new SummaryCard("CANCELACIONES", "$0.00",
                "0 ventas canceladas", "cancel_red_35x35.png", null);
        firstSale = new SummaryCard("PRIMERA VENTA", "-",
                "Hora de inicio", "date_25x25.png", null);
        lastSale = new SummaryCard("ÚLTIMA VENTA", "-",
                "Hora de cierre", "a/historial_25x25.png", null);
        unitsSold = new SummaryCard("UNIDADES VENDIDAS", "0 piezas",
                "Total de artículos", "productosVendidos_25x25.png", null);

        // ── Filas de desglose ──
        cashIn = new AmountRow("Entradas", "$0.00", "entrada_25x25.png", null);
        // Rows that show a count use the "amount (count)" form, e.g. "$0.00 (0)", and setData
        // keeps that shape by appending the count in parentheses.
        cashOut = new AmountRow("Salidas", "$0.00", "salida_25x25.png", null);
        creditPayments = new AmountRow("Crédito", "$0.00", "cobranza_25x25.png", null);
        returns = new AmountRow("Devoluciones", "$0.00 (0)", "devolucion_25x25.png", null);
        cashPayments = new AmountRow("Efectivo", "$0.00", "efectivo_25x25.png", null);
        cardPayments = new AmountRow("Tarjeta", "$0.00", "credit_card_25x25.png", null);
        transferPayments = new AmountRow("Transferencia", "$0.00", "transfer_payment_25x25.png", null);
        creditSales = new AmountRow("Ventas a Crédito", "$0.00", "cobranza_25x25.png", null);
        onlinePayments = new AmountRow("Pagos en Línea", "$0.00", "pagos2_25x25.png", null);
        discounts = new AmountRow("Descuentos", "$0.00", "descuento_25x25.png", null);
        desktopSales = new AmountRow("Ventas", "$0.00 (0)", "pc_25x25.png", null);
        appSales = new AmountRow("Ventas / App", "$0.00 (0)", "app_25x25.png", null);
        brandsSold = new AmountRow("Marcas vendidas", "0 marcas", "marca_25x25.png", null);
        categoriesSold = new AmountRow("Categorías vendidas", "0 clasif.", "clasificacion_25x25.png", null);

        // ── Tooltips individuales ──
        totalSales.setToolTipText("<html><b>Total de Ventas</b><br>Suma total facturada/vendida de todas las ventas válidas (no canceladas) en el período, incluyendo ventas de contado y a crédito.</html>");
        // Each setToolTipText call goes through the overrides in SummaryCard and AmountRow, which
        // copy the text to the child labels; without that the tooltip would appear only over the
        // bare border area.
        totalProfit.setToolTipText("<html><b>Ganancia Total</b><br>Utilidad bruta estimada (precio de venta menos costo de compra) de los productos vendidos en el período y su porcentaje de margen.</html>");
        totalCollected.setToolTipText("<html><b>Total Cobrado</b><br>Dinero efectivamente recibido en el período: ventas pagadas al momento más abonos a ventas a crédito.</html>");
        pendingCredit.setToolTipText("<html><b>Pendiente / Crédito</b><br>Saldo total pendiente por cobrar de las ventas a crédito realizadas en el período.</html>");
        averageTicket.setToolTipText("<html><b>Ticket Promedio</b><br>Monto promedio por venta válida en el período (Total Ventas ÷ # Ventas).</html>");
        cancellations.setToolTipText("<html><b>Cancelaciones</b><br>Monto total y cantidad de ventas que fueron canceladas dentro del período consultado.</html>");
        firstSale.setToolTipText("<html><b>Primera Venta</b><br>Fecha y hora de la primera venta registrada en el período seleccionado.</html>");
        lastSale.setToolTipText("<html><b>Última Venta</b><br>Fecha y hora de la última venta registrada en el período seleccionado.</html>");
        unitsSold.setToolTipText("<html><b>Unidades Vendidas</b><br>Suma total de piezas o unidades de producto vendidas en el período (sin contar ventas canceladas).</html>");
        cashIn.setToolTipText("<html><b>Entradas de Efectivo</b><br>Ingresos adicionales registrados manualmente en caja (movimientos de entrada) durante el período.</html>");
        cashOut.setToolTipText("<html><b>Salidas de Efectivo</b><br>Retiros o gastos registrados manualmente en caja (movimientos de salida) durante el período.</html>");
        creditPayments.setToolTipText("<html><b>Abonos a Crédito</b><br>Pagos/abonos recibidos de clientes sobre ventas a crédito durante el período.</html>");
        returns.setToolTipText("<html><b>Devoluciones</b><br>Monto total y número de devoluciones de productos realizadas en el período.</html>");
        cashPayments.setToolTipText("<html><b>Efectivo</b><br>Total cobrado en efectivo por ventas y abonos en el período.</html>");
        cardPayments.setToolTipText("<html><b>Tarjeta</b><br>Total cobrado con tarjeta de débito o crédito en el período.</html>");
        transferPayments.setToolTipText("<html><b>Transferencia</b><br>Total cobrado mediante transferencia bancaria en el período.</html>");
        creditSales.setToolTipText("<html><b>Ventas a Crédito</b><br>Monto total de ventas otorgadas a crédito en el período.</html>");
        onlinePayments.setToolTipText("<html><b>Pagos en Línea</b><br>Total cobrado mediante pasarelas o pagos en línea en el período.</html>");
        discounts.setToolTipText("<html><b>Descuentos</b><br>Suma total de descuentos aplicados a los productos vendidos en el período.</html>");
        desktopSales.setToolTipText("<html><b>Ventas de Escritorio</b><br>Monto total y cantidad de ventas registradas directamente en la caja/POS de escritorio.</html>");
        appSales.setToolTipText("<html><b>Ventas desde App</b><br>Monto total y cantidad de pedidos o ventas originadas desde la aplicación móvil.</html>");
        brandsSold.setToolTipText("<html><b>Marcas Vendidas</b><br>Cantidad de marcas distintas con al menos una venta en el período.</html>");
        categoriesSold.setToolTipText("<html><b>Categorías Vendidas</b><br>Cantidad de clasificaciones o categorías distintas con al menos una venta en el período.</html>");

        // ── Layout: fila superior + 3 secciones en fila ──
        JPanel summaryGrid = new JPanel(new GridLayout(3, 3, 8, 8));
        // The grid is transparent so the parent background shows through; GridLayout fills it row
        // by row, giving totals in the first row, pending/average/cancellations in the second and
        // first sale/last sale/units in the third.
        summaryGrid.setOpaque(false);
        summaryGrid.add(totalSales);
        summaryGrid.add(totalProfit);
        summaryGrid.add(totalCollected);
        summaryGrid.add(pendingCredit);
        summaryGrid.add(averageTicket);
        summaryGrid.add(cancellations);
        summaryGrid.add(firstSale);
        summaryGrid.add(lastSale);
        summaryGrid.add(unitsSold);

        // 3 secciones en fila: Flujo de Efectivo | Formas de Pago y Descuentos | Operación y Catálogo
        JPanel cashSection = createSection("FLUJO DE EFECTIVO Y CAJA");
        // Rows stack top to bottom in the section's vertical BoxLayout in exactly this add order.
        cashSection.add(cashIn);
        cashSection.add(cashOut);
        cashSection.add(creditPayments);
        cashSection.add(returns);

        JPanel paymentSection = createSection("FORMAS DE PAGO Y DESCUENTOS");
        paymentSection.add(cashPayments);
        paymentSection.add(cardPayments);
        paymentSection.add(transferPayments);
        paymentSection.add(creditSales);
        paymentSection.add(onlinePayments);
        paymentSection.add(discounts);

        JPanel operationSection = createSection("OPERACIÓN Y CATÁLOGO");
        operationSection.add(desktopSales);
        operationSection.add(appSales);
        operationSection.add(brandsSold);
        operationSection.add(categoriesSold);

        // One row with three columns gives each section the same width no matter how many rows it
        // holds (four, six and four).
        JPanel sectionRow = new JPanel(new GridLayout(1, 3, 10, 10));
        sectionRow.setOpaque(false);
        sectionRow.add(cashSection);
        sectionRow.add(paymentSection);
        sectionRow.add(operationSection);

        // NORTH keeps the grid at its preferred height, while CENTER stretches the sections over
        // whatever height remains.
        add(summaryGrid, BorderLayout.NORTH);
        add(sectionRow, BorderLayout.CENTER);
    }

    /**
     * Crea una sección con título en borde compuesto.
     */
    private static JPanel createSection(String title) {
        // Vertical BoxLayout so AmountRow children stack; transparent so the section blends with
        // the parent panel.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);
        // The border and title colors are read from the current look and feel at this moment and
        // are not refreshed later.
        Color borderColor = borderColor();
        Color labelColor = labelColor();
        // Outer titled border with a rounded 1-pixel line and a bold 12-point title at top-left;
        // the inner empty border pads the rows 6 pixels vertically and 10 horizontally away from
        // that line.
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                        BorderFactory.createLineBorder(borderColor, 1, true),
                        title, TitledBorder.LEFT, TitledBorder.TOP,
                        new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12),
                        labelColor),
                BorderFactory.createEmptyBorder(6, 10, 6, 10)));
        return panel;
    }

    private final LatestRequestLoader loader = new LatestRequestLoader();

    /**
     * Actualiza los datos mostrados en el panel.
     */
    public final void setData(ResumenVentas data, Date from, Date to, int reportMode) {

        // The query parameters are stored before the null check, so a null summary still replaces
        // the saved data and makes printReport report that there is nothing to print, while the
        // text on screen stays as it was.
        this.from = from;
        this.to = to;
        this.reportMode = reportMode;
        this.data = data;

        if (data != null) {
            // Tarjetas resumen (fila superior)
            totalSales.setValues(AppUtils.formatMoney(data.getTotalVentas()),
                    "# Ventas: " + AppUtils.formatNumber((float) data.getNumVentas()));
            // Margin is profit as a percentage of total sales, e.g. total 1000 and profit 250 give
            // 25.0, shown as "Margen: 25.0% de utilidad"; a total of zero or less yields 0 instead
            // of dividing by it.
            float margen = data.getTotalVentas() > 0
                    ? (data.getGananciaTotal() / data.getTotalVentas()) * 100
                    : 0;
            totalProfit.setValues(AppUtils.formatMoney(data.getGananciaTotal()),
                    "Margen: " + String.format("%.1f%%", margen) + " de utilidad");

            totalCollected.setValues(AppUtils.formatMoney(data.getTotalNeto()),
                    "Ingreso neto recibido");
            // The subtitle depends on the pending balance: any amount above zero reads as money
            // still owed, otherwise it says there are no debts.
            pendingCredit.setValues(AppUtils.formatMoney(data.getTotalPendiente()),
                    data.getTotalPendiente() > 0 ? "Por cobrar pendiente"
                            : "Sin adeudos pendientes");
            averageTicket.setValues(AppUtils.formatMoney(data.getTicketPromedio()),
                    "Promedio por venta");
            cancellations.setValues(AppUtils.formatMoney(data.getTotalCanceladas()),
                    AppUtils.formatNumber((float) data.getNumCanceladas()) + " ventas canceladas");

            // A null or empty time string falls back to "-", the same placeholder the constructor
            // and clear use.
            firstSale.setValues(
                    data.getHoraPrimeraVenta() != null && !data.getHoraPrimeraVenta().isEmpty()
                            ? data.getHoraPrimeraVenta() : "-",
                    "Inicio de jornada");
            lastSale.setValues(
                    data.getHoraUltimaVenta() != null && !data.getHoraUltimaVenta().isEmpty()
                            ? data.getHoraUltimaVenta() : "-",
                    "Cierre de jornada");
            // The piece count is cast to long for formatting, while the other counts in this
            // method are cast to float.
            unitsSold.setValues(
                    AppUtils.formatNumber((long) data.getTotalPiezasVendidas()) + " piezas",
                    "Total de artículos");

            // Flujo de Efectivo
            cashIn.setValue(AppUtils.formatMoney(data.getEntradasEfectivo()));
            cashOut.setValue(AppUtils.formatMoney(data.getSalidasEfectivo()));
            creditPayments.setValue(AppUtils.formatMoney(data.getPagosCredito()));
            // Shows the return amount followed by the raw count in parentheses, which is
            // concatenated directly rather than passed through formatNumber.
            returns.setValue(AppUtils.formatMoney(data.getTotalDevoluciones()) + " (" + data.getNumDevoluciones() + ")");

            // Formas de Pago
            cashPayments.setValue(AppUtils.formatMoney(data.getTotalEfectivo()));
            cardPayments.setValue(AppUtils.formatMoney(data.getTotalTarjeta()));
            transferPayments.setValue(AppUtils.formatMoney(data.getTotalTransferencia()));
            creditSales.setValue(AppUtils.formatMoney(data.getTotalCredito()));
            onlinePayments.setValue(AppUtils.formatMoney(data.getTotalOnline()));
            // When at least one discount line has no historical price, " + no determinado" is
            // appended, marking the shown sum as possibly incomplete.
            discounts.setValue(AppUtils.formatMoney(data.getTotalDescuentos())
                    + (data.getLineasDescuentoSinPrecioHistorico() > 0 ? " + no determinado" : ""));

            // Operación y Catálogo
            desktopSales.setValue(AppUtils.formatMoney(data.getTotalDesktop()) + " (" + data.getNumDesktop() + ")");
            appSales.setValue(AppUtils.formatMoney(data.getTotalApp()) + " (" + data.getNumApp() + ")");
            // Brand and category counts are the numbers of distinct values reported by the
            // summary, each followed by a fixed unit word.
            brandsSold.setValue(AppUtils.formatNumber((float) data.getTotalMarcasVendidas()) + " marcas");
            categoriesSold.setValue(AppUtils.formatNumber((float) data.getTotalClasificacionesVendidas()) + " clasif.");
        }

    }

    /**
     * Solicita a TicketPrintService imprimir el reporte del período actual.
     */
    public final void printReport() {
        // Prints only after a non-null setData; the printed ticket gets the employee, the stored
        // range and the sale count and total formatted the same way as on the totalSales card.
        if (data != null) {
            TicketPrintService.getInstance().printDateRange(
                    employee,
                    from,
                    to,
                    AppUtils.formatNumber((float) data.getNumVentas()),
                    AppUtils.formatMoney(data.getTotalVentas()));
        } else {
            // With no data it shows an error dialog instead of printing; the trailing 3 is passed
            // unchanged to AppUtils.showError.
            AppUtils.showError("Imprimir Reporte", "No hay datos para imprimir. Realice una consulta primero.", 3);
        }
    }

    /**
     * Limpia los datos mostrados en el panel.
     */
    public final void clear() {
        // Cancels any request still running in the loader first so a late result cannot refill the
        // panel after it is cleared; only the displayed text is reset, and data, from and to keep
        // their previous values.
        loader.cancel();
        totalSales.setValues("$0.00", "# Ventas: 0");
        totalProfit.setValues("$0.00", "Margen de utilidad");
        totalCollected.setValues("$0.00", "Neto recibido");
        pendingCredit.setValues("$0.00", "Cuentas por cobrar");
        averageTicket.setValues("$0.00", "Promedio por transacción");
        cancellations.setValues("$0.00", "0 ventas canceladas");
        firstSale.setValues("-", "Hora de inicio");
        lastSale.setValues("-", "Hora de cierre");
        unitsSold.setValues("0 piezas", "Total de artículos");

        cashIn.setValue("$0.00");
        cashOut.setValue("$0.00");
        creditPayments.setValue("$0.00");
        returns.setValue("$0.00 (0)");

        cashPayments.setValue("$0.00");
        cardPayments.setValue("$0.00");
        transferPayments.setValue("$0.00");
        creditSales.setValue("$0.00");
        onlinePayments.setValue("$0.00");
        discounts.setValue("$0.00");

        desktopSales.setValue("$0.00 (0)");
        appSales.setValue("$0.00 (0)");
        brandsSold.setValue("0 marcas");
        categoriesSold.setValue("0 clasif.");
    }

    // ── Helpers de color del LaF ──

    private static boolean isDarkLaf() {
        // The look and feel counts as dark when the stored setting is code 7 or 8, or when FlatLaf
        // reports a dark theme; every color helper below branches on this.
        int lafCode = AppSetting.LOOK_AND_FEEL.getInt();
        return lafCode == 7 || lafCode == 8 || FlatLaf.isLafDark();
    }

    /** Color principal del texto que se adapta al LaF */
    private static Color labelColor() {
        // In light themes text is plain black; in dark themes the theme's label foreground is
        // used, with a light fallback when UIManager has no such key.
        if (!isDarkLaf())
            return Color.BLACK;

        Color darkLabel = UIManager.getColor("Label.foreground");
        return darkLabel != null ? darkLabel : new Color(240, 243, 246);
    }

    /**
     * Secondary color used for card subtitles, picked only from the dark check without consulting
     * UIManager.
     */
    private static Color mutedColor() {
        return isDarkLaf()
                ? new Color(165, 175, 190)
                : new Color(90, 95, 105);
    }

    /**
     * A theme-supplied border color wins in both modes; the fixed fallback is picked by the dark
     * check only when UIManager has no value.
     */
    private static Color borderColor() {
        Color c = UIManager.getColor("Component.borderColor");
        return c != null ? c : isDarkLaf() ? new Color(58, 66, 82) : new Color(200, 205, 215);
    }

    /**
     * Same lookup order as borderColor but for the thin line under each AmountRow.
     */
    private static Color separatorColor() {
        Color c = UIManager.getColor("Separator.foreground");
        return c != null ? c : isDarkLaf() ? new Color(48, 55, 68) : new Color(210, 215, 222);
    }

    /**
     * Tarjeta de resumen con ícono, título, valor y subtítulo.
     */
    private static final class SummaryCard extends JPanel {
        /**
         * Card with the icon at WEST and a vertical stack of title, value and subtitle in CENTER;
         * only the value and subtitle change after construction.
         */
        private final JLabel titleLabel, valueLabel, subtitleLabel, iconLabel;

        public SummaryCard(String title, String value, String subtitle,
                String iconName, Color valueColor) {
            super(new BorderLayout(8, 2));
            setOpaque(false);

            Color cardBorder = borderColor();
            Color valueText = labelColor();
            Color mutedText = mutedColor();

            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(cardBorder, 1, true),
                    BorderFactory.createEmptyBorder(8, 12, 8, 12)));

            iconLabel = new JLabel();
            // A missing icon leaves the label empty instead of failing, so the card still shows
            // its text.
            ImageIcon icon = AppUtils.loadIcon(iconName);
            if (icon != null)
                iconLabel.setIcon(icon);
            iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
            iconLabel.setVerticalAlignment(SwingConstants.CENTER);

            titleLabel = new JLabel(title);
            titleLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 11));
            titleLabel.setForeground(valueText);

            valueLabel = new JLabel(value);
            // The value is bold and 17-point, the largest text on the card, while title and
            // subtitle use 11 points.
            valueLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 17));
            valueLabel.setForeground(valueText);

            subtitleLabel = new JLabel(subtitle);
            subtitleLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 11));
            subtitleLabel.setForeground(mutedText);

            JPanel textPanel = new JPanel();
            textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
            textPanel.setOpaque(false);
            textPanel.add(titleLabel);
            textPanel.add(Box.createVerticalStrut(2));
            textPanel.add(valueLabel);
            textPanel.add(Box.createVerticalStrut(2));
            textPanel.add(subtitleLabel);

            add(iconLabel, BorderLayout.WEST);
            add(textPanel, BorderLayout.CENTER);
        }

        /**
         * Replaces both texts together; setData and clear always pass a pair so value and subtitle
         * stay in step.
         */
        public final void setValues(String value, String subtitle) {
            valueLabel.setText(value);
            subtitleLabel.setText(subtitle);
        }

        /**
         * Swing shows a tooltip only for the component under the mouse, and the child labels cover
         * most of the card, so the same text is copied to the card and all four labels.
         */
        @Override
        public final void setToolTipText(String text) {
            super.setToolTipText(text);
            iconLabel.setToolTipText(text);
            titleLabel.setToolTipText(text);
            valueLabel.setToolTipText(text);
            subtitleLabel.setToolTipText(text);
        }
    }

    /**
     * Fila de desglose: ícono + nombre a la izquierda, monto a la derecha.
     * Usa borde de separación sutil que se adapta al tema.
     */
    private static final class AmountRow extends JPanel {
        /**
         * Row with the name and optional icon on the left and the amount on the right; only the
         * amount changes after construction.
         */
        private final JLabel nameLabel, amountLabel;

        public AmountRow(String name, String amount, String iconName,
                Color amountColor) {
            super(new BorderLayout(10, 0));
            setOpaque(false);

            Color sepColor = separatorColor();
            Color textColor = labelColor();

            // A matte border drawn only at the bottom makes one separator line between stacked
            // rows, and the empty border gives 7 pixels of vertical padding.
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, sepColor),
                    BorderFactory.createEmptyBorder(7, 4, 7, 4)));

            nameLabel = new JLabel(name);
            nameLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
            nameLabel.setForeground(textColor);
            ImageIcon icon = AppUtils.loadIcon(iconName);
            if (icon != null)
                nameLabel.setIcon(icon);

            amountLabel = new JLabel(amount);
            amountLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));
            amountLabel.setForeground(textColor);
            // Right alignment keeps amounts in a section lined up along their right edge even when
            // their text lengths differ.
            amountLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            add(nameLabel, BorderLayout.WEST);
            add(amountLabel, BorderLayout.EAST);
        }

        /**
         * Only the amount text is replaceable; the name and icon stay as they were given to the
         * constructor.
         */
        public final void setValue(String amount) {
            amountLabel.setText(amount);
        }

        /**
         * Copies the tooltip to both labels for the same reason as in SummaryCard, so hovering
         * over the name or the amount shows it.
         */
        @Override
        public final void setToolTipText(String text) {
            super.setToolTipText(text);
            nameLabel.setToolTipText(text);
            amountLabel.setToolTipText(text);
        }
    }
}
