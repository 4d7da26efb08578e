/*
 * Chooses which mail collection form to open by asking the remote mymail_list service whether the
 * user's openId has a bound forwarding address. If it has, rim_mobile_mail_collect2 opens as a
 * floating form; otherwise rim_mobile_bind_mail opens. The check leaves mailForwardFlag set to "1"
 * in the custom parameters only when no bound address is found, and those parameters then go to
 * whichever form is opened.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.AwsFpyService;

/**
 * 邮件采集
 */
public class MailOperateService extends AbstractOperateService {

    public MailOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = getCustomParams();
        //邮箱绑定校验
        boolean allowFlag = checkMailBind(customParams);
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        showParameter.setCustomParams(customParams);
        String formId = allowFlag ? "rim_mobile_mail_collect2" : "rim_mobile_bind_mail";
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, this.type);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }

    /**
     * 邮箱转发校验
     * @param customParams 参数
     * @return 是否已绑定邮箱
     */
    private boolean checkMailBind(Map<String, Object> customParams) {
        //默认未绑定
        boolean flag = false;
        //判断是第一次点击邮箱采集
        String mailForwardFlag ="1";
        // The flag is put in first and taken out again only after a successful, non-empty lookup.
        customParams.put("mailForwardFlag",mailForwardFlag);
        String openId = (String) customParams.get("openId");
        JSONObject param = new JSONObject();
        param.put("openId", openId);
        param.put("clientType", "2");
        // The request uses the current org ID and clientType "2". A failed response and an empty
        // data array both leave the result false, so the bind form is shown.
        JSONObject resData = AwsFpyService.newInstance().postAppJson("mymail_list", Long.valueOf(RequestContext.get().getOrgId()), param);
        //请求成功
        if(ResultContant.isSuccess(resData)){
            JSONArray mailList = resData.getJSONArray("data");
            //存在转发地址，则已绑定
            if(!ObjectUtils.isEmpty(mailList)){
                flag = true;
                //此时点击不为第一次操作
                customParams.remove("mailForwardFlag");
            }
        }
        return flag;
    }
}
