/*
 * Turns incoming push messages into a system notification plus a stored pending message, and
 * registers the device's push key with a SOAP web service. onMessage posts a notification that
 * opens SoftKeyboard, and saves the subject, text and url in the private "myPref" preferences with
 * the PUSH_NOT_READ flag set to true. checkPendingNotification reports that flag, and
 * displayNotification shows a dialog chosen by the stored subject; the dialog's action buttons
 * clear the flag through setNotificationRead. onRegistered stores the registration key locally
 * first and then uploads it with AddNotificationUserkey, and AddUserContact posts a contact form
 * to the same endpoint.
 */
package com.bralevia.punjabi.softkeyboard;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Subject values that displayNotification compares case-insensitively to pick its dialog; any
	 * other subject gets the plain message dialog.
	 */
	public static final String MSG_UPDATE = "update";
	public static final String MSG_NEW_APP = "new app";
	public static final String MSG_NOTIFICATION = "message";
	public static final String PUSH_NOT_MSG = "notMsg";

	/**
	 * Both SOAP calls post to WS_URL and differ only in method name, SOAP action and properties.
	 */
	private static final String NAMESPACE = "http://schemas.xmlsoap.org/soap/encoding/";
	private static final String WS_URL = "http://webservice.example/guj_ebook/webservice/ems.php";
	private static final String ADD_PUSH_METHOD_NAME = "AddNotificationUserkey";
	private static final String ADD_CONTACT_METHOD_NAME = "AddUserContact_type";
	private static final String ADD_PUSH_SOAP_ACTION = "http://schemas.xmlsoap.org/soap/AddNotificationUserkey";
	private static final String ADD_CONTACT_SOAP_ACTION = "http://schemas.xmlsoap.org/soap/AddUserContact_type";
	
	public static final String SUBJECT = "pushSUB";
	public static final String MESSAGE = "pushMSG";
	public static final String URL = "pushURL";
	
	/**
	 * Keys in "myPref" that hold only the latest message; each new message overwrites the previous
	 * one.
	 */
	public static final String PUSH_NOT_SUBJECT = "notSubject";
	public static final String PUSH_NOT_URL = "notUrl";
	/**
	 * True means a stored message is still pending: addNewNotification sets it, and
	 * setNotificationRead clears it.
	 */
	public static final String PUSH_NOT_READ = "notRead";
	
	/**
	 * Preference key for the registration id; it is written by setSessionPushKey and read by
	 * getSessionPushKey.
	 */
	static String PUSH_KEY = "push_key";
	
	@Override
	protected void onError(Context context, String errorId) {
		Log.e("GCM", "ERROR : " + errorId.toString());
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// These extra names must match the sender's payload; a missing extra arrives as null and
		// is stored as null.
		String msgSubject = intent.getStringExtra("subject");
		String message = intent.getStringExtra("message");
		String url = intent.getStringExtra("url");
		Log.w("GCM", "SUBJECT: "+msgSubject+" \nMESSAGE: "+message);
		
        NotificationManager noteManager = 
            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Notification note = new Notification(R.drawable.icon_en_us, getString(R.string.ime_name), System.currentTimeMillis());

        Intent noteIntent = new Intent(context, SoftKeyboard.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing instance instead of stacking a new one
        // on each tap.
        noteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        Log.i("GCM", "pushMsg = "+message);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every message,
        // replacing any earlier extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, noteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // The message is saved before the notification is posted, so displayNotification can still
        // show it after the notification is swiped away.
        addNewNotification(context, msgSubject, message, url);
        
        note.setLatestEventInfo(context, getString(R.string.ime_name), message, pendingIntent);

        //to set the alarm defaults with vibration, voice, and light
        note.defaults |= Notification.DEFAULT_SOUND;
        note.defaults |= Notification.DEFAULT_VIBRATE;
        note.defaults |= Notification.DEFAULT_LIGHTS;

        note.flags |= Notification.FLAG_AUTO_CANCEL;

        // The fixed id 0 makes each new message replace the one already shown, which matches the
        // single message kept in preferences.
        noteManager.notify(0, note);
		
	}

	@Override
	protected String[] getSenderIds(Context context) {
		String[] ids = {"YOUR_GCM_SENDER_ID"};
		return ids;
	}

	@Override
	protected void onRegistered(Context pContext, String RegKey) {

		Log.w("GCM", " REGISTED => " + RegKey.toString());
		// The key is saved before the network call, so getSessionPushKey returns it even if the
		// upload below fails.
		setSessionPushKey(pContext, RegKey);
		try {
			// Every failure is only printed, so a failed upload is not retried here.
			AddNotificationUserkey("5", RegKey);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}
	
	/**
	 * Returns false when no message was ever stored, because false is the default.
	 */
	public static boolean checkPendingNotification(final Context mContext) {
		SharedPreferences savedSession = mContext.getSharedPreferences("myPref", Context.MODE_PRIVATE);
		boolean isRead = savedSession.getBoolean(PUSH_NOT_READ, false);
		return isRead;
	}
	
	/**
	 * Uses a synchronous commit, so the pending flag is written before onMessage goes on to post
	 * the notification.
	 */
	public void addNewNotification(final Context mContext, String notSubject, String notMsg, String notUrl) {
		SharedPreferences savedSession = mContext.getSharedPreferences("myPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = savedSession.edit();
		editor.putString(PUSH_NOT_SUBJECT, notSubject);
		editor.putString(PUSH_NOT_MSG, notMsg);
		editor.putString(PUSH_NOT_URL, notUrl);
		editor.putBoolean(PUSH_NOT_READ, true);
		editor.commit();
	}
	
	/**
	 * Reads the stored message, with "" for any missing value, and shows one of three dialogs
	 * keyed on the subject. mContext must be able to host a dialog, such as an Activity.
	 */
	public static void displayNotification(final Context mContext) {
		SharedPreferences savedSession = mContext.getSharedPreferences("myPref", Context.MODE_PRIVATE);
		final String not_subject = savedSession.getString(PUSH_NOT_SUBJECT, "");
		String not_message = savedSession.getString(PUSH_NOT_MSG, "");
		final String not_url = savedSession.getString(PUSH_NOT_URL, "");
		Log.w("NOT", "not_subject => " + not_subject);
		Log.w("NOT", "not_message => " + not_message);
		Log.w("NOT", "not_url => " + not_url);
		if (not_subject != null) {
			AlertDialog alert;
			// Matching ignores case, so a subject of "New App" also takes this branch.
			if(not_subject.equalsIgnoreCase(MSG_NEW_APP) && not_url != null) {
				// Html.fromHtml removes markup and decodes entities, so "a?x=1&amp;y=2" becomes
				// "a?x=1&y=2" before it is parsed as a Uri.
				final String url = Html.fromHtml(not_url).toString();
				final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(mContext.getString(R.string.ime_name));
				builder.setMessage(not_message)
				       .setCancelable(false)
				       .setPositiveButton(mContext.getString(R.string.download_now), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // The flag is cleared before the connectivity check, so pressing
				        	   // the button while offline still marks the message read.
				        	   setNotificationRead(mContext);
				        	   if(isOnline(mContext)) {
				        			Intent i = new Intent(Intent.ACTION_VIEW);
									i.addCategory(Intent.CATEGORY_BROWSABLE);
									i.setData(Uri.parse(url));
									mContext.startActivity(i);       		   
				        	   }else {
				        	   		Toast.makeText(mContext, mContext.getString(R.string.msg_no_internet), Toast.LENGTH_SHORT).show();
				        	   }
				           }
				       })
				       .setNegativeButton(mContext.getString(R.string.later), new DialogInterface.OnClickListener() {
				           // "Later" leaves the flag set, so checkPendingNotification stays true
				           // and the same dialog can be shown again.
				           public void onClick(DialogInterface dialog, int id) {
				        	   
				           }
				       });
				alert = builder.create();
				alert.show();
			}else if(not_subject.equalsIgnoreCase(MSG_UPDATE)) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(mContext.getString(R.string.ime_name));
				builder.setMessage(not_message)
				       .setCancelable(false)
				       .setPositiveButton(mContext.getString(R.string.update_now), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   setNotificationRead(mContext);
				        	   if(isOnline(mContext)) {
				        			Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
									mContext.startActivity(i);
				        	   }else {
				        	   		Toast.makeText(mContext, mContext.getString(R.string.msg_no_internet), Toast.LENGTH_SHORT).show();
				        	   }
				           }
				       })
				       .setNegativeButton(mContext.getString(R.string.later), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   
				           }
				       });
				alert = builder.create();
				alert.show();
			}else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(mContext.getString(R.string.ime_name));
				builder.setMessage(not_message)
				       .setCancelable(false)
				       .setNegativeButton(mContext.getString(R.string.close), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   setNotificationRead(mContext);
				           }
				       });
				alert = builder.create();
				alert.show();
			}
		}
	}
	
	public static void setNotificationRead(final Context mContext) {
		SharedPreferences savedSession = mContext.getSharedPreferences("myPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = savedSession.edit();
		editor.putBoolean(PUSH_NOT_READ, false);
		editor.commit();
	}
	
	/**
	 * True only when an active network exists and reports that it is connected; a network that is
	 * still connecting counts as offline.
	 */
	public static boolean isOnline(final Context mContext) {
	    ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ninfo = cm.getActiveNetworkInfo();
	    return (ninfo != null && ninfo.isConnected());
	}
	
	public static final void setSessionPushKey(final Context mContext, String push_key) {
		SharedPreferences savedSession = mContext.getSharedPreferences("myPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = savedSession.edit();
		editor.putString(PUSH_KEY, push_key);
		editor.commit();
	}
	
	public static final String getSessionPushKey(final Context mContext) {
		SharedPreferences savedSession = mContext.getSharedPreferences("myPref", Context.MODE_PRIVATE);
		// Returns null until onRegistered has stored a key.
		String push_key = savedSession.getString(PUSH_KEY, null);
		return push_key;
	}

	/**
	 * Builds a SOAP 1.1 request, posts it to WS_URL and returns the response as text. Network and
	 * parse errors are passed to the caller, so it must not run on the main thread.
	 */
	public static String AddNotificationUserkey(String ncat_id, String nuser_key)
			throws IOException, XmlPullParserException {
		SoapObject request = new SoapObject(NAMESPACE, ADD_PUSH_METHOD_NAME);
		request.addProperty("ncat_id", ncat_id);
		request.addProperty("nuser_key", nuser_key);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		AndroidHttpTransport httpTransport = new AndroidHttpTransport(WS_URL);

		httpTransport.debug = true;
		httpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// This is a process-wide system property: it turns off HTTP keep-alive for every URL
		// connection in the app, so each call opens a new connection.
		System.setProperty("http.keepAlive", "false");
		httpTransport.call(ADD_PUSH_SOAP_ACTION, envelope);

		// getResponse throws when the service returns a SOAP fault, so a fault reaches the caller
		// as an exception rather than as text.
		String sp = envelope.getResponse().toString();

		Log.i("AddNotificationUserkey Response=", sp.toString());

		return sp;
	}
	
	/**
	 * Uses the same request and transport steps as AddNotificationUserkey, adding the contact
	 * fields and a fixed con_type of "Android".
	 */
	public static String AddUserContact(String ncat_id, String con_name, String con_email, String con_phone, String con_message)
			throws IOException, XmlPullParserException {
		SoapObject request = new SoapObject(NAMESPACE, ADD_CONTACT_METHOD_NAME);
		request.addProperty("ncat_id", ncat_id);
		request.addProperty("con_name", con_name);
		request.addProperty("con_email", con_email);
		request.addProperty("con_phone", con_phone);
		request.addProperty("con_message", con_message);
		request.addProperty("con_type", "Android");

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		AndroidHttpTransport httpTransport = new AndroidHttpTransport(WS_URL);

		httpTransport.debug = true;
		httpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		System.setProperty("http.keepAlive", "false");
		httpTransport.call(ADD_CONTACT_SOAP_ACTION, envelope);

		String sp = envelope.getResponse().toString();

		Log.i("AddUserContact Response=", sp.toString());

		return sp;
	}
}
