/* Stand-in for the host platform: a carousel of slides; a click on a slide reaches its item click listeners with the slide's row and field. */
package kd.bos.ext.form.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class MessageCarouselContainer extends Container {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private Object data;

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
        record("setData", data);
    }

    /** The user clicks the field (control key) of the slide at rowKey. */
    public void fireItemClick(int rowKey, String fieldId) {
        Map<String, Object> params = new HashMap<>();
        params.put("rowKey", rowKey);
        params.put("fieldId", fieldId);
        ItemClickEvent evt = new ItemClickEvent(this, key, null, params);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(evt);
        }
    }
}
