package org.achartengine.chart;

// A stand-in for the AChartEngine library, written for this project: an XYChart whose x values
// are times in milliseconds.

import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class TimeChart extends XYChart {
	private final SimpleDateFormat mFormat;

	public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
		super(dataset, renderer);
		mFormat = new SimpleDateFormat(format);
	}

	@Override
	protected String getXLabel(double x) {
		return mFormat.format(new Date((long) x));
	}
}
