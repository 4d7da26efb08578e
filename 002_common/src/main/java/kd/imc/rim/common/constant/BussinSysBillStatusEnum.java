/*
 * Maps the two-digit bill status codes of a business system to localized names. Static predicates
 * test a raw status string against fixed sets of these codes, and convertExpenseStatus folds every
 * code into an ExpenseStatusEnum code. The first digit groups the stage of the bill: 0x stored, 1x
 * submitted, 2x reviewed, 3x posted, 4x paid or discarded, 5x archived and 6x deleted.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

public enum BussinSysBillStatusEnum {

	BILL_TEMPORARILY_STORED("01", new MultiLangEnumBridge("单据暂存","BussinSysBillStatusEnum_0","imc-rim-common")),
	BILL_SUBMITTED("11", new MultiLangEnumBridge("单据提交审核","BussinSysBillStatusEnum_1","imc-rim-common")),
	BILL_SUBMITTED_WITH_ELEC_INVOICES("12", new MultiLangEnumBridge("单据提交审核（全电子发票和电子附件）","BussinSysBillStatusEnum_2","imc-rim-common")),
	BILL_SUBMITTED_WITH_PAPER_INVOICES_NOT_SIGN("13", new MultiLangEnumBridge("单据提交审核（含纸质发票或纸质附件，待签收）","BussinSysBillStatusEnum_3","imc-rim-common")),
	BILL_SUBMITTED_WITH_PAPER_INVOICES_SIGNED("14", new MultiLangEnumBridge("单据提交审核（含纸质发票或纸质附件，已签收）","BussinSysBillStatusEnum_4","imc-rim-common")),
	BILL_REVIEW_NOT_PASSED("21", new MultiLangEnumBridge("单据审核未通过","BussinSysBillStatusEnum_5","imc-rim-common")),
	BILL_REVIEW_PASSED_EXPENSE_TAMOUNT_LARGEEQUALS_INVAMOUNT("22", new MultiLangEnumBridge("单据审核通过（核定报账金额大于或等于发票金额）","BussinSysBillStatusEnum_6","imc-rim-common")),
	BILL_REVIEW_PASSED_EXPENSE_TAMOUNT_LESSTHAN_INVAMOUNT("23", new MultiLangEnumBridge("单据审核通过（核定报账金额小于发票金额）","BussinSysBillStatusEnum_7","imc-rim-common")),
	BILL_POSTED_TO_ACCOUNTS("31", new MultiLangEnumBridge("单据入账","BussinSysBillStatusEnum_8","imc-rim-common")),
	BILL_FULLY_PAID("41", new MultiLangEnumBridge("单据全部付款","BussinSysBillStatusEnum_9","imc-rim-common")),
	BILL_PARTIALLY_PAID("42", new MultiLangEnumBridge("单据部分付款","BussinSysBillStatusEnum_10","imc-rim-common")),
	BILL_DISCARDED("43", new MultiLangEnumBridge("单据废弃","BussinSysBillStatusEnum_11","imc-rim-common")),
	BILL_ARCHIVED("51", new MultiLangEnumBridge("单据归档","BussinSysBillStatusEnum_12","imc-rim-common")),
	BILL_DELETED("61", new MultiLangEnumBridge("单据删除","BussinSysBillStatusEnum_13","imc-rim-common"));


	/**
	 * This field can be changed through setCode. Enum constants are single shared instances, so a
	 * change is seen by every predicate below, since they all read .code directly.
	 */
	private String code;
	
	private MultiLangEnumBridge bridge;
	
    BussinSysBillStatusEnum(String code,  MultiLangEnumBridge bridge){
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Changing a code here also changes which raw strings the static checks and
     * convertExpenseStatus accept for that constant.
     */
    public void setCode(String code) {
        this.code = code;
    }
    public String getName() {
    	// The name is not stored on the constant; it is loaded through the bridge each time this
    	// is called.
    	return bridge.loadKDString();
	}
	/**
	 * 是否为单据创建时状态 01暂存，11/12/13/14提交审核
	 * @param bussinSysBillStatus
	 * @return
	 */
	public static boolean isBillCreateStatus(String bussinSysBillStatus){
		// Accepts exactly 01, 11, 12, 13 and 14. The constant's code is always the receiver of
		// equals, so a null argument returns false instead of throwing.
		return BILL_TEMPORARILY_STORED.code.equals(bussinSysBillStatus)
				|| BILL_SUBMITTED.code.equals(bussinSysBillStatus)
				|| BILL_SUBMITTED_WITH_ELEC_INVOICES.code.equals(bussinSysBillStatus)
				|| BILL_SUBMITTED_WITH_PAPER_INVOICES_NOT_SIGN.code.equals(bussinSysBillStatus)
				|| BILL_SUBMITTED_WITH_PAPER_INVOICES_SIGNED.code.equals(bussinSysBillStatus);
	}
	/**
	 * 是否是更新单据状态的状态
	 * @param bussinSysBillStatus
	 * @return
	 */
	public static boolean isBillStatusUpdateStatus(String bussinSysBillStatus){
		// Accepts 21, 22, 31, 43 and 61. Unlike isDeleteVoucherStatus, this set contains 31 and
		// does not contain 23, so "23" returns false here but true there.
		return BILL_REVIEW_NOT_PASSED.code.equals(bussinSysBillStatus)
				|| BILL_REVIEW_PASSED_EXPENSE_TAMOUNT_LARGEEQUALS_INVAMOUNT.code.equals(bussinSysBillStatus)
				|| BILL_POSTED_TO_ACCOUNTS.code.equals(bussinSysBillStatus)
				|| BILL_DISCARDED.code.equals(bussinSysBillStatus)
				|| BILL_DELETED.code.equals(bussinSysBillStatus);
	}

	/**
	 * 需要删除凭证的状态
	 * @param bussinSysBillStatus
	 * @return
	 */
	public static boolean isDeleteVoucherStatus(String bussinSysBillStatus){
		// Accepts 21, 22, 23, 43 and 61. Posted (31), paid and archived codes are not in this set.
		return BILL_REVIEW_NOT_PASSED.code.equals(bussinSysBillStatus)
				|| BILL_REVIEW_PASSED_EXPENSE_TAMOUNT_LARGEEQUALS_INVAMOUNT.code.equals(bussinSysBillStatus)
				|| BILL_REVIEW_PASSED_EXPENSE_TAMOUNT_LESSTHAN_INVAMOUNT.code.equals(bussinSysBillStatus)
				|| BILL_DISCARDED.code.equals(bussinSysBillStatus)
				|| BILL_DELETED.code.equals(bussinSysBillStatus);
	}
	/**
	 * 返回费控的枚举值
	 * @param bussinSysBillStatus
	 * @return
	 */
	public static String convertExpenseStatus(String bussinSysBillStatus){
		// Stored (01), deleted (61), rejected (21) and discarded (43) bills all map to not
		// reimbursed. For example, "61" returns NOT_REIMBURSED's code.
		if(BILL_TEMPORARILY_STORED.code.equals(bussinSysBillStatus)
		|| BILL_DELETED.code.equals(bussinSysBillStatus)
				|| BILL_REVIEW_NOT_PASSED.code.equals(bussinSysBillStatus)
				|| BILL_DISCARDED.code.equals(bussinSysBillStatus)){
			return ExpenseStatusEnum.NOT_REIMBURSED.getCode(); //未报账
		}else if(BILL_SUBMITTED.code.equals(bussinSysBillStatus)
			|| BILL_SUBMITTED_WITH_ELEC_INVOICES.code.equals(bussinSysBillStatus)
			|| BILL_SUBMITTED_WITH_PAPER_INVOICES_NOT_SIGN.code.equals(bussinSysBillStatus)
			|| BILL_SUBMITTED_WITH_PAPER_INVOICES_SIGNED.code.equals(bussinSysBillStatus)) {
			// All four submitted variants, 11 through 14, map to under review, whether they carry
			// paper or electronic invoices.
			return ExpenseStatusEnum.UNDER_REVIEW.getCode();
		}else if(BILL_REVIEW_PASSED_EXPENSE_TAMOUNT_LARGEEQUALS_INVAMOUNT.code.equals(bussinSysBillStatus)
			|| BILL_REVIEW_PASSED_EXPENSE_TAMOUNT_LESSTHAN_INVAMOUNT.code.equals(bussinSysBillStatus)) {
			// Both approval outcomes, 22 and 23, count as reimbursed, whatever the approved amount
			// is compared with the invoice amount.
			return ExpenseStatusEnum.REIMBURSED.getCode();
		}else if(BILL_POSTED_TO_ACCOUNTS.code.equals(bussinSysBillStatus)
			|| BILL_FULLY_PAID.code.equals(bussinSysBillStatus)
			|| BILL_PARTIALLY_PAID.code.equals(bussinSysBillStatus)
			|| BILL_ARCHIVED.code.equals(bussinSysBillStatus)) {
			// Posted (31), fully paid (41), partially paid (42) and archived (51) also return the
			// reimbursed code, so every stage from approval onward gives the same result.
			return ExpenseStatusEnum.REIMBURSED.getCode();
		}else {
			// Any other code, including null or "99", gives an empty string rather than null.
			return "";
		}
	}

}
