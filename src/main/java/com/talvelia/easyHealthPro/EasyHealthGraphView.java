/*
 * Shows a graph view that another screen built and stored in the static
 * EasyHealthCommonUtils.graphView, moving it into this screen's container. In blood pressure mode
 * it also lets the user switch the colour-code range between the SBP and DBP selector labels.
 * Nothing here builds the graph, so that field must be set before this activity starts, and when
 * it is null the activity closes at once. The database callbacks inherited from
 * EasyHealthDBHelperActivity are left empty, as this screen issues no database calls of its own.
 */
package com.talvelia.easyHealthPro;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class EasyHealthGraphView extends EasyHealthDBHelperActivity
{
	
	private static final String TAG = "EasyHealthGraphView";
	private static final boolean D = true;
	
	public static final String CHART_TYPE_KEY = "chartType";
	public static final String CHART_TYPE_VALUE_GRAPH = "graph";
	public static final String CHART_TYPE_VALUE_PIE_CHART="pieChart";
	
	public static final String MODE_TYPE_KEY = "modeType";
	
	private int modeType = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.graphview);
		Bundle extras = getIntent().getExtras();
		// getExtras() is null when the starting intent carries no extras, so callers must put
		// MODE_TYPE_KEY. A missing key in a present bundle reads as 0.
		modeType = extras.getInt(MODE_TYPE_KEY);
		if (EasyHealthCommonUtils.graphView!=null)
		{
			LinearLayout graphViewLayout = (LinearLayout)findViewById(R.id.datagraphshow);
			// Clears whatever sits in slot 0 of the container so the graph always goes in at index
			// 0.
			if (graphViewLayout.getChildCount()>0)
			{
				graphViewLayout.removeViewAt(0);
			}
			// A View can have only one parent, and addView throws IllegalStateException while the
			// graph is still attached to an earlier screen's layout, so it is detached here first.
			// This removes index 0 of that parent, so it relies on the graph being the parent's
			// first child, and the cast relies on the parent being a LinearLayout.
			LinearLayout graphViewParent = (LinearLayout)EasyHealthCommonUtils.graphView.getParent();
			if (graphViewParent!=null)
			{
				if (graphViewParent.getChildCount()>0)
				{
					graphViewParent.removeViewAt(0);
				}
			}
			
			graphViewLayout.addView(EasyHealthCommonUtils.graphView,0);
			
			// colour code range selection only applies to blood pressure mode
			if (modeType == EasyHealthContract.MEASURE_TYPE_BP) {
				
				// Applies the saved choice on open. The preference "data_graph_BP_option_selected"
				// (default true) goes into the same flag that the SBP label sets to true and the
				// DBP label sets to false.
				dataGraphColorCodeOptionOnClick(
						EasyHealthCommonUtils.shPreferenceGetData(this.getApplicationContext(), "data_graph_BP_option_selected", true), 
						EasyHealthCommonUtils.graphView,
						modeType,
						-1,
						-1,
						-1,
						false,
						"");
				
				TextView SBPcolorcoderangeselectorTextView = (TextView) findViewById(R.id.SBPcolorcoderangeselector);
				// modeType is read from the field when the click happens, not captured at setup.
				SBPcolorcoderangeselectorTextView.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v)
					{
						dataGraphColorCodeOptionOnClick(
								true, 
								EasyHealthCommonUtils.graphView,
								modeType,
								-1,
								-1,
								-1,
								false,
								"");
					}
				});
				
				TextView DBPcolorcoderangeselectorTextView = (TextView) findViewById(R.id.DBPcolorcoderangeselector);
				DBPcolorcoderangeselectorTextView.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v)
					{
						dataGraphColorCodeOptionOnClick(
								false, 
								EasyHealthCommonUtils.graphView,
								modeType,
								-1,
								-1,
								-1,
								false,
								"");
					}
				});
			}else{
				// Other modes hide the whole selector row rather than just the two labels.
				LinearLayout colorcoderangeselectorLinearLayout = (LinearLayout) findViewById(R.id.colorcoderangeselector);
				colorcoderangeselectorLinearLayout.setVisibility(View.GONE);
			}
		}else
		{
			// With no prepared graph there is nothing to display, so the screen closes instead of
			// showing an empty layout.
			finish();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onQueryResult(int token, ArrayList<?> queryResultArrayList) {
		
	}
	
	@Override
	public void onInsertResult(int token, boolean insertResult) {
	
	}
	
	@Override
	public void onDeleteResult(int token, boolean deleteResult) {
	
	}
	
	@Override
	public void onUpdateResult(int token, boolean updateResult) {
	
	}
}
