/*
 * Refuses binding by returning null and does nothing else, so starting it shows nothing.
 */
package com.symeza.symeza.cn_dldc_20005.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// a notification whose tap should do nothing points at this
public class EmptyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
