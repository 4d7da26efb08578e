/*
 * Holds the Chinese text used by invoice collection, recognition, Excel and tax-table import,
 * deduction and PDF code: labels, column headers, file names, status words, keywords and a few
 * regular expressions. Every member is a public static field; there are no methods and nothing is
 * computed at run time. The String and char fields are compile-time constants, so Java copies
 * their values into each class that reads them, and an edited value reaches a caller only once
 * that caller is recompiled. Each literal is preceded by a marker comment whose code and desc
 * usually mirror the field name and the literal.
 */
package kd.imc.rim.common.untrans;

/**
 * The class declares no constructor, so Java supplies a public no-argument one; an instance would
 * carry no data, and every field is read through the class name. Suffix numbers are only labels:
 * they skip values (103 and 115 are absent in several groups), repeat under different prefixes and
 * in places run out of order, so nothing can find one field from another by counting.
 */
public class RimConstellationUntrans {

    /**
     * Renminbi, the name of the national currency. As with every String here, String.equals
     * against it matches only the identical character sequence, with no trimming or width folding.
     */
    public static final String FpzsMainService_100 =/*-========-code:FpzsMainService_100;desc:人民币-========-*/ "人民币";
    /**
     * Mobile-side collection. The CollectTypeConstant group near the end holds the other
     * collection-source names, which suggests this one is kept apart by prefix only.
     */
    public static final String FpzsMainService_101 =/*-========-code:FpzsMainService_101;desc:移动端采集-========-*/ "移动端采集";
    /**
     * Telecom service category names, general before narrow. Several contain earlier ones as
     * substrings: 基础电信服务 (101), 增值电信服务 (104) and 其他增值电信服务 (110) all contain 电信服务 (100), and 110
     * also contains 104, so a contains test for 100 is true for all four texts.
     */
    public static final String RecognitionCheckParentTask_100 =/*-========-code:RecognitionCheckParentTask_100;desc:电信服务-========-*/ "电信服务";
    public static final String RecognitionCheckParentTask_101 =/*-========-code:RecognitionCheckParentTask_101;desc:基础电信服务-========-*/ "基础电信服务";
    public static final String RecognitionCheckParentTask_102 =/*-========-code:RecognitionCheckParentTask_102;desc:语音通话服务-========-*/ "语音通话服务";
    /**
     * Renting or selling network elements; the only entry in the 100 to 110 run that does not end
     * in 服务.
     */
    public static final String RecognitionCheckParentTask_103 =/*-========-code:RecognitionCheckParentTask_103;desc:出租或出售网络元素-========-*/ "出租或出售网络元素";
    public static final String RecognitionCheckParentTask_104 =/*-========-code:RecognitionCheckParentTask_104;desc:增值电信服务-========-*/ "增值电信服务";
    public static final String RecognitionCheckParentTask_105 =/*-========-code:RecognitionCheckParentTask_105;desc:短信和彩信服务-========-*/ "短信和彩信服务";
    /**
     * Transmission and application of electronic data and information, the longest name in this
     * run at fifteen characters.
     */
    public static final String RecognitionCheckParentTask_106 =/*-========-code:RecognitionCheckParentTask_106;desc:电子数据和信息的传输及应用服务-========-*/ "电子数据和信息的传输及应用服务";
    public static final String RecognitionCheckParentTask_107 =/*-========-code:RecognitionCheckParentTask_107;desc:互联网接入服务-========-*/ "互联网接入服务";
    public static final String RecognitionCheckParentTask_108 =/*-========-code:RecognitionCheckParentTask_108;desc:广播电视信号传输服务-========-*/ "广播电视信号传输服务";
    public static final String RecognitionCheckParentTask_109 =/*-========-code:RecognitionCheckParentTask_109;desc:卫星电视信号落地转接服务-========-*/ "卫星电视信号落地转接服务";
    public static final String RecognitionCheckParentTask_110 =/*-========-code:RecognitionCheckParentTask_110;desc:其他增值电信服务-========-*/ "其他增值电信服务";
    /**
     * Kindergarten, followed by the childcare fee name. 幼儿园 also appears as one alternative in
     * VerifyUtil_101, where it only matches at the end of a name.
     */
    public static final String RecognitionCheckParentTask_111 =/*-========-code:RecognitionCheckParentTask_111;desc:幼儿园-========-*/ "幼儿园";
    public static final String RecognitionCheckParentTask_112 =/*-========-code:RecognitionCheckParentTask_112;desc:保教费-========-*/ "保教费";
    /**
     * Company. The same two characters open the alternation in VerifyUtil_100, where they match
     * anywhere in the text.
     */
    public static final String RuiqiRecognitionService_100 =/*-========-code:RuiqiRecognitionService_100;desc:公司-========-*/ "公司";
    /**
     * Receipt management; identical text to CollectTypeConstant_100, so an equals test cannot tell
     * which field a value came from.
     */
    public static final String InvoiceCollectCheckFailPlugin_100 =/*-========-code:InvoiceCollectCheckFailPlugin_100;desc:收票管理-========-*/ "收票管理";
    /**
     * Edit button, a UI label rather than data text.
     */
    public static final String InvoiceCollectEnterPlugin_100 =/*-========-code:InvoiceCollectEnterPlugin_100;desc:编辑按钮-========-*/ "编辑按钮";
    // 发票导入模板
    public static final String InvoiceCollectPlugin_100 =/*-========-code:InvoiceCollectPlugin_100;desc:发票查验模板.xlsx-========-*/ "发票查验模板.xlsx";
    /**
     * Template for importing into the full invoice pool; like the field above it is a complete
     * file name.
     */
    public static final String InvoiceCollectPlugin_101 =/*-========-code:InvoiceCollectPlugin_101;desc:全票池引入模板.xlsx-========-*/ "全票池引入模板.xlsx";
    /**
     * The digit 4 is part of the literal; the text without it is CollectTypeConstant_101, and the
     * two are not equal.
     */
    public static final String InvoiceCollectPlugin_102 =/*-========-code:InvoiceCollectPlugin_102;desc:发票助手4-========-*/ "发票助手4";
    // 发票导入excel工具类
    public static final String ExcelInvoiceImportUtil_100 =/*-========-code:ExcelInvoiceImportUtil_100;desc:否-========-*/ "否";
    public static final String ExcelInvoiceImportUtil_101 =/*-========-code:ExcelInvoiceImportUtil_101;desc:是-========-*/ "是";
    public static final String ExcelInvoiceImportUtil_102 =/*-========-code:ExcelInvoiceImportUtil_102;desc:锁定-========-*/ "锁定";
    /** 发票导入-应税标志 **/
    public static final String ExcelInvoiceImportUtil_104 =/*-========-code:ExcelInvoiceImportUtil_104;desc:非应税项目-========-*/ "非应税项目";
    public static final String ExcelInvoiceImportUtil_105 =/*-========-code:ExcelInvoiceImportUtil_105;desc:免税项目-========-*/ "免税项目";
    public static final String ExcelInvoiceImportUtil_106 =/*-========-code:ExcelInvoiceImportUtil_106;desc:集体福利-========-*/ "集体福利";
    /**
     * 非正常损失 contains 正常 (normal), the same text as TaxInvoiceConvertUtil_100, so a contains test
     * for that status word is also true here.
     */
    public static final String ExcelInvoiceImportUtil_107 =/*-========-code:ExcelInvoiceImportUtil_107;desc:非正常损失-========-*/ "非正常损失";
    public static final String ExcelInvoiceImportUtil_108 =/*-========-code:ExcelInvoiceImportUtil_108;desc:个人消费-========-*/ "个人消费";
    // 发票导入模板：抵扣、报销类型
    public static final String ExcelInvoiceUploadHelper_101 =/*-========-code:ExcelInvoiceUploadHelper_101;desc:改签费-========-*/ "改签费";
    public static final String ExcelInvoiceUploadHelper_102 =/*-========-code:ExcelInvoiceUploadHelper_102;desc:退票费-========-*/ "退票费";
    public static final String ExcelInvoiceUploadHelper_103 =/*-========-code:ExcelInvoiceUploadHelper_103;desc:退票手续费-========-*/ "退票手续费";
    /**
     * Basic invoice information and summary table, the same texts as TaxInvoiceExcelImportTask_100
     * and _101.
     */
    public static final String ExcelInvoiceUploadHelper_104 =/*-========-code:ExcelInvoiceUploadHelper_104;desc:发票基础信息-========-*/ "发票基础信息";
    public static final String ExcelInvoiceUploadHelper_105 =/*-========-code:ExcelInvoiceUploadHelper_105;desc:信息汇总表-========-*/ "信息汇总表";
    /**
     * Basic information of the customs payment document; it contains the shorter 海关缴款书 held in
     * TaxExcelAuthResolverConstant_132.
     */
    public static final String ExcelInvoiceUploadHelper_106 =/*-========-code:ExcelInvoiceUploadHelper_106;desc:海关缴款书基础信息-========-*/ "海关缴款书基础信息";
    /**
     * The four document-type names that follow: air transport e-ticket itinerary, railway
     * e-ticket, motor-vehicle sales uniform invoice and used-car sales uniform invoice.
     */
    public static final String ExcelInvoiceUploadHelper_107 =/*-========-code:ExcelInvoiceUploadHelper_107;desc:航空运输电子客票行程单-========-*/ "航空运输电子客票行程单";
    public static final String ExcelInvoiceUploadHelper_108 =/*-========-code:ExcelInvoiceUploadHelper_108;desc:铁路电子客票-========-*/ "铁路电子客票";
    /**
     * 机动车销售统一发票 contains 机动车 (HolytaxResolverConstant_103) and 二手车销售统一发票 contains 二手车 (_100), so
     * those short keywords identify these two full names by substring.
     */
    public static final String ExcelInvoiceUploadHelper_109 =/*-========-code:ExcelInvoiceUploadHelper_109;desc:机动车销售统一发票-========-*/ "机动车销售统一发票";
    public static final String ExcelInvoiceUploadHelper_110 =/*-========-code:ExcelInvoiceUploadHelper_110;desc:二手车销售统一发票-========-*/ "二手车销售统一发票";
    /**
     * VAT electronic special and ordinary invoice names. The special one contains both 电子
     * (HolytaxResolverConstant_105) and 专用发票 (_104), so a keyword check needs both to tell it from
     * the ordinary one.
     */
    public static final String RimConstellationUntrans_100 =/*-========-code:RimConstellationUntrans_100;desc:增值税电子专用发票-========-*/ "增值税电子专用发票";
    public static final String RimConstellationUntrans_101 =/*-========-code:RimConstellationUntrans_101;desc:增值税电子普通发票-========-*/ "增值税电子普通发票";
    /**
     * Non-tax revenue payment note, a bank receipt slip, and domestic.
     */
    public static final String RimConstellationUntrans_102 =/*-========-code:RimConstellationUntrans_102;desc:非税收入缴款书-========-*/ "非税收入缴款书";
    public static final String RimConstellationUntrans_103 =/*-========-code:RimConstellationUntrans_103;desc:回单-========-*/ "回单";
    public static final String RimConstellationUntrans_104 =/*-========-code:RimConstellationUntrans_104;desc:国内-========-*/ "国内";
    //清单
    public static final String RecognitionCheckHelper_100 =/*-========-code:RecognitionCheckHelper_100;desc:清单-========-*/ "清单";
    public static final String RecognitionCheckHelper_101 =/*-========-code:RecognitionCheckHelper_101;desc:详见-========-*/ "详见";
    public static final String RecognitionCheckHelper_102 =/*-========-code:RecognitionCheckHelper_102;desc:明细-========-*/ "明细";

