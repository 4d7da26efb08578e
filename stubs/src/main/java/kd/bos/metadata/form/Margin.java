/* Stand-in for the host platform: the margin of a control (per side). */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {

    private final Map<String, Object> sides = new LinkedHashMap<>();

    public void setTop(String top) {
        sides.put("top", top);
    }

    public void setRight(String right) {
        sides.put("right", right);
    }

    public void setBottom(String bottom) {
        sides.put("bottom", bottom);
    }

    public void setLeft(String left) {
        sides.put("left", left);
    }

    /** The sides set, as the client gets them. */
    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(sides);
    }
}
