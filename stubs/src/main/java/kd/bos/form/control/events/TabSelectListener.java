/* Stand-in for the host platform: listens to the selection of a tab page. */
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}
