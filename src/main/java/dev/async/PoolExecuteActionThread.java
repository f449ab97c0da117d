/*
 * Adds one action to the given pool after a random delay of up to 100000 ms, ten times the other
 * delayed threads' range, and logs the action's name just before calling executeAction.
 */
package dev.async;

import com.TalraNo.NetClient.Actions.ApiActionStub;

import pool.RequestPool;

public class PoolExecuteActionThread extends Thread {
	private RequestPool pool;
	private ApiActionStub action;
	
	public PoolExecuteActionThread(RequestPool pool, ApiActionStub action) {
		this.pool = pool;
		this.action = action;
	}
	
	@Override
	public void run() {
		try {
			this.sleep((int) Math.round(100000 * Math.random()));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("Adding action to pool: " + this.action.getName());
		this.pool.executeAction(this.action);
	}
}
