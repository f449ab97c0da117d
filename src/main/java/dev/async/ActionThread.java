/*
 * Simulates an asynchronous API call: run() sleeps a random 0 to 10000 ms, logs the action, then
 * runs the fail callback about 5% of the time and the success callback otherwise. Both callbacks
 * must be set before start(). The static idSpecificActions set must be filled beforehand, because
 * its lookup of the action's name decides whether the object id is logged.
 */
package dev.async;

import dev2.ApiAction;

import java.util.HashSet;

public class ActionThread extends Thread {
	public static HashSet<String> idSpecificActions;
	
	private ApiAction action;
	private Runnable onSuccessCallback;
	private Runnable onFailCallback;
	/**
	 * Set by interrupt() during the sleep; after waking, run() sees it and returns without logging
	 * or running a callback.
	 */
	private boolean isInterrupted;
	private boolean isSleeping;
	
	public ActionThread(ApiAction action) {
		this.action = action;
	}
	
	@Override
	public void run() {
		boolean isFailed = false;
		try {
			isSleeping = true;
			this.sleep((int)Math.round(10000 * Math.random()));
			isSleeping = false;
			
			if(this.isInterrupted) return;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		isFailed = Math.random() < 0.05;
		
		String name = action.getName();
		
		String id = idSpecificActions.contains(name) ? ("; id: " + action.getObjectId()) : "";
		String failed = isFailed ? "; failed" : "";
		System.out.println("Executed: " + name + id + failed);
		
		(isFailed ? this.onFailCallback : this.onSuccessCallback).run();
	}
	
	@Override
	public void interrupt() {
		// While sleeping, only flag the interruption so run() returns after waking up
		if(isSleeping) {
				isInterrupted = true; 
		}
		else {
			super.interrupt();
		}
	}
	
	public void setOnSuccessCallback(Runnable callback) {
		this.onSuccessCallback = callback;
	}
	
	public void setOnFailCallback(Runnable callback) {
		this.onFailCallback = callback;
	}
}
