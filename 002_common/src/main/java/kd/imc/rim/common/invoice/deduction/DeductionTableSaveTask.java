/*
 * Saves one downloaded input invoice, given as a JSON object, as a Callable that reports whether
 * it got past the early exits. call() maps the invoice's external type code to a numeric type and
 * picks a matching InvoiceSaveService, then leaves invoices that isUpdateDownInvoice flags as
 * updates untouched. For the rest it either saves them straight away or, via check(), files them
 * in the unchecked list under a distributed lock and runs UnCheckListCheckTask on the record that
 * getUncheckObject() builds or loads. A config value from rim_deduction decides whether downloaded
 * invoices are stored at all.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.check.UnCheckListCheckTask;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 进项发票保存任务
 *
 */
public class DeductionTableSaveTask implements Callable<Boolean> {
    private static final Log LOGGER = LogFactory.getLog(DeductionTableSaveTask.class);
    /**
     * The request context is handed on to UnCheckListCheckTask; orgId and userId are stamped on
     * the unchecked record as org and creater.
     */
    private RequestContext ctx;
    private JSONObject invoice;
    private Long orgId;
    private String userId;

    public DeductionTableSaveTask(RequestContext ctx, JSONObject invoice, Long orgId, String userId) {
        this.ctx = ctx;
        this.invoice = invoice;
        this.orgId = orgId;
        this.userId = userId;

    }

