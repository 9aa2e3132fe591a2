/*
 * Generic holder exposing byte content, an int type and a send listener.
 */
package com.pp.sdk.stat.container;

import com.pp.sdk.stat.send.SendListener;

public interface Container<T> {
	
	byte[] takeContent();
	
	byte[] getContent();
	
	int getType();
	
	SendListener getListener();
	
}
