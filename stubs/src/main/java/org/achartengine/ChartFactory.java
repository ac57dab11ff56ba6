package org.achartengine;

// A stand-in for the AChartEngine library, written for this project: builds chart views.

import android.content.Context;

import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
	/** A line chart of the dataset over time, its x labels in the SimpleDateFormat pattern format. */
	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		return new GraphicalView(context, new TimeChart(dataset, renderer, format));
	}
}
