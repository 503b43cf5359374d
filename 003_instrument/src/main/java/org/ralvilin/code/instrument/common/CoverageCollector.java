/*
 * Keeps an app's coverage counters in a shared static int array and exchanges them with a separate
 * collector service over Messenger IPC. init binds to the service from an activity and records
 * that activity's class name. Once connected, the connection callback registers the process with
 * its project name and a reply Messenger. The service then drives the handler: it assigns an id,
 * asks for the array or orders it zeroed. sendFinalCoverageData, called from the recording
 * activity, sends the array with an unregister message and then unbinds.
 */
package org.ralvilin.code.instrument.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class CoverageCollector {

	protected static final String LOG_TAG = "CoverageCollector";
	private static Messenger mService = null;
	private static boolean mBound = false;
	
	protected String UID = null;
	protected static String projectName = null;
	
	/**
	 * Static, so every instance shares it; each constructor call replaces it, and the handler
	 * reads whichever array was set last.
	 */
	protected static int [] covered;
	
	private static Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Set by the service through MSG_SET_ID and sent back as arg1 in later messages; it stays 0
	 * until that message arrives.
	 */
	private static int id;
	
	// Messages received from the collector service
	static final int MSG_SET_ID = 1;
	static final int MSG_GET_COVERAGE_DATA = 2;
	static final int MSG_RESET_COVERAGE_DATA = 3;
	
	// Messages sent to the collector service
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_RECV_COVERAGE_DATA = 3;
	static final int MSG_SRESET_COVERAGE_DATA = 4;
	
	// Handler for messages coming from the CollectorService
	static class IncomingHandler extends Handler {
	 @Override
	 public void handleMessage(Message msg) {
		 try {
			 switch (msg.what) {
			 case MSG_SET_ID:
				 id = msg.arg1;
				 return;
			 case MSG_GET_COVERAGE_DATA:
				 Bundle b = new Bundle();
				 b.putIntArray("coverage", covered);
				 Message m = Message.obtain(null, MSG_RECV_COVERAGE_DATA, id, 0);
				 m.setData(b);
				 mService.send(m);
				 return;
			 case MSG_RESET_COVERAGE_DATA:
				 // Zeroes the array in place so instrumented code keeps writing to the same array,
				 // then confirms the reset to the service.
				 for (int i = 0; i < covered.length; i++) {
					 covered[i] = 0;
				 }
				 mService.send(Message.obtain(null, MSG_SRESET_COVERAGE_DATA, id, 0));
				 break;
			 default:
				 break;
			 }
			 super.handleMessage(msg);
		 } catch (RemoteException e) {
			e.printStackTrace();
		}
	 }
	}
	
	public CoverageCollector(String uid, String projectN, int [] coverage) {
		UID = uid;
		projectName = projectN;
		covered = coverage;
	}

	public static final void sendFinalCoverageData(Activity activity) {
		// If its the creator activity
		if(creatorActivity.compareTo(activity.getLocalClassName()) == 0) {
			Log.d(LOG_TAG, "Send coverage data...");
			Bundle b = new Bundle();
			b.putIntArray("coverage", covered);
			Message m = Message.obtain(null, MSG_UNREGISTER_CLIENT, id, 0);
			m.setData(b);
			try {
				if (mService != null) {
					mService.send(m);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	
			if(mBound && activity != null) {
				Log.d(LOG_TAG, "Disconnect to service...");
				activity.unbindService(mConnection);
				mBound = false;
				Log.d(LOG_TAG, "Disconnected.");
			}
		}
	}

	private static ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			mBound = true;
			// Send project name to the collector service
			Bundle b = new Bundle();
			b.putString("projectName", projectName);
			Message msg = Message.obtain(null, MSG_REGISTER_CLIENT);
			msg.setData(b);
			// replyTo gives the service a way to send MSG_SET_ID, get and reset requests back to
			// IncomingHandler.
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.d(LOG_TAG, "Service disconnected!");
			// The binding stays and reconnects when the service runs again, so mBound keeps
			// unbindService due at the end.
			mService = null;
		}

	};

	protected static String creatorActivity = "";
	
	public static void init(Activity activity) {
		if (!mBound && activity != null) {
			Log.d(LOG_TAG, "Init CoverageCollector...");
			Intent baseIntent = new Intent("com.szte.collectorservice.CollectorService");
			baseIntent.setPackage("com.szte.collectorservice");
			Log.d(LOG_TAG, "Connect to service...");
			// BIND_AUTO_CREATE starts the service if needed; mBound reflects only whether the bind
			// request was accepted, before onServiceConnected runs.
			mBound = activity.getBaseContext().bindService(baseIntent, mConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
			Log.d(LOG_TAG, "Connected.");
			creatorActivity  = activity.getLocalClassName();
		}
	}

}
