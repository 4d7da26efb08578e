/*
 * Imports invoices parsed from one sheet of a tax bureau Excel download into the invoice store,
 * and writes a per-row outcome back into the same workbook. The caller passes the request context,
 * the parsed invoice rows, a map of item arrays and the open workbook. run installs the context,
 * then doTask normalises each invoice, validates it, checks for an existing verified record, saves
 * it, and finally uploads the annotated workbook. Progress lives in the shared cache as a per-user
 * list of result ids, each pointing to a JSON record whose resolve_status moves from "1" to "2" or
 * "3". getExcelImportStatus reads the newest of these records, and getUniqueKey produces the key
 * under which item arrays are looked up.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.TaxExcelImportConstant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.deduction.DeductionDownService;
import kd.imc.rim.common.invoice.download.excel.TaxInvoiceConvertUtil;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * <p>描述：处理税局下载的excel</p>
 */
public class TaxInvoiceExcelImportTask implements Runnable {

    private static Log logger = LogFactory.getLog(TaxInvoiceExcelImportTask.class);
    /**
     * Prefix of the cache key that holds, per user id, a JSON array of result record ids in the
     * order they were added, so the last entry is always the most recent import.
     */
    public static final String excelFileIdCacheKey = "excel_file_id";

    /**
     * excel导入进行状态;0-未进行 1-导入中  2-已完成 3-出现异常
     */
    public static String getExcelImportStatus(){
        // Loads the current user's id list, takes its last id and returns the resolve_status of
        // that record. It falls back to "0" when the list, the record or the status is missing or
        // blank. Only the newest import is reported, so when two imports run for one user, the
        // earlier one's progress cannot be seen here. Once the cached entries expire the answer
        // also returns to "0".
        String userId = RequestContext.get().getUserId();
        JSONArray keys = JSONArray.parseArray(CacheHelper.get(excelFileIdCacheKey + userId));
        if (CollectionUtils.isEmpty(keys)) {
            return "0";
        }
        String resultId = keys.getString(keys.size() - 1);
        String resultStr = CacheHelper.get(resultId);
        if (StringUtils.isBlank(resultStr)) {
            return "0";
        }
        JSONObject resultJson = JSONObject.parseObject(resultStr);
        String excelStatus = resultJson.getString("resolve_status");
        if (StringUtils.isBlank(excelStatus)) {
            return "0";
        }
        return excelStatus;
    }

    /**
     * Context of the submitting request; run installs a copy on the executing thread, so the user
     * id lookups and service calls in doTask see the submitting user.
     */
    private RequestContext rc;
    private String fileUrl;
    /**
     * Used in the cached result record and in the export file name; doTask rewrites it with the
     * part suffix when index is not 0.
     */
    private String fileName;
    /**
     * The value "import_hgjk_full" switches the task to customs payment handling: forced type,
     * number back-filling and a different required-field check.
     */
    private String itemKey;
    /**
     * Rows of the main sheet as JSON; each object must carry "row", the sheet row index it came
     * from, because the outcome text is written into that row.
     */
    private JSONObject[] invoiceArray;
    /**
     * Item arrays keyed by getUniqueKey of their invoice; an invoice without an entry is treated
     * as having no items.
     */
    private Map<String, JSONArray> itemMap;
    /**
     * Workbook that holds the main sheet; this task adds the result column to it and closes it in
     * finally, so the caller must not use it after run.
     */
    private Workbook workbook;

    /**
     * Part number of a split upload. 0 means unsplit; any other value selects the sheets whose
     * names end with that number and adds it to the file name.
     */
    private int index;

    /**
     * Leaves index at 0, so the unnumbered sheet names are searched and fileName is kept as given.
     */
    public TaxInvoiceExcelImportTask(RequestContext rc, JSONObject[] invoiceArray,
                                     String fileName, String fileUrl, Workbook workbook,
                                     Map<String, JSONArray> itemMap, String itemKey) {
        this.rc = rc;
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.invoiceArray = invoiceArray;
        this.workbook = workbook;
        this.itemMap = itemMap;
        this.itemKey = itemKey;
    }

    /**
     * Same as the other constructor plus a part number. For example, index 3 looks for the
     * base-information sheets ending in "3" and reports the file as name_3 plus the original
     * extension.
     */
    public TaxInvoiceExcelImportTask(RequestContext rc, JSONObject[] invoiceArray,
                                     String fileName, String fileUrl, Workbook workbook,
                                     Map<String, JSONArray> itemMap, String itemKey, int index) {
        this.rc = rc;
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.invoiceArray = invoiceArray;
        this.workbook = workbook;
        this.itemMap = itemMap;
        this.itemKey = itemKey;
        this.index = index;
    }

    /**
     * Context must be installed before doTask, which reads the user id from RequestContext.get().
     * Exceptions from doTask leave run unhandled, after the cached record has been marked "3".
     */
    @Override
    public void run() {
        RequestContext.copyAndSet(rc);
        doTask();
    }

