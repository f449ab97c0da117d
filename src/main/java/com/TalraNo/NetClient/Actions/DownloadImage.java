/*
 * Network action for one image. The caller sets the server path and optionally the object id and
 * the waiting view, and ImageApiAction runs the request with the path and flags overridden here.
 * The request carries no parameters, and its path is the density letters followed by the server
 * path.
 */
package com.TalraNo.NetClient.Actions;

import android.widget.ImageView;

import com.TalraNo.Common.DeviceInfo;

import java.lang.ref.WeakReference;

/**
 * Fetches one image from the image host by its server path, in the folder of the screen density.
 * The raw bytes come back in getResponse().getBody(). Nothing is stored, so it is not persistent.
 */
public class DownloadImage extends ImageApiAction {
    private String serverPath;

    /**
     * The view waiting for this image, if any. Held weakly so a closed window is not kept alive.
     */
    private WeakReference<ImageView> imageView;

    public String getServerPath() {
        return serverPath;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    public void setImageView(ImageView imageView) {
        // Each call replaces the reference. If the view is later garbage-collected, the download
        // counts as a background one again.
        this.imageView = new WeakReference<>(imageView);
    }

    /**
     * A download for a view that is still shown is a foreground request, so it gives up after the
     * retry timeout; the others keep retrying in the background.
     */
    @Override
    public boolean isBackground() {
        // With no view set, or a view that has already been collected, the download is a
        // background one.
        return imageView == null || imageView.get() == null;
    }

    @Override
    protected void collectData() {
        // An image request carries no parameters.
        execParams.clear();
    }

    @Override
    protected boolean isPersistent() {
        return false;
    }

    @Override
    protected String getPath() {
        // No separator is added between the density letters and serverPath, so serverPath must
        // supply its own leading slash. For example, letters D and path /a.png give /D/a.png.
        return "/" + DeviceInfo.getDensityLetters() + serverPath;
    }
}
