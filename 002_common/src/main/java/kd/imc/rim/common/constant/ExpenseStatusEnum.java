/*
 * Lists an invoice's reimbursement states, each with a stored code (1, 30, 60) and a name that
 * getName loads from a multi-language bridge on each call; the enum offers no lookup from code to
 * constant.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 发票报销状态（expense_status）
 */
public enum ExpenseStatusEnum {

    NOT_REIMBURSED("1", new MultiLangEnumBridge("未报销", "ExpenseStatusEnum_0", "imc-rim-common")),

    UNDER_REVIEW("30", new MultiLangEnumBridge("审核中", "ExpenseStatusEnum_1", "imc-rim-common")),

    REIMBURSED("60", new MultiLangEnumBridge("已报销", "ExpenseStatusEnum_2", "imc-rim-common"));

    private final String code;

    private final MultiLangEnumBridge bridge;

    ExpenseStatusEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
