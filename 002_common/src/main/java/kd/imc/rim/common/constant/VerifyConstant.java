/*
 * Holds the string codes shared by invoice verification: the level, scope and status codes, the
 * map keys for results and for each check item, and the two entity names. It also has two helpers.
 * needVerify tells whether a level code means the checks must run, and getForbidHtml builds the
 * HTML block for the "import forbidden" error. That block wraps either a caller's message or a
 * default one. None of the constants are read elsewhere in this class except inside those helpers.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 发票校验
 */
public class VerifyConstant {
    /**
     * Verification level codes. needVerify treats "0", "1" and "2" as levels that run the checks,
     * so of these four only VERIFYTYPE_ALLOW ("3") skips them.
     */
    public static final String VERIFYTYPE_FILTER = "0";    //过滤
    public static final String VERIFYTYPE_RED = "1";    //红色拦截
    public static final String VERIFYTYPE_YELLOW = "2";    //黄色预警
    public static final String VERIFYTYPE_ALLOW = "3";    //放行

    public static final String SCOPE_GLOBAL = "1";    //全局校验
    public static final String SCOPE_ORG = "2";    //组织校验

    /**
     * These reuse "0" and "1", which are also level codes, so a bare value only has meaning
     * together with the field it came from.
     */
    public static final String STATUS_ENABLE = "1";    //启用，生效
    public static final String STATUS_DISABLE = "0";    //停用，失效

    /**
     * Keys for the parts of a verification outcome; VERIFY_RESULT_HTML sits beside VERIFY_RESULT
     * as the HTML variant of the same message key.
     */
    public static final String VERIFY_LEVEL = "errorLevel";
    public static final String VERIFY_RESULT = "validateMessage";
    public static final String VERIFY_RESULT_LIST = "verifyResult";
    public static final String VERIFY_CONFIG = "config";
    public static final String VERIFY_RESULT_HTML = "validateMessage_html";

    /**
     * Keys for the individual check items.
     */
    public static final String KEY_CHECK_STATUS = "check_status";       //发票校验，勾选状态
    public static final String KEY_REPEAT_EXPENSE = "repeat_expense";   //重复报销
    public static final String KEY_ORIGINAL_STATE = "original_state";   //原发票状态
    public static final String KEY_BUYER_NAME = "buyer_name";       //购买方名称
    public static final String KEY_BUYER_TAX_NO = "buyer_tax_no";   //购买方税号
    public static final String KEY_SALER_NAME = "saler_name";       //销售方名称
    public static final String KEY_SALER_TAX_NO = "saler_tax_no";       //销售方税号

    public static final String KEY_BUYER_NAME_AND_TAX_NO = "buyer_name_and_tax_no";   //购方名称与税号是否匹配
    public static final String KEY_SALE_NAME_AND_TAX_NO = "saler_name_and_tax_no";   //销方名称与税号是否匹配

    public static final String KEY_INVALID_INVOICE = "invalid_invoice";//发票验证
    public static final String KEY_RED_INVOICE = "red_invoice";//发票验证
    public static final String KEY_MODIFY_INVOICE = "modify_invoice";//发票验证
    public static final String KEY_TAXI_SEAL = "taxi_seal";//出租车校验（专用章）
    public static final String KEY_SENSITIVE_WORD = "sensitive_word";       //敏感词查验。
    /**
     * The *_VALUE and *_TAXNO keys pair with the check keys above them, holding the concrete word
     * or blacklist entry rather than the check itself.
     */
    public static final String KEY_SENSITIVE_WORD_VALUE = "sensitive_word_value";   //敏感词查验的具体敏感词。
    public static final String KEY_BLACK_LIST = "black_list";               // 收款方黑名单
    public static final String KEY_TAX_BLACKLIST = "tax_blacklist";
    public static final String KEY_BLACK_LIST_VALUE = "black_list_value";   // 收款方黑名单的具体值
    public static final String KEY_BLACK_LIST_TAXNO = "black_list_taxno";   //校验不通过的黑名单
    public static final String KEY_EXPENSE_DEADLINE = "expense_deadline";   // 报销期限
    /**
     * KEY_EXPENSE_DATE's string is "deadline_date", not "expense_date", so match on the constant
     * and not on the name.
     */
    public static final String KEY_EXPENSE_DATE = "deadline_date";          // 报销时间
    public static final String KEY_EXPENSE_NEXT_YEAR = "expense_next_year";          // 次年冲销
    public static final String KEY_EXPENSE_NEXT_YEAR_MON = "next_year_month";          // 次年冲销月份

