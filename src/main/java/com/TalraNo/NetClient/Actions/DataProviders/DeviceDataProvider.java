/*
 * Lazily created singleton whose request parameters are the device hardware description taken from
 * DeviceInfo.
 */
package com.TalraNo.NetClient.Actions.DataProviders;

import com.TalraNo.Common.DeviceInfo;
import com.TalraNo.Model.DataProvider;

import java.util.Map;

public class DeviceDataProvider extends DataProvider {

    private static DeviceDataProvider instance = null;

    private DeviceDataProvider() {
    }

    public static DeviceDataProvider getInstance() {
        if (instance == null)
            instance = new DeviceDataProvider();
        return instance;
    }

    @Override
    public Map<String, String> getData() {
        // Hands back the map DeviceInfo returns, without building a new one here.
        return DeviceInfo.getInstance().getHardware();
    }

}
