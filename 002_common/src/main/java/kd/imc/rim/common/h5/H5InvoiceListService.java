package kd.imc.rim.common.h5;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PropertieUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * Fills a card entry of an H5 page with invoices: each invoice is a map keyed by the fields of
 * rim_invoice (read from the store, or converted from the invoice JSON the collecting services
 * give), its attachments are counted, and a card row gets the invoice's fields, the whole invoice
 * as JSON under invoice_info and its check tag. The field names of the card carry the suffix given
 * (a page with two lists names the second one's fields id1, serial_no1, ...).
 */
public class H5InvoiceListService {

    private static final String INVOICE_ENTITY = "rim_invoice";

    /** The card fields filled from the invoice, when the invoice has them. */
    private static final String[] ROW_FIELDS = {"id", "serial_no", "invoice_type", "invoice_code", "invoice_no",
        "invoice_date", "total_amount", "total_tax_amount", "invoice_amount", "saler_name", "buyer_name",
        "expense_status", "check_status", "currencyid", "attach_ids", "inv_attach_cnt"};

    private static final String[] AMOUNT_FIELDS = {"total_amount", "total_tax_amount", "invoice_amount"};

    private final AbstractFormPlugin plugin;

    private final String entryKey;

    private final String suffix;

    private List<Map<String, Object>> invoiceData = new ArrayList<>();

    public H5InvoiceListService(AbstractFormPlugin plugin, String entryKey, String suffix) {
        this.plugin = plugin;
        this.entryKey = entryKey;
        // A null suffix means the card's fields carry no suffix.
        this.suffix = suffix == null ? "" : suffix;
    }

    public List<Map<String, Object>> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<Map<String, Object>> invoiceData) {
        // Null becomes an empty list, so fillEntryEntity can always iterate it.
        this.invoiceData = invoiceData == null ? new ArrayList<>() : invoiceData;
    }

    /**
     * Reads the invoices of the filters in the order given and fills the entry with them.
     */
    public void loadList(List<QFilter> filters, String orderBys) {
        queryData(filters, orderBys);
        fillEntryEntity();
    }

    /**
     * Reads the invoices of the filters, in the order given, with their attachments.
     */
    public void queryData(List<QFilter> filters, String orderBys) {
        // Null filters mean the query runs with no filter.
        QFilter[] filterArray = filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]);
        // Every field of rim_invoice is read, so invoice_info carries the whole record.
        String fields = PropertieUtil.getAllPropertiesSplitByComma(INVOICE_ENTITY, false);
        DynamicObjectCollection rows = QueryServiceHelper.query(INVOICE_ENTITY, fields, filterArray, orderBys);
        List<Map<String, Object>> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            list.add(DynamicObjectUtil.dynamicObjectToMap(row));
        }
        addAttachInfo(list);
        invoiceData = list;
    }

    /**
     * Puts the invoices in the order of the values of the field (compared as text); invoices whose
     * value is not listed follow in their present order.
     */
    public void orderListByFields(List<String> values, String field) {
        if (values == null || values.isEmpty()) {
            return;
        }
        Map<String, Integer> position = new HashMap<>(values.size());
        for (int i = 0; i < values.size(); i++) {
            // putIfAbsent keeps the first position of a value that is repeated.
            position.putIfAbsent(values.get(i), i);
        }
        // A copy is sorted. List.sort is stable, so unlisted invoices (MAX_VALUE) keep their order
        // after the listed ones.
        List<Map<String, Object>> sorted = new ArrayList<>(invoiceData);
        // String.valueOf lets a numeric id match the text values. A missing field becomes "null".
        sorted.sort((a, b) -> Integer.compare(position.getOrDefault(String.valueOf(a.get(field)), Integer.MAX_VALUE),
            position.getOrDefault(String.valueOf(b.get(field)), Integer.MAX_VALUE)));
        invoiceData = sorted;
    }

    /**
     * The invoices of the JSON array as maps. fromStore: the invoices were saved (they carry id),
     * so each is read back from the store and one that was not saved is left out; else each JSON
     * invoice is converted, its keys written as the store's field names (totalAmount gives
     * total_amount) and its invoice type given as the type id.
     */
    public List<Map<String, Object>> arrayToListMap(JSONArray invoiceArray, Boolean fromStore) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (invoiceArray == null) {
            return list;
        }
        if (Boolean.TRUE.equals(fromStore)) {
            List<Object> ids = new ArrayList<>(invoiceArray.size());
            // The ids are kept as text so the result can be put back in the array's order, which
            // the query does not keep.
            List<String> order = new ArrayList<>(invoiceArray.size());
            for (int i = 0; i < invoiceArray.size(); i++) {
                JSONObject invoice = invoiceArray.getJSONObject(i);
                // A JSON invoice without an id is left out.
                if (invoice != null && invoice.get("id") != null) {
                    ids.add(invoice.get("id"));
                    order.add(String.valueOf(invoice.get("id")));
                }
            }
            if (ids.isEmpty()) {
                return list;
            }
            List<QFilter> filters = new ArrayList<>(1);
            filters.add(new QFilter("id", "in", ids));
            // This replaces invoiceData. The list returned is that field itself, not a fresh list.
            queryData(filters, null);
            orderListByFields(order, "id");
            return invoiceData;
        }
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            if (invoice != null) {
                list.add(toFieldMap(invoice));
            }
        }
        addAttachInfo(list);
        return list;
    }

    private Map<String, Object> toFieldMap(JSONObject invoice) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : invoice.entrySet()) {
            map.put(toFieldName(entry.getKey()), entry.getValue());
        }
        Object invoiceType = map.get("invoice_type");
        // A number is taken as the type id already.
        if (invoiceType != null && !(invoiceType instanceof Number)) {
            String type = invoiceType.toString();
            // Text of five or more digits is read as the id ("12345" gives 12345). Anything else
            // is mapped from the collect service's type.
            Long typeId = type.length() > 4 && type.chars().allMatch(Character::isDigit) ? Long.valueOf(type)
                : InputInvoiceTypeEnum.getInvoiceTypeByAwsType(type);
            map.put("invoice_type", typeId);
        }
        for (String amountField : AMOUNT_FIELDS) {
            if (map.containsKey(amountField)) {
                // Amounts are turned into BigDecimal, whatever form the JSON gave them in.
                map.put(amountField, BigDecimalUtil.transDecimal(map.get(amountField)));
            }
        }
        // currencyId converts to currency_id, but the card field is currencyid, so the value is
        // copied unless currencyid is already set.
        if (map.get("currency_id") != null && map.get("currencyid") == null) {
            map.put("currencyid", map.get("currency_id"));
        }
        return map;
    }

    /**
     * serialNo gives serial_no; a key already in that form is kept.
     */
    private static String toFieldName(String key) {
        // Each capital letter becomes an underscore plus the lower-case letter: invoiceNo gives
        // invoice_no, "Id" gives "_id", and "URL" gives "_u_r_l".
        StringBuilder sb = new StringBuilder(key.length() + 4);
        for (char c : key.toCharArray()) {
            if (Character.isUpperCase(c)) {
                sb.append('_').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Adds to each invoice its attachments (relations of type 3 to its serial number): their ids
     * joined with commas under attach_ids and their number under inv_attach_cnt.
     */
    private void addAttachInfo(List<Map<String, Object>> list) {
        List<String> serialNos = new ArrayList<>(list.size());
        for (Map<String, Object> invoice : list) {
            Object serialNo = invoice.get("serial_no");
            // Blank serial numbers are not queried.
            if (serialNo != null && StringUtils.isNotBlank(serialNo.toString())) {
                serialNos.add(serialNo.toString());
            }
        }
        if (serialNos.isEmpty()) {
            return;
        }
        // Relations of type 3 tie attachment ids to invoice serial numbers.
        QFilter filter = new QFilter("relation_id", "in", serialNos).and(new QFilter("relation_type", "=", "3"));
        DynamicObjectCollection relations = QueryServiceHelper.query("rim_attach_relation", "relation_id,attach_id",
            new QFilter[] {filter});
        Map<String, List<String>> attachMap = new HashMap<>(serialNos.size());
        for (DynamicObject relation : relations) {
            attachMap.computeIfAbsent(relation.getString("relation_id"), k -> new ArrayList<>())
                .add(relation.getString("attach_id"));
        }
        for (Map<String, Object> invoice : list) {
            // An invoice without a serial number looks up "null" and finds no attachments.
            List<String> attachIds = attachMap.get(String.valueOf(invoice.get("serial_no")));
            if (attachIds != null) {
                invoice.put("attach_ids", String.join(",", attachIds));
                invoice.put("inv_attach_cnt", attachIds.size());
            } else {
                // With no attachments there is no attach_ids and the count is 0, so setTag hides
                // the attachment mark.
                invoice.put("inv_attach_cnt", 0);
            }
        }
    }

    /**
     * Replaces the rows of the entry with one card per invoice.
     */
    public void fillEntryEntity() {
        IDataModel model = plugin.getView().getModel();
        // Old rows are cleared even when there is nothing new to show.
        model.deleteEntryData(entryKey);
        if (invoiceData.isEmpty()) {
            return;
        }
        // The rows are filled between beginInit and endInit, and the view is refreshed once
        // afterwards.
        model.beginInit();
        // Row indexes are kept in invoiceData order, for the tagging pass after the refresh.
        List<Integer> rows = new ArrayList<>(invoiceData.size());
        for (Map<String, Object> invoice : invoiceData) {
            int row = model.createNewEntryRow(entryKey);
            rows.add(row);
            // A null or empty invoice still gets a blank card, so rows stay aligned with
            // invoiceData.
            if (invoice == null || invoice.isEmpty()) {
                continue;
            }
            for (String field : ROW_FIELDS) {
                Object value = invoice.get(field);
                if (value != null) {
                    model.setValue(field + suffix, value, row);
                }
            }
            if (invoice.get("total_amount") != null) {
                // amount repeats total_amount for the card's amount field.
                model.setValue("amount" + suffix, invoice.get("total_amount"), row);
            }
            // The whole map is stored as JSON, attachment fields included.
            model.setValue("invoice_info" + suffix, JSON.toJSONString(invoice), row);
        }
        model.endInit();
        plugin.getView().updateView(entryKey);
        // Tags change the control, not the model, so they are set after the view is refreshed.
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> invoice = invoiceData.get(i);
            if (invoice != null && !invoice.isEmpty()) {
                setTag(invoice, rows.get(i));
            }
        }
    }

    /**
     * Shows the tags of the invoice on its card: the checked or unchecked mark for invoice types
     * that are checked (none for the others), and the attachment mark when it has attachments.
     */
    public void setTag(Map<String, Object> invoice, int row) {
        CardEntry cardEntry = plugin.getView().getControl(entryKey);
        if (cardEntry == null || invoice == null) {
            return;
        }
        Long invoiceType = BigDecimalUtil.transDecimal(invoice.get("invoice_type")).longValue();
        if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
            // Only check_status "1" counts as checked. Any other value, null included, shows the
            // unchecked mark.
            if ("1".equals(String.valueOf(invoice.get("check_status")))) {
                cardEntry.setChildVisible(false, row, "uncheck_imageap" + suffix);
            } else {
                cardEntry.setChildVisible(false, row, "check_imageap" + suffix);
            }
        } else {
            cardEntry.setChildVisible(false, row, "uncheck_imageap" + suffix, "check_imageap" + suffix);
        }
        BigDecimal attachCount = BigDecimalUtil.transDecimal(invoice.get("inv_attach_cnt"));
        // The attachment mark shows only for a count above zero.
        cardEntry.setChildVisible(attachCount.compareTo(BigDecimal.ZERO) > 0, row, "inv_attach_label" + suffix);
    }
}
