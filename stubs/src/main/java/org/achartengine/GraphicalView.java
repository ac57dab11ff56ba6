package org.achartengine;

// SKELETON: compile placeholder, replaced by its issue's owner.
public class GraphicalView extends android.view.View {
	public GraphicalView(android.content.Context context) { super(context); }
	public Object getChartView() { return null; }
	public void repaint() { }
}
