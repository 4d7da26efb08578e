/* Stand-in for the host platform: the filter container of a list; before a filter field opens its selection list, the listeners may filter or cancel. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Container {

    private final List<BeforeFilterF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void fireBeforeF7Select(BeforeFilterF7SelectEvent evt) {
        for (BeforeFilterF7SelectListener listener : new ArrayList<>(listeners)) {
            listener.beforeF7Select(evt);
        }
    }
}
