/*
 * Holds the fixed names and codes that callers use to address and read four record tables through
 * Android content URIs: health records, shopping records, user records and reminder records. The
 * outer class defines the URI authority and integer codes with matching display strings for
 * measure types, measure sub-types, units, sexes and user keys. Each nested class adds the table's
 * column names, content URIs, MIME types, default sort order and SQLite table name. The class
 * holds only constants, so nothing here keeps state or needs calls in any order.
 */
package com.talvelia.easyHealthPro;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Final, with a private constructor and only static members, so it serves purely as a namespace of
 * constants.
 */
public final class EasyHealthContract {
	// This class cannot be instantiated
	private EasyHealthContract() {
	}

	/**
	 * Every URI in the nested classes is built as SCHEME + AUTHORITY + path. The authority is the
	 * part Android uses to pick the content provider, so changing it moves every URI at once.
	 */
	public static final String AUTHORITY = "com.bioptic.provider.EasyHealthPro";
	private static final String SCHEME = "content://";
	
	/**
	 * Only two model codes exist, 0 and 1, meant for the modelType column of EasyHealthRecord.
	 */
	public static final int MODEL_TYPE_DEFAULT = 0;
	public static final int MODEL_TYPE_TALVELIA = 1;
	
	/**
	 * Measure type codes run without gaps from 0 to 8.
	 */
	public static final int MEASURE_TYPE_DEFAULT = 0;
	public static final int MEASURE_TYPE_GLUCOSE = 1;
	public static final int MEASURE_TYPE_BP = 2;
	public static final int MEASURE_TYPE_CHOLESTEROL = 3;
	public static final int MEASURE_TYPE_URIC_ACID = 4;
	public static final int MEASURE_TYPE_HEMOGLOBIN = 5;
	public static final int MEASURE_TYPE_WEIGHT = 6;
	public static final int MEASURE_TYPE_HbA1c = 7;
	public static final int MEASURE_TYPE_TRIGLYCERIDES = 8;
	/**
	 * One greater than the highest code (TRIGLYCERIDES = 8). A loop such as i < MEASURE_TYPE_MAX
	 * therefore visits every measure type, and the value can size an array indexed by code.
	 */
	public static final int MEASURE_TYPE_MAX = 9;
	/**
	 * The display strings pair with the integer codes by name only. No table here maps one to the
	 * other, so callers have to do that conversion.
	 */
	public static final String MEASURE_TYPE_DEFAULT_STR = "Default";
	public static final String MEASURE_TYPE_GLUCOSE_STR = "Glucose";
	public static final String MEASURE_TYPE_BP_STR = "BP";
	public static final String MEASURE_TYPE_CHOLESTEROL_STR = "Cholesterol";
	public static final String MEASURE_TYPE_URIC_ACID_STR = "Uric Acid";
	public static final String MEASURE_TYPE_HEMOGLOBIN_STR = "Hemoglobin";
	public static final String MEASURE_TYPE_WEIGHT_STR = "Weight";
	public static final String MEASURE_TYPE_HbA1c_STR = "HbA1c";
	public static final String MEASURE_TYPE_TRIGLYCERIDES_STR = "Triglycerides";
	
	/**
	 * Data-type codes qualify a measurement within its measure type. Apart from the shared 0
	 * default, each group has its own range: glucose 1-4, blood pressure 5-7, cholesterol 8-11,
	 * weight 12-14. A data-type value alone therefore shows which measure group it belongs to.
	 */
	public static final int MEASURE_DATA_TYPE_DEFAULT = 0;
	public static final int MEASURE_DATA_TYPE_GLU_BEFORE_MEAL = 1;
	public static final int MEASURE_DATA_TYPE_GLU_AFTER_BREAKFAST = 2;
	public static final int MEASURE_DATA_TYPE_GLU_AFTER_LUNCH = 3;
	public static final int MEASURE_DATA_TYPE_GLU_AFTER_DINNER = 4;
	public static final String MEASURE_DATA_TYPE_DEFAULT_STR = "";
	public static final String MEASURE_DATA_TYPE_GLU_BEFORE_MEAL_STR = "Before Meal";
	public static final String MEASURE_DATA_TYPE_GLU_AFTER_BREAKFAST_STR = "After Breakfast";
	public static final String MEASURE_DATA_TYPE_GLU_AFTER_LUNCH_STR = "After Lunch";
	public static final String MEASURE_DATA_TYPE_GLU_AFTER_DINNER_STR = "After Dinner";
	/**
	 * This label has no matching integer code among the glucose data types.
	 */
	public static final String MEASURE_DATA_TYPE_GLU_NONE_STR = "none";
	