    /**
     * Time taken, used as a text label.
     */
    public static final String InvoiceCollectService_102 =/*-========-code:InvoiceCollectService_102;desc:耗时-========-*/ "耗时";
    public static final String InvoiceCollectService_105 =/*-========-code:InvoiceCollectService_105;desc:改签费-========-*/ "改签费";
    public static final String InvoiceCollectService_106 =/*-========-code:InvoiceCollectService_106;desc:退票费-========-*/ "退票费";
    public static final String InvoiceCollectService_107 =/*-========-code:InvoiceCollectService_107;desc:退票手续费-========-*/ "退票手续费";
    /**
     * Airport, station, train station and transport. 火车站 (110) contains 站 (109), so a contains
     * test for the one-character station word also hits the train station name, and 机场 is matched
     * by neither.
     */
    public static final String InvoiceCollectService_108 =/*-========-code:InvoiceCollectService_108;desc:机场-========-*/ "机场";
    public static final String InvoiceCollectService_109 =/*-========-code:InvoiceCollectService_109;desc:站-========-*/ "站";
    public static final String InvoiceCollectService_110 =/*-========-code:InvoiceCollectService_110;desc:火车站-========-*/ "火车站";
    public static final String InvoiceCollectService_111 =/*-========-code:InvoiceCollectService_111;desc:交通-========-*/ "交通";

    /**
     * The literal holds a full-width comma followed by an ASCII space, so it differs from text
     * typed with a half-width comma. The words say an all-electronic invoice number meets the
     * 20-digit length rule.
     */
    public static final String InvoiceExcelImportTask_100 =/*-========-code:InvoiceExcelImportTask_100;desc:数电票长度满足20位要求， 数电票号码-========-*/ "数电票长度满足20位要求， 数电票号码";
    /**
     * Current sign-off status, current invoice number and serial number; suffix 103 is absent.
     */
    public static final String InvoiceExcelImportTask_101 =/*-========-code:InvoiceExcelImportTask_101;desc:当前发票的签收状态-========-*/ "当前发票的签收状态";
    public static final String InvoiceExcelImportTask_102 =/*-========-code:InvoiceExcelImportTask_102;desc:当前的发票号-========-*/ "当前的发票号";
    public static final String InvoiceExcelImportTask_104 =/*-========-code:InvoiceExcelImportTask_104;desc:序列号-========-*/ "序列号";
    //大小写
    public static final String[] InvoiceSalesListService_100 =/*-========-code:InvoiceSalesListService_100;desc:零,壹,贰,叁,肆,伍,陆,柒,捌,玖-========-*/ new String[]{"零", "壹", "贰", "叁", "肆",
            "伍", "陆", "柒", "捌", "玖"};
    /**
     * Place units from the smallest up: index 0 is fen (0.01), 1 is jiao (0.1), 2 is yuan, then
     * ten, hundred, thousand, 万 (10^4) at 6, 亿 (10^8) at 10 and 兆 at 14. Index i is the place
     * 10^(i-2) yuan, so 50 yuan is the digit 伍 with the unit at index 3, giving 伍拾. The 18 entries
     * cover up to the 10^15 place, sixteen integer digits.
     */
    public static final String[] InvoiceSalesListService_101 =/*-========-code:InvoiceSalesListService_101;desc:分,角,元,拾,佰,仟,万,拾,佰,仟,亿,拾,佰,仟,兆,拾,佰,仟-========-*/ new String[]{"分", "角", "元", "拾", "佰",
            "仟", "万", "拾", "佰", "仟", "亿",
            "拾", "佰", "仟", "兆", "拾", "佰", "仟"};
    /**
     * A char rather than a String. 整 (exact) is the word conventionally written after the yuan
     * unit when the cents are zero.
     */
    public static final char InvoiceSalesListService_102 =/*-========-code:InvoiceSalesListService_102;desc:整-========-*/ '整';
    /**
     * Negative sign word, also a char, placed before a written-out amount.
     */
    public static final char InvoiceSalesListService_103 =/*-========-code:InvoiceSalesListService_103;desc:负-========-*/ '负';
    /**
     * Zero yuan: the character at index 0 of the digits array followed by the unit at index 2 of
     * the units array.
     */
    public static final String InvoiceSalesListService_104 =/*-========-code:InvoiceSalesListService_104;desc:零元-========-*/ "零元";

    /**
     * A date pattern in the letter syntax of SimpleDateFormat and DateTimeFormatter. The Chinese
     * characters are not pattern letters, so they pass through unchanged as year, month and day
     * markers, and MM and dd pad to two digits, making the fifth day 05.
     */
    public static final String InvoiceSalesListService_105 =/*-========-code:InvoiceSalesListService_105;desc:yyyy年MM月dd日-========-*/ "yyyy年MM月dd日";

    /**
     * Sheet names matching ExcelInvoiceUploadHelper_104 and _105, then tax-exempt, not taxed, tax
     * bureau and issued on behalf. 税务局 and 代开 repeat as TaxInvoiceConvertUtil_113 and _114.
     */
    public static final String TaxInvoiceExcelImportTask_100 =/*-========-code:TaxInvoiceExcelImportTask_100;desc:发票基础信息-========-*/ "发票基础信息";
    public static final String TaxInvoiceExcelImportTask_101 =/*-========-code:TaxInvoiceExcelImportTask_101;desc:信息汇总表-========-*/ "信息汇总表";
    public static final String TaxInvoiceExcelImportTask_102 =/*-========-code:TaxInvoiceExcelImportTask_102;desc:免税-========-*/ "免税";
    public static final String TaxInvoiceExcelImportTask_103 =/*-========-code:TaxInvoiceExcelImportTask_103;desc:不征税-========-*/ "不征税";
    public static final String TaxInvoiceExcelImportTask_104 =/*-========-code:TaxInvoiceExcelImportTask_104;desc:税务局-========-*/ "税务局";
    public static final String TaxInvoiceExcelImportTask_105 =/*-========-code:TaxInvoiceExcelImportTask_105;desc:代开-========-*/ "代开";

    /**
     * Sold and refunded, one character each; InvoiceSaveService_102 and _103 hold the same two
     * texts.
     */
    public static final String TrainEleSaveService_100 =/*-========-code:TrainEleSaveService_100;desc:售-========-*/ "售";
    public static final String TrainEleSaveService_101 =/*-========-code:TrainEleSaveService_101;desc:退-========-*/ "退";

    /**
     * Number, then in later fields total, see, list, not verified and original blue-invoice code.
     * A blue invoice is the ordinary positive invoice as opposed to a red credit invoice; suffixes
     * 101 and 107 are absent.
     */
    public static final String InvoiceSaveService_100 =/*-========-code:InvoiceSaveService_100;desc:号码-========-*/ "号码";
    public static final String InvoiceSaveService_102 =/*-========-code:InvoiceSaveService_102;desc:售-========-*/ "售";
    public static final String InvoiceSaveService_103 =/*-========-code:InvoiceSaveService_103;desc:退-========-*/ "退";
    public static final String InvoiceSaveService_104 =/*-========-code:InvoiceSaveService_104;desc:合计-========-*/ "合计";
    public static final String InvoiceSaveService_105 =/*-========-code:InvoiceSaveService_105;desc:详见-========-*/ "详见";
    public static final String InvoiceSaveService_106 =/*-========-code:InvoiceSaveService_106;desc:清单-========-*/ "清单";
    public static final String InvoiceSaveService_108 =/*-========-code:InvoiceSaveService_108;desc:未查验-========-*/ "未查验";
    public static final String InvoiceSaveService_109 =/*-========-code:InvoiceSaveService_109;desc:原蓝票代码-========-*/ "原蓝票代码";

    /**
     * A pattern for organisation names. The doubled backslash in the Java literal yields \( in the
     * regex, a literal half-width parenthesis, while the full-width （ needs no escape. Under
     * String.matches the leading and trailing .* turn it into a contains test, so a name with 公司
     * anywhere matches, as does one with 厂 followed by either kind of opening parenthesis.
     */
    public static final String VerifyUtil_100 =/*-========-code:VerifyUtil_100;desc:.*(公司|中心|地质局|事务所|协会|有限合伙|医院|公安局|集团|超市|厂（|厂\(|企业（|企业\(|（有限|\(有限).*-========-*/ ".*(公司|中心|地质局|事务所|协会|有限合伙|医院|公安局|集团|超市|厂（|厂\\(|企业（|企业\\(|（有限|\\(有限).*";
    /**
     * Unlike the pattern above, this one ends in $, so each word must close the name: a name
     * ending 宾馆 matches, but one with 宾馆 in the middle does not. Under matches() the $ changes
     * nothing, since the whole input must already match.
     */
    public static final String VerifyUtil_101 =/*-========-code:VerifyUtil_101;desc:.*(海鲜城|宾馆|机场|经销处|支队|小学|中学|大学|代理|组织|机关|幼儿园|办事处|学校|办公室|家具城|养殖场|商场|西饼屋|药房|工作室|球馆|公园|军事代表室|部队|海关|餐厅|面馆|包子铺|试验室|报社)$-========-*/ ".*(海鲜城|宾馆|机场|经销处|支队|小学|中学|大学|代理|组织|机关|幼儿园|办事处|学校|办公室|家具城|养殖场|商场|西饼屋|药房|工作室|球馆|公园|军事代表室|部队|海关|餐厅|面馆|包子铺|试验室|报社)$";
    /**
     * One-character endings such as 厂, 店 and 院. It covers names VerifyUtil_101 misses only when
     * their last character is in this set: 医院 ends in 院 and matches here, while 宾馆 ends in 馆 and
     * matches only VerifyUtil_101.
     */
    public static final String VerifyUtil_102 =/*-========-code:VerifyUtil_102;desc:.*(厂|店|部|局|会|所|院|行|站|社)$-========-*/ ".*(厂|店|部|局|会|所|院|行|站|社)$";

