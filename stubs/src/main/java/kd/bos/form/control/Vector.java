/* Stand-in for the host platform: an icon control. */
package kd.bos.form.control;

public class Vector extends Control {

    private String fontClass;

    public String getFontClass() {
        return fontClass;
    }

    public void setFontClass(String fontClass) {
        this.fontClass = fontClass;
        record("setFontClass", fontClass);
    }
}
