/* Stand-in for the host platform: a custom (client-side) control; the data a plug-in sends it is recorded, its events reach the form's customEvent. */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
        record("setData", data);
    }
}