    /**
     * Registers an in-progress record, locates the main sheet, adds a result column, then handles
     * each invoice in turn, writing its outcome into the invoice's own row. After the loop it
     * stores the whole workbook as a temporary file and records the URL.
     */
    private void doTask() {
        if (index != 0) {
            // Inserts the suffix before the last dot: "invoices.xlsx" with index 2 becomes
            // "invoices_2.xlsx", and "a.b.xlsx" with index 2 becomes "a.b_2.xlsx".
            int dotIndex = fileName.lastIndexOf('.');
            String name = fileName.substring(0, dotIndex);
            String ext = fileName.substring(dotIndex);
            fileName = name + "_" + index + ext;
        }

        // The record is stored under a fresh id with status "1". This same object is updated and
        // re-put at the end, so the cache always holds a complete record.
        JSONObject excelImportResult = new JSONObject();
        String fileId = UUID.randomUUID();
        excelImportResult.put("file_num", fileId);
        excelImportResult.put("resolve_status", "1");
        excelImportResult.put("excel_name", fileName);
        excelImportResult.put("upload_time", new Date());
        excelImportResult.put("operate_user", RequestContext.get().getUserId());
        // Appends the new id to the user's list, creating the list on a first import. The list is
        // rewritten with a fresh lifetime each time, so it lasts as long as the latest import.
        String fileKey = excelFileIdCacheKey + RequestContext.get().getUserId();
        String cache = CacheHelper.get(fileKey);
        JSONArray fileIds;
        if (cache == null) {
            fileIds = new JSONArray();
        } else {
            fileIds = JSONArray.parseArray(cache);
        }
        if (!fileIds.contains(fileId)) {
            fileIds.add(fileId);
            CacheHelper.put(fileKey, fileIds.toJSONString(), 86400);
        }
        // Stored before any sheet work, so getExcelImportStatus already answers "1" while the rows
        // are processed.
        CacheHelper.put(fileId, excelImportResult.toJSONString(), 86400);

        ByteArrayOutputStream os = null;
        InputStream fin = null;
        try {
            int numberOfSheet = workbook.getNumberOfSheets();
            Sheet mainSheet = null;
            Sheet itemSheet = null;
            // Scans every sheet without breaking out of the loop, so if both the invoice and the
            // customs name are present, the later sheet wins.
            for (int i = 0; i < numberOfSheet; i++) {
                String sheetName = workbook.getSheetName(i);
                if (index != 0) {
                    if (("发票基础信息" + index).equals(sheetName) || ("海关缴款书基础信息" + index).equals(sheetName)) {
                        mainSheet = workbook.getSheetAt(i);
                    }
                } else {
                    if ("发票基础信息".equals(sheetName) || "海关缴款书基础信息".equals(sheetName)) {
                        mainSheet = workbook.getSheetAt(i);
                    }
                }
            }

            // This exception is thrown inside the try, so the generic catch below still marks the
            // record "3" and rethrows it wrapped in a new MsgException.
            if (mainSheet == null) {
                throw new MsgException("0002", String.format(ResManager.loadKDString(
                        "导入的数据格式有误，请使用税局下载的excel导入：%1$s", "TaxInvoiceExcelImportTask_5",
                        "imc-rim-common", new Object[]{})));
            }
            final Sheet firstSheet = mainSheet;
            // The result column is placed right after the header's physical cells. For example, a
            // header with 25 cells gets the label at column index 25, and every data row writes
            // its outcome into that same column. Row 0 must exist.
            final Row paramRow = firstSheet.getRow(0);
            final int writeCellNum = paramRow.getPhysicalNumberOfCells();
            Cell writeCell = paramRow.createCell(writeCellNum);
            writeCell.setCellValue(ResManager.loadKDString("导入结果", "TaxInvoiceExcelImportTask_0",
                    "imc-rim-common", new Object[]{}));

            // Each invoice is changed in place. Exceptions raised by the save step are written to
            // the row and the loop continues, while an exception anywhere else in the loop aborts
            // the whole import.
            for (JSONObject invoice : invoiceArray) {
                String invoiceCode = invoice.getString("invoiceCode");
                String invoiceNo = invoice.getString("invoiceNo");
                String eleInvoiceNo = invoice.getString("eleInvoiceNo");
                // Nulls become empty strings and dashes are removed, so "044-001" is used as
                // "044001"; these cleaned local values feed type detection.
                invoiceCode = Optional.ofNullable(invoiceCode).orElse("");
                invoiceNo = Optional.ofNullable(invoiceNo).orElse("");
                eleInvoiceNo = Optional.ofNullable(eleInvoiceNo).orElse("");
                invoiceCode = invoiceCode.replace("-", "");
                invoiceNo = invoiceNo.replace("-", "");
                eleInvoiceNo = eleInvoiceNo.replace("-", "");
                // Derives the type code from the sheet's type text plus the cleaned code and
                // number. For electronic types the code is blanked and the electronic number
                // becomes invoiceNo, so the later duplicate lookup uses that number with an empty
                // code.
                String invoiceType = TaxExcelImportConstant.getInvoiceType(invoice.getString("invoiceType"), invoiceCode, invoiceNo);
                invoice.put("importType", "totalExcel");
                if (InputInvoiceTypeEnum.isEleByAwsType(invoiceType)) {
                    invoice.put("invoiceCode", "");
                    invoiceNo = eleInvoiceNo;
                    invoice.put("invoiceNo", eleInvoiceNo);
                }
                // Reads the raw type text, so this step has to stay before invoiceType is
                // overwritten with the derived code; a non-empty result also keeps the electronic
                // number as etaxInvoiceNo.
                String qdzpLx = TaxExcelImportConstant.isQdzp(invoice.getString("invoiceType"));
                if (StringUtils.isNotEmpty(qdzpLx)) {
                    invoice.put("etaxInvoiceNo", eleInvoiceNo);
                }
                // A customs import uses the customs type whatever type was derived from the row.
                if ("import_hgjk_full".equals(itemKey)) {
                    invoiceType = InputInvoiceTypeEnum.HGJKS.getAwsType();
                }
                invoice.put("invoiceType", invoiceType);
                String invoiceStatus = TaxExcelImportConstant.getInvoiceStatus(invoice.getString("invoiceStatus"));
                invoice.put("invoiceStatus", invoiceStatus);
                // For "84" and customs rows, the sheet's totalAmount is taken as is. Other types
                // add amount and tax, for example 100.00 + 13.00 = 113.00. The sign of the result
                // then decides blue or red.
                BigDecimal totalAmount = BigDecimal.ZERO;
                if ("84".equals(invoiceType) || InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
                    totalAmount = BigDecimalUtil.transDecimal(invoice.get("totalAmount"));
                } else {
                    BigDecimal invoiceAmount = BigDecimalUtil.transDecimal(invoice.get("invoiceAmount"));
                    BigDecimal totalTaxAmount = BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount"));
                    totalAmount = invoiceAmount.add(totalTaxAmount);
                }
                invoice.put("totalAmount", totalAmount);
                String invoiceDate = invoice.getString("invoiceDate");
                // Keeps only the first 10 characters, so "yyyy-MM-dd HH:mm:ss" becomes
                // "yyyy-MM-dd"; values of 10 characters or fewer are left unchanged.
                if (StringUtils.isNotEmpty(invoiceDate) && invoiceDate.length() > 10) {
                    invoice.put("invoiceDate", invoiceDate.substring(0, 10));
                }
                // type:0蓝票，1红票（价税合计为负）
                String type = "0";
                // A negative total marks a red invoice; zero or positive stays blue "0".
                if (totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) < 0) {
                    type = "1";
                }
                invoice.put("type", type);
                // getUniqueKey reads the electronic number, which is not blanked above, so
                // electronic invoices look up their items by the dash-free electronic number.
                String uniqueKey  = getUniqueKey(invoice);
                JSONArray items = itemMap.get(uniqueKey);
                // At most three decimals and no trailing zeros: 0.130 formats as "0.13", and zero
                // formats as "0".
                DecimalFormat decimalFormat = new DecimalFormat("#0.###");
                // Gets one entry per passenger row of a type "28" invoice; for types 28 and 29
                // this list stands in for the sheet items.
                JSONArray airItems = new JSONArray(1);
                // Becomes true only for a type "28" invoice that has items and a date on or after
                // the cutoff below. It later decides whether an existing verified record gets its
                // amounts refreshed.
                boolean dateFlag = false;
                if (!CollectionUtils.isEmpty(items)) {
                    for (int i = 0; i < items.size(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        BigDecimal taxRateBd = BigDecimal.ZERO;
                        if (item != null) {
                            // For type "15" the values arrive under generic column keys. They are
                            // moved: specModel to vehPlate, unit to specModel, num to startDate,
                            // unitPrice to endDate. The old keys are removed so they are not read
                            // as quantity or price.
                            if ("15".equals(invoiceType)) {
                                item.put("vehPlate", item.get("specModel"));
                                item.put("specModel", item.get("unit"));
                                item.put("startDate", item.get("num"));
                                item.put("endDate", item.get("unitPrice"));
                                item.remove("unit");
                                item.remove("num");
                                item.remove("unitPrice");
                            }
                            // Parsing: "13%" gives 0.13 and is stored as "0.13". "免税" sets
                            // zeroTaxRateFlag 1 and "不征税" sets 2, both with rate "0". Blank or
                            // other text also gives "0". A percent text that is not a number
                            // throws and aborts the import.
                            String taxRate = item.getString("taxRate");
                            if (StringUtils.isNotEmpty(taxRate)) {
                                taxRate = taxRate.trim();
                                if (taxRate.contains("%")) {
                                    taxRate = taxRate.replace("%", "");
                                    taxRateBd = new BigDecimal(taxRate).divide(new BigDecimal("100"));// 解析成小数点
                                } else if (taxRate.contains("免税")) {
                                    item.put("zeroTaxRateFlag", 1);
                                } else if (taxRate.contains("不征税")) {
                                    item.put("zeroTaxRateFlag", 2);
                                }
                            }
                            item.put("taxRate", decimalFormat.format(taxRateBd));
                            // Both helpers see the item after its rate was rewritten, so any rate
                            // they copy to the invoice is already decimal, for example "0.09"
                            // rather than "9%".
                            dealAirTrainItems(invoice, invoiceType, airItems, item);
                            dealmotoUsedCarItems(invoice, invoiceType, item);
                        }
                    }
                    // Runs once over the whole list, after every item has been normalised, using
                    // the blue or red type.
                    ConvertFieldUtil.setDisCountType(items, type);
                    // airItems is filled only for type "28", so a type "29" invoice gets no items
                    // key from this branch. Every other type takes the sheet's item array
                    // unchanged.
                    if ("28".equals(invoiceType) || "29".equals(invoiceType)) {
                        // 航空/火车
                        if (!CollectionUtils.isEmpty(airItems)) {
                            invoice.put("items", airItems);
                        }
                        if ("28".equals(invoiceType)) {
                            // 2025-07-28及以后开具的航空发票，金额按明细合计
                            Date invoiceDates = invoice.getDate("invoiceDate");
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try {
                                Date date = sdf.parse("2025-07-28 00:00:00");
                                if (invoiceDates.compareTo(date) >= 0) {
                                    dateFlag = true;
                                }
                            } catch (ParseException e) {

                            }
                            // For newer air invoices, totalAmount becomes the sum of the items'
                            // totalAmount, skipping nulls (500 + 60 + 50 gives 610). The earlier
                            // amount-plus-tax figure moves to totalTaxInclAmount. Older invoices
                            // get totalTaxInclAmount 0.
                            if (dateFlag) {
                                BigDecimal trueTotalAmount = BigDecimal.ZERO;
                                for (int i = 0; i < items.size(); i++) {
                                    JSONObject item = items.getJSONObject(i);
                                    BigDecimal partAmount = item.getBigDecimal("totalAmount");
                                    if (partAmount != null) {
                                        trueTotalAmount = trueTotalAmount.add(partAmount);
                                    }
                                }
                                invoice.put("totalTaxInclAmount", totalAmount);
                                invoice.put("totalAmount", trueTotalAmount);
                            } else {
                                invoice.put("totalTaxInclAmount",0);
                            }
                        }
                    } else {
                        invoice.put("items", items);
                    }
                }

                // A seller name containing "税务局" combined with a remark containing "代开" sets
                // proxyMark "1" before setProxySalerInfoByRemark runs on the same invoice.
                String remark = invoice.getString("remark");
                if (StringUtils.contains(invoice.getString("salerName"),"税务局") && StringUtils.contains(remark,"代开")){
                    invoice.put("proxyMark", "1");
                }

                ConvertFieldUtil.setProxySalerInfoByRemark(invoice);

                // 红票从备注中解析原蓝票代码号码
                if ("1".equals(type)) {
                    // Only red invoices try this; a null result leaves the original code and
                    // number unset.
                    JSONObject originInfo = TaxInvoiceConvertUtil.getOriginDmHm(remark);
                    if (null != originInfo) {
                        invoice.put("originalInvoiceCode", originInfo.getString("originalInvoiceCode"));
                        invoice.put("originalInvoiceNo", originInfo.getString("originalInvoiceNo"));
                    }
                }
                // "row" is the index the invoice was read from; the outcome for this invoice goes
                // into that row's result column.
                Row resultRow = firstSheet.getRow(invoice.getInteger("row"));
                ApiResult apiResult = null;
                // For customs rows, the declaration number and the invoice number fill each other
                // when one is empty, so the required-field check passes if either was given. A
                // non-null ApiResult means failure: its message is written and the invoice is not
                // saved.
                if ("import_hgjk_full".equals(itemKey)) {
                    if (org.apache.commons.lang.StringUtils.isEmpty(invoice.getString("customDeclarationNo"))){
                        invoice.put("customDeclarationNo",invoice.getString("invoiceNo"));
                    }
                    if (org.apache.commons.lang.StringUtils.isEmpty(invoice.getString("invoiceNo"))){
                        invoice.put("invoiceNo",invoice.getString("customDeclarationNo"));
                    }
                    // 海关缴款书统一校验必填项是否为空
                    apiResult = InvoiceCheckUtils.checkHaveNull(InvoiceCheckUtils.HGJKS_INVOICE_MUST, invoice, InputInvoiceTypeEnum.HGJKS.getName());
                } else {
                    apiResult = InvoiceCheckUtils.checkMust(invoice, false, false);
                }
                if (apiResult != null) {
                    resultRow.createCell(writeCellNum).setCellValue(apiResult.getMessage());
                } else {
                    // Looks up rim_invoice rows with this code and number whose delete field
                    // equals "1". A check_status of "1" means the row is reported as already
                    // verified and no new record is saved.
                    DynamicObject mainObj = getMainObj(invoice.getString("invoiceCode"),invoice.getString("invoiceNo"));
                    if (mainObj != null && "1".equals(mainObj.getString("check_status"))) {
                        // Refreshes the stored records of a newer air invoice. invoice_amount is
                        // always overwritten, while total_amount is set only when the stored value
                        // is zero. The main record is matched by code and number, and the air
                        // detail record by number alone.
                        if (dateFlag && "28".equals(invoiceType)) {
                            QFilter qFilter =  new QFilter("invoice_code", "=", invoice.getString("invoiceCode"))
                                    .and("invoice_no", "=",invoiceNo).and("delete", "=", "1");
                            DynamicObject main = BusinessDataServiceHelper.loadSingle("rim_invoice", qFilter.toArray());
                            main.set("invoice_amount",invoice.getBigDecimal("invoiceAmount"));
                            BigDecimal originTotalAmount = main.getBigDecimal("total_amount");
                            if (BigDecimal.ZERO.compareTo(originTotalAmount) == 0) {
                                main.set("total_amount", invoice.getBigDecimal("totalAmount"));
                            }
                            main.set("modifytime",new Date());
                            SaveServiceHelper.save(new DynamicObject[] { main });
                            QFilter eleFilter =  new QFilter("invoice_no", "=",invoiceNo).and("delete", "=", "1");
                            DynamicObject eleInvoice = BusinessDataServiceHelper.loadSingle("rim_inv_air_ele", eleFilter.toArray());
                            eleInvoice.set("invoice_amount",invoice.getBigDecimal("invoiceAmount"));
                            eleInvoice.set("total_tax_incl_amount",invoice.getBigDecimal("totalTaxInclAmount"));
                            originTotalAmount = eleInvoice.getBigDecimal("total_amount");
                            if (BigDecimal.ZERO.compareTo(originTotalAmount) == 0) {
                                eleInvoice.set("total_amount", invoice.getBigDecimal("totalAmount"));
                            }
                            eleInvoice.set("modifytime",new Date());
                            SaveServiceHelper.save(new DynamicObject[] { eleInvoice });
                        }
                        resultRow.createCell(writeCellNum).setCellValue(ResManager.loadKDString("已存在已验发票", "TaxInvoiceExcelImportTask_1",
                            "imc-rim-common", new Object[]{}));
                    } else {
                        // New records get checkStatus "4" and the Excel-import collect type.
                        // invoiceType is replaced by the Long id, because the save service and
                        // needItems are looked up by it.
                        invoice.put("checkStatus", "4");
                        invoice.put("resource", CollectTypeEnum.TAX_EXCEL_IMPORT.getName());
                        invoice.put("collect_type", CollectTypeEnum.TAX_EXCEL_IMPORT.getCode());

                        Long invoiceTypeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                        invoice.put("invoiceType", invoiceTypeLong);
                        // Types that require items are reported as missing details when no item
                        // array was found, and nothing is saved.
                        if (InputInvoiceTypeEnum.needItems(invoiceTypeLong) && CollectionUtils.isEmpty(items)) {
                            resultRow.createCell(writeCellNum).setCellValue(ResManager.loadKDString("缺少发票明细", "TaxInvoiceExcelImportTask_2",
                                    "imc-rim-common", new Object[]{}));
                        } else {
                            try {
                                InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoiceTypeLong + "");
                                if (saveService != null) {
                                    // Sale-list types are marked from the check result before
                                    // saving. An isSaleListInvoice of "1" afterwards triggers the
                                    // attachment relation update.
                                    if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceTypeLong)) {
                                        RecognitionCheckHelper.markSaleListByCheckResult(invoice);
                                    }
                                    // 先交由抵扣服务处理，未返回流水号时再自行保存
                                    String serialNo = DeductionDownService.handleTaxFullInvoice(saveService, invoice);
                                    if (StringUtils.isEmpty(serialNo)) {
                                        invoice.put("needUserRelation", "0");
                                        InvoiceSaveResult save = saveService.save(invoice);
                                        serialNo = save.getSerialNo();
                                    }
                                    invoice.put("serialNo", serialNo);
                                    String isSaleListInvoice = invoice.getString("isSaleListInvoice");
                                    if ("1".equals(isSaleListInvoice)) {
                                        // 更新附件关联
                                        RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                                        recognitionCheckHelper.dealInvoiceAttachRelation(invoice);
                                    }
                                }
                                resultRow.createCell(writeCellNum).setCellValue(ResManager.loadKDString("导入成功", "TaxInvoiceExcelImportTask_3",
                                        "imc-rim-common", new Object[]{}));
                            } catch (Exception e) {
                                resultRow.createCell(writeCellNum).setCellValue(String.format(ResManager.loadKDString("保存失败%1$s",
                                        "TaxInvoiceExcelImportTask_4",
                                        "imc-rim-common", new Object[]{}), e.getMessage()));
                                logger.error("保存失败" + invoiceCode + invoiceNo, e);
                            }
                        }
                    }
                }
            }
            // Serialises the whole workbook, including sheets other than the main one, and stores
            // it as a temporary file. The export name fills a localized pattern with a
            // yyyyMMddHHmmss timestamp and the file name. The returned URL is stored as both url
            // and export_file_name, and status becomes "2".
            byte[] bytes = null;
            os = new ByteArrayOutputStream();
            workbook.write(os);
            bytes = os.toByteArray();
            String exportFileName = String.format(ResManager.loadKDString("%1$s_导入结果_%2$s", "InvoiceExcelImportTask_60", "imc-rim-common", new Object[0]),
                    DateUtils.format(new Date(), "yyyyMMddHHmmss"), fileName);
            fin = new ByteArrayInputStream(bytes);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(exportFileName, fin, 24 * 3600);
            excelImportResult.put("resolve_status", "2");
            excelImportResult.put("url", url);
            excelImportResult.put("export_file_name", url);
            CacheHelper.put(fileId, excelImportResult.toJSONString(), 24 * 3600);
        } catch (IOException e) {
            logger.error("解析excel异常：", e);
            excelImportResult.put("resolve_status", "3");
            CacheHelper.put(fileId, excelImportResult.toJSONString(), 86400);
            throw new MsgException(e,String.format(ResManager.loadKDString("导入的数据格式有误，请使用税局下载的excel导入：%1$s", "TaxInvoiceExcelImportTask_5",
                    "imc-rim-common", new Object[]{}), e.getMessage()));
        } catch (Exception e) {
            logger.error("解析excel异常：", e);
            excelImportResult.put("resolve_status", "3");
            CacheHelper.put(fileId, excelImportResult.toJSONString(), 86400);
            throw new MsgException(e,String.format(ResManager.loadKDString("导入的数据格式有误，请使用税局下载的excel导入：%1$s", "TaxInvoiceExcelImportTask_5",
                    "imc-rim-common", new Object[]{}), e.getMessage()));
        } finally {
            // Runs in every outcome, so the workbook is closed even after a successful upload;
            // this task owns it.
            IOUtils.closeQuietly(fin);
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(workbook);
        }
    }

    /**
     * Lifts vehicle fields from an item onto the invoice header for types "83" and "84"; other
     * types are untouched. It is called once per item, so when several items carry a key, the last
     * one wins. The exception is remark, which is filled only while the invoice remark is empty.
     */
    private void dealmotoUsedCarItems(JSONObject invoice, String invoiceType, JSONObject item) {
        if ("83".equals(invoiceType) || "84".equals(invoiceType)) {
            if ("83".equals(invoiceType)) {
                // 机动车
                if (item.containsKey("commodityInspectionNo")) {
                    invoice.put("commodityInspectionNo", item.getString("commodityInspectionNo"));
                }
                if (item.containsKey("producingArea")) {
                    invoice.put("producingArea", item.getString("producingArea"));
                }
                if (item.containsKey("engineNum")) {
                    invoice.put("engineNum", item.getString("engineNum"));
                }
                if (item.containsKey("vehicleIdentificationNo")) {
                    invoice.put("vehicleIdentificationNo", item.getString("vehicleIdentificationNo"));
                }
                if (item.containsKey("certificateNum")) {
                    invoice.put("certificateNum", item.getString("certificateNum"));
                }
            }

            if ("84".equals(invoiceType)) {
                if (item.containsKey("salerPhoneNumber")) {
                    invoice.put("salerPhoneNumber", item.getString("salerPhoneNumber"));
                }
                if (item.containsKey("salerAddress")) {
                    invoice.put("salerAddress", item.getString("salerAddress"));
                }
                if (item.containsKey("buyerAddress")) {
                    invoice.put("buyerAddress", item.getString("buyerAddress"));
                }
                if (item.containsKey("buyerPhoneNumber")) {
                    invoice.put("buyerPhoneNumber", item.getString("buyerPhoneNumber"));
                }
                if (item.containsKey("remark")) {
                    // An item remark only fills an empty invoice remark, so a remark from the
                    // sheet's main row is never replaced.
                    if(StringUtils.isEmpty(invoice.getString("remark"))) {
                        invoice.put("remark", item.getString("remark"));
                    }
                }
                // 机动车
                if (item.containsKey("vehicleIdentificationNo")) {
                    invoice.put("vehicleIdentificationNo", item.getString("vehicleIdentificationNo"));
                }
                if (item.containsKey("licensePlateNumber")) {
                    invoice.put("licensePlateNumber", item.getString("licensePlateNumber"));
                }
                if (item.containsKey("registrationNumber")) {
                    invoice.put("registrationNumber", item.getString("registrationNumber"));
                }
                if (item.containsKey("vehicleManagementName")) {
                    invoice.put("vehicleManagementName", item.getString("vehicleManagementName"));
                }
                if (item.containsKey("auctionName")) {
                    invoice.put("auctionName", item.getString("auctionName"));
                }
                if (item.containsKey("auctionTaxpayerId")) {
                    invoice.put("auctionTaxpayerId", item.getString("auctionTaxpayerId"));
                }
                if (item.containsKey("marketName")) {
                    invoice.put("marketName", item.getString("marketName"));
                }
                if (item.containsKey("marketTaxpayerId")) {
                    invoice.put("marketTaxpayerId", item.getString("marketTaxpayerId"));
                }
                // The mark is compared with the localized labels of the current language, so the
                // sheet text must match them. The normal label maps to "27", the reverse label to
                // "28", and anything else to "". Nothing is set when the key is absent.
                if (item.containsKey("specialTypeMark")) {
                    String specialTypeMark = item.getString("specialTypeMark");
                    // 转为数电处理
                    if (ResManager.loadKDString("正常开具", "SpecialTypeMarkEnum_26", "imc-rim-common", new Object[]{}).equals(specialTypeMark)) {
                        invoice.put("specialTypeMark", "27");
                    } else if (ResManager.loadKDString("反向开具", "SpecialTypeMarkEnum_27", "imc-rim-common", new Object[]{}).equals(specialTypeMark)) {
                        invoice.put("specialTypeMark", "28");
                    } else {
                        invoice.put("specialTypeMark", "");
                    }
                }
            }
        }
    }

    /**
     * Fills header fields of type "28" and "29" invoices from item rows. Rows with goodsName are
     * fare lines and rows with passengerName are trip lines; one item can be both. For type "28",
     * fare lines with unmatched names are ignored.
     */
    private void dealAirTrainItems(JSONObject invoice, String invoiceType, JSONArray airItems, JSONObject item) {
        // 航空电子或铁路电子，需要特殊转换
        if ("28".equals(invoiceType) || "29".equals(invoiceType)) {
            if ("28".equals(invoiceType)) {
                if (item.containsKey("goodsName")) {
                    String goodsName = item.getString("goodsName");
                    String goodsCode = item.getString("goodsCode");
                    String detailAmount = item.getString("detailAmount");
                    String taxAmount = item.getString("taxAmount");
                    String taxRate = item.getString("taxRate");
                    if (kd.imc.rim.common.utils.StringUtils.isNotBlank(goodsName)) {
                        if (goodsName.contains("票价")) {
                            // The fare line supplies the invoice-level rate, already in decimal
                            // form, and its detailAmount becomes ticketPrice; the fuel and fund
                            // lines supply their own amounts.
                            invoice.put("taxRate", taxRate);
                            invoice.put("ticketPrice", detailAmount);
                        }
                        if (goodsName.contains("燃油附加费")) {
                            invoice.put("fuelSurcharge", detailAmount);
                        }
                        if (goodsName.contains("民航发展基金")) {
                            invoice.put("airportConstructionFee", detailAmount);
                        }
                    }
                }

                // Each passenger row adds one saveItem to airItems and overwrites the
                // invoice-level trip fields, so with several segments the header shows the last
                // one. A carrierDate that fails to parse as yyyy-MM-dd is logged and left out, and
                // the row is still added.
                if (item.containsKey("passengerName")) {
                    String passengerName = item.getString("passengerName");
                    String idNumber = item.getString("idNumber");
                    String placeOfDeparture = item.getString("placeOfDeparture");
                    String destination = item.getString("destination");
                    String carrier = item.getString("carrier");
                    String flightNum = item.getString("flightNum");
                    String carrierDate = item.getString("carrierDate");
                    String airTime = item.getString("airTime");
                    JSONObject saveItem = new JSONObject();
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(carrierDate)) {
                        try {
                            Date carrierDateSave = DateUtils.stringToDate(carrierDate, "yyyy-MM-dd");
                            saveItem.put("carrierDate", carrierDateSave);
                            invoice.put("carrierDate", carrierDateSave);
                        } catch (Exception e) {
                            logger.info("数电飞机票，乘机日期转换异常，发票号码:{}, time {}", invoice.getString("invoiceNo"), airTime);
                        }
                    }
                    // airTime has to be longer than 16 characters. From "yyyy-MM-dd HH:mm:ss",
                    // positions 11 to 15 give "HH:mm"; a value of exactly 16 characters is
                    // skipped.
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(airTime) && airTime.length() > 16) {
                        saveItem.put("airTime", airTime.substring(11, 16));
                        invoice.put("airTime", airTime.substring(11, 16));
                    }
                    // The ID is stored first and then passed to encodeIDNumber with 8 under the
                    // same key; a blank ID leaves customerIdentityNum unset.
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(idNumber)) {
                        invoice.put("customerIdentityNum", idNumber);
                        InvoiceCheckUtils.encodeIDNumber(invoice, "customerIdentityNum", 8);
                    }
                    invoice.put("customerName", passengerName);

                    // 保存航空明细
                    saveItem.put("placeOfDeparture", placeOfDeparture);
                    invoice.put("placeOfDeparture", placeOfDeparture);
                    saveItem.put("destination", destination);
                    invoice.put("destination", destination);
                    saveItem.put("carrier", carrier);
                    invoice.put("carrier", carrier);
                    saveItem.put("flightNum", flightNum);
                    invoice.put("flightNum", flightNum);
                    airItems.add(saveItem);
                }
            }
            // For railway invoices only the fare line's rate is copied. Passenger rows map to
            // station, train and time fields as raw strings, without parsing or trimming, and add
            // no entry to airItems.
            if ("29".equals(invoiceType)) {
                if (item.containsKey("goodsName")) {
                    String goodsName = item.getString("goodsName");
                    String detailAmount = item.getString("detailAmount");
                    if (kd.imc.rim.common.utils.StringUtils.isNotBlank(goodsName)) {
                        String taxRate = item.getString("taxRate");
                        if (goodsName.contains("票价")) {
                            invoice.put("taxRate", taxRate);
                        }
                    }
                }
                if (item.containsKey("passengerName")) {
                    String passengerName = item.getString("passengerName");
                    String idNumber = item.getString("idNumber");
                    String placeOfDeparture = item.getString("placeOfDeparture");
                    String destination = item.getString("destination");
                    String carrierDate = item.getString("carrierDate");
                    String airTime = item.getString("airTime");
                    String trainNum = item.getString("trainNum");
                    invoice.put("passengerName", passengerName);
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(idNumber)) {
                        invoice.put("customerIdentityNum", idNumber);
                        InvoiceCheckUtils.encodeIDNumber(invoice, "customerIdentityNum", 8);
                    }
                    invoice.put("departureStation", placeOfDeparture);
                    invoice.put("destinationStation", destination);
                    invoice.put("trainNum", trainNum);
                    invoice.put("trainTime", carrierDate);
                    invoice.put("departureTime", airTime);
                }
            }
        }
    }

    /**
     * The dash-free electronic number wins when present. Otherwise the result is code plus number,
     * for example "044-001" and "123" give "044001123". All-empty fields give an empty key. It is
     * public and static so that whoever fills the item map can use the same key.
     */
    public static String getUniqueKey(JSONObject invoiceJson) {
        String invoiceCode = invoiceJson.getString("invoiceCode");
        String invoiceNo = invoiceJson.getString("invoiceNo");
        String eleInvoiceNo = invoiceJson.getString("eleInvoiceNo");
        invoiceCode = Optional.ofNullable(invoiceCode).orElse("");
        invoiceNo = Optional.ofNullable(invoiceNo).orElse("");
        eleInvoiceNo = Optional.ofNullable(eleInvoiceNo).orElse("");
        invoiceCode = invoiceCode.replace("-", "");
        invoiceNo = invoiceNo.replace("-", "");
        eleInvoiceNo = eleInvoiceNo.replace("-", "");
        if (StringUtil.isNotEmpty(eleInvoiceNo)) {
            return eleInvoiceNo;
        }
        return invoiceCode + invoiceNo;
    }

    /**
     * Returns only the check_status column of a matching rim_invoice row whose delete field equals
     * "1", or null when no row matches.
     */
    private static DynamicObject getMainObj(String invoiceCode,String invoiceNo) {
        QFilter qFilter = new QFilter("invoice_code", "=", invoiceCode).and("invoice_no", "=",
                invoiceNo).and("delete", "=", "1");
        return QueryServiceHelper.queryOne("rim_invoice","check_status",qFilter.toArray());
    }

    public static Log getLogger() {
        return logger;
    }

    /**
     * The logger is static, so this replaces it for every instance, including tasks already
     * running.
     */
    public static void setLogger(Log logger) {
        TaxInvoiceExcelImportTask.logger = logger;
    }

    public RequestContext getRc() {
        return rc;
    }

    /**
     * Takes effect only if called before run, which is the point where the context is copied onto
     * the thread.
     */
    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    /**
     * After doTask with a non-zero index, this returns the suffixed name rather than the one
     * passed in.
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
