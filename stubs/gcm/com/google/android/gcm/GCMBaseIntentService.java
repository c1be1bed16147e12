/*
 * Stand-in for GCM's client library (not served by a reachable registry): the base class that
 * GCMIntentService extends. It hands the REGISTRATION and RECEIVE broadcasts to the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract String[] getSenderIds(Context context);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (intent.hasExtra("registration_id")) {
			onRegistered(context, intent.getStringExtra("registration_id"));
		} else if (intent.hasExtra("error")) {
			// Every error reaches onError here; GCM's library instead retries
			// SERVICE_NOT_AVAILABLE with backoff through onRecoverableError.
			onError(context, intent.getStringExtra("error"));
		} else if (intent.hasExtra("unregistered")) {
			onUnregistered(context, intent.getStringExtra("unregistered"));
		}
	}
}
