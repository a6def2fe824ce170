/*
 * Polls the server's /pm/ endpoint in a background thread while the host's visitor id still
 * matches the one seen at start, passing each action of each pending message to processAction.
 * Failed rounds sleep for the host's shared connectDefTimeout and double it, ending the thread
 * once it passes a minute; a success pauses 100 ms and resets it to two seconds.
 */
package com.nordalia.targetact.client;

import java.io.IOException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PendingMessagePoller extends Thread {
	final TargetActClient host;
	
	PendingMessagePoller(TargetActClient host) {
		this.host = host;
	}
	
	public void run() {
			String currentVid = host.visitorId; 
			Random random = new Random();
			random.setSeed(System.currentTimeMillis());
			
			while(currentVid.equals(host.visitorId)) {
				boolean ok = false;
				try {
					// continue still runs the finally block with ok false, so being offline takes
					// the backoff path.
					if (!host.isNetworkAvailable()) {
						continue;
					}
					
					// z joins the current time and a random int, so each request URL differs.
					String urlStr = host.scheme + "://" + host.evbkServer + "/pm/" + "?c=" + host.companyId + "&v=" + currentVid + "&s=" + host.sessionKey + "&t=abc&z=" + System.currentTimeMillis() + random.nextInt();
					JSONObject obj = host.httpGet(urlStr);
					String res = obj.getString("response");
					
					host.logDebug(host.context, "NordaliaClient", "Got reponse for /pm/: " + res);
					
					// An empty response means no messages but still counts as success.
					if (!res.equals("")) {
						JSONArray messages = new JSONArray(res);
						
						for(int i = 0; i < messages.length(); i++) {
							JSONObject msg = messages.getJSONObject(i);
							for(int k = 0; k < msg.getJSONArray("a").length(); k++) {
								host.processAction(msg.getString("t"), msg.getJSONArray("a").getJSONObject(k), msg.getJSONObject("d"));
							}
						}
					}
					
					ok = true;
				} catch (IOException e) {
					host.logDebugWithError(host.context, "NordaliaClient", "Error getting pending messages", e);
				} catch (JSONException e) {
					host.logDebugWithError(host.context, "NordaliaClient", "Error getting pending messages", e);
				} finally {
					if (!ok) {
						// back off exponentially; give up once the delay exceeds a minute
						try {
							Thread.sleep(host.connectDefTimeout);
							// After a reset, failures sleep 2, 4, 8, 16 and 32 s; doubling then
							// gives 64000, over 60000, so the thread returns.
							host.connectDefTimeout *= 2;
							
							if (host.connectDefTimeout > (60 * 1000)) {
								return;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							// interruption of the short pause is ignored
						}
						host.connectDefTimeout = (2 * 1000);
					}
				}
			}
			
			host.logDebug(host.context, "NordaliaClient", "Visitor id changed from: " + currentVid  + " to:" + host.visitorId + ", so stopping /pm/");
		}
}
