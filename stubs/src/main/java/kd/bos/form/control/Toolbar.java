/* Stand-in for the host platform: a toolbar; its item clicks and uploads reach its listeners, items a plug-in adds are recorded. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> items = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    /** Adds items (as built by BarItemAp.createControl) to the toolbar. */
    public void addControls(List<Map<String, Object>> controls) {
        items.addAll(controls);
        record("addControls", controls);
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }

    /** An item of the toolbar is clicked: the event reaches every item click listener. */
    public void itemClick(String itemKey, String operationKey) {
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(evt);
        }
    }

    /** Files are uploaded through an item of the toolbar (the item key is the callback key). */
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
