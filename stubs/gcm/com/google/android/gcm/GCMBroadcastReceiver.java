/*
 * Stand-in for GCM's client library (not served by a reachable registry): the receiver that the manifest
 * declares for the push service's broadcasts. It hands each one on to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setComponent(new ComponentName(context, context.getPackageName() + ".GCMIntentService"));
		// Unlike GCM's library, no wake lock is taken before the service starts.
		context.startService(intent);
	}
}
