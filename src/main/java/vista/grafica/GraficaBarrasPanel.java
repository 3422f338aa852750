/*
 * Builds a horizontal JFreeChart bar chart inside a panel, with legend, tooltips and URLs
 * disabled, and labels each bar with its value formatted as currency. setData rebuilds the dataset
 * from name/value string pairs. Because the chart is bound to that dataset, changing the dataset
 * redraws the chart without further calls.
 */
package vista.grafica;

import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.category.DefaultCategoryDataset;

public final class GraficaBarrasPanel extends JPanel {

	private final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
	private final JFreeChart chart;
	private final ChartPanel chartPanel;

	public GraficaBarrasPanel(String title) {
		this.chart = ChartFactory.createBarChart(title, null, null, this.dataset, PlotOrientation.HORIZONTAL, false,
				false, false);
		this.chartPanel = new ChartPanel(this.chart);
		this.chart.setBorderVisible(false);

		CategoryPlot plot = (CategoryPlot) this.chart.getPlot();

		CategoryItemRenderer renderer = plot.getRenderer();
		// {2} stands for the item value, shown with the default-locale currency format. Only
		// series 0 is configured because setData puts every value under one series key.
		renderer.setSeriesItemLabelGenerator(0,
				new StandardCategoryItemLabelGenerator("{2}", NumberFormat.getCurrencyInstance()));
		renderer.setSeriesItemLabelsVisible(0, true);

		renderer.setSeriesPositiveItemLabelPosition(0,
				new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BASELINE_CENTER));

		super.add(this.chartPanel);
	}

	public final void clear() {
		this.dataset.clear();
	}

	public final void setData(ArrayList<String[]> data) {
		this.dataset.clear();
		data.forEach(row -> {
			// Slot 0 of each row is the bar name and slot 1 a float string. All rows share the
			// series key "", and a repeated name overwrites the earlier value. data must not be
			// null.
			dataset.setValue(Float.parseFloat(row[1]), "", row[0]);
		});
	}
}
