/*
 * A Runnable that shows an image dialog through MobileNotificationManager. It reads the client's
 * topActivity when run executes, not when the launcher is built, so the field must be set before
 * the runnable runs. Any Throwable, Errors included, becomes an error report named with tag plus a
 * warning log, so a failed launch never escapes run. The modal and web-view launchers follow the
 * same shape and differ only in the show method they call.
 */
package com.nordalia.targetact.client;

import android.os.Bundle;
import android.util.Log;

class ImageNotificationLauncher implements Runnable {
	final MobileNotificationManager handler;
	final TargetActClient host;
	final Bundle bundle;
	/**
	 * tag is appended to the error report's name, so a failure can be matched to the message that
	 * caused it.
	 */
	final String tag;
	
	ImageNotificationLauncher(TargetActClient host, MobileNotificationManager handler, Bundle bundle, String tag) {
		this.host = host;
		this.handler = handler;
		this.bundle = bundle;
		this.tag = tag; 
	}
	
	public void run() {
    	try
    	{
    		handler.showImageDialog(host.topActivity, bundle);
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
    	finally
    	{
    		// Cleared whether or not the dialog opened, so each launch needs topActivity set
    		// again.
    		host.topActivity = null;
    	}
	}
	
}
