package kd.imc.rim.file.service.generate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.imc.rim.file.service.InvoicePdfDocument;
import kd.imc.rim.file.service.generate.model.FullDigitalEInvoiceAir;
import kd.imc.rim.file.service.generate.model.FullDigitalEInvoiceTrain;

/**
 * Draws the ledger files of the digital air (航空运输电子客票行程单) and railway (铁路电子客票)
 * invoices from their data.
 */
public class FullDigitalEInvoiceTrainAndAirPdfService {

    /**
     * Column order of the flight table. Each row built below fills the cells in this same order,
     * so a column added here needs its item key added there too.
     */
    private static final String[] FLIGHT_HEADER = {"自", "至", "承运人", "航班号", "座位等级", "日期", "时间", "客票级别"};

    /**
     * The air itinerary as PDF bytes. Amounts are printed with two decimals, and a null amount is
     * passed to line as null.
     */
    public byte[] createElcAir(FullDigitalEInvoiceAir invoice) {
        try (InvoicePdfDocument pdf = new InvoicePdfDocument()) {
            pdf.title("电子发票（航空运输电子客票行程单）");
            pdf.line("发票号码", invoice.getInvoiceNo());
            pdf.line("开票日期", invoice.getInvoiceDate());
            pdf.line("旅客姓名", invoice.getPassengerName());
            pdf.line("有效身份证件号码", invoice.getCustomerIdentityNum());
            pdf.line("电子客票号码", invoice.getElectronicTicketNum());
            pdf.line("购买方名称", invoice.getBuyerName());
            pdf.line("统一社会信用代码/纳税人识别号", invoice.getBuyerTaxNo());
            List<Map<String, Object>> items = invoice.getItems();
            // With no flight segments, the table is left out rather than drawn empty.
            if (items != null && !items.isEmpty()) {
                List<Object[]> rows = new ArrayList<>(items.size());
                for (Map<String, Object> item : items) {
                    // An item that lacks a key gives a null cell in that column.
                    rows.add(new Object[] {item.get("placeOfDeparture"), item.get("destination"), item.get("carrier"),
                        item.get("flightNum"), item.get("seatGrade"), item.get("carrierDate"), item.get("takePlaneTime"),
                        item.get("fareBasis")});
                }
                pdf.table(FLIGHT_HEADER, rows);
            }
            pdf.line("票价", amount(invoice.getTicketPrice()));
            pdf.line("燃油附加费", amount(invoice.getFuelSurcharge()));
            // The airportConstructionFee field is what is printed under 民航发展基金.
            pdf.line("民航发展基金", amount(invoice.getAirportConstructionFee()));
            pdf.line("其他税费", amount(invoice.getOtherTotalTaxAmount()));
            pdf.line("保险费", amount(invoice.getInsurancePremium()));
            // The tax rate is text and is printed as given, without formatting.
            pdf.line("增值税税率", invoice.getTaxRate());
            pdf.line("增值税税额", amount(invoice.getTotalTaxAmount()));
            pdf.line("合计", amount(invoice.getTotalAmount()));
            pdf.line("填开单位", invoice.getFillingUnit());
            pdf.line("开票人", invoice.getDrawer());
            return pdf.toBytes();
        }
    }

    /**
     * The railway ticket as PDF bytes. It has no table; every value is one line.
     */
    public byte[] createElcTrain(FullDigitalEInvoiceTrain invoice) {
        try (InvoicePdfDocument pdf = new InvoicePdfDocument()) {
            pdf.title("电子发票（铁路电子客票）");
            pdf.line("发票号码", invoice.getInvoiceNo());
            pdf.line("开票日期", invoice.getInvoiceDate());
            pdf.line("出发站", invoice.getStationGetOn());
            pdf.line("到达站", invoice.getStationGetOff());
            pdf.line("车次", invoice.getTrainNum());
            pdf.line("乘车时间", invoice.getTrainTime());
            pdf.line("席别", invoice.getSeat());
            pdf.line("座位号", invoice.getSeatNo());
            pdf.line("旅客姓名", invoice.getPassengerName());
            pdf.line("证件号码", invoice.getIdNumber());
            pdf.line("电子客票号", invoice.getEleTicketNumber());
            pdf.line("购买方名称", invoice.getBuyerName());
            pdf.line("统一社会信用代码", invoice.getBuyerTaxNo());
            // The 票价 shown is totalAmount, while invoiceAmount goes under 金额.
            pdf.line("票价", amount(invoice.getTotalAmount()));
            pdf.line("金额", amount(invoice.getInvoiceAmount()));
            pdf.line("税率", invoice.getTaxRate());
            pdf.line("税额", amount(invoice.getTaxAmount()));
            pdf.line("开票人", invoice.getDrawer());
            return pdf.toBytes();
        }
    }

    /**
     * Two decimals, rounding half up, in plain notation: 12.345 gives "12.35" and 1E+2 gives
     * "100.00". Null stays null.
     */
    private static String amount(BigDecimal value) {
        return value == null ? null : value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
