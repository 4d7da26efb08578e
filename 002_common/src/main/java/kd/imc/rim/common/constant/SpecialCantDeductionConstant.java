/*
 * Holds one list of 19-digit goods codes, which the class comment describes as non-deductible; the
 * class is marked deprecated.
 */
package kd.imc.rim.common.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * @DESC : 不可抵扣的商品编码
 **/
@Deprecated
public class  SpecialCantDeductionConstant {

    /**
     * Double-brace initialization creates an anonymous ArrayList subclass whose instance
     * initializer adds the 26 codes in the order written. The list is therefore not sorted, and a
     * contains lookup scans it from the start. Codes are compared as exact strings, so a code with
     * a different length or padding does not match.
     */
    public static List<String> goodsCodeCantDeductionList = new ArrayList<String>() {{
        add("3060100000000000000");
        add("3060101000000000000");
        add("3060102000000000000");
        add("3060103000000000000");
        add("3060104000000000000");
        add("3060105000000000000");
        add("3060106000000000000");
        add("3060107000000000000");
        add("3060108000000000000");
        add("3060109000000000000");
        add("3060109010000000000");
        add("3060109020000000000");
        add("3060109990000000000");
        add("3060110000000000000");
        add("3060110010000000000");
        add("3060110020000000000");
        add("3060110030000000000");
        add("3060199000000000000");
        add("3070500000000000000");
        add("3070501000000000000");
        add("3070502000000000000");
        add("3070503000000000000");
        add("3070504000000000000");
        add("3070599000000000000");
        add("3070401000000000000");
        add("3070302000000000000");
    }};
}
