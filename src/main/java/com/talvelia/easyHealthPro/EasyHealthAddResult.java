/*
 * Lets the user enter a new health measurement, or edit an existing one, for one of the stored
 * users. onCreate reads the edit flag, prepares the edited values and asks for the user list;
 * onQueryResult fills the user spinner and only then calls setClickListeners, which builds the
 * type, unit, date and time controls and the save handler. Choosing a measure type runs setData,
 * which refills the unit lists from saved preferences and shows one or two value rows. Saving
 * checks the typed text against the limits of the chosen unit, converts readings given in the
 * alternate unit, checks that the time is neither in the future nor too old, and then inserts or
 * updates the record. The insert or update result arrives in onInsertResult or onUpdateResult, and
 * both close the screen. The date and time fields, the unit lists and the static edit record in
 * EasyHealthCommonUtils are shared by these steps.
 */
package com.talvelia.easyHealthPro;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EasyHealthAddResult extends EasyHealthDBHelperActivity implements AdapterView.OnItemSelectedListener {
	
	//store user data
   	ArrayList<UserRecord> userRecordList = null;
	/**
	 * Position in userRecordList of the user picked in the user spinner, set by onItemSelected;
	 * the save handler uses it to find the user's name and id.
	 */
	int userListSelectedItemPos = -1;
	/**
	 * Backs subModeListSpinnerAdapter, so changes to it reach the sub-mode spinner without a new
	 * adapter.
	 */
	List<String> measureDataTypeList = null;
	/**
	 * These three lists back the three unit spinners through the adapters made in onCreate.
	 * setData clears and refills them and then calls notifyDataSetChanged, and the save handler
	 * reads the chosen unit from these same lists by spinner position.
	 */
	List<String> data1UnitTypeList = null;
	List<String> data2UnitTypeList = null;
	List<String> data3UnitTypeList = null;
	/**
	 * The chosen measurement date and time, shared by the picker listeners, onCreateDialog and the
	 * save handler. Month is 1-based (January is 1), so every hand-off to Calendar or
	 * DatePickerDialog subtracts 1.
	 */
	int Year;
	int Month;
	int Day;
	int Hour;
	int Minute;
	private DatePickerDialog.OnDateSetListener dateSetListener;
	private TimePickerDialog.OnTimeSetListener timeSetListener;
	/**
	 * Formats with at most two decimals and drops trailing zeros: 7.0 becomes "7" and 7.25 stays
	 * "7.25".
	 */
	DecimalFormat newFormat;
	ArrayAdapter<String> subModeListSpinnerAdapter = null;
    ArrayAdapter<String> data1UnitSpinnerAdapter  = null;
    ArrayAdapter<String> data2UnitSpinnerAdapter  = null;
    ArrayAdapter<String> data3UnitSpinnerAdapter  = null;
   	/**
   	 * When true, onItemSelected writes each spinner choice to the debug log.
   	 */
   	private static final boolean      D = true;
    private static final String     TAG = "EasyHealthAddResult";
	/**
	 * Ids passed to showDialog by the date and time fields and switched on in onCreateDialog.
	 */
	private final int DATE_DIALOG_ID    = 1;
	private final int TIME_DIALOG_ID    = 2;
	boolean is24HourFormat  = false;
    boolean isEdit          = false;
    String  UserId          = null;
    /**
     * Text put into the three value fields by setData. These stay empty when adding, so a change
     * of measure type in add mode blanks the fields; in edit mode they hold the edited record's
     * values.
     */
    String  defaultData1    = "";
    String  defaultData2    = "";
    String  defaultData3    = "";
    
    String tempUnitString   = "";
    /**
     * Intent extra keys. The starting intent must carry extras, because onCreate reads the flag
     * from getExtras() without a null check; edit mode also needs the user id and
     * EasyHealthCommonUtils.editHealthRecord to be set.
     */
    public static final String IS_EDIT_KEY = "isEdit";
    public static final String USER_ID_KEY = "userId";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set first, so that leaving through cancel, back or any early finish reports
		// RESULT_CANCELED; only a successful insert or update replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.add_result);
		// A point as decimal separator in any locale, so that Float.valueOf reads the text back.
		newFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
		
		Bundle extras = getIntent().getExtras();
        isEdit = extras.getBoolean(IS_EDIT_KEY);
        if (isEdit == true) {
            ((TextView)findViewById(R.id.titletext)).setText("Edit Result");
            
			UserId = extras.getString(USER_ID_KEY);
			// The stored value goes through changeDataUnit for its measure type and is then cut to
			// two decimals by newFormat before it is shown. For example, a converted 7.0 formats
			// as "7", reads back as 7.0 and is shown as "7.0".
			float data1 = Float.valueOf(newFormat.format(changeDataUnit(
			        EasyHealthCommonUtils.editHealthRecord.measureType,
			        EasyHealthCommonUtils.editHealthRecord.data1)));
			float data2 = Float.valueOf(newFormat.format(changeDataUnit(
			        EasyHealthCommonUtils.editHealthRecord.measureType,
			        EasyHealthCommonUtils.editHealthRecord.data2)));
			try {
			    defaultData1 = Float.toString(data1);
			    defaultData2 = Float.toString(data2);
			} catch (Exception e) {
			}
        }

        // Read once here; onCreateDialog uses it to pick the clock style of the time picker.
        is24HourFormat = DateFormat.is24HourFormat(this);

        userRecordList = new ArrayList<UserRecord> ();
		measureDataTypeList = new ArrayList<String> ();
		data1UnitTypeList = new ArrayList<String> ();
		data2UnitTypeList = new ArrayList<String> ();
		data3UnitTypeList = new ArrayList<String> ();
		// The second and third unit lists start with one blank entry so their spinners are not
		// empty before setData fills them for blood pressure.
		data2UnitTypeList.add("");
		data3UnitTypeList.add("");
		subModeListSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, measureDataTypeList);
    	data1UnitSpinnerAdapter  = new ArrayAdapter<String>(this, R.layout.spinner_item, data1UnitTypeList);
    	data2UnitSpinnerAdapter  = new ArrayAdapter<String>(this, R.layout.spinner_item, data2UnitTypeList);
    	data3UnitSpinnerAdapter  = new ArrayAdapter<String>(this, R.layout.spinner_item, data3UnitTypeList);
        
        // The user list is handled in onQueryResult, which alone goes on to setClickListeners, so
        // the rest of the screen is not wired until users have loaded.
        queryUserRecord(true);
        
        return;
	}
	
	/**
	 * Builds every control that depends on the loaded users and attaches their listeners. It is
	 * called only from onQueryResult, after userRecordList and the user spinner are filled.
	 */
	private void setClickListeners() {
		Spinner userListSpinner = (Spinner)findViewById(R.id.userspinner); 
        userListSpinner.setOnItemSelectedListener(this);
        
        List<String> measureTypeList = new ArrayList<String>();
        int editModeSelectedItemPos = -1;
        // The label order fixes the spinner positions 0 to 5 that the edit checks below choose
        // from. Each label is also what mapMeasureTypeStringWithId receives on selection and at
        // save, so a label can't change unless that mapping changes with it.
        measureTypeList.add("Glucose");
        if (isEdit == true && EasyHealthCommonUtils.editHealthRecord.measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE) {
        	editModeSelectedItemPos = 0;
        }
        measureTypeList.add("BP");
        if (isEdit == true && EasyHealthCommonUtils.editHealthRecord.measureType == EasyHealthContract.MEASURE_TYPE_BP) {
        	editModeSelectedItemPos = 1;
        }
        measureTypeList.add("Cholesterol");
        if (isEdit == true && EasyHealthCommonUtils.editHealthRecord.measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL) {
        	editModeSelectedItemPos = 2;
        }
        measureTypeList.add("Uric Acid");
        if (isEdit == true && EasyHealthCommonUtils.editHealthRecord.measureType == EasyHealthContract.MEASURE_TYPE_URIC_ACID) {
        	editModeSelectedItemPos = 3;
        }
        measureTypeList.add("Hemoglobin");
        if (isEdit == true && EasyHealthCommonUtils.editHealthRecord.measureType == EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN) {
        	editModeSelectedItemPos = 4;
        }
        measureTypeList.add("Triglycerides");
        if (isEdit == true && EasyHealthCommonUtils.editHealthRecord.measureType == EasyHealthContract.MEASURE_TYPE_TRIGLYCERIDES) {
        	editModeSelectedItemPos = 5;
        }
        Spinner modeListSpinner = (Spinner)findViewById(R.id.modespinner);
        ArrayAdapter<String> modeListSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, measureTypeList);
        modeListSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeListSpinner.setAdapter(modeListSpinnerAdapter);
        // In edit mode the type is locked to the record's type. No selection listener is attached,
        // so setData is not triggered by the spinner and is called directly further down instead.
        if (isEdit == true && editModeSelectedItemPos >= 0) {
            modeListSpinner.setSelection(editModeSelectedItemPos);
            modeListSpinner.setBackgroundResource(R.drawable.editresult);
            modeListSpinner.setClickable(false);
        } else {
            modeListSpinner.setOnItemSelectedListener(this);
        }
        
        measureDataTypeList.add("Before Meal");
        measureDataTypeList.add("After Breakfast");
        measureDataTypeList.add("After Lunch");
        measureDataTypeList.add("After Dinner");
        Spinner subModeDataListSpinner = (Spinner)findViewById(R.id.submodespinner); 
        subModeListSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subModeDataListSpinner.setAdapter(subModeListSpinnerAdapter);
        // setSubModeSpinner clears the four labels just added and hides the spinner for any
        // measure type of 0 or above.
        if (isEdit == true) {
            setSubModeSpinner(EasyHealthCommonUtils.editHealthRecord.measureType);
            subModeDataListSpinner.setBackgroundResource(R.drawable.editresult);
            subModeDataListSpinner.setClickable(false);
        }
        
        final TextView dateText = (TextView)findViewById(R.id.edittextdate);
        // Starts from now when adding, or from the record's creation time when editing. This
        // calendar also supplies the hour and minute below.
        Calendar c = Calendar.getInstance();
        if (isEdit == true) {
            c.setTimeInMillis(EasyHealthCommonUtils.editHealthRecord.creationDate);
        }
        Year = c.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so March gives 2 and is stored as 3.
        Month = c.get(Calendar.MONTH) + 1;
        Day = c.get(Calendar.DAY_OF_MONTH);
        setDate(dateText, true, Year, Month, Day);
        dateText.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                 showDialog(DATE_DIALOG_ID);
             }
         });
        
        final TextView timeText = (TextView)findViewById(R.id.edittexttime);
        Hour = c.get(Calendar.HOUR_OF_DAY);
        Minute = c.get(Calendar.MINUTE);
        setTime(timeText, true, is24HourFormat, Hour, Minute);
        timeText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(TIME_DIALOG_ID);
            }
        });
        
        // Kept in fields because onCreateDialog hands them to the pickers. Each listener writes
        // the choice back to the shared fields and rewrites the matching text.
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year,
                    int monthOfYear, int dayOfMonth) {
                Year = year;
                // The picker also gives a 0-based month; the +1 keeps Month 1-based, as at
                // creation.
                Month = monthOfYear + 1;
                Day = dayOfMonth;
                TextView dateText = (TextView)findViewById(R.id.edittextdate);
                setDate(dateText, true, Year, Month, Day);
            }
        };
        
        timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay,
                    int minute) {
                Hour = hourOfDay;
                Minute = minute;
                TextView timeText = (TextView)findViewById(R.id.edittexttime);
                // Formats with the picker's own 24-hour setting, which matches the style
                // onCreateDialog chose.
                setTime(timeText, true, view.is24HourView(), Hour, Minute);
            }
        };
		
		((TextView)findViewById(R.id.datatext1)).setText("Result");
		// The preference defaults to true, so with no saved choice mg/dL, at position 0, stays
		// selected.
		boolean mg_dl_selected = EasyHealthCommonUtils.shPreferenceGetData(
                getApplicationContext(), 
                "mg_dl_selected", 
                true);
		data1UnitTypeList.add("mg/dL");
		data1UnitTypeList.add("mmol/L");
		Spinner data1spinner = (Spinner)findViewById(R.id.dataspinner1);
		data1UnitSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		data1spinner.setAdapter(data1UnitSpinnerAdapter);
	    // by default should be mg/dL so shouldnt have to do anythign here
		if (mg_dl_selected == false)
			data1spinner.setSelection(1);
		
		Spinner data2spinner = (Spinner)findViewById(R.id.dataspinner2);
		data2UnitSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		data2spinner.setAdapter(data2UnitSpinnerAdapter);
		LinearLayout data2Layout = (LinearLayout)findViewById(R.id.data2);
		// The second and third rows stay hidden until setData shows the second row for blood
		// pressure.
		data2Layout.setVisibility(View.GONE);
		
		Spinner data3spinner = (Spinner)findViewById(R.id.dataspinner3);
		data3UnitSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		data3spinner.setAdapter(data3UnitSpinnerAdapter);
		LinearLayout data3Layout = (LinearLayout)findViewById(R.id.data3);
		data3Layout.setVisibility(View.GONE);
		
		// Edit mode has no type listener, so the unit lists and the prefilled values are set here.
		if (isEdit == true) {
		    setData(EasyHealthCommonUtils.editHealthRecord.measureType);
		}
		
        ImageView saveImage = (ImageView)findViewById(R.id.save);
        saveImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Spinner data1spinner = (Spinner)findViewById(R.id.dataspinner1); 
                Spinner data2spinner = (Spinner)findViewById(R.id.dataspinner2); 
                String unit1 = "";
                String unit2 = "";
                try
                {
                    // Returns -1 when nothing is selected, and that case leaves the unit as "".
                    // Any other failure during the lookup is swallowed, with the unit again left
                    // empty.
                    if ( data1spinner.getSelectedItemPosition() >= 0)
                        unit1 = (data1UnitTypeList.get(data1spinner.getSelectedItemPosition()));
                    if (data2spinner.getSelectedItemPosition() >= 0)
                        unit2 = (data2UnitTypeList.get(data2spinner.getSelectedItemPosition()));
                } catch (Exception e){}
                
                EditText data1EditText = (EditText)findViewById(R.id.editdatatext1); 
                EditText data2EditText = (EditText)findViewById(R.id.editdatatext2); 
                EditText data3EditText = (EditText)findViewById(R.id.editdatatext3); 
                String data1Text = data1EditText.getText().toString();
                String data2Text = data2EditText.getText().toString();
                String data3Text = data3EditText.getText().toString();
                float result1 = 0.0f;
                float result2 = 0.0f;
                
                // An empty field leaves its result at 0.0; text that is no number, such as "."
                // alone, is refused.
                try {
                    if (!TextUtils.isEmpty(data1Text))
                        result1 = Float.parseFloat(data1Text);
                    if (!TextUtils.isEmpty(data2Text))
                        result2 = Float.parseFloat(data2Text);
                    // The third value is only checked for number format; the record always stores
                    // 0 for data3.
                    if (!TextUtils.isEmpty(data3Text))
                    	Float.parseFloat(data3Text);
                } catch (NumberFormatException e) {
                    EasyHealthCommonUtils.showToast(getApplicationContext(), "Invalid Reading");
                    return;
                }
                
                Spinner modeListSpinner = (Spinner)findViewById(R.id.modespinner);
                // Maps the visible label back to the measure type constant, so the whole
                // validation branch depends on the label list built above.
                String mode = measureTypeList.get(modeListSpinner.getSelectedItemPosition());
                int measureType = mapMeasureTypeStringWithId(mode);
                
                // Range checks always use the typed text in the unit on screen, while result1 and
                // result2 may be converted first. So the limits belong to the shown unit, but the
                // stored value is the converted one.
                if (measureType != EasyHealthContract.MEASURE_TYPE_GLUCOSE
                        && measureType != EasyHealthContract.MEASURE_TYPE_CHOLESTEROL
                        && measureType != EasyHealthContract.MEASURE_TYPE_TRIGLYCERIDES) {
                    if (measureType == EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN) { // for Hemoglobin
                        if (TextUtils.isEmpty(data1Text)) {
                            EasyHealthCommonUtils.showToast(getApplicationContext(), "Result can not be empty");
                            return;
                        }
                        if (!isPointOne(data1Text)) {
                            EasyHealthCommonUtils.showToast(
                                    getApplicationContext(), 
                                    "Can not enter the second or multiple decimal places");
                            return;
                        }
                        // Hemoglobin in mmol/L is scaled by the conversion factor and truncated to
                        // three decimals. For example, a product of 8.12345 becomes 8123.45, is
                        // floored to 8123 and gives 8.123.
                        if (mapUnitTypeStringWithId(unit1) == EasyHealthContract.MEASURE_UNIT_TYPE_MMOL_L) {
                            result1 = (float)(Math.floor(HEMOGLOBIN_MMOL_L_CONV_G_DL*result1*1000.0f) / 1000.0);
                        }
                        float minThres = 0;
                        float maxThres = 0;
                        if(data1spinner.getSelectedItem().toString()== "mmol/L") {
                            minThres = 1;
                            maxThres = 30.434782f;
                        }
                        else {
                            minThres = HEMOGLOBIN_MIN_THRES;
                            maxThres = HEMOGLOBIN_MAX_THRES;
                        }
                        // Both limits are inclusive; the message lists them with the unit name
                        // taken from the spinner.
                        if (Float.parseFloat(data1Text) < minThres || Float.parseFloat(data1Text) > maxThres) {
                            EasyHealthCommonUtils.showToast(
                                    getApplicationContext(), 
                                    "Invalid Reading: Allowed Range ( " + minThres + " - " + maxThres + " " + data1spinner.getSelectedItem().toString() + " )");
                            return;
                        }
                    } else if (measureType == EasyHealthContract.MEASURE_TYPE_URIC_ACID) { // for Uric Acid
                        if (TextUtils.isEmpty(data1Text)) {
                            EasyHealthCommonUtils.showToast(getApplicationContext(), "Result can not be empty");
                            return;
                        }
                        // Here the conversion runs the other way: a reading in mg/dL is scaled,
                        // while one in the second unit is stored as typed. Truncation is to two
                        // decimals.
                        if (mapUnitTypeStringWithId(unit1) == EasyHealthContract.MEASURE_UNIT_TYPE_MG_DL) {
                            result1 = (float)(Math.floor(URIC_ACID_MG_DL_CONV_UMOL_L*result1*100.0f) / 100.0);
                        }
                        float minThres = 0;
                        float maxThres = 0;
                        // In mg/dL one decimal place is allowed; in the second unit only whole
                        // numbers are.
                        if (data1spinner.getSelectedItem().toString()== "mg/dL") {
                            if (!isPointOne(data1Text)) {
                                EasyHealthCommonUtils.showToast(
                                        getApplicationContext(), 
                                        "Can not enter the second or multiple decimal places");
                                return;
                            }
                            minThres = 1;
                            maxThres = 39;
                        } else {
                            if (!isInteger(data1Text)) {
                                EasyHealthCommonUtils.showToast(
                                        getApplicationContext(), 
                                        "Please Enter Integer");
                                return;
                            }
                            minThres = URIC_ACID_MIN_THRES;
                            maxThres = URIC_ACID_MAX_THRES;
                        }
                        if (Float.parseFloat(data1Text) < minThres || Float.parseFloat(data1Text) > maxThres) {
                            EasyHealthCommonUtils.showToast(
                                    getApplicationContext(), 
                                    "Invalid Reading: Allowed Range ( " + minThres + " - " + maxThres + " " + data1spinner.getSelectedItem().toString() + " )");
                            return;
                        }
                    } else { // for BP
                        // Both pressures are required; each may use its own unit spinner, so each
                        // is checked and converted on its own.
                        if (TextUtils.isEmpty(data1Text) || TextUtils.isEmpty(data2Text)) {
                            EasyHealthCommonUtils.showToast(getApplicationContext(), "SBP or DBP can not be empty");
                            return;
                        }
                        float minThres = BP_MIN_THRES;
                        float maxThres = BP_MAX_THRES;
                        if (!TextUtils.isEmpty(data1Text)) {
                            if(mapUnitTypeStringWithId(unit1) == EasyHealthContract.MEASURE_UNIT_TYPE_K_PA) {
                                if (!isPointOne(data1Text)) {
                                    EasyHealthCommonUtils.showToast(
                                            getApplicationContext(), 
                                            "Can not enter the second or multiple decimal places");
                                    return;
                                }
                                // Readings in kPa replace the default mmHg limits and are
                                // converted with two-decimal truncation. For example, a product of
                                // 120.0067 becomes 12000.67, is floored to 12000 and gives 120.0.
                                minThres = 2.666666667f;
                                maxThres = 53.2f;
                                result1 = (float)(Math.floor(BP_K_PA_CONV_MM_HG*result1*100.0f) / 100.0);
                            } else {
                                if (!isInteger(data1Text)) {
                                    EasyHealthCommonUtils.showToast(
                                            getApplicationContext(), 
                                            "Please Enter Integer");
                                    return;
                                }
                            }
                            
                            if (Float.parseFloat(data1Text) < minThres || Float.parseFloat(data1Text) > maxThres) {
                                EasyHealthCommonUtils.showToast(
                                        getApplicationContext(), 
                                        "Invalid SBP Reading: Allowed Range ( " + minThres + " - " + maxThres + " " + data1spinner.getSelectedItem().toString() + " )");
                                return;
                            }
                        }
                        if (!TextUtils.isEmpty(data2Text)) {
                            if(mapUnitTypeStringWithId(unit2) == EasyHealthContract.MEASURE_UNIT_TYPE_K_PA) {
                                if (!isPointOne(data2Text)) {
                                    EasyHealthCommonUtils.showToast(
                                            getApplicationContext(), 
                                            "Can not enter the second or multiple decimal places");
                                    return;
                                }
                                minThres = 2.666666667f;
                                maxThres = 53.2f;
                                result2 = (float)(Math.floor(BP_K_PA_CONV_MM_HG*result2*100.0f) / 100.0);
                            } else {
                                if (!isInteger(data2Text)) {
                                    EasyHealthCommonUtils.showToast(
                                            getApplicationContext(), 
                                            "Please Enter Integer");
                                    return;
                                }
                                // DBP in mmHg keeps the mmHg limits even when SBP was in kPa.
                                minThres = BP_MIN_THRES;
                                maxThres = BP_MAX_THRES;
                            }
                            
                            if (Float.parseFloat(data2Text) < minThres || Float.parseFloat(data2Text) > maxThres) {
                                EasyHealthCommonUtils.showToast(
                                        getApplicationContext(), 
                                        "Invalid DBP Reading: Allowed Range ( " + minThres + " - " + maxThres + " " + data2spinner.getSelectedItem().toString() + " )");
                                return;
                            }
                        }
                    }
                } else {
                    // Glucose, Cholesterol and Triglycerides
                    if (TextUtils.isEmpty(data1Text)) {
                        EasyHealthCommonUtils.showToast(getApplicationContext(), "Result can not be empty");
                       return;
                    }
                    
                    // Only readings in mmol/L are scaled and truncated to two decimals; a reading
                    // in mg/dL is stored as typed.
                    if(mapUnitTypeStringWithId(unit1) == EasyHealthContract.MEASURE_UNIT_TYPE_MMOL_L) {
                        if (measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE) {
                            result1 = (float)(Math.floor(GLUCOSE_MMOL_L_CONV_MG_DL*result1*100.0f) / 100.0);
                        }
                        else if (measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL)
                            result1 = (float)(Math.floor(CHOLESTEROL_MMOL_L_CONV_MG_DL*result1*100.0f) / 100.0);
                        else
                            result1 = (float)(Math.floor(TRIGLYCERIDES_MMOL_L_CONV_MG_DL*result1*100.0f) / 100.0);
                    }
                    float minThres = 0;
                    float maxThres = 0;
                    // Each type chooses its limits by the unit on screen: one decimal place with
                    // its own limits in mmol/L, whole numbers with the superclass limits
                    // otherwise.
                    if (measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE) {
                        if (data1spinner.getSelectedItem().toString()== "mmol/L") {
                            if (!isPointOne(data1Text)) {
                                EasyHealthCommonUtils.showToast(
                                        getApplicationContext(), 
                                        "Can not enter the second or multiple decimal places");
                                return;
                            }
                            minThres = 1f;
                            maxThres = 55.5f;
                        }
                        else {
                            if (!isInteger(data1Text)) {
                                EasyHealthCommonUtils.showToast(
                                        getApplicationContext(), 
                                        "Please Enter Integer");
                                return;
                            }
                            minThres = GLUCOSE_MIN_THRES;
                            maxThres = GLUCOSE_MAX_THRES;
                        }
                    } else if (measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL) {
                        if (data1spinner.getSelectedItem().toString()== "mmol/L") {
                            if (!isPointOne(data1Text)) {
                                EasyHealthCommonUtils.showToast(
                                        getApplicationContext(), 
                                        "Can not enter the second or multiple decimal places");
                                return;
                            }
                            minThres = 1;
                            maxThres = 20.662012f;
                        }
                        else {
                            if (!isInteger(data1Text)) {
                                EasyHealthCommonUtils.showToast(
                                        getApplicationContext(), 
                                        "Please Enter Integer");
                                return;
                            }
                            minThres = CHOLESTEROL_MIN_THRES;
                            maxThres = CHOLESTEROL_MAX_THRES;
                        }
                    } else if (data1spinner.getSelectedItem().toString()== "mmol/L") {
                        if (!isPointOne(data1Text)) {
                            EasyHealthCommonUtils.showToast(
                                    getApplicationContext(), 
                                    "Can not enter the second or multiple decimal places");
                            return;
                        }
                        minThres = 0.7905585f;
                        maxThres = 6.7762156f;
                    } else {
                        if (!isInteger(data1Text)) {
                            EasyHealthCommonUtils.showToast(
                                    getApplicationContext(), 
                                    "Please Enter Integer");
                            return;
                        }
                        minThres = TRIGLYCERIDES_MIN_THRES;
                        maxThres = TRIGLYCERIDES_MAX_THRES;
                    }
                    if (Float.parseFloat(data1Text) < minThres || Float.parseFloat(data1Text) > maxThres) {
                        EasyHealthCommonUtils.showToast(
                                getApplicationContext(), 
                                "Invalid Reading: Allowed Range ( " + minThres + " - " + maxThres + " " + data1spinner.getSelectedItem().toString() +")");
                        return;
                    }
                }
                // Seconds and milliseconds are zeroed, so a time picked in the current minute lies
                // a little in the past and passes the future check.
                Calendar measureRecordCalender = Calendar.getInstance();
                measureRecordCalender.set(Year, Month-1, Day, Hour, Minute, 0);
                measureRecordCalender.set(Calendar.MILLISECOND, 0);
                
                // A positive difference means the chosen time is in the past. Any negative value,
                // even by one millisecond, is refused as a future date.
                long diffInTime = Calendar.getInstance().getTimeInMillis() - measureRecordCalender.getTimeInMillis();
                // 548 days × 86,400,000 ms = 47,347,200,000 ms. The long operands keep the product
                // from overflowing int, whose limit is about 2.1 billion.
                long maxHealthRecordTimeInMS = EasyHealthCommonUtils.maxHealthRecordDays * (long)(24 * 60 * 60 * 1000);
                
                if (diffInTime < 0) {
                    EasyHealthCommonUtils.showToast(getApplicationContext(), "Result can not be added for a future date");
                } else if (diffInTime > maxHealthRecordTimeInMS) {
                    EasyHealthCommonUtils.showToast(getApplicationContext(), "Result can not be older than 548 days");
                } else {
                    // Only a reading that passes every check reaches this point. When editing, the
                    // record keeps its id and measureDataType; everything else is rebuilt from the
                    // form.
                    HealthRecord healthRecord = new HealthRecord();
                    if (isEdit == true) {
                        healthRecord.id = new String(EasyHealthCommonUtils.editHealthRecord.id);
                        healthRecord.measureDataType = EasyHealthCommonUtils.editHealthRecord.measureDataType;
                    }
                    healthRecord.userName = new String(userRecordList.get(userListSelectedItemPos).userName);
                    // Both dates take the chosen measurement time, including when editing.
                    healthRecord.creationDate = measureRecordCalender.getTimeInMillis();
                    healthRecord.modificationDate = measureRecordCalender.getTimeInMillis();
                    healthRecord.data1 = result1;
                    healthRecord.data2 = result2;
                    healthRecord.data3 = 0;
                    healthRecord.measureType = measureType;
                    healthRecord.modelType = EasyHealthContract.MODEL_TYPE_TALVELIA;
                    // The user id is read with Integer.parseInt, so user ids must be numeric
                    // strings. The outcome comes back in onInsertResult or onUpdateResult.
                    if (isEdit == false) {
                        insertHealthRecord(
                                Integer.parseInt(userRecordList.get(userListSelectedItemPos).id),
                                healthRecord);
                    } else {
                        updateHealthRecord(
                                Integer.parseInt(userRecordList.get(userListSelectedItemPos).id),
                                healthRecord);
                    }
                }
                return;
            }
        });
        
        ImageView cancelImage = (ImageView)findViewById(R.id.cancel);
        cancelImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                return;
            }
        });
		return;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    // The Activity calls this the first time showDialog asks for an id and reuses that dialog
	    // afterwards. The pickers therefore start from the shared fields only once, and after that
	    // they keep their own last value.
	    Dialog dialog = null;
	    switch (id) {
	    case DATE_DIALOG_ID:
	        // set date picker to the selected date
	        dialog = new DatePickerDialog(this, dateSetListener,
	                Year, Month-1, Day);
	        break;
	    case TIME_DIALOG_ID:
	        if (is24HourFormat) {
	            dialog = new TimePickerDialog(this, timeSetListener,
	                    Hour, Minute, true);
	        } else {
	            dialog = new TimePickerDialog(this, timeSetListener,
	                    Hour, Minute, false);
	        }
	        break;
	    // Unknown ids give a null dialog.
	    default:
	        break;
	    }
	    return dialog;
	}

	/**
	 * Any measure type of 0 or above empties the sub-mode labels and hides their spinner. A
	 * negative type, which is what an unknown label is expected to map to, leaves it alone.
	 */
	private void setSubModeSpinner(int measureType) {
		if (measureType < 0) {
			return;
		}
		Spinner subModeListSpinner = (Spinner)findViewById(R.id.submodespinner); 
		measureDataTypeList.clear();
		subModeListSpinner.setVisibility(View.GONE);
	}
	
	/**
	 * Rebuilds the unit spinners and row labels for one measure type, then refills the value
	 * fields from the defaults. A negative type returns before anything is cleared.
	 */
	private void setData(int measureType) {
		if (measureType < 0) {
			return;
		}
		Spinner data1spinner = (Spinner)findViewById(R.id.dataspinner1); 
		Spinner data2spinner = (Spinner)findViewById(R.id.dataspinner2); 
		TextView data1Text = (TextView)findViewById(R.id.datatext1);
		TextView data2Text = (TextView)findViewById(R.id.datatext2);
		EditText data1EditText = (EditText)findViewById(R.id.editdatatext1);
		EditText data2EditText = (EditText)findViewById(R.id.editdatatext2);
		EditText data3EditText = (EditText)findViewById(R.id.editdatatext3);
		LinearLayout data1Layout = (LinearLayout)findViewById(R.id.data1); 
		LinearLayout data2Layout = (LinearLayout)findViewById(R.id.data2); 
		LinearLayout data3Layout = (LinearLayout)findViewById(R.id.data3);

		// first clear all the previous spinner selections so that the new set
		// of units and items can be filled below
		data1UnitTypeList.clear();
		data2UnitTypeList.clear();
		data3UnitTypeList.clear();
		
		// Single-value types show one Result row, and the saved preference picks the starting unit
		// at position 0 or 1. For every type except weight the first entry is a mass-per-volume
		// unit; weight offers kg and lbs.
		if ((measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE)
                 || (measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL)
                 || (measureType == EasyHealthContract.MEASURE_TYPE_TRIGLYCERIDES)
                 || (measureType == EasyHealthContract.MEASURE_TYPE_URIC_ACID)
                 || (measureType == EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN)
                 || (measureType == EasyHealthContract.MEASURE_TYPE_WEIGHT)) {
           data1Text.setText("Result");
           if ((measureType == EasyHealthContract.MEASURE_TYPE_GLUCOSE)
                   || (measureType == EasyHealthContract.MEASURE_TYPE_CHOLESTEROL)
                   || (measureType == EasyHealthContract.MEASURE_TYPE_TRIGLYCERIDES)) {
                 boolean mg_dl_selected = EasyHealthCommonUtils.shPreferenceGetData(
                         getApplicationContext(), 
                         "mg_dl_selected", 
                         true);
                 data1UnitTypeList.add("mg/dL");
                 data1UnitTypeList.add("mmol/L");
                 data1UnitSpinnerAdapter.notifyDataSetChanged();
                 if (mg_dl_selected == true) {
                     data1spinner.setSelection(0);
                 } else {
                     data1spinner.setSelection(1);
                 }
           }
           else if (measureType == EasyHealthContract.MEASURE_TYPE_HEMOGLOBIN){
               boolean g_dl_selected = EasyHealthCommonUtils.shPreferenceGetData(
                        getApplicationContext(), 
                        "mg_dl_selected", 
                        true);
                    data1UnitTypeList.add("g/dL");
                    data1UnitTypeList.add("mmol/L");
                    data1UnitSpinnerAdapter.notifyDataSetChanged();
                    if (g_dl_selected == true) {
                        data1spinner.setSelection(0);
                    } else {
                        data1spinner.setSelection(1);
                    }
           }
           else if (measureType == EasyHealthContract.MEASURE_TYPE_URIC_ACID) {
                boolean mg_dl_selected = EasyHealthCommonUtils.shPreferenceGetData(
                        getApplicationContext(), 
                        "mg_dl_selected", 
                        true);
                data1UnitTypeList.add("mg/dL");
                data1UnitTypeList.add("\u00b5mol/L");
                data1UnitSpinnerAdapter.notifyDataSetChanged();
                if (mg_dl_selected == true) {
                    data1spinner.setSelection(0);
                } else {
                    data1spinner.setSelection(1);
                }
           }
           else {
                boolean kg_selected = EasyHealthCommonUtils.shPreferenceGetData(
                        getApplicationContext(), 
                        "kg_selected", 
                        true);
                data1UnitTypeList.add("kg");
                data1UnitTypeList.add("lbs");
                data1UnitSpinnerAdapter.notifyDataSetChanged();
                if (kg_selected == true) {
                    data1spinner.setSelection(0);
                } else {
                    data1spinner.setSelection(1);
                }
           }
           data1Layout.setVisibility(View.VISIBLE);
           data2Layout.setVisibility(View.GONE);
           data3Layout.setVisibility(View.GONE);
		}
		else if (measureType == EasyHealthContract.MEASURE_TYPE_BP) {
		    // by default kPa selected is false, so bp display unit is in mmHg 
		    data1Text.setText("SBP");
		    data2Text.setText("DBP");
            boolean kPa_selected = EasyHealthCommonUtils.shPreferenceGetData(
                    getApplicationContext(), 
                    "kPa_selected", 
                    false);
            data1UnitTypeList.add("kPa");
            data1UnitTypeList.add("mmHg");
            data2UnitTypeList.add("kPa");
            data2UnitTypeList.add("mmHg");
            data1UnitSpinnerAdapter.notifyDataSetChanged();
            data2UnitSpinnerAdapter.notifyDataSetChanged();
            if (kPa_selected == true) {
                data1spinner.setSelection(0);
                data2spinner.setSelection(0);
            } else {
                data1spinner.setSelection(1);
                data2spinner.setSelection(1);
            }
            data1Layout.setVisibility(View.VISIBLE);
            data2Layout.setVisibility(View.VISIBLE);
		}
		// Fill the fields with the values saved for editing
		data1EditText.setText(defaultData1);
		data2EditText.setText(defaultData2);
		data3EditText.setText(defaultData3);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
    		long id) {
    	// Both the user and the type spinners report here, and the spinner's view id tells them
    	// apart.
    	String spinnerText = parent.getItemAtPosition(position).toString();
    	switch(parent.getId()){
    	case R.id.userspinner:{
    		if (D) {
    			Log.d(TAG, "onItemSelected: (Select User Spinner) selected at position (" + position + ") with value: " + spinnerText);
        	}
    		// Stored for the save handler. It indexes userRecordList, which holds the same users
    		// in the same order as this spinner.
    		userListSelectedItemPos = position;
    		break;
    	}
    	case R.id.modespinner:{
    		if (D) {
    			Log.d(TAG, "onItemSelected: (Select User Spinner) selected at position (" + position + ") with value: " + spinnerText);
        	}
    		// The label goes through the same mapping as at save, so the unit rows always match
    		// the type that will be validated.
    		setSubModeSpinner(mapMeasureTypeStringWithId(spinnerText));
    		setData(mapMeasureTypeStringWithId(spinnerText));
    		break;
    	}
    	}
    	
    }
    
    @Override
	public void onNothingSelected(AdapterView<?> arg0) { return; }
    
    @Override
    public void onQueryResult(int token, ArrayList<?> recordList) {
		if (recordList != null && recordList.isEmpty() != true) {
			int numUserRecord = recordList.size();
			int numUserExist = 0;
			// The saved default user id; "-1" stands for none here and is also written back when
			// the default user is found deleted.
			String defaultUserId = EasyHealthCommonUtils.shPreferenceGetData(
					getApplicationContext(),
					"default_user",
					"-1");
			int defaultUserIdIndex = -1;
	    	List<String> userList = new ArrayList<String> ();
	    	Spinner userListSpinner = (Spinner)findViewById(R.id.userspinner); 
		    
			for (int userRecordIndex = 0; userRecordIndex < numUserRecord; userRecordIndex++) {
				UserRecord userRecord = (UserRecord) recordList.get(userRecordIndex);
				// Only users whose deleteFlag is 0 are kept. Their index counter numUserExist
				// matches spinner positions, so with users [A deleted, B, C] and default C, C gets
				// index 1.
				if (userRecord.deleteFlag == 0) {
					userRecordList.add(userRecord);
					userList.add(userRecord.userName);

					// A user id passed in for editing takes priority over the default-user
					// preference.
					if (TextUtils.isEmpty(UserId) != true) {
					    if (UserId.equals(userRecord.id) == true) {
                            defaultUserIdIndex = numUserExist;
                        }
					} else if (defaultUserId.equals(userRecord.id) == true) {
						defaultUserIdIndex = numUserExist;
					}
					numUserExist++;
				} else if (defaultUserId.equals(userRecord.id) == true) {
					EasyHealthCommonUtils.shPreferenceSetData(
							getApplicationContext(),
							"default_user",
							"-1");
				}
			}
        	
			// Every returned user is deleted, so the user menu opens in a new task, as when the
			// list is empty, and this screen closes.
			if (numUserExist < 1) {
				Intent userMenuIntent = new Intent(getApplicationContext(), EasyHealthUserMenu.class);
				userMenuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(userMenuIntent);
				finish();
				
				return;
			}
	    	// create ArrayAdapter using the user list.  
			ArrayAdapter<String> userListSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, userList);
			// Specify the layout to use when the list of choices appears  
			userListSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
			// Apply the adapter to the spinner  
			userListSpinner.setAdapter(userListSpinnerAdapter);
			// When editing, the user can't be changed; the spinner is only restyled and made
			// unclickable.
			if (isEdit == true) {
	              userListSpinner.setBackgroundResource(R.drawable.editresult);
	              userListSpinner.setClickable(false);
			}
			// If neither id matches a kept user, the spinner keeps its first entry.
			if (defaultUserIdIndex >= 0) {
				userListSpinner.setSelection(defaultUserIdIndex);
			}
			// Runs only after the user spinner has its adapter, so the save handler has users to
			// pick from.
			setClickListeners();
		} else {
			Intent userMenuIntent = new Intent(getApplicationContext(), EasyHealthUserMenu.class);
			userMenuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(userMenuIntent);
			
			finish();
		}
    }

    @Override
    public void onInsertResult(int token, boolean insertResult) {
        // Success sets RESULT_OK over the initial RESULT_CANCELED. Either way a toast reports the
        // outcome and the screen closes.
        if (insertResult == true) {
            EasyHealthCommonUtils.showToast(getApplicationContext(), 
                    "Health Record stored successfully");
            // Set result OK so the caller knows a new record has been added
            setResult(RESULT_OK);
         } else {
            EasyHealthCommonUtils.showToast(getApplicationContext(), "Health Record addition failure");
         }
         finish();
    }
    
    @Override
    public void onDeleteResult(int token, boolean deleteResult) {
        // dont do anything
    }
    
    @Override
    public void onUpdateResult(int token, boolean updateResult) {
        // Same pattern as onInsertResult: RESULT_OK only on success, and the screen closes in both
        // cases.
        if (updateResult == true) {
            EasyHealthCommonUtils.showToast(getApplicationContext(), 
                    "Health Record updated successfully");
            // Set result OK so the caller knows the record has been updated
            setResult(RESULT_OK);
         } else {
            EasyHealthCommonUtils.showToast(getApplicationContext(), "Health Record update failure");
         }
         finish();
    }
}
