/*
 * Lets a mobile user paste invoice SMS text and turn it into an invoice-collection task.
 * afterCreateNewData copies openId and indexPageId from the show parameters into the page cache,
 * and click and closedCallBack read them back from there. Confirm checks the text, posts it to the
 * remote service and, on the first success in this page, opens a centred modal confirmation form;
 * later successes only show a toast. Query opens a floating progress form. Both child forms report
 * back through the "closePage" action, which may reopen the progress form and then closes this
 * page unless told not to.
 */
package kd.imc.rim.formplugin.mobile.msgcollect;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.AwsFpyService;

import org.apache.commons.lang.StringUtils;

/**
 * 短信取票入口
 */
public class MsgCollectHomePlugin extends AbstractFormPlugin {

    private static Log LOGGER = LogFactory.getLog(MsgCollectHomePlugin.class);
    private static final String QUERY_BTN = "query_btn";
    private static final String CONFIRM_BTN = "confirm_btn";
    private static final String CLEAR_BTN = "clear_btn";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(QUERY_BTN,CONFIRM_BTN);
        // 清空按钮
        Label controlLabel = this.getControl(CLEAR_BTN);
        // The clear button is a Label, not one of the keys passed to addClickListeners above, so
        // this plugin is attached to the control directly.
        controlLabel.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        String openId = (String) parentCustomParams.get("openId");
        String indexPageId = (String) parentCustomParams.get("indexPageId");
        // On an empty openId the error is shown and nothing is cached, so later reads of openId
        // and indexPageId from the page cache in click and closedCallBack find no value.
        if(StringUtils.isEmpty(openId)){
            this.getView().showErrorNotification(ResManager.loadKDString("该用户OpenId为空", "MsgCollectHomePlugin_0", "imc-rim-formplugin"));
            return;
        }

