/*
 * Cancels the singleton RequestPool over and over at random intervals of 0 to 500 ms; each
 * exception is printed and the loop goes on.
 */
package dev2;

import pool.RequestPool;

public class PoolCanceller extends Thread {
	
	@Override
	public void run() {
		RequestPool requestPool = RequestPool.getInstance();
		
		while(true) {
			try {
				this.sleep((int) Math.round(500 * Math.random()), 0);
				requestPool.cancelPool();
				System.out.println("Pool cancelled");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
