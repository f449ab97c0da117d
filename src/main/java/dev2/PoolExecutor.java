/*
 * Starts execution of the singleton RequestPool over and over, every 0 to 499 ms; each exception
 * is printed and the loop keeps running.
 */
package dev2;

import pool.RequestPool;

public class PoolExecutor extends Thread {
	
	@Override
	public void run() {
		RequestPool requestPool = RequestPool.getInstance();
		
		while(true) {
			try {
				this.sleep((int) (500 * Math.random()), 0);
				requestPool.executePool();
				System.out.println("Pool execution started");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
