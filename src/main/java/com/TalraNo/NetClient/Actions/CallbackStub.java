/*
 * Base for Runnable callbacks that receive their action when added to one and define their own
 * cancel logic.
 */
package com.TalraNo.NetClient.Actions;

public abstract class CallbackStub<T extends ApiActionStub> implements Runnable {
	
	protected T apiAction;
	
	public void setApiAction(T apiAction){
		this.apiAction = apiAction;
	};
	
	/**
	 * Метод описывающий логику по отмене.
	 */
	public abstract void cancel();

}
