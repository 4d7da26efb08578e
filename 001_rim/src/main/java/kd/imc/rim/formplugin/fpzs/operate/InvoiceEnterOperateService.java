/*
 * Opens the manual invoice entry form as a modal dialog, unless the page uses the Lq check path,
 * in which case it shows a tip and opens nothing. operate builds the business parameters for PC
 * input collection and adds the source taken from the page cache. It passes these as a JSON
 * string, together with the page's event code, and the dialog closes back to the host plugin under
 * action id rim_inv_collect_enter.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;

import org.apache.commons.lang3.StringUtils;

public class InvoiceEnterOperateService extends FpzsOperateService {


    public InvoiceEnterOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }


    @Override
    public void operate() {
        /**
         * 手工采集
         */
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_inv_collect_enter");
        JSONObject businessParam = FpzsMainService.getBusinessParam(plugin.getView().getPageId(),
                CollectTypeEnum.PC_INPUT.getCode());

        // When this is true, the method returns before any form is shown or any close callback is
        // registered.
        boolean isLqcheck = this.getCheckType();
        if (isLqcheck) {
            // 乐企通道下不支持手工采集
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("手工采集不支持使用乐企通道", "InvoiceCollectEnterPlugin_2", "imc-rim-formplugin"));
            return;
        }
        // fpzs_param_cache holds a JSON string for this page; when it is absent or empty,
        // businessParam keeps what getBusinessParam returned.
        String jsonStr = new PageCache(plugin.getView().getPageId()).get("fpzs_param_cache");
        if (!StringUtils.isEmpty(jsonStr)) {
            JSONObject paramObj = JSONObject.parseObject(jsonStr);
            // 获取sourceSys 优先从缓存中获取
            // 缓存中存在sourceSys，则设置resource为sourceSys;
            // 否则取缓存中的resource
            String sourceSys = paramObj.getString("sourceSys");
            // sourceSys takes priority over resource: cache {sourceSys:A, resource:B} gives
            // resource A, and cache {resource:B} gives B.
            if (!StringUtils.isEmpty(sourceSys)) {
                businessParam.put("resource", sourceSys);
            } else {
                businessParam.put("resource", paramObj.getString("resource"));
            }
        }
        Map<String, Object> customParams = new HashMap<>(1);
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        // businessParam reaches the dialog as a string, not as a JSON object.
        customParams.put("businessParam", businessParam.toJSONString());
        param.setCustomParams(customParams);

        CloseCallBack closeCallBack = new CloseCallBack(plugin, "rim_inv_collect_enter");
        param.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        closedCallBackEvent.getActionId();

        closedCallBackEvent.getReturnData();
    }
}
