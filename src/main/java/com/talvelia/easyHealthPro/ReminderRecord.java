package com.talvelia.easyHealthPro;

/**
 * One reminder slot as the reminder table holds it. Both EasyHealthDBHelperActivity and
 * EasyHealthAlarmService build it from a query row; updateReminderRecord writes it back.
 */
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
		this.id = id;
		this.reminder = reminder;
		this.name = name;
		this.deleteFlag = deleteFlag;
		this.onOffFlag = onOffFlag;
		this.reminderCategory = reminderCategory;
		this.reminderType = reminderType;
		this.shoppingItemId = shoppingItemId;
		this.reminderToken = reminderToken;
		this.reminderTime = reminderTime;
		this.creationDate = creationDate;
		this.modificationDate = modificationDate;
	}
}
