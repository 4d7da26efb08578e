/*
 * Runs a form that submits requests to download input-invoice header data for a chosen
 * organisation's tax number. Field changes rebuild the deduction-purpose dropdown. A toolbar click
 * validates the inputs, checks the organisation's tax number and channel type, logs in through a
 * DeductService, and then calls downInvoice. downInvoice collects form values into a JSONObject in
 * getPageParam, completes it in buildPubilcParam, and hands it to an InvoiceMainInfoDownService; a
 * multi-period request is split into one task per period on a shared six-thread pool. Results
 * appear as notifications, and the organisation picker is filtered to organisations the user has
 * permission for.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 进项发票下载
 *
 */
public class InvoiceDownNewPlugin extends AbstractFormPlugin implements  BeforeF7SelectListener {

    /**
     * Static logger shared by every instance; it records the download results, the timings and any
     * failures.
     */
    private static Log LOGGER = LogFactory.getLog(InvoiceDownNewPlugin.class);

    /**
     * Fixed pool of six threads, static and so shared by every open instance of this form;
     * multi-period downloads submit one task per tax period here, so up to six periods run at once
     * and any further tasks wait in the queue.
     */
    private static ThreadPool checkAuthThreadPool = ThreadPools.newFixedThreadPool("InvoiceDownNewPlugin_thread", 6);

    /** 按钮标识 */
    private static final String BTN_DOWN = "btn_down3";
    private static final String BTN_RESET = "btn_reset3";
    private static final String toolBarExit = "baritemap3";

    /** 表单字段 */
    // 开票日期开始
    private static final String PARAM_INVOICE_START_DATE = "invoice_date_start3";
    // 开票日期结束
    private static final String PARAM_INVOICE_END_DATE = "invoice_date_end3";
    // 多属期下载时的开始属期
    private static final String PERIOD_START_DATE = "period_start_date3";
    // 多属期下载时的结束属期
    private static final String PERIOD_END_DATE = "period_end_date3";
    // 发票类型
    private static final String PARAM_INVOICE_TYPE = "invoice_type3";
    // 抵扣标志
    private static final String PARAM_DEDUCT_FLAG = "deduct_flag3";
    // 发票状态
    private static final String PARAM_INVOICE_STATUS = "invoice_status3";
    // 发票来源
    private static final String PARAM_BILL_TYPE = "bill_type3";
    //下载组织
    private static final String DOWN_ORG = "org3";
    //下载属期
    private static final String TAX_PERIOD_SET = "taxPeriodSet";
    //抵扣用途
    private static final String DEDUCTION_PURPOSE = "deduction_purpose3";
    //抵扣通道
    private static final String DK_TYPE = "dk_type3";

