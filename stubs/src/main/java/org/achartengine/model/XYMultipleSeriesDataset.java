package org.achartengine.model;

// A stand-in for the AChartEngine library, written for this project: the series of one chart.

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
	private final List<TimeSeries> mSeries = new ArrayList<TimeSeries>();

	public void addSeries(TimeSeries series) {
		mSeries.add(series);
	}

	public int getSeriesCount() {
		return mSeries.size();
	}

	public TimeSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}
}
