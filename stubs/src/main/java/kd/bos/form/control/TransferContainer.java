/* Stand-in for the host platform: a two-list transfer control; the selection is kept as maps with id and text. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.transfer.TransferNode;

public class TransferContainer extends Control {

    private List<TransferNode> nodes = new ArrayList<>();
    private List<Object> selectedData;

    public void setTransferListData(List<TransferNode> nodes, List<String> selected) {
        this.nodes = nodes == null ? new ArrayList<>() : nodes;
        if (selected == null) {
            this.selectedData = null;
        } else {
            setSelectedIds(selected);
        }
        record("setTransferListData", this.nodes);
    }

    public List<TransferNode> getTransferListData() {
        return nodes;
    }

    /** What the user has moved to the selected side, or null when nothing was selected. */
    public List<Object> getSelectedData() {
        return selectedData;
    }

    /** The user selects the nodes with these ids (in this order). */
    public void setSelectedIds(List<?> ids) {
        List<Object> selection = new ArrayList<>();
        for (Object id : ids) {
            for (TransferNode node : nodes) {
                if (String.valueOf(node.getId()).equals(String.valueOf(id))) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", node.getId());
                    item.put("text", node.getText());
                    selection.add(item);
                }
            }
        }
        this.selectedData = selection;
    }
}
