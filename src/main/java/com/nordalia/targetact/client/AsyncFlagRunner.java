package com.nordalia.targetact.client;

/**
 * Runs fetchVisitorId off the calling thread, passing the async flag through unchanged.
 */
class AsyncFlagRunner extends Thread
{
	final TargetActClient host;
	final boolean async;
	
	AsyncFlagRunner(TargetActClient host, boolean async)
	{
		this.host = host;
		this.async = async;
	}
	
	public void run()
	{
		host.fetchVisitorId(async);
	}
}
