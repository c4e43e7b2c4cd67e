/*
 * Guards a LinkedList with the queue's own monitor, so pushes, pops and emptiness checks from any
 * thread keep strict arrival order.
 */
package com.cyvilor;

import java.util.LinkedList;

/**
 * A first-in first-out queue that several threads may push to and pop from.
 */
public class MessageQueue<T> {
	private final LinkedList<T> queue = new LinkedList<T>();

	public synchronized void PushMessage(T message) {
		queue.addLast(message);
	}

	/**
	 * Returns null when the queue is empty.
	 */
	public synchronized T PopMessage() {
		// pollFirst gives null instead of throwing, so a pushed null message looks the same as an
		// empty queue.
		return queue.pollFirst();
	}

	public synchronized boolean isEmpty() {
		return queue.isEmpty();
	}
}
