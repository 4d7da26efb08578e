/*
 * Mobile dialog that reassigns collected invoices to another user. Choosing relay_user opens the
 * rim_mobile_user_select form instead of the normal F7 list, and the close callback writes the
 * returned user id into relay_user. Clicking ok_btn loads the invoices whose ids arrived in the
 * "ids" custom parameter. In each invoice's collect_user_entry rows, it moves rows that belong to
 * the current mobile collector or push maintainer over to the chosen user and saves them. It then
 * reports how many rows changed, returns "success" to the parent only when at least one row
 * changed, and closes.
 */
package kd.imc.rim.formplugin.query;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.BigDecimalUtil;

public class InvoiceRelayMbPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The toolbar is registered for both item clicks and plain clicks, but only the ok_btn key
        // is acted on in click.
        Toolbar toolbar = this.getControl("mtoolbarap");
        toolbar.addItemClickListener(this);
        toolbar.addClickListener(this);
        this.addClickListeners("ok_btn");
        BasedataEdit control = this.getControl("relay_user");
        // Registers the F7 interception only when the form has a relay_user field.
        if (control != null) {
            control.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey().toLowerCase();
        if ("ok_btn".equals(key)) {
            Object relay_user = this.getModel().getValue("relay_user");
            if (relay_user == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择指派人员", "InvoiceRelayMbPlugin_0", "imc-rim-formplugin", new Object[0]),2000);
                return;
            }
            Object id = ((DynamicObject) relay_user).get("id");
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            // The opener must supply "ids" as a list of invoice ids; a missing entry makes ids
            // null.
            List<Long> ids = (List<Long>) customParams.get("ids");

            // 根据发票id加载发票
            int successNum = 0;
            DynamicObject[] invoices = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));

            Map<String, Object> customParamsPage = this.getView().getFormShowParameter().getCustomParams();
            // Both values come from the page's custom parameters, and a row matches on either one.
            Long userId = FpzsMainService.getUserId(customParamsPage);
            Long rimUser = FpzsMainService.getRimUser(customParamsPage);

            if(invoices.length>0){
                for(DynamicObject invoice:invoices){
                    DynamicObjectCollection users = invoice.getDynamicObjectCollection("collect_user_entry");
                    for(DynamicObject user:users){
                        DynamicObject collect_user = user.getDynamicObject("collect_user");
                        if(collect_user == null){
                            // Skips an entry without a collector and goes on with the remaining
                            // entries.
                            continue;
                        }
                        Long rimUserValue = user.getLong("rim_user");
                        // 判断收集人是否是当前的手机端【当前归集人】 或者 【当前推送维护人】
                        if(userId.equals(collect_user.getPkValue()) || rimUser.equals(rimUserValue)){
                            user.set("collect_user",id);
                            // When a positive maintainer id was passed, the row's rim_user is
                            // reset to 0 after reassignment.
                            if(rimUser>0){
                                user.set("rim_user",0L);
                            }
                            // Each matching row is saved on its own, and successNum counts rows,
                            // so an invoice with two matching rows adds 2.
                            SaveServiceHelper.update(new DynamicObject[]{user});
                            successNum++;
                        }
                    }
                }
            }

            // With no matching rows, nothing is returned to the parent; the dialog closes in both
            // cases.
            if(successNum == 0){
                getView().showSuccessNotification(ResManager.loadKDString("指派失败", "InvoiceRelayMbPlugin_2", "imc-rim-formplugin", new Object[]{successNum}),2000);
            }else{
                getView().showSuccessNotification(ResManager.loadKDString("指派成功[%s]条", "InvoiceRelayMbPlugin_1", "imc-rim-formplugin", new Object[]{successNum}),2000);
                // 指派成功，返回值给父页面
                getView().returnDataToParent("success");
            }

            getView().close();
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent ){
        // Cancels the standard base-data picker and shows the mobile user-selection form as a
        // floating window, tagged with this page's id.
        beforeF7SelectEvent.setCancel(true);
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setFormId("rim_mobile_user_select");
        FpzsAnonymousUserService.addEventCode(showParameter, this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // The action id must match the one checked in closedCallBack, or the selection is ignored.
        CloseCallBack closeCallBack = new CloseCallBack(this,"rim_mobile_user_select");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if("rim_mobile_user_select".equals(closedCallBackEvent.getActionId())){
            Map<String,String> map = (Map<String,String>)closedCallBackEvent.getReturnData();
            if(map != null){
                // Expects the returned map to hold "userid"; it is converted to a long and set as
                // relay_user's id, and a null map leaves the field unchanged.
                this.getModel().setValue("relay_user", BigDecimalUtil.transDecimal(map.get("userid")).longValue());
            }
        }
    }
}