	/**
	 * Blood-pressure parts continue the numbering from 5, right after the glucose codes end at 4.
	 */
	public static final int MEASURE_DATA_TYPE_BP_SBP = 5;
	public static final int MEASURE_DATA_TYPE_BP_DBP = 6;
	public static final int MEASURE_DATA_TYPE_BP_PULSE = 7;
	public static final String MEASURE_DATA_TYPE_BP_SBP_STR = "SBP";
	public static final String MEASURE_DATA_TYPE_BP_DBP_STR = "DBP";
	public static final String MEASURE_DATA_TYPE_BP_PULSE_STR = "Pulse";
	

	/**
	 * Code 8 here is the cholesterol total, but 8 is also MEASURE_TYPE_TRIGLYCERIDES. The two code
	 * sets overlap, so the column a value comes from decides its meaning.
	 */
	public static final int MEASURE_DATA_TYPE_CHOLESTEROL_TOTAL = 8;
	public static final int MEASURE_DATA_TYPE_CHOLESTEROL_LDL = 9;
	public static final int MEASURE_DATA_TYPE_CHOLESTEROL_HDL = 10;
	public static final int MEASURE_DATA_TYPE_CHOLESTEROL_TRIGLYCERIDES = 11;
	public static final String MEASURE_DATA_TYPE_CHOLESTEROL_TOTAL_STR = "Total";
	public static final String MEASURE_DATA_TYPE_CHOLESTEROL_LDL_STR = "LDL";
	public static final String MEASURE_DATA_TYPE_CHOLESTEROL_HDL_STR = "HDL";
	/**
	 * Same text as MEASURE_TYPE_TRIGLYCERIDES_STR, so turning the label "Triglycerides" back into
	 * a code needs to know whether a measure type or a data type is meant.
	 */
	public static final String MEASURE_DATA_TYPE_CHOLESTEROL_TRIGLYCERIDES_STR = "Triglycerides";

	/**
	 * Weight qualifiers take 12 to 14, the last range of the data-type codes.
	 */
	public static final int MEASURE_DATA_TYPE_WEIGHT_BEFORE_EXCERCISE = 12;
	public static final int MEASURE_DATA_TYPE_WEIGHT_AFTER_EXCERCISE = 13;
	public static final int MEASURE_DATA_TYPE_WEIGHT_OTHER = 14;
	public static final String MEASURE_DATA_TYPE_WEIGHT_BEFORE_EXCERCISE_STR = "Before Exercise";
	public static final String MEASURE_DATA_TYPE_WEIGHT_AFTER_EXCERCISE_STR = "After Exercise";
	public static final String MEASURE_DATA_TYPE_WEIGHT_OTHER_STR = "Other";

