/*
 * Keeps three fields of a settings tab in step. "nowinvoicenamerule" holds the comma-separated
 * field keys of the invoice name, "separator" holds the joiner, and "invoice_code_no" holds a
 * preview that FieldSetHelper.getShowFileNameBySelected builds from both. The toolbar's
 * btn_field_set opens the field-selection dialog with the current rule and the full field map.
 * closedCallBack then stores the returned keys and refreshes the preview. A change to the
 * separator refreshes the preview and is copied into "invoicenameseparator", while a change to
 * "invoicefilebutton" copies that saved separator back.
 */
package kd.imc.rim.formplugin.config;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.helper.FieldSetHelper;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * @description 发票导出参数配置页卡
 */
public class InvoiceNameExportSettingPlugin extends AbstractFormPlugin implements ClickListener{

    private static final Log LOGGER = LogFactory.getLog(InvoiceNameExportSettingPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Item clicks on this toolbar arrive in itemClick, where only btn_field_set is handled.
        this.addItemClickListeners(new String[]{"advcontoolbarap1"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch(key){
            case "btn_field_set":
                setFileName();
                break;
            default:
                break;
        }
    }


    @Override
    public void afterCreateNewData(EventObject e){
        // The preview is built when the data is created, so it matches the stored rule and
        // separator. Appending "" turns each model value into text before the call.
        String showSelect = FieldSetHelper.getShowFileNameBySelected((getModel().getValue("nowinvoicenamerule") + ""), (getModel().getValue("separator")+""));
        getModel().setValue("invoice_code_no",showSelect);
    }


    /**
     * 打开设置页面进行设置--发票命名
     */
    private void setFileName(){
        // "filename" and "filedMap" are the custom parameter names the selection dialog reads. The
        // field map is passed as JSON text.
        Map<String,Object> map = new HashMap<>(2);
        map.put("filename",getModel().getValue("nowinvoicenamerule"));
        Map<String, String> invoiceFieldMap = FieldSetHelper.getInvoiceFieldMap();
        LOGGER.info("字段设置，获取字段列表大小是:{}",invoiceFieldMap.size());
        map.put("filedMap", JSON.toJSONString(invoiceFieldMap));
        String tipMsg = ResManager.loadKDString("发票命名字段选择", "InvoiceNameExportSettingPlugin_2", "imc-rim-formplugin", new Object[0]);
        // The action id "invoiceNameCallBack" is the one closedCallBack matches to pick up the
        // dialog's result.
        ViewUtil.openDialog(this, tipMsg, map, "rim_invname_field_setting", "invoiceNameCallBack");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if("separator".equals(name)){
            String showSelect = FieldSetHelper.getShowFileNameBySelected((getModel().getValue("nowinvoicenamerule") + ""), (getModel().getValue("separator")+""));
            getModel().setValue("invoice_code_no",showSelect);
            // The new separator is also kept in "invoicenameseparator", the field the
            // "invoicefilebutton" branch restores it from.
            getModel().setValue("invoicenameseparator",getModel().getValue("separator"));
        } else if ("invoicefilebutton".equals(name)) {
            getModel().setValue("separator",getModel().getValue("invoicenameseparator"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        String actionId = event.getActionId();
        if("invoiceNameCallBack".equals(actionId)){
          // A null result leaves both the rule and the preview unchanged.
          if (returnData == null) {
                return;
          }
          // A blank result, or the text "null", is stored as the rule and the preview is emptied.
          if ((StringUtils.isBlank(returnData)) || (returnData.equals("null"))) {
                getModel().setValue("nowinvoicenamerule", returnData);
                String showSelect = "";
                getModel().setValue("invoice_code_no", showSelect);
           } else {
                // Any other result is a comma-joined key list, and the preview is rebuilt from it
                // with the current separator.
                String showSelect = FieldSetHelper.getShowFileNameBySelected((returnData + ""), (getModel().getValue("separator")+""));
                getModel().setValue("nowinvoicenamerule",returnData);
                getModel().setValue("invoice_code_no", showSelect);
           }
        }
    }
}
