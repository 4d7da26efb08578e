/* Stand-in for the host platform: the metadata of a label built at run time. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    @Override
    protected String getType() {
        return "label";
    }

    public void setFontSize(int fontSize) {
        set("fontSize", fontSize);
    }

    public void setForeColor(String foreColor) {
        set("foreColor", foreColor);
    }

    public void setTextAlign(String textAlign) {
        set("textAlign", textAlign);
    }

    public void setLabelStyle(String labelStyle) {
        set("labelStyle", labelStyle);
    }

    public void setRadius(String radius) {
        set("radius", radius);
    }

    public void setCustomeStyles(String customeStyles) {
        set("customeStyles", customeStyles);
    }
}
