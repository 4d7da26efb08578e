/* Stand-in for the host platform: a progress bar; while started, each tick asks its listeners for the progress. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void start() {
        started = true;
        record("start", null);
    }

    public void stop() {
        started = false;
        record("stop", null);
    }

    public boolean isStarted() {
        return started;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
        record("setPercent", percent);
    }

    /** One tick of the running bar; the bar stops when a listener reports 100. */
    public void fireProgress() {
        if (!started) {
            return;
        }
        ProgressEvent evt = new ProgressEvent(this);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(evt);
        }
        percent = evt.getProgress();
        record("progress", percent);
        if (percent >= 100) {
            started = false;
        }
    }
}
