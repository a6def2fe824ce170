/*
 * The thread has to be started with start(). Calling run() directly would call fetchVisitorId on
 * the caller's own thread and block it.
 */
package com.nordalia.targetact.client;

/**
 * Runs fetchVisitorId off the calling thread, passing the session flag through unchanged.
 */
class VisitorIdFetcher extends Thread
{
	final TargetActClient host;
	final boolean startSession;
	
	VisitorIdFetcher(TargetActClient host, boolean startSession)
	{
		this.host = host;
		this.startSession = startSession;
	}
	
	public void run()
	{
		host.fetchVisitorId(startSession);
	}
}
