/*
 * Picks the handler for a mobile invoice-collection home page action and keeps each page's
 * selections in a shared cache keyed by the index page id. The selections are invoices with their
 * amounts, attachments, and the currency of each invoice. newInstance and getCameraService first
 * try an implementation class named in configuration, then fall back to the built-in subclasses by
 * type string. The addSelected and deleteSelected overloads merge into or remove from these cache
 * entries, set a per-page refresh flag and, unless the page polls, push "refresh" to a websocket
 * id. refreshSelectedInfo then reads the same entries to redraw badges and the total, and clears
 * the flag.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BadgeInfo;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * A subclass loaded through getCustomService must have a public (String, AbstractFormPlugin)
 * constructor, because that exact signature is looked up by reflection.
 */
public abstract class AbstractOperateService {

	private static Log logger = LogFactory.getLog(AbstractOperateService.class);

	/**
	 * newInstance matches these type strings exactly, while getCameraService only checks whether
	 * the flex key contains the upload or oversea strings.
	 */
	public static final String OPERATE_TYPE_UPOLAD = "imageap_upload";
	public static final String OPERATE_TYPE_ATTACH = "imageap_attach";
	public static final String OPERATE_TYPE_SCAN = "imageap_scan";
	public static final String OPERATE_TYPE_HANDWORK = "imageap_handwork";
	public static final String OPERATE_TYPE_DD = "imageap_dd";
	public static final String OPERATE_TYPE_MAIL = "imageap_mail";
	public static final String OPERATE_TYPE_MSG = "imageap_msg";
	public static final String OPERATE_TYPE_YPE = "imageap_ype";
	public static final String OPERATE_TYPE_WXCARD = "imageap_wxcard";
	public static final String OPERATE_TYPE_FILE = "imageap_file";
	public static final String OPERATE_TYPE_INVOICELIST = "imageap_invoicelist";
	public static final String OPERATE_TYPE_SELECT_INVOICE = "select_invoice";

	public static final String OPERATE_TYPE_SELECT_ATTACH = "select_attach";

	public static final String OPERATE_TYPE_PUSH_PC = "push_pc";

	public static final String OPERATE_TYPE_BACK = "back";
	public static final String OPERATE_FILEBAG_SCAN = "filebag_scan";
	public static final String OPERATE_OVERSEA_UPLOAD = "imageap_oversea";
	/**
	 * Suffixes appended to the index page id to form cache keys: the invoice entry holds a JSON
	 * object of invoice id to amount, the attachment entry a JSON array of ids, and the currency
	 * entry a JSON object of invoice id to currency id.
	 */
	public static final String CACHE_SELECTED_INVOICE = "cache_selected_invoice";

	public static final String CACHE_SELECTED_ATTACH = "cache_selected_attach";

	public static final String CACHE_IFRAME_PAGE_ID = "frame_page_id";

	public static final String CACHE_SELECTED_CURRENCY = "cache_selected_currency"; // 币别

	/**
	 * Instance methods use this plugin's view, controls and page cache, so a service can only
	 * serve the form it was built with.
	 */
	protected AbstractFormPlugin plugin;

	protected String type;

	/**
	 * getCheckType compares this class name with the configured "cimpl" value.
	 */
	private static final String LQCHECKSERIVCESTR = "kd.imc.rim.common.invoice.checknew.impl.LqCheckService";

	/**
	 * 缓存时长
	 */
	private static int timeOut = 7200;

