/*
 * Updates invoices that already exist in the main rim_invoice table, and their type-specific
 * detail rows, with data downloaded from the tax disk instead of saving new records.
 * isUpdateDownInvoice finds the main row by code or electronic number, number, type, tenant and,
 * for withholding, the issue day. handleTaxFullInvoice starts from the detail row the save service
 * resolves and reaches the main row through its serial number. Both fill the main row with
 * setMainInvoiceValue and the detail row with setInvoiceBodyValue, each ending in updateOrg, then
 * save the rows and a log entry in one transaction that rolls back on any error. The incoming JSON
 * is shared and changed along the way, so serialNo must be written into it before saveLog reads
 * it.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.save.impl.AirEleSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds only static methods, and its single field is the logger; all data moves through the JSON
 * object and the dynamic objects passed between calls.
 */
public class DeductionDownService {

    private static final Log LOGGER = LogFactory.getLog(DeductionDownService.class);

    /**
     * 对于头部可以下载的发票，直接更新发票主表 
     * @param invoice
     * @return
     */
    public static Pair<Boolean, String> isUpdateDownInvoice(InvoiceSaveService service, Long invoiceType, JSONObject invoice) {
        // Returns a pair whose left value says whether an existing main row was updated in place
        // and whose right value is that row's serial number. Nothing is saved when no main row
        // matches, or when the matched row is neither verified nor a tax-disk customs or
        // withholding record; the pair is then (false, "").
        String headerDownFlag = invoice.getString("headerDownFlag");
        String invoiceCode = invoice.getString("invoiceCode");
        // The number is read through a helper over three alternative keys, so records that carry
        // it under customDeclarationNo or jkshm instead of invoiceNo still yield an invoice_no
        // filter.
        String invoiceNo = CommonUtils.getJsonValue(invoice, String.class, true, "invoiceNo", "customDeclarationNo", "jkshm");
        String etaxInvoiceNo = invoice.getString("etaxInvoiceNo");
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        // trimToEmpty turns a null code into an empty string, so invoices without a code are
        // compared against an empty invoice_code.
        QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode));
        // A digital invoice with an electronic number but no code is matched on electronic_no
        // instead of invoice_no, and the code filter is set to null in the filter array below.
        if (StringUtils.isNotEmpty(etaxInvoiceNo) && StringUtils.isEmpty(invoiceCode)) {
            invoiceCodeFilter = null;
            invoiceNoFilter = new QFilter("electronic_no", "=", etaxInvoiceNo);
        }
        QFilter invoiceDateFilter = null;
        Date invoiceDate = invoice.getDate("invoiceDate");
        //代扣代缴无发票代码,按开票日期当天范围匹配
        if(InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            // Withholding records have no code, so the match is narrowed to the issue day; without
            // a date the record cannot be identified and no update is reported.
            if (invoiceDate == null) {
                return Pair.of(false,"");
            }
            // The date is cut to midnight and the range is half-open: a time of 14:30 on some day
            // gives invoice_date >= that day 00:00 and < the next day 00:00, so any time on the
            // same day matches.
            invoiceDate = DateUtils.trunc(invoiceDate);
            invoiceDateFilter = new QFilter("invoice_date", ">=", invoiceDate);
            invoiceDateFilter.and(new QFilter("invoice_date", "<", DateUtils.addDay(invoiceDate, 1)));
        }
        // Detail entity name for this invoice type, used later to find the detail row by serial
        // number.
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);

        //查询主表
        DynamicObject serialObject = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no,check_status,collect_type",
                new QFilter[]{invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter, tenantFilter, invoiceDateFilter});
        // The check cache for this invoice is cleared whether or not a main row is found, before
        // any update is attempted.
        DeductionUtils.deleteCheckCache(invoice, invoiceType);
        boolean updateFlag = false;
        String serialNo = "";
        JSONObject logInfo = new JSONObject();
        if (serialObject != null) {
            // 主表已验证,或者海关缴款书/代扣代缴的税盘数据时直接更新
            updateFlag = "1".equals(serialObject.getString("check_status")) || (InputInvoiceTypeEnum.HGJKS.getCode()
                .equals(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) && CollectTypeEnum.PC_SHUIPAN.getCode()
                .equals(serialObject.getString("collect_type"));
            // Because && binds tighter than ||, the flag is true when check_status is "1", or when
            // the type is customs payment note or withholding and the stored collect_type is the
            // tax-disk code. For example, an unverified special invoice collected from the tax
            // disk is not updated here.
            if (updateFlag) {
                serialNo = serialObject.getString("serial_no");
                // serialNo is written into the shared JSON here because saveLog later reads it
                // from the invoice object, not from this local variable.
                invoice.put("serialNo", serialNo);
                LOGGER.info("发票:{}-{}-{} 直接更新主表", invoiceCode, invoiceNo, etaxInvoiceNo);
                DynamicObject mainDynamicObject = BusinessDataServiceHelper.loadSingle(serialObject.get("id"), "rim_invoice");
                // The stored organisation id later decides whether the organisation is
                // re-identified in setMainInvoiceValue and updateOrg; an id of 0 forces it.
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("org"));
                DynamicObject invoiceBody = null;
                QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
                // 查询发票底层
                DynamicObject idObject = QueryServiceHelper.queryOne(entity, "id,serial_no", new QFilter[]{tenantFilter, serialFilter});
                // The detail row may be absent. Only the main row is then filled and saved, and
                // the items and train business type helpers are not run.
                if(idObject != null){
                    invoiceBody = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entity);
                    DeductionUtils.addInvoiceItems(invoiceType, invoiceBody, invoice);
                    DeductionUtils.addTrainEleBusinessType(invoiceType, invoiceBody, invoice);
                }
                // 设置主表字段值
                setMainInvoiceValue(mainDynamicObject, service, invoice, invoiceType, logInfo, orgId, invoiceBody);
                // The main row was filled before this block; inside it only the header overrides
                // are added and the rows are persisted. Any Throwable marks the handle for
                // rollback and is rethrown, so the main save, detail save and log insert succeed
                // or fail together.
                try (TXHandle h = TX.required()){
                    try {
                        Date invoiceDateParam = null;
                        // A date that does not parse with the full date-time pattern is only
                        // logged. invoiceDateParam then stays null and the air and train helpers
                        // leave their date fields untouched.
                        try {
                            invoiceDateParam = DateUtils.stringToDate(invoice.getString("invoiceDate"), "yyyy-MM-dd HH:mm:ss");
                        } catch (Exception e) {
                            LOGGER.info(String.format(ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:%2$s", "DateUtils_0", "imc-rim-common", new Object[0]),
                                    invoice.getString("invoiceDate"), "yyyy-MM-dd HH:mm:ss"));
                        }
                        String collectType = invoice.getString("collect_type");
                        // Header overrides apply only to digital air and train tickets that come
                        // from a header download flagged "1" or from a tax Excel import. They run
                        // after setMainInvoiceValue, so the downloaded seller, amount and tax
                        // values replace what that step wrote.
                        if (("1".equals(headerDownFlag) || CollectTypeEnum.TAX_EXCEL_IMPORT.getCode().equals(collectType)) && (
                            InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode()
                                .equals(invoiceType))) {
                            setAirTrainInfo(service, invoice, mainDynamicObject, invoiceDateParam);
                        }
                        // The main row is saved first; the detail row is filled and saved
                        // afterwards within the same transaction.
                        SaveServiceHelper.save(new DynamicObject[]{mainDynamicObject});
                        if(invoiceBody != null ){
                            // 设置发票底层值
                            setInvoiceBodyValue(invoiceBody, mainDynamicObject, service, invoice, invoiceType, orgId);
                            // The same condition as for the main row, repeated so the detail
                            // entity gets the matching air or train header values after
                            // setInvoiceBodyValue has run.
                            if (("1".equals(headerDownFlag) || CollectTypeEnum.TAX_EXCEL_IMPORT.getCode().equals(collectType)) && (
                                InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode()
                                    .equals(invoiceType))) {
                                if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                                    setEleAirInfoBody(service, invoice, invoiceBody, invoiceDateParam);
                                }
                                if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                                    setTrainInfoBody(service, invoice, invoiceBody, invoiceDateParam);
                                }
                            }
                            SaveServiceHelper.save(new DynamicObject[]{invoiceBody});
                        }
                        // The log entry is inserted inside the transaction, so a failing insert
                        // also rolls back both saves.
                        saveLog(invoice, logInfo);
                    } catch (Throwable e) {
                        LOGGER.error("税盘下载更新发票报错", e);
                        h.markRollback();
                        throw e;
                    }
                }
            }
        }
        // updateFlag is false and serialNo is empty when no main row matched or the matched row
        // did not qualify.
        return Pair.of(updateFlag, serialNo);
    }

    /**
     * Copies the header-download values of a digital train ticket onto the detail row, each only
     * when the incoming value is not blank, so an empty download never clears stored data. The
     * seller fields use the detail names seller_name and seller_unif_soc_cre_code, and the amount
     * goes to detail_amount. Any exception is logged and swallowed: fields after the failing one
     * stay unset, and the surrounding transaction is not rolled back.
     */
    private static void setTrainInfoBody(InvoiceSaveService service, JSONObject invoice, DynamicObject invoiceBody, Date invoiceDateParam) {
        try {
            // 开票日期
            if (invoiceDateParam != null) {
                service.setInvoiceDate(invoiceDateParam, invoiceBody, "invoice_date");
            }
         // 销售方名称
            if (StringUtils.isNotBlank(invoice.getString("salerName"))) {
                invoiceBody.set("seller_name", invoice.getString("salerName"));
            }
         // 销售方纳税人识别号
            if (StringUtils.isNotBlank(invoice.getString("salerTaxNo"))) {
                invoiceBody.set("seller_unif_soc_cre_code", invoice.getString("salerTaxNo"));
            }
         // 金额
            if (StringUtils.isNotBlank(invoice.getString("invoiceAmount"))) {
                invoiceBody.set("detail_amount", invoice.getString("invoiceAmount"));
            }
         // 有效抵扣税额
            if (StringUtils.isNotBlank(invoice.getString("effectiveTaxAmount"))) {
                invoiceBody.set("effective_tax_amount", invoice.getString("effectiveTaxAmount"));
            }
        } catch (Exception e) {
            LOGGER.error("数电铁路票表头下载字段覆盖异常", e);
        }
        
    }

    /**
     * Air-ticket counterpart of setTrainInfoBody for the detail row. The parsed date fills both
     * invoice_date and issue_date, while seller name, invoice_amount and effective tax amount are
     * copied only when not blank. Exceptions are logged and swallowed the same way.
     */
    private static void setEleAirInfoBody(InvoiceSaveService service, JSONObject invoice, DynamicObject invoiceBody, Date invoiceDateParam) {
        try {
            // 开票日期
            if (invoiceDateParam != null) {
                service.setInvoiceDate(invoiceDateParam, invoiceBody, "invoice_date");
                // 开具日期
                service.setInvoiceDate(invoiceDateParam, invoiceBody, "issue_date");
            }
            // 销售方名称
            if (StringUtils.isNotBlank(invoice.getString("salerName"))) {
                invoiceBody.set("seller_name", invoice.getString("salerName"));
            }
            // 金额
            if (StringUtils.isNotBlank(invoice.getString("invoiceAmount"))) {
                invoiceBody.set("invoice_amount", invoice.getString("invoiceAmount"));
            }
            // 有效抵扣税额
            if (StringUtils.isNotBlank(invoice.getString("effectiveTaxAmount"))) {
                invoiceBody.set("effective_tax_amount", invoice.getString("effectiveTaxAmount"));
            }
        } catch (Exception e) {
            LOGGER.error("数电飞机票表头下载字段覆盖异常", e);
        }

    }

    /**
     * 税盘数电飞机票/火车字段下载赋值
     *
     * @param service
     * @param invoice
     * @param mainDynamicObject
     * @param invoiceDateParam
     */
    private static void setAirTrainInfo(InvoiceSaveService service, JSONObject invoice, DynamicObject mainDynamicObject, Date invoiceDateParam) {
        new AirEleSaveService();
        // Writes the header values to the main rim_invoice row, whose seller fields are saler_name
        // and saler_tax_no, unlike the detail entities. It also carries invoice_risk_level, which
        // the detail helpers do not. Blank incoming values are skipped, and exceptions are logged
        // with the invoice number and swallowed.
        try {
            // 开票日期
            if (invoiceDateParam != null) {
                service.setInvoiceDate(invoiceDateParam, mainDynamicObject, "invoice_date");
            }
            // 销售方名称
            if (StringUtils.isNotBlank(invoice.getString("salerName"))) {
                mainDynamicObject.set("saler_name", invoice.getString("salerName"));
            }
            // 销售方纳税人识别号
            if (StringUtils.isNotBlank(invoice.getString("salerTaxNo"))) {
                mainDynamicObject.set("saler_tax_no", invoice.getString("salerTaxNo"));
            }
            // 金额
            if (StringUtils.isNotBlank(invoice.getString("invoiceAmount"))) {
                mainDynamicObject.set("invoice_amount", invoice.getString("invoiceAmount"));
            }
            // 有效抵扣税额
            if (StringUtils.isNotBlank(invoice.getString("effectiveTaxAmount"))) {
                mainDynamicObject.set("effective_tax_amount", invoice.getString("effectiveTaxAmount"));
            }
            // 数电票风险等级
            if (StringUtils.isNotBlank(invoice.getString("invoiceRiskLevel"))) {
                mainDynamicObject.set("invoice_risk_level", invoice.getString("invoiceRiskLevel"));
            }
        } catch (Exception e) {
            LOGGER.error("数电飞机票/火车--表头下载字段覆盖异常，发票号码: " + invoice.getString("invoiceNo"), e);
        }
    }

    /**
     * 设置主表字段值
     * @param invoiceBody
     * @param service
     * @param invoice
     * @param invoiceType
     */
    private static void setMainInvoiceValue(DynamicObject invoiceBody,
                                            InvoiceSaveService service, JSONObject invoice, Long invoiceType, JSONObject logInfo, long orgId, DynamicObject invoiceBody1) {
        // The first parameter is the main rim_invoice object, and invoiceBody1 is the detail row,
        // which may be null and is only passed to setAgricData. A null invoice, main object, log
        // object or service returns without changes. The steps run in a fixed order and end with
        // updateOrg, which reads buyer_tax_no as the earlier steps left it on the row.
        LOGGER.info("setMainInvoiceValue 开始,发票类型为{}", invoiceType);
        if (invoice == null || invoiceBody == null || logInfo == null || service == null ) {
            return;
        }
        String etaxInvoiceNo = invoice.getString("etaxInvoiceNo");
        // 只有特定发票类型才有数电发票号码字段
        if (InputInvoiceTypeEnum.isExistEtaxInvoiceNo(invoiceType)) {
            // The electronic number is stored only when the type supports it and
            // InvoiceConvertUtils accepts its format; an invalid value leaves the stored one as it
            // was.
            if (StringUtils.isNotEmpty(etaxInvoiceNo) && InvoiceConvertUtils.checkElectronicNo(etaxInvoiceNo)) {
                invoiceBody.set("electronic_no", etaxInvoiceNo);
            }
        } else {
            // 其他类型清除数电发票号码
            invoice.remove("etaxInvoiceNo");
            // For other types the key is removed from the shared JSON as well as cleared on the
            // row, so later steps reading the same JSON no longer see it.
            invoiceBody.set("electronic_no", null);
        }
        // 特殊类型标识
        String specialTypeMark = invoice.getString("specialTypeMark");
        if (StringUtils.isNotEmpty(specialTypeMark)) {
            invoiceBody.set("special_type_mark", specialTypeMark);
        }
        // 修改时间
        invoiceBody.set("modifytime", new Date());
        // 发票状态
        String invoiceStatus = invoice.getString("invoiceStatus");
        // Unlike the seller fields, the status is written without a blank check, so a download
        // lacking invoiceStatus sets the row's status to null.
        invoiceBody.set("invoice_status", invoiceStatus);
        // sellerName is preferred and salerName is the fallback; if both are blank, the stored
        // saler_name is kept.
        String sellerName = invoice.getString("sellerName");
        if(StringUtils.isBlank(sellerName)){
            sellerName = invoice.getString("salerName");
        }
        if(StringUtils.isNotBlank(sellerName)){
            // 销售方名称
            invoiceBody.set("saler_name", sellerName);
        }
        // 销售方纳税人识别号
        if (StringUtils.isNotBlank(invoice.getString("salerTaxNo"))) {
            invoiceBody.set("saler_tax_no", invoice.getString("salerTaxNo"));
        }

        // 非下载头部
        if(!"inputHeader".equals(invoice.getString("downResource"))) {
            // Full downloads run the agricultural, deduction field and deduction flag steps.
            // Header-only downloads (downResource "inputHeader") skip them and only apply the
            // status check through isLqHeadNotDeductionFlag.
            if (InputInvoiceTypeEnum.canSelfproducedAgric(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode()
                .equals(invoiceType)) {
                // Agricultural data is set only for types that allow self-produced agricultural
                // products and for ordinary electronic invoices.
                service.setAgricData(invoiceBody, invoiceBody1, invoice);
            }
            service.setDeductionFieldValue(invoiceType, invoiceBody, invoice);
            // 设置各组件以及启用状态下应该有的状态值
            service.setDeductionFlag(invoice, invoiceBody);
            // 记录抵扣标识
            logInfo.put("deductionFlag", invoiceBody.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
        } else {
            // 下载头部时,发票状态异常则设为不可抵扣并记录扩展信息
            if (isLqHeadNotDeductionFlag(invoiceStatus, invoiceType, invoiceBody)) {
                // When the status forced the deduction flag to "0", that flag value is also stored
                // as extension info on the row.
                InvoiceSaveService.setExtInfo(invoiceBody, InvoiceSaveConstant.EXT_DEDUCTION_FLAG,
                    invoiceBody.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
            }
        }
        // 海关缴款书用表头的税额填充税额和价税合计
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            // For customs payment notes the header tax amount fills both total_tax_amount and
            // total_amount; for example, 130.00 sets both fields to 130.00. A missing value leaves
            // both unchanged.
            BigDecimal totalTaxAmount = invoice.getBigDecimal("totalTaxAmount");
            if (totalTaxAmount != null ) {
                invoiceBody.set("total_tax_amount", totalTaxAmount);
                invoiceBody.set("total_amount", totalTaxAmount);
            }
        }
        // 飞机票
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            // Air tickets take invoice_amount straight from the JSON without a blank check, so a
            // missing invoiceAmount writes null.
            invoiceBody.set("invoice_amount", invoice.get("invoiceAmount"));
        }
        // 主表抵扣认证信息赋值
        service.setMainInvoiceInfo(invoiceBody);

        service.setSourceAndRiskLevel(invoice, invoiceBody);
        // The organisation is reassigned when the row has none (id 0) or when the download sets
        // overrideOrg to "1"; the current request user is passed along with the resolved
        // organisation id.
        if (orgId == 0 || "1".equals(invoice.getString("overrideOrg"))) {
            Long invoiceOrgId = service.getOrgId(invoice);
            RequestContext requestContext = RequestContext.get();
            service.setUserAndOrg(requestContext.getUserId(), String.valueOf(invoiceOrgId), 0L, invoiceBody, true);
        }
        // The row's current buyer_tax_no is passed as the fallback for when the JSON carries no
        // buyerTaxNo.
        updateOrg(invoiceBody, service, invoice, logInfo, orgId, invoiceBody.getString("buyer_tax_no"));
        LOGGER.info("setMainInvoiceValue 结束");
    }

    /**
     * 重新识别组织机构
     * @param invoiceBody
     * @param service
     * @param invoice
     * @param orgId
     */
    private static void updateOrg(DynamicObject invoiceBody, InvoiceSaveService service, JSONObject invoice,
                                  JSONObject logInfo, long orgId, String buyerTaxNo) {

        // In the override case (orgId 0 or overrideOrg "1"), both org and tax_org are replaced and
        // logged. Otherwise only a missing tax_org (value 0) is filled from the buyer tax number,
        // taking the JSON value first and the passed row value second. logInfo may be null, as
        // when called from setInvoiceBodyValue, and is then skipped.
        if(orgId == 0 || "1".equals(invoice.getString("overrideOrg"))) {
            Long invoiceOrgId = service.getOrgId(invoice);
            String buyerTaxNo1 = invoice.getString("buyerTaxNo");
            if(StringUtils.isEmpty(buyerTaxNo1)){
                buyerTaxNo1 = buyerTaxNo;
            }
            // The tax organisation is looked up with null as the first argument and the buyer tax
            // number, and the result goes to tax_org as returned.
            Long invoiceTaxOrgId = TenantUtils.getTaxOrgId(null, buyerTaxNo1);
            LOGGER.info("发票:{}-{},原组织id:{},更新后的组织id:{}",
                    invoice.getString("invoiceCode"), invoice.getString("invoiceNo"), orgId, invoiceOrgId);
            if (logInfo != null) {
                logInfo.put("OrgId", invoiceOrgId);
                logInfo.put("tagOrgId", invoiceTaxOrgId);
            }
            invoiceBody.set("org", invoiceOrgId);
            invoiceBody.set("tax_org", invoiceTaxOrgId);
        } else if(DynamicObjectUtil.getDynamicObjectLongValue(invoiceBody.get("tax_org")) == 0) {
            String taxNo = invoice.getString("buyerTaxNo");
            if(StringUtils.isEmpty(taxNo)){
                taxNo = buyerTaxNo;
            }
            Long invoiceTaxOrgId = TenantUtils.getTaxOrgId(null, taxNo);
            invoiceBody.set("tax_org", invoiceTaxOrgId);
            if (logInfo != null) {
                logInfo.put("tagOrgId", invoiceTaxOrgId);
            }
        }
        // Any config value other than "0", including a missing one, sets delete to "1" on the row.
        String updateDelete = RimConfigUtils.getConfig("rim_deduction", "update_delete");
        if (!"0".equals(updateDelete)) {
            invoiceBody.set("delete", "1");
        }
        // 开票日期带时间时覆盖
        Date invoiceDate = invoice.getDate("invoiceDate");
        // A date that carries a time of day replaces invoice_date, while a date at exactly
        // midnight is treated as date-only and leaves the stored value; for example, 10:15:00
        // overrides and 00:00:00 does not.
        if (invoiceDate != null && !DateUtils.isTimeZero(invoiceDate)) {
            invoiceBody.set("invoice_date", invoiceDate);
        }

    }

    /**
     * 设置发票底层值
     *
     * @param invoiceBody
     * @param service
     * @param invoice
     * 发票信息
     * @param invoiceType
     * 发票类型
     */
    private static void setInvoiceBodyValue(DynamicObject invoiceBody, DynamicObject mainDynamicObject,
                                            InvoiceSaveService service, JSONObject invoice, Long invoiceType, long orgId) {
        // Fills the type-specific detail row after the main row has been filled. mainDynamicObject
        // supplies the buyer tax number for updateOrg and is the object the header-status check
        // acts on, so it must not be null. Most fields are copied only when the JSON value is not
        // blank, so partial downloads keep stored data. A null invoice, detail row or service
        // returns without changes.
        LOGGER.info("setInvoiceBodyValue 开始,发票类型为{}", invoiceType);
        if (invoice == null || invoiceBody == null || service == null) {
            return;
        }
        // 修改时间
        invoiceBody.set("modifytime", new Date());
        // 下载头部没有这些字段
        if(!"inputHeader".equals(invoice.getString("downResource"))) {
            service.setDeductionFieldValue(invoiceType, invoiceBody, invoice);
            // 设置各组件以及启用状态下应该有的状态值
            service.setDeductionFlag(invoice, invoiceBody);
        } else {
            String invoiceStatus = invoice.getString("invoiceStatus");
            // For header downloads the status check is applied to the main row, not the detail
            // row, and its boolean result is not used here.
            isLqHeadNotDeductionFlag(invoiceStatus, invoiceType, mainDynamicObject);
        }
        // 海关缴款书 代扣代缴也没有发票状态
        if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            // Customs payment notes and withholding records carry no status, so their detail row
            // keeps its stored invoice_status.
            invoiceBody.set("invoice_status", invoice.getString("invoiceStatus"));
        }
        // 海关缴款书
        if(InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            // Customs payment notes get subject "1" on every update, and the header tax amount
            // only when it is present.
            invoiceBody.set("subject", "1");
            BigDecimal totalTaxAmount = invoice.getBigDecimal("totalTaxAmount");
            if (totalTaxAmount != null ) {
                invoiceBody.set("total_tax_amount", totalTaxAmount);
            }
        }
        // 电子发票
        if(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)){
            // For ordinary and special electronic invoices, the bank account and address-phone
            // fields of both parties are copied only when non-blank.
            if (StringUtils.isNotBlank(invoice.getString("buyerAccount"))) {
                invoiceBody.set("buyer_account", invoice.getString("buyerAccount"));
            }
            if (StringUtils.isNotBlank(invoice.getString("buyerAddressPhone"))) {
                invoiceBody.set("buyer_address_phone", invoice.getString("buyerAddressPhone"));
            }
            if (StringUtils.isNotBlank(invoice.getString("salerAccount"))) {
                invoiceBody.set("saler_account", invoice.getString("salerAccount"));
            }
            if (StringUtils.isNotBlank(invoice.getString("salerAddressPhone"))) {
                invoiceBody.set("saler_address_phone", invoice.getString("salerAddressPhone"));
            }
        }
        // 飞机
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            if (StringUtils.isNotBlank(invoice.getString("seatGrade"))) {
                invoiceBody.set("seat_grade", invoice.getString("seatGrade"));
            }
            // The ticket price is written as its string form only when it is non-zero and
            // non-blank, so a zero price in the download never overwrites a stored price.
            BigDecimal ticketPrice = service.getObject(invoice, "ticketPrice", BigDecimal.class);
            if (BigDecimal.ZERO.compareTo(ticketPrice) != 0 && StringUtils.isNotBlank(invoice.getString("ticketPrice"))) {
                invoiceBody.set("ticket_price", invoice.getString("ticketPrice"));
            }
            // 销售方名称
            String sellerName = invoice.getString("sellerName");
            // Seller name falls back from sellerName to salerName, and the sales unit code falls
            // back from salesUnitCode to salerTaxNo.
            if(StringUtils.isBlank(sellerName)){
                sellerName = invoice.getString("salerName");
            }
            if (StringUtils.isNotBlank(sellerName)) {
                invoiceBody.set("seller_name", sellerName);
            }
            // 销售单位代码
            String salesUnitCode = invoice.getString("salesUnitCode");
            if(StringUtils.isEmpty(salesUnitCode)){
                salesUnitCode = invoice.getString("salerTaxNo");
            }
            if (StringUtils.isNotBlank(salesUnitCode)) {
                invoiceBody.set("sales_unit_code", salesUnitCode);
            }
            //燃油费
            if (StringUtils.isNotBlank(invoice.getString("fuelSurcharge"))) {
                invoiceBody.set("fuel_surcharge", invoice.getString("fuelSurcharge"));
            }
            //税率
            if (StringUtils.isNotBlank(invoice.getString("taxRate"))) {
                invoiceBody.set("tax_rate", invoice.getString("taxRate"));
            }
            //机建费
            if (StringUtils.isNotBlank(invoice.getString("airportConstructionFee"))) {
                invoiceBody.set("airport_construction_fee", invoice.getString("airportConstructionFee"));
            }
            //其他税费合计金额
            if (StringUtils.isNotBlank(invoice.getString("otherTotalTaxAmount"))) {
                invoiceBody.set("other_total_tax_amount", invoice.getString("otherTotalTaxAmount"));
            }
            //电子客票号码
            if (StringUtils.isNotBlank(invoice.getString("electronicTicketNum"))) {
                invoiceBody.set("electronic_ticket_num", invoice.getString("electronicTicketNum"));
            }
            //航意险
            if (StringUtils.isNotBlank(invoice.getString("insurancePremium"))) {
                invoiceBody.set("insurance_premium", invoice.getString("insurancePremium"));
            }
            //填开单位
            if (StringUtils.isNotBlank(invoice.getString("fillingUnit"))) {
                invoiceBody.set("filling_unit", invoice.getString("fillingUnit"));
            }
            // Seat grades in items are matched to the detail row's items collection by position:
            // the i-th JSON item updates the i-th stored entry, and items with a blank seat grade
            // are skipped.
            JSONArray items = invoice.getJSONArray("items");
            if(items != null) {
                DynamicObjectCollection collection = (DynamicObjectCollection) invoiceBody.get("items");
                for (int i = 0; i < items.size(); i++) {
                    JSONObject itemJson = items.getJSONObject(i);
                    String seatGrade = itemJson.getString("seatGrade");
                    if (StringUtils.isNotBlank(seatGrade)) {
                        DynamicObject invoiceItem = collection.get(i);
                        invoiceItem.set("entry_seat_grade", seatGrade);
                    }
                }
            }
        }
        // invoice_amount is copied as is. The total including tax comes from totalTaxInclAmount
        // when present and is otherwise computed; for example, invoiceAmount 100.00 plus
        // totalTaxAmount 9.00 gives 109.00.
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            // 票面金额 invoice_amount
            invoiceBody.set("invoice_amount", invoice.get("invoiceAmount"));
            // 价税合计，发票表头
            if (invoice.get("totalTaxInclAmount") != null) {
                invoiceBody.set("total_tax_incl_amount", invoice.getBigDecimal("totalTaxInclAmount"));
            } else {
                // 未返回价税合计时，用金额+合计税额计算
                BigDecimal invoiceAmount = BigDecimalUtil.transDecimal(invoice.get("invoiceAmount"));
                BigDecimal totalTaxAmount = BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount"));
                BigDecimal totalTaxInclAmount = invoiceAmount.add(totalTaxAmount);
                invoiceBody.set("total_tax_incl_amount", totalTaxInclAmount);
            }
        }
        // 火车
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            // Train tickets accept the ticket number under either eleTicketNumber or
            // electronicTicketNum, and the seller code under sellerUnifiedSocialCreditCode with
            // salerTaxNo as the fallback.
            if (StringUtils.isNotBlank(invoice.getString("seatLevel"))) {
                invoiceBody.set("seat_level", invoice.getString("seatLevel"));
            }
            //兼容电子客票号码的两种字段名
            String tknumber = service.getJSONValue(invoice, String.class, "eleTicketNumber", "electronicTicketNum");
            if (StringUtils.isNotBlank(tknumber)) {
                invoiceBody.set("ele_ticket_number", tknumber);
            }
            // 销售方名称
            String sellerName = invoice.getString("sellerName");
            if(StringUtils.isBlank(sellerName)){
                sellerName = invoice.getString("salerName");
            }
            if (StringUtils.isNotBlank(sellerName)) {
                invoiceBody.set("seller_name", sellerName);
            }
            // 销售方统一社会信用代码
            String sellerUnifiedSocialCreditCode = invoice.getString("sellerUnifiedSocialCreditCode");
            if(StringUtils.isEmpty(sellerUnifiedSocialCreditCode)){
                sellerUnifiedSocialCreditCode = invoice.getString("salerTaxNo");
            }
            if (StringUtils.isNotBlank(sellerUnifiedSocialCreditCode)) {
                invoiceBody.set("seller_unif_soc_cre_code", sellerUnifiedSocialCreditCode);
            }
            //业务类型
            String businessType = service.getJSONValue(invoice, String.class, "businessType", "typeOfBusiness");
            // For tax-disk collection without a business type in the download, the stored
            // business_type is reused, so it also passes through the mapping below.
            if(CollectTypeEnum.PC_SHUIPAN.getCode().equals(invoice.getString("collect_type")) && StringUtils.isEmpty(businessType)) {
                businessType = invoiceBody.getString("business_type");
            }
            // Text values are mapped to codes: "售" becomes "1" and "退" becomes "2"; any other
            // non-blank value is stored unchanged.
            if("售".equals(businessType)){
                businessType = "1";
            }
            if("退".equals(businessType)){
                businessType = "2";
            }
            if (StringUtils.isNotBlank(businessType)) {
                invoiceBody.set("business_type", businessType);
            }

        }
        // The original invoice code and number are written only when non-blank and only when the
        // detail entity defines the property, so entities without these fields are left alone.
        String originalInvoiceCode = invoice.getString("originalInvoiceCode");
        String originalInvoiceNo = invoice.getString("originalInvoiceNo");
        // 原发票代码（字段存在时）
        if (StringUtils.isNotBlank(originalInvoiceCode) && CommonUtils.dynamicObjectContainsProperty(invoiceBody, "original_invoice_code")) {
            invoiceBody.set("original_invoice_code", originalInvoiceCode);
        }
        // 原发票号码（字段存在时）
        if (StringUtils.isNotBlank(originalInvoiceNo) && CommonUtils.dynamicObjectContainsProperty(invoiceBody, "original_invoice_no")) {
            invoiceBody.set("original_invoice_no", originalInvoiceNo);
        }
        // 识别组织
        updateOrg(invoiceBody, service, invoice, null, orgId, mainDynamicObject.getString("buyer_tax_no"));
        LOGGER.info("setInvoiceBodyValue 结束,发票类型为{}", invoiceType);
    }

    /**
     * 发票状态非空且不是0、7时(海关缴款书、代扣代缴除外)，设置为不可抵扣
     * @param invoiceStatus
     * @param invoiceType
     * @param dynamicObject
     */
    private static boolean isLqHeadNotDeductionFlag(String invoiceStatus, Long invoiceType, DynamicObject dynamicObject) {
        // Returns true and marks the object non-deductible when the status is non-blank and
        // neither "0" nor "7". Customs payment notes and withholding records always return false.
        // For example, status "3" on a special invoice returns true, while "0", "7", blank or null
        // return false and change nothing.
        boolean isHgjks = InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType);
        if(!isHgjks && (StringUtils.isNotBlank(invoiceStatus)
                && !"0".equals(invoiceStatus) && !"7".equals(invoiceStatus))) {
            dynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
            // Authentication data is reset only when authenticate_flag is "0", "4" or empty. The
            // flag then becomes "0", and tax period, purpose, effective tax amount and
            // non-deductible type are cleared; any other authentication flag keeps these values.
            String authenticateFlag = dynamicObject.getString("authenticate_flag");
            // 认证标识为空、0或4时清空认证信息
            if ("0".equals(authenticateFlag) || "4".equals(authenticateFlag) || StringUtils.isEmpty(authenticateFlag)) {
                // 设置成无需认证
                dynamicObject.set("authenticate_flag", "0");
                dynamicObject.set("tax_period", null);
                dynamicObject.set("deduction_purpose", "");
                dynamicObject.set("effective_tax_amount", null);
                dynamicObject.set("not_deductible_type", null);
            }
            return true;
        }
        return false;
    }

    /**
     * 记录抵扣认证日志
     *
     * @param invoice
     * @param logInfo
     */
    private static void saveLog(JSONObject invoice, JSONObject logInfo) {
        // Adds the authentication flag, status and request trace id to the collected log data. It
        // then inserts one deduct_authenticate entry keyed by the serialNo stored in the JSON,
        // with the JSON's org_id and the tax-disk collect type. A null invoice or log object skips
        // logging.
        if (invoice == null || logInfo == null) {
            return;
        }
        logInfo.put("authenticateFlag", invoice.getString("authenticateFlag"));
        logInfo.put("invoiceStatus", invoice.getString("invoiceStatus"));
        logInfo.put("traceId", RequestContext.get().getTraceId());
        InvoiceLog.insert("deduct_authenticate", invoice.getString("serialNo"), logInfo.toJSONString(),
                invoice.getLong("org_id"), CollectTypeEnum.PC_SHUIPAN.getName(), CollectTypeEnum.PC_SHUIPAN.getCode());
    }

    /**
     * 全量更新已验证发票的关键数据
     * 
     * @param service
     * @param invoiceJson
     * @return
     */
    public static String handleTaxFullInvoice(InvoiceSaveService service, JSONObject invoiceJson) {
        // Refreshes an already verified invoice in full from a tax-disk download and returns its
        // serial number, or null when nothing was updated. It returns null at once for null
        // arguments, for the not_check_status config set to "1", for a type listed in
        // notcheck_status_types, and for customs, withholding, air and train types.
        if(service == null || invoiceJson==null){
            return null;
        }
        Long invoiceType = service.getInvoiceType();
        String checkFlag = RimConfigUtils.getConfig("rim_deduction", "not_check_status");
        boolean isCheckType = false;
        String checkTypes = RimConfigUtils.getConfig("rim_down","notcheck_status_types");
        if(StringUtils.isNotBlank(checkTypes)){
            LOGGER.info("配置发票类型全量更新:{}",checkTypes);
            List<String> types = CommonUtils.getMultiValues(checkTypes);
            // The list is compared against the type code from getAwsType, so the configuration
            // must name types in that form.
            isCheckType = types.contains(InputInvoiceTypeEnum.getAwsType(invoiceType));
        }
        if ("1".equals(checkFlag) || isCheckType || InputInvoiceTypeEnum.HGJKS.getCode()
                        .equals(invoiceType) || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            return null;
        }
        // The detail row comes from the service; a missing row, or one whose primary key the
        // service reports as null, returns null.
        DynamicObject invoiceObject = service.getInvoiceDynamicObject(invoiceJson);
        String serialNo = null;
        if (invoiceObject != null && !service.checkIdIsNull(invoiceObject.getPkValue())) {
            String tenantNo = invoiceObject.getString("tenant_no");
            QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
            QFilter serialFilter = new QFilter("serial_no", "=", invoiceObject.getString("serial_no"));
            // 主表查询id,已验证数据
            DynamicObject queryMain = QueryServiceHelper.queryOne("rim_invoice", "id,check_status", new QFilter[]{tenantFilter, serialFilter});
            // 没有主表 直接返回
            if(ObjectUtils.isEmpty(queryMain)){
                // No main row exists for this serial number, so nothing is updated and serialNo is
                // still null.
                return serialNo;
            }
            String checkStatusPre = queryMain.getString("check_status");
            // 已验证时加载主表
            if ("1".equals(checkStatusPre)) {
                // Only a verified main row (check_status "1") is loaded and updated; otherwise the
                // method falls through and returns null.
                DynamicObject mainDynamicObject = BusinessDataServiceHelper.loadSingle(queryMain.get("id"), "rim_invoice");
                serialNo = invoiceObject.getString("serial_no");
                String invoiceCode = invoiceJson.getString("invoiceCode");
                String invoiceNo = CommonUtils.getJsonValue(invoiceJson, String.class, "invoiceNo", "jkshm", "customDeclarationNo");
                String invoiceCodeNo = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
                LOGGER.info("发票已验:{} 直接更新关键数据", invoiceCodeNo);
                // serialNo must be in the JSON before saveLog, which reads it from there.
                invoiceJson.put("serialNo", serialNo);
                JSONObject logInfo = new JSONObject();
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("org"));
                // 主表发票状态为6且本次下载状态为0时，保持原值
                if("6".equals(mainDynamicObject.getString("invoice_status")) && "0".equals(invoiceJson.getString("invoiceStatus"))){
                    // A stored status of "6" is kept when the download reports "0", by rewriting
                    // the JSON before both fill methods read it; any other combination takes the
                    // downloaded status.
                    invoiceJson.put("invoiceStatus", mainDynamicObject.getString("invoice_status"));
                }
                // The main row is filled first and then the detail row, as in isUpdateDownInvoice.
                // Here invoiceObject is both the agricultural data source for the main row and the
                // detail row being filled.
                setMainInvoiceValue(mainDynamicObject, service, invoiceJson, invoiceType, logInfo, orgId, invoiceObject);
                setInvoiceBodyValue(invoiceObject, mainDynamicObject, service, invoiceJson, invoiceType, orgId);

                service.setInvoiceItemsValue(invoiceJson, invoiceObject);
                // 发票明细不为空时更新发票明细
                JSONArray items = invoiceJson.getJSONArray("items");
                if(!CollectionUtils.isEmpty(items)){
                    service.setInvoiceItemsValue(invoiceJson, invoiceObject);
                }
                // The red-remark status update runs inside the transaction before the saves. The
                // main row, detail row and log entry are committed together, or rolled back on any
                // Throwable, which is rethrown.
                try (TXHandle h = TX.required()) {
                    try {
                        service.updateInvoiceStatusByRedRemark(invoiceType, mainDynamicObject, invoiceJson);
                        SaveServiceHelper.save(new DynamicObject[]{mainDynamicObject});
                        SaveServiceHelper.save(new DynamicObject[]{invoiceObject});
                        saveLog(invoiceJson, logInfo);
                    } catch (Throwable e) {
                        LOGGER.error("税盘下载更新发票报错", e);
                        h.markRollback();
                        throw e;
                    }
                }
            } 
        } 

        // Non-null only when a verified main row was found and both rows were saved.
        return serialNo;
    }

}
