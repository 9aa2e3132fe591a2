/*
 * Runs a command that prints far more than a pipe buffer holds, and expects success within 30
 * seconds.
 */
package com.pp.sdk.foundation.system;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShellExecutorTest {

	@Test(timeout = 30000)
	public void aCommandWithMoreOutputThanAPipeHoldsEnds() {
		assertTrue(ShellExecutor.execCommand("seq 1 100000").isSuccess());
	}
}
