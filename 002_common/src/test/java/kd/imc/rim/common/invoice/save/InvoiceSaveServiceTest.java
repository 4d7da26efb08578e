/*
 * Tests InvoiceSaveService implementations, chosen by newInstance from an invoice type code, by
 * saving JSON invoices and loading what was stored. Each save writes a type-specific detail row,
 * loaded through getInvoiceId, and a main rim_invoice row, loaded through getMainId. The two are
 * linked by the serial number, and saveUncheckInvoice also writes a rim_invoice_uncheck record.
 * Repeated saves check the duplicate key each type uses. For most types that is code plus number,
 * while train tickets use train, sequence and date. Fields that a later save leaves out, or that
 * it changes, are also checked. The DataStore is emptied before each test so that every test
 * starts with no saved invoices.
 */
package kd.imc.rim.common.invoice.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.impl.ElectricSaveService;
import kd.imc.rim.common.invoice.save.impl.TrainSaveService;
import kd.imc.rim.common.utils.DateUtils;

/** What saving an invoice stores, per save path: the type's detail row, the main row, the uncheck record. */
class InvoiceSaveServiceTest {

    @BeforeEach
    void clear() {
        DataStore.get().clear();
    }

    private static JSONObject json(String text) {
        return JSONObject.parseObject(text);
    }

    /**
     * Loads the main rim_invoice row through the result's main id rather than its detail invoice
     * id.
     */
    private static DynamicObject main(InvoiceSaveResult result) {
        return BusinessDataServiceHelper.loadSingle(result.getMainId(), "rim_invoice");
    }

    @Test
    void specialPaperInvoiceIsStoredInItsTableAndMainAndSavedAgainInPlace() {
        String text = "{invoiceCode:'5100191130',invoiceNo:'SV100001',invoiceDate:'2024-03-05',buyerName:'B',buyerTaxNo:'91B',"
                + "salerName:'S',salerTaxNo:'91S',invoiceAmount:100,totalTaxAmount:13,totalAmount:113,"
                + "authenticateFlag:'1',taxPeriod:'2024-03',deductionPurpose:'1',items:[{goodsName:'*纸*A4',num:1,unitPrice:100,detailAmount:100,taxRate:0.13,detailTaxAmount:13}]}";
        // Type code 4 is the special paper invoice; the first save of a new code and number
        // reports newFlag true.
        InvoiceSaveResult first = InvoiceSaveService.newInstance("4").save(json(text));
        assertTrue(first.getNewFlag());
        DynamicObject body = BusinessDataServiceHelper.loadSingle(first.getInvoiceId(), "rim_inv_special");
        assertEquals(0, new BigDecimal("113").compareTo(body.getBigDecimal("total_amount")));
        // Type is 0 for this positive total; the second save with totalAmount -113 turns it into
        // 1.
        assertEquals("0", body.getString("type"));
        assertEquals(1, body.getDynamicObjectCollection("items").size());
        DynamicObject main = main(first);
        assertEquals(first.getSerialNo(), main.getString("serial_no"));
        assertEquals("1", main.getString("check_status"));
        assertEquals(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().longValue(), main.getLong("invoice_type"));
        assertEquals("1", main.getString("authenticate_flag"));
        // taxPeriod arrives as year-month only, 2024-03, and is stored as the first day of that
        // month.
        assertEquals("2024-03-01", DateUtils.format(main.getDate("tax_period")));
        assertEquals("1", main.getString("deduction_flag"));
        assertEquals("1", body.getString("deduction_flag"));

        // the same code + number again: same rows, no new invoice
        InvoiceSaveResult second = InvoiceSaveService.newInstance("4").save(json(text.replace("totalAmount:113", "totalAmount:-113")));
        assertFalse(second.getNewFlag());
        assertEquals(first.getSerialNo(), second.getSerialNo());
        assertEquals(1, QueryServiceHelper.query("rim_inv_special", "id", new QFilter[]{new QFilter("invoice_no", "=", "SV100001")}).size());
        assertEquals(1, QueryServiceHelper.query("rim_invoice", "id", new QFilter[]{new QFilter("invoice_no", "=", "SV100001")}).size());
        assertEquals("1", BusinessDataServiceHelper.loadSingle(second.getInvoiceId(), "rim_inv_special").getString("type"));
        assertTrue(InvoiceSaveService.newInstance("4").checkInvoiceExists(json("{invoiceCode:'5100191130',invoiceNo:'SV100001'}")));
        // An unknown type code gives null rather than a default service.
        assertNull(InvoiceSaveService.newInstance("999"));
    }

