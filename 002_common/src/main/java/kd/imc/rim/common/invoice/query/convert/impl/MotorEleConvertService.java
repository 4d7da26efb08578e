/*
 * Converts electronic motor vehicle invoices by running the MotorConvertService detail step and
 * then adjusting its output. It drops the invoice code and original invoice code keys, and adds
 * recipient, goods code, preferential policy and zero tax rate flag at invoice level.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

public class MotorEleConvertService extends MotorConvertService{

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.remove("invoiceCode");
        result.remove("originalInvoiceCode");
        result.put("recipient", DynamicObjectUtil.fieldToString(fileObject.get("recipient")));

        //商品编码
        result.put("goodsCode", DynamicObjectUtil.fieldToString(fileObject.get("goods_code")));
        //优惠政策
        result.put("preferentialPolicy", DynamicObjectUtil.fieldToString(fileObject.get("preferential_policy")));
        //零税率标志
        result.put("zeroTaxRateFlag", DynamicObjectUtil.fieldToString(fileObject.get("zerotaxrate_flag")));
    }
}
