/* Stand-in for the host platform: the metadata of an image built at run time. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {

    @Override
    protected String getType() {
        return "image";
    }

    public void setImageKey(String imageKey) {
        set("imageKey", imageKey);
    }

    public void setImageZoom(boolean imageZoom) {
        set("imageZoom", imageZoom);
    }
}
