/*
 * Runs one Excel invoice import on a worker thread. It waits on per-sheet parse futures, validates
 * and saves each data row, and writes a result text beside every row in the same workbook. It then
 * uploads the annotated workbook to the temporary file cache and tracks progress in a cache entry
 * keyed by a random file id. That id is appended to a per-user list, and getExcelImportStatus
 * reads the newest entry's resolve_status. VAT rows are either verified online and saved through
 * InvoiceCollectService or checked locally and saved directly, depending on the need_check
 * setting, while other sheet types go through ExcelInvoiceSaveService.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.save.ExcelInvoiceSaveService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Built with a workbook that is already open and parse futures that are already submitted; an
 * instance handles one upload and closes its workbook when it finishes, so it can run only once.
 */
public class InvoiceExcelImportTask implements Runnable {

    private static Log logger = LogFactory.getLog(InvoiceExcelImportTask.class);

    // excel文件缓存标识前缀，后接用户id
    public static final String excelFileIdCacheKey = "excel_file_id";

    /**
     * Context of the user who started the import; run installs it on the worker thread, and
     * cacheImportResult reads the operator id from it.
     */
    private RequestContext rc;
    private String fileUrl; // 文件下载路径
    private String fileName; // 下载文件名称
    /**
     * One future per sheet; each yields a JSON with table, sheetName, sheetId and a data array
     * holding one entry per data row, in sheet order.
     */
    private List<Future<JSONObject>> futureList; // 文件解析数据
    /**
     * Edited in place with result texts, serialized after each sheet that has data, and closed in
     * doTask's finally block.
     */
    private Workbook workbook;
    /**
     * Maps a sheet's id to its position in workbook; an id missing here makes the whole task fail,
     * not just that sheet.
     */
    private Map<String, Integer> sheetIndexMap; // 获取sheetId对应的sheet

