/* Stand-in for the host platform: an image control; it may take uploads. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BadgeInfo;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Image extends Control {

    private String url;
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        record("setUrl", url);
    }

    public void setBadgeInfo(BadgeInfo badgeInfo) {
        record("setBadgeInfo", badgeInfo);
    }

    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    /** The user uploads files through the image: upload, then afterUpload, reach every listener. */
    public void fireUpload(Object[] urls, String callbackKey) {
        UploadEvent evt = new UploadEvent(this, urls, callbackKey);
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(evt);
        }
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.afterUpload(evt);
        }
    }
}
