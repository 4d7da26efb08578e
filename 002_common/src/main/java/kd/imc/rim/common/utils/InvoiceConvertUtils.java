/*
 * Static helpers that classify input invoices from their code, number, numeric type id or JSON
 * fields, and normalise a few values such as currency and remark text. checkInvoiceType works out
 * a type string from the shape of the invoice code. It first asks isBlockChainType and
 * isYunNanBlockchain, then applies digit-position rules. checkShowItems relies on
 * checkOriginalState, which reuses the same two code checks. Most predicates compare a Long type
 * id against codes from InputInvoiceTypeEnum, and isCompanySealInvoice also reads a configuration
 * flag on each call. The class has no fields, so the methods share no state and can be called in
 * any order.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

public class InvoiceConvertUtils {
    /**
     * 根据发票代码和发票号码判断发票类型
     *
     * @param invoiceCode
     * @param invoiceNo
     * @return
     */
    public static String checkInvoiceType(String invoiceCode, String invoiceNo) {
        // The code-length rules below run only when both code and number are non-empty. Otherwise
        // only the empty-code case with a 20-character number is handled, and every other input
        // falls through to "3".
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(invoiceCode) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(invoiceNo)) {
            if (invoiceCode.length() == 12) {//增值税判断类型
                // Despite its name, startStr holds the last two characters. Example: code
                // "012345678911" passes neither code check (its chars 1–4 are "1234"), starts with
                // "0" and ends "11", so it returns "1".
                String startStr = invoiceCode.substring(invoiceCode.length() - 2);
                String firstStr = invoiceCode.substring(0, 1);
                // sixthStr and eighth are the characters at indexes 5 and 7, which the rule
                // further down uses.
                String sixthStr = invoiceCode.substring(5, 6);
                String eighth = invoiceCode.substring(7, 8);
                // Both code checks run before the suffix rules, so a matching code returns "1"
                // even when a suffix rule would also match.
                if (isBlockChainType(invoiceCode, invoiceNo)) {//判断为区块链发票
                    return "1";
                }
                if (isYunNanBlockchain(invoiceCode, invoiceNo)) {//云南区块链发票
                    return "1";
                }
                if (firstStr.equals("0") && startStr.equals("12")) {
                    return "15";
                }
                if (firstStr.equals("0") && startStr.equals("11")) {
                    return "1";
                }
                if (firstStr.equals("0") && startStr.equals("06")) {
                    return "5";
                }
                if (firstStr.equals("0") && startStr.equals("07")) {
                    return "5";
                }
                if (firstStr.equals("0") && startStr.equals("17")) {
                    return "13";
                }
                // This rule does not need a leading "0". It sits after the "12", "11", "06", "07"
                // and "17" suffix rules but before the "13" rule. So a 0-prefixed code ending "13"
                // with index 5 in {1,2} and index 7 = '2' returns "12", not "2".
                if ((sixthStr.equals("1") || sixthStr.equals("2")) && eighth.equals("2")) {
                    return "12";
                }
                if (firstStr.equals("0") && startStr.equals("13")) {
                    return "2";
                }
            } else if (invoiceCode.length() == 10) {
                // Uses the last three characters, e.g. "1234567130" gives "130" and returns "4",
                // while "1234567890" returns "3".
                String str = invoiceCode.substring(invoiceCode.length() - 3);
                if (str.equals("130") || str.equals("140") || str.equals("160") || str.equals("170")) {
                    return "4";
                } else {
                    return "3";
                }
            }
        } else if (kd.bos.dataentity.utils.StringUtils.isEmpty(invoiceCode) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
            return "26";
        }
        return "3";
    }

    /**
     * 币种转换
     *
     * @param currency
     * @return
     */
    public static String changeCurrency(String currency) {
        //币种
        String currencyCode = "";

        // Only an empty input and "CNY" are rewritten, both to "RMB". Any other value is returned
        // unchanged, e.g. "EUR" stays "EUR".
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(currency)) {
            currencyCode = "RMB";
        } else if ("CNY".equals(currency)) {
            currencyCode = "RMB";
        } else if ("HKD".equals(currency)) {
            currencyCode = "HKD";
        } else if ("USD".equals(currency)) {
            currencyCode = "USD";
        } else {
            currencyCode = currency;
        }
        return currencyCode;
    }

    /**
     * 判断是否为增值税发票
     *
     * @param invoiceType
     * @return
     */
    public static boolean isVatInvoiceType(Long invoiceType) {
        // The null check guards only the parenthesised first group. The later comparisons call
        // equals on the enum codes, which is false for a null argument, so null still yields
        // false.
        if (null != invoiceType && (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType))
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(invoiceType)) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否为电子发票
     *
     * @param invoiceType
     * @return
     */
    @Deprecated
    public static boolean isEleInvoiceType(Long invoiceType) {
        // Only the first three codes sit inside the null guard. GENERAL_ELECTRON is compared
        // outside it, which still gives false for null because equals is called on the enum code.
        if (null != invoiceType && (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType))
                || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)) {
            return true;
        }
        return false;
    }

    /**
     * 发票上有金额字段的才需要算验真校验
     *
     * @param invoiceInputTypeEnum
     * @return
     */
    public static boolean isInvoiceAmountInvoiceType(Long invoiceInputTypeEnum) {
        // No null guard is needed, since each equals is invoked on the enum code and a null
        // argument gives false. Unlike isVatInvoiceType, this set includes AIR_INVOICE and
        // WITHHOLDING.
        return InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceInputTypeEnum) ||
                InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceInputTypeEnum) ||
                InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceInputTypeEnum) ||
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceInputTypeEnum) ||
                InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceInputTypeEnum) ||
                InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceInputTypeEnum) ||
                InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceInputTypeEnum) ||
                InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceInputTypeEnum) ||
                InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceInputTypeEnum) ||
                InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceInputTypeEnum) ||
                InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceInputTypeEnum) ||
                InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceInputTypeEnum) ||
                InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceInputTypeEnum) ||
                InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceInputTypeEnum);
    }

    /**
     * 判断发票类型是否支持盖章
     * 配置 sealvatonly 为 1 时，只有纸质普专票、卷票和机动车发票支持
     */
    public static boolean isCompanySealInvoice(Long invoiceType) {
        // The flag is read on every call. Only the exact value "1" narrows the result to the four
        // paper, roll and motor types. Any other value, or null, also admits QUOTA_INVOICE and
        // GENERAL_PAPER.
        String rim_verify = RimConfigUtils.getConfig("rim_verify", "sealvatonly");
        if ("1".equals(rim_verify)) {
            return InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType);
        } else {
            return InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType);
        }
    }

    /**
     * 是否是增值税发票类型（入参是芯云的发票类型）
     *
     * @param type
     * @return
     */
    @Deprecated
    public static boolean isVatInvoiceTypeForAws(String type) {
        // The accepted strings cover every value checkInvoiceType can return except "26".
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(type) && ("1".equals(type) || "2".equals(type) ||
                "3".equals(type) || "4".equals(type) || "5".equals(type) || "12".equals(type) ||
                "13".equals(type) || "15".equals(type))) {
            return true;
        }
        return false;
    }

    /**
     * 是否是区块链电票
     *
     * @param invoiceCode
     * @param invoiceNo
     * @return
     */
    public static boolean isBlockChainType(String invoiceCode, String invoiceNo) {
        // Needs a 12-character code and an 8-character number, a code beginning "14403", and '9'
        // at index 8. Example: "144030009000" with any 8-character number returns true.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(invoiceCode) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(invoiceNo) && invoiceCode.length() == 12 && invoiceNo.length() == 8) {
            if ("14403".equals(invoiceCode.substring(0, 5)) && "9".equals(invoiceCode.substring(8, 9))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否是云南区块链电票
     *
     * @param invoiceCode
     * @param invoiceNo
     * @return
     */
    public static boolean isYunNanBlockchain(String invoiceCode, String invoiceNo) {
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(invoiceCode) || kd.bos.dataentity.utils.StringUtils.isEmpty(invoiceNo)) {
            return false;
        }
        if (invoiceCode.length() != 12 || invoiceNo.length() != 8) {
            return false;
        }
        // Compares characters at indexes 1–4 with "5300" and indexes 7–8 with "09" or "19".
        // Example: code "053000009000" with an 8-character number returns true.
        return "5300".equals(invoiceCode.substring(1, 5))
                && ("09".equals(invoiceCode.substring(7, 9)) || "19".equals(invoiceCode.substring(7, 9)));
    }

    /**
     * 比较两个文件类型的优先级，类型 4 优先，其余数值小的优先
     */
    public static int compareFilePriority(String fileType, String fileType1) {
        // A result of 1 means fileType ranks ahead of fileType1. "4" always wins, and otherwise
        // the smaller number wins: ("1","2") gives 1, ("2","1") gives -1, ("4","1") gives 1. An
        // empty fileType returns -1 even when fileType1 is also empty.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(fileType)) {
            if (fileType.equals(fileType1)) {
                return 0;
            } else if (fileType.equals("4")) {
                return 1;
            } else if ("4".equals(fileType1)) {
                return -1;
            } else {
                // Reached only when neither value is "4" and the strings differ. A non-numeric or
                // null value makes parseInt throw NumberFormatException. Numerically equal strings
                // such as "01" and "1" return 1, not 0.
                Integer fileTypePre = Integer.parseInt(fileType);
                Integer fileTypeNext = Integer.parseInt(fileType1);
                if (fileTypePre > fileTypeNext) {
                    return -1;
                } else {
                    return 1;
                }
            }
        } else {
            return -1;
        }

    }

    /**
     * 是否是缺少发票代码和出口信息的路桥发票
     *
     * @param invoice
     * @return
     */
    public static boolean checkRoadBridgeMustInput(JSONObject invoice) {
        if (ObjectUtils.isEmpty(invoice)) {
            return false;
        }
        // The JSON invoiceType string is mapped to a Long id first. The result is true only for
        // ROAD_BRIDGE when both invoiceCode and exit are empty.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType) &&
                kd.bos.dataentity.utils.StringUtils.isEmpty(invoice.getString("invoiceCode")) && kd.bos.dataentity.utils.StringUtils.isEmpty(invoice.getString("exit"))) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否显示清单
     *
     * @param invoice
     * @return 是否显示清单及显示方式
     */
    public static Pair<Boolean, String> checkShowItems(JSONObject invoice) {
        // Defaults are returned as (false, "0") when the invoice is null or has few items.
        boolean showItems = false;
        String showType = "0";
        if (invoice != null) {
            //芯云发票类型
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            String originalState = invoice.getString("originalState");
            JSONArray items = invoice.getJSONArray("items");
            // Items are shown only when there are more than eight, so exactly eight gives (false,
            // "0").
            if (!CollectionUtils.isEmpty(items) && items.size() > 8) {
                showItems = true;
                // showType becomes "1" only when the type supports original state and
                // originalState is "1". Otherwise items are shown with showType still "0".
                if (checkOriginalState(invoiceType, invoice.getString("invoiceCode"), invoice.getString("invoiceNo")) && "1".equals(originalState)) {
                    showType = "1";
                }
            }
        }
        return Pair.of(showItems, showType);
    }

    /**
     * 判断发票类型是否支持原件状态（区块链电票除外）
     */
    public static boolean checkOriginalState(Long invoiceType, String invoiceCode, String invoiceNo) {
        // && binds tighter than ||, so the two code exclusions apply only to ORDINARY_ELECTRON.
        // SPECIAL_ELECTRON and TOLL_ELECTRON return true whatever the code and number are.
        return InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) && !InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo) && !InvoiceConvertUtils.isYunNanBlockchain(invoiceCode, invoiceNo)
                || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType);
    }

    /**
     * 参与验证的增值税发票，有效的增值税发票的发票代码存在;
     * 海关缴款书的发票代码可能没有，因此不判断
     *
     * @param invoiceType
     * @param invoiceCode
     * @return
     */
    public static boolean isValidVatInvoiceCode(Long invoiceType, String invoiceCode) {
        // HGJKS passes even with a null code. Other types need a 10- or 12-character code, and its
        // characters are not examined.
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            return true;
        }
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(invoiceCode)) {
            int length = invoiceCode.length();
            if (length == 10 || length == 12) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for five types: electronic and paper ordinary and special invoices, plus TOLL_ELECTRON.
     */
    public static boolean isSaleListInvoiceType(Long invoiceType) {
        //开票清单仅限普专票和通行费电子发票才有
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
        ) {
            return true;
        }
        return false;
    }

    /**
     * 处理发票代码号码
     *
     * @param invoiceCode
     * @param invoiceNo
     * @return
     */
    public static String getInvoiceCodeAndNo(String invoiceCode, String invoiceNo, String spitChar) {
        // The separator is added only when both parts are present. ("123","456","-") gives
        // "123-456", ("","456","-") gives "456", and two empty parts give "".
        StringBuilder sb = new StringBuilder();
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(invoiceCode)) {
            sb.append(invoiceCode);
        }
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(invoiceNo)) {
            if (sb.length() > 0) {
                sb.append(spitChar);
            }
            sb.append(invoiceNo);
        }
        return sb.toString();
    }

    //从备注中提取关键字后的数字, 如: 发票代码: 12312312312312122 发票号码: 1233445566
    public static String extractRemarkInvoiceCodeAndNo(String remark, String codeOrNo) {
        String invoiceCodeOrNo = "";
        try {
            // 使用正则表达式匹配发票代码
            Pattern pattern = Pattern.compile("(?<=" + Pattern.quote(codeOrNo) + "):\\s*\\d+");
            Matcher matcher = pattern.matcher(remark);

            // This is the fallback form, where whitespace or digits follow the keyword directly
            // with no colon.
            Pattern pattern1 = Pattern.compile("(?<=" + Pattern.quote(codeOrNo) + ")\\s*\\d+");
            Matcher matcher1 = pattern1.matcher(remark);

            // The colon form is tried first, and only the first occurrence is used. Example:
            // codeOrNo "No" and remark "No: 0123 x" give "0123".
            if (matcher.find()) {
                // 如果找到匹配的发票代码，则返回发票代码
                invoiceCodeOrNo = matcher.group(0).replaceAll("[^\\d]", "");
                return invoiceCodeOrNo;
            } else {
                if (matcher1.find()) {
                    // 如果找到匹配的发票代码，则返回发票代码
                    invoiceCodeOrNo = matcher1.group(0).replaceAll("[^\\d]", "");
                    return invoiceCodeOrNo;
                }
            }
            // 如果没有找到发票代码，则返回空字符串
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 判断号码是否为非空的20位
     *
     * @param electronicNo
     * @return
     */
    public static boolean checkElectronicNo(String electronicNo) {
        // Whitespace counts toward the 20-character length, but an all-blank string is rejected
        // first.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(electronicNo) && electronicNo.length() == 20) {
            return true;
        }
        return false;
    }

    /**
     * 电票的发票代码去除掉
     *
     * @param invoiceType
     * @param invoiceJSon
     */
    public static void removeEleInvoiceCode(Long invoiceType, JSONObject invoiceJSon) {
        // Modifies the given JSON in place.
        if (invoiceJSon == null) {
            return;
        }
        if (invoiceType == null) {
            // When no type is passed it is taken from the JSON field. A missing field is turned
            // into the string "null" before mapping.
            invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJSon.get("invoiceType") + "");
        }

        if (InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
            // Both key spellings are removed, so either form of the code disappears.
            invoiceJSon.remove("invoiceCode");
            invoiceJSon.remove("invoice_code");
        }
    }

    /**
     * 判断是否发票预查验白名单, 是否可更新
     *
     * @param preCheckStatus
     * @return
     */
    public static boolean canUpdateData(String preCheckStatus, String value) {
        // Only status "1" restricts updating, and then only a non-blank value allows it. Any other
        // status, including empty or null, returns true.
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(preCheckStatus) && preCheckStatus.equals("1")) {
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(value)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

}
