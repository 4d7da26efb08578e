/*
 * Shows a bill's invoices, attachments and covers on a mobile page, each in its own card entry,
 * with a toggle between list view and picture view. afterCreateNewData caches the view's custom
 * parameters and fills the invoice entry, then the attachment entry; afterBindData then fills the
 * cover entry. While filling, picture-carousel data is stored in the page cache as "invData" and
 * "attachData" so that itemClick can find a tapped image by its index. The invoice count and
 * currency ids are also cached, so the summary can be redrawn when the page leaves picture view.
 * Pull-refresh refills the entry of the current tab, and a row click opens a floating detail form.
 */
package kd.imc.rim.formplugin.mobile.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.container.MessageCarouselContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.OpenCloseCallBackUrlUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.fpzs.FpzsAttachService;

import org.apache.commons.collections4.MapUtils;

/**
 * 归集单发票列表页面
 *
 */
public class InvoiceListMobilePlugin extends AbstractMobFormPlugin implements ClickListener, ItemClickListener, RowClickEventListener, PullRefreshListener, EntryGridBindDataListener, ProgresssListener {

	private static Log LOGGER = LogFactory.getLog(InvoiceListMobilePlugin.class);

	/**
	 * Keys passed to addClickListeners in registerListener; each one has its own case in click.
	 */
	private final String[] buttons = {"inv_list_btn", "inv_pic_btn", "attach_list_btn", "attach_pic_btn",
			"back"};
	/**
	 * tab
	 */
	public static final String TABAP = "tabap";
	/**
	 * tab
	 */
	public static final String INVOICE_TAB = "invoice_collect";
	/**
	 * tab
	 */
	public static final String ATTACH_TAB = "attachment_collect";
	/**
	 * tab 封面
	 */
	public static final String COVER_TAB = "cover_collect";

	/**
	 * 发票明细
	 */
	public static final String ENTRYENTITY = "entryentity";


	/**
	 * 附件列表分录
	 */
	public static final String ENTRYENTITY1 = "entryentity1";



	/**
	 * Invoice rows get row-click, pull-refresh and data-bind listeners, but attachment and cover
	 * rows get only row-click, so a pull-refresh event comes only from the invoice entry. The
	 * progress bar is checked for null because the form may not contain that control.
	 */
	@Override
	public void registerListener(EventObject e) {
		addClickListeners(buttons);
	    CardEntry cardEntry = this.getView().getControl("entryentity");
		cardEntry.addRowClickListener(this);
	    cardEntry.addPullRefreshlisteners(this);
	    cardEntry.addDataBindListener(this);
		CardEntry cardEntry1 = this.getView().getControl("entryentity1");
		cardEntry1.addRowClickListener(this);
		CardEntry cardEntry2 = this.getView().getControl("cover_entryentity");
		cardEntry2.addRowClickListener(this);
		MessageCarouselContainer carouselFigure = this.getView().getControl("inv_pic_range");
		carouselFigure.addItemClickListener(this);
		MessageCarouselContainer carouselFigure1 = this.getView().getControl("attach_pic_range");
		carouselFigure1.addItemClickListener(this);
		ProgressBar pb = this.getControl("probarupdateclass");
		if (pb != null) {
			pb.addProgressListener(this);
		}
	}

