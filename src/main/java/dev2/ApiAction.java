/*
 * Simulated action whose state is a VertexState: execute() refuses a RUNNING or FINISHED action,
 * sets RUNNING and starts a fresh ApiActionThread, which later runs the callbacks and sets
 * FINISHED. cancel() stops that thread from completing and returns a RUNNING action to STANDBY, so
 * the action can be executed again. The merge and database hooks do nothing.
 */
package dev2;

import com.TalraNo.NetClient.Actions.ApiActionStub;

import pool.core.vertex.VertexState;

public class ApiAction extends ApiActionStub {
	private ApiActionThread thread;
	private String name;
	private VertexState status;
	private int objectId;
	
	public ApiAction(String name) {
		this.name = name;
		this.status = VertexState.STANDBY;
	}
	
	public ApiAction(String name, int objectId) {
		this(name);
		this.objectId = objectId;
	}
	
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public int getObjectId() {
		return this.objectId;
	}

	@Override
	public void execute() {
		if(this.status == VertexState.FINISHED) throw new RuntimeException("Trying to execute already finished action: " + this.toString() + " - " + this.thread.getName());
		if(this.status == VertexState.RUNNING) throw new RuntimeException("Trying to execute already running action: " + this.toString() + " - " + this.thread.getName());
		this.setStatus(VertexState.RUNNING);
		// Passes on the previous thread's name, or "null" on the first run, so the log shows which
		// earlier thread a re-execution follows.
		this.thread = new ApiActionThread(this, this.thread == null ? "null" : this.thread.getName());
		this.thread.start();
	}

	@Override
	public void cancel() {
		if(this.thread != null)
			this.thread.cancel();
		if(this.status == VertexState.RUNNING)
			this.status = VertexState.STANDBY;
		super.cancel();
		System.out.println("Cancelled: " + this.toString());
	}
	
	@Override
	public void merge(ApiActionStub apiAction) {
		
	}
	
	@Override
	public void saveToDb() {
		
	}

	@Override
	public void removeFromDb() {
		
	}
	
	public void setStatus(VertexState status) {
		this.status = status;
	}
	
	@Override
	public String toString() {
		return this.getName() + " (" + this.getObjectId() + ")";
	}
}