    @Override
    public Boolean call() throws Exception {
        // A null invoice gives false before any lookup, so nothing is saved or checked.
        if (null == invoice) {
            return false;
        }
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoiceType + "");
        // No save implementation for the mapped type means nothing can be stored, so the task
        // reports false.
        if (saveService == null) {
            LOGGER.info("该发票类型:{} 没有找到保存实现类", invoice.getString("invoiceType"));
            return false;
        }
        String invoiceCode = invoice.getString("invoiceCode");
        String invoiceNo = invoice.getString("invoiceNo");
        // Fills a missing total as amount plus tax, e.g. invoiceAmount 100 and totalTaxAmount 13
        // give totalAmount 113; withholding lists are skipped, so their total stays empty.
        if (ObjectUtils.isEmpty(invoice.get("totalAmount")) && !InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            BigDecimal totalAmount = BigDecimalUtil.transDecimal(invoice.get("invoiceAmount")).add(BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount")));
            invoice.put("totalAmount", totalAmount);
        }
        // 如果是更新下载类型发票，直接进入
        if (!(boolean) DeductionDownService.isUpdateDownInvoice(saveService, invoiceType, invoice).getLeft()) {
            // Reached only when the left value of the isUpdateDownInvoice result is false;
            // otherwise call() does nothing more and returns true.
            String invoiceCheck = RimConfigUtils.getConfig("rim_deduction", "down_invoice_check");//是否直接入库发票
            if ("0".equals(invoiceCheck)) { //0-根据配置不入库
                return false;
            } else {
                // dateFlag is set only when the invoice date is on or after the fixed cutoff
                // parsed below; a parse failure leaves it false.
                boolean dateFlag = false;
                Date invoiceDates = invoice.getDate("invoiceDate");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date date = sdf.parse("2025-07-28 00:00:00");
                    if (invoiceDates.compareTo(date) >= 0) {
                        dateFlag = true;
                    }
                } catch (ParseException e) {
                    // ignore
                }
                // Config "3", toll, customs payment, withholding, and digital air invoices dated
                // from the cutoff on skip checking and are saved directly; everything else goes
                // through check().
                if ("3".equals(invoiceCheck)
                        || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType) //通行费 查验没进这一步
                        || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) //海关缴款书 查验没进这一步
                        || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType) //代扣代缴清单 查验没进这一步
                        || (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) && dateFlag)) { //数电航空也需要直接入库
                    LOGGER.info("发票:{} 为通行费/海关缴款书/2025/7/28之后的数电航空,或者配置直接入库,不查验直接入库", invoiceCode + '-' + invoiceNo);
                    invoice.put("invoiceType", invoiceType);
                    invoice.put("checkStatus", "3");
                    invoice.put("needUserRelation", "0");
                    // This is reached with dateFlag false only when config is "3". After the
                    // cutoff, totalAmount becomes 0 and the tax-inclusive total is amount plus
                    // tax, e.g. 100 + 9 = 109. Before it, the tax-inclusive total is 0.
                    if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                        if (dateFlag) {
                            invoice.put("totalAmount", 0);
                            BigDecimal totalTaxInclAmount = BigDecimalUtil.transDecimal(invoice.get("invoiceAmount")).add(BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount")));
                            invoice.put("totalTaxInclAmount", totalTaxInclAmount);
                        } else {
                            invoice.put("totalTaxInclAmount", 0);
                        }
                    }
                    // By now the invoiceType field holds the numeric type, not the external code.
                    saveService.save(invoice);
                } else {
                    // Results and failures of check() are not passed back, so call() still returns
                    // true after it.
                    check(invoice);
                }
            }
        }
        // True means the invoice was saved, updated or passed to checking, not that checking
        // succeeded.
        return true;
    }


    /**
     * Saves the invoice as unchecked, then runs the check task on the matching unchecked record.
     * Every exception, including one from the lock, is caught and logged, so the caller never sees
     * a failure.
     */
    private void check(JSONObject invoice) {
        // 查验入未勾选发票夹
        String lockKey = "rim.invoice.down.check-" + invoice.getString("invoiceCode") + invoice.getString("invoiceNo");
        // The lock key joins invoice code and number, so two tasks for the same invoice cannot
        // check it at the same time.
        try {
            try (DLock lock = DLock.create(lockKey, ResManager.loadKDString("进项表头下载查验", "DeductInvoiceOperateService_0", "imc-rim-common"))) {
                // tryLock does not wait: if another holder has the key, this invoice is silently
                // skipped.
                if (lock.tryLock()) {
                    Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
                    InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoiceType + "");
                    invoice.put("invoiceType", invoiceType);
                    if (saveService != null) {
                        // A missing resource defaults to the same value that getUncheckObject
                        // writes when resource is absent.
                        String resource = invoice.get("resource")!=null ? invoice.getString("resource") : "税盘";
                        invoice.put("needUserRelation","0");
                        InvoiceSaveResult saveResult = saveService.saveUncheckInvoice(invoice, resource);
                        Object unCheckId = null;
                        if (saveResult != null) {
                            unCheckId = saveResult.getUnCheckId();
                        }
                        // With no save result or no unCheckId, getUncheckObject builds a fresh
                        // record instead of loading one.
                        DynamicObject unCheckObject = getUncheckObject(unCheckId,invoice);
                        // 执行验证
                        UnCheckListCheckTask task = new UnCheckListCheckTask(ctx, unCheckObject);
                        // The check task gets an unsaved record built in memory; the result is
                        // only logged, not acted on.
                        JSONObject result = task.call();
                        LOGGER.info("下载发票查验结果:[{}]{}", result.getString("errcode"), result.getString("description"));
                    } else {
                        LOGGER.info("该发票类型:{} 没有找到保存实现类", invoice.getString("invoiceType"));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("下载发票查验失败" + lockKey, e);
        }
    }




    /**
     * Builds a new unchecked record when uncheckId is null, or loads the stored one, then
     * overwrites its fields from the invoice. It does not save the record.
     */
    private DynamicObject getUncheckObject( Object uncheckId, JSONObject invoice) {
        DynamicObject unCheckObject = null;
        String authenticateFlag = invoice.getString("authenticateFlag");
        Date authenticateTime = null;
        Date selectTime = null;
        // The authentication time comes from a different JSON field for flag "2" than for flag
        // "3"; any other flag leaves it null.
        if ("2".equals(authenticateFlag)) {
            authenticateTime = invoice.getDate("selectAuthenticateTime");
        } else if ("3".equals(authenticateFlag)) {
            authenticateTime = invoice.getDate("scanAuthenticateTime");
        }
        String selectFlag = invoice.getString("checkFlag");
        // The select time is copied only when checkFlag is "1"; otherwise the record gets null.
        if ("1".equals(selectFlag)) {
            selectTime = invoice.getDate("selectTime");
        }
        Date taxPeriod = null;
        // taxPeriod is parsed with the pattern yyyyMM; when it is empty, the record's tax_period
        // is set to null.
        if (StringUtils.isNotEmpty(invoice.getString("taxPeriod"))) {
            taxPeriod = DateUtils.stringToDate(invoice.getString("taxPeriod"), "yyyyMM");
        }
        // Serial number, create time, code, number and tenant are set only on new records, so a
        // loaded record keeps its originals.
        if (uncheckId == null) {
            unCheckObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_uncheck");
            unCheckObject.set("serial_no", UUID.randomUUIDZero());
            unCheckObject.set("create_time", new Date());
            unCheckObject.set("invoice_code", invoice.getString("invoiceCode"));
            unCheckObject.set("invoice_no", invoice.getString("invoiceNo"));
            unCheckObject.set("tenant_no", TenantUtils.getTenantNo());
        } else {//如果更新存在于数据库中
            unCheckObject = BusinessDataServiceHelper.loadSingle(uncheckId, "rim_invoice_uncheck");
        }
        // Fields from here on are written for both new and loaded records, replacing stored
        // values, including with nulls.
        unCheckObject.set("update_time", new Date());
        unCheckObject.set("org", this.orgId);
        unCheckObject.set("creater", this.userId);
        // invoice包含resource且不为空
        if (invoice.get("resource") != null && StringUtils.isNotBlank(invoice.get("resource"))) {
            //获取resource并判断是否存在
            LOGGER.info("resource来源存在，{}", invoice.getString("resource"));
            unCheckObject.set("resource", invoice.getString("resource"));
        } else {
            LOGGER.info("resource来源不存在");
            unCheckObject.set("resource", "税盘");
        }
        // invoice包含collect_type且不为空
        if (invoice.get("collect_type") != null && StringUtils.isNotBlank(invoice.get("collect_type"))) {
            //获取collect_type并判断是否存在
            LOGGER.info("collect_type采集方式存在，{}", invoice.getString("collect_type"));
            unCheckObject.set("collect_type", invoice.getString("collect_type"));
        } else {
            LOGGER.info("collect_type采集方式不存在");
            // With no collect_type on the invoice, the PC_SHUIPAN collection code is used.
            unCheckObject.set("collect_type", CollectTypeEnum.PC_SHUIPAN.getCode());
        }
        unCheckObject.set("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
        unCheckObject.set("invoice_date", invoice.getDate("invoiceDate"));
        unCheckObject.set("saler_name", invoice.getString("salerName"));
        unCheckObject.set("saler_tax_no", invoice.getString("salerTaxNo"));
        unCheckObject.set("invoice_amount", invoice.getBigDecimal("invoiceAmount"));
        unCheckObject.set("total_tax_amount", invoice.getBigDecimal("totalTaxAmount"));
        unCheckObject.set("total_amount", invoice.getBigDecimal("totalAmount"));
        unCheckObject.set("authenticate_flag", invoice.getString("authenticateFlag"));
        unCheckObject.set("authenticate_time", authenticateTime);
        // check_status is always written as "3" here, whatever the invoice carried.
        unCheckObject.set("check_status", "3");
        unCheckObject.set("select_time", selectTime);
        unCheckObject.set("effective_tax_amount", invoice.getBigDecimal("effectiveTaxAmount"));
        unCheckObject.set("deduction_purpose", invoice.getString("deductionPurpose"));
        unCheckObject.set("not_deductible_type", invoice.getString("notDeductibleType"));
        unCheckObject.set("manage_status", invoice.getString("manageStatus"));
        unCheckObject.set("tax_period", taxPeriod);
        // The record goes back to check(), which passes it to UnCheckListCheckTask.
        return unCheckObject;
    }
}
