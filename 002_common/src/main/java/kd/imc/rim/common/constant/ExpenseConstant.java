/*
 * Holds string codes for expense status, source, bill type and attachment kind, plus static
 * helpers that hold no state. The helpers classify a status as used, derive an entity id from an
 * expense id, and strip that entity id back out of the expense id.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.utils.StringUtils;

public class ExpenseConstant {
    /**
     * 费用发票状态field
     */
    public static final String EXPENS_STATUS_1 = "1";
    public static final String EXPENS_STATUS_30 = "30";
    public static final String EXPENS_STATUS_60 = "60";
    public static final String EXPENS_STATUS_65 = "65";
    public static final String EXPENS_STATUS_70 = "70";

    /**
     * Returns a new array on each call, so callers may modify it. Its four values must stay in
     * step with the checks in isUsed.
     */
    public static final String[] getUsedStatus() {
        return new String[]{EXPENS_STATUS_30, EXPENS_STATUS_60, EXPENS_STATUS_65, EXPENS_STATUS_70};
    }

    /**
     * Compares the object's toString, so Integer 60 and "60" both count as used. Status "1" and
     * null do not.
     */
    public static final Boolean isUsed(Object status) {
        if (null == status) {
            return false;
        }
        String statusStr = status.toString();
        return EXPENS_STATUS_30.equals(statusStr) || EXPENS_STATUS_60.equals(statusStr) || EXPENS_STATUS_65.equals(statusStr) || EXPENS_STATUS_70.equals(statusStr);
    }

    /**
     * 费用单据使用金额field
     */
    public static final String FIELD_USE_AMOUNT = "useAmount";

    /**
     * 费用单据已使用金额field
     */
    public static final String FIELD_USED_AMOUNT = "usedAmount";

    /**
     * 费用发票可用金额field
     */
    public static final String FIELD_AVAILABLE_AMOUNT = "availableAmount";

    public static final int USE_TYPE = 1;

    /**
     * 费用单据field
     */
    public static final String FIELD_EXPENSE_BILL_LIST = "expenseBillList";

    /**
     * 显示用户名field
     */
    public static final String FIELD_SHOW_USER_NAME = "showUserName";

    public static final String INVOICE_VOUCH_FILEDS = "id,serial_no,invoice_type,invoice_code,invoice_no,vouch_no,total_amount";
    public static final String RESOURCE_1 = "1";
    public static final String RESOURCE_2 = "2";
    public static final String RESOURCE_6 = "6";
    public static final String VOUCHER_RESOURCE_2="2";
    public static final String VOUCHER_RESOURCE_9="9";
    public static final String VOUCHER_RESOURCE_10="10";
    /**
     * A single space, not an empty string, so it does not equal "".
     */
    public static final String default_resurce=" ";

    /**
     * 费控 BILL_TYPE  费控 1 报销单，2还款单
     */
    public static final String BILL_TYPE_1 = "1";

    public static final String BILL_TYPE_2 = "2";


    public static final String TYPE_COVER = "1";
    public static final String TYPE_ELECTRONIC_INVOICE = "2";
    public static final String TYPE_PAPER_INVOICE = "3";
    public static final String TYPE_ATTACHMENT = "4";
    /**
     * Two-digit codes: "1" does not equal FULL_EXPENSE.
     */
    public static final String FULL_EXPENSE = "01";
    public static final String PARTIAL_EXPENSE = "02";
    public static final String TYPE_ATTACHMENT_RELATION_1 = "1";
    public static final String TYPE_ATTACHMENT_RELATION_2 = "2";
    public static final String EXPENSE_TYPE_INVOICE_POOL="invoice_pool_enter";

    /**
     * A non-empty entityId is returned as is. Otherwise the expenseId prefix picks the entity, so
     * "er_tripreimbursebill_12" gives "er_tripreimbursebill", and a null or unmatched expenseId
     * gives "". No prefix starts another, so the order of checks does not change the result.
     */
    public static final String getExpenseEntityId(String expenseId, String entityId) {
        if(!StringUtils.isEmpty(entityId)){
            return entityId;
        }
        if (null != expenseId) {
            if (expenseId.startsWith("ap_invoice")) {
                return "ap_invoice";
            } else if (expenseId.startsWith("ap_finapbill")) {
                return "ap_finapbill";
            } else if (expenseId.startsWith("er_dailyreimbursebill")) {
                return "er_dailyreimbursebill";
            } else if (expenseId.startsWith("er_publicreimbursebill")) {
                return "er_publicreimbursebill";
            } else if (expenseId.startsWith("er_tripreimbursebill")) {
                return "er_tripreimbursebill";
            } else if (expenseId.startsWith("er_checkingpaybill")) {
                return "er_checkingpaybill";
            }
        }
        return "";

    }

    public static final String getExpenseReimbursingid(String expenseId,String entityId) {
        if(StringUtils.isEmpty(expenseId)|| StringUtils.isEmpty(entityId)){
            return expenseId;
        }else{
            // Removes every occurrence of entityId, then every dash and underscore. With entityId
            // "er_dailyreimbursebill", "er_dailyreimbursebill-1001" becomes "1001", and a leftover
            // like "A_1-2" becomes "A12".
            String new_expense_id= expenseId.replace(entityId,"").replace("-","").replace("_","");
            return new_expense_id;
        }

    }

    public static boolean isEnterExpense(String expenseType,String resource) {
        // The literal equals EXPENSE_TYPE_INVOICE_POOL. Putting the constants on the left keeps
        // null arguments from throwing, and either condition alone makes the result true.
        return "invoice_pool_enter".equals(expenseType) || RESOURCE_1.equals(resource);
    }


}
