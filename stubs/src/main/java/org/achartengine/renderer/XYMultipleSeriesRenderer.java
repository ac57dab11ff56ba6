package org.achartengine.renderer;

// SKELETON: compile placeholder, replaced by its issue's owner.
public class XYMultipleSeriesRenderer {
	public void clearYColorCodeRangeSet() { }
	public void addYColorCodeRangeItem(android.util.Pair<Double, Integer> item) { }
	public void addYColorCodeRangeLastItem(android.util.Pair<Double, Integer> item) { }
}
