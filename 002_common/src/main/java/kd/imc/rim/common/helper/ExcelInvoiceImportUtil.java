/*
 * Turns tax-bureau invoice spreadsheets into JSON invoice records and writes a result text for
 * each row back into the workbook. getInvoiceObjectArray reads one sheet column by column. It maps
 * header labels to field codes through invoiceCell2Name and builds one JSONObject per data row,
 * each tagged with its sheet row number. checkInvoice then takes those arrays per sheet,
 * normalises and validates each record, writes a success or error text into an extra result
 * column, and uploads the annotated workbook to the temp file cache. Progress is kept in a cache
 * entry keyed by a random file id. The static codeNameMap, chosen by excel type and sheet, is
 * shared state read by getFieldChineseName to turn field codes back into display names for error
 * messages.
 */
package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.TaxExcelImportConstant;
import kd.imc.rim.common.invoice.collector.TaxExcelAuthResolverConstant;
import kd.imc.rim.common.invoice.collector.TaxExcelCustomResolverConstant;
import kd.imc.rim.common.invoice.collector.TaxExcelDeductResolverConstant;
import kd.imc.rim.common.invoice.collector.TaxExcelDkdjDeductResolverConstant;
import kd.imc.rim.common.invoice.collector.TaxExcelHkjkDeductResolverConstant;
import kd.imc.rim.common.invoice.collector.TaxExcelResolverConstant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * excel导入发票辅助类
 */
public abstract class ExcelInvoiceImportUtil {

    private static Log logger = LogFactory.getLog(ExcelInvoiceImportUtil.class);
    /**
     * Display-name to field-code map used only by getFieldChineseName; it is static and reassigned
     * by checkInvoice and setCodeNameMap on every call, so its content is whatever the most recent
     * excel type and sheet selected, and while still empty every code is shown as itself.
     */
    private static Map<String, String> codeNameMap = new HashMap<>();

