/*
 * Entry activity that hands off to a long-running service and the main screen and keeps nothing on
 * screen itself.
 */
package com.symeza.symeza.cn_dldc_20005;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.symeza.symeza.cn_dldc_20005.main.Content;
import com.symeza.symeza.cn_dldc_20005.websocket.CoreService;

// the launcher: starts CoreService and opens the main screen
public class SymeZa extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, CoreService.class));
		startActivity(new Intent(this, Content.class));
		// Finishing at once keeps this activity out of the back stack.
		finish();
	}
}
