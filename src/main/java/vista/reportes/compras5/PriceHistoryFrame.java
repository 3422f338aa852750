/*
 * Plots price over time as one line per group, built from string rows. createDataset parses each
 * row's date and price, files it under the series named by its third field, and collects all
 * series. The constructor puts them in a time-series chart with a currency price axis.
 */
package vista.reportes.compras5;

import api.AppUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Ventana con la grafica del historico de precios por proveedor.
 */
public final class PriceHistoryFrame extends JFrame{
    private ArrayList<String[]> rows;

    public PriceHistoryFrame(String title, ArrayList<String[]> rows) {
        super(title);
        setIconImage(AppUtils.loadImage("info_25x25.png"));
        // This must be set before the chart is built, because createDataset, called as an argument
        // below, reads this field.
        this.rows = rows;
        // Crear la gráfica
        JFreeChart chart = ChartFactory.createTimeSeriesChart(
                "Histórico de Precios por Proveedor",
                "Fecha",
                "Precio",
                createDataset(),
                true,
                true,
                false
        );
        XYPlot plot = chart.getXYPlot();
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        // Price axis labels use the default locale's currency format.
        rangeAxis.setNumberFormatOverride(NumberFormat.getCurrencyInstance());
        // Mostrar la gráfica
        setContentPane(new ChartPanel(chart));
    }


    private TimeSeriesCollection createDataset() {
        // agrupar los datos por el nombre del proveedor
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, TimeSeries> seriesMap = new HashMap<>();
        for (String[] row : rows) {
            try {
                Date date = sdf.parse(row[0]);
                // The plotted price is row[1] divided by row[3]. For example, "150.0" and "3" give
                // 50.0.
                double price = Double.parseDouble(row[1]) / Double.parseDouble(row[3]);
                // se agrupan por nombre del proveedor
                TimeSeries series = seriesMap.computeIfAbsent(row[2], (String key) -> new TimeSeries(key));
                // Day drops the time of day, and addOrUpdate replaces a value. Two rows for the
                // same group on the same day therefore leave only the later one.
                series.addOrUpdate(new Day(date), price);
            } catch (ParseException e) {
                // A row whose date does not match the pattern is printed to stderr and left out of
                // the chart.
                e.printStackTrace();
            }
        }
        // crea dataset 
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        // Series are added in HashMap order, not the order their rows arrived.
        for (TimeSeries series : seriesMap.values()) {
            dataset.addSeries(series);
        }
        return dataset;
    }
}
