/*
 * Shows one user's health records of one measurement type as a list, a time graph or averages per
 * data type. onCreate reads the extras and asks for the users, and setUserList answers that query
 * by filling both spinners and asking for the health records. The answer is filtered and sorted in
 * onQueryResult, then drawn by showHealthRecords in the view that dataListOption picks. A spinner
 * change, an edit that returns RESULT_OK and every delete all run the health query again. The
 * chart is handed to EasyHealthGraphView through EasyHealthCommonUtils.graphView, and the record
 * to edit goes to EasyHealthAddResult through EasyHealthCommonUtils.editHealthRecord.
 */
package com.talvelia.easyHealthPro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * One screen for a user's records of one type: the extra dataListOption picks the data list (1),
 * the data graph (2) or the data analysis (3). The extras dataListUser, dataListMeasureType and
 * dataListMeasureDataType (used when above 0) choose what is shown first.
 */
public class EasyHealthDataList extends EasyHealthDBHelperActivity implements AdapterView.OnItemSelectedListener
{
	
	private static final String TAG = "EasyHealthDataList";
	private static final boolean D = true;
	
	/**
	 * Request codes that onActivityResult uses to tell a returning edit screen from a returning
	 * graph screen.
	 */
	private static final int REQUEST_EDIT_RESULT = 1;
	private static final int REQUEST_GRAPH_VIEW = 2;
	
	/**
	 * The six types of EasyHealthAddResult, in its order.
	 */
	private static final String[] MEASURE_TYPE_LIST = {"Glucose", "BP", "Cholesterol", "Uric Acid", "Hemoglobin", "Triglycerides"};
	
	/**
	 * 2 selects the graph and 3 the analysis; showHealthRecords treats any other value as the
	 * list.
	 */
	private int dataListOption = 1;
	/**
	 * A value of 0 or less shows every data type; a value above 0 keeps only records of that data
	 * type.
	 */
	private int dataListMeasureDataType = -1;
	
