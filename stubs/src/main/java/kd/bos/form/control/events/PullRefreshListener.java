/* Stand-in for the host platform: listens to the pull-to-refresh of a mobile entry. */
package kd.bos.form.control.events;

public interface PullRefreshListener {

    void pullRefesh(PullRefreshEvent evt);
}
