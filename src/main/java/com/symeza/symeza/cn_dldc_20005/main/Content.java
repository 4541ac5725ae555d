/*
 * Main screen whose static CONTENT_STATUS starts at STATUS_ON_PROGRESS and then follows the
 * lifecycle that StatusActivity reports.
 */
package com.symeza.symeza.cn_dldc_20005.main;

import com.symeza.symeza.cn_dldc_20005.base.StatusActivity;
import com.symeza.symeza.cn_dldc_20005.websocket.CoreService;

public class Content extends StatusActivity {

	public static int CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;

	@Override
	protected void setContentStatus(int status) {
		CONTENT_STATUS = status;
	}
}
