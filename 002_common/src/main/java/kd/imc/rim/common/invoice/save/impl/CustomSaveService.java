/*
 * Maps a customs duty payment document from incoming JSON onto an invoice DynamicObject, keyed by
 * its declaration number. getInvoiceDynamicObject looks up an existing record by tenant and that
 * number, or creates a new one. setInvoiceFieldValue copies the customs-specific header fields and
 * then rebuilds the item rows. setMainFieldValue fills the shared main fields (number, date,
 * buyer, amounts) through explicit key fallbacks. getLockKey and getBillNo derive keys from the
 * same number fields, the lock key also carrying the invoice type.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.TenantUtils;

public class CustomSaveService extends InvoiceSaveService {


    /**
     * 设置发票基本字段
     *
     * @param json   获取发票数据的json
     * @param dy     发票数据
     *
     */
    @Override
    public void setInvoiceFieldValue(JSONObject json, DynamicObject dy) {
        super.setInvoiceFieldValue(json, dy );
        // 报关单号
        dy.set("custom_declaration_no",getJSONValue(json,String.class,"invoiceNo","jkshm","customDeclarationNo"));
        // 填发日期
        dy.set("invoice_date", getJSONValue(json ,Date.class ,"invoiceDate" ,"tfrq"));
        // 缴款单位名称
        dy.set("dept_name",getJSONValue(json,String.class ,"buyerName", "jkdwmc1", "deptName"));
        // 纳税人识别号
        String deptTaxNo = getJSONValue(json, String.class, "buyerTaxNo", "jkdwsh1", "deptTaxNo");
        // The tax number is written only when non-blank, so a value already stored on a reloaded
        // record survives a payload that lacks it.
        if (StringUtils.isNotBlank(deptTaxNo)) {
            dy.set("dept_tax_no", deptTaxNo);
        }
        // 税款金额
        dy.set("total_tax_amount",getJSONValue(json,BigDecimal.class,"totalTaxAmount","skje","totalAmount"));
        // 海关专用 - 第二名称
        dy.set("second_dept_name",json.getString("secondDeptName"));
        // 海关专用 - 第二纳税人识别号
        dy.set("second_dept_tax_no",json.getString("secondDeptTaxNo"));
        // 海关专用 - 海关开户银行账号
        dy.set("dept_account",json.getString("deptAccount"));
        // 海关专用 - 海关开户银行
        dy.set("dept_bank",json.getString("deptBank"));
        // 收入机关
        dy.set("get_office",getJSONValue(json, String.class ,"srjg", "getOffice"));
        // 申请单位编号
        dy.set("apply_dept_no", getJSONValue(json ,String.class ,"sqdwbm", "applyDeptNo"));
        // 报关单号
        dy.set("declare_no", getJSONValue(json ,String.class ,"bgdbh", "declareNo"));
        // 贸易方式
        dy.set("mode_trade", getJSONValue(json ,String.class ,"myfs",  "modeTrade"));
        // 预算科目代码
        dy.set("budget_account_code", getJSONValue(json ,String.class ,"yskmdm", "budgetAccountCode"));
        // 收缴国库代码
        dy.set("code_collection_treasury", getJSONValue(json ,String.class ,"skgkdm", "codeCollectionTreasury"));
        // 合同号
        dy.set("contract_no", getJSONValue(json ,String.class ,"hth", "contractNo"));
        // 运输工具号
        dy.set("trans_tool_no", getJSONValue(json ,String.class ,"ysgj", "transToolNo"));
        // 缴款期限
        dy.set("pay_limit_date", getJSONValue(json ,String.class ,"jkqx", "payLimitDate"));
        // 提运单号
        dy.set("delivery_no", getJSONValue(json ,String.class ,"tydh", "deliveryNo"));

        dy.set("deal_goods_no", json.getString("dealGoodsNo"));
        dy.set("port_code", json.getString("portCode"));
        dy.set("customs_name", json.getString("customsName"));

        dy.set("data_source", getJSONValue(json ,String.class ,"sjly" ,"dataSource"));

        // Maps the Chinese subject text to a code: "进口关税" gives "2", "进口消费税" gives "3", and any
        // other text, an empty string or a missing key gives "1".
        String subject = json.getString("subject");
        String subjectValue = "1";
        if (StringUtils.isNotEmpty(subject)) {
            switch (subject) {
                case "进口关税":
                    subjectValue = "2";
                    break;
                case "进口消费税":
                    subjectValue = "3";
                    break;
                default:
                    subjectValue = "1";
                    break;
            }
        }
        dy.set("subject", subjectValue);/* 征收品目 */

        // Header fields are set first and the item rows last; the items step replaces the rows
        // only when the JSON has an items array.
        setInvoiceItemsValue(json ,dy);
    }

    /**
     * 设置表体发票明细字段值
     *
     * @param json   获取发票数据的json
     * @param dy     发票数据
     *
     */
    @Override
    public void setInvoiceItemsValue(JSONObject json, DynamicObject dy) {
        JSONArray itemAarry = json.getJSONArray("items");
        // Without an items array the existing rows are left untouched; with one, even an empty
        // one, every old row is cleared before the new rows are added.
        if (itemAarry != null) {
            DynamicObjectCollection itemList = dy.getDynamicObjectCollection("items");
            itemList.clear();
            for (int i = 0; i < itemAarry.size(); i++) {
                JSONObject item = itemAarry.getJSONObject(i);
                DynamicObject itemDy = itemList.addNew();
                //序号
                itemDy.set("seq", getJSONValue(item, BigDecimal.class ,"xh", "orderNumber"));
                //税号
                itemDy.set("taxno_info",getJSONValue(item, String.class ,"shxx", "taxNumberInformation", "taxnoInfo"));
                //货物名称
                itemDy.set("goods_name", getJSONValue(item ,String.class, "hwmc", "goodsName"));
                //单价
                itemDy.set("unit_price", getJSONValue(item ,BigDecimal.class, "wsjg", "unitPrice", "detailAmount"));
                //数量
                itemDy.set("num", getJSONValue(item ,BigDecimal.class, "sl", "num"));
                //单位
                itemDy.set("unit",  getJSONValue(item ,String.class ,"dw", "unit"));
                //税率
                itemDy.set("tax_rate",getJSONValue(item, BigDecimal.class, "slv", "taxRate"));
                //税额
                itemDy.set("tax_amount",getJSONValue(item, BigDecimal.class, "skje", "taxAmount"));
                //数据来源
                itemDy.set("item_source", item.getString("dataSource"));
            }
        }
    }

    /**
     * 设置主表字段值
     *
     * @param json   获取发票数据的json
     * @param dy     发票数据
     *
     */
    @Override
    public void setMainFieldValue(JSONObject json, DynamicObject dy) {
        super.setMainFieldValue(json,dy);
        // Number fallback: invoiceNo, then jkshm, then customDeclarationNo. The last branch runs
        // unconditionally, so it may write null when all three keys are empty.
        if (StringUtils.isNotEmpty(json.getString("invoiceNo"))) {
            dy.set("invoice_no", json.getString("invoiceNo"));
        } else if (StringUtils.isNotEmpty(json.getString("jkshm"))) {
            dy.set("invoice_no", json.getString("jkshm"));
        } else {
            dy.set("invoice_no", json.getString("customDeclarationNo"));
        }
        // The date comes from invoiceDate when that key has a non-empty string, otherwise from
        // tfrq.
        if (StringUtils.isNotEmpty(json.getString("invoiceDate"))) {
            setInvoiceDate(json.getDate("invoiceDate"), dy);
        } else {
            setInvoiceDate(json.getDate("tfrq"), dy);
        }
        if (StringUtils.isNotEmpty(json.getString("buyerName"))) {
            //发票信息
            dy.set("buyer_name", json.getString("buyerName"));
        } else if (StringUtils.isNotEmpty(json.getString("jkdwmc1"))) {

            dy.set("buyer_name", json.getString("jkdwmc1"));
        } else {
            dy.set("buyer_name", json.getString("deptName"));
        }

        // Unlike buyer_name, there is no unconditional last branch here, so the existing
        // buyer_tax_no is kept when all three keys are empty.
        if (StringUtils.isNotEmpty(json.getString("buyerTaxNo"))) {

            dy.set("buyer_tax_no", json.getString("buyerTaxNo"));
        } else if (StringUtils.isNotEmpty(json.getString("jkdwsh1"))) {

            dy.set("buyer_tax_no", json.getString("jkdwsh1"));
        } else if (StringUtils.isNotEmpty(json.getString("deptTaxNo"))) {
            dy.set("buyer_tax_no", json.getString("deptTaxNo"));
        }
        // Reads the total_tax_amount already on dy; when it equals zero, the skje value is written
        // instead.
        if (BigDecimal.ZERO.compareTo(BigDecimalUtil.transDecimal(dy.get("total_tax_amount")))==0) {
            dy.set("total_tax_amount", json.getString("skje"));
        }
        // When totalAmount is present it is written into total_tax_amount and replaces any skje
        // value set just above; otherwise total_amount is copied from total_tax_amount, e.g. skje
        // "150.00" leads to both fields holding 150.00.
        if(StringUtils.isNotEmpty(json.getString("totalAmount"))){
            dy.set("total_tax_amount", json.getString("totalAmount"));
        }else{
            //金额取税款金额
            dy.set("total_amount", dy.get("total_tax_amount"));
        }

    }

    /**
     * 获取发票动态对象
     *
     * @param json 获取发票数据的json
     *
     * @return 发票动态对象
     */
    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject json) {
        // The entity name is resolved from the inherited invoiceType, and records are matched on
        // tenant plus declaration number, read with the same key fallback as the header fields.
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenant_no = new QFilter("tenant_no","=",tenantNo);
        QFilter invoice_no = new QFilter("custom_declaration_no","=",getJSONValue(json, String.class, "invoiceNo", "jkshm", "customDeclarationNo"));
        // Only the id is queried to test for existence; the full object is loaded separately when
        // a match is found.
        DynamicObject dy = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{tenant_no, invoice_no});
        DynamicObject invoice_dy = null;
        // A new object gets the current tenant number and a serial number; a found one is loaded
        // in full so that later field setters update that record.
        if(null==dy){
            invoice_dy = BusinessDataServiceHelper.newDynamicObject(entity);
            invoice_dy.set("tenant_no",tenantNo);
            setSerialNo(json, invoice_dy);
        }else {
            invoice_dy = BusinessDataServiceHelper.loadSingle(dy.get("id"), entity);
        }
        return invoice_dy;
    }
    /**
     * 获取加锁key
     *
     * @param json 获取发票数据的json
     * @return 加锁key
     */
    @Override
    public String getLockKey(JSONObject json) {
        // Prefixes the number with the invoice type, e.g. type code followed by the declaration
        // number, so that the same number under another type takes a different lock.
        return invoiceType + getJSONValue(json, String.class, "invoiceNo", "jkshm", "customDeclarationNo");
    }

    /**
     * 获取单据编号
     *
     * @param invoiceJson 获取发票数据的json
     * @return 单据编号
     */
    @Override
    public String getBillNo(JSONObject invoiceJson) {
        // Tries the keys in a different order from the other methods here: customDeclarationNo
        // comes before jkshm.
        return CommonUtils.getJsonValue(invoiceJson, String.class, true ,"invoiceNo","customDeclarationNo","jkshm");
    }
}
