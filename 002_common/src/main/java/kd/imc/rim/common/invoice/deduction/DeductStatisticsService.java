/*
 * Turns invoice-ledger data into deduction statistics and an Excel export, records select-log
 * entries, and keeps ledger invoices in step with the current tax period reported by
 * LqDeductService. For exports, exportData converts the statistics rows with
 * convertStatisticsArray. It then builds the statistics sheet and the invoice-list sheet in one
 * workbook and stores the bytes in the temp-file cache as a download URL. For period status,
 * getLqStatisticsInfo maps the remote status code to permission flags and computes totals locally:
 * createStatistics reads rows from queryTaxPeriodInvoices, which goes through queryTableInvoices.
 * updateLqSelected queues the current period's selected invoices with addInvoiceToLqPurposeList,
 * then calls updateInvoiceStatus. That method pushes each remote invoice into the ledger through a
 * static six-thread pool shared by every caller.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductInvoiceTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import kd.imc.rim.common.invoice.download.impl.HeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @Description 勾选统计表服务类
 */
public class DeductStatisticsService {
    private static Log LOGGER = LogFactory.getLog(DeductStatisticsService.class);
    /**
     * Thread count of the shared pool, and also the wait size passed to CommonUtils.futureWait in
     * updateInvoiceStatus, so both stay in step when this value changes.
     */
    private static final int PERIOD_THREADPOOL_SIZE = 6;
    /**
     * Static, so every updateInvoiceStatus call in the process shares these threads; it is created
     * once, when the class loads.
     */
    private static ThreadPool periodInvoiceThreadPool = ThreadPools.newFixedThreadPool("upate_period_invoice_thread",
            PERIOD_THREADPOOL_SIZE);
    /**
     * Bill-type codes that updateUnselectInvoice loops over. Code "1" is paired with the
     * InputInvoiceTypeEnum.HGJKS code when looking up existing tasks, and code "0" with 0.
     */
    private static final String[] BILL_TYPES = new String[] { "0", "1" };
    /**
     * Column list used by queryTableInvoices. special_type_mark, purchase_ticket,
     * agric_handle_status and electronic_no are read back by name after conversion, so they must
     * stay in this list.
     */
    private static final String SELECT_FILED = "serial_no,invoice_code,invoice_no,invoice_date,invoice_amount,effective_tax_amount,"
            + "total_tax_amount,saler_name,buyer_tax_no,buyer_name,invoice_type,invoice_status,manage_status,deduction_purpose,"
            + "tax_period,authenticate_time,authenticate_flag,select_time,not_deductible_type,"
            + "invoice_source,invoice_risk_level,special_type_mark,purchase_ticket,agric_handle_status,"
            + "electronic_no,total_amount";

    /**
     * Builds the 14 localized headers of the invoice-list sheet. Their order must match the cell
     * indices 0 to 13 that createInvoicesSheet writes for each invoice row. Each column width is
     * derived from its header's byte length.
     */
    private static List<String> getITEMS_HEADERS() {

        List<String> list = new ArrayList<>(16);
        list.add(ResManager.loadKDString("序号", "DeductStatisticsService_0", "imc-rim-common"));
        list.add(ResManager.loadKDString("发票类型", "DeductStatisticsService_1", "imc-rim-common"));
        list.add(ResManager.loadKDString("发票代码", "DeductStatisticsService_2", "imc-rim-common"));
        list.add(ResManager.loadKDString("发票号码", "DeductStatisticsService_3", "imc-rim-common"));
        list.add(ResManager.loadKDString("开票日期", "DeductStatisticsService_4", "imc-rim-common"));
        list.add(ResManager.loadKDString("销方名称", "DeductStatisticsService_31", "imc-rim-common"));
        list.add(ResManager.loadKDString("不含税金额", "DeductStatisticsService_5", "imc-rim-common"));
        list.add(ResManager.loadKDString("可抵扣税额", "DeductStatisticsService_6", "imc-rim-common"));
        list.add(ResManager.loadKDString("发票状态", "DeductStatisticsService_7", "imc-rim-common"));
        list.add(ResManager.loadKDString("勾选状态", "DeductStatisticsService_8", "imc-rim-common"));
        list.add(ResManager.loadKDString("勾选时间", "DeductStatisticsService_9", "imc-rim-common"));
        list.add(ResManager.loadKDString("抵扣用途", "DeductStatisticsService_10", "imc-rim-common"));
        list.add(ResManager.loadKDString("不抵扣原因", "DeductStatisticsService_11", "imc-rim-common"));
        list.add(ResManager.loadKDString("管理状态", "DeductStatisticsService_12", "imc-rim-common"));
        return list;
    }

    /**
     * 根据税务组织/组织获取企业名称、税号
     */
    public static Map<String, String> getCompanyNameAndTaxNo(Long orgId, Long taxOrgId) {

        // The tax-organization lookup wins. The organization lookup runs only when taxOrgId is
        // null or not positive, or when its lookup gives an empty map. For example, taxOrgId 0
        // with orgId 5 uses the org lookup. The result is null when neither id is positive.
        Map<String, String> nameAndTaxNoResult = null;
        if (taxOrgId != null && taxOrgId > 0) {
            nameAndTaxNoResult = TenantUtils.getCompanyNameAndTaxNoByTaxOrgId(taxOrgId);
        }
        if (CollectionUtils.isEmpty(nameAndTaxNoResult) && orgId != null && orgId > 0) {
            nameAndTaxNoResult = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        }
        return nameAndTaxNoResult;
    }

    /**
     * Picks the id to key on: a positive taxOrgId is returned as is; otherwise orgId is returned
     * unchanged, even if it is null or not positive.
     */
    private static Long getCacheKey(Long orgId, Long taxOrgId) {

        // 优先使用税务组织
        if (taxOrgId != null && taxOrgId > 0) {
            return taxOrgId;
        }
        return orgId;
    }

