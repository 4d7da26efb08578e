/* Stand-in for the host platform: listens to the item clicks of a toolbar or menu. */
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void itemClick(ItemClickEvent evt) {
    }
}
