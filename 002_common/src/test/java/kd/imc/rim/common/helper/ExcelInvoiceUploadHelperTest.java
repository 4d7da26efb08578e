/*
 * Tests Excel invoice import through ExcelInvoiceUploadHelper.getResolveResult using workbooks
 * built in memory with Apache POI. Each workbook has a first check sheet whose header row selects
 * the template. Typed sheets follow it and use a fixed layout: a title row of label#entity#type
 * code, then a label row, a field-key row, a rule row, and data rows. The tests read the returned
 * successData and failData arrays and query the stored rows to see what was saved. Clearing the
 * DataStore before each test keeps one test's invoices from being reported as already existing in
 * another.
 */
package kd.imc.rim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;

/** Import of the check template with a train-ticket sheet: a full row is saved, a row missing a required column is refused. */
class ExcelInvoiceUploadHelperTest {

    /**
     * Field keys for the train sheet, in the same column order as its label row; they become row 2
     * and map each column to a rim_inv_train field.
     */
    private static final String[] FIELDS = {"train_num", "sequence_no", "invoice_date", "total_amount", "passenger_name", "station_get_on", "station_get_off"};

    @BeforeEach
    void clear() {
        // Without this reset, invoices saved by an earlier test would make the later imports fail
        // with an already-exists reason.
        DataStore.get().clear();
    }