    /**
     * 导出数据(按实体类型)
     *
     * @param statisticsEntity
     *            统计实体数据
     * @param invoiceJson
     *            发票数据
     * @param orgId
     *            orgId
     * @param taxNo
     *            税号
     * @param companyName
     *            企业名称
     * @param caption
     *            文件名前缀
     * @param taxperiod
     *            所属月份
     * @return
     */
    public static JSONObject exportData(DynamicObjectCollection statisticsEntity, JSONObject invoiceJson, Long orgId,
            String taxNo, String companyName, Date updateTime, String caption, String taxperiod) {

        // Starts as a success object; each failure path below replaces it with code "1002" and the
        // localized export-failed message.
        JSONObject result = ResultContant.createSuccessJSONObject();
        // The try-with-resources closes the workbook; an IOException while closing it, or while
        // closing the input stream further down, lands in the outer catch.
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            JSONArray statisticsArray = null;
            // With no statistics rows, the statistics sheet is skipped and the invoice list
            // becomes the only sheet. Building the invoice sheet can also save the invoices (see
            // createInvoicesSheet), so this export may write to the database.
            if (!CollectionUtils.isEmpty(statisticsEntity)) {
                statisticsArray = convertStatisticsArray(statisticsEntity);

                // 第一个sheet页--统计信息
                createStatisticsSheet(wb, ResManager.loadKDString("抵扣统计表", "DeductStatisticsService_13", "imc-rim-common"), updateTime, companyName, taxNo,
                        taxperiod, statisticsArray);
            }
            // 第二个sheet页--发票信息
            createInvoicesSheet(wb, ResManager.loadKDString("属期发票清单", "DeductStatisticsService_14", "imc-rim-common"), invoiceJson, orgId, taxNo);

            // Stays null when writing to memory fails, which sends control to the else branch
            // below.
            byte[] bytes = null;
            // The whole workbook is serialized into memory before anything is stored, so a large
            // invoice list is held twice: once as the workbook and once as bytes.
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                wb.write(os);
                bytes = os.toByteArray();
            } catch (IOException e) {
                result = ResultContant.createJSONObject("1002", ResManager.loadKDString("导出Excel失败", "DeductStatisticsService_15", "imc-rim-common"));
                LOGGER.error("导出Excel失败", e);
            }
            if (bytes != null) {
                try (InputStream in = new ByteArrayInputStream(bytes)) {
                    // Name pattern: caption, tax number, tax period and today's date (yyyy-MM-dd),
                    // joined by underscores, with a .xlsx extension.
                    String fileName = caption + "_" + taxNo + "_" + taxperiod + "_" + DateUtils.format(new Date(), "yyyy-MM-dd") + ".xlsx";
                    // The temp-file cache turns the stream into a URL, which the caller receives
                    // under "data" in the success result.
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
                    result.put("data", urls);
                }
            } else {
                // Reached only after the inner catch, which has already set the same failure
                // result and logged the cause.
                result = ResultContant.createJSONObject("1002", ResManager.loadKDString("导出Excel失败", "DeductStatisticsService_15", "imc-rim-common"));
            }

        } catch (IOException e) {
            // Covers failures while closing the workbook or the input stream.
            LOGGER.error(e);
            result = ResultContant.createJSONObject("1002", ResManager.loadKDString("导出Excel失败", "DeductStatisticsService_15", "imc-rim-common"));
        }
        return result;
    }

    /**
     * 统计实体转录json格式
     */
    private static JSONArray convertStatisticsArray(DynamicObjectCollection statisticsEntity) {

        // Maps each statistics entity row to the JSON keys that createStatisticsSheet reads back:
        // invoiceType, deductibleNum/Amount/Tax and unDeductibleNum/Amount/Tax.
        JSONArray statisticsArr = new JSONArray();
        for (DynamicObject dynamicObject : statisticsEntity) {
            JSONObject json = new JSONObject();
            String invoiceType = dynamicObject.getString("c_deduct_invoice_type");
            json.put("invoiceType", invoiceType);
            json.put("deductibleNum", dynamicObject.getInt("c_deduct_num"));
            String itemDeductibleAmount = dynamicObject.getString("c_deduct_invoice_amount");
            // Amount columns are read as strings and normalized through
            // BigDecimalUtil.transDecimal, so the sheet receives decimal values rather than raw
            // text.
            json.put("deductibleAmount", BigDecimalUtil.transDecimal(itemDeductibleAmount));
            String itemDeductibleTax = dynamicObject.getString("c_deducteffectiveamount");
            json.put("deductibleTax", BigDecimalUtil.transDecimal(itemDeductibleTax));
            json.put("unDeductibleNum", dynamicObject.getInt("c_undeduct_num"));

            String itemUnDeductibleAmount = dynamicObject.getString("c_undeduct_invoice_amount");
            json.put("unDeductibleAmount", BigDecimalUtil.transDecimal(itemUnDeductibleAmount));
            String itemUnDeductibleTax = dynamicObject.getString("c_undeducteffectiveamount");
            json.put("unDeductibleTax", BigDecimalUtil.transDecimal(itemUnDeductibleTax));
            statisticsArr.add(json);
        }
        return statisticsArr;
    }

    /**
     * 创建抵扣发票统计表(第一个Sheet页)
     *
     * @param sheetName
     *            页签名称
     * @return JSONObject
     */
    public static JSONObject createStatisticsSheet(XSSFWorkbook wb, String sheetName, Date updateTime, String companyName, String taxNo,
            String taxperiod, JSONArray statisticsArr) {

        // Layout: row 0 holds the title and row 1 the update time, both merged across columns A to
        // G. Row 2 holds company, tax number and period. Rows 3 and 4 form a two-level header,
        // data starts at row 5, and one totals row follows the data.
        XSSFSheet statisticSheet = wb.createSheet(sheetName);
        // 设定行号
        int rowId = 0;
        XSSFRow titleRow = statisticSheet.createRow(rowId);// 第1行
        // Merges columns 0 to 6, the seven columns the sheet uses: type, three deducted figures,
        // three undeducted figures.
        statisticSheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 6));
        XSSFCell titleCell = titleRow.createCell(0);
        XSSFRichTextString titleText =
                new XSSFRichTextString(ResManager.loadKDString("抵扣发票统计表", "DeductStatisticsService_16", "imc-rim-common"));
        titleCell.setCellValue(titleText);
        // This one centered style is reused for the title, the update-time line and the two group
        // headers.
        XSSFCellStyle styleTitle = wb.createCellStyle();// 样式对象
        styleTitle.setAlignment(HorizontalAlignment.CENTER);// 水平,垂直居中
        styleTitle.setVerticalAlignment(VerticalAlignment.CENTER);
        titleCell.setCellStyle(styleTitle);
        rowId++;

        XSSFRow updateTimeRow = statisticSheet.createRow(rowId);// 第2行
        statisticSheet.addMergedRegion(new CellRangeAddress(1, 1, 0, 6));
        // The update time is formatted as yyyy-MM-dd HH:mm:ss and inserted into the localized
        // template's %s slot.
        updateTimeRow.createCell(0)
                .setCellValue(new XSSFRichTextString(String.format(
                        ResManager.loadKDString("（报表更新时间：%s）", "DeductStatisticsService_17", "imc-rim-common"), DateUtils.format(updateTime, "yyyy-MM-dd HH:mm:ss"))));
        updateTimeRow.getCell(0).setCellStyle(styleTitle);
        rowId++;

        XSSFRow baseInfoRow = statisticSheet.createRow(rowId);// 第三行
        // Three two-cell merges hold taxpayer name, tax number and period; column 6 is left
        // unmerged for the units label.
        statisticSheet.addMergedRegion(new CellRangeAddress(2, 2, 0, 1));
        statisticSheet.addMergedRegion(new CellRangeAddress(2, 2, 2, 3));
        statisticSheet.addMergedRegion(new CellRangeAddress(2, 2, 4, 5));
        baseInfoRow.createCell(0)
                .setCellValue(
                        new XSSFRichTextString(String.format(ResManager.loadKDString("纳税人名称:%s", "DeductStatisticsService_20", "imc-rim-common"), companyName)));
        baseInfoRow.createCell(2)
                .setCellValue(
                        new XSSFRichTextString(String.format(ResManager.loadKDString("纳税人识别号:%s", "DeductStatisticsService_21", "imc-rim-common"), taxNo)));
        baseInfoRow.createCell(4)
                .setCellValue(
                        new XSSFRichTextString(String.format(ResManager.loadKDString("所属月份:%s", "DeductStatisticsService_22", "imc-rim-common"), taxperiod)));
        baseInfoRow.createCell(6).setCellValue(ResManager.loadKDString("单位:（份、元）", "DeductStatisticsService_23", "imc-rim-common"));
        rowId++;

        XSSFRow titleRow1 = statisticSheet.createRow(rowId);// 第四行
        // Columns 1 to 3 sit under the deducted group header and columns 4 to 6 under the
        // undeducted one.
        statisticSheet.addMergedRegion(new CellRangeAddress(3, 3, 1, 3));
        statisticSheet.addMergedRegion(new CellRangeAddress(3, 3, 4, 6));
        XSSFRow titleRow2 = statisticSheet.createRow(rowId + 1);// 第五行
        // Merges column 0 down rows 3 and 4, so the invoice-type header spans both header rows.
        statisticSheet.addMergedRegion(new CellRangeAddress(3, 4, 0, 0));
        titleRow1.createCell(0).setCellValue(new XSSFRichTextString(ResManager.loadKDString("发票类型", "DeductStatisticsService_1", "imc-rim-common")));
        // Width comes from the byte length of a long type-name label times 256, the unit POI uses
        // for column width. getBytes uses the platform default charset, so the width depends on
        // that encoding.
        statisticSheet.setColumnWidth(0, ResManager.loadKDString("增值税电子专用发票", "DeductStatisticsService_25", "imc-rim-common").getBytes().length * 256);
        titleRow1.createCell(1).setCellValue(new XSSFRichTextString(ResManager.loadKDString("抵扣", "DeductStatisticsService_26", "imc-rim-common")));
        titleRow1.getCell(1).setCellStyle(styleTitle);
        titleRow1.createCell(4).setCellValue(new XSSFRichTextString(ResManager.loadKDString("不抵扣", "DeductStatisticsService_27", "imc-rim-common")));
        titleRow1.getCell(4).setCellStyle(styleTitle);

        titleRow2.createCell(1).setCellValue(ResManager.loadKDString("份数", "DeductStatisticsService_28", "imc-rim-common"));
        titleRow2.createCell(2).setCellValue(ResManager.loadKDString("金额", "DeductStatisticsService_24", "imc-rim-common"));
        titleRow2.createCell(3).setCellValue(ResManager.loadKDString("可抵扣税额", "DeductStatisticsService_6", "imc-rim-common"));
        statisticSheet.setColumnWidth(3, ResManager.loadKDString("可抵扣税额", "DeductStatisticsService_6", "imc-rim-common").getBytes().length * 256);
        titleRow2.createCell(4).setCellValue(ResManager.loadKDString("份数", "DeductStatisticsService_28", "imc-rim-common"));
        titleRow2.createCell(5).setCellValue(ResManager.loadKDString("金额", "DeductStatisticsService_24", "imc-rim-common"));
        titleRow2.createCell(6).setCellValue(ResManager.loadKDString("可抵扣税额", "DeductStatisticsService_6", "imc-rim-common"));
        statisticSheet.setColumnWidth(6, ResManager.loadKDString("可抵扣税额", "DeductStatisticsService_6", "imc-rim-common").getBytes().length * 256);

        // Set directly to 5 because row 4 was created as rowId + 1 without moving rowId forward
        // past it.
        rowId = 5;

        // Running totals are rebuilt here from the data rows rather than taken from any incoming
        // totals entry.
        int deductNum = 0;
        int unDeductNum = 0;
        BigDecimal deductInvoiceAmount = BigDecimal.ZERO;
        BigDecimal unDeductInvoiceAmount = BigDecimal.ZERO;
        BigDecimal deducteffectiveamount = BigDecimal.ZERO;
        BigDecimal unDeducteffectiveamount = BigDecimal.ZERO;
        if (!CollectionUtils.isEmpty(statisticsArr)) {

            for (int i = 0; i < statisticsArr.size(); i++) {
                JSONObject statistics = statisticsArr.getJSONObject(i);
                String invoiceType = statistics.getString("invoiceType");
                // The "99" entry is the totals object that createStatistics appends. Skipping it
                // prevents double counting, since this method writes its own totals row.
                if ("99".equals(invoiceType)) {
                    continue;
                }
                XSSFRow row = statisticSheet.createRow(rowId);

                String invoiceTypeName = DeductInvoiceTypeEnum.getNameByType(invoiceType);
                // Falls back to the raw type code when the enum lookup gives a blank name.
                row.createCell(0).setCellValue(StringUtils.isNotBlank(invoiceTypeName) ? invoiceTypeName : invoiceType);
                // 可抵扣份数
                String itemDeductNum = statistics.getString("deductibleNum");
                // The count comes back through getString and is parsed into an int for the total;
                // the cell itself receives the string, so counts and amounts are stored as text,
                // not numeric cells.
                deductNum += Integer.parseInt(itemDeductNum);
                row.createCell(1).setCellValue(itemDeductNum);
                // 可抵扣金额
                String itemDeductInvoiceAmount = statistics.getString("deductibleAmount");
                // Each amount is added after transDecimal conversion. For example, deducted
                // amounts "100.00" and "50.5" give a total of 150.50.
                deductInvoiceAmount = deductInvoiceAmount.add(BigDecimalUtil.transDecimal(itemDeductInvoiceAmount));
                row.createCell(2).setCellValue(itemDeductInvoiceAmount);
                // 可抵扣税额
                String itemDeducteffectiveAmount = statistics.getString("deductibleTax");
                deducteffectiveamount = deducteffectiveamount.add(BigDecimalUtil.transDecimal(itemDeducteffectiveAmount));
                row.createCell(3).setCellValue(itemDeducteffectiveAmount);
                // 不可抵扣份数
                String itemUndeductNum = statistics.getString("unDeductibleNum");
                unDeductNum += Integer.parseInt(itemUndeductNum);
                row.createCell(4).setCellValue(itemUndeductNum);
                // 不可抵扣金额
                String itemUndeductInvoiceAmount = statistics.getString("unDeductibleAmount");
                unDeductInvoiceAmount = unDeductInvoiceAmount.add(BigDecimalUtil.transDecimal(itemUndeductInvoiceAmount));
                row.createCell(5).setCellValue(itemUndeductInvoiceAmount);
                // 不可抵扣税额
                String itemUndeducteffectiveAmount = statistics.getString("unDeductibleTax");
                unDeducteffectiveamount = unDeducteffectiveamount.add(BigDecimalUtil.transDecimal(itemUndeducteffectiveAmount));
                row.createCell(6).setCellValue(itemUndeducteffectiveAmount);

                rowId++;
            }
        }
        // 合计
        XSSFRow allRow = statisticSheet.createRow(rowId);
        allRow.createCell(0).setCellValue(ResManager.loadKDString("合计", "DeductStatisticsService_18", "imc-rim-common"));
        allRow.createCell(1).setCellValue(String.valueOf(deductNum));
        allRow.createCell(2).setCellValue(String.valueOf(deductInvoiceAmount));
        allRow.createCell(3).setCellValue(String.valueOf(deducteffectiveamount));
        allRow.createCell(4).setCellValue(String.valueOf(unDeductNum));
        allRow.createCell(5).setCellValue(String.valueOf(unDeductInvoiceAmount));
        allRow.createCell(6).setCellValue(String.valueOf(unDeducteffectiveamount));

        // Only the two counts are returned; exportData ignores the return value.
        JSONObject result = new JSONObject();
        result.put("deductNum", deductNum);
        result.put("unDeductNum", unDeductNum);
        return result;
    }

    /**
     * 创建属期发票清单(第二个Sheet页)
     *
     * @param sheetName
     *            页签名称
     * @param invoiceJson
     *            发票信息
     * @return JSONObject
     */
    public static JSONObject createInvoicesSheet(XSSFWorkbook wb, String sheetName, JSONObject invoiceJson, Long orgId, String taxNo) {

        // Row 0 holds the headers and invoices start at row 1, so itemRowId runs one ahead of the
        // loop index.
        XSSFSheet itemsSheet = wb.createSheet(sheetName);
        // 表头行
        XSSFRow itemsRow = itemsSheet.createRow(0);// 第1行
        List<String> heads = getITEMS_HEADERS();
        for (int i = 0; i < heads.size(); i++) {
            XSSFCell cell = itemsRow.createCell(i);
            XSSFRichTextString text = new XSSFRichTextString(heads.get(i));
            cell.setCellValue(text);
            itemsSheet.setColumnWidth(i, heads.get(i).getBytes().length * 256);
        }

        int itemRowId = 1;
        // A missing "data" array is treated as an empty list, which still yields a sheet with only
        // the header row.
        JSONArray invoices = invoiceJson.getJSONArray("data");
        if (invoices == null) {
            invoices = new JSONArray();
        }
        // A null orgId falls back to the current request's organization before the save below uses
        // it.
        if (orgId == null) {
            orgId = RequestContext.get().getOrgId();
        }
        // Every saveFlag other than "0", including a missing one, saves all invoices through
        // saveDownInvoice before rendering. queryTableInvoices sets "0", so invoices read from the
        // ledger are not saved again.
        if (!"0".equals(invoiceJson.getString("saveFlag"))) {
            DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
            deductInvoiceOperateService.saveDownInvoice(invoices.toJavaList(JSONObject.class), orgId, RequestContext.get().getUserId(), taxNo);
        }

        int deductNum = 0;
        int unDeductNum = 0;
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // Maps the raw type code to an InputInvoiceTypeEnum; its display name fills column 1.
            InputInvoiceTypeEnum invoiceType = InputInvoiceTypeEnum.getInvoiceType(invoice.getString("invoiceType"));
            XSSFRow row = itemsSheet.createRow(itemRowId);
            // Column 0 is a 1-based sequence number written as a number, unlike the text-valued
            // columns that follow.
            row.createCell(0).setCellValue(i + 1);
            row.createCell(1).setCellValue(invoiceType.getName());
            row.createCell(2).setCellValue(invoice.getString("invoiceCode"));
            row.createCell(3).setCellValue(invoice.getString("invoiceNo"));
            row.createCell(4).setCellValue(invoice.getString("invoiceDate"));
            row.createCell(5).setCellValue(invoice.getString("salerName"));
            row.createCell(6).setCellValue(invoice.getString("invoiceAmount"));
            row.createCell(7).setCellValue(invoice.getString("effectiveTaxAmount"));

            // Status, select flag, purpose, non-deductible reason and manage status are code
            // values. They are turned into display labels through the combo items of the
            // rim_invoice metadata.
            String invoiceStatus = MetadataUtil.getComboItemName("rim_invoice", "invoice_status", invoice.getString("invoiceStatus"));
            row.createCell(8).setCellValue(invoiceStatus);
            // 勾选时间
            String selectTime = invoice.getString("selectTime");
            // 勾选状态

            String authenticateFlag = invoice.getString("authenticateFlag");
            String authenticateFlagName =
                    MetadataUtil.getComboItemName("rim_invoice", "authenticate_flag", authenticateFlag);
            row.createCell(9).setCellValue(authenticateFlagName);
            row.createCell(10).setCellValue(selectTime);
            // 抵扣用途

            String deductionPurpose = invoice.getString("deductionPurpose");
            // Only purpose "1" counts as deducted; any other value, including a missing one,
            // counts as undeducted. For example, purposes "1", "2" and null give deductNum 1 and
            // unDeductNum 2.
            if ("1".equals(deductionPurpose)) {
                deductNum++;
            } else {
                unDeductNum++;
            }
            String deductionPurposeName = MetadataUtil.getComboItemName("rim_invoice", "deduction_purpose", deductionPurpose);
            row.createCell(11).setCellValue(deductionPurposeName);
            // 不抵扣原因

            String notDeductibleType =
                    MetadataUtil.getComboItemName("rim_invoice", "not_deductible_type", invoice.getString("notDeductibleType"));
            row.createCell(12).setCellValue(notDeductibleType);
            // 管理状态

            String manageStatus = MetadataUtil.getComboItemName("rim_invoice", "manage_status", invoice.getString("manageStatus"));
            row.createCell(13).setCellValue(manageStatus);
            itemRowId++;
        }
        // Returns the counts only; exportData does not use them.
        JSONObject result = new JSONObject();
        result.put("deductNum", deductNum);
        result.put("unDeductNum", unDeductNum);
        return result;
    }

    /**
     * 勾选日志新增
     */
    public static void inserSelectLog(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String skssq) {

        // Defaults: handleStatus "1", asyncFlag "0", no result JSON, and selectOperaType "1".
        inserSelectLog(taskNo, batchNo, taxNo, orgId, operateType, skssq, "1", "0", null, "1");
    }

    public static void inserSelectLog(String batchNo, String taxNo, Long orgId, String operateType, String skssq) {

        // Creates a fresh task number, so every call of this overload produces a separate log
        // entry.
        inserSelectLog(UUID.randomUUID(), batchNo, taxNo, orgId, operateType, skssq);
    }

    /**
     * 勾选日志新增
     */
    public static void inserSelectLog(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String skssq, String handleStatus,
            String asyncFlag, JSONObject resultJson, String selectOperaType) {

        // Passes null for both the result text and the statistics status.
        inserSelectLog(taskNo, batchNo, taxNo, orgId, operateType, skssq, handleStatus, asyncFlag, resultJson, selectOperaType, null, null);
    }

    /**
     * 勾选日志新增
     */
    public static void inserSelectLog(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String skssq, String handleStatus,
            String asyncFlag, JSONObject resultJson, String selectOperaType, String text, String statisticsStatus) {

        // Hands the insert to ThreadPools.executeOnceIncludeRequestContext under the caller's
        // request context instead of writing it inline. The Sync overloads do the same insert on
        // the calling thread.
        ThreadPools.executeOnceIncludeRequestContext("StatisticsService.inserSelectLog",
                () -> inserSelectLogSync(taskNo, batchNo, taxNo, orgId, operateType, skssq, handleStatus, asyncFlag, resultJson, selectOperaType, text,
                        statisticsStatus));

    }

    /**
     * 勾选日志新增
     */
    public static void inserSelectLogSync(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String skssq, String handleStatus,
            String asyncFlag, JSONObject resultJson, String selectOperaType, String statisticsStatus) {

        // Same as the full Sync overload, with the result text set to null.
        inserSelectLogSync(taskNo, batchNo, taxNo, orgId, operateType, skssq, handleStatus, asyncFlag, resultJson, selectOperaType, null,
                statisticsStatus);
    }

    /**
     * 勾选日志新增
     */
    public static void inserSelectLogSync(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String skssq, String handleStatus,
            String asyncFlag, JSONObject resultJson, String selectOperaType, String text, String statisticsStatus) {

        // Builds one SelectLog from the arguments; select type is fixed at "6" for every entry
        // written through this service.
        SelectLog selectLog = new SelectLog();
        selectLog.setTaskNo(taskNo);
        selectLog.setBatchNo(batchNo);
        selectLog.setSelectType("6");
        selectLog.setOperateType(operateType);
        selectLog.setSelectOperaType(selectOperaType);
        selectLog.setOrgId(orgId);
        selectLog.setTaxNo(taxNo);
        selectLog.setAsyncFlag(asyncFlag);
        selectLog.setResultJsonText(text);
        selectLog.setHandleStatus(handleStatus);
        selectLog.setSelectType("6");
        Date taxPeriod = null;
        // The tax period is set only when skssq is non-empty and is parsed as a six-digit yyyyMM
        // value; otherwise the field is left unset.
        if (StringUtils.isNotEmpty(skssq)) {
            taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
            selectLog.setTaxPeriod(taxPeriod);
        }
        selectLog.setResultJson(resultJson);
        selectLog.setStatisticsStatus(statisticsStatus);
        // All overloads end here; SelectAccountService.insertSelectLog does the actual
        // persistence.
        SelectAccountService.insertSelectLog(selectLog);
    }

    public static JSONObject getLqStatisticsInfo(String taxNo, Long orgId) {

        // Asks the remote side for the current period, then decorates its "data" object in place
        // and returns the same result object.
        LqDeductService deductService = new LqDeductService(orgId);
        JSONObject result = deductService.queryTaxperiod(taxNo);
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        // 当前最新属期
        JSONObject data = result.getJSONObject("data");
        // The remote "skssq" value is copied to "taxPeriod" so callers can read a single key.
        String taxPeriod = data.getString("skssq");
        data.put("taxPeriod", taxPeriod);

        // The status "zt" selects the flags: "0" allows only invoice selection, "1" allows cancel
        // and confirm, "2" allows cancel only. Any other value returns error code "0202".
        String status = data.getString("zt");

        Date taxPeriodDate = DateUtils.stringToDate(taxPeriod, "yyyyMM");
        data.put("updateTime", "");

        // Status "0" returns early with no statistics; "tjInfo" and "updateTime" are left blank.
        if ("0".equals(status)) {
            data.put("tjInfo", "");
            data.put("isAllowQxTj", false);
            data.put("isAllowQrtj", false);
            data.put("isAllowGxInvoice", true);
            data.put("createTjbbStatus", StatisticsStatusEnum.UN_CREATE.getCode());
            return result;
        }
        if ("1".equals(status)) {
            data.put("createTjbbStatus", StatisticsStatusEnum.CREATED_CONFIRM.getCode());
            data.put("isAllowQxTj", true);
            data.put("isAllowQrtj", true);
            data.put("isAllowGxInvoice", false);
            // The last day of the period month is compared with now. While the month has not ended
            // yet, the status becomes PRE_CREATED and confirming is not allowed, but cancelling
            // still is.
            if (DateUtils.getLastDateOfMonth(taxPeriodDate).compareTo(new Date()) >= 0) {
                data.put("createTjbbStatus", StatisticsStatusEnum.PRE_CREATED.getCode());
                data.put("isAllowQrtj", false);
            }
        } else if ("2".equals(status)) {
            data.put("isAllowQrtj", false);
            data.put("isAllowGxInvoice", false);
            data.put("isAllowQxTj", true);
            data.put("createTjbbStatus", StatisticsStatusEnum.CONFIRMED.getCode());
        } else {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("查询当前属期统计表状态异常，请稍后再试", "DeductStatisticsService_19", "imc-rim-common"));
        }

        // The statistics are computed from the local ledger for the remote period, not fetched
        // from the remote side.
        JSONArray tjxx = createStatistics(taxPeriod, taxNo);
        data.put("tjxx", tjxx);

        return result;
    }

    /**
     * 立企根据当期属期更新勾选发票数据：将当期已勾选的进项发票加入勾选列表，并根据当期抵扣清单更新台账发票
     */
    public static void updateLqSelected(Long orgId, String taxNo) {

        // Runs only for deduction type "5"; every other type returns at once without any query.
        String dkType = DeductionConstant.getDkType(taxNo);
        if (!"5".equals(dkType)) {
            return;
        }
        // 查询当前属期信息
        LqDeductService deductService = new LqDeductService(orgId);
        JSONObject result = deductService.queryTaxperiod(taxNo);
        if (!ResultContant.isSuccess(result)) {
            return;
        }
        // 当前最新属期
        JSONObject data = result.getJSONObject("data");
        String taxPeriod = data.getString("skssq");

        // 查询当期已勾选的发票
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo);
        filter.and("tax_period", "=", DateUtils.stringToDate(taxPeriod, "yyyyMM"));
        filter.and("authenticate_flag", "in", new String[] { "1", "2", "3" });
        filter.and("invoice_type", "in", InputInvoiceTypeEnum.getDeductionAllTypes());
        // This queue step runs before the remote deduct-invoice query, so it still happens when
        // that query fails below.
        addInvoiceToLqPurposeList(filter, orgId, taxNo);

        // These writes change only the local result object, which this method does not return;
        // only the status is used afterwards.
        data.put("taxPeriod", taxPeriod);
        String status = data.getString("zt");
        // 当期统计表抵扣或不抵扣
        JSONObject queryInvoice = deductService.quereyCurrDeductInvoices(taxNo);
        if (!ResultContant.isSuccess(queryInvoice)) {
            return;
        }
        JSONArray invoices = queryInvoice.getJSONArray("data");
        // Passes the remote statistics status so updateInvoiceStatus can raise select flags when
        // it is "2".
        updateInvoiceStatus(invoices, status, orgId);

    }

    /**
     * 统计表数量与台账不一致时，下载近2个月未勾选的发票
     *
     * @param taxNo
     * @param taxPeriod
     */
    public static void updateUnselectInvoice(String taxNo, Date taxPeriod, int deductNum, Long orgId, String userId) {

        // Compares the ledger count with deductNum and, on a mismatch, asks for fresh downloads by
        // a path that depends on the deduction type.
        LOGGER.info("开始下载近2个月未勾选的发票:{}", taxNo);
        // DeductionUtils.isNotDownDiffTable can skip the whole mismatch check for this tax number.
        if (DeductionUtils.isNotDownDiffTable(taxNo)) {
            return;
        }
        String dkType = DeductionConstant.getDkType(taxNo);
        // Ledger invoices for this tenant, buyer and period with purpose "1" or "2" and select
        // flag 1, 2 or 3; their count is compared with deductNum.
        QFilter filters = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getDeductionTypes());
        filters.and("tenant_no", "=", TenantUtils.getTenantNo());
        filters.and("buyer_tax_no", "=", taxNo);
        filters.and("tax_period", "=", taxPeriod);
        filters.and("deduction_purpose", "in", new String[] { "1", "2" });
        filters.and("authenticate_flag", "in", new String[] { "1", "2", "3" });

        // 处理统计表数量和台账数量不一致的情况
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id,invoice_date", filters.toArray());
        // An equal count means nothing is downloaded; only a mismatch leads to download requests.
        if (deductNum != collection.size()) {
            LOGGER.info("统计表数量不一致:{},deductNum:{},querySize:{}", taxNo, deductNum, collection.size());
            // Type "4" asks for unselected-table downloads over the date span of the ledger
            // invoices, then for a selected-table download per bill type.
            if ("4".equals(dkType)) {
                HeaderInvoiceDownServiceImpl headerInvoiceDownService = new HeaderInvoiceDownServiceImpl();
                InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(orgId);

                // 按台账发票的开票日期范围分段申请下载未勾选发票
                Set<Date> dateSet =
                        collection.stream().filter(s -> s.getDate("invoice_date") != null).map(s -> s.getDate("invoice_date")).collect(Collectors.toSet());
                if (!CollectionUtils.isEmpty(dateSet)) {
                    Date minDate = Collections.min(dateSet);
                    Date maxDate = Collections.max(dateSet);
                    // A zero span, where all invoices share one date, is raised to 1 so at least
                    // one segment is requested.
                    long between = DateUtils.daysBetween(maxDate, minDate);
                    if (between == 0) {
                        between = 1;
                    }
                    // Rounds up to whole 180-day segments. For example, 400 days gives 400 / 180 =
                    // 2, remainder 40, so 3 segments; 360 days gives exactly 2.
                    long num = (between % 180) == 0 ? between / 180 : (between / 180) + 1;
                    // DateUtils.cutTimeRange, called with num, returns the start-to-end windows
                    // looped over below.
                    Map<Date, Date> dateDateMap = DateUtils.cutTimeRange(minDate, maxDate, (int)num);

                    for (Map.Entry<Date, Date> entry : dateDateMap.entrySet()) {
                        for (String billType : BILL_TYPES) {
                            Long longType = 0l;
                            if ("1".equals(billType)) {
                                longType = InputInvoiceTypeEnum.HGJKS.getCode();
                            }
                            // Both ends are truncated through DateUtils.trunc, so the
                            // existing-task check and the request use the same boundary values.
                            Date startTime = DateUtils.trunc(entry.getKey());
                            Date endTime = DateUtils.trunc(entry.getValue());
                            // Applies only when no matching task of kind "8" exists for this
                            // window and bill type, so repeated mismatches do not stack duplicate
                            // requests.
                            if (!headerInvoiceDownService.existTask(taxNo, startTime, endTime, longType, "8", true)) {
                                invoiceHeaderDownService.applyUnSelectTable(taxNo, billType, DateUtils.format(startTime), DateUtils.format(endTime), "-1");
                            }
                        }
                    }
                }
                for (String billType : BILL_TYPES) {
                    Long longType = 0l;
                    if ("1".equals(billType)) {
                        longType = InputInvoiceTypeEnum.HGJKS.getCode();
                    }
                    // Checks for an existing kind "9" task for the period and bill type before
                    // applying for the selected table.
                    if (!headerInvoiceDownService.existTask(taxNo, taxPeriod, null, longType, "9", true)) {
                        invoiceHeaderDownService.applySelectedTable(taxNo, billType, "1", "");
                    }
                }
            } else {
                UUID.randomUUID();

                // Other deduction types query unselected invoices directly through the
                // DeductService that the factory returns for this type.
                DeductService downService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
                JSONObject param = new JSONObject();
                param.put("taxNo", taxNo);
                param.put("synctype", "04");

                JSONObject searchOpt = new JSONObject();
                // The window runs from the first day of the previous month up to now. For example,
                // a call in mid-month covers the whole prior month plus the current month so far.
                Date endDate = new Date();
                Date startDate = DateUtils.addMonth(endDate, -1);
                startDate = DateUtils.getFirstDateOfMonth(startDate);
                searchOpt.put("startTime", DateUtils.format(startDate));
                searchOpt.put("endTime", DateUtils.format(endDate));
                // Requests select flag "0"; "synccondition" repeats the same window as
                // "start,end".
                searchOpt.put("authenticateFlags", "0");
                param.put("synccondition", searchOpt.getString("startTime") + "," + searchOpt.getString("endTime"));
                param.put("searchOpt", searchOpt);

                JSONObject result = downService.queryInvoices(param);
                if (ResultContant.isSuccess(result)) {
                    JSONArray invoices = result.getJSONArray("data");
                    if (!CollectionUtils.isEmpty(invoices)) {
                        DeductInvoiceOperateService service = new DeductInvoiceOperateService();
                        // Any returned invoices are saved through asyncSaveDownInvoice under the
                        // given user id.
                        service.asyncSaveDownInvoice(invoices.toJavaList(JSONObject.class), orgId, userId, taxNo);
                    }
                }
            }
        }
    }

    /**
     * 计算当前属期勾选抵扣和未抵扣的统计信息
     *
     * @return
     */
    public static JSONArray createStatistics(String taxPeriod, String taxNo) {

        JSONArray result = new JSONArray();
        // StatisticService.initStatisticMap gives the starting map, and getStatictMapData folds
        // each invoice into it under the invoice's type code.
        Map<String, JSONObject> statisticMap = StatisticService.initStatisticMap();

        // 当前属期勾选发票
        JSONObject taxPeriodInvoices = queryTaxPeriodInvoices(taxNo, taxPeriod);
        // On failure or no rows the map keeps its initial entries, so the result still lists them,
        // followed by a totals entry.
        if (ResultContant.isSuccess(taxPeriodInvoices)) {
            JSONArray invoices = taxPeriodInvoices.getJSONArray("data");
            if (!CollectionUtils.isEmpty(invoices)) {
                for (int i = 0; i < invoices.size(); i++) {
                    JSONObject item = invoices.getJSONObject(i);
                    String invoiceType = item.getString("invoiceType");
                    StatisticService.getStatictMapData(statisticMap, item, invoiceType);
                }
            }
        }
        // Row order follows the iteration order of the map that initStatisticMap returns.
        result.addAll(statisticMap.values());

        // 计算合计
        if (!CollectionUtils.isEmpty(result)) {
            int deductibleNum = 0;
            BigDecimal deductibleAmount = BigDecimal.ZERO;
            BigDecimal deductibleTax = BigDecimal.ZERO;
            int unDeductibleNum = 0;
            BigDecimal unDeductibleAmount = BigDecimal.ZERO;
            BigDecimal unDeductibleTax = BigDecimal.ZERO;
            for (int i = 0; i < result.size(); i++) {
                JSONObject object = result.getJSONObject(i);
                deductibleNum += object.getInteger("deductibleNum");
                // Amounts are normalized through transDecimal before adding, so string and number
                // values in the map entries sum the same way.
                deductibleAmount = deductibleAmount.add(BigDecimalUtil.transDecimal(object.get("deductibleAmount")));
                deductibleTax = deductibleTax.add(BigDecimalUtil.transDecimal(object.get("deductibleTax")));

                unDeductibleNum += object.getInteger("unDeductibleNum");
                unDeductibleAmount = unDeductibleAmount.add(BigDecimalUtil.transDecimal(object.get("unDeductibleAmount")));
                unDeductibleTax = unDeductibleTax.add(BigDecimalUtil.transDecimal(object.get("unDeductibleTax")));
            }
            JSONObject hz = new JSONObject();
            hz.put("invoiceType", "99");
            hz.put("deductibleNum", deductibleNum);
            hz.put("deductibleAmount", deductibleAmount);
            hz.put("deductibleTax", deductibleTax);

            hz.put("unDeductibleNum", unDeductibleNum);
            hz.put("unDeductibleAmount", unDeductibleAmount);
            hz.put("unDeductibleTax", unDeductibleTax);

            result.add(hz);
        }
        return result;
    }

    /**
     * 查询当期抵扣清单数据更新数据
     *
     * @param invoices
     * @param status
     * @param orgId
     */
    public static void updateInvoiceStatus(JSONArray invoices, String status, Long orgId) {

        // A null or empty array does nothing and logs nothing.
        if (!CollectionUtils.isEmpty(invoices)) {
            List<Future<Boolean>> futureList = new ArrayList<>(8);
            int index = 1;
            long start = System.currentTimeMillis();
            LOGGER.info("当期抵扣发票更新开始:{}", orgId);
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);

                String authenticateFlag = invoice.getString("authenticateFlag");
                // 根据统计表状态更新勾选标识
                invoice.put("lqStatus", status);
                // When the statistics are confirmed (status "2"), select flag "1" is raised to "2"
                // before the ledger update.
                if ("1".equals(authenticateFlag) && "2".equals(status)) {
                    invoice.put("authenticateFlag", "2");
                }

                String invoiceCode = invoice.getString("invoiceCode");
                String invoiceNo = invoice.getString("invoiceNo");
                // Invoices are matched by trimmed invoice code and by invoice number.
                QFilter codeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode));
                QFilter noFilter = new QFilter("invoice_no", "=", invoiceNo);
                String etaxInvoiceNo = invoice.getString("etaxInvoiceNo");
                // An electronic number with an empty code switches matching to electronic_no
                // alone; the null code filter stays in the array below.
                if (StringUtils.isNotEmpty(etaxInvoiceNo) && StringUtils.isEmpty(invoiceCode)) {
                    codeFilter = null;
                    noFilter = new QFilter("electronic_no", "=", etaxInvoiceNo);
                }
                QFilter dateFilter = null;
                // Withholding invoices also need a same-day invoice_date range, from the date up
                // to, but not including, the next day; a missing date skips the invoice.
                if (InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoice.getString("invoiceType"))) {
                    Date invoiceDate = invoice.getDate("invoiceDate");
                    if (invoiceDate == null) {
                        continue;
                    }
                    dateFilter = new QFilter("invoice_date", ">=", invoiceDate);
                    dateFilter.and(new QFilter("invoice_date", "<", DateUtils.addDay(invoiceDate, 1)));
                }
                // 根据发票代码,发票号码查询是否存在

                List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[] { codeFilter, noFilter, dateFilter }, null, 10);
                if (!CollectionUtils.isEmpty(idList)) {
                    // The task receives this thread's request context, since it runs on a pool
                    // thread.
                    UpdatePeriodInvoiceTask updateTask = new UpdatePeriodInvoiceTask(RequestContext.get(), idList.get(0), orgId, invoice);
                    futureList.add(periodInvoiceThreadPool.submit(updateTask));
                    // Each submission is followed by CommonUtils.futureWait with the pool size and
                    // the 1-based count of submitted tasks.
                    CommonUtils.futureWait(futureList, PERIOD_THREADPOOL_SIZE, index);
                    index++;
                }
            }
            // 等待执行结束
            CommonUtils.futureWait(futureList, PERIOD_THREADPOOL_SIZE, PERIOD_THREADPOOL_SIZE);
            // Logs the elapsed milliseconds measured from the start mark.
            LOGGER.info("当期抵扣发票更新结束:{},耗时:{}", orgId, System.currentTimeMillis() - start);
        }
    }

    /**
     * 查询属期内所有勾选抵扣及不抵扣的发票(勾选状态为1、2、3)
     *
     * @return
     */
    public static JSONObject queryTaxPeriodInvoices(String taxNo, String taxPeriod) {

        // An empty tax number or period returns success with an empty array instead of querying.
        if (StringUtils.isEmpty(taxNo) || StringUtils.isEmpty(taxPeriod)) {
            return ResultContant.createSuccessJSONObject(new JSONArray());
        }
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getDeductionAllTypes());
        // Hyphens are removed first, so both "yyyy-MM" and "yyyyMM" forms parse.
        Date taxperiod = DateUtils.stringToDate(taxPeriod.replaceAll("-", ""), "yyyyMM");

        QFilter taxPeriodFilter = new QFilter("tax_period", "=", taxperiod);
        QFilter buyerTaxNoFilter = new QFilter("buyer_tax_no", "=", taxNo);
        QFilter authenticateFlagFilter = new QFilter("authenticate_flag", "in", new String[] { "1", "2", "3" });
        // Ledger rows for this buyer and period with deduction-type invoices and select flag 1, 2
        // or 3.
        return queryTableInvoices(new QFilter[] { invoiceTypeFilter, authenticateFlagFilter, buyerTaxNoFilter, taxPeriodFilter });
    }

    private static JSONObject queryTableInvoices(QFilter[] qFilters) {

        // Result format shared by both query overloads: a success object, an optional "data" array
        // and saveFlag.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", SELECT_FILED, qFilters);
        JSONObject result = ResultContant.createSuccessJSONObject();
        if (!CollectionUtils.isEmpty(collection)) {
            JSONArray invoices = new JSONArray();
            for (DynamicObject dynamicObject : collection) {
                // The main-info conversion is followed by four fields that it does not fill,
                // including etaxInvoiceNo, which updateInvoiceStatus matches on.
                JSONObject jsonObject = InvoiceConvertService.convertInviceMainInfo(dynamicObject);
                // 补充转换未包含的字段
                jsonObject.put("specialTypeMark", dynamicObject.getString("special_type_mark"));
                jsonObject.put("purchaseTicket", dynamicObject.getString("purchase_ticket"));
                jsonObject.put("agricHandleStatus", dynamicObject.getString("agric_handle_status"));
                jsonObject.put("etaxInvoiceNo", dynamicObject.getString("electronic_no"));

                invoices.add(jsonObject);
            }
            // "data" is set only when rows exist. Callers handle its absence: createInvoicesSheet
            // treats it as empty, and createStatistics checks for emptiness.
            result.put("data", invoices);
        }
        // saveFlag "0" tells createInvoicesSheet not to save these ledger rows again.
        result.put("saveFlag", "0");
        return result;
    }

    /**
     * 根据流水号查询发票
     *
     * @param serialNos
     */
    public static JSONObject queryTableInvoices(List<String> serialNos) {

        // Matches ledger rows whose serial_no is in the given list.
        QFilter serialNoFilter = new QFilter("serial_no", "in", serialNos);
        return queryTableInvoices(new QFilter[] { serialNoFilter });
    }

    /**
     * 更新勾选状态
     *
     * @param taxNo
     */
    public static void updateDeduction(String taxNo, String authenticateFlag) {

        // An empty period makes the full overload resolve the default period, with no operate
        // time.
        updateDeduction(taxNo, authenticateFlag, "", null);
    }

    /**
     * 更新勾选状态
     *
     * @param taxNo
     *            抵扣专用的税号
     * @param authenticateFlag
     *            最新的勾选
     */
    public static void updateDeduction(String taxNo, String authenticateFlag, String skssq, Date operateTime) {

        // Both the tax number and the new flag are required; without them nothing is updated.
        if (StringUtils.isEmpty(authenticateFlag) || StringUtils.isEmpty(taxNo)) {
            return;
        }
        // An empty period is resolved through DeductionConstant; otherwise only the first of a
        // semicolon-separated list is used. For example, "A;B" uses "A".
        if (StringUtils.isEmpty(skssq)) {
            skssq = DeductionConstant.getSkssq(taxNo);
            // 若属期为空，不用处理勾选信息
        } else {
            String[] ssqs = skssq.split(";");
            skssq = ssqs[0];
        }
        // A period that is still empty, even after the default lookup, ends the update.
        if (StringUtils.isEmpty(skssq)) {
            return;
        }
        DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
        // Passes the period as a yyyyMM date and a fixed code array of "1" and "2" to
        // DeductInvoiceOperateService.updateAuthenticateFlag.
        deductInvoiceOperateService.updateAuthenticateFlag(authenticateFlag, taxNo, DateUtils.stringToDate(skssq, "yyyyMM"), operateTime,
                new String[] { "1", "2" });
    }

    /**
     * 将查询到的进项发票插入立企勾选列表，处理状态为0
     *
     * @param filter
     * @return
     */
    public static int addInvoiceToLqPurposeList(QFilter filter, Long orgId, String taxNo) {

        // A null filter returns 0 before any query.
        if (filter == null) {
            return 0;
        }
        DynamicObjectCollection collection =
                QueryServiceHelper.query("rim_invoice",
                        "invoice_type,invoice_code,invoice_no,electronic_no,invoice_date,serial_no,buyer_tax_no", filter.toArray());
        if (!CollectionUtils.isEmpty(collection)) {
            // The org's tax number is looked up only when rows exist and no tax number was given;
            // it is used only for rows lacking buyer_tax_no.
            if (StringUtils.isBlank(taxNo)) {
                taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            }

            for (DynamicObject dynamicObject : collection) {
                // One rim_leqi_purpose entry per ledger invoice, with handle status "0", operate
                // type "1" and handle count 0; each entry is saved on its own.
                DynamicObject leqiPurpose = BusinessDataServiceHelper.newDynamicObject("rim_leqi_purpose");
                leqiPurpose.set("org", orgId);
                leqiPurpose.set("handle_status", "0");
                leqiPurpose.set("invoice_code", dynamicObject.get("invoice_code"));
                leqiPurpose.set("invoice_no", dynamicObject.get("invoice_no"));
                leqiPurpose.set("electronic_no", dynamicObject.get("electronic_no"));
                leqiPurpose.set("invoice_date", dynamicObject.get("invoice_date"));
                leqiPurpose.set("serial_no", dynamicObject.get("serial_no"));
                String buyerTaxNo = dynamicObject.getString("buyer_tax_no");
                if (StringUtils.isNotEmpty(buyerTaxNo)) {
                    leqiPurpose.set("buyer_tax_no", buyerTaxNo);
                } else {
                    leqiPurpose.set("buyer_tax_no", taxNo);
                }
                // The invoice type is stored as a long through DynamicObjectUtil.
                leqiPurpose.set("invoice_type", DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type")));
                leqiPurpose.set("operate_type", "1");
                leqiPurpose.set("handle_num", 0);
                // 保存
                ImcSaveServiceHelper.save(leqiPurpose);
            }
        }
        // Returns the number of ledger rows found, which equals the number of entries saved.
        return collection.size();
    }

    /**
     * 判断是否存在勾选中的任务
     */
    public static boolean isExistSelectingTask(String taxNo) {

        // True when any rim_select_log row for this tax number has select type "1" or "2" and
        // handle status "3"; only the id is read.
        QFilter qFilter = new QFilter("tax_no", "=", taxNo).and("select_type", "in", new String[] { "1", "2" }).and("handle_status", "=", "3");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_select_log", "id", qFilter.toArray());
        return dynamicObject != null;
    }
}
