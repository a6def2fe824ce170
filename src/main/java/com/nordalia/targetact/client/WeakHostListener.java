package com.nordalia.targetact.client;

import java.lang.ref.WeakReference;

class WeakHostListener implements ShakeDetector.ShakeListener {

	final TargetActClient host;
	final WeakReference hostRef;
	
	WeakHostListener(TargetActClient host, WeakReference hostRef)
	{
		this.host = host;
		this.hostRef = hostRef;
	}
	
	@Override
	public void onShake(boolean end) {
		// Only the end of a shake opens the dev dialog; the start is ignored.
		if (end) 
		{
			host.showDevDialog(hostRef);
		}
	}
	
};