    @Test
    void savedAgainUnderAnotherCollectTypeTheDeductionFlagIsWorkedOutAgain() {
        String text = "{invoiceCode:'5100191130',invoiceNo:'SV100002',invoiceDate:'2024-03-05',buyerTaxNo:'91B',"
                + "invoiceAmount:100,totalTaxAmount:13,totalAmount:113,collect_type:'1'}";
        // With collect_type 1 and no invoiceStatus, the main row's deduction flag is 1.
        assertEquals("1", main(InvoiceSaveService.newInstance("4").save(json(text))).getString("deduction_flag"));
        // checked again through the message service, the invoice is now voided
        InvoiceSaveResult again = InvoiceSaveService.newInstance("4").save(json(text.replace("collect_type:'1'", "collect_type:'13',invoiceStatus:'2'")));
        assertEquals("0", main(again).getString("deduction_flag"));
    }

    @Test
    void digitalInvoiceWithoutCodeIsMatchedByNumberAndUncheckedOnesAreListed() {
        // Type code 26 maps to ElectricSaveService, whose invoices carry no invoice code; the
        // twenty-digit number alone identifies them.
        InvoiceSaveService service = InvoiceSaveService.newInstance("26");
        assertTrue(service instanceof ElectricSaveService);
        String text = "{invoiceNo:'24110000000000990001',invoiceDate:'2024-04-01',buyerName:'B',buyerTaxNo:'91B',salerName:'S',"
                + "salerTaxNo:'91S',invoiceAmount:50,totalTaxAmount:3,totalAmount:53}";
        // Saved as unchecked with resource 2: detail row recorded status 01, main check_status 3,
        // deduction flag 0, plus an uncheck record sharing the serial number.
        InvoiceSaveResult result = service.saveUncheckInvoice(json(text), "2");
        DynamicObject body = BusinessDataServiceHelper.loadSingle(result.getInvoiceId(), "rim_inv_electric");
        assertEquals("01", body.getString("tax_recorded_status"));
        assertEquals("3", main(result).getString("check_status"));
        assertEquals("0", main(result).getString("deduction_flag"));
        DynamicObject uncheck = BusinessDataServiceHelper.loadSingle(result.getUnCheckId(), "rim_invoice_uncheck");
        assertEquals(result.getSerialNo(), uncheck.getString("serial_no"));
        assertEquals("24110000000000990001", uncheck.getString("invoice_no"));
        assertEquals("2", uncheck.getString("resource"));

        // The replace inserts buyerAccount:'ACC' before salerName; the normal save finds the
        // unchecked invoice by number, keeps its serial and raises check_status to 1.
        InvoiceSaveResult again = InvoiceSaveService.newInstance("26").save(json(text.replace("salerName", "buyerAccount:'ACC',salerName")));
        assertEquals(result.getSerialNo(), again.getSerialNo());
        assertEquals("1", main(again).getString("check_status"));
        // a checked invoice keeps its account when a later save brings none
        InvoiceSaveService.newInstance("26").save(json(text));
        assertEquals("ACC", BusinessDataServiceHelper.loadSingle(result.getInvoiceId(), "rim_inv_electric").getString("buyer_account"));
    }

