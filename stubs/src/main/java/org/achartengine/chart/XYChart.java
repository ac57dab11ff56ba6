package org.achartengine.chart;

// A stand-in for the AChartEngine library, written for this project: draws a line chart on a
// Canvas, over the renderer's y colour-code bands, with labelled axes and a legend.

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Pair;

import java.text.DecimalFormat;
import java.util.List;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public abstract class XYChart {
	private static final int X_LABELS = 4;
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;

	protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		mDataset = dataset;
		mRenderer = renderer;
	}

	public XYMultipleSeriesRenderer getRenderer() {
		return mRenderer;
	}

	protected abstract String getXLabel(double x);

	/** Draws the chart into (0, 0, width, height); text is textSize pixels high. */
	public void draw(Canvas canvas, int width, int height, float textSize) {
		// The y axis starts at 0 and reaches past the highest value and threshold.
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = 0;
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			TimeSeries series = mDataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				minX = Math.min(minX, series.getX(i));
				maxX = Math.max(maxX, series.getX(i));
				maxY = Math.max(maxY, series.getY(i));
			}
		}
		List<Pair<Double, Integer>> ranges = mRenderer.getYColorCodeRanges();
		for (Pair<Double, Integer> range : ranges) {
			maxY = Math.max(maxY, range.first);
		}
		if (minX > maxX) {
			minX = 0;
			maxX = 1;
		}
		if (maxY <= 0) {
			maxY = 1;
		}
		double padX = (maxX > minX) ? (maxX - minX) * 0.05 : 1;
		minX -= padX;
		maxX += padX;
		double step = niceStep(maxY * 1.1 / 5);
		maxY = Math.ceil(maxY * 1.1 / step) * step;
		DecimalFormat yFormat = new DecimalFormat("#.##");

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		float left = paint.measureText(yFormat.format(maxY)) + textSize;
		float top = textSize * 2;
		float right = width - textSize;
		float bottom = height - textSize * 2;
		float plotWidth = right - left, plotHeight = bottom - top;
		canvas.drawColor(Color.WHITE);

		// Colour-code bands: each item from the previous threshold up to its own, the last item
		// above the last threshold.
		Paint fill = new Paint();
		fill.setStyle(Paint.Style.FILL);
		float bandBottom = bottom;
		for (Pair<Double, Integer> range : ranges) {
			float bandTop = (float) (bottom - range.first / maxY * plotHeight);
			fill.setColor(range.second);
			canvas.drawRect(left, bandTop, right, bandBottom, fill);
			bandBottom = bandTop;
		}
		Pair<Double, Integer> last = mRenderer.getYColorCodeRangeLastItem();
		if (last != null) {
			fill.setColor(last.second);
			canvas.drawRect(left, top, right, bandBottom, fill);
		}

		// Axes, the y values at each step, the x values at evenly spaced times.
		paint.setColor(Color.DKGRAY);
		paint.setStrokeWidth(1);
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);
		paint.setTextAlign(Paint.Align.RIGHT);
		for (double y = 0; y <= maxY + step / 2; y += step) {
			float py = (float) (bottom - y / maxY * plotHeight);
			canvas.drawLine(left - textSize / 3, py, left, py, paint);
			canvas.drawText(yFormat.format(y), left - textSize / 2, py + textSize / 3, paint);
		}
		paint.setTextAlign(Paint.Align.CENTER);
		String previousLabel = null;
		for (int i = 0; i <= X_LABELS; i++) {
			double x = minX + padX + (maxX - minX - 2 * padX) * i / X_LABELS;
			String label = getXLabel(x);
			if (label.equals(previousLabel)) {
				continue;
			}
			previousLabel = label;
			float px = (float) (left + (x - minX) / (maxX - minX) * plotWidth);
			float halfLabel = paint.measureText(label) / 2;
			canvas.drawLine(px, bottom, px, bottom + textSize / 3, paint);
			canvas.drawText(label, Math.max(halfLabel, Math.min(width - halfLabel, px)), bottom + textSize * 1.4f, paint);
		}

		// Each series as a line through its points, and its title in the legend above the plot.
		Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
		line.setStrokeWidth(textSize / 4);
		line.setTextSize(textSize);
		float legendX = left;
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			TimeSeries series = mDataset.getSeriesAt(s);
			line.setColor(mRenderer.getSeriesRendererAt(s).getColor());
			float lastX = 0, lastY = 0;
			for (int i = 0; i < series.getItemCount(); i++) {
				float px = (float) (left + (series.getX(i) - minX) / (maxX - minX) * plotWidth);
				float py = (float) (bottom - series.getY(i) / maxY * plotHeight);
				if (i > 0) {
					canvas.drawLine(lastX, lastY, px, py, line);
				}
				canvas.drawCircle(px, py, textSize / 3, line);
				lastX = px;
				lastY = py;
			}
			canvas.drawLine(legendX, top / 2, legendX + textSize, top / 2, line);
			canvas.drawText(series.getTitle(), legendX + textSize * 1.3f, top / 2 + textSize / 3, line);
			legendX += textSize * 2.5f + line.measureText(series.getTitle());
		}
	}

	/** 1, 2 or 5 times a power of ten, at least rough. */
	private static double niceStep(double rough) {
		if (rough <= 0) {
			return 1;
		}
		double power = Math.pow(10, Math.floor(Math.log10(rough)));
		double step = power;
		if (rough > power * 5) {
			step = power * 10;
		} else if (rough > power * 2) {
			step = power * 5;
		} else if (rough > power) {
			step = power * 2;
		}
		return step;
	}
}
