/*
 * Lists the states of a statistics report, each with a two-digit code and a multilingual label.
 * getNameByCode turns a stored code into its label. isSelectLockStatus tells whether a code is one
 * of the states in which invoice selection counts as locked. The codes fall into two groups: 01 to
 * 05, and 21 to 25.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

public enum StatisticsStatusEnum {

	UN_CREATE("01", new MultiLangEnumBridge("未生成统计报表","StatisticsStatusEnum_0","imc-rim-common")), // 未生成
	CREATED_CONFIRM("02", new MultiLangEnumBridge("已生成统计报表，并可以进行确认签名","StatisticsStatusEnum_1","imc-rim-common")), // 已生成可提交签名
	PRE_CREATED("03", new MultiLangEnumBridge("预统计(未到申报期)","StatisticsStatusEnum_2","imc-rim-common")), // 预统计
	CREATED_UNCONFIRM("04", new MultiLangEnumBridge("已生成统计报表，但不能进行确认签名","StatisticsStatusEnum_3","imc-rim-common")), // 已生成统计，但不可签名
	CONFIRMED("05", new MultiLangEnumBridge("已确认签名","StatisticsStatusEnum_4","imc-rim-common")), // 确认签名
	CREATEING("21", new MultiLangEnumBridge("统计报表生成中","StatisticsStatusEnum_5","imc-rim-common")), // 统计报表生成中
	NOT_INVOICE("22",new MultiLangEnumBridge("没有符合条件的记录, 请先勾选发票，然后生成统计报表","StatisticsStatusEnum_6","imc-rim-common")),
	NOT_STATISTICS("23",new MultiLangEnumBridge("转登记纳税人不能进行当前统计","StatisticsStatusEnum_7","imc-rim-common")),
	AUTHENTICATEING("24",new MultiLangEnumBridge("统计报表认证中","StatisticsStatusEnum_8","imc-rim-common")), // 统计报表认证中
	PRE_CREATED_AGAIN("25", new MultiLangEnumBridge("预统计，撤销统计表后再生成，才能进行确认签名","StatisticsStatusEnum_9","imc-rim-common")), // 预统计
	;

	private String code;
	private MultiLangEnumBridge bridge;

	StatisticsStatusEnum(String code, MultiLangEnumBridge bridge) {
		this.code = code;
		this.bridge = bridge;
	}

	/**
	 * Performs a linear scan over values(); for example, "05" returns the CONFIRMED label. A null
	 * or unknown code, or a differently padded one such as "5", returns the empty string rather
	 * than throwing.
	 */
	public static String getNameByCode(String code) {
		for (StatisticsStatusEnum statusEnum : StatisticsStatusEnum.values()) {
			if (statusEnum.getCode().equals(code)) {
				return statusEnum.getName();
			}
		}
		return "";
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	/**
	 * 判断是否选票锁定状态
	 */
	public static boolean isSelectLockStatus(String status) {
		// Only codes 02, 03, 04 and 05 count as locked. Code 01, every code from 21 to 25
		// (including PRE_CREATED_AGAIN) and null all return false.
		return StatisticsStatusEnum.CREATED_CONFIRM.code.equals(status)
				|| StatisticsStatusEnum.PRE_CREATED.code.equals(status)
				|| StatisticsStatusEnum.CREATED_UNCONFIRM.code.equals(status)
				|| StatisticsStatusEnum.CONFIRMED.code.equals(status);
	}
}
