/*
 * Holds the permission-item ID strings that permission checks in the invoice module use, one
 * constant per operation or per form and entry channel. There is no logic here, and each value is
 * an opaque ID that is compared as-is. A value must therefore be kept character for character,
 * including characters such as "=", "/" and "+". The upper-case ITEM_ constants name general
 * operations such as view, new, audit, print and export. The lower-case rim_ constants mostly take
 * the name of the form or operation they guard, as several of their comments show.
 */
package kd.imc.rim.common.constant;

/**
 * Items that look alike still have separate IDs. Examples are ITEM_DISABLE and ITEM_ENABLE, and
 * the three export items ITEM_EXPORT, ITEM_EXPORT_01 and ITEM_EXPORT_HEAD. Likewise
 * rim_mobile_oversea and rim_mobile_oversea_camera share a comment but not an ID. A check made
 * with one of them does not cover the others, so callers must pick the constant for the exact page
 * or button they guard.
 */
public class PermItemConst {

	/** 浏览 */
	public static final String ITEM_VIEW = "47150e89000000ac";
	/** 新增 */
	public static final String ITEM_NEW = "47156aff000000ac";
	/** 修改 */
	public static final String ITEM_MODIFY = "4715a0df000000ac";
	/** 删除 */
	public static final String ITEM_DELETE = "4715e1f1000000ac";
	/** 停用/启用 */
	public static final String ITEM_DISABLE = "47160c2b000000ac";
	/** 审核 */
	public static final String ITEM_AUDIT = "47162f66000000ac";
	/** 反审核 */
	public static final String ITEM_UNAUDIT = "47165e8e000000ac";
	/** 启用 */
	public static final String ITEM_ENABLE = "4730fc5d000000ac";
	/** 查看 */
	public static final String ITEM_OPENMAINPAGE = "4730fc9d000000ac";
	/** 打印 */
	public static final String ITEM_PRINT = "4730fc9e000000ac";
	/** 提交 */
	public static final String ITEM_SUBMIT = "804f6478000000ac";
	/** 撤销提交 */
	public static final String ITEM_UNSUBMIT = "80513207000000ac";
	/** 分配 */
	public static final String ITEM_ASSIGN = "80513208000000ac";
	/** 全部撤销分配 */
	public static final String ITEM_UNASSIGN = "80513209000000ac";
	/** 下载 */
	public static final String ITEM_DOWNLOAD = "4730fc9f000007ae";
	/** 引入 */
	public static final String ITEM_IMPORT = "4730fc9f000003ae";
	/** 导出 */
	public static final String ITEM_EXPORT = "4730fc9f000004ae";
	/**导出 子页面 **/
	public static final String ITEM_EXPORT_01 = "1O2SPYDXPUDW";
	/**导出 头部 */
	public static final String ITEM_EXPORT_HEAD = "29ROM/MNM/2K";
	
	// 查询抵扣
	public static final String rim_deduction_cx ="1JF922TYAB3O";
	// 查询勾选
	public static final String rim_tax_deduction_cx ="1JF94HMHM=C5";
	//进项抵扣(无渠道入账)
	public static final String rim_rim_deduction ="1JF99PN24IWY";
	
	
	
/*	PC端 扫码枪 ---------------------------------------*/
	public static final String rim_pc_scanner = "1PAF9M===5VG";
	/**
	 * rim_pc_scan_gun is a separate item from rim_pc_scanner above, though both sit under the same
	 * PC scanner heading. Each has its own ID, so granting or checking one says nothing about the
	 * other.
	 */
	public static final String rim_pc_scan_gun = "1PAFDMU3AIX/";
/*	PC端 excel录入 ---------------------------------------*/
	public static final String rim_pc_excel = "1PAFGP5MO1NU";
//	税目检查工具	
	public static final String rim_inv_check_temp = "232T7GFDOWDW";
//	PC端 上传录入 ---------------------------------------*/
	public static final String rim_pc_upload = "1PAF60J9M7WZ";
//	导入比对受理单（扫码录入）-------------------------------------	
	public static final String rim_import_tax_excel = "2KWI8JKKG+35";
	
//	手动录入 ------------------------------------------
	public static final String rim_pc_input = "1PAF7SR=C+7R";
	
//	手机拍照录入
	public static final String rim_mobile_input = "1PAFLXB8W=PY";
	
//	纸票录入 --------------------------------
	public static final String rim_paper_receipt = "1VXP9=N6T3O6";
	
//	电子发票入账（进项发票）-----------------------
	public static final String rim_company_invoice = "1PAM=A8AGPM5";
	
//	个人票通道 --------------------------------
	public static final String rim_person_invoice = "1PAMBWYHD5D6";
	
//	发票导入（电子发票）----------------------------	--
	public static final String rim_invoice_import = "251PPI92VIL5";
//	旧系统-----------------
	public static final String rim_paper_unsign = "2633TNGWR5RK";
	/**
	 * rim_view_inv_import falls under the same old-system heading as rim_paper_unsign but has a
	 * different ID. It has no comment of its own, so its use is shown only by the code that checks
	 * it.
	 */
	public static final String rim_view_inv_import = "263VK6XB31JH";
//	下载（直联----电子必填）
	public static final String rim_download_invoice = "23+Y3P5F6LEE";
//	下载（直联----电子必填）PDF和OFD
	public static final String rim_download_invoice_xml = "4XIC9/G1M+EX";
//	下载（直联----电子必填）下载附件 rim_download_attachment
	public static final String rim_download_invoice_and_attach = "4XIC=U3/INF=";
//	确认/重新确认收货 rim_agric_confirm
	public static final String rim_agric_confirm = "49YMZ5ZV1DE4";
	


