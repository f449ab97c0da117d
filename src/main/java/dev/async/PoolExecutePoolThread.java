/*
 * Starts execution of the given pool after a random delay of 0 to 10000 ms, and logs the start
 * just before calling executePool.
 */
package dev.async;

import pool.RequestPool;

public class PoolExecutePoolThread extends Thread {
	private RequestPool pool;
	
	public PoolExecutePoolThread(RequestPool pool) {
		this.pool = pool;
	}
	
	@Override
	public void run() {
		try {
			this.sleep((int) Math.round(10000 * Math.random()));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("Starting pool (delayed)");
		this.pool.executePool();
	}
}
