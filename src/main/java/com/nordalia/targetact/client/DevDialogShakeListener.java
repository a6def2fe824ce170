/*
 * Forwards ShakeDetector callbacks to the client and opens the developer dialog, through
 * showDevDialog, for the activity held in activityRef.
 */
package com.nordalia.targetact.client;

import java.lang.ref.WeakReference;

class DevDialogShakeListener implements ShakeDetector.ShakeListener {

	final TargetActClient host;
	/**
	 * It is a WeakReference, so this listener alone does not keep the activity alive.
	 */
	final WeakReference activityRef;
	
	DevDialogShakeListener(TargetActClient host, WeakReference activityRef)
	{
		this.host = host;
		this.activityRef = activityRef;
	}
	
	@Override
	public void onShake(boolean end) {
		// Only the end of a shake opens the dev dialog; the start is ignored.
		if (end) 
		{
			host.showDevDialog(activityRef);
		}
	}
	
};
