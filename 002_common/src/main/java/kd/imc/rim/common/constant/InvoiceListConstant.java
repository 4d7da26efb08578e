/*
 * Holds the parameter keys and query-type values shared by the deduction and scan query list
 * pages, plus two operation-type keys. It also maps a query type to the invoice types that page
 * may offer. The deduction and undeduction types get a fixed five-entry list. The tax-deduction
 * type and its ready-select variant get the shared TAXDEDUCTION_TYPES array. Every other value,
 * including null, gets all InputInvoiceTypeEnum values.
 */
package kd.imc.rim.common.constant;

public class InvoiceListConstant {

	/**
	 * 扫描抵扣查询列表 入参
	 */
	/** 扫描抵扣查询类型 判断入账列表查询选中的单据Tab类型id */
	public static final String PARAM_QUERY_TYPE = "querytype";

	/**
	 * 查询类型：主的渠道页面入口参数（查询缺省采集tab）
	 */
	public static final String PARAM_MAIN_FORM_ID = "mainformid";

	/** 页面上查询的发票类型 */
	public static final String PARAM_INVOICE_TYPE = "invoicetype";

	/**
	 * 扫描抵扣查询列表 出参 扫描抵扣查询类型枚举 rim_deduction_scan_query
	 */
	/** 票池 */
	public static final String QUERY_TYPE_TICKETPOOL = "ticket_pool";
	/** 个人票 */
	public static final String QUERY_TYPE_PERSON_TICKET = "person_ticket";
	/** 待抵扣 */
	public static final String QUERY_TYPE_DEDUCTION = "deduction";
	/** 待退税 */
	public static final String QUERY_TYPE_UNDEDUCTION = "undeduction";
	/** 待退税 */
	public static final String QUERY_TYPE_DRAWBACK = "drawback";

	/** 待勾选 */
	public static final String QUERY_TYPE_TAXDEDUCTION = "taxdeduction";
	/** 进项税抵扣发票选择页面：进项购进扣税法：待选 */
	public static final String QUERY_TYPE_READYDEDUCTION = "readyselect_deduction";
	/** 进项税抵扣发票选择页面：简易+海关缴款书：待选 */
	public static final String QUERY_TYPE_READYUNDEDUCTION = "readyselect_undeduction";
	/** 进项税抵扣发票选择页面：待勾选：待选 */
	public static final String QUERY_TYPE_READYTAXDEDUCTION = "readyselect_taxdeduction";

	/** 当期抵扣页面 */
	public static final String QUERY_TYPE_CURRENT_PERIOD = "current_period";
	/** 差额发票出口退税抵扣页面 */
	public static final String QUERY_TYPE_DRAWBACK_PERIOD = "drawback_period";

	// 农产品销售查询类型：自产产品
	public static final String QUERY_TYPE_AGRIC_HANDLE_SELFPRODUCED = "agric_handle_selfproduced";
	// 小规模开票入账（自行开具专票）
	public static final String QUERY_TYPE_AGRIC_HANDLE_SMALLSCALE_SPECIAL = "agric_handle_smallscale_special";
	// 已入账
	public static final String QUERY_TYPE_RECORDED = "recorded";

	/**
	 * 操作类型
	 */
	/** 进项发票抵扣 */
	public static final String OPERATE_TYPE_SELECT = "deduction_select";
	/** 进项发票取消抵扣 */
	public static final String OPERATE_TYPE_UNSELECT = "deduction_unselect";

	/**
	 * The constant is always the receiver of equals, so a null or non-String quertyType never
	 * matches and falls through to the full list. For example, "drawback" or "recorded" both
	 * return every enum value. The two tax-deduction types return the same static array instance
	 * on each call, so callers must not write into it.
	 */
	public static InputInvoiceTypeEnum[] getInvoiceType(Object quertyType) {
		if (InvoiceListConstant.QUERY_TYPE_DEDUCTION.equals(quertyType)
				|| InvoiceListConstant.QUERY_TYPE_UNDEDUCTION.equals(quertyType)) {
			return new InputInvoiceTypeEnum[] { InputInvoiceTypeEnum.ALL_INVOICE, InputInvoiceTypeEnum.SPECIAL_PAPER,
					InputInvoiceTypeEnum.SPECIAL_ELECTRON, InputInvoiceTypeEnum.TOLL_ELECTRON,
					InputInvoiceTypeEnum.MOTOR_INVOICE };
		} else if (InvoiceListConstant.QUERY_TYPE_TAXDEDUCTION.equals(quertyType) 
				|| QUERY_TYPE_READYTAXDEDUCTION.equals(quertyType)) {
			// 勾选查询可查的发票类型
			return TAXDEDUCTION_TYPES;
		}
		// values() builds a new array on each call, so callers may change this result freely,
		// unlike TAXDEDUCTION_TYPES.
		return InputInvoiceTypeEnum.values();
	}

	/**
	 * Although it is declared after the method, this field is set during class initialisation,
	 * before getInvoiceType can run. Its eight entries lead with ALL_INVOICE, the same first entry
	 * as the deduction list.
	 */
	private static final InputInvoiceTypeEnum[] TAXDEDUCTION_TYPES = { InputInvoiceTypeEnum.ALL_INVOICE,
			InputInvoiceTypeEnum.ORDINARY_ELECTRON, InputInvoiceTypeEnum.ELECTRIC_ORDINARY,
			InputInvoiceTypeEnum.AIR_INVOICE, InputInvoiceTypeEnum.TRAIN_INVOICE, InputInvoiceTypeEnum.TRANSPORT_INVOICE,
			InputInvoiceTypeEnum.BOAT_INVOICE, InputInvoiceTypeEnum.GENERAL_ELECTRON };

}