	/**
	 * Unit codes run from 0 to 12, with DEFAULT (0) paired with an empty label.
	 */
	public static final int MEASURE_UNIT_TYPE_DEFAULT = 0;
	public static final int MEASURE_UNIT_TYPE_KG = 1;
	public static final int MEASURE_UNIT_TYPE_LBS = 2;
	public static final int MEASURE_UNIT_TYPE_INCH = 3;
	public static final int MEASURE_UNIT_TYPE_CM = 4;
	public static final int MEASURE_UNIT_TYPE_K_PA = 5;
	public static final int MEASURE_UNIT_TYPE_MM_HG = 6;
	public static final int MEASURE_UNIT_TYPE_UMOL_L = 7;
	public static final int MEASURE_UNIT_TYPE_G_DL = 8;
	public static final int MEASURE_UNIT_TYPE_MG_DL = 9;
	public static final int MEASURE_UNIT_TYPE_MMOL_L = 10;
	public static final int MEASURE_UNIT_TYPE_PERCENT = 11;
	public static final int MEASURE_UNIT_TYPE_BEATS_M = 12;
	public static final String MEASURE_UNIT_TYPE_DEFAULT_STR = "";
	public static final String MEASURE_UNIT_TYPE_KG_STR = "kg";
	public static final String MEASURE_UNIT_TYPE_LBS_STR = "lbs";
	public static final String MEASURE_UNIT_TYPE_INCH_STR = "inch";
	public static final String MEASURE_UNIT_TYPE_CM_STR = "cm";
	public static final String MEASURE_UNIT_TYPE_K_PA_STR = "kPa";
	public static final String MEASURE_UNIT_TYPE_MM_HG_STR = "mmHg";
	public static final String MEASURE_UNIT_TYPE_UMOL_L_STR = "\u00b5mol/L";
	public static final String MEASURE_UNIT_TYPE_G_DL_STR = "g/dL";
	public static final String MEASURE_UNIT_TYPE_MG_DL_STR = "mg/dL";
	public static final String MEASURE_UNIT_TYPE_MMOL_L_STR = "mmol/L";
	public static final String MEASURE_UNIT_TYPE_PERCENT_STR = "%";
	public static final String MEASURE_UNIT_TYPE_BEATS_M_STR = "beats/m";

	/**
	 * Sex is defined both as integer IDs (male 0, female 1) and as lowercase strings, and each
	 * form needs its own comparison.
	 */
	public static final int SEX_MALE_ID = 0;
	public static final int SEX_FEMALE_ID = 1;
	public static final String SEX_FEMALE = "female";
	public static final String SEX_MALE = "male";
	
	/**
	 * These keys are exactly the suffixes of the per-user path constants in EasyHealthRecord, for
	 * example "/hRecord" + "user1" gives "/hRecorduser1".
	 */
	public static final String USER1 = "user1";
	public static final String USER2 = "user2";
	public static final String USER3 = "user3";
	public static final String USER4 = "user4";
	public static final String USER5 = "user5";
	public static final String USER6 = "user6";
	public static final String USER7 = "user7";
	public static final String USER8 = "user8";

    /**
     * Implementing BaseColumns supplies the standard _ID and _COUNT column names, so the row id
     * column is EasyHealthRecord._ID rather than a constant declared here.
     */
    public static final class EasyHealthRecord implements BaseColumns {
		// This class cannot be instantiated
    	private EasyHealthRecord() {}
    	
    	/**
    	 * Used as the final part of both MIME type strings below. It differs from the SQLite name
    	 * in TABLE_NAME.
    	 */
    	public static final String HEALTH_RECORD = "hRecord";
    	/**
    	 * The values come from the MODEL_TYPE_* codes in the outer class.
    	 */
    	public static final String COLUMN_NAME_MODEL_TYPE = "modelType";
    	/**
    	 * Holds a MEASURE_TYPE_* code, and the next column holds a MEASURE_DATA_TYPE_* code.
    	 * Because those two code sets overlap, the two must be read together.
    	 */
    	public static final String COLUMN_NAME_MEASURE_TYPE = "measureType";
    	public static final String COLUMN_NAME_MEASURE_DATA_TYPE = "measureDataType";
        public static final String COLUMN_NAME_CREATE_DATE = "created";	// Created Date
        public static final String COLUMN_NAME_MODIFICATION_DATE = "modified";	// Modified Date
    	/**
    	 * Both "user" and "userName" are stored here, so a record carries a user key and a name
    	 * side by side.
    	 */
    	public static final String COLUMN_NAME_USER = "user";
    	/**
    	 * EasyHealthUserRecord also declares COLUMN_NAME_USER_NAME but maps it to "name". The
    	 * owning class must be qualified, or the wrong column string is used.
    	 */
    	public static final String COLUMN_NAME_USER_NAME = "userName";
    	/**
    	 * Four generic value columns. Nothing in this class ties a slot to a particular measure or
    	 * data type.
    	 */
    	public static final String COLUMN_NAME_DATA1 = "data1";
    	public static final String COLUMN_NAME_DATA2 = "data2";
    	public static final String COLUMN_NAME_DATA3 = "data3";
    	public static final String COLUMN_NAME_DATA4 = "data4";
    	
