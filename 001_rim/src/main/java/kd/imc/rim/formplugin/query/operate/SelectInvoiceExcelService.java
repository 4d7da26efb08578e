/*
 * Serves the select-by-list feature of the invoice query page. downloadTemplate builds an empty
 * .xlsx with one header row, whose columns depend on whether the page shows customs payment notes
 * (invoicetype equal to the HGJKS code). afterUpload reads the uploaded sheet row by row, looks
 * each number up in rim_invoice, and hands the invoices it finds to
 * DeductOperateService.selectInvoice as a select operation. Failed rows are counted and described,
 * and the summary goes into the page cache under CACHE_RESULT, where the result operation later
 * reads it. The template columns and the cell indexes afterUpload reads must stay in step.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ExcelInvoiceUploadHelper;
import kd.imc.rim.common.untrans.RimConstellationUntrans;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 引入清单勾选：下载勾选引入模板(增值税发票或海关缴款书)，上传填好的清单后按发票号码(及代码)
 * 找到发票并提交勾选；找不到或不能勾选的行可在"查看引入结果"中查看
 */
public class SelectInvoiceExcelService extends InvoiceOperateService {
    private static Log LOGGER = LogFactory.getLog(SelectInvoiceExcelService.class);

    /**
     * Page cache key of the last import summary, a JSON string with message, successNum and
     * failNum; afterUpload writes it and the result operation reads it back.
     */
    private static final String CACHE_RESULT = "excel_select_result";

    /**
     * Columns read for each matched invoice; the resulting row, with any values from the sheet set
     * on it, is what createSelectJson receives.
     */
    private static final String SELECT_FIELDS = "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,"
            + "total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag,deduction_purpose,"
            + "not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime,purchase_ticket,agric_handle_status,invoice_risk_level";

