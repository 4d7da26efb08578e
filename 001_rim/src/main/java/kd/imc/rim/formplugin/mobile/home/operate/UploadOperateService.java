/*
 * Handles camera uploads from the mobile home page through client events. cameraUploadStart shows
 * the loading dialog. cameraUpload opens the floating recognition list form with the uploaded file
 * array, using a close callback keyed by type, and then hides the loading dialog. When that form
 * closes with data, closedCallBack merges the returned invoice ids with amounts, the attachment
 * ids and any currency ids into the index page's selection through the inherited addSelected, then
 * refreshes the selected info with "close".
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;

public class UploadOperateService extends AbstractOperateService
{
    private static Log logger = LogFactory.getLog(UploadOperateService.class);

    public UploadOperateService(String type, AbstractFormPlugin plugin)
    {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate()
    {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
        // Null or empty return data means the form closed without a result, so the selection is
        // left unchanged.
        Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (data != null && !data.isEmpty())
        {
            // Invoice ids map to amounts; because the map is a LinkedHashMap, addSelected receives
            // them in their returned order.
            Map<Long, BigDecimal> invoiceIds = (LinkedHashMap<Long, BigDecimal>) data.get("invoiceIds");
            List<Long> attachIds = (List<Long>) data.get("attachIds");
            // 处理发票币种
            Map<Long, Long> currencyIds = null;
            Object currencyIdsObj = data.get("currencyIds");
            if (currencyIdsObj != null)
            {
                currencyIds = (Map<Long, Long>) currencyIdsObj;
            }
            String indexPageId = (String) getCustomParams().get("indexPageId");
            addSelected(indexPageId, invoiceIds, attachIds, currencyIds);
            refreshSelectedInfo("close");
        }
    }

    @Override
    public void customEvent(CustomEventArgs e)
    {
        String eventArgs = e.getEventArgs();
        if ("cameraUploadStart".equals(e.getEventName()))
        {
            // 开启loading
            setLoading(true);
        } else if ("cameraUpload".equals(e.getEventName()))
        {
            logger.info("H5首页上传发票数据：" + eventArgs);
            JSONObject uploadData = JSON.parseObject(eventArgs);
            // 跳转识别页面
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            Map<String, Object> customParams = getCustomParams();
            // Only the imageap_oversea type adds recogType "2" to the recognition form's params.
            if (type.equals("imageap_oversea"))
            {
                customParams.put("recogType", "2");
            }
            customParams.put("fileArray", uploadData.getJSONArray("fileArray"));
            // The showAttach flag comes from the plugin's page cache, not from the upload event.
            customParams.put("showAttach", plugin.getPageCache().get("showAttach"));
            FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
            showParameter.setCustomParams(customParams);
            showParameter.setFormId("rim_h5_inv_upload_list");
            showParameter.setCustomParams(customParams);
            // The type is used as the callback action id, so the close event returns to the plugin
            // under this operation's type.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            plugin.getView().showForm(showParameter);
            // 关闭loading
            setLoading(false);
        }
    }

    /**
     * 设置loading 弹出框
     */
    private void setLoading(boolean visible)
    {
        CustomControl customControlAp = (CustomControl) this.plugin.getControl("dialog_customcontrolap");
        InvoiceAttachCaremaService.loadDialogPlugin(customControlAp, "index_loading_flex", visible, null);
    }
}
