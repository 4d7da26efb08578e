/*
 * Imports invoice data from uploaded Excel workbooks in three layouts: check templates whose first
 * cell names the invoice-code column, standard data templates whose first cell holds '#'-separated
 * parameters, and tax-bureau export workbooks recognised by their sheet names. getResolveResult
 * reads the first cell to choose a layout. Check-template sheets go through
 * resolveExcelCheckModel, which either checks each row with SimplyCheckService or saves non-VAT
 * rows directly, sending per-row progress to an IRecognitionListener; standard templates are
 * handed to background import tasks. getResolveTaxExcelResult groups sheets by plain or numbered
 * names, turns them into JSON rows with analyzeTaxExcel, buckets detail rows by
 * TaxInvoiceExcelImportTask.getUniqueKey and queues one TaxInvoiceExcelImportTask per main sheet.
 * The thread pool and the collect service are static, so every call and thread shares them.
 */
package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.InvoiceExcelImportTask;
import kd.imc.rim.common.invoice.collector.TaxInvoiceExcelImportTask;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognition.impl.ExcelResolveTask;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.invoice.recognition.listener.RecognitionListenerResult;
import kd.imc.rim.common.invoice.save.ExcelInvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Excel发票导入：解析查验模板、标准数据模板以及税局导出模板。
 */
public class ExcelInvoiceUploadHelper {

    private static Log logger = LogFactory.getLog(ExcelInvoiceUploadHelper.class);

    /**
     * Fixed pool of 12 threads shared by every call; getResolveResult submits one ExcelResolveTask
     * per standard-template sheet here and hands the resulting futures to InvoiceExcelImportTask.
     */
    private static ThreadPool excelThreadPool = ThreadPools.newFixedThreadPool("excelResolveThread", 12);

    /**
     * Single instance shared by all calls, used to mark air and train ticket changes and to save
     * checked invoices.
     */
    private static InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    /**
     * Entry point for check and standard templates. The returned object always has successData and
     * failData arrays, and the input stream is closed in the finally block on every path. The
     * listener is served exactly once at the end: either by the per-row events of the check path,
     * by the explicit closeModule call on the standard path, or by the finally block when neither
     * of those has run.
     */
    public static JSONObject getResolveResult(InputStream fileInputStream, JSONObject fileParam, IRecognitionListener recognitionListener, JSONObject paramResult) {
        if (paramResult == null) {
            paramResult = new JSONObject();
        }
        // The standard-template branches below unbox this flag, so fileParam must carry isAdmin
        // whenever such a template may arrive.
        Boolean isAdmin = fileParam.getBoolean("isAdmin");
        String fileName = fileParam.getString("fileName");
        String fileUrl = fileParam.getString("fileUrl");
        // Only the check path fills this list; on the standard path it stays empty, so the default
        // result built at the end carries no rows.
        JSONArray checkParamList = new JSONArray();
        Workbook workbook = null;
        // Set once the listener has already received its final event, or once the check path has
        // sent per-row events itself, so that the finally block does not send a second closing
        // event.
        Boolean closeFlag = Boolean.FALSE;
        try {
            // WorkbookFactory detects the xls or xlsx format from the stream content; an
            // unreadable file surfaces as an IOException, which is wrapped below.
            workbook = WorkbookFactory.create(fileInputStream);
            int excelType = 0;
            if (workbook != null) {
                //excel模板中sheet的数量
                int sheetCounts = workbook.getNumberOfSheets();
                Sheet firstSheet = workbook.getSheetAt(0);
                if (firstSheet == null) {
                    throw new MsgException("0001", ResManager.loadKDString("导入的数据格式有误(sheet信息为空)，请按照下载的excel模板填写", "ExcelInvoiceUploadHelper_0", "imc-rim-common"));
                }
                Row firstRow = firstSheet.getRow(0);
                if (firstRow == null || firstRow.getCell(0) == null) {
                    throw new MsgException("0001",
                            String.format(ResManager.loadKDString("导入的数据格式有误（%1$s的首行信息为空），请按照下载的excel模板填写", "ExcelInvoiceUploadHelper_1", "imc-rim-common"), firstSheet));
                }
                // The first cell must be a text cell; POI throws when getStringCellValue is called
                // on a numeric cell, so the format error below is never reached for that case.
                String tableParamStr = firstRow.getCell(0).getStringCellValue();
                // The segment count picks the layout: "a#b#c" gives 3 segments and a standard
                // template, a lone header containing 发票代码 gives 1 segment and a check template,
                // and "abc" gives an error. String.split drops trailing empty segments, so "a#"
                // counts as one segment.
                String[] tableParams = tableParamStr.split("#");
                if (tableParams.length >= 2) {
                    //标准数据模板的解析
                    excelType = 2;
                } else {
                    if (tableParams.length == 1 && tableParams[0].trim().contains("发票代码")) {
                        //是查验excel模板
                        excelType = 1;
                    } else {
                        throw new MsgException("0001", ResManager.loadKDString("导入的数据格式有误（无法根据首行参数内容解析excel文件），请按照下载的excel模板填写", "ExcelInvoiceUploadHelper_2", "imc-rim-common"));
                    }
                }
                logger.info("excel模板类型:" + excelType);
                // Callers that pass source full_pool accept only standard templates, so a check
                // template is rejected here before any row is processed.
                String source = paramResult.getString("source");
                if (paramResult != null && excelType != 2 && "full_pool".equals(source)) {
                    throw new MsgException("0001", ResManager.loadKDString("引入模板错误，请在【引入发票】处下载正确的模板", "ExcelInvoiceUploadHelper_3", "imc-rim-common"));
                }
                // The check path returns its own result directly; resolveExcelCheckModel has
                // already reported each row to the listener, which is why closeFlag is set and no
                // closing event follows.
                if (excelType == 1) {
                    JSONObject recognitionResultData = resolveExcelCheckModel(checkParamList, workbook, fileParam, recognitionListener);
                    logger.info("查验模板查验结果:" + recognitionResultData.getJSONArray("successData"));
                    closeFlag = Boolean.TRUE;
                    return recognitionResultData;
                }
                // Each sheet whose first cell has at least three '#' segments is parsed on the
                // pool unless the third segment is demo. That segment is the sheet id and maps to
                // the sheet's workbook index, so a repeated id keeps only the last index while
                // both sheets are still submitted.
                if (excelType == 2 && isAdmin) {
                    // Sizes are only initial capacities; for example, a single-sheet workbook
                    // gives capacity 0, which is legal and grows on add.
                    List<Future<JSONObject>> futureList = new ArrayList<>(sheetCounts - 1);
                    Map<String, Integer> sheetIndexMap = new HashMap<>(sheetCounts);
                    //以下解析excel发票数据模板
                    for (int i = 0; i < sheetCounts; i++) {
                        //excel表格页
                        Sheet sheet = workbook.getSheetAt(i);
                        //获取表头中参数
                        Row tableRow = sheet.getRow(0);
                        //首行第三段为demo的sheet不解析
                        String entityNameStr = tableRow == null ? "" : getStringValueFromCell(tableRow.getCell(0));
                        // Example: a first cell "x#y#special" registers id special, "x#y#demo" is
                        // skipped as a sample sheet, and "x#y" is ignored because it has only two
                        // segments.
                        if (entityNameStr != null && entityNameStr.split("#").length >= 3) {
                            if (!"demo".equals(entityNameStr.split("#")[2].trim())) {
                                sheetIndexMap.put(entityNameStr.split("#")[2].trim(), i);
                                ExcelResolveTask task = new ExcelResolveTask(sheet);
                                Future<JSONObject> future = excelThreadPool.submit(task);
                                futureList.add(future);
                            }
                        }
                    }
                    // Status "1" blocks a new import while a previous one is still running. The
                    // check happens after the sheet tasks have been queued; the thrown exception
                    // reaches the finally block, which sends the closing event because closeFlag
                    // is still false.
                    String excelImportStatus = InvoiceExcelImportTask.getExcelImportStatus();
                    if ("1".equals(excelImportStatus)) {
                        throw new MsgException(ResManager.loadKDString("当前还有发票尚未引入完成，请您耐心等候，所有发票引入完成后可再次引入", "ExcelInvoiceUploadHelper_4", "imc-rim-common"));
                    }
                    // The request context is passed along so the task can run on another thread.
                    // The workbook is handed over and is not closed anywhere in this method.
                    InvoiceExcelImportTask invoiceExcelImportTask = new InvoiceExcelImportTask(RequestContext.get(), futureList, fileName, fileUrl, workbook, sheetIndexMap);
                    ThreadPools.executeOnce("invoice_excel_import_task", invoiceExcelImportTask);
                    // The listener gets an empty closing event right away, because the rows are
                    // imported in the background; the tip text tells the user where to see the
                    // results.
                    closeModule(recognitionListener, fileUrl, fileName);
                    closeFlag = Boolean.TRUE;
                }
                // Non-admins are rejected only after the layout has been recognised; the finally
                // block still notifies the listener.
                if (excelType == 2 && !isAdmin) {
                    throw new MsgException(ResManager.loadKDString("只有管理员才有权限执行全票池的引入操作", "ExcelInvoiceUploadHelper_5", "imc-rim-common"));
                }
                // The tip is written into the caller's paramResult rather than into the return
                // value. When the caller passed null, the tip goes into the local replacement
                // object and the caller never sees it.
                paramResult.put("tipDescription",
                        ResManager.loadKDString("发票正在处理中，请您耐心等待！您可以点击【查看发票引入结果】查看进度并下载结果", "ExcelInvoiceUploadHelper_6", "imc-rim-common"));
            }

            JSONObject resultData = new JSONObject();
            resultData.put("successData", checkParamList);
            resultData.put("failData", new JSONArray());
            return resultData;
        } catch (IOException e) {
            logger.error("解析excel异常：", e);
            throw new MsgException(e, String.format(ResManager.loadKDString("导入的数据格式有误，请按照下载的excel模板填写：%1$s", "ExcelInvoiceUploadHelper_7", "imc-rim-common"), e.getMessage()));
        } finally {
            // The stream is closed quietly on success and failure alike, so callers must not reuse
            // it.
            if (!closeFlag) {
                closeModule(recognitionListener, fileUrl, fileName);
            }
            IOUtils.closeQuietly(fileInputStream);
        }
    }

