/* Stand-in for the host platform: the metadata of an icon built at run time. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {

    @Override
    protected String getType() {
        return "vector";
    }

    public void setfontClass(String fontClass) {
        set("fontClass", fontClass);
    }
}