    /*==========票面常量============*/
    public static final String TaxExcelAuthResolverConstant_101 =/*-========-code:TaxExcelAuthResolverConstant_101;desc:销售方纳税人名称-========-*/ "销售方纳税人名称";
    //抵扣
    public static final String TaxExcelAuthResolverConstant_102 =/*-========-code:TaxExcelAuthResolverConstant_102;desc:金额-========-*/ "金额";
    public static final String TaxExcelAuthResolverConstant_103 =/*-========-code:TaxExcelAuthResolverConstant_103;desc:税额-========-*/ "税额";
    public static final String TaxExcelAuthResolverConstant_104 =/*-========-code:TaxExcelAuthResolverConstant_104;desc:有效抵扣税额-========-*/ "有效抵扣税额";
    /**
     * Ticket kind, status, check time, risk level, tax period, row number and invoice source
     * headers.
     */
    public static final String TaxExcelAuthResolverConstant_105 =/*-========-code:TaxExcelAuthResolverConstant_105;desc:票种-========-*/ "票种";
    public static final String TaxExcelAuthResolverConstant_106 =/*-========-code:TaxExcelAuthResolverConstant_106;desc:发票状态-========-*/ "发票状态";
    public static final String TaxExcelAuthResolverConstant_107 =/*-========-code:TaxExcelAuthResolverConstant_107;desc:勾选时间-========-*/ "勾选时间";
    public static final String TaxExcelAuthResolverConstant_108 =/*-========-code:TaxExcelAuthResolverConstant_108;desc:发票风险等级-========-*/ "发票风险等级";
    public static final String TaxExcelAuthResolverConstant_109 =/*-========-code:TaxExcelAuthResolverConstant_109;desc:税款所属期-========-*/ "税款所属期";
    public static final String TaxExcelAuthResolverConstant_110 =/*-========-code:TaxExcelAuthResolverConstant_110;desc:序号-========-*/ "序号";
    public static final String TaxExcelAuthResolverConstant_111 =/*-========-code:TaxExcelAuthResolverConstant_111;desc:发票来源-========-*/ "发票来源";
    /**
     * Three header names in one literal, separated by ASCII commas with no spaces, so String.split
     * on a comma yields the three names exactly. They are alternative spellings of the
     * all-electronic invoice number column.
     */
    public static final String TaxExcelAuthResolverConstant_112 =/*-========-code:TaxExcelAuthResolverConstant_112;desc:数电票号码,全电发票号码,数电发票号码-========-*/ "数电票号码,全电发票号码,数电发票号码";
    /**
     * Invoice code and invoice number headers. 发票号码 contains 号码, the text of
     * InvoiceSaveService_100 and TaxInvoiceConvertUtil_112; suffix 115 is absent.
     */
    public static final String TaxExcelAuthResolverConstant_113 =/*-========-code:TaxExcelAuthResolverConstant_113;desc:发票代码-========-*/ "发票代码";
    public static final String TaxExcelAuthResolverConstant_114 =/*-========-code:TaxExcelAuthResolverConstant_114;desc:发票号码-========-*/ "发票号码";
    /**
     * Taxpayer identification number and name; 纳税人名称 also sits inside 销售方纳税人名称 from _101.
     */
    public static final String TaxExcelAuthResolverConstant_116 =/*-========-code:TaxExcelAuthResolverConstant_116;desc:纳税人识别号-========-*/ "纳税人识别号";
    public static final String TaxExcelAuthResolverConstant_117 =/*-========-code:TaxExcelAuthResolverConstant_117;desc:纳税人名称-========-*/ "纳税人名称";
    //main
    public static final String TaxExcelAuthResolverConstant_119 =/*-========-code:TaxExcelAuthResolverConstant_119;desc:海关缴款书号码-========-*/ "海关缴款书号码";
    public static final String TaxExcelAuthResolverConstant_120 =/*-========-code:TaxExcelAuthResolverConstant_120;desc:填发日期-========-*/ "填发日期";
    public static final String TaxExcelAuthResolverConstant_121 =/*-========-code:TaxExcelAuthResolverConstant_121;desc:税款金额-========-*/ "税款金额";
    //dkpz
    public static final String TaxExcelAuthResolverConstant_127 =/*-========-code:TaxExcelAuthResolverConstant_127;desc:代扣代缴完税凭证号-========-*/ "代扣代缴完税凭证号";
    public static final String TaxExcelAuthResolverConstant_128 =/*-========-code:TaxExcelAuthResolverConstant_128;desc:计税金额-========-*/ "计税金额";
    public static final String TaxExcelAuthResolverConstant_129 =/*-========-code:TaxExcelAuthResolverConstant_129;desc:被扣缴人纳税人识别号-========-*/ "被扣缴人纳税人识别号";
    public static final String TaxExcelAuthResolverConstant_130 =/*-========-code:TaxExcelAuthResolverConstant_130;desc:被扣缴人纳税人名称-========-*/ "被扣缴人纳税人名称";
    public static final String TaxExcelAuthResolverConstant_131 =/*-========-code:TaxExcelAuthResolverConstant_131;desc:实缴金额-========-*/ "实缴金额";

    /**
     * Customs payment document and withholding, the short names of the two non-invoice documents
     * in this group.
     */
    public static final String TaxExcelAuthResolverConstant_132 =/*-========-code:TaxExcelAuthResolverConstant_132;desc:海关缴款书-========-*/ "海关缴款书";
    public static final String TaxExcelAuthResolverConstant_133 =/*-========-code:TaxExcelAuthResolverConstant_133;desc:代扣代缴-========-*/ "代扣代缴";

    /**
     * Headers in these groups end in an ASCII asterisk with no space before it, although the
     * markers show spaces around it; only the literal exists at run time, so a header cell must
     * end in * exactly.
     */
    public static final String TaxExcelDeductResolverConstant_101 =
            /*-========-code:TaxExcelDeductResolverConstant_101;desc:是否勾选 * -========-*/ "是否勾选*";
    public static final String TaxExcelDeductResolverConstant_105 =
            /*-========-code:TaxExcelDeductResolverConstant_105;desc:开票日期 * -========-*/ "开票日期*";
    public static final String TaxExcelDeductResolverConstant_106 =
            /*-========-code:TaxExcelDeductResolverConstant_106;desc:金额 * -========-*/ "金额*";
    public static final String TaxExcelDeductResolverConstant_107 =
            /*-========-code:TaxExcelDeductResolverConstant_107;desc:票面税额 * -========-*/ "票面税额*";
    public static final String TaxExcelDeductResolverConstant_108 =
            /*-========-code:TaxExcelDeductResolverConstant_108;desc:有效抵扣税额 * -========-*/ "有效抵扣税额*";
    public static final String TaxExcelDeductResolverConstant_109 =
            /*-========-code:TaxExcelDeductResolverConstant_109;desc:购买方识别号 * -========-*/ "购买方识别号*";
    /**
     * The same header given with and without the trailing asterisk, comma-separated, so a sheet
     * that omits the asterisk still has a listed name.
     */
    public static final String TaxExcelDeductResolverConstant_110 =
            /*-========-code:TaxExcelDeductResolverConstant_110;desc:销售方纳税人名称 ,销售方纳税人名称 * -========-*/ "销售方纳税人名称,销售方纳税人名称*";
    /**
     * Seller taxpayer number in both forms, built the same way as the seller name above it.
     */
    public static final String TaxExcelDeductResolverConstant_111 =
            /*-========-code:TaxExcelDeductResolverConstant_111;desc:销售方纳税人识别号 ,销售方纳税人识别号 * -========-*/ "销售方纳税人识别号,销售方纳税人识别号*";
    public static final String TaxExcelDeductResolverConstant_113 =
            /*-========-code:TaxExcelDeductResolverConstant_113;desc:票种 * -========-*/ "票种*";
    /**
     * Check-and-confirm time, red-letter lock flag and business type carry no asterisk, unlike the
     * other headers in this group.
     */
    public static final String TaxExcelDeductResolverConstant_118 =
            /*-========-code:TaxExcelDeductResolverConstant_118;desc:勾选认证时间 -========-*/ "勾选认证时间";
    public static final String TaxExcelDeductResolverConstant_119 =
            /*-========-code:TaxExcelDeductResolverConstant_119;desc:不抵扣原因 * -========-*/ "不抵扣原因*";
    public static final String TaxExcelDeductResolverConstant_120 =
            /*-========-code:TaxExcelDeductResolverConstant_120;desc:红字锁定标志 -========-*/ "红字锁定标志";
    public static final String TaxExcelDeductResolverConstant_121 =
            /*-========-code:TaxExcelDeductResolverConstant_121;desc:业务类型 -========-*/ "业务类型";

