/*
 * Queues tasks and passes them one at a time to the executor from ExecutorProvider, so each task
 * starts only after the previous one has finished. Each command is wrapped so that, when it ends,
 * scheduleNext polls the next wrapper into current. execute starts the chain only while current is
 * null. cancel removes waiting tasks through the wrapper's equals.
 */
package com.pp.sdk.foundation.d;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * 串行执行器。<br>
 * <p>
 * <ul>
 * <li>使用串行执行器, 放入队列的任务都会被延时执行
 * <li>当队列空时, 直接触发任务执行
 * <li>当任务执行完成后, 会触发下一个任务的执行
 * <li>可取消任务延时执行
 * </ul>
 */
public class SerialExecutor implements Executor {
	
	public static interface MatchableRunnable extends Runnable {
		
		/**
		 * Lets cancel find a task by a key other than the task object; the wrapper's equals
		 * returns this result.
		 */
		boolean matches(Object o);
	}
    final ArrayDeque<Runnable> queue = new ArrayDeque<Runnable>();
    /**
     * Stays non-null while its task runs and becomes null once scheduleNext finds the queue empty,
     * which lets the next execute restart the chain.
     */
    protected Runnable current;
    
    public synchronized void execute(final Runnable command) {
        queue.offer(new Runnable() {
        	@Override
			public void run() {
                try {
                    command.run();
                } finally {
                    // Runs even when the command throws, so a failing task does not stall the
                    // queue.
                    scheduleNext();
                }
            }
            
            @Override
            public boolean equals(Object o) {
            	if (command instanceof MatchableRunnable) {
            		return ((MatchableRunnable) command).matches(o);
            	} else {
            		return command.equals(o);
            	}
            }
        });
        if (current == null) {
            scheduleNext();
        }
    }
    
    public synchronized boolean cancel(Object o) {
    	// 以队列中的任务比对：其 equals 才交给 MatchableRunnable.matches
    	for (java.util.Iterator<Runnable> it = queue.iterator(); it.hasNext(); ) {
    		if (it.next().equals(o)) {
    			it.remove();
    			// Only the first match is removed; the running task has already left the queue and
    			// cannot be cancelled.
    			return true;
    		}
    	}
    	return false;
    }
    
    protected synchronized void scheduleNext() {
        if ((current = queue.poll()) != null) {
            ExecutorProvider.getExecutor().execute(current);
        }
    }
}
