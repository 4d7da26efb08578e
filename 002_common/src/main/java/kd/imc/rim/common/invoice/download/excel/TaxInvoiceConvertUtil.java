/*
 * Turns text from tax-bureau export rows into the values the download ledger uses. Every label and
 * pattern comes from ResManager.loadKDString, so matching follows the localized text for the
 * current language and not fixed literals.
 */
package kd.imc.rim.common.invoice.download.excel;

import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 税局导出发票数据的转换：中文发票状态转为状态码，红字发票从备注中取原蓝字发票的代码、号码
 */
public class TaxInvoiceConvertUtil {

    /**
     * Private so the class is used only through its static methods.
     */
    private TaxInvoiceConvertUtil() {
    }

    /**
     * 中文发票状态转为状态码：正常0，失控1，作废2，红冲3，异常、非正常4，红字发票待确认6，部分红冲7，全额红冲8；
     * 无法识别时返回空字符串
     */
    public static String getInvoiceStateByCN(String invoiceState) {
        if (StringUtils.isBlank(invoiceState)) {
            return "";
        }
        // Trimming lets padded cell values match, but the comparison is otherwise exact, so any
        // other spelling falls through to the empty string.
        String state = invoiceState.trim();
        if (state.equals(ResManager.loadKDString("正常", "TaxInvoiceConvertUtil_100", "imc-rim-common"))) {
            return "0";
        } else if (state.equals(ResManager.loadKDString("失控", "TaxInvoiceConvertUtil_103", "imc-rim-common"))) {
            return "1";
        } else if (state.equals(ResManager.loadKDString("作废", "TaxInvoiceConvertUtil_101", "imc-rim-common"))) {
            return "2";
        } else if (state.equals(ResManager.loadKDString("红冲", "TaxInvoiceConvertUtil_102", "imc-rim-common"))) {
            return "3";
        } else if (state.equals(ResManager.loadKDString("异常", "TaxInvoiceConvertUtil_104", "imc-rim-common"))
                || state.equals(ResManager.loadKDString("非正常", "TaxInvoiceConvertUtil_105", "imc-rim-common"))) {
            return "4";
        } else if (state.equals(ResManager.loadKDString("红字发票待确认", "TaxInvoiceConvertUtil_106", "imc-rim-common"))) {
            return "6";
        } else if (state.equals(ResManager.loadKDString("部分红冲", "TaxInvoiceConvertUtil_107", "imc-rim-common"))) {
            return "7";
        } else if (state.equals(ResManager.loadKDString("全额红冲", "TaxInvoiceConvertUtil_108", "imc-rim-common"))) {
            return "8";
        }
        return "";
    }

    /**
     * 从红字发票备注(如“对应正数发票代码:011001900111号码:12345678”)中取原发票代码和号码；
     * 备注中没有时返回 null
     */
    public static JSONObject getOriginDmHm(String remark) {
        if (StringUtils.isBlank(remark)) {
            return null;
        }
        // codeLabel is used only to work out where the search for the number label starts.
        String codeLabel = ResManager.loadKDString("代码", "TaxInvoiceConvertUtil_111", "imc-rim-common");
        String noLabel = ResManager.loadKDString("号码", "TaxInvoiceConvertUtil_112", "imc-rim-common");
        // The default pattern captures, lazily, everything between the invoice-code label and the
        // first number label after it.
        Pattern codePattern = Pattern.compile(ResManager.loadKDString("发票代码(.*?)号码", "TaxInvoiceConvertUtil_109",
                "imc-rim-common"));
        Matcher codeMatcher = codePattern.matcher(remark);
        if (!codeMatcher.find()) {
            return null;
        }
        // Every character that is not an ASCII letter or digit is dropped, so ':011001900111'
        // becomes '011001900111'. An empty capture gives an empty code, not null.
        String invoiceCode = codeMatcher.group(1).replaceAll("[^0-9A-Za-z]", "");
        // The search starts at the match start plus the length of codeLabel. In the sample remark
        // this finds the same number label the pattern stopped at.
        int noIndex = remark.indexOf(noLabel, codeMatcher.start() + codeLabel.length());
        if (noIndex < 0) {
            return null;
        }
        // Only the first run of digits after the label is kept, so ':12345678' gives '12345678'; a
        // letter ends the run.
        Matcher noMatcher = Pattern.compile("[0-9]+").matcher(remark.substring(noIndex + noLabel.length()));
        if (!noMatcher.find()) {
            return null;
        }
        JSONObject origin = new JSONObject();
        origin.put("originalInvoiceCode", invoiceCode);
        origin.put("originalInvoiceNo", noMatcher.group());
        return origin;
    }
}
