/*
 * Builds a time-series chart window that groups rows by calendar day and sums their quantities, so
 * several sales on one day become a single point. The dataset is built once, in the constructor,
 * from the rows given.
 */
package vista.reportes.sales;

import api.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Ventana con la grafica de la cantidad vendida por dia de un producto, a partir de las filas de
 * DETALLE_VENTAS (1 fecha, 4 cantidad).
 */
@SuppressWarnings("serial")
final class SalesChartFrame extends JFrame {

    SalesChartFrame(String title, ArrayList<String[]> rows) {
        super(title);
        setIconImage(AppUtils.loadImage("info_25x25.png"));
        // The three booleans turn on the legend and the tooltips and leave URLs off.
        JFreeChart chart = ChartFactory.createTimeSeriesChart(
                "Ventas por día", "Fecha", "Cantidad", createDataset(rows), true, true, false);
        setContentPane(new ChartPanel(chart));
    }

    private static TimeSeriesCollection createDataset(ArrayList<String[]> rows) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeSeries series = new TimeSeries("CANTIDAD VENDIDA");
        // A null list gives an empty series and an empty chart.
        if (rows != null) {
            for (String[] row : rows) {
                try {
                    // Day drops the time of day, so rows at 09:00 and 17:30 on the same day share
                    // one key; quantities 2 and 3 on that day plot as 5.
                    Day day = new Day(sdf.parse(row[1]));
                    Number previous = series.getValue(day);
                    // A non-numeric quantity throws NumberFormatException out of the constructor,
                    // since only ParseException is caught here.
                    float qty = Float.parseFloat(row[4]);
                    // getValue is null for a day not seen yet; otherwise addOrUpdate replaces that
                    // day's value with the running sum.
                    series.addOrUpdate(day, previous == null ? qty : previous.doubleValue() + qty);
                } catch (ParseException e) {
                    // Fecha con otro formato: la fila no se grafica
                }
            }
        }
        return new TimeSeriesCollection(series);
    }
}