    // 海关缴款书专用
    public static final String TaxExcelHkjkDeductResolverConstant_102 =
            /*-========-code:TaxExcelHkjkDeductResolverConstant_102;desc:缴款书号码 * -========-*/ "缴款书号码*,海关缴款书号码*";
    /**
     * Fill date, tax amount and dutiable value for customs documents, each with the trailing
     * asterisk.
     */
    public static final String TaxExcelHkjkDeductResolverConstant_104 =
            /*-========-code:TaxExcelHkjkDeductResolverConstant_104;desc:填发日期 * -========-*/ "填发日期*";
    public static final String TaxExcelHkjkDeductResolverConstant_105 =
            /*-========-code:TaxExcelHkjkDeductResolverConstant_105;desc:税款金额 * -========-*/ "税款金额*";
    public static final String TaxExcelHkjkDeductResolverConstant_109 =
            /*-========-code:TaxExcelHkjkDeductResolverConstant_109;desc:完税价格 * -========-*/ "完税价格*";
    //代缴代扣导入模板固定字段
    public static final String TaxExcelDkdjDeductResolverConstant_102 =
            /*-========-code:TaxExcelDkdjDeductResolverConstant_102;desc:凭证号码 * -========-*/ "凭证号码*,代扣代缴完税凭证号*";
    /**
     * Two starred aliases for the withheld party's taxpayer number, differing in 纳税人 versus 义务人.
     */
    public static final String TaxExcelDkdjDeductResolverConstant_104 =
            /*-========-code:TaxExcelDkdjDeductResolverConstant_104;desc:被扣缴纳税人识别号 * -========-*/ "被扣缴纳税人识别号*,被扣缴义务人识别号*";
    /**
     * Both aliases carry the *. Each alias is matched exactly as written.
     */
    public static final String TaxExcelDkdjDeductResolverConstant_105 =
            /*-========-code:TaxExcelDkdjDeductResolverConstant_105;desc:被扣缴纳税人名称 * -========-*/ "被扣缴纳税人名称*,被扣缴义务人名称*";
    /**
     * Buyer number, amount paid and taxable amount, each a single starred header.
     */
    public static final String TaxExcelDkdjDeductResolverConstant_106 =
            /*-========-code:TaxExcelDkdjDeductResolverConstant_106;desc:购方识别号 * -========-*/ "购方识别号*";
    public static final String TaxExcelDkdjDeductResolverConstant_107 =
            /*-========-code:TaxExcelDkdjDeductResolverConstant_107;desc:实缴金额 * -========-*/ "实缴金额*";
    public static final String TaxExcelDkdjDeductResolverConstant_108 =
            /*-========-code:TaxExcelDkdjDeductResolverConstant_108;desc:计税金额 * -========-*/ "计税金额*";


    //客户端导入模板
    public static final String TaxExcelCustomResolverConstant_101 =
            /*-========-code:TaxExcelBaseCustomResolverConstant_101;desc:缴款单位税号 -========-*/ "缴款单位税号";
    public static final String TaxExcelCustomResolverConstant_102 =
            /*-========-code:TaxExcelBaseCustomResolverConstant_102;desc:缴款单位名称 -========-*/ "缴款单位名称";
    public static final String TaxExcelCustomResolverConstant_103 =
            /*-========-code:TaxExcelBaseCustomResolverConstant_103;desc:税号 -========-*/ "税号";

    //纳税人
    public static final String TaxExcelResolverConstant_104 =
            /*-========-code:TaxExcelResolverConstant_104;desc:销方识别号-========-*/ "销方识别号";
    public static final String TaxExcelResolverConstant_105 =
            /*-========-code:TaxExcelResolverConstant_105;desc:销方名称-========-*/ "销方名称";
    public static final String TaxExcelResolverConstant_106 =
            /*-========-code:TaxExcelResolverConstant_106;desc:购方识别号-*/ "购方识别号";
    public static final String TaxExcelResolverConstant_107 =
            /*-========-code:TaxExcelResolverConstant_107;desc:购买方名称-========-*/ "购买方名称";
    public static final String TaxExcelResolverConstant_108 =
            /*-========-code:TaxExcelResolverConstant_108;desc:开票日期-========-*/ "开票日期";
    public static final String TaxExcelResolverConstant_109 =
            /*-========-code:TaxExcelResolverConstant_109;desc:金额-========-*/ "金额";
    public static final String TaxExcelResolverConstant_110 =
            /*-========-code:TaxExcelResolverConstant_110;desc:税额-========-*/ "税额";
    public static final String TaxExcelResolverConstant_111 =
            /*-========-code:TaxExcelResolverConstant_111;desc:价税合计-========-*/ "价税合计";
    /**
     * Ticket kind, issuer, remark and check code; suffixes 112, 114 and 115 are absent.
     */
    public static final String TaxExcelResolverConstant_113 =
            /*-========-code:TaxExcelResolverConstant_113;desc:发票票种-*/ "发票票种";
    public static final String TaxExcelResolverConstant_116 =
            /*-========-code:TaxExcelResolverConstant_116;desc:开票人-*/ "开票人";
    public static final String TaxExcelResolverConstant_117 =
            /*-========-code:TaxExcelResolverConstant_117;desc:备注-*/ "备注";
    public static final String TaxExcelResolverConstant_118 =
            /*-========-code:TaxExcelResolverConstant_118;desc:校验码-*/ "校验码";
    /**
     * Seller and buyer address-and-phone and bank-and-account fields. The 、 is the Chinese
     * enumeration comma, part of the literal.
     */
    public static final String TaxExcelResolverConstant_119 =
            /*-========-code:TaxExcelResolverConstant_119;desc:销售方地址、电话-*/ "销售方地址、电话";
    public static final String TaxExcelResolverConstant_120 =
            /*-========-code:TaxExcelResolverConstant_120;desc:销售方开户行及账号-*/ "销售方开户行及账号";
    public static final String TaxExcelResolverConstant_121 =
            /*-========-code:TaxExcelResolverConstant_121;desc:购买方地址、电话-*/ "购买方地址、电话";
    public static final String TaxExcelResolverConstant_122 =
            /*-========-code:TaxExcelResolverConstant_122;desc:购买方开户行及账号-*/ "购买方开户行及账号";
    /**
     * Cipher area, machine number, payee and reviewer from the printed face of older paper
     * invoices.
     */
    public static final String TaxExcelResolverConstant_123 =
            /*-========-code:TaxExcelResolverConstant_123;desc:密码区-*/ "密码区";
    public static final String TaxExcelResolverConstant_124 =
            /*-========-code:TaxExcelResolverConstant_124;desc:机器编号-*/ "机器编号";
    public static final String TaxExcelResolverConstant_125 =
            /*-========-code:TaxExcelResolverConstant_125;desc:收款人-*/ "收款人";
    public static final String TaxExcelResolverConstant_126 =
            /*-========-code:TaxExcelResolverConstant_126;desc:复核人-*/ "复核人";

    //商品列表
    public static final String TaxExcelResolverConstant_131 =
            /*-========-code:TaxExcelResolverConstant_131;desc:销方识别号-*/ "销方识别号";
    public static final String TaxExcelResolverConstant_132 =
            /*-========-code:TaxExcelResolverConstant_132;desc:销方名称-*/ "销方名称";
    public static final String TaxExcelResolverConstant_133 =
            /*-========-code:TaxExcelResolverConstant_133;desc:购方识别号-*/ "购方识别号";
    public static final String TaxExcelResolverConstant_134 =
            /*-========-code:TaxExcelResolverConstant_134;desc:购买方名称-*/ "购买方名称";
    /**
     * Tax classification code and goods or taxable service name, followed by spec, unit, quantity,
     * unit price, amount, rate, tax and total.
     */
    public static final String TaxExcelResolverConstant_136 =
            /*-========-code:TaxExcelResolverConstant_136;desc:税收分类编码-*/ "税收分类编码";
    public static final String TaxExcelResolverConstant_137 =
            /*-========-code:TaxExcelResolverConstant_137;desc:货物或应税劳务名称-*/ "货物或应税劳务名称";
    public static final String TaxExcelResolverConstant_138 =
            /*-========-code:TaxExcelResolverConstant_138;desc:规格型号-*/ "规格型号";
    public static final String TaxExcelResolverConstant_139 =
            /*-========-code:TaxExcelResolverConstant_139;desc:单位-*/ "单位";
    public static final String TaxExcelResolverConstant_140 =
            /*-========-code:TaxExcelResolverConstant_140;desc:数量-*/ "数量";
    public static final String TaxExcelResolverConstant_141 =
            /*-========-code:TaxExcelResolverConstant_141;desc:单价-*/ "单价";
    public static final String TaxExcelResolverConstant_142 =
            /*-========-code:TaxExcelResolverConstant_142;desc:金额-*/ "金额";
    public static final String TaxExcelResolverConstant_143 =
            /*-========-code:TaxExcelResolverConstant_143;desc:税率-*/ "税率";
    public static final String TaxExcelResolverConstant_144 =
            /*-========-code:TaxExcelResolverConstant_144;desc:税额-*/ "税额";
    public static final String TaxExcelResolverConstant_145 =
            /*-========-code:TaxExcelResolverConstant_145;desc:价税合计-*/ "价税合计";
    public static final String TaxExcelResolverConstant_147 =
            /*-========-code:TaxExcelResolverConstant_147;desc:发票票种-*/ "发票票种";
    public static final String TaxExcelResolverConstant_150 =
            /*-========-code:TaxExcelResolverConstant_150;desc:开票人-*/ "开票人";
    public static final String TaxExcelResolverConstant_151 =
            /*-========-code:TaxExcelResolverConstant_151;desc:备注-*/ "备注";

    //乘车人信息
    public static final String TaxExcelResolverConstant_152 =
            /*-========-code:TaxExcelResolverConstant_152;desc:旅客姓名-*/ "旅客姓名";
    public static final String TaxExcelResolverConstant_153 =
            /*-========-code:TaxExcelResolverConstant_153;desc:有效身份证号-*/ "有效身份证号";
    public static final String TaxExcelResolverConstant_154 =
            /*-========-code:TaxExcelResolverConstant_154;desc:出发地-*/ "出发地";
    public static final String TaxExcelResolverConstant_155 =
            /*-========-code:TaxExcelResolverConstant_155;desc:到达地-*/ "到达地";
    public static final String TaxExcelResolverConstant_156 =
            /*-========-code:TaxExcelResolverConstant_156;desc:承运人-*/ "承运人";
    public static final String TaxExcelResolverConstant_157 =
            /*-========-code:TaxExcelResolverConstant_157;desc:航班号-*/ "航班号";
    public static final String TaxExcelResolverConstant_158 =
            /*-========-code:TaxExcelResolverConstant_158;desc:日期-*/ "日期";
    public static final String TaxExcelResolverConstant_159 =
            /*-========-code:TaxExcelResolverConstant_159;desc:时间-*/ "时间";
    /**
     * Train number and special business type, then seller phone and seller and buyer address and
     * phone; the markers of _163 and _164 carry a space the literals lack.
     */
    public static final String TaxExcelResolverConstant_160 =
            /*-========-code:TaxExcelResolverConstant_160;desc:出行车次-*/ "出行车次";
    public static final String TaxExcelResolverConstant_161 =
            /*-========-code:TaxExcelResolverConstant_161;desc:特定业务类型-*/ "特定业务类型";
    public static final String TaxExcelResolverConstant_162 =
            /*-========-code:TaxExcelResolverConstant_162;desc:销货方联系电话-*/ "销货方联系电话";
    public static final String TaxExcelResolverConstant_163 =
            /*-========-code:TaxExcelResolverConstant_163;desc:销方地址 -*/ "销方地址";
    public static final String TaxExcelResolverConstant_164 =
            /*-========-code:TaxExcelResolverConstant_164;desc:购买方地址 -*/ "购买方地址";
    public static final String TaxExcelResolverConstant_165 =
            /*-========-code:TaxExcelResolverConstant_165;desc:购买方联系电话-*/ "购买方联系电话";

