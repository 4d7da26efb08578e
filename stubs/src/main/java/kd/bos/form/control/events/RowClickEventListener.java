/* Stand-in for the host platform: listens to the row clicks of an entry. */
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
