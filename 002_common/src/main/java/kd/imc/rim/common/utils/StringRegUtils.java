/*
 * String helpers for cleaning text: converting Chinese punctuation to English, stripping
 * semicolons, line-break tags and escaped angle brackets, and finding where a name ends at its
 * first separator, such as a semicolon, newline or space.
 */
package kd.imc.rim.common.utils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 字符串工具类
 */
public class StringRegUtils {

    /**
     * 英文，中文标点符号
     */
    private final static String[] REGS = {"！", "，", "。", "；", "：", "!", ",", ".", ";", ":"};


    /**
     * @return java.lang.String
     * @description 中文标点符号转英文标点
     */
    public static String chineseCharToEnglishChar(String str) {
        // The first half of REGS holds the Chinese marks and the second half their English
        // counterparts, so index i pairs with i + 5; e.g. "你好，世界。" becomes "你好,世界.". str must not
        // be null.
        for (int i = 0; i < REGS.length / 2; i++) {
            str = str.replaceAll(REGS[i], REGS[i + REGS.length / 2]);
        }
        return str;
    }


    /**
     * @return java.lang.String
     * @description 过滤无效字符
     */
    public static String filterChar(String str) {
        if (StringUtils.isBlank(str)) {
            return str;
        }
        String regEx2 = ";";
        String regEx3 = "<br/>";
        String regEx4 = "&lt";
        String regEx5 = "br/";
        String regEx6 = "&gt";
        // Order matters: "<br/>" is removed before "br/", so a full tag leaves nothing behind;
        // e.g. "a;<br/>b&ltc" becomes "abc". Blank input is returned unchanged.
        return str.replaceAll(regEx2, "").replaceAll(regEx3, "").replaceAll(regEx4, "").replaceAll(regEx5, "").replaceAll(regEx6, "").trim();
    }

    /**
     * @return java.lang.String
     * @description 过滤所有无效字符
     */
    public static String filterAllChar(String str) {
        if (StringUtils.isBlank(str)) {
            return str;
        }
        String regEx2 = ";";
        String regEx3 = "<br/>";
        String regEx4 = "&lt";
        String regEx5 = "br/";
        String regEx6 = "&gt";
        String regEx7 = ":";
        // Same chain as filterChar, plus removal of colons, before the final trim.
        return str.replaceAll(regEx2, "").replaceAll(regEx3, "").replaceAll(regEx4, "")
                .replaceAll(regEx5, "")
                .replaceAll(regEx6, "")
                .replaceAll(regEx7, "").trim();
    }

    /**
     * 公司名称结束字符
     */
    public final static List<String> END_CHAR_LIST = Stream.of(";", "\r", "\n", "&lt", "<", " ", ".", "代开企业").collect(Collectors.toList());

    /**
     * 获取字符串第一个结束分隔符
     * @param str
     * @return
     */
    public static String getEndSeparator(String str) {
        // Markers are checked in a fixed order, not by position, so "a b;c" returns ";" even
        // though the space comes first; null is returned when none is found.
        if (StringUtils.contains(str, ";")) {
            return ";";
        }
        if (StringUtils.contains(str, "\r")) {
            return "\r";
        }
        if (StringUtils.contains(str, "\n")) {
            return "\n";
        }
        if (StringUtils.contains(str, "&lt")) {
            return "&lt";
        }
        if (StringUtils.contains(str, " ")) {
            return " ";
        }
        if (StringUtils.contains(str, "<")) {
            return "<";
        }
        if (StringUtils.contains(str, " ")) {
            return " ";
        }
        return null;
    }

    /**
     * 获取截取字符串的结束点
     * @return
     */
    public static int getEndIndex(String str){
        // Takes the earliest case-insensitive position of any marker in END_CHAR_LIST; e.g. "ABC公司
        // 代开企业" gives 5, the space. With no marker the full length is returned, so a substring up
        // to the result keeps the whole string.
        List<Integer> indexList = END_CHAR_LIST.stream().map(c -> StringUtils.indexOfIgnoreCase(str, c)).filter(i -> i > -1).collect(Collectors.toList());
        if(indexList.isEmpty()){
            return str.length();
        }
        return Collections.min(indexList);

    }


}
