/*
 * Routes containers by type: type 0 is sent at once, while types 1 and 2 go into a bounded queue
 * and are sent one at a time. Queue checks, sends and result handling all run as tasks on one
 * serial executor, and the sending flag keeps a single queued send in flight. A success within the
 * netflow allowance starts the next send. A failure saves that container through the record sink,
 * and a failure, a netflow refusal or having no network empties the queue into the record sink,
 * telling each listener false.
 */
package com.pp.sdk.stat.send;

import android.util.Log;

import com.pp.sdk.stat.core.cache.RecordSink;
import com.pp.sdk.stat.container.Container;
import com.pp.sdk.foundation.collection.ConcurrentQueue;
import com.pp.sdk.foundation.d.SerialExecutor;
import com.pp.sdk.foundation.network.NetworkUtils;
import com.pp.sdk.main.AppRuntime;

public class StatSender {

	/**
	 * With 20 containers pending, the next one is rejected and its listener gets false with 0.
	 */
	private static final int CACHE_QUEUE_SIZE = 20;

	private Sender sender;
	private ConcurrentQueue<Container<?>> pendingQueue;
	/**
	 * While true, pollNext returns null, so newly queued containers wait until the in-flight
	 * send's result task clears it and calls sendNext.
	 */
	private boolean sending;
	private RecordSink recordSink;
	private SerialExecutor executor;
	private NetflowStat netflowStat;

	public StatSender(Sender sender, RecordSink recordSink) {
		pendingQueue = new ConcurrentQueue<Container<?>>();
		this.sender = sender;
		this.recordSink = recordSink;
		executor = new SerialExecutor();
		netflowStat = new NetflowStat();
	}

	public void dispatch(Container<?> container) {

		if (container == null) {

			Log.e("PPStatSender", "sendding: contanier is empty!");
			return;

		}

		// Type values other than 0, 1 and 2 match no case and are dropped without notifying any
		// listener.
		switch (container.getType()) {
		case 0:

			sendDirect(container);
			break;

		case 1:
		case 2:
			// queued containers: held in the pending queue, sent when the
			// network is connected, otherwise drained and stored for retry.
			scheduleSend(container);
			break;

		}

	}

	private void scheduleSend(Container<?> container) {
		if (!enqueue(container)) {
			Log.e("PPStatSender", "scheduleSendQueue: arrived cache_queue_size reject!!!");
			SendListener sendListener = container.getListener();
			if (sendListener != null) {
				sendListener.onComplete(false, 0);
			}
			return;
		}
		// Only the queueing happens on the caller's thread; the decision to send or drain runs as
		// an executor task.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (NetworkUtils
						.isConnected(AppRuntime.getAppContext())) {
					sendNext();
				} else {
					drainPending();
				}
			}
		});

	}

	private void sendContainer(final Container<?> container) {
		byte[] content = container.getContent();
		if (content == null) {
			Log.w("PPStatSender", "send:contanier.getContent is null;");
			SendListener sendListener = container.getListener();
			if (sendListener != null) {
				sendListener.onComplete(false, 0);
			}
			return;
		}
		// Set only once content exists; a container with null content is reported false and is not
		// saved for retry.
		sending = true;

		this.sender.send(content, new SendListener() {

			@Override
			public void onComplete(final boolean success, final int consume) {

				// The sender may call back on any thread, so the result is handled as an executor
				// task, in order with scheduling work.
				executor.execute(new Runnable() {

					@Override
					public void run() {

						handleResult(container, success, consume);
					}

					void handleResult(Container<?> container, boolean success, int consume) {

						// The listener always gets 0 for the amount, whatever the sender reported.
						notifyListener(container, success);

						// Failure saves this container and drains the rest. A success refused by
						// netflowStat drains the rest but does not save this container, since it
						// was sent.
						if (!success || !isNetflowAllowed(consume)) {
							sending = false;
							if (!success) {
								storeForRetry(container);
							}
							drainPending();
							return;
						}
						sending = false;

						sendNext();
					}

					void notifyListener(Container<?> container, boolean success) {
						SendListener sendListener = container.getListener();
						if (sendListener != null) {
							sendListener.onComplete(success, 0);
						}
					}

				});

			}
		});

	}

	private void drainPending() {
		if (!pendingQueue.isEmpty()) {
			drainQueue(pendingQueue);
		}
	}

	private void drainQueue(ConcurrentQueue<Container<?>> cachedQueue) {

		while (!cachedQueue.isEmpty()) {

			Container<?> entry = cachedQueue.poll();

			SendListener sendListener = entry.getListener();
			if (sendListener != null) {
				// Each drained container is reported as failed before it is saved for a later
				// retry.
				sendListener.onComplete(false, 0);
			}

			storeForRetry(entry);

		}
	}

	private void storeForRetry(Container<?> container) {
		this.recordSink.saveRecord(container);
	}

	private boolean isNetflowAllowed(int netflow) {
		return netflowStat.canSend(netflow);
	}

	private void sendNext() {
		Container<?> containerStored = pollNext();
		if (containerStored != null) {
			sendContainer(containerStored);
		}
	}

	private Container<?> pollNext() {
		if (sending)
			return null;
		return pendingQueue.poll();
	}

	private boolean enqueue(Container<?> container) {
		// The size check comes first, so add is skipped once the queue holds CACHE_QUEUE_SIZE
		// entries.
		return pendingQueue.size() < CACHE_QUEUE_SIZE && pendingQueue.add(container);
	}

	/**
	 * Skips the queue, the sending flag, the network check and the netflow check. No retry record
	 * is saved here, and the container's own listener gets the sender's result.
	 */
	void sendDirect(final Container<?> container) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// takeContent releases the cached content.
				sender.send(container.takeContent(), container.getListener());
			}
		});
	}
}
