/*
 * Opens the floating manual-entry form for collecting invoices and adds whatever it returns to the
 * current selection. operate first checks getCheckType; when that is true it shows a tip and opens
 * nothing. On close, the returned map may hold invoice IDs mapped to decimal values, attachment
 * IDs and currency IDs. These go to addSelected together with the index page ID read from the
 * custom parameters.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;

/**
 * 手工采集service
 */
public class HandworkOperateService extends AbstractOperateService {

	public HandworkOperateService(String type, AbstractFormPlugin plugin) {
		this.plugin = plugin;
		this.type = type;
	}

	@Override
	public void operate() {
		//判断是否乐企查验
		boolean isLqcheck = getCheckType();
		// The Lq check path stops here, before any form parameters are built.
		if(isLqcheck){
			plugin.getView().showTipNotification(ResManager.loadKDString("手工采集不支持使用乐企通道","InvoiceCollectEnterPlugin_2", "imc-rim-formplugin", new Object[0]));
			return;
		}
		// 手工采集
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParams(getCustomParams());
		showParameter.setFormId("rim_mobile_manually_add");
		FpzsAnonymousUserService.addEventCode(showParameter, plugin.getView().getPageId());
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		CloseCallBack closeCallBack = new CloseCallBack(plugin, this.type);
		showParameter.setCloseCallBack(closeCallBack);
		plugin.getView().showForm(showParameter);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// The parent handling runs first, before any of this method's own early returns.
		super.closedCallBack(closedCallBackEvent);
		Object returnData = closedCallBackEvent.getReturnData();
		if (ObjectUtils.isEmpty(returnData)) {
			return;
		}
		// 页面ID
		String pageId = this.plugin.getView().getPageId();
		Object indexPageIdObject = this.getCustomParams().get("indexPageId");
		// Without an index page ID there is no selection to add to, so the returned data is
		// dropped.
		if (ObjectUtils.isEmpty(indexPageIdObject)) {
			return;
		}
		Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
		Object invoiceIds = returnDataMap.get("invoiceIds");
		Object attachIds = returnDataMap.get("attachIds");
		Object currencyIds = returnDataMap.get("currencyIds");

		Map<Long, BigDecimal> invoice = null;
		List<Long> attach = null;
		Map<Long, Long> currency = null;
		// Each value is cast only when its key is present, so a return that holds only attachments
		// still reaches addSelected, with nulls for the invoice and currency maps.
		if (invoiceIds != null) {
			invoice = (Map<Long, BigDecimal>) invoiceIds;
		}
		if (attachIds != null) {
			attach = (List<Long>) attachIds;
		}
		if (currencyIds != null) {
			currency = (Map<Long, Long>) currencyIds;
		}

		String indexPageId = String.valueOf(indexPageIdObject);
		// 保存在内存中
		addSelected(indexPageId, invoice, attach, currency);
	}

}
