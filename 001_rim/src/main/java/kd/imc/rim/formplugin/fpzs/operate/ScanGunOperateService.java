/*
 * Opens the modal rim_san_gun form for scan-gun invoice collection. When getCheckType returns
 * true, it only shows a tip that scan-gun collection does not support that channel. Otherwise it
 * builds business parameters for the PC scan-gun collect type and sets their resource from the
 * page's cached fpzs_param_cache JSON. It routes the form's close back to the plugin under the
 * form id.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;

import org.apache.commons.lang3.StringUtils;

public class ScanGunOperateService extends FpzsOperateService {

    public ScanGunOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        boolean isLqcheck = getCheckType();
        if (isLqcheck) {
            plugin.getView().showTipNotification(ResManager.loadKDString("扫描枪采集不支持使用乐企通道",
                    "InvoiceCollectEnterPlugin_4", "imc-rim-formplugin", new Object[]{}));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_san_gun");
        JSONObject businessParam = FpzsMainService.getBusinessParam(plugin.getView().getPageId(), CollectTypeEnum.PC_SCAN_GUN.getCode());

        // The resource is sourceSys when that is non-empty, otherwise the cached resource; with no
        // cached JSON, the business parameters keep whatever resource they already had.
        String jsonStr = new PageCache(plugin.getView().getPageId()).get("fpzs_param_cache");
        if (!StringUtils.isEmpty(jsonStr)) {
            JSONObject paramObj = JSONObject.parseObject(jsonStr);
            String sourceSys = paramObj.getString("sourceSys");
            if (!StringUtils.isEmpty(sourceSys)) {
                businessParam.put("resource", sourceSys);
            } else {
                businessParam.put("resource", paramObj.getString("resource"));
            }
        }

        FpzsAnonymousUserService.addEventCode(businessParam, plugin.getView().getPageId());
        param.setCustomParams(businessParam);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "rim_san_gun");
        param.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(param);
    }

}
