/*
 * Runs a dialog in which the user picks invoice fields for a naming rule, and returns the chosen
 * field keys to the opening form as one comma-joined string. On creation it builds the transfer
 * list from the "filedMap" parameter, preselects the keys given in "filename", and caches the full
 * node list under "defaultSelected". OK returns the current selection, at most 20 entries, and
 * leaves a "source" marker so that beforeClosed does not send data a second time. Cancel, or any
 * other way of closing, rebuilds the initial selection from the cache and the parameter and
 * returns that. getInitSelected therefore depends on afterCreateNewData having filled the cache
 * first.
 */
package kd.imc.rim.formplugin.config;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.transfer.TransferNode;

import org.apache.commons.collections4.map.LinkedMap;

/**
 * @description: 发票命名数据设置
 */
public class InvoiceCustomNamePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[] {"btn_ok", "btn_cancel"});

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The "source" marker is set only by the OK button, so if it is present OK has already
        // returned data. Otherwise the initial selection is sent back, so the parent keeps its
        // previous rule.
        if("btn_ok".equals(this.getPageCache().get("source"))){
            this.getPageCache().remove("source");
        }else{
            //获取默认选中的字段
            List<Object> selectedData = getInitSelected(null);
            // Each entry is a map whose "id" is a field key, and the ids are joined with commas,
            // for example "a,b".
            getView().returnDataToParent(
                    StringUtils.join(
                        selectedData.stream()
                                .map(o -> ((LinkedHashMap) o).get("id")+"" ).toArray()
                        , ",")
            );
        }
    }

    @Override
    public void afterCreateNewData(EventObject e){
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String fileName = params.get("filename") + "";
        // A LinkedMap keeps the keys in the order they were serialized, so the transfer list shows
        // the fields in that order.
        Map<String, String> filedMap = JSON.parseObject(params.get("filedMap").toString(), LinkedMap.class);

        List<String> selected = null;
        // If "filename" is blank, selected stays null and nothing is preselected.
        if (StringUtils.isNotBlank(fileName)) {
            selected = Arrays.asList(fileName.split(","));
        }

        TransferContainer transfer = this.getControl("transfercontainerap");
        List<TransferNode> transferNodeListData = new ArrayList<>(10);
        for (Map.Entry<String, String> entry: filedMap.entrySet()) {
            // The map key becomes the node id (the field key) and the map value becomes the text
            // shown to the user.
            transferNodeListData.add(new TransferNode(entry.getKey(), entry.getValue(), Boolean.FALSE));
        }
        transfer.setTransferListData(transferNodeListData, selected);
        // The nodes are cached so that getInitSelected can rebuild the starting selection when the
        // dialog is cancelled or closed.
        this.getPageCache().put("defaultSelected", SerializationUtils.toJsonString(transferNodeListData));
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        if("btn_ok".equals(key)){
            // The marker is read by beforeClosed when the view closes after this handler.
            this.getPageCache().put("source", "btn_ok");
            TransferContainer transfer = this.getControl("transfercontainerap");
            List<Object> selectedData = transfer.getSelectedData();
            // If the transfer control reports no selection, the initial selection is used instead.
            if (null == selectedData) {
                selectedData = getInitSelected(selectedData);
            }
            if (null == selectedData) {
                getView().close();
                return ;
            }
            // With more than 20 fields the user gets a tip and the dialog stays open.
            if (selectedData.size() > 20) {
                getView().showTipNotification(ResManager.loadKDString("选择字段不能超过20行","InvoiceCustomNamePlugin_1", "imc-rim-formplugin",new Object[0]));
                return ;
            }
            getView().returnDataToParent( StringUtils.join(
                    selectedData.stream()
                            .map(o -> ((LinkedHashMap) o).get("id")+"" ).toArray()
                    , ","));
            getView().close();
        }
        if("btn_cancel".equals(key)){
            //获取默认选中的字段
            List<Object> selectedData = getInitSelected(null);
            getView().returnDataToParent(
                    StringUtils.join(selectedData.stream().map(o -> ((LinkedHashMap) o).get("id")+"" ).toArray() , "," )
            );
            getView().close();
        }
    }


    /**
     *  通过缓存中默认选中的字段和传入的字段key匹配，获取初始选中的字段
     * @param selectedData 选中列表
     * @return 获取的匹配数据
     */
    public List<Object> getInitSelected(List<Object> selectedData) {
        // Matches are appended to the caller's list, or to a new list when null is passed.
        if (selectedData == null) {
            selectedData = new ArrayList<>(4);
        }
        //获取默认选中的字段
        String selectedStr = this.getPageCache().get("defaultSelected");
        //获取选中的字段key
        String selectedKey = this.getView().getFormShowParameter().getCustomParams().get("filename") + "";
        List<String> selected = null;
        if (StringUtils.isNotBlank(selectedKey)) {
            selected = Arrays.asList(selectedKey.split(","));
        }

        List<TransferNode> selectedList = JSON.parseArray(selectedStr, TransferNode.class);
        if (null != selected) {
            // The outer loop runs over the keys, so the result follows the key order in
            // "filename". For example, "b,a" yields b then a. Keys with no matching node are
            // skipped, and a repeated key adds its node again.
            for (int j = 0; j < selected.size(); j++) {
                String selectKey = selected.get(j);
                for (int i = 0; i < selectedList.size(); i++) {
                    // Each match is stored as a LinkedHashMap with "id" and "text", which is the
                    // shape the callers cast each entry to.
                    Map<String, String> map = new LinkedHashMap<>();
                    TransferNode transferNode = selectedList.get(i);
                    String id = transferNode.getId();
                    if (selectKey.equals(id)) {
                        map.put("id", transferNode.getId());
                        map.put("text", transferNode.getText());
                        selectedData.add(map);
                    }
                }
            }
        }
        return selectedData;
    }
}
