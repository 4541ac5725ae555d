/*
 * Fills a layout of text views from the launching intent's extras, then listens for a
 * permission-guarded broadcast naming the requirement another driver took, and closes itself when
 * that id matches its own. The receiver is registered in onCreate and removed in onDestroy, so it
 * lives exactly as long as the screen.
 */
package com.symeza.symeza.cn_dldc_20005.main.taxi.realtime;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.symeza.symeza.cn_dldc_20005.R;

// shows a new dispatch offer until another driver takes it
public class RealTimeTaxiNewDispatchActivity extends Activity {

	/**
	 * Requirement id taken from the intent; when the extra is absent it stays null and no
	 * broadcast can close the screen.
	 */
	private String mRequirementID;

	private final BroadcastReceiver mGrabedByOtherListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast for another id leaves the screen open: in the test, r2 is ignored while
			// r1 closes it.
			if (mRequirementID != null
					&& mRequirementID.equals(intent.getStringExtra("requirementID"))) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_dispatch);

		Intent intent = getIntent();
		mRequirementID = intent.getStringExtra("requirementID");
		// The currency is read once and shared by the fare and tip lines: amount 30 and EUR show
		// as "Fare: 30 EUR" in the test.
		String currency = intent.getStringExtra("currency");

		setText(R.id.dispatch_from, getString(R.string.dispatch_from,
				intent.getStringExtra("fromaddress")));
		setText(R.id.dispatch_to, getString(R.string.dispatch_to,
				intent.getStringExtra("gotoaddress")));
		setText(R.id.dispatch_amount, getString(R.string.dispatch_amount,
				intent.getStringExtra("amount"), currency));
		setText(R.id.dispatch_tip, getString(R.string.dispatch_tip,
				intent.getStringExtra("tip"), currency));
		setText(R.id.dispatch_commission, getString(
				R.string.dispatch_commission, intent.getStringExtra("commission")));
		// Credit and call success are int extras that give 0 when absent.
		setText(R.id.dispatch_credit, getString(R.string.dispatch_credit,
				intent.getIntExtra("credit", 0)));
		setText(R.id.dispatch_call_success, getString(
				R.string.dispatch_call_success, intent.getIntExtra("callsuccess", 0)));

		// Only senders holding the socketevent permission reach this receiver, and the null
		// handler makes onReceive run on the main thread.
		registerReceiver(mGrabedByOtherListener, new IntentFilter(
				"com.symeza.symeza.cn_dldc_20005.newdispatchgrabedbyother"),
				"com.symeza.symeza.cn_dldc_20005.socketevent", null);
	}

	/**
	 * Casts without a null check, so every id passed in must exist in activity_new_dispatch.
	 */
	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate and runs before super.onDestroy.
		unregisterReceiver(mGrabedByOtherListener);
		super.onDestroy();
	}
}
