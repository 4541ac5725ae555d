/*
 * Screen with no code of its own, which task-finished notifications open.
 */
package com.symeza.symeza.cn_dldc_20005.main.realtime.rider;

import android.app.Activity;

public class RealTimeRiderRateForDriverActivity extends Activity {
}