	/**
	 * The active users, in the user spinner's order.
	 */
	ArrayList<UserRecord> userRecordList = new ArrayList<UserRecord>();
	/**
	 * Index into userRecordList; it stays -1 until setUserList runs, so nothing may read it before
	 * the user query answers.
	 */
	int userListSelectedItemPos = -1;
	/**
	 * Index into MEASURE_TYPE_LIST and into the type spinner, which share one order.
	 */
	int measureTypeSelectedItemPos = 0;
	/**
	 * The chosen user's records of the chosen type, newest first.
	 */
	ArrayList<HealthRecord> healthRecordList = new ArrayList<HealthRecord>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.datalist);
		
		Bundle extras = getIntent().getExtras();
		dataListOption = extras.getInt("dataListOption", 1);
		dataListMeasureDataType = extras.getInt("dataListMeasureDataType", -1);
		int dataListMeasureType = extras.getInt("dataListMeasureType", EasyHealthContract.MEASURE_TYPE_GLUCOSE);
		// Finds the spinner position whose type name maps to the type asked for; if no name maps
		// to it, the position stays 0 (Glucose).
		for (int i = 0; i < MEASURE_TYPE_LIST.length; i++)
		{
			if (mapMeasureTypeStringWithId(MEASURE_TYPE_LIST[i]) == dataListMeasureType)
			{
				measureTypeSelectedItemPos = i;
			}
		}
		
		TextView titleText = (TextView) findViewById(R.id.titletext);
		// For option 1 the title is left as the layout sets it.
		if (dataListOption == 2)
		{
			titleText.setText("Data Graph");
		} else if (dataListOption == 3)
		{
			titleText.setText("Data Analysis");
		}
		
		LinearLayout graphLayout = (LinearLayout) findViewById(R.id.datalistgraph);
		graphLayout.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				if (D) Log.d(TAG, "Data graph clicked");
				// graphView is null while no record is shown, so a click then opens nothing.
				if (EasyHealthCommonUtils.graphView != null)
				{
					Intent graphViewIntent = new Intent(getApplicationContext(), EasyHealthGraphView.class);
					graphViewIntent.putExtra(EasyHealthGraphView.CHART_TYPE_KEY, EasyHealthGraphView.CHART_TYPE_VALUE_GRAPH);
					graphViewIntent.putExtra(EasyHealthGraphView.MODE_TYPE_KEY, getSelectedMeasureType());
					startActivityForResult(graphViewIntent, REQUEST_GRAPH_VIEW);
				}
			}
		});
		
		// The spinners are filled once the user query answers in onQueryResult.
		queryUserRecord(true);
	}
	
	private int getSelectedMeasureType()
	{
		// Turns the spinner position into the contract's type id by way of the type name, e.g.
		// position 1 gives the id mapped from "BP".
		return mapMeasureTypeStringWithId(MEASURE_TYPE_LIST[measureTypeSelectedItemPos]);
	}
	
	private void loadHealthRecords()
	{
		setUnitText(getSelectedMeasureType(), true, true);
		// The type is picked in onQueryResult, so the query needs no values of its own.
		queryHealthRecord(Integer.parseInt(userRecordList.get(userListSelectedItemPos).id), null, null);
	}
	
	private void setUserList(ArrayList<?> recordList)
	{
		// The user is chosen from the dataListUser extra, then from the default_user preference,
		// then from "-1".
		String defaultUserId = getIntent().getExtras().getString("dataListUser");
		if (TextUtils.isEmpty(defaultUserId))
		{
			defaultUserId = EasyHealthCommonUtils.shPreferenceGetData(getApplicationContext(), "default_user", "-1");
		}
		List<String> userList = new ArrayList<String>();
		// If no active user's id matches, the first active user stays selected.
		userListSelectedItemPos = 0;
		if (recordList != null)
		{
			for (Object record : recordList)
			{
				UserRecord userRecord = (UserRecord) record;
				if (userRecord.deleteFlag == 0)
				{
					if (defaultUserId.equals(userRecord.id))
					{
						// The size before the add is the index this user gets, so deleted users,
						// which are skipped, do not shift the selection.
						userListSelectedItemPos = userRecordList.size();
					}
					userRecordList.add(userRecord);
					userList.add(userRecord.userName);
				}
			}
		}
		
		// With no active user the user menu opens, as in EasyHealthAddResult.
		if (userRecordList.isEmpty())
		{
			Intent userMenuIntent = new Intent(getApplicationContext(), EasyHealthUserMenu.class);
			userMenuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(userMenuIntent);
			finish();
			return;
		}
		
		Spinner userListSpinner = (Spinner) findViewById(R.id.datalistuserspinner);
		ArrayAdapter<String> userListSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, userList);
		userListSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		userListSpinner.setAdapter(userListSpinnerAdapter);
		// The selection is set before the listener, and the first report it sends back is ignored
		// in onItemSelected because the position has not changed.
		userListSpinner.setSelection(userListSelectedItemPos);
		userListSpinner.setOnItemSelectedListener(this);
		
		Spinner measureTypeSpinner = (Spinner) findViewById(R.id.datalisttypespinner);
		ArrayAdapter<String> measureTypeSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, MEASURE_TYPE_LIST);
		measureTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		measureTypeSpinner.setAdapter(measureTypeSpinnerAdapter);
		measureTypeSpinner.setSelection(measureTypeSelectedItemPos);
		measureTypeSpinner.setOnItemSelectedListener(this);
		
		// The spinners are ready here, so the first health query can read both selections.
		loadHealthRecords();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// The spinners report their first selection too; only a change loads again.
		if (parent.getId() == R.id.datalistuserspinner && position != userListSelectedItemPos)
		{
			if (D) Log.d(TAG, "User selected at position " + position);
			userListSelectedItemPos = position;
			loadHealthRecords();
		} else if (parent.getId() == R.id.datalisttypespinner && position != measureTypeSelectedItemPos)
		{
			if (D) Log.d(TAG, "Type selected at position " + position);
			measureTypeSelectedItemPos = position;
			// The data type given by the caller belongs to the type it gave.
			dataListMeasureDataType = -1;
			loadHealthRecords();
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
	
	/**
	 * Writes a record's value into textView in the unit the preferences pick, BP as SBP/DBP.
	 */
	private void setValueText(TextView textView, float data1, float data2, int measureType)
	{
		// BP shows both values joined by "/", e.g. 120/80; every other type shows data1 alone.
		if (measureType == EasyHealthContract.MEASURE_TYPE_BP)
		{
			setDataAvgTextView(textView, true, round2(changeDataUnit(measureType, data1)), round2(changeDataUnit(measureType, data2)), "/", measureType);
		} else
		{
			setDataAvgTextView(textView, true, round2(changeDataUnit(measureType, data1)), measureType);
		}
	}
	
	private float round2(float data)
	{
		// Rounds to two decimals: 5.456 becomes 545.6, rounds to 546, and gives 5.46.
		return Math.round(data * 100.0f) / 100.0f;
	}
	
	private void showHealthRecords()
	{
		boolean noRecord = healthRecordList.isEmpty();
		// The "no record" view shows for every option when the list is empty; the header and the
		// graph show only when there are records, while the list and analysis views show for their
		// option even when empty.
		findViewById(R.id.datalistnorecord).setVisibility(noRecord ? View.VISIBLE : View.GONE);
		findViewById(R.id.datalistheader).setVisibility((dataListOption == 1 && !noRecord) ? View.VISIBLE : View.GONE);
		findViewById(R.id.datalistview).setVisibility(dataListOption == 1 ? View.VISIBLE : View.GONE);
		findViewById(R.id.datalistgraph).setVisibility((dataListOption == 2 && !noRecord) ? View.VISIBLE : View.GONE);
		findViewById(R.id.datalistanalysis).setVisibility(dataListOption == 3 ? View.VISIBLE : View.GONE);
		if (dataListOption == 2)
		{
			showDataGraph();
		} else if (dataListOption == 3)
		{
			showDataAnalysis();
		} else
		{
			showDataList();
		}
	}
	
	private void showDataList()
	{
		// Read once and held final so the adapter's getView can use them.
		final int measureType = getSelectedMeasureType();
		final boolean is24HourFormat = DateFormat.is24HourFormat(this);
		ListView dataListView = (ListView) findViewById(R.id.datalistview);
		dataListView.setAdapter(new ArrayAdapter<HealthRecord>(this, R.layout.datalist_item, healthRecordList)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View row = convertView;
				if (row == null)
				{
					// A recycled row is reused as it is, and every field is written again below,
					// so no old value stays behind.
					row = getLayoutInflater().inflate(R.layout.datalist_item, parent, false);
				}
				HealthRecord healthRecord = getItem(position);
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(healthRecord.creationDate);
				// Calendar months count from 0, hence the +1 (January is 0, shown as 1).
				setDate((TextView) row.findViewById(R.id.datalistdate), true, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
				setTime((TextView) row.findViewById(R.id.datalisttime), true, is24HourFormat, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
				setValueText((TextView) row.findViewById(R.id.datalistvalue), healthRecord.data1, healthRecord.data2, measureType);
				((TextView) row.findViewById(R.id.datalistdatatype)).setText(mapMeasureDataTypeIdWithString(healthRecord.measureDataType));
				return row;
			}
		});
		dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The adapter is built on healthRecordList itself, so the clicked position indexes
				// the same record.
				showEditDeleteDialog(healthRecordList.get(position));
			}
		});
	}
	
	private void showEditDeleteDialog(final HealthRecord healthRecord)
	{
		new AlertDialog.Builder(this)
			.setTitle("Health Record")
			.setItems(new String[] {"Edit", "Delete"}, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The user is read when the dialog is clicked, so it is the one selected at
					// that moment.
					String userId = userRecordList.get(userListSelectedItemPos).id;
					if (which == 0)
					{
						if (D) Log.d(TAG, "Edit health record " + healthRecord.id);
						// EasyHealthAddResult reads the record to edit from here.
						EasyHealthCommonUtils.editHealthRecord = healthRecord;
						Intent editIntent = new Intent(getApplicationContext(), EasyHealthAddResult.class);
						editIntent.putExtra(EasyHealthAddResult.IS_EDIT_KEY, true);
						editIntent.putExtra(EasyHealthAddResult.USER_ID_KEY, userId);
						startActivityForResult(editIntent, REQUEST_EDIT_RESULT);
					} else
					{
						if (D) Log.d(TAG, "Delete health record " + healthRecord.id);
						// The result comes back in onDeleteResult, which shows a toast and reloads
						// the list.
						deleteHealthRecord(Integer.parseInt(userId), healthRecord);
					}
				}
			})
			.show();
	}
	
	private void showDataGraph()
	{
		LinearLayout graphLayout = (LinearLayout) findViewById(R.id.datalistgraph);
		// The old chart sits at child 0 and is removed first, so redrawing never stacks two
		// charts.
		if (graphLayout.getChildCount() > 0)
		{
			graphLayout.removeViewAt(0);
		}
		if (healthRecordList.isEmpty())
		{
			// Clearing the shared view keeps the graph click and EasyHealthGraphView from showing
			// a chart of older data.
			EasyHealthCommonUtils.graphView = null;
			return;
		}
		
		int measureType = getSelectedMeasureType();
		TimeSeries series1 = new TimeSeries((measureType == EasyHealthContract.MEASURE_TYPE_BP) ? "SBP" : MEASURE_TYPE_LIST[measureTypeSelectedItemPos]);
		// The DBP series is always filled, but only BP adds it to the dataset and gives it a
		// renderer.
		TimeSeries series2 = new TimeSeries("DBP");
		// Oldest first, so the line runs forward in time.
		for (int i = healthRecordList.size() - 1; i >= 0; i--)
		{
			HealthRecord healthRecord = healthRecordList.get(i);
			Date date = new Date(healthRecord.creationDate);
			// Each value is first converted to the unit the preferences pick and then passed as a
			// string through calDataAvgGraph.
			series1.add(date, calDataAvgGraph(String.valueOf(changeDataUnit(measureType, healthRecord.data1)), measureType));
			series2.add(date, calDataAvgGraph(String.valueOf(changeDataUnit(measureType, healthRecord.data2)), measureType));
		}
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		XYSeriesRenderer series1Renderer = new XYSeriesRenderer();
		series1Renderer.setColor(Color.parseColor("#1565c0"));
		dataset.addSeries(series1);
		renderer.addSeriesRenderer(series1Renderer);
		if (measureType == EasyHealthContract.MEASURE_TYPE_BP)
		{
			XYSeriesRenderer series2Renderer = new XYSeriesRenderer();
			series2Renderer.setColor(Color.parseColor("#6a1b9a"));
			dataset.addSeries(series2);
			renderer.addSeriesRenderer(series2Renderer);
		}
		String sex = userRecordList.get(userListSelectedItemPos).sex;
		// A user with no sex recorded is passed as an empty string, never as null.
		dataGraphAddColorCodeItem(renderer, measureType, -1, -1, -1, false, (sex == null) ? "" : sex);
		
		// EasyHealthGraphView takes this view from child 0 of its parent.
		GraphicalView graphView = ChartFactory.getTimeChartView(this, dataset, renderer, "dd/MM/yy");
		EasyHealthCommonUtils.graphView = graphView;
		graphLayout.addView(graphView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	private void showDataAnalysis()
	{
		int measureType = getSelectedMeasureType();
		LinearLayout analysisLayout = (LinearLayout) findViewById(R.id.datalistanalysis);
		analysisLayout.removeAllViews();
		// Per data type: the sums of data1 and data2 and the count.
		TreeMap<Integer, float[]> sums = new TreeMap<Integer, float[]>();
		for (HealthRecord healthRecord : healthRecordList)
		{
			float[] sum = sums.get(healthRecord.measureDataType);
			if (sum == null)
			{
				// The entry is made by the first record of its type, so its count is at least 1
				// and the averages below never divide by zero.
				sum = new float[3];
				sums.put(healthRecord.measureDataType, sum);
			}
			sum[0] += healthRecord.data1;
			sum[1] += healthRecord.data2;
			// Example: two records of one data type with data1 100 and 120 give sum 220 and count
			// 2, which is shown as the average 110.
			sum[2]++;
		}
		for (Integer measureDataType : sums.keySet())
		{
			float[] sum = sums.get(measureDataType);
			View row = getLayoutInflater().inflate(R.layout.datalist_analysis_item, analysisLayout, false);
			((TextView) row.findViewById(R.id.analysisdatatype)).setText(mapMeasureDataTypeIdWithString(measureDataType));
			setValueText((TextView) row.findViewById(R.id.analysisavg), sum[0] / sum[2], sum[1] / sum[2], measureType);
			((TextView) row.findViewById(R.id.analysiscount)).setText((int) sum[2] + " record(s)");
			analysisLayout.addView(row);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// An edit that was cancelled, or returned anything other than RESULT_OK, leaves the list
		// as it is.
		if (requestCode == REQUEST_EDIT_RESULT && resultCode == RESULT_OK)
		{
			loadHealthRecords();
		} else if (requestCode == REQUEST_GRAPH_VIEW)
		{
			// The graph screen took the chart view, so it is built again here.
			showDataGraph();
		}
	}
	
	@Override
	public void onQueryResult(int token, ArrayList<?> queryResultArrayList)
	{
		if (token == TOKEN_DB_QUERY_USER_RECORD)
		{
			setUserList(queryResultArrayList);
		} else if (token == TOKEN_DB_QUERY_HEALTH_RECORD)
		{
			int measureType = getSelectedMeasureType();
			// The query returns the user's records of every type, so the list is emptied and
			// refilled with only the selected type.
			healthRecordList.clear();
			if (queryResultArrayList != null)
			{
				for (Object record : queryResultArrayList)
				{
					HealthRecord healthRecord = (HealthRecord) record;
					// Records are kept only when they have the selected type and, if a data type
					// was given above 0, that data type too.
					if (healthRecord.measureType == measureType
							&& (dataListMeasureDataType <= 0 || healthRecord.measureDataType == dataListMeasureDataType))
					{
						healthRecordList.add(healthRecord);
					}
				}
			}
			Collections.sort(healthRecordList, new Comparator<HealthRecord>()
			{
				@Override
				public int compare(HealthRecord a, HealthRecord b)
				{
					// Compares b to a, so the newest record comes first; Long.compare cannot
					// overflow the way a subtraction of two long times could.
					return Long.compare(b.creationDate, a.creationDate);
				}
			});
			showHealthRecords();
		}
	}
	
	@Override
	public void onInsertResult(int token, boolean insertResult)
	{
	}
	
	@Override
	public void onDeleteResult(int token, boolean deleteResult)
	{
		if (deleteResult)
		{
			EasyHealthCommonUtils.showToast(getApplicationContext(), "Health Record deleted successfully");
		} else
		{
			EasyHealthCommonUtils.showToast(getApplicationContext(), "Health Record deletion failure");
		}
		// The list is reloaded whether or not the delete succeeded, so it always shows what the
		// database now holds.
		loadHealthRecords();
	}
	
	@Override
	public void onUpdateResult(int token, boolean updateResult)
	{
	}
}
