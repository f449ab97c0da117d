/*
 * Passes every action of a shared list to the singleton RequestPool through executeAction, in list
 * order and without delay, logging each one first; Runner pairs it with an ActionRemover over the
 * same list.
 */
package dev2;

import com.TalraNo.NetClient.Actions.ApiActionStub;

import java.util.Vector;

import pool.RequestPool;

public class ActionExecutor extends Thread {
	private Vector<ApiActionStub> apiActionsPool;
	
	public ActionExecutor(Vector<ApiActionStub> apiActionsPool) {
		this.apiActionsPool = apiActionsPool;
	}
	
	@Override
	public void run() {
		RequestPool requestPool = RequestPool.getInstance();
		
		for(ApiActionStub action : this.apiActionsPool) {
			System.out.println("Executor - executing action: " + action.toString());
			requestPool.executeAction(action);
		}
	}
}
