/*
 * Opens the mobile invoice collection list as a floating form and merges what the user picks there
 * into the selection kept under the index page ID. A cache entry keyed by the page ID works as a
 * click lock: while it exists, operate returns without opening a second list. On close, the
 * returned invoice map, attachment list and currency map are passed to addSelected, and the
 * selected count is refreshed.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * 发票列表
 */
public class InvoiceListOperateService extends AbstractOperateService {

    public InvoiceListOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // 执行发票收集的打开列表动作
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(this.getCustomParams());

        // 发票的采集列表
        showParameter.setFormId("rim_inv_collect_mobile");
        FpzsAnonymousUserService.addEventCode(showParameter, plugin.getView().getPageId());
        // 页面ID
        String pageId = plugin.getView().getPageId();
        // 加锁，防止两次点击
        String clicked = CacheHelper.get("InvoiceListClickLock" + pageId);
        // Any non-empty value means a list was already opened for this page while the lock entry
        // lives, so this click shows nothing.
        if (!StringUtils.isEmpty(clicked)) {
            return;
        }
        String entityId = plugin.getView().getModel().getDataEntity().getDynamicObjectType().getName();
        // The list gets needUpload set to true only when the current page's entity is
        // rim_mobile_index_min.
        if (StringUtils.equals(entityId, "rim_mobile_index_min")) {
            showParameter.setCustomParam("needUpload", Boolean.TRUE);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, this.type);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
        // 按钮点击锁
        CacheHelper.put("InvoiceListClickLock" + pageId, "true", 2);
    }

    /**
     * 回调处理界面传回的数据
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A null or empty map means nothing was picked, so neither addSelected nor the refresh
        // runs.
        Map<String, Object> data = (LinkedHashMap<String, Object>) closedCallBackEvent.getReturnData();
        // 没有勾选任何发票或者附件
        if (data == null || data.isEmpty()) {
            return;
        }
        // Any of the three keys may be absent; casting null succeeds, so a missing key reaches
        // addSelected as null.
        Map<Long, BigDecimal> invoiceIds = (LinkedHashMap<Long, BigDecimal>) data.get("invoiceIds");
        List<Long> attachIds = (List<Long>) data.get("attachIds");
        Map<String, Object> customParams = getCustomParams();
        String indexPageId = (String) customParams.get("indexPageId");
        Map<Long, Long> currencyIds = (HashMap<Long, Long>) data.get("currencyIds");
        addSelected(indexPageId, invoiceIds, attachIds, currencyIds);

        // 刷新已选择发票数量
        refreshSelectedInfo("close");
    }
}
