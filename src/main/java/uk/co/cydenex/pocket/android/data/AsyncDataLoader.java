package uk.co.cydenex.pocket.android.data;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Worker thread that takes queued requests one at a time, oldest first, and hands each to
 * performRequest on this thread.
 */
public abstract class AsyncDataLoader<T> extends Thread {

	private static final int MAX_QUEUE_LENGTH = 5;

	volatile boolean running;
	private LinkedBlockingQueue<T> queue;

	public abstract void performRequest(T request);

	public AsyncDataLoader(String threadname) {
		super(threadname);
		running = true;
		queue = new LinkedBlockingQueue<T>();
	}

	public void run() {
		try {
			while (!isInterrupted() && running) {
				try {
					performRequest(queue.take());
				} catch (NullPointerException npe) {
					// A NullPointerException from a request drops every request still waiting, and
					// the loop carries on.
					queue.clear();
				}
			}
		} catch (InterruptedException e) {
		}
	}

	public void queueRequest(T request) {
		/*
		 * queue the request in the next available slot, but ensure the queue
		 * doesn't get too long ie keep up to date
		 */
		if (queue.size() > MAX_QUEUE_LENGTH) {
			// Once more than five requests are waiting, the backlog is dropped, leaving only this
			// newest request.
			queue.clear();
		}
		queue.add(request);
	}

	public void shutdown() {
		// The loop checks this flag only after a request finishes, so an idle thread stays blocked
		// in take() until a request arrives or it is interrupted.
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

}
