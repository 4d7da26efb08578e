/*
 * Stand-in for the host platform: a message posted to a page embedded in a form (type, target
 * address, content).
 */
package kd.bos.entity;

public class IFrameMessage {

    private final String type;
    private final String origin;
    private final String content;

    public IFrameMessage(String type, String origin, String content) {
        this.type = type;
        this.origin = origin;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "IFrameMessage{type=" + type + ", origin=" + origin + ", content=" + content + "}";
    }
}
