package com.talvelia.easyHealthPro;

// SKELETON: compile placeholder, replaced by its issue's owner.
public class TouchImageView extends android.widget.ImageView {
	public TouchImageView(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }
	public void setMaxZoom(float x) { }
}
