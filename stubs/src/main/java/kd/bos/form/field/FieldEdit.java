/* Stand-in for the host platform: the control of a field of the model (its key is the field's key). */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        record("setMustInput", mustInput);
    }
}
