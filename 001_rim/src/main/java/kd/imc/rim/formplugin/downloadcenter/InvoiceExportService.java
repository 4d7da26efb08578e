/*
 * Runs the download center's invoice export jobs. deal takes a cluster-wide lock, then keeps
 * pulling pending tasks (state 1, file type 1, app rim) in batches of up to 100 ids and hands each
 * one to exportByTaskId until the query comes back empty. exportByTaskId locks the single task and
 * collects the invoice ids from its entries. It builds the workbook through createExcel, which
 * calls writeItems for tasks tagged export, uploads the bytes with the inherited upload, and
 * records the file. It then saves the task as state 2 on success or 3 on failure. The main sheet
 * is written first because it fills the type-to-serial map that writeItems reads.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 下载中心发票导出(文件类型1)：把导出任务中的发票写成Excel(导出含明细时另有明细页)，上传后登记到任务的文件明细
 */
public class InvoiceExportService extends DownLoadService {
    private static Log LOGGER = LogFactory.getLog(InvoiceExportService.class);

    /** 文件类型：发票导出 */
    public static final String FILE_TYPE_EXPORT = "1";

    /** 导出含明细的任务标识(qfilter_tag) */
    public static final String EXPORT_WITH_ITEMS = "export";

    /**
     * Page size for the invoice query in createExcel. Each in filter carries at most this many
     * ids, so 2500 ids take three queries of 1000, 1000 and 500.
     */
    private static final int QUERY_SIZE = 1000;

    /**
     * Column order of the main sheet. Each pair holds the rim_invoice field to read and the header
     * text to write; the array position is the cell index, and the field names also form the
     * select string.
     */
    private static final String[][] MAIN_FIELDS = {
            {"invoice_type", "发票类型"}, {"invoice_code", "发票代码"}, {"invoice_no", "发票号码"}, {"invoice_date", "开票日期"},
            {"invoice_amount", "金额"}, {"total_tax_amount", "税额"}, {"total_amount", "价税合计"}, {"saler_name", "销方名称"},
            {"saler_tax_no", "销方税号"}, {"buyer_name", "购方名称"}, {"buyer_tax_no", "购方税号"}, {"expense_status", "报销状态"},
            {"authenticate_flag", "勾选状态"}, {"remark", "备注"}, {"serial_no", "发票流水号"}};

    /**
     * Item columns of the detail sheet. Each field is loaded as items.<field> and written one
     * column to the right of the serial number, which sits in column 0.
     */
    private static final String[][] ITEM_FIELDS = {
            {"goods_name", "货物或应税劳务名称"}, {"specification", "规格型号"}, {"unit", "单位"}, {"num", "数量"},
            {"unitprice", "单价"}, {"amount", "金额"}, {"taxrate", "税率"}};

    @Override
    public void deal() {
        // The global lock keeps two runs from polling the same queue. A run that cannot get it
        // logs and returns at once instead of waiting.
        try (DLock lock = DLock.create("invoiceExport_deal")) {
            if (!lock.tryLock()) {
                LOGGER.info("InvoiceExportService-运行中");
                return;
            }
            // Each pass re-queries the pending tasks. A task that exportByTaskId saves moves from
            // state 1 to 2 or 3, so the next query returns only the rest, and the loop ends on an
            // empty result.
            while (true) {
                QFilter filter1 = new QFilter("handlestate", QCP.equals, "1");
                QFilter filter2 = new QFilter("file_type", QCP.equals, FILE_TYPE_EXPORT);
                QFilter filter3 = new QFilter("appid", QCP.equals, "rim");
                List<Object> pklist = QueryServiceHelper.queryPrimaryKeys("bdm_download_center", new QFilter[]{filter1, filter2, filter3}, "id", 100);
                if (pklist == null || pklist.isEmpty()) {
                    break;
                }
                for (Object pk : pklist) {
                    exportByTaskId(pk);
                }
            }
        }
    }

