package kd.imc.rim.common.constant;

/**
 * 发票录入-eshop单据字段转换匹配字段
 *
 */
public class FieldSetConstant {
    /**
     * 报销单号
     */
    public static final String BILL_NO = "expense_num";
    /**
     * 发票代码
     */
    public static final String INVOICE_CODE = "invoice_code";
    /**
     * 发票号码
     */
    public static final String INVOICE_NO = "invoice_no";
    /**
     * 开票日期
     */
    public static final String ISSUE_TIME = "invoice_date";
    /**
     * 卖方名称
     */
    public static final String SELLER_NAME = "saler_name";
    /**
     * 买方名称
     */
    public static final String BUYER_NAME = "buyer_name";
    /**
     * 发票金额
     */
    public static final String TOTAL_AMOUNT = "total_amount";

}
