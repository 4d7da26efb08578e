/* Stand-in for the host platform: the pull-to-refresh of a mobile entry. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class PullRefreshEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public PullRefreshEvent(Object source) {
        super(source);
    }
}
