/*
 * Authentication command sent to "/auth" and never persisted. It posts auth data and device data
 * plus whatever the parent collects. On success it stores the "token" cookie from
 * HttpClientService through UserInfo.setToken.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Common.UserInfo;
import com.TalraNo.NetClient.Actions.DataProviders.AuthDataProvider;
import com.TalraNo.NetClient.Actions.DataProviders.DeviceDataProvider;
import com.TalraNo.NetClient.Callbacks.OnJsonSuccessCallback;
import com.TalraNo.NetClient.HttpClientService;

public class Auth extends CommandApiAction {

    private static final String TOKEN = "token";

	public Auth() {
		super();
		addCallback(new OnJsonSuccessCallback() {

			@Override
			public void handleTrueResponse() {
				UserInfo.setToken(HttpClientService.getCookie(TOKEN));
			}

		}, CallbackType.ON_SUCCESS);
	}
	
	@Override
	protected void collectData() {
		execParams.putAll(AuthDataProvider.getInstance().getData());
		// Device data is added after auth data, so on a duplicate key the device value wins.
		execParams.putAll(DeviceDataProvider.getInstance().getData());
		super.collectData();
	}
	
	@Override
	public String getPath() {
		return "/auth";
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

}
