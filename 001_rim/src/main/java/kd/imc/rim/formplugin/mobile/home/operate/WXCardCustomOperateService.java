/*
 * Drives a custom card control on the mobile home page: operate loads the control with upload
 * settings, customEvent reacts to the messages the control sends back, and closedCallBack takes
 * what the check-list form returns. A getInvoice message opens rim_mobile_check_list with a close
 * callback keyed by this service's type, so that form's return data reaches closedCallBack.
 * closedCallBack passes invoice, attachment and currency ids to the inherited addSelected and then
 * calls refreshSelectedInfo. State is shared through the custom params map and the owning plugin.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

public class WXCardCustomOperateService extends AbstractOperateService {

    private static Log logger = LogFactory.getLog(WXCardCustomOperateService.class);

    public WXCardCustomOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        CustomControl customControlAp = (CustomControl) plugin.getControl("wxcard_customcontrolap");
        JSONObject cameraUploadParam = new JSONObject();
        // A fresh millisecond timestamp makes every payload differ from the previous one, even
        // when all other values are equal.
        cameraUploadParam.put("time", System.currentTimeMillis());
        cameraUploadParam.put("operate", "load");
        Map<String, Object> param = this.getCustomParams();
        String baseUrl = null;
        if (param.get("baseurl") != null) {
            baseUrl = (String) param.get("baseurl");
        }
        // An absent or empty baseurl param falls back to the client's full context path.
        if (StringUtils.isEmpty(baseUrl)) {
            baseUrl = RequestContext.get().getClientFullContextPath();
        }

        // When the rim_fpzs config is missing, both script fields stay empty strings; when it
        // exists but lacks a key, get yields null and null is sent.
        Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
        String emApiUrl = "";
        String customCardJs = "";
        if (fpzsConfig != null) {
            customCardJs = fpzsConfig.get("customCardJs");
            emApiUrl = fpzsConfig.get("emApiUrl");
        }
        
        cameraUploadParam.put("emApiUrl", emApiUrl);
        cameraUploadParam.put("customCardJs", customCardJs);
        // No separator is inserted, so the base must end with a slash: a base of /ierp/ gives
        // /ierp/attachment/upload.do.
        cameraUploadParam.put("uploadUrl", baseUrl + "attachment/upload.do");
        // If the page has no control with this key, nothing is sent and no error is raised.
        if (customControlAp != null) {
            customControlAp.setData(cameraUploadParam);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        // indexOf > 0 requires the word after the first character, so {"operate":...} passes
        // (index 2) while a payload starting with the bare word is ignored.
        if (StringUtils.isNotEmpty(eventArgs) && eventArgs.indexOf("operate") > 0) {
            JSONObject json = JSONObject.parseObject(eventArgs);
            String operate = json.getString("operate");
            if ("getInvoice".equals(operate)) {
                JSONArray array = json.getJSONArray("invoice");
                FormShowParameter showParameter = new FormShowParameter();
                // The shared custom params map gets access_token and the card data added before it
                // is handed to the new form.
                Map<String, Object> param = this.getCustomParams();
                param.put("access_token", json.getString("access_token"));
                // Encrypted cards are wrapped as {cardAry: [...]} and sent as the backdata string;
                // plain cards go as the raw array string under cardData.
                if ("1".equals(json.getString("isEncrypt"))) {
                    JSONObject backdata = new JSONObject();
                    backdata.put("cardAry", array);
                    param.put("backdata", backdata.toJSONString());
                } else {
                    param.put("cardData", array.toJSONString());
                }
                showParameter.setCustomParams(param);
                showParameter.setFormId("rim_mobile_check_list");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                // Using this service's type as the action id routes the form's close event back to
                // closedCallBack here.
                CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
                showParameter.setCloseCallBack(closeCallBack);
                plugin.getView().showForm(showParameter);
            } else if ("dataEmpty".equals(operate)) {
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("发票数据为空", "WXCardCustomOperateService_0", "imc-rim-formplugin"),
                        3000);
            } else if("error".equals(operate)){
            	 // The msg text from the client event is inserted into the localized error
            	 // message.
            	 plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("获取发票数据出错%1$s", "WXCardCustomOperateService_1", "imc-rim-formplugin"),json.getString("msg")));
            } 
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Non-map return data, or an empty map, means nothing was picked, and the selection stays
        // unchanged.
        if (closedCallBackEvent.getReturnData() instanceof Map) {
            Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (data != null && !data.isEmpty()) {

                // invoiceIds maps an invoice id to an amount; keys absent from the returned map
                // arrive as null, and currencyIds stays null when the form sent none.
                Map<Long, BigDecimal> invoiceIds = (HashMap<Long, BigDecimal>) data.get("invoiceIds");
                List<Long> attachIds = (List<Long>) data.get("attachIds");
                // 获取首页的pageId
                String indexPageId = (String) this.getCustomParams().get("indexPageId");
                Map<Long, Long> currencyIds = null;
                Object currencyIdsObj = data.get("currencyIds");
                if (currencyIdsObj != null) {
                    currencyIds = (Map<Long, Long>) currencyIdsObj;
                }
                addSelected(indexPageId, invoiceIds, attachIds, currencyIds);
                refreshSelectedInfo("close");
            }
        }
    }

}
