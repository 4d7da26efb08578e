/* Stand-in for the host platform: an attachment panel; it holds the files uploaded into it (url, name). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }

    /** Files are uploaded into the panel; each is kept with its url and its name (the url's last part). */
    public void fireUpload(Object[] urls) {
        for (Object url : urls) {
            String text = String.valueOf(url);
            String name = text.substring(text.lastIndexOf('/') + 1);
            int query = name.indexOf('?');
            if (query >= 0) {
                name = name.substring(0, query);
            }
            Map<String, Object> file = new HashMap<>();
            file.put("url", text);
            file.put("name", name);
            attachmentData.add(file);
        }
        record("upload", attachmentData);
    }
}
