/*
 * Runs one screen that switches between a list of shopping places and an edit form. Database work
 * goes through the inherited query, update and delete calls, and each answer arrives in an
 * on*Result callback. Every query answer rebuilds shoppingRecordList and the list rows, and each
 * save or delete answer queries again. The add button takes a free slot from that list, showForm
 * binds it to editShoppingRecord, and save writes the form back into it and sends an update.
 * Tapping a place's name opens EasyHealthShowShoppingItem with the place's id.
 */
package com.talvelia.easyHealthPro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the active shopping places (deleteFlag 0) and adds, edits and deletes them. A new place
 * fills the first free slot through updateShoppingRecord. Each query result stores the count of
 * active places under num_shopping.
 */
public class EasyHealthShoppingMenu extends EasyHealthDBHelperActivity 
{
	private static final String TAG = "EasyHealthShoppingMenu";
	private static final boolean D = true;

	/**
	 * Every slot from the last query, free ones included.
	 */
	ArrayList<ShoppingRecord> shoppingRecordList = new ArrayList<ShoppingRecord>();
	/**
	 * The slot the form writes to: a free one when adding, the chosen place when editing.
	 */
	ShoppingRecord editShoppingRecord = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shopping_menu);

		findViewById(R.id.shoppingadd).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if (D) Log.d(TAG, "Add shopping place clicked");
				// Takes the first free slot in query order. Before the first query answers the
				// list is empty, so the toast below is shown.
				ShoppingRecord freeRecord = null;
				for (ShoppingRecord shoppingRecord : shoppingRecordList) {
					if (shoppingRecord.deleteFlag != 0) {
						freeRecord = shoppingRecord;
						break;
					}
				}
				if (freeRecord == null) {
					EasyHealthCommonUtils.showToast(getApplicationContext(), "No free slot... delete a shopping place to add one");
					return;
				}
				// These fields are cleared on the shared slot object. Cancel leaves them cleared,
				// but deleteFlag is untouched, so the slot stays free.
				freeRecord.name = "";
				freeRecord.location = "";
				freeRecord.phoneNumber = "";
				freeRecord.website = "";
				freeRecord.creationDate = System.currentTimeMillis();
				showForm(freeRecord);
			}
		});

		ImageView saveImage = (ImageView) findViewById(R.id.save);
		saveImage.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Trimming makes a name of only spaces count as empty; the other fields may be
				// left empty.
				String name = ((EditText) findViewById(R.id.shoppingname)).getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					EasyHealthCommonUtils.showToast(getApplicationContext(), "Name can not be empty");
					return;
				}
				editShoppingRecord.name = name;
				editShoppingRecord.location = ((EditText) findViewById(R.id.shoppinglocation)).getText().toString().trim();
				editShoppingRecord.phoneNumber = ((EditText) findViewById(R.id.shoppingphone)).getText().toString().trim();
				editShoppingRecord.website = ((EditText) findViewById(R.id.shoppingwebsite)).getText().toString().trim();
				editShoppingRecord.modificationDate = System.currentTimeMillis();
				// The answer comes back in onUpdateResult.
				updateShoppingRecord(editShoppingRecord);
			}
		});

		ImageView cancelImage = (ImageView) findViewById(R.id.cancel);
		cancelImage.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Form edits are dropped, because only the save handler copies widget values into
				// the record.
				showList();
			}
		});

		queryShoppingRecord();
	}

	private void showForm(ShoppingRecord shoppingRecord) 
	{
		// The save handler writes into this object, which is also the one held in
		// shoppingRecordList.
		editShoppingRecord = shoppingRecord;
		((EditText) findViewById(R.id.shoppingname)).setText(shoppingRecord.name);
		((EditText) findViewById(R.id.shoppinglocation)).setText(shoppingRecord.location);
		((EditText) findViewById(R.id.shoppingphone)).setText(shoppingRecord.phoneNumber);
		((EditText) findViewById(R.id.shoppingwebsite)).setText(shoppingRecord.website);
		((TextView) findViewById(R.id.titletext)).setText(TextUtils.isEmpty(shoppingRecord.name) ? "Add Shopping Place" : "Edit Shopping Place");
		// The list and the form share the screen, and only one is visible at a time.
		findViewById(R.id.shoppinglistlayout).setVisibility(View.GONE);
		findViewById(R.id.shoppingform).setVisibility(View.VISIBLE);
	}

	private void showList() 
	{
		// The form is no longer bound to any record.
		editShoppingRecord = null;
		((TextView) findViewById(R.id.titletext)).setText("Shopping Places");
		findViewById(R.id.shoppingform).setVisibility(View.GONE);
		findViewById(R.id.shoppinglistlayout).setVisibility(View.VISIBLE);
	}

	private void confirmDelete(final ShoppingRecord shoppingRecord) 
	{
		// Nothing is deleted unless the positive button is pressed.
		new AlertDialog.Builder(this)
			.setMessage("Delete " + shoppingRecord.name + "?")
			.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteShoppingRecord(shoppingRecord);
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
	}

	@Override
	public void onQueryResult(int token, ArrayList<?> recordList) 
	{
		if (D) Log.d(TAG, "onQueryResult token: " + token);
		// The list and the views are rebuilt from scratch on each answer.
		shoppingRecordList.clear();
		LinearLayout listLayout = (LinearLayout) findViewById(R.id.shoppinglist);
		listLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		int numShopping = 0;
		if (recordList != null) {
			for (Object record : recordList) {
				final ShoppingRecord shoppingRecord = (ShoppingRecord) record;
				// Free slots are kept for the add button but get no row on screen.
				shoppingRecordList.add(shoppingRecord);
				if (shoppingRecord.deleteFlag != 0) {
					continue;
				}
				numShopping++;
				View itemView = inflater.inflate(R.layout.shopping_list_item, listLayout, false);
				TextView nameText = (TextView) itemView.findViewById(R.id.shoppingitemname);
				nameText.setText(shoppingRecord.name);
				nameText.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent showShoppingIntent = new Intent(getApplicationContext(), EasyHealthShowShoppingItem.class);
						// The detail screen receives the place's row id under
						// "ShoppingDetailRecId".
						showShoppingIntent.putExtra("ShoppingDetailRecId", shoppingRecord.id);
						startActivity(showShoppingIntent);
					}
				});
				itemView.findViewById(R.id.shoppingitemedit).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showForm(shoppingRecord);
					}
				});
				itemView.findViewById(R.id.shoppingitemdelete).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						confirmDelete(shoppingRecord);
					}
				});
				listLayout.addView(itemView);
			}
		}
		// Only active places are counted.
		EasyHealthCommonUtils.shPreferenceSetData(getApplicationContext(), "num_shopping", numShopping);
	}

	/**
	 * This screen never inserts; new places reuse free slots through update.
	 */
	@Override
	public void onInsertResult(int token, boolean insertResult) 
	{
	}

	@Override
	public void onDeleteResult(int token, boolean deleteResult) 
	{
		if (deleteResult) {
			EasyHealthCommonUtils.showToast(getApplicationContext(), "Shopping place deleted");
		} else {
			EasyHealthCommonUtils.showToast(getApplicationContext(), "Shopping place deletion failure");
		}
		// Querying again shows the freed slot as free, so add can reuse it.
		queryShoppingRecord();
	}

	@Override
	public void onUpdateResult(int token, boolean updateResult) 
	{
		if (updateResult) {
			EasyHealthCommonUtils.showToast(getApplicationContext(), "Shopping place saved successfully");
			showList();
		} else {
			// On failure the form stays open with its values, and the list is still refreshed
			// below.
			EasyHealthCommonUtils.showToast(getApplicationContext(), "Shopping place save failure");
		}
		queryShoppingRecord();
	}
}
