/*
 * Cancels the given pool after a random delay of 0 to 10000 ms, so the cancellation lands at an
 * unpredictable point in pool activity.
 */
package dev.async;

import pool.RequestPool;

public class PoolCancelPoolThread extends Thread {
	private RequestPool pool;
	
	public PoolCancelPoolThread(RequestPool pool) {
		this.pool = pool;
	}
	
	@Override
	public void run() {
		try {
			this.sleep((int) Math.round(10000 * Math.random()));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.pool.cancelPool();
	}
}
