/*
 * Opens the oversea invoice entry page as a modal. It passes the PC input business parameter as a
 * JSON string, with its resource replaced from the cached custom parameters when they exist. The
 * form id serves as the callback id, which the main page maps back to pc_oversea_enter, and the
 * close is handled the same way as an invoice list selection.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 海外发票手工录入：打开海外发票录入页，带上发票助手的业务参数；录入页保存后返回 {"invoiceIds":[id]}，导入发票列表
 */
public class OverseaInvoiceEnterOperateService extends FpzsOperateService {

    public OverseaInvoiceEnterOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        String pageId = plugin.getView().getPageId();
        JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_INPUT.getCode());
        // The source system in the assistant's cached parameters wins over the resource.
        String jsonStr = new PageCache(pageId).get(FpzsMainService.CAHCE_CUSTOM_PARAM);
        // Without cached parameters, the business parameter keeps the resource it was built with.
        if (!StringUtils.isEmpty(jsonStr)) {
            JSONObject paramObj = JSONObject.parseObject(jsonStr);
            String sourceSys = paramObj.getString("sourceSys");
            // A non-empty sourceSys wins; otherwise the cached resource is used. For example, an
            // empty sourceSys with resource X sets X.
            businessParam.put("resource", StringUtils.isEmpty(sourceSys) ? paramObj.getString("resource") : sourceSys);
        }
        Map<String, Object> customParams = new HashMap<>(4);
        FpzsAnonymousUserService.addEventCode(customParams, pageId);
        // The parameter travels as a JSON string, not as an object.
        customParams.put("businessParam", businessParam.toJSONString());
        FormShowParameter param = new FormShowParameter();
        param.setCustomParams(customParams);
        param.setFormId("rim_oversea_collect_enter");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(plugin, "rim_oversea_collect_enter"));
        plugin.getView().showForm(param);
    }

    /**
     * The null list type matters only to operate, which this path never calls.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The saved invoice comes back as the invoice pickers return theirs.
        new InvoiceListOperateService(plugin, null).closedCallBack(closedCallBackEvent);
    }
}