    @Test
    void trainTicketIsKeyedByTrainSequenceAndDate() {
        // Type code 9 maps to TrainSaveService.
        InvoiceSaveService service = InvoiceSaveService.newInstance("9");
        assertTrue(service instanceof TrainSaveService);
        String text = "{trainNum:'G1',printingSequenceNo:'TS0001',sequenceNo:'X9',invoiceDate:'2024-05-06',travelDate:'2024-05-06',"
                + "totalAmount:109,passengerName:'P',stationGetOn:'A',stationGetOff:'B',authenticateFlag:'1'}";
        InvoiceSaveResult first = service.save(json(text));
        DynamicObject body = BusinessDataServiceHelper.loadSingle(first.getInvoiceId(), "rim_inv_train");
        // billno comes from printingSequenceNo, not from sequenceNo.
        assertEquals("TS0001", body.getString("billno"));
        assertEquals("1", main(first).getString("transport_deduction"));
        // authenticateFlag 1 in the input is not kept; the main row gets an empty flag, while
        // transport_deduction is set to 1 and the train number fills invoice_code.
        assertEquals("", main(first).getString("authenticate_flag"));
        assertEquals("G1", main(first).getString("invoice_code"));
        assertEquals(first.getSerialNo(), InvoiceSaveService.newInstance("9").save(json(text)).getSerialNo());
        // replace changes every occurrence, so both invoiceDate and travelDate become 2024-05-07;
        // with the same train and sequence, that date change alone is enough to make a new
        // invoice.
        assertTrue(InvoiceSaveService.newInstance("9").save(json(text.replace("2024-05-06", "2024-05-07"))).getNewFlag());
    }

    @Test
    void busTicketWithALetterInItsNumberIsSaved() {
        // Type code 16 bus ticket: a number containing letters, BUS0001, is stored unchanged, and
        // trainNum is kept as train_num.
        InvoiceSaveResult bus = InvoiceSaveService.newInstance("16").save(json("{invoiceCode:'144001',invoiceNo:'BUS0001',invoiceDate:'2024-06-03',"
                + "trainNum:'K1234',passengerName:'P',stationGetOn:'A',stationGetOff:'B',totalAmount:60}"));
        // The detail entity name is taken from the result, since these types do not use a fixed
        // table name in the test.
        DynamicObject busBody = BusinessDataServiceHelper.loadSingle(bus.getInvoiceId(), bus.getInvoiceEntity());
        assertEquals("BUS0001", busBody.getString("invoice_no"));
        assertEquals("K1234", busBody.getString("train_num"));
    }

    @Test
    void airAndTaxiTicketsUseTheCommonServiceWithTheirOwnFields() {
        // Type code 10 air ticket: electronicTicketNum becomes invoice_no, passengerName becomes
        // customer_name, and item fields gain the entry_ prefix, as in placeOfDeparture to
        // entry_place_of_departure.
        InvoiceSaveResult air = InvoiceSaveService.newInstance("10").save(json("{electronicTicketNum:'ET778001',invoiceDate:'2024-06-01',"
                + "passengerName:'P',totalAmount:900,airportConstructionFee:50,items:[{placeOfDeparture:'PEK',destination:'SHA',flightNum:'MU1'}]}"));
        DynamicObject airBody = BusinessDataServiceHelper.loadSingle(air.getInvoiceId(), air.getInvoiceEntity());
        assertEquals("ET778001", airBody.getString("invoice_no"));
        assertEquals("P", airBody.getString("customer_name"));
        assertEquals("PEK", airBody.getDynamicObjectCollection("items").get(0).getString("entry_place_of_departure"));
        // Type code 8 taxi ticket: mileage and place are stored as given on the detail row, and
        // the total is carried to the main row.
        InvoiceSaveResult taxi = InvoiceSaveService.newInstance("8").save(json("{invoiceCode:'1440',invoiceNo:'TX01',invoiceDate:'2024-06-02',"
                + "totalAmount:32,mileage:'8.1',place:'SZ'}"));
        DynamicObject taxiBody = BusinessDataServiceHelper.loadSingle(taxi.getInvoiceId(), taxi.getInvoiceEntity());
        assertEquals("8.1", taxiBody.getString("mileage"));
        assertEquals("SZ", taxiBody.getString("place"));
        assertEquals(0, new BigDecimal("32").compareTo(main(taxi).getBigDecimal("total_amount")));
    }
}
