/*
 * Runs a mobile page that shows invoices collected from the user's mailboxes and lets the user
 * pick some to add to an index page. After new data is created, it reads the openId from the
 * opener's parameters and gets the org's client_id. It then loads the mailbox list, and opens a
 * bind form if the list is empty, before posting the "mail_task" request. That response yields
 * running tasks, failed tasks and finished invoices: the running and failed arrays go into the
 * page cache under keys suffixed with the openId, and each finished invoice is saved and then
 * filled into the card entry. Row clicks, the select-all field and the confirm button recompute
 * the selection count and total or push the selection on. Child forms opened with the "freshAll"
 * callback reload everything when they close.
 */
package kd.imc.rim.formplugin.mobile.mailcollect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MobileIndexMinUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.lang.StringUtils;

/**
 * @description:邮箱取票页面
 */
public class MailInvoiceCollectPlugin extends AbstractFormPlugin
		implements RowClickEventListener, PullRefreshListener, EntryGridBindDataListener, ProgresssListener {
	/**
	 * Logs raw remote responses, the finished invoice data and elapsed times for the load steps.
	 */
	private static Log LOGGER = LogFactory.getLog(MailInvoiceCollectPlugin.class);
	public static final String MY_MAIL = "my_mail";
	public static final String QUERY_PROGRESS = "query_progress";
	public static final String QUERY_FAILTASK = "query_failtask";
	public static final String CONFIRM_ADD = "confirm_add";
	/**
	 * CHOOSE_ALL starts hidden and CHOOSE_NOT_ALL starts shown; the actual selecting is driven by
	 * the choose_all field in propertyChanged, not by these buttons.
	 */
	public static final String CHOOSE_ALL = "all_btn";
	public static final String CHOOSE_NOT_ALL = "not_all_btn";
	public static final String DONEENTRY = "doneentry";
	/**
	 * Key of a panel inside each card row; a click on it only recomputes the selection count and
	 * total in click.
	 */
	public static final String CHOOSECARD = "cardentryflexpanelap21";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering this plugin on the card entry routes its row clicks, pull refreshes and row
		// binding to entryRowClick, pullRefesh and entryGridBindData.
		CardEntry cardEntry = this.getView().getControl(DONEENTRY);
		cardEntry.addRowClickListener(this);
		cardEntry.addPullRefreshlisteners(this);
		cardEntry.addDataBindListener(this);
		this.addClickListeners("confirm_add", CHOOSE_ALL, CHOOSE_NOT_ALL, CHOOSECARD);
		Label myMail = this.getControl(MY_MAIL);
		myMail.addClickListener(this);
		Label queryProgress = this.getControl(QUERY_PROGRESS);
		queryProgress.addClickListener(this);
		Label failTask = this.getControl(QUERY_FAILTASK);
		failTask.addClickListener(this);
		// The progress bar may be absent from the form, so the listener is added only when the
		// control exists.
		ProgressBar pb = this.getControl("probarupdateclass");
		if(pb != null){
			pb.addProgressListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		this.getView().showLoading(new LocaleString(ResManager.loadKDString("加载中", "MailInvoiceCollectPlugin_25", "imc-rim-formplugin", new Object[0])));
		this.getView().setVisible(false, new String[]{CHOOSE_ALL});
		this.getView().setVisible(true, new String[]{CHOOSE_NOT_ALL});
		this.getView().setVisible(false, new String[]{"flexpanelap5"});
		this.getView().setVisible(false, new String[]{"flexpanelap51"});
		// The openId is the key for every remote call and cache entry; without it the page shows
		// an error and returns before any loading is done.
		Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
		String openId = (String) parentCustomParams.get("openId");
		if (StringUtils.isEmpty(openId)) {
			this.getView().showErrorNotification(ResManager.loadKDString("该用户OpenId为空", "MailInvoiceCollectPlugin_26", "imc-rim-formplugin", new Object[0]));
			return;
		}
		// Cached so that click and closedCallBack can read it later without going back to the show
		// parameters.
		this.getView().getPageCache().put("openId", openId);
		//初始化
		long startTime=System.currentTimeMillis();
		initAll(openId);
		long endTime=System.currentTimeMillis();
		LOGGER.info("邮箱取票页面初始化总耗时："+(endTime-startTime));
		this.getView().hideLoading();
	}

	private void initAll(String openId){
		//根据当前组织获取 clientId
		JSONObject awsConfig = AwsFpyService.newInstance().getAwsConfig(RequestContext.get().getOrgId());
		if (awsConfig == null) {
			this.getView().showTipNotification(ResManager.loadKDString("awsConfig配置为空", "MailInvoiceCollectPlugin_27", "imc-rim-formplugin", new Object[0]));
			return;
		}
		String clientId = awsConfig.getString("client_id");
		//查询我的邮箱、设置默认邮箱
		initHead(openId,clientId);
		//调用fpy接口并且 填充页面数据
		initMailInvoiceTask(openId,clientId);
	}
	private void initMailInvoiceTask(String openId,String clientId) {
		// Hides both status panels and empties the card entry first, so a reload from a pull
		// refresh or from "freshAll" replaces the rows instead of adding to them.
		this.getView().setVisible(false, new String[]{"flexpanelap5"});
		this.getView().setVisible(false, new String[]{"flexpanelap51"});
		this.getModel().deleteEntryData(DONEENTRY);
		JSONObject param = new JSONObject();
		param.put("openId", openId);
		param.put("clientId", clientId);
		// The "4" is sent to the remote "mail_task" service as it stands; the response is expected
		// to carry runningInfo, failInfo and finishInfo arrays under "data".
		param.put("taskStatus", "4");
		long startTime=System.currentTimeMillis();
		JSONObject resData = AwsFpyService.newInstance().postAppJson("mail_task", RequestContext.get().getOrgId(), param);
		LOGGER.info("邮箱取票结果：" + resData);
		long endTime=System.currentTimeMillis();
		LOGGER.info("邮箱取票调用发票云任务接口耗时："+(endTime-startTime));
		if (ResultContant.isSuccess(resData)) {
			JSONObject taskResult = resData.getJSONObject("data");
			JSONArray runningArray = taskResult.getJSONArray("runningInfo");
			JSONArray failArray = taskResult.getJSONArray("failInfo");
			JSONArray invoiceArray = taskResult.getJSONArray("finishInfo");
			//设置进行中信息
			if (!ObjectUtils.isEmpty(runningArray)) {
				// click reads this key to pass the running list to its detail form. For example,
				// three running entries make the label show 3 and reveal the panel.
				this.getView().getPageCache().put("runningTask" + openId, runningArray.toJSONString());
				int runningNum = runningArray.size();
				Label label = (Label) this.getControl(QUERY_PROGRESS);
				label.setText(String.format(ResManager.loadKDString("当前有%1$s封邮件正在处理，点击查看", "MailInvoiceCollectPlugin_23", "imc-rim-formplugin", new Object[0]), runningNum));
				this.getView().setVisible(true, new String[]{"flexpanelap5"});
			} else {
				Label label = (Label) this.getControl(QUERY_PROGRESS);
				label.setText(ResManager.loadKDString("暂无进行中的任务", "MailInvoiceCollectPlugin_28", "imc-rim-formplugin", new Object[0]));
				this.getView().setVisible(false, new String[]{"flexpanelap5"});
				// Removed when nothing is running, so a later click does not pass on a list left
				// over from an earlier load.
				this.getView().getPageCache().remove("runningTask" + openId);
			}
			//设置失败任务信息
			if (!ObjectUtils.isEmpty(failArray)) {
				// Read back by click for the failed-task form; it follows the same pattern as the
				// running tasks.
				this.getView().getPageCache().put("failTask" + openId, failArray.toJSONString());
				int failNum = failArray.size();
				Label label = (Label) this.getControl(QUERY_FAILTASK);
				label.setText(String.format(ResManager.loadKDString("当前有%1$s封邮件处理失败，点击查看", "MailInvoiceCollectPlugin_24", "imc-rim-formplugin", new Object[0]), failNum));
				this.getView().setVisible(true, new String[]{"flexpanelap51"});
			} else {
				this.getView().getPageCache().remove("failTask" + openId);
				Label label = (Label) this.getControl(QUERY_FAILTASK);
				label.setText(ResManager.loadKDString("暂无失败的任务", "MailInvoiceCollectPlugin_29", "imc-rim-formplugin", new Object[0]));
				this.getView().setVisible(false, new String[]{"flexpanelap51"});
			}
			//设置发票数据信息
			if (!ObjectUtils.isEmpty(invoiceArray)) {
				LOGGER.info("邮箱取票已完成数据："+invoiceArray.size()+","+invoiceArray);
				Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < invoiceArray.size(); i++) {
					JSONObject invoice = invoiceArray.getJSONObject(i);
					if (!ObjectUtils.isEmpty(invoice)) {
						String indexPageId = (String) parentCustomParams.get("indexPageId");
						JSONObject businessParam = FpzsMainService.getBusinessParam(parentCustomParams, CollectTypeEnum.H5_MAIL.getCode());
						businessParam.put("resource", ResManager.loadKDString("移动端邮箱取票", "MailInvoiceCollectPlugin_30", "imc-rim-formplugin", new Object[0]));
						invoice.putAll(businessParam);
						//根据是否开启验重的配置把发票数据验重标记置为2
						String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
						// The verify_save config is read again for every invoice in the loop.
						if ("0".equals(verifySaveFlag)) {
							invoice.put("delete", "2");
						}
						// A MsgException stops only the current invoice, and that invoice gets no
						// id. Its position is reported 1-based, so a failure on the third element
						// reads as invoice 3, and the loop goes on with the rest.
						try {
							InvoiceSaveResult result = this.saveInvoice(invoice);
							invoice.put("id", result.getMainId());
							invoice.put("serial_no", result.getSerialNo());
						} catch (MsgException e) {
							String msg = String.format(ResManager.loadKDString("第%1$s个发票处理失败:%2$s", "MailInvoiceCollectPlugin_34", "imc-rim-formplugin", new Object[0]), i + 1, e.getMessage());
							sb.append(msg).append(';');
						}
					}
				}
				// All save failures are shown together in one tip, with the messages joined by
				// semicolons.
				if (sb.length() > 0) {
					this.getView().showTipNotification(sb.toString());
				}
                //把数据填充进卡片分录
                H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this, "doneentry", "");
                List<Map<String, Object>> invoiceList = h5InvoiceListService.arrayToListMap(invoiceArray, true);
                h5InvoiceListService.setInvoiceData(invoiceList);
                h5InvoiceListService.fillEntryEntity();
			}
		} else {
			// On a failed response, the remote description is shown when present; otherwise a
			// fixed message about attachment size is shown.
			if (!StringUtils.isEmpty(resData.getString("description"))) {
				this.getView().showErrorNotification(resData.getString("description"));
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("邮件附件超出大小，不解析", "MailInvoiceCollectPlugin_31", "imc-rim-formplugin", new Object[0]));
			}
			return;
		}
    }
    /**
 	* @description 保存
 	* @param invoiceInfo
 	* @return InvoiceSaveResult
	 */
	private InvoiceSaveResult saveInvoice(JSONObject invoiceInfo) {
		// The save is skipped for the OTHER_INVOICE type, and this freshly made result is returned
		// instead, so the caller reads its getters as they are.
		InvoiceSaveResult result = new InvoiceSaveResult();
		String awsInvoiceType = invoiceInfo.getString("invoiceType");
		// Maps the remote type string to the internal Long code that the enum checks below compare
		// against.
		Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
		String checkStatus = invoiceInfo.getString("checkStatus");
		// 电子火车票需要转换字段
		if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
			Class entityClazz = InputInvoiceTypeEnum.getClazzByCode(invoiceType);
			if (entityClazz != null) {
				JSONObject covertObj;
				if (InputInvoiceTypeEnum.needCheck(invoiceType) && "1".equals(checkStatus)) {
					covertObj = ConvertFieldUtil.convert(entityClazz, invoiceInfo,"2");
				} else {
					covertObj = ConvertFieldUtil.convert(entityClazz, invoiceInfo,"1");
				}
				invoiceInfo.putAll(covertObj);
			}
		}
		// The save service is chosen by the remote type string, not by the mapped Long code.
		InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(awsInvoiceType);
		//文件地址的https替换为http
		if(!StringUtils.isEmpty(invoiceInfo.getString("downloadUrl"))){
			invoiceInfo.put("downloadUrl", invoiceInfo.getString("downloadUrl").replace("https", "http"));
		}
		if(!StringUtils.isEmpty(invoiceInfo.getString("pdfurl"))){
			invoiceInfo.put("pdfurl", invoiceInfo.getString("pdfurl").replace("https", "http"));
		}
		if(!StringUtils.isEmpty(invoiceInfo.getString("ofdUrl"))){
			invoiceInfo.put("ofdUrl", invoiceInfo.getString("ofdUrl").replace("https", "http"));
		}
		if(!StringUtils.isEmpty(invoiceInfo.getString("snapshotUrl"))){
			invoiceInfo.put("snapshotUrl", invoiceInfo.getString("snapshotUrl").replace("https", "http"));
		}
		if(!StringUtils.isEmpty(invoiceInfo.getString("kdcloudUrl"))){
			invoiceInfo.put("kdcloudUrl", invoiceInfo.getString("kdcloudUrl").replace("https", "http"));
		}
		if (!InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
			result = invoiceSaveService.save(invoiceInfo);
		}
		return result;
	}

	@Override
	public void pullRefesh(PullRefreshEvent pullRefreshEvent) {
		// The flag is keyed by page id; while the cache still returns it, further pulls on this
		// page do nothing. The openId is read from the show parameters here, not from the page
		// cache.
		String allowFlag = CacheHelper.get("allowFlag" + this.getView().getPageId());
		if (StringUtils.isEmpty(allowFlag)) {
			CacheHelper.put("allowFlag" + this.getView().getPageId(),"1",30);
			Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
			String openId = (String) parentCustomParams.get("openId");
			initAll(openId);
		}
	}


	@Override
	public void entryRowClick(RowClickEvent evt) {
		int row = evt.getRow();
		String pageId = this.getView().getPageId();
		// The lock is keyed by page id. While the cache still holds it, further row clicks are
		// ignored, so a quick double tap does not open the detail form twice.
		String mailCardLock = CacheHelper.get("mailCardLock" + pageId);
		if (StringUtils.isEmpty(mailCardLock)) {
			CacheHelper.put("mailCardLock" + pageId, row + "", 1);
			CardEntry cardEntry = this.getView().getControl(DONEENTRY);
			// The totals come from the current selection. For example, selected amounts 100.50 and
			// 20 with a third row empty give a count of 3 and "￥120.50"; an empty amount counts as
			// zero.
			int[] selectRows = cardEntry.getSelectRows();
			BigDecimal sum = BigDecimal.ZERO;
			for (int i = 0; i < selectRows.length; i++) {
				BigDecimal childNum = BigDecimal.ZERO;
				if (!ObjectUtils.isEmpty(this.getModel().getValue("total_amount", selectRows[i]))) {
					childNum = (BigDecimal) this.getModel().getValue("total_amount", selectRows[i]);
				}
				sum = sum.add(childNum);
			}
			NumberFormat nf = NumberFormat.getNumberInstance();
			// At least two decimals are kept, so a zero total shows as 0.00. The default-locale
			// number instance may also add grouping separators.
			nf.setMinimumFractionDigits(2);
			String format = nf.format(sum);
			Label invoice_num = this.getControl("invoice_num");
			Label sum_amount = this.getControl("sum_amount");
			invoice_num.setText(selectRows.length + "");
			sum_amount.setText("￥" + format);

			Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
			String showAttach = null;
			if (params != null) {
				showAttach = (String) params.get("showAttach");
			}
			Map<String, Object> customParams = Maps.newHashMap();
			boolean allowEdit = false;
			boolean allowDel = false;
			// 打开的发票详情不允许编辑和删除
			String mainId = (String) this.getModel().getValue("id", row);
			customParams.put("allowEdit", allowEdit);
			customParams.put("allowDel", allowDel);
			customParams.put("mainIds", mainId);
			customParams.put("showAttach", showAttach);
			customParams.put("row", row);
			MobileFormShowParameter showParameter = new MobileFormShowParameter();
			showParameter.setFormId("rim_h5_inv_update");
			// Common parameters from this page's own show parameters are copied into the detail
			// form's parameters.
			H5PluginService.setCommonParam(customParams, this.getView().getFormShowParameter().getCustomParams());
			FpzsAnonymousUserService.addEventCode(customParams,this.getView().getPageId());
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			showParameter.setCustomParams(customParams);
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		// For each bound row, the invoice_info JSON stored on the row is parsed and handed to
		// setTag with the row index. A new list service is built for every row.
		e.getRows().stream().forEach(row -> {
			int rowIndex = row.getRowIndex();
			DynamicObject dynamicObject = row.getDataEntity();
			H5InvoiceListService h5InvoiceListSevice = new H5InvoiceListService(this,"doneentry","");
			String invoiceInfoStr = dynamicObject.getString("invoice_info");
			JSONObject invoiceInfoJson = JSONObject.parseObject(invoiceInfoStr);
			Map<String, Object> invoice = invoiceInfoJson.getInnerMap();
			h5InvoiceListSevice.setTag(invoice, rowIndex);
		});
	}

	/**
	 * @param openId openId
	 * @param clientId clientId
	 * @description 查询我的邮箱列表，未绑定邮箱时打开绑定页面
	 */
	private void initHead(String openId,String clientId) {
		// The cached list is cleared first, so a failed or empty response leaves nothing stale for
		// the my_mail click.
		this.getView().getPageCache().remove("myMail" + openId);
		Label label = this.getControl("my_mail");
		JSONObject param = new JSONObject();
		param.put("openId", openId);
		param.put("clientId", clientId);
		param.put("clientType", "2");
		// A non-success response changes nothing: no label text is set and no message is shown.
		JSONObject resData = AwsFpyService.newInstance().postAppJson("mymail_list", RequestContext.get().getOrgId(), param);
		LOGGER.info("我的邮箱列表接口返回参数:" + resData);
		if (ResultContant.isSuccess(resData)) {
			JSONArray mailList = resData.getJSONArray("data");
			// With no bound mailbox, the bind form opens as a floating form; its "freshAll" close
			// callback reloads the whole page through closedCallBack.
			if (ObjectUtils.isEmpty(mailList)) {
				MobileFormShowParameter showParameter = new MobileFormShowParameter();
				showParameter.setFormId("rim_mobile_bind_mail");
				showParameter.getOpenStyle().setShowType(ShowType.Floating);
				Map<String, Object> customParams = Maps.newHashMap();
				customParams.put("openId", openId);
				FpzsAnonymousUserService.addEventCode(customParams,this.getView().getPageId());
				showParameter.setCustomParams(customParams);
				CloseCallBack closeCallBack = new CloseCallBack(this, "freshAll");
				showParameter.setCloseCallBack(closeCallBack);
				this.getView().showForm(showParameter);
			} else {
				this.getView().getPageCache().put("myMail" + openId, mailList.toJSONString());
				// The first mailbox in the returned list is shown as the default on the label; the
				// full list stays cached for the my_mail form.
				JSONObject mailInfo = (JSONObject) mailList.get(0);
				String defaultMail = mailInfo.getString("mailUser");
				label.setText(defaultMail);
			}
		}
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Return data of "import" or "cancel" from any child form is passed up to the parent and
		// closes this page, whatever the action id. Any other close with "freshAll" reloads
		// through initAll.
		if ("import".equals(closedCallBackEvent.getReturnData()) || "cancel".equals(closedCallBackEvent.getReturnData())) {
			this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
			this.getView().close();
		} else {
			String actionId = closedCallBackEvent.getActionId();
            if (StringUtils.equals(actionId, "freshAll")) {
            	String openId = this.getView().getPageCache().get("openId");
            	initAll(openId);
            }
		}
	}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(fieldKey, "choose_all")) {
            // The value is cast and unboxed directly, so the field must hold a Boolean.
            Boolean allCheckValue = (Boolean) this.getModel().getValue("choose_all");
            if (allCheckValue) {
                // 勾选全选
                choiceAll();
            } else {
                cancelAll();
            }
        }
    }

    @Override
    public void click(EventObject eventObject) {
        super.click(eventObject);
        // One handler dispatches on the control key. The openId comes from the page cache set in
        // afterCreateNewData.
        Control control = (Control) eventObject.getSource();
		String openId = this.getView().getPageCache().get("openId");
		MobileFormShowParameter showParameter = new MobileFormShowParameter();
		// Repeats the count and total calculation of entryRowClick without opening any form.
		if (StringUtils.equals(control.getKey(), "cardentryflexpanelap21")) {
			CardEntry cardEntry = this.getView().getControl(DONEENTRY);
			int[] selectRows = cardEntry.getSelectRows();
			BigDecimal sum = BigDecimal.ZERO;
			for (int i = 0; i < selectRows.length; i++) {
				BigDecimal childNum = BigDecimal.ZERO;
				if (!ObjectUtils.isEmpty(this.getModel().getValue("total_amount", selectRows[i]))) {
					childNum = (BigDecimal) this.getModel().getValue("total_amount", selectRows[i]);
				}
				sum = sum.add(childNum);
			}
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMinimumFractionDigits(2);
			String format = nf.format(sum);
			Label invoice_num = this.getControl("invoice_num");
			Label sum_amount = this.getControl("sum_amount");
			invoice_num.setText(selectRows.length + "");
			sum_amount.setText("￥" + format);
		} else if (StringUtils.equals(control.getKey(), "my_mail")) {
			Map<String, Object> customParams = Maps.newHashMap();
			// Passes the cached mailbox JSON, which is null when initHead found no list. Closing
			// the form reloads the page.
			customParams.put("mailList", this.getView().getPageCache().get("myMail" + openId));
			customParams.put("openId", openId);
			FpzsAnonymousUserService.addEventCode(customParams,this.getView().getPageId());
			showParameter.setFormId("rim_mobile_my_mail");
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			showParameter.setCustomParams(customParams);
			CloseCallBack closeCallBack = new CloseCallBack(this, "freshAll");
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}  else if (StringUtils.equals(control.getKey(), "query_progress")) {
			// Unlike the mailbox and failed-task forms, the running-task form gets no close
			// callback, so closing it does not reload.
			Map<String, Object> customParams = Maps.newHashMap();
			customParams.put("runningTask", this.getView().getPageCache().get("runningTask" + openId));
			customParams.put("openId", openId);
			FpzsAnonymousUserService.addEventCode(customParams,this.getView().getPageId());
			showParameter.setFormId("rim_mobile_mail_running");
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			showParameter.setCustomParams(customParams);
			this.getView().showForm(showParameter);
		} else if (StringUtils.equals(control.getKey(), "query_failtask")) {
			Map<String, Object> customParams = Maps.newHashMap();
			customParams.put("failTask", this.getView().getPageCache().get("failTask" + openId));
			customParams.put("openId", openId);
			FpzsAnonymousUserService.addEventCode(customParams,this.getView().getPageId());
			showParameter.setFormId("rim_mobile_mail_fail");
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			showParameter.setCustomParams(customParams);
			CloseCallBack closeCallBack = new CloseCallBack(this, "freshAll");
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}  else if (StringUtils.equals(control.getKey(), CONFIRM_ADD)) {
			CardEntry cardEntry = this.getView().getControl(DONEENTRY);
			int[] selectRows = cardEntry.getSelectRows();
			// Nothing selected means nothing is pushed; an error is shown and the method returns.
			if (selectRows.length == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先选择发票", "MailInvoiceCollectPlugin_32", "imc-rim-formplugin", new Object[0]));
				return;
			}
			// The LinkedHashMap keeps the selection order. Keys are the saved ids parsed to Long,
			// so two rows with the same id keep only the later amount and currency.
			Map<Long, BigDecimal> invoiceIds = new LinkedHashMap<>(8);
			Map<Long, Long> currencyIds = new HashMap<>(8);
			List<Long> attachIds = Lists.newArrayList();
			 for (int i = 0; i < selectRows.length; i++) {
				 String serial_no = (String) this.getModel().getValue("serial_no", selectRows[i]);
				 String mainId = (String)this.getModel().getValue("id",selectRows[i]);
				 BigDecimal totalAmount = (BigDecimal)this.getModel().getValue("total_amount",selectRows[i]);
				 long currencyId =  DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("currencyid",selectRows[i]));
				 invoiceIds.put(Long.parseLong(mainId),totalAmount);
				 currencyIds.put(Long.parseLong(mainId),currencyId);
				 // The serial number is matched against relation_id in rim_attach_relation, and
				 // every attach_id found is gathered for the push.
				 if (!StringUtils.isEmpty(serial_no)) {
					 QFilter idfilter = new QFilter("relation_id", "=", serial_no);
					 DynamicObjectCollection ids = QueryServiceHelper.query("rim_attach_relation", "attach_id", new QFilter[]{idfilter});
							if (!CollectionUtils.isEmpty(ids)) {
								ids.stream().forEach(f->attachIds.add(f.getLong("attach_id")));
							}
				 }
			 }
			 Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
			 String indexPageId = (String) parentCustomParams.get("indexPageId");
			 LOGGER.info("邮箱取票带回首页参数invoiceIds："+invoiceIds+",attachIds:"+attachIds+",currencyIds:"+currencyIds);
			 // Without an index page id from the opener, nothing is added and an error is shown.
			 if (StringUtils.isEmpty(indexPageId)) {
				 this.getView().showErrorNotification(ResManager.loadKDString("未获取到首页ID", "MailInvoiceCollectPlugin_33", "imc-rim-formplugin", new Object[0]));
				 return;
			 }
			 // Adds the selected invoices, amounts, currencies and attachments to the index page's
			 // selection.
			 AbstractOperateService.addSelected(indexPageId, invoiceIds, attachIds,currencyIds);
			 // When mobileIndex returns a page id, the selection is also added under the index
			 // page id from this page's cached parameters. If there is none, this page's own id is
			 // used and cached, and then the push_pc operation runs. Otherwise this page just
			 // closes.
			 String pageId = MobileIndexMinUtils.mobileIndex(this.getView());
			 if(pageId != null){
				//取票跳转
			Map<String, Object> params =  FpzsMainService.getCustomParam(this.getView().getPageId());
            indexPageId = (String)params.get("indexPageId");
            if(StringUtils.isBlank(indexPageId)){
            	indexPageId = this.getView().getPageId();
            	params.put("indexPageId", indexPageId);
                FpzsMainService.cacheCustomParam(this,JSONObject.toJSONString(params));
            }
				 AbstractOperateService.addSelected(indexPageId,invoiceIds,attachIds,currencyIds);
				 AbstractOperateService operate = AbstractOperateService.newInstance("push_pc",this);
				 operate.operate();
			 }else{
                this.getView().close();
            }
		}
    }

    /**
     * @description 全部选中
     */
    private void choiceAll() {
        CardEntry cardEntry = this.getView().getControl(DONEENTRY);
        // Both the server-side entry state and the client selection are cleared before
        // reselecting, so no earlier selection remains.
        cardEntry.clearEntryState();
        ((FormView)this.getView()).getClientProxy().invokeControlMethod(DONEENTRY,"clearSelRows");
        List<Integer> arr = Lists.newLinkedList();     
        // Rows 0 to endIndex-1 are selected. For example, an endIndex of 4 selects rows 0 to 3 and
        // sets the count label to 4.
        int endIndex = cardEntry.getEntryData().getEndIndex();
        for (int i = 0; i < endIndex; i++) {
            arr.add(i);
        }
        int[] arr1 = arr.stream().mapToInt(Integer::valueOf).toArray();
        cardEntry.selectRows(arr1, 1);
        //选中的发票张数 和总金额
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < arr1.length; i++) {
            BigDecimal childNum = BigDecimal.ZERO;
            // Row i is read directly because the selected indexes run from 0 in order and so equal
            // i.
            if(!ObjectUtils.isEmpty(this.getModel().getValue("total_amount",i))){
                childNum = (BigDecimal)this.getModel().getValue("total_amount",i);
            }
            sum = sum.add(childNum);
        }
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(2);
		String format = nf.format(sum);
		LOGGER.info("邮箱取票当前pageId："+this.getView().getPageId());
        Label invoice_num = this.getControl("invoice_num");
        Label sum_amount = this.getControl("sum_amount");
        invoice_num.setText(arr1.length+"");
        sum_amount.setText("￥"+format);
    }

    /**
     * @description 全部取消选中
     */
    private void cancelAll() {
        CardEntry cardEntry = this.getView().getControl(DONEENTRY);
        // Clears the selection on both sides and resets the labels to fixed zero values without
        // summing anything.
        cardEntry.clearEntryState();
        ((FormView)this.getView()).getClientProxy().invokeControlMethod(DONEENTRY,"clearSelRows");
        Label invoice_num = this.getControl("invoice_num");
        Label sum_amount = this.getControl("sum_amount");
        invoice_num.setText("0");
        sum_amount.setText("￥0.00");
    }

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		// Each progress event refreshes the invoice_class column of the list rows, matched by id.
		InvoiceClassService.getInstance().refreshListRow(this, "invoice_class", "invoice_class_show", "id");
	}

}
