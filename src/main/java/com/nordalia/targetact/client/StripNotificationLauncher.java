/*
 * A Runnable that shows a strip notification for the bundle on whatever topActivity the client
 * holds when run executes. Failures of any Throwable kind are caught and turned into a tagged
 * error report and a warning log. It has no finally block, so the shared topActivity field is left
 * as it was.
 */
package com.nordalia.targetact.client;

import android.os.Bundle;
import android.util.Log;

class StripNotificationLauncher implements Runnable {
	final MobileNotificationManager handler;
	final TargetActClient host;
	final Bundle bundle;
	/**
	 * tag ends the error report's name, which ties a failure to its message.
	 */
	final String tag;
	
	StripNotificationLauncher(TargetActClient host, MobileNotificationManager handler, Bundle bundle, String tag) {
		this.host = host;
		this.handler = handler;
		this.bundle = bundle;
		this.tag = tag; 
	}
	
	public void run() {
		try
    	{
    		// Unlike the dialog launchers, this leaves topActivity set afterwards.
    		handler.showNotification(host.topActivity, bundle);
    	}
    	catch (Throwable t)
    	{
    		// Any failure is reported with its stack trace, one frame per line, instead of
    		// propagating.
    		String content = "";
    		for(StackTraceElement item : t.getStackTrace())
    		{
    			content += item.toString() + "\n";
    		}
    		host.reportError("^mobile notif launching error - " + tag, content);
    		Log.w("NordaliaClient", "Activity may be in state transition: " + content);
    	}
	}
}