    /**
     * The "all" value for invoice type, invoice status and management status; buildPubilcParam
     * treats it as no filter, with the exceptions noted there.
     */
    private static final String PARAM_BILL_TYPE_ALL = "-1";
    private static final String PARAM_BILL_TYPE_0 = "0";
    /**
     * Bill type 1 is a customs payment document query; getPageParam then replaces the selected
     * invoice type with the customs type.
     */
    private static final String PARAM_BILL_TYPE_1 = "1";
    /**
     * Bill type 2 is a withholding certificate query. setDeductPurposeItem also compares this
     * constant with the deduct flag, where "2" means a multi-period download.
     */
    private static final String PARAM_BILL_TYPE_2 = "2";

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks from toolbarap3 go to itemClick, and opening the organisation picker
        // calls beforeF7Select so its list can be filtered.
        addItemClickListeners(new String[] { "toolbarap3" });
        BasedataEdit base = (BasedataEdit) getView().getControl(DOWN_ORG);
        base.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Fills the help label with two localised notes, then builds the deduction-purpose
        // dropdown from the channel type and from the bill type. initCondition runs last to set
        // the default dates and organisation; until then getCurrentOrgId falls back to the login
        // organisation.
        Label label = (Label) getControl("label_remark3");
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("1、下载进项发票表头信息，该功能不限制下载次数。下载结果与税局数据有1小时时差。",
                "InvoiceDownPlugin_7", "imc-rim-formplugin"));
        sb.append("\n");
        sb.append(ResManager.loadKDString(
                "2、由于全票面信息需要通过查验获取，当下载的发票数据较多时，数据同步至全票池可能存在时差，请您耐心等候！", 
                "InvoiceDownPlugin_8", "imc-rim-formplugin"));
        label.setText(sb.toString());
        setVisibleFlex();
        setVisibleFlexDeductFlag();
        initCondition();
    }
    

    
    /**
     * Sets the default invoice-date range to the current month up to yesterday, and limits the
     * date picker to the range from the fixed minimum date to today.
     */
    private void initCondition(){
        // 设置开票日期默认值
        DateRangeEdit dateRangeEdit = (DateRangeEdit)this.getControl("invoice_date_field3");
        dateRangeEdit.setMinDate(DateUtils.stringToDate("2017-01-01"));
        Date now = DateUtils.trunc(new Date());
        dateRangeEdit.setMaxDate(now);
        Date startDate = DateUtils.getFirstDateOfMonth(now);
        Date end = DateUtils.addDay(now, -1);
        // On the first of the month yesterday would fall before the start, so the end becomes
        // today: on the 10th the range is the 1st to the 9th, and on the 1st it is the 1st to the
        // 1st.
        if(DateUtils.trunc(startDate).compareTo(now) == 0) {
        	end = now;
        }
        getModel().setValue(PARAM_INVOICE_START_DATE, startDate);
        getModel().setValue(PARAM_INVOICE_END_DATE, end);
        //默认为当前登录组织
        getModel().setValue(DOWN_ORG, RequestContext.get().getOrgId());
    }

    /**
     * 属性发生变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A change of organisation rebuilds the dropdown from the channel type; a change of bill
        // type or deduct flag rebuilds it from the bill type. Each rebuild replaces the whole item
        // list.
        String fieldKey = e.getProperty().getName();
        if (DOWN_ORG.equals(fieldKey)) {
            setVisibleFlex();
        }
        if (PARAM_BILL_TYPE.equals(fieldKey) || PARAM_DEDUCT_FLAG.equals(fieldKey)) {
            setVisibleFlexDeductFlag();
        }
    }


    private void setVisibleFlex() {
        // Stores the channel type of the selected organisation's tax number in dk_type3, which
        // getPageParam reads later. An empty bill type is passed, so only the channel type decides
        // the refund item and no-deduct is always kept.
        String taxNo = TenantUtils.getTaxNoByOrgId(getCurrentOrgId());
        String dkType = DeductionConstant.getDkType(taxNo);
        getModel().setValue(DK_TYPE, dkType);
        List<ComboItem> comboItems = setDeductPurposeItem(dkType, "");
        // Replaces every item in the purpose dropdown; setDeductPurposeItem has already moved the
        // field value off any dropped option.
        ComboEdit editor =  (ComboEdit)getView().getControl(DEDUCTION_PURPOSE);
        editor.setComboItems(comboItems);

    }
    
    private void setVisibleFlexDeductFlag() {
        // An empty channel type is passed, so only the bill type, plus the deduct flag read
        // inside, decides which items appear.
        String billType = (String) getModel().getValue(PARAM_BILL_TYPE);
        List<ComboItem> comboItems = setDeductPurposeItem("",billType);
        ComboEdit editor =  (ComboEdit)getView().getControl(DEDUCTION_PURPOSE);
        editor.setComboItems(comboItems);
    }

    /**
     * 构建抵扣用途下拉项
     *
     * @param dkType
     * @param billType
     */
    private List<ComboItem> setDeductPurposeItem(String dkType, String billType) {
        // Builds the items in a fixed order: all (-1) and deduct (1) always, then no-deduct (2)
        // and refund (3) only when their conditions hold. When an item is dropped and the field
        // holds its value, the field is reset to 1, so it never points at a missing option.
        List<ComboItem> comboItems = new ArrayList<>(1);

        //抵扣用途： -1全部，1抵扣，2不抵扣，3退税
        //全部
        LocaleString name1 = new LocaleString(ResManager.loadKDString("全部",
                "InvoiceDownNewPlugin_4", "imc-rim-formplugin"));
        // These values pass unchanged from the field into deductionPurpose and then into
        // searchOpt.
        ComboItem comboItem1 = new ComboItem(name1, "-1");
        comboItems.add(comboItem1);
        //抵扣
        LocaleString name2 = new LocaleString(ResManager.loadKDString("抵扣",
                "InvoiceDownNewPlugin_5", "imc-rim-formplugin"));
        ComboItem comboItem2 = new ComboItem(name2, "1");
        comboItems.add(comboItem2);
        /**
         * 代扣代缴凭证按多属期下载时不可选不抵扣
         */
        boolean hideUnDeductFlag = false;
        // No-deduct is hidden only for withholding certificates (bill type 2) downloaded across
        // several periods (deduct flag 2).
        if(PARAM_BILL_TYPE_2.equals(billType)) {
        	String deductFlag = (String) getModel().getValue(PARAM_DEDUCT_FLAG);
        	if(PARAM_BILL_TYPE_2.equals(deductFlag)) {
        		hideUnDeductFlag = true;
        	}
        }
        //不抵扣
        if(!hideUnDeductFlag) {
        	LocaleString name3 = new LocaleString(ResManager.loadKDString("不抵扣",
        			"InvoiceDownNewPlugin_6", "imc-rim-formplugin"));
        	ComboItem comboItem3 = new ComboItem(name3, "2");
        	comboItems.add(comboItem3);
        }else {
        	// No-deduct is hidden here, so a current selection of 2 is moved to deduct.
        	String deductionPurpose = (String) getModel().getValue(DEDUCTION_PURPOSE);
        	if("2".equals(deductionPurpose)) {
        		getModel().setValue(DEDUCTION_PURPOSE, "1");
        	}
        }
        /**
         * 抵扣通道不为2，或发票来源不为代扣代缴时，退税可选
         */
        if(StringUtils.isNotBlank(dkType) && !"2".equals(dkType)
                || !PARAM_BILL_TYPE_2.equals(billType) && StringUtils.isNotBlank(billType)) {
            //退税
            LocaleString name4 = new LocaleString(ResManager.loadKDString("退税",
                    "InvoiceDownNewPlugin_7", "imc-rim-formplugin"));
            // Reached when a non-blank channel type other than 2 is given, or a non-blank bill
            // type other than 2 is given, because && binds tighter than ||.
            ComboItem comboItem4 = new ComboItem(name4, "3");
            comboItems.add(comboItem4);
        }else {
        	// For example, channel type 2 with an empty bill type fails both halves and lands
        	// here, and a null bill type fails too; a selected refund (3) is then reset to deduct
        	// (1).
        	String deductionPurpose = (String) getModel().getValue(DEDUCTION_PURPOSE);
        	if("3".equals(deductionPurpose)) {
        		getModel().setValue(DEDUCTION_PURPOSE, "1");
        	}
        }
        return comboItems;
    }


    /**
     * 校验抵扣通道
     *
     * @param dkType
     */
    private void checkDkTypeOrTaxNo(String dkType) {
        if (StringUtils.isBlank(dkType)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前组织不存在对应的收票通道，请先进行配置", 
                            "InvoiceDownNewPlugin_0","imc-rim-formplugin"), 2000);
            return;
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String itemKey = evt.getItemKey();

        // After the permission check, each failed check below shows a notification and returns:
        // form parameters, a non-blank tax number, small-scale taxpayer status, channel types 5
        // and 6, and a channel type of 4 for withholding certificates.
        if (BTN_DOWN.equals(itemKey)) {
            //权限控制
            PermissionUtils.checkPermission(this, RimPermItemEnum.BTN_DOWNLOAD,BTN_DOWN);

            String billType = (String) getModel().getValue(PARAM_BILL_TYPE);
            
            // 校验参数
            String checkMsg = this.checkParam();
            // checkParam returns null when every rule passes, so a non-empty string is the message
            // to show.
            if (StringUtils.isNotEmpty(checkMsg)) {
                this.getView().showErrorNotification(checkMsg);
                return;
            }

            Long orgId = getCurrentOrgId();
            String taxNo =  TenantUtils.getTaxNoByOrgId(orgId);
            if(StringUtils.isBlank(taxNo)) {
            	this.getView().showTipNotification(
                        ResManager.loadKDString("该机构关联的税号为空，请检查配置",
                        		"InvoiceDownNewPlugin_8", "imc-rim-formplugin"), 2000);
                return;
            }
            if(TenantUtils.isSmallScaleTaxpayer(taxNo)) {
            	this.getView().showTipNotification(ErrorType.SMALL_SCALE_TAXPAYER_DOWN.getName(), 2000);            	
            	return;
            }
            String dkType = DeductionConstant.getDkType(taxNo);
            if("5".equals(dkType) || "6".equals(dkType)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("所选收票通道暂不支持此功能，请前往【全量发票数据同步设置】配置归集任务",
                                "InvoiceDownPlugin_2", "imc-rim-formplugin"), 2000);
                return;
            }
            if(PARAM_BILL_TYPE_2.equals(billType)) {
            	if(!"4".equals(dkType)) {
            		this.getView().showTipNotification(
                            ResManager.loadKDString("目前只有新电子税务平台支持代扣代缴完税凭证进项要素下载",
                                    "InvoiceDownNewPlugin_12", "imc-rim-formplugin"), 2000);
                    return;
            	}
            }

            // The login service is picked by channel type and organisation. Only a successful
            // login submits the download at once.
            DeductService service = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
            JSONObject loginResult = service.login(taxNo, BTN_DOWN, this);
            if (ResultContant.isSuccess(loginResult)) {
                downInvoice(orgId, taxNo);
            } else {
                // A need-login reply whose code and description both match ErrorType.NEED_LOGIN
                // shows nothing here; any other failure shows its description.
                if(ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))
                        && ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description"))) {

                }else {
                    this.getView().showErrorNotification(loginResult.getString("description"));
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Handles a closed form whose action id starts with loginAfter. When the config
        // not_select_login_fail is 1 and the form returned no data, a login-failure tip is shown.
        // In either case the download is then submitted, with the organisation and tax number read
        // from the form again.
        if (actionId != null && actionId.startsWith("loginAfter")) {
            String notSelectLoginFail = RimConfigUtils.getConfig("not_select_login_fail");
                if (StringUtils.isBlank(closedCallBackEvent.getReturnData()) && "1".equals(notSelectLoginFail)) {
                LOGGER.info("未登录不提交参数开启");
                this.getView().showTipNotification(ResManager.loadKDString("登录失败", "DeductionLoginOperateService_1",
                        "imc-rim-formplugin"));
            }
            Long orgId = getCurrentOrgId();
            String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            downInvoice(orgId, taxNo);
        }

    }



    private void downInvoice(Long orgId, String taxNo) {
        String dkType = DeductionConstant.getDkType(taxNo);
        // The download service is picked by channel type, the same way the login service is picked
        // in itemClick.
        InvoiceMainInfoDownService downService = DeductServiceFactory.newInstanceForInvoiceMainInfoDown(dkType, orgId,this);
        JSONObject param = this.getPageParam();
        param.put("taxNo", taxNo);
        JSONObject result = null;
        // getPageParam adds taxPeriodSet only for a non-empty multi-period set, so its presence
        // chooses the branch.
        Object taxPeriodObject = param.get(TAX_PERIOD_SET);
        if (taxPeriodObject != null) {
            // 多属期下载
            long startTime = System.currentTimeMillis();
            LOGGER.info("InvoiceDownPlugin-多属期下载开始");

            boolean successFlag = false;
            JSONObject totalResult = new JSONObject();

            Set<Date> taxPeriodSet = (Set)taxPeriodObject;
            List<Future<JSONObject>> futureList = new ArrayList<>(6);
            for (Date taxPeriod : taxPeriodSet) {
                JSONObject paramCheckAuth = new JSONObject();
                // Each task gets its own shallow copy with a single taxPeriod. buildPubilcParam
                // writes keys such as searchOpt into the map it receives, and the tasks run at the
                // same time.
                paramCheckAuth.putAll(param);
                paramCheckAuth.put("taxPeriod", taxPeriod);

                Future<JSONObject> future =
                    checkAuthThreadPool.submit(() -> commitDownInvoice(orgId, taxNo, downService, paramCheckAuth));

                futureList.add(future);
            }

            // Futures are read in the order they were submitted, and the first successful result
            // is kept. result always holds the last value a future returned, so with no success
            // the last returned result is shown, and if every task threw, an empty object is
            // shown.
            for (Future<JSONObject> future : futureList) {
                try {
                    result = future.get();
                    if (ResultContant.isSuccess(result) && !successFlag) {
                        successFlag = true;
                        totalResult = result;
                    }
                } catch (InterruptedException | ExecutionException e) {
                    // An interrupted or failed task is logged and skipped, so its period gives no
                    // result.
                    LOGGER.error("异步调用异常" + e);
                }
            }
            if (!successFlag) {
                totalResult = result;
            }
            if(totalResult == null){
                totalResult = new JSONObject();
            }
            LOGGER.info("下载结果：{}", SerializationUtils.toJsonString(totalResult));
            LOGGER.info("InvoiceDownPlugin-多属期下载耗时: {}", (System.currentTimeMillis() - startTime));
            showApplyResult(totalResult);
        } else {
            // 单属期下载
            result = commitDownInvoice(orgId, taxNo, downService, param);
            LOGGER.info("下载结果：{}", SerializationUtils.toJsonString(result));
            showApplyResult(result);
        }
    }

    private void showApplyResult(JSONObject totalResult) {
        // On failure the description is formatted into the message; a result with no description
        // key gives null, which String.format prints as "null".
        if (ResultContant.isSuccess(totalResult)) {
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("提交申请成功，请前往“发票归集管理-数据同步日志”查看状态",
                        "InvoiceDownNewPlugin_2", "imc-rim-formplugin"));
        } else {
            this.getView().showTipNotification(String
                .format(ResManager.loadKDString("提交申请，失败原因 %1$s", "InvoiceDownNewPlugin_3", "imc-rim-formplugin"),
                    totalResult.getString("description")));
        }
    }

    /**
     * Runs on either a pool thread or the caller's thread and never throws. A MsgException keeps
     * its own code and message. Any other exception is logged with the tax number and mapped to
     * the ErrorType.PARAM_NULL code with the exception message. The data key is then removed, and
     * a null result becomes an empty object.
     */
    private JSONObject commitDownInvoice(Long orgId, String taxNo, InvoiceMainInfoDownService downService,
        JSONObject param) {
        LOGGER.info("当前线程， {}" + Thread.currentThread().getName());
        JSONObject result;
        try {
            buildPubilcParam(param, orgId);
            result = downService.doDownNew(param);
        } catch (MsgException msg) {
            result = ResultContant.createJSONObject(msg.getErrorCode(), msg.getErrorMsg());
        } catch (Exception e) {
            LOGGER.error("下载发票:" + taxNo, e);
            result = ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), e.getMessage());
        }
        if(result != null){
            // 不返回拓展字段
            result.remove("data");
        }else{
            result = new JSONObject();
        }
        return result;
    }

    /**
     * Completes param in place. It fills a missing taxNo from the organisation, adds the sync-log
     * fields synctype, synccondition and currentOrgId, and builds searchOpt, the nested query
     * passed to the service. asyncFlag is always set to 1.
     */
    private void buildPubilcParam(JSONObject param, Long orgId) {
        String taxNo = param.getString("taxNo");
        if(StringUtils.isEmpty(taxNo)){
            taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
        String deductionPurpose = param.getString("deductionPurpose");
        String invoiceType = param.getString("invoiceType");
        String manageStatus = param.getString("manageStatus");
        String invoiceStatus = param.getString("invoiceStatus");
        String deductFlag = param.getString("deductFlag");
        Date startDate = param.getDate("startDate");
        Date endDate = param.getDate("endDate");
        Date taxPeriod = param.getDate("taxPeriod");
        String startDateStr = DateUtils.format(startDate);
        String endDateStr = DateUtils.format(endDate);
        param.put("taxNo", taxNo);
        // 税局请求接口参数（作为明细保存）
        param.put("synctype", "04");
        // synccondition is the start and end dates, each formatted by DateUtils.format and joined
        // by a comma.
        param.put("synccondition", startDateStr + "," + endDateStr);
        param.put("currentOrgId", 0);
        // 税局请求的参数
        JSONObject searchOpt = new JSONObject();
        searchOpt.put("startTime", startDateStr);
        searchOpt.put("endTime", endDateStr);
        searchOpt.put("deductFlag", deductFlag);
        if (StringUtils.isNotBlank(deductionPurpose)) {
            searchOpt.put("deductionPurpose", deductionPurpose);
        }
        if(taxPeriod != null){
            searchOpt.put("taxPeriod", taxPeriod);
        }
        // An "all" invoice type is sent as an empty string rather than left out, while an "all"
        // invoice or management status is left out of searchOpt.
        if (!PARAM_BILL_TYPE_ALL.equals(invoiceType)) {
            searchOpt.put("invoiceType", invoiceType);
        }else{
            //多个发票类型时，传空值给税务平台
            searchOpt.put("invoiceType", "");
        }
        if (!PARAM_BILL_TYPE_ALL.equals(invoiceStatus)) {
            searchOpt.put("invoiceStatus", invoiceStatus);
        }
        String dkType = DeductionConstant.getDkType(taxNo);

        // For channel type 4 with deduct flag 0, the invoice status is put even when it is -1,
        // which overrides the omission above.
        if("4".equals(dkType) && "0".equals(deductFlag)){
            searchOpt.put("invoiceStatus", invoiceStatus);
        }
        // getPageParam always sets manageStatus to 0, so through this form the key is always
        // present.
        if (!PARAM_BILL_TYPE_ALL.equals(manageStatus)) {
            searchOpt.put("manageStatus", manageStatus);
        }
        param.put("asyncFlag", "1");
        param.put("searchOpt", searchOpt);
    }


    /**
     * 获取页面参数
     *
     */
    private JSONObject getPageParam() {
        // 参数获取
        Date startDate = (Date)getModel().getValue(PARAM_INVOICE_START_DATE);
        // All form values are read first; dk_type3 holds the channel type that setVisibleFlex
        // stored.
        String dkType = (String)getModel().getValue(DK_TYPE);
        String deductionPurpose = (String)getModel().getValue(DEDUCTION_PURPOSE);
        Date endDate = (Date)getModel().getValue(PARAM_INVOICE_END_DATE);
        Date taxperiod = null;
        String deductFlag = (String)getModel().getValue(PARAM_DEDUCT_FLAG);
        String invoiceType = (String)getModel().getValue(PARAM_INVOICE_TYPE);
        String invoiceStatus = (String)getModel().getValue(PARAM_INVOICE_STATUS);
        String billType = (String)getModel().getValue(PARAM_BILL_TYPE);
        //多属期下载
        Date periodStartDate = (Date)getModel().getValue(PERIOD_START_DATE);
        Date periodEndDate = (Date)getModel().getValue(PERIOD_END_DATE);
        JSONObject param = new JSONObject();
        // The customs and withholding bill types replace the selected invoice type with the
        // matching type from InputInvoiceTypeEnum.
        if(PARAM_BILL_TYPE_1.equals(billType)) { // 发票查询类型为海关缴款书
            invoiceType = InputInvoiceTypeEnum.HGJKS.getAwsType();
        }
        if(PARAM_BILL_TYPE_2.equals(billType)) { // 发票查询类型为代扣代缴
            invoiceType = InputInvoiceTypeEnum.WITHHOLDING.getAwsType();
        }
        /**
         * 多属期下载
         */
        Set<Date> taxPeriodSet = null;
        // Deduct flag 1 adds the current tax period from the channel's service. Flag 2 moves both
        // period fields to the first of their month and expands them into a set of monthly dates.
        // Any other flag adds neither, and no deduction purpose is sent.
        if ("1".equals(deductFlag)) {
            param.put("deductionPurpose", deductionPurpose);
            // 当前属期
            taxperiod = this.getCurrentTaxPeriod(dkType);
        } else if ("2".equals(deductFlag)) {
            param.put("deductionPurpose", deductionPurpose);
            // 多属期, 开始属期大于结束属期时，无法下载
            periodStartDate = setFirstDayOfMonth(periodStartDate);
            periodEndDate = setFirstDayOfMonth(periodEndDate);
            taxPeriodSet = this.calculateTaxPeriod(periodStartDate, periodEndDate);
        }

        param.put("deductFlag", deductFlag);
        param.put("billType", billType);
        param.put("invoiceType", invoiceType);
        param.put("manageStatus", "0");
        param.put("invoiceStatus", invoiceStatus);
        //开票日期为查询条件
        param.put("startDate", startDate);
        param.put("endDate", endDate);
        //选中抵扣时，赋值为当前属期
        if(taxperiod != null){
            param.put("taxPeriod", taxperiod);
        }
        param.put("notQueryPage", "1");
        // An empty or null set adds no key, so downInvoice then takes the single-period path.
        if(!CollectionUtils.isEmpty(taxPeriodSet)){
            param.put("taxPeriodSet", taxPeriodSet);
        }
        return param;

    }

    /**
     * 获取当前属期
     * @param dkType
     * @return
     */
    private Date getCurrentTaxPeriod(String dkType) {
        // Only channel types other than 4 are asked for their current period. Type 4, a null
        // service, a blank tax number, a blank answer or an answer that cannot be parsed as yyyyMM
        // all give null, and then no taxPeriod is sent.
        Long currentOrgId = getCurrentOrgId();

        if (!"4".equals(dkType)) {
            DeductService deductService =
                    DeductServiceFactory.newInstanceForDeduct(dkType, currentOrgId, null);
            // 不支持当前方法则直接返回null
            if (deductService == null) {
                return null;
            }

            String taxNo = TenantUtils.getTaxNoByOrgId(currentOrgId);
            if (StringUtils.isNotBlank(taxNo)) {
                String currentTaxPeriod = deductService.syncGetTaxperiod(taxNo);
                if (StringUtils.isNotBlank(currentTaxPeriod)) {
                    try {
                        return DateUtils.stringToDate(currentTaxPeriod, "yyyyMM");
                    } catch (Exception e) {
                        LOGGER.info("日期转换异常，税款属期：{}", currentTaxPeriod);
                    }
                }
            }
        }
        return null;
    }


    /**
     * 从起始属期至结束属期，计算出期间内的各属期
     * @param periodStartDate
     * @param periodEndDate
     * @return
     */
    private Set<Date> calculateTaxPeriod(Date periodStartDate, Date periodEndDate) {
        // It is a HashSet, so the order of iteration, and with it the order in which tasks are
        // submitted, is unspecified.
        Set<Date> taxPeriodSet = new HashSet<>();
        getTaxPeriodSet(periodStartDate, periodEndDate, taxPeriodSet);
        return taxPeriodSet;
    }

    private void getTaxPeriodSet(Date periodStartDate, Date periodEndDate, Set<Date> taxPeriodSet) {
        // Adds the start, then calls itself one month later until it passes the end, so both ends
        // are included: January to March gives January, February and March. An inverted range
        // gives an empty set. The recursion depth equals the number of months, which checkParam
        // limits to six before a download.
        if (DateUtils.compare(periodStartDate, periodEndDate) <= 0) {
            taxPeriodSet.add(periodStartDate);
            Date nextMontyDate = DateUtils.addMonth(periodStartDate, 1);
            getTaxPeriodSet(nextMontyDate, periodEndDate, taxPeriodSet);
        }
    }


    /**
     * 校验参数
     * @return
     */
    private String checkParam() {
        // Returns the first failing rule's message, or null. Flags 1 and 2 need a deduction
        // purpose, and flag 2 also needs both periods. Only flags -1 and 0 check the invoice-date
        // range; any other flag, null included, passes unchecked.
        String msg = null;

        Date startDate = (Date)getModel().getValue(PARAM_INVOICE_START_DATE);
        Date endDate = (Date)getModel().getValue(PARAM_INVOICE_END_DATE);

        //多属期下载
        Date periodStartDate = (Date)getModel().getValue(PERIOD_START_DATE);
        Date periodEndDate = (Date)getModel().getValue(PERIOD_END_DATE);

        String deductFlag = (String)getModel().getValue(PARAM_DEDUCT_FLAG);
        String deductionPurpose = (String)getModel().getValue(DEDUCTION_PURPOSE);

        if (!"-1".equals(deductFlag) && !"0".equals(deductFlag)) {
            if ("1".equals(deductFlag) || "2".equals(deductFlag)) {

                if (StringUtils.isBlank(deductionPurpose)) {
                    return ResManager.loadKDString("抵扣用途不能为空", "InvoiceDownNewPlugin_1",
                            "imc-rim-formplugin");
                }

                if ("2".equals(deductFlag)) {
                    //多属期
                    if (periodStartDate == null) {
                        return ResManager.loadKDString("起始属期不能为空", "InvoiceDownPlugin_10",
                                "imc-rim-formplugin");
                    }
                    if (periodEndDate == null) {
                        return ResManager.loadKDString("结束属期不能为空", "InvoiceDownPlugin_11",
                                "imc-rim-formplugin");
                    }

                    periodStartDate = setFirstDayOfMonth(periodStartDate);
                    periodEndDate = setFirstDayOfMonth(periodEndDate);

                    // Both periods were moved to the first of the month first, so the day picked
                    // within a month makes no difference.
                    if (DateUtils.compare(periodStartDate, periodEndDate) > 0) {
                        return ResManager.loadKDString("起始属期不能大于结束属期", "InvoiceDownPlugin_12",
                                "imc-rim-formplugin");
                    }
                    // Moving the end back five months and requiring the result not to be after the
                    // start caps the span at six periods: January to June passes, but January to
                    // July fails, since February is after January.
                    if (DateUtils.compare(DateUtils.addMonth(periodEndDate, -5), periodStartDate) > 0) {
                        return ResManager.loadKDString("多属期最多支持跨度6个月，例：2024-01~2024-06",
                                "InvoiceDownPlugin_13", "imc-rim-formplugin");
                    }
                }
            }
        } else {
            // Both invoice dates are required only for deduct flags -1 and 0.
            if (startDate == null || endDate == null) {
                return ResManager.loadKDString("开票日期范围不能为空",
                        "InvoiceDownPlugin_1", "imc-rim-formplugin");
            }


            // 开始日期不能大于结束日期
            if (DateUtils.compare(startDate, endDate) > 0) {
                return ResManager.loadKDString("开始日期不能大于结束日期",
                        "InvoiceDownPlugin_14", "imc-rim-formplugin");
            }

            // 一年内
            if (DateUtils.compare(DateUtils.addYear(startDate, 1), endDate) < 0) {
                // Triggered when one year after the start is still before the end, so an end
                // exactly one year after the start passes and one day later fails.
                return ResManager.loadKDString("开票日期时间范围不能超过一年",
                        "InvoiceDownPlugin_15", "imc-rim-formplugin");
            }
        }

        return msg;
    }

    /**
     * Uses the default Calendar and changes only the day of the month to 1, keeping the time of
     * day from the input.
     */
    private static Date setFirstDayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DATE, 1);
        return calendar.getTime();
    }

    private Long getCurrentOrgId() {
        // Uses the id of the selected organisation when there is one, otherwise the login
        // organisation from RequestContext.
        DynamicObject orgDynamicObject = (DynamicObject)getModel().getValue(DOWN_ORG);
        Long orgId = RequestContext.get().getOrgId();
        if(orgDynamicObject != null){
            orgId = orgDynamicObject.getLong("id");
        }
        return orgId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 只显示有权限的组织
        HasPermOrgResult hasPermOrgResult =
            PermissionUtils.getAllPermOrgs(getView(), "rim_invoice_down_shuipan","47150e89000000ac");
        // Unless the user has permission on all organisations, adds an id-in filter so the picker
        // lists only the organisations the user has permission for.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter idQFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }


}