    //二手车
    public static final String TaxExcelResolverConstant_166 =
            /*-========-code:TaxExcelResolverConstant_166;desc:经营/拍卖单位-*/ "经营/拍卖单位";
    public static final String TaxExcelResolverConstant_167 =
            /*-========-code:TaxExcelResolverConstant_167;desc:经营/拍卖单位纳税人识别号-*/ "经营/拍卖单位纳税人识别号";
    public static final String TaxExcelResolverConstant_168 =
            /*-========-code:TaxExcelResolverConstant_168;desc:二手车市场纳税人识别号-*/ "二手车市场纳税人识别号";
    /**
     * Vehicle identification or frame number, then inspection number. HolytaxResolverConstant_141
     * ends in 号码 and _168 reverses the order, so the three spellings are all distinct strings.
     */
    public static final String TaxExcelResolverConstant_169 =
            /*-========-code:TaxExcelResolverConstant_169;desc:车辆识别代号/车架号-*/ "车辆识别代号/车架号";
    public static final String TaxExcelResolverConstant_170 =
            /*-========-code:TaxExcelResolverConstant_170;desc:商检号码-*/ "商检号码";

    //=========增值税信息表字段===========
    public static final String HolytaxResolverConstant_100 =
            /*-========-code:HolytaxResolverConstant_100;desc:二手车-*/ "二手车";
    public static final String HolytaxResolverConstant_101 =
            /*-========-code:HolytaxResolverConstant_101;desc:通行费-*/ "通行费";
    public static final String HolytaxResolverConstant_102 =
            /*-========-code:HolytaxResolverConstant_102;desc:海关-*/ "海关";
    public static final String HolytaxResolverConstant_103 =
            /*-========-code:HolytaxResolverConstant_103;desc:机动车-*/ "机动车";
    public static final String HolytaxResolverConstant_104 =
            /*-========-code:HolytaxResolverConstant_104;desc:专用发票-*/ "专用发票";
    public static final String HolytaxResolverConstant_105 =
            /*-========-code:HolytaxResolverConstant_105;desc:电子-*/ "电子";
    public static final String HolytaxResolverConstant_106 =
            /*-========-code:HolytaxResolverConstant_106;desc:增值税普通发票-*/ "增值税普通发票";
    public static final String HolytaxResolverConstant_107 =
            /*-========-code:HolytaxResolverConstant_107;desc:卷票-*/ "卷票";

    /**
     * Seller and buyer tax number and name headers of the information table, using 税号 where the
     * groups above use 识别号; suffixes 108 to 112 are absent.
     */
    public static final String HolytaxResolverConstant_113 =
            /*-========-code:HolytaxResolverConstant_113;desc:销售方税号-*/ "销售方税号";
    public static final String HolytaxResolverConstant_114 =
            /*-========-code:HolytaxResolverConstant_114;desc:销售方名称-*/ "销售方名称";
    public static final String HolytaxResolverConstant_115 =
            /*-========-code:HolytaxResolverConstant_115;desc:购买方税号-*/ "购买方税号";
    public static final String HolytaxResolverConstant_116 =
            /*-========-code:HolytaxResolverConstant_116;desc:购买方名称-*/ "购买方名称";
    /**
     * Amount, tax, total, check code, address, bank, cipher area, remark, machine number, issuer,
     * payee and reviewer, matching TaxExcelResolverConstant texts under separate numbers.
     */
    public static final String HolytaxResolverConstant_117 =
            /*-========-code:HolytaxResolverConstant_117;desc:金额-*/ "金额";
    public static final String HolytaxResolverConstant_118 =
            /*-========-code:HolytaxResolverConstant_118;desc:税额-*/ "税额";
    public static final String HolytaxResolverConstant_119 =
            /*-========-code:HolytaxResolverConstant_119;desc:价税合计-*/ "价税合计";
    public static final String HolytaxResolverConstant_120 =
            /*-========-code:HolytaxResolverConstant_120;desc:校验码-*/ "校验码";
    public static final String HolytaxResolverConstant_121 =
            /*-========-code:HolytaxResolverConstant_121;desc:销售方地址、电话-*/ "销售方地址、电话";
    public static final String HolytaxResolverConstant_122 =
            /*-========-code:HolytaxResolverConstant_122;desc:销售方开户行及账号-*/ "销售方开户行及账号";
    public static final String HolytaxResolverConstant_123 =
            /*-========-code:HolytaxResolverConstant_123;desc:购买方地址、电话-*/ "购买方地址、电话";
    public static final String HolytaxResolverConstant_124 =
            /*-========-code:HolytaxResolverConstant_124;desc:购买方开户行及账号-*/ "购买方开户行及账号";
    public static final String HolytaxResolverConstant_125 =
            /*-========-code:HolytaxResolverConstant_125;desc:密码区-*/ "密码区";
    public static final String HolytaxResolverConstant_126 =
            /*-========-code:HolytaxResolverConstant_126;desc:备注-*/ "备注";
    public static final String HolytaxResolverConstant_127 =
            /*-========-code:HolytaxResolverConstant_127;desc:机器编号-*/ "机器编号";
    public static final String HolytaxResolverConstant_128 =
            /*-========-code:HolytaxResolverConstant_128;desc:开票人-*/ "开票人";
    public static final String HolytaxResolverConstant_129 =
            /*-========-code:HolytaxResolverConstant_129;desc:收款人-*/ "收款人";
    public static final String HolytaxResolverConstant_130 =
            /*-========-code:HolytaxResolverConstant_130;desc:复核人-*/ "复核人";
    /**
     * Fields of the motor-vehicle invoice face: buyer unit, printed number, machine code, cashier,
     * ID or organisation code, origin, certificate numbers, engine and frame numbers.
     */
    public static final String HolytaxResolverConstant_131 =
            /*-========-code:HolytaxResolverConstant_131;desc:购买方单位-*/ "购买方单位";
    public static final String HolytaxResolverConstant_132 =
            /*-========-code:HolytaxResolverConstant_132;desc:机打号码-*/ "机打号码";
    public static final String HolytaxResolverConstant_133 =
            /*-========-code:HolytaxResolverConstant_133;desc:机器编码-*/ "机器编码";
    public static final String HolytaxResolverConstant_134 =
            /*-========-code:HolytaxResolverConstant_134;desc:收款员-*/ "收款员";
    public static final String HolytaxResolverConstant_135 =
            /*-========-code:HolytaxResolverConstant_135;desc:身份证号码/组织机构代码-*/ "身份证号码/组织机构代码";
    public static final String HolytaxResolverConstant_136 =
            /*-========-code:HolytaxResolverConstant_136;desc:产地-*/ "产地";
    public static final String HolytaxResolverConstant_137 =
            /*-========-code:HolytaxResolverConstant_137;desc:合格证号-*/ "合格证号";
    public static final String HolytaxResolverConstant_138 =
            /*-========-code:HolytaxResolverConstant_138;desc:进口证明书号-*/ "进口证明书号";
    public static final String HolytaxResolverConstant_139 =
            /*-========-code:HolytaxResolverConstant_139;desc:商检单号-*/ "商检单号";
    public static final String HolytaxResolverConstant_140 =
            /*-========-code:HolytaxResolverConstant_140;desc:发动机号码-*/ "发动机号码";
    public static final String HolytaxResolverConstant_141 =
            /*-========-code:HolytaxResolverConstant_141;desc:车辆识别代号/车架号码-*/ "车辆识别代号/车架号码";
    /**
     * Seller unit, phone, seller taxpayer number, account, address and bank for the motor-vehicle
     * invoice; 账号 and 地址 are short and sit inside many longer headers.
     */
    public static final String HolytaxResolverConstant_142 =
            /*-========-code:HolytaxResolverConstant_142;desc:销货单位名称-*/ "销货单位名称";
    public static final String HolytaxResolverConstant_143 =
            /*-========-code:HolytaxResolverConstant_143;desc:电话-*/ "电话";
    public static final String HolytaxResolverConstant_144 =
            /*-========-code:HolytaxResolverConstant_144;desc:销售方纳税人识别号-*/ "销售方纳税人识别号";
    public static final String HolytaxResolverConstant_145 =
            /*-========-code:HolytaxResolverConstant_145;desc:账号-*/ "账号";
    public static final String HolytaxResolverConstant_146 =
            /*-========-code:HolytaxResolverConstant_146;desc:地址-*/ "地址";
    public static final String HolytaxResolverConstant_147 =
            /*-========-code:HolytaxResolverConstant_147;desc:开户银行-*/ "开户银行";
    /**
     * VAT rate or levy rate, VAT amount, tax authority name and code, price without tax, tax
     * certificate number, tonnage and seat limit.
     */
    public static final String HolytaxResolverConstant_148 =
            /*-========-code:HolytaxResolverConstant_148;desc:增值税税率或征收率-*/ "增值税税率或征收率";
    public static final String HolytaxResolverConstant_149 =
            /*-========-code:HolytaxResolverConstant_149;desc:增值税税额-*/ "增值税税额";
    public static final String HolytaxResolverConstant_150 =
            /*-========-code:HolytaxResolverConstant_150;desc:主管税务机关-*/ "主管税务机关";
    public static final String HolytaxResolverConstant_151 =
            /*-========-code:HolytaxResolverConstant_151;desc:主管税务机关代码-*/ "主管税务机关代码";
    public static final String HolytaxResolverConstant_152 =
            /*-========-code:HolytaxResolverConstant_152;desc:不含税价-*/ "不含税价";
    public static final String HolytaxResolverConstant_153 =
            /*-========-code:HolytaxResolverConstant_153;desc:完税凭证号码-*/ "完税凭证号码";
    public static final String HolytaxResolverConstant_154 =
            /*-========-code:HolytaxResolverConstant_154;desc:吨位-*/ "吨位";
    public static final String HolytaxResolverConstant_155 =
            /*-========-code:HolytaxResolverConstant_155;desc:限乘人数-*/ "限乘人数";
    public static final String HolytaxResolverConstant_156 =
            /*-========-code:HolytaxResolverConstant_156;desc:购买方纳税人识别号-*/ "购买方纳税人识别号";
    /**
     * Used-car invoice parties. Buyer and seller headers share one form, 买方 versus 卖方, so each
     * seller field mirrors a buyer field a few lines above.
     */
    public static final String HolytaxResolverConstant_157 =
            /*-========-code:HolytaxResolverConstant_157;desc:买方单位/个人-*/ "买方单位/个人";
    public static final String HolytaxResolverConstant_158 =
            /*-========-code:HolytaxResolverConstant_158;desc:买方单位代码/身份证号-*/ "买方单位代码/身份证号";
    public static final String HolytaxResolverConstant_159 =
            /*-========-code:HolytaxResolverConstant_159;desc:买方单位/个人住址-*/ "买方单位/个人住址";
    public static final String HolytaxResolverConstant_160 =
            /*-========-code:HolytaxResolverConstant_160;desc:买方电话-*/ "买方电话";
    public static final String HolytaxResolverConstant_161 =
            /*-========-code:HolytaxResolverConstant_161;desc:卖方单位/个人-*/ "卖方单位/个人";
    public static final String HolytaxResolverConstant_162 =
            /*-========-code:HolytaxResolverConstant_162;desc:卖方单位代码/身份证号-*/ "卖方单位代码/身份证号";
    public static final String HolytaxResolverConstant_163 =
            /*-========-code:HolytaxResolverConstant_163;desc:卖方单位/个人住址-*/ "卖方单位/个人住址";
    public static final String HolytaxResolverConstant_164 =
            /*-========-code:HolytaxResolverConstant_164;desc:卖方电话-*/ "卖方电话";
    /**
     * Vehicle plate, registration number, vehicle type, frame number, model, transfer registry
     * office and total vehicle price.
     */
    public static final String HolytaxResolverConstant_165 =
            /*-========-code:HolytaxResolverConstant_165;desc:车牌照号-*/ "车牌照号";
    public static final String HolytaxResolverConstant_166 =
            /*-========-code:HolytaxResolverConstant_166;desc:登记证号-*/ "登记证号";
    public static final String HolytaxResolverConstant_167 =
            /*-========-code:HolytaxResolverConstant_167;desc:车辆类型-*/ "车辆类型";
    public static final String HolytaxResolverConstant_168 =
            /*-========-code:HolytaxResolverConstant_168;desc:车架号/车辆识别代码-*/ "车架号/车辆识别代码";
    public static final String HolytaxResolverConstant_169 =
            /*-========-code:HolytaxResolverConstant_169;desc:厂牌型号-*/ "厂牌型号";
    public static final String HolytaxResolverConstant_170 =
            /*-========-code:HolytaxResolverConstant_170;desc:转入地车辆管理所名称-*/ "转入地车辆管理所名称";
    public static final String HolytaxResolverConstant_171 =
            /*-========-code:HolytaxResolverConstant_171;desc:车价合计-*/ "车价合计";
    /**
     * Auction or dealer unit fields use the 、 form; the used-car market fields after them follow
     * the same name, address, number, bank, phone order.
     */
    public static final String HolytaxResolverConstant_172 =
            /*-========-code:HolytaxResolverConstant_172;desc:经营、拍卖单位-*/ "经营、拍卖单位";
    public static final String HolytaxResolverConstant_173 =
            /*-========-code:HolytaxResolverConstant_173;desc:经营、拍卖单位地址-*/ "经营、拍卖单位地址";
    public static final String HolytaxResolverConstant_174 =
            /*-========-code:HolytaxResolverConstant_174;desc:经营、拍卖单位税号-*/ "经营、拍卖单位税号";
    public static final String HolytaxResolverConstant_175 =
            /*-========-code:HolytaxResolverConstant_175;desc:经营、拍卖单位开户银行、账号-*/ "经营、拍卖单位开户银行、账号";
    public static final String HolytaxResolverConstant_176 =
            /*-========-code:HolytaxResolverConstant_176;desc:经营、拍卖单位电话-*/ "经营、拍卖单位电话";
    public static final String HolytaxResolverConstant_177 =
            /*-========-code:HolytaxResolverConstant_177;desc:二手车市场-*/ "二手车市场";
    public static final String HolytaxResolverConstant_178 =
            /*-========-code:HolytaxResolverConstant_178;desc:二手车市场地址-*/ "二手车市场地址";
    public static final String HolytaxResolverConstant_179 =
            /*-========-code:HolytaxResolverConstant_179;desc:二手车市场税号-*/ "二手车市场税号";
    public static final String HolytaxResolverConstant_180 =
            /*-========-code:HolytaxResolverConstant_180;desc:二手车市场开户银行、账号-*/ "二手车市场开户银行、账号";
    public static final String HolytaxResolverConstant_181 =
            /*-========-code:HolytaxResolverConstant_181;desc:二手车市场电话-*/ "二手车市场电话";

