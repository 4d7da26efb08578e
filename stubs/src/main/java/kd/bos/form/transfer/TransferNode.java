/* Stand-in for the host platform: one node of a transfer control. */
package kd.bos.form.transfer;

public class TransferNode {

    private String id;
    private String text;
    private boolean disabled;

    public TransferNode() {
    }

    public TransferNode(String id, String text, boolean disabled) {
        this.id = id;
        this.text = text;
        this.disabled = disabled;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
