/*
 * Shows a non-modal window that analyses one saved product over a chosen date range: net sales,
 * profit, purchases, stock coverage, a daily sales chart and tables of purchases, price changes
 * and returns, optionally compared with the previous period of the same length. The period combo
 * or the two date choosers set the range, and the "Ver" button (also the default Enter button)
 * calls loadData. loadData builds a request and runs the analyzer function on a SwingWorker. Its
 * done() stores the data and request as a pair on the Swing thread, then showResults renders them.
 * A request counter makes only the newest query touch the screen. An updating flag stops the combo
 * and date listeners from triggering each other.
 */
package vista.productos.analisis;

import api.AppStrings;
import api.AppUtils;

import com.toedter.calendar.JDateChooser;

import telrotia.ProductImagePanel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.View;

import modelo.reportes.AnalisisProductoAccess;
import modelo.reportes.AnalisisProductoData;
import modelo.reportes.AnalisisProductoResumen;
import modelo.reportes.AnalisisProductoSolicitud;

import org.apache.logging.log4j.LogManager;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * The constructor already starts the first query and schedules the image load, so the caller only
 * needs to make the dialog visible; results may arrive before or after it appears.
 */
public final class ProductAnalysisDialog extends JDialog {

    /**
     * Palette shared by the header, stat cards, chart and tables; NEGATIVE, POSITIVE and WARNING
     * are the only colors that change with the data, on the status line, trend notes, profit and
     * coverage values.
     */
    private static final Color INK = new Color(15, 23, 42);
    private static final Color MUTED = new Color(100, 116, 139);
    private static final Color BORDER = new Color(226, 232, 240);
    private static final Color SURFACE = Color.WHITE;
    private static final Color SURFACE_ALT = new Color(248, 250, 252);
    private static final Color POSITIVE = new Color(22, 101, 52);
    private static final Color NEGATIVE = new Color(185, 28, 28);
    private static final Color WARNING = new Color(180, 83, 9);
    private static final Color ACCENT = new Color(37, 99, 235);

    /**
     * Used only by formatDate, so month abbreviations in the summary and tables follow the Spanish
     * (Mexico) locale whatever the default locale is.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("d MMM yyyy", new Locale("es", "MX"));

    /**
     * Always positive, which the constructor enforces; the image file name, the summary lookup and
     * every filter over the returned rows match on it.
     */
    private final int productId;
    /**
     * Called on the worker thread with the request built from the controls; the public constructor
     * plugs in the data-access method, and the private one lets any other function be supplied.
     */
    private final Function<AnalisisProductoSolicitud, AnalisisProductoData> analyzer;
    /**
     * Never null, because the constructor turns a null path into an empty string before it reaches
     * the image panel.
     */
    private final String placeholder;

    private final JLabel titleLabel = new JLabel(" ");
    private final WrappedTextArea summaryArea = new WrappedTextArea();
    private final ProductImagePanel productImage = new ProductImagePanel(new ImageIcon(), 120);
    /**
     * Assigned once in the constructor; the tables' wheel listener finds this pane as their
     * enclosing scroll pane and forwards events to it.
     */
    private JScrollPane scrollPane;
    private final JLabel disclaimerLabel = new JLabel(
            "Las ventas ya descuentan lo devuelto y no incluyen las canceladas.");
    private final JLabel statusLabel = new JLabel(" ");

    /**
     * Changing either chooser by hand switches the period combo to "Otro periodo" through
     * onDatesChanged; the choosers are disabled while a query runs.
     */
    private final JDateChooser fromChooser = new JDateChooser();
    private final JDateChooser toChooser = new JDateChooser();
    private final JCheckBox compareBox = new JCheckBox("Comparar con antes", true);
    private final JButton searchButton = new JButton("Ver");
    /**
     * The item order is part of the logic: index 0 to 4 map to fixed ranges in the combo listener
     * and to period phrases in showResults, and index 5 means a custom range that the listener
     * leaves untouched.
     */
    private final JComboBox<String> periodCombo = new JComboBox<>(new String[]{
            "Últimos 7 días", "Últimos 30 días", "Últimos 90 días",
            "Este mes", "Este año", "Otro periodo"
    });

    /**
     * Fixed order that showResults relies on: index 0 holds sales, 1 profit, 2 purchases and 3
     * stock coverage.
     */
    private final StatCard[] cards = {
            new StatCard("Vendiste"),
            new StatCard("Ganaste"),
            new StatCard("Compraste"),
            new StatCard("Alcanza para")
    };
    /**
     * Rebuilt on every successful load with one section per non-empty table, and hidden when there
     * are none.
     */
    private final JPanel cardsPanel = new JPanel(new GridBagLayout());
    /**
     * Wraps the chart so the whole block, top padding included, can be hidden when every plotted
     * day is zero.
     */
    private final JPanel chartWrapper = new JPanel(new BorderLayout());
    private final ChartPanel chartPanel;

    /**
     * Only the most recent worker; starting a new query or closing the window cancels it.
     */
    private SwingWorker<AnalisisProductoData, Void> worker;
    /**
     * Set only together with request after a successful query, so showResults always reads data
     * that matches the request it was made for; cleared to null on failure.
     */
    private AnalisisProductoData data;
    private AnalisisProductoSolicitud request;
    /**
     * Set while code changes the combo or the date choosers, so their listeners skip the reactions
     * meant only for user edits.
     */
    private boolean updating;
    /**
     * Increased for each query; a worker compares its captured id with this value and drops its
     * result when a newer query has started.
     */
    private int requestId;

    /**
     * Opens on the last 30 days including today (today minus 29 through today), with comparison on
     * and the data-access method as the analyzer.
     */
    public ProductAnalysisDialog(JFrame parent, int productId, String productName,
            String imagePlaceholderPath) {
        this(parent, productId, productName, imagePlaceholderPath,
                LocalDate.now().minusDays(29),
                LocalDate.now(),
                true,
                AnalisisProductoAccess::analisisProducto);
    }

