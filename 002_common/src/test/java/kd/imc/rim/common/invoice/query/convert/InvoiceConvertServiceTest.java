package kd.imc.rim.common.invoice.query.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/** How the invoice list and the query services turn a stored invoice into its answer. */
class InvoiceConvertServiceTest {

    /**
     * Builds the stored row of a paper special invoice; only the authenticate flag differs between
     * calls.
     */
    private static Map<String, Object> special(String authenticateFlag) {
        Map<String, Object> invoice = new HashMap<>();
        invoice.put("invoice_type", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        invoice.put("serial_no", "TL574001");
        invoice.put("invoice_code", "011");
        invoice.put("invoice_no", "574001");
        invoice.put("invoice_amount", new BigDecimal("100.00"));
        invoice.put("deduction_flag", "");
        invoice.put("deduction_purpose", "2");
        invoice.put("not_deductible_type", "3");
        invoice.put("authenticate_flag", authenticateFlag);
        return invoice;
    }

    @Test
    void specialInvoiceConvertsToItsAnswerFields() {
        // An empty deduction_flag comes out as "0". The other stored codes pass through under
        // camel-case keys.
        JSONObject result = InvoiceConvertService.newInstance(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode()).convert(special("1"));
        assertEquals("4", result.getString("invoiceType"));
        assertEquals("1", result.getString("needCheck"));
        assertEquals("0", result.getString("isElectricInvoice"));
        assertEquals("574001", result.getString("invoiceNo"));
        assertEquals("0", result.getString("deductionFlag"));
        assertEquals("3", result.getString("notDeductibleType"));
        assertEquals("1", result.getString("authenticateFlag"));
        assertEquals("0", result.getString("isRevise"));
        // A null type gives no service. The electronic special type gets a service other than
        // SpecialConvertService.
        assertNull(InvoiceConvertService.newInstance(null));
        assertFalse(InvoiceConvertService.newInstance(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()) instanceof
                kd.imc.rim.common.invoice.query.convert.impl.SpecialConvertService);
    }

    @Test
    void callerOfResourceFourGetsItsOwnFlags() {
        // With resource "4" the answer changes: flag "1" gives checkFlag 2 and isRevise "1", and
        // flag "3" gives checkFlag 1.
        InvoiceConvertService service = InvoiceConvertService.newInstance(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), "4");
        JSONObject selected = service.convert(special("1"));
        assertEquals(2, selected.getIntValue("checkFlag"));
        assertEquals(1, selected.getIntValue("authenticateFlag"));
        assertEquals("1", selected.getString("isRevise"));
        JSONObject certified = service.convert(special("3"));
        assertEquals(1, certified.getIntValue("checkFlag"));
        assertEquals(3, certified.getIntValue("authenticateFlag"));
    }

    @Test
    void encryptMasksTheMiddleOfLongValues() {
        // The first and last four characters stay. The 16-character value comes out 14 long, so
        // there is not one star per hidden character. A four-character value and a non-String
        // value come back unchanged.
        assertEquals("1267****8811", InvoiceConvertService.encrypt("126789088811"));
        assertEquals("9111******0001", InvoiceConvertService.encrypt("9111000012340001"));
        assertEquals("1234", InvoiceConvertService.encrypt("1234"));
        assertEquals(5L, InvoiceConvertService.encrypt(5L));
    }
}
