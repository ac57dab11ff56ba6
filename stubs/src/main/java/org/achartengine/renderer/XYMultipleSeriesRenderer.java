package org.achartengine.renderer;

// A stand-in for the AChartEngine library, written for this project: how a chart is drawn, its
// series renderers (one per series, same order) and its y colour-code ranges.

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> mSeriesRenderers = new ArrayList<XYSeriesRenderer>();
	private final List<Pair<Double, Integer>> mYColorCodeRanges = new ArrayList<Pair<Double, Integer>>();
	private Pair<Double, Integer> mYColorCodeRangeLastItem = null;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		mSeriesRenderers.add(renderer);
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return mSeriesRenderers.get(index);
	}

	public void clearYColorCodeRangeSet() {
		mYColorCodeRanges.clear();
		mYColorCodeRangeLastItem = null;
	}

	/**
	 * A band in the item's colour (second) from the previous item's threshold, or the bottom of
	 * the chart, up to this item's threshold (first). Items come in ascending threshold order.
	 */
	public void addYColorCodeRangeItem(Pair<Double, Integer> item) {
		mYColorCodeRanges.add(item);
	}

	/** The band above the last threshold, in the item's colour; its first is not read. */
	public void addYColorCodeRangeLastItem(Pair<Double, Integer> item) {
		mYColorCodeRangeLastItem = item;
	}

	public List<Pair<Double, Integer>> getYColorCodeRanges() {
		return mYColorCodeRanges;
	}

	public Pair<Double, Integer> getYColorCodeRangeLastItem() {
		return mYColorCodeRangeLastItem;
	}
}
