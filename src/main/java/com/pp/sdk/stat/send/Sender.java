/*
 * Takes bytes to transmit and a listener for the outcome.
 */
package com.pp.sdk.stat.send;

public interface Sender {
	
	void send(byte[] data, SendListener listener);
	
}