	/**  ---------PC工作台新-----------------------------------------------------  */
//	发票录入
	public static final String rim_pc_invoice = "2V028XVEL=BE";
	
	//	合同录入
	public static final String rim_pc_contract = "2V02J5HYVQMX";
	//合同文件上传
	public static final String rim_pc_contract_file_upload = "";
	//合同手机上传
	public static final String rim_pc_contract_phone_upload = "";
	//合同扫描枪
	public static final String rim_pc_contract_scanner = "";
	//合同对公企业
	public static final String rim_pc_contract_company = "";
	//合同对私个人
	public static final String rim_pc_contract_person = "";
	
	//附件录入
	public static final String rim_pc_attach = "2V02Q0K5CRVZ";
	
	//合同附件文件上传
	public static final String rim_pc_attach_upload = "1MG7VC679AW5";
	//合同附件手机上传
	public static final String rim_pc_attach_phone_upload = "2VK83M97B5Y7";
	//附件对私个人
	public static final String rim_pc_attach_person = "3YAT17BI+S3J";
	//合同附件扫描枪
	public static final String rim_pc_attach_scanner = "2VK856A7BY50";

	
//	_境外票据录入 
	public static final String rim_pc_oversea = "2V023RWTG3GO";
//	_境外文件上传
	public static final String rim_pc_oversea_file_upload = "2V02=F2VFXC/";
//	_境外文件手机上传
	public static final String rim_pc_oversea_phone_upload = "2V02DSSXYZE2";
//	_境外文件扫描枪
	public static final String rim_pc_oversea_scanner = "2V02F7J10X/W";
//	_境外文件对公企业
	public static final String rim_pc_oversea_company = "2V02GK/BBYRJ";
//	_境外文件对私个人
	public static final String rim_pc_oversea_person = "2V02HPSE7AGA";	
	
	
//	_境外电子发票入账
	public static final String rim_pc_oversea_enter = "48KY=B1YYV3F";

/**  ---------移互相关-----------------------------------------------------  */
//	_发票录入（确认/拍照录入）
	public static final String rim_mobile_invoice = "2V02R21X9BZ=";
//	_发票录入拍照录入
	public static final String rim_mob_invoice_camera = "2V02RZGF97HS";
//	_发票录入扫码录入
	public static final String rim_mob_invoice_scan_qrcode = "2VJYQ1F5XMY6";
//	_发票录入手工录入
	public static final String rim_mob_invoice_hand_add = "2VJYV7=4R15=";
//	_发票录入短信录入
	public static final String rim_mob_invoice_message = "2VJYWXXM0YZL";
//	_发票录入邮件录入
	public static final String rim_mob_invoice_email = "2VJYY7B7V5LS";
//	_发票录入账单录入
	public static final String rim_mob_invoice_pocket = "2VJZ+AFK7RKV";
//	_发票录入卡包录入
	public static final String rim_mob_invoice_wxcard = "34KSE51+66IU";
	
//	_境外票据录入（拍照录入）
	public static final String rim_mobile_oversea = "2V02ZG8+22N5";
//	_境外票据录入拍照录入
	public static final String rim_mob_oversea_camera = "2V03+GI=OYGZ";
//	_境外票据录入账单录入
	public static final String rim_mob_oversea_pocket = "2V03/BKJ5EH3";
	
//	_附件录入（拍照录入）
	public static final String rim_mobile_attach = "2V030AI4TV34";
//	_附件录入拍照录入
	public static final String rim_mob_attach_camera = "2V031VW2NS9Q";
//	_附件录入账单录入
	public static final String rim_mob_attach_pocket = "2V03303Z+/X2";
	
//	_合同录入（拍照录入）
	public static final String rim_mobile_contract = "2VFRDCWOI8OQ";
	
//_附件文档录入(扫码枪)
	public static final String rim_mobile_filebag_scan = "4J+EQ9UPZP88";
//_境外票据录入（拍照录入）
	public static final String rim_mobile_oversea_camera = "4NQDDQO25DVX";
	
	
	
	// 下载涉税数字化文件
	public static final String rim_down_tax_file = "48EKVCB5B1WR";
	// rim_recorded_commit 已入账提交
	public static final String rim_recorded_commit = "4=GX4UAPWE=I";
	// rim_recorded_update 已入账修改
	public static final String rim_recorded_update = "4D4IQNPGQ6XP";
	// rim_recorded_revoke 已入账撤销
	public static final String rim_recorded_revoke = "4=GX84IW7SXY";

	// rim_invoice_class_inv 票夹-入库
	public static final String rim_invoice_class_inv = "4XHZEMD6GM0=";
	// rim_invoice_relay_inv 票夹-流转
	public static final String rim_invoice_relay_inv = "4XHZN0MRD2RI";
	// rim_invoice_view_detail 票夹-查看发票详情
	public static final String rim_invoice_view_detail = "4XI+2KABPSE7";
	// rim_invoice_tag_inv 票夹-标记
	public static final String rim_invoice_tag_inv = "4XI+65QZEGGD";

	/** 相同发票发现时保存前修改抵扣标识权限
	 * rim_modify_deduction_flag
	 */
	public static final String rim_modify_deduction_flag = "5+TZXBF5CCH4";
	
	/**进项发票抵扣发票选择页：勾选 rim_deduction_ready_select
	 */
	public static final String rim_deduction_ready_select = "50Z1/KVT6ROE";

	/** 取消预认证
	 * rim_cancel_pre_check
	 */
	public static final String rim_cancel_pre_check = "23/6B4TR10C8";
}
