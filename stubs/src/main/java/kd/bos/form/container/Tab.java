/* Stand-in for the host platform: a tab control; it keeps the current page and tells its listeners when a page is selected. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Shows the tab page (as the plug-in asks; no selection event). */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
        record("activeTab", tabKey);
    }

    /** The user selects a tab page: it becomes current and the listeners are told. */
    public void fireTabSelected(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener listener : new ArrayList<>(listeners)) {
            listener.tabSelected(evt);
        }
    }
}
