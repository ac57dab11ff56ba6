/*
 * Shows one shopping place and makes its phone and website tappable. onCreate reads the record id,
 * attaches both click listeners and then calls queryShoppingRecord, inherited from
 * EasyHealthDBHelperActivity. The record comes back through onQueryResult, which fills the four
 * text views. It also copies the phone and website into the fields the listeners read, so a tap
 * only acts once that answer has been shown.
 */
package com.talvelia.easyHealthPro;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the shopping place whose id the ShoppingDetailRecId extra carries; opened from the
 * shopping menu and from a reminder notification. Tapping its phone number calls it, tapping its
 * website opens it. Without an id, or when the place is gone, the screen closes.
 */
public class EasyHealthShowShoppingItem extends EasyHealthDBHelperActivity 
{
	private static final String TAG = "EasyHealthShowShoppingItem";
	private static final boolean D = true;

	/**
	 * Shared by onQueryResult, which writes them, and the click listeners, which read them; they
	 * stay empty until a record has been shown.
	 */
	String phoneNumber = "";
	String website = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_shopping_item);

		String shoppingRecId = getIntent().getStringExtra("ShoppingDetailRecId");
		if (D) Log.d(TAG, "ShoppingDetailRecId: " + shoppingRecId);
		// isEmpty covers both a missing extra (null) and an empty one; returning here skips the
		// listeners and the query.
		if (TextUtils.isEmpty(shoppingRecId)) {
			finish();
			return;
		}

		findViewById(R.id.shoppingdetailphone).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Ignores taps before the query has answered and for a place stored without a
				// phone number.
				if (!TextUtils.isEmpty(phoneNumber)) {
					EasyHealthCommonUtils.makeCall(EasyHealthShowShoppingItem.this, phoneNumber);
				}
			}
		});
		findViewById(R.id.shoppingdetailwebsite).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if (!TextUtils.isEmpty(website)) {
					EasyHealthCommonUtils.OpenWebsite(EasyHealthShowShoppingItem.this, website);
				}
			}
		});

		// Runs last, so the listeners exist by the time onQueryResult can fill the fields they
		// read.
		queryShoppingRecord(shoppingRecId);
	}

	@Override
	public void onQueryResult(int token, ArrayList<?> recordList) 
	{
		// The cast and get(0) are reached only when the list holds exactly one record. Two
		// matching records close the screen just as none would, and so does a single record whose
		// deleteFlag is nonzero.
		if (recordList == null || recordList.size() != 1 || ((ShoppingRecord) recordList.get(0)).deleteFlag != 0) {
			if (D) Log.d(TAG, "shopping place not found: close");
			finish();
			return;
		}
		ShoppingRecord shoppingRecord = (ShoppingRecord) recordList.get(0);
		phoneNumber = shoppingRecord.phoneNumber;
		website = shoppingRecord.website;
		((TextView) findViewById(R.id.shoppingdetailname)).setText(shoppingRecord.name);
		((TextView) findViewById(R.id.shoppingdetaillocation)).setText(shoppingRecord.location);
		((TextView) findViewById(R.id.shoppingdetailphone)).setText(phoneNumber);
		((TextView) findViewById(R.id.shoppingdetailwebsite)).setText(website);
	}

	/**
	 * Only a query is issued here, so the insert, delete and update callbacks have nothing to
	 * handle.
	 */
	@Override
	public void onInsertResult(int token, boolean insertResult) 
	{
	}

	@Override
	public void onDeleteResult(int token, boolean deleteResult) 
	{
	}

	@Override
	public void onUpdateResult(int token, boolean updateResult) 
	{
	}
}