    public static final String KEY_PERSION_INVOICE = "person_invoice";  // 个人开票抬头
    public static final String KEY_COMPANY_SEAL = "company_seal";       // 发票方企业盖章标准。

    public static final String KEY_CONTINUOUS_NO = "continuous_no";       // 号码连续。
    public static final String KEY_BUYER_ACCOUNT = "buyer_account";       // 购方银行账号。
    public static final String KEY_BUYER_ADDRESS_PHONE = "buyer_address_phone";       // 购方地址电话。
    public static final String KEY_E_REC_CHECK_COMPARE = "e_rec_check_compare";       // 电子发票台账的税号对比。

    /**
     * Three keys for the sequence number check: the number itself, its type and its length.
     */
    public static final String KEY_SEQUENCE_NO = "sequence_no";             // 发票序列号
    public static final String KEY_SEQUENCE_TYPE = "sequence_type";         // 序列唯一标识类型
    public static final String KEY_SEQUENCE_SIZE = "sequence_size";         // 序列号长度

    public static final String KEY_CUSTOM_CONFIG = "custom_config";
    public static final String KEY_FILETYPE_CONFIG = "filetype_config";

    /**
     *  黑名单实体模型
     */
    public static final String BLACK_LIST_ENTITY = "bdm_blacklist_config";

    /**
     *  敏感词库实体模型
     */
    public static final String SENSITIVE_WORD_ENTITY = "bdm_sensitive_wordlist";

    public static final String VALUE_SOURCE_CONFIG = "VERIFY_CONFIG:";
    public static final String VALUE_SOURCE_PARAM = "VERIFY_PARAM:";

    public static final String COMPARE_TYPE_WORD = "word_like";

    /**
     * 判断某一校验级别，是否需要运行校验内容
     */
    public static Boolean needVerify(String level) {
        // The literal comes first in each equals, so a null level yields false with no exception.
        // For example, "1" gives true, while "3", "" or null give false. The result is a boxed
        // Boolean.
        if ("0".equals(level) || "1".equals(level) || "2".equals(level)) {
            return true;
        } else
            return false;
    }

    public static String getForbidHtml() {
        // Passes an empty string, which isNotBlank rejects, so the default missing-fields message
        // is used.
        return getForbidHtml("");
    }

    public static String getForbidHtml(String msg) {
        StringBuilder sb = new StringBuilder();
        // Both texts come from the "imc-rim-common" resource bundle under keys VerifyConstant_0
        // and VerifyConstant_1, so the shown Chinese is only the fallback for other locales.
        String msg1 = ResManager.loadKDString("错误提示（禁止导入）：", "VerifyConstant_0", "imc-rim-common");
        String msg2 = ResManager.loadKDString("发票必要字段缺失，请编辑补全", "VerifyConstant_1", "imc-rim-common");
        // A null, empty or whitespace-only msg keeps the default text; any other msg replaces it
        // verbatim.
        if (StringUtils.isNotBlank(msg)) {
            msg2 = msg;
        }
        // The markup is a subTitle row with a 16px icon followed by msg1, then an indented span
        // holding msg2. The three appends must stay in this order to keep the tags balanced.
        sb.append("<div class=\"content\" id=\"tipTxt0\"><div class=\"subTitle\">");
        sb.append("<img src=\"./kingdee/imc/datagrid/icons/forbid_icon.png\" width=\"16px\" height=\"16px\" />").append(msg1).append("</div><div style=\"margin-left: 20px; margin-bottom: 6px;\"><p style=\"margin-left: 3px;\"><span>");
        sb.append(msg2).append("</span></p></div></div>");
        return sb.toString();
    }

}
