/*
 * Base for network actions that are built from request data, sent and saved. Subclasses supply the
 * host, path, method, persistence flag and the body of collectData. execute either builds a mock
 * response and runs the success callbacks on the calling thread, or hands the action to the
 * HttpClientService taken from RequestPoolManager. cancel stops the HTTP request only after a real
 * execute. It then cancels the CallbackStub success and fail callbacks and runs the cancel
 * callbacks. Persistent actions are stored through an ORMLite DAO chosen by the concrete class.
 */
package com.TalraNo.NetClient.Actions;

import android.provider.BaseColumns;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.NetClient.HttpClientService;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.j256.ormlite.field.DatabaseField;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.sql.SQLException;
import java.util.Collection;

public abstract class ApiAction extends ApiActionStub {
	
	private static final String TAG = LogUtils.makeLogTag(ApiAction.class);

	/**
	 * The database generates this value under Android's _id column name, so it is assigned on the
	 * first createOrUpdate.
	 */
	@DatabaseField(generatedId = true, columnName = BaseColumns._ID)
	protected int id;

	@DatabaseField
	protected Integer objectId;

	/**
	 * Nothing here clears this map, so keys from earlier collectData runs stay and repeated runs
	 * overwrite the same keys.
	 */
	protected ParameterMap execParams = new ParameterMap();
    protected ParameterMap uploadingFiles = new ParameterMap();
	protected boolean mockApi = false;
	protected String mockResponse;

	
	/**
	 * Parameters are built on each call, because collectData runs again every time.
	 */
	public ParameterMap getRequestParams(){
		collectData();
		return execParams;
	}

    public ParameterMap getUploadingFiles(){
        return uploadingFiles;
    }

	protected abstract void collectData();


	public abstract Method getMethod();

	protected abstract String getHost();
	
	protected abstract boolean isPersistent();

	protected abstract String getPath();
	
	public enum Method{
		POST, GET;
	}
	
	
	
	public HttpResponse getResponse() {
		return response;
	}

	/**
	 * Mock mode returns what buildMockResponse set. Otherwise setResponse must have been called
	 * first, or response is null.
	 */
	public String getResponseString(){
		return mockApi ? mockResponse : response.getBodyAsString();
	}
	
	public void setResponse(HttpResponse httpResponse) {
		response = httpResponse;
	}
	
	private void cancelAllCallbacks(CallbackType type){
		Collection<Runnable> callbacks = getCallbacks(type);
		for(Runnable callback : callbacks){
			if(callback instanceof CallbackStub){
				((CallbackStub)callback).cancel();
			}
		}
	}
	
	public boolean isCancelled() {
        return cancelled;
    }
	
	@Override
	public void cancel(){
		cancelled = true;
		// executed is set only at the end of execute, and httpClientService is assigned only on
		// the real path. So cancelling before execute, or in mock mode, never touches the service.
		if(!mockApi && executed){
			httpClientService.cancel(this);
		}
		cancelAllCallbacks(CallbackType.ON_SUCCESS);
		cancelAllCallbacks(CallbackType.ON_FAIL);
		// The ON_CANCEL callbacks run after the success and fail callbacks have been cancelled.
		super.cancel();
		
	}
	
	@Override
	public void execute(){
		// Resetting the flag lets a cancelled action be executed again.
		cancelled = false;
        LogUtils.LOGD(TAG, "execute");
		if(mockApi){
			try {
				// The mock path blocks the caller for 3 * 1000 ms. Any exception from the sleep,
				// the mock build or a callback is printed and swallowed, and the remaining success
				// callbacks are skipped.
				Thread.sleep(3 * 1000);
				buildMockResponse();
				runAllCallbacks(CallbackType.ON_SUCCESS);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			httpClientService = RequestPoolManager.getHttpService();
			httpClientService.execute(this);
		}
		// This is set even when the mock branch failed.
		executed = true;
	}

	protected void buildMockResponse(){}
	
	public boolean isReady(){
		return true;
	}
	
	public boolean isBackground(){
		return true;
	}
	
	public final String getUrl(){
		return getHost() + getPath();
	}
	
	public int getObjectId(){
		// A null objectId reads as 0.
		return  objectId == null ? 0 : objectId;
	}


	/**
	 * A non-persistent action makes this a no-op. A SQLException is rethrown unchecked, keeping
	 * only its message.
	 */
	public final void saveToDb(){
		if(isPersistent()){
			try {
				HelperFactory.getHelper().getApiActionDao(getClass()).createOrUpdate(this);
			} catch (SQLException e) {
				throw new RuntimeException("SQLException: " + e.getMessage());
			}
		}
	}

    public final void removeFromDb(){
        if(isPersistent()){
            try {
                HelperFactory.getHelper().getApiActionDao(getClass()).delete(this);
            } catch (SQLException e) {
                throw new RuntimeException("SQLException: " + e.getMessage());
            }
        }
    }
	
	public void merge(ApiActionStub apiAction){}
	
	private boolean cancelled;
	private boolean executed;
	private HttpClientService httpClientService;
	private HttpResponse response;
	
	

}