        // The page cache holds these values across later requests of the same view, which is why
        // click does not read them from the show parameters again.
        this.getView().getPageCache().put("openId",openId);
        this.getView().getPageCache().put("indexPageId",indexPageId);
    }

    @Override
    public void click(EventObject eventObject) {
        super.click(eventObject);
        Control control = (Control) eventObject.getSource();

        // 获取页面缓存信息
        String openId = (String)this.getView().getPageCache().get("openId");
        String indexPageId = (String)this.getView().getPageCache().get("indexPageId");
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        if (StringUtils.equals(control.getKey(), CLEAR_BTN)) {
            this.getModel().setValue("msgdesc","");
        }else if (StringUtils.equals(control.getKey(), CONFIRM_BTN)) {
            String msgdesc = (String)this.getModel().getValue("msgdesc");
            // 短信检查
            boolean flag = checkMsgDescVail(msgdesc);
            if(!flag){
                this.getView().showTipNotification(ResManager.loadKDString("未获取发票信息，请检查短信内容","MsgCollectHomePlugin_1","imc-rim-formplugin"));
                return;
            }
            JSONObject result = this.msgCollectConfirm(openId, msgdesc);
            LOGGER.info("短信取票确认取票接口返回："+result);
            // ResultContant.isSuccess decides the outcome; on failure the service's own
            // description is shown and nothing is opened.
            if(!ResultContant.isSuccess(result)){
                this.getView().showErrorNotification(result.getString("description"));
                return;
            }
            
            // The key is the page id plus "isFirstTime", so the flag belongs to this page
            // instance: the first success opens the confirmation form and every later success only
            // shows the success toast.
            String isFirstTime = this.getView().getPageCache().get(this.getView().getPageId()+"isFirstTime");
            if(StringUtils.isEmpty(isFirstTime)){
                this.getView().getPageCache().put(this.getView().getPageId()+"isFirstTime","1");
                // 页面弹框
                MobileFormShowParameter parameter = new MobileFormShowParameter();
                parameter.setFormId("rim_mobile_msg_confirm");
                parameter.getOpenStyle().setShowType(ShowType.Modal);

                // 弹框自定义配置
                Map<String,String> myOwnOpenStyle = new HashMap<>(1);
                myOwnOpenStyle.put("position","center");
                parameter.getOpenStyle().setCustParam(myOwnOpenStyle);

                // 页面直接参数装载
                Map<String, Object> customerParam = new HashMap<String, Object>(8);
                // Parent parameters go in first so the cached openId and indexPageId put next
                // override any values of the same name.
                customerParam.putAll(parentCustomParams);
                customerParam.put("openId",openId);
                customerParam.put("indexPageId",indexPageId);

                // The event code is added from this page's id before the map is attached to the
                // child form.
                FpzsAnonymousUserService.addEventCode(customerParam, this.getView().getPageId());
                parameter.setCustomParams(customerParam);

                // 回调设置
                CloseCallBack closeCallBack = new CloseCallBack(this, "closePage");
                parameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(parameter);
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("生成取票任务成功","MsgCollectHomePlugin_2","imc-rim-formplugin"));
        }else if (StringUtils.equals(control.getKey(), QUERY_BTN)) {
            // 页面弹框
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // showAttach comes only from this page's own parameters and stays null when they are
            // absent; it is then put into the child's parameters under the same key.
            String showAttach = null;
            if (customParams !=null){
                showAttach = (String)customParams.get("showAttach");
            }

            Map<String, Object> formParams = Maps.newHashMap();
            formParams.putAll(parentCustomParams);
            formParams.put("openId", openId);
            formParams.put("indexPageId", indexPageId);
            formParams.put("showAttach", showAttach);
            FpzsAnonymousUserService.addEventCode(formParams, this.getView().getPageId());

            showParameter.setFormId("rim_mobile_msg_process");

            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(formParams);

            CloseCallBack closeCallBack = new CloseCallBack(this, "closePage");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);

        }

    }

    /**
     * Return data "import" or "cancel" is passed up to this page's parent and this page closes.
     * Otherwise, for "closePage", the child's map may ask to reopen the progress form
     * (queryProcess) and controls whether this page closes (close).
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 若执行了打开列表的操作
        if("import".equals(closedCallBackEvent.getReturnData()) || "cancel".equals(closedCallBackEvent.getReturnData())){
            // 执行父页面关闭
            this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
            this.getView().close();
            return;
        }

        // 处理关闭回调
        String actionId = closedCallBackEvent.getActionId();
        @SuppressWarnings("unchecked")
        Map<String, Object> callBackData = (Map<String, Object>)closedCallBackEvent.getReturnData();
        // 子页面关闭回调
        if (StringUtils.equals(actionId, "closePage")) {
            // Defaults mean a child closing with no data closes this page. Example: data
            // {queryProcess:"1", close:"0"} reopens the progress form and keeps this page open. A
            // map without "close" leaves isClose null, which also closes the page.
            String isClose = "1";
            String queryProcess = "";
            if(callBackData !=null){
                queryProcess = (String)callBackData.get("queryProcess");
                isClose = (String)callBackData.get("close");
            }

            // 父页面参数
            Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
            String openId = (String)this.getView().getPageCache().get("openId");
            String indexPageId = (String)this.getView().getPageCache().get("indexPageId");
            // 查询短信状态
            if(StringUtils.isNotEmpty(queryProcess)){
                // 页面弹框
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                Map<String, Object> customParams = Maps.newHashMap();
                customParams.putAll(parentCustomParams);
                customParams.put("openId",openId);
                customParams.put("indexPageId",indexPageId);
                showParameter.setFormId("rim_mobile_msg_process");
                FpzsAnonymousUserService.addEventCode(customParams, this.getView().getPageId());
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                showParameter.setCustomParams(customParams);
                CloseCallBack closeCallBack = new CloseCallBack(this, "closePage");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }

            if(!"0".equals(isClose)) {
                this.getView().close();
            }

        }

    }

    /**
     * Builds the request body from openId, client type "2" and the SMS text, and posts it to
     * "msg_collect_confirm" for the current request's organisation id.
     */
    private JSONObject msgCollectConfirm(String openId,String msgdesc){
        JSONObject param = new JSONObject();
        param.put("openId",openId);
        // 取票客户端类型
        param.put("clientType","2");
        param.put("content",msgdesc);
        LOGGER.info("短信取票-确认取票入参："+param);
        return AwsFpyService.newInstance().postAppJson("msg_collect_confirm", RequestContext.get().getOrgId(), param);
    }

    /**
     * 检查短信内容是否有效
     */
    private boolean checkMsgDescVail(String msgdesc) {
        if(StringUtils.isEmpty(msgdesc)){
            return false;
        }
        if(msgdesc.contains("发票") || msgdesc.contains("http")){
            return true;
        }
        return false;
    }
}
