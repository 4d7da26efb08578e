/*
 * Checks each requested invoice for pre-selection into a tax period, sorts the valid ones into two
 * groups and submits both under one batch number. Each invoice is searched among all organisations
 * of the tax number; it must exist and must not be dated after the period. Invoices that qualify
 * only for transport deduction are then collected by serial number. The rest pass status and
 * purpose checks and become pre-selection rows. A failed check adds the invoice to the fail list
 * with a reason instead of stopping the call, and the call fails only when no invoice is left.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * 报文一键勾选(预勾选)：把发票预勾选到税款所属期(taxPeriod)，增值税发票按抵扣用途(1抵扣、2不抵扣、3退税)，
 * 旅客运输发票按运输抵扣预勾选；之后由预勾选确认提交税局
 */
public class ReadySelectService extends AbstractFpdkService {

    public ReadySelectService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        checkSmallScaleTaxpayer(taxNo);
        Date taxPeriod = DeductionUtils.getParamTaxPeriod(reqObject.getString("taxPeriod"));
        JSONArray invoices = reqObject.getJSONArray("invoices");
        if (invoices == null || invoices.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("发票信息不能为空", "ReadySelectService_0", "imc-rim-formplugin", new Object[0]),
                    ErrorType.PARAM_ERROR.getCode());
        }
        // All organisations that share the tax number are searched, so an invoice booked under any
        // of them can be found.
        List<Long> orgIds = getAllOrgIdByTaxNo(taxNo);
        // Zero-padded yyyy-MM text sorts in month order, so the string comparison below compares
        // whole months and ignores days.
        String period = DateUtils.format(taxPeriod, "yyyy-MM");
        JSONArray taxDeductArray = new JSONArray();
        List<String> transportSerialNos = new ArrayList<>(8);
        JSONArray fail = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String deductionPurpose = invoice.getString("deductionPurpose");
            // A missing purpose defaults to 1 (deduct). The value is then checked against the
            // allowed 1, 2 and 3 before the invoice is looked up.
            if (StringUtils.isEmpty(deductionPurpose)) {
                deductionPurpose = "1";
            }
            checkValue(deductionPurpose, "deductionPurpose", new String[]{"1", "2", "3"});
            String notDeductibleType = invoice.getString("notDeductibleType");
            DynamicObject main = queryInvoice(invoice, orgIds);
            if (main == null) {
                fail.add(createFail(invoice, ResManager.loadKDString("发票不存在", "ReadySelectService_1", "imc-rim-formplugin", new Object[0])));
                continue;
            }
            Date invoiceDate = main.getDate("invoice_date");
            // An invoice issued after the tax period cannot be selected into it.
            if (invoiceDate != null && DateUtils.format(invoiceDate, "yyyy-MM").compareTo(period) > 0) {
                fail.add(createFail(invoice, ResManager.loadKDString("开票日期不得小于税款所属期", "ReadySelectService_2", "imc-rim-formplugin", new Object[0])));
                continue;
            }
            String authenticateFlag = main.getString("authenticate_flag");
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"));
            // Types that allow transport deduction but not ordinary deduction take the transport
            // path. For these only transport_deduction is checked, not authenticate_flag, and the
            // value 1 is refused with the status message.
            if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType) && !InputInvoiceTypeEnum.canDeduction(invoiceType)) {
                if ("1".equals(main.getString("transport_deduction"))) {
                    fail.add(createFail(invoice, ResManager.loadKDString("只能预勾选勾选状态为“未勾选”或“预勾选”的发票", "ReadySelectService_3", "imc-rim-formplugin", new Object[0])));
                    continue;
                }
                // Only the serial number is kept for this group; the request's purpose and
                // effective tax amount do not apply to it.
                transportSerialNos.add(main.getString("serial_no"));
                continue;
            }
            // Flags 1, 2, 3 and 5 are refused; any other value, including an empty one, may be
            // pre-selected.
            if ("1".equals(authenticateFlag) || "2".equals(authenticateFlag) || "3".equals(authenticateFlag) || "5".equals(authenticateFlag)) {
                fail.add(createFail(invoice, ResManager.loadKDString("只能预勾选勾选状态为“未勾选”或“预勾选”的发票", "ReadySelectService_3", "imc-rim-formplugin", new Object[0])));
                continue;
            }
            // Purpose 2 (not deduct) requires a reason; purposes 1 and 3 ignore notDeductibleType.
            if ("2".equals(deductionPurpose) && StringUtils.isEmpty(notDeductibleType)) {
                fail.add(createFail(invoice, ResManager.loadKDString("不抵扣勾选须填写不抵扣原因", "ReadySelectService_4", "imc-rim-formplugin", new Object[0])));
                continue;
            }
            JSONObject readyInvoice = new JSONObject();
            readyInvoice.put("serial_no", main.getString("serial_no"));
            readyInvoice.put("invoice_type", invoiceType);
            readyInvoice.put("deduction_purpose", deductionPurpose);
            if ("2".equals(deductionPurpose)) {
                readyInvoice.put("not_deductible_type", notDeductibleType);
            }
            // HGJKS and ELECTRIC_SPECIAL invoices are sent without an invoice code; every other
            // type carries its stored code.
            if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
                readyInvoice.put("invoice_code", main.getString("invoice_code"));
            }
            readyInvoice.put("invoice_no", main.getString("invoice_no"));
            // An effectiveTaxAmount given in the request overrides the stored amount; the stored
            // value is used only when the request has none.
            Object effectiveTaxAmount = invoice.get("effectiveTaxAmount");
            readyInvoice.put("effective_tax_amount", effectiveTaxAmount != null ? effectiveTaxAmount : main.get("effective_tax_amount"));
            readyInvoice.put("tax_period", DateUtils.format(taxPeriod, "yyyyMM"));
            // Flag 4 marks each row as pre-selected, the same status passed to readyDeductSelect
            // below.
            readyInvoice.put("authenticate_flag", "4");
            taxDeductArray.add(readyInvoice);
        }
        // Example: five invoices with two ordinary passes, one transport pass and two failures
        // give successNum 3 and a fail list of 2.
        int successCount = taxDeductArray.size() + transportSerialNos.size();
        JSONObject data = new JSONObject();
        data.put("successNum", successCount);
        data.put("fail", fail);
        // When every invoice fails, nothing is submitted and the fail list is still returned in
        // data with a parameter error.
        if (successCount == 0) {
            return RimApiHelper.convertApiResult(ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("没有可预勾选的发票", "ReadySelectService_5", "imc-rim-formplugin", new Object[0]), data));
        }
        // Both groups share one batch number so the two submissions can be linked.
        String batchNo = UUID.getBatchNo("READY");
        ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
        // Both submissions run even when one list is empty. For example, with only transport
        // invoices, taxDeductArray is empty but is still passed.
        selectSerive.readyDeductSelect(taxDeductArray, "4", taxPeriod, batchNo);
        selectSerive.readyDeductTransport(transportSerialNos, "2", taxPeriod, batchNo);
        return RimApiHelper.convertApiResult(ResultContant.createSuccessJSONObject(data));
    }

    /**
     * 按发票号码(全电发票号码)和发票代码在税号下的组织中查找发票
     */
    private DynamicObject queryInvoice(JSONObject invoice, List<Long> orgIds) {
        // The e-invoice number takes precedence over invoiceNo. With neither present the lookup
        // returns null, and the caller reports the invoice as not existing.
        String invoiceNo = invoice.getString("etaxInvoiceNo");
        if (StringUtils.isEmpty(invoiceNo)) {
            invoiceNo = invoice.getString("invoiceNo");
        }
        if (StringUtils.isEmpty(invoiceNo)) {
            return null;
        }
        // The code is matched only when one is given; without it the number and organisations
        // alone decide the match.
        QFilter filter = new QFilter("invoice_no", "=", invoiceNo).and(new QFilter("org", "in", orgIds));
        String invoiceCode = invoice.getString("invoiceCode");
        if (StringUtils.isNotEmpty(invoiceCode)) {
            filter = filter.and(new QFilter("invoice_code", "=", invoiceCode));
        }
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,authenticate_flag,transport_deduction,effective_tax_amount",
                new QFilter[]{filter});
        // When several rows match, the first row returned is used.
        return collection.isEmpty() ? null : collection.get(0);
    }

    /**
     * Echoes the three identifying fields from the request rather than the stored ones, so the
     * caller can match each failure to what it sent; absent fields stay null.
     */
    private JSONObject createFail(JSONObject invoice, String description) {
        JSONObject failInvoice = new JSONObject();
        failInvoice.put("invoiceCode", invoice.get("invoiceCode"));
        failInvoice.put("invoiceNo", invoice.get("invoiceNo"));
        failInvoice.put("etaxInvoiceNo", invoice.get("etaxInvoiceNo"));
        failInvoice.put("description", description);
        return failInvoice;
    }
}
