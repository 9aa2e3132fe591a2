/*
 * Receives a container of any element type to process.
 */
package com.pp.sdk.stat.send;

import com.pp.sdk.stat.container.Container;

public interface ContainerHandler {

	void handle(Container<?> container);
	
}