    /**
     * 获取当前用户最近一次excel导入的处理结果
     */
    public static String getExcelImportStatus() {
        // Returns "0" when the user has no recorded import, the newest entry has expired, or it
        // has no status. Otherwise it returns the stored resolve_status, which doTask sets to "1"
        // while running, "2" after processing rows, and "3" when every sheet was empty or the task
        // failed.
        String userId = RequestContext.get().getUserId();
        JSONArray keys = JSONArray.parseArray(CacheHelper.get(excelFileIdCacheKey + userId));
        if (CollectionUtils.isEmpty(keys)) {
            return "0";
        }
        // doTask appends each new file id to the end of the list, so the last element is the
        // user's most recent import.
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
     * Only stores references; sheetIndexMap must hold every sheetId the futures will report.
     */
    public InvoiceExcelImportTask(RequestContext rc, List<Future<JSONObject>> futureList, String fileName,
                                  String fileUrl, Workbook workbook, Map<String, Integer> sheetIndexMap) {
        this.rc = rc;
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.futureList = futureList;
        this.workbook = workbook;
        this.sheetIndexMap = sheetIndexMap;
    }

    /**
     * 线程处理方法。Excel的数据处理逻辑
     *
     */
    public void run() {
        // Installs a copy of the submitting user's context on this thread before any work, because
        // doTask and addExpense read the user id, name and org through RequestContext.get().
        RequestContext.copyAndSet(rc);
        doTask();
    }

    /**
     * Status protocol in the cache entry under fileId: "1" while sheets are processed, then "2" if
     * at least one sheet had data rows, or "3" if none did or an exception escaped the row loop. A
     * failing row is caught and reported in its own result cell; only errors outside the per-row
     * try, such as a failed future, an unknown sheetId or a write error, end the whole task.
     */
    private void doTask() {
        String excelImportStatus = "1";
        JSONObject excelImportResult = new JSONObject();
        // A fresh id per run; it is both the key of this run's status entry and the value appended
        // to the user's list.
        String fileId = UUID.randomUUID();
        excelImportResult.put("file_num", fileId);
        excelImportResult.put("resolve_status", excelImportStatus); // 导入excel解析中
        // 将导入任务信息存入缓存
        cacheImportResult(excelImportResult);
        // 下载附件名称缓存，使用用户id区分
        String fileKey = excelFileIdCacheKey + RequestContext.get().getUserId();
        // The user's list of import ids is stored under the prefix followed by the user id from
        // the current context; a missing entry starts an empty list.
        String cache = CacheHelper.get(fileKey);
        JSONArray fileIds;
        if (cache == null) {
            fileIds = new JSONArray();
        } else {
            fileIds = JSONArray.parseArray(cache);
        }
        int timeout = CommonUtils.getTempFileMaxTimeout();
        // fileId was just generated, so the contains check only guards against a repeated id; both
        // cache entries use the temp-file timeout from CommonUtils.
        if (!fileIds.contains(fileId)) {
            fileIds.add(fileId);
            CacheHelper.put(fileKey, fileIds.toJSONString(), timeout);
        }
        // Publishes status "1" with the file name, upload time and operator before any sheet is
        // read, so getExcelImportStatus already reports the run as in progress.
        CacheHelper.put(fileId, excelImportResult.toJSONString(), timeout);

        /* ***********************************解析并保存excel中的发票********************************************** **/
        JSONArray checkParamList = new JSONArray();
        // Shared by all sheets and rows. It is set from the sheetId for sheets other than general
        // and special, and the VAT branches below overwrite it per row. A general or special sheet
        // therefore starts with whatever the previous sheet or row left here, or null for the
        // first sheet.
        Long invoiceType = null;
        JSONObject checkParamMap = new JSONObject();
        //判断发票明细sheet为空的标识
        Boolean isEmptySheet = Boolean.TRUE;
        // Hold the serialized workbook for the upload; both are in-memory streams.
        ByteArrayOutputStream os = null;
        InputStream fin = null;
        try {
            // 遍历所有sheet页,并将每个sheet页中填写的发票进行保存
            for (Future<JSONObject> future : futureList) {
                // Null futures are skipped and do not change isEmptySheet.
                if (ObjectUtils.isEmpty(future)) {
                    continue;
                }
                // Blocks until the sheet's parse finishes; a parse failure surfaces here as an
                // exception and ends the whole task through the outer catch.
                JSONObject obj = future.get();
                String tableName = obj.getString("table");
                String sheetName = obj.getString("sheetName");
                String sheetId = obj.getString("sheetId");
                // A sheetId absent from sheetIndexMap unboxes null here and aborts the task rather
                // than the sheet.
                Sheet currentSheet = workbook.getSheetAt(this.sheetIndexMap.get(sheetId));
                // Zero-based row 2 is read as the template's field row, and its physical cell
                // count picks the result column: 12 filled cells in columns 0 to 11 put results in
                // column 12. Physical counts skip blank cells, so the count equals the next free
                // column only when that row has no gaps.
                Row paramRow = currentSheet.getRow(2);
                int writeCellNum = paramRow.getPhysicalNumberOfCells();

                // Zero-based row 3 receives the result column's header; entry i of the data array
                // belongs to zero-based sheet row i + 4.
                Row resultRow = currentSheet.getRow(3);
                resultRow.createCell(writeCellNum).setCellValue(ResManager.loadKDString("导入结果", "InvoiceExcelImportTask_0", "imc-rim-common", new Object[0]));

                // 若不是其他票种则需要赋值发票类型
                if (!"general".equals(sheetId)
                        && !"special".equals(sheetId)) {
                    // Non-VAT sheets carry their numeric type code as sheetId; a non-numeric id
                    // throws here and fails the whole task.
                    invoiceType = Long.parseLong(sheetId);
                }
                // 解析行发票数据，并调用保存
                JSONArray tableArray = obj.getJSONArray("data");
                // A sheet with no data rows is skipped before the workbook is written, so it
                // causes no upload of its own.
                if (CollectionUtils.isEmpty(tableArray)) {
                    continue;
                }
                isEmptySheet = false;
                // rowList gathers the result object of each row that reaches the end of the loop.
                // excelResult is replaced by a fresh copy for each row, but only once the common
                // rule check passes.
                List<Map<String, Object>> rowList = new ArrayList<>(tableArray.size());
                JSONObject excelResult = new JSONObject();

                // Serial numbers whose expense and voucher links were already written in this
                // sheet, so several rows of one invoice write them only once.
                Set<String> savedSerialNos = new HashSet<String>(tableArray.size());
                // need_check is read once per sheet; only the value "0" turns the online check
                // off, and a blank or any other value keeps it on.
                String checkConfig = ImcConfigUtil.getValue("rim_config", "need_check");
                Boolean needCheck = Boolean.TRUE;
                if(!StringUtils.isBlank(checkConfig) && "0".equals(checkConfig)){
                    needCheck = Boolean.FALSE;
                }
                // Keys of invoices already seen in this sheet on the unchecked path; stored custom
                // fields are cleared only on an invoice's first row.
                Set<String> invoiceKeys = new HashSet<>(tableArray.size());
                // Reset per sheet; any failing row makes the sheet show a tip in its row 1 after
                // the loop.
                Boolean existFailed = false;
                for (int i = 0; i < tableArray.size(); i++) {
                    // Start time for the check duration that is logged on the checked path.
                    long start = System.currentTimeMillis();
                    try {
                        Object tableObject = tableArray.get(i);
                        // excel第五行为导入结果一列，名称为导入结果，数据从导入结果列写入
                        if(ObjectUtils.isEmpty(tableObject)){
                            // An empty entry gets its message in its own row and is not added to
                            // rowList.
                            Row resultDataRow = currentSheet.getRow(i + 4);
                            resultDataRow.createCell(writeCellNum).setCellValue(ResManager.loadKDString("数据为空，请按格式要求正确填入数据", "InvoiceExcelImportTask_1", "imc-rim-common", new Object[0]));
                            continue;
                        }
                        JSONObject fieldObject = JSONObject.parseObject(JSONObject.toJSONString(tableObject));
                        // 校验是否超过导入支持行数，超过返回提示
                        // 获取配置的最大行数（此配置在配置中心手动配置）
                        int maxRow = BigDecimalUtil.transDecimal(RimConfigUtils.getConfig("excel_maxrow")).intValue();
                        // 获取不到配置的最大行数则取程序默认的3000行
                        if (maxRow < 1) {
                            maxRow = 3000;
                        }
                        // The configured limit is compared with the whole sheet's row count. With
                        // excel_maxrow 500 and 600 entries, the first non-empty entry gets the
                        // limit message and the loop breaks, so no row of the sheet is saved,
                        // though the workbook is still written and uploaded below.
                        if(tableArray.size() > maxRow){
                            Row resultDataRow = currentSheet.getRow(i + 4);
                            String msg = String.format(ResManager.loadKDString("超过%1$s行的sheet不处理，每个sheet的行数目前不允许超过%2$s，请修改excel",
                                    "InvoiceExcelImportTask_52", "imc-rim-common", new Object[0]), maxRow, maxRow);
                            resultDataRow.createCell(writeCellNum).setCellValue(msg);
                            break;
                        }

                        // The parser marks rows it could not convert; its message is shown as it
                        // is, and the row is skipped.
                        if (fieldObject.getBoolean("isResolveError") != null && fieldObject.getBoolean("isResolveError")) {
                            Row resultDataRow = currentSheet.getRow(i + 4);
                            resultDataRow.createCell(writeCellNum).setCellValue(fieldObject.getString("resolveErrorMsg"));
                            existFailed = true;
                            continue;
                        }

                        // Returns null when the expense and voucher fields agree; otherwise it
                        // returns the message of the first rule the row violates, and the row is
                        // skipped.
                        String commonRuleCheckResult = checkCommonRule(fieldObject);
                        if (StringUtils.isNotBlank(commonRuleCheckResult)) {
                            Row resultDataRow = currentSheet.getRow(i + 4);
                            resultDataRow.createCell(writeCellNum).setCellValue(commonRuleCheckResult);
                            existFailed = true;
                            continue;
                        }

                        // 复制当前校验入库成功的发票，后续进行结果存储。fieldObject可能会被清空
                        excelResult = JSONObject.parseObject(fieldObject.toJSONString());

                        JSONObject saveResult = new JSONObject();
                        String tag =  fieldObject.getString("tag");
                        String tagTips = "";
                        // Tags over 50 characters keep their first 50; the truncation note is put
                        // in front of any save tips after the branches.
                        if (StringUtils.isNotBlank(tag) && tag.length() > 50){
                            tag = tag.substring(0, 50);
                            fieldObject.put("tag", tag);
                            tagTips = ResManager.loadKDString("发票标注长度超过50，已截取;", "InvoiceExcelImportTask_3", "imc-rim-common", new Object[0]);
                        }

                        //空表格若只有发票图片，无法获取有上游收票状态时，移除上游收票状态、时间、收票方字段
                        if (StringUtils.isBlank(fieldObject.get("original_state"))){
                            // A blank original_state also drops the receipt time and receiver, so
                            // the save does not write them.
                            fieldObject.remove("original_state");
                            fieldObject.remove("original_time");
                            fieldObject.remove("receiver");
                        }

                        // 8.1其他票种则调用其他票种的通用保存逻辑
                        if (!"general".equals(sheetId)
                                && !"special".equals(sheetId) &&
                                !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().toString().equals(sheetId) &&
                                !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().toString().equals(sheetId)) {
                            // This path runs neither checkVatStandardRule nor the online check;
                            // only the required-field check and checkDeductionFlag are applied
                            // before saving, with the sheet's type code.
                            fieldObject.put("invoiceType", invoiceType);
                            fieldObject.put("excel_all_invoice_import", "1");
                            // 校验发票必填参数是否存在
                            Boolean checkFlag = checkRequiredParam(fieldObject, invoiceType);
                            if (checkFlag) {
                                // Runs before the save because it may clear the six deduction
                                // fields in fieldObject when the system judges the invoice
                                // non-deductible; its note is attached to the result.
                                String detailTips = checkDeductionFlag(fieldObject);
                                ExcelInvoiceSaveService excelInvoiceSaveService = new ExcelInvoiceSaveService(invoiceType);
                                saveResult = excelInvoiceSaveService.save(fieldObject);
                                if (StringUtils.isNotBlank(detailTips)) {
                                    saveResult.put("detailTips", detailTips);
                                }
                            } else {
                                // No save is attempted; the checkFail text becomes the row's
                                // result.
                                saveResult.put("checkFail",
                                        ResManager.loadKDString("导入失败:必填参数为空",
                                                "InvoiceExcelImportTask_8",
                                                "imc-rim-common", new Object[0]));
                                existFailed = true;
                            }
                        }
                        // 8.2增值税电子普通发票、增值税发票票种则保存excel中三个sheet都采用统一的保存逻辑
                        else {
                            // This rule check runs before either VAT path and may rewrite tax_rate
                            // and num in place when needCheck is off. It reads the row's invoice
                            // type: the sheet's for fully digital sheets, else from code and number.
                            fieldObject.put("invoiceType", InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().toString().equals(sheetId) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().toString().equals(sheetId)
                                    ? invoiceType : InputInvoiceTypeEnum.getInvoiceTypeByAwsType(InvoiceConvertUtils.checkInvoiceType(fieldObject.getString("invoice_code"), fieldObject.getString("invoice_no"))));
                            // A failed rule writes its message straight into the row's cell and
                            // skips rowList, like the other early rejections.
                            String vatRuleCheckResult = checkVatStandardRule(fieldObject, needCheck);
                            if (StringUtils.isNotBlank(vatRuleCheckResult)) {
                                Row resultDataRow = currentSheet.getRow(i + 4);
                                resultDataRow.createCell(writeCellNum).setCellValue(vatRuleCheckResult);
                                existFailed = true;
                                continue;
                            }
                            // Checked path: the invoice is verified online, and it is the verified
                            // data, not the row's own fields, that gets saved.
                            if (needCheck) {
                                InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
                                String invoiceCode = fieldObject.getString("invoice_code");
                                String invoiceNo = fieldObject.getString("invoice_no");
                                String invoice_amount = fieldObject.getString("invoice_amount");
                                // The amount sent to the check is invoice_amount, or zero when it
                                // is blank; a non-numeric value throws, and the row fails through
                                // the catch.
                                BigDecimal invoiceAmount = BigDecimal.ZERO;
                                if(StringUtils.isNotEmpty(invoice_amount)){
                                    invoiceAmount = new BigDecimal(invoice_amount);
                                }
                                // 对获取稍后补录,发票代码为空的发票金额进行特殊处理
                                if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
                                    // A 20-character number sends total_amount instead:
                                    // invoice_amount 100.00 with total_amount 113.00 is checked
                                    // against 113.00.
                                    String totalAmount = fieldObject.getString("total_amount");
                                    if (StringUtils.isNotEmpty(totalAmount)) {
                                        invoiceAmount = new BigDecimal(totalAmount);
                                    }
                                }
                                JSONObject businessParam = new JSONObject();
                                businessParam.put("org_id", fieldObject.get("org"));
                                businessParam.put("needUserRelation", "0");
                                // The type passed here is the shared invoiceType, not the value
                                // just put into fieldObject; the two agree on fully digital
                                // sheets, where the sheet set it.
                                JSONObject checkResultJson = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo,
                                        invoiceType, fieldObject.getString("invoice_date"),
                                        invoiceAmount,
                                        fieldObject.getString("check_code"), businessParam);
                                logger.info(tableName +"第" +(i+1)+"行查验结果："+ checkResultJson);
                                if(checkResultJson != null){
                                    logger.info(tableName+"第"+(i+1)+"行api查验耗时统计信息:"+ (System.currentTimeMillis() - start) + "===" + checkResultJson.getString("costTime"));
                                }

                                // 判断查验结果
                                if (checkResultJson != null && "0000".equals(checkResultJson.getString("errcode"))) {
                                    // Only errcode "0000" reaches here; the row's deduction and
                                    // organization fields are copied onto the verified data before
                                    // the other additions.
                                    JSONObject invoice = checkResultJson.getJSONObject("data");

                                    setVATProperties(fieldObject, invoice);
                                    // 赋值excel发票与页签的数据联系,用于错误sheet的导航
                                    invoice.put("fileName", fileName);
                                    // 赋值excel发票的次序,用于错误发票的导航
                                    invoice.put("fileIndex", i + 1);
                                    // 赋值发票的上游收票状态、收票时间、收票方用于导入记录列表显示
                                    invoice.put("originalState", fieldObject.get("original_state"));
                                    invoice.put("originalTime", fieldObject.get("original_time"));
                                    invoice.put("receiver", fieldObject.get("receiver"));

                                    // 增加发票收集渠道
                                    invoice.put("collect_type", fieldObject.get("collect_type"));
                                    // 批量录入标识
                                    invoice.put("excel_all_invoice_import", "1");

                                    // 由于后续InvoiceCollectService.saveInvoice方法不止适用于excel导入一种渠道,所以在此赋值invoiceType
                                    if(!InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().toString().equals(sheetId) && !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().toString().equals(sheetId)){
                                        // 由于发票分类查验结果返回类型较少，所以预计使用发票分类大类查验
                                        String invoiceTypeAws = InvoiceConvertUtils.checkInvoiceType(fieldObject.getString("invoice_code"), fieldObject.getString("invoice_no"));
                                        invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceTypeAws);
                                    }
                                    // 判断 电子发票号码是否满足20位位数要求
                                    if (InputInvoiceTypeEnum.isExistEtaxInvoiceNo(invoiceType)
                                            && StringUtils.isNotBlank(fieldObject.get("electronic_no"))) {
                                        // electronic_no is taken only for types that carry one.
                                        // "-" is passed through, any other value only when
                                        // checkElectronicNo accepts it, and otherwise the number
                                        // is left out.
                                        if ("-".equals(fieldObject.getString("electronic_no"))) {
                                            invoice.put("electronicNo", fieldObject.getString("electronic_no"));
                                        } else {
                                            if (InvoiceConvertUtils.checkElectronicNo(fieldObject.getString("electronic_no"))) {
                                                logger.info("数电票长度满足20位要求， 数电票号码：{}", fieldObject.getString("electronic_no"));
                                                invoice.put("electronicNo", fieldObject.getString("electronic_no"));
                                            }
                                        }
                                    }
                                    // 不覆盖税局的销购方信息
                                    InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
                                    invoiceSaveService.notOverrideOrg(invoice);

                                    // 批量录入的需要用账号信息确定组织
                                    invoice.put("needUserRelation", "0");
                                    // The save result receives serial_no and the row's business
                                    // fields, because saveExpense and saveVouch below read them
                                    // from saveResult.
                                    saveResult = invoiceCollectService.saveInvoice(invoice, null, null);
                                    saveResult.put("serial_no", invoice.get("serialNo"));

                                    // 封装要保存的数据
                                    saveResult.put("expense_num",fieldObject.get("expense_num"));
                                    saveResult.put("resource",fieldObject.get("resource"));
                                    saveResult.put("expense_status",fieldObject.get("expense_status"));
                                    saveResult.put("account_date",fieldObject.get("account_date"));
                                    saveResult.put("vouch_no",fieldObject.get("vouch_no"));
                                    saveResult.put("original_state", fieldObject.get("original_state"));

                                    logger.info("当前发票的签收状态：" + fieldObject.get("original_state") +
                                            "当前的发票号" + ":" + fieldObject.getString("invoice_no") +
                                            "发票代码" + "：" + fieldObject.getString("invoice_code") +
                                            "序列号" + "1：" + invoice.get("serialNo") +
                                            "序列号" + "2:" + fieldObject.get("serialNo") + "序列号" + "3：" + saveResult.get("serialNo"));

                                }
                                // 查验发票因接口服务不可用返回为null
                                else if (checkResultJson != null) {
                                    // A non-null response with another code reports its errcode,
                                    // checkStatus and description; a null response gets the
                                    // generic check-failure text.
                                    saveResult.put("checkFail",
                                            String.format(ResManager.loadKDString("导入失败:增值税发票查验失败，错误编码:%1$s,查验状态:%2$s,错误描述：%3$s",
                                                    "InvoiceExcelImportTask_4",
                                                    "imc-rim-common", new Object[0]),
                                                    checkResultJson.getString("errcode"),
                                                    checkResultJson.getString("checkStatus"),
                                                    checkResultJson.getString("description")));
                                    existFailed = true;
                                } else {
                                    saveResult.put("checkFail",
                                            ResManager.loadKDString("导入失败:增值税发票查验失败",
                                                    "InvoiceExcelImportTask_5",
                                                    "imc-rim-common", new Object[0]));
                                    existFailed = true;
                                }
                            } else {
                                // Unchecked path: the row's own fields are validated locally and
                                // saved through ExcelInvoiceSaveService.
                                String invoiceNo = fieldObject.getString("invoice_no");
                                String invoiceCode = fieldObject.getString("invoice_code");

                                String invoiceKey = null;
                                // The key is the code followed by the number, or the number alone
                                // when the code is blank; String.concat throws on a null number,
                                // and the row then fails through the catch.
                                if (StringUtils.isNotEmpty(invoiceCode)) {
                                    invoiceKey = invoiceCode.concat(invoiceNo);
                                } else {
                                    invoiceKey = invoiceNo; // 数据电子票发票号长度为20位，无效码获取稍后补录的发票的发票号不为空
                                }

                                // 由于本功能把查验移除，所以此处需要判断，当excel上传第一条是空白行时，之后导入excel的清除自定义字段失效，无法清除原有发票上传过的excel自定义字段
                                if (CollectionUtils.isEmpty(invoiceKeys) || !invoiceKeys.contains(invoiceKey)) {
                                    // needClear is set only on the first row with a given key in
                                    // this sheet, so later rows with the same key do not set it.
                                    fieldObject.put("needClear", Boolean.TRUE);
                                }
                                // 由于发票分类查验结果返回类型较少，所以预计使用发票分类大类查验
                                if(!InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().toString().equals(sheetId) && !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().toString().equals(sheetId)) {
                                    String invoiceTypeAws = InvoiceConvertUtils.checkInvoiceType(fieldObject.getString("invoice_code"), fieldObject.getString("invoice_no"));
                                    invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceTypeAws);
                                }
                                String checkStatus = fieldObject.getString("check_status");
                                // A blank check_status defaults to "4" before the save.
                                if(StringUtils.isEmpty(checkStatus)){
                                    fieldObject.put("check_status", "4");
                                }
                                // 未判断出发票类型
                                if (invoiceType == null) {
                                    saveResult.put("checkFail",
                                            ResManager.loadKDString("导入失败:无法识别的增值税发票，无法获取发票类型",
                                                    "InvoiceExcelImportTask_6",
                                                    "imc-rim-common", new Object[0]));
                                    existFailed = true;
                                } else {
                                    fieldObject.put("invoiceType", invoiceType);

                                    // 校验发票必填参数是否存在
                                    Boolean checkFlag = checkRequiredParam(fieldObject, invoiceType);
                                    // When the check fails, nothing is saved and the row's result
                                    // asks for the required fields or the newest template.
                                    if (checkFlag) {
                                        // 判断 电子发票号码是否满足20位位数要求
                                        if (InputInvoiceTypeEnum.isExistEtaxInvoiceNo(invoiceType)
                                                && StringUtils.isNotBlank(fieldObject.get("electronic_no"))) {
                                            // electronic_no is kept when it is "-" or passes
                                            // checkElectronicNo; it is removed when it is invalid
                                            // or blank, or when the type has none.
                                            if (!"-".equals(fieldObject.getString("electronic_no"))) {
                                                if (!InvoiceConvertUtils.checkElectronicNo(fieldObject.getString("electronic_no"))) {
                                                    fieldObject.remove("electronic_no");
                                                }
                                            }
                                        } else {
                                            fieldObject.remove("electronic_no");
                                        }
                                        ExcelInvoiceSaveService excelInvoiceSaveService = new ExcelInvoiceSaveService(invoiceType);
                                        // maxAmount is the tolerance for the tax deviation check
                                        // inside checkDetailRule.
                                        BigDecimal maxAmount = CommonUtils.getImportItemBalance();
                                        // Must run before the save, because it may clear deduction
                                        // fields in fieldObject. It only builds warning tips and
                                        // never rejects the row.
                                        String detailTips = checkDetailRule(fieldObject, maxAmount);
                                        fieldObject.put("salelist_complete", "1");
                                        fieldObject.put("excel_all_invoice_import", "1");
                                        saveResult = excelInvoiceSaveService.save(fieldObject);
                                        // For sale-list types, the saved invoice is reloaded by
                                        // its serial number so its items can be counted.
                                        if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
                                            String serialNo = saveResult.getString("serialNo");

                                            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                                            String fields = MetadataUtil.getFields(entity);

                                            // queryOne returns null when no record matches the
                                            // serial number, and then no count is stored.
                                            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entity, fields,
                                                    new QFilter[] {new QFilter("serial_no", "=", serialNo)});
                                            if (dynamicObject != null) {
                                                DynamicObject invoiceDynamicObject = BusinessDataServiceHelper
                                                        .loadSingle(dynamicObject.get("id"), entity);
                                                DynamicObjectCollection collection = (DynamicObjectCollection) invoiceDynamicObject.get("items");
                                                int size = collection.size();
                                                // With more than 8 items, the main record's
                                                // salelist_sum becomes the item count divided by 25,
                                                // rounded up: 30 items give 2, and 9 items give 1.
                                                // Attachments are then linked through
                                                // RecognitionCheckHelper with the save result.
                                                if (size > 8) {
                                                    double itemsNum = collection.size();
                                                    double sum = Math.ceil(itemsNum / 25);
                                                    String mainFields = MetadataUtil.getFields("rim_invoice");
                                                    DynamicObject mainObject = BusinessDataServiceHelper.loadSingle(
                                                            "rim_invoice", mainFields,
                                                            new QFilter[] {new QFilter("serial_no", "=", serialNo)});
                                                    mainObject.set("salelist_sum", (int)sum);
                                                    SaveServiceHelper.save(new DynamicObject[] {mainObject});

                                                    RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                                                    recognitionCheckHelper.dealInvoiceAttachRelation(saveResult);
                                                }
                                            }
                                        }
                                        if (StringUtils.isNotBlank(detailTips)) {
                                            saveResult.put("detailTips", detailTips);
                                        }
                                    } else {
                                        saveResult.put("checkFail",
                                                ResManager.loadKDString("导入失败:必填参数为空，请检查标红的必填字段是否为空，或当前模板是否为最新模板",
                                                        "InvoiceExcelImportTask_7",
                                                        "imc-rim-common", new Object[0]));
                                        existFailed = true;
                                    }
                                }
                                // The key is recorded after the save attempt, whether it passed or
                                // not, so a failed first row still stops later rows from setting
                                // needClear.
                                invoiceKeys.add(invoiceKey);
                            }
                        }
                        // The truncation note goes in front of any existing tips, so the cell
                        // reads the tag note followed by, for example, the deduction note.
                        if (saveResult != null && StringUtils.isNotBlank(tagTips)) {
                            String detailTips = saveResult.getString("detailTips");
                            if (StringUtils.isNotBlank(detailTips)) {
                                detailTips = tagTips + detailTips;
                            } else {
                                detailTips = tagTips;
                            }
                            saveResult.put("detailTips", detailTips);
                        }
                        // Outcome order: no result, a checkFail text, or a missing mainId each
                        // count as a failure; only a result carrying mainId counts as imported.
                        if (saveResult == null) {
                            excelResult.put("result", ResManager.loadKDString("导入失败",
                                    "InvoiceExcelImportTask_9", "imc-rim-common", new Object[0]));
                            existFailed = true;
                        } else if (!StringUtils.isBlank(saveResult.get("checkFail"))) {
                            excelResult.put("result", saveResult.get("checkFail"));
                            existFailed = true;
                        } else if (StringUtils.isBlank(saveResult.get("mainId"))) {
                            excelResult.put("result", ResManager.loadKDString("导入失败",
                                    "InvoiceExcelImportTask_9", "imc-rim-common", new Object[0]));
                            existFailed = true;
                        } else {
                            // detailTips are warnings; the row still counts as imported, and the
                            // tips follow the success text.
                            if (StringUtils.isEmpty(saveResult.getString("detailTips"))) {
                                excelResult.put("result", ResManager.loadKDString("导入成功",
                                        "InvoiceExcelImportTask_10", "imc-rim-common", new Object[0]));
                            } else {
                                excelResult.put("result", String.format(
                                        ResManager.loadKDString("导入成功,温馨提示:%1$s",
                                                "InvoiceExcelImportTask_11", "imc-rim-common", new Object[0]),
                                        saveResult.getString("detailTips")));
                            }

                            // 如果该流水的费用和会计业务信息未添加过，就添加费用和会计业务信息
                            String serialNo = saveResult.getString("serial_no");
                            // add returns false for a serial number already handled in this sheet,
                            // so links are written once per invoice per sheet. saveExpense and
                            // saveVouch return early when their fields are absent from saveResult.
                            if (savedSerialNos.add(serialNo)) {
                                //更新
                                saveExpense(saveResult);
                                String accountDateStr = null;
                                // account_date arrives as text in yyyyMM form and is turned into a
                                // Date, because saveVouch reads it with getDate.
                                if(!StringUtils.isBlank(saveResult.getString("account_date"))){
                                    accountDateStr = saveResult.getString("account_date");
                                }
                                if(accountDateStr != null){
                                    saveResult.put("account_date", DateUtils.stringToDate(accountDateStr,"yyyyMM"));
                                }
                                saveVouch(saveResult);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception in a row becomes that row's result text, and the loop goes
                        // on with the next row.
                        logger.error("导入失败,失败原因：", e);
                        excelResult.put("result", String.format(
                                ResManager.loadKDString("导入失败:%1$s",
                                        "InvoiceExcelImportTask_12", "imc-rim-common", new Object[0]),
                                e.getMessage()));
                        existFailed = true;
                    }
                    // Rows that reach this point, successful or failed, go into rowList and get
                    // their result text in sheet row i + 4.
                    rowList.add(excelResult);
                    Row resultDataRow = currentSheet.getRow(i + 4);
                    resultDataRow.createCell(writeCellNum).setCellValue(excelResult.getString("result"));
                }
                if(existFailed){
                    // When any row of this sheet failed, the first cell of zero-based row 1 gets a
                    // tip pointing to the result column.
                    Row tipsDataRow = currentSheet.getRow(1);
                    tipsDataRow.createCell(0).setCellValue(ResManager.loadKDString("存在引入失败的发票，请向右拉动表格查看失败原因",
                            "InvoiceExcelImportTask_13", "imc-rim-common", new Object[0]));
                }
                checkParamMap.put(sheetId, rowList);
                byte[] bytes = null;
                // The whole workbook, with every sheet annotated so far, is serialized and
                // uploaded after each sheet. Each upload replaces url in the status entry, so
                // after the loop it points to the last upload.
                os = new ByteArrayOutputStream();
                workbook.write(os);
                bytes = os.toByteArray();
                // The name is the current time formatted yyyyMMddHHmmss, then the localized result
                // marker, then the uploaded file's name.
                String exportFileName = String.format(ResManager.loadKDString("%1$s_导入结果_%2$s",
                        "InvoiceExcelImportTask_60", "imc-rim-common", new Object[0]), DateUtils.format(new Date(), "yyyyMMddHHmmss"), fileName);
                fin = new ByteArrayInputStream(bytes);
                int cacheTimes = CommonUtils.getTempFileMaxTimeout();
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(exportFileName, fin, cacheTimes);
                // The status stays "1" here; the final value is set only after all sheets are
                // done.
                excelImportStatus = "1";
                excelImportResult.put("resolve_status", excelImportStatus);
                excelImportResult.put("url", url);
                excelImportResult.put("export_file_name", url);
                CacheHelper.put(fileId, excelImportResult.toJSONString(), cacheTimes);
                bytes = null;
            }
            // 解析成功
            if(isEmptySheet){
                // "3" when no sheet had data rows, otherwise "2", even if every row failed.
                excelImportStatus = "3";
            } else{
                excelImportStatus = "2";
            }
            excelImportResult.put("resolve_status", excelImportStatus);
            // The final entry uses a fixed timeout of 86400 * 10 instead of the temp-file timeout.
            CacheHelper.put(fileId, excelImportResult.toJSONString(), 86400 * 10);
        } catch (Exception e) {
            // 解析失败
            excelImportStatus = "3";
            // Any error outside the row loop marks the run "3"; the status is saved before the
            // error is rethrown as MsgException, and the id stays in the user's list.
            excelImportResult.put("resolve_status", excelImportStatus);
            CacheHelper.put(fileId, excelImportResult.toJSONString(), 86400 * 10);
            logger.error("获取excel异步处理结果出错：", e);
            throw new MsgException(e,
                    ResManager.loadKDString("获取excel异步处理结果出错，执行失败",
                            "InvoiceExcelImportTask_14",
                            "imc-rim-common", new Object[0]));
        } finally {
            // The workbook is closed here whatever the outcome, so the instance cannot be run
            // again.
            IOUtils.closeQuietly(fin);
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(workbook);
        }
        checkParamList.add(checkParamMap);
    }

    /**
     * Checks expense and voucher fields in a fixed order and returns the first violation's
     * message, or null. Status 30 or 60 needs a document number, a document number needs a status,
     * status 65 needs both account_date and vouch_no, and account_date and vouch_no must be both
     * filled or both empty. For example, status 65 with only vouch_no fails the third rule before
     * the fourth is reached.
     */
    private String checkCommonRule(JSONObject invoice) {

        String expenseStatus = invoice.getString("expense_status");
        String expenseNum = invoice.getString("expense_num");

        if (StringUtils.isNotEmpty(expenseStatus) && ("30".equals(expenseStatus) || "60".equals(expenseStatus)) && StringUtils.isEmpty(expenseNum)) {
            return ResManager.loadKDString("导入失败:发票业务状态为\'审核中\',\'已报销\'状态时业务单据号码不允许为空",
                    "InvoiceExcelImportTask_15",
                    "imc-rim-common", new Object[0]);
        }

        if (StringUtils.isNotEmpty(expenseNum) && StringUtils.isEmpty(expenseStatus)) {
            return ResManager.loadKDString("导入失败:业务单据号码不为空时，报销状态不允许为空",
                    "InvoiceExcelImportTask_16",
                    "imc-rim-common", new Object[0]);
        }

        Object accountDate = invoice.get("account_date");
        Object vouchNo = invoice.get("vouch_no");
        if (StringUtils.isNotEmpty(expenseStatus) && "65".equals(expenseStatus) && (ObjectUtils.isEmpty(accountDate) || ObjectUtils.isEmpty(vouchNo))) {
            return ResManager.loadKDString("导入失败:发票业务状态为\'已入账\'状态时会计属期和凭证号均不允许为空",
                    "InvoiceExcelImportTask_17",
                    "imc-rim-common", new Object[0]);
        }
        if (((ObjectUtils.isEmpty(accountDate) && !ObjectUtils.isEmpty(vouchNo)) || (!ObjectUtils.isEmpty(accountDate) && ObjectUtils.isEmpty(vouchNo)))) {
            return ResManager.loadKDString("导入失败:会计属期和凭证号要么都填,要么都不填",
                    "InvoiceExcelImportTask_18",
                    "imc-rim-common", new Object[0]);
        }
        return null;
    }

    /**
     * Validates a VAT row and returns the first failure message, or null once checkDeduction also
     * passes. When needCheck is false it also runs the tax rate, quantity and amount checks, and
     * those steps write normalized values back into invoice.
     */
    private String checkVatStandardRule(JSONObject invoice, Boolean needCheck) {
        if (invoice == null) {
            return ResManager.loadKDString("导入失败:发票数据为空，请在excel中正确填入发票信息",
                    "InvoiceExcelImportTask_19",
                    "imc-rim-common", new Object[0]);
        }
        String invoiceStatus = invoice.getString("invoice_status");

        String originalTime = invoice.getString("original_time");
        // original_time, when given, must parse as yyyy-MM-dd HH:mm:ss; any parse exception
        // becomes the format message.
        if(StringUtils.isNotEmpty(originalTime)){
            try {
                DateUtils.stringToDate(originalTime,"yyyy-MM-dd HH:mm:ss");
            } catch (Exception e) {
                return ResManager.loadKDString("导入失败:发票签收时间格式错误，请在excel中正确填入发票信息",
                        "InvoiceExcelImportTask_51",
                        "imc-rim-common", new Object[0]);
            }
        }
        String deductionFlag = invoice.getString("deduction_flag");
        String deductionPurpose = invoice.getString("deduction_purpose");
        String authenticateFlag = invoice.getString("authenticate_flag");
        Object selectTime = invoice.get("select_time");
        Object authenticateTime = invoice.get("authenticate_time");
        Object taxPeriod = invoice.get("tax_period");
        String transportDeduction = invoice.getString("transport_deduction");
        String notDeductibleType = invoice.getString("not_deductible_type");

        // For any invoice_status other than "0" on a deductible type, all six deduction fields
        // must be empty.
        if (!"0".equals(invoiceStatus)) {
            if(InputInvoiceTypeEnum.canDeduction(invoice.getLong("invoiceType"))){
                if (!(StringUtils.isEmpty(deductionFlag)
                        && StringUtils.isEmpty(deductionPurpose)
                        && StringUtils.isEmpty(authenticateFlag)
                        && ObjectUtils.isEmpty(selectTime)
                        && ObjectUtils.isEmpty(authenticateTime)
                        && ObjectUtils.isEmpty(taxPeriod))) {
                    return ResManager.loadKDString("导入失败:发票状态为非'正常'状态时，标绿字段不允许填入任何值",
                            "InvoiceExcelImportTask_20",
                            "imc-rim-common", new Object[0]);
                }
            }
        }
        // A deduction purpose requires a deduction_flag other than "0", and an authenticate_flag
        // that is non-empty, not "0", and not the localized unselected text.
        if (StringUtils.isNotEmpty(deductionPurpose)) {
            if ("0".equals(deductionFlag)) {
                return ResManager
                        .loadKDString("导入失败:抵扣状态为'不可抵扣'状态'时,没有抵扣用途",
                                "InvoiceExcelImportTask_21",
                                "imc-rim-common", new Object[0]);
            }
            if (StringUtils.isEmpty(authenticateFlag) || "0".equals(authenticateFlag) || ResManager.loadKDString("未勾选", "InvoiceExcelImportTask_22",
                    "imc-rim-common", new Object[0]).equals(authenticateFlag)) {
                return ResManager
                        .loadKDString("导入失败:抵扣用途不为空时，勾选状态不能为空且不能为‘未勾选’状态",
                                "InvoiceExcelImportTask_23",
                                "imc-rim-common", new Object[0]);
            }
        }
        // Purpose "1", or the localized deduction text, forbids a not-deductible reason.
        if (("1".equals(deductionPurpose) || ResManager.loadKDString("抵扣", "InvoiceExcelImportTask_24", "imc-rim-common", new Object[0]).equals(deductionPurpose)) && StringUtils.isNotEmpty(notDeductibleType)) {
            return ResManager
                    .loadKDString("导入失败:抵扣用途为'抵扣'时，不抵扣原因必须为空",
                            "InvoiceExcelImportTask_25",
                            "imc-rim-common", new Object[0]);
        }


        String taxRate = invoice.getString("tax_rate");
        Double taxRateDouble = 0.0;
        // Only when needCheck is false. "9%" becomes 0.09 and is written back as a Double, while a
        // plain "0.09" is parsed but left as text. Both forms must lie between 0 and 1, so "13"
        // fails the range check and "abc%" fails the format check.
        if (StringUtils.isNotEmpty(taxRate) && !needCheck) {
            try {
                if (taxRate.endsWith("%")) {
                    taxRate = taxRate.substring(0, taxRate.lastIndexOf('%'));
                    taxRateDouble = Double.parseDouble(taxRate);
                    taxRateDouble = taxRateDouble / 100;
                    invoice.put("tax_rate", taxRateDouble);
                } else {
                    taxRateDouble = Double.parseDouble(taxRate);
                }

                if (taxRateDouble > 1 || taxRateDouble < 0) {
                    return ResManager.loadKDString("导入失败:税率格式有误,税率的值只能在0%到100%之间",
                            "InvoiceExcelImportTask_26",
                            "imc-rim-common", new Object[0]);
                }
            } catch (Exception e) {
                return ResManager.loadKDString("导入失败:税率格式有误,税率的格式形如:9%",
                        "InvoiceExcelImportTask_27", "imc-rim-common",
                        new Object[0]);
            }
        }

        String numObj = invoice.getString("num");
        // Only when needCheck is false: num is replaced by its BigDecimal form, and a value
        // transDecimal rejects yields the quantity message.
        if (!ObjectUtils.isEmpty(numObj) && !needCheck) {
            try {
                BigDecimal num = BigDecimalUtil.transDecimal(numObj);
                invoice.put("num", num);
            } catch (Exception e) {
                return ResManager.loadKDString("导入失败:明细数量的格式校验失败",
                        "InvoiceExcelImportTask_28",
                        "imc-rim-common", new Object[0]);
            }
        }

        // getBigDecimal parses each amount; a non-numeric value throws and becomes the format
        // message at the end.
        try {
            BigDecimal effectiveTaxAmount = invoice.getBigDecimal("effective_tax_amount");
            BigDecimal totalTaxAmount = invoice.getBigDecimal("total_tax_amount");
            // Checked only when both values are present and needCheck is false: the effective tax
            // may not exceed the total tax.
            if (!ObjectUtils.isEmpty(effectiveTaxAmount) && !ObjectUtils.isEmpty(totalTaxAmount) && !needCheck) {
                if (totalTaxAmount.compareTo(effectiveTaxAmount) < 0) {
                    return ResManager
                            .loadKDString("导入失败:有效税额只能小于等于税额",
                                    "InvoiceExcelImportTask_29",
                                    "imc-rim-common", new Object[0]);
                }
            }

            BigDecimal invoiceAmount = invoice.getBigDecimal("invoice_amount");
            BigDecimal totalAmount = invoice.getBigDecimal("total_amount");
            if (!ObjectUtils.isEmpty(invoiceAmount) && !ObjectUtils.isEmpty(totalTaxAmount)
                    && !ObjectUtils.isEmpty(totalAmount) && !needCheck) {
                // compareTo ignores scale, so 100.00 + 13.00 matches a total of 113 but not
                // 113.01.
                if (totalAmount.compareTo(invoiceAmount.add(totalTaxAmount)) != 0) {
                    return ResManager
                            .loadKDString("导入失败:价税合计 = 税额 + 不含税金额",
                                    "InvoiceExcelImportTask_30",
                                    "imc-rim-common", new Object[0]);
                }
            }
        } catch (Exception e) {
            return ResManager.loadKDString("导入失败:有效税额，税额，不含税金额或价税合计格式不正确",
                    "InvoiceExcelImportTask_31",
                    "imc-rim-common", new Object[0]);
        }
        // Reached only when every earlier rule passed.
        return checkDeduction(invoice);
    }

    /**
     * Builds a semicolon-separated list of warnings for the unchecked VAT path and never rejects
     * the row; the result is attached as detailTips. Each field read throws a KDBizException with
     * its own text, which the outer catch appends after the generic format message, so the first
     * unreadable field stops the remaining checks. A null invoice gives null, and a row with no
     * problems gives an empty string.
     */
    private String checkDetailRule(JSONObject invoice, BigDecimal maxAmount) {
        if (invoice == null) {
            return null;
        }
        String detailMsg = "";
        // An empty total_amount only adds a warning here; the caller still saves the invoice.
        if (ObjectUtils.isEmpty(invoice.get("total_amount"))) {
            detailMsg = ResManager.loadKDString("价税合计为空;", "InvoiceExcelImportTask_32",
                    "imc-rim-common", new Object[0]);
        }
        try {
            BigDecimal num = null;
            BigDecimal unitPrice = null;
            BigDecimal taxAmount = null;
            BigDecimal taxRate = null;
            String goodsCode = null;
            BigDecimal detailAmount = null;

            try {
                num = invoice.getBigDecimal("num");
            } catch (Exception e) {
                throw new KDBizException(
                        ResManager.loadKDString("获取明细数量出错，数量必须是数字",
                                "InvoiceExcelImportTask_33",
                                "imc-rim-common", new Object[0]));
            }
            try {
                unitPrice = invoice.getBigDecimal("unit_price");
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("获取明细单价出错，单价必须是数字",
                        "InvoiceExcelImportTask_34", "imc-rim-common", new Object[0]));
            }
            try {
                detailAmount = invoice.getBigDecimal("detail_amount");
            } catch (Exception w) {
                throw new KDBizException(
                        ResManager.loadKDString("获取明细金额出错，明细金额必须是数字",
                                "InvoiceExcelImportTask_35",
                                "imc-rim-common", new Object[0]));
            }
            try {
                taxAmount = invoice.getBigDecimal("tax_amount");
            } catch (Exception w) {
                throw new KDBizException(
                        ResManager.loadKDString("获取明细税额出错，明细税额必须是数字",
                                "InvoiceExcelImportTask_36",
                                "imc-rim-common", new Object[0]));
            }
            try {
                taxRate = invoice.getBigDecimal("tax_rate");
            } catch (Exception w) {
                throw new KDBizException(
                        ResManager.loadKDString("获取明细税率出错，税率必须是数字",
                                "InvoiceExcelImportTask_37",
                                "imc-rim-common", new Object[0]));
            }
            try {
                goodsCode = invoice.getString("goods_code");
            } catch (Exception e) {
                throw new KDBizException(
                        ResManager.loadKDString("获取税收分类编码出错，税收分类编码为字符串",
                                "InvoiceExcelImportTask_38",
                                "imc-rim-common", new Object[0]));
            }
            // May clear deduction fields in invoice, so this method also changes what the caller
            // saves next.
            String deductionFlagResult = checkDeductionFlag(invoice);
            if (StringUtils.isNotEmpty(deductionFlagResult)) {
                detailMsg = detailMsg.concat(deductionFlagResult).concat(";");
            }
            // Quantity and unit price must both be present or both be absent; either alone adds a
            // warning, and the products below are then skipped.
            if ((num == null && unitPrice != null) || (num != null && unitPrice == null)) {
                detailMsg = detailMsg.concat(ResManager.loadKDString("数量和单价需同时必填或者同时不填;",
                        "InvoiceExcelImportTask_39", "imc-rim-common", new Object[0]));
            }

            // 校验规则:数量 * 单价 = 金额
            if (num != null && unitPrice != null) {
                // Amount check: num times unit_price, rounded half up to 2 places, must equal
                // detail_amount exactly. 3 × 33.335 = 100.005 rounds to 100.01, so a detail_amount
                // of 100.00 adds the warning. A null detail_amount throws here and ends in the
                // catch.
                BigDecimal multiply = unitPrice.multiply(num).setScale(2, RoundingMode.HALF_UP);
                if (detailAmount.compareTo(multiply) != 0) {
                    detailMsg = detailMsg
                            .concat(ResManager.loadKDString("数量与单价的的乘积不等于金额;",
                                    "InvoiceExcelImportTask_40", "imc-rim-common", new Object[0]));
                }
            }

            // 校验规则:金额 * 税率 = 税额,偏差不超过maxAmount
            if (num != null && unitPrice != null && taxAmount != null && taxRate != null) {
                // Tax check: price times quantity times rate, rounded to 2 places, may differ from
                // tax_amount by at most maxAmount. Price 10, quantity 3 and rate 0.13 give 3.90,
                // so 3.92 passes a tolerance of 0.06 but fails one of 0.01.
                BigDecimal offsetPrice = taxAmount.subtract(
                        unitPrice.multiply(num).multiply(taxRate).setScale(2, BigDecimal.ROUND_HALF_UP));
                if (offsetPrice.abs().compareTo(maxAmount) > 0) {
                    detailMsg = detailMsg.concat(String.format(
                            ResManager.loadKDString("计算的税额与实际填入的税额的偏差值超过了%s;", "InvoiceExcelImportTask_41",
                                    "imc-rim-common", new Object[0]),
                            maxAmount.toPlainString()));
                }
            }
            // A goods code must be 19 characters long and is looked up by mergecode in
            // er_taxclasscode. An unknown code, or a tax rate that differs from the stored one,
            // adds a warning, and the lookup runs even when the length is wrong.
            if (StringUtils.isNotBlank(goodsCode)) {
                if (goodsCode.length() != 19) {
                    detailMsg = detailMsg
                            .concat(ResManager.loadKDString("税收分类编码应该为19位长度;",
                                    "InvoiceExcelImportTask_42", "imc-rim-common", new Object[0]));
                }
                QFilter goodsCodeFilter = new QFilter("mergecode", "=", goodsCode);
                DynamicObject taxRateCodeObj = QueryServiceHelper.queryOne("er_taxclasscode",
                        "id, mergecode, name, taxrate", new QFilter[] {goodsCodeFilter});
                if (ObjectUtils.isEmpty(taxRateCodeObj)) {
                    detailMsg = detailMsg.concat(ResManager.loadKDString("数据库中找不到该税收分类编码",
                            "InvoiceExcelImportTask_43", "imc-rim-common", new Object[0]));
                } else {
                    if (taxRate != null && taxRate.compareTo(taxRateCodeObj.getBigDecimal("taxrate")) != 0) {
                        detailMsg = detailMsg.concat(ResManager.loadKDString("录入的税率与数据库中该税收分类编码的下的税率不一致;",
                                "InvoiceExcelImportTask_44", "imc-rim-common", new Object[0]));
                    }
                }
            }
        } catch (Exception e) {
            detailMsg = detailMsg.concat(String.format(
                    ResManager.loadKDString(
                            "数量，单价，金额，税率，税收分类编码或税额的格式不正确;错误明细：%1$s",
                            "InvoiceExcelImportTask_45",
                            "imc-rim-common", new Object[0]),
                    e.getMessage()));
        }

        return detailMsg;
    }

    /**
     * Applies only to deductible types. It asks DeductionConstant whether the invoice can be
     * deducted, based on its status, date, tax amounts and type. When the user entered "1" and the
     * system answers "0", the six deduction fields are cleared in invoice and a note is returned;
     * every other case returns null and leaves invoice unchanged.
     */
    private String checkDeductionFlag(JSONObject invoice) {
        Long invoiceType = invoice.getLong("invoiceType");
        // 1、判断该发票是否可以进项抵扣
        if (InputInvoiceTypeEnum.canDeduction(invoiceType))
        {
            String userDeductionFlag = invoice.getString("deduction_flag");
            // 2、拼装发票抵扣标识判断参数
            JSONObject invoiceParam = new JSONObject();
            invoiceParam.put("invoiceStatus", invoice.getString("invoice_status"));
            // The invoice date is passed as yyyy-MM-dd, and only when present.
            if(!ObjectUtils.isEmpty(invoice.getDate("invoice_date"))){
                invoiceParam.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date"), "yyyy-MM-dd"));
            }
            invoiceParam.put("totalTaxAmount", invoice.get("total_tax_amount"));
            invoiceParam.put("taxAmount", invoice.get("tax_amount"));
            invoiceParam.put("invoiceType", invoiceType);

            String sysDeductionFlag = DeductionConstant.canBeDeductionForTaxInvoice(invoiceParam);
            if ("1".equals(userDeductionFlag) && "0".equals(sysDeductionFlag)){
                // 3、清空抵扣标识相关字段
                invoice.put("deduction_purpose", "");
                invoice.put("not_deductible_type", "");
                invoice.put("authenticate_flag", "");
                invoice.put("select_time", null);
                invoice.put("authenticate_time", null);
                invoice.put("tax_period", "");
                return ResManager.loadKDString("系统判断该发票不可抵扣，与填入的值不符，保存该发票时已自动清除标绿字段的内容", "InvoiceExcelImportTask_46",
                        "imc-rim-common", new Object[0]);
            }
        }
        return null;
    }

    /**
     * Enforces the fields each authenticate_flag needs: "4" needs tax_period and
     * deduction_purpose, "1" also needs select_time, and "2" and "3" also need authenticate_time.
     * A transport_deduction of "1" or "2" needs tax_period. The first missing group returns its
     * message, otherwise null; other flag values pass unchecked.
     */
    private String checkDeduction(JSONObject invoice) {
        if ("4".equals(invoice.getString("authenticate_flag"))) {
            if (ObjectUtils.isEmpty(invoice.getString("tax_period"))
                     || ObjectUtils.isEmpty(invoice.getString("deduction_purpose"))) {
                return ResManager.loadKDString("导入失败:预勾选状态,抵扣用途和税期均不允许为空",
                        "InvoiceExcelImportTask_47",
                        "imc-rim-common", new Object[0]);
            }
        }
        if ("1".equals(invoice.getString("authenticate_flag"))) {
            if (ObjectUtils.isEmpty(invoice.getDate("select_time"))
                     || ObjectUtils.isEmpty(invoice.getString("tax_period"))
                     || ObjectUtils.isEmpty(invoice.getString("deduction_purpose"))) {
                return ResManager.loadKDString("导入失败:已勾选状态,抵扣用途，勾选时间和税期均不允许为空",
                        "InvoiceExcelImportTask_48",
                        "imc-rim-common", new Object[0]);
            }
        }
        if ("2".equals(invoice.getString("authenticate_flag"))
                || "3".equals(invoice.getString("authenticate_flag"))) {
            if (ObjectUtils.isEmpty(invoice.getDate("select_time"))
                    || ObjectUtils.isEmpty(invoice.getString("tax_period"))
                    || ObjectUtils.isEmpty(invoice.getString("deduction_purpose"))
                    || ObjectUtils.isEmpty( invoice.getDate("authenticate_time"))) {
                return ResManager.loadKDString("导入失败:认证状态,抵扣用途，勾选时间，税期和认证时间均不允许为空",
                        "InvoiceExcelImportTask_49",
                        "imc-rim-common", new Object[0]);
            }
        }
        if ("1".equals(invoice.getString("transport_deduction")) || "2".equals(invoice.getString("transport_deduction"))) {
            if (ObjectUtils.isEmpty(invoice.getString("tax_period"))) {
                return ResManager.loadKDString("导入失败:旅客运输抵扣为预抵扣或已抵扣时，抵扣税期不能为空",
                        "InvoiceExcelImportTask_50",
                        "imc-rim-common", new Object[0]);
            }
        }
        return null;
    }


    /**
     * 将导入任务信息存入缓存
     *
     * @param fileImportResult 任务导入映射信息
     */
    private void cacheImportResult(JSONObject fileImportResult) {
        // Only fills the given object with the file name, upload time and operator id from rc; the
        // caller writes it to the cache.
        fileImportResult.put("excel_name", fileName);
        fileImportResult.put("upload_time", new Date());
        fileImportResult.put("operate_user", rc.getUserId());
    }

    /**
     * Returns false when a type's required fields are blank. The general, transport, boat, taxi,
     * road-bridge and financial types need code, number, date and total. Train tickets need train
     * number, sequence, travel date, total and passenger; air tickets need e-ticket and print
     * numbers, date and total. Quota invoices need code, number and total, and tax proofs need
     * proof number, date, total and buyer tax number. HGJKS needs declaration number, date and
     * total tax, and the two fully digital types need number, date and total. Other types always
     * pass.
     */
    private Boolean checkRequiredParam(JSONObject fieldObject, Long invoiceType) {
        Boolean checkFlag = true;
        if ((InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType))
                && (StringUtils.isBlank(fieldObject.getString("invoice_code")) || StringUtils.isBlank(fieldObject.getString("invoice_no"))
                || StringUtils.isBlank(fieldObject.getString("invoice_date")) || StringUtils.isBlank(fieldObject.getString("total_amount")))) {
            checkFlag = false;
        }
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)){
            if (StringUtils.isBlank(fieldObject.getString("train_num")) || StringUtils.isBlank(fieldObject.getString("sequence_no")) ||
                    StringUtils.isBlank(fieldObject.getString("travel_date")) || StringUtils.isBlank(fieldObject.getString("total_amount")) ||
                    StringUtils.isBlank(fieldObject.getString("passenger_name"))){
                checkFlag = false;
            }
            // 赋值主表时间用于查询入池使用
            if (checkFlag) {
                fieldObject.put("invoice_date", fieldObject.getString("travel_date"));
            }
        }
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)
                && (StringUtils.isBlank(fieldObject.getString("eticket_no")) || StringUtils.isBlank(fieldObject.getString("print_num"))
                || StringUtils.isBlank(fieldObject.getString("invoice_date"))|| StringUtils.isBlank(fieldObject.getString("total_amount")))) {
            checkFlag = false;
        }
        if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)
                && (StringUtils.isBlank(fieldObject.getString("invoice_code")) || StringUtils.isBlank(fieldObject.getString("invoice_no"))
                || StringUtils.isBlank(fieldObject.getString("total_amount")))) {
            checkFlag = false;
        }
        if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)
                && (StringUtils.isBlank(fieldObject.getString("tax_paid_proof_no")) || StringUtils.isBlank(fieldObject.getString("invoice_date"))
                || StringUtils.isBlank(fieldObject.getString("total_amount")) || StringUtils.isBlank(fieldObject.getString("buyer_tax_no")))) {
            checkFlag = false;
        }
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
                && (StringUtils.isBlank(fieldObject.getString("custom_declaration_no")) || StringUtils.isBlank(fieldObject.getString("invoice_date")) ||
                StringUtils.isBlank(fieldObject.getString("total_tax_amount")))) {
            checkFlag = false;
        }
        if((InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType))
                && (StringUtils.isBlank(fieldObject.getString("invoice_no")) || StringUtils.isBlank(fieldObject.getString("invoice_date"))
                || StringUtils.isBlank(fieldObject.getString("total_amount")))) {
            checkFlag = false;
        }

        // 电票模板中留了total_amount属性 需要赋值给海关缴款书用查询
        if (checkFlag && InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            if (!ObjectUtils.isEmpty(fieldObject.get("total_tax_amount"))) {
                fieldObject.put("total_amount", fieldObject.get("total_tax_amount"));
            }
        }

        return checkFlag;
    }

    /**
     * Replaces the invoice's excel-sourced expense links. When serial number, document number and
     * status are all present, it deletes the existing rim_expense_relation rows with that serial
     * number and resource "1" and creates one relation per listed document number. It then has
     * ExpenseService refresh the invoice's main record. If any of the three is missing, the
     * existing links are left untouched.
     */
    private void saveExpense(JSONObject invoice) {
        String serialNo = invoice.getString("serial_no");
        String expenseNum = invoice.getString("expense_num");
        String expenseStatus = invoice.getString("expense_status");
        if (StringUtils.isBlank(serialNo) || StringUtils.isBlank(expenseNum) || StringUtils.isBlank(expenseStatus)) {
            return;
        }

        String excelresource = "1";
        // 清理旧数据
        QFilter serialFilet = new QFilter("serial_no", "=", serialNo);
        QFilter resourceFilet = new QFilter("resource", "=", excelresource);
        DeleteServiceHelper.delete("rim_expense_relation", new QFilter[]{serialFilet, resourceFilet});

        // A value such as "B1,B2" gives two relations that share the row's status.
        String[] expenseNums = getExpenseNums(expenseNum);
        List<Map<String, String>> addExpenseList = addExpense(expenseNums, expenseStatus, excelresource);
        List<DynamicObject> realtionList = new ArrayList<>(addExpenseList.size());
        for (Map<String, String> map : addExpenseList) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
            obj.set("expense_id", map.get("expense_id"));
            obj.set("expense_type", map.get("expense_type"));
            obj.set("serial_no", serialNo);
            obj.set("resource", excelresource);
            obj.set("expense_num", map.get("expense_num"));
            obj.set("status", expenseStatus);
            realtionList.add(obj);
        }
        SaveServiceHelper.save(realtionList.toArray(new DynamicObject[0]));
        // 更新发票主表状态
        ExpenseService expenseService = new ExpenseService();
        List<String> serialList = new ArrayList<>(1);
        serialList.add(serialNo);
        expenseService.updateInvoiceMain(serialList, null);

    }

    /**
     * Resolves each document number to an rim_expense record with resource "1". When none exists,
     * it creates and saves one with a new id, type invoice_pool_enter, and the current user and
     * org. The status argument is stored only on new records. The returned list keeps the input
     * order, with one map per number.
     */
    private List<Map<String, String>> addExpense(String[] expenseNums, String status, String resource) {
        List<Map<String, String>> list = new ArrayList<>(expenseNums.length);
        if (expenseNums == null || expenseNums.length <= 0) {
            return list;
        }
        QFilter fileter1 = new QFilter("expense_num", "in", expenseNums);
        QFilter fileter2 = new QFilter("resource", "=", "1");
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_expense",
                "expense_id,expense_num, expense_type", new QFilter[]{fileter1, fileter2});
        Map<String, DynamicObject> expneseMap = new HashMap<>(collect.size());
        collect.forEach(obj -> expneseMap.put(obj.getString("expense_num"), obj));
        DynamicObject expenseObject;
        for (String num : expenseNums) {
            expenseObject = expneseMap.get(num);
            if (expenseObject == null) {
                expenseObject = BusinessDataServiceHelper.newDynamicObject("rim_expense");
                expenseObject.set("create_time", new Date());
                expenseObject.set("update_time", new Date());
                expenseObject.set("expense_num", num);
                expenseObject.set("expense_id", UUID.randomUUID());
                expenseObject.set("expense_type", "invoice_pool_enter");
                expenseObject.set("status", status);
                expenseObject.set("resource", resource);
                expenseObject.set("creator_id", RequestContext.get().getCurrUserId());
                expenseObject.set("creator_name", RequestContext.get().getUserName());
                expenseObject.set("orgid", RequestContext.get().getOrgId());
                SaveServiceHelper.save(new DynamicObject[]{expenseObject});
            }
            Map<String, String> map = new HashMap<>(4);
            map.put("expense_id", expenseObject.getString("expense_id"));
            map.put("expense_type", expenseObject.getString("expense_type"));
            map.put("expense_num", num);
            list.add(map);
        }
        return list;
    }


    /**
     * Splits on the ASCII comma if one appears after the first character, else on the full-width
     * comma, else returns the whole text. Parts are not trimmed, so "B1, B2" yields "B1" and "
     * B2", and a text whose only comma is its first character stays whole.
     */
    private String[] getExpenseNums(String expenseNum) {
        if (expenseNum.indexOf(",") > 0) {
            return expenseNum.split(",");
        } else if (expenseNum.indexOf("，") > 0) {
            return expenseNum.split("，");
        }
        return new String[] {expenseNum};
    }

    /**
     * Replaces the voucher link of one invoice. It needs a serial number, a vouch_no and a Date
     * account_date, then deletes the rim_vouch_relation rows for that billid with bill_type "2"
     * and the same resource. It inserts one new row and has VoucherService refresh the main
     * record, reading nothing but its argument.
     */
    private static void saveVouch(JSONObject invoice) {
        String serialNo = invoice.getString("serial_no");
        String resource = invoice.getString("resource");
        String vouchNo = invoice.getString("vouch_no");
        Date accountDate = invoice.getDate("account_date");
        if (StringUtils.isBlank(serialNo) || StringUtils.isBlank(vouchNo) || ObjectUtils.isEmpty(accountDate)) {
            return;
        }
        // 清理旧数据
        QFilter serialFilet1 = new QFilter("billid", "=", serialNo);
        QFilter serialFilet2 = new QFilter("bill_type", "=", "2");
        QFilter resourceFilet = new QFilter("resource", "=", resource);
        DeleteServiceHelper.delete("rim_vouch_relation", new QFilter[]{serialFilet1, serialFilet2, resourceFilet});

        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_vouch_relation");
        obj.set("billid", serialNo);
        obj.set("bill_type", "2");
        obj.set("resource", resource);
        obj.set("vouch_no", vouchNo);
        obj.set("account_date", accountDate);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        // 更新发票主表状态
        VoucherService voucherService = new VoucherService();
        JSONArray serialList = new JSONArray();
        serialList.add(serialNo);
        voucherService.updateInvoiceMain(serialList);
    }

    /**
     * 填装增值税专有属性
     *
     * @param fieldObject
     * @param invoice
     */
    private void setVATProperties(JSONObject fieldObject, JSONObject invoice) {
        // Copies the row's snake_case fields onto the verified data under its camelCase keys. The
        // deduction flags, times, tax period, resource, org, tax_org and effective tax always
        // overwrite, while deduction purpose and transport deduction are filled in only when the
        // check result left them blank; allowDeduction "1" is set last.
        invoice.put("deductionFlag", fieldObject.get("deduction_flag"));
        invoice.put("selectTime", fieldObject.get("select_time"));
        invoice.put("authenticateFlag", fieldObject.get("authenticate_flag"));
        invoice.put("authenticateTime", fieldObject.get("authenticate_time"));
        invoice.put("taxPeriod", fieldObject.get("tax_period"));
        invoice.put("resource", fieldObject.get("resource"));
        invoice.put("org_id", fieldObject.get("org"));

        // 收票方信息
        invoice.put("tax_org", fieldObject.get("tax_org"));

        // 有效税额
        invoice.put("effectiveTaxAmount", fieldObject.getBigDecimal("effective_tax_amount"));
        if (StringUtils.isNotBlank(fieldObject.getString("deduction_purpose"))
                && StringUtils.isBlank(invoice.get("deductionPurpose"))) {
            invoice.put("deductionPurpose", fieldObject.getString("deduction_purpose"));
        }
        if (StringUtils.isNotBlank(fieldObject.getString("transport_deduction"))
                && StringUtils.isBlank(invoice.get("transportDeduction"))) {
            invoice.put("transportDeduction", fieldObject.getString("transport_deduction"));
        }
        // 允许修改抵扣标识
        invoice.put("allowDeduction", "1");
    }

	public static Log getLogger() {
		return logger;
	}

	/**
	 * The logger is a static field, so replacing it affects every instance.
	 */
	public static void setLogger(Log logger) {
		InvoiceExcelImportTask.logger = logger;
	}

	public RequestContext getRc() {
		return rc;
	}

	public void setRc(RequestContext rc) {
		this.rc = rc;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * A fileName set before run feeds the status entry, the export file name and each checked
	 * invoice's fileName.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
