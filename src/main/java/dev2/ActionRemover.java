/*
 * Removes random actions of a shared list from the singleton RequestPool, one tenth of the list's
 * size, waiting 0 to 499 ms before each removal.
 */
package dev2;

import com.TalraNo.NetClient.Actions.ApiActionStub;

import java.util.Vector;

import pool.RequestPool;

public class ActionRemover extends Thread {
	private Vector<ApiActionStub> apiActionsPool;
	
	public ActionRemover(Vector<ApiActionStub> apiActionsPool) {
		this.apiActionsPool = apiActionsPool;
	}
	
	@Override
	public void run() {
		RequestPool requestPool = RequestPool.getInstance();
		// The size is read once, so a 30-action list gives exactly 3 removals; indexes are drawn
		// independently and may repeat, and the list itself is not changed.
		int actionsCount = this.apiActionsPool.size();
		
		for(int i = 0; i < actionsCount / 10; i++) {
			try {
				this.sleep((int) (500 * Math.random()), 0);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			int actionIndex = (int) (actionsCount * Math.random());
			ApiActionStub apiAction = this.apiActionsPool.get(actionIndex);
			requestPool.removeAction(apiAction);
			
			System.out.println("Removed action: " + apiAction.toString());
		}
	}
}
