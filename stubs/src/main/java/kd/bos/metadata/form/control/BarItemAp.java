/* Stand-in for the host platform: the metadata of a toolbar item built at run time, with its drop-down items. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp {

    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    @Override
    protected String getType() {
        return "baritem";
    }

    public void setOperationKey(String operationKey) {
        set("operationKey", operationKey);
    }

    public void setOperationStyle(int operationStyle) {
        set("operationStyle", operationStyle);
    }

    public void setUploadable(boolean uploadable) {
        set("uploadable", uploadable);
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (!dropdownItems.isEmpty()) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (DropdownItem item : dropdownItems) {
                items.add(item.toMap());
            }
            control.put("dropdownItems", items);
        }
        return control;
    }
}
