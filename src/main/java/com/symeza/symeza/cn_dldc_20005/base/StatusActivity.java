/*
 * Base screen that reports its lifecycle stage through setContentStatus: front while resumed,
 * background while paused, and in-progress again once destroyed.
 */
package com.symeza.symeza.cn_dldc_20005.base;

import android.app.Activity;

import com.symeza.symeza.cn_dldc_20005.websocket.CoreService;

// a screen whose CONTENT_STATUS CoreService reads to choose what a notification opens
public abstract class StatusActivity extends Activity {

	/**
	 * Subclasses store the value in their own static CONTENT_STATUS.
	 */
	protected abstract void setContentStatus(int status);

	@Override
	protected void onResume() {
		super.onResume();
		setContentStatus(CoreService.STATUS_FRONT);
	}

	@Override
	protected void onPause() {
		super.onPause();
		setContentStatus(CoreService.STATUS_BACKGROUND);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setContentStatus(CoreService.STATUS_ON_PROGRESS);
	}
}
