/* Stand-in for the host platform: a mobile card entry; it can hide child controls per row and be pulled to refresh. */
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;

public class CardEntry extends EntryGrid {

    private final List<PullRefreshListener> pullRefreshListeners = new ArrayList<>();

    public void addPullRefreshlisteners(PullRefreshListener listener) {
        if (!pullRefreshListeners.contains(listener)) {
            pullRefreshListeners.add(listener);
        }
    }

    /** Shows or hides child controls of one card (row). */
    public void setChildVisible(boolean visible, int row, String... keys) {
        Map<String, Object> change = new LinkedHashMap<>();
        change.put("visible", visible);
        change.put("row", row);
        change.put("keys", Arrays.asList(keys));
        record("setChildVisible", change);
    }

    public void firePullRefresh() {
        PullRefreshEvent evt = new PullRefreshEvent(this);
        for (PullRefreshListener listener : new ArrayList<>(pullRefreshListeners)) {
            listener.pullRefesh(evt);
        }
    }
}