    //海关字段
    public static final String HolytaxResolverConstant_182 =
            /*-========-code:HolytaxResolverConstant_182;desc:缴款书号码 -*/ "缴款书号码";
    public static final String HolytaxResolverConstant_184 =
            /*-========-code:HolytaxResolverConstant_184;desc:缴款单位一名称 -*/ "缴款单位一名称";
    public static final String HolytaxResolverConstant_185 =
            /*-========-code:HolytaxResolverConstant_185;desc:缴款单位一税号 -*/ "缴款单位一税号";
    public static final String HolytaxResolverConstant_186 =
            /*-========-code:HolytaxResolverConstant_186;desc:缴款单位二名称 -*/ "缴款单位二名称";
    public static final String HolytaxResolverConstant_187 =
            /*-========-code:HolytaxResolverConstant_187;desc:缴款单位二税号 -*/ "缴款单位二税号";
    public static final String HolytaxResolverConstant_188 =
            /*-========-code:HolytaxResolverConstant_188;desc:进口口岸代码 -*/ "进口口岸代码";
    public static final String HolytaxResolverConstant_190 =
            /*-========-code:HolytaxResolverConstant_190;desc:收入机关 -*/ "收入机关";
    public static final String HolytaxResolverConstant_191 =
            /*-========-code:HolytaxResolverConstant_191;desc:申请单位编码-*/ "申请单位编码";

    /**
     * Declaration number, trade mode, budget code, treasury code, contract number, transport,
     * payment deadline, bill of lading and data source.
     */
    public static final String HolytaxResolverConstant_192 =
            /*-========-code:HolytaxResolverConstant_192;desc:报关单编号-*/ "报关单编号";
    public static final String HolytaxResolverConstant_193 =
            /*-========-code:HolytaxResolverConstant_193;desc:贸易方式-*/ "贸易方式";
    public static final String HolytaxResolverConstant_194 =
            /*-========-code:HolytaxResolverConstant_194;desc:预算科目代码-*/ "预算科目代码";
    public static final String HolytaxResolverConstant_195 =
            /*-========-code:HolytaxResolverConstant_195;desc:收款国库代码-*/ "收款国库代码";
    public static final String HolytaxResolverConstant_196 =
            /*-========-code:HolytaxResolverConstant_196;desc:合同号-*/ "合同号";
    public static final String HolytaxResolverConstant_197 =
            /*-========-code:HolytaxResolverConstant_197;desc:运输工具-*/ "运输工具";
    public static final String HolytaxResolverConstant_198 =
            /*-========-code:HolytaxResolverConstant_198;desc:缴款期限-*/ "缴款期限";

    public static final String HolytaxResolverConstant_199 =
            /*-========-code:HolytaxResolverConstant_199;desc:提运单号-*/ "提运单号";
    public static final String HolytaxResolverConstant_200 =
            /*-========-code:HolytaxResolverConstant_200;desc:数据来源-*/ "数据来源";

    /**
     * Line-item headers. _205 and _214 share the prefix 货物或应税劳务 but neither contains the other,
     * because _205 inserts 、服务 before 名称.
     */
    public static final String HolytaxResolverConstant_204 =
            /*-========-code:HolytaxResolverConstant_204;desc:税收分类编码-*/ "税收分类编码";
    public static final String HolytaxResolverConstant_205 =
            /*-========-code:HolytaxResolverConstant_205;desc:货物或应税劳务、服务名称-*/ "货物或应税劳务、服务名称";
    public static final String HolytaxResolverConstant_206 =
            /*-========-code:HolytaxResolverConstant_206;desc:规格型号-*/ "规格型号";
    public static final String HolytaxResolverConstant_207 =
            /*-========-code:HolytaxResolverConstant_207;desc:单位-*/ "单位";
    public static final String HolytaxResolverConstant_208 =
            /*-========-code:HolytaxResolverConstant_208;desc:数量-*/ "数量";
    public static final String HolytaxResolverConstant_209 =
            /*-========-code:HolytaxResolverConstant_209;desc:单价-*/ "单价";
    public static final String HolytaxResolverConstant_210 =
            /*-========-code:HolytaxResolverConstant_210;desc:金额-*/ "金额";
    public static final String HolytaxResolverConstant_211 =
            /*-========-code:HolytaxResolverConstant_211;desc:税率-*/ "税率";
    public static final String HolytaxResolverConstant_212 =
            /*-========-code:HolytaxResolverConstant_212;desc:税额-*/ "税额";
    public static final String HolytaxResolverConstant_213 =
            /*-========-code:HolytaxResolverConstant_213;desc:项目-*/ "项目";
    public static final String HolytaxResolverConstant_214 =
            /*-========-code:HolytaxResolverConstant_214;desc:货物或应税劳务名称-*/ "货物或应税劳务名称";