	/**
	 * For each row being bound, the invoice JSON kept in the row's invoice_info field is parsed
	 * into a map. That map and the row index go to H5InvoiceListService.setTag. A new service
	 * instance is built for every row.
	 */
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		e.getRows().stream().forEach(row -> {
			int index = row.getRowIndex();
			DynamicObject dynamicObject = row.getDataEntity();

			H5InvoiceListService h5InvoiceListSevice = new H5InvoiceListService(this, ENTRYENTITY, "");

			String invoiceInfoStr = dynamicObject.getString("invoice_info");
			JSONObject invoiceInfoJson = JSONObject.parseObject(invoiceInfoStr);
			Map<String, Object> invoice = invoiceInfoJson.getInnerMap();
			h5InvoiceListSevice.setTag(invoice, index);

		});
	}

	/**
	 * Order matters: the parameters are cached first, because fillEntryEntity and
	 * fillAttachEntryEntity read them, and those fills set the picture fields that click later
	 * checks. The page then starts in list view with every picture control hidden.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		LOGGER.info("查看单据发票列表入参：{}", customParams);
		// Later handlers (fillCover, the back button, pull-refresh) read these parameters back
		// through FpzsMainService.getViewCustomParam instead of the show parameter.
		JSONObject viewCustomParam = FpzsMainService.cacheViewCustomParam(this);

		fillEntryEntity(viewCustomParam);

		fillAttachEntryEntity(viewCustomParam);

		this.getView().setVisible(false, "inv_pic_btn");
		this.getView().setVisible(false, "attach_pic_btn");
		this.getView().setVisible(false, "inv_pic_range");
		this.getView().setVisible(false, "attach_pic_range");
		this.getView().setVisible(false, "flexpanelap1");
		this.getView().setVisible(false, "flexpanelap5");
		// The back container is shown only when a close callback URL was passed in.
		String closedCallBackUrl = viewCustomParam.getString("closedCallBackUrl");
		if (StringUtils.isNotEmpty(closedCallBackUrl)) {
			this.getView().setVisible(true, "back_flex");
		} else {
			this.getView().setVisible(false, "back_flex");
		}

	}

	/**
	 * Covers are filled after binding. An IOException from the cover lookup is logged and
	 * swallowed, so the rest of the page still opens.
	 */
	@Override
	public void afterBindData(EventObject e) {
		try {
			fillCover();
		} catch (IOException ioException) {
			LOGGER.error("in流md5失败：", ioException);
		}
	}

	/**
	 * Clears the cover rows and hides the cover tab first, so a bill with no covers shows no tab.
	 * When queryCover returns rows, the tab is shown and one row is written per cover. The rows
	 * are written between beginInit and endInit, and updateView then sends them to the client in
	 * one refresh.
	 */
	private void fillCover() throws IOException {
		clearListData("cover_entryentity");
		getView().setVisible(false, COVER_TAB);
		Map<String, Object> viewCustomParam = FpzsMainService.getViewCustomParam(this);

		String billId = (String) viewCustomParam.get("billId");

		ExpenseRelationService expenseRelationService = new ExpenseRelationService();

		JSONArray coverArray = expenseRelationService.queryCover(billId);

		LOGGER.info("查询返回封面数据{}", coverArray);

		String baseUrl = H5PluginService.getBaseUrl(this.getView());

		if (!CollectionUtils.isEmpty(coverArray)) {
			getView().setVisible(true, COVER_TAB);
			getModel().beginInit();
			for (int i = 0; i < coverArray.size(); i++) {
				JSONObject attach = coverArray.getJSONObject(i);
				String snapshotUrl = attach.getString("snapshotUrl");
				String createTime = attach.getString("createTime");
				String coverNo = attach.getString("coverNo");
				String coverId = attach.getString("coverId");
				String localUrl = attach.getString("localUrl");
				int row = getModel().createNewEntryRow("cover_entryentity");
				getModel().setValue("cover_time", createTime, row);
				getModel().setValue("coverno", coverNo, row);
				getModel().setValue("coverid", coverId, row);
				// The cover image is a download URL built from the snapshot path and the page's
				// base URL.
				getModel().setValue("cover_image", getAttachmentPreviewUrl(snapshotUrl, baseUrl), row);
			}
			getModel().endInit();
			this.getView().updateView("cover_entryentity");
		}

	}

	/**
	 * Removing all rows before each fill keeps a refill, for example from pull-refresh, from
	 * appending duplicates.
	 */
	private void clearListData(String entryKey) {
		this.getModel().deleteEntryData(entryKey);
	}

	/**
	 * Fills the attachment entry in one of two ways. With a bill id, it loads the bill's
	 * attachments and keeps those allowed by the serial-number rule. Without one, it looks up
	 * attachments linked to the given serial numbers. Each result map's keys get the suffix "2"
	 * when written to the entry. The count label and the picture view are updated last.
	 */
	private void fillAttachEntryEntity(Map<String, Object> customParams) {
		clearListData(ENTRYENTITY1);
		// 流水号
		List<String> serialNos = (List<String>) customParams.get("serialNos");
		// 单据id
		String billId = (String) customParams.get("billId");

		String entityId = (String) customParams.get("entityId");
		AttachQueryService attachQueryService = new AttachQueryService();

		// Tracks attachment ids already listed, so that an attachment returned twice by the bill
		// query gets only one row.
		Set<Long> existsIdSet = new HashSet<>(16);
		List<Map<String, Object>> resultList = new ArrayList<>(16);
		List<String> urlList = new ArrayList<>(8);

		// Only exactly one serial number narrows the list. For an empty or null list, or for two
		// or more numbers, queryAll is true and every attachment is kept. With ["A"], an
		// attachment tagged "B" is dropped, while one with a blank serial number is kept.
		boolean queryAll = CollectionUtils.isEmpty(serialNos) ||
				(!CollectionUtils.isEmpty(serialNos) && serialNos.size() > 1);
		if (StringUtils.isNotEmpty(billId)) {
			JSONArray array = attachQueryService.queryFpzsAttach(billId, entityId, null, true);
			for (int i = 0; i < array.size(); i++) {
				JSONObject attach = array.getJSONObject(i);
				Long id = attach.getLong("attachId");
				String serialNo = attach.getString("serialNo");
				String attachUrl = attachQueryService.getAttachUrl(attach.getString("attachType"),
						attach.getString("snapshotUrl"), attach.getString("attachIcon"), attach.getString("attachUrl"));
				// When no URL can be derived, the generic icon for the attachment type is used
				// instead, so the card still shows an image.
				if (StringUtils.isEmpty(attachUrl)) {
					attachUrl = AttachConstant.getAttachIconUrl(attach.getString("attachType"));
				}
				boolean includeSerialNo = queryAll || StringUtils.isBlank(serialNo)
						|| (!CollectionUtils.isEmpty(serialNos) && serialNos.contains(serialNo));
				// The id is added to the set before the serial-number test is checked, so an id is
				// marked as seen even when that occurrence is filtered out.
				if (existsIdSet.add(id) && includeSerialNo) {
					Map<String, Object> temMap = Maps.newLinkedHashMap();
					temMap.put("id", attach.getLong("attachId"));
					temMap.put("attach_name", attach.getString("attachName"));
					temMap.put("remark", attach.getString("remark"));
					// The entry field holds the full file URL, while urlList keeps the raw path,
					// which showAttachFlex converts itself.
					temMap.put("attach_url", UrlServiceUtils.getFileFullUrl(attachUrl));
					temMap.put("create_time", attach.getString("createTime"));
					urlList.add(attachUrl);
					resultList.add(temMap);
				}
			}
		} else {
			// With neither a bill id nor serial numbers, resultList stays empty: the entry is
			// cleared and the label shows zero attachments.
			if (!CollectionUtils.isEmpty(serialNos)) {

				String baseUrl = H5PluginService.getBaseUrl(this.getView());

				// Relation rows of type "3" link attachments to invoice serial numbers; the same
				// type is passed as relationType when an invoice row is opened.
				QFilter qFilters1 = new QFilter("relation_id", "in", serialNos);
				qFilters1.and(new QFilter("relation_type", "=", "3"));
				DynamicObjectCollection attachRelationList = attachQueryService.findByFilter(qFilters1);
				// One attachment can be linked to several serial numbers, so its ids are made
				// distinct before the second query.
				List<Long> ids = attachRelationList.stream().map(c -> c.getLong("attach_id")).distinct().collect(Collectors.toList());
				QFilter qFilters = new QFilter("id", "in", ids);
				qFilters.and(new QFilter("attach_url", "is not null", null));

				DynamicObjectCollection attachList = attachQueryService.queryByFilter(qFilters, null, 500);
				resultList = attachList.stream().map(attach -> {
					Map<String, Object> temMap = Maps.newLinkedHashMap();
					Long id = attach.getLong("id");
					String attachUrl = attachQueryService.getAttachUrl(attach);
					existsIdSet.add(id);
					temMap.put("id", attach.get("id"));
					temMap.put("attach_name", attach.getString("attach_name"));
					temMap.put("remark", attach.getString("remark"));
					// On this path the entry shows a download URL built from the base URL, while
					// the carousel uses the attachment's preview icon URL.
					temMap.put("attach_url", getAttachmentPreviewUrl(attachUrl, baseUrl));
					temMap.put("create_time", DateUtils.format(attach.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
					urlList.add(FpzsAttachService.getPreviewIconUrl(attach));
					return temMap;
				}).collect(Collectors.toList());
			}
		}

		this.getModel().beginInit();
		resultList.stream().forEach(map -> {
			int row = getModel().createNewEntryRow(ENTRYENTITY1);
			map.entrySet().stream().forEach(modelEntry -> {
				// Each map key plus "2" names the entry field: "id" becomes "id2", which
				// entryRowClick reads to open the attachment detail.
				this.getModel().setValue(modelEntry.getKey() + "2", modelEntry.getValue(), row);
			});
		});

		this.getModel().endInit();
		getView().updateView(ENTRYENTITY1);

		Label labelap = this.getView().getControl("labelap11");
		labelap.setText(String.format(ResManager.loadKDString(
				"共%s张附件", "InvoiceListMobilePlugin_16", "imc-rim-formplugin", new Object[0]), resultList.size()));

		showAttachFlex(urlList);
	}

	/**
	 * Does nothing for an empty list. A single URL goes to the single-picture field instead of the
	 * carousel. For several URLs, each carousel item maps the child control keys "labelap3"
	 * (position text) and "imageap1" (image URL) to their properties. With three URLs, the labels
	 * read positions 1/3, 2/3 and 3/3. The item list is cached as "attachData", and itemClick
	 * indexes into it.
	 */
	private void showAttachFlex(List<String> urlList) {
		if (CollectionUtils.isEmpty(urlList)) {
			return;
		}
		String baseUrl = H5PluginService.getBaseUrl(this.getView());
		if (urlList.size() == 1) {
			showAttachFlex2(urlList.get(0), baseUrl);
			return;
		}
		MessageCarouselContainer mcc = this.getControl("attach_pic_range");
		List<String> snapshotUrls = new LinkedList<>();
		List<String> labels = new LinkedList<>();
		for (int i = 0; i < urlList.size(); i++) {
			String iconImage = UrlServiceUtils.getFileFullUrl(urlList.get(i));
			snapshotUrls.add(iconImage);
			labels.add(String.format(ResManager.loadKDString(
					"共%1$s张附件，当前（%2$s/%3$s）", "InvoiceListMobilePlugin_14", "imc-rim-formplugin", new Object[0]),
					urlList.size(), i + 1, urlList.size()));
		}

		String[] urls = new String[snapshotUrls.size()];
		snapshotUrls.toArray(urls);

		String[] texts = new String[labels.size()];
		labels.toArray(texts);

		//构造轮播数据
		List<Map<String, Object>> data = new ArrayList<>(urls.length);
		for (int i = 0; i < urls.length; i++) {
			Map<String, Object> controlsMap = new HashMap<>(2);
			Map<String, Object> propsMap = new HashMap<>(1);
			propsMap.put("text", texts[i]);
			controlsMap.put("labelap3", propsMap);
			propsMap = new HashMap<>(1);
			propsMap.put("imageKey", urls[i]);
			controlsMap.put("imageap1", propsMap);
			data.add(controlsMap);
		}
		mcc.setData(data);
		getPageCache().put("attachData", SerializationUtils.toJsonString(data));
	}

	/**
	 * Invoices without a snapshot URL are dropped first. If exactly one remains, the
	 * single-picture field is used. Otherwise a carousel is built with child keys "imageap" and
	 * "labelap". When none remain, the carousel receives an empty list, and that empty list is
	 * also cached as "invData".
	 */
	private void showInvoiceFlex(JSONArray jsonArray) {
		MessageCarouselContainer mcc = this.getControl("inv_pic_range");
		List<String> snapshotUrls = new LinkedList<>();
		List<String> labels = new LinkedList<>();
		JSONArray jsonArray1 = new JSONArray();
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject invoice = jsonArray.getJSONObject(i);
			if (StringUtils.isBlank(invoice.getString("snapshotUrl"))) {
				continue;
			}
			jsonArray1.add(invoice);
		}

		String baseUrl = H5PluginService.getBaseUrl(this.getView());
		if (jsonArray1.size() == 1) {
			showInvoiceFlex2(jsonArray1, baseUrl);
			return;
		}

		for (int i = 0; i < jsonArray1.size(); i++) {
			JSONObject invoice = jsonArray1.getJSONObject(i);
			// 预览地址
			snapshotUrls.add(getServerPictureUrl(invoice.getString("snapshotUrl"), baseUrl));
			labels.add(String.format(ResManager.loadKDString(
					"共%1$s张发票，当前（%2$s/%3$s）", "InvoiceListMobilePlugin_15", "imc-rim-formplugin", new Object[0]),
					jsonArray1.size(), i + 1, jsonArray1.size()));
		}

		String[] urls = new String[snapshotUrls.size()];
		snapshotUrls.toArray(urls);

		String[] texts = new String[labels.size()];
		labels.toArray(texts);

		//构造轮播数据
		List<Map<String, Object>> data = new ArrayList<>(urls.length);
		for (int i = 0; i < urls.length; i++) {
			Map<String, Object> controlsMap = new HashMap<>(2);
			Map<String, Object> propsMap = new HashMap<>(1);
			propsMap.put("imageKey", urls[i]);
			controlsMap.put("imageap", propsMap);

			propsMap = new HashMap<>(1);
			propsMap.put("text", texts[i]);
			controlsMap.put("labelap", propsMap);
			data.add(controlsMap);
		}
		mcc.setData(data);
		getPageCache().put("invData", SerializationUtils.toJsonString(data));


	}

	/**
	 * Fills the single attachment picture. A non-blank attach_picture makes click show
	 * flexpanelap5 instead of the carousel.
	 */
	private void showAttachFlex2(String attachmentUrl, String baseUrl) {
		Label labelap = (Label) this.getView().getControl("labelap5");
		labelap.setText(ResManager.loadKDString("共1张附件，当前（1/1）", "InvoiceListMobilePlugin_17", "imc-rim-formplugin", new Object[0]));
		this.getModel().setValue("attach_picture", getAttachmentPreviewUrl(attachmentUrl, baseUrl));
	}

	/**
	 * Uses only the first element, because it is called only when exactly one invoice has a
	 * snapshot URL. A non-blank inv_picture makes click show flexpanelap1 instead of the carousel.
	 */
	private void showInvoiceFlex2(JSONArray jsonArray, String baseUrl) {
		JSONObject invoice = jsonArray.getJSONObject(0);
		Label labelap = (Label) this.getView().getControl("labelap4");
		labelap.setText(ResManager.loadKDString("共1张发票，当前（1/1）", "InvoiceListMobilePlugin_18", "imc-rim-formplugin", new Object[0]));
		this.getModel().setValue("inv_picture", getServerPictureUrl(invoice.getString("snapshotUrl"), baseUrl));
	}

	public String getAttachmentPreviewUrl(String attachUrl, String baseUrl) {
		return UrlServiceUtils.getDownloadUrl(attachUrl, baseUrl);
	}

	/**
	 * A path containing "http" anywhere is treated as already absolute and returned unchanged; any
	 * other path is resolved against baseUrl. attachUrl must not be null, which showInvoiceFlex
	 * ensures by skipping blank snapshot URLs.
	 */
	public String getServerPictureUrl(String attachUrl, String baseUrl) {
		if (attachUrl.contains("http")) {
			return attachUrl;
		}
		return UrlServiceUtils.getDownloadUrl(attachUrl, baseUrl);
	}

	/**
	 * Builds the invoice query from serial numbers when they are given. Otherwise it first
	 * resolves the bill's serial numbers through rim_expense_relation. The loaded invoices are
	 * then written to the entry, summed and grouped by currency for the summary. Their serial
	 * numbers are then verified to get snapshot images for the picture view.
	 */
	private void fillEntryEntity(Map<String, Object> customParams) {
		clearListData(ENTRYENTITY);
		//流水号
		List<String> serialNos = (List<String>) customParams.get("serialNos");
		//单据id
		String billId = (String) customParams.get("billId");
		// 实体id
		String entityId = (String) customParams.get("entityId");


		// With neither input, billId is set to a fixed value, so the expense-relation branch below
		// is taken rather than an invoice query with no serial filter. The invoice list is then
		// limited to serial numbers recorded for that value.
		if (CollectionUtils.isEmpty(serialNos) && StringUtils.isEmpty(billId)) {
			//必须一个不为空
			billId = "-999999999999999";
		}

		QFilter expenseFilter = null;
		QFilter entityidFilter = null;
		QFilter serialFilters = null;
		if (StringUtils.isNotEmpty(billId)) {
			expenseFilter = new QFilter("expense_id", "=", billId);
		}
		if (StringUtils.isNotEmpty(entityId)) {
			entityidFilter = new QFilter("entityid", "=", entityId);
		}
		if (!CollectionUtils.isEmpty(serialNos)) {
			serialFilters = new QFilter("serial_no", "in", serialNos);
		}

		// Runs only when a bill id exists and no serial numbers were passed, so serialFilters is
		// always null inside this array. When given serial numbers, expense_id and entityid are
		// never used, because only serialFilters reaches queryData.
		if (expenseFilter != null && serialFilters == null) {
			DynamicObjectCollection serialCollection = QueryServiceHelper.query("rim_expense_relation", "serial_no", new QFilter[]{entityidFilter, serialFilters, expenseFilter});
			if (CollectionUtils.isEmpty(serialCollection)) {
				getView().showTipNotification(ResManager.loadKDString(
						"发票数据不存在", "InvoiceListMobilePlugin_19", "imc-rim-formplugin", new Object[0]));
				// The early return leaves the invoice entry cleared and leaves labels, caches and
				// the carousel untouched.
				return;
			}
			List<String> serialList = serialCollection.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());

			serialFilters = new QFilter("serial_no", "in", serialList);
		}

		H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this, ENTRYENTITY, "");
		List<QFilter> filters = new ArrayList<>(1);
		filters.add(serialFilters);
		h5InvoiceListService.queryData(filters, null);

		if (!CollectionUtils.isEmpty(serialNos)) {
			// Reorders the loaded rows to follow the caller's serial-number order instead of the
			// query order.
			h5InvoiceListService.orderListByFields(serialNos, "serial_no");
		}
		h5InvoiceListService.fillEntryEntity();

		List<Map<String, Object>> invoiceList = h5InvoiceListService.getInvoiceData();

		List<String> normalSerialNos = new ArrayList<>(invoiceList.size());
		BigDecimal sumTotalAmount = BigDecimal.ZERO;
		Set<Long> currencyIds = new HashSet<>(invoiceList.size());
		// Empty result maps are skipped for the serial list, the sum and the currency set, but
		// they still count in invoiceList.size() for the labels.
		for (Map<String, Object> result : invoiceList) {
			if (CollectionUtils.isEmpty(result)) {
				continue;
			}
			normalSerialNos.add(String.valueOf(result.get("serial_no")));
			BigDecimal totalAmount = (BigDecimal) result.get("total_amount");
			sumTotalAmount = sumTotalAmount.add(totalAmount);
			//按发票类型确定币种id
			Object invoiceType = result.get("invoice_type");
			// Every invoice starts with the default currency. Only types that carry their own
			// currency use the row's currencyid, looked up by numeric type code or by type string,
			// and a zero currencyid falls back to the default. If one default-currency invoice and
			// one foreign-currency invoice are loaded, the set has two ids, and showSummary hides
			// the total.
			long currencyId = CurrencyUtils.FpzsMainService_100_id;
			if (InputInvoiceTypeEnum.containCurrencyId(BigDecimalUtil.transDecimal(invoiceType).longValue())
					|| invoiceType != null && InputInvoiceTypeEnum.containCurrencyIdByAwsType(invoiceType.toString())) {
				currencyId = BigDecimalUtil.transDecimal(result.get("currencyid")).longValue();
				if (currencyId == 0L) {
					currencyId = CurrencyUtils.FpzsMainService_100_id;
				}
			}
			currencyIds.add(currencyId);
		}

		// The label first shows the count followed by a total; showSummary may replace it with a
		// count-only text.
		Label labelap = this.getView().getControl("labelap1");
		labelap.setText(String.format(ResManager.loadKDString(
				"共%s张发票，合计", "InvoiceListMobilePlugin_20", "imc-rim-formplugin", new Object[0]), invoiceList.size()));
		this.getModel().setValue("sum_amount1", sumTotalAmount);

		showSummary(currencyIds, invoiceList.size());
		// The count and the comma-joined currency ids are cached because the inv_pic_btn case in
		// click re-shows the total controls and must run showSummary again without reloading
		// invoices.
		this.getView().getPageCache().put("invoiceListSize", String.valueOf(invoiceList.size()));
		String currencyIdStr = currencyIds.stream().map(Object::toString).collect(Collectors.joining(","));
		this.getView().getPageCache().put("currencyIds", currencyIdStr);
		// Only serial numbers of invoices actually loaded are verified. The returned invoices'
		// snapshot URLs feed the invoice picture view, which is left unset when the result is
		// empty.
		JSONArray invoiceArray = VerifyUtil.verifyBySerialNos(new HashMap<>(), normalSerialNos, true);
		if (!invoiceArray.isEmpty()) {
			showInvoiceFlex(invoiceArray);
		}
	}

	/**
	 * With more than one currency, amounts cannot be added into one figure, so the label shows
	 * only the count and the total controls are hidden. With exactly one currency, the total is
	 * shown in that currency, and labelap2 is visible only for the default currency. An empty set,
	 * such as when no invoices were loaded, changes nothing.
	 */
	private void showSummary(Set<Long> currencyIds, int invoiceListSize) {
		Label labelap = this.getView().getControl("labelap1");
		if (currencyIds.size() > 1) {
			labelap.setText(String.format(ResManager.loadKDString(
					"共%s张发票", "InvoiceListMobilePlugin_21", "imc-rim-formplugin", new Object[0]), invoiceListSize));
			this.getView().setVisible(false, "sum_amount1", "labelap2");
		} else if (currencyIds.size() == 1) {
			this.getView().setVisible(true, "sum_amount1");
			Long totalCurrencyId = currencyIds.iterator().next();
			this.getModel().setValue("total_currencyid",totalCurrencyId);
			if (!CurrencyUtils.FpzsMainService_100_id.equals(totalCurrencyId)) {
				this.getView().setVisible(false, "labelap2");
			}else {
				this.getView().setVisible(true, "labelap2");
			}
		}
	}


	/**
	 * Switches each tab between list and picture view. The picture field values are read up front
	 * so that a switch to picture view can choose the single-picture panel when a value is
	 * present, or the carousel when it is not.
	 */
	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		String invPicture = (String) this.getModel().getValue("inv_picture");
		String attachPicture = (String) this.getModel().getValue("attach_picture");
		int invoiceListSize;
		switch (key) {
			case "inv_list_btn":
				this.getView().setVisible(false, "inv_list_btn");
				this.getView().setVisible(false, "flexpanelap");
				this.getView().setVisible(false, "labelap1");
				this.getView().setVisible(false, "sum_amount1");
				this.getView().setVisible(false, "labelap2");
				this.getView().setVisible(true, "inv_pic_btn");
				if (StringUtils.isNotBlank(invPicture)) {
					this.getView().setVisible(false, "inv_pic_range");
					this.getView().setVisible(true, "flexpanelap1");
				} else {
					this.getView().setVisible(false, "flexpanelap1");
					this.getView().setVisible(true, "inv_pic_range");
				}
				break;
			case "inv_pic_btn":
				this.getView().setVisible(false, "inv_pic_btn");
				this.getView().setVisible(false, "inv_pic_range");
				this.getView().setVisible(false, "flexpanelap1");
				this.getView().setVisible(true, "inv_list_btn");
				this.getView().setVisible(true, "flexpanelap");
				this.getView().setVisible(true, "labelap1");
				this.getView().setVisible(true, "sum_amount1");
				this.getView().setVisible(true, "labelap2");
				// A missing or unparsable count is logged and left at 0, so the summary would read
				// zero invoices.
				String sizeStr = this.getView().getPageCache().get("invoiceListSize");
				invoiceListSize = 0;
				if (StringUtils.isNotEmpty(sizeStr)) {
					try {
						invoiceListSize = Integer.parseInt(sizeStr);
					} catch (NumberFormatException e) {
						LOGGER.info("发票数量格式转换异常：{}", e);
					}
				}

				// The controls shown above are re-hidden here according to the cached currencies.
				// If nothing was cached, for example after the early return in fillEntryEntity,
				// they stay visible.
				String currencyIdStr = this.getView().getPageCache().get("currencyIds");
				if (StringUtils.isNotEmpty(currencyIdStr)) {
					String[] split = currencyIdStr.split(",");
					Set<Long> currencyIds = new HashSet<>(split.length);
					for (String idStr : split) {
						long id = BigDecimalUtil.transDecimal(idStr).longValue();
						// Zero is mapped to the default currency in the same way as in
						// fillEntryEntity, so both paths build the same set.
						if (id == 0L) {
							id = CurrencyUtils.FpzsMainService_100_id;
						}
						currencyIds.add(id);
					}
					showSummary(currencyIds, invoiceListSize);
				}

				break;
			case "attach_list_btn":
				this.getView().setVisible(false, "attach_list_btn");
				this.getView().setVisible(false, "flexpanelap7");
				this.getView().setVisible(false, "labelap11");
				this.getView().setVisible(true, "attach_pic_btn");
				if (StringUtils.isNotBlank(attachPicture)) {
					this.getView().setVisible(true, "flexpanelap5");
					this.getView().setVisible(false, "attach_pic_range");
				} else {
					this.getView().setVisible(true, "attach_pic_range");
					this.getView().setVisible(false, "flexpanelap5");
				}
				break;
			case "attach_pic_btn":
				this.getView().setVisible(false, "attach_pic_btn");
				this.getView().setVisible(false, "attach_pic_range");
				this.getView().setVisible(false, "flexpanelap5");
				this.getView().setVisible(true, "attach_list_btn");
				this.getView().setVisible(true, "flexpanelap7");
				this.getView().setVisible(true, "labelap11");
				break;
			// With a close callback URL, or with openType "2", the page opens that callback
			// through OpenCloseCallBackUrlUtils; otherwise it just closes.
			case "back":
				Map<String, Object> viewCustomParam = FpzsMainService.getViewCustomParam(this);
				String closedCallBackUrl = (String) viewCustomParam.get("closedCallBackUrl");
				if (StringUtils.isNotEmpty(closedCallBackUrl) || "2".equals(viewCustomParam.get("openType"))) {
					// 有回调地址或 openType 为 2 时打开回调地址
					OpenCloseCallBackUrlUtils.openCloseCallBackUrl(this, "custom_open_url", viewCustomParam);
				} else {
					this.getView().close();
				}
				break;
			default:
				this.getView().close();
				break;
		}

	}


	/**
	 * rowKey is the index of the tapped carousel item, and fieldId tells which carousel was
	 * tapped. Tapping the third attachment image gives "imageap1" and 2, so the URL is read from
	 * attachData[2].imageap1.imageKey. Any other fieldId finds no data and returns. The client
	 * preview receives a one-element url list, so only the tapped image can be viewed.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		int index = (Integer) evt.getParamsMap().get("rowKey");
		String imageAp = (String) evt.getParamsMap().get("fieldId");
		String data = null;
		if (StringUtils.equals("imageap", imageAp)) {
			data = getPageCache().get("invData");
		} else if (StringUtils.equals("imageap1", imageAp)) {
			data = getPageCache().get("attachData");
		}
		if (StringUtils.isBlank(data)) {
			return;
		}
		List<Map<String, Object>> msgList = SerializationUtils.fromJsonString(data, List.class);
		Map<String, Object> dataMap = msgList.get(index);

		Map<String, Object> propMap = (Map<String, Object>) dataMap.get("imageap");
		if (StringUtils.equals("imageap1", imageAp)) {
			propMap = (Map<String, Object>) dataMap.get("imageap1");
		}

		if (MapUtils.isEmpty(propMap) || propMap.get("imageKey") == null) {
			return;
		}
		HashMap map = new HashMap();
		map.put("method", "previewImage");//前端预览接口名称
		HashMap args = new HashMap(); //前端方法的参数
		args.put("current", MapUtils.getString(propMap, "imageKey"));//当前显示的图片的 url
		args.put("urls", new String[]{MapUtils.getString(propMap, "imageKey")});//图片 url数组
		map.put("args", args);
		getView().executeClientCommand("callYZJApi", new Object[]{map});
	}


	/**
	 * Refills only the entry of the tab that is currently open; the cover tab is not refreshed
	 * here.
	 */
	@Override
	public void pullRefesh(PullRefreshEvent pullRefreshEvent) {
		Tab tab = (Tab) getView().getControl(TABAP);
		String tabId = tab.getCurrentTab();
		Map<String, Object> viewCustomParam = FpzsMainService.getViewCustomParam(this);
		if (StringUtils.equals(INVOICE_TAB, tabId)) {
			fillEntryEntity(viewCustomParam);
		} else if (StringUtils.equals(ATTACH_TAB, tabId)) {
			fillAttachEntryEntity(viewCustomParam);
		}
	}

	/**
	 * A detail form opens only for the row's own entry. The invoice and attachment entries each
	 * use a per-user cache flag built from a fixed prefix and the user id, stored with the value
	 * 3. While that flag exists, further clicks on the same entry do nothing. The cover entry has
	 * no such flag. Every form opens floating, with editing and deleting disabled and the page's
	 * common parameters copied in.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		CardEntry clickCardEntry = (CardEntry) evt.getSource();
		int currentRow = evt.getRow();
		String entyrKey = clickCardEntry.getEntryKey();
		Map<String, Object> value = new HashMap<>(2);
		value.put("row", currentRow);
		boolean allowEdit = false;
		value.put("allowEdit", allowEdit);
		value.put("allowDel", allowEdit);
		if (StringUtils.equals(ENTRYENTITY, entyrKey) && StringUtils.isBlank(CacheHelper.get("entryentityRowClick" + RequestContext.get().getUserId()))) {
			CacheHelper.put("entryentityRowClick" + RequestContext.get().getUserId(), "1", 3);
			DynamicObject dynamicObject = (DynamicObject) getModel().getEntryRowEntity(ENTRYENTITY, currentRow);
			if (dynamicObject == null) {
				return;
			}
			// The invoice detail gets the row id as mainIds and relation type "3", the same type
			// used when looking up attachments by serial number.
			value.put("mainIds", dynamicObject.getString("id"));
			value.put("relationType", "3");
			value.put("allowEditAttach", allowEdit);
			value.put("addAttach", allowEdit);
			FpzsAnonymousUserService.addEventCode(value, getView().getPageId());
			MobileFormShowParameter showParameter = new MobileFormShowParameter();
			showParameter.setFormId("rim_h5_inv_update");
			//返回值到前端页面
			showParameter.setCloseCallBack(new CloseCallBack(this, "inv_"));
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			FpzsAnonymousUserService.addEventCode(value, getView().getPageId());
			H5PluginService.setCommonParam(value, this.getView().getFormShowParameter().getCustomParams());
			showParameter.setCustomParams(value);
			this.getView().showForm(showParameter);
		}else if (StringUtils.equals(ENTRYENTITY1, entyrKey) && StringUtils.isBlank(CacheHelper.get("entryentity1RowClick" + RequestContext.get().getUserId()))) {
			CacheHelper.put("entryentity1RowClick" + RequestContext.get().getUserId(), "1", 3);
			DynamicObject dynamicObject = (DynamicObject) getModel().getEntryRowEntity(ENTRYENTITY1, currentRow);
			if (dynamicObject == null) {
				return;
			}
			// Reads id2, the suffixed field written by fillAttachEntryEntity.
			value.put("id", dynamicObject.getLong("id2"));
			MobileFormShowParameter showParameter = new MobileFormShowParameter();
			showParameter.setFormId("rim_h5_attach_detail");
			showParameter.setCloseCallBack(new CloseCallBack(this, "abcd"));
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			FpzsAnonymousUserService.addEventCode(value, getView().getPageId());
			H5PluginService.setCommonParam(value, this.getView().getFormShowParameter().getCustomParams());
			showParameter.setCustomParams(value);
			this.getView().showForm(showParameter);
		}else if (StringUtils.equals(entyrKey, "cover_entryentity")) {
			DynamicObject dynamicObject = (DynamicObject) getModel().getEntryRowEntity("cover_entryentity", currentRow);
			if (dynamicObject == null) {
				return;
			}
			// Only the cover id and number are passed, without the row and edit flags used by the
			// other two forms.
			Map<String, Object> coverMap = new HashMap<>(2);
			coverMap.put("coverId",dynamicObject.get("coverid"));
			coverMap.put("coverNo",dynamicObject.get("coverno"));
			MobileFormShowParameter showParameter = new MobileFormShowParameter();
			showParameter.setFormId("rim_h5_cover_detail");
			showParameter.setCloseCallBack(new CloseCallBack(this, "abcd"));
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			FpzsAnonymousUserService.addEventCode(coverMap, getView().getPageId());
			H5PluginService.setCommonParam(coverMap, this.getView().getFormShowParameter().getCustomParams());
			showParameter.setCustomParams(coverMap);
			this.getView().showForm(showParameter);
		}
	}


	/**
	 * On each progress tick, the invoice_class display column is refreshed for the listed rows,
	 * matched by id.
	 */
	@Override
	public void onProgress(ProgressEvent evt) {
		InvoiceClassService.getInstance().refreshListRow(this, "invoice_class", "invoice_class_show", "id");
	}
}