	/**
	 * 工厂类
	 *
	 * @param type
	 * @param plugin
	 * @return
	 */
	public static AbstractOperateService newInstance(String type, AbstractFormPlugin plugin) {
		// 给予客户定制，走自己的实现
		AbstractOperateService service = getCustomService(type, plugin);
		// The configured class wins over every built-in mapping, including the types that would
		// otherwise give null.
		if (service != null) {
			return service;
		}
		// Both upload types share one class; the type passed in is what lets the instance tell
		// them apart.
		if (OPERATE_TYPE_UPOLAD.equals(type) || OPERATE_OVERSEA_UPLOAD.equals(type)) {
			return new UploadOperateService(type, plugin);
		}
		if (OPERATE_TYPE_ATTACH.equals(type)) {
			return new AttachOperateService(type, plugin);
		}
		if (OPERATE_TYPE_SCAN.equals(type)) {
			return new ScanOperateService(type, plugin);
		}
		if (OPERATE_FILEBAG_SCAN.equals(type)) {
			return new ScanFileBagOperateService(type, plugin);
		}
		if (OPERATE_TYPE_HANDWORK.equals(type)) {
			return new HandworkOperateService(type, plugin);
		}
		if (OPERATE_TYPE_DD.equals(type)) {
			return new DdOperateService(type, plugin);
		}
		if (OPERATE_TYPE_MAIL.equals(type)) {
			return new MailOperateService(type, plugin);
		}
		if (OPERATE_TYPE_MSG.equals(type)) {
			return new MsgOperateService(type, plugin);
		}
		// These types, like any unknown type, give null, so callers must handle a missing service.
		if (OPERATE_TYPE_YPE.equals(type) || OPERATE_TYPE_FILE.equals(type)) {
			return null;
		}
		if (OPERATE_TYPE_INVOICELIST.equals(type)) {
			return new InvoiceListOperateService(type, plugin);
		}
		if (OPERATE_TYPE_SELECT_INVOICE.equals(type)) {
			return new SelectedInvoiceOperateService(type, plugin);
		}
		if (OPERATE_TYPE_SELECT_ATTACH.equals(type)) {
			return new SelectedAttachOperateService(type, plugin);
		}
		if (OPERATE_TYPE_PUSH_PC.equals(type)) {
			return new PushPcOperateService(type, plugin);
		}
		// The literal "scanQRCode" reuses the scan handler but keeps its own type string.
		if ("scanQRCode".equals(type)) {
			return new ScanOperateService(type, plugin);
		}
		if (OPERATE_TYPE_WXCARD.equals(type)) {
			return new WXCardOperateService(type, plugin);
		}
		if (OPERATE_TYPE_BACK.equals(type)) {
			return new BackOperateService(type, plugin);
		}
		return null;
	}
	
	/**
	 * 云之家取照片调用
	 *
	 * @param eventName
	 * @param eventArgs
	 * @param plugin
	 * @return
	 */
	public static AbstractOperateService getCameraService(String eventName, String eventArgs, AbstractFormPlugin plugin) {
		// Null or empty args give null for any event name; with args, any other event name falls
		// through to the attachment handler.
		if (StringUtils.isNotEmpty(eventArgs)) {
			if ("cameraUploadStart".equals(eventName)
					|| "cameraUpload".equals(eventName)
					|| "mobileFileUpload".equals(eventName)) {
				// Matching is by substring, so a flex such as "x_imageap_oversea" chooses the
				// oversea upload and anything unmatched goes to attachments.
				String flex = getFlexKey(eventArgs);
				// 支持自定义
				AbstractOperateService service = getCustomService(flex, plugin);
				if (service != null) {
					return service;
				}
				if (flex.contains(OPERATE_TYPE_UPOLAD)) {
					return new UploadOperateService(OPERATE_TYPE_UPOLAD, plugin);
				}
				if (flex.contains(OPERATE_OVERSEA_UPLOAD)) {
					return new UploadOperateService(OPERATE_OVERSEA_UPLOAD, plugin);
				}
				return new AttachOperateService(OPERATE_TYPE_ATTACH, plugin);
			} else {
				return new AttachOperateService(OPERATE_TYPE_ATTACH, plugin);
			}
		}
		return null;
	}

