/*
 * Checks that SerialExecutor.cancel removes commands still waiting in its queue, whether asked by
 * the Runnable itself or by a key that a MatchableRunnable matches. The first command blocks on a
 * latch, so the next two stay queued. Once both cancels return true the latch opens, and a last
 * command counting down drained shows the queue was worked through without either cancelled
 * command running.
 */
package com.pp.sdk.foundation.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class SerialExecutorTest {

	@Test
	public void aQueuedCommandCancelledByItselfOrItsKeyNeverRuns() throws Exception {
		SerialExecutor executor = new SerialExecutor();
		final CountDownLatch busy = new CountDownLatch(1), drained = new CountDownLatch(1);
		final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
		executor.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		Runnable plain = () -> ran.add("plain");
		executor.execute(plain);
		executor.execute(new SerialExecutor.MatchableRunnable() {
			public void run() {
				ran.add("keyed");
			}

			public boolean matches(Object o) {
				return "com.star.calc".equals(o);
			}
		});
		assertTrue(executor.cancel(plain));
		assertTrue(executor.cancel("com.star.calc"));
		busy.countDown();
		executor.execute(drained::countDown);
		drained.await();
		assertEquals(Collections.emptyList(), ran);
	}
}
