/*
 * Checks that creating a second PPWebViewLog leaves the first log's serialized text starting with
 * its own first two fields.
 */
package com.pp.sdk.bean;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PPWebViewLogTest {

	@Test
	public void aQueuedLogKeepsItsOwnTypeWhenALaterLogIsMade() {
		PPWebViewLog first = new PPWebViewLog("click", "a", "", "", "", "", "", "", "", "");
		new PPWebViewLog("pageview", "b", "", "", "", "", "", "", "", "");
		assertTrue(first.serialize().startsWith("click`a`"));
	}
}
