package com.talvelia.easyHealthPro;

// SKELETON: compile placeholder, replaced by its issue's owner.
public class SyncHealthRecord {
	public int status;
	public boolean sync;
	public EasyHealthDBHelperActivity.HealthRecord healthRecord;
	public SyncHealthRecord(String recordString, int status, EasyHealthDBHelperActivity.HealthRecord healthRecord) {
		this.status = status;
		this.healthRecord = healthRecord;
	}
}