    /**
     * Writes each value as a string cell from column 0 onward, so a shorter argument list leaves
     * the trailing cells of the row absent.
     */
    private static void row(Sheet sheet, int index, String... values) {
        Row row = sheet.createRow(index);
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
        }
    }

    /**
     * The check sheet's first header cell is firstTitle, and the tests vary it to reach the check,
     * unknown and data-template paths. Only the row content differs between these calls.
     */
    private static byte[] workbook(String firstTitle, boolean withTrainSheet) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            row(workbook.createSheet("check"), 0, firstTitle, "发票号码", "开票日期", "校验码", "金额");
            if (withTrainSheet) {
                Sheet sheet = workbook.createSheet("train");
                // Title cell in the label#entity#type code form; the entity name and the type code
                // tell the import which invoice table the sheet's rows go to.
                row(sheet, 0, "火车票#rim_inv_train#" + InputInvoiceTypeEnum.TRAIN_INVOICE.getCode());
                row(sheet, 1, "车次", "序号", "开票日期", "金额", "乘客", "出发", "到达");
                row(sheet, 2, FIELDS);
                // Rule row: 必填 marks a required column and yyyyMMdd gives the date pattern used to
                // parse invoice_date; an empty cell means no rule.
                row(sheet, 3, "必填", "必填", "yyyyMMdd", "必填", "必填", "", "");
                row(sheet, 4, "G1301", "XL0001", "20240506", "109", "张三", "北京南", "上海虹桥");
                // Passenger name is blank although its rule is 必填, so this row is the one that
                // must be refused.
                row(sheet, 5, "G1302", "XL0002", "20240507", "218", "", "北京南", "上海虹桥");
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }

    private static JSONObject upload(byte[] file) {
        // isAdmin is false, which the last test relies on to have data templates refused.
        JSONObject fileParam = JSONObject.parseObject("{fileName:'t.xlsx',fileUrl:'/t.xlsx',resource:'2',isAdmin:false}");
        return ExcelInvoiceUploadHelper.getResolveResult(new ByteArrayInputStream(file), fileParam, null, new JSONObject());
    }

    @Test
    void checkTemplateSavesFullRowsAndRefusesIncompleteOrRepeatedOnes() throws Exception {
        byte[] file = workbook("发票代码", true);
        JSONObject result = upload(file);
        JSONArray success = result.getJSONArray("successData");
        JSONArray fail = result.getJSONArray("failData");
        // The incomplete row is counted in both arrays. It is listed in successData with a
        // checkFail text and also in failData with a reason, which is why 2 and 1 add up to more
        // than the 2 data rows.
        assertEquals(2, success.size());
        assertEquals(1, fail.size());
        assertEquals("XL0002", fail.getJSONObject(0).getString("sequence_no"));
        assertTrue(fail.getJSONObject(0).getString("reason").contains("必填参数为空"));
        assertTrue(success.getJSONObject(1).getString("checkFail").contains("必填参数为空"));

        DynamicObject saved = QueryServiceHelper.queryOne("rim_inv_train", "train_num,total_tax_amount,passenger_name,serial_no",
                new QFilter[]{new QFilter("sequence_no", "=", "XL0001")});
        assertEquals("G1301", saved.getString("train_num"));
        assertEquals("张三", saved.getString("passenger_name"));
        // the deductible tax of a train ticket: 109 / 1.09 * 0.09
        assertEquals(0, new BigDecimal("9.00").compareTo(saved.getBigDecimal("total_tax_amount")));
        // The serial number returned for the first successful row must match the one stored on the
        // saved ticket.
        assertEquals(saved.getString("serial_no"), success.getJSONObject(0).getString("serialNo"));
        assertEquals(0, QueryServiceHelper.query("rim_inv_train", "id", new QFilter[]{new QFilter("sequence_no", "=", "XL0002")}).size());

        // the same file again: the saved ticket is refused as already there
        JSONArray again = upload(file).getJSONArray("failData");
        // Two failures: XL0001 now already exists, and XL0002 is still missing its passenger, so
        // it fails as before.
        assertEquals(2, again.size());
        assertTrue(again.getJSONObject(0).getString("reason").contains("发票已存在"));
        assertEquals(1, QueryServiceHelper.query("rim_inv_train", "id", new QFilter[]{new QFilter("sequence_no", "=", "XL0001")}).size());
    }

    @Test
    void eachCheckSheetChecksOnlyItsOwnRows() throws Exception {
        byte[] file;
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Two check sheets, each with one row of the same code and a different number; if a
            // sheet also re-read the other sheet's rows, failData would hold more than two
            // entries.
            for (String no : new String[]{"00000001", "00000002"}) {
                Sheet sheet = workbook.createSheet("check" + no);
                row(sheet, 0, "发票代码", "发票号码", "开票日期", "校验码", "金额");
                row(sheet, 1, "011002000111", no, "20240506", "123456", "100");
            }
            workbook.write(out);
            file = out.toByteArray();
        }
        JSONArray fail = upload(file).getJSONArray("failData");
        assertEquals(2, fail.size());
        // Entries come out in sheet order, so the second belongs to the second sheet's number.
        assertEquals("00000002", fail.getJSONObject(1).getString("invoiceNo"));
    }

    @Test
    void dataRowsAfterAnEmptySpacerRowAreSaved() throws Exception {
        byte[] file;
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            row(workbook.createSheet("check"), 0, "发票代码", "发票号码", "开票日期", "校验码", "金额");
            Sheet sheet = workbook.createSheet("train");
            row(sheet, 0, "火车票#rim_inv_train#" + InputInvoiceTypeEnum.TRAIN_INVOICE.getCode());
            row(sheet, 1, "车次", "序号", "开票日期", "金额", "乘客", "出发", "到达");
            row(sheet, 2, FIELDS);
            row(sheet, 3, "必填", "必填", "yyyyMMdd", "必填", "必填", "", "");
            // row 4 is left empty
            row(sheet, 5, "G1311", "XL0011", "20240506", "109", "张三", "北京南", "上海虹桥");
            row(sheet, 6, "G1312", "XL0012", "20240507", "218", "李四", "北京南", "上海虹桥");
            workbook.write(out);
            file = out.toByteArray();
        }
        JSONObject result = upload(file);
        // The result JSON is the failure message, so a broken run shows the reasons per row.
        assertEquals(2, result.getJSONArray("successData").size(), result.toJSONString());
        assertEquals(1, QueryServiceHelper.query("rim_inv_train", "id", new QFilter[]{new QFilter("sequence_no", "=", "XL0012")}).size());
    }

    @Test
    void taxiTimeEnteredAsAnExcelDateIsSaved() throws Exception {
        byte[] file;
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            row(workbook.createSheet("check"), 0, "发票代码", "发票号码", "开票日期", "校验码", "金额");
            Sheet sheet = workbook.createSheet("taxi");
            row(sheet, 0, "出租车票#rim_inv_taxi#" + InputInvoiceTypeEnum.TAXI_INVOICE.getCode());
            row(sheet, 1, "发票代码", "发票号码", "开票日期", "金额", "上车时间");
            row(sheet, 2, "invoice_code", "invoice_no", "invoice_date", "total_amount", "time_get_on");
            row(sheet, 3, "必填", "必填", "yyyyMMdd", "必填", "");
            row(sheet, 4, "144031", "TX000001", "20240506", "32");
            // The taxi data row has only four string cells; the fifth, time_get_on, is written as
            // a real Excel date with a date-time format instead of text.
            Cell time = sheet.getRow(4).createCell(4);
            time.setCellValue(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-05-06 08:30"));
            CellStyle style = workbook.createCellStyle();
            style.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm"));
            time.setCellStyle(style);
            workbook.write(out);
            file = out.toByteArray();
        }
        JSONObject result = upload(file);
        assertEquals(0, result.getJSONArray("failData").size(), result.toJSONString());
        // The numeric date cell must be stored as the minute-precision text yyyy-MM-dd HH:mm, not
        // as the raw serial number Excel keeps.
        assertEquals("2024-05-06 08:30", QueryServiceHelper.queryOne("rim_inv_taxi", "time_get_on",
                new QFilter[]{new QFilter("invoice_no", "=", "TX000001")}).getString("time_get_on"));
    }

    @Test
    void unknownFirstCellAndDataTemplateOfNonAdminAreRefused() throws Exception {
        // A first header cell that names no known template is refused with error code 0001 before
        // any sheet is read.
        MsgException unknown = assertThrows(MsgException.class, () -> upload(workbook("车次", false)));
        assertEquals("0001", unknown.getErrorCode());
        // A first cell in label#entity#code form is a data template, which is refused with a
        // message naming the administrator because isAdmin is false.
        MsgException notAdmin = assertThrows(MsgException.class, () -> upload(workbook("发票#rim_inv_special#special", false)));
        assertTrue(notAdmin.getMessage().contains("管理员"));
    }
}
