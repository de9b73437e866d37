/*
 * Shows the given counts as a horizontal bar chart in its own Swing window, one bar per key,
 * largest count first, with a window height that grows with the number of bars.
 */
package de.daltalia.mk.kall.athen.corefExplanationview.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * A window with a bar chart of error counts (per word or per error category), largest first.
 * Closing it disposes only this window.
 */
public class CorefErrorStatistics extends JFrame {

	private static final long serialVersionUID = 1L;

	public CorefErrorStatistics(String title, HashMap<String, Integer> counts) {
		super(title);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
		// Descending sort: for counts 3 and 7 the 7 comes first; equal counts keep the HashMap's
		// iteration order, which is unspecified.
		entries.sort((a, b) -> b.getValue() - a.getValue());
		for (Map.Entry<String, Integer> e : entries) {
			// All bars share the one series "Errors"; each key becomes a category, added in sorted
			// order.
			dataset.addValue(e.getValue(), "Errors", e.getKey());
		}
		// No legend for the single series, tooltips on, no URLs; the integer tick units keep the
		// count axis from showing fractional steps.
		JFreeChart chart = ChartFactory.createBarChart(title, null, "Errors", dataset, PlotOrientation.HORIZONTAL,
				false, true, false);
		((NumberAxis) chart.getCategoryPlot().getRangeAxis()).setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		ChartPanel panel = new ChartPanel(chart);
		// Height is 40 plus 22 per bar, at least 250: 5 bars give max(250, 150) = 250, while 20
		// bars give 480.
		panel.setPreferredSize(new java.awt.Dimension(600, Math.max(250, 40 + 22 * entries.size())));
		setContentPane(panel);
	}
}