    /**
     * Reports progress 1 of 1 with an empty invoice list; it does nothing when no listener is
     * given.
     */
    private static void closeModule(IRecognitionListener recognitionListener, String fileUrl, String fileName) {
        if (recognitionListener != null) {
            RecognitionListenerResult recognitionListenerResult = new RecognitionListenerResult();
            recognitionListenerResult.setFileUrl(fileUrl);
            recognitionListenerResult.setFileName(fileName);
            recognitionListenerResult.setRecognitionSize(1);
            recognitionListenerResult.setRecognitionIndex(1);
            recognitionListenerResult.setRecognitionInvoice(new JSONArray());
            recognitionListener.handle(recognitionListenerResult);
        }
    }

    /**
     * 查验excel识别结果
     *
     * @param checkParamList 查验识别返回的参数
     * @param fileParam      文件参数信息
     * @return 识别结果
     */
    private static JSONObject resolveExcelCheckModel(JSONArray checkParamList, Workbook workbook, JSONObject fileParam,
                                                     IRecognitionListener recognitionListener) {
        // Works in two passes over the sheets. The first pass only counts data rows, which gives
        // the progress total and enforces the row limit before anything is checked or saved. The
        // second pass checks or saves each row and sends one listener event per row.
        int sheetCounts = workbook.getNumberOfSheets();
        JSONObject recognitionResult = new JSONObject();
        JSONArray failResultData = new JSONArray();
        JSONArray recognitionResultData = new JSONArray();
        String fileName = fileParam.getString("fileName");
        String fileUrl = fileParam.getString("fileUrl");
        String resource = fileParam.getString("resource");
        String inputResource = fileParam.getString("inputResource");
        int allSumSize = 0;
        // 预处理：获取所有sheet的总行数
        for (int sheetIndex = 0; sheetIndex < sheetCounts; sheetIndex++) {
            Sheet sheet = workbook.getSheetAt(sheetIndex);
            // Physical rows count only rows that exist, so blank gaps are not counted; a sheet
            // with fewer than 2 rows holds at most a header and adds nothing.
            int sheetRows = sheet.getPhysicalNumberOfRows();
            if (sheetRows < 2) {
                continue;
            }
            Row firstRow = sheet.getRow(0);
            if (firstRow == null) {
                continue;
            }

            Cell firstCell = firstRow.getCell(0);
            String title = getStringValueFromCell(firstCell);
            // A title with fewer than three '#' segments marks a check sheet with one header row;
            // any other title marks a non-VAT data template with four header rows. Example: a
            // check sheet with 101 physical rows adds 100, and a data template with 54 physical
            // rows adds 50.
            if (StringUtils.isEmpty(title) || ArrayUtils.isEmpty(title.split("#")) || title.split("#").length < 3) {
                // 说明是识别模板
                allSumSize += (sheetRows - 1);
            } else {
                // 是非增值税发票导入模板
                allSumSize += (sheetRows - 4);
            }
            // The limit is applied to the running total after each sheet: sheets of 250 and 160
            // data rows reach 410 at the second sheet and throw before any row is processed.
            if (allSumSize > 400) {
                throw new MsgException("0001", ResManager.loadKDString("excel数据内容不能超过200行", "ExcelInvoiceUploadHelper_8", "imc-rim-common"));
            }
        }

        // Running progress counter shared by all sheets; it rises by one for each reported row and
        // is sent alongside allSumSize.
        int index = 0;
        for (int sheetIndex = 0; sheetIndex < sheetCounts; sheetIndex++) {
            //excel表格页
            Sheet sheet = workbook.getSheetAt(sheetIndex);
            int sheetRows = sheet.getPhysicalNumberOfRows();
            if (sheetRows < 2) {
                continue;
            }
            Row firstRow = sheet.getRow(0);
            if (firstRow == null) {
                continue;
            }
            //获取表头中识别类型参数
            Cell firstCell = firstRow.getCell(0);
            String title = getStringValueFromCell(firstCell);
            if (!StringUtils.isEmpty(title) && !ArrayUtils.isEmpty(title.split("#")) && title.split("#").length >= 3) {
                if (ArrayUtils.isEmpty(title.split(",")) || title.split("#").length < 3) {
                    continue;
                }
                // 解析非增值税发票数据模板
                ExcelResolveTask task = new ExcelResolveTask(sheet);
                JSONObject sheetDataJSON;
                try {
                    sheetDataJSON = task.call();
                } catch (Exception e) {
                    logger.error("处理非增值税发票失败，excel首行信息:" + title, e);
                    continue;
                }
                String sheetId = sheetDataJSON.getString("sheetId");
                JSONArray tableArray = sheetDataJSON.getJSONArray("data");
                if (CollectionUtils.isEmpty(tableArray)) {
                    continue;
                }
                // Each data-template sheet is limited to 200 parsed rows; rows from earlier sheets
                // have already been handled by the time this throws.
                if (tableArray.size() > 200) {
                    logger.info("处理非增值税发票(" + sheetId + ")失败，数据不能超过200行" + title);
                    throw new MsgException("0001",
                            String.format(ResManager.loadKDString("excel数据内容不能超过200行, 超行sheet:%1$s",
                                    "ExcelInvoiceUploadHelper_12", "imc-rim-common"), sheet.getSheetName()));
                }

                // Declared outside the row loop. It stays null for the general and special sheet
                // ids and is otherwise parsed from the numeric sheet id; a non-numeric id outside
                // the try block throws NumberFormatException out of this method.
                Long invoiceType = null;
                for (int i = 0; i < tableArray.size(); i++) {
                    Object tableObject = tableArray.get(i);
                    // Serialising and re-parsing gives an independent JSONObject for the row, so
                    // the edits below work on that object.
                    JSONObject fieldObject = JSONObject.parseObject(JSONObject.toJSONString(tableObject));
                    // Fresh arrays for each row, so each listener event carries only the current
                    // row.
                    JSONArray successData = new JSONArray();
                    JSONArray failData = new JSONArray();
                    // Rows that ExcelResolveTask flagged as unparsable are reported as failed with
                    // their resolve message and are never saved; the null test avoids unboxing a
                    // missing flag.
                    if (fieldObject.getBoolean("isResolveError") != null && fieldObject.getBoolean("isResolveError")) {
                        //解析发生异常的数据，不进行保存
                        fieldObject.put("reason", fieldObject.getString("resolveErrorMsg"));
                        failData.add(fieldObject);
                        index++;
                        sendRecognitionResult(recognitionListener, successData, failData, fileUrl, fileName, index, allSumSize);
                        failResultData.add(fieldObject);
                        continue;
                    }
                    if (!"general".equals(sheetId) && !"special".equals(sheetId)) {
                        invoiceType = Long.parseLong(sheetId);
                    }
                    JSONObject saveResult = new JSONObject();
                    fieldObject.put("invoiceType", invoiceType);
                    // 必填参数校验，不通过时不保存，记为导入失败
                    Boolean checkFlag = checkRequiredParam(fieldObject, invoiceType);
                    if (checkFlag) {
                        fieldObject.put("inputResource", inputResource);
                        // 转换日期
                        String invoiceDateStr = fieldObject.getString("invoice_date");
                        Date invoiceDate = null;
                        // 保存发票
                        ExcelInvoiceSaveService excelInvoiceSaveService = new ExcelInvoiceSaveService(invoiceType);
                        try {
                            // invoice_date must be eight digits in yyyyMMdd order. A parse failure
                            // jumps to the catch below, leaving invoiceDate null.
                            invoiceDate = DateUtils.stringToDate(invoiceDateStr, "yyyyMMdd");
                            //先校验是否发票存在
                            excelInvoiceSaveService.checkInvoiceExist(fieldObject);

                            // For air and train tickets, setTicketChange fills ticketChanges. A
                            // refund-fee endorsement with ticketChanges "1" counts as a rebook,
                            // and such rows, like international rows (flag "2"), get a zero total
                            // tax instead of defaults.
                            if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                                invoiceCollectService.setTicketChange(fieldObject);
                                String ticketChanges = fieldObject.getString("ticketChanges");
                                String endorsement = fieldObject.getString("endorsement");
                                boolean isRebook = ("退票费".equals(endorsement) || "退票手续费".equals(endorsement)) && "1".equals(ticketChanges);

                                String internationalFlag = CommonUtils.getJsonValue(fieldObject, String.class, "internationalFlag", "international_flag");
                                if ("2".equals(internationalFlag) || isRebook) {
                                    //国际票或退票费跳过默认值
                                    fieldObject.put("total_tax_amount", BigDecimal.ZERO);
                                } else {
                                    //填充默认值
                                    fieldObject = excelInvoiceSaveService.fillDefaultInvoice(fieldObject);
                                }
                            }
                            // 增加接收来源
                            fieldObject.put("resource", resource);

                            // When the request names an organisation, it overrides any org value
                            // already on the row.
                            Long requestOrg = fileParam.getLong("orgId");
                            if (requestOrg != null) {
                                fieldObject.put("org", requestOrg);
                            }
                            String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                            // With verify_save set to "0", the row is saved with delete "2";
                            // checked invoices further down follow the same rule.
                            if ("0".equals(verifySaveFlag)) {
                                fieldObject.put("delete", "2");
                            }

                            saveResult = excelInvoiceSaveService.save(fieldObject);
                            saveResult.put("invoiceType", invoiceType);
                            successData.add(saveResult);

                        } catch (Exception e) {
                            // On failure the row is added to failData, failResultData and
                            // successData alike. sendRecognitionResult lets a non-empty failData
                            // take precedence, so the listener still sees a failure, while the
                            // converted row with its checkFail note goes into the returned
                            // successData.
                            logger.error("保存发票失败", e);
                            fieldObject.put("reason", e.getMessage());
                            failData.add(fieldObject);
                            failResultData.add(fieldObject);
                            successData.add(fieldObject);
                            // invoiceDate holds the parsed Date, or null when date parsing was the
                            // step that failed.
                            fieldObject.put("invoice_date", invoiceDate);
                            saveResult = InvoiceConvertService.newInstance(invoiceType).convert(fieldObject);
                            saveResult.put("checkFail", String.format(ResManager.loadKDString("格式转换出错:%1$s", "ExcelInvoiceUploadHelper_13", "imc-rim-common"), e.getMessage()));
                            saveResult.put("invoiceType", invoiceType);
                        }
                    } else {
                        // Rows missing required fields follow the same reporting as failed saves.
                        // The conversion for display only runs when invoice_date is not blank;
                        // otherwise saveResult stays an empty object, and that empty object is
                        // what gets added to the result.
                        fieldObject.put("reason", ResManager.loadKDString("必填参数为空，请调整参数", "ExcelInvoiceUploadHelper_14", "imc-rim-common"));
                        failData.add(fieldObject);
                        failResultData.add(fieldObject);
                        successData.add(fieldObject);

                        String invoiceDate = fieldObject.getString("invoice_date");
                        if (StringUtils.isNotBlank(invoiceDate)) {
                            try {
                                fieldObject.put("invoice_date", DateUtils.stringToDate(invoiceDate, "yyyyMMdd"));
                            } catch (Exception e) {
                                saveResult.put("checkFail", ResManager.loadKDString("必填参数为空，且开票日期格式格式错误，导入失败", "ExcelInvoiceUploadHelper_15", "imc-rim-common"));
                                fieldObject.put("invoice_date", null);
                            }
                            saveResult = InvoiceConvertService.newInstance(invoiceType).convert(fieldObject);
                            saveResult.put("checkFail", ResManager.loadKDString("必填参数为空，导入失败", "ExcelInvoiceUploadHelper_16", "imc-rim-common"));
                            saveResult.put("invoiceType", invoiceType);
                        }
                    }
                    // Every row that reaches this point, whether saved, failed or incomplete, adds
                    // one entry to the returned successData; parse-error rows skipped earlier do
                    // not.
                    recognitionResultData.add(saveResult);

                    index++;
                    sendRecognitionResult(recognitionListener, successData, failData, fileUrl, fileName, index, allSumSize);
                }

            } else {
                // 201 physical rows means one header row plus 200 data rows, so anything above
                // that exceeds the per-sheet limit.
                if (sheetRows > 201) {
                    throw new MsgException("0001", String.format(ResManager.loadKDString("excel数据内容不能超过200行,超行sheet:%1$s", "ExcelInvoiceUploadHelper_9", "imc-rim-common"), sheet.getSheetName()));
                }
                // Example: if an earlier sheet added 30 rows, this sheet's rows start at index 30,
                // and only the slice from this start to the new size is checked below.
                int checkParamStart = checkParamList.size();
                // getLastRowNum is zero-based and inclusive, so rows 1 to last are read, skipping
                // the header at 0 and any missing rows. Columns A to E hold code, number, date,
                // check code and amount.
                for (int rowIndex = 1; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
                    Row row = sheet.getRow(rowIndex);
                    if (row != null) {
                        JSONObject checkParam = new JSONObject();
                        // order records the sheet index the row came from.
                        checkParam.put("order", sheetIndex);

                        String invoiceCode = "";
                        String invoiceNo = "";
                        String invoiceDate = "";
                        String invoiceAmount = "";
                        String checkCode = "";

                        Cell cell1 = row.getCell(0);
                        if (cell1 != null) {
                            invoiceCode = getStringValueFromCell(cell1);
                        }
                        Cell cell2 = row.getCell(1);
                        if (cell2 != null) {
                            invoiceNo = getStringValueFromCell(cell2);
                        }
                        Cell cell3 = row.getCell(2);
                        if (cell3 != null) {
                            invoiceDate = getStringValueFromCell(cell3);
                        }
                        Cell cell4 = row.getCell(3);
                        if (cell4 != null) {
                            checkCode = getStringValueFromCell(cell4);
                        }
                        Cell cell5 = row.getCell(4);
                        if (cell5 != null) {
                            invoiceAmount = getStringValueFromCell(cell5);
                        }
                        checkParam.put("invoiceCode", invoiceCode);
                        checkParam.put("invoiceNo", invoiceNo);
                        checkParam.put("invoiceDate", invoiceDate);
                        checkParam.put("invoiceAmount", invoiceAmount);
                        checkParam.put("checkCode", checkCode);
                        // checkParamList is shared across sheets and is not cleared; only the rows
                        // added for this sheet are checked and saved below.
                        checkParamList.add(checkParam);
                    }
                }

                logger.info("查验excel模板解析结果:" + checkParamList);

                //对解析结果逐条查验并保存
                int checkParamSize = checkParamList.size();
                for (int checkParamIndex = checkParamStart; checkParamIndex < checkParamSize; checkParamIndex++) {
                    JSONObject checkParamJson = checkParamList.getJSONObject(checkParamIndex);
                    String invoiceCode = checkParamJson.getString("invoiceCode");
                    String invoiceNo = checkParamJson.getString("invoiceNo");
                    String invoiceAmount = checkParamJson.getString("invoiceAmount");
                    BigDecimal checkAmount = BigDecimal.ZERO;
                    // An empty amount cell is checked with an amount of zero.
                    if (StringUtils.isNotEmpty(invoiceAmount)) {
                        // A non-numeric amount cell is reported as a failed row and skipped.
                        try {
                            checkAmount = new BigDecimal(invoiceAmount);
                        } catch (NumberFormatException e) {
                            checkParamJson.put("reason", e.getMessage());
                            failResultData.add(checkParamJson);
                            JSONArray amountFailData = new JSONArray();
                            amountFailData.add(checkParamJson);
                            index++;
                            sendRecognitionResult(recognitionListener, new JSONArray(), amountFailData, fileUrl, fileName, index, allSumSize);
                            continue;
                        }
                    }
                    String awsInvoiceType = null;
                    Long invoiceType = null;
                    //发票号码不是20位时，根据代码和号码推断发票类型
                    if (invoiceNo.length() != 20) {
                        awsInvoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
                        invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
                    }

                    // Without an orgId in fileParam, the current request's organisation is used;
                    // the tax number is looked up for each row.
                    Long orgId = fileParam.getLong("orgId");
                    if (ObjectUtils.isEmpty(orgId)) {
                        orgId = RequestContext.get().getOrgId();
                    }
                    String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
                    Map<String, Object> extMap = Maps.newHashMap();
                    extMap.put("orgId", orgId);
                    extMap.put("taxNo", taxNo);
                    extMap.put("eid", RequestContext.get().getUserId());
                    CheckParam checkParam = new CheckParam(invoiceCode
                            , invoiceNo
                            , invoiceType
                            , checkParamJson.getString("invoiceDate")
                            , checkAmount
                            , checkParamJson.getString("checkCode")
                            , extMap);
                    CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
                    JSONObject showInvoice = new JSONObject();
                    JSONArray importFailedResultData = new JSONArray();
                    // Errcode "0000" marks a successful check, and only such results are converted
                    // and saved.
                    if (checkResult != null && "0000".equals(checkResult.getErrcode())) {
                        Object invoiceEntity = checkResult.getData();
                        String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                        JSONObject invoice = JSON.parseObject(invoiceCheckStr);
                        String checkStatus = invoice.getString("checkStatus");
                        // A check result without checkStatus is stored with status "1".
                        if (StringUtils.isEmpty(checkStatus)) {
                            invoice.put("checkStatus", "1");
                        }
                        invoice.put("fileName", fileName);
                        // fileIndex is 1-based over the shared list: the third row of a second
                        // sheet following a 30-row first sheet gets 33.
                        invoice.put("fileIndex", checkParamIndex + 1);
                        invoice.put("resource", resource);
                        invoice.put("collect_type", CollectTypeEnum.PC_EXCEL.getCode());

                        invoice.put("org_id", orgId);
                        // Called for its effect on the invoice map; the return value is ignored.
                        ConvertFieldUtil.getStandardInvoice(invoice);

                        String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                        if ("0".equals(verifySaveFlag)) {
                            invoice.put("delete", "2");
                        }
                        try {
                            // Only MsgException is caught; any other exception from saving or
                            // linking attachments propagates and ends the whole import.
                            invoiceCollectService.saveInvoice(invoice, null, null);
                            String isSaleListInvoice = invoice.getString("isSaleListInvoice");
                            // Invoices flagged as sales-list invoices also get their attachment
                            // relation created after the save.
                            if ("1".equals(isSaleListInvoice)) {
                                RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                                recognitionCheckHelper.dealInvoiceAttachRelation(invoice);
                            }
                            recognitionResultData.add(invoice);
                            showInvoice = invoice;
                        } catch (MsgException e) {
                            checkParamJson.put("reason", e.getMessage());
                            importFailedResultData.add(checkParamJson);
                            failResultData.add(checkParamJson);
                        }

                    } else if (checkResult == null) {
                        checkParamJson.put("reason", ResManager.loadKDString("查验结果返回空值", "ExcelInvoiceUploadHelper_10", "imc-rim-common"));
                        importFailedResultData.add(checkParamJson);
                        failResultData.add(checkParamJson);
                    } else if (!"0000".equals(checkResult.getErrcode())) {
                        // The failed row itself is reported, with a reason that combines the
                        // errcode and the service description.
                        JSONObject invoice = new JSONObject();
                        if (ObjectUtils.isEmpty(invoice)) {
                            invoice = checkParamJson;
                            invoice.put("reason", String.format(ResManager.loadKDString("查验失败:%1$s,%2$s", "ExcelInvoiceUploadHelper_11", "imc-rim-common"), checkResult.getErrcode(), checkResult.getDescription()));
                        }
                        importFailedResultData.add(invoice);
                        failResultData.add(invoice);
                    }

                    //导入的识别发票列表传给模态框
                    if (recognitionListener != null) {
                        // In this branch the progress counter advances only when a listener is
                        // present.
                        RecognitionListenerResult recognitionListenerResult = new RecognitionListenerResult();
                        recognitionListenerResult.setFileUrl(fileUrl);
                        recognitionListenerResult.setFileName(fileName);
                        recognitionListenerResult.setRecognitionSize(allSumSize);
                        index++;
                        recognitionListenerResult.setRecognitionIndex(index);

                        // A check that succeeded but failed to save is reported with its import
                        // failure.
                        if (checkResult != null && "0000".equals(checkResult.getErrcode()) && importFailedResultData.isEmpty()) {
                            JSONArray recognitionInvoiceArray = new JSONArray();
                            recognitionInvoiceArray.add(showInvoice);
                            recognitionListenerResult.setRecognitionInvoice(recognitionInvoiceArray);
                            recognitionListenerResult.setImportFailInvoice(new JSONArray());
                            recognitionListener.handle(recognitionListenerResult);
                        } else {
                            recognitionListenerResult.setRecognitionInvoice(new JSONArray());
                            recognitionListenerResult.setImportFailInvoice(importFailedResultData);
                            recognitionListener.handle(recognitionListenerResult);
                        }
                    }
                }
            }
        }
        // successData holds saved invoices and converted failed rows; failData collects failed
        // rows from both sheet kinds.
        recognitionResult.put("successData", recognitionResultData);
        recognitionResult.put("failData", failResultData);
        return recognitionResult;
    }

    // 按发票类型校验必填参数，缺少时返回false
    private static Boolean checkRequiredParam(JSONObject fieldObject, Long invoiceType) {
        // Each type block is tested independently and there is no early return. A type not listed
        // here, including null from general or special sheets, passes with true. Example: a train
        // row with a blank passenger_name returns false. Blank means null, empty or whitespace
        // only.
        Boolean checkFlag = Boolean.TRUE;
        if ((InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType))
                && (StringUtils.isBlank(fieldObject.getString("invoice_code"))
                || StringUtils.isBlank(fieldObject.getString("invoice_no"))
                || StringUtils.isBlank(fieldObject.getString("invoice_date"))
                || StringUtils.isBlank(fieldObject.getString("total_amount")))) {

            checkFlag = Boolean.FALSE;
        }

        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
                && (StringUtils.isBlank(fieldObject.getString("train_num"))
                || StringUtils.isBlank(fieldObject.getString("sequence_no"))
                || StringUtils.isBlank(fieldObject.getString("invoice_date"))
                || StringUtils.isBlank(fieldObject.getString("total_amount"))
                || StringUtils.isBlank(fieldObject.getString("passenger_name")))) {

            checkFlag = Boolean.FALSE;
        }

        // Air tickets need the most fields, including invoice_amount, total_amount and
        // other_amount.
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)
                && (StringUtils.isBlank(fieldObject.getString("eticket_no"))
                || StringUtils.isBlank(fieldObject.getString("print_num"))
                || StringUtils.isBlank(fieldObject.getString("invoice_date"))
                || StringUtils.isBlank(fieldObject.getString("place_of_departure")) || StringUtils.isBlank(fieldObject.getString("destination"))
                || StringUtils.isBlank(fieldObject.getString("invoice_amount"))
                || StringUtils.isBlank(fieldObject.getString("total_amount"))
                || StringUtils.isBlank(fieldObject.getString("other_amount")))) {

            checkFlag = Boolean.FALSE;
        }


        if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)
                && (StringUtils.isBlank(fieldObject.getString("invoice_code"))
                || StringUtils.isBlank(fieldObject.getString("invoice_no"))
                || StringUtils.isBlank(fieldObject.getString("total_amount")))) {
            checkFlag = Boolean.FALSE;
        }

        // Tax payment proofs also require the buyer tax number.
        if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)
                && (StringUtils.isBlank(fieldObject.getString("tax_paid_proof_no"))
                || StringUtils.isBlank(fieldObject.getString("invoice_date"))
                || StringUtils.isBlank(fieldObject.getString("total_amount")) || StringUtils.isBlank(fieldObject.getString("buyer_tax_no")))) {

            checkFlag = Boolean.FALSE;
        }
        return checkFlag;
    }


    /**
     * Turns any cell into text and returns "" for null, blank, error and any type not listed.
     * Date-formatted numbers become MM/dd/yyyy, booleans become "true" or "false", and formulas
     * return their formula text (for example "A1+B1") rather than the computed value. The
     * SimpleDateFormat is created per call, so concurrent callers never share it.
     */
    public static String getStringValueFromCell(Cell cell) {
        SimpleDateFormat sFormat = new SimpleDateFormat("MM/dd/yyyy");
        //判断是否为null或空串    
        String cellValue = "";
        if (cell == null) {
            return cellValue;
        }
        if (cell.getCellType() == CellType.STRING) {
            cellValue = cell.getStringCellValue();
            //数字类型，比如1.00，实际默认获取到是1.0的形式，不符合预期，此处应该是科学计数法显示程序将其转换了，可以采用转成BigDecimal的形式，来避免这种现象
        } else if (cell.getCellType() == CellType.NUMERIC) {
            if (!DateUtil.isCellDateFormatted(cell)) {
                // String.valueOf on a large double gives exponent form such as 1.2345678901E10;
                // BigDecimal parses it and toPlainString expands it to "12345678901", while 1.50
                // becomes "1.5". Only this branch trims.
                cellValue = new BigDecimal(String.valueOf(cell.getNumericCellValue())).stripTrailingZeros().toPlainString();
                return cellValue.trim();
            } else {
                //如果是时间类型需要进行下面的操作
                double d = cell.getNumericCellValue();
                Date date = DateUtil.getJavaDate(d);
                cellValue = sFormat.format(date);
            }
        } else if (cell.getCellType() == CellType.BLANK) {
            cellValue = "";
        } else if (cell.getCellType() == CellType.BOOLEAN) {
            cellValue = String.valueOf(cell.getBooleanCellValue());
        } else if (cell.getCellType() == CellType.ERROR) {
            cellValue = "";
        } else if (cell.getCellType() == CellType.FORMULA) {
            //如果是公式，则获取公式文本
            cellValue = cell.getCellFormula();
        }
        return cellValue;
    }

    private static double roundTo13Decimals(double value) {
        double scale = Math.pow(10, 13);
        return Math.round(value * scale) / scale;
    }

    /**
     * When both arrays are non-empty, failData wins because the second block resets
     * recognitionInvoice to empty. The total size is only set when successData is non-empty, so
     * failure-only events carry no size.
     */
    private static void sendRecognitionResult(IRecognitionListener recognitionListener, JSONArray successData,
                                              JSONArray failData,
                                              String fileUrl, String fileName, int index, int allSize) {
        if (recognitionListener != null) {
            RecognitionListenerResult recognitionListenerResult = new RecognitionListenerResult();
            recognitionListenerResult.setFileUrl(fileUrl);
            recognitionListenerResult.setFileName(fileName);
            if (!CollectionUtils.isEmpty(successData)) {
                recognitionListenerResult.setRecognitionSize(allSize);
                recognitionListenerResult.setRecognitionInvoice(successData);
                recognitionListenerResult.setImportFailInvoice(new JSONArray());
            }
            if (!CollectionUtils.isEmpty(failData)) {
                recognitionListenerResult.setRecognitionInvoice(new JSONArray());
                recognitionListenerResult.setImportFailInvoice(failData);
            }
            logger.info("当前索引位置" + index + ",当前总数：" + allSize);
            recognitionListenerResult.setRecognitionIndex(index);
            recognitionListener.handle(recognitionListenerResult);
        }
    }

    /**
     * 识别非税数发票
     */
    public static JSONObject recognitionFpzsExcel(JSONObject fileParam, IRecognitionListener recognitionListener) throws Exception {
        // Reads the attachment through the file service and decodes the stream before parsing. It
        // sets inputResource to fpzs on the caller's fileParam, and resolveExcelCheckModel copies
        // that value onto non-VAT rows before saving. The stream is closed in finally whether or
        // not parsing succeeds.
        InputStream fileInputStream = null;
        try {
            FileService service = FileServiceFactory.getAttachmentFileService();
            // 附件服务中的文件流需解码后读取
            String fileUrl = fileParam.getString("fileUrl");
            fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(service.getInputStream(fileUrl));
            fileParam.put("inputResource", "fpzs");
            JSONObject recognitionResult = recognitionExcel(fileInputStream, fileParam, recognitionListener);
            return recognitionResult;
        } catch (Exception e) {
            throw e;
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
    }

    /**
     * excel识别
     *
     * @param fileInputStream     文件流
     * @param fileParam           文件信息
     * @param recognitionListener 消息处理器
     * @return 识别结果
     * @throws Exception 异常
     */
    private static JSONObject recognitionExcel(InputStream fileInputStream, JSONObject fileParam, IRecognitionListener recognitionListener) throws Exception {
        // Goes straight to resolveExcelCheckModel without layout detection, so the full_pool and
        // admin rules of getResolveResult do not apply. Any exception, including a row-limit
        // MsgException, is rewrapped into the format message with the original text embedded.
        JSONArray checkParamList = new JSONArray();
        JSONObject recognitionResult = new JSONObject();
        try {
            Workbook workbook = null;
            workbook = WorkbookFactory.create(fileInputStream);
            if (workbook != null) {
                recognitionResult = resolveExcelCheckModel(checkParamList, workbook, fileParam, recognitionListener);
            }
            logger.info("excel解析结果：" + checkParamList);
            return recognitionResult;
        } catch (Exception e) {
            logger.error("解析excel异常：", e);
            throw new MsgException(e, String.format(ResManager.loadKDString("导入的数据格式有误（%1$s），请按照下载的excel模板填写", "ExcelInvoiceUploadHelper_17", "imc-rim-common"), e.getMessage()));
        }
    }

    /**
     * Tax-bureau export import. All sheets are classified and detail rows bucketed synchronously,
     * and one background task is queued per main sheet. The listener always receives a closing
     * event in finally, on success as well as on failure, and every exception is rewrapped into
     * the template-changed message.
     */
    public static JSONObject getResolveTaxExcelResult(InputStream fileInputStream, JSONObject fileParam, IRecognitionListener recognitionListener, JSONObject paramResult) {
        if (paramResult == null) {
            paramResult = new JSONObject();
        }

        Boolean isAdmin = fileParam.getBoolean("isAdmin");
        String fileName = fileParam.getString("fileName");
        String fileUrl = fileParam.getString("fileUrl");
        JSONArray checkParamList = new JSONArray();
        Workbook workbook = null;
        Boolean isEmptySheet = Boolean.TRUE;
        ByteArrayOutputStream os = null;
        InputStream fin = null;
        // 多sheet模式标记，只有多sheet模式下才在结束时关闭workbook
        boolean multiFlag = false;
        try {
            // The whole upload is buffered in memory before the workbook is built.
            byte[] bytes = FileUtils.getByte(fileInputStream);
            workbook = WorkbookFactory.create(new ByteArrayInputStream(bytes));
            int numberOfSheet = workbook.getNumberOfSheets();
            // 按sheet名称归类
            Sheet mainSheet = null;
            Sheet itemSheet = null;
            Sheet airItemSheet = null;
            Sheet trainItemSheet = null;
            Sheet motoItemSheet = null;
            Sheet usedCarItemSheet = null;
            Map<Integer, Sheet> mainSheetList = new HashMap<>(numberOfSheet);
            Map<Integer, Sheet> itemSheetList = new HashMap<>(numberOfSheet);
            Map<Integer, Sheet> airItemSheetList = new HashMap<>(numberOfSheet);
            Map<Integer, Sheet> trainItemSheetList = new HashMap<>(numberOfSheet);
            Map<Integer, Sheet> motoItemSheetList = new HashMap<>(numberOfSheet);
            Map<Integer, Sheet> usedCarItemSheetList = new HashMap<>(numberOfSheet);
            for (int i = 0; i < numberOfSheet; i++) {
                String sheetName = workbook.getSheetName(i);
                if ("发票基础信息".equals(sheetName) || "海关缴款书基础信息".equals(sheetName)) {
                    mainSheetList.put(0, workbook.getSheetAt(i));
                    mainSheet = workbook.getSheetAt(i);
                }
                if ("信息汇总表".equals(sheetName)) {
                    itemSheetList.put(0, workbook.getSheetAt(i));
                    itemSheet = workbook.getSheetAt(i);
                }
                if ("航空运输电子客票行程单".equals(sheetName)) {
                    airItemSheetList.put(0, workbook.getSheetAt(i));
                    airItemSheet = workbook.getSheetAt(i);
                }
                if ("铁路电子客票".equals(sheetName)) {
                    trainItemSheetList.put(0, workbook.getSheetAt(i));
                    trainItemSheet = workbook.getSheetAt(i);
                }
                // Motor and used-car sheets are kept only in their maps; their variables are
                // filled from the maps in the loop below.
                if ("机动车销售统一发票".equals(sheetName)) {
                    motoItemSheetList.put(0, workbook.getSheetAt(i));
                }
                if ("二手车销售统一发票".equals(sheetName)) {
                    usedCarItemSheetList.put(0, workbook.getSheetAt(i));
                }
            }
            if (mainSheet == null) {
                // Numbered mode matches suffixes 1 to sheetCount; a suffix larger than
                // sheetCount is never matched.
                multiFlag = true;
                // Example: sheets 发票基础信息1, 信息汇总表1 and 发票基础信息2 in a three-sheet workbook give main
                // keys 1 and 2 but a summary entry only for key 1.
                for (int i = 1; i <= numberOfSheet; i++) {
                    for (int j = 0; j < numberOfSheet; j++) {
                        String sheetName = workbook.getSheetName(j);
                        if (("发票基础信息" + i).equals(sheetName) || ("海关缴款书基础信息" + i).equals(sheetName)) {
                            mainSheetList.put(i, workbook.getSheetAt(j));
                        }
                        if (("信息汇总表" + i).equals(sheetName)) {
                            itemSheetList.put(i, workbook.getSheetAt(j));
                        }
                        if (("航空运输电子客票行程单" + i).equals(sheetName)) {
                            airItemSheetList.put(i, workbook.getSheetAt(j));
                        }
                        if (("铁路电子客票" + i).equals(sheetName)) {
                            trainItemSheetList.put(i, workbook.getSheetAt(j));
                        }
                        if (("机动车销售统一发票" + i).equals(sheetName)) {
                            motoItemSheetList.put(i, workbook.getSheetAt(j));
                        }
                        if (("二手车销售统一发票" + i).equals(sheetName)) {
                            usedCarItemSheetList.put(i, workbook.getSheetAt(j));
                        }
                    }
                }
            }
            // Neither the plain names nor any numbered name matched a main sheet.
            if (mainSheet == null && mainSheetList.isEmpty()) {
                throw new MsgException("0002",
                        ResManager.loadKDString("不存在名为'发票基础信息'的sheet,请检查模板是否正确", "ExcelInvoiceUploadHelper_31", "imc-rim-common"));
            }
            if (workbook != null) {
                // Each main sheet is paired with the detail sheets stored under the same key.
                for (Map.Entry<Integer, Sheet> entry : mainSheetList.entrySet()) {
                    Integer index = entry.getKey();
                    // 遍历使用的sheet
                    mainSheet = mainSheetList.get(index);
                    itemSheet = itemSheetList.get(index);
                    // A detail kind with no sheet under this key yields null, and that kind is
                    // then skipped for this main sheet.
                    if (!CollectionUtils.isEmpty(airItemSheetList) && airItemSheetList.size() > 0) {
                        airItemSheet = airItemSheetList.get(index);
                    }
                    if (!CollectionUtils.isEmpty(trainItemSheetList) && trainItemSheetList.size() > 0) {
                        trainItemSheet = trainItemSheetList.get(index);
                    }
                    if (!CollectionUtils.isEmpty(motoItemSheetList) && motoItemSheetList.size() > 0) {
                        motoItemSheet = motoItemSheetList.get(index);
                    }
                    if (!CollectionUtils.isEmpty(usedCarItemSheetList) && usedCarItemSheetList.size() > 0) {
                        usedCarItemSheet = usedCarItemSheetList.get(index);
                    }

                    Sheet firstSheet = mainSheet;
                    Row firstRow = firstSheet.getRow(0);
                    if (firstRow == null || firstRow.getCell(0) == null) {
                        throw new MsgException("0001",
                                ResManager.loadKDString("读取第一行数据失败", "ExcelInvoiceUploadHelper_19", "imc-rim-common"));
                    }

                    // 数电发票/海关发票 type
                    String type = "invoice";
                    String itemsType = "items";
                    // The itemKey import_hgjk_full switches to the customs header mappings for
                    // both the main and the summary sheet.
                    String itemKey = fileParam.getString("itemKey");
                    if ("import_hgjk_full".equals(itemKey)) {
                        type = "hgjk";
                        itemsType = "hgjk_items";
                    }
                    JSONObject[] invoiceArray = analyzeTaxExcel(firstSheet, type);
                    // A main sheet with only a header row has getLastRowNum 0, gives a zero-length
                    // array and is rejected here.
                    if (ObjectUtils.isEmpty(invoiceArray)) {
                        throw new MsgException("0001",
                                ResManager.loadKDString("导入的发票数据为空", "ExcelInvoiceUploadHelper_20", "imc-rim-common"));
                    }

                    // 明细sheet可能不存在
                    JSONObject[] itemsArray = null;
                    if (itemSheet != null) {
                        itemsArray = analyzeTaxExcel(itemSheet, itemsType);
                    }

                    // One map is shared by every detail kind, so lines from summary, air, train,
                    // motor and used-car sheets for the same invoice gather under one key; rows
                    // without a key are dropped.
                    Map<String, JSONArray> itemMap = new HashMap<>(8);
                    if (itemsArray != null && itemsArray.length > 0) {
                        for (JSONObject object : itemsArray) {
                            String uniqueKey = TaxInvoiceExcelImportTask.getUniqueKey(object);
                            if (StringUtils.isBlank(uniqueKey)) {
                                continue;
                            }
                            JSONArray list = itemMap.getOrDefault(uniqueKey, new JSONArray());
                            list.add(object);
                            itemMap.put(uniqueKey, list);
                        }
                    }

                    // 明细sheet可能不存在
                    JSONObject[] airItemsArray = null;
                    // The array argument is null and Java passes it by value, so the helper's
                    // parse result never comes back through it; the rows reach the caller only
                    // through itemMap.
                    getAirTrainItems(airItemSheet, itemMap, airItemsArray);

                    // 明细sheet可能不存在
                    JSONObject[] trainItemsArray = null;
                    getAirTrainItems(trainItemSheet, itemMap, trainItemsArray);

                    // 明细sheet可能不存在
                    JSONObject[] motoItemsArray = null;
                    getMotorAndUsedCarEleItems(motoItemSheet, itemMap, motoItemsArray);

                    // 明细sheet可能不存在
                    JSONObject[] usedCarItemsArray = null;
                    getMotorAndUsedCarEleItems(usedCarItemSheet, itemMap, usedCarItemsArray);

                    // Only the main and summary sheets are copied into a new xlsx workbook for
                    // each numbered group; the other detail rows travel in itemMap, and the group
                    // key is passed to the task.
                    if (multiFlag) {
                        // 多sheet模式，workBook需要单独保存
                        Workbook splitWorkBook = WorkbookFactory.create(true);
                        FileUtils.copySheet(mainSheet, splitWorkBook, mainSheet.getSheetName());
                        if (itemSheet != null) {
                            FileUtils.copySheet(itemSheet, splitWorkBook, itemSheet.getSheetName());
                        }
                        TaxInvoiceExcelImportTask taxInvoiceExcelImportTask = new TaxInvoiceExcelImportTask(RequestContext.get(), invoiceArray, fileName, fileUrl, splitWorkBook, itemMap, itemKey, index);
                        ThreadPools.executeOnce("tax_invoice_excel_import_task", taxInvoiceExcelImportTask);
                    } else {
                        // 单sheet页模式，直接传workbook就行
                        TaxInvoiceExcelImportTask taxInvoiceExcelImportTask = new TaxInvoiceExcelImportTask(RequestContext.get(), invoiceArray, fileName, fileUrl, workbook, itemMap, itemKey);
                        ThreadPools.executeOnce("tax_invoice_excel_import_task", taxInvoiceExcelImportTask);
                    }

                }

            }
            // As in getResolveResult, the tip goes into paramResult and the returned successData
            // stays empty.
            paramResult.put("tipDescription",
                    ResManager.loadKDString("发票正在处理中，请您耐心等待！您可以点击【查看发票引入结果】查看进度并下载结果", "ExcelInvoiceUploadHelper_6", "imc-rim-common"));

            JSONObject resultData = new JSONObject();
            resultData.put("successData", checkParamList);
            resultData.put("failData", new JSONArray());
            return resultData;
        } catch (Exception e) {
            // MsgExceptions raised above, such as a missing main sheet or empty data, are also
            // replaced by the generic message, with the original kept as the cause.
            logger.error("解析excel异常：", e);
            throw new MsgException(e, ResManager.loadKDString("解析失败，税局模板可能已经变化，请联系管理员处理", "ExcelInvoiceUploadHelper_21", "imc-rim-common"));
        } finally {
            IOUtils.closeQuietly(fileInputStream);
            IOUtils.closeQuietly(fin);
            IOUtils.closeQuietly(os);
            if (multiFlag) {
                IOUtils.closeQuietly(workbook);
            }
            // Progress is tracked by the background tasks, so the listener is closed here on every
            // path.
            closeModule(recognitionListener, fileUrl, fileName);
        }
    }

    /**
     * Parses the sheet with the air_train_items header mapping and appends each keyed row to
     * itemMap; two rows sharing a key end up in one list of two. The array parameter serves only
     * as a local variable.
     */
    private static void getAirTrainItems(Sheet trainItemSheet, Map<String, JSONArray> itemMap, JSONObject[] trainItemsArray) {
        if (trainItemSheet != null) {
            trainItemsArray = analyzeTaxExcel(trainItemSheet, "air_train_items");
        }
        if (trainItemsArray != null && trainItemsArray.length > 0) {
            for (JSONObject object : trainItemsArray) {
                String uniqueKey = TaxInvoiceExcelImportTask.getUniqueKey(object);
                if (StringUtils.isBlank(uniqueKey)) {
                    continue;
                }
                JSONArray list = itemMap.getOrDefault(uniqueKey, new JSONArray());
                list.add(object);
                itemMap.put(uniqueKey, list);
            }
        }
    }

    /**
     * Same as getAirTrainItems but with the motor_train_items header mapping, which is used for
     * motor and used-car sheets.
     */
    private static void getMotorAndUsedCarEleItems(Sheet itemSheet, Map<String, JSONArray> itemMap, JSONObject[] itemsArray) {
        if (itemSheet != null) {
            itemsArray = analyzeTaxExcel(itemSheet, "motor_train_items");
        }
        if (itemsArray != null && itemsArray.length > 0) {
            for (JSONObject object : itemsArray) {
                String uniqueKey = TaxInvoiceExcelImportTask.getUniqueKey(object);
                if (StringUtils.isBlank(uniqueKey)) {
                    continue;
                }
                JSONArray list = itemMap.getOrDefault(uniqueKey, new JSONArray());
                list.add(object);
                itemMap.put(uniqueKey, list);
            }
        }
    }

    /**
     * Reads the sheet column by column: each non-blank header cell in row 0 is mapped to a field
     * name, and that field is filled for every data row. Row 0 must exist and its header cells
     * must be text, and every row up to getLastRowNum must exist. Rows whose cells are all absent
     * stay null in the returned array, and "row" stores the zero-based sheet row, so the first
     * data row is 1.
     */
    private static JSONObject[] analyzeTaxExcel(Sheet sheet, String type) {
        int invoiceStart = 1;
        Row fieldRow = sheet.getRow(0);
        int invoiceLast = sheet.getLastRowNum();
        // Example: getLastRowNum 5 gives 5 slots holding rows 1 to 5 at indexes 0 to 4.
        JSONObject[] invoiceArray = new JSONObject[invoiceLast - invoiceStart + 1];
        // getLastCellNum is one past the last cell, so the exclusive bound visits every column.
        for (int cIndex = fieldRow.getFirstCellNum(); cIndex < fieldRow.getLastCellNum(); cIndex++) {
            Cell fieldCell = fieldRow.getCell(cIndex);
            if (fieldCell == null || StringUtils.isBlank(fieldCell.getStringCellValue())) {
                logger.info("统计确认发票导入，解析excel，字段名为空，忽略");
                // 中间可能会有空的列，这里直接跳过
                continue;
            }
            String fieldName = ExcelInvoiceImportUtil.invoiceCell2Name(fieldCell.getStringCellValue(), type);
            for (int rIndex = invoiceStart; rIndex <= invoiceLast; rIndex++) {
                int invoiceIndex = rIndex - invoiceStart;
                Cell cell = sheet.getRow(rIndex).getCell(cIndex);
                if (cell != null) {
                    if (invoiceArray[invoiceIndex] == null) {
                        invoiceArray[invoiceIndex] = new JSONObject();
                    }
                    CellType cellType = cell.getCellType();
                    invoiceArray[invoiceIndex].put("row", rIndex);
                    if (CellType.NUMERIC.equals(cellType)) {
                        BigDecimal val = BigDecimalUtil.transDecimal(cell.getNumericCellValue());
                        String strVal;
                        // Code, number and inspection identifiers keep all their digits, without a
                        // decimal point or exponent: a value equal to 3100 with trailing zeros
                        // after the decimal point becomes "3100". Other numeric fields go through
                        // BigDecimalUtil.format.
                        if ("invoiceCode".equals(fieldName) || "invoiceNo".equals(fieldName) || "eleInvoiceNo".equals(fieldName)
                                || "goodsCode".equals(fieldName)
                                || "commodityInspectionNum".equals(fieldName)
                                || "commodityInspectionNo".equals(fieldName)) {
                            strVal = val.stripTrailingZeros().toPlainString();
                        } else {
                            strVal = BigDecimalUtil.format(val);
                        }
                        invoiceArray[invoiceIndex].put(fieldName, strVal);
                    } else {
                        // Non-numeric cells are read as text; blank cells give "".
                        invoiceArray[invoiceIndex].put(fieldName, cell.getStringCellValue());
                    }
                }
            }
        }
        return invoiceArray;
    }

}
