/*
 * Leaves all work to GCMIntentService's static helpers, passing itself as the context; when
 * nothing is pending, onResume shows nothing.
 */
package com.bralevia.punjabi.softkeyboard;

import android.app.Activity;

/**
 * The screen that the push notification opens: it shows the pending message each time it comes to the front.
 */
public class SoftKeyboard extends Activity {
	@Override
	protected void onResume() {
		super.onResume();
		if (GCMIntentService.checkPendingNotification(this)) {
			GCMIntentService.displayNotification(this);
		}
	}
}
