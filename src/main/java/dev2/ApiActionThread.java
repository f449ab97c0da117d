/*
 * Completes one ApiAction: after a 0 to 9 ms sleep it runs the action's callbacks with ON_SUCCESS
 * about 90% of the time and ON_FAIL otherwise, then marks the action FINISHED.
 */
package dev2;

import com.TalraNo.NetClient.Actions.CallbackType;

import pool.core.vertex.VertexState;

public class ApiActionThread extends Thread {
	private ApiAction apiAction;
	private String lastThreadName;
	private boolean calcelled;
	
	public ApiActionThread(ApiAction apiAction, String lastThreadName) {
		this.apiAction = apiAction;
		this.lastThreadName = lastThreadName;
	}
	
	@Override
	public void run() {
		System.out.println("ApiAction started: " + this.apiAction.toString() + " - " + this.getName() + " from thread: " + this.lastThreadName);
		try {
			this.sleep((int) (10 * Math.random()), 0);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// A cancelled run skips the callbacks and leaves the status unchanged, so the action keeps
		// the state that cancel() gave it.
		if(this.calcelled) return;
		this.apiAction.runAllCallbacks((Math.random() > 0.1 ? CallbackType.ON_SUCCESS : CallbackType.ON_FAIL));
		System.out.println("ApiAction finished: " + this.apiAction + " - " + this.getName());
		this.apiAction.setStatus(VertexState.FINISHED);
	}
	
	public void cancel() {
		this.calcelled = true;
	}
}
