/*
 * Callback reporting whether a send succeeded, plus an int netflow value.
 */
package com.pp.sdk.stat.send;

public interface SendListener {
	
	void onComplete(boolean success, int netflow);
	
}
