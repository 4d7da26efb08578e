/* Stand-in for the host platform: a mobile search box; typed text and cancel reach its listeners. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchCancelListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;

public class MobileSearch extends Control {

    private final List<MobileSearchTextChangeListener> textChangeListeners = new ArrayList<>();
    private final List<MobileSearchCancelListener> cancelListeners = new ArrayList<>();

    public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener listener) {
        if (!textChangeListeners.contains(listener)) {
            textChangeListeners.add(listener);
        }
    }

    public void addMobileSearchCancelListener(MobileSearchCancelListener listener) {
        if (!cancelListeners.contains(listener)) {
            cancelListeners.add(listener);
        }
    }

    public void fireTextChange(String text) {
        MobileSearchTextChangeEvent evt = new MobileSearchTextChangeEvent(this, text);
        for (MobileSearchTextChangeListener listener : new ArrayList<>(textChangeListeners)) {
            listener.click(evt);
        }
    }

    public void fireCancel() {
        for (MobileSearchCancelListener listener : new ArrayList<>(cancelListeners)) {
            listener.cancel();
        }
    }
}
