package org.achartengine.renderer;

// A stand-in for the AChartEngine library, written for this project: how one series is drawn.

import android.graphics.Color;

public class XYSeriesRenderer {
	private int mColor = Color.BLUE;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}
}
