/*
 * Keeps three callback lists, one per CallbackType, and declares the lifecycle every action
 * implements. Adding, removing, clearing and running callbacks are synchronized on the instance.
 * Running goes through a list in insertion order on the caller's thread. Once
 * preventCallbackAdding is called, addCallback throws.
 */
package com.TalraNo.NetClient.Actions;

import java.util.ArrayList;

public abstract class ApiActionStub {
	private ArrayList<Runnable> onSuccessCallbacks = new ArrayList<Runnable>();
	private ArrayList<Runnable> onCancelCallbacks = new ArrayList<Runnable>();
	private ArrayList<Runnable> onFailCallbacks = new ArrayList<Runnable>();
	/**
	 * A one-way latch, because no method here resets it.
	 */
	private boolean newCallbacksDisallowed;

	public abstract void execute();
	
	public abstract int getObjectId();
	public String getName(){
		return getClass().getSimpleName();
	}
	
	/**
	 * By default, cancelling only runs the ON_CANCEL callbacks.
	 */
	public void cancel() {
		runAllCallbacks(CallbackType.ON_CANCEL);
	}
	public abstract void saveToDb();
    public abstract void removeFromDb();
	public abstract void merge(ApiActionStub apiAction);
	
	public final synchronized void addCallback(Runnable callback, CallbackType type) {
		if(newCallbacksDisallowed){
			throw new IllegalStateException("New callbacks cannot be added!");
		}
		getCallbacks(type).add(callback);
		// A CallbackStub gets a reference back to this action, so it can reach the action when run
		// or cancelled.
		if(callback instanceof CallbackStub){
			((CallbackStub)callback).setApiAction(this);
		}
	}
	
	public final synchronized void removeCallback(Runnable callback, CallbackType type) {
		getCallbacks(type).remove(callback);
	}
	
	public final synchronized void removeAllCallbacks(CallbackType type) {
		getCallbacks(type).clear();
	}
	
	/**
	 * The lock is held while callbacks run, so other threads adding or removing callbacks wait
	 * until all have finished.
	 */
	public final synchronized void runAllCallbacks(CallbackType type) {
		ArrayList<Runnable> callbacks = getCallbacks(type);
		for(Runnable callback : callbacks){
			callback.run();
		}
	}
	
	public void preventCallbackAdding(){
		newCallbacksDisallowed = true;
	}
	
	/**
	 * Maps each outcome type to its own list. The same list object is returned every time, so
	 * callers change the stored callbacks directly.
	 */
	protected final ArrayList<Runnable> getCallbacks(CallbackType type){
		ArrayList<Runnable> callbacks;
		switch(type){
		case ON_SUCCESS: callbacks = onSuccessCallbacks; break;
		case ON_CANCEL: callbacks = onCancelCallbacks; break;
		case ON_FAIL: callbacks = onFailCallbacks;break;
		default: callbacks = null;
		}			
		return callbacks;
	}
	
}
