package com.talvelia.easyHealthPro;

/**
 * One record read from a meter, as EasyHealthSync lists it. status: 0 parsed, 1 new, 2 duplicate,
 * 3 added, 4 date error, 5 out of bound; sync is true while the user has it ticked for saving.
 */
public class SyncHealthRecord {
	public int status;
	public boolean sync;
	public EasyHealthDBHelperActivity.HealthRecord healthRecord;

	public SyncHealthRecord(String recordString, int status, EasyHealthDBHelperActivity.HealthRecord healthRecord) {
		this.status = status;
		this.healthRecord = healthRecord;
	}
}
