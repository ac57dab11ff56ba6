package com.talvelia.easyHealthPro;

// SKELETON: compile placeholder, replaced by its issue's owner.
public class ReminderRecord {
	public String id;
	public int reminder;
	public String name;
	public int deleteFlag;
	public int onOffFlag;
	public int reminderCategory;
	public int reminderType;
	public String shoppingItemId;
	public int reminderToken;
	public long reminderTime;
	public long creationDate;
	public long modificationDate;
	public ReminderRecord(String id, int reminder, String name, int deleteFlag, int onOffFlag, int reminderCategory, int reminderType, String shoppingItemId, int reminderToken, long reminderTime, long creationDate, long modificationDate) {
	}
}
