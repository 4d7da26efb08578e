/*
 * Gathers invoice data for collection and edit screens and returns it as plain maps or JSON
 * objects. It looks up main invoice rows by serial number or by type, code and number, reads
 * amounts from the air ticket entities, and reads stored file URLs for the current tenant. It
 * renders an invoice image by running FileGenerateTask on the calling thread. It also rebuilds the
 * change log in rim_verify_modify_his by comparing invoice JSON from before and after an edit. The
 * class holds no fields, so each method stands alone and needs no call order.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.recognitionnew.task.FileGenerateTask;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;

public class FpzsInvoiceCollectService {

    /**
     * Keeps the keys from VerifyUtil and turns each DynamicObject value into a plain map, so an
     * empty lookup gives an empty result.
     */
    public Map<String, Map<String, Object>> queryInvoiceDynamicObjectBySerialNo(String serialNo){
        Map<String, DynamicObject> map = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
        Map<String, Map<String, Object>> result = new HashMap<>(10);
        for (Map.Entry<String, DynamicObject> entry : map.entrySet()) {
            result.put(entry.getKey(), DynamicObjectUtil.dynamicObjectToMap(entry.getValue()));
        }
        return result;
    }

    /**
     * True when rim_attach_relation has a row whose relation_id equals the serial number and whose
     * relation_type is "2" or "3"; rows with other relation types do not count.
     */
    public boolean exsitAttachExpenseRelation(String serialNo){
        List<String> typeList = Lists.newArrayList();
        typeList.add("2");
        typeList.add("3");
        QFilter attachFilter = new QFilter("relation_id", "=", serialNo);
        QFilter typeFilter = new QFilter("relation_type", "in", typeList);
        return QueryServiceHelper.exists("rim_attach_relation", new QFilter[]{attachFilter, typeFilter});
    }

    public Map<String,Object> loadMainInvoice(String serialNo){
        // Only id and the mul_class reference with its name are loaded, which is all dealClassName
        // needs to fill the returned map.
        DynamicObject invoiceMulClassInfo = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,mul_class,mul_class.name", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        Map<String,Object> mainMap = new HashMap<>(10);
        InvoiceClassService.getInstance().dealClassName(mainMap, invoiceMulClassInfo, false);
        return mainMap;
    }

    public Map<String, Object> queryMainInvoice(Long invoiceType, String invoiceCode, String invoiceNo){
        QFilter codeFilter = new QFilter("invoice_code", "=",invoiceCode);
        // For ELECTRIC_ORDINARY, ELECTRIC_SPECIAL and any type that isAirEleTrainEleType accepts,
        // the code condition is replaced by null, so only type and number are meant to narrow the
        // lookup.
        if(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                ||InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                ||InputInvoiceTypeEnum.isAirEleTrainEleType(invoiceType)){
            codeFilter = null;
        }
        QFilter typeFilter = new QFilter("invoice_type", "=",invoiceType);
        QFilter noFilter = new QFilter("invoice_no", "=",invoiceNo);
        // The returned map carries only id, serial_no and delete, so the caller can tell whether
        // the matched invoice is flagged as deleted.
        DynamicObject idObject = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no,delete",
                new QFilter[]{codeFilter, typeFilter, noFilter});

        if(idObject == null){
            return  null;
        }
        return DynamicObjectUtil.dynamicObject2Map(idObject);
    }

    public Map<String,Object> queryAirInvoice(String serialNo){
        DynamicObject result = QueryServiceHelper.queryOne("rim_inv_air", "invoice_amount",new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        // A missing rim_inv_air row gives null rather than an empty map, so callers must check for
        // null before reading invoice_amount.
        if (result == null) {
            return null;
        }
        return DynamicObjectUtil.dynamicObject2Map(result);
    }

    public Map<String,Object> queryAirEleInvoice(String serialNo){
        // Same lookup as queryAirInvoice, but on rim_inv_air_ele, and it also reads ticket_price.
        DynamicObject result = QueryServiceHelper.queryOne("rim_inv_air_ele", "invoice_amount, ticket_price",new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        if (result == null) {
            return null;
        }
        return DynamicObjectUtil.dynamicObject2Map(result);
    }

    public JSONObject createImage(String invoice) {
        JSONObject invoiceJson = JSONObject.parseObject(invoice);
        FileGenerateTask fileGenerateTask = new FileGenerateTask(RequestContext.get(), invoiceJson.getString("serialNo"), invoiceJson);
        // call() is invoked directly, so the file is generated on the current thread under the
        // current RequestContext, and this method waits for it.
        JSONObject result = fileGenerateTask.call();
        return result;
    }

    public JSONObject getFileBySerial(String serialNo) {
        DynamicObject mainDynamicObject = null;
        if (StringUtils.isNotEmpty(serialNo)) {
            String tenantNo = TenantUtils.getTenantNo();
            QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
            QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
            // The filter covers the current tenant and the query stops at one key, so when several
            // file rows share a serial number only the first one found is read.
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice_file", new QFilter[]{tenantFilter, serialNoFilter}, null, 1);
            if (!CollectionUtils.isEmpty(idList)) {
                mainDynamicObject = BusinessDataServiceHelper.loadSingle(idList.get(0), "rim_invoice_file");
                if(mainDynamicObject != null) {
                    JSONObject fileInfo = new JSONObject();
                    fileInfo.put("snapshotUrl", mainDynamicObject.getString("snapshot_url"));
                    fileInfo.put("pdfUrl", mainDynamicObject.getString("pdf_url"));
                    fileInfo.put("ofdUrl", mainDynamicObject.getString("ofd_url"));
                    fileInfo.put("fileHash", mainDynamicObject.getString("file_hash"));
                    // The result uses camelCase keys for the snapshot, PDF and OFD URLs and the
                    // file hash; an empty serial number or no matching row gives null.
                    return fileInfo;
                }
            }
        }
        return null;
    }

    public void insertModifyHisInfo(JSONObject beforeInvoiceInfo, JSONObject afterInvoiceInfo, String finalSerialNo) {
        //修改前或修改后为空，直接不处理
        if(beforeInvoiceInfo == null || afterInvoiceInfo == null){
            return;
        }
        String beforeSerialNo = beforeInvoiceInfo.getString("serialNo");
        Long beforeInvoiceType = beforeInvoiceInfo.getLong("invoiceType");
        Long afterInvoiceType = afterInvoiceInfo.getLong("invoiceType");
         //删除修改前后流水号对应的历史记录
         QFilter qFilter = new QFilter("serial_no","=",beforeSerialNo);
         DeleteServiceHelper.delete("rim_verify_modify_his", new QFilter[]{qFilter});

         QFilter nowQFilter = new QFilter("serial_no","=",finalSerialNo);
         DeleteServiceHelper.delete("rim_verify_modify_his", new QFilter[]{nowQFilter});

         //票类修改之后，发票字段也会改变，所以需要判断票类是否有改变
        if(!beforeInvoiceType.equals(afterInvoiceType)){
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("rim_verify_modify_his");
            object.set("serial_no", finalSerialNo);
            object.set("modify_key", "invoice_type");
            object.set("modify_name", ResManager.loadKDString("发票类型", "FpzsInvoiceCollectService_0", "imc-rim-common"));
            object.set("before_value", InputInvoiceTypeEnum.getInvoiceType(beforeInvoiceType).getName());
            object.set("after_value", InputInvoiceTypeEnum.getInvoiceType(afterInvoiceType).getName());
            object.set("create_time", new Date());
            object.set("modifier", RequestContext.get().getUserId());
            SaveServiceHelper.save(new DynamicObject[]{object});
            return;
        }
        Long invoiceType = beforeInvoiceInfo.getLong("invoiceType");
        // The entity for the invoice type supplies the localized field names; only properties that
        // have a display name go into filedMap.
        String entityName = InputInvoiceTypeEnum.getEntity(invoiceType);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);

        Map<String, Object> filedMap = Maps.newHashMap();
        if (dataEntityType != null) {
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            for (IDataEntityProperty property : properties) {
                if (property.getDisplayName() != null) {
                    filedMap.put(property.getName(), property.getDisplayName().getLocaleValue());
                }

            }
        }

        //遍历发票信息，依次判断修改前和修改后的值是否不一致，如果不一致则进行日志插入
        Set<Map.Entry<String, Object>> keySet = beforeInvoiceInfo.entrySet();
        Iterator<Map.Entry<String, Object>> iterator = keySet.iterator();
        while(iterator.hasNext()){
            //字段简码
            Map.Entry<String, Object> keyValue = iterator.next();
            String key = keyValue.getKey();
            String beforeVal = beforeInvoiceInfo.getString(key);
            String afterVal = afterInvoiceInfo.getString(key);
            boolean isModify;
            // Numeric strings are compared by value, so "1.0" and "1.00" count as unchanged; all
            // other values are compared as exact strings.
            if(isNum(beforeVal) && isNum(afterVal)){
                //数值类型按数值大小比较
                BigDecimal d1 = new BigDecimal(beforeVal);
                BigDecimal d2 = new BigDecimal(afterVal);
                isModify = d1.compareTo(d2)!=0?true:false;
            }else{
                isModify = !kd.bos.dataentity.utils.StringUtils.equals(beforeVal, afterVal);
            }
            // A key from the special table maps straight to its entity field; any other key goes
            // through humpToLine, for example "invoiceNo" to "invoice_no".
            String convertKey = getConvertKey(key);


            if(isModify){
                //有差别
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject("rim_verify_modify_his");
                object.set("serial_no", finalSerialNo);
                object.set("modify_key", key);

                if (convertKey != null){
                    object.set("modify_name", filedMap.get(convertKey));
                } else {
                    object.set("modify_name", filedMap.get(humpToLine(key)));
                }

                // 排除modify_name为空的情况
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(object.getString("modify_name"))) {
                    continue;
                }
                Object beforeValue = keyValue.getValue();
                // An empty before value is stored as the localized text "空"; the after value is
                // stored as it came in.
                object.set("before_value", ObjectUtils.isEmpty(beforeValue)? ResManager.loadKDString("空", "FpzsInvoiceCollectService_1", "imc-rim-common") : beforeValue);
                object.set("after_value", afterInvoiceInfo.get(key));
                object.set("create_time", new Date());
                object.set("modifier", RequestContext.get().getUserId());
                // Each changed field is saved in its own call, so a failure partway through keeps
                // the rows already saved.
                SaveServiceHelper.save(new DynamicObject[]{object});
            }

        }
    }

    private String getConvertKey(String key) {
        // Maps JSON keys whose names don't follow the camel-to-snake rule onto entity fields, and
        // returns null for any other key. Both "seat" and "seatNo" map to "seat_grade".
        HashMap<String, String> map = Maps.newHashMap();

        //特殊处理，转换为实体中对应的字段key
        map.put("electronicTicketNum", "eticket_no");
        map.put("otherTotalTaxAmount", "other_amount");
        map.put("customerIdentityNum", "customer_id_no");
        map.put("buyerIdNo", "buyer_cardno");
        map.put("certificateNo", "certificate_num");
        map.put("commodityInspectionNo", "commodity_inspection_num");
        map.put("engineNo", "engine_num");
        map.put("amount", "invoice_amount");
        map.put("limitedCount", "limite_people");
        map.put("ftime", "time");
        map.put("produceArea", "producing_area");
        map.put("vehicleIdentificationNo", "vehicle_identification_code");
        map.put("seat", "seat_grade");
        map.put("printingSequenceNo", "sequence_no");

        map.put("seatNo", "seat_grade");

        if(map.keySet().contains(key)){
            return map.get(key);
        }else{
            return null;
        }

    }

    private boolean isNum(String val) {
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(val)){
            return false;
        }
        // Accepts an optional minus sign, either a single zero or an integer without leading
        // zeros, and an optional fraction: "-3" and "0.50" match, while "01", "1." and "+2" do
        // not.
        String check = "-?(0|[1-9]\\d*)(\\.\\d+)?";
        return Pattern.matches(check,val);
    }


    /**
     * 驼峰命名转换为下划线
     */
    private String humpToLine(String str){
        // Each capital letter becomes an underscore followed by its lowercase form, for example
        // "buyerTaxNo" to "buyer_tax_no"; a leading capital, as in "Amount", gives "_amount".
        Pattern humpPattern = Pattern.compile("[A-Z]");
        Matcher matcher = humpPattern.matcher(str);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, "_" + matcher.group(0).toLowerCase());
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

}
