/*
 * Runs GCMIntentService and SoftKeyboard under Robolectric against a local SOAP server that a new
 * EmsWebService starts before each test. A push takes the app's own route: deliver broadcasts a
 * GCM intent, idles the main looper so the receiver starts the service, then runs that started
 * intent through the service on this thread. open builds on deliver by launching SoftKeyboard from
 * the posted notification's saved intent and returning the dialog it shows. click presses one of
 * that dialog's buttons and reports any activity the press started. Web-service calls are checked
 * through the records the server keeps, in the order they arrived.
 */
package com.bralevia.punjabi.softkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;

import ems.EmsWebService;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private EmsWebService webService;

	/** WS_URL stays: the JVM's proxy setting points it at the web service's stand-in. */
	@Before
	public void startWebService() throws Exception {
		webService = new EmsWebService();
		// The port is read back from the running server because EmsWebService binds to whichever
		// port is free.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(webService.port()));
	}

	@After
	public void stopWebService() {
		webService.stop();
		// Cleared so the proxy setting does not outlast this test's server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** As Google's push service: the manifest's receiver starts the service, which handles the broadcast. */
	private void deliver(String action, String... extras) {
		// Extras are read as name, value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException; the category carries the package name, as GCM broadcasts
		// do.
		Intent intent = new Intent("com.google.android.c2dm.intent." + action).addCategory(app.getPackageName());
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		// Idling delivers the broadcast, whose receiver only starts the service; the started
		// intent is then taken and handled here, so every effect of the push has happened when
		// deliver returns.
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
	}

	private Notification notification() {
		// Only the notification posted under id 0 is looked at.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	/** Pushes a message, then opens SoftKeyboard from its notification; returns the dialog it shows. */
	private AlertDialog open(String subject, String url) {
		deliver("RECEIVE", "subject", subject, "message", "Hello", "url", url);
		// The activity gets the intent saved in the notification's PendingIntent, as tapping it
		// would send; setup runs create, start and resume, and resume is where the dialog appears.
		Robolectric.buildActivity(SoftKeyboard.class, shadowOf(notification().contentIntent).getSavedIntent()).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.ime_name), shadowOf(dialog).getTitle());
		assertEquals("Hello", shadowOf(dialog).getMessage());
		return dialog;
	}

	/**
	 * Checks the button's label before pressing it, idles so any started activity or toast is
	 * posted, and returns the next started activity, or null when the press started none.
	 */
	private Intent click(AlertDialog dialog, int which, int label) {
		Button button = dialog.getButton(which);
		assertEquals(app.getString(label), button.getText().toString());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void registrationKeepsKeyAndSendsItToWebService() {
		deliver("REGISTRATION", "registration_id", "key-1");
		assertEquals("key-1", GCMIntentService.getSessionPushKey(app));
		// The first record shows the SOAP call the registration makes, with ncat_id 5.
		assertEquals(Map.of("method", "AddNotificationUserkey", "ncat_id", "5", "nuser_key", "key-1"), webService.records.get(0));

		// With the server stopped the web-service call fails, yet the new key is still kept.
		webService.stop();
		deliver("REGISTRATION", "registration_id", "key-2");
		assertEquals("key-2", GCMIntentService.getSessionPushKey(app));
	}

	@Test
	public void pushMessageIsKeptAndNotified() {
		// The message stays pending until a dialog button clears it.
		deliver("RECEIVE", "subject", "news", "message", "Version 2 is out", "url", "");
		assertTrue(GCMIntentService.checkPendingNotification(app));
		Notification note = notification();
		assertEquals(R.drawable.icon_en_us, note.icon);
		assertEquals(app.getString(R.string.ime_name), shadowOf(note).getContentTitle().toString());
		assertEquals("Version 2 is out", shadowOf(note).getContentText().toString());
		assertEquals(SoftKeyboard.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void errorIsLoggedAndUnregisteredChangesNothing() {
		deliver("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		// Neither an error nor an unregistered broadcast stores a key or calls the web service;
		// only the error is logged, under tag GCM.
		deliver("REGISTRATION", "unregistered", app.getPackageName());
		assertTrue(ShadowLog.getLogsForTag("GCM").stream().anyMatch(log -> log.msg.equals("ERROR : SERVICE_NOT_AVAILABLE")));
		assertNull(GCMIntentService.getSessionPushKey(app));
		assertTrue(webService.records.isEmpty());
	}

	@Test
	public void contactMessageIsStoredByWebService() throws Exception {
		// The answer "1" is the record's number on the server, the first of this test; the & and <
		// in the message survive escaping on the way out and parsing on the server.
		assertEquals("1", GCMIntentService.AddUserContact("3", "Asha", "asha@mail.example", "555 0100", "Tom & Jerry <3"));
		assertEquals(Map.of("method", "AddUserContact_type", "ncat_id", "3", "con_name", "Asha", "con_email", "asha@mail.example",
				"con_phone", "555 0100", "con_message", "Tom & Jerry <3", "con_type", "Android"), webService.records.get(0));
	}

	@Test
	public void newAppAndUpdateOpenTheirLinksWhenOnline() {
		// The url arrives with &amp; and the browser gets a plain &, so the link is unescaped
		// once; "New App" here and "new app" below both count as the new-app subject, so case does
		// not matter.
		Intent browser = click(open("New App", "http://apps.example/get?id=7&amp;from=push"), AlertDialog.BUTTON_POSITIVE, R.string.download_now);
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals("http://apps.example/get?id=7&from=push", browser.getDataString());
		assertFalse(GCMIntentService.checkPendingNotification(app));

		// Later starts nothing and leaves the message pending; the second open pushes again before
		// Update now is pressed.
		assertNull(click(open("update", ""), AlertDialog.BUTTON_NEGATIVE, R.string.later));
		assertTrue(GCMIntentService.checkPendingNotification(app));
		Intent market = click(open("update", ""), AlertDialog.BUTTON_POSITIVE, R.string.update_now);
		// An update ignores the pushed url and opens the store page for this app's own package.
		assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
		assertFalse(GCMIntentService.checkPendingNotification(app));
	}

	@Test
	public void offlineDownloadShowsToast() {
		// A null active network makes the app count as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(click(open("new app", "http://apps.example/get"), AlertDialog.BUTTON_POSITIVE, R.string.download_now));
		assertEquals(app.getString(R.string.msg_no_internet), ShadowToast.getTextOfLatestToast());
		// The pending message is cleared even though no download started.
		assertFalse(GCMIntentService.checkPendingNotification(app));
	}

	@Test
	public void otherSubjectOnlyCloses() {
		AlertDialog dialog = open("news", "");
		// For any subject other than new app or update, no positive button is shown and the
		// negative one reads Close.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
		assertNull(click(dialog, AlertDialog.BUTTON_NEGATIVE, R.string.close));
		assertFalse(GCMIntentService.checkPendingNotification(app));
	}

	@Test
	public void nothingUnreadShowsNoDialog() {
		Robolectric.buildActivity(SoftKeyboard.class).setup();
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void pushKeyIsKept() {
		assertNull(GCMIntentService.getSessionPushKey(app));
		GCMIntentService.setSessionPushKey(app, "key-1");
		assertEquals("key-1", GCMIntentService.getSessionPushKey(app));
	}
}