    //代开完税凭证
    public static final String HolytaxResolverConstant_216 =
            /*-========-code:HolytaxResolverConstant_216;desc:缴款书号码-*/ "缴款书号码";
    public static final String HolytaxResolverConstant_217 =
            /*-========-code:HolytaxResolverConstant_217;desc:税号信息-*/ "税号信息";
    public static final String HolytaxResolverConstant_218 =
            /*-========-code:HolytaxResolverConstant_218;desc:货物名称-*/ "货物名称";
    public static final String HolytaxResolverConstant_219 =
            /*-========-code:HolytaxResolverConstant_219;desc:完税价格-*/ "完税价格";
    public static final String HolytaxResolverConstant_220 =
            /*-========-code:HolytaxResolverConstant_220;desc:数量-*/ "数量";
    public static final String HolytaxResolverConstant_221 =
            /*-========-code:HolytaxResolverConstant_221;desc:单位-*/ "单位";
    public static final String HolytaxResolverConstant_222 =
            /*-========-code:HolytaxResolverConstant_222;desc:税率-*/ "税率";
    public static final String HolytaxResolverConstant_224 =
            /*-========-code:HolytaxResolverConstant_224;desc:数据来源-*/ "数据来源";


    //航空运输电子客票行程单
    public static final String AirConvertService_100 =/*-========-code:AirConvertService_100;desc:头等舱-========-*/ "头等舱";
    public static final String AirConvertService_101 =/*-========-code:AirConvertService_101;desc:公务舱-========-*/ "公务舱";
    public static final String AirConvertService_102 =/*-========-code:AirConvertService_102;desc:经济舱-========-*/ "经济舱";

    //国家税务信息字段
    public static final String InvoiceConvertService_100 =/*-========-code:InvoiceConvertService_100;desc:国家税务-========-*/ "国家税务";
    public static final String InvoiceConvertService_101 = /*-========-code:InvoiceConvertService_101;desc:代开-========-*/ "代开";

    //发票代码号码字段
    public static final String TaxInvoiceConvertUtil_100 =/*-========-code:TaxInvoiceConvertUtil_100;desc:正常-========-*/ "正常";
    public static final String TaxInvoiceConvertUtil_101 =/*-========-code:TaxInvoiceConvertUtil_101;desc:作废-========-*/ "作废";
    public static final String TaxInvoiceConvertUtil_102 =/*-========-code:TaxInvoiceConvertUtil_102;desc:红冲-========-*/ "红冲";
    public static final String TaxInvoiceConvertUtil_103 =/*-========-code:TaxInvoiceConvertUtil_103;desc:失控-========-*/ "失控";
    public static final String TaxInvoiceConvertUtil_104 =/*-========-code:TaxInvoiceConvertUtil_104;desc:异常-========-*/ "异常";
    public static final String TaxInvoiceConvertUtil_105 =/*-========-code:TaxInvoiceConvertUtil_105;desc:非正常-========-*/ "非正常";
    public static final String TaxInvoiceConvertUtil_106 =/*-========-code:TaxInvoiceConvertUtil_106;desc:红字发票待确认-========-*/ "红字发票待确认";
    public static final String TaxInvoiceConvertUtil_107 =/*-========-code:TaxInvoiceConvertUtil_107;desc:部分红冲-========-*/ "部分红冲";
    public static final String TaxInvoiceConvertUtil_108 =/*-========-code:TaxInvoiceConvertUtil_108;desc:全额红冲-========-*/ "全额红冲";
    /**
     * A regex with one reluctant group. In the text 发票代码123号码456, group 1 captures 123, the
     * shortest run between 代码 and the next 号码; the group may be empty if they are adjacent.
     */
    public static final String TaxInvoiceConvertUtil_109 =/*-========-code:TaxInvoiceConvertUtil_109;desc:发票代码(.*?)号码-========-*/ "发票代码(.*?)号码";
    /**
     * Code and number, the two halves around the group above; the others are tax bureau and issued
     * on behalf.
     */
    public static final String TaxInvoiceConvertUtil_111 =/*-========-code:TaxInvoiceConvertUtil_111;desc:代码-========-*/ "代码";
    public static final String TaxInvoiceConvertUtil_112 =/*-========-code:TaxInvoiceConvertUtil_112;desc:号码-========-*/ "号码";
    public static final String TaxInvoiceConvertUtil_113 =/*-========-code:TaxInvoiceConvertUtil_113;desc:税务局-========-*/ "税务局";
    public static final String TaxInvoiceConvertUtil_114 =/*-========-code:TaxInvoiceConvertUtil_114;desc:代开-========-*/ "代开";
    //发票下载模块
    public static final String UnzipAndAnalysisExcelService_100 =/*-========-code:UnzipAndAnalysisExcelService_100;desc:进项-========-*/ "进项";

    //---------税表到票台账状态----------------
    public static final String TaxExcelImportConstant_100 =/*-========-code:TaxExcelImportConstant_100;desc:正常-========-*/ "正常";
    public static final String TaxExcelImportConstant_101 =/*-========-code:TaxExcelImportConstant_101;desc:作废-========-*/ "作废";
    public static final String TaxExcelImportConstant_102 =/*-========-code:TaxExcelImportConstant_102;desc:异常-========-*/ "异常";
    public static final String TaxExcelImportConstant_103 =/*-========-code:TaxExcelImportConstant_103;desc:红冲-========-*/ "红冲";
    public static final String TaxExcelImportConstant_104 =/*-========-code:TaxExcelImportConstant_104;desc:部分-========-*/ "部分";
    public static final String TaxExcelImportConstant_105 =/*-========-code:TaxExcelImportConstant_105;desc:全额-========-*/ "全额";
    public static final String TaxExcelImportConstant_106 =/*-========-code:TaxExcelImportConstant_106;desc:待确认-========-*/ "待确认";
    //票种-票面模板
    public static final String TaxExcelImportConstant_107 =/*-========-code:TaxExcelImportConstant_107;desc:电子普通-========-*/ "电子普通";
    public static final String TaxExcelImportConstant_108 =/*-========-code:TaxExcelImportConstant_108;desc:电子专用-========-*/ "电子专用";
    public static final String TaxExcelImportConstant_109 =/*-========-code:TaxExcelImportConstant_109;desc:电子发票-========-*/ "电子发票";
    public static final String TaxExcelImportConstant_110 =/*-========-code:TaxExcelImportConstant_110;desc:普通-========-*/ "普通";
    public static final String TaxExcelImportConstant_111 =/*-========-code:TaxExcelImportConstant_111;desc:专用-========-*/ "专用";
    //票种-税表模板
    public static final String TaxExcelImportConstant_112 =/*-========-code:TaxExcelImportConstant_112;desc:数电票-========-*/ "数电票";
    public static final String TaxExcelImportConstant_1120 =/*-========-code:TaxExcelImportConstant_1120;desc:数电发票-========-*/ "数电发票";
    public static final String TaxExcelImportConstant_113 =/*-========-code:TaxExcelImportConstant_113;desc:增值税普通发票-========-*/ "增值税普通发票";
    public static final String TaxExcelImportConstant_114 =/*-========-code:TaxExcelImportConstant_114;desc:增值税专用发票-========-*/ "增值税专用发票";
    public static final String TaxExcelImportConstant_115 =/*-========-code:TaxExcelImportConstant_115;desc:机动车-========-*/ "机动车";
    public static final String TaxExcelImportConstant_116 =/*-========-code:TaxExcelImportConstant_116;desc:二手车-========-*/ "二手车";
    public static final String TaxExcelImportConstant_117 =/*-========-code:TaxExcelImportConstant_117;desc:数电纸质发票-========-*/ "数电纸质发票";
    public static final String TaxExcelImportConstant_118 =/*-========-code:TaxExcelImportConstant_118;desc:纸质发票-========-*/ "纸质发票";
    public static final String TaxExcelImportConstant_119 =/*-========-code:TaxExcelImportConstant_119;desc:数电-========-*/ "数电";


    /**
     * Air transport and railway; _121 is declared before _120.
     */
    public static final String TaxExcelImportConstant_121 =/*-========-code:TaxExcelImportConstant_121;desc:航空运输-========-*/ "航空运输";
    public static final String TaxExcelImportConstant_120 =/*-========-code:TaxExcelImportConstant_120;desc:铁路-========-*/ "铁路";


    /**
     * Collection sources. 收票管理 equals InvoiceCollectCheckFailPlugin_100, and the declaration order
     * 100, 101, 102, 107, 108, 103 puts the two download channels in the middle.
     */
    public static final String CollectTypeConstant_100 = /*-========-code:CollectTypeConstant_100;desc:收票管理-========-*/ "收票管理";
    public static final String CollectTypeConstant_101 = /*-========-code:CollectTypeConstant_101;desc:发票助手-========-*/ "发票助手";
    public static final String CollectTypeConstant_102 = /*-========-code:CollectTypeConstant_102;desc:税盘-========-*/ "税盘";
    public static final String CollectTypeConstant_107 = /*-========-code:CollectTypeConstant_107;desc:电子税局下载-========-*/ "电子税局下载";
    public static final String CollectTypeConstant_108 = /*-========-code:CollectTypeConstant_108;desc:乐企下载-========-*/ "乐企下载";
    public static final String CollectTypeConstant_103 = /*-========-code:CollectTypeConstant_103;desc:云票-========-*/ "云票";
    public static final String CollectTypeConstant_104 = /*-========-code:CollectTypeConstant_104;desc:微信卡包-========-*/ "微信卡包";
    public static final String CollectTypeConstant_105 = /*-========-code:CollectTypeConstant_105;desc:第三方-========-*/ "第三方";
    public static final String CollectTypeConstant_106 = /*-========-code:CollectTypeConstant_106;desc:PC上传-========-*/ "PC上传";

    //=========客户端勾选接口常量============
    public static final String DeductionConstant_100 = /*-========-code:DeductionConstant_100;desc:*运输服务*-========-*/ "*运输服务*";
    public static final String DeductionConstant_101 = /*-========-code:DeductionConstant_101;desc:港澳台-========-*/ "港澳台";
    public static final String DeductionConstant_102 = /*-========-code:DeductionConstant_102;desc:国际-========-*/ "国际";
    public static final String DeductionConstant_103 = /*-========-code:DeductionConstant_103;desc:货物-========-*/ "货物";
    public static final String DeductionUtils_100   =   /*-========-code:DeductionUtils_100;desc:香港-========-*/ "香港";
    public static final String DeductionUtils_101   =   /*-========-code:DeductionUtils_101;desc:澳门-========-*/ "澳门";
    public static final String DeductionUtils_102   =   /*-========-code:DeductionUtils_102;desc:台湾-========-*/ "台湾";
    /**
     * Client not started, and none, as message and placeholder text.
     */
    public static final String DeductionUtils_103   =   /*-========-code:DeductionUtils_103;desc:客户端未启动-========-*/ "客户端未启动";
    public static final String DeductionUtils_104   =   /*-========-code:DeductionUtils_104;desc:无-========-*/ "无";


