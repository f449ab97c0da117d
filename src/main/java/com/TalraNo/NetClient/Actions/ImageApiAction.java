/*
 * Abstract base whose requests use GET and go to the host returned by Config.getImagesBaseUrl().
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.Config;

public abstract class ImageApiAction extends ApiAction {
    @Override
    protected String getHost() {
        return Config.getImagesBaseUrl();
    }

    @Override
    public Method getMethod() {
        return Method.GET;
    }
}