    /**
     * 处理一个导出任务：成功时状态为2并登记文件，失败时为3
     */
    public void exportByTaskId(Object pk) {
        // The per-task lock stops the same task from being exported twice at once. If the lock is
        // held elsewhere, the task is left to the holder.
        try (DLock lock = DLock.create("invoiceExport" + pk)) {
            if (!lock.tryLock()) {
                return;
            }
            DynamicObject task = BusinessDataServiceHelper.loadSingle(pk, "bdm_download_center");
            // The state is read again after locking, so a task another run has already finished is
            // skipped without saving.
            if (!"1".equals(task.getString("handlestate"))) {
                return;
            }
            DynamicObjectCollection details = task.getDynamicObjectCollection("invoice_detail");
            List<Long> ids = new ArrayList<>(details.size());
            for (DynamicObject entry : details) {
                // The entry's serial_no is parsed as a number and used as the rim_invoice id.
                // Values of zero or less are dropped; for example 0 is skipped.
                long id = BigDecimalUtil.transDecimal(entry.getString("serial_no")).longValue();
                if (id > 0) {
                    ids.add(id);
                }
            }
            // Only a qfilter_tag equal to export adds the detail sheet.
            boolean withItems = EXPORT_WITH_ITEMS.equals(task.getString("qfilter_tag"));
            try {
                // An exception from building or uploading is caught below and marks the task 3
                // instead of propagating, so deal moves on to the next task.
                byte[] bytes = createExcel(ids, withItems);
                String fileName = task.getString("filename");
                String url = upload(fileName, bytes);
                DynamicObject file = task.getDynamicObjectCollection("file_detail").addNew();
                file.set("detail_url", url);
                file.set("detail_name", fileName);
                // Deal result 10 is set on each invoice entry only after the upload has returned a
                // URL.
                for (DynamicObject entry : details) {
                    entry.set("deal_result", "10");
                }
                task.set("fileurl", url);
                task.set("handlestate", "2");
            } catch (Exception e) {
                LOGGER.error("发票导出失败:" + pk, e);
                task.set("handlestate", "3");
            }
            // The handle time and the state are saved together in one save for both outcomes.
            task.set("handletime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{task});
        }
    }

    /**
     * Builds the workbook in memory and returns its bytes. The main sheet gets one row per invoice
     * found, starting at row 1 under the header, in query order page by page. An id that matches
     * no invoice produces no row. The type map keeps the order in which types are first seen, and
     * that order is used for the detail sheet.
     */
    private byte[] createExcel(List<Long> ids, boolean withItems) throws IOException {
        try (SXSSFWorkbook workbook = new SXSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet mainSheet = workbook.createSheet(ResManager.loadKDString("发票", "InvoiceExportService_0", "imc-rim-formplugin"));
            writeHead(mainSheet, MAIN_FIELDS, false);
            Map<Long, List<String>> typeSerialMap = new LinkedHashMap<>(8);
            // Comma-joined field names taken from MAIN_FIELDS, for example
            // invoice_type,invoice_code,...,serial_no.
            String fields = String.join(",", Arrays.stream(MAIN_FIELDS).map(f -> f[0]).toArray(String[]::new));
            int rowIndex = 1;
            // The ids are read in pages so a large task does not load every invoice at once.
            for (int start = 0; start < ids.size(); start += QUERY_SIZE) {
                List<Long> page = ids.subList(start, Math.min(ids.size(), start + QUERY_SIZE));
                DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", fields, new QFilter[]{new QFilter("id", "in", page)});
                for (DynamicObject invoice : invoices) {
                    Row row = mainSheet.createRow(rowIndex++);
                    // The type is read once per row. It supplies the display name for the type
                    // column and also groups the serial number for the detail sheet.
                    Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
                    for (int i = 0; i < MAIN_FIELDS.length; i++) {
                        // Only the type column is replaced by its enum name; every other column is
                        // written as read, through format.
                        Object value = "invoice_type".equals(MAIN_FIELDS[i][0]) ? getTypeName(invoiceType) : invoice.get(MAIN_FIELDS[i][0]);
                        row.createCell(i).setCellValue(format(value));
                    }
                    // Grouping serial numbers by type lets writeItems load each type's entity
                    // once, with all of its serial numbers.
                    typeSerialMap.computeIfAbsent(invoiceType, k -> new ArrayList<>(8)).add(invoice.getString("serial_no"));
                }
            }
            if (withItems) {
                writeItems(workbook, typeSerialMap);
            }
            // dispose after write removes the temporary files that SXSSF keeps for rows already
            // flushed.
            workbook.write(out);
            workbook.dispose();
            return out.toByteArray();
        }
    }

    /**
     * 明细页：有明细的发票类型按发票流水号列出每行明细
     */
    private void writeItems(SXSSFWorkbook workbook, Map<Long, List<String>> typeSerialMap) {
        Sheet itemSheet = workbook.createSheet(ResManager.loadKDString("发票明细", "InvoiceExportService_1", "imc-rim-formplugin"));
        writeHead(itemSheet, ITEM_FIELDS, true);
        // Invoices whose type is not in the detail-type list get no detail rows.
        List<InputInvoiceTypeEnum> detailTypes = Arrays.asList(InputInvoiceTypeEnum.getDetialType());
        int rowIndex = 1;
        for (Map.Entry<Long, List<String>> entry : typeSerialMap.entrySet()) {
            if (!detailTypes.contains(InputInvoiceTypeEnum.getInvoiceType(entry.getKey()))) {
                continue;
            }
            // Each invoice type maps to its own entity, which holds the items collection.
            String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
            // The select string is serial_no followed by items.goods_name, items.specification and
            // so on.
            StringBuilder fields = new StringBuilder("serial_no");
            for (String[] field : ITEM_FIELDS) {
                fields.append(",items.").append(field[0]);
            }
            // Each type needs one load, with an in filter over all of its serial numbers. These
            // lists are not paged the way the main sheet's ids are.
            DynamicObject[] invoices = BusinessDataServiceHelper.load(entity, fields.toString(),
                    new QFilter[]{new QFilter("serial_no", "in", entry.getValue())});
            for (DynamicObject invoice : invoices) {
                for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
                    // rowIndex continues across types, so all items form one continuous list under
                    // the header.
                    Row row = itemSheet.createRow(rowIndex++);
                    row.createCell(0).setCellValue(invoice.getString("serial_no"));
                    for (int i = 0; i < ITEM_FIELDS.length; i++) {
                        row.createCell(i + 1).setCellValue(format(item.get(ITEM_FIELDS[i][0])));
                    }
                }
            }
        }
    }

    /**
     * Writes the header row at row 0 from the second element of each pair. With withSerial, the
     * serial-number header takes column 0 and every field shifts one column right, which matches
     * the layout writeItems uses.
     */
    private void writeHead(Sheet sheet, String[][] fields, boolean withSerial) {
        Row head = sheet.createRow(0);
        int col = 0;
        if (withSerial) {
            head.createCell(col++).setCellValue(ResManager.loadKDString("发票流水号", "InvoiceExportService_2", "imc-rim-formplugin"));
        }
        for (String[] field : fields) {
            head.createCell(col++).setCellValue(field[1]);
        }
    }

    /**
     * A code with no enum entry falls back to the number as text; for example, an unmapped 99 is
     * written as 99.
     */
    private String getTypeName(Long invoiceType) {
        InputInvoiceTypeEnum typeEnum = InputInvoiceTypeEnum.getInvoiceType(invoiceType);
        return typeEnum == null ? String.valueOf(invoiceType) : typeEnum.getName();
    }

    /**
     * Turns a cell value into text. null becomes empty, dates go through DateUtils.format, and
     * BigDecimal uses toPlainString, so 1E+3 is written as 1000 rather than in scientific
     * notation. Anything else uses String.valueOf.
     */
    private String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }
}
