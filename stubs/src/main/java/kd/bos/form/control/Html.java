/* Stand-in for the host platform: a control showing html content. */
package kd.bos.form.control;

public class Html extends Control {

    private String content;

    public String getConent() {
        return content;
    }

    public void setConent(String content) {
        this.content = content;
        record("setConent", content);
    }
}