    /**
     * 字段校验
     *
     * @param wb                  excel工作簿
     * @param fileParam           fileName excel文件名称
     * @param checkFieldMap       key: sheet页索引，value：需要校验的key字段列表
     * @param valueRowNo          写入导入结果标题的行号
     * @param invoiceTypeRowMap  key: sheet页索引，value：该sheet页解析出的发票数据
     * @return 校验通过的发票数据
     */
    public static JSONObject[] checkInvoice(Workbook wb, JSONObject fileParam,
                                            Map<Integer, Set<String>> checkFieldMap, int valueRowNo, Map<Integer, JSONObject[]> invoiceTypeRowMap) {
        // Start time is logged here and the elapsed time is logged again after each sheet is
        // processed.
        long slTime = System.currentTimeMillis();
        logger.info("\u7edf\u8ba1\u786e\u8ba4\u3001\u62b5\u6263\u548c\u4e0d\u62b5\u6263\u5bfc\u5165\uff0c\u5b57\u6bb5\u6821\u9a8c\uff0c\u5f00\u59cb\uff0c{}", slTime);
        // An empty or null sheet map returns null before any cache entry is created, so callers
        // must handle a null result as well as an empty array.
        if (MapUtils.isEmpty(invoiceTypeRowMap)) {
            return null;
        }
        // The excel type picks both the resolver used for error-message names and which per-row
        // conversions and validators run below; an unrecognised type leaves codeNameMap as it was
        // from the previous call.
        String excelType = fileParam.getString("excelType");
        // 进项发票抵扣的excel
        boolean deductImportFlag = "import_deduct_excel".equals(excelType) || "import_not_deduct_excel".equals(excelType);
        //海关缴款书抵扣的excel
        boolean hgjkDeductImportFlag = "import_hkjk_deduct".equals(excelType) || "import_hkjk_not_deduct".equals(excelType);
        //代开抵扣excel
        boolean dkdjDeductImportFlag = "import_dkdj_deduct".equals(excelType) || "import_dkdj_not_deduct".equals(excelType);
        if (deductImportFlag) {
            codeNameMap = TaxExcelDeductResolverConstant.getInvoiceResolver();
        }
        if (hgjkDeductImportFlag) {
            codeNameMap = TaxExcelHkjkDeductResolverConstant.getInvoiceResolver();
        }
        if (dkdjDeductImportFlag) {
            codeNameMap = TaxExcelDkdjDeductResolverConstant.getInvoiceResolver();
        }
        if ("import_authenticate_excel".equals(excelType)) {
            codeNameMap = TaxExcelAuthResolverConstant.getInvoiceResolver();
        }
        List<JSONObject> invoices = new ArrayList<>();
        String fileName = fileParam.getString("fileName");
        JSONObject excelImportResultObj = new JSONObject();
        // The random id is both the cache key of the progress record and an element of the user's
        // list of import ids.
        String fileNum = UUID.randomUUID();//随机获取临时文件的id
        excelImportResultObj.put("file_num", fileNum);
        excelImportResultObj.put("resolve_status", "1");//将状态设置为正在解析
        excelImportResultObj.put("excel_name", fileName);
        excelImportResultObj.put("upload_time", new Date());
        excelImportResultObj.put("operate_user", RequestContext.get().getUserId());
        // Each user has one cache entry holding a JSON array of their import ids; the new id is
        // appended to it so the user's imports can be listed while they live for the temp-file
        // timeout.
        String guidName = "excel_file_id" + RequestContext.get().getUserId();
        String file_id_total = CacheHelper.get(guidName);
        int timeout = CommonUtils.getTempFileMaxTimeout();//获取解析任务的缓存时间
        JSONArray fileIds;

        if (file_id_total == null) {
            fileIds = new JSONArray();
        } else {
            fileIds = JSONArray.parseArray(file_id_total);
        }
        if (!fileIds.contains(fileNum)) {
            fileIds.add(fileNum);
            CacheHelper.put(guidName, fileIds.toJSONString(), timeout);
        }
        // Progress is published before parsing starts, so a reader of fileNum sees status "1"
        // until the success or failure branch overwrites it with "2" or "3".
        CacheHelper.put(fileNum, excelImportResultObj.toJSONString(), timeout);
        ByteArrayOutputStream os = null;
        InputStream fin = null;
        try {
            //循环每个sheet页
            for (Map.Entry<Integer, JSONObject[]> invoiceSheet : invoiceTypeRowMap.entrySet()) {
                int sheetNo = invoiceSheet.getKey();
                // For sheets 1 and 2 this swaps codeNameMap to the customs or withholding
                // resolver; other sheet numbers keep the map chosen above.
                setCodeNameMap(codeNameMap, sheetNo);
                Set<String> checkFiledSet = checkFieldMap.get(sheetNo);
                JSONObject[] userInputInvoices = invoiceSheet.getValue();
                Sheet sheet = wb.getSheetAt(sheetNo);
                Row paramRow = sheet.getRow(valueRowNo);
                // The result column index is the count of physical cells on the title row, and the
                // same index is used for every data row of this sheet, so the result lands one
                // column past the title row's last filled cell only when that row has no gaps.
                int writeCellNum = paramRow.getPhysicalNumberOfCells();
                paramRow.createCell(writeCellNum).setCellValue(ResManager.loadKDString("\u5bfc\u5165\u7ed3\u679c", "TaxInvoiceExcelImportTask_0",
                        "imc-rim-common", new Object[0]));//导入结果标题
                for (JSONObject userInputInvoice : userInputInvoices) {
                    // The "row" value was stored by getInvoiceObjectArray, so the result cell is
                    // written on the same sheet row the invoice was read from.
                    Row resultRow = sheet.getRow(userInputInvoice.getInteger("row"));

                    String invoiceCode = userInputInvoice.getString("invoiceCode");
                    String invoiceNo = userInputInvoice.getString("invoiceNo");
                    String eleInvoiceNo = userInputInvoice.getString("eleInvoiceNo");
                    //数电票号码、发票号码都不存在，不保存该记录
                    if(StringUtils.isBlank(eleInvoiceNo) && StringUtils.isBlank(invoiceNo)){
                        // Rows with neither number get an error text and are dropped; every other
                        // path below ends in exactly one result cell per row, either an error or
                        // the success text.
                        resultRow.createCell(writeCellNum).setCellValue(ResManager.loadKDString("\u6570\u7535\u7968\u53f7\u7801\u3001\u53d1\u7968\u53f7\u7801\u90fd\u4e0d\u5b58\u5728", "ExcelInvoiceImportUtil_6", "imc-rim-common", new Object[0]));
                        continue;
                    }
                    // Nulls become empty strings before hyphens are stripped, so for example
                    // "1234-5678" becomes "12345678"; these cleaned copies feed the type
                    // derivation and the e-invoice override, while the stored fields keep their
                    // entered values unless overwritten below.
                    invoiceCode = Optional.ofNullable(invoiceCode).orElse("");
                    invoiceNo = Optional.ofNullable(invoiceNo).orElse("");
                    eleInvoiceNo = Optional.ofNullable(eleInvoiceNo).orElse("");
                    invoiceCode = invoiceCode.replace("-", "");
                    invoiceNo = invoiceNo.replace("-", "");
                    eleInvoiceNo = eleInvoiceNo.replace("-", "");
                    //发票类型转换
                    String invoiceType = TaxExcelImportConstant.getInvoiceType(userInputInvoice.getString("invoiceType"), invoiceCode, invoiceNo);
                    // For electronic types the code is blanked and the electronic number becomes
                    // the invoice number, so later steps and consumers see a single number field.
                    if (InputInvoiceTypeEnum.isEleByAwsType(invoiceType)) {
                        userInputInvoice.put("invoiceCode", "");
                        invoiceNo = eleInvoiceNo;
                        userInputInvoice.put("invoiceNo", eleInvoiceNo);
                    }
                    // 数电票记录数电票号码
                    String qdzpLx = TaxExcelImportConstant.isQdzp(userInputInvoice.getString("invoiceType"));
                    if(StringUtils.isNotEmpty(qdzpLx)){
                        userInputInvoice.put("etaxInvoiceNo", eleInvoiceNo);
                    }
                    // The fixed-type overrides below run in order and the last matching one wins,
                    // replacing the type derived from the row's own columns.
                    if("import_authenticate_excel".equals(excelType) && sheetNo == 1) {
                        invoiceType = InputInvoiceTypeEnum.HGJKS.getAwsType();
                    }
                    if("import_authenticate_excel".equals(excelType) && sheetNo == 2) {
                        invoiceType = InputInvoiceTypeEnum.WITHHOLDING.getAwsType();
                    }
                    if("import_hkjk_deduct".equals(excelType) || "import_hkjk_not_deduct".equals(excelType)){
                        invoiceType = InputInvoiceTypeEnum.HGJKS.getAwsType();
                        userInputInvoice.put("totalTaxAmount",userInputInvoice.getString("totalAmount"));
                        userInputInvoice.put("skje",userInputInvoice.getString("totalAmount"));
                        userInputInvoice.put("skje",userInputInvoice.getString("totalAmount"));
                    }
                    if("import_dkdj_deduct".equals(excelType) || "import_dkdj_not_deduct".equals(excelType)){
                        invoiceType = InputInvoiceTypeEnum.WITHHOLDING.getAwsType();
                    }
                    if(InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)){
                        userInputInvoice.put("totalTaxAmount",userInputInvoice.getString("totalAmount"));
                        userInputInvoice.put("skje",userInputInvoice.getString("totalAmount"));
                    }
                    //日期时间格式检验
                    if (StringUtils.equals("1", userInputInvoice.getString("dateRegError"))
                         || checkDateReg(userInputInvoice, "invoiceDate", "selectTime", "selectAuthenticateTime")) {
                        // Rejected if parsing already flagged a numeric date cell without date
                        // formatting, or if any of the three date fields holds a string that
                        // matches neither accepted pattern.
                        resultRow.createCell(writeCellNum).setCellValue(ResManager.loadKDString("\u65f6\u95f4\u683c\u5f0f\u9519\u8bef\uff0c\u8bf7\u6309\u7167\u7a0e\u5c40\u5bfc\u51fa\u7684\u6587\u4ef6\u4e0a\u4f20",
                                "ExcelInvoiceImportUtil_9", "imc-rim-common", new Object[0]));
                        continue;
                    }
                    // Required-field check uses the field set registered for this sheet index; a
                    // sheet with no set skips the check entirely.
                    if (!CollectionUtils.isEmpty(checkFiledSet)) {
                        ApiResult apiResult = checkHaveNull(checkFiledSet, userInputInvoice, userInputInvoice.getString("invoiceType"), sheetNo);
                        if (apiResult != null) {
                            resultRow.createCell(writeCellNum).setCellValue(apiResult.getMessage());
                            continue;
                        }
                    }
                    //转换用户录入的值
                    //抵扣excel设置属性
                    if (deductImportFlag || hgjkDeductImportFlag || dkdjDeductImportFlag) {
                        // The check flag must be exactly one of two literal texts, which are
                        // stored as "0" or "1"; any other value, including empty, rejects the row
                        // before the deduction validators run.
                        String checkFlag = userInputInvoice.getString("checkFlag");
                        if ("\u5426".equals(checkFlag)) {
                            userInputInvoice.put("checkFlag", "0");
                        } else if ("\u662f".equals(checkFlag)) {
                            userInputInvoice.put("checkFlag", "1");
                        } else {
                            resultRow.createCell(writeCellNum).setCellValue(ResManager.loadKDString("\u662f\u5426\u52fe\u9009\u53ea\u6709\uff1a'\u662f'\u3001'\u5426'\u4e24\u4e2a\u9009\u9879", "ExcelInvoiceImportUtil_7",
                                    "imc-rim-common", new Object[0]));
                            continue;
                        }
                        // The authenticate flag always mirrors the normalised check flag for
                        // deduction imports, and a non-blank not-deductible reason is replaced by
                        // its numeric code.
                        userInputInvoice.put("authenticateFlag", userInputInvoice.getString("checkFlag"));
                        if(StringUtils.isNotBlank(userInputInvoice.getString("notDeductibleType"))){
                            userInputInvoice.put("notDeductibleType", getUndeductReasonCode(userInputInvoice.getString("notDeductibleType")));
                        }
                    }

                    String deductCheckResult;
                    // Customs and agent-issued deduction imports use the newer field validator
                    // while all other types use the older one; either returns null when the row
                    // passes, otherwise the returned text becomes the row's result.
                    if (hgjkDeductImportFlag || dkdjDeductImportFlag) {
                        deductCheckResult = DeductionUtils.checkDeductionFiledNew(userInputInvoice);
                        if (deductCheckResult != null) {
                            resultRow.createCell(writeCellNum).setCellValue(deductCheckResult);
                            continue;
                        }
                    } else {
                        deductCheckResult = DeductionUtils.checkDeductionFiled(userInputInvoice);
                        if (deductCheckResult != null) {
                            resultRow.createCell(writeCellNum).setCellValue(deductCheckResult);
                            continue;
                        }
                    }
                    // The converted type is written into the record only after all validation, so
                    // the required-field message above still shows the type text as entered.
                    userInputInvoice.put("invoiceType", invoiceType);
                    userInputInvoice.put("invoiceStatus",
                            TaxExcelImportConstant.getInvoiceStatus(userInputInvoice.getString("invoiceStatus")));
                    // For deduction imports a specific red-lock marker forces status "6",
                    // overriding the status just mapped from the invoiceStatus text.
                    if ("import_deduct_excel".equals(excelType) && "\u9501\u5b9a".equals(userInputInvoice.getString("redLockFlag"))) {
                        userInputInvoice.put("invoiceStatus", "6");
                    }
                    // Only rows that passed every check are returned, in sheet order and then row
                    // order.
                    invoices.add(userInputInvoice);
                    resultRow.createCell(writeCellNum).setCellValue(ResManager.loadKDString("\u5bfc\u5165\u6210\u529f","TaxInvoiceExcelImportTask_3", "imc-rim-common" , new Object[0]));
                }

                byte[] bytes = null;
                // The whole workbook is serialised and uploaded once per sheet iteration, so each
                // later sheet produces a new file whose url replaces the previous one in the
                // progress record; the last sheet's upload holds every sheet's results.
                os = new ByteArrayOutputStream();

                wb.write(os);
                bytes = os.toByteArray();
                // 导出文件名称
                String exportFileName = String.format(ResManager.loadKDString("%1$s_\u5bfc\u5165\u7ed3\u679c_%2$s", "InvoiceExcelImportTask_60", "imc-rim-common"
                        , new Object[0])
                        , DateUtils.format(new Date(), "yyyyMMddHHmmss"), fileName);
                fin = new ByteArrayInputStream(bytes);
                // The temp file lives for the same timeout as the progress cache entries, and its
                // url is stored under both url and export_file_name.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(exportFileName, fin, timeout);
                excelImportResultObj.put("resolve_status", "2");
                excelImportResultObj.put("url", url);
                excelImportResultObj.put("export_file_name", url);
                CacheHelper.put(fileNum, excelImportResultObj.toJSONString(), timeout);

                logger.info("\u7edf\u8ba1\u786e\u8ba4\u3001\u62b5\u6263\u548c\u4e0d\u62b5\u6263\u5bfc\u5165\uff0c\u5b57\u6bb5\u6821\u9a8c\uff0c\u8017\u65f6: {}", System.currentTimeMillis() - slTime);
            }
            return invoices.toArray(new JSONObject[0]);
        } catch (Exception e) {
            // Any failure, including a buyer tax-number mismatch or a missing row, marks the
            // progress record as status "3" and rethrows as a MsgException carrying the original
            // message, so no partial invoice list is returned.
            logger.error("\u89e3\u6790excel\u5f02\u5e38\uff1a", e);
            excelImportResultObj.put("resolve_status", "3");
            CacheHelper.put(fileNum, excelImportResultObj.toJSONString(), timeout);
            throw new MsgException(e, String.format(ResManager.loadKDString("\u5bfc\u5165\u7684\u6570\u636e\u683c\u5f0f\u6709\u8bef\uff0c\u8bf7\u4f7f\u7528\u7a0e\u5c40\u4e0b\u8f7d\u7684excel\u5bfc\u5165\uff1a%1$s", "ExcelInvoiceImportUtil_1",
                    "imc-rim-common", new Object[0]), e.getMessage()));
        } finally {
            // The workbook is closed here on every path, so callers must not use wb after
            // checkInvoice returns or throws.
            IOUtils.closeQuietly(fin);
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(wb);
        }
    }

    /**
     * 获取字段对应的code-name键值对
     *
     * @param codeNameMap
     * @param sheetNo
     */
    private static void setCodeNameMap(Map<String, String> codeNameMap, int sheetNo) {
        // Only sheets 1 and 2 change the shared map; the codeNameMap parameter is not read, and
        // the static field is assigned instead.
        if(1 == sheetNo){
            ExcelInvoiceImportUtil.codeNameMap = TaxExcelAuthResolverConstant.getCustomsInvoiceResolver();
        }
        if(2 == sheetNo){
            ExcelInvoiceImportUtil.codeNameMap = TaxExcelAuthResolverConstant.getInvoiceWithholdremitInvoiceResolver();
        }
    }

    /**
     * 校验字符串类型的日期字段格式，任一字段无法解析时返回true
     *
     * @param CHECK_DATE_REG 需要校验的日期字段
     * @return 是否存在时间格式错误
     */
    private static boolean checkDateReg(JSONObject userInputInvoice, String... CHECK_DATE_REG) {
        // Only String values are checked, so Date objects set from date-formatted numeric cells
        // and absent fields pass. Each string is tried first as a full date-time and then as a
        // date only, and the first field failing both patterns returns true.
        for (String field : CHECK_DATE_REG) {
            if (userInputInvoice.get(field) instanceof String) {
                try {
                    DateUtils.stringToDate(userInputInvoice.getString(field),"yyyy-MM-dd HH:mm:ss");
                } catch (Exception exception) {
                    try {
                        DateUtils.stringToDate(userInputInvoice.getString(field),"yyyy-MM-dd");
                    } catch (Exception e) {
                        logger.info("\u65f6\u95f4\u683c\u5f0f\u9519\u8bef\uff0c{}", userInputInvoice.get(field));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 校验发票信息是否存在空值
     *
     * @param fields
     * @param invoice
     * @param invoiceType
     * @return 存在空值时返回失败结果，否则返回null
     */
    private static ApiResult checkHaveNull(Set<String> fields, JSONObject invoice, String invoiceType, int sheetNo) {
        // Fields are checked in the set's iteration order and the first null or blank string fails
        // with code "2001"; non-string values such as numbers or dates pass whenever present. On
        // sheet 0 the message is prefixed with the entered invoice type.
        for (String field : fields) {
            Object value = invoice.get(field);
            if (Objects.isNull(value)) {
                if(sheetNo == 0){
                    return ApiResult.fail(String.format(ResManager.loadKDString("%1$s\u7f3a\u5c11\u5fc5\u5f55\u53c2\u6570\uff1a%2$s",
                            "ExcelInvoiceImportUtil_5", "imc-rim-common", new Object[0]),invoiceType , getFieldChineseName(field)), "2001");
                }
                return ApiResult.fail(String.format(ResManager.loadKDString("\u7f3a\u5c11\u5fc5\u5f55\u53c2\u6570\uff1a%1$s",
                        "ExcelInvoiceImportUtil_10", "imc-rim-common", new Object[0]), getFieldChineseName(field)), "2001");
            }
            if (value instanceof String && org.apache.commons.lang.StringUtils.isBlank((String) value)) {
                if(sheetNo == 0){
                    return ApiResult.fail(String.format(ResManager.loadKDString("%1$s\u7f3a\u5c11\u5fc5\u5f55\u53c2\u6570\uff1a%2$s",
                            "ExcelInvoiceImportUtil_5", "imc-rim-common", new Object[0]),invoiceType , getFieldChineseName(field)), "2001");
                }
                return ApiResult.fail(String.format(ResManager.loadKDString("\u7f3a\u5c11\u5fc5\u5f55\u53c2\u6570\uff1a%1$s",
                        "ExcelInvoiceImportUtil_10", "imc-rim-common", new Object[0]), getFieldChineseName(field)), "2001");
            }
        }
        return null;
    }

    /**
     * 根据字段code获取中文名称，找不到时返回code
     *
     * @param code
     * @return
     */
    private static String getFieldChineseName(String code) {
        // Reverse lookup: map values are field codes and keys are display names, so the first
        // entry whose value equals code supplies the name. With no match the code itself is
        // returned, so a message never lacks a field label.
        for (Map.Entry<String, String> entry : codeNameMap.entrySet()) {
            String value = entry.getValue();
            if (value.equals(code)) {
                return entry.getKey();
            }
        }
        return code;
    }

    /**
     * Builds one record per sheet row from start to end inclusive, with index row - start. Columns
     * are walked in the outer loop and rows in the inner loop, and a row's object is created only
     * when it first has a non-null cell under a named header, so rows with no such cell stay null
     * in the returned array. Default values are copied in first so cell values override them. end
     * < start returns an empty array.
     */
    public static JSONObject[] getInvoiceObjectArray(Sheet sheet, String type, int start, int end, Row head, JSONObject defaultFieldValue,
                                                     boolean hasDeductType, String taxNo) {
        boolean untaxableFlag = false;
        if (end < start) {
            return new JSONObject[]{};
        }
        JSONObject[] invoices = new JSONObject[end - start + 1];
        for (int column = head.getFirstCellNum(); column < head.getLastCellNum(); column++) {
            Cell cell = head.getCell(column);
            // Headers that are null or blank are skipped; a header cell must be text, since POI's
            // getStringCellValue throws on a numeric cell.
            if (cell == null || StringUtils.isBlank(cell.getStringCellValue())) {
                logger.info("\u53d1\u7968\u5bfc\u5165\uff0c\u89e3\u6790excel\uff0c\u5b57\u6bb5\u540d\u4e3a\u7a7a\uff0c\u5ffd\u7565");
                continue;
            }
            String fieldName = invoiceCell2Name(cell.getStringCellValue(), type);
            for (int row = start; row <= end; row++) {
                int index = (row - start);
                Row curRow = sheet.getRow(row);
                // Finding a notDeductibleType header clears hasDeductType, so the missing-column
                // error at the end only fires when no such header was seen; the clear happens
                // inside the row loop and so needs at least one row.
                if(hasDeductType && "notDeductibleType".equals(fieldName)){
                    hasDeductType = false;
                }
                if (curRow == null) {
                    continue;
                }
                Cell curCell = curRow.getCell(column);
                if (curCell == null) {
                    // For the withholding sheet the column after invoiceNo is skipped by advancing
                    // column once at the last row, whether that cell is null or filled; the skip
                    // does not happen if the last row itself is absent.
                    if ("invoiceNo".equals(fieldName) && "withholdremit".equals(type)
                            && (row == end)) {
                        column++;
                    }
                    continue;
                }
                if (invoices[index] == null) {
                    invoices[index] = new JSONObject();
                    if (MapUtils.isNotEmpty(defaultFieldValue)) {
                        invoices[index].putAll(defaultFieldValue);
                    }
                }
                CellType type2Num = curCell.getCellType();
                // The row number is stored before the cell type is checked, so a record also
                // carries it when its only cells are of types ignored below, such as formulas or
                // booleans.
                invoices[index].put("row", row);
                if (CellType.NUMERIC.equals(type2Num)) {
                    // Date fields must be date-formatted numeric cells; any other numeric value or
                    // a conversion error sets dateRegError to "1", which checkInvoice rejects.
                    // selectTime and selectAuthenticateTime are always mirrored into each other.
                    if ("selectTime".equals(fieldName) || "invoiceDate".equals(fieldName) || "selectAuthenticateTime".equals(fieldName)) {
                        try {
                            if (DateUtil.isCellDateFormatted(curCell)) {
                                Date curDate = curCell.getDateCellValue();
                                if (curDate != null) {
                                    invoices[index].put(fieldName, curDate);
                                    if ("selectTime".equals(fieldName)) {
                                        invoices[index].put("selectAuthenticateTime", curDate);
                                    }
                                    if ("selectAuthenticateTime".equals(fieldName)) {
                                        invoices[index].put("selectTime", curDate);
                                    }
                                }
                            } else {
                                if (StringUtils.isBlank(invoices[index].getString("dateRegError"))) {
                                    invoices[index].put("dateRegError", "1");
                                }
                            }
                        } catch (Exception e) {
                            logger.info("\u65f6\u95f4\u683c\u5f0f\u8f6c\u6362\u6709\u8bef", e);
                            if (StringUtils.isBlank(invoices[index].getString("dateRegError"))) {
                                invoices[index].put("dateRegError", "1");
                            }
                        }
                    } else {
                        BigDecimal val = BigDecimalUtil.transDecimal(curCell.getNumericCellValue());
                        String valVal;
                        // Codes and numbers use the plain string of the value without trailing
                        // zeros, so a cell holding 12345678.0 becomes "12345678" rather than a
                        // decimal or exponent form; all other numbers go through
                        // BigDecimalUtil.format.
                        if ("invoiceCode".equals(fieldName) || "invoiceNo".equals(fieldName)
                                || "eleInvoiceNo".equals(fieldName) || "goodsCode".equals(fieldName)) {
                            valVal = val.stripTrailingZeros().toPlainString();
                        } else {
                            valVal = BigDecimalUtil.format(val);
                            // A numeric total tax amount is also stored as taxAmount, so both keys
                            // carry the same formatted text.
                            if ("totalTaxAmount".equals(fieldName)) {
                                invoices[index].put("taxAmount", valVal);
                            }
                        }
                        invoices[index].put(fieldName, valVal);
                    }
                } else if (CellType.STRING.equals(type2Num)) {
                    // 存在勾选为"是"的记录，但模板中没有"不抵扣原因"列时抛异常
                    if (hasDeductType && "checkFlag".equals(fieldName) && !untaxableFlag) {
                        if ("\u662f".equals(curCell.getStringCellValue())) {
                            untaxableFlag = true;
                        }
                    }
                    String curCellValue = curCell.getStringCellValue();
                    // A buyer tax number cell that differs from taxNo aborts the whole sheet with
                    // code "0003"; taxNo must be non-null whenever such a column is present.
                    if ("buyerTaxNo".equals(fieldName) && !taxNo.equals(curCellValue)) {
                        throw new MsgException("0003", ResManager.loadKDString("\u8d2d\u65b9\u7a0e\u53f7\u548c\u6240\u9009\u7ec4\u7ec7\u7a0e\u53f7\u4e0d\u4e00\u81f4\uff0c\u8bf7\u68c0\u67e5", "ExcelInvoiceImportUtil_2", "imc-rim-common", new Object[0]));
                    }
                    invoices[index].put(fieldName, curCellValue);
                    if ("selectTime".equals(fieldName)) {
                        invoices[index].put("selectAuthenticateTime", curCellValue);
                    }
                    if ("selectAuthenticateTime".equals(fieldName)) {
                        invoices[index].put("selectTime", curCellValue);
                    }
                }
                if ("invoiceNo".equals(fieldName) && "withholdremit".equals(type)
                        && (row == end)) {
                    column++;
                }
            }
        }
        // Raised when a row is marked as checked but the sheet has no not-deductible-reason column
        // and the caller asked for that check.
        if(untaxableFlag && hasDeductType) {
            throw new KDException(new ErrorCode("2001", ResManager.loadKDString("\u4e0d\u5b58\u5728\u5217 \u2019\u4e0d\u62b5\u6263\u539f\u56e0\u2018 \uff0c\u68c0\u67e5\u5bfc\u5165\u6a21\u677f\u662f\u5426\u6b63\u786e",
                    "ExcelInvoiceImportUtil_3", "imc-rim-common", new Object[0])), new Object[0]);
        }
        return invoices;
    }

    /**
     * The type string selects a resolver; the ifs test distinct literals, so at most one assigns,
     * and an unknown type throws KDException "2001".
     */
    public static String invoiceCell2Name(String cellName, String type) {
        Map<String, String> resolver = null;
        if ("invoice".equals(type)) {
            resolver = TaxExcelResolverConstant.getInvoiceResolver();
        }
        //海关缴款书
        if ("hgjk".equals(type)) {
            resolver = TaxExcelCustomResolverConstant.getInvoiceResolver();
        }
        if ("hgjk_items".equals(type)) {
            resolver = TaxExcelCustomResolverConstant.getInvoiceResolverItem();
        }
        if ("items".equals(type)) {
            resolver = TaxExcelResolverConstant.getInvoiceResolverItem();
        }
        if ("air_train_items".equals(type)) {
            resolver = TaxExcelResolverConstant.getResolverAirItem();
        }
        if ("motor_train_items".equals(type)) {
            resolver = TaxExcelResolverConstant.getResolverMotoItem();
        }
        if ("auth".equals(type)) {
            resolver = TaxExcelAuthResolverConstant.getInvoiceResolver();
        }
        if ("customs".equals(type)) {
            resolver = TaxExcelAuthResolverConstant.getCustomsInvoiceResolver();
        }
        if ("withholdremit".equals(type)) {
            resolver = TaxExcelAuthResolverConstant.getInvoiceWithholdremitInvoiceResolver();
        }
        if ("deduct".equals(type)) {
            resolver = TaxExcelDeductResolverConstant.getInvoiceResolver();
        }

        if ("hkjk_deduct".equals(type)) {
            resolver = TaxExcelHkjkDeductResolverConstant.getInvoiceResolver();
        }
        if ("dkdj_deduct".equals(type)) {
            resolver = TaxExcelDkdjDeductResolverConstant.getInvoiceResolver();
        }

        if (resolver == null) {
            throw new KDException(new ErrorCode("2001", ResManager.loadKDString("\u53d1\u7968\u7c7b\u578b\u6709\u8bef", "ExcelInvoiceImportUtil_4", "imc-rim-common", new Object[0])), new Object[0]);
        }
        // The header is trimmed, and each resolver key may hold several labels separated by
        // commas. For a key "A,B" mapped to "invoiceNo", a header " B " returns "invoiceNo". An
        // unmatched header is returned trimmed and used as the field name itself.
        cellName = StringUtils.trimToEmpty(cellName);
        for (Map.Entry<String, String> entry : resolver.entrySet()) {
            String entryKey = entry.getKey();
            String[] strings = entryKey.split(",");
            for (String string : strings) {
                if (cellName.equals(string)) {
                    return entry.getValue();
                }
            }
        }
        return cellName;
    }

    /**
     * Maps a free-text reason to a code by substring match in a fixed order, so the first listed
     * phrase found wins: codes "1" to "4" for the recognised phrases and "5" for any other
     * non-blank text; blank or null input is returned unchanged.
     */
    private static String getUndeductReasonCode(String undeductReason){
        if(StringUtils.isNotBlank(undeductReason)){
            if(StringUtils.contains(undeductReason, "\u975e\u5e94\u7a0e\u9879\u76ee")){
                return "1";
            } else if(StringUtils.contains(undeductReason, "\u514d\u7a0e\u9879\u76ee")) {
                return "2";
            } else if(StringUtils.contains(undeductReason, "\u96c6\u4f53\u798f\u5229") || StringUtils.contains(undeductReason, "\u4e2a\u4eba\u6d88\u8d39")) {
                return "3";
            } else if(StringUtils.contains(undeductReason, "\u975e\u6b63\u5e38\u635f\u5931")) {
                return "4";
            } else {
                return "5";
            }
        }
        return undeductReason;
    }

}