    public SelectInvoiceExcelService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        if (!checkPermission(type)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无引入清单勾选权限", "SelectInvoiceExcelService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        // Only the template download and the result view are handled here; the import itself runs
        // in afterUpload, and any other type does nothing.
        if (OPERATE_TYPE_EXCEL_SELECT_DOWN.equals(type)) {
            downloadTemplate();
        } else if (OPERATE_TYPE_EXCEL_SELECT_RESULT.equals(type)) {
            // This stays empty until an upload on this page gets as far as caching its summary, so
            // a parse failure leaves the previous result in place.
            String result = plugin.getPageCache().get(CACHE_RESULT);
            if (StringUtils.isEmpty(result)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("没有引入结果", "SelectInvoiceExcelService_1", "imc-rim-formplugin"), 2000);
                return;
            }
            JSONObject resultJson = JSONObject.parseObject(result);
            ViewUtil.showMessage(plugin, getItemName(OPERATE_TYPE_EXCEL_SELECT), resultJson.getString("message"),
                    resultJson.getIntValue("successNum"), resultJson.getIntValue("failNum"));
        }
    }

    private boolean isCustoms() {
        Object invoiceType = plugin.getView().getFormShowParameter().getCustomParams().get("invoicetype");
        return InputInvoiceTypeEnum.HGJKS.getCode().toString().equals(String.valueOf(invoiceType));
    }

    /**
     * 生成引入模板：首行为列名，从第二行起每行一张发票
     */
    private void downloadTemplate() {
        // Customs templates have three columns (number, effective tax, reason); the others have
        // four, with the invoice code first, and afterUpload relies on this order.
        boolean customs = isCustoms();
        String fileName = customs ? RimConstellationUntrans.SelectInvoiceExcelService_101 : RimConstellationUntrans.SelectInvoiceExcelService_100;
        String[] heads = customs
                ? new String[]{ResManager.loadKDString("缴款书号码", "SelectInvoiceExcelService_2", "imc-rim-formplugin"),
                        ResManager.loadKDString("有效抵扣税额", "SelectInvoiceExcelService_3", "imc-rim-formplugin"),
                        ResManager.loadKDString("不抵扣原因", "SelectInvoiceExcelService_4", "imc-rim-formplugin")}
                : new String[]{ResManager.loadKDString("发票代码", "SelectInvoiceExcelService_5", "imc-rim-formplugin"),
                        ResManager.loadKDString("发票号码", "SelectInvoiceExcelService_6", "imc-rim-formplugin"),
                        ResManager.loadKDString("有效抵扣税额", "SelectInvoiceExcelService_3", "imc-rim-formplugin"),
                        ResManager.loadKDString("不抵扣原因", "SelectInvoiceExcelService_4", "imc-rim-formplugin")};
        // The workbook is written to memory and stored as a temporary file whose URL the view then
        // downloads; an IOException only shows an error.
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Row head = workbook.createSheet().createRow(0);
            for (int i = 0; i < heads.length; i++) {
                head.createCell(i).setCellValue(heads[i]);
            }
            workbook.write(out);
            String url = FileUploadUtils.getTempFileUrl(fileName, new ByteArrayInputStream(out.toByteArray()), 5000);
            plugin.getView().download(url);
        } catch (IOException e) {
            LOGGER.error("生成勾选引入模板失败", e);
            plugin.getView().showErrorNotification(ResManager.loadKDString("生成模板失败", "SelectInvoiceExcelService_7", "imc-rim-formplugin"));
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Only the first uploaded file is read; further URLs are ignored, and an event with no URL
        // does nothing.
        Object[] urls = evt.getUrls();
        if (urls == null || urls.length == 0) {
            return;
        }
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        Object queryType = customParams.get("querytype");
        // invoicetype must be present and numeric, because Long.valueOf throws
        // NumberFormatException here, outside the try and its catch.
        Long invoiceType = Long.valueOf(String.valueOf(customParams.get("invoicetype")));
        String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(String.valueOf(queryType));
        boolean customs = isCustoms();
        JSONArray invoices = new JSONArray();
        StringBuilder message = new StringBuilder();
        int failNum = 0;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream((String) urls[0]);
             Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // The invoice types allowed for the query type restrict the lookup; an empty list
            // means no type filter at all.
            List<Long> types = getF7InvoiceTypes(String.valueOf(queryType), String.valueOf(invoiceType));
            // Row 0 is the header, so reading starts at 1, and getLastRowNum is a zero-based
            // index, hence the inclusive bound.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                // With an invoice code the columns are code 0, number 1, tax 2 and reason 3; for
                // customs, col starts on the number, giving number 0, tax 1 and reason 2.
                int col = 0;
                String invoiceCode = customs ? null : cell(row, col++);
                String invoiceNo = cell(row, col++);
                String effectiveTaxAmount = cell(row, col++);
                String notDeductibleType = cell(row, col);
                // Rows without a number are skipped silently and count as neither a success nor a
                // failure.
                if (StringUtils.isBlank(invoiceNo)) {
                    continue;
                }
                // i + 1 gives the row number the user sees in the spreadsheet; for example, sheet
                // index 1 is reported as 第2行.
                String rowInfo = String.format(ResManager.loadKDString("第%1$s行", "SelectInvoiceExcelService_8", "imc-rim-formplugin"), i + 1);
                // For deduction purpose "2", every row must carry a not-deductible reason; a row
                // without one fails before any query.
                if ("2".equals(deductionPurpose) && StringUtils.isBlank(notDeductibleType)) {
                    failNum++;
                    message.append(rowInfo).append(ResManager.loadKDString("不抵扣勾选须填写不抵扣原因", "SelectInvoiceExcelService_64", "imc-rim-formplugin"))
                            .append(ViewUtil.LINE_SEPARATOR);
                    continue;
                }
                // Number and code are trimmed; the code condition is added only when a code is
                // given, which for customs it never is.
                QFilter filter = new QFilter("invoice_no", "=", invoiceNo.trim());
                if (StringUtils.isNotBlank(invoiceCode)) {
                    filter = filter.and(new QFilter("invoice_code", "=", invoiceCode.trim()));
                }
                if (!types.isEmpty()) {
                    filter = filter.and(new QFilter("invoice_type", "in", types));
                }
                DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", SELECT_FIELDS, new QFilter[]{filter});
                if (collection.isEmpty()) {
                    failNum++;
                    message.append(rowInfo).append(String.format(ResManager.loadKDString("发票%1$s不存在", "SelectInvoiceExcelService_9", "imc-rim-formplugin"),
                            invoiceNo)).append(ViewUtil.LINE_SEPARATOR);
                    continue;
                }
                // If several invoices match, only the first one returned is used.
                DynamicObject invoice = collection.get(0);
                // A non-numeric tax amount makes new BigDecimal throw, and the outer catch turns
                // that into one error for the whole file: nothing is submitted and no summary is
                // cached.
                if (StringUtils.isNotBlank(effectiveTaxAmount)) {
                    // Sheet values only overwrite fields on the queried row in memory; this method
                    // does not save them.
                    invoice.set("effective_tax_amount", new BigDecimal(effectiveTaxAmount.trim()));
                }
                if (StringUtils.isNotBlank(notDeductibleType)) {
                    invoice.set("not_deductible_type", notDeductibleType.trim());
                }
                invoices.add(DeductionConstant.createSelectJson(invoice, deductionPurpose));
            }
        } catch (Exception e) {
            LOGGER.error("解析勾选引入清单失败", e);
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("解析引入清单失败：%1$s", "SelectInvoiceExcelService_10", "imc-rim-formplugin"),
                    e.getMessage()));
            return;
        }
        // The summary is cached before submission, so successNum counts the invoices handed on,
        // not the ones the selection accepted.
        JSONObject result = new JSONObject();
        result.put("message", message.toString());
        result.put("successNum", invoices.size());
        result.put("failNum", failNum);
        plugin.getPageCache().put(CACHE_RESULT, result.toJSONString());
        // With nothing to submit, the failures are shown at once and no selection call is made.
        if (invoices.isEmpty()) {
            ViewUtil.showMessage(plugin, getItemName(OPERATE_TYPE_EXCEL_SELECT), message.toString(), 0, failNum);
            return;
        }
        // The request is built as an ordinary OPERATE_TYPE_SELECT for the page's query type and
        // invoice type, with the parsed invoices attached, and is submitted for the current org;
        // the callback shows the selection result.
        JSONObject param = DeductionConstant.getSelectParamJson(queryType, OPERATE_TYPE_SELECT, invoiceType);
        param.put("invoices", invoices);
        plugin.getPageCache().put("deduct_title", ResManager.loadKDString("发票勾选", "DeductOperateService_62", "imc-rim-formplugin", new Object[0]));
        DeductOperateService deductOperateService = new DeductOperateService(OPERATE_TYPE_SELECT, RequestContext.get().getOrgId(), plugin);
        deductOperateService.selectInvoice(param, Boolean.TRUE, title -> DeductionUtils.showResultSelect(plugin));
    }

    /**
     * Returns null for a missing cell, otherwise the helper's string form of the cell.
     */
    private String cell(Row row, int index) {
        return row.getCell(index) == null ? null : ExcelInvoiceUploadHelper.getStringValueFromCell(row.getCell(index));
    }
}
