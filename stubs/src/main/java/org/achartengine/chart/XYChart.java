package org.achartengine.chart;

// SKELETON: compile placeholder, replaced by its issue's owner.
public abstract class XYChart {
	public org.achartengine.renderer.XYMultipleSeriesRenderer getRenderer() { return null; }
}