	/**
	 * 云之家开源取对应的flexkey
	 *
	 * @param eventArgs
	 * @return
	 */
	private static String getFlexKey(String eventArgs) {
		// Any parse failure, a missing or empty "flex", or a null parse result (which throws when
		// read and is caught) makes the whole argument string the key.
		try {
			// 参数为 JSON 时取其中的 flex，否则整体作为 flexkey
			JSONObject json = JSONObject.parseObject(eventArgs);
			String flex = json.getString("flex");
			if (!StringUtils.isNotEmpty(flex)) {
				return eventArgs;
			}
			return flex;
		} catch (Exception e) {
			return eventArgs;
		}
	}

	/**
	 * 客户自定义实现，按类型从配置 rim_mobile_service 取实现类名
	 *
	 * @param type
	 * @param plugin
	 * @return
	 */
	private static AbstractOperateService getCustomService(String type, AbstractFormPlugin plugin) {
		// The config value under rim_mobile_service, looked up by type, must be a fully qualified
		// class name.
		String serivice = RimConfigUtils.getConfig("rim_mobile_service", type);
		if (StringUtils.isNotEmpty(serivice)) {
			// Any failure here (class not found, no matching constructor, not a subclass) is
			// swallowed and yields null, so the caller falls back to the built-in mapping.
			try {
				Class<?> className = Class.forName(serivice);
				Constructor<?> constructor = className.getConstructor(String.class, AbstractFormPlugin.class);
				AbstractOperateService service = (AbstractOperateService) constructor.newInstance(type, plugin);
				logger.info("移动端自定义方法{}:{}", type, serivice);
				return service;
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * 执行操作
	 */
	public abstract void operate();

	/**
	 * 表单关闭回调
	 *
	 * @param closedCallBackEvent
	 */
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Both default callbacks only log the id; subclasses override them to act.
		logger.info("closedCallBack:{}", closedCallBackEvent.getActionId());
	}

	/**
	 * 确认回调
	 *
	 * @param messageBoxClosedEvent
	 */
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		logger.info("confirmCallBack:{}", messageBoxClosedEvent.getCallBackId());

	}

	/**
	 * 获取跟pc连接的socket ID
	 *
	 * @param indexPageId pc首页page id
	 * @return
	 */
	public static String getIndexWebsocketId(String indexPageId) {
		// For example, page id "abc" gives "mabcpc"; addSelected and deleteSelected send their
		// refresh message to this id.
		return "m" + indexPageId + "pc";
	}

	/**
	 * 自定义事件，子类实现
	 */
	public void customEvent(CustomEventArgs e) {

	}

	/**
	 * 刷新选发票，选附件的数量
	 *
	 * @param type 类型 close poll
	 */
	public void refreshSelectedInfo(String type) {
		// The index page id from the custom params prefixes every cache key read and written
		// below.
		String indexPageId = (String) this.getCustomParams().get("indexPageId");
		String refresh = CacheHelper.get(indexPageId + "refresh");
		logger.info("刷新统计信息pageId:{},{},{},{}", plugin.getView().getPageId(), indexPageId, refresh, type);
		// A "poll" call with no pending refresh flag leaves the view untouched; any other type,
		// such as "close", always redraws.
		if ("poll".equals(type) && StringUtils.isEmpty(refresh)) {
			return;
		}

		int invoiceCount = 0;
		String cacheStr = CacheHelper.get(indexPageId + CACHE_SELECTED_INVOICE);
		JSONObject array = null;
		BigDecimal total = BigDecimal.ZERO;
		// Values are summed as decimals, e.g. {"1":"10.50","2":"5"} gives a count of 2 and a total
		// of 15.50.
		if (!StringUtils.isEmpty(cacheStr)) {
			array = JSONObject.parseObject(cacheStr);
			invoiceCount = array.size();
			Set<String> keySet = array.keySet();
			Iterator<String> it = keySet.iterator();
			while (it.hasNext()) {
				String key = it.next();
				total = total.add(array.getBigDecimal(key));
			}
		}
		Label lb = plugin.getView().getControl("label_amount");
		// Gives grouping and two decimals, e.g. 1234.5 shows as "1,234.50"; a single known
		// currency later reformats it with that currency's precision.
		DecimalFormat decimalFormat = new DecimalFormat("###,##0.00");
		if (lb != null) {
			lb.setText(decimalFormat.format(total));
		}
		setCount(OPERATE_TYPE_SELECT_INVOICE, invoiceCount);

		int attachCount = 0;
		cacheStr = CacheHelper.get(indexPageId + CACHE_SELECTED_ATTACH);
		if (!StringUtils.isEmpty(cacheStr)) {
			JSONArray attachArray = JSONArray.parseArray(cacheStr);
			attachCount = attachArray.size();
		}
		setCount(OPERATE_TYPE_SELECT_ATTACH, attachCount);

		cacheStr = CacheHelper.get(indexPageId + CACHE_SELECTED_CURRENCY);
		HashSet<Long> currencyIds = new HashSet<>();
		JSONObject currencyArray = null;
		// A currency id of 0 is replaced by CurrencyUtils.FpzsMainService_100_id, so 0 and that id
		// count as one currency.
		if (!StringUtils.isEmpty(cacheStr)) {
			currencyArray = JSONObject.parseObject(cacheStr);
			Set<String> keySet = currencyArray.keySet();
			Iterator<String> it = keySet.iterator();
			while (it.hasNext()) {
				String key = it.next();
				currencyIds.add(currencyArray.getLong(key) == 0 ? CurrencyUtils.FpzsMainService_100_id
						: currencyArray.getLong(key));
			}
		}
		// The total is hidden only when there is at least one invoice and more than one distinct
		// currency, so amounts in different currencies are never shown as one sum.
		if (invoiceCount > 0 && currencyIds.size() > 1) {
			plugin.getView().setVisible(false, "total_labelap", "label_amount");
		} else {
			plugin.getView().setVisible(true, "total_labelap", "label_amount");
			if (currencyIds.size() == 1) {
				// 单一币别按币别精度格式化金额
				Long currencyId = currencyIds.iterator().next();
				Integer precision = CurrencyUtils.getAmtPrecision(currencyId);
				String format = CurrencyUtils.getDeliFormatByPrecision(precision);
				if (lb != null) {
					lb.setText(BigDecimalUtil.format(total, format));
				}
			}
		}
		// Clearing the flag after the redraw makes later polls skip until the next add or delete
		// sets it again.
		CacheHelper.remove(indexPageId + "refresh");
	}

	/**
	 * Sets the badge on the image control whose key equals the operation type. A count above 0
	 * shows as text, zero shows nothing, and a missing control is ignored.
	 */
	private void setCount(String key, int count) {
		Image image = (Image) plugin.getControl(key);
		BadgeInfo checkFailInfo = new BadgeInfo();
		checkFailInfo.setOverflowCount(99);
		checkFailInfo.setDot(false);
		checkFailInfo.setCount(count);
		checkFailInfo.setShowZero(false);
		checkFailInfo.setBadgeText("");
		if (count > 0) {
			checkFailInfo.setBadgeText(count + "");
		}
		if (image != null) {
			image.setBadgeInfo(checkFailInfo);
		}
	}

	/**
	 * 增加已选发票明细
	 *
	 * @param pageId 页面id
	 */
	public void addSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds,
							boolean isInvoiceBox) {
		// For the invoice box, an empty input rewrites the existing entry (or an empty one) with a
		// fresh timeout, so the entry exists and its lifetime restarts; non-empty input is merged
		// by the static overload below.
		if (isInvoiceBox) {
			logger.info("添加已选发票{},{},{}", pageId, invoiceIds, attachIds);
			if (CollectionUtils.isEmpty(invoiceIds)) {
				// 重新写入已选发票缓存
				String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_INVOICE);
				// The ordered object and OrderedField parsing keep invoices in the order they were
				// first added.
				JSONObject array = new JSONObject(true);
				if (!StringUtils.isEmpty(cacheStr)) {
					array = (JSONObject) JSONObject.parseObject(cacheStr, Feature.OrderedField);
				}
				CacheHelper.put(pageId + CACHE_SELECTED_INVOICE, array.toJSONString(), timeOut);
				logger.info("已选发票缓存结果：{}", array);
			}
			if (CollectionUtils.isEmpty(attachIds)) {
				// 缓存选择的附件，选择过的
				String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_ATTACH);
				Set<Long> attachSet = new LinkedHashSet<>();
				if (!StringUtils.isEmpty(cacheStr)) {
					JSONArray array = JSONArray.parseArray(cacheStr);
					for (int i = 0; i < array.size(); i++) {
						attachSet.add(array.getLong(i));
					}
				}
				CacheHelper.put(pageId + CACHE_SELECTED_ATTACH, SerializationUtils.toJsonString(attachSet), timeOut);
			}
		}
		// Delegates for the merge, flag and push.
		this.addSelected(pageId, invoiceIds, attachIds);
	}

	/**
	 * 增加已选发票明细
	 *
	 * @param pageId 页面id
	 */
	public void addSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds, boolean isInvoiceBox,
							Map<Long, Long> currencyIds) {
		// Currency ids are merged under invoice id keys, replacing existing ones, before
		// delegating; this step alone neither sets the refresh flag nor pushes.
		logger.info("添加已选发票{},{},{},{}", pageId, invoiceIds, attachIds, currencyIds);
		if (!CollectionUtils.isEmpty(currencyIds)) {
			String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_CURRENCY);
			JSONObject array = new JSONObject();
			if (!StringUtils.isEmpty(cacheStr)) {
				array = (JSONObject) JSONArray.parseObject(cacheStr);
			}
			for (Map.Entry<Long, Long> entry : currencyIds.entrySet()) {
				Long key = entry.getKey();
				array.put(key.toString(), entry.getValue());
			}
			CacheHelper.put(pageId + CACHE_SELECTED_CURRENCY, array.toJSONString(), timeOut);
		}
		this.addSelected(pageId, invoiceIds, attachIds, isInvoiceBox);
	}

	/**
	 * 增加已选发票明细
	 *
	 * @param pageId 页面id
	 */
	public static void addSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds) {
		logger.info("添加已选发票{},{},{}", pageId, invoiceIds, attachIds);
		// Set when either cache entry changes, so an add with both inputs empty leaves no flag and
		// sends nothing.
		Boolean refresh = false;
		if (!CollectionUtils.isEmpty(invoiceIds)) {
			String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_INVOICE);
			JSONObject array = new JSONObject(true);
			if (!StringUtils.isEmpty(cacheStr)) {
				array = (JSONObject) JSONObject.parseObject(cacheStr, Feature.OrderedField);
			}
			// Merging by id string replaces amounts, e.g. cache {"1":10} with input {1:12, 2:5}
			// becomes {"1":12,"2":5}.
			for (Map.Entry<Long, BigDecimal> entry : invoiceIds.entrySet()) {
				Long key = entry.getKey();
				array.put(key.toString(), entry.getValue());
			}
			CacheHelper.put(pageId + CACHE_SELECTED_INVOICE, array.toJSONString(), 7200);
			logger.info("已选发票缓存结果：{}", array);
			refresh = true;
		}
		if (!CollectionUtils.isEmpty(attachIds)) {
			String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_ATTACH);
			// New ids come first and cached ids are appended, deduplicated, e.g. cached [3,4] with
			// input [4,5] becomes [4,5,3].
			Set<Long> attachSet = new LinkedHashSet<>(attachIds);
			if (!StringUtils.isEmpty(cacheStr)) {
				JSONArray array = JSONArray.parseArray(cacheStr);
				for (int i = 0; i < array.size(); i++) {
					attachSet.add(array.getLong(i));
				}
			}
			CacheHelper.put(pageId + CACHE_SELECTED_ATTACH, SerializationUtils.toJsonString(attachSet), timeOut);
			refresh = true;
		}
		// Polling pages pick the change up from the flag through refreshSelectedInfo("poll");
		// other pages are pushed a "refresh" message.
		if (refresh) {
			String pushType = CacheHelper.get(pageId + "pushType");
			CacheHelper.put(pageId + "refresh", "1", timeOut);
			if (!"poll".equals(pushType)) {
				MsgSendFactory.getSender().send(AbstractOperateService.getIndexWebsocketId(pageId), "refresh");
			}
		}
	}

	/**
	 * 增加已选发票明细
	 *
	 * @param pageId 页面id
	 */
	public static void addSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds, Map<Long, Long> currencyIds) {
		logger.info("添加已选发票{},{},{},{}", pageId, invoiceIds, attachIds, currencyIds);
		// Same currency merge as the instance overload, then the plain static add.
		if (!CollectionUtils.isEmpty(currencyIds)) {
			String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_CURRENCY);
			JSONObject array = new JSONObject();
			if (!StringUtils.isEmpty(cacheStr)) {
				array = (JSONObject) JSONArray.parseObject(cacheStr);
			}
			for (Map.Entry<Long, Long> entry : currencyIds.entrySet()) {
				Long key = entry.getKey();
				array.put(key.toString(), entry.getValue());
			}
			CacheHelper.put(pageId + CACHE_SELECTED_CURRENCY, array.toJSONString(), timeOut);
		}
		addSelected(pageId, invoiceIds, attachIds);
	}

	/**
	 * 删除选择的发票
	 *
	 * @param pageId pageId
	 */
	public static void deleteSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds, Map<Long, Long> currencyIds) {
		String cacheStr;
		logger.info("删除已选发票{},{},{},{}", pageId, invoiceIds, attachIds, currencyIds);
		// Entries are removed by invoice id and the entry is rewritten with a fresh timeout even
		// when nothing was removed; this does not set the refresh flag.
		cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_CURRENCY);
		if (!StringUtils.isEmpty(cacheStr)) {
			JSONObject array = JSONObject.parseObject(cacheStr);
			if (!CollectionUtils.isEmpty(currencyIds)) {
				for (Map.Entry<Long, Long> entry : currencyIds.entrySet()) {
					array.remove(String.valueOf(entry.getKey()));
				}
			}
			CacheHelper.put(pageId + CACHE_SELECTED_CURRENCY, array.toJSONString(), timeOut);
		}
		deleteSelected(pageId, invoiceIds, attachIds);
	}

	/**
	 * 删除选择的发票
	 *
	 * @param pageId pageId
	 */
	public static void deleteSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds) {
		String cacheStr;
		Boolean refresh = false;
		logger.info("删除已选发票{},{},{}", pageId, invoiceIds, attachIds);
		// The refresh flag is set whenever an invoice entry exists, even if no invoice ids were
		// given.
		cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_INVOICE);
		if (!StringUtils.isEmpty(cacheStr)) {
			JSONObject array = (JSONObject) JSONObject.parseObject(cacheStr, Feature.OrderedField);
			if (!CollectionUtils.isEmpty(invoiceIds)) {
				for (Map.Entry<Long, BigDecimal> entry : invoiceIds.entrySet()) {
					array.remove(String.valueOf(entry.getKey()));
				}
			}
			CacheHelper.put(pageId + CACHE_SELECTED_INVOICE, array.toJSONString(), timeOut);
			refresh = true;
		}

		// 缓存选择的附件，选择过的
		cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_ATTACH);
		if (!StringUtils.isEmpty(cacheStr)) {
			JSONArray array = JSONArray.parseArray(cacheStr);
			// Attachments are rewritten, and the flag set, only for a non-empty id list; the
			// HashSet result does not keep the earlier order.
			if (!CollectionUtils.isEmpty(attachIds)) {
				Set<Long> attachSet = new HashSet<>(attachIds);
				Set<Long> existsSet = new HashSet<>(16);
				for (int i = 0; i < array.size(); i++) {
					existsSet.add(array.getLong(i));
				}
				existsSet.removeAll(attachSet);
				CacheHelper.put(pageId + CACHE_SELECTED_ATTACH, SerializationUtils.toJsonString(existsSet), timeOut);
				refresh = true;
			}
		}
		if (refresh) {
			String pushType = CacheHelper.get(pageId + "pushType");
			CacheHelper.put(pageId + "refresh", "1", timeOut);
			// 轮询不用刷新，让前端主动调用
			if (!"poll".equals(pushType)) {
				MsgSendFactory.getSender().send(AbstractOperateService.getIndexWebsocketId(pageId), "refresh");
			}
		}
	}

	/**
	 * 关闭页面清空所有选择
	 */
	protected void clearCache() {
		// The three entries are removed before the redraw; "close" bypasses the poll check, so
		// badges and total reset to zero.
		String indexPageId = (String) this.getCustomParams().get("indexPageId");
		CacheHelper.remove(indexPageId + CACHE_SELECTED_INVOICE);
		CacheHelper.remove(indexPageId + CACHE_SELECTED_ATTACH);
		CacheHelper.remove(indexPageId + CACHE_SELECTED_CURRENCY);
		this.refreshSelectedInfo("close");
	}

	/**
	 * 获取相关参数
	 *
	 * @return
	 */
	public Map<String, Object> getCustomParams() {
		// Rebuilt on every call from the page's custom params, so callers that use it repeatedly
		// repeat these lookups.
		String pageId = plugin.getView().getPageId();
		String showAttach = plugin.getPageCache().get("showAttach");
		// 当前页面取不到参数时取父页面的
		Map<String, Object> params = FpzsMainService.getCustomParam(pageId);
		// If the current page has no params, the parent page's params are used.
		if (ObjectUtils.isEmpty(params)) {
			IFormView parentView = plugin.getView().getParentView();
			if (parentView != null) {
				params = FpzsMainService.getCustomParam(parentView.getPageId());
			}
		}
		// Copies orgId under the alias org_id.
		params.put("org_id", params.get("orgId"));
		params.put("showAttach", showAttach);
		InvoiceCollectService collect = new InvoiceCollectService();
		// Fields from InvoiceCollectService are merged last and override keys set above.
		Map<String, Object> cust = collect.addCustomField(plugin);
        if (cust!=null && !cust.isEmpty()) {
        	params.putAll(cust);
        }
		return params;
	}

	/**
	 * 全量查验对应的类型
	 *
	 * @return
	 */
	public boolean getCheckType() {
		// Check type defaults to "1" only when no params are returned; otherwise it is resolved
		// from a tax number.
		Map<String, Object> customParams = getCustomParams();
		logger.info("移动端customParams：{}", customParams);
		String checkType = "1";
		if (customParams != null) {
			String taxNo = (String) customParams.get("taxNo");
			// 未传税号时按组织取
			if (StringUtils.isEmpty(taxNo)) {
				long orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
				if (orgId == 0) {
					// 取当前请求的组织
					orgId = RequestContext.get().getOrgId();
				}
				taxNo = TenantUtils.getTaxNoByOrgId(orgId);
			}
			checkType = TenantUtils.getCheckTypeByTaxNo(taxNo);
		}
		// True when the tax number's check type is "2" or when rim_recog_check "cimpl" names the
		// class in LQCHECKSERIVCESTR; either one is enough.
		String checkImplStr = RimConfigUtils.getConfig("rim_recog_check", "cimpl");
		// 类型为2或配置了lq查验实现时走lq查验
		return "2".equals(checkType) || LQCHECKSERIVCESTR.equals(checkImplStr);
	}
}