        public static final int H_RECORD_ID_PATH_POSITION = 1;

        // Path parts used for content URIs
        private static final String PATH_H_RECORD = "/hRecord";
        /**
         * Each user has its own path segment rather than a query parameter, so a user's records
         * live at a distinct URI.
         */
        private static final String PATH_H_RECORD_USER1 = "/hRecorduser1";
        private static final String PATH_H_RECORD_USER2 = "/hRecorduser2";
        private static final String PATH_H_RECORD_USER3 = "/hRecorduser3";
        private static final String PATH_H_RECORD_USER4 = "/hRecorduser4";
        private static final String PATH_H_RECORD_USER5 = "/hRecorduser5";
        private static final String PATH_H_RECORD_USER6 = "/hRecorduser6";
        private static final String PATH_H_RECORD_USER7 = "/hRecorduser7";
        private static final String PATH_H_RECORD_USER8 = "/hRecorduser8";
        /**
         * The trailing slash marks these as bases that get a row id appended after them.
         */
        private static final String PATH_H_RECORD_USER1_ID = "/hRecorduser1/";
        private static final String PATH_H_RECORD_USER2_ID = "/hRecorduser2/";
        private static final String PATH_H_RECORD_USER3_ID = "/hRecorduser3/";
        private static final String PATH_H_RECORD_USER4_ID = "/hRecorduser4/";
        private static final String PATH_H_RECORD_USER5_ID = "/hRecorduser5/";
        private static final String PATH_H_RECORD_USER6_ID = "/hRecorduser6/";
        private static final String PATH_H_RECORD_USER7_ID = "/hRecorduser7/";
        private static final String PATH_H_RECORD_USER8_ID = "/hRecorduser8/";

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI =  Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD);      
        public static final Uri CONTENT_URI_USER1 =  Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER1);
        public static final Uri CONTENT_URI_USER2 =  Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER2);
        public static final Uri CONTENT_URI_USER3 =  Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER3);
        public static final Uri CONTENT_URI_USER4 =  Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER4);
        public static final Uri CONTENT_URI_USER5 =  Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER5);
        public static final Uri CONTENT_URI_USER6 =  Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER6);
        public static final Uri CONTENT_URI_USER7 =  Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER7);
        public static final Uri CONTENT_URI_USER8 =  Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER8);
        
        // Base URI for content ID, to add a path segment to the base URI
        public static final Uri CONTENT_ID_USER1_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER1_ID);
        /**
         * Each base is the per-user path with a trailing slash, matching the USERn keys in order
         * from user1 to user8.
         */
        public static final Uri CONTENT_ID_USER2_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER2_ID);
        public static final Uri CONTENT_ID_USER3_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER3_ID);
        public static final Uri CONTENT_ID_USER4_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER4_ID);
        public static final Uri CONTENT_ID_USER5_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER5_ID);
        public static final Uri CONTENT_ID_USER6_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER6_ID);
        public static final Uri CONTENT_ID_USER7_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER7_ID);
        public static final Uri CONTENT_ID_USER8_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER8_ID);
        
        // An Uri pattern to match ID, including ID in the path
        public static final Uri CONTENT_ID_USER1_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER1_ID + "/#");
        public static final Uri CONTENT_ID_USER2_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER2_ID + "/#");
        public static final Uri CONTENT_ID_USER3_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER3_ID + "/#");
        public static final Uri CONTENT_ID_USER4_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER4_ID + "/#");
        public static final Uri CONTENT_ID_USER5_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER5_ID + "/#");
        public static final Uri CONTENT_ID_USER6_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER6_ID + "/#");
        public static final Uri CONTENT_ID_USER7_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER7_ID + "/#");
        public static final Uri CONTENT_ID_USER8_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_H_RECORD_USER8_ID + "/#");
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of records.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.bioptic."+HEALTH_RECORD;

        /**
         * The MIME type of a single record.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.bioptic."+HEALTH_RECORD;
        
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_MODIFICATION_DATE + " DESC";
        
        /**
         * Name of the SQLite table, distinct from the URI segment "hRecord", so renaming one does
         * not rename the other.
         */
        public static final String TABLE_NAME = "health_record";
    }

    /**
     * Implements BaseColumns like the other record classes, giving it an _ID column. It has a
     * single URI path, with no per-user split.
     */
    public static final class EasyHealthShoppingRecord implements BaseColumns {
		// This class cannot be instantiated
    	private EasyHealthShoppingRecord() {}
    	
    	/**
    	 * URI path segment and MIME suffix for shopping records.
    	 */
    	public static final String HEALTH_SHOPPING = "hShoppingRecord";
    	/**
    	 * Uses the same "created" and "modified" column names as the other tables.
    	 */
    	public static final String COLUMN_NAME_CREATE_DATE = "created";	// Created Date
    	public static final String COLUMN_NAME_MODIFICATION_DATE = "modified";	// Modified Date
    	/**
    	 * The same "deleteFlag" column name appears in the user and reminder tables. No flag
    	 * values are defined in this contract.
    	 */
    	public static final String COLUMN_NAME_DELETE_FLAG = "deleteFlag";	// Delete Flag
    	
        /**
         * The string "name" is shared with the user and reminder tables' name columns, so only the
         * table gives it meaning.
         */
        public static final String COLUMN_NAME_SHOPPING_NAME = "name";
        public static final String COLUMN_NAME_SHOPPING_LOCATION = "location";
        public static final String COLUMN_NAME_SHOPPING_PHONE_NUMBER = "phoneNumber";
        public static final String COLUMN_NAME_SHOPPING_WEBSITE = "website";
    	public static final String COLUMN_NAME_SHOPPING = "shopping";
    	
        public static final int H_SHOPPING_ID_PATH_POSITION = 1;

        // Path parts used for content URIs
        private static final String PATH_H_SHOPPING = "/hShoppingRecord";
        /**
         * Base for building single-record URIs by appending a row id after the slash.
         */
        private static final String PATH_H_SHOPPING_ID = "/hShoppingRecord/";

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI =  Uri.parse(SCHEME + AUTHORITY + PATH_H_SHOPPING);      

        // Base URI for content ID, to add a path segment to the base URI
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_H_SHOPPING_ID);

        // An Uri pattern to match ID, including ID in the path
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_H_SHOPPING_ID + "/#");
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of records.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.bioptic."+HEALTH_SHOPPING;

        /**
         * The MIME type of a single record.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.bioptic."+HEALTH_SHOPPING;
        
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_SHOPPING + " DESC";
        
        /**
         * SQLite table name, separate from the URI segment "hShoppingRecord".
         */
        public static final String TABLE_NAME = "health_shopping_record";
    }

    /**
     * Holds per-user profile columns. Its default sort order uses the "user" column.
     */
    public static final class EasyHealthUserRecord implements BaseColumns {
		// This class cannot be instantiated
    	private EasyHealthUserRecord() {}
    	
    	/**
    	 * URI path segment and MIME suffix for user records.
    	 */
    	public static final String HEALTH_USER = "hUserRecord";
    	public static final String COLUMN_NAME_CREATE_DATE = "created";	// Created Date
    	public static final String COLUMN_NAME_MODIFICATION_DATE = "modified";	// Modified Date
    	public static final String COLUMN_NAME_DELETE_FLAG = "deleteFlag";	// Delete Flag
    	
        /**
         * Maps to "name", whereas EasyHealthRecord.COLUMN_NAME_USER_NAME maps to "userName". Same
         * constant name, different column.
         */
        public static final String COLUMN_NAME_USER_NAME = "name";
        public static final String COLUMN_NAME_AGE = "age";
        public static final String COLUMN_NAME_WEIGHT = "weight";
        public static final String COLUMN_NAME_HEIGHT = "height";
        /**
         * The outer class offers both SEX_*_ID integers and SEX_MALE/SEX_FEMALE strings, and
         * nothing here fixes which form this column stores.
         */
        public static final String COLUMN_NAME_SEX = "sex";
        public static final String COLUMN_NAME_PASSWORD = "password";
        public static final String COLUMN_NAME_BIRTHDATE = "birthdate";
    	/**
    	 * Same column string, "user", as EasyHealthRecord.COLUMN_NAME_USER.
    	 */
    	public static final String COLUMN_NAME_USER = "user";
    	
        public static final int H_USER_ID_PATH_POSITION = 1;

        // Path parts used for content URIs
        private static final String PATH_H_USER = "/hUserRecord";
        /**
         * Base with a trailing slash, used to form single-user URIs.
         */
        private static final String PATH_H_USER_ID = "/hUserRecord/";

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI =  Uri.parse(SCHEME + AUTHORITY + PATH_H_USER);      

        // Base URI for content ID, to add a path segment to the base URI
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_H_USER_ID);

        // An Uri pattern to match ID, including ID in the path
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_H_USER_ID + "/#");
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of records.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.bioptic."+HEALTH_USER;

        /**
         * The MIME type of a single record.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.bioptic."+HEALTH_USER;
        
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_USER + " DESC";
        
        /**
         * SQLite table name, separate from the URI segment "hUserRecord".
         */
        public static final String TABLE_NAME = "health_user_record";
    }

    /**
     * Besides its columns, this class defines the category, repeat type and on/off codes that
     * reminder rows use.
     */
    public static final class EasyHealthReminderRecord implements BaseColumns {
		// This class cannot be instantiated
    	private EasyHealthReminderRecord() {}
    	
    	/**
    	 * URI path segment and MIME suffix for reminder records.
    	 */
    	public static final String HEALTH_REMINDER = "hReminderRecord";
        /**
         * Holds one of the REMINDER_CATEGORY_* codes below.
         */
        public static final String COLUMN_NAME_REMINDER_CATEGORY = "category";
        /**
         * Holds one of the REMINDER_TYPE_* repeat codes below.
         */
        public static final String COLUMN_NAME_REMINDER_TYPE = "type";
        public static final String COLUMN_NAME_REMINDER_TOKEN = "token";
        public static final String COLUMN_NAME_REMINDER_SHOPPING_ID = "shoppingId";
        public static final String COLUMN_NAME_REMINDER_TIME = "time";
    	/**
    	 * REMINDER_STATUS_OFF (0) and REMINDER_STATUS_ON (1) below supply the two values and
    	 * labels that match this flag.
    	 */
    	public static final String COLUMN_NAME_ONOFF_FLAG = "onOffFlag";
        /**
         * The string "name" is also used by the shopping and user tables.
         */
        public static final String COLUMN_NAME_REMINDER_NAME = "name";
    	public static final String COLUMN_NAME_REMINDER = "reminder";
    	public static final String COLUMN_NAME_CREATE_DATE = "created";	// Created Date
    	public static final String COLUMN_NAME_MODIFICATION_DATE = "modified";	// Modified Date
    	public static final String COLUMN_NAME_DELETE_FLAG = "deleteFlag";	// Delete Flag
    	
    	/**
    	 * Category codes run without gaps from 0 to 5, with OTHER as the last code.
    	 */
    	public static final int REMINDER_CATEGORY_STRIP_EXPIRATION = 0;
    	public static final int REMINDER_CATEGORY_APPOINTMENT = 1;
    	public static final int REMINDER_CATEGORY_PRODUCT_PURCHAGE = 2;
    	public static final int REMINDER_CATEGORY_TAKE_MEDICINE = 3;
    	public static final int REMINDER_CATEGORY_SYNC_RESULT = 4;
    	public static final int REMINDER_CATEGORY_OTHER = 5;
    	public static final String REMINDER_CATEGORY_STRIP_EXPIRATION_STR = "Strip Expiration";
    	public static final String REMINDER_CATEGORY_APPOINTMENT_STR = "Appointment";
    	/**
    	 * The label is spelled "Purchase" although the constant name is spelled PURCHAGE, so
    	 * searching by label text and by constant name give different hits.
    	 */
    	public static final String REMINDER_CATEGORY_PRODUCT_PURCHAGE_STR = "Product Purchase";
    	public static final String REMINDER_CATEGORY_TAKE_MEDICINE_STR = "Medicine Intake";
    	public static final String REMINDER_CATEGORY_SYNC_RESULT_STR = "Sync Result";
    	public static final String REMINDER_CATEGORY_OTHER_STR = "Other";
    	
    	/**
    	 * Repeat codes run from 0 to 5, ordered from one-time through to monthly.
    	 */
    	public static final int REMINDER_TYPE_ONCE = 0;
    	public static final int REMINDER_TYPE_DAILY = 1;
    	public static final int REMINDER_TYPE_AFTER_2_DAY = 2;
    	public static final int REMINDER_TYPE_WEEKLY = 3;
    	public static final int REMINDER_TYPE_FORTNIGHTLY = 4;
    	public static final int REMINDER_TYPE_MONTHLY = 5;
    	public static final String REMINDER_TYPE_ONCE_STR = "One Time";
    	public static final String REMINDER_TYPE_DAILY_STR = "Daily";
    	public static final String REMINDER_TYPE_AFTER_2_DAY_STR = "Alternate Days";
    	public static final String REMINDER_TYPE_WEEKLY_STR = "Weekly";
    	public static final String REMINDER_TYPE_FORTNIGHTLY_STR = "Every 2 Weeks";
    	public static final String REMINDER_TYPE_MONTHLY_STR = "Monthly";
    	
    	/**
    	 * OFF is 0 and ON is 1, with matching uppercase labels.
    	 */
    	public static final int REMINDER_STATUS_OFF = 0;
    	public static final int REMINDER_STATUS_ON = 1;
    	public static final String REMINDER_STATUS_OFF_STR = "OFF";
    	public static final String REMINDER_STATUS_ON_STR = "ON";

        public static final int H_REMINDER_ID_PATH_POSITION = 1;

        // Path parts used for content URIs
        private static final String PATH_H_REMINDER = "/hReminderRecord";
        /**
         * Base with a trailing slash for single-reminder URIs.
         */
        private static final String PATH_H_REMINDER_ID = "/hReminderRecord/";

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI =  Uri.parse(SCHEME + AUTHORITY + PATH_H_REMINDER);      

        // Base URI for content ID, to add a path segment to the base URI
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_H_REMINDER_ID);

        // An Uri pattern to match ID, including ID in the path
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_H_REMINDER_ID + "/#");
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of records.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.bioptic."+HEALTH_REMINDER;

        /**
         * The MIME type of a single record.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.bioptic."+HEALTH_REMINDER;
        
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_REMINDER + " DESC";
        
        /**
         * SQLite table name, separate from the URI segment "hReminderRecord".
         */
        public static final String TABLE_NAME = "health_reminder_record";
    }
}