    /**
     * System names: VAT invoice management system and electronic invoice service platform, then
     * suspicious invoice and abnormal voucher.
     */
    public static final String DeductionUtils_105   =   /*-========-code:DeductionUtils_105;desc:增值税发票管理系统-========-*/ "增值税发票管理系统";
    public static final String DeductionUtils_106   =   /*-========-code:DeductionUtils_106;desc:电子发票服务平台-========-*/ "电子发票服务平台";
    public static final String DeductionUtils_107   =   /*-========-code:DeductionUtils_107;desc:疑点发票-========-*/ "疑点发票";
    public static final String DeductionUtils_108   =   /*-========-code:DeductionUtils_108;desc:异常凭证-========-*/ "异常凭证";

    //=========增值税全电发票服务平台下载===========
    public static final String InOutputInvoiceDownServiceImpl_100 = /*-========-code:InOutputInvoiceDownServiceImpl_100;desc:全电-========-*/ "全电";

    /**
     * Task number check, batch serial not found, pilot enterprise, certificate status flag wrong
     * and soft certificate not configured, used as message text.
     */
    public static final String InOutputInvoiceDownServiceImpl_101 = /*-========-code:InOutputInvoiceDownServiceImpl_101;desc:任务号是否正确-========-*/ "任务号是否正确";


    public static final String LqInOutInvoiceDownServiceImpl_100 = /*-========-code:LqInOutInvoiceDownServiceImpl_100;desc:批次流水号不存在-========-*/ "批次流水号不存在";

    public static final String HolytaxInputOutInvoiceApplyServiceImpl_100 = /*-========-code:HolytaxInputOutInvoiceApplyServiceImpl_100;desc:全电试点企业-========-*/ "全电试点企业";

    public static final String HolytaxInputOutInvoiceApplyServiceImpl_101 = /*-========-code:HolytaxInputOutInvoiceApplyServiceImpl_101;desc:证书状态标记有误-========-*/ "证书状态标记有误";

    public static final String HolytaxInputOutInvoiceApplyServiceImpl_102 = /*-========-code:HolytaxInputOutInvoiceApplyServiceImpl_102;desc:未配置软证书-========-*/ "未配置软证书";

    //============乐企勾选字段==============
    public static final String LqDeductService_100 = /*-========-code:LqDeductService_100;desc:其他-========-*/ "其他";

    /**
     * Complete .xlsx file names and operation labels for pre-check template, file download, API
     * delete and save, and H5 import.
     */
    public static final String ReadyDudectSelectPlugin_100   =   /*-========-code:ReadyDudectSelectPlugin_100;desc:预勾选模板.xlsx-========-*/ "预勾选模板.xlsx";
    public static final String DownloadCenterHelper_100 = /*-========-code:DownloadCenterHelper_100;desc:发票文件下载-========-*/ "发票文件下载";

    public static final String BillDeleteService_100 = /*-========-code:BillDeleteService_100;desc:api删除单据-========-*/ "api删除单据";

    public static final String BillSaveService_100 = /*-========-code:BillSaveService_100;desc:api保存单据-========-*/ "api保存单据";

    public static final String PushPcOperateService_100 = /*-========-code:PushPcOperateService_100;desc:发票助手H5导入单据-========-*/ "发票助手H5导入单据";

    /**
     * Invoice, deduction refund by agent and without details.
     */
    public static final String MsgCollectHomePlugin_100 = /*-========-code:MsgCollectHomePlugin_100;desc:发票-========-*/ "发票";

    public static final String DeductOperateService_100 = /*-========-code:DeductOperateService_100;desc:代办退税-========-*/ "代办退税";

    public static final String ExportOperateService_100 = /*-========-code:ExportOperateService_100;desc:不含明细-========-*/ "不含明细";

    /**
     * Two import template file names that differ only in the part after the hyphen: VAT versus
     * customs payment document.
     */
    public static final String SelectInvoiceExcelService_100 =/*-========-code:SelectInvoiceExcelService_100;desc:发票勾选引入模板-增值税.xlsx-========-*/ "发票勾选引入模板-增值税.xlsx";

    public static final String SelectInvoiceExcelService_101 =/*-========-code:SelectInvoiceExcelService_101;desc:发票勾选引入模板-海关缴款书.xlsx-========-*/ "发票勾选引入模板-海关缴款书.xlsx";


    //====发票助手权益
    public static final String AbstractFpzsService_100 =/*-========-code:AbstractFpzsService_100;desc:开票管理-========-*/ "开票管理";

    public static final String FpzsLocalService_100 =/*-========-code:FpzsLocalService_100;desc:删除单据发票关系-========-*/ "删除单据发票关系";

    public static final String FpzsLocalService_101 =/*-========-code:FpzsLocalService_101;desc:保存单据发票关系-========-*/ "保存单据发票关系";

    public static final String FpyMultiApiService_100 =/*-========-code:FpyMultiApiService_100;desc:附件不存在-========-*/ "附件不存在";
    //======检测公司使用

    public static final String StringRegUtils_100 =/*-========-code:StringRegUtils_100;desc:代开企业-========-*/ "代开企业";
    //清单
    public static final String ItextPdfUtils_100 =/*-========-code:ItextPdfUtils_100;desc:清单-========-*/ "清单";
    public static final String ItextPdfUtils_101 =/*-========-code:ItextPdfUtils_101;desc:所属增值税-========-*/ "所属增值税";
    public static final String ItextPdfUtils_102 =/*-========-code:ItextPdfUtils_102;desc:页-========-*/ "页";
    public static final String ItextPdfUtils_103 =/*-========-code:ItextPdfUtils_103;desc:第-========-*/ "第";
    public static final String ItextPdfUtils_104 =/*-========-code:ItextPdfUtils_104;desc:者提-========-*/ "者提";


    /**
     * Conversion keywords. _102 ends in an ASCII colon, so text using the full-width colon ： does
     * not equal it; _105 uses half-width parentheses around the letter.
     */
    public static final String ConvertFieldUtil_100 =/*-========-code:ConvertFieldUtil_100;desc:国家税务-========-*/ "国家税务";
    public static final String ConvertFieldUtil_101 =/*-========-code:ConvertFieldUtil_101;desc:代开-========-*/ "代开";
    public static final String ConvertFieldUtil_102 = /*-========-code:ConvertFieldUtil_102;desc:代开企业税号:-========-*/ "代开企业税号:";
    public static final String ConvertFieldUtil_103 =/*-========-code:ConvertFieldUtil_103;desc:代开企业名称-========-*/ "代开企业名称";
    public static final String ConvertFieldUtil_105 =/*-========-code:ConvertFieldUtil_105;desc:国际(I)-========-*/ "国际(I)";
    public static final String ConvertFieldUtil_106 =/*-========-code:ConvertFieldUtil_106;desc:不征-========-*/ "不征";
    public static final String ConvertFieldUtil_107 =/*-========-code:ConvertFieldUtil_107;desc:零税率-========-*/ "零税率";
    /**
     * Under matches() the text must contain 海关 and end in 专用缴款书.
     */
    public static final String ConvertFieldUtil_108 =/*-========-code:ConvertFieldUtil_108;desc:.*海关.*专用缴款书-========-*/ ".*海关.*专用缴款书";
    /**
     * [(] and [)] are one-character classes holding a literal half-width parenthesis, each
     * optional: 票据电子 and 票据(电子) both end a match, while full-width （电子） does not.
     */
    public static final String ConvertFieldUtil_109 =/*-========-code:ConvertFieldUtil_109;desc:.*票据[(]?电子[)]?-========-*/ ".*票据[(]?电子[)]?";
    /**
     * Name and code of the tax office that issued an invoice on behalf.
     */
    public static final String ConvertFieldUtil_110 =/*-========-code:ConvertFieldUtil_110;desc:代开发票税务机构名称-========-*/ "代开发票税务机构名称";
    public static final String ConvertFieldUtil_111 =/*-========-code:ConvertFieldUtil_111;desc:代开发票税务机构代码-========-*/ "代开发票税务机构代码";


    /**
     * Out of control, amount without tax, buyer name, buyer tax number and seller tax number.
     */
    public static final String InputInvoiceConstant_100 =/*-========-code:InputInvoiceConstant_100;desc:失控-========-*/ "失控";
    public static final String InputInvoiceConstant_101 =/*-========-code:InputInvoiceConstant_101;desc:不含税金额-========-*/ "不含税金额";
    public static final String InputInvoiceConstant_102 =/*-========-code:InputInvoiceConstant_102;desc:购方名称-========-*/ "购方名称";
    public static final String InputInvoiceConstant_103 =/*-========-code:InputInvoiceConstant_103;desc:购方税号-========-*/ "购方税号";
    public static final String InputInvoiceConstant_104 =/*-========-code:InputInvoiceConstant_104;desc:销方税号-========-*/ "销方税号";

    //============凭证常量
    public static final String VoucherService_100 =/*-========-code:VoucherService_100;desc:凭证覆盖保存-========-*/ "凭证覆盖保存";
    public static final String VoucherService_101 =/*-========-code:VoucherService_101;desc:保存凭证关系-========-*/ "保存凭证关系";
    public static final String VoucherService_102 =/*-========-code:VoucherService_102;desc:删除凭证关系-========-*/ "删除凭证关系";


    //收票接口常量
    public static final String InputInvoiceDealService_0 =/*-========-code:InputInvoiceDealService_0;desc:票价-========-*/ "票价";
    public static final String InputInvoiceDealService_1 =/*-========-code:InputInvoiceDealService_1;desc:燃油附加费-========-*/ "燃油附加费";
    public static final String InputInvoiceDealService_2 =/*-========-code:InputInvoiceDealService_2;desc:民航发展基金-========-*/ "民航发展基金";
}
