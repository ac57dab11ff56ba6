package org.achartengine;

// A stand-in for the AChartEngine library, written for this project: a View that draws its chart.

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.achartengine.chart.XYChart;

public class GraphicalView extends View {
	private final XYChart mChart;

	public GraphicalView(Context context, XYChart chart) {
		super(context);
		mChart = chart;
	}

	public XYChart getChartView() {
		return mChart;
	}

	/** Draws the chart again, e.g. after its colour-code ranges changed. */
	public void repaint() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mChart.draw(canvas, getWidth(), getHeight(), 12 * getResources().getDisplayMetrics().scaledDensity);
	}
}