    private ProductAnalysisDialog(JFrame parent, int productId, String productName,
            String imagePlaceholderPath, LocalDate from, LocalDate to, boolean compare,
            Function<AnalisisProductoSolicitud, AnalisisProductoData> analyzer) {
        // Non-modal, so the parent window stays usable while the analysis is open.
        super(parent, "Análisis del producto", false);
        // The chart starts with an empty dataset and shows the no-data message until showResults
        // installs real series.
        JFreeChart chart = ChartFactory.createTimeSeriesChart(
                "Ventas por día", null, null, new TimeSeriesCollection(), true, true, false);
        chart.setBackgroundPaint(SURFACE);
        chart.getTitle().setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 14));
        chart.getTitle().setPaint(MUTED);
        if (chart.getLegend() != null) {
            chart.getLegend().setBackgroundPaint(SURFACE);
            chart.getLegend().setItemFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 12));
        }
        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(SURFACE);
        plot.setOutlineVisible(false);
        plot.setDomainGridlinesVisible(false);
        plot.setRangeGridlinePaint(BORDER);
        plot.setNoDataMessage("Sin ventas en estos días");
        plot.getDomainAxis().setLabelFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 11));
        plot.getDomainAxis().setTickLabelFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 11));
        plot.getRangeAxis().setTickLabelFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 11));
        ((DateAxis) plot.getDomainAxis()).setDateFormatOverride(new SimpleDateFormat("dd/MM"));
        ChartPanel chartView = new ChartPanel(chart);
        chartView.setPreferredSize(new Dimension(200, 210));
        chartView.setMinimumSize(new Dimension(200, 180));
        chartView.setMaximumSize(new Dimension(Integer.MAX_VALUE, 230));
        // Zooming, wheel zoom and the context menu are all switched off, so the chart stays a
        // fixed read-only view inside the scrolling content.
        chartView.setMouseZoomable(false);
        chartView.setMouseWheelEnabled(false);
        chartView.setDomainZoomable(false);
        chartView.setRangeZoomable(false);
        chartView.setPopupMenu(null);
        chartView.setBackground(SURFACE);
        this.chartPanel = chartView;
        // Checked after the chart is built but before any other state is stored, so an unsaved
        // product (id zero or negative) fails before the dialog gets any content.
        if (productId <= 0) throw new IllegalArgumentException("Seleccione un producto guardado.");
        this.productId = productId;
        this.placeholder = imagePlaceholderPath == null ? "" : imagePlaceholderPath;
        this.analyzer = Objects.requireNonNull(analyzer);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JPanel root = new JPanel(new BorderLayout(0, 10));
        root.setBackground(SURFACE);
        root.setBorder(new EmptyBorder(16, 18, 14, 18));
        setContentPane(root);

        titleLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 22));
        titleLabel.setForeground(INK);
        applyTitle(productName);

        productImage.setPreferredSize(new Dimension(120, 120));
        productImage.setMinimumSize(new Dimension(120, 120));
        productImage.setMaximumSize(new Dimension(120, 120));
        productImage.setOpaque(false);
        // Hidden until refreshImage finds a saved image for the product.
        productImage.setVisible(false);

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        controls.setOpaque(false);
        fromChooser.setDateFormatString("dd/MM/yyyy");
        toChooser.setDateFormatString("dd/MM/yyyy");
        fromChooser.setPreferredSize(new Dimension(118, 28));
        toChooser.setPreferredSize(new Dimension(118, 28));
        compareBox.setOpaque(false);
        compareBox.setForeground(INK);
        compareBox.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        compareBox.setToolTipText(
                "Muestra si se vendió más o menos que el periodo anterior, de la misma duración.");
        searchButton.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));
        periodCombo.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));

        controls.add(periodCombo);
        controls.add(createLabel("Desde"));
        controls.add(fromChooser);
        controls.add(createLabel("Hasta"));
        controls.add(toChooser);
        controls.add(compareBox);
        controls.add(searchButton);

        JPanel headerRow = new JPanel(new BorderLayout(12, 0));
        headerRow.setOpaque(false);
        headerRow.add(productImage, BorderLayout.WEST);
        headerRow.add(titleLabel, BorderLayout.CENTER);
        JPanel header = new JPanel(new BorderLayout(0, 10));
        header.setOpaque(false);
        header.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 0, 1, 0, BORDER), new EmptyBorder(0, 0, 12, 0)));
        header.add(headerRow, BorderLayout.NORTH);
        header.add(controls, BorderLayout.SOUTH);
        root.add(header, BorderLayout.NORTH);

        JPanel statRow = new JPanel(new GridLayout(1, 4, 10, 0));
        statRow.setOpaque(false);
        for (StatCard card : cards) statRow.add(card.panel);
        summaryArea.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 15));
        summaryArea.setForeground(INK);
        chartWrapper.setOpaque(false);
        chartWrapper.setBorder(new EmptyBorder(12, 0, 0, 0));
        chartWrapper.add(chartPanel, BorderLayout.CENTER);
        chartWrapper.setVisible(false);
        cardsPanel.setOpaque(false);
        cardsPanel.setVisible(false);
        disclaimerLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 12));
        disclaimerLabel.setForeground(MUTED);
        disclaimerLabel.setBorder(new EmptyBorder(14, 0, 0, 0));
        // The content is one GridBag column: rows 0 to 4 hold stats, summary, chart, tables and
        // disclaimer, and the filler in row 5 with weighty 1 takes the spare height so the rows
        // stay packed at the top.
        ScrollableContentPanel content = new ScrollableContentPanel();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 0, 0, 0);
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(4, 0, 0, 0);
        content.add(statRow, gridBagConstraints);
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(14, 0, 0, 0);
        content.add(summaryArea, gridBagConstraints);
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        content.add(chartWrapper, gridBagConstraints);
        gridBagConstraints.gridy = 3;
        content.add(cardsPanel, gridBagConstraints);
        gridBagConstraints.gridy = 4;
        content.add(disclaimerLabel, gridBagConstraints);
        gridBagConstraints.gridy = 5;
        gridBagConstraints.weighty = 1;
        JPanel filler = new JPanel();
        filler.setOpaque(false);
        content.add(filler, gridBagConstraints);
        // Horizontal scrolling is disabled and the content tracks the viewport width, so the
        // summary wraps instead of widening the window.
        scrollPane = new JScrollPane(content);
        scrollPane.setBorder(null);
        scrollPane.getViewport().setBackground(SURFACE);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getVerticalScrollBar().setUnitIncrement(24);
        root.add(scrollPane, BorderLayout.CENTER);
        statusLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 12));
        statusLabel.setForeground(MUTED);
        root.add(statusLabel, BorderLayout.SOUTH);

        searchButton.addActionListener(event -> loadData());
        // Index 5 means the user picked the dates, so there is nothing to fill in. Example: "Este
        // mes" (index 3) sets from the first of the current month through today. The flag wraps
        // both date changes so the date listeners do not flip the combo back to 5, and then the
        // query runs at once.
        periodCombo.addActionListener(event -> {
            if (updating || periodCombo.getSelectedIndex() == 5) return;
            LocalDate today = LocalDate.now();
            LocalDate start = switch (periodCombo.getSelectedIndex()) {
                case 0 -> today.minusDays(6);
                case 1 -> today.minusDays(29);
                case 2 -> today.minusDays(89);
                case 3 -> today.withDayOfMonth(1);
                default -> today.withDayOfYear(1);
            };
            updating = true;
            fromChooser.setDate(toDate(start));
            toChooser.setDate(toDate(today));
            updating = false;
            loadData();
        });
        // Only the "date" property is watched, so other chooser changes do not move the combo to
        // "Otro periodo".
        fromChooser.addPropertyChangeListener("date", event -> onDatesChanged());
        toChooser.addPropertyChangeListener("date", event -> onDatesChanged());
        getRootPane().setDefaultButton(searchButton);
        // Escape disposes the window from any focused control; because close is DISPOSE_ON_CLOSE,
        // windowClosed then fires and cancels the pending worker.
        getRootPane().registerKeyboardAction(event -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                if (worker != null) worker.cancel(true);
            }
        });
        // A resize changes the available width, so the summary must recompute its wrapped height.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                summaryArea.revalidate();
            }
        });
        // The initial dates are set under the guard so the combo is chosen here and not forced to
        // 5 by the date listeners. It shows "Últimos 30 días" only when the range equals the
        // default 30 days ending today; any other range shows "Otro periodo".
        updating = true;
        fromChooser.setDate(toDate(from));
        toChooser.setDate(toDate(to));
        periodCombo.setSelectedIndex(from.equals(LocalDate.now().minusDays(29))
                && to.equals(LocalDate.now()) ? 1 : 5);
        compareBox.setSelected(true);
        updating = false;
        // The size is clamped to the screen. Example: on a 1366×768 screen the width is min(1120,
        // max(720, 1326)) = 1120, the height is min(780, max(560, 720)) = 720, and the minimum
        // size becomes 960×620.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int width = Math.min(1120, Math.max(720, screen.width - 40));
        int height = Math.min(780, Math.max(560, screen.height - 48));
        setMinimumSize(new Dimension(Math.min(960, width), Math.min(620, height)));
        setSize(width, height);
        setLocationRelativeTo(parent);
        loadData();
        // Deferred to a later Swing event, so the image loads after construction finishes.
        SwingUtilities.invokeLater(this::refreshImage);
    }

    /**
     * Looks for a file named after the product id with a .png extension in the application's image
     * directory; without that file the image area stays hidden, so the title takes the full header
     * width.
     */
    private void refreshImage() {
        if (!AppUtils.fileExists(AppUtils.imagesDirectory() + productId + ".png")) {
            productImage.setVisible(false);
            return;
        }
        productImage.loadImageById(productId, 120, placeholder);
        productImage.setVisible(true);
        productImage.revalidate();
        productImage.repaint();
    }

    /**
     * A blank or null name falls back to the generic dialog title; the same text goes to the
     * window title, the header label and its tooltip, so a long name cut off in the label is still
     * readable on hover.
     */
    private void applyTitle(String productName) {
        String title = productName == null || productName.isBlank()
                ? "Análisis del producto" : productName.trim();
        setTitle(title);
        titleLabel.setText(title);
        titleLabel.setToolTipText(title);
    }

    private static JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        label.setForeground(MUTED);
        return label;
    }

    /**
     * Any user edit of a date marks the range as custom. The guard prevents re-entry, and the
     * combo listener also ignores index 5, so selecting it never starts a query by itself.
     */
    private void onDatesChanged() {
        if (updating) return;
        updating = true;
        periodCombo.setSelectedIndex(5);
        updating = false;
    }

    /**
     * Converts to midnight in the system time zone; toLocalDate undoes this in the same zone, so a
     * date passes through a chooser unchanged.
     */
    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Validates the controls, builds the request, supersedes any running query and starts a
     * worker. Dates go into the request as ISO strings of the chosen local days.
     */
    private void loadData() {
        AnalisisProductoSolicitud newRequest;
        try {
            // A cleared chooser returns null; it is reported through the same warning dialog as an
            // IllegalArgumentException thrown while building the request, and no query starts.
            if (fromChooser.getDate() == null || toChooser.getDate() == null) {
                throw new IllegalArgumentException("Seleccione ambas fechas.");
            }
            newRequest = new AnalisisProductoSolicitud(
                    List.of(productId),
                    toLocalDate(fromChooser.getDate()).toString(),
                    toLocalDate(toChooser.getDate()).toString(),
                    compareBox.isSelected());
        } catch (IllegalArgumentException exception) {
            JOptionPane.showMessageDialog(this, exception.getMessage(), "Periodo inválido",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Cancelling is not enough on its own, because a cancelled worker's done() still runs; the
        // id check below is what keeps a stale result off the screen.
        if (worker != null) worker.cancel(true);
        int id = ++requestId;
        setBusy(true);
        statusLabel.setForeground(MUTED);
        statusLabel.setText("Consultando…");
        // Old figures are wiped before the new query, so values from a different range never
        // appear next to the "Consultando…" status.
        clearResults();
        // doInBackground runs the analyzer off the Swing thread; done() runs on the Swing thread,
        // where the screen is updated.
        worker = new SwingWorker<>() {
            @Override
            protected AnalisisProductoData doInBackground() {
                return analyzer.apply(newRequest);
            }

            @Override
            protected void done() {
                // Results of superseded requests are ignored.
                if (isCancelled() || id != requestId) return;
                try {
                    // get() wraps an analyzer failure in an ExecutionException, which lands in the
                    // general catch: data is cleared, the status turns red and the error is
                    // logged.
                    data = get();
                    request = newRequest;
                    showResults();
                    statusLabel.setText(" ");
                } catch (CancellationException ignored) {
                } catch (Exception exception) {
                    data = null;
                    statusLabel.setForeground(NEGATIVE);
                    statusLabel.setText("No se pudo consultar. Intente de nuevo.");
                    setSummary("No fue posible obtener los datos. Revise la conexión e intente de nuevo.");
                    LogManager.getLogger(ProductAnalysisDialog.class)
                            .error("Error al cargar el análisis del producto", exception);
                } finally {
                    // Re-checked because this worker may have been superseded while its result was
                    // being rendered.
                    if (id == requestId) setBusy(false);
                }
            }
        };
        worker.execute();
    }

    /**
     * Locks every input during a query, so the range and compare flag cannot change under a
     * running request, and shows the wait cursor.
     */
    private void setBusy(boolean busy) {
        searchButton.setEnabled(!busy);
        fromChooser.setEnabled(!busy);
        toChooser.setEnabled(!busy);
        periodCombo.setEnabled(!busy);
        compareBox.setEnabled(!busy);
        setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    /**
     * Returns the cards, summary, tables and chart to their empty state; the chart gets a fresh
     * empty dataset so it shows its no-data message if it is made visible again.
     */
    private void clearResults() {
        for (StatCard card : cards) card.reset();
        setSummary("");
        cardsPanel.removeAll();
        cardsPanel.setVisible(false);
        chartWrapper.setVisible(false);
        chartPanel.getChart().getXYPlot().setDataset(new TimeSeriesCollection());
    }

    /**
     * Needs data and request from the same successful query. The loop keeps the last summary whose
     * product id matches, so if the product is missing from the result only a "no longer
     * available" summary is shown and the rest stays cleared.
     */
    private void showResults() {
        AnalisisProductoResumen resumen = null;
        for (AnalisisProductoResumen candidate : AnalisisProductoResumen.calcular(data, request))
            if (candidate.producto().id() == productId) resumen = candidate;
        if (resumen == null) {
            setSummary("Este producto ya no está disponible.");
            return;
        }
        AnalisisProductoData.Producto producto = resumen.producto();
        // The stored description replaces the name passed by the caller, so the title reflects the
        // current product record.
        if (producto.descripcion() != null && !producto.descripcion().isBlank())
            applyTitle(producto.descripcion());

        boolean piece = isPieceUnit(producto.unidad());
        cards[0].valueLabel.setText(formatMoney(resumen.ventaNeta()));
        String quantityText = formatQuantity(resumen.cantidadVendida(), producto.unidad());
        // The card marks any change under 1 point as "igual que antes" and colors it muted.
        // Example: a variation of -12.4 shows "bajó 12.4%" in red, while 0.6 stays muted.
        if (request.comparar() && resumen.variacionVentas() != null) {
            double variacion = resumen.variacionVentas();
            String varTexto = Math.abs(variacion) < 1 ? "igual que antes"
                    : (variacion > 0 ? "subió " : "bajó ") + formatPercent(Math.abs(variacion));
            cards[0].noteLabel.setText(quantityText + " · " + varTexto);
            cards[0].noteLabel.setForeground(variacion <= -1 ? NEGATIVE
                    : variacion >= 1 ? POSITIVE : MUTED);
        } else if (request.comparar()) {
            cards[0].noteLabel.setText(quantityText + " · sin ventas antes");
        } else {
            cards[0].noteLabel.setText(quantityText);
        }
        // Profit is shown only when every sale has it recorded; otherwise the card says the data
        // is missing instead of showing a partial total. A margin of null shows "Sin ventas".
        if (resumen.gananciaCompleta()) {
            cards[1].valueLabel.setText(formatMoney(resumen.ganancia()));
            cards[1].valueLabel.setForeground(resumen.ganancia() > 0 ? POSITIVE : INK);
            cards[1].noteLabel.setText(resumen.margen() == null ? "Sin ventas"
                    : formatPercent(resumen.margen()) + " de lo vendido");
        } else {
            cards[1].valueLabel.setText("Sin dato");
            cards[1].noteLabel.setText("Falta en algunas ventas");
        }
        cards[2].valueLabel.setText(formatMoney(resumen.inversion()));
        cards[2].noteLabel.setText(resumen.cantidadComprada() > 0
                ? formatQuantity(resumen.cantidadComprada(), producto.unidad()) : "Sin compras");
        // Coverage is read as days of stock. Examples: 0.4 shows "Hoy", 1.2 shows "1 día", 45.4
        // shows "45 días", 75 shows round(2.5) = 3 "meses", 364 shows 12 "meses", and 365 or more
        // shows "De sobra". Services always show a dash.
        Double cobertura = resumen.cobertura();
        cards[3].valueLabel.setText(producto.servicio() ? "—"
                : cobertura == null
                ? (resumen.cantidadVendida() <= 0 ? "Sin ventas" : "—")
                : cobertura < 1 ? "Hoy"
                : cobertura < 1.5 ? "1 día"
                : cobertura < 60 ? Math.max(1, (int) Math.round(cobertura))
                        + " días"
                : cobertura < 365 ? Math.max(2, (int) Math.round(cobertura / 30.0)) + " meses"
                : "De sobra");
        if (producto.servicio()) {
            cards[3].noteLabel.setText("Es un servicio");
        } else {
            cards[3].noteLabel.setText(formatNumber(producto.existencia(), 0) + " en existencia");
            // Colored only for goods: under 7 days is a warning and 60 days or more is positive;
            // values in between keep the reset color.
            if (cobertura != null && cobertura < 7) cards[3].valueLabel.setForeground(WARNING);
            else if (cobertura != null && cobertura >= 60)
                cards[3].valueLabel.setForeground(POSITIVE);
        }

        boolean pieceUnit = piece;
        AnalisisProductoResumen summary = resumen;
        // The phrase follows the combo, which cannot change while the query runs because setBusy
        // disables it.
        String period = switch (periodCombo.getSelectedIndex()) {
            case 0 -> "los últimos 7 días";
            case 1 -> "los últimos 30 días";
            case 2 -> "los últimos 90 días";
            case 3 -> "este mes";
            case 4 -> "este año";
            default -> "este periodo";
        };
        StringBuilder builder = new StringBuilder();
        if (summary.cantidadVendida() <= 0) {
            builder.append("En ").append(period).append(" no se vendió.");
        } else {
            // Singular wording only for piece units within 0.001 of one; other units always take
            // the plural verb.
            boolean singular = pieceUnit && Math.abs(summary.cantidadVendida() - 1) < 0.001;
            builder.append("En ").append(period)
                    .append(singular ? " se vendió " : " se vendieron ")
                    .append(formatQuantity(summary.cantidadVendida(), summary.producto().unidad()));
            // A daily average under 0.05 reads as "casi nada" instead of printing 0.0. Otherwise
            // it is written with one decimal, followed by the lowercased unit for non-piece units.
            if (summary.promedioDiario() < 0.05) {
                builder.append(", casi nada al día.");
            } else {
                builder.append(", cerca de ")
                        .append(formatNumber(summary.promedioDiario(), 1))
                        .append(pieceUnit ? "" : " " + summary.producto().unidad().toLowerCase(Locale.ROOT))
                        .append(" al día.");
            }
        }
        // The summary uses a wider band than the card: only changes of 5 points or more are called
        // a rise or fall. Example: 3.0 reads "subió 3%" on the card but "se mantuvieron parecidas"
        // here.
        if (request.comparar()) {
            Double variacionBox = summary.variacionVentas();
            if (variacionBox == null) {
                builder.append(" No hubo ventas en el periodo anterior para comparar.");
            } else if (variacionBox <= -5) {
                builder.append(" Las ventas bajaron ")
                        .append(formatPercent(Math.abs(variacionBox)))
                        .append(" frente al periodo anterior.");
            } else if (variacionBox >= 5) {
                builder.append(" Las ventas subieron ")
                        .append(formatPercent(variacionBox))
                        .append(" frente al periodo anterior.");
            } else {
                builder.append(" Las ventas se mantuvieron parecidas.");
            }
        }
        if (!summary.producto().servicio()) {
            Double coberturaBox = summary.cobertura();
            // With no coverage figure and no sales, the text says why it cannot be estimated; with
            // sales but no figure, nothing is added.
            if (coberturaBox == null) {
                if (summary.cantidadVendida() <= 0) {
                    builder.append(" Con la existencia actual no se puede estimar cuánto dura, porque no hubo ventas.");
                }
            } else if (coberturaBox < 1) {
                builder.append(" Ojo: la existencia se acaba hoy.");
            } else if (coberturaBox < 7) {
                // At least one day, so a coverage of 1.2 reads "1 día." and 4.6 reads "unos 5
                // días."
                int dias = Math.max(1, (int) Math.round(coberturaBox));
                builder.append(" Ojo: la existencia alcanza solo para ")
                        .append(dias == 1 ? "1 día." : "unos " + dias + " días.");
            } else if (coberturaBox < 60) {
                builder.append(" La existencia alcanza para unos ")
                        .append(Math.max(1, (int) Math.round(coberturaBox))).append(" días.");
            } else if (coberturaBox < 365) {
                // The floor of 2 months matches the card, so coverage just over 60 days never
                // reads as 1 or 0 months.
                int mesesAprox = Math.max(2, (int) Math.round(coberturaBox / 30.0));
                builder.append(" La existencia alcanza para unos ")
                        .append(mesesAprox)
                        .append(" meses.");
            } else {
                builder.append(" Hay mercancía de sobra: a este ritmo dura más de un año.");
            }
        }
        String lastSale = formatDate(summary.ultimaVenta());
        String lastPurchase = formatDate(summary.ultimaCompra());
        if (lastSale != null) builder.append(" Última venta: ").append(lastSale).append(".");
        if (lastPurchase != null) builder.append(" Última compra: ").append(lastPurchase).append(".");
        int priceChanges = 0;
        int returns = 0;
        // Counted over the full returned lists and filtered by product id, because the data is not
        // assumed to hold only this product.
        for (AnalisisProductoData.CambioPrecio change : data.precios())
            if (change.productoId() == productId) priceChanges++;
        for (AnalisisProductoData.Devolucion devolucion : data.devoluciones())
            if (devolucion.productoId() == productId) returns++;
        if (priceChanges == 1) builder.append(" El precio cambió una vez.");
        else if (priceChanges > 1)
            builder.append(" El precio cambió ").append(priceChanges).append(" veces.");
        if (returns == 1) builder.append(" Hubo una devolución.");
        else if (returns > 1) builder.append(" Hubo ").append(returns).append(" devoluciones.");
        if (!summary.gananciaCompleta())
            builder.append(" La ganancia de algunas ventas no está registrada.");
        // Each appended sentence starts with a space, so trim removes the leading one when the
        // first branch adds nothing.
        setSummary(builder.toString().trim());

        // Sales for the same day are summed by their day key. Both chart series read from this one
        // map, so any previous-period values must come from rows the analyzer returned alongside
        // the current ones.
        Map<String, Double> salesByDay = new HashMap<>();
        for (AnalisisProductoData.VentaDia sale : data.ventas())
            if (sale.productoId() == productId) salesByDay.merge(sale.dia(), sale.importe(), Double::sum);
        boolean hasData = false;
        TimeSeries currentSeries = new TimeSeries("Este periodo");
        TimeSeries previousSeries = new TimeSeries("El anterior");
        // The previous period is drawn on the same days, shifted back by the period length.
        for (LocalDate date = request.desde(); !date.isAfter(request.hasta()); date = date.plusDays(1)) {
            Day day = new Day(date.getDayOfMonth(), date.getMonthValue(), date.getYear());
            double value = salesByDay.getOrDefault(date.toString(), 0.0);
            currentSeries.add(day, value);
            // hasData stays false only when every plotted value in both series is zero; the chart
            // is then hidden in place of showing a flat line.
            hasData = hasData || value != 0;
            if (request.comparar()) {
                double previousValue = salesByDay.getOrDefault(
                        date.minusDays(request.dias()).toString(), 0.0);
                previousSeries.add(day, previousValue);
                hasData = hasData || previousValue != 0;
            }
        }
        TimeSeriesCollection chartData = new TimeSeriesCollection();
        chartData.addSeries(currentSeries);
        if (request.comparar()) chartData.addSeries(previousSeries);
        XYPlot plot = chartPanel.getChart().getXYPlot();
        plot.setDataset(chartData);
        // Styling is applied only when the default renderer is the expected line-and-shape type.
        // Series 1 is dashed and has no markers; series 0 shows markers only for ranges of 31 days
        // or fewer, where points are still far enough apart.
        if (plot.getRenderer() instanceof XYLineAndShapeRenderer renderer) {
            renderer.setSeriesPaint(0, ACCENT);
            renderer.setSeriesPaint(1, new Color(148, 163, 184));
            renderer.setSeriesStroke(0, new BasicStroke(2.2f));
            renderer.setSeriesStroke(1, new BasicStroke(1.6f, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND, 0, new float[]{5f, 4f}, 0));
            renderer.setSeriesShapesVisible(0, request.dias() <= 31);
            renderer.setSeriesShapesVisible(1, false);
        }
        // The legend is shown only when there are two series to tell apart.
        if (chartPanel.getChart().getLegend() != null)
            chartPanel.getChart().getLegend().setVisible(request.comparar());
        ((DateAxis) plot.getDomainAxis()).setDateFormatOverride(new SimpleDateFormat(
                request.dias() > 120 ? "MMM yyyy" : "dd/MM"));
        chartWrapper.setVisible(hasData);

        // Each table section takes the next GridBag row only when it has rows, so empty sections
        // leave no gap; sectionIndex ends as the count of sections added.
        cardsPanel.removeAll();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(16, 0, 0, 0);
        int sectionIndex = 0;
        DefaultTableModel purchaseModel = createTableModel("Fecha", "Cantidad", "Importe", "Proveedor");
        // Blank or null supplier names become a dash, and dates go through formatDate then orDash,
        // so unknown dates also show a dash.
        for (AnalisisProductoData.Compra purchase : data.compras())
            if (purchase.productoId() == productId)
                purchaseModel.addRow(new Object[]{
                        orDash(formatDate(purchase.fecha())),
                        purchase.unidades(),
                        purchase.importe(),
                        purchase.proveedor() == null || purchase.proveedor().isBlank()
                                ? "—" : purchase.proveedor()
                });
        if (purchaseModel.getRowCount() > 0) {
            gridBagConstraints.gridy = sectionIndex++;
            cardsPanel.add(createTableSection("Compras", createTable(purchaseModel,
                    new int[]{2}, new int[]{1})), gridBagConstraints);
        }
        DefaultTableModel priceModel = createTableModel("Fecha", "Antes", "Ahora");
        for (AnalisisProductoData.CambioPrecio change : data.precios())
            if (change.productoId() == productId)
                priceModel.addRow(new Object[]{
                        orDash(formatDate(change.fecha())),
                        change.anterior(),
                        change.nuevo()
                });
        if (priceModel.getRowCount() > 0) {
            gridBagConstraints.gridy = sectionIndex++;
            cardsPanel.add(createTableSection("Cambios de precio", createTable(priceModel,
                    new int[]{1, 2}, new int[0])), gridBagConstraints);
        }
        DefaultTableModel returnModel = createTableModel("Fecha", "Cantidad", "Dinero devuelto");
        for (AnalisisProductoData.Devolucion devolucion : data.devoluciones())
            if (devolucion.productoId() == productId)
                returnModel.addRow(new Object[]{
                        orDash(formatDate(devolucion.fecha())),
                        devolucion.cantidad(),
                        devolucion.reembolso()
                });
        if (returnModel.getRowCount() > 0) {
            gridBagConstraints.gridy = sectionIndex++;
            cardsPanel.add(createTableSection("Devoluciones", createTable(returnModel,
                    new int[]{2}, new int[]{1})), gridBagConstraints);
        }
        // Both the panel and the window are revalidated because sections were added after the
        // layout was last computed.
        cardsPanel.setVisible(sectionIndex > 0);
        cardsPanel.revalidate();
        cardsPanel.repaint();
        revalidate();
        repaint();
    }

    /**
     * Setting text resets the area's height cache; revalidate makes the layout ask for the new
     * wrapped height.
     */
    private void setSummary(String text) {
        summaryArea.setText(text == null ? "" : text);
        summaryArea.revalidate();
    }

    /**
     * A missing or blank unit counts as pieces, so quantities without a unit read as whole items.
     * The match is case-insensitive on the trimmed text.
     */
    private static boolean isPieceUnit(String unit) {
        if (unit == null || unit.isBlank()) return true;
        String trimmed = unit.trim();
        return trimmed.equalsIgnoreCase("PIEZA") || trimmed.equalsIgnoreCase("PIEZAS")
                || trimmed.equalsIgnoreCase("PZA") || trimmed.equalsIgnoreCase("PZ");
    }

    /**
     * Example: 1 with a piece unit gives "1 pieza", 3 gives "3 piezas", and 2.5 with "KG " gives
     * "2.5 kg". A non-piece blank unit cannot occur here because blank counts as pieces.
     */
    private static String formatQuantity(double quantity, String unit) {
        String number = formatNumber(quantity, 2);
        if (isPieceUnit(unit)) {
            return number + (Math.abs(quantity - 1) < 0.001 ? " pieza" : " piezas");
        }
        String unitText = unit == null ? "" : unit.trim().toLowerCase(Locale.ROOT);
        return number + (unitText.isEmpty() ? "" : " " + unitText);
    }

    /**
     * Values within 0.001 of a whole number, or any value when digits is 0 or less, are printed as
     * integers. Example: 2.9996 gives "3", while 1234.567 with digits 2 gives 1,234.57 with the
     * default locale's separators.
     */
    private static String formatNumber(double value, int digits) {
        if (digits <= 0 || Math.abs(value - Math.rint(value)) < 0.001) {
            return NumberFormat.getIntegerInstance().format(Math.rint(value));
        }
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(digits);
        format.setMinimumFractionDigits(0);
        return format.format(value);
    }

    /**
     * Uses the default locale's currency format, so the symbol and separators follow the machine's
     * settings, not DATE_FORMAT's locale.
     */
    private static String formatMoney(double value) {
        return NumberFormat.getCurrencyInstance().format(value);
    }

    /**
     * Values within 0.05 of a whole number drop the decimal. Example: 12.04 gives "12%", 12.3
     * gives "12.3%", and a negative margin of -3.2 gives "-3.2%".
     */
    private static String formatPercent(double value) {
        long rounded = Math.round(value);
        if (Math.abs(value - rounded) < 0.05) return rounded + "%";
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(1);
        return format.format(value) + "%";
    }

    private static String orDash(String value) {
        return value == null || value.isBlank() ? "—" : value;
    }

    /**
     * Reads the first 10 characters as an ISO date and characters 11 to 16 as hours and minutes
     * when the text is long enough. A midnight time is omitted, text that does not parse is
     * returned unchanged, and blank or null gives null so callers can skip or replace it.
     */
    private static String formatDate(String value) {
        if (value == null || value.isBlank()) return null;
        String datePart = value.length() >= 10 ? value.substring(0, 10) : value;
        String timePart = value.length() >= 16 ? value.substring(11, 16) : "";
        try {
            String date = LocalDate.parse(datePart).format(DATE_FORMAT);
            return timePart.isBlank() || timePart.equals("00:00")
                    ? date : date + ", " + timePart;
        } catch (RuntimeException exception) {
            return value;
        }
    }

    /**
     * Cells are read-only. Column 0 and any column named "Proveedor" are text, and every other
     * column is reported as numeric.
     */
    private static DefaultTableModel createTableModel(String... columns) {
        return new DefaultTableModel(columns, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
            @Override public Class<?> getColumnClass(int column) {
                return column == 0 || getColumnName(column).equals("Proveedor")
                        ? String.class : Double.class;
            }
        };
    }

    /**
     * Money and quantity columns get right-aligned renderers that show a dash for non-numeric
     * values. Widths: the date column prefers 160, a final column with neither renderer (the
     * supplier) prefers 280, and the rest 110, all with a 70-pixel minimum.
     */
    private static JTable createTable(DefaultTableModel model, int[] moneyColumns,
            int[] quantityColumns) {
        JTable table = new JTable(model);
        table.setRowHeight(26);
        table.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
        table.setForeground(INK);
        table.setGridColor(BORDER);
        table.setShowVerticalLines(false);
        table.setIntercellSpacing(new Dimension(8, 1));
        table.setFillsViewportHeight(false);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setSelectionBackground(new Color(241, 245, 249));
        table.setSelectionForeground(INK);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 12));
        table.getTableHeader().setForeground(MUTED);
        Set<Integer> moneySet = new HashSet<>();
        Set<Integer> quantitySet = new HashSet<>();
        for (int column : moneyColumns) moneySet.add(column);
        for (int column : quantityColumns) quantitySet.add(column);
        DefaultTableCellRenderer quantityRenderer = new DefaultTableCellRenderer() {
            @Override
            protected void setValue(Object value) {
                setText(value instanceof Number number ? formatNumber(number.doubleValue(), 2)
                        : "—");
            }
        };
        quantityRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        DefaultTableCellRenderer moneyRenderer = new DefaultTableCellRenderer() {
            @Override
            protected void setValue(Object value) {
                setText(value instanceof Number number ? formatMoney(number.doubleValue()) : "—");
            }
        };
        moneyRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        int columnCount = model.getColumnCount();
        for (int column = 0; column < columnCount; column++) {
            if (moneySet.contains(column)) {
                table.getColumnModel().getColumn(column).setCellRenderer(moneyRenderer);
            } else if (quantitySet.contains(column)) {
                table.getColumnModel().getColumn(column).setCellRenderer(quantityRenderer);
            }
            int width = (column == 0) ? 160
                    : (column == columnCount - 1
                    && !moneySet.contains(column) && !quantitySet.contains(column))
                    ? 280 : 110;
            table.getColumnModel().getColumn(column).setPreferredWidth(width);
            table.getColumnModel().getColumn(column).setMinWidth(70);
        }
        return table;
    }

    private static JPanel createTableSection(String title, JTable table) {
        // Shows between 1 and 8 rows before the table scrolls. Example: 3 rows give 3 × 26 + 28 =
        // 106 pixels, and 20 rows stop at 8 × 26 + 28 = 236.
        int visibleRows = Math.min(Math.max(table.getRowCount(), 1), 8);
        int tableHeight = table.getRowHeight() * visibleRows + 28;
        table.setPreferredScrollableViewportSize(new Dimension(200, tableHeight));
        JScrollPane tableScroll = new JScrollPane(table);
        tableScroll.setBorder(BorderFactory.createLineBorder(BORDER));
        tableScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        tableScroll.getViewport().setBackground(SURFACE);
        // Once the table cannot scroll further, the wheel scrolls the enclosing pane.
        tableScroll.addMouseWheelListener(wheelEvent -> {
            // The inner pane keeps the wheel event only when its own scrollbar can still move in
            // the wheel's direction; otherwise the event is converted to the outer pane's
            // coordinates and re-dispatched, so scrolling over a short table still scrolls the
            // dialog.
            JScrollBar vbar = tableScroll.getVerticalScrollBar();
            boolean canScrollSelf = vbar != null && vbar.isVisible() && (
                    (wheelEvent.getPreciseWheelRotation() < 0 && vbar.getValue() > 0)
                    || (wheelEvent.getPreciseWheelRotation() > 0
                            && vbar.getValue() < vbar.getMaximum() - vbar.getVisibleAmount()));
            if (canScrollSelf) return;
            JScrollPane outer = (JScrollPane) SwingUtilities.getAncestorOfClass(
                    JScrollPane.class, tableScroll);
            if (outer != null) {
                outer.dispatchEvent(SwingUtilities.convertMouseEvent(wheelEvent.getComponent(),
                        wheelEvent, outer));
            }
        });
        JLabel label = new JLabel(title);
        label.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 13));
        label.setForeground(INK);
        label.setBorder(new EmptyBorder(0, 0, 6, 0));
        JPanel section = new JPanel(new BorderLayout());
        section.setOpaque(false);
        section.add(label, BorderLayout.NORTH);
        section.add(tableScroll, BorderLayout.CENTER);
        return section;
    }

    /**
     * Holds one tile's panel and the two labels that showResults writes into; the title label is
     * fixed at construction and never changes.
     */
    private static final class StatCard {
        final JPanel panel = new JPanel(new BorderLayout(0, 4));
        final JLabel valueLabel = new JLabel("—");
        final JLabel noteLabel = new JLabel(" ");

        StatCard(String title) {
            panel.setBackground(SURFACE_ALT);
            panel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(BORDER), new EmptyBorder(12, 14, 12, 14)));
            JLabel titleLabel = new JLabel(title);
            titleLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 12));
            titleLabel.setForeground(MUTED);
            valueLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.BOLD, 22));
            valueLabel.setForeground(INK);
            valueLabel.setMinimumSize(new Dimension(0, 28));
            noteLabel.setFont(new Font(AppStrings.FONT_FAMILY, Font.PLAIN, 13));
            noteLabel.setForeground(MUTED);
            noteLabel.setMinimumSize(new Dimension(0, 16));
            // The minimum sizes keep a tile from collapsing while its labels are empty, before a
            // result arrives.
            panel.setMinimumSize(new Dimension(0, 88));
            panel.add(titleLabel, BorderLayout.NORTH);
            panel.add(valueLabel, BorderLayout.CENTER);
            panel.add(noteLabel, BorderLayout.SOUTH);
        }

        /**
         * Restores both texts and colors, because showResults changes the foreground of some value
         * and note labels depending on the data.
         */
        void reset() {
            valueLabel.setText("—");
            valueLabel.setForeground(INK);
            noteLabel.setText(" ");
            noteLabel.setForeground(MUTED);
        }
    }

    /**
     * Makes the GridBag content follow the viewport width but not its height, so it wraps
     * horizontally and scrolls vertically.
     */
    private static final class ScrollableContentPanel extends JPanel implements Scrollable {
        ScrollableContentPanel() {
            super(new GridBagLayout());
            setBackground(SURFACE);
            setOpaque(true);
        }
        @Override public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(1000, 560);
        }
        @Override public int getScrollableUnitIncrement(Rectangle visibleRect,
                int orientation, int direction) { return 24; }
        @Override public int getScrollableBlockIncrement(Rectangle visibleRect,
                int orientation, int direction) {
            // A page scroll moves one visible height minus 24 pixels, keeping a strip of the
            // previous view for context, and never less than 24.
            return Math.max(24, visibleRect.height - 24);
        }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /**
     * Wrapping text area whose preferred height matches its wrapped lines at the current width, so
     * the GridBag row grows and shrinks with the summary.
     */
    private static final class WrappedTextArea extends JTextArea {
        private int lastWidth = -1;
        private int cachedHeight = -1;
        WrappedTextArea() {
            setEditable(false);
            setLineWrap(true);
            setWrapStyleWord(true);
            setOpaque(false);
            setFocusable(false);
            setBorder(new EmptyBorder(0, 0, 0, 0));
        }
        @Override public void setText(String text) {
            super.setText(text);
            // Clearing the cached width forces the next size query to measure the new text.
            lastWidth = -1;
        }
        // Height of the wrapped text for the current width, cached until the width or text changes.
        @Override public Dimension getPreferredSize() {
            // Before the first layout its own width is zero, so it borrows the parent's width;
            // with neither available it returns a fixed 100×48 guess until layout happens.
            int width = getWidth();
            if (width <= 0 && getParent() != null) width = getParent().getWidth();
            if (width <= 0) return new Dimension(100, 48);
            if (width == lastWidth && cachedHeight > 0) return new Dimension(width, cachedHeight);
            int height = getInsets().top + getInsets().bottom + 6;
            // The root view is sized to the width with unlimited height, and its vertical span is
            // the wrapped text height. The total is insets plus 6 plus that span, and never less
            // than 28.
            View view = getUI() == null ? null : getUI().getRootView(this);
            if (view != null) {
                view.setSize(width, Integer.MAX_VALUE);
                height += (int) view.getPreferredSpan(View.Y_AXIS);
            }
            cachedHeight = Math.max(28, height);
            lastWidth = width;
            return new Dimension(width, cachedHeight);
        }
        /**
         * The minimum height equals the preferred height, so the layout cannot squeeze the summary
         * below its wrapped lines; the narrow minimum width lets it follow the window.
         */
        @Override public Dimension getMinimumSize() {
            return new Dimension(100, getPreferredSize().height);
        }
    }
}
