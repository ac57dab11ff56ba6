package org.achartengine.model;

// A stand-in for the AChartEngine library, written for this project: one named series of
// (time, value) points.

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries {
	private final String mTitle;
	private final List<Double> mX = new ArrayList<Double>();
	private final List<Double> mY = new ArrayList<Double>();

	public TimeSeries(String title) {
		mTitle = title;
	}

	public void add(Date x, double y) {
		mX.add((double) x.getTime());
		mY.add(y);
	}

	public String getTitle() {
		return mTitle;
	}

	public int getItemCount() {
		return mX.size();
	}

	public double getX(int index) {
		return mX.get(index);
	}

	public double getY(int index) {
		return mY.get(index);
	}
}
