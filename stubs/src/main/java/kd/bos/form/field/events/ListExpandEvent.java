/* Stand-in for the host platform: the expanding of a row of a tree list. */
package kd.bos.form.field.events;

import java.util.EventObject;

public class ListExpandEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ListExpandEvent(Object source) {
        super(source);
    }
}
