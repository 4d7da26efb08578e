/*
 * Backs a mobile form for editing one recognised invoice. When new data is created, initView hides
 * every invoice panel, loads one invoice from the show parameters (raw JSON, a serial number, or a
 * main id with an optional uncheck id) and shows the panel and fields for its type. It stores the
 * invoice in the page cache twice: "invoice" is the working copy and "invoiceInit" is the
 * baseline. propertyChanged writes each single-value field edit back into "invoice" and swaps
 * panels when the type changes. Clicking save validates the working copy, merges in the params
 * cached under "fpzs_param_cache" and sends it to InvoiceCollectService. The saved data is then
 * returned to the parent view. All state lives in the page cache, so initView must run before
 * either handler reads it.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 移动端编辑界面
 */
public class H5InvoiceEditPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(H5InvoiceEditPlugin.class);
    /**
     * Compared with the implementation class configured under rim_recog_check/cimpl. A match has
     * the same effect as tenant check type "2": a missing buyer tax number blocks saving for
     * invoice types that need checking.
     */
    private static final String LQCHECKSERIVCESTR = "kd.imc.rim.common.invoice.checknew.impl.LqCheckService";
    /**
     * One service per plugin instance. It is used only by the save branch of click.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never receives the save_invoice button event.
        this.addClickListeners(new String[]{"save_invoice"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs initView once per opened form, so the caches it fills exist before any edit or
        // click.
        initView();
    }

    /**
     * 获取传递进来的前端回显参数 需要带着传递到保存再给回去
     */
    private JSONObject getBusinessParam() {
        JSONObject businessParam = new JSONObject();
        // Cached params are reused. If there are none, FpzsMainService.cacheCustomParam is asked
        // to fill the same cache key, and the value is read back from there.
        if (getPageCache().get("fpzs_param_cache") != null) {
            businessParam = JSON.parseObject(getPageCache().get("fpzs_param_cache"));
        } else {
            FpzsMainService.cacheCustomParam(this);
            businessParam = JSON.parseObject(getPageCache().get("fpzs_param_cache"));
        }
        logger.info("businessParam:" + businessParam);
        return businessParam;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the save_invoice key is acted on; every other key falls to default and is ignored.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "save_invoice":// 保存
                // 初始化发票数据
                JSONObject invoiceInit = JSONObject.parseObject(getPageCache().get("invoiceInit"));
                // 修改后的发票数据
                JSONObject invoice = JSONObject.parseObject(getPageCache().get("invoice"));
                
                // The tax number decides the tenant check type, which in turn decides whether the
                // buyer tax number is mandatory.
                String taxNo = getTargetTaxNo(invoice);
                
                String checkType = TenantUtils.getCheckTypeByTaxNo(taxNo);
                Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
                String buyerTaxNo = invoice.getString("buyerTaxNo");
                String checkImplStr = RimConfigUtils.getConfig("rim_recog_check", "cimpl");
                // True when the tax number's check type is "2" or when the configured check
                // implementation equals the constant class name.
                boolean isLqcheck = "2".equals(checkType) || LQCHECKSERIVCESTR.equals(checkImplStr);
                // The save is blocked only when all three hold. For example, a type that needs
                // checking, check type "2" and an empty buyerTaxNo shows the tip and returns
                // without saving.
                if (isLqcheck && InputInvoiceTypeEnum.needCheck(invoiceType) && StringUtils.isEmpty(buyerTaxNo)) {
                    getView().showTipNotification(ResManager.loadKDString("请补充填写购方纳税人识别号",
                            "InvoiceCollectEditPlugin_16", "imc-rim-formplugin"));
                    return;
                }
                //过路过桥费发票代码、出口都为空验证
                if (InvoiceConvertUtils.checkRoadBridgeMustInput(invoice)){
                    // The road/bridge toll rule comes from InvoiceConvertUtils. When it reports a
                    // failure, nothing is saved and the form stays open.
                    getView().showTipNotification(ResManager.loadKDString("过路过桥费发票代码、出口不能同时为空","H5InvoiceEditPlugin_0", "imc-rim-formplugin"));
                    return;
                }

                // Read from the working copy. After a type switch, propertyChanged has stored the
                // new type there as a string, and getLong converts it.
                Long type = invoice.getLong("invoiceType");// 组装发票类型
                // Both cache entries come from the same invoice.toJSONString() call in initView.
                // If no field was edited, the strings match and the flag tells the save service
                // nothing changed.
                boolean unChangedFlag = invoiceInit.toJSONString().equals(invoice.toJSONString());// 设置是否变更，传到保存接口用
                // 未变更直接关闭窗口
                if(invoiceInit.toJSONString().equals(invoice.toJSONString())
                        && !InvoiceConvertUtils.isVatInvoiceType(invoice.getLong("invoiceType"))){
                    // Unchanged non-VAT invoices close without a save call. Unchanged VAT invoices
                    // still go through checkAndSaveInvoice, with unChangedFlag set to true.
                    this.getView().close();
                } else {
                    String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                    // When the verify_save config is "0", the invoice is marked with delete = "2"
                    // before it is sent.
                    if("0".equals(verifySaveFlag)){
                        invoice.put("delete", "2");
                    }
                    logger.info("修改保存前的发票数据：" + invoice);
                    JSONObject businessParam = getBusinessParam();
                    // putAll runs after the edits are cached, so any business param sharing a key
                    // with an invoice field overwrites that field's value.
                    invoice.putAll(businessParam);
                    if(InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(type)){
                        // For electronic train tickets, the buyer tax number is copied into
                        // purchaserUnifiedSocialCreditCode before saving.
                        invoice.put("purchaserUnifiedSocialCreditCode", invoice.getString("buyerTaxNo"));
                    }
                    if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(type)){
                        // For electronic air tickets, the buyer name, buyer tax number, tax amount
                        // and issue date are copied into the alternative keys purchaserName,
                        // purchaserUnifiedSocialCreditCode, totalTaxAmount and invoiceDate.
                        invoice.put("purchaserName", invoice.getString("buyerName"));
                        invoice.put("purchaserUnifiedSocialCreditCode", invoice.getString("buyerTaxNo"));
                        invoice.put("totalTaxAmount", invoice.getBigDecimal("taxAmount"));
                        invoice.put("invoiceDate", invoice.getString("issueDate"));
                    }
                    // The service both checks and saves. unChangedFlag is the baseline comparison
                    // computed above.
                    JSONObject saveResult = invoiceCollectService.checkAndSaveInvoice(invoice, unChangedFlag);
                    logger.info("修改保存结果：" + saveResult);
                    if (saveResult.getBoolean("saveFlag")) {
                        // The "data" object of the result is what the parent receives, not the
                        // edited working copy.
                        JSONObject invoiceData = saveResult.getJSONObject("data");
                        Long uploadSeq = invoice.getLong("uploadSeq");
                        
                        // Overwritten with the Long resolved through getInvoiceTypeByAwsType, the
                        // same value used in the buyer tax check.
                        invoiceData.put("invoiceType", invoiceType);
                        // uploadSeq is taken from the edited invoice and copied onto the returned
                        // data.
                        invoiceData.put("uploadSeq", uploadSeq);

                        // 保存后的发票数据回传给父页面
                        Map<String, Object> customParams = new HashMap<>(8);
                        customParams.put("invoice", invoiceData);
                        // The parent receives the data under the "invoice" key, then the form
                        // closes.
                        this.getView().returnDataToParent(customParams);
                        this.getView().close();
                    } else {
                        // On failure the form stays open with the edits still cached, so the user
                        // can retry.
                        this.getView().showTipNotification(
                                ResManager.loadKDString("保存失败！", "H5InvoiceEditPlugin_2", "imc-rim-formplugin"));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取目标税号
     * @param invoice
     * @return
     */
    private String getTargetTaxNo(JSONObject invoice) {
        // Resolution order: tax_no on the invoice, then org_id, then an org found by orgNumber,
        // then the current request's org. For example, with tax_no empty, org_id 0 and orgNumber
        // empty, the tax number of RequestContext's org id is returned.
        String taxNo = invoice.getString("tax_no");
        if(StringUtils.isEmpty(taxNo)){
            Long org_id = invoice.getLong("org_id");
            if (org_id == null || org_id == 0L) {
                if(StringUtils.isNotEmpty(invoice.getString("orgNumber"))){
                    // The number is passed as the first argument with null as the second, and the
                    // org id comes back from TenantUtils.
                    org_id = TenantUtils.getOrgByNumberOrTaxNo(invoice.getString("orgNumber"), null);
                }else{
                    org_id = RequestContext.get().getOrgId();
                }
            }
            taxNo = TenantUtils.getTaxNoByOrgId(org_id);
        }
        return taxNo;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The property name is matched against the control keys that InvoiceCollectField maps for
        // the current invoice type.
        String fieldKey = e.getProperty().getName();
        // 切换发票类型后
        if (StringUtils.equals("invoicetype", fieldKey)) {
            // 新的发票类型
            String newInvoiceType = "";
            // 获取到改变的数据
            ChangeData[] changeDatas = e.getChangeSet();
            // Only a change with exactly one entry is handled. Any other change set leaves the
            // cache untouched.
            if (changeDatas.length == 1) {
                // 当前发票最新数据
                JSONObject invoice = JSONObject.parseObject(getPageCache().get("invoice"));
                // No cached invoice means initView found none, so there is no panel to swap.
                if (invoice == null || invoice.isEmpty()) {
                    return;
                }
                logger.info("移动端发票编辑的发票数据：", invoice.toJSONString());
                // 旧的发票类型
                String oldAwsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.getLong("invoiceType"));
                // The old panel key is derived from the cached type before that type is
                // overwritten below.
                getView().setVisible(Boolean.FALSE, new String[]{"invoice_" + oldAwsInvoiceType});
                // The combo's new value is kept as a string. BigDecimalUtil turns it into a long
                // to find the new panel key.
                newInvoiceType = changeDatas[0].getNewValue().toString();
                // serialNo is cleared because the invoice no longer has its original type.
                invoice.put("serialNo", "");//换了类型序列号置空
                invoice.put("invoiceType", newInvoiceType);
                String newAwsInvoiceTyep = InputInvoiceTypeEnum
                        .getAwsType(BigDecimalUtil.transDecimal(newInvoiceType).longValue());
                // Panel keys are "invoice_" plus the AWS type, the same convention initView and
                // invisibleInvoiceFlex use.
                getView().setVisible(Boolean.TRUE, new String[]{"invoice_" + newAwsInvoiceTyep});
                // 更新缓存
                getPageCache().put("invoice", invoice.toJSONString());

                // 获取新的类型需要展示的字段
                Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoice.getLong("invoiceType"));

                // Each entry maps invoice JSON key(s) to a control key. Controls missing from the
                // form are skipped. Unlike initView, amounts are not reformatted here.
                for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                    if (null != this.getControl(invoiceField.getValue())) {
                        getView().setVisible(Boolean.TRUE, new String[]{invoiceField.getValue()});
                        if (invoiceField.getKey().contains(",")) {
                            // With a key such as "a,b", each non-empty value is set in turn, so
                            // when both are filled the control shows b's value.
                            String valueKeys[] = invoiceField.getKey().split(",");
                            for (String valueKey : valueKeys) {
                                if (StringUtils.isNotEmpty(invoice.getString(valueKey))) {
                                    // 发票字段值
                                    getModel().setValue(invoiceField.getValue(), invoice.getString(valueKey));
                                }
                            }
                        } else {
                            // 发票字段值
                            getModel().setValue(invoiceField.getValue(), invoice.getString(invoiceField.getKey()));
                        }
                    }
                }
            }
        } else {
            // Any field other than the type combo lands here, and its value is copied back into
            // the working copy.
            Object newValue = null;
            // 获取到改变的数据
            ChangeData[] changeDatas = e.getChangeSet();
            if (changeDatas.length == 1) {
                newValue = changeDatas[0].getNewValue();
                if (newValue instanceof Date){
                    // Dates are cached as yyyy-MM-dd strings, so a later JSON comparison and save
                    // see text rather than Date objects.
                    newValue = DateUtils.format((Date)newValue, "yyyy-MM-dd");
                }

                // 当前发票最新数据
                JSONObject invoice = JSONObject.parseObject(getPageCache().get("invoice"));
                // The field map is looked up with the cached type, which a type switch has already
                // updated.
                Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoice.getLong("invoiceType"));
                // A field the current type does not map leaves the invoice unchanged, although it
                // is still written back below.
                if(invoiceFieldMap.containsValue(fieldKey)) {
                    for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                        if (StringUtils.equals(invoiceField.getValue(), fieldKey)) {
                            if(invoiceField.getKey().contains(",")){
                                String valueKeys[] = invoiceField.getKey().split(",");
                                for (String valueKey : valueKeys) {
                                    // For a multi-key mapping, every listed JSON key receives the
                                    // same new value.
                                    invoice.put(valueKey, newValue);
                                }
                            } else {
                                if (newValue instanceof DynamicObject) {
                                    // 币种、组织等key到单据上被翻译为dynamicObject，页面需要用long来赋值
                                    invoice.put(invoiceField.getKey(), DynamicObjectUtil.getDynamicObjectLongValue(newValue));
                                } else {
                                    invoice.put(invoiceField.getKey(), newValue);
                                }
                            }
                        }
                    }
                }
                // The cache is rewritten on every single-entry change. This is the only way edits
                // reach the save handler.
                getPageCache().put("invoice", invoice.toJSONString());
            }
        }
    }

    /**
     * 初始化表单
     */
    private void initView() {
        // 隐藏全部发票模板
        invisibleInvoiceFlex();
        // 获取页面传递过来的参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // All input arrives through the form show parameters set by the opening page.
        logger.info("编辑预览界面发票数据初始化：" + customParams);
        Object invoiceJson = customParams.get("invoice");
        Object serialNo = customParams.get("serialNo");
        Object mainId = customParams.get("mainId");
        // A missing uncheckId becomes "", which the stream filter below drops, leaving an empty id
        // list.
        String uncheckId = customParams.get("uncheckId") == null ? "" : customParams.get("uncheckId").toString();

        // The parent's business params are cached under the key getBusinessParam reads, so saving
        // can send them back.
        if (customParams.get("businessParam")!= null) {
            JSONObject businessParam = JSON.parseObject(customParams.get("businessParam").toString());
            logger.info("parentBusinessParam:" + businessParam);
            // 把前端传递进来的回显参数转发
            getView().getPageCache().put("fpzs_param_cache", businessParam.toJSONString());
        }

        // Sources are tried in priority order: invoice JSON first, then serialNo, then mainId.
        // Only the first present one is used.
        JSONArray invoiceArray = null;
        JSONObject invoice = null;

        // 判断是以什么形式传递进来的发票数据
        if (invoiceJson != null) {
            // 识别记录发票数据展示
            invoice = JSONObject.parseObject(invoiceJson.toString());
        } else if (serialNo != null) {
            // Verifies by a single serial number. Only the first element of the returned array is
            // displayed.
            invoiceArray = VerifyUtil.verifyBySerialNos(new HashMap<>(),
                    Stream.of(serialNo.toString()).collect(Collectors.toList()), true);
        } else if (mainId != null) {
            // Both ids are trimmed and parsed as Long. A blank mainId yields an empty list instead
            // of a parse of "".
            invoiceArray = VerifyUtil.verifyByMainIds(new HashMap(), Collections.singletonList(mainId.toString()).stream()
                    .filter(StringUtils::isNotEmpty).map(v -> Long.parseLong(v.trim())).collect(Collectors.toList()),
                    Collections.singletonList(uncheckId).stream()
                            .filter(StringUtils::isNotEmpty).map(v -> Long.parseLong(v.trim())).collect(Collectors.toList()), true);
        }
        // 识别记录以jsonarray的方式传递。
        if (null != invoiceArray && invoiceArray.size() > 0) {
            // 取第一张发票
            invoice = invoiceArray.getJSONObject(0);
        }
        // 数据不为空就进行展示
        if (null != invoice) {
            // 组装发票类型
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            // Required-field rules are applied only for the "other" invoice type; see setMust.
            setMust(invoiceType);
            // 获取需要展示的模板
            String awsInvoiceTyep = InputInvoiceTypeEnum.getAwsType(invoiceType);
            // Only this panel is made visible; every panel was hidden at the start of initView.
            getView().setVisible(Boolean.TRUE, new String[]{"invoice_" + awsInvoiceTyep});
            // The cached type is replaced with the Long code, so both "invoice" and "invoiceInit"
            // carry the code rather than the AWS type.
            invoice.put("invoiceType", invoiceType);
            // 发票信息缓存
            getPageCache().put("invoice", invoice.toJSONString());
            // 初始化发票缓存信息
            getPageCache().put("invoiceInit", invoice.toJSONString());
            // 根据发票类型获取需要展示的字段
            Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
            // A type with no field map still shows its panel, but the type combo and fields are
            // not filled.
            if (invoiceFieldMap != null) {
                // 发票父类型
                getModel().setValue("invoicetype", invoiceType);
                // Values whose JSON key is in this list are passed through
                // BigDecimalUtil.transToPoint with scale 2 before being shown.
                List<String> amountField = InvoiceCollectField.getAmountField();
                for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                    // Only fields with a control on this form are shown and filled.
                    if (null != this.getControl(invoiceField.getValue())) {
                        // 发票字段编号
                        getView().setVisible(Boolean.TRUE, new String[]{invoiceField.getValue()});
                        // 多映射字段处理
                        if (invoiceField.getKey().contains(",")) {
                            // Each non-empty key overwrites the control in turn, so the last
                            // non-empty key in the list decides what is shown.
                            String valueKeys[] = invoiceField.getKey().split(",");
                            for (String valueKey : valueKeys) {
                                String fieldValue = invoice.getString(valueKey);
                                // 值不为空
                                if (StringUtils.isNotEmpty(fieldValue)) {
                                    if (amountField.contains(valueKey)) {
                                        fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                                    }
                                    // 发票字段值
                                    getModel().setValue(invoiceField.getValue(), fieldValue);
                                }
                            }
                        } else {
                            String fieldValue = invoice.getString(invoiceField.getKey());
                            // 火车票电子票经营类型需要翻译
                            if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
                                    && invoiceField.getKey().equals("businessType")) {
                                // For electronic train tickets, businessType is shown as the combo
                                // item name from rim_inv_train_ele's business_type field, not as
                                // its stored value.
                                fieldValue = MetadataUtil.getComboItemName("rim_inv_train_ele", "business_type",
                                        invoice.getString("businessType"));
                            }
                            // The format is applied only to non-empty values, so empty amounts
                            // reach setValue unchanged.
                            if (StringUtils.isNotEmpty(fieldValue) && amountField.contains(invoiceField.getKey())) {
                                fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                            }
                            // 发票字段值
                            getModel().setValue(invoiceField.getValue(), fieldValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * 其他发票特殊校验
     * @param invoiceType
     */
    private void setMust(Long invoiceType) {
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            // other_must is read from the rim_recog_check config and defaults to "0".
            Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
            String otherMust = ImcConfigUtil.getValue(configMap, "other_must", "0");
            if ("1".equals(otherMust)) {
                // "1" makes only the invoice number required. "2" also requires the invoice code.
                // Any other value adds no rule.
                TextEdit invoiceNo = (TextEdit) getControl("invoiceno_11");
                invoiceNo.setMustInput(true);
            } else if ("2".equals(otherMust)) {
                TextEdit invoiceNo = (TextEdit) getControl("invoiceno_11");
                invoiceNo.setMustInput(true);
                TextEdit invoiceCode = (TextEdit) getControl("invoicecode_11");
                invoiceCode.setMustInput(true);
            }
        }
    }

    /**
     * 隐藏所有的模板展示
     */
    private void invisibleInvoiceFlex() {
        // 机打增值税专用发票
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_1"});
        // 通用机打发票
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_2"});
        // 旅客运输服务电子发票
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_3"});
        // 火车票（电子）
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_4"});
        // 火车票（实体）
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_5"});
        // 飞机票行程单
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_6"});
        // 增值税电子普通发票
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_15"});
        // 手写增值税专用发票
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_12"});
        // 手写通行费发票
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_13"});
        // 出租车票
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_7"});
        // Every panel is hidden first, so whichever panel initView shows is the only one visible.
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_23"});
        // 过路费（卷式）
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_9"});
        // 过路费（电子）
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_10"});
        // 收费公路通行费
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_16"});
        // 铁路电子客票行程单
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_20"});
        // 轮船票
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_8"});
        // 定额发票
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_14"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_17"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_18"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_22"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_23"});
        // 出租车（新）
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_28"});
        // 出租车（新）定额
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_29"});
        // 其他
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_11"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_19"});
        //数电区块链发票
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_21"});
        //数电纸质发票（数电票票样）
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_24"});
        //购物小票
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_25"});
        //滴滴出行电子发票
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_26"});
        //汽车票
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_27"});
        // 成品油(扫描)
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_30"});
        // 出租车（新）定额
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_29"});
        // 出租车（新）
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_28"});

        // Panels 83 and 84 are also hidden, so they cannot appear for a type that maps elsewhere.
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_83"});
        getView().setVisible(Boolean.FALSE, new String[]{"invoice_84"});

    }

}
