/* Stand-in for the host platform: the metadata of a flex panel built at run time. */
package kd.bos.metadata.form.container;

public class FlexPanelAp extends ContainerAp {

    @Override
    protected String getType() {
        return "flexpanel";
    }

    public void setCollapsible(boolean collapsible) {
        set("collapsible", collapsible);
    }

    public void setDefaultcollapse(boolean defaultcollapse) {
        set("defaultcollapse", defaultcollapse);
    }

    public void setDirection(String direction) {
        set("direction", direction);
    }

    public void setOverflow(String overflow) {
        set("overflow", overflow);
    }

    public void setAlignItems(String alignItems) {
        set("alignItems", alignItems);
    }

    public void setAlignContent(String alignContent) {
        set("alignContent", alignContent);
    }

    public void setAlignSelf(String alignSelf) {
        set("alignSelf", alignSelf);
    }

    public void setJustifyContent(String justifyContent) {
        set("justifyContent", justifyContent);
    }

    public void setWrap(boolean wrap) {
        set("wrap", wrap);
    }

    public void setGrow(int grow) {
        set("grow", grow);
    }

    public void setShrink(int shrink) {
        set("shrink", shrink);
    }
}
